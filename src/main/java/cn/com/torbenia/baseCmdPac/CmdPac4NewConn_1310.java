/*
 * Sends host commands to a hardware security module through one BaseAPI object and turns each
 * reply into values for the caller. Each command method checks its arguments and builds an ASCII
 * command that starts with a two-letter code. It passes that command to hsmBufferExchange along
 * with the two-letter code it expects back, then cuts the reply up by fixed offsets or by lengths
 * read from the reply. conn must run first on the same instance, because it is the only code here
 * that sets the address and port on the shared BaseAPI field. Results come back as an int status
 * plus a Map or ArrayList that the caller supplies and the method fills. 131072 marks a local or
 * communication failure; any other nonzero value is the two status digits from the reply.
 */
package cn.com.torbenia.baseCmdPac;

import cn.com.torbenia.Communication.conn.BaseAPI;
import cn.com.torbenia.Exceptions.TaHsmException;
import cn.com.torbenia.Tools.SocketBuffer;

import java.util.ArrayList;
import java.util.Map;

/**
 * Every command that names a key uses the same reference rule. Index 0 sends the caller's key text
 * as given. Any other index sends "K" and the index padded to four digits, so 7 becomes "K0007"
 * and 12345 becomes "K12345", because %04d only sets a minimum width. Replies are read as two code
 * bytes, two status bytes, then data. Status "00" (0x30 0x30) means success.
 */
public class CmdPac4NewConn_1310 {
	/**
	 * Connection handle for this instance. conn writes the address into it and every command
	 * method exchanges through it, so all calls on one object share whatever connection state it
	 * holds.
	 */
	BaseAPI ba = new BaseAPI();
	
