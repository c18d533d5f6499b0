package cn.com.torbenia.baseCmdPac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.Tools.SocketBuffer;
import hsmstandin.StandInHsm;

/**
 * Every job of CmdPac_1310 over beforeUse.BaseAPI against the HSM stand-in: good input returns 0
 * with each result at the width its parser reads, and one argument mistake per method is rejected.
 */
public class CmdPac_1310Test {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Unlike StandInCase, which starts one server per test method, this one is started once in
	 * connect and stopped once in stop.
	 */
	private static StandInHsm hsm;
	/**
	 * Used by every test except connectByContent, which builds its own instance.
	 */
	private static CmdPac_1310 c;

	/**
	 * A leading X followed by 32 hex digits, 33 characters in all, the same width checked for the
	 * key results of generateKey_A0.
	 */
	private static final String ZPK = "X0123456789ABCDEF0123456789ABCDEF";
	/**
	 * Sixteen zeros; IV + IV gives the 32-digit value that several methods take.
	 */
	private static final String IV = "0000000000000000";
	/**
	 * Twelve digits; the five-digit "12345" is refused by descryptPIN_NG under 'pan'.
	 */
	private static final String PAN = "123456789012";

	/**
	 * Joins the same entries with sep, so "\n" gives an ini file body and ";" gives the
	 * single-line text passed to initHSMByContent. The port is read from hsm, so this must only
	 * run after hsm has started.
	 */
	private static String config(String sep) {
		return "ciphers=1" + sep + "rcctime=0" + sep + "DEGUB=0" + sep + "timeouts=5" + sep + "host0=127.0.0.1" + sep
				+ "port0=" + hsm.getPort() + sep + "card0=1" + sep + "socketliveexpire0=10" + sep + "sockettimeout0=5"
				+ sep + "head0=0" + sep + "SDLJ0=false";
	}

	@BeforeClass
	public static void connect() throws Exception {
		// Must come first, because config reads the port of the running server.
		hsm = StandInHsm.start(0, 0);
		c = new CmdPac_1310();
		// Every test relies on this shared client having initialised with return code 0.
		assertEquals(0, c.initHSMByPath(StandInCase.ini(tmp.getRoot(), "hsm1310.ini", config("\n"))));
	}

	@AfterClass
	public static void stop() throws Exception {
		hsm.stop();
	}

	/** Width of a result, String or byte[]. */
	private static int w(Map<String, Object> ret, String key) {
		// Methods return results either as String or as byte[]. Any other type fails with
		// ClassCastException, and a missing key fails with NullPointerException.
		Object o = ret.get(key);
		return o instanceof byte[] ? ((byte[]) o).length : ((String) o).length();
	}

	/** The call throws, and the message names the faulty argument. */
	private static void rejects(String arg, ThrowingRunnable call) {
		// Any Exception subtype passes. The argument names used below carry their quotes, such as
		// "'keyType'", so the match ties the error to that argument; a few calls check a plain
		// word like "Failed" or "parameters" instead.
		Exception e = assertThrows(Exception.class, call);
		// The message also serves as the failure text, so a mismatch shows what was actually
		// thrown.
		assertTrue(e.getMessage(), e.getMessage().contains(arg));
	}

	/** The first n bytes the stand-in derives from this request under the tag: the wire content. */
	private static byte[] derived(String req, String tag, int n) throws Exception {
		// Hashes the request bytes and then the tag with 0 appended (tag "sign" adds "sign0"), and
		// keeps the first n bytes of the 32-byte SHA-256 digest.
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// ISO-8859-1 turns each char into one byte, so the expected request must be built from
		// exactly the characters the client sends.
		md.update(req.getBytes("ISO-8859-1"));
		md.update((tag + 0).getBytes("ISO-8859-1"));
		return Arrays.copyOf(md.digest(), n);
	}

