package cn.com.torbenia.newconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.API.bankZW.BankApi;
import cn.com.torbenia.Communication.conn.BaseAPI;
import cn.com.torbenia.Communication.conn.Socket;
import cn.com.torbenia.Exceptions.TaHsmException;
import cn.com.torbenia.baseCmdPac.CmdPac4NewConn_1310;

/**
 * CmdPac4NewConn_1310 over conn.BaseAPI (one short connection per call), and BankApi over it,
 * against the HSM stand-in.
 */
public class NewConnBankApiTest extends StandInCase {
	/**
	 * Sixteen zero characters, passed wherever a command takes an IV.
	 */
	private static final String IV = "0000000000000000";
	/**
	 * 33 characters, an X and 32 hex digits, the same width the key results below are checked
	 * against.
	 */
	private static final String KEY_X = "X0123456789ABCDEF0123456789ABCDEF";
	/**
	 * One map per test instance; results of earlier calls stay in it unless cleared, so a length
	 * check can read a value left by an earlier command.
	 */
	private final Map<String, Object> m = new HashMap<String, Object>();

	/**
	 * Length of a byte[] result, or else of a String one; an absent key gives null, whose cast to
	 * String succeeds but whose length() throws NullPointerException.
	 */
	private int len(String name) {
		Object o = m.get(name);
		return o instanceof byte[] ? ((byte[]) o).length : ((String) o).length();
	}

