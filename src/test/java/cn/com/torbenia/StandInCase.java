package cn.com.torbenia;

import java.io.File;
import java.io.FileWriter;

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
}
