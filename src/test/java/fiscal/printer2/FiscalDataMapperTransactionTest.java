package fiscal.printer2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.tlv.CardPaymentData;
import app.tlv.PaymentTerminal;
import decimal.Amounts;
import decimal.Decimal;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import stubs.fiscal.ComboStandIn;
import stubs.fiscal.ElzabStxStandIn;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * A card transaction sent to a shared printer (RemoteFiscalPrinter -> FiscalCommandHandler) is
 * packed under the protocol's wire names and read back into CardPaymentData: every field must come
 * back under the getter it was packed from (a setter paired with the wrong wire name would move the
 * value to another line of the card slip).
 */
public class FiscalDataMapperTransactionTest {

    /**
     * Turns a text amount such as "4.0981" into the Decimal the setters take.
     */
    private static Decimal dec(String v) {
        return Amounts.parse(v);
    }

    /**
     * Compares two amounts by value: the assertion passes only when compareTo2 returns 0, and the
     * failure message shows both amounts through the "0.00" pattern.
     */
    private static void assertSame(Decimal expected, Decimal actual) {
        assertEquals(expected.format("0.00") + " != " + actual.format("0.00"), 0, expected.compareTo2(actual));
    }

    /**
     * Each field gets a value that no other field has. If packTransaction and parseTransaction
     * paired a field with another field's wire name, the value would land under a different getter
     * and the matching assertion would fail.
     */
    @Test
    public void transactionComesBackUnderTheSameGetters() {
        CardPaymentData sent = new CardPaymentData();
        sent.setTransactionKind("S");
        // Two different instants, so swapped dates would not compare equal.
        sent.setTransactionDate(new Date(1700000000000L));
        sent.setDateTime(new Date(1800000000000L));
        sent.setRrn("TID00001");
        sent.setCardholderName("MID000000000001");
        sent.setSequenceNumber(11);
        sent.setStatusCode(12);
        sent.setResponseCode(13);
        sent.setBatchNumber("VISA");
        sent.setCardScheme("CC");
        sent.setTerminalId("C");
        sent.setExpiryDate("************1234");
        sent.setAttempts(2500);
        sent.setPrintLine("PIN");
        sent.setOperatorId("A12345");
        sent.setMerchantId("S");
        sent.setFirstLine("ZAAKCEPTOWANO");
        sent.setAuthCode("00");
        sent.setTransactionType(3);
        sent.setServiceFee(14);
        sent.setCustomerCopyText("KASJER 1");
        sent.setTotalAmount(dec("1.50"));
        sent.setBalance(dec("6.10"));
        sent.setAmount(dec("4.0981"));
        sent.setAid("EUR");
        sent.setCashback(dec("0.12"));
        sent.setReceiptNumber("3.00");
        sent.setApplicationLabel("marza");
        sent.setCardType("DCC");
        sent.setReceiptFooter("oswiadczenie");
        sent.setStatusText("A0000000031010");
        sent.setTerminalSerial("TC01");
        sent.setErrorText("ATC02");
        sent.setCurrency("AAC03");
        sent.setMaskedPan("ARQC04");
        sent.setIssuerName("REF05");
        sent.setAcquirerName("USLUGA");
        sent.setSecondLine("MARKETING");
        sent.setStan("AUTH06");
        // Takes the enum constant at index 1 by position, so the enum needs at least two
        // constants.
        sent.setCardholderVerification(PaymentTerminal.TransactionData.CardholderVerification.values()[1]);
        // Device settings parsed from an empty MapStruct, so they hold whatever parseShopSettings
        // gives for absent fields.
        sent.setDevice(FiscalDataMapper.parseShopSettings(new MapStruct()));

        // The whole round trip: pack to the wire struct, then parse back into a new
        // TransactionData that is compared getter by getter below.
        PaymentTerminal.TransactionData got = FiscalDataMapper.parseTransaction(FiscalDataMapper.packTransaction(sent, false));

        assertEquals(sent.getLanguage(), got.getLanguage());
        // Dates are compared as millisecond instants through getTimeInMillis, not as objects.
        assertEquals(sent.getTransactionDate().getTimeInMillis(), got.getTransactionDate().getTimeInMillis());
        assertEquals(sent.getDateTime().getTimeInMillis(), got.getDateTime().getTimeInMillis());
        assertEquals(sent.getReferenceNumber(), got.getReferenceNumber());
        assertEquals(sent.getCardholderName(), got.getCardholderName());
        assertEquals(sent.getSequenceNumber(), got.getSequenceNumber());
        assertEquals(sent.getStatusCode(), got.getStatusCode());
        assertEquals(sent.getOperationCode(), got.getOperationCode());
        assertEquals(sent.getPaymentScheme(), got.getPaymentScheme());
        assertEquals(sent.getCardBrand(), got.getCardBrand());
        assertEquals(sent.getTerminalId(), got.getTerminalId());
        assertEquals(sent.getCardExpiry(), got.getCardExpiry());
        assertEquals(sent.getReceiptCopies(), got.getReceiptCopies());
        assertEquals(sent.getAuthorizationMethod(), got.getAuthorizationMethod());
        assertEquals(sent.getOperator(), got.getOperator());
        assertEquals(sent.getDescription(), got.getDescription());
        assertEquals(sent.getMerchantName(), got.getMerchantName());
        assertEquals(sent.getAuthorizationCode(), got.getAuthorizationCode());
        assertEquals(sent.getTimeoutSeconds(), got.getTimeoutSeconds());
        assertEquals(sent.getRetryCount(), got.getRetryCount());
        assertEquals(sent.getMessage(), got.getMessage());
        // Amounts go through the local value comparison, not JUnit's reference check.
        assertSame(sent.getDccAmount(), got.getDccAmount());
        assertSame(sent.getTip(), got.getTip());
        assertSame(sent.getAmount(), got.getAmount());
        assertEquals(sent.getAid(), got.getAid());
        assertSame(sent.getCashback(), got.getCashback());
        assertEquals(sent.getReceiptNumber(), got.getReceiptNumber());
        assertEquals(sent.getTvr(), got.getTvr());
        assertEquals(sent.getCardName(), got.getCardName());
        assertEquals(sent.getSignature(), got.getSignature());
        assertEquals(sent.getAtc(), got.getAtc());
        assertEquals(sent.getResponseCode(), got.getResponseCode());
        assertEquals(sent.getErrorMessage(), got.getErrorMessage());
        assertEquals(sent.getCurrencyName(), got.getCurrencyName());
        assertEquals(sent.getCardNumberMasked(), got.getCardNumberMasked());
        assertEquals(sent.getIssuer(), got.getIssuer());
        assertEquals(sent.getProcessorName(), got.getProcessorName());
        assertEquals(sent.getMerchantAddress(), got.getMerchantAddress());
        assertEquals(sent.getInvoiceNumber(), got.getInvoiceNumber());
        assertEquals(sent.getVerificationMethod(), got.getVerificationMethod());
    }

