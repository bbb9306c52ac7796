package iaik.xml.filter.impl.dsig;

import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * XML canonicalizer
 * 
 */
public class Canonicalizer {

    private static class NodeState {

        Element element;

        NodeState(Element element) {
            this.element = element;
        }

        Map renderedNamespaces = new HashMap();

        Attr xmlBaseAttr;

        Map xmlAttrs = new HashMap();

        // maps prefix to Attr node
        Map nsDecls = new TreeMap();

        Set visiblePrefixes = new HashSet();

        boolean isElement = false;
    }



    private Writer writer;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private Iterator nodeIterator;

    private boolean done = false;

    private boolean exclusive = false;

    private Set inclusivePrefixes = new HashSet();

    private boolean withComments = false;

    private Stack stateStack = new Stack();

    private Map elementStates = new HashMap();

    private Stack openElements = new Stack();

    // maps fully-qualified name (namespace, name) to Attr node
    private SortedMap sortedAttrs = new TreeMap();

    private boolean needsNsReset = false;

    private List pendingText = null;

    private boolean xmlBaseFixup = false;


    // character references used when escaping text, attribute values and
    // processing instruction data
    private static final char[] CR_REF = { '&', '#', 'x', 'D', ';' };
    private static final char[] AMP_REF = { '&', 'a', 'm', 'p', ';' };
    private static char[] TAB_REF = { '&', '#', 'x', '9', ';' };
    private static char[] LF_REF = { '&', '#', 'x', 'A', ';' };

    public static void setBackToCompatibilityPrior1_13() {
      TAB_REF = new char[] { '&', '#', 'x', '9' };
      LF_REF = new char[] { '&', '#', 'x', 'A' };
    }

    private static final char[] LT_REF = { '&', 'l', 't', ';' };

    private static final char[] GT_REF = { '&', 'g', 't', ';' };

    private static final char[] QUOT_REF = { '&', 'q', 'u', 'o', 't', ';' };

    private static final char[] PI_START = { '<', '?' };

    private static final char[] PI_END = { '?', '>' };

    private static final char[] COMMENT_START = { '<', '!', '-', '-' };

    private static final char[] COMMENT_END = { '-', '-', '>' };

    private static final char[] EMPTY_NS_DECL;
    static {
        String s = " xmlns=\"\"";
        EMPTY_NS_DECL = s.toCharArray();
    }

    private static final String XMLNS = "xmlns".intern();

    private static final String XML_NS_URI = "http://www.w3.org/XML/1998/namespace".intern();

    public Canonicalizer(Iterator nodeIterator, boolean withComments, boolean exclusive,
        List inclusiveNSPrefixes) {
      this(nodeIterator, withComments, exclusive, false, inclusiveNSPrefixes);
    }



