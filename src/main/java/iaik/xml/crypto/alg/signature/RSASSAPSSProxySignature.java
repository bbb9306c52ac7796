/*
 * Translates XML-signature RSASSA-PSS parameters into an IAIK RSAPssParameterSpec with ready-made
 * hash and MGF engines, then passes it to the ProxySignature base under the name "RSASSA-PSS".
 * getInstanceUncaught first lets the base obtain its instance and then applies a parameter object
 * built from nulls. For absent values, engineSetParameter fills in a SHA-256 message digest, MGF1
 * with SHA-256, a salt length equal to the MGF digest length and trailer field 1.
 * deriveAlgorithmID turns the JCA name of each digest into an IAIK AlgorithmID. Specs of any other
 * type go to the base unchanged.
 */
package iaik.xml.crypto.alg.signature;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.MGF1ParameterSpec;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.DigestMethod;

/**
 * RSASSA-PSS proxy signature that maps XML signature PSS parameters to
 * IAIK RSAPssParameterSpec parameters.
 */

public class RSASSAPSSProxySignature extends ProxySignature {

    public RSASSAPSSProxySignature() throws NoSuchAlgorithmException, NoSuchProviderException {
        super();
    }

    protected String getSignatureName() {
        return "RSASSA-PSS";
    }

    /**
     * Sets the defaults for a SignatureMethod without RSAPSSParams: SHA-256, MGF1 with SHA-256,
     * salt length 32, trailer field 1.
     */
    protected void getInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException,
        NoSuchProviderException {
        // The base instance is obtained before the default parameters are applied through
        // engineSetParameter.
        super.getInstanceUncaught(purpose);
        try {
            // A failure while setting the defaults is rethrown as NoSuchAlgorithmException to fit
            // this method's throws clause; only the message is kept.
            engineSetParameter(new RSASSAPSSParameterImpl(null, null, null, null, null));
        } catch (InvalidAlgorithmParameterException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.SignatureSpi#engineSign()
     */
    protected byte[] engineSign() throws SignatureException {

        return super.engineSign();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * java.security.SignatureSpi#engineSetParameter(java.security.spec.
     * AlgorithmParameterSpec)
     */
    protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {

        // Only the XML-signature parameter type is translated here; any other spec goes straight
        // to the base in the else branch.
        if (params instanceof RSASSAPSSParameterImpl) {

            try {
                RSASSAPSSParameterImpl xmlDsigParameterSpec = (RSASSAPSSParameterImpl) params;
                // map the DigestMethod to an AlgorithmID
                DigestMethod digestMethod = xmlDsigParameterSpec.getDigestMethod();
                AlgorithmID digestAlgorithm = null;
                if (digestMethod != null) {
                    // The DigestMethod's algorithm URI is used directly as the JCA algorithm name,
                    // so an installed provider must register that name. Otherwise the
                    // NoSuchAlgorithmException surfaces as InvalidAlgorithmParameterException
                    // below.
                    MessageDigest hash = MessageDigest.getInstance(digestMethod.getAlgorithm());
                    digestAlgorithm = deriveAlgorithmID(hash);
                } else {
                    digestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
                }

                // Holds the MGF digest length in bytes, which also serves as the default salt
                // length; both branches below overwrite the -1.
                int mgfInstantiationOverhead = -1;
                // MessageDigest used by the MGF
                MessageDigest mgfDigest = null;
                AlgorithmID mgfDigestAlgorithm = null;
                DigestMethod mgfDigestMethod = xmlDsigParameterSpec.getMGFDigestMethod();
                if (mgfDigestMethod != null) {
                    mgfDigest = MessageDigest.getInstance(mgfDigestMethod.getAlgorithm());
                    mgfDigestAlgorithm = deriveAlgorithmID(mgfDigest);
                    // For example, an MGF digest of SHA-512 gives 64.
                    mgfInstantiationOverhead = mgfDigest.getDigestLength();
                } else {
                    mgfDigestAlgorithm = (AlgorithmID) AlgorithmID.sha256.clone();
                    // 32 is the output length of SHA-256 in bytes, matching the default MGF digest
                    // chosen on the line above.
                    mgfInstantiationOverhead = 32;
                }

                // Mask Generation Function
                String mgf = xmlDsigParameterSpec.getMGF();
                // The shared constant is cloned because setParameter below would otherwise change
                // AlgorithmID.mgf1 for every user.
                AlgorithmID mgf1 = (AlgorithmID) AlgorithmID.mgf1.clone();
                // An absent MGF URI means MGF1; any URI other than the MGF1 one is rejected.
                if (mgf != null) {
                    if (!"http://www.w3.org/2007/05/xmldsig-more#MGF1".equals(mgf)) {
                        throw new InvalidAlgorithmParameterException(mgf + " not supported.");
                    }
                } 

                // embed the digest Algorithm in the MFGAlgorith

                mgf1.setParameter(mgfDigestAlgorithm.toASN1Object());

                // the length of the salt
                int saltLength = mgfInstantiationOverhead;
                // An explicit SaltLength overrides the default; for example, an MGF digest of
                // SHA-384 with no SaltLength gives a salt length of 48.
                if (xmlDsigParameterSpec.getSaltLength() != null)
                    saltLength = xmlDsigParameterSpec.getSaltLength().intValue();

                int trailerAlgo = xmlDsigParameterSpec.getTrailerField() == null ? 1
                    : xmlDsigParameterSpec.getTrailerField().intValue();
                // Only trailer field value 1 is accepted; an absent TrailerField means 1.
                if (trailerAlgo != 1)
                    throw new InvalidAlgorithmParameterException("TrailerField: " + trailerAlgo + " not supported.");

                // Build the Spec
                RSAPssParameterSpec pssSpec = new RSAPssParameterSpec(digestAlgorithm, mgf1, saltLength);

                // Final parameter setup:
                MessageDigest messageDigestInstance = digestAlgorithm.getMessageDigestInstance("IAIK");
                // The message hash engine is set explicitly, taken from the IAIK provider for the
                // message digest algorithm.
                pssSpec.setHashEngine(messageDigestInstance);
                // MGF1 is the only mask generation function supported here
                MaskGenerationAlgorithm maskGenerationAlgorithmInstance = mgf1.getMaskGenerationAlgorithmInstance("IAIK");
                // The MGF1 parameters carry the MGF digest, which may differ from the message
                // digest, for example SHA-512 for the message and SHA-256 for the mask.
                MGF1ParameterSpec mgf1Spec = new MGF1ParameterSpec(mgfDigestAlgorithm);

                // A second digest instance is fetched for the MGF, so the mask generator and the
                // message hash never share one engine, even when both use the same algorithm.
                messageDigestInstance = mgfDigestAlgorithm.getMessageDigestInstance("IAIK");
                mgf1Spec.setHashEngine(messageDigestInstance);
                maskGenerationAlgorithmInstance.setParameters(mgf1Spec);
                pssSpec.setMGFEngine(maskGenerationAlgorithmInstance);

                // The fully wired IAIK spec goes to the base, which does the actual signing.
                super.engineSetParameter(pssSpec);
            } catch (NoSuchAlgorithmException e) {

                // Any lookup failure becomes InvalidAlgorithmParameterException, and getCause
                // still returns the original NoSuchAlgorithmException.
                throw new InvalidAlgorithmParameterException(e.getMessage()) {
                    public Throwable getCause() {
                        return e;
                    }
                };
            }

        } else {
            super.engineSetParameter(params);
        }

    }

    /**
     * Derives an AlgorithmID from a MessageDigest
     * 
     * @throws InvalidAlgorithmParameterException
     */
    private AlgorithmID deriveAlgorithmID(MessageDigest messageDigest) throws InvalidAlgorithmParameterException {
        AlgorithmID alg = null;
        String jcaDigestAlgorithm = messageDigest.getAlgorithm();
        try {
            // The text after the first '#' is upper-cased and looked up, so a name ending in
            // "#sha256" yields "SHA256". Without a '#', indexOf returns -1 and the whole name is
            // used.
            alg = AlgorithmID.getAlgorithmID(jcaDigestAlgorithm.substring(jcaDigestAlgorithm.indexOf('#') + 1).toUpperCase());
        } catch (Exception e) {
            // Any exception from the lookup counts the same as no match, so every failure ends in
            // the single exception below.
            alg = null;
        }    
        if (alg == null) {
            throw new InvalidAlgorithmParameterException("Could not derive Message Digest AlgorithmID from: " + messageDigest.getAlgorithm());
        }
        return alg;
    }  

}
