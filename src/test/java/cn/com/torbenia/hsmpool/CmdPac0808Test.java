/*
 * Sends CmdPac_0808's four commands to the StandInHsm started for this test, and uses a
 * CmdPac_140513 built from the same ini as a reference for KW and U0. The 0808 KW result equals
 * the characters given by the hex string that the 140513 client returns. U0 results match as plain
 * strings. UB is called with last argument 1 and then 0, adding an 8- and then a 16-character
 * result to arr. The refused-status check comes last, and StandInCase stops this server after the
 * test, so the "17" status does not leak into other tests.
 */
package cn.com.torbenia.hsmpool;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.Tools.Form;
import cn.com.torbenia.baseCmdPac.CmdPac_0808;
import cn.com.torbenia.baseCmdPac.CmdPac_140513;

/**
 * The four commands of CmdPac_0808. KW and U0 send the same request as CmdPac_140513's, so the
 * stand-in's answer to both is the same.
 */
public class CmdPac0808Test extends StandInCase {

	@Test
	public void fourCommands() throws Exception {
		String ini = StandInCase.ini(tmp.getRoot(), "hsm.ini", "worktype=1\nhsmnumber=1\nlinknumber=1\ntimeout=5\nhost1=127.0.0.1\nport1="
				+ hsm.getPort() + "\nlogsw=error\nlogpath=" + tmp.getRoot().getPath() + "/\n");
		CmdPac_0808 c = new CmdPac_0808(ini);
		CmdPac_140513 later = new CmdPac_140513(ini);
		ArrayList<String> arr = new ArrayList<String>(), ref = new ArrayList<String>();
		String key = "K0085", pan = "1234567890123456", atc = "1234";
		byte[] data = "12345678".getBytes();

		assertEquals(0, c._BA_EncPin("123456", "123456789012", arr));
		assertEquals(16, arr.get(0).length());

		arr.clear();
		assertEquals(0, c.KW_VeriARQC(key, pan, atc, 8, data, "1234567812345678", "3030", arr));
		assertEquals(0, later.KW_VeriARQC(key, pan.getBytes(), atc.getBytes(), 8, data, "1234567812345678".getBytes(), "3030".getBytes(), ref));
		assertEquals(16, ref.get(0).length());
		// ref holds 16 hex characters, and arr holds the 8-character string they encode.
		assertEquals(new String(Form.hexStringToByte(ref.get(0))), arr.get(0));

		arr.clear();
		ref.clear();
		assertEquals(0, c.U0_encryptScript(key, pan, atc, 8, data, arr));
		assertEquals(0, later.U0_encryptScript(key, pan.getBytes(), atc.getBytes(), 8, data, ref));
		assertEquals(32, arr.get(0).length());
		assertEquals(ref.get(0), arr.get(0));

		arr.clear();
		assertEquals(0, c.UB_genScriptMAC(key, 0, "", "", 1, "0000000000000000", 8, "12345678", 1, arr));
		assertEquals(0, c.UB_genScriptMAC(key, 0, "", "", 1, "0000000000000000", 8, "12345678", 0, arr));
		assertEquals(8, arr.get(0).length());
		assertEquals(16, arr.get(1).length());

		// a request the HSM refuses comes back as its status
		hsm.status = "17";
		assertEquals(17, c._BA_EncPin("123456", "123456789012", arr));
	}
}
