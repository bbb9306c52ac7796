/*
 * Holds where and how a DOM encryption result is placed: a KeySelector, either given or built from
 * one key, plus a parent node and an optional next sibling. The constructors chain, so the
 * three-argument forms check the key or selector first, then the parent, then the sibling, and
 * each check throws NullPointerException on null. The parent and sibling can also be set later.
 * The remaining methods pass through to DOMCryptoContext for the base URI, dereferencer,
 * properties, default and per-namespace prefixes, ID registrations and the key-value map.
 */
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM-based implementation of {@link XMLEncryptContext}.
 *
 */
public class DOMEncryptContext extends DOMCryptoContext implements XMLEncryptContext
{
	/**
	 * Stays null until a parent-taking constructor or setParent supplies a node, and this class
	 * offers no way to set it back to null.
	 */
	private Node parent = null;
	/**
	 * Optional: it stays null when a one- or two-argument constructor is used, or after
	 * setNextSibling(null).
	 */
	private Node nextSibling;

	/**
	 * This constructor and the Key-only one leave parent and nextSibling null, so setParent and
	 * setNextSibling must supply them later if needed.
	 */
	public DOMEncryptContext(KeySelector ks) {
		if (ks == null) {
			throw new NullPointerException("Argument 'ks' can not be null.");
		}

		setKeySelector(ks);
	}

	/**
	 * Creates a DOMEncryptContext containing the specified key.<br>
	 * A KeySelector which always returns this key is used.
	 *
	 * @param key key to be used for encryption.
	 */
	public DOMEncryptContext(Key key) {
		if (key == null) {
			throw new NullPointerException("Argument 'key' can not be null");
		}

		setKeySelector(KeySelector.singletonKeySelector(key));
	}

	public DOMEncryptContext(KeySelector ks, Node parent) {
		// Because the delegation runs first, a null selector is reported before a null parent:
		// (null, null) fails on 'ks', not on 'parent'.
		this(ks);

		if (parent == null) {
			throw new NullPointerException("Argument 'parent' can not be null.");
		}

		this.parent = parent;
	}

	public DOMEncryptContext(Key key, Node parent) {
		this(key);

		if (parent == null) {
			throw new NullPointerException("Argument 'paraent' can not be null");
		}

		this.parent = parent;
	}

	public DOMEncryptContext(KeySelector ks, Node parent, Node nextSibling) {
		// Through the chain, (ks, parent, null) passes the ks and parent checks and fails only
		// here on 'nextSibling'.
		this(ks, parent);

		if (nextSibling == null) {
			throw new NullPointerException("Argument 'nextSibling' can not be null");
		}

		this.nextSibling = nextSibling;
	}

	public DOMEncryptContext(Key key, Node parent, Node nextSibling) {
		this(key, parent);

		if (nextSibling == null) {
			throw new NullPointerException("Argument 'nextSibling' can not be null");
		}

		this.nextSibling = nextSibling;
	}

	public void setParent(Node parent) {
		if (parent == null) {
			throw new NullPointerException("Argument 'parent' cannot be null.");
		}

		this.parent = parent;
	}

	/**
	 * Unlike the constructors and setParent, this accepts null, which clears any sibling set
	 * earlier.
	 */
	public void setNextSibling(Node nextSibling) {
		this.nextSibling = nextSibling;
	}

	public Node getParent() {
		return this.parent;
	}

	public Node getNextSibling() {
		return this.nextSibling;
	}

	/**
	 * This only delegates to DOMCryptoContext, and the overrides from here down to put keep the
	 * inherited behaviour.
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

	/**
	 * The default prefix is read and set here, while putNamespacePrefix and getNamespacePrefix
	 * handle prefixes for each namespace URI.
	 */
	public String getDefaultNamespacePrefix() {
		return super.getDefaultNamespacePrefix();
	}

	public void setDefaultNamespacePrefix(String defaultPrefix) {
		super.setDefaultNamespacePrefix(defaultPrefix);
	}

	public String putNamespacePrefix(String namespaceURI, String prefix) {
		return super.putNamespacePrefix(namespaceURI, prefix);
	}

	public String getNamespacePrefix(String namespaceURI, String defaultPrefix) {
		return super.getNamespacePrefix(namespaceURI, defaultPrefix);
	}

	public Object get(Object key) {
		return super.get(key);
	}

	public Object put(Object key, Object value) {
		return super.put(key, value);
	}

}
