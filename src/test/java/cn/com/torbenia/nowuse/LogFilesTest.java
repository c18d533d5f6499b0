/*
 * Writes through three loggers and reads their files back to check which levels are written, the
 * wording of each line and the hex layout of buffer dumps. Settings come from ini files written to
 * a temporary folder; one test runs main in a child JVM so the loggers look for their files in
 * that folder as the working directory. The pid and read helpers come from NowUseBaseAPITest.
 */
package cn.com.torbenia.nowuse;

import static cn.com.torbenia.nowuse.NowUseBaseAPITest.pid;
import static cn.com.torbenia.nowuse.NowUseBaseAPITest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.com.torbenia.StandInCase;
import cn.com.torbenia.Tools.taLogger;

/**
 * The log files of conn.AppendToFile, nowUse.AppendToFile and taLogger, read back. AppendToFile
 * reads the "log" level again on every call, so a changed file shows at the next call.
 */
public class LogFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * 17 bytes, 0x0A and 0xFF then 15 zeros, one more than a 16-byte dump line holds.
	 */
	static final byte[] BUF = new byte[17];
	static {
		BUF[0] = 0x0A;
		BUF[1] = (byte) 0xFF;
	}
	/**
	 * Expected dump of BUF: 0A FF plus fourteen 00 fill the first line with 16 bytes, and the 17th
	 * byte stands alone on a second line, each line ending in a space.
	 */
	static final String DUMP = "0A FF" + new String(new char[14]).replace("\0", " 00") + " \n00 \n";

	@Test
	public void appendToFileLevelsDumpsAndReload() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		String ini = StandInCase.ini(tmp.getRoot(), "a.ini", "log=2\nLogPath=" + dir + "\n");
		cn.com.torbenia.Communication.conn.AppendToFile c = new cn.com.torbenia.Communication.conn.AppendToFile(ini, "connLog", "cfg");
		cn.com.torbenia.Communication.nowUse.AppendToFile n = new cn.com.torbenia.Communication.nowUse.AppendToFile(ini, "nowLog", "cfg");
		// Directory, given name, a dash, this process id and .log.
		assertEquals(dir + "connLog-" + pid() + ".log", c.logfile);
		assertEquals(dir + "nowLog-" + pid() + ".log", n.logfile);
		// At log=2 levels 1 and 2 are written as error and warn; level 3, debug, is not.
		for (int l = 1; l <= 3; l++) {
			c.DebugMessage(l, c.logfile, "m" + l);
			n.DebugMessage(l, n.logfile, "m" + l);
		}
		c.TraceBuffer(c.logfile, BUF, "dump");
		n.TraceBuffer(n.logfile, BUF, "dump");
		StandInCase.ini(tmp.getRoot(), "a.ini", "log=4\nLogPath=" + dir + "\n");
		// With log now 4, level 3 gets through as debug.
		c.DebugMessage(3, c.logfile, "m4");
		n.DebugMessage(3, n.logfile, "m4");
		c.TraceBuffer(c.logfile, BUF, "dump4");
		n.TraceBuffer(n.logfile, BUF, "dump4");
		// A null buffer writes a debug line instead of a dump.
		c.TraceBuffer(c.logfile, null, "none");
		n.TraceBuffer(n.logfile, null, "none");
		for (String f : new String[] { c.logfile, n.logfile }) {
			String s = read(new File(f));
			// f is one of the two logfile fields itself, so == picks the right name.
			assertTrue(s, s.contains(" Log for " + (f == c.logfile ? "connLog" : "nowLog") + " Starting...\n"));
			assertTrue(s, s.contains(" Initialization profile information - cfg\n"));
			assertTrue(s, s.contains(" error m1\n") && s.contains(" warn m2\n") && s.contains(" debug m4\n"));
			assertFalse(s, s.contains("m3") || s.contains("dump\n"));
			assertTrue(s, s.contains(" dump4\n" + DUMP));
			assertTrue(s, s.contains(" debug none TraceBuffer buffer is null\n"));
		}
	}

	/** Run in a child JVM: both loggers with no config file, in a working directory of its own. */
	public static void main(String[] args) throws Exception {
		cn.com.torbenia.Communication.conn.AppendToFile c = new cn.com.torbenia.Communication.conn.AppendToFile(null, "connLog", null);
		c.DebugMessage(3, c.logfile, "reloaded");
		cn.com.torbenia.Communication.nowUse.AppendToFile n = new cn.com.torbenia.Communication.nowUse.AppendToFile(null, "nowLog", null);
		n.DebugMessage(3, n.logfile, "reloaded");
	}

	@Test
	public void noConfigFileReloadsTasshsmIni() throws Exception {
		File dir = tmp.getRoot();
		// Only tasshsm.ini has a level high enough for debug, so the debug lines show it is the
		// file both loggers read.
		StandInCase.ini(dir, "tasshsm.ini", "log=3\nLogPath=./\n");
		StandInCase.ini(dir, "cacipher.ini", "log=0\nLogPath=./\n");
		StandInCase.runMain(dir, LogFilesTest.class);
		int found = 0;
		for (File f : dir.listFiles()) {
			if (f.getName().matches("(connLog|nowLog)-\\d+\\.log")) {
				assertTrue(read(f).contains(" debug reloaded\n"));
				found++;
			}
		}
		assertEquals(2, found);
	}

	@Test
	public void taLoggerFilesPerLogsw() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		// Levels are listed by name, and Info is left out.
		taLogger t = new taLogger(StandInCase.ini(tmp.getRoot(), "ta.ini", "logsw=Error,Warn,Debug\nlogpath=" + dir + "\n"), "TaT");
		t.error("e1");
		t.warn("w1");
		t.info("i1");
		t.debug("d1", BUF);
		t.debug("d0", null);
		// Each file name ends in the day as yyMMdd.
		String day = new SimpleDateFormat("yyMMdd").format(new Date());
		String err = read(new File(dir + "Error__TaT__" + day + ".log"));
		String dbg = read(new File(dir + "Debug__TaT__" + day + ".log"));
		// Each line names its caller as class.method(file:line), and only the part before the line
		// number is fixed.
		String at = " " + LogFilesTest.class.getName() + ".taLoggerFilesPerLogsw(LogFilesTest.java:";
		assertTrue(err, err.contains(" Error&Warn Log for Class[TaT] Starting...\n"));
		assertTrue(err, err.contains(" error" + at) && err.contains(")e1\n") && err.contains(" warn" + at) && err.contains(")w1\n"));
		// The message for a null buffer goes to the Error file.
		assertTrue(err, err.contains(")d0 TraceBuffer buffer is null\n"));
		assertTrue(dbg, dbg.contains(" Debug Log for Class[TaT] Starting...\n"));
		assertTrue(dbg, dbg.contains(")d1\n" + DUMP));
		// info writes no file, as Info is not in logsw.
		assertFalse(new File(dir + "Info__TaT__" + day + ".log").exists());
	}
}
