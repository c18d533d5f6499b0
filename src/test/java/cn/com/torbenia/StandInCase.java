package cn.com.torbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import hsmstandin.StandInHsm;

/**
 * A test with the HSM stand-in on a free port for each test method, and a temp folder for the
 * ini files it writes.
 */
public abstract class StandInCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected StandInHsm hsm;

	@Before
	public void startHsm() throws Exception {
		hsm = StandInHsm.start(0, 0);
	}

	@After
	public void stopHsm() throws Exception {
		hsm.stop();
	}

	/** Writes an ini file of the given text to the folder and returns its path. */
	public static String ini(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	/**
	 * Runs the main of the class in a child JVM whose working directory is dir, checks that it
	 * ends by itself with exit code 0 and returns what it printed.
	 */
	public static String runMain(File dir, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = new File(dir, "out.txt");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(out, ended);
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	/** Serves one connection: reads the request, writes frame[0..split), waits 200 ms, writes the rest. */
	public static int serveOnce(final byte[] frame, final int split) throws Exception {
		final ServerSocket ss = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket s0 = ss; java.net.Socket c = ss.accept()) {
				c.getInputStream().read(new byte[256]);
				OutputStream o = c.getOutputStream();
				o.write(frame, 0, split); o.flush(); Thread.sleep(200);
				o.write(frame, split, frame.length - split); o.flush();
				c.getInputStream().read();
			} catch (Exception e) { }
		}).start();
		return ss.getLocalPort();
	}

	public static byte[] frame(String body) {
		byte[] b = body.getBytes();
		byte[] f = new byte[b.length + 2];
		f[0] = (byte) (b.length >> 8); f[1] = (byte) b.length;
		System.arraycopy(b, 0, f, 2, b.length);
		return f;
	}
}
