package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The MD5withRSAandMGF1 signature algorithm.
 */
public class MD5withRSAandMGF1ProxySignature extends ProxySignature {

	/**
	 * The public constructor.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 */
	public MD5withRSAandMGF1ProxySignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/** {@inheritDoc} */
	protected String getSignatureName() {
		// This must match an algorithm name offered by a delegation or registered provider;
		// signature bytes pass through unchanged.
		return "MD5withRSAandMGF1";
	}	
}
