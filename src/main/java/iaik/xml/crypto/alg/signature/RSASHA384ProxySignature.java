package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * The SHA384withRSA signature algorithm.
 */
public class RSASHA384ProxySignature extends ProxySignature {

	/**
	 * The public constructor.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 */
	public RSASHA384ProxySignature() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/** {@inheritDoc} */
	protected String getSignatureName() {
		// This name selects the wrapped Signature through the delegation or registered providers;
		// bytes are not converted.
		return "SHA384withRSA";
	}	
}
