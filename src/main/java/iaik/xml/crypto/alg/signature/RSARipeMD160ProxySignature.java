package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The RSA signature algorithm with RIPEMD160.
 */
public class RSARipeMD160ProxySignature extends ProxySignature {
	/**
	 * The public constructor.
	 */
	public RSARipeMD160ProxySignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/**
	 * @return RIPEMD160withRSA
	 */
	protected String getSignatureName() {
		// The lookup uses this provider algorithm name; signature bytes are passed through
		// unchanged.
		return "RIPEMD160withRSA";
	}
}
