package iaik.xml.crypto.dsig.keyinfo;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.io.InputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the children of a ds:X509Data element as a list of subject-name Strings, SKI byte arrays,
 * certificates, CRLs and other XML structures; marshal writes them back in list order.
 */
public class X509DataImpl extends XmldsigDOMStructure implements X509Data {

  protected List content_;

  /**
   * Builds the content by reading the given element; the context is required because the
   * name-trimming property is read from it.
   */
  public X509DataImpl(DOMCryptoContext context, Node referencedNode) throws MarshalException {
    super(referencedNode);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    content_ = new ArrayList();
    unmarshal(context);
    // An X509Data that yields no recognized child is rejected, so a constructed instance never has
    // an empty list.
    if (content_.isEmpty()) {
      throw new MarshalException("The content of element '" + referencedNode
          + "' is not complete.");
    }
  }

  /**
   * The list must hold at least one entry.
   */
  public X509DataImpl(final List content) {
    if (content == null) {
      throw new NullPointerException("Argument 'content' must not be null.");
    } else if (content.isEmpty()) {
      throw new IllegalArgumentException("List 'content' must not be empty.");
    }

    content_ = Utils.copyList(content, new Class[] { String.class, byte[].class,
        X509Certificate.class, X509CRL.class, XMLStructure.class}, "content", false, false);

    // Every String entry must parse as an RFC 2253 name, but it stays in the list as the caller
    // wrote it; other entry types are not checked in this loop.
    Iterator contentIt = content_.iterator();
    Object obj;
    while (contentIt.hasNext()) {
      obj = contentIt.next();
      if (obj instanceof String) {
        // check if it is a valid RFC 2253 name.
        try {
          new RFC2253NameParser((String) obj).parse();
        } catch (final RFC2253NameParserException rfc2253ex) {
          // The subclass overrides getCause so the parser exception travels with the
          // IllegalArgumentException as its cause.
          throw new IllegalArgumentException("SubjectName '" + obj + "' is not RFC 2253 compliant.") {
            public Throwable getCause() {
              return rfc2253ex;
            }
          };
        }
      }
    }
  }

  //
  // methods of javax.xml.crypto.XMLStructure
  //

  /**
   * Returns the local name of the element to which this <code>XMLStructure</code> object supports
   * XML marshalling.
   * 
   * @return the element local name
   */
  public String getLocalName() {
    return "X509Data";
  }

  //
  // methods of javax.xml.crypto.dsig.keyinfo.X509Data
  //

  /**
   * Returns an unmodifiable <code>List</code> of X.509 data content. Each entry in the list must be
   * one of the following types:
   * <ul>
   * <li>a <code>String</code> X.509 subject name, conforming to RFC 2253. To be compatible with
   * previous releases of the specification, implementations must support parsing the full set of
   * attribute types in Section 2 of RFC 2253 (which includes those in the more restrictive
   * Section 3) from the input value but only generate the restricted set from Section 3.<br>
   * This implementation stores all names in RFC 2253 compliant form. That is, all attribute types,
   * besides those in section 3 of RFC 2253 are stored as their OIDs. Therefore this implementation
   * will always return RFC 2253 compliant Distinguished Names.
   * <li>a <code>byte[]</code> subject key identifier (SKI)</li>
   * <li>an {@link X509Certificate}</li>
   * <li>an {@link X509CRL}</li>
   * <li>a {@link XMLStructure} containing one or more elements from an external namespace.</li>
   * </ul>
   * 
   * @return an unmodifiable <code>List</code> of X.509 data content (may be empty but never
   *         <code>null</code>)
   */
  public List getContent() {
    // A read-only view: callers cannot change the content, but later changes to content_ still
    // show through.
    return Collections.unmodifiableList(this.content_);
  }

