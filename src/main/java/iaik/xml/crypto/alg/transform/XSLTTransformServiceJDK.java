package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.NodeSetData2OctetStreamDataExpatiator;
import iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.dsig.URIResolverImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * <p>
 * Implementation of the XSLT Transform for XML signatures. For use with the JDK's internal
 * XSLTC only; other transformers are rejected.
 * 
 */
public class XSLTTransformServiceJDK extends TransformServiceImpl {

  private final static String MIN_JAVA_VERSION = "1.5.0_12".intern();


  /**
   * The transform parameter spec.
   */
  XSLTTransformParameterSpec transformSpec;

  /**
   * The transform parameters.
   */
  XSLTTransformParameterImpl transformParams;


  /**
   * Set the transform parameter spec.
   * 
   * @param transformParameterSpec
   *          The transform parameter spec.
   * @throws InvalidAlgorithmParameterException
   *           If the transform parameter spec is invalid.
   */
  protected void setParameterSpec(AlgorithmParameterSpec transformParameterSpec)
      throws InvalidAlgorithmParameterException {
    // Null is rejected; a spec of any other type fails the cast with ClassCastException.
    if (transformParameterSpec == null) {
      throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
          + " requires parameters.");
    }
    transformSpec = (XSLTTransformParameterSpec) transformParameterSpec;
  }


  /**
   * Set the transform parameters.
   * 
   * @param params
   *          The transform parameters as a list.
   * @throws InvalidAlgorithmParameterException
   *           If the transform parameters are invalid.
   */
  protected void setParameterSpec(java.util.List params) throws InvalidAlgorithmParameterException {
    // Exactly one XSLTTransformParameterImpl is accepted, and both fields are set from it. Other
    // non-empty lists are rejected, and an empty list counts as missing parameters.
    if ((params.size() == 1) && (params.get(0) instanceof XSLTTransformParameterImpl)) {
      this.transformParams = (XSLTTransformParameterImpl) params.get(0);
      this.transformSpec = new XSLTTransformParameterSpec(
          new DOMStructure(this.transformParams.getStylesheet()));
      return;
    } else if (params.size() != 0) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported "
          + "by Transform " + getAlgorithm() + ".");
    }
    throw new InvalidAlgorithmParameterException("Transform " + getAlgorithm()
        + " requires parameters.");

  }


  /**
   * Return the transform parameters as a list.
   * 
   * @return List The transform parameters as a list.
   */
  public java.util.List getAlgorithmParameters() {
    // Built lazily when the spec was set directly. This requires transformSpec to hold a
    // DOMStructure stylesheet.
    if (this.transformParams == null) {
      this.transformParams = new XSLTTransformParameterImpl(
          ((DOMStructure) this.transformSpec.getStylesheet()).getNode());
    }
    java.util.List retval = new java.util.ArrayList(1);
    retval.add(this.transformParams);
    return retval;
  }


  /**
   * Return the transformParameterSpec.
   * 
   * @return AlgorithmParameterSpec The transformParameterSpec.
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return this.transformSpec;
  }


  /**
   * Generates a Transformer object that is capable of executing a secure transformation.
   * 
   * @param uriRes
   *          resolver that should be used for import and includes
   * @param domSource
   *          Element that is to be imported into the transformer
   * @param context
   *          current XML crypto context, used for debug output
   * @return secure transformer configured to do the defined transformation
   * @throws TransformerConfigurationException
   *           if we cannot instantiate the transformer
   * @throws TransformException
   *           if something else goes wrong.
   */
  public static Transformer secureTransformer(URIResolverImpl uriRes, DOMSource domSource,
      XMLCryptoContext context) throws TransformerConfigurationException, TransformException {
    TransformerFactory factory = TransformerFactory.newInstance();
    // conforming to JAXP: look if the secure-processing feature can be set by reflection:
    ErrorListener listener = new ErrorListener() {

      public void warning(TransformerException ex) throws TransformerException {
        throw ex;
      }


      public void error(TransformerException ex) throws TransformerException {
        throw ex;
      }


      public void fatalError(TransformerException ex) throws TransformerException {
        throw ex;
      }
    };
    // Warnings and errors are rethrown as well as fatal errors, so any problem while compiling the
    // stylesheet aborts newTransformer.
    factory.setErrorListener(listener);
    // setFeature is taken from TransformerFactory, which declares it, so any factory's
    // implementation is called. A failure is only logged, and the class-name and version checks
    // below still apply.
    try {
      Method m = TransformerFactory.class.getMethod("setFeature",
        new Class[] { String.class, boolean.class });
      m.invoke(factory, new Object[] { XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE });
    } catch (Throwable t) {
      OutputStreamWriter debugOut = Debug.getOutputStreamWriterFrom(context);
      if (debugOut != null) {
        try {
          debugOut.write("\nEnabling feature \"" + XMLConstants.FEATURE_SECURE_PROCESSING
              + "\" for XALAN not possible.\nUsing alternative security mechanism.");
          debugOut.flush();
        } catch (IOException e) {
          Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
        }
      }
    }

    // Set before newTransformer so that xsl:import and xsl:include in the stylesheet resolve
    // through it during compilation.
    factory.setURIResolver(uriRes);
    Transformer t = XSLTTransformService.newTransformer(factory, domSource);
    // Only the JDK's internal XSLTC, recognized by its class-name prefix, is accepted. It relies
    // on the secure-processing feature, and there is no extension-blocking fallback in this class.
    if (t.getClass().getName().startsWith("com.sun")) { // JDKs internal XSLTC
      String jvers = XSecProvider.getSysProperty("java.version");
      // Checked only when XSecProvider.useJDKsXercesXalan() is true. The comparison is by string:
      // "1.5.0_06" sorts below "1.5.0_12" and is rejected, while "1.6.0" sorts above it and
      // passes.
      if (XSecProvider.useJDKsXercesXalan() && jvers.compareTo(MIN_JAVA_VERSION) < 0) {
        throw new TransformException(
            "XSLTC's secure processing feature is not working in versions supplied with jre before "
                + MIN_JAVA_VERSION + " . Please Update your Java Version from currently " + jvers
                + "to at least " + MIN_JAVA_VERSION);
      }
      return t;
    }
    // Every other engine, such as a standalone Xalan, is refused here; XSLTTransformService
    // accepts those.
    throw new TransformException(XSLTTransformServiceJDK.class.getName()
        + " is for use with JDKs XSLTC only. Try registering XSLTTransformService"
        + " with XSecProvider instead.");
  }


  /**
   * Transform the input.
   * 
   * @param input
   *          The input.
   * @param context
   *          The dsig context for the transform.
   * @return Data The transformed input.
   * @throws TransformException
   *           If an error occurs while transforming.
   */
  public Data transform(Data input, XMLCryptoContext context) throws TransformException {
    if (input instanceof NodeSetData2OctetStreamDataExpatiator) {
      input = ((NodeSetData2OctetStreamDataExpatiator) input)
          .expatiateNodeSetData2OctetstreamData(context, false);
    } else if (input instanceof NodeSetData) {
      // Node-set input is serialized with inclusive canonicalization (without comments) because
      // the stylesheet is applied to an octet stream.
      String canonAlg = CanonicalizationMethod.INCLUSIVE;
      Provider deleg = null;
      try {
        deleg = XSecProvider.getDelegationProvider("TransformService." + canonAlg, null);
      } catch (final NoSuchAlgorithmException ex) {
        // The anonymous subclass overrides getCause to expose the failed provider lookup.
        throw new TransformException() {
          public Throwable getCause() {
            return ex;
          }
        };
      }
      TransformService transS;
      // Unlike XSLTTransformService, this falls back to any registered provider rather than to
      // this service's own provider.
      if (deleg != null) {
        try {
          transS = TransformService.getInstance(canonAlg, "DOM", deleg);
        } catch (NoSuchAlgorithmException ex) {
          // If the delegation provider does not offer the algorithm, any registered provider is
          // accepted.
          try {
            transS = TransformService.getInstance(canonAlg, "DOM");
          } catch (final NoSuchAlgorithmException ex1) {
            throw new TransformException("Delegation provider not registered, any more.") {
              public Throwable getCause() {
                return ex1;
              }
            };
          }
        }
      } else {
        try {
          transS = TransformService.getInstance(canonAlg, "DOM");
        } catch (final NoSuchAlgorithmException ex) {
          throw new TransformException("Delegation provider not registered, any more.") {
            public Throwable getCause() {
              return ex;
            }
          };
        }        
      }
      // Assumes the canonicalization result is octet-stream data; anything else throws
      // ClassCastException.
      input = (OctetStreamData) transS.transform(input, context);
    }
    if (input instanceof OctetStreamData) {
      OctetStreamData osdata = (OctetStreamData) input;
      InputStream is = osdata.getOctetStream();
      // The stylesheet must be held as a DOMStructure; another XMLStructure fails this cast.
      Node xsltNode = ((DOMStructure) this.transformSpec.getStylesheet())
          .getNode();
      // Falls back to a default dereferencer when the context supplies none.
      URIDereferencer uriDer = (context.getURIDereferencer() != null) ? 
              context.getURIDereferencer() : new URIDereferencerImpl();
      // Always wrapped in URIResolverImpl, even when the dereferencer already resolves URIs,
      // because secureTransformer takes only that type.
      URIResolverImpl uriRes = new URIResolverImpl(uriDer, context,
          xsltNode.getOwnerDocument());
      DOMSource stylesheetSource = new DOMSource(xsltNode);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
        // conforming to JAXP: look if the secure-processing feature can be set
        // by reflection:
        Transformer t = secureTransformer(uriRes, stylesheetSource, context);
        // Applies the factory's rethrow-everything policy to warnings and errors raised while the
        // stylesheet runs.
        ErrorListener listener = new ErrorListener() {

          /*
           * (non-Javadoc)
           * 
           * @see
           * javax.xml.transform.ErrorListener#warning(javax.xml.transform.
           * TransformerException )
           */
          public void warning(TransformerException arg0) throws TransformerException {
            throw arg0;
          }


          /*
           * (non-Javadoc)
           * 
           * @see
           * javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException
           * )
           */
          public void error(TransformerException arg0) throws TransformerException {
            throw arg0;
          }


          /*
           * (non-Javadoc)
           * 
           * @see
           * javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.TransformerException
           * )
           */
          public void fatalError(TransformerException arg0) throws TransformerException {
            throw arg0;
          }
        };
        t.setErrorListener(listener);
        // Repeated on the transformer so that lookups made at run time, such as document(), also
        // go through this resolver.
        t.setURIResolver(uriRes);
        try {
          // Optional context property: any non-null value is applied through toString() as Xalan's
          // line-separator output property. Any exception from this step becomes a
          // TransformException.
          Object lsepObj = context
              .getProperty("iaik.xml.crypto.alg.transform.XSLTTransformService#line-separator");
          if (lsepObj != null) {
            t.setOutputProperty("{http://xml.apache.org/xalan}line-separator", lsepObj.toString());
          }
        } catch (Exception iae) {
          throw new TransformException(iae);
        }
        // The whole output is buffered in memory before it is returned.
        t.transform(new StreamSource(is), new StreamResult(baos));
      } catch (TransformerConfigurationException e) {
        throw new TransformException(e);
      } catch (TransformerException e) {
        // A parse failure that reports "end of file" gets a hint added, because an empty octet
        // stream produces that message.
        if (e.getMessage().indexOf("end of file") != -1) {
          throw new TransformException(
              e.getMessage() + " Might be caused by empty input to the XSLT transform.", e);
        }
        throw new TransformException(e);
      }
      return new OctetStreamData(new ByteArrayInputStream(baos.toByteArray()), osdata.getURI(),
          osdata.getMimeType());
    }
    // Reached for input that is neither a node set nor an octet stream.
    throw new ClassCastException("The data type is not compatible with this "
        + getClass().getName() + ".");
  }
}
