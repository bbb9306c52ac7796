package iaik.xml.crypto.enc.keyinfo;

import iaik.xml.crypto.dom.XencDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM based internal implementation of the KA-Nonce element. The
 * {@link #value_} is stored in an element.
 *
 */
public class KANonceImpl extends XencDOMStructure {

	/**
	 * The nonce value.
	 */
	protected byte[] value_;

	/**
	 * Parsing constructor. An element that yields no value is rejected as incomplete.
	 */
	public KANonceImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		unmarshal(context);

		if (value_ == null) {
			throw new MarshalException("The content of element '" + node
					+ "' is not complete.");
		}
	}

	/**
	 * Creates a new instance with the given value.
	 *
	 * @param value
	 *            the value. Must not be null.
	 * @throws NullPointerException
	 *             if <tt>value</tt> is <tt>null</tt>.
	 */
	public KANonceImpl(byte[] value) {
		if (value == null) {
			throw new NullPointerException(
					"The argument 'value' must not be null.");
		}
		// The array is stored without copying, so later changes by the caller alter the nonce.
		value_ = value;
	}

	public String getLocalName() {
		return "KA-Nonce";
	}

	public byte[] getValue() {
		// Returns a copy because the nonce is hashed into derived keys and must not be changed
		// through the returned array.
		return (byte[]) value_.clone();
	}

	protected Element marshalElement(DOMCryptoContext context, Node parent,
			Node nextSibling) throws MarshalException {

		Element element = super.marshalElement(context, parent, nextSibling);
		addBytesToElement(element, value_, context);

		return element;
	}

	protected void unmarshalElement(DOMCryptoContext context, Element element)
			throws MarshalException {

		super.unmarshalElement(context, element);

		try {
			// Malformed content shows up as a NumberFormatException, which is reported as a
			// MarshalException with the original cause.
			value_ = getBytesFromElement(element);

		} catch (NumberFormatException ex) {
			throw new MarshalException("Failed to parse KA-Nonce value.", ex);
		}
	}
}
