/*
 * Sends a command buffer to one of several configured hardware security module endpoints and
 * returns the checked reply, using the transport that the configured worktype selects. The
 * constructor reads the settings and builds one SocketParam per device. It then builds a pool of
 * deviceHandle sessions for worktype 1, opens one shared connection for worktype 2, or builds
 * nothing, so that each call opens and closes its own socket. TCP_CommHsm routes by worktype and
 * then by iFlg to an _A, _B or _C method. Each of these checks its arguments, calls
 * hsmBufferExchange, hsmtogo_long or hsmtogo_short, then checks the reply's command echo and
 * two-character status. The pooled path adds and strips msgHead and balances load by useCount,
 * while the other two paths frame each message with a two-byte length.
 */
package cn.com.torbenia.Communication.nowUse;

import cn.com.torbenia.Exceptions.kitException;
import cn.com.torbenia.Tools.configuration;
import cn.com.torbenia.Tools.taLogger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class HsmPool {
    /**
     * Header bytes placed in front of every pooled command and expected back at the start of every
     * pooled reply. They are fixed once in setParamters and never change afterwards.
     */
    private byte[] msgHead = null;
    /**
     * The character count of a configured header, or the headleng count of random letters when no
     * header is configured.
     */
    private int msghdLeng = 0;
    private configuration config;
    /**
     * Holds 0 or 1, derived in setParamters from the encodeType key and passed unchanged to every
     * session's sndAndRcvCMD call.
     */
    private int encodeType = 0;
    /**
     * A value of 1 selects the deviceHandle pool, 2 selects the single shared socketpool
     * connection, and any other value selects a new socket for each call. The constructor and
     * TCP_CommHsm both branch on this value.
     */
    private int workType = 0;
    /**
     * Session count for a device that has no linknumberN key of its own. setParamters overwrites
     * it from the linknumber key before any device is set up.
     */
    private int LINKNUM = 10;
    public static final String INFILE = "cacipher.ini";//配置文件名称
    public String CONFIGFILE = null;//配置文件路径

    private int deviceNum;                        //加密机配置数量
    /**
     * Default per-device timeout, used by any device that has no timeoutN key.
     */
    private int timeout = 0;

    /**
     * One entry per configured device. Index i holds the keys that end in i+1, so host1 and port1
     * land in hsmpmt[0].
     */
    private SocketParam[] hsmpmt;
    /**
     * Parallel to hsmpmt. An entry stays null when its deviceHandle could not be built, and
     * getMinConfig and hsmBufferExchange both test for null before using an entry.
     */
    private deviceHandle[] device;
    protected taLogger logger;

    /**
     * The one connection that hsmtogo_long uses in worktype 2. setConnets_A creates it, connected
     * to hsmpmt[0] only.
     */
    private Socket socketpool;

    /**
     * Size of each read chunk. A reply longer than this still arrives whole, because the read
     * loops keep appending chunks until the declared length is reached.
     */
    private int MAX_BUFFER_LEN = 10240;

    /**
     * Leaves logger, config and every array null, so the exchange methods can only run on an
     * instance built through the file-path constructor.
     */
    public HsmPool() {

    }

    /**
     * The logger is created first because every later step logs, and a failure here is wrapped and
     * rethrown. A null path loads cacipher.ini through defaultConfig. setParamters must run before
     * either connect step, since both read hsmpmt and deviceNum. Worktype values other than 1 and
     * 2 open nothing here.
     */
    public HsmPool(String filePath) throws Exception {
        try {
            logger = new taLogger(filePath, this.getClass().getSimpleName());
        } catch (Exception e) {
            throw new Exception("hsmPool Create Log Object Failed", e);
        }
        CONFIGFILE = filePath;
        if (filePath == null) config = defaultConfig();
        else {
            config = new configuration(filePath);
        }

        setParamters();//init param length,etc...
        if (workType == 1) {
            setConnects();
        } else if (workType == 2) {
            setConnets_A();
        }
    }

    private configuration defaultConfig() throws Exception {
        configuration cfg;
        // Looks for cacipher.ini at the classpath root. If it is absent, the bare file name goes
        // straight to configuration.
        URL url = getClass().getResource("/" + INFILE);
        if (url == null) cfg = new configuration(INFILE);
        else {
            String filename = url.getPath();
            URI inputfilename = null;
            try {
                // Passing the URL path through URI turns escapes such as %20 back into literal
                // characters before the file is opened.
                inputfilename = new URI(filename);
            } catch (URISyntaxException e1) {
                e1.printStackTrace();
            }
            try {
                // If the URI could not be built, inputfilename is still null here. The call on it
                // then throws inside this try, and the catch falls back to the bare file name.
                cfg = new configuration(inputfilename.getPath());
            } catch (Exception ex) {
                cfg = new configuration(INFILE);
            }
        }
        return cfg;

    }

    /*****************************************************************************
     函 数 名  : TCP_CommHsm
     功能描述  : TCP_CommHsm接口，和服务器进行数据交互，按worktype选择通讯方式
     输入参数  : int iFlg  [0:输入、输出数据为字符串形式，1：输入、输出数据为字节数组形式，其它：不处理数据]
                 byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据
     *****************************************************************************/
    public int TCP_CommHsm(int iFlg, byte[] inbuff, ArrayList<byte[]> ReData) {
        // ReData is cleared before dispatch, so it never keeps an earlier reply. The result is 0
        // on success, a 0x00xxxxxx code from the layer that failed, or the device's own two-digit
        // status read as a decimal number.
        logger.info("TCP_CommHsm starting...");
        int iReValue = 0;
        ReData.clear();
        switch (workType) {
            case 1:
                iReValue = TCP_LongLoadBalanceCommHsm(iFlg, inbuff, ReData);
                break;
            case 2:
                iReValue = TCP_LongCommHsm(iFlg, inbuff, ReData);
                break;
            default:
                iReValue = TCP_ShortCommHsm(iFlg, inbuff, ReData);
        }
        logger.info("TCP_CommHsm complete.");
        return iReValue;
    }

    /*****************************************************************************
     函 数 名  : TCP_LongLoadBalanceCommHsm
     功能描述  : TCP_Long接口，和服务器进行数据交互，保持TCP连接，不进行预处理

     输入参数  : int iFlg  [0:输入、输出数据为字符串形式，1：输入、输出数据为字节数组形式，其它：不处理数据]
                 byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    private int TCP_LongLoadBalanceCommHsm(int iFlg, byte[] inbuff, ArrayList<byte[]> ReData) {
        // iFlg 0 returns the whole reply, four-byte prefix included, and iFlg 1 returns only the
        // bytes after that prefix. Any other value returns the whole reply without looking at its
        // status.
        logger.info("TCP_LongLoadBalanceCommHsm starting...");
        int iReValue = 0;
        switch (iFlg) {
            case 0:
                iReValue = TCP_LongLoadBalanceCommHsm_A(inbuff, ReData);
                break;
            case 1:
                iReValue = TCP_LongLoadBalanceCommHsm_B(inbuff, ReData);
                break;
            default:
                iReValue = TCP_LongLoadBalanceCommHsm_C(inbuff, ReData);
        }
        logger.info("TCP_LongLoadBalanceCommHsm complete.");
        return iReValue;
    }

    /*****************************************************************************
     函 数 名  : TCP_LongLoadBalanceCommHsm_A
     功能描述  : TCP_LongLoadBalanceCommHsm_A接口，和服务器进行数据交互，保持TCP连接，不进行预处理
                 输入、输出数据为字符串形式数据

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    private int TCP_LongLoadBalanceCommHsm_A(byte[] inbuff, ArrayList<byte[]> ReData) {
        logger.info("TCP_LongLoadBalanceCommHsm_A starting...");
        byte[] bReData = null;
        ArrayList<byte[]> outData = new ArrayList<byte[]>();
        byte[] b_BackData;
        byte[] b_ReCode;
        int ReCode;
        int iReValue = 0;

        // Two bytes is the minimum because bytes 0 and 1 of the request are compared later with
        // the first two bytes of the reply.
        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00740000 - Input buffer is null or its length is invalid.");
            return 0x00740000;
        }

        if (ReData == null) {
            logger.error("0x00740001 - Output buffer is null.");
            return 0x00740001;
        }

        // hsmBufferExchange has already stripped msgHead, so index 0 of the reply holds the
        // response code.
        iReValue = hsmBufferExchange(inbuff, outData);

        if (iReValue != 0) return iReValue;

        // Four bytes cover the two-byte response code plus the two-character status read below.
        if (outData == null || outData.size() < 1 || outData.get(0).length < 4) {
            logger.error("0x00740002 -  recv data length is invalid.");
            return 0x00740002;
        }

        bReData = outData.get(0);
        // The reply's first byte must equal the request's first byte, and its second byte must be
        // one higher. For a request starting "NC", the reply must start "ND".
        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00740003 - Packet error.");
            return 0x00740003;
        }

        b_BackData = new byte[bReData.length];
        b_ReCode = new byte[2];
        System.arraycopy(bReData, 2, b_ReCode, 0, 2);

        // Status "00" means success. The reply is copied whole into a new array, prefix included.
        if (bReData[2] == '0' && bReData[3] == '0') {
            System.arraycopy(bReData, 0, b_BackData, 0, bReData.length);
            ReData.clear();
            ReData.add(b_BackData);
        } else {
            String sReCode = new String(b_ReCode);
            // Any other status is parsed as a decimal number and returned, so "15" returns 15 and
            // nothing is added to ReData. A status that is not two decimal digits makes parseInt
            // throw NumberFormatException out of this method.
            ReCode = Integer.parseInt(sReCode);
            return ReCode;
        }
        logger.info("TCP_LongLoadBalanceCommHsm_A complete.");
        return iReValue;
    }

    /*****************************************************************************
     函 数 名  : TCP_LongLoadBalanceCommHsm_B
     功能描述  : TCP_LongLoadBalanceCommHsm_B接口，和服务器进行数据交互，保持TCP连接，不进行预处理
                 输入、输出数据为字节数组形式

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    private int TCP_LongLoadBalanceCommHsm_B(byte[] inbuff, ArrayList<byte[]> ReData) {
        // Runs the same checks as _A, but on success the caller receives only the payload that
        // follows the four-byte prefix.
        logger.info("TCP_LongLoadBalanceCommHsm_B starting...");
        byte[] bReData = null;
        ArrayList<byte[]> outData = new ArrayList<byte[]>();
        byte[] b_BackData;
        byte[] b_ReCode;
        int iReDataLen;
        int ReCode;
        int iReValue = 0;

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00750000 - Input buffer length is invalid");
            return 0x00750000;
        }

        if (ReData == null) {
            logger.error("0x00750001 - Output buffer is null.");
            return 0x00750001;
        }

        iReValue = hsmBufferExchange(inbuff, outData);

        if (iReValue != 0) return iReValue;

        if (outData == null || outData.size() < 1 || outData.get(0).length < 4) {
            logger.error("0x00750002 - recv data length is invalid.");
            return 0x00750002;
        }
        bReData = outData.get(0);
        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00750003 - Packet error");
            return 0x00750003;
        }

        iReDataLen = bReData.length;
        // A reply of exactly four bytes is allowed and yields an empty payload. A 10-byte reply
        // "ND00" plus six data bytes yields those six bytes.
        b_BackData = new byte[iReDataLen - 4];
        b_ReCode = new byte[2];
        System.arraycopy(bReData, 2, b_ReCode, 0, 2);

        if (bReData[2] == '0' && bReData[3] == '0') {
            System.arraycopy(bReData, 4, b_BackData, 0, iReDataLen - 4);
            ReData.clear();
            ReData.add(b_BackData);
        } else {
            String sReCode = new String(b_ReCode);
            ReCode = Integer.parseInt(sReCode);
            return ReCode;
        }
        logger.info("TCP_LongLoadBalanceCommHsm_B complete.");
        return 0;
    }

    /*****************************************************************************
     函 数 名  : TCP_LongLoadBalanceCommHsm_C
     功能描述  : TCP_LongLoadBalanceCommHsm_C接口，和服务器进行数据交互，保持TCP连接，不进行预处理
                 不处理数据

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    private int TCP_LongLoadBalanceCommHsm_C(byte[] inbuff, ArrayList<byte[]> ReData) {
        // Only the response-code echo is checked. The reply needs just two bytes and is returned
        // whole, whatever its status says.
        logger.info("TCP_LongLoadBalanceCommHsm_C starting...");
        byte[] bReData = null;
        ArrayList<byte[]> outData = new ArrayList<byte[]>();
        byte[] b_BackData;
        int iReDataLen;
        int iReValue = 0;

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00760000 - Input buffer is null or lenth is invalid.");
            return 0x00760000;
        }
        if (ReData == null) {
            logger.error("0x00760001 - Output buffer is null.");
            return 0x00760001;
        }

        iReValue = hsmBufferExchange(inbuff, outData);

        if (iReValue != 0) return iReValue;

        if (outData == null || outData.size() < 1 || outData.get(0).length < 2) {
            logger.error("0x00760002 - recv data is null or its length is invalid.");
            return 0x00760002;
        }

        bReData = outData.get(0);
        iReDataLen = bReData.length;
        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00760003 - Packet error");
            return 0x00760003;
        }
        b_BackData = new byte[iReDataLen];
        System.arraycopy(bReData, 0, b_BackData, 0, iReDataLen);
        ReData.clear();
        ReData.add(b_BackData);
        logger.info("TCP_LongLoadBalanceCommHsm_C complete.");
        return 0;
    }


    //初始化长连接
    private void setConnets_A() throws Exception {
        // Connects to the first configured device only. While socketpool is already set, a second
        // call does nothing. A nonzero connect result aborts construction with an exception.
        logger.info("setConnets_A starting...");
        int iReValue = 0;
        if (socketpool == null) {
            socketpool = new Socket(CONFIGFILE);
            iReValue = socketpool.connect(hsmpmt[0]);
            if (iReValue != 0)
                throw new Exception("connect error!");
        }
        logger.info("setConnets_A complete.");
    }

    /*****************************************************************************
     函 数 名  : TCP_ShortCommHsm
     功能描述  : TCP_ShortCommHsm接口，和服务器进行数据交互，不保存TCP连接，在此处对数据进行处理

     输入参数  : int iFlg  [0:输入、输出数据为字符串形式，1：输入、输出数据为字节数组形式，2：不处理数据]
                 byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    private int TCP_ShortCommHsm(int iFlg, byte[] inbuff, ArrayList<byte[]> ReData) {
        // Uses the same iFlg split as the pooled path. Each call builds, uses and closes its own
        // socket through hsmtogo_short, and no msgHead is added.
        logger.info("TCP_ShortCommHsm starting...");
        int iReValue = 0;
        switch (iFlg) {
            case 0:
                iReValue = TCP_ShortCommHsm_A(inbuff, ReData);
                break;
            case 1:
                iReValue = TCP_ShortCommHsm_B(inbuff, ReData);
                break;
            default:
                iReValue = TCP_ShortCommHsm_C(inbuff, ReData);
        }
        logger.info("TCP_ShortCommHsm complete.");
        return iReValue;
    }

    /*****************************************************************************
     函 数 名  : TCP_ShortCommHsm_A
     功能描述  : TCP_ShortCommHsm_A接口，和服务器进行数据交互，不保存TCP连接，在此处对数据进行处理
                 输入、输出数据为字符串形式

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    public int TCP_ShortCommHsm_A(byte[] inbuff, ArrayList<byte[]> ReData) {
        // Public, so it repeats the argument checks itself. On status "00" it returns the whole
        // reply, prefix included. Otherwise it returns the parsed two-digit status.
        logger.info("TCP_ShortCommHsm_A starting.");
        int iReValue = 0;
        byte[] bReData = null;
        ArrayList<byte[]> oOutData = new ArrayList<byte[]>();
        byte[] b_ReCode = null;

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00410000 - Input buffer is null or its length is invalid.");
            return 0x00410000;
        }

        if (ReData == null) {
            logger.error("0x00410001 - Output buffer is null.");
            return 0x00410001;
        }

        iReValue = hsmtogo_short(inbuff, oOutData);
        if (iReValue != 0)
            return iReValue;

        if (oOutData == null || oOutData.size() < 1 || oOutData.get(0).length < 4) {
            logger.error("0x00310002 - Received data is empty or incorrect length.");
            return 0x00310002;
        }

        bReData = oOutData.get(0);

        // The reply must echo the request's first byte and carry the request's second byte plus
        // one.
        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00410003 - Packet error.");
            return 0x00410003;
        }

        b_ReCode = new byte[2];
        System.arraycopy(bReData, 2, b_ReCode, 0, 2);
        if (bReData[2] == '0' && bReData[3] == '0') {
            ReData.clear();
            ReData.add(bReData);
        } else {
            String sReCode = new String(b_ReCode);
            // A non-"00" status becomes the return value, for example "27" gives 27. Nothing is
            // added to ReData on this path.
            int ReCode = Integer.parseInt(sReCode);
            return ReCode;
        }
        logger.info("TCP_ShortCommHsm_A complete.");
        return 0;
    }

    /*****************************************************************************
     函 数 名  : TCP_ShortCommHsm_B
     功能描述  : TCP_ShortCommHsm_B接口，和服务器进行数据交互，不保存TCP连接，不处理
                 输入、输出数据为字节数组形式

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    public int TCP_ShortCommHsm_B(byte[] inbuff, ArrayList<byte[]> ReData) {
        // Public counterpart of the pooled _B. On status "00" it returns only the bytes after the
        // four-byte prefix. Otherwise it returns the parsed status.
        logger.info("TCP_ShortCommHsm_B starting...");
        int iReValue = 0;
        byte[] bReData = null;
        ArrayList<byte[]> oOutData = new ArrayList<byte[]>();
        int iReDataLen;
        byte[] b_BackData;
        byte[] b_ReCode;
        int ReCode;

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00420000 - Input buffer is null or its length is invalid.");
            return 0x00420000;
        }

        if (ReData == null) {
            logger.error("0x00420001 - Output buffer is null");
            return 0x00420001;
        }

        iReValue = hsmtogo_short(inbuff, oOutData);
        if (iReValue != 0)
            return iReValue;

        if (oOutData == null || oOutData.size() < 1 || oOutData.get(0).length < 4) {
            logger.error("0x00420002 - Received data is empty or incorrect length.");
            return 0x00420002;
        }

        bReData = oOutData.get(0);
        iReDataLen = bReData.length;

        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00420003 - Packet error.");
            return 0x00420003;
        }

        // For a 12-byte reply, an 8-byte payload array is made, and bytes 4 to 11 are copied into
        // it once the status is "00".
        b_BackData = new byte[iReDataLen - 4];
        b_ReCode = new byte[2];
        System.arraycopy(bReData, 2, b_ReCode, 0, 2);
        if (bReData[2] == '0' && bReData[3] == '0') {
            System.arraycopy(bReData, 4, b_BackData, 0, iReDataLen - 4);
            ReData.clear();
            ReData.add(b_BackData);
        } else {
            String sReCode = new String(b_ReCode);
            ReCode = Integer.parseInt(sReCode);
            return ReCode;
        }
        logger.info("TCP_ShortCommHsm_B complete.");
        return 0;
    }

    /*****************************************************************************
     函 数 名  : TCP_ShortCommHsm_C
     功能描述  : TCP_ShortCommHsm_C接口，和服务器进行数据交互，不保存TCP连接，不处理
                 字节数组形式数据，不处理

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    public int TCP_ShortCommHsm_C(byte[] inbuff, ArrayList<byte[]> ReData) {
        // Checks only the two-byte echo, then hands the reply back whatever its status.
        logger.info("TCP_ShortCommHsm_C starting...");
        int iReValue = 0;
        byte[] bReData = null;
        ArrayList<byte[]> oOutData = new ArrayList<byte[]>();

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00430000 - Input buffer is null or its length is invalid.");
            return 0x00430000;
        }
        if (ReData == null) {
            logger.error("0x00430001 - Output buffer is null.");
            return 0x00430001;
        }
        iReValue = hsmtogo_short(inbuff, oOutData);
        if (iReValue != 0)
            return iReValue;

        if (oOutData == null || oOutData.size() < 1 || oOutData.get(0).length < 2) {
            logger.error("0x00430002 - Received data is empty or incorrect length.");
            return 0x00430002;
        }
        bReData = oOutData.get(0);
        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00430003 - Packet error.");
            return 0x00430003;
        }
        ReData.clear();
        ReData.add(bReData);
        logger.info("TCP_ShortCommHsm_C complete.");
        return 0;
    }

    /*****************************************************************************
     函 数 名  : hsmtogo_short
     功能描述  : 建立短连接，发送消息，并获取返回数据，完成后断开连接

     输入参数  : byte[] inbuff   输入数据
     输出参数  : ArrayList<byte[]> OutData  输出数据


     *****************************************************************************/
    private int hsmtogo_short(byte[] inbuff, ArrayList<byte[]> OutData) {
        // Builds a socket from CONFIGFILE, connects to hsmpmt[0], sends one framed message, reads
        // one framed reply, and disconnects. Once connect has succeeded, every success and error
        // path calls disconnect. The result is 0 or the disconnect code on success, and otherwise
        // a 0x0061xxxx code.
        logger.info("hsmtogo_short starting...");
        int iReValue = 0;
        Socket sock = null;
        byte[] bReadBuffer = null;

        DataInputStream input = null;

        byte[] bTmpReadBuffer;
        int iReadBufferLen;
        int iTmpReadBufferLen;

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00610001 - Input buffer is null or its length is invalid.");
            return 0x00610001;
        }

        if (OutData == null) {
            logger.error("0x00610002 - Output buffer is null.");
            return 0x00610002;
        }

        try {
            sock = new Socket(CONFIGFILE);
        } catch (Exception ex) {
            if (sock != null) {
                iReValue = sock.disConnect();
                if (iReValue != 0)
                    return iReValue;
            }
            logger.error("0x00610003 - Creat socket is failed.");
            return 0x00610003;
        }

        // A nonzero connect result is passed straight to the caller.
        iReValue = sock.connect(hsmpmt[0]);
        if (iReValue != 0) {
            return iReValue;
        }

        byte[] bSendBuf = null;
        // The frame is a two-byte big-endian length followed by the data. A 300-byte command is
        // sent as 0x01 0x2C and then the 300 bytes.
        bSendBuf = new byte[inbuff.length + 2];
        bSendBuf[0] = (byte) (inbuff.length / 256);
        bSendBuf[1] = (byte) (inbuff.length % 256);
        System.arraycopy(inbuff, 0, bSendBuf, 2, inbuff.length);
        try {
            // send returns the stream that the reply is read from. On any send failure the socket
            // is disconnected first, and if that disconnect fails, its code replaces the send
            // error code.
            input = sock.send(bSendBuf);
        } catch (SocketException ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610004 - Throws SocketException when sending data");
            return 0x00610004;
        } catch (UnsupportedEncodingException ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610005 - Throws UnsupportedEncodingException when sending data");
            return 0x00610005;
        } catch (EOFException ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610006 - Throws EOFException when sending data");
            return 0x00610006;
        } catch (IOException ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610007 - Throws IOException when sending data");
            return 0x00610007;
        } catch (Exception ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610008 - Throws Exception when sending data");
            return 0x00610008;
        }

        bTmpReadBuffer = new byte[MAX_BUFFER_LEN];
        iReadBufferLen = 0;
        iTmpReadBufferLen = 0;

        try {
            // The total starts at 0, so a read that returns -1 leaves it at -1, and the next check
            // catches that case.
            iTmpReadBufferLen += input.read(bTmpReadBuffer);
            if (iTmpReadBufferLen == -1) {
                logger.error("0x00610009 - Data is not read.");
                sock.disConnect();
                return 0x00610009;
            }
            // Fewer than two bytes means the length header itself is incomplete.
            if (iTmpReadBufferLen < 2) {
                logger.error("0x00610011 - Length of the received data is invalid.");
                sock.disConnect();
                return 0x00610011;
            }
            // A 0xFF in either length byte is treated as a timeout signal from load-balancing
            // software, not as a length.
            if ((bTmpReadBuffer[0] & 0xff) == 0xFF || (bTmpReadBuffer[1] & 0xff) == 0xFF) {
                logger.error("0x006100010 - Load-balancing software communications timeout.");
                sock.disConnect();
                return 0x006100010;
            }

            // The reply body length is big-endian. Bytes 0x13 0x88 give 19*256+136 = 5000.
            iReadBufferLen = (bTmpReadBuffer[0] & 0xff) * 256 + (bTmpReadBuffer[1] & 0xff);
            if (iTmpReadBufferLen - 2 > iReadBufferLen) {
                logger.error("0x00610011 - Length of the received data is invalid.");
                sock.disConnect();
                return 0x00610011;
            }
            // The body array is sized to the declared length, and the first read's bytes after the
            // two-byte header are copied in.
            bReadBuffer = new byte[iReadBufferLen];
            System.arraycopy(bTmpReadBuffer, 2, bReadBuffer, 0, iTmpReadBufferLen - 2);

            if (iTmpReadBufferLen - 2 == iReadBufferLen) {
                ;
            } else {
                // With a declared length of 5000 and a first read of 1026 bytes, the body holds
                // 1024 bytes. Further reads are appended at offset iTmpReadBufferLen-2 until all
                // 5000 are in. End of stream in the middle of the body becomes an EOFException,
                // handled by the catch below.
                while (true) {
                    // 追加本次读取的数据
                    int iReadLen = input.read(bTmpReadBuffer);
                    if (iReadLen < 0) {
                        throw new EOFException();
                    }
                    // A read that would run past the declared length fails before the copy, so
                    // bReadBuffer is never written beyond its size.
                    if (iTmpReadBufferLen - 2 + iReadLen > iReadBufferLen) {
                        logger.error("0x00610012 - Length of the received data is invalid.");
                        sock.disConnect();
                        return 0x00610012;
                    }
                    System.arraycopy(bTmpReadBuffer, 0, bReadBuffer, iTmpReadBufferLen - 2, iReadLen);
                    iTmpReadBufferLen += iReadLen;
                    if (iTmpReadBufferLen - 2 == iReadBufferLen) {
                        break;
                    } else {
                        if (iTmpReadBufferLen - 2 > iReadBufferLen) {
                            logger.error("0x00610012 - Length of the received data is invalid.");
                            sock.disConnect();
                            return 0x00610012;
                        }
                        continue;
                    }
                }
            }
        } catch (SocketException ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610013 - Throws SocketException when receiving data");
            return 0x00610013;
        } catch (UnsupportedEncodingException ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610014 - Throws UnsupportedEncodingException when receiving data");
            return 0x00610014;
        } catch (EOFException ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610015 - Throws EOFException when receiving data");
            return 0x00610015;
        } catch (IOException ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610016 - Throws IOException when receiving data");
            return 0x00610016;
        } catch (Exception ex) {
            iReValue = sock.disConnect();
            if (iReValue != 0)
                return iReValue;
            logger.error("0x00610017 - Throws Exception when receiving data");
            return 0x00610017;
        }

        // The caller receives the body only, without the two-byte length header.
        OutData.clear();
        OutData.add(bReadBuffer);
        iReValue = sock.disConnect();
        logger.info("hsmtogo_short complete.");
        return iReValue;
    }

    /**
     * Worktype 2 counterpart of the iFlg split. All three branches go through hsmtogo_long on the
     * shared connection.
     */
    private int TCP_LongCommHsm(int iFlg, byte[] inbuff, ArrayList<byte[]> ReData) {
        logger.info("TCP_LongCommHsm start...");
        int iReValue = 0;
        switch (iFlg) {
            case 0:
                iReValue = TCP_LongCommHsm_A(inbuff, ReData);
                break;
            case 1:
                iReValue = TCP_LongCommHsm_B(inbuff, ReData);
                break;
            default:
                iReValue = TCP_LongCommHsm_C(inbuff, ReData);
        }
        logger.info("TCP_LongCommHsm complete.");
        return iReValue;
    }

    /*****************************************************************************
     函 数 名  : TCP_LongCommHsm_A
     功能描述  : TCP_LongCommHsm_A接口，和服务器进行数据交互，保持TCP连接，不进行预处理
                 输入、输出数据为字符串形式

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    public int TCP_LongCommHsm_A(byte[] inbuff, ArrayList<byte[]> ReData) {
        // Same echo and status rules as TCP_ShortCommHsm_A, but over the shared connection.
        // Returns the whole reply on "00" and the parsed status otherwise.
        logger.info("TCP_LongCommHsm_A start...");
        int iReValue = 0;
        byte[] bReData = null;
        ArrayList<byte[]> oOutData = new ArrayList<byte[]>();
        byte[] b_ReCode;
        int ReCode;

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00310000 - Input buffer is null or its length is invalid.");
            return 0x00310000;
        }

        if (ReData == null) {
            logger.error("0x00310001 - Output buffer is null.");
            return 0x00310001;
        }

        iReValue = hsmtogo_long(inbuff, oOutData);
        if (iReValue != 0)
            return iReValue;

        if (oOutData == null || oOutData.size() < 1 || oOutData.get(0).length < 4) {
            logger.error("0x00310002 - Received data is empty or incorrect length.");
            return 0x00310002;
        }

        bReData = oOutData.get(0);

        // The reply must repeat the request's first byte and raise its second byte by one.
        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00310003 - Packet error.");
            return 0x00310003;
        }

        b_ReCode = new byte[2];
        System.arraycopy(bReData, 2, b_ReCode, 0, 2);

        if (bReData[2] == '0' && bReData[3] == '0') {
            ReData.clear();
            ReData.add(bReData);
        } else {
            String sReCode = new String(b_ReCode);
            ReCode = Integer.parseInt(sReCode);
            return ReCode;
        }
        logger.info("TCP_LongCommHsm_A complete.");
        return 0;
    }

    /*****************************************************************************
     函 数 名  : TCP_LongCommHsm_B
     功能描述  : TCP_LongCommHsm_B接口，和服务器进行数据交互，保持TCP连接，不进行预处理
                 输入、输出数据为字节数组形式

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    public int TCP_LongCommHsm_B(byte[] inbuff, ArrayList<byte[]> ReData) {
        // Returns only the bytes after the four-byte prefix, on status "00".
        logger.info("TCP_LongCommHsm_B starting...");
        int iReValue = 0;
        byte[] bReData = null;
        ArrayList<byte[]> oOutData = new ArrayList<byte[]>();
        byte[] b_BackData;
        byte[] b_ReCode;
        int iReDataLen;
        int ReCode;

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00320000 - Input buffer is null or its length is invalid.");
            return 0x00320000;
        }

        if (ReData == null) {
            logger.error("0x00320001 - Output buffer is null.");
            return 0x00320001;
        }

        iReValue = hsmtogo_long(inbuff, oOutData);
        if (iReValue != 0)
            return iReValue;

        if (oOutData == null || oOutData.size() < 1 || oOutData.get(0).length < 4) {
            logger.error("0x00320002 - Received data is empty or incorrect length.");
            return 0x00320002;
        }

        bReData = oOutData.get(0);
        iReDataLen = bReData.length;

        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00320003 - Packet error.");
            return 0x00320003;
        }

        // A four-byte reply yields an empty payload array.
        b_BackData = new byte[iReDataLen - 4];
        b_ReCode = new byte[2];
        System.arraycopy(bReData, 2, b_ReCode, 0, 2);

        if (bReData[2] == '0' && bReData[3] == '0') {
            System.arraycopy(bReData, 4, b_BackData, 0, iReDataLen - 4);
            ReData.clear();
            ReData.add(b_BackData);
        } else {
            String sReCode = new String(b_ReCode);
            ReCode = Integer.parseInt(sReCode);
            return ReCode;
        }
        logger.info("TCP_LongCommHsm_B complete.");
        return 0;
    }

    /*****************************************************************************
     函 数 名  : TCP_LongCommHsm_C
     功能描述  : TCP_LongCommHsm_C接口，和服务器进行数据交互，保持TCP连接，不处理
                 字节数组形式数据，不处理

     输入参数  : byte[]  inbuff   输入数据
     输出参数  : ArrayList<byte[]> ReData  返回数据

     *****************************************************************************/
    public int TCP_LongCommHsm_C(byte[] inbuff, ArrayList<byte[]> ReData) {
        // Checks only the two-byte echo, so failing statuses also reach the caller in ReData.
        logger.info("TCP_LongCommHsm_C starting...");
        int iReValue = 0;
        byte[] bReData = null;
        ArrayList<byte[]> oOutData = new ArrayList<byte[]>();

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00330000 - Input buffe is null or its length is invalid.");
            return 0x00330000;
        }

        if (ReData == null) {
            logger.error("0x00330001 - Output buffer is null.");
            return 0x00330001;
        }

        iReValue = hsmtogo_long(inbuff, oOutData);
        if (iReValue != 0)
            return iReValue;

        if (oOutData == null || oOutData.size() < 1 || oOutData.get(0).length < 2) {
            logger.error("0x00330002 - Received data is empty or incorrect length.");
            return 0x00330002;
        }
        bReData = oOutData.get(0);

        if (bReData[0] != inbuff[0] || bReData[1] != inbuff[1] + 1) {
            logger.error("0x00330003 - Packet error.");
            return 0x00330003;
        }
        ReData.clear();
        ReData.add(bReData);
        logger.info("TCP_LongCommHsm_C complete.");
        return 0;
    }

    /*****************************************************************************
     函 数 名  : hsmtogo_long
     功能描述  : 保存TCP连接，发送消息，并获取返回数据

     输入参数  : byte[] inbuff   输入数据
     输出参数  : ArrayList<byte[]> OutData  输出数据


     *****************************************************************************/
    synchronized private int hsmtogo_long(byte[] inbuff, ArrayList<byte[]> OutData) {
        // synchronized so that each request's reply is fully read before another request is
        // written to the shared socketpool. Framing and the read loop match hsmtogo_short. On any
        // error the connection is left as it is, and nothing here reconnects.
        logger.info("hsmtogo_long starting...");
        byte[] bReadBuffer = null;
        DataInputStream input = null;
        byte[] bTmpReadBuffer;
        int iReadBufferLen;
        int iTmpReadBufferLen;

        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00510001 - Input buffer is null or its length is invalid.");
            return 0x00510001;
        }
        if (OutData == null) {
            logger.error("0x00510002 - Output buffer is null.");
            return 0x00510002;
        }

        //发送
        byte[] bSendBuf = null;
        bSendBuf = new byte[inbuff.length + 2];
        bSendBuf[0] = (byte) (inbuff.length / 256);
        bSendBuf[1] = (byte) (inbuff.length % 256);
        System.arraycopy(inbuff, 0, bSendBuf, 2, inbuff.length);
        try {
            // socketpool is set only by setConnets_A, which the constructor runs for worktype 2.
            input = socketpool.send(bSendBuf);
        } catch (SocketException ex) {
            logger.error("0x00510003 - Throws SocketException when sending data");
            return 0x00510003;
        } catch (UnsupportedEncodingException ex) {
            logger.error("0x00510004 - Throws UnsupportedEncodingException when sending data");
            return 0x00510004;
        } catch (EOFException ex) {
            logger.error("0x00510005 - Throws EOFException when sending data");
            return 0x00510005;
        } catch (IOException ex) {
            logger.error("0x00510006 - Throws IOException when sending data");
            return 0x00510006;
        } catch (Exception ex) {
            logger.error("0x00510007 - Throws Exception when sending data");
            return 0x00510007;
        }

        //read

        bTmpReadBuffer = new byte[MAX_BUFFER_LEN];
        iReadBufferLen = 0;
        iTmpReadBufferLen = 0;

        try {
            // The total starts at 0, so a -1 from read shows up as -1 in the check below.
            iTmpReadBufferLen += input.read(bTmpReadBuffer);
            if (iTmpReadBufferLen == -1) {
                logger.error("0x00610008 - Data is not read.");
                return 0x00610008;
            }
            if (iTmpReadBufferLen < 2) {
                logger.error("0x00610010 - Length of the received data is invalid.");
                return 0x00610010;
            }
            if ((bTmpReadBuffer[0] & 0xff) == 0xFF || (bTmpReadBuffer[1] & 0xff) == 0xFF) {
                logger.error("0x006100009 - Load-balancing software communications timeout.");
                return 0x006100009;
            }
            // Big-endian body length taken from the two header bytes, for example 0x00 0x40 gives
            // 64.
            iReadBufferLen = (bTmpReadBuffer[0] & 0xff) * 256 + (bTmpReadBuffer[1] & 0xff);
            if (iTmpReadBufferLen - 2 > iReadBufferLen) {
                logger.error("0x00610010 - Length of the received data is invalid.");
                return 0x00610010;
            }
            bReadBuffer = new byte[iReadBufferLen];
            System.arraycopy(bTmpReadBuffer, 2, bReadBuffer, 0, iTmpReadBufferLen - 2);

            if (iTmpReadBufferLen - 2 == iReadBufferLen) {
                ;
            } else {
                // Appends further chunks until the declared body length has arrived. An early end
                // of stream is thrown as EOFException and mapped by the catch below.
                while (true) {
                    // 追加本次读取的数据
                    int iReadLen = input.read(bTmpReadBuffer);
                    if (iReadLen < 0) {
                        throw new EOFException();
                    }
                    if (iTmpReadBufferLen - 2 + iReadLen > iReadBufferLen) {
                        logger.error("0x00610011 - Length of the received data is invalid.");
                        return 0x00610011;
                    }
                    System.arraycopy(bTmpReadBuffer, 0, bReadBuffer, iTmpReadBufferLen - 2, iReadLen);
                    iTmpReadBufferLen += iReadLen;
                    if (iTmpReadBufferLen - 2 == iReadBufferLen) {
                        break;
                    } else {
                        if (iTmpReadBufferLen - 2 > iReadBufferLen) {
                            logger.error("0x00610011 - Length of the received data is invalid.");
                            return 0x00610011;
                        }
                        continue;
                    }
                }
            }
        } catch (SocketException ex) {
            logger.error("0x00510012 - Throws SocketException when receiving data");
            return 0x00510012;
        } catch (UnsupportedEncodingException ex) {
            logger.error("0x00510013 - Throws UnsupportedEncodingException when receiving data");
            return 0x00510013;
        } catch (EOFException ex) {
            logger.error("0x00510014 - Throws EOFException when receiving data");
            return 0x00510014;
        } catch (IOException ex) {
            logger.error("0x00510015 - Throws IOException when receiving data");
            return 0x00510015;
        } catch (Exception ex) {
            logger.error("0x00510016 - Throws Exception when receiving data");
            return 0x00510016;
        }

        // The body replaces anything already in OutData, without its length header.
        OutData.clear();
        OutData.add(bReadBuffer);
        logger.info("hsmtogo_long complete.");
        return 0;
    }

    //按配置为每台加密机建立连接池
    private void setConnects() throws Exception {
        // Builds one deviceHandle per device, with that device's session count. A device that
        // throws kitException is logged and left null, and start-up goes on. The constructor fails
        // only when every device has failed, and with hsmnumber 0 the check 0 >= 0 also throws.
        device = new deviceHandle[deviceNum];
        int faultCount = 0;
        logger.info("setConnects starting...");
        logger.info("Count of Device=" + deviceNum + ", Sizeof device=" + device.length);
        for (int i = 0; i < deviceNum; i++) {
            logger.info("Device[" + i + "] LinkNum=" + hsmpmt[i].getLinkNum());
            try {
                // setConnects runs only for worktype 1, so workType % 2 == 1 is true whenever it
                // reaches this point.
                device[i] = new deviceHandle(hsmpmt[i].getLinkNum(), hsmpmt[i], (workType % 2) == 1, logger);
            } catch (kitException e) {
                logger.error("Device[" + i + "] Failed," + e.getMessage());
                faultCount++;
                continue;
            }
        }
        if (faultCount >= deviceNum) {
            logger.error("Initialize Device all Failed.");
            throw new kitException("Initialize Device all Failed.");
        }
        logger.info("setConnects complete.");
    }

    private void setParamters() {
        logger.info("setParamters starting...");
        //每台加密机的默认连接数
        LINKNUM = Integer.parseInt(config.getValue("linknumber", null));
        deviceNum = Integer.parseInt(config.getValue("hsmnumber", null));
        workType = Integer.parseInt(config.getValue("worktype", null));
        timeout = Integer.parseInt(config.getValue("timeout", null));
        String encodeType = config.getValue("encodeType", "ascii");
        encodeType = encodeType.toLowerCase();
        // The value is lowercased first. "EBCDIC" contains "ebc" and gives 1, "ascii" gives 0, and
        // any value containing the digit 1, such as "10", also gives 1.
        if (encodeType.indexOf("ebc") < 0 && encodeType.indexOf("1") < 0) {
            this.encodeType = 0;
        } else this.encodeType = 1;
        // Without a configured header, a header of headleng random ASCII letters is made once here
        // and kept for the life of the pool. With a configured header, its text is the header.
        String strmsghd = config.getValue("header", null);
        if (strmsghd == null) {
            msghdLeng = Integer.parseInt(config.getValue("headleng", "0"));
            msgHead = new byte[msghdLeng];
            byte[] table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".getBytes();
            byte[] indexs = new byte[msghdLeng];
            Random r = new Random();
            r.nextBytes(indexs);
            for (int i = 0; i < msghdLeng; i++) {
                // Each random byte, taken as 0 to 255, is reduced modulo 52 to pick a letter. The
                // byte -3 becomes 253, which leaves 45, the letter 't'.
                msgHead[i] = table[(indexs[i] & 0xff) % table.length];
            }
        } else {
            msghdLeng = strmsghd.length();
            // msghdLeng counts characters, while msgHead holds the encoded bytes. The exchange
            // code works from msgHead.length.
            msgHead = strmsghd.getBytes();
        }


        hsmpmt = new SocketParam[deviceNum];
        for (int i = 0; i < deviceNum; i++) {
            hsmpmt[i] = new SocketParam();
            // Per-device keys use a 1-based suffix. linknumberN and timeoutN fall back to the
            // global values, while hostN and portN are read with no default.
            hsmpmt[i].setLinkNum(Integer.parseInt(config.getValue("linknumber" + (i + 1), "" + LINKNUM)));
            hsmpmt[i].setIp(config.getValue("host" + (i + 1)));
            hsmpmt[i].setPort(Integer.parseInt(config.getValue("port" + (i + 1))));
            hsmpmt[i].setTimeout(Integer.parseInt(config.getValue("timeout" + (i + 1), "" + timeout)));
        }
        logger.info("setParamters complete.");
    }

    private synchronized int getMinConfig() {
        Random r = new Random();
        // A random start index is chosen first. The scan then keeps the last index whose device
        // exists, is marked usable, and has a useCount no greater than the current pick's, and a
        // null current pick gives way to any usable device.
        int min = r.nextInt(deviceNum);
        Date st = new Date();
        for (int i = 0; i < deviceNum; i++) {
            // With counts [2,1,1], all usable, and a start of 0: index 0 matches (2<=2), index 1
            // takes over (1<=2), and index 2 takes over (1<=1), so 2 is returned. If nothing
            // matches, the random start is returned even when its device is null or unusable.
            if (device[i] != null && (device[min] == null || device[i].useCount <= device[min].useCount) && device[i].canuse) {
                min = i;
            }
        }
        Date ed = new Date();
        // Logs the chosen device, its address, its current useCount, the scan time in
        // milliseconds, and whether it is usable.
        logger.info(String.format("Selected Config[%d] IP:%s Port:%d , UsingCount=%d ,usetime=[%d]", min, hsmpmt[min].getIp(), hsmpmt[min].getPort(), device[min] == null ? 0 : device[min].useCount, ed.getTime() - st.getTime()) + "" + (device[min] != null && device[min].canuse));
        return min;
    }

    public int hsmBufferExchange(byte[] inbuff, ArrayList<byte[]> outData) {
        // Public entry for the pooled worktype. It makes up to three attempts, each on the device
        // getMinConfig picks. It returns 0 with the reply, minus msgHead, in outData[0]. It
        // returns 0x00780002 after the third failure, 0x00780003 for a short reply, and 0x00780004
        // for a header mismatch.
        logger.info("hsmBufferExchange starting...");
        byte[] ret = null, rcvd = null;
        int iReValue = 0;
        int min, cnt = 0;
        sessionHandle session;
        deviceHandle failed = null;
        if (inbuff == null || inbuff.length < 2) {
            logger.error("0x00780000 - Input buffer is null or its length is invalid.");
            return 0x00780000;
        }

        if (outData == null) {
            logger.error("0x00780001 - Output buffer is null.");
            return 0x00780001;
        }

        // Every command goes out behind msgHead.
        byte[] sndbuff = new byte[msgHead.length + inbuff.length];
        System.arraycopy(msgHead, 0, sndbuff, 0, msgHead.length);
        System.arraycopy(inbuff, 0, sndbuff, msgHead.length, inbuff.length);
        // Attempts that fail at cnt 0 and cnt 1 are retried. A failure at cnt 2 returns
        // 0x00780002, so at most three attempts are made.
        while (true) {
            min = getMinConfig();
            // A failed attempt counts as a use of its device until the retry has picked its own,
            // so that the retry moves to another usable device.
            if (failed != null) synchronized (failed) { failed.useCount--; }
            // A device that is down, or has no session to give, counts as a failed attempt.
            session = device[min] == null ? null : device[min].borrow();
            // A missing device or session skips the send and counts as a failure with code
            // 0x00780002.
            iReValue = session == null ? 0x00780002 : session.sndAndRcvCMD(encodeType, sndbuff, outData);
            if (iReValue == 0) break;
            else {
                // A failed session goes back too, so the monitor can check and reset it.
                if (session != null) device[min].repay(session);
                if (cnt >= 2) {
                    logger.error("0x00780002 - Communication error.");
                    return 0x00780002;
                }
                failed = device[min];
                if (failed != null) synchronized (failed) { failed.useCount++; }
                cnt++;
            }
        }
        // The winning session goes back to its device before the reply is checked, so a header
        // error does not keep the session out of the pool.
        device[min].repay(session);

        // The reply must be at least 4 bytes long and must start with the same msgHead bytes fixed
        // in setParamters. A different header returns 0x00780004. The reply without it takes its
        // place in outData.
        if (outData != null && outData.size() >= 1 && outData.get(0).length >= 4
                && outData.get(0).length >= msgHead.length) {
            rcvd = outData.get(0);
            byte[] rcvHead = new byte[msgHead.length];
            System.arraycopy(rcvd, 0, rcvHead, 0, rcvHead.length);
            if (!Arrays.equals(msgHead, rcvHead)) {
                logger.error("0x00780004 - MsgHead error.");
                return 0x00780004;
            }
            // With headleng 0 and no header key, msgHead is empty, the header comparison always
            // matches, and the reply is passed through unchanged apart from the copy.
            ret = new byte[rcvd.length - msgHead.length];
            System.arraycopy(rcvd, msgHead.length, ret, 0, ret.length);
            outData.set(0, ret);
        } else {
            logger.error("0x00780003 - Received data is empty or incorrect length.");
            return 0x00780003;
        }
        logger.info("hsmBufferExchange complete.");
        return iReValue;
    }

    public static String int2hexString(int value, int len) throws UnsupportedEncodingException {
        // Pads uppercase hex on the left with '0' to len characters. int2hexString(255, 4) gives
        // "00FF". A value needing more digits is returned whole, so 0x12345 with len 4 gives
        // "12345". Negative values give eight two's-complement digits, so -1 gives "FFFFFFFF".
        byte[] hexBytes = Integer.toHexString(value).toUpperCase().getBytes();
        if (hexBytes.length >= len) return new String(hexBytes, "UTF-8");
        byte[] tmp = new byte[len];
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = '0';
        }
        System.arraycopy(hexBytes, 0, tmp, len - hexBytes.length, hexBytes.length);
        return new String(tmp, "UTF-8");
    }


    public static byte[] int2hex(int value, int len) {
        // Works like the String version but returns bytes. int2hex(10, 2) gives the bytes of "0A".
        byte[] hexBytes = Integer.toHexString(value).toUpperCase().getBytes();
        if (hexBytes.length >= len) return hexBytes;

        byte[] tmp = new byte[len];
        Arrays.fill(tmp, (byte) '0');
        System.arraycopy(hexBytes, 0, tmp, len - hexBytes.length, hexBytes.length);
        return tmp;
    }


    public static int hex2int(byte[] buffer) {
        int rv = 0, tmp;
        byte ch;
        // Reads each byte as one hex digit. Any byte above '9' is measured from lowercase 'a', so
        // "1f" gives 1*16+15 = 31 and "ff" gives 255. More than eight digits overflow int and wrap
        // around.
        for (int i = 0; i < buffer.length; i++) {
            ch = buffer[i];
            tmp = ch > '9' ? (ch - 'a' + 10) : (ch - '0');
            rv = rv * 16 + tmp;
        }
        return rv;
    }

    /**
     * 从byte[]产生16进制字符串；
     *
     * @param inBytes 要生成STRING的BYTE
     * @return 16进制字符串的字节
     */
    public static byte[] int2hexString(byte[] inBytes) {
        String ret = new String();
        // Writes two lowercase hex characters per byte. Adding 0x100 forces three digits, so
        // substring(1) keeps the leading zero: 0x0A becomes "10a" and then "0a", and -1 becomes
        // 255, "1ff", then "ff". An empty input yields an empty array.
        for (int i = 0; i < inBytes.length; i++) {
            int iTmp = inBytes[i] & 0xff;
            ret = ret + Integer.toString(iTmp + 0x100, 16).substring(1);
        }
        return ret.getBytes();
    }
}
