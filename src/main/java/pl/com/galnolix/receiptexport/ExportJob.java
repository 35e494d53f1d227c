/*
 * Runs the periodic receipt export on a background thread until stop is called. Each cycle
 * rebuilds the start date from startTimestamp and reports the pending receipt count and the
 * previous cycle's failure flag to the server. The settings it gets back decide the next wait,
 * deregistration, an identifier update, diagnostics, an optional delay, and the size and count of
 * receipt packages. Packages are fetched through ReceiptQueries and sent through the shared API
 * client, with fixed retry waits for a failed package. The volatile running flag and the captured
 * runner thread let stop, called from another thread or from deregister, end the loop.
 */
package pl.com.galnolix.receiptexport;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt.Receipt;
import app.report.ReportException;
import app.ui.AppContext;
import app.ui.PrefsStore;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import resources.StringIds;
import io.printer.connection.AppLogger;
import lifecycle.Stoppable;

import org.json.JSONException;

/**
 * Klasa {@code ExportJob} jest odpowiedzialna za zaplanowanie i wykonanie procesu eksportu
 * paragonów w określonych interwałach czasowych.
 * Zawiera logikę ponawiania prób w przypadku niepowodzenia wysyłki paragonów.
 */
class ExportJob implements Runnable, Stoppable {
    /** Opóźnienie przed pierwszym cyklem eksportu*/
    private final long baseDelay = 30 * 1000L;

    /**
     * Wait in milliseconds after each cycle. It starts at 60,000 (twice baseDelay), doubles up to
     * one hour while no settings arrive, is reset to 60,000 when they do, and is replaced by the
     * server's return period when that is non-zero.
     */
    private long retryDelay = baseDelay * 2;

    /**
     * Loop condition of run, cleared by stop; volatile so a stop from another thread is seen at
     * the next check.
     */
    private volatile boolean running = true;

    /**
     * Becomes true once the initial 30-second delay ends and false again when the loop exits; the
     * return after deregistration leaves it true.
     */
    private volatile boolean active = false;

    /**
     * Thread executing run, captured so stop can interrupt its sleeps; until run starts it is
     * null, and stop then only clears running.
     */
    private volatile Thread runner;

    /** Server Nielsen API client*/
    private static TpkApiClient receiptService = ExportService.getTpkCommunicator(ExportService.tpkName);
    private static AppLogger logger = ExportService.getLogger(ExportService.tpkName);

    /**
     * Waits before the five extra send attempts for one failed package; together they add 34
     * minutes before the package is given up.
     */
    private final int[] retryIntervals = {
            60 * 1000,   // 1 min
            3 * 60 * 1000, // 3 min
            5 * 60 * 1000, // 5 min
            10 * 60 * 1000, // 10 min
            15 * 60 * 1000 // 15 min
    };

    /**
     * Passed to sendScheduledTask on the next cycle; set true when every retry fails, false after
     * a successful retry or an empty batch.
     */
    boolean failed = false;

    private Resources resources;
    /**
     * Reset from startTimestamp at the start of every cycle, so a history date chosen in one cycle
     * does not carry over to the next.
     */
    CalendarDate currentDate;
    String startTimestamp;

    /**
     * Konstruktor inicjalizujący proces eksportu.
     * Zapamiętuje znacznik czasu, od którego liczona jest data początkowa.
     *
     * @param startTimestamp znacznik czasu rozpoczęcia eksportu
     */
    ExportJob(String startTimestamp) {
        resources = AppContext.getInstance().getResources();
        this.startTimestamp = startTimestamp;
    }

