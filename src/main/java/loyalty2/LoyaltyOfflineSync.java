/*
 * Keeps a point-of-sale store in step with a remote loyalty service on a background thread. start4
 * creates an OfflineWorker and its thread. The worker resets the store once, then repeats cycles:
 * it pings the remote to go online, imports discount rules and sets an image session key when
 * enabled, uploads stored offline receipts, and waits the configured interval. The online flag is
 * changed through setOnline, which tells listeners only on a change, and a GatewayException in a
 * cycle sets it back to false so the next cycle pings again. pause and stop reach the worker
 * through its volatile flags.
 */
package loyalty2;

import app.customer.CardFactory;
import app.customer.CustomerCard;
import app.customer.CustomerService;
import app.db.result.Cursor2;
import app.db.result.RecordFieldReader;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.loyalty.AbstractRule;
import app.loyalty.model.Discount;
import app.loyalty.model.ItemsResponse;
import app.loyalty.model.LoyaltyRule;
import app.loyalty.model.OnlineTransactionClient;
import app.loyalty.model.PaymentException;
import app.loyalty.model.PointsInfo;
import app.loyalty.model.PosClient;
import app.loyalty.model.Receipt;
import app.loyalty.model.ReceiptResult;
import app.loyalty.model.ResultListener;
import app.loyalty.model.SaleItem;
import app.loyalty.model.FlagMapListener;
import app.coupon.api.Coupon;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import gateway.GatewayException;
import io.printer.connection.AppLogger;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.logging.Level;

public class LoyaltyOfflineSync {

    /**
     * Default interval is 10 * 1000 * 60 = 600000 ms; the constructor always overwrites it from
     * importInterval, read as minutes.
     */
    private int timeoutMillis = 10 * 1000 * 60;
    /**
     * thread and worker are replaced together in start4 and read by stop and pause, and all three
     * hold this object's monitor.
     */
    private Thread thread = null;
    private OfflineWorker worker = null;

    /**
     * Told of online changes by setOnline and handed the incomplete coupons at the end of each
     * importDiscountRules call.
     */
    private ArrayList<ResultListener> listeners = new ArrayList<>();

    private final OnlineTransactionClient remote;
    private PosClient store;
    public CustomerService settings;

    private boolean importRulesEnabled;
    private boolean sendImagesEnabled;
    private boolean sendTransactionsEnabled;
    /**
     * Starts false, so the first cycle always pings the remote before any other remote call.
     */
    private boolean online = false;
    private int storeNumber;

    private AppLogger logger;
    private AbstractRule.SourceType posSettings;
    private FlagMapListener ruleUpdateSink;

