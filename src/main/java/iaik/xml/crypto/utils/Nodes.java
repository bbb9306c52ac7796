package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This class provides some convenience methods for dealing with {@link
 * org.w3c.dom.Node} (s),
 * {@link org.w3c.dom.traversal.NodeIterator} (s) and {@link
 * org.w3c.dom.NodeList} (s).
 * 
 */
public abstract class Nodes {

  /**
   * An empty, static instance of the {@link NodeIterator} interface.
   * 
   */
  public static NodeIterator EMPTY_NODE_ITERATOR = new EmptyNodeIterator();

  /**
   * An empty, static instance of the {@link NodeList} interface.
   * 
   */
  public static NodeList EMPTY_NODE_LIST = new EmptyNodeList();

  /**
   * An empty, static instance of the {@link Iterator} interface.
   * 
   */
  public static Iterator EMPTY_ITERATOR = new EmptyIterator();

  /**
   * Returns a {@link NodeIterator} with the given {@link Node} as a single,
   * first entry. This might be helpful when implementing the {@link
   * org.w3c.dom.Document#createNodeIterator(Node, int, NodeFilter, boolean) }
   * method for the org.w3c.dom interfaces level 2.
   * 
   * @param root
   *        the node that will be first returned in a NodeList-like
   *        traversal.
   * @return a fresh {@link NodeIterator} instance.
   */
  public static NodeIterator singletonNodeIterator(final Node root) {
    // A new instance is returned on every call because the iterator keeps its own position.
    return new SingleNodeIterator(root);
  }

  /**
   * Creates an iterator that iterates over a single element contained in the
   * given {@link Object}. After creation the iterator is <code>hasNext()</code>.
   * After {@link Iterator#next()} is called once, it is no an empty iterator.
   * 
   * @param o
   *        the single element must not be <code>null</code>.
   * @return the iterator instance used for iteration over a single element.
   */
  public static Iterator singletonIterator(final Object o) {
    return new SingletonIterator(o);
  }

  /**
   * Creates a {@link NodeIterator} implementation that traverses a DOM tree by
   * a {@link List} of {@link Node} objects that is provided by an as W3C
   * recommended {@link NodeList} object.
   * 
   * @param nl
   *        the node list to iterate over
   * @return the actual traversal
   */
  public static NodeIterator nodeIterator(final NodeList nl) {
    return new NodeListNodeIterator(nl);
  }

  /**
   * Creates a {@link NodeIterator} implementation that traverses a DOM tree by
   * a {@link List} of {@link Node} objects that is retrieved by transforming
   * the {@link ArrayList}-based {@link NodeList} implemention aka {@link
   * Nodes#nodeList(List)} method, respectively {@link Nodes#nodeList(NodeIterator)}
   * / {@link Nodes#nodeList(List)} to provide uniformity.
   * 
   * @param nl
   *        the node list to iterate over
   * @return the actual traversal
   */
  public static NodeIterator nodeIterator(final List nl) {
    // The list is wrapped, not copied, so later changes to it show through the returned iterator.
    return nodeIterator(nodeList(nl));
  }

  /**
   * Creates a {@link NodeList} with the given {@link Node} as a single,
   * first entry. This might be helpful when implementing additional
   * convenience methods of the org.w3c.dom interfaces.
   * 
   * @param root
   *        the node that will be first returned in a NodeList-like
   *        traversal.
   * @return a fresh {@link NodeList} instance.
   */
  public static NodeList singletonNodeList(final Node root) {
    return new SingletonNodeList(root);
  }

  /**
   * Returns a {@link NodeIterator} as a NodeList. This is first creates a list
   * that contains all {@link Node}s that are returned from the given {@link
   * NodeIterator}. This might be helpful when implementing some convenience
   * methods of the org.w3c.dom interfaces.
   * 
   * @param nodeIterator
   *        an iterator to get all nodes from that shall be added to the
   *        list
   * @return a fresh {@link NodeList} with a copy of the list of nodes.
   * @see {@link Nodes#singletonNodeList(Node)}
   * @see {@link Nodes#nodeList(List)} / {@link Nodes#nodeList(Iterator)}
   */
  public static NodeList nodeList(final NodeIterator nodeIterator) {
    // This drains the given iterator completely; it is exhausted afterwards and the nodes live
    // only in the new list.
    ArrayList list = new ArrayList();
    Node n;

    // Copy all nodes returned by the iterator into a list.
    while ((n = nodeIterator.nextNode()) != null)
      list.add(n);

    return nodeList(list);
  }

