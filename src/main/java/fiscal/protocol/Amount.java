/*
 * Read-only view of an amount: a decimal value, a one-character symbol and an included flag.
 */
package fiscal.protocol;

import decimal.Decimal;

public interface Amount {
    boolean isIncluded();
    char getSymbol();

    Decimal getValue();
}
