/*
 * Printer model built on BasePrinter2. It finishes fiscal receipts by building one escape-prefixed
 * frame from the payments, the discount, the notices and the running totals kept by the base
 * class, then sends the frame and waits for the device. Card-terminal receipts are refused with a
 * PaymentProcessException, and sale and payment prints pass the method chosen by
 * selectPaymentMethod to base-class routines. Capability queries return fixed answers, and cash
 * status printing adds a pause after the base print. finishReceipt clears currentTransaction once
 * the frame has been accepted or when the sale was already completed.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

public class ThermalFiscalPrinter extends BasePrinter2
{
    public ThermalFiscalPrinter(PrefStore settings, PrefStore cache, AppLogger logger, CommPort port)
    {
        super(settings, cache, logger, port);
    }

    /**
     * Capability queries in this class return constants: no colour, no barcodes, no second display
     * and no custom paper, but it is a receipt printer with a cutter.
     */
    public boolean isColorPrinter()
    {
        return false;
    }

    public boolean supportsBarcodes()
    {
        return false;
    }

    /**
     * Each card-terminal receipt method (transaction receipt, cancellation, copy, summary, Z
     * report, last transaction) throws the same PaymentProcessException and prints nothing.
     */
    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData data, boolean singleSided) throws PaymentProcessException
    {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
    }

    public boolean isReceiptPrinter()
    {
        return true;
    }

    /**
     * Left empty, so per-line net and VAT amounts reported to this hook are dropped by this model.
     */
    protected void onLineAmounts(int lineIndex, Decimal netAmount, Decimal vatAmount)
    {
    }

    public boolean hasCutter()
    {
        return true;
    }

    @Override
    public void printCancellation(PaymentTerminal.TransactionData data, boolean singleSided) throws PaymentProcessException
    {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
    }

    /**
     * Passes on only the value of the payment method that selectPaymentMethod picks from lines;
     * the lines themselves are not passed on.
     */
    @Override
    public void printSale(FiscalPrinter.Cashier source, String vatNumber, String header, String title, FiscalPrinter.Payment[] lines) throws PrinterException
    {
        printPaymentPln(source, vatNumber, selectPaymentMethod(lines).getValue(), header, title);
    }

    @Override
    public void printCopy(PaymentTerminal.TransactionData data, boolean singleSided) throws PaymentProcessException
    {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
    }

    /**
     * Same selection as printSale, but handed to printPlnPayment rather than printPaymentPln.
     */
    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier source, String vatNumber, String header, String title, FiscalPrinter.Payment[] lines) throws PrinterException
    {
        printPlnPayment(source, vatNumber, selectPaymentMethod(lines).getValue(), header, title);
    }

    @Override
    public void printSummary(PaymentTerminal.TransactionData data, boolean singleSided) throws PaymentProcessException
    {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
    }

    /**
     * Builds and sends the closing frame for the open sale and returns a new report from
     * PrinterFactory. The steps run in order: early exit for a completed sale, transaction check,
     * diagnostic logs, discount type, payment split from the first base-currency item, up to five
     * notice lines, then the frame. A PrinterException leaves currentTransaction set.
     */
    @Override
    public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt marker, Decimal amountDue, FiscalPrinter.Discount discount, FiscalPrinter.SaleItem[] invoices, FiscalPrinter.AdditionalInfo[] restart2) throws PrinterException
    {
        // Defaults used when no base-currency item or notice applies: all amounts are zero, the
        // names are empty and the five notice slots are blank.
        int discountType = 0;
        int noticeCount = 0;
        String returnName = "";
        String returnVat = "";
        String[] messages =
            {
                "", "", "", "", ""
            };

        Decimal charged = Amounts.ZERO;
        Decimal discountTotal = Amounts.ZERO;
        Decimal correctedTotal = charged;
        Decimal returnNet = discountTotal;
        Decimal returnGross = returnNet;
        Decimal correctedNet = correctedTotal;
        // A sale already marked completed is not sent again; the transaction is dropped and a
        // report is returned at once.
        if ((marker != null) && (((BasePrinter2.FiscalSale) marker).completed))
        {
            currentTransaction = null;
            return PrinterFactory.createReport();
        }
        checkTransaction(marker);

        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterThermal391.###_TOTAL_przyslany_z_paragonu_") + amountDue, 0);
        // Only logged, never compared with amountDue: the driver's total is receiptLineTotal plus
        // the pendingLines total minus the pendingTotals total, e.g. 100.00 + 2.00 - 1.50 =
        // 100.50.
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterThermal391.###_TOTAL_obliczony_przez_sterownik_") + receiptLineTotal.add2(pendingLines.total()).subtract(pendingTotals.total()), 0);
        if (!pendingTotals.isEmpty())
        {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterThermal391.###_OPAK_ZWR._obliczone_przez_sterownik_") + pendingTotals.total(), 0);
        }
        if (!pendingLines.isEmpty())
        {
            logFine("", MessageBundle.getInstance().getText("TFiscalPrinterThermal391.###_OPAK_SPRZ._obliczone_przez_sterownik_") + pendingLines.total(), 0);
        }
        // Copy of receiptLineTotal that becomes the first slash-terminated amount in the frame.
        Decimal totalDiscount = Amounts.copyOf(receiptLineTotal);

        // discountType is 0 for none, 1 for a positive rate and 2 otherwise. A NONE type with a
        // non-zero value throws, and so does any VALUE discount.
        switch (discount.getType())
        {
            case NONE:
                if (discount.getValue().isZero())
                {
                    discountType = 0;
                }
                else throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Niezdefiniowany_rodzaj_rabatu"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
                break;
            case RATE:
                // Example: RATE -10 gives signum -1, so type 2; RATE 0 also gives type 2, since
                // only signum > 0 gives 1.
                discountType = discount.getValue().signum() > 0 ? 1 : 2;
                break;
            case VALUE:
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Drukarka_nie_obsluguje_rabatu_kwotowego_od_transakcji"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
        }


        // The first base-currency payment supplies the amounts and names of the payment forms.
        for (FiscalPrinter.SaleItem invoice : invoices)
        {
            if (invoice.isDefaultCurrency())
            {
                // returnNet takes the cash amount, charged the change, returnGross card plus
                // credit, correctedNet the check amount and correctedTotal coupon plus residual;
                // all stay zero when no base-currency item exists.
                returnNet = invoice.getCash();
                charged = invoice.getChange();
                returnGross = invoice.getCard().add2(invoice.getCredit());
                correctedNet = invoice.getCheck();
                correctedTotal = invoice.getCoupon().add2(invoice.getResidual());
                returnName = encodeText(invoice.getCardCode());
                returnVat = encodeText(invoice.getCheckNumber());
                break;
            }
        }

            // Each foreign-currency item with a non-zero currency cash amount adds one exchange
            // notice, up to five; the converted figure shown is getCash minus getChange.
            for (FiscalPrinter.SaleItem invoice : invoices)
            {
                if ((!invoice.isDefaultCurrency()) && (!invoice.getCashInCurrency().isZero()) && (noticeCount < 5))
                {
                    Decimal delta = invoice.getCash().subtract(invoice.getChange());

                    String event = String.format(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Wymiana_%s%s_x_%s__%szl"), invoice.getCashInCurrency().format("0.00"), StringUtils.fitToWidth(invoice.getCurrencyCode(), 3), invoice.getCurrencyRate().format("0.0000"), delta.format("0.00"));

                    // Left-pads the text with spaces to 40 characters; e.g. a 34-character text
                    // gets six leading spaces before it is encoded and fitted to 40.
                    while (event.length() < 40)
                        event = " " + event;
                    if (noticeCount < 5)
                    {
                        messages[noticeCount] = StringUtils.fitToWidth(encodeText(event), 40);
                        noticeCount++;
                    }
                }
            }
        // A total discount notice is added only when discounts are not printed per line,
        // receiptDiscountTotal is non-zero and a slot is still free.
        if ((!printLineDiscount) && (!receiptDiscountTotal.isZero()))
        {
            String line = String.format(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.UDZIELONO_RABATU_%20szl"), receiptDiscountTotal.format("0.00"));
            if (noticeCount < 5)
            {
                messages[noticeCount] = StringUtils.fitToWidth(encodeText(line), 40);
                noticeCount++;
            }
        }

        // The sale's system number takes the next free slot; with five exchange notices already
        // present it is left out.
        if (noticeCount < 5)
        {
            messages[noticeCount] = (MessageBundle.getInstance().getText("TFiscalPrinterThermal391._________Nr_systemowy_") + ((BasePrinter2.FiscalSale) marker).number);
            noticeCount++;
        }

        // Non-empty address lines fill the remaining slots in order, and any that find noticeCount
        // at 5 are dropped. Example: two exchange notices, the system number and three address
        // lines make six, so the third address line is dropped.
        if ((addressLines[0].length() != 0) && (noticeCount < 5))
        {
            messages[noticeCount] = StringUtils.fitToWidth(encodeText(addressLines[0]), 40);
            noticeCount++;
        }
        if ((addressLines[1].length() != 0) && (noticeCount < 5))
        {
            messages[noticeCount] = StringUtils.fitToWidth(encodeText(addressLines[1]), 40);
            noticeCount++;
        }
        if ((addressLines[2].length() != 0) && (noticeCount < 5))
        {
            messages[noticeCount] = StringUtils.fitToWidth(encodeText(addressLines[2]), 40);
            noticeCount++;
        }
        // Frame layout: eleven numeric fields (notice count, two zeros, discount type, six 0/1
        // flags for non-zero cash, card plus credit, check, coupon plus residual, pendingLines
        // total and pendingTotals total, and a final 1). Then come nine carriage-return-terminated
        // texts (the ECR number padded to two characters plus x, five notices, the two encoded
        // names and an empty text) and nine slash-terminated two-decimal amounts. The discount is
        // sent as an absolute value, with its sign carried by discountType.
        String command = String.format("\u001bP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d$x%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s/%s/%s/%s/%s/%s/%s/%s/%s/", new Object[]{Integer.valueOf(noticeCount), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(discountType), Integer.valueOf(returnNet.isZero() ? 0 : 1), Integer.valueOf(returnGross.isZero() ? 0 : 1), Integer.valueOf(correctedNet.isZero() ? 0 : 1), Integer.valueOf(correctedTotal.isZero() ? 0 : 1), Integer.valueOf(pendingLines.total().isZero() ? 0 : 1), Integer.valueOf(pendingTotals.total().isZero() ? 0 : 1), Integer.valueOf(1),

            String.format("%2s%s", new Object[]{StringUtils.fitToWidth(receiptEcrNumber, 2), "x"}), messages[0], messages[1], messages[2], messages[3], messages[4], returnName, returnVat, "", totalDiscount.format("0.00"), discount.getValue().abs().format("0.00"), returnNet.format("0.00"), returnGross.format("0.00"), correctedNet.format("0.00"), correctedTotal.format("0.00"), pendingLines.total().format("0.00"), pendingTotals.total().format("0.00"), charged.format("0.00")});
        try
        {
            // The checksum is appended before sending, and waitUntilReady must return before the
            // sale counts as finished.
            sendFrame(appendChecksum(command));

            waitUntilReady();
        }
        catch (PrinterException oper)
        {
            // When the send or the wait fails, a fixed frame is sent and the same exception is
            // rethrown, so currentTransaction stays set.
            sendFrame(appendChecksum("\u001bP0$e"));
            throw oper;
        }
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterThermal391.###_Zakonczono_poprawnie"), 0);

        // currentTransaction is cleared only on this success path and on the completed-sale exit
        // above.
        currentTransaction = null;

        return PrinterFactory.createReport();
    }

    @Override
    public void printZReport(PaymentTerminal.TransactionData data, boolean singleSided) throws PaymentProcessException
    {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
    }

    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData data, boolean singleSided) throws PaymentProcessException
    {
        throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterThermal391.Ta_drukarka_nie_potrafi_drukowac_pokwitowan_kart_platniczych"));
    }

    public boolean hasSecondDisplay()
    {
        return false;
    }

    public boolean isCustomPaper()
    {
        return false;
    }


    /**
     * After the base print, waits five seconds before returning; an interrupt ends the wait early
     * and the method returns normally.
     */
    @Override
    public void printCashStatus(FiscalPrinter.CashStatusReport data) throws PrinterException
    {
        super.printCashStatus(data);
        try {
            Thread.sleep(5000L);
        }
        catch (InterruptedException ex)
        {
            return;
        }
    }

    @Override
    public FiscalPrinter.DiscountMode getDiscountMode()
    {
        // The discount style follows the PrintLineDiscount setting.
        return printLineDiscount ? FiscalPrinter.DiscountMode.DISCOUNT_IN_VALUE_2 : FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE;
    }
}