    /**
     * Turns one offline receipt row and its nested receiptitem table into a Receipt. The card code
     * from the row is passed through a card built from settings, and the encoded form goes into
     * the receipt. Each item gets a fresh random UUID, used here only to attach that item's
     * discount to it.
     */
    private Receipt buildReceipt(Struct rec, CustomerService settings) throws UdrException {

        String cardNumberInitial = rec.getString("CustomerCard");

        CustomerCard tmpCard = CardFactory.createCard(settings);
        tmpCard.setCardCode(cardNumberInitial);

        String cardNumber = tmpCard.getEncodedCode();

        // A return only when docType exists, is non-null and equals 29; a missing or null field
        // gives a sale.
        boolean isReturn = (rec.hasField("docType") && rec.getValue2("docType") != null && rec.getInteger("docType") == 29);

        Receipt retval = new Receipt(
                cardNumber,
                rec.getString("receipttransactionuuid"),           // Identyfikator Transakcji
                String.valueOf(rec.getInteger("receiptid")),
                rec.getString("docNr"),
                DateUtils.fromDate(rec.getDate("creation")),       // Data i czas Dokumentu Sprzedaży
                Amounts.fromDecimal(rec.getBigDecimal("TotalBrutto")), // Wartość brutto dokumentu sprzedaży
                isReturn
        );

        UUID receiptItemUUID;

        Table itemTable = rec.getTable("receiptitem");

        // Items are added in table order; an empty table gives a receipt with no items.
        for (int i = 0; i < itemTable.getCount(); i++) {

            Struct itemFields = (Struct) itemTable.getRow(i);

            Decimal quantity = Amounts.fromDecimal(itemFields.getBigDecimal("quantity"));

            Decimal totalBrutto = Amounts.fromDecimal(itemFields.getBigDecimal("totalBrutto"));

            // A new UUID per row, so addDiscountToItem below targets only the item just added.
            receiptItemUUID = UUID.randomUUID();

            retval.addItem(new SaleItem(receiptItemUUID,
                    itemFields.getString("barcode"),
                    itemFields.getString("name"),
                    itemFields.getString("productgroupname"),
                    Amounts.fromDecimal(itemFields.getBigDecimal("vatrate")),
                    quantity,
                    totalBrutto,
                    new ArrayList<>()
            ));
            // Each rule check has its own try, so a failure drops only that discount; the item
            // itself is already on the receipt.
            try {
                // Rule type 2068 adds a DISCOUNTSALE discount. Unlike the 2069 branch below, this
                // condition does not also check that DiscountOnItem and RuleExternalId exist and
                // are non-null.
                if (itemFields.hasField("RuleType") && itemFields.getValue2("RuleType") != null &&
                        (RecordUtils.toInt(itemFields.getValue2("RuleType")) == 2068)) {
                    Decimal discountValue = Amounts.parse(itemFields.getValue2("DiscountOnItem").toString());
                    String ruleCode = itemFields.getString("RuleExternalId");
                    // Only one leading "P" is removed here, e.g. "P123" becomes "123"; other codes
                    // are kept as they are.
                    if (ruleCode.startsWith("P")) {
                        ruleCode = ruleCode.substring(1);
                    }
                    retval.addDiscountToItem(receiptItemUUID, new Discount(Discount.DiscountSource.DISCOUNTSALE, true, ruleCode, discountValue, Amounts.ZERO));
                }
            } catch (Exception e) {
                logger.log(Level.ALL, "Błąd podczas tworzenia obiektu transakcji, zawierającej użycie reguły Sprzedaż limitowana!");
                logger.logWithCause(Level.ALL, e.getMessage(), e);
                e.printStackTrace();
            }
            try {
                if (itemFields.hasField("RuleType") && itemFields.getValue2("RuleType") != null &&
                        (RecordUtils.toInt(itemFields.getValue2("RuleType")) == 2069) &&
                        itemFields.hasField("DiscountOnItem") && itemFields.getValue2("DiscountOnItem") != null &&
                        itemFields.hasField("RuleExternalId") && itemFields.getValue2("RuleExternalId") != null) {
                    Decimal discountValue = Amounts.parse(itemFields.getValue2("DiscountOnItem").toString());
                    String ruleCode = itemFields.getString("RuleExternalId");
                    if (ruleCode.startsWith("P")) {
                        ruleCode = ruleCode.substring(1);
                    }
                    retval.addDiscountToItem(receiptItemUUID, new Discount(Discount.DiscountSource.DISCOUNTSALEACCOUNT, true, ruleCode, discountValue, Amounts.ZERO));
                }
            } catch (Exception e) {
                logger.log(Level.ALL, "Błąd podczas tworzenia obiektu transakcji, zawierającej użycie reguły Sprzedaż limitowana na konto!");
                logger.logWithCause(Level.ALL, e.getMessage(), e);
                e.printStackTrace();
            }
        }
        return retval;
    }

