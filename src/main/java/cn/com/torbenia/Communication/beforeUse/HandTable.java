/*
 * Links a handle to an HSM handle and its HSMTable entry.
 */
package cn.com.torbenia.Communication.beforeUse;

public class HandTable{
		public byte[] handle = new byte[10];//关联加密机句柄
		public byte[] HSMHD = new byte[10];//加密机句柄
		public HSMTable HSMIDX = null;
	}
