package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Node;

/**
 * <p>
 *
 * Class to marshal a <code>CipherData</code> element of an
 * <code>EncryptedDataType</code>.<br>
 * </p>
 *
 * <p>
 * <a href="http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-CipherData"
 * target="_blank">
 * http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-CipherData</a>
 * </p>
 */
public class CipherDataImpl extends XencDOMStructure {
	
	/**
	 * The <code>CipherValue</code> structure.<br>
	 * <code>null</code> in case of <code>CipherReference</code>.
	 * 
	 */
	protected CipherValueImpl cipherValue_;
	
	/**
	 * The <code>CipherReference</code> structure.<br>
	 * <code>null</code> in case of <code>CipherValue</code>.
	 * 
	 */
	protected CipherReferenceImpl cipherReference_;
	
	/**
	 * The cipherText in case of <code>CipherReference</code>.
	 * 
	 */
	protected byte[] cipherText_;
	
	/**
	 * Creates an <code>CipherData</code> from an <code>Element</code>.
	 * 
	 * @param context the <code>DOMCryptoContext</code>
	 * @param node an <code>Element</code> 
	 * @throws MarshalException if the element is not an xenc:CipherData or if it is incompletely formed or if a <code>MarshalException</code>
	 *                        occurs while unmarshalling the element
	 */
	public CipherDataImpl(DOMCryptoContext context, Node node) throws MarshalException
	{

		super(node);

		if (context == null) {
			throw new NullPointerException(
				"Argument 'context' must not be null");
		}

		unmarshal(context);

		// An element with neither a CipherValue nor a CipherReference child is rejected. If both
		// were read, the getters below prefer the value.
		if (cipherValue_ == null && cipherReference_ == null) {
			throw new MarshalException(
				"The content of element '"+node+"' is not complete.");
		}
	}
	
	/**
	 * Creates a <code>CipherData</code> with a
	 * <code>CipherReference</code>.
	 * 
	 * @param cipherReference the <code>CipherReference</code>
	 * @throws NullPointerException if <code>cipherReference</code> is
	 *                              <code>null</code>
	 */
	public CipherDataImpl(CipherReferenceImpl cipherReference)
	{
		super();

		if (cipherReference == null) {
			throw new NullPointerException(
				"Argument 'cipherReference' must not be null.");
		}
		
		cipherReference_ = cipherReference;
	}
	
	/**
	 * Creates a <code>CipherData</code> with a
	 * <code>CipherValue</code>.
	 * 
	 * @param cipherValue the <code>CipherValue</code>
	 * @throws NullPointerException if <code>cipherValue</code> is
	 *                              <code>null</code>
	 */
	public CipherDataImpl(CipherValueImpl cipherValue)
	{
		super();

		if (cipherValue == null) {
			throw new NullPointerException(
				"Argument 'cipherValue' must not be null.");
		}
		
		cipherValue_ = cipherValue;
	}
	

	@Override
	public String getLocalName() {
		return "CipherData";
	}
	
	public CipherData getCipherData() {
		// The value takes precedence over the reference when both are set.
		if (cipherValue_ != null) {
			return cipherValue_;
		}
		return cipherReference_;
	}
	
	public InputStream getCipherText() {
		// Only bytes stored by setCipherText count here. With a CipherValue those bytes go into
		// the value instead, so this throws IllegalStateException.
		if (cipherText_ != null) {
			return new ByteArrayInputStream(cipherText_);
		}
		else {
			throw new IllegalStateException();
		}
	}
	
	public void setCipherText(byte[] cipherText) {
		// Bytes are routed to the CipherValue if there is one; otherwise they are kept for the
		// CipherReference case.
		if(cipherValue_ != null){
			cipherValue_.setValue(cipherText);
		}else{
			cipherText_ = cipherText;
		}
	}

	public InputStream getCipherData(XMLDecryptContext context) throws XMLEncryptionException {
		// Inline bytes are returned directly; otherwise the reference is resolved through the
		// context. Both resolution failures surface as XMLEncryptionException.
		if (cipherValue_ != null) {
			return cipherValue_.getValueStream();
		}
		else{
			Data cipherData = null;
			try {
				cipherData = cipherReference_.dereference(context);
			}
			catch (URIReferenceException ure) {
				throw new XMLEncryptionException(ure);
			}
			catch (TransformException te) {
				throw new XMLEncryptionException(te);
			}
			
			// Only an octet-stream result is accepted; any other Data result, such as a node set,
			// fails.
			if (cipherData instanceof OctetStreamData) {
				return ((OctetStreamData)cipherData).getOctetStream();
			}
			throw new XMLEncryptionException("Failed to dereference CipherReference.");
		}
	}

	@Override
	protected List getChildStructures() {
		List childStructures = super.getChildStructures();
		// Exactly one child is added: the value if set, otherwise the reference.
		if (cipherValue_ != null) {
			childStructures.add(cipherValue_);
		}
		else {
			childStructures.add(cipherReference_);
		}
		return childStructures;
	}
	
	/**
	 * Puts (unmarshalls) children of the <CipherData> element.
	 */
	@Override
	protected void putChildStructure(DOMStructure child) throws MarshalException {
		super.putChildStructure(child);

		// A later child of the same kind replaces one read earlier.
		if (child instanceof CipherReferenceImpl) {
			cipherReference_ = (CipherReferenceImpl) child;
		}else if(child instanceof CipherValueImpl){
			cipherValue_ =(CipherValueImpl) child;
		}
	}

}
