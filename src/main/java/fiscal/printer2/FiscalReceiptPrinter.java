/*
 * Formats payment-terminal transaction slips and cashier shift reports for a fiscal printer by
 * sending numbered slots through printLine, using first argument 45 for fixed-slot documents and
 * 35 for free text. Each transaction method prints slot 1, the shared header from
 * printDocumentHeader and a scaled amount. It then adds optional blocks chosen by the tip, the DCC
 * amount and the payment scheme, and finishes with printTrailer. Every transaction document ends
 * with the "N" command inside a finally block, so it is sent even when an earlier slot fails.
 * Labels come from MessageBundle, and many pass through convertText into the printer's code page.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.TransactionData;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Declares no fields of its own; printLine, sendCommand, padLeft, encodeText, formatAmount and
 * getCashierName come from UposFpt260Printer or its ancestors.
 */
class FiscalReceiptPrinter extends UposFpt260Printer {

   /**
    * Passes all four collaborators straight to the superclass and does nothing else.
    */
   FiscalReceiptPrinter(PrefStore store, PrefStore settings, AppLogger logger, CommPort comm) {
      super(store, settings, logger, comm);
   }

   /**
    * Text in the printer's code page (as encodeText).
    */
   protected String convertText(String text) {
      return encodeText(text);
   }

   /**
    * Performs the same encodeText conversion as convertText; printCashStatus runs the cashier name
    * through both in turn.
    */
   protected String toPrinterCharset(String text) {
      return encodeText(text);
   }

