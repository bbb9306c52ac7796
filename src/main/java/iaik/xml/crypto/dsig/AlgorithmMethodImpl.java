/*
 * Holds an algorithm URI and its optional parameters in two forms, a spec object and a
 * provider-level AlgorithmParameters, for algorithm elements such as signature methods. Built from
 * a URI string and spec, parameters are created either at once or lazily through
 * getAlgorithmInstance or marshal. Marshalling writes the Algorithm attribute, then encodes the
 * parameters in the "XML" format, parses them and copies the root's children under this element.
 * Unmarshalling reads the attribute, canonicalizes any child elements back into bytes for
 * AlgorithmParameters, and getParameterSpec later derives and caches the spec from them.
 * Subclasses supply the algorithm lookup and the spec class.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class AlgorithmMethodImpl extends DOMStructure implements
        AlgorithmMethod {
    /**
     * Algorithm URI.
     */
    protected URI algorithm_;

    /**
     * Either the caller's spec or one derived from params_ by getParameterSpec; cleared when
     * parameters are unmarshalled so it is derived afresh.
     */
    protected AlgorithmParameterSpec spec_;

    /**
     * Created from spec_ or from unmarshalled child elements; once non-null,
     * getParamInstanceUncaught leaves it in place.
     */
    protected AlgorithmParameters params_;    
    
    /**
     * @param algorithm
     *            the algorithm URI.
     * @throws NoSuchAlgorithmException
     */
    protected AlgorithmMethodImpl(String algorithm,
            AlgorithmParameterSpec spec) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        super();

        // A missing URI is a NullPointerException, while a malformed one below becomes
        // NoSuchAlgorithmException, one of the declared exceptions.
        if (algorithm == null) {
            throw new NullPointerException(
                    "Argument 'algorithm' must not be null.");
        }

        try {
            this.algorithm_ = new URI(algorithm);
        }
        catch (URIException ex) {
            throw new NoSuchAlgorithmException
                    ("Algorithm URI '" + algorithm
                             + "' is not RFC 2396 compliant.");
        }

        // A null spec leaves both spec_ and params_ null; otherwise parameters are built now with
        // a null purpose unless lateAlgorithmInstantiation defers them to getAlgorithmInstance or
        // marshal.
        if (spec != null) {
            this.spec_ = spec;
            if (!XSecProvider.lateAlgorithmInstantiation()) {
                getParamInstanceUncaught(null);
            }
        }
    }

    protected abstract void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose)
            throws NoSuchAlgorithmException;

    /**
     * Acts only when a spec exists and parameters are not built yet. For algorithm URI U it asks
     * XSecProvider for a delegation provider registered as "AlgorithmParameters." + U under the
     * given purpose and, if one is found, requests the instance from that provider.
     */
    protected void getParamInstanceUncaught(XSecProvider.Purpose purpose)
                  throws NoSuchAlgorithmException {
        // choose correct algorithm+provider
        if ((spec_ != null) && (params_ == null)) {
            String algorithmUri = algorithm_.toString();
            Provider paramImplProvider =
                XSecProvider.getDelegationProvider
                               ("AlgorithmParameters." + algorithmUri, purpose);
            if (paramImplProvider != null) {
                try {
                    params_ = AlgorithmParameters.getInstance
                                      (algorithmUri, paramImplProvider);
                }
                catch (NoSuchMethodError ex) {
                    // fall back to lookup by provider name
                    try {
                        // Reached when getInstance with a Provider object is not available at
                        // runtime; the lookup repeats by provider name, and an unregistered name
                        // is wrapped in a NoSuchAlgorithmException whose getCause returns the
                        // NoSuchProviderException.
                        params_ = AlgorithmParameters.getInstance
                                   (algorithmUri, paramImplProvider.getName());
                    }
                    catch (NoSuchProviderException ex2) {
                        // wrap in noSuchAlgoX
                        final NoSuchProviderException fex2 = ex2;
                        throw new NoSuchAlgorithmException
                           ("Signature." + algorithmUri
                               + " delegation provider not registered, any more.") {
                            @Override
                            public Throwable getCause() {                                
                                return fex2;
                            }
                        };
                    }
                }
            }

            // With no delegation provider, the default JCA lookup across installed providers is
            // used, which throws NoSuchAlgorithmException when none supports U.
            if (params_ == null) {
                // none found
                params_ = AlgorithmParameters.getInstance(algorithmUri);
            }
                    
            // A spec the parameters object rejects surfaces as NoSuchAlgorithmException, with the
            // InvalidParameterSpecException available through getCause.
            try {
                params_.init(spec_);
            }
            catch (final InvalidParameterSpecException ex) {
                throw new NoSuchAlgorithmException() {
                    @Override
                    public Throwable getCause() {
                        return ex;
                    }
                };
            }
        }
    }

    /**
     * Final so the order holds: parameters are built before the subclass obtains its algorithm
     * instance, which may depend on them.
     */
    protected final void getAlgorithmInstance(XSecProvider.Purpose purpose)
        throws NoSuchAlgorithmException
    {
        if (params_ == null) {
            getParamInstanceUncaught(purpose);
        }
        getAlgorithmInstanceUncaught(purpose);
    }

    /**
     * Constructor used for unmarshalling.
     * 
     * @param node
     */
    protected AlgorithmMethodImpl(Node node) {
        // algorithm_, spec_ and params_ stay null here until unmarshalling reads the Algorithm
        // attribute and any parameter children.
        super(node);
    }

    @Override
    public String getAlgorithm() {
        return algorithm_.toString();
    }

    @Override
    protected void marshalAttributes(DOMCryptoContext context, Element ownerElement)
            throws MarshalException {
        super.marshalAttributes(context, ownerElement);

        // The attribute is created with an empty namespace URI, i.e. unqualified, in the document
        // that owns the element.
        Document owningDocument = DOMUtils.getOwnerDocument(ownerElement);
        Attr attribAlgorithm = owningDocument.createAttributeNS("",
                "Algorithm");
        attribAlgorithm.setValue(algorithm_.toString());
        ownerElement.setAttributeNodeNS(attribAlgorithm);
    }

    @Override
    protected void unmarshalAttributes(NamedNodeMap attributes,
            DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        
        // Looked up with a null namespace to match the unqualified attribute; if absent,
        // algorithm_ is left unchanged.
        Attr attrib = (Attr)attributes.getNamedItemNS
                                (null, "Algorithm");
        if (attrib != null) {
            String algorUri = attrib.getValue();
            try {
                this.algorithm_ = new URI(algorUri);
            }
            catch (URIException ex) {
                throw new MarshalException
                        ("The algorithm URI '" + algorUri
                                 + "' is not RFC 2396 compliant.");
            }

        }
    }
    
    //Adds child AlgorithmParameters
    
    @Override
    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
        throws MarshalException
    {
        // The code relies on super.marshal having set the node that getNode() returns, since
        // parameter children are appended to it below.
        super.marshal(context, parent, nextSibling);

    	//Hack to support AlgorithmParameters
	    if ((spec_ != null) && (params_ == null)) {
       	    // Deferred parameters are built here; getAlgorithmInstance also has the subclass
       	    // obtain its algorithm, and any failure becomes a MarshalException.
       	    try {
       	    	getAlgorithmInstance(null);
       	    }
            catch (NoSuchAlgorithmException ex) {
                throw new MarshalException(ex); 
            }
    	}
	    // Without parameters only the element and its Algorithm attribute are produced.
	    if (params_ != null) {
	        byte[] rawParams = null;
	        try {
	            rawParams = params_.getEncoded("XML"); 
	        }
	        catch (IOException ex) {
	            throw new MarshalException(ex);
	        }
	        
	        WrapInputStream input = new WrapInputStream
                    (new ByteArrayInputStream(rawParams), null);
	        try {
	            // The "XML" encoding is parsed as a standalone document; only its root's children
	            // are used, the root element itself is dropped.
	            Document doc = DOMUtils.parse(input, (String) null, (String) null, context);
	            // copy childnodes
	            Element root = doc.getDocumentElement();
	            if (root != null) {
	                Document ownerDoc =
                        DOMUtils.getOwnerDocument(parent);
	                // Every child node, text included, is deep-imported into the parent's document
	                // and appended, so an encoding of Root holding A and B yields A and B under
	                // this element.
	                NodeList nl = root.getChildNodes();
	                for (int j = 0; j < nl.getLength(); j++) {
                        Node child = nl.item(j);
                        getNode().appendChild(ownerDoc.importNode(child, true));
                    }
                }
            }
            catch (ParserConfigurationException e) {
                throw new MarshalException
                        ("Failed to marshal algorithm parameter.", e);
            }
            catch (SAXException e) {
                throw new MarshalException
                        ("Failed to marshal algorithm parameter.", e);
            }
            catch (IOException e) {
                throw new MarshalException
                        ("Failed to marshal algorithm parameter.", e);
            }
    	}

        return getNode();

    }
        
    /**
     * Returns true at the first element node; null, empty or text-only lists such as bare
     * whitespace give false.
     */
    protected boolean containsElements(NodeList nodes) {
        if ((nodes == null) || (nodes.getLength() == 0)) {
            return false;
        }
                
        int len = nodes.getLength();
        for (int i = 0; i < len; i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
                
        return false;
            
    }

    @Override
     protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
             throws MarshalException {
         // Only element children count as parameters, so whitespace between tags does not trigger
         // parsing.
         if (containsElements(nodes)) {
             try {
                 // Uses the default JCA lookup, not the delegation provider; an algorithm without
                 // parameter support is reported as a MarshalException wrapping
                 // InvalidAlgorithmParameterException.
                 this.params_ = AlgorithmParameters.getInstance(
                         algorithm_.toString());
             }
             catch (NoSuchAlgorithmException e) {
                 throw new MarshalException(new InvalidAlgorithmParameterException(
                         algorithm_.toString() + " does not support algorithm parameter."));
             }
            
             // Paired with withdrawDistributedNSDeclarations further down, which takes the
             // returned list; the two calls bracket the canonicalization of the children.
             List distNSDclarations = DOMUtils.distributeNSDeclarations(
                     (Element)getNode());
              
             SequenceTraverser traverser = new SequenceTraverser(
                     Nodes.iterator(nodes), true, true);
             InputStream in = new CanonInputStream(
                     new Canonicalizer(traverser, true, false, null));
             try {
                 ByteArrayOutputStream bout =
                         new ByteArrayOutputStream();
                 // Copies in 1024-byte chunks until read returns -1; 2500 bytes arrive as 1024,
                 // 1024 and 452.
                 byte[] buff = new byte[1024];
                 int read = in.read(buff);
                 while (read != -1) {
                     bout.write(buff, 0, read);
                     read = in.read(buff);
                 }
                    
                 // The canonical bytes are handed back in the same "XML" format that marshal
                 // requests from getEncoded.
                 params_.init(bout.toByteArray(), "XML");
                 in.close();
             }
             catch (IOException e) {
                 throw new MarshalException(new InvalidAlgorithmParameterException(
                         e.getMessage()));
             }
                                   
             DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(),
                     distNSDclarations);

             // Any earlier spec is discarded so getParameterSpec derives it from the parameters
             // just read.
             if (spec_ != null) {
             	spec_ = null;
             }
         }
     }
      
    @Override
    public final AlgorithmParameterSpec getParameterSpec() {
        // Derives the spec lazily from params_ using the subclass's spec class and caches it; with
        // neither set it returns null, and a failed conversion becomes an unchecked
        // RuntimeException carrying the original cause.
        if ((spec_ == null) && (params_ != null)) {
             try {
                 spec_ = params_.getParameterSpec(getParameterSpecClass());
             }
             catch (final InvalidParameterSpecException ex) {
                throw new RuntimeException(ex.getMessage()) {
                    private static final long serialVersionUID = -7926576173368465044L;

                    @Override
                    public Throwable getCause() {
                        return ex;
                    }
                };
             }
        }
                
        return spec_;
    }

    /**
     * Subclasses name the spec class that getParameterSpec requests from params_.
     */
    protected abstract Class getParameterSpecClass();

}
