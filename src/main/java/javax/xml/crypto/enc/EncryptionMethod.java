package javax.xml.crypto.enc;

import javax.xml.crypto.AlgorithmMethod;

/**
 * A representation of the XML <code>EncryptionMethod</code> element.
 */
public interface EncryptionMethod extends AlgorithmMethod
{
	/**
	 * Returns the key size, or <code>null</code> if not specified.
	 */
	Integer getKeySize();
}
