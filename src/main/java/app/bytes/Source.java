/*
 * Declares a closeable byte source: read fills an okio Buffer and returns a long, and close may
 * throw IOException.
 */
package app.bytes;

import java.io.Closeable;
import okio.Buffer;
import okio.Timeout;
import java.io.IOException;

public interface Source extends Closeable {
    long read(Buffer sink, long byteCount);

    @Override
    void close() throws IOException;

    Timeout timeout();
}
