/*
 * Callbacks for events on an HTTP/2 stream, using OkHttp's frame types: headers, trailers, body
 * data and reset.
 */
package app.stream2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;

public interface StreamEventListener {
    /**
     * Accepts every event; data is consumed by skipping exactly byteCount bytes so none are left
     * unread in the source.
     */
    StreamEventListener NO_OP = new StreamEventListener() {
        @Override public boolean onHeaders(int streamId, List<Header> responseHeaders) {
            return true;
        }

        @Override public boolean onTrailers(int streamId, List<Header> responseHeaders, boolean last) {
            return true;
        }

        @Override public boolean onData(int streamId, BufferedSource source, int byteCount, boolean last) throws IOException {
            source.skip(byteCount);
            return true;
        }

        @Override public void onReset(int streamId, ErrorCode errorCode) {
        }
    };

    boolean onHeaders(int streamId, List<Header> responseHeaders);

    boolean onTrailers(int streamId, List<Header> responseHeaders, boolean inFinished);

    /**
     * Receives byteCount bytes waiting in source; inFinished marks the last data for the stream.
     */
    boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException;

    void onReset(int streamId, ErrorCode errorCode);
}
