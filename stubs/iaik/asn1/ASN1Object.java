/* Stand-in for the vendor's ASN1Object: holds a BouncyCastle ASN.1 object. */
package iaik.asn1;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An ASN.1 value; INTEGER, OCTET_STRING and SEQUENCE are its typed forms, any other type stays a
 * plain ASN1Object.
 */
public class ASN1Object {

  private final ASN1Encodable value_;

  ASN1Object(ASN1Encodable value) {
    value_ = value;
  }

  /**
   * @return the BouncyCastle form of this value
   */
  ASN1Encodable toBC() {
    return value_;
  }

  /**
   * @return the typed form of a BouncyCastle value
   */
  static ASN1Object fromBC(ASN1Encodable value) {
    ASN1Primitive p = value.toASN1Primitive();
    if (p instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) p).getValue());
    }
    if (p instanceof ASN1OctetString) {
      return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    }
    if (p instanceof ASN1Sequence) {
      SEQUENCE sequence = new SEQUENCE();
      for (Enumeration e = ((ASN1Sequence) p).getObjects(); e.hasMoreElements();) {
        sequence.addComponent(fromBC((ASN1Encodable) e.nextElement()));
      }
      return sequence;
    }
    return new ASN1Object(p);
  }
}
