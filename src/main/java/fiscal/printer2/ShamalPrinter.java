/*
 * Drives a fiscal receipt printer over a CommPort link with framed text commands. buildCommand
 * frames a command code and its parameters with a header, a hex sequence number, CR separators and
 * an XOR checksum. sendAndReceive checks the paper flag, sends the frame, reads the reply up to
 * its closing backslash, parses it and retries some errors, and sendCommand raises on any nonzero
 * error code. Calls share the cached PrinterState, the open ReceiptRecord in currentTransaction,
 * the sequence counter and the buyer data. A receipt runs as beginTransaction, then item, storno
 * and package lines, then finishReceipt or cancelReceipt.
 */
package fiscal.printer2;

import static fiscal.printer2.PrinterException.ErrorCode.IO_ERROR;
import static fiscal.printer2.PrinterException.ErrorCode.LINE_ERROR;
import static fiscal.printer2.PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE;
import static fiscal.printer2.PrinterException.ErrorCode.TRANSACTION_ERROR;
import static java.util.logging.Level.WARNING;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.ReceiptFormat;
import app.tlv.PaymentTerminal.ReportData;
import app.tlv.PaymentTerminal.TransactionData;
import comm.CommException;
import comm.CommPort;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.PrinterException.ErrorCode;
import fiscal.printer2.PrinterException.ErrorInfo;
import fiscal.text.NamedBitSet;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.ArrayList;

class ShamalPrinter extends AbstractFiscalPrinter {

   /**
    * Klucze używane do odpowiednich stawek w tablicy stawek.
    */
   private static final Decimal zeroRateKey = Amounts.fromInt(100);
   /**
    * Slot value that marks an exempt rate in the printer's rate table. findVatRateIndex looks up
    * exempt rates by this key instead of by a percentage, and getFiscalReport reports a slot
    * holding it as exempt at 0%. getFiscalReport leaves slots equal to zeroRateKey out entirely.
    */
   private static final Decimal exemptRateKey = Amounts.fromInt(101);
   /**
    * Holds the salesData argument of the latest beginTransaction.
    */
   protected String transactionId;
   /**
    * Two-digit hex sequence that buildCommand stamps into every frame and advances on each build.
    * Being a byte, it goes from 127 to -128, which %02X prints as "80", so the field runs 01 to
    * FF, then 00, and repeats.
    */
   protected byte sequence = 1;
   /**
    * Parsed reply of the status query; it stays null until refreshPrinterState first succeeds.
    * beginTransaction treats null as a session not yet started and calls initSession, and
    * findVatRateIndex refuses to run without it.
    */
   protected PrinterState printerState = null;

   /**
    * System milisekund w momencie wykonania ostatnie synchronizacji zegarów
    */
   protected long lastClockSync = 0;
   /**
    * Dane kasjera zarejestrowanego jako nabywca
    */
   protected FiscalPrinter.Cashier currentBuyer = null;
   /**
    * Numer operatora używany podczas rejestrowania nabywcy
    */
   protected String operatorId = "0";

   /**
    * Only hands the settings, logger and port to the base class. The port is opened later, by
    * openConnection, on the first send or read.
    */
   protected ShamalPrinter(PrefStore prefs, PrefStore reportPrefs,
         AppLogger logger, CommPort connection) {
      super(prefs, reportPrefs, logger, connection);
   }

   /**
    * Starts a printer session: two setup commands, a status refresh, a clock sync and, when the
    * refreshed status is nonzero, one more command. It runs from openConnection after the port
    * opens and from ensureConnected on a port that is already open.
    */
   private void initSession() throws PrinterException {
      // Stamped first, so the ten-minute test in beginTransaction counts from this session start
      // even if a later step throws.
      lastClockSync = System.currentTimeMillis();

      // Sent through sendAndReceive rather than sendCommand, so a nonzero error code in these
      // replies is not raised; only transport failures stop the setup.
      sendAndReceive(buildCommand("+a"));
      sendAndReceive(buildCommand(",e", "1"));

      // Loads printerState, which the status check at the end of this method reads.
      refreshPrinterState();

      // A failed clock sync only logs a warning, so the session still finishes setting up.
      try {
         syncClock(false);
      } catch (PrinterException ex) {
         // Logs the ErrorInfo description when the exception carries one, and the exception
         // message otherwise.
         ErrorInfo errInfo = ex.getInfo();
         logger.logWithCause(WARNING,
               errInfo != null ? ex.getInfo().getDescription() : ex.getMessage(), ex);
      }
      // Unlike the setup commands, this one goes through sendCommand, so an error reply here does
      // abort initSession.
      if (printerState.status != 0) {
         sendCommand(buildCommand(",j", "0"), OPERATION_NOT_POSSIBLE);
      }
   }

   /**
    * Sends the version query and joins the first three reply parameters with single spaces. If the
    * reply has fewer than three parameters, ArrayList.get throws IndexOutOfBoundsException.
    */
   private String readVersion() throws PrinterException {
      ResponsePacket rp = sendCommand(buildCommand("*f", "0"), OPERATION_NOT_POSSIBLE);
      return String.format("%s %s %s", rp.parameters.get(0), rp.parameters.get(1), rp.parameters.get(2));
   }

   /**
    * Reads one reply frame character by character up to the first backslash, which addChecksum
    * puts last on every frame, then parses it into a ResponsePacket. Any CommException, including
    * the one raised here for a bad read count, becomes a PrinterException of kind IO_ERROR with
    * the localized receive-error message.
    */
   private ResponsePacket readResponse() throws PrinterException {
      StringBuilder response = new StringBuilder();
      char ch;
      // Makes sure the port is open before the first read; a port that is already active is left
      // as it is.
      openConnection();
      do {
         try {
            ch = (char) context.get();
            // Each get must report exactly one character read; any other count is handled as a
            // printer that did not answer or a broken packet.
            if (context.getLastReadCount() == 1) {
               response.append(ch);
            } else {
               throw new CommException(MessageBundle.getInstance()
                     .getText("TFiscalPrinterFasyShamal100.Drukarka_nie_odpowiada_lub_przerwany_pakiet"));
            }
         } catch (CommException ex) {
            // The "!<...>" marker tags failed receives in the log, apart from normal reply dumps.
            logFine("DF:", "!<" + ex.getMessage() + ">", 0);
            throw new PrinterException(MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Blad_odbioru_odpowiedzi_z_drukarki"),
                  createPrinterError(IO_ERROR, 0), ex);
         }
      }
      while (ch != '\\');
      // The whole raw frame is logged before parsing, so a malformed reply still shows in the log.
      logFine("DF:", response.toString(), 0);
      ResponsePacket rp;
      try {
         // The constructor checks framing and numeric fields. Its exception is logged and rethrown
         // unchanged, so the caller sees the parser's own message.
         rp = new ResponsePacket(response.toString());
      } catch (PrinterException ex) {
         logFine("DF:", "!<" + ex.getMessage() + ">", 0);
         throw ex;
      }
      return rp;
   }

   /**
    * Sends the buyer command built from currentBuyer and operatorId. beginTransaction calls it
    * before assigning the new cashier and operator, so there it sends the values stored by the
    * previous transaction. cancelReceipt and openConnection send whatever is stored at that
    * moment.
    */
   private void sendBuyerInfo() throws PrinterException {
      // Without a buyer the first parameter is a single dot. Otherwise fixLength cuts or pads the
      // cashier name to 10 characters, and encodeText then converts it.
      String param1 = currentBuyer != null
            ? this.encodeText(StringUtils.fixLength(getCashierName(currentBuyer), 10))
            : ".";
      // The operator number is trimmed and fitted to 3 characters; it does not pass through
      // encodeText.
      String param2 = StringUtils.fixLength(operatorId.trim(), 3);
      sendCommand(buildCommand("%e", param1, param2), OPERATION_NOT_POSSIBLE);
   }

   /**
    * Writes one complete frame to the port, opening the port first if needed, and logs it with the
    * "PC:" prefix. A CommException becomes a PrinterException of kind IO_ERROR with code 0.
    */
   private void sendRaw(String command) throws PrinterException {
      openConnection();
      logFine("PC:", command, 0);
      try {
         context.writeString(command, true);
      } catch (CommException ex) {
         throw new PrinterException(MessageBundle.getInstance()
               .getText("TFiscalPrinterFasyShamal100.Blad_wyslania_znakow_na_port"),
               createPrinterError(IO_ERROR, 0));
      }
   }

   /**
    * Adds up getTotal of every item with add2, starting from Amounts.ZERO, so an empty array gives
    * zero. finishReceipt sends this sum as the items total.
    */
   private Decimal sumAmounts(SaleItem[] items) {
      Decimal result = Amounts.ZERO;
      for (SaleItem item : items) {
         result = result.add2(item.getTotal());
      }
      return result;
   }

