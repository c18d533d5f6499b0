/*
 * Builds ASCII command frames for a hardware security module, sends each through one shared
 * BaseAPI instance and unpacks the reply into a map the caller supplies. initHSMByContent or
 * initHSMByPath must run first, because both go through communicater, which creates the BaseAPI
 * kept in ba, and every command method calls ba. A typical command method checks its arguments and
 * throws Exception on bad input, sizes a SocketBuffer from the field lengths, writes the command
 * code and its fields, and calls BaseCmd with the reply code it expects. The reply status sits in
 * bytes 2-3. A status other than "00" is parsed as a decimal number and returned. A failed call or
 * a reply shorter than four bytes returns 0x00020000, and on success the fields from byte 4 on are
 * copied into ret.
 */
package cn.com.torbenia.baseCmdPac;

import cn.com.torbenia.Communication.beforeUse.BaseAPI;
import cn.com.torbenia.Tools.Form;
import cn.com.torbenia.Tools.SocketBuffer;
import cn.com.torbenia.Tools.SocketException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * ba is a plain instance field that each successful communicater call reassigns, so every command
 * uses whichever BaseAPI was built last on this object.
 */
public class CmdPac_1310 {
	
	/**
	 * Assigned only in communicater. It stays null until an init method succeeds, so a command
	 * called earlier throws NullPointerException when it reaches BaseCmd.
	 */
	private BaseAPI ba;
	
	/**
	 * Keys of the configuration map given to communicater: ConfigContent holds properties text and
	 * IniFile holds a file path. When both are present, ConfigContent is used.
	 */
	public enum configTypeFlag
	{
		IniFile,
		ConfigContent;
	}
	
	/**
	 * Wraps contentstr in a one-entry map under ConfigContent and builds ba from it. Returns 0 on
	 * success and otherwise throws, with the communicater failure as the cause. A null contentstr
	 * makes Hashtable.put throw NullPointerException before the try block, so that error is not
	 * wrapped.
	 */
	public int initHSMByContent(String contentstr) throws Exception
	{
		//create configure parameter
		Map<configTypeFlag, String> Configure = new Hashtable<configTypeFlag,String>();
		Configure.put(configTypeFlag.ConfigContent, contentstr);
		
		//create BaseAPI
		try{
			// The logger argument is passed as null, so BaseAPI is built without a logger object.
			communicater(Configure, null);
		}catch( Exception e )
		{
			throw new Exception("THardLib Create Object Failed.",e);
		}			
		
		return 0;
	}
	
