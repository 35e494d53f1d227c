/*
 * Implements PosDisplay with no-ops, used when no real hardware model is selected.
 */
package pos.display;

import decimal.Decimal;

/** 
 * Pusta implementacja interfejsu
 */

class NullDisplay implements PosDisplay {

    /**
     * Reports true so callers can detect that output is discarded.
     */
    @Override
    public boolean isDummy() {
        return true;
    }

    @Override
    public void showTotals(Decimal sum, Decimal disc, Decimal total) {
    }

    @Override
    public void showLine(String name, Decimal price, Decimal gross, Decimal quantity, Decimal discount, boolean notfix, String label, String txt) {
    }
    @Override
    public void showPrice(Decimal price) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void reset() {
    }

}
