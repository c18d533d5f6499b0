/*
 * Keeps a blocking pool of Poolable objects, split into idle p and lent-out o, both guarded by p's
 * lock. Objects are HSM socket connections or come from a factory; get lends idle ones and put
 * returns them.
 */
package cn.com.torbenia.Communication.beforeUse;

import java.util.ArrayList;

import myt.ObjectPool.ObjectFactory;
import myt.ObjectPool.Poolable;

public 	class SPool{
		ArrayList<Poolable> p = new ArrayList<Poolable>();  
		ArrayList<Poolable> o = new ArrayList<Poolable>();  
		ObjectFactory of = null;
		int min = 0;
		int max = 0;
		int ecc = 0;		
		public SPool(HSMTable ht){
			this.of=null;this.max=ht.max;this.min=ht.min;int ec = 0;
			// Creation stops after two failures, and ecc keeps the failure count.
			for(int i=0;ec<2 && i<this.min;i++){
				try{
					this.p.add(new SocketEx(ht.ip+"",ht.port+"",ht.socketliveexpire+"",BaseAPI.COMM_TIMEOUT+"",ht.SocketTimeout+""));
				}catch(Error ee){ec++;
				}catch(Exception ee){ec++;}
			}
			this.ecc=ec;
		}
		public SPool(ObjectFactory factory,int min, int max){  
			this.of = factory;this.max=max;this.min=min;int ec = 0;
			synchronized(this){
				for(int i=0;ec<2 && i<min;i++){
					try{ this.p.add((Poolable)of.newInstance());}catch(Error ee){ec++;
					}catch(Exception ee){ec++;}
				}
			}
			this.ecc=ec;
		}  
		public Poolable get(){
			// With min 2 and two failures, or with min 0, get returns null.
			if(this.ecc>=this.min) return null;
			synchronized (p){
				while(true){
					try{
						while (p.size() == 0){
							// Waits in 4-second slices and rechecks until an idle object appears.
							p.wait(4000);if(p.size()<1) continue;
						}
						Poolable ss = p.remove(0);
						o.add(ss);
						return ss;
					}catch(InterruptedException as){
						as.printStackTrace();
					}catch(Exception e){
					}
				}
			}
		}
		public void put(Poolable pb){
			synchronized (p){
				for (int i = 0; i < o.size(); i++){
					// Only objects currently lent out are taken back; others are ignored.
					if (o.get(i).equals(pb)) { o.remove(i); p.add(pb); p.notify(); break; }
				}
			}
		}
	}
