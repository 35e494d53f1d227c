package datasync;

import io.printer.connection.AppLogger;

import java.util.logging.Level;

/**
 * A data-exchange job: its own worker thread runs the job at once and then again after each
 * delay, until the job is interrupted. A delay of 0 or less runs it once.
 */
public abstract class ImportJob {

    /** Whether the job may overwrite local data; set by the subclass. */
    protected boolean overwriteEnabled;

    private final long delayMillis;

    private final AppLogger logger;

    private final Thread thread;

    private volatile boolean interrupted;

    protected ImportJob(long delayMillis, AppLogger logger) {
        this.delayMillis = delayMillis;
        this.logger = logger;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "DataExchange");
        this.thread.start();
    }

    /** One pass of the job. */
    protected abstract void run();

    /** Stops the job: a running pass ends at its next wait, no further pass starts. */
    public void interrupt() {
        interrupted = true;
        thread.interrupt();
    }

    private void loop() {
        while (!interrupted) {
            try {
                run();
            } catch (Throwable t) {
                if (logger != null)
                    logger.logWithCause(Level.SEVERE, t.getMessage(), t);
            }

            if (delayMillis <= 0)
                return;

            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
