package iaik.xml.crypto.dsig;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps the initial <code>NodeSetData</code> of a Reference transform chain
 * when signing. When the data is converted to an octet stream, the
 * canonicalization method named by the context property
 * <code>iaik.xml.crypto#NodeSetData2OctetStreamData</code> is inserted into
 * the transform chain as an explicit transform and applied. Without that
 * property, or when validating, inclusive canonicalization is applied
 * without changing the transform chain.
 */
public class NodeSetData2OctetStreamDataExpatiator implements NodeSetData
{
	/**
	 * An internal Transform class bound to a parent DOMStructure.
	 */
	private static class ParentBoundTransform extends TransformImpl
	{
		/**
		 * Binds the new transform to the given parent structure, so that it is marshaled under
		 * that parent's node.
		 */
		public ParentBoundTransform(String algorithm, TransformParameterSpec parms, DOMStructure parent)
				throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, MarshalException 
		{
			super(algorithm, parms);
			
			setParentStructure ((iaik.xml.crypto.dom.DOMStructure)parent); 
		}
	}	
	
	/**
     * The original <code>NodeSetData</code>
     */    
	private NodeSetData nodeSetData;
	
	/**
	 * A list iterator to access the transforms list when the
	 * transform has to be added.
	 */
	private ListIterator structureIterator;
	
	/**
     * The parent <code>DOMStructure</code> of the next transform instance.
     */    
	private DOMStructure parentStructure;
	
	/**
     * The crypto context for expatiating a transform binding.
     * (Just needed to verify that expatiations are handled in the
     * correct scope.)
     */    
	private XMLCryptoContext cryptoContext;

	/**
	 * Simply returns the original <code>NodeSetData</code> iterator ...
	 * @return the original <code>NodeSetData</code> iterator
	 */
	public Iterator iterator() 
	{
		// Iteration is passed through unchanged. Only the conversion to an octet stream is
		// altered.
		return nodeSetData.iterator();
	}

	/**
	 * If the <code>context</code> has property 
	 * <code>iaik.xml.crypto#NodeSetData2OctetStreamData</code> set and is
	 * no validation context, a new <code>ParentBoundTransform</code> with the
	 * mechanism denoted by the property value is inserted to the
	 * <code>Reference</code> transform chain. Otherwise inclusive
	 * canonicalization is used. The transform is then applied to the
	 * original node-set data.
	 * 
	 * @param cryptoContext the crypto context of this Reference processing.
	 * @param appendAfter if <code>true</code> the expatiated transform
	 *            is added at the current iterator position, otherwise it is
	 *            inserted before the previous transform.
	 * @return the octet stream resulting from the expatiated transform.
	 * @throws TransformException if <code>cryptoContext</code> is not the
	 *            context of this wrapper or the transform fails.
	 */
	public OctetStreamData expatiateNodeSetData2OctetstreamData 
		(XMLCryptoContext cryptoContext, boolean appendAfter)
		throws TransformException 
	{
		// Fail if there is another crypto context ...
		if (cryptoContext != this.cryptoContext)
			throw new TransformException ("Internal Error");
		
		// The property value must be a String holding the algorithm URI.
		String c14nMethod =  (String)cryptoContext.getProperty (
				 "iaik.xml.crypto#NodeSetData2OctetStreamData"); 

		TransformImpl expatiatedTransform;
		
		try 
		{
			// A validation context never changes the transform chain. It always applies inclusive
			// Canonical XML 1.0 in memory.
			if (c14nMethod == null || cryptoContext instanceof XMLValidateContext)
			{
				// Without the property or for verification: apply inclusive C14N ...
				expatiatedTransform = new TransformImpl (
						"http://www.w3.org/TR/2001/REC-xml-c14n-20010315", (C14NMethodParameterSpec)null);
			}
			else
			{
				// Make a new transform, bound to the (implicit) canonicalization
				// method ...
				expatiatedTransform = new ParentBoundTransform (c14nMethod, (C14NMethodParameterSpec)null,
						parentStructure); 
	
				// And add it to the Reference 
				Node nextSibling = null;
						
				// Example: with list [T1, T2] and T2 last returned, previous steps back before T2
				// and add gives [T1, X, T2]. next then returns T2 again, and its node becomes the
				// sibling X is marshaled before. In both branches the new transform is then
				// marshaled, and its namespace declarations are added to the List stored in the
				// context under the context itself as key.
				if (!appendAfter)
	            	// Inner position: Insert expanded Transform _before_ the
	            	// previously returned one and step forward again.
	            {
	                structureIterator.previous(); // Back to our previous position ..
	                structureIterator.add (expatiatedTransform);
	                
	                // Return to the insertion point and forward to our previous position ..
	                nextSibling = ((DOMStructure)structureIterator.next()).getNode();
	            }
	            else // we're at the end of the list and this 
	            	// changes the iterator's position.
	            {
	            	// Here the iterator stays after the new transform. nextSibling stays null, so
	            	// the element is appended as the parent's last child.
	            	structureIterator.add (expatiatedTransform);
	            }
				
				// Also add namespaces ...
				((List)cryptoContext.get (cryptoContext))
				.addAll (DOMUtils.distributeNSDeclarations (
					(Element)expatiatedTransform.marshal (
							(DOMCryptoContext)cryptoContext, parentStructure.getNode(), nextSibling))
					);
			}
		} 
		catch (GeneralSecurityException ex)
		{
			// c14nMethod is null in the message when creating the default inclusive transform
			// fails.
			throw new TransformException ("Error expatiating canonicalization step " + c14nMethod, ex); //$NON-NLS-1$
		}
		catch (MarshalException ex)
		{
			throw new TransformException ("Error expatiating canonicalization step " + c14nMethod, ex); //$NON-NLS-1$
		}
		
		// do debug trace ... 
		OutputStream debugOut = Debug.getOutputStreamFrom(cryptoContext);

		// Tracing runs only when the context supplies a debug stream. Write failures are logged
		// and do not stop the transform.
		if(debugOut != null) 
		{
			// The writer is flushed but not closed, so the debug stream stays open.
			OutputStreamWriter debugOutW = new OutputStreamWriter(debugOut);

			try {
				debugOutW.write("==========================================================================\n"); //$NON-NLS-1$

				debugOutW.write("Expatiated Transform (" + expatiatedTransform.getAlgorithm() + ")\n"); //$NON-NLS-1$ //$NON-NLS-2$

				debugOutW.write(expatiatedTransform.toString() + "\n"); //$NON-NLS-1$

				debugOutW.flush();
			} catch (IOException e) {
				Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage()); //$NON-NLS-1$
			}
		}
		
