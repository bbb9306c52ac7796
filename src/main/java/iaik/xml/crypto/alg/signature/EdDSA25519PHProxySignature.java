/*
 * Names EdDSA25519ph for the generic proxy, which forwards signing and verification bytes
 * unchanged, unlike the DSA and ECDSA subclasses.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The EdDSA25519ph signature algorithm.
 */
public class EdDSA25519PHProxySignature extends ProxySignature
{

  /**
   * The public constructor.
   */
  public EdDSA25519PHProxySignature() throws NoSuchAlgorithmException,
    NoSuchProviderException
  {
    // Creates the wrapped Signature now unless late proxy instantiation is enabled, in which case
    // the first init call creates it.
    super();
  }
	/** {@inheritDoc} */
	protected String getSignatureName()
	{
		return "EdDSA25519ph";
	}
}
