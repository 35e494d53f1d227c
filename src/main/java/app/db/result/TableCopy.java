/*
 * Builds a deep copy of a Table as an ArrayTable of the same declared type. Scalar rows are
 * recreated as new objects, nested tables recurse through this constructor, structs are copied by
 * RecordUtils.copyStruct, and identifiers by their own copy.
 */
package app.db.result;

import java.math.BigDecimal;
import java.util.Date;

class TableCopy extends ArrayTable {
	
	TableCopy(Table from) throws UdrException {
		super(from.getType());
		for (int i =0; i<from.getCount(); i++) {
			Object value = null;
			switch(from.getType()) {
				case STRING: 
					if (from.getRow(i)== null) {
						break;
					}
					value = new String((String) from.getRow(i));
					break;
				case INTEGER: 
					if (from.getRow(i)== null) {
						break;
					}
					value = new Integer(((Integer) from.getRow(i)).intValue());
					break;
				case BOOLEAN: 
					if (from.getRow(i)== null) {
						break;
					}
					value = new Boolean(((Boolean) from.getRow(i)).booleanValue());
					break;
				case DATE: 
					if (from.getRow(i)== null) {
						break;
					}
					value = new Date(((Date) from.getRow(i)).getTime());
					break;
				case TABLE: 
					value = new TableCopy((Table) from.getRow(i));
					break;
				case STRUCT: 
					value = RecordUtils.copyStruct((Struct) from.getRow(i));
					break;
				case BIGDECIMAL:
					if (from.getRow(i)== null) {
						break;
					}
					BigDecimal bd = (BigDecimal) from.getRow(i);
					// Keeps both the unscaled value and the scale, e.g. 1.50 becomes unscaled 150
					// with scale 2 and copies back as 1.50, not 1.5.
					value = new BigDecimal(bd.unscaledValue(), bd.scale());
					break;
				case IDENTIFIER: 
					value = ((Identifier) from.getRow(i)).copy();
					break;
				default:
					// Any declared type without a case here, such as BYTEA, makes the copy fail.
					throw new UdrException("Nierozpoznany typ pola");
				 
			}
			// Each copied value goes through add and therefore through checkType.
			add(value);
		}
		
	}

}
