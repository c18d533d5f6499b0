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
import cn.com.torbenia.StandInStartTest;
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
		BaseAPI api = BaseAPI.getInstance(StandInStartTest.ini(tmp.getRoot(), "t.ini", "host=127.0.0.1\nport=" + hsm.getPort()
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
	public void defaultIniOfWorkingDirectory() throws Exception {
		// The shipped ./tasshsm.ini has log=1 and LogPath=./, so the logger writes here.
		File log = new File("HsmComm-" + pid() + ".log");
		try {
			BaseAPI.getInstance(null);
			assertTrue(read(log).contains("Log for HsmComm Starting..."));
			assertTrue(read(log).contains("IP = [127.0.0.1], Port = [8018], Timeout = [5]"));
			log.delete();
			// a path that can't be read falls back to the same file
			clearInstance();
			BaseAPI.getInstance(new File(tmp.getRoot(), "missing.ini").getPath());
			assertTrue(read(log).contains("IP = [127.0.0.1], Port = [8018], Timeout = [5]"));
		} finally {
			log.delete();
		}
	}
}
