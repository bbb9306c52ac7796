package iaik.xml.crypto.alg.keyfactory;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Forwards every SPI call to a KeyFactory from the delegation provider when one is found, else
 * from the default provider lookup.
 */
public abstract class ProxyKeyFactory extends KeyFactorySpi {

  /**
   * Holds the key factory.
   */
  protected KeyFactory keyfac_;

  /**
   * Creates the instance; the key factory is created right away unless late
   * instantiation is enabled.
   */
  public ProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    // With late instantiation on, the factory is created on first use, so lookup failures surface
    // there as runtime exceptions.
    if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
      getInstanceUncaught(null);
    }
  }

  /**
   * Creates the key factory.
   * 
   * @param purpose
   *          the purpose used to look up the delegation provider.
   */
  protected void getInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException, NoSuchProviderException {
    String nativeId = getKeyFactoryName();
    // Lookup key is the service type plus the name, e.g. "KeyFactory.RSA" for RSAProxyKeyFactory.
    Provider delegationProvider = XSecProvider.getDelegationProvider("KeyFactory." + nativeId, purpose);
    if (delegationProvider != null) {
      try {
        // Runtimes lacking the Provider overload fall back to lookup by provider name, which
        // throws NoSuchProviderException if that name is not registered.
        keyfac_ = KeyFactory.getInstance(nativeId, delegationProvider);
      } catch (NoSuchMethodError e) {
        // legacy Java
        keyfac_ = KeyFactory.getInstance(nativeId, delegationProvider.getName());
      }
    }
    // Reached with a null factory only when no delegation provider was found; a failing delegated
    // lookup throws instead.
    if (keyfac_ == null)
      // ... if not get native ...
      keyfac_ = KeyFactory.getInstance(nativeId);
  }

  /**
   * Creates the key factory if it is <code>null</code>.
   * 
   * @param purpose
   *          the purpose used to look up the delegation provider.
   */
  protected void getInstance(XSecProvider.Purpose purpose) {
    if (keyfac_ != null)
      return;
    try {
      getInstanceUncaught(purpose);
      return;
    } catch (final NoSuchProviderException e) {
      // The anonymous subclass reports the original exception through getCause without passing it
      // to the constructor.
      throw new RuntimeException("Delegation provider not registered, any more.") {
        /**
         * @see java.lang.Throwable#getCause()
         */
        @Override
        public Throwable getCause() {
          return e;
        }
      };
    } catch (final NoSuchAlgorithmException e) {
      // The message is copied from the original exception and may be null.
      throw new RuntimeException(e.getMessage()) {
        /**
         * @see java.lang.Throwable#getCause()
         */
        @Override
        public Throwable getCause() {
          return e;
        }
      };
    }
  }

  /**
   * Gets the key factory name.
   * 
   * @return the key factory name.
   */
  protected abstract String getKeyFactoryName();

  /**
   * @see java.security.KeyFactorySpi#engineGeneratePublic(java.security.spec.KeySpec)
   */
  @Override
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    // Creates the factory on first use when construction deferred it; every engine method does
    // this with a null purpose.
    if (keyfac_ == null) {
      getInstance(null);
    }
    return keyfac_.generatePublic(keySpec);
  }

  /**
   * @see java.security.KeyFactorySpi#engineGeneratePrivate(java.security.spec.KeySpec)
   */
  @Override
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    if (keyfac_ == null) {
      getInstance(null);
    }
    return keyfac_.generatePrivate(keySpec);
  }

  /**
   * @see java.security.KeyFactorySpi#engineGetKeySpec(java.security.Key, java.lang.Class)
   */
  @Override
  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    if (keyfac_ == null) {
      getInstance(null);
    }
    return keyfac_.getKeySpec(key, keySpec);
  }

  /**
   * @see java.security.KeyFactorySpi#engineTranslateKey(java.security.Key)
   */
  @Override
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (keyfac_ == null) {
      getInstance(null);
    }
    return keyfac_.translateKey(key);
  }

}
