package iaik.xml.filter.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Filters InputStream and keeps track of what has been read. To retrieve
 * cached bytes, use getCachedBytes().
 *
 */
public class CachedInputStream extends FilterInputStream {

    /**
     * Holds every byte returned by read so far, in read order; it grows without limit while the
     * stream is read.
     */
    protected ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Constructs a new CachedInputStream.
     * @param in The InputSteam to read from.
     */
    public CachedInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int result = super.read();
        if (result != -1) {
            buffer.write(result);
        }
        return result;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream.read(byte[]) delegates here, so whole-array reads are cached too.
        int result = super.read(b, off, len);
        if (result != -1) {
            // Only the result bytes read into b at off are cached; -1 at end of stream and a
            // 0-byte read add nothing.
            buffer.write(b, off, result);
        }
        return result;
    }

    /**
     * Returns the bytes which have been read until now.
     * @return the bytes read so far.
     */
    public byte[] getCachedBytes() {
        // A fresh copy each call; later reads do not change an array already returned.
        return buffer.toByteArray();
    }
}
