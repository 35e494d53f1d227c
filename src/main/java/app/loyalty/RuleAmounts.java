/*
 * Holds a maximum and a minimum amount with a list of item ids; the constructor replaces the zero
 * and empty-list defaults.
 */
package app.loyalty;

import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;

public class RuleAmounts {
    private Decimal maxAmount = Amounts.ZERO;
    private Decimal minAmount = Amounts.ZERO;
    private ArrayList<Integer> itemIds = new ArrayList<Integer>();

    public RuleAmounts(Decimal max, Decimal min, ArrayList<Integer> ids) {
        this.maxAmount = max;
        this.minAmount = min;
        this.itemIds = ids;
    }
}
