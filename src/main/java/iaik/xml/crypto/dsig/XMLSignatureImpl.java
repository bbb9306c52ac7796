package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.Utils;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a ds:Signature element. An instance is either unmarshalled from a DOM node, after
 * which it is in STATE_SIGNED, or built from parameters and then marshalled and filled in by
 * sign().
 */
public class XMLSignatureImpl extends XmldsigDOMStructure implements XMLSignature {

  /**
   * The state indicating that I was signed or unmarshalled.
   */
  public final static int STATE_SIGNED = 4;

  /**
   * A XMLSignatureProcessingHook, which is called before the sign
   * operation.
   */
  public static XMLSignatureProcessingHook PRE_SIGN_HOOK;
  
  /**
   * A XMLSignatureProcessingHook, which is called immediately after the sign
   * operation.
   */
  public static XMLSignatureProcessingHook POST_SIGN_HOOK;
  
  /**
   * A XMLSignatureProcessingHook, which is called before the verify
   * operation.
   */
  public static XMLSignatureProcessingHook PRE_VERIFY_HOOK;
  
  /**
   * A XMLSignatureProcessingHook, which is called immediately after the verify
   * operation.
   */
  public static XMLSignatureProcessingHook POST_VERIFY_HOOK;
  
  /**
   * Inner class providing support for the <code>&lt;SignatureValue&gt;</code> element.
   */
  protected class SignatureValueImpl extends XmldsigDOMStructure
                                   implements XMLSignature.SignatureValue {
    
    /** The id of the &lt;SignatureValue&gt; element. */
    protected String id_;

    /** The unencoded value of the &lt;SignatureValue&gt; element. */
    protected byte[] value_;
    
    /**
     * When true, selectKeyAndValidateSignature returns valid_ as it stands and does not select a
     * key again.
     */
    protected boolean validated_ = false;
    
    /**
     * Starts as true because the checks are combined with & and &=, so a single failed check keeps
     * it false from then on.
     */
    protected boolean valid_ = true;

    /**
     * Create a &lt;SignatureValue&gt; element from the given XML representation.
     * 
     * @param context
     *          the current context.
     * @param node
     *          the &lt;SignatureValue&gt; node to be unmarshalled.
     * @throws MarshalException
     *           if there's a problem during unmarshalling.
     */
    public SignatureValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      if (context == null) {
        throw new NullPointerException("Argument 'context' must not be null.");
      }
      unmarshal(context);
    }

    /**
     * Create a &lt;SignatureValue&gt; element without a value.
     * 
     * @param id the Id attribute of the element.
     */
    public SignatureValueImpl(String id) {
      id_ = id;
    }


    /**
     * Create a &lt;SignatureValue&gt; element from the given value.
     * 
     * @param value the signature value.
     * @param id the Id attribute of the element.
     */
    public SignatureValueImpl(byte[] value, String id) {
      value_ = value;
      id_ = id;
    }
    
    /**
     * Return the &lt;SignatureValue&gt; element's local name.
     */
    public String getLocalName() {
      return "SignatureValue";
    }

    /**
     * Return the Id attribute of the &lt;SignatureValue&gt; element.
     */
    public String getId() {
      return id_;
    }

    /**
     * Return the &lt;SignatureValue&gt; value as byte array.
     */
    public byte[] getValue() {
      // The array is cloned, so callers cannot change the stored value.
      return value_ != null ? (byte[]) value_.clone() : null;
    }

