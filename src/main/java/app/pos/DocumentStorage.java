package app.pos;

import java.util.List;
import java.util.logging.Level;

import app.catalog.Operator;
import app.catalog.CustomerList;
import app.db.PosDatabase;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.ui.AppContext;
import fiscal.protocol.FiscalException;
import fiscal.protocol.FiscalHandler;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import service.registry.Service2;
import service.registry.ServiceMap;
import service.registry.ServiceRegistry;

/**
 * Magazyn dokumentów oczekujących na eksport do zarejestrowanych serwisów.
 * <p>
 * Uruchamia wątek ({@link StorageWorker}), który cyklicznie pobiera z bazy
 * paragony i faktury oznaczone flagą "1" i przekazuje je zarejestrowanym
 * handlerom (np. Hop&Shop). Status wysyłki zapisywany jest jako flaga dokumentu.
 */
public class DocumentStorage {

    private final ServiceRegistry<FiscalHandler> observers;
    private final VatRateItem[] taxRates;
    private final AppLogger logger;
    private Thread thread;
    private StorageWorker worker;

    public DocumentStorage(VatRateItem[] taxrates, AppLogger logger) {
        super();
        this.observers = new ServiceMap<FiscalHandler>();
        this.taxRates = taxrates;
        this.logger = logger;
    }

    /**
     * Worker cyklicznie skanujący bazę paragonów i wysyłający je do handlerów
     * fiskalnych. Działa w osobnym wątku, sterowany flagą <code>running</code>.
     */
    private class StorageWorker implements Runnable {

        /**
         * A 5 s pause follows every service in each pass. The 60 s pauseMillis is used only after
         * a communication error.
         */
        private final int timeout = 1000 * 5;
        private final int pauseMillis = 1000 * 60;
        private PosDatabase storage;
        private int posNumber;
        /**
         * volatile so that stop() called from another thread is seen by the run loop.
         */
        private volatile boolean running;
        /**
         * Thread of the previous worker; this worker waits for it to end before its first pass.
         */
        private Thread previous;

        StorageWorker() {
            super();
            this.running = true;
            // The database and pos number are captured once, on the thread that calls start().
            this.storage = AppContext.getSession().getDatabase();
            this.posNumber = TAppAndroPos.getInstance().getPos().getNumber();
        }

        /**
         * Mapuje nazwę handlera fiskalnego na typ opisowy paragonu używany w polach flag.
         */
        private DescriptionType descriptionTypeFor(String handlerName) throws Exception {
            // Only this handler name has a flag type. Any other name throws, the exception is
            // logged in exportDocuments, and that handler never exports.
            if ("Hop&Shop".equals(handlerName)) {
                return DescriptionType.DescEStorageBrateVex;
            }
            throw new Exception("Brak DescriptionType dla serwisu: " + handlerName);
        }

        /**
         * Hook uruchamiany po przetworzeniu dokumentów danego serwisu; obecnie nic nie robi.
         */
        private void afterProcess(FiscalHandler handler) {
        }

        /**
         * Wysyła kolejne paragony/faktury oczekujące dla wskazanego serwisu fiskalnego.
         * <p>
         * Dokumenty są pobierane po flagach, ładowane razem z danymi operatora,
         * a następnie przekazywane do właściwej metody handlera (printSale/printInvoice)
         * z obsługą błędów protokołu i komunikacji.
         */
        private void exportDocuments(FiscalHandler handler) {
            try {

                List<Integer> deposites;
                Receipt head;
                CustomerList itemCatalog;

                itemCatalog = storage.getOperators(true, true, true);
                DescriptionType descriptionType = descriptionTypeFor(handler.getName());
                // Only documents flagged "1" are fetched. Those flagged "2" (sent) or "99"
                // (protocol error) are never picked up again.
                deposites = storage.getDepositIds(descriptionType, "1");
                for (Integer deposit : deposites) {

                    try {

                        head = storage.getDocumentAt(deposit, posNumber);

                        Operator source = storage.findOperatorById(head.getOperatorId());

                        logger.log(Level.INFO, "Magazyn dokumentów: Eksport dokumentu " + head.getDecimals());

                        try {

                            if (head.getDocumentType() == PosDatabase.DocumentType.dtReceipt) {
                                handler.printSale(new ReceiptDocument(head, source, itemCatalog, taxRates));
                            } else if (head.getDocumentType() == PosDatabase.DocumentType.dtInvoice) {
                                handler.printInvoice(new InvoiceDocument(head, source, itemCatalog, taxRates));
                            } else {
                                // Any other document type is skipped. That document stays at "1"
                                // and the pass moves on to the next one.
                                continue;
                            }

                            // A document is marked sent only after the handler returned without
                            // throwing.
                            setFlag(deposit, posNumber, descriptionType, "2");

                        } catch (FiscalException e) {
                            // A protocol error marks the document "99" for good. A communication
                            // error waits 60 s and ends the pass, leaving it at "1" to be retried.
                            // Any other kind leaves the flag unchanged and moves on to the next
                            // document.
                            if (e.getType() == FiscalException.ErrorKind.PROTOCOL) {
                                setFlag(deposit, posNumber, descriptionType, "99");
                            } else if (e.getType() == FiscalException.ErrorKind.COMMUNICATION) {
                                StringUtils.pause(pauseMillis);
                                break;
                            }
                        }

                    } catch (Exception e) {
                        // A failure on one document is logged and the loop continues with the
                        // next.
                        logger.log(Level.WARNING, "Błąd przetwarzania paragonu przez " + handler.getName() + ": " + e.getLocalizedMessage());
                    }
                }

            } catch (Exception e) {
                logger.log(Level.WARNING, "Błąd przygotowywania paragonu dla " + handler.getName() + ": " + e.getLocalizedMessage());
            }
        }

