package cn.com.torbenia.Exceptions;

/**
 * Base of the library's exceptions: an error code, a description and the exception it wraps.
 */
public class IDAException extends Exception {
	private static final long serialVersionUID = 1L;

	public IDAException(String _errDesc) {
		super(_errDesc);
	}

	public IDAException(String _errCode, Exception _history) {
		super(_errCode, _history);
	}

	public IDAException(String _errCode, String _errDesc) {
		super(_errCode + ": " + _errDesc);
	}

	public IDAException(String _errCode, String _errDesc, Exception _history) {
		super(_errCode + ": " + _errDesc, _history);
	}
}
