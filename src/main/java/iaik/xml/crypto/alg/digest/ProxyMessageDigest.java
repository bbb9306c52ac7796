package iaik.xml.crypto.alg.digest;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * Forwards every SPI call to a MessageDigest taken from the delegation provider when one is found,
 * else from the default provider lookup.
 */
public abstract class ProxyMessageDigest extends MessageDigestSpi {

  /**
   * Holds the digester.
   */
  protected MessageDigest digest_;

  /**
   * Creates the instance; the digest is created right away unless late
   * instantiation is enabled.
   */
  protected ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    // With late instantiation on, the digest is created on first use, so lookup failures surface
    // there as runtime exceptions instead of from this constructor.
    if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
      getInstanceUncaught(null);
    }
  }

  /**
   * Creates the digest.
   * 
   * @param purpose
   *          the purpose used to look up the delegation provider.
   */
  protected void getInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException, NoSuchProviderException {
    String nativeId = getMessageDigestName();
    // Lookup key is the service type plus the name, e.g. "MessageDigest.SHA256" for
    // SHA256ProxyMessageDigest.
    Provider delegationProvider = XSecProvider.getDelegationProvider("MessageDigest." + nativeId, purpose);
    if (delegationProvider != null) {
      try {
        // Runtimes lacking the Provider overload fall back to lookup by provider name, which
        // throws NoSuchProviderException if that name is not registered.
        digest_ = MessageDigest.getInstance(nativeId, delegationProvider);
      } catch (NoSuchMethodError e) {
        // legacy Java
        digest_ = MessageDigest.getInstance(nativeId, delegationProvider.getName());
      }
    }
    // Reached with a null digest only when no delegation provider was found; a failing delegated
    // lookup throws instead of falling back here.
    if (digest_ == null)
      // ... if not get native ...
      digest_ = MessageDigest.getInstance(nativeId);
  }

  /**
   * Creates the digest if it is <code>null</code>.
   * 
   * @param purpose
   *          the purpose used to look up the delegation provider.
   */
  protected void getInstance(XSecProvider.Purpose purpose) {
    if (digest_ != null)
      return;
    // Wraps the checked lookup failures because the engine methods cannot declare them.
    try {
      getInstanceUncaught(purpose);
      return;
    } catch (NoSuchProviderException e) {
      throw new NoSuchAlgorithmRuntimeException("Delegation provider not registered, any more.", e);
    } catch (NoSuchAlgorithmException e) {
      throw new NoSuchAlgorithmRuntimeException("Delegation provider not registered, any more.", e);
    }
  }

  /**
   * Gets the message digest name.
   * 
   * @return the message digest name.
   */
  protected abstract String getMessageDigestName();

  /**
   * @see java.security.MessageDigestSpi#engineDigest()
   */
  @Override
  protected byte[] engineDigest() {
    // Creates the digest on first use when construction deferred it; every engine method does
    // this, always passing a null purpose.
    if (digest_ == null) {
      getInstance(null);
    }
    return digest_.digest();
  }

  /**
   * @see java.security.MessageDigestSpi#engineReset()
   */
  @Override
  protected void engineReset() {
    if (digest_ == null) {
      getInstance(null);
    }
    digest_.reset();
  }

  /**
   * @see java.security.MessageDigestSpi#engineUpdate(byte)
   */
  @Override
  protected void engineUpdate(byte b) {
    if (digest_ == null) {
      getInstance(null);
    }
    digest_.update(b);
  }

  /**
   * @see java.security.MessageDigestSpi#engineUpdate(byte[],int,int)
   */
  @Override
  protected void engineUpdate(byte[] b, int offset, int length) {
    if (digest_ == null) {
      getInstance(null);
    }
    digest_.update(b, offset, length);
  }
  
  /**
   * @see java.security.MessageDigestSpi#engineUpdate(java.nio.ByteBuffer)
   */
  @Override
  protected void engineUpdate(ByteBuffer input) {
    if (digest_ == null) {
      getInstance(null);
    }
    digest_.update(input);
  }

  
  /**
   * @see java.security.MessageDigestSpi#engineDigest(byte[],int,int)
   */
  @Override
  protected int engineDigest(byte[] buf, int offset, int len)
      throws DigestException {
    if (digest_ == null) {
      getInstance(null);
    }
    return digest_.digest(buf, offset, len);

  }
  
  /**
   * @see java.security.MessageDigestSpi#engineGetDigestLength()
   */
  @Override
  protected int engineGetDigestLength() {
    if (digest_ == null) {
      getInstance(null);
    }
    return digest_.getDigestLength();
  }

}
