/*
 * Holds one discount request for a loyalty ticket: an amount, a discount setting built at
 * construction, a trigger mode and the rule tag that produced it. After construction only the
 * amount can change, through setAmount.
 */
package app.loyalty;

import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import decimal.Amounts;
import decimal.Decimal;

public class PromoDiscount implements LoyaltyTicket.DiscountRequest {

    private Decimal amount = null;
    private LoyaltyTicket.TriggerMode type = LoyaltyTicket.TriggerMode.NOT_DEFINED;
    private DiscountSetting discountValue = null;
    private LoyaltyTicket.CardProgram category = LoyaltyTicket.CardProgram.DEFAULT;
    private LoyaltyTicket.DiscountTag rule = LoyaltyTicket.DiscountType.NOT_DEFINED;
    private String label = "";
    private boolean exclusive = false;

    public PromoDiscount(Decimal amount, DiscountSetting discountValue, LoyaltyTicket.TriggerMode type, LoyaltyTicket.DiscountTag rule) {
        // Kopia ustawienia rabatu; brak ustawienia daje rabat zerowy
        this.discountValue = discountValue == null ? DiscountFactory.create(DiscountSetting.DiscountType.NONE, Amounts.ZERO) : DiscountFactory.create(discountValue.getType(), discountValue.getValue());
        // Stored as given, so a null amount is kept and later returned by getDiscountValue.
        this.amount = amount;
        this.type = type;
        this.rule = rule;
    }

    @Override
    public void setAmount(Decimal amount) {
        this.amount = amount;
    }

    @Override
    public String getName() {
        // The name is always empty, whatever setting or rule was given.
        return "";
    }

    @Override
    public DiscountSetting getReason() {
        return discountValue;
    }

    @Override
    public LoyaltyTicket.DiscountTag getSource() {
        return rule;
    }

    @Override
    public Decimal getBase() {
        // A fixed zero base, independent of the stored amount.
        return Amounts.ZERO;
    }

    @Override
    public Decimal getDiscountValue() {
        return amount;
    }

}
