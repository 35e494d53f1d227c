/*
 * Works the same as the time-limited printer lock. The lock reclaims a hold at least timeout
 * milliseconds old, isReady uses a fixed 30000 ms limit, open renews the hold time and close
 * releases. The only extra behaviour is an INFO entry logged when it is constructed with a logger.
 */
package fiscal.printer2;

import java.util.logging.Level;

import io.printer.connection.AppLogger;

public class LoggingCriticalSectionLock implements PrinterControl {

    private final int timeoutMs = 30000;
    private AppLogger logger;
    private volatile long lockedAt;
    private volatile boolean locked = false;

    public LoggingCriticalSectionLock(AppLogger logger) {
        this.logger = logger;
        if (logger != null)
            logger.log(Level.INFO, "csPCPos");
    }

    @Override
    public synchronized boolean supports(int timeout) {
        // unlock on timeout
        if (locked && (System.currentTimeMillis() - lockedAt) >= timeout) {
            if (logger != null)
                logger.log(Level.WARNING, "Critical Section timeout");
            locked = false;
        }

        if (locked)
            return false;
        lockedAt = System.currentTimeMillis();
        locked = true;
        return true;
    }

    @Override
    public synchronized boolean isReady() {
        return supports(timeoutMs);
    }

    @Override
    public synchronized void open() {
        // Only the timestamp moves, which keeps a holder from being timed out. It does not acquire
        // the lock.
        lockedAt = System.currentTimeMillis();
    }

    @Override
    public synchronized void close() {
        this.locked = false;
    }

}
