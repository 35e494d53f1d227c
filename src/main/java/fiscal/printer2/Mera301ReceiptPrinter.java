/*
 * Specializes InvoicePrinter with a one-time initialize and a finishReceipt that closes a plain
 * receipt. initialize syncs the clock, only logging a failure, and then loads VAT rates. The
 * printing flag guards against repeats and is cleared only when the VAT rate load fails.
 * finishReceipt sends the same rounding, info-line, footer and payment sequence as the parent's
 * endReceipt, but without the invoice number and date lines. It sends the NIP as a 0x4b command,
 * and it ends by attempting printAdditionalTexts and returning a report from PrinterFactory.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.logging.Level;

public class Mera301ReceiptPrinter extends InvoicePrinter {

    /** Ustawiane przy pierwszym wywolaniu close(), kasowane gdy wczytanie stawek VAT sie nie powiedzie. */
    private boolean printing;
    
    Mera301ReceiptPrinter(PrefStore driverPreferences, PrefStore posPreferences,
                          AppLogger logger, CommPort port) {
        super(driverPreferences, posPreferences, logger, port);
        // The flag starts false, so the first initialize call runs the full sequence.
        printing = false;
    }

    
    @Override
    public void initialize () throws PrinterException {
        // A second initialize() returns at once while the flag is set, so clock sync and VAT rate
        // loading run only once per successful initialization.
        if (printing) return;
        printing = true;
        try {
            // A failed clock sync does not stop initialization; the VAT rates are still loaded
            // next.
            syncClock (false);
        }
        catch (PrinterException pex) {        
            PrinterException.ErrorInfo err = pex.getInfo();
            // Logs the ErrorInfo description when the exception carries one, and otherwise the
            // exception message, with the exception attached at WARNING.
            logger.logWithCause(Level.WARNING,  (err != null) ? pex.getInfo().getDescription()
                              : pex.getMessage(), pex);
        }
        try {
          // Unlike the clock sync, a failure here propagates to the caller.
          loadVatRates ();  
        }
        catch (PrinterException pex) {
            // Clearing the flag lets a later initialize() retry the VAT rate load after it fails.
            printing = false;
            throw pex;
        }
    }
    


    @Override
    public FiscalPrinter.PrintResult finishReceipt (FiscalPrinter.Receipt receipt, Decimal roundingValue,
                                     FiscalPrinter.Discount roundingDiscount, FiscalPrinter.SaleItem[] items,
                                     FiscalPrinter.AdditionalInfo[] addinfo)
                                     throws PrinterException
    {
        // A current transaction must exist even for a suppressed receipt, because this check comes
        // first.
        checkTransaction (currentTransaction);
        // Transakcja bez wydruku
        if (receipt != null && ((ReceiptTransaction)receipt).printSuppressed) {
            resetState();
            // A suppressed receipt sends no command, yet still returns a report like a printed
            // one.
            return PrinterFactory.createReport ();
        }
        // The rounding commands match the parent's: ESC plus a character code for a rate, and a
        // sign character plus the absolute value for an amount, followed by 0x07 every time.
        if (roundingDiscount.getType() == FiscalPrinter.DiscountType.RATE && !roundingDiscount.getValue().isZero()) {
            sendCommand( 0x19, String.format("\u001b%c", roundingDiscount.getValue().toInteger()), false, false, false, false);
        }
        if (roundingDiscount.getType() == FiscalPrinter.DiscountType.VALUE && !roundingDiscount.getValue().isZero())
            sendCommand( 0x19, String.format("%c%s",
                             roundingDiscount.getValue().isPositive() ? '-' : ' ',
                             encodeDecimal (roundingDiscount.getValue().abs(), 2)), false, false, false, false);
        sendCommand ( 0x07, encodeDecimal (roundingValue, 2), false, false, false, false);
        
        // Wiersze informacji dodatkowych
        for (FiscalPrinter.AdditionalInfo info: addinfo) {
            String comment;
            // The branches follow the parent's except for two cases. NIP_NUMBER goes to its own
            // command, and INVOICE_COMMENT has no case, so it falls to default and prints nothing.
            switch(info.getType()) {

            // Informacja o numerze karty klienta
            case CUSTOMER_CARD: 
                comment = String.format(">%31s\n", StringUtils.fitTo(info.getValue(), 31));
                break;

            // Informacja o stanie konta punktow lojalnosciowych
            case LS_POINTS_TOTAL:
                comment = MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMera301._pkt._razem%13s");
                comment = encodeText(String.format(comment, StringUtils.fitTo(info.getValue(), 13)));
                break;
             case BDO_NUMBER:
                 // Only digits and dots are kept, and nothing is printed unless printBdo is set.
                 if (printBdo)
                    comment = String.format("< BDO%28s\n", StringUtils.fitTo(info.getValue().replaceAll("[^\\d.]", ""), 28));
                 else continue;
                 break;
            case LS_POINTS:
                comment = MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMera301._pkt._biez_tran.%8s");
                comment = encodeText(String.format(comment, StringUtils.fitTo(info.getValue(), 8)));
                break;
            // Informacja o aktualnym numerze transakcji
            case TRANSACTION_NUMBER:
                comment = MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMera301._systemowy%22s");
                comment = String.format(comment, StringUtils.fitTo(info.getValue(), 22));
                break;
                
            // Informacja o numerze rejestracyjnym samochodu
            case CAR_LICENSE_PLATE:
                comment = MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMera301._rejestr.%23s");
                comment = String.format(comment, StringUtils.fitTo(info.getValue(), 23));
                break;
                
            // Informacja o numerze wskazniku kilometrów
            case CAR_MILEAGE:
                comment = String.format("=%24s\n", StringUtils.fitTo(info.getValue(), 24));
                break;

            case NIP_NUMBER:
                // The NIP is padded to 42 characters with NUL characters and sent as 0x4b. The
                // status byte is read but not checked, and no 0x9 line follows.
                sendCommand(0x4b, StringUtils.padTo(info.getValue(), 42, 42, (char) 0), false, false, false, false);
                readStatusByte();
                continue;

            case ORDER_FROM_CUSTOMER_NUMBER:
                comment = String.format(
                "< %10s%21s\n",
                encodeText("zamówienia"),
                StringUtils.fitTo(info.getValue(), 21));
                break;

            case ORDER_KITCHEN_NUMBER:
                comment = String.format(
                "< %10s%21s\n",
                encodeText("zamówienia"),
                StringUtils.fitTo(info.getValue(), 21));
                break;
            // Inne rzeczy nie maja tu racji bytu
            default: continue;

            }
            // Wysyla wiersz komentarza
            sendCommand (0x9, comment, false, false, false, false);
        }
        // Dolacz stopke na wydruku
        if (printBarcodeSystemNo)
            sendCommand (0x9, String.format("A%15s\n", AbstractFiscalPrinter.formatDateNumber(((ReceiptTransaction)currentTransaction).getSystemNumber(),
                         ((ReceiptTransaction)currentTransaction).getLabel(), receiptShopNumber, null)), false, false, false, false);

        // Płatności
        int row = 1;
        // Example: card 30, coupon 10 and zero cash send cash as row 1, card as row 2 and coupon
        // as row 3.
        for (FiscalPrinter.SaleItem item : items) {
            if (!item.isDefaultCurrency()) continue;
            // The first row of every printable item is always sent, even when its amount is zero,
            // while the later rows appear only for non-zero amounts.
            printPaymentRow (row++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.GOTOWKA_"),item.getCash(), false);
            if (!item.getCard().isZero())
                printPaymentRow (row++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.KARTA"), item.getCard(), false);
            if (!item.getCheck().isZero())
                printPaymentRow (row++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.CZEKIEM"), item.getCheck(), false);
            if (!item.getCoupon().isZero())
                printPaymentRow (row++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.BONEM"), item.getCoupon(), false);
            if (!item.getCredit().isZero())
                printPaymentRow (row++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.KARTA_KRED."), item.getCredit(), false);
            if (!item.getMoneyTransfer().isZero())
                printPaymentRow (row++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.PRZELEWEM"), item.getMoneyTransfer(), false);
            if (!item.getResidual().isZero())
                printPaymentRow (row++, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.INNA_FORMA"), item.getResidual(), false);
            // The change row is always sent as row 1 with the last flag set, and it does not
            // advance the row counter.
            if (!item.getChange().isZero())
                printPaymentRow (1, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.GOTOWKA"), item.getChange(), true);
            }
        
            for (FiscalPrinter.SaleItem item : items) {
                // The second pass handles only foreign-currency items with cash in that currency.
                // Each one yields a row labelled with that amount and the currency code, plus an
                // optional change row.
                if (item.isDefaultCurrency()) continue;
                if (!item.getCashInCurrency().isZero())
                {
                    String txt = String.format("%s %s",
                    item.getCashInCurrency().format("0.00"),
                    item.getCurrencyCode());
                    // The amount passed for a foreign-currency row is the item's total, not its
                    // currency cash.
                    printPaymentRow (row++, txt, item.getTotal(), false);
                    if (!item.getChangeInCurrency().isZero()) {
                        txt = String.format("%s %s",
                        item.getChangeInCurrency().format("0.00"),
                        item.getCurrencyCode());
                        printPaymentRow (row++, txt, item.getChange(), true);
                    }
                }
            }
            // Zakoncz paragon
            if (!sendCommand(0x24, "", true, true, false, false)) {
                // A failed 0x24 throws here, so neither resetState nor printAdditionalTexts runs.
                throw new PrinterException (
                MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMera301.Blad_podczas_wydruku_paragonu"));
            }
            logFine("", MessageBundle.getInstance().getText(
                    "TFiscalPrinterElzabMera301.###_Zakonczono_poprawnie"), 0);
            // State is reset before the additional texts are printed, so those texts are not part
            // of the closed transaction.
            resetState();
            
            try {
                // Any exception from printAdditionalTexts is dropped, so a receipt that has
                // already closed still returns its report.
                printAdditionalTexts(addinfo);
            } catch (Exception e) {
            }
                
            return PrinterFactory.createReport();
    }

    /**
     * The body is empty, so calling this leaves the printing flag and transaction state unchanged.
     */
    public void reset() {
    }

}
