/*
 * Callback that receives each nonzero weight parsed by the polling scale's background reader.
 */
package app.scale;

import decimal.Decimal;

public interface WeightListener {

    void onWeight(Decimal weight);
}
