package cn.com.torbenia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import cn.com.torbenia.baseCmdPac.CmdPac_140513;
import cn.com.torbenia.baseCmdPac.CmdPac_1310;

/**
 * Both connection paths of CmdTest against the HSM stand-in: CmdPac_1310 over beforeUse.BaseAPI
 * and CmdPac_140513 over HsmPool.
 */
public class StandInStartTest extends StandInCase {

	@Test
	public void bothProgramPathsAreAnswered() throws Exception {
		CmdPac_1310 c = new CmdPac_1310();
		c.initHSMByPath(ini(tmp.getRoot(), "hsm1310.ini", "ciphers=1\nrcctime=0\nDEGUB=0\ntimeouts=5\nhost0=127.0.0.1\nport0="
				+ hsm.getPort() + "\ncard0=1\nsocketliveexpire0=10\nsockettimeout0=5\nhead0=0\nSDLJ0=false\n"));
		Map<String, Object> ret = new HashMap<String, Object>();
		assertEquals(0, c.GenerateRandom(24, ret));
		assertEquals(24, ((byte[]) ret.get("return_random")).length);

		String log = tmp.getRoot().getPath() + "/";
		CmdPac_140513 c2 = new CmdPac_140513(ini(tmp.getRoot(), "hsm.ini", "worktype=3\nhsmnumber=1\nlinknumber=1\ntimeout=5\nhost1=127.0.0.1\nport1="
				+ hsm.getPort() + "\nlogsw=error\nlogpath=" + log + "\n"));
		ArrayList<String> arr = new ArrayList<String>();
		assertEquals(0, c2.BA_encryptPin("123456", "123456789012", arr));
		assertEquals(16, arr.get(0).length());
	}
}
