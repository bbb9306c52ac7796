/* Stand-in for the vendor's X509Certificate: parsed by the JDK's "X.509" CertificateFactory, to whose certificate it hands every call. */
package iaik.x509;

import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate whose subject and issuer DN are {@link Name}s.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

  private final java.security.cert.X509Certificate cert_;

  /**
   * Parses a DER encoded certificate.
   *
   * @throws CertificateException if the bytes are no certificate
   */
  public X509Certificate(byte[] encoded) throws CertificateException {
    cert_ = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(encoded));
  }

  /**
   * @return the subject as {@link Name}
   */
  public Principal getSubjectDN() {
    return new Name(cert_.getSubjectX500Principal());
  }

  /**
   * @return the issuer as {@link Name}
   */
  public Principal getIssuerDN() {
    return new Name(cert_.getIssuerX500Principal());
  }

  public X500Principal getSubjectX500Principal() {
    return cert_.getSubjectX500Principal();
  }

  public X500Principal getIssuerX500Principal() {
    return cert_.getIssuerX500Principal();
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    cert_.checkValidity();
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    cert_.checkValidity(date);
  }

  public int getVersion() {
    return cert_.getVersion();
  }

  public BigInteger getSerialNumber() {
    return cert_.getSerialNumber();
  }

  public Date getNotBefore() {
    return cert_.getNotBefore();
  }

  public Date getNotAfter() {
    return cert_.getNotAfter();
  }

  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return cert_.getTBSCertificate();
  }

  public byte[] getSignature() {
    return cert_.getSignature();
  }

  public String getSigAlgName() {
    return cert_.getSigAlgName();
  }

  public String getSigAlgOID() {
    return cert_.getSigAlgOID();
  }

  public byte[] getSigAlgParams() {
    return cert_.getSigAlgParams();
  }

  public boolean[] getIssuerUniqueID() {
    return cert_.getIssuerUniqueID();
  }

  public boolean[] getSubjectUniqueID() {
    return cert_.getSubjectUniqueID();
  }

  public boolean[] getKeyUsage() {
    return cert_.getKeyUsage();
  }

  public int getBasicConstraints() {
    return cert_.getBasicConstraints();
  }

  public byte[] getEncoded() throws CertificateEncodingException {
    return cert_.getEncoded();
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert_.verify(key);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    cert_.verify(key, sigProvider);
  }

  public String toString() {
    return cert_.toString();
  }

  public PublicKey getPublicKey() {
    return cert_.getPublicKey();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return cert_.hasUnsupportedCriticalExtension();
  }

  public Set getCriticalExtensionOIDs() {
    return cert_.getCriticalExtensionOIDs();
  }

  public Set getNonCriticalExtensionOIDs() {
    return cert_.getNonCriticalExtensionOIDs();
  }

  public byte[] getExtensionValue(String oid) {
    return cert_.getExtensionValue(oid);
  }
}