	// 连接加密机
	public int conn(String s_ip, int i_port) {
		// Returns 0 once setIP, setPort and the static getInstance call have all finished, and -1
		// if any of them throws. The exception itself is discarded, so the caller only learns that
		// some step failed, not which one.
		try {
			ba.setIP(s_ip);
			ba.setPort(i_port);
			BaseAPI.getInstance();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

    // 产生一个随机的终端主密钥ZMK或Key，密钥长度由和开始主密钥类型决定（单、双、三倍长密钥）
    // 密钥可以根据zmk_lmk变量不同，可用ZMK或LMK加密返回，用户可以自行解析
    // keyType         : 0=终端主密钥 
	//                   1=普通密钥
	// keyIndex        : 0=编码方式
	//                   1=主密钥索引值KEY_LMK=K0001
	//                   2=主密钥索引值KEY_LMK=K0002
	//                   3=主密钥索引值KEY_LMK=K0003
	//                   ... ...
	//                   9999=主密钥索引值KEY_LMK=K9999
	//                   0000=编码方式（支持空格和0～9,A～F）
	// key_LMK         : 当keyIndex为0000时，该变量才可用(空格和0～9,A～F)，否则忽略
    // keyFlag_ZMK     : 单=Z , 双=X , 三=Y
    // keyFlag_LMK     : 单=Z , 双=U , 三=T , 单DES=X , 双DES=P, 三DES=L，单DES直通=R, 双DES直通=L，三DES直通=Y
	// kcvFlag         : 0=16length,Only DES support; 1=6length,DES and 3DES are both OK.
	// *ret            : 该map中包含ZMK和LMK加密返回的密钥（密文）和密钥校验值，失败时包含返回码return_code
	// return_code     : 若为0，则成功。
	//                   若为131072，JAVA内部异常，通讯失败。
	//                   其他为加密机错误码。
	public int genRandKey_FI(int keyType, int keyIndex,  String key_LMK, String keyFlag_ZMK, String keyFlag_LMK, 
			String kcvFlag, Map <String, Object> ret) throws Exception {
		// if index is 0000,key_LMK need input.
		if(keyIndex == 0 && (key_LMK == null || key_LMK.equals(""))) {
			throw new Exception("Error,please input correct parameter 'key_LMK'.");
		}
		// With keyType 0, keyIndex 3 and the flags "X", "U" and "1", the command is
		// "FI0K0003;XU1". The ";" separates the key reference from the two key-scheme flags and
		// the check-value flag. The flag strings are not checked, so an unknown keyFlag_LMK is
		// still sent.
		String cmd = "FI" + String.format("%01d", keyType) + (keyIndex ==0 ? key_LMK : ( "K" + String.format("%04d",keyIndex))) + ";" + 
					 keyFlag_ZMK + keyFlag_LMK + kcvFlag;
		byte[] sendCmd = cmd.getBytes();
		byte[] recv = null;
		try {
	    	// Any exception from the exchange is folded into 131072, both in the map and as the
	    	// return value, so callers cannot tell a connect failure from a read failure.
	    	recv = ba.hsmBufferExchange(sendCmd, "FJ".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		// Four bytes are the minimum needed to read the status at offsets 2 and 3. A shorter reply
		// is treated as a communication failure instead of indexing past the end.
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// The lengths chosen below also decide where the check value starts, because it is
			// read right after both keys. Flag "Z" gives 16+16, the flags X, U, P, L and R give
			// 33+33, and Y and T give 49+49. Any other flag leaves both arrays empty, so the check
			// value is read from offset 4. A reply shorter than the chosen layout makes
			// System.arraycopy throw, and nothing here catches that.
			byte[] skeyByZmk = new byte[0];
			byte[] skeyByLmk = new byte[0];
			byte[] sCkv = null;
			// 单DES
			if(keyFlag_LMK.equals("Z")) {
				skeyByZmk = new byte[16];
				skeyByLmk = new byte[16];
				System.arraycopy(recv, 4, skeyByZmk, 0, 16);
				System.arraycopy(recv, 20, skeyByLmk, 0, 16);
			}
			// 双DES
			if(keyFlag_LMK.equals("X") || keyFlag_LMK.equals("U") || keyFlag_LMK.equals("P")|| keyFlag_LMK.equals("L") || keyFlag_LMK.equals("R")) {
				skeyByZmk = new byte[33];
				skeyByLmk = new byte[33];
				System.arraycopy(recv, 4, skeyByZmk, 0, 33);
				System.arraycopy(recv, 37, skeyByLmk, 0, 33);
			}
			// 三DES
			if(keyFlag_LMK.equals("Y") || keyFlag_LMK.equals("T")) {
				skeyByZmk = new byte[49];
				skeyByLmk = new byte[49];
				System.arraycopy(recv, 4, skeyByZmk, 0, 49);
				System.arraycopy(recv, 53, skeyByLmk, 0, 49);
			}
			// Worked example: flag "U" with kcvFlag "1" puts the ZMK-encrypted key at offsets
			// 4–36, the LMK-encrypted key at 37–69 and the six check-value bytes at 70–75. kcvFlag
			// "0" would read sixteen bytes from offset 70 instead. Any kcvFlag other than "0"
			// takes the six-byte branch.
			if(kcvFlag.equals("0")) {
				sCkv = new byte[16];
				System.arraycopy(recv, skeyByZmk.length + skeyByLmk.length + 4, sCkv, 0, 16);
			} else {
				sCkv = new byte[6];
				System.arraycopy(recv, skeyByZmk.length + skeyByLmk.length + 4, sCkv, 0, 6);
			}
			// On success the map gets the three byte arrays but no return_code entry, unlike every
			// failure path, so callers should test the returned int rather than the map key.
			ret.put("skeyByZmk", skeyByZmk);
			ret.put("skeyByLmk", skeyByLmk);
			ret.put("sCkv", sCkv);
        	return 0;
		} else {
			// The two status characters are parsed as a decimal number, so "15" gives 15.
			// Non-digit status characters make Integer.parseInt throw NumberFormatException, which
			// reaches the caller. The same error branch appears in every command method below.
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// 进行接收方的ZPK加密的PinBlock的转加密
	// keyTypeSrc   : 1或2
	// keyIndex     : 0=编码方式
	//                1~9999=主密钥索引值（LMK）
	// key_LMK      : 0～9,A～F，当keyIndex为0000时，该变量才可用，否则忽略
	// keyTypeDes   : 1或2
	// skeyIndex    : 0=编码方式
	//                1~9999=主密钥索引值（LMK）
	// skey_LMK     : 0～9,A～F，当skeyIndex为0000时，该变量才可用，否则忽略
	// sPinblk1     : 需要转加密的PINBLOCK1
	// sPinBlock1   : 需要转加密的PINBLOCK1的格式
	// sPan1        : 需要转加密的PINBLOCK1使用的PAN
	// sPinBlock2   : 转加密后的PINBLOCK2的格式
	// sPan2        : 转加密后的PINBLCK2使用的PAN
	// *ret         : 返回Map。包含加密机的错误代码return_code，和转加密后的PINBLOCK2密文
	//                若为0，则成功。
	//                若为131072，JAVA内部异常，通讯失败。
	//                其他为加密机错误码。
	//                pinblockDes : 转加密后的PINBLOCK2密文。（BYTE）
	public int translatePin_TI(int keyTypeSrc, int keyIndex, String key_LMK, int keyTypeDes, int skeyIndex, 
			String skey_LMK, String sPinblk1, int sPinBlock1, String sPan1, int sPinBlock2, String sPan2,
			Map<String, Object> ret) throws Exception {
		// All checks run before anything is sent, so a bad argument shows up as a plain Exception
		// and nothing reaches the device. Both key-type codes must be exactly 1 or 2. The key text
		// is required only when its index is 0.
		if(!(keyTypeSrc == 1 || keyTypeSrc == 2)) {
			throw new Exception("Error,please input correct parameter 'keyTypeSrc'.");
		}
		if(!(keyTypeDes == 1 || keyTypeDes == 2)) {
			throw new Exception("Error,please input correct parameter 'keyTypeDes'.");
		}
		if(keyIndex == 0 && (key_LMK == null || key_LMK.equals(""))) {
			throw new Exception("Error,please input correct parameter 'key_LMK'.");
		}
		if(skeyIndex == 0 && (skey_LMK == null || skey_LMK.equals(""))) {
			throw new Exception("Error,please input correct parameter 'skey_LMK'.");
		}
		if(sPinblk1 == null || sPinblk1.equals("")) {
			throw new Exception("Error,please input correct parameter 'sPinblk1'.");
		}
		if(sPan1 == null || sPan1.equals("")) {
			throw new Exception("Error,please input correct parameter 'sPan1'.");
		}
		if(sPan2 == null || sPan2.equals("")) {
			throw new Exception("Error,please input correct parameter 'sPan2'.");
		}
		// Field order: source key type, source key reference, destination key type, destination
		// key reference, the fixed "12", the source PIN block, the source format, the source PAN,
		// the destination format and the destination PAN. Format codes are padded to two digits,
		// so format 1 becomes "01". Example: keyTypeSrc 1, keyIndex 5, keyTypeDes 2 and skeyIndex
		// 6 give a command starting "TI1K00052K000612".
		String cmd = "TI" + String.format("%01d", keyTypeSrc) + (keyIndex == 0 ? key_LMK : ("K" + String.format("%04d", keyIndex))) +
				String.format("%01d", keyTypeDes) + (skeyIndex == 0 ? skey_LMK : "K" + String.format("%04d", skeyIndex)) + "12" + 
				sPinblk1 + String.format("%02d", sPinBlock1) + sPan1 + String.format("%02d", sPinBlock2) + sPan2;
		byte[] sendCmd = cmd.getBytes();
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "TJ".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// Everything after the four-byte header is taken as the translated PIN block, without
			// a length check, so a reply of exactly four bytes yields an empty array. Unlike
			// genRandKey_FI, this path also stores return_code 0.
			byte[] pinblockDes = new byte[recv.length - 4];
			System.arraycopy(recv, 4, pinblockDes, 0, recv.length - 4);
			ret.put("pinblockDes", pinblockDes);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// BA_EncryptPin_V61
    // Encrypts a PIN using algorithm A and a supplied clear PIN. 
	// sPinText : 4-12 digit clear PIN value (no PIN block required)
	// sPan     : 12 rightmost digits of card account number (excluding check digit) (no PIN block required)
	// *ret     : 返回Map。包含加密机的错误代码return_code，和转加密后的PIN PRIVACY DATA密文
	//            若为0，则成功。
	//            若为131072，JAVA内部异常，通讯失败。
	//            其他为加密机错误码。
	//            return_priPin : PIN PRIVACY DATA密文。（BYTE）
	public int  encryptPin_BA(String sPinText, String  sPan, Map<String, Object> ret) throws Exception {
		// Only the PAN length is enforced, at exactly 12 characters. The PIN is checked for being
		// non-empty, but its length and digits go out unchecked. For example, PIN "1234" with PAN
		// "123456789012" produces "BA1234123456789012".
		if(sPinText == null || sPinText.equals("")) {
			throw new Exception("Error,please input correct parameter 'PIN'.");
		}
		if(sPan == null || sPan.equals("")) {
			throw new Exception("Error,please input correct parameter 'Pan'.");
		}
		if(sPan.length() != 12){
			throw new Exception("Error,please input correct parameter 'Pan'.");
		}
		String cmd = "BA" + sPinText + sPan;
		byte[] sendCmd = cmd.getBytes();
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "BB".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// The whole data section after the status is returned as the PIN privacy data, with no
			// length taken from the reply.
			byte[] return_priPin = new byte[recv.length - 4];
			System.arraycopy(recv, 4, return_priPin, 0, recv.length - 4);
			ret.put("return_priPin", return_priPin);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// JG_Encrypt_LMK_Protected_ZPK
	// Encrypt a PIN block under a previously imported Zone PIN Key (ZPK) 
	// with a supplied clear PIN using PIN block format 01 or format 47/48
	// by utilizing the JK_Import_ZPK command. 
	// keyIndex         : 0=编码方式
	//                  1~9999=主密钥索引值（LMK）
	// key_LMK          : 0～9,A～F，当keyIndex为0000时，该变量才可用，否则忽略
	// sPinBlock        : PIN block format code (01, 47 or 48)
	// sPan             : 12 rightmost digits of card account number (excluding check digit)
	// pinCip           : Clear-text PIN followed by ';', '?', Carriage Return, 'F' or 'X'
	//					  terminator and, if PIN block format 47 or 48 is used, preceded by 
	//					  PIN block length, F padding character and 8-digit PIN PRIVACY DATA.
	//					  Valid PIN block max length is from 4 to 16 digits.
	// *ret             : 返回Map。包含加密机的错误代码return_code，和加密的ZPK UNDER LMK 
	// 					  PIN block密文
	//            		若为0，则成功。
	//            		若为131072，JAVA内部异常，通讯失败。
	//            		其他为加密机错误码。
	//            		return_keyCip : ZPK UNDER LMK PIN block密文。（BYTE）
	public int  encrypt_LMK_ZPK(int keyIndex, String key_LMK, int sPinBlock, String sPan, String pinCip, 
			Map<String, Object> ret) throws Exception {
		// sPinBlock is not range-checked here. Only the key text (when the index is 0), the PAN
		// and the PIN field must be non-empty.
		if(keyIndex == 0 && (key_LMK == null || key_LMK.equals(""))) {
			throw new Exception("Error , please input correct parameter 'key_LMK'.");
		}
		if(sPan == null || sPan.equals("")) {
			throw new Exception("Error , please input correct parameter 'sPan'.");
		}
		if(pinCip == null || pinCip.equals("")) {
			throw new Exception("Error , please input correct parameter 'pinCip'.");
		}
		// The format code is padded to two digits, so 1 becomes "01" and 47 stays "47". pinCip is
		// appended exactly as given, so the caller must include the terminator and any prefix
		// fields itself.
		String cmd = "JG" + (keyIndex == 0 ? key_LMK : ("K" + String.format("%04d", keyIndex))) + 
				String.format("%02d", sPinBlock) + sPan + pinCip;
		byte[] sendCmd = cmd.getBytes();
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "JH".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// The encrypted PIN block is everything after the four-byte header. It is returned as
			// raw bytes, not decoded to text.
			byte[] return_keyCip = new byte[recv.length - 4];
			System.arraycopy(recv, 4, return_keyCip, 0, recv.length - 4);
			ret.put("return_keyCip", return_keyCip);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// MS 对输入数据进行TDES加密运算，使用ANSI X9.9标准算法
	// blockFlag  : 数据块的起始末尾标志（1=第一块数据）
	//										（2=中间块数据）
	//										（3=结束块数据）
	//										（4=唯一块数据）
	// keyType    : 0=终端主密钥ZAK
	//              1=普通密钥
	// keyLen     : 1=单长度密钥
	//              2=双长度密钥
	//              3=三重长度密钥
	// dataType   : 0=二进制输入数据
	//              1=ASCII输入数据
	// keyIndex   : 0=编码方式
	//              1~9999=主密钥索引值（LMK）
	// key        : 使用加密密钥，当keyIndex为0000时，该变量才可用，否则忽略
	// IV         : 初始向量，当blockFlag为2或3时，该变量才可用，否则忽略
	// blockLen   : 数据块长度
	// blockData  : 数据块内容
	// *ret       : 返回Map。包含加密机的错误代码return_code，和MAC码
	//              若为0，则成功。
	//              若为131072，JAVA内部异常，通讯失败。
	//              其他为加密机错误码。
	//              return_mac : MAC码。（BYTE）
	public int genX99Mac_MS(int blockFlag, int keyType, int keyLen, int dataType, int keyIndex, String key, 
			String IV, int blockLen, byte[] blockData, Map<String, Object> ret) {
		if(keyIndex == 0 && (key == null || key.equals(""))) {
			System.out.println("Error,please input correct parameter 'key'.");
		}
		if(IV == null || IV.equals("")) {
			System.out.println("Error,please input correct parameter 'IV'.");
		}
		if(blockData == null || blockData.equals("")) {
			System.out.println("Error,please input correct parameter 'blockData'.");
		}
		// Four one-digit flags follow "MS", then the key reference. The IV goes in only for
		// blockFlag 2 or 3. For example, blockFlag 4, keyType 0, keyLen 2, dataType 1 and keyIndex
		// 9 start the command "MS4021K0009", and no IV follows.
		String cmd = "MS" + String.format("%01d", blockFlag) + String.format("%01d", keyType) + String.format("%01d", keyLen)
				+ String.format("%01d", dataType) + (keyIndex == 0 ? key : ("K" + String.format("%04d", keyIndex))) + 
				((blockFlag == 2 || blockFlag == 3) ? IV : "") + String.format("%04X", blockData.length/2);
		byte[] sendCmd1 = cmd.getBytes();
		// The block data is copied in as raw bytes after the ASCII header, instead of being joined
		// into the String. This keeps binary input from passing through a charset conversion that
		// could change it.
		byte[] sendCmd = new byte[sendCmd1.length + blockData.length];
		System.arraycopy(sendCmd1, 0, sendCmd, 0, sendCmd1.length);
		System.arraycopy(blockData, 0, sendCmd, sendCmd1.length, blockData.length);
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "MT".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// The MAC is whatever follows the status, taken whole, so its length depends only on
			// the reply.
			byte[] return_mac = new byte[recv.length - 4];
			System.arraycopy(recv, 4, return_mac, 0, recv.length - 4);
			ret.put("return_mac", return_mac);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// S0
	// 使用DES算法对输入数据进行加密运算
	// macModel    : 00: ANSI X9.9-1
	//               01: ANSI X9.19
	//               02: ISO 16609-MAC algorithm 1
	//               03: ISO 9807
	//               04: ISO 16609 using TDES technique B,C
	// macDataMod  : 0=单数据块, 1=多数据块
	// srcKeyType  : 001=LMK 04-05
    //               002=LMK 06-07
    //               FFF=Key under LMK pair 14-15
	// keyIndex    : 0=编码方式
	//               1~9999=主密钥索引值（LMK）
	// srcKey      : 源长度密钥，当keyIndex为0000时，该变量才可用，否则忽略
	// disLev      : (srcKeyType=001) 00=使用现有密钥
    //						  		24=衍生密钥
    //             (srcKeyType=002,003) 00=无密钥
    //                       11=变量异或变量密钥
    //                       22=与衍生密钥异或
    //                       33=三重加密
    //             (srcKeyType=FFF) 00=无密钥
    //                      11=变量异或变量密钥
    // disper      : 密钥分散时使用的数据，disLev不为00时必填
	// sessionMod  : 00=不进行密钥送进
    //               01=进行密钥送进
	// session     : 如果加密模式是01时，使用该字段，否则忽略
	// padType     : 00=不进行填充
    //               01=终端主密钥
	// dataLen     : 输入数据的长度
	// data        : 输入数据
	// IV          : 初始向量
	// *ret        : 返回Map。包含加密机的错误代码return_code，和MAC码
	//              若为0，则成功。
	//              若为131072，JAVA内部异常，通讯失败。
	//              其他为加密机错误码。
	//              return_mac : MAC码。（BYTE）
	public int genDataMac_S0(String macModel, String macDataMod, String srcKeyType,int keyIndex, String srcKey, 
			String disLev, String disper, String sessionMod, String session, String padType, int dataLen, byte[] data,
			String IV, Map<String, Object> ret) throws Exception {
		// srcKey is needed only for index 0, and disper whenever disLev is not "00". disLev is
		// dereferenced directly, so a null disLev throws NullPointerException rather than the
		// descriptive message.
		if(keyIndex == 0 && (srcKey == null || srcKey.equals(""))) {
			throw new Exception("Error , please input correct parameter 'srcKey'.");
		}
		if(!(disLev.equals("00"))) {
			if(disper == null || disper.equals("")) {
				throw new Exception("Error , please input correct parameter 'disper'.");
			}
		}
		if(data == null || data.equals("")) {
			throw new Exception("Error , please input correct parameter 'data'.");
		}
		if(IV == null || IV.equals("")) {
			throw new Exception("Error , please input correct parameter 'IV'.");
		}
		// The length field is data.length as four hex digits, so 20 bytes give "0014" and 256 give
		// "0100". A null disper or session becomes an empty string, so that field simply drops out
		// of the command.
		String cmd = "S0" + macModel + macDataMod + srcKeyType + (keyIndex == 0 ? srcKey : ("K" + String.format("%04d", keyIndex))) + 
				disLev + (disper == null ? "" : disper) + sessionMod + (session == null ? "" : session) +  padType + String.format("%04X", data.length);
		byte[] sendCmd1 = cmd.getBytes();
		// The buffer is sized for exactly the header, the data and the IV. The data goes in raw,
		// and the IV is appended last as its default-charset bytes, after the data rather than
		// inside the header.
		byte[] sendCmd = new byte[sendCmd1.length + data.length + IV.getBytes().length];
		System.arraycopy(sendCmd1, 0, sendCmd, 0, sendCmd1.length);
		System.arraycopy(data, 0, sendCmd, sendCmd1.length, data.length);
		System.arraycopy(IV.getBytes(), 0, sendCmd, sendCmd1.length + data.length, IV.getBytes().length);
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "S1".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			byte[] return_mac = new byte[recv.length - 4];
			System.arraycopy(recv, 4, return_mac, 0, recv.length - 4);
			ret.put("return_mac", return_mac);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// UQ 使用DES算法对输入数据进行加密运算，支持中国人民银行密钥联机管理系统密钥标准的MAC运算。
	// blockFlag    : 数据块的起始末尾标志（1=第一块数据）
	//                       				（2=中间块数据）
	//				 							（3=结束块数据）
	//				 							（4=唯一块数据）
	//				 	                        （5=单数据块）
	// keyIndex : 0=编码方式
	//            1~9999=主密钥索引值（LMK）
    // keyZpk   : 加密密钥ZPK，当keyIndex为0000时，该变量才可用，否则忽略
    // macLen   : 输出MAC的长度。0=8Byte，1=4Byte
    // IV       : 初始向量，仅当blockFlag为2或3时发送
    // dataLen  : 输入数据的长度
    // data     : 输入数据
    // *ret     : 返回Map。包含加密机的错误代码return_code，和MAC码
	//            若为0，则成功。
	//            若为131072，JAVA内部异常，通讯失败。
	//            其他为加密机错误码。
	//            return_mac : MAC码。（BYTE）
	public int genCBCMac_UQ(int blockFlag, int keyIndex, String keyZpk, String IV, int dataLen, 
			byte[] data, int macLen, Map<String, Object> ret) throws Exception {
		// macLen : 0 = 8 Byte; 1 = 4 Byte
		String mLen = String.format("%02X", macLen);
		// The IV must be non-empty for every blockFlag, even though only blockFlag 2 or 3 put it
		// in the command.
		if(keyIndex == 0 && (keyZpk == null || keyZpk.equals(""))) {
			throw new Exception("Error,please input correct parameter 'keyZpk'.");
		}
		if(IV == null || IV.equals("")) {
			throw new Exception("Error,please input correct parameter 'IV'.");
		}
		if(data == null || data.equals("")) {
			throw new Exception("Error,please input correct parameter 'data'.");
		}
		// The length is three hex digits of data.length, so 255 bytes give "0FF". Above 4095 the
		// field grows past three characters, because %03X only sets a minimum width. Example:
		// blockFlag 4 with keyIndex 1 and 16 bytes gives "UQ4K0001010".
		String cmd = "UQ" + String.format("%01d", blockFlag) + (keyIndex == 0 ? keyZpk : ("K" + String.format("%04d", keyIndex))) + 
				((blockFlag == 2 || blockFlag == 3) ? IV : "") + String.format("%03X", data.length);
		byte[] sendCmd1 = cmd.getBytes();
		// Layout is header, raw data, then the MAC-length code as two hex digits after the data,
		// so macLen 0 sends "00" and 1 sends "01".
		byte[] sendCmd = new byte[sendCmd1.length + data.length + mLen.getBytes().length];
		System.arraycopy(sendCmd1, 0, sendCmd, 0, sendCmd1.length);
		System.arraycopy(data, 0, sendCmd, sendCmd1.length, data.length);
		System.arraycopy(mLen.getBytes(), 0, sendCmd, sendCmd1.length + data.length, mLen.getBytes().length);
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "UR".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			byte[] return_mac = new byte[recv.length - 4];
			System.arraycopy(recv, 4, return_mac, 0, recv.length - 4);
			ret.put("return_mac", return_mac);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// FK
	// 将某个由用户输入密文的终端主密钥ZMK，转加密到本地保护下。
	// keyType  : 原密钥类型（0=终端主密钥）
    //                       （1=普通密钥）
	// keyIndex : 0=编码方式
	//            1~9999=主密钥索引值（LMK）
	// zmk_lmk  : 加密密钥，当keyIndex为0000时，该变量才可用，否则忽略
	// key_zmk  : 使用加密密钥进行加密的源密钥
	// keyFlag_ZMK : 使用ZMK加密源密钥的数据块标识
	// keyFlag_LMK : 使用LMK加密源密钥的数据块标识
	// kcvFlag  : 密钥校验值类型（16Byte：0）
    //                          （6Byte ：1）
	// *ret     : 返回Map。包含源密钥LMK加密密文和源密钥密文的密钥校验值，失败时包含错误代码return_code
	//            若为0，则成功。
	//            若为131072，JAVA内部异常，通讯失败。
	//            其他为加密机错误码。
	//            skeyByLmk : 源密钥LMK加密密文（BYTE）
	//			  sCkv : 密钥校验值（BYTE）
	public int tranEncrypt_FK(int keyType, int keyIndex, String zmk_lmk, String key_zmk, 
			String keyFlag_ZMK,String keyFlag_LMK, String kcvFlag, Map <String, Object> ret) throws Exception {
		if(keyIndex == 0 && (zmk_lmk == null || zmk_lmk.equals(""))) {
			throw new Exception("Error,please input correct parameter 'zmk_lmk'.");
		}
		// The ZMK-encrypted source key goes between the key reference and ";", and the three flags
		// follow. For example, keyType 1 and keyIndex 2 give "FK1K0002" + key_zmk + ";" + flags.
		// key_zmk and the flags are not checked before sending.
		String cmd = "FK" + String.format("%01d", keyType) + (keyIndex == 0 ? zmk_lmk : ("K" + String.format("%04d",keyIndex))) +
				key_zmk + ";" + keyFlag_ZMK + keyFlag_LMK + kcvFlag;
		byte[] sendCmd = cmd.getBytes();
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "FL".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// The reply after the 4-byte header is split from the end. The check value is the last
			// 16 bytes when kcvFlag is "0", else the last 6, and everything between is the key, so a
			// 53-byte reply with kcvFlag "0" yields a 33-byte key.
			byte[] sCkv = new byte[kcvFlag.equals("0") ? 16 : 6];
			byte[] skeyByLmk = new byte[recv.length - 4 - sCkv.length];
			System.arraycopy(recv, 4, skeyByLmk, 0, skeyByLmk.length);
			System.arraycopy(recv, 4 + skeyByLmk.length, sCkv	, 0, sCkv.length);
			// As in genRandKey_FI, the success path does not add return_code to the map.
			ret.put("skeyByLmk", skeyByLmk);
			ret.put("sCkv", sCkv);
        	return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// A0
	// 产生工作密钥并用加密密钥进行加密，输出加密密钥下的密钥值Y和工作密钥值X。
	// genType : 0=产生密钥LMK加密
    //           1=产生密钥ZMK加密
	// keytype : ZAK类型密钥（0~9,A,B,C）
	// keyflag_LMK: LMK加密密钥标识符
	// keyIndex : 0=编码方式
	//            1~9999=主密钥索引值（LMK）
	// key_LMK  : 加密密钥，当keyIndex为0000且genType不为0时，该变量才可用，否则忽略
	// keyflag_ZMK : ZMK加密密钥标识符，genType不为0时使用
	// *ret     : 返回Map。包含加密机的错误代码return_code，源密钥LMK加密密文，源密钥ZMK加密密文,和源密钥密文的密钥校验值返回
	//            若为0，则成功。
	//            若为131072，JAVA内部异常，通讯失败。
	//            其他为加密机错误码。
	//            return_key_lmk : 源密钥LMK加密密文（BYTE）
	//            return_key_zmk : 源密钥ZMK加密密文（BYTE）
	//			  return_jyz_key : 密钥校验值（BYTE）
	public int genWorkKey_A0(int genType, String keytype, String keyflag_LMK, int keyIndex, String key_LMK, 
			String keyflag_ZMK, Map <String, Object> ret) throws Exception {
		// key_LMK is demanded only when genType is nonzero and the index is 0, because with
		// genType 0 no encrypting-key reference is sent at all.
		if(keyIndex == 0 && (genType != 0) && (key_LMK == null || key_LMK.equals(""))) {
			throw new Exception("Error,please input correct parameter 'key_LMK'.");
		}
		// With genType 0 only the type and LMK flag follow, so keytype "0" and flag "U" give
		// "A000U". Any other genType also appends the key reference and the ZMK flag.
		String cmd = "A0" + String.format("%01d", genType) + keytype + keyflag_LMK + 
				 (genType == 0 ? "" : (keyIndex == 0 ? key_LMK : ("K" + String.format("%04d", keyIndex)))) + 
				 (genType == 0 ? "" : keyflag_ZMK);
		byte[] sendCmd = cmd.getBytes();
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "A1".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// The check value is always 16 bytes here, and it is read right after whichever keys
			// were sliced. For genType 1, the key lengths follow the same flag table as
			// genRandKey_FI. For a genType other than 0 or 1, both keys stay empty and the check
			// value is read from offset 4.
			byte[] return_key_lmk = new byte[0];
			byte[] return_key_zmk = new byte[0];
			byte[] return_jyz_key = new byte[16];
			if(genType == 1) {
		    	// 单DES
		    	if(keyflag_LMK.equals("Z")) {
		    		return_key_lmk = new byte[16];
		    		return_key_zmk = new byte[16];
			    	System.arraycopy(recv, 4, return_key_lmk, 0, 16);
			    	System.arraycopy(recv, 20, return_key_zmk, 0, 16);
			    }
			    // 双DES
			    if(keyflag_LMK.equals("X") || keyflag_LMK.equals("U") || keyflag_LMK.equals("P")|| keyflag_LMK.equals("L") || keyflag_LMK.equals("R")) {
			    	return_key_lmk = new byte[33];
			    	return_key_zmk = new byte[33];
			    	System.arraycopy(recv, 4, return_key_lmk, 0, 33);
			    	System.arraycopy(recv, 37, return_key_zmk, 0, 33);
				}
			    // 三DES
			    if(keyflag_LMK.equals("Y") || keyflag_LMK.equals("T")) {
			    	return_key_lmk = new byte[49];
			    	return_key_zmk = new byte[49];
			    	System.arraycopy(recv, 4, return_key_lmk, 0, 49);
			    	System.arraycopy(recv, 53, return_key_zmk, 0, 49);
				}
			} else if (genType == 0){
				// With genType 0, the key is everything between the header and the last 16 bytes.
				// A 53-byte reply gives a 33-byte key at 4–36 and a check value at 37–52, and
				// return_key_zmk stays empty. A reply under 20 bytes throws
				// NegativeArraySizeException.
				return_key_lmk = new byte[recv.length - 20];
				System.arraycopy(recv, 4, return_key_lmk, 0, recv.length - 20);
			}
			ret.put("return_key_lmk", return_key_lmk);
			ret.put("return_key_zmk", return_key_zmk);
			// Offset example: genType 1 with flag "X" reads the check value at 4+33+33 = 70,
			// through byte 85. A reply shorter than that throws from arraycopy.
			System.arraycopy(recv, return_key_lmk.length + return_key_zmk.length + 4, return_jyz_key, 0, 16);
		    ret.put("return_jyz_key", return_jyz_key);
		    ret.put("return_code", 0);
		    return  0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// A6
	// 将加密密钥ZMK或KEY加密的源密钥密文转加密本地保护密钥下。
	// keyTypeSrc  : 密钥类型
	// keyIndex    : 0=编码方式
	//               1~9999=主密钥索引值（LMK）
	// key_ZMK     : 加密密钥，当keyIndex为0000时，该变量才可用，否则忽略
	// zmk_enc_cipher : 经ZMK或KEY加密后的源密钥
	// keyFlag     : 密钥块标识
	// *ret        : 返回Map。包含加密机的错误代码return_code，源密钥LMK加密密文，和源密钥密文的密钥校验值返回
	//               若为0，则成功。
	//               若为131072，JAVA内部异常，通讯失败。
	//               其他为加密机错误码。
	//               return_key     : 源密钥密文（BYTE）
	//               return_kcv     : 密钥校验值（BYTE）
	public int importKey_A6(String keyTypeSrc, int keyIndex, String key_ZMK, 
			String zmk_enc_cipher, String keyFlag, Map <String, Object> ret) throws Exception {
		if(keyIndex == 0 && (key_ZMK == null || key_ZMK.equals(""))) {
			throw new Exception("Error,please input correct parameter 'key_ZMK'.");
		}
		if(zmk_enc_cipher == null || zmk_enc_cipher.equals("")) {
			throw new Exception("Error,please input correct parameter 'zmk_enc_cipher'.");
		}
	    // keyTypeSrc is sent as text with no padding, so its length must already match what the
	    // device expects. keyFlag is appended last.
	    String cmd = "A6" + keyTypeSrc + (keyIndex == 0 ? key_ZMK : ("K" + String.format("%04d", keyIndex))) +
	    		zmk_enc_cipher + keyFlag;
	    byte[] sendCmd = cmd.getBytes();
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(sendCmd, "A7".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// The key is all bytes except the four-byte header and the trailing 16-byte check
			// value. A 53-byte reply gives a 33-byte key at 4–36 and a check value at 37–52. A
			// reply under 20 bytes throws NegativeArraySizeException.
			byte[] return_key = new byte[recv.length - 20];
			byte[] return_kcv = new byte[16];
			System.arraycopy(recv, 4, return_key, 0, recv.length - 20);
			System.arraycopy(recv, return_key.length + 4, return_kcv, 0, 16);
			ret.put("return_key", return_key);
			ret.put("return_kcv", return_kcv);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// S3
	// 使用DES算法对输入数据进行加密运算
	// encryFlag    : 00=加密
	//                01=CBC加密
	//                02=外部IV CBC
	//                03=ANSI X.9.24
	// keyType      : 001=LMK 04-05
	//                002=LMK 06-07
	//                FFF=Key under LMK pair 14-15
	// keyIndex     : 0=编码方式
	//                1~9999=主密钥索引值（LMK）
	// key          : 加密密钥，当keyIndex为0000时，该变量才可用，否则忽略
	// disLev       : 分散级数
	// disprse      : 分散数据
	// sessionType  : 会话密钥类型
	// session      : 会话密钥数据
	// padFlag      : 输入数据的填充标志
	// data         : 输入数据
	// IV           : 初始化向量，仅当encryFlag为01、02、03时，该变量才可用
	// *ret     : 返回Map。包含加密机的错误代码return_code和加密后数据
	//            若为0，则成功。
	//            若为131072，JAVA内部异常，通讯失败。
	//            其他为加密机错误码。
	//            outData : 加密后数据（BYTE）
	public int universalEncrypt_S3(String keyType, int keyIndex, String key, String encryFlag, 
			String disLev, String disprse, String sessionType,String session, String padFlag,
			byte[] data, String IV, Map <String, Object> ret) throws Exception {
		// The checks run in order and all of them throw before anything is sent. encryFlag is
		// dereferenced first, so a null encryFlag gives NullPointerException instead of the
		// message. The IV is demanded only for modes 01, 02 and 03, matching when it is written
		// below.
		if(!(encryFlag.equals("00") || encryFlag.equals("01") || encryFlag.equals("02") || encryFlag.equals("03"))) {
			throw new Exception("please input correct parameter 'encryFlag'.");
		}
		if(keyType == null || keyType.equals("")) {
			throw new Exception("please input correct parameter 'keyType'.");
		}
		if(keyIndex == 0 && (key == null || key.equals(""))) {
			throw new Exception("please input correct parameter 'key'.");
		}
		if(disLev == null || disLev.equals("")) {
			throw new Exception("please input correct parameter 'disLev'.");
		}
		if(!(disLev.equals("00")) && (disprse == null || disprse.equals(""))) {
			throw new Exception("please input correct parameter 'disprse'.");
		}
		if(sessionType == null || sessionType.equals("")) {
			throw new Exception("please input correct parameter 'sessionType'.");
		}
		if(!(sessionType.equals("00")) && (session == null || session.equals(""))) {
			throw new Exception("please input correct parameter 'session'.");
		}
		if(padFlag == null || padFlag.equals("")) {
			throw new Exception("please input correct parameter 'padFlag'.");
		}
		if(data == null || data.equals("")) {
			throw new Exception("please input correct parameter 'data'.");
		}
		if((encryFlag.equals("01") || encryFlag.equals("02") || encryFlag.equals("03")) && ( IV == null || IV.equals(""))) {
			throw new Exception("please input correct parameter 'IV'.");
		}
		// The buffer size is the sum of the fields written below. 7 covers "S3", the two-character
		// mode and a three-character keyType. The 2s cover disLev and sessionType, and 6 covers a
		// two-character padFlag plus the four-digit length. Example: keyType "001", keyIndex 5,
		// disLev "00", sessionType "00", padFlag "00", mode "00" and 16 data bytes give
		// 7+5+2+2+6+16 = 38.
		int length = 7 + (keyIndex == 0 ? key.length() : 5) + 2 + (disprse == null ? 0 : disprse.length()) + 2 + (session == null ? 0 : session.length()) +
				6 + data.length + ((encryFlag.equals("02") || encryFlag.equals("01") || encryFlag.equals("03")) ? IV.length() : 0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			// The data length is data.length as four hex digits, so 16 bytes give "0010". The raw
			// data is written after this header and the IV after the data, through the same
			// buffer.
			buffer.WriteString("S3" + encryFlag + keyType
					+ (keyIndex == 0 ? key : ("K" + String.format("%04d", keyIndex)))
					+ disLev + (disprse == null ? "" : disprse) + sessionType + (session == null ? "" : session) + padFlag
					+ String.format("%04X", data.length));
			buffer.WriteByteArray(data);
			if(encryFlag.equals("01") || encryFlag.equals("02") || encryFlag.equals("03")) {
				buffer.WriteString(IV);
			}
			// Any exception while filling or finishing the buffer is replaced by a generic
			// Exception, and the original cause is not kept.
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("universalEncrypt Failed, please check the parameters.");
		}
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(cmd, "S4".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// The result starts at offset 8. The four bytes after the status are not returned, and
			// a reply of 4 to 7 bytes throws NegativeArraySizeException.
			byte[] outData = new byte[recv.length - 8];
			System.arraycopy(recv, 8, outData, 0, recv.length - 8);
			ret.put("outData", outData);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// S4
	// 利用DES对输入数据进行解密运算
	// decModel : 0=解密
	//            1=CBC解密
	//            2=内部IV CBC解密
	//            3=ANSI X.9.24
	// keyTypes : 001=LMK 04-05
	//            002=LMK 06-07
	//            FFF=Key under LMK pair 14-15
	// keyIndex : 0=编码方式
	//            1~9999=主密钥索引值（LMK）
	// key      : 加密密钥，当keyIndex为0000时，该变量才可用，否则忽略
	// padModel : 填充模式
	// dataLen  : 数据字段长度
	// data     : 输入数据
	// IV       : 初始化向量，仅当decModel为1、2、3时，该变量才可用
	// *ret     : 返回Map。包含加密机的错误代码return_code和解密后数据
	//            若为0，则成功。
	//            若为131072，JAVA内部异常，通讯失败。
	//            其他为加密机错误码。
	//            outData : 解密后数据（BYTE）
	public int decrypt_S4(int decModel, String keyTypes, int keyIndex, String key, 
			String padModel, int dataLen, byte[] data, String IV, Map <String, Object> ret) throws Exception {
		int length = 0;
		// There is no validation. A null key with index 0, or a null IV for modes 1–3, throws
		// NullPointerException here before the try block. The constants add up to 17: "S4", the
		// two-digit mode, a three-character keyTypes, the four-character fixed field, a
		// two-character padModel and the four-digit length.
		length = 7 + (keyIndex == 0 ? key.length() : 5) + 2 + 2 + 2 + 4 + data.length + 
				((decModel == 1 || decModel == 2 || decModel == 3) ? IV.length():0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("S4");
			// The mode is padded to two digits, so decModel 1 is sent as "01" even though the
			// parameter is an int.
			buffer.WriteString(String.format("%02d",decModel));
			buffer.WriteString(keyTypes);
			buffer.WriteString(keyIndex == 0 ? key : ("K" + String.format("%04d", keyIndex)));
			buffer.WriteString("0000");
			buffer.WriteString(padModel);
			// The length field comes from the caller's dataLen, not from data.length, so the two
			// must agree. For example, dataLen 32 is sent as "0020".
			buffer.WriteString(String.format("%04X", dataLen));
			buffer.WriteByteArray(data);
			if(decModel == 1 || decModel ==2|| decModel == 3) {
				buffer.WriteString(IV);
			}
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("universalEncrypt Failed, please check the parameters.");
		}
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(cmd, "S5".getBytes());
	    } catch (Exception e) {
	    	ret.put("return_code", 131072);
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if (recv.length < 4)
		{
			ret.put("return_code", 131072);
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// As in universalEncrypt_S3, the output starts at offset 8, and the four bytes after
			// the status are dropped.
			byte[] outData = new byte[recv.length - 8];
			System.arraycopy(recv, 8, outData, 0, recv.length - 8);
			ret.put("outData", outData);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
        	return b;
		}
	}
	
	// MU
	// blockFlag  : 数据块的起始末尾标志（1=第一块数据）
	//										（2=中间块数据）
	//										（3=结束块数据）
	//										（4=唯一块数据）
	// keyTypeFlag: 0=终端主密钥ZAK
	//              1=普通密钥
	// keyLenFlag : 1=单长度密钥
	//              2=双长度密钥
	//              3=三重长度密钥
	// dataType   : 0=二进制输入数据
	//              1=ASCII输入数据
	// keyIndex   : 0=编码方式
	//              1~9999=主密钥索引值（LMK）
	// key        : 使用加密密钥，当keyIndex为0000时，该变量才可用，否则忽略
	// IV         : 初始向量，当blockFlag为2或3时，该变量才可用，否则忽略
	// dataLen    : 数据长度
	// data       : 数据内容
	// arr        : 成功时加入MAC码
	// 返回值     : 若为0，则成功。
	//              若为131072，JAVA内部异常，通讯失败。
	//              其他为加密机错误码。
	public int MU_GenCBCMac_ZAK(int blockFlag, int keyTypeFlag, int keyLenFlag, int dataType,
			int keyIndex, String key, String IV, int dataLen, byte[] data,
			ArrayList<String> arr) {
		// 6 is "MU" plus four one-character flags. The IV is counted only for blockFlag 2 or 3,
		// the same condition that writes it below. The data length comes from data.length here,
		// but the length field comes from dataLen.
		int length = 6 + (keyIndex == 0 ? key.length() : 5) + ((blockFlag == 2 || blockFlag == 3) ? IV.length() : 0) + 4 + data.length;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("MU");
			buffer.WriteInteger(blockFlag, 1);
			buffer.WriteInteger(keyTypeFlag, 1);
			buffer.WriteHexInteger(keyLenFlag, 1);
			buffer.WriteInteger(dataType, 1);
			buffer.WriteString(keyIndex == 0 ? key : ("K" + String.format("%04d", keyIndex)));
			if(blockFlag == 2 || blockFlag == 3) {
				buffer.WriteString(IV);
			}
			buffer.WriteString(String.format("%04X", dataLen));
			buffer.WriteByteArray(data);
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] recv = null;
		try {
	    	// This method has no result map, so every failure is reported only through the
	    	// returned int, and arr is left untouched.
	    	recv = ba.hsmBufferExchange(cmd, "MV".getBytes());
	    } catch (Exception e) {
	    	return 131072;
	    }
	    // 进行返回码检验
		if (recv == null)
		{
			return 131072;
		}
		if (recv.length < 4)
		{
			return 131072;
		}
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			byte[] reMac = new byte[recv.length - 4];
			System.arraycopy(recv, 4, reMac, 0, recv.length - 4);
			// The MAC bytes are decoded with the platform default charset and appended to arr as
			// one string, so on success arr grows by exactly one element.
			String mac = new String(reMac);
			arr.add(mac);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	// KH-导出Key by TK
    public int KH_exportKeyByTK(int encMode, int macMat, int macData, String proKeyType, int proKeyIndex, String proKey, int proKeyDisLev, String proKeyDisData,
    		String expKeyType, int expKeyIndex, String expKey, int expKeyDisLev, String expKeyDisData,
    		String macKeyType, int macKeyIndex, String macKey, int macKeyDisLev, String macKeyDisData,
    		int keyHeaderLen, String keyHeader, int cmdHeaderlen, String cmdHeader, int randomLen, String random, String IV,
    		ArrayList<String> arr)
  	       throws TaHsmException{
    	// rc is never changed, so every successful reply returns 0.
    	int rc = 0;
    	
  	    // 2 + 9 covers "KH", the three two-digit mode fields and a three-character proKeyType.
  	    // Each later 3 is the export or MAC key type, and each 2 is a two-hex-digit level or
  	    // length field. A null data, header, random or IV string throws NullPointerException here,
  	    // before the try block.
  	    int length = 2 + 9 + (proKeyIndex == 0 ? proKey.length() : 5) + 2 + 
  	    		proKeyDisData.length() + 3 + (expKeyIndex ==0 ? expKey.length() : 5) + 2 + expKeyDisData.length() +
  	    		3 + (macKeyIndex ==0 ? macKey.length() : 5) + 2 + macKeyDisData.length() + 2 + keyHeader.length() + 2 +
  	    		cmdHeader.length() + 2 + random.length() + IV.length();
  	    byte[] cmd = null;
  	    SocketBuffer buffer = new SocketBuffer(length);
  	     try {
  	    	 // Each length is passed separately from its string and written as two hex digits, so
  	    	 // keyHeaderLen 16 is sent as "10". Nothing checks that a length matches the string it
  	    	 // describes.
  	    	 buffer.WriteString("KH" + String.format("%02d", encMode)
  	    			 		  + String.format("%02d", macMat)
  	    			 		  + String.format("%02d", macData)
  	    			 		  + proKeyType
  	    			 		  + (proKeyIndex == 0 ? proKey : ("K" + String.format("%04d", proKeyIndex)))
  	    			 		  + String.format("%02X", proKeyDisLev)
  	    			 		  + proKeyDisData
  	    			 		  + expKeyType
  	    			 		  + (expKeyIndex == 0 ? expKey : ("K" + String.format("%04d", expKeyIndex)))
  	    			 		  + String.format("%02X", expKeyDisLev)
  	    			 		  + expKeyDisData
  	    			 		  + macKeyType
  	    			 		  + (macKeyIndex == 0 ? macKey : ("K" + String.format("%04d", macKeyIndex)))
  	    			 		  + String.format("%02X", macKeyDisLev)
  	    			 		  + macKeyDisData
  	    			 		  + String.format("%02X", keyHeaderLen)
  	    			 		  + keyHeader
  	    			 		  + String.format("%02X", cmdHeaderlen)
  	    			 		  + cmdHeader
  	    			 		  + String.format("%02X", randomLen)
  	    			 		  + random
  	    			 		  + IV
  	    			 		  );
  	      cmd = buffer.BufferComplete();
  	     } catch (Exception e) {
  	    	 // Any failure while building the buffer becomes a TaHsmException, so argument
  	    	 // problems surface as that type. Exchange failures, by contrast, come back as 131072.
  	    	 throw new TaHsmException("Error,please chaeck the parameters.");
  	     }
		byte[] recv = null;
		try {
	    	recv = ba.hsmBufferExchange(cmd, "KI".getBytes());
	    } catch (Exception e) {
	    	return 131072;
	    }
		if (recv == null || recv.length < 4)
		{
			return 131072;
		}
		// After the status: a 4-hex-digit length N, 2N characters of cipher, the MAC, and the last
		// 16 characters as check value.
		if(recv[2] == 0x30 && recv[3] == 0x30) {
			// Example: a 64-byte reply with length field "0010" gives cipherLen 32, so the cipher
			// is 8–39, the MAC is 64-24-32 = 8 characters at 40–47, and the check value is 48–63.
			// A non-hex length field throws NumberFormatException.
			int cipherLen = Integer.parseInt(new String(recv, 4, 4), 16) * 2;
			arr.add(new String(recv, 8, cipherLen));
			arr.add(new String(recv, 8 + cipherLen, recv.length - 24 - cipherLen));
			arr.add(new String(recv, recv.length - 16, 16));
		} else {
			// The status digits are parsed as decimal and returned directly, and arr gets nothing
			// on this path.
			return Integer.parseInt(new String(recv).substring(2, 4));
		}
		return rc;
    	   
    }
}
