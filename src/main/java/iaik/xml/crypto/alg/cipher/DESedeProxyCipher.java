/*
 * Supplies BlockCipherProxyCipher with the TripleDES CBC transformation with ISO 10126 padding,
 * and reports a fixed key size.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

/**
 * <code>DESedeProxyCipher</code> is an extension of an arbitrary existing
 *  <code>CipherSpi</code> implementation for the TripleDES algorithm.
 */
public class DESedeProxyCipher extends BlockCipherProxyCipher {

    public DESedeProxyCipher()
      throws NoSuchAlgorithmException, NoSuchProviderException,
                NoSuchPaddingException {
      super();
    }

    /**
     * @see iaik.xml.crypto.alg.cipher.BlockCipherProxyCipher#getCipherName()
     */
    protected String getCipherName() {
        return "DESede/CBC/ISO10126Padding";
    }

    /**
     * Reports 168 bits whatever key is given, with no check of its actual length.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
      return 168;
    }
}