	/**
	 * Gives n bytes of ch, used where only the length of an argument matters; for example b(64,
	 * 'p') is a 64-byte public key.
	 */
	private static byte[] b(int n, char ch) {
		byte[] x = new byte[n];
		Arrays.fill(x, (byte) ch);
		return x;
	}

	@Test
	public void connectByContent() throws Exception {
		// A separate instance, so initialising from content cannot disturb the shared client c.
		CmdPac_1310 c2 = new CmdPac_1310();
		// The replace puts '#' before the timeouts entry, so this checks that initialisation still
		// returns 0 with that entry changed.
		assertEquals(0, c2.initHSMByContent(config(";").replace(";timeouts", "#timeouts")));
		Map<String, Object> ret = new HashMap<String, Object>();
		assertEquals(0, c2.GenerateRandom(8, ret));
		assertEquals(8, w(ret, "return_random"));
		// A path that was never written has to throw with "Failed" in the message, rather than
		// return a code.
		rejects("Failed", () -> c2.initHSMByPath(tmp.getRoot() + "/missing.ini"));
	}

	@Test
	public void generateKeys() throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		// With first argument 1 and a ZPK given, both the LMK and ZMK results come back at 33
		// characters.
		assertEquals(0, c.generateKey_A0(1, "000", 'X', ZPK, 'X', ret));
		assertEquals(33, w(ret, "return_key_lmk"));
		assertEquals(33, w(ret, "return_key_zmk"));
		assertEquals(16, w(ret, "return_jyz_key"));
		ret.clear();
		// With 0 and a null ZPK, return_key_zmk is present but empty, and flag 'Y' widens
		// return_key_lmk to 49 characters.
		assertEquals(0, c.generateKey_A0(0, "000", 'Y', null, ' ', ret));
		assertEquals(49, w(ret, "return_key_lmk"));
		assertEquals(0, w(ret, "return_key_zmk"));
		assertEquals(16, w(ret, "return_jyz_key"));
		// keyType must have three characters, so "00" is refused.
		rejects("'keyType'", () -> c.generateKey_A0(0, "00", 'X', null, ' ', ret));

		ret.clear();
		// For a 1024-bit modulus, return_rsa is 141 bytes: the 128 modulus bytes plus 13 more, and
		// it starts with 0x30, the ASN.1 SEQUENCE tag.
		assertEquals(0, c.generateRSA_EI(1024, "01", 65537, ' ', -1, -1, null, ret));
		assertEquals(128 + 10 + 3, w(ret, "return_rsa"));
		assertEquals(0x30, ((byte[]) ret.get("return_rsa"))[0]);
		// The length comes back as four decimal digits, "0640", matching the 640 characters of
		// return_sKey.
		assertEquals("0640", ret.get("return_sKeyLen"));
		assertEquals(640, w(ret, "return_sKey"));
		// A 1000-bit modulus is refused under 'modLen'.
		rejects("'modLen'", () -> c.generateRSA_EI(1000, "01", -1, ' ', -1, -1, null, ret));

		ret.clear();
		assertEquals(0, c.GenerateSM2(ret));
		assertEquals(91, w(ret, "return_pubKey"));
		assertEquals(32, w(ret, "return_priKey"));
		ret.clear();
		assertEquals(0, c.GenerateSM2UseIndex(3, "ab", ret));
		assertEquals(91, w(ret, "return_pubKey"));
		assertEquals(32, w(ret, "return_priKey"));
		// Index 3 is accepted and 65 is refused.
		rejects("'index'", () -> c.GenerateSM2UseIndex(65, "ab", ret));

		ret.clear();
		assertEquals(0, c.getSM2Key(3, ret));
		// The public key here is 64 characters, unlike the 91 returned by GenerateSM2.
		assertEquals(64, w(ret, "pubkey"));
		rejects("'index'", () -> c.getSM2Key(65, ret));

