/*
 * Builds, when the class is initialized, a registry that pairs XML Encryption element names in the
 * xmlenc namespace with the fully qualified names of their implementation classes, using
 * putImplClass inherited from DOMStructure. Each call passes the namespace, the local element name
 * and the class name. Subclasses report the xmlenc namespace for their own elements. Calling the
 * empty init() method initializes the class and so runs the static registration block; later calls
 * add nothing.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Abstract base for XML Encryption DOM structures; it adds only the fixed namespace and the
 * registration side effect, and leaves construction and marshalling to DOMStructure.
 */
public abstract class XencDOMStructure extends DOMStructure {
    /**
     * Creates a structure with no backing node; the node-taking constructor below wraps an
     * existing DOM node instead.
     */
    protected XencDOMStructure() {
        super();
    }

    /**
     * Wraps an existing DOM node; any MarshalException raised by DOMStructure passes through
     * unchanged.
     */
    protected XencDOMStructure(final Node node)
            throws MarshalException {
        super(node);
    }

    /**
     * Same literal as xmlEncNamespace in the static block, so keep the two in step if either
     * changes.
     */
    @Override
    public String getNamespace() {
        return "http://www.w3.org/2001/04/xmlenc#";
    }

    /**
     * An empty body is enough: under Java's rules, invoking a static method initializes the class,
     * which runs the static block below once, so callers use init() to force registration before
     * any lookup.
     */
    public static void init() {
        // dummy
    }

