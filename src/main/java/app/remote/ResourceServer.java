/*
 * Server-side registry of resources that clients look up by name and type, with listeners that are
 * told when the server closes.
 */
package app.remote;

import io.printer.connection.AppLogger;

public interface ResourceServer {
    interface ServerListener {
        void close();
    }

    void addListener(ServerListener listener);
    void addResource(Resource resource);
    void resetAll();
    void close();
    AppLogger getLogger();
    Resource findResource(String name, String type) throws ResourceException;
}
