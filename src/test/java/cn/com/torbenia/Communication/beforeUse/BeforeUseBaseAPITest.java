/*
 * Runs BaseAPI end to end against local StandInHsm servers. Each test builds ini text from head()
 * and entry(), loads it either from a file or as Properties, and then issues raw
 * BaseCmd/BaseCmdAll calls or the named commands. The test object writes to a server's status
 * field to change its replies. Every finally block closes the pooled sockets through close() and
 * stops each server.
 */
package cn.com.torbenia.Communication.beforeUse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.LogManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.torbenia.StandInCase;
import hsmstandin.StandInHsm;

/**
 * beforeUse.BaseAPI against the HSM stand-in: connections, failover and the check timer, raw
 * calls, its own commands and the test1310 load run.
 */
public class BeforeUseBaseAPITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test passes as ciphers the number of entry() blocks it appends. rcctime is 0 everywhere
	 * except the failover test, which uses 1.
	 */
	private static String head(int ciphers, int rcctime) {
		return "ciphers=" + ciphers + "\nrcctime=" + rcctime + "\nDEGUB=0\ntimeouts=5\n";
	}

	/**
	 * Suffixes every key with n, and the tests number their entries from 0. The port is read from
	 * the running server, so the config follows wherever it listens.
	 */
	private static String entry(int n, String host, StandInHsm h, int card, int head, boolean sdlj) {
		return "host" + n + "=" + host + "\nport" + n + "=" + h.getPort() + "\ncard" + n + "=" + card
				+ "\nsocketliveexpire" + n + "=100\nsockettimeout" + n + "=5\nhead" + n + "=" + head
				+ "\nSDLJ" + n + "=" + sdlj + "\n";
	}

	private static Properties props(String text) throws Exception {
		Properties p = new Properties();
		p.load(new StringReader(text));
		return p;
	}

	/** The replies of one raw NC call, as text. */
	private static ArrayList<String> nc(BaseAPI ba, boolean all, int expectRc) {
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		// Sends NC and expects the ND reply prefix. The tests show that BaseCmd with false yields
		// one reply, while BaseCmdAll yields one reply per HSM.
		assertEquals(expectRc, all ? ba.BaseCmdAll(false, "NC".getBytes(), 0, 2, "ND".getBytes(), r)
				: ba.BaseCmd(false, "NC".getBytes(), 0, 2, "ND".getBytes(), r));
		ArrayList<String> s = new ArrayList<String>();
		// Replies are decoded with the platform default charset, which is enough for the ASCII
		// codes checked here.
		for (byte[] b : r)
			s.add(new String(b));
		return s;
	}

	/**
	 * Finds the entry by port rather than by list position, since the tests identify their servers
	 * by StandInHsm instance.
	 */
	private static HSMTable table(BaseAPI ba, StandInHsm h) {
		for (Object o : ba.hsmTable)
			if (((HSMTable) o).port == h.getPort())
				return (HSMTable) o;
		throw new AssertionError("no entry for port " + h.getPort());
	}

	/** Closes the pooled connections. */
	private static void close(BaseAPI ba) throws Exception {
		if (ba == null)
			return;
		// Both the p and o lists of every pool are closed, so no client socket is left open on the
		// servers that the finally blocks stop next.
		for (Object o : ba.hsmTable) {
			SPool sp = ((HSMTable) o).poolhd;
			for (Object s : sp.p)
				((SocketEx) s).hsmSocket.close();
			for (Object s : sp.o)
				((SocketEx) s).hsmSocket.close();
		}
	}

	@Test
	public void connectsByPathAndByPropertiesPooledShortAndWithHead() throws Exception {
		StandInHsm h = StandInHsm.start(0, 8);
		BaseAPI a = null, b = null;
		String dir = tmp.getRoot().getPath() + File.separator;
		try {
			// The logger from InitLogger writes MAVSJJ1310.log into the temporary folder, and the
			// check below reads that file for the init success text.
			a = new BaseAPI(BaseAPI.InitLogger(dir, 1), StandInCase.ini(tmp.getRoot(), "hsm.ini",
					head(1, 0) + entry(0, "127.0.0.1", h, 2, 8, false)));
			ArrayList<String> r = nc(a, false, 0);
			assertEquals(1, r.size());
			assertTrue(r.get(0).matches("ND00[0-9A-F]{16}"));
			assertTrue(new String(Files.readAllBytes(new File(dir, "MAVSJJ1310.log").toPath())).contains("初始化成功"));

			// A second instance against the same server, with a null logger, Properties instead of
			// a file, card 1 and SDLJ true.
			b = new BaseAPI(null, props(head(1, 0) + entry(0, "127.0.0.1", h, 1, 8, true)));
			assertTrue(nc(b, false, 0).get(0).matches("ND00[0-9A-F]{16}"));
			try {
				// Only timeouts changes, to 0. The constructor still rejects it with the
				// ciphers/rcctime message, so the assertion pins that exact text.
				new BaseAPI(null, props(head(1, 0).replace("timeouts=5", "timeouts=0") + entry(0, "127.0.0.1", h, 1, 8, true)));
				fail();
			} catch (Exception e) {
				assertEquals("ciphers or rcctime error ...", e.getMessage());
			}
		} finally {
			close(a);
			close(b);
			h.stop();
			// Resets log4j so the appender set up by InitLogger does not carry over into later
			// tests.
			LogManager.resetConfiguration();
		}
	}

	@Test
	public void failsOverToTheLiveHsmAndTheCheckTimerBringsTheOtherBack() throws Exception {
		StandInHsm h0 = StandInHsm.start(0, 0), h1 = StandInHsm.start(0, 0);
		BaseAPI ba = null;
		try {
			// rcctime is 1 here so that the check timer can revive h1 within the 10 s wait below.
			ba = new BaseAPI(null, props(head(2, 1) + entry(0, "127.0.0.1", h0, 1, 0, false)
					+ entry(1, "localhost", h1, 1, 0, false)));
			HSMTable t1 = table(ba, h1);
			int port1 = h1.getPort();
			// h1 goes down: it stops listening and its pooled connection breaks
			h1.stop();
			((SocketEx) t1.poolhd.p.get(0)).hsmSocket.close();
			// the order alternates per call, so one of the two calls tries h1 first
			for (int i = 0; i < 2; i++)
				assertTrue(nc(ba, false, 0).get(0).startsWith("ND00"));
			// Both calls above succeeded through h0 while h1's entry was left at status 3.
			assertEquals(3, t1.status);
			nc(ba, true, 1); // BaseCmdAll refuses while one HSM is down

			// Restarted on the same port, so the existing table entry, matched by that port,
			// reaches it again. Status 45 lets h1's replies be told apart from h0's 00.
			h1 = StandInHsm.start(port1, 0);
			h1.status = "45";
			// first check 5 s after init, then every rcctime s; it revives an HSM down for over 5 s
			for (long end = System.currentTimeMillis() + 10000; t1.status != 0 && System.currentTimeMillis() < end;)
				Thread.sleep(200);
			assertEquals(0, t1.status);
			TreeSet<String> seen = new TreeSet<String>();
			for (int i = 0; i < 2; i++)
				seen.add(nc(ba, false, 0).get(0).substring(0, 4));
			// Seeing both prefixes across two calls shows h1 is serving again, not only h0.
			assertEquals("[ND00, ND45]", seen.toString());
		} finally {
			close(ba);
			h0.stop();
			h1.stop();
		}
	}

	@Test
	public void rawCallsReachOneOrEveryHsm() throws Exception {
		// The second start argument of each server matches the head value of its entry: 4 for h0
		// and 0 for h1.
		StandInHsm h0 = StandInHsm.start(0, 4), h1 = StandInHsm.start(0, 0);
		h1.status = "45";
		BaseAPI ba = null;
		try {
			ba = new BaseAPI(null, props(head(2, 0) + entry(0, "127.0.0.1", h0, 2, 4, false)
					+ entry(1, "localhost", h1, 1, 0, true)));
			assertEquals(1, nc(ba, false, 0).size());
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// With true, BaseCmd reaches every HSM, so r holds one reply from each; the TreeSet
			// makes the comparison ignore their order.
			assertEquals(0, ba.BaseCmd(true, "NC".getBytes(), 0, 2, "ND".getBytes(), r));
			TreeSet<String> seen = new TreeSet<String>();
			for (byte[] b : r)
				seen.add(new String(b, 0, 4));
			assertEquals("[ND00, ND45]", seen.toString());
			seen.clear();
			for (String s : nc(ba, true, 0))
				seen.add(s.substring(0, 4));
			assertEquals("[ND00, ND45]", seen.toString());
			// a wrong reply code expected: BaseCmdAll reports an HSM error
			assertEquals(3, ba.BaseCmdAll(false, "NC".getBytes(), 0, 2, "NX".getBytes(), new ArrayList<byte[]>()));
		} finally {
			close(ba);
			h0.stop();
			h1.stop();
		}
	}

	private static final String KMC = "FB1EBAD4D27986591CDD805C09C6E5AC";

	/**
	 * Builds the key with flag X, type 011 and the KMC value as given.
	 */
	private static SJJ1310LKKey kmc() {
		return new SJJ1310LKKey("X", "011", KMC);
	}

	/** Status "00:…" and each named key of the given width. */
	private static void ok(Map<String, String> r, Object... keyWidth) {
		assertTrue(r.toString(), r.get("status").startsWith("00:"));
		for (int i = 0; i < keyWidth.length; i += 2)
			assertEquals(keyWidth[i].toString(), keyWidth[i + 1], r.get(keyWidth[i]).length());
	}

	private static void st(String code, Map<String, String> r) {
		// The ':' is part of the match, so a code such as 98 can't also match a longer code that
		// starts with 98.
		assertTrue(r.toString(), r.get("status").startsWith(code + ":"));
	}

	@Test
	public void ownCommandsReturnTheirFields() throws Exception {
		StandInHsm h = StandInHsm.start(0, 0);
		BaseAPI ba = null;
		try {
			ba = new BaseAPI(null, props(head(1, 0) + entry(0, "127.0.0.1", h, 2, 0, false)));
			String f = "010203040506";
			// Pairs index -1 with a key value. The next call pairs indexes 3 and 5 with null keys,
			// and the three calls after it mix these forms and expect statuses 97, 95 and 94.
			ok(ba.CSKmcDcFXSKmc3Kpmy_G1(0, -1, "X", KMC, -1, "X", KMC, f, 1), "IssueKencK", 32, "IssueKencV", 16,
					"IssueKmacK", 32, "IssueKmacV", 16, "IssueKdekK", 32, "IssueKdekV", 16);
			ok(ba.CSKmcDcFXSKmc3Kpmy_G1(1, 3, null, null, 5, null, null, f, 1), "IssueKdekV", 16);
			st("97", ba.CSKmcDcFXSKmc3Kpmy_G1(0, 0, "X", KMC, -1, "X", KMC, f, 1));
			st("95", ba.CSKmcDcFXSKmc3Kpmy_G1(0, -1, "X", null, 5, "X", KMC, f, 1));
			st("94", ba.CSKmcDcFXSKmc3Kpmy_G1(0, 3, "X", null, -1, "X", null, f, 1));

			SJJ1310LKKey[] ex = { new SJJ1310LKKey("X", "109", "84BE3F9DF32844D77B60C89583EBC6B2"),
					new SJJ1310LKKey("R", "109", "8DBD3678578715FF669C473B64EDDA3E"), new SJJ1310LKKey(7) };
			// ex[2] is built from a number, so its KeyType is set here to the 109 that the other
			// two entries carry.
			ex[2].KeyType = "109";
			ok(ba.KdekDcDthhmy_G2(0, kmc(), f, 1, 2, 1, "1234567890123456EDCBA9876FEDCBA9", ex), "mwk", 32,
					"zmyjy0", 16, "zmyjy1", 16, "zmyjy2", 16);
			// Each command below is called once with a first argument that succeeds and once with
			// another value that yields status 98.
			st("98", ba.KdekDcDthhmy_G2(2, kmc(), f, 1, 2, 1, "", ex));
			ok(ba.KdekJmmgsj_G3(0, kmc(), f, 1, f, 1), "mwsj", 32);
			st("98", ba.KdekJmmgsj_G3(2, kmc(), f, 1, f, 1));
			ok(ba.SencJm_G4(1, new SJJ1310LKKey(9), f, 1, f, 1), "jmsj", 32);
			st("98", ba.SencJm_G4(2, kmc(), f, 1, f, 1));
			ok(ba.SencJsCMAC_G5(3, kmc(), f, 1, f, 1, 1, "1234567812345678"), "MAC", 16);
			st("98", ba.SencJsCMAC_G5(0, kmc(), f, 1, f, 1, 1, "1234567812345678"));
			ok(ba.SrmacJsRMAC_G6(1, kmc(), f, 1, f, 1, 1, "1234567812345678", "28B21F67F75D1908"));
			st("98", ba.SrmacJsRMAC_G6(0, kmc(), f, 1, f, 1, 1, "1234567812345678", "28B21F67F75D1908"));
			ok(ba.Wbrz_G7(kmc(), f, "0102030405060708", "00010A0B0C0D0E0F", "58031BFBC8D51290"), "zjrzmw", 16);

			String[] none = {};
			ok(ba.BhmyJmDcmyTY_SH(0, new SJJ1310LKKey("P", "109", "76298B89E695BC15036ADC0897419C5F"), none, 0, "",
					kmc(), new String[] { "00112233445566778899AABBCCDDEEFF" }, "0102030405"), "mwk", 32, "jyz", 16);
			st("98", ba.BhmyJmDcmyTY_SH(2, kmc(), none, 0, "", kmc(), none, "01"));
			ok(ba.TysjMAC_S0(3, 8, new SJJ1310LKKey("X", "000", "801617441513A2F135AB14EAAD1069DF"), none, 0, "", 1,
					"abcdefghijklmnopqrstuvwxyz", "0000000000000000"), "mwk", 16);
			st("98", ba.TysjMAC_S0(0, 8, kmc(), none, 0, "", 1, "ab", "0000000000000000"));
			Map<String, String> s3 = ba.Tysjjm_S3(1, new SJJ1310LKKey("R", "109", "8DBD3678578715FF669C473B64EDDA3E"),
					none, 0, "", 1, "abcdefghijklmnopqrstuvwxyz", "00000000000000000000000000000000");
			ok(s3, "mwk", 32);
			// Unlike the uppercase hex that GetHSMInfo returns, S3 returns mwk as lowercase hex.
			assertTrue(s3.get("mwk").matches("[0-9a-f]{32}"));
			st("98", ba.Tysjjm_S3(2, kmc(), none, 0, "", 1, "ab", ""));
			assertTrue(ba.GetHSMInfo().matches("[0-9A-F]{16}"));

			// statuses from the HSM: G7 reads R-MAC after 01, G3 maps 45
			h.status = "01";
			Map<String, String> g7 = ba.Wbrz_G7(kmc(), f, "0102030405060708", "00010A0B0C0D0E0F", "58031BFBC8D51290");
			st("01", g7);
			// Under status 01, G7 still puts an R-MAC key in the map, holding an empty string.
			assertEquals("", g7.get("R-MAC"));
			h.status = "45";
			st("45", ba.KdekJmmgsj_G3(0, kmc(), f, 1, f, 1));
			// Under status 45, GetHSMInfo returns an empty string instead of throwing.
			assertEquals("", ba.GetHSMInfo());
		} finally {
			close(ba);
			h.stop();
		}
	}

	/**
	 * Runs the test1310 workers as its main does, then if asked its test2 (XXTets three times; a
	 * warm run takes under a second), and returns what they printed.
	 */
	private static String rounds(BaseAPI ba, int threads, int lp, boolean xx) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The workers' printed lines go into a buffer so they can be counted. System.out is
		// restored in finally, even when a join assertion fails.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			test1310[] ts = new test1310[threads];
			for (int i = 0; i < threads; i++) {
				ts[i] = new test1310(ba, lp);
				ts[i].start();
			}
			test1310.st = 1;
			// This extra thread, built with -1, is never joined; only the workers are waited on.
			new test1310(ba, -1).start();
			for (test1310 t : ts) {
				t.join(60000);
				// Each worker gets 60 s, and one still alive after that fails the test instead of
				// hanging it.
				assertTrue(!t.isAlive());
			}
			if (xx)
				new test1310(ba, 1).test2();
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	private static int count(String s, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so the count stays right when s
		// ends with part. For example, "a-b-" split on "-" gives 3 pieces, a count of 2.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void test1310RoundsAndXXTetsRunToTheirEnd() throws Exception {
		StandInHsm h = StandInHsm.start(0, 0);
		BaseAPI ba = null;
		try {
			ba = new BaseAPI(null, props(head(1, 0) + entry(0, "127.0.0.1", h, 2, 0, false)));
			// SDLJ is switched on the live table entry, so both rounds reuse one BaseAPI and its
			// pool.
			for (boolean sdlj : new boolean[] { false, true }) {
				((HSMTable) ba.hsmTable.get(0)).SDLJ = sdlj;
				String out = rounds(ba, 2, 3, !sdlj);
				// No "-----Thread[" line appears while the server answers 00, and each of the two
				// workers with lp 3 prints one "3--Thread[" line.
				assertEquals(out, 0, count(out, "-----Thread["));
				assertEquals(2, count(out, "3--Thread["));
				// XXTets runs only in the SDLJ false round, which is why 时间差[ appears there three
				// times and not at all in the other round.
				assertEquals(sdlj ? 0 : 3, count(out, "时间差["));
			}
			// every step fails on an HSM status and the round still goes on to its end
			h.status = "45";
			String out = rounds(ba, 1, 1, false);
			// A single worker with one loop prints seven "-----Thread[" lines under status 45 and
			// still reaches its "1--Thread[" line.
			assertEquals(7, count(out, "-----Thread["));
			assertEquals(1, count(out, "1--Thread["));
		} finally {
			close(ba);
			h.stop();
		}
	}

	/** A 3DES key name takes the 3-DES tag X. */
	@Test
	public void desedeMapsToX() {
		// TagKey is static, so this check needs neither a server nor a BaseAPI instance.
		assertEquals("X", BaseAPI.TagKey.get("DESede"));
	}
}
