package iaik.xml.crypto.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * NodeSetData implementation backed by any iterator.
 */
public class DOMNodeSetData implements NodeSetData {

  protected Iterator iterator_;

  /**
   * Creates a new DOMNodeSetData with the specified iterator of nodes.
   *
   * @param iterator An {@link Iterator} over a collection of nodes.
   *
   * @throws NullPointerException if <code>iterator</code> is <code>null</code>
   */
  public DOMNodeSetData(Iterator iterator) {
    // Rejected here, so iterator() never returns null.
    if (iterator == null) {
      throw new NullPointerException("Argument 'iterator' can not be null.");
    }
    iterator_ = iterator;
  }

  public Iterator iterator() {
    // The same iterator instance is returned on every call, so once it is exhausted all callers
    // see no nodes.
    return iterator_;
  }
}
