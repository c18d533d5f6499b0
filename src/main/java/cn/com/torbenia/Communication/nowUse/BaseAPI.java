/*
 * Sends length-prefixed command buffers to the Hsm device over TCP and checks and unpacks its
 * replies. One shared instance, made by getInstance, reads host, port and timeout from an
 * INI-style file, or from a tasshsm.ini on the classpath or in the working directory, builds the
 * SocketParam and opens a logger. Each TCP_CommunicateHsm_ method frames the command, lets
 * hsmtogo_short open a connection, send it and read one reply, then checks the reply's declared
 * length and echoed header, returning 0, a device code or -1 and, on success, adding reply bytes
 * to the caller's list.
 */
package cn.com.torbenia.Communication.nowUse;

import cn.com.torbenia.Tools.configuration;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.naming.ConfigurationException;

/**
 * Title:        BaseAPI Class
 */
public class BaseAPI {

	/**
	 * Made once under getInstance's class lock and never replaced, so a filePath passed on later
	 * calls is ignored.
	 */
	private static BaseAPI Instance = null;
	private configuration config;
	private SocketParam deviceConf = null;
	public static final String INFILE = "tasshsm.ini";
	private int timeout = 0;
	protected AppendToFile logger;
	/**
	 * The logger every method in this class writes to.
	 */
	protected AppendToFile log;
	/**
	 * Host, port and timeout summary, written once after the logger's start heading.
	 */
	private String sConfigInfo = null;
	/**
	 * Set only when defaultConfig loads the classpath file; otherwise null, so the logger fallback
	 * reads ./tasshsm.ini.
	 */
	private String sConfigFile = null;
	
	/**
	 * Generate an instance of this class
	 * @param        > filePath : a string 
	 * @return       Instance => An instance of BaseAPI class
	 * @throws		 Exception
	 */
	public synchronized static BaseAPI getInstance(String filePath) throws Exception
	{
		// If building from filePath throws, including from an absent or non-numeric port or
		// timeout, a second attempt uses the default lookup; if that throws too, the exception
		// reaches the caller and Instance stays null, so the next call tries again.
		if (Instance == null) 
		{
			try
			{
				Instance = new BaseAPI(filePath); 
			}
			catch (Exception e)
			{
				Instance = new BaseAPI(null); 
			}
		}
		return Instance;
	}	
        
	/**
	 * Constructor of this class
	 * @param        > filePath : a string 
	 * @throws		 Exception
	 */
	private BaseAPI(final String filePath) throws Exception 
	{
		// read the configuration to get parameters. 
		if (filePath == null)
			config = defaultConfig();
		else
			config = new configuration(filePath);
		
		sConfigInfo  = " IP = [" + config.getValue("host") + "]," +
						" Port = [" + config.getValue("port") + "]," +
						" Timeout = [" + config.getValue("timeout") + "]";
		try {
		// The logger takes its level and LogPath from filePath, or from "./tasshsm.ini" when
		// filePath is null. Where that file can't be read, it takes them from the classpath file
		// that defaultConfig read the settings from; with none, the start fails.
		this.log = new AppendToFile(filePath,"HsmComm",sConfigInfo);
		}
		catch (ConfigurationException e1)
		{
			this.log = new AppendToFile(sConfigFile,"HsmComm",sConfigInfo);
		}
		// The connection settings come from config, which can differ from the file the logger
		// read.
		setParamters();
	}
	
