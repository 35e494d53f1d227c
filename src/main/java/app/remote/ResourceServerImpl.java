/*
 * Registry behind the resource server, plus the thread that runs the network connector. The
 * constructor builds a ConnectionServer that holds a reference back to this object and starts it
 * on its own thread, so the server is live as soon as construction returns. Resources are kept in
 * a list and found by name and type, ignoring case. close tells the listeners and drops them,
 * waits for the connector thread to end, and then empties the list.
 */
package app.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import app.transport.IdentifierResolver;
import app.version.Version;
import io.printer.connection.AppLogger;

class ResourceServerImpl implements ResourceServer {
    private Thread thread = null;
    private boolean closed = false;
    ArrayList<ResourceServer.ServerListener> listeners = new ArrayList<ResourceServer.ServerListener>();
    private ArrayList<Resource> resources = new ArrayList<Resource>();
    private AppLogger logger;
    private int port;

    /**
     * Memory reporting, when requested, is switched on before the thread starts.
     */
    ResourceServerImpl(AppLogger logger, int port, Version version, IdentifierResolver resolver, boolean useCompression, int maxConnection, boolean reportMemory, boolean restartOnIdle, int iteratorBatchSize, boolean useEnhancedProtocol) throws IOException {
        this.logger = logger;
        this.port = port;

        ConnectionServer connector = new ConnectionServer(this,logger, port, version, resolver,useCompression, maxConnection,restartOnIdle, iteratorBatchSize, useEnhancedProtocol);
        if (reportMemory) {
            connector.startMemoryReporter();
        }

        thread = new Thread(connector, "Wątek serwera zasobów");
        thread.start();
    }

    /**
     * Returns the live list itself, not a copy, so a change made through it is seen by every
     * caller.
     */
    private synchronized ArrayList<Resource> getResources() {
        return resources;
    }

    @Override
    public void addListener(ServerListener sl) {
        listeners.add(sl);
    }

    @Override
    public void addResource(Resource resource) {
        getResources().add(resource);
    }

    @Override
    public void resetAll() {
        for (Resource r : resources) {
            r.reset();
        }
    }

    /**
     * Listeners are closed before the join. join then blocks until the connector's run method
     * returns, and resources are cleared only after that.
     */
    @Override
    public void close() {
        closeAll();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            logger.logWithCause(Level.SEVERE, "[TResourcesServerController:close] Błąd podczas zamykania wątku serwera", ex);
        }
        getResources().clear();
    }

    @Override
    public AppLogger getLogger() {
       return logger;
    }

    @Override
    public Resource findResource(String resourceName, String resourceType) throws ResourceException {
        // Scans in insertion order and returns duplicate() of the first resource whose name and
        // type both match ignoring case, e.g. a resource "Main"/"Db" matches a search for
        // "main"/"DB".
        for (int r = 0; r < getResources().size(); ++r) {
            Resource resource = getResources().get(r);
            if (resource.getName().equalsIgnoreCase(resourceName) && resource.getType().equalsIgnoreCase(resourceType)) {
                return resource.duplicate();
            }
        }
        // No match, including the case of an empty list, ends in RESOURCE_NOT_FIND with the
        // searched name and type.
        throw new ResourceException(ResourceException.ErrorKind.RESOURCE_NOT_FIND, resourceName, resourceType);
    }

    /**
     * Each listener's close runs in registration order, and then the list is emptied so a second
     * call notifies no one.
     */
    synchronized void closeAll() {
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).close();
        }
        listeners.clear();
        closed = true;
    }
}
