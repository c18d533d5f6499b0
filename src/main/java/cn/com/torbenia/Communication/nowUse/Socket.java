package cn.com.torbenia.Communication.nowUse;

import cn.com.torbenia.Tools.taLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.naming.ConfigurationException;

/**
 * Create Socket Object
 */
public class Socket {

    //Public
    public java.net.Socket socket = null;                                              //the socket to use
    /**
     * Set to true after every connect() call, even one that returned a nonzero code; disConnect()
     * does not set it back to false.
     */
    public boolean usable = false;

    //Private
    private DataInputStream input = null;                                             //InputStream
    private DataOutputStream output = null;                                           //OutputStream

    //Protected
    protected taLogger logger;                                                                //Log object

    /*
    * Constructor without a logger
    * */
    public Socket() {
    }

    /*
    * Constructor
    * */
    public Socket(String configFilePath) throws ConfigurationException {
        logger = new taLogger(configFilePath, getClass().getSimpleName());
    }

    /*
    * Reset DeviceConf for socket
    * */
    public synchronized void reset(SocketParam deviceConf) throws Exception {
        // Closes any current socket first, so the new parameters always start from a fresh
        // connection.
        disConnect();
        try {
            if (connect(deviceConf) != 0) throw new Exception("connect error!");
        } catch (Exception e) {
            disConnect();
            throw e;
        }
    }

    /**
     * Returns 0 on success, otherwise the nonzero code from closing the old socket or from
     * socketConnect().
     */
    public synchronized int connect(SocketParam deviceConf) {

        int iReValue = 0;

        //Before a connection attempt to disconnect
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                return 0x00720000;
            }
        }

        iReValue = socketConnect(deviceConf);
        usable = true;
        return iReValue;

    }

    /**
     * disConnect from socket;
     */
    public synchronized int disConnect() {

        if (logger != null) logger.info("disConnect starting...");
        // The steps run in order and stop at the first IOException, returning that step's code;
        // later steps are then not attempted.
        if (socket != null) {

            //close the socket input
            try {
                socket.shutdownInput();
            } catch (IOException e) {
                if (logger != null) logger.error("0x00710000 - Throw IOException when shutdownInput.");
                return 0x00710000;
            }

            //close the socket output
            try {
                socket.shutdownOutput();
            } catch (IOException e) {
                if (logger != null) logger.error("0x00710001 - Throw IOException when shutdownOutput.");
                return 0x00710001;
            }

            //close the socket
            try {
                socket.close();
            } catch (IOException e) {
                if (logger != null) logger.error("0x00710002 - Throw IOException when closing socket.");
                return 0x00710002;
            }
        }

        if (logger != null) logger.info("disConnect complete.");
        return 0;
    }

    /**
     * Send buffer.
     *
     * @param buf The buffer to send
     * @return the result of the send buffer.
     */
    public synchronized DataInputStream send(byte[] buf) throws IOException, Exception {

        //Create IO Stream object
        input = new DataInputStream(socket.getInputStream());
        // Requires a socket set by an earlier connect(). The streams are wrapped again on every
        // call, and the reply is read from the returned stream.
        output = new DataOutputStream(socket.getOutputStream());

        //Write data to the socket.
        output.write(buf);
        output.flush();

        return input;
    }

    /**
     * Connect to the socket with parameter set.
     *
     * @param deviceConf Configuration information for connecting to the socket
     * @return connect result
     */
    private int socketConnect(SocketParam deviceConf) {

        if (logger != null) logger.info("socketConnect starting...");
        //Create socket
        try {
            socket = new java.net.Socket(deviceConf.ip, deviceConf.port);
        } catch (UnknownHostException e) {
            if (logger != null) logger.error("0x00730000 - Throw UnknownHostException when create socket.");
            return 0x00730000;
        } catch (IOException e) {
            if (logger != null) logger.error("0x00730001 - Throw IOException when create socket.");
            return 0x00730001;
        }

        // set socket read timeout.
        try {
            // timeout is in seconds, so 5 becomes a 5000 ms read timeout; 0 means reads block with
            // no limit.
            socket.setSoTimeout(deviceConf.timeout * 1000);
        } catch (SocketException e) {
            if (logger != null) logger.error("0x00730002 - Throw IOException when setSoTimeout.");
            return 0x00730002;
        }

        // Set the socket close control.
        try {
            // Linger on with zero seconds makes close() reset the connection and drop unsent data
            // rather than close gracefully.
            socket.setSoLinger(true, 0);
        } catch (SocketException e) {
            if (logger != null) logger.error("0x00730002 - Throw IOException when setSoLinger.");
            return 0x00730003;
        }

        if (logger != null) logger.info("socketConnect complete.");
        return 0;
    }
}
