package iaik.xml.crypto.enc.keyinfo;

import iaik.security.ec.common.ECPrivateKey;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.enc.spec.DHKeyAgreementParameterSpec;
import iaik.xml.crypto.utils.Nodes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM based internal implementation of {@link AgreementMethod}. Sub-elements
 * are marshalled within their parent elements. Originator and recipient
 * KeyInfo children can be put into an {@link AgreementMethod}.
 *
 */
public class AgreementMethodImpl extends AlgorithmMethodImpl implements
		AgreementMethod {

	/**
	 * The elliptic curve or Diffie-Hellman private key used for key
	 * agreement.
	 */
	private PrivateKey privateKey;

	/**
	 * The implementation of the KeyInfo structure containing the key value
	 * the originator uses for key agreement.
	 */
	protected KeyInfoImpl originiatorKeyInfo_;

	/**
	 * The implementation of the KeyInfo structure containing the key value
	 * the recipient uses for key agreement.
	 */
	protected KeyInfoImpl recipientKeyInfo_;

	/**
	 * The implementation of the nonce, which was chosen by the applied key
	 * agreement algorithm.
	 */
	protected KANonceImpl kaNonce_;

	/**
	 * The implementation of the ds:DigestMethod, which indicates which
	 * algorithm was used to derive the key to the underlying encryption
	 * method.
	 */
	protected DigestMethodImpl digestMethod_;

	/**
	 * Parsing constructor. After unmarshalling, the algorithm's parameters are resolved, so an
	 * unsupported algorithm or unusable parameters fail here as a MarshalException instead of at
	 * first use.
	 */
	public AgreementMethodImpl(DOMCryptoContext context, Node node)
			throws MarshalException {
		super(node);
		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}
		unmarshal(context);
		// An AgreementMethod element without an algorithm is rejected as incomplete.
		if (algorithm_ == null) {
			throw new MarshalException("The content of element '" + node
					+ "' is not complete.");
		}

		try {
			getAlgorithmInstanceUncaught(null);
		} catch (NoSuchAlgorithmException e) {
			throw new MarshalException(e);
		}
		// The DigestMethod read with the parameters is the one generateSecretKey uses.
		if (spec_ instanceof DHKeyAgreementParameterSpec) {
			digestMethod_ = (DigestMethodImpl) ((DHKeyAgreementParameterSpec) spec_).getDigestMethod();
		}
	}

	/**
	 * Constructor of an AgreementMethod structure. The Algorithm-URI and
	 * (optionally) the parameters must be supplied.
	 *
	 * @param algorithm
	 *            the algorithm URI
	 * @param kaNonce
	 *            the key agreement nonce, or <code>null</code>.
	 * @param originatorKeyInfo
	 *            The key info describing the originator's key-agreement, or
	 *            <code>null</code>.
	 * @param recipientKeyInfo
	 *            The key info describing the recipient's key-agreement, or
	 *            <code>null</code>.
	 * @param spec
	 *            the parameters for the AgreementMethod. This is algorithm
	 *            specific. Use <tt>null</tt> if you want use the default
	 *            parameters of the algorithm.
	 * @throws InvalidAlgorithmParameterException
	 *             Is thrown if <tt>spec</tt> contains algorithm specific
	 *            parameters which are not allowed by the algorithm. This is
	 *            also thrown, if the <tt>spec</tt> has wrong syntax or is
	 *            incomplete.
	 * @throws NoSuchAlgorithmException
	 *             if algorithm is not known.
	 */
	public AgreementMethodImpl(String algorithm, byte[] kaNonce,
			KeyInfoImpl originatorKeyInfo, KeyInfoImpl recipientKeyInfo,
			AgreementMethodParameterSpec spec) throws NoSuchAlgorithmException,
			InvalidAlgorithmParameterException {

		super(algorithm, spec);

		// The given KeyInfo objects are renamed in place to the xenc OriginatorKeyInfo and
		// RecipientKeyInfo names, which are the same name and namespace pairs putChildStructure
		// tests for. The caller's instances are changed.
		originiatorKeyInfo_ = originatorKeyInfo;
		if (originiatorKeyInfo_ != null) {
			originiatorKeyInfo_.setLocalname("OriginatorKeyInfo");
			originiatorKeyInfo_.setNamsepace("http://www.w3.org/2001/04/xmlenc#");
		}

		recipientKeyInfo_ = recipientKeyInfo;
		if (recipientKeyInfo_ != null) {
			recipientKeyInfo_.setLocalname("RecipientKeyInfo");
			recipientKeyInfo_.setNamsepace("http://www.w3.org/2001/04/xmlenc#");
		}

		if (kaNonce != null) {
			kaNonce_ = new KANonceImpl(kaNonce);
		}

		// Only a DHKeyAgreementParameterSpec carries a digest method. With any other spec
		// digestMethod_ stays null, and generateSecretKey then uses SHA-1.
		if (spec != null) {
			if (spec instanceof DHKeyAgreementParameterSpec) {
				digestMethod_ = (DigestMethodImpl) ((DHKeyAgreementParameterSpec) spec)
						.getDigestMethod();
			}
		}
	}

	/**
	 * Converts params_ into spec_ of the type given by getParameterSpecClass. A conversion failure
	 * is reported as a NoSuchAlgorithmException whose getCause returns the original exception.
	 */
	protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose)
			throws NoSuchAlgorithmException {

		super.getParamInstanceUncaught(purpose);

		if (params_ != null) {
			try {
				spec_ = params_.getParameterSpec(getParameterSpecClass());

			} catch (InvalidParameterSpecException ex) {
				final InvalidParameterSpecException ex2 = ex;
				throw new NoSuchAlgorithmException() {
					public Throwable getCause() {
						return ex2;
					}
				};
			}
		}

	}

	public String getLocalName() {
		return "AgreementMethod";
	}

	public byte[] getKANonce() {
		return ((kaNonce_ != null) ? kaNonce_.getValue() : null);
	}

	public XMLStructure getOriginatorKeyInfo() {
		return originiatorKeyInfo_;
	}

	public XMLStructure getRecipientKeyInfo() {
		return recipientKeyInfo_;
	}

	public String getNamespace() {
		return "http://www.w3.org/2001/04/xmlenc#";
	}

	/**
	 * Only xenc KA-Nonce, OriginatorKeyInfo and RecipientKeyInfo elements are handled here. Every
	 * other node, including a digest method element, goes to the superclass in its original order.
	 */
	protected void unmarshalStructures(NodeList nodes, DOMCryptoContext context)
			throws MarshalException {

		List unknown = new ArrayList();

		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if ((node.getNodeType() == Node.ELEMENT_NODE)
					&& ("KA-Nonce".equals(node.getLocalName()))
					&& ("http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI()))
					|| (node.getNodeType() == Node.ELEMENT_NODE)
					&& ("OriginatorKeyInfo".equals(node.getLocalName()))
					&& ("http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI()))
					|| (node.getNodeType() == Node.ELEMENT_NODE)
					&& ("RecipientKeyInfo".equals(node.getLocalName()))
					&& ("http://www.w3.org/2001/04/xmlenc#".equals(node.getNamespaceURI()))) {

				// A node for which getInstance returns null is dropped and is not passed to the
				// superclass either.
				DOMStructure str = getInstance(node, context);
				if (str != null) {
					putChildStructure(str);
				}

			} else {

				unknown.add(node);
			}
		}

		super.unmarshalStructures(Nodes.nodeList(unknown), context);

	}

	/**
	 * Returns the sub-elements of this element.
	 */
	protected List getChildStructures() {
		// The list order is the output element order: KA-Nonce, DigestMethod, OriginatorKeyInfo,
		// RecipientKeyInfo.
		List structures = new ArrayList();

		if (kaNonce_ != null) {
			structures.add(kaNonce_);
		}
		if (digestMethod_ != null) {
			structures.add(digestMethod_);
		}
		if (originiatorKeyInfo_ != null) {
			structures.add(originiatorKeyInfo_);
		}
		if (recipientKeyInfo_ != null) {
			structures.add(recipientKeyInfo_);
		}

		return structures;
	}

	/**
	 * KeyInfo children are told apart only by local name and namespace. Any other KeyInfo goes to
	 * the superclass. A repeated element replaces the earlier one.
	 */
	protected void putChildStructure(DOMStructure structure)
			throws MarshalException {

		if (structure instanceof KANonceImpl) {
			kaNonce_ = (KANonceImpl) structure;
		} else if (structure instanceof KeyInfoImpl) {
			KeyInfoImpl keyInfo = (KeyInfoImpl) structure;
			if ("OriginatorKeyInfo".equals(keyInfo.getLocalName())
					&& "http://www.w3.org/2001/04/xmlenc#".equals(keyInfo.getNamespace())) {
				originiatorKeyInfo_ = keyInfo;
			} else if ("RecipientKeyInfo".equals(keyInfo.getLocalName())
					&& "http://www.w3.org/2001/04/xmlenc#".equals(keyInfo.getNamespace())) {
				recipientKeyInfo_ = keyInfo;
			} else {
				super.putChildStructure(structure);
			}
		} else {
			super.putChildStructure(structure);
		}

	}

	/**
	 * Computes the shared secret Z, then derives the key block by block as K_i = H(Z, two-digit
	 * hex counter, cipher URI, nonce, key size in decimal). For example, AES-256 with SHA-1 needs
	 * 32 bytes: block "01" gives 20 bytes and block "02" gives the remaining 12.
	 */
	public SecretKey generateSecretKey(EncryptionMethod method,
			PublicKey publicKey) throws XMLEncryptionException {

		SecretKeySpec secretKeySpec = null;

		try {
			byte[] z = null;
			// setPrivateKey must be called before this method.
			if (privateKey == null) {
				throw new XMLEncryptionException(
						"KeyAgreement has been called without private key!");
			}

			// ECDH is used for EC keys and DH for Diffie-Hellman keys.
			if (privateKey instanceof ECPrivateKey
					|| privateKey instanceof java.security.interfaces.ECPrivateKey) {
				z = generateAgreedSecret(privateKey, publicKey, "ECDH");
			} else if (privateKey instanceof DHPrivateKey) {
				z = generateAgreedSecret(privateKey, publicKey, "DH");
			}

			String cipherALgName = method.getAlgorithm();
			// The URI is encoded with the platform default charset.
			byte[] algInBytes = cipherALgName.getBytes();
			byte[] partyU = getKANonce();
			Integer sizeInDigits = null;
			int counter = 1;

			// An explicit KeySize on the encryption method takes precedence over the built-in
			// table. Both are in bits.
			if (method.getKeySize() != null) {
				sizeInDigits = method.getKeySize();
			} else if (getKeySizeForAlgorithm(cipherALgName) != null) {
				sizeInDigits = getKeySizeForAlgorithm(cipherALgName);
			} else {
				throw new XMLEncryptionException(
						"No keySize found for the provided algorithm: "
								+ cipherALgName);
			}

			// The size is hashed as decimal text, so 256 contributes the three bytes "256".
			byte[] kDSLenghInBytes = sizeInDigits.toString().getBytes();

			MessageDigest md;
			if (digestMethod_ != null) {
				md = MessageDigest.getInstance(digestMethod_.getAlgorithm());
			} else {
				md = MessageDigest.getInstance("SHA-1");
			}

			int hashLenAsInteger = md.getDigestLength();
			// Converts bits to bytes, for example 192 bits to 24 bytes.
			int keySizeAsInteger = sizeInDigits.intValue() / 8;
			// the block counter is encoded as two hex digits, so at most 0xFF
			// digest blocks can be derived
			if (keySizeAsInteger <= 0
					|| keySizeAsInteger > 0xFF * hashLenAsInteger) {
				throw new XMLEncryptionException("Unsupported key size: "
						+ sizeInDigits);
			}
			byte[] derivedKey = new byte[keySizeAsInteger];

			// derive the key block by block, hashing the shared secret with a counter
			for (int i = 0; i < keySizeAsInteger; i += hashLenAsInteger) {

				byte[] counterBytes = toHexBytes(counter);

				md.update(z);
				md.update(counterBytes);
				md.update(algInBytes);
				if (partyU != null) {
					md.update(partyU);
				}
				md.update(kDSLenghInBytes);

				byte[] k_i = md.digest();

				int len;
				// The final block is truncated to the bytes still needed. With 32 bytes and a
				// 20-byte digest, i = 20 copies 12 bytes.
				if (i >= keySizeAsInteger - hashLenAsInteger) {
					len = keySizeAsInteger - i;
				} else {
					len = hashLenAsInteger;
				}

				System.arraycopy(k_i, 0, derivedKey, i, len);
				counter += 1;
			}

			secretKeySpec = new SecretKeySpec(derivedKey, cipherALgName);

		} catch (NoSuchAlgorithmException e) {
			throw new XMLEncryptionException(e.getMessage(), e);
		}

		return secretKeySpec;
	}

	/**
	 * Prefers the delegation provider registered for "KeyAgreement.<algName>" and otherwise uses
	 * the default provider lookup. The agreement runs one phase, so publicKey is the last and only
	 * peer key.
	 */
	protected byte[] generateAgreedSecret(PrivateKey privateKey,
			PublicKey publicKey, String algName) throws XMLEncryptionException {

		KeyAgreement keyAgree = null;
		Provider prv = null;

		try {
			String algorithm = algName;
			prv = XSecProvider.getDelegationProvider("KeyAgreement."
					+ algorithm, null);
			if (prv != null) {
				try {
					// NoSuchMethodError is caught for runtimes whose KeyAgreement lacks the
					// overload taking a Provider object.
					keyAgree = KeyAgreement.getInstance(algorithm, prv);
				} catch (NoSuchMethodError e) {
					// fall back to looking up the provider by name
					try {
						keyAgree = KeyAgreement.getInstance(algorithm, prv
								.getName());
					} catch (final NoSuchProviderException e2) {
						// If the delegation provider's name is no longer registered, this fails
						// instead of falling back to the default lookup.
						throw new NoSuchAlgorithmException("KeyAgreement."
								+ algorithm
								+ " delegation provider not registered, any more.") {
							public Throwable getCause() {
								return e2;
							}
						};
					}
				}
			}

			if (keyAgree == null) {
				keyAgree = KeyAgreement.getInstance(algorithm);
			}

			keyAgree.init(privateKey);
			keyAgree.doPhase(publicKey, true);

			return keyAgree.generateSecret();

		} catch (final NoSuchAlgorithmException e) {
			// The wrapper has no message. The cause is exposed only through the overridden
			// getCause.
			throw new XMLEncryptionException() {
				public Throwable getCause() {
					return e;
				}
			};

		} catch (final InvalidKeyException e) {
			throw new XMLEncryptionException() {
				public Throwable getCause() {
					return e;
				};
			};
		}
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * The counter becomes two uppercase ASCII hex digits: 1 gives "01", 10 gives "0A", 255 gives
	 * "FF". Higher bits are lost, which is why generateSecretKey caps derivation at 0xFF blocks.
	 */
	private static byte[] toHexBytes(int n) {
		return new String(toHexChars(n)).toUpperCase().getBytes();
	}

	private static char[] toHexChars(int n) {
		char[] chars = new char[2];
		chars[0] = toHexDigit((n >>> 4) & 0x0F);
		chars[1] = toHexDigit(n & 0x0F);
		return chars;
	}

	private static char toHexDigit(int n) {
		// Expects 0 to 15. For example, 10 maps to 'A'.
		return (char) (n < 10 ? '0' + n : 'A' + n - 10);
	}

	/**
	 * Returns the key size in bits for known cipher URIs and null for any other URI, in which case
	 * the caller needs an explicit KeySize. Triple DES counts as 192.
	 */
	private static Integer getKeySizeForAlgorithm(String algorithm) {
		if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc")
				|| algorithm
						.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128")
				|| algorithm
						.equals("http://www.w3.org/2009/xmlenc11#aes128-gcm")) {
			return new Integer(128);
		} else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc")
				|| algorithm
						.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192")
				|| algorithm
						.equals("http://www.w3.org/2009/xmlenc11#aes192-gcm")) {
			return new Integer(192);
		} else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc")
				|| algorithm
						.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256")
				|| algorithm
						.equals("http://www.w3.org/2009/xmlenc11#aes256-gcm")) {
			return new Integer(256);
		} else if (algorithm.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")
				|| algorithm.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes")) {
			return new Integer(192);
		}
		return null;
	}

	protected Class getParameterSpecClass() {
		return AgreementMethodParameterSpec.class;
	}
}
