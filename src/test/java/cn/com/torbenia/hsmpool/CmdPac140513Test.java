/*
 * Runs each CmdPac_140513 command over the StandInHsm that StandInCase starts for every test, with
 * an ini file written to the temp folder. widths checks return 0, the number of results in arr and
 * the width of each one, then clears arr so the next call starts empty. everyCommand runs key,
 * PIN, MAC, card-script and data commands one after another on one client. The log test builds a
 * second client with logsw=info and reads its dated info log.
 */
package cn.com.torbenia.hsmpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.Exceptions.TaHsmException;
import cn.com.torbenia.baseCmdPac.CmdPac_140513;

/** Every command of CmdPac_140513 over an HsmPool built from an ini path. */
public class CmdPac140513Test extends StandInCase {
	/**
	 * X is 33 characters; X.substring(1) drops the leading X and leaves the 32 hex digits.
	 */
	static final String X = "X0123456789ABCDEF0123456789ABCDEF", IV = "0000000000000000", PAN = "123456789012";
	private CmdPac_140513 c;
	private final ArrayList<String> arr = new ArrayList<String>();

	@Before
	public void connect() throws Exception {
		c = new CmdPac_140513(StandInCase.ini(tmp.getRoot(), "hsm.ini", "worktype=2\nhsmnumber=1\nlinknumber=1\ntimeout=5\nhost1=127.0.0.1\nport1="
				+ hsm.getPort() + "\nlogsw=error\nlogpath=" + tmp.getRoot().getPath() + "/\n"));
	}

	/** Checks rc 0 and the width of each result, then clears arr. */
	private void widths(int rc, int... w) {
		assertEquals(0, rc);
		// The count check catches results left over from an earlier call or any extra results.
		assertEquals(w.length, arr.size());
		for (int i = 0; i < w.length; i++)
			assertEquals("result " + i, w[i], arr.get(i).length());
		arr.clear();
	}

	private static int len(Map<String, Object> ret, String key) {
		// Only for byte[] results; a String value would throw ClassCastException.
		return ((byte[]) ret.get(key)).length;
	}

