package fiscal.printer2;

import static org.junit.Assert.assertEquals;

import comm.CommFactory;
import decimal.Amounts;
import java.math.BigDecimal;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The Innova DF1 driver (DocumentPrinterBase, factory name "InnovaDF1"; the DF1_b driver
 * InnovaDF1BPrinter is built on it) against the Posnet-Thermal stand-in over TCP on 127.0.0.1
 * (Port setting "host;port"): a VAT invoice as the sale path begins it (payment form, buyer
 * address and NIP in the "$h" header), its line and its close.
 */
public class InnovaDriverTest {

    private PosnetThermalStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new PosnetThermalStandIn();
        MapPrefs prefs = new MapPrefs();
        prefs.putString("Port", device.getAddress());
        printer = PrinterFactory.createPrinter("InnovaDF1", prefs, prefs, io.printer.connection.Loggers.createConsole(),
                CommFactory.createClient(), false, null, false, null, false, null);
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsAnInvoiceForTheBuyer() throws Exception {
        FiscalPrinter.Address buyer = new FiscalPrinter.Address() {
            @Override public String getCity() { return "Warszawa"; }
            @Override public String getZipCode() { return "00-001"; }
            @Override public String getNip() { return "5250001009"; }
            @Override public String getStreetBuildingApartment() { return "Prosta 1"; }
            @Override public String getName() { return "Firma Sp. z o.o."; }
            @Override public String getNameAbbrev() { return "Firma"; }
        };
        FiscalPrinter.Receipt invoice = printer.beginReceipt(cashier, "1", "7", new app.catalog.CatalogItem(), "Gotowka", "",
                datetime.DateUtils.now(), buyer, null, "", new ReceiptRow(), null);
        printer.printRecord(invoice, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), new String[6], "");
        SaleSummary paid = new SaleSummary();
        paid.setCash(new BigDecimal("7.00"));
        paid.setCurrencyCode("PLN");
        paid.setTotal(new BigDecimal("7.00"));
        printer.endReceipt(invoice, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);

        List<String> frames = device.getFrames();
        assertEquals("0;0;1;0;0;0;0$hGotowka\rFirma Sp. z o.o.\rProsta 1\rWarszawa 00-001\r5250001009\r", frames.get(0));
        assertEquals("1$lChleb\r2\r-/3.50/7.00/", frames.get(1));
        assertEquals("1;0;0;0$e000\r7.00/7.00/", frames.get(2));
        assertEquals(3, frames.size());
    }
}