  /**
   * Marshals this <code>X509Data</code> to the specified parent <code>Node</code>. Not intended for
   * direct use because the signature, key information, and possibly other structures may share
   * common parent <code>Node</code>s.
   * 
   * @param parent
   *          the parent <code>Node</code> to which this <code>X509Data</code> will be appended
   * @param nextSibling
   *          the <code>Node</code> preceding where the new <code>X509Data</code> will be inserted,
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

    // Each entry becomes one child element, appended in list order.
    Iterator contentIt = content_.iterator();
    Object obj;
    while (contentIt.hasNext()) {
      obj = contentIt.next();
      if (obj instanceof String) {
        Element subjectName = ((Document) doc).createElementNS(
            XMLSignature.XMLNS,
            getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS, context
                .getDefaultNamespacePrefix()), "X509SubjectName"));
        DOMUtils.addTextToElement(subjectName, (String) obj);
        result.appendChild(subjectName);
      } else if (obj instanceof byte[]) {
        Element x509Ski = ((Document) doc).createElementNS(
            XMLSignature.XMLNS,
            getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS, context
                .getDefaultNamespacePrefix()), "X509SKI"));
        addBytesToElement(x509Ski, (byte[]) obj, context);
        result.appendChild(x509Ski);
      } else if (obj instanceof X509Certificate) {
        Element x509Cert = ((Document) doc).createElementNS(
            XMLSignature.XMLNS,
            getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS, context
                .getDefaultNamespacePrefix()), "X509Certificate"));
        try {

          // Certificates and CRLs are written as their getEncoded bytes; an encoding failure
          // surfaces as MarshalException.
          addBytesToElement(x509Cert, ((X509Certificate) obj).getEncoded(), context);
        } catch (CertificateEncodingException certEcdEx) {
          throw new MarshalException("Failed to encode X509Certificate.", certEcdEx);
        }
        result.appendChild(x509Cert);
      } else if (obj instanceof X509CRL) {
        Element x509Crl = ((Document) doc).createElementNS(
            XMLSignature.XMLNS,
            getQualifiedName(context.getNamespacePrefix(XMLSignature.XMLNS, context
                .getDefaultNamespacePrefix()), "X509CRL"));
        try {
          addBytesToElement(x509Crl, ((X509CRL) obj).getEncoded(), context);
        } catch (CRLException crlEx) {
          throw new MarshalException("Failed to encode X509CRL.", crlEx);
        }
        result.appendChild(x509Crl);
      } else if (obj instanceof DOMStructure) {
        DOMStructure domStructure = (DOMStructure) obj;
        // Library structures are registered as children and marshalled under this element's node,
        // appended at the end because nextSibling is null.
        super.putChildStructure(domStructure);
        domStructure.marshal(context, getNode(), null);
      } else if (obj instanceof javax.xml.crypto.dom.DOMStructure) {
        Node domNode = ((javax.xml.crypto.dom.DOMStructure) obj).getNode();
        // A node from another document cannot be appended directly, so a deep copy is imported; a
        // node of the same document is moved from its current parent.
        if (domNode.getOwnerDocument() != result.getOwnerDocument()) {
          domNode = result.getOwnerDocument().importNode(domNode, true);
        }
        result.appendChild(domNode);
      } else {
        // Any other entry type cannot be written as DOM.
        throw new MarshalException("X509Data supports the DOM marshaling mechanism only.");
      }
    }

    return result;
  }

  /**
   * Parses the given node list and unmarshals this X509DataImpl.
   * 
   * @param domFragmentList
   *          the NodeList of DOM nodes to unmarshal
   * @param context
   *          the unmarshalling context
   * @throws MarshalException
   */
  protected void unmarshalStructures(NodeList domFragmentList, DOMCryptoContext context)
      throws MarshalException {
    // A null list means no children, and content_ stays as it is.
    if (domFragmentList == null) {
      return;
    }
    Node fragmentNode;
    for (int i = 0; i < domFragmentList.getLength(); ++i) {
      fragmentNode = domFragmentList.item(i);
      // Only elements in the XML Signature namespace are read; text, comments and elements of
      // other namespaces are skipped here.
      if (fragmentNode.getNodeType() == Node.ELEMENT_NODE
          && XMLSignature.XMLNS.equals(fragmentNode.getNamespaceURI())) {

        if (fragmentNode.getLocalName().equals("X509SubjectName")) {
          String subjectName = DOMUtils.getAllTextFromChildren((Element) fragmentNode);
          try {
            // Trimming happens only when the property is Boolean.TRUE; a String "true" or any
            // other value leaves the name untouched.
            Object trimSubjectNames = context.getProperty("iaik.xml.crypto.dsig.keyinfo.TrimNames");
            // optionally strip leading and trailing white space from the DN
            if (Boolean.TRUE.equals(trimSubjectNames)) {
              subjectName = subjectName.trim();
            }
            // Unlike in the list constructor, names read from XML are stored in the parser's RFC
            // 2253 output form, not as written.
            Name parsedName = new RFC2253NameParser(subjectName).parse();
            // stores DN in RFC 2253 compliant form. That is, all attribute types
            // besides those in section 3 of RFC 2253 are stored as their OIDs.
            content_.add(parsedName.getRFC2253String());
          } catch (final RFC2253NameParserException rfc2253Ex) {
            throw new MarshalException("X509SubjectName '" + subjectName
                + "' is not RFC 2253 compliant.") {
              public Throwable getCause() {
                return rfc2253Ex;
              }
            };
          }
        } else if (fragmentNode.getLocalName().equals("X509SKI")) {
          byte[] ski = getBytesFromElement((Element) fragmentNode);
          content_.add(ski);
        } else if (fragmentNode.getLocalName().equals("X509Certificate")) {
          InputStream asnBytesIn = getBytesFromElementStream((Element) fragmentNode);
          try {
            // A missing "X509" factory and a malformed certificate both arrive as
            // CertificateException and become MarshalException.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509")
                .generateCertificate(asnBytesIn);
            content_.add(cert);
          } catch (CertificateException certEx) {
            throw new MarshalException("Failed to parse X509Certificate. " + certEx.getMessage(),
                certEx);
          }
        } else if (fragmentNode.getLocalName().equals("X509CRL")) {
          InputStream asnBytesIn = getBytesFromElementStream((Element) fragmentNode);
          try {
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X509").generateCRL(asnBytesIn);
            content_.add(crl);
          } catch (CertificateException certEx) {
            throw new MarshalException("Failed to parse X509CRL. " + certEx.getMessage(), certEx);
          } catch (CRLException crlEx) {
            throw new MarshalException("Failed to parse X509CRL. " + crlEx.getMessage(), crlEx);
          }
        } else {
          // Unknown ds elements are first offered to getInstance; when it returns null, the raw
          // node is kept wrapped so marshal can append it back.
          DOMStructure domStructure = getInstance(fragmentNode, context);
          if (domStructure != null) {
            content_.add(domStructure);
          } else {
            // create a javax.xml.crypto.dom.DOMStructure wrapper for the fragment node
            content_.add(new javax.xml.crypto.dom.DOMStructure(fragmentNode));
          }
        }
      }
    }
  }

}
