package cn.com.torbenia.nowuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.Communication.nowUse.BaseAPI;

/**
 * nowUse.BaseAPI: the three exchanges against the stand-in, and the default tasshsm.ini of the
 * working directory. getInstance keeps one static instance for the JVM, so each test clears it
 * before and after.
 */
public class NowUseBaseAPITest extends StandInCase {

	static void clearInstance() throws Exception {
		Field f = BaseAPI.class.getDeclaredField("Instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	static String pid() {
		String n = ManagementFactory.getRuntimeMXBean().getName();
		return n.substring(0, n.indexOf('@'));
	}

	@Before
	public void setUp() throws Exception {
		clearInstance();
	}

	@After
	public void tearDown() throws Exception {
		clearInstance();
	}

	@Test
	public void exchangesABC() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		BaseAPI api = BaseAPI.getInstance(StandInCase.ini(tmp.getRoot(), "t.ini", "host=127.0.0.1\nport=" + hsm.getPort()
				+ "\ntimeout=5\nlog=1\nLogPath=" + dir + "\n"));
		ArrayList<byte[]> re = new ArrayList<byte[]>();
		// A: the whole reply from the reply code on
		assertEquals(0, api.TCP_CommunicateHsm_A("NC".getBytes(), re));
		String a = new String(re.get(0), "ISO-8859-1");
		assertEquals(4 + 16, a.length());
		assertTrue(a, a.matches("ND00[0-9A-F]{16}"));
		// B: only the data
		assertEquals(0, api.TCP_CommunicateHsm_B("CR0008".getBytes(), re));
		assertEquals(8, re.get(1).length);
		// C: the reply unchecked
		assertEquals(0, api.TCP_CommunicateHsm_C("BA123456123456789012".getBytes(), re));
		assertTrue(new String(re.get(2), "ISO-8859-1").matches("BB00[0-9A-F]{16}"));

		hsm.status = "17";
		assertEquals(17, api.TCP_CommunicateHsm_A("NC".getBytes(), re));
		assertEquals(17, api.TCP_CommunicateHsm_B("NC".getBytes(), re));
		assertEquals(0, api.TCP_CommunicateHsm_C("NC".getBytes(), re));
		assertEquals("ND17", new String(re.get(3), "ISO-8859-1"));

		assertEquals(-1, api.TCP_CommunicateHsm_A(new byte[0], re));
		assertTrue(read(new File(dir + "HsmComm-" + pid() + ".log"))
				.contains(" error hsmBufferExchange - Data to be transmitted can not be empty!"));
	}

	@Test
	public void refusedConnectIsLogged() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		hsm.stop();
		BaseAPI api = BaseAPI.getInstance(ini(tmp.getRoot(), "t.ini", "host=127.0.0.1\nport=" + hsm.getPort()
				+ "\ntimeout=5\nlog=1\nLogPath=" + dir + "\n"));
		assertEquals(-1, api.TCP_CommunicateHsm_A("NC".getBytes(), new ArrayList<byte[]>()));
		assertTrue(read(new File(dir + "HsmComm-" + pid() + ".log")).contains("hsmtogo_short - failed to create socket!"));
	}

	/** Run in a child JVM: getInstance with the path given (none: null), then one NC exchange. */
	public static void main(String[] args) throws Exception {
		ArrayList<byte[]> re = new ArrayList<byte[]>();
		int rc = BaseAPI.getInstance(args.length > 0 ? args[0] : null).TCP_CommunicateHsm_A("NC".getBytes(), re);
		System.out.println("NC: " + (rc == 0 ? new String(re.get(0)) : "error " + rc));
	}

	@Test
	public void defaultIniOfWorkingDirectory() throws Exception {
		File dir = tmp.getRoot();
		ini(dir, "tasshsm.ini", "host=127.0.0.1\nport=" + hsm.getPort() + "\ntimeout=5\nlog=1\nLogPath=./\n");
		// null, and a path that can't be read, both fall back to ./tasshsm.ini
		for (String[] args : new String[][] { {}, { "missing.ini" } })
			assertTrue(runMain(dir, NowUseBaseAPITest.class, args).matches("(?s).*NC: ND00[0-9A-F]{16}\n.*"));
		int logs = 0;
		for (File f : dir.listFiles())
			if (f.getName().matches("HsmComm-\\d+\\.log")) {
				assertTrue(read(f).contains("IP = [127.0.0.1], Port = [" + hsm.getPort() + "], Timeout = [5]"));
				logs++;
			}
		assertEquals(2, logs);
	}

	/** The whole reply is read, when it comes in two pieces and when it is over 4096 bytes. */
	@Test
	public void readsTheWholeReply() throws Exception {
		String big = "ND00" + new String(new char[5000]).replace('\0', 'A');
		for (String reply : new String[] { "ND000123456789ABCDEF", big }) {
			clearInstance();
			BaseAPI api = BaseAPI.getInstance(ini(tmp.getRoot(), "t.ini", "host=127.0.0.1\nport="
					+ serveOnce(frame(reply), 6) + "\ntimeout=5\nlog=0\n"));
			ArrayList<byte[]> re = new ArrayList<byte[]>();
			assertEquals(0, api.TCP_CommunicateHsm_A("NC".getBytes(), re));
			assertEquals(reply, new String(re.get(0)));
		}
	}

	/** Run in a child JVM by classpathIniOnly: getInstance(null), then an NC and an empty exchange. */
	public static class EmptyCall {
		public static void main(String[] args) throws Exception {
			BaseAPI api = BaseAPI.getInstance(null);
			ArrayList<byte[]> re = new ArrayList<byte[]>();
			System.out.println("NC " + api.TCP_CommunicateHsm_A("NC".getBytes(), re) + ", empty " + api.TCP_CommunicateHsm_A(new byte[0], re));
		}
	}

	@Test
	public void classpathIniOnly() throws Exception {
		File cp = tmp.newFolder("cp"), wd = tmp.newFolder("wd"), out = new File(wd, "out.txt");
		ini(cp, "tasshsm.ini", "host=127.0.0.1\nport=" + hsm.getPort() + "\ntimeout=5\nlog=1\nLogPath=" + cp + "/\n");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp + File.pathSeparator
				+ System.getProperty("java.class.path"), EmptyCall.class.getName()).directory(wd)
				.redirectErrorStream(true).redirectOutput(out).start().waitFor();
		String s = read(out);
		assertTrue(s, s.contains("NC 0, empty -1"));
		// the logger took its level and LogPath from the classpath file
		File[] logs = cp.listFiles((d, n) -> n.matches("HsmComm-\\d+\\.log"));
		assertEquals(1, logs.length);
		assertTrue(read(logs[0]).contains("Data to be transmitted can not be empty!"));
	}
}
