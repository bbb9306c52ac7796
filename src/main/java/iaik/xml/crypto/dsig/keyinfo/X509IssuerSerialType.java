package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared parsing and marshalling for an issuer DN plus a certificate serial number; the DN is kept
 * parsed as a Name and turned back into RFC 2253 text on each read or write.
 */
public abstract class X509IssuerSerialType extends DOMStructure implements X509IssuerSerial {

  protected Name issuerName_;

  protected BigInteger serialNumber_;

  protected X509IssuerSerialType(Node referencedNode) {
    super(referencedNode);
  }

  protected X509IssuerSerialType(final String issuerDN, final BigInteger serialNumber) {
    if (issuerDN == null) {
      throw new NullPointerException("Argument 'issuerName' must not be null.");
    }
    // The DN is parsed before serialNumber is checked, so a bad DN with a null serial throws
    // IllegalArgumentException, not NullPointerException.
    RFC2253NameParser dnParser = new RFC2253NameParser(issuerDN);
    try {
      issuerName_ = dnParser.parse();
    } catch (RFC2253NameParserException rfc2253ex) {
      throw new IllegalArgumentException("IssuerName '" + issuerDN
          + "' is not RFC 2253 compliant. " + rfc2253ex.getMessage());
    }

    if (serialNumber == null) {
      throw new NullPointerException("Argument 'serialNumber' must not be null.");
    }
    serialNumber_ = serialNumber;
  }

  /**
   * Returns the issuer X.500 distinguished name, which will be in RFC 2253 format using a
   * <code>String</code> representation.
   * 
   * @return the X.500 distinguished name formatted per RFC 2253 (will not be <code>null</code>)
   * @see X509IssuerSerialImpl#X509IssuerSerialImpl(String, BigInteger)
   */
  public String getIssuerName() {
    try {
      // The interface method declares no checked exception, so a conversion failure is rethrown
      // unchecked, with the parser exception as its cause.
      return issuerName_.getRFC2253String();
    } catch (final RFC2253NameParserException rfc2253ex) {
      throw new RuntimeException(rfc2253ex.getMessage()) {
        public Throwable getCause() {
          return rfc2253ex;
        }
      };
    }
  }

  /**
   * Returns the serial number.
   * 
   * @return the serial number (will not be <code>null</code>)
   */
  public BigInteger getSerialNumber() {
    return serialNumber_;
  }

  /**
   * Marshals this <code>X509IssuerSerial</code> to the specified parent <code>Node</code>. Not
   * intended for direct use because the signature, key information, and possibly other structures
   * may share common parent <code>Node</code>s.
   * 
   * @param parent
   *          the parent <code>Node</code> to which this structure will be appended
   * @param nextSibling
   *          the <code>Node</code> preceding where the new <code>X509IssuerSerial</code> will be
   *          inserted,
   * @param context
   *          the <code>XMLCryptoContext</code> containing additional context
   * @throws NullPointerException
   *           if <code>parent</code> is <code>null</code>
   * @throws MarshalException
   *           if the target <code>Node</code> does not support XML marshalling (Java Specification
   *           Request 105) and thus cannot be marshalled to
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {

    Node result = super.marshal(context, parent, nextSibling);
    Document doc = DOMUtils.getOwnerDocument(parent);
    // One prefix is looked up and used for both children, falling back to the context's default
    // prefix.
    String dsPrefix = context.getNamespacePrefix(XMLSignature.XMLNS, context
        .getDefaultNamespacePrefix());

    Element issuerName = doc.createElementNS(XMLSignature.XMLNS, getQualifiedName(
        dsPrefix, "X509IssuerName"));
    try {
      DOMUtils.addTextToElement(issuerName, issuerName_.getRFC2253String());
    } catch (RFC2253NameParserException rfc2253Ex) {
      throw new MarshalException("Failed to convert issuer DN into an RFC 2253 compliant string. "
          + rfc2253Ex.getMessage(), rfc2253Ex);
    }
    result.appendChild(issuerName);
    Element serialNumber = doc.createElementNS(XMLSignature.XMLNS, getQualifiedName(
        dsPrefix, "X509SerialNumber"));
    // Written in decimal, so a serial of 255 becomes "255".
    DOMUtils.addTextToElement(serialNumber, serialNumber_.toString());
    // When the ds prefix is not declared higher up, each child carries the namespace declaration
    // itself.
    if (!isNSDeclInScope(dsPrefix, XMLSignature.XMLNS)) {
      // ds prefix not declared yet at a higher level. Declare it here.
      DOMUtils.createNSDeclAttribute(context, issuerName, XMLSignature.XMLNS);
      DOMUtils.createNSDeclAttribute(context, serialNumber, XMLSignature.XMLNS);
    }
    result.appendChild(serialNumber);
    return result;

  }

  /**
   * Parses the given node list and unmarshals this X509IssuerSerialType.
   * 
   * @param domFragmentList
   *          the NodeList of DOM nodes to unmarshal
   * @param context
   *          the unmarshalling context
   * @throws MarshalException
   */
  protected void unmarshalStructures(NodeList domFragmentList, DOMCryptoContext context)
      throws MarshalException {
    if (domFragmentList == null) {
      return;
    }
    Node fragmentNode;
    for (int i = 0; i < domFragmentList.getLength(); ++i) {
      fragmentNode = domFragmentList.item(i);
      if (fragmentNode.getNodeType() == Node.ELEMENT_NODE
          && XMLSignature.XMLNS.equals(fragmentNode.getNamespaceURI())) {

        // If a child appears twice, the later one overwrites the earlier value.
        if (fragmentNode.getLocalName().equals("X509IssuerName")) {
          String issuerName = DOMUtils.getAllTextFromChildren((Element) fragmentNode);
          // Same switch as for X509SubjectName: only Boolean.TRUE trims.
          Object trimSubjectNames = context.getProperty("iaik.xml.crypto.dsig.keyinfo.TrimNames");
          // optionally strip leading and trailing white space from the DN
          if (Boolean.TRUE.equals(trimSubjectNames)) {
            issuerName = issuerName.trim();
          }
          try {
            // use our own RFC 2253 parser.
            issuerName_ = new RFC2253NameParser(issuerName).parse();
          } catch (RFC2253NameParserException rfc2253Ex) {
            throw new MarshalException("X509IssuerName '" + issuerName
                + "' is not RFC 2253 compliant.", rfc2253Ex);
          }
        } else if (fragmentNode.getLocalName().equals("X509SerialNumber")) {
          String serialNumber = DOMUtils.getAllTextFromChildren((Element) fragmentNode);
          try {
            // Only decimal text parses: "12345" and "-7" work, while "0x1F" or text with
            // surrounding spaces fails and becomes MarshalException.
            serialNumber_ = new BigInteger(serialNumber);
          } catch (NumberFormatException nfx) {
            throw new MarshalException("Failed to parse X509SerialNumber", nfx);
          }
        }
      }
    }
  }

}
