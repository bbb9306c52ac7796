/*
 * Represents an XML Encryption EncryptedData element, either read from an existing DOM node or
 * built around data still to be encrypted. On the encryption side, encrypt checks the
 * to-be-encrypted input and selects a key. It then serializes or canonicalizes XML nodes, or reads
 * an octet stream, through the encryption method, stores the cipher text and marshals the element
 * into the tree. On the decryption side, decryptAndReplace decrypts the cipher data and parses the
 * plain text. It then swaps the marshaled element for the parsed nodes and detaches this object
 * from the DOM. Each instance can be replaced only once, tracked by a flag.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.Serializer;
import iaik.xml.filter.impl.dsig.SequenceTraverser;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EncryptedDataImpl extends EncryptedTypeImpl implements
    EncryptedData {
  
  /**
   * Set once decryptAndReplace has put the decrypted nodes into the tree; a second call is then
   * refused even if a node were attached again.
   */
  private boolean replaced = false;
    
  /**
   * Reads the element from the node through the superclass; the element is rejected afterwards if
   * unmarshalling left no CipherData child.
   */
  public EncryptedDataImpl(DOMCryptoContext context, Node node)
    throws MarshalException {
    
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (cipherData_ == null) {
      throw new MarshalException("The content of element '" + node
        + "' is not complete.");
    }
  }
  
  /**
   * Only octet streams or DOM node lists are accepted, because encrypt has a branch for just these
   * two kinds.
   */
  public EncryptedDataImpl(ToBeEncrypted tbe, EncryptionMethodImpl encryptionMethod,
      KeyInfo keyInfo, EncryptionProperties encryptionProperties,
      String id, CipherReferenceImpl cipherReference) {
  
    super(tbe, encryptionMethod, keyInfo, encryptionProperties, id, cipherReference);
    if ((!(tbe instanceof ToBeEncryptedOctetStream)) &&
         !(tbe instanceof DOMToBeEncryptedXML)) {
      throw new IllegalArgumentException("Argument 'toBeEncrypted' must be of type '" +
        ToBeEncryptedOctetStream.class.getName() + "' or '" +
        DOMToBeEncryptedXML.class.getName() + "'.");
    }
  }
  
  public String getLocalName() {
    
    return "EncryptedData";
  }
  
  public void decryptAndReplace(XMLDecryptContext decryptContext)
    throws XMLEncryptionException {
    
    if (!(decryptContext instanceof DOMDecryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is " +
      		"supported only.");
    }
    // Checked before the node test so a repeated call gets the more specific message.
    if (replaced) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not " +
      		"applicable if EncryptedData has already been replaced.");
    }
    if (getNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not " +
      		"applicable if EncryptedData has not yet been marshaled or " +
      		"has already been replaced.");
    }
    if (getNode().getParentNode() == null) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not " +
      		"applicable if EncryptedData has no parent node.");
    }
    // A missing Type attribute is treated like Element or Content; any other type has no defined
    // way to be put back as XML.
    if ((type_ != null) &&
        (!"http://www.w3.org/2001/04/xmlenc#Element".equals(type_)) &&
        (!"http://www.w3.org/2001/04/xmlenc#Content".equals(type_))) {
      throw new XMLEncryptionException("Method decryptAndReplace() is not " +
          "applicable for EncryptedData of type '" + type_ + "'.");
    }
      
    // false selects a key for decryption, not encryption.
    Key key = selectKey(decryptContext, false);
    
    InputStream in = cipherData_.getCipherData(decryptContext);

    in = encryptionMethod_.decrypt(key, in);
    
    // The parent is captured now because the DOM replacement below needs it, and the plain text
    // may have to be wrapped relative to it.
    Node parent = getNode().getParentNode();
    boolean isDocumentRoot = parent.getNodeType() == Node.DOCUMENT_NODE;

    // When the EncryptedData is not the document element, the plain text may be content rather
    // than a single element. So the stream is wrapped using the parent, and only the children of
    // the parsed document element are taken below.
    if (!isDocumentRoot) {
      in = new WrapInputStream(in, parent);
    }
    
    // With a debug stream in the context, a label is written and the plain text is teed to it
    // while it is parsed; a failing debug write is only logged.
    OutputStream dbgOut = Debug.getOutputStreamFrom(decryptContext);
    if (dbgOut != null) {
      try {
        OutputStreamWriter writer = new OutputStreamWriter(dbgOut);
        writer.write("Replacement Stream:");
        writer.flush();
        in = Debug.inputStream(in, dbgOut);
      } catch (IOException ex) {
        Debug.topLevelLog("Failed to write to debug output stream. " +
            ex.getMessage());
      }
    }
    
    Document doc;
    try {
      doc = DOMUtils.parse(in, null, null, decryptContext);
    } catch (SAXException ex) {
      throw new XMLEncryptionException("Failed to parse decrypted data. " +
          ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new XMLEncryptionException("Failed to parse decrypted data. " +
          ex.getMessage(), ex);
    } catch (ParserConfigurationException ex) {
      throw new XMLEncryptionException("Failed to get XML Parser for parsing " +
          "the decrypted data.", ex);
    }
        
    Element parsedElem = doc.getDocumentElement();
    
    Document ownerDoc = getNode().getOwnerDocument();

    Node replaceNode;
    // At document level the parsed root element itself replaces EncryptedData. Elsewhere, each
    // child of the wrapper element is imported into one fragment, so that a sequence of nodes
    // takes the place of a single node.
    if (isDocumentRoot) {
      replaceNode = ownerDoc.importNode(parsedElem, true);
    } else {
      DocumentFragment fragment = ownerDoc.createDocumentFragment();
      NodeList childNodes = parsedElem.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        fragment.appendChild(ownerDoc.importNode(childNodes.item(i), true));
      }
      replaceNode = fragment;
    }
    // Nodes are imported into the owner document first, since replaceChild only accepts nodes of
    // the same document.
    parent.replaceChild(replaceNode, getNode());
    
    try {
      // The object no longer stands for a node in the tree, so later calls fail the node checks
      // above.
      setNode(null);
    } catch (MarshalException ex) {
      // ignored
    }
    replaced = true;
  }
  
  public void encrypt(XMLEncryptContext encryptContext)
    throws XMLEncryptionException, MarshalException {
    
    if (!(encryptContext instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is " +
            "supported only.");
    }
    DOMEncryptContext context = (DOMEncryptContext) encryptContext;
    
    // tbe_ is only set by the building constructor, so an element read from XML has nothing to
    // encrypt.
    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled " +
            "EncryptedData.");
    }
    if (tbe_ instanceof DOMToBeEncryptedXML) {
      String type = ((DOMToBeEncryptedXML) tbe_).getType();
      NodeList nodes = ((DOMToBeEncryptedXML) tbe_).getNodeList();
      if (nodes.getLength() == 0) {
        throw new XMLEncryptionException("DOMToBeEncrypted must not contain " +
        		"an empty node list.");
      }
      // Element type needs exactly one element node. Any other type needs nodes that are
      // consecutive siblings with a parent. For nodes A, B, C, A's next sibling must be B and B's
      // must be C.
      if  ("http://www.w3.org/2001/04/xmlenc#Element".equals(type)) {
        if (nodes.getLength() != 1 ||  nodes.item(0).getNodeType() !=
          Node.ELEMENT_NODE) {
          throw new XMLEncryptionException("If EncryptedData is of type "
            + "'" + "http://www.w3.org/2001/04/xmlenc#Element" + "' DOMToBeEncrypted must "
            + "contain a single element node.");
        }
      } else {
        Node node = nodes.item(0);
        if (node.getParentNode() == null) {
          throw new XMLEncryptionException("DOMToBeEncrypted must not contain " +
          "an node that has no parent node.");
        }
        for (int i = 1; i < nodes.getLength(); i++) {
          if (node.getNextSibling() != nodes.item(i)) {
            throw new XMLEncryptionException("DOMToBeEncrypted nodes must " +
                "be siblings.");
          }
          node = nodes.item(i);
        }
      }
      
    } else if (context.getParent() == null){
      throw new MarshalException("If the data to be encrypted is not of " +
      		"type '" + DOMToBeEncryptedXML.class.getName() + "' a parent " +
      		"node for marshaling the EncryptedData must be provided in " +
      		"the DOMEncryptContext.");
    }
    Key key = selectKey(encryptContext, true);
    
    if (tbe_ instanceof DOMToBeEncryptedXML) {
      
      ByteArrayOutputStream cipherTextOut = new ByteArrayOutputStream();
      DOMToBeEncryptedXML toBeEncrypted = (DOMToBeEncryptedXML) tbe_;
      NodeList nodeList = toBeEncrypted.getNodeList();
      // Parent and the sibling after the last node are captured before anything changes, so the
      // element can later be inserted exactly where the encrypted nodes were.
      Node parentNode = nodeList.item(0).getParentNode();
      Node nextSibling = nodeList.item(nodeList.getLength() - 1).getNextSibling();
      CanonicalizationMethod c14nMethod = toBeEncrypted.getCanonicalizationMethod();
      // Without a canonicalization method, the nodes are serialized straight into the encrypting
      // output stream. Closing it completes the cipher text in cipherTextOut.
      if (c14nMethod == null) {
        
        OutputStream out = encryptionMethod_.encrypt(key, cipherTextOut);
        Serializer serializer = new Serializer(toBeEncrypted.getNodeList(), out);
        try {
          serializer.serialize();
          out.close();
        } catch (IOException ex) {
          throw new XMLEncryptionException("Failed to serialize to-be encrypted " +
                "data. " + ex.getMessage(), ex);
        }
        
      } else {
        
        Element tmpRootElement;
        // Namespace declarations are distributed from the root element, or from the direct parent,
        // for the time of canonicalization. The returned list is used to withdraw them again
        // afterwards.
        if (parentNode.getNodeType() == Node.DOCUMENT_NODE) {
          tmpRootElement = ((Document) parentNode).getDocumentElement();
        } else {
          tmpRootElement = (Element) parentNode;
        }
        List distributed = DOMUtils.distributeNSDeclarations(tmpRootElement);
        
        SequenceTraverser traverser = new SequenceTraverser(
            Nodes.iterator(nodeList), true, true);

        Data data;
        try {
          data = c14nMethod.transform(new DOMNodeSetData(traverser), encryptContext);
        } catch (TransformException ex) {
          throw new XMLEncryptionException("Failed to canonicalize plain " +
              "text, " + ex.getMessage(), ex);
        }
        
        // The canonicalization result must be an octet stream here; the encrypting stream is then
        // drained into cipherTextOut in 1024-byte chunks.
        InputStream newIn = ((OctetStreamData) data).getOctetStream();
        try {
          Object o = encryptContext.getProperty("iaik.xml.crypto.debug.OutputStream");
          OutputStream dbgOut = (o instanceof OutputStream) ?
            (OutputStream) o : null;

          if (dbgOut != null) {
            newIn = Debug.inputStream(newIn, dbgOut);
          }
          InputStream in = encryptionMethod_.encrypt(key, newIn);

          int n;
          byte[] buffer = new byte[1024];
          while ((n = in.read(buffer)) != -1) {
            cipherTextOut.write(buffer, 0, n);
          }
          cipherTextOut.flush();
          
        } catch (IOException ex) {
          throw new XMLEncryptionException("Failed to encrypt. " +
              ex.getMessage(), ex);
        }

        DOMUtils.withdrawDistributedNSDeclarations(tmpRootElement, distributed);
      }
      
      cipherData_.setCipherText(cipherTextOut.toByteArray());
      // Without a target parent in the context, the encrypted nodes are removed and the element is
      // marshaled in their place. With one, it goes where the context says and the original nodes
      // stay.
      if (context.getParent() == null) {
        // Nodes are copied out first so that removing them does not change the indexes being
        // walked.
        List list = new ArrayList();
        for (int i = 0; i < nodeList.getLength(); i++) {
          list.add(nodeList.item(i));
        }
        for (Iterator it = list.iterator(); it.hasNext();) {
          parentNode.removeChild((Node) it.next());
        }
        // The element is marshaled where the encrypted nodes were; removing them first lets it
        // take the place of a document element.
        marshal(context, parentNode, nextSibling);
      } else {
        marshal(context, context.getParent(), context.getNextSibling());
      }

    } else if (tbe_ instanceof ToBeEncryptedOctetStream) {
      
      InputStream in = ((ToBeEncryptedOctetStream) tbe_).getInputStream();
      in = encryptionMethod_.encrypt(key, in);
      
      ByteArrayOutputStream cipherTextOut = new ByteArrayOutputStream();
      try {
        int n;
        byte[] buffer = new byte[1024];
        while ((n = in.read(buffer)) != -1) {
          cipherTextOut.write(buffer, 0, n);
        }
        cipherTextOut.flush();
        
      }  catch (IOException ex) {
        String message = "Failed to encrypt. ";
        
        // provide helpful exception message for users
        if(encryptionMethod_ != null &&
            encryptionMethod_.getAlgorithm().indexOf(":") == -1)
        {
          message += "XSECT WARNING: " + 
            encryptionMethod_.getAlgorithm() + 
            " may not be a valid URI. (e.g. " +
            "http://www.w3.org/2001/04/xmlenc#aes128-cbc" + " would be a valid identifier)";
        }
        
        throw new XMLEncryptionException(message + " " + ex.getMessage(), ex);
      }
      cipherData_.setCipherText(cipherTextOut.toByteArray());
      // The element is only marshaled when a parent is given; otherwise the cipher text is kept in
      // the CipherData alone.
      if (context.getParent() != null) {
        marshal(context, context.getParent(), context.getNextSibling());
      }
    } else {
      throw new XMLEncryptionException("Failed to encrypt. ToBeEncrypted type " +
          "'" + tbe_ + "' is not supported by EncryptedData.");
    }
  }

}
