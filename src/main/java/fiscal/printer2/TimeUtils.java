/*
 * Static helpers for shift reports: a per-hour rate over a time span, an "h m s" duration between
 * two dates, and a text splitter that breaks text into fixed-width lines.
 */
package fiscal.printer2;

import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeUtils {

    public static String formatRateDuration(int rate, CalendarDate startDate, CalendarDate endDate) {
        Calendar d1 = startDate.toCalendar();
        Calendar d2 = endDate.toCalendar();
        long x1 = d1.getTimeInMillis();
        Decimal x2 = Amounts.fromLong(d2.getTimeInMillis() - x1);
        Decimal millisInHour = Amounts.fromInt(1000 * 60 * 60);
        // The rate per hour (receipts per hour): rate times one hour divided by the span; an empty
        // span gives 0.00.
        if (x2.isZero()) {
            return Amounts.ZERO.format("0.00");
        }
        // Divides one hour in milliseconds by the span, to four places with half-up rounding, then
        // multiplies by the rate. For example, rate 30 over 7,200,000 ms gives 0.5000 and then
        // 15.00.
        Decimal hours = millisInHour.divideHalfUp(x2, 4);
        return Amounts.fromInt(rate).multiply(hours).format("0.00");
    }

    public static String formatDuration(CalendarDate startDate, CalendarDate endDate) {
        Calendar d1 = startDate.toCalendar();
        Calendar d2 = endDate.toCalendar();
        long x1 = d1.getTimeInMillis();
        long x2 = d2.getTimeInMillis();
        long millis = x2 - x1;

        // Splits the difference with whole-number division. For example, 3,725,000 ms gives 1h,
        // then 2m, then 5s, printed as "1h 02m 05s". An end date before the start gives negative
        // parts.
        long hours = millis / 3600000;
        millis -= hours * 3600000;
        long minutes = millis / 60000;
        millis -= minutes * 60000;
        long seconds = millis / 1000;

        return String.format("%dh %02dm %02ds", hours, minutes, seconds);
    }

    public static String[] splitText(String text, int columns, boolean splitByWord, boolean fillWithSpaces) {
        List<String> lines = new ArrayList<>();
        // Null or empty text yields an empty array, never null.
        if (text != null && text.length() > 0) {
            String[] parts;
            if (splitByWord) {
                parts = StringUtils.splitWords(text, columns);
            } else {
                parts = StringUtils.splitChars(text, columns);
            }
            for (String line : parts) {
                // Padding happens after the split, so every returned line is exactly columns wide
                // when fillWithSpaces is true.
                if (fillWithSpaces) line = StringUtils.padRight(line, columns, ' ');
                lines.add(line);
            }
        }
        return lines.toArray(new String[lines.size()]);
    }
}
