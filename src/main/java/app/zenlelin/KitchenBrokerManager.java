/*
 * Sends kitchen orders over HTTP and receives kitchen status events over MQTT for each configured
 * kitchen printer. Construction starts one MqttKitchenBroker per printer, and each broker's
 * KitchenOrderListener calls publish. publish stores Done documents in a concurrent map and queues
 * every event for the registered ReceiptListeners on one background thread. sendOrder picks the
 * printer whose kitchen number matches the item, converts a copy of the item to JSON and posts it
 * through KitchenApiClient. stopBrokers unsubscribes and disconnects all brokers.
 */
package app.zenlelin;

import android.util.SparseArray;

import app.ui.AppContext;
import http.HttpException;
import http.HttpResult;
import item.CompletionInfo;
import item.Item;
import item.ItemFactory;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;
import io.printer.connection.AppLogger;
import app.db.result.MapStruct;
import app.db.result.RecordJsonConverter;
import app.db.result.UdrException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Zarządza połączeniami MQTT z brokerami kuchennymi oraz obsługuje wysyłanie
 * zleceń na serwery kuchenne.
 * Łączy logikę brokerów MQTT z logiką wysyłki zleceń.
 */
class KitchenBrokerManager {

    /**
     * Wynik wysłania zlecenia na serwer kuchenny.
     */
    enum SendResult {
        /** Zlecenie wysłane pomyślnie lub brak skonfigurowanej drukarki. */
        SUCCESS,
        /** Niepowodzenie wysłania zlecenia. */
        FAILURE
    }

    private final SparseArray<PrinterEndpoint> printers;
    private final ArrayList<ReceiptListener> listeners = new ArrayList<>();
    /**
     * Holds Done documents keyed by name. It is a concurrent map because publish runs from broker
     * callbacks while other callers read or remove entries.
     */
    private ConcurrentHashMap<String, CompletionInfo> documents = new ConcurrentHashMap<>();
    private final ArrayList<MqttKitchenBroker> brokers = new ArrayList<>();
    private final AppLogger logger;
    /**
     * Uses one worker thread, so listener notifications run off the caller's thread and in the
     * order publish queued them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final int posNumber;

    /**
     * The fields must be set before startBrokers runs, because it reads printers, logger and
     * posNumber; brokers begin connecting as soon as the object is built.
     */
    KitchenBrokerManager(OrderPrinterConfig config) {
        this.printers = config.getPrinters();
        this.logger = AppContext.getLogger();
        this.posNumber = config.getIndex();
        startBrokers();
    }

