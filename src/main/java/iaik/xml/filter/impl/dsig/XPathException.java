/*
 * Checked exception for XPath failures that keeps its wrapped cause in cause_. getCause returns
 * cause_ in place of Throwable's own cause.
 */
package iaik.xml.filter.impl.dsig;

/**
 * Wraps an Exception occured during XPath evaluation.
 */
public class XPathException extends Exception
{
	private static final long serialVersionUID = 3890477785685939438L;
	protected Throwable cause_;

			
	public XPathException() {
	    super();
    }

	public XPathException(String arg0) {
	    super(arg0);
    }

	public XPathException(Throwable cause) {
	    // Takes the cause's message as its own; a null cause gives a null message.
	    super(cause != null ? cause.getMessage() : null);
	    cause_ = cause;
    }

	public XPathException(String arg0, Throwable cause) {
	    super(arg0);
	    cause_ = cause;
    }

	/**
     * @return Returns the cause_.
     */
    public Throwable getCause() {
    	return cause_;
    }

}
