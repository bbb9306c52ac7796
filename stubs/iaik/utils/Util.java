/* Stand-in for the vendor's Util: key decoding via the JCA KeyFactory/SecretKeySpec, certificates via iaik.x509.X509Certificate. */
package iaik.utils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key and certificate chain helpers.
 */
public final class Util {

  private Util() {
  }

  /**
   * Builds a key from its encoding.
   *
   * @param keyType Cipher.SECRET_KEY (raw bytes), Cipher.PUBLIC_KEY (X.509) or Cipher.PRIVATE_KEY
   *        (PKCS#8)
   * @param algorithm the key algorithm
   * @param encoded the encoded key
   */
  public static Key decodeKey(int keyType, String algorithm, byte[] encoded)
      throws InvalidKeyException, NoSuchAlgorithmException {
    try {
      switch (keyType) {
      case Cipher.SECRET_KEY:
        return new SecretKeySpec(encoded, algorithm);
      case Cipher.PUBLIC_KEY:
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
      case Cipher.PRIVATE_KEY:
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
      default:
        throw new InvalidKeyException("Unknown key type " + keyType + ".");
      }
    } catch (InvalidKeySpecException ex) {
      throw new InvalidKeyException(ex.getMessage(), ex);
    } catch (IllegalArgumentException ex) {
      throw new InvalidKeyException(ex.getMessage(), ex);
    }
  }

  /**
   * Converts certificates to iaik.x509.X509Certificate, re-parsing their encodings.
   */
  public static iaik.x509.X509Certificate[] convertCertificateChain(
      java.security.cert.X509Certificate[] certs) throws CertificateException {
    iaik.x509.X509Certificate[] result = new iaik.x509.X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++) {
      result[i] = (certs[i] instanceof iaik.x509.X509Certificate) ? (iaik.x509.X509Certificate) certs[i]
          : new iaik.x509.X509Certificate(certs[i].getEncoded());
    }
    return result;
  }

  /**
   * Orders certificates into one chain by matching each certificate's issuer with the subject of
   * another.
   *
   * @param certs the certificates, in any order
   * @param rootFirst if false, the end entity certificate comes first and the root last; if true,
   *        the other way round
   * @return the ordered chain, or null if the certificates do not form a single chain
   */
  public static iaik.x509.X509Certificate[] arrangeCertificateChain(iaik.x509.X509Certificate[] certs,
      boolean rootFirst) {
    // The end entity is the one certificate that issued none of the others.
    iaik.x509.X509Certificate endEntity = null;
    for (int i = 0; i < certs.length; i++) {
      boolean issuer = false;
      for (int j = 0; j < certs.length && !issuer; j++) {
        issuer = (i != j) && isIssuer(certs[i], certs[j]);
      }
      if (!issuer) {
        if (endEntity != null) {
          return null;
        }
        endEntity = certs[i];
      }
    }
    if (endEntity == null) {
      return null;
    }
    List chain = new ArrayList();
    List rest = new ArrayList(java.util.Arrays.asList(certs));
    rest.remove(endEntity);
    chain.add(endEntity);
    iaik.x509.X509Certificate current = endEntity;
    while (!rest.isEmpty()) {
      iaik.x509.X509Certificate next = null;
      for (int j = 0; j < rest.size() && next == null; j++) {
        if (isIssuer((iaik.x509.X509Certificate) rest.get(j), current)) {
          next = (iaik.x509.X509Certificate) rest.get(j);
        }
      }
      if (next == null) {
        return null;
      }
      rest.remove(next);
      chain.add(next);
      current = next;
    }
    if (rootFirst) {
      Collections.reverse(chain);
    }
    return (iaik.x509.X509Certificate[]) chain.toArray(new iaik.x509.X509Certificate[chain.size()]);
  }

  /**
   * @return true if issuer's subject is subject's issuer and subject is not self-issued
   */
  private static boolean isIssuer(iaik.x509.X509Certificate issuer, iaik.x509.X509Certificate subject) {
    return !subject.getSubjectX500Principal().equals(subject.getIssuerX500Principal())
        && issuer.getSubjectX500Principal().equals(subject.getIssuerX500Principal());
  }
}
