package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.db.PosDatabase;
import app.receipt3.ReceiptEditor;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.fiscal.ElzabStandIn;
import stubs.fiscal.FasyShamalStandIn;
import stubs.fiscal.PosnetThermalStandIn;
import stubs.fiscal.UposFptStandIn;

/**
 * The fiscal printer jobs of the sale path, each printer made by the start's PrinterFactory, on its
 * stand-in: an invoice saved by the sale's editor reaches the printer's invoice header with its
 * number and payment form in the places the drivers read them (a UPOS FPT-260FV); a receipt sold
 * and paid on the sale screen is printed and closed on a Fasy Shamal (the sale path's line limit is
 * the printer's line count, getMaxLinesCount, not its line width); on a Posnet-Thermal each line
 * carries the letter of the printer's own slot for the product's rate (the sale path hands the
 * driver no VAT slot) and its Polish letters go in the printer's code page, Mazovia; on an Elzab
 * Omega 14 (a model of the settings' list) the receipt opens, takes
 * its line and payment form and closes; the console printer (SpoofTestFiscalPrinter) prints the
 * receipt sold. The settings' printer list offers the factory's models. The
 * own spoof printer's shift report from the shift close key:
 * SaleCashTest.shiftCloseKeyClosesTheCashiersShift.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class OwnPrintersSaleTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    @Test
    public void anInvoiceReachesThePrinterWithItsNumberAndPaymentForm() throws Exception {
        try (UposFptStandIn device = new UposFptStandIn()) {
            AppStartTest.fiscalPrinter("UposFPT260FV", device.getAddress());
            GastroSaleScreenTest.loginDemoCashier(RuntimeEnvironment.getApplication());
            ReceiptEditor invoice = new ReceiptEditor(RuntimeEnvironment.getApplication(), TAppAndroPos.getInstance().getDatabase(),
                    PosDatabase.DocumentType.dtInvoice, TAppAndroPos.getLoyaltySessions());
            invoice.addItemByCode("5900000000017");
            invoice.setCustomerId(InvoiceTest.saveBuyer());
            invoice.acceptReceipt(null);
            // "C" + the invoice number, "Ra" + the payment form ("-": nothing paid yet), the bread in its 5 % slot
            List<String> frames = device.getFrames();
            assertTrue(frames.toString(), frames.contains("C" + invoice.getReceipt().getLabel()));
            assertTrue(frames.toString(), frames.contains("Ra-"));
            assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.startsWith("DChleb") && f.endsWith("|C")));
        }
    }

    @Test
    public void aShamalReceiptIsPrintedAndClosed() throws Exception {
        try (FasyShamalStandIn device = new FasyShamalStandIn()) {
            AppStartTest.fiscalPrinter("FasyShamal100", device.getAddress());
            screen = GastroSaleScreenTest.openSale();
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");

            // the bread's line, then the receipt's close with its total (a limit of 0 cancelled it at the line)
            List<String> frames = device.getFrames();
            int line = -1, close = -1;
            for (int i = 0; i < frames.size(); i++) {
                if (frames.get(i).startsWith("%c") && frames.get(i).contains("\rChleb")) line = i;
                if (frames.get(i).startsWith("%f") && frames.get(i).contains("\r4.50\r")) close = i;
            }
            assertTrue(frames.toString(), line >= 0 && close > line);
        }
    }

    @Test
    public void aReceiptLineCarriesThePrintersLetterForItsRate() throws Exception {
        try (PosnetThermalStandIn device = new PosnetThermalStandIn()) {
            AppStartTest.fiscalPrinter("Thermal201", device.getAddress());
            screen = GastroSaleScreenTest.openSale();
            // the butter and the bread (5 %) by their codes, paid in cash
            SaleEditTest.sell(screen.get(), "5900000000024");
            SaleEditTest.sell(screen.get(), "5900000000017");
            SalePaymentTest.payWith(screen.get(), "Gotówka");

            // the printer's table (its status) holds 5 % in slot C; the line goes with C, not '-'
            List<String> frames = device.getFrames();
            String line = frames.stream().filter(f -> f.startsWith("2$lChleb")).findFirst().orElse(frames.toString());
            assertEquals(line, "C/4.50/4.50/", line.split("\r")[2]);
            // the butter's line read in Mazovia, the Posnet code page ('ł' 0x92), not "Mas?o"
            String butter = frames.stream().filter(f -> f.startsWith("1$lMas")).findFirst().orElse(frames.toString());
            assertTrue(butter, fiscal.text.StringUtils.convert(butter, fiscal.text.StringUtils.Encoding.MAZOVIA,
                    fiscal.text.StringUtils.Encoding.UTF8).startsWith("1$lMasło 200 g\r"));
            assertTrue(frames.toString(), frames.get(frames.size() - 1).startsWith("1;0;0;0$e"));
        }
    }

    @Test
    public void anElzabReceiptIsOpenedSoldPaidAndClosed() throws Exception {
        try (ElzabStandIn device = new ElzabStandIn()) {
            AppStartTest.fiscalPrinter("ElzabOmega14", device.getAddress());
            screen = GastroSaleScreenTest.openSale();
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");

            // open (21), the bread's line (06), its total (07), the cash form (81), close (24)
            List<String> commands = device.getCommands();
            int open = commands.indexOf("21:");
            assertTrue(commands.toString(), open >= 0 && commands.get(open + 1).startsWith("06: Chleb"));
            assertTrue(commands.toString(), commands.get(open + 2).startsWith("07:") && commands.get(open + 3).contains("GOTOWKA"));
            assertEquals(commands.toString(), "24:", commands.get(open + 4));
        }
    }

    @Test
    public void theSettingsPrinterListOffersTheFactorysModels() throws Exception {
        TAppAndroPos app = AppStartTest.startModules();
        android.preference.ListPreference type = (android.preference.ListPreference) pl.com.galnolix.android.andropos.activities
                .FragmentPreferencesTest.openPage(app, "devices").findPreference("FiscalPrinter/DeviceType");
        List<CharSequence> models = java.util.Arrays.asList(type.getEntryValues());
        // each device family's models (the dot-matrix printer is app.printer2's), each one a model the factory makes
        assertTrue(models.toString(), models.containsAll(java.util.Arrays.asList("Thermal201", "AldelinK17", "Combo101",
                "FasyShamal100", "UposFPT260FV", "FiscalPrinterEscPos")));
        for (CharSequence model : models)
            if (!"MatrixPrinter40".contentEquals(model))
                fiscal.printer2.PrinterFactory.createPrinter(model.toString(), app.getPrefs("FiscalPrinter"), app.getPrefs("FiscalPrinter"),
                        app.getLogger(), null, false, null, false, null, false, null);
    }

    @Test
    public void theConsolePrinterPrintsTheReceiptSold() throws Exception {
        app.ui.AppContext.getSettings().writeString("FiscalPrinter", "DeviceType", "SpoofTestFiscalPrinter");
        app.ui.AppContext.getSettings().flush();
        screen = GastroSaleScreenTest.openSale();
        SpoofPrinterOutput printed = new SpoofPrinterOutput();
        printed.capture();
        try {
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Gotówka");
        } finally {
            printed.release();
        }
        assertEquals("SpoofFiscalPrinter2", ((fiscal.printer2.LockedFiscalPrinter) TAppAndroPos.getInstance().getFiscalPrinter())
                .getDelegate().getClass().getSimpleName());
        assertTrue(printed.text(), printed.text().contains("[RECEIPT ITEM] ProductName: Chleb pszenny")
                && printed.text().contains("[RECEIPT END]"));
    }
}
