/* Stand-in for the vendor's Name: a distinguished name held and printed by javax.security.auth.x500.X500Principal. */
package iaik.asn1.structures;

import iaik.utils.RFC2253NameParserException;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name; also the Principal that iaik.x509.X509Certificate gives for
 * subject and issuer.
 */
public class Name implements Principal {

  private final X500Principal principal_;

  public Name(X500Principal principal) {
    principal_ = principal;
  }

  /**
   * @return the name in RFC 2253 form; attribute types other than those of RFC 2253 section 3
   *         appear as object identifiers
   */
  public String getRFC2253String() throws RFC2253NameParserException {
    return principal_.getName(X500Principal.RFC2253);
  }

  public String getName() {
    return principal_.getName(X500Principal.RFC2253);
  }

  /**
   * @return true for a Name of the same distinguished name
   */
  public boolean equals(Object obj) {
    return (obj instanceof Name) && principal_.equals(((Name) obj).principal_);
  }

  public int hashCode() {
    return principal_.hashCode();
  }

  public String toString() {
    return getName();
  }
}
