package cn.com.torbenia.Tools;

/**
 * Conversions between bytes, hex strings and integers, and the MAC data padders.
 */
public class Form {

	public static String byteToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	public static byte[] hexStringToByte(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Big-endian, four bytes.
	 */
	public static byte[] int2bytes(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	/**
	 * Unsigned big-endian value of len bytes from off.
	 */
	public static int bytes2int(byte[] b, int off, int len) {
		int n = 0;
		for (int i = off; i < off + len; i++)
			n = (n << 8) | (b[i] & 0xFF);
		return n;
	}

	public static String hexStrXOR(String s1, String s2) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s1.length(); i++)
			sb.append(Integer.toHexString(Character.digit(s1.charAt(i), 16) ^ Character.digit(s2.charAt(i), 16)).toUpperCase());
		return sb.toString();
	}

	/**
	 * Appends 0x80, then 0x00 up to a multiple of n.
	 */
	public static byte[] padModel80(byte[] data, int n) {
		byte[] r = new byte[(data.length / n + 1) * n];
		System.arraycopy(data, 0, r, 0, data.length);
		r[data.length] = (byte) 0x80;
		return r;
	}

	/**
	 * As padModel80, only when the length is not already a multiple of n.
	 */
	public static byte[] pad80(byte[] data, int n) {
		return data.length % n == 0 ? data : padModel80(data, n);
	}

	/**
	 * Appends 0x00 up to a multiple of n.
	 */
	public static byte[] padMode0(byte[] data, int n) {
		byte[] r = new byte[(data.length + n - 1) / n * n];
		System.arraycopy(data, 0, r, 0, data.length);
		return r;
	}

	/**
	 * Appends '0' up to a multiple of 2n hex digits.
	 */
	public static String padMode00(String hex, int n) {
		StringBuilder sb = new StringBuilder(hex);
		while (sb.length() % (2 * n) != 0)
			sb.append('0');
		return sb.toString();
	}
}