        /**
         * Zatrzymuje worker - pętla kończy się po bieżącym przebiegu
         * i wątek kończy działanie.
         */
        public void stop() {
            running = false;
        }

        @Override
        public void run() {

            Service2[] services;

            logger.log(Level.FINE, "Start wątku komunikacji obsługi magazynu dokumentów");

            if (previous != null) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                previous = null;
            }

            // running is checked only between full passes, so after stop() the current pass,
            // including its pauses, still finishes.
            while (running) {

                services = observers.getServices();
                for (Service2 service : services) {
                    try {
                        FiscalHandler handler = observers.getService(service.getName());
                        exportDocuments(handler);
                        afterProcess(handler);
                    } catch (Exception e) {
                        logger.logWithCause(Level.SEVERE, "Błąd przetwarzania magazyny dokumentów " + service.getName() + ": " + e.getLocalizedMessage(), e);
                    } finally {
                        // The pause runs in finally, so it also follows a service that failed.
                        StringUtils.pause(timeout);
                    }
                }
            }
        }
    }

    /**
     * Ustawia flagę "1" dokumentu, oznaczającą, że dokument czeka
     * w magazynie na eksport.
     *
     * @param deposit   identyfikator dokumentu
     * @param posNumber numer stanowiska
     * @param flag      typ opisu, dla którego ustawiana jest flaga
     */
    public static void setDocumentFlag(int deposit, int posNumber, DescriptionType flag) {
        try {
            setFlag(deposit, posNumber, flag, "1");
        } catch (Exception e) {
            AppContext.getLogger().logWithCause(Level.WARNING, "Błąd ustawiania flagi dokumentu: " + deposit + "/" + posNumber + "/" + flag.toString(), e);
        }
    }

    /**
     * Zapisuje flagę dokumentu w bazie danych.
     * <p>
     * Wartości: "1" - czeka w magazynie, "2" - wysłany, "99" - błąd protokołu.
     */
    private static void setFlag(int deposit, int posNumber, DescriptionType flag, String code) {
        AppContext.getLogger().log(Level.INFO, "Magazyn dokumentów. Ustawianie flagi dokumentu: " + deposit + "/" + posNumber + "/" + flag.toString() + ": " + code);
        // The flag is stored through insertLog under the description type's code.
        AppContext.getSession().getDatabase().insertLog(deposit, posNumber, flag.getCode(), code);
    }

    /**
     * Rejestruje nowy handler fiskalny (np. Hop&Shop), który będzie
     * odpytywany przez worker o dokumenty czekające w kolejce.
     */
    public void addDocument(FiscalHandler handler) {
        observers.register(handler);
    }

    /**
     * Sprawdza, czy handler o podanym identyfikatorze jest zarejestrowany w magazynie.
     */
    public boolean removeDocument(String id) {
        try {
            // Any exception from the lookup counts as "not registered".
            observers.getService(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sygnalizuje workerowi magazynu zakończenie pracy.
     */
    public synchronized void stop() {
        // Clearing worker lets start() create a new one, while the old thread may still be
        // finishing its pass.
        if (worker != null) {
            worker.stop();
            worker = null;
        }
    }

    /**
     * Uruchamia worker magazynu pracujący w wątku tła.
     * <p>
     * Worker cyklicznie przetwarza oczekujące dokumenty i jest uruchamiany
     * tylko wtedy, gdy istnieje co najmniej jeden zarejestrowany handler.
     */
    public synchronized void start() {
        // Starts at most one worker, and only when at least one handler is registered. Handlers
        // added later are seen, since every pass re-reads the services.
        if ((worker == null) && (observers.getServices().length > 0)) {
            worker = new StorageWorker();
            worker.previous = thread;
            thread = new Thread(worker, "TMPosEStorageEngine - Runnable");
            thread.start();
        }
    }
}
