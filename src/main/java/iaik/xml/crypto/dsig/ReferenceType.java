/*
 * Holds the parts shared by every Reference (transforms, Id, optionally pre-dereferenced data and
 * several caches) and implements the data pipeline behind the digest. dereferenceButDontTransform
 * resolves the URI, or uses the supplied data, optionally wraps subtree node sets in
 * SubTreeNodeSetFix and caches the result. dereference then applies the transforms; when
 * canonicalization-input caching applies, it stops before a trailing C14N transform so that the
 * node set feeding it can be cached. dereferenceAndCanonicalize turns what remains into octets
 * with the given method or with inclusive C14N, optionally caching those bytes. Context properties
 * choose which caches are filled.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.C14NTransformService;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.CachedData;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class is just a counterpart of the {@link javax.xml.crypto.dom.DOMURIReference}
 *   structure. The required <code>XML*</code> interfaces are implemented
 *   in subclasses such as {@link ReferenceImpl}.
 */
public abstract class ReferenceType extends DOMURIReferenceImpl {

  /**
   * Null when the Reference has no Transforms element.
   */
  protected TransformsType transforms_;

  /**
   * Data supplied up front; when non-null, the URI is not dereferenced.
   */
  protected Data result_;

  protected String id_;
  
  /**
   * Filled by dereferenceAndCanonicalize when reference caching is on;
   * ReferenceImpl.getDigestInputStream reads its bytes.
   */
  protected CachedInputStream cachedDigestInput_;
  
  /**
   * Dereferenced, untransformed data kept when the cacheReference property is true.
   */
  protected CachedData cachedDereferencedData_;
  
  /**
   * Node set that fed the final canonicalization, kept when caching of canonicalization input
   * selects this reference.
   */
  protected CachedData cachedCanonInputData_;
  

  /**
   * Node set whose iteration walks a single root with Traverser instead of using the wrapped set's
   * own iterator.
   */
  protected static class SubTreeNodeSetFix implements NodeSetData {
    private static final Class subTreeDataClass;
    private static final Method getRootMethod; 
    static {
      Class c = null;
      try {
        // Looked up reflectively so the code still works when that class is absent; both static
        // fields then stay null.
        c = XSecProvider.classForName("org.jcp.xml.dsig.internal.dom.DOMSubTreeData");
      } catch (ClassNotFoundException e) {
        // class not available, root lookup falls back to iterating the node set
      }
      subTreeDataClass = c;
      Method m = null;
      if (subTreeDataClass != null) {
        try {
           // Any failure leaves getRootMethod null, and the constructor falls back to scanning the
           // node set.
           m = subTreeDataClass.getMethod("getRoot", (Class[]) null);
        } catch (LinkageError e1) {
        } catch (NoSuchMethodException e) {
        }
      }
      getRootMethod = m;
    }

    private final Node root;
    
    private final boolean fullXPointer;
    
    protected SubTreeNodeSetFix(NodeSetData nsd, boolean fullXPointer) {
      this.fullXPointer = fullXPointer;
      Node r = null;
      // The reflective root is used only when nsd is an instance of the looked-up class.
      if (subTreeDataClass != null && getRootMethod != null && subTreeDataClass.isAssignableFrom(nsd.getClass())) {
        try {
          r = (Node) getRootMethod.invoke((Object) nsd, (Object[]) null);
        } catch (IllegalArgumentException e) {
          // After a reflective failure the root stays null.
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      } else {
        // get the last element in NodeSet
        for (Iterator iter = nsd.iterator(); iter.hasNext();) {
          Node node = (Node) iter.next();
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            r = node;
          }
        }  
      }
      this.root = r;
    }
    
    public Iterator iterator()
    {
      // Every call builds a new Traverser from the stored root, so iteration can be repeated.
      return new Traverser(this.root, this.fullXPointer, true);
    }
  }
  
  protected ReferenceType(Node node)
  {
    super(node);
  }

  protected ReferenceType(String uri, String type)
  {
    super(uri, type);
  }

  /**
   * Takes the Transforms object as given, unlike the list-based constructors.
   */
  protected ReferenceType(String uri, TransformsType transforms,
      String type, String id)
  {
    this(uri, type);
    this.transforms_ = transforms;
    this.id_ = id;
  }

  protected ReferenceType(String uri, List transformList, String type,
      String id)
  {
    super(uri, type);

    // A null or empty list produces no Transforms element.
    if (transformList != null && !transformList.isEmpty()) {
      this.transforms_ = new TransformsImpl(transformList);
    }

    this.id_ = id;
  }
  
