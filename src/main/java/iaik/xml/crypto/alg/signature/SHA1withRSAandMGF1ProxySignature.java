/*
 * Binds the ProxySignature base to the signature name "SHA1withRSAandMGF1"; every other behavior
 * is inherited unchanged from the base class.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA1withRSAandMGF1ProxySignature extends ProxySignature{

    public SHA1withRSAandMGF1ProxySignature() throws NoSuchAlgorithmException,
            NoSuchProviderException {
        super();
    }

    protected String getSignatureName() {
        return "SHA1withRSAandMGF1";
    }
    
    

}
