/*
 * Common contract for scales: read one weight on demand, report whether busy, and close the
 * device.
 */
package app.scale;

import decimal.Decimal;

public interface Scale {

    boolean isBusy();

    Decimal readWeight() throws ScaleException;

    void close();

}
