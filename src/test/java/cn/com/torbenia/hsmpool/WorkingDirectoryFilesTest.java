package cn.com.torbenia.hsmpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.Communication.beforeUse.test1310;
import cn.com.torbenia.Communication.nowUse.HsmPool;
import cn.com.torbenia.baseCmdPac.CmdTest;

/**
 * What reads files of the working directory: new HsmPool(null) with ./cacipher.ini, the CmdTest
 * demo with ./configFiles/hsm.ini and ./hsm.ini, and test1310 with ./d:\hsm.ini. Each runs in a
 * child JVM whose working directory is a temp folder holding those files, pointed at a stand-in on
 * a free port.
 */
public class WorkingDirectoryFilesTest extends StandInCase {

	/** Run in the child JVM: one CW command through the pool of ./cacipher.ini. */
	public static void main(String[] args) throws Exception {
		ArrayList<byte[]> re = new ArrayList<byte[]>();
		int rc = new HsmPool(null).TCP_CommHsm(1, "CWK0039123456789012;1612123".getBytes(), re);
		System.out.println("CVV: " + (rc == 0 ? new String(re.get(0)) : "error " + rc));
	}

	private String pool() {
		return "worktype=1\nhsmnumber=1\nlinknumber=2\ntimeout=5\nhost1=127.0.0.1\nport1=" + hsm.getPort() + "\nlogsw=error\nlogpath=./\n";
	}

	@Test
	public void defaultPoolReadsCacipherIni() throws Exception {
		StandInCase.ini(tmp.getRoot(), "cacipher.ini", pool());
		assertTrue(runMain(tmp.getRoot(), WorkingDirectoryFilesTest.class).matches("(?s).*CVV: \\d{3}\n.*"));
	}

	private String hsmIni(int rcctime) {
		return "ciphers=1\nrcctime=" + rcctime + "\nDEGUB=0\ntimeouts=5\nhost0=127.0.0.1\nport0=" + hsm.getPort()
				+ "\ncard0=2\nsocketliveexpire0=10\nsockettimeout0=5\nhead0=0\nSDLJ0=false\n";
	}

	/** The check timer of rcctime 2 doesn't keep the program running after its rate line. */
	@Test
	public void test1310EndsByItselfWithTheCheckTimerOn() throws Exception {
		StandInCase.ini(tmp.getRoot(), "d:\\hsm.ini", hsmIni(2));
		String out = runMain(tmp.getRoot(), test1310.class, "1", "false", "2", "2");
		assertTrue(out, out.matches("(?s).*\n4-\\d+-[0-9.]+\n.*"));
	}

	@Test
	public void cmdTestPrintsEveryDemoResult() throws Exception {
		StandInCase.ini(tmp.getRoot(), "hsm.ini", pool());
		StandInCase.ini(tmp.newFolder("configFiles"), "hsm.ini", hsmIni(0));
		String out = runMain(tmp.getRoot(), CmdTest.class);
		// the width of every printed result, in the order of the demo calls (A0 to S3)
		int[] widths = { 33, 33, 16, 16, 6, 16, 16, 16, 16, 16, 33, 33, 6, 16, 16, 16, 16, 3, 16, 16, 16, 64 };
		List<Integer> got = new ArrayList<Integer>();
		for (String line : out.split("\n"))
			if (line.matches(".*(： |: ).*"))
				got.add(line.replaceAll(".*(： |: )", "").trim().length());
		assertEquals(out, Arrays.toString(widths), got.toString());
	}
}
