package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The RIPEMD160withECDSA signature algorithm.
 */
public class RIPEMD160withECDSAProxySignature extends ECDSAProxySignature {

	/**
	 * The public constructor.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 */
	public RIPEMD160withECDSAProxySignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/** {@inheritDoc} */
	protected String getSignatureName() {
		// This inherits the r || s conversion from ECDSAProxySignature; only the algorithm name
		// passed to the lookup differs.
		return "RIPEMD160withECDSA";
	}	
}
