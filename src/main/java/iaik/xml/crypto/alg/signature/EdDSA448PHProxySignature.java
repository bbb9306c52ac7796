/*
 * Names EdDSA448ph for the generic proxy, which passes signature bytes through without any r and s
 * conversion.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The EdDSA448ph signature algorithm.
 */
public class EdDSA448PHProxySignature extends ProxySignature
{

  /**
   * The public constructor.
   */
  public EdDSA448PHProxySignature() throws NoSuchAlgorithmException,
    NoSuchProviderException
  {
    // Creating the Signature here can throw NoSuchAlgorithmException unless late proxy
    // instantiation is enabled.
    super();
  }
	/** {@inheritDoc} */
	protected String getSignatureName()
	{
		return "EdDSA448ph";
	}
}
