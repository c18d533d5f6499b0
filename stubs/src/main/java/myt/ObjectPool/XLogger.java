/*
 * Stand-in for the outside library myt.ObjectPool, which no registry serves: only the members
 * that this project calls.
 */
package myt.ObjectPool;

import org.apache.log4j.Logger;

/**
 * Writes to the log4j Logger it was given, or to the console when it was given none.
 */
public class XLogger {
	private Logger logger;

	public void initXLogger(Object log) {
		logger = log instanceof Logger ? (Logger) log : null;
	}

	public void error(String msg) {
		if (logger != null)
			logger.error(msg);
		else
			System.err.println(msg);
	}

	public void info(String msg) {
		if (logger != null)
			logger.info(msg);
		else
			System.out.println(msg);
	}
}
