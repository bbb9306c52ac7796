/*
 * Names EdDSA25519ctx for the generic proxy, which passes signing and verification bytes through
 * to the wrapped Signature without reformatting them.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The EdDSA25519ctx signature algorithm.
 */
public class EdDSA25519CTXProxySignature extends ProxySignature
{

  /**
   * The public constructor.
   */
  public EdDSA25519CTXProxySignature() throws NoSuchAlgorithmException,
    NoSuchProviderException
  {
    super();
  }
	/** {@inheritDoc} */
	protected String getSignatureName()
	{
		// Looked up at a delegation provider first, then at any registered provider.
		return "EdDSA25519ctx";
	}
}
