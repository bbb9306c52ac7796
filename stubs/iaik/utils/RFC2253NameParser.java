/* Stand-in for the vendor's RFC2253NameParser: hands the parsing to javax.security.auth.x500.X500Principal. */
package iaik.utils;

import iaik.asn1.structures.Name;

import javax.security.auth.x500.X500Principal;

/**
 * Parses an RFC 2253 distinguished name string.
 */
public class RFC2253NameParser {

  private final String dn_;

  public RFC2253NameParser(String dn) {
    dn_ = dn;
  }

  /**
   * @return the parsed name
   * @throws RFC2253NameParserException if the string is no valid distinguished name
   */
  public Name parse() throws RFC2253NameParserException {
    try {
      return new Name(new X500Principal(dn_));
    } catch (IllegalArgumentException ex) {
      throw new RFC2253NameParserException(ex.getMessage());
    }
  }
}
