package app.util;

import java.util.List;

/**
 * Text pieces of SQL statements.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * The values as an SQL list for IN: "('a','b')" with quote (a quote inside a value is doubled),
     * "(1,2)" without; "" for no values.
     */
    public static String toInList(List<String> values, boolean quote) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            String v = values.get(i);
            if (quote) {
                sb.append('\'').append(v == null ? "" : v.replace("'", "''")).append('\'');
            } else {
                sb.append(v);
            }
        }
        return sb.append(')').toString();
    }
}