    /**
     * Constructor
     * 
     */
    public Canonicalizer(Iterator nodeIterator, boolean withComments, boolean exclusive, boolean xmlBaseFixup,
        List inclusiveNSPrefixes) {
        if (nodeIterator == null) {
            throw new NullPointerException("Argument 'nodeIterator' can not be null");
        }

        this.nodeIterator = nodeIterator;
        this.withComments = withComments;
        this.exclusive = exclusive;
        this.xmlBaseFixup = xmlBaseFixup;

        if (!exclusive && inclusiveNSPrefixes != null) {
            throw new IllegalArgumentException(
                "If argument 'exclusive' is false, argument 'inclusiveNSPrefixes' must be null");
        }

        if (exclusive && inclusiveNSPrefixes != null) {
            String prefix;
            for (Iterator it = inclusiveNSPrefixes.iterator(); it.hasNext();) {
                prefix = (String) it.next();
                if ("#default".equals(prefix)) {
                    inclusivePrefixes.add("");
                } else {
                    inclusivePrefixes.add(prefix);
                }
            }
        }

        try {
            this.writer = new OutputStreamWriter(this.buffer, "UTF8");

        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Returns the canonicalization of the next node in the sequence or
     * <code>null</code> once the whole sequence has been processed.
     * 
     */
    public byte[] processNextNode() {
        if (done) {
            return null;
        }

        this.buffer.reset();

        try {
            if (nodeIterator.hasNext()) {
                Node currentNode = (Node) nodeIterator.next();
                updateNamespaceContext(currentNode);

                switch (currentNode.getNodeType()) {

                    case Node.ELEMENT_NODE:
                        NodeState state;
                        state = (NodeState) stateStack.peek();
                        state.isElement = true;

                        String prefix = currentNode.getPrefix();
                        state.visiblePrefixes.add(prefix == null ? "" : prefix);

                        // the element node becomes visible within the the
                        // parent element
                        pendingText = null;
                        break;

                    case Node.ATTRIBUTE_NODE:
                        state = (NodeState) stateStack.peek();

                        Attr attr = (Attr) currentNode;

                        // a namespace declaration
                        if (XMLNS.equals(attr.getLocalName())) {

                            if (attr.getNodeValue() != null && attr.getNodeValue().length() > 0) {
                                state.nsDecls.put("", attr);
                            }

                            // a namespace declaration
                        } else if (XMLNS.equals(attr.getPrefix()) || "xmlns:xml".equals(attr.getName())) {
                            state.nsDecls.put(attr.getLocalName(), attr);

                        } else {
                            String namespace = attr.getNamespaceURI();
                            prefix = attr.getPrefix();
                            String localName = attr.getLocalName();

                            if (localName == null) {
                                localName = attr.getName();
                            }

                            sortedAttrs.put((namespace == null ? "" : namespace) + "\u0000"
                                + localName, attr);

                            // an attribute visible in this element
                            if (prefix != null && prefix.length() > 0) {
                                state.visiblePrefixes.add(prefix);
                            }
                        }

                        break;

                    case Node.TEXT_NODE:
                    case Node.CDATA_SECTION_NODE:
                        // already processed
                        if (pendingText != null && pendingText.remove(currentNode)) {
                            break;

                        } else {
                            Node current = currentNode;

                            // look ahead to combine adjacent sibling text nodes
                            do {
                                if (current != null &&
                                    (current.getNodeType() == Node.CDATA_SECTION_NODE ||
                                    current.getNodeType() == Node.TEXT_NODE)) {
                                    writeText((CharacterData) current);

                                    if (pendingText == null) {
                                        pendingText = new ArrayList();
                                    }

                                    pendingText.add(current);
                                }

                                current = current.getNextSibling();
                            } while (current != null &&
                                (current.getNodeType() == Node.CDATA_SECTION_NODE || current.getNodeType() == Node.TEXT_NODE));
                        }
                        break;

                    case Node.PROCESSING_INSTRUCTION_NODE:
                        writeProcessingInstruction((ProcessingInstruction) currentNode);
                        break;

                    case Node.COMMENT_NODE:
                        if (withComments) {
                            writeComment((Comment) currentNode);
                        }
                        break;
                }
            } else {
                updateNamespaceContext(null);
                // done with the canonicalization
                done = true;
            }

            this.writer.flush();
            return this.buffer.toByteArray();

        } catch (IOException ex) {
            throw new RuntimeException("Canonicalization ERROR. Writing to the internal buffer failed. " +
                ex.getMessage());
        }
    }

    /**
     * Finds and returns the parent element of the given node.
     * 
     */
    private Element findOwnerElement(Node node) {
        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            return ((Attr) node).getOwnerElement();
        }

        Node owner = node.getParentNode();

        if (owner == null) {
            return null;
        }

        return owner.getNodeType() == Node.ELEMENT_NODE ? (Element) owner : null;
    }

    /**
     * Convenience method to determine a node's position in the enclosing
     * document.
     * 
     */
    private int positionInDocument(Node node) {
        if (findOwnerElement(node) == null) {
            // This method only deals with document level nodes
            Document doc = node.getOwnerDocument();
            NodeList children = doc.getChildNodes();
            int rootpos = -1, pos = -1;

            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child == doc.getDocumentElement()) {
                    rootpos = i;

                } else if (child == node) {
                    pos = i;
                }
            }

            if (rootpos > pos) {
                return -1;
            }

            if (rootpos < pos) {
                return 1;
            }

            return 0;
        }

