/*
 * Load-tests an HSM connection through BaseAPI with many threads. main reads four arguments,
 * builds BaseAPI from a config file, sets the channel flag on every HSM entry and starts the
 * worker threads. Workers block on the shared BaseAPI monitor until an extra starter thread calls
 * notifyAll. Each worker then runs the same seven key and MAC commands lp times and bumps the
 * shared counter tc. Meanwhile main polls every 4 seconds and prints throughput until all workers
 * end or tc reaches the target.
 */
package cn.com.torbenia.Communication.beforeUse;

import java.util.ArrayList;
import java.util.Map;

public 	class test1310 extends Thread{
	public static String LOK = "---------------";
	BaseAPI ba = null;
	/**
	 * Iterations per worker; -1 marks the starter thread.
	 */
	int lp = 1000;
	public test1310(BaseAPI b,int p){this.ba=b;this.lp=p;}
	/**
	 * Sends two fixed RSA commands through BaseCmd, each with a two-letter code. It stops at the
	 * first failure: a nonzero return, no reply, or a first reply shorter than 2 bytes.
	 */
	public void testRSA(){
		byte[] cmd1 = BaseAPI.hexStringToByteArray("454F303130818702818100" +
				"AF025B128DABB78A478A3B5D83BFA61B61B27E675213F61E1E1AC5B16DB0E3F04CE9864742166A88B39C2155" +
				"6119B44B3FD78EB19D47207B43A5196502ACED64FC9B7B683154CD6CF508258C03F83FA45FBF83CD55F4BB07" +
				"5A1684EB825BC6F5A1083C4FAA424551B6DC53FD2CE14CCDA5D91D6433885C12CCE367776006407D02010312345678");
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        System.out.println("\ufffd\ufffd\ufffd\u0378\ufffd\ufffd\ufffd\u073b\ufffd\ufffd\ufffd\ufffd\ue8fa"+cmd1);
        int rc=ba.BaseCmd(false, cmd1, 0, cmd1.length,"EP".getBytes(), r);
        if(rc!=0 || r.size()==0 || r.get(0).length<2){System.out.println("----------------------.RSA Error ----------------------.");return;}
        cmd1 = BaseAPI.hexStringToByteArray("545630313030305835374443" +
        		"383742334535393136463739433743444135353943414342414242363030393930818702818100" +
        		"AF025B128DABB78A478A3B5D83BFA61B61B27E675213F61E1E1AC5B16DB0E3F04C" +
        		"E9864742166A88B39C21556119B44B3FD78EB19D47207B43A5196502ACED64FC9B7B68315" +
        		"4CD6CF508258C03F83FA45FBF83CD55F4BB075A1684EB825BC6F5A1083C4FAA424551B6DC" +
        		"53FD2CE14CCDA5D91D6433885C12CCE367776006407D020103" +
        		"123456783B69702417");//指令尾
        // A fresh list makes the second reply check see only the second command's replies.
        r = new ArrayList<byte[]>();System.out.println("\ufffd\ufffd\ufffd\u0378\ufffd\ufffd\ufffd\u073b\ufffd\ufffd\ufffd\ufffd\ue8fa"+cmd1);
        rc=ba.BaseCmd(false, cmd1, 0, cmd1.length,"TW".getBytes(), r);
        if(rc!=0 || r.size()==0 || r.get(0).length<2){ System.out.println("----------------------.RSA Error ----------------------.");return;}
	}
	public void run(){System.out.println(this.currentThread().toString());
		// lp==-1 is the starter thread that releases all waiting workers
		synchronized(ba){try{ if(this.lp==-1){ba.notifyAll();return;}if(this.st==0) ba.wait();}catch(Exception e){}}
		System.out.println(this.currentThread().toString());
		// cc++<lp runs exactly lp rounds: with lp 3 it tests 0, 1 and 2. tc is bumped under the
		// class lock so concurrent workers don't lose counts.
		for(int cc=0;cc++<this.lp;){ synchronized(test1310.class){tc++;}
			Map<String, String> r = null;
			SJJ1310LKKey bhmy = null;SJJ1310LKKey[] bdcmy = null;
			bdcmy = new SJJ1310LKKey[3];	
			// 1 提交明文密钥组件
			r = ba.CSKmcDcFXSKmc3Kpmy_G1(0,-1,"X","FB1EBAD4D27986591CDD805C09C6E5AC",-1,"X","FB1EBAD4D27986591CDD805C09C6E5AC","010203040506",1);
			// Every step checks the "status" entry for a "00:" prefix and prints the step name and
			// thread only on failure. The loop carries on either way.
			if(r.get("status")==null || !r.get("status").startsWith("00:")){System.out.println("----CSKmcDcFXSKmc3Kpmy_G1-----"+Thread.currentThread().toString());}
			// 2 分散密钥
			bhmy = new SJJ1310LKKey("X","011","FB1EBAD4D27986591CDD805C09C6E5AC");//KMC='FB1EBAD4D27986591CDD805C09C6E5AC'
			bdcmy[0] = new SJJ1310LKKey("X","109","84BE3F9DF32844D77B60C89583EBC6B2");
			bdcmy[1] = new SJJ1310LKKey("R","109","8DBD3678578715FF669C473B64EDDA3E");
			bdcmy[2] = new SJJ1310LKKey("R","109","8DBD3678578715FF669C473B64EDDA3E");
			r =  ba.KdekDcDthhmy_G2(0,bhmy,"010203040506",1,2,1,"1234567890123456EDCBA9876FEDCBA9",bdcmy);
			if(r.get("status")==null || !r.get("status").startsWith("00:")){System.out.println("----KdekDcDthhmy_G2-----"+Thread.currentThread().toString());}
			// 3
			bhmy = new SJJ1310LKKey("X","011","FB1EBAD4D27986591CDD805C09C6E5AC");//KMC='FB1EBAD4D27986591CDD805C09C6E5AC'
			r = ba.KdekJmmgsj_G3(0,bhmy, "010203040506", 1, "010203040506", 1);
			if(r.get("status")==null || !r.get("status").startsWith("00:")){System.out.println("----KdekJmmgsj_G3-----"+Thread.currentThread().toString());}
			// 4
			bhmy = new SJJ1310LKKey("X","011","FB1EBAD4D27986591CDD805C09C6E5AC");//KMC='FB1EBAD4D27986591CDD805C09C6E5AC'
			r = ba.SencJm_G4(0,bhmy, "010203040506", 1, "010203040506", 1);
			if(r.get("status")==null || !r.get("status").startsWith("00:")){System.out.println("----SencJm_G4-----"+Thread.currentThread().toString());}
			// 5 CMAC
			bhmy = new SJJ1310LKKey("X","011","FB1EBAD4D27986591CDD805C09C6E5AC");//KMC='FB1EBAD4D27986591CDD805C09C6E5AC'
			r = ba.SencJsCMAC_G5(3,bhmy, "010203040506", 1, "010203040506", 1, 1, "1234567812345678");
			if(r.get("status")==null || !r.get("status").startsWith("00:")){System.out.println("----SencJsCMAC_G5-----"+Thread.currentThread().toString());}
			// 6 RMAC
			bhmy = new SJJ1310LKKey("X","011","FB1EBAD4D27986591CDD805C09C6E5AC");//KMC='FB1EBAD4D27986591CDD805C09C6E5AC'
			r = ba.SrmacJsRMAC_G6(3,bhmy, "010203040506", 1, "010203040506", 1, 1, "1234567812345678","28B21F67F75D1908");
			if(r.get("status")==null || !r.get("status").startsWith("00:")){System.out.println("----SrmacJsRMAC_G6-----"+Thread.currentThread().toString());}
			// 7
			bhmy = new SJJ1310LKKey("X","011","FB1EBAD4D27986591CDD805C09C6E5AC");//KMC='FB1EBAD4D27986591CDD805C09C6E5AC'
		 	r = ba.Wbrz_G7(bhmy,"010203040506", "0102030405060708","00010A0B0C0D0E0F","58031BFBC8D51290");
			if((r.get("status")==null || !r.get("status").startsWith("00:"))){System.out.println("----Wbrz_G7-----"+Thread.currentThread().toString());}
			}
		System.out.println("\ufffd\u07f3\ufffd\ufffd\u047e\ufffd\ufffd\ufffd\ufffd"+this.lp+"--"+Thread.currentThread().toString());
	}
			
