/*
 * Holds one endpoint's address, port, timeout, usage counters and a canuse flag that is shared
 * between threads. The setters are synchronized on the instance. setfalse and settrue also change
 * canuse while holding objLock.
 */
package cn.com.torbenia.Communication.conn;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SocketParam {

	public String ip;
	public int port = 1111;
	public int timeout = 0;
	public boolean lastuse = false;
	public boolean canuse = false;
	public int linkNum = 0;
	public long useCount = 0;
	/**
	 * Lock taken around each change to canuse, in addition to the object monitor.
	 */
	public Lock objLock = new ReentrantLock();

	public boolean isLastuse() {
		return lastuse;
	}

	public synchronized void setLastuse(boolean lastuse) {
		this.lastuse = lastuse;
	}

	public String getIp() {
		return ip;
	}

	public synchronized void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public synchronized void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return timeout;
	}

	protected synchronized void setfalse() {
		try {
			// The wait for the lock is limited to one second, and an interrupt during that wait is
			// ignored.
			objLock.tryLock(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {}
		this.canuse = false;
		objLock.unlock();
	}

	protected synchronized void settrue() {
		try {
			objLock.tryLock(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {}
		this.canuse = true;
		objLock.unlock();
	}

	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
	}

}
