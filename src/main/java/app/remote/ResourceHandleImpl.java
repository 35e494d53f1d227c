/*
 * Handle that one thread can block on while another thread signals it. awaitRelease records a key
 * and a waiting flag, then polls the ready flag until something in the package calls
 * setReady(true). Every shared field is read and written through synchronized methods, so the
 * polling thread sees those updates. The two factories build a handle around either an initial
 * Struct or a Cursor2 and fix the handle type.
 */
package app.remote;

import app.db.result.Cursor2;
import app.db.result.Struct;

class ResourceHandleImpl implements ResourceHandle {
    private HandleType handleType;
    private Struct initialPayload = null;
    private Struct payload = null;
    private Cursor2 iteratorHandle = null;
    private Token token;
    private Cursor2 structHandle = null;
    private String key = null;
    private boolean ready = false;
    private boolean waiting = false;

    private ResourceHandleImpl(Struct initialPayload, Token token, HandleType handleType) {
        this.initialPayload = initialPayload;
        this.token = token;
        this.handleType = handleType;
    }

    private ResourceHandleImpl(Cursor2 structHandle, Token token, HandleType handleType) {
        this.structHandle = structHandle;
        this.token = token;
        this.handleType = handleType;
    }

    /**
     * Builds a payload-backed handle, so both cursor fields stay null.
     */
    public static ResourceHandleImpl ofStruct(Struct initialPayload, Token token){
        return new ResourceHandleImpl(initialPayload,token,HandleType.UdrStruct);
    }

    /**
     * The cursor is stored in structHandle and initialPayload stays null, so getPayload returns
     * null for these handles.
     */
    public static ResourceHandleImpl ofIterator(Cursor2 structHandle, Token token){
        return new ResourceHandleImpl(structHandle,token,HandleType.UdrClosableIterator);
    }

    synchronized void clearKey() {
        key = null;
    }

    synchronized String getKey() {
        return key;
    }

    synchronized Cursor2 getIteratorHandle() {
        return iteratorHandle;
    }

    synchronized Struct getCurrentPayload() {
        return payload;
    }


    synchronized boolean hasKey() {
        return key != null;
    }

    synchronized boolean isReady() {
        return ready;
    }

    synchronized boolean isWaiting() {
        return waiting;
    }

    synchronized boolean hasIteratorHandle() {
        return iteratorHandle != null;
    }

    synchronized boolean hasCurrentPayload() {
        return payload != null;
    }

    private synchronized void setKey(String key) {
        this.key = key;
    }

    private synchronized void storePayload(Struct payload) {
        this.payload = payload;
    }

    synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    synchronized void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public Token getToken() {
        return token;
    }

    @Override
    public void awaitRelease(String why, boolean blocking) {
        setKey(why);
        setWaiting(blocking);
        if (blocking) {
            while (!isReady()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            setReady(false);
            setWaiting(false);
            return;
        }
    }

    @Override
    public void setPayload(Struct value) {
        storePayload(value);
    }

    /**
     * Returns the struct given at construction, not the value stored by setPayload; that value is
     * read through getCurrentPayload.
     */
    @Override
    public Struct getPayload() {
        return initialPayload;
    }
}
