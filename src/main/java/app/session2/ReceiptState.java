package app.session2;

import app.db.result.Identifier;
import app.loyalty.PromoRules;
import decimal.Amounts;
import decimal.Decimal;
import velmevan.IdFactories;

/**
 * The Class ReceiptState.
 */
public class ReceiptState implements PromoRules.PromoAmountHandler
{

    /** The amount. */
    private Decimal amount = Amounts.ZERO;

    /** The amount 2. */
    private Decimal amount2 = Amounts.ZERO;

    /** The discount. */
    private Decimal discount = Amounts.ZERO;

    /** The consumed. */
    private boolean consumed = false;

    /** The max. */
    private Decimal max = Amounts.ZERO;

    /** The customer. */
    private Identifier customer = null;

    /**
     * The constructor.
     *
     * @param limit the limit
     * @param max the max
     * @param productRef the product reference
     */
    public ReceiptState(Decimal limit, Decimal max, Identifier productRef){
        // The created identifier is not stored.
        IdFactories.create().ofNull();
        // The limit becomes the balance that getBalance reports. setRemaining later overwrites it.
        amount = limit;
        this.max = max;
        customer = productRef;
    }

    @Override
    public void setBalance(Decimal balance) {
        // Stored separately from the balance, so getBalance does not return this value.
        amount2 = balance;
    }

    @Override
    public Decimal getBalance() {
        return amount;
    }

    @Override
    public Decimal getMaxAmount() {
        return max;
    }

    @Override
    public Identifier getProductRef() {
        return customer;
    }

    @Override
    public void setDiscount(Decimal discount) {
        this.discount = discount;
    }

    @Override
    public void setApplied(boolean applied) {
        // isClosed reports this flag.
        consumed = applied;
    }

    @Override
    public void setRemaining(Decimal newAmount) {
        amount = newAmount;
    }

    /**
     * Checks if is closed.
     *
     * @return true, if is closed
     */
    public boolean isClosed()
    {
        return consumed;
    }

    public void setCustomer(Identifier customer) {
        this.customer = customer;
    }
}
