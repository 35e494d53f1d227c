/*
 * Stores named, typed fields in a concurrent map keyed by the upper-cased name, so every lookup,
 * put and removal ignores case. Each Entry keeps the name exactly as passed to the latest put, and
 * iteration reports that name. A put replaces any entry whose name differs only in case. The typed
 * getters read through getValue2 and turn a failed cast into UdrException. fields() hands out a
 * fresh Field2 for each entry.
 */
package app.db.result;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapStruct implements Struct {

	private ConcurrentHashMap<String, Entry> fields = new ConcurrentHashMap<String, Entry>();

	@Override
	public boolean hasField(String name) {
		// toUpperCase uses the default locale, and a null name throws NullPointerException here
		// and in every other lookup.
		return fields.containsKey(name.toUpperCase());
	}

	@Override
	public Table getTable(String name) {
		try {
			try {
				return (Table) getValue2(name);
			} catch (RuntimeException e) {
				// A ClassCastException from a field of another type becomes a UdrException. A
				// missing field's UdrException is not a RuntimeException, so it skips this catch
				// and reaches the outer one unchanged.
				throw new UdrException("Błąd odczytu pola: " + name + ", nieprawidłowy typ", e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public Object getValue2(String name) throws UdrException {
		Entry e = fields.get(name.toUpperCase());
		// Only a missing key throws. A field stored with a null value returns null, and every
		// typed getter's cast lets that null through.
		if (e == null) {
			throw new UdrException("Brak pola: " + name);
		}
		return e.value;
	}

	@Override
	public Iterator<Field2> fields() {
		return new Iterator<Struct.Field2>() {

			Map<String, Entry> map = fields;

			// ConcurrentHashMap's key iterator is weakly consistent, so it does not throw
			// ConcurrentModificationException when puts or removes happen during a walk.
			Iterator<String> iterator = fields.keySet().iterator();

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public Field2 next() {
				String key = iterator.next();
				final Entry entry = fields.get(key);
				return new Field2() {
					// Value, type and name are copied when next is called, so a later put on the
					// same key does not change a Field2 already returned.
					Object value = entry.value;
					FieldType type = entry.type;
					String name = entry.name;

					@Override
					public FieldType getType() {
						return type;
					}

					@Override
					public String getName() {
						return name;
					}

					@Override
					public Object getValue() {
						return value;
					}

				};
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Operacja usuwania nie jest obsługiwana");

			}
		};
	}

	@Override
	public Identifier getIdentifier(String name) throws UdrException {
		try {
			return (Identifier) getValue2(name);
		} catch (RuntimeException e) {
			throw new UdrException("Błąd odczytu pola: " + name + ", nieprawidłowy typ", e);
		}
	}

	@Override
	public Integer getInteger(String name) {
		try {
			try {
				Object value = getValue2(name);
				// A stored null returns null before any cast is tried.
				if (value == null) {
					return null;
				}
				// A BigDecimal is narrowed with intValue, which drops the fraction and keeps only
				// the low 32 bits, e.g. 12.9 gives 12.
				if (value instanceof BigDecimal) {
					return ((BigDecimal) value).intValue();
				} else {
					return (Integer) value;
				}
			} catch (RuntimeException e) {
				throw new UdrException("Błąd odczytu pola: " + name + ", nieprawidłowy typ", e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public Struct getStruct(String name) {
		try {
			try {
				return (Struct) getValue2(name);
			} catch (RuntimeException e) {
				throw new UdrException("Błąd odczytu pola: " + name + ", nieprawidłowy typ", e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getString(String name) {
		try {
			try {
				return (String) getValue2(name);
			} catch (RuntimeException e) {
				throw new UdrException("Błąd odczytu pola: " + name + ", nieprawidłowy typ", e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public BigDecimal getBigDecimal(String name) {
		try {
			try {
				return (BigDecimal) getValue2(name);
			} catch (RuntimeException e) {
				throw new UdrException("Błąd odczytu pola: " + name + ", nieprawidłowy typ", e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public Date getDate(String name) {
		try {
			try {
				return (Date) getValue2(name);
			} catch (RuntimeException e) {
				throw new UdrException("Błąd odczytu pola: " + name + ", nieprawidłowy typ", e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public FieldType getType(String name) throws UdrException {
		Entry e = fields.get(name.toUpperCase());
		if (e == null) {
			throw new UdrException("Brak pola: " + name);
		}
		return e.type;
	}

	@Override
	public Boolean getBoolean(String name) {
		try {
			try {
				return (Boolean) getValue2(name);
			} catch (RuntimeException e) {
				throw new UdrException("Błąd odczytu pola: " + name + ", nieprawidłowy typ", e);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public boolean isNull(String name) {
		return !hasValue(name);
	}

	@Override
	public boolean hasValue(String name) {
		// Is false both for a missing field and for one stored as null, so isNull is true in both
		// cases.
		return fields.containsKey(name.toUpperCase())
				&& fields.get(name.toUpperCase()).value != null;

	}

	public void putDecimal(String name, BigDecimal value) {
		// The type is recorded even for a null value, so getType and fields() still report
		// BIGDECIMAL for it.
		Entry e = new Entry();
		e.type = FieldType.BIGDECIMAL;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	public void putBoolean(String name, Boolean value) {
		Entry e = new Entry();
		e.type = FieldType.BOOLEAN;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	/**
	 * No typed getter exists for BYTEA, so these values are read back through getValue2 or
	 * fields().
	 */
	public void putBytes(String name, byte[] value) {
		Entry e = new Entry();
		e.type = FieldType.BYTEA;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	public void putDate(String name, Date value) {
		Entry e = new Entry();
		e.type = FieldType.DATE;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	public void putIdentifier(String name, Identifier value) {
		Entry e = new Entry();
		e.type = FieldType.IDENTIFIER;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	public void putInteger(String name, java.lang.Integer value) {
		Entry e = new Entry();
		e.type = FieldType.INTEGER;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	public void putString(String name, String value) {
		Entry e = new Entry();
		e.type = FieldType.STRING;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	public void putStruct(String name, Struct value) {
		Entry e = new Entry();
		e.type = FieldType.STRUCT;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	public void putTable(String name, Table value) {
		Entry e = new Entry();
		e.type = FieldType.TABLE;
		e.value = (Object) value;
		e.name = new String(name);
		fields.put(name.toUpperCase(), e);
	}

	public void put(Field2 field) {
		// Dispatches on the declared type to the matching put method. A value of another class
		// throws ClassCastException, and a type without a case is ignored, leaving the struct
		// unchanged.
		switch (field.getType()) {
		case BIGDECIMAL:
			putDecimal(field.getName(), (BigDecimal) field.getValue());
			break;
		case BOOLEAN:
			putBoolean(field.getName(), (Boolean) field.getValue());
			break;
		case DATE:
			putDate(field.getName(), (Date) field.getValue());
			break;
		case IDENTIFIER:
			putIdentifier(field.getName(), (Identifier) field.getValue());
			break;
		case INTEGER:
			putInteger(field.getName(), (java.lang.Integer) field.getValue());
			break;
		case STRING:
			putString(field.getName(), (String) field.getValue());
			break;
		case STRUCT:
			putStruct(field.getName(), (Struct) field.getValue());
			break;
		case TABLE:
			putTable(field.getName(), (Table) field.getValue());
			break;
		case BYTEA:
			putBytes(field.getName(), (byte[]) field.getValue());
			break;
		default:
			break;

		}
	}

	public boolean isEmpty() {
		return fields.isEmpty();
	}

	public void remove2(String name) {
		// Removing a name that is not present does nothing.
		fields.remove(name.toUpperCase());
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * A fresh Entry is built by each put, and it is never changed after it is stored.
	 */
	private class Entry {
		String name;
		Object value;
		FieldType type;
	}

}
