/*
 * Names EdDSA448 for the generic proxy, which forwards every update, sign and verify call
 * unchanged.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The EdDSA448 signature algorithm.
 */
public class EdDSA448ProxySignature extends ProxySignature
{

  /**
   * The public constructor.
   */
  public EdDSA448ProxySignature() throws NoSuchAlgorithmException,
    NoSuchProviderException
  {
    super();
  }
	/** {@inheritDoc} */
	protected String getSignatureName()
	{
		// Used as the key Signature.EdDSA448 when asking for a delegation provider.
		return "EdDSA448";
	}
}
