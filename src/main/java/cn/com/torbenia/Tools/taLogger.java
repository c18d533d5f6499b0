/*
 * Writes per-class log files whose levels are switched on by the logsw entry of a configuration,
 * plus a note file that ignores the levels. The constructor resolves the configuration and builds
 * every file name once. For an .ini configuration it also schedules updateloglevel every 30
 * seconds on the shared daemon timer. Each public logging method checks its flag and passes a
 * caller-prefixed message to DebugMessage or TraceBuffer. Both of those end in appendMethodB,
 * which rotates oversized files before appending.
 */
package cn.com.torbenia.Tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.ConfigurationException;

public class taLogger {
	private configuration config;
	private String logSW;
	private boolean ifDebug = false;
	private boolean ifInfo = false;
	private boolean ifWarn = false;
	private boolean ifError = false;
	private String logFileError;
	private String logFileInfo;
	private String logFileDebug;
	private String logpath;
	private String configfile;
	private String NoteFile;
	// One reload thread for all loggers, so loggers made per connection don't each add a thread.
	private static final Timer RELOAD_TIMER = new Timer(true);

	/**
	 * A null argument falls back to ./cacipher.ini. An argument with no ".ini" in it is still
	 * passed to configuration, but configfile stays null, so its levels are never reloaded.
	 */
	public taLogger(String configuration, String className) throws ConfigurationException {
		if (configuration == null) {
			this.configfile = "./cacipher.ini";
			this.config = new configuration("./cacipher.ini");
		} else if (configuration.lastIndexOf(".ini") < 0) {
			configfile = null;
			this.config = new configuration(configuration);
		} else {
			configfile = configuration;
			this.config = new configuration(configuration);
		}
		// A level is on when its word appears anywhere in the lower-cased logsw value, so
		// "Info,ERROR" turns on info and error while debug and warn stay off.
		logSW = config.getValue("logsw", "").toLowerCase();
		if (logSW.lastIndexOf("debug") < 0)
			ifDebug = false;
		else
			ifDebug = true;
		if (logSW.lastIndexOf("info") < 0)
			ifInfo = false;
		else
			ifInfo = true;
		if (logSW.lastIndexOf("error") < 0)
			ifError = false;
		else
			ifError = true;
		if (logSW.lastIndexOf("warn") < 0)
			ifWarn = false;
		else
			ifWarn = true;

		// logpath is joined without a separator, so it must end with one: with "./logs/" and class
		// CmdPac_0808 the error file is ./logs/Error__CmdPac_0808__ followed by the yyMMdd date
		// and .log. The date is taken only here, so a logger keeps the same files for its whole
		// life.
		logpath = config.getValue("logpath", "./");
		logFileError = String.format("%s%s__%s.log", logpath, "Error", className + "__" + new SimpleDateFormat("yyMMdd").format(new Date()));
		logFileDebug = String.format("%s%s__%s.log", logpath, "Debug", className + "__" + new SimpleDateFormat("yyMMdd").format(new Date()));
		logFileInfo = String.format("%s%s__%s.log", logpath, "Info", className + "__" + new SimpleDateFormat("yyMMdd").format(new Date()));
		// The note file name carries the construction time down to the second, so loggers made in
		// different seconds get separate note files.
		NoteFile = String.format("%s%s-%s.txt", logpath, className, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		// The first reload runs at once (delay 0). The task swallows ConfigurationException, so an
		// unreadable file leaves the previous levels in force.
		if (configfile != null) {
			RELOAD_TIMER.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						updateloglevel();
					} catch (ConfigurationException e) {
					}
				}

			}, 0, 30000);
		}

		Date dt_in = new Date();
		if (ifError) {
			String strInput = String.format("%s %s Error&Warn Log for Class[%s] Starting...\n", DoFormatDate(dt_in, true), Thread.currentThread()
					.getName(), className);
			this.appendMethodB(logFileError, strInput);
		}
		if (ifInfo) {
			String strInput = String.format("%s %s Info Log for Class[%s] Starting...\n", DoFormatDate(dt_in, true), Thread.currentThread().getName(),
					className);
			this.appendMethodB(logFileInfo, strInput);
		}
		if (ifDebug) {
			String strInput = String.format("%s %s Debug Log for Class[%s] Starting...\n", DoFormatDate(dt_in, true), Thread.currentThread().getName(),
					className);
			this.appendMethodB(logFileDebug, strInput);
		}

	}

	/**
	 * The new configuration is read before any flag changes, so if reading throws, all four flags
	 * keep their old values.
	 */
	private synchronized void updateloglevel() throws ConfigurationException {
		if (configfile == null)
			return;
		config = new configuration(configfile);
		logSW = config.getValue("logsw", "").toLowerCase();
		if (logSW.lastIndexOf("debug") < 0)
			ifDebug = false;
		else
			ifDebug = true;
		if (logSW.lastIndexOf("info") < 0)
			ifInfo = false;
		else
			ifInfo = true;
		if (logSW.lastIndexOf("warn") < 0)
			ifWarn = false;
		else
			ifWarn = true;
		if (logSW.lastIndexOf("error") < 0)
			ifError = false;
		else
			ifError = true;
	}

	/**
	 * Both overloads append by seeking to the current length in "rw" mode, which creates a missing
	 * file. The String form uses writeBytes, which keeps only the low eight bits of each char.
	 */
	private synchronized void appendMethodA(String fileName, String content) {
		try {
			// 打开一个随机访问文件流，按读写方式
			RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw");
			// 文件长度，字节数
			long fileLength = randomFile.length();
			// 将写文件指针移到文件尾。
			randomFile.seek(fileLength);
			randomFile.writeBytes(content);
			randomFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private synchronized void appendMethodA(String fileName, byte[] content) {
		try {
			// 打开一个随机访问文件流，按读写方式
			RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw");
			// 文件长度，字节数
			long fileLength = randomFile.length();
			// 将写文件指针移到文件尾。
			randomFile.seek(fileLength);
			randomFile.write(content);
			randomFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * File.length is 0 for a missing file, so the first write just creates it. Past 100,000,000
	 * bytes the file is renamed with a DoFormatDate(false) suffix and a new file starts under the
	 * old name. If the rename fails, only a message is printed and writing continues into the same
	 * file.
	 */
	private synchronized void appendMethodB(String fileName, String content) {
		File fl = new File(fileName);
		if (fl.length() > 100000000) {
			String newfilename = fileName + DoFormatDate(new Date(), false);
			if (!fl.renameTo(new File(newfilename))) {
				System.out.println("rename file failed.");
			}
		}
		try {
			// 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
			FileWriter writer = new FileWriter(fileName, true);
			try {
				writer.write(content);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void appendMethodB(String content) {
		try {
			// 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
			FileWriter writer = new FileWriter("./crypt.log", true);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The false form writes the time as HHmmss without colons; the rotation suffix uses that form.
	 */
	private String DoFormatDate(Date dt_in, boolean bShowTimePart_in) {
		if (bShowTimePart_in) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt_in);
		} else {
			return new SimpleDateFormat("yyyy-MM-dd HHmmss").format(dt_in);
		}
	}

	/**
	 * The runtime name is usually "pid@host", so the text before '@' is returned. A name without
	 * '@' makes indexOf return -1 and substring throw.
	 */
	public String getProcessID() {
		String processName = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		return processName.substring(0, processName.indexOf('@'));
	}

	public void error(String message) {
		if (!ifError)
			return;
		// Frame 0 is this method, so frame 1 is the caller. Its text, such as
		// Class.method(File.java:n), is prefixed to the message with no space between.
		DebugMessage(1, logFileError, new Throwable().getStackTrace()[1] + message);
	}

	public void error(String message, int error) {
		if (!ifError)
			return;
		// Only this overload appends the description that errorCode gives for the number after the
		// bracketed code.
		DebugMessage(1, logFileError,
				new Throwable().getStackTrace()[1] + message + " [" + error + "]" + errorCode.getErrorDescribe(error));
	}

	public void error(String message, Throwable throwable) {
		if (!ifError)
			return;
		DebugMessage(1, logFileError,
				new Throwable().getStackTrace()[1] + message + "Throwed:" + throwable.getMessage());
	}

	public void error(String message, Throwable throwable, int error) {
		if (!ifError)
			return;
		DebugMessage(
				1,
				logFileError,
				new Throwable().getStackTrace()[1] + message + " [" + error + "] Throwed:"
						+ throwable.getMessage());
	}

	public void warn(String message) {
		if (!ifWarn)
			return;
		// Warnings share the error file and are told apart by the "warn" flag that DebugMessage
		// writes.
		DebugMessage(2, logFileError, new Throwable().getStackTrace()[1] + message);
	}

	public void warn(String message, int error) {
		if (!ifWarn)
			return;
		DebugMessage(2, logFileError, new Throwable().getStackTrace()[1] + message + " [" + error + "]");
	}

	public void warn(String message, Throwable throwable) {
		if (!ifWarn)
			return;
		DebugMessage(2, logFileError,
				new Throwable().getStackTrace()[1] + message + "Throwed:" + throwable.getMessage());
	}

	public void warn(String message, Throwable throwable, int error) {
		if (!ifWarn)
			return;
		DebugMessage(
				2,
				logFileError,
				new Throwable().getStackTrace()[1] + message + " [" + error + "] Throwed:"
						+ throwable.getMessage());
	}

	public void info(String message) {
		if (!ifInfo)
			return;
		DebugMessage(3, logFileInfo, new Throwable().getStackTrace()[1] + message);
	}

	public void info(String message, Throwable throwable) {
		if (!ifInfo)
			return;
		DebugMessage(3, logFileInfo, new Throwable().getStackTrace()[1] + message + "Throwed:"
				+ throwable.getMessage());
	}

	public void debug(String title, byte[] buffer) {
		if (!ifDebug)
			return;
		TraceBuffer(logFileDebug, buffer, new Throwable().getStackTrace()[1] + title);
	}

	public void debug(String title, Throwable throwable, byte[] buffer) {
		if (!ifDebug)
			return;
		TraceBuffer(logFileDebug, buffer, new Throwable().getStackTrace()[1] + throwable.getMessage()
				+ title);
	}

	public void Note(String strInput) {
		this.appendMethodB(NoteFile, strInput + '\n');
	}

	public void Note(String title, byte[] buffer) {
		TraceBuffer(NoteFile, buffer, title);
	}

	/**
	 * Builds one line of the form "time thread flag message". Levels 1, 2 and 3 map to error, warn
	 * and info, and any other level writes the flag null.
	 */
	private void DebugMessage(int level, String filename, String message) {
		Date dt_in = new Date();
		String logflag;
		switch (level) {
		case 1:
			logflag = new String("error");
			break;
		case 2:
			logflag = new String("warn");
			break;
		case 3:
			logflag = new String("info");
			break;
		default:
			logflag = new String("null");
		}
		String strInput = String.format("%s %s %s %s\n", DoFormatDate(dt_in, true), Thread.currentThread()
				.getName(), logflag, message);
		this.appendMethodB(filename, strInput);
	}

	private void TraceBuffer(String filename, byte[] buffer, String title) {
		Date dt_in = new Date();
		String time = DoFormatDate(dt_in, true);

		String strInput = String.format("%s %s %s\n", time, Thread.currentThread().getName(), title);
		// A null buffer is reported to the error file with the info flag, without checking
		// ifError, and nothing goes to the target file.
		if (buffer == null) {
			DebugMessage(3, logFileError, title + " TraceBuffer buffer is null");
			return;
		}
		int bufleng = buffer.length;
		String str;
		// Each byte becomes two uppercase hex digits and a space, so -1 prints FF. A newline comes
		// before every sixteenth byte after the first, so 20 bytes give a line of 16 and a line of
		// 4. An empty buffer gives the header and a blank line.
		for (int i = 0; i < bufleng; i++) {
			str = new String();
			if (i % 16 == 0 && i != 0) {
				strInput = strInput + "\n";
			}
			str = String.format("%02X ", buffer[i]);
			strInput = strInput + str;
		}

		strInput = strInput + "\n";
		this.appendMethodB(filename, strInput);
	}
}