        return 0;
    }

    /**
     * Determines if the given node is an attribute of the top element on the
     * stack.
     * 
     */
    private boolean isAttrOfTopElement(Node node) {
        if (stateStack.isEmpty()) {
            return false;
        }

        if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
            NodeState state = (NodeState) stateStack.peek();
            return findOwnerElement(node) == state.element;
        }

        return false;
    }

    /**
     * Modifies the namespace context in reponse to the next node in the
     * sequence. This method will update the namespace context (pushing,
     * popping, and peeking entries as needed) to reflect the position in the
     * document of the <code>nextNode</code>.
     * 
     * @param nextNode
     *            the next node in the sequence <code>null</code> if there are no more nodes
     * @throws IOException
     */
    private void updateNamespaceContext(Node nextNode) throws IOException {
        Element nextElem;

        Stack localElemStack = new Stack();

        if (nextNode == null) {
            nextElem = null;

            if (!needsNsReset && !stateStack.isEmpty()) {
                // need to reset the namespace stack
                writeStartTag();
                needsNsReset = true;
            }
        } else {
            // check if top element on stack needs to be output
            if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                localElemStack.push(nextNode);
            }

            nextElem = findOwnerElement(nextNode);

            while (nextElem != null) {
                if (elementStates.containsKey(nextElem)) {
                    break;

                } else {
                    localElemStack.push(nextElem);
                    nextElem = findOwnerElement(nextElem);
                }
            }

            if (!needsNsReset && !stateStack.isEmpty() && !isAttrOfTopElement(nextNode)) {

                // need to reset the namespace stack
                writeStartTag();
                needsNsReset = true;
            }
        }

        // close namespace levels until we get to the desired state
        while (!stateStack.isEmpty() && ((NodeState) stateStack.peek()).element != nextElem) {

            // write the end tag for the node we're closing
            writeEndTag();
            NodeState state = (NodeState) stateStack.pop();
            elementStates.remove(state.element);
            sortedAttrs.clear();
        }

        Map parentXmlAttrs = null;

        if (!localElemStack.isEmpty()) {

            if (!exclusive) {
                parentXmlAttrs = new HashMap();

                if (!stateStack.isEmpty()) {
                    parentXmlAttrs = ((NodeState) stateStack.peek()).xmlAttrs;
                }
            }

            sortedAttrs.clear();

            needsNsReset = false;
        }

        // open the namespace context down to the desired level
        while (!localElemStack.isEmpty()) {
            Element currElem = (Element) localElemStack.pop();

            NodeState state = new NodeState(currElem);

            Map xmlAttrs = null;
            Map newXmlAttrs = null;

            if (!exclusive) {
                NamedNodeMap attrs;

                newXmlAttrs = new HashMap();
                newXmlAttrs.putAll(parentXmlAttrs);
                attrs = currElem.getAttributes();

                for (int i = 0; i < attrs.getLength(); i++) {
                    Attr attr = (Attr) attrs.item(i);

                    if ("xml".equals(attr.getPrefix())) {

                        if (xmlBaseFixup && ("id".equals(attr.getLocalName()) || "base".equals(attr.getLocalName()))) {
                            if (xmlBaseFixup && "base".equals(attr.getLocalName())) {
                                // parentXmlAttrs already contain the resolved
                                // xml:base, if present
                                Attr parentAttr = (Attr) parentXmlAttrs.get(attr.getNamespaceURI() + "\u0000" +
                                    attr.getLocalName());

                                if (parentAttr == null) {
                                    // no xml:base on ancestors, keep original
                                    // attr
                                    parentAttr = attr;

                                } else if (parentAttr != null) {
                                    // parentAttr contains an attr with an
                                    // absolute URI. try to join the two attrs
                                    try {
                                        URI parentURI = new URI(parentAttr.getValue());
                                        URI joinedURI = parentURI.joinUriReference(new URI(attr.getValue()));
                                        parentAttr = currElem.getOwnerDocument()
                                            .createAttributeNS(attr.getNamespaceURI(), attr.getLocalName());
                                        parentAttr.setValue(joinedURI.toString());
                                        parentAttr.setPrefix("xml");

                                    } catch (URIException ex) {
                                        throw new IOException(ex.getMessage());
                                    }
                                }

                                if (parentAttr != null) {
                                    newXmlAttrs.put(attr.getNamespaceURI() + "\u0000" +
                                        attr.getLocalName(), parentAttr);
                                }

                            } else if (xmlBaseFixup && "id".equals(attr.getLocalName())) {
                                // xml:id is not inherited
                            }

                        } else {
                            // maps fully-qualified name (namespace, name) to
                            // Attr node
                            newXmlAttrs.put(attr.getNamespaceURI() + "\u0000" + attr.getLocalName(),
                                attr);
                        }
                    }

                }

                xmlAttrs = newXmlAttrs;
            }

            state.xmlAttrs = xmlAttrs;
            stateStack.push(state);
            elementStates.put(currElem, state);

            parentXmlAttrs = xmlAttrs;
        }
    }

    /**
     * Writes a processing instruction node to the canonical buffer.
     * 
     */
    private void writeProcessingInstruction(ProcessingInstruction node) throws IOException {
        int position = positionInDocument(node);

        if (position > 0) {
            writer.write('\n');
        }

        writer.write(PI_START);
        writer.write(node.getTarget());

        String data = node.getData();
        if (data != null && data.length() > 0) {
            writer.write(' ');
            char[] buf = data.toCharArray();

            // make this as efficient as possible!
            int offset = 0, last = 0;
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == '\r') {
                    writer.write(buf, offset, last);
                    offset += last + 1;
                    last = 0;
                    writer.write(CR_REF);
                } else {
                    last++;
                }
            }

            if (last > 0) {
                writer.write(buf, offset, last);
            }
        }

        writer.write(PI_END);

        if (position < 0) {
            writer.write('\n');
        }
    }

    /**
     * Writes a comment node to the canonical buffer.
     * 
     */
    private void writeComment(Comment node) throws IOException {
        int position = positionInDocument(node);

        if (position > 0) {
            writer.write('\n');
        }

        writer.write(COMMENT_START);
        writer.write(node.getNodeValue());
        writer.write(COMMENT_END);

        if (position < 0) {
            writer.write('\n');
        }
    }

    /**
     * Writes an attribute.
     * 
     */
    private void writeAttribute(Attr attr) throws IOException {
        writer.write(' ');
        writer.write(attr.getNodeName());
        writer.write('=');
        writer.write('"');

        String value = attr.getNodeValue();

        if (value != null && value.length() > 0) {
            char[] buf = value.toCharArray();

            // make this as efficient as possible!
            int offset = 0, last = 0;
            for (int i = 0; i < buf.length; i++) {
                switch (buf[i]) {
                    case '\r':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(CR_REF);
                        break;

                    case '\n':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(LF_REF);
                        break;

                    case '\t':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(TAB_REF);
                        break;

                    case '"':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(QUOT_REF);
                        break;

                    case '<':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(LT_REF);
                        break;

                    case '&':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(AMP_REF);
                        break;

                    default:
                        last++;
                }
            }

            if (last > 0) {
                writer.write(buf, offset, last);
            }
        }

        writer.write('"');
    }

    /**
     * Writes a text node to the canonical buffer.
     * 
     */
    private void writeText(CharacterData node) throws IOException {
        String value = node.getNodeValue();

        if (value != null && value.length() > 0) {
            char[] buf = value.toCharArray();

            // make this as efficient as possible!
            int offset = 0, last = 0;
            for (int i = 0; i < buf.length; i++) {
                switch (buf[i]) {
                    case '<':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(LT_REF);
                        break;

                    case '>':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(GT_REF);
                        break;

                    case '&':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(AMP_REF);
                        break;

                    case '\r':
                        writer.write(buf, offset, last);
                        offset += last + 1;
                        last = 0;
                        writer.write(CR_REF);
                        break;

                    default:
                        last++;
                }
            }

            if (last > 0) {
                writer.write(buf, offset, last);
            }
        }
    }

    /**
     * Returns the state of the innermost open element in which the given
     * prefix is visibly used, or <code>null</code> if there is none.
     * 
     */
    private NodeState findPrefixState(String prefix) {
        ListIterator it = openElements.listIterator(openElements.size());

        while (it.hasPrevious()) {
            NodeState state = (NodeState) it.previous();

            if (state.visiblePrefixes.contains(prefix)) {
                return state;
            }
        }

        return null;
    }

    /**
     * Writes the canonical start fragment to the buffer.
     * 
     */
    private void writeStartTag() throws IOException {
        NodeState state = (NodeState) stateStack.peek();
        NodeState parentState = openElements.isEmpty() ? null : (NodeState) openElements.peek();

        Element elem = state.element;

        if (state.isElement) {
            writer.write('<');
            writer.write(elem.getNodeName());
        }

        if (parentState != null) {
            // namespaces rendered by the parent are inherited
            state.renderedNamespaces.putAll(parentState.renderedNamespaces);
        }

        if (state.isElement && !state.nsDecls.containsKey("")) {
            // need an empty default namespace declaration

            if (exclusive && !inclusivePrefixes.contains("")) {

                if (state.visiblePrefixes.contains("")) {
                    // visibly-used, find non-empty default ns
                    NodeState ndState = findPrefixState("");

                    if (ndState != null && ndState.nsDecls.containsKey("")) {
                        // found one, so write out an empty default
                        // namespace
                        writer.write(EMPTY_NS_DECL);
                        state.renderedNamespaces.put("", "");
                    }
                }

            } else if (parentState != null && parentState.nsDecls.containsKey("")) {
                // the parent declares a non-empty default ns
                writer.write(EMPTY_NS_DECL);
                state.renderedNamespaces.put("", "");
            }
        }

        String nsURI;
        String nsPrefix;
        Attr nsAttr;
        Set nsSet = state.nsDecls.entrySet();

        for (Iterator it = nsSet.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();

            nsPrefix = (String) entry.getKey();
            nsAttr = (Attr) entry.getValue();
            nsURI = nsAttr.getNodeValue();

            boolean outputNs = false;

            if ("xml".equals(nsPrefix) && XML_NS_URI.equals(nsURI)) {
                // inheriting always binds to xml namespace - never output
                continue;
            }

            if (exclusive && !inclusivePrefixes.contains(nsPrefix)) {

                if (state.isElement && state.visiblePrefixes.contains(nsPrefix)) {

                    // the prefix is visibly used by this element
                    if (!state.renderedNamespaces.containsKey(nsPrefix)) {
                        // ns decl wasn't rendered, so we must do it now
                        outputNs = true;

                    } else {
                        NodeState prefixState = findPrefixState(nsPrefix);

                        Attr prefixAttr = (Attr) prefixState.nsDecls.get(nsPrefix);

                        if (prefixAttr == null || !nsURI.equals(prefixAttr.getNodeValue())) {
                            outputNs = true;
                        }
                    }
                }

            } else if (parentState == null) {
                // must render
                outputNs = true;

            } else {
                // output if the parent binds the prefix differently
                Attr prevAttr = (Attr) parentState.nsDecls.get(nsPrefix);

                if (prevAttr == null || !nsURI.equals(prevAttr.getNodeValue())) {
                    outputNs = true;
                }
            }

            if (outputNs) {
                writeAttribute(nsAttr);
                state.renderedNamespaces.put(nsPrefix, nsAttr.getNodeValue());
            }
        }

        String namespace;
        String localName;
        String fqName;
        String prefix;
        Attr attr;

        if (!exclusive && state.isElement) {

            if (parentState == null ||
                parentState.element != findOwnerElement(elem)) {

                Map newAttrs = new HashMap();
                newAttrs.putAll(state.xmlAttrs);

                if (newAttrs.containsKey(XML_NS_URI + "\u0000base")) {

                    Attr baseAttr = (Attr) newAttrs.get(XML_NS_URI + "\u0000base");

                    if (parentState != null && parentState.xmlBaseAttr == baseAttr) {
                        // don't re-output an attribute that has already
                        // been output
                        newAttrs.remove(XML_NS_URI + "\u0000base");

                    } else {
                        state.xmlBaseAttr = baseAttr;
                        state.xmlAttrs.remove(XML_NS_URI + "\u0000base");
                    }
                }

                // extract attributes; namespace must be "xml"
                NamedNodeMap attrs = elem.getAttributes();

                for (int i = 0; i < attrs.getLength(); i++) {
                    attr = (Attr) attrs.item(i);
                    prefix = attr.getPrefix();

                    if ("xml".equals(prefix)) {
                        namespace = attr.getNamespaceURI();
                        localName = attr.getLocalName();
                        fqName = namespace + "\u0000" + localName;

                        if (xmlBaseFixup &&
                            "base".equals(localName)) {
                            // newAttrs already holds this xml:base joined, so the own value is
                            // joined to the xml:base of the parent element's state
                            NodeState ownerState = (NodeState) elementStates.get(findOwnerElement(elem));
                            Attr parentAttr = (ownerState == null || !ownerState.xmlAttrs.containsKey(fqName))
                                ? attr : (Attr) ownerState.xmlAttrs.get(fqName);

                            try {
                                if (parentAttr != attr) {
                                    URI parentURI = new URI(parentAttr.getValue());
                                    URI joinedURI = parentURI.joinUriReference(new URI(attr.getValue()));
                                    parentAttr = elem.getOwnerDocument()
                                        .createAttributeNS(attr.getNamespaceURI(), attr.getLocalName());
                                    parentAttr.setValue(joinedURI.toString());
                                    parentAttr.setPrefix("xml");
                                }

                                newAttrs.put(fqName, parentAttr);

                            } catch (URIException ex) {
                                throw new IOException(ex.getMessage());
                            }

                        } else {
                            newAttrs.remove(fqName);
                        }
                    }
                }

                // Add all remaining attributes from newAttrs to sortedAttrs
                sortedAttrs.putAll(newAttrs);
            }
        }

        for (Iterator it = sortedAttrs.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            writeAttribute((Attr) entry.getValue());
        }

        // only write out tags for elements
        if (state.isElement) {
            writer.write('>');
            openElements.push(state);
        }
    }

    /**
     * Writes the canonical end fragment to the buffer.
     * 
     */
    private void writeEndTag() throws IOException {
        NodeState state = (NodeState) stateStack.peek();

        // only write out tags for elements
        if (state.isElement) {
            writer.write('<');
            writer.write('/');
            writer.write(state.element.getNodeName());
            writer.write('>');

            openElements.pop();
        }
    }

}
