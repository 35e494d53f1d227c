/*
 * Contract for collecting loyalty discount requests on a receipt and computing totals from them.
 */
package app.receipt;

import app.loyalty.LoyaltyTicket;
import decimal.Decimal;
import java.util.ArrayList;

public interface ReceiptHandler {

    void clear();

    void add(LoyaltyTicket.DiscountRequest item);

    ArrayList<LoyaltyTicket.DiscountRequest> getItems();

    Decimal calculateTotals(boolean flag);
}
