/*
 * Builds and parses fixed-size messages in a byte array through one cursor that reads and writes
 * share. Writers append raw bytes, default-charset strings, zero-padded decimal or hex digit text,
 * or big-endian BigInteger bytes, and each throws if the data would pass the size. BufferComplete
 * hands the array back only once writing has exactly filled it. Readers take fields in order from
 * the cursor, so after writing, toHead must rewind before reading back.
 */
package cn.com.torbenia.Tools;

import java.math.BigInteger;

public class SocketBuffer {
	private byte[] buff;
	private int offset;
	private int size;
	
	public SocketBuffer( int size ) {
		this.size = size;
		this.offset = 0;
		this.buff = new byte[ this.size ];
	}

	/**
	 * The array is returned only when the cursor sits exactly at size, so a message that is only
	 * partly written is refused.
	 */
	public byte[] BufferComplete() throws Exception {
		if( this.offset == this.size )
			return this.buff;
		throw new SocketException("Error, please check the premeters.");
	}

	/**
	 * Replaces the array, so the old contents are dropped rather than resized.
	 */
	public void reset( int size )
	{
		this.size = size;
		this.offset = 0;
		this.buff = new byte[ size ];
	}

	public void toHead() {
		this.offset = 0;
	}

	/**
	 * Returns null instead of throwing when fewer than length bytes remain, and then leaves the
	 * cursor where it was.
	 */
	public byte[] ReadByteArray( int length )
	{
		if( (this.offset+length) > this.buff.length )
			return null;

		byte[] retBuff = new byte[length];
		System.arraycopy( buff,this.offset,retBuff,0,length );
		this.offset += length;
		return retBuff;
	}

	/**
	 * Takes every byte from the cursor to the end and leaves the cursor at the end.
	 */
	public byte[] ReadByteArray() {
		int length = this.buff.length-this.offset;
		byte[] retBuff = new byte[length];
		System.arraycopy( buff,this.offset,retBuff,0,length );
		this.offset += length;
		return retBuff;
	}

	public String ReadString( int length ) {
		if( (this.offset+length) > this.buff.length )
			return null;

		byte[] tmp = new byte[length];
		System.arraycopy(this.buff, this.offset, tmp, 0, length);
		String retString = new String( tmp );
		this.offset += length;
		return retString;
	}

	/**
	 * Parses length ASCII characters as decimal, and returns -1 when too few bytes remain.
	 */
	public int ReadInteger( int length ) {
		if( (this.offset+length) > this.buff.length )
			return -1;

		byte[] tmp = new byte[length];
		System.arraycopy(this.buff, this.offset, tmp, 0, length);
		int retInteger = Integer.parseInt(new String( tmp ));
		this.offset += length;
		return retInteger;
	}

	public int ReadInteger( int length, int radix ) {
		if( (this.offset+length) > this.buff.length )
			return -1;

		byte[] tmp = new byte[length];
		System.arraycopy(this.buff, this.offset, tmp, 0, length);
		int retInteger = Integer.parseInt(new String( tmp ),radix);
		this.offset += length;
		return retInteger;
	}

	public void WriteByte( byte addByte ) throws Exception	{
		if( (this.offset+1) > this.size )
			throw new Exception("Error, please check the premeters.");

		this.buff[this.offset] = addByte;
		this.offset ++;
	}	

	public void WriteByteArray( byte[] addBytes ) throws Exception {
		
		if( addBytes == null )
			return;

		if( (this.offset+addBytes.length) > this.size )
			throw new Exception("Error, please check the premeters.");
		
		System.arraycopy(addBytes, 0, this.buff, this.offset, addBytes.length);
		this.offset += addBytes.length;
	}

	/**
	 * getBytes uses the platform default charset, so the byte count, not the character count, is
	 * what gets checked against the size.
	 */
	public void WriteString( String addString ) throws Exception {
		if( (this.offset+addString.getBytes().length) > this.size )
			throw new Exception("Error, please check the premeters.");
		
		System.arraycopy(addString.getBytes(), 0, this.buff, this.offset, addString.getBytes().length);
		this.offset += addString.getBytes().length;
	}

	public void WriteInteger( int addInteger, int length ) throws Exception {
		if( length <= 0 || length >8 )
			throw new Exception("Error, please check the premeters.");
		
		if( (this.offset+length) > this.size )
			throw new Exception("Error, please check the premeters.");
		
		// Adds 10^length and drops the leading digit to zero-pad: 42 with length 4 becomes 10042,
		// which is written as "0042".
		int iTmp = 10;
		for(int i=1;i<length;i++)
			iTmp *= 10;
		
		byte[] bTmp = Integer.toString(addInteger+iTmp).substring(1).getBytes();
		// Catches results of the wrong width, for example -5 with length 2 gives 95, leaving only
		// "5".
		if( bTmp.length != length )
			throw new Exception("Error, please check the premeters.");
		
		System.arraycopy(bTmp, 0, this.buff, this.offset, length);
		this.offset += length;
	}

	public void WriteHexInteger( int addInteger, int length ) throws Exception {
		
		if( length <= 0 || length >8 )
			throw new Exception("Error, please check the premeters.");
		
		if( (this.offset+length) > this.size )
			throw new Exception("Error, please check the premeters.");
		
		// Works like WriteInteger in base 16 and with a long: 255 with length 4 gives 0x100FF,
		// which is written as lowercase "00ff".
		long iTmp = 16;
		for(int i=1;i<length;i++)
			iTmp *= 16;
		
		byte[] bTmp = Long.toHexString(addInteger+iTmp).substring(1).getBytes();
		if( bTmp.length != length )
			throw new Exception("Error, please check the premeters.");
		
		System.arraycopy(bTmp, 0, this.buff, this.offset, length);
		this.offset += length;
	}

	public void WriteHexBigInteger( BigInteger addBI, int length ) throws Exception {
		if( (this.offset+length) > this.size )
			throw new Exception("Error, please check the premeters.");

		byte[] ret = new byte[length];
		byte[] tmp = addBI.toByteArray();
		// drop the sign byte that toByteArray adds before a set high bit
		if( tmp.length > 1 && tmp[0] == 0x00 && tmp[1] < 0 && tmp.length == (length+1) )
			System.arraycopy( tmp,1, ret, 0, length );
		else {
			if( tmp.length > length )
				throw new Exception("Error, please check the premeters.");
			// Right-aligns the bytes and leaves the leading bytes as zero: 255 with length 2
			// becomes {0x00, 0xFF}.
			System.arraycopy( tmp,0, ret, length-tmp.length, tmp.length );
		}
		System.arraycopy( ret,0, this.buff, this.offset, length );
		this.offset += length;
	}
}
