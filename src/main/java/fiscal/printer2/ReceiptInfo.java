package fiscal.printer2;

import decimal.Decimal;
import datetime.CalendarDate;
import java.util.List;

/**
 * Read-only view of a receipt: its totals per payment type, counts, dates and item lines. None of
 * the getters document units or a null policy.
 */
public interface ReceiptInfo {

    String getCashierName();

    String getCustomerName();

    int getVatRateCount();
    
    int getPrintMode();
    
    int getPosition();
    
    int getFlags();

    Decimal getSurcharge();

    Decimal getDiscount();

    Decimal getNetTotal();

    Decimal getTaxTotal();

    Decimal getGrossTotal();

    int getTransactionNumber();

    Decimal getCouponTotal();

    Decimal getRefundTotal();

    Decimal getVoidTotal();
    
    Decimal getTipTotal();
    
    Decimal getCashTotal();
    
    Decimal getChangeTotal();
    
    Decimal getBonTotal();
    
    Decimal getCardTotal();
    
    Decimal getAdvanceTotal();
    
    Decimal getDepositTotal();

    Decimal getCreditTotal();

    Decimal getTransferTotal();
    
    int getPointsCount();
    
    Decimal getPaidTotal();
    
    Decimal getCheckTotal();
    
    int getCopyCount();

    int getReceiptCount();

    int getItemCount();

    boolean isFiscal();

    boolean isInvoice();

    FiscalPrinter.Group[] getItems();

    FiscalPrinter.Group[] getServices();

    int getLineCount();
    
    int getCode();
    
    int getLength();
    
    CalendarDate getSaleDate();

    CalendarDate getPrintDate();

    /**
     * Returns the item lines as ReceiptItem objects, while getItems and getServices return
     * PaymentEntry arrays.
     */
    List<ReceiptItem> getPayments();

    // Members of the cashier shift report as its printouts read them (Combo 101 form 42 labels
    // "TFiscalPrinterAldelinK17.*"; the app's ShiftReportSource reads the same names).
    /** Whether the shift is closed ("Status zmiany": zamknięta). */
    boolean isCancelled();

    /** Shift number ("Zmiana nr"), -1 when there is none. */
    int getDiscountCount();

    /** End of the shift ("Zmianę zakończono"), null while it is open. */
    CalendarDate getInvoiceDate();

    /** Takings per hour ("Utarg/godz."). */
    Decimal getVatTotal();

    /** Items per hour ("Pozycji/godz."). */
    Decimal getSurchargeTotal();

    /** Receipts and invoices count ("Paragony i faktury"). */
    int getReceiptNumber();

    /** Item lines ("Pozycje towarowe") = this count less getVatRateCount() and getLineTotalCount(). */
    int getTaxRateCount();

    int getLineTotalCount();

    /** Cancelled receipts count ("Anulowane paragony"). */
    int getPaymentCount();

    /** Discounts total ("Rabaty suma"). */
    Decimal getRebateTotal();

    /** Percentage discounts ("procentowe"). */
    Decimal getDiscountTotal();
    
    /**
     * Pozycja opisująca sprzedaż towaru/usługi.
     */
    public interface ReceiptItem {

        /**
         * Zwraca nazwę towaru/usługi.
         *
         * @return nazwa towaru/usługi
         */
        String getText();
        
        /**
         * Zwraca pozycję porządkową wiersza transakcji.
         *
         * @return numer porządkowy pozycji
         */
        int getPosition();

        /**
         * Zwraca liczbę sztuk lub waga towaru w przypadku sprzedaży ułamkowej.
         *
         * @return liczba sztuk
         */
        Decimal getUnitCount();

        /**
         * Zwraca cenę jednostkową sprzedanego artykułu.
         *
         * @return cena jednostkowa artykułu/towaru
         */
        Decimal getUnitPrice();

        /**
         * Zwraca wartość sprzedaży.
         *
         * @return wartość sprzedaży
         */
        Decimal getAmount();
        
        /**
         * Kept separate from getUnitCount; the shown code does not say how the two relate.
         */
        Decimal getQuantity();

        Decimal getNetValue();

        Decimal getGrossValue();
        
        Decimal getTaxValue();

        Decimal getDiscountValue();

        boolean isVoided();

        /**
         * The VAT rate is an int, unlike the Decimal amounts.
         */
        int getVatRate();
        
        int getItemType();
        
        int getLength();
        
        int getCode();

        /**
         * Stawka rabatu na artykule/usłudze.
         *
         * @return stawka rabatu
         */
        int getDiscount();

        /**
         * Stawka narzutu na artykule/usłudze.
         *
         * @return stawka narzutu
         */
        int getSurcharge();
        
        int getFlags();

        /** DRS voucher payments of this currency ("Bony DRS płatności"). */
        Decimal getDrsVoucherTotal();

        /** Other payment forms of this currency ("Inne płatności"). */
        Decimal getTotal();

        // The same slots under the names the shift dialog reads (a currency row of the shift report).
        default boolean isBaseCurrency() { return isVoided(); }
        default int getCashCount() { return getCode(); }
        default int getCardCount() { return getItemType(); }
        default int getCreditCount() { return getVatRate(); }
        default int getCouponCount() { return getLength(); }
        default int getDrsCouponCount() { return getDiscount(); }
        default int getTransferCount() { return getFlags(); }
        default int getCheckCount() { return getSurcharge(); }
        default int getOtherCount() { return getPosition(); }
    }

}
