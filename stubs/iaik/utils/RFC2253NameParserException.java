/* Stand-in for the vendor's RFC2253NameParserException: reports a DN that javax.security.auth.x500.X500Principal rejects. */
package iaik.utils;

/**
 * Signals a distinguished name that is not RFC 2253 compliant.
 */
public class RFC2253NameParserException extends Exception {

  public RFC2253NameParserException(String message) {
    super(message);
  }
}
