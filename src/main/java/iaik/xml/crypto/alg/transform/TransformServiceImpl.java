package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.spec.AlgorithmParameterImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This is the internal implementation of the
 * <code>TransformService</code> abstract class.
 * The <code>TransformService</code> abstract class is used
 * by <code>Transform</code> objects to create an XML Signature Transform.
 * <p>
 * The parameters are passed to subclasses either as parameter spec or as
 * a list of the child element structures of the transform element.
 * <code>setParameterSpec(List)</code> is the method, which should be
 * overridden by subclasses.
 * </p> 
 * <p>
 * There is also a short hand method for
 * parsing XML document streams, which is needed for
 * almost all implementations.
 * </p>
 * 
 * @see iaik.xml.crypto.alg.transform.Base64TransformService
 * @see iaik.xml.crypto.alg.transform.C14NTransformService
 * @see iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService
 * @see iaik.xml.crypto.alg.transform.XPathTransformService
 * @see iaik.xml.crypto.alg.transform.XPath2FilterTransformService
 */
public abstract class TransformServiceImpl extends TransformService {
	/**
	 * This is the ds:Transform element node. It is set by init(XMLStructure, ...) and
	 * marshalParams, and stays null if only init(TransformParameterSpec) was called.
	 */
	protected Node transformNode_;

    /**
     * This method is the point where subclasses have to implement the concrete method,
     * which sets the algorithm parameters.
     * It is called by <code>init(TransformParameterSpec)</code>.
     * @param algParams The algorithm parameters set for this method.
     * @throws InvalidAlgorithmParameterException Any exception during setting the parameters. 
     */
    protected abstract void setParameterSpec(AlgorithmParameterSpec algParams) throws InvalidAlgorithmParameterException;
	
    /**
     * This method is the point where subclasses have to implement the concrete method,
     * which sets the algorithm parameters. It is called by <code>init(XMLStructure, XMLCryptoContext)</code>.
     * @param list List containing a structure for each child element
     *   of the ds:Transform element, as also returned by
     *   {@linkplain iaik.xml.crypto.alg.transform.TransformServiceImpl#getAlgorithmParameters()}.
     *   An empty list means that there are no parameters to be set.
     * @throws InvalidAlgorithmParameterException Any exception during setting the parameters.
     */
    protected abstract void setParameterSpec(List list) throws InvalidAlgorithmParameterException;
	
	/**
	 * This method returns the concrete algorithm parameters of the implemented
	 * transform.
	 * @return The concrete algorithm parameters of this transform implementation.
	 */
	public abstract List getAlgorithmParameters();
	
