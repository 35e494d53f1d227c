/*
 * Orders PositionData by ascending net price, falling back to gross price when the net prices are
 * equal.
 */
package allocation;

import java.util.Comparator;

import app.loyalty.PositionData;

class OrderComparator implements Comparator<PositionData> {

    @Override
    public int compare(PositionData first, PositionData second) {
        int result = first.netPrice.compareTo2(second.netPrice);
        if (result == 0) {
            result = first.grossPrice.compareTo2(second.grossPrice);
        }
        return result;
    }
}
