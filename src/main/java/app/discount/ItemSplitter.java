/*
 * Chooses which sorted coupons a distributed discount consumes. If the discount covers the coupon
 * total, or there is only one coupon, all are taken; otherwise it compares the shortest run from
 * the start and the shortest run from the end whose sum reaches the discount, and keeps the one
 * that overshoots least.
 */
package app.discount;

import static decimal.Amounts.ZERO;

import java.util.ArrayList;

import app.coupon.emission.CouponCheckResult;
import decimal.Decimal;

class ItemSplitter {
    static ArrayList<CouponCheckResult> splitItems(CouponCheckResult[] kupony, Decimal totalValue, Decimal discountVal) {
        ArrayList<CouponCheckResult> items = null;
        if (totalValue.compareTo2(discountVal) >= 0 || kupony.length == 1) {
            items = new ArrayList<>();
            for (int i = 0 ; i < kupony.length ; i++)
                items.add(kupony[i]);
        }
        else {
            items = new ArrayList<>();
            // Example: coupons 5, 10, 20 and a discount of 12: the start run 5+10 overshoots by 3,
            // the end run 20 by 8, so 5 and 10 are returned. On equal overshoot the end run wins.
            Decimal sum = takeFromStart(kupony, totalValue, items);
            sum = sum.subtract(totalValue);
            if (sum.isZero())
                return items;
            ArrayList<CouponCheckResult> items2 = new ArrayList<>();
            Decimal sum2 = takeFromEnd(kupony, totalValue, items2);
            sum2 = sum2.subtract(totalValue);
            if (sum2.isZero())
                return items2;
            if (sum.compareTo2(sum2) < 0)
                return items;
            items = items2;
        }
        return items;
    }

    /**
     *  Zbiera pozycje od konca, az ich sumaryczna kwota osiagnie discountVal
     *  @return wartosc wszystkich zebranych pozycji
     */
    private static Decimal takeFromEnd(CouponCheckResult[] kupony, Decimal discountVal, ArrayList<CouponCheckResult> items2) {
        Decimal sum = ZERO;
        for (int i = kupony.length - 1 ; i >= 0 ; i--) {
            items2.add(kupony[i]);
            sum = sum.add2(kupony[i].getValue());
            if (sum.compareTo2(discountVal) >= 0)
                break;
        }
        return sum;
    }

    /**
     * Mirror of takeFromEnd collecting from index 0 upward; the returned sum can stay below
     * discountVal if the array runs out.
     */
    private static Decimal takeFromStart(CouponCheckResult[] kupony, Decimal discountVal, ArrayList<CouponCheckResult> items) {
        Decimal sum = ZERO;
        for (int i = 0 ; i < kupony.length ; i++) {
            items.add(kupony[i]);
            sum = sum.add2(kupony[i].getValue());
            if (sum.compareTo2(discountVal) >= 0)
                break;
        }
        return sum;
    }
}