    /**
     * A card slip as the shared printer receives it (its wire names PosNumber, PosCashierName,
     * TransNumber, PosTransNumber, TermIdent): each driver prints every field under its own label,
     * on the plain slip and on the DCC one (an amount in the card's currency and its rate).
     */
    @Test
    public void cardSlipsPrintEachWireFieldUnderItsLabel() throws Exception {
        // Only the fields that reach the slip's labelled lines are set, each to a value the
        // assertions below look for: 3, KASJER 1, 11, 14 and TID00001.
        CardPaymentData sent = new CardPaymentData();
        sent.setTransactionKind("S");
        sent.setAmount(dec("12.30"));
        sent.setTransactionType(3);
        sent.setCustomerCopyText("KASJER 1");
        sent.setSequenceNumber(11);
        sent.setServiceFee(14);
        sent.setRrn("TID00001");
        sent.setDevice(FiscalDataMapper.parseShopSettings(new MapStruct()));
        // The slip is printed from what came back through the mapper, so the drivers read the
        // fields as the shared printer receives them.
        PaymentTerminal.TransactionData slip = FiscalDataMapper.parseTransaction(FiscalDataMapper.packTransaction(sent, false));

        // K17 frames keep their trailing \r because the list form of lineWith does not trim. The
        // register number and the cashier share one padded line.
        List<String> k17 = printOn("AldelinK17", slip);
        assertTrue(k17.toString(), lineWith(k17, "Kasjer").contains("Kasa 3                 Kasjer KASJER 1\r"));
        assertTrue(k17.toString(), lineWith(k17, "Nr transakcji").contains(" 11\r"));
        assertTrue(k17.toString(), lineWith(k17, "Nr rachunku").contains(" 14\r"));
        // Elzab STX lines are checked by their endings, so only the value's place after the label
        // matters, not the padding.
        List<String> stx = printOn("ElzabSTX", slip);
        assertTrue(stx.toString(), lineWith(stx, "000Kasa:").endsWith(" 3"));
        assertTrue(stx.toString(), lineWith(stx, "000Kasjer:").endsWith(" KASJER 1"));
        assertTrue(stx.toString(), lineWith(stx, "Nr rachunku:").endsWith(" 14"));
        assertTrue(stx.toString(), lineWith(stx, " TID00001").endsWith(" TID00001"));
        // On Combo each value is followed by " fn200" on its command, hence the use of contains
        // rather than endsWith.
        List<String> combo = printOn("ComboHD_a", slip);
        assertTrue(combo.toString(), lineWith(combo, "Kasjer:").contains("Kasa: 3               Kasjer: KASJER 1 "));
        assertTrue(combo.toString(), lineWith(combo, "Nr transakcji:").contains(" 11 fn200"));
        assertTrue(combo.toString(), lineWith(combo, "Nr rachunku:").contains(" 14 fn200"));

        // Setting the two extra amounts on the same transaction and packing it again gives the DCC
        // slip, whose header uses English labels.
        sent.setTotalAmount(dec("3.00"));
        sent.setBalance(dec("4.10"));
        PaymentTerminal.TransactionData dcc = FiscalDataMapper.parseTransaction(FiscalDataMapper.packTransaction(sent, false));
        // Only these two models' DCC headers are checked.
        for (String model : new String[] { "ElzabSTX", "ComboHD_a" }) {
            List<String> header = printOn(model, dcc);
            assertTrue(header.toString(), lineWith(header, "POS ID:").contains(" 3"));
            assertTrue(header.toString(), lineWith(header, "Cashier:").contains(" KASJER 1"));
            assertTrue(header.toString(), lineWith(header, "Slip number:").contains(" 14"));
            assertTrue(header.toString(), lineWith(header, "Tran. number:").contains(" 11"));
            assertTrue(header.toString(), lineWith(header, " TID00001").contains(" TID00001"));
        }
    }

