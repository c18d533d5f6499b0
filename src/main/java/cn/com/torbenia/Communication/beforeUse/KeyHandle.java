/*
 * Plain holder for a key object with its type, length, id and handTable list.
 */
package cn.com.torbenia.Communication.beforeUse;

import java.util.ArrayList;

public class KeyHandle {
		public byte type = (byte)0;
		public Object key = null;
		public int modual = 0;
		public int len = 0;
		public int keyId = 0;
				
		public ArrayList handTable = new ArrayList();
	}
