/* Stand-in for the vendor's SEQUENCE: encodes as BouncyCastle's DERSequence. */
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;

/**
 * ASN.1 SEQUENCE of components.
 */
public class SEQUENCE extends ASN1Object {

  private final List components_ = new ArrayList();

  public SEQUENCE() {
    super(null);
  }

  /**
   * Appends a component.
   */
  public void addComponent(ASN1Object component) {
    components_.add(component);
  }

  /**
   * @return the component at the index
   */
  ASN1Object getComponentAt(int index) {
    return (ASN1Object) components_.get(index);
  }

  /**
   * @return the number of components
   */
  int countComponents() {
    return components_.size();
  }

  ASN1Encodable toBC() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (int i = 0; i < components_.size(); i++) {
      v.add(((ASN1Object) components_.get(i)).toBC());
    }
    return new DERSequence(v);
  }
}
