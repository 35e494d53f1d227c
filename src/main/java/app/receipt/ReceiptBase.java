/*
 * Abstract base for a receipt: it holds the header fields (number, version, operator, shift,
 * customer, tax id type, UUID) and the lists of payments and currencies, all filled through
 * setters. This object owns both lists, and getPayments and getCurrencies return those same live
 * lists rather than copies. buildPaymentForms reads both lists to build a nested table with one
 * record per currency, so the lists should be set through setPaymentsAndCurrencies before it is
 * called.
 */
package app.receipt;

import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Table;
import app.db.result.UdrException;
import app.db.PosDatabase.DocumentType;
import app.db.PosDatabase.TaxIdType;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class ReceiptBase {

    protected int number;
    protected int version;
    protected int receiptId = 0;;
    protected int operatorId = 0;
    protected int shiftId = 0;
    protected boolean active = true;
    protected DocumentType documentType = null;
    protected int taxPayerId = 0;
    protected String label = "";
    protected int customerId = 0;
    protected int code = 0;
    protected int storeId = 0;
    protected TaxIdType type = TaxIdType.id00_None;
    protected String typeName = "";
    protected UUID uuid;
    /**
     * Payments are linked to an entry in currencies only by matching currency id in
     * buildPaymentForms.
     */
    protected ArrayList<ReceiptPayment> payments = new ArrayList<>();
    protected ArrayList<ReceiptCurrency> currencies = new ArrayList<>();
    protected String note = "";

    public void setTypeWithName(TaxIdType t, String s) {
        type = t;
        typeName = s;
    }

    public void setCustomerId(int i) {
        customerId = i;
    }

    public void setCodeAndLabel(int c, String l) {
        code = c;
        label = l;
    }

    public void setDocumentType(DocumentType dt) {
        documentType = dt;
    }

    public void setEnabled(boolean b) {
        active = b;
    }

    public void setOperatorId(int i) {
        operatorId = i;
    }

    /**
     * Setter dla pola {@link #number number}
     *
     * @param i Numer ReceiptBase
     */
    public void setNumber(int i) {
        number = i;
    }

    /**
     * Setter dla pola {@link #version version}
     *
     * @param i Wersja ReceiptBase
     */
    public void setVersion(int i) {
        version = i;
    }

    public void setReceiptId(int i) {
        receiptId = i;
    }

    public void setShiftId(int i) {
        shiftId = i;
    }

    public void setTaxPayerId(int i) {
        taxPayerId = i;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Buduje tabelę walut, każda z listą swoich form płatności i sumą reszty.
     */
    protected Table buildPaymentForms() throws UdrException {
        // Each currency becomes one record whose PaymentForms table holds the payments with the
        // same currency id. A currency with no matching payments still gets a record, with an
        // empty PaymentForms table and zero change, and payments whose currency matches no entry
        // are left out of the result.
        ArrayList<MapStruct> listOfCurrencies = new ArrayList<>();
        MapStruct pm;

        for (ReceiptCurrency currency : currencies) {
            pm = new MapStruct();

            Decimal totalChange = Amounts.ZERO;
            Decimal totalChangeInCurrency = Amounts.ZERO;
            ArrayList<MapStruct> listOfPayments = new ArrayList<>();
            for (ReceiptPayment pay1 : payments) {
                // Matching is by id, so two currency entries with the same id would each get the
                // same payments.
                if (pay1.getCurrency().getCurrencyId() == currency.getCurrency().getCurrencyId()) {
                    listOfPayments.add(pay1.toRecord());
                    // Change is summed over the matching payments: for example, two PLN payments
                    // with change 1.00 and 0.50 give Change 1.50 in the PLN record.
                    totalChange = totalChange.add2(pay1.getChange());
                    totalChangeInCurrency = totalChangeInCurrency.add2(pay1.getChangeInCurrency());
                }
            }
            pm.putTable("PaymentForms", RecordUtils.tableFromCollection(listOfPayments));
            pm.putString("CurrencyExtId", currency.getCurrency().getExternalId());

            pm.putDecimal("CurrencyRate", currency.getCurrencyRate().toBigDecimal());
            pm.putString("CurrencyCode", currency.getCurrency().getCode());
            pm.putBoolean("IsDefault", currency.getCurrency().isDefault());
            // Total and TotalInCurrency come from the currency entry itself, while Change and
            // ChangeInCurrency are the sums built in the loop above.
            pm.putDecimal("Total", currency.getTotal().toBigDecimal());
            pm.putDecimal("TotalInCurrency", currency.getTotalInCurrency().toBigDecimal());
            pm.putBoolean("IsPayoutAllowed", currency.getCurrency().isPayoutAllowed());
            pm.putDecimal("Change", totalChange.toBigDecimal());
            pm.putDecimal("ChangeInCurrency", totalChangeInCurrency.toBigDecimal());

            listOfCurrencies.add(pm);
        }
        return RecordUtils.tableFromCollection(listOfCurrencies);
    }

    public List<ReceiptCurrency> getCurrencies() {
        return currencies;
    }

    /**
     * Returns the value last stored by setNote, and the empty string until then.
     */
    public String getCardNumber() {
        return note;
    }

    public String getTypeName() {
        return typeName;
    }

    public TaxIdType getTaxIdType() {
        return type;
    }

    public int getCustomerId() {
        return customerId;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public boolean isActive() {
        return active;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public int getNumber() {
        return number;
    }

    public int getVersion() {
        return version;
    }

    public int getDecimals() {
        return receiptId;
    }

    public int getStoreId() {
        return storeId;
    }

    public int getTaxPayerId() {
        return taxPayerId;
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<ReceiptPayment> getPayments() {
        return payments;
    }

    /**
     * Both lists are cleared before adding, so each call replaces the earlier contents instead of
     * appending. The elements are copied into this object's own lists, so later changes to the
     * argument lists do not reach them.
     */
    public void setPaymentsAndCurrencies(List<ReceiptPayment> payments, List<ReceiptCurrency> currencies) {
        this.payments.clear();
        this.payments.addAll(payments);
        this.currencies.clear();
        this.currencies.addAll(currencies);
    }

    public void setNote(String s) {
        note = s;
    }
}