    /**
     * A printer error on the shared printer comes back to the point of sale with its own kind
     * (packException writes it as "Type", rethrowRemoteException reads it back).
     */
    @Test
    public void aPrinterErrorComesBackWithItsOwnKind() {
        // Runs once for each ErrorCode value, so a new code is covered without changing the test.
        for (PrinterException.ErrorCode code : PrinterException.ErrorCode.values()) {
            MapStruct reply = new MapStruct();
            reply.putBoolean("Result", Boolean.FALSE);
            reply.putStruct("Exception", FiscalDataMapper.packException(
                    new PrinterException("blad", new ErrorDetails(code, 7, "opis"), new Exception("przyczyna"))));
            // rethrowRemoteException must throw for a reply with Result false. Returning normally
            // reaches fail, and any exception other than PrinterException propagates and also
            // fails the test.
            try {
                FiscalDataMapper.rethrowRemoteException(reply);
                fail("the error must be thrown again");
            } catch (PrinterException got) {
                // Only the code is checked; the message, the number 7, the text and the cause are
                // not.
                assertEquals(code, got.getInfo().getCode());
            }
        }
    }

    /**
     * A cashier's shift report sent to the shared printer (PrintCustomReport, packShiftReport's wire
     * names) is printed by the server's printer with the counts of receipts and invoices with
     * discounts it carries, and keeps cash-in and cash-out groups apart.
     */
    @Test
    public void aShiftReportSentToTheSharedPrinterKeepsEachFieldUnderItsName() throws Exception {
        // Every name the shift report carries gets a neutral value: strings "1", amounts zero,
        // counts 0 and an empty PaymentInfo table. That way only the counts set below and the two
        // groups stand out.
        MapStruct shift = new MapStruct();
        for (String name : new String[] { "OperatorName", "OperatorFirstName", "OperatorFamilyName", "EcrNumber" })
            shift.putString(name, "1");
        shift.putDate("ShiftBeginTime", new Date(1700000000000L));
        shift.putDate("ShiftEndTime", new Date(1700003600000L));
        for (String name : new String[] { "TotalIncome", "TotalOutcome", "TotalCashIn", "TotalCashOut", "TotalCash",
                "TotalCashInForBill", "TotalChange", "TotalDeposit", "TotalDepositReturned", "TotalKaucjaDRS",
                "TotalKaucjaDRSReturned", "TotalKaucjaDRSCount", "TotalKaucjaDRSReturnedCount", "WartKuponowKaucyjnych",
                "TotalPrepaid", "TotalBill", "TotalSale", "TotalDiscountRazem", "TotalDiscountParagony",
                "TotalDiscountFaktury", "TotalPercentDiscount", "TotalValueDiscount" })
            shift.putDecimal(name, BigDecimal.ZERO);
        for (String name : new String[] { "TotalCanceledReceiptCount", "TotalStornoCount", "IleKuponowKaucyjnych",
                "TotalPrepaidCount", "TotalBillCount" })
            shift.putInteger(name, 0);
        shift.putTable("PaymentInfo", new ArrayTable(Struct.FieldType.STRUCT));
        // 7 receipts, of which 2 had discounts, plus 1 invoice with discounts; the printout must
        // show 2 and 1 on the lines of their getters.
        shift.putInteger("TotalReceiptCount", 7);
        shift.putInteger("ReceiptWithDiscountCount", 2);
        shift.putInteger("FakturyWithDiscountCount", 1);
        // One cash-in group with id 1 and value 50.00, and one cash-out group with id 2 and value
        // 20.00, so swapped tables would show id 2 under cash-in.
        shift.putTable("CashInByExtType", FiscalDataMapper.packExtTypeGroups(new FiscalPrinter.Group[] { new PaymentSummary(1, 3, dec("50.00")) }));
        shift.putTable("CashOutByExtType", FiscalDataMapper.packExtTypeGroups(new FiscalPrinter.Group[] { new PaymentSummary(2, 1, dec("20.00")) }));
        // The packet has the shape the handler executes: the function name and its parameters
        // struct.
        MapStruct packet = new MapStruct();
        packet.putString("Function", "PrintCustomReport");
        packet.putStruct("Params", shift);

        // the server's (spoof) printer prints on standard output
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer around the call and restored in finally, so a
        // failing execute does not leave later output going into the buffer.
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        Struct reply;
        try {
            // The callback only hands over the packet through getResult; onResult does nothing,
            // and the reply returned by execute is what gets checked.
            reply = PrinterFactory.wrapPrinter(SpoofFiscalPrinterTest.spoofPrinter()).execute(new ResultProducer.Callback() {
                @Override public void onResult(String what, boolean success) { }
                @Override public Struct getResult() { return packet; }
            });
        } finally {
            System.setOut(out);
        }
        assertTrue(reply.getBoolean("Result"));
        String text = printed.toString("UTF-8");
        // The spoof printer's lines are found by the getter name they contain, and the value is
        // taken from the line's end.
        assertTrue(text, lineWith(text, "getReceiptWithDiscountCount()").endsWith(" 2"));
        assertTrue(text, lineWith(text, "getFakturyWithDiscountCount()").endsWith(" 1"));

        // The same struct is parsed straight into a report, to check that the groups land under
        // cash-in and cash-out with their id and value.
        FiscalPrinter.CashStatusReport report = FiscalDataMapper.parseShift(shift);
        assertEquals(1, report.getCashInByExtType()[0].getId());
        assertSame(dec("50.00"), report.getCashInByExtType()[0].getValue());
        assertEquals(2, report.getCashOutByExtType()[0].getId());
    }

