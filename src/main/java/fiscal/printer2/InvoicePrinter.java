/*
 * Extends ReceiptPrinter2 to print a sale as a VAT invoice. beginReceipt stores the invoice number
 * and date in fields, then sends three header commands in a fixed order: 0x4d with the number
 * padded to 20, 0x4e with a six-row buyer block, and 0x4f with the buyer NIP padded to 13. A
 * status byte is read after each one. If any step fails, 0x23 is sent and the error is rethrown;
 * otherwise a new ReceiptTransaction becomes currentTransaction. printRecord folds the discount
 * into the unit price. endReceipt sends the rounding commands, the info lines, the invoice number
 * and date lines, the payment rows, and finally 0x24. endReceipt must follow beginReceipt, because
 * it prints the fields stored there.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.ArrayList;

/**
 * Drukarka Elzab Mera EFV 201.
 *
 */
public class InvoicePrinter extends ReceiptPrinter2 {

    /**
     * Holds the number from the latest beginReceipt call. endReceipt prints it on a line starting
     * with "2", fitted to 22 characters.
     */
    String invoiceNumber;
    /**
     * Set by beginReceipt and formatted as dd.MM.yyyy in endReceipt. It must be non-null by then,
     * because format is called on it directly.
     */
    CalendarDate invoiceDate;
    
    InvoicePrinter(PrefStore driverPreferences, PrefStore posPreferences, 
                             AppLogger logger, CommPort port) {
        super(driverPreferences, posPreferences, logger, port);
    }
    
    /**
     * Builds the 0x4e payload from name, street and city in that order. Each is wrapped at 40 and
     * every piece goes through padTo with both limits 40, one list entry per printed row. The list
     * is then forced to exactly six rows. Example: a name wrapping into 2 pieces, a street into 1
     * and a city into 1 gives 4 rows plus 2 blank rows.
     */
    private String buildBuyerLines(String name, String street, String city) {
        ArrayList<String> lines = new ArrayList<>();

        for (String line : StringUtils.wrapLines(name, 40)) {
            lines.add(StringUtils.padTo(line, 40, 40, ' '));
        }

        for (String line : StringUtils.wrapLines(street, 40)) {
            lines.add(StringUtils.padTo(line, 40, 40, ' '));
        }

        for (String line : StringUtils.wrapLines(city, 40)) {
            lines.add(StringUtils.padTo(line, 40, 40, ' '));
        }

        // Fewer than six rows are filled with padded empty rows, so the printer always gets six
        // rows.
        while (lines.size() < 6) {
            lines.add(StringUtils.padTo("", 40, 40, ' '));
        }

        // More than six rows are cut from the end, so city rows are lost first. For example, name
        // 5 + street 2 + city 1 keeps the 5 name rows and the first street row only.
        while (lines.size() > 6) {
            lines.remove(lines.size() - 1);
        }

        // The capacity of 240 matches six rows of 40 characters.
        StringBuilder sb = new StringBuilder(40 * 6);
        for (String line : lines) {
            sb.append(line);
        }
        return sb.toString();
    }

