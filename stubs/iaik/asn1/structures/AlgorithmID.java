/* Stand-in for the vendor's AlgorithmID: an AlgorithmIdentifier coded with BouncyCastle, its engines taken from the JCA. */
package iaik.asn1.structures;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.pkcs.pkcs1.MaskGenerationAlgorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An algorithm identifier: object identifier, JCA name and optional parameter.
 */
public class AlgorithmID implements Cloneable {

  public static final AlgorithmID sha1 = new AlgorithmID("1.3.14.3.2.26", "SHA-1");

  public static final AlgorithmID sha256 = new AlgorithmID("2.16.840.1.101.3.4.2.1", "SHA-256");

  public static final AlgorithmID sha384 = new AlgorithmID("2.16.840.1.101.3.4.2.2", "SHA-384");

  public static final AlgorithmID sha512 = new AlgorithmID("2.16.840.1.101.3.4.2.3", "SHA-512");

  public static final AlgorithmID ripeMd160 = new AlgorithmID("1.3.36.3.2.1", "RIPEMD160");

  public static final AlgorithmID md5 = new AlgorithmID("1.2.840.113549.2.5", "MD5");

  public static final AlgorithmID mgf1 = new AlgorithmID("1.2.840.113549.1.1.8", "MGF1");

  public static final AlgorithmID pSpecified = new AlgorithmID("1.2.840.113549.1.1.9", "pSpecified");

  /** Every known identifier, for the look-ups by name and by object identifier. */
  private static final AlgorithmID[] KNOWN = { sha1, sha256, sha384, sha512, ripeMd160, md5, mgf1,
      pSpecified, new AlgorithmID("2.16.840.1.101.3.4.2.4", "SHA-224"),
      new AlgorithmID("2.16.840.1.101.3.4.2.7", "SHA3-224"),
      new AlgorithmID("2.16.840.1.101.3.4.2.8", "SHA3-256"),
      new AlgorithmID("2.16.840.1.101.3.4.2.9", "SHA3-384"),
      new AlgorithmID("2.16.840.1.101.3.4.2.10", "SHA3-512") };

  private final String oid_;

  private final String jcaName_;

  private ASN1Object parameter_;

  private AlgorithmID(String oid, String jcaName) {
    oid_ = oid;
    jcaName_ = jcaName;
  }

  /**
   * Decodes an AlgorithmIdentifier of a known algorithm.
   *
   * @throws CodingException if the object is no AlgorithmIdentifier of a known algorithm
   */
  public AlgorithmID(ASN1Object algorithmIdentifier) throws CodingException {
    AlgorithmIdentifier bc;
    try {
      bc = AlgorithmIdentifier.getInstance(new ASN1(algorithmIdentifier).toByteArray());
    } catch (IllegalArgumentException ex) {
      throw new CodingException("No AlgorithmIdentifier: " + ex.getMessage());
    }
    AlgorithmID known = byOid(bc.getAlgorithm().getId());
    if (known == null) {
      throw new CodingException("Unknown algorithm " + bc.getAlgorithm().getId() + ".");
    }
    oid_ = known.oid_;
    jcaName_ = known.jcaName_;
    if (bc.getParameters() != null) {
      try {
        parameter_ = new ASN1(bc.getParameters().toASN1Primitive().getEncoded()).toASN1Object();
      } catch (java.io.IOException ex) {
        throw new CodingException(ex.getMessage());
      }
    }
  }

  /**
   * @return the known identifier of that name (e.g. "SHA256", "SHA-256", "SHA3-256",
   *         "RIPEMD160"; case and dashes do not matter), or null
   */
  public static AlgorithmID getAlgorithmID(String name) {
    String key = name.replace("-", "").toUpperCase();
    if ("SHA".equals(key)) {
      key = "SHA1";
    }
    for (int i = 0; i < KNOWN.length; i++) {
      if (KNOWN[i].jcaName_.replace("-", "").toUpperCase().equals(key)) {
        return (AlgorithmID) KNOWN[i].clone();
      }
    }
    return null;
  }

  private static AlgorithmID byOid(String oid) {
    for (int i = 0; i < KNOWN.length; i++) {
      if (KNOWN[i].oid_.equals(oid)) {
        return KNOWN[i];
      }
    }
    return null;
  }

  /**
   * @return a copy that can be changed without touching this one
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex);
    }
  }

  /**
   * Sets the algorithm parameter (null for none).
   */
  public void setParameter(ASN1Object parameter) {
    parameter_ = parameter;
  }

  /**
   * @return the algorithm parameter, or null
   */
  public ASN1Object getParameter() {
    return parameter_;
  }

  /**
   * @return the JCA standard name, e.g. "SHA-256" or "MGF1"
   */
  public String getJcaName() {
    return jcaName_;
  }

  /**
   * @return the AlgorithmIdentifier SEQUENCE { algorithm, parameters OPTIONAL }
   */
  public ASN1Object toASN1Object() {
    try {
      ASN1Primitive parameter = (parameter_ == null) ? null
          : ASN1Primitive.fromByteArray(new ASN1(parameter_).toByteArray());
      AlgorithmIdentifier bc = new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid_), parameter);
      return new ASN1(bc.getEncoded()).toASN1Object();
    } catch (CodingException | java.io.IOException ex) {
      // an encoding just made by BouncyCastle always decodes
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * @param provider the provider name tried first; if it is not installed or lacks the digest,
   *        the installed providers are asked in their order
   * @return a MessageDigest for this digest algorithm
   */
  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    Provider p = Security.getProvider(provider);
    if (p != null && p.getService("MessageDigest", jcaName_) != null) {
      return MessageDigest.getInstance(jcaName_, p);
    }
    return MessageDigest.getInstance(jcaName_);
  }

  /**
   * @param provider ignored: the mask generation function is not a JCA engine
   * @return a mask generation algorithm for this identifier (MGF1 only)
   */
  public MaskGenerationAlgorithm getMaskGenerationAlgorithmInstance(String provider)
      throws NoSuchAlgorithmException {
    if (!"MGF1".equals(jcaName_)) {
      throw new NoSuchAlgorithmException(jcaName_ + " is no mask generation algorithm.");
    }
    return new MaskGenerationAlgorithm(jcaName_);
  }
}
