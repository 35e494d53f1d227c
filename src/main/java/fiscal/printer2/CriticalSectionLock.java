/*
 * Holds a time-limited exclusive lock for printer access. supports(timeout) acts as a try-acquire
 * that takes the lock over once it has been held at least timeout milliseconds, isReady tries with
 * a fixed 30000 ms limit, open renews the hold time and close releases the lock.
 */
package fiscal.printer2;

import java.util.logging.Level;

import io.printer.connection.AppLogger;

public class CriticalSectionLock implements PrinterControl {

    private final int timeoutMs = 30000;
    private AppLogger logger;
    private volatile long lockedAt;
    private volatile boolean locked = false;

    public CriticalSectionLock(AppLogger logger) {
        this.logger = logger;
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
        // This only renews the timestamp and does not set locked, so calling open while unlocked
        // acquires nothing.
        lockedAt = System.currentTimeMillis();
    }

    @Override
    public synchronized void close() {
        this.locked = false;
    }

}
