/*
 * Serializes each receipt event into a single JSON line describing the whole receipt, then hands
 * that line to an internal message queue whose listener is this object, so a subclass's onMessage
 * does the actual sending. Events that change the receipt call sendTransaction with a status word.
 * Login and session events only update cashierId. onDisplayMessage stores text that rides along
 * with the next transaction when SendMessages is on. Subclasses choose the channel, set the queue
 * listener again in their own constructors and provide their own dispose.
 */
package app.journal;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

import app.customer.CustomerAccount;
import app.report.PrefStore;
import decimal.Decimal;
import document.display.DisplayData;
import rows.RowView;
import fiscal.text.MessageQueue;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

/**
 * Turns receipt events into one JSON line each and hands it to a queue whose listener is this
 * object. Subclasses own the output channel and close it in closeChannel (or dispose).
 */
public abstract class AbstractReceiptDispatcher implements ReceiptEventListener, MessageQueue.MessageListener<String> {

    /**
     * Logger prefixed with "CET"; the base printLine and the TCP subclass report through it.
     */
    protected AppLogger cetLogger = null;
    protected final PrefStore config;
    /**
     * Stays empty when the two-argument constructor is used, yet is still sent as "pos" in every
     * JSON line.
     */
    protected String posId = "";
    /**
     * Set by onCashierLogin, onCashierAssigned and onOperatorSet, and cleared to empty on session
     * start, close and reset; its current value goes out as "kasjer".
     */
    protected String cashierId = "";
    /**
     * Held until the next sendTransaction, which clears it in its finally block, so a display
     * message is attached to at most one JSON line.
     */
    protected String displayMessage = "";
    /**
     * Buffers outgoing lines; because its listener is this object, each enqueued string reaches
     * the subclass's onMessage.
     */
    protected final MessageQueue<String> outputQueue = new MessageQueue<String>(300);

    /**
     * Target encoding read from CharSet, defaulting to ASCII; the TCP subclass converts outgoing
     * lines into it.
     */
    protected final StringUtils.Encoding charSet;
    /**
     * When true, each JSON line carries the stored display message under "komunikat".
     */
    protected final boolean sendMessages;

    AbstractReceiptDispatcher(PrefStore config, AppLogger logger) {
        this(config, "", logger);
    }

    AbstractReceiptDispatcher(PrefStore config, String kasa, AppLogger logger) {

        posId = kasa;
        this.config = config;

        this.cetLogger = Loggers.createPrefixed("CET", logger);

        charSet = StringUtils.encodingOf(config.readStringOr("CharSet", "ASCII"));

        sendMessages = config.readBooleanOr("SendMessages", false);

        // ustaw nasłuchiwanie wiadomości
        this.outputQueue.setListener(this);

    }

    /**
     * Only queues the line; enqueue failures are logged and the line is dropped, so callers never
     * see an exception.
     */
    protected void printLine(String data) {

        try {
            this.outputQueue.enqueue(data);
        } catch (Exception ex) {
            cetLogger.log(Level.SEVERE, ex.getMessage());
        }

    }

    /**
     * Hook for subclasses to release their channel; the base dispose calls it after stopping the
     * queue.
     */
    protected void closeChannel() {
    }

    /**
     * Builds one JSON object from the receipt's current state, tagged with the given status, and
     * passes it to printLine; any exception while reading the receipt aborts the whole line.
     */
    private void sendTransaction(String transactionType, Receipt paragon) {

        try {

            JSONObject inputJSON = new JSONObject();
            inputJSON.put("pos", posId);
            inputJSON.put("kasjer", cashierId);
            inputJSON.put("idtransakcji", paragon.getTransactionId());

            JSONObject klient = new JSONObject();
            CustomerAccount customer = paragon.getClient();
            // The "klient" object is added only when a customer is attached, and its card number
            // comes from the receipt, not from the customer.
            if (customer != null) {
                klient.put("nazwa", customer.getName());
                klient.put("karta", paragon.getCardNumber());
                inputJSON.put("klient", klient);
            }

            inputJSON.put("status", transactionType);
            inputJSON.put("wartoscporabacie", paragon.getTotal().format("0.00"));
            inputJSON.put("wartoscrabatu", paragon.getDiscountTotal().format("0.00"));

            // Items are read with ignoreQuantity false; "ilosclinii" equals the array length, so
            // an empty receipt sends 0 and an empty "linie" array.
            ReceiptLine[] itemsLines = paragon.getItems(false);

            inputJSON.put("ilosclinii", itemsLines.length);

            JSONArray dataRecords = new JSONArray();

            for (int i = 0; i < itemsLines.length; i++) {

                JSONObject dataRecord = new JSONObject();

                dataRecord.put("towarid", itemsLines[i].getItemId());
                dataRecord.put("kodtowaru", itemsLines[i].getCode());
                dataRecord.put("nazwatowaru", itemsLines[i].getName());
                dataRecord.put("jmid", itemsLines[i].getUnit().getId());
                dataRecord.put("jmnazwa", itemsLines[i].getUnit().getName());
                dataRecord.put("asid", itemsLines[i].getVatRate().getDescription());
                dataRecord.put("asnazwa", itemsLines[i].getVatRate().getName());

                // Quantity gets three decimals and price two, so 1.5 becomes "1.500" and 2.5
                // becomes "2.50"; "wartosc" is put as the Decimal itself, unformatted.
                dataRecord.put("ilosc", itemsLines[i].getQuantity().format("0.000"));
                dataRecord.put("cena", itemsLines[i].getUnitPrice().format("0.00"));
                dataRecord.put("wartosc", itemsLines[i].getValue());

                dataRecords.put(i, dataRecord);

            }

            inputJSON.put("linie", dataRecords);

            if (sendMessages) {
                // The stored displayMessage is sent, converted from UTF-8 to the Windows code
                // page.
                inputJSON.put("komunikat", StringUtils.convert(displayMessage,
                        StringUtils.Encoding.UTF8, StringUtils.Encoding.WINDOWS));
            }

            // The trailing newline ends the message; org.json's toString emits no line breaks, so
            // each event yields exactly one line.
            printLine(inputJSON.toString() + "\n");

        } catch (Exception e) {

            // Failures go to standard output rather than cetLogger, and nothing is queued for this
            // event.
            e.printStackTrace();
            System.out.println(e.toString());

        } finally {
            // Runs on success and failure alike, so a stored display message never carries past
            // one attempt.
            displayMessage = "";
        }

    }

