/*
 * Joins one Traverser per node from the given iterator into a single iteration, moving on to the
 * next node's Traverser when the current one is exhausted. The constructor reads the first node at
 * once, so the node iterator must not be null.
 */
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;

public class SequenceTraverser implements Iterator {

    private Iterator nodes;

    private Traverser currentTraverser;

    private boolean withComments;

    private boolean exclusive;

    public SequenceTraverser(Iterator nodes, boolean withComments, boolean exclusive) {

        this.nodes = nodes;
        this.withComments = withComments;
        this.exclusive = exclusive;

        if (this.nodes.hasNext()) {
            currentTraverser = new Traverser((Node) this.nodes.next(), this.withComments,
                this.exclusive);
        }
    }

    /*
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        // Skips Traversers that yield nothing. A null currentTraverser means every node has been
        // consumed.
        while (currentTraverser != null && !currentTraverser.hasNext()) {

            if (nodes.hasNext()) {
                currentTraverser = new Traverser((Node) nodes.next(), withComments, exclusive);

            } else {
                currentTraverser = null;
            }
        }
        return (currentTraverser != null) && currentTraverser.hasNext();
    }

    /*
     * @see java.util.Iterator#next()
     */
    public Object next() {
        // Calling hasNext first replaces a drained Traverser before the call is delegated.
        if (hasNext()) {
            return currentTraverser.next();
        }

        throw new NoSuchElementException();
    }

    /*
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
