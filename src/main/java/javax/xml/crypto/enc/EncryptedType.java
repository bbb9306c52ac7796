/*
 * Covers the parts shared by EncryptedData and EncryptedKey, from the algorithm and key info to
 * the cipher data. decrypt returns the plain octets and leaves the DOM as it is.
 */
package javax.xml.crypto.enc;

import java.io.InputStream;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

/**
 * A representation of the abstract XML <code>EncryptedType</code>.
 */
public interface EncryptedType extends XMLStructure
{
	CipherData getCipherData();

	InputStream getCipherText() throws IllegalStateException;

	String getEncoding();

	EncryptionMethod getEncryptionMethod();

	EncryptionProperties getEncryptionProperties();

	String getId();

	KeyInfo getKeyInfo();

	String getMimeType();

	ToBeEncrypted getToBeEncrypted();

	String getType();

	/**
	 * Decrypts the cipher data and returns the plain octets.
	 */
	InputStream decrypt(XMLDecryptContext decryptContext) throws XMLEncryptionException;
}
