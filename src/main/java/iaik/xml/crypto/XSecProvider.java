package iaik.xml.crypto;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.alg.NoSuchAlgorithmWithCauseException;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.dsig.XMLSignatureProcessingHook;
import iaik.xml.crypto.utils.URIDereferencerImpl;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.xml.crypto.URIDereferencer;

/**
 * JCA provider of the IAIK XML Security Toolkit. It registers the DOM based signature, key info and encryption factories
 * together with the transform, digest, signature, MAC, cipher and key factory implementations for the XML Signature and
 * XML Encryption algorithm URIs. Algorithms can be delegated to other providers per context class loader.
 *
 * @see javax.xml.crypto.dsig.SignatureMethod
 * @see javax.xml.crypto.dsig.TransformService
 */
public class XSecProvider extends Provider {

    /**
     * Name of this provider.
     */
    public static final String NAME = "XSECT";
    private static final double version;
    private static final long serialVersionUID = 792297497718779359L;

    static {
        try {
            String prop_src = "iaikXSECT_config.properties";
            // A missing resource makes getResourceAsStream return null, so load throws; the catch
            // below handles that like any other failure.
            InputStream is = XSecProvider.class.getClassLoader().getResourceAsStream(prop_src);

            Properties prop = new Properties();
            prop.load(is);

            // These asserts only run with assertions enabled. Without them a missing key fails as
            // an exception in the parsing below, which the catch also handles.
            assert(prop.containsKey("version"));
            assert(prop.containsKey("build_profile"));

            // The version must parse as a double once "-SNAPSHOT" is dropped. "1.0-SNAPSHOT"
            // becomes 1.0, while a three-part value such as "1.0.1" throws NumberFormatException
            // and fails class initialization.
            String v = prop.getProperty("version").replace("-SNAPSHOT", "");
            version = Double.parseDouble(v);

            /* parse the build profile
             - 1 evaluation version
             - 2 MOA build
             */
            int id = Integer.parseInt(prop.getProperty("build_profile"));
            // Any build_profile other than 1 or 2 prints no banner.
            if(id == 1) {
                System.err.println("*****************************************************************************\n" +
                        "***          Welcome to the IAIK XML Security Toolkit (XSECT)             ***\n" +
                        "***                                                                       ***\n" +
                        "*** This version of  XSECT  is licensed for educational and research use  ***\n" +
                        "*** and evaluation only.  Commercial use of this software is prohibited.  ***\n" +
                        "*** For more details please see https://vendor.example/products/.         ***\n" +
                        "*** This message  does not appear in the registered  commercial version.  ***\n" +
                        "*****************************************************************************\n");
            } else if(id == 2) {
                System.err.println("*****************************************************************************\n" +
                        "***          Welcome to the IAIK XML Security Toolkit (XSECT)             ***\n" +
                        "***                                                                       ***\n" +
                        "*** This version of  XSECT  and all included IAIK basic crypto libraries  ***\n" +
                        "*** is licensed for use within the MOA  context only.  Any other use of   ***\n" +
                        "*** of this software is prohibited.                                       ***\n" +
                        "*** For more details please see https://vendor.example/products/.         ***\n" +
                        "*****************************************************************************\n");
            }
        } catch(Throwable ex) {
            System.err.println("CANNOT READ META INFORMATION - if you bought the library legally, contact support.");
            System.err.println("CANNOT READ META INFORMATION - if not please do so");
            // Every failure, including a missing or malformed properties file, is rethrown as an
            // Error. The class then fails to initialize and no provider can be constructed, since
            // version is never assigned.
            throw new Error(ex);
        }
    }

    /**
     * Name of the supported mechanism.
     */
    public final static String DOM = "DOM";

    /**
     * Provider name indicating that the first provider found is used as delegate.
     */
    public final static String FirstProviderFound = "";

    /**
     * Marker provider indicating that the first provider found is used as delegate.
     */
    public final static Provider PFirstProviderFound = new Provider(FirstProviderFound, 0, null) {
    };

    /**
     * Delegation settings are kept per context class loader of the calling thread, so threads with
     * different context loaders never see each other's settings. Being a WeakHashMap, a loader's
     * entry goes away once the loader is collected.
     */
    private static final Map loaderSettings = new WeakHashMap();
    private static boolean optionalClassLoadingEnabled = true;
    /**
     * IAIK provider of basic crypto algorithms.
     */
    private static  Provider iaikProvider = null;
    private URIDereferencer uriDereferencer;
    private static XSecProvider instance = null;

    private static ClassForNameHook classForNameHook = null;

    private static SysPropertyHook sysPropertyHook = null;

    /*
     * Whether the JDK internal Xerces/Xalan implementations are used.
     */
    private static Boolean jdkXercesXalan = null;

    /**
     * Instantiates XSecProvider and registers its services.
     */
    public XSecProvider() {
        // version must already be set by the static block, since the superclass constructor takes
        // it.
        super(NAME, version,
                "IAIK XML Security Toolkit " + version +
                        ", supported mechanism: " + DOM);
        // Each construction overwrites the shared instance, so getInstance returns the most
        // recently built provider, which need not be the one registered with Security.
        instance = this;
        init();
    }

    /**
     * Returns null when nothing has been configured for the current context class loader.
     */
    private static DelegationSettings getContextSettings() {
        ClassLoader currentThreadLoader = Thread.currentThread().getContextClassLoader();

        return (DelegationSettings)loaderSettings.get(currentThreadLoader);
    }

    /**
     * Replaces any settings already stored for the current context class loader with an empty set.
     */
    private static DelegationSettings createContextSettings() {
        ClassLoader currentThreadLoader = Thread.currentThread().getContextClassLoader();
        DelegationSettings settings = new DelegationSettings();

        loaderSettings.put(currentThreadLoader, settings);
        return settings;
    }