	/**
	 * Read initialization profile
	 * @return       configuration => An instance of configuration class
	 * @throws		 Exception
	 */
	private configuration defaultConfig() throws Exception 
	{
		configuration cfg;
		// The leading slash looks the file up at the classpath root rather than in this class's
		// package.
		URL url = this.getClass().getResource("/" + INFILE);
		if (url == null)
		{
			cfg = new configuration(INFILE);
		}
		else
		{
			// The URL path keeps percent escapes; passing it through URI decodes them, so "%20" in
			// a folder name becomes a space in the file path.
			String filename = url.getPath();
			URI inputfilename = null;
			try {
				inputfilename = new URI(filename);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			
			// If the URI failed to parse, inputfilename is null and getPath throws; that, like any
			// failure reading the file, falls back to tasshsm.ini in the working directory.
			try {
				cfg = new configuration(inputfilename.getPath());
				sConfigFile = inputfilename.getPath();
			} 
			catch (Exception e) 
			{
				cfg = new configuration(INFILE);
			}
		}

		return cfg;
	}
	
	/**
	 * set params
	 */
	private void setParamters()
	{
		String IP = config.getValue("host");
		String sPort = config.getValue("port");
		// A port or timeout that is absent or not a number throws NumberFormatException out of the
		// constructor.
		int iPort = Integer.parseInt(sPort);
		String sTimeout = config.getValue("timeout");
		timeout = Integer.parseInt(sTimeout);
		
		// set socket params. 
		deviceConf = new SocketParam();
		deviceConf.setIp(IP);
		deviceConf.setPort(iPort);
		deviceConf.setTimeout(timeout);
	}

	/**
	 * communication with Hsm device.
	 * @param        inbuff - the command to hsm
	 * @return       ArrayList<byte[]> ReData - the return from the hsm
	 */
	public int TCP_CommunicateHsm_A(byte[] inbuff, ArrayList<byte[]> ReData)
	{
		// Null or empty input is rejected before any connection is made.
		if (((inbuff != null) && (inbuff.length == 0))||(inbuff == null))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Data to be transmitted can not be empty!");
			return -1;
		}
		
		byte[] bReData = null;
		byte[] sendBuf = null;
		
		sendBuf = new byte[inbuff.length + 2];
		
		// Big-endian two-byte length prefix: a 300-byte command is sent as 0x01 0x2C then the 300
		// bytes.
		sendBuf[0] = (byte) (inbuff.length / 256);
		sendBuf[1] = (byte) (inbuff.length % 256);
		System.arraycopy(inbuff, 0, sendBuf, 2, inbuff.length);
		
		
		try {
			// Every exception, already logged by hsmtogo_short, becomes -1.
			bReData = hsmtogo_short(sendBuf);
		} catch (SocketException e) {
			return -1;
		} catch (UnsupportedEncodingException e) {
			return -1;
		} catch (EOFException e) {
			return -1;
		}catch (Exception e) {
			return -1;
		}
		
		if ((bReData == null) || (bReData.length < 4))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Return data length error!");
			return -1;
		}
		if ((bReData[2] == 0xFF) || (bReData[3] == 0xFF))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Communication timeout!");
			return -1;
		}
		
		int iReDataLen = 0;
        // The reply's own length prefix must lie between 4 and 10240: two header bytes, two
        // return-code bytes, then data.
        if ((iReDataLen = ((bReData[0] & 0xFF) * 256) + (bReData[1] & 0xFF)) > (10 * 1024)||(iReDataLen < 4))
        {
        	log.DebugMessage(1,log.logfile,"hsmBufferExchange - Return data length error!");
        	return -1;
        }

		// The reply must echo the command's first byte and carry its second byte plus one, e.g. a
		// command starting 'A','0' needs a reply starting 'A','1'.
		if ((bReData[2] != inbuff[0])||(bReData[3] != (inbuff[1]+1)))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - wrong package!");
			return -1;
		}

        byte[] b_BackData = new byte[iReDataLen];

        byte[] b_ReCode = new byte[2];
		System.arraycopy(bReData, 4, b_ReCode, 0, 2);
		// Return code "00" (0x30 0x30) means success; this method then hands back the whole body
		// after the prefix, header and code included, iReDataLen bytes from offset 2.
		if((bReData[4] == 0x30) && (bReData[5] == 0x30))
		{
			System.arraycopy(bReData, 2, b_BackData, 0, iReDataLen);
		    ReData.add(b_BackData);
		    return 0;
		}
		else
		{
			// Otherwise the two code bytes are read as a decimal number, e.g. "15" returns 15, and
			// ReData is left unchanged.
			String sReCode = new String(b_ReCode); 
			return Integer.parseInt(sReCode);
		}
	}

	/**
	 * Same exchange and checks as TCP_CommunicateHsm_A, but on success only the data after the
	 * echoed header and return code is returned.
	 */
	public int TCP_CommunicateHsm_B(byte[] inbuff, ArrayList<byte[]> ReData)
	{
		if (((inbuff != null) && (inbuff.length == 0))||(inbuff == null))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Data to be transmitted can not be empty!");
			return -1;
		}
		
		byte[] bReData = null;
		byte[] sendBuf = null;
		
		sendBuf = new byte[inbuff.length + 2];
		
		sendBuf[0] = (byte) (inbuff.length / 256);
		sendBuf[1] = (byte) (inbuff.length % 256);
		System.arraycopy(inbuff, 0, sendBuf, 2, inbuff.length);
		
		
		try {
			bReData = hsmtogo_short(sendBuf);
		} catch (SocketException e) {
			return -1;
		} catch (UnsupportedEncodingException e) {
			return -1;
		} catch (EOFException e) {
			return -1;
		}catch (Exception e) {
			return -1;
		}
		
		if ((bReData == null) || (bReData.length < 4))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Return data length error!");
			return -1;
		}
		if ((bReData[2] == 0xFF) || (bReData[3] == 0xFF))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Communication timeout!");
			return -1;
		}
		
		int iReDataLen = 0;
        if ((iReDataLen = ((bReData[0] & 0xFF) * 256) + (bReData[1] & 0xFF)) > (10 * 1024)||(iReDataLen < 4))
        {
        	log.DebugMessage(1,log.logfile,"hsmBufferExchange - Return data length error!");
        	return -1;
        }

		if ((bReData[2] != inbuff[0])||(bReData[3] != (inbuff[1]+1)))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - wrong package!");
			return -1;
		}

        byte[] b_BackData = new byte[iReDataLen-4];

        byte[] b_ReCode = new byte[2];
		System.arraycopy(bReData, 4, b_ReCode, 0, 2);
		if((bReData[4] == 0x30) && (bReData[5] == 0x30))
		{
			// Skips prefix, header and code: a declared length of 10 yields the 6 bytes at offsets
			// 6 to 11.
			System.arraycopy(bReData, 6, b_BackData, 0, iReDataLen-4);
		    ReData.add(b_BackData);
		    return 0;
		}
		else
		{
			String sReCode = new String(b_ReCode); 
			return Integer.parseInt(sReCode);
		}
	}
	
	/**
	 * Same exchange and framing checks, with no return-code test: any reply passing them returns 0
	 * and adds the whole body from offset 2, header and code included.
	 */
	public int TCP_CommunicateHsm_C(byte[] inbuff, ArrayList<byte[]> ReData)
	{
		if (((inbuff != null) && (inbuff.length == 0))||(inbuff == null))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Data to be transmitted can not be empty!");
			return -1;
		}
		
		byte[] bReData = null;
		byte[] sendBuf = null;
		
		sendBuf = new byte[inbuff.length + 2];
		
		sendBuf[0] = (byte) (inbuff.length / 256);
		sendBuf[1] = (byte) (inbuff.length % 256);
		System.arraycopy(inbuff, 0, sendBuf, 2, inbuff.length);
		
		
		try {
			bReData = hsmtogo_short(sendBuf);
		} catch (SocketException e) {
			return -1;
		} catch (UnsupportedEncodingException e) {
			return -1;
		} catch (EOFException e) {
			return -1;
		}catch (Exception e) {
			return -1;
		}
		
		if ((bReData == null) || (bReData.length < 4))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Return data length error!");
			return -1;
		}
		if ((bReData[2] == 0xFF) || (bReData[3] == 0xFF))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - Communication timeout!");
			return -1;
		}
		
		int iReDataLen = 0;
        if ((iReDataLen = ((bReData[0] & 0xFF) * 256) + (bReData[1] & 0xFF)) > (10 * 1024)||(iReDataLen < 4))
        {
        	log.DebugMessage(1,log.logfile,"hsmBufferExchange - Return data length error!");
        	return -1;
        }

		if ((bReData[2] != inbuff[0])||(bReData[3] != (inbuff[1]+1)))
		{
			log.DebugMessage(1,log.logfile,"hsmBufferExchange - wrong package!");
			return -1;
		}

        byte[] b_BackData = new byte[iReDataLen];
		System.arraycopy(bReData, 2, b_BackData, 0, iReDataLen);
	    ReData.add(b_BackData);
	    return 0;
	}
	
	/**
	 * Generate a TCP connection with Hsm device
	 * Send out the inbuff to HSM,
	 * and wait for response from the HSM.
	 * @param        inbuff - the command to hsm
	 * @return       the return from the hsm
	 * @throws		 Exception
	 */
	private byte[] hsmtogo_short(byte[] inbuff) throws Exception, SocketException, UnsupportedEncodingException, EOFException 
	{
		// Without the shared instance this returns null, which the callers report as a length
		// error.
		if (Instance == null) 
		{
			log.DebugMessage(1,log.logfile,"hsmtogo_short - BaseAPI has not initialized!");
			return null;
        } 
		if (inbuff == null) 
		{
			log.DebugMessage(1,log.logfile,"hsmtogo_short - Data to be transmitted can not be empty!");
			return null;
		}

		DataInputStream input = null;
		Socket s = null;
		try {
			// A new connection is opened for each exchange and disconnected on every path out of
			// this method.
			s = new Socket();
			// A nonzero code from connect is thrown; failures are rethrown with empty messages, and
			// every caller maps them to -1.
			if (s.connect(deviceConf) != 0) throw new Exception("");
		} catch (Exception e) {
			if (s != null) {
				s.disConnect();
			}
			log.DebugMessage(1,log.logfile,"hsmtogo_short - failed to create socket!");
			throw new Exception("");
		}
		
		
		try {
			// send writes the framed buffer and returns the stream the reply is read from.
			input = s.send(inbuff); 
		} 
		catch (SocketException e) {  
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - send throw socketException!");
			throw new SocketException(""); 
		}
		catch (UnsupportedEncodingException e1) { 
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - send throw UnsupportedEncodingException!");
			throw new UnsupportedEncodingException(""); 
		}
		catch (EOFException e2) { 
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - send throw EOFException!");
			throw new EOFException(""); 
		}
		catch (IOException e3) { 
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - send throw IOException!");
			throw new IOException(""); 
		}
		catch (Exception e4) { 
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - send throw Exception!");
			throw new Exception("");
		}

		// Reads the two length bytes, then exactly that many more. Lengths up to 10240 fit; a
		// longer one, or a reply cut short, throws below and the exchange returns -1.
		byte[] response = new byte[10 * 1024 + 2];
		try {  
			input.readFully(response, 0, 2);
			input.readFully(response, 2, ((response[0] & 0xFF) * 256) + (response[1] & 0xFF));
		} 
		catch (SocketException e) {
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - read throw SocketException!");
			throw new SocketException("");
		}
		catch (UnsupportedEncodingException e1) { 
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - read throw UnsupportedEncodingException!");
			throw new UnsupportedEncodingException("");
		}
		catch (EOFException e2) {  
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - read throw EOFException!");
			throw new EOFException(""); 
		}
		catch (IOException e3) { 
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - read throw IOException!");
			throw new IOException(""); 
		}
		catch (Exception e4) { 
			s.disConnect();
			log.DebugMessage(1,log.logfile,"hsmtogo_short - read throw Exception!");
			throw new Exception("");
		}

		// Only the two prefix bytes plus the declared length carry reply data; the rest of the
		// 10242-byte array stays zero.
		s.disConnect();
		return response;
    }

}