  protected ReferenceType(String uri, List transformList,
      Data derefData, List inputOfFirstTransform, String type, String id)
  {
    super(uri, type);

    // A Transforms object is created when either the transforms or the first transform's input
    // list is non-empty.
    if ((transformList != null && !transformList.isEmpty())
        || (inputOfFirstTransform != null && !inputOfFirstTransform.isEmpty())) {
      this.transforms_ = new TransformsImpl(transformList,
          inputOfFirstTransform);
    }

    this.result_ = derefData;

    this.id_ = id;
  }

  public String getLocalName()
  {
    return "Reference";
  }

  public List getTransforms()
  {
    // Returns a new empty list on each call when there are no transforms.
    return this.transforms_ != null ? this.transforms_.getTransforms()
        : new ArrayList();
  }

  public String getId()
  {
    return id_;
  }
  
  public Data getDereferencedData() {
    return this.cachedDereferencedData_ == null ? null : this.cachedDereferencedData_.getCachedData();
  }
  
  public Data getCanonInputData() {
    return this.cachedCanonInputData_ == null ? null : this.cachedCanonInputData_.getCachedData();
  }
  
  public Data dereferenceButDontTransform(XMLCryptoContext context)
      throws URIReferenceException, TransformException
  {
    // get property for caching reference data
    Object cacheRefProperty = context
        .getProperty("javax.xml.crypto.dsig.cacheReference");
    // Any value that is not a Boolean counts as false.
    boolean cacheReference = cacheRefProperty instanceof Boolean ? ((Boolean) cacheRefProperty)
        .booleanValue() : false;

    // The rule may be a Boolean, meaning the one fixed class name, or a String naming the classes
    // to wrap.
    Object rule = context.getProperty("iaik.xml.crypto.fixSubTreeNodeSet");
    Data resData;
    if (result_ != null) {
      // Only the first call wraps result_. Later calls with caching return the cached data.
      if (cacheReference && cachedDereferencedData_ == null) {
        cachedDereferencedData_ = new CachedData(result_);
        resData = cachedDereferencedData_.getOutput();
      } else if (cacheReference) {
        resData = cachedDereferencedData_.getCachedData();
      } else {
        resData = result_;
      }
    } else {
      // The context's dereferencer is preferred; otherwise the package's own implementation is
      // used.
      URIDereferencer dereferencerToUse = context.getURIDereferencer() != null ? context
          .getURIDereferencer() : new URIDereferencerImpl();
      Data res = dereferencerToUse.dereference(this, context);
      if (rule != null && res instanceof NodeSetData) {
        // With a Boolean the check is against the fixed name; with a String the rule must contain
        // the result's class name, so one string can list several classes.
        if (rule instanceof Boolean && ((Boolean) rule).booleanValue() &&
           "org.jcp.xml.dsig.internal.dom.DOMSubTreeData".indexOf(res.getClass().getName()) != -1)
        {
            res = new SubTreeNodeSetFix((NodeSetData) res, URIDereferencerImpl.isSameDocumentFullXPointer(getURI()));
        } else if (rule instanceof String && rule.toString().indexOf(res.getClass().getName()) != -1) {
            res = new SubTreeNodeSetFix((NodeSetData) res, URIDereferencerImpl.isSameDocumentFullXPointer(getURI()));
        }      
      }
      if (cacheReference) {
        cachedDereferencedData_ = new CachedData(res);
        resData = cachedDereferencedData_.getOutput();
      } else {
        resData = res;
      }
    }
    OutputStream debugOutputStream;
    OutputStreamWriter debug;
    if ((debugOutputStream = Debug.getOutputStreamFrom(context)) != null) {
      debug = new OutputStreamWriter(debugOutputStream);
      try {
        debug.write("\nDereferenced Data:\n");
        debug.flush();

        // Debug.data returns the data to use from now on, so it is assigned back.
        resData = Debug.data(resData, debugOutputStream);

      } catch (IOException ioe) {
        Debug.topLevelLog("Failed to write to debug output stream. " + ioe.getMessage());
      }
    }
    return resData;
  }

