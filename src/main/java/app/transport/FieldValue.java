/*
 * Holds one named, typed field value, made from a ready Identifier, as the default for a type, or
 * by parsing text together with a null flag. The class of the stored value object follows from the
 * type chosen at construction.
 */
package app.transport;

import java.math.BigDecimal;

import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct.FieldType;

class FieldValue {

	private String name;
	private FieldType type;
	private Object value;

	FieldValue(String name, Identifier identifier) {
		super();

		this.name = name;
		this.type = FieldType.IDENTIFIER;
		this.value = identifier;
	}

	/**
	 * Builds the default value for a type: false, the current time, zero, a fresh identifier, 0,
	 * an empty string, an empty MapStruct, or an empty ArrayTable of itemType. itemType matters
	 * only for TABLE, and any other type throws ChannelException.
	 */
	@SuppressWarnings("deprecation")
	FieldValue(String name, FieldType fieldType, FieldType itemType) throws ChannelException {
		super();

		this.name = name;
		this.type = fieldType;

		Object val;
		switch (fieldType) {
			case BOOLEAN:
				val = new Boolean(false);
				break;
			case DATE:
				val = new java.util.Date();
				break;
			case BIGDECIMAL:
				val = BigDecimal.ZERO;
				break;
			case IDENTIFIER:
				val = RecordUtils.newIdentifier();
				break;
			case INTEGER:
				val = new Integer(0);
				break;
			case STRING:
				val = new String("");
				break;
			case STRUCT:
				val = new MapStruct();
				break;
			case TABLE:
				val = new ArrayTable(itemType);
				break;
			default:
				throw new ChannelException("Typ danych: " + type.toString() + " nie jest obsługiwany przez ten konstruktor");
		}
		this.value = val;
	}

	@SuppressWarnings("deprecation")
	FieldValue(FieldType type, String val, String name, String isNulLText) throws ChannelException {
		super();

		Object value;
		this.name = name;
		this.type = type;
		// Only the text "true", in any case, marks a null value, and a missing flag counts as
		// "false"; for BOOLEAN, any val other than "true" (ignoring case) gives false.
		boolean isNull = ((isNulLText != null ? isNulLText: "false").compareToIgnoreCase("true") == 0);
		switch (this.type) {
			case BOOLEAN:
				if (!isNull) {
					value = val.equalsIgnoreCase("true") ? new Boolean(true) : new Boolean(false);
				} else {
					// Each null case returns before the final assignment, so the field keeps its
					// initial null.
					value = null;
					return;
				}
				break;
			case BIGDECIMAL:
				if (!isNull) {
					value = new BigDecimal(val);
				} else {
					value = null;
					return;
				}
				break;
			case INTEGER:
				if (!isNull) {
					value = new Integer(val);
				} else {
					value = null;
					return;
				}
				break;
			case STRING:
				if (!isNull) {
					value = new String(val);
				} else {
					value = null;
					return;
				}
				break;
			case DATE:
				if (!isNull) {
					// DATE text is epoch milliseconds read through BigDecimal and truncated, so
					// "1500.9" gives 1500 ms after the epoch.
					value = new java.util.Date(new BigDecimal(val).longValue());
				} else {
					value = null;
					return;
				}
				break;
			// IDENTIFIER keeps the raw text as a String and does not look at the null flag.
			case IDENTIFIER:
				value = new String(val);
				break;
			default:
				throw new ChannelException("Typ danych: " + type.toString() + " nie jest obsługiwany przez ten konstruktor");
		}

		this.value = value;
	}

	String getName() {
		return this.name;
	}

	FieldType getType() {
		return this.type;
	}

	Object getValue() {
		return this.value;
	}

}