    /**
     * Only stores the settings; no thread starts until start4. importInterval is in minutes, e.g.
     * 5 gives 5 * 1000 * 60 = 300000 ms between cycles.
     */
    public LoyaltyOfflineSync(OnlineTransactionClient remote, PosClient store, CustomerService settings,
                              int importInterval, boolean importRulesEnabled,
                              boolean sendImagesEnabled, boolean sendTransactionsEnabled, int storeNumber, AppLogger logger,
                              AbstractRule.SourceType posSettings, FlagMapListener ruleUpdateSink) {

        this.remote = remote;
        this.store = store;
        this.settings = settings;
        this.timeoutMillis = importInterval * 1000 * 60;
        this.importRulesEnabled = importRulesEnabled;
        this.sendImagesEnabled = sendImagesEnabled;
        this.sendTransactionsEnabled = sendTransactionsEnabled;
        this.storeNumber = storeNumber;
        this.logger = logger;
        this.posSettings = posSettings;
        this.ruleUpdateSink = ruleUpdateSink;
    }

    /**
     * Sets the worker's stop flag first, so its loops can end at their next check, then stops a
     * still-live thread through StringUtils.stopThread. The store connection is closed even when
     * no thread was ever started.
     */
    public synchronized void stop() {
        OfflineWorker w = worker;
        if (w != null) {
            w.requestStop();
        }
        Thread t = thread;
        if (t != null && t.isAlive()) {
            StringUtils.stopThread(thread);
        }
        store.closeConnection();
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * Does nothing without a live worker thread. pause(true) blocks in setPaused until the worker
     * parks, and since this method holds the monitor, stop and start4 wait as well.
     */
    public synchronized void pause(boolean paused) {
        OfflineWorker w = worker;
        if (w == null) return;
        Thread t = thread;
        if (t == null || !t.isAlive()) return;
        w.setPaused(paused);
    }

    /**
     * Listeners hear only real changes; e.g. calling setOnline(false) while already offline
     * notifies nobody.
     */
    public void setOnline(boolean online) {
        boolean changed = (this.online != online);
        this.online = online;
        if (changed) {
            for (ResultListener listener : listeners) {
                listener.onBusyChanged(online);
            }
        }
    }

    /**
     * Runs on the thread made by start4. Its flags are volatile because pause and stop set them
     * from other threads while the loops below read them.
     */
    private class OfflineWorker implements Runnable {

        /**
         * When true, run does one cycle and the thread ends.
         */
        private final boolean singleRun;
        private volatile boolean paused = false;
        /**
         * True only while the worker sits in the waitWhilePaused loop; setPaused polls it to know
         * the worker has parked.
         */
        private volatile boolean waiting = false;
        private volatile boolean stopRequested = false;

        OfflineWorker(boolean singleRun) {
            this.singleRun = singleRun;
        }

        /**
         * A store number of 0 means none is assigned: the cycle goes offline and makes no remote
         * call. Otherwise, when offline it pings first; if the ping throws, online stays false and
         * the else branch ends the cycle offline.
         */
        private void runCycle() {

            if (storeNumber == 0) {
                setOnline(false);
                logger.log(Level.FINER, "Brak przypisanego numeru sklepu do stanowiska. Komunikacja z serwisem PC-Loyalty wymaga przypisania numeru sklepu do stanowiska.");
                return;
            }

            if (!online) {
                try {
                    logger.log(Level.FINER, "Próba ustanowenia komunikacji [ONLINE] z serwisem PC-Loyalty ");
                    // Any exception from ping is swallowed, which leaves online false for the
                    // check below.
                    remote.ping();
                    setOnline(true);
                    logger.log(Level.FINER, "Ustanowiono komunikację [ONLINE] z serwisem PC-Loyalty ");

                } catch (Exception e) {
                }
            }
            if (online) {
                try {
                    // Images are handled only when rule import is enabled, and uploadImages checks
                    // sendImagesEnabled again.
                    if (importRulesEnabled) {
                        importDiscountRules();
                        uploadImages();
                    }
                    if (sendTransactionsEnabled) {
                        sendOfflineTransactions();
                    }

                } catch (GatewayException e) {
                    // A GatewayException from any step skips the remaining steps and goes offline,
                    // so the next cycle pings again. Unchecked exceptions pass up to the Throwable
                    // catch in run and leave the online flag as it was.
                    logger.log(Level.FINER, "Utrata połączenia z serwisem PC-LOYALTY");
                    setOnline(false);
                    e.printStackTrace();
                }
            } else {
                setOnline(false);
            }
        }

        /**
         * Called once per thread start, before the first cycle; a failed store reset is logged and
         * the loop still starts.
         */
        private void runInitialAction() {
            try {

                store.reset();
            } catch (Exception e) {
                logger.logWithCause(Level.WARNING, "Bład przy pierwszej wykonywanej akcji wątku.", e);
            }
        }

        /**
         * Works in three phases. It downloads the rules changed since the store's saved point and
         * turns each into a Coupon, sorted by import status and expiry. Then it fetches one by one
         * each locally pending id that the download did not cover. Last, it writes the incomplete
         * id list and the expiry-based id list back to the store and hands the incomplete coupons
         * to listeners.
         */
        private void importDiscountRules() throws GatewayException {

            ItemsResponse response = null;
            int count = 0;

            // results holds Completed coupons and results2 holds InCompleted_WriteExternalId
            // coupons; a coupon with another status lands in neither.
            ArrayList<Coupon> results = new ArrayList<>();
            ArrayList<Coupon> results2 = new ArrayList<>();
            // ids collects expired coupon ids and ids2 non-expired ones; the linked sets drop
            // duplicates and keep first-seen order.
            LinkedHashSet<Integer> ids = new LinkedHashSet<>();//z pc-loyalty
            LinkedHashSet<Integer> ids2 = new LinkedHashSet<>();//z pc-loyalty
            // Only usable coupons are put, so every value in this map is true.
            HashMap<Integer, Boolean> flags = new HashMap<>();

            try {
                CalendarDate listener = store.getListener();
                // The store's saved point decides which rules the remote returns.
                response = remote.getDownloadRules(listener, sendImagesEnabled, true, store.getStatus());
                count = response.getItemCount();
                if (count > 0) {
                    log("-> Rozpoczęcie importu [" + count + "]  reguł rabatowych z serwisu PC-Loyalty ");
                    CalendarDate last = null;
                    boolean failed = false;
                    for (int i = 0; i < count; i++) {
                        LoyaltyRule aux = response.getItem(i);
                        try {
                            Coupon cupon = store.processItem(aux, posSettings);
                            if (cupon.isUsable()) {
                                flags.put(cupon.getId(), cupon.isUsable());
                            }
                            if (cupon.getStatus() == Coupon.ImportStatus.Completed) {
                                results.add(cupon);
                            } else if (cupon.getStatus() == Coupon.ImportStatus.InCompleted_WriteExternalId) {
                                results2.add(cupon);
                            }
                            if (cupon.isExpired()) {
                                ids.add(cupon.getId());
                            } else {
                                ids2.add(cupon.getId());
                            }
                            // Keeps the largest lastUpdate seen; with <= an equal value also
                            // replaces it. E.g. updates T1, T3, T2 leave last at T3.
                            if (last == null || last.compareTo(aux.getLastUpdate()) <= 0) {
                                last = aux.getLastUpdate();
                            }
                        } catch (Exception e) {
                            failed = true;
                            logger.logWithCause(Level.WARNING, "Błąd przy imporcie reguły rabatowej z serwisu PC-Loyalty ", e);
                            e.printStackTrace();
                        }
                    }
                    // Saves the newest lastUpdate seen in this batch as the next download point,
                    // so the next request only fetches later changes. If processing of any item
                    // threw, the point is not advanced, so the batch is fetched again.
                    if (!failed) {
                        store.setListener(last);
                    }
                    if (flags.size() > 0) {
                        // The flag map is sent only when at least one usable coupon was found.
                        ruleUpdateSink.onFlagsLoaded(flags);
                    }
                }
            } catch (SocketTimeoutException e) {
                // A timeout is logged only, and the method goes on to the retry phase with
                // whatever was processed.
                log("Upłynął limit czasu odpowiedzi serwera");
                e.printStackTrace();
            } catch (GatewayException serviceException) {
                // Passed up so runCycle goes offline; any other exception is logged and the retry
                // phase still runs.
                throw serviceException;
            } catch (Exception e) {
                logger.logWithCause(Level.WARNING, "Inny błąd przy imporcie reguł rabatowych z serwisu PC-Loyalty ", e);
            } finally {
                if (count > 0) {
                    log("-> Zakończenie importu reguł rabatowych z serwisu PC-Loyalty ");
                }
            }
            // These local ids are compared with the numeric codes of the coupons processed in this
            // call.
            ArrayList<Integer> localIds = store.getPendingIds();
            try {
                HashSet<Integer> fromRemote = new HashSet<>();
                for (Coupon coupon : results) {
                    // replace removes every "P", not just the first; e.g. "P12" gives 12. A code
                    // that is not a number throws NumberFormatException, caught by the generic
                    // catch below.
                    String cCode = coupon.getCode().startsWith("P") ? coupon.getCode().replace("P", "") : coupon.getCode();
                    fromRemote.add(Integer.valueOf(cCode));
                }

                for (Coupon coupon : results2) {
                    String cCode = coupon.getCode().startsWith("P") ? coupon.getCode().replace("P", "") : coupon.getCode();
                    fromRemote.add(Integer.valueOf(cCode));
                }


                // Each local id not covered by this call's coupons is downloaded alone, and the
                // response is used only if it holds exactly one rule. A failure on one id is
                // printed and the loop goes on; a timeout ends the whole loop.
                for (Integer id : localIds) {
                    if (!fromRemote.contains(id)) {
                        log("Próba zaimportowania reguły zapisanej jako nie pełna na stanowisku kasowym. Identyfikator zewnętrzny reguły z serwisu PC-Loyalty [" + id + "]");
                        ItemsResponse aux = remote.getDownloadRule(id, store.getStatus());
                        if (aux.getItemCount() == 1) {
                            try {
                                Coupon cupon = store.processItem(aux.getItem(0), posSettings);
                                if (cupon.getStatus() == Coupon.ImportStatus.Completed) {
                                    results.add(cupon);
                                } else if (cupon.getStatus() == Coupon.ImportStatus.InCompleted_WriteExternalId) {
                                    results2.add(cupon);
                                }
                                if (cupon.isExpired()) {
                                    ids.add(cupon.getId());
                                } else {
                                    ids2.add(cupon.getId());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                log("Upłynął limit czasu odpowiedzi serwera");
                e.printStackTrace();
            } catch (GatewayException serviceException) {
                throw serviceException;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Codes of all Completed coupons, including any finished in the retry phase. A
            // non-numeric code here is outside any try, so it ends this method and is caught in
            // run.
            HashSet<Integer> smallValuesSet = new HashSet<>();
            for (Coupon coupon : results) {
                String cCode = coupon.getCode().startsWith("P") ? coupon.getCode().replace("P", "") : coupon.getCode();
                smallValuesSet.add(Integer.valueOf(cCode));
            }

            // Local ids minus those now Completed, then the codes of incomplete coupons, with no
            // duplicates. E.g. local [4, 7], completed {4}, incomplete codes {9, 7} give [7, 9].
            LinkedHashSet<Integer> finalIds = new LinkedHashSet<>();
            for (Integer id : localIds) {
                if (smallValuesSet.contains(id)) {
                    continue;
                }
                if (!finalIds.contains(id)) {
                    finalIds.add(id);
                }
            }
            for (Coupon coupon : results2) {
                // As in the loops above, a "P" prefix is stripped before the code is parsed.
                String cCode = coupon.getCode().startsWith("P") ? coupon.getCode().replace("P", "") : coupon.getCode();
                Integer converted = Integer.valueOf(cCode);
                if (finalIds.contains(converted)) {
                    continue;
                }
                finalIds.add(converted);
            }

            Integer[] auxIds = finalIds.toArray(new Integer[finalIds.size()]);
            // The store is also called when finalIds is empty but local ids existed, so it then
            // receives an empty array.
            if (auxIds.length > 0 || localIds.size() > 0) {
                log("[PC-Loyalty] Rozpoczęcie zapisu informacji o zaimportowanych niepełnych regułach serwisu PC-L." + Arrays.toString(auxIds));
                store.requestItems(auxIds);
                log("[PC-Loyalty] Zakończenie zapisu informacji o zaimportowanych niepełnych regułach serwisu PC-L.");
            }


            // Starts from the store's current list, removes non-expired ids and appends expired
            // ids not yet present. remove(Integer) removes by value, not by index. E.g. store [1,
            // 2, 3], ids2 {2}, ids {5} give [1, 3, 5].
            if (ids2.size() > 0 || ids.size() > 0) {
                ArrayList<Integer> finalList = store.getIds();
                for (Integer idx : ids2) {
                    finalList.remove(idx);
                }
                for (Integer id : ids) {
                    if (!finalList.contains(id)) {
                        finalList.add(id);
                    }
                }

                auxIds = finalList.toArray(new Integer[finalList.size()]);

                log("[PC-Loyalty] Rozpoczęcie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków. Wartośc parametru = [" + Arrays.toString(auxIds) + "].");
                store.confirmIds(auxIds);
                log("[PC-Loyalty] Zakończenie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków.");
            }

            // Listeners get results2 on every call, even when it is empty.
            for (ResultListener listener : listeners) {
                listener.onResults(results2);
            }
        }

        /**
         * Uploads nothing itself: when image sending is on and the store has ids, it gives the
         * store the remote session key with "resource/" appended.
         */
        private void uploadImages() {
            if (!sendImagesEnabled) {
                return;
            }
            ArrayList<Integer> ids = store.getIds();

            if (ids.size() == 0) {
                return;
            }
            String key = remote.getSessionKey() + "resource/";
            store.setSessionKey(key);
        }

        private void log(String message) {

            logger.log(Level.FINER, message);
        }

        /**
         * Reads the store's pending offline receipts through a cursor and makes one remote call
         * per row. A stop request ends the loop before the next row, and a pause is honoured
         * before each row. fetchType acts as a once flag: the start message is logged before the
         * first row, and the end message only if at least one row was read.
         */
        private void sendOfflineTransactions() throws GatewayException {
            Cursor2 request = store.getRequest();
            int fetchType = 1;
            try {
                while (request.next() && !stopRequested) {
                    waitWhilePaused();
                    if (fetchType == 1) {//raz
                        fetchType = 0;
                        logger.log(Level.FINER, "-> Rozpoczęcie przesyłania transakcji [OFFLINE] do serwisu PC-Loyalty ");
                    }
                    Struct row = request.current();
                    Receipt receipt = buildReceipt(row, settings);
                    // The same parsed value goes to the remote call and, as the last argument, to
                    // the store.
                    Decimal balanceBefore = Amounts.parse(row.getString("receiptservicerequestid"));
                    CalendarDate receiptTimestamp = DateUtils.now();
                    ReceiptResult result = remote.getTransactionInfo(receipt, balanceBefore, false);
                    Decimal balanceAfter = Amounts.ZERO;
                    PointsInfo pointsInfo = result.getPointsInfo();
                    if (pointsInfo != null) {
                        // Points gained by this receipt, e.g. before 120 and after 150 give 30;
                        // with no points info the value stays zero.
                        balanceAfter = pointsInfo.getPointsAfter().subtract(pointsInfo.getPointsBefore());
                    }
                    int receiptId = RecordFieldReader.getInt(row, "receiptid");
                    int posId = RecordFieldReader.getInt(row, "posId");

                    // A failed store write for one receipt is printed and the loop moves to the
                    // next row.
                    try {
                        store.sendTransaction(receiptId, posId, balanceAfter, receiptTimestamp, balanceBefore);
                        logger.log(Level.FINER, "Przesłanie transakcji [OFFLINE] [" + posId + ":" + receiptId + "] do serwisu PC-Loyalty. Punktów naliczonych ["  + balanceAfter.format("0.000") + "]");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (UdrException e) {
                logger.logWithCause(Level.WARNING, "Blad przy odczycie pol transakcji [OFFLINE]", e);
            } catch (SocketTimeoutException e) {
                logger.log(Level.WARNING, "Upłynął limit czasu odpowiedzi serwera");
            } catch (NoSuchFieldException e) {
                logger.logWithCause(Level.WARNING, "Błąd NoSuchFieldException przy przesyłaniu transakcji offline [OFFLINE]", e);
            } catch (PaymentException e) {
                logger.logWithCause(Level.WARNING, "Błąd EPCLoyaltyInterfaceException przy przesyłaniu transakcji offline [OFFLINE]", e);
            } catch (GatewayException e) {
                // Passed up so runCycle goes offline; the finally block closes the cursor on every
                // path.
                throw e;
            } finally {
                request.close();
                if (fetchType == 0) {
                    logger.log(Level.FINER, "<- Zakończenie przesyłania transakcji [OFFLINE] do serwisu PC-Loyalty ");
                }
            }
        }

        /**
         * Sleeps in 100 ms steps until millis have passed or stop is requested. Time spent paused
         * counts toward the wait, so after a long pause the wait may end at once.
         */
        private void waitFor(int millis) {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() < start + millis && !stopRequested) {
                StringUtils.sleep(100);
                waitWhilePaused();
            }
        }

        /**
         * Polls every 100 ms while paused, and a stop request breaks out. waiting is reset to
         * false on every exit, so setPaused sees the worker as parked only while it is inside the
         * loop.
         */
        private void waitWhilePaused() {
            while (paused) {
                waiting = true;
                if (stopRequested) {
                    break;
                }
                StringUtils.sleep(100);
            }
            waiting = false;
        }

        void setPaused(boolean paused) {
            this.paused = paused;
            if (paused) {
                // Blocks the caller until the worker has actually parked in waitWhilePaused, so
                // when pause(true) returns no cycle step is running. Unpausing does not wait. If
                // the worker thread ends without reaching a pause point, this loop also exits.
                while (this.waiting != this.paused && thread != null && thread.isAlive()) {
                    StringUtils.sleep(100);
                }
            }
        }

        /**
         * Only sets the flag; a sleep or a remote call already running is not interrupted, and the
         * loops notice the flag at their next check.
         */
        void requestStop() {
            stopRequested = true;
        }

        /**
         * Resets the store once, then runs cycles until stopped, or just one when singleRun is
         * set. Any Throwable from a cycle is logged so the thread keeps going, and waitFor spaces
         * the cycles by timeoutMillis.
         */
        @Override
        public void run() {
            logger.log(Level.FINE, "Start wątku offline w trybie singleRun = " + singleRun);
            runInitialAction();
            while (!stopRequested) {
                waitWhilePaused();
                if (stopRequested) {
                    break;
                }
                try {
                    runCycle();
                } catch (Throwable ex) {
                    logger.logWithCause(Level.SEVERE, "Błąd w wątku transmisji pakietów offline PC LOYALTY.", ex);
                }
                if (singleRun || stopRequested) {
                    break;
                }
                waitFor(timeoutMillis);
            }
            logger.log(Level.FINE, "Koniec pracy wątku offline w trybie "+singleRun);
        }
    }

    /**
     * A new worker and thread are made only when none exists or the previous thread has ended. A
     * call while one is running is ignored, singleRun included.
     */
    public synchronized void start4(boolean singleRun) {
        Thread t = thread;
        if (t == null || (t != null && !t.isAlive())) {
            worker = new OfflineWorker(singleRun);
            thread = new Thread(worker, "TPCLoyaltyOfflineThread");
            thread.start();
        }
    }
}
