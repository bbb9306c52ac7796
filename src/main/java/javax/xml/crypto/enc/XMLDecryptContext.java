package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Contextual information for decrypting.
 */
public interface XMLDecryptContext extends XMLCryptoContext
{
}
