package javax.xml.crypto.enc.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A specification of algorithm parameters for an AgreementMethod.
 */
public interface AgreementMethodParameterSpec extends AlgorithmParameterSpec
{
}
