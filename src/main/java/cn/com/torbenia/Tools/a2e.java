package cn.com.torbenia.Tools;

import java.nio.charset.Charset;

/**
 * ASCII / EBCDIC (IBM037) conversion of whole frames; all 256 byte values map one to one.
 */
public class a2e {
	private static final Charset ASCII = Charset.forName("ISO-8859-1");
	private static final Charset EBCDIC = Charset.forName("IBM037");

	public static byte[] AsciiToEbcdic(byte[] b) {
		return new String(b, ASCII).getBytes(EBCDIC);
	}

	public static byte[] EbcdidToAscii(byte[] b) {
		return new String(b, EBCDIC).getBytes(ASCII);
	}
}
