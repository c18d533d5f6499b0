/*
 * Describes a key for HSM commands in one of two ways: by a storage index, or by a flag letter, a
 * three-character type code and key text. The static tables define which flag letters and type
 * codes are recognised. The constructors only test whether a value is in a table and substitute a
 * default for anything that is not.
 */
package cn.com.torbenia.Communication.beforeUse;

import java.util.Hashtable;
import java.util.Map;

public 	class SJJ1310LKKey {
		
		public SJJ1310LKKey(int inx){
			// Only 1 to 2047 is kept; 0 or 2048 becomes -1.
			if(inx>0 && inx<2048){
				this.inx=inx;
			}else{
				this.inx=-1;
			}
		}
		public SJJ1310LKKey(String kflg, String ktype, String ks){
			// An unknown flag falls back to "M", and a known "Z" is then stored as the empty
			// string.
			this.KeyFlg=(KeyFlgMsM.get(kflg)!=null?kflg:"M");
			if("Z".equals(this.KeyFlg)) this.KeyFlg="";
			// Codes mapped to an empty description, such as "004", still count as known, because
			// get returns "" rather than null; unknown codes become "999".
			this.KeyType = (KeyTypeM.get(ktype)!=null? ktype:"999");
			this.keys = (ks==null?"":ks);this.keyv = "";
		}
		
		public String KeyFlg = "";
		public String KeyType = "000";
		public int inx = -1;
		public String keys = "";
		public String keyv = "";
		private int type=0;/**密钥存储标记0=索引位置 1=明文密钥*/
		static Map<String,String> KeyFlgMsM = new Hashtable<String,String>();
		static Map<String,String> KeyFlgCDM = new Hashtable<String,String>();
		static Map<String,String> KeyTypeM = new Hashtable<String,String>();
		static{
			KeyFlgMsM.put("Z", "单长的DES");KeyFlgMsM.put("U", "双长的3DES");KeyFlgMsM.put("T", "三长的3DES");KeyFlgMsM.put("X", "双长的3DES");
			KeyFlgMsM.put("Y", "三长的3DES");KeyFlgMsM.put("P", "SM1");KeyFlgMsM.put("R", "SM4");KeyFlgMsM.put("L", "AES");
			//==秘钥类型代码=======================================================================
		    KeyTypeM.put("000", "ZMK/KEK");KeyTypeM.put("001", "ZPK");KeyTypeM.put("002", "PVK/TPK/TMK");KeyTypeM.put("402", "CVK");
		    KeyTypeM.put("003", "TAK");KeyTypeM.put("004", "");KeyTypeM.put("005", "");KeyTypeM.put("006", "");
		    KeyTypeM.put("007", "");KeyTypeM.put("008", "ZAK");KeyTypeM.put("009", "BDK");
		    KeyTypeM.put("109", "MK-AC/MDK");KeyTypeM.put("209", "MK-SMI");KeyTypeM.put("309", "MK-SMC");KeyTypeM.put("409", "MK-DAK");KeyTypeM.put("509", "MK-DN");
		    KeyTypeM.put("00A", "ZEK/DEK");KeyTypeM.put("00B", "TEK");KeyTypeM.put("00C", "RSA-SK");KeyTypeM.put("10C", "HMAC");
		    KeyTypeM.put("00D", "RSA-MAC");KeyTypeM.put("00E", "");KeyTypeM.put("00F", "");KeyTypeM.put("010", "SM2");KeyTypeM.put("011", "KMC");
		    }
	}
