/*
 * Builds fixed-format ASCII command strings for a hardware security module, sends each one through
 * a shared HsmPool connection and turns the reply into entries in a caller-supplied list or map.
 * Every public method follows the same path: check its arguments and throw on bad input, size and
 * fill a SocketBuffer or join a String, log the command, call TCP_CommHsm, and then read the
 * reply. Replies begin with a two-character response code and a two-digit status. A status of "00"
 * means the payload starts at offset 4; any other status is parsed as a decimal number and
 * returned. A nonzero transport result is returned unchanged, 0x20000 marks a reply shorter than
 * four bytes, and the constructor must succeed first because all methods share the pool and logger
 * fields.
 */
package cn.com.torbenia.baseCmdPac;

import cn.com.torbenia.Communication.nowUse.HsmPool;
import cn.com.torbenia.Exceptions.TaHsmException;
import cn.com.torbenia.Tools.Form;
import cn.com.torbenia.Tools.SocketBuffer;
import cn.com.torbenia.Tools.SocketException;
import cn.com.torbenia.Tools.taLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class CmdPac_140513 {
	/**
	 * Connection pool shared by every command. Each call passes the command bytes and a fresh
	 * list, and reads the reply from that list's first element.
	 */
	HsmPool socketpool;
	/**
	 * Logger named after this class, built from the same configuration string as the pool.
	 */
	taLogger logger;
	
	/**
	 * Builds the logger first and then the pool, both from the configuration string. Any exception
	 * from either step is wrapped in TaHsmException, so a failed setup gives the caller one
	 * exception type and no usable instance.
	 */
	public CmdPac_140513(String configuration) throws TaHsmException{
		try {
			logger = new taLogger(configuration,this.getClass().getSimpleName());
			socketpool = new HsmPool(configuration);
		} catch (Exception e) {
			throw new TaHsmException("Initialize Falied.", e);
		}
	}
	
	/**
	 * Sends an A0 command and, on status "00", appends three strings to arr: the key under the
	 * LMK, the key under the ZMK (empty when genType is 0) and a 16-character check value. Returns
	 * 0, the transport code, 0x20000 for a short reply, or the device status as a number. A bad
	 * argument or a wrong response code throws. Results are appended, so earlier entries in arr
	 * stay in front of them.
	 */
	public int A0_generateKey(int genType, String keyType, char lmkFlag,int zmkIndex, String zmk, char zmkFlag,
			int storFlag, int index,int tagLength, String tag, ArrayList<String> arr)
			throws TaHsmException {
		// genType 1 adds the ZMK field and its flag to the command and a second key to the reply;
		// genType 0 omits both. It is sent as one digit, so only these two values are allowed.
		if (genType != 0 && genType != 1) {
			logger.error("Error, Please input correct 'genType'!");
			throw new TaHsmException("Error, Please input correct 'genType'!");
		}
		// keyType is written as exactly three characters, and the size computed below counts
		// three, so null, empty or other lengths are rejected before the buffer is created.
		if (keyType == null || keyType.equals("") || keyType.length() != 3) {
			logger.error("Error, Please input correct 'keyType'!");
			throw new TaHsmException("Error, Please input correct 'keyType'!");
		}
		// lmkFlag is written as one byte and later decides how wide each returned key is for
		// genType 1. Only these eight letters pass, and each falls into one of the three width
		// cases in the reply parsing.
		switch (lmkFlag){
		case 'L':
		case 'P':
		case 'R':
		case 'T':
		case 'U':
		case 'X':
		case 'Y':
		case 'Z':
			break;
		default:
			logger.error("Error , Please enter the correct 'lmkFlag'.");
			throw new TaHsmException("Error , Please enter the correct 'lmkFlag'.");
		}
		// The ZMK value is checked only when it will be sent literally, that is genType 1 with
		// zmkIndex 0. A nonzero index sends "K" plus a four-digit index instead, so zmk may be
		// null in that case.
		if(genType == 1 && zmkIndex == 0){
			if(zmk == null || zmk.equals("")){
				logger.error("Error , Please enter the correct 'zmk'.");
				throw new TaHsmException("Error , Please enter the correct 'zmk'.");
			}
			// zmkFlag accepts six letters; unlike lmkFlag, T and U are not among them. It is
			// checked only in the literal-ZMK case; with a stored index it is written without a
			// check.
			switch (zmkFlag){
			case 'L':
			case 'P':
			case 'R':
			case 'X':
			case 'Y':
			case 'Z':
				break;
			default:
				logger.error("Error , Please enter the correct 'zmkFlag'.");
				throw new TaHsmException("Error , Please enter the correct 'zmkFlag'.");
			}
		}
		
		int length = 0;
		// Buffer size: "A0" (2) + genType (1) + keyType (3) + lmkFlag (1) = 7. genType 1 adds the
		// ZMK field (its literal length, or 5 for "K" plus four digits) and 1 flag byte. Storage
		// adds "K", a four-digit index, a two-digit tag length and the tag. Example: genType 1,
		// zmkIndex 5, storFlag 1, tag "AB" gives 7 + 5 + 1 + 9 = 22.
		length = 7 + 
				(genType == 1 ? (zmkIndex == 0 ? zmk.length() : 5)  : 0) +
				(genType == 1 ? 1 : 0) + 
				(storFlag == 1 ? 7+tag.length() : 0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("A0");
			buffer.WriteInteger(genType, 1);
			buffer.WriteString(keyType);
			buffer.WriteByte((byte) lmkFlag);
			// The ZMK reference and its flag are written only for genType 1, matching the sizing
			// above.
			if (genType == 1) {
				buffer.WriteString(zmkIndex == 0 ? zmk : "K"
						+ String.format("%04d", zmkIndex));
				buffer.WriteByte((byte) zmkFlag);
			}
			// The storage block is written only when storFlag is 1. tagLength is sent exactly as
			// given, while the buffer size uses tag.length(), so the two values are expected to
			// match.
			if(storFlag == 1){
				buffer.WriteString("K" + String.format("%04d", index) + 
						String.format("%02d", tagLength) + tag);
			}
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new TaHsmException("generateKey", e);
		}
		logger.info(" \"A0\" send cmd is: "+new String(cmd));
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		// A nonzero result from the pool is returned at once. On zero, the reply is in ReData's
		// first element.
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0)
			return backs;

		byte[] recv = ReData.get(0);
		// The command buffer is reused for the reply: it is reset to the reply's length and filled
		// with it. toHead then lets ReadString(2) take the first two characters as the response
		// code.
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("A0_generateKey ",e);
			throw new TaHsmException("A0_generateKey ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		// The response code must be "A1". Anything else throws instead of returning a status.
		if (!Arrays.equals(retCode.getBytes(), new String("A1").getBytes())) {
			logger.error("A0_generateKey, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("A0_generateKey, Wrong ReCMD Received." + retCode);
		}
 
		if (recv == null || recv.length < 4) {
			return 0x20000;
		}
		// dataLen is the payload size after the four-character code and status header.
		int dataLen = recv.length - 4;
		// The status is two ASCII digits at offsets 2 and 3. Only "00" leads to payload parsing.
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] return_key_lmk = new byte[0];
			byte[] return_key_zmk = new byte[0];
			byte[] return_jyz_key = new byte[16];

			if (genType == 1) {
				// For genType 1 the width of each key copy depends on lmkFlag: 16 for Z, 33 for X,
				// U, P, L and R, and 49 for Y and T. The ZMK copy follows the LMK copy directly.
				// Example with 'X': LMK key at 4..36, ZMK key at 37..69, check value at 70..85.
				if (lmkFlag == 'Z') {
					return_key_lmk = new byte[16];
					return_key_zmk = new byte[16];
					System.arraycopy(recv, 4, return_key_lmk, 0, 16);
					System.arraycopy(recv, 4 + return_key_lmk.length,
							return_key_zmk, 0, 16);
				}
				if (lmkFlag == 'X' || lmkFlag == 'U' || lmkFlag == 'P' || lmkFlag == 'L' || lmkFlag == 'R') {
					return_key_lmk = new byte[33];
					return_key_zmk = new byte[33];
					System.arraycopy(recv, 4, return_key_lmk, 0, 33);
					System.arraycopy(recv, 4 + return_key_lmk.length, return_key_zmk, 0, 33);
				}
				if (lmkFlag == 'Y' || lmkFlag == 'T') {
					return_key_lmk = new byte[49];
					return_key_zmk = new byte[49];
					System.arraycopy(recv, 4, return_key_lmk, 0, 49);
					System.arraycopy(recv, 4 + return_key_lmk.length, return_key_zmk, 0, 49);
				}

			} else if (genType == 0) {
				// genType 0 has no ZMK copy, so the LMK key takes all the payload except the final
				// 16 check-value characters. Example: a 52-byte reply gives dataLen 48 and a
				// 32-character key.
				return_key_lmk = new byte[dataLen - 16];
				System.arraycopy(recv, 4, return_key_lmk, 0, dataLen - 16);
			}
			// arr receives three strings in fixed order. The middle entry is empty when no ZMK
			// copy was parsed.
			arr.add(new String(return_key_lmk));
			arr.add(new String(return_key_zmk));
			// The check value starts after the 4-byte header and both keys. For genType 0 the ZMK
			// length is 0, so it starts right after the LMK key.
			System.arraycopy(recv, return_key_lmk.length
					+ return_key_zmk.length + 4, return_jyz_key, 0, 16);
			arr.add(new String(return_jyz_key));

		} else {
			// On a non-"00" status the two status characters are parsed as decimal and returned;
			// for example, status "15" returns 15. A status that is not numeric makes parseInt
			// throw NumberFormatException.
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
        return 0;  
	}
	
	/**
	 * Sends IA with a ZMK, either literal or "K" plus a four-digit index. When isGenFlag is 1, it
	 * adds ";", the ZMK flag, the LMK flag and a KCV-type digit. On an "IB" reply with "00",
	 * appends the ZPK under the ZMK, the ZPK under the LMK and the check value to arr. Argument or
	 * buffer errors throw plain Exception rather than TaHsmException.
	 */
	public int IA_generateZPK(int zmkIndex, String ZMK,int isGenFlag, char ZMKFlag,
							  char LMKFlag,int KCVType, ArrayList<String> arr)
			throws Exception {

		// Size: 2 for "IA", plus the key field, plus 4 for the optional ";", two flags and one KCV
		// digit. Example: zmkIndex 3 with isGenFlag 1 gives 2 + 5 + 4 = 11.
		int length = 2 + (zmkIndex == 0 ? ZMK.length() : 5) +
				(isGenFlag==1?4:0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("IA");
			buffer.WriteString(zmkIndex == 0 ? ZMK : "K"+String.format("%04d", zmkIndex));
			if(isGenFlag==1){
				buffer.WriteString(";");
				buffer.WriteByte((byte)ZMKFlag);
				buffer.WriteByte((byte)LMKFlag);
				buffer.WriteInteger(KCVType, 1);
			}						
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			logger.error("generateKey", e);
			throw new Exception("generateKey", e);
		}
		logger.info(" \"A0\" send cmd is: "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0)
			return backs;
		byte[] recv = ReData.get(0);
				
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("IA_generateZPK ",e);
			throw new TaHsmException("IA_generateZPK ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		// The response code must be "IB"; any other code throws.
		if (!Arrays.equals(retCode.getBytes(), new String("IB").getBytes())) {
			logger.error("IA_generateZPK, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("IA_generateZPK, Wrong ReCMD Received." + retCode);
		}

		if(recv == null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] ZPK_ZMK = new byte[0];
			byte[] ZPK_LMK = new byte[0];
			byte[] KCV = new byte[0];
			// With isGenFlag 1, ZMKFlag chooses widths of 16, 33 or 49 as in A0; any other flag
			// leaves both arrays empty. Without the optional block, both copies are 16 characters.
			if(isGenFlag==1){
				if(ZMKFlag=='Z'){
					ZPK_ZMK = new byte[16];
					ZPK_LMK = new byte[16];
					System.arraycopy(recv, 4, ZPK_ZMK, 0, 16);
					System.arraycopy(recv, 4+ZPK_ZMK.length, ZPK_LMK, 0, 16);
				}
				if(ZMKFlag=='X'||ZMKFlag=='U'||ZMKFlag=='P'||ZMKFlag=='L'||ZMKFlag=='R'){
					ZPK_ZMK = new byte[33];
					ZPK_LMK = new byte[33];
					System.arraycopy(recv, 4, ZPK_ZMK, 0, 33);
					System.arraycopy(recv, 4+ZPK_ZMK.length, ZPK_LMK, 0, 33);
				}
				if(ZMKFlag=='Y'||ZMKFlag=='T'){
					ZPK_ZMK = new byte[49];
					ZPK_LMK = new byte[49];
					System.arraycopy(recv, 4, ZPK_ZMK, 0, 49);
					System.arraycopy(recv, 4+ZPK_ZMK.length, ZPK_LMK, 0, 49);
				}
			}else{
				ZPK_ZMK = new byte[16];
				ZPK_LMK = new byte[16];
				System.arraycopy(recv, 4, ZPK_ZMK, 0, 16);
				System.arraycopy(recv, 4+ZPK_ZMK.length, ZPK_LMK, 0, 16);
			}
			// The KCV is 16 characters when KCVType is 0, 6 when it is 1, and empty otherwise. It
			// starts right after both keys; for example, two 16-character keys put it at offset
			// 36.
			if (KCVType == 0) {
				KCV = new byte[16];
				System.arraycopy(recv, 4 + ZPK_ZMK.length + ZPK_LMK.length, KCV, 0,
						16);
			} else if (KCVType == 1) {
				KCV = new byte[6];
			System.arraycopy(recv, 4 + ZPK_ZMK.length + ZPK_LMK.length, KCV, 0,6);
			}
			arr.add(new String(ZPK_ZMK));
			arr.add(new String(ZPK_LMK));
			arr.add(new String(KCV));
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		return 0;
	}
	
	
	/**
	 * Sends "FI", one keyType digit, and a key field that is either literal or "K" plus four
	 * digits. When isGenFlag is 1 it adds ";", two flag bytes and kcvFlag as one hex position. On
	 * an "FJ" reply with "00", appends the key under the ZMK, the key under the LMK and the check
	 * value.
	 */
	public int FI_genRandKey(int keyType,int keyIndex,String key_LMK,int isGenFlag,
			char keyFlag_ZMK,char keyFlag_LMK,int kcvFlag,ArrayList<String> arr) throws Exception{
		// A literal key is required only when keyIndex is 0; otherwise the stored-key reference is
		// sent.
		if(keyIndex==0 && (key_LMK==null || key_LMK.equals(""))){
			logger.error("Error,please input correct parameter 'key_LMK'.");
			throw new Exception("Error,please input correct parameter 'key_LMK'.");
		}
		// The 3 counts "FI" plus one keyType digit, so keyType is expected to be 0..9. The
		// optional 4 covers ";", two flags and one KCV position.
		int length = 3 + (keyIndex==0?key_LMK.length():5)
						+(isGenFlag==1?4:0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("FI"+String.format("%01d", keyType)+
					(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex)));
			if(isGenFlag==1){
				buffer.WriteString(";");
				buffer.WriteByte((byte)keyFlag_ZMK);
				buffer.WriteByte((byte)keyFlag_LMK);
				buffer.WriteHexInteger(kcvFlag, 1);
			}
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			logger.error("generateKey", e);
			throw new Exception("generateKey", e);
		}
		logger.info(" \"FI\" send cmd is: "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0)
			return backs;
		byte[] recv = ReData.get(0);
				
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("FI_genRandKey ",e);
			throw new TaHsmException("FI_genRandKey ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		// The response code must be "FJ"; any other code throws.
		if (!Arrays.equals(retCode.getBytes(), new String("FJ").getBytes())) {
			logger.error("FI_genRandKey, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("FI_genRandKey, Wrong ReCMD Received." + retCode);
		}
		
		if(recv == null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] skeyByZmk = new byte[0];
			byte[] skeyByLmk = new byte[0];
			byte[] sCkv = null;
			// Same reply layout as IA: widths come from keyFlag_ZMK when isGenFlag is 1, and are
			// 16 each otherwise. The check value that follows both keys is 16 characters for
			// kcvFlag 0 and 6 for kcvFlag 1.
			if(isGenFlag==1){
				if(keyFlag_ZMK=='Z'){
					skeyByZmk = new byte[16];
					skeyByLmk = new byte[16];
					System.arraycopy(recv, 4, skeyByZmk, 0, 16);
					System.arraycopy(recv, 4+skeyByZmk.length, skeyByLmk, 0, 16);
				}
				if(keyFlag_ZMK=='X'||keyFlag_ZMK=='U'||keyFlag_ZMK=='P'||keyFlag_ZMK=='L'||keyFlag_ZMK=='R'){
					skeyByZmk = new byte[33];
					skeyByLmk = new byte[33];
					System.arraycopy(recv, 4, skeyByZmk, 0, 33);
					System.arraycopy(recv, 4+skeyByZmk.length, skeyByLmk, 0, 33);
				}
				if(keyFlag_ZMK=='Y'||keyFlag_ZMK=='T'){
					skeyByZmk = new byte[49];
					skeyByLmk = new byte[49];
					System.arraycopy(recv, 4, skeyByZmk, 0, 49);
					System.arraycopy(recv, 4+skeyByZmk.length, skeyByLmk, 0, 49);
				}
			}else{
				skeyByZmk = new byte[16];
				skeyByLmk = new byte[16];
				System.arraycopy(recv, 4, skeyByZmk, 0, 16);
				System.arraycopy(recv, 4+skeyByZmk.length, skeyByLmk, 0, 16);
			}
			if (kcvFlag == 0) {
				sCkv = new byte[16];
				System.arraycopy(recv, 4 + skeyByZmk.length + skeyByLmk.length, sCkv, 0,
						16);
			} else if (kcvFlag == 1) {
				sCkv = new byte[6];
			System.arraycopy(recv, 4 + skeyByZmk.length + skeyByLmk.length, sCkv, 0,6);
			}
			arr.add(new String(skeyByZmk));
			arr.add(new String(skeyByLmk));
			arr.add(new String(sCkv));
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		return 0;
	}
	
	/**
	 * Builds a TI command as a plain String without SocketBuffer, sends it, and on "00" appends
	 * everything after the four-character header to arr. Unlike most methods it checks only the
	 * status bytes, not the response code. The log line replaces the PIN block and both PANs with
	 * asterisks.
	 */
	public int TI_translatePin(int keyTypeSrc,int keyIndex,String key_LMK,int keyTypeDes,
			int skeyIndex,String skey_LMK,String sPinblk1,int sPinBlock1,
			String sPan1,int sPinBlock2,String sPan2,ArrayList<String> arr)throws Exception{
		// Both key-type selectors are limited to 1 or 2, and each is sent as a single digit.
		if(keyTypeSrc!=1&&keyTypeSrc!=2){
			logger.error("Error,please input correct parameter 'keyTypeSrc'.");
			throw new Exception("Error,please input correct parameter 'keyTypeSrc'.");
		}
		if(keyTypeDes!=1&&keyTypeDes!=2){
			logger.error("Error,please input correct parameter 'keyTypeDes'.");
			throw new Exception("Error,please input correct parameter 'keyTypeDes'.");
		}
		// Each literal key is required only when its index is 0. A nonzero index is sent as "K"
		// plus four digits.
		if(keyIndex==0 && (key_LMK==null || key_LMK.equals(""))){
			logger.error("Error,please input correct parameter 'key_LMK'.");
			throw new Exception("Error,please input correct parameter 'key_LMK'.");
		}
		if(skeyIndex==0 && (skey_LMK==null || skey_LMK.equals(""))){
			logger.error("Error,please input correct parameter 'skey_LMK'.");
			throw new Exception("Error,please input correct parameter 'skey_LMK'.");
		}
		if(sPinblk1==null || sPinblk1.equals("")){
			logger.error("Error,please input correct parameter 'sPinblk1'.");
			throw new Exception("Error,please input correct parameter 'sPinblk1'.");
		}
		if(sPan1==null || sPan1.equals("")){
			logger.error("Error,please input correct parameter 'sPan1'.");
			throw new Exception("Error,please input correct parameter 'sPan1'.");
		}
		if(sPan2==null || sPan2.equals("")){
			logger.error("Error,please input correct parameter 'sPan2'.");
			throw new Exception("Error,please input correct parameter 'sPan2'.");
		}	
		// Field order: source type, source key, destination type, destination key, the fixed "12",
		// sPinblk1, sPinBlock1 as two digits, sPan1, sPinBlock2 as two digits, then sPan2.
		// Example: keyIndex 7 sends "K0007" as the source key.
		String cmd = "TI"
					+String.format("%01d", keyTypeSrc)
					+(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex))
					+String.format("%01d", keyTypeDes)
					+(skeyIndex==0?skey_LMK:"K"+String.format("%04d", skeyIndex))
					+"12"
					+sPinblk1
					+String.format("%02d", sPinBlock1)
					+sPan1
					+String.format("%02d", sPinBlock2)
					+sPan2;
		
		byte[] sendCmd = cmd.getBytes();
		// PIN block and PANs are masked in the log
		logger.info(" \"TI\" send cmd is: TI"
					+String.format("%01d", keyTypeSrc)
					+(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex))
					+String.format("%01d", keyTypeDes)
					+(skeyIndex==0?skey_LMK:"K"+String.format("%04d", skeyIndex))
					+"12****"
					+String.format("%02d", sPinBlock1)
					+"****"
					+String.format("%02d", sPinBlock2)
					+"****");
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, sendCmd, ReData);
		if(backs != 0)
			return backs;
		byte[] recv = ReData.get(0);
			
		if(recv==null || recv.length<4){
			logger.error("recived dataLength less than 4.");
			return 0x20000;
		}
		// The success payload is the entire remainder after offset 4, so its length comes from the
		// reply rather than a fixed width.
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] pinblockDes= new byte[recv.length-4] ;
			System.arraycopy(recv, 4, pinblockDes, 0, pinblockDes.length);
			arr.add(new String(pinblockDes));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}

	/**
	 * Sends a clear PIN with "F" appended, followed by a 12-character PAN. On "00", appends the
	 * rest of the reply to arr. Only the status is checked, not the response code.
	 */
	public int BA_encryptPin(String sPinText,String sPan,ArrayList<String> arr) throws TaHsmException{
		if(sPinText==null || sPinText.equals("")){
			logger.error("Error,please input correct parameter 'PIN'.");
			throw new TaHsmException("Error,please input correct parameter 'PIN'.");
		}
		if(sPan==null || sPan.equals("")){
			logger.error("Error,please input correct parameter 'Pan'.");
			throw new TaHsmException("Error,please input correct parameter 'Pan'.");
		}
		// The PAN must be exactly 12 characters; any other length throws before anything is sent.
		if(sPan.length()!=12){
			logger.error("Error,please input correct parameter 'Pan'.");
			throw new TaHsmException("Error,please input correct parameter 'Pan'.");
		}
		
		// Example: PIN "1234" and PAN "123456789012" give "BA1234F123456789012". Only the local
		// parameter copy is changed.
		sPinText+="F";
		String cmd = "BA"+sPinText+sPan;
		byte[] sendCmd = cmd.getBytes();
		// the clear PIN is masked in the log
		logger.info(" \"BA\" send cmd is: BA****"+sPan);
			
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, sendCmd, ReData);
		if(backs != 0)
			return backs;
		byte[] recv = ReData.get(0);
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] return_priPin = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, return_priPin, 0, return_priPin.length);
			arr.add(new String(return_priPin));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * Sends JG with a key field, sPinBlock as two digits, the PAN and the PIN value. On "00",
	 * appends the rest of the reply. Only the status is checked. Example: keyIndex 12 and
	 * sPinBlock 1 give a command beginning "JGK001201".
	 */
	public int JG_encrypt_LMK_ZPK(int keyIndex,String key_LMK,int sPinBlock,
			String sPan,String pinCip,ArrayList<String> arr) throws TaHsmException{
					
		if(keyIndex==0 && (key_LMK==null || key_LMK.equals(""))){
			logger.error("Error , please input correct parameter 'key_LMK'.");
			throw new TaHsmException("Error , please input correct parameter 'key_LMK'.");
		}
		if(sPan==null || sPan.equals("")){
			logger.error("Error , please input correct parameter 'sPan'.");
			throw new TaHsmException("Error , please input correct parameter 'sPan'.");
		}
		if(pinCip==null || pinCip.equals("")){
			logger.error("Error , please input correct parameter 'sPan'.");
			throw new TaHsmException("Error , please input correct parameter 'sPan'.");
		}
		
		// The log line keeps the key reference and format but replaces the PAN and PIN with
		// asterisks.
		String cmd = "JG"+(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex))+
				String.format("%02d", sPinBlock)+sPan+pinCip;
		byte[] sendCmd = cmd.getBytes();
		// PAN and PIN are masked in the log
		logger.info(" \"JG\" send cmd is: JG"+(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex))+
				String.format("%02d", sPinBlock)+"****");
				
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, sendCmd, ReData);
		if(backs != 0)
			return backs;
		byte[] recv = ReData.get(0);
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] return_keyCip = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, return_keyCip, 0, return_keyCip.length);
			arr.add(new String(return_keyCip));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * Sends JE with the source ZPK, the PIN block, pinModle and the PAN. It expects "JF", and on
	 * "00" appends the payload after offset 4 to arr.
	 */
	public int JE_decryptPIN(int srcZPKIndex,String srcZPK,String pinZPK,String pinModle,
			String pan,ArrayList<String> arr)throws TaHsmException{
		if (srcZPKIndex == 0 && (srcZPK == null || srcZPK.equals(""))) {
			logger.error("Error, Please input correct 'srcZPK'.");
			throw new TaHsmException("Error, Please input correct 'srcZPK'.");
		}
		if (pinZPK == null || pinZPK.equals("")) {
			logger.error("Error, Please input correct 'pinZPK'.");
			throw new TaHsmException("Error, Please input correct 'pinZPK'.");
		}
		if (pinModle == null || pinModle.equals("")) {
			logger.error("Error, Please input correct 'pinModle'.");
			throw new TaHsmException("Error, Please input correct 'pinModle'.");
		}
		if (pan == null || pan.equals("")) {
			logger.error("Error, Please input correct 'pan'.");
			throw new TaHsmException("Error, Please input correct 'pan'.");
		}
		
		int length = 0;
		byte[] cmd = null;
		
		// Size: 2 for "JE", the key field, the PIN block, 2 for pinModle and the PAN, so pinModle
		// is expected to be two characters. Example: srcZPKIndex 1, a 16-character pinZPK and a
		// 12-character pan give 2 + 5 + 16 + 2 + 12 = 37.
		length = 
			2+
			(srcZPKIndex==0?srcZPK.length():5)+
			pinZPK.length()+
			2+
			pan.length();	
		
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("JE");
			buffer.WriteString((srcZPKIndex==0?srcZPK:"K"+String.format("%04d", srcZPKIndex))+pinZPK+
					pinModle+pan);
			cmd = buffer.BufferComplete();
		} catch(SocketException e1){
			logger.error("decryptPIN_JE", e1);
			throw new TaHsmException("decryptPIN_JE", e1);			
		}catch (Exception e) {
			e.printStackTrace();
		}
		// PIN block and PAN are masked in the log
		logger.info(" \"JE\" send cmd is: JE"+(srcZPKIndex==0?srcZPK:"K"+String.format("%04d", srcZPKIndex))+
				"****"+pinModle+"****");
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			throw new TaHsmException("JE_decryptPIN ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		// The response code must be "JF"; any other code throws.
		if (!Arrays.equals(retCode.getBytes(), new String("JF").getBytes())) {
			logger.error("JE_decryptPIN, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("JE_decryptPIN, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] return_pinLMK = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, return_pinLMK, 0, return_pinLMK.length);
			arr.add(new String(return_pinLMK));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * Sends "NG" followed by the PAN and the PIN ciphertext, expects "NH", and appends the
	 * payload. There are no argument checks, so a null pinCipher throws NullPointerException while
	 * the size is computed.
	 */
	public int NG_decryptPinByLmk (String pan,String pinCipher,ArrayList<String> arr)throws TaHsmException{
		// 14 is 2 for "NG" plus 12 for the PAN, so pan is expected to be 12 characters.
		int length = 14 + pinCipher.length();
		byte[] cmd = null;
		
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("NG" + pan + pinCipher);
			cmd = buffer.BufferComplete();
		}catch (Exception e) {
			// Only a message is kept; the underlying exception is not attached.
			logger.error("NG_decryptPinByLmk error.");
			throw new TaHsmException("NG_decryptPinByLmk error.");
		}
		// PAN and PIN are masked in the log
		logger.info(" \"NG\" send cmd is: NG****");
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0)
			return backs;
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			logger.error("NG_decryptPINByLMK ",e);
			throw new TaHsmException("NG_decryptPINByLMK ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("NH").getBytes())) {
			logger.error("NG_decryptPINByLMk, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("NG_decryptPINByLMk, Wrong ReCMD Received." + retCode);
		}		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] plaintext = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, plaintext, 0, plaintext.length);
			arr.add(new String(plaintext));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * Sends MS with four one-digit fields, a key field, an IV for blockFlag 2 or 3, a
	 * four-hex-digit length, then the raw blockData. It expects "MT" and appends the payload after
	 * offset 4.
	 */
	public int MS_genX99Mac(int blockFlag,int keyType,int keyLen,int dataType,
			int keyIndex,String key,String IV,int blockLen,byte[] blockData,
			ArrayList<String> arr)throws Exception{
		if(keyIndex==0 && (key==null || key.equals("")) ){
			logger.error("Error,please input correct parameter 'key'.");
			System.out.println("Error,please input correct parameter 'key'.");
			throw new Exception("Error,please input correct parameter 'key'.");
		}
		// The IV is required only for blockFlag 2 and 3, the only modes that send it.
		if((blockFlag ==2||blockFlag==3) && (IV==null || IV.equals("")) ){
			logger.error("Error,please input correct parameter 'IV'.");
			System.out.println("Error,please input correct parameter 'IV'.");
			throw new Exception("Error,please input correct parameter 'IV'.");
		}
		if(blockData==null || blockData.equals("")){
			logger.error("Error,please input correct parameter 'blockData'.");
			System.out.println("Error,please input correct parameter 'blockData'.");
			throw new Exception("Error,please input correct parameter 'blockData'.");
		}
		
		// 6 covers "MS" and the four one-digit fields; 4 covers the hex length field.
		int length = 6+
					 (keyIndex==0?key.length():5)+
					 (blockFlag ==2||blockFlag==3?IV.length():0)+
					 4+blockData.length;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			// The length field is blockData.length/2 as four hex digits, which counts the bytes
			// that hex text represents. Example: 32 bytes of blockData gives 16, written as
			// "0010"; an odd length drops the remainder.
			buffer.WriteString("MS"+String.format("%01d", blockFlag)+
					String.format("%01d", keyType)+
					String.format("%01d", keyLen)+
					String.format("%01d", dataType)+
					(keyIndex==0?key:"K"+String.format("%04d", keyIndex))+
					(blockFlag ==2||blockFlag==3?IV:"")+
					String.format("%04X", blockData.length/2));
			// blockData is appended as raw bytes after the header string, not converted to text.
			buffer.WriteByteArray(blockData);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			logger.error("genX99Mac_MS error.");
			throw new Exception("genX99Mac_MS error.");
		}
		logger.info(" \"MS\" send cmd is: "+new String(cmd));
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			logger.error("MS_GenX99MAC ",e);
			throw new TaHsmException("MS_GenX99MAC ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("MT").getBytes())) {
			logger.error("MS_GenX99MAC, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("MS_GenX99MAC, Wrong ReCMD Received." + retCode);
		}
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] return_mac = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, return_mac, 0, return_mac.length);
			arr.add(new String(return_mac));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}      
	}	
	
	/**
	 * Joins the S0 fields in order, writes the data byte count as four hex digits (not halved,
	 * unlike MS), then the raw data and the IV, which is always sent. It expects "S1" and appends
	 * the payload after offset 4.
	 */
	public int S0_genDataMac(String macModel,String macDataMod,String srcKeyType,
			int keyIndex,String srcKey,String disLev,String disper,String sessionMod,
			String session,String padType,int dataLen,byte[] data,
			String IV,ArrayList<String> arr) throws TaHsmException{
		
		if(keyIndex==0 && (srcKey==null || srcKey.equals(""))){
			logger.error("Error , please input correct parameter 'srcKey'.");
			throw new TaHsmException("Error , please input correct parameter 'srcKey'.");
		}
		// disLev "00" allows disper to be null or empty; any other level requires dispersion data.
		if(!disLev.equals("00") &&(disper==null || disper.equals("")) ){
			logger.error("Error , please input correct parameter 'disper'.");
			throw new TaHsmException("Error , please input correct parameter 'disper'.");
		}
		if(data==null || data.equals("")){
			logger.error("Error , please input correct parameter 'data'.");
			throw new TaHsmException("Error , please input correct parameter 'data'.");
		}
		if(IV==null || IV.equals("")){
			logger.error("Error , please input correct parameter 'IV'.");
			throw new TaHsmException("Error , please input correct parameter 'IV'.");
		}
				
		// A null disper or session counts as zero length and is written as an empty string.
		// macModel, macDataMod, srcKeyType, sessionMod and padType are sent as given, with no
		// length check.
		int length = 9+
					 (keyIndex==0?srcKey.length():5)+
					 2+
					 (disper==null?0:disper.length())+
					 2+
					 (session==null?0:session.length())+
					 6+
					 data.length+
					 IV.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			buffer.WriteString("S0"+macModel+macDataMod+srcKeyType+
					(keyIndex==0?srcKey:"K"+String.format("%04d", keyIndex))+disLev+
					(disper==null?"":disper)+sessionMod+(session==null?"":session)+padType+
					String.format("%04X", data.length));
			buffer.WriteByteArray(data);
			buffer.WriteString(IV);
			cmd = buffer.BufferComplete();
		}catch(Exception e){		
			logger.error("S0_genDataMac error.");
			throw new TaHsmException("S0_genDataMac error.");
		}
		logger.info(" \"S0\" send cmd is: "+new String(cmd));
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			throw new TaHsmException("S0_GenMac ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("S1").getBytes())) {
			logger.error("S0_GenMac, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("S0_GenMac, Wrong ReCMD Received." + retCode);
		}
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] return_mac = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, return_mac, 0, return_mac.length);
			arr.add(new String(return_mac));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}      
	}
	
	/**
	 * Sends "UQ", the blockFlag digit, a key field, an IV only for blockFlag 2 or 3, the data byte
	 * count as three hex digits, the data and macLen as two hex digits. It expects "UR". Example:
	 * 20 data bytes and macLen 8 send "014", the data, then "08".
	 */
	public int UQ_genCBCMac(int blockFlag,int keyIndex,String keyZpk,String IV,
						int dataLen,byte[] data,int macLen,ArrayList<String> arr) throws Exception{
		if(keyIndex==0 && (keyZpk==null || keyZpk.equals(""))){
			logger.error("Error,please input correct parameter 'keyZpk'.");
			throw new Exception("Error,please input correct parameter 'keyZpk'.");
		}
		// The IV is required here for every blockFlag, even though only blockFlag 2 or 3 sends it.
		if(IV==null || IV.equals("")){
			logger.error("Error,please input correct parameter 'IV'.");
			throw new Exception("Error,please input correct parameter 'IV'.");
		}
		if(data==null || data.equals("")){
			logger.error("Error,please input correct parameter 'data'.");
			throw new Exception("Error,please input correct parameter 'data'.");
		}
			
		// 3 is "UQ" plus the blockFlag digit; the later 3 and 2 are the hex length and macLen
		// fields.
		int length = 3 + (keyIndex==0?keyZpk.length():5) +
						(blockFlag ==2||blockFlag==3?IV.length():0) +3+data.length+2;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			buffer.WriteString("UQ"+String.format("%01d", blockFlag)+
					(keyIndex==0?keyZpk:"K"+String.format("%04d", keyIndex))+
					(blockFlag ==2||blockFlag==3?IV:"")+
					String.format("%03X", data.length));
			buffer.WriteByteArray(data);
			buffer.WriteString(String.format("%02X", macLen));
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			// Neither the cause nor a log entry is kept for a build failure.
			throw new Exception("UQ_genCBCMac error.");
		}
		logger.info(" \"UQ\" send cmd is: "+new String(cmd));
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			throw new TaHsmException("UQ_genCBCMac ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("UR").getBytes())) {
			logger.error("UQ_genCBCMac, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("UQ_genCBCMac, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] return_mac = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, return_mac, 0, return_mac.length);
			arr.add(new String(return_mac));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		
	}

	/**
	 * Sends CW with a key field, the PAN, a ";" separator, a four-character date and a
	 * three-character service code. It expects "CX" and appends the payload. The log masks
	 * everything after the key reference.
	 */
	public int CW_gernateCVV(int keyIndex,String key_LMK,String sPanNO,String InDate,
			String Service,ArrayList<String> arr) throws Exception{
		// A negative index is rejected. Index 0 means the literal key is sent.
		if(keyIndex<0){
			logger.error("Error,please input correct parameter 'keyIndex'.");
			throw new Exception("Error,please input correct parameter 'keyIndex'.");
		}
		if(keyIndex==0 && (key_LMK==null || key_LMK.equals(""))){
			logger.error("Error,please input correct parameter 'key_LMK'.");
			throw new Exception("Error,please input correct parameter 'key_LMK'.");
		}
		// InDate must be four characters, and its last two must be a month from 01 to 12. Example:
		// "2512" passes and "2513" is rejected. Non-digits throw NumberFormatException, and a null
		// value throws NullPointerException.
		if(InDate.length()!=4||Integer.valueOf(InDate.substring(2, 4))<1||Integer.valueOf(InDate.substring(2, 4))>12){
			logger.error("Error,please input correct parameter 'InDate'.");
			throw new Exception("Error,please input correct parameter 'InDate'.");
		}
		if(Service==null || Service.length()!=3){
			logger.error("Error,please input correct parameter 'Service'.");
			throw new Exception("Error,please input correct parameter 'Service'.");
		}
		
		// 8 is ";" plus the 4-character date plus the 3-character service code. sPanNO is sent
		// unchecked.
		int length = 2+ (keyIndex==0?key_LMK.length():5) +
				sPanNO.length() +8;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			buffer.WriteString("CW"+(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex))+
				sPanNO+";"+InDate+Service);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			logger.error("Error, please check the parameters.");
			throw new Exception("Error, please check the parameters.");
		}
		logger.info(" \"CW\" send cmd is: CW"+(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex))+"****");
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			logger.error("CW_GenCVV ",e);
			throw new TaHsmException("CW_GenCVV ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("CX").getBytes())) {
			logger.error("CW_GenCVV, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("CW_GenCVV, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] sCvn = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, sCvn, 0, sCvn.length);
			arr.add(new String(sCvn));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}	
	}
	
	/**
	 * Normalises the PAN to 16 characters and builds K6 according to modelFlag. It expects "K7".
	 * Statuses "00" and "01" are both treated as answers, not errors. On "00" it returns 0; on
	 * "01" it returns -1; any other status is parsed and returned.
	 */
	public int K6_VeriARQC(int modelFlag,int keyIndex,String key,String pan,String ATC,
			int dataLen,String data,String needVerData,String ARC,ArrayList<String> arr)throws Exception{
		// The PAN ends up exactly 16 characters: shorter values are left-padded with '0' and
		// longer ones keep their first 16. Example: "123456789012" becomes "0000123456789012".
		if(pan.length()<16){
			int panLen = 16-pan.length();
			for(int i=0;i<panLen;i++){
				pan="0"+pan;
			}
		}else if(pan.length()>16){
			pan=pan.substring(0, 16);
		}
		
		// 3 is "K6" plus modelFlag and 4 is the ATC. The optional 3 covers two hex length digits
		// and ";". 16 is needVerData, and 4 is ARC in modes 1 and 2.
		int length = 3+(keyIndex==0?key.length():5)+
						pan.length()+
						4+(modelFlag==0||modelFlag==1?3+data.length():0)+
						16+
						(modelFlag==2||modelFlag==1?4:0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			buffer.WriteString("K6"+String.format("%01d", modelFlag)+
					(keyIndex==0?key:"K"+String.format("%04d", keyIndex))+
					pan+ATC);
			if(modelFlag==0||modelFlag==1){
				// Modes 0 and 1 send dataLen/2 as two hex digits, then the data and a ";"
				// terminator. Example: dataLen 64 gives "20".
				buffer.WriteString(String.format("%02X", dataLen/2)+data+";");
			}
			buffer.WriteString(needVerData);
			// ARC is sent only in modes 1 and 2.
			if(modelFlag==2||modelFlag==1){
				buffer.WriteString(ARC);
			}
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			logger.error("K6_VeriARQC error.");
			throw new Exception("K6_VeriARQC error.");
		}
		logger.info(" \"K6\" send cmd is: "+new String(cmd));
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
				
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			throw new TaHsmException("K6_VeriARQC ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("K7").getBytes())) {
			throw new TaHsmException("K6_VeriARQC, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		// Status "01" is accepted here as a result rather than returned as an error number.
		if ((recv[2] == '0') && ((recv[3] == '0')||(recv[3] == '1'))) {
			byte[] ARPC = new byte[0];
			byte[] ARQCErrorData = new byte[0];
			// "00" in mode 1 or 2: everything after the header is appended as ARPC and 0 is
			// returned.
			if ((recv[2] == '0') && (recv[3] == '0')&&(modelFlag==1||modelFlag==2)){
				ARPC = new byte[recv.length-4] ;
				System.arraycopy(recv, 4, ARPC, 0, ARPC.length);
				arr.add(new String(ARPC));
				return 0;
			}
			// "01" in mode 0 or 1: 16 characters of data are appended and -1 is returned so the
			// caller can tell this case apart. Other combinations, such as "00" in mode 0, return
			// 0 and add nothing.
			if ((recv[2] == '0') && (recv[3] == '1')&&(modelFlag==0||modelFlag==1)){
				ARQCErrorData = new byte[16] ;
				System.arraycopy(recv, 4, ARQCErrorData, 0, ARQCErrorData.length);
				arr.add(new String(ARQCErrorData));
				return -1;
			}
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * Normalises the PAN to 16 characters as K6 does, then sends K2 with a key field, the PAN, the
	 * ATC, dataLen/2 as three hex digits and the data. It expects "K3" and appends the payload
	 * after offset 4.
	 */
	public int K2_encryptScript(int keyIndex,String key,String pan,String ATC,
			int dataLen,String data,ArrayList<String> arr)throws Exception{
		if(pan.length()<16){
			int len = 16-pan.length();
			for(int i=0;i<len;i++){
				pan="0"+pan;
			}
		}else if(pan.length()>16){
			pan=pan.substring(0, 16);
		}
		
		// 23 is the 16-character PAN, a 4-character ATC and 3 length digits, so ATC is expected to
		// be four characters.
		int length = 2+(keyIndex==0?key.length():5)+
					23+
					data.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			// Example: dataLen 40 gives 20, written as "014".
			buffer.WriteString("K2"+(keyIndex==0?key:"K"+String.format("%04d", keyIndex))+
					pan+ATC+
					String.format("%03X", dataLen/2)+
					data);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			throw new Exception("K2_encryptScript error.");
		}
		logger.info(" \"K2\" send cmd is: "+new String(cmd));
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
				
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			logger.error("K2_encryptScript",e);
			throw new TaHsmException("K2_encryptScript",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("K3").getBytes())) {
			logger.error("K2_encryptScript, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("K2_encryptScript, Wrong ReCMD Received." + retCode);
		}		
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] ciphertext = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, ciphertext, 0, ciphertext.length);
			arr.add(new String(ciphertext));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * Same request layout and PAN handling as K2, with command "K4". It expects "K5" and appends
	 * the returned MAC text.
	 */
	public int K4_scriptMac(int keyIndex,String key,String pan,String ATC,
			int dataLen,String data,ArrayList<String> arr)throws Exception{
		if(pan.length()<16){
			int len = 16-pan.length();
			for(int i=0;i<len;i++){
				pan="0"+pan;
			}
		}else if(pan.length()>16){
			pan=pan.substring(0, 16);
		}
		
		int length = 2+(keyIndex==0?key.length():5)+
					23+
					data.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			buffer.WriteString("K4"+(keyIndex==0?key:"K"+String.format("%04d", keyIndex))+
					pan+ATC+
					String.format("%03X", dataLen/2)+
					data);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			throw new Exception("K4_scriptMac error.");
		}
		logger.info(" \"K4\" send cmd is: "+new String(cmd));
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			logger.error("K4_scriptMAC ",e);
			throw new TaHsmException("K4_scriptMAC ",e);
		}
		
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("K5").getBytes())) {
			logger.error("K4_scriptMAC, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("K4_scriptMAC, Wrong ReCMD Received." + retCode);
		}		
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] mac = new byte[recv.length-4] ;
			System.arraycopy(recv, 4, mac, 0, mac.length);
			arr.add(new String(mac));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		
	}	
	
	/**
	 * Checks its arguments, then sends S3 with the key, dispersion and session fields, the padding
	 * flag, a four-hex-digit data byte count, the raw data and an IV when required. It expects
	 * "S4" and appends hex text of the output bytes.
	 */
	public int S3_universalEncrypt(String keyType,int keyIndex,String key,
			String encryFlag,String disLev,String disprse,String sessionType,
			String session,String padFlag,byte[] data,String IV,
			ArrayList<String> arr)throws TaHsmException{
		
		// encryFlag must be one of "00" to "03". The three nonzero values require an IV and send
		// it.
		if (!encryFlag.equals("00") && !encryFlag.equals("01") && !encryFlag.equals("02") 
				&& !encryFlag.equals("03")){
			logger.error("please input correct parameter 'encryFlag'.");
			throw new TaHsmException("please input correct parameter 'encryFlag'.");
		}
		if (keyType==null || keyType.equals("") ){
			logger.error("please input correct parameter 'keyType'.");
			throw new TaHsmException("please input correct parameter 'keyType'.");
		}
		if(keyIndex == 0 && (key == null || key.equals("")) ){
			logger.error("please input correct parameter 'key'.");
			throw new TaHsmException("please input correct parameter 'key'.");
		}
		if (disLev == null || disLev.equals("") ){
			logger.error("please input correct parameter 'disLev'.");
			throw new TaHsmException("please input correct parameter 'disLev'.");
		}
		// Dispersion data is needed only when disLev is not "00", and session data only when
		// sessionType is not "00"; otherwise either may be null and is sent as empty.
		if((!disLev.equals("00")) &&(disprse==null || disprse.equals(""))){
			logger.error("please input correct parameter 'disprse'.");
			throw new TaHsmException("please input correct parameter 'disprse'.");
		}
		if (sessionType == null || sessionType.equals("") ){
			logger.error("please input correct parameter 'sessionType'.");
			throw new TaHsmException("please input correct parameter 'sessionType'.");
		}
		if((!sessionType.equals("00")) &&(session==null || session.equals(""))){
			logger.error("please input correct parameter 'session'.");
			throw new TaHsmException("please input correct parameter 'session'.");
		}
		if (padFlag == null || padFlag.equals("") ){
			logger.error("please input correct parameter 'padFlag'.");
			throw new TaHsmException("please input correct parameter 'padFlag'.");
		}
		if(data == null || data.equals("")){
			logger.error("please input correct parameter 'data'.");
			throw new TaHsmException("please input correct parameter 'data'.");
		}
		if ((encryFlag.equals("01") ||encryFlag.equals("02") 
				|| encryFlag.equals("03")) &&(IV==null || IV.equals(""))){
			logger.error("please input correct parameter 'IV'.");
			throw new TaHsmException("please input correct parameter 'IV'.");
		}
		
		int length = 7+
					 (keyIndex==0?key.length():5)+
					 2+
					 (disprse==null?0:disprse.length())+
					 2+
					 (session==null?0:session.length())+
					 6+
					 data.length+
					 (encryFlag.equals("01") || encryFlag.equals("02") 
							|| encryFlag.equals("03")?IV.length():0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			buffer.WriteString("S3"+encryFlag+keyType+
					(keyIndex==0?key:"K"+String.format("%04d", keyIndex))+disLev+
					(disprse==null?"":disprse)+sessionType+(session==null?"":session)+padFlag+
					String.format("%04X", data.length));
			buffer.WriteByteArray(data);
			if(encryFlag.equals("01") || encryFlag.equals("02") 
					|| encryFlag.equals("03"))
				buffer.WriteString(IV);
			cmd = buffer.BufferComplete();
		}catch(Exception e){		
			logger.error("universalEncrypt Failed, please check the parameters.");
			throw new TaHsmException("universalEncrypt Failed, please check the parameters.");
		}
		// The log line stops after disLev, so dispersion, session, data and IV are masked.
		logger.info(" \"S3\" send cmd is: S3"+encryFlag+keyType+(keyIndex==0?key:"K"+String.format("%04d", keyIndex))+disLev+"****");
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			throw new TaHsmException("S3_encrytpData",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("S4").getBytes())) {
			logger.error("S3_encryptData, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("S3_encryptData, Wrong ReCMD Received." + retCode);
		}
	
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			// Output starts at offset 8: the 4-character header is followed by a 4-character
			// length field that is skipped, not checked. The bytes are turned into hex text with
			// Form.byteToHexString.
			byte[] outData = new byte[recv.length-8] ;
			System.arraycopy(recv, 8, outData, 0, outData.length);
			arr.add(Form.byteToHexString(outData));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
		
	/**
	 * Sends an S4 request built mostly from hex-integer fields and returns the output as raw bytes
	 * in outData. The reply code must be "S5", and the declared length must match the reply size.
	 * outData is cleared first.
	 */
	public int _S4_decryptData (int keyIndex,String key,String keyType,
			int encMode,String disper,int factMode,String factor,
			int padMode,String IV,byte[] inData,ArrayList<byte[]> outData) throws TaHsmException{
		// keyIndex must be between 0 and 2048; 0 means the literal key is sent.
		if(keyIndex<0||keyIndex>2048)
			throw new TaHsmException("_S4_decrypt, Parameter keyIndex Invalid");
		if(keyIndex==0 && (keyIndex<0 || keyIndex>2048))
			throw new TaHsmException("_S4_decrypt, Parameter keyIndex Invalid");
		if(keyType==null)
			throw new TaHsmException("_S4_decrypt, Parameter keyType Invalid");
		// Null disper, factor and IV become empty strings so the sizing and writing work. keyType,
		// inData and outData must not be null.
		if(disper==null)
			disper="";
		if(factor==null)
			factor="";
		if(inData==null)
			throw new TaHsmException("_S4_decrypt, Parameter pucData Invalid.");
		if(outData==null)
			throw new TaHsmException("_S4_decrypt, Parameter outData cannot be null.");
		if(IV==null)
			IV="";
		
		// factor is counted and sent only for factMode 1, 2 or 5, and the IV only for encMode 1.
		int length = 7+
					(keyIndex==0?key.length():5)+
					2+
					disper.length()+
					2+
					(factMode==1||factMode==2||factMode==5?factor.length():0)+
					2+
					4+
					inData.length+
					(encMode==1?IV.length():0);
		byte[] cmd = null;
		try {
			SocketBuffer buffer = new SocketBuffer(length);
			
			buffer.WriteString("S4");
			buffer.WriteHexInteger(encMode, 2);
			buffer.WriteString(keyType);
			buffer.WriteString(keyIndex==0?key:"K"+String.format("%04d", keyIndex));
			// The field before the dispersion data is disper.length()/32 in two hex positions.
			// Example: a 64-character disper writes 2.
			buffer.WriteHexInteger(disper.length()/32, 2);
			buffer.WriteString(disper);
			buffer.WriteHexInteger(factMode, 2);
			if(factMode==1||factMode==2||factMode==5)
				buffer.WriteString(factor);
			buffer.WriteHexInteger(padMode, 2);
			// The inData length goes out in four hex positions and counts bytes directly.
			buffer.WriteHexInteger(inData.length, 4);
			buffer.WriteByteArray(inData);
			if(encMode==1)
				buffer.WriteString(IV);
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new TaHsmException("_S4_decrypt",e);
		}

		logger.info("CMD to Send:"+new String(cmd));
			
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int back = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(back!=0){
			return back;
		}
		byte[] response = ReData.get(0);
		
		// The reply is parsed at fixed offsets rather than through SocketBuffer: 0-1 code, 2-3
		// status, 4-7 hex length, payload from 8.
		byte[] tmp = new byte[2];
		System.arraycopy(response, 0, tmp, 0, 2);
		if (!Arrays.equals(tmp, "S5".getBytes())) {

			throw new TaHsmException("_S4_decrypt, Wrong ReCMD Received."+new String(tmp));
		}
		
		System.arraycopy(response, 2, tmp, 0, 2);
		// A nonzero status is parsed as decimal and returned, and outData is left untouched.
		if (!Arrays.equals(tmp, "00".getBytes())) {
			return Integer.parseInt(new String(tmp));
		}
		
		tmp = new byte[4];
		System.arraycopy(response, 4, tmp, 0, 4);
		// The declared length, read as hex, must equal the reply length minus 8, or the call
		// throws. Example: "0020" means 32, so the reply must be 40 bytes.
		int leng = Integer.parseInt(new String(tmp), 16);
		if (leng + 8 != response.length) {
			throw new TaHsmException("_S4_decrypt, Wrong ReBuffer Received.");
		}
		
		byte[] cipher = new byte[leng];
		System.arraycopy(response, 8, cipher, 0, leng);
		// After success outData holds exactly one array, the decrypted bytes.
		outData.clear();
		outData.add(cipher);
	
		return 0;
	}
	/**
	 * Sends the source parameters, then the destination parameters, then the caller's ciphertext.
	 * It expects "S6" and appends the reply's 4-character length field and hex text of the
	 * remaining bytes. There are no argument checks, so null strings used in sizing throw
	 * NullPointerException.
	 */
	public int S5_transEncrypt(int srcEncFlag,String srcKeyType,int srcKeyIndex,
			String srcKey,int srcDisLev,String srcDis,String srcSessionModel,
			String srcSession,int srcPadModel,String srcIV,
			int destEncFlag,String destKeyType,int destKeyIndex,
			String destKey,int destDisLev,String destDis,String destSessionModel,
			String destSession,int destPadModel,String destIV,
			int cipherLen,byte[] cipher,
			ArrayList<String> arr) throws TaHsmException{ 
		
		// Each side's IV is counted and sent only when its EncFlag is 1, 2 or 3.
		int length = 7+
				 (srcKeyIndex==0?srcKey.length():5)+
				 2+
				 srcDis.length()+
				 2+
				 srcSession.length()+
				 2+
				 (srcEncFlag==1||srcEncFlag==2||srcEncFlag==3?srcIV.length():0)+
				 5+
				 (destKeyIndex==0?destKey.length():5)+
				 2+ 
				 destDis.length()+
				 2+
				 destSession.length()+
				 2+
				 (destEncFlag==1||destEncFlag==2||destEncFlag==3?destIV.length():0)+
				 4+
				 cipher.length;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try{
			// EncFlag, DisLev and PadModel values go out as two decimal digits. cipherLen is
			// written as four hex digits exactly as given, not derived from cipher. Example:
			// cipherLen 16 gives "0010".
			buffer.WriteString("S5"+String.format("%02d", srcEncFlag)+srcKeyType+
					(srcKeyIndex==0?srcKey:"K"+String.format("%04d", srcKeyIndex))+
					String.format("%02d", srcDisLev)+srcDis+srcSessionModel+
					srcSession+String.format("%02d", srcPadModel)+
					(srcEncFlag==1||srcEncFlag==2||srcEncFlag==3?srcIV:"")+
					String.format("%02d", destEncFlag)+destKeyType+
					(destKeyIndex==0?destKey:"K"+String.format("%04d", destKeyIndex))+
					String.format("%02d", destDisLev)+destDis+destSessionModel+
					destSession+String.format("%02d", destPadModel) +
					(destEncFlag==1||destEncFlag==2||destEncFlag==3?destIV:"")+
					String.format("%04X", cipherLen));
			buffer.WriteByteArray(cipher);
			cmd = buffer.BufferComplete();			
		}catch (Exception e) {
			throw new TaHsmException("S5_transEncrypt error.");
		}
		logger.info(" \"S5\" send cmd is: "+new String(cmd));
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}		
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		}catch (Exception e){
			logger.error("S5_translateEncrypt ",e);
			throw new TaHsmException("S5_translateEncrypt ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("S6").getBytes())) {
			logger.error("S5_translateEncrypt, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("S5_translateEncrypt, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			// Two results: the raw 4-character length at offsets 4-7, and hex text of every byte
			// from offset 8.
			byte[] ciphertextLen = new byte[4] ;
			byte[] ciphertext = new byte[recv.length-8];
			System.arraycopy(recv, 4, ciphertextLen, 0, ciphertextLen.length);
			System.arraycopy(recv, 8, ciphertext, 0, ciphertext.length);
			arr.add(new String(ciphertextLen));
			arr.add(Form.byteToHexString(ciphertext));
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * Sends A6 with the key type, a ZMK field, the key under the ZMK and a flag. It expects "A7",
	 * and on success puts the key and check-value byte arrays in ret under "return_key" and
	 * "return_kcv", plus "return_code" 0. ret is written only on success.
	 */
	public int importKey_A6(String keyTypeSrc,int keyIndex,String key_ZMK,
			String zmk_enc_cipher,String keyFlag,Map<String, Object> ret)
					throws Exception {	
		
		if (keyIndex == 0 && (key_ZMK == null || key_ZMK.equals(""))) {
			throw new Exception("Error,please input correct parameter 'key_ZMK'.");
		}

		if (zmk_enc_cipher == null || zmk_enc_cipher.equals("")) {
			throw new Exception("Error,please input correct parameter 'zmk_enc_cipher'.");
		}
	
		// The fixed 5 and 1 leave room for "A6" with a three-character keyTypeSrc and a
		// one-character keyFlag.
		int length = 5 + (keyIndex == 0 ? key_ZMK.length() : 5)
								+ zmk_enc_cipher.length() + 1;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("A6"
					+ keyTypeSrc
					+ (keyIndex == 0 ? key_ZMK : "K"
					   + String.format("%04d", keyIndex)) + zmk_enc_cipher
					+ keyFlag);
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			logger.error("improtKey Failed, please check the parameters.");
			throw new Exception("improtKey Failed, please check the parameters.");
		}
		logger.info(" \"A6\" send cmd is: "+new String(cmd));
				
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("A6_improtKey ",e);
			throw new TaHsmException("A6_improtKey ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("A7").getBytes())) {
			logger.error("A6_improtKey, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("A6_improtKey, Wrong ReCMD Received." + retCode);
		}

		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			// The key is everything between the 4-byte header and the trailing 16-character check
			// value. Example: a 56-byte reply gives a 36-character key.
			byte[] return_key = new byte[recv.length - 20];
			byte[] return_kcv = new byte[16];

			System.arraycopy(recv, 4, return_key, 0, recv.length - 20);
			System.arraycopy(recv, 4 + return_key.length, return_kcv, 0, 16);	
			ret.put("return_key", return_key);
			ret.put("return_kcv", return_kcv);
			ret.put("return_code", 0);
			return 0;
		} else {
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * A String-based A0 variant that takes flags as Strings and stores its results in ret. It
	 * checks only the status, not the response code. genType 0 sends just the type, key type and
	 * LMK flag, with no ZMK or ZMK flag.
	 */
	public int genWorkKey_A0(int genType,String keytype,String keyflag_LMK,int keyIndex,
			String key_LMK,String keyflag_ZMK,Map<String, Object> ret) throws Exception{
		// A literal ZMK is required only when genType is nonzero and keyIndex is 0.
		if(keyIndex==0 && genType!=0 && (key_LMK==null || key_LMK.equals(""))){
			throw new Exception("Error,please input correct parameter 'key_LMK'.");
		}
		String cmd = "A0"+String.format("%01d", genType)+keytype+keyflag_LMK+
				(genType==0?"":(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex)))+
				(genType==0?"":keyflag_ZMK);
		byte[] sendCmd = cmd.getBytes();
		logger.info(" \"A0\" send cmd is: "+cmd);
		
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, sendCmd, ReData);
		if(backs != 0)
			return backs;
		byte[] recv = ReData.get(0);
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] return_key_lmk = new byte[0];
			byte[] return_key_zmk = new byte[0];
			byte[] return_jyz_key = new byte[16];
			// Widths match A0_generateKey, chosen here by string comparison. An unmatched flag
			// leaves both arrays empty.
			if(genType==1){
				if(keyflag_LMK.equals("Z")){
					return_key_lmk = new byte[16];
					return_key_zmk = new byte[16];
					System.arraycopy(recv, 4, return_key_lmk, 0, 16);
					System.arraycopy(recv, 4+return_key_lmk.length, return_key_zmk, 0, 16);
				}
				if(keyflag_LMK.equals("X")||keyflag_LMK.equals("U")||keyflag_LMK.equals("P")
						||keyflag_LMK.equals("L")||keyflag_LMK.equals("R")){
					return_key_lmk = new byte[33];
					return_key_zmk = new byte[33];
					System.arraycopy(recv, 4, return_key_lmk, 0, 33);
					System.arraycopy(recv, 4+return_key_lmk.length, return_key_zmk, 0, 33);
				}
				if(keyflag_LMK.equals("Y")||keyflag_LMK.equals("T")){
					return_key_lmk = new byte[49];
					return_key_zmk = new byte[49];
					System.arraycopy(recv, 4, return_key_lmk, 0, 49);
					System.arraycopy(recv, 4+return_key_lmk.length, return_key_zmk, 0, 49);
				}
			}else if(genType==0){
				// For genType 0 the key is the reply length minus 20 (4 header bytes and 16
				// check-value characters).
				return_key_lmk = new byte[recv.length-20];
				System.arraycopy(recv, 4, return_key_lmk, 0, recv.length-20);
			}
			ret.put("return_key_lmk", return_key_lmk);
			ret.put("return_key_zmk", return_key_zmk);
			System.arraycopy(recv, return_key_lmk.length+return_key_zmk.length+4, return_jyz_key, 0, 16);
			ret.put("return_jyz_key", return_jyz_key);
			ret.put("return_code", 0);
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
	}
	
	/**
	 * Sends "KW19" plus the key, the PAN and ATC bytes, dataLen as two hex digits, the data, ";",
	 * and the ARQC and ARC bytes. It expects "KX". On "00" it appends hex of the payload and
	 * returns 0; on "01" it appends hex of the first 8 payload bytes and returns -1. The reply is
	 * also printed as hex to standard output.
	 */
	public int KW_VeriARQC(String key,byte[] pan,byte[] ATC,
			int dataLen,byte[] data,byte[] ARQC,byte[] ARC,ArrayList<String> arr)throws TaHsmException{
		
		int rc = 0;
		
		// 4 is "KW19", 2 is the length digits and 1 is the ";" separator; every other part is
		// counted from its own length.
		int length = 4+
					key.length() + 
					pan.length +
					ATC.length +
					2 +
					data.length +
					1 +
					ARQC.length +
					ARC.length;
		
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("KW19" + key);
			buffer.WriteByteArray(pan);
			buffer.WriteByteArray(ATC);
			// dataLen is written as given in two hex digits, not derived from data. Example: 26
			// gives "1A".
			buffer.WriteString(String.format("%02X", dataLen));
			buffer.WriteByteArray(data);
			buffer.WriteString(";");
			buffer.WriteByteArray(ARQC);
			buffer.WriteByteArray(ARC);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			e.printStackTrace();		
		}
			
		logger.info(" \"KW\" send command is : "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("KW_VeriARQC ",e);
			throw new TaHsmException("KW_VeriARQC ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("KX").getBytes())) {
			logger.error("KW_VeriARQC, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("KW_VeriARQC, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}			
		if ((recv[2] == '0') && ((recv[3] == '0')||(recv[3] == '1'))) {
			byte[] ARPC = new byte[0];
			byte[] ARQCErrorData = new byte[0];
			System.out.println(Form.byteToHexString(recv));
			if ((recv[2] == '0') && (recv[3] == '0')){
				ARPC = new byte[recv.length-4] ;
				System.arraycopy(recv, 4, ARPC, 0, ARPC.length);
				arr.add(Form.byteToHexString(ARPC));
				return 0;
			}
			if ((recv[2] == '0') && (recv[3] == '1')){
				ARQCErrorData = new byte[8] ;
				System.arraycopy(recv, 4, ARQCErrorData, 0, ARQCErrorData.length);
				arr.add(Form.byteToHexString(ARQCErrorData));
				return -1;
			}
			return 0;
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		
	}
	
	/**
	 * Sends "U019" plus the key, the PAN and ATC bytes, dataLen as four hex digits and the data.
	 * It expects "U1". On "00" it appends hex of the bytes from offset 8, skipping the header and
	 * a 4-character length field, then returns 0.
	 */
	public int U0_encryptScript(String key,byte[] pan,byte[] ATC,int dataLen,byte[] data,ArrayList<String> arr)
				throws TaHsmException{
		
		int rc = 0;
		
		// 4 covers the "U019" prefix, and the second 4 covers the hex length field.
		int length = 4+
					key.length() + 
					pan.length +
					ATC.length +
					4 +
					data.length;
		
		
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("U019" + key);
			buffer.WriteByteArray(pan);
			buffer.WriteByteArray(ATC);
			buffer.WriteString(String.format("%04X", dataLen));
			buffer.WriteByteArray(data);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			e.printStackTrace();		
		}
			
		logger.info(" \"U0\" send command is : "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("U0_encryptScript ",e);
			throw new TaHsmException("U0_encryptScript ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("U1").getBytes())) {
			logger.error("U0_encryptScript, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("U0_encryptScript, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}			
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] cipher = new byte[recv.length-8];
			System.arraycopy(recv, 8, cipher, 0, cipher.length);
			arr.add(Form.byteToHexString(cipher));
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		return rc;
	}
	
	/**
	 * Sends "UB13209" plus the key, a one-digit disLev, disper, session, a one-digit padMode, the
	 * IV, dataLen as three decimal digits, the data and a one-digit macLenFlag. It expects "UC"
	 * and on "00" appends the MAC text.
	 */
	public int UB_genScriptMAC(String key,int disLev,
			String disper,String session,int padMode,
			String IV,int dataLen,String data,int macLenFlag,
			ArrayList<String> arr) throws TaHsmException{
		
		int rc = 0;
		
		// The sizing counts 7 for the prefix, 1 for each one-digit field, 16 for the IV and 3 for
		// the length, so IV is expected to be 16 characters.
		int length = 7+
					key.length() + 
					1 +
					disper.length() +
					session.length() +
					1 +
					16 +
					3 +
					data.length() +
					1;
		
				
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			// dataLen is written in decimal here, unlike the hex length fields elsewhere. Example:
			// 40 gives "040".
			buffer.WriteString("UB13209" + key + 
							String.format("%01d", disLev) + 
							disper + 
							session + 
							String.format("%01d", padMode) + 
							IV + 
							String.format("%03d", dataLen) + 
							data+ 
							String.format("%01d", macLenFlag));
					
			cmd = buffer.BufferComplete();
		}catch(Exception e){
		}
			
		logger.info(" \"UC\" send command is : "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("UB_genScriptMAC ",e);
			throw new TaHsmException("UB_genScriptMAC ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("UC").getBytes())) {
			logger.error("UB_genScriptMAC, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("UB_genScriptMAC, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}			
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] mac = null;
			// The MAC array width depends on macLenFlag: 8 characters for 1 and 16 otherwise.
			if(macLenFlag==1){
				mac = new byte[8];
				System.arraycopy(recv, 4, mac, 0, recv.length-4);
			}else{
				mac = new byte[16];
				System.arraycopy(recv, 4, mac, 0, recv.length-4);
			}
			
			arr.add(new String(mac));
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		return rc;
	}
	
	/**
	 * Builds KH from three key groups (protection, exported and MAC key). Each group is a type, a
	 * key field, a two-hex dispersion level and the dispersion data. Then come the key header,
	 * command header and random value, each prefixed by its two-hex length, and finally the IV. It
	 * expects "KI" and appends the ciphertext, MAC and check value.
	 */
	public int KH_exportKeyByTK(int encMode,int macMat,int macData,
			String proKeyType,int proKeyIndex,String proKey,
			int proKeyDisLev,String proKeyDisData,String expKeyType,
			int expKeyIndex,String expKey,int expKeyDisLev,
			String expKeyDisData,String macKeyType,int macKeyIndex,
			String macKey,int macKeyDisLev,String macKeyDisData,
			int keyHeaderLen,String keyHeader,int cmdHeaderlen,
			String cmdHeader,int randomLen,String random,
			String IV,ArrayList<String> arr)throws TaHsmException{
		
		int rc = 0;
		
		int length = 11+
					(proKeyIndex==0?proKey.length():5) +
					2 +
					proKeyDisData.length() +
					3 +
					(expKeyIndex==0?expKey.length():5) +
					2 +
					expKeyDisData.length() +
					3 +
					(macKeyIndex==0?macKey.length():5) +
					2 +
					macKeyDisData.length() +
					2 +
					keyHeader.length() +
					2 +
					cmdHeader.length() +
					2 +
					random.length() +
					IV.length();
							
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			// encMode, macMat and macData go out as two decimal digits, while the lengths and
			// dispersion levels are hex. Example: keyHeaderLen 16 gives "10".
			buffer.WriteString("KH" + String.format("%02d", encMode) +
							String.format("%02d", macMat) + String.format("%02d", macData) + 
							proKeyType + 
							(proKeyIndex==0?proKey:"K"+String.format("%04d", proKeyIndex)) + String.format("%02X", proKeyDisLev) + 
							proKeyDisData + 
							expKeyType + 
							(expKeyIndex==0?expKey:"K"+String.format("%04d", expKeyIndex)) + String.format("%02X", expKeyDisLev) + 
							expKeyDisData + 
							macKeyType + 
							(macKeyIndex==0?macKey:"K"+String.format("%04d", macKeyIndex)) + String.format("%02X", macKeyDisLev) + 
							macKeyDisData + 
							String.format("%02X", keyHeaderLen) + 
							keyHeader + String.format("%02X", cmdHeaderlen) + 
							cmdHeader + String.format("%02X", randomLen) + 
							random);
			buffer.WriteString(IV);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			throw new TaHsmException("Error,please chaeck the parameters.");
		}
			
		logger.info(" \"KH\" send command is : "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("KH_exportKeyByTK ",e);
			throw new TaHsmException("KH_exportKeyByTK ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("KI").getBytes())) {
			logger.error("KH_exportKeyByTK, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("KH_exportKeyByTK, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}			
		// In the reply, the 4 hex characters at offset 4 give a byte count. The ciphertext starts
		// at offset 8 and is twice that many hex characters, the last 16 characters are the check
		// value, and the MAC is what lies between. Example: "0010" means a 32-character cipher,
		// and a 64-byte reply leaves 64 - 8 - 16 - 32 = 8 MAC characters.
		if ((recv[2] == '0') && (recv[3] == '0')) {
			byte[] kcv = new byte[16];
			byte[] cipherLen = new byte[4];
			
			System.arraycopy(recv, 4, cipherLen, 0, 4);
			byte[] cipher = new byte[(Integer.parseInt(new String(cipherLen),16))*2];
			byte[] mac = new byte[recv.length-8-16-cipher.length];
			System.arraycopy(recv, 8, cipher, 0, cipher.length);
			System.arraycopy(recv, 8+cipher.length, mac, 0, mac.length);
			System.arraycopy(recv, recv.length-16, kcv, 0, 16);
			
			arr.add(new String(cipher));
			arr.add(new String(mac));
			arr.add(new String(kcv));
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		return rc;
	}
	
	/**
	 * Sends "KR" with keyType and a flag byte. When isStore is 0 it adds a storage slot of "K"
	 * plus four digits, a two-digit tag length and the tag. It expects "KS" and appends the key
	 * ciphertext and a 16-character check value.
	 */
	public int KR_genKey(String keyType,char keyFlag,int isStore,
			int keyIndex,String keyTag,ArrayList<String> output)
			throws TaHsmException {
		
		int rc = 0;
		
		int length = 6+
					(isStore==1?0:7+keyTag.length());
		
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("KR"+keyType);
			buffer.WriteByte((byte)keyFlag);
			// The storage fields are written only when isStore is 0, and the tag length is taken
			// from keyTag itself.
			if(isStore==0){
				buffer.WriteString("K"+String.format("%04d", keyIndex));
				buffer.WriteString(String.format("%02d", keyTag.length()));
				buffer.WriteString(keyTag);
			}
			cmd = buffer.BufferComplete();
		}catch (Exception e) {
			logger.error("KR_genKey ",e);
			throw new TaHsmException("KR_genKey ",e);
		}
		
		logger.info(" \"KR\" send command is : "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("KR_genKey ",e);
			throw new TaHsmException("KR_genKey ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("KS").getBytes())) {
			logger.error("KR_genKey, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("KR_genKey, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}			
		if ((recv[2] == '0') && (recv[3] == '0')) {
			// The key is the reply length minus 20: the 4-byte header and the 16-character check
			// value are excluded.
			byte[] cipherKey = new byte[recv.length-20];
			byte[] kcv = new byte[16];
			System.arraycopy(recv, 4, cipherKey, 0, cipherKey.length);
			System.arraycopy(recv, 4+cipherKey.length, kcv, 0, 16);
		
			output.add(new String(cipherKey));
			output.add(new String(kcv));
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		return rc;
	}
	
	/**
	 * Both the protection key and the imported key are referenced by index as "K" plus four
	 * digits, around the fixed "0" and "00" literals. The key header is sent with a two-hex
	 * length, then the IV, then cipherKey with a four-hex byte count. It expects "KJ" and appends
	 * the new key ciphertext and check value.
	 */
	public int KI_importKeyToHSM(int encMode,String proKeyType,int proKeyIndex,
			String proKey,String impKeyType,char impKeyFlag,int impKeyIndex,
			String keyHead,String IV,String cipherKey,
			ArrayList<String> arr)throws TaHsmException{
		
		int rc = 0;
		
		// The fixed 28 covers the literals, indexes, flag and length fields, which leaves three
		// characters each for proKeyType and impKeyType.
		int length = 28+
					keyHead.length()+
					IV.length()+
					4 +
					cipherKey.length();
		
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("KI" +"0" + 
							String.format("%02d", encMode) +
							proKeyType + 
							"K" + 
							String.format("%04d", proKeyIndex) +
							"00" +
							impKeyType);
			buffer.WriteByte((byte)impKeyFlag);
			// The cipherKey count is half its hex length. Example: 32 hex characters give "0010".
			buffer.WriteString("K" + 
							String.format("%04d", impKeyIndex) +
							"00" +
							String.format("%02X", keyHead.length()) + 
							keyHead + 
							IV + 
							String.format("%04X", cipherKey.length()/2) + 
							cipherKey);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			logger.error("KI_importKeyToHSM ",e);
			throw new TaHsmException("KI_importKeyToHSM ",e);
		}
		
		logger.info(" \"KI\" send command is : "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("KI_importKeyToHSM ",e);
			throw new TaHsmException("KI_importKeyToHSM ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("KJ").getBytes())) {
			logger.error("KI_importKeyToHSM, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("KI_importKeyToHSM, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}			
		if ((recv[2] == '0') && (recv[3] == '0')) {
			// The new key is the reply length minus 20, and the last 16 characters are its check
			// value.
			byte[] newKeyCipher = new byte[recv.length-20];
			byte[] kcv = new byte[16];
			System.arraycopy(recv, 4, newKeyCipher, 0, newKeyCipher.length);
			System.arraycopy(recv, 4+newKeyCipher.length, kcv, 0, 16);
		
			arr.add(new String(newKeyCipher));
			arr.add(new String(kcv));
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		return rc;
	}
	
	/**
	 * Sends SI with a two-digit encType, proKeyType, the literal proKey, fixed "00" "00",
	 * impKeyType and a flag byte. Then come a four-hex cipher byte count, the cipher, the literals
	 * "00", "P" and "05", the IV and kcv. It expects "SJ" and appends the new key ciphertext and
	 * check value.
	 */
	public int SI_importKey(int encType,String proKeyType,String proKey,
			String impKeyType,char impKeyFlag,String cipher,String IV,
			String kcv,ArrayList<String> arr)throws TaHsmException{
		
		int rc = 0;
		
		// The final 16 in the sizing is for kcv, so kcv is expected to be 16 characters.
		int length = 7+
					proKey.length()+
					2+
					2+
					8+
					cipher.length() +
					2 +
					3 +
					IV.length() +
					16;
		
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("SI" + String.format("%02d", encType) + proKeyType + proKey + "00" + "00" + impKeyType);
			buffer.WriteByte((byte)impKeyFlag);
			// As in KI, the count is half the cipher's hex length. Example: 48 characters give
			// "0018".
			buffer.WriteString(String.format("%04X", cipher.length()/2) + 
							cipher + 
							"00" +
							"P" + 
							"05" + 
							IV);
			buffer.WriteString(kcv);
			cmd = buffer.BufferComplete();
		}catch(Exception e){
			logger.error("SI_importKey ",e);
			throw new TaHsmException("SI_importKey ",e);
		}
		
		logger.info(" \"SI\" send command is : "+new String(cmd));
		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);
		if(backs != 0){
			return backs;
		}
		byte[] recv = ReData.get(0);
		
		buffer.reset(recv.length);
		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("SI_importKey ",e);
			throw new TaHsmException("SI_importKey ",e);
		}
		buffer.toHead();
		
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("SJ").getBytes())) {
			logger.error("SI_importKey, Wrong ReCMD Received."+retCode);
			throw new TaHsmException("SI_importKey, Wrong ReCMD Received." + retCode);
		}
		
		if(recv==null || recv.length<4){
			return 0x20000;
		}			
		if ((recv[2] == '0') && (recv[3] == '0')) {
			// The new key is the reply length minus 20, followed by a 16-character check value.
			byte[] newKeyCipher = new byte[recv.length-20];
			byte[] keyKcv = new byte[16];
			System.arraycopy(recv, 4, newKeyCipher, 0, newKeyCipher.length);
			System.arraycopy(recv, 4+newKeyCipher.length, keyKcv, 0, 16);
		
			arr.add(new String(newKeyCipher));
			arr.add(new String(keyKcv));
		}else{
			String back = new String(recv).substring(2, 4);
			int b = Integer.parseInt(back);
			return b;
		}
		return rc;
	}
}
