/*
 * Unchecked exception that stores a nested Throwable in its own field, returns it from getCause
 * and prints the cause's stack trace right after its own, to the same target. The one-argument
 * cause constructor derives the detail message from the cause, while the message-only constructor
 * leaves the cause null.
 */
package iaik.xml.crypto.utils;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Provides a runtime exception that carries a nested cause
 * and prints the stack trace of that cause together with its own.
 *
 */
class CausedRuntimeException extends RuntimeException {

  private static final long serialVersionUID = -5113610370551171914L;
  
  /**
   * The cause.
   */
  Throwable cause;
  
  /**
   * CausedRuntimeException constructor
   * 
   * @param cause the cause for throwing this exception.
   */
  CausedRuntimeException(Throwable cause){
    // The message is cause.toString(), so it holds the cause's class name and message; a null
    // cause gives a null message instead of a NullPointerException.
    super(cause!=null ? cause.toString() : null);
    this.cause = cause;
  }
  
  /**
   * CausedRuntimeException constructor
   * 
   * @param errorMessage the exception detail message.
   * @param cause the cause for throwing this exception.
   */
  CausedRuntimeException(String errorMessage, Throwable cause){
    super(errorMessage);
    this.cause = cause;
  }
  
  /**
   * CausedRuntimeException constructor
   * 
   * @param errorMessage the exception detail message.
   */
  CausedRuntimeException(String errorMessage){
    super(errorMessage);
  }
  
  /**
   * Returns the cause for throwing this exception.
   * 
   * @return The cause.
   */
  @Override
  public Throwable getCause(){
    // Returns the field, which stays null after the message-only constructor.
    return this.cause;
  }
  
  
  /**
   * Prints a stack trace for this Throwable to System.err, including the
   * stack trace of the nested throwable if any.
   */
  @Override
  public void printStackTrace() {
    super.printStackTrace();
    // Each overload prints this exception first and then the full trace of the cause to the same
    // destination; nothing extra is printed when cause is null.
    if(cause != null)
      cause.printStackTrace();
  }
  
  /**
   * Prints a stack trace for this Throwable to the specified PrintStream, including the
   * stack trace of the nested throwable if any.
   */
  @Override
  public void printStackTrace(PrintStream ps) {
    super.printStackTrace(ps);
    if(cause != null)
      cause.printStackTrace(ps);
  }

  /**
   * Prints a stack trace for this Throwable to the specified PrintWriter, including the
   * stack trace of the nested throwable if any.
   */
  @Override
  public void printStackTrace(PrintWriter pw) {
    super.printStackTrace(pw);
    if(cause != null)
      cause.printStackTrace(pw);
  }
}