  /**
   * Returns an iterator as a NodeList. This is first creates a list that
   * contains all {@link Node}s that are returned from the given {@link Iterator}.
   * This might be helpful when implementing some convenience methods of the
   * org.w3c.dom interfaces.
   * 
   * @param nodeIterator
   *        an iterator to get all nodes from that shall be added to the
   *        list
   * @return a fresh {@link NodeList} with a copy of the list of nodes.
   * @see {@link Nodes#singletonNodeList(Node)}
   */
  public static NodeList nodeList(final Iterator nodeIterator) {
    ArrayList list = new ArrayList();

    // Copy all nodes returned by the iterator into a list.
    while (nodeIterator.hasNext()) {
      // A non-Node element fails here with ClassCastException, before any NodeList is returned.
      list.add((Node) nodeIterator.next());
    }

    return nodeList(list);
  }

  /**
   * Returns the given {@link List} as a NodeList. Hopefully the given list
   * contains only {@link Node}s. No casting is performed to ensure that
   * property.
   * 
   * @param nodeList
   *        a list of {@link Node}s.
   * @return a fresh {@link NodeList} encapsulating the given list of nodes.
   * @see {@link Nodes#singletonNodeList(Node)}
   * @see {@link Nodes#nodeList(NodeIterator)} /
   * {@link Nodes#nodeList(Iterator)}
   */
  public static NodeList nodeList(final List nodeList) {
    // The NodeList shares the caller's list. Additions or removals made afterwards are visible
    // through getLength() and item().
    return new ListNodeList(nodeList);
  }

  /**
   * Returns an {@link Iterator} instance for the given {@link NodeList} such
   * that it behaves like a real iterator.
   * 
   * @param nl
   *        the list of nodes that must not be <code>null</code>.
   * @return the iterator instance.
   */
  public static Iterator iterator(final NodeList nl) {
    // Rejecting null here makes the failure surface at creation rather than at the first
    // hasNext().
    if (nl == null)
      throw new NullPointerException("Argument 'nl' can not be null.");

    return new NodeListIterator(nl);
  }

  /**
   * Returns an {@link Iterator} instance for the given {@link NodeIterator} such
   * that it behaves like an iterator.
   * 
   * @param ni
   *        the iterator that must not be <code>null</code>.
   * @return the iterator instance.
   */
  public static Iterator iterator(final NodeIterator ni) {
    // Rejecting null here makes the failure surface at creation rather than at the first
    // hasNext().
    if (ni == null)
      throw new NullPointerException("Argument 'ni' can not be null.");

    return new NodeIteratorAdapter(ni);
  }

