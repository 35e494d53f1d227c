/*
 * Runs SQL against an Android SQLiteDatabase using colon-prefixed named parameters, and converts
 * between the app's value types and SQLite text. formatParams scans the query for names and
 * renders their values in order of occurrence, and replaceNamedParams turns each name into a "?".
 * Then either bindParams splices the quoted values into the text, for insertAndGetId, or
 * queryWithMapper hands them to rawQuery as bound strings. Date-times are stored as UTC text with
 * milliseconds and read back in the default zone, and GETDATE() is rewritten to SQLite's
 * current-time expression. Script execution splits a stream into statements on lines reading go.
 */
package app.db.exec;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.param.NamedValue;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.StructTransformer;
import app.db.result.UdrException;
import app.progress.ProgressListener;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SqlHelper {

    /**
     * Values are rendered in query order and quoted, then each one replaces the next "?"; the
     * search resumes after the inserted text, so a "?" inside a value is not taken as a
     * placeholder. Example: a = :x AND b = :y with x = "?" and y = 2 becomes a = ? AND b = ?, then
     * a = '?' AND b = ?, then a = '?' AND b = 2.
     */
    private static String bindParams(String sql, List<NamedValue> params) throws SqlException {
        String[] values = formatParams(sql, params, true);
        StringBuilder builder = new StringBuilder(replaceNamedParams(sql, params));
        int idx = 0;
        for (String s : values) {
            int idx2 = builder.indexOf("?", idx);
            if (idx2 >= 0) {
                builder.replace(idx2, idx2 + 1, s);
                idx = idx2 + s.length();
            }
        }
        return builder.toString();
    }

    public static CalendarDate parseDateTime(String strVal) throws DateException {
        String format;

        // The text length picks the pattern: 10 characters is a date only, 16 adds minutes, 19
        // adds seconds and 23 adds milliseconds; any other length throws.
        switch (strVal.length()) {
            case 10:
                format = "yyyy-MM-dd";
                break;
            case 16:
                format = "yyyy-MM-dd HH:mm";
                break;
            case 19:
                format = "yyyy-MM-dd HH:mm:ss";
                break;
            case 23:
                format = "yyyy-MM-dd HH:mm:ss.SSS";
                break;
            default:
                throw new DateException(AppContext.getContext().getString(ResourceIds2.invalidDateFormat) + " " + strVal);
        }

        CalendarDate result;
        result = DateUtils.parse(format, strVal);
        // Stored values are UTC, so the default zone's offset is added; at an offset of +2 hours a
        // stored 10:00 reads as 12:00.
        return toLocal(result);
    }

    public static String formatDateTime(CalendarDate date) {
        // Writes in UTC and always with milliseconds, which is the 23-character form that
        // parseDateTime accepts.
        return toUtc(date).format2("yyyy-MM-dd HH:mm:ss.SSS");
    }

    private static CalendarDate toUtc(CalendarDate date) {
        CalendarDate result = date.duplicate();
        // getOffset gives the default zone's offset in milliseconds at this moment, daylight
        // saving included, and negating it converts local time to UTC.
        result.addMillis(TimeZone.getDefault()
                .getOffset(result.toCalendar().getTimeInMillis()) * -1);
        return result;
    }

    private static CalendarDate toLocal(CalendarDate date) {
        CalendarDate result = date.duplicate();
        result.addMillis(TimeZone.getDefault()
                .getOffset(result.toCalendar().getTimeInMillis()));
        return result;
    }

    /*
     * Zwraca nazwy parametrów
     */
    private static String[] getParamNames(List<NamedValue> params) {
        ArrayList<String> paramNames = new ArrayList<>();
        for (NamedValue p : params) {
            paramNames.add(p.getName());
        }
        return paramNames.toArray(new String[paramNames.size()]);
    }

    /*
     * Zwraca w kolejności wystąpienia w zapytaniu wartości parametrów
     * sformatowane na postać tekstową (przy quote string'i w apostrofach,
     * daty yyyy-MM-dd HH:mm:ss.SSS)
     */
    private static String[] formatParams(String sql, List<NamedValue> params, boolean quote) throws SqlException {
        ArrayList<Integer> indexes = new ArrayList<>();
        ArrayList<String> strParams = new ArrayList<>();

        // Every colon in the text counts as the start of a name, including one inside a literal or
        // a time value, so such a colon must match a parameter or the call throws.
        int idx = -1;
        while ((idx = sql.indexOf(':', idx + 1)) != -1) {
            indexes.add(idx);
        }
        for (Integer i : indexes) {
            StringBuilder paramName = new StringBuilder();
            // A name runs from just after the colon up to a space, comma, ")" or ";" or the end of
            // the text.
            for (int j = i; j < sql.length() - 1; j++) {
                char c = sql.charAt(j + 1);
                if (c == ' ' || c == ',' || c == ')' || c == ';') {
                    break;
                }
                paramName.append(c);
            }
            NamedValue par = null;
            for (NamedValue p : params) {
                // Names are matched case-insensitively and the first match wins; a name used twice
                // in the query yields its value twice.
                if (p.getName().equalsIgnoreCase(paramName.toString())) {
                    par = p;
                    break;
                }
            }
            if (par == null) {
                String exceptionText = AppContext.getContext().getString(ResourceIds2.missingParameter) + " " + paramName.toString() + ".";
                throw new SqlException(exceptionText);
            }
            String result = "";

            if (par.isNull()) {
                // Inlined, a null is the SQL word null; to be bound it stays null, and the query
                // puts NULL in place of its "?".
                result = quote ? "null" : null;
            } else {
                switch (par.getType()) {
                    case INTEGER:
                        result = ((Integer) par.getValue()).toString();
                        break;
                    case BOOLEAN:
                        // Booleans become 0 and 1 because SQLite has no separate boolean type.
                        if (!(Boolean) par.getValue()) {
                            result = "0";
                        } else {
                            result = "1";
                        }
                        break;
                    case NUMBER:
                        Object value = par.getValue();
                        Decimal dVal;
                        // A BigDecimal is converted to Decimal first so that both kinds are
                        // rendered by formatWithDigits(6); any other value type throws a
                        // SqlException naming the parameter.
                        if (value instanceof BigDecimal) {
                            dVal = Amounts.fromDecimal((BigDecimal) value);
                        } else if (value instanceof Decimal) {
                            dVal = (Decimal) value;
                        } else {
                            throw new SqlException("B\u0142\u0105d programisty. Z\u0142y typ parametru: "
                                    + par.getName() + ". Powinien by\u0107 BigDecimal lub INumber.");
                        }
                        result = dVal.formatWithDigits(6);
                        break;
                    case STRING:
                        result = (String) par.getValue();
                        if (quote) {
                            // Apostrophes are doubled, so it's becomes 'it''s'.
                            result = "'" + escapeQuotes(result) + "'";
                        }
                        break;
                    case TIMESTAMP:
                        // Timestamps become UTC text with milliseconds, matching what
                        // parseDateTime reads back.
                        result = formatDateTime(DateUtils.fromMillis(((Timestamp) par.getValue()).getTime()));
                        if (quote) {
                            result = "'" + result + "'";
                        }
                        break;
                    default:
                        // Other parameter types add no value for this occurrence.
                        continue;
                }
            }
            strParams.add(result);
        }

        return strParams.toArray(new String[strParams.size()]);
    }

    private static String replaceNamedParams(String sql, List<NamedValue> params) throws SqlException {
        for (String pName : getParamNames(params)) {
            // A :name is replaced only when a space, comma, ")" or ";" follows it, so the
            // delimiter survives; matching here is case-sensitive, unlike in formatParams.
            // Example: WHERE id = :id; becomes WHERE id = ?;.
            sql = sql.replace(":" + pName + " ", "? ");
            sql = sql.replace(":" + pName + ",", "?,");
            sql = sql.replace(":" + pName + ")", "?)");
            sql = sql.replace(":" + pName + ";", "?;");
            // A name at the very end of the text has no delimiter, so every remaining :name is
            // replaced.
            if (sql.endsWith(pName)) {
                sql = sql.replace(":" + pName, "?");
            }
        }
        // Any colon still present, whatever its origin, stops the query with an unbound-parameter
        // error.
        if (sql.contains(":")) {
            throw new SqlException(AppContext.getContext().getString(ResourceIds2.unboundParameter));
        }
        return sql;
    }

    /**
     * Deletes one space at the first double space until none remain, so a run of four spaces ends
     * as one; spaces inside string literals are collapsed too.
     */
    private static void collapseSpaces(StringBuilder sql) {
        while (true) {
            int idx = sql.toString().indexOf("  ");
            if (idx == -1) {
                break;
            }
            sql.deleteCharAt(idx);
        }
    }

    public static int insertAndGetId(SQLiteDatabase db, String sql, List<NamedValue> params, String lastIdSql) throws SqlException {
        String formatedSql = "";
        try {
            formatedSql = bindParams(sql, params);
            formatedSql = replaceDates(formatedSql);
            db.execSQL(formatedSql);

            // A null lastIdSql means no id is wanted, and the method returns -1. An empty one uses
            // SQLite's last_insert_rowid(), read through the LastId alias on the same connection.
            if (lastIdSql != null) {
                if (lastIdSql.isEmpty())
                    lastIdSql = "SELECT last_insert_rowid() AS LastId";

                Cursor2 rdr = null;
                try {
                    HashMap<String, Struct.FieldType> mapping = new HashMap<>();
                    mapping.put("LastId", Struct.FieldType.INTEGER);

                    ArrayList<NamedValue> emptyList = new ArrayList<>();
                    rdr = query(db, lastIdSql, emptyList, mapping);
                    if (rdr.next())
                        return rdr.current().getInteger("LastId");
                    else
                        throw new SqlException(AppContext.getContext().getString(ResourceIds2.missingLastId) + " " + sql);
                } finally {
                    // The cursor is closed whether the id was read or the lookup threw.
                    if (rdr != null)
                        rdr.close();
                }
            }
        } catch (UdrException ex) {
            // Both error kinds are rethrown as SqlException carrying the SQL text as it was after
            // binding.
            throw new SqlException(AppContext.getContext().getString(ResourceIds2.sqlExecutionError) + formatedSql, ex);
        } catch (android.database.SQLException ex) {
            throw new SqlException(AppContext.getContext().getString(ResourceIds2.sqlExecutionError) + formatedSql, ex);
        }

        return -1;
    }

    public static void execute(SQLiteDatabase db, String sql) throws SqlException {
        StringBuilder formatedSql = new StringBuilder(sql);
        // Runs of spaces are reduced first; script statements are built by joining trimmed lines
        // with spaces.
        collapseSpaces(formatedSql);
        try {
            db.execSQL(formatedSql.toString());
        } catch (android.database.SQLException ex) {
            throw new SqlException(ex.getMessage(), ex);
        }
    }

    public static void execute(InputStream stream, SQLiteDatabase db, ProgressListener listener, String operationName, int gbStep)
            throws SqlException {
        InputStreamReader rdr = new InputStreamReader(stream);
        BufferedReader bRdr = new BufferedReader(rdr);

        StringBuffer instruction = new StringBuffer();
        boolean isComment = false;

        int count = 1;

        try {
            while (true) {
                String line = bRdr.readLine();

                if (line == null)
                    break;

                line = line.trim();

                if (line.length() == 0)
                    continue;

                if (line.startsWith("/*"))
                    isComment = true;

                if (line.endsWith("*/")) {
                    isComment = false;
                    continue;
                }

                if (isComment)
                    continue;

                // A line reading go, in any letter case, ends a statement: the buffered lines run
                // as one statement and the buffer is cleared. Text after the last go is never run.
                if (line.equalsIgnoreCase("go")) {
                    if (listener != null) {
                        // Progress is reported every gbStep statements; with gbStep 10, reports
                        // come at the 10th, 20th and so on. A gbStep of 0 with a listener throws
                        // ArithmeticException, which the catch below wraps.
                        if (count % gbStep == 0) {
                            if (operationName.length() != 0)
                                listener.setStageDescription(String.format("%s [%d]", operationName, count));
                            listener.setProgress(ProgressListener.ProgressUnit.COUNT, count);
                        }
                        count++;
                    }
                    execute(db, instruction.toString());
                    instruction.setLength(0);
                } else
                    instruction.append(line + " ");
            }

            if (listener != null)
                listener.setProgress(ProgressListener.ProgressUnit.COUNT, 0); // zakończenie
        } catch (Exception ex) {
            // Any failure, including a read error, reports the statement being collected at that
            // moment. The stream is not closed here.
            throw new SqlException(AppContext.getContext().getString(ResourceIds2.scriptExecutionError) + " \n" + instruction.toString(), ex);
        }
    }

    public static Cursor2 query(SQLiteDatabase db, String sql, List<NamedValue> params,
                                Map<String, Struct.FieldType> columnTypes)
            throws SqlException {
        return queryWithMapper(db, sql, params, columnTypes, null, false);
    }

    public static Cursor2 queryWithMapper(SQLiteDatabase db, String sql, List<NamedValue> params,
                                          Map<String, Struct.FieldType> columnTypes,
                                          StructTransformer mapper, boolean nullSafe) throws SqlException {
        String[] arrayParams;
        Cursor c;

        // With no parameters, only GETDATE() is rewritten and named parameters are not resolved.
        if (params != null && params.size() != 0) {
            arrayParams = formatParams(sql, params, false);
            // Here values are bound by rawQuery rather than inlined, so strings are not quoted.
            // rawQuery binds only text, so a null value's "?" is replaced by NULL and not bound.
            StringBuilder query = new StringBuilder(replaceDates(replaceNamedParams(sql, params)));
            ArrayList<String> bound = new ArrayList<>();
            int idx = 0;
            for (String s : arrayParams) {
                idx = query.indexOf("?", idx);
                // A null leaves idx on the inserted NULL, which holds no "?", so the next search
                // still finds the following placeholder; a bound value moves idx past its "?".
                // Example: a = ? AND b = ? with values 5 and null becomes a = ? AND b = NULL with
                // arguments [5].
                if (s == null) {
                    query.replace(idx, idx + 1, "NULL");
                } else {
                    bound.add(s);
                    idx++;
                }
            }
            c = db.rawQuery(query.toString(), bound.toArray(new String[bound.size()]));
        } else {
            c = db.rawQuery(replaceDates(sql), null);
        }

        // The returned reader owns the cursor; callers release it through close().
        return new CursorRowReader(c, columnTypes, nullSafe, mapper);
    }

    /*
     * Podmianka GETDATE() w kwerendzie na bieżącą datę w SQLite
     */
    private static String replaceDates(String sql) {
        // SQLite's 'now' is UTC, and %f gives seconds with milliseconds, so the result has the
        // same form that formatDateTime writes.
        return sql.replace("GETDATE()", "strftime('%Y-%m-%d %H:%M:%f', 'now')");
    }

    private static String escapeQuotes(String s) {
        return s.replace("'", "''");
    }
}
