package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract base type for a list of transforms.
 *
 * <pre>
 * &lt;element name="Transforms" type="ds:TransformsType"/>
 * &lt;complexType name="TransformsType">
 *   &lt;sequence>
 *     &lt;element ref="ds:Transform" maxOccurs="unbounded"/>
 *   &lt;/sequence>
 * &lt;/complexType>
 * &lt;element name="Transform" type="ds:TransformType"/>
 * &lt;complexType name="TransformType" mixed="true">
 *   &lt;sequence>
 *     &lt;any namespace="##other" minOccurs="0" maxOccurs="unbounded"/>
 *     &lt;!-- (1,1) elements from (0,unbounded) namespaces --&gt;
 *   &lt;/sequence>
 *   &lt;attribute name="Algorithm" type="anyURI" use="required"/>
 * &lt;/complexType>
 * </pre>
 *
 */
public abstract class TransformsType extends DOMStructure {

  protected List transforms_;

  protected List appliedTransforms_;

  protected TransformsType(Node node) {
    super(node);
  }

  /**
   * CanonicalizationMethod entries are replaced by plain TransformImpl objects before the list is
   * copied.
   */
  protected TransformsType(List transforms) {
    transforms_ = Utils.copyList(checkCanonicalizationMethod(transforms), TransformImpl.class, "transforms",
        false, false);
  }

  /**
   * Applied transforms are kept separately and always listed ahead of transforms_.
   */
  protected TransformsType(List appliedTransforms, List transforms) {
    appliedTransforms_ = Utils.copyList(appliedTransforms, TransformImpl.class, "appliedTransforms", true,
        true);

    transforms_ = Utils.copyList(checkCanonicalizationMethod(transforms), TransformImpl.class, "transforms",
        true, true);
  }

  /**
   * Returns an unmodifiable list of the applied transforms, if any, followed by the transforms.
   *
   * @see javax.xml.crypto.dsig.Reference#getTransforms()
   */
  public List getTransforms() {
    List transforms = new ArrayList();
    if (appliedTransforms_ != null) {
      transforms.addAll(appliedTransforms_);
    }
    transforms.addAll(transforms_);

    return Collections.unmodifiableList(transforms);
  }

  @Override
  public String getLocalName() {
    return "Transforms";
  }

  @Override
  protected List getChildStructures() {
    // Applied transforms come first, matching the order returned by getTransforms.
    List childStructures = super.getChildStructures();

    if (appliedTransforms_ != null) {
      childStructures.addAll(appliedTransforms_);
    }
    childStructures.addAll(transforms_);

    return childStructures;
  }

  @Override
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {

    Object object;
    int maxNumOfTransforms;
    // The optional context property must be an Integer, and both lists count toward it. For
    // example, a limit of 5 with 2 applied and 4 other transforms gives 6, which is rejected.
    if ((object = context.getProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms")) != null) {
      int numOfTransforms = ((transforms_ == null) ? 0 : transforms_.size())
          + ((appliedTransforms_ == null) ? 0 : appliedTransforms_.size());
      maxNumOfTransforms = ((Integer) object).intValue();
      if (numOfTransforms > maxNumOfTransforms) {
        throw new MarshalException("Denial of Service suspected as the Number of Transforms \"" + numOfTransforms
            + "\" exceeded maximum number of transforms \"" + maxNumOfTransforms + "\"");
      }
    }
    return super.marshal(context, parent, nextSibling);
  }

  @Override
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    // The limit is checked only after all Transform children have been collected, and it counts
    // transforms_ alone.
    super.unmarshalStructures(children, context);

    Object object;
    int maxNumOfTransforms;
    if ((object = context.getProperty("iaik.xml.crypto.dsig.TransformsType.maxNumOfTransforms")) != null) {
      maxNumOfTransforms = ((Integer) object).intValue();
      if (transforms_.size() > maxNumOfTransforms) {
        throw new MarshalException("Denial of Service suspected as the Number of Transforms \"" + transforms_.size()
            + "\" exceeded maximum number of transforms \"" + maxNumOfTransforms + "\"");
      }
    }
  }

