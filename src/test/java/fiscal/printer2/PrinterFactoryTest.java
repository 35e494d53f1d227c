package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.report.PrefStore;
import app.report.ReportException;
import io.printer.connection.Loggers;
import org.junit.Test;

/**
 * The factory that the settings' "test connection" and the app start use: each model name gets its
 * driver class, always inside LockedFiscalPrinter. Waits in src/test/pending until the drivers
 * (issue 7) are in the build.
 */
public class PrinterFactoryTest {

    private static Class<?> driverFor(String model) throws PrinterException {
        PrefStore prefs = new SpoofFiscalPrinterTestPrefs();
        FiscalPrinter printer = PrinterFactory.createPrinter(model, prefs, prefs, Loggers.createConsole(), null, false, null,
                false, null, false, null);
        return ((LockedFiscalPrinter) printer).getDelegate().getClass();
    }

    @Test
    public void eachModelNameGetsItsDriver() throws Exception {
        assertEquals(SpoofFiscalPrinter.class, driverFor("SpoofFiscalPrinter"));
        assertEquals(SpoofFiscalPrinter2.class, driverFor("spooftestfiscalprinter"));
        assertEquals(FiscalPrinter3.class, driverFor("Combo101"));
        assertEquals(FiscalPrinterDriver.class, driverFor("AldelinK17"));
        assertEquals(AldelinQuartoPrinter.class, driverFor("AldelinQuarto"));
        assertEquals(ElzabStxFiscalPrinter.class, driverFor("ElzabSTX"));
        assertEquals(FiscalPrinterEscPosPrinter.class, driverFor("FiscalPrinterEscPos"));
    }

    @Test
    public void anUnknownModelNameIsRefused() {
        try {
            driverFor("NoSuchPrinter");
            fail("an unknown model must be refused");
        } catch (PrinterException expected) {
            // TFiscalPrinterFactory.Nierozpoznany_typ_drukarki_
        }
    }

    /** Settings section with only the defaults. */
    private static class SpoofFiscalPrinterTestPrefs implements PrefStore {
        @Override public void putString(String key, String value) { }
        @Override public String readStringOr(String key, String defValue) { return defValue; }
        @Override public void putStringArray(String key, String[] value) { }
        @Override public String[] readStringArrayOr(String key, String[] defValue) { return defValue; }
        @Override public void putBoolean(String key, boolean value) { }
        @Override public boolean readBooleanOr(String key, boolean defValue) { return defValue; }
        @Override public String[] readStringArray(String key) throws ReportException { return new String[0]; }
        @Override public String readString(String key) throws ReportException { return ""; }
        @Override public void putInt(String key, int value) { }
        @Override public int readIntOr(String key, int defValue) { return defValue; }
        @Override public byte[] readBytesOr(String key, byte[] defValue) { return defValue; }
    }
}
