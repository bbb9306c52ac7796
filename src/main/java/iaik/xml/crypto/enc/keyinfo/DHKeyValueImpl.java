/*
 * Converts a Diffie-Hellman public key to and from a DHKeyValue element in the XML Encryption
 * namespace. Marshalling accepts only an ESDHPublicKey and appends P, Q, Generator, Public, seed
 * and pgenCounter children, in that order, under the element the superclass creates. Unmarshalling
 * reads those children into the fields and then rebuilds an ESDHPublicKey through an ESDH
 * KeyFactory. The getters expose the fields, so they only hold values on instances built from a
 * DOM node.
 */
package iaik.xml.crypto.enc.keyinfo;

import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.dh.ESDHPublicKeySpec;
import iaik.xml.crypto.dsig.keyinfo.KeyValueType;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DHKeyValueImpl extends KeyValueType {

	protected BigInteger primeP_ = null;

	protected BigInteger primeQ_ = null;

	protected BigInteger publicValue_ = null;

	protected BigInteger generator_ = null;

	protected byte[] seed_ = null;

	protected int pGenCounter_ = 0;

	/**
	 * unmarshal(context) ends up in unmarshalStructures, which fills the fields and publicKey_
	 * before the constructor returns.
	 */
	public DHKeyValueImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}

		unmarshal(context);

	}

	/**
	 * Creates an instance for the public key of a Diffie-Hellman key pair.
	 */
	public DHKeyValueImpl(DHPublicKey publicKey) {

		super(publicKey);
	}

	public String getLocalName() {
		return "DHKeyValue";
	}

	public String getNamespace() {
		return "http://www.w3.org/2001/04/xmlenc#";
	}

	/**
	 * Marshals this <code>KeyValueType</code> to its DOM based
	 * representation.
	 *
	 * @param context
	 *            the context applied to the pending xml signature.
	 * @throws MarshalException
	 *             if this <code>DHKeyValue</code> cannot be represented as
	 *             a DOM tree.
	 */
	public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
			throws MarshalException {

		// The superclass creates the DHKeyValue element, and every child below is appended to the
		// node it returns.
		Node node = super.marshal(context, parent, nextSibling);

		Document document = DOMUtils.getOwnerDocument(parent);

		// Uses the prefix the context maps to the XML Encryption namespace, or the context's
		// default prefix when none is mapped.
		String prefix = context.getNamespacePrefix("http://www.w3.org/2001/04/xmlenc#",
				context.getDefaultNamespacePrefix());

		if (publicKey_ instanceof ESDHPublicKey) {
			ESDHPublicKey dhPublicKey = (ESDHPublicKey) publicKey_;
			// The cast through Object is needed because getParams is not declared to return
			// ESDHParameterSpec; any other runtime type raises ClassCastException.
			ESDHParameterSpec params = (ESDHParameterSpec) (Object) dhPublicKey
					.getParams();

			BigInteger p = params.getP();
			BigInteger q = params.getQ();
			BigInteger g = params.getG();
			BigInteger y = dhPublicKey.getY();
			byte[] seed = params.getSeed();
			// Boxing makes pGenCounter non-null, so the null test further down always passes and
			// the pgenCounter element is always written.
			Integer pGenCounter = new Integer(params.getPGenCounter());
			// The counter is stored as its big-endian binary value (ds:CryptoBinary).
			byte[] pGenCounterBytes = BigInteger.valueOf(params.getPGenCounter()).toByteArray();

			if (p != null) {
				Element pElement = document.createElementNS("http://www.w3.org/2001/04/xmlenc#",
						getQualifiedName(prefix, "P"));
				addBytesToElement(pElement, DOMUtils.bigInteger2byteArray(p),
						context);
				node.appendChild(pElement);
			}

			if (q != null) {
				Element qElement = document.createElementNS("http://www.w3.org/2001/04/xmlenc#",
						getQualifiedName(prefix, "Q"));
				addBytesToElement(qElement, DOMUtils.bigInteger2byteArray(q),
						context);
				node.appendChild(qElement);
			}

			if (g != null) {
				Element gElement = document.createElementNS("http://www.w3.org/2001/04/xmlenc#",
						getQualifiedName(prefix, "Generator"));
				addBytesToElement(gElement, DOMUtils.bigInteger2byteArray(g),
						context);
				node.appendChild(gElement);
			}

			if (y != null) {
				Element yElement = document.createElementNS("http://www.w3.org/2001/04/xmlenc#",
						getQualifiedName(prefix, "Public"));
				addBytesToElement(yElement, DOMUtils.bigInteger2byteArray(y),
						context);
				node.appendChild(yElement);
			} else {
				// Public is mandatory; when it is missing, any P, Q and Generator children already
				// appended stay on the node when this exception is thrown.
				throw new MarshalException(
						"Value \"Public\" must not be null");
			}

			if (seed != null) {
				Element seedElement = document.createElementNS("http://www.w3.org/2001/04/xmlenc#",
						getQualifiedName(prefix, "seed"));
				addBytesToElement(seedElement, seed, context);
				node.appendChild(seedElement);
			}

			if (pGenCounter != null) {
				Element pGenCounterElement = document.createElementNS("http://www.w3.org/2001/04/xmlenc#",
						getQualifiedName(prefix, "pgenCounter"));
				// For example, a counter of 300 is written as the bytes 0x01 0x2C, and a counter
				// of 0 as a single zero byte.
				addBytesToElement(pGenCounterElement, pGenCounterBytes, context);
				node.appendChild(pGenCounterElement);
			}

		} else {
			// Every other key type is rejected here, including DHPublicKey implementations that
			// are not ESDHPublicKey.
			throw new MarshalException(
					"PublicKey must be of instance \"iaik.security.dh.DHPublicKey\"");
		}


		return node;
	}

	protected void unmarshalStructures(NodeList children,
			DOMCryptoContext context) throws MarshalException {

		// With no children, no key is built and publicKey_ keeps its previous value.
		if (children == null) {
			return;
		}

		KeyFactory keyFactory;

		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Non-element nodes, children in other namespaces and unknown local names are skipped;
			// if a name repeats, the last occurrence wins.
			if ((node.getNodeType() == Node.ELEMENT_NODE)
					&& ("http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI()))) {
				if (node.getLocalName().equals("P")) {
					byte[] bytes = getBytesFromElement((Element) node);
					// Signum 1 reads the bytes as an unsigned magnitude, so a single byte 0xFF
					// gives 255, not -1.
					primeP_ = new BigInteger(1, bytes);

				} else if (node.getLocalName().equals("Q")) {
					byte[] bytes = getBytesFromElement((Element) node);
					primeQ_ = new BigInteger(1, bytes);

				} else if (node.getLocalName().equals("Public")) {
					byte[] bytes = getBytesFromElement((Element) node);
					publicValue_ = new BigInteger(1, bytes);

				} else if (node.getLocalName().equals("Generator")) {
					byte[] bytes = getBytesFromElement((Element) node);
					generator_ = new BigInteger(1, bytes);

				} else if (node.getLocalName().equals("seed")) {
					seed_ = getBytesFromElement((Element) node);

				} else if (node.getLocalName().equals("pgenCounter")) {
					byte[] bytes = getBytesFromElement((Element) node);
					// intValue keeps only the low 32 bits if the encoded counter is longer.
					pGenCounter_ = new BigInteger(1, bytes).intValue();

				}
			}
		}

		// Elements absent from the input reach the spec as null, or as 0 for the counter.
		ESDHPublicKeySpec dhPublicKeySpec = new ESDHPublicKeySpec(
				publicValue_, primeP_, primeQ_, generator_, seed_, pGenCounter_);

		try {
			// The factory is requested from the provider named IAIK; all three lookup or spec
			// failures become the same MarshalException, without the cause attached.
			keyFactory = KeyFactory.getInstance("ESDH", "IAIK");
			publicKey_ = (ESDHPublicKey) keyFactory.generatePublic(dhPublicKeySpec);
			
		} catch (NoSuchAlgorithmException e) {
			throw new MarshalException("Failed to create DH Public key");
		} catch (InvalidKeySpecException e) {
			throw new MarshalException("Failed to create DH Public key");
		} catch (NoSuchProviderException e) {
			throw new MarshalException("Failed to create DH Public key");
		}

	}

	/**
	 * Only unmarshalling sets these fields; an instance built from a DHPublicKey returns null
	 * here, and 0 from getPGenCounter.
	 */
	public BigInteger getGenerator() {
		return this.generator_;
	}

	public int getPGenCounter() {
		return this.pGenCounter_;
	}

	public BigInteger getPrimeP() {
		return this.primeP_;
	}

	public BigInteger getPrimeQ() {
		return this.primeQ_;
	}

	public BigInteger getPublicValue() {
		return this.publicValue_;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller affect this object.
	 */
	public byte[] getSeed() {
		return this.seed_;
	}

}