	/**
	 * @see javax.xml.crypto.dsig.TransformService#init(javax.xml.crypto.dsig.spec.TransformParameterSpec)
	 */
	public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
		try {
			// Subclasses cast the spec without checking, so a ClassCastException is reported as
			// InvalidAlgorithmParameterException.
			setParameterSpec(params);
		}
		catch (ClassCastException cce) {
			throw new InvalidAlgorithmParameterException("TransformParameterSpec '"
					+ params.getClass().getName() + "' not supported by Transform " + 
					getAlgorithm() + " (" + getClass().getName() + ").");
		}
	}

	/**
	 * @see javax.xml.crypto.dsig.TransformService#init(javax.xml.crypto.XMLStructure,
	 *          javax.xml.crypto.XMLCryptoContext)
	 */	
	public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
		// Both the javax DOMStructure and this library's DOMStructure are accepted as the parent.
		if (parent instanceof DOMStructure) {
			transformNode_ = ((DOMStructure) parent).getNode();
		}
		else if (parent instanceof iaik.xml.crypto.dom.DOMStructure){
			transformNode_ = ((iaik.xml.crypto.dom.DOMStructure) parent).getNode();
		}
		else {
			throw new ClassCastException("The parent type is not compatible with this " + 
					"Transform (" + getClass().getName() + ").");
		}
		// A default context is created so DOMStructure.getInstance always receives one.
		if (context == null) {
			context = new DOMCryptoContext();
		}
		List childrenList = new ArrayList();
		try {
			// Only element children become parameters, in document order. Text, comments and
			// whitespace are skipped.
			Node child = transformNode_.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					// The context must be a javax DOMCryptoContext; any other type throws
					// ClassCastException, which this try does not catch.
					XMLStructure childStruct = iaik.xml.crypto.dom.DOMStructure.getInstance(child,
							(javax.xml.crypto.dom.DOMCryptoContext) context); 
					childrenList.add(childStruct);
				}
				child = child.getNextSibling();
			}
		}
		catch (MarshalException me) {
			throw new InvalidAlgorithmParameterException(me.getMessage());
		}
		try {
			// A child of a type the subclass does not expect surfaces as ClassCastException and is
			// converted below.
			setParameterSpec(childrenList);
		}
		catch (ClassCastException cce) {
			throw new InvalidAlgorithmParameterException("AlgorithmParameter '"
					+ childrenList.getClass().getName() + "' not supported by Transform " + 
					getAlgorithm() + " (" + getClass().getName() + ").");
		}
	}

	/**
	 * Writes the current parameter settings of this
	 * transform to the used parent structure. 
	 * @see javax.xml.crypto.dsig.TransformService#marshalParams(javax.xml.crypto.XMLStructure, javax.xml.crypto.XMLCryptoContext)
	 */
	public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
		if (parent instanceof DOMStructure) {
			transformNode_ = ((DOMStructure) parent).getNode();
		}
		else if (parent instanceof iaik.xml.crypto.dom.DOMStructure){
			transformNode_ = ((iaik.xml.crypto.dom.DOMStructure) parent).getNode();
		}
		else {
			throw new ClassCastException("The parent type is not compatible with this " +
					getClass().getName() + ".");
		}
		if (context == null) {
			context = new DOMCryptoContext();
		}
		
		// Every entry returned by getAlgorithmParameters must be an AlgorithmParameterImpl.
		// Entries are marshalled in list order under transformNode_.
		for (Iterator it = getAlgorithmParameters().iterator(); it.hasNext();) {
			AlgorithmParameterImpl param = (AlgorithmParameterImpl) it.next();
			// Whenever there is at least one parameter, parent must be this library's DOMStructure
			// for this cast to succeed.
			param.setParentStructure((iaik.xml.crypto.dom.DOMStructure) parent);
			param.marshal((javax.xml.crypto.dom.DOMCryptoContext) context, transformNode_, null);
		}
	}

	/**
	 * @see javax.xml.crypto.dsig.TransformService#transform(javax.xml.crypto.Data,
	 *          javax.xml.crypto.XMLCryptoContext, java.io.OutputStream)
	 */	
	public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
		// Octet results are copied to os in 1024-byte chunks, and null is returned. Node-set
		// results are returned unchanged and os is not written.
		Data post = transform(data, context);
		if (post instanceof OctetStreamData) {
			InputStream pis = ((OctetStreamData) post).getOctetStream();
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = pis.read(buf)) != -1) {
					os.write(buf, 0, len);
				}
			}
			catch(IOException ioe) {
				throw new TransformException(ioe);
			}
			return null;
		}
		else {
			return post;
		}
	}

	/**
	 * @see javax.xml.crypto.dsig.TransformService#isFeatureSupported(java.lang.String)
	 */	
	public boolean isFeatureSupported(String feature) {
		// No optional features are supported, whatever the feature name.
		return false;
	}
	
	/**
	 * This is a shorthand for parsing octet streams to DOM.
	 * @param osd The input data.
	 * @return The iterator on the node set after parsing.
	 * @throws TransformException Any exception during parsing the data.
	 */
	protected Iterator parse(OctetStreamData osd) throws TransformException {
		return parse(osd, null);
	}

	/**
	 * This is a shorthand for parsing octet streams to DOM, with the possibility to set the
	 * defined id attribute aliases.
	 * @param osd The input data.
	 * @param context The crypto context which defines the id attribute aliases.
     * @return The iterator on the node set after parsing.
	 * @throws TransformException Any exception during parsing the data.
	 */
	protected Iterator parse(OctetStreamData osd, XMLCryptoContext context) throws TransformException {
		Document doc;
		try {
			// context supplies the id attribute aliases and may be null, as parse(OctetStreamData)
			// passes.
			doc = DOMUtils.parse(osd.getOctetStream(), osd.getURI(), (String) null, context);
		} catch (ParserConfigurationException pce) {
			throw new TransformException(pce);
		} catch (IOException ioe) {
			throw new TransformException(ioe);
		} catch (SAXException se) {
			throw new TransformException(se);
		}
		Element root = doc.getDocumentElement();
   		DOMUtils.distributeNSDeclarations(root);
   		return new Traverser(doc, true, true);				
	}
}
