package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.Debug;

import java.util.WeakHashMap;

import javax.xml.crypto.XMLCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shared state for XML Digital Signature and XML Encryption operations using the DOM mechanism. It contains properties and utility methods
 * that are needed by the XML Digital Signature and XML Encryption implementations. Some of the properties can also be set by system
 * properties.
 */
public class DOMCryptoContext extends javax.xml.crypto.dom.DOMCryptoContext {


  /**
   * The name of the {@link XMLCryptoContext}-property to set the output stream for debug information.<br>
   * Can be set by system property {@link #SYSTEM_PROPERTY_DEBUG_OS} with the value {@link Debug#SYS_OUT} or {@link Debug#SYS_ERR}.
   */
  public static final String DEBUG_OS = "iaik.xml.crypto.debug.OutputStream".intern();

  /**
   * The name of the system property for {@link #DEBUG_OS}
   *
   * @see #DEBUG_OS
   */
  public static final String SYSTEM_PROPERTY_DEBUG_OS =
      "iaik.xml.crypto.dom.DOMCryptoContext.debug".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to set the line wrap for base 64 encoding.
   */
  public static final String BASE64_LINEBREAK = "iaik.xml.crypto.base64.linebreak".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to indicate the position where the signature must be placed.
   */
  public static final String SIGN_OVER = "iaik.xml.crypto.dsig.sign-over".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to cache reference data.
   */
  public static final String CACHE_REFERENCE = "javax.xml.crypto.dsig.cacheReference".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to cache the canonicalization input node set.
   */
  public static final String CACHE_CANON_INPUT_DATA = "iaik.xml.crypto.dsig.cacheCanonInputNodeSet".intern();


  /**
   * Name of the {@link XMLCryptoContext}-property to define whether the {@link DOMNodeSetData} iterator should return the subtree nodes of an
   * {@link Element}.<br>
   * Can be set by system property {@link #SYSTEM_PROPERTY_FIX_SUBTREE_NODESET}.
   */
  public static final String FIX_SUBTREE_NODESET = "iaik.xml.crypto.fixSubTreeNodeSet".intern();

  /**
   * Name of the system property for {@link #FIX_SUBTREE_NODESET}, read via {@link XSecProvider#getSysProperty(String)}.
   */
  public static final String SYSTEM_PROPERTY_FIX_SUBTREE_NODESET =
      "iaik.xml.crypto.dom.DOMCryptoContext.fixSubTreeNodeSet".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to include the schema instance attribute.
   */
  private static final String SCHEMA_INSTANCE = "iaik.xml.crypto.dsig.schema-instance".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to set the maximum number of transforms.<br>
   * Value: {@link Integer}, default is 10.
   */
  public static final String MAX_NUM_OF_TRANSFORMS = "iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to configure the expansion of entity references when parsing.
   */
  public static final String EXPAND_ENTITY_REFERENCES =
      "iaik.xml.crypto.utils.DOMUtils.parse.expandEntityReferences".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to configure the Xerces SecurityManager when parsing.
   */
  public static final String XERCES_SECURITY_MANAGER =
      "iaik.xml.crypto.utils.DOMUtils.parse.XercesSecurityManager".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to enable the ignoringElementContentWhitespace parser feature.
   */
  public static final String IGNORING_ELEMENT_CONTENT_WHITESPACE =
      "iaik.xml.crypto.utils.DOMUtils.parse.ignoringElementContentWhitespace".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to set the alternative NodeSetData implementation.
   */
  public static final String NODESETDATA_2_OCTETSTREAMDATA =
      "iaik.xml.crypto#NodeSetData2OctetStreamData".intern();

  /**
   * Set this property if you have implemented your own XPath evaluator.
   * <p>
   * The value must be a {@link Class} object.
   * </p>
   */
  public static final String XPATH_EVALUATOR =
      "iaik.xml.filter.impl.dsig.XPathEvaluator".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to set the minimum output length of an HMAC.
   */
  public static final String HMAC_MINIMUM_OUTPUT_LENGTH = "iaik.xml.crypto.dsig.HMAC.minimum.OutputLength"
      .intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to use half the digest length as minimum HMAC output length.
   *
   * @see DOMCryptoContext#HMAC_OUTPUT_LENGTH_MOD8
   */
  public static final String HMAC_MINIMUM_HALF_LENGTH = "iaik.xml.crypto.dsig.HMAC.minimum.HalfLength"
      .intern();
  
  /**
   * The name of the {@link XMLCryptoContext}-property to require HMAC output lengths divisible by 8.
   *
   * @see DOMCryptoContext#HMAC_MINIMUM_HALF_LENGTH
   */
  public static final String HMAC_OUTPUT_LENGTH_MOD8 = "iaik.xml.crypto.dsig.HMAC.OutputLength.mod8"
      .intern();
  
  /**
   * The name of the {@link XMLCryptoContext}-property to allow floored HMAC output lengths.
   *
   * @see DOMCryptoContext#HMAC_OUTPUT_LENGTH_MOD8
   */
  public static final String HMAC_OUTPUT_LENGTH_ALLOW_FLOORED_MOD8 = "iaik.xml.crypto.dsig.HMAC.legacy.OutputLength.floored";
  
