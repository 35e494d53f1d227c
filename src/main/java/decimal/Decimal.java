/*
 * Contract for the decimal arithmetic type. Core operations take and return Decimal, and those
 * that cut a result to a scale take a Rounding rule. The default methods at the end are alternate
 * names that forward to core operations.
 */
package decimal;

import java.math.BigDecimal;

public interface Decimal {

	/**
	 * Rounding rules accepted by setScale and the three-argument divide.
	 */
	public enum Rounding {
		CEILING, DOWN, FLOOR, HALF_DOWN, HALF_UP, UP
	}

	public Decimal add2(Decimal divisor);

	public int compareTo2(Decimal value);

	public double doubleValue();

	public BigDecimal toBigDecimal();

	public Integer toInteger();

	public Decimal setScale(int scale, Rounding rule);

	public Decimal multiply(Decimal v);

	public int scale2();

	public Decimal divide(Decimal divisor, int scale, Rounding rule);

	public Decimal subtract(Decimal v);

	public int signum();

	public long longValue();

	public Decimal abs();

	public Decimal negate();

	Decimal[] divideAndRemainder(Decimal v);

	public int intValue();

	public boolean isZero();

	public Decimal movePoint(int cnt);

	public Decimal divideHalfUp(Decimal value, int scale);

	public boolean isPositive();
	
	public boolean isNegative();
	
	public boolean isInteger();

	public Decimal roundHalfUp(int p);

	public String formatWithDigits(int digits);

	String format(String mask);

	// Names some callers use for the members above.

	default Decimal add(Decimal v) {
		return add2(v);
	}

	default Decimal plus(Decimal v) {
		return add2(v);
	}

	/**
	 * Without a rule, division rounds half-up through divideHalfUp.
	 */
	default Decimal divide(Decimal divisor, int scale) {
		return divideHalfUp(divisor, scale);
	}

	default Decimal minus(Decimal v) {
		return subtract(v);
	}

	/**
	 * compareTo, compareWith and compareValue all return the sign-style result of compareTo2.
	 */
	default int compareTo(Decimal v) {
		return compareTo2(v);
	}

	default int compareWith(Decimal v) {
		return compareTo2(v);
	}

	default int compareValue(Decimal v) {
		return compareTo2(v);
	}

	default int toInt() {
		return intValue();
	}

	default long toLong() {
		return longValue();
	}

	default BigDecimal getValue() {
		return toBigDecimal();
	}

	/**
	 * round(scale) is half-up rounding to scale places after the point.
	 */
	default Decimal round(int scale) {
		return roundHalfUp(scale);
	}

	default String formatScale(int digits) {
		return formatWithDigits(digits);
	}

	default String formatScaled(int digits) {
		return formatWithDigits(digits);
	}

	default String toScaledString(int digits) {
		return formatWithDigits(digits);
	}

	default boolean isNonZero() {
		return !isZero();
	}

}
