package javax.xml.crypto.enc;

/**
 * A representation of the XML <code>CipherValue</code> element.
 */
public interface CipherValue extends CipherData
{
	/**
	 * Returns the cipher text, or <code>null</code> if not set.
	 */
	byte[] getValue();
}