   /**
    * Maps a free-text unit to the printer's numeric unit code, or 0 when nothing matches. The text
    * is copied, dots and commas become spaces, and it is trimmed and lowercased. Aliases are then
    * reduced to short forms, and the short form picks the code. For example "Szt." becomes "szt"
    * and gives 1, "Litrów" becomes "l" and gives 2, and "k.g" becomes "k g", which matches nothing
    * and gives 0. A null unit throws NullPointerException at the copy.
    */
   private int unitCode(String shortUnit) {
      int unitId = 0;
      shortUnit = new String(shortUnit);
      // The replacement runs before trim, so a trailing dot or comma becomes trailing space that
      // trim then removes.
      shortUnit = shortUnit.replace('.', ' ');
      shortUnit = shortUnit.replace(',', ' ');
      shortUnit = shortUnit.trim();
      shortUnit = shortUnit.toLowerCase();
      // Aliases are compared only as whole strings, so plural or abbreviated forms not listed here
      // fall through to code 0.
      if (shortUnit.equals("litr")
            || shortUnit.equals("litry")
            || shortUnit.equals("litrów")
            || shortUnit.equals("ltr")) {
         shortUnit = "l";
      } else if (shortUnit.equals("kilo")
            || shortUnit.equals("kilogram")) {
         shortUnit = "kg";
      } else if (shortUnit.equals("gram")
            || shortUnit.equals("gr")
            || shortUnit.equals("gramy")) {
         shortUnit = "g";
      } else if (shortUnit.equals("mtr")
            || shortUnit.equals("metry")) {
         shortUnit = "m";
      } else if (shortUnit.equals("ton")
            || shortUnit.equals("tony")) {
         shortUnit = "t";
      }
      // Short forms map to codes 1 to 6 in this order: szt, l, t, kg, g, m.
      if (shortUnit.equals("szt")) {
         unitId = 1;
      } else if (shortUnit.equals("l")) {
         unitId = 2;
      } else if (shortUnit.equals("t")) {
         unitId = 3;
      } else if (shortUnit.equals("kg")) {
         unitId = 4;
      } else if (shortUnit.equals("g")) {
         unitId = 5;
      } else if (shortUnit.equals("m")) {
         unitId = 6;
      }
      return unitId;
   }

   /**
    * Sends the report command with parameter "1" and raises OPERATION_NOT_POSSIBLE if the printer
    * answers with an error code.
    */
   public void printZReport() throws PrinterException {
      sendCommand(buildCommand("+b", "1"), OPERATION_NOT_POSSIBLE);
   }

   /**
    * Returns the slot index, 0 to 6, of the printer rate table that holds the given rate;
    * printItemLine sends this index in the item command. An exempt rate is looked up by
    * exemptRateKey and any other rate by its value. For example, with slots holding 23, 8 and 5, a
    * rate of 8 returns 1. If no table is loaded, or no slot is equal, the method raises
    * OPERATION_NOT_POSSIBLE.
    */
   protected int findVatRateIndex(VatRate vatRate) throws PrinterException {
      if (printerState == null) {
         throw new PrinterException(MessageBundle.getInstance()
               .getText("TFiscalPrinterFasyShamal100.Nieodczytana_tablica_stawek_VAT_z_drukarki"),
               createPrinterError(OPERATION_NOT_POSSIBLE, 0));
      }
      Decimal code;
      if (vatRate.isExempt()) {
         code = exemptRateKey;
      } else {
         code = vatRate.getValue();
      }
      // A linear search over the seven parsed slots, in which the first equal slot wins, so
      // duplicate values resolve to the lowest index.
      for (int idx = 0; idx < printerState.vatRateValues.length; ++idx) {
         if (printerState.vatRateValues[idx].compareTo2(code) == 0) {
            return idx;
         }
      }
      // Reached only when no slot equals the key, for example for a rate the printer has not been
      // programmed with.
      throw new PrinterException(MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.Nieustawiona_stawka_VAT_towaru_na_drukarce"),
            createPrinterError(OPERATION_NOT_POSSIBLE, 0));
   }

   /**
    * Sends one payment command with the amount at two decimals and a fixed "0.00" as the second
    * value; for example 12.5 goes out as "12.50".
    */
   @Override
   public void printPlnPayment(FiscalPrinter.Cashier cashier, String payDescription,
         Decimal amount, String description, String payText) throws PrinterException {
      sendCommand(buildCommand(")c",
            amount.format("0.00"),
            "0.00"),
            OPERATION_NOT_POSSIBLE);
   }

