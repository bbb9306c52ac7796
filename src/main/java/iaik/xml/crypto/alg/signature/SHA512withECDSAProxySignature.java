/*
 * Binds the ECDSAProxySignature base to the signature name "SHA512withECDSA"; every other behavior
 * is inherited unchanged from the base class.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA512withECDSAProxySignature extends ECDSAProxySignature{

    
    public SHA512withECDSAProxySignature() throws NoSuchAlgorithmException,
            NoSuchProviderException {
        super();
    }

    protected String getSignatureName() {
        return "SHA512withECDSA";
    }
    
    
    

}
