/*
 * A do-nothing ActivityObserverHub: observer registration, start and sendParam ignore their
 * arguments, and status queries return fixed values with only isEnabled true. The two methods
 * taking a ProgressListener act solely by releasing it when asked.
 */
package datasync;

import app.progress.ProgressListener;
import app.util.ResourceProvider;

public class NullSyncListener implements ActivityObserverHub {

    @Override
    public void removeObserver(ErrorListener errorListener) {
    }

    @Override
    public void start() {
    }

    @Override
    public boolean isEnabled() {
        // Reports enabled even though start does nothing and isRunning stays false.
        return true;
    }

    @Override
    public void addObserver(ErrorListener errorListener, boolean replay) {
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public void addObserver(ResourceProvider resources) {
    }

    @Override
    public boolean isSilent() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public void removeObserver(ResourceProvider resources) {
    }

    @Override
    public void sendParam(String message, String details, boolean silent) {
        
    }

    @Override
    public void setReporter(ProgressListener listener, boolean release) {
        // A null listener is ignored; otherwise it is released only when release is true, and it
        // is never stored.
        if (listener == null) return;
        if (release) {
            listener.release();
        }
    }

    @Override
    public boolean isConnectionLost() {
        return false;
    }

    @Override
    public void stopDataExchange(ProgressListener reporter, boolean release) {
        // Nothing runs, so there is nothing to stop; the reporter is released as asked.
        if (reporter != null && release) {
            reporter.release();
        }
    }
}