  /**
   * This class holds no state, which is why a single shared EMPTY_NODE_ITERATOR instance can be
   * handed out to every caller.
   */
  private static class EmptyNodeIterator
    implements NodeIterator {
    public void detach() {
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public org.w3c.dom.Node getRoot() {
      return null;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public org.w3c.dom.Node nextNode() throws DOMException {
      return null;
    }

    public org.w3c.dom.Node previousNode() throws DOMException {
      return null;
    }
  }

  private static class SingleNodeIterator
    implements NodeIterator {

    /**
     * The single node returned by the iterator and its root.
     */
    protected Node node;

    /**
     * The zero-based state variable for iterating over the single node. State -1 shall
     * return null on next(). State 0 shall return the single node. State 1 shall return
     * null.
     */
    protected int state = 0;

    /**
     * Creates a new SingleNodeIterator. The given root node is the single node to return
     * by the iterator.
     * 
     * @param n
     *        the single node to return by the iterator.
     */
    public SingleNodeIterator(final Node n) {
      node = n;
    }

    /**
     * Does nothing.
     */
    public void detach() {
    }

    /**
     * Always returns false.
     */
    public boolean getExpandEntityReferences() {
      return false;
    }

    /**
     * Always returns null.
     */
    public NodeFilter getFilter() {
      return null;
    }

    /**
     * Returns the single node that is to be returned by this iterator.
     */
    public Node getRoot() {
      return node;
    }

    /**
     * Returns NodeFilter.SHOW_ALL.
     */
    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    /**
     * If this method was not invoked before, the single node will be returned, else
     * <code>null</code> is returned.
     */
    public Node nextNode() throws DOMException {
      // state is 0 until the node has been returned and 1 afterwards, so only the first nextNode()
      // yields the node.
      switch (state) {
        case -1:
          state++;
          return null;
        case 0:
          state++;
          return node;
        default:
          return null;
      }
    }

    /**
     * If this method was not invoked before, the single node will be returned, else
     * <code>null</code> is returned.
     */
    public Node previousNode() throws DOMException {
      switch (state) {
        case 0:
          state--;
          return node;
        case 1:
          state--;
          return null;
        default:
          return null;
      }
    }
  }

  /**
   * A {@link NodeIterator} implementation, that is used by the {@link
   * iaik.xml.crypto.utils.Nodes#nodeIterator(NodeList)} method.
   * 
   */
  private static class NodeListNodeIterator
    implements NodeIterator {

    /**
     * Holds the node-list, this iterator is iterating over.
     */
    protected NodeList nodes;

    /**
     * Current index of this iterator.
     */
    protected int position;

    /**
     * The attached flag. After {@link iaik.xml.crypto.utils.Nodes.NodeListNodeIterator#detach()}
     * is called this flag is set to false.
     */
    protected boolean attached = true;

    /**
     * Creates a new {@link NodeIterator} that iterates over the given {@link
     * NodeList}.
     * 
     * @param nl
     *        the node list we are iterating over.
     */
    public NodeListNodeIterator(final NodeList nl) {
      super();
      nodes = nl;
    }

    public int getWhatToShow() {
      return NodeFilter.SHOW_ALL;
    }

    public NodeFilter getFilter() {
      return null;
    }

    public boolean getExpandEntityReferences() {
      return false;
    }

    public org.w3c.dom.Node nextNode() throws org.w3c.dom.DOMException {
      // After detach(), or when built on a null list, every traversal call throws
      // INVALID_STATE_ERR instead of a NullPointerException.
      if (attached && nodes != null) {
        if (position < nodes.getLength()) {
          // position is the index of the next node to return. For a list of 3, calls return items
          // 0, 1 and 2; then position is 3, equal to the length, and null follows.
          return nodes.item(position++);
        }

        return null;
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR, "INVALID_STATE_ERR");
    }

    public org.w3c.dom.Node previousNode() throws org.w3c.dom.DOMException {
      if (attached && nodes != null) {
        if (position > 0) {
          // The pre-decrement makes previousNode() right after nextNode() return the same node
          // again. After item 2 was returned, position is 3, and previousNode() gives item 2 and
          // leaves position 2.
          return nodes.item(--position);
        }

        return null;
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR, "INVALID_STATE_ERR");
    }

    public org.w3c.dom.Node getRoot() {
      if (attached && nodes != null) {
        // The root is taken as the first list entry. For an empty list it is whatever item(0)
        // yields, which is null for the lists in this class.
        return nodes.item(0);
      }
      throw new DOMException(DOMException.INVALID_STATE_ERR, "INVALID_STATE_ERR");
    }

    public void detach() {
      attached = false;
    }
  }

  /**
   * An {@link java.util.Iterator} that is used to iterate over a {@link
   * NodeList}.
   * 
   */
  private static class NodeListIterator
    implements Iterator {

    /**
     * The node list to iterate over.
     */
    protected NodeList nodes;

    /**
     * Current index of this iterator.
     */
    protected int position;

    /**
     * Creates a new iterator that iterates over the given node list.
     * 
     * @param nl
     *        the node list to iterate over.
     */
    public NodeListIterator(final NodeList nl) {
      super();
      nodes = nl;
      position = 0;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      // The length is read on every call, so a NodeList whose length changes between calls is
      // followed as it is.
      return position < nodes.getLength();
    }

    public Object next() {
      if (position < nodes.getLength()) {
        return nodes.item(position++);

      }
      // This follows the Iterator contract: running past the end throws rather than returning
      // null.
      throw new NoSuchElementException();
    }
  }

  /**
   * An {@link Iterator} that adapts a {@link NodeIterator}. The next node is
   * buffered so that <code>hasNext()</code> can be answered.
   * 
   */
  private static class NodeIteratorAdapter
    implements Iterator {

    /**
     * The iterator this class is adapting.
     */
    protected NodeIterator iterator;

    /**
     * started stays false until the first look-ahead. next then holds the node the following
     * next() call will return.
     */
    protected boolean started = false;

    protected Node next;

    /**
     * Creates a new iterator on the given node iterator.
     * 
     * @param iterator
     *        the node iterator to adapt.
     */
    public NodeIteratorAdapter(NodeIterator iterator) {
      this.iterator = iterator;
    }

    public boolean hasNext() {
      // The first node is fetched lazily, so creating the adapter does not advance the wrapped
      // NodeIterator.
      if (!started) {
        // initialize next ...
        next = iterator.nextNode();
        started = true;
      }

      // A null from nextNode() marks the end, so the adapter can never yield a null element.
      return next != null;
    }

    public Object next() {
      if (hasNext()) {
        // get next object ...
        Node next2 = next;

        // update buffer ...
        next = iterator.nextNode();
        return next2;
      }
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * A singleton version of a {@link NodeList}. It contains exactly one entry.
   * 
   */
  private static class SingletonNodeList
    implements NodeList {

    /**
     * The single node to be returned by this node list.
     */
    protected Node node;

    /**
     * Creates a new singleton node list by initializing the internal single node.
     * 
     * @param n
     *        the single node to return by this node list.
     */
    public SingletonNodeList(final Node n) {
      node = n;
    }

    public int getLength() {
      // The length is always 1, even when the stored node is null.
      return 1;
    }

    public Node item(int arg0) {
      // Any index other than 0 gives null, the NodeList convention for an out-of-range index.
      return arg0 == 0 ? node : null;
    }
  }

  /**
   * A simple list-based impl of {@link NodeList} interface.
   * 
   */
  private static class ListNodeList
    implements NodeList {
    /**
     * The encapsulated list.
     */
    protected List list;

    public ListNodeList(List l) {
      list = l;
    }

    public org.w3c.dom.Node item(int i) {
      // An out-of-range index gives null instead of IndexOutOfBoundsException, matching NodeList.
      // A non-Node entry fails with ClassCastException only when it is read.
      if (i >= 0 && i < list.size())
        return (org.w3c.dom.Node) list.get(i);

      return null;
    }

    public int getLength() {
      return list.size();
    }
  }

  /**
   * An empty {@link Iterator} implementation.
   * 
   */
  private static class EmptyIterator
    implements Iterator {

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public boolean hasNext() {
      return false;
    }

    public Object next() {
      throw new NoSuchElementException();
    }
  }

  /**
   * An empty {@link NodeList} implementation.
   * 
   */
  private static class EmptyNodeList
    implements NodeList {

    /**
     * Together with item() returning null, this class holds no state, so the shared
     * EMPTY_NODE_LIST instance can be reused everywhere.
     */
    public int getLength() {
      return 0;
    }

    public org.w3c.dom.Node item(int arg0) {
      return null;
    }

  }

  /**
   * A singleton {@link Iterator} implementation.
   * 
   */
  private static class SingletonIterator
    implements Iterator {

    private Object value;

    /**
     * Creates a new iterator that returns the given object on the
     * <code>next()</code> call.
     * 
     * @param value
     *        the value this iterator returns on <code>next()</code>.
     */
    protected SingletonIterator(final Object value) {
      this.value = value;
    }

    public boolean hasNext() {
      // A null value means exhausted, so singletonIterator(null) is empty from the start.
      return value != null;
    }

    public Object next() {
      Object v = value;
      // Clearing the value after reading it makes the iterator empty after exactly one next().
      remove();
      return v;
    }

    public void remove() {
      value = null;
    }
  }

}
