/*
 * Binds the ProxySignature base to the signature name "SHA3-512withRSAandMGF1", spelled with a
 * hyphen; every other behavior is inherited from the base.
 */
package iaik.xml.crypto.alg.signature;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class SHA3_512withRSAandMGF1ProxySignature extends ProxySignature{

    public SHA3_512withRSAandMGF1ProxySignature() throws NoSuchAlgorithmException,
            NoSuchProviderException {
        super();
    }

    protected String getSignatureName() {
        return "SHA3-512withRSAandMGF1";
    }
    
    

}
