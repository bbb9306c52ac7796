package iaik.xml.crypto.alg.mac;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * Base for HMAC proxies that cut the MAC down to an HMACOutputLength given in bits.
 */
public abstract class HMACProxyMac extends ProxyMac {
	
	/**
	 * This runs before subclass constructors, so getDefaultOutputLength() must not rely on
	 * subclass fields.
	 */
	protected int outputLength_ = getDefaultOutputLength();
	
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
	protected HMACProxyMac() throws NoSuchAlgorithmException, NoSuchProviderException {
		super();
	}

	protected abstract int getDefaultOutputLength();

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.MacSpi#engineInit(java.security.Key,
	 *      java.security.spec.AlgorithmParameterSpec)
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params instanceof HMACParameterSpec) {
			int outputLength = ((HMACParameterSpec) params).getOutputLength(); 
			// The shortest allowed length is at least 80 bits and at least half the full output;
			// for SHA-256 that is max(80, 128) = 128.
			int minOutputLength = Math.max(80, getDefaultOutputLength() / 2);
			if (outputLength < minOutputLength) {
				throw new InvalidAlgorithmParameterException(
						"HMACOutputLength cannot be < " + minOutputLength);
			}
			// Other params, null included, leave outputLength_ as it was and go on to the wrapped
			// Mac unchanged; the wrapped Mac gets no HMACParameterSpec.
			outputLength_ = outputLength;
			params = null;
		}
		super.engineInit(key, params);
	}
	
	protected byte[] engineDoFinal() {

		byte[] macValue = super.engineDoFinal();

		// the length of the resulting MAC value will be the output length divided
		// by 8 and increased by one, if it is not divisible by 8.
		int macLength = outputLength_ / 8;
		// For 100 bits this gives 12 full bytes plus 4 bits, so 13 bytes.
		int nrBitsInLastByte = outputLength_ % 8;
		if (nrBitsInLastByte != 0) {
			macLength++;
		}
		
		if (nrBitsInLastByte != 0) {
			// zero out the last unused bits
			int mask = 0xFF << (8 - nrBitsInLastByte);
			// Cloned so that the masking does not write into the array the wrapped Mac returned.
			macValue = (byte[])macValue.clone();
			macValue[macLength - 1] = (byte)(macValue[macLength - 1] & mask);
		}

		byte[] macValue_ = new byte[macLength];
		System.arraycopy(macValue, 0, macValue_, 0, macValue_.length);
		return macValue_;
	}

}
