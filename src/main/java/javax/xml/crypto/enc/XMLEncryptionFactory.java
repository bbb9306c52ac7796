package javax.xml.crypto.enc;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

/**
 * A factory for creating XML Encryption objects such as {@link EncryptedData}
 * and {@link EncryptedKey}, and for unmarshalling {@link EncryptedType}s.
 */
public abstract class XMLEncryptionFactory {

	/**
	 * The mechanism type of this <code>XMLEncryptionFactory</code>.
	 */
	private String mechanismType;
	/**
	 * The provider that supplied the implementation class, recorded by newFactory.
	 */
	private Provider provider;
	
  /**
   * Default no-args constructor.
   */
  protected XMLEncryptionFactory() {
  }

	/**
	 * Creates a new <code>XMLEncryptionFactory</code> supporting the
	 * specified mechanism type.
	 * 
	 * @param mechanismType The mechanism type of this
	 *            <code>XMLEncryptionFactory</code> (The mechanism type
	 *            identifies the mechanism (algorithm) that is used to
	 *            implement the <code>XMLEncryptionFactory</code>. XML
	 *            Encryption only defines one, "DOM", which identifies the
	 *            <a href="http://www.w3.org/TR/REC-DOM-Level-1/" target="_blank">W3C
	 *            Recommendation for the Document Object Model,
	 *            version 1.0</a>.)
	 * @param provider the provider to use, or
	 *            <code>null</code> to search all installed providers
	 * @throws XMLEncryptionException
	 */
	private static XMLEncryptionFactory newFactory(String mechanismType, Provider provider) throws XMLEncryptionException {
		// Looks up the implementation class name in the provider entries, loads the class, and
		// records the mechanism type and provider on the new instance.
		String className = null;
		// With no provider given, all installed providers are searched in preference order, and
		// the first one with an entry wins.
		Provider providers[] = (provider!=null? new Provider[]{provider} :  Security.getProviders());
		for (int c = 0; c < providers.length; c++) {
			Provider p = (Provider)providers[c];
			String key = "XMLEncryptionFactory." + mechanismType;
			// An alias entry takes precedence over the direct one. For mechanism type "DOM", the
			// keys are "Alg.Alias.XMLEncryptionFactory.DOM" and, if that is absent,
			// "XMLEncryptionFactory.DOM". An alias value "X" redirects to
			// "XMLEncryptionFactory.X".
			String alias = p.getProperty("Alg.Alias." + key);
			// If the alias target has no entry, className stays null and the search moves on to
			// the next provider.
			if (alias != null) className = p.getProperty("XMLEncryptionFactory." + alias);
			else className = p.getProperty(key);
			if (className != null) {
				// The parameter is reassigned so that the matching provider is stored on the
				// factory and named in error messages.
				provider = p;
				break;
			}
		}
		if (className == null) {
			// NoSuchMechanismException is unchecked. It leaves through the public getInstance
			// methods unchanged rather than being wrapped by their catch blocks.
			throw new NoSuchMechanismException("Cannot find " + mechanismType + " mechanism type.");
		}

		try {
			// Loading through the provider's class loader finds classes that only that loader can
			// see. A null loader means the bootstrap loader, so Class.forName with this class's
			// own loader is used instead.
			ClassLoader cl = provider.getClass().getClassLoader();
			Class c = null;
			if (cl != null) c = cl.loadClass(className);
			else c = Class.forName(className);

			// The implementation class needs an accessible no-argument constructor.
			XMLEncryptionFactory dgc = (XMLEncryptionFactory)c.newInstance();
			// These are set after construction, so an implementation's constructor still sees both
			// as null.
			dgc.mechanismType = mechanismType;
			dgc.provider = provider;
			return dgc;
		} 
		catch(ClassCastException cce) {
		  throw new XMLEncryptionException("Class '" + className + "' configured for " +
							  "XMLEncryptionFactory" + " (provider: " + provider.getName()  + ") is not a " + 
							  "XMLEncryptionFactory" + ".",
							  cce);
		} 
		catch(ClassNotFoundException cnfe) {
		  throw new XMLEncryptionException("Class '" + className + "' configured for " +
							  "XMLEncryptionFactory" + " (provider: " + provider.getName() + ") " + 
							  "cannot be found.",
							  cnfe);
		} 
		catch(InstantiationException ie) {
		  throw new XMLEncryptionException("Class '" + className + "' configured for " +
							  "XMLEncryptionFactory" + " (provider: " + provider.getName()  + ") " + 
							  "cannot be instantiated.",
							  ie);
		} 
		catch(IllegalAccessException iae) {
			throw new XMLEncryptionException("Class '" + className + "' configured for " +
                              "XMLEncryptionFactory" + " (provider: " + provider.getName() + ") " + 
                              "cannot be accessed.",
                              iae);
		} 
		catch(SecurityException se) {
			throw new XMLEncryptionException("Class '" + className + "' configured for " +
                              "XMLEncryptionFactory" + " (provider: " + provider.getName() + ") " + 
                              "cannot be accessed.",
                              se);
		}
	}

