/*
 * Client's view of a locked resource: it carries the lock token and a payload, and it can wait to
 * be released.
 */
package app.remote;

import app.db.result.Struct;

public interface ResourceHandle {
    public enum HandleType {
        UdrStruct,
        UdrClosableIterator
    }

    void awaitRelease(String awaitKey, boolean awaitWaiting);
    void setPayload(Struct value);
    Struct getPayload();
    Token getToken();
}
