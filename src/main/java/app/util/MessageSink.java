/*
 * Receives string messages one at a time through write.
 */
package app.util;

public interface MessageSink {

    void write(String obj);
}
