package cn.com.torbenia.Communication.nowUse;

import cn.com.torbenia.Exceptions.kitErrorCode;
import cn.com.torbenia.Exceptions.kitException;
import cn.com.torbenia.Tools.a2e;
import cn.com.torbenia.Tools.taLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.ConfigurationException;

/**
 * One connection to the device guarded by objLock. The lock is held from a successful borrow()
 * until repay(), so the monitor's tryLock skips sessions in use.
 */
public class sessionHandle {

    private java.net.Socket socket = null;      //Socket object
    private SocketParam pmt;                        //Socket information
    private DataInputStream input = null;                                             //InputStream object
    private DataOutputStream output = null;                                           //OutputStream object
    private Lock objLock;                       //thread sync object
    private boolean usable = false;             //Whether can be used
    /**
     * When false, borrow() opens a new connection and repay() closes it.
     */
    private boolean isLong = false;             //Keep the connection open between uses
    private int errNo = 0;                      //Num of error
    private taLogger logger = null;              //Logger object

    /**
     * Get last error desription
     *
     * @return last error desription
     */
    protected String getLastError() {
        return kitErrorCode.getErrorDescribe(errNo);
    }

    /**
     * constructor.
     *
     * @param logger Logger object
     */
    protected sessionHandle(taLogger logger) {
        this.objLock = new ReentrantLock();

        if (logger == null) {
            try {
                logger = new taLogger("", "");
            } catch (ConfigurationException e) {
            }
        }
        this.logger = logger;
    }

    /**
     * Initialize the object.
     *
     * @param pmt    Socket information
     * @param isLong Whether to keep the connection open
     * @return  init result, return success when return value is 0
     */
    protected int getInstance(SocketParam pmt, boolean isLong) {

        this.logger.info("initializing session socket...");
        objLock.lock();
        this.logger.info("initializing session socket. get lock Done.");
        this.pmt = pmt;
        this.isLong = isLong;
        // With isLong false nothing connects here and errNo stays as it was, 0 for a new object.
        if (isLong) {
            errNo = connect();
        }
        this.logger.info("initializing session socket. Connect Done.");
        objLock.unlock();
        this.logger.info("initialize session socket Done. ErroNo=" + errNo);
        return errNo;
    }

    /**
     * release.
     */
    protected void release() {
        this.logger.info("session Closing by release ");
        disconnect();
        try {
            finalize();
        } catch (Throwable throwable) {
            this.logger.warn("failed when finalize object");
        }
    }

    /**
     * Connect to the socket.
     *
     * @return result of connecting to the socket.
     */
    private int connect() {
        try {
            socket = new java.net.Socket(pmt.getIp(), pmt.getPort());
            socket.setSoTimeout(pmt.getTimeout() * 1000);
            socket.setSoLinger(true, 0);
            errNo = 0;

        } catch (UnknownHostException e) {
            errNo = kitErrorCode.kitR_socketUnknown;
            this.logger.warn("Socket Connect failed ", e);
        } catch (SocketException e) {
            errNo = kitErrorCode.kitR_socketError;
            this.logger.warn("Socket Connect failed ", e);
        } catch (IOException e) {
            errNo = kitErrorCode.kitR_socketCreateError;
            this.logger.warn("Socket Connect failed ", e);
        }
        // usable always follows the result of the latest connect attempt.
        usable = (errNo == 0);
        return errNo;
    }