	/**
	 * Returns an <code>XMLEncryptionFactory</code> that supports
	 * the specified mechanism type. If there is more than one
	 * factory installed that supports the specified mechanism type,
	 * the first one found is returned (a mechanism is the algorithm that is used to implement the
	 * XMLEncryptionFactory).
	 * 
	 * @param mechanismType the mechanism type
	 * @return a new <code>XMLEncryptionFactory</code>
	 * @throws NoSuchMechanismException if no factory
	 *         that supports the specified mechanism is installed
	 * @throws NullPointerException if <code>mechanismType</code> is <code>null</code>
	 */
	public static XMLEncryptionFactory getInstance(String mechanismType) throws NoSuchMechanismException {
		if (mechanismType == null) {
		  throw new NullPointerException("mechanismType cannot be null");
		}
		try {
			// A null provider makes newFactory search all installed providers.
			return newFactory(mechanismType, null);
		} 
		catch (XMLEncryptionException e) {
			throw new NoSuchMechanismException("Cannot find " + mechanismType + " mechanism type.",
			    e);
		}
	}

	/**
	 * Returns an <code>XMLEncryptionFactory</code> that supports
	 * the specified mechanism type, taken from the specified
	 * <code>Provider</code> object. Note that the specified <code>Provider</code> object
	 * does not have to be registered in the provider list.<br>
	 * 
	 * @param mechanismType
	 *            the mechanism type
	 * @param provider
	 *            the <code>Provider</code> object
	 * @return a new <code>XMLEncryptionFactory</code>
	 * @throws NoSuchMechanismException if no factory that supports the specified mechanism is installed
	 * @throws NullPointerException if <code>mechanismType</code> or
	 *            <code>provider</code> is <code>null</code>
	 */
	public static XMLEncryptionFactory getInstance(String mechanismType, Provider provider)
			throws NoSuchMechanismException {
		if (mechanismType == null) {
			throw new NullPointerException("mechanismType cannot be null");
		}
		if (provider == null) {
			throw new NullPointerException("provider cannot be null");
		}
		try {
			return newFactory(mechanismType, provider);
		} 
		catch(XMLEncryptionException e) {
			throw new NoSuchMechanismException("Cannot find "
					+ mechanismType
					+ " mechanism type.", e);
		}
	}

