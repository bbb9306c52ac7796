/*
 * Wraps the XML to be encrypted as a NodeList, with a type URI that says whether a whole element
 * or an element's content is meant, plus an optional canonicalization method. A single element is
 * wrapped in a one-item list, so both forms can be read the same way through getNodeList.
 */
package javax.xml.crypto.enc.dom;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.enc.ToBeEncryptedXML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMToBeEncryptedXML implements ToBeEncryptedXML
{
	private String type;
	private String mimeType;
	/**
	 * Nothing in this class assigns mimeType or encoding, so getMimeType and getEncoding return
	 * null.
	 */
	private String encoding;

	private NodeList nodeList;
	private CanonicalizationMethod canonicalizationMethod;

	/**
	 * Creates a DOMToBeEncryptedXML containing the specified DOM {@link Element}.
	 */
	public DOMToBeEncryptedXML(Element element, CanonicalizationMethod canonicalizationMethod) {
		if (element == null) {
			throw new NullPointerException("Argument 'element' must not be null.");
		}

		type = "http://www.w3.org/2001/04/xmlenc#Element"; // Type is always element.
		nodeList = new SingleNodeList(element);
		// canonicalizationMethod is not checked here and may be null, in which case
		// getCanonicalizationMethod returns null.
		this.canonicalizationMethod = canonicalizationMethod;
	}

	/**
	 * Creates a DOMToBeEncryptedXML containing the specified DOM {@link NodeList}
	 */
	public DOMToBeEncryptedXML(NodeList content, CanonicalizationMethod canonicalizationMethod) {
		if (content == null) {
			throw new NullPointerException("Argument 'content' must not be null.");
		}

		type = "http://www.w3.org/2001/04/xmlenc#Content"; // Type is always content.
		// The caller's list is kept as given, not copied.
		this.nodeList = content;
		this.canonicalizationMethod = canonicalizationMethod;
	}

	public NodeList getNodeList() {
		return nodeList;
	}

	public String getType() {
		return type;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getEncoding() {
		return encoding;
	}

	public CanonicalizationMethod getCanonicalizationMethod() {
		return canonicalizationMethod;
	}

	private static class SingleNodeList implements NodeList {
		protected Node node;
		public SingleNodeList(Node node) {
			this.node = node;
		}

		public int getLength() {
			return 1;
		}

		public Node item(int idx) {
			// Any index other than 0 returns null, for example item(1) or item(-1), which matches
			// the reported length of 1.
			return (idx == 0) ? node : null;
		}
	}

}
