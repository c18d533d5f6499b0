/*
 * Wraps one socket to an HSM with a connect timeout, a read timeout and a periodic reconnect.
 * reset replaces the socket and reports 0 for success or 1 for failure; smell calls it once the
 * expiry interval has passed.
 */
package cn.com.torbenia.Communication.beforeUse;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import myt.ObjectPool.Recyclable;

public 	class SocketEx implements Recyclable {
	   	public Socket hsmSocket; 
		public long prvtime;
		public String ip;
		public int port;
		public int expirtTime;
		public int socketTimeOut;
		public int cTimeOut;
		public boolean resetFlg = false;
		public static float jv=0f;
		static{
			String javaVersion="";
			javaVersion=System.getProperty("java.version");
			// Takes the first three characters, so "1.8.0" gives 1.8; a null or short string gives
			// 1.4.
			if(javaVersion!=null && javaVersion.length()>2){javaVersion=javaVersion.substring(0,3); jv=Float.parseFloat(javaVersion);}else{jv=1.4f;}
		}

		public int reset(){try{ try{if(hsmSocket!=null && !hsmSocket.isClosed()) hsmSocket.close(); }catch(Exception e){}
							hsmSocket = new Socket();
							// The connect timeout is applied only above 1.5. Both timeouts are
							// given in seconds and multiplied by 1000.
							if(jv>1.5f){hsmSocket.connect(new InetSocketAddress(this.ip,this.port),this.cTimeOut*1000);
							}else{hsmSocket = new Socket(ip, port);}hsmSocket.setSoTimeout(this.socketTimeOut * 1000);
			return 0;}catch(Exception e){try{hsmSocket.close();}catch(Exception er){er.printStackTrace();}}return 1; }
		public SocketEx(String ip, String port,String exp,String connTimeOut,String rwTimeOut) throws Exception{
			this.ip = ip;this.port = Integer.parseInt(port);this.expirtTime = Integer.parseInt(exp);this.socketTimeOut=Integer.parseInt(rwTimeOut);this.cTimeOut=Integer.parseInt(connTimeOut);
			// Expiry minutes outside 0..100 become 10.
			if(this.expirtTime>100 || this.expirtTime<0) this.expirtTime=10;
			if(reset()==1) throw new Exception("MYT can not Connect ["+ip+"]");}
		public void recycle(){System.out.println("SocketEx recycle ...");}
		public void smell() throws Exception{
			long ct=System.currentTimeMillis();
			// With expiry 10 this reconnects after 600000 ms. prvtime starts at 0, so the first
			// call reconnects. A failed reset leaves prvtime unchanged, so the next call retries.
			if((this.expirtTime>0) && (ct-this.prvtime)>60000*this.expirtTime){
				System.out.println("定时重新连接HSM["+this.ip+":"+this.port+"]"+new Date().toLocaleString());
				if(reset()==0) this.prvtime=ct;
			}
		}
	}