    /**
     * Register this provider with the current security provider. Position the XSecProvider directly before XMLDSig, however if
     * XMLDSig is not registered the XSecProvider will be registered as the last provider
     *
     * @param verbose if true print names of registered providers and additional information.
     */
    public static void addAsProvider(boolean verbose) {

        // This is a lexicographic string comparison: "1.8.0" and "17" both compare as >= "1.4",
        // while "1.3.1" does not.
        boolean is_jdk14 = (getSysProperty("java.version").compareTo("1.4") >= 0);

        addAsProvider(verbose, is_jdk14);
    }

    /**
     * Register this provider with the current security provider. Position the XSecProvider directly before XMLDSig, however if
     * XMLDSig is not registered the XSecProvider will be registered as the last provider
     *
     * @param verbose if true print names of registered providers and additional information.
     * @param isComplientJDK14 if true the IAIK provider is added with {@code IAIK.addAsProvider}, otherwise the registration depends on the Java version
     */
    public static void addAsProvider(boolean verbose, boolean isComplientJDK14) {
        // A new instance is built even if XSecProvider is already registered. Security then
        // refuses the duplicate name and the reported position is -1, yet getInstance now returns
        // this new object.
        Provider newProvider =  new XSecProvider();

        int position=-1;

        Provider xmlDsigProvider = Security.getProvider("XMLDSig");
        // Without XMLDSig the provider is appended at the end of the list.
        if (xmlDsigProvider == null) {
            position = Security.addProvider(newProvider);
        }  else {
            Provider[] providers = Security.getProviders();
            int i=0;

            for (;  i< providers.length; i++)
                    if (providers[i].equals(xmlDsigProvider))
                            break;

            // providers is zero-based while insertProviderAt is one-based, so i + 1 is the slot
            // XMLDSig holds now. This provider takes that slot and XMLDSig shifts down by one.
            // insertProviderAt returns -1 if a provider of this name is already installed.
            position = Security.insertProviderAt(newProvider, i+1);
            if (verbose)
                    System.out.println("Provider "+ xmlDsigProvider.getName() +" moved to position "+(position+1));
        }

        if (verbose) {
            System.out.println("Provider "+newProvider.getName()+" registered at position "+position);
        }

        if (isComplientJDK14) {
            // Throwable is caught so that a linkage error from IAIK classes absent from the class
            // path is reported instead of propagating. On failure iaikProvider is not updated.
            try {
                IAIK.addAsProvider(verbose);
                iaikProvider = IAIK.getInstance();
            } catch (Throwable t) {
                System.out.println("iaik.security.provider.IAIK not found, trying without. Don't expect this to work.");
                t.printStackTrace();
            }
        } else {
            String version_number = getSysProperty("java.version");

            // Only versions from "1.3" up to but excluding "1.4" take this path. All others,
            // including those >= "1.4" when isComplientJDK14 is false, go to the last branch.
            if (version_number.compareTo("1.3") >= 0 && version_number.compareTo("1.4") < 0) {
                // JDK1.3 work around.
                try {
                     iaikProvider = IAIK.getInstance();
                } catch (Throwable t) {
                    System.out.println("iaik.security.provider.IAIK not found, trying without. Don't expect this to work.");
                    t.printStackTrace();
                    // Returning here leaves this provider registered without IAIK.
                    return;
                }
                System.out.println("JDK 1.3 work around: adding IAIK as last provider.");
                // IAIK is appended last, the cipher and the HMAC are fetched, and only then is
                // IAIK moved to position 1. Exceptions from the fetches are printed and do not
                // stop the move.
                Security.addProvider(iaikProvider);
                System.out.println("JDK 1.3 work around: Instantiating DES cipher");
                try {
                    Cipher.getInstance("DES/CBC/PKCS5Padding", iaikProvider.getName());
                    // This fetches this provider's HMAC-SHA1 Mac by its URI, which needs the Mac
                    // entry that init registered.
                    Mac.getInstance("http://www.w3.org/2000/09/xmldsig#hmac-sha1", newProvider.getName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                System.out.println("JDK 1.3 work around: removing IAIK from last place and adding it as first provider");
                Security.removeProvider(iaikProvider.getName());
                Security.insertProviderAt(iaikProvider, 1);

                if (verbose) {
                    System.out.println("adding Provider IAIK...\n");

                    System.out.println("Java version number: " + version_number);
                    System.out.println("Java compiler: " + getSysProperty("java.compiler") );
                    System.out.println("Java vendor-specific string: " + getSysProperty("java.vendor"));
                    System.out.println("Java vendor URL: " + getSysProperty("java.vendor.url"));
                    System.out.println("Java installation directory: " + getSysProperty("java.home"));
                    System.out.println("Java class format version number: " + getSysProperty("java.class.version"));
                    System.out.println("Java class path: " + getSysProperty("java.class.path"));
                    System.out.println("Operating system name: " + getSysProperty("os.name"));
                    System.out.println("Operating system architecture: " + getSysProperty("os.arch"));
                    System.out.println("Operating system version: " + getSysProperty("os.version"));

                    System.out.println();
                    System.out.println("Installed security providers providers:\n");
                    Provider p[] = Security.getProviders();
                    for (int i = 0; i < p.length; i++) {
                        Provider provider = p[i];
                        System.out.println("Provider " + (i + 1) + ": " + provider.getName() + " version: "
                                + provider.getVersion());
                    }
                }
            } else {
                // IAIK 3.1 or higher is inserted directly at the first position
                // in the list of providers.
                if (IAIK.version >= 3.1) {
                    Security.insertProviderAt(IAIK.getInstance(), 1);
                } else {
                    IAIK.addAsProvider(verbose);
                }

                // iaikProvider is set only if getInstance succeeds, even though the registration
                // above may already have happened.
                try {
                    iaikProvider = IAIK.getInstance();
                } catch (Throwable t) {
                    System.out.println("iaik.security.provider.IAIK not found, trying without. Don't expect this to work.");
                    t.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Return a boolean if we wish to prefer IAIK cryptographic primitives over other JCA providers.
     *
     * @return a boolean indicating if this is the case.
     */
    public static boolean preferIAIKoverJCA() {
        // The property is read on every call, so a change takes effect for later lookups. Unset
        // means true; only "true" in any case enables it, and any other value such as "yes" means
        // false.
        String useIAIK = getSysProperty
                ("iaik.xml.crypto.XSecProvider.preferIAIKoverJCA", "true");
        return useIAIK.equalsIgnoreCase("true");
    }

    /**
     * Returns true if late algorithm instantiation is enabled.
     *
     * @return boolean if algorithm instantiation is late
     */
    public static boolean lateAlgorithmInstantiation() {
        // Unset means true; any value other than "true" (ignoring case) disables it.
        String lateAlgorithmInstantiation = getSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmInstantiation", "true");
        return lateAlgorithmInstantiation.equalsIgnoreCase("true");
    }

    public static boolean lateAlgorithmProxyInstantiation() {
        // Unlike the two settings above, this one defaults to false.
        String lateAlgorithmInstantiation = getSysProperty("iaik.xml.crypto.XSecProvider.lateAlgorithmProxyInstantiation", "false");
        return lateAlgorithmInstantiation.equalsIgnoreCase("true");
    }

    /**
     * Retrieve the delegation provider or <code>null</code>, if the algorithm has no particular delegate.
     *
     * @param urn             algorithm URN
     * @param purpose         the purpose the algorithm should be delegated for, which may be <code>null</code>
     * @return the delegation provider for <code>urn</code> or <code>null</code>, if non has been set.
     */
    public static Provider getDelegationProvider(String urn, Purpose purpose) throws NoSuchAlgorithmException {
        // Lookup order is: first the settings of the current context class loader, then this
        // provider's own implementations, then the IAIK provider if preferred. A null result means
        // no delegate applies.
        Map settings = getContextSettings();

        // A urn mapped to a null name (stored via FirstProviderFound) matches none of the branches
        // below and falls through to the defaults.
        if (settings != null && settings.containsKey(urn)) {
            Object value = settings.get(urn);
            if (value instanceof Provider) {
                return (Provider)value;
            }

            if (value instanceof String) {
                String providerName = (String)value;
                Provider provider = Security.getProvider(providerName);

                // A configured name of a provider not installed in Security is an error, not a
                // fallback to the defaults.
                if (provider == null) {
                    throw new NoSuchAlgorithmWithCauseException(urn, new NoSuchProviderException("Provider Name: "+providerName));
                }
                return provider;
            }

            if (value instanceof PurposeProviderMap) {
                Map providerMap = (Map)value;
                // A purpose without an entry of its own takes the entry stored for any purpose
                // (null). A null entry falls through to the defaults below.
                value = providerMap.containsKey(purpose) ? providerMap.get(purpose) : providerMap.get(null);

                if (value instanceof Provider) {
                    return (Provider)value;
                }
                if (value != null) {
                    String providerName = value.toString();
                    Provider provider = Security.getProvider(providerName);
                    if (provider == null) {
                        throw new NoSuchAlgorithmWithCauseException(urn, new NoSuchProviderException("Provider Name: "+providerName));
                    }
                    return provider;
                }
            }
        }

        if (providerClassNames.containsKey(urn) ||
            providerClassNames.containsKey("Alg.Alias."+urn)) {
            // the current provider is our implementation, use it
            return getInstance();
        }

        // This is only consulted once addAsProvider has captured IAIK. containsKey checks IAIK's
        // own property table for urn.
        if (preferIAIKoverJCA() && iaikProvider != null) {
            if (iaikProvider.containsKey(urn)) {
                return iaikProvider;
            }
        }
        return null;
    }

    /**
     * Retrieve the name of the delegation provider set for <code>urn</code> or <code>null</code>, if no delegate provider
     * has been set.
     *
     * @param urn             algorithm URN whose delegate is requested
     * @return the name of the delegation provider or <code>null</code>, if non has been set.
     */
    public static String getDelegationProvider(String urn) throws NoSuchAlgorithmException{
        // A null purpose selects the any-purpose entry of a purpose map.
        Provider provider = getDelegationProvider(urn, null);
        return (provider != null) ? provider.getName() : null;
    }

    /**
     *
     * @param urn              algorithm URN
     * @param providerName     name of provider that is registered to be used as the delegate to fulfill requests of algorithms named by <code>urn</code>. If providerName is <code>null</code> the setting for <code>urn</code> is removed, if it exists. Setting the delegation provider to <code>XSecProvider.FirstProviderFound</code> (i.e. the empty string) stores no particular provider name for <code>urn</code>.
     */
    public static void setDelegationProvider(String urn, String providerName) {
        // A null providerName removes the urn. FirstProviderFound stores a null name, which
        // getDelegationProvider treats as "no particular delegate" and answers from the defaults.
        DelegationSettings settings = getContextSettings();

        if (settings != null) {
            if (providerName == null) {
                settings.remove(urn);
            } else if (providerName == FirstProviderFound) {
                settings.putProviderName(urn, (String)null);
            } else {
                settings.putProviderName(urn, providerName);
            }
        } else {
            // create a new delegation settings sets

            settings = createContextSettings();
            settings.putProviderName(urn, (providerName == FirstProviderFound) ? null : providerName);
        }
    }

    /**
     *
     * @param urn              algorithm URN
     * @param provider         provider that is registered to be used as the delegate to fulfill requests of algorithms named by <code>urn</code>. If provider is <code>null</code> the setting for <code>urn</code> and <code>purpose</code> is removed, if it exists. Setting the delegation provider to <code>XSecProvider.PFirstProviderFound</code> stores no particular provider for the purpose.
     * @param purpose          the purpose the algorithm should be delegated for, which may be <code>null</code> to delegate for any purpose.
     */
    public static void setDelegationProvider(String urn, Provider provider, Purpose purpose) {
        // Settings for the current context class loader are created on demand.
        DelegationSettings settings = getContextSettings();

        if (settings == null) {
            settings = createContextSettings();
        }

        Object value = settings.get(urn);
        if (provider == null) {
            // A null purpose removes the whole entry for urn, whatever purposes it held.
            if (purpose == null) {
                settings.remove(urn);
            } else if (value != null) {
                if (value instanceof String || value instanceof Provider) {
                    // the algorithm has any purpose available, but not the one to remove
                    // we therefore simply keep the settings of the other purposes
                    settings.putPurposeMap(urn, purpose.getOtherPurposes(value));
                } else if (value instanceof PurposeProviderMap) {
                    Map providerMap = (Map)value;
                    // Removing the last purpose drops urn entirely, so lookups fall back to the
                    // defaults.
                    providerMap.remove(purpose);
                    if (providerMap.isEmpty())
                        settings.remove(urn);
                }
            }
        } else {
            // PFirstProviderFound is stored as null, which getDelegationProvider skips in favour
            // of the defaults.
            if (provider == PFirstProviderFound) {
                provider = null;
            }

            // With no entry yet (or a null name), a map holding only this purpose is started; here
            // a null purpose means any purpose.
            if (value == null) {
                PurposeProviderMap providerMap = new PurposeProviderMap();
                providerMap.putProvider(purpose, provider);
                settings.putPurposeMap(urn, providerMap);
            } else if (value instanceof String || value instanceof Provider) {
                PurposeProviderMap providerMap = (purpose != null) ? purpose.getOtherPurposes(value) : new PurposeProviderMap();
                providerMap.putProvider(purpose, provider);
                settings.putPurposeMap(urn, providerMap);
            } else if (value instanceof PurposeProviderMap){
                PurposeProviderMap providerMap = (PurposeProviderMap)value;
                // An existing map is updated in place, and other purposes keep their providers.
                providerMap.putProvider(purpose, provider);
            }
        }
    }

    /**
     * Disable (or enable) loading of optional classes, such as the XAdES support.
     *
     * @param disabled     if true, the class lookup in this provider is disabled.
     */
    public static void disableOptionalClassLoading(boolean disabled) {
        // This flag is read only by init, so it affects providers constructed afterwards, not ones
        // already built.
        optionalClassLoadingEnabled = !disabled;
    }

    /**
     * Returns <code>true</code>, if loading for example the signatue implementation for XAdES (which is optional) is enabled.
     *
     * @return  <code>true</code>, if class loading is enabled
     */
    public static boolean optionalClassLoading() {
        return optionalClassLoadingEnabled;
    }

    public static XSecProvider getInstance() {
        // Builds an unregistered provider on first use; the constructor itself stores it in
        // instance.
        if (instance == null) {
            new XSecProvider();
        }
        return instance;
    }


    /*
     * Sets the hook used by classForName to load classes.
     */
    public static void setClassForNameHook(ClassForNameHook hook) {
       classForNameHook = hook;
    }

    public static Class classForName(String className) throws ClassNotFoundException {
        // A hook fully replaces Class.forName, including how ClassNotFoundException arises.
        // Without a hook, the class is loaded through the loader that defined XSecProvider.
        if (classForNameHook != null)
            return classForNameHook.forName(className);
        return Class.forName(className);
    }

    /*
     * Map of provider class names keyed by service type and algorithm URN.
     */
    private static final Map providerClassNames;

    static {
        // Keys are "type.URI" mapping to an implementation class, or "Alg.Alias.type.name" mapping
        // to another name of the same type. init copies this map into the provider, so later
        // changes reach only providers initialized afterwards.
        Map classNames = new HashMap();
        classNames.put("TransformService.http://www.w3.org/2000/09/xmldsig#base64",
                "iaik.xml.crypto.alg.transform.Base64TransformService");
        classNames.put("TransformService.http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
        classNames.put("TransformService.http://www.w3.org/TR/1999/REC-xpath-19991116",
                "iaik.xml.crypto.alg.transform.XPathTransformService");
        classNames.put("TransformService.http://www.w3.org/2002/06/xmldsig-filter2",
                "iaik.xml.crypto.alg.transform.XPath2FilterTransformService");
        classNames.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116",
                "iaik.xml.crypto.alg.transform.XSLTTransformService");
        classNames.put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        classNames.put("TransformService.http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        classNames.put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        classNames.put("TransformService.http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        classNames.put("TransformService.http://www.w3.org/2006/12/xml-c14n11",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        classNames.put("TransformService.http://www.w3.org/2006/12/xml-c14n11#WithComments",
                "iaik.xml.crypto.alg.transform.C14NTransformService");
        classNames.put("MessageDigest.http://www.w3.org/2000/09/xmldsig#sha1",
                "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha224",
                "iaik.xml.crypto.alg.digest.SHA224ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha256",
                "iaik.xml.crypto.alg.digest.SHA256ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#sha384",
                "iaik.xml.crypto.alg.digest.SHA384ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#sha512",
                "iaik.xml.crypto.alg.digest.SHA512ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2001/04/xmlenc#ripemd160",
                "iaik.xml.crypto.alg.digest.RipeMD160ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2001/04/xmldsig-more#md5",
                "iaik.xml.crypto.alg.digest.MD5ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2007/05/xmldsig-more#sha3-224",
                "iaik.xml.crypto.alg.digest.SHA3_224ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2007/05/xmldsig-more#sha3-256",
                "iaik.xml.crypto.alg.digest.SHA3_256ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2007/05/xmldsig-more#sha3-384",
                "iaik.xml.crypto.alg.digest.SHA3_384ProxyMessageDigest");
        classNames.put("MessageDigest.http://www.w3.org/2007/05/xmldsig-more#sha3-512",
                "iaik.xml.crypto.alg.digest.SHA3_512ProxyMessageDigest");
        classNames.put("Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1",
                "iaik.xml.crypto.alg.signature.RSASHA1ProxySignature");
        // The RSA-RIPEMD160 signature is registered under both the XmldsigMore constant and the
        // literal URI below, and both point to the same class.
        classNames.put("Signature." + XmldsigMore.SIGNATURE_RSA_RIPEMD160,
                "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160",
                "iaik.xml.crypto.alg.signature.RSARipeMD160ProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
                "iaik.xml.crypto.alg.signature.RSASHA224ProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                "iaik.xml.crypto.alg.signature.RSASHA256ProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
                "iaik.xml.crypto.alg.signature.RSASHA384ProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
                "iaik.xml.crypto.alg.signature.RSASHA512ProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#rsa-md5",
                "iaik.xml.crypto.alg.signature.RSAMD5ProxySignature");
        classNames.put("Signature.http://www.w3.org/2000/09/xmldsig#dsa-sha1",
                "iaik.xml.crypto.alg.signature.DSASHA1ProxySignature");
        // This is the plain name that the HMAC parameter aliases below point to; hmac-sha1 gets
        // its own entry instead.
        classNames.put("AlgorithmParameters.HMACOutputLength", "iaik.xml.crypto.alg.mac.HMACAlgorithmParameter");
        classNames.put("Mac.http://www.w3.org/2000/09/xmldsig#hmac-sha1", "iaik.xml.crypto.alg.mac.HMACSHA1ProxyMac");
        classNames.put("AlgorithmParameters.http://www.w3.org/2000/09/xmldsig#hmac-sha1",
                "iaik.xml.crypto.alg.mac.HMACAlgorithmParameter");
        classNames.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha224", "iaik.xml.crypto.alg.mac.HMACSHA224ProxyMac");
        classNames.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha224", "HMACOutputLength");
        classNames.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "iaik.xml.crypto.alg.mac.HMACSHA256ProxyMac");
        classNames.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", "HMACOutputLength");
        classNames.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "iaik.xml.crypto.alg.mac.HMACSHA384ProxyMac");
        classNames.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha384", "HMACOutputLength");
        classNames.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "iaik.xml.crypto.alg.mac.HMACSHA512ProxyMac");
        classNames.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-sha512", "HMACOutputLength");
        classNames.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160",
                "iaik.xml.crypto.alg.mac.HMACRipeMD160ProxyMac");
        classNames.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-ripemd160",
                "HMACOutputLength");
        classNames.put("Mac.http://www.w3.org/2001/04/xmldsig-more#hmac-md5", "iaik.xml.crypto.alg.mac.HMACMD5ProxyMac");
        classNames.put("Alg.Alias.AlgorithmParameters.http://www.w3.org/2001/04/xmldsig-more#hmac-md5", "HMACOutputLength");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",
                "iaik.xml.crypto.alg.signature.ECDSAProxySignature");
        // The alias target is the full key name without the type prefix, so it resolves to the
        // ecdsa-sha1 Signature entry above.
        classNames.put("Alg.Alias.Signature.http://www.buergerkarte.at/namespaces/ecdsa/20020630#ecdsa-sha1",
                "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160",
                "iaik.xml.crypto.alg.signature.RIPEMD160withECDSAProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224",
                "iaik.xml.crypto.alg.signature.SHA224withECDSAProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
                "iaik.xml.crypto.alg.signature.SHA256withECDSAProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
                "iaik.xml.crypto.alg.signature.SHA384withECDSAProxySignature");
        classNames.put("Signature.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512",
                "iaik.xml.crypto.alg.signature.SHA512withECDSAProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#rsa-pss",
                "iaik.xml.crypto.alg.signature.RSASSAPSSProxySignature");
        classNames.put("AlgorithmParameters.http://www.w3.org/2007/05/xmldsig-more#rsa-pss",
                "iaik.xml.crypto.alg.signature.RSASSAPSSAlgorithmParameter");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#md2-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.MD2withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#md5-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.MD5withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA1withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA224withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA256withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA384withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA512withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA3_224withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA3_256withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA3_384withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.SHA3_512withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#ripemd128-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.RIPEMD128withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.RIPEMD160withRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2007/05/xmldsig-more#whirlpool-rsa-MGF1",
                "iaik.xml.crypto.alg.signature.WHIRLPOOLwithRSAandMGF1ProxySignature");
        classNames.put("Signature.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed25519",
                "iaik.xml.crypto.alg.signature.EdDSA25519ProxySignature");
        classNames.put("Signature.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed25519ph",
                "iaik.xml.crypto.alg.signature.EdDSA25519PHProxySignature");
        classNames.put("Signature.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed25519ctx",
                "iaik.xml.crypto.alg.signature.EdDSA25519CTXProxySignature");
        classNames.put("Signature.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed448",
                "iaik.xml.crypto.alg.signature.EdDSA448ProxySignature");
        classNames.put("Signature.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed448ph",
                "iaik.xml.crypto.alg.signature.EdDSA448PHProxySignature");
        // undoARCFourBugFix rebinds this entry to the triple-DES class, which also redirects the
        // arcfour alias below.
        classNames.put("Cipher.DESedeProxy", "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"),
                "DESedeProxy");
        classNames.put("Cipher.AESProxy", "iaik.xml.crypto.alg.cipher.AESProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes128-cbc"), "AESProxy");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes256-cbc"), "AESProxy");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#aes192-cbc"), "AESProxy");
        classNames.put("Cipher.AESGCMProxy", "iaik.xml.crypto.alg.cipher.AESGCMProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2009/xmlenc11#aes128-gcm"), "AESGCMProxy");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2009/xmlenc11#aes256-gcm"), "AESGCMProxy");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2009/xmlenc11#aes192-gcm"), "AESGCMProxy");
        classNames.put("Cipher.CamelliaProxy", "iaik.xml.crypto.alg.cipher.CamelliaProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia128-cbc"),
                "CamelliaProxy");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia256-cbc"),
                "CamelliaProxy");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#camellia192-cbc"),
                "CamelliaProxy");
        classNames.put("Cipher.ARCFourProxy", "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#arcfour"),
                "ARCFourProxy");
        classNames.put("Cipher.RSAProxy", "iaik.xml.crypto.alg.cipher.RSAv15ProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-1_5"), "RSAProxy");
        classNames.put("Cipher.RSAOAEPProxy", "iaik.xml.crypto.alg.cipher.RSAOAEPProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"),
                "RSAOAEPProxy");
        classNames.put("AlgorithmParameters.http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p",
                "iaik.xml.crypto.alg.cipher.RSAOAEPAlgorithmParameter");
        classNames.put("AlgorithmParameters.http://www.w3.org/2001/04/xmlenc#dh",
                "iaik.xml.crypto.alg.agreement.DHAgreementAlgorithmParameter");
        classNames.put("Cipher.DESedeKW", "iaik.xml.crypto.alg.cipher.DESedeKWProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-tripledes"), "DESedeKW");
        classNames.put("Cipher.AESKW", "iaik.xml.crypto.alg.cipher.AESKWProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes128"), "AESKW");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes192"), "AESKW");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmlenc#kw-aes256"), "AESKW");
        classNames.put("Cipher.CamelliaKW", "iaik.xml.crypto.alg.cipher.CamelliaKWProxyCipher");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia128"),
                "CamelliaKW");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia192"),
                "CamelliaKW");
        classNames.put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#kw-camellia256"),
                "CamelliaKW");
        classNames.put("KeyFactory.RSAProxy", "iaik.xml.crypto.alg.keyfactory.RSAProxyKeyFactory");
        // KeyFactory aliases let a key factory be fetched by the signature or encryption URI
        // itself. Unlike the Cipher aliases, they are not URL-encoded.
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2000/09/xmldsig#rsa-sha1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-md5", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory." + XmldsigMore.SIGNATURE_RSA_RIPEMD160, "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmlenc#rsa-1_5", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#rsa-pss", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#md2-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#md5-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#ripemd128-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1", "RSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#whirlpool-rsa-MGF1", "RSAProxy");
        classNames.put("KeyFactory.DSAProxy", "iaik.xml.crypto.alg.keyfactory.DSAProxyKeyFactory");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2000/09/xmldsig#dsa-sha1", "DSAProxy");
        classNames.put("KeyFactory.ECDSAProxy", "iaik.xml.crypto.alg.keyfactory.ECDSAProxyKeyFactory");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", "ECDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.buergerkarte.at/namespaces/ecdsa/20020630#ecdsa-sha1", "ECDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160", "ECDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", "ECDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "ECDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "ECDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "ECDSAProxy");
        classNames.put("KeyFactory.EDDSAProxy", "iaik.xml.crypto.alg.keyfactory.EDDSAProxyKeyFactory");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed25519", "EDDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed25519ctx", "EDDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed25519ph", "EDDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed448", "EDDSAProxy");
        classNames.put("Alg.Alias.KeyFactory.http://www.w3.org/2021/04/xmldsig-more#eddsa-ed448ph", "EDDSAProxy");
        providerClassNames = classNames;
    }

    /*
     * Map of the Apache Xerces, Xalan and XPath package names to the corresponding internal packages of the JDK.
     */
    public static final Map XERCES_XALAN_JDK_PACKAGE_MAP;

    static {
        // Each value is "com.sun." + key + ".internal", e.g. "org.apache.xerces" becomes
        // "com.sun.org.apache.xerces.internal". The map cannot be modified after this block.
        Map packages = new HashMap(3);

        String xmlPackage = "org.apache.xerces";
        packages.put(xmlPackage, ("com.sun." + xmlPackage + ".internal").intern());

        xmlPackage = "org.apache.xalan";
        packages.put(xmlPackage, ("com.sun." + xmlPackage + ".internal").intern());

        xmlPackage = "org.apache.xpath";
        packages.put(xmlPackage, ("com.sun." + xmlPackage + ".internal").intern());

        XERCES_XALAN_JDK_PACKAGE_MAP = Collections.unmodifiableMap(packages);
    }

    /**
     * Switches to the Xerces and Xalan implementations enclosed in the JDK: sets the system properties selecting the
     * JDK internal factory implementations and registers the JDK specific XSLT transform service.
     */
    public static void setJDKsXercesXalan() {
        if (jdkXercesXalan != null && jdkXercesXalan) {
            return;
        }
        // This runs only once, and nothing in this class sets the flag back to false, so the
        // switch cannot be undone.
        jdkXercesXalan = Boolean.TRUE;

        // The providerClassNames change below reaches only providers whose init runs after this
        // call; providers already built keep the previous XSLT transform class.
        setSysProperty("iaik.xml.crypto.utils.DOMUtils.XERCES_VERSION_CLASS", "com.sun.org.apache.xerces.internal.impl.Version");

        // XSLT transforms use the JDK internal Xalan implementation
        providerClassNames.put("TransformService.http://www.w3.org/TR/1999/REC-xslt-19991116", "iaik.xml.crypto.alg.transform.XSLTTransformServiceJDK");

        // Unless a SysPropertyHook is set, these are JVM-wide JAXP properties, so they redirect
        // factory lookups for all code in the process.
        setSysProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom", "com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl");
        setSysProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        setSysProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        setSysProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        setSysProperty("com.sun.org.apache.xml.internal.dtm.DTMManager", "com.sun.org.apache.xml.internal.dtm.ref.DTMManagerDefault");
        setSysProperty("org.w3c.dom.DOMImplementationSourceList", "com.sun.org.apache.xerces.internal.dom.DOMXSImplementationSourceImpl");
    }

    /**
     * Returns whether the JDK internal Xerces/Xalan implementations are used.
     *
     * @return TRUE if the JDK internal Xerces/Xalan classes are used, FALSE otherwise.
     */
    public static Boolean useJDKsXercesXalan() {
        // Never returns null; an unset flag reads as FALSE.
        return (jdkXercesXalan == null) ? Boolean.FALSE : jdkXercesXalan;
    }

    /**
     * Set a hook to allow per call document signature processing.
     *
     * @param hook Processing hook method.
     */
    public static void setPreSignHook (XMLSignatureProcessingHook hook) {
        // The hook is a static field shared by all signatures and threads in the JVM, and a later
        // call replaces it.
        XMLSignatureImpl.PRE_SIGN_HOOK = hook;
    }

    /**
     * Set a hook to allow per call document signature processing.
     *
     * @param hook Processing hook method.
     */
    public static void setPostSignHook (XMLSignatureProcessingHook hook) {
        XMLSignatureImpl.POST_SIGN_HOOK = hook;
    }

    /**
     * Set a hook to allow per call document signature processing.
     *
     * @param hook Processing hook method.
     */
    public static void setPreVerifyHook (XMLSignatureProcessingHook hook) {
        XMLSignatureImpl.PRE_VERIFY_HOOK = hook;
    }

    /**
     * Set a hook to allow per call document signature processing.
     *
     * @param hook Processing hook method.
     */
    public static void setPostVerifyHook (XMLSignatureProcessingHook hook) {
        XMLSignatureImpl.POST_VERIFY_HOOK = hook;
    }

    /* Mapping of system property values.
     *
     * @param hook System property remapping hook.
     */
    public static void setSysPropertyHook(SysPropertyHook hook) {
        // The hook takes over reading and writing of every property accessed through this class,
        // including the java.version checks in addAsProvider.
        sysPropertyHook = hook;
    }

    /**
     * If a hook is set that implements the SysPropertyHook interface then the delegate provides the logic for the method, otherwise the system property value is set at the system level using {@code System.setProperty}, or removed if the value is null.
     *
     * @param key system property key whose value to set
     * @param value value to set
     */
    public static void setSysProperty(String key, String value) {
        if (sysPropertyHook != null) {
            sysPropertyHook.setProperty(key, value);
        } else {
            // A null value removes the property, because System.setProperty rejects null values. A
            // hook receives the null value as is.
            if(value == null) {
                System.getProperties().remove(key);
            } else {
                System.setProperty(key, value);
            }
        }
    }

    /**
     * This functionality is equivalent to {@code System.getProperty(String key)} unless a SysPropertyHook is set.
     *
     * @param key system property key
     * @return value set for system property
     */
    public static String getSysProperty(String key) {
        return getSysProperty(key, null);
    }

    /**
     * If a hook is set that implements the SysPropertyHook interface then the delegate provides the logic for the method, otherwise the system property value is read using {@code System.getProperty(String, String)}.
     *
     * @param key system property key
     * @param deflt default value in case system property value is null
     * @return value set for system property
     */
    public static String getSysProperty(String key, String deflt) {
        String value;
        if (sysPropertyHook != null) {
            value = sysPropertyHook.getProperty(key, deflt);
        } else {
            // deflt is returned when the property is unset; with a hook, applying the default is
            // up to the hook.
            value = System.getProperty(key, deflt);
        }
        return value;
    }

    /**
     * Get the package name to use, which is the JDK internal package if the JDK's Xerces/Xalan are used.
     *
     * @param defaultPackageName
     * @return package name
     */
    public static String getPackageName(String defaultPackageName) {
        // In JDK mode only the three keys of XERCES_XALAN_JDK_PACKAGE_MAP are translated, and any
        // other name yields null.
        return (jdkXercesXalan != null && jdkXercesXalan) ? (String)XERCES_XALAN_JDK_PACKAGE_MAP.get(defaultPackageName) : defaultPackageName;
    }

    /**
     * Repeated calls add or overwrite entries but never remove any.
     */
    protected synchronized void init() {
        uriDereferencer = new URIDereferencerImpl();

        XmldsigDOMStructure.init();
        XencDOMStructure.init();

        boolean xadesfound = false;
        if (optionalClassLoading()) {
            try {
                // If the lookup throws ClassNotFoundException or any other Exception, xadesfound
                // stays false and the plain signature factory is registered. Errors such as
                // NoClassDefFoundError are not caught.
                java.lang.Class xades = classForName("iaik.xml.crypto.xades.dom.XadesDOMStructure");
                xadesfound = (xades != null);
            } catch (Exception ex) {
            }
        }

        final Map factories = new HashMap();

        // With XAdES present, the XAdES factory takes the XMLSignatureFactory.DOM slot instead of
        // the plain one.
        if (xadesfound) {
            factories.put("XMLSignatureFactory.DOM", "iaik.xml.crypto.xades.impl.dom.XAdESSignatureFactory");
            factories.put("QualifyingPropertiesFactory.DOM", "iaik.xml.crypto.xades.impl.dom.QualifyingPropertiesFactory");
        } else {
            factories.put("XMLSignatureFactory.DOM", "iaik.xml.crypto.dsig.XMLSignatureFactory");
        }

        factories.put("KeyInfoFactory.DOM", "iaik.xml.crypto.dsig.keyinfo.KeyInfoFactory");
        factories.put("XMLEncryptionFactory.DOM", "iaik.xml.crypto.enc.XMLEncryptionFactory");

        // add the algorithm implementations
        factories.putAll(providerClassNames);

        // doPrivileged means that, under a SecurityManager, only this code needs permission to set
        // provider properties, not its callers.
        AccessController.doPrivileged
                (new PrivilegedAction() {
                    public Object run() {
                        // we do not clear the existing mappings

                        putAll(factories);
                        return null;
                    }
                });
    }

    /**
     * Maps the ARCFour proxy cipher to the triple-DES proxy cipher implementation or back to the ARCFour proxy cipher
     * implementation.
     *
     * @param tripleDESOnly if true, the triple-DES proxy cipher is used, otherwise the ARCFour proxy cipher
     */
    public void undoARCFourBugFix(final boolean tripleDESOnly) {
        // This affects only this provider instance; the ARCFour key names the triple-DES class
        // until the method is called again with false.
        AccessController.doPrivileged
                (new PrivilegedAction() {
                    public Object run() {
                        // A service keeps the class it once loaded, so the entry is removed (and its
                        // alias with it) before it is put anew.
                        remove("Cipher.ARCFourProxy");
                        if(tripleDESOnly == true) {
                            put("Cipher.ARCFourProxy", "iaik.xml.crypto.alg.cipher.DESedeProxyCipher");
                        } else {
                            put("Cipher.ARCFourProxy", "iaik.xml.crypto.alg.cipher.ARCFourProxyCipher");
                        }
                        put("Alg.Alias.Cipher." + URLEncoder.encode("http://www.w3.org/2001/04/xmldsig-more#arcfour"), "ARCFourProxy");
                        return null;
                    }
                });
    }

    public URIDereferencer getURIDereferencer() {
        return uriDereferencer;
    }

    public String getProperty(String key, String defaultValue) {
        return super.getProperty(key, defaultValue);
    }

    /**
     * Gets the property with the specified key in this provider.
     */
    public String getProperty(String key) {
        return super.getProperty(key);
    }

    /**
     * Interface used to set and determine the value for a system property.
     */
    public static interface SysPropertyHook {

        /**
         * setSysProperty passes null to request removal and ignores the return value.
         */
        String setProperty(String name, String value);

        /**
         * Return a String representing the value applicable for a specified system property
         *
         * @param name provides name of a system property
         * @param deflt property default value
         * @return value for specified system property
         */
        String getProperty(String name, String deflt);
    }

    /**
     * Interface used for class loading in {@link XSecProvider#classForName(String)}.
     */
    public static interface ClassForNameHook {

        public Class forName(String name)
                throws ClassNotFoundException;
    }

    /**
     * Values are either a provider name (possibly null) or a PurposeProviderMap. put throws, so
     * entries go in only through the typed methods.
     */
    private static final class DelegationSettings extends HashMap {

        public Object putProviderName(String urn, String providerName) {
            return super.put(urn, providerName);
        }

        public Object putPurposeMap(String urn, PurposeProviderMap purposeMap) {
            return super.put(urn, purposeMap);
        }

        public Object put(Object key, Object value) {
            throw new UnsupportedOperationException("Use the more specific overloading.");
        }
    }

    /**
     * Keys are Purpose instances, with null standing for any purpose. Values are providers,
     * provider names, or null for "no particular provider".
     */
    private static final class PurposeProviderMap extends HashMap {

        public Object putProvider(Purpose purpose, Object provider) {
            return super.put(purpose, provider);
        }

        public Object put(Object key, Object value) {
            throw new UnsupportedOperationException("Use the more specific overloading.");
        }
    }

    /**
     * Purposes are compared by identity, so each family relies on its constants being the only
     * instances; the shown code creates exactly one of each.
     */
    public static abstract class Purpose {

        public PurposeProviderMap getOtherPurposes(Object value) {
            PurposeProviderMap providerMap = new PurposeProviderMap();
            Purpose[] purposes = getPurposes();

            for (int i = 0; i < purposes.length; i++) {
                Purpose purpose = purposes[i];

                // This purpose gets no provider, so its lookups take the defaults.
                providerMap.putProvider(purpose, (this != purpose) ? value : null);
            }
            return providerMap;
        }

        /**
         * Returns the family's purposes, with null first standing for "any purpose".
         */
        protected abstract Purpose[] getPurposes();

        public static abstract class CipherPurpose extends Purpose {

            public static final EncryptPurpose ENCRYPT = new EncryptPurpose();
            public static final DecryptPurpose DECRYPT = new DecryptPurpose();

            /**
             * This array must come after ENCRYPT and DECRYPT. Static fields initialize in textual
             * order, so declared earlier it would hold nulls.
             */
            private static final Purpose[] purposes = {null, ENCRYPT, DECRYPT};

            protected Purpose[] getPurposes() {
                return purposes;
            }

            private static class EncryptPurpose extends CipherPurpose {
            }

            private static class DecryptPurpose extends CipherPurpose {
            }
        }

        public static abstract class SignaturePurpose extends Purpose {

            public static final SignPurpose SIGN = new SignPurpose();
            public static final VerifyPurpose VERIFY = new VerifyPurpose();

            private static final Purpose[] purposes = {null, SIGN, VERIFY};

            protected Purpose[] getPurposes() {
                return purposes;
            }

            private static class SignPurpose extends SignaturePurpose {
            }

            private static class VerifyPurpose extends SignaturePurpose {
            }
        }

        public static abstract class KeyFactoryPurpose extends Purpose {

            public static final PublicPurpose PUBLIC = new PublicPurpose();
            public static final PrivatePurpose PRIVATE = new PrivatePurpose();

            private static final Purpose[] purposes = {null, PUBLIC, PRIVATE};

            protected Purpose[] getPurposes() {
                return purposes;
            }

            private static class PublicPurpose extends KeyFactoryPurpose {
            }

            private static class PrivatePurpose extends KeyFactoryPurpose {
            }
        }
    }


}
