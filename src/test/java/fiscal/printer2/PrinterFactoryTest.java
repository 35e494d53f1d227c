package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.printer.connection.Loggers;
import org.junit.Test;

/**
 * The factory that the settings' "test connection" and the app start use: each model name gets its
 * driver class, always inside LockedFiscalPrinter (the device drivers' own tests open theirs
 * through it too).
 */
public class PrinterFactoryTest {

    private static Class<?> driverFor(String model) throws PrinterException {
        MapPrefs prefs = new MapPrefs();
        FiscalPrinter printer = PrinterFactory.createPrinter(model, prefs, prefs, Loggers.createConsole(), null, false, null,
                false, null, false, null);
        return ((LockedFiscalPrinter) printer).getDelegate().getClass();
    }

    @Test
    public void eachModelNameGetsItsDriver() throws Exception {
        assertEquals(SpoofFiscalPrinter.class, driverFor("SpoofFiscalPrinter"));
        assertEquals(SpoofFiscalPrinter2.class, driverFor("spooftestfiscalprinter"));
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
}
