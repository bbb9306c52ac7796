package javax.xml.crypto.enc;

/**
 * XML content (an element or element content) to be encrypted.
 */
public interface ToBeEncryptedXML extends ToBeEncrypted
{
}
