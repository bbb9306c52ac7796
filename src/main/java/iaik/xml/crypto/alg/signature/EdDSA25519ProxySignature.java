/*
 * Names EdDSA25519 for the generic proxy, so signing and verification go unchanged to a Signature
 * found under that name.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The EdDSA25519 signature algorithm.
 */
public class EdDSA25519ProxySignature extends ProxySignature
{

  /**
   * The public constructor.
   */
  public EdDSA25519ProxySignature() throws NoSuchAlgorithmException,
    NoSuchProviderException
  {
    super();
  }
	/** {@inheritDoc} */
	protected String getSignatureName()
	{
		// If no provider offers this name, construction or the first init call fails.
		return "EdDSA25519";
	}
}