	@Test
	public void cmdPac4NewConnCommands() throws Exception {
		final CmdPac4NewConn_1310 c = new CmdPac4NewConn_1310();
		assertEquals(0, c.conn("127.0.0.1", hsm.getPort()));
		final byte[] d16 = "0123456789ABCDEF".getBytes();

		assertEquals(0, c.genRandKey_FI(1, 3, null, "X", "U", "1", m));
		assertEquals(33, len("skeyByZmk"));
		assertEquals(33, len("skeyByLmk"));
		assertEquals(6, len("sCkv"));
		// Key index 0 with an empty key is rejected by throwing, not by a return code.
		assertThrows(Exception.class, () -> c.genRandKey_FI(1, 0, "", "X", "U", "1", m));

		assertEquals(0, c.translatePin_TI(2, 1, null, 2, 2, null, "0123456789ABCDEF", 1, "123456789012", 1, "210987654321", m));
		assertEquals(16, len("pinblockDes"));
		assertThrows(Exception.class, () -> c.translatePin_TI(3, 1, null, 2, 2, null, "0123456789ABCDEF", 1, "123456789012", 1, "210987654321", m));

		assertEquals(0, c.encryptPin_BA("1234F", "123456789012", m));
		assertEquals(16, len("return_priPin"));
		assertThrows(Exception.class, () -> c.encryptPin_BA("1234F", "12345678901", m));

		// Takes the PIN block that encryptPin_BA left under return_priPin, so it must run after
		// that call.
		assertEquals(0, c.encrypt_LMK_ZPK(1, null, 1, "123456789012", new String((byte[]) m.get("return_priPin")), m));
		assertEquals(16, len("return_keyCip"));
		assertThrows(Exception.class, () -> c.encrypt_LMK_ZPK(1, null, 1, "123456789012", "", m));

		// MS only prints its argument messages, so it has no mistake to run here.
		assertEquals(0, c.genX99Mac_MS(3, 1, 2, 1, 1, null, IV, 8, d16, m));
		assertEquals(16, len("return_mac"));

		assertEquals(0, c.genDataMac_S0("01", "0", "001", 1, null, "00", "", "00", "", "00", 16, d16, IV, m));
		assertEquals(16, len("return_mac"));
		// Only the sixth argument changed from 00 to 01, with its data still empty, makes the call
		// throw.
		assertThrows(Exception.class, () -> c.genDataMac_S0("01", "0", "001", 1, null, "01", "", "00", "", "00", 16, d16, IV, m));

		assertEquals(0, c.genCBCMac_UQ(4, 1, null, IV, 16, d16, 0, m));
		assertEquals(16, len("return_mac"));
		assertThrows(Exception.class, () -> c.genCBCMac_UQ(4, 1, null, null, 16, d16, 0, m));

		// a 6-character check value (kcvFlag 1) is split off the end
		assertEquals(0, c.tranEncrypt_FK(1, 1, null, KEY_X, "X", "U", "1", m));
		assertEquals(33, len("skeyByLmk"));
		assertEquals(6, len("sCkv"));
		assertThrows(Exception.class, () -> c.tranEncrypt_FK(1, 0, "", KEY_X, "X", "U", "1", m));

		assertEquals(0, c.genWorkKey_A0(1, "000", "U", 1, null, "X", m));
		assertEquals(33, len("return_key_lmk"));
		assertEquals(33, len("return_key_zmk"));
		assertEquals(16, len("return_jyz_key"));
		assertThrows(Exception.class, () -> c.genWorkKey_A0(1, "000", "U", 0, "", "X", m));

		assertEquals(0, c.importKey_A6("000", 1, null, KEY_X, "U", m));
		assertEquals(33, len("return_key"));
		assertEquals(16, len("return_kcv"));
		assertThrows(Exception.class, () -> c.importKey_A6("000", 1, null, "", "U", m));

		// CBC mode, with a dispersion level and a session key written into the command
		assertEquals(0, c.universalEncrypt_S3("000", 1, null, "01", "01", "0123456789ABCDEF", "01", "0123456789ABCDEF0123456789ABCDEF", "00", d16, IV, m));
		assertEquals(16, len("outData"));
		assertThrows(Exception.class, () -> c.universalEncrypt_S3("000", 1, null, "04", "00", "", "00", "", "00", d16, IV, m));

		assertEquals(0, c.decrypt_S4(1, "000", 1, null, "00", 16, d16, IV, m));
		assertEquals(16, len("outData"));
		assertThrows(Exception.class, () -> c.decrypt_S4(1, "000", 1, null, "000", 16, d16, IV, m));

		// blockFlag 1 with an IV (the IV is not sent)
		ArrayList<String> arr = new ArrayList<String>();
		assertEquals(0, c.MU_GenCBCMac_ZAK(1, 1, 2, 1, 1, null, IV, 8, d16, arr));
		assertEquals(16, arr.get(0).length());
		// A data length of 0x10000 comes back as 131072 and adds nothing, so arr still holds only
		// the MAC from the line before.
		assertEquals(131072, c.MU_GenCBCMac_ZAK(1, 1, 2, 1, 1, null, IV, 0x10000, d16, arr));
		assertEquals(1, arr.size());

		final ArrayList<String> kh = new ArrayList<String>();
		assertEquals(0, c.KH_exportKeyByTK(1, 1, 1, "000", 1, null, 0, "", "000", 2, null, 0, "", "000", 0, KEY_X,
				1, "0123456789ABCDEF", 0, "", 0, "", 8, "0123456789ABCDEF", IV, kh));
		assertEquals(0, c.KH_exportKeyByTK(1, 1, 1, "000", 1, null, 0, "", "000", 3, null, 0, "", "000", 4, null,
				0, "", 0, "", 0, "", 8, "0123456789ABCDEF", IV, kh));
		// Each successful KH call appends three strings of 32, 8 and 16 characters, so the two
		// calls give six.
		assertEquals("[32, 8, 16, 32, 8, 16]", kh.stream().map(String::length).collect(java.util.stream.Collectors.toList()).toString());
		assertNotEquals(kh.get(0), kh.get(3));
		// 256 in the seventh argument, where the calls above pass 0, throws TaHsmException in
		// particular.
		assertThrows(TaHsmException.class, () -> c.KH_exportKeyByTK(1, 1, 1, "000", 1, null, 256, "", "000", 2, null, 0, "",
				"000", 0, KEY_X, 1, "0123456789ABCDEF", 0, "", 0, "", 8, "0123456789ABCDEF", IV, kh));

		hsm.status = "17";
		assertEquals(17, c.KH_exportKeyByTK(1, 1, 1, "000", 1, null, 0, "", "000", 2, null, 0, "", "000", 4, null,
				0, "", 0, "", 0, "", 8, "0123456789ABCDEF", IV, kh));
		assertEquals(17, c.genRandKey_FI(1, 3, null, "X", "U", "1", m));
		// The same code is also stored in m under return_code.
		assertEquals(17, m.get("return_code"));
	}

