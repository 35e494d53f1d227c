package fiscal.printer2;

import static org.junit.Assert.assertTrue;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.tlv.CardPaymentData;
import decimal.Amounts;
import java.math.BigDecimal;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.fiscal.ElzabStxStandIn;

/**
 * The Elzab STX family (ElzabStxFiscalPrinter and its codec ReceiptFormatter) against its stand-in
 * over TCP on 127.0.0.1, built by PrinterFactory from the model name "ElzabSTX" and the Port
 * setting "host;port": a non-fiscal printout and a cash-out slip go out as STX frames, one per
 * printout line, each line laid out by the codec (style digits, then the text in 42 columns); so do
 * the invoice view (queryStatus) and the card terminal's DCC slip.
 */
public class ElzabStxDriverTest {

    private ElzabStxStandIn device;
    private FiscalPrinter printer;
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    @Before
    public void connect() throws Exception {
        device = new ElzabStxStandIn();
        printer = PosnetThermalDriverTest.open("ElzabSTX", device.getAddress());
    }

    @After
    public void disconnect() throws Exception {
        printer.closeConnection();
        device.close();
    }

    @Test
    public void printsNonFiscalLinesAsFramesOfTheCodec() throws Exception {
        printer.printNonFiscalItems(null, new PrintLine[] { new PrintLine("Zamowienie 12", true, false, true),
                new PrintLine("Stolik 4", false, false, false) });

        List<String> frames = device.getFrames();
        // bold + centered, then plain: the codec's style digits before the text
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith("101Zamowienie 12")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith("000Stolik 4")));
    }

    @Test
    public void printsTheCashOutSlip() throws Exception {
        FiscalPrinter.Payment cash = PrinterFactory.createSession("GOT", "Gotowka", "PLN", true, Amounts.fromInt(100),
                Amounts.fromInt(100), Amounts.fromInt(100));
        printer.printSale(cashier, "7", "", "", new FiscalPrinter.Payment[] { cash });

        List<String> frames = device.getFrames();
        // label on the left, value right-aligned in the 42-column line
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("000Kasa:") && f.endsWith(" 7")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.endsWith(" 100.00 PLN")));
    }

    /** An invoice as the shared printer's vatInvoice command hands it on (FiscalDataMapper.parseReceipt). */
    static MapStruct invoiceData() {
        MapStruct data = new MapStruct();
        data.putStruct("ShopInfo", new MapStruct());
        data.putStruct("CustomerInfo", new MapStruct());
        for (String table : new String[] { "Payments", "VatInfo", "Items", "PackagesSold", "PackagesReturned" })
            data.putTable(table, new ArrayTable(Struct.FieldType.STRUCT));
        data.putString("DocumentName", "FAKTURA");
        data.putString("DocumentNumber", "12/2026");
        data.putString("PosName", "Kasa 1");
        data.putDecimal("Total", new BigDecimal("7.00"));
        return data;
    }

    @Test
    public void theInvoiceViewNamesTheReceiptsAsItsSystemNumber() throws Exception {
        MapStruct data = invoiceData();
        data.putString("BaseReceiptDocumentNumber", "P/15,P/16");
        data.putString("PhraseText", "Dziekujemy");
        printer.queryStatus(FiscalDataMapper.parseReceipt(data), new FiscalPrinter.SaleItem[0], false);

        List<String> frames = device.getFrames();
        // the receipts the invoice is made to, not another text of the document
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Numer systemowy:") && f.endsWith(" P/15, P/16")));
    }

    @Test
    public void theInvoiceViewSumsItsPackagesUnderTheirLines() throws Exception {
        // 7.00 of goods and a bottle deposit of 0.50: the package block's total is the packages' own
        MapStruct data = invoiceData();
        MapStruct bottle = new MapStruct();
        bottle.putString("ProductName", "Butelka");
        bottle.putDecimal("Quantity", BigDecimal.ONE);
        bottle.putDecimal("Price", new BigDecimal("0.50"));
        bottle.putDecimal("Amount", new BigDecimal("0.50"));
        data.putTable("PackagesSold", new ArrayTable(Struct.FieldType.STRUCT, new Object[] { bottle }));
        data.putDecimal("PackagesSoldAmount", new BigDecimal("0.50"));
        data.putDecimal("TotalPackages", new BigDecimal("0.50"));
        data.putDecimal("TotalWithPackages", new BigDecimal("7.50"));
        printer.queryStatus(FiscalDataMapper.parseReceipt(data), new FiscalPrinter.SaleItem[0], false);

        List<String> frames = device.getFrames();
        int bottleLine = frames.indexOf(frames.stream().filter(f -> f.contains("Butelka")).findFirst().orElse(null));
        assertTrue(frames.toString(), bottleLine >= 0);
        assertTrue(frames.get(bottleLine + 1), frames.get(bottleLine + 1).contains("Razem:") && frames.get(bottleLine + 1).endsWith(" 0.50"));
    }

    @Test
    public void theDccSlipShowsTheRateCommissionAndMarkupOfTheCardCurrency() throws Exception {
        // a card paid in EUR: 4.10 EUR at 4.0981, commission 0.12, mark-up 3.00 % with its text
        CardPaymentData dcc = new CardPaymentData();
        dcc.setTransactionKind("S");
        dcc.setCustomerCopyText("KASJER 1");
        dcc.setTotalAmount(Amounts.fromDecimal(new BigDecimal("3.00")));
        dcc.setBalance(Amounts.fromDecimal(new BigDecimal("4.10")));
        dcc.setAmount(Amounts.fromDecimal(new BigDecimal("4.0981")));
        dcc.setAid("EUR");
        dcc.setCashback(Amounts.fromDecimal(new BigDecimal("0.12")));
        dcc.setReceiptNumber("3.00");
        dcc.setApplicationLabel("Marza");
        dcc.setCurrency("AAC03");
        dcc.setStan("AUTH06");
        dcc.setDevice(FiscalDataMapper.parseShopSettings(new MapStruct()));
        printer.printSummary(dcc, false);

        List<String> frames = device.getFrames();
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Exchange Rate*:") && f.endsWith(" 4.0981 EUR")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Commision:") && f.endsWith(" 0.12")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Marza") && f.endsWith(" 3.00%")));
        assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.contains("Transaction currency:") && f.endsWith(" EUR")));
    }
}