    /**
     * Splits on \R, which matches any line break including \r\n and a lone \r. It returns the
     * first matching line trimmed, or an empty string when none matches, so the caller's assertion
     * fails with the printed text as its message.
     */
    private static String lineWith(String text, String label) {
        for (String line : text.split("\\R"))
            if (line.contains(label))
                return line.trim();
        return "";
    }

    private static List<String> printOn(String model, PaymentTerminal.TransactionData slip) throws Exception {
        if (model.equals("ElzabSTX")) {
            try (ElzabStxStandIn device = new ElzabStxStandIn()) {
                printSummary(model, device.getAddress(), slip);
                return device.getFrames();
            }
        }
        if (model.equals("ComboHD_a")) {
            try (ComboStandIn device = new ComboStandIn()) {
                printSummary(model, device.getAddress(), slip);
                return device.getCommands();
            }
        }
        try (PosnetThermalStandIn device = new PosnetThermalStandIn(true)) {
            printSummary(model, device.getAddress(), slip);
            return device.getFrames();
        }
    }

    private static void printSummary(String model, String address, PaymentTerminal.TransactionData slip) throws Exception {
        FiscalPrinter printer = PosnetThermalDriverTest.open(model, address);
        printer.printSummary(slip, false);
        printer.closeConnection();
    }

    /**
     * Returns the first frame that contains the text, untouched and with its line ending, or an
     * empty string.
     */
    private static String lineWith(List<String> frames, String text) {
        return frames.stream().filter(f -> f.contains(text)).findFirst().orElse("");
    }
}
