package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Partial implementation of <code>javax.xml.crypto.XMLStructure</code>
 */
public abstract class AlgorithmParameterImpl extends DOMStructure {

  /**
   * initialises an empty structure.
   */
  protected AlgorithmParameterImpl() {
  }

  /**
   * initialises this structure from the given node.
   * @param node
   */
  protected AlgorithmParameterImpl(Node node) {
    // Parsing constructors in subclasses store the node here first, then set up their own fields
    // and call unmarshal themselves.
    super(node);
  }

  /**
   * sets the given parent structure.
   * @param parentStructure
   * @throws MarshalException
   */
  public void setParentStructure(DOMStructure parentStructure)
      throws MarshalException {
    super.setParentStructure(parentStructure);
  }

}
