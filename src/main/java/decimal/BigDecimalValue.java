/*
 * Implements Decimal on one java.math.BigDecimal field. Constructors take numeric types, another
 * Decimal, or a string with a comma decimal separator. Arithmetic delegates to BigDecimal and
 * wraps the result in a new instance. setScale and roundHalfUp round by significant digits on the
 * absolute value and then restore the sign. The format methods run DecimalFormat with symbols from
 * Amounts.getSymbols() when that is non-null, and the default locale's otherwise.
 */
package decimal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class BigDecimalValue implements Decimal {
	private BigDecimal value = null;

	BigDecimalValue(double amount) {
		value = new BigDecimal(amount);
	}

	BigDecimalValue(int amount) {
		value = new BigDecimal(amount);
	}

	BigDecimalValue(long amount) {
		value = new BigDecimal(amount);
	}

	BigDecimalValue(Decimal amount) {
		value = amount.toBigDecimal().add(BigDecimal.ZERO);
	}

	/**
	 * Blank input gives 0. "12,5" is split on the comma and parsed as 12.5, and "12.5" parses as
	 * is. "12," parses as 12 because split drops the trailing empty part, and three or more
	 * comma-separated parts throw NumberFormatException.
	 */
	BigDecimalValue(String amount) {
		BigDecimal bd;
		if (amount.trim().length() == 0)
			value = new BigDecimal(0);
		else {
			String parts[] = amount.trim().split(",");
			if (parts.length == 1)
				bd = new BigDecimal(parts[0]);
			else if (parts.length == 2)
				bd = new BigDecimal(parts[0] + "." + parts[1]);
			else
				throw new NumberFormatException();
			value = bd;
		}
	}

	BigDecimalValue(BigDecimal v) {
		value = v.add(BigDecimal.ZERO);
	}

	/**
	 * Precision minus scale of the stripped magnitude is the count of digits left of the point
	 * (123.45 gives 3, 0.0012 gives -2). Adding p gives how many significant digits survive
	 * rounding to p places. Rounding works on the magnitude, so UP and DOWN act away from and
	 * toward zero.
	 */
	@Override
	public Decimal setScale(int p, Rounding rule) {
		Decimal ret;
		BigDecimal bd = value.abs();

		if (bd.unscaledValue() == BigInteger.ZERO) {
			value = BigDecimal.ZERO;
			ret = new BigDecimalValue(value);
			return ret;
		}

		bd = bd.stripTrailingZeros();
		// No digit survives: 0.0004 at p=2 gives -1, so the result is 0, or one unit of the last
		// kept place (0.01) under UP.
		if (bd.precision() - bd.scale() + p < 0) {
			if (rule == Decimal.Rounding.UP) {
				if (p < 0)
					bd = BigDecimal.ONE.movePointRight(p * (-1));
				else
					bd = BigDecimal.ONE.movePointLeft(p);

				ret = new BigDecimalValue(bd);
				return ret;
			} else
				return new BigDecimalValue(0);
		} else if (bd.precision() - bd.scale() + p == 0) {
			// The first significant digit sits just past the last kept place, so it alone decides.
			// 0.006 at p=2 gives bd2=6 and scale 3, and since 6 is at least 5 the result is 0.01,
			// while 0.004 gives 0.
			BigDecimal bd1 = bd
					.round(new MathContext(bd.precision() - bd.scale() + p + 1, RoundingMode.DOWN))
					.stripTrailingZeros();
			int scale = bd1.scale();
			BigDecimal bd2 = bd1.movePointRight(bd1.scale());

			switch (rule) {
			case UP:
				if (p < 0)
					bd = BigDecimal.ONE.movePointRight(p * (-1));
				else
					bd = BigDecimal.ONE.movePointLeft(p);
				break;
			case DOWN: {
				bd = BigDecimal.ZERO;
			}
				break;
			// CEILING, FLOOR and HALF_DOWN share this half-up branch, as they also keep the
			// HALF_UP result in the switch below.
			default:
				if (bd2.compareTo(new BigDecimal(5)) >= 0)
					bd = BigDecimal.ONE.movePointLeft(scale - 1);
				else
					bd = BigDecimal.ZERO;
			}

			ret = new BigDecimalValue(bd);

			if (value.signum() < 0)
				ret = ret.negate();

			return ret;
		}

		// Usual path: 123.456 at p=2 has 3 integer digits, so it rounds to 5 significant digits,
		// giving 123.46; DOWN and UP redo the rounding with their own mode.
		ret = new BigDecimalValue(
				bd.round(new MathContext(bd.precision() - bd.scale() + p, RoundingMode.HALF_UP)));

		switch (rule) {
		case HALF_UP:
			break;
		case DOWN:
			ret = new BigDecimalValue(
					bd.round(new MathContext(bd.precision() - bd.scale() + p, RoundingMode.DOWN)));
			break;
		case UP:
			ret = new BigDecimalValue(
					bd.round(new MathContext(bd.precision() - bd.scale() + p, RoundingMode.UP)));
			break;

		default:
			break;
		}

		if (value.signum() < 0)
			ret = ret.negate();

		return ret;
	}

	@Override
	public Decimal add2(Decimal v) {
		return new BigDecimalValue(value.add(v.toBigDecimal()));
	}

	@Override
	public Decimal divide(Decimal divisor, int scale, Rounding rule) {
		// A zero divisor is rejected before BigDecimal.divide is reached. Each Rounding constant
		// maps to the RoundingMode of the same name, and the quotient gets exactly scale places.
		if (divisor.isZero())
			throw new ArithmeticException("Próba dzielenia przez 0");
		switch (rule) {
		case CEILING:
			return new BigDecimalValue(value.divide(divisor.toBigDecimal(), scale, RoundingMode.CEILING));
		case DOWN:
			return new BigDecimalValue(value.divide(divisor.toBigDecimal(), scale, RoundingMode.DOWN));
		case FLOOR:
			return new BigDecimalValue(value.divide(divisor.toBigDecimal(), scale, RoundingMode.FLOOR));
		case HALF_DOWN:
			return new BigDecimalValue(value.divide(divisor.toBigDecimal(), scale, RoundingMode.HALF_DOWN));
		case HALF_UP:
			return new BigDecimalValue(value.divide(divisor.toBigDecimal(), scale, RoundingMode.HALF_UP));
		case UP:
			return new BigDecimalValue(value.divide(divisor.toBigDecimal(), scale, RoundingMode.UP));
		default:
			throw new ArithmeticException();
		}
	}

	@Override
	public String format(String mask) {
		DecimalFormatSymbols defaultSymbol = new DecimalFormatSymbols(Locale.getDefault());
		defaultSymbol.setDecimalSeparator('.');
		// Symbols from Amounts are used as they are; the '.' separator is forced only on the
		// default-locale fallback.
		DecimalFormatSymbols symbols = Amounts.getSymbols() != null ? Amounts.getSymbols() : defaultSymbol;
		
		DecimalFormat df = new DecimalFormat(mask, symbols);
		try {
			return df.format(value);
		} catch (Exception ex) {
			throw new NumberFormatException(ex.getMessage());
		}
	}

	@Override
	public int scale2() {
		// Negated scale of the stripped value: 1.25 gives -2 (two fraction digits) and 1200 gives
		// 2 (two trailing zeros).
		return (value.stripTrailingZeros().scale()) * -1;
	}

	@Override
	public boolean equals(Object o) {
		// Compares numerically, so 1.0 equals 1.00; any other Decimal type is unequal.
		return o instanceof BigDecimalValue && compareTo2((BigDecimalValue) o) == 0;
	}

	@Override
	public Integer toInteger() {
		return Integer.valueOf(value.intValue());
	}

	@Override
	public Decimal multiply(Decimal v) {
		return new BigDecimalValue(value.multiply(v.toBigDecimal()));
	}

	@Override
	public int intValue() {
		return value.intValue();
	}

	@Override
	public boolean isZero() {
		return value.compareTo(BigDecimal.ZERO) == 0;
	}

	@Override
	public Decimal divideHalfUp(Decimal value, int scale) {
		return divide(value, scale, Rounding.HALF_UP);
	}

	@Override
	public BigDecimal toBigDecimal() {
		return value.add(BigDecimal.ZERO);
	}

	@Override
	public boolean isPositive() {
		return value.compareTo(BigDecimal.ZERO) > 0;
	}

	@Override
	public String formatWithDigits(int digits) {
		boolean noFraction = false;
		BigDecimal bd = value.stripTrailingZeros();
		try {
			bd.toBigIntegerExact();
			noFraction = true;
		} catch (ArithmeticException ex) {}

		String mask = "0";

		// Shows as many fraction digits as the stripped value has, capped at digits: 1.250 with
		// digits 4 gets mask "0.00". Whole numbers, and any value when digits is 0 or less, get
		// mask "0".
		if (!(bd.scale() <= 0 || noFraction)) {
			if (bd.scale() <= digits)
				mask = String.format("0.%0" + bd.scale() + "d", 0);
			else if (digits > 0)
				mask = String.format("0.%0" + digits + "d", 0);
		}

		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
		if (Amounts.getSymbols() != null)
			symbols = Amounts.getSymbols();
		// Unlike format, this sets the '.' separator on whichever symbol set was chosen, including
		// the one from Amounts.
		symbols.setDecimalSeparator('.');
		DecimalFormat df = new DecimalFormat(mask, symbols);
		try {
			return df.format(value);
		} catch (Exception ex) {
			throw new NumberFormatException(ex.getMessage());
		}
	}

	@Override
	public Decimal subtract(Decimal v) {
		return new BigDecimalValue(value.subtract(v.toBigDecimal()));
	}

	@Override
	public Decimal negate() {
		return new BigDecimalValue(value.negate());
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public Decimal[] divideAndRemainder(Decimal v) {
		BigDecimalValue[] array = new BigDecimalValue[2];
		if (v.isZero())
			throw new ArithmeticException("Próba dzielenia przez 0");
		// BigDecimal returns an integer-valued quotient and a remainder with the dividend's sign,
		// e.g. -7 by 2 gives -3 and -1.
		BigDecimal[] r = value.divideAndRemainder(v.toBigDecimal());
		array[0] = new BigDecimalValue(r[0]);
		array[1] = new BigDecimalValue(r[1]);
		return array;
	}

	@Override
	public Decimal movePoint(int cnt) {
		Decimal ret = null;
		if (cnt > 0) {
			ret = new BigDecimalValue(value.movePointRight(cnt));
		} else if (cnt < 0)
			ret = new BigDecimalValue(value.movePointLeft(-cnt));
		else
			ret = new BigDecimalValue(this);
		return ret;
	}

	@Override
	public int signum() {
		return value.signum();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}

	@Override
	public boolean isNegative() {
		return value.compareTo(BigDecimal.ZERO) < 0;
	}

	@Override
	public String toString() {
		return format("0.0000");
	}

	@Override
	public Decimal abs() {
		return new BigDecimalValue(value.abs());
	}

	@Override
	public boolean isInteger() {
		BigDecimal[] parts = value.divideAndRemainder(BigDecimal.ONE);
		return parts[1].compareTo(BigDecimal.ZERO) == 0;
	}

	@Override
	public Decimal roundHalfUp(int p) {
		
		BigDecimal bd;
		bd = value.abs();

		if (bd.unscaledValue() == BigInteger.ZERO) {
			bd = BigDecimal.ZERO;
			value = bd;
		}

		bd = bd.stripTrailingZeros();
		if (bd.precision() - bd.scale() + p < 0) {
			return new BigDecimalValue(0);
		} else if (bd.precision() - bd.scale() + p == 0) {
			BigDecimal bd1 = bd
					.round(new MathContext(bd.precision() - bd.scale() + p + 1, RoundingMode.DOWN))
					.stripTrailingZeros();
			int scale = bd1.scale();
			BigDecimal bd2 = bd1.movePointRight(bd1.scale());

			if (bd2.compareTo(new BigDecimal(5)) >= 0)
				bd = BigDecimal.ONE.movePointLeft(scale - 1);
			else
				bd = BigDecimal.ZERO;

			Decimal ret = new BigDecimalValue(bd);

			if (value.signum() < 0)
				ret = ret.negate();

			return ret;
		}

		Decimal ret = new BigDecimalValue(
				bd.round(new MathContext(bd.precision() - bd.scale() + p, RoundingMode.HALF_UP)));

		if (value.signum() < 0)
			ret = ret.negate();

		return ret;
	}

	@Override
	public int compareTo2(Decimal v) {
		return value.compareTo(v.toBigDecimal());
	}
}
