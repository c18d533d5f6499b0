/*
 * Stand-in for the HSM device, which is not rebuilt here: a plain TCP server that lets the
 * project's own code run. It reads each frame (2-byte big-endian length, then the body), and
 * answers with the reply code (the command code with its second character + 1), the status and
 * the fields that the calling method parses, each value computed from the request: hex digits
 * from a digest of the request, length fields that match what follows, random bytes for the
 * random command. It does no cryptography.
 *
 * java -cp "target/classes:target/lib/*" hsmstandin.StandInHsm [port] [headLength] [status]
 */
package hsmstandin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class StandInHsm {
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final Charset EBCDIC = Charset.forName("IBM037");
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Status answered to every known command; "00" is success. */
	public volatile String status = "00";

	private final int headLength;
	private final ServerSocket server;
	private Thread acceptor;

	private StandInHsm(int port, int headLength) throws IOException {
		this.headLength = headLength;
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Listens on 127.0.0.1:port (0: a free port) and returns once it listens. */
	public static StandInHsm start(int port, int headLength) throws IOException {
		final StandInHsm hsm = new StandInHsm(port, headLength);
		Thread t = new Thread(new Runnable() {
			public void run() {
				hsm.acceptLoop();
			}
		}, "StandInHsm-" + hsm.getPort());
		t.setDaemon(true);
		t.start();
		hsm.acceptor = t;
		return hsm;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Closes the listener and waits for its accept thread, which finishes the close, to end. */
	public void stop() throws IOException {
		server.close();
		try {
			if (acceptor != null)
				acceptor.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		StandInHsm hsm = new StandInHsm(args.length > 0 ? Integer.parseInt(args[0]) : 8018,
				args.length > 1 ? Integer.parseInt(args[1]) : 0);
		if (args.length > 2)
			hsm.status = args[2];
		System.out.println("HSM stand-in listening on 127.0.0.1:" + hsm.getPort());
		hsm.acceptLoop();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				});
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int len = in.readUnsignedShort();
				byte[] frame = new byte[len];
				in.readFully(frame);
				byte[] reply = answer(frame);
				byte[] buf = new byte[reply.length + 2];
				buf[0] = (byte) (reply.length >> 8);
				buf[1] = (byte) reply.length;
				System.arraycopy(reply, 0, buf, 2, reply.length);
				out.write(buf);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed
		} catch (IOException e) {
			// reset by the client
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** The reply to one frame: the heartbeat, the head, EBCDIC, then the command. */
	byte[] answer(byte[] frame) {
		if (frame.length == 0)
			return hex(frame, "heartbeat", 4).getBytes(LATIN1);
		int h = Math.min(headLength, frame.length);
		byte[] body = new byte[frame.length - h];
		System.arraycopy(frame, h, body, 0, body.length);
		boolean ebcdic = body.length > 0 && (body[0] & 0xFF) >= 0x80;
		if (ebcdic)
			body = new String(body, EBCDIC).getBytes(LATIN1);
		byte[] reply = reply(body);
		if (ebcdic)
			reply = new String(reply, LATIN1).getBytes(EBCDIC);
		byte[] all = new byte[h + reply.length];
		System.arraycopy(frame, 0, all, 0, h);
		System.arraycopy(reply, 0, all, h, reply.length);
		return all;
	}

	private byte[] reply(byte[] req) {
		String r = new String(req, LATIN1);
		if (r.length() < 2)
			return (r + "15").getBytes(LATIN1);
		String code = "" + r.charAt(0) + (char) (r.charAt(1) + 1);
		byte[] payload;
		try {
			payload = payload(r.substring(0, 2), req, r);
		} catch (RuntimeException e) {
			return (code + "15").getBytes(LATIN1);
		}
		if (payload == null)
			return (code + "15").getBytes(LATIN1);
		if (!"00".equals(status))
			return (code + status).getBytes(LATIN1);
		return concat((code + "00").getBytes(LATIN1), payload);
	}

	/** The fields after "<reply code>00" for each known command; null for an unknown one. */
	private byte[] payload(String cmd, byte[] req, String r) {
		int n = r.length();
		String kcv = hex(req, "kcv", 16);
		if (cmd.equals("A0")) {
			char flag = r.charAt(6);
			if (r.charAt(2) == '1')
				return text(key(req, flag, "lmk") + key(req, flag, "zmk") + kcv);
			return text(keyOr16(req, flag) + kcv);
		}
		if (cmd.equals("FI") || cmd.equals("IA")) {
			if (n >= 4 && r.charAt(n - 4) == ';') {
				char zmk = r.charAt(n - 3);
				char other = cmd.equals("FI") ? r.charAt(n - 2) : zmk;
				char flag = width(zmk) >= width(other) ? zmk : other;
				char kcvType = r.charAt(n - 1);
				int kcvLen = kcvType == '0' ? 16 : (kcvType == '1' || cmd.equals("FI")) ? 6 : 0;
				return text(key(req, flag, "zmk") + key(req, flag, "lmk") + kcv.substring(0, kcvLen));
			}
			return text(hex(req, "zmk", 16) + hex(req, "lmk", 16) + kcv);
		}
		if (cmd.equals("FK"))
			return text(keyOr16(req, r.charAt(n - 2)) + kcv.substring(0, r.charAt(n - 1) == '0' ? 16 : 6));
		if (cmd.equals("A6"))
			return text(keyOr16(req, r.charAt(n - 1)) + kcv);
		if (cmd.equals("KR"))
			return text(keyOr16(req, r.charAt(5)) + kcv);
		if (cmd.equals("KI"))
			return text(keyOr16(req, r.charAt(18)) + kcv);
		if (cmd.equals("SI") || cmd.equals("KD"))
			return text(key(req, 'X', "key") + kcv);
		if (cmd.equals("KH"))
			return text("0010" + hex(req, "cipher", 32) + hex(req, "mac", 8) + kcv);
		if (cmd.equals("TX"))
			return text("0032" + hex(req, "key", 32) + kcv);
		if (cmd.equals("SH"))
			return text("0010" + hex(req, "key", 32) + kcv);
		if (cmd.equals("BA") || cmd.equals("JG") || cmd.equals("JE") || cmd.equals("TI") || cmd.equals("D0")
				|| cmd.equals("MS") || cmd.equals("UQ") || cmd.equals("MU") || cmd.equals("S0")
				|| cmd.equals("K2") || cmd.equals("K4") || cmd.equals("G5") || cmd.equals("NC")
				|| cmd.equals("A8") || cmd.equals("EO") || cmd.equals("TV") || cmd.equals("G7"))
			return text(hex(req, "out", 16));
		if (cmd.equals("K6"))
			return text(r.charAt(2) == '0' ? "" : hex(req, "arpc", 16));
		if (cmd.equals("NG"))
			return text(digits(req, "pin", 6));
		if (cmd.equals("CW"))
			return text(digits(req, "cvv", 3));
		if (cmd.equals("CC"))
			return text("06" + hex(req, "pin", 16) + "01");
		if (cmd.equals("N6") || cmd.equals("N8")) {
			int at = 8;
			if (cmd.equals("N8") || Integer.parseInt(r.substring(4, 8)) == 9999)
				at = 12 + Integer.parseInt(r.substring(8, 12));
			String pinType = r.substring(at, at + 2);
			String out = "06" + "08" + hex(req, "pin", 16);
			if (pinType.equals("00"))
				out += "09" + digits(req, "id", 18);
			return text(out);
		}
		if (cmd.equals("3A") || cmd.equals("EW"))
			return concat(text("0128"), bytes(req, "cipher", 128));
		if (cmd.equals("D1") || cmd.equals("E6") || cmd.equals("EY") || cmd.equals("G6"))
			return text("");
		if (cmd.equals("KW"))
			return bytes(req, "arpc", 8);
		if (cmd.equals("U0") || cmd.equals("S3") || cmd.equals("S4") || cmd.equals("S5"))
			return concat(text("0010"), bytes(req, "data", 16));
		if (cmd.equals("UB"))
			return text(hex(req, "mac", r.charAt(n - 1) == '1' ? 8 : 16));
		if (cmd.equals("TQ"))
			return concat(text(hex(req, "mac", 4)), bytes(req, "pub", 64));
		if (cmd.equals("3C")) {
			int len = r.substring(2, 4).equals("01") ? 20 : 32;
			return concat(text(String.format("%02d", len)), bytes(req, "digest", len));
		}
		if (cmd.equals("CR")) {
			byte[] b = new byte[Integer.parseInt(r.substring(2, 6))];
			RANDOM.nextBytes(b);
			return b;
		}
		if (cmd.equals("EI"))
			return keyPair(req, Integer.parseInt(r.substring(3, 7)) / 8 + 10, Integer.parseInt(r.substring(3, 7)) / 8 * 5);
		if (cmd.equals("E7"))
			return keyPair(req, 89, 32);
		if (cmd.equals("E2"))
			return bytes(req, "pub", 64);
		if (cmd.equals("E5"))
			return concat(text("0064"), bytes(req, "sign", 64));
		if (cmd.equals("G1"))
			return text(hex(req, "g1", 144));
		if (cmd.equals("G2"))
			return text("0010" + hex(req, "cipher", 32) + hex(req, "kcv", 16 * exportCount(r)));
		if (cmd.equals("G3") || cmd.equals("G4"))
			return text("0010" + hex(req, "cipher", 32));
		return null;
	}

	/** A DER SEQUENCE of the given content length, then the private key after 4 digits. */
	private static byte[] keyPair(byte[] req, int pubLen, int prvLen) {
		byte[] head = pubLen < 0x80 ? new byte[] { 0x30, (byte) pubLen }
				: pubLen < 0x100 ? new byte[] { 0x30, (byte) 0x81, (byte) pubLen }
						: new byte[] { 0x30, (byte) 0x82, (byte) (pubLen >> 8), (byte) pubLen };
		return concat(concat(head, bytes(req, "pub", pubLen)),
				concat(text(String.format("%04d", prvLen)), bytes(req, "prv", prvLen)));
	}

	/**
	 * The number of export keys in a G2 request: "G2" alg(2) key pssj %04X %02X(m) %02X(f)
	 * factors(32 f) %02d(N) N x [type(3) key seq(2m)] ";", with the first pssj width that parses.
	 */
	private static int exportCount(String r) {
		int p = 4 + keyField(r, 4);
		for (int w = 0; p + w + 8 <= r.length(); w++) {
			try {
				int q = p + w + 4;
				int m = Integer.parseInt(r.substring(q, q + 2), 16);
				int f = Integer.parseInt(r.substring(q + 2, q + 4), 16);
				q += 4 + 32 * f;
				int count = Integer.parseInt(r.substring(q, q + 2));
				q += 2;
				for (int i = 0; i < count; i++) {
					int k = keyField(r, q + 3);
					if (k < 0)
						throw new NumberFormatException();
					q += 3 + k + 2 * m;
				}
				if (q == r.length() - 1 && r.charAt(q) == ';')
					return count;
			} catch (RuntimeException e) {
				// not this width
			}
		}
		return 0;
	}

	/** Width of a key field: K + 4 digits, 16 hex (Z), or a flag letter and its hex. */
	private static int keyField(String r, int at) {
		char c = r.charAt(at);
		if (c == 'K')
			return 5;
		if (Character.digit(c, 16) >= 0)
			return 16;
		return "XUPLRM".indexOf(c) >= 0 ? 33 : "YT".indexOf(c) >= 0 ? 49 : -1;
	}

	/** Width of a key under the given flag: Z 16, X U P L R 33, Y T 49, any other 0. */
	private static int width(char flag) {
		return flag == 'Z' ? 16 : "XUPLR".indexOf(flag) >= 0 ? 33 : "YT".indexOf(flag) >= 0 ? 49 : 0;
	}

	private static String key(byte[] req, char flag, String tag) {
		int w = width(flag);
		if (w <= 16)
			return hex(req, tag, w);
		return flag + hex(req, tag, w - 1);
	}

	private static String keyOr16(byte[] req, char flag) {
		return width(flag) == 0 ? hex(req, "key", 16) : key(req, flag, "key");
	}

	/** Upper-case hex digits of a digest of the request and the field's tag. */
	static String hex(byte[] req, String tag, int width) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes(req, tag, (width + 1) / 2))
			sb.append(String.format("%02X", b & 0xFF));
		return sb.substring(0, width);
	}

	private static String digits(byte[] req, String tag, int width) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes(req, tag, width))
			sb.append((b & 0xFF) % 10);
		return sb.toString();
	}

	/** Bytes of SHA-256 over the request, the tag and a block counter, cut to n. */
	private static byte[] bytes(byte[] req, String tag, int n) {
		try {
			byte[] out = new byte[n];
			for (int i = 0; i < n; i += 32) {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				md.update(req);
				md.update((tag + i).getBytes(LATIN1));
				byte[] d = md.digest();
				System.arraycopy(d, 0, out, i, Math.min(32, n - i));
			}
			return out;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] text(String s) {
		return s.getBytes(LATIN1);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
