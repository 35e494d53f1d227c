/*
 * Creates Decimal values and helpers around them. Every factory method wraps its argument in a new
 * BigDecimalValue. The shared constants are built through fromInt when the class initialises,
 * except CENT_DIVISOR, which is the same object as HUNDRED. The valueOf aliases forward to those
 * factories, max and sum fold their varargs with Decimal's compareTo and add, and the word methods
 * create a new formatter on each call.
 */
package decimal;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;

public class Amounts {

    public static final Decimal ZERO = fromInt(0);

    public static final Decimal ONE = fromInt(1);

    public static final Decimal TEN = fromInt(10);

    public static final Decimal HUNDRED = fromInt(100);

    public static final Decimal THOUSAND = fromInt(1_000);

    /** A kitchen order number typed by hand: from ORDER_NO_MIN (inclusive, above zero) to ORDER_NO_MAX (exclusive). */
    public static final Decimal ORDER_NO_MIN = fromInt(1);

    public static final Decimal ORDER_NO_MAX = fromInt(10_000);

    /** Grosze to złote: divide by this. */
    public static final Decimal CENT_DIVISOR = HUNDRED;

    public static Decimal fromDouble(double value) {
        return new BigDecimalValue(value);
    }

    public static Decimal fromInt(int value) {
        return new BigDecimalValue(value);
    }

    public static Decimal fromLong(long value) {
        return new BigDecimalValue(value);
    }

    public static Decimal copyOf(Decimal value) {
        return new BigDecimalValue(value);
    }

    public static Decimal parse(String value) {
        return new BigDecimalValue(value);
    }

    // Names some callers use for fromInt, fromLong and parse.

    public static Decimal valueOf(int value) {
        return fromInt(value);
    }

    public static Decimal valueOf(long value) {
        return fromLong(value);
    }

    public static Decimal valueOf(String value) {
        return parse(value);
    }

    public static Decimal valueOf(Decimal value) {
        return copyOf(value);
    }

    public static Decimal fromDecimal(BigDecimal bigDecimalValue) {
        return new BigDecimalValue(bigDecimalValue);
    }

    static DecimalFormatSymbols getSymbols() {
        return SYMBOLS;
    }

    private static DecimalFormatSymbols SYMBOLS = null;

    /**
     * Returns a copy of the first largest value, because a later equal value fails the strict
     * greater-than test; for (2, 7, 7) it copies the first 7. With no arguments the loop never
     * runs and the result is null.
     */
    public static Decimal max(Decimal... values) {
        Decimal max = null;
        for (Decimal value : values) {
            if (max == null || value.compareTo(max) > 0) {
                max = copyOf(value);
            }
        }
        return max;
    }

    public static String toPolishWords(Decimal value) {
        return new PolishAmountWriter().format(value);
    }

    public static String toWords(Decimal value) {
        return toPolishWords(value);
    }

    public static String toDigits(Decimal value) {
        return new AmountWords().toText(value);
    }

    /**
     * Starts from ZERO and adds left to right, so a call with no arguments returns ZERO, and
     * sum(1, 2) computes ZERO.add(1).add(2).
     */
    public static Decimal sum(Decimal ...values) {
        Decimal sum = ZERO;
        for (Decimal value : values) {
            sum = sum.add(value);
        }
        return sum;
    }
}