  /**
   * The name of the {@link XMLCryptoContext}-property to throw an exception on verification when the minimum HMAC output length
   * is not met.
   */
  public static final String HMAC_MINIMUM_OUTPUT_THROW_EX_ON_VERIFY = "iaik.xml.crypto.dsig.HMAC.minimum.ThrowExceptionOnVerify"
      .intern();

  /**
   * The name of the {@link XMLCryptoContext}-property whether key names should be trimmed.
   */
  public static final String KEYINFO_TRIM_NAMES = "iaik.xml.crypto.dsig.keyinfo.TrimNames".intern();

  /**
   * The name of the {@link XMLCryptoContext}-property to use the time-stamp canonicalization for XAdES.
   */
  public static final String XADES_USE_TS_FINAL_CANONICALIZATION = "iaik.xml.crypto.xades.use.ts.canon".intern();

  /**
   * Sets the defaults if not set!
   *
   * @param params
   *          the {@link XMLCryptoContext}-parameter
   */
  public static void setDefaultsIfNotSet(XMLCryptoContext params) {
    // Each default is applied only when absent, so values set before this call are kept. The
    // transform limit defaults to 10.
    if (params.getProperty(DOMCryptoContext.MAX_NUM_OF_TRANSFORMS) == null) {
      params.setProperty(DOMCryptoContext.MAX_NUM_OF_TRANSFORMS, new Integer(10));
    }

    String sysPropertyValue = XSecProvider.getSysProperty(DOMCryptoContext.SYSTEM_PROPERTY_DEBUG_OS);
    // The system property never overrides an explicit DEBUG_OS value. Values other than
    // Debug.SYS_OUT or Debug.SYS_ERR are ignored.
    if (sysPropertyValue != null && params.getProperty(DOMCryptoContext.DEBUG_OS) == null) {
      if (Debug.SYS_OUT.equals(sysPropertyValue)) {
        params.setProperty(DEBUG_OS, System.out);
      } else if (Debug.SYS_ERR.equals(sysPropertyValue)) {
        params.setProperty(DEBUG_OS, System.err);
      }
    }

    String sysPropertyFixSubTreeNodeSetValue = XSecProvider.getSysProperty(SYSTEM_PROPERTY_FIX_SUBTREE_NODESET);
    if (sysPropertyFixSubTreeNodeSetValue != null
        && params.getProperty(FIX_SUBTREE_NODESET) == null) {
      // The raw string from the system property is stored as is and not converted to a Boolean.
      params.setProperty(FIX_SUBTREE_NODESET, sysPropertyFixSubTreeNodeSetValue);
    }


    // This runs last, so subclass defaults see the values set above. When reached from the
    // constructor, an override runs before the subclass's own field initializers.
    if (params instanceof DOMCryptoContext) {
      // extend in extending class;
      ((DOMCryptoContext)params).setDefaultProperties();
    }
  }

  /**
   * Hook for subclasses to set their default properties.
   */
  protected void setDefaultProperties() {
  }

  public DOMCryptoContext() {
    // set the defaults
    this(true);
  }

  /**
   * With false, no defaults are applied at all, not even the transform limit. setDefaultsIfNotSet
   * can still be called later.
   */
  protected DOMCryptoContext(boolean setProperties) {
    if (setProperties) {
      setDefaultsIfNotSet(this);
    }
  }

  /**
   * Holds only DOMStructure.LookupId keys, kept apart from the superclass's map. Entries can
   * vanish once their key is no longer strongly reachable elsewhere. It is initialized before the
   * constructor body calls setDefaultsIfNotSet.
   */
  private WeakHashMap structureMap = new WeakHashMap(32);

  /**
   * LookupId keys are answered only from structureMap and never reach the superclass.
   */
  public Object get(Object key) {
    if(key instanceof DOMStructure.LookupId)
    {
      return structureMap.get(key);
    }
    else
    {
      return super.get(key);
    }
  }


  public Element getElementById (java.lang.String idValue)
  {
    // A fresh lookup key is built, so a hit needs it to be equal to the key stored earlier through
    // put. A miss, or a node that is not an element, falls back to the superclass lookup.
    DOMStructure structure = (DOMStructure)structureMap.get(DOMStructure.newIDforLookUp(idValue));
    if(structure != null)
    {
      Node n = structure.getNode();
      if(n.getNodeType() == Node.ELEMENT_NODE)
        return (Element)n;
    }

    return super.getElementById(idValue);
  }

  /**
   * Mirrors get: LookupId keys go to structureMap, and the return value is the previous entry of
   * whichever map received the key.
   */
  public Object put(Object key, Object value) {
    if(key instanceof DOMStructure.LookupId)
      return structureMap.put(key, value);
    else
      return super.put(key, value);
  }

  public Object setProperty (java.lang.String name, java.lang.Object value) {
    if (DOMCryptoContext.BASE64_LINEBREAK.equals(name)) {

    } else if (DOMCryptoContext.XPATH_EVALUATOR.equals(name)) {
      // A value that is not a Class throws ClassCastException here, before anything is stored; a
      // null value passes the cast and is stored.
      Class checkMyLoader = (Class)value; // checks that the value is a Class
    }

    // Every name, including the two checked above, ends up stored by the superclass.
    return super.setProperty(name, value);
  }

}
