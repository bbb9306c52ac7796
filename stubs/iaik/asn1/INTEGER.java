/* Stand-in for the vendor's INTEGER: hands the value to BouncyCastle's ASN1Integer. */
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * ASN.1 INTEGER.
 */
public class INTEGER extends ASN1Object {

  public INTEGER(BigInteger value) {
    super(new ASN1Integer(value));
  }

  /**
   * @return the value as BigInteger
   */
  public Object getValue() {
    return ((ASN1Integer) toBC()).getValue();
  }
}
