/*
 * Contract for a named, typed server resource that clients lock with acquire, use through attached
 * handles and unlock with release.
 */
package app.remote;

public interface Resource {
    String getType();
    boolean isLocked();
    void attach(ResourceHandle handle) throws TokenException;
    void close();
    String getName();
    Resource duplicate();
    void setLabel(String label);
    void release(Token token) throws TokenException;
    void reset();
    Token acquire() throws TokenException;
}
