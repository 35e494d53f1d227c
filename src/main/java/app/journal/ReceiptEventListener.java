package app.journal;

import decimal.Decimal;
import document.display.DisplayData;
import rows.RowView;

/**
* Interfejs do nasłuchiwania zdarzeń wystawiania paragonu
*/
public interface ReceiptEventListener {

    /**
     * Zmiana poziomu cenowego
     */
    public void onPriceLevelChanged(String nazwa, Receipt paragon);

    /**
     * Storno pozycji
     */
    public void onItemVoided(int index, String code, String name, String unit, Decimal quantity, Decimal price, Decimal value,
            Receipt paragon);

    /**
     * Implementations may ignore the arguments and only reset their state.
     */
    public void onSessionClosed(String cashier, String sessionID);

    /**
     * Ktoś podniósł niezalegowaną sprzedaż
     */
    public void onSaleRaised(Receipt paragon);

    /**
     * Releases queues and connections; no events should be delivered afterwards.
     */
    public void dispose();

    public void onRecordsReceived(String tableName, DisplayData[] records);

    /**
     * Parameter names differ between implementations; the dispatcher treats the first argument as
     * the cashier id.
     */
    public void onCashierLogin(String cashierNick, String password);

    /**
     * Pozycja wpisana na paragon
     */
    public void onItemAdded(int index, String code, String name, String unit, Decimal quantity, Decimal price, Decimal total,
            Decimal totalDiscount, RowView rowObject, boolean voided, Receipt paragon);

    /**
     * Rabat na pozycjach
     */
    public void onDiscountApplied(String discountName, Decimal discountTotal, Decimal afterDiscount, boolean isSubtotalDiscount,
            Receipt paragon);

    /**
     * Zakończenie transakcji
     */
    public void onTransactionFinished(String kartaName, Decimal wartosc, Decimal RECEIVED_FROM_CUSTOMER, int eReceiptType,
            String eReceiptCode, Receipt paragon);

    /**
     * Rabat na sumę paragonu
     */
    public void onSubtotalDiscount(String discountName, Decimal discountTotal, Decimal afterDiscount, Receipt paragon);

    /**
     * Informacja o sesji
     */
    public void onSessionInfo(String text);

    /**
     * Komunikaty które mają się pojawić na person display
     */
    public void onDisplayMessage(String displayMessage);

    /**
     * Rabat
     */
    public void onDiscountRemoved(String discountName, Decimal discountTotal, Decimal afterDiscount, Receipt paragon);

    /**
     * Rabat
     */
    public void onDiscountUpdated(String discountName, Decimal discountTotal, Decimal afterDiscount, boolean isSubtotalDiscount,
            Receipt paragon);

    /**
     * Parkowanie paragonu
     */
    public void onTransactionParked(Receipt paragon);

    /**
     * Aktualizacja rekordów w żądanej tabeli
     */
    public void onRecordsUpdated(String type, DisplayData[] records);

    /**
     * Pozycja paragonu zmieniona
     */
    public void onItemChanged(int index, String code, String name, String unit, Decimal quantity, Decimal price, Decimal total,
            Decimal totalDiscount, Decimal vatAmount, RowView rowObject, boolean voided, Receipt paragon);

    /**
     * Called when the session is reset; the dispatcher then clears the cashier id.
     */
    public void onSessionReset(String cashier, String sessionID);

    /**
     * Operator zalogował się na stanowisku kasowym
     */
    public void onCashierAssigned(String cashier, String sessionID);

    /**
     * Rozpoczęcie paragonu
     */
    public void onTransactionStarted(Receipt paragon);

    /**
     * The first argument is stored as the cashier id by the dispatcher.
     */
    public void onOperatorSet(String nick, String pass);

    /**
     * Paragon anulowano
     */
    public void onTransactionCancelled(String name, Decimal value, Receipt paragon);

    /**
     * Status stacji
     */
    public void onStatusUpdate(String status);

    /**
     * The dispatcher clears the cashier id here; the next login or assignment sets it again.
     */
    public void onSessionStarted(String cashier, String sessionID);
}
