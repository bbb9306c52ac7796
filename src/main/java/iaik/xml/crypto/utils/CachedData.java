/*
 * Lets a caller pass data on to some processing and afterwards see exactly what that processing
 * read. getOutput must be called first and its result consumed. Until then getCachedData returns
 * the original data unchanged. Each getOutput call makes a new cache, so getCachedData reflects
 * only the output handed out last.
 */
package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.CachedIterator;

import java.io.ByteArrayInputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;

/**
 * Keeps a copy of the data that passes through it. The data returned by
 * {@link #getOutput()} is handed on for processing; afterwards
 * {@link #getCachedData()} gives what has been read from it.
 */
public class CachedData {

  /**
   * The data to be cached.
   */
  protected Data data_;

  /**
   * Set when the data is a node-set.
   */
  protected CachedIterator cachedIterator_;

  /**
   * Set when the data is an octet stream.
   */
  protected CachedInputStream cachedInputStream_;

  /**
   * Creates a cache for the given data.
   *
   * @param data the data to be cached
   */
  public CachedData(Data data) {
    data_ = data;
  }

  /**
   * Returns data to be read in place of the given data; what is read from it
   * is kept. Data that is neither a node-set nor an octet stream is returned as it is.
   *
   * @return the data to be read
   */
  public Data getOutput() {
    // Only node-sets and octet streams are wrapped; for other data nothing is recorded.
    if (data_ instanceof NodeSetData) {
      cachedIterator_ = new CachedIterator(((NodeSetData) data_).iterator());
      return new DOMNodeSetData(cachedIterator_);
    } else if (data_ instanceof OctetStreamData) {
      OctetStreamData octets = (OctetStreamData) data_;
      cachedInputStream_ = new CachedInputStream(octets.getOctetStream());
      return new OctetStreamData(cachedInputStream_, octets.getURI(), octets.getMimeType());
    }
    return data_;
  }

  /**
   * Returns the data that has been read from the output so far.
   *
   * @return the cached data
   */
  public Data getCachedData() {
    if (cachedIterator_ != null) {
      // Only the nodes already taken from the output iterator are included, so a consumer that
      // stopped early leaves the rest out.
      return new DOMNodeSetData(cachedIterator_.getCachedObjects().iterator());
    } else if (cachedInputStream_ != null) {
      // The URI and MIME type come from the original data; only the bytes come from the cache.
      OctetStreamData octets = (OctetStreamData) data_;
      return new OctetStreamData(new ByteArrayInputStream(cachedInputStream_.getCachedBytes()),
          octets.getURI(), octets.getMimeType());
    }
    return data_;
  }
}