	@Test
	public void everyCommand() throws Exception {
		widths(c.A0_generateKey(1, "000", 'X', 2030, "", 'U', 0, 0, 0, "", arr), 33, 33, 16);
		// With flag 'Z', the first result is 16 characters and the second is empty, but still
		// counted in arr.
		widths(c.A0_generateKey(0, "000", 'Z', 0, "", 'Z', 1, 12, 4, "TAG1", arr), 16, 0, 16);
		try {
			c.A0_generateKey(0, "00", 'X', 0, "", 'X', 0, 0, 0, "", arr);
			// fail throws an AssertionError, which the TaHsmException catch does not take, so an
			// accepted "00" fails the test.
			fail("two-character keyType accepted");
		} catch (TaHsmException e) {
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		assertEquals(0, c.genWorkKey_A0(1, "000", "Y", 2030, "", "Y", ret));
		// Flag "Y" gives 49-character key results, the same width as generateKey_A0 in
		// CmdPac_1310.
		assertEquals(49, len(ret, "return_key_lmk"));
		assertEquals(49, len(ret, "return_key_zmk"));
		assertEquals(16, len(ret, "return_jyz_key"));
		widths(c.IA_generateZPK(2030, "", 1, 'X', 'X', 1, arr), 33, 33, 6);
		widths(c.FI_genRandKey(0, 2030, "", 1, 'Z', 'Z', 0, arr), 16, 16, 16);
		assertEquals(0, c.importKey_A6("000", 0, X, X, "X", ret));
		assertEquals(33, len(ret, "return_key"));
		assertEquals(16, len(ret, "return_kcv"));
		widths(c.KR_genKey("000", 'U', 1, 0, "", arr), 33, 16);
		widths(c.KI_importKeyToHSM(1, "000", 2030, "", "000", 'X', 12, "4B455948", IV, X.substring(1), arr), 33, 16);
		widths(c.SI_importKey(1, "000", X, "000", 'X', X.substring(1), IV, IV, arr), 33, 16);
		widths(c.KH_exportKeyByTK(1, 1, 1, "000", 2030, "", 0, "", "000", 2031, "", 0, "", "000", 2032, "", 0, "", 4, "4B455948", 0, "",
				8, "12345678", IV, arr), 32, 8, 16);

		widths(c.TI_translatePin(2, 2027, "", 2, 2010, "", "2AC0A01478381DE9", 1, PAN, 1, PAN, arr), 16);
		widths(c.BA_encryptPin("123456", PAN, arr), 16);
		widths(c.JG_encrypt_LMK_ZPK(2027, "", 1, PAN, "72617461", arr), 16);
		widths(c.JE_decryptPIN(2027, "", "2AC0A01478381DE9", "01", PAN, arr), 16);
		widths(c.NG_decryptPinByLmk(PAN, "72617461", arr), 6);

		byte[] data = "1111111111111111".getBytes();
		widths(c.MS_genX99Mac(0, 1, 1, 1, 1, "", IV, 16, data, arr), 16);
		widths(c.S0_genDataMac("01", "08", "000", 125, "", "00", "", "00", "", "05", 16, data, IV, arr), 16);
		widths(c.UQ_genCBCMac(0, 14, "", IV, 16, data, 8, arr), 16);
		widths(c.CW_gernateCVV(39, "", PAN, "1612", "123", arr), 3);

		widths(c.K6_VeriARQC(1, 85, "", "123456789", "1234", 8, "12345678", "1B7BE1242220A819", "1234", arr), 16);
		widths(c.K2_encryptScript(85, "", "1234568", "1111", 8, "12345678", arr), 16);
		widths(c.K4_scriptMac(85, "", "12354", "1111", 8, "01236547", arr), 16);
		byte[] pan = "1234567890123456".getBytes(), atc = "1234".getBytes();
		widths(c.KW_VeriARQC("K0085", pan, atc, 8, "12345678".getBytes(), "1234567812345678".getBytes(), "3030".getBytes(), arr), 16);
		widths(c.U0_encryptScript("K0085", pan, atc, 8, "12345678".getBytes(), arr), 32);
		// Last argument 1 gives an 8-character MAC, and 0 gives 16 characters.
		widths(c.UB_genScriptMAC("K0085", 0, "", "", 1, IV, 8, "12345678", 1, arr), 8);
		widths(c.UB_genScriptMAC("K0085", 0, "", "", 1, IV, 8, "12345678", 0, arr), 16);

		widths(c.S3_universalEncrypt("000", 0, X, "01", "00", "", "00", "", "05", data, IV, arr), 32);
		ArrayList<byte[]> out = new ArrayList<byte[]>();
		// _S4 returns byte[] results in its own list, so widths cannot be used here.
		assertEquals(0, c._S4_decryptData(0, X, "000", 1, "", 0, "", 0, IV, data, out));
		assertEquals(16, out.get(0).length);
		// S5 returns two results, of 4 and 32 characters.
		widths(c.S5_transEncrypt(0, "000", 2030, "", 0, "", "00", "", 0, IV, 1, "000", 2031, "", 0, "", "00", "", 0, IV, 16, data, arr),
				4, 32);
	}
	/** The info log masks the card number of CW and the plaintext of S3. */
	@Test
	public void infoLogMasksCardNumberAndPlaintext() throws Exception {
		CmdPac_140513 ci = new CmdPac_140513(StandInCase.ini(tmp.getRoot(), "info.ini", "worktype=2\nhsmnumber=1\nlinknumber=1\ntimeout=5\nhost1=127.0.0.1\nport1="
				+ hsm.getPort() + "\nlogsw=info\nlogpath=" + tmp.getRoot().getPath() + "/\n"));
		widths(ci.CW_gernateCVV(39, "", "4000123412341234", "1612", "123", arr), 3);
		widths(ci.S3_universalEncrypt("000", 0, X, "01", "00", "", "00", "", "05", "SECRETPLAINTEXT1".getBytes(), IV, arr), 32);
		// The log file name ends with the current date in yyMMdd form, so it has to be built on
		// the day the test runs.
		String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "Info__CmdPac_140513__" + new SimpleDateFormat("yyMMdd").format(new Date()) + ".log").toPath()));
		// The card number is masked: for key index 39, the logged command shows "K0039" followed
		// by asterisks.
		assertTrue(log, log.contains("\"CW\" send cmd is: CWK0039****") && log.contains("\"S3\" send cmd is: S3"));
		// Neither the full card number nor the plaintext may appear anywhere in the log.
		assertFalse(log, log.contains("4000123412341234") || log.contains("SECRETPLAINTEXT1"));
	}

	/** Dispersion level 00 and session type 00 take null dispersion and session data. */
	@Test
	public void nullDispersionAndSessionAtLevel00() throws Exception {
		byte[] data = "1111111111111111".getBytes();
		// Level "00" with null dispersion data and session type "00" with null session data must
		// still return the full 32-character result.
		widths(c.S3_universalEncrypt("000", 0, X, "01", "00", null, "00", null, "05", data, IV, arr), 32);
		widths(c.S0_genDataMac("01", "08", "000", 125, "", "00", null, "00", null, "05", 16, data, IV, arr), 16);
	}
}
