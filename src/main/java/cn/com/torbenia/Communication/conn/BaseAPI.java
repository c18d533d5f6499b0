/*
 * Sends a request to a device over TCP and returns the checked reply. hsmBufferExchange prefixes
 * the request with a two-byte big-endian length and passes it to hsmtogo_short. hsmtogo_short
 * opens a fresh connection for each exchange, reads a length-prefixed reply and returns null
 * instead of throwing when a step fails. hsmBufferExchange then validates the reply's length and
 * its two-byte code before returning it. The address, port and debug switch live on the single
 * shared instance. Diagnostics go to standard output only after DebugControlSwitch(1).
 */
package cn.com.torbenia.Communication.conn;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

public class BaseAPI {

	/**
	 * hsmtogo_short refuses to run until getInstance has created this shared instance.
	 */
	private static BaseAPI Instance = null;
	private String ip = "127.0.0.1";
	private int port = 9999;
	/**
	 * Any flag other than 1 silences all console diagnostics.
	 */
	private int CustomFlag = 0;

	public void DebugControlSwitch(int flag) {
		if (flag == 1) {
			this.CustomFlag = 1;
		} else {
			this.CustomFlag = 0;
		}
	}

	/**
	 * The method is synchronized, so concurrent first callers still receive the same instance.
	 */
	public static synchronized BaseAPI getInstance() throws Exception {

		try {
			if (Instance == null) {
				Instance = new BaseAPI();
			}
		} catch (Exception e) {
			throw new Exception(e);
		}

		return Instance;
	}

	public void setIP(String s_ip) {
		this.ip = s_ip;
	}

	public void setPort(int i_port) {
		this.port = i_port;
	}

	/*
	 * *
	 * 加密机报文交互
	 * @param ： ReCode	     	（0）方法号
	 * @param ： inbuff   		（1）待发往加密机的报文
	 *
	 * @return ： 加密机返回的字节流
	 *
	 */
	public byte[] hsmBufferExchange(byte[] inbuff, byte[] ReCode) throws Exception  {

		// Empty input yields null; no connection is attempted.
		if(inbuff == null || inbuff.length == 0){
			if (CustomFlag == 1) {
				System.out.println("hsmBufferExchange, Data to be transmitted can not be empty!");
			}
			return null;
		}

		// ReCode must also hold at least two bytes, because ReCode[1] is read below.
		if(ReCode == null || ReCode.length == 0){
			if (CustomFlag == 1) {
				System.out.println("hsmBufferExchange, ReCode to be transmitted can not be empty!");
			}
			return null;	
		}


		byte[] ret = null;
		byte[] sendBuf = null;

		// Two-byte big-endian length header. For example, 300 bytes give 0x01 0x2C; lengths above
		// 65535 keep only their low 16 bits.
		sendBuf = new byte[inbuff.length + 2];
		sendBuf[0] = (byte)(inbuff.length / 256);
		sendBuf[1] = (byte)(inbuff.length % 256);
		System.arraycopy(inbuff, 0, sendBuf, 2, inbuff.length);
		// The reply still carries its own two-byte length header.
		ret = this.hsmtogo_short(sendBuf);

		// A reply shorter than the header plus the two-byte code is rejected.
		if (ret == null || ret.length < 4) {
			if (CustomFlag == 1) {
				System.out.println("hsmBufferExchange, ret == null or ret.length < 2");
			}
			return null;
		}

		//判断错误码
		if (ret[2] == 255 || ret[3] == 255) {
			if (CustomFlag == 1) {
				System.out.println("hsmBufferExchange, Communication timeout!");
			}
			return null;
		}

		int rc = 0;
		// The reply's length field is read as unsigned big-endian. For example, 0x00 0x0A gives
		// 10.
		rc = (ret[0] & 0xff) * 256 + (ret[1] & 0xff);
		// The accepted payload lengths are 4 to 10240 bytes.
		if (rc > 10240 || rc < 4) {
			if (CustomFlag == 1) {
				System.out.println("hsmBufferExchange, length of the data returned is incorrect!");
			}
			return null;
		}

		// The first two payload bytes must equal ReCode[0] and ReCode[1]; any further ReCode bytes
		// are ignored.
		if (ret[2] != ReCode[0] || ret[3] != ReCode[1]) {
			if (CustomFlag == 1) {
				System.out.println("hsmBufferExchange, wrong package!");
			}
			return null;
		}

		byte[] b_BackData = new byte[rc];
		// The result drops the length header and starts at the reply code, rc bytes long.
		System.arraycopy(ret, 2, b_BackData, 0, rc);

		return b_BackData;
	}


	/*
	 * *
	 * 发送到加密机
	 * 
	 * @param inbuff : 发到加密机的包（含两字节长度头）
	 * @return : 加密机返回的包（含长度头），失败返回 null
	 */

	private byte[] hsmtogo_short(byte[] inbuff)
			throws Exception, SocketException, UnsupportedEncodingException,
			EOFException {

		if (Instance == null) {
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, BaseAPI has not initialized!");
			}

			return null;
		}

		if (inbuff == null) {
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, Data to be transmitted can not be empty!");
			}
			return null;
		}

		DataInputStream input = null;
		Socket s = null;
		byte[] response;

		try {
			// A new connection is made for each exchange, so no socket state carries over between
			// calls.
			s = new Socket();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, IP = [" + ip + "] ; port = [" + port + "]");
			}
			s.connect(ip, port);
		} catch (Exception e) {
			if ( s != null ) {
				s.disConnect();
			}
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, failed to create socket!");
			}
			return null;
		}

		try {
			// send returns the input stream that the reply is read from below.
			input = s.send(inbuff);
		} catch (SocketException e) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, send throw socketException!");
			}
			return null;

		} catch (UnsupportedEncodingException e1) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, send throw UnsupportedEncodingException!");
			}
			return null;

		} catch (EOFException e2) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, send throw EOFException!");
			}
			return null;

		} catch (IOException e3) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, send throw IOException!");
			}
			return null;

		} catch (Exception e4) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, send throw Exception!");
			}
			return null;
		}

		// Reads the two length bytes, then exactly that many more. Lengths up to 10240 fit; a
		// longer one, or a reply cut short, throws below and null is returned.
		response = new byte[10*1024+2];

		try {

			input.readFully(response, 0, 2);
			input.readFully(response, 2, (response[0] & 0xff) * 256 + (response[1] & 0xff));

		} catch (SocketException e) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, read throw SocketException!");
			}
			return null;

		} catch (UnsupportedEncodingException e1) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, read throw UnsupportedEncodingException!");
			}
			return null;

		} catch (EOFException e2) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, read throw EOFException!");
			}
			return null;

		} catch (IOException e3) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, read throw IOException!");
			}
			return null;

		} catch (Exception e4) {
			s.disConnect();
			if (CustomFlag == 1) {
				System.out.println("hsmtogo_short, read throw Exception!");
			}
			return null;
		}

		// The returned array is always 10242 bytes long; callers must use its first two bytes to
		// find where the reply ends.
		s.disConnect();
		return response;
	}
}
