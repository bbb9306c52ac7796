/* Stand-in for the vendor's OCTET_STRING: hands the value to BouncyCastle's DEROctetString. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;

/**
 * ASN.1 OCTET STRING.
 */
public class OCTET_STRING extends ASN1Object {

  public OCTET_STRING(byte[] value) {
    super(new DEROctetString(value));
  }

  /**
   * @return the octets as byte[]
   */
  public Object getValue() {
    return ((ASN1OctetString) toBC()).getOctets();
  }
}
