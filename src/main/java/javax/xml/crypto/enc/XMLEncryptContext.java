package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/**
 * Contextual information for encrypting.
 */
public interface XMLEncryptContext extends XMLCryptoContext
{
}
