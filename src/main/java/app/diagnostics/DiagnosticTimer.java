/*
 * Runs a repeating background task on a java.util.Timer. Every ten minutes it adds ten to a stored
 * Uptime counter and sends diagnostic data when at least a day has passed since the
 * DiagnosticTimestamp kept in the key-value store. It then asks the diagnostic service to check
 * for remote requests. start and stop guard the single timer field, so repeated calls do nothing
 * extra. Each start builds a new task, whose constructor sets Uptime to zero and calls
 * writeKeyValue on the timestamp key before the first run.
 */
package app.diagnostics;

import app.db.DatabaseException;
import app.db.PosDatabase;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class DiagnosticTimer {
    private Timer timer;
    private PosDatabase store;
    private AppLogger logger;
    
    public DiagnosticTimer(PosDatabase store, AppLogger logger) {
        this.store = store;
        // All output from this class and its task goes through a logger prefixed with "DIA".
        this.logger = Loggers.createPrefixed("DIA", logger);
    }
    

    public void shutdown() {
        stop();
    }
    
    /**
     * Start timer do wysyłania informacji diagnostycznych. Interwał ustawiony na 10min.
     */
    public void start() {
        if (timer != null) return;
        timer = new Timer();
        // The first run comes after 1 ms, then every 600000 ms (10 × 60 × 1000). incrementUptime
        // relies on this ten-minute period.
        timer.schedule(new DiagnosticTask(), 1, 10 * 60 * 1000);
    }
    
    /**
     * Stop timer do wysyłania informacji diagnostycznych. 
     */
    public void stop() {
        if (timer == null) return;
        // cancel stops future runs and purge drops cancelled tasks from the queue. Nulling the
        // field lets start create a fresh timer, since a cancelled Timer cannot be scheduled
        // again.
        timer.cancel();
        timer.purge();
        timer = null;
    }

    private class DiagnosticTask extends TimerTask {
        DiagnosticTask() {
            resetUptime();
            clearTimestamp();
        }
        
        private void flushDiagnostics() {
            DiagnosticDataSender service =
                    DiagnosticService.getInstance();
            service.checkRemoteRequest();
        }
        
        private CalendarDate readTimestamp() {
            try {
                String last =
                        store.readKeyValue("-", "DiagnosticTimestamp");
                // A missing value maps to epoch zero, so the day check in run passes and data is
                // sent on the first tick. A read or parse error returns now instead, which gives a
                // delta near zero and skips the send.
                return last == null
                        ? DateUtils.fromMillis(0)
                        : DateUtils.parseCompact(last);
            } catch (Exception e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                return DateUtils.now();
            }
        }
        
        private void incrementUptime() {
            // zwiększ wartość Uptime o 10 min. To wartość stała, bo timer
            // wykonuje się co 10 min.
            try {
                String sValue = store.readKeyValue("-", "Uptime");
                // Stored value plus ten minutes: "20" becomes 30. A missing or non-numeric value
                // is read as 1 and becomes 11.
                int value = 10 + StringUtils.parseIntOr(
                        sValue == null ? "1" : sValue, 1);
                store.writeTriple("-", "Uptime", Long.toString(value));
            } catch (Exception e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            }
        }
        
        private void clearTimestamp() {
            try {
                // Uses the application's second database, not the store field that readTimestamp
                // reads.
                TAppAndroPos.getInstance().getDatabase2()
                        .writeKeyValue("-", "DiagnosticTimestamp");
            } catch (Exception e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            }
        }
        
        private void resetUptime() {
            // ustaw wartość Uptime na 0
            try {
                store.writeTriple("-", "Uptime", "0");
            } catch (Exception e) {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
            }
        }
        
        private void sendDiagnostics() {
            DiagnosticDataSender service =
                    DiagnosticService.getInstance();
            service.sendDiagnosticData();
        }

        @Override
        public void run() {
            logger.log(Level.INFO, "-> TDiagnosticTimer.run()");
            try {
                incrementUptime();
            
                final CalendarDate last = readTimestamp();
                final CalendarDate now = DateUtils.now();
                // Milliseconds between now and the last send. 86400000 is 24 × 60 × 60 × 1000.
                final long delta = now.toDate().getTime()
                        - last.toDate().getTime();
                // co najmniej doba od ostatniego wysłania
                if (delta >= 86400000L) {
                    sendDiagnostics();
                }
                
                // Remote requests are checked on every tick, whether or not diagnostics were sent.
                flushDiagnostics();
                
                TAppAndroPos.getInstance().isDataFolderAccessible();
                logger.log(Level.INFO, "<- TDiagnosticTimer.run()");
            } catch (Throwable e) {
                logger.log(Level.SEVERE,
                        "<-! TDiagnosticTimer.run()");
            }
        }
    }
}
