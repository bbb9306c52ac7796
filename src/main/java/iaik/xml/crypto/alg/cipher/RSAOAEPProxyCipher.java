/*
 * Proxies an RSA cipher with OAEP padding, named "RSA/ECB/OAEP", and inherits input buffering from
 * RSAProxyCipher. An XML Encryption RSAOAEPParameterSpec given at init is turned into a PKCS#1
 * RSAOaepParameterSpec before the superclass sees it. Keys, AlgorithmParameters and other spec
 * types go to the superclass unchanged.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAOaepParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;

public class RSAOAEPProxyCipher extends RSAProxyCipher {

  /**
   * Maps the digest URI to its AlgorithmID: for example, xmlenc#sha256 gives a clone of
   * AlgorithmID.sha256. An unlisted URI throws. The mask generation algorithm is always the PKCS#1
   * default.
   */
  protected final static RSAOaepParameterSpec XML2PKCS1Spec(RSAOAEPParameterSpec xmlSpec)
    throws InvalidParameterSpecException {

    AlgorithmID digestAlgId;

    DigestMethod digestMethod = xmlSpec.getDigestMethod();
    String digestMethodAlg = digestMethod.getAlgorithm();

    if (DigestMethod.SHA1.equals(digestMethodAlg)) {
      // The shared constants are cloned so that the returned spec holds its own instances.
      digestAlgId = (AlgorithmID) AlgorithmID.sha1.clone();
    }
    else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(digestMethodAlg)) {
      digestAlgId = (AlgorithmID) AlgorithmID.sha256.clone();
    }
    else if ("http://www.w3.org/2001/04/xmlenc#sha384".equals(digestMethodAlg)) {
      digestAlgId = (AlgorithmID) AlgorithmID.sha384.clone();
    }
    else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(digestMethodAlg)) {
      digestAlgId = (AlgorithmID) AlgorithmID.sha512.clone();
    }
    else if ("http://www.w3.org/2001/04/xmlenc#ripemd160".equals(digestMethodAlg)) {
      digestAlgId = (AlgorithmID) AlgorithmID.ripeMd160.clone();
    }
    else if ("http://www.w3.org/2001/04/xmlenc#md5".equals(digestMethodAlg)) {
      digestAlgId = (AlgorithmID) AlgorithmID.md5.clone();
    }
    else {
      throw new InvalidParameterSpecException("Illegal DigestMethod '" + digestMethod +
        "' specified in RSAOAEPParameterSpec.");
    }

    // The clone matters here: setParameter changes this object, and the shared pSpecified constant
    // must stay unchanged.
    AlgorithmID pSpecifiedId = (AlgorithmID) AlgorithmID.pSpecified.clone();
    
    byte[] oaepParam = xmlSpec.getOAEPParams();
    // When OAEPparams are present they become the OCTET STRING parameter of pSpecified. When they
    // are null, pSpecified gets no parameter set here.
    if (oaepParam != null) {
      pSpecifiedId.setParameter(new OCTET_STRING(oaepParam));
    }
    
    return new RSAOaepParameterSpec(digestAlgId, RSAOaepParameterSpec.DEFAULT_MASK_GEN_ALGORITHM,
        pSpecifiedId);
  }

  public RSAOAEPProxyCipher() throws NoSuchAlgorithmException,
      NoSuchProviderException, NoSuchPaddingException {
  }

  protected String getCipherName() {
    return "RSA/ECB/OAEP";
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // AlgorithmParameters objects are not converted here.
    super.engineInit(opmode, key, params, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Only the XML spec type is converted, and a conversion failure is rethrown as
    // InvalidAlgorithmParameterException.
    if (params instanceof RSAOAEPParameterSpec) {
      try {
        params = XML2PKCS1Spec((RSAOAEPParameterSpec) params);
      }
      catch (InvalidParameterSpecException e) {
        // conversion failed 
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    }

    super.engineInit(opmode, key, params, random);
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
    super.engineInit(opmode, key, random);
  }

}