   /**
    * Opens a receipt or reuses one left unclosed. It starts the session when no state is cached,
    * reconnects every ten minutes, and sends the buyer info while the fiscal day is open. It then
    * stores the new cashier and operator and refreshes the status to read the printer's last
    * receipt number. An unclosed record for the same fiscalId is kept and marked simulated when
    * that number changed since it was opened, and is dropped otherwise; a record for another
    * fiscalId is dropped. The open command is sent only when no record remains, and the returned
    * record always has its line counter reset to 1.
    */
   @Override
   public FiscalPrinter.Receipt beginTransaction(
         FiscalPrinter.Cashier cashier, String operatorId,
         String fiscalId, boolean fiscal, Flight flight,
         Callback callback, String salesData) throws PrinterException {
      logFine("", MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.#############_Rozpoczecie_transakcji_nr_sys._") + fiscalId
            + " #################", 1);
      // The session setup runs on the first call after construction, and on any call while no
      // state has been loaded.
      if (printerState == null) {
         initSession();
      }

      // test czasu, co 10 min:
      long now = System.currentTimeMillis();
      // Ten minutes is 600000 ms and the test is strict: with lastClockSync at t, a call at t +
      // 600000 does nothing and one at t + 600001 reconnects. The stamp is updated before
      // ensureConnected, so a failed reconnect is not retried until another ten minutes pass.
      if (((now - 1000 * 60 * 10)) > lastClockSync) {
         lastClockSync = now;
         ensureConnected();
      }
      // Each check costs one status query to the printer.
      if (this.isFiscalDayOpen()) {
         sendBuyerInfo();
      }
      currentBuyer = cashier;
      this.operatorId = operatorId;

      transactionId = salesData;

      // The receipt number must be current here, because the reconciliation below compares it with
      // the number stored in the record when it was opened.
      refreshPrinterState();
      logFine("", MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.###_Numer_ostatniego_par._na_drukarce_")
            + this.printerState.receiptNumber, 1);

      // A record is still set when a previous receipt ended without finishReceipt clearing it or
      // cancelReceipt succeeding, for example after finishReceipt raised.
      if (currentTransaction != null) {
         logFine("", MessageBundle.getInstance()
               .getText("TFiscalPrinterFasyShamal100.___###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu"),
               0);
         // The same fiscalId means the caller is retrying the same receipt.
         if (fiscalId.compareTo(((ReceiptRecord) currentTransaction).fiscalId) == 0) {
            logFine("", MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.___#_-_numer_systemowy_zgadza_sie_z_biezacym"),
                  0);
            // A changed number means the printer completed a receipt after the record was opened,
            // for instance opened at 41 and now reading 42. The record is then marked simulated
            // and no open command is sent. Item, storno and package calls return at once for it,
            // and finishReceipt only clears it.
            if (printerState.receiptNumber != ((ReceiptRecord) currentTransaction).systemNumber) {
               logFine("", MessageBundle.getInstance()
                     .getText("TFiscalPrinterFasyShamal100.___#_-_zmiana_numeru_paragonu_na_drukarce_")
                     + ((ReceiptRecord) currentTransaction).systemNumber
                     + MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100._na_")
                     + printerState.receiptNumber,
                     0);
               logFine("", MessageBundle.getInstance()
                     .getText("TFiscalPrinterFasyShamal100.___#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"),
                     0);
               ((ReceiptRecord) currentTransaction).simulated = true;
            } else {
               logFine("", MessageBundle.getInstance()
                     .getText("TFiscalPrinterFasyShamal100.___#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"),
                     0);
               // The number did not change, so the earlier attempt produced no receipt. The record
               // is dropped and a fresh open command is sent below.
               currentTransaction = null;
            }
         } else {
            logFine("", MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.___#_-_numer_systemowy_sie_nie_zgadza"),
                  0);
            // A different fiscalId abandons the old record and opens a new receipt for the new
            // one.
            currentTransaction = null;
         }
      }
      // The first open parameter is "2" for a fiscal receipt and "0" otherwise; the second is a
      // localized label followed by the fiscalId. An error reply raises TRANSACTION_ERROR and
      // leaves currentTransaction null.
      if (currentTransaction == null) {
         sendCommand(buildCommand("%b",
               fiscal
                     ? "2"
                     : "0",
               MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nr_") + fiscalId),
               TRANSACTION_ERROR);
         // The record keeps the receipt number read before this receipt is printed; later
         // reconciliation and cancelReceipt compare against it.
         currentTransaction = new ReceiptRecord(fiscalId, printerState.receiptNumber, fiscal);
      }
      ((ReceiptRecord) currentTransaction).resetLineCounter();
      return currentTransaction;
   }

   /**
    * Opens the port only when no context is active, then logs the printer version, sends the buyer
    * info if the fiscal day is open and runs initSession. Commands sent during these steps call
    * openConnection again, but the context is active by then, so they go straight through.
    */
   protected void openConnection() throws PrinterException {
      if (context == null || !context.isActive()) {
         try {
            // A port string containing a colon goes to openByConfig as a whole; any other string
            // goes to open2 at 19200 baud, 8 data bits, 1 stop bit and no parity.
            if (port.contains(":")) {
               this.context.openByConfig(port);
            } else {
               this.context.open2(port, CommPort.BaudRate.BR_19200,
                     CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
            }
            // Sets the timeout to 3000. sendCommandWithTimeout changes it only for the length of
            // one command and then restores this value.
            context.setTimeout(3000);
         } catch (CommException ex) {
            throw new PrinterException(MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Blad_otwarcia_portu_komunikacyjnego"),
                  createPrinterError(OPERATION_NOT_POSSIBLE, 0));
         }
         // readVersion is the first command on the new link, so a printer that does not answer
         // fails here, after the port itself has opened.
         logFine("", MessageBundle.getInstance()
               .getText("TFiscalPrinterFasyShamal100.###_Otwarto_polaczenie_z_drukarka_") + readVersion(), 1);
         if (this.isFiscalDayOpen()) {
            sendBuyerInfo();
         }
         initSession();
      }
   }

   /**
    * Payment terminal printouts are not supported: the call always throws PaymentProcessException
    * with the localized not-supported message. printCancellation, printCopy, printSummary, the
    * TransactionData form of printZReport and printLastTransaction do the same.
    */
   @Override
   public void printTransactionReceipt(TransactionData td, boolean duplicate) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
   }

   /**
    * Sends one sale or storno line with the item command; the name is laid out by buildAmountLine
    * and converted by encodeText. With printLineDiscount set, the gross value is the plain price
    * times quantity, and the discount travels in its own type and value fields. Without it,
    * applyDiscount folds the discount into the gross value, the unit price is recomputed from
    * that, and the discount fields are zero. cancellation sets the storno flag to "1".
    */
   protected void printItemLine(FiscalPrinter.Receipt receipt, String itemName,
         String unit, VatRate vatRate, Decimal quantity, Decimal price,
         Discount discount, boolean cancellation)
         throws PrinterException {
      // Validates the receipt before anything is sent.
      checkTransaction(receipt);

      Decimal pricePlusDiscount;
      Decimal value;
      String itemLine;
      int discountType;
      itemLine = buildAmountLine(itemName, vatRate, "", 1, 25, ' ');
      itemLine = encodeText(itemLine);
      if (printLineDiscount) {
         // Rounded half up to two decimals: quantity 3 at 1.99 gives 5.97.
         pricePlusDiscount = price.multiply(quantity).roundHalfUp(2);

         // Type codes: a RATE discount is 2 when positive and 4 when not, and a VALUE discount is
         // 1 when positive and 3 when not. The magnitude is always sent, so VALUE -0.50 goes out
         // as type 3 with value 0.50. Any other discount type sends type 0 and zero.
         switch (discount.getType()) {
            case RATE:
               value = discount.getValue().signum() > 0
                     ? discount.getValue()
                     : discount.getValue().negate();
               discountType = discount.getValue().signum() > 0
                     ? 2
                     : 4;
               break;
            case VALUE:
               value = discount.getValue().signum() > 0
                     ? discount.getValue()
                     : discount.getValue().negate();
               discountType = discount.getValue().signum() > 0
                     ? 1
                     : 3;
               break;
            default:
               value = Amounts.ZERO;
               discountType = 0;
         }

      } else {
         // Here the unit price sent is the discounted gross divided by quantity, rounded half up
         // to two decimals. If applyDiscount returns 5.47 for quantity 3, the price becomes 1.82
         // while the gross stays 5.47.
         pricePlusDiscount = applyDiscount(quantity, price, discount, getDiscountMode());
         price = pricePlusDiscount.divideHalfUp(quantity, 2);
         discountType = 0;
         value = Amounts.ZERO;
      }
      // Parameter order: name, quantity at three decimals, unit code, rate slot index, unit price,
      // gross value, discount type, discount value, an empty field, storno flag, an empty field.
      // If the rate is not programmed on the printer, the slot lookup raises before anything is
      // sent.
      sendCommand(buildCommand("%c",
            itemLine,
            quantity.format("0.000"),
            String.valueOf(unitCode(unit)),
            String.valueOf(findVatRateIndex(vatRate)),
            price.format("0.00"),
            pricePlusDiscount.format("0.00"),
            String.valueOf(discountType),
            value.format("0.00"),
            "",
            cancellation
                  ? "1"
                  : "0",
            ""),
            LINE_ERROR);
   }

   /**
    * Constant true.
    */
   public boolean isPrintingEnabled() {
      return true;
   }

   /**
    * Does nothing; no preliminary bill is sent to the printer.
    */
   @Override
   public void printPreliminaryBill(ReportSource source) {
   }

   /**
    * Sends a package line with the correction command. The value is quantity times amount, rounded
    * half up to two decimals, so quantity 2 at 0.50 gives 1.00. The open record's line counter is
    * sent and then incremented, so package lines in one receipt are numbered 1, 2, 3. The
    * last-but-one flag is "1" when isSale is true and "2" otherwise. currentTransaction is read
    * directly, so beginTransaction must have opened a receipt.
    */
   protected void printCorrection(String label, Decimal quantity,
         Decimal amount, boolean isSale)
         throws PrinterException {
      Decimal value = quantity.multiply(amount).roundHalfUp(2);
      // Quantity is formatted with two decimals here, not the three used for item lines.
      sendCommand(buildCommand("%d",
            String.valueOf(((ReceiptRecord) currentTransaction).lineCounter++),
            quantity.format("0.00"),
            amount.format("0.00"),
            value.format("0.00"),
            isSale
                  ? "1"
                  : "2",
            "0"),
            LINE_ERROR);
   }

   /**
    * Constant true.
    */
   public boolean isFiscalMode() {
      return true;
   }

   /**
    * Prints a sale line, unless beginTransaction marked the receipt simulated; in that case
    * nothing is logged or sent. A null receipt is not skipped: it goes on to printItemLine, where
    * checkTransaction handles it.
    */
   @Override
   public void printItem(FiscalPrinter.Receipt receipt, String itemName, String unit,
         VatRate vatRate, Decimal quantity, Decimal price,
         Discount discount, String[] additionalLines,
         String optionalArg, boolean cancellation)
         throws PrinterException {
      if (receipt != null && ((ReceiptRecord) receipt).simulated) {
         return;
      }
      // The logged product uses the raw price and quantity, before any discount.
      logFine("", MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.###_SPRZEDAZ_TOW._") + quantity
            + MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.szt._x_") + price + "zl. = "
            + quantity.multiply(price),
            1);
      printItemLine(receipt, itemName, unit, vatRate, quantity, price, discount, false);
   }

   /**
    * Does nothing.
    */
   @Override
   public void printReport(ReportData reportData, ReceiptFormat receiptFormat) {
   }

   /**
    * Sends the status query and replaces printerState with the parsed reply. A reply that fails to
    * parse throws before the assignment, so the previous state stays cached.
    */
   protected void refreshPrinterState() throws PrinterException {
      ResponsePacket rp = sendCommand(buildCommand("*c", "0"), OPERATION_NOT_POSSIBLE);
      printerState = new PrinterState(rp);
   }

   /**
    * Sends the log-off command with "0" and raises OPERATION_NOT_POSSIBLE on an error reply.
    */
   @Override
   public void operatorLogOff(FiscalPrinter.Cashier cashier, String operatorId) throws PrinterException {
      sendCommand(buildCommand(")h", "0"), OPERATION_NOT_POSSIBLE);
   }

   /**
    * With connect true it only closes the port, so the next command reopens it through
    * openConnection and runs the session setup again. With connect false nothing happens.
    */
   @Override
   public void configure(boolean connect, boolean advanced, String portSettings) {
      if (connect) {
         closeConnection();
      }
   }

   /**
    * Empty hook; finishReceipt calls it for non-fiscal receipts after sending the rate totals.
    */
   protected void clearItemOptions(AdditionalInfo[] items) {
   }

   /**
    * Sends one frame and returns its reply, making up to three attempts. Before sending, it waits
    * in checkPaperStatus until the paper flag clears. A failed read is remembered and retried. A
    * reply with a nonzero code first triggers a nested recovery send, unless its command field
    * reads "+A". Codes 74 to 77 are retried; every other code, zero included, is returned for the
    * caller to judge. Each attempt resends the identical frame, so the sequence number and
    * checksum do not change between retries.
    */
   protected ResponsePacket sendAndReceive(String command) throws PrinterException {
      PrinterException ex = null;
      ResponsePacket rp = null;
      // The paper check runs once per call, not once per retry.
      checkPaperStatus();
      for (int count = 0; count < 3; ++count) {
         sendRaw(command);
         try {
            rp = readResponse();
         } catch (PrinterException e) {
            ex = e;
            logFine("", ex.getMessage(), 0);
            rp = null;
            continue;
         }
         // The recovery send is itself a full sendAndReceive, with its own paper check and
         // retries, and any exception it raises ends this call.
         if (rp.errorCode != 0 && !rp.command.equals("+A")) {
            sendAndReceive(buildCommand("+a"));
         }
         // Example: three replies with code 74 use up the loop and raise IO_ERROR carrying 74. A
         // first reply with code 200 is returned at once, after the recovery send.
         switch (rp.errorCode) {
            case 77:
               // Za dużo parametrów w rozkazie
            case 76:
               // Nierozpoznany rozkaz
            case 75:
               // Przekrocz. max długości komunikatu
            case 74:
               break;
            // Błędna sumaKontrolna
            default:
               return rp;
         }
      }
      // After three failed attempts, the last reply, if there is one, supplies the error code;
      // otherwise the last read failure is wrapped. A failed read sets rp back to null, so a
      // failure on the final attempt reports the read error even if an earlier attempt got a
      // reply.
      if (rp != null) {
         ErrorInfo info = createPrinterError(IO_ERROR, rp.errorCode);
         throw new PrinterException(MessageBundle.getInstance()
               .getText("TFiscalPrinterFasyShamal100.Blad_komunikacji_z_drukarka"),
               info);
      }
      if (ex != null) {
         throw new PrinterException(ex.getMessage(), createPrinterError(IO_ERROR, 0), ex);
      }
      throw new PrinterException(MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.Blad_komunikacji_z_drukarka"),
            createPrinterError(IO_ERROR, 0));
   }

   /**
    * Runs sendAndReceive and raises a PrinterException of the caller's kind when the reply carries
    * a nonzero error code, with the message chosen by createPrinterError. For example, code 200
    * with TRANSACTION_ERROR gives the message of case 200. Otherwise it returns the reply so the
    * caller can read its parameters.
    */
   protected ResponsePacket sendCommand(
         String command,
         ErrorCode errCode) throws PrinterException {
      ResponsePacket rp = sendAndReceive(command);
      if (rp.errorCode != 0) {
         throw new PrinterException(MessageBundle.getInstance()
               .getText("TFiscalPrinterFasyShamal100.Blad_wykonania_rozkazu_na_drukarce"),
               createPrinterError(errCode, rp.errorCode));
      }
      return rp;
   }

   /**
    * Like sendCommand, but with the port timeout set to the given value for this one exchange. The
    * port is opened first so that a context exists to read the old timeout from. The finally block
    * restores the old value even when the exchange throws.
    */
   protected ResponsePacket sendCommandWithTimeout(
         String command,
         ErrorCode errCode,
         int timeout) throws PrinterException {
      openConnection();
      int oldtimeout = context.getTimeout();
      context.setTimeout(timeout);
      ResponsePacket rp;
      try {
         rp = sendAndReceive(command);
      } finally {
         context.setTimeout(oldtimeout);
      }
      if (rp.errorCode != 0) {
         throw new PrinterException(MessageBundle.getInstance()
               .getText("TFiscalPrinterFasyShamal100.Blad_wykonania_rozkazu_na_drukarce"),
               createPrinterError(errCode, rp.errorCode));
      }
      return rp;
   }

   @Override
   public int getMaxLength() {
      return 99;
   }

   /**
    * Sends a periodic report for a date range, using command "'d" for FULL and "'g" for any other
    * type. Years are sent as two digits through year % 100, and months and days without padding,
    * so a month below ten goes out as one digit. The 60 * 1000 timeout replaces the normal 3000
    * for this command only.
    */
   @Override
   public void printPeriodicReport(CalendarDate first, CalendarDate last, FiscalPrinter.ReportType mode)
         throws PrinterException {
      String commandName = mode == FiscalPrinter.ReportType.FULL
            ? "'d"
            : "'g";
      int firstYear = first.getYear() % 100;
      int firstMonth = first.getMonth();
      int firstDay = first.getDayOfMonth();
      int lastYear = last.getYear() % 100;
      int lastMonth = last.getMonth();
      int lastDay = last.getDayOfMonth();
      sendCommandWithTimeout(buildCommand(
            commandName,
            String.valueOf(firstYear),
            String.valueOf(firstMonth),
            String.valueOf(firstDay),
            String.valueOf(lastYear),
            String.valueOf(lastMonth),
            String.valueOf(lastDay)),
            OPERATION_NOT_POSSIBLE, 60 * 1000);
   }

   /**
    * Always throws PaymentProcessException, as printTransactionReceipt does.
    */
   @Override
   public void printCancellation(TransactionData td, boolean cancel) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
   }