	public void test2(){for(int i=0;i<3;i++) ba.XXTets();}
	/**
	 * Runs one pass of three further calls (a keyed operation, encryption of a 26-letter text, and
	 * a MAC). It prints the name of any call whose status lacks "00:".
	 */
	public void test1(){
		Map<String, String> r = null;SJJ1310LKKey bhmy = null;SJJ1310LKKey[] bdcmy = null;
		bdcmy = new SJJ1310LKKey[3];		
		bhmy = new SJJ1310LKKey("P","109","76298B89E695BC15036ADC0897419C5F");
		r = ba.BhmyJmDcmyTY_SH(0,bhmy,new String[]{},0,"",new SJJ1310LKKey("X","011","FB1EBAD4D27986591CDD805C09C6E5AC"),new String[]{"00112233445566778899AABBCCDDEEFF"}, "0102030405");
		if(r.get("status")==null || !r.get("status").startsWith("00:")){System.out.println("----BhmyJmDcmyTY_SH-----"+Thread.currentThread().toString());}
		// 加密
    	bhmy = new SJJ1310LKKey("R","109","8DBD3678578715FF669C473B64EDDA3E");
		r = ba.Tysjjm_S3(1,bhmy, new String[]{},0,"",1,"abcdefghijklmnopqrstuvwxyz",
			    		"00000000000000000000000000000000");
		if(r.get("status")==null || !r.get("status").startsWith("00:")){
		    		System.out.println("----Tysjjm_S3-----"+Thread.currentThread().toString());
		    	}
		// MAC
		r = ba.TysjMAC_S0(3,8,new SJJ1310LKKey("X","000","801617441513A2F135AB14EAAD1069DF"), new String[]{},0,"",1,"abcdefghijklmnopqrstuvwxyz",
			    		"0000000000000000");
		if(r.get("status")==null || !r.get("status").startsWith("00:")){
		    		System.out.println("----TysjMAC_S0-----"+Thread.currentThread().toString());
		    	}
  }
	