	@Test
	public void bankApiOperations() throws Exception {
		final BankApi b = new BankApi();
		b.connHSM("127.0.0.1", hsm.getPort());
		final byte[] d8 = "12345678".getBytes();
		final byte[] d16 = "0123456789ABCDEF".getBytes();

		// The check value comes back with 16 characters here, where the CmdPac4NewConn calls gave
		// 6.
		assertEquals(0, b.Tass_Generate_key(1, 1, null, "000", "u", m));
		assertEquals(33, len("skeyByZmk"));
		assertEquals(33, len("skeyByLmk"));
		assertEquals(16, len("sCkv"));
		// Here index 0 with an empty key returns 131072 instead of throwing.
		assertEquals(131072, b.Tass_Generate_key(1, 0, "", "000", "u", m));

		// Cleared so the checks below can only see keys written by Tass_Accept_key, not those left
		// by Tass_Generate_key.
		m.clear();
		assertEquals(0, b.Tass_Accept_key(1, null, KEY_X, "000", "U", m));
		assertEquals(33, len("skeyByLmk"));
		assertEquals(16, len("sCkv"));
		assertEquals(131072, b.Tass_Accept_key(1, null, "", "000", "U", m));
		// A rejected argument also records 131072 under return_code.
		assertEquals(131072, m.get("return_code"));

		assertEquals(0, b.Tass_Translate_Pin(1, null, 2, null, "123456789012", "210987654321", 1, 1, "0123456789ABCDEF", m));
		assertEquals(16, len("sPinblk2"));
		assertEquals(131072, b.Tass_Translate_Pin(1, null, 2, null, "", "210987654321", 1, 1, "0123456789ABCDEF", m));

		assertEquals(0, b.Tass_Encrypt_PIN(1, null, "1234", 1, "123456789012", m));
		assertEquals(16, len("sPinblk"));
		assertEquals(131072, b.Tass_Encrypt_PIN(1, null, "1234", 1, "12345", m));
		// Index 0 with an empty key gives the same code as the 5-digit account above.
		assertEquals(131072, b.Tass_Encrypt_PIN(0, "", "1234", 1, "123456789012", m));

		assertEquals(0, b.Tass_Gen_ANSI_Mac(2, 1, null, 8, d8, IV, "00", m));
		assertEquals(16, len("sMac"));
		// Not every BankApi check returns 131072: mode 04 makes this call throw.
		assertThrows(Exception.class, () -> b.Tass_Gen_ANSI_Mac(2, 1, null, 8, d8, IV, "04", m));

		m.clear();
		assertEquals(0, b.Tass_Gen_ANSI_Mac_EXT(2, 1, null, 8, d8, IV, "02", m));
		assertEquals(16, len("sMac"));
		assertThrows(Exception.class, () -> b.Tass_Gen_ANSI_Mac_EXT(2, 1, null, 8, d8, IV, "04", m));

		m.clear();
		assertEquals(0, b.Tass_Gen_UnionMac(1, null, 8, d8, IV, "00", m));
		assertEquals(16, len("sMac"));
		assertEquals(131072, b.Tass_Gen_UnionMac(0, "", 8, d8, IV, "00", m));

		m.clear();
		assertEquals(0, b.Tass_Gen_ZPK_Mac(1, null, IV, 8, d8, "01", m));
		assertEquals(16, len("sMac"));
		assertEquals(131072, b.Tass_Gen_ZPK_Mac(1, null, null, 8, d8, "01", m));

		// The last argument 1 and then 2 each give 16 bytes of outData from 16 bytes of input.
		assertEquals(0, b.Tass_EncAndDecData(1, 1, 1, null, "00", 16, d16, IV, 1, m));
		assertEquals(16, len("outData"));
		m.clear();
		assertEquals(0, b.Tass_EncAndDecData(1, 1, 1, null, "00", 16, d16, IV, 2, m));
		assertEquals(16, len("outData"));
		// A declared length of 15 against 16 bytes of data throws.
		assertThrows(Exception.class, () -> b.Tass_EncAndDecData(1, 1, 1, null, "00", 15, d16, IV, 1, m));

		// data of one block
		ArrayList<String> arr = new ArrayList<String>();
		assertEquals(0, b.Tass_Gen_XOR_Mac(2, 1, null, IV, "0123456789ABCDEF", arr));
		assertEquals(16, arr.get(0).length());
		assertThrows(Exception.class, () -> b.Tass_Gen_XOR_Mac(2, -1, null, IV, "0123456789ABCDEF", arr));

		assertEquals(0, b.Tass_Gen_Normal_Mac(2, 1, null, IV, "0123456789ABC", arr));
		// The list keeps every result, so this second MAC is at index 1; the thrown call above
		// added none.
		assertEquals(16, arr.get(1).length());
		assertThrows(Exception.class, () -> b.Tass_Gen_Normal_Mac(2, 0, null, IV, "0123456789ABC", arr));

		hsm.status = "17";
		assertEquals(17, b.Tass_Accept_key(1, null, KEY_X, "000", "U", m));
		assertEquals(17, m.get("return_code"));
	}

