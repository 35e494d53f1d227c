/*
 * Opens real drivers by model name through PosnetThermalDriverTest.open against a local device
 * object, runs a sale, invoice or report the way the sale path does, and then checks the raw
 * frames or commands that device recorded. Each test creates its own device in a
 * try-with-resources block so the device closes even when an assertion fails, and reads the
 * recorded frames only after the driver's connection has been closed. The sale helpers build the
 * receipt and its payment summary. emptyOf builds reflective proxies that give fixed invoice
 * totals for PrinterModel and empty defaults for everything else.
 */
package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import decimal.Amounts;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import stubs.fiscal.ComboStandIn;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The values the device stand-ins receive from the drivers (amounts, prices, totals), each test
 * for one mended fault: the printer made by PrinterFactory from the model name and the Port
 * setting "host;port", as the sale path calls it.
 */
public class DeviceResultsTest {

    /**
     * One cashier serves every receipt, report and invoice in these tests, so the cashier text
     * seen in frames is the same in all of them.
     */
    private final FiscalPrinter.Cashier cashier = new OperatorData("jan", "Jan", "Kowalski", "1", "");

    /** 2 x Chleb at 3.50 with 10 % off (6.30, the receipt's total), paid in cash. */
    private void sellDiscountedBread(FiscalPrinter printer) throws Exception {
        FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
        // Discount(1, TEN) takes 10 % off the line: 2 x 3.50 = 7.00, less 0.70, gives 6.30.
        printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(1, BigDecimal.TEN), null, "", false);
        // Cash equals the total (6.30), so no other payment form appears in the close.
        SaleSummary paid = new SaleSummary();
        paid.setCash(new BigDecimal("6.30"));
        paid.setCurrencyCode("PLN");
        paid.setTotal(new BigDecimal("6.30"));
        // The receipt-level discount is zero, so the only reduction is the 0.70 given on the line.
        printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("6.30")), new Discount(0, BigDecimal.ZERO),
                new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);
        // The connection closes here, so the caller can read the device's frames once the session
        // has ended.
        printer.closeConnection();
    }

    @Test
    public void aPosnetLineGoesWithItsDiscountedValueAndTheCloseAgrees() throws Exception {
        try (PosnetThermalStandIn device = new PosnetThermalStandIn()) {
            sellDiscountedBread(PosnetThermalDriverTest.open("Thermal201", device.getAddress()));

            List<String> frames = device.getFrames();
            // If no sale-line frame is found, the whole frame list becomes the value, so a failure
            // message shows everything that was sent.
            String line = frames.stream().filter(f -> f.startsWith("1$lChleb")).findFirst().orElse(frames.toString());
            // The third CR-separated field holds rate/price/value: 3.15 is 3.50 less 10 %, and
            // 6.30 is 2 x 3.15.
            assertEquals(line, "A/3.15/6.30/", line.split("\r")[2]);
            // The close is the last frame and ends with the total twice, 6.30/6.30/.
            assertTrue(frames.toString(), frames.get(frames.size() - 1).endsWith("\r6.30/6.30/"));
        }
    }

    @Test
    public void theDiscountGivenOnAPosnetReceiptsLinesIsPrintedUnderIt() throws Exception {
        try (PosnetThermalStandIn device = new PosnetThermalStandIn()) {
            sellDiscountedBread(PosnetThermalDriverTest.open("Thermal201", device.getAddress()));

            // "UDZIELONO RABATU" and the 0.70 taken off the line, before the lines under the receipt end
            List<String> frames = device.getFrames();
            // indexOf gives -1 when the frame is absent, so the check given > 0 below covers
            // absence and also guarantees a frame before it.
            int given = frames.indexOf("20;17$z0.70\r");
            // The label frame must come directly before the amount frame.
            assertTrue(frames.toString(), given > 0 && frames.get(given - 1).startsWith("20;24$zUDZIELONO RABATU"));
            // The amount must come before "28;0$z", the frame that ends the lines under the
            // receipt.
            assertTrue(frames.toString(), given < frames.indexOf("28;0$z"));
        }
    }

    @Test
    public void aPosnetReceiptClosesWithItsRegisterNumber() throws Exception {
        try (PosnetThermalStandIn device = new PosnetThermalStandIn()) {
            sellDiscountedBread(PosnetThermalDriverTest.open("Thermal201", device.getAddress()));

            List<String> frames = device.getFrames();
            String close = frames.get(frames.size() - 1);
            assertTrue(close, close.startsWith("1;0;0;0$e001\r"));
        }
    }

    @Test
    public void aPosnetDailyTotalGoesAsItsGrossAndItsVat() throws Exception {
        try (PosnetThermalStandIn device = new PosnetThermalStandIn()) {
            sellDiscountedBread(PosnetThermalDriverTest.open("Thermal201", device.getAddress()));
            // A second connection on the same device, opened after the sale's connection closed,
            // reads the stored totals.
            FiscalPrinter printer = PosnetThermalDriverTest.open("Thermal201", device.getAddress());
            FiscalPrinter.Payment2 rateA = printer.getFiscalReport(4).getTotalizers()[0];
            printer.closeConnection();

            // 6.30 sold at 23 %: gross 6.30, of which VAT 1.18
            assertEquals(0, Amounts.fromDecimal(new BigDecimal("6.30")).compareTo2(rateA.getGross()));
            assertEquals(0, Amounts.fromDecimal(new BigDecimal("1.18")).compareTo2(rateA.getTax()));
        }
    }

    @Test
    public void aK17ReceiptsPackagesGoAsSoldAndReturnedAndCountInItsClose() throws Exception {
        // The true flag is passed only for AldelinK17, as in the loop below.
        try (PosnetThermalStandIn device = new PosnetThermalStandIn(true)) {
            FiscalPrinter printer = PosnetThermalDriverTest.open("AldelinK17", device.getAddress());
            // 2 x Chleb at 3.50, 2 bottles sold and 1 returned at 0.50: 7.00 + 1.00 - 0.50
            FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
            printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                    Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", false);
            printer.printRecPackage(receipt, "Butelka", Amounts.fromInt(2), Amounts.fromDecimal(new BigDecimal("0.50")),
                    new Discount(0, BigDecimal.ZERO));
            // A negative quantity, -1, enters the bottle as returned rather than sold.
            printer.printRecPackage(receipt, "Butelka", Amounts.fromInt(-1), Amounts.fromDecimal(new BigDecimal("0.50")),
                    new Discount(0, BigDecimal.ZERO));
            SaleSummary paid = new SaleSummary();
            paid.setCash(new BigDecimal("7.50"));
            paid.setCurrencyCode("PLN");
            paid.setTotal(new BigDecimal("7.50"));
            printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.50")), new Discount(0, BigDecimal.ZERO),
                    new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);
            printer.closeConnection();

            List<String> frames = device.getFrames();
            // Sold and returned packages each get their own "$d" frame, with prefixes 6 and 10.
            assertTrue(frames.toString(), frames.contains("6$d1.00/1\r2.00\r"));
            assertTrue(frames.toString(), frames.contains("10$d0.50/2\r1.00\r"));
            String close = frames.get(frames.size() - 1);
            // The close carries 7.00 of goods and a total of 7.50 = 7.00 + 1.00 sold - 0.50
            // returned.
            assertTrue(close, close.contains("\r7.00/7.50/"));
        }
    }

    @Test
    public void theNextReceiptsPackagesAreNumberedFromOne() throws Exception {
        for (String model : new String[] { "AldelinK17", "InnovaMarket492" }) {
            // Only the K17 model gets a device built with the true flag.
            try (PosnetThermalStandIn device = new PosnetThermalStandIn(model.equals("AldelinK17"))) {
                FiscalPrinter printer = PosnetThermalDriverTest.open(model, device.getAddress());
                // two receipts in one session, each a bottle sold at 0.50 with 1 x Chleb at 3.50
                for (String number : new String[] { "S-7", "S-8" }) {
                    FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", number, true, null, null, "12");
                    printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(1),
                            Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", false);
                    printer.printRecPackage(receipt, "Butelka", Amounts.fromInt(1), Amounts.fromDecimal(new BigDecimal("0.50")),
                            new Discount(0, BigDecimal.ZERO));
                    SaleSummary paid = new SaleSummary();
                    paid.setCash(new BigDecimal("4.00"));
                    paid.setCurrencyCode("PLN");
                    paid.setTotal(new BigDecimal("4.00"));
                    printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("4.00")), new Discount(0, BigDecimal.ZERO),
                            new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);
                }
                printer.closeConnection();

                List<String> packages = new ArrayList<>();
                // Package frames start with "6$d" or "6;1$d", depending on the model.
                for (String frame : device.getFrames())
                    if (frame.startsWith("6$d") || frame.startsWith("6;1$d"))
                        packages.add(frame);
                // Exactly one package frame per receipt, and both frames are identical, so the
                // second receipt's numbering starts over.
                assertEquals(model + ": " + packages, 2, packages.size());
                assertEquals(model, packages.get(0), packages.get(1));
            }
        }
    }

    /** 2 x Chleb at 3.50 paid 4.00 in cash, 2.00 by card, 0.40 by transfer, 0.30 in another form, 0.30 by credit card. */
    private List<String> sellForManyForms(String model) throws Exception {
        // The forms add up to the 7.00 total: 4.00 + 2.00 + 0.40 + 0.30 + 0.30.
        SaleSummary paid = new SaleSummary();
        paid.setCash(new BigDecimal("4.00"));
        paid.setCard(new BigDecimal("2.00"));
        paid.setCardDescription(new FiscalPrinter.NamedAmount[] { new ReceiptItem("Visa", new BigDecimal("2.00"), new BigDecimal("2.00")) });
        paid.setMoneyTransfer(new BigDecimal("0.40"));
        paid.setResidual(new BigDecimal("0.30"));
        paid.setCredit(new BigDecimal("0.30"));
        paid.setCreditCardCode("Amex");
        return sellBreadPaid(model, paid);
    }

    /** 2 x Chleb at 3.50 (7.00 in PLN) paid as given, on the model's printer; the frames it received. */
    private List<String> sellBreadPaid(String model, SaleSummary paid) throws Exception {
        // Each call uses a fresh device, so the returned list holds only this sale's frames.
        try (PosnetThermalStandIn device = new PosnetThermalStandIn()) {
            FiscalPrinter printer = PosnetThermalDriverTest.open(model, device.getAddress());
            FiscalPrinter.Receipt receipt = printer.beginTransaction(cashier, "1", "S-7", true, null, null, "12");
            printer.printItem(receipt, "Chleb", "szt", new SignedAmount(new BigDecimal("23"), false), Amounts.fromInt(2),
                    Amounts.fromDecimal(new BigDecimal("3.50")), new Discount(0, BigDecimal.ZERO), null, "", false);
            // Currency and total are set here, overriding whatever the caller set, so callers
            // supply only the payment amounts.
            paid.setCurrencyCode("PLN");
            paid.setTotal(new BigDecimal("7.00"));
            printer.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), new Discount(0, BigDecimal.ZERO),
                    new FiscalPrinter.SaleItem[] { paid }, new FiscalPrinter.AdditionalInfo[0]);
            printer.closeConnection();
            return device.getFrames();
        }
    }

    @Test
    public void eachPaymentFormsLineCarriesItsOwnName() throws Exception {
        // the cash and transfer names end like the others, and the other form's empty name keeps its place
        List<String> frames = sellForManyForms("NovitusDelio300SP05");
        // Form 0 is cash, 1 card, 4 transfer and the other form, and 5 credit card; the card line
        // carries its description in lower case.
        assertTrue(frames.toString(), frames.contains("1;0$b4.00/Gotowka\r"));
        assertTrue(frames.toString(), frames.contains("1;1$b2.00/visa\r"));
        assertTrue(frames.toString(), frames.contains("1;4$b0.40/Przelew\r"));
        // The other form shares number 4 with transfer, but its name field is empty and still ends
        // with CR.
        assertTrue(frames.toString(), frames.contains("1;4$b0.30/\r"));
        assertTrue(frames.toString(), frames.contains("1;5$b0.30/Amex\r"));

        // Andros100 is checked only for the other-form and credit-card lines.
        frames = sellForManyForms("Andros100");
        assertTrue(frames.toString(), frames.contains("1;4$b0.30/\r"));
        assertTrue(frames.toString(), frames.contains("1;5$b0.30/Amex\r"));
    }

    @Test
    public void aChequeGoesAsTheChequeFormAndCashAsNoForm() throws Exception {
        // 2 x Chleb at 3.50 paid 6.60 in cash and 0.40 by cheque no. C-12
        for (String model : new String[] { "Andros100", "InnovaMarket492" }) {
            SaleSummary paid = new SaleSummary();
            // 6.60 cash + 0.40 cheque = 7.00, the sale's total.
            paid.setCash(new BigDecimal("6.60"));
            paid.setCheck(new BigDecimal("0.40"));
            paid.setCheckNumber("C-12");
            List<String> frames = sellBreadPaid(model, paid);

            // form 2 (cheque) named by its number; cash is what is left, not a form of its own
            assertTrue(model + frames, frames.stream().anyMatch(f -> f.contains("C-12") && f.contains("0.40/")));
            // No frame carries 6.60, so cash is never sent with its own amount.
            assertTrue(model + frames, frames.stream().noneMatch(f -> f.contains("6.60/")));
        }
    }

    /** An invoice of 10.00 net, 2.30 VAT, 12.30 gross with a 1.50 markup (-1.50 discount), without packages; every other member empty. */
    private static PrinterModel invoiceOf1230() {
        // The invoice is a dynamic proxy over the PrinterModel interface, not a built object.
        return (PrinterModel) emptyOf(PrinterModel.class);
    }

    private static Object emptyOf(Class<?> type) {
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            // Only methods declared on PrinterModel itself get the invoice figures; inherited
            // methods fall through to the defaults by return type.
            if (method.getDeclaringClass() == PrinterModel.class) {
                switch (method.getName()) {
                    case "getVatTotalNetto": return Amounts.fromDecimal(new BigDecimal("10.00"));
                    case "getVatTotalVat": return Amounts.fromDecimal(new BigDecimal("2.30"));
                    // Gross and total are both 12.30 = 10.00 net + 2.30 VAT.
                    case "getVatTotalBrutto": case "getTotal": return Amounts.fromDecimal(new BigDecimal("12.30"));
                    // The deposit of -1.50 is the markup that the invoice later prints under
                    // "Narzut:".
                    case "getDeposit": return Amounts.fromDecimal(new BigDecimal("-1.50"));
                    default: break;
                }
            }
            // Defaults depend on the return type: zero amount, empty string, new empty list, empty
            // array, false, 0.
            Class<?> result = method.getReturnType();
            if (result == decimal.Decimal.class) return Amounts.ZERO;
            if (result == String.class) return "";
            if (result == List.class) return new java.util.ArrayList<>();
            if (result.isArray()) return java.lang.reflect.Array.newInstance(result.getComponentType(), 0);
            if (result == boolean.class) return false;
            if (result == int.class) return 0;
            // Interface return types get another empty proxy, so chained getters return objects
            // instead of null; any other class gives null.
            if (result.isInterface()) return emptyOf(result);
            return null;
        });
    }

    @Test
    public void anSdf64InvoicesTotalsGoAsNetVatAndGrossAndItsMarkupAsItsAmount() throws Exception {
        try (PosnetThermalStandIn device = PosnetThermalStandIn.withOptionalChecksum()) {
            FiscalPrinter printer = PosnetThermalDriverTest.open("NovitusSDF64", device.getAddress());
            printer.print(invoiceOf1230(), new FiscalPrinter.SaleItem[0], "Faktura VAT", 0);
            printer.closeConnection();

            List<String> frames = device.getFrames();
            // (?s) lets . match the CR and LF inside the frame; the amounts may be separated by
            // any number of spaces, and trailing whitespace is allowed.
            assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.matches("(?s).*\\$w +10\\.00 +2\\.30 +12\\.30\\s*")));
        }
        // the invoice document printed after a receipt (queryStatus): the same totals, and the markup's amount
        try (PosnetThermalStandIn device = PosnetThermalStandIn.withOptionalChecksum()) {
            FiscalPrinter printer = PosnetThermalDriverTest.open("NovitusSDF64", device.getAddress());
            // The invoice also goes through queryStatus with true, which adds the markup line to
            // the same totals line.
            printer.queryStatus(invoiceOf1230(), new FiscalPrinter.SaleItem[0], true);
            printer.closeConnection();

            List<String> frames = device.getFrames();
            assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.matches("(?s).*\\$w +10\\.00 +2\\.30 +12\\.30\\s*")));
            assertTrue(frames.toString(), frames.stream().anyMatch(f -> f.matches("(?s).*\\$wNarzut: +-1\\.50\\s*")));
        }
    }

    @Test
    public void aCombo102InvoicePaidByTransferPrintsNoPaidAmount() throws Exception {
        // the invoice's payment form "Przelew 14 dni" (no transfer amount among the payments): no "Zaplacono" line under it
        try (ComboStandIn device = new ComboStandIn()) {
            // This device records the driver's text commands rather than frames.
            FiscalPrinter printer = PosnetThermalDriverTest.open("Combo102_a", device.getAddress());
            SaleSummary paid = new SaleSummary();
            // Only the other form is paid, with no transfer amount, although the invoice names a
            // transfer.
            paid.setResidual(new BigDecimal("7.00"));
            PosnetThermalDriverTest.invoiceBread(printer, cashier, "Przelew 14 dni", paid);
            printer.closeConnection();

            List<String> commands = device.getCommands();
            // Takes the first "trfvcomment" command; the check fails if there is none or if it
            // mentions Zaplacono.
            String comment = commands.stream().filter(c -> c.startsWith("trfvcomment")).findFirst().orElse(null);
            assertTrue(commands.toString(), comment != null && !comment.contains("Zaplacono"));
        }
    }
}