    @Override
    public FiscalPrinter.Receipt beginReceipt(FiscalPrinter.Cashier cashier, String nip, String systemNumber,
                                FiscalSettings receiptShopNumber,
                                String invoiceNumberForCheck,
                                String invoiceNumber, CalendarDate invoiceDate,
                                FiscalPrinter.Address buyer, FiscalPrinter.Address issuer,
                                String specialInfo, FiscalPrinter.InvoiceInfo info,
                                FiscalPrinter.Callback callback)
                                throws PrinterException
    {
        // Zapamietuje numer i date wystawienia faktury
        this.invoiceNumber = invoiceNumber;
        this.invoiceDate = invoiceDate;

        // Every PrinterException thrown in this block, including the ones raised here for a false
        // sendCommand, reaches the catch below.
        try {
            // Wyslij numer faktury
          if (!sendCommand(0x4d, StringUtils.padTo(invoiceNumberForCheck, 20, 20, ' '), true, false, false, true))
                throw new PrinterException (MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMeraEFV201.Drukarka_nie_pozwala_na_wystawienie_faktury_VAT"));
            // A non-zero status reads one more byte before throwing. The same pattern follows the
            // address and NIP commands, so the number, address and NIP are checked one after
            // another, and a failure stops the later ones from being sent.
            if (readStatusByte()!=0) 

              { 
                readStatusByte();
                throw new PrinterException (MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMeraEFV201.Nieprawidlowe_znaki_w_numerze_faktury"));

               }
            
            // Wypelnij i zatwierdz dane adresowe
            if (!sendCommand(0x4e, buildBuyerLines(
                encodeText(buyer.getName()),
                encodeText(buyer.getStreetBuildingApartment()),
                encodeText(buyer.getZipCode() + " " + buyer.getCity())),
                false, false, false, false))
                throw new PrinterException (MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMeraEFV201.Drukarka_nie_pozwala_na_wystawienie_faktury_VAT"));
              
            // The address strings were each passed through encodeText before wrapping. Zip code
            // and city are joined with one space, for example "12-345 Town", and occupy the city
            // rows.
            if (readStatusByte() !=0) {
                readStatusByte();
                throw new PrinterException (MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMeraEFV201.Nieprawidlowe_znaki_w_danych_adresowych"));
            }
            
            // The buyer NIP is padded with spaces to 13 characters.
            if (!sendCommand(0x4f, StringUtils.padTo(buyer.getNip(), 13, 13, ' '), 
                         false, false, false, false))
                throw new PrinterException (MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMeraEFV201.Drukarka_nie_pozwala_na_wystawienie_faktury_VAT"));
            
       
           
            // Cos nie tak z NIP'em ?
             byte sb = readStatusByte();
             // The status byte is kept in a variable here because two non-zero cases are told
             // apart.
             if (sb!= 0)
             {
             // Status 0x6C maps to the NIP-rejected message with no extra read. Any other non-zero
             // value reads another byte and maps to the invalid-characters message.
             if (sb == 0x6C)
                throw new PrinterException (MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMeraEFV201.Drukarka_odrzucila_NIP"));
              else {
                readStatusByte();
                throw new PrinterException (MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMeraEFV201.Nieprawidlowe_znaki_w_danych_adresowych"));
                }
            }
            } catch (PrinterException pex) {
                // Sends 0x23 with an empty payload before rethrowing, so the caller sees the
                // original exception only after the printer has received this command.
                sendCommand(0x23, "", false, false, false, false);
                throw pex;
            }

        // This is reached only when all three header commands succeeded. The new transaction is
        // what checkTransaction in endReceipt is given.
        resetState();
        currentTransaction = new ReceiptTransaction(cashier, nip, systemNumber, 0);
        return currentTransaction;
    }
    
    /**
     * A fixed limit of 500 that does not depend on the port or settings.
     */
    @Override
    public int getMaxDataLength () { return 500; }
    
    /**
     * Always reports the printer as online, without querying the port.
     */
    @Override
    public boolean isOnline () { return true; }

  @Override
    public void printRecord (FiscalPrinter.Receipt receipt, String name,
                            String code, FiscalPrinter.VatRate vatRate, Decimal count,
                            Decimal unitPrice, FiscalPrinter.Discount discount,
                            String[] additionalInfo, String bisaliInfo)
                            throws PrinterException
    {
        // Cena jednostkowa z uwzglednionym rabatem, pozycja drukowana bez rabatu
        unitPrice =
        applyDiscount (count, unitPrice, discount, FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE)
                      .divideHalfUp(count, 2);
        // Example: if applyDiscount yields 27.00 for count 3, the unit price sent is 9.00; a
        // result of 10.00 over count 3 is sent as 3.33 by half-up rounding at 2 places. The item
        // then goes out with a NONE discount of zero, so no separate discount is printed.
        printItem (receipt, name, code, vatRate, count, unitPrice,
                         new fiscal.printer2.Discount(fiscal.printer2.Discount.typeCode(FiscalPrinter.DiscountType.NONE), Amounts.ZERO.toBigDecimal()), null, null, false);
    }

    @Override
    public void endReceipt (FiscalPrinter.Receipt receipt, Decimal roundingValue,
                                     FiscalPrinter.Discount roundingDiscount, FiscalPrinter.SaleItem[] items,
                                     FiscalPrinter.AdditionalInfo[] addinfo)
                                     throws PrinterException
    {
        // The transaction check runs before the suppressed-print check, so even a suppressed
        // receipt needs a current transaction.
        checkTransaction (currentTransaction);
        // Transakcja bez wydruku
        if (receipt != null && ((ReceiptTransaction)receipt).printSuppressed) {
            // Nothing is sent to the printer; only the local state is reset.
            resetState();
            return;
        }
        // For a RATE discount, the payload is ESC followed by the character whose code is the
        // integer rate. For example, a rate of 5 sends ESC and character code 5.
        if (roundingDiscount.getType() == FiscalPrinter.DiscountType.RATE && !roundingDiscount.getValue().isZero()) {
            sendCommand( 0x19, String.format("\u001b%c", roundingDiscount.getValue().toInteger()), false, false, false, false);
        }
        // For a VALUE discount, a positive value is prefixed with '-' and any other value with a
        // space, followed by the absolute value at 2 decimals. So 1.50 sends "-" + 1.50 and -1.50
        // sends " " + 1.50. Any other discount type sends no 0x19 command.
        if (roundingDiscount.getType() == FiscalPrinter.DiscountType.VALUE && !roundingDiscount.getValue().isZero())
            sendCommand( 0x19, String.format("%c%s",
                             roundingDiscount.getValue().isPositive() ? '-' : ' ',
                             encodeDecimal (roundingDiscount.getValue().abs(), 2)), false, false, false, false);
        // The 0x07 command with the rounding value is sent every time, even when no discount
        // command was sent.
        sendCommand ( 0x07, encodeDecimal (roundingValue, 2), false, false, false, false);
        
        // Wiersze informacji dodatkowych
        for (FiscalPrinter.AdditionalInfo info: addinfo) {
            String comment;
            // Each known type builds one 0x9 line. Some lines go through encodeText and others do
            // not. INVOICE_COMMENT sends its own lines, and unknown types are skipped by the
            // default branch.
            switch(info.getType()) {

            // Informacja o numerze karty klienta
            case CUSTOMER_CARD: 
                comment = String.format(">%31s\n", StringUtils.fitTo(info.getValue(), 31));
                break;

            // Informacja o stanie konta punktow lojalnosciowych
            case LS_POINTS_TOTAL:
                // The format strings come from the message bundle and take the fitted value as
                // their single argument. The whole line is then encoded.
                comment = MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMera301._pkt._razem%13s");
                comment = encodeText(String.format(comment, StringUtils.fitTo(info.getValue(), 13)));
                break;
             case BDO_NUMBER:
                 // The regex keeps only digits and dots, so "BDO 12-34.5" becomes "1234.5". With
                 // printBdo false, the entry produces no line.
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
                
            // NIP osoby, dla ktorej ma byc zrobiony rachunek
            case NIP_NUMBER:
                comment = String.format("< NIP%28s\n", StringUtils.fitTo(info.getValue(), 28));
                break;
                
            // Komentarz do faktury, drukowany w wierszach po 26 znakow
            case INVOICE_COMMENT:
                sendCommand( 0x9, String.format("6 Komentarz:\n"), false, false, false, false);
                    // The comment is wrapped at 26 and each piece is sent as its own "6 " line
                    // after the header line. A comment wrapped into three pieces therefore sends
                    // four 0x9 commands.
                    String[] lines = StringUtils.wrapLines(info.getValue(), 26);
                    for (String line: lines) {
                        String wwwLine = String.format("6 %26s\n", encodeText(line));
                        sendCommand(0x9, wwwLine, false, false, false, false);
                    }
                continue;  // Wiersz drukuje sam
                
             // Both order-number types produce the same line layout, with an encoded label of
             // width 10 and the value fitted to 21.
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
            sendCommand (0x9, comment, false, false, false,false);

        }

        // Dodaj informację do wydruku o fakturze
        sendCommand (0x9, encodeText(String.format("2%22s\n", StringUtils.fitTo(invoiceNumber, 22))),
                          false, false, false,false);
        // The invoice number line ("2") and the date line ("0") are sent after all info lines,
        // whatever addinfo holds.
        sendCommand (0x9, encodeText(String.format("0%28s\n", StringUtils.fitTo(invoiceDate.format("dd.MM.yyyy"), 28))),
                            false, false, false,false);
        // Dolacz stopke na wydruku
        if (printBarcodeSystemNo)
            sendCommand (0x9, String.format("A%16s\n", AbstractFiscalPrinter.formatDateNumber(((ReceiptTransaction)currentTransaction).getSystemNumber(),
                         ((ReceiptTransaction)currentTransaction).getLabel(),
                          receiptShopNumber, null)), false, false, false,false);

        // Płatności
        int row = 1;
        // Only default-currency items are handled here, and the cash row is sent even when cash is
        // zero. Example: cash 50, card 20 and change 5 send cash as row 1 and card as row 2; the
        // counter then stands at 3 for the foreign-currency pass.
        for (FiscalPrinter.SaleItem item : items) {
            if (!item.isDefaultCurrency()) continue;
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
            if (!item.getChange().isZero())
                printPaymentRow (1, MessageBundle.getInstance().getText("TFiscalPrinterElzabMera301.GOTOWKA"), item.getChange(), true);
            }
        
            // For foreign-currency items with cash in that currency, the row label is the currency
            // amount and code, such as "20.00 EUR", while the amount passed is getTotal. The
            // optional change row pairs the currency change label with getChange.
            for (FiscalPrinter.SaleItem item : items) {
                if (item.isDefaultCurrency()) continue;
                if (!item.getCashInCurrency().isZero())
                {
                    String txt = String.format("%s %s",
                    item.getCashInCurrency().format("0.00"),
                    item.getCurrencyCode());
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
                // When the closing 0x24 command fails, this throws before resetState, so the
                // current transaction stays in place.
                throw new PrinterException (
                MessageBundle.getInstance().getText(
                "TFiscalPrinterElzabMera301.Blad_podczas_wydruku_paragonu"));
            }
            // Reached only after 0x24 succeeded. The logged message and resetState mark the
            // receipt as finished.
            logFine("", MessageBundle.getInstance().getText(
                    "TFiscalPrinterElzabMera301.###_Zakonczono_poprawnie"), 0);
            resetState();
     }
}