    /**
     * Pętla zadania wykonująca cyklicznie eksport paragonów i aktualizująca ustawienia,
     * aż do zatrzymania zadania.
     */
    @Override
    public void run() {
        runner = Thread.currentThread();
        StringUtils.sleep((int) baseDelay);
            active=true;
        while (running) {
            try {
                // An unparsable timestamp is logged and replaced by the current time, so counting
                // starts from now.
                currentDate = DateUtils.parse("yyyy-MM-dd HH:mm:ss", startTimestamp);
            } catch (DateException e) {
                logger.log(Level.SEVERE, resources.getString(StringIds.invalid_start_date));
                currentDate = DateUtils.now();
            }
            ExportSettings tpkSettings = null;
            // Counted with the regular, non-history filter set. A JSONException from the request
            // leaves the settings null, so it is handled like a failed request.
            int nonfiscalDocumentsCount = ReceiptQueries.countReceipts(currentDate, false);
            try {
                tpkSettings = receiptService.sendScheduledTask(nonfiscalDocumentsCount, failed);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (tpkSettings == null) {
                // Back-off with a one-hour cap: 60,000 becomes 120,000, then 240,000 and so on,
                // until 3,840,000 is clipped to 3,600,000 ms.
                retryDelay *= 2;
                if (retryDelay > 60 * 1000 * 60) {
                    retryDelay = 60 * 1000 * 60;
                }
                logger.log(Level.SEVERE, resources.getString(StringIds.settings_retry_minutes, String.valueOf(retryDelay / (60 * 1000))));
            } else {
                retryDelay = 60 * 1000;
                try {
                    int numberOfHotline = tpkSettings.getMaxReceiptInPackage();
                    // A package size of zero means deregistration: deregister clears the local
                    // registration and stops this job and the diagnostic task. run then returns
                    // without the final wait.
                    if (numberOfHotline == 0) {
                        ExportJob.this.deregister();
                        return;
                    }

                    // Sprawdzenie, czy identyfikator MCU z serwera zgadza się z zapisanym
                    InfoProvider info = ExportService.getTpkSettings(ExportService.tpkName);
                    String locationIdFromServer = info.getMpuid();
                    String locationIdFromMCU = tpkSettings.getMcuid();
                    // The stored id is overwritten only when the server sent a non-empty id that
                    // differs from a non-null stored one.
                    if ((locationIdFromServer != null) && (!locationIdFromMCU.isEmpty()) && (!locationIdFromServer.equals(locationIdFromMCU))) {
                        logger.log(Level.INFO, resources.getString(StringIds.mcuid_changed, locationIdFromServer, locationIdFromMCU));
                        ExportUtils.saveMcuid(locationIdFromMCU); // Aktualizacja identyfikatora MCU
                    }

                    // Obsługa wysyłki raportu diagnostycznego
                    boolean sendDiagnostic = tpkSettings.isSendDiagnostic();
                    if (sendDiagnostic) {
                        logger.log(Level.INFO, resources.getString(StringIds.sending_diagnostics));
                        receiptService.sendDiagnostics();
                    }
                    int returnPeriodInMinutes = tpkSettings.getReturnPeriod();

                    logger.log(Level.INFO, resources.getString(StringIds.return_period, returnPeriodInMinutes));

                    // A return period of zero keeps the one-minute wait; otherwise, for example,
                    // 15 minutes gives 900,000 ms.
                    if (returnPeriodInMinutes != 0) {
                        retryDelay = TimeUnit.MINUTES.toMillis(returnPeriodInMinutes);
                    }

                    int whenMinutes = tpkSettings.getDelayMinutes();
                    // Values outside 1 to 1440 minutes are ignored; a valid one pauses the cycle
                    // before any receipt is read.
                    if ((whenMinutes > 0) && (whenMinutes <= 1440)) {
                        logger.log(Level.INFO, resources.getString(StringIds.export_delayed, whenMinutes, whenMinutes, returnPeriodInMinutes));
                        StringUtils.sleep((int) TimeUnit.MINUTES.toMillis(whenMinutes));
                    }

                    if (numberOfHotline > 1000) {
                        logger.log(Level.INFO, resources.getString(StringIds.receipt_limit_reduced));
                        numberOfHotline = 1000;
                    }

                    int numberOfSessions = tpkSettings.getMaxPackageCountInSession();

                    // Obsługa daty startowej
                    int lReceiptsCountPerPackage = 0;
                    // The server value is in seconds and becomes epoch milliseconds; zero means no
                    // history export.
                    long receiptDateBack = tpkSettings.getReceiptsDateBack() * 1000L;

                    boolean deferredExport = false;
                    // For a history export the date moves to the start of its day and
                    // updateCustomer is called with it. The session count is recomputed from the
                    // matching receipts, e.g. 2,500 receipts in packages of 1000 give 2.5, rounded
                    // up to 3. Three TPK status entries are written.
                    if (receiptDateBack != 0) {
                        currentDate = DateUtils.fromMillis(receiptDateBack).truncateToDay();
                        currentDate = DateUtils.startOfDay(currentDate);

                        PosDatabase database = AppContext.getSession().getDatabase();

                        database.updateCustomer(currentDate, false);

                        deferredExport = true;
                        lReceiptsCountPerPackage = ReceiptQueries.countReceipts(currentDate, deferredExport);
                        numberOfSessions = Amounts.fromDouble((double) lReceiptsCountPerPackage / numberOfHotline).setScale(0, Decimal.Rounding.UP).intValue();
                        logger.log(Level.INFO, resources.getString(StringIds.history_export_started, String.valueOf(currentDate), lReceiptsCountPerPackage, numberOfSessions));
                        database.writeTriple("TPK", "ExportHistoryOperationStatus", String.valueOf(0));
                        database.writeTriple("TPK", "ExportHistoryReceiptJobDate", String.valueOf(DateUtils.now()));
                        database.writeTriple("TPK", "ExportHistoryReceiptStartAt", String.valueOf(currentDate));
                    }
                    // Główna pętla eksportu
                    for (int currentSession = 1; currentSession <= numberOfSessions; currentSession++) {
                        if ((currentSession == 1) && !deferredExport) {
                            logger.log(Level.INFO, resources.getString(StringIds.export_from_date, currentDate));
                        }

                        // Each session repeats the same query with the same date and limit. A null
                        // result from a database error is treated as an empty batch and ends the
                        // sessions.
                        ArrayList<Receipt> receipts = ReceiptQueries.findReceipts(currentDate, deferredExport, numberOfHotline);
                        if (receipts == null) {
                            receipts = new ArrayList<>();
                        }

                        if (receipts.size() > 0) {
                            String beginReceiptId = String.valueOf(receipts.get(0).getDecimals());
                            String endReceiptId = String.valueOf(receipts.get(receipts.size() - 1).getDecimals());

                            logger.log(Level.INFO, resources.getString(StringIds.sending_package, currentSession, beginReceiptId, endReceiptId));

                            boolean success = receiptService.sendReceipts(receipts);
                            // A failed package is resent after each retryIntervals wait. If all
                            // attempts fail, the remaining sessions are skipped and failed is
                            // reported on the next cycle.
                            if (!success) {
                                // Proces ponawiania
                                for (int retryInterval : retryIntervals) {
                                    logger.log(Level.INFO, resources.getString(StringIds.retry_in_minutes, retryInterval / 60000));
                                    StringUtils.sleep(retryInterval);
                                    success = receiptService.sendReceipts(receipts);
                                    if (success) {
                                        failed=false;
                                        break;
                                    }
                                }
                                if (!success) {
                                    failed = true;
                                    String message = AppContext.getSession().getResources().getString(StringIds.send_failed);
                                    logger.log(Level.INFO, message);
                                    break;
                                }
                            }

                            // Only the last session of a history export writes status 1, so a
                            // history run that stops early leaves status 0.
                            if ((currentSession == numberOfSessions) && deferredExport) {
                                logger.log(Level.INFO, resources.getString(StringIds.history_export_finished));
                                PosDatabase database = AppContext.getSession().getDatabase();
                                database.writeTriple("TPK", "ExportHistoryOperationStatus", String.valueOf(1));
                            } else if (currentSession == numberOfSessions) {
                                logger.log(Level.INFO, resources.getString(StringIds.export_finished));
                            }
                        } else {
                            // An empty batch ends the session loop early and clears the failure
                            // flag.
                            failed=false;
                            logger.log(Level.INFO, resources.getString(StringIds.export_finished));
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // Any error in settings handling or sending is logged and followed by a
                    // retryDelay wait; the loop then waits retryDelay again at its end.
                    String message = AppContext.getInstance().getResources().getString(StringIds.export_error);
                    logger.logWithCause(Level.WARNING, message, e);
                    StringUtils.sleep((int) retryDelay);
                }
            }
            StringUtils.sleep((int) retryDelay);
        }
        active =false;
    }

    /**
     * Failures while writing the deregistration time or removing the four registration preferences
     * are only printed; the job and the diagnostic task are stopped either way. deregister runs on
     * the loop's own thread, so stop interrupts that same thread.
     */
    private void deregister(){
        logger.log(Level.INFO,resources.getString(StringIds.deregistration_started));
        try {
            PosDatabase database = AppContext.getSession().getDatabase();
            database.writeTriple(
                "TPK",
                "DeregistrationJob",
                String.valueOf(DateUtils.now().format2("yyyy-MM-dd HH:mm:ss")));
            PrefsStore store = AppContext.getSession().getPrefs();
            store.remove("TPK", "RegistrationDate");
            store.remove("TPK", "LocationId");
            store.remove("TPK", "Registered");
            store.remove("TPK", "Enabled");
            store.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        stop();
        Stoppable diagnosticTask = DiagnosticTaskFactory.getDiagnosticTask(ExportService.tpkName);
        if(diagnosticTask!=null) diagnosticTask.stop();
        logger.log(Level.INFO,resources.getString(StringIds.deregistration_finished));
    }

    @Override
    public void stop() {
        running = false;
        // This interrupts the thread running run(); running is volatile, so the loop also sees
        // the flag change.
        Thread t = runner;
        if (t != null) {
            t.interrupt();
        }
    }
}
