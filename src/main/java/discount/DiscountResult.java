/*
 * Holds the outcome of ReceiptTypes.calculateDiscount: the undiscounted line value, the net
 * difference, and the discount amount. The gross field holds the percentage rate actually applied.
 */
package discount;

import decimal.Amounts;
import decimal.Decimal;

public class DiscountResult {
    private Decimal total = Amounts.ZERO;
    private Decimal net = Amounts.ZERO;
    private Decimal discount = Amounts.ZERO;
    private Decimal gross = Amounts.ZERO;
    private boolean limited = false;

    DiscountResult(Decimal total, Decimal net, Decimal discount, Decimal gross, boolean limited) {
        this.total = Amounts.copyOf(total);
        this.discount = Amounts.copyOf(discount);
        this.net = Amounts.copyOf(net);
        this.gross = Amounts.copyOf(gross);
        this.limited = limited;
    }

    public Decimal getDiscount() {
        return discount;
    }

    public Decimal getNet() {
        return net;
    }

    public Decimal getGross() {
        return gross;
    }
}
