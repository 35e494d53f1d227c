/*
 * Collects discount requests in arrival order and sums their discount values. In rule simulation
 * mode only requests of type VALUE or MARKUP_VALUE count toward the total; otherwise every stored
 * request does.
 */
package app.receipt;

import app.loyalty.LoyaltyTicket;
import app.pricing.DiscountSetting;
import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;

/**
 * Zbiera żądania rabatów i sumuje ich wartości.
 */
public class ItemCollector implements ReceiptHandler {
    private ArrayList<LoyaltyTicket.DiscountRequest> items = new ArrayList<LoyaltyTicket.DiscountRequest>();

    @Override
    public void clear() {
        // Replaces the list instead of emptying it, so a list previously returned by getItems
        // keeps its old entries and is no longer connected to this collector.
        this.items = new ArrayList<>();
    }

    @Override
    public void add(LoyaltyTicket.DiscountRequest item) {
        this.items.add(item);
    }

    @Override
    public ArrayList<LoyaltyTicket.DiscountRequest> getItems() {
        // Returns the live list, so items a caller adds or removes here change what
        // calculateTotals sums.
        return items;
    }

    // Przy ruleSimulationMode liczone są tylko rabaty typu VALUE i MARKUP_VALUE.
    @Override
    public Decimal calculateTotals(boolean ruleSimulationMode) {
        Decimal sum = Amounts.ZERO;
        for (int i = 0; i < items.size(); i++) {
            LoyaltyTicket.DiscountRequest item  = items.get(i);
            if (ruleSimulationMode) {
                if (item.getReason().getType() == DiscountSetting.DiscountType.VALUE || item.getReason().getType() == DiscountSetting.DiscountType.MARKUP_VALUE) {
                    sum = sum.add2(item.getDiscountValue());
                }
            } else {
                sum = sum.add2(item.getDiscountValue());
            }
        }

        return sum;
    }
}
