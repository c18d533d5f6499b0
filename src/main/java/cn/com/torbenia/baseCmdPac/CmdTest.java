/*
 * Runs a fixed sequence of CmdPac_140513 commands with hard-coded sample arguments and prints what
 * each returns. main first builds a separate CmdPac_1310 from one config path, then conn() builds
 * the shared static c2 from another, and each test_ method calls one c2 command. Every test_
 * method clears the shared static list arr, passes it as the output parameter, and on return code
 * 0 prints fixed positions of it; any other code is printed as the error. Because c2 and arr are
 * static and shared, conn() must run before any test, and the tests must run one after another,
 * never concurrently.
 */
package cn.com.torbenia.baseCmdPac;

import cn.com.torbenia.Exceptions.TaHsmException;
import cn.com.torbenia.Tools.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CmdTest {
	/**
	 * Stays null until conn() succeeds; every test_ method dereferences it, so calling one first
	 * throws NullPointerException.
	 */
	static CmdPac_140513 c2 = null;
	/**
	 * Output list shared by all tests; each command appends its results here, and the tests read
	 * them back by position.
	 */
	static ArrayList<String> arr =  new ArrayList<String>();
	
	public static void conn(){
		try {
			c2 = new CmdPac_140513("./hsm.ini");
		} catch (TaHsmException e) {
			// The exception is only printed, not rethrown, so c2 stays null and main carries on
			// until the first test call fails with NullPointerException.
			e.printStackTrace();
		}
	}
	
	
	/**
	 *      调用密钥控制类中的，产生密钥的方法
	 *      A0_generateKey
	 */
	public static void test_A0_generateKey() throws Exception{
		int genType = 1;
		String keyType = "000";
		char lmkFlag = 'X';
		int zmkIndex = 2030;
		String zmk = "";
		char zmkFlag = 'U';
		int storFlag = 0;
		int index = 0;
		int tagLength = 0;
		String tag = "";
		// Clearing first keeps results at fixed indexes: without it, after test_A0 leaves three
		// entries, the next test's result would land at index 3 while arr.get(0) still printed
		// A0's first key.
		arr.clear();
		{
			int rc;
			rc = c2.A0_generateKey(genType,keyType,lmkFlag,zmkIndex,zmk,zmkFlag,storFlag,index,tagLength,tag,arr);
			// Only a return of 0 reads arr; indexes 0, 1 and 2 are then required, so a command
			// that filled fewer entries makes arr.get throw IndexOutOfBoundsException.
			if(rc == 0){
				System.out.println("产生的密钥(LMK下加密)： " + arr.get(0));
				System.out.println("产生的密钥(ZMK下加密)： " + arr.get(1));
				System.out.println("校验值： " + arr.get(2));
			}else{
				System.out.println("错误码："+rc);
			}
		}
	}
	
	/**
	 *      调用PIN类中的，加密PIN方法
	 *      BA_encryptPin
	 */
	public static void test_BA_encryptPin() throws Exception{
		String sPinText = "1234578";
		String sPan = "123456789012";
		arr.clear();
		{
			int rc;
			rc = c2.BA_encryptPin(sPinText,sPan, arr);
			if(rc == 0){
				System.out.println("加密后的数据： " + arr.get(0));
			}else{
				System.out.println("错误码："+rc);
			}
		}
	}
	
	/**
	 *      调用解密PIN方法
	 *      NG_decryptPinByLmk
	 */
	public static void test_NG_decryptPinByLmk() throws Exception{
		String pan = "123456789012";
		// Same sample cipher as pinCip in test_JG_encrypt_LMK_ZPK, so changing one without the
		// other makes the two tests use different inputs.
		String pinCipher = "72617461";
		arr.clear();
		{
			int rc;
			rc = c2.NG_decryptPinByLmk(pan, pinCipher,arr);
			if(rc == 0){
				System.out.println("解密后的数据： " + arr.get(0));
			}else{
				System.out.println("错误码："+rc);
			}
		}
	}
	
	
	/**
	 *      调用PIN转加密方法
	 *      TI_translatePin
	 */
	public static void test_TI_translatePin() throws Exception{
		int keyTypeSrc = 2;
		int keyIndex = 2027;
		String key_LMK = "";
		int keyTypeDes = 2;
		int skeyIndex = 2010;
		String skey_LMK = "";
		String sPinblk1 = "2AC0A01478381DE9";
		int sPinBlock1 = 1;
		String sPan1 = "123456789012";
		int sPinBlock2 = 1;
		String sPan2 = "123456789012";
		arr.clear();
			{
			// sPinblk1 and keyIndex 2027 are the same values test_JE_decryptPIN passes as pinZPK
			// and srcZPKIndex; source and destination share key type 2 and PIN block format 1 but
			// use different indexes.
			int	rc = c2.TI_translatePin(keyTypeSrc,keyIndex,key_LMK,
					keyTypeDes,skeyIndex,skey_LMK,sPinblk1,
					sPinBlock1,sPan1,sPinBlock2,sPan2,arr);
			if(rc == 0){
				System.out.println("目标PIN： " + arr.get(0));
			}else{
				System.out.println("错误码："+rc);
			}
		}
	}
	
	
	/**
	 *      调用PIN由LMK加密转为ZPK加密的方法
	 *      JG_encrypt_LMK_ZPK
	 */
	public static void test_JG_encrypt_LMK_ZPK() throws Exception {
		int keyIndex=2027;
		String key_LMK="";
		int sPinBlock=1;
		String sPan="123456789012";
		String pinCip="72617461";
		{
		// Here the clear sits inside the block rather than before the locals; the effect is the
		// same because nothing touches arr in between.
		arr.clear();
		int rc;
		rc=c2.JG_encrypt_LMK_ZPK(keyIndex,key_LMK,sPinBlock,sPan,pinCip, 
				arr);
		if(rc==0){
		System.out.println("转加密后的数据： "+arr.get(0));
		}else{
			System.out.println("错误码： "+rc);
		}
		}
	}
	
	/**
	 *      调用密钥管理类中的，产生ZPK的方法
	 *      IA_generateZPK
	 */
	public static void test_IA_generateZPK() throws Exception {
		int zmkIndex=2030;
		String ZMK="";
		int isGenFlag=0;
		char ZMKFlag='X';
		char LMKFlag='X';
		int KCVType=0;
		arr.clear();
		{
			// Same three-entry result layout as test_A0_generateKey, read only when rc is 0.
			int rc=c2.IA_generateZPK(zmkIndex,ZMK,isGenFlag,ZMKFlag,LMKFlag,KCVType,arr);

			if(rc==0){
			System.out.println("ZMK加密后的ZPK： "+arr.get(0));
			System.out.println("LMK加密后的ZPK： "+arr.get(1));
			System.out.println("校验值： "+arr.get(2));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}
	
	/**
	 *      调用密钥管理类中的，产生ZEK/ZAK的方法
	 *      FI_genRandKey
	 */
	public static void test_FI_genRandKey() throws Exception {
		int keyType=0;
		int keyIndex=2030;
		String key_LMK="";
		int isGenFlag=1;
		char keyFlag_ZMK='X';
		char keyFlag_LMK='X';
		int kcvFlag=1;
		arr.clear();
		{
			int rc=c2.FI_genRandKey(keyType,keyIndex,key_LMK,isGenFlag,keyFlag_ZMK,keyFlag_LMK,kcvFlag, arr);
			if(rc==0){
				System.out.println("ZMK加密后的ZEK/ZAK： "+arr.get(0));
				System.out.println("LMK加密后的ZEK/ZAK： "+arr.get(1));
				System.out.println("校验值： "+arr.get(2));
				}else{
				System.out.println("错误码： "+rc);
				}
				}
	}
	
	
	/**
	 * 调用ZPK加密的PIN转为LMK加密的方法
	 * JE_decryptPIN
	 */
	public static void test_JE_decryptPIN() throws Exception {
		// Clearing before the locals is equivalent to clearing just before the call, since the
		// local setup never touches arr.
		arr.clear();
		int srcZPKIndex=2027;
		String srcZPK="";
		String pinZPK="2AC0A01478381DE9";
		String pinModle="01";
		String pan="123456789012";
		{
			int rc=c2.JE_decryptPIN(srcZPKIndex,srcZPK,
			pinZPK,pinModle,pan,arr);
			if(rc==0){
			System.out.println("ZPK加密后转LMK加密： "+arr.get(0));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}
	
	/**
	 *      调用MAC管理类中的，计算ANSIX9.19 MAC方法
	 *      MS_genX99Mac
	 */
	public static void test_MS_genX99Mac() throws Exception {
		arr.clear();
		int blockFlag=3;
		int keyType=1;
		int keyLen=1;
		int dataType=1;
		int keyIndex=1;
		String key="";
		String IV="0000000000000000";
		byte[] blockData="1111111111111111".getBytes();
		// Deriving the length from the array keeps the two arguments consistent: the 16 ASCII
		// digits give 16 bytes, so blockLen is 16.
		int blockLen=blockData.length;
		{
			int rc=c2.MS_genX99Mac(blockFlag,keyType,keyLen,dataType,keyIndex,
					key,IV,blockLen,blockData,arr);
			if(rc==0){
			System.out.println("产生ANSIX9.19MAC为： "+arr.get(0));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}
	/**
	 *      调用MAC管理类中的，生成数据MAC方法
	 *      S0_genDataMac
	 */
	public static void test_S0_genDataMac() throws Exception {
		arr.clear();
		String macModel="01";
		String macDataMod="08";
		String srcKeyType="000";
		int keyIndex=125;
		String srcKey="";
		String disLev="00";
		String disper="";
		String sessionMod="00";
		String session="";
		String padType="05";
		byte[] data="1111111111111111".getBytes();
		// Same derivation as in test_MS_genX99Mac: 16 digits, so dataLen is 16.
		int dataLen=data.length;
		String IV="1111111111111111";
		{
			int rc=c2.S0_genDataMac(macModel,macDataMod,srcKeyType,keyIndex,
					srcKey,disLev,disper,sessionMod,session,padType,dataLen,data,
					IV,arr);
			if(rc==0){
			System.out.println("计算银联MAC（在线分发ZAK/TAK时验证密钥的有效性）： "+arr.get(0));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}

	/**
	 *      调用密钥管理类中的，计算ZPK-MAC方法
	 *      UQ_genCBCMac
	 */
	public static void test_UQ_genCBCMac() throws Exception {
		arr.clear();
		int blockFlag=3;
		int keyIndex=14;
		String keyZpk="";
		String IV="0000000000000000";
		byte[] data="12345678".getBytes();
		// Eight ASCII digits give an 8-byte array, so dataLen is 8.
		int dataLen=data.length;
		int macLen=6;
		{
			int rc=c2.UQ_genCBCMac(blockFlag,keyIndex, keyZpk,IV,dataLen, 
					data, macLen, arr);
			if(rc==0){
			System.out.println("计算银联ZPK-MAC(在线分发ZPK时验证密钥的有效性): "+arr.get(0));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}

	/**
	 *      调用特殊类，产生VISA CVV(CVN)值方法
	 *      CW_gernateCVV
	 */
	public static void test_CW_gernateCVV() throws Exception{
		arr.clear();
		int keyIndex=39;
		String key_LMK="";
		String sPanNO="123456789012";
		String InDate="1612";
		String Service="123";
		{
			int rc=c2.CW_gernateCVV(keyIndex,key_LMK,sPanNO,InDate,Service,arr);
			if(rc==0){
			System.out.println("产生VISA CVV(CVN): "+arr.get(0));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}

	/**
	 *      调用IC卡类中的，在线交易主密钥和ARPC应答码验证的方法
	 *      K6_VeriARQC
	 */
	public static void test_K6_VeriARQC() throws Exception{
		arr.clear();
		int modelFlag=1;
		int keyIndex=85;
		String key="";
		String pan="123456789";
		String ATC="1234";
		String data="12345678";
		// Here the length is taken from the String itself, not from a byte array, so "12345678"
		// gives 8 characters, passed alongside the same String.
		int dataLen=data.length();
		String needVerData="1B7BE1242220A819";
		String ARC="1234";
		{
			int rc=c2.K6_VeriARQC(modelFlag,keyIndex,key,pan,
					ATC, dataLen, data,needVerData,ARC,arr);
			if(rc==0){
			System.out.println("ARPC: "+arr.get(0));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}

	/**
	 *      调用IC卡类中的，对称算法密钥保护加密方法（脚本加密）
	 *      K2_encryptScript
	 */
	public static void test_K2_encryptScript() throws Exception{
		arr.clear();
		int keyIndex=85;
		String key="";
		String pan="1234568";
		String ATC="1111";
		String data="12345678";
		// Same char-count derivation as in test_K6_VeriARQC, giving 8 for the sample data.
		int dataLen=data.length();
		{
			int rc=c2.K2_encryptScript(keyIndex,key,pan, ATC,dataLen, data,arr);
			if(rc==0){
			System.out.println("加密后的数据: "+arr.get(0));
			}else{
			System.out.println("错误码： "+rc);
			}
			}

	}
	
	/**
	 *      调用IC卡类中的，计算脚本MAC方法
	 *      K4_scriptMac
	 */
	public static void test_K4_scriptMac() throws Exception{
		arr.clear();
		int keyIndex=85;
		String key="";
		String pan="12354";
		String ATC="1111";
		String data="01236547";
		// Also a char count: "01236547" gives 8.
		int dataLen=data.length();
		{
			int rc=c2.K4_scriptMac(keyIndex,key,pan, ATC,dataLen, data,arr);
			if(rc==0){
			System.out.println("PBOC 脚本MAC: "+arr.get(0));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}

	/**
	 * Unlike the other tests, this one passes no separate length argument and supplies key as an
	 * inline string while keyIndex is 0.
	 */
	public static void test_S3_universalEncrypt() throws Exception{
		arr.clear();
		String keyType="000";
		int keyIndex=0;
		String key="X007581129055DB9BFD20EB3460CAC164";
		String encryFlag="00";
		String disLev="03";
		String disprse="111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111111";
		String sessionType="00";
		String session="";
		String padFlag="05";
		byte[] data="12345678".getBytes();
		String IV="0000000000000000";
		{
			int rc=c2.S3_universalEncrypt(keyType,keyIndex,key,encryFlag,
			disLev,disprse,sessionType, session, padFlag, data, 
			IV, arr);
			if(rc==0){
			// The other tests print the returned string directly; here its bytes are first passed
			// through Form.byteToHexString.
			System.out.println("通用加密后数据: "+Form.byteToHexString(arr.get(0).getBytes()));
			}else{
			System.out.println("错误码： "+rc);
			}
			}
	}
	
	/**
	 * Connects through CmdPac_1310, then opens the CmdPac_140513 connection and runs each test_
	 * method in turn.
	 */
	public static void main(String[] args) throws Exception {
		// This object is never handed to any test_ method; all tests go through c2, which conn()
		// builds from "./hsm.ini" rather than this path.
		CmdPac_1310 c = new CmdPac_1310();

		c.initHSMByPath("./configFiles/hsm.ini");

		Map< String,String > params = new HashMap<String,String >();
		
		CmdTest cmdTest = new CmdTest() ;
		// conn is static and is only reached through the instance here; it has to come before the
		// first test because every test uses c2.
		cmdTest.conn();
		// Each test declares throws Exception, so any exception ends main and the tests after it
		// do not run.
		test_A0_generateKey();
		test_BA_encryptPin();
		test_NG_decryptPinByLmk();
		test_TI_translatePin();
		test_JG_encrypt_LMK_ZPK();
		test_IA_generateZPK();
		test_FI_genRandKey();
		test_JE_decryptPIN();
		test_MS_genX99Mac();
		test_S0_genDataMac();
		test_UQ_genCBCMac();
		test_CW_gernateCVV();
		test_K6_VeriARQC();
		test_K2_encryptScript();
		test_K4_scriptMac();
		test_S3_universalEncrypt();
	}
 
}
