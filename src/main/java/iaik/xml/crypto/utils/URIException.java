/*
 * Checked exception for URI parsing and resolution failures that keeps its own cause field and
 * returns it from getCause in place of the inherited one.
 */
package iaik.xml.crypto.utils;

/**
 * This class defines a base class for all URI related exceptions.
 * 
 */
public class URIException extends Exception {

  private static final long serialVersionUID = 5706041615908116853L;
  
  /**
   * The cause.
   */
  protected Throwable cause_;


  /**
   * Constructs an URIException.
   */
  public URIException() {
    super();
  }
  
  /**
   * Constructs an URIException with the given message.
   *
   * @param errorMessage the message. 
   */
  public URIException(String errorMessage){
    super(errorMessage);
  }

  /**
   * Constructs an URIException with the given cause.
   *
   * @param cause  the cause.
   */
  public URIException(Throwable cause){
    // The message comes from cause.getMessage() rather than toString(), so the cause's class name
    // is not included; a null cause gives a null message.
    super((cause!=null) ? cause.getMessage() : null);
    this.cause_ = cause;  
  }

  /**
   * Constructs an URIException with the given message an cause.
   *
   * @param errorMessage the message. 
   * @param cause  the cause.
   */
  public URIException(String errorMessage, Throwable cause){
    super(errorMessage);
    this.cause_ = cause;
  }

  /**
   * Returns the cause.
   *
   * @return the cause constructor was called with.
   */
  @Override
  public Throwable getCause(){
    // cause_ stays null for the no-argument and message-only constructors, so getCause returns
    // null for them.
    return this.cause_;
  }

}
