/*
 * Adds the key-transport parts to EncryptedType: references, carried key name, recipient and key
 * decryption. decryptKey takes the algorithm the key will serve because the decrypted octets come
 * back as a Key for that algorithm. In the example, encrypt runs before the EncryptedKey is placed
 * in another structure's KeyInfo.
 */
package javax.xml.crypto.enc.keyinfo;

import java.security.Key;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

/**
 * A representation of the XML <code>EncryptedKey</code> element.
 */
public interface EncryptedKey extends EncryptedType
{
	/**
	 * Returns the list of {@link javax.xml.crypto.enc.ReferenceType}s, which may be empty.
	 */
	List getReferenceList();

	String getCarriedKeyName();

	String getRecipient();

	/**
	 * Decrypts the carried key for use with the given algorithm.
	 */
	Key decryptKey(XMLDecryptContext decryptContext, AlgorithmMethod algorithm) throws XMLEncryptionException;

	/**
	 * Encrypts the key and marshals this element.
	 */
	void encrypt(XMLEncryptContext encryptContext) throws XMLEncryptionException, MarshalException;
}
