/*
 * Fills the same kind of element-to-class registry for XML Signature when the class is
 * initialized: each putImplClass call pairs a namespace and local element name with the fully
 * qualified name of its implementation class. Besides the core xmldsig namespace, entries are
 * keyed under the exclusive canonicalization, XPath Filter 2.0, XSLT and xmldsig-more namespaces,
 * which cover parameter elements of transforms, methods and key values. Subclasses report the
 * xmldsig namespace, and the empty init() only triggers the static block.
 */
package iaik.xml.crypto.dom;

import iaik.xml.crypto.XSecProvider;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Abstract base for XML Signature DOM structures; like the encryption base it contributes only the
 * namespace and the registrations.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {
    protected XmldsigDOMStructure() {
        super();
    }

    /**
     * Wraps an existing DOM node; MarshalException from DOMStructure propagates unchanged.
     */
    protected XmldsigDOMStructure(final Node node)
            throws MarshalException {
        super(node);
    }

    /**
     * Same literal as xmldsigNamespace in the static block; changing one without the other would
     * split what subclasses report from the keys registered.
     */
    @Override
    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    /**
     * Empty on purpose of effect: calling it initializes the class and thereby runs the
     * registrations below once.
     */
    public static void init() {
        // dummy
    }
    
    static {
        // Keys most entries; the three namespaces that follow key parameter elements defined by
        // separate specifications.
        final String xmldsigNamespace = "http://www.w3.org/2000/09/xmldsig#";
        final String excC14nNamespace = "http://www.w3.org/2001/10/xml-exc-c14n#";
        // XPath is registered twice: under the core namespace it maps to XPathParameterImpl and
        // under this filter namespace to XPath2ParameterImpl, so the namespace alone picks the
        // class for an XPath element.
        final String filter2Namespace = "http://www.w3.org/2002/06/xmldsig-filter2";
        // Only the stylesheet element is keyed under this namespace, mapping to
        // XSLTTransformParameterImpl.
        final String xslTransformNamespace = "http://www.w3.org/1999/XSL/Transform";

        // Core classes use this prefix; KeyInfo content uses the keyinfo subpackage and parameter
        // elements use the spec subpackage, for example HMACOutputLength resolves to
        // iaik.xml.crypto.dsig.spec.HMACParameterImpl.
        final String dsigPackagePrefix = "iaik.xml.crypto.dsig.";
        final String dsigKeyInfoPackagePrefix = dsigPackagePrefix + "keyinfo.";
        final String dsigSpecPackagePrefix = dsigPackagePrefix + "spec.";
        
        /*
		  <element name='SignedInfo' type='ds:SignedInfoType'/>
     	*/
        putImplClass(xmldsigNamespace, "SignedInfo", dsigPackagePrefix + "SignedInfoImpl");

        /*
        <element name='Reference' type='ds:ReferenceType'/>
        */
        final String refImplClass = dsigPackagePrefix + "ReferenceImpl";
         
        // The class name is kept in a local only for this call; it equals dsigPackagePrefix plus
        // ReferenceImpl.
        putImplClass(xmldsigNamespace, "Reference",
        		refImplClass);
        
        /*
        <element name='SignatureMethod' type='ds:SignatureMethodType'/>
     	*/
        final String sigImplClass = "iaik.xml.crypto.dsig.SignatureMethodImpl";
        // Written as a full literal rather than through the prefix, it still names a class in the
        // dsig package.
        putImplClass(xmldsigNamespace, "SignatureMethod",
        		sigImplClass);


        /*
	    <element name="HMACOutputLength" type="ds:HMACOutputLengthType">
        */
        putImplClass(xmldsigNamespace, "HMACOutputLength",
                     dsigSpecPackagePrefix + "HMACParameterImpl");

        /*
          <element name='DigestMethod' type='ds:DigestMethodType'/>        
        */
        putImplClass(xmldsigNamespace, "DigestMethod",
        		"iaik.xml.crypto.dsig.DigestMethodImpl");
        
        /*
          <element name='DigestValue' type='ds:DigestValueType'/>
        */
        putImplClass(xmldsigNamespace, "DigestValue",
        		"iaik.xml.crypto.dsig.DigestValueImpl");
                
                 
        /*
        <element name='CanonicalizationMethod' type='ds:CanonicalizationMethodType'/>
        */
        final String cMethodImplClass = "iaik.xml.crypto.dsig.CanonicalizationMethodImpl";
         
        // Canonicalization methods map here, while their InclusiveNamespaces parameter is keyed
        // separately under the exclusive canonicalization namespace, not the core one.
        putImplClass(xmldsigNamespace, "CanonicalizationMethod",
        		cMethodImplClass);

                 
        // EXC_C14N SPEC
        /*
        <element name="InclusiveNamespaces"
		type="ec:InclusiveNamespaces" />  
        */
        putImplClass(excC14nNamespace, "InclusiveNamespaces",
                 dsigSpecPackagePrefix + "ExcC14NParameterImpl");

        // TRANSFORMS
        /*
        <element name='Transforms' type='ds:TransformsType'/>
    	     
        */
        putImplClass(xmldsigNamespace, "Transforms",
        		dsigPackagePrefix + "TransformsImpl");
        
        /*
        <element name='Transform' type='ds:TransformType'/>        
        */
        putImplClass(xmldsigNamespace, "Transform",
                 dsigPackagePrefix + "TransformImpl");
        
        // DSIG OPTIONAL
        /*
        <element name="XPath" type="string"/>    
        */
        putImplClass(xmldsigNamespace, "XPath",
                 dsigSpecPackagePrefix + "XPathParameterImpl");


        // XPATH FILTER2 SPEC    
        /*
        <element name='XPath'>
        */
        putImplClass(filter2Namespace, "XPath",
                 dsigSpecPackagePrefix + "XPath2ParameterImpl");

        // XMLDSIG CORE
        /*
        <element name='Object' type='ds:ObjectType'/>        
        */
        putImplClass(xmldsigNamespace, "Object",
        		dsigPackagePrefix + "XMLObjectImpl");
        
        /*
        <element name='Signature' type='ds:SignatureType'/>  
        */
        putImplClass(xmldsigNamespace, "Signature",
        		dsigPackagePrefix + "XMLSignatureImpl");
        
        
        
        /*
        <element name='KeyInfo' type='ds:KeyInfoType'/>    
        */
        putImplClass(xmldsigNamespace, "KeyInfo", dsigKeyInfoPackagePrefix + "KeyInfoImpl");

        /*
        <element name='KeyName' type='string'/>
        */
        putImplClass(xmldsigNamespace, "KeyName",  dsigKeyInfoPackagePrefix + "KeyNameImpl");
        
         /*
         * 
		<complexType name='KeyValueType' mixed='true'>
		<choice>
			<element ref='ds:DSAKeyValue'/> 
			<element ref='ds:RSAKeyValue'/> 
			<any namespace='##other' processContents='lax'/>
		</choice>
		</complexType>
		<element name='KeyValue' type='ds:KeyValueType'/>

         */
        putImplClass(xmldsigNamespace, "KeyValue",
                 dsigKeyInfoPackagePrefix + "KeyValueImpl");

        /*
        <element name='RetrievalMethod' type='ds:RetrievalMethodType'/>    
        */
        putImplClass(xmldsigNamespace, "RetrievalMethod",
        		dsigKeyInfoPackagePrefix + "RetrievalMethodImpl");
        
        /*
        <element name='RSAKeyValue' type='ds:RSAKeyValueType'/>  
        */
        putImplClass(xmldsigNamespace, "RSAKeyValue",  dsigKeyInfoPackagePrefix + "RSAKeyValueImpl");
                
        /*
        <element name='DSAKeyValue' type='ds:DSAKeyValueType'/>
        */
        putImplClass(xmldsigNamespace, "DSAKeyValue",  dsigKeyInfoPackagePrefix + "DSAKeyValueImpl");
                
        /*<element name='X509Data' type='ds:X509DataType'/>
        */
        putImplClass(xmldsigNamespace, "X509Data",
                 dsigKeyInfoPackagePrefix + "X509DataImpl");
                
        /*
          <element name="X509IssuerSerial" type="ds:X509IssuerSerialType"/>
        */
        putImplClass(xmldsigNamespace, "X509IssuerSerial",
                 dsigKeyInfoPackagePrefix + "X509IssuerSerialImpl");

        /*
              <element name='SignatureProperties'
		type='ds:SignaturePropertiesType'/>
       */
        putImplClass(xmldsigNamespace, "SignatureProperties",
        		"iaik.xml.crypto.dsig.SignaturePropertiesImpl");

        /*
              	<element name='SignatureProperty' type='ds:SignaturePropertyType'/>
	        */
        putImplClass(xmldsigNamespace, "SignatureProperty",
        		"iaik.xml.crypto.dsig.SignaturePropertyImpl");

        // Last unconditional core entry; after the XSLT entry, ECDSAKeyValue is keyed under the
        // xmldsig-more namespace only when XSecProvider.optionalClassLoading() returns true, with
        // no class lookup guarding it.
        putImplClass(xmldsigNamespace, "Manifest",
        		dsigPackagePrefix + "ManifestImpl");

        
    	// XSLT SPEC
        /*
        <xsl:stylesheet id="indent" version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
        */
    	putImplClass(xslTransformNamespace, "stylesheet",
                dsigSpecPackagePrefix + "XSLTTransformParameterImpl");
         
    	// COMMON IMPLICIT
    	if (XSecProvider.optionalClassLoading()) {
	       /*
            <element name="ECDSAKeyValue" type="xyecdsa:ECDSAKeyValueType"></element>
    	    */
	       putImplClass("http://www.w3.org/2001/04/xmldsig-more#", "ECDSAKeyValue",
	                    dsigKeyInfoPackagePrefix + "EccelerateDSAKeyValueImpl");
    	}
    }
}
