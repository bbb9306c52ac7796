/*
 * Wraps an already compiled Xalan transformer so that stylesheets cannot use extensions. It reuses
 * the other transformer's stylesheet and overrides the extension hooks. An extension element is
 * reported as unavailable. A function-availability check, or either kind of extension-function
 * call, throws a TransformerException naming the namespace and function.
 */
package iaik.xml.crypto.alg.transform;

import java.util.Vector;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.functions.FuncExtFunction;

/**
 * Xalan transformer that refuses all extension elements and functions.
 */
final class ExtensionBlockingTransformer extends TransformerImpl {
  ExtensionBlockingTransformer(TransformerImpl impl) 
    throws TransformerConfigurationException {
    // The new transformer runs the same compiled stylesheet as impl, so the stylesheet is not
    // compiled a second time.
    super(impl.getStylesheet());
  }

  public boolean elementAvailable(String ns, String funcName)
    throws TransformerException {
    // Element lookups just answer no, while function lookups and calls below fail outright.
    return false;
  }

  public boolean functionAvailable(String ns, String funcName)
    throws TransformerException {
    throw new TransformerException("Extensions are insecure: "+ns+":"+funcName);
  }

  public Object extFunction(String ns, String funcName, Vector argVec,
      Object methodKey) throws TransformerException {
    throw new TransformerException("Extensions are insecure"+ns+":"+funcName);
  }

  public Object extFunction(FuncExtFunction fn, Vector argVec)
    throws TransformerException {
    throw new TransformerException("Extensions are insecure "
        +fn.getNamespace()+":"+fn.getFunctionName());
  }
}
