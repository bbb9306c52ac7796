/*
 * Writes the nodes of a list one after another to a single stream with one identity transformer.
 * Nodes are written in list order with no separator, so several elements together do not form one
 * well-formed document.
 */
package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes the nodes of a node list one after the other as UTF-8 encoded XML,
 * without an XML declaration.
 */
public class Serializer {

  protected NodeList nodes_;

  protected OutputStream out_;

  /**
   * @param nodes the nodes to be written
   * @param out where they are written to
   */
  public Serializer(NodeList nodes, OutputStream out) {
    nodes_ = nodes;
    out_ = out;
  }

  /**
   * Writes the nodes.
   *
   * @throws IOException if the nodes cannot be written
   */
  public void serialize() throws IOException {
    try {
      // Each serialize call makes a new transformer, so the output settings apply only to this
      // call.
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      for (int i = 0; i < nodes_.getLength(); i++) {
        Node node = nodes_.item(i);
        // The stream is left open after each node so the next one can be appended.
        transformer.transform(new DOMSource(node), new StreamResult(out_));
      }
    } catch (TransformerException ex) {
      IOException ioe = new IOException("Failed to serialize. " + ex.getMessage());
      // The TransformerException is attached as the cause so its location details are kept.
      ioe.initCause(ex);
      throw ioe;
    }
  }
}