	/**
	 * Shared count of started rounds across all workers; main compares it with tnum times ctl.
	 */
	public static volatile int tc = 0 ;
	/**
	 * Stays 0 until main has started the workers; a worker reading 0 waits for the starter's
	 * notify.
	 */
	public static int st = 0 ;
	
	private static void test(){
		
		byte[] a =new byte[2];a[0]=(byte)-108;a[1]=(byte)-108;
		int val = ((a[0] & 0xff) * 256) + a[0];
	}
	
	
	
	public static void main(String[] args) {
		// Prints usage unless there are exactly four arguments, and ends with fewer.
		if(args.length!=4) System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...eg: exe true 2 100 ###true:false\ufffd\ufffd\u02be\ufffd\ufffdl\ufffd\u04e3\ufffdtrue\ufffd\ufffdl\ufffd\u04e3\ufffd  2\ufffd\ufffd\u02be\ufffd\u07f3\ufffd\ufffd\ufffd100\ufffd\ufffd\ufffd\u07f3\ufffd\ufffd\u06b5\ufffd\u046d\ufffd\ufffd\ufffd\ufffd");
		if(args.length<4) return;
		BaseAPI ba = null;
		test();
		// args[0] is parsed as an integer for InitLogger. A parse or construction failure prints
		// the trace and ends main.
		try{ ba = new BaseAPI(BaseAPI.InitLogger("d:/",Integer.parseInt(args[0])),"d:\\hsm.ini");if(ba==null) return;
		}catch (Exception e) {e.printStackTrace();return;}
		boolean d = Boolean.parseBoolean(args[1]);
		// args[1] goes into SDLJ on every non-null HSMTable; HSMTable marks this flag as
		// management versus business channel.
		for(int yu=0;yu<ba.hsmTable.size();yu++){HSMTable ht=(HSMTable)ba.hsmTable.get(yu);if(ht!=null ){ht.SDLJ=d;}
		}int tnum = Integer.parseInt(args[2]);
		// tnum (args[2]) is the worker count, and ctl is the rounds per worker.
		int ctl = Integer.parseInt(args[3]);
		System.out.println("\r\n\r\n------>\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\u0532\ufffd\ufffd\ufffd["+(d?"\ufffd\ufffd":"\ufffd\ufffd")+"]l\ufffd\ufffd\u0123\u02bd\ufffd\ufffd\ufffd\ufffd,\ufffd\u07f3\ufffd\ufffd\ufffd["+tnum+"]\ufffd\u07f3\ufffd\ufffd\ufffd\u046d\ufffd\ufffd\ufffd\ufffd["+ctl+"]<------");
		test1310[] ts = new test1310[tnum];
		// Workers are started before st becomes 1, so any of them may reach run's check first and
		// wait.
		for(int ij=0;ij<tnum;ij++) {ts[ij] = new test1310(ba,ctl); ts[ij].start();}
        // The local st declared here holds the start time and hides the static flag for the rest
        // of main.
        st=1;new test1310(ba,-1).start();long et,st=System.currentTimeMillis();while(true){int stopn = 0;
	        for(int ij=0;ij<tnum;ij++){ if(!ts[ij].isAlive()) stopn++;}
	        // The loop ends when all workers have died, or, further down, when tc reaches
	        // ctl*tnum.
	        if(stopn==tnum) break;
	        try{Thread.sleep(4000);}catch(Exception e){}
	        et=System.currentTimeMillis();
	        // Integer division: with tc 250 after 4 seconds it prints 250-4-62.0. The seconds
	        // check avoids dividing by zero during the first second.
	        if((et-st)/1000>0){ float f = tc/((et-st)/1000);try{
	        System.out.println(tc+"-"+(et-st)/1000+"-"+f);}catch(Exception e){}}if(tc>=ctl*tnum) break;}
    }
}
