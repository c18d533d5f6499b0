/*
 * Wraps a hardware security module command client behind an int-returning API for key generation
 * and import, PIN translation and encryption, MAC generation and data encryption. Every method
 * sends its request through the single comm object that connHSM connects. Results go back through
 * a caller-supplied map or list, keyed by fixed names such as "sMac" or "skeyByLmk". Most methods
 * catch command exceptions and report the fixed code 131072, while invalid arguments raise
 * Exception before any command is sent.
 */
package cn.com.torbenia.API.bankZW;

import cn.com.torbenia.Communication.conn.BaseAPI;
import cn.com.torbenia.Tools.Form;
import cn.com.torbenia.baseCmdPac.CmdPac4NewConn_1310;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BankApi implements DeclarInterface {
	
	/**
	 * Shared command client; it is connected once by connHSM and reused by every later call on
	 * this instance.
	 */
	CmdPac4NewConn_1310 comm = new CmdPac4NewConn_1310();
	BaseAPI ba;
	public void connHSM(String s_ip,int i_port) throws Exception{
		int re = 0;
		re = comm.conn(s_ip, i_port);
		// Any non-zero result from conn is turned into an exception, so callers never receive a
		// partly connected object silently.
		if(re == 0){
			System.out.println();
			System.out.println(" The HSM successed to initialize! ");
			System.out.println();
		}else
			throw new Exception(" The HSM failed to initialize! ");
	}
	
	/**
	 * The same upper-cased keyFlag is used for both the LMK and ZMK flags. On success ret receives
	 * the key under ZMK, the key under LMK and the check value. On failure ret is left untouched
	 * and only rc reports the error.
	 */
	public int Tass_Generate_key(int genType,int keyIndex,String key_LMK,String keyType, String keyFlag,
			Map<String, Object> ret) {
		
		Map<String, Object> ret2 = new HashMap<String, Object>();
		String skeyByZmk = "";
		String skeyByLmk = "";
		String sCkv = "";
		int rc = 0;
		keyType = keyType.toUpperCase();
		String keyFlag_ZMK = keyFlag.toUpperCase();
		String keyFlag_LMK = keyFlag.toUpperCase();
		try {
			rc = comm.genWorkKey_A0(genType,keyType,keyFlag_LMK,keyIndex,key_LMK,keyFlag_ZMK,ret2);
		} catch (Exception e) {
			e.printStackTrace();
			// An exception from the command becomes the fixed code 131072, so the caller always
			// gets an int rather than a throw.
			rc = 131072;
		}
		if(rc == 0) {
			skeyByZmk = new String((byte[])ret2.get("return_key_zmk"));
			skeyByLmk = new String((byte[])ret2.get("return_key_lmk"));
			sCkv = new String((byte[])ret2.get("return_jyz_key"));
			ret.put("skeyByZmk", skeyByZmk);
			ret.put("skeyByLmk", skeyByLmk);
			ret.put("sCkv", sCkv);
			return rc;
		}else{
			return rc;
		}
	}
	
	/**
	 * Imports a ZMK-encrypted key to LMK encryption. Unlike Tass_Generate_key, it writes
	 * return_code into ret on both the success and the failure path.
	 */
	public int Tass_Accept_key(int keyIndex,String key_LMK,String zmk_enc_cipher,String keytype,String keyFlag,
			Map<String, Object> ret) {

		Map<String, Object> ret2 = new HashMap<String, Object>();
		int rc = 0;
		String skeyByLmk = "";
		String sCkv = "";
		try {
			rc = comm.importKey_A6(keytype, keyIndex, key_LMK, zmk_enc_cipher, keyFlag, ret2);
		} catch (Exception e) {
			e.printStackTrace();
			rc = 131072;
		}
		if(rc == 0){
			skeyByLmk = new String((byte[])ret2.get("return_key"));
			sCkv = new String((byte[])ret2.get("return_kcv"));
			ret.put("skeyByLmk", skeyByLmk);
			ret.put("sCkv", sCkv);
			ret.put("return_code", rc);
			return rc;
		}else{
			ret.put("return_code", rc);
			return rc;
		}
	}
	
	public int Tass_Translate_Pin(int keyIndex,	String key_LMK, int skeyIndex,String skey_LMK,String pan1, String pan2,
			int pinBlock1, int pinBlock2, String pinBlk1, Map<String, Object> ret) throws Exception {
		
		// The incoming PIN block must be a multiple of 16 characters; an empty string passes this
		// check.
		if(pinBlk1.length()%16 != 0) {
			throw new Exception("Error,please input correct parameter 'pinBlk1'.");
		}
		Map<String, Object> ret2 =new HashMap<String, Object>();
		// Both the source and destination key types are fixed at 2, so only the indexes or
		// LMK-encrypted keys select the keys.
		int keyTypeSrc = 2; 
		int keyTypeDes = 2; 
		int rc = 0;
		String sPinblk2 = null;
		try {
			rc = comm.translatePin_TI(keyTypeSrc, keyIndex, key_LMK, keyTypeDes, skeyIndex, skey_LMK, pinBlk1,
					pinBlock1,pan1, pinBlock2,pan2, ret2);
		} catch (Exception e) {
			e.printStackTrace();
			rc = 131072;
		}
		if( rc == 0) {
			sPinblk2 = new String((byte[])ret2.get("pinblockDes"));
			ret.put("sPinblk2", sPinblk2);
			ret.put("return_code", rc);
			return rc;
		}else{
			ret.put("return_code", rc);
			return rc;
		}
	}
	
	/**
	 * Runs two commands in sequence. encryptPin_BA first turns the clear PIN into an LMK-protected
	 * value, and encrypt_LMK_ZPK then re-encrypts that value under the ZPK as a PIN block. A
	 * failure in the first step returns at once without running the second.
	 */
	public int Tass_Encrypt_PIN(int keyIndex, String key_LMK, String pinText,
			int pinBlock, String pan, Map<String, Object> ret) {
		
		Map<String, Object> ret2 = new HashMap<String, Object>();
		// An "F" is appended to the clear PIN before sending, so "1234" goes out as "1234F".
		String sPinText = pinText+"F";
		int rc = 0;
		String return_priPin = "";
		String sPinblk = "";
		
		try {
			rc = comm.encryptPin_BA(sPinText, pan, ret2);
		} catch (Exception e) {
			e.printStackTrace();
			rc = 131072;
		}
		if(rc == 0) {
			return_priPin = new String((byte[])ret2.get("return_priPin"));
			// Clearing ret2 ensures the second command's map holds only its own results.
			ret2.clear();
		}else{
			ret.put("return_code", rc);
			return rc;
		}
		try {
			rc = comm.encrypt_LMK_ZPK(keyIndex, key_LMK, pinBlock, pan, return_priPin, ret2);
		} catch (Exception e) {
			e.printStackTrace();
			rc = 131072;
		}
		if(rc == 0 ){
			sPinblk = new String((byte[])ret2.get("return_keyCip"));
			ret.put("sPinblk", sPinblk);
			ret.put("return_code", rc);
			return rc;
		}else{
			ret.put("return_code", rc);
			return rc;
		}
	}
	
	/**
	 * PAD selects the padding: "00" uses padModel80, "01" pad80, "02" padMode0 and "03" none, to
	 * an 8-byte boundary. macdatalen is passed through unchanged, not recomputed from the padded
	 * length. No try/catch is used here, so exceptions from genX99Mac_MS reach the caller.
	 */
	public int Tass_Gen_ANSI_Mac(int keyLen,int keyIndex,String key_LMK,int macdatalen,byte[] macdata,String IV,String PAD,
			Map<String, Object> ret) throws Exception {
		Map<String, Object> ret2 = new HashMap<String, Object>();
		int blockFlag = 3;
		int keyType =1;
		int dataType =1;
		String sMac = "";
		int rc = 0;
		byte[] macData = null;
		if(PAD.equals("00")){
			 macData = Form.padModel80(macdata, 8);
		}else if(PAD.equals("01")){
			 macData = Form.pad80(macdata, 8);
		}else if(PAD.equals("02")){
			 macData = Form.padMode0(macdata, 8);
		}else if(PAD.equals("03")){
			 macData = macdata;
		}else
			throw new Exception("Error,Please input correct parameter 'PAD'.");
		
		rc = comm.genX99Mac_MS(blockFlag, keyType, keyLen, dataType, keyIndex, key_LMK, IV, macdatalen, macData, ret2);
		if(rc == 0) {
			sMac = new String((byte[])ret2.get("return_mac"));
			ret.put("sMac", sMac);
			ret.put("return_code", rc);
			return rc;
		}else{
			ret.put("return_code", rc);
			return rc;
		}
	}
	
	/**
	 * Identical to Tass_Gen_ANSI_Mac except that blockFlag is 0 instead of 3.
	 */
	public int Tass_Gen_ANSI_Mac_EXT(int keyLen,int keyIndex,String key_LMK,int macdatalen,byte[] macdata,String IV,String PAD,
			Map<String, Object> ret) throws Exception{

		Map<String, Object> ret2 = new HashMap<String, Object>();
		int blockFlag = 0;
		int keyType =1;
		int dataType =1;
		String sMac = "";
		int rc = 0;
		byte[] macData = null;
		if(PAD.equals("00")){
			macData = Form.padModel80(macdata, 8);
		}else if(PAD.equals("01")){
			macData = Form.pad80(macdata, 8);
		}else if(PAD.equals("02")){
			macData = Form.padMode0(macdata, 8);
		}else if(PAD.equals("03")){
			macData = macdata;
		}else
			throw new Exception("Error,Please input correct parameter 'PAD'.");
			
		rc = comm.genX99Mac_MS(blockFlag, keyType, keyLen, dataType, keyIndex, key_LMK, IV, macdatalen, macData, ret2);
		if(rc == 0) {
			sMac = new String((byte[])ret2.get("return_mac"));
			ret.put("sMac", sMac);
			ret.put("return_code", rc);
			return rc;
		}else{
			ret.put("return_code", rc);
			return rc;
		}
	}
	
	public int Tass_Gen_UnionMac(int keyIndex, String key_LMK, int macdatalen,byte[] macdata, String IV,String PAD,
			Map<String, Object> ret) throws Exception{
		
		Map<String, Object> ret2 = new HashMap<String, Object>();
		String macModel = "01";
		String macDataMod = "08";
		String srcKeyType = "008";
		int rc = 0;
		String sMac = "";
		String pad = "";
		// map the API padding code onto the HSM's padding code
		if(PAD.equals("00")){
			pad = "01";
		}else if(PAD.equals("01")){
			pad = "00";
		}else if(PAD.equals("02")){
			pad = "02";
		}else if(PAD.equals("03")){
			pad = "05";
		}else
			throw new Exception("Error,Please input correct parameter 'PAD'.");
		
		try {
			// Model "01", data mode "08" and key type "008" are fixed. The "00"/"" argument pairs
			// are passed as constants alongside the key.
			rc = comm.genDataMac_S0(macModel, macDataMod, srcKeyType, keyIndex, key_LMK, "00", "", "00", 
					"", pad, macdatalen, macdata, IV, ret2);
		} catch (Exception e) {
			e.printStackTrace();
			rc = 131072;
		}
		if(rc == 0) {
			sMac = new String((byte[])ret2.get("return_mac"));
			ret.put("sMac", sMac);
			ret.put("return_code", rc);
			return rc;
		}else{
			ret.put("return_code", rc);
			return rc;
		}
	}
	
	/**
	 * Pads locally with the same PAD codes as the ANSI MAC methods, then asks genCBCMac_UQ for an
	 * 8-byte MAC with blockFlag 3.
	 */
	public int Tass_Gen_ZPK_Mac(int keyIndex, String key_LMK,String IV, int macdatalen, byte[] macdata,
			String PAD,Map<String, Object> ret) throws Exception{
		
		Map<String, Object> ret2 = new HashMap<String, Object>();
		int rc = 0;
		String sMac = "";
		int blockFlag = 3;
		byte[] macData = null;
		if(PAD.equals("00")){
			macData = Form.padModel80(macdata, 8);
		}else if(PAD.equals("01")){
			macData = Form.pad80(macdata, 8);
		}else if(PAD.equals("02")){
			macData = Form.padMode0(macdata, 8);
		}else if(PAD.equals("03")){
			macData = macdata;
		}else
			throw new Exception("Error,Please input correct parameter 'PAD'.");
			
		int macLen = 8;
		
		try {
			rc = comm.genCBCMac_UQ(blockFlag, keyIndex, key_LMK, IV, macdatalen, macData, macLen, ret2);
		} catch (Exception e) {
			e.printStackTrace();
			rc = 131072;
		}
		if(rc == 0) {
			sMac = new String((byte[])ret2.get("return_mac"));
			ret.put("sMac", sMac);
			ret.put("return_code", rc);
			return rc;
		} else{
			ret.put("return_code", rc);
			return rc;
		}
	}
	
	public int Tass_EncAndDecData(int keyType,int EncDecMode,int keyIndex,String key,String PAD,int dataLen,byte[] data,String IV,int operateFlag,
			Map<String, Object> ret) throws Exception{
		
		byte[] outData = null;
		Map<String, Object> ret2 = new HashMap<String, Object>();
		Map<String, Object> ret3 = new HashMap<String, Object>();
		String keyTypes = "";
		int rc = 0;
		// EncDecMode must be 0 to 3. It is later formatted to two digits, so 2 becomes "02" for
		// the encrypt command, while the decrypt command takes the int directly.
		if(!(EncDecMode >= 0 && EncDecMode <= 3))
			throw new Exception("Error,please input correct parameter 'EncDecMode'.");
		
		// keyType 1 to 6 maps to a three-character HSM key type code, and any other value throws.
		switch (keyType) {
			case 1 : keyTypes = "309"; break;
			case 2 : keyTypes = "00A"; break;
			case 3 : keyTypes = "00B"; break;
			case 4 : keyTypes = "000"; break;
			case 5 : keyTypes = "109"; break;
			case 6 : keyTypes = "011"; break;
			default : throw new Exception("Error,please input correct parameter 'keyType'.");
		}
		
		// An index of 0 means the key is passed as ciphertext, so key must then be non-null. A
		// positive index needs no key, and a negative index always fails.
		if(!(keyIndex >= 0 && (keyIndex != 0 || key != null)))
			throw new Exception("Error,please input correct parameter 'keyIndex'.");
		
		// dataLen must equal data.length exactly; a null data array throws NullPointerException
		// here.
		if(!(dataLen == data.length))
			throw new Exception("Error,please input correct parameter 'data' or 'dataLen'.");
		
		// Modes 1 to 3 need an IV; mode 0 accepts a null IV.
		if((EncDecMode == 1 || EncDecMode == 2 || EncDecMode == 3) && (IV == null))
			throw new Exception("Error,please input correct parameter 'IV'.");
		
		String EncDecModes = String.format("%02d", EncDecMode);
		if(operateFlag == 1){
			rc = comm.universalEncrypt_S3(keyTypes, keyIndex, key, EncDecModes, "00", "",
					"00", "", PAD, data, IV, ret2);
			// On a non-zero rc the method returns at once and ret gets neither outData nor
			// return_code.
			if(rc != 0)  return rc;
			outData = (byte[])ret2.get("outData");
		}else if(operateFlag == 2){
			rc = comm.decrypt_S4(EncDecMode, keyTypes, keyIndex, key, PAD, dataLen, data, IV, ret3);
			if(rc != 0)  return rc;
			outData = (byte[])ret3.get("outData");
		}
		else
			throw new Exception("Error,please input correct parameter 'operateFlag'.");
		
		ret.put("outData", outData);
		ret.put("return_code", rc);
		return 0;
	}
	
	/**
	 * XORs the hex MAC data down to one 16-character block, hex-encodes that block's characters,
	 * and sends the result for a CBC MAC under the ZAK. The first MAC string returned is appended
	 * to arr.
	 */
	public int Tass_Gen_XOR_Mac(int keyLenFlag,int keyIndex,String Key_ZAK,String IV,String macdata,ArrayList<String> arr) throws Exception{
		String mac = "";
		if(!(keyIndex >= 0)){
			throw new Exception("Error,please input correct parameter 'keyIndex'.");
		}
		
		if(!(keyIndex != 0 || Key_ZAK != null)){
			throw new Exception("Error,please input correct parameter 'Key_ZAK'.");
		}
		String newData = macdata;

		// Data not a multiple of 16 hex characters is padded with padMode00. If the result is
		// still shorter than 16 characters, the substring below throws.
		if(macdata.length() % 16 != 0){
			newData = Form.padMode00(macdata, 8);
		}
		int dataLen = newData.length() / 16 ;
		String block = "";
		String nextBlock = "";
		String result = newData.substring(0, 16);
		// Folds 16-character blocks left to right. With 48 characters, dataLen is 3: i=0 gives
		// b0^b1, and i=1 gives (b0^b1)^b2. With one block the loop never runs and result stays b0.
		for(int i = 0;i <= dataLen-2; i++){
			block = newData.substring(i*16,(i+1)*16);
			nextBlock = newData.substring((i+1)*16,(i+2)*16);
			if(i == 0){
				result = Form.hexStrXOR(block, nextBlock);
			}else if(i > 0){
				result = Form.hexStrXOR(result, nextBlock);
			}
		}
		// The 16 XOR characters are hex-encoded again into 32 bytes, so data.length/2 passes 16 as
		// the length.
		byte[] data = Form.byteToHexString(result.getBytes()).getBytes();
		int rc = 0;
		int blockFlag = 3; 
		int keyTypeFlag = 1;
		int dataType = 1;
		ArrayList<String> arrl = new ArrayList<String>();
		rc = comm.MU_GenCBCMac_ZAK(blockFlag, keyTypeFlag, keyLenFlag, dataType, keyIndex, Key_ZAK, IV, data.length/2, data, arrl);
		if(rc == 0){
			mac = arrl.get(0);
			arr.add(mac);
			return 0;
		}else{
			return rc;
		}
		
	}
	
	/**
	 * Folds the data with the same XOR loop as Tass_Gen_XOR_Mac. It differs in sending the 16
	 * result characters as raw bytes, without further hex encoding.
	 */
	public int Tass_Gen_Normal_Mac(int keyLenFlag,int keyIndex,String Key_ZAK,String IV,String macdata,ArrayList<String> arr) throws Exception{
		String mac = "";
		if(!(keyIndex >= 0)){
			throw new Exception("Error,please input correct parameter 'keyIndex'.");
		}
		
		if(!(keyIndex != 0 || Key_ZAK != null)){
			throw new Exception("Error,please input correct parameter 'Key_ZAK'.");
		}
		String newData = macdata;
		if(macdata.length() % 16 != 0){
			newData = Form.padMode00(macdata, 8);
		}
		int dataLen = newData.length() / 16 ;
		String block = "";
		String nextBlock = "";
		String result = newData.substring(0, 16);
		for(int i = 0;i <= dataLen-2; i++){
			block = newData.substring(i*16,(i+1)*16);
			nextBlock = newData.substring((i+1)*16,(i+2)*16);
			if(i == 0){
				result = Form.hexStrXOR(block, nextBlock);
			}else if(i > 0){
				result = Form.hexStrXOR(result, nextBlock);
			}
			// Prints the running XOR value after each fold step.
			System.out.println(result);
		}
		// The 16 hex characters become 16 bytes, so data.length/2 passes 8 as the length.
		byte[] data = result.getBytes();
		int rc = 0;
		int blockFlag = 3; 
		int keyTypeFlag = 1;
		int dataType = 1;
		ArrayList<String> arrl = new ArrayList<String>();
		rc = comm.MU_GenCBCMac_ZAK(blockFlag, keyTypeFlag, keyLenFlag, dataType, keyIndex, Key_ZAK, IV, data.length/2, data, arrl);
		if(rc == 0){
			mac = arrl.get(0);
			arr.add(mac);
			return 0;
		}else{
			return rc;
		}
		
	}
}