   /**
    * Builds one currency's block for the cash-status report and returns the builder, which the
    * caller appends whole. The cash and change lines always appear. The rate line appears only for
    * a non-default currency, and the card, credit, check, coupon, transfer and residual lines only
    * for the default currency, because the two isDefaultCurrency tests below are exact
    * complements.
    */
   private StringBuilder appendRegisterTotals(FiscalPrinter.SaleItem invoice) {
      StringBuilder builder = new StringBuilder();
      // The inner format puts the converted currency code, padded by padAround, between dashed
      // runs; %26s left-pads the whole rule with spaces to at least 26 characters and does not cut
      // a longer one.
      builder.append(String.format("%26s\n", String.format("----------- %s ----------", StringUtils.padAround(convertText(invoice.getCurrencyCode()), 3, 3, ' '))));
      builder.append(convertText(
         String.format(
            MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.GOTOWKA_%17s"),
            formatAmount(invoice.getCash())
         )
      ));
      if (!invoice.isDefaultCurrency()) {
         builder.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.AKTUALNY_KURS_%11s"),
                  formatAmount(invoice.getCurrencyRate())
               )
            )
         );
      }

      if (invoice.isDefaultCurrency()) {
         builder.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.KARTY_PLATNICZE_%9s"),
                  formatAmount(invoice.getCard())
               )
            )
         );
         builder.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.KARTY_KREDYTOWE_%9s"),
                  formatAmount(invoice.getCredit())
               )
            )
         );
         builder.append(
            convertText(String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.CZEKI_%19s"), formatAmount(invoice.getCheck())))
         );
         builder.append(
            convertText(String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.BONY_%20s"), formatAmount(invoice.getCoupon())))
         );
         builder.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.PRZELEWY_%16s"),
                  formatAmount(invoice.getMoneyTransfer())
               )
            )
         );
         builder.append(
            convertText(String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.INNE_%20s"), formatAmount(invoice.getResidual())))
         );
      }

      // The change line closes every block; append returns this same builder with that final line
      // added.
      return builder.append(
         convertText(
            String.format(
               MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.RESZTA_GOT._%13s"), formatAmount(invoice.getChange())
            )
         )
      );
   }

   /**
    * Delegates with status 'D', so the slip carries the 'D' label and the merchant name, with no
    * DCC, tip or card-scheme slots.
    */
   @Override
   public void printTransactionReceipt(TransactionData data, boolean reprint) throws PaymentProcessException {
      printOperationStatus(data, 'D');
   }

   /**
    * Sends the fixed slots shared by every transaction document, always right after slot 1. Empty
    * strings are still sent, so each listed slot is emitted even without data. Slots 8, 9 and 10
    * each pair two values using padLeft widths of 16 and 4, 11 and 18, and 8 and 20.
    */
   @Override
   protected void printDocumentHeader(TransactionData data) throws PrinterException {
      this.printLine(45, 2, "");
      this.printLine(45, 3, "");
      this.printLine(45, 4, "");
      // Gives the two-digit year, month, day and 24-hour time; for example, 5 March 2024 at 14:07
      // prints "24-03-05 14:07".
      this.printLine(45, 5, String.format("%1$ty-%1$tm-%1$td %1$tR", data.getTransactionDate()));
      this.printLine(45, 6, "");
      this.printLine(45, 8, this.padLeft(String.valueOf(data.getRetryCount()), 16) + this.padLeft(String.valueOf(data.getTimeoutSeconds()), 4));
      this.printLine(45, 9, this.padLeft(data.getReferenceNumber(), 11) + this.padLeft(data.getCardholderName(), 18));
      this.printLine(45, 10, this.padLeft(String.valueOf(data.getStatusCode()), 8) + this.padLeft(String.valueOf(data.getSequenceNumber()), 20));
      // The message is converted to the printer code page first and then fitted to 31 characters.
      this.printLine(45, 12, StringUtils.fitToWidth(this.convertText(data.getMessage()), 31));
      this.printLine(45, 13, "");
      this.printLine(45, 14, this.convertText(String.format("%s (%s)", this.padLeft(data.getPaymentScheme(), 27), data.getTerminalId())));
      this.printLine(
         45,
         15,
         this.padLeft(data.getCardExpiry(), 20)
            + (
               String.format("%02d", data.getDateTime().get(Calendar.YEAR) % 100).equals("00")
                  ? String.format("**/**", data.getDateTime())
                  : String.format("%1$tY/%1$tm", data.getDateTime())
            )
      );
      this.printLine(45, 31, "");
      this.printLine(
         45,
         32,
         this.padLeft(
            String.format("%s (%s)(%s) STAN: %d", data.getOperator(), data.getDescription(), data.getAuthorizationMethod(), data.getOperationCode()), 23
         )
      );
      // Slot 41 is sent only for a non-null, non-empty issuer, and it goes out before slot 34, so
      // the slots here are not in ascending order.
      if (data.getIssuer() != null && data.getIssuer().length() > 0) {
         this.printLine(45, 41, this.padLeft("Kod ref.:" + data.getIssuer(), 29));
      }

      this.printLine(45, 34, "");
   }

   /**
    * Prints the full slip: the header, then the amount at slot 39 for language "R" or slot 35
    * otherwise, the optional DCC slots 37 and 38, and slot 44. When the tip is positive it also
    * adds printDiscountLines and, after the trailer, the card-scheme slots. It differs from
    * printSummary and printCancellation only in which empty slots between 80 and 92 it sends.
    */
   @Override
   public void printLastTransaction(TransactionData data, boolean reprint) throws PaymentProcessException {
      try {
         this.printLine(45, 1, "");
         this.printDocumentHeader(data);
         // getReceiptCopies is scaled down by 100, with half-up rounding to two places; for
         // example, 1234 becomes 12.34 and 5 becomes 0.05.
         Decimal div = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
         // equals is case-sensitive, so only exactly "R" selects slot 39; any other value,
         // including "r", uses slot 35.
         this.printLine(45, data.getLanguage().equals("R") ? 39 : 35, div.format("0.00"));
         // The DCC pair is sent only for a strictly positive amount; zero or negative skips slots
         // 37 and 38.
         if (data.getDccAmount().isPositive()) {
            Decimal dccAmount = data.getDccAmount();
            // Slot 38 receives the value add2 builds from the scaled amount and the DCC amount.
            Decimal totalAmount = div.add2(dccAmount);
            this.printLine(45, 37, dccAmount.format("0.00"));
            this.printLine(45, 38, totalAmount.format("0.00"));
         }

         this.printLine(45, 44, "");
         // The tip is tested here and again after the trailer, so for an unchanged tip both
         // tip-dependent blocks appear or neither does.
         if (data.getTip().isPositive()) {
            this.printDiscountLines(data);
         }

         this.printLine(45, 80, "");
         this.printLine(45, 85, "");
         this.printLine(45, 86, "");
         this.printLine(45, 87, "");
         this.printLine(45, 88, "");
         this.printLine(45, 89, "");
         this.printLine(45, 90, "");
         this.printLine(45, 91, "");
         this.printLine(45, 92, "");
         this.printTrailer(data);
         this.printLine(45, 119, "");
         if (data.getTip().isPositive()) {
            this.printCardPayments(data);
         }
      } catch (PrinterException e) {
         throw new PaymentProcessException(e.getMessage(), e);
      } finally {
         try {
            this.sendCommand("N");
         } catch (PrinterException commandError) {
            throw new PaymentProcessException(commandError.getMessage(), commandError);
         }
      }
   }

   /**
    * Delegates with status 'E': the 'E' label plus the merchant name at slot 43.
    */
   @Override
   public void printCopy(TransactionData data, boolean reprint) throws PaymentProcessException {
      printOperationStatus(data, 'E');
   }

   /**
    * Follows the same sequence as printLastTransaction except for the empty slots, which here are
    * 80, 81 and 85 to 88.
    */
   @Override
   public void printSummary(TransactionData data, boolean reprint) throws PaymentProcessException {
      try {
         this.printLine(45, 1, "");
         this.printDocumentHeader(data);
         Decimal div = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
         this.printLine(45, data.getLanguage().equals("R") ? 39 : 35, div.format("0.00"));
         if (data.getDccAmount().isPositive()) {
            Decimal dccAmount = data.getDccAmount();
            Decimal totalAmount = div.add2(dccAmount);
            this.printLine(45, 37, dccAmount.format("0.00"));
            this.printLine(45, 38, totalAmount.format("0.00"));
         }

         this.printLine(45, 44, "");
         if (data.getTip().isPositive()) {
            this.printDiscountLines(data);
         }

         this.printLine(45, 80, "");
         this.printLine(45, 81, "");
         this.printLine(45, 85, "");
         this.printLine(45, 86, "");
         this.printLine(45, 87, "");
         this.printLine(45, 88, "");
         this.printTrailer(data);
         this.printLine(45, 119, "");
         if (data.getTip().isPositive()) {
            this.printCardPayments(data);
         }
      } catch (PrinterException e) {
         throw new PaymentProcessException(e.getMessage(), e);
      } finally {
         try {
            this.sendCommand("N");
         } catch (PrinterException commandError) {
            throw new PaymentProcessException(commandError.getMessage(), commandError);
         }
      }
   }

   /**
    * Runs only when the tip is positive. The scheme is matched case-insensitively by substring,
    * VISA before MASTERCARD, so a name containing both follows the VISA branch. Any other scheme
    * gets only slot 128 and slots 224 to 228.
    */
   protected void printCardPayments(TransactionData data) throws PrinterException {
      this.printLine(45, 128, "");
      if (data.getPaymentScheme().toUpperCase().contains("VISA")) {
         // The compared strings are both constants, so this branch is always taken and the CYVEVIA
         // slots are never sent.
         if ("CARDPOINT".toUpperCase().equals("CARDPOINT")) {
            this.printLine(45, 129, "");
            this.printLine(45, 130, "");
            this.printLine(45, 131, "");
            this.printLine(45, 132, "");
            this.printLine(45, 133, "");
            this.printLine(45, 134, "");
            this.printLine(45, 135, "");
            this.printLine(45, 136, "");
            this.printLine(45, 137, "");
            this.printLine(45, 138, "");
            this.printLine(45, 139, "");
            this.printLine(45, 140, "");
            this.printLine(45, 160, "");
            this.printLine(45, 161, "");
            this.printLine(45, 162, "");
            this.printLine(45, 163, "");
            this.printLine(45, 164, "");
            this.printLine(45, 165, "");
            this.printLine(45, 166, "");
            this.printLine(45, 167, "");
         } else if ("CARDPOINT".toUpperCase().equals("CYVEVIA")) {
            this.printLine(45, 192, "");
            this.printLine(45, 193, "");
            this.printLine(45, 194, "");
            this.printLine(45, 195, "");
            this.printLine(45, 196, "");
            this.printLine(45, 197, "");
            this.printLine(45, 198, "");
            this.printLine(45, 199, "");
            this.printLine(45, 200, "");
         }
      } else if (data.getPaymentScheme().toUpperCase().contains("MASTERCARD")) {
         // Compared with the VISA set, the MASTERCARD set adds slots 141 to 148, 168, 169 and 176
         // to 184, and leaves out 161 to 167.
         if ("CARDPOINT".toUpperCase().equals("CARDPOINT")) {
            this.printLine(45, 129, "");
            this.printLine(45, 130, "");
            this.printLine(45, 131, "");
            this.printLine(45, 132, "");
            this.printLine(45, 133, "");
            this.printLine(45, 134, "");
            this.printLine(45, 135, "");
            this.printLine(45, 136, "");
            this.printLine(45, 137, "");
            this.printLine(45, 138, "");
            this.printLine(45, 139, "");
            this.printLine(45, 140, "");
            this.printLine(45, 141, "");
            this.printLine(45, 142, "");
            this.printLine(45, 143, "");
            this.printLine(45, 144, "");
            this.printLine(45, 145, "");
            this.printLine(45, 146, "");
            this.printLine(45, 147, "");
            this.printLine(45, 148, "");
            this.printLine(45, 160, "");
            this.printLine(45, 168, "");
            this.printLine(45, 169, "");
            this.printLine(45, 176, "");
            this.printLine(45, 177, "");
            this.printLine(45, 178, "");
            this.printLine(45, 179, "");
            this.printLine(45, 180, "");
            this.printLine(45, 181, "");
            this.printLine(45, 182, "");
            this.printLine(45, 183, "");
            this.printLine(45, 184, "");
         } else if ("CARDPOINT".toUpperCase().equals("CYVEVIA")) {
            this.printLine(45, 208, "");
            this.printLine(45, 209, "");
            this.printLine(45, 210, "");
            this.printLine(45, 211, "");
            this.printLine(45, 212, "");
         }
      }

      // These closing slots are sent for every scheme, matched or not.
      this.printLine(45, 224, "");
      this.printLine(45, 225, "");
      this.printLine(45, 226, "");
      this.printLine(45, 227, "");
      this.printLine(45, 228, "");
   }

   /**
    * Called only when the tip is positive. It recomputes the same scaled amount as the caller and
    * places it at slot 52 for language "R" or slot 53 otherwise, unlike the 39 and 35 used after
    * the header.
    */
   protected void printDiscountLines(TransactionData data) throws PrinterException {
      this.printLine(45, 50, "");
      Decimal div = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
      this.printLine(45, data.getLanguage().equals("R") ? 52 : 53, div.format("0.00"));
      this.printLine(45, 54, data.getAmount().formatWithDigits(6));
      // Cashback slot 56 is skipped only when the value is exactly zero, so a negative value is
      // still printed.
      if (!data.getCashback().isZero()) {
         this.printLine(45, 56, data.getCashback().format("0.00"));
      }

      // A non-empty receipt number is printed with a literal "%" appended; for example, "42"
      // becomes "42%".
      if (data.getReceiptNumber() != null && data.getReceiptNumber().length() != 0) {
         this.printLine(45, 57, data.getReceiptNumber() + "%");
      }

      this.printLine(45, 66, "");
      this.printLine(45, 68, "");
      this.printLine(45, 69, data.getTip().format("0.00"));
   }

   /**
    * Sends each of the five optional fields only when it is non-empty, at slots 113 and 115 to
    * 118. Each getter's result is dereferenced without a null check, so a null value would raise
    * NullPointerException.
    */
   protected void printTrailer(TransactionData data) throws PrinterException {
      if (data.getAtc().length() != 0) {
         this.printLine(45, 113, data.getAtc());
      }

      if (data.getErrorMessage().length() != 0) {
         this.printLine(45, 115, data.getErrorMessage());
      }

      if (data.getCurrencyName().length() != 0) {
         this.printLine(45, 116, data.getCurrencyName());
      }

      if (data.getResponseCode().length() != 0) {
         this.printLine(45, 117, data.getResponseCode());
      }

      if (data.getCardNumberMasked().length() != 0) {
         this.printLine(45, 118, data.getCardNumberMasked());
      }
   }

   /**
    * Prints free-form text through slots with first argument 35, after converting it to the
    * printer code page. "$n" becomes a line break and "$l" is forced onto its own row; for
    * example, "A$lB" splits into the rows "A", "$l" and "B". Any row containing "$d" is dropped,
    * and the remaining rows are rejoined and wrapped to the given width.
    */
   protected void printText(String text, int width) throws PrinterException {
      String forPrint = convertText(text);
      String[] lines = StringUtils.split(forPrint.replace("$n", "\n").replace("$l", "\n$l\n"), "\n");
      String result = "";
      String[] rows;
      int len = (rows = lines).length;

      int i;
      String[] wrappedLines;
      // rows containing "$d" are left out of the printout
      for (i = 0; i < len; i++) {
         String row = rows[i];
         if (!row.contains("$d")) {
            result = result + row + "\n";
         }
      }

      // If wrapping yields no rows, nothing is sent, not even slot 1 or the closing "N".
      wrappedLines = StringUtils.wrapLines(result, width);
      if (wrappedLines.length != 0) {
         try {
            this.printLine(35, 1, "");
            rows = wrappedLines;
            len = wrappedLines.length;

            for (i = 0; i < len; i++) {
               String row = rows[i];
               // Each wrapped row goes to slot 3 with a three-space indent after being fitted to
               // the width. Markers other than $n, $l and $d are not interpreted here.
               this.printLine(35, 3, "   " + StringUtils.fitToWidth(row, width));
            }
         } finally {
            // Once any slot has been attempted, "N" is sent even if a row fails; a
            // PrinterException reaches the caller as is.
            this.sendCommand("N");
         }
      }
   }

   /**
    * Shared body for the three short status slips: the header, the scaled amount, a MessageBundle
    * label at slot 42 chosen by operationStatus, then slot 44 and the trailer. 'C' prints the
    * label alone, while 'D' and 'E' also print the merchant name, converted and fitted to 29
    * characters, at slot 43. Any other character prints neither slot 42 nor slot 43, and no DCC,
    * tip or card-scheme slots are ever sent.
    */
   protected void printOperationStatus(TransactionData data, char operationStatus) throws PaymentProcessException {
      try {
         this.printLine(45, 1, "");
         this.printDocumentHeader(data);
         Decimal div = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
         this.printLine(45, data.getLanguage().equals("R") ? 39 : 35, div.format("0.00"));
         String merchantName;
         switch (operationStatus) {
            case 'C':
               // Unlike the merchant name, the label is sent as MessageBundle returns it, without
               // convertText.
               this.printLine(45, 42, MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.OPERACJA_PRZERWANA"));
               break;
            case 'D':
               this.printLine(45, 42, MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.ODMOWA!"));
               merchantName = StringUtils.fitToWidth(this.convertText(data.getMerchantName()), 29);
               this.printLine(45, 43, merchantName);
               break;
            case 'E':
               this.printLine(45, 42, MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.OPERACJA_NIEWYKONALNA"));
               merchantName = StringUtils.fitToWidth(this.convertText(data.getMerchantName()), 29);
               this.printLine(45, 43, merchantName);
         }

         this.printLine(45, 44, "");
         this.printTrailer(data);
         this.printLine(45, 119, "");
      } catch (PrinterException e) {
         throw new PaymentProcessException(e.getMessage(), e);
      } finally {
         try {
            this.sendCommand("N");
         } catch (PrinterException commandError) {
            throw new PaymentProcessException(commandError.getMessage(), commandError);
         }
      }
   }

   /**
    * Delegates with status 'C', which prints only the label at slot 42.
    */
   @Override
   public void printZReport(TransactionData data, boolean reprint) throws PaymentProcessException {
      printOperationStatus(data, 'C');
   }

   /**
    * Follows the same sequence as printLastTransaction but sends every empty slot from 80 to 88.
    */
   @Override
   public void printCancellation(TransactionData data, boolean reprint) throws PaymentProcessException {
      try {
         this.printLine(45, 1, "");
         this.printDocumentHeader(data);
         Decimal div = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.HUNDRED, 2);
         this.printLine(45, data.getLanguage().equals("R") ? 39 : 35, div.format("0.00"));
         if (data.getDccAmount().isPositive()) {
            Decimal dccAmount = data.getDccAmount();
            Decimal totalAmount = div.add2(dccAmount);
            this.printLine(45, 37, dccAmount.format("0.00"));
            this.printLine(45, 38, totalAmount.format("0.00"));
         }

         this.printLine(45, 44, "");
         if (data.getTip().isPositive()) {
            this.printDiscountLines(data);
         }

         this.printLine(45, 80, "");
         this.printLine(45, 81, "");
         this.printLine(45, 82, "");
         this.printLine(45, 83, "");
         this.printLine(45, 84, "");
         this.printLine(45, 85, "");
         this.printLine(45, 86, "");
         this.printLine(45, 87, "");
         this.printLine(45, 88, "");
         this.printTrailer(data);
         this.printLine(45, 119, "");
         if (data.getTip().isPositive()) {
            this.printCardPayments(data);
         }
      } catch (PrinterException e) {
         throw new PaymentProcessException(e.getMessage(), e);
      } finally {
         try {
            this.sendCommand("N");
         } catch (PrinterException commandError) {
            throw new PaymentProcessException(commandError.getMessage(), commandError);
         }
      }
   }

   /**
    * Builds the whole shift report as one string and prints it through printText at width 26, so
    * its line breaks, dropped rows and wrapping follow printText's rules.
    */
   @Override
   public void printCashStatus(FiscalPrinter.CashStatusReport report) throws PrinterException {
      // The cashier name goes through toPrinterCharset and then convertText, and is fitted to 20
      // characters for the %20s field.
      String cashierName = StringUtils.fitToWidth(this.convertText(this.toPrinterCharset(getCashierName(report.getOperator()))), 20);

      try {
         StringBuilder sb = new StringBuilder();
         sb.append(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.ROZLICZENIE_ZMIANY_KASJERA"));
         // The ECR number line is added only when it is non-null and non-empty.
         if (report.getECRNumber() != null && report.getECRNumber().length() > 0) {
            sb.append(report.getECRNumber() + "\n");
         }

         // The report date is the current time when the report is built, not a time taken from the
         // report.
         sb.append(String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.Data_%1$tF_%1$tR"), new GregorianCalendar()));
         sb.append("\n");
         sb.append(String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.Nazwisko_%20s"), cashierName));
         sb.append(String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.Poczatek_%1$tF_%1$tR"), report.getShiftBeginTime().toCalendar()));
         sb.append(String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.Koniec___%1$tF_%1$tR"), report.getShiftEndTime().toCalendar()));
         sb.append("\n");
         sb.append("--------------------------\n");
         sb.append(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.|________OPERACJE________|"));
         sb.append("--------------------------\n");
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.ILOSC_PARAGONOW_%9s"),
                  String.valueOf(report.getTotalReceiptCount())
               )
            )
         );
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.ILOSC_PAR._ANUL._%8s"),
                  String.valueOf(report.getTotalCanceledReceiptCount())
               )
            )
         );
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.ILOSC_STORNO_%12s"),
                  String.valueOf(report.getTotalStornoCount())
               )
            )
         );
         sb.append("--------------------------\n");
         sb.append(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.|_________OBROTY_________|"));
         sb.append("--------------------------\n");
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.SPRZEDAZ_CAL._%11s"),
                  this.formatAmount(report.getTotalSale())
               )
            )
         );
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.SPRZEDAZ_GOT._%11s"), this.formatAmount(report.getTotalCashSale())
               )
            )
         );
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.ZAP._ZA_RACHUNKI%9s"),
                  this.formatAmount(report.getTotalBill())
               )
            )
         );
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.GOT._ZA_RACHUNKI%9s"), this.formatAmount(report.getTotalCashInForBill())
               )
            )
         );
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.ZAKUP_DOLADOWAN_%9s"),
                  this.formatAmount(report.getTotalPrepaid())
               )
            )
         );
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.OPAK._SPRZEDANE_%9s"), this.formatAmount(report.getTotalDeposit())
               )
            )
         );
         sb.append(
            convertText(
               String.format(
                  MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.OPAK._ZWROCONE_%10s"), this.formatAmount(report.getTotalDepositReturned())
               )
            )
         );
         sb.append(
            convertText(
               String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.WPLATY_%18s"), this.formatAmount(report.getTotalCashIn()))
            )
         );
         sb.append(
            convertText(
               String.format(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.WYPLATY_%17s"), this.formatAmount(report.getTotalCashOut()))
            )
         );
         sb.append("--------------------------\n");
         sb.append(MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.|_______STAN_KASY________|"));
         sb.append("--------------------------\n");
         // Payment entries are walked twice so that all default-currency blocks come first and the
         // rest follow, each group keeping the array's order. For example, entries A
         // (non-default), B (default) and C (non-default) print B, A, C.
         Iterator iterator = java.util.Arrays.asList(report.getPaymentInfo()).iterator();

         FiscalPrinter.SaleItem invoice;
         while (iterator.hasNext()) {
            invoice = (FiscalPrinter.SaleItem)iterator.next();
            if (invoice.isDefaultCurrency()) {
               sb.append(this.appendRegisterTotals(invoice));
            }
         }

         // A fresh iterator is needed because the first one is exhausted.
         iterator = java.util.Arrays.asList(report.getPaymentInfo()).iterator();

         while (iterator.hasNext()) {
            invoice = (FiscalPrinter.SaleItem)iterator.next();
            if (!invoice.isDefaultCurrency()) {
               sb.append(this.appendRegisterTotals(invoice));
            }
         }

         // Ends with three blank lines, then a dotted line and the bundle text keyed Podpis, each
         // of these two rows prefixed with "$c".
         sb.append("\n").append("\n").append("\n").append(String.format("$c%s\n", "....................")).append(String.format("$c%s\n", MessageBundle.getInstance().getText("TFiscalPrinterUposFPT260FV2.Podpis")));
         this.printText(sb.toString(), 26);
      } catch (PrinterException e) {
         // The PrinterException is rewrapped with the same message and the original as its cause.
         throw new PrinterException(e.getMessage(), e);
      }
   }
}
