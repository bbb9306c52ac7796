package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The RSA signature algorithm with SHA-1.
 */
public class RSASHA1ProxySignature extends ProxySignature {
	/**
	 * The public constructor.
	 */
	public RSASHA1ProxySignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/**
	 * @return SHA1withRSA
	 */
	protected String getSignatureName() {
		// This name selects the wrapped Signature; signature bytes pass through unchanged.
		return "SHA1withRSA";
	}
}
