/*
 * Builds an indented text dump of a Struct or Table by recursion. Each field prints as name, type
 * and value on its own line, and a nested struct or table follows its field with five more spaces
 * of indent. A null struct or table yields an empty string.
 */
package app.db.result;

import datetime.DateUtils;
import java.util.Date;
import java.util.Iterator;

public class StructDumper {

	static String NEWLINE = "\n";

	public static String dumpStruct(Struct rec, String indent) {
		String str = "";
		if (rec == null) {
			return "";
		}
		Iterator<Struct.Field2> i = rec.fields();
		while (i.hasNext()) {
			Struct.Field2 f = i.next();
			str += formatField(indent, f) + NEWLINE;
			if (f.getType() == Struct.FieldType.TABLE) {
				str += dumpTable((Table) f.getValue(), indent + "     ");
			}
			if (f.getType() == Struct.FieldType.STRUCT) {
				str += dumpStruct((Struct) f.getValue(), indent + "     ");
			}
		}
		return str;
	}

	public static String dumpTable(Table table, String indent) {
		String str = "";
		if (table == null) {
			return "";
		}
		if (table.getType() == Struct.FieldType.STRUCT || table.getType() == Struct.FieldType.TABLE) {
			if (table.getType() == Struct.FieldType.STRUCT) {
				for (int j = 0; j < table.getCount(); j++) {
					Iterator<Struct.Field2> i1 = ((Struct) table.getRow(j)).fields();
					while (i1.hasNext()) {
						Struct.Field2 f = i1.next();
						// Rows of a struct table put the row index before the indent and skip
						// formatField, so Date values here print through their toString.
						str += j + indent + f.getName() + " " + f.getType() + " v:"
								+ f.getValue() + NEWLINE;
						if (f.getType() == Struct.FieldType.TABLE) {
							str += dumpTable((Table) f.getValue(), indent + "     ");
						}
						if (f.getType() == Struct.FieldType.STRUCT) {
							str += dumpStruct((Struct) f.getValue(), indent + "     ");
						}
					}
				}
			} else if (table.getType() == Struct.FieldType.TABLE) {
				for (int j = 0; j < table.getCount(); j++) {
					// A nested table's label, row index included, is appended to the indent, so
					// every line printed inside that table carries the label.
					str += dumpTable((Table) table.getRow(j), indent + "table "+j+" :     ");
				}
			}
		} else {
			for (int j = 0; j < table.getCount(); j++) {
				Object o = table.getRow(j);
				str += indent + " Pole nr " + j + " " + table.getType() + " v: "
						+ o.toString() + NEWLINE;
			}
		}
		return str;
	}

	private static String formatField(String indent, Struct.Field2 f) {
		// Only Date values go through DateUtils formatting. Other values are concatenated
		// directly, so a null prints as the word null.
		if (f.getValue() instanceof Date) {
			return indent + f.getName() + " "
					+ f.getType() + " v:" + DateUtils.fromDate((Date) f.getValue()).format();
		} else {
			return indent + f.getName() + " " + f.getType() + " v:"
					+ f.getValue();
		}
	}

}
