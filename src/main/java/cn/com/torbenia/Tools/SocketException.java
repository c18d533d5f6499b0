package cn.com.torbenia.Tools;

/**
 * Thrown when a command buffer is not filled to the size it was built for.
 */
public class SocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketException(String message) {
		super(message);
	}
}
