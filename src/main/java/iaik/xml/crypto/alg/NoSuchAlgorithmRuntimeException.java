package iaik.xml.crypto.alg;

import iaik.xml.crypto.utils.Utils;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * This class wraps {@link java.security.NoSuchAlgorithmException} and form 
 * an unchecked exception, which thus may be used inside interface methods 
 * without changing their signature.
 */
public final class NoSuchAlgorithmRuntimeException extends RuntimeException {

  /**
   * Serial version unique identifier
   */
  private static final long serialVersionUID = -2800521110562603302L;
  
  /**
   * Kept in its own field rather than passed to the superclass; getCause returns this field.
   */
  private final Throwable cause;
  
  /**
   * Constructs an instance with a wrapped {@link java.security.NoSuchAlgorithmException}.
   * @param cause the wrapped {@link java.security.NoSuchAlgorithmException} instance.
   */
  public NoSuchAlgorithmRuntimeException(NoSuchAlgorithmException cause) {
    // No message is passed to super here, so super.getMessage() is null and getMessage hands null
    // together with the cause to Utils.exceptionChainingJDK13.
    this.cause = cause;
  }
  
  /**
   * Constructs an instance with a wrapped security exception.
   * @param message the exception message
   * @param cause the wrapped {@link java.security.SignatureException} or {@link java.security.InvalidKeyException}.
   */
  public NoSuchAlgorithmRuntimeException(String message, GeneralSecurityException cause) {
    super(message);
    this.cause = cause;
  }

  @Override
  public String getMessage() {
    return Utils.exceptionChainingJDK13(super.getMessage(), cause).toString();
  }
  
  @Override
  public Throwable getCause() {
    return cause;
  }

}
