/*
 * Writes timestamped text lines and hex dumps to a per-process log file whose directory and
 * verbosity come from an ini configuration. The constructor reads the level and directory, builds
 * the file name from the directory, the given name and the JVM process id, and writes a startup
 * line when the level is above zero. DebugMessage and TraceBuffer re-read the configuration on
 * every call, so a changed level takes effect without a restart, and then pass formatted text to
 * appendMethodB. appendMethodB moves an oversized file aside before appending. The public append
 * methods are synchronized on the instance, so writes through one instance do not interleave.
 */
package cn.com.torbenia.Communication.conn;

import cn.com.torbenia.Tools.configuration;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.ConfigurationException;

public class AppendToFile {
	private configuration config = null;
	/**
	 * Set by the constructor when the level is 3 or more.
	 */
	public boolean ISDEBUG = false;
	/**
	 * Verbosity threshold: 0 suppresses every message, 1 to 3 admit error, warn and debug lines,
	 * and 4 or more also admit TraceBuffer hex dumps.
	 */
	public int cfgLogLevel = 0;
	/**
	 * Full log path; logpath is prefixed with no separator added, so the LogPath value must end
	 * with one.
	 */
	public String logfile;
	public String logpath;
	/**
	 * A null value makes both the constructor and updateloglevel read ./tasshsm.ini instead.
	 */
	public String configfile;

	public AppendToFile(String configfile_in, String logFullName, String sConfigInfo) throws ConfigurationException {

		configfile = configfile_in;

		if (configfile_in == null) {
			config = new configuration("./tasshsm.ini");
		} else {
			config = new configuration(configfile_in);
		}

		// The "log" value is parsed as an int, with "0" passed as the fallback argument;
		// non-numeric text makes parseInt throw NumberFormatException out of the constructor.
		if ((cfgLogLevel = Integer.parseInt(config.getValue("log", "0"))) >= 3) {
			ISDEBUG = true;
		} else {
			ISDEBUG = false;
			cfgLogLevel =  Integer.parseInt(config.getValue("log", "0"));
		}

		logpath = config.getValue("LogPath", "./");

		// For example, logpath "./logs/", logFullName "hsm" and process id 1234 give
		// "./logs/hsm-1234.log".
		logfile = String.format("%s%s-%s.log", logpath, logFullName, getProcessID());

		Date dt_in = new Date();
		String strInput;

		// Both startup lines are written only when logging is enabled.
		if (cfgLogLevel > 0) {
			strInput = String.format("%s %s Log for %s Starting...\n", DoFormatDate(dt_in, true), Thread.currentThread().getName(), logFullName);
			appendMethodB(logfile, strInput);
			if (sConfigInfo != null && sConfigInfo != "") {
				strInput = String.format("%s %s\n", DoFormatDate(dt_in, true), ("Initialization profile information - " + sConfigInfo));
				appendMethodB(logfile, strInput);
			}
		}
	}

	// 重新读取配置文件中的日志级别
	private synchronized void updateloglevel() throws ConfigurationException {

		// A new configuration object is built on each call, so the file is re-read every time a
		// message is logged.
		if (configfile == null) {
			config = new configuration("./tasshsm.ini");
		} else {
			config = new configuration(configfile);
		}

		//刷新logLevel
		if (Integer.parseInt(config.getValue("log", "0")) == 3) {
			// Unlike the constructor, only a level of exactly 3 sets ISDEBUG here; a level of 4
			// leaves ISDEBUG false while cfgLogLevel still becomes 4.
			ISDEBUG = true;
			cfgLogLevel = 3;
		} else {
			ISDEBUG = false;
			cfgLogLevel = Integer.parseInt(config.getValue("log", "0"));
		}

	}


