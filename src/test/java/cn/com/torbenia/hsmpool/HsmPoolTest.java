package cn.com.torbenia.hsmpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.Communication.nowUse.HsmPool;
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
}
