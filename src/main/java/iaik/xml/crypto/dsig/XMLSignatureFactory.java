/*
 * Builds XML signature structures by handing each request to a concrete implementation class from
 * this package. Interface arguments such as the SignedInfo, DigestMethod or SignatureMethod are
 * cast to those concrete classes, so objects made by another factory fail with a
 * ClassCastException. The shorter overloads pass null for the optional values and forward to the
 * fullest overload. The two unmarshal methods accept DOM input only and rebuild the tree through
 * the library's own DOMStructure.getInstance.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * Implementation of the <code>javax.xml.crypto.dsig.XMLSignatureFactory</code>.
 * 
 */
public class XMLSignatureFactory extends javax.xml.crypto.dsig.XMLSignatureFactory 
{
  public XMLSignatureFactory() {}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newXMLSignature(
	 *     javax.xml.crypto.dsig.SignedInfo, javax.xml.crypto.dsig.keyinfo.KeyInfo)
	 */
	public XMLSignature newXMLSignature(
		SignedInfo si,
		KeyInfo ki)
	{
		// Passes null for the objects list, the Signature Id and the SignatureValue Id.
		return newXMLSignature(si, ki, null, null, null);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newXMLSignature(
	 *     javax.xml.crypto.dsig.SignedInfo, javax.xml.crypto.dsig.keyinfo.KeyInfo, 
	 *     java.util.List, java.lang.String, java.lang.String)
	 */
	public XMLSignature newXMLSignature(
		SignedInfo si,
		KeyInfo ki,
		List objects,
		String id,
		String signatureValueId)
	{
		// The cast requires a SignedInfoImpl, so a foreign SignedInfo fails here at construction
		// time. The KeyInfo and the objects list are passed on uncast.
		return new XMLSignatureImpl((SignedInfoImpl) si, ki, objects, 
				id, signatureValueId);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newReference(
	 *     java.lang.String, javax.xml.crypto.dsig.DigestMethod)
	 */
	public Reference newReference(
		String uri,
		DigestMethod dm)
	{
		// Passes null for the transforms, the Type and the Id.
		return newReference(uri, dm, null, null, null);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newReference(
	 *     java.lang.String, javax.xml.crypto.dsig.DigestMethod, 
	 *     java.util.List, java.lang.String, java.lang.String)
	 */
	public Reference newReference(
		String uri,
		DigestMethod dm,
		List transforms,
		String type,
		String id)
	{
		// Only the DigestMethod is cast; the transforms list goes to ReferenceImpl as given.
		return new ReferenceImpl(uri, (DigestMethodImpl) dm, transforms, 
				type, id);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newReference(
	 *     java.lang.String, javax.xml.crypto.dsig.DigestMethod, 
	 *     java.util.List, java.lang.String, java.lang.String, byte[])
	 */
	public Reference newReference(
		String uri,
		DigestMethod dm,
		List transforms,
		String type,
		String id,
		byte[] digestValue)
	{
		// The digestValue is a digest the caller already computed, handed to ReferenceImpl
		// together with the other values.
		return new ReferenceImpl(uri, (DigestMethodImpl) dm, transforms, 
			type, id, digestValue);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newReference(
	 *     java.lang.String, javax.xml.crypto.dsig.DigestMethod, 
	 *     java.util.List, javax.xml.crypto.Data, 
	 *     java.util.List, java.lang.String, java.lang.String)
	 */
	public Reference newReference(
		String uri,
		DigestMethod dm,
		List appliedTransforms,
		Data result,
		List transforms,
		String type,
		String id)
	{
		// appliedTransforms and result describe transforms that have already been applied and the
		// Data they produced, kept apart from the transforms still to be listed.
		return new ReferenceImpl(uri, (DigestMethodImpl) dm, appliedTransforms, 
			result, transforms, type, id);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignedInfo(
	 *     javax.xml.crypto.dsig.CanonicalizationMethod, 
	 *     javax.xml.crypto.dsig.SignatureMethod, java.util.List)
	 */
	public SignedInfo newSignedInfo(
		CanonicalizationMethod cm,
		SignatureMethod sm,
		List references)
	{
		// Passes null for the SignedInfo Id.
		return newSignedInfo(cm, sm, references, null);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignedInfo(
	 *     javax.xml.crypto.dsig.CanonicalizationMethod, 
	 *     javax.xml.crypto.dsig.SignatureMethod, java.util.List, 
	 *     java.lang.String)
	 */
	public SignedInfo newSignedInfo(
		CanonicalizationMethod cm,
		SignatureMethod sm,
		List references,
		String id)
	{
		// The CanonicalizationMethod goes through uncast, while the SignatureMethod only has to
		// extend AbstractSignatureMethodImpl, not be one fixed class.
		return new SignedInfoImpl(cm, (AbstractSignatureMethodImpl) sm, references, id);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newXMLObject(
	 *     java.util.List, java.lang.String, 
	 *     java.lang.String, java.lang.String)
	 */
	public XMLObject newXMLObject(
		List content,
		String id,
		String mimeType,
		String encoding)
	{
		// XMLObjectImpl copies the content list and checks every entry against XMLStructure, so
		// later changes to the caller's list do not reach the object.
		return new XMLObjectImpl(content, id, mimeType, encoding);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newManifest(
	 *     java.util.List)
	 */
	public Manifest newManifest(List references)
	{
		// Passes null for the Manifest Id.
		return newManifest(references, null);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newManifest(
	 *     java.util.List, java.lang.String)
	 */
	public Manifest newManifest(
		List references,
		String id)
	{
		return new ManifestImpl(references, id);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignatureProperty(
	 *     java.util.List, java.lang.String, java.lang.String)
	 */
	public SignatureProperty newSignatureProperty(
		List content,
		String target,
		String id)
	{
		// The constructor takes the Id before the Target, the reverse of this method's parameter
		// order. Swapping them here would store the target URI as the Id.
		return new SignaturePropertyImpl(content, id, target);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignatureProperties(
	 *     java.util.List, java.lang.String)
	 */
	public SignatureProperties newSignatureProperties(
		List signatureProperties,
		String id)
	{
		return new SignaturePropertiesImpl(signatureProperties, id);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newDigestMethod(
	 *     java.lang.String, 
	 *     javax.xml.crypto.dsig.spec.DigestMethodParameterSpec)
	 */
	public DigestMethod newDigestMethod(
		String algorithm, 
		DigestMethodParameterSpec params)
	  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		// This method does nothing besides the constructor call, so any algorithm or parameter
		// exception comes from DigestMethodImpl.
		return new DigestMethodImpl(algorithm, params);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newSignatureMethod(
	 *     java.lang.String, 
	 *     javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec)
	 */
	public SignatureMethod newSignatureMethod(
		String algorithm, 
		SignatureMethodParameterSpec params)
	 throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{
		// As with digest methods, the check of the algorithm and its parameters happens entirely
		// in the SignatureMethodImpl constructor.
		return new SignatureMethodImpl(algorithm, params);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newTransform(
	 *     java.lang.String, 
	 *     javax.xml.crypto.dsig.spec.TransformParameterSpec)
	 */
	public Transform newTransform(
		String algorithm,
		TransformParameterSpec params)
	  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{		
		return new TransformImpl(algorithm, params);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newTransform(
	 *     java.lang.String, javax.xml.crypto.XMLStructure)
	 */
	public Transform newTransform(
		String algorithm,
		XMLStructure params)
	  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{		
		// params must be a javax.xml.crypto.dom.DOMStructure, or the cast throws
		// ClassCastException. A null params passes the cast unchanged.
		return new TransformImpl(algorithm, (DOMStructure) params);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newCanonicalizationMethod(
	 *     java.lang.String, 
	 *     javax.xml.crypto.dsig.spec.C14NMethodParameterSpec)
	 */
	public CanonicalizationMethod newCanonicalizationMethod(
		String algorithm,
		C14NMethodParameterSpec params)
	  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{		
		return new CanonicalizationMethodImpl(algorithm, params);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#newCanonicalizationMethod(
	 *     java.lang.String, javax.xml.crypto.XMLStructure)
	 */
	public CanonicalizationMethod newCanonicalizationMethod(
		String algorithm,
		XMLStructure params)
	  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
	{		
		// This is the same DOM-only cast as for transforms: an XMLStructure of another kind fails,
		// and null goes through.
		return new CanonicalizationMethodImpl(algorithm, (DOMStructure) params);
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#unmarshalXMLSignature(
	 *     javax.xml.crypto.dsig.XMLValidateContext)
	 */
	public XMLSignature unmarshalXMLSignature(
			XMLValidateContext context)
		throws MarshalException
	{
		// A null context fails the instanceof test as well, so it gets a MarshalException rather
		// than a NullPointerException.
		if ( !(context instanceof DOMValidateContext) ) {
			throw new MarshalException(
					"This XMLSignatureFactory supports the DOM mechanism only.");
		}
		Node node = ((DOMValidateContext) context).getNode();
		try {
			// getInstance builds whatever structure matches the element. If the node is, say, a
			// Reference element, the result is not an XMLSignatureImpl, and the cast failure is
			// turned into a MarshalException. A null result passes the cast and is returned as it
			// is.
			return (XMLSignatureImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(node, 
					(DOMValidateContext) context);
		}
		catch (ClassCastException e) {
			throw new MarshalException(
				"Node specified in context is not a valid Signature element.");
		}
	}

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#unmarshalXMLSignature(
	 *     javax.xml.crypto.XMLStructure)
	 */
	public XMLSignature unmarshalXMLSignature(
			XMLStructure xmlStructure)
		throws MarshalException
	{
		// DOMStructure here is the javax type from the imports; the library's own class of that
		// name is written out in full below.
		if ( !(xmlStructure instanceof DOMStructure) ) {
			throw new MarshalException(
					"This XMLSignatureFactory supports the DOM mechanism only.");
		}
		Node node = ((DOMStructure) xmlStructure).getNode();
		try {
			// No context is supplied on this path, so a new, empty library DOMCryptoContext is
			// used. No key selector, dereferencer or properties from the caller take part in
			// unmarshalling.
			return (XMLSignatureImpl) iaik.xml.crypto.dom.DOMStructure.getInstance(node, 
					new DOMCryptoContext());
		}
		catch (ClassCastException e) {
			throw new MarshalException(
				"Node specified in context is not a valid Signature element.");
		}
	}

  /* (non-Javadoc)
   * @see javax.xml.crypto.dsig.XMLSignatureFactory#getURIDereferencer()
   */
  public URIDereferencer getURIDereferencer()
  {
    // The cast assumes the factory was obtained from an XSecProvider. Under any other provider it
    // throws ClassCastException.
    return ((XSecProvider) getProvider()).getURIDereferencer();
  }

	/* (non-Javadoc)
	 * @see javax.xml.crypto.dsig.XMLSignatureFactory#isFeatureSupported(
	 *     java.lang.String)
	 */
	public boolean isFeatureSupported(String feature)
	{
		// Every feature, including a null argument, is reported as unsupported.
		return false;
	}

}
