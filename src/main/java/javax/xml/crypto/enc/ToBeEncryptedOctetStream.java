/*
 * Holds an input stream of octets to be encrypted, plus optional type, MIME type and encoding
 * strings. Nothing is read from the stream here.
 */
package javax.xml.crypto.enc;

import java.io.InputStream;

public class ToBeEncryptedOctetStream implements ToBeEncrypted {
  private InputStream inputStream;
  
  private String type;
  
  private String mimeType;
  
  private String encoding;
  
  public ToBeEncryptedOctetStream(InputStream inputStream) {
    // A null stream is rejected at construction, so getInputStream never returns null. With this
    // constructor the metadata fields stay null.
    if (inputStream == null) 
      throw new NullPointerException("Argument 'inputStream' must not be " +
        "null.");
    
    this.inputStream = inputStream;
  }

  public ToBeEncryptedOctetStream(InputStream inputStream, String type, 
      String mimeType, String encoding) {
    
    if (inputStream == null) 
      throw new NullPointerException("Argument 'inputStream' must not be " +
        "null.");
    this.inputStream = inputStream;
    this.type = type;
    this.mimeType = mimeType;
    this.encoding = encoding;
  }


  /* (non-Javadoc)
   * @see javax.xml.crypto.enc.ToBeEncrypted#getEncoding()
   */
  public String getEncoding() {
    return encoding;
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.enc.ToBeEncrypted#getMimeType()
   */
  public String getMimeType() {
    return mimeType;
  }

  /* (non-Javadoc)
   * @see javax.xml.crypto.enc.ToBeEncrypted#getType()
   */
  public String getType() {
    return type;
  }
  
  /**
   * Returns the stored stream itself, not a copy, so bytes one caller reads are gone for the next.
   */
  public InputStream getInputStream() {
    return inputStream;
  }
}
