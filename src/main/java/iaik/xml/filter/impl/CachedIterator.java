package iaik.xml.filter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Class for caching objects returned by another Iterator. After calling next
 * one can retrieve the the <code>List</code> of newly cached objects by
 * calling <code>getCachedObjects</code>.
 * <p>
 * In case one calls <code>remove</code> the last cached object is also
 * removed.
 *
 */
public class CachedIterator implements Iterator {

    /**
     * Saves the iterators.
     */
    protected Iterator it_;

    /**
     * Used as a cache for objects returned by calling next on it_,
     */
    protected ArrayList cache_ = new ArrayList();

    /**
     * Creates a new CachedIterator object.
     * @param it the iterator to cache. If <code>it</code> is null, then
     *            a <code>NullPointerException</code> is thrown.
     */
    public CachedIterator(Iterator it) {
        if (it == null) {
            throw new NullPointerException("Argument 'it' can not be null.");
        }
        it_ = it;
    }

    /**
     * Calls <code>remove</code> on the saved `it_` iterator and
     * also removes the last cached object (as long as there are any).
     */
    public void remove() {
        // The wrapped remove runs first, so if it throws, the cache is left unchanged.
        it_.remove();
        // The cache can be empty here if it_ was advanced before it was wrapped.
        if (!cache_.isEmpty()) {
            cache_.remove(cache_.size() - 1);
        }
    }

    /**
     * Just forwards call to `it_` iterator.
     * @return <code>true</code> if the iteration has more elements.
     */
    public boolean hasNext() {
        return it_.hasNext();
    }

    /**
     * Returns the next object in the iteration.
     * @return the next object in the iteration.
     */
    public Object next() {
        Object next = it_.next();
        // Cached only after it_.next() returns, so a NoSuchElementException adds nothing.
        cache_.add(next);
        return next;
    }

    /**
     * Returns the <code>List</code> of newly cached objects. Note that all
     * cached objects are in the order in which they where fetched by next.
     * @return the <code>List</code> of newly cached objects.
     */
    public List getCachedObjects() {
        // A read-only view, not a copy: it reflects later next and remove calls.
        return Collections.unmodifiableList(cache_);
    }
}
