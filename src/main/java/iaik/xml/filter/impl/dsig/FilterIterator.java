package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator class which allows to skip objects returned by the an iterator.
 * 
 */
public abstract class FilterIterator implements Iterator {

    /**
     * The next Object to return. If <code>hasNext</code> returns true, then
     * this Object will be returned by <code>next</code>.
     */
    protected Object nextObj_;

    /**
     * The Iterator used for iterating thru the object.
     */
    protected Iterator iterator_;

    /**
     * Creates a new FilterIterator object.
     * 
     */
    public FilterIterator(Iterator Iterator) {
        super();

        iterator_ = Iterator;
    }

    /**
     * Returns <code>true</code> if there is a next object which can be
     * returned by calling <code>next</code>. This method uses
     * <code>skip</code> i.e. objects for which <code>skip</code> returns true
     * are silently skipped by (not returned).
     * 
     */
    public boolean hasNext() {
        // Null means nothing is buffered, so null elements from the wrapped iterator are dropped
        // like skipped ones.
        if (nextObj_ != null) {
            return true;
        }

        while (iterator_.hasNext() && nextObj_ == null) {
            Object result = iterator_.next();
            // A SkipException from skip propagates to the caller, and the element it was thrown
            // for is already consumed.
            nextObj_ = (skip(result) ? null : result);
        }

        return nextObj_ != null;
    }

    /**
     * Returns the next object for which <code>skip</code> does not return
     * true.
     * 
     */
    public Object next() {
        if (nextObj_ != null) {
            Object result = nextObj_;
            nextObj_ = null;

            // Looks ahead to the next unskipped element before returning, so skip runs one element
            // ahead of the caller.
            while (iterator_.hasNext() && nextObj_ == null) {
                Object obj = iterator_.next();
                nextObj_ = (skip(obj) ? null : obj);
            }

            return result;

        }

        if (hasNext()) {
            // Recurses at most once, because hasNext has just buffered a non-null element.
            return next();
        }

        throw new NoSuchElementException();
    }

    /**
     * Not supported.
     * 
     * @throws UnsupportedOperationException
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Skip objects for which this method returns <code>true</code>.
     * 
     */
    abstract protected boolean skip(Object obj) throws SkipException;
}
