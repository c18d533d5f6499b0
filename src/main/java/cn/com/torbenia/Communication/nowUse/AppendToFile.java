/*
 * Writes timestamped, per-process log lines and hex dumps of byte buffers to text files, filtered
 * by a numeric level read from an INI-style configuration. The constructor loads the level and
 * LogPath, builds the log file name and, when the level is above zero, writes a start heading.
 * DebugMessage and TraceBuffer reread the configuration on every call, so a changed level applies
 * at once, then format a line and hand it to appendMethodB, which rotates an oversized file before
 * appending.
 */
package cn.com.torbenia.Communication.nowUse;

import cn.com.torbenia.Tools.configuration;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.ConfigurationException;

public class AppendToFile {
	/**
	 * Replaced by updateloglevel on every DebugMessage or TraceBuffer call.
	 */
	private configuration config; 			//for loglevel
	public boolean ISDEBUG;
	/**
	 * DebugMessage writes a message whose level is at most this value; TraceBuffer needs 4 or
	 * more.
	 */
	public int cfgLogLevel;
	public String logfile;
	public String logpath;
	/**
	 * Kept so updateloglevel rereads the same file; null means ./tasshsm.ini.
	 */
	public String configfile;
	
	public AppendToFile (String configfile,String logName,String sConfigInfo) throws ConfigurationException
	{
		this.configfile = configfile;
		if (configfile == null)
		  	this.config = new configuration("./tasshsm.ini");
		else
			this.config = new configuration(configfile);
		// The "log" key defaults to 0 when absent; 3 or above turns ISDEBUG on.
		if ((this.cfgLogLevel = Integer.parseInt(this.config.getValue("log", "0"))) >= 3)
			this.ISDEBUG = true;
		else
		{
			this.ISDEBUG = false;
			this.cfgLogLevel = Integer.parseInt(this.config.getValue("log", "0"));
		}
		
		this.logpath = config.getValue("LogPath", "./");
		// Each process gets its own file. LogPath "./logs/", logName "HsmComm" and pid 4242 give
		// "./logs/HsmComm-4242.log". LogPath is joined as-is, so it needs its trailing separator.
		this.logfile = String.format("%s%s-%s.log",logpath,logName,getProcessID());

		//LOG heading
        Date dt_in = new Date();
        String strInput;
		String  strTimeStart = DoFormatDate(dt_in, true);
        // At level 0 or below no heading is written, and the file appears only with a later write.
        if (this.cfgLogLevel > 0)
        {
			strInput = String.format("%s %s Log for %s Starting...\n", strTimeStart, Thread.currentThread().getName(),logName);
			appendMethodB(this.logfile, strInput);
	        if (null != sConfigInfo && !sConfigInfo.isEmpty())
	        {
		        strInput =  String.format("%s %s\n", DoFormatDate(dt_in, true), "Initialization profile information - " + sConfigInfo);
				appendMethodB(this.logfile, strInput);
	        }
        }
	}
	
	/**
	 * On reload only a value of exactly 3 sets ISDEBUG; any other value, 4 included, clears it
	 * while still becoming cfgLogLevel.
	 */
	private synchronized void updateloglevel() throws ConfigurationException
	{
		if (this.configfile == null)
		  	this.config = new configuration("./tasshsm.ini");
		else
			this.config = new configuration(this.configfile);
		
		if (Integer.parseInt(this.config.getValue("log", "0")) == 3)
		{
			this.ISDEBUG = true;
			this.cfgLogLevel = 3;
		}
		else
		{
			this.ISDEBUG = false;
			this.cfgLogLevel = Integer.parseInt(this.config.getValue("log", "0"));
		}
	}
	
	/**
	 * Opens the file read-write, creating it if absent, seeks to its length and appends;
	 * writeBytes keeps only the low eight bits of each char.
	 */
	public synchronized  void appendMethodA(String fileName, String content) { 
	try {  
	//RandomAccessFile是Java语言中对文件的操作类，既可以读也可以写，可以访问文件的任意位置。 
	RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw"); //文件长度，字节数  
	  long fileLength = randomFile.length();  //将写文件指针移到文件尾  
	  randomFile.seek(fileLength);  
	  randomFile.writeBytes(content); 
	  randomFile.close();  
	  } 
	catch (IOException e) { 
		   e.printStackTrace(); 
		     } 
	    }  
	 	
	 	public synchronized  void appendMethodA(String fileName, byte[] content) { 
	 	    try {  
	 	//RandomAccessFile是Java语言中对文件的操作类，既可以读也可以写，可以访问文件的任意位置。 
	 	    RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw"); //文件长度，字节数  
	 	    long fileLength = randomFile.length();  //将写文件指针移到文件尾  
	 	    randomFile.seek(fileLength);  
	 	    randomFile.write(content); 
	 	    randomFile.close();  

				} 
		catch (IOException e) { 
		   		e.printStackTrace(); 
		     } }  
	 	
