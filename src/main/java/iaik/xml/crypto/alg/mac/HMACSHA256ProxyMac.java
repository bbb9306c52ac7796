package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ProxyMac implementation for HMAC-SHA256.
 *
 */
public class HMACSHA256ProxyMac extends HMACProxyMac {
	
	/**
	 * Default constructor.
	 * 
	 * @throws NoSuchAlgorithmException
	 *            if the algorithm can not initialized
	 * @throws NoSuchProviderException
	 *            if late algorithm proxy instantiation was not requested at
	 *            registering XSecProvider and no XSecProvider was registered at
	 *            Java Security
	 */
	public HMACSHA256ProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
	 */
	protected int getDefaultOutputLength() {
		// This is the full HMAC-SHA256 output in bits; the shortest accepted truncation is max(80,
		// 128) = 128 bits.
		return 256;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
	 */
	protected String getMacName() {
		// This exact string is the JCA lookup name and also forms the "Mac.HmacSHA256" delegation
		// key.
		return "HmacSHA256";
	}
	
}
