/*
 * Computes and checks XML signature values with either a JCA Mac or a Signature engine selected
 * for the algorithm identifier. getAlgorithmInstanceUncaught tries a Mac first, preferring a
 * delegation provider from XSecProvider, and falls back to a Signature only when no Mac is found.
 * At most one of mac_ and signature_ is set, and both sign and verify branch on which one is
 * non-null. The engines are created in the constructors unless late instantiation is enabled, in
 * which case the first sign or verify call creates them. On the HMAC path, checkHmacOutputLength
 * enforces context-configurable limits on the output length before any data is processed.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Mac;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * Implementation of the <code>SignatureMethod</code> interface.
 */
public class SignatureMethodImpl extends AbstractSignatureMethodImpl implements
SignatureMethod
{

  /**
   * Signature engine, used when the algorithm is not available as a
   * <code>Mac</code>.
   */
  protected Signature  signature_;

  /**
   * Mac engine, used when the algorithm is available as a <code>Mac</code>.
   */
  protected Mac        mac_;

  /**
   * Creates a <code>SignatureMethodImpl</code> from a URI and a parameter
   * spec.
   * 
   * @param algorithm
   *          the URI for the signature method algorithm
   * @param spec
   *          the algorithm-specific parameters (can be <code>null</code>)
   */
  public SignatureMethodImpl (String algorithm, SignatureMethodParameterSpec spec)
  throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
  {
    super (algorithm, spec);
    // With late instantiation off, an unknown algorithm fails here with NoSuchAlgorithmException
    // instead of at the first sign or verify call; no purpose is passed.
    if (!XSecProvider.lateAlgorithmInstantiation())
      getAlgorithmInstanceUncaught(null);
  }

  /**
   * Creates a <code>SignatureMethod</code> from a <code>Node</code>.
   * 
   * @param context
   *          the context from which to unmarshal the <code>SignatureMethod</code>
   * @param node
   *          the <code>SignatureMethod</code> node
   */
  public SignatureMethodImpl (DOMCryptoContext context,
      Node node) throws MarshalException
  {
    super (context, node);
    unmarshal (context);
    if (!XSecProvider.lateAlgorithmInstantiation())
      try {
        getAlgorithmInstanceUncaught(null);
      } catch (final NoSuchAlgorithmException ex) {
        // The anonymous subclass exposes the NoSuchAlgorithmException through getCause, because
        // the MarshalException is built without a cause.
        throw new MarshalException () {
          @Override
          public Throwable getCause ()
          {
            return ex;
          }
        };
      }
  }

  @Override
  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose p)
  throws NoSuchAlgorithmException
  {
    // The algorithm identifier string is passed unchanged as the JCA algorithm name, so a provider
    // must know the engine under exactly this name.
    String algo = algorithm_.toString();
    try {
      // A null result means no delegation provider applies for this purpose, and the default
      // provider search further down is used instead.
      Provider provider = XSecProvider.getDelegationProvider("Mac." + algo, p);
      if (provider != null)
        try {
          mac_ = Mac.getInstance(algo, provider);
        } catch (NoSuchMethodError e) {
          try {
            mac_ = Mac.getInstance(algo, provider.getName());
          } catch (final NoSuchProviderException ex) {
            //this would be a very strange situation
            throw new NoSuchAlgorithmException("Mac." + algo + 
            " delegation provider not registered, any more.") {
              @Override
              public Throwable getCause ()
              {
                return ex;
              }
            };
          }
        }
      // mac_ is still null only when no delegation provider was found; a NoSuchAlgorithmException
      // from either lookup moves control to the Signature branch.
      if (mac_ == null)
        mac_ = Mac.getInstance(algo);
    } catch (NoSuchAlgorithmException e) {
      // The same delegation-then-default lookup is repeated for a Signature engine, and mac_ stays
      // null on this path.
      Provider provider = XSecProvider.getDelegationProvider("Signature." + algo, p);
      if (provider != null)
        try {
          signature_ =  Signature.getInstance(algo, provider);
        } catch (NoSuchMethodError ex) {
          try {
            signature_ = Signature.getInstance(algo, provider.getName());
          } catch (final NoSuchProviderException ex2) {
            //this would be a very strange situation
            throw new NoSuchAlgorithmException("Signature." + algo + 
            " delegation provider not registered, any more.") {
              @Override
              public Throwable getCause ()
              {
                return ex2;
              }
            };
          }
        }
      if (signature_ == null)
        signature_ = Signature.getInstance(algo);
    }
    // Parameters are resolved after the engine is chosen. When params_ exists, its spec replaces
    // spec_, including any spec given to the constructor.
    super.getParamInstanceUncaught(p);
    if (params_ != null)
      try {
        spec_ = params_.getParameterSpec(
        SignatureMethodParameterSpec.class);
      } catch (final InvalidParameterSpecException e) {
        throw new NoSuchAlgorithmException() {
          @Override
          public Throwable getCause ()
          {
            return e;
          }
        };
      }
  }

  @Override
  public String getLocalName ()
  {
    return "SignatureMethod";
  }

  @Override
  public String getNamespace ()
  {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * Checks the HMAC output length against a minimum length, against half of
   * the MAC length and for divisibility by 8.
   * 
   * @param sign
   *          is true when this method is called from
   *          <code>calculateSignatureValue</code> and false when called from
   *          <code>validateSignatureValue</code>
   * @return true on success, false on failure (logged instead)
   * @exception XMLSignatureException
   *              if HMAC parameters are not secure and either
   *              <code>sign</code> is true or
   *              context.setProperty("iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify",
   *              Boolean.TRUE) was called
   */
  private boolean checkHmacOutputLength (XMLCryptoContext context, boolean sign)
  throws XMLSignatureException
  {
    //handle non-truncated digest sizes
    int macSizeBits = mac_.getMacLength() * 8,
    minMacOutputLen = macSizeBits,
    macOutputLenBits;
    // Without an HMACParameterSpec, the full MAC length is used as the output length, so the
    // half-length check cannot fail.
    if (spec_ instanceof HMACParameterSpec) {
      macOutputLenBits = ((HMACParameterSpec) spec_).getOutputLength();
    } else
      macOutputLenBits = minMacOutputLen;

    // With a null context, all four settings take their defaults: an 80-bit minimum, the
    // half-length and mod-8 checks on, and no throwing on verify. A property of the wrong type
    // causes a ClassCastException.
    Integer mM = (context != null) ?
       (Integer) context.getProperty("iaik.xml.crypto.dsig.HMAC.minimum.OutputLength") : null;
    Boolean mOnAHL = (context != null) ?
       (Boolean) context.getProperty("iaik.xml.crypto.dsig.HMAC.minimum.HalfLength") : null;
    Boolean mO8 = (context != null) ?
       (Boolean) context.getProperty("iaik.xml.crypto.dsig.HMAC.OutputLength.mod8") : null;
    Boolean mThrow = (context != null) ?
       (Boolean) context.getProperty("iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify") : null;

    int minMacOutputLenBits = (mM != null) ? mM.intValue() : 80;
    boolean halfThan = (mOnAHL != null) ? mOnAHL.booleanValue() : true,
    mod8 = (mO8 != null) ? mO8.booleanValue() : true,
    throwOnVerify = (mThrow != null) ? mThrow.booleanValue() : false;
    boolean tooShort = macOutputLenBits < minMacOutputLenBits;
    // Worked example for a 256-bit MAC: an output length of 128 gives 256/128 = 2.0, which passes;
    // 120 gives about 2.13, which fails. An output length of 0 yields Infinity here, not an
    // exception.
    boolean belowHalf = halfThan && (2.0f < (float) macSizeBits / macOutputLenBits);
    boolean notMod8 = mod8 && (macOutputLenBits % 8 != 0);
    // The error message lists each failed condition as a), b) or c).
    if (tooShort | belowHalf | notMod8)
    {
      String errMsg = "Insecure HMAC: "
      + (tooShort ?
          "\n * a) macOutputLenBits (" +
          macOutputLenBits + ") < minMacOutputLenBits (" +
          minMacOutputLenBits + ")" : "")
          + (belowHalf ? "\n * b) macOutputLenBits (" + macOutputLenBits + ") shorter than half macLenBits(" +
              macSizeBits + ")" : "")
              + (notMod8 ? "\n * c) macOutputLenBits (" + macOutputLenBits + ") is not divisible by 8" : "");
      // Only verification with throwOnVerify off logs the message and returns false; signing
      // always throws.
      if (!throwOnVerify && !sign)
      {
        // When the context supplies no debug writer, the failure is not logged at all.
        final OutputStreamWriter writer = Debug.getOutputStreamWriterFrom (context);
        if (writer != null)
          try {
            writer.write(errMsg);
            writer.flush();
          } catch (IOException e) {
            Debug.topLevelLog("Failed to write to debug output stream. " +
                e.getMessage() + "\n, Could not log: " + errMsg);
          }
        return false;
      }
      throw new XMLSignatureException(errMsg);
    }
    return true;
  }

  public boolean validateSignatureValue (Key validationKey,
      byte[] sigValue, InputStream signedInfo)
  throws XMLSignatureException, IOException
  {
    // The validate context is rooted at the grandparent of this SignatureMethod element, so this
    // element must be attached to a parent that itself has a parent.
    return validateSignatureValue (
        new DOMValidateContext(validationKey, getNode().getParentNode().getParentNode()),
        validationKey, sigValue, signedInfo);
  }

  @Override
  public boolean validateSignatureValue (XMLCryptoContext context,
      Key validationKey, byte[] sigValue, InputStream signedInfo)
  throws XMLSignatureException, IOException
  {
    // With late instantiation, the engines are created on first use with the VERIFY purpose.
    if (this.signature_ == null && this.mac_ == null)
      try {
        this.getAlgorithmInstance(XSecProvider.Purpose.SignaturePurpose.VERIFY);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLSignatureException(e);
      }
    if (this.signature_ != null) {
      // On the verify path, parameters are applied before initVerify.
      if (spec_ != null)
        try {
          signature_.setParameter(spec_);
        } catch (InvalidAlgorithmParameterException e) {
          throw new XMLSignatureException(e);
        }
        try {
          if (!(validationKey instanceof PublicKey))
            throw new InvalidKeyException(
                "Key '" + validationKey + "' is not a valid public key.");
          signature_.initVerify((PublicKey) validationKey);
        } catch (InvalidKeyException e) {
          throw new XMLSignatureException(e);
        }
        try {
          // signedInfo is streamed in 1024-byte chunks, and c is reused to hold the byte count of
          // each read.
          int c = 1024;
          byte[] buf = new byte[c];
          while ((c = signedInfo.read(buf)) != -1)
            signature_.update(buf, 0, c);
          return signature_.verify(sigValue);
        } catch (SignatureException e) {
          throw new XMLSignatureException(e);
        }
    } else {
      {
        // legacy mode: floor the HMAC output length to a multiple of 8
        Boolean v = (Boolean)
        context.getProperty("iaik.xml.crypto.dsig.HMAC.legacy.OutputLength.floored");
        // In legacy mode, the output length is rounded down to a multiple of 8. For example, 100
        // has a remainder of 4 and becomes 96. The new spec is kept in spec_, so later calls see
        // 96. context must be non-null on this path.
        if (v != null && v.booleanValue() && spec_ instanceof HMACParameterSpec)
        {
          int outLen = ((HMACParameterSpec) spec_).getOutputLength();
          int remainder = outLen % 8;
          if (remainder != 0)
            spec_ = new HMACParameterSpec(outLen - remainder);
        }
      }
      try {
        // The Mac is initialised with spec_ before the length check, which reads mac_ and spec_.
        mac_.init(validationKey, spec_);
      } catch (InvalidKeyException e) {
        throw new XMLSignatureException(e);
      } catch (InvalidAlgorithmParameterException e) {
        throw new XMLSignatureException(e);
      }

      // On a failed check, the Mac is reset and false is returned without reading signedInfo.
      if (!checkHmacOutputLength (context, false)) {
        mac_.reset();
        return false;
      }
      int c = 1024;
      byte[] buf = new byte[c];
      while ((c = signedInfo.read(buf)) != -1)
        mac_.update(buf, 0, c);

      buf = mac_.doFinal();
      mac_.reset();
      // The whole computed value is compared with sigValue, so a length difference also yields
      // false.
      return MessageDigest.isEqual(buf, sigValue);
    }
  }

  public byte[] calculateSignatureValue (
      Key signingKey, InputStream signedInfo)
  throws XMLSignatureException, IOException
  {
    // With a null context, the HMAC checks use their default limits.
    return calculateSignatureValue (null, signingKey, signedInfo);
  }

  @Override
  public byte[] calculateSignatureValue (XMLCryptoContext context,
      Key signingKey, InputStream signedInfo)
  throws XMLSignatureException, IOException {

    // With late instantiation, the engines are created on first use with the SIGN purpose.
    if (this.signature_ == null && this.mac_ == null)
      try {
        this.getAlgorithmInstance(XSecProvider.Purpose.SignaturePurpose.SIGN);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLSignatureException(e);
      }
    if (this.signature_ != null) {
      try {
        // Only a PrivateKey is accepted; any other key is reported as an InvalidKeyException
        // wrapped in an XMLSignatureException.
        if (!(signingKey instanceof PrivateKey))
          throw new InvalidKeyException(
              "Key '" + signingKey + "' is not a valid private key.");
        signature_.initSign((PrivateKey) signingKey);
      } catch (InvalidKeyException e) {
        throw new XMLSignatureException(e);
      }

      try {
        // Unlike verification, parameters are applied here after initSign.
        if (spec_ != null)
          try {
            signature_.setParameter(spec_);
          } catch (InvalidAlgorithmParameterException e) {
            throw new XMLSignatureException(e);
          }

          int count = 1024;
          byte[] buf = new byte[count];
          while ((count = signedInfo.read(buf)) != -1)
            signature_.update(buf, 0, count);
          return signature_.sign();
      } catch (SignatureException e) {
        throw new XMLSignatureException(e);
      }
    } else {

      try {
        mac_.init(signingKey, spec_);
      } catch (InvalidKeyException e) {
        throw new XMLSignatureException(e);
      } catch (InvalidAlgorithmParameterException e) {
        throw new XMLSignatureException(e);
      }
      try {
        // With sign set to true, an insecure configuration always throws. The finally block resets
        // the Mac in both outcomes, and a reset keeps the key from init, so the updates below
        // still use it.
        checkHmacOutputLength (context, true);
      } catch (final XMLSignatureException e) {
        throw e;
      } finally {
        mac_.reset();
      }
      int count = 1024;
      byte[] buf = new byte[count];
      while ((count = signedInfo.read(buf)) != -1)
        mac_.update(buf, 0, count);

      buf = mac_.doFinal();
      mac_.reset();

      return buf;
    }
  }

  @Override
  protected Class getParameterSpecClass ()
  {
    return SignatureMethodParameterSpec.class;
  }
}