	 	/**
	 	 * FileWriter in append mode uses the platform default charset and creates the file when
	 	 * absent.
	 	 */
	 	public synchronized  void appendMethodB(String fileName, String content) 	    {
	 		File fl = new File(fileName);
	 		// Past 100,000,000 bytes the file is renamed with the current time (yyyy-MM-dd HHmmss)
	 		// tacked onto its name, so the write below starts a fresh file under the original
	 		// name; if the rename fails, writing continues into the large file.
	 		if(fl.length()>100000000)
	 		{
	 			String newfilename = fileName + DoFormatDate(new Date(), false);
	 			if(fl.renameTo(new File(newfilename)))  
	 				;  
	 			else  
	 			{  
	 			    System.out.println("rename file failed.");  
	 			}  
	 		}
	 	    try {
	 	    	//文件FileWriter FileWriter文件流  
	 	    	//构造函数参数说明：  
	 	    	 //第一个参数：文件路径  
	 	    	 //第二个参数：文件写入方式，true表示追加模式写入，不清空原文件内容，false表示清空原文件内容，重新写入  
	 	     FileWriter writer = new FileWriter(fileName, true);  
	 	     
	 	     writer.write(content);  
	 	     writer.close();  
	 	     }
	 	    catch (IOException e) { 
	 		    e.printStackTrace();
	 		    }
	 		}
	 	
	 	/**
	 	 * Writes to ./crypt.log in the working directory, ignoring logfile, with no rotation or
	 	 * lock.
	 	 */
	 	private void appendMethodB(String content) { 
	 	    try {  
	 	   	//文件FileWriter FileWriter文件流  
  	    	//构造函数参数说明：  
  	    	 //第一个参数：文件路径  
  	    	 //第二个参数：文件写入方式，true表示追加模式写入，不清空原文件内容，false表示清空原文件内容，重新写入  
	 	     FileWriter writer = new FileWriter("./crypt.log", true);  
	 	     writer.write(content);  
	 	     writer.close();  
 	         } 
	 	    catch (IOException e) { 
	 		    e.printStackTrace(); 
	 		    }  
	 		}

	 	/**
	 	 * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
	 	 * form without colons is the one used for rotated file names.
	 	 */
	 	private String DoFormatDate(Date dt_in, boolean bShowTimePart_in)
    	{
	        if (bShowTimePart_in)
	        {
    	        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	    return s.format(dt_in);
            }
            else
            {
    	        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HHmmss");
               	return s.format(dt_in);
            }
		}

	 	
		/**
		 * Keeps the text before '@' in the runtime name, e.g. "4242@box" gives "4242".
		 */
		public String getProcessID() {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			return name.substring(0, name.indexOf('@'));
		}
		

		public void DebugMessage(int level,String filename, String message)
	    {
	    	// A failed reload is ignored and the previous level stays in force.
	    	try {
				updateloglevel();
			} catch (ConfigurationException e) {
			}
			// With cfgLogLevel 2, levels 1 and 2 are written and 3 is dropped.
			if (level > this.cfgLogLevel)
			{
				return;
			}
			else
			{
		        Date dt_in = new Date();
		        String strInput;
		  		String logflag;
				switch (level)
				{
				case 1:
					logflag = new String("error");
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
		        strInput = String.format("%s %s %s %s\n", DoFormatDate(dt_in, true), Thread.currentThread().getName(), logflag, message);
				appendMethodB(filename,strInput);
			}	
			
		}


		public void TraceBuffer(String filename, byte[] buffer,String title)
	    {
	    	try {
	    		updateloglevel();
			} catch (ConfigurationException e) {
			}
			// Dumps need level 4 or higher, above the debug level 3 used by DebugMessage.
			if (4 > this.cfgLogLevel)
			{
				return;
			}
			else
			{
				Date dt_in = new Date();
				String time = DoFormatDate(dt_in,true);
		        String strInput = String.format("%s %s %s\n", time, Thread.currentThread().getName(), title);
				int bufleng;
				if (buffer == null)
				{
					// A null buffer is reported as a debug line in this instance's own log file,
					// not in filename.
					this.DebugMessage(3,this.logfile,title + " TraceBuffer buffer is null");
					return;
				}
					
				bufleng = buffer.length;
			    for (int i=0;i<bufleng ;i++)
			    {
				   String str = new String();
				   // A newline before every 16th byte after the first gives rows of 16: 20 bytes
				   // make a row of 16 and a row of 4, each byte as two upper-case hex digits and a
				   // space, so -1 prints as "FF ".
				   if (i%16 == 0 && i!=0)
				   {
							strInput += "\n";
				   }
				   str = String.format("%02X ", buffer[i]);
				   strInput += str;
				}
				strInput += "\n";
				appendMethodB(filename,strInput);
				
			}	
			
		}


}//end of class
