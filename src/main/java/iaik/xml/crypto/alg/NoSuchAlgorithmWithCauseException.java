package iaik.xml.crypto.alg;

import iaik.xml.crypto.utils.Utils;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

/**
 * This class provides the means for wrapping a security exception into a {@link NoSuchAlgorithmException}.
 */
public class NoSuchAlgorithmWithCauseException extends NoSuchAlgorithmException {

  /**
   * Holds the wrapped exception itself; getCause returns this field, not any cause stored in the
   * superclass.
   */
  private final Throwable cause;
  private static final long serialVersionUID = -5920793533571195049L;
  
  /**
   * Constructs an instance with a wrapped security exception.
   * @param message the exception message.
   * @param cause the wrapped {@link java.security.SignatureException} or {@link java.security.InvalidKeyException}.
   */
  public NoSuchAlgorithmWithCauseException(String message, GeneralSecurityException cause) {
    super(message);
    this.cause = cause;
  }
  
  @Override
  public String getMessage() {
    // The reported message is whatever Utils.exceptionChainingJDK13 builds from this message and
    // the cause, not the plain message.
    return Utils.exceptionChainingJDK13(super.getMessage(), cause).toString();
  }
  
  @Override
  public Throwable getCause() {
    return cause;
  }

}
