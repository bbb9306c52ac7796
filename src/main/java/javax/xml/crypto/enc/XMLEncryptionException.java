package javax.xml.crypto.enc;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This is a specialized, checked exception to be thrown by programmers
 * to indicate specialized errors in the XML Encryption processing.
 */
public class XMLEncryptionException extends Exception {

	/**
	 * Constructs a new XML Encryption Exception.
	 * 
	 */
	public XMLEncryptionException() {
		super();	}

	/**
	 * Construct a new XML Encryption Exception with a detail message.
	 * 
	 * @param message Descriptive message of the exception
	 */
	public XMLEncryptionException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 7911841997829741851L;

	/**
	 * The cause (capsulated Throwable) if there is one set.
	 */
	private Throwable cause = null;
	
	/**
	 * Constructs a new XML Encryption Exception wrapping an underlying Throwable.
	 * 
	 * @param cause Throwable to wrap. The Throwable's string representation is used as
	 * the message of this new exception.
	 * 
	 */
	public XMLEncryptionException(Throwable cause) {
		// The message is the cause's toString, which includes its class name. A null cause gives a
		// null message.
		super(cause != null ? cause.toString() : null);
		
		this.cause = cause;
	}

	/**
	 * Construct a new XML Encryption Exception with a detail message and 
	 * wrap an underlying Throwable.
	 * 
     * @param message Descriptive message of the exception
	 * @param cause The Throwable that is to be wrapped with this
	 * new exception.
	 */
	public XMLEncryptionException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	/**
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter arg0) {
	    // Prints the cause's own trace after this exception's, on the same writer.
	    super.printStackTrace(arg0);
	    if(cause != null)
	      cause.printStackTrace(arg0);
    }

	/**
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    public void printStackTrace(PrintStream arg0) {
	    super.printStackTrace(arg0);
	    if(cause != null)
	      cause.printStackTrace(arg0);
    }
	
	/**
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
	    super.printStackTrace();
	    if(cause != null)
	      cause.printStackTrace();
    }

	/**
     * @see java.lang.Throwable#getCause()
     * 
     * @return the cause or null.
     */
    public Throwable getCause() {
	    // Returns the field set by the constructors, or null when no cause was given.
	    return cause;
    }
	
}
