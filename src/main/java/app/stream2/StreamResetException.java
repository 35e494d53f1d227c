/*
 * IOException raised for a reset HTTP/2 stream; the ErrorCode is kept in a public field and in the
 * message.
 */
package app.stream2;

import java.io.IOException;
import okhttp3.internal.http2.ErrorCode;

public final class StreamResetException extends IOException {
    public final ErrorCode errorCode;

    public StreamResetException(ErrorCode errorCode) {
        super("stream was reset: " + errorCode);
        this.errorCode = errorCode;
    }
}