	/**
	 * Returns an <code>XMLEncryptionFactory</code> that supports
	 * the specified mechanism type, taken from the specified provider.
	 * The specified provider must
	 * be registered in the provider list.
	 * 
	 * <P> Note that the list of registered providers may be retrieved using
	 * the {@link java.security.Security#getProviders() Security.getProviders()} method.
	 * 
	 * @param mechanismType the mechanism type
	 * @param provider the name of the provider to use for this
	 *        <code>XMLEncryptionFactory</code>
	 * @return a new <code>XMLEncryptionFactory</code>
	 * @throws NoSuchMechanismException if no implementation of the
	 *         factory for the specified mechanism is installed
	 * @throws NoSuchProviderException if no provider named <code>provider</code> is registered
	 * @throws NullPointerException if <code>mechanismType</code> or
	 *         <code>provider</code> is <code>null</code>
	 */
	public static XMLEncryptionFactory getInstance(String mechanismType, String provider)
			throws NoSuchMechanismException, NoSuchProviderException {
		if (mechanismType == null) {
			throw new NullPointerException("mechanismType cannot be null");
		}
		if (provider == null) {
			throw new NullPointerException("provider cannot be null");
		}
		// Only registered providers can be found by name. An unknown name fails before any
		// mechanism lookup.
		Provider p = Security.getProvider(provider);
		if (p == null) {
		  throw new NoSuchProviderException
			("cannot find provider named " + provider);
		}
		try {
			return newFactory(mechanismType, p);
		} 
		catch(XMLEncryptionException e) {
			throw new NoSuchMechanismException("Cannot find "
					+ mechanismType
					+ " mechanism type.", e);
		}
	}

  /**
   * Bypasses the provider lookup and instantiates a fixed implementation class directly.
   * mechanismType and provider are never set on this instance, so getMechanismType and getProvider
   * return null.
   */
  public static XMLEncryptionFactory getInstance() throws NoSuchMechanismException {
    XMLEncryptionFactory factory = null;
    try {
      // A class that is not an XMLEncryptionFactory fails the cast with an uncaught
      // ClassCastException.
      factory = (XMLEncryptionFactory)Class.forName("iaik.xml.crypto.enc.XMLEncryptionFactory").newInstance();
    }
    catch (ClassNotFoundException e) {
      // Failures surface as unchecked RuntimeException, without the original exception attached as
      // cause.
      throw new RuntimeException("could not find implementation of " +
          "XMLEncryptionFactory");
    }
    catch (InstantiationException e) {
      throw new RuntimeException("Error when instantiating " +
          "XMLEncryptionFactory");
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException("Error when instantiating " +
          "XMLEncryptionFactory");
    }
    
    return factory;
  }
	
	/**
	 * Returns the mechanism type of this <code>XMLEncryptionFactory</code>.
	 * 
	 * @return the mechanism type of this <code>XMLEncryptionFactory</code>
	 */
	public final String getMechanismType() {
		// Null for a factory obtained from the no-argument getInstance.
		return mechanismType;
	}

	/**
	 * Returns the provider of this <code>XMLEncryptionFactory</code>.
	 * 
	 * @return the provider of this <code>XMLEncryptionFactory</code>
	 */
	public final Provider getProvider() {
		return provider;
	}

