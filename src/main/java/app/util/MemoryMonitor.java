/*
 * Logs JVM heap figures under a MEM prefix: once in the constructor and then from doWork of
 * MemoryTask, a StoppableRunner built with the given interval, running on its own thread until
 * stop requests it to end. Each sample converts Runtime's max, total and free memory to megabytes,
 * derives used memory and its share of max, and prints one fixed-width line with system uptime.
 * The first sample above 95 percent also writes an HPROF heap dump to files/log/dump_low.hprof.
 */
package app.util;

import android.os.Debug;
import android.os.SystemClock;

import java.io.IOException;
import java.util.logging.Level;

import app.ui.AppContext;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StoppableRunner;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

public class MemoryMonitor {

    private final AppLogger log;
    private final MemoryTask task;
    /**
     * Set once the first dump is attempted, so each monitor writes at most one dump, even if that
     * attempt fails.
     */
    private boolean dumped = false;

    public MemoryMonitor(AppLogger inputLog, int interval) {
        this.log = Loggers.createPrefixed("MEM", inputLog);
        this.task = new MemoryTask(interval);
        final String text = String.format("Start monitora pamięci (%d ms.)", interval);
        this.log.log(Level.INFO, text);
        this.log.log(Level.INFO, "  MAX   TOTAL    FREE    USED   %  SYSUPTIME");
        logMemory();
        // The thread starts only after the first sample, so the constructor's logMemory call and
        // the task never run at the same time.
        new Thread(task, "TMemoryMonitor").start();
    }

    private void logMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final Decimal M = Amounts.fromInt(1024 * 1024); // 1MB
        final Decimal maxMemory = Amounts.fromLong(runtime.maxMemory()).divideHalfUp(M, 2);
        final Decimal totalMemory = Amounts.fromLong(runtime.totalMemory()).divideHalfUp(M, 2);
        final Decimal freeMemory = Amounts.fromLong(runtime.freeMemory()).divideHalfUp(M, 2);
        final Decimal usedMemory = totalMemory.subtract(freeMemory);
        // Used over max, rounded half-up to 2 places, then times 100: 480 MB used of a 512 MB max
        // gives 0.94, so 94, below the dump threshold.
        final Decimal percent = usedMemory.divideHalfUp(maxMemory, 2).multiply(Amounts.HUNDRED);
        // 1-szy raz, gdy jest mniej niż 5 proc.
        if (!dumped && percent.compareTo2(Amounts.fromInt(95)) > 0) {
            dumped = true;
            try {
                log.log(Level.INFO, "Zrzucanie pamięci do pliku dump_low.hprof!");
                // The log directory under files must already exist, otherwise the IOException is
                // logged as SEVERE and no dump is written.
                Debug.dumpHprofData(AppContext.getContext().getFilesDir().getAbsolutePath() + "/log/dump_low.hprof");
            } catch (IOException ex) {
                log.logWithCause(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        final String info = String.format(
                "%4sM %6sM %6sM %6sM %3s%% %s",
                maxMemory.formatWithDigits(2),
                totalMemory.format("0.00"),
                freeMemory.format("0.00"),
                usedMemory.format("0.00"),
                percent.format("0"),
                StringUtils.formatDuration(SystemClock.uptimeMillis())
        );
        log.log(Level.INFO, info);
    }

    public void stop() {
        // Only requests the stop; the runner decides when the thread actually ends.
        task.requestStop();
    }

    private class MemoryTask extends StoppableRunner {

        protected MemoryTask(int delay) {
            super(delay);
        }

        @Override
        protected void doWork() {
            logMemory();
        }
    }
}
