/* Stand-in for the vendor's CodingException: reports a DER coding fault of the BouncyCastle ASN.1 classes. */
package iaik.asn1;

/**
 * Signals an ASN.1 object that cannot be encoded or decoded.
 */
public class CodingException extends Exception {

  public CodingException(String message) {
    super(message);
  }
}
