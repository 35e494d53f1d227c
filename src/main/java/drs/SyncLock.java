/*
 * Holds one lazily created process-wide lock object. getInstance is synchronized, so concurrent
 * first calls still share one instance.
 */
package drs;

public class SyncLock {
    private static volatile SyncLock instance;
    private final Object lock;

    private SyncLock() {
        lock = new Object();
    }

    public static synchronized SyncLock getInstance() {
        if (instance == null)
            instance = new SyncLock();
        return instance;
    }

    public Object getLock() {
        return lock;
    }
}
