package iaik.xml.crypto.dsig.keyinfo;

import java.security.PublicKey;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Base class for ECDSA key values.
 */
public abstract class ECDSAKeyValueTypeImpl extends KeyValueType {

  public ECDSAKeyValueTypeImpl(PublicKey publicKey) {
    super(publicKey);
  }

  public ECDSAKeyValueTypeImpl(Node element) throws MarshalException {
    super(element);
  }
  
  // always creates the Eccelerate based implementation
  public static ECDSAKeyValueTypeImpl newInstance(PublicKey publicKey) {
    // The key's type is not checked here, and callers only see the abstract type.
    return new EccelerateDSAKeyValueImpl(publicKey);
  }

}
