package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The RIPEMD160withRSAandMGF1 signature algorithm.
 */
public class RIPEMD160withRSAandMGF1ProxySignature extends ProxySignature {

	/**
	 * The public constructor.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 */
	public RIPEMD160withRSAandMGF1ProxySignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/** {@inheritDoc} */
	protected String getSignatureName() {
		// This must match an algorithm name offered by a delegation or registered provider;
		// signature bytes pass through unchanged.
		return "RIPEMD160withRSAandMGF1";
	}	
}
