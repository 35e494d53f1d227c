/*
 * Checks the printer that PrinterFactory builds for the PAX model setting by registering a print
 * service object under the terminal management component, so that binding reaches it, and then
 * reading the printouts it collects. Each test makes its printing call on a separate thread. The
 * test thread meanwhile idles the Robolectric main looper and joins with a 20 ms timeout, because
 * the service connection is delivered on the main looper while the printing call blocks. A failure
 * on that thread is passed back in a one-element array and asserted after the loop.
 */
package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import decimal.Amounts;
import io.printer.connection.Loggers;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.com.galnolix.android.andropos.R;
import stubs.pax.PaxPrintServiceStandIn;

/**
 * The PAX terminal's built-in printer as the settings name it (FiscalPrinter/DeviceType, the entry
 * the preferences add on PAX devices): PrinterFactory makes app.receipt2.ReceiptPrinter, which
 * prints a sale as one JSON printout through the terminal's print service (a stand-in here).
 */
@RunWith(RobolectricTestRunner.class)
public class PaxPrinterTest {

    @Test
    public void theSettingsPaxPrinterPrintsAReceiptThroughTheTerminalsPrintService() throws Exception {
        PaxPrintServiceStandIn service = new PaxPrintServiceStandIn();
        final FiscalPrinter printer = paxPrinterPrintingThrough(service);
        // The factory always returns LockedFiscalPrinter, so the model name's choice is the class
        // of its delegate.
        assertEquals(app.receipt2.ReceiptPrinter.class, ((LockedFiscalPrinter) printer).getDelegate().getClass());

        FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");
        final FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false),
                Amounts.fromInt(2), Amounts.fromDecimal(new BigDecimal("3.50")),
                new Discount(0, BigDecimal.ZERO), null, "", false);
        assertTrue(printer.isReceiptOpen());
        // Items are only held until finishReceipt, so the service must still have no printouts
        // here.
        assertTrue("nothing reaches the printer before the receipt ends", service.getPrintouts().isEmpty());

        // The print service connects on the main looper while the closing printout waits for it.
        final Exception[] failure = new Exception[1];
        Thread sale = new Thread(() -> {
            try {
                printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                        new FiscalPrinter.SaleItem[0], new FiscalPrinter.AdditionalInfo[0]);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        sale.start();
        // At most 500 rounds of idling plus a 20 ms join bound the wait. The loop stops as soon as
        // the thread ends.
        for (int i = 0; i < 500 && sale.isAlive(); i++) {
            // Idling runs the queued main-looper tasks, among them the service connection callback
            // that the blocked finishReceipt needs.
            shadowOf(Looper.getMainLooper()).idle();
            sale.join(20);
        }
        assertTrue("the printout never ended", !sale.isAlive());
        assertNull(failure[0]);

        List<String> printouts = service.getPrintouts();
        assertEquals(1, printouts.size());
        String out = printouts.get(0);
        assertTrue(out, out.contains("RACHUNEK"));
        assertTrue(out, out.contains("Chleb"));
        // 2 szt at 3.50 gives 7.00, the same amount passed to finishReceipt as the receipt total.
        assertTrue(out, out.contains("2.00 szt x 3.50 = 7.00"));
        assertTrue(out, out.contains("7.00"));
        assertTrue(!printer.isReceiptOpen());
    }

    @Test
    public void aPrintoutWaitsForAPrintServiceThatConnectsAfterHalfASecond() throws Exception {
        PaxPrintServiceStandIn service = new PaxPrintServiceStandIn();
        final FiscalPrinter printer = paxPrinterPrintingThrough(service);

        final Exception[] failure = new Exception[1];
        Thread login = new Thread(() -> {
            try {
                printer.operatorLogOn(new OperatorData("jan", "Jan", "Kowalski", "1", ""), "1");
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        login.start();
        // the print service's connection reaches the main looper only after 0.8 s
        Thread.sleep(800);
        for (int i = 0; i < 500 && login.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            login.join(20);
        }
        assertTrue("the printout never ended", !login.isAlive());
        assertNull(failure[0]);
        assertEquals(1, service.getPrintouts().size());
        assertTrue(service.getPrintouts().get(0), service.getPrintouts().get(0).contains("LOGOWANIE OPERATORA"));
    }

    /** The settings' PAX printer, made by PrinterFactory, with the terminal's print service the given stand-in. */
    private static FiscalPrinter paxPrinterPrintingThrough(PaxPrintServiceStandIn service) throws Exception {
        // Any bind to this component name during the test is answered with the given service
        // object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService"), service);

        MapPrefs prefs = new MapPrefs();
        // The model name comes from the same resource string the settings store, so the factory
        // sees what the app would pass.
        String model = RuntimeEnvironment.getApplication().getString(R.string.preferences_printer_pax_value);
        return PrinterFactory.createPrinter(model, prefs, prefs, Loggers.createConsole(), null,
                false, null, false, null, false, null);
    }
}
