/*
 * Drives one or more HSMs over TCP with a text command protocol and turns their replies into
 * status maps. HSMInit reads global and per-index properties and builds one HSMTable per distinct
 * host, with its own SPool unless the DEGUB setting is nonzero; SDLJ tables open a fresh SocketEx
 * per call instead. The command wrappers (GetHSMInfo, the G1 to G7 methods, SH, S0 and S3) build
 * an ASCII command and pass it, with the two-character reply code they expect, to BaseCmd. BaseCmd
 * picks tables in alternating order and calls BaseComm for the framed exchange; all wrappers but
 * GetHSMInfo then map the two-digit status after the reply code. Each table's status field is
 * shared state: BaseCmd and BaseCmdAll set it to 3 on a connection error and skip such tables,
 * while HsmCheckTask and BaseCmd's elapsed-time check set it back to 0. Only the two HSMInit
 * constructors fill hsmTable, and each HSMInit overwrites the static COMM_TIMEOUT for every
 * instance.
 */
package cn.com.torbenia.Communication.beforeUse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import myt.ObjectPool.DefaultObjectFactory;
import myt.ObjectPool.ObjectFactory;
import myt.ObjectPool.Poolable;
import myt.ObjectPool.XLogger;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class BaseAPI {
    // 为log4j设置log路径
    public static Object InitLogger(String path, int level) throws Exception {
        Properties p = new Properties();
        // Only level 1 enables INFO output; any other value, 0 included, sets the root category to
        // WARN.
        if (level == 1) {
            p.setProperty("log4j.rootCategory", "INFO, stdout, R");
        } else {
            p.setProperty("log4j.rootCategory", "WARN, stdout, R");
        }
        p.setProperty("log4j.category.your.category.name", "WARN");
        p.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        p.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        // Properties keeps one value per key, so the next call replaces this pattern and the
        // console prints date, time with milliseconds and the message.
        p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%5p [%t] (%F:%L) - %m%n");
        p.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d{yyyy-MM-dd HH:mm:ss,SSS} - %m%n");

        p.setProperty("log4j.appender.R", "org.apache.log4j.RollingFileAppender");
        // Provisional file name; it is set again below after the path prefix is applied.
        p.setProperty("log4j.appender.R.File", "MAVSJJ1310.log");
        // The file rolls at 10MB and keeps up to five older files beside it.
        p.setProperty("log4j.appender.R.MaxFileSize", "10MB");
        p.setProperty("log4j.appender.R.MaxBackupIndex", "5");
        p.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        // Replaced at once by the next value for the same key, so file lines carry the same
        // date-stamped layout as the console.
        p.setProperty("log4j.appender.R.layout.ConversionPattern", "%p %t %c - %m%n");
        p.setProperty("log4j.appender.R.layout.ConversionPattern", "%d{yyyy-MM-dd HH:mm:ss,SSS} - %m%n");
        // The path is joined by plain concatenation, so it needs its own trailing separator:
        // "logs/" puts the file inside that directory, while "logs" would be glued onto the file
        // name in the working directory. A null path puts the file in the working directory.
        String tmp = path;
        if (tmp == null)
            tmp = "MAVSJJ1310.log";
        else
            tmp = path + "MAVSJJ1310.log";
        p.setProperty("log4j.appender.R.File", tmp);

        PropertyConfigurator.configure(p);
        // log4j returns the same logger instance for the same name, so repeated calls hand back
        // one shared logger.
        return Logger.getLogger("MAV_SJJ1310_LOG");
    }

    /**
     * Static text counter shared by all instances: HSMInit stamps it into every table's localUid
     * as a byte and then stores the next number, so the first instance to initialize gets 1 and
     * the second 2. HSMInit also locks on the string this field holds at entry.
     */
    private static String HSM_USER_ID = "1";

    /**
     * Returned by BaseComm when an exception not tied to one of its specific protocol codes ends
     * the exchange, for example an IOException from the socket.
     */
    private static final int BASE_COMM_ERROR_CODE = 0x90900000;
    /**
     * Returned by BaseComm when resetting the SocketEx after a failure reports nonzero; BaseCmd
     * and BaseCmdAll treat it as a lost HSM and set the table's status to 3.
     */
    private static final int COMM_CONN_ERROR = 0x90900001;

    /**
     * Symmetric key types are 0x10 plus a small index: DES 0x11, DES3 0x12, SSF33 0x13.
     */
    private static final byte BASE_SYMM_KEY_TYPE = 0x10;
    public static final byte DES_TYPE = BASE_SYMM_KEY_TYPE + 0x01;
    public static final byte DES3_TYPE = BASE_SYMM_KEY_TYPE + 0x02;
    public static final byte SSF33_TYPE = BASE_SYMM_KEY_TYPE + 0x03;

    /**
     * Asymmetric types follow the same scheme from 0x20: pair 0x21, private 0x22, public 0x23.
     */
    private static final byte BASE_UNSYMM_KEY_TYPE = 0x20;
    public static final byte RSA_PAIR_TYPE = BASE_UNSYMM_KEY_TYPE + 0x01;
    public static final byte RSA_PRI_TYPE = BASE_UNSYMM_KEY_TYPE + 0x02;
    public static final byte RSA_PUB_TYPE = BASE_UNSYMM_KEY_TYPE + 0x03;

    /**
     * 表示是否进行调试模式....
     */
    private int DEBUG_NUM = 0;

    /**
     * Seconds, as SocketEx takes the connect timeout. Static, so each HSMInit overwrites it for
     * every instance with timeouts, e.g. 15.
     */
    public static int COMM_TIMEOUT = 15;

    private Timer checkTimer;

    /**
     * Set only after every configured HSM was added; a repeated HSMInit on the same instance then
     * returns at once.
     */
    private boolean initFlg = false;

    private XLogger log;

    /**
     * Pool of the most recently initialized HSM, or the class-name constructor's pool; each
     * HSMTable keeps its own pool in poolhd, and that is what the command path uses.
     */
    private SPool mpl;
    /**
     * HSMTable entries in the order their host strings come out of a Hashtable, not in host index
     * order; read by BaseCmd, BaseCmdAll, XXTets and the timer task, which all see each other's
     * status changes.
     */
    public ArrayList hsmTable = new ArrayList();
    private Map keyHandleTable = new Hashtable();

    /**
     * Loads the properties file at inifile and passes it to HSMInit; after HSMInit returns or
     * throws, the stream is closed and the loaded properties are cleared.
     */
    public BaseAPI(java.lang.Object log, String inifile) throws Exception {
        FileInputStream fi = new FileInputStream(inifile);
        Properties p = new Properties();
        p.load(fi);
        try {
            HSMInit(log, p);
        } catch (Exception e) {
            // Rethrown unchanged; the finally block still closes the file first.
            throw e;
        } finally {
            fi.close();
            p.clear();
        }
    }

    /**
     * Uses the caller's Properties directly; unlike the file constructor, nothing is cleared
     * afterwards.
     */
    public BaseAPI(java.lang.Object log, Properties p) throws Exception {
        HSMInit(log, p);
    }

    /**
     * True only for a non-empty string made of ASCII digits: "8018" passes, while "-1", " 5", ""
     * and null all fail, so a negative or blank port value stops HSMInit.
     */
    private static boolean isMathString(String inputStr) {
        if (inputStr == null || inputStr.length() == 0) {
            return false;
        }
        boolean bln = false;
        // find() looks for any run of non-digits, so no match means every character is a digit.
        String patternStr = "[^0-9]+";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(inputStr);
        if (!matcher.find())
            bln = true;
        else
            bln = false;

        return bln;
    }
    ObjectFactory xxxof=null;

    /**
     * Builds hsmTable from properties: the global keys ciphers, rcctime, DEGUB and timeouts, then
     * for each index from 0 the keys host, port, card, socketliveexpire, sockettimeout, head and
     * SDLJ with the index appended, such as host0 and port0. A missing or non-numeric global key
     * makes parseInt throw NumberFormatException before anything is built. Any exception while a
     * table is built is rethrown with a prefix; tables added so far stay in hsmTable, initFlg
     * stays false and no timer starts.
     */
    private void HSMInit(Object log, Properties p) throws Exception {
        synchronized (this.HSM_USER_ID) {
            if (initFlg)
                return;
            // An XLogger is used as is; anything else, such as the Logger from InitLogger or null,
            // is handed to a new XLogger's initXLogger.
            if (log != null && (log instanceof XLogger)) {
                this.log = (XLogger) log;
            } else {
                this.log = new XLogger();
                this.log.initXLogger(log);
            }
            java.util.Map hsmInfo = new Hashtable();
            String[] tmp;
            int i = 0;
            // Number of HSMs to read; the loop below also stops early at the first index without a
            // host key.
            int count = Integer.parseInt(p.getProperty("ciphers"));
            int RccTime = Integer.parseInt(p.getProperty("rcctime")); //// 设置多长时间检查一次加密机是否是畅通的
            DEBUG_NUM = Integer.parseInt(p.getProperty("DEGUB")); // 是否为调试模式....
            int ct = Integer.parseInt(p.getProperty("timeouts")); // 一次通讯超时时间

            // rcctime may be 0, which only disables the check timer; ciphers and timeouts must be
            // at least 1.
            if (count <= 0 || RccTime < 0 || ct <= 0) {
                throw new Exception("ciphers or rcctime error ...");
            }
            // Each HSM also keeps its own sockettimeout; this global value is the one placed
            // fourth in the SocketEx arguments.
            BaseAPI.COMM_TIMEOUT = ct;// 秒，同 pvalue[3]
            // With ciphers=3 but only host0 and host1 present, the loop ends at index 2 and two
            // entries remain; with host0 absent nothing is read and the empty check below throws.
            while (i != count) {
                tmp = new String[7];
                // 0:ip,1:端口,2:连接数,3:监听超时,4:通讯超时秒,5:报文头长度,6:是否采用短连接...
                tmp[0] = p.getProperty("host" + i);
                if (tmp[0] == null) {
                    break;
                }
                tmp[1] = p.getProperty("port" + i);
                tmp[2] = p.getProperty("card" + i);
                tmp[3] = p.getProperty("socketliveexpire" + i);
                tmp[4] = p.getProperty("sockettimeout" + i);
                tmp[5] = p.getProperty("head" + i);
                tmp[6] = p.getProperty("SDLJ" + i);
                // Port, card, socketliveexpire, sockettimeout and head must be digit strings; 0
                // passes here and is replaced by a default below. SDLJ is not checked:
                // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                // missing value means pooled connections.
                if (isMathString(tmp[1]) == false || isMathString(tmp[2]) == false
                        || isMathString(tmp[3]) == false || isMathString(tmp[4]) == false
                        || isMathString(tmp[5]) == false) {
                    this.log.error("");
                    throw new Exception("参数错误....");
                }
                // Printed to standard output rather than the logger, showing ip, port, connection
                // count, timeout, header length and the SDLJ choice.
                System.out.println("配置文件内－－加密机参数[" + tmp[0] + ":" + tmp[1] + "]，连接数["
                        + tmp[2] + "],通讯超时[" + tmp[4] + "],消息头[" + tmp[5] + "]个字节,采用["
                        + (Boolean.parseBoolean(tmp[6]) ? "短" : "常") + "]连接");
                // Keyed by the host string, so two indexes with the same host collapse into one
                // entry and the higher index wins, even if the ports differ.
                hsmInfo.put(tmp[0], tmp);
                i++;

            }
            if (hsmInfo.isEmpty()) {
                throw new Exception("HSM config file is error");
            }
            // Values come out in Hashtable order, which does not follow index order; hsmTable
            // order, and with it BaseCmd's alternating order, is based on it.
            Object[] x = hsmInfo.values().toArray();
            Class[] ptype;
            Object[] pvalue;
            for (i = 0; i < x.length; i++) {
                tmp = (String[]) x[i];
                try {
                    /*******************************************
                     * 连接加密机，这个可能需要修改
                     *******************************************/
                    ptype = new Class[5];
                    // pvalue below lists ip, port, socketliveexpire, the global timeout and the
                    // per-HSM socket timeout as strings, the same order BaseCmd passes them to
                    // SocketEx.
                    pvalue = new Object[5];
                    ptype[0] = Class.forName("java.lang.String");

                    ptype[1] = Class.forName("java.lang.String");
                    ptype[2] = Class.forName("java.lang.String");
                    ptype[3] = Class.forName("java.lang.String");
                    ptype[4] = Class.forName("java.lang.String");

                    HSMTable ht = new HSMTable();
                    // Host strings shorter than seven characters fall back to a fixed default
                    // address; the shortest dotted four-part address has exactly seven and is
                    // kept.
                    ht.ip = tmp[0].length() < 7 ? "192.168.1.100" : tmp[0];
                    // Each nonpositive numeric setting gets a default: port 8018, connection count
                    // 2, socket timeout 5, socketliveexpire 10.
                    ht.port = Integer.parseInt(tmp[1]) <= 0 ? 8018 : Integer.parseInt(tmp[1]);
                    // min and max both take the card value, so card0=0 gives min = max = 2.
                    ht.min = (ht.max = Integer.parseInt(tmp[2]) <= 0 ? 2 : Integer
                            .parseInt(tmp[2]));
                    ht.SocketTimeout = Integer.parseInt(tmp[4]) <= 0 ? 5 : Integer.parseInt(tmp[4]);
                    ht.RccTime = RccTime;
                    ht.socketliveexpire = Integer.parseInt(tmp[3]) <= 0 ? 10 : Integer
                            .parseInt(tmp[3]);
                    ht.SDLJ = Boolean.parseBoolean(tmp[6]);
                    pvalue[0] = ht.ip;
                    pvalue[1] = ht.port + "";
                    pvalue[2] = ht.socketliveexpire + "";
                    // The fourth value is the global timeouts setting, not this HSM's
                    // sockettimeout, which goes fifth.
                    pvalue[3] = ct + "";
                    pvalue[4] = ht.SocketTimeout + "";
                    // A positive head length gives a random lowercase hex header of that many
                    // characters from GenRandomStr; BaseComm sends it before every command and
                    // requires the reply to start with the same bytes. 0 means no header.
                    int ssla = Integer.parseInt(tmp[5]);
                    if (ssla > 0) {
                        // 随便生成一个head.....

                        ht.head = GenRandomStr(ssla, 'H').getBytes();
                    } else {
                        ht.head = new byte[0];
                    }
                    // With DEBUG_NUM 0 each HSM gets an SPool built from its table; a positive ecc
                    // on the new pool aborts HSMInit with an exception that names ip, port and the
                    // local time.
                    if (DEBUG_NUM == 0) {
                        int rc = 0;

                        if (rc != 0) {
                            this.log.error("连接" + ht.ip + ":" + ht.port + "失败...");
                            ht.poolhd = null;

                            ht.status = 3;

                        } else {
                            // mpl is replaced for each HSM; the table's poolhd is the reference
                            // BaseCmd uses.
                            mpl = new SPool(ht);

                            ht.poolhd = mpl;
                            // 加入时可重新赋予新值
                            ht.status = 0;
                            if (mpl.ecc > 0) {
                                this.log.error("加密机[" + ht.ip + ":" + ht.port + "]无法建立链接");
                                throw new Exception("加密机[" + ht.ip + ":" + ht.port + "]无法建立链接,"
                                        + new Date().toLocaleString());
                            }

                        }
                    }

                    // Stamps the current static user id as a byte, so all tables of one instance
                    // share the same localUid.
                    ht.localUid = (byte) Integer.parseInt(this.HSM_USER_ID);

                    hsmTable.add(ht);
                } catch (Exception e) {
                    // Only the message of the original exception is kept, behind the prefix.
                    throw new Exception("初始化错误..." + e.getMessage());
                }

            }

            // Reached only when every table was built.
            initFlg = true;

            // Advances the static id, so the next instance stamps 2 into its tables and the one
            // after it 3.
            int nextUserId = Integer.parseInt(this.HSM_USER_ID) + 1;
            this.HSM_USER_ID = nextUserId + "";
            this.log.info("初始化成功...");

            // Starts 5000 ms after init and repeats every rcctime seconds, e.g. rcctime=30 gives
            // 30000 ms; the daemon flag lets the JVM exit while the timer is alive.
            if (RccTime > 0) {
                checkTimer = new Timer(true);
                checkTimer.schedule(new HsmCheckTask(this), 5000, RccTime * 1000);
            }
        }

    }

    /**
     * Re-enables failed tables: any table with status 3 or higher whose failure time lst is more
     * than 5000 ms old goes back to 0, without contacting the HSM. The next command that reaches
     * it is the real test, so a table marked at time t is tried again after the first run past t
     * plus 5 s.
     */
    private class HsmCheckTask extends TimerTask {
        BaseAPI owner;

        public HsmCheckTask(BaseAPI owner) {
            this.owner = owner;
        }

        public void run() {
            // Iterates by index over the shared list while command threads may read the same
            // tables; only the status field is written here.
            for (int i = 0; i < owner.hsmTable.size(); i++) {
                HSMTable ht = (HSMTable) owner.hsmTable.get(i);

                if (ht.status >= 3
                        && (System.currentTimeMillis() - ht.lst) > 1000 * 5) {
                    ht.status = 0;// 切换成连接状态.....
                }
            }

        }

    }

    /**
     * Builds only a pool of instances of the named class through DefaultObjectFactory with the
     * given bounds; no properties are read and hsmTable stays empty, so BaseCmd returns -1 and
     * BaseCmdAll returns 0 without sending anything. A class that cannot be loaded is logged and
     * leaves mpl null.
     */
    public BaseAPI(java.lang.Object log, String clsName, int min, int max) {

        this.log = new XLogger();
        this.log.initXLogger(log);
        ObjectFactory of;
        try {
            
        	of = new DefaultObjectFactory(Class.forName(clsName), null,
                    null);
        } catch (Exception e) {
            this.log.error("初始化错误..." + e.getMessage());
            return;
        }
        mpl = new SPool(of, min, max);
        
       
    }

    /**
     * Chooses the usable table (status below 3) with the smallest lasttime, ties going to the
     * earlier index. With a KeyHandle it scans that handle's handTable under the handle's lock and
     * returns the matching HandTable entry; without one it scans hsmTable and wraps the chosen
     * HSMTable in a new HandTable. Null means nothing usable.
     */
    private HandTable getFreeHSM(KeyHandle kh) {
        HandTable ht;
        // Start value for the minimum search; a lasttime at or above it is never chosen.
        long tm = 2999999999999L;
        int x = -1;
        if (kh != null) {
            synchronized (kh) {
                java.util.ArrayList al = kh.handTable;
                for (int i = 0; i < al.size(); i++) {
                    ht = (HandTable) al.get(i);
                    if (ht != null && ht.HSMIDX != null) {
                        HSMTable htb = ht.HSMIDX;
                        if (htb != null && htb.status < 3 && htb.lasttime < tm) {
                            x = i;
                            tm = htb.lasttime;
                        }
                    }
                }
                if (x != -1) {
                    return (HandTable) al.get(x);
                }
                return null;
            }
        } else {
            java.util.ArrayList al = hsmTable;
            for (int i = 0; i < al.size(); i++) {
                HSMTable htb = (HSMTable) al.get(i);
                if (htb != null && htb.status < 3 && htb.lasttime < tm) {
                    x = i;
                    tm = htb.lasttime;

                }
            }
            if (x != -1) {
                ht = new HandTable();
                ht.HSMIDX = (HSMTable) al.get(x);
                return ht;
            }
            return null;

        }
    }


    /**
     * Writes x as decimal text left-padded with '0' to the length of hd, so 42 into a 4-byte array
     * gives "0042". When the number has more digits than hd holds, hd is left unchanged.
     */
    private static void int2handle(int x, byte[] hd) {
        String c = x + "";
        while (c.length() < hd.length) {
            c = "0" + c;
        }
        if (hd != null && hd.length >= c.length()) {
            System.arraycopy(c.getBytes(), 0, hd, 0, c.length());
        }
    }

    /**
     * Reverses int2handle for handles of at least four characters that start with '0': "0042"
     * gives 42. Text that is shorter or starts with another digit, such as "1234", gives 0.
     */
    private static int handle2int(byte[] hd) {

        String c = new String(hd);
        if (c == null || c.length() < 4 || c.startsWith("0") == false) {
            return 0;
        }
        while (c.charAt(0) == '0') {
            c = c.substring(1);
        }

        return Integer.parseInt(c);
    }

    /**
     * Turns hex text into bytes, two characters per byte, and returns the count written, length /
     * 2. Digits and lowercase a-f are expected; an odd length leaves the last character unread.
     * Example: "3f" gives 0x30 from '3', then adds 0x0f, so 0x3F.
     */
    public static int decode(byte[] in, int inOff, int length, byte[] out, int outOff) {
        byte left;
        byte right;
        int halfLength = length / 2;
        for (int i = 0; i < halfLength; i++) {
            left = in[inOff + i * 2];
            right = in[inOff + i * 2 + 1];
            if (left < 'a') {
                // High nibble first; the cast to byte keeps the low eight bits, so 'f' gives 15 <<
                // 4 = 0xF0.
                out[outOff] = (byte) ((left - '0') << 4);
            } else {
                out[outOff] = (byte) ((left - 'a' + 10) << 4);
            }
            if (right < 'a') {
                // Adding the low nibble equals an OR here because the low four bits are still
                // zero.
                out[outOff] += (byte) (right - '0');
            } else {
                out[outOff] += (byte) (right - 'a' + 10);
            }
            outOff++;
        }
        return halfLength;
    }

    /**
     * Reverses l bytes of buf in place from offset, swapping outer pairs inward; {1,2,3} becomes
     * {3,2,1} with the middle byte untouched.
     */
    private static void bufrollback(byte[] buf, int offset, int l) {
        byte c;
        for (int i = 0; i < l / 2; i++) {
            c = buf[i + offset];
            buf[i + offset] = buf[l - i - 1 + offset];
            buf[l - i - 1 + offset] = c;
        }
    }

    /**
     * Reads l bytes from offset as a big-endian two's-complement number: {0x01,0x00} gives 256,
     * {0xFF} gives -1, and more than four bytes keep only the low 32 bits. l = 0 makes BigInteger
     * throw NumberFormatException, and offset + l past the end makes arraycopy throw.
     */
    public static int buf2int(byte[] buf, int offset, int l) throws Exception {
        if (buf == null || l > buf.length) {
            throw new Exception("buf2int error");
        }
        byte[] bytes = new byte[l];
        System.arraycopy(buf, offset, bytes, 0, l);
        return new BigInteger(bytes).intValue();
    }


     
    /**
     * Sends the same command to every table in list order and appends each reply to rx, so rx
     * positions follow table order. Returns 0 when all answer; otherwise stops at the first
     * problem: 1 if a table has status 3 or more (nothing is sent to it or later ones), 2 on a
     * connection error, 3 on another BaseComm code, 4 or 5 on a missing or too short reply, 10
     * when no connection was obtained. Earlier replies stay in rx; an empty list returns 0.
     */
    public int BaseCmdAll(boolean needSynchronized, byte[] cmd, int off,
                          int len, byte[] bkhd, ArrayList<byte[]> rx) {
        int rc = -1;
        HSMTable ht;
        // A snapshot array, so the loop sees the list as it was at the start.
        Object[] hts = hsmTable.toArray();

        Object o;
        ArrayList<byte[]> r;
        int errc, i;
        byte[] reply;

        // 第一步、取得加密机
        for (i = 0; hts != null && i < hts.length; i++) {
            errc = 0;
            ht = (HSMTable) hts[i];

            if (ht.status >= 3) {
                this.log.error("One of hsm is not used [" + ht.ip + "]");
                return 1;
            }
            o = null;
            try {
                // SDLJ tables open a fresh SocketEx for this call and close it afterwards; other
                // tables borrow from their pool and give the connection back.
                if (ht.SDLJ) {
                    o = new SocketEx(ht.ip + "", ht.port + "", ht.socketliveexpire + "",
                            BaseAPI.COMM_TIMEOUT + "", ht.SocketTimeout + "");
                } else {

                    o = ht.poolhd.get();
                }
            } catch (Exception e) {
            }

            // o is still null when creating or borrowing threw; the exception is discarded and 10
            // is returned.
            if (o != null) {
                r = new ArrayList<>();

                // 只有短连接失败时才重试
                while (errc < 2) {
                    // Runs at most twice and only SDLJ connections get the second attempt after a
                    // reset; a pooled connection is used once and rc keeps that single result.
                    rc = this.BaseComm(ht, cmd, off, len, (SocketEx) o, bkhd, r);
                    if (ht.SDLJ && rc != 0) {
                        this.log.error("************短连接重新连接*************"
                                + String.format("%04x", rc));
                        errc++;
                        ((SocketEx) o).reset();
                    } else {
                        break;
                    }
                }
                // The table is marked failed with the current time, which HsmCheckTask uses to
                // re-enable it after 5 s; a pooled connection still goes back to the pool.
                if (rc == BaseAPI.COMM_CONN_ERROR) {
                    ht.status = 3;
                    this.log.error("Connect to hsm[" + ht.ip + ":" + ht.port + "] error,please check now ...");
                    ht.lst = System.currentTimeMillis();
                    if (ht.SDLJ) {
                        try {
                            ((SocketEx) o).hsmSocket.close();
                            o = null;
                        } catch (Exception e) {
                        }
                    } else {
                        ht.poolhd.put((Poolable) o);
                    }
                    return 2;

                } else {
                    if (ht.SDLJ) {
                        try {
                            ((SocketEx) o).hsmSocket.close();
                            o = null;
                        } catch (Exception e) {
                        }
                    } else {
                        // A pooled connection that returned an error is reset before it is
                        // returned to the pool.
                        if (rc != 0) ((SocketEx) o).reset();
                        ht.poolhd.put((Poolable) o);
                    }
                    if (rc != 0) {
                        this.log.error("the hsm[" + ht.ip + ":" + ht.port + "][" + String.format("%04X", rc) + "].opt is not 000");
                        // 如果是保密机错误，就直接返回.....
                        return 3;
                    } else {
                        // r is new for each table, so its first element is this table's reply;
                        // BaseComm has already checked that it starts with bkhd.
                        if (r.size() < 1) {
                            return 4;
                        }
                        reply = r.get(0);
                        if (reply == null || reply.length < 2) {
                            this.log.error("the hsm[" + ht.ip + ":" + ht.port + "] response is error["
                                    + BaseAPI.byteToHexString(reply) + "]");
                            return 5;
                        }
                        rx.add(reply);
                    }
                }
            } else {// 加密机连接太多....
                this.log.error("Not enough connect pool ...");
                return 10;
            }
        }
        return 0;
    }

    /**
     * Call counter for BaseCmd and XXTets: an even value walks hsmTable backwards, an odd one
     * forwards, so with two HSMs successive calls start on different ones.
     */
    int HSM_YB=0;
    /**
     * 这里是 任何一个加密机返回msg，都可以认为是成功....
     * 
     * @param r
     *            如果成功,r的第一个byte[]，就是返回的消息
     */
    public int BaseCmd(boolean needSynchronized, byte[] cmd, int off,
            int len, byte[] bkhd, ArrayList<byte[]> r) {
        // Stays -1 when no HSM is tried, e.g. hsmTable is empty or every table is unusable.
        int rc = -1;
        HSMTable ht;
        Object o = null;

        int errc;
        // With tables A and B, call 0 (even) tries B then A and call 1 tries A then B; with three
        // tables only the direction changes, so the middle one is never first.
        int sl=HSM_YB++;
        // 交替改变加密机的使用顺序
        HSMTable[] hts=new HSMTable[hsmTable.size()];
        for(int i=0;i<hsmTable.size();i++){
        	if(sl%2==0){
        		hts[hsmTable.size()-i-1]=(HSMTable)hsmTable.get(i);
        		
        	}else{
        		hts[i]=(HSMTable)hsmTable.get(i);
        	}
        }
        
        
        for (int i = 0; i < hts.length; i++) {
            // 第一步、取得加密机
        	ht = hts[i];
            errc = 0;

            // Status below 3 means usable; the else branch handles failed tables.
            if (ht.status < 3) {
                o = null;
                try {
                    if (ht.SDLJ) {
                        o = new SocketEx(ht.ip + "", ht.port + "", ht.socketliveexpire + "",
                                BaseAPI.COMM_TIMEOUT + "", ht.SocketTimeout + "");
                    } else {
                        o = ht.poolhd.get();                                              
                    }
                } catch (Exception e) {
                }

                if (o != null) {
                    // Unlike BaseCmdAll, both connection kinds get up to two attempts here, with a
                    // reset between them.
                    while (errc < 2) {
                        // Holds the hsmTable monitor during the exchange, so needSynchronized
                        // calls on this instance wait for each other across all HSMs.
                        if (needSynchronized) {
                            synchronized (hsmTable) {
                                rc = this.BaseComm(ht, cmd, off, len,
                                        (SocketEx) o, bkhd, r);
                            }
                        } else {
                            rc = this.BaseComm(ht, cmd, off, len, (SocketEx) o, bkhd, r);
                        }

                        if (rc != 0) {
                            this.log.error("************TCP重新连接*************"
                                    + String.format("%04x", rc));
                            errc++;
                            ((SocketEx) o).reset();
                        } else {
                            break;
                        }
                    }
                    // A connection error marks the table failed and the loop moves to the next HSM
                    // with rc still holding the error code.
                    if (rc == BaseAPI.COMM_CONN_ERROR) {
                        ht.status = 3;
                        this.log.error("Connect to hsm[" + ht.ip + ":" + ht.port
                                + "] error,please check now ...");
                        ht.lst = System.currentTimeMillis();
                        if (ht.SDLJ) {
                            try {
                                ((SocketEx) o).hsmSocket.close();
                                o = null;
                            } catch (Exception e) {
                            }
                        } else {
                            ht.poolhd.put((Poolable) o);
                        }

                    } else {
                        if (ht.SDLJ) {
                            try {
                                ((SocketEx) o).hsmSocket.close();
                                o = null;
                            } catch (Exception e) {
                            }
                        } else {
                            ht.poolhd.put((Poolable) o);
                        }
                        // needSynchronized also decides when the loop ends. With false, the first
                        // success returns and an HSM error moves on to the next table, giving
                        // failover. With true, an error returns at once but a success continues,
                        // so the command goes to each remaining usable HSM and r collects one
                        // reply per success, the first at index 0.
                        if (rc != 0) {
                            this.log.error("the hsm[" + ht.ip + ":" + ht.port + "]["
                                    + String.format("%04X", rc) + "].opt is not 000");
                            // 如果是保密机错误，就直接返回.....
                            if (needSynchronized)
                                return rc;                           	
                        } else {
                            if (!needSynchronized)
                                return rc;
                        }
                    }
                } else {
                    // 加密机连接太多....
                    this.log.error("Not enough connect pool ...");
                    // 暂时使用前面的返回值....

                }
            } else {
                // 遍历后，所有的都不能使用，就会返回-1....
                long sysj=System.currentTimeMillis()-ht.lst;
                // Failed table: once more than socketliveexpire × 600 ms have passed since it
                // failed, e.g. 6000 ms for the default 10, it is set back to 0 but not tried in
                // this call; otherwise the caller sleeps one second before the next table.
                if (sysj > ht.socketliveexpire * 600) {
                    this.log.error("HSM[" + ht.ip + ":" + ht.port
                            + "] is  not connected ...."+sysj);
                    ht.status = 0;
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }

            }
        }
        // The code of the last HSM tried: 0 after a success, an HSM or BaseComm error code, or -1.
        return rc;
    }

    /**
     * Performs one framed exchange on pb: two length bytes, the table's header and the command go
     * out, and a reply with the same framing comes back. The reply must echo the header and then
     * the two bytes of bkhd; the part after the header is appended to r and 0 returned. Codes:
     * 0x20002 bad bkhd, 0x20008 command too long, 0x20003 short first read, 0x20004 bad reply
     * length, 0x20005 body size mismatch, 0x20006 header mismatch, 0x20007 wrong reply code,
     * 0x20001 no connection.
     */
    private int BaseComm(HSMTable ht, byte[] cmd, int off, int len, SocketEx pb, byte[] bkhd, ArrayList<byte[]> r) {

        int ret = BaseAPI.BASE_COMM_ERROR_CODE;

        int rc=0;
        int cmdl = 0;

        // Checked before anything is sent, so a bad bkhd leaves the connection untouched.
        if (bkhd == null || bkhd.length < 2) {

            this.log.error("SJJ1310 Comm bkhd error ... [" + msgSummary(cmd, off, len, 2) + "]");

            return 0x20002;
        }

        try {
            if (pb != null) {
            	
            	byte[] nc;

            	cmdl = ht.head.length + len;
                // The frame length must fit the two length bytes and a 10240-byte cap; a 4-byte
                // header plus a 20-byte command gives 24.
                if(cmdl<0||cmdl>10240){
                	ret=0x20008;
                	throw  new Exception("发送命令长度异常"+ret);
                }
                // 两字节长度 + 消息头 + 命令
                nc = new byte[cmdl + 2];
                // Big-endian length: 300 becomes 1 and 44, that is 0x01 0x2C.
                nc[0] = (byte)(cmdl / 256) ;              
                nc[1] = (byte)(cmdl % 256);                            	    
            	System.arraycopy(ht.head, 0, nc, 2, ht.head.length);
            	System.arraycopy(cmd, off, nc, 2 + ht.head.length, len);
            	Socket s = pb.hsmSocket;                
            	// Linger on with a zero timeout makes a later close reset the connection at once
            	// instead of a normal shutdown, discarding unsent data.
            	s.setSoLinger(true, 0);
                        	
                        	
                s.getOutputStream().write(nc);               
                // The first read uses a 2000-byte buffer; a longer reply needs the second read
                // below.
                nc = new byte[2000];
                InputStream inp = s.getInputStream();
                
                // One read may return only part of the frame; the branches below handle a frame
                // that is complete, still arriving, or longer than declared.
                rc = inp.read(nc);
                if (rc < 2) {
                    ret = 0x20003;
                    throw new Exception(
                            "SJJ1310 Comm Read Head error ... [" + msgSummary(cmd, off, len, 2) + "]"
                                    + rc);
                }
                int yjjs=rc;
                // Masking with 0xff reads the length bytes as unsigned, so 0x01 and 0x2C give 300.
                rc = (((int) nc[0]) & 0xff) * 256 + (((int) nc[1]) & 0xff);
                // A reply must declare between 4 and 10240 bytes; 4 covers the reply code and
                // status when there is no header.
                if (rc > 10240 || rc < 4) {
                    ret = 0x20004;

                    throw new Exception("SJJ1310 Comm Read BackLen error ... [" + "pb="+
                            pb.hashCode() + "][" + msgSummary(cmd, off, len, 2) + "][" + nc[0]+ "]," +
                            "[" + nc[1] + "]");
                }             
                byte[] body;              

                  // Exact fit: the first read held the length bytes and the whole body.
                  if (rc + 2 == yjjs) {
                    body = new byte[rc];
                    // 干出来....
                    System.arraycopy(nc, 2, body, 0, body.length);
                    nc = body;
                } else if(rc + 2 >yjjs){                	                                    	                                   
                	body = new byte[rc];
                	System.arraycopy(nc, 2, body, 0, yjjs-2);
                	rc = inp.read(body, yjjs-2, body.length-(yjjs-2));
                	nc = body;
                	if (rc + (yjjs-2) != nc.length) {
                        ret = 0x20005;
                        throw new Exception(
                                "SJJ1310 Comm Read Body error1 ... [" + "pb="+pb.hashCode()+"][" + msgSummary(cmd, off, len, 2)+ "]["
                                        + msgSummary(nc, 0, nc.length, 0) + "]" + rc);
                    }

                    
                }else{
                    // The first read returned more bytes than the declared frame, which is also
                    // 0x20005.
                    ret = 0x20005;
                    throw new Exception("SJJ1310 Comm Read Body error2 ... ["+"pb="+pb.hashCode()+"][" + msgSummary(cmd, off, len, 2) + "]["
                            + msgSummary(nc, 0, nc.length, 0) + "]" + rc);                                      
                	
                }               
                
                // The header is compared byte by byte at the start of the body, so a reply only
                // passes if it carries this table's header.
                for (int ii = 0; ii < ht.head.length; ii++) {
                    if (nc[ii] != ht.head[ii]) {
                        ret = 0x20006;
                        throw new Exception(
                                "SJJ1310 Comm Response Head error ... [" + msgSummary(cmd, off, len, 2)
                                        + "][" + msgSummary(nc, 0, nc.length, 0) + "]");
                    }
                }
                // The two bytes after the header must equal bkhd, such as G2 for a G1 command.
                if (nc[ht.head.length] != bkhd[0] || nc[ht.head.length + 1] != bkhd[1]) {
                    ret = 0x20007;
                    throw new Exception(
                            "SJJ1310 Comm Response Data error ... [" + msgSummary(cmd, off, len, 2)
                                    + "][" + msgSummary(nc, 0, nc.length, 0) + "]");
                }
                
                // Drops the header, so r receives the reply code, the status and the data, such as
                // G2 followed by 00 and the result.
                rc= nc.length- ht.head.length;
                body=new byte[rc];
                System.arraycopy(nc, ht.head.length, body, 0, rc);
                nc=null;
                r.add(body);
               
                return 0;
            }else{
            	ret = 0x20001;
                throw new Exception("connect pool is empty ... " + ret);
            }

        } catch (Exception e) {
            // If pb cannot be reset, the error becomes COMM_CONN_ERROR, which makes the callers
            // mark the HSM failed.
            if (pb != null) {
                if (pb.reset() != 0)
                    ret = BaseAPI.COMM_CONN_ERROR;
            }
            this.log.error(e.getMessage() + " HSM [" + ht.ip + "]");
        }

        // BASE_COMM_ERROR_CODE or the specific code set before the throw, unless the reset
        // replaced it.
        return ret;
    }



    /**
     * Sends NC to every usable HSM and expects ND; returns the first HSM's answer after the reply
     * code and status, or "" when there is none.
     */
    public String GetHSMInfo() {
        String cmd = "NC";
        ArrayList<byte[]> r = new ArrayList<>();
        // needSynchronized true sends the query to each usable HSM in turn, and r.get(0) holds the
        // first successful answer.
        int rc = BaseCmd(true, cmd.getBytes(), 0, 2, "ND".getBytes(), r);
        // The answer text starts after the reply code and the two status characters, hence the
        // offset of 4.
        if (rc == 0 && r.size() > 0 && r.get(0).length > 4)
            return new String(r.get(0), 4, r.get(0).length - 4);
        return "";
    }

    /**
     * Maps a key flag letter or an algorithm name to the letter written before a key in G1
     * commands; flag Z maps to an empty string, and G1 uses Z for a flag not in the table.
     */
    public static final Hashtable<String, String> TagKey = new Hashtable<>();
    static {
        TagKey.put("Z", ""); // DES
        TagKey.put("X", "X"); // 3-DES
        TagKey.put("U", "U"); // SSF33
        TagKey.put("Y", "Y"); // RSA加密公钥
        TagKey.put("T", "T"); // RSA签名公钥
        TagKey.put("P", "P"); // SM1
        TagKey.put("R", "R"); // SM4
        TagKey.put("L", "L"); // AES
        TagKey.put("DES", "Z"); // DES
        TagKey.put("DESede", "X");
        TagKey.putIfAbsent("DESede", "U");
        TagKey.putIfAbsent("DESede", "Y");
        TagKey.putIfAbsent("DESede", "T");
        TagKey.put("SM1", "P"); // SM1
        TagKey.put("SM4", "R"); // SM4
        TagKey.put("AES", "L"); // AES
    }

    /****************************************
     * 
     * @param alg 算法参数，0 或 1
     * @param CSKmcInx 产商密钥索引，1-2048，-1 表示不使用索引
     * @param eCSKmcKeyFlag 产商密钥标识
     * @param eCSKmc 传入的产商密钥
     * @param FXSKmcInx 发行商密钥索引，1-2048，-1 表示不使用索引
     * @param eFXSKmcKeyFlag 发行商密钥标识
     * @param eFXSKmc 传入的发行商密钥
     * @return 返回的map中status为状态码及说明
     */
    public Map<String, String> CSKmcDcFXSKmc3Kpmy_G1(int alg, int CSKmcInx,
            String eCSKmcKeyFlag, String eCSKmc, int FXSKmcInx, String eFXSKmcKeyFlag,
            String eFXSKmc, String keyData, int lp) {
        // Starts as 99 and is returned unchanged on communication failure, an unreadable status, a
        // wrong length or any status code not listed in the switch.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        // Checks run in order and the first failure wins: alg, CSKmcInx, FXSKmcInx, then a null
        // key without an index.
        if (alg != 0 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }
        // An index must be -1, meaning the passed key is used, or 1 to 2048; 0 fails with 97.
        if (CSKmcInx != -1 && (CSKmcInx > 2048 || CSKmcInx < 1)) {
            ret.put("status", "97:产商索引错误");
            return ret;
        } else if (FXSKmcInx != -1 && (FXSKmcInx > 2048 || FXSKmcInx < 1)) {
            ret.put("status", "96:发行商索引错误");
            return ret;
        } else if (eCSKmc == null && CSKmcInx == -1) {
            ret.put("status", "95:产商密钥非法");
            return ret;
        } else if (eFXSKmc == null && FXSKmcInx == -1) {
            ret.put("status", "94:发行商密钥非法");
            return ret;
        }

        // alg 0 writes 00 and alg 1 writes 01 after the command code.
        String cmd = "G1" + (alg == 0 ? "00" : "01");

        // An index becomes K plus four digits, 5 giving K0005; otherwise the mapped flag letter
        // and the key text follow directly.
        if (CSKmcInx > 0) { // 使用下标
            cmd += "K" + String.format("%04d", CSKmcInx);
        } else {
            cmd += (BaseAPI.TagKey.get(eCSKmcKeyFlag) == null ? "Z" : BaseAPI.TagKey
                    .get(eCSKmcKeyFlag))
                    + eCSKmc;
        }
        // tbbz becomes true only when FXSKmcInx is used, and BaseCmd then sends the command to
        // each usable HSM rather than stopping at the first success.
        boolean tbbz = false;
        if (FXSKmcInx > 0) { // 使用下标
            cmd += "K" + String.format("%04d", FXSKmcInx);
            tbbz = true;
        } else {
            cmd += (BaseAPI.TagKey.get(eFXSKmcKeyFlag) == null ? "Z" : BaseAPI.TagKey
                    .get(eFXSKmcKeyFlag)) + eFXSKmc;
        }
        // keyData is appended as given, then lp as four decimal digits, 16 giving 0016.
        cmd += keyData + String.format("%04d", lp);
        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();

        // Only the first two characters, the command code, are logged with the total length, so
        // key text does not reach the log.
        log.info("发送给加密机命令：" + msgSummary(cmd, 2));
        int rc = this.BaseCmd(tbbz, cmdb, 0, cmdb.length, "G2".getBytes(), r);
        // The reply must start with G2; BaseComm has already checked that.
        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }

            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));
            // Removes the reply code; the next two characters are the status.
            cmd = cmd.substring(2);
            String s = cmd.substring(0, 2);
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            // Status codes not handled here fall out of the switch and return the map with 99.
            switch (Integer.parseInt(s)) {
                case 0:
                    // Success needs a reply of exactly 148 characters: G2, the status, and three
                    // pairs of 32 plus 16 characters, 144 in all.
                    if (cmd.length() + 2 != 148) {
                        return ret;
                    }
                    cmd = cmd.substring(2);
                    // Each pair is a 32-character K value followed by a 16-character V value,
                    // stored in turn under IssueKencK/V, IssueKmacK/V and IssueKdekK/V.
                    String IssueKencK = cmd.substring(0, 32);
                    cmd = cmd.substring(32);
                    String IssueKencV = cmd.substring(0, 16);
                    cmd = cmd.substring(16);
                    ret.put("IssueKencK", IssueKencK);
                    ret.put("IssueKencV", IssueKencV);
                    String IssueKmacK = cmd.substring(0, 32);
                    cmd = cmd.substring(32);
                    String IssueKmacV = cmd.substring(0, 16);
                    cmd = cmd.substring(16);
                    ret.put("IssueKmacK", IssueKmacK);
                    ret.put("IssueKmacV", IssueKmacV);
                    String IssueKdekK = cmd.substring(0, 32);
                    cmd = cmd.substring(32);
                    String IssueKdekV = cmd.substring(0, 16);
                    cmd = cmd.substring(16);
                    ret.put("IssueKdekK", IssueKdekK);
                    ret.put("IssueKdekV", IssueKdekV);
                    ret.put("status", "00:成功");
                    return ret;

                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;

                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;

                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;

                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;

                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;

                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;

                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
            }
        }
        return ret;
    }

    /****************************************
     * 
     * @return 返回的map中status为状态码及说明
     */

    public Map<String, String> KdekDcDthhmy_G2(int alg, SJJ1310LKKey bhmy, String pssj, int kxljsq, int mgmytcd,
            int bdcmyfsjs, String bdcmyfsyz, SJJ1310LKKey[] bdcmy) {
        // Same 99 default and alg check as G1; the reply code expected is G3.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        if (alg != 0 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }

        String cmd = "G2" + (alg == 0 ? "00" : "01");
        // bhmy is written as K plus a four-digit index when inx is above 0, otherwise as KeyFlg
        // followed by keys.
        if (bhmy.inx > 0) {
            cmd += "K" + String.format("%04d", bhmy.inx);
        } else {
            cmd = cmd + bhmy.KeyFlg + bhmy.keys;
        }

        // pssj goes in as given; kxljsq becomes four uppercase hex digits and mgmytcd and
        // bdcmyfsjs two each, so kxljsq 1 gives 0001 and mgmytcd 16 gives 10.
        cmd += pssj + String.format("%04X", kxljsq) + String.format("%02X", mgmytcd)
                + String.format("%02X", bdcmyfsjs);
        cmd += bdcmyfsyz;
        // The entry count is two decimal digits, 00 when bdcmy is null.
        cmd += String.format("%02d", bdcmy == null ? 0 : bdcmy.length);
        String xs;
        for (int hh = 0; bdcmy != null && hh < bdcmy.length; hh++) {
            // Each entry gets its 1-based number left-padded with zeros to twice mgmytcd's decimal
            // digits read as hex: mgmytcd 8 gives 16 characters, 0000000000000001 for the first
            // entry, while 10 is read as 0x10 and gives 32.
            xs = String.format("%d", hh + 1);
            while (xs.length() < Integer.parseInt(mgmytcd + "", 16) * 2) {
                xs = "0" + xs;
            }
            // Entries with an index use KeyType, K and four digits; others use KeyType, KeyFlg and
            // the key text.
            if (bdcmy[hh].inx > 0) {
                cmd += bdcmy[hh].KeyType + "K" + String.format("%04d", bdcmy[hh].inx) + xs;
            } else {
                cmd = cmd + bdcmy[hh].KeyType + bdcmy[hh].KeyFlg + bdcmy[hh].keys + xs;
            }
        }
        // A semicolon closes the entry list.
        cmd += ";";

        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();
        log.info("发送给加密机命令：" + msgSummary(cmd, 2));
        // Sent with needSynchronized false, so the first HSM that succeeds ends the call.
        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "G3".getBytes(), r);
        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }
            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));
            cmd = cmd.substring(2);

            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            switch (Integer.parseInt(s)) {
                case 0:
                    // Success needs the status plus a four-digit hex length.
                    if (cmd.length() < 6) {
                        return ret;
                    }
                    cmd = cmd.substring(2);
                    String mwcd = cmd.substring(0, 4);
                    cmd = cmd.substring(4);
                    int hhhs;
                    // A null bdcmy throws inside this try and is caught, returning 99.
                    try {
                        int haa = bdcmy.length;
                        // mwcd is a byte count in hex, so the text holds twice as many characters;
                        // each exported key adds a 16-character check value. For mwcd 0010 and two
                        // keys the rest must be 32 + 32 = 64 characters.
                        hhhs = Integer.parseInt(mwcd, 16) * 2;
                        haa = haa * 16;
                        haa = hhhs + haa;
                        if (haa != cmd.length()) {
                            return ret;
                        }
                        ret.put("mwk", cmd.substring(0, hhhs));
                        cmd = cmd.substring(hhhs);
                    } catch (Exception e) {
                        return ret;
                    }

                    // Check values are stored as zmyjy0, zmyjy1 and so on, in entry order.
                    for (int hj = 0; hj < bdcmy.length; hj++) {
                        ret.put("zmyjy" + hj, cmd.substring(0, 16));
                        cmd = cmd.substring(16);
                    }
                    ret.put("status", "00:成功");
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;

                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;

                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;

                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;

                case 32:
                    ret.put("status", "32:非法的密钥头长度");
                    return ret;

                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;

                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;

                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
            }
        }
        return ret;
    }


    // G3
    public Map<String, String> KdekJmmgsj_G3(int alg, SJJ1310LKKey ymy, String pssj, int kxljsq,
            String jmsj, int pad) {
        // Same 99 default and alg check as G1; the reply code expected is G4.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        if (alg != 0 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }

        String cmd = "G3" + (alg == 0 ? "00" : "01");

        if (ymy.inx > 0) {
            cmd += "K" + String.format("%04d", ymy.inx);
        } else {
            cmd = cmd + ymy.KeyFlg + ymy.keys;
        }

        // The data length is jmsj's character count halved, as four hex digits: 32 hex characters
        // give 0010; pad follows as two decimal digits.
        cmd += pssj + String.format("%04X", kxljsq) + String.format("%04X", jmsj.length() / 2);
        cmd += jmsj;
        cmd += String.format("%02d", pad);

        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();

        log.info("发送给加密机命令：" + msgSummary(cmd, 2));

        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "G4".getBytes(), r);

        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }

            cmd = new String(outb);
            log.info("从加密机获得的响应1：" + msgSummary(cmd, 4));
            cmd = cmd.substring(2);
            if (cmd == null || cmd.length() < 2) {
                log.error("从加密机获得的响应2：" + cmd);
                return ret;
            }

            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }

            switch (Integer.parseInt(s)) {
                case 0:
                    if (cmd.length() < 6) {
                        return ret;
                    }
                    cmd = cmd.substring(2);
                    String mwcd = cmd.substring(0, 4);
                    cmd = cmd.substring(4);
                    // The result must be exactly mwcd bytes as hex text, so 0010 means 32
                    // characters; anything longer or shorter returns 99.
                    int hhhs = Integer.parseInt(mwcd, 16) * 2;

                    if (cmd.length() != hhhs) {
                        return ret;
                    }
                    cmd = cmd.substring(0, hhhs);
                    // Stored under mwsj.
                    ret.put("mwsj", cmd);
                    ret.put("status", "00:成功");
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;
                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;

                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;

                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;

                case 32:
                    ret.put("status", "32:非法的密钥头长度");
                    return ret;

                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;
                case 39:
                    ret.put("status", "39:非法的数据填充方式");
                    return ret;
                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;

                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;

                case 80:
                    ret.put("status", "80:非法的数据长度");
                    return ret;
            }
        }
        return ret;
    }

    public Map<String, String> SencJm_G4(int alg, SJJ1310LKKey ymy, String pssj,
            int kxljsq, String srsj, int pad) {
        // Built the same way as G3 with command G4 and reply code G5; the result is stored under
        // jmsj.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        if (alg != 0 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }

        String cmd = "G4" + (alg == 0 ? "00" : "01");

        if (ymy.inx > 0) {
            cmd += "K" + String.format("%04d", ymy.inx);
        } else {
            cmd = cmd + ymy.KeyFlg + ymy.keys;
        }

        // srsj's character count halved as four hex digits, so 16 hex characters give 0008.
        cmd += pssj + String.format("%04X", kxljsq) + String.format("%04X", srsj.length() / 2);
        cmd += srsj;
        cmd += String.format("%02d", pad);

        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();
        log.info("发送给加密机命令：" + msgSummary(cmd, 2));
        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "G5".getBytes(), r);

        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }

            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));
            cmd = cmd.substring(2);
            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            switch (Integer.parseInt(s)) {
                case 0:
                    if (cmd.length() < 6) {
                        return ret;
                    }
                    cmd = cmd.substring(2);
                    String mwcd = cmd.substring(0, 4);
                    cmd = cmd.substring(4);
                    // Same exact-length rule as G3: mwcd 0008 requires 16 characters.
                    int hhhs = Integer.parseInt(mwcd, 16) * 2;
                    if (cmd.length() != hhhs) {
                        return ret;
                    }
                    cmd = cmd.substring(0, hhhs);
                    ret.put("jmsj", cmd);
                    ret.put("status", "00:成功");
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;
                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;

                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;

                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;

                case 32:
                    ret.put("status", "32:非法的密钥头长度");
                    return ret;

                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;
                case 39:
                    ret.put("status", "39:非法的数据填充方式");
                    return ret;
                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;

                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
                case 80:
                    ret.put("status", "80:非法的数据长度");
                    return ret;
            }
        }
        return ret;

    }

    public Map<String, String> SencJsCMAC_G5(int alg, SJJ1310LKKey ymy, String pssj,
            int kxljsq, String srsj, int pad, int ICVMode, String ICV) {
        // Only alg 3 or 1 is accepted here, written as 03 or 01.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        if (alg != 3 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }
        String cmd = "G5" + (alg == 3 ? "03" : "01");

        if (ymy.inx > 0) {
            cmd += "K" + String.format("%04d", ymy.inx);
        } else {
            cmd = cmd + ymy.KeyFlg + ymy.keys;
        }

        // Same data layout as G3, then pad as two digits, ICVMode as one digit and ICV as given.
        cmd += pssj + String.format("%04X", kxljsq) + String.format("%04X", srsj.length() / 2);
        cmd += srsj;
        cmd += String.format("%02d", pad);
        cmd += String.format("%01d", ICVMode);
        cmd += ICV;

        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();

        log.info("发送给加密机命令：" + msgSummary(cmd, 2));

        // The reply code expected is G6.
        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "G6".getBytes(), r);

        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }
            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));

            cmd = cmd.substring(2);
            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            switch (Integer.parseInt(s)) {

                case 0:

                    // Success needs the status and at least 16 more characters; everything after
                    // the status is stored as MAC, not cut to 16.
                    if (cmd.length() < 18) {
                        return ret;
                    }
                    cmd = cmd.substring(2);
                    ret.put("MAC", cmd);
                    ret.put("status", "00:成功");
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;
                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;
                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;
                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;
                case 32:
                    ret.put("status", "32:非法的ICV使用模式");
                    return ret;
                case 34:
                    ret.put("status", "34:非法的MAC算法模式");
                    return ret;
                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;
                case 39:
                    ret.put("status", "39:非法的数据填充方式");
                    return ret;
                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;
                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
                case 80:
                    ret.put("status", "80:非法的数据长度");
                    return ret;

            }
        }
        return ret;
    }

    public Map<String, String> SrmacJsRMAC_G6(int alg, SJJ1310LKKey ymy, String pssj,
            int kxljsq, String srsj, int pad, int ICVMode, String ICV, String mac) {
        // Like G5 with mac appended last; the reply code expected is G7.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        if (alg != 3 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }
        String cmd = "G6" + (alg == 3 ? "03" : "01");

        if (ymy.inx > 0) {
            cmd += "K" + String.format("%04d", ymy.inx);
        } else {
            cmd = cmd + ymy.KeyFlg + ymy.keys;
        }

        cmd += pssj + String.format("%04X", kxljsq) + String.format("%04X", srsj.length() / 2);
        cmd += srsj;
        cmd += String.format("%02d", pad);
        cmd += String.format("%01d", ICVMode);
        cmd += ICV;
        cmd += mac;

        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();

        log.info("发送给加密机命令：" + msgSummary(cmd, 2));

        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "G7".getBytes(), r);

        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }
            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));

            cmd = cmd.substring(2);
            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            switch (Integer.parseInt(s)) {
                // 00 stores only the status; 01 stores the text after the status under R-MAC.
                case 0:
                    cmd = cmd.substring(2);
                    ret.put("status", "00:成功");
                    return ret;
                case 1:
                    ret.put("status", "01:计算（校验）失败");
                    cmd = cmd.substring(2);
                    ret.put("R-MAC", cmd);
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;
                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;
                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;
                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;
                case 32:
                    ret.put("status", "32:非法的ICV使用模式");
                    return ret;
                case 34:
                    ret.put("status", "34:非法的MAC算法模式");
                    return ret;
                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;
                case 39:
                    ret.put("status", "39:非法的数据填充方式");
                    return ret;
                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;
                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
                case 80:
                    ret.put("status", "80:非法的数据长度");
                    return ret;

            }
        }
        return ret;
    }

    public Map<String, String> Wbrz_G7(SJJ1310LKKey ymy, String pssj, String zdsjs, String kpsjs, String kprzmw) {
        // No alg parameter; the key is followed by pssj, zdsjs, kpsjs and kprzmw exactly as given,
        // and G8 is expected back.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        String cmd = "G7";
        if (ymy.inx > 0) {
            cmd += "K" + String.format("%04d", ymy.inx);
        } else {
            cmd = cmd + ymy.KeyFlg + ymy.keys;
        }
        cmd += pssj + zdsjs + kpsjs + kprzmw;
        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();

        log.info("发送给加密机命令：" + msgSummary(cmd, 2));

        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "G8".getBytes(), r);

        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }
            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));
            cmd = cmd.substring(2);
            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            switch (Integer.parseInt(s)) {
                // The whole text after the status is stored as zjrzmw without a length check.
                case 0:
                    cmd = cmd.substring(2);
                    ret.put("zjrzmw", cmd);
                    ret.put("status", "00:成功");
                    return ret;
                case 1:
                    ret.put("status", "01:计算（校验）失败");
                    cmd = cmd.substring(2);
                    ret.put("R-MAC", cmd);
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;
                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;
                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;
                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;
                case 32:
                    ret.put("status", "32:非法的ICV使用模式");
                    return ret;
                case 34:
                    ret.put("status", "34:非法的MAC算法模式");
                    return ret;
                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;
                case 39:
                    ret.put("status", "39:非法的数据填充方式");
                    return ret;
                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;
                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
                case 80:
                    ret.put("status", "80:非法的数据长度");
                    return ret;

            }
        }
        return ret;

    }

    /**
     * Concatenates UUIDs as 32 lowercase hex characters each until the length reaches l, then cuts
     * to l: l = 40 takes two UUIDs and keeps 40 characters, l = 32 stops after one, l = 0 returns
     * an empty string.
     */
    private static String GenRandomStr(int l, char mode) {
        String s = "";

        while (s.length() != l) {
            String r = UUID.randomUUID().toString();
            r = r.toLowerCase().replaceAll("-", "");
            s += r;
            if (s.length() > l) {
                s = s.substring(0, l);
                break;
            }

        }
        return s;

    }

    private static String GenGUID() {

        // 32 random lowercase hex characters, one UUID without dashes.
        return GenRandomStr(32, 'H');

    }

    /**
     * Returns the first shown bytes, clamped so they never run past len or the array end, followed
     * by the total length in brackets; shown 2 on a 40-byte command gives its two-letter code and
     * "...(40)".
     */
    private static String msgSummary(byte[] b, int off, int len, int shown) {
        if (b == null) {
            return "null";
        }
        int n = Math.max(0, Math.min(shown, Math.min(len, b.length - off)));
        return new String(b, off, n) + "...(" + len + ")";
    }

    private static String msgSummary(String s, int shown) {
        if (s == null) {
            return "null";
        }
        // Uses the platform default charset, so the length counts bytes, not characters.
        byte[] b = s.getBytes();
        return msgSummary(b, 0, b.length, shown);
    }

    public Map<String, String> BhmyJmDcmyTY_SH(int alg, SJJ1310LKKey bhmy, String[] fsyz, int hhmyms,
            String hhmyyz, SJJ1310LKKey dcmy, String[] dcmyfsyz, String myt1) {
        // Builds command SH; keys here put KeyType before KeyFlg, and the reply code expected is
        // SI.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        if (alg != 0 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }
        String cmd = "SH" + (alg == 0 ? "00" : "01");

        if (bhmy.inx > 0) {
            cmd += "K" + String.format("%04d", bhmy.inx);
        } else {

            cmd = cmd + bhmy.KeyType + bhmy.KeyFlg + bhmy.keys;
        }
        // 分散因子个数
        cmd += String.format("%02d", fsyz.length);
        // Each factor must be 32 characters; other entries are logged and left out of the command
        // text.
        if (fsyz != null && fsyz.length > 0) {
            for (int i = 0; i < fsyz.length; i++) {
                if (fsyz[i] == null || fsyz[i].length() != 32) {
                    log.error("BhmyJmDcmyTY_SH fsyz error [" + fsyz[i] + "]");
                } else {
                    cmd += fsyz[i];
                }
            }
        }
        // hhmyms is two decimal digits followed by hhmyyz as given.
        cmd += String.format("%02d", hhmyms) + hhmyyz;
        // 导出标识
        if (dcmy.inx > 0) {
            cmd += "K" + String.format("%04d", dcmy.inx);
        } else {

            cmd = cmd + dcmy.KeyType + dcmy.KeyFlg + dcmy.keys;
        }
        // The dcmy factor count and factors appear only when dcmyfsyz is non-empty.
        if (dcmyfsyz != null && dcmyfsyz.length > 0) {
            cmd += String.format("%02d", dcmyfsyz.length);
            for (int i = 0; i < dcmyfsyz.length; i++) {
                if (dcmyfsyz[i] == null || dcmyfsyz[i].length() != 32) {
                    log.error("BhmyJmDcmyTY_SH dcmyfsyz error [" + dcmyfsyz[i] + "]");
                } else {
                    cmd += dcmyfsyz[i];
                }
            }
        }
        // myt1's byte count halved as two lowercase hex digits, so 32 characters give 10.
        cmd += String.format("%02x", myt1.getBytes().length / 2);
        cmd += myt1;

        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();

        log.info("发送给加密机命令：" + msgSummary(cmd, 2));

        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "SI".getBytes(), r);

        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = r.get(0);
            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));
            cmd = cmd.substring(2);
            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            switch (Integer.parseInt(s)) {
                case 0:
                    cmd = cmd.substring(2);
                    if (cmd.length() < 20) {
                        return ret;
                    }
                    try {
                        s = cmd.substring(0, 4);
                        // The rest after the status is a four-hex-digit length L, L × 2 hex
                        // characters of mwk and a 16-character jyz: L 0008 requires 4 + 16 + 16 =
                        // 36 characters.
                        if (Integer.parseInt(s, 16) * 2 + 4 + 16 != cmd.length()) {
                            return ret;
                        }
                        cmd = cmd.substring(4);
                        int os = Integer.parseInt(s, 16) * 2;
                        ret.put("mwk", cmd.substring(0, os));
                        ret.put("jyz", cmd.substring(os));
                    } catch (Exception ss) {
                        return ret;
                    }
                    ret.put("status", "00:成功");
                    return ret;
                case 1:
                    ret.put("status", "01:计算（校验）失败");
                    cmd = cmd.substring(2);
                    ret.put("R-MAC", cmd);
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;
                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;
                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;
                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;
                case 32:
                    ret.put("status", "32:非法的ICV使用模式");
                    return ret;
                case 34:
                    ret.put("status", "34:非法的MAC算法模式");
                    return ret;
                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;
                case 39:
                    ret.put("status", "39:非法的数据填充方式");
                    return ret;
                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;
                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
                case 80:
                    ret.put("status", "80:非法的数据长度");
                    return ret;
            }
        }
        return ret;
    }

    public Map<String, String> TysjMAC_S0(int alg, int macOff, SJJ1310LKKey ymy,
            String[] fsyz, int hhmyms, String hhmyyz, int pad, String srsj, String iv) {
        // Builds S0 with a two-digit macOff after the alg code; the reply code expected is S1.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        if (alg != 3 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }

        String cmd = "S0" + (alg == 3 ? "03" : "01");

        cmd += String.format("%02d", macOff);

        if (ymy.inx > 0) {
            cmd += "K" + String.format("%04d", ymy.inx);
        } else {

            cmd = cmd + ymy.KeyType + ymy.KeyFlg + ymy.keys;
        }
        // 分散因子个数
        cmd += String.format("%02d", fsyz.length);
        if (fsyz != null && fsyz.length > 0) {
            for (int i = 0; i < fsyz.length; i++) {
                if (fsyz[i] == null || fsyz[i].length() != 32) {
                    log.error("BhmyJmDcmyTY_SH fsyz error [" + fsyz[i] + "]");
                } else {
                    cmd += fsyz[i];
                }
            }
        }
        cmd += String.format("%02d", hhmyms) + hhmyyz;
        cmd += String.format("%02d", pad);
        // srsj's length is its character count, not halved, as four lowercase hex digits: 32
        // characters give 0020; null or empty sends 0000 and no data.
        if (srsj != null && srsj.length() > 0)
            cmd += String.format("%04x", srsj.length()) + srsj;
        else
            cmd += String.format("%04x", 0);
        // iv is appended as given.
        cmd += iv;

        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();

        log.info("发送给加密机命令：" + msgSummary(cmd, 2));

        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "S1".getBytes(), r);

        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }

            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));

            cmd = cmd.substring(2);
            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            switch (Integer.parseInt(s)) {

                case 0:

                    cmd = cmd.substring(2);
                    // Success requires more than four characters after the status; shorter text
                    // returns 99 even with status 00. The whole remainder is stored under mwk.
                    if (cmd.length() > 4) {
                        try {
                            ret.put("mwk", cmd);
                        } catch (Exception ss) {
                            return ret;
                        }
                        ret.put("status", "00:成功");
                    }
                    return ret;
                case 1:
                    ret.put("status", "01:计算（校验）失败");
                    cmd = cmd.substring(2);
                    ret.put("R-MAC", cmd);
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;
                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;
                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;
                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;
                case 32:
                    ret.put("status", "32:非法的ICV使用模式");
                    return ret;
                case 34:
                    ret.put("status", "34:非法的MAC算法模式");
                    return ret;
                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;
                case 39:
                    ret.put("status", "39:非法的数据填充方式");
                    return ret;
                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;
                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
                case 80:
                    ret.put("status", "80:非法的数据长度");
                    return ret;
            }
        }
        return ret;
    }

    public Map<String, String> Tysjjm_S3(int alg, SJJ1310LKKey jmmy,
            String[] fsyz, int hhmyms, String hhmyyz, int pad, String srsj, String iv) {
        // Same layout as S0 without macOff, with alg 0 or 1 and reply code S4.
        Map<String, String> ret = new Hashtable<>();
        ret.put("status", "99:通讯错误");
        if (alg != 0 && alg != 1) {
            ret.put("status", "98:算法参数错误");
            return ret;
        }

        String cmd = "S3" + (alg == 0 ? "00" : "01");

        if (jmmy.inx > 0) {
            cmd += "K" + String.format("%04d", jmmy.inx);
        } else {

            cmd = cmd + jmmy.KeyType + jmmy.KeyFlg + jmmy.keys;
        }
        // 分散因子个数
        cmd += String.format("%02d", fsyz.length);
        if (fsyz != null && fsyz.length > 0) {
            for (int i = 0; i < fsyz.length; i++) {
                if (fsyz[i] == null || fsyz[i].length() != 32) {
                    log.error("BhmyJmDcmyTY_SH fsyz error [" + fsyz[i] + "]");
                } else {
                    cmd += fsyz[i];
                }
            }
        }
        cmd += String.format("%02d", hhmyms) + hhmyyz;
        cmd += String.format("%02d", pad);
        if (srsj != null && srsj.length() > 0)
            cmd += String.format("%04x", srsj.length()) + srsj;
        else
            cmd += String.format("%04x", 0);
        cmd += iv;

        byte[] cmdb = cmd.getBytes();
        ArrayList<byte[]> r = new ArrayList<>();

        log.info("发送给加密机命令：" + msgSummary(cmd, 2));

        int rc = this.BaseCmd(false, cmdb, 0, cmdb.length, "S4".getBytes(), r);

        if (rc == 0 && r.size() != 0 && r.get(0).length >= 2) {
            byte[] outb = null;
            if (r.size() > 0) {
                outb = r.get(0);
                r.remove(0);
            }

            cmd = new String(outb);
            log.info("从加密机获得的响应：" + msgSummary(cmd, 4));

            cmd = cmd.substring(2);
            String s = cmd.length() >= 2 ? cmd.substring(0, 2) : "-";
            if (BaseAPI.isMathString(s) == false) {
                return ret;
            }
            switch (Integer.parseInt(s)) {

                case 0:

                    cmd = cmd.substring(2);
                    if (cmd.length() < 4) {
                        return ret;
                    }
                    try {
                        s = cmd.substring(0, 4);
                        // Here the data after the four-hex-digit length L is raw bytes, not hex
                        // text: the reply must hold 2 code bytes, 2 status bytes, 4 length
                        // characters and exactly L bytes, so L 0010 needs a 24-byte reply.
                        if (Integer.parseInt(s, 16) + 4 != outb.length - 2 - 2) {
                            return ret;
                        }
                        String sssx = "";
                        byte[] sss = new byte[Integer.parseInt(s, 16) * 2];
                        // Bytes from offset 8, just past code, status and length, are turned into
                        // lowercase hex, so 16 bytes give 32 characters under mwk.
                        for (int ii = 0; ii < Integer.parseInt(s, 16); ii++) {
                            sssx += String.format("%02x", outb[ii + 8]);
                        }
                        ret.put("mwk", sssx);
                    } catch (Exception ss) {
                        return ret;
                    }

                    ret.put("status", "00:成功");
                    return ret;
                case 1:
                    ret.put("status", "01:计算（校验）失败");
                    cmd = cmd.substring(2);
                    ret.put("R-MAC", cmd);
                    return ret;
                case 3:
                    ret.put("status", "03:非法的加密算法模式");
                    return ret;
                case 4:
                    ret.put("status", "04:非法的密钥类型");
                    return ret;
                case 9:
                    ret.put("status", "09:非法的密钥导出个数");
                    return ret;
                case 10:
                    ret.put("status", "10:密钥不符合奇校验");
                    return ret;
                case 15:
                    ret.put("status", "15:无效的输入数据（无效的格式/字符或长度错误）");
                    return ret;
                case 21:
                    ret.put("status", "21:非法的密钥索引");
                    return ret;
                case 26:
                    ret.put("status", "26:非法的密钥标识(或不支持的算法)");
                    return ret;
                case 32:
                    ret.put("status", "32:非法的ICV使用模式");
                    return ret;
                case 34:
                    ret.put("status", "34:非法的MAC算法模式");
                    return ret;
                case 36:
                    ret.put("status", "36:非法的分散级数");
                    return ret;
                case 39:
                    ret.put("status", "39:非法的数据填充方式");
                    return ret;
                case 41:
                    ret.put("status", "41:无主密钥或加密卡运算单元错误");
                    return ret;
                case 45:
                    ret.put("status", "45:密钥不存在");
                    return ret;
                case 80:
                    ret.put("status", "80:非法的数据长度");
                    return ret;
            }
        }
        return ret;
    }


    /**
     * Reads pairs of hex digits in either case: "0A1b" gives {0x0A, 0x1B}. An odd length throws
     * StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s
                    .charAt(i + 1), 16));
        }
        return data;
    }

    private static final String hexStr = "0123456789ABCDEF";

    /**
     * Uppercase, two characters per byte: {0x0A, (byte) 0xFF} gives "0AFF"; null gives null and an
     * empty array an empty string.
     */
    public static String byteToHexString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking before shifting keeps a negative byte's sign bits out of the index.
            sb.append(hexStr.charAt((b[i] & 0xf0) >> 4));
            sb.append(hexStr.charAt((b[i] & 0x0f) >> 0));
        }
        return sb.toString();
    }

    // 在一个连接上连续发送 10000 次命令，打印耗时和速率
    public void XXTets() {
        int rc = -1;
        // Consumes one step of the shared counter, so it also flips the order seen by the next
        // BaseCmd.
        int sl = HSM_YB++;
        // The 16-byte command and the A9 reply code are fixed; the length 16 passed to BaseComm
        // matches the command.
        byte[] cmd = "A8000K2000K2000X".getBytes();
        byte[] bkhd = "A9".getBytes();
        System.out.println(new Date());
        // a is taken before the order is built, so the first printed figure covers that work and
        // the pool borrow.
        long a = System.currentTimeMillis();
        HSMTable[] hts = new HSMTable[hsmTable.size()];
        for (int i = 0; i < hsmTable.size(); i++) {
            if (sl % 2 == 0) {
                hts[hsmTable.size() - i - 1] = (HSMTable) hsmTable.get(i);
            } else {
                hts[i] = (HSMTable) hsmTable.get(i);
            }
        }
        for (int i = 0; i < hts.length; i++) {
            HSMTable ht = hts[i];
            int errc = 0;
            if (ht.status < 3) {
                Poolable pb = null;
                // Uses the first usable HSM in the alternating order, holds one pooled connection
                // for all 10000 commands and puts it back afterwards. The rate divides by the
                // elapsed milliseconds.
                pb = ht.poolhd.get();
                // The pool is used here even for SDLJ tables, unlike BaseCmd.
                if (pb != null) {
                    long b = System.currentTimeMillis();
                    try {
                        int ii = 0;
                        while (ii++ < 10000) {
                            ArrayList<byte[]> r = new ArrayList<>();
                            // Return codes are ignored, so failed exchanges count toward the rate
                            // like good ones.
                            BaseComm(ht, cmd, 0, 16, (SocketEx) pb, bkhd, r);
                        }
                    } catch (Exception ss) {
                        ss.printStackTrace();
                    }
                    long c = System.currentTimeMillis();
                    ht.poolhd.put(pb);
                    System.out.println("时间差[" + (b - a) + "]["
                            + ((float) (10000L * 1000L) / (c - b)) + "]");
                    System.out.println(new Date());
                    return;
                }
            }
        }
    }
}