    /**
     * @see javax.xml.crypto.dsig.XMLSignature.SignatureValue#validate(javax.xml.crypto.dsig.XMLValidateContext)
     */
    public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
      if (!validated_) {
        
        // The list returned here is the only way to undo the change, so it must be passed to
        // withdrawDistributedNSDeclarations once validation is done.
        List distributedNSDecl = DOMUtils.distributeNSDeclarations((Element)getNode());
        
        // Uses &= so that an earlier false result can never turn back into true.
        valid_ &= selectKeyAndValidateSignature(validateContext);
        
        DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), distributedNSDecl);
      }

      return valid_;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(iaik.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
      super.marshalIDAttribute(context, parent);

      if (id_ != null) {
        Document doc = parent.getOwnerDocument();
        // The Id attribute is created with an empty namespace URI, so it is unqualified. A null id
        // produces no attribute.
        Attr idAttr = doc.createAttributeNS("", "Id");
        idAttr.setValue(id_);
        return idAttr;
      }

      return null;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#marshalElement(iaik.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
     */
    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
      Element result = super.marshalElement(context, parent, nextSibling);
      // The value is null when the element was built with only an Id. The element is then
      // marshalled empty and filled later by appendValue.
      if (value_ != null) {
        addBytesToElement(result, value_, context);
      }
      
      return result;
    }

    /**
     * Create and add the &lt;SignatureValue&gt; value to the &lt;SignatureValue&gt; element
     * of this &lt;SignatureValue&gt; object.
     * 
     * @param context
     *          the current context.
     * @param signatureValue
     *          the signature value to add.
     * @throws MarshalException
     *           if there's a problem during marshalling.
     */
    public void appendValue(DOMCryptoContext context, byte[] signatureValue) throws MarshalException {
      // appendValue writes into the existing DOM node, so the element must have been marshalled
      // first.
      if (state_ < 1) {
        throw new MarshalException("Element hasn't been marshaled yet");
      }

      // A value can be set only once. The sign-over path clears value_ before calling this.
      if (value_ != null) {
        throw new MarshalException("Digest value has already been appended");
      }

      value_ = signatureValue;
      addBytesToElement((Element) getNode(), value_, context);
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, iaik.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
      super.unmarshalAttributes(attrs, context);
      id_ = unmarshalIDAttribute(attrs, context, "Id");
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalElement(iaik.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected void unmarshalElement(DOMCryptoContext context, Element node) throws MarshalException {
      super.unmarshalElement(context, node);
      value_ = getBytesFromElement(node);
    }
  }

  /** The id of the &lt;Signature&gt; element. */
  protected String id_;

  /** The &lt;SignedInfo&gt; element of this &lt;Signature&gt; element. */
  protected SignedInfoImpl signedInfo_;

  /** The &lt;SignatureValue&gt; element of this &lt;Signature&gt; element. */
  protected SignatureValueImpl signatureValue_;

  /** The &lt;KeyInfo&gt; element of this &lt;Signature&gt; element. */
  protected KeyInfo keyInfo_;

  /** List &lt;Object&gt; elements. */
  protected List objects_;

  /**
   * Set by selectKey and holds the result of the most recent key selection, whether for signing or
   * for validation.
   */
  protected KeySelectorResult keySelectorResult_;

  protected byte[] calculatedSignatureValue_;

  protected boolean valid_ = true;

  protected boolean validated_ = false;

  /**
   * Create an empty &lt;Signature&gt; element and initialize parent class
   * to the state expected for &lt;Signature&gt;. Used by subclasses.
   * @param node
   *          the &lt;Signature&gt; node.
   * @throws MarshalException
   *           if there's a problem during unmarshalling.
   */
  protected XMLSignatureImpl(Node node) throws MarshalException {
    // Leaves objects_ null, so a subclass must set it before getChildStructures or
    // putChildStructure is used.
    super(node);
  }

  /**
   * Create a &lt;Signature&gt; element from the given XML representation.
   * 
   * @param context
   *          the current context.
   * @param node
   *          the &lt;Signature&gt; node to be unmarshalled.
   * @throws MarshalException
   *           if there's a problem during unmarshalling.
   */
  public XMLSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }

    // Must exist before unmarshal, because putChildStructure adds every Object child to this list.
    objects_ = new ArrayList();
    unmarshal(context);
    // SignedInfo and SignatureValue are required children. KeyInfo and Objects are optional.
    if ((null == signedInfo_) || (null == signatureValue_)) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Create a &lt;Signature&gt; element from the given parameters.
   * 
   * @param signedInfo
   *          the &lt;SignedInfo&gt; element of the &lt;Signature&gt; element.
   * @param keyInfo
   *          the &lt;KeyInfo&gt; element of the &lt;Signature&gt; element.
   * @param objs
   *          a List of &lt;Object&gt; to be chained with the &lt;Signature&gt;
   *          element.
   * @param id
   *          the Id attribute of the &lt;Signature&gt; element.
   * @param signatureValue
   *          the Id attribute of the &lt;SignatureValue&gt; element.
   */
  public XMLSignatureImpl(SignedInfoImpl signedInfo, KeyInfo keyInfo,
      List objs, String id, String signatureValue) {
    if (signedInfo == null) {
      throw new NullPointerException("Argument 'signedInfo' must not be null.");
    }
    signedInfo_ = signedInfo;
    keyInfo_ = keyInfo;
    objects_ = Utils.copyList(objs, XMLObjectImpl.class, "objects", true, true);
    id_ = id;
    // The last constructor argument is the Id of the SignatureValue, not its value. The value is
    // appended during signing.
    signatureValue_ = new SignatureValueImpl(signatureValue);
  }

  /**
   * Return the local name of the &lt;Signature&gt; element.
   */
  public String getLocalName() {
    return "Signature";
  }

  /**
   * Return the &lt;KeyInfo&gt; element of this &lt;Signature&gt; element.
   */
  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }

  /**
   * Return the &lt;SignInfo&gt; element of this &lt;Signature&gt; element.
   */
  public SignedInfo getSignedInfo() {
    return signedInfo_;
  }

  /**
   * Return a list of the &lt;Object&gt; elements supported by this
   * &lt;Signature&gt; element. This method returns an immutable List.
   */
  public List getObjects() {
    // A read-only view. Later changes to objects_ still show through it.
    return Collections.unmodifiableList(objects_);
  }

  /**
   * Return the Id attribute of the &lt;Signature&gt; element.
   */
  public String getId() {
    return id_;
  }

  /**
   * Return the &lt;SignatureValue&gt; element of this &lt;Signature&gt;
   * element.
   */
  public SignatureValue getSignatureValue() {
    return signatureValue_;
  }

  /**
   * Lookup and select the key used to generate or validate this
   * &lt;Signature&gt; element. The retrieved key can be get by calling
   * getKeySelectorResult().getKey().
   * 
   * @param context
   *          the current context.
   * @param purpose
   *          indicate if the key should be used to sign or validate the xml
   *          signature.
   * @throws XMLSignatureException
   * @throws KeySelectorException
   * @see XMLSignature#getKeySelectorResult()
   * @see KeySelector#select(KeyInfo, Purpose, AlgorithmMethod, XMLCryptoContext)
   * @see KeySelectorResult#getKey()
   */
  protected void selectKey(XMLCryptoContext context, KeySelector.Purpose purpose)
      throws XMLSignatureException, KeySelectorException {
    
    KeySelector keySelector = context.getKeySelector();
    if (keySelector == null) {
      throw new XMLSignatureException("Failed to select key. " +
          "No KeySelector provided in XMLCryptoContext.");
    }
    // keyInfo_ may be null. The KeySelector also gets the SignatureMethod of SignedInfo to guide
    // its choice.
    keySelectorResult_ = keySelector.select(keyInfo_, purpose, signedInfo_
        .getSignatureMethod(), context);
    if (keySelectorResult_ == null) {
      String failReason = "KeySelector returned 'null'.";

      // The KeySelector interface provides no error message, so ask our own implementation for one
      if (keySelector instanceof KeySelectorImpl) {
        String additionalMessage = ((KeySelectorImpl) keySelector).getFailReason();
        if (additionalMessage != null && !additionalMessage.equals("")) {
          failReason += " " + additionalMessage;
        }
      }
      throw new XMLSignatureException("Failed to select key: " + failReason);
    }
  }

  /**
   * Return the KeySelectorResult generated by the
   * {@link javax.xml.crypto.KeySelector} during the validation of this
   * &lt;Signature&gt; element.
   * 
   * @see {@link javax.xml.crypto.KeySelector}
   */
  public KeySelectorResult getKeySelectorResult() {
    return keySelectorResult_;
  }

  /**
   * Return a list of the child structures of the &lt;Signature&gt; element:
   * &lt;SigndInfo&gt;, &lt;SignatureValue&gt;, &lt;KeyInfo&gt; and &lt;Obejct&gt;.
   */
  protected List getChildStructures() {
    // The order SignedInfo, SignatureValue, KeyInfo, then Objects is the child order that the XML
    // Signature schema requires for ds:Signature.
    List children = super.getChildStructures();
    if (null != signedInfo_) {
      children.add(signedInfo_);
    }

    if (null != signatureValue_) {
      children.add(signatureValue_);
    }

    if (null != keyInfo_) {
      children.add(keyInfo_);
    }

    if (!objects_.isEmpty()) {
      children.addAll(objects_);
    }

    return children;
  }

  /**
   * @see DOMStructure#putChildStructure(DOMStructure)
   */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    // SignedInfo and SignatureValue children are cast to this library's classes. Any other
    // implementation causes a ClassCastException.
    if (child instanceof SignedInfo) {
      signedInfo_ = (SignedInfoImpl) child;
    } else if (child instanceof SignatureValue) {
      signatureValue_ = (SignatureValueImpl) child;
    } else if (child instanceof KeyInfo) {
      keyInfo_ = (KeyInfo) child;
    } else if (child instanceof XMLObject) {
      objects_.add(child);
    }
    
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(iaik.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);

    Document doc = DOMUtils.getOwnerDocument(element);

    String dsigSchemaInstance = null;
    String xadesSchemaInstance = null;

    // If the first property is not a String, both stay null. If only the second is not a String,
    // the dsig value is kept.
    try {
      dsigSchemaInstance = (String) context.getProperty("iaik.xml.crypto.dsig.schema-instance");
      xadesSchemaInstance = (String) context.getProperty("iaik.xml.crypto.xades.schema-instance");
    }
    catch (ClassCastException ex) {
      // There is no String specified
    }

    // The xsi:schemaLocation attribute is written only when at least one of the two properties is
    // non-empty.
    if ((dsigSchemaInstance != null && dsigSchemaInstance.length() > 0) ||
        (xadesSchemaInstance != null && xadesSchemaInstance.length() > 0)) {

      final String xsiNS = "http://www.w3.org/2001/XMLSchema-instance";
      String xsiPrefix = null;

      // At first set the Schema-Instance Namespace
      xsiPrefix = context.getNamespacePrefix(xsiNS, null);
      // A prefix already bound in the context is reused. Otherwise "xsi" is registered, so later
      // lookups return the same prefix.
      if (xsiPrefix == null || xsiPrefix.length() < 1) {
        xsiPrefix = "xsi";
        context.putNamespacePrefix(xsiNS, xsiPrefix);
      }
      // create a new Namespace declaration
      DOMUtils.createNSDeclAttribute(context, element, xsiNS);

      // now, the xsi:schemaLocation Attribute
      Attr xsiSchemaLocAttr = doc.createAttributeNS(xsiNS, xsiPrefix + ":" + "schemaLocation");
      String valueStr = "";
      if (dsigSchemaInstance != null) {
        valueStr = "http://www.w3.org/2000/09/xmldsig# " + dsigSchemaInstance;
      }

      String oldValueStr = valueStr;
      valueStr = oldValueStr + (oldValueStr.length() > 0 ? " " : "");

      if (xadesSchemaInstance != null) {
        valueStr += "http://uri.etsi.org/01903/v1.3.2# " + xadesSchemaInstance;
      }

      xsiSchemaLocAttr.setValue(valueStr);

      element.setAttributeNodeNS(xsiSchemaLocAttr);
    }

  }
  
  /**
   * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(iaik.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
    super.marshalIDAttribute(context, parent);

    if (id_ != null) {
      Document doc = parent.getOwnerDocument();
      Attr idAttr = doc.createAttributeNS("", "Id");
      idAttr.setValue(id_);
      return idAttr;
    }

    return null;
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, iaik.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attrs, context);
    id_ = unmarshalIDAttribute(attrs, context, "Id");
  }

  /**
   * @see DOMStructure#marshal(DOMCryptoContext, Node, Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {

    // Defaults are filled in before marshalling, so contexts from other implementations see the
    // same properties as this library's own contexts.
    assureDefaults(context);

    return super.marshal(context, parent, nextSibling);
  }
  
  /**
   * @see DOMStructure#unmarshal(DOMCryptoContext)
   */
  public void unmarshal(DOMCryptoContext context) throws MarshalException {

    assureDefaults(context);

    super.unmarshal(context);
    // An unmarshalled signature counts as signed, so sign() will not marshal it again.
    state_ = STATE_SIGNED;
  }

  /**
   * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList, iaik.xml.crypto.dom.DOMCryptoContext)
   */
  protected void unmarshalStructures(NodeList structures, DOMCryptoContext context) throws MarshalException {
    if (structures == null) {
      // do nothing
      return;
    }
    
    for (int i = 0; i < structures.getLength(); i++) {
      
      Node child = structures.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        
        // A SignatureValue is created directly as an inner instance tied to this signature,
        // without going through getInstance or putChildStructure.
        if (child.getLocalName().equals("SignatureValue")) {
          
          signatureValue_ = new SignatureValueImpl(context, child);
          
        } else {
          
          DOMStructure structure = getInstance(child, context);
          // Child elements for which getInstance returns null are skipped.
          if (structure != null) {
            putChildStructure(structure);
          }
        }
      }
    }
  }

  public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {

    DOMSignContext context = (DOMSignContext)signContext;
    Object signingOverProp = context.getProperty(iaik.xml.crypto.dom.DOMCryptoContext.SIGN_OVER);
    // Sign-over applies only when the property is Boolean.TRUE. Any other value, including null,
    // keeps the existing marshalling.
    if (Boolean.TRUE.equals(signingOverProp)) {
      clearMarshalling();
    }

    // first marshal the structure, if not done yet.
    if (state_ < 1) {
      marshal(context, context.getParent(), context
          .getNextSibling());
    }

    // The pre-sign hook runs after marshalling, so it can see and change the DOM node before any
    // digest is computed.
    if(PRE_SIGN_HOOK != null) {
      PRE_SIGN_HOOK.process(this, context);
    }
    
    List distributedNSDecl = DOMUtils.distributeNSDeclarations((Element)getNode());
    
    // The list is stored in the context, keyed by the context itself, so the signing code in
    // generateCore can reach it while the declarations are in place.
    context.put(context, distributedNSDecl);
    
    // Manifest references inside the Objects are generated first, then the SignedInfo references,
    // so a SignedInfo reference to a Manifest digests it with its DigestValues already filled in.
    generateCore(context);
    
    DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), distributedNSDecl);
    
    // Only reached when generateCore returns normally. If it throws, the state is left unchanged.
    state_ = STATE_SIGNED;
    
    if(POST_SIGN_HOOK != null) {
      POST_SIGN_HOOK.process(this, context);
    }
  }

  /**
   * Generate this &lt;Signature&gt; element.
   *
   * @throws XMLSignatureException
   *           if there's a problem during generating.
   * @throws MarshalException
   *           if there's a problem during generating.
   */
  protected void generateCore(DOMCryptoContext context)
      throws XMLSignatureException, MarshalException {
    // generate the references of all manifests contained in the objects
    Iterator ii = objects_.iterator();
    while (ii.hasNext()) {
      XMLObject object = (XMLObject)ii.next();
      List content = object.getContent();
      Iterator c_ii = content.iterator();
      while (c_ii.hasNext()) {
        Object element = c_ii.next();
        if (element instanceof ManifestImpl) {
          ((ManifestImpl)element).generateReferences(context);
        }
      }
    }

    // The following call could throw an XMLSignatureException
    // (raised in {@link SignedInfo#generateReferences})
    signedInfo_.generateReferences(context);

    selectKeyAndGenerateSignature(context);
  }

  /**
   * Select the key for signature generation and add the &lt;SignatureValue&gt;
   * element to this &lt;Signature&gt; element.
   * 
   * @param context
   *          the current context.
   * @throws XMLSignatureException
   *           if there's a problem during marshalling or generation the
   *           &lt;SignatureValue&gt; element.
   * @throws MarshalException
   *           if there's a problem during marshalling or generation the
   *           &lt;SignatureValue&gt; element.
   */
  protected void selectKeyAndGenerateSignature(DOMCryptoContext context)
      throws XMLSignatureException, MarshalException {
    // select the key to use to check the signature. Note only
    // javax.xml.crypto.dsig specific exceptions are thrown.
    try {
      selectKey(context, KeySelector.Purpose.SIGN);
    } catch (KeySelectorException e) {
      throw new XMLSignatureException("Signature Generation failed. " + e.getMessage(), e);
    }
    // Never null here, because selectKey throws when the KeySelector returns null.
    Key selectedKey = keySelectorResult_.getKey();

    // Throw exception if no key was found
    if (selectedKey == null) {
      throw new XMLSignatureException("Signature Generation failed. "
          + "The given KeySelector returned no valid key.");
    }

    calculateAndMarshalSignatureValue(context, selectedKey);
  }

  /**
   * Calculates the signature value and add it to the &lt;SignatureValue&gt;
   * element.
   * 
   * @param context
   *          the current context.
   * @param key
   *          the key to use for signature generation.
   * @throws XMLSignatureException
   *           if there's a problem during marshalling or generation the
   *           &lt;SignatureValue&gt; element.
   * @throws MarshalException
   *           if there's a problem during marshalling or generation the
   *           &lt;SignatureValue&gt; element.
   */
  protected void calculateAndMarshalSignatureValue(DOMCryptoContext context,
      Key key) throws XMLSignatureException, MarshalException {
    byte[] signatureValue = signedInfo_.calculateSignatureValue(context, key);
    // In sign-over mode the SignatureValue already holds a value from an earlier signing. It is
    // cleared here because appendValue rejects a second value.
    if (Boolean.TRUE.equals(context.getProperty("iaik.xml.crypto.dsig.sign-over")) && context instanceof DOMSignContext) {
      signatureValue_.value_ = null;
    }
    signatureValue_.appendValue(context, signatureValue);
  }

  /**
   * @see XMLSignature#validate(XMLValidateContext)
   */
  public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
    
    // Validation happens at most once, because validateCore sets validated_. Later calls return
    // the cached result, and the hooks are not called again.
    if (!validated_) {
      
      if(PRE_VERIFY_HOOK != null) {
        PRE_VERIFY_HOOK.process(this, validateContext);
      }
      
      List distributedNSDecl = DOMUtils.distributeNSDeclarations((Element)getNode());
  
      // The result is true only if all references and the signature value are valid.
      valid_ = validateCore(validateContext);
      
      DOMUtils.withdrawDistributedNSDeclarations((Element)getNode(), distributedNSDecl);
      
      if(POST_VERIFY_HOOK != null) {
        POST_VERIFY_HOOK.process(this, validateContext);
      }
    
    }

    return valid_;
  }
  
  /**
   * Assure that the library specific default properties are set if the context
   * isn't an instance of this library's context class.
   * 
   * @param context The context which will be processed
   */
  protected void assureDefaults(XMLCryptoContext context) {
    
    // provide default only if this context is not from our implementing package
    if (!iaik.xml.crypto.dom.DOMCryptoContext.class.isAssignableFrom(context.getClass())) {
      iaik.xml.crypto.dom.DOMCryptoContext.setDefaultsIfNotSet(context);
    }
  
  }

  /**
   * Validate this &lt;Signature&gt; element in general.
   * 
   * @param context
   *          the current context.
   * @return The boolean indicating if the validation has been succeeded.
   * @throws XMLSignatureException
   *           if it was impossible to validate.
   */
  protected boolean validateCore(XMLValidateContext context)
      throws XMLSignatureException {
    if (!validated_) {
      boolean valid = true;
      if (signedInfo_ != null) {
        // & and &= do not short-circuit, so the signature value is still checked when reference
        // validation has already failed.
        valid &= signedInfo_.validateReferences(context);
      } else {
        throw new XMLSignatureException(
            "Reference Validation failed, SignedInfo element is missing");
      }
      if (signatureValue_ != null) {
        valid &= selectKeyAndValidateSignature(context);
      } else {
        throw new XMLSignatureException(
            "Signature Validation failed, SignatureValue element is missing");
      }

      valid_ = valid;
      validated_ = true;
    }

    return valid_;
  }

  /**
   * Get the key for signature validation and validate the content of the
   * underlying &lt;SignatureValue&gt; element.
   * 
   * @param context
   *          the current context.
   * @return The boolean indicating if the validation has been succeeded.
   * @throws XMLSignatureException
   *           if it was impossible to validate.
   * @see #validateSignatureValue(XMLValidateContext, Key)
   */
  protected boolean selectKeyAndValidateSignature(XMLValidateContext context)
      throws XMLSignatureException {

    // The result is cached per SignatureValue. The key is selected only while it has not been
    // validated yet.
    if (!signatureValue_.validated_) {
      // select the key to use to check the signature. Note only
      // javax.xml.crypto.dsig specific exceptions are thrown.
      try {
        selectKey(context, KeySelector.Purpose.VERIFY);
      } catch (KeySelectorException ex) {
        throw new XMLSignatureException("Signature Validation failed, ", ex);
      }

      Key selectedKey = null;

      if (keySelectorResult_ != null) {
        selectedKey = keySelectorResult_.getKey();
      } else {
        throw new XMLSignatureException("Signature Validation failed, "
            + "the given KeySelector returned no valid key");
      }

      // The non-short-circuit & makes sure validateSignatureValue always runs, and a stored false
      // is kept.
      signatureValue_.valid_ = signatureValue_.valid_ & validateSignatureValue(context, selectedKey);
    }

    return signatureValue_.valid_;
  }

  /**
   * Validate the content of the underlying &lt;SignatureValue&gt; element.
   * 
   * @param context
   *          the current context.
   * @param validatingKey
   *          the key to use for signature validation.
   * @return The boolean indicating if the validation has been succeeded.
   * @throws XMLSignatureException
   *           if it was impossible to validate.
   * @see SignedInfo#validateSignatureValue(XMLValidateContext, byte[], Key)
   */
  protected boolean validateSignatureValue(XMLValidateContext context,
      Key validatingKey) throws XMLSignatureException {
    boolean validationResult = false;

    // A SignatureValue without content gives false rather than an exception.
    if (signatureValue_.getValue() != null) {
      validationResult = signedInfo_.validateSignatureValue(context,
          signatureValue_.getValue(), validatingKey);
    }

    return validationResult;
  }
}