		ret.clear();
		assertEquals(0, c.GenerateRandom(24, ret));
		assertEquals(24, w(ret, "return_random"));
		// A length of 0 is refused.
		rejects("'len'", () -> c.GenerateRandom(0, ret));
	}

	@Test
	public void exportKeys() throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		assertEquals(0, c.disperKeySM4_KD(null, "0001", "109", 'X', "1", "01", "1234567890123456", "12", "tag", ret));
		assertEquals(33, w(ret, "VEMK"));
		assertEquals(16, w(ret, "return_jyz"));
		// The return code is also stored in the map, as the Integer 0.
		assertEquals(0, ret.get("return_code"));
		// An empty value in the 16-character field and "x" in place of "12" are passed together;
		// the message only has to contain "parameters".
		rejects("parameters", () -> c.disperKeySM4_KD(null, "0001", "109", 'X', "1", "01", "", "x", "tag", ret));

		ret.clear();
		assertEquals(0, c.exportSymKeyBySM2("109", "0001", "00", "", 9999, b(64, 'p'), b(10, 'c'), b(4, 'm'), ret));
		// keyLen holds the bytes of the four digits "0032", matching the 32-character return_key.
		assertEquals("0032", new String((byte[]) ret.get("keyLen")));
		assertEquals(32, w(ret, "return_key"));
		assertEquals(16, w(ret, "return_jyz"));
		rejects("'exKey'", () -> c.exportSymKeyBySM2("109", "", "00", "", 1, null, null, null, ret));

		ret.clear();
		assertEquals(0, c.dispKeyAndExport_SH("00", "109", "1", "01", "1234567890123456", "109", IV + IV, "00", "",
				IV + IV, ret));
		assertEquals("0010", new String((byte[]) ret.get("return_keyLen")));
		assertEquals(32, w(ret, "return_priKey"));
		assertEquals(16, w(ret, "return_jyz"));
		// "22" is refused under 'encrpytModel', the name exactly as the message spells it.
		rejects("'encrpytModel'", () -> c.dispKeyAndExport_SH("22", "109", "1", "00", "", "109", "2", "00", "", "", ret));
	}

	@Test
	public void pin() throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		assertEquals(0, c.exchangeZPK2ZPK_CC(ZPK, ZPK, IV, "01", "01", PAN, ret));
		assertEquals(2, w(ret, "return_pinLen"));
		assertEquals(16, w(ret, "return_pinCipher"));
		assertEquals(2, w(ret, "return_pinType"));
		// A three-character srcPIN, in place of the 16-digit value, is refused.
		rejects("'srcPIN'", () -> c.exchangeZPK2ZPK_CC(ZPK, ZPK, "123", "01", "01", PAN, ret));

		// keyFlag "07" with a key carried in the command
		ret.clear();
		// keyFlag "07" needs the 10-byte key that follows it, and the 128-byte block is passed
		// with its length 128.
		assertEquals(0, c.RSA2ZPK_N6("07", 9999, 10, b(10, 'k'), "00", "01", ZPK, "01", 12, PAN, 128, b(128, 'r'), ret));
		assertEquals(2, w(ret, "return_pinLen"));
		assertEquals("08", ret.get("return_pinLenZPK"));
		assertEquals(16, w(ret, "return_pinZPK"));
		// return_IDLen is "09" while return_ID is 18 characters, twice that count.
		assertEquals("09", ret.get("return_IDLen"));
		assertEquals(18, w(ret, "return_ID"));
		// keyFlag "02" is refused.
		rejects("'keyFlag'", () -> c.RSA2ZPK_N6("02", 1, -1, null, "00", "01", ZPK, "01", 12, PAN, 1, b(1, 'r'), ret));

		ret.clear();
		assertEquals(0, c.encryptRSA2ZPK_N8("07", 9999, b(10, 'k'), "00", "01", ZPK, "01", PAN, b(128, 'r'), ret));
		assertEquals(2, w(ret, "return_pinLen"));
		assertEquals("08", ret.get("return_zpkPinLen"));
		assertEquals(16, w(ret, "return_pinCipher"));
		assertEquals(2, w(ret, "return_IDLen"));
		assertEquals(18, w(ret, "return_IDCode"));
		// With keyFlag "07", a null key is refused.
		rejects("'key'", () -> c.encryptRSA2ZPK_N8("07", 9999, null, "00", "01", ZPK, "01", PAN, b(1, 'r'), ret));

		ret.clear();
		assertEquals(0, c.encryptPIN_RSA_3A("01", 16, b(16, 'd'), 'K', 5, null, ret));
		// return_cipLen is the four-digit form of the 128-character cipher; flag 'K' is accepted
		// and 'Q' is refused below.
		assertEquals("0128", ret.get("return_cipLen"));
		assertEquals(128, w(ret, "return_cipher"));
		rejects("'keyFlag'", () -> c.encryptPIN_RSA_3A("01", 16, b(16, 'd'), 'Q', 5, null, ret));

		ret.clear();
		assertEquals(0, c.encryptPIN_LMK_BA("123456", PAN, ret));
		assertEquals(16, w(ret, "return_pinLMK"));
		// An empty PIN is refused.
		rejects("'pin'", () -> c.encryptPIN_LMK_BA("", PAN, ret));

		ret.clear();
		assertEquals(0, c.encryptPIN_ZPK_JG(ZPK, "01", PAN, IV, ret));
		assertEquals(16, w(ret, "return_pinZPK"));
		rejects("'zpk'", () -> c.encryptPIN_ZPK_JG("", "01", PAN, IV, ret));

		ret.clear();
		assertEquals(0, c.decryptPIN_JE(ZPK, IV, "01", PAN, ret));
		assertEquals(16, w(ret, "return_pinLMK"));
		rejects("'pinZPK'", () -> c.decryptPIN_JE(ZPK, "", "01", PAN, ret));

		ret.clear();
		assertEquals(0, c.descryptPIN_NG(PAN, IV, ret));
		assertEquals(6, w(ret, "return_pin"));
		// A five-digit PAN is refused, while the twelve-digit PAN is accepted.
		rejects("'pan'", () -> c.descryptPIN_NG("12345", IV, ret));
	}

	@Test
	public void macAndCvv() throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		assertEquals(0, c.generateMAC_D0("01", "01", "008", IV + IV, "00", "", "00", null, "01", 32, IV + IV, IV, ret));
		assertEquals(16, w(ret, "return_MAC"));
		// genFlag "02" is refused, along with short key and IV values passed in the same call.
		rejects("'genFlag'", () -> c.generateMAC_D0("02", "01", "008", "1", "00", "", "00", null, "01", 32, IV, IV, ret));

		ret.clear();
		assertEquals(0, c.generateMAC(7, "01", "01", "008", null, "01", "1234567890123456", "01", "ABCD", "01", 32, IV + IV,
				IV, ret));
		assertEquals(16, w(ret, "return_MAC"));
		// Index 0 with an empty key is refused under 'key'; index 7 above needs no key text.
		rejects("'key'", () -> c.generateMAC(0, "01", "01", "008", "", "00", "", "00", null, "01", 32, IV, IV, ret));

		ret.clear();
		// This method returns only a code and fills no result map.
		assertEquals(0, c.verifyDataMac_D1("01", "01", "008", "3", "01", "1234567890123456", "01", IV + IV, IV, IV));
		rejects("'dataMac'", () -> c.verifyDataMac_D1("01", "01", "008", "3", "00", "", "01", IV, IV, ""));

		ret.clear();
		assertEquals(0, c.generateMac4SM2(b(64, 'p'), b(10, 'c'), ret));
		// The MAC is 4 bytes, and return_pubKey is 64 bytes, the same length as the key passed in.
		assertEquals(4, w(ret, "return_MAC"));
		assertEquals(64, w(ret, "return_pubKey"));
		rejects("'pubKey'", () -> c.generateMac4SM2(null, null, ret));

		// an October expiry
		ret.clear();
		assertEquals(0, c.gernateCVV_CW(7, null, "1234567890123456", "2510", "101", ret));
		assertEquals(3, w(ret, "sCvn"));
		// A last pair of digits of 13 is refused under 'InDate', while 10 is accepted.
		rejects("'InDate'", () -> c.gernateCVV_CW(7, null, "1234567890123456", "2513", "101", ret));
	}

	@Test
	public void digestSignVerify() throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		// return_absLen comes back as the String "20", and the digest is 20 characters.
		assertEquals(0, c.genAbstract_3C("01", 20, b(20, 'd'), 0, null, 0, null, ret));
		assertEquals("20", ret.get("return_absLen"));
		assertEquals(20, w(ret, "return_abstract"));
		// dateLen 19 does not match the 20 bytes of data, so it is refused.
		rejects("'dateLen'", () -> c.genAbstract_3C("01", 19, b(20, 'd'), 0, null, 0, null, ret));

		byte[] uid = b(16, 'u'), data = b(32, 'd'), sign = b(64, 's'), pub = b(64, 'p');
		ret.clear();
		// A null uid is refused below under 'userFlag'.
		assertEquals(0, c.SM2SignDataByIndex(uid, 32, data, "7", '1', ret));
		assertEquals(64, w(ret, "return_signData"));
		rejects("'userFlag'", () -> c.SM2SignDataByIndex(null, 32, data, "7", '1', ret));

		ret.clear();
		assertEquals(0, c.SM2SignDataByContent(uid, 32, data, pub, 32, b(32, 'q'), '1', ret));
		byte[] signData = (byte[]) ret.get("return_signData");
		assertEquals(64, signData.length);
		// the user ID is sent after its own length
		String req = "E520070016" + new String(uid) + ";0032" + new String(data) + ";K9999" + new String(pub) + "0032"
				+ new String(b(32, 'q')) + "1";
		// Only the first 32 bytes of the signature are checked. The expected request holds, in
		// order: the fixed prefix, the uid, ';', the data length 0032 and the data, ';K9999', the
		// public key, the private key length 0032 and key, and the flag '1'. Any change in field
		// order or separators changes the hash.
		assertArrayEquals(derived(req, "sign", 32), Arrays.copyOf(signData, 32));
		rejects("'userFlag'", () -> c.SM2SignDataByContent(null, 32, data, pub, 32, b(32, 'q'), '1', ret));

		ret.clear();
		assertEquals(0, c.SM2VerifySignByIndex(uid, '1', 64, sign, 32, data, 7, ret));
		// Here return_code is the byte[] of "00", not the Integer used by other methods.
		assertEquals("00", new String((byte[]) ret.get("return_code")));
		rejects("'signData'", () -> c.SM2VerifySignByIndex(uid, '1', 64, null, 32, data, 7, ret));

		ret.clear();
		assertEquals(0, c.SM2VerifySignByCont(uid, '1', 64, sign, 32, data, pub, ret));
		assertEquals("00", new String((byte[]) ret.get("return_code")));
		rejects("'pubKey'", () -> c.SM2VerifySignByCont(uid, '1', 64, sign, 32, data, null, ret));

		ret.clear();
		assertEquals(0, c.RSASignDataByCountent_EW("01", "01", 32, data, 64, b(64, 'q'), ret));
		// signDataLen holds the bytes of "0128", matching the 128-character signData.
		assertEquals("0128", new String((byte[]) ret.get("signDataLen")));
		assertEquals(128, w(ret, "signData"));
		// dataLen 31 does not match the 32 bytes of data, so it is refused.
		rejects("'dataLen'", () -> c.RSASignDataByCountent_EW("01", "01", 31, data, 64, b(64, 'q'), ret));

		ret.clear();
		assertEquals(0, c.RSASignDataByIndex_EW("01", "01", 32, data, 5, ret));
		assertEquals("0128", new String((byte[]) ret.get("signDataLen")));
		assertEquals(128, w(ret, "signData"));
		rejects("'index'", () -> c.RSASignDataByIndex_EW("01", "01", 32, data, 65, ret));

		ret.clear();
		assertEquals(0, c.RSAVerifySignByIndex_EY("01", "01", 128, b(128, 's'), 32, data, 5, ret));
		assertEquals("00", new String((byte[]) ret.get("return_code")));
		rejects("'index'", () -> c.RSAVerifySignByIndex_EY("01", "01", 128, b(128, 's'), 32, data, 65, ret));

		ret.clear();
		// The public key passed by content is 140 bytes long.
		assertEquals(0, c.RSAVerifySignByContent_EY("01", "01", 128, b(128, 's'), 32, data, b(140, 'p'), ret));
		assertEquals("00", new String((byte[]) ret.get("return_code")));
		rejects("'pubKey'", () -> c.RSAVerifySignByContent_EY("01", "01", 128, b(128, 's'), 32, data, null, ret));
	}

	@Test
	public void dataEncryption() throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		byte[] data = "0123456789ABCDEF".getBytes();
		// IV mode "01" with a session, which now reaches the wire
		ret.clear();
		assertEquals(0, c.universalEncrypt_S3("01", "000", "5", "00", "", "01", "ABCD", "01", data, IV, ret));
		assertEquals("0010", new String((byte[]) ret.get("return_priKeyLen")));
		// With mode "01", the expected request carries the session part "01ABCD" and ends with the
		// IV. In the nullDispersionAndSessionAtLevel00 test, mode "00" sends no IV.
		assertArrayEquals(derived("S301000K000500" + "01ABCD" + "010010" + new String(data) + IV, "data", 16),
				(byte[]) ret.get("return_priKey"));
		rejects("'encryFlag'", () -> c.universalEncrypt_S3("02", "000", "5", "00", "", "00", "", "01", data, IV, ret));

		ret.clear();
		assertEquals(0, c.encrypt_S3(5, "-", "01", "000", "01", "1234567890123456", "01", "ABCD", "01", data, IV, ret));
		assertEquals("0010", new String((byte[]) ret.get("return_priKeyLen")));
		// Key index 5 is sent as "K0005", and the dispersion data follows its "01" level.
		assertArrayEquals(derived("S301000K0005011234567890123456" + "01ABCD" + "010010" + new String(data) + IV,
				"data", 16), (byte[]) ret.get("return_priKey"));
		// "02" is refused under 'encryFlag'.
		rejects("'encryFlag'", () -> c.encrypt_S3(5, "-", "02", "000", "00", "", "00", "", "01", data, IV, ret));

		ret.clear();
		assertEquals(0, c.transEncryptData_S5("000", ZPK, "000", ZPK, "1234567890123456", "1234567890123456", IV,
				"01", "01", IV, 1, 1, "30313233343536373839414243444546", "01", "01", "00", "", "00", "", ret));
		assertEquals(16, w(ret, "return_key"));
		// The return code is also stored in the map as the Integer 0.
		assertEquals(0, ret.get("return_code"));
		rejects("'cipherSrc'", () -> c.transEncryptData_S5("000", ZPK, "000", ZPK, "1", "1", IV, "01", "01", IV, 1, 1,
				"", "01", "01", "00", "", "00", "", ret));

		ret.clear();
		assertEquals(0, c.DecryptData_S4(5, 1, "000", null, "00", "", "00", "", 1, IV, "30313233343536373839414243444546",
				ret));
		// dispLev is sent once
		assertArrayEquals(derived("S401000K000500" + "00" + "010010" + new String(data) + IV, "data", 16),
				(byte[]) ret.get("return_data"));
		assertEquals(0, ret.get("return_code"));
		// padType 6 is refused, while 1 is accepted above.
		rejects("'padType'", () -> c.DecryptData_S4(5, 1, "000", null, "00", "", "00", "", 6, IV, "3031", ret));
	}

	@Test
	public void hsmStatusIsReturned() throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		// The server is shared by the whole class, so the finally block sets the status back to
		// "00" even if an assert fails.
		hsm.status = "17";
		try {
			// A non-zero status becomes the method's return value: "17" gives 17.
			assertEquals(17, c.verifyDataMac_D1("01", "01", "008", "3", "00", "", "01", IV, IV, IV));
			assertEquals(17, c.generateKey_A0(0, "000", 'X', null, ' ', ret));
			// The same status is also stored in the map as an Integer.
			assertEquals(17, ret.get("return_code"));
		} finally {
			hsm.status = "00";
		}
	}

	/** Level 00 and session type 00 take null dispersion and session data, as the checks allow. */
	@Test
	public void nullDispersionAndSessionAtLevel00() throws Exception {
		Map<String, Object> ret = new HashMap<String, Object>();
		byte[] data = "0123456789ABCDEF".getBytes();
		// The expected request has "00" in place of the session data and no IV at the end, unlike
		// mode "01".
		assertEquals(0, c.universalEncrypt_S3("00", "000", "5", "00", null, "00", null, "01", data, IV, ret));
		assertArrayEquals(derived("S300000K000500" + "00" + "010010" + new String(data), "data", 16),
				(byte[]) ret.get("return_priKey"));
		// Index 5 with "-" as the key produces the same request as universalEncrypt_S3 with "5",
		// so the same expected hash applies.
		assertEquals(0, c.encrypt_S3(5, "-", "00", "000", "00", null, "00", null, "01", data, IV, ret));
		assertArrayEquals(derived("S300000K000500" + "00" + "010010" + new String(data), "data", 16),
				(byte[]) ret.get("return_priKey"));
		// an inline key with index 0
		assertEquals(0, c.encrypt_S3(0, ZPK, "00", "000", "00", "", "00", "", "01", data, IV, ret));
		// With index 0, the ZPK goes inline where "K0005" went before.
		assertArrayEquals(derived("S300000" + ZPK + "00" + "00" + "010010" + new String(data), "data", 16),
				(byte[]) ret.get("return_priKey"));
		// Nulls produce the same request as the empty strings used in dataEncryption, so the
		// expected hash matches that earlier one.
		assertEquals(0, c.DecryptData_S4(5, 1, "000", null, "00", null, "00", null, 1, IV, "30313233343536373839414243444546", ret));
		assertArrayEquals(derived("S401000K000500" + "00" + "010010" + new String(data) + IV, "data", 16),
				(byte[]) ret.get("return_data"));
		assertEquals(0, c.dispKeyAndExport_SH("00", "109", "1", "00", null, "109", IV + IV, "00", null, IV + IV, ret));
		assertEquals(32, w(ret, "return_priKey"));
		assertEquals(0, c.exportSymKeyBySM2("109", "0001", "00", null, 9999, b(64, 'p'), b(10, 'c'), b(4, 'm'), ret));
		assertEquals(32, w(ret, "return_key"));
	}

	/** WriteHexInteger takes 8 digits; WriteString counts bytes, not characters. */
	@Test
	public void socketBufferHex8AndNonAscii() throws Exception {
		// The buffer is exactly 8 bytes, so writing 0x12345678 as 8 hex digits fills it.
		SocketBuffer b = new SocketBuffer(8);
		b.WriteHexInteger(0x12345678, 8);
		assertEquals("12345678", new String(b.BufferComplete()));
		byte[] e = "\u00e9".getBytes();
		// The size is the encoded byte count of é, so a write of one byte per character would
		// leave BufferComplete different from e.
		b = new SocketBuffer(e.length);
		b.WriteString("\u00e9");
		assertArrayEquals(e, b.BufferComplete());
	}
}
