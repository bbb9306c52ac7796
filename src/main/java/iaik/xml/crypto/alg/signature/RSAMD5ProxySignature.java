package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The RSA signature algorithm with MD5, using the MD5withRSA signature.
 */
public class RSAMD5ProxySignature extends ProxySignature {

	/**
	 * The public constructor.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 */
	public RSAMD5ProxySignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/** {@inheritDoc} */
	protected String getSignatureName() {
		// The lookup uses the provider name "MD5withRSA"; signature bytes pass through without
		// conversion.
		return "MD5withRSA";
	}	
}
