package receiptpayment;

import android.content.Context;

import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;
import java.util.HashMap;

import app.catalog.CurrencyList;
import app.catalog.CustomerCardList;
import app.catalog.Currency2;
import app.db.PosDatabase;
import app.receipt.ReceiptCurrency;
import app.receipt.ReceiptPayment;
import app.receipt3.ReceiptEditor;
import app.receipt3.SaleAdapter;
import app.receipt3.VoucherPaymentManager;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Holds one CurrencyPayments group per active currency and works out what remains to be paid.
 */
public class PaymentManager {

    private final ArrayList<CurrencyPayments> groups = new ArrayList<CurrencyPayments>();
    private VoucherPaymentManager paymentProcessor = null;
    final Context context;
    private final ReceiptEditor store;
    /** Amounts of the entries as the last commit left them; rollback() puts them back. */
    private final HashMap<PaymentEntry, Decimal> committed = new HashMap<PaymentEntry, Decimal>();


    public PaymentManager(Context context, ReceiptEditor store) {
        this.context = context;
        this.store = store;
        this.paymentProcessor = new VoucherPaymentManager(TAppAndroPos.getVoucherServices(), new SaleAdapter(store));
    }

    /**
     * Only the default currency gets a suggested rate, the amount still owed, e.g. a remainder of
     * -25.00 gives 25.00; positive or other currencies get zero.
     */
    public void updateRates() {
        for (CurrencyPayments group : groups) {
            final Decimal rate;
            if (group.getCurrency().isDefault()) {
                Decimal total = getTotal();
                rate = total.isPositive() ? Amounts.ZERO : total.negate();
            } else
                rate = Amounts.ZERO;
            group.setRate(rate);
        }
    }

    public void resetAll() {
        for (CurrencyPayments item : groups) {
            item.reset();
        }
    }

    public void refresh() {
        resetAll();
    }

    public void load(CurrencyList currencies, CustomerCardList cards) {

        // Rebuilds all groups, so any amounts entered earlier are dropped.
        groups.clear();

        for (Currency2 currency : currencies.getItems())
            if (currency.isActive())
                groups.add(new CurrencyPayments(currency, cards, this));

        // A new voucher manager is made on each load, replacing the one from the constructor.
        this.paymentProcessor = new VoucherPaymentManager(TAppAndroPos.getVoucherServices(), new SaleAdapter(store));
    }

    public VoucherPaymentManager getVoucherPaymentManager() {
        return paymentProcessor;
    }

    public int size() {
        return groups.size();
    }

    public CurrencyPayments get(int index) {
        return groups.get(index);
    }

    public CurrencyPayments findByCurrency(Currency2 currency) throws Exception {
        for (CurrencyPayments item : groups) {
            if (item.getCurrency().getCurrencyId() == currency.getCurrencyId())
                return item;
        }
        throw new Exception(context.getString(R.string.nouiReceiptEd_noDefaultCurrency));
    }

    /**
     * Throws when no active default currency is loaded.
     */
    public CurrencyPayments findDefault() throws Exception {
        for (CurrencyPayments group : groups) {
            if (group.getCurrency().isActive() && group.getCurrency().isDefault())
                return group;
        }
        throw new Exception(context.getString(R.string.nouiReceiptEd_noDefaultCurrency));
    }

    /**
     * Returns amount left to pay (or to void according to operation type).
     *
     * @return Total amount.
     */
    public Decimal getTotal() {
        Decimal total = Amounts.ZERO;

        for (CurrencyPayments group : groups) {
            total = total.add2(group.getRoundedTotal());
        }
        // Signed base minus the rounded paid totals of all groups.
        return getSignedBase().subtract(total);
    }

    /**
     * Returns and invoice corrections use the negated receipt total, so payments for them carry
     * the opposite sign.
     */
    public Decimal getSignedBase() {
        switch (store.getReceipt().getDocumentType()) {
        case dtReturnToReceipt:
        case dtInvoiceCorrection:
            return store.getTotal().negate();
        default:
            return store.getTotal();
        }
    }

    /**
     * Keeps the amounts entered so far: each entry with an amount becomes a payment of the
     * document and each currency paid in its currency total. An overpayment is the change, given
     * in the default currency's cash, e.g. 50.00 paid on 42.30 due gives 7.70 change. The coupons
     * taken as payment are confirmed first with their campaigns (a DRS coupon on its server); a
     * coupon refused there stops the commit with the campaign's message.
     */
    @lombok.SneakyThrows
    public void commit() {
        paymentProcessor.shutdown();
        ArrayList<ReceiptPayment> payments = new ArrayList<ReceiptPayment>();
        ArrayList<ReceiptCurrency> currencies = new ArrayList<ReceiptCurrency>();
        Decimal change = getTotal().isNegative() ? getTotal().negate() : Amounts.ZERO;
        committed.clear();
        for (CurrencyPayments group : groups) {
            for (int i = 0; i < group.size(); i++) {
                PaymentEntry entry = group.get(i);
                committed.put(entry, entry.getAmount());
                boolean cash = group.getCurrency().isDefault()
                        && entry.getForm().getType() == PosDatabase.PaymentType.pt00_Cash;
                if (entry.getAmount().isZero() && (!cash || change.isZero()))
                    continue; // paid in another currency only, the change is a cash entry of no value
                Decimal entryChange = Amounts.ZERO;
                if (cash) {
                    entryChange = change;
                    change = Amounts.ZERO;
                }
                payments.add(new ReceiptPayment(store.getReceipt(), group.getCurrency(), entry.getForm(),
                        entry.getRoundedAmount(), entry.getAmount(), entryChange, entryChange, entry.getDescription()));
            }
            if (!group.getTotal().isZero())
                currencies.add(new ReceiptCurrency(store.getReceipt(), group.getCurrency(),
                        group.getRoundedTotal(), group.getTotal()));
        }
        store.getReceipt().setPaymentsAndCurrencies(payments, currencies);
    }

    /** Drops what was entered since the last commit (everything, when none was made). */
    public void rollback() {
        for (CurrencyPayments group : groups) {
            for (int i = 0; i < group.size(); i++) {
                PaymentEntry entry = group.get(i);
                Decimal amount = committed.get(entry);
                entry.setAmount(amount == null ? Amounts.ZERO : amount);
            }
        }
    }

    /**
     * Cashback paid out by the card terminal: it is added to the default currency's card entry
     * that holds the card payment, so the customer gets it back as change.
     */
    public void addCardPayment(Decimal cashback) {
        PaymentEntry card = null;
        for (CurrencyPayments group : groups) {
            if (!group.getCurrency().isDefault())
                continue;
            for (int i = 0; i < group.size(); i++) {
                PaymentEntry entry = group.get(i);
                if (entry.getForm().getType() == PosDatabase.PaymentType.pt02_Card
                        && (card == null || (card.getAmount().isZero() && !entry.getAmount().isZero())))
                    card = entry;
            }
        }
        if (card != null)
            card.setAmount(card.getAmount().add(cashback));
    }

}