    /**
     * Sets Netty's default logger factory to the JDK factory through reflection. Any reflective or
     * linkage failure is swallowed and the current factory stays in place.
     */
    private void installJdkLogger() {
        try {
            InternalLoggerFactory factory = JdkLoggerFactory.INSTANCE;
            Object instance = JdkLoggerFactory.class.getField("INSTANCE").get(null);
            InternalLoggerFactory.class.getMethod("setDefaultFactory", InternalLoggerFactory.class).invoke(null, instance);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    /**
     * Returns the first printer in index order whose kitchen number equals the item's number, or
     * null when none matches.
     */
    private PrinterEndpoint findPrinter(Item item) {
        for (int i = 0; i < printers.size(); i++) {
            PrinterEndpoint printer = printers.valueAt(i);
            if (printer.getKitchenNo().intValue() == item.getItemNumber()) {
                return printer;
            }
        }
        return null;
    }

    private static void notifyListener(ReceiptListener listener, CompletionInfo info) {
        listener.deliver(info);
    }

    /**
     * Przygotowuje dokument do wysłania na serwer kuchenny.
     * Kopiuje pozycje i normalizuje UUID przed wysyłką.
     */
    private Item prepareDocument(Item item) throws UdrException {
        // Round-trips the item through its properties, so the changes below apply to a copy and
        // not to the caller's item.
        Item document = ItemFactory.createFromProperties(item.toProperties());
        // Walks getPriority() entries. An entry whose parent UUID differs from its own takes the
        // parent value as its UUID and drops the parent link, so uuid A with parent B becomes uuid
        // B with no parent.
        for (int i = 0; i < document.getPriority(); i++) {
            Item.ItemSnapshot entry = document.getItem(i);
            if (entry.getParentUuid() != null && !entry.getUuid().toString().equals(entry.getParentUuid())) {
                ItemFactory.setUuidFromString(entry, entry.getParentUuid());
                ItemFactory.setParentUuid(entry, null);
            }
            // When the source document is canceled, every entry gets applyStorno with false and an
            // empty string.
            if (item.getDocumentState() == Item.DocumentState.DOC_CANCELED) {
                ItemFactory.applyStorno(entry, false, "");
            }
        }
        return document;
    }

    private void startBrokers() {
        logger.log(Level.INFO, "Uruchamianie brokerów odbierających zdarzenia z kuchni");
        installJdkLogger();
        for (int i = 0; i < printers.size(); i++) {
            PrinterEndpoint printer = printers.valueAt(i);
            // Each broker listens on the printer's status port with topic PCGMB and client id mPOS
            // plus the POS number, so every broker of one manager uses the same id.
            MqttKitchenBroker broker = new MqttKitchenBroker(
                    logger,
                    printer.getHost(),
                    Integer.toString(printer.getStatusPort().intValue()),
                    "PCGMB",
                    "mPOS" + posNumber,
                    new KitchenOrderListener(this));
            brokers.add(broker);
            broker.connect();
            logger.log(Level.INFO, String.format("Uruchomiono brokera odbierającego zdarzenia z kuchni: IP: %s, port: %d",
                    printer.getHost(), printer.getStatusPort()));
        }
    }

    /**
     * Dodaje listenera nasłuchującego na zdarzenia z kuchni.
     * Listener jest pomijany, jeśli zarejestrowano już listenera o tym samym id lub o id null.
     * @param listener obiekt do rejestracji
     */
    void addListener(ReceiptListener listener) {
        // The check runs under the same lock that publish holds while queuing notifications, so
        // registration never overlaps a notification loop.
        synchronized (listeners) {
            boolean known = false;
            for (ReceiptListener existing : listeners) {
                if (existing.getId() == null || existing.getId().equals(listener.getId())) {
                    known = true;
                }
            }
            if (!known) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Sprawdza czy dla danego dokumentu jest skonfigurowana drukarka kuchenna.
     * @param item dokument do sprawdzenia
     * @return true jeśli istnieje pasująca drukarka
     */
    boolean hasPrinter(Item item) {
        return findPrinter(item) != null;
    }

    /**
     * Zwraca listę dokumentów, dla których kuchnia zgłosiła status Done.
     * @return lista informacji o dokumentach
     */
    List<CompletionInfo> getDocuments() {
        // Returns a fresh list, so callers can change it without touching the map; it is empty
        // until some Done status arrives.
        ArrayList<CompletionInfo> values = new ArrayList<>();
        for (CompletionInfo info : documents.values()) {
            values.add(info);
        }
        return values;
    }

    /**
     * Publikuje informacje o dokumencie do wszystkich zarejestrowanych listenerów.
     * @param info informacje o dokumencie
     */
    void publish(CompletionInfo info) {
        // Only Done events are stored, replacing any earlier entry with the same name; events in
        // all other states are only forwarded.
        switch (info.getState()) {
            case Done:
                documents.put(info.getName(), info);
                break;
        }
        synchronized (listeners) {
            for (ReceiptListener listener : listeners) {
                // Each listener gets its own task, and the lock covers only the queuing, not the
                // delivery.
                executor.execute(() -> notifyListener(listener, info));
            }
        }
    }

    void removeListener(ReceiptListener listener) {
        synchronized (listeners) {
            int index = -1;
            for (int i = 0; i < listeners.size(); i++) {
                // Removes only the first listener whose id equals the given listener's id.
                if (listeners.get(i).getId().equals(listener.getId())) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                listeners.remove(index);
            }
        }
    }

    void removeDocument(String name) {
        documents.remove(name);
    }

    /**
     * Wysyła zlecenie na serwer kuchenny.
     * @param item zlecenie do wysłania
     * @return wynik wysyłki
     */
    synchronized SendResult sendOrder(Item item) {
        // The method is synchronized, so orders are sent one at a time. With no matching printer
        // the order counts as sent and nothing is posted.
        PrinterEndpoint printer = findPrinter(item);
        if (printer == null) {
            return SendResult.SUCCESS;
        }
        try {
            logger.log(Level.INFO, String.format("Wysyłanie zlecenia na serwer kuchenny pod adresem: %s:%d", printer.getHost(), printer.getPort()));
            Item document = prepareDocument(item);
            String json = toJson(document);
            // A new HTTP client is built for each order, and a non-success result maps to FAILURE
            // without an exception.
            HttpResult result = KitchenApiClient.createDefault().postToKitchen(printer.getHost(), printer.getPort(), json);
            return result.isSuccess() ? SendResult.SUCCESS : SendResult.FAILURE;
        } catch (HttpException ex) {
            // HttpException from the executor is caught here. Other failures, such as conversion
            // errors in prepareDocument or toJson, fall through to the Throwable branch.
            logger.logWithCause(Level.WARNING, String.format("Niepowodzenie API podczas próby wysłania zlecenia: %s:%d", printer.getHost(), printer.getPort()), ex);
            return SendResult.FAILURE;
        } catch (Throwable ex) {
            logger.logWithCause(Level.SEVERE, "Błąd podczas wysyłania zlecenia kuchennego.", ex);
            return SendResult.FAILURE;
        }
    }

    public String toJson(Item item) throws UdrException {
        MapStruct wrapper = new MapStruct();
        // The item's properties go under the single key IDocDisplay, so the JSON body is an object
        // with that one member.
        wrapper.putStruct("IDocDisplay", item.toProperties());
        return RecordJsonConverter.toJson(wrapper).toString();
    }

    /**
     * Zatrzymuje wszystkie uruchomione brokery MQTT.
     */
    void stopBrokers() {
        try {
            logger.log(Level.INFO, "Zatrzymywanie brokerów odbierających zdarzenia z kuchni");
            // Each broker unsubscribes before it disconnects. An exception ends the loop early,
            // and the list is still cleared afterwards.
            for (MqttKitchenBroker broker : brokers) {
                broker.stop();
                broker.disconnect();
            }
        } catch (Exception ex) {
            if (logger != null) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
        brokers.clear();
    }
}
