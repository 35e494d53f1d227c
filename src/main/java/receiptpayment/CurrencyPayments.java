/*
 * Groups the payment entries of one currency, one per active payment form, and converts their
 * amounts with the currency's rate. Entries hold amounts in this currency; getTotal sums them and
 * getRoundedTotal converts the sum. PaymentManager owns the groups, sets the rate field through
 * setRate and supplies the context for lookup error texts.
 */
package receiptpayment;

import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;

import app.catalog.CustomerCardList;
import app.catalog.Currency2;
import app.catalog.PaymentForm;
import app.db.PosDatabase;

import pl.com.galnolix.android.andropos.R;

public class CurrencyPayments {

    private final ArrayList<PaymentEntry> items = new ArrayList<PaymentEntry>();
    /**
     * Amount in this currency that getAmount converts; PaymentManager.updateRates sets it for the
     * default currency from the negated balance when that balance is not positive, and to zero
     * elsewhere.
     */
    private Decimal rate = Amounts.ZERO;
    private final Currency2 currency;
    private final PaymentManager manager;

    CurrencyPayments(Currency2 currency, CustomerCardList cards, PaymentManager manager) {
        this.currency = currency;
        this.manager = manager;

        for (PaymentForm card : cards.getItems())
            if (card.isActive())
                items.add(new PaymentEntry(card, this));
    }

    /**
     * Entry descriptions survive; only amounts and the rate go back to zero.
     */
    void reset() {
        rate = Amounts.ZERO;
        for (PaymentEntry entry : items) {
            entry.reset();
        }
    }

    public Decimal getAmount() {
        return rate.multiply(currency.getRate()).roundHalfUp(2);
    }

    public Decimal getRate() {
        return rate;
    }

    public Currency2 getCurrency() {
        return currency;
    }

    public int size() {
        return items.size();
    }

    public PaymentEntry get(int index) {
        return items.get(index);
    }

    public PaymentEntry findByFormType(PosDatabase.PaymentType type) throws Exception {
        for (PaymentEntry item : items) {
            if (item.getForm().getType() == type)
                return item;
        }
        throw new Exception(manager.context.getText(R.string.nouiReceiptEd_noSuchPaymentForm) + " " + type.toString());
    }

    /**
     * Matches by payment form id; the first hit wins.
     */
    public PaymentEntry findByCurrency(PaymentForm paymentForm) throws Exception {
        for (PaymentEntry item : items) {
            if (item.getForm().getId() == paymentForm.getId() )
                return item;
        }
        throw new Exception(manager.context.getText(R.string.nouiReceiptEd_noSuchPaymentForm) + " " + paymentForm.getName());
    }

    /**
     * Converts after summing, so with rounding to two places the result can differ by a cent from
     * adding each entry's getRoundedAmount.
     */
    public Decimal getRoundedTotal() {
        return getTotal().multiply(currency.getRate()).roundHalfUp(2);
    }

    public Decimal getTotal() {
        Decimal total = Amounts.ZERO;
        for (PaymentEntry item : items) {
            total = total.add2(item.getAmount());
        }
        return total;
    }

    void setRate(Decimal rate) {
        this.rate = rate;
    }

    @Override
    public String toString() {
        return currency.toString();
    }
}
