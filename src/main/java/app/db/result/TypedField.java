/*
 * Holds a fixed name, declared type and value as a Field2. The constructor checks that a non-null
 * value is an instance of the class its type names and throws UdrException otherwise. A null value
 * passes for every type, and a type without a case accepts any value.
 */
package app.db.result;

import java.math.BigDecimal;
import java.util.Date;

class TypedField implements Struct.Field2 {
	private Struct.FieldType type;
	private String name;
	private Object value;

	TypedField(String name, Struct.FieldType type, Object value) throws UdrException {
		this.name = name;
		this.type = type;
		this.value = value;
		// Null returns before the switch, unlike ArrayTable.checkType, which rejects null for the
		// listed types.
		if (value == null) {
			return;
		}
		switch (type) {
		case BIGDECIMAL:
			if (!(value instanceof BigDecimal)) {
				throw new UdrException("Typ obiektu nie jest BigDecimal");
			}
			break;
		case BOOLEAN:
			if (!(value instanceof Boolean)) {
				throw new UdrException("Typ obiektu nie jest Boolean");
			}
			break;
		case DATE:
			if (!(value instanceof Date)) {
				throw new UdrException("Typ obiektu nie jest Date");
			}
			break;
		case IDENTIFIER:
			if (!(value instanceof Identifier)) {
				throw new UdrException("Typ obiektu nie jest UdrIdentifier");
			}
			break;
		case INTEGER:
			if (!(value instanceof Integer)) {
				throw new UdrException("Typ obiektu nie jest Integer");
			}
			break;
		case STRING:
			if (!(value instanceof String)) {
				throw new UdrException("Typ obiektu nie jest String");
			}
			break;
		case STRUCT:
			if (!(value instanceof Struct)) {
				throw new UdrException("Typ obiektu nie jest UdrStruct");
			}
			break;
		case TABLE:
			if (!(value instanceof Table)) {
				throw new UdrException("Typ obiektu nie jest UdrTable");
			}
			break;
		// BYTEA and any other type without a case reach this branch, so no class is enforced for
		// them.
		default:
			break;
		}
	}

	@Override
	public Struct.FieldType getType() {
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

}