  public Data dereference(XMLCryptoContext context)
      throws URIReferenceException, TransformException
  {
    Data resData = dereferenceButDontTransform(context);
    
    Object obj = context
      .getProperty(DOMCryptoContext.CACHE_CANON_INPUT_DATA);
    Set cacheSet = obj instanceof Set ? (Set) obj : null;
    // True only when the property is a Set that is either empty, which caches for every reference,
    // or contains this reference's Type.
    boolean cachePostTransformData = cacheSet == null || (cacheSet.size() > 0 && !cacheSet.contains(this.type_)) ? false : true;
    
    if (this.transforms_ != null) {
      boolean hasAlreadyC14ed = false;
      TransformImpl lastTransform = null;
      int lastTransformIndex = transforms_.transforms_.size() -1;
      if (cachePostTransformData) {
      // get the last transform in Reference list
        lastTransform = (TransformImpl) transforms_.transforms_.get(lastTransformIndex);
      
      C14NTransformService c14n2XmlSecLast = null;
        // Only a C14NTransformService in the last position is split off.
        c14n2XmlSecLast = lastTransform.getTransformService() instanceof C14NTransformService ? (C14NTransformService) lastTransform
          .getTransformService() : null;
      
        if (c14n2XmlSecLast != null) {
          // The C14N transform is removed temporarily so applyTransforms stops before it; it is
          // re-inserted at the same index below so the list ends up unchanged.
          transforms_.transforms_.remove(lastTransformIndex);
          hasAlreadyC14ed = true;
        }
      
      // already apply all but the last transformation
        resData = transforms_.applyTransforms(context, resData);
      // if the data type is NodeSet, then cache the result
        if (resData instanceof NodeSetData) {
          // Caches the node set that the C14N transform is about to consume.
          cachedCanonInputData_ = new CachedData(resData);
          resData = cachedCanonInputData_.getOutput();
        }
      
      // apply last C14n transformation if needed 
        if (hasAlreadyC14ed) {
          resData = lastTransform.transform(resData, context);
          transforms_.transforms_.add(lastTransformIndex, lastTransform);
        }
      } else {
        resData = transforms_.applyTransforms(context, resData);
      }
    } else if (cachePostTransformData) {
      if (resData instanceof NodeSetData) {
        cachedCanonInputData_ = new CachedData(resData);
        resData = cachedCanonInputData_.getOutput();
      }
    }
    
    return resData;
  }

  public InputStream dereferenceAndCanonicalize(XMLCryptoContext context,
      CanonicalizationMethod canonicalizationMethod)
      throws NoSuchAlgorithmException, URIReferenceException,
      TransformException
  {

    Object obj = context
        .getProperty("javax.xml.crypto.dsig.cacheReference");
    boolean cacheReference = obj instanceof Boolean ? ((Boolean) obj)
        .booleanValue() : false;    
    
    // no caching when a canonicalization method is passed in
    if (cacheReference && canonicalizationMethod != null) {
      cacheReference = false;
    }

    Data resData = dereference(context);

    // OctetStreamData passes through without canonicalization.
    if (!(resData instanceof OctetStreamData)) {
      /* 
       * the data is not yet octet data, so it still has to be canonicalized
       */
      if (canonicalizationMethod != null) {
        resData = canonicalizationMethod.transform(resData, context);
      } else {
        /* no canonicalization method was passed in, so inclusive xml-c14n
         * is applied
         */
        TransformService ts = null;
        // A delegation provider is used for inclusive C14N when one is registered; otherwise the
        // default provider lookup applies.
        Provider provider = XSecProvider.getDelegationProvider(
                 "TransformService."
                 + CanonicalizationMethod.INCLUSIVE, null);
        if (provider != null) {
          ts = TransformService.getInstance(
              CanonicalizationMethod.INCLUSIVE, "DOM", provider);
        } else {
          ts = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE,
            "DOM");
        }
        resData = ts.transform(resData, context);
      }
    }

    // Both branches are expected to yield octet data at this point.
    InputStream is = ((OctetStreamData) resData).getOctetStream();
    if (cacheReference) {
      // The wrapper keeps the bytes as the digest reads them, for getDigestInputStream.
      cachedDigestInput_ = new CachedInputStream(is);
      is = cachedDigestInput_;
    }
    return is;

  }

  /**
   * Creates an unqualified Id attribute when id_ is set and returns it, or null otherwise; it is
   * not attached to parent here.
   */
  protected Attr marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext context,
      Element parent)
  {
    super.marshalIDAttribute(context, parent);

    Attr idAttr = null;
    if (id_ != null) {
      Document doc = parent.getOwnerDocument();
      idAttr = doc.createAttributeNS("", "Id");
      idAttr.setValue(id_);
    }
    return idAttr;
  }

  protected void unmarshalAttributes(NamedNodeMap attrs,
      javax.xml.crypto.dom.DOMCryptoContext context) throws MarshalException
  {
    super.unmarshalAttributes(attrs, context);
    // Id is read after the inherited attributes have been handled.
    this.id_ = unmarshalIDAttribute(attrs, context, "Id");
  }

  /**
   * Transforms is appended after the parent's children, before anything a subclass adds.
   */
  protected List getChildStructures()
  {
    List temp = super.getChildStructures();
    if (transforms_ != null) {
      temp.add(transforms_);
    }
    return temp;
  }

  protected void putChildStructure(DOMStructure child)
      throws MarshalException
  {
    super.putChildStructure(child);
    // Other children are left to subclasses, which call this method first.
    if (child instanceof TransformsImpl) {
      transforms_ = (TransformsImpl) child;
    } else {
      return;
    }
  }
}
