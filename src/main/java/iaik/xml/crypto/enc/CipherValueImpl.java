package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.CipherValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 * 
 * A base64 encoded octet sequence which is the <CODE>cipherText</CODE> where
 * the value contained within this element MUST be base64 encoded binary data.
 * All white space (i.e. #x20, #x9, #xD, #xA) is ignored.<br>
 * </p>
 * 
 * <p>
 * <a href="http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-CipherValue"
 * target="_blank">
 * http://www.w3.org/TR/2002/REC-xmlenc-core-20021210/#sec-CipherValue</a>
 * </p>
 */
public class CipherValueImpl extends XencDOMStructure implements CipherValue {

  /**
   * The cipher text value
   */
  byte[] value;

  /**
   * Creates a <code>CipherValue</code> from an <code>Element</code>.
   * 
   * @param context the <code>DOMCryptoContext</code>
   * @param dom an <code>Element</code> 
   * throws MarshalException if the element is not an xenc:CipherValue or if it is incompletely formed or if a <code>MarshalException</code>
   *          occurs while unmarshalling the element
   */
  public CipherValueImpl(DOMCryptoContext context, Node dom) throws MarshalException {
    super(dom);
    value = null;

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // Unmarshalling must set the value for the element to count as complete.
    unmarshal(context);

    if (value == null) {
      throw new MarshalException("The content of element '" + dom + "' is not complete.");
    }
  }

  /**
   * Creates a <code>CipherValue</code> object with no value. The
   * <code>value</code> must be appended before using it in Encryption.
   */
  public CipherValueImpl() {
    value = null;
  }

  /**
   * Creates an <code>CipherValue</code> from the relevant ciphertext provided as an InputStream. 
   * 
   * @param cipherValueStream the <code>InputStream</code> containing the ciphertext.
   */
  public CipherValueImpl(InputStream cipherValueStream) {
    value = null;
    
    if (cipherValueStream == null) {
      throw new NullPointerException("Argument 'cipherValueStream' must not be null.");
    } 
    
    // The whole stream is read in chunks of up to 1024 bytes. For example, 2500 bytes may arrive
    // as 1024, 1024 and 452. The stream is read to its end but not closed here.
    byte[] buffer = new byte[1024];
    int numBytes = 0;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      while ((numBytes = cipherValueStream.read(buffer)) != -1) {
        baos.write(buffer, 0, numBytes);
      }
    }
    catch (IOException ioe) {
      // A read failure becomes IllegalArgumentException with only the original message, not the
      // cause.
      throw new IllegalArgumentException(ioe.getMessage());
    }
    
    value = baos.toByteArray();
  }

  @Override
  public String getLocalName() {
    return "CipherValue";
  }

  /*
   * (non-Javadoc)
   * @see javax.xml.crypto.enc.CipherValue#getValue()
   */
  @Override
  public byte[] getValue() {
    // A copy is returned, so callers cannot change the stored bytes. The result is null when no
    // value is set.
    return value!=null ? (byte[])value.clone() : null;
  }

  /**
   * Sets the ciphertext value. 
   * If this method is not called, the <code>value</code> must be appended before using it in Encryption.
   *
   * @param value the cipher text value to set
   */
  public void setValue(byte[] value) {
    // The array is kept as given, so later changes made by the caller show through.
    this.value = value;
  }
  
  public InputStream getValueStream() {
    // The stream reads the stored array directly and returns null when no value is set.
    return value != null ? new ByteArrayInputStream(value) : null;
  }
  
  @Override
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // marshal and append the attribute
    Element mElem = super.marshalElement(context, parent, nextSibling);

    // With no value, the element is written empty so that appendValue can fill it later.
    if (value != null) {
      // add the cipher value to the element
      addBytesToElement(mElem, this.value, context);
    }
    
    return mElem;
  }

  /**
   * Unmarshals the element and reads the cipher value from its content.
   */
  @Override
  protected void unmarshalElement(DOMCryptoContext context, Element elem) throws MarshalException {
    super.unmarshalElement(context, elem);
    value = getBytesFromElement(elem);
  }

  public void appendValue(DOMCryptoContext context, byte[] value) throws MarshalException {
    // A state_ below 1 is taken as not yet marshaled; there must be a node to append to.
    if (state_ < 1) {
      throw new MarshalException("Element hasn't been marshaled yet.");
    } 
    else if (this.value != null) {
      throw new MarshalException("Digest value has already been appended.");
    } 
    else {
      this.value = value;
      // The bytes are stored and then written into the already marshaled node.
      addBytesToElement((Element)this.getNode(), value, context);
    } 
  } 
}
