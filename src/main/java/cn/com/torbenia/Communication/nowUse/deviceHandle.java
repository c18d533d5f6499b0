package cn.com.torbenia.Communication.nowUse;

import cn.com.torbenia.Exceptions.kitException;
import cn.com.torbenia.Tools.taLogger;

import java.util.ArrayList;

import javax.naming.ConfigurationException;

/**
 * Pool of linkNum sessions to one device, plus a daemon thread that checks one session every 500
 * ms and marks the device unusable after repeated failures.
 */
public class deviceHandle implements Runnable {

    private SocketParam pmt;                                                            //parameters of the session
    private int linkNum = 0;                                                            //Number of opening the socket
    private taLogger logger = null;                                                         //Logger object
    public boolean canuse = false;                                                      //Whether can be used.
    public long useCount = 0;                                                           //Num of time be used.
    private long faultCount = 0;                                                        //Num of error come out
    private Integer next = 0;                                                           //current
    private volatile boolean released = false;                                          //Set by release, ends the monitor

    private ArrayList<sessionHandle> sessionlist = null;                                //List of opening the socket

    /**
     * constructor.
     *
     * @param LinkNum  Socket opening number.
     * @param pmt      Socket setting.
     * @param isLong   Whether create a connection to the device in advance
     * @param logger   Log object
     * @throws kitException
     */
    public deviceHandle(int LinkNum, SocketParam pmt, boolean isLong, taLogger logger) throws kitException {

        linkNum = LinkNum;
        sessionlist = new ArrayList<sessionHandle>(linkNum);

        this.pmt = pmt;

        //Fall back to a default logger
        if (logger == null) {
            try {
                logger = new taLogger("", "");
            } catch (ConfigurationException e) {
                throw new kitException("Initalize logger failed.");
            }
        }

        this.logger = logger;

        this.logger.info("deviceHandle Initializing... LinkNum=" + linkNum);

        int count = 0;
        sessionHandle o;

        sessionlist.clear();

        for (int i = 0; i < linkNum; i++) {
            this.logger.info("Creating session [" + i + "].");
            o = new sessionHandle(this.logger);

            this.logger.info("session [" + i + "], LastError=" + o.getLastError());

            // A session that fails to connect is still kept in the list so the monitor can retry
            // it; construction fails only when none succeeded.
            if (o.getInstance(this.pmt, isLong) == 0) {
                count++;
            } else {
                this.logger.warn(String.format("Create Session[%s] failed,  %s", i, o.getLastError()));
            }
            sessionlist.add(o);

            this.logger.info("Session [" + i + "] create Complete.");
        }
        //No session could be created
        if (count <= 0) {
            this.logger.error("Create Sessions Failed.");
            canuse = false;
            throw new kitException("Create Sessions Failed.");
        } else {
            canuse = true;
            useCount = 0;
        }

        this.logger.info("Creating Daemon thread...");
        //Start monitoring
        Thread tSockCheck = new Thread(this, "DIAGNOSIS" + this.getClass().getSimpleName());
        tSockCheck.setDaemon(true);//Set as daemon thread
        tSockCheck.start();

        this.logger.info("Created Daemon thread.");

        this.logger.info("deviceHandle Initialized.");
    }

    /**
     * releases.
     */
    public synchronized void release() {
        released = true;
        for (int i = 0; i < sessionlist.size(); i++) {
            sessionlist.get(i).release();
        }

        try {
            finalize();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Get sessionhand object to use.
     *
     * @return sessionhand object.
     */
    public sessionHandle borrow() {

        //If the device is bad return null
        if (!canuse) {
            return null;
        }
        //The same object from being taken
        synchronized (this) {
            //Object not used
            for (int i = 0; i < linkNum; i++) {
                // Round robin starting at the slot after the last one handed out; with linkNum 4
                // and next 3 the order is 3, 0, 1, 2.
                int sessionNo = (next + i) % linkNum;
                if (sessionlist.get(sessionNo) != null && sessionlist.get(sessionNo).borrow()) {
                    useCount++;
                    next = sessionNo + 1;
                    return sessionlist.get(sessionNo);
                }
            }
        }
        //Object already used, create a new
        sessionHandle o = new sessionHandle(logger);
        if (o.getInstance(pmt, true) == 0) {
            o.borrow();
            synchronized (this) { useCount++; }
            return o;
        } else {
            logger.error("Cannot get a session.");
        }
        return null;
    }

    /**
     * Put sessionhand object to use.
     *
     * @param o sessionhand object.
     */
    public void repay(sessionHandle o) {
        o.repay();
        // useCount counts sessions currently out, including the extra ones.
        synchronized (this) { useCount--; }
        if (!sessionlist.contains(o)) {
            o.release();
        }
    }

    /**
     * Used to monitor the overall situation.
     */
    private void sessionSet() {

        int i = 0;
        sessionHandle s;
        while (!released) {
            s = sessionlist.get(i);
            if (s.socketTreat() == false) {
                logger.warn("Session[" + i + "] useable=[" + false + "]" + pmt.ip);
                faultCount += (faultCount < linkNum) ? 1 : 0;
            } else {
                // Each healthy check lowers faultCount by one, never below zero, so only failures
                // that outpace successes reach linkNum.
                faultCount -= (faultCount > 0) ? 1 : 0;
            }
            //Too many exceptions is caused by the device can not be used
            if (faultCount >= linkNum) {
                logger.warn("Device canuse=[" + false + "]" + pmt.ip);
                canuse = false;
            } else canuse = true;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            // One session per 500 ms; with linkNum 4 each session is checked every 2 seconds.
            i = (i + 1) % linkNum;
        }
    }

    //get connect information
    public String getIp() {
        return pmt.ip;
    }

    /**
     * These setters change the SocketParam shared with every session, so they affect later
     * connects, not sockets already open.
     */
    public void setIp(String ip) {
        this.pmt.ip = ip;
    }

    public int getPort() {
        return pmt.port;
    }

    public void setPort(int port) {
        this.pmt.port = port;
    }

    /**
     * Reads pmt.linkNum, not the pool size fixed at construction; setting it does not resize
     * sessionlist.
     */
    public int getLinkNum() {
        return pmt.linkNum;
    }

    public void setLinkNum(int linkNum) {
        this.pmt.linkNum = linkNum;
    }

    public int getTimeout() {
        return pmt.timeout;
    }

    public void setTimeout(int timeout) {
        this.pmt.timeout = timeout;
    }

    public void run() {
        sessionSet();
    }
}
