/*
 * Defines algorithm identifier URIs for digests, signatures, an MGF1 parameter and encryption,
 * each built once at class initialization by appending a suffix to one of three namespace bases
 * (2001, 2007 or 2021). Because each identifier is a whole string, the base and separator are part
 * of its value. The RSA RIPEMD-160 identifier cuts the trailing '#' from the 2001 base and appends
 * "/rsa-ripemd160", while its errata twin keeps the '#'. So these are two distinct strings for one
 * algorithm name. The class holds no state beyond these final fields.
 */
package iaik.xml.crypto;

/**
 * Some more XML security constants.
 */
public final class XmldsigMore {

  /**
   * The private constructor blocks instantiation, so the class serves only as a holder of static
   * constants.
   */
  private XmldsigMore() {}

  /** 
   * XML namespace for this specification specs in its original space. 
   * In particular, it defines most algorithm identifiers.  
   */
  public static final String XMLDSIG_MORE_NS_2001 = "http://www.w3.org/2001/04/xmldsig-more#";

  /** 
   * XML namespace for later xmldsig-more specifications. 
   * In particular, it defines a handful extra algorithm identifiers.  
   */
  public static final String XMLDSIG_MORE_NS_2007 = "http://www.w3.org/2007/05/xmldsig-more#";
  
  /**
   * XML namespace for the EdDSA algorithms.
   */
  public static final String XMLDSIG_MORE_NS_2021 = "http://www.w3.org/2021/04/xmldsig-more#";
  
  // digest methods:
  public static final String DIGEST_MD5     = XMLDSIG_MORE_NS_2001 + "md5";
  /**
   * Like MD5 above, these SHA-2 digests take the 2001 base, giving for example the 2001 namespace
   * followed by "sha224".
   */
  public static final String DIGEST_SHA224  = XMLDSIG_MORE_NS_2001 + "sha224";
  public static final String DIGEST_SHA384  = XMLDSIG_MORE_NS_2001 + "sha384";
  /**
   * The SHA-3 digests switch to the 2007 base, and their suffixes keep the hyphen, as in
   * "sha3-224".
   */
  public static final String DIGEST_SHA3_224 = XMLDSIG_MORE_NS_2007 + "sha3-224";
  public static final String DIGEST_SHA3_256 = XMLDSIG_MORE_NS_2007 + "sha3-256";
  public static final String DIGEST_SHA3_384 = XMLDSIG_MORE_NS_2007 + "sha3-384";
  public static final String DIGEST_SHA3_512 = XMLDSIG_MORE_NS_2007 + "sha3-512";

  // signature methods:
  /** These are the formal IDs in XMLDSig More */
  public static final String SIGNATURE_RSA_SHA224   = XMLDSIG_MORE_NS_2001 + "rsa-sha224";
  /**
   * The plain RSA signature identifiers put the algorithm before the digest ("rsa-sha256") and all
   * use the 2001 base.
   */
  public static final String SIGNATURE_RSA_SHA256   = XMLDSIG_MORE_NS_2001 + "rsa-sha256";
  public static final String SIGNATURE_RSA_SHA384   = XMLDSIG_MORE_NS_2001 + "rsa-sha384";
  public static final String SIGNATURE_RSA_SHA512   = XMLDSIG_MORE_NS_2001 + "rsa-sha512";
  /**
   * MD5 is the only non-SHA digest among these RSA constants; RIPEMD-160 is handled separately
   * below with its two spellings.
   */
  public static final String SIGNATURE_RSA_MD5      = XMLDSIG_MORE_NS_2001 + "rsa-md5";

  // uses "/" instead of the trailing "#" of the namespace
  public static final String SIGNATURE_RSA_RIPEMD160 = XMLDSIG_MORE_NS_2001.substring(0, XMLDSIG_MORE_NS_2001.length() -1) + "/rsa-ripemd160";
  // keeps the "#" of the namespace
  public static final String SIGNATURE_RSA_RIPEMD160_ERRATA = XMLDSIG_MORE_NS_2001 + "rsa-ripemd160";

  /**
   * The HMAC identifiers all use the 2001 base with '#', including "hmac-ripemd160", unlike the
   * slash form of the RSA RIPEMD-160 constant.
   */
  public static final String SIGNATURE_HMAC_SHA224   = XMLDSIG_MORE_NS_2001 + "hmac-sha224";
  public static final String SIGNATURE_HMAC_SHA256   = XMLDSIG_MORE_NS_2001 + "hmac-sha256";
  public static final String SIGNATURE_HMAC_SHA384   = XMLDSIG_MORE_NS_2001 + "hmac-sha384";
  public static final String SIGNATURE_HMAC_SHA512   = XMLDSIG_MORE_NS_2001 + "hmac-sha512";
  public static final String SIGNATURE_HMAC_RIPEMD160 = XMLDSIG_MORE_NS_2001 + "hmac-ripemd160";
  public static final String SIGNATURE_HMAC_MD5      = XMLDSIG_MORE_NS_2001 + "hmac-md5";

  /**
   * The ECDSA identifiers from SHA-1 through SHA-512 share the 2001 base.
   */
  public static final String SIGNATURE_ECDSA_SHA1   = XMLDSIG_MORE_NS_2001 + "ecdsa-sha1";
  public static final String SIGNATURE_ECDSA_SHA224 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha224";
  public static final String SIGNATURE_ECDSA_SHA256 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha256";
  public static final String SIGNATURE_ECDSA_SHA384 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha384";
  public static final String SIGNATURE_ECDSA_SHA512 = XMLDSIG_MORE_NS_2001 + "ecdsa-sha512";

