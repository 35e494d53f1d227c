package app.dataexchange2;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.result.Struct;
import fiscal.FiscalRecordFactory;

/**
 * A daily report read from the fiscal memory (one "#X" line) becomes the struct sent to the store
 * server and saved in FiscalReportECopy: each value must come from its own token of the record.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalReportExporterTest {

    /** Plain format: 74 body tokens, see DailyReportRecord(String). */
    private static String plainLine() {
        StringBuilder b = new StringBuilder("00;0;P#X");
        String[] head = {"25", "12", "31", "22", "10", "05", // report date
                "5", "1", "2", "42", "123.00", "23.00", "3", "0", "100", "101", // counters 6..15
                "7.50"}; // 16: cancelled receipts value
        for (String t : head) b.append(t).append(';');
        for (int i = 17; i <= 52; i++) {
            // totalizer A, invoice count, last invoice number; zeros elsewhere
            b.append(i == 17 ? "123.00" : i == 49 ? "4" : i == 50 ? "9" : "0").append(';');
        }
        String[] tail = {"23", "8", "5", "0", "0", "0", "0", // 53..59: rates A..G
                "PLN", "digest", // 60, 61
                "25", "12", "31", "08", "00", "00", // first sale
                "25", "12", "31", "21", "30", "00"}; // last sale
        for (String t : tail) b.append(t).append(';');
        return b.toString();
    }

    @Test
    public void dailyReportTokensLandInTheirFields() throws Exception {
        FiscalRecordFactory.DailyReportRecord record = new FiscalRecordFactory.DailyReportRecord(plainLine());
        FiscalReportExporter exporter = new FiscalReportExporter(null, null, null);
        Method build = FiscalReportExporter.class.getDeclaredMethod("buildReport", FiscalRecordFactory.DailyReportRecord.class);
        build.setAccessible(true);

        Struct s = (Struct) build.invoke(exporter, record);

        assertEquals(Integer.valueOf(42), s.getInteger("NrRaportuDobowego"));
        assertEquals(Integer.valueOf(5), s.getInteger("IloscParagonow"));
        assertEquals(0, new BigDecimal("7.50").compareTo(s.getBigDecimal("WartoscAnulowanychParagonow")));
        assertEquals(0, BigDecimal.ZERO.compareTo(s.getBigDecimal("Oplata")));
        assertEquals(Integer.valueOf(2300), s.getInteger("StawkaPTU_A"));
        assertEquals(Integer.valueOf(800), s.getInteger("StawkaPTU_B"));
        // 123.00 gross at 23% is 100.00 net
        assertEquals(0, new BigDecimal("100.00").compareTo(s.getBigDecimal("TotalizerA")));
        assertEquals(Integer.valueOf(4), s.getInteger("IloscFaktur"));
        assertEquals(Integer.valueOf(9), s.getInteger("NumerOstatniejFaktury"));
        assertEquals("PLN", s.getString("NazwaWaluty"));
        assertEquals(new java.util.GregorianCalendar(2025, 11, 31, 8, 0, 0).getTime(), s.getDate("PierwszaSprzedaz"));
        assertEquals(new java.util.GregorianCalendar(2025, 11, 31, 21, 30, 0).getTime(), s.getDate("OstatniaSprzedaz"));
    }
}
