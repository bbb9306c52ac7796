/*
 * Removes from the input node set the subtree of the ds:Signature element that encloses this
 * transform's own Transform element. Octet input is first parsed into a DOM node set with parse.
 * The search starts at transformNode_, which the base class sets in init(XMLStructure, ...) or
 * marshalParams. One of those calls must therefore run before transform, or the lookup fails with
 * a TransformException. The result is a DOMNodeSetData over a SubtreeSieve that wraps the input
 * iterator. No parameters are accepted.
 */
package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SubtreeSieve;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * This transform service implementation supports
 * the enveloped signature transform. It removes the subtree of the
 * enclosing ds:Signature element from the input node set.
 * 
 * @see iaik.xml.filter.impl.dsig.SubtreeSieve
 */
public class EnvelopedSignatureTransformService extends TransformServiceImpl {

    /**
     * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.security.spec.AlgorithmParameterSpec)
     */
    protected void setParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    	// A null spec means no parameters and is the only value accepted.
    	if (spec == null) {
    		return;
    	}
    	
    	throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec '" + spec.getClass().getName() +
    			"' not supported by Transform " + getAlgorithm() + ".");
    }

    /**
     * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#setParameterSpec(java.util.List)
     */
    protected void setParameterSpec(List list) throws InvalidAlgorithmParameterException {
        // An empty list means the Transform element has no child elements; otherwise the error
        // names the first child structure.
        if (list.size() <= 0) {
            return;
        }
       	throw new InvalidAlgorithmParameterException("AlgorithmParameters '" + list.get(0) +
    			"' not supported by Transform " + getAlgorithm() + ".");	
    }

    /**
     * This method returns an empty list.
     * @see iaik.xml.crypto.alg.transform.TransformServiceImpl#getAlgorithmParameters()
     */
    public List getAlgorithmParameters() {
        // The shared immutable empty list is returned, so marshalParams adds no children.
        return Collections.EMPTY_LIST;
    }

    /**
     * @return Always <code>null</code>.
     * @see javax.xml.crypto.dsig.TransformService#getParameterSpec()
     */
    public AlgorithmParameterSpec getParameterSpec() {
        return null;
    }
   
    /**
     * @see javax.xml.crypto.dsig.Transform#transform(javax.xml.crypto.Data, javax.xml.crypto.XMLCryptoContext)
     */
    public Data transform(Data input, XMLCryptoContext context) throws TransformException {
    	Iterator it;
    	if (input instanceof OctetStreamData) {
    		// Octet streams are parsed into a fresh document, so the ancestor search below still
    		// runs on the Transform element's own document.
    		it = parse((OctetStreamData) input, context);
    	}
    	else if (input instanceof NodeSetData) {
    		it = ((NodeSetData) input).iterator();
    	}
       	else {
    		// Throwing ClassCastException rather than TransformException leaves this failure
    		// unchecked for callers.
    		throw new ClassCastException("The data type is not compatible with this " + 
    				getClass().getName() + ".");
    	}
       	
       	// Search for enveloped Signature node.
       	Node signatureNode = transformNode_;
        // The walk checks the transform node itself and then each ancestor, so the nearest
        // enclosing ds:Signature wins when signatures are nested.
        while (signatureNode != null) {
        	if ("http://www.w3.org/2000/09/xmldsig#".equals(signatureNode.getNamespaceURI()) && 
        			"Signature".equals(signatureNode.getLocalName())) {
        		break;
        	}
            // A document node has no parent, which ends the loop when no match was found.
            signatureNode = signatureNode.getParentNode();
        }
        // Reached when transformNode_ was never set or no ancestor is a ds:Signature element.
        if (signatureNode == null) {
        	throw new TransformException("Cannot find enveloped signature node.");
        }
        
        // The sieve filters lazily over the input iterator, keeping every node outside the
        // signature subtree.
        SubtreeSieve sieve = new SubtreeSieve(it, signatureNode); 
        return new DOMNodeSetData(sieve);
    }
}