  /**
   * ECDSA with RIPEMD-160 is the one ECDSA identifier built on the 2007 base, so a prefix check on
   * the 2001 base would miss it.
   */
  public static final String SIGNATURE_ECDSA_RIPEMD160 = XMLDSIG_MORE_NS_2007 + "ecdsa-ripemd160";

  /** RSASSA-PSS signature method. */
  public static final String SIGNATURE_RSA_SSA_PSS     = XMLDSIG_MORE_NS_2007 + "rsa-pss";
  /** 
   *  The MGF1 algorithm parameter identifier.  
   */
  public static final String ALGORITHM_PARAMETER_MGF1  =  XMLDSIG_MORE_NS_2007 + "MGF1";

  /**
   * RSA-with-MGF1 signature methods.
   */
  public static final String SIGNATURE_RSA_MD2_MGF1 = XMLDSIG_MORE_NS_2007 + "md2-rsa-MGF1";
  /**
   * The MGF1 signature identifiers reverse the plain RSA order, putting the digest first and
   * ending in "-rsa-MGF1", all on the 2007 base.
   */
  public static final String SIGNATURE_RSA_MD5_MGF1 = XMLDSIG_MORE_NS_2007 + "md5-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA1_MGF1 = XMLDSIG_MORE_NS_2007 + "sha1-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA224_MGF1 = XMLDSIG_MORE_NS_2007 + "sha224-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA256_MGF1 = XMLDSIG_MORE_NS_2007 + "sha256-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA384_MGF1 = XMLDSIG_MORE_NS_2007 + "sha384-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA512_MGF1 = XMLDSIG_MORE_NS_2007 + "sha512-rsa-MGF1";
  public static final String SIGNATURE_RSA_RIPEMD128_MGF1 = XMLDSIG_MORE_NS_2007 + "ripemd128-rsa-MGF1";
  public static final String SIGNATURE_RSA_RIPEMD160_MGF1 = XMLDSIG_MORE_NS_2007 + "ripemd160-rsa-MGF1";
  public static final String SIGNATURE_RSA_WHIRLPOOL_MGF1 = XMLDSIG_MORE_NS_2007 + "whirlpool-rsa-MGF1";
  /**
   * The SHA-3 variants keep the digest's hyphen, so the suffix reads "sha3-224-rsa-MGF1" with
   * three hyphens.
   */
  public static final String SIGNATURE_RSA_SHA3_224_MGF1 = XMLDSIG_MORE_NS_2007 + "sha3-224-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA3_256_MGF1 = XMLDSIG_MORE_NS_2007 + "sha3-256-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA3_384_MGF1 = XMLDSIG_MORE_NS_2007 + "sha3-384-rsa-MGF1";
  public static final String SIGNATURE_RSA_SHA3_512_MGF1 = XMLDSIG_MORE_NS_2007 + "sha3-512-rsa-MGF1";
  
  /**
   * EdDSA signature methods.
   */
  public static final String SIGNATURE_EDDSA_ED25519 =  XMLDSIG_MORE_NS_2021 + "eddsa-ed25519";
  
  /**
   * The EdDSA identifiers use the 2021 base. The "ph" and "ctx" suffixes make separate identifiers
   * from plain "eddsa-ed25519".
   */
  public static final String SIGNATURE_EDDSA_ED25519PH =  XMLDSIG_MORE_NS_2021 + "eddsa-ed25519ph";

  public static final String SIGNATURE_EDDSA_ED25519CTX =  XMLDSIG_MORE_NS_2021 + "eddsa-ed25519ctx";
  
  /**
   * The Ed448 identifiers follow the same pattern as Ed25519 on the 2021 base.
   */
  public static final String SIGNATURE_EDDSA_ED448 =  XMLDSIG_MORE_NS_2021 + "eddsa-ed448";
  
  public static final String SIGNATURE_EDDSA_ED448PH =  XMLDSIG_MORE_NS_2021 + "eddsa-ed448ph";
  
  // encryption methods:
  /** Stream cipher ARCFOUR. */
  public static final String ENCRYPTION_ARCFOUR = XMLDSIG_MORE_NS_2001 + "arcfour";
  /** Block cipher CAMELLIA in CBC mode. */
  public static final String ENCRYPTION_CAMELLIA128_CBC = XMLDSIG_MORE_NS_2001 + "camellia128-cbc";
  /**
   * The Camellia CBC identifiers encode the key size in bits (128, 192 or 256) inside the suffix.
   */
  public static final String ENCRYPTION_CAMELLIA192_CBC = XMLDSIG_MORE_NS_2001 + "camellia192-cbc";
  public static final String ENCRYPTION_CAMELLIA256_CBC = XMLDSIG_MORE_NS_2001 + "camellia256-cbc";
  /** Block cipher CAMELLIA key wrapping. */
  public static final String ENCRYPTION_KW_CAMELLIA128 = XMLDSIG_MORE_NS_2001 + "kw-camellia128";
  /**
   * The key-wrap identifiers put "kw-" before the cipher and key size instead of a trailing mode.
   */
  public static final String ENCRYPTION_KW_CAMELLIA192 = XMLDSIG_MORE_NS_2001 + "kw-camellia192";
  public static final String ENCRYPTION_KW_CAMELLIA256 = XMLDSIG_MORE_NS_2001 + "kw-camellia256";
    
}
