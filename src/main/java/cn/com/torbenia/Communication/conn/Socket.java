/*
 * Wraps a java.net.Socket for request and reply exchanges. connect opens the link with a 3-second
 * read timeout and zero linger, and sets usable to true. send writes bytes and hands back the
 * input stream, so the caller reads the reply itself. hsmSocketRun writes, then reads a reply
 * whose size comes from a two-byte header, and clears usable when that header is too short or
 * cannot be read.
 */
package cn.com.torbenia.Communication.conn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class Socket {
	private SocketParam socketParam = null;
	public java.net.Socket socket = null;

	private DataInputStream input = null;
	private DataOutputStream output = null;
	public boolean usable = false;
	public int hsmIndex = 0;

	public Socket(SocketParam param) {
		this.socketParam = param;
	}

	public Socket() {
	}

	public synchronized void reset(String ip, int port) throws Exception {
		// The old connection is closed first. If reconnecting fails, it is closed again and the
		// cause is rethrown wrapped in a new Exception.
		this.disConnect();
		try {
			this.connect(ip, port);
		} catch (Exception e) {
			this.disConnect();
			throw new Exception(e);
		}
	}

	public synchronized void connect(String ip, int port) throws Exception {

		// An existing connected socket is closed before it is replaced.
		if (socket != null && socket.isConnected()) {
			socket.close();
		}

		this.socketConnect(ip, port);

		usable = true;

	}

	public synchronized void disConnect() throws IOException {
		if (socket != null) {
			socket.shutdownInput();
			socket.shutdownOutput();
			socket.close();
		}

	}

	public byte[] hsmSocketRun(byte[] inbytes) throws Exception, IOException,
	EOFException {

		if (inbytes == null)
			throw new Exception("要发送的消息不能为空!");

		byte[] response = null;
		DataInputStream ips = new DataInputStream(
				socket.getInputStream());
		DataOutputStream ops = new DataOutputStream(
				socket.getOutputStream());

		ops.write(inbytes);// 这里会有一个实际的socket发送
		ops.flush();

		int len = 0;
		try {
			// readShort is signed big-endian: 0x00 0x10 gives 16, while headers of 0x8000 or more
			// read as negative and fail the check below.
			len = ips.readShort();		// 这里读取包头，包头不是ASCII码的信息
			if (len < 4) {
				usable = false;
				throw new Exception("In hsmSocketRun, Buffer Received too short.");
			}
		} catch (EOFException eofex) {
			usable = false;
			throw eofex;
		} catch (IOException ioex) {
			usable = false;
			throw ioex;
		}

		// The returned array excludes the two header bytes.
		response = new byte[len];
		// Reads exactly len bytes; a reply cut short throws EOFException.
		ips.readFully(response);

		return response;
	}


	public synchronized DataInputStream send(byte[] bytes) throws IOException, Exception {

		// New stream wrappers are created on every call and kept in the fields.
		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());
		output.write(bytes);
		output.flush();

		return input;
	}


	private void socketConnect(String ip, int port) throws Exception {

		socket = new java.net.Socket(ip, port);

		// A read that waits more than 3000 ms throws SocketTimeoutException, which is an
		// IOException. Zero linger makes close discard unsent data and reset the connection.
		socket.setSoTimeout(3000);
		socket.setSoLinger(true, 0);

	}

}
