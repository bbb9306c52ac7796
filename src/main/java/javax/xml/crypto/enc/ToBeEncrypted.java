package javax.xml.crypto.enc;

/**
 * Content to be encrypted, with its optional type, MIME type and encoding.
 */
public interface ToBeEncrypted
{
	/**
	 * Returns the type of the content, or <code>null</code>.
	 */
	String getType();

	/**
	 * Returns the MIME type of the content, or <code>null</code>.
	 */
	String getMimeType();

	/**
	 * Returns the encoding of the content, or <code>null</code>.
	 */
	String getEncoding();
}
