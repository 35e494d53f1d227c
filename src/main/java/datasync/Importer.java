package datasync;

import app.util.ResourceProvider;

/**
 * The import side of the data exchange, as the sync engine (app.dataexchange2.DataExchangeImporter)
 * drives it: it applies an import task to the local database, holds the state listeners and the
 * screens whose data it refreshes, and is paused/cancelled with the engine.
 */
public interface Importer {

    /** The exchange state shown to the listeners (connected, synchronizing, connection broken). */
    interface Status {

        void setConnected(boolean connected);

        void setSynchronizing(boolean synchronizing);

        void setConnectionError(boolean error);

        boolean isConnected();

        boolean isSynchronizing();
    }

    /** Hands the exchange's events to the state listeners. */
    interface EventHub {

        void publish(ErrorListener.ErrorEvent event);
    }

    Status status();

    EventHub getObserverHub();

    /** Refreshes the screen registered for the given data. */
    void notifyHandler(ResourceProvider.ResourceType type);

    void addListener(ResourceProvider provider);

    void removeListener(ResourceProvider provider);

    /** Adds a state listener; with replay it first gets the recent events again. */
    void addErrorListener(ErrorListener listener, boolean replay);

    void removeErrorListener(ErrorListener listener);

    /** Set while the engine waits in a pause. */
    void setBusy(boolean busy);

    void setPaused(boolean paused);

    void setCancelled(boolean cancelled);

    /** Imports the records of the task into the local database. */
    void process(ImportTask task);

    /** The import that runs once after the first synchronization following the initialization. */
    void importAfterInit(ImportTask task);

    boolean isIdle();

    boolean isRunning();
}
