package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The MD2withRSAandMGF1 signature algorithm.
 */
public class MD2withRSAandMGF1ProxySignature extends ProxySignature {

	/**
	 * The public constructor.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 */
	public MD2withRSAandMGF1ProxySignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/** {@inheritDoc} */
	protected String getSignatureName() {
		// This must match an algorithm name offered by a delegation or registered provider;
		// signature bytes are not converted.
		return "MD2withRSAandMGF1";
	}	
}
