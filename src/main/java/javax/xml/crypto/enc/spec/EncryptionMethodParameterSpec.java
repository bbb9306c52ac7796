package javax.xml.crypto.enc.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A specification of algorithm parameters for an EncryptionMethod.
 */
public interface EncryptionMethodParameterSpec extends AlgorithmParameterSpec
{
}
