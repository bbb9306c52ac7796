/* Stand-in for the vendor's ASN1: DER coding handed to BouncyCastle (ASN1Primitive.fromByteArray / getEncoded("DER")). */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * An ASN.1 object together with its DER encoding.
 */
public class ASN1 {

  private final ASN1Object object_;

  private final byte[] encoded_;

  /**
   * Decodes DER bytes.
   *
   * @throws CodingException if the bytes are no single, well-formed ASN.1 object
   */
  public ASN1(byte[] der) throws CodingException {
    try {
      object_ = ASN1Object.fromBC(ASN1Primitive.fromByteArray(der));
      encoded_ = (byte[]) der.clone();
    } catch (IOException | RuntimeException ex) {
      throw new CodingException("Invalid DER encoding: " + ex.getMessage());
    }
  }

  /**
   * Encodes an ASN.1 object in DER.
   *
   * @throws CodingException if the object cannot be encoded
   */
  public ASN1(ASN1Object object) throws CodingException {
    try {
      object_ = object;
      encoded_ = object.toBC().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException | RuntimeException ex) {
      throw new CodingException("Cannot encode: " + ex.getMessage());
    }
  }

  /**
   * @return the component at the index of the (constructed) object
   * @throws CodingException if the object is no SEQUENCE or has no such component
   */
  public ASN1Object getComponentAt(int index) throws CodingException {
    if (!(object_ instanceof SEQUENCE) || index < 0 || index >= ((SEQUENCE) object_).countComponents()) {
      throw new CodingException("No component at index " + index + ".");
    }
    return ((SEQUENCE) object_).getComponentAt(index);
  }

  /**
   * @return the object
   */
  public ASN1Object toASN1Object() {
    return object_;
  }

  /**
   * @return the DER encoding
   */
  public byte[] toByteArray() {
    return (byte[]) encoded_.clone();
  }
}
