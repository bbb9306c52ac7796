/* Stand-in for the vendor's provider class iaik.security.provider.IAIK: a java.security.Provider whose services hand their work to the JDK and BouncyCastle. */
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCA provider named "IAIK". Installing it also installs BouncyCastle, which serves algorithms the
 * JDK lacks.
 */
public final class IAIK extends Provider {

  /** Version of this provider. */
  public static final double version = 3.1;

  private static IAIK instance_;

  private IAIK() {
    super("IAIK", Double.toString(version), "Stand-in crypto provider handing its work to the JDK and BouncyCastle");
    // The IAIK provider registers a full range of algorithms; this stub maps only these few names,
    // so any other algorithm requested from it is not found.
    put("KeyFactory.ESDH", "iaik.security.dh.ESDHKeyFactory");
    put("KeyFactory.ECDSA", "iaik.security.ec.common.ECDSAKeyFactory");
    put("Cipher.RSA/ECB/OAEP", "iaik.security.provider.OaepCipher");
    put("KeyFactory.EdDSA25519", "iaik.security.provider.EdDSAKeyFactory");
    put("Signature.EdDSA25519", "iaik.security.provider.EdDSASignature$Ed25519");
    put("Signature.EdDSA25519ph", "iaik.security.provider.EdDSASignature$Ed25519ph");
    put("Signature.EdDSA25519ctx", "iaik.security.provider.EdDSASignature$Ed25519ctx");
    put("Signature.EdDSA448", "iaik.security.provider.EdDSASignature$Ed448");
    put("Signature.EdDSA448ph", "iaik.security.provider.EdDSASignature$Ed448ph");
    put("Signature.MD2withRSAandMGF1", "iaik.security.provider.PssSignature$MD2");
    put("Signature.MD5withRSAandMGF1", "iaik.security.provider.PssSignature$MD5");
    put("Signature.RIPEMD128withRSAandMGF1", "iaik.security.provider.PssSignature$RIPEMD128");
    put("Signature.RIPEMD160withRSAandMGF1", "iaik.security.provider.PssSignature$RIPEMD160");
    put("Signature.WHIRLPOOLwithRSAandMGF1", "iaik.security.provider.PssSignature$WHIRLPOOL");
    put("Mac.HMAC/SHA", "iaik.security.provider.HmacSha1");
  }

  /**
   * @return the one instance of this provider
   */
  public static synchronized IAIK getInstance() {
    if (instance_ == null) {
      instance_ = new IAIK();
    }
    return instance_;
  }

  /**
   * Installs this provider at position 1 of the provider list (moving it there if it is installed
   * elsewhere) and appends BouncyCastle unless it is installed.
   *
   * @param verbose if true, prints the positions
   */
  public static void addAsProvider(boolean verbose) {
    IAIK iaik = getInstance();
    Security.removeProvider(iaik.getName());
    Security.insertProviderAt(iaik, 1);
    // The IAIK provider itself does not install BouncyCastle; this stub also appends it when it is
    // absent, so its algorithms become reachable through the JCA as a side effect of this call.
    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
      int position = Security.addProvider(new BouncyCastleProvider());
      if (verbose) {
        System.out.println("Provider " + BouncyCastleProvider.PROVIDER_NAME + " registered at position " + position);
      }
    }
    if (verbose) {
      System.out.println("Provider " + iaik.getName() + " registered at position 1");
    }
  }
}
