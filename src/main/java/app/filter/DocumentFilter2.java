/*
 * Builds a SQL condition that limits documents to a set of printer status codes. ofPrinterStatusIn
 * joins the integers into a comma list stored as the value, and getWhereClause puts that list
 * straight into an IN clause that starts with AND.
 */
package app.filter;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;

public class DocumentFilter2 implements Filter {

    private final FilterField type;
    private final Object value;

    private DocumentFilter2(FilterField type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static Filter ofPrinterStatusIn(int... values) {

        StringBuilder s = new StringBuilder();

        for (int value : values) {
            s.append(String.valueOf(value) + ",");
        }

        // Each value gets a trailing comma and the last one is removed, so values 1, 3 give "1,3".
        // With no values the string stays empty.
        if (s.toString().endsWith(",")) {
            s.deleteCharAt(s.length() - 1);
        }

        return new DocumentFilter2(FilterField.DOCUMENT_PRINTERSTATUS_IN, s.toString());
    }

    @Override
    public NamedValue[] getParameters() {

        switch (type) {
            case DOCUMENT_PRINTERSTATUS_IN: {
                // The status list sits inside the clause itself, so this named parameter only
                // carries an empty string.
                return new NamedValue[]{
                            ValueFactory.createString("PrinterStatusIn", "")
                        };
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public FilterField getField() {

        return type;
    }

    @Override
    public String getWhereClause() {
        
        switch (type) {
            case DOCUMENT_PRINTERSTATUS_IN: {
                return " AND PrinterStatus IN(" + (String) this.value + ")";
            }
            default: {
                return "";
            }
        }
    }

    @Override
    public Object getValue() {
        return value;
    }
}
