package cn.com.torbenia.Communication.nowUse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Wraps one java.net.Socket, and every method locks on the wrapper.
 */
public class Socket {

	public java.net.Socket socket = null;

	private DataInputStream input = null;

	private DataOutputStream output = null;

	public boolean usable = false;

	public synchronized void reset(SocketParam deviceConf) throws Exception 
	{
		disConnect();
		try {
			connect(deviceConf);
		} catch (Exception e) {
			disConnect();
			new Exception();
		}
	}

	public synchronized void connect(SocketParam deviceConf) throws Exception 
	{
		// Connecting again closes the previous connection first.
		if ((socket != null && socket.isConnected())) 
		{
			socket.close();
		}

		socketConnect(deviceConf);
		usable = true;
	}

	public synchronized void disConnect() throws IOException 
	{
		if (socket != null) 
		{
			socket.shutdownInput();
			socket.shutdownOutput();
			socket.close();

		}
	}

	public synchronized DataInputStream send(byte[] bytes) throws IOException, Exception
	{
		// The streams are wrapped again on each send, and the returned input reads the reply.
		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());
		output.write(bytes);
		output.flush();
		return input;
	}

	private void socketConnect(SocketParam deviceConf) throws Exception 
	{
		socket = new java.net.Socket(deviceConf.ip, deviceConf.port);
		// set read time out
		socket.setSoTimeout(deviceConf.timeout * 1000);
		// With linger 0, close resets the connection and drops unsent data.
		socket.setSoLinger(true, 0);
	}
}