	/**
	 * Returns an <code>EncryptedData</code> constructed from the
	 * specified parameters.
	 * 
	 * @param toBeEncrypted the content to be encrypted
	 * @param encMethod the EncryptionMethod to use
	 * @param encKeyInfo the KeyInfo to use
	 * @param encProperties the EncryptionProperties to use
	 * @param id the Id to use
	 * @return a new EncryptedData from the parameters
	 */
	public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted, EncryptionMethod encMethod,
			KeyInfo encKeyInfo,	EncryptionProperties encProperties, String id);

	/**
	 * Returns an <code>EncryptedData</code> constructed from the specified
	 * parameters.
	 * 
	 * @param toBeEncrypted the content to be encrypted
	 * @param encMethod the EncryptionMethod to use
	 * @param encKeyInfo the KeyInfo to use
	 * @param encProperties the EncryptionProperties to use
	 * @param id the Id to use
	 * @param cipherReference the CipherReference to use
	 * @return a new EncryptedData from the parameters
	 */
	public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted, EncryptionMethod encMethod,
			KeyInfo encKeyInfo,	EncryptionProperties encProperties, String id, CipherReference cipherReference);

	/**
	 * Returns a constructed DataReference from the
	 * specified parameters. 
	 * @param uri A possibly empty URI.
	 * @param transforms A list of objects of type "Transform" used
	 * to process the data.
	 * @return a new DataReference constructed from the parameters
	 */
	public abstract DataReference newDataReference(String uri, List transforms);

	/**
	 * Returns a constructed KeyReference from the 
	 * specified parameters. 
	 * @param uri the URI
	 * @param transforms A list of objects of type "Transform" used
	 * to process the data.
	 * @return a new KeyReference constructed from the parameters
	 */
	public abstract KeyReference newKeyReference(String uri, List transforms);

	public abstract EncryptionProperty newEncryptionProperty(List content, String target, String id, Map attributes);

	/**
	 * @param properties A list of EncryptionProperty objects.
	 * @param id possibly null. A optional id for this EncryptionProperties.
	 * @return a constructed EncryptionProperties
	 */
	public abstract EncryptionProperties newEncryptionProperties(List properties, String id);

	/**
	 * Create EncryptionMethod from parameters.
	 * 
	 * @param algorithm A encryption algorithm to use for the EncryptionMethod.
	 * Use one of the algorithm URI's supported in XML Encryption.
	 * @param keySize the key size, or <code>null</code> if not applicable.
	 * @param params the parameters for the algorithm, or
	 * <code>null</code> if not applicable. 
	 * @return a constructed EncryptionMethod.
	 * @throws NoSuchAlgorithmException if the requested algorithm
	 *      is not available.
	 * @throws InvalidAlgorithmParameterException if the <code>params</code>
	 *      parameter is inappropriate for the requested algorithm.
	 */
	public abstract EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize,
			EncryptionMethodParameterSpec params) throws
      NoSuchAlgorithmException, InvalidAlgorithmParameterException;

	/**
	 * Returns a constructed CipherReference from the 
	 * specified parameters.
	 * @param referenceType the URI to use. 
	 * @param cipherReferenceTransforms the transforms to be used. 
	 * @return a new CipherReference constructed from the parameters.
	 */
	public abstract CipherReference newCipherReference(String referenceType, List cipherReferenceTransforms);

	/**
	 * @param algorithm The algorithm to use.
	 * @param params Parameters specific to the
	 * canonicalization algorithm (may be <code>null</code>).
	 * @return a constructed CanonicalizationMethod
	 * @throws NoSuchAlgorithmException if the algorithm is not available
	 * @throws InvalidAlgorithmParameterException if the parameters are inappropriate for the algorithm
	 */
	public abstract CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

	/**
	 * Unmarshals an EncryptedType from the given context.
	 * @param context
	 * @return the unmarshalled EncryptedType
	 */
	public abstract EncryptedType unmarshalEncryptedType(XMLDecryptContext context) throws MarshalException;

	public abstract boolean isFeatureSupported(String base);
	
	/**
	 * @param algorithm the key agreement algorithm
     * @param kaNonce the nonce
     * @param originatorKeyInfo originator key information
     * @param recipientKeyInfo recipient key information
     * @param agreementMethodParams the algorithm parameters
	 * @return a new AgreementMethod
	 */
	public abstract AgreementMethod newAgreementMethod(String algorithm, byte[] kaNonce,
        XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo,
        AgreementMethodParameterSpec agreementMethodParams) throws NoSuchAlgorithmException,
        InvalidAlgorithmParameterException;
	
	/**
	 * Builds an EncryptedKey for the given key. The overload below also takes a CipherReference.
	 */
	public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey componentToBeEncrypted,
	    EncryptionMethod encMethod,
	    KeyInfo encKeyInfo,	EncryptionProperties encProperties, List referenceList,
	    String carriedKeyName, String recipient, String id);

	
	public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey componentToBeEncrypted,
	    EncryptionMethod encMethod,
      KeyInfo encKeyInfo, EncryptionProperties encProperties, List referenceList,
      String carriedKeyName, String recipient, String id, CipherReference cipherReference);
}
