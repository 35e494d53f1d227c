/*
 * Declares a flushable, closeable byte sink: write takes bytes from an okio Buffer, and only flush
 * may throw IOException.
 */
package app.bytes;

import java.io.Closeable;
import okio.Buffer;
import okio.Timeout;
import java.io.Flushable;
import java.io.IOException;

public interface ProfileSession extends Closeable, Flushable {
    void write(Buffer source, long byteCount);

    @Override
    void flush() throws IOException;

    @Override
    void close();

    Timeout timeout();
}