    /**
     * Disconnect from socket.
     *
     * @return result of disconnecting from the socket.
     */
    private int disconnect() {
        // Every close step runs even if an earlier one failed; a successful close() resets errNo
        // to 0 and hides shutdown failures.
        if (socket != null) {
            try {
                socket.shutdownInput();
            } catch (IOException e) {
                errNo = kitErrorCode.kitR_socketError;
            }

            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                errNo = kitErrorCode.kitR_socketError;
            }

            try {
                socket.close();
                errNo = 0;
            } catch (IOException e) {
                errNo = kitErrorCode.kitR_socketError;
            }
        }
        return errNo;
    }

    /**
     * Restore the socket.
     *
     * @return result of connecting to the socket.
     */
    private int reset() {
        if (socket != null) {
            this.logger.info("Session Closing by reset");
            disconnect();
        }
        this.logger.info("Session connecting by reset");
        errNo = connect();
        this.logger.info("Session connect by reset return [" + errNo + "]");
        return errNo;
    }

    /**
     * Send socket data and receive data
     *
     * @param encodeType Type of encoding (ascii | ebcdic)
     * @param sdCmd      Instructions sent
     * @param outData    return data
     * @return result of sending the buffer to the socket.
     */
    public int sndAndRcvCMD(int encodeType, byte[] sdCmd, ArrayList<byte[]> outData) {

        byte[] rtCmd = null;
        int rclen;

        if (sdCmd == null || sdCmd.length < 2) {
            //Parameter error
            return 0x00770000;
        }

        if (outData == null) {
            //Parameter error
            return 0x00770001;
        }

        outData.clear();

        //Write to the socket
        try {
            // Frame is a 2-byte big-endian length followed by the payload; a 10-byte command goes
            // out as 00 0A plus 10 bytes. The length is taken before any EBCDIC conversion.
            output.writeShort(sdCmd.length);
            sdCmd = encodeType == 1 ? a2e.AsciiToEbcdic(sdCmd) : sdCmd;
            output.write(sdCmd);
            output.flush();
            errNo = 0;
        } catch (IOException e) {
            errNo = kitErrorCode.kitR_socketWrite;
            usable = false;
            return 0x00770002;
        }
        //Read from the socket
        try {
            rclen = input.readShort();
            // readShort is signed, so this is the length field FFFF; any other negative value
            // fails the check below.
            if (rclen == -1) {
                //Invalid response length
                return 0x00770003;
            }

            if (rclen < 4) {
                errNo = kitErrorCode.kitR_socketReadBuff;
                usable = false;
                return 0x00770004;
            }
            //The format of socket read
            byte[] response = new byte[rclen];
            int len = 0;
            int count = 0;
            // At most three reads are tried; a reply still short after that is reported as an
            // error instead of waited for.
            while (len < rclen && count < 3) {
                len += input.read(response, len, rclen - len);
                count++;
            }
            //Read socket exception
            if (len < rclen) {
                usable = false;
                return 0x00770005;
            }
            errNo = 0;
            rtCmd = encodeType == 1 ? a2e.EbcdidToAscii(response) : response;
            outData.add(rtCmd);
            return 0;
        } catch (IOException e) {
            usable = false;
            return 0x00770006;
        }
    }

    /**
     * Send socket data and receive data
     *
     * @param sdBuffer Instructions sent
     * @return result of sending the buffer to the socket.
     * @throws kitException
     */
    public byte[] sndAndRcvBuffer(byte[] sdBuffer) throws kitException {

        int rclen;

        if (sdBuffer == null || sdBuffer.length < 4) {
            //Parameter error
            errNo = kitErrorCode.kitR_parameterInput;
            logger.error("Parameter error " + sdBuffer, errNo);
            throw new kitException("Parameter error " + errNo);
        }

        //Write to the socket
        try {
            // Here the 4-byte length counts itself: a 100-byte buffer is sent with length 104, and
            // the reply body is rclen - 4 bytes.
            output.writeInt(sdBuffer.length + 4);
            output.write(sdBuffer);
            output.flush();
            errNo = 0;
        } catch (IOException e) {
            errNo = kitErrorCode.kitR_socketWrite;
            usable = false;
            logger.error("Write buffer Failed " + e.getMessage(), e, errNo);
            throw new kitException("Write buffer Failed " + errNo + " " + e.getMessage(), e);
        }

        //Read from the socket
        try {
            rclen = input.readInt();
            if (rclen < 4) {
                errNo = kitErrorCode.kitR_socketReadBuff;
                logger.error("Socket Read Length error ", errNo);
                throw new kitException("Socket Read Length error " + errNo);
            }
            //The format of socket read
            int expected = rclen - 4;
            //The buffer grows with the data that actually arrives
            byte[] response = new byte[Math.min(expected, 8192)];
            int len = 0;
            int count = 0;
            while (len < expected && count < 3) {
                if (len == response.length) {
                    response = Arrays.copyOf(response, (int) Math.min((long) expected, (long) response.length * 2));
                }
                int requested = response.length - len;
                int n = input.read(response, len, requested);
                // End of stream stops reading; the length check below then reports the shortfall.
                if (n < 0) {
                    break;
                }
                len += n;
                // Only short reads count toward the limit of three, so a long reply that arrives
                // in full chunks is still read completely.
                if (n < requested) {
                    count++;
                }
            }
            //Length error or exception has occurred too many times
            if (len < rclen - 4) {
                errNo = kitErrorCode.kitR_socketReadBuff;
                logger.error("Socket Read Buffer error ", errNo);
                throw new kitException("Socket Read Buffer error " + errNo);
            }
            errNo = 0;
            return response;
        } catch (IOException e) {
            errNo = kitErrorCode.kitR_socketRead;
            usable = false;
            logger.error("Socket Read error " + e.getMessage(), e, errNo);
            throw new kitException("Socket Read error " + errNo + " " + e.getMessage(), e);
        }
    }

    /**
     * Mark the object is being used
     */
    protected boolean borrow() {

        // tryLock keeps borrow() from blocking: a session held by another caller or by the monitor
        // returns false. After a true return the lock stays held until repay().
        if (usable && objLock.tryLock()) {
            if (isLong) {
                try {
                    //Create IO Stream object
                    input = new DataInputStream(socket.getInputStream());
                    output = new DataOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                    errNo = kitErrorCode.kitR_socketError;
                    logger.warn("Failed when Create IOStream " + e.getMessage());
                }
                return true;
            }
            // Short sessions connect on every borrow. On failure the lock is released here because
            // the caller gets false and will not call repay(). A connection left open by the
            // monitor's reset is closed first.
            disconnect();
            if (connect() != 0) {
                logger.warn("Connect Failed [" + errNo + "]" + " Closing Session");
                disconnect();
                objLock.unlock();
                return false;
            }
            try {
                //Create IO Stream object
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                errNo = kitErrorCode.kitR_socketError;
                logger.warn("Failed when Create IOStream " + e.getMessage());
                System.out.println(e.getMessage());
            }
            if (errNo == 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Put the object to free
     */
    protected void repay() {
        //Short connections are closed after use
        if (isLong == false) {
            logger.info("session Closing by repay");
            disconnect();
        }
        // Must run on the thread that borrowed, since ReentrantLock.unlock throws
        // IllegalMonitorStateException for any other thread.
        objLock.unlock();
    }

    /**
     * Socket status check
     */
    protected boolean socketTreat() {

        //Lock / unlock in the operation
        if (objLock.tryLock()) {
            //Heartbeat check
            if (usable) {
                usable = heartbeat();
            }
            //Reconnect
            if (usable == false) {
                // A failed heartbeat leads to a reconnect in the same call, so the returned state
                // is the reconnect result.
                usable = reset() == 0;
                logger.warn("After reset socket state=" + usable);
            }

            objLock.unlock();
        }
        return usable;
    }

    /**
     * Socket status check method
     */
    private boolean heartbeat() {
        // The probe is two zero bytes, a frame with length 0 in the same 2-byte framing as
        // sndAndRcvCMD, and the reply is read the same way.
        byte[] b = new byte[2];

        //Send an empty buffer
        try {
            //Create IO Stream object
            input = new DataInputStream(socket.getInputStream());
            output = new DataOutputStream(socket.getOutputStream());

            output.write(b, 0, b.length);
            output.flush();
        } catch (IOException e) {
            usable = false;
            logger.warn("heartbeat write Failed ", e);
        }
        //Read from the socket
        try {
            int rclen = input.readShort();
            //Length of the data read error
            if (rclen < 4) {
                usable = false;
                logger.warn("heartbeat read length error ");
            } else {
                byte[] response = new byte[rclen];
                //Read
                int len = 0;
                int count = 0;
                while (len < rclen && count < 3) {
                    len += input.read(response, len, rclen - len);
                    count++;
                }
                //Read socket exception
                if (len < rclen) {
                    usable = false;
                    logger.warn("heartbeat read buffer error ");
                } else {
                    usable = true;
                }
            }
        } catch (IOException e) {
            usable = false;
            logger.warn("heartbeat read Failed ", e);
        }
        return usable;
    }
}
