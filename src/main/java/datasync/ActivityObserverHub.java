package datasync;

import app.util.ResourceProvider;
import ui.progress.ProgressDialogReporter;

/**
 * The data exchange as the screens see it: screens register as observers of its state (error
 * listeners) and of the data it refreshes (resource providers), and start a synchronization.
 */
public interface ActivityObserverHub {

    void addObserver(ErrorListener listener, boolean replay);

    void removeObserver(ErrorListener listener);

    void addObserver(ResourceProvider provider);

    void removeObserver(ResourceProvider provider);

    boolean isRunning();

    boolean isActive();

    void setReporter(ProgressDialogReporter reporter, boolean visible);

    void start();
}