	/**
	 * Works like initHSMByContent, but the path goes under IniFile, so BaseAPI gets the path
	 * string instead of parsed properties. A null path also fails in Hashtable.put before the try
	 * block.
	 */
	public int initHSMByPath(String hsmComfigFilePath) throws Exception
	{
		//create configure parameter
		Map<configTypeFlag, String> Configure = new Hashtable<configTypeFlag,String>();
		Configure.put(configTypeFlag.IniFile, hsmComfigFilePath);
		
		//create BaseAPI
		try{
			communicater(Configure, null);
		}catch( Exception e )
		{
			throw new Exception("THardLib Create Object Failed.",e);
		}	
		return 0;
	}
	
	
	/**
	 * Builds ba from the first entry it finds, checking ConfigContent before IniFile. If the map
	 * holds neither key, the method returns without error and ba keeps its previous value, which
	 * may still be null.
	 */
	public void communicater(Map<configTypeFlag, String> Configure, Object logger) throws Exception
	{
		String inString = null;
		if( (inString = Configure.get( configTypeFlag.ConfigContent )) != null )
		{
			// Both '#' and ';' become line breaks, so a one-line string can carry several entries:
			// "a=1;b=2#c=3" loads as three properties. After the replacement no '#' is left to
			// start a properties comment line, and no value can contain either character.
			inString = inString.replace("#", "\n");
			inString = inString.replace(";", "\n");
			// getBytes uses the platform charset, while Properties.load(InputStream) reads the
			// bytes as ISO 8859-1.
			InputStream in = new ByteArrayInputStream(inString.getBytes());
			Properties p = new Properties();
			try {
				p.load(in);
				this.ba = new BaseAPI(logger, p);
			} catch (Exception e1) {
				// Only this message moves upward. initHSMByContent then wraps this exception in
				// its own.
				throw new Exception( "Build BaseAPI Failed." );				
			}
		} 
		else if( (inString = Configure.get(configTypeFlag.IniFile)) != null )
		{	
			try {
				// Here BaseAPI gets the raw path string, and it does the reading itself.
				this.ba = new BaseAPI(logger, inString);
			} catch (Exception e1) {
				throw new Exception( "Build BaseAPI Failed." );	
			}
		}
	}
	
	
	/**
	 * Sends A0 and expects A1. genType 0 sends only the code, genType, keyType and lmkFlag.
	 * genType 1 also sends zmk and zmkFlag, and its reply then holds two key values whose width
	 * depends on lmkFlag. On success ret holds return_key_lmk, return_key_zmk, return_jyz_key and
	 * return_code.
	 */
	public int generateKey_A0(int genType,String keyType,char lmkFlag,String zmk,char zmkFlag,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the parameters 
		 */
		if ( genType != 0 && genType != 1 ) {
			throw new Exception("Error, Please input correct 'genType'!");
		}
		
		// keyType must be exactly three characters; the empty-string test is already covered by
		// the length test.
		if (keyType ==null ||keyType.equals("")||keyType.length() !=3 ) {
			throw new Exception("Error, Please input correct 'keyType'!");
		}
		// lmkFlag must be one of X, Y, Z, U, L, P, R or T. Any other character throws before a
		// frame is built.
		switch (lmkFlag) {
		case 'X':break;
		case 'Y':break;
		case 'Z':break;
		case 'U':break;
		case 'L':break;
		case 'P':break;
		case 'R':break;
		case 'T':break;
		default:
			throw new Exception("Error , Please enter the correct 'lmkFlag'.");
		}
		// zmk and zmkFlag are checked only for genType 1. For genType 0 they are neither checked
		// nor sent.
		if (genType ==1 ) {
			if (zmk ==null||zmk.equals("")) {
				throw new Exception("Error , Please enter the correct 'zmk'.");
			}
			// This list has no U or T, so zmkFlag accepts fewer letters than lmkFlag.
			switch (zmkFlag) {
			case 'X':break;
			case 'Y':break;
			case 'Z':break;
			case 'L':break;
			case 'P':break;
			case 'R':break;
			default:
				throw new Exception("Error , Please enter the correct 'zmkFlag'.");
			}
		}
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// Sums 2 for "A0", 1 for genType, 3 for keyType and 1 for lmkFlag, plus zmk and one flag
		// byte for genType 1. For example, genType 1 with a 33-character zmk gives 2+1+3+1+33+1 =
		// 41.
		length += 2+1+3+1+(genType==1? zmk.length():0)+(genType==1? 1:0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("A0");
			// Writes genType into the single position the size sum reserves for it.
			buffer.WriteInteger(genType, 1);
			buffer.WriteString(keyType);
			buffer.WriteByte( (byte) lmkFlag );
			if (genType==1) {
				buffer.WriteString(zmk);
				buffer.WriteByte((byte)zmkFlag);
			}		
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {
			throw new Exception("generateKey",e);
		}
		// BaseCmd fills r with reply frames; this method reads only element 0.
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "A1".getBytes(), r );
		// If this branch is taken, ret is left untouched. Callers must check the returned code
		// before reading any key from ret.
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		// Byte 0x30 is the ASCII digit '0', so this tests for status "00". The empty branch falls
		// through to the parsing below.
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			// A status such as "17" is taken from bytes 2-3, stored as the int 17 and returned. A
			// status that is not two decimal digits makes parseInt throw NumberFormatException to
			// the caller.
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		// For genType 0 the ZMK field stays a zero-length array, so return_key_zmk becomes an
		// empty String.
		byte[] return_key_lmk = new byte[0];
		byte[] return_key_zmk = new byte[0];
		byte[] return_jyz_key = new byte[16];
		if (genType == 1) {
			
			// The key width depends on lmkFlag: 16 for Z, 33 for X, U, P, L and R, and 49 for Y
			// and T. Both keys share that width and sit back to back after the 4-byte header.
			if (lmkFlag == 'Z') {
				 return_key_lmk= new byte[16];//string 长度为16个字节
				 return_key_zmk= new byte[16];
				 System.arraycopy(cmd, 4, return_key_lmk, 0, 16);
				 System.arraycopy(cmd, 4+16, return_key_zmk, 0, 16);
			}
			// Example for lmkFlag 'X': the LMK key is at bytes 4-36, the ZMK key at 37-69, and the
			// 16-byte value copied at the end starts at 70.
			if (lmkFlag == 'X'||lmkFlag == 'U'||lmkFlag == 'P'||lmkFlag == 'L'||lmkFlag == 'R') {
				return_key_lmk= new byte[33];//因为放满了33个字节
				return_key_zmk= new byte[33];
				System.arraycopy(cmd, 4, return_key_lmk, 0, 33);
				System.arraycopy(cmd, 4+33, return_key_zmk, 0, 33);
			}
			if (lmkFlag == 'Y'||lmkFlag == 'T') {
				return_key_lmk= new byte[49];
				return_key_zmk= new byte[49];
				System.arraycopy(cmd, 4, return_key_lmk, 0, 49);
				System.arraycopy(cmd, 4+49, return_key_zmk, 0, 49);
			}
		
			
		}else if (genType == 0) {
			// For genType 0 the key takes everything except the 4 header bytes and the 16 trailing
			// bytes. A 53-byte reply gives a 33-byte key at bytes 4-36, with the trailing 16 bytes
			// at 37-52.
			return_key_lmk= new byte[cmd.length-20];
			System.arraycopy(cmd, 4, return_key_lmk, 0, cmd.length-20);
		}
		// Byte arrays become Strings with the platform charset.
		ret.put("return_key_lmk", new String(return_key_lmk));
		ret.put("return_key_zmk", new String(return_key_zmk));
		
		// The trailing 16-byte value starts right after both keys: offset 4 + lmk width + zmk
		// width, where the zmk width is 0 for genType 0.
		System.arraycopy(cmd, return_key_lmk.length+return_key_zmk.length+4, return_jyz_key, 0, 16);
		ret.put("return_jyz_key", new String(return_jyz_key));
		
		//put the value of return_code into ret
		ret.put( "return_code", rc );
		
		// rc is 0 here, because any nonzero value returned earlier.
		return rc;
	}

	
	/**
	 * Sends CC and expects CD. srcZPK, destZPK, a constant "12", srcPIN, both PIN-type codes and
	 * account are written back to back with no separators, so each field's width must match what
	 * the device expects. On success ret holds return_pinLen, return_pinCipher, return_pinType and
	 * return_code.
	 */
	public int exchangeZPK2ZPK_CC(String srcZPK, String destZPK, String srcPIN, String srcPINType, String destPINType, String account,Map <String, Object> ret) throws Exception {
		
		/**
		 *  to validate the parameters 
		 */
		
		if (srcZPK==null||srcZPK.equals("")) {
			throw new Exception("Error , Please input correct 'srcZPK'");
		}
		
		if (destZPK==null||destZPK.equals("")) {
			throw new Exception("Error, Please input corrct 'destZPK'");
		}
		
		// srcPIN must be a non-empty multiple of 16 characters, for example 16 or 32.
		if (srcPIN==null||srcPIN.equals("")||srcPIN.length()%16 !=0) {
			throw new Exception("Error, Please input corrct 'srcPIN'");
		}
		
		if (account==null||account.equals("")) {
			throw new Exception("Error, Please input corrct 'account'");
		}
		
		// Both PIN-type codes must be exactly two characters, because the size sum counts 4
		// positions for the pair.
		if (srcPINType==null||srcPINType.length() !=2) {
			throw new Exception("Error, Please input corrct 'srcPINType'");
		}
		
		if (destPINType==null||destPINType.length() !=2) {
			throw new Exception("Error, Please input corrct 'destPINType'");
		}
		
		
		
		/**
		 * to comcat the cmd
		 */
		
		int length = 0;
		// Sums 2 for "CC", both key lengths, 2 for the constant "12", srcPIN, 4 for the two type
		// codes and account. Keys of 33, a 16-character PIN and a 12-character account give
		// 2+33+33+2+16+4+12 = 102.
		length += 2+srcZPK.length()+destZPK.length()+2+srcPIN.length()+4+account.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("CC");
			buffer.WriteString(srcZPK);
			buffer.WriteString(destZPK);
			buffer.WriteString("12");
			buffer.WriteString(srcPIN);
			buffer.WriteString(srcPINType);
			buffer.WriteString(destPINType);
			buffer.WriteString(account);
			
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {
			throw new Exception("exchangeZPK2ZPK", e);
		}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "CD".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		
		// The reply has a 2-character PIN length, the ciphertext, and a 2-character PIN type at
		// the very end. The ciphertext length is the reply length minus 8.
		byte[] return_pinLen = new byte[2];
		byte[] return_pinCipher = new byte[cmd.length-4-4];
		byte[] return_pinType = new byte[2];
		System.arraycopy(cmd, 4, return_pinLen, 0, 2);
		// Example: a 24-byte reply gives pinLen at bytes 4-5, a 16-byte ciphertext at 6-21 and the
		// type at 22-23.
		System.arraycopy(cmd, 4+2, return_pinCipher, 0, cmd.length-4-4);
		System.arraycopy(cmd, 4+2+return_pinCipher.length, return_pinType, 0, 2);
		ret.put("return_pinLen", new String(return_pinLen));
		ret.put("return_pinCipher", new String(return_pinCipher));
		ret.put("return_pinType", new String(return_pinType));
		
		
		//put the value of return_code into ret
		ret.put( "return_code", rc );
		
		return rc;
	}
	
	
	/**
	 * Sends D0 and expects D1, with the key given as a value (see the key prefix step). dispersion
	 * is sent only when disLevel is not "00", and session only when sessionFlag is "01" or "02".
	 * On success return_MAC holds the reply body as a String.
	 */
	public int generateMAC_D0(String genFlag, String macFlag, String keyFlag, String key,String disLevel, String dispersion, String sessionFlag,String session, String padFlag,int dateLen,String date,String IV, Map<String, Object> ret)
			throws Exception {

		/**
		 * Verify the input parameters
		 */
		
		if (genFlag == null || !(genFlag.equals("01") || genFlag.equals("03"))) {
			throw new Exception("Error , Please input correct 'genFlag'.");
		}
		
		if (macFlag == null || macFlag.length() != 2) {
			throw new Exception("Error , Please input correct 'macFlag'.");
		}
		
		if (keyFlag == null || keyFlag.length() != 3) {
			throw new Exception("Error , Please input correct 'keyFlag'.");
		}
		
		if (disLevel == null || disLevel.length() != 2) {
			throw new Exception("Error , Please input correct 'disLevel'.");
		}
		if (padFlag == null || padFlag.length() != 2) {
			throw new Exception("Error , Please input correct 'padFlag'.");
		}
		if (key == null || key.equals("")) {
			throw new Exception("Error , Please input correct 'key'.");
		}	
		
		// sessionFlag "01" or "02" requires a 4-character session. Any other sessionFlag requires
		// session to be null or empty.
		if (sessionFlag != null
				&& (sessionFlag.equals("01") || sessionFlag.equals("02"))) {
			if (session == null || session.length() != 4) {
				throw new Exception("Error , Please input correct 'dispersion'.");
			}
		} else if (session != null && !session.equals("")) {
			throw new Exception("Error , Please remove the parameter 'session'.");
		}
		
		// This check covers date, although its message names 'key'.
		if (date == null || date.equals("")) {
			throw new Exception("Error , Please input correct 'key'.");
		}	
		
		// IV must be a non-empty multiple of 16 characters.
		if (IV == null || IV.equals("") || IV.length()%16 !=0) {
			throw new Exception("Error , Please input correct 'IV'.");
		}	
		
		/**
		 * Comcat the command
		 * 
		 */
		//prefix the key: 'K' plus a 4-digit index for short values, 'X' otherwise
		if (key.length()<5) {
			// A short key must be numeric, or parseInt throws NumberFormatException. "7" becomes
			// "K0007", and a 32-character value becomes "X" plus those 32 characters.
			key = "K"+String.format("%04d", Integer.parseInt(key));
		}else {
			key = "X"+key;
		}
		
		int length = 0;
		// Sums "D0", genFlag, macFlag, the 3-character keyFlag, key, disLevel, dispersion unless
		// "00", sessionFlag, 4 for session, padFlag, 4 hex digits, date and IV. For "K0007", level
		// "00", sessionFlag "00", 32 data characters and a 16-character IV, that is
		// 2+2+2+3+5+2+0+2+0+2+4+32+16 = 72. sessionFlag must be non-null, because equals is called
		// on it here.
		length += 2 + 2 + 2 + 3 + key.length() + 2 + (disLevel.equals("00")?0:dispersion.length())+2+(sessionFlag.equals("01")||sessionFlag.equals("02")?4:0) + 2 + 4+date.length()+IV.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("D0");
			// These fields are joined with no separators, so each width must match the size sum
			// above.
			buffer.WriteString(genFlag + macFlag + keyFlag + key + disLevel + (disLevel.equals("00")?"":dispersion)+sessionFlag);
			if (sessionFlag.equals("01") || sessionFlag.equals("02")) {
				buffer.WriteString(session);
			}
			buffer.WriteString(padFlag);
			// The length field is dateLen/2 as four uppercase hex digits: dateLen 32 gives "0010".
			// It comes from dateLen, not date.length(), so the caller must keep the two in step.
			buffer.WriteString(String.format("%04X", dateLen/2));
			buffer.WriteString(date+IV);
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {
			throw new Exception("generateMAC failed.",e);
		}
		
		// Each call writes the full frame, key and data included, to standard output.
		System.out.println("Cmd is ..." + new String( cmd ));
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "D1".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		
		// Everything after the 4-byte header is the MAC.
		byte[] return_MAC = new byte[cmd.length-4];//字节里面可以直接输出mac
		System.arraycopy(cmd, 4, return_MAC, 0, cmd.length-4);
	
		ret.put("return_MAC", new String(return_MAC));
	
		
		//put the value of return_code into ret
		ret.put( "return_code", rc );
		return rc;
	}
	
	
	
	
	/**
	 * Sends "EI2" and expects EJ. An e of -1 leaves out the exponent field. sKeyInFlag 'K' adds an
	 * index, a tag index and a tag. The reply holds a DER-encoded public key, a 4-character length
	 * and the private key.
	 */
	public int generateRSA_EI(int modLen,String rsaType,int e,char sKeyInFlag,int index,int tagIndex,String tag,Map <String, Object> ret) throws Exception {
		
		/**
		 *  to validate the parameters 
		 */
		if (modLen % 8 !=0 || (modLen < 1024 || modLen > 2048)) {
			// modLen must be a multiple of 8 from 1024 to 2048.
			throw new Exception("Error,Please input the correct 'modLen'.");
		}
		
		if (rsaType ==null || rsaType.equals("")) {
			throw new Exception("Error,Please input the correct 'rsaType'.");
		}
		
		// e is either -1 (not sent) or an odd number.
		if (e != -1 && e%2 ==0) {
			throw new Exception("Error, 'e' must be odd number.");
		}
		
		// With 'K', index, tagIndex and tag are all required. With a space, all three must be
		// absent. Any other character passes both checks, and the 'K' fields are not written.
		if (sKeyInFlag == 'K') {
			if (index == -1 || tagIndex == -1 || tag == null || tag.equals("")) {
				throw new Exception("Error, Please input the correct 'index,tagIndex,tag' when 'sKeyInFlag' is 'K'. ");
			}
		}
		
		if (sKeyInFlag == ' ') {
			if (index != -1 || tagIndex != -1 || (tag !=null && !tag.equals(""))) {
				throw new Exception("Error, Please remove the parameter 'index,tagIndex,tag' when 'sKeyInFlag' is null.");
			}
		}
		
		if (sKeyInFlag == 'K') {
			// A stored-key index runs from 1 to 64, tagIndex from 0 to 16, and the tag holds at
			// most 16 characters.
			if (index <1 || index >64) {
				throw new Exception("Error, the paramter 'index' must between 1 to 64.");
			}
		}
		
		if (sKeyInFlag == 'K') {
			if (tagIndex <0 || tagIndex >16) {
				throw new Exception("Error, the paramter 'tagIndex' must between 0 to 16.");
			}
		}
		
		if (sKeyInFlag == 'K') {
			if (tag.length() <0 || tag.length() >16) {
				throw new Exception("Error, the paramter 'tag'`s length must between 0 to 16.");
			}
		}
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// eBytes is computed even when e is -1, but it is written only when e is set.
		byte [] eBytes = Form.int2bytes(e);
		// Sums 3 for "EI2", 4 for modLen and 2 for rsaType, then 4 plus the exponent bytes when e
		// is set. For 'K' it adds 1 flag, 4 index, 2 tagIndex and the tag. With e = -1, 'K' and
		// tag "ab" the total is 3+4+2+1+4+2+2 = 18.
		length += 3 + 4 + 2 +(e != -1?4:0)+(e != -1?eBytes.length:0)+(sKeyInFlag == 'K'?1:0)+(sKeyInFlag == 'K'?4:0)+(sKeyInFlag == 'K'?2:0)+(sKeyInFlag == 'K'?tag.length():0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("EI2");
			buffer.WriteInteger(modLen, 4);
			buffer.WriteString(rsaType);
			if (e != -1) {
				// The exponent goes out as a 4-position byte count followed by the bytes
				// Form.int2bytes produced.
				buffer.WriteInteger(eBytes.length, 4);
				buffer.WriteByteArray(eBytes);
			}
			if (sKeyInFlag == 'K') {
				buffer.WriteByte((byte) sKeyInFlag);
				buffer.WriteInteger(index, 4);
				buffer.WriteInteger(tagIndex, 2);
				buffer.WriteString(tag);
			}
			
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new Exception("generateRSA",e1);
		}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "EJ".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		//得到之后，ret.put放到一个数组中将cmd全部放进去，把每个结构的字段都取出来
		byte[] kByteArray = new byte[ cmd.length - 4 ];
		// kByteArray is the reply body without the 4-byte header, so index 0 here is cmd index 4.
		System.arraycopy( cmd, 4, kByteArray, 0, kByteArray.length );
		
		int iTmp;
		int pubLeng;
		
		//determine whether out of Length, if beyond secure space, replay error code.
		if( kByteArray[0] != 0x30 )
			throw new Exception( "genKeyPair_rsa, Wrong Buffer Received." );
		
		// Reads a DER SEQUENCE header. A second byte of at most 0x80 is taken as the content
		// length, with a 2-byte header. Above 0x80, its value minus 0x80 gives the count of 1 to 3
		// length bytes that follow. Example: 0x30 0x82 and two length bytes that read as 270 give
		// pubLeng = 270 + 2 + 2 = 274.
		iTmp = Form.bytes2int( kByteArray, 1, 1 );
		if( iTmp <= 0x80 )
			pubLeng = Form.bytes2int( kByteArray, 1, 1 ) + 2;
		else if( (iTmp - 0x80) <= 3 )
			pubLeng = Form.bytes2int( kByteArray, 2, iTmp - 0x80 ) + 2 + (iTmp - 0x80);
		else
			throw new Exception( "genKeyPair_rsa, Wrong Buffer Received, too long." );
		byte[] return_rsa = new byte[pubLeng];
		// Copies the whole DER element, header included, from cmd offset 4.
		System.arraycopy(cmd, 4, return_rsa, 0, pubLeng);//得到之后放到一个数组里面
		
		// After the public key come a 4-character private key length and then the private key up
		// to the end. For a 1000-byte reply with pubLeng 274, the length is at bytes 278-281 and
		// the private key is 1000-8-274 = 718 bytes from 282.
		byte[] return_sKeyLen = new byte[4];
		System.arraycopy(cmd, 4+return_rsa.length, return_sKeyLen, 0, 4);

		byte[] return_sKey = new byte[cmd.length-4-4-return_rsa.length];
		System.arraycopy(cmd, 4+return_rsa.length+4, return_sKey, 0, cmd.length-4-4-return_rsa.length);
		
		// Both keys stay byte arrays and only the length field becomes a String; return_code is
		// the int 0.
		ret.put("return_rsa", return_rsa);
		ret.put("return_sKeyLen", new String(return_sKeyLen));
		ret.put("return_sKey", return_sKey);
		ret.put("return_code", 0);
		
		return rc;
	}
	
	
	
	
	/**
	 * Sends N6 and expects N7. keyIndex 1 to 64 names a stored key, and 9999 means the key bytes
	 * come in the frame with a 4-digit length. The reply is parsed by pinType: "01" keeps the rest
	 * as ciphertext, "00" also takes out an ID field.
	 */
	public int RSA2ZPK_N6(String keyFlag,int keyIndex,int keyLen,byte[] key,String pinType,String padType,String zpkKey,String zpkType,int panLen,String pan,int RSApinLen,byte[] RSAPin,Map <String, Object> ret) throws Exception {
		
		/**
		 *  to validate the parameters 
		 */
		if (keyFlag == null || !(keyFlag.equals("01") || keyFlag.equals("07"))) {
			// keyFlag must be "01" or "07", and keyIndex must be 1 to 64 or 9999.
			throw new Exception("Error, please input correct 'keyFlag'.");
		}
		
		if (!((keyIndex >= 1 && keyIndex <= 64)||keyIndex == 9999)) {
			throw new Exception("Error, please input correct 'keyIndex'.");
		}
		
		if (pinType ==null || pinType.equals("")) {
			throw new Exception("Error, please input correct 'pinType'.");
		}
		
		if (padType ==null || padType.equals("")) {
			throw new Exception("Error, please input correct 'padType'.");
		}
		
		if (zpkKey ==null || zpkKey.equals("")) {
			throw new Exception("Error, please input correct 'zpkKey'.");
		}
		
		if (zpkType ==null || zpkType.equals("")) {
			throw new Exception("Error, please input correct 'zpkType'.");
		}
		
		if (pan ==null || pan.equals("")) {
			throw new Exception("Error, please input correct 'pan'.");
		}
		
		// For a stored index, keyLen and a non-null key must not both be supplied. Either one
		// alone passes, and neither is sent.
		if (keyIndex !=9999&&(keyLen != -1&&key != null&&!key.equals(""))) {
			throw new Exception("Error, please input correct 'keyLen' and 'key'.");
		}
		
		// For index 9999, key is required and keyLen must equal its byte length.
		if (keyIndex ==9999) {
			if (key == null||key.equals("")) {
				throw new Exception("Error, please input correct 'key'.");
			}
			if (key !=null&&keyLen != key.length) {
				throw new Exception("Error, please input correct 'keyLen'.");
			}
		}
		
		// panLen must be 1 to 24 and equal pan.length(), because it goes out as two digits.
		if (!(panLen >= 1 && panLen <= 24)) {
			throw new Exception("Error, please input correct 'panLen'.");
		}
		
		if (panLen != pan.length()) {
			throw new Exception("Error, please input correct 'panLen'.");
		}
		
		// RSAPin must be non-null, and RSApinLen must equal its byte length.
		if (RSAPin == null ||RSAPin.equals("")) {
			throw new Exception("Error, please input correct 'RSApinLen'.");
		}
		
		if (RSAPin != null &&!RSAPin.equals("")&&RSApinLen != RSAPin.length) {
			throw new Exception("Error, please input correct 'RSApinLen'.");
		}
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// The size covers "N6", keyFlag, the 4-digit index, the 4-digit keyLen plus key for 9999,
		// then pinType, padType, zpkKey and zpkType, the 2-digit panLen, pan, the 4-digit
		// RSApinLen and RSAPin.
		length += 2+2+4+(keyIndex == 9999?4+key.length:0)+2+2+zpkKey.length()+2+2+pan.length()+4+RSAPin.length;
		byte[] cmd = null;
		// Example: index 5, a 33-character zpkKey, a 12-character pan and a 128-byte RSAPin give
		// 2+2+4+2+2+33+2+2+12+4+128 = 193.
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("N6");
			buffer.WriteString(keyFlag);
			// The index is four decimal digits: 5 becomes "0005" and 9999 stays as it is.
			buffer.WriteString(String.format("%04d", keyIndex));
			if (keyIndex ==9999) {
				buffer.WriteString(String.format("%04d", keyLen));
				buffer.WriteByteArray(key);
			}
			// pinType, padType, zpkKey and zpkType are joined with no separators. The size sum
			// counts pinType, padType and zpkType as two positions each.
			buffer.WriteString(pinType+padType+zpkKey+zpkType);
			buffer.WriteString(String.format("%02d", panLen));
			buffer.WriteString(pan);
			buffer.WriteString(String.format("%04d", RSApinLen));
			buffer.WriteByteArray(RSAPin);
			
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {
			throw new Exception("generateRSA",e);
		}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "N7".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b);
			return b;
		}
		// The reply opens with two 2-character fields, the PIN length at bytes 4-5 and the ZPK PIN
		// length at 6-7.
		byte[] return_pinLen = new byte[2];
		byte[] return_pinLenZPK = new byte[2];
		byte[] return_pinZPK = new byte[0];
		byte[] return_IDLen = new byte[0];
		byte[] return_ID = new byte[0];
		System.arraycopy(cmd, 4, return_pinLen, 0, 2);
		System.arraycopy(cmd, 4+2, return_pinLenZPK, 0, 2);
		// For pinType "01", all bytes after offset 8 are the ZPK-encrypted PIN, and the ID fields
		// stay empty.
		if (pinType.equals("01")) {
			return_pinZPK = new byte[cmd.length-4-4];
			System.arraycopy(cmd, 4+2+2, return_pinZPK, 0, cmd.length-4-4);
		}else if (pinType.equals("00")) {
			
			// For pinType "00", the ZPK length field is read as decimal and the ciphertext is
			// twice that long. A 2-digit ID length follows, then an ID of twice that. Example:
			// "08" gives 16 bytes at 8-23, and an ID length "06" at 24-25 gives 12 bytes at 26-37.
			int pinZpkLen = Integer.parseInt(new String(return_pinLenZPK));
			return_pinZPK = new byte[pinZpkLen*2];
			System.arraycopy(cmd, 4+2+2, return_pinZPK, 0, pinZpkLen*2);
			return_IDLen = new byte[2];
			System.arraycopy(cmd, 4+2+2+pinZpkLen*2, return_IDLen, 0, 2);
			int idLen = Integer.parseInt(new String(return_IDLen));
			return_ID = new byte[idLen*2];
			System.arraycopy(cmd, 4+2+2+pinZpkLen*2+2, return_ID, 0, idLen*2);
		}
		// Any other pinType leaves return_pinZPK, return_IDLen and return_ID as empty Strings.
		ret.put("return_pinLen", new String(return_pinLen));
		ret.put("return_pinLenZPK", new String(return_pinLenZPK));
		ret.put("return_pinZPK", new String(return_pinZPK));
		ret.put("return_IDLen", new String(return_IDLen));
		ret.put("return_ID", new String(return_ID));
		ret.put("return_code", 0);
		return rc;
	}
	
	

	
	/**
	 * Sends N8 and expects N9. Unlike N6, key bytes and their 4-digit length are always sent,
	 * whatever the keyIndex. The reply holds a ZPK-encrypted PIN whose length is read from the
	 * reply, and an ID code for pinType "00".
	 */
	public int encryptRSA2ZPK_N8(String keyFlag, int keyIndex, byte[] key, String pinType, String padType, String zpkKey, String pinBlockType, String pan, byte[] pinCipher, Map<String, Object> ret) throws Exception {
		
		/**
		 *  to validate the parameters 
		 */
		if (keyFlag == null || keyFlag.equals("")) {
			throw new Exception("Error,please input correct parameter 'keyFlag'.");
		} 
		
		// keyIndex must be 1 to 64 or 9999, but the key is sent either way.
		if (!((keyIndex >= 1 && keyIndex <= 64)||keyIndex ==9999)) {
			throw new Exception("Error,please input correct parameter 'keyIndex'.");
		}
		
		if (key == null || key.equals("")) {
			throw new Exception("Error,please input correct parameter 'key'.");
		}
		
		if (pinType == null || pinType.equals("") ) {
			throw new Exception("Error,please input correct parameter 'pinType'.");
		}
		
		if (padType == null || padType.equals("")) {
			throw new Exception("Error,please input correct parameter 'padType'.");
		}
		
		if (zpkKey == null || zpkKey.equals("")) {
			throw new Exception("Error,please input correct parameter 'zpkKey'.");
		}
		
		if (pinBlockType == null || pinBlockType.equals("")) {
			throw new Exception("Error,please input correct parameter 'pinBlockType'.");
		}
		
		if (pan == null || pan.equals("")) {
			throw new Exception("Error,please input correct parameter 'pan'.");
		}
		
		if (pinCipher == null || pinCipher.equals("")) {
			throw new Exception("Error,please input correct parameter 'pinCipher'.");
		}
		
		/**
		 *  to comcat the cmd
		 */
		int length = 0;
		// Sums "N8", 2 for keyFlag, 4 index, 4 key length, the key, 2 pinType, 2 padType, zpkKey,
		// 2 pinBlockType, pan, 4 and pinCipher. A 270-byte key, a 33-character zpkKey, a
		// 12-character pan and a 256-byte pinCipher give 593.
		length += 2+2+4+4+key.length+2+2+zpkKey.length()+2+pan.length()+4+pinCipher.length;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("N8");
			buffer.WriteString(keyFlag);
			buffer.WriteString(String.format("%04d", keyIndex));
			// Byte counts are written as four decimal digits: 270 becomes "0270". String.format
			// widens the field past 9999.
			buffer.WriteString(String.format("%04d", key.length));
			buffer.WriteByteArray(key);
			// These five fields are joined with no separators; pan comes last and is not
			// length-prefixed.
			buffer.WriteString(pinType+padType+zpkKey+pinBlockType+pan);
			buffer.WriteString(String.format("%04d", pinCipher.length));
			buffer.WriteByteArray(pinCipher);
			
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {
			throw new Exception("encryptRSA2ZPK_N8", e);
		}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "N9".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30 && cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b);
			return b;
		}
		
		byte[] return_pinLen = new byte[2];
		byte[] return_zpkPinLen = new byte[2];
		byte[] return_pinCipher = new byte[0];
		byte[] return_IDLen = new byte[0];
		byte[] return_IDCode = new byte[0];
		System.arraycopy(cmd, 4, return_pinLen, 0, 2);
		System.arraycopy(cmd, 4+2, return_zpkPinLen, 0, 2);
		// The 2-character ZPK length at bytes 6-7 is decimal, and the ciphertext is twice that
		// long: "08" gives 16 bytes from offset 8.
		int zpkCipherLen = Integer.parseInt(new String(return_zpkPinLen));
		return_pinCipher = new byte[zpkCipherLen*2];
		System.arraycopy(cmd, 4+2+2, return_pinCipher, 0, zpkCipherLen*2);
		// For pinType "00", a 2-character ID length follows the ciphertext, and the ID code takes
		// every remaining byte. A 40-byte reply with "08" gives IDLen at 24-25 and a 14-byte
		// IDCode at 26-39.
		if (pinType.equals("00")) {
			return_IDLen = new byte[2];
			System.arraycopy(cmd, 4+2+2+return_pinCipher.length, return_IDLen, 0, 2);
			return_IDCode = new byte[cmd.length-4-4-2-return_pinCipher.length];
			System.arraycopy(cmd, 4+2+2+2+return_pinCipher.length, return_IDCode, 0, return_IDCode.length);
		}
		
		ret.put("return_pinLen", new String(return_pinLen));
		ret.put("return_zpkPinLen", new String(return_zpkPinLen));
		ret.put("return_pinCipher", new String(return_pinCipher));
		ret.put("return_IDLen", new String(return_IDLen));
		ret.put("return_IDCode", new String(return_IDCode));
		ret.put("return_code", 0);
		return rc;
	}
	
	
	
	/**
	 *  function encryptPIN_RSA_3A
	 * @param padFlag
	 * @param dateLen
	 * @param date
	 * @param keyFlag
	 * @param index
	 * @param key
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int encryptPIN_RSA_3A(String padFlag,int dateLen,byte[] date,char keyFlag,int index,byte[] key,Map <String, Object> ret) throws Exception {
		
		/**
		 * to validate the parameters
		 */
		if (padFlag == null || padFlag.equals("")) {
			// padFlag may have any non-empty length; its full length is counted in the size sum.
			throw new Exception("Error, Please input correct 'padFlag'.");
		}
		// dateLen must be 0 to 256. The frame sends dateLen, but the data written is the whole
		// date array, so the two must agree.
		if (!(dateLen >= 0 && dateLen <= 256)) {
			throw new Exception("Error, Please input correct 'dateLen'.");
		}
		if (date == null || date.equals("")) {
			throw new Exception("Error, Please input correct 'date'.");
		}
		// keyFlag is 'K' or a space. It decides whether the index is 4 positions after a 'K' byte
		// or 2 positions with no flag byte.
		if (keyFlag != 'K' && keyFlag != ' ') {
			throw new Exception("Error, Please input correct 'keyFlag'.");
		}
		// Index 99 or 9999 means the key bytes follow the index, so key is required only for those
		// two values.
		if ((index == 99 || index == 9999 )&& (key == null || key.equals(""))) {
			throw new Exception("Error, Please input correct 'key'.");
		}
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// Example: padFlag "01", 128 data bytes, keyFlag 'K', index 9999 and a 270-byte key give
		// 4+2+4+128+1+1+4+270 = 414.
		length += 4+padFlag.length()+4+date.length+1+(keyFlag == 'K'?1:0)+(keyFlag == 'K'?4:2)+((index == 99 || index == 9999)?key.length:0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("3A01");
			buffer.WriteString(padFlag);
			buffer.WriteInteger(dateLen, 4);
			buffer.WriteByteArray(date);
			// A ';' ends the variable-length data field.
			buffer.WriteString(";");
			if (keyFlag ==  'K')
			{
				buffer.WriteByte((byte)keyFlag);
				buffer.WriteInteger(index,4);
			} else if (keyFlag == ' ') {
				buffer.WriteInteger(index,2);
			}
			// Key bytes are appended for index 99 or 9999, whichever keyFlag was chosen.
			if (index == 99 || index == 9999) {
				buffer.WriteByteArray(key);
			}
			
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {
			throw new Exception("encryptPIN_RSA",e);
		}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "3B".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30 && cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		// The reply holds a 4-character ciphertext length, then the ciphertext to the end. The
		// ciphertext is stored as raw bytes.
		byte[] return_cipLen = new byte[4];
		byte[] return_cipher = new byte[cmd.length-4-4];
		
		System.arraycopy(cmd, 4, return_cipLen, 0, 4);
		System.arraycopy(cmd, 4+4, return_cipher, 0, cmd.length-4-4);
		
		ret.put("return_cipLen", new String(return_cipLen));
		ret.put("return_cipher", return_cipher);
		ret.put("return_code", 0);
		
		return rc;
	}
	
	
	
	
	/**
	 * function encryptPIN_LMK_BA
	 * @param pin
	 * @param pan
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int encryptPIN_LMK_BA(String pin,String pan,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the paramters
		 */
		if (pin ==null||pin.equals("")) {
			// Sends BA and expects BB. pin and pan are concatenated with no separator; the reply
			// body becomes return_pinLMK.
			throw new Exception("Error, Please input correct 'pin'.");
		}
		
		if (pan ==null||pan.equals("")) {
			throw new Exception("Error, Please input correct 'pan'.");
		}
		
		/**
		 * comcat the cmd
		 */
		int length = 0;
		// Reserves 12 positions for pan, so the sum matches when pan has 12 characters: pin "1234"
		// gives 2+4+12 = 18.
		length += 2+pin.length()+12;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("BA");
			buffer.WriteString(pin);
			buffer.WriteString(pan);
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {
			throw new Exception("encryptPIN_LMK",e);
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "BB".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		// Everything after the header is kept as one String.
		byte[] return_pinLMK = new byte[cmd.length-4];
		System.arraycopy(cmd, 4, return_pinLMK, 0, cmd.length-4);
		ret.put("return_pinLMK", new String(return_pinLMK));
		ret.put("return_code", 0);
		return rc;
	}
	
	
	
	/**
	 * function encryptPIN_ZPK_JG(zpk,pinModle,pan,pinLMK,ret)
	 * @param zpk
	 * @param pinModle
	 * @param pan
	 * @param pinLMK
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int encryptPIN_ZPK_JG(String zpk,String pinModle,String pan,String pinLMK,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the parameters
		 */
		if (zpk ==null||zpk.equals("")) {
			// Sends JG and expects JH. The fields zpk, pinModle, pan and pinLMK are written in
			// that order with no separators.
			throw new Exception("Error, please input correct 'zpk'.");
		}
		if (pinModle ==null||pinModle.equals("")) {
			throw new Exception("Error, please input correct 'pinModle'.");
		}
		if (pan ==null||pan.equals("")) {
			throw new Exception("Error, please input correct 'pan'.");
		}
		if (pinLMK ==null||pinLMK.equals("")) {
			throw new Exception("Error, please input correct 'pinLMK'.");
		}
		
		
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// pinModle is counted as two positions: a 33-character zpk, a 12-character pan and a
		// 5-character pinLMK give 2+33+2+12+5 = 54.
		length += 2+zpk.length()+2+pan.length()+pinLMK.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("JG");
			buffer.WriteString(zpk);
			buffer.WriteString(pinModle);
			buffer.WriteString(pan);
			buffer.WriteString(pinLMK);
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {
			throw new Exception("encryptPIN_ZPK",e);
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "JH".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		// The whole reply body becomes return_pinZPK.
		byte[] return_pinZPK = new byte[cmd.length-4];
		System.arraycopy(cmd, 4, return_pinZPK, 0, cmd.length-4);
		ret.put("return_pinZPK", new String(return_pinZPK));
		ret.put("return_code", 0);
		return rc;
	}
	
	
	
	/**
	 * function decryptPIN_JE(srcZPK,pinZPK,pinModle,pan,ret)
	 * @param srcZPK 源密钥机密
	 * @param pinZPK zpk加密的pin
	 * @param pinModle 加密模式
	 * @param pan 帐号
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int decryptPIN_JE(String srcZPK,String pinZPK,String pinModle,String pan,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the parameters
		 */
		if (srcZPK ==null||srcZPK.equals("")) {
			// Sends JE and expects JF. The four fields go out as one concatenated string in the
			// order srcZPK, pinZPK, pinModle, pan.
			throw new Exception("Error, Please input correct 'srcZPK'.");
		}
		if (pinZPK ==null||pinZPK.equals("")) {
			throw new Exception("Error, Please input correct 'pinZPK'.");
		}
		if (pinModle ==null||pinModle.equals("")) {
			throw new Exception("Error, Please input correct 'pinModle'.");
		}
		if (pan ==null||pan.equals("")) {
			throw new Exception("Error, Please input correct 'pan'.");
		}
		
		
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// pinModle is again counted as two positions, so a longer mode string would exceed the
		// size sum.
		length += 2+srcZPK.length()+pinZPK.length()+2+pan.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("JE");
			buffer.WriteString(srcZPK+pinZPK+pinModle+pan);
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {	
			throw new Exception("decryptPIN_JE",e);
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "JF".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		// The reply body after the status becomes return_pinLMK.
		byte[] return_pinLMK = new byte[cmd.length-4];
		System.arraycopy(cmd, 4, return_pinLMK, 0, cmd.length-4);
		ret.put("return_pinLMK", new String(return_pinLMK));
		ret.put("return_code", 0);
		return rc;
	}
	
	
	
	/**
	 * function descryptPIN_NG(pan,pinLMK,ret)
	 * @param pan
	 * @param pinLMK
	 * @param ret
	 * @return 返回码
	 * @throws Exception
	 */
	public int descryptPIN_NG(String pan,String pinLMK,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the parameters
		 */
		if (pan ==null||pan.equals("")||pan.length() != 12) {
			// pan must be exactly 12 characters here, unlike the other PIN commands, which only
			// require it to be non-empty.
			throw new Exception("Error, Please input correct 'pan'.");
		}
		if (pinLMK ==null||pinLMK.equals("")) {
			throw new Exception("Error, Please input correct 'pinLMK'.");
		}
		
		
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// The frame is "NG", pan and pinLMK with no separator, so the 12-character pan marks where
		// pinLMK starts.
		length += 2+pan.length()+pinLMK.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("NG");
			buffer.WriteString(pan+pinLMK);
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {	
			throw new Exception("decryptPIN_NG",e);
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "NH".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		byte[] return_pinLMK = new byte[cmd.length-4];
		System.arraycopy(cmd, 4, return_pinLMK, 0, cmd.length-4);
		// The body is stored under return_pin, not return_pinLMK.
		ret.put("return_pin", new String(return_pinLMK));
		ret.put("return_code", 0);
		return rc;
	}
	
	
	
	
	
	/**
	 * function genAbstract_3C(hashFlag,dateLen,date,idLen,ID,sm2Len,sm2Key,ret)
	 * @param hashFlag
	 * @param dateLen
	 * @param date
	 * @param idLen
	 * @param ID
	 * @param sm2Len
	 * @param sm2Key
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int genAbstract_3C(String hashFlag,int dateLen,byte[] date,int idLen,String ID,int sm2Len,String sm2Key,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the parameters
		 */
		if (hashFlag ==null||hashFlag.equals("")) {
			// Sends 3C and expects 3D. The frame holds hashFlag, a 4-digit length, the data bytes
			// and a closing ';'.
			throw new Exception("Error, please input the parameter 'hashFlag'.");
		}
		if (date ==null) {
			throw new Exception("Error, please input the parameter 'date'.");
		}
		// dateLen must equal the array length; the null check above runs first, so this comparison
		// cannot dereference null.
		if (dateLen != date.length) {
			throw new Exception("Error, please input the correct 'dateLen'.");
		}
		if (date ==null||date.equals("")) {
			throw new Exception("Error, please input the parameter 'date'.");
		}
		
		
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// hashFlag is counted as two positions: 100 data bytes give 2+2+4+100+1 = 109.
		length += 2+2+4+date.length+1;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("3C");
			buffer.WriteString(hashFlag);
			// The length is decimal, not hex: 100 becomes "0100".
			buffer.WriteString(String.format("%04d", dateLen));
			buffer.WriteByteArray(date);
			buffer.WriteString(";");
			cmd = buffer.BufferComplete();
		} catch (SocketException e) {	
			throw new Exception("decryptPIN_NG",e);
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "3D".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		// The reply holds a 2-character length at bytes 4-5, then the digest from byte 6. The
		// digest is kept as bytes and the length as a String.
		byte[] return_abstract = new byte[cmd.length-6];
		byte[] return_absLen = new byte[2];
		System.arraycopy(cmd, 6, return_abstract, 0, cmd.length-6);
		System.arraycopy(cmd, 4, return_absLen, 0, 2);
		ret.put("return_absLen", new String(return_absLen));
		ret.put("return_abstract", return_abstract);
		ret.put("return_code", 0);
		return rc;
	}
	
	
	
	
	
	/**
	 * function SM2SignDataByIndex(userFlag,len,data,inx,signCode,ret)
	 * @param userFlag
	 * @param len
	 * @param data
	 * @param inx
	 * @param signCode
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int SM2SignDataByIndex(byte[] userFlag,int len,byte[] data,String inx,char signCode,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the parameters
		 */
		if (userFlag ==null||userFlag.equals("")) {
			// Sends E52007 and expects E6, with the private key named by index.
			throw new Exception("Error,please input correct 'userFlag'");
		}
		if (data == null) {
			throw new Exception("Error,please input correct 'data'");
		}
		
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// Sums 6 header, 4 and userFlag, ';' plus 4 and data, ";K" plus 4 digits, and 1 signCode.
		// For 16 userFlag bytes and 32 data bytes that is 6+4+16+1+4+32+1+5+1 = 70.
		length += 6+4+userFlag.length+1+4+data.length+1+5+1;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("E52007");//头
			buffer.WriteString(String.format("%04d", userFlag.length));//用户id长度
			buffer.WriteByteArray(userFlag);//用户id
			buffer.WriteString(";"+String.format("%04d", data.length));//数据长度
			buffer.WriteByteArray(data);
			buffer.WriteString(";K");//私钥所在位置
			// inx must be numeric. A parse failure is caught by the catch below and turns into
			// "Sign Data By SM2 Failed."
			buffer.WriteString(String.format("%04d", Integer.parseInt(inx)));
			buffer.WriteByte((byte)signCode);
			
			cmd = buffer.BufferComplete();
		} catch (Exception e) {	
			throw new Exception("Sign Data By SM2 Failed.");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "E6".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		

		// The reply holds a 4-character length, then the signature. Only the signature is put in
		// ret; return_code is not set on success.
		byte[] signDataLen = new byte[4];
		byte[] signData = new byte[cmd.length-8];
		System.arraycopy( cmd, 4, signDataLen, 0, 4);
		System.arraycopy( cmd, 8, signData, 0, signData.length );
		ret.put("return_signData", signData);
		
		return rc;
	}
	
	
	
	/**
	 * function SM2SignDataByContent(userFlag,len,data,pubKey,priKeyLen,priKey,signCode)
	 * @param userFlag
	 * @param len
	 * @param data
	 * @param priKey
	 * @param signCode
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int SM2SignDataByContent(byte[] userFlag,int len,byte[] data,byte[] pubKey,int priKeyLen,byte[] priKey,char signCode,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the parameters
		 */
		if (userFlag ==null||data ==null||priKey == null) {
			// The first check already rejects a null userFlag, data or priKey, so the next two
			// checks can never throw.
			throw new Exception("Error,please input correct parameter 'userFlag'");
		}
		if (data == null) {
			throw new Exception("Error,please input correct parameter 'data'");
		}
		if (priKey == null) {
			throw new Exception("Error,please input correct parameter 'priKey'");
		}
		
		
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// pubKey is measured here, outside the try block, so a null pubKey throws
		// NullPointerException. The ";K9999" marker takes 6 positions.
		length += 6+4+userFlag.length+1+4+data.length+6+pubKey.length+4+priKey.length+1;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("E52007");//头暂定E5表示SM2签名
			buffer.WriteString(String.format("%04d", userFlag.length));
			buffer.WriteByteArray(userFlag);
			buffer.WriteString(";"+String.format("%04d", data.length));
			buffer.WriteByteArray(data);
			// The public key follows ";K9999" with no length prefix. Only the private key carries
			// a 4-digit length.
			buffer.WriteString(";K9999");
			buffer.WriteByteArray(pubKey);
			buffer.WriteString(String.format("%04d", priKey.length));
			buffer.WriteByteArray(priKey);
			buffer.WriteByte((byte)signCode);
			
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Error, please check the parameters!");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "E6".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}

		// The signature starts at byte 8, after the header and the 4-character length.
		byte[] signDataLen = new byte[4];
		byte[] signData = new byte[cmd.length-8];
		System.arraycopy( cmd, 4, signDataLen, 0, 4);
		System.arraycopy( cmd, 8, signData, 0, signData.length );
		ret.put("return_signData", signData);
		
		return rc;
	}
	
	
	/**
	 * function SM2VerifySignByIndex(userFlag,signCode,slen,signData,dlen,data,index)
	 * @param userFlag
	 * @param signCode
	 * @param slen
	 * @param signData
	 * @param dlen
	 * @param data
	 * @param index
	 * @return
	 * @throws Exception
	 */
	public int SM2VerifySignByIndex(byte[] userFlag,char signCode,int slen,byte[] signData,int dlen,byte[] data,int index,Map <String, Object> ret) throws Exception
	{
		
		/**
		 *  to validate the parameters
		 */
		if (userFlag == null) {
			// Sends E62007 and expects E7 to verify a signature with the key at index. On success
			// return_code holds a byte array, not an int.
			throw new Exception("Error,please input correct parameter 'userFlag'");
		}
		if (signData == null) {
			throw new Exception("Error,please input correct parameter 'signData'");
		}
		if (data == null) {
			throw new Exception("Error,please input correct parameter 'data'");
		}
		
		
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// Sums 6 header, 4 and userFlag, ';', 1 signCode, 4 and signData, ';' plus 4 and data, and
		// ";K" plus 4 digits. For 16, 64 and 32 bytes that is 6+4+16+1+1+4+64+1+4+32+6 = 139.
		length += 6+4+userFlag.length+1+1+4+signData.length+1+4+data.length+6;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("E62007"+String.format("%04d", userFlag.length));
			buffer.WriteByteArray(userFlag);
			buffer.WriteString(";");
			// signCode is a single raw byte between the ';' and the signature length.
			buffer.WriteByte((byte)signCode);
			buffer.WriteString(String.format("%04d", signData.length));
			buffer.WriteByteArray(signData);
			buffer.WriteString(";"+String.format("%04d", data.length));
			buffer.WriteByteArray(data);
			buffer.WriteString(";K"+String.format("%04d", index));
			
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Error, please check the parameters!");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "E7".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		// On success, return_code is replaced by the 2 status bytes "00" as a byte[], while
		// failure stores an int. Readers must handle both types.
		byte[] return_code = new byte[2];
		System.arraycopy( cmd, 2, return_code, 0, 2);
		ret.put("return_code", return_code);
		
		return rc;
	}	
	
	
	/**
	 * function SM2VerifySignByCont(userFlag,signCode,slen,signData,dlen,data,pubKey)
	 * @param userFlag
	 * @param signCode
	 * @param slen
	 * @param signData
	 * @param dlen
	 * @param data
	 * @param pubKey
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int SM2VerifySignByCont(byte[] userFlag,char signCode,int slen,byte[] signData,int dlen,byte[] data,byte[] pubKey,Map <String, Object> ret) throws Exception
	{
		/**
		 *  to validate the parameters
		 */
		if (userFlag == null) {
			// Sends E62007 and expects E7, taking the public key from the frame after ";K9999"
			// instead of by index.
			throw new Exception("Error,please input correct parameter 'userFlag'");
		}
		if (signData == null) {
			throw new Exception("Error,please input correct parameter 'signData'");
		}
		if (data == null) {
			throw new Exception("Error,please input correct parameter 'data'");
		}
		if (pubKey == null) {
			throw new Exception("Error,please input correct parameter 'pubKey'");
		}

		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// Same as the index variant, plus the public key bytes after the 6-position ";K9999"
		// marker.
		length += 6+4+userFlag.length+1+1+4+signData.length+1+4+data.length+6+pubKey.length;
				
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("E62007");
			buffer.WriteString(String.format("%04d", userFlag.length));
			buffer.WriteByteArray(userFlag);
			buffer.WriteString(";");
			buffer.WriteByte((byte)signCode);
			buffer.WriteString(String.format("%04d", signData.length));
			buffer.WriteByteArray(signData);
			buffer.WriteString(";");
			buffer.WriteString(String.format("%04d", data.length));
			buffer.WriteByteArray(data);
			buffer.WriteString(";K9999");
			buffer.WriteByteArray(pubKey);
			
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Error, please check the parameters!");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "E7".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}

		// As in the index variant, success stores the status bytes as a byte[] under return_code.
		byte[] return_code = new byte[2];
		System.arraycopy( cmd, 2, return_code, 0, 2);
		
		ret.put("return_code", return_code);
		
		return rc;
	}
	
	
	
	/**
	 * function GenerateRandom(len,ret)
	 * @param len
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int GenerateRandom(int len,Map <String, Object> ret) throws Exception
	{
		/**
		 * to validate the parameters
		 */
		if (!(len >=1 && len <= 2048)) {
			// Sends CR with a 4-digit count and expects CS; len must be 1 to 2048.
			throw new Exception("Error,please input correct parameter 'len'");
		}
		
		
		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// The frame is always 6 characters: len 16 becomes "CR0016".
		length += 6;
				
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("CR"+String.format("%04d", len));
					
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Error,please check the parameters.");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "CS".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		// The random bytes are the whole body after the header, kept as raw bytes.
		byte[] return_random = new byte[cmd.length-4];
		System.arraycopy( cmd, 4, return_random, 0, return_random.length);
		
		ret.put("return_random", return_random);
		return rc;
	}
	
	
	
	/**
	 * function GenerateSM2(ret)
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int GenerateSM2(Map <String, Object> ret) throws Exception
	{		
		/**
		 * to comcat the cmd
		 */
				
		byte[] cmd = null;
		// The frame is the fixed 4 characters "E707" and expects E8. The reply is parsed like
		// generateRSA_EI's: a DER public key, a 4-character length, then the private key.
		SocketBuffer buffer = new SocketBuffer(4);
		try {
			buffer.WriteString("E707");
					
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Error,please check the parameters.");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "E8".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		byte[] kByteArray = new byte[ cmd.length - 4 ];
		System.arraycopy( cmd, 4, kByteArray, 0, kByteArray.length );
		
		int iTmp;
		int pubLeng;
		
		//determine whether out of Length, if beyond secure space, replay error code.
		if( kByteArray[0] != 0x30 )
			throw new Exception( "genKeyPair_rsa, Wrong Buffer Received." );
		
		// Same DER length rule as in generateRSA_EI: a second byte up to 0x80 is the length
		// itself; above that, it gives the count of length bytes.
		iTmp = Form.bytes2int( kByteArray, 1, 1 );
		if( iTmp <= 0x80 )
			pubLeng = Form.bytes2int( kByteArray, 1, 1 ) + 2;
		else if( (iTmp - 0x80) <= 3 )
			pubLeng = Form.bytes2int( kByteArray, 2, iTmp - 0x80 ) + 2 + (iTmp - 0x80);
		else
			throw new Exception( "genKeyPair_rsa, Wrong Buffer Received, too long." );
		byte[] return_rsa = new byte[pubLeng];
		System.arraycopy(cmd, 4, return_rsa, 0, pubLeng);
		
		byte[] return_sKeyLen = new byte[4];
		System.arraycopy(cmd, 4+return_rsa.length, return_sKeyLen, 0, 4);

		byte[] return_sKey = new byte[cmd.length-4-4-return_rsa.length];
		System.arraycopy(cmd, 4+return_rsa.length+4, return_sKey, 0, cmd.length-4-4-return_rsa.length);
		
		// Results go under return_pubKey and return_priKey, both as bytes.
		ret.put("return_pubKey", return_rsa);
		ret.put("return_priKey", return_sKey);
		
		return rc;
	}
	
	
	/**
	 * function GenerateSM2UseIndex(index,tag,ret)
	 * @param index
	 * @param tag
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int GenerateSM2UseIndex(int index, String tag, Map<String, Object> ret)
			throws Exception {
		/**
		 * Validate the input parameters
		 */
		if (!(index >= 1 && index <= 64)) {
			// index must be 1 to 64, and tag at most 16 characters. A null tag throws
			// NullPointerException at the length check.
			throw new Exception("Error,please input corrct 'index'.");
		}
		if(tag.length()>16){
			throw new Exception("Error,please input corrct 'tag'.");
		}
		byte[] cmd = null;
		// 11 covers "E707K", the 4-digit index and the 2-digit tag length: tag "sign" gives 15.
		SocketBuffer buffer = new SocketBuffer(11+tag.length());
		try {
			// The tag length is two decimal digits, so a 16-character tag becomes "16".
			buffer.WriteString("E707K" + String.format("%04d", index)
					+ String.format("%02d", tag.length())+tag);

			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Error,please check the parameters.");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length,"E8".getBytes(), r);
		if (rc != 0 || r.get(0) == null || r.size() == 0|| r.get(0).length < 4) {
			return 0x00020000;
		}
		cmd = r.get(0);
		if (cmd[2] == 0x30 && cmd[3] == 0x30) {

		} else {
			String back = new String(cmd).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
			return b;
		}
		byte[] kByteArray = new byte[cmd.length - 4];
		System.arraycopy(cmd, 4, kByteArray, 0, kByteArray.length);
		int iTmp;
		int pubLeng;
		// determine whether out of Length, if beyond secure space, replay error
		// code.
		if (kByteArray[0] != 0x30)
			throw new Exception("genKeyPair_rsa, Wrong Buffer Received.");
		// Parses the reply with the same DER header rule as GenerateSM2, then splits the public
		// key, the 4-character length and the private key.
		iTmp = Form.bytes2int(kByteArray, 1, 1);
		if (iTmp <= 0x80)
			pubLeng = Form.bytes2int(kByteArray, 1, 1) + 2;
		else if ((iTmp - 0x80) <= 3)
			pubLeng = Form.bytes2int(kByteArray, 2, iTmp - 0x80)
					+ 2 + (iTmp - 0x80);
		else
			throw new Exception(
					"genKeyPair_rsa, Wrong Buffer Received, too long.");
		byte[] return_rsa = new byte[pubLeng];
		System.arraycopy(cmd, 4, return_rsa, 0, pubLeng);
		byte[] return_sKeyLen = new byte[4];
		System
				.arraycopy(cmd, 4 + return_rsa.length, return_sKeyLen, 0,
						4);
		byte[] return_sKey = new byte[cmd.length - 4 - 4
				- return_rsa.length];
		System.arraycopy(cmd, 4 + return_rsa.length + 4, return_sKey, 0,
				cmd.length - 4 - 4 - return_rsa.length);
		ret.put("return_pubKey", return_rsa);
		ret.put("return_priKey", return_sKey);
		return rc;
	}
	
	
	/**
	 * function getSM2Key(index,ret)
	 * @param index
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int getSM2Key(int index,Map <String, Object> ret) throws Exception
	{		
		/**
		 * to validate the parameters
		 */
		if (!(index >= 0 && index <= 64)) {
			// Sends E2 with "K" and a 4-digit index and expects E3. Index 0 is accepted here,
			// unlike the generator, which needs 1 to 64.
			throw new Exception("Please input correct parameter 'index'.");
		}
		
		/**
		 * to comcat the cmd
		 */
				
		byte[] cmd = null;
		// The frame is always 7 characters: index 3 gives "E2K0003".
		SocketBuffer buffer = new SocketBuffer(7);
		try {
			buffer.WriteString("E2K"+String.format("%04d", index));
						
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Error,please check the parameters.");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "E3".getBytes(), r );
		if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
		{
			return 0x00020000;
		}
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		// The whole body is returned as raw bytes under "pubkey".
		byte[] pubkey = new byte[cmd.length-4];
		System.arraycopy(cmd, 4, pubkey, 0, pubkey.length);
		
		ret.put("pubkey", pubkey);
		
		return rc;
	}
	
	
	
	
	/**
	 * 28.SM4派生会话密钥 把LMK 加密的SM4密钥转换为 带有属性的密钥，并由指定索引号
		函数disperKeySM4_KD
		@param srcKeyType
		@param srcKey
		@param chilKeyType
		@param chilKeyFlag
		@param dispMode
		@param disLevel
		@param disFactor
		@param index
		@param keyTag
		@param ret
		@return
		@throws Exception
	 */
	public int disperKeySM4_KD(String srcKeyType,String srcKey,String chilKeyType,char chilKeyFlag,String dispMode,String disLevel,String disFactor,String index,String keyTag,Map <String, Object> ret) throws Exception
	{

		/**
		 *  to comcat the cmd
		 */
		int length = 0;
		// There is no argument check, so any null argument throws NullPointerException here or
		// during the writes. The size sum is 24 fixed positions plus disFactor and keyTag.
		length += 17+disFactor.length()+7+keyTag.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			// "KD109K" comes first, then srcKey, chilKeyType, one raw flag byte, dispMode,
			// disLevel, disFactor, "K", a 4-digit index, a 2-position tag length and the tag.
			buffer.WriteString("KD109K"+srcKey+chilKeyType);
			buffer.WriteByte((byte) chilKeyFlag);
			buffer.WriteString(dispMode+disLevel+disFactor+"K");
			// index must be numeric. A parse failure lands in the catch below as a parameter
			// error.
			buffer.WriteString(String.format("%04d", Integer.parseInt(index)));
			buffer.WriteInteger(keyTag.length(), 2);
			buffer.WriteString(keyTag);
			cmd = buffer.BufferComplete();
			
		} catch (Exception e) {	
			throw new Exception("Error,please check the parameters.");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		//adtain the return values from the hsm
		int rc = this.ba.BaseCmdAll( false, cmd, 0, cmd.length, "KE".getBytes(), r );
		// BaseCmdAll may yield several replies. rc 0 and -1 fall through, and any other rc is
		// returned unchanged, without 0x00020000.
		if( rc == 0||rc ==-1 ) {	
			
		}else {
			return rc;
		}
		
		// rc -1 becomes 0x00020000 here.
		if (rc ==-1) {
			return 0x00020000;
		}
		// Every reply in r must be at least 4 bytes and have status "00". The first that fails
		// ends the call with 0x00020000 or with its own status.
		for (int i = 0; i < r.size(); i++) {
			if (r.get(i) == null || r.size() == 0 || r.get(i).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(i);
			if (!(cmd[2] == 0x30&& cmd[3] == 0x30 )) {
				String back = new String(cmd).substring( 2,4 );
				int b = Integer.parseInt( back );
				ret.put( "return_code", b );
				return b;
			}
		}
		
		// Fields come only from the first reply: a 33-byte VEMK at bytes 4-36 and a 16-byte value
		// at 37-52, both as raw bytes.
		cmd = r.get(0);
		if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
			
		}else {
			String back = new String(cmd).substring( 2,4 );
			int b = Integer.parseInt( back );
			ret.put( "return_code", b );
			return b;
		}
		
		byte[] VEMK = new byte[33];
		byte[] return_jyz = new byte[16];
		System.arraycopy(cmd, 4, VEMK, 0, 33);
		System.arraycopy(cmd, 4+33, return_jyz, 0, 16);
		
		ret.put("VEMK", VEMK);
		ret.put("return_jyz", return_jyz);
		
		ret.put( "return_code", rc );
		return rc;
	}
	
	
	/**
	 * function generateMac4SM2(pubKey,certificaData,ret)
	 * 功能:生成SM2公接证书mac－TQ07
	   JAVA
	   int generateMac4SM2(byte[] pubKey, byte [] certificaData, unsigned char **return_MAC,
	   unsigned char **return_pub_secondKey)
	 * @param pubKey
	 * @param certificaData
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int generateMac4SM2(byte[] pubKey, byte[] certificaData,
			Map<String, Object> ret) throws Exception {

		/**
		 * to validate the parameters
		 */
		if (!(pubKey != null)) {
			// Sends TQ07 and expects TR. certificaData is optional; when null it is left out of
			// both the size sum and the frame.
			throw new Exception("Please input correct parameter 'pubKey'.");
		}

		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// A 64-byte pubKey and no certificate data give 4+64 = 68.
		length += 4 + pubKey.length + (certificaData != null ? certificaData.length : 0);

		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("TQ07");
			buffer.WriteByteArray(pubKey);
			if (certificaData != null) {
				buffer.WriteByteArray(certificaData);
			}
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Generate MAC for SM2 failed.");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		// adtain the return values from the hsm
		int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length, "TR".getBytes(), r);
		if (rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4) {
			return 0x00020000;
		}
		cmd = r.get(0);
		if (cmd[2] == 0x30 && cmd[3] == 0x30) {

		} else {
			String back = new String(cmd).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
			return b;
		}

		// The reply holds a 4-byte MAC at bytes 4-7, then the public key up to the end.
		byte[] return_MAC = new byte[4];
		byte[] return_pubKey = new byte[cmd.length - 8];
		System.arraycopy(cmd, 4, return_MAC, 0, 4);
		System.arraycopy(cmd, 8, return_pubKey, 0, cmd.length - 8);

		ret.put("return_MAC", return_MAC);
		ret.put("return_pubKey", return_pubKey);

		return rc;
	}
	
	
	
	
	/**
	 * function exportSymKeyBySM2(exKeyType,exKey,exKeyDispLev,exKeyDisper,SM2Index,SM2Key,certificaData,pubKeyMAC,ret)
	 * 功能:私钥初次导出--SM2 加密传送数据
	   JAVA
	   int exportSymKeyBySM2(String &exKeyType, String& exKey, char exKeyDispLev, String& exKeyDisper, int SM2Index,
		   unsigned char *SM2Key, unsigned char *certificaData, unsigned char *pubKeyMAC, 
		   unsigned char **keyLen,unsigned char **return_key, unsigned char **return_jyz)
	 * @param exKeyType
	 * @param exKey
	 * @param exKeyDispLev
	 * @param exKeyDisper
	 * @param SM2Index
	 * @param SM2Key
	 * @param certificaData
	 * @param pubKeyMAC
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int exportSymKeyBySM2(String exKeyType, String exKey,
			String exKeyDispLev, String exKeyDisper, int SM2Index,
			byte[] SM2Key, byte[] certificaData, byte[] pubKeyMAC,
			Map<String, Object> ret) throws Exception {

		/**
		 * to validate the parameters
		 */
		if (!(exKeyType != null && !exKeyType.equals(""))) {
			// Sends TX07 and expects TY. SM2Index 9999 adds SM2Key, certificaData, ';' and
			// pubKeyMAC after the index. The reply holds a 4-character length, the key, and a
			// 16-byte trailing value.
			throw new Exception("Please input correct parameter 'exKeyType'.");
		}

		if (!(exKey != null && !exKey.equals(""))) {
			throw new Exception("Please input correct parameter 'exKey'.");
		}
		if (!(exKeyDispLev != null && !exKeyDispLev.equals(""))) {
			throw new Exception("Please input correct parameter 'exKeyDispLev'.");
		}
		// exKeyDisper is required unless the level is "00". It is written whenever it is non-null,
		// even at level "00".
		if(!exKeyDispLev.equals("00")){
			if (!(exKeyDisper != null && !exKeyDisper.equals(""))) {
				throw new Exception("Please input correct parameter 'exKeyDisper'.");
			}
		}
	
		// Only index 9999 needs the three key and certificate arrays; for other indexes they are
		// ignored.
		if(SM2Index==9999){
			if (!(SM2Key != null)) {
				throw new Exception("Please input correct parameter 'SM2Key'.");
			}
			if (!(certificaData != null)) {
				throw new Exception("Please input correct parameter 'certificaData'.");
			}
			if (!(pubKeyMAC != null)) {
				throw new Exception("Please input correct parameter 'exKeyDisper'.");
			}
		}

		/**
		 * to comcat the cmd
		 */
		int length = 0;
		// For an index other than 9999, the sum is 8 + exKey + 2 + disper + 4. For example, a
		// 32-character exKey with no disper gives 46.
		length += 8 + exKey.length() + 2 + (exKeyDisper==null?0:exKeyDisper.length()) + 4
				+ ((SM2Index == 9999) ? SM2Key.length : 0)
				+ ((SM2Index == 9999) ? certificaData.length : 0)
				+ ((SM2Index == 9999) ? 5 : 0);

		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			// exKey always gets a "K" prefix here, with no check of its length.
			buffer.WriteString("TX07" + exKeyType + "K" + exKey + exKeyDispLev
					+ (exKeyDisper==null?"":exKeyDisper));
			// The index is four decimal digits; 9999 switches on the extra fields.
			buffer.WriteString(String.format("%04d", SM2Index));
			if(SM2Index==9999){
				buffer.WriteByteArray(SM2Key);
				buffer.WriteByteArray(certificaData);
				buffer.WriteString(";");
				buffer.WriteByteArray(pubKeyMAC);
			}
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Export SymKey By SM2 Failed");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		// adtain the return values from the hsm
		int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length, "TY".getBytes(), r);
		if (rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4) {
			return 0x00020000;
		}
		cmd = r.get(0);
		if (cmd[2] == 0x30 && cmd[3] == 0x30) {

		} else {
			String back = new String(cmd).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
			return b;
		}

		// The key length is the reply length minus 24: 4 header, 4 length and 16 trailing bytes. A
		// 72-byte reply gives a 48-byte key at 8-55 and the trailing value at 56-71.
		byte[] keyLen = new byte[4];
		byte[] return_key = new byte[cmd.length - 24];
		byte[] return_jyz = new byte[16];
		System.arraycopy(cmd, 4, keyLen, 0, 4);
		System.arraycopy(cmd, 8, return_key, 0, cmd.length - 24);
		System.arraycopy(cmd, 8 + return_key.length, return_jyz, 0, 16);

		ret.put("keyLen", keyLen);
		ret.put("return_key", return_key);
		ret.put("return_jyz", return_jyz);

		return rc;
	}

	
	/**
	 * 22.RSA签名(RSA_Sign)，指令码EW
	功能说明
    用RSA再运算中的私钥对数据运算并返回签名
	函数定义 int RSASignDataByCountent_EW(String HASHFlag,String padModel,int dataLen,byte[] data,int priKeyLen,  byte[] priKey)
	 * @param HASHFlag
	 * @param padModel
	 * @param dataLen
	 * @param data
	 * @param priKeyLen
	 * @param priKey
	 * @param ret
	 * @return
	 * @throws Exception
	 */
	public int RSASignDataByCountent_EW(String HASHFlag,String padModel,int dataLen,byte[] data,int priKeyLen, byte[] priKey,Map <String, Object> ret) throws Exception{
		
		/**
		 * to validate the parameters
		 */
		if (!(HASHFlag != null && !HASHFlag.equals(""))) {
			// Sends EW with the private key in the frame (";K9999", a 4-digit length, the key) and
			// expects EX.
			throw new Exception(
					"please input corrcet parameter 'HASHFlag'.");
		}
		if (!(padModel != null && !padModel.equals(""))) {
			throw new Exception(
					"please input corrcet parameter 'padModel'.");
		}
		if (!(data != null && !data.equals(""))) {
			throw new Exception("please input corrcet parameter 'data'.");
		}
		if (!(priKey != null && !priKey.equals(""))) {
			throw new Exception("please input corrcet parameter 'priKey'.");
		}

		// Both length arguments must equal the array lengths, because they go into the frame as
		// 4-digit decimals.
		if (dataLen != data.length) {
			throw new Exception(
					"please input correct parameter 'dataLen'.");
		}
		
		if (priKeyLen != priKey.length) {
			throw new Exception(
					"please input correct parameter 'priKeyLen'.");
		}
		/**
		 *  comcat the command
		 */
		int length = 0;
		// 12 matches "EW", "01" and the 4-digit length when HASHFlag and padModel have two
		// characters each, and 10 covers ";K9999" plus the 4-digit key length. 32 data bytes and a
		// 600-byte key give 654.
		length += 12+data.length+10+priKey.length;

		byte[] cmd = null;
		SocketBuffer buf = new SocketBuffer(length);
		try {
			// The constant "01" always sits between HASHFlag and padModel.
			buf.WriteString("EW"+HASHFlag+"01"+padModel+String.format("%04d", dataLen));
			buf.WriteByteArray(data);
			buf.WriteString(";K9999"+String.format("%04d", priKeyLen));
			buf.WriteByteArray(priKey);
			
			cmd = buf.BufferComplete();
		} catch (Exception e) {
			throw new Exception("Sign data By RSA Failed");
			}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		// adtain the return values from the hsm
		int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EX".getBytes(), r);
		if (rc != 0 || r.get(0) == null
				|| r.size() == 0 || r.get(0).length < 4) {
			return 0x00020000;
		}
		cmd = r.get(0);
		if (cmd[2] == 0x30 && cmd[3] == 0x30) {

		} else {
			String back = new String(cmd).substring(2, 4);
			int b = Integer.parseInt(back);
			ret.put("return_code", b);
			return b;
		}

		// Both results go under keys without the return_ prefix: signDataLen and signData, both as
		// bytes.
		byte[] signDataLen = new byte[4];
		byte[] signData = new byte[cmd.length-8];
		System.arraycopy(cmd, 4, signDataLen, 0, 4);
		System.arraycopy(cmd, 8, signData, 0, cmd.length-8);

		ret.put("signDataLen", signDataLen);
		ret.put("signData", signData);

		return rc;
	}	
	
		
	
		/**
		 * 22.RSA签名(RSA_Sign)，指令码EW
		功能说明
	    用指定密钥索引的私钥对数据进行签名
		函数定义 int RSASignDataByIndex_EW(String HASHFlag,String padModel,int dataLen,byte[] data,int index)
		@param HASHFlag
		@param padModel
		@param dataLen
		@param data
		@param index
		@param ret
		@return
		@throws Exception
		 */
		public int RSASignDataByIndex_EW(String HASHFlag,String padModel,int dataLen,byte[] data,int index,Map <String, Object> ret) throws Exception{
			
			/**
			 * to validate the parameters
			 */
			if (!(HASHFlag != null && !HASHFlag.equals(""))) {
				// Sends EW and expects EX, with the key named by a 2-digit index instead of key
				// content.
				throw new Exception(
						"please input corrcet parameter 'HASHFlag'.");
			}
			if (!(padModel != null && !padModel.equals(""))) {
				throw new Exception(
						"please input corrcet parameter 'padModel'.");
			}
			
			if (dataLen != data.length) {
				throw new Exception(
						"please input correct parameter 'dataLen'.");
			}
			
			if (!(data != null && !data.equals(""))) {
				throw new Exception("please input corrcet parameter 'data'.");
			}
			
			// index is 0 to 64.
			if(!(index>=0&&index<=64)){
				throw new Exception("please input corrcet parameter 'index'.");
			}
			
			/**
			 *  comcat the command
			 */
			int length = 0;
			// 3 covers ';' and the 2-digit index: 32 data bytes give 12+32+3 = 47.
			length += 12+data.length+3;

			byte[] cmd = null;
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				buffer.WriteString("EW"+HASHFlag+"01"+padModel+String.format("%04d", dataLen));
				buffer.WriteByteArray(data);
				buffer.WriteString(";");
				// This index is two digits with no "K" prefix, so 7 goes out as "07", unlike the
				// 4-digit SM2 indexes.
				buffer.WriteString(String.format("%02d", index));
				
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception("Sign data By RSA Failed");
				}
			
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EX".getBytes(), r);
			if (rc != 0 || r.get(0) == null
					|| r.size() == 0 || r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}

			byte[] signDataLen = new byte[4];
			byte[] signData = new byte[cmd.length-8];
			System.arraycopy(cmd, 4, signDataLen, 0, 4);
			System.arraycopy(cmd, 8, signData, 0, cmd.length-8);

			ret.put("signDataLen", signDataLen);
			ret.put("signData", signData);

			return rc;
			
		}
		
		
		/**
		 * 27.RSA验证签名(RSAVerifySign)，指令码EY 
		功能说明
	    用指定密钥索引上存的公钥验证RSA签名
		函数定义 int RSAVerifySignByIndex_EY(String HASHFlag,String padModel,int signDataLen,   byte[] signData,  int dataLen,   byte[] data,   int index)
		@param HASHFlag
		@param padModel
		@param signDataLen
		@param signData
		@param dataLen
		@param data
		@param index
		@param ret
		@return
		@throws Exception
		 */
		public int RSAVerifySignByIndex_EY(String HASHFlag,String padModel,int signDataLen,byte[] signData,int dataLen,byte[] data,int index,Map <String, Object> ret) throws Exception{
			
			/**
			 * to validate the parameters
			 */
			if (!(HASHFlag != null && !HASHFlag.equals(""))) {
				// Sends EY and expects EZ to verify a signature with the public key at a 2-digit
				// index.
				throw new Exception(
						"please input corrcet parameter 'HASHFlag'.");
			}
			if (!(padModel != null && !padModel.equals(""))) {
				throw new Exception(
						"please input corrcet parameter 'padModel'.");
			}
			// signData and data must be non-null, because their lengths are read here, and the
			// counts must match.
			if (!(signDataLen == signData.length)) {
				throw new Exception(
						"please input corrcet parameter 'signDataLen'.");
			}
			if (!(dataLen == data.length)) {
				throw new Exception(
						"please input corrcet parameter 'data'.");
			}
			
			if (!(index >= 0 && index <= 64)) {
				throw new Exception(
						"please input corrcet parameter 'index'.");
			}
			
			/**
			 *  comcat the command
			 */
			int length = 0;
			// 5 covers ';' and the 4-digit data length, and 3 covers ';' and the index. A 256-byte
			// signature and 32 data bytes give 12+256+5+32+3 = 308.
			length += 12+signData.length+5+data.length+3;

			byte[] cmd = null;
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				buffer.WriteString("EY"+HASHFlag+"01"+padModel+String.format("%04d", signDataLen));
				buffer.WriteByteArray(signData);
				buffer.WriteString(";");
				buffer.WriteString(String.format("%04d", dataLen));
				buffer.WriteByteArray(data);
				buffer.WriteString(";"+String.format("%02d", index));
				
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception("Verify  SignData By RSA Failed");
				}
			
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EZ".getBytes(), r);
			if (rc != 0 || r.get(0) == null
					|| r.size() == 0 || r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}

			// On success return_code holds the "00" status bytes as a byte[], while failure stores
			// an int.
			byte[] return_code = new byte[2];
			System.arraycopy(cmd, 2, return_code, 0, 2);

			ret.put("return_code", return_code);

			return rc;
			
		}
		
		/**
		 * 27.RSA验证签名(RSAVerifySign)，指令码EY 
		功能说明
    	用RSA再运算中的公钥验证RSA签名
		函数定义 int RSAVerifySignByContent_EY(String HASHFlag,String padModel,int signDataLen,byte[] signData,int dataLen,byte[] data)
		@param HASHFlag
		@param padModel
		@param signDataLen
		@param signData
		@param dataLen
		@param data
		@param pubKey
		@param ret
		@return
		@throws Exception
		 */
		public int RSAVerifySignByContent_EY(String HASHFlag,String padModel,int signDataLen,byte[] signData,int dataLen,byte[] data,byte[] pubKey,Map <String, Object> ret) throws Exception{
			
			/**
			 * to validate the parameters
			 */
			if (!(HASHFlag != null && !HASHFlag.equals(""))) {
				// Same as RSAVerifySignByIndex_EY, but the public key follows ";K9999" with no
				// length prefix.
				throw new Exception(
						"please input corrcet parameter 'HASHFlag'.");
			}
			if (!(padModel != null && !padModel.equals(""))) {
				throw new Exception(
						"please input corrcet parameter 'padModel'.");
			}
			if (!(signDataLen == signData.length)) {
				throw new Exception(
						"please input corrcet parameter 'signDataLen'.");
			}
			if (!(dataLen == data.length)) {
				throw new Exception(
						"please input corrcet parameter 'data'.");
			}
			
			if (!(pubKey != null && !pubKey.equals(""))) {
				throw new Exception(
						"please input corrcet parameter 'pubKey'.");
			}
			
			/**
			 *  comcat the command
			 */
			int length = 0;
			// The 6 covers ";K9999"; the rest matches the index variant without its 3-position
			// index field.
			length += 12+signData.length+5+data.length+6+pubKey.length;

			byte[] cmd = null;
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				buffer.WriteString("EY"+HASHFlag+"01"+padModel+String.format("%04d", signDataLen));
				buffer.WriteByteArray(signData);
				buffer.WriteString(";");
				buffer.WriteString(String.format("%04d", dataLen));
				buffer.WriteByteArray(data);
				buffer.WriteString(";K9999");
				buffer.WriteByteArray(pubKey);
				
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception("Verify  SignData By RSA Failed");
				}
			
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EZ".getBytes(), r);
			if (rc != 0 || r.get(0) == null
					|| r.size() == 0 || r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}

			// Success again stores return_code as the raw status bytes.
			byte[] return_code = new byte[2];
			System.arraycopy(cmd, 2, return_code, 0, 2);

			ret.put("return_code", return_code);

			return rc;
			
		}
		
		
		/**
		 * 9	导出密钥并分散的指令(Disperse ZMK and export)，指令码SH
	    功能说明
	    此命令要求主机使用自己的区域密钥（ZMK或其他导出密钥）对输入密钥进行分散，然后把分散后的密钥使用另一个区域密钥加密，返回密钥得到的密钥不会在HSM和主机间明文传递,加密模式支持 SM4以及ECB。
		函数定义 int dispKeyAndExport_SH(String encrpytModel, String proKeyType, String proKey, String proKeyDisLev,String proKeyDis, String expKeyType,String expKey, String expKeyDisLev, String expKeyDisp,String keyHeader)
		@param encrpytModel
		@param proKeyType
		@param proKey
		@param proKeyDisLev
		@param proKeyDis
		@param expKeyType
		@param expKey
		@param expKeyDisLev
		@param expKeyDisp
		@param keyHeader
		@param ret
		@return
		@throws Exception
		 */
		public int dispKeyAndExport_SH(String encrpytModel, String proKeyType,
				String proKey, String proKeyDisLev, String proKeyDis,
				String expKeyType, String expKey, String expKeyDisLev,
				String expKeyDisp, String keyHeader, Map<String, Object> ret)
				throws Exception {
			/**
			 * to validate the parameters
			 */
			if (encrpytModel.equals("00") || encrpytModel.equals("11")) {

			} else {
				// Sends SH and expects SI. encrpytModel must be "00" or "11", and a null
				// encrpytModel throws NullPointerException in the equals call.
				throw new Exception(
						"please input correct parameter 'encrpytModel'.");
			}
			if (!(proKeyType != null && !proKeyType.equals(""))) {
				throw new Exception(
						"please input correct parameter 'proKeyType'.");
			}

			if (!(proKey != null && !proKey.equals(""))) {
				throw new Exception(
						"please input correct parameter 'proKey'.");
			}

			if (!(proKeyDisLev != null && !proKeyDisLev.equals(""))) {
				throw new Exception(
						"please input correct parameter 'proKeyDisLev'.");
			}

			// Each dispersion value is required unless its level is "00". A non-null value is
			// written whatever the level.
			if (!(proKeyDisLev.equals("00"))) {
				if (!(proKeyDis != null && !proKeyDis.equals(""))) {
					throw new Exception(
							"please input correct parameter 'proKeyDis'.");
				}
			}

			if (!(expKeyType != null && !expKeyType.equals(""))) {
				throw new Exception(
						"please input correct parameter 'expKeyType'.");
			}

			if (!(expKey != null && !expKey.equals(""))) {
				throw new Exception(
						"please input correct parameter 'expKey'.");
			}

			if (!(expKeyDisLev != null && !expKeyDisLev.equals(""))) {
				throw new Exception(
						"please input correct parameter 'expKeyDisLev'.");
			}

			if (!(expKeyDisLev.equals("00"))) {
				if (!(expKeyDisp != null && !expKeyDisp.equals(""))) {
					throw new Exception(
							"please input correct parameter 'expKeyDisp'.");
				}
			}

			// keyHeader must be non-null, but it may be empty.
			if (!(keyHeader != null)) {
				throw new Exception(
						"please input correct parameter 'keyHeader'.");
			}

			/**
			 * to comcat the cmd
			 */
			if (proKey.length() < 5) {
				// Both keys are prefixed the same way: a short numeric value such as "12" becomes
				// "K0012", and a longer one gets "X" in front.
				proKey = "K" + String.format("%04d", Integer.parseInt(proKey));
			} else {
				proKey = "X" + proKey;
			}

			if (expKey.length() < 5) {
				expKey = "K" + String.format("%04d", Integer.parseInt(expKey));
			} else {
				expKey = "X" + expKey;
			}

			int length = 0;
			// The sum allows 5 positions for encrpytModel plus proKeyType, 2 for each level field,
			// 2 for the constant "00", 3 for expKeyType and 2 for the header length field.
			length += 2 + 5 + proKey.length() + 2 + (proKeyDis==null?0:proKeyDis.length()) + 2 + 3
					+ expKey.length() + 2 + (expKeyDisp==null?0:expKeyDisp.length()) + 2
					+ keyHeader.length();

			byte[] cmd = null;
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				// The header length field is "00" for an empty header; otherwise it is half the
				// header length in two hex digits, so 16 characters give "08".
				buffer.WriteString("SH" + encrpytModel + proKeyType + proKey
						+ proKeyDisLev
						+ (proKeyDis==null?"":proKeyDis) + "00" + expKeyType + expKey + expKeyDisLev
						+ (expKeyDisp==null?"":expKeyDisp)
						+ ((keyHeader.length() == 0) ? "00" : String.format("%02X", keyHeader.length()/2))
						+ keyHeader);
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception(
						"dispKeyAndExport Failed,please check the parameters.");
			}
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length, "SI".getBytes(),
					r);
			if (rc != 0 || r.get(0) == null || r.size() == 0
					|| r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}

			// The reply is split like TY's: a 4-character length, the key, then a 16-byte value
			// taken from the last 16 bytes.
			byte[] return_keyLen = new byte[4];
			byte[] return_priKey = new byte[cmd.length - 24];
			byte[] return_jyz = new byte[16];
			System.arraycopy(cmd, 4, return_keyLen, 0, 4);
			System.arraycopy(cmd, 8, return_priKey, 0, cmd.length - 24);
			System.arraycopy(cmd, 8 + return_priKey.length, return_jyz, 0, 16);
			ret.put("return_keyLen", return_keyLen);
			ret.put("return_priKey", return_priKey);
			ret.put("return_jyz", return_jyz);

			return rc;
		}

		
		/**
		 * Sends D1 and expects D2. The fields follow generateMAC_D0: srcKey shorter than 5
		 * characters is a 4-digit index, a longer one a value prefixed with "X", and the data length
		 * goes out as data.length()/2 in 4 hex digits. dataMac, the MAC to verify, comes last.
		 * Returns 0 when the HSM answers "00", otherwise its status as a number.
		 */
		public int verifyDataMac_D1(String macALGType, String macGDataType, String srcKeyType, String srcKey,
				String dispLev, String disprse, String padFlag, String data, String IV, String dataMac) throws Exception {

			/**
			 * Verify the input parameters
			 */
			if (macALGType == null || macALGType.length() != 2) {
				// The command is built like generateMAC_D0's, but it has no session fields and no
				// result map, so a failed status comes back only as the returned int.
				throw new Exception("Error , Please input correct 'macALGType'.");
			}
			if (macGDataType == null || macGDataType.length() != 2) {
				throw new Exception("Error , Please input correct 'macGDataType'.");
			}
			if (srcKeyType == null || srcKeyType.length() != 3) {
				throw new Exception("Error , Please input correct 'srcKeyType'.");
			}
			if (srcKey == null || srcKey.equals("")) {
				throw new Exception("Error , Please input correct 'srcKey'.");
			}
			if (dispLev == null || dispLev.length() != 2) {
				throw new Exception("Error , Please input correct 'dispLev'.");
			}
			if (padFlag == null || padFlag.length() != 2) {
				throw new Exception("Error , Please input correct 'padFlag'.");
			}
			if (data == null || data.equals("")) {
				throw new Exception("Error , Please input correct 'data'.");
			}
			// IV must be a non-empty multiple of 16 characters, as for D0.
			if (IV == null || IV.equals("") || IV.length()%16 !=0) {
				throw new Exception("Error , Please input correct 'IV'.");
			}
			if (dataMac == null || dataMac.equals("")) {
				throw new Exception("Error , Please input correct 'dataMac'.");
			}

			/**
			 * Comcat the command
			 */
			if (srcKey.length()<5) {
				srcKey = "K"+String.format("%04d", Integer.parseInt(srcKey));
			}else {
				srcKey = "X"+srcKey;
			}

			int length = 0;
			// srcKey "K0001", level "00", 32 data characters, a 16-character IV and an 8-character
			// MAC give 2+2+2+3+5+2+0+2+4+32+16+8 = 80.
			length += 2 + 2 + 2 + 3 + srcKey.length() + 2 + (dispLev.equals("00")?0:disprse.length()) + 2 + 4 + data.length() + IV.length() + dataMac.length();
			byte[] cmd = null;
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				buffer.WriteString("D1");
				// disprse is added only when dispLev is not "00"; it is not checked in advance.
				buffer.WriteString(macALGType + macGDataType + srcKeyType + srcKey + dispLev + (dispLev.equals("00")?"":disprse));
				buffer.WriteString(padFlag);
				buffer.WriteString(String.format("%04X", data.length()/2));
				// data, IV and dataMac go out as one string with no separators, so their lengths
				// fix where each field starts.
				buffer.WriteString(data+IV+dataMac);
				cmd = buffer.BufferComplete();
			} catch (SocketException e) {
				throw new Exception("verifyDataMac failed.",e);
			}

			ArrayList<byte[]> r = new ArrayList<byte[]>();
			//adtain the return values from the hsm
			int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "D2".getBytes(), r );
			if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
			{
				return 0x00020000;
			}
			cmd = r.get(0);
			if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
				
			}else {
				String back = new String(cmd).substring( 2,4 );
				// A non-"00" status is returned as its decimal value, and nothing is stored.
				return Integer.parseInt( back );
			}
			return rc;
		}

	
		/**
		 * 6.通用加密/解密(CDU-Comman Deco/encr Using digital Evolpe)，指令码S3/S5 
		功能说明
	    用于通用加密/解密
		函数定义 int universalEncrypt_S3(String encryFlag,String keyType,String key,String disLev,String disprse,
				String sessionType,String session,String padFlag,byte[] data,String IV)
		@param encryFlag
		@param keyType
		@param key
		@param disLev
		@param disprse
		@param sessionType
		@param session
		@param padFlag
		@param data
		@param IV
		@param ret
		@return
		@throws Exception
		 */
		public int universalEncrypt_S3(String encryFlag,String keyType,String key,String disLev,String disprse,
				String sessionType,String session,String padFlag,byte[] data,String IV,Map <String, Object> ret)
						throws Exception{
			
			/**
			 * to validate the parameters
			 */
			if(!encryFlag.equals("00")&&!encryFlag.equals("01")){
				// Sends S3 and expects S4. encryFlag must be "00" or "01", and only "01" requires
				// and appends IV.
				throw new Exception("please input correct parameter 'encryFlag'.");
			}
			
			if(!(keyType!=null&&!keyType.equals(""))){
				throw new Exception("please input correct parameter 'keyType'.");
			}
			
			if(!(key!=null&&!key.equals(""))){
				throw new Exception("please input correct parameter 'key'.");
			}
			
			if(!(disLev!=null&&!disLev.equals(""))){
				throw new Exception("please input correct parameter 'disLev'.");
			}
			
			// disprse is required unless disLev is "00", and session unless sessionType is "00".
			// Each is written whenever it is non-null.
			if(!(disLev.equals("00"))){
				if(!(disprse!=null&&!disprse.equals(""))){
					throw new Exception("please input correct parameter 'disprse'.");
				}
			}
			
			if(!(sessionType!=null&&!sessionType.equals(""))){
				throw new Exception("please input correct parameter 'sessionType'.");
			}
			
			if(!(sessionType.equals("00"))){
				if(!(session!=null&&!session.equals(""))){
					throw new Exception("please input correct parameter 'session'.");
				}
			}
			
			if(!(padFlag!=null&&!padFlag.equals(""))){
				throw new Exception("please input correct parameter 'padFlag'.");
			}
			
			if(!(data!=null&&!data.equals(""))){
				throw new Exception("please input correct parameter 'data'.");
			}
			
			if(encryFlag.equals("01")){
				if(!(IV!=null&&!IV.equals(""))){
					throw new Exception("please input correct parameter 'IV'.");
				}
			}
			
			/**
			 * to comcat the cmd
			 */
			if (key.length()<5) {
				// Numeric short keys become "K" plus four digits; longer values get an "X" prefix.
				// A non-numeric short key throws NumberFormatException.
				key = "K"+String.format("%04d", Integer.parseInt(key));
			}else {
				key = "X"+key;
			}
			
			
			int length = 0;
			// 7 covers "S3", encryFlag and a 3-character keyType, and 6 covers padFlag and the 4
			// hex digits. The data counts as raw bytes.
			length += 7+key.length()+2+(disprse==null?0:disprse.length())+2+(session==null?0:session.length())+6+data.length+(encryFlag.equals("01")?IV.length():0);
			
			byte[] cmd = null; 
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				// sessionType and session follow disprse. The data length goes out in 4 hex digits,
				// so 20 bytes give "0014". IV is appended only for encryFlag "01".
				buffer.WriteString("S3"+encryFlag+keyType+key+disLev+(disprse==null?"":disprse)+sessionType+(session==null?"":session)+padFlag+String.format("%04X", data.length));
				buffer.WriteByteArray(data);
				if(encryFlag.equals("01")){
					buffer.WriteString(IV);
				}
				
				
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception("universalEncrypt Failed, please check the parameters.");
			}
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length, "S4".getBytes(),
					r);
			if (rc != 0 || r.get(0) == null || r.size() == 0
					|| r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}

			// The result follows a 4-character length at bytes 4-7. It is stored under
			// return_priKeyLen and return_priKey, though it holds the processed data.
			byte[] return_priKeyLen = new byte[4];
			byte[] return_priKey = new byte[cmd.length - 8];
			System.arraycopy(cmd, 4, return_priKeyLen, 0, 4);
			System.arraycopy(cmd, 8, return_priKey, 0, cmd.length - 8);

			ret.put("return_priKeyLen", return_priKeyLen);
			ret.put("return_priKey", return_priKey);

			return rc;
		}
		
		
		/**
		 *  秘钥密文转换: EncriptData_S5
		 * @param keyTypeSrc  源密钥的类型:
			属性组  变体值： 密钥使用方式:
			SM4_密钥的SM4 加密解密 密文保护( MEK)
		 * @param key_LMK_Src LMK 对源密钥加密后的值。
		 * @param keyTypeDes 目的密钥的类型:
			属性组  变体值 密钥使用方式:
			SM4_密钥的SM4 加密解密 密文保护( MEK)
		 * @param key_LMK_Dest LMK 对目标密钥加密后的值。
		 * @param dispDataSrc  对源加密密钥的密钥分散：
			00 不使用密钥分散
			01 使用密钥分散
		 * @param dispDataDest 对目的加密密钥的密钥分散：
			00 不使用密钥分散
			01 使用密钥分散当
		 * @param ivSrc 源密钥的初始向量
		 * @param dispLevSrc  源密钥密钥分散级数:
			“00”：不分散
			“01”：一级分散
			“O2”；二级分散
		 * @param dispLevDes  目的密钥密钥分散级数:
			“00”：不分散
			“01”：一级分散
			“O2”；二级分散
		 * @param ivDest  目的密钥的初始向量
		 * @param EncryptModeSrc 源密钥加密解密标志: O: 解密 1: 加密
		 * @param EncryptModeDest  目的密钥加密解密标志: O: 解密 1: 加密
		 * @param cipherSrc 输入密文
		 * @param padTypeSrc   源密钥输入数据填充方式: 0：不补字节 0x80：根据数据
			块长度自动填充字节至一个数据块
		 * @param padTypeDes  目的密钥输入数据填充方式: 0：不补字节 0x80：根据数据块长度自动填充字节至一个数据块
		 * @param sessionModeSrc 源密钥Session密钥标志: 0：不使用Session密钥
			1: 使用Session密钥
		 * @param sessionSrc   源密钥使用Session密钥标志为 1时有效  (源密钥Session密钥方式：必选) ： 加密解密 0密钥加密算法中序号（ 1） 选项 1时的密文值  解密 1密钥加密算法中序号（ 1） 选项 1时的密文值
		 * @param sessionModeDes 目的密钥Session密钥标志: 0：不使用Session密钥
			1: 使用Session密钥
		 * @param sessionDes   目的密钥使用Session密钥标志为 1时有效  (源密钥Session密钥方式：必选) ： 加密解密 0密钥加密算法中序号（ 1） 选项 1时的密文值  解密 1密钥加密算法中序号（ 1） 选项 1时的密文值
		 * @param ret
		 * @return
		 * @throws Exception
		 */
		public int transEncryptData_S5(String keyTypeSrc, String key_LMK_Src,
				String keyTypeDes, String key_LMK_Dest, String dispDataSrc,
				String dispDataDest, String ivSrc, String dispLevSrc,
				String dispLevDes, String ivDest, int EncryptModeSrc,
				int EncryptModeDest, String cipherSrc, String padTypeSrc,
				String padTypeDes, String sessionModeSrc, String sessionSrc,
				String sessionModeDes, String sessionDes,
				Map<String, Object> ret) throws Exception {

			/**
			 * to validate the parameters
			 */
			if (keyTypeSrc == null || keyTypeSrc.equals("")) {
				// Sends S5 and expects S6 to move ciphertext from the source key to the
				// destination key. Each side sends a 2-digit mode, key type, key, dispersion,
				// session and padding fields, and an IV when its mode is 1.
				throw new Exception(
						"Error , please input correct parameter 'keyTypeSrc'.");
			}
			if (key_LMK_Src == null || key_LMK_Src.equals("")) {
				throw new Exception(
						"Error , please input correct parameter 'key_LMK_Src'.");
			}
			
			if (keyTypeDes == null || keyTypeDes.equals("")) {
				throw new Exception(
						"Error , please input correct parameter 'keyTypeDes'.");
			}
			if (key_LMK_Dest == null || key_LMK_Dest.equals("")) {
				throw new Exception(
						"Error , please input correct parameter 'key_LMK_Dest'.");
			}
			if (dispDataSrc == null || dispDataSrc.equals("")) {
				throw new Exception(
						"Error , please input correct parameter 'dispDataSrc'.");
			}
			if (dispDataDest == null || dispDataDest.equals("")) {
				throw new Exception(
						"Error , please input correct parameter 'dispDataDest'.");
			}
			// An IV is required only on a side whose mode is 1, and only then is it written.
			if (EncryptModeSrc == 1) {
				if (ivSrc == null || ivSrc.equals("")) {
					throw new Exception(
							"Error , please input correct parameter 'ivSrc'.");
				}
			}
			
			if (EncryptModeDest == 1) {
				if (ivDest == null || ivDest.equals("")) {
					throw new Exception(
							"Error , please input correct parameter 'ivDest'.");
				}
			}
			if (cipherSrc == null || cipherSrc.equals("")) {
				throw new Exception(
						"Error , please input correct parameter 'cipherSrc'.");
			}

			/**
			 * to comcat the cmd
			 */
			int length = 0;
			// sessionSrc and sessionDes are measured here, so both must be non-null, though they
			// may be empty. cipherSrc counts as half its length because it goes out as bytes.
			length += 2+5+key_LMK_Src.length()+2+dispDataSrc.length()+2+sessionSrc.length()+2+(EncryptModeSrc ==1 ?ivSrc.length():0)
			+5+key_LMK_Dest.length()+2+dispDataDest.length()+2+sessionDes.length()+2+(EncryptModeDest ==1 ?ivDest.length():0)
			+4+cipherSrc.length()/2;

			byte[] cmd = null;
			// cipherSrc is hex text: "00112233" becomes 4 bytes, and the length field below reads
			// "0004".
			byte[] data = Form.hexStringToByte(cipherSrc);
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				// The modes are two decimal digits, so 1 becomes "01". dispLevSrc, sessionModeSrc,
				// padTypeSrc and their destination peers are written as given, without checks.
				buffer.WriteString("S5"
								+ String.format("%02d", EncryptModeSrc)
								+ keyTypeSrc + key_LMK_Src
								+ dispLevSrc + dispDataSrc
								+ sessionModeSrc + sessionSrc
								+ padTypeSrc
								+ ((EncryptModeSrc ==1)?ivSrc:"")+
								String.format("%02d", EncryptModeDest)
								+ keyTypeDes + key_LMK_Dest
								+ dispLevDes + dispDataDest
								+ sessionModeDes + sessionDes
								+ padTypeDes
								+ ((EncryptModeDest ==1)?ivDest:"")
								+ String.format("%04X", cipherSrc.length()/2)				
								);
				buffer.WriteByteArray(data);
				
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception("Error, please check the parameters.");
			}
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length,"S6".getBytes(),r);
			if (rc != 0 || r.get(0) == null || r.size() == 0|| r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}
			// The result starts at byte 8, after the header and a 4-character length that is
			// skipped.
			byte[] return_key = new byte[cmd.length - 8];
			System.arraycopy(cmd, 8, return_key, 0, cmd.length - 8);
			ret.put("return_key", return_key);
			ret.put("return_code", rc);
			return rc;
		}
	
		
		
		
		
		/**
		 * 11解密 (DecrData-Decrypter Using digital Evolpe) S4 
		 * @param keyIndex LMK密钥索引
		 * @param EncryptMode 1 AES CBC
		 * @param keyType 000 008
		 * @param key_LMK
		 * @param dispLev
		 * @param dispData
		 * @param sessionMode
		 * @param session
		 * @param padType int
		 * @param iv
		 * @param cipher
		 * @param ret
		 * @return
		 * @throws Exception
		 */
		public int DecryptData_S4(int keyIndex, int EncryptMode,String keyType,
				String key_LMK,
				String dispLev, String dispData, String sessionMode,
				String session, int padType, String iv, String cipher,
				Map<String, Object> ret
				) throws Exception {

			/**
			 * 方法的入参验证
			 */
			if( keyIndex == 0 && ( key_LMK == null || key_LMK.equals("") ) )
				throw new Exception( "Error,please input correct parameter 'key_LMK'." );
			
			// With keyIndex 0, key_LMK goes out as given; any other index goes out as "K" plus
			// four digits. EncryptMode must be 0 or 1.
			if( EncryptMode != 0 && EncryptMode != 1 )
				throw new Exception( "Error,please input correct parameter 'EncryptMode'." );
			
			if( keyType == null || keyType.equals("") )
				throw new Exception( "Error,please input correct parameter 'keyType'." );
			
			// dispLev and sessionMode must be non-null. Their data fields are required only when
			// they are not "00".
			if( !dispLev.equals( "00" ) )
				if( dispData == null || dispData.equals("") )
					throw new Exception( "Error,please input correct parameter 'dispData'." );
			
			if( !sessionMode.equals( "00" ) )
				if( session == null || session.equals("") )
					throw new Exception( "Error,please input correct parameter 'session'." );
			
			// padType must be 0 to 5 and goes out as two digits, so 3 becomes "03".
			if( padType < 0 || padType > 5 )
				throw new Exception( "Error,please input correct parameter 'padType'." );
			
			if( EncryptMode == 1 )
				if( iv == null || iv.equals("") )
					throw new Exception( "Error,please input correct parameter 'iv'." );
			
			if( cipher == null || cipher.equals("") )
				throw new Exception( "Error,please input correct parameter 'cipher'." );
			
			/**
			 * 组包 S4
			 * */
			int length = 0;
			// Example: keyIndex 3, no dispersion or session, a 32-hex-digit cipher and mode 0 give
			// 7+5+2+0+2+0+2+4+16 = 38.
			length += 7 + (keyIndex == 0 ? key_LMK.length() : 5)
				+ 2 + (dispData==null?0:dispData.length()) + 2 + (session==null?0:session.length()) + 2 + 4 + cipher.length()/2 + (EncryptMode == 1 ? iv.length() : 0);
			byte[] cmd = null;
			SocketBuffer buffer = new SocketBuffer( length );
			// The cipher text is hex, so its binary length is half the string length. That half is
			// also the 4-hex-digit length field.
			byte[] data = Form.hexStringToByte(cipher);
			try {
				buffer.WriteString( "S4" + String.format("%02d", EncryptMode)
						+keyType
						+ (keyIndex == 0 ? key_LMK : "K"+String.format("%04d", keyIndex) )
						+ dispLev
						+ (dispData==null?"":dispData)
						+ sessionMode
						+ (session==null?"":session)
						+ String.format("%02d", padType)
						+ String.format("%04X", cipher.length()/2) 
						);
				buffer.WriteByteArray(data);
				// For mode 1 the IV text follows the cipher bytes.
				if(EncryptMode==1){
					buffer.WriteString(iv);
				}
				
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception("Error, please check the parameters.");
			}
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length,"S5".getBytes(),r);
			if (rc != 0 || r.get(0) == null || r.size() == 0|| r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}
			// The decrypted data starts at byte 8, after a 4-character length that is not stored.
			byte[] return_data = new byte[cmd.length - 8];
			System.arraycopy(cmd, 8, return_data, 0, cmd.length - 8);
			ret.put("return_data", return_data);
			ret.put("return_code", rc);
			return rc;
		}
	
		/**
		 * 10加密 (EncrData-Encryter Using digital Evolpe) S3 
		 * @param keyIndex LMK密钥索引
		 * @param key
		 * @param encryFlag 1 AES CBC
		 * @param keyType 000 008
		 * @param disLev
		 * @param disprse
		 * @param sessionType
		 * @param session
		 * @param padFlag
		 * @param data
		 * @param IV
		 * @param ret
		 * @return
		 * @throws Exception
		 */
		public int encrypt_S3(int keyIndex,String key,String encryFlag,String keyType,String disLev,String disprse,
				String sessionType,String session,String padFlag,byte[] data,String IV,Map <String, Object> ret)
						throws Exception{
			
			/**
			 * to validate the parameters
			 */
			if(!encryFlag.equals("00")&&!encryFlag.equals("01")){
				// Works like universalEncrypt_S3, but a nonzero keyIndex sends "K" plus four
				// digits instead of key. key must still be non-empty in that case, though it is
				// not sent.
				throw new Exception("please input correct parameter 'encryFlag'.");
			}
			
			if(!(keyType!=null&&!keyType.equals(""))){
				throw new Exception("please input correct parameter 'keyType'.");
			}
			
			if(!(key!=null&&!key.equals(""))){
				throw new Exception("please input correct parameter 'key'.");
			}
			
			if(!(disLev!=null&&!disLev.equals(""))){
				throw new Exception("please input correct parameter 'disLev'.");
			}
			
			if(!(disLev.equals("00"))){
				if(!(disprse!=null&&!disprse.equals(""))){
					throw new Exception("please input correct parameter 'disprse'.");
				}
			}
			
			if(!(sessionType!=null&&!sessionType.equals(""))){
				throw new Exception("please input correct parameter 'sessionType'.");
			}
			
			if(!(sessionType.equals("00"))){
				if(!(session!=null&&!session.equals(""))){
					throw new Exception("please input correct parameter 'session'.");
				}
			}
			
			if(!(padFlag!=null&&!padFlag.equals(""))){
				throw new Exception("please input correct parameter 'padFlag'.");
			}
			
			if(!(data!=null&&!data.equals(""))){
				throw new Exception("please input correct parameter 'data'.");
			}
			
			if(encryFlag.equals("01")){
				if(!(IV!=null&&!IV.equals(""))){
					throw new Exception("please input correct parameter 'IV'.");
				}
			}
			
			/**
			 * to comcat the cmd
			 */
			int length = 0;
			// For keyIndex 0 the key length counts as is; otherwise 5 positions for "K" and four
			// digits. 16 data bytes, index 2, no dispersion or session and encryFlag "00" give
			// 7+5+2+2+6+16 = 38.
			length += 7 + (keyIndex == 0 ? key.length() : 5)
					+ 2 + (disprse==null?0:disprse.length()) + 2 + (session==null?0:session.length()) + 6 + data.length
					+ (encryFlag.equals("01") ? IV.length() : 0);
			
			byte[] cmd = null; 
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				// Unlike universalEncrypt_S3, key gets no "K" or "X" prefix here and is sent
				// exactly as passed.
				buffer.WriteString("S3"+encryFlag+keyType
						+ (keyIndex==0?key:"K"+String.format("%04d", keyIndex))
						+ disLev
						+ (disprse==null?"":disprse)
						+ sessionType + (session==null?"":session)
						+ padFlag
						+ String.format("%04X", data.length));
				buffer.WriteByteArray(data);
				if(encryFlag.equals("01")){
					buffer.WriteString(IV);
				}
				
				
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception("universalEncrypt Failed, please check the parameters.");
			}
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length, "S4".getBytes(),
					r);
			if (rc != 0 || r.get(0) == null || r.size() == 0
					|| r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}

			// The result is split like universalEncrypt_S3's: a 4-character length, then the data.
			byte[] return_priKeyLen = new byte[4];
			byte[] return_priKey = new byte[cmd.length - 8];
			System.arraycopy(cmd, 4, return_priKeyLen, 0, 4);
			System.arraycopy(cmd, 8, return_priKey, 0, cmd.length - 8);

			ret.put("return_priKeyLen", return_priKeyLen);
			ret.put("return_priKey", return_priKey);

			return rc;
		}
		
		
		/**
		 * F5 VISA验证卡片数据 gernateCVV_CW
		 * @param keyIndex
		 * @param key_LMK
		 * @param sPanNO
		 * @param InDate
		 * @param Service
		 * @param ret
		 * @return
		 * @throws Exception
		 */
		public int gernateCVV_CW(int keyIndex,String key_LMK,String sPanNO,String InDate,String Service,Map <String, Object> ret) throws Exception
		{
			/**
			 * Validate the input parameters 
			 */
			if(keyIndex<0){
				// Sends CW and expects CX. keyIndex must be non-negative, and 0 means key_LMK is
				// sent instead of "K" plus four digits.
				throw new Exception("Error,please input correct parameter 'keyIndex'.");
			}
			if(!(keyIndex ==0)){
			}else if(key_LMK==null||key_LMK.equals("")){
				throw new Exception("Error,please input correct parameter 'key_LMK'.");
			}
			// sPanNO must be exactly 16 characters; a null value throws NullPointerException.
			if(sPanNO.length()!=16){
				throw new Exception("Error,please input correct parameter 'sPanNO'.");
			}
			
			// InDate must be four characters, with characters 3-4 in 01 to 12. Non-digits there
			// throw NumberFormatException.
			if ((InDate.length()!=4)||
				  ((Integer.valueOf(InDate.substring(2,4)))<1||(Integer.valueOf(InDate.substring(2,4)))>12)) {
				throw new Exception("Error,please input correct parameter 'InDate'.");
			}
			// Service must be exactly three characters.
			if(Service==null||Service.length()!=3){
				throw new Exception("Error,please input correct parameter 'Service'.");
			}
			
			/**
			 * To Comcat the command
			 */
			int length=0;
			// 8 covers ';', the 4-character InDate and the 3-character Service. Index 1 gives
			// 2+5+16+8 = 31.
			length+=2+(keyIndex==0?key_LMK.length():(4+1))+sPanNO.length()+8;
			byte[] cmd = null;
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				buffer.WriteString("CW"+(keyIndex==0?key_LMK:"K"+String.format("%04d", keyIndex))+sPanNO+";"+InDate+Service);
				cmd = buffer.BufferComplete();
			} catch (Exception e) {
				throw new Exception("Error, please check the parameters.");
			}
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			// adtain the return values from the hsm
			int rc = this.ba.BaseCmd(false, cmd, 0, cmd.length, "CX".getBytes(), r);
			if (rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4) {
				return 0x00020000;
			}
			cmd = r.get(0);
			if (cmd[2] == 0x30 && cmd[3] == 0x30) {

			} else {
				String back = new String(cmd).substring(2, 4);
				int b = Integer.parseInt(back);
				ret.put("return_code", b);
				return b;
			}
			
			// The whole body after the header goes under sCvn as bytes.
			byte[] sCvn=new byte[cmd.length-4];
			System.arraycopy(cmd, 4, sCvn, 0, cmd.length-4);
			ret.put("sCvn", sCvn);
			ret.put("return_code", rc);
			return rc;
		}	
		
		
		/**
		 * 12.生成/验证MAC-D0
		 */
		public int generateMAC(int index, String genFlag, String macFlag, String keyFlag, String key,String disLevel, String dispersion, String sessionFlag,String session, String padFlag,int dateLen,String date,String IV, Map<String, Object> ret)
				throws Exception {
			/**
			 * Verify the input parameters
			 */
			
			if (index == 0&&(key == null || key.equals(""))) {
				// Works like generateMAC_D0, but index 0 sends key as given and any other index
				// sends "K" plus four digits. key is required only for index 0.
				throw new Exception("Error , Please input correct 'key'.");
			}
			if (genFlag == null || !(genFlag.equals("01") || genFlag.equals("03"))) {
				throw new Exception("Error , Please input correct 'genFlag'.");
			}
			
			if (macFlag == null || macFlag.length() != 2) {
				throw new Exception("Error , Please input correct 'macFlag'.");
			}
			
			if (keyFlag == null || keyFlag.length() != 3) {
				throw new Exception("Error , Please input correct 'keyFlag'.");
			}
			
			if (disLevel == null || disLevel.length() != 2) {
				throw new Exception("Error , Please input correct 'disLevel'.");
			}
			if (padFlag == null || padFlag.length() != 2) {
				throw new Exception("Error , Please input correct 'padFlag'.");
			}
				
			
			// The session rules match D0: a 4-character session for sessionFlag "01" or "02",
			// otherwise none.
			if (sessionFlag != null
					&& (sessionFlag.equals("01") || sessionFlag.equals("02"))) {
				if (session == null || session.length() != 4) {
					throw new Exception("Error , Please input correct 'dispersion'.");
				}
			} else if (session != null && !session.equals("")) {
				throw new Exception("Error , Please remove the parameter 'session'.");
			}
			
			if (date == null || date.equals("")) {
				throw new Exception("Error , Please input correct 'key'.");
			}	
			
			if (IV == null || IV.equals("") || IV.length()%16 !=0) {
				throw new Exception("Error , Please input correct 'IV'.");
			}	
			
			/**
			 * Comcat the command
			 * 
			 */
			int length = 0;
			// 9 covers "D0", genFlag, macFlag and the 3-character keyFlag. Index 7, level "00",
			// sessionFlag "00", 32 data characters and a 16-character IV give 9+5+2+2+2+4+32+16 =
			// 72.
			length += 9 + (index == 0 ? key.length() : 5) + 2 + (disLevel.equals("00")?0:dispersion.length())+2+(sessionFlag.equals("01")||sessionFlag.equals("02")?4:0) + 2 + 4+date.length()+IV.length();
			byte[] cmd = null;
			SocketBuffer buffer = new SocketBuffer(length);
			try {
				buffer.WriteString("D0");
				// A numeric index is always turned into four digits, so index 7 becomes "K0007";
				// key is not prefixed when index is 0.
				buffer.WriteString(genFlag + macFlag + keyFlag + (index == 0?key:"K"+String.format("%04d", index)) + disLevel + (disLevel.equals("00")?"":dispersion)+sessionFlag);
				if (sessionFlag.equals("01") || sessionFlag.equals("02")) {
					buffer.WriteString(session);
				}
				buffer.WriteString(padFlag);
				// The length field comes from dateLen, so dateLen 32 gives "0010" whatever the
				// date length is.
				buffer.WriteString(String.format("%04X", dateLen/2));
				buffer.WriteString(date+IV);
				cmd = buffer.BufferComplete();
			} catch (SocketException e) {
				throw new Exception("generateMAC failed.",e);
			}
			
			// As in generateMAC_D0, the full frame is printed to standard output on every call.
			System.out.println("Cmd is ..." + new String( cmd ));
			
			ArrayList<byte[]> r = new ArrayList<byte[]>();
			//adtain the return values from the hsm
			int rc = this.ba.BaseCmd( false, cmd, 0, cmd.length, "D1".getBytes(), r );
			if( rc != 0 || r.get(0) == null || r.size() == 0 || r.get(0).length < 4 )
			{
				return 0x00020000;
			}
			cmd = r.get(0);
			if ( cmd[2] == 0x30&& cmd[3] == 0x30 ) {
				
			}else {
				String back = new String(cmd).substring( 2,4 );
				int b = Integer.parseInt( back );
				ret.put( "return_code", b );
				return b;
			}
			
			
			byte[] return_MAC = new byte[cmd.length-4];
			System.arraycopy(cmd, 4, return_MAC, 0, cmd.length-4);
		
			ret.put("return_MAC", new String(return_MAC));
		
			
			//put the value of return_code into ret
			ret.put( "return_code", rc );
			return rc;
		}
	
	}
