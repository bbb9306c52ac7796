/*
 * Exposes the output of a Canonicalizer as a byte stream. Each processNextNode call yields one
 * chunk, which is kept in pending and served from position until it is used up. A null chunk marks
 * the end of the data.
 */
package iaik.xml.filter.impl.dsig;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream for XML canonicalization
 * 
 */
public class CanonInputStream extends InputStream {

    private Canonicalizer canonicalizer;

    private byte[] pending = new byte[0];

    private int position = 0;

    public CanonInputStream(Canonicalizer canonicalizer) {
        if (canonicalizer == null) {
            throw new NullPointerException("Argument 'canonicalizer' can not be null.");
        }

        this.canonicalizer = canonicalizer;
    }

    private boolean ensureBuffered() throws IOException {
        // Loops because a chunk may be empty. Once pending is null it stays null, so later reads
        // return -1 without asking the canonicalizer again.
        while (pending != null && position >= pending.length) {
            pending = canonicalizer.processNextNode();
            position = 0;
        }

        return pending != null;
    }

    public int read() throws IOException {
        // Masking with 0xFF maps the signed byte to 0..255, so a 0xFF byte is not mistaken for the
        // -1 end marker.
        return ensureBuffered() ? pending[position++] & 0xFF : -1;
    }

    public int read(byte[] buf, int offset, int len) throws IOException {
        if (buf == null) {
            throw new NullPointerException();
        }

        if (offset < 0 || offset > buf.length ||
                len < 0 || offset + len > buf.length || offset + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }

        if (!ensureBuffered()) {
            return -1;
        }

        int total = 0;
        // Copies across chunk boundaries. With len 10 and 4 bytes pending, it copies 4, refills,
        // then copies up to 6 more; at end of data it returns the count copied so far.
        do {
            int copy = Math.min(len - total, pending.length - position);
            System.arraycopy(pending, position, buf, offset + total, copy);
            total += copy;
            position += copy;
        } while (total < len && ensureBuffered());

        return total;
    }
}
