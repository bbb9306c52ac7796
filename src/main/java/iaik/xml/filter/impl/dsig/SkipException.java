package iaik.xml.filter.impl.dsig;

/**
 * This Exception indicates that a node should be skipped when traversing a
 * document.
 */
public class SkipException extends RuntimeException {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 712944684878343143L;

    /**
     * The <code>Throwable</code> that caused this exception
     */
    protected Throwable cause_;

    /**
     * Creates a new SkipException object.
     */
    public SkipException() {
    }

    /**
     * Creates a new SkipException object.
     * 
     * @param message the exception message.
     */
    public SkipException(String message) {
        super(message);
    }

    /**
     * Creates a new SkipException object.
     * 
     * @param cause the Throwable causing this exception.
     */
    public SkipException(Throwable cause) {
        // The message is taken from the cause, or is null when the cause is null.
        super((cause != null ? cause.getMessage() : null));

        this.cause_ = cause;
    }

    /**
     * Creates a new SkipException object.
     * 
     * @param message the exception message.
     * @param cause the Throwable causing this exception.
     */
    public SkipException(String message, Throwable cause) {
        super(message);

        this.cause_ = cause;
    }

    /**
     * Returns the cause.
     * 
     * @return the cause.
     * @see java.lang.Throwable#getCause()
     */
    public Throwable getCause() {
        // Returns cause_ only: null after the no-argument or message-only constructors, and a
        // cause set through initCause is not reported.
        return cause_;
    }
}
