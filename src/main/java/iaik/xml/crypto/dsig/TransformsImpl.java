/*
 * Places the abstract transforms list in the XML Signature namespace and adds a constructor that
 * parses an existing Transforms element; the other constructors pass their lists to the base type.
 */
package iaik.xml.crypto.dsig;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * <pre>
 * &lt;element name="Transforms" type="ds:TransformsType"/>
 * &lt;complexType name="TransformsType">
 *   &lt;sequence>
 *     &lt;element ref="ds:Transform" maxOccurs="unbounded"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * </pre>
 *
 */
public class TransformsImpl extends TransformsType {

  public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // The list must exist before unmarshal, because the base type's putChildStructure adds each
    // parsed TransformImpl to it.
    transforms_ = new ArrayList();

    unmarshal(context);

    // At least one Transform child is required; an empty element is rejected.
    if (transforms_.isEmpty())
      throw new MarshalException("The content of element '" + node + "' is not complete.");
  }

  public TransformsImpl(List transforms) {
    super(transforms);
  }

  /**
   * In getTransforms and in marshalled output, the applied transforms come before the transforms.
   */
  public TransformsImpl(List appliedTransforms, List transforms) {
    super(appliedTransforms, transforms);
  }

  /**
   * @see javax.xml.crypto.dom.DOMStructure#getNamespace()
   */
  @Override
  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }
}
