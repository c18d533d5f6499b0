package cn.com.torbenia.Communication.nowUse;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Connection settings for one device. The setters are synchronized, the getters are not, and port
 * defaults to 1111.
 */
public class SocketParam {
	/**
	 * device ip address
	 */
	public String ip;
	/**
	 * device port
	 */
	public int port = 1111;
	/**
	 * socket timeout in seconds
	 */
	public int timeout = 0;
	/**
	 * last use flag
	 */
	public boolean lastuse = false;
	/**
	 * usable or not
	 */
	public boolean canuse = false;
	/**
	 * socket index
	 */
	public int linkNum = 0;
	/**
	 * used number
	 */
	public long useCount = 0;

	public Lock objLock = new ReentrantLock();

	/**
	 * @return the lastuse
	 */
	public boolean isLastuse() {
		return lastuse;
	}

	/**
	 * @param lastuse
	 *            the lastuse to set
	 */
	public synchronized void setLastuse(boolean lastuse) {
		this.lastuse = lastuse;
	}

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip
	 *            the ip to set
	 */
	public synchronized void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public synchronized void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	protected synchronized void setfalse() {
		try {
			// Waits up to one second for objLock. The return value is ignored, so canuse is set
			// even when the lock was not acquired.
			objLock.tryLock(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		this.canuse = false;
		objLock.unlock();
	}

	protected synchronized void settrue() {
		try {
			objLock.tryLock(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		this.canuse = true;
		objLock.unlock();
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public synchronized void setTimeout(int timeout) {
		// Seconds. Zero means reads wait with no time limit.
		this.timeout = timeout;
	}

	public int getLinkNum() {
		return linkNum;
	}

	public synchronized void setLinkNum(int linkNum) {
		this.linkNum = linkNum;
	}
}
