/*
 * Holds one payment form's amount and description inside a currency group, and converts the amount
 * through the group's currency rate.
 */
package receiptpayment;

import decimal.Amounts;
import decimal.Decimal;

import app.catalog.PaymentForm;

public class PaymentEntry {
    /**
     * In the group's own currency; reset sets it back to zero but leaves the description.
     */
    private Decimal amount = Amounts.ZERO;
    private String description = "";

    private final CurrencyPayments group;
    private final PaymentForm form;

    PaymentEntry(PaymentForm form, CurrencyPayments group) {
        this.group = group;
        this.form = form;
    }

    public void reset() {
        amount = Amounts.ZERO;
    }


    public String getDescription() {
        return description;
    }

    public CurrencyPayments getParent() {
        return group;
    }

    public PaymentForm getForm() {
        return form;
    }

    /**
     * Zwraca kwotę elementu w walucie domyślnej
     *
     * @return Kwota w złotych
     */
    public Decimal getRoundedAmount() {
        // The rate is read from the group's currency on every call, so a changed rate shows at
        // once.
        Decimal exchange = group.getCurrency().getRate();

        return amount.multiply(exchange).roundHalfUp(2);
    }

    /**
     * Zwraca kwotę elementu w walucie elementu, np. euro.
     *
     * @return Kwota w walucie elementu
     */
    public Decimal getAmount() {
        return amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAmount(Decimal amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return form.toString() + "=" + amount.format("0.00");
    }
}