   /**
    * Sends the value of the payment picked by selectPaymentMethod through printPaymentPln, which
    * uses a different command from printPlnPayment.
    */
   @Override
   public void printSale(FiscalPrinter.Cashier cashier, String operatorId, String description,
         String payText, Payment[] payments) throws PrinterException {
      printPaymentPln(cashier, operatorId,
            selectPaymentMethod(payments).getValue(), description, payText);
   }

   /**
    * Sends one rate total with the rate-total command: the slot number as decimal text and the
    * amount at two decimals. A zero amount sends nothing.
    */
   protected void sendVatRate(int vatNumber, Decimal vatValue) throws PrinterException {
      if (vatValue.isZero()) {
         return;
      }
      // An error reply raises OPERATION_NOT_POSSIBLE, which stops sendVatRates before the
      // remaining totals are sent.
      sendCommand(buildCommand("%g",
            String.valueOf(vatNumber),
            vatValue.format("0.00")),
            OPERATION_NOT_POSSIBLE);
   }

   /**
    * Always throws PaymentProcessException, as printTransactionReceipt does.
    */
   @Override
   public void printCopy(TransactionData td, boolean cancel) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
   }

   /**
    * Sends the value of the payment picked by selectPaymentMethod through printPlnPayment.
    */
   @Override
   public void printPaymentWithMethods(FiscalPrinter.Cashier cashier, String operatorId,
         String description, String payText, Payment[] payments)
         throws PrinterException {
      printPlnPayment(cashier, operatorId,
            selectPaymentMethod(payments).getValue(), description, payText);
   }

   /**
    * For each item in the default currency, sends up to six totals through sendVatRate: card and
    * credit both under slot 1, check under 2, coupon under 3, residual under 4 and money transfer
    * under 7. Zero amounts are skipped, so an item with only card 10.00 sends one command, slot 1
    * with "10.00". Items in other currencies send nothing.
    */
   protected void sendVatRates(SaleItem[] items) throws PrinterException {
      for (SaleItem item : items) {
         if (item.isDefaultCurrency()) {
            sendVatRate(1, item.getCard());
            sendVatRate(1, item.getCredit());
            sendVatRate(2, item.getCheck());
            sendVatRate(3, item.getCoupon());
            sendVatRate(4, item.getResidual());
            sendVatRate(7, item.getMoneyTransfer());
         }
      }
      for (SaleItem item : items) {
         if (item.isDefaultCurrency()) {
         }
      }
   }

   /**
    * Converts text from the UTF8 to the LATINII encoding of StringUtils before it goes into a
    * frame. It is used for item lines, cashier names and the cash status fields.
    */
   @Override
   protected String encodeText(String text) {
      return StringUtils.convertCharset(text, StringUtils.Encoding.UTF8, StringUtils.Encoding.LATINII);
   }

   /**
    * Sends the daily report command with "0" and today's date: the year as two zero-padded digits,
    * and month and day unpadded. Its 15 * 1000 timeout applies to this command only. A clock sync
    * follows; if it fails, the failure is logged as a warning and does not fail the report.
    */
   @Override
   public void printDailyReport(Payment2[] paymentInfo, Cashier cashierInfo, String printoutText)
         throws PrinterException {
      CalendarDate todayDate = DateUtils.now();
      sendCommandWithTimeout(buildCommand(")a", "0",
            String.format("%02d", todayDate.getYear() % 100),
            String.valueOf(todayDate.getMonth()),
            String.valueOf(todayDate.getDayOfMonth())),
            OPERATION_NOT_POSSIBLE, 15 * 1000);
      try {
         syncClock(true);
      } catch (PrinterException ex) {
         logger.log(WARNING,
               MessageBundle.getInstance()
                     .getText("TFiscalPrinterFasyShamal100.Nie_powiodla_sie_korekta_czasu_na_drukarce._")
                     + ex.getMessage());
      }
   }

   /**
    * Always throws PaymentProcessException, as printTransactionReceipt does.
    */
   @Override
   public void printSummary(TransactionData td, boolean cancel) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
   }

   /**
    * Constant false.
    */
   public boolean isRecoverable() {
      return false;
   }

   /**
    * Copies the text and makes control characters readable before base logging: ESC becomes
    * "<ESC>" and CR becomes "<CR>", so a logged frame shows its header and field breaks. Neither
    * character is special in a regular expression, so replaceAll matches them literally. A null
    * content throws at the copy.
    */
   @Override
   public void logFine(String prefix, String content, int priority) {
      content = new String(content);
      content = content.replaceAll("" + ((char) 27), "<ESC>");
      content = content.replaceAll("\r", "<CR>");
      super.logFine(prefix, content, priority);
   }

   /**
    * Sends the reset command through sendAndReceive, so an error code in the reply is not raised.
    * Transport failures are logged as warnings and swallowed.
    */
   public void resetPrinter() {
      try {
         sendAndReceive(buildCommand(
               "+c",
               "0"));
      } catch (PrinterException ex) {
         logger.logWithCause(WARNING, ex.getMessage(), ex);
      }
   }

   /**
    * Sends one payment command with the amount at two decimals and a fixed "0.00"; for example 7
    * goes out as "7.00".
    */
   @Override
   public void printPaymentPln(FiscalPrinter.Cashier cashier, String operatorId,
         Decimal amount, String description, String payText)
         throws PrinterException {
      sendCommand(buildCommand(")d",
            amount.format("0.00"),
            "0.00"),
            OPERATION_NOT_POSSIBLE);
   }

   /**
    * On an open port it reruns initSession, which also resyncs the clock. On a closed port,
    * openConnection opens it and runs initSession itself.
    */
   public void ensureConnected() throws PrinterException {
      if (context != null && context.isActive()) {
         // zegar
         initSession();
      } else {
         openConnection();
      }
   }

   /**
    * Closes only an active context; a null or inactive one is left alone, so a second call does
    * nothing.
    */
   @Override
   public void closeConnection() {
      if (context != null && context.isActive()) {
         context.close();
      }
   }

   /**
    * Builds a device status from a fresh status query. Slots not equal to zeroRateKey are counted
    * as configured rates. The mask selects the parts: 1 the receipt number, 2 the sales total, 4
    * one tax entry per counted slot, and 8 the version, serial number and fiscal or training mode.
    * Each selected part also sets its own flag on the report.
    */
   @Override
   public DeviceStatus getFiscalReport(int mask) throws PrinterException {
      refreshPrinterState();
      FiscalReportImpl fr;
      int numberOfVatRates = 0;
      // For example, slots holding 23, 8, 5, 100, 0, 101, 100 give five counted rates, since only
      // the two slots equal to 100 are left out.
      for (Decimal decimal : printerState.vatRateValues) {
         if (decimal.compareTo2(zeroRateKey) != 0) {
            ++numberOfVatRates;
         }
      }

      fr = new FiscalReportImpl(numberOfVatRates, "Fasy Shamal 1.00");
      if ((mask & 1) > 0) {
         fr.transactionCount = printerState.receiptNumber;
         fr.voidedFlag = true;
      }
      if ((mask & 2) > 0) {
         fr.total = printerState.totalSales;
         fr.totalized = true;
      }
      if ((mask & 4) > 0) {
         // idx2 numbers only the counted slots, while the letter comes from the raw slot index. So
         // if slot 2 is skipped, slot 3 becomes entry 2 with letter 'D'.
         int idx2 = 0;
         for (int idx = 0; idx < printerState.vatRateValues.length; ++idx) {
            if (printerState.vatRateValues[idx].compareTo2(zeroRateKey) != 0) {
               Decimal vatValue;
               boolean exempt;

               // A slot holding 101 is reported as exempt with 0%. Note that the exempt key used
               // for lookups is 101.
               if (printerState.vatRateValues[idx].compareTo2(exemptRateKey) == 0) {
                  vatValue = Amounts.ZERO;
                  exempt = true;
               } else {
                  vatValue = Amounts.copyOf(printerState.vatRateValues[idx]);
                  exempt = false;
               }

               // The net value is gross divided by 1 + rate/100, with each step rounded half up to
               // two decimals. Rate 23 with gross 123.00 gives divisor 1.23 and net 100.00. Rate
               // 5.5 gives 0.055, rounded to 0.06, so the divisor is 1.06. An exempt slot has rate
               // 0 and divisor 1, so its net equals its gross.
               Decimal divi = vatValue.divideHalfUp(Amounts.HUNDRED, 2);
               divi = divi.add2(Amounts.ONE);
               Decimal value1 = printerState.vatRatesA[idx].divideHalfUp(
                     divi, 2);
               Decimal value2 = printerState.vatRatesA[idx];
               fr.setTaxItemNet(idx2++, vatValue, exempt, (char) (65 + idx),
                     value1, value2);
            }
         }
         fr.dailyFlag = true;
      }
      if ((mask & 8) > 0) {
         try {
            // copyText and paperOut are set only when the version read succeeds. A failed read is
            // caught and leaves them unset, while the rest of this part is still filled in.
            fr.copyText = readVersion();
            fr.paperOut = true;
         } catch (PrinterException ex) {
         }
         fr.text = printerState.serialNumber;
         fr.reportType = printerState.fiscal
               ? DocumentMode.FISCAL
               : DocumentMode.TRAINING;
         fr.closed = true;
         fr.cashDrawer = true;
      }

      return fr;
   }

   /**
    * Closes the port when the garbage collector finalizes the object.
    */
   @Override
   protected void finalize() {
      closeConnection();
   }

   /**
    * Turns a printer error code into an ErrorDetails of the given kind with a localized message.
    * Codes without their own case fall to the default, which appends the number to an unknown-code
    * text. That includes code 0, which this class passes for local failures such as read, write
    * and framing errors, so their details show unknown code 0.
    */
   @Override
   protected ErrorInfo createPrinterError(ErrorCode kind, int code) {
      String message;
      switch (code) {
         case 4:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU_RS");
            break;
         case 5:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIE_POTWIERDZONO_RTC");
            break;

         case 6:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PAMIECI_FISKALNEJ");
            break;
         case 50:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_przedplaty");
            break;
         case 51:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Bilans_pralni_zero");
            break;
         case 52:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Cyfry_niedozwolone");
            break;
         case 53:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nie_bylo_linii_licznikow");
            break;
         case 54:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Uplynal_termin_przegladu_serwisowego");
            break;
         case 55:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_spoolera_drukarki");
            break;
         case 56:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Automatyczne_wylaczenie_trybu_oszczednosci_papieru_przy_programowaniu_naglowka");
            break;
         case 57:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_wewnetrznego_RAM_procesora");
            break;
         case 58:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Brak_papieru");
            break;
         case 59:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Mechanizm_drukujacy_odlaczony");
            break;
         case 60:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_obcinacza_papieru");
            break;
         case 61:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Data_przegladu_serwisowego_juz_zaprogramowana");
            break;
         case 62:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.W_wyniku_udzielenia_rabatu_kwota_brutto_ujemna_lub_za_duza");
            break;
         case 63:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_dodatkowych_stopek_paragonu");
            break;
         case 64:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_nazwy_rabatu_(za_dluga)");
            break;
         case 65:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zmiana_nie_rozpoczeta");
            break;
         case 66:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zmiana_nie_zakonczona");
            break;
         case 67:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Ustawiony_dip_switch");
            break;
         case 68:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_testu_obcinacza");
            break;
         case 69:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_ROM");
            break;
         case 70:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_szyny_danych");
            break;
         case 71:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_szyny_adresowej");
            break;
         case 72:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_zewnetrznego");
            break;
         case 73:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_sumy_kontrolnej_ROM");
            break;
         case 74:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Bledna_suma_kontrolna");
            break;
         case 75:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Za_dlugi_rozkaz");
            break;
         case 76:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieznany_rozkaz");
            break;
         case 77:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_wiele_parametrow_w_rozkazie");
            break;
         case 78:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nie_bylo_autoryzacji");
            break;
         case 79:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Spodziewany_parametr_numeryczny");
            break;
         case 81:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Blokada_sprzedazy_wynikajaca_z_przekroczenia_daty_autoryzacji");
            break;
         case 84:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_dzielenia_przez_0");
            break;
         case 116:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_formatu_kodu_kreskowego");
            break;
         case 117:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Baza_transakcji_w_pralni_zostala_zapelniona");
            break;
         case 118:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Nie_ustalono_stawki_PTU_dla_uslug_pralniczych");
            break;
         case 119:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Nie_znaleziono_takiego_numeru_z_pralni");
            break;
         case 120:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_WYSWIETLACZA");
            break;
         case 121:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_LEDOW");
            break;
         case 122:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_BUZZERA");
            break;
         case 123:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_DRUKARKI");
            break;
         case 124:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_CZUJNIKOW");
            break;
         case 125:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_DIPSWITCH");
            break;
         case 126:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZEGARA");
            break;
         case 127:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZASILANIA");
            break;
         case 128:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZASILANIA_URZ.");
            break;
         case 129:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.DATA_PRZEGL.NIEZAPR.");
            break;
         case 130:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.WYKONAJ_RAP.DOBOWY");
            break;
         case 131:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_JEDNOSTKI_MIARY");
            break;
         case 132:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU_KWOTA");
            break;
         case 133:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_DLUGOSCI_TEKSTU");
            break;
         case 134:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_WARTOSCI_LICZBY");
            break;
         case 135:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.KWOTA_FAKTURY_ZERO");
            break;
         case 136:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.TRYB_TESTOW_DRUKARKI");
            break;
         case 137:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.WYSW._NUMERYCZNY");
            break;
         case 138:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.WYSW._ALFANUMERYCZNY");
            break;
         case 139:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_TESTU_FM");
            break;
         case 140:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_TESTU_SZUFLADY");
            break;
         case 141:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIE_MA_TRYBU_SERWIS.");
            break;
         case 142:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.MSG_RS_Port_Init_Error");
            break;
         case 143:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Modyfikacja_wyswietlacza_niemozliwa");
            break;
         case 144:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_dopuszczalnych_zmian_tresci_wyswietlacza");
            break;
         case 145:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_autoryzacji");
            break;
         case 146:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Autoryzcja_juz_dokonana");
            break;
         case 147:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niezgodnosc_kodu_autoryzacji");
            break;
         case 150:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_odczytu_daty_i_czasu");
            break;
         case 151:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_formatu_daty_i_czasu");
            break;
         case 152:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PROGR._ZEGARA");
            break;
         case 153:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Brak_zaprogramowanego_naglowka_w_trybie_fiskalnym");
            break;
         case 154:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DLUGI_KOMUNIKAT");
            break;
         case 155:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLEDNY_FORMAT_DATY");
            break;
         case 156:
            message = MessageBundle.getInstance().getText(
                  "TFiscalPrinterFasyShamal100.Blad_parametru_w_sekwencji_daty_(czasu)");
            break;
         case 157:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niezerowe_totalizery");
            break;
         case 158:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Niezainicjalizowany_zegar_systemowy");
            break;
         case 159:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_numer_stawki_PTU");
            break;
         case 160:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_data");
            break;
         case 161:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Szuflada_jest_juz_otwarta");
            break;
         case 162:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PARAMETRU");
            break;
         case 163:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_KWOTY_WYPLATY");
            break;
         case 164:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_SUMY_KONTR.RAM");
            break;
         case 165:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Dwie_jednakowe_stawki_PTU_niedozwolone");
            break;
         case 167:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_duza_zmiana_czasu");
            break;
         case 168:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Operacja_zaniechana");
            break;
         case 169:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_zmian_PTU");
            break;
         case 170:
            message = MessageBundle.getInstance().getText(
                  "TFiscalPrinterFasyShamal100.Rozpoczecie_faktury_niemozliwe_(drukarka_w_trybie_niefiskalnym)");
            break;
         case 171:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Konflikt_programowania_daty_i_czasu_z_zapisem_do_pamieci_fiskalnej_(nie_mozna_zmienic_daty_na_wczesniejsza,_niz_ostatni_raport_fisk.)");
            break;
         case 172:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.CZAS_ZAPROGRAMOWANY");
            break;
         case 173:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZAPISU_DO_FM");
            break;
         case 174:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BL._ZAPR._1_OBSZ.FM");
            break;
         case 175:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BL._ZAPR._2_OBSZ.FM");
            break;
         case 176:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BL._ZAP._NUMERU_UN.");
            break;
         case 177:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ZAPISU_NIP");
            break;
         case 178:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BRAK_TRYBU_SERWIS.");
            break;
         case 179:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Bledny_format_numeru_NIP");
            break;
         case 180:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLEDNY_FORMAT_NU");
            break;
         case 181:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DUZO_ZEROWAN_RAM");
            break;
         case 182:
            message = MessageBundle.getInstance().getText(
                  "TFiscalPrinterFasyShamal100.Raport_niefiskalny_zle_rozpoczety_(juz_rozpoczety_lub_jeszcze_nie_rozpoczety");
            break;
         case 183:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Raport_nierozpoczety");
            break;
         case 184:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.SEKTOR_POMP_ZAKONCZ.");
            break;
         case 185:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIE_ZNALEZIONO_REK.");
            break;
         case 186:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_NUMERU_RAPORTU");
            break;
         case 187:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_PARAM._TRANS.");
            break;
         case 188:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Za_dluga_linia_nagowka");
            break;
         case 189:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_nazwa_zmiany");
            break;
         case 190:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_nazwa_kasjera");
            break;
         case 191:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_numer_kasy");
            break;
         case 192:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZLA_SEKWENCJA_DAT");
            break;
         case 193:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.CENA_LUB_ILOSC__0");
            break;
         case 194:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.PRZEKR._MAX_KW._PAR.");
            break;
         case 195:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIEAKTYWNA_ST._PTU");
            break;
         case 196:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_ILOSCI_OPAKOWAN");
            break;
         case 197:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_CENY_OPAKOWANIA");
            break;
         case 198:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DLUGI_TEKST");
            break;
         case 199:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Bledny_numer_opakowania");
            break;
         case 200:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Transakcja_juz_rozpoczeta");
            break;
         case 201:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BRAK_NAGLOWKA");
            break;
         case 202:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Przekroczono_max._liczbe_pozycji_paragonu");
            break;
         case 203:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_wiele_opakowan");
            break;
         case 204:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Transakcja_nierozpoczeta");
            break;
         case 205:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_brutto");
            break;
         case 206:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_STAWKI_PTU");
            break;
         case 207:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_kwoty_WPLATA");
            break;
         case 208:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_KWOTY_RESZTA");
            break;
         case 209:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_kwoty_TOTAL");
            break;
         case 210:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieaktywne_stawki_PTU");
            break;
         case 211:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DUZA_WYPLATA");
            break;
         case 212:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.TRYB_FISKALNY");
            break;
         case 213:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.WYSWIETLACZ_ODL.");
            break;
         case 214:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.FMEM_ODLACZONA");
            break;
         case 215:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.MECH.DR._ODLACZONY");
            break;
         case 216:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Zapelniona_baza_towarowa._Sprzedaz_nowych_towarow_niemozliwa");
            break;
         case 217:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Towar_zablokowany._Sprzedaz_tego_towaru_niemozliwa");
            break;
         case 218:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Przekroczono_dopuszczalna_liczbe_towarow_zablokowanych__50");
            break;
         case 219:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Operacja_storno_niemozliwa");
            break;
         case 220:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Wymagana_sekwencja_transakcji_opakowan");
            break;
         case 221:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BRAK_TRANSAKCJI");
            break;
         case 222:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLEDNY_NUM._REK._FM");
            break;
         case 223:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLEDNA_DATA_RAPORTU");
            break;
         case 224:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_numeru_formy_platnosci");
            break;
         case 225:
            message = MessageBundle.getInstance().getText(
                  "TFiscalPrinterFasyShamal100.Transakcja_tylko_z_opakowaniami");
            break;
         case 226:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Faktura_nierozpoczeta");
            break;
         case 227:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Faktura_juz_rozpoczeta");
            break;
         case 228:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NIEZGODNOSC_PARAM.");
            break;
         // Codes 229 and 237 share one message.
         case 229:
         case 237:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru");
            break;
         case 230:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Nieprawidlowa_lub_zbyt_dluga_nazwa_PLU");
            break;
         case 231:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niewlasciwa_wartosc_stawki_PTU");
            break;
         case 232:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_kwoty_BRUTTO");
            break;
         case 233:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Blad_parametru_typ_rabatu_(doplaty)");
            break;
         case 234:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Blad_parametru_wartosc_rabatu_(doplaty)");
            break;
         case 235:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_flaga_storno");
            break;
         case 236:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_duza_wartosc_liczbowa");
            break;
         case 238:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Operacja_niedozwolona");
            break;
         case 239:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZMIANA_PAM.FISK.");
            break;
         case 240:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DLUGI_NUM.SYS.");
            break;
         case 241:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niewlasciwa_funkcja");
            break;
         case 242:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.PONOWNA_OPERACJA");
            break;
         case 243:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Niewlasciwa_sekwencja");
            break;
         case 244:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_NUMERU_FAKTURY");
            break;
         case 245:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.NUMER_FAKTURY_OK");
            break;
         case 246:
            message = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Drukarka_w_stanie_tylko_do_odczytu");
            break;
         case 247:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.CZAS_TRANS.__20_min");
            break;
         case 248:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.BLAD_RAP._ROZLICZ.");
            break;
         case 249:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Zbyt_duza_wartosc_kwoty");
            break;
         case 250:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Przekroczono_liczbe_zapisow");
            break;
         case 251:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.DATA_PRZED_FISKALIZ.");
            break;
         case 252:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Blad_parametru_typ_transakcji");
            break;
         case 253:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Storno_opakowan_niemozliwe");
            break;
         case 254:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.ZA_DUZO_KOPII_FAKT.");
            break;
         // Reached by every code without a case: 0 to 3, 7 to 49, 80, 82, 83, 85 to 115, 148, 149,
         // 166, and anything below 0 or above 254.
         default:
            message = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieznany_kod_bledu_") + code;
      }
      return new ErrorDetails(kind, code, message);
   }

   /**
    * First sends the same command as operatorLogOff, but through sendAndReceive, so an error reply
    * there is tolerated. It then sends the log-on command with the cashier name, converted by
    * encodeText and then fitted to 10 characters, the cashier number fitted to 3, a localized
    * fixed label and "0". An error in that second reply raises OPERATION_NOT_POSSIBLE.
    */
   @Override
   public void operatorLogOn(FiscalPrinter.Cashier cashier, String cashierNumber) throws PrinterException {
      sendAndReceive(buildCommand(")h", "0"));
      sendCommand(buildCommand(")f",
            StringUtils.fixLength(this.encodeText(this.getCashierName(cashier)), 10),
            StringUtils.fixLength(cashierNumber, 3),
            MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.bez_nazwy"),
            "0"),
            OPERATION_NOT_POSSIBLE);
   }

   /**
    * Closes the open receipt. A simulated record is just cleared, with no printer traffic. A
    * fiscal record is closed with one command carrying only the items total. A non-fiscal record
    * is closed with a command carrying totalAmount, the items total and a receipt discount; before
    * it, the per-item rate totals are sent and clearItemOptions runs. Only a successful close
    * clears currentTransaction; if the close raises, the record stays set and the next
    * beginTransaction reconciles it.
    */
   @Override
   public PrintResult finishReceipt(
         FiscalPrinter.Receipt receipt,
         Decimal totalAmount,
         Discount discount,
         SaleItem[] items,
         AdditionalInfo[] addInfo) throws PrinterException {
      int discountTypeNum;
      checkTransaction(receipt);
      if (receipt != null && ((ReceiptRecord) receipt).simulated) {
         currentTransaction = null;
         return PrinterFactory.createReport();
      }
      // Uses the items' own totals, not totalAmount: items of 5.97 and 1.00 send "6.97".
      Decimal totalItems = sumAmounts(items);
      String command;
      if (((ReceiptRecord) receipt).fiscal) {
         command = buildCommand("%i", totalItems.format("0.00"));
      } else {

         Decimal value;

         // Unlike item lines, the discount value is sent with its sign as given, with RATE as type
         // 1 and VALUE as type 3. Any other type sends 0 and zero.
         switch (discount.getType()) {
            case RATE:
               value = discount.getValue();
               discountTypeNum = 1;
               break;
            case VALUE:
               value = discount.getValue();
               discountTypeNum = 3;
               break;
            default:
               value = Amounts.ZERO;
               discountTypeNum = 0;
               break;
         }
         command = buildCommand("%f",
               totalAmount.format("0.00"),
               totalItems.format("0.00"),
               String.valueOf(discountTypeNum),
               value.format("0.00"),
               "",
               "",
               "", "", "");
         // These run before the closing command is sent, so the rate totals reach the printer
         // first. A failure among them raises before the close goes out.
         sendVatRates(items);
         clearItemOptions(addInfo);
      }
      sendCommand(command, TRANSACTION_ERROR);
      logFine("", MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.###_Zakonczono_poprawnie"), 0);
      currentTransaction = null;
      return PrinterFactory.createReport();
   }

   /**
    * Abandons the open receipt without sending any cancel command; the only printer traffic is a
    * status refresh and the buyer info. If the printer's receipt number is exactly one past the
    * number stored when the record was opened, say 41 stored and 42 now, the receipt counts as
    * printed. In that case the call raises TRANSACTION_ERROR and leaves the record set. Any other
    * number, or no record at all, clears it.
    */
   @Override
   public void cancelReceipt()
         throws PrinterException {
      if (currentTransaction != null) {
         refreshPrinterState();
         if (((ReceiptRecord) currentTransaction).systemNumber == printerState.receiptNumber - 1) {
            logFine("", MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"),
                  0);
            throw new PrinterException(MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
                  createPrinterError(TRANSACTION_ERROR, 0));
         }
      }
      // Runs whether or not a record was open.
      sendBuyerInfo();
      currentTransaction = null;
   }

   /**
    * True from a successful beginTransaction until finishReceipt or cancelReceipt clears the
    * record.
    */
   @Override
   public boolean isReceiptOpen() {
      return currentTransaction != null;
   }

   /**
    * Does nothing, as do printSubTotal, printTotalCash and openDrawer below.
    */
   @Override
   public void startFiscalThread() {
   }

   @Override
   public void printSubTotal() {
   }

   @Override
   public void printTotalCash() {
   }

   @Override
   public void openDrawer() {
   }

   /**
    * Capability answers: deposits are allowed in the first line and as the only item, and returned
    * deposits are allowed in the first line.
    */
   @Override
   public boolean isDepositInFirstLineAllowed() {
      return true;
   }

   @Override
   public boolean isDepositAsOnlyItemAllowed() {
      return true;
   }

   @Override
   public boolean isDepositReturnedInFirstLineAllowed() {
      return true;
   }

   /**
    * Reports that zeroed totalizers and fractional package quantities are not allowed.
    */
   @Override
   public boolean isZeroTotalizersAllowed() {
      return false;
   }

   @Override
   public boolean isPackageFractionalQuantityAllowed() {
      return false;
   }

   /**
    * Sends the short status query and reads the flag named "TRN" from its first parameter; an
    * error reply raises OPERATION_NOT_POSSIBLE. beginTransaction and openConnection use the result
    * to decide whether to send the buyer info.
    */
   public boolean isFiscalDayOpen() throws PrinterException {
      ResponsePacket rp;
      rp = sendCommand(buildCommand("*k", "0"), OPERATION_NOT_POSSIBLE);
      StatusPacket sp = new StatusPacket(rp);
      return sp.hasOpenDay();
   }

   /**
    * Does nothing.
    */
   public void onIdle() {
   }

   /**
    * Follows the same path as printItem but sends the line with the storno flag set. A simulated
    * receipt again returns before anything is logged or sent.
    */
   @Override
   public void stornoRecItem(FiscalPrinter.Receipt receipt, String itemName, String unit,
         VatRate vatRate, Decimal quantity, Decimal price,
         Discount discount)
         throws PrinterException {
      if (receipt != null && ((ReceiptRecord) receipt).simulated) {
         return;
      }
      logFine("", MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.###_STORNO_TOW._") + quantity
            + MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.szt._x_") + price + "zl. = "
            + quantity.multiply(price),
            1);
      printItemLine(receipt, itemName, unit, vatRate, quantity, price,
            discount, true);
   }

   /**
    * Sends a package line through printCorrection with the absolute quantity. A negative quantity
    * sends the "1" flag, and zero or positive sends "2". For example quantity -2 at 0.50 sends 2,
    * 0.50, 1.00 and "1". stornoRecPackage uses the opposite mapping.
    */
   @Override
   public void printRecPackage(FiscalPrinter.Receipt receipt, String what,
         Decimal quantity, Decimal price, Discount discount)
         throws PrinterException {
      if (receipt != null && ((ReceiptRecord) receipt).simulated) {
         return;
      }
      checkTransaction(receipt);
      printCorrection(what, quantity.abs(), price, quantity.signum() == -1);
   }

   /**
    * Sends the feed command size * 5 times, so size 2 sends ten and a zero or negative size sends
    * none. The first failure is logged and ends the loop.
    */
   @Override
   public void feedPaper(int size) {
      for (int i = 0; i < size * 5; i++) {
         try {
            sendAndReceive(buildCommand("+f"));
         } catch (PrinterException e) {
            logger.logWithCause(WARNING, e.getMessage(), e);
            return;
         }
      }
   }

   /**
    * Always throws PaymentProcessException, as printTransactionReceipt does.
    */
   @Override
   public void printZReport(TransactionData td, boolean duplicate) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
   }

   /**
    * Always throws PaymentProcessException, as printTransactionReceipt does.
    */
   @Override
   public void printLastTransaction(TransactionData td, boolean forClient) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance()
            .getText("TFiscalPrinterFasyShamal100.Drukarka_Shamal_nie_obsluguje_wydrukow_kart_platniczych."));
   }

   /**
    * Constant false, as is isServiceMode.
    */
   public boolean isRecoveryMode() {
      return false;
   }

   public boolean isServiceMode() {
      return false;
   }

   /**
    * Prints a cash status report with a 6000 timeout for this command only. The cashier name and
    * the ECR number are fitted to 10 and 3 characters, converted by encodeText, and sent after "1"
    * and a localized label.
    */
   @Override
   public void printCashStatus(CashStatusReport cashStatusReport) throws PrinterException {
      String cashierName = getCashierName(cashStatusReport.getOperator());
      sendCommandWithTimeout(buildCommand(")b", "1",
            MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.kasjera"),
            this.encodeText(StringUtils.fixLength(cashierName, 10)),
            this.encodeText(StringUtils.fixLength(cashStatusReport.getECRNumber(), 3))),
            OPERATION_NOT_POSSIBLE, 6000);
   }

   /**
    * Returns the letter of the printer slot holding the rate. An exempt rate gives 'Z'; otherwise
    * the letter is 'A' plus the index of the first of the seven slots whose value equals the rate,
    * so slot 2 gives 'C'. A rate found in no slot returns 'A'. It reads printerState, so a status
    * refresh must have run first.
    */
   @Override
   protected char getVatLetter(VatRate vatRate) {
      if (vatRate.isExempt()) {
         return 'Z';
      }
      for (char i = 0; i < 7; ++i) {
         if (vatRate.getValue().compareTo2(printerState.vatRateValues[i]) == 0) {
            return (char) (65 + i);
         }
      }
      return 65;
   }

   /**
    * With printLineDiscount set, printItemLine sends discounts as separate fields. Otherwise it
    * folds them into the price through applyDiscount with DISCOUNT_IN_PRICE.
    */
   @Override
   public DiscountMode getDiscountMode() {
      if (printLineDiscount) {
         return DiscountMode.DISCOUNT_IN_VALUE_1;
      }
      return DiscountMode.DISCOUNT_IN_PRICE;
   }

   /**
    * Does nothing.
    */
   @Override
   public void displayMessage(String event, boolean size) {
   }

   /**
    * Appends the checksum and trailer to a frame: two uppercase hex digits, ESC and a backslash.
    * The checksum starts at 0xff and XORs in every byte from index 2 onward, skipping the ESC and
    * 'P' header. For example, body bytes 0x41 and 0x42 give 0xff ^ 0x41 = 0xBE, then 0xBE ^ 0x42 =
    * 0xFC, sent as "FC".
    */
   protected String addChecksum(String command) {
      byte[] chars = StringUtils.toBytes(command);
      int checksum = 0xff;
      for (int ch = 2; ch < chars.length; ++ch) {
         checksum ^= chars[ch];
      }
      // Java bytes are signed, so a byte of 0x80 or above XORs in as a negative int and sets the
      // upper bits. The mask keeps the low eight bits, so %02X always prints exactly two digits.
      checksum &= 0xff;
      return String.format(
            "%s%02X" + ((char) 27) + "\\", command, checksum);
   }

   /**
    * Sets the printer clock. The year goes out as year minus 2000, and month, day, hour, minute
    * and second go out without padding, so 9:05 is sent as "9" and "5".
    */
   @Override
   public void setClock(CalendarDate date) throws PrinterException {
      sendCommand(buildCommand(
            ")i",
            String.valueOf(date.getYear() - 2000),
            String.valueOf(date.getMonth()),
            String.valueOf(date.getDayOfMonth()),
            String.valueOf(date.getHour()),
            String.valueOf(date.getMinute()),
            String.valueOf(date.getSecond())),
            OPERATION_NOT_POSSIBLE);
   }

   /**
    * Polls the short status query until the flag named "PE" clears, showing the localized paper
    * warning through the listener on every round in which the flag is still set. It talks through
    * sendRaw and readResponse directly, because sendAndReceive would call checkPaperStatus again.
    * Each round blocks on the reply, and a read failure ends the loop with an exception.
    */
   protected void checkPaperStatus() throws PrinterException {
      StatusPacket sp;
      do {
         sendRaw(buildCommand("*k", "0"));
         ResponsePacket rp = readResponse();
         sp = new StatusPacket(rp);
         if (sp.hasPaperWarning()) {
            listener.showMessage(
                  MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.SPRAWDZ_PAPIER"));
         }
      } while (sp.hasPaperWarning());
   }

   /**
    * Builds a frame without sending it: ESC, 'P', the command code, the sequence as two hex
    * digits, CR, then each parameter followed by CR, and finally the trailer from addChecksum. For
    * example, with sequence 10, "*c" and "0" give ESC P*c0A CR 0 CR, then the checksum, ESC and
    * backslash. Each call uses up one sequence value even if the frame is never sent, while
    * retries in sendAndReceive reuse the frame already built.
    */
   protected String buildCommand(String command,
         String... parameters) {
      StringBuilder result = new StringBuilder();
      result.append((char) 27);
      result.append('P');
      result.append(command);
      // Post-increment: the current value is sent, and the next call gets the one after it.
      result.append(String.format("%02X", sequence++));
      result.append("\r"); // (char)13
      for (String param : parameters) {
         result.append(param);
         result.append("\r"); // (char)13
      }
      return addChecksum(result.toString());
   }

   /**
    * Reads the printer clock from the first parameter of the clock reply, taking digits at fixed
    * offsets: year 0 to 3, month 5 to 6, day 8 to 9, hour 11 to 12 and minute 14 to 15. The
    * characters at 4, 7, 10 and 13 are not checked, and seconds are not read. A text that is too
    * short or not numeric, or a failure building the date, is wrapped in a PrinterException. A
    * reply without parameters fails before the try.
    */
   @Override
   public CalendarDate getClock() throws PrinterException {
      int year = 0;
      int month = 0;
      int day = 0;
      int hour = 0;
      int minute = 0;
      ResponsePacket rp = sendCommand(buildCommand("*d", "0"), OPERATION_NOT_POSSIBLE);
      String strDateParameter = rp.parameters.get(0);
      try {
         year = Integer.valueOf(strDateParameter.substring(0, 4));
         month = Integer.valueOf(strDateParameter.substring(5, 7));
         day = Integer.valueOf(strDateParameter.substring(8, 10));
         hour = Integer.valueOf(strDateParameter.substring(11, 13));
         minute = Integer.valueOf(strDateParameter.substring(14, 16));
         return DateUtils.ofDateTime(year, month, day, hour, minute);
      } catch (Exception ex) {
         throw new PrinterException(MessageBundle.getInstance()
               .getText("TFiscalPrinterFasyShamal100.Blad_odczytu_daty/czasu_z_drukarki"),
               ex);
      }
   }

   /**
    * Package storno through printCorrection with the absolute quantity. A zero or positive
    * quantity sends the "1" flag and a negative one sends "2", the reverse of printRecPackage.
    */
   @Override
   public void stornoRecPackage(FiscalPrinter.Receipt receipt, String operatorId,
         Decimal quantity, Decimal amount) throws PrinterException {
      if (receipt != null && ((ReceiptRecord) receipt).simulated) {
         return;
      }
      checkTransaction(receipt);
      printCorrection(operatorId, quantity.abs(), amount, quantity.signum() != -1);
   }

   /**
    * The open receipt as the driver tracks it. fiscalId and systemNumber identify it for
    * reconciliation in beginTransaction and cancelReceipt. fiscal picks the closing command in
    * finishReceipt, lineCounter numbers package lines, and simulated marks a receipt that must not
    * be printed again.
    */
   protected class ReceiptRecord implements Receipt {

      /**
       * Set by beginTransaction when the printer's receipt number has moved on since this record
       * was opened. Item and package calls then return early, and finishReceipt only clears the
       * record.
       */
      boolean simulated = false;
      final String fiscalId;
      /**
       * The printer receipt number that beginTransaction read just before sending the open
       * command.
       */
      final int systemNumber;
      /**
       * Next package line number. It starts at 1 and is reset to 1 on every beginTransaction that
       * returns this record.
       */
      int lineCounter;
      final boolean fiscal;

      ReceiptRecord(String fiscalId, int printerNumber, boolean fiscal) {
         this.fiscalId = new String(fiscalId);
         this.systemNumber = printerNumber;
         this.lineCounter = 1;
         this.fiscal = fiscal;
      }

      void resetLineCounter() {
         lineCounter = 1;
      }
   }

   /**
    * Reads the status word from the first parameter of the short status reply as an integer into a
    * NamedBitSet, naming flag 1 "TRN" and flag 9 "PE". A non-numeric word raises PrinterException
    * with the numeric-parameter message.
    */
   private class StatusPacket {

      private final ResponsePacket response;
      private final NamedBitSet flags;

      StatusPacket(ResponsePacket packet) throws PrinterException {
         response = packet;
         try {
            flags = new NamedBitSet(Integer.valueOf(packet.parameters.get(0)));
            flags.setName(1, "TRN");
            flags.setName(9, "PE");
         } catch (NumberFormatException ex) {
            throw new PrinterException(MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Blad_parametru_numerycznego"), ex);
         }
      }

      /**
       * Flag 1; isFiscalDayOpen returns it.
       */
      boolean hasOpenDay() {
         return flags.get(1);
      }

      /**
       * Flag 9; checkPaperStatus keeps polling while it is set.
       */
      boolean hasPaperWarning() {
         return flags.get(9);
      }

      @Override
      public String toString() {
         return flags.toString();
      }
   }

   /**
    * Parsed status query reply. Parameters 0 to 6 are per-slot amounts, which getFiscalReport
    * treats as gross totals, and 7 to 13 are a second set of per-slot amounts. Parameters 14 to 20
    * are the slot rate values, including the 100 and 101 keys, and 21 and 22 are two totals.
    * Parameter 23 is the fiscal flag as "1", 24 the last receipt number, 26 the serial number, 27
    * another "1" flag and 28 an amount. Parameters 25 and 29 to 31 are integers, and initSession
    * reads status from parameter 30.
    */
   private class PrinterState {

      private final ResponsePacket packet;
      final Decimal[] vatRatesA;
      final Decimal[] vatRatesB;
      final Decimal[] vatRateValues;
      final Decimal totalSales;
      final Decimal totalRefunds;
      final boolean fiscal;
      final int receiptNumber;
      final int counterIndex;
      final String serialNumber;
      final boolean cashDrawerOpen;
      final Decimal pendingAmount;
      final int dailyCounter;
      final int status;
      final int errorCount;

      PrinterState(ResponsePacket response) throws PrinterException {
         // Replies with fewer than 29 parameters are rejected before any field is read.
         if (response.parameters.size() < 29) {
            throw new PrinterException(MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_format_pakietu_*C"));
         }
         packet = response;
         // Only NumberFormatException is turned into the numeric-parameter PrinterException; it
         // comes from the integer fields, and from Amounts.parse if parse throws that type.
         try {
            vatRatesA = new Decimal[7];
            for (int i = 0; i < 7; ++i) {
               vatRatesA[i] = Amounts.parse(response.parameters.get(i));
            }
            vatRatesB = new Decimal[7];
            for (int i = 0; i < 7; ++i) {
               vatRatesB[i] = Amounts.parse(response.parameters.get(i + 7));
            }
            vatRateValues = new Decimal[7];
            for (int i = 0; i < 7; ++i) {
               vatRateValues[i] = Amounts.parse(response.parameters.get(i + 14));
            }
            totalSales = Amounts.parse(response.parameters.get(21));
            totalRefunds = Amounts.parse(response.parameters.get(22));
            fiscal = response.parameters.get(23).equals("1");
            receiptNumber = Integer.valueOf(response.parameters.get(24));
            counterIndex = Integer.valueOf(response.parameters.get(25));
            serialNumber = response.parameters.get(26);
            cashDrawerOpen = response.parameters.get(27).equals("1");
            pendingAmount = Amounts.parse(response.parameters.get(28));
            dailyCounter = Integer.valueOf(response.parameters.get(29));
            status = Integer.valueOf(response.parameters.get(30));
            errorCount = Integer.valueOf(response.parameters.get(31));
         } catch (NumberFormatException ex) {
            throw new PrinterException(MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Blad_parametru_numerycznego"), ex);
         }
      }
   }

   /**
    * Parsed reply frame. Framing is checked first. The command code is then taken from characters
    * 2 and 3 and the sequence from the hex digits at 4 and 5. Among the CR-separated fields, field
    * 1 is the error code and fields 2 onward are the parameters, leaving out the field that holds
    * the checksum and trailer.
    */
   private class ResponsePacket {

      final ArrayList<String> parameters
            = new ArrayList<String>();
      final String command;
      final int sequence;
      final int errorCode;

      ResponsePacket(String data) throws PrinterException {
         String scad = "";
         // Every failing check overwrites scad, so only the message of the last failing check is
         // reported. The shortest frame accepted has 13 characters.
         if (data.length() < 13) {
            scad = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Zbyt_ktotki_pakiet_odpowiedzi_odebrany_z_drukarki");
         }
         if (data.charAt(0) != ((char) 27)) {
            scad = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([0]__ESC)");
         }
         if (data.charAt(1) != 'P') {
            scad = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([1]__P)");
         }
         if (data.charAt(data.length() - 2) != ((char) 27)) {
            scad = MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([last-1]__ESC)");
         }
         if (data.charAt(data.length() - 1) != '\\') {
            scad = MessageBundle.getInstance().getText("TFiscalPrinterFasyShamal100.Nieprawidlowy_pakiet_([last]__)");
         }
         if (scad.length() != 0) {
            throw new PrinterException(scad, createPrinterError(IO_ERROR, 0));
         }
         try {
            command = data.substring(2, 4);
            // Parsed as hexadecimal, to match the %02X that buildCommand writes.
            sequence = Integer.valueOf(data.substring(4, 6), 16);
            errorCode = Integer.valueOf(StringUtils.getField(data, 1, "\r"));
            // Three fields are not parameters: the header before the first CR, the error code and
            // the closing checksum field. For example, a reply with a header, code "0", "12.00"
            // and the checksum field has four fields and one parameter.
            int count = StringUtils.countFields(data, "\r") - 3;
            if (count > 0) {
               for (int index = 0; index < count; ++index) {
                  parameters.add(
                        StringUtils.getField(data, index + 2, "\r"));
               }
            }
         } catch (NumberFormatException ex) {
            throw new PrinterException(MessageBundle.getInstance()
                  .getText("TFiscalPrinterFasyShamal100.Nieprawidlowa_wartosc_w_pakiecie_oderanym_z_drukarki"),
                  createPrinterError(IO_ERROR, 0), ex);
         }
      }

      /**
       * Debug text: the command, the sequence in hex, the error code and each parameter, numbered
       * from 01.
       */
      @Override
      public String toString() {
         String fmt = "ORD=%s SEQ=%X ERR=%d\n";
         StringBuilder sb = new StringBuilder();
         sb.append(String.format(fmt, command, sequence, errorCode));
         for (int idx = 0; idx < parameters.size(); ++idx) {
            sb.append(String.format("PAR%02d = %s\n", idx + 1, parameters.get(idx)));
         }
         return sb.toString();
      }
   }
}
