/*
 * Holds an ordered list of values that share one declared field type. add and set check each value
 * against that type through checkType, and a failed check surfaces as a UdrException passed on by
 * sneakyThrow, so neither method declares it. Elements given to the array constructor are added
 * directly, not through checkType.
 */
package app.db.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

public class ArrayTable implements Table {

	private ArrayList<Object> values = null;
	private Struct.FieldType type;

	public ArrayTable(Struct.FieldType aType, Object[] os) {
		type = aType;
		values = new ArrayList<Object>();
		for (int i = 0; i < os.length; i++) {
			values.add(os[i]);
		}

	}

	public ArrayTable(Struct.FieldType aType) {
		type = aType;
		values = new ArrayList<Object>();
	}

	/**
	 * A null element fails every instanceof test, so null is rejected for each listed type. A type
	 * that falls to the default branch accepts any value, null included.
	 */
	private void checkType(Object o) {
		try {
			switch (type) {
			case BIGDECIMAL:
				if (!(o instanceof BigDecimal)) {
					throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: BigDecimal");
				}
				break;
			case BOOLEAN:
				if (!(o instanceof Boolean)) {
					throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: Boolean");
				}
				break;
			case DATE:
				if (!(o instanceof Date)) {
					throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: Date");
				}
				break;
			case IDENTIFIER:
				if (!(o instanceof Identifier)) {
					throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrIdentifier");
				}
				break;
			case INTEGER:
				if (!(o instanceof Integer)) {
					throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: Integer");
				}
				break;
			case STRING:
				if (!(o instanceof String)) {
					throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: String");
				}
				break;
			case STRUCT:
				if (!(o instanceof Struct)) {
					throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrStruct");
				}
				break;
			case TABLE:
				if (!(o instanceof Table)) {
					throw new UdrException("Typ elementu niezgodny z zadeklarowanym, oczekiwano: UdrTable");
				}
				break;
			default:
				break;
			}
		} catch (Throwable t) {
			// Passes the original UdrException through unwrapped, even though add and set declare
			// no throws clause.
			throw sneakyThrow(t);
		}
	}

	@Override
	public Object getRow(int n) {
		// The bounds are checked here so an out-of-range index always gives
		// IndexOutOfBoundsException, e.g. getRow(3) on a table of three rows.
		if (n < 0 || n >= values.size()) {
			throw new IndexOutOfBoundsException();
		}
		return values.get(n);
	}

	@Override
	public Struct.FieldType getType() {
		return type;
	}

	public void add(Object o) {
		checkType(o);
		values.add(o);
	}

	public void set(int n, Object o) {
		// The type is checked before the index, so a wrong type is reported even when n is also
		// out of range.
		checkType(o);
		values.set(n, o);
	}

	@Override
	public int getCount() {
		return values.size();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original throwable propagates unchanged. The
		// RuntimeException return type is never produced and only lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}

}