	/** Level 00 and session type 00 take null dispersion and session data, as the checks allow. */
	@Test
	public void nullDispersionAndSessionAtLevel00() throws Exception {
		CmdPac4NewConn_1310 c = new CmdPac4NewConn_1310();
		c.conn("127.0.0.1", hsm.getPort());
		byte[] d16 = "0123456789ABCDEF".getBytes();
		// Null dispersion and session data are accepted at level 00 and session type 00.
		assertEquals(0, c.universalEncrypt_S3("000", 1, null, "00", "00", null, "00", null, "00", d16, IV, m));
		assertEquals(16, len("outData"));
		// the same command as with empty fields, so the same MAC
		assertEquals(0, c.genDataMac_S0("01", "0", "001", 1, null, "00", "", "00", "", "00", 16, d16, IV, m));
		String mac = new String((byte[]) m.get("return_mac"));
		assertEquals(0, c.genDataMac_S0("01", "0", "001", 1, null, "00", null, "00", null, "00", 16, d16, IV, m));
		// Null and empty fields must build the same command, shown by equal MACs.
		assertEquals(mac, new String((byte[]) m.get("return_mac")));
	}

	/** A MAC over one 16-character block depends on that block. */
	@Test
	public void oneBlockMacCoversTheBlock() throws Exception {
		BankApi b = new BankApi();
		b.connHSM("127.0.0.1", hsm.getPort());
		ArrayList<String> arr = new ArrayList<String>();
		assertEquals(0, b.Tass_Gen_XOR_Mac(2, 1, null, IV, "0123456789ABCDEF", arr));
		assertEquals(0, b.Tass_Gen_XOR_Mac(2, 1, null, IV, "FEDCBA9876543210", arr));
		assertEquals(0, b.Tass_Gen_Normal_Mac(2, 1, null, IV, "0123456789ABCDEF", arr));
		assertEquals(0, b.Tass_Gen_Normal_Mac(2, 1, null, IV, "FEDCBA9876543210", arr));
		// Different blocks under the same key and IV must give different MACs, for both methods.
		assertNotEquals(arr.get(0), arr.get(1));
		assertNotEquals(arr.get(2), arr.get(3));
	}

	/** conn.Socket and conn.BaseAPI read the whole reply, in two pieces and over 4096 bytes. */
	@Test
	public void connReadsTheWholeReply() throws Exception {
		Socket s = new Socket();
		// The socket must return the reply without its frame, whole.
		s.connect("127.0.0.1", serveOnce(frame("ND000123456789ABCDEF"), 6));
		assertEquals("ND000123456789ABCDEF", new String(s.hsmSocketRun(frame("NC"))));
		BaseAPI.getInstance();
		BaseAPI b = new BaseAPI();
		b.setIP("127.0.0.1");
		b.setPort(serveOnce(frame("ND000123456789ABCDEF"), 6));
		assertEquals("ND000123456789ABCDEF", new String(b.hsmBufferExchange("NC".getBytes(), "ND".getBytes())));
		// 5000 A characters after ND00 make a 5004-byte reply, more than one 4096-byte read holds.
		String big = "ND00" + new String(new char[5000]).replace('\0', 'A');
		b.setPort(serveOnce(frame(big), 5006));
		assertEquals(big, new String(b.hsmBufferExchange("NC".getBytes(), "ND".getBytes())));
	}

	@Test
	public void connSocketResetFailureThrows() throws Exception {
		// Stopped first, so nothing accepts on that port and reset must throw.
		hsm.stop();
		final Socket s = new Socket();
		assertThrows(Exception.class, () -> s.reset("127.0.0.1", hsm.getPort()));
	}
}