    static {
        // Every entry in this block, including the optional DHKeyValue one, is keyed under this
        // namespace; OriginatorKeyInfo and RecipientKeyInfo are keyed here too but map to the
        // signature package's KeyInfoImpl, so they share one class with ds:KeyInfo.
        final String xmlEncNamespace = "http://www.w3.org/2001/04/xmlenc#";
        // Most classes live under this prefix; AgreementMethod, KA-Nonce and DHKeyValue use the
        // keyinfo subpackage, for example KA-Nonce resolves to
        // iaik.xml.crypto.enc.keyinfo.KANonceImpl.
        final String encPackagePrefix= "iaik.xml.crypto.enc.";
        final String encKeyInfoPackagePrefix = encPackagePrefix + "keyinfo.";
        // OAEPparams uses this spec prefix. The DHKeyValue entry further down is added only when
        // XSecProvider.optionalClassLoading() is true and looking up
        // iaik.security.dh.ESDHPublicKey does not throw ClassNotFoundException; otherwise it is
        // left out with no error and the other entries stay registered.
        final String encSpecPackagePrefix = encPackagePrefix + "spec.";

        /*
        <element name='EncryptedData' type='xenc:EncryptedDataType'/>
       
        */
        putImplClass(xmlEncNamespace, "EncryptedData",
        		encPackagePrefix + "EncryptedDataImpl");

        /*
        <element name='EncryptedKey' type='xenc:EncryptedKeyType'/>
         
        */
        putImplClass(xmlEncNamespace, "EncryptedKey",
        		encPackagePrefix + "EncryptedKeyImpl");

        /*
        <element name='EncryptionMethod' type='xenc:EncryptionMethodType'/>
	    
        */
  	    putImplClass(xmlEncNamespace, "EncryptionMethod",
        		encPackagePrefix + "EncryptionMethodImpl");

        /*
        <element name='CipherData' type='xenc:CipherDataType'/>
	    
        */
  	    putImplClass(xmlEncNamespace, "CipherData",
        		encPackagePrefix + "CipherDataImpl");

        /*
        <element name='CipherValue' type='base64Binary'/>
   
        */
  	    putImplClass(xmlEncNamespace, "CipherValue",
        		encPackagePrefix + "CipherValueImpl");

        /*
        <element name='CipherReference' type='xenc:CipherReferenceType'/>    
        */
  	    putImplClass(xmlEncNamespace, "CipherReference",
        		encPackagePrefix + "CipherReferenceImpl");

        /*
  	    <element name='EncryptionProperties' type='xenc:EncryptionPropertiesType'/>
	    
        */
  	    putImplClass(xmlEncNamespace, "EncryptionProperties",
        		encPackagePrefix + "EncryptionPropertiesImpl");

        /*
  	    <element name='EncryptionProperty' type='xenc:EncryptionPropertyType'/>
	    
        */
  	    putImplClass(xmlEncNamespace, "EncryptionProperty",
        		encPackagePrefix + "EncryptionPropertyImpl");

        /*
  	    <complexType name='EncryptedType' abstract='true'>
	    
        */
  	    putImplClass(xmlEncNamespace, "EncryptedType",
        		encPackagePrefix + "EncryptedTypeImpl");

        /*
  	    <element name='DataReference' type='xenc:ReferenceType'/>
        */
  	    putImplClass(xmlEncNamespace, "DataReference",
        		encPackagePrefix + "DataReferenceImpl");

        /*
  	    <element name='KeyReference' type='xenc:ReferenceType'/>
        */
  	    putImplClass(xmlEncNamespace, "KeyReference",
        		encPackagePrefix + "KeyReferenceImpl");

        /*
  	    <element name="DataReference" type="ReferenceType" />
        */
  	    putImplClass(xmlEncNamespace, "DataReference",
        	    encPackagePrefix + "DataReferenceImpl");

        /*
   	    <xenc:KeySize>key size in bits</xenc:KeySize>
	    	    
        */
   	    putImplClass(xmlEncNamespace, "KeySize",
        	    encPackagePrefix + "KeySizeImpl");

        /*
          <xenc:ReferenceList> <xenc:DataReference URI="#encrypted_payload"/> </xenc:ReferenceList>

        <element name='ReferenceList'> <complexType> <choice minOccurs='1'
        maxOccurs='unbounded'> <element name='DataReference' type='xenc:ReferenceType'/>
        <element name='KeyReference' type='xenc:ReferenceType'/> </choice>
        </complexType> </element>   
        */
        putImplClass(xmlEncNamespace, "ReferenceList", encPackagePrefix + "ReferenceListImpl");

        
        /*
<complexType name='ReferenceType'>
  <complexContent>
    <extension base='anyType'>
      <attribute name='URI' type='anyURI'/>
      <attribute name='Type' type='anyURI'/>
    </extension>
  </complexContent>
</complexType>
         */
        putImplClass(xmlEncNamespace, "ReferenceType", encPackagePrefix + "ReferenceTypeImpl");
        
        /*
        <element name='Transforms' type='ds:TransformsType'/>
        */
        putImplClass(xmlEncNamespace, "Transforms", encPackagePrefix + "TransformsImpl");

        /*
<element name='CarriedKeyName' type='string'/>
        */
        putImplClass(xmlEncNamespace, "CarriedKeyName", encPackagePrefix + "CarriedKeyNameImpl");

        /*
        <element name='AgreementMethod' type='xenc:AgreementMethodType'/>
        */
        putImplClass(xmlEncNamespace, "AgreementMethod", encKeyInfoPackagePrefix +"AgreementMethodImpl");

        /*
  	    <element name="KA-Nonce" type="base64Binary"/>       
        */
  	    putImplClass(xmlEncNamespace, "KA-Nonce", encKeyInfoPackagePrefix + "KANonceImpl");

  	    /*
        <element name="OriginatorKeyInfo" type="ds:KeyInfoType"/>
       
        */
        putImplClass(xmlEncNamespace, "OriginatorKeyInfo",  "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl");
	   
        /*
        <element name="RecipientKeyInfo" type="ds:KeyInfoType"/>
     
        */
	    putImplClass(xmlEncNamespace, "RecipientKeyInfo",  "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl");

        /*
       <element name="OAEPparams" type="base64Binary"? />
        */
	    putImplClass(xmlEncNamespace, "OAEPparams",
                 encSpecPackagePrefix + "OAEPParamsImpl");
       
        // COMMON IMPLICIT
        if (XSecProvider.optionalClassLoading()) {
	        // ENC OPTIONAL
	        try {
    	        // check if class ESDHPublicKey exists
    	        XSecProvider.classForName("iaik.security.dh.ESDHPublicKey");
	            /*
    	        <element name="DHKeyValue" type="xenc:DHKeyValueType"/>
	     
    	        */
    	        putImplClass(xmlEncNamespace, "DHKeyValue",
                             encKeyInfoPackagePrefix + "DHKeyValueImpl");
	        }
    	    catch (ClassNotFoundException ex) {
	        }
        }
    	
    }
}
