package javax.xml.crypto.enc;

import javax.xml.crypto.MarshalException;

/**
 * A representation of the XML <code>EncryptedData</code> element.
 */
public interface EncryptedData extends EncryptedType
{
	/**
	 * Encrypts the content and marshals this element.
	 */
	void encrypt(XMLEncryptContext encryptContext) throws XMLEncryptionException, MarshalException;

	/**
	 * Decrypts the cipher data and replaces this element with the plain XML.
	 */
	void decryptAndReplace(XMLDecryptContext decryptContext) throws XMLEncryptionException;
}
