package cn.com.torbenia.Communication.beforeUse;

/**
 * Connection settings for one HSM entry; min and max are copied by SPool(HSMTable), which tries to
 * open min sockets up front.
 */
public 	class HSMTable{
		public byte[] initHandle = new byte[4];//os返回的请求句柄
		public byte[] uid = new byte[20];//加密机用户名
		public byte localUid = 0;
		public String ip;//加密机IP地址
		public int port;//加密机端口
		public String user;//加密机用户名
		public String pwd;//加密机口令
		public byte[] head = new byte[0];//指令头
		public int SocketTimeout;//SOCKET读写超时时间
		public int RccTime; //断线重连时间
		public int socketliveexpire; //socker存活时间 分钟计算
		public int status = 0 ;//状态 =0联机， =1脱机
		public final static int MAX_ERROR_NUM = 3;
		public boolean SDLJ = false;//加密机管理/业务通道标志 true=是管理 false不是
		public long lasttime ;//当错误发生时 记录当前的系统时间
		public long lst = System.currentTimeMillis() ;//使用过程中记录每个步骤时使用的开始时间
		public SPool poolhd ;
		public int min = 0;
		public int max = 0;
	}
