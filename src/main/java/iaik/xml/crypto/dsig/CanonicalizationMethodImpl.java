package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * Generic canonicalization method implementation, backed by a
 * corresponding <code>TransformService</code>.
 */
public class CanonicalizationMethodImpl extends TransformImpl
		implements CanonicalizationMethod
{
	
	/**
	 * Algorithm URI of inclusive Canonical XML 1.1. The comments variant is the same URI with the
	 * fragment #WithComments appended.
	 */
	public static final String C14n11_INCLUSIVE = "http://www.w3.org/2006/12/xml-c14n11";
	public static final String C14n11_INCLUSIVE_WITH_COMMENTS = C14n11_INCLUSIVE + "#WithComments";
		
	
    /**
     * Constructs a new <code>CanonicalizationMethodImpl</code>.
     * 
     * @param algorithm  the algorithm the canonicalization is based on.
     * @param params  the parameter specification.
     * @param provider  the provider to instantiate the algorithm from.
     *   May be <code>null</code> for loading an implementation from the
     *   default provider.
     * 
     * @throws NullPointerException if <code>algorithm</code> is <code>null</code>.
     * @throws NoSuchAlgorithmException if no such algorithm is supported by
     *   <code>provider</code> or the default provider.
     * @throws InvalidAlgorithmParameterException if <code>params</code> is
     *   of the wrong class.
     */
    public CanonicalizationMethodImpl (String algorithm,
            final TransformParameterSpec params, Provider provider)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        // Checked before URI parsing so that a null algorithm gives the documented
        // NullPointerException.
        if (algorithm == null)
            throw new NullPointerException ("Argument 'algorithm' must not" +
                    " be null.");
        
        try
        {
            algorithm_ = new URI (algorithm);
        }
        catch (URIException ex)
        {
            // A malformed URI is reported as NoSuchAlgorithmException, so callers get one
            // exception type for any algorithm that cannot be used.
            throw new NoSuchAlgorithmException ("Algorithm URI '" + algorithm
                    + "' is not RFC 2396 compliant.");
        }
        
        // With no explicit provider, a delegation provider registered under
        // "TransformService.<uri>" is tried. If none is found, the default lookup in the else
        // branch is used.
        if (provider == null)
            provider = XSecProvider.getDelegationProvider (
                    "TransformService." + algorithm_.toString(), null);
        
        if (provider != null)
        {
            try
            {
                // If the runtime's TransformService lacks the Provider-object overload, the call
                // raises NoSuchMethodError. In that case the lookup is retried by provider name,
                // which works only if the provider is registered.
                service_ = TransformService.getInstance (algorithm_.toString(),
                        "DOM", provider);
            } catch (NoSuchMethodError ex) 
            {
                final NoSuchProviderException nspe;
                
                try 
                {
                    service_ = TransformService.getInstance (algorithm_.toString(), "DOM",
                            provider.getName()); 
                }
                catch (NoSuchProviderException ex2)
                {
                    // The NoSuchProviderException is exposed as the cause of a
                    // NoSuchAlgorithmException, so the constructor keeps its declared exception
                    // types.
                    nspe = ex2;
                    throw new NoSuchAlgorithmException()
                    {
                        public Throwable getCause()
                        {
                            return nspe;
                        }
                    };                        
                }
            }
        }
        else
            service_ = TransformService.getInstance (algorithm_.toString(),
                    "DOM");
        
        // Every branch above assigns service_ before this point. A params object of the wrong
        // class makes init throw InvalidAlgorithmParameterException.
        service_.init (params);
        
    }
    
    /**
     * Constructs a new <code>CanonicalizationMethodImpl</code> using the
     * <code>TransformService</code> of the default provider for the given
     * algorithm.
     * 
     * @param algorithm  the algorithm to get the <code>TransformService</code>
     *   instance for.
     * @param params  the parameter specification.
     * 
     * @throws NullPointerException if <code>algorithm</code> is <code>null</code>.
     * @throws NoSuchAlgorithmException if no transform service is registered
     *   for the given algorithm.
     * @throws InvalidAlgorithmParameterException if <code>params</code>
     *   is of the wrong class.
     */
    public CanonicalizationMethodImpl (String algorithm,
            final TransformParameterSpec params) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException
    {
        // A null provider selects the delegation or default provider lookup.
        this (algorithm, params, null);
    }

    /**
     * Creates a <code>CanonicalizationMethodImpl</code> from a previously
     * marshaled <code>CanonicalizationMethod</code> element.
     * 
     * @param algorithmUri   The URI of the canonicalization algorithm that is
     *   to be instantiated. Must match the content of ds:CanonicalizationMethod/@Algorithm.
     * @param baseStructure  the marshaled <code>ds:CanonicalizationMethod</code> element.
     * 
     * @throws NoSuchAlgorithmException if the transform service found for
     *   <code>baseStructure</code> is not a canonicalization method.
     * @throws InvalidAlgorithmParameterException if <code>baseStructure</code>
     *   contains invalid information.
     */
    public CanonicalizationMethodImpl (String algorithmUri, DOMStructure baseStructure)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        super (algorithmUri, baseStructure);
        
        // A service found for the URI that does not also implement CanonicalizationMethod is
        // rejected. This object is therefore only backed by a canonicalization service.
        if (!(service_ instanceof CanonicalizationMethod))
            throw new NoSuchAlgorithmException ("Cannot find algorithm '" +
                    algorithm_.toString() + "' for mechanism type 'DOM'." );
    }

    /**
     * Constructs a new <code>CanonicalizationMethodImpl</code> from an
     * <code>ds:CanonicalizationMethod</code> element.
     * 
     * @param context  the context of the unmarshalling.
     * @param baseNode  the <code>ds:CanonicalizationMethod</code> element.
     * 
     * @throws MarshalException if <code>baseNode</code> contains invalid
     *   information.
     */
    public CanonicalizationMethodImpl (final DOMCryptoContext context,
            Node baseNode) throws MarshalException
    {
        // Java requires the super call first, so the null check on context comes after it.
        super (baseNode);

        if (context == null)
            throw new NullPointerException ("Argument 'context' must " +
                    "not be null");

        // algorithm_ is read after this call, so unmarshalling must finish before the provider
        // lookup.
        unmarshal (context);

        try
        {
            // This path has no explicit provider. Only a delegation provider or the default lookup
            // is used.
            Provider provider = XSecProvider.getDelegationProvider (
                    "TransformService." + algorithm_.toString(), null);
            
            if (provider != null)
            {
                try
                {
                    service_ = TransformService.getInstance (algorithm_.toString(),
                            "DOM", provider);
                } catch (NoSuchMethodError ex) 
                {
                    final NoSuchProviderException nspe;
                    
                    try 
                    {
                        service_ = TransformService.getInstance (algorithm_.toString(), "DOM",
                                provider.getName()); 
                    }
                    catch (NoSuchProviderException ex2)
                    {
                        nspe = ex2;
                        throw new NoSuchAlgorithmException()
                        {
                            public Throwable getCause()
                            {
                                return nspe;
                            }
                        };                        
                    }
                }
            }
            else
                service_ = TransformService.getInstance (algorithm_.toString(),
                        "DOM");
            
            if (!(service_ instanceof CanonicalizationMethod))
                throw new NoSuchAlgorithmException ("Cannot find algorithm '" +
                        algorithm_.toString() + "' for mechanism type 'DOM'." );
            
            // The service is initialised from this unmarshalled structure and the context, not
            // from a parameter spec.
            service_.init (this, context);
        }
        catch (final NoSuchAlgorithmException ex)
        {
            // Both checked exceptions are rethrown as MarshalException, the only checked exception
            // this constructor declares, with the original as the cause.
            throw new MarshalException (ex)
            {
                public Throwable getCause ()
                {
                    return ex;
                }
            };
        }
        catch (final InvalidAlgorithmParameterException ex)
        {
            throw new MarshalException (ex)
            {
                public Throwable getCause ()
                {
                    return ex;
                }
            };
        }
    }

    /**
     * Local name used for the marshaled element.
     */
    public String getLocalName ()
    {
        return "CanonicalizationMethod";        
    }
  
}