    @Override
    public void onPriceLevelChanged(String level, Receipt paragon) {
        sendTransaction("zmiana poziomu cen", paragon);
    }

    @Override
    public void onItemVoided(int index, String code, String name, String unit, Decimal quantity,
                             Decimal price, Decimal value, Receipt paragon) {
        sendTransaction("stornopozycji", paragon);
    }

    @Override
    public void onSessionClosed(String kasa, String kasjer) {
        cashierId = "";
    }

    @Override
    public void onSaleRaised(Receipt paragon) {
        sendTransaction("podniesienie", paragon);
    }

    @Override
    public void dispose() {
        outputQueue.stop();
        closeChannel();
    }

    @Override
    public void onRecordsReceived(String type, DisplayData[] dataRecords) {
    }

    @Override
    public void onCashierLogin(String operatorID, String nazwaOperatora) {
        cashierId = operatorID;
    }

    @Override
    public void onItemAdded(int index, String code, String name, String unit, Decimal quantity,
                            Decimal price, Decimal total, Decimal totalDiscount, RowView rowObject,
                            boolean voided, Receipt paragon) {
        sendTransaction("nowytowar", paragon);
    }

    @Override
    public void onDiscountApplied(String discountName, Decimal discountTotal, Decimal afterDiscount,
                                  boolean isSubtotalDiscount, Receipt paragon) {
        sendTransaction("rabat", paragon);
    }

    @Override
    public void onTransactionFinished(String cardName, Decimal value, Decimal receivedFromCustomer,
                                      int receiptType, String eReceiptCode, Receipt paragon) {
        sendTransaction("zakonczenie", paragon);
    }

    @Override
    public void onSubtotalDiscount(String discountName, Decimal discountTotal, Decimal afterDiscount,
                                   Receipt paragon) {
        sendTransaction("rabat", paragon);
    }

    @Override
    public void onSessionInfo(String message) {
    }

    @Override
    public void onDisplayMessage(String message) {
        displayMessage = message;
    }

    @Override
    public void onDiscountRemoved(String discountName, Decimal discountTotal, Decimal afterDiscount,
                                  Receipt paragon) {
        sendTransaction("rabat", paragon);
    }

    @Override
    public void onDiscountUpdated(String discountName, Decimal discountTotal, Decimal afterDiscount,
                                  boolean isSubtotalDiscount, Receipt paragon) {
        sendTransaction("rabat", paragon);
    }

    @Override
    public void onTransactionParked(Receipt paragon) {
        sendTransaction("parkowanie", paragon);
    }

    @Override
    public void onRecordsUpdated(String type, DisplayData[] dataRecords) {
    }

    @Override
    public void onItemChanged(int index, String code, String name, String unit, Decimal quantity,
                              Decimal price, Decimal total, Decimal totalDiscount, Decimal vatAmount,
                              RowView rowObject, boolean voided, Receipt paragon) {
        // Changes to a locked receipt produce no JSON line.
        if (!paragon.isLocked()) {
            sendTransaction("zmiana", paragon);
        }
    }

    @Override
    public void onSessionReset(String posId, String reason) {
        cashierId = "";
    }

    @Override
    public void onCashierAssigned(String cashier, String name) {
        cashierId = cashier;
    }

    @Override
    public void onTransactionStarted(Receipt paragon) {
        sendTransaction("inicjacja", paragon);
    }

    @Override
    public void onOperatorSet(String operator, String name) {
        cashierId = operator;
    }

    @Override
    public void onTransactionCancelled(String reason, Decimal value, Receipt paragon) {
        sendTransaction("anulowanie", paragon);
    }

    @Override
    public void onStatusUpdate(String status) {
    }

    @Override
    public void onSessionStarted(String kasa, String kasjer) {
        cashierId = "";
    }

}
