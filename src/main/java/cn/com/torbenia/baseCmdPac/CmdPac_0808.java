/*
 * Builds fixed-format ASCII commands, sends each through HsmPool.TCP_CommHsm and parses the single
 * reply. Each method sizes a SocketBuffer from its field lengths, writes and sends the command,
 * then reuses the buffer to hold the reply. It checks the two-character reply code, throwing on a
 * mismatch, and reads the two-digit status at bytes 2 and 3. Status 00 puts the payload into the
 * caller's list and returns 0. A nonzero pool result or another status becomes the return value,
 * so callers must check the int before reading the list.
 */
package cn.com.torbenia.baseCmdPac;

import cn.com.torbenia.Communication.nowUse.HsmPool;
import cn.com.torbenia.Exceptions.TaHsmException;
import cn.com.torbenia.Tools.Form;
import cn.com.torbenia.Tools.SocketBuffer;
import cn.com.torbenia.Tools.taLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class CmdPac_0808 {

	HsmPool socketpool;
	taLogger logger;

	/**
	 * The logger and the pool are built from the same configuration string, and a failure from
	 * either is wrapped in TaHsmException.
	 */
	public CmdPac_0808(String configuration) throws TaHsmException {
		try {
			logger = new taLogger(configuration, this.getClass().getSimpleName());
			socketpool = new HsmPool(configuration);
		} catch (Exception e) {
			throw new TaHsmException("Initialize Falied.", e);
		}
	}

	public int _BA_EncPin(String pinText, String pan, ArrayList<String> arr)
			throws TaHsmException {

		// 3 counts "BA" and the "F" separator, so a 4-character pinText and a 12-character pan
		// give a 19-byte buffer.
		int length = (3 + pinText.length() + pan.length());
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);

		try {
			buffer.WriteString("BA" + pinText + "F" + pan);
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
			throw new TaHsmException("Encrpyt pin Error(BA).", e);
		}

		logger.info(" \"BA\" send command length is : " + cmd.length);

		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		// ReData.get(0) below relies on the pool having added a reply whenever it returns 0.
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);

		if (backs != 0) {
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);

		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("_BA_EncPin ", e);
			throw new TaHsmException("_BA_EncPin ", e);
		}

		buffer.toHead();
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("BB").getBytes())) {
			logger.error("_BA_EncPin, Wrong ReCMD Received." + retCode);
			throw new TaHsmException("_BA_EncPin, Wrong ReCMD Received."
					+ retCode);
		}

		// A reply shorter than 4 bytes carries no status, and the method returns 0x00020000 for
		// it.
		if (recv == null || recv.length < 4) {
			return 0x00020000;
		}
		// For a reply of BB00 followed by a payload, the bytes after byte 3 go into arr. BB15
		// returns 15, because the status is parsed as decimal; a non-digit status throws
		// NumberFormatException.
		if (recv[2] == '0' && recv[3] == '0') {
			byte[] return_priPin = new byte[recv.length - 4];
			System.arraycopy(recv, 4, return_priPin, 0, recv.length - 4);
			arr.add(new String(return_priPin));
			return 0;
		}

		String back = new String(recv).substring(2, 4);
		int b = Integer.parseInt(back);
		return b;
	}

	public int KW_VeriARQC(String key, String pan, String ATC, int dataLen,
			byte[] data, String ARQC, String ARC, ArrayList<String> arr)
			throws TaHsmException {

		int rc = 0;
		// 4 counts "KW19", 2 the hex length and 1 the ';'. dataLen is written on its own as two
		// uppercase hex digits, so 32 becomes "20", and it is not checked against data.length.
		int length = 4 + key.length() + pan.length() + ATC.length() + 2
				+ data.length + 1 + ARQC.length() + ARC.length();
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);

		try {
			buffer.WriteString("KW19" + key + pan + ATC
					+ String.format("%02X", dataLen));
			buffer.WriteByteArray(data);
			buffer.WriteString(";" + ARQC + ARC);
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
		}

		logger.info(" \"KW\" send command length is : " + cmd.length);

		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);

		if (backs != 0) {
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);

		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("KW_VeriARQC ", e);
			throw new TaHsmException("KW_VeriARQC ", e);
		}

		buffer.toHead();
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("KX").getBytes())) {
			logger.error("KW_VeriARQC, Wrong ReCMD Received." + retCode);
			throw new TaHsmException("KW_VeriARQC, Wrong ReCMD Received."
					+ retCode);
		}

		if (recv == null || recv.length < 4) {
			return 0x00020000;
		}
		// Status 00 puts the rest of the reply in arr and returns 0. Status 01 puts exactly the 16
		// bytes after the status in arr and returns -1, which needs a reply of at least 20 bytes.
		// Other statuses fall through to the parse.
		if (recv[2] == '0' && (recv[3] == '0' || recv[3] == '1')) {
			byte[] ARPC = new byte[0];
			byte[] ARQCErrorData = new byte[0];

			if (recv[2] == '0' && recv[3] == '0') {
				ARPC = new byte[recv.length - 4];
				System.arraycopy(recv, 4, ARPC, 0, recv.length - 4);
				arr.add(new String(ARPC));
				return 0;
			} else if (recv[2] == '0' && recv[3] == '1') {
				ARQCErrorData = new byte[16];
				System.arraycopy(recv, 4, ARQCErrorData, 0, 16);
				arr.add(new String(ARQCErrorData));
				return -1;
			}
		}
		String back = new String(recv).substring(2, 4);
		int b = Integer.parseInt(back);
		return b;
	}

	public int U0_encryptScript(String key, String pan, String ATC,
			int dataLen, byte[] data, ArrayList<String> arr)
			throws TaHsmException {

		int rc = 0;
		// The trailing 4 counts the length field, written as four hex digits, so 256 becomes
		// "0100".
		int length = 4 + key.length() + pan.length() + ATC.length() + 4
				+ data.length;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);

		try {
			buffer.WriteString("U019" + key + pan + ATC
					+ String.format("%04X", dataLen));	//脚本长度
			buffer.WriteByteArray(data);
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
		}

		logger.info(" \"U0\" send command length is : " + cmd.length);

		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);

		if (backs != 0) {
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);

		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("U0_encryptScript ", e);
			throw new TaHsmException("U0_encryptScript ", e);
		}

		buffer.toHead();
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("U1").getBytes())) {
			logger.error("U0_encryptScript, Wrong ReCMD Received." + retCode);
			throw new TaHsmException("U0_encryptScript, Wrong ReCMD Received."
					+ retCode);
		}

		if (recv == null || recv.length < 4) {
			return 0x00020000;
		}
		if (recv[2] == '0' && recv[3] == '0') {
			// On success the first 8 bytes are skipped: the 2-character code, the status and 4
			// more. The rest is hex-encoded by Form.byteToHexString before it goes into arr, and
			// rc is still 0 here.
			byte[] cipher = new byte[recv.length - 8];
			System.arraycopy(recv, 8, cipher, 0, recv.length - 8);
			arr.add(Form.byteToHexString(cipher));
			return rc;
		}

		String back = new String(recv).substring(2, 4);
		int b = Integer.parseInt(back);
		return b;
	}

	public int UB_genScriptMAC(String key, int disLev, String disper,
			String session, int padMode, String IV, int dataLen, String data,
			int macLenFlag, ArrayList<String> arr) throws TaHsmException {

		int rc = 0;
		// 7 counts "UB132" and "09". The two 1s count disLev and padMode, 16 assumes a
		// 16-character IV, 3 counts the decimal data length and the last 1 counts macLenFlag. %01d
		// only sets a minimum width, so a value of 10 or more takes two characters.
		int length = 7 + key.length() + 1 + disper.length()
				+ session.length() + 1 + 16 + 3 + data.length() + 1;
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);

		try {
			// dataLen is written in decimal with three digits, so 48 becomes "048", unlike the hex
			// lengths that KW and U0 use.
			buffer.WriteString("UB132" + "09" + key
					+ String.format("%01d", disLev) + disper + session
					+ String.format("%01d", padMode) + IV
					+ String.format("%03d", dataLen) + data
					+ String.format("%01d", macLenFlag));
			cmd = buffer.BufferComplete();
		} catch (Exception e) {
		}

		logger.info(" \"UC\" send command length is : " + cmd.length);

		ArrayList<byte[]> ReData = new ArrayList<byte[]>();
		int backs = socketpool.TCP_CommHsm(3, cmd, ReData);

		if (backs != 0) {
			return backs;
		}
		byte[] recv = ReData.get(0);
		buffer.reset(recv.length);

		try {
			buffer.WriteByteArray(recv);
		} catch (Exception e) {
			logger.error("UB_genScriptMAC ", e);
			throw new TaHsmException("UB_genScriptMAC ", e);
		}

		buffer.toHead();
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), new String("UC").getBytes())) {
			logger.error("UB_genScriptMAC, Wrong ReCMD Received." + retCode);
			throw new TaHsmException("UB_genScriptMAC, Wrong ReCMD Received."
					+ retCode);
		}

		if (recv == null || recv.length < 4) {
			return 0x00020000;
		}
		if (recv[2] == '0' && recv[3] == '0') {
			byte[] mac = null;
			// macLenFlag 1 gives an 8-byte MAC, and any other value gives 16. The copy takes
			// everything after the status, so a longer reply throws, and a shorter one leaves
			// trailing zero bytes.
			if (macLenFlag == 1) {
				mac = new byte[8];
				System.arraycopy(recv, 4, mac, 0, recv.length - 4);
			} else {
				mac = new byte[16];
				System.arraycopy(recv, 4, mac, 0, recv.length - 4);
			}
			arr.add(new String(mac));
			return rc;
		}

		String back = new String(recv).substring(2, 4);
		int b = Integer.parseInt(back);
		return b;
	}
}