  @Override
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    // Children other than TransformImpl are ignored.
    if (child instanceof TransformImpl) {
      transforms_.add(child);
      return;
    }
  }

  /**
   * Applies the transforms as specified in the <code>transform</code> list to the actual <code>data</code>.<br>
   * While there are transforms left in the <code>transforms</code> list that shall be applied to the actual
   * <code>data</code>, it checks, if an expatiation needs to be done to the data by looking ahead at the next transform
   * in the <code>iterator</code>.<br>
   *
   * @return the data that is the result of applying the transforms in the <code>transforms</code> list to the
   *         <code>data</code>
   */
  public Data applyTransforms(XMLCryptoContext xmlCryptoContext, Data data) throws TransformException {

    Data newData;
    OutputStream expatiationOutput;
    TransformImpl transform;
    ListIterator transformsIterator;
    int transformNumber = 0;

    // Debug output is produced only when the context supplies a stream. Write failures are logged
    // and never stop the transforms.
    expatiationOutput = Debug.getOutputStreamFrom(xmlCryptoContext);
    transformsIterator = transforms_.listIterator();
    // Wrapping looks ahead at the next transform through the shared iterator, so the input may
    // already be converted before the first transform runs.
    newData = NodeSetData2OctetStreamDataExpatiator.wrapForExpatiation(this, transformsIterator, data,
        xmlCryptoContext);

    while (transformsIterator.hasNext()) {
      transform = (TransformImpl) transformsIterator.next();
      if (expatiationOutput != null) {
        OutputStreamWriter msgWriter = new OutputStreamWriter(expatiationOutput);
        // Numbering in the debug output starts at 1.
        ++transformNumber;
        try {
          msgWriter
              .write("==========================================================================\n");
          msgWriter.write("Transform " + transformNumber + " (" + transform.getAlgorithm() + ")\n");
          msgWriter.write(transform.toString() + "\n");
          msgWriter.flush();
        } catch (IOException e) {
          Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
        }
      }

      newData = transform.transform(newData, xmlCryptoContext);

      // write transformed data
      if (expatiationOutput != null) {
        try {
          // Debug.data may return a replacement Data, so its result is used from here on.
          newData = Debug.data(newData, expatiationOutput);
        } catch (IOException e) {
          Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
        }
      }

      // Re-wrapped after every step, with the iterator now positioned at the following transform.
      newData = NodeSetData2OctetStreamDataExpatiator.wrapForExpatiation(this, transformsIterator, newData,
          xmlCryptoContext);
    }

    // this is produced just for formatting
    if (expatiationOutput != null) {
      OutputStreamWriter msgWriter = new OutputStreamWriter(expatiationOutput);
      try {
        msgWriter.write("==========================================================================\n");
        msgWriter.flush();
      } catch (IOException e) {
        Debug.topLevelLog("Failed to write to debug output stream. " + e.getMessage());
      }
    }

    // when signing, expatiate the last node set
    if ((xmlCryptoContext instanceof XMLSignContext) && (newData instanceof NodeSetData2OctetStreamDataExpatiator)) {
      newData = ((NodeSetData2OctetStreamDataExpatiator) newData)
          .expatiateNodeSetData2OctetstreamData(xmlCryptoContext, true);
    }

    return newData;
  }

  /**
   * Returns a copy of the given transforms List in which each CanonicalizationMethod is replaced by a new
   * TransformImpl with the same algorithm and parameters, if that can be created. A null or empty List is returned
   * as is.
   */
  protected List checkCanonicalizationMethod(List transforms) {
    if (transforms == null)
      return transforms;

    if (transforms.isEmpty())
      return transforms;

    List transformsList = new ArrayList(transforms.size());

    // copy the transforms
    for (Iterator iterator = transforms.iterator(); iterator.hasNext();) {
      Transform transform = (Transform) iterator.next();
      if (transform instanceof CanonicalizationMethod) {
        // replace the canonicalization method by a plain transform, keeping it on failure
        try {
          // The parameter spec must be a TransformParameterSpec. Any failure, including a failed
          // cast, keeps the original object in the list.
          transformsList.add(new TransformImpl(transform.getAlgorithm(), (TransformParameterSpec) transform
              .getParameterSpec()));
        } catch (Exception e) {
          transformsList.add(transform);
        }
      } else
        transformsList.add(transform);
    }

    return transformsList;
  }
}
