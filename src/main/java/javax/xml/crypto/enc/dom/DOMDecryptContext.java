/*
 * Holds what a DOM decryption needs: the EncryptedData element to decrypt and a KeySelector, which
 * is either given directly or built from one fixed key. Both constructors reject null arguments,
 * so a newly built context starts with a non-null element and selector. All the other methods pass
 * straight through to DOMCryptoContext, which keeps the base URI, dereferencer, properties,
 * namespace prefixes, ID registrations and the generic key-value map.
 */
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLDecryptContext;

import org.w3c.dom.Element;

/**
 * DOM-based implementation of {@link XMLDecryptContext}.
 *
 */
public class DOMDecryptContext extends DOMCryptoContext implements XMLDecryptContext
{
	/**
	 * Set only by a constructor, and there is no setter, so the element to decrypt stays the same
	 * for the whole life of the context.
	 */
	private Element encryptedData;
	public DOMDecryptContext(Key key, Element encData) {
		if (key == null) {
			throw new NullPointerException("Argument 'key' can not be null");
		}
		// The singleton selector returns this one key for every lookup, so key information inside
		// the encrypted data does not change which key is used.
		setKeySelector(KeySelector.singletonKeySelector(key));

		if (encData == null) {
			throw new NullPointerException("Argument 'encData' can not be null");
		}

		this.encryptedData = encData;
	}

	public DOMDecryptContext(KeySelector ks, Element encData) {
		if (ks == null) {
			throw new NullPointerException("Argument 'ks' can not be null");
		}
		setKeySelector (ks);

		if (encData == null) {
			throw new NullPointerException("Argument 'encData' can not be null");
		}

		this.encryptedData = encData;
	}

	public Element getEncryptedData() {
		return encryptedData;
	}

	/**
	 * This only delegates to DOMCryptoContext, and the overrides from here down to put keep the
	 * inherited behaviour unchanged.
	 */
	public String getBaseURI() {
		return super.getBaseURI();
	}

	public void setBaseURI(String baseURI) {
		super.setBaseURI(baseURI);
	}

	public URIDereferencer getURIDereferencer() {
		return super.getURIDereferencer();
	}

	public void setURIDereferencer(URIDereferencer dereferencer) {
		super.setURIDereferencer(dereferencer);
	}

	public Object getProperty(String name) {
		return super.getProperty(name);
	}

	public Object setProperty(String name, Object value) {
		return super.setProperty(name, value);
	}

	public String putNamespacePrefix(String namespaceURI, String prefix) {
		return super.putNamespacePrefix(namespaceURI, prefix);
	}

	public String getNamespacePrefix(String namespaceURI, String defaultPrefix) {
		return super.getNamespacePrefix(namespaceURI, defaultPrefix);
	}

	public KeySelector getKeySelector() {
		return super.getKeySelector();
	}

	public void setKeySelector(KeySelector ks) {
		super.setKeySelector(ks);
	}

	public Element getElementById(String idValue) {
		return super.getElementById(idValue);
	}

	public void setIdAttributeNS(Element element, String namespaceURI, String localName) {
		super.setIdAttributeNS(element, namespaceURI, localName);
	}

	public Object get(Object key) {
		return super.get(key);
	}

	public Object put(Object key, Object value) {
		return super.put(key, value);
	}

}
