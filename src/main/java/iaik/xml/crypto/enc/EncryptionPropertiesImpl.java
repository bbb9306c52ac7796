package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The implementation of element type "EncryptionProperties" of the XML Encryption schema.
 *
 * <p>Schema Definition:</p>
 * <pre><code>
 * &lt;element name='EncryptionProperties' type='xenc:EncryptionPropertiesType'/>
 * &lt;complexType name='EncryptionPropertiesType'>
 *   &lt;sequence>
 *     &lt;element ref='xenc:EncryptionProperty' maxOccurs='unbounded'/>
 *   &lt;/sequence>
 *   &lt;attribute name='Id' type='ID' use='optional'/>
 * &lt;/complexType>
 * </code></pre>
 */
public class EncryptionPropertiesImpl extends XencDOMStructure implements EncryptionProperties {

  /**
   * The list of properties.
   */
  protected List encryptionProperties_;

  /**
   * The id attribute.
   */
  protected String id_;
  
  /**
   * Creates an <code>EncryptionProperties</code>.
   *
   * @param epr List of individual <code>EncryptionProperty</code>s.
   * @param id The XML id attribute.
   */
  public EncryptionPropertiesImpl(List epr, String id) {
    // The property list is required by the schema. The last two flags are passed as false.
    encryptionProperties_ = Utils.copyList(epr, EncryptionProperty.class, "properties", false, false);
    
    this.id_ = id;
  }

  
  /**
   * Creates an <code>EncryptionProperties</code> from an element.
   *
   * @param context The context used for unmarshalling.
   * @param ep Element containing an EncryptionProperties value.
   * @throws MarshalException In case of unmarshalling errors.
   */
  public EncryptionPropertiesImpl(DOMCryptoContext context, Node ep) throws MarshalException {
    super(ep);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    // The list has to exist before unmarshal, because putChildStructure adds each property to it
    // during unmarshalling.
    encryptionProperties_ = new ArrayList();
    
    unmarshal(context);
    
    // The schema requires at least one EncryptionProperty, so an element without one is rejected.
    if (encryptionProperties_.isEmpty()) {
      throw new MarshalException("The content of element '" + ep + "' is not complete.");
    }
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getLocalName()
   */
  @Override
  public String getLocalName() {
    return "EncryptionProperties";
  }

  
  /**
   * See interface definition.
   */
  @Override
  public String getId() {
    return id_;
  }

  
  /**
   * See interface definition.
   */
  @Override
  public List getProperties() {
    // A read-only view of the internal list. It still reflects later additions made through
    // putChildStructure.
    return Collections.unmodifiableList(encryptionProperties_);
  }


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  @Override
  protected List getChildStructures() {
    List childs = new ArrayList();
    
    childs.addAll(encryptionProperties_);
    
    return childs;
  }
  
  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  @Override
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    
    // Only EncryptionPropertyImpl children are collected. Any other child is handled by the
    // superclass alone.
    if (child instanceof EncryptionPropertyImpl) {
      encryptionProperties_.add((EncryptionPropertyImpl)child);
    }
  }
  
  
  /**
   * Marshals the id attribute. 
   *
   * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  @Override
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element ownerElement) {
    super.marshalIDAttribute(context, ownerElement);
    
    // The attribute is returned, not attached to ownerElement. Without an id, null is returned.
    if (id_ != null) {
      Document document = ownerElement.getOwnerDocument();
      Attr idAttr = document.createAttributeNS("", "Id");
      idAttr.setValue(id_);
      return idAttr;
    }
    return null;
  }
  
  
  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
   */
  @Override
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);

    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }
}
