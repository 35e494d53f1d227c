/*
 * Adapts kitchen order printing to the PrintService interface by delegating to two collaborators
 * built in the constructor. A KitchenBrokerManager keeps the listeners and the document list. A
 * ZenleLinManager prints jobs, tracks failures and looks up documents, and it also receives that
 * history, so both share it. DocumentLinks is initialised before either collaborator is built and
 * is cleared in dispose, so dispose must be the last call. Print requests run on their own
 * threads, and any error there is only logged.
 */
package app.zenlelin;

import app.db.PosDatabase;
import app.printer.PrinterCollection;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import item.CompletionInfo;
import item.Item;

import java.util.List;
import java.util.logging.Level;

class KitchenPrinter implements PrintService {
    private final KitchenBrokerManager history;
    private final ZenleLinManager worker;
    private final AppLogger logger;
    private final OrderPrinterConfig config;

    KitchenPrinter(PosDatabase database, OrderPrinterConfig config, FiscalPrinter fiscalPrinter, PrinterCollection printerCollection, AppLogger appLogger) {
        DocumentLinks.init(database, appLogger);
        this.config = config;
        // With no application logger this field stays null and log() silently drops messages.
        this.logger = appLogger != null ? Loggers.createPrefixed("KTN", appLogger) : null;
        history = new KitchenBrokerManager(config);
        worker = new ZenleLinManager(
                database,
                config,
                fiscalPrinter,
                printerCollection,
                history,
                logger);
    }
    private void log(Level level, String message, Throwable e) {
        // Reads the field once into a local so the null check and the call use the same reference.
        final AppLogger logger = this.logger;
        if(logger != null) {
            logger.logWithCause(level, message, e);
        }
    }

    @Override
    public void setPrinterDevice(Decimal n) {
        worker.removeActiveByValue(n);
    }

    @Override
    public void setPrinterConfig(PrintJob info) {
        // In disabled mode the job is dropped without starting a thread.
        if (this.config.getPrintMethod() == ReceiptMode.disabled) return;
        // Each call starts a separate thread, so two jobs may print concurrently and in no
        // guaranteed order. Any Throwable is caught so it cannot escape the thread unlogged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    worker.printReceipt(info);
                } catch (Throwable t) {
                    log(Level.SEVERE, "Błąd podczas próby wydruku zlecenia", t);
                }
            }
        });
        thread.start();
    }

    @Override
    public void addListener(ReceiptListener listener) {
        history.addListener(listener);
    }


    @Override
    public List<CompletionInfo> getDocuments() {
        return history.getDocuments();
    }

    @Override
    public void dispose() {
        shutdown(true);
        DocumentLinks.clearInstances();
    }

    @Override
    public ReceiptMode getReceiptMode() {
        return config.getPrintMethod();
    }

    @Override
    public void removeDocument(String documentKey) {
        history.removeDocument(documentKey);
    }

    @Override
    public List<PrintOutcome> getPrinters() {
        return worker.getFailedJobs();
    }

    @Override
    public Item createDocument(Decimal receiptId) {
        return worker.findDocFor(receiptId);
    }

    @Override
    public void removeListener(ReceiptListener listener) {
        history.removeListener(listener);
    }

    public void shutdown(boolean setStop) {
        worker.setStopped(setStop);
    }
}
