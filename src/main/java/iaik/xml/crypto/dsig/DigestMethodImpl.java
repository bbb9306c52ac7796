package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * Digest mechanism implementation backed by a standard
 * <tt>MessageDigest</tt>.
 */
public class DigestMethodImpl extends AlgorithmMethodImpl
		implements DigestMethod
{
    /**
     * The <code>MessageDigest</code> instance backing this digest operation.
     * 
     * @see #calculateDigestValue(InputStream)
     * 
     */
	protected MessageDigest digest_;

	/**
	 * Constructs a new <code>DigestMethodImpl</code> from its algorithm.
     * 
     * @param algorithm  the algorithm to get the <code>MessageDigest</code>
     *   instance for.
     * @param parameterSpec  the parameter specification.
     *   
     * @throws NullPointerException if <code>algorithm</code> is <code>null</code>.
     * @throws NoSuchAlgorithmException if no message digest is available
     *   for the given algorithm.
     * @throws InvalidAlgorithmParameterException if <code>parameterSpec</code>
     *   is of the wrong class.
     */
	public DigestMethodImpl (String algorithm,
	        DigestMethodParameterSpec parameterSpec)
	        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
	    super (algorithm, parameterSpec);

	    // Unless late instantiation is configured, a missing digest algorithm fails here at
	    // construction rather than on first use in calculateDigestValue.
	    if (!XSecProvider.lateAlgorithmInstantiation())
    		getAlgorithmInstanceUncaught (null);
    }
	

	/**
	 * Creates a <code>DigestMethodImpl</code> from a previously marshaled
	 * <code>DigestMethod</code> element.
	 * 
	 * @param context     The marshalling context.
	 * @param domNode     the <code>DigestMethod</code> element.
	 * 
	 * @throws MarshalException if <code>domNode</code> contains invalid
	 *   information.
	 */
	public DigestMethodImpl (DOMCryptoContext context, Node domNode)
	throws MarshalException
	{
        super (domNode);
        
        if (context == null)
            throw new NullPointerException ("Argument 'context' must not be null.");
                    
        unmarshal (context);

        // algorithm_ is still null after unmarshalling when the element carried no algorithm.
        if (algorithm_ == null)
            throw new MarshalException ("The content of element '" +
                    domNode.getLocalName() + "' is not complete.");

        // Same eager instantiation as the other constructor. A failure is rethrown as
        // MarshalException, the type this constructor declares.
        if (!XSecProvider.lateAlgorithmInstantiation())
        {
            try
            {
                getAlgorithmInstanceUncaught (null);
            }
            catch (NoSuchAlgorithmException ex)
            {
                throw new MarshalException (ex);
            }
        }
    }
    
	/*
	 * @see iaik.xml.crypto.dsig.AlgorithmMethodImpl#getAlgorithmInstanceUncaught(iaik.xml.crypto.XSecProvider.Purpose)
	 */
	protected void getAlgorithmInstanceUncaught (final XSecProvider.Purpose purpose)
	throws NoSuchAlgorithmException
	{
	    final String algorithm = algorithm_.toString();
        // The delegation provider is keyed by "MessageDigest.<algorithm>" and by the purpose.
        Provider provider = XSecProvider.getDelegationProvider ("MessageDigest." +
		        algorithm, purpose);
	    
	    if (provider != null)
	    {
	        try 
            {
                // Same fallback as for transform services: NoSuchMethodError leads to a retry by
                // provider name, and an unregistered provider becomes NoSuchAlgorithmException
                // with that cause.
                digest_ = MessageDigest.getInstance (algorithm, provider);
            } catch (NoSuchMethodError ex) 
            {
                final NoSuchProviderException nspe;
                
                try 
                {
                    digest_ = MessageDigest.getInstance (algorithm, provider.getName());
                }
                catch (NoSuchProviderException ex2)
                {
                    nspe = ex2;
                    throw new NoSuchAlgorithmException ("Delegation provider not registered, any more." ) //$NON-NLS-1$
                    {
                        public Throwable getCause()
                        {
                            return nspe;
                        }
                    };                    
                }
            }
	    }
	    
	    // The default lookup runs only while digest_ is null. If no delegation provider is found,
	    // an instance from an earlier call is kept.
	    if (digest_ == null)
	        digest_ = MessageDigest.getInstance (algorithm);
	    
        // Parameters are resolved after the digest instance.
        super.getParamInstanceUncaught (purpose);
	    
        if (params_ != null)
        {
            try
            {
                // spec_ is derived from params_ as a DigestMethodParameterSpec. A conversion
                // failure is reported as NoSuchAlgorithmException with that cause.
                spec_ = params_.getParameterSpec (getParameterSpecClass());
            }
            catch (final InvalidParameterSpecException ex)
            {
                throw new NoSuchAlgorithmException()
                {
                    public Throwable getCause()
                    {
                        return ex;
                    }
                };
            }
            
        }

	}
	
	/*
	 * @see iaik.xml.crypto.dsig.AlgorithmMethodImpl#getParameterSpecClass()
	 */
	protected Class getParameterSpecClass ()
	{
	    return DigestMethodParameterSpec.class;
	}

    /*
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#getLocalName()
     */
    public String getLocalName()
    {
        return "DigestMethod";
    }

    /*
     * @see iaik.xml.crypto.dom.XmldsigDOMStructure#getNamespace()
     */
    public String getNamespace()
    {
        return "http://www.w3.org/2000/09/xmldsig#";
    }
    
    /**
     * Digests the bytes read from the given input stream and returns
     * the computed value.
     * 
     * @param input  the input stream to digest. If this is null, the
     *   digest mechanism is reset and <code>null</code> returned.
     *   
     * @return the digest value, or <code>null</code> if 
     *   <code>input</code> was <code>null</code>.
     *   
     * @throws IOException if an I/O error occurs.
     * 
     * @throws NoSuchAlgorithmRuntimeException if the digest implementation
     *   cannot be instantiated.
     */
	public byte[] calculateDigestValue (InputStream input) throws IOException
    {
        // Here late instantiation happens on first use. A failure becomes an unchecked exception
        // because this method declares only IOException.
        if (digest_ == null)
        {
            try
            {
                getAlgorithmInstance (null);
            }
            catch (NoSuchAlgorithmException ex)
            {
                throw new NoSuchAlgorithmRuntimeException ("Delegation provider " +
                        "not registered, any more.", ex);
            }
        }

        // A null stream only resets the digest state and yields null.
        if (input == null)
        {
            digest_.reset();
            
            return null;
        }
        
        int nRead;
        // read may return fewer bytes than the buffer holds, and only nRead bytes are digested. A
        // 2500-byte stream might arrive as 1024, 1024 and 452 bytes. The stream is read to its end
        // but not closed here.
        byte[] buf = new byte[1024];
    
        while ((nRead = input.read (buf)) != -1)
            digest_.update (buf, 0, nRead);
        
        byte []digestValue = digest_.digest();
            
        digest_.reset();
        
        return digestValue;
    }



}
