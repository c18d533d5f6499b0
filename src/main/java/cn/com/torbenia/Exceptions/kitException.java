package cn.com.torbenia.Exceptions;

/**
 * Base<code>kitException</code>. Some Error occurred in HSMKit, the <code>kitException </code>will
 * be thrown.
 */
public class kitException extends Exception {
    private static final long	serialVersionUID	= 8224651848245431634L;

    /**
     * default Constructor.
     */
    public kitException(String message) {
        super(message);
    }

    /**
     * default Constructor with exception.
     *
     * @param message the message
     * @param e Throwable.
     */
    public kitException(String message, Throwable e) {
        // Passing the cause keeps it available through getCause and in printed stack traces.
        super(message, e);
    }
}
