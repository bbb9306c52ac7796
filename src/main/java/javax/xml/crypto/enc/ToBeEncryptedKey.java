/*
 * Holds a Key to be encrypted together with optional type, MIME type and encoding strings, which
 * the getters return unchanged.
 */
package javax.xml.crypto.enc;

import java.security.Key;

public class ToBeEncryptedKey implements ToBeEncrypted {

  private Key key;

  private String type;
  private String mimeType;
  private String encoding;
  
  public ToBeEncryptedKey(Key key) {
    // Only the key is required; the one-argument constructor leaves type, mimeType and encoding
    // null.
    if (key == null) 
      throw new NullPointerException("Argument 'key' must not be null.");
    
    this.key = key;
  }
  
  public ToBeEncryptedKey(Key key, String type, String mimeType, 
      String encoding) {
    
    if (key == null) 
      throw new NullPointerException("Argument 'key' must not be null.");
    
    this.key = key;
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
   * Returns the same Key instance that was passed in, never null because of the constructor
   * checks.
   */
  public Key getKey() {
    return key;
  }
}
