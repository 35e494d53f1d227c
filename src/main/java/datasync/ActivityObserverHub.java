package datasync;

import app.progress.ProgressListener;
import app.util.ResourceProvider;

/**
 * The data exchange as the screens see it: screens register as observers of its state (error
 * listeners) and of the data it refreshes (resource providers), and start a synchronization.
 */
public interface ActivityObserverHub {

    /** Adds a state listener; with replay it first gets the recent events again. */
    void addObserver(ErrorListener listener, boolean replay);

    void removeObserver(ErrorListener listener);

    /** Adds a screen whose data is refreshed after an import. */
    void addObserver(ResourceProvider provider);

    void removeObserver(ResourceProvider provider);

    void start();

    boolean isEnabled();

    /** Whether a synchronization runs now. */
    boolean isRunning();

    boolean isSilent();

    boolean isActive();

    boolean isPending();

    /** Sends one parameter (name, value; global: for all registers) to the store server. */
    void sendParam(String name, String value, boolean global) throws ExchangeException;

    /** Hands the progress reporter of the next synchronization; release: the sync releases it. */
    void setReporter(ProgressListener reporter, boolean release);

    /** Whether the link to the store server broke (the communication log shows it). */
    boolean isConnectionLost();

    /** Stops a running synchronization before its data is changed; release: the reporter is released. */
    void stopDataExchange(ProgressListener reporter, boolean release);
}
