/*
 * Models one XML Signature Reference: it holds the digest method, the stored DigestValue and a
 * digest computed from the referenced data. It can be built by unmarshalling a DOM node, from a
 * URI and transforms, with precomputed digest bytes, or over data that was already dereferenced.
 * For signing, generateReference runs the dereference-and-canonicalize pipeline inherited from
 * ReferenceType, digests the octets and stores the result in the DigestValue. For validation,
 * validateReference computes the digest once, caches it in calculatedDigestValue_ and compares it
 * byte by byte with the stored value. validate wraps that comparison by adding namespace
 * declarations to the reference's element beforehand and withdrawing them afterwards.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ReferenceImpl extends ReferenceType implements DOMURIReference,
    Reference
{

  /**
   * Required digest algorithm, set either by a public constructor or by putChildStructure while
   * unmarshalling.
   */
  protected DigestMethodImpl digestMethod_;

  /**
   * DigestValue child; when unmarshalled it holds the stored digest, otherwise it stays empty
   * until generateReference or setPreCalculatedDigestValue fills it.
   */
  protected DigestValueImpl digestValue_;

  /**
   * Digest computed from the referenced data; once non-null, validateReference reuses it instead
   * of dereferencing again.
   */
  protected byte[] calculatedDigestValue_;

  /**
   * Outcome of the last digest comparison; it stays true until validateReference has run.
   */
  protected boolean valid_ = true;

  // namespace declarations distributed over the supplied node set
  protected List distNS_ = null;

  /**
   * After unmarshal both a DigestMethod and a DigestValue child must have been found, otherwise
   * the element is rejected as incomplete.
   */
  public ReferenceImpl(DOMCryptoContext context, Node node)
      throws MarshalException
  {
    super(node);

    // Checked after super(node) because the super call has to come first.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    unmarshal(context);

    if ((digestMethod_ == null) || (digestValue_ == null)) {
      throw new MarshalException("The content of element '" + node
          + "' is not complete.");
    }
  }

  /**
   * Leaves digestMethod_ and digestValue_ unset.
   */
  protected ReferenceImpl(String uri, TransformsImpl transforms, String type,
      String id)
  {
    super(uri, transforms, type, id);
  }

  public ReferenceImpl(String uri, DigestMethodImpl digestMethod,
      List transformList, String type, String id)
  {
    super(uri, transformList, type, id);

    if (digestMethod == null) {
      throw new NullPointerException(
          "Argument 'digestMethod' must not be null");
    }

    this.digestMethod_ = digestMethod;

    // empty value that will be filled when generateReference() is called
    this.digestValue_ = new DigestValueImpl();
  }

  public ReferenceImpl(String uri, DigestMethodImpl digestMethod,
      List transformList, String type, String id, byte[] digestBytes)
  {
    super(uri, transformList, type, id);

    if (digestMethod == null) {
      throw new NullPointerException(
          "Argument 'digestMethod' must not be null.");
    }
    
    this.digestMethod_ = digestMethod;
    
    // Checked after digestMethod_ is assigned, so a missing digest method is reported before
    // missing digest bytes.
    if (digestBytes == null) {
      throw new NullPointerException(
          "Argument 'digestValue' must not be null.");
    }
    
    this.digestValue_ = new DigestValueImpl(digestBytes);
    // Copies the bytes into calculatedDigestValue_, so a later validateReference compares against
    // this copy without dereferencing anything.
    this.calculatedDigestValue_ = new byte[digestBytes.length];
    System.arraycopy(digestBytes, 0, this.calculatedDigestValue_, 0,
        digestBytes.length);
    this.valid_ = true;
  }

  /**
   * super stores derefData in result_, so dereferencing later uses this data instead of resolving
   * the URI.
   */
  public ReferenceImpl(String uri, DigestMethodImpl digestMethod,
      List transformList, Data derefData, List inputOfFirstTransform,
      String type, String id)
  {
    super(uri, transformList, derefData, inputOfFirstTransform, type, id);

    if (digestMethod == null) {
      throw new NullPointerException(
          "Argument 'digestMethod' must not be null.");
    }

    this.digestMethod_ = digestMethod;

    this.digestValue_ = new DigestValueImpl();

    if (result_ instanceof NodeSetData) {

      // get and store distributed namespace declarations
      final Iterator iterator = ((NodeSetData) result_).iterator();

      // An empty node set is rejected, since the namespace context is taken from its first node.
      if (!iterator.hasNext()) {
        throw new NullPointerException(
            "The supplied result does not contain any Nodes");
      }

      Node firstNode = (Node) iterator.next();
      Node node = firstNode;
      // A first node that is not an element, such as a text node, is replaced by its parent for
      // the namespace lookup.
      if (node.getNodeType() != Node.ELEMENT_NODE) {
        node = node.getParentNode();
      }
      // The returned list is kept so that validate can withdraw these declarations again.
      distNS_ = DOMUtils.distributeNSDeclarations((Element) node);
      
      
      // the first node has already been consumed above, so it is handed out
      // again before the remaining nodes of the original iterator
      result_ = new DOMNodeSetData(new Iterator()
      {
        Node pendingNode = firstNode;

        public boolean hasNext()
        {
          return pendingNode != null || iterator.hasNext();
        }

        public Object next()
        {
          if (pendingNode != null) {
            Object next = pendingNode;
            pendingNode = null;
            return next;
          }
          return iterator.next();
        }

        public void remove()
        {
          if (pendingNode != null) {
            pendingNode = null;
            return;
          } 
          iterator.remove();
        }

      });
        
    }

    // Replaces the plain value: while no digest has been appended, reading the value adopts
    // calculatedDigestValue_, so after validation the computed digest becomes visible through
    // getDigestValue.
    this.digestValue_ = new DigestValueImpl()
    {
      public byte[] getDigestValue()
      {
        if (ReferenceImpl.this.getCalculatedDigestValue() != null && this.value_ == null) {
          this.value_ = ReferenceImpl.this.getCalculatedDigestValue();
        }
        return super.getDigestValue();
      }
    };
  }

  public String getNamespace()
  {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  public DigestMethod getDigestMethod()
  {
    return this.digestMethod_;
  }

  /**
   * Returns null when there is no DigestValue child.
   */
  public byte[] getDigestValue()
  {
    return this.digestValue_ != null ? this.digestValue_.getDigestValue()
        : null;
  }

  public byte[] getCalculatedDigestValue()
  {
    return this.calculatedDigestValue_;
  }
  
  

  /**
   * Non-null only after dereferenceAndCanonicalize ran with the cacheReference property set; each
   * call returns a new stream over the same cached bytes.
   */
  public InputStream getDigestInputStream() {
    return cachedDigestInput_ == null ? null : new ByteArrayInputStream(cachedDigestInput_.getCachedBytes());
  }

  /**
   * Appends DigestMethod and then DigestValue after the parent's children (Transforms), which is
   * the element order a Reference requires.
   */
  protected List getChildStructures()
  {
    List temp = super.getChildStructures();
    if (digestMethod_ != null) {
      temp.add(digestMethod_);
    }
    if (digestValue_ != null) {
      temp.add(digestValue_);
    }
    return temp;
  }

  /**
   * The super call goes first so that a Transforms child is still captured; the DigestMethod
   * interface is matched but cast to DigestMethodImpl.
   */
  protected void putChildStructure(DOMStructure child)
      throws MarshalException
  {
    super.putChildStructure(child);
    if (child instanceof DigestMethod) {
      this.digestMethod_ = (DigestMethodImpl) child;
      return;
    }
    
    if (child instanceof DigestValueImpl) {
      this.digestValue_ = (DigestValueImpl) child;
      return;
    }
  }

  /**
   * The digest is computed only when the DigestValue is still empty; the sign-over property clears
   * an existing value in a sign context so that it is recomputed.
   */
  public void generateReference(DOMCryptoContext context)
      throws MarshalException, XMLSignatureException
  {
    Object signOverBoolean = context.getProperty("iaik.xml.crypto.dsig.sign-over");
    boolean signOver = signOverBoolean != null
        && Boolean.TRUE.equals(signOverBoolean);

    if (signOver) {
      if (context instanceof DOMSignContext) {
        //prepare for signing over existing digest value
        digestValue_.value_ = null;
      }
    }

    // A digest that is already present, from the constructor or from setPreCalculatedDigestValue,
    // skips dereferencing altogether.
    if (digestValue_.getDigestValue() == null) {
      InputStream input;
      try {
        // A null canonicalization method makes ReferenceType fall back to inclusive C14N for data
        // that is not yet octets.
        input = this.dereferenceAndCanonicalize(context, null);
      } catch (NoSuchAlgorithmException nsa) {
        throw new XMLSignatureException(nsa);
      } catch (TransformException trf) {
        throw new XMLSignatureException(trf);
      } catch (URIReferenceException ure) {
        throw new XMLSignatureException(ure);
      }

      byte[] digestBytes;
      try {
        digestBytes = digestMethod_.calculateDigestValue(input);
        digestValue_.appendValue(context, digestBytes);
      } catch (IOException e) {
        throw new XMLSignatureException(e);
      }
    }
  }

  /**
   * Lets a caller supply the digest for signing; generateReference then finds a value and skips
   * computing one.
   */
  public void setPreCalculatedDigestValue(DOMCryptoContext context, byte[] digestValue)
     throws MarshalException,  XMLSignatureException
  {
    if (context instanceof DOMValidateContext) {
      throw new XMLSignatureException("Setting pre calculated digest value is only allowed for signature creation");
    }
    if (digestValue_ != null) {
      digestValue_.appendValue(context, digestValue);
    } else {
      throw new MarshalException("Unable add digest value to reference.");
    }
  }

  public boolean validate(XMLValidateContext validateContext)
      throws XMLSignatureException
  {
    if (validateContext == null) {
      throw new NullPointerException(
          "Argument 'validateContext' must not be null");
    }

    // Non-null only when the declarations were distributed here and must be withdrawn again.
    List ns = null;

    // Only when there is neither supplied data nor a computed digest, that is, when the URI will
    // really be dereferenced against the document.
    if (result_ == null && calculatedDigestValue_ == null) {
      // distribute namespace declarations for the duration of validation
      ns = DOMUtils.distributeNSDeclarations((Element) getNode());
    }

    this.validateReference(validateContext);

    if (ns != null) {
      // withdraw distributed namespace declarations
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), ns);
    } else {
      // The declarations distributed in the data constructor are withdrawn now, after the digest
      // has been taken.
      if (distNS_ != null && !distNS_.isEmpty()) {
        DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), distNS_);
        OutputStreamWriter out = Debug
            .getOutputStreamWriterFrom(validateContext);
        if (out != null) {
          try {
            out.write("\n Had to apply the tree model workaround for supplied NodeSetData.\n");
            out.flush();
          } catch (IOException ioe) {
            Debug.topLevelLog("Failed to write to debug output stream. "
                + ioe.getMessage());
          }
        }
      }
    }
    return valid_;
  }

  /**
   * Computes the digest at most once, then compares; callers get the same result from valid_
   * afterwards.
   */
  public boolean validateReference(XMLValidateContext validateContext)
      throws XMLSignatureException
  {
    if (calculatedDigestValue_ == null) {
      InputStream dInput;
      try {
        dInput = this.dereferenceAndCanonicalize(validateContext, null);
        calculatedDigestValue_ = digestMethod_
            .calculateDigestValue(dInput);
      } catch (IOException ioe) {
        throw new XMLSignatureException(ioe);
      } catch (NoSuchAlgorithmException nsae) {
        throw new XMLSignatureException(nsae);
      } catch (TransformException trfe) {
        throw new XMLSignatureException(trfe);
      } catch (URIReferenceException ure) {
        throw new XMLSignatureException(ure);
      }
    }

    // Arrays.equals gives true when both are null and false when only one is null.
    valid_ = Arrays.equals(digestValue_.getDigestValue(),
        calculatedDigestValue_);
    if (!valid_) {
      // Writes both values as Base64 to the context's debug stream, if one is configured.
      OutputStreamWriter debug = Debug
          .getOutputStreamWriterFrom(validateContext);
      if (debug != null) {
        try {
          debug.write("Digest values do not match\n");
          debug.write("DigestValue:\t "
              + DOMUtils.bytesToBase64String(getDigestValue(), null) + "\n");
          debug.write("CalculatedValue: "
              + DOMUtils.bytesToBase64String(getCalculatedDigestValue(), null)
              + "\n\n");
          debug.flush();
        } catch (IOException ioe) {
          Debug.topLevelLog("Failed to write to debug output stream. " + ioe.getMessage());
        }
      }
    }

    return valid_;
  }
  
}
