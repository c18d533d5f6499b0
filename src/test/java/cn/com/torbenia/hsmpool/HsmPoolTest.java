package cn.com.torbenia.hsmpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.Communication.nowUse.HsmPool;
import cn.com.torbenia.Communication.nowUse.Socket;
import cn.com.torbenia.Communication.nowUse.SocketParam;
import cn.com.torbenia.Communication.nowUse.deviceHandle;
import cn.com.torbenia.Communication.nowUse.sessionHandle;
import cn.com.torbenia.Tools.taLogger;
import hsmstandin.StandInHsm;

/** HsmPool in its three work types, each with TCP_CommHsm in its three reply modes. */
public class HsmPoolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInHsm a, b;

	@Before
	public void startHsms() throws Exception {
		a = StandInHsm.start(0, 0);
		b = StandInHsm.start(0, 0);
	}

	@After
	public void stopHsms() throws Exception {
		a.stop();
		b.stop();
	}

	private HsmPool pool(String settings) throws Exception {
		return new HsmPool(StandInCase.ini(tmp.getRoot(), "pool.ini", settings + "\nlinknumber=2\ntimeout=5\nhost1=127.0.0.1\nport1="
				+ a.getPort() + "\nhost2=localhost\nport2=" + b.getPort() + "\nlogsw=error\nlogpath=" + tmp.getRoot().getPath() + "/\n"));
	}

	/** Mode 0 whole reply, mode 1 data only, mode 3 unchecked; status 17 from the HSM; a 1-byte request. */
	private static void modes(HsmPool pool, int shortInput, StandInHsm... hsms) {
		ArrayList<byte[]> re = new ArrayList<byte[]>();
		byte[] cmd = "BA123456F123456789012".getBytes();
		assertEquals(0, pool.TCP_CommHsm(0, cmd, re));
		assertEquals("BB00", new String(re.get(0), 0, 4));
		assertEquals(20, re.get(0).length);
		assertEquals(0, pool.TCP_CommHsm(1, cmd, re));
		assertEquals(16, re.get(0).length);
		assertEquals(0, pool.TCP_CommHsm(3, cmd, re));
		assertEquals(20, re.get(0).length);
		for (StandInHsm h : hsms)
			h.status = "17";
		assertEquals(17, pool.TCP_CommHsm(0, cmd, re));
		assertEquals(17, pool.TCP_CommHsm(1, cmd, re));
		assertEquals(0, pool.TCP_CommHsm(3, cmd, re));
		assertEquals("BB17", new String(re.get(0)));
		for (StandInHsm h : hsms)
			h.status = "00";
		assertEquals(shortInput, pool.TCP_CommHsm(0, new byte[] { 'B' }, re));
	}

	@Test
	public void pooledSessionsOnTwoDevices() throws Exception {
		modes(pool("worktype=1\nhsmnumber=2"), 0x00740000, a, b);
	}

	@Test
	public void secondDeviceDownWhenThePoolIsBuilt() throws Exception {
		b.stop();
		modes(pool("worktype=1\nhsmnumber=2"), 0x00740000, a);
	}

	/** A device that goes down after the pool is built gives an error code, not an exception. */
	@Test
	public void deviceDownAfterThePoolIsBuilt() throws Exception {
		final ServerSocket ss = new ServerSocket(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					java.net.Socket s = ss.accept();
					ss.close();
					s.getInputStream().read(); // the heartbeat
					s.close();
				} catch (Exception e) {
				}
			}
		}).start();
		HsmPool pool = new HsmPool(StandInCase.ini(tmp.getRoot(), "d.ini", "worktype=1\nhsmnumber=1\nlinknumber=1\ntimeout=1\nhost1=127.0.0.1\nport1="
				+ ss.getLocalPort() + "\nlogsw=error\nlogpath=" + tmp.getRoot().getPath() + "/\n"));
		Thread.sleep(1200);
		assertEquals(0x00780002, pool.TCP_CommHsm(0, "NC".getBytes(), new ArrayList<byte[]>()));
	}

	/** When the picked device's stand-in process ends, each call's retry is answered by the other device. */
	@Test
	public void retryMovesToTheOtherDevice() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				StandInHsm.class.getName(), "" + port).redirectErrorStream(true).start();
		try {
			p.getInputStream().read(); // listening
			HsmPool pool = new HsmPool(StandInCase.ini(tmp.getRoot(), "r.ini", "worktype=1\nhsmnumber=2\nlinknumber=2\ntimeout=5\nhost1=127.0.0.1\nport1="
					+ a.getPort() + "\nhost2=127.0.0.1\nport2=" + port + "\nlogsw=error\nlogpath=" + tmp.getRoot().getPath() + "/\n"));
			p.destroy();
			p.waitFor();
			// from the third call on, the stopped device has no session left to give
			for (int i = 0; i < 4; i++)
				assertEquals(0, pool.TCP_CommHsm(0, "NC".getBytes(), new ArrayList<byte[]>()));
		} finally {
			p.destroyForcibly();
		}
	}

	/** A head of random letters, and one given as text, goes before every command and back. */
	@Test
	public void pooledSessionsWithAMessageHead() throws Exception {
		a.stop();
		a = StandInHsm.start(0, 4);
		modes(pool("worktype=1\nhsmnumber=1\nheadleng=4"), 0x00740000, a);
		modes(pool("worktype=1\nhsmnumber=1\nheader=ABCD"), 0x00740000, a);
	}

	@Test
	public void pooledSessionsInEbcdic() throws Exception {
		HsmPool ebcdic = pool("worktype=1\nhsmnumber=1\nencodeType=EBCDIC");
		modes(ebcdic, 0x00740000, a);
		// raw reply bytes come back as the ASCII path gets them for the same request
		byte[] kw = "KW19K0085123456789012345612340812345678;1234567812345678".getBytes();
		ArrayList<byte[]> re = new ArrayList<byte[]>(), ascii = new ArrayList<byte[]>();
		assertEquals(0, ebcdic.TCP_CommHsm(1, kw, re));
		assertEquals(0, pool("worktype=3\nhsmnumber=1").TCP_CommHsm(1, kw, ascii));
		assertEquals(8, re.get(0).length);
		assertArrayEquals(ascii.get(0), re.get(0));
	}

	@Test
	public void longConnection() throws Exception {
		modes(pool("worktype=2\nhsmnumber=1"), 0x00310000, a);
	}

	@Test
	public void shortConnections() throws Exception {
		modes(pool("worktype=3\nhsmnumber=1"), 0x00410000, a);
	}

	@Test
	public void heartbeatKeepsIdleSessionsUsable() throws Exception {
		HsmPool pool = pool("worktype=1\nhsmnumber=1");
		// no new connection can be made from here on, so every call needs a session kept alive
		a.stop();
		Thread.sleep(1300); // the monitor probes one session every 500 ms
		ArrayList<byte[]> re = new ArrayList<byte[]>();
		for (int i = 0; i < 4; i++) {
			assertEquals(0, pool.TCP_CommHsm(1, "NG12345678901272617461".getBytes(), re));
			assertEquals(6, re.get(0).length);
		}
	}

	private static SocketParam param(int port) {
		SocketParam p = new SocketParam();
		p.setIp("127.0.0.1");
		p.setPort(port);
		p.setTimeout(5);
		return p;
	}

	private taLogger log() throws Exception {
		return new taLogger(StandInCase.ini(tmp.getRoot(), "log.ini", "logsw=error\nlogpath=" + tmp.getRoot().getPath() + "/\n"), "t");
	}

	private static int monitors() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("DIAGNOSISdeviceHandle") && t.isAlive())
				n++;
		return n;
	}

	/** A device whose sessions are healthy again is used again; release ends its monitor. */
	@Test
	public void deviceMonitorRecoversAndEndsAtRelease() throws Exception {
		int before = monitors();
		deviceHandle d = new deviceHandle(2, param(a.getPort()), true, log());
		d.canuse = false; // what an outage leaves once the sessions are healthy again
		Thread.sleep(1200);
		sessionHandle s = d.borrow();
		assertNotNull(s);
		d.repay(s);
		d.release();
		Thread.sleep(1200);
		assertEquals(before, monitors());
	}

	/** A reply still short after three reads takes its session out of use. */
	@Test
	public void sessionDroppedAfterAPartialReply() throws Exception {
		final ServerSocket ss = new ServerSocket(0);
		Thread srv = new Thread(new Runnable() {
			public void run() {
				try {
					java.net.Socket s = ss.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					while (true) {
						byte[] f = new byte[in.readUnsignedShort()];
						in.readFully(f);
						if (f.length == 0) { out.write(new byte[] { 0, 4, '0', '0', '0', '0' }); continue; }
						byte[] r = "NH000123456789".getBytes();
						out.write(new byte[] { 0, (byte) r.length });
						for (int i = 0; i < r.length; i += 2) { out.write(r, i, 2); out.flush(); Thread.sleep(100); }
					}
				} catch (Exception e) {
				}
			}
		});
		srv.setDaemon(true);
		srv.start();
		deviceHandle d = new deviceHandle(1, param(ss.getLocalPort()), true, log());
		sessionHandle s = d.borrow();
		assertTrue(0 != s.sndAndRcvCMD(0, "NG1234".getBytes(), new ArrayList<byte[]>()));
		d.repay(s);
		assertNotSame(s, d.borrow());
		ss.close();
	}

	/** A short connection is closed after a reply with the timeout marker. */
	@Test
	public void shortConnectionClosedAfterATimeoutMarker() throws Exception {
		ServerSocket ss = new ServerSocket(0);
		final HsmPool pool = new HsmPool(StandInCase.ini(tmp.getRoot(), "p.ini", "worktype=3\nhsmnumber=1\nlinknumber=1\ntimeout=5\nhost1=127.0.0.1\nport1="
				+ ss.getLocalPort() + "\nlogsw=error\nlogpath=" + tmp.getRoot().getPath() + "/\n"));
		new Thread(new Runnable() { public void run() { pool.TCP_CommHsm(1, "NC".getBytes(), new ArrayList<byte[]>()); } }).start();
		java.net.Socket s = ss.accept();
		new DataInputStream(s.getInputStream()).readFully(new byte[4]);
		s.getOutputStream().write(new byte[] { 0, (byte) 0xFF });
		s.setSoTimeout(2000);
		try {
			s.getInputStream().read();
		} catch (SocketTimeoutException e) {
			fail("the client left the connection open");
		} catch (java.net.SocketException e) {
		}
		ss.close();
	}

	@Test(expected = Exception.class)
	public void resetToADownDeviceThrows() throws Exception {
		SocketParam p = param(a.getPort());
		a.stop();
		new Socket().reset(p);
	}

	@Test
	public void int2hexPadsWithZeroDigits() {
		assertArrayEquals("00FF".getBytes(), HsmPool.int2hex(255, 4));
	}
}