	// 使用RandomAccessFile方式写入字符串到指定文件
	public synchronized void appendMethodA(String fileName, String content) {
		// The file is opened, extended at its end and closed on every call. writeBytes keeps only
		// the low byte of each char, so text outside Latin-1 is altered.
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

	// 使用RandomAccessFile方式写入字节到指定文件
	public synchronized void appendMethodA(String fileName, byte[] content) {
		try {
			// 打开一个随机访问文件流，按读写方式
			RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw");
			long fileLength = randomFile.length();
			randomFile.seek(fileLength);
			randomFile.write(content);
			randomFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 使用FileWriter方式写入字符串到指定文件
	public synchronized void appendMethodB(String fileName, String content) {

		// A missing file reports length 0, so no rollover happens before the first write.
		File fl = new File(fileName);
		// The rollover threshold is 100,000,000 bytes.
		if (fl.length() > 100*1000*1000) {
			// The rolled name appends a "yyyy-MM-dd HHmmss" stamp directly after the full name,
			// including its ".log" extension.
			String newfilename = new StringBuilder(fileName).append(DoFormatDate(new Date(), false)).toString();

			// If the rename fails, the content is still appended to the oversized file.
			if(!fl.renameTo(new File(newfilename))) {
				System.out.println("rename file failed.");
			}
		}

		try {
			// 打开一个写文件器，构造函数中的第二个参数true表示以追加形式写文件
			FileWriter writer = new FileWriter(fileName, true);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Writes to the fixed path ./crypt.log, with no size check and no instance lock.
	 */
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

	// 日期格式化函数
	private String DoFormatDate(Date dt_in, boolean bShowTimePart_in) {
		// A new SimpleDateFormat is built per call, so no formatter instance is shared between
		// threads.
		String s_ret = "";
		if (bShowTimePart_in) {
			Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			s_ret = formatter.format(dt_in);
		} else {
			// This colon-free variant is the one used in rolled file names.
			Format formatter = new SimpleDateFormat("yyyy-MM-dd HHmmss");
			s_ret = formatter.format(dt_in);
		}
		return s_ret;
	}

	// 取得进程pid
	public String getProcessID() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		String name = runtime.getName(); // format: "pid@hostname"
		// The process id is taken as the text before '@' in the runtime name; a name without '@'
		// makes substring throw StringIndexOutOfBoundsException.
		return name.substring(0, name.indexOf('@'));
	}

	// 写调试日志
	public void DebugMessage(int level, String filename,String message) {

		// If the configuration cannot be re-read, the exception is ignored and the previous level
		// stays in force.
		try {
			updateloglevel();
		} catch (ConfigurationException e) {

		}

		// For example, a level-3 message is dropped when cfgLogLevel is 2. Levels 0 or below pass
		// whenever logging is on and get the "null" tag.
		if (level > cfgLogLevel) {
			return;
		}

		Date dt_in = new Date();
		String strInput;

		String logflag;

		switch (level)
		{
			case 1:
				logflag= new String("error");
				break;
			case 2:
				logflag = new String("warn");
				break;
			case 3:
				logflag = new String("debug");
				break;
			default:
				logflag = new String("null");
		}

		// The line layout is: timestamp, thread name, tag, message.
		strInput = String.format("%s %s %s %s\n", DoFormatDate(dt_in, true), Thread.currentThread().getName(), logflag, message);
		// Writes to the caller's filename, which need not be this instance's logfile.
		appendMethodB(filename, strInput);
	}

	public void TraceBuffer(String filename,byte[] buffer, String title) {

		try {
			updateloglevel();
		} catch (ConfigurationException e) {

		}

		// Hex dumps are written only at level 4 or above.
		if (4 > cfgLogLevel) {
			return;
		}

		Date dt_in = new Date();
		String strInput;
		String tmstr = DoFormatDate(dt_in, true);
		String str = new String();

		strInput = String.format("%s %s %s\n", tmstr, Thread.currentThread().getName(), title);
		if (buffer == null) {
			// A null buffer is reported as a debug line in this instance's logfile rather than in
			// filename; it always passes, because the level here is already at least 4.
			DebugMessage(3, logfile,title + " TraceBuffer buffer is null");
		} else {
			int bufleng = buffer.length;
			for (int i = 0; i < bufleng; i++) {
				str = "";
				// Starts a new row before every 16th byte after the first. For example, 20 bytes
				// give the title line, one row of 16 and one row of 4.
				if (i % 16 == 0 && i != 0)
				{
					strInput = new StringBuilder(strInput).append("\n").toString();
				}
				// For a byte argument, %X formats negative values unsigned, so -1 prints as "FF".
				str = String.format("%02X ", buffer[i]);
				strInput = new StringBuilder(strInput).append(str).toString();
			}
			strInput = new StringBuilder(strInput).append("\n").toString();

			appendMethodB(filename, strInput);
		}
	}

}

/*
==关于字符流和字节流  
输出流
　　字符流只能处理字符或字符串,字节流可以处理一切数据类型,如视频、音频、图片等  
　　
　　字符流的由来:字节流读取文字字节数据后,不直接操作而是先指定编码表,获取对于的文字,在对文字进行操作,简单说:字符流=字节流+编码表  
　　
　　用字节流复制文本文件时,文本文件也会有自己的编码表,所以肯定是通不过的,而且我们也不能直接的去删除文件头,因为我们不知道对于的修改编码是哪一个  
　　
　　所有文件的储存都是字节(byte)的储存,在磁盘上保持的不是文件的字符而是先把字符编码成字节,再储存这些字节到磁盘.  
　　
　　在读取文件（特别是文本文件)时,也是一个字节一个字节的读取以便把这些字节解码成字符.因此,我们准备采用字节流和字符流会达到不同效果  
　　
　　字符流和字节流的区别:  　
  
　　@字节流读取单个字节,字符流读取单个字符（一个字符根据编码的不同,对应的字节也不同,如utf-8中是3个字节,中文在gbk编码中是2个字节)  
　　
　　@字节用来处理二进制文件（图片,MP3,视频,文本）,字符用来处理文本文件（可以看做时特殊的二进制文件,使用了某种编码,人可以阅读)  
　　
　　抽象基类   字节流                字符流   
　　
        输入流   InputStream          Reader  
　　
        输出流   OutputStream         Writer  
 
	==IO流，不论是字节流还是字符流，在使用完毕后一定要关闭流！释放资源！否则这样非常耗内存！  
	判断是否已经到了文件的末尾采用read() != -1
*/
