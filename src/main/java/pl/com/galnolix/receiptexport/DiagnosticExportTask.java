/*
 * Runs a background loop that uploads diagnostic data through a shared client. After a start-up
 * delay it sends once unconditionally. It then checks every 30 minutes and sends again when the
 * stored DiagnosticExportDate setting is more than 24 hours old. The run method records its own
 * thread so that stop can clear the running flag and cut the wait short. The active flag is true
 * from just before the first send until the loop exits.
 */
package pl.com.galnolix.receiptexport;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;

import org.json.JSONException;

import app.ui.AppContext;
import datetime.DateUtils;
import app.db.DatabaseException;
import lifecycle.Stoppable;
import io.printer.connection.AppLogger;
import app.resources.ResourceIds2;
import fiscal.text.StringUtils;

class DiagnosticExportTask implements Runnable, Stoppable {

    /**
     * Cleared only by stop; the loop tests it once per cycle.
     */
    private volatile boolean running;
    private volatile boolean active;
    /**
     * Null until run starts; if stop is called before that, it only clears the flag.
     */
    private volatile Thread worker;
    private final long initialDelayMs = 25000;
    /**
     * 1000*60*30 = 1,800,000 ms (30 minutes), which fits in the int cast used when sleeping.
     */
    private final long checkIntervalMs = 1000 * 60 * 30;
    /**
     * 1000*60*60*24 = 86,400,000 ms (24 hours); a stored date older than this triggers a send.
     */
    private final long maxAgeMs = 1000 * 60 * 60 * 24;

    /**
     * Static, so every instance shares one client, fetched once when the class loads.
     */
    private static TpkApiClient client = ExportService.getTpkCommunicator(ExportService.tpkName);
    AppLogger logger = ExportService.getLogger(ExportService.tpkName);

    DiagnosticExportTask() {

        running = true;
        active = false;
    }

    @Override
    public void run() {

        worker = Thread.currentThread();

        StringUtils.sleep((int) initialDelayMs);

        active = true;

        // A failure of this first send is only printed to stderr; the loop still starts.
        try {
            client.sendDiagnostics();

        } catch (Exception e) {
            e.printStackTrace();
        }

        Date data = new Date();

        while (running) {

            try {

                // With no stored date the fallback is 1970-01-01 00:00:00, which is always more
                // than 24 hours old, so the first check sends.
                String lastDiagnosticDateStr = ExportUtils.readTpkSetting("DiagnosticExportDate") != null
                        ? ExportUtils.readTpkSetting("DiagnosticExportDate")
                        : DateUtils.ofDateTimeSeconds(1970, 1, 1, 0, 0, 0).format("yyyy-MM-dd HH:mm:ss");

                SimpleDateFormat DateFor = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                Date lastDiagnosticDate = DateFor.parse(lastDiagnosticDateStr);

                // Example: a date stored 25 hours ago gives 90,000,000 ms > 86,400,000, so a send
                // happens. The date is renewed only by a successful send, so a failed send is
                // retried at the next check 30 minutes later.
                if (lastDiagnosticDate != null && (System.currentTimeMillis() - lastDiagnosticDate.getTime()) > maxAgeMs) {

                    try {
                        client.sendDiagnostics();

                    } catch (Exception e) {
                        logger.logWithCause(Level.WARNING, e.getMessage(), e);
                    }
                }

            } catch (Throwable e) {

                // Catching Throwable keeps the loop alive through parse errors or failures while
                // reading settings.
                String message = AppContext.getContext().getResources().getString(ResourceIds2.diagnosticCheckFailed);

                logger.logWithCause(Level.WARNING, message, e);
            }

            // The wait comes after the check; a stop() issued while sleeping interrupts it, so the
            // loop ends without waiting out the interval.
            StringUtils.sleep((int) checkIntervalMs);
        }
        active = false;
    }

    @Override
    public void stop() {
        // The flag is cleared before the interrupt, so the woken loop sees false and exits.
        running = false;
        // Interrupts the thread running this loop, so that its wait ends early.
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
    }
}