		// Run the transform on the original node-set data ...
		OctetStreamData expansion = (OctetStreamData)expatiatedTransform.transform (nodeSetData, cryptoContext);
				
		// once again: debug trace: output the transformed data
		if(debugOut != null) 
		{			
			try {
				// The traced result replaces expansion, so the returned data is what Debug.data
				// hands back.
				expansion = (OctetStreamData) Debug.data(expansion, debugOut);
			} catch (IOException e) {
				Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage()); //$NON-NLS-1$
			}
		}

		return expansion;
	}

	/**
	 * Wraps the initial data of a transform chain for expatiation, if
	 * signing node-set data.
	 * 
	 * @param parent the parent <code>DOMStructure</code> of the next
	 *               transform instance.
	 * @param ix a list iterator to access the transform chain from within the
	 *             {@link #expatiateNodeSetData2OctetstreamData(XMLCryptoContext, boolean)}
	 *             service.
	 * @param data the data forming the initial data
	 *             of the Reference transform chain.
	 * @param cryptoContext the crypto context of this transform chain processing.
	 * @return an <code>NodeSetData2OctetStreamDataExpatiator</code> if
	 *               <code>cryptoContext</code> is a signing context and
	 *               <code>data</code> is <code>NodeSetData</code>;
	 *               otherwise <code>data</code> is simply returned.
	 */
	static Data wrapForExpatiation (DOMStructure parent, ListIterator ix, Data data, XMLCryptoContext cryptoContext)
	{
		// Only node-set data in a signing context is wrapped. Everything else is returned
		// unchanged.
		if (   cryptoContext instanceof XMLSignContext
			&& data instanceof NodeSetData
		   ){
			return new NodeSetData2OctetStreamDataExpatiator (parent, (NodeSetData)data, ix, cryptoContext); 
		}
		
		return data;
	}
	
	/**
	 * Private Constructor. This class is used in <code>wrapForExpatiation()</code>
	 * only.
	 * 
	 * @param parent the parent <code>DOMStructure</code> of the next
	 *               transform instance.
	 * @param data the <code>NodeSetData</code> forming the initial data
	 *             of the Reference transform chain.
	 * @param ix a list iterator to access the transform chain from within the
	 *             {@link #expatiateNodeSetData2OctetstreamData(XMLCryptoContext, boolean)}
	 *             service.
	 * @param cryptoContext the crypto context of this transform chain processing.
	 */
	private NodeSetData2OctetStreamDataExpatiator (DOMStructure parent, NodeSetData data,
												   ListIterator ix, XMLCryptoContext cryptoContext)
	{
		nodeSetData = data;
		structureIterator = ix;
		parentStructure = parent;
		this.cryptoContext = cryptoContext;
	}

}
