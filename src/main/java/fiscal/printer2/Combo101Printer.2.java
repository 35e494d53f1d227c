package fiscal.printer2;

import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommException;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.Crc16;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import java.util.Locale;

class Combo101Printer extends AbstractFiscalPrinter {

  protected class ReceiptState implements FiscalPrinter.Receipt {
    protected final String label;
    protected final int receiptNumber;
    protected boolean cancelled = false;
    protected Decimal gross = Amounts.ZERO;
    protected Decimal paid = Amounts.ZERO;
    protected Decimal taxed = Amounts.ZERO;
    protected AbstractFiscalPrinter.ItemRegister lines = new PrinterItemRegister();
    protected AbstractFiscalPrinter.ItemRegister discounts = new PrinterItemRegister();

    protected ReceiptState(String label, int receiptNumber) {
      // The label is compared later with the next transaction id to detect a repeated start of the
      // same receipt.
      this.label = new String(label);
      this.receiptNumber = receiptNumber;
      // Identical lines and discounts are kept as separate entries instead of being merged into
      // one.
      lines.setMergeSame(false);
      discounts.setMergeSame(false);
    }
  }

  protected class Param {
    protected final String name;
    protected final String value;

    protected Param(String name, String value) {
      this.name = name;
      this.value = value;
    }

    /**
     * The decimal is fixed to the given number of digits before sending, so the printer always
     * receives the same scale for a field.
     */
    protected Param(String name, Decimal value, int precision) {
      this.name = name;
      this.value = value.formatWithDigits(precision);
    }

    protected Param(String name, int value) {
      this.name = name;
      this.value = String.valueOf(value);
    }

    protected Param(String name, CalendarDate value, boolean dateOnly) {
      this.name = name;
      this.value = value.format2(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
    }

    /**
     * Booleans go out as "1" or "0", not as words.
     */
    protected Param(String name, boolean value) {
      this.name = name;
      this.value = value ? "1" : "0";
    }

    @Override
    public String toString() {
      return name + "=" + value;
    }
  }

  protected class Command {

    protected final String name;
    protected final Param[] params;

    protected Command(String name, Param... params) {
      this.name = name;
      this.params = params;
    }

    // frame: STX name TAB (param value TAB)... #CRC16 ETX
    protected byte[] encode() {
      StringBuilder sb = new StringBuilder();
      sb.append((char) 0x02);
      sb.append(name);
      sb.append((char) 0x09);
      // Every parameter, including the last, is followed by a TAB, so the CRC input always ends in
      // a TAB; a command with no parameters checksums as name plus one TAB.
      for (Param param : params) {
        // Name and value are concatenated with no separator, so a parameter "bm" with value false
        // is sent as "bm0".
        sb.append(param.name).append(param.value);
        sb.append((char) 0x09);
      }
      // The checksum covers everything after the leading STX up to and including the last TAB, so
      // STX, the "#XXXX" field and ETX are not part of it.
      String msg = sb.substring(1);
      int crc = Crc16.compute(msg);
      // The CRC goes out as '#' plus exactly four uppercase hex digits, e.g. a CRC of 0x1A3
      // becomes "#01A3".
      String crcs = String.format("#%04X", Integer.valueOf(crc));
      sb.append(crcs);
      sb.append((char) 0x03);

      String s = sb.toString();

      return StringUtils.toBytes(s);
    }

    @Override
    public String toString() {
      // The text is rebuilt from the encoded bytes, so the logged form shows exactly what goes on
      // the wire, with control characters replaced by readable tags.
      String r = new String(encode(), 0);
      return r.replaceAll("\002", "[STX]").replaceAll("\003", "[ETX]").replaceAll("\t", "[TAB]").replaceAll("\n", "[LF]");
    }

  }

  protected FiscalPrinter.Cashier cashier;
  protected String cashierId;
  protected String lastMessage;
  protected String number;
  protected boolean printing = false;
  protected long lastActivity = 0;

  /**
   * Prints fiscal shift report.
   */
  @Override
  public void printShiftReport(ReceiptInfo shift) throws PrinterException {
    String b = "";
    Decimal d0 = Amounts.ZERO;
    // Operation names are printed in Polish unless the default locale language is English.
    boolean pl = !Locale.getDefault().getLanguage().equals("en");
    try {
      beginForm(42, 0x01);
      if (shift.isCancelled()) {
        printFormText(42, 0x13, StringUtils
            .centerText(toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.RAPORT_KASJERA")),
                38, ' '));
      } else {
        printFormText(42, 0x13, StringUtils
            .centerText(toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.STAN_KASY")),
                38, ' '));
      }
      // A discount count of -1 means the shift header block is left out entirely.
      if (shift.getDiscountCount() != -1) {
        printFormText(42, 0x13,
            padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Status_zmiany"),
                toPrinterCharset(!shift.isCancelled()
                    ? MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.otwarta")
                    : MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.zamknieta")), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiana_nr"),
                String.valueOf(shift.getDiscountCount()), 38));
        printFormText(42, 0x13, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"),
            shift.getCashierName(), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_rozpoczeto"),
                shift.getSaleDate().format2("yyyy-MM-dd HH:mm:ss"), 38));
        if (shift.getInvoiceDate() != null) {
          printFormText(42, 0x13,
                  padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_zakonczono"),
                  shift.getInvoiceDate().format2("yyyy-MM-dd HH:mm:ss"), 38));
        }
        printFormText(42, 0x13, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czas_trwania"),
                shift.getCustomerName(), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcji_godz"),
                shift.getRefundTotal().format("0.00"), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Utarg_godz"),
                shift.getVatTotal().format("0.00"), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycji_godz"),
                shift.getSurchargeTotal().format("0.00"), 38));
        printFormText(42, 0x13, "");
      }
      // Only the first voided payment entry is used; its text and unit price feed the cash
      // settlement and the cash turnover header further down.
      for (ReceiptInfo.ReceiptItem item : shift.getPayments()) {
        if (item.isVoided()) {
          Decimal declared = Amounts.ZERO;
          b = item.getText();
          d0 = item.getUnitPrice();
          // The last entry with operation code 2 gives the declared amount; with none it stays
          // zero.
          for (FiscalPrinter.PaymentEntry pe : shift.getItems()) {
            if (pe.getOperationCode() == 2) {
              declared = pe.getValue();
            }
          }
          if (shift.isInvoice()) {
            printFormText(42, 0x13, StringUtils
                .centerText(toPrinterCharset(
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rozliczenie_gotowki") + item.getText()),
                    38, ' '));
            printFormText(42, 0x13,
                StringUtils.centerText(toPrinterCharset(MessageBundle.getInstance()
                    .getText("TFiscalPrinterAldelinK17.na_zamkniecie_zmiany")), 38, ' '));
            // The expected amount is the unit price plus the declared amount, e.g. 12.50 and
            // 100.00 print 112.50.
            printFormText(42, 0x13,
                    padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Winno_byc"),
                    item.getUnitPrice().add2(declared).format("0.00"), 38));
            printFormText(42, 0x13,
                    padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zadeklarowano"),
                    declared.format("0.00"), 38));
            // A positive unit price is printed as a shortage and anything else as a surplus,
            // always as an absolute value.
            if (item.getUnitPrice().isPositive()) {
              printFormText(42, 0x13,
                      padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Manko"),
                      item.getUnitPrice().abs().format("0.00"), 38));
            } else {
              printFormText(42, 0x13,
                      padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Superata"),
                      item.getUnitPrice().abs().format("0.00"), 38));
            }
            printFormText(42, 0x13, "");
          }
          break;
        }
      }
      printFormText(42, 0x13, StringUtils
          .centerText(toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stan_srodkow_w_kasie")),
              38, ' '));
      String s = "";
      for (ReceiptInfo.ReceiptItem item : shift.getPayments()) {
        if (item.isVoided()) {
          s = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + " "
                  + MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.saldo") + ":";
          printFormText(42, 0x13, formatTransportLine(s, Integer.toString(item.getCode()),
              item.getUnitPrice().format("0.00"), 38));
          break;
        }
      }
      for (ReceiptInfo.ReceiptItem item : shift.getPayments()) {
        if (!item.isVoided()) {
          s = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + ":";
          printFormText(42, 0x13, formatTransportLine(s, Integer.toString(item.getCode()),
              item.getUnitPrice().format("0.00"), 38));
        }
      }
      for (ReceiptInfo.ReceiptItem item : shift.getPayments()) {
        if (item.isVoided()) {
          printFormText(42, 0x13,
                  formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_platnicze"),
                  Integer.toString(item.getItemType()), item.getGrossValue().format("0.00"), 38));
          printFormText(42, 0x13,
                  formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_kredytowe"),
                  Integer.toString(item.getVatRate()), item.getNetValue().format("0.00"), 38));
          printFormText(42, 0x13, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony"),
                  Integer.toString(item.getLength()), item.getAmount().format("0.00"), 38));
          printFormText(42, 0x13,
                  formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_platnosci"),
                  Integer.toString(item.getDiscount()), item.getDrsVoucherTotal().format("0.00"), 38));
          printFormText(42, 0x13, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Przelewy"),
                  Integer.toString(item.getFlags()), item.getTaxValue().format("0.00"), 38));
          printFormText(42, 0x13, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czeki"),
                  Integer.toString(item.getSurcharge()), item.getQuantity().format("0.00"), 38));
          printFormText(42, 0x13,
                  formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Inne_platnosci"),
                  Integer.toString(item.getPosition()), item.getTotal().format("0.00"), 38));
        }
      }
      printFormText(42, 0x13, "");
      printFormText(42, 0x13,
          StringUtils.centerText(
              toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Obrot_gotowki") + " "
                  + b),
              38, ' '));
      // The cash from sales is d0 minus (tip total minus card total), e.g. d0 500, tips 80 and
      // cards 30 give 450.00.
      printFormText(42, 0x13, padRightText(
          MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_ze_sprzedazy"),
          d0.subtract(shift.getTipTotal().subtract(shift.getCardTotal())).format("0.00"), 38));
      printFormText(42, 0x13,
              padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplaty"),
              shift.getTipTotal().format("0.00"), 38));
      for (FiscalPrinter.PaymentEntry pe : shift.getServices()) {
        printFormText(42, 0x13, padRightText(" - " + (pl ? OperationNames.getOperationNamePl(pe.getOperationCode()) : OperationNames.getOperationName(pe.getOperationCode())), pe.getValue().format("0.00"), 38));
      }
      printFormText(42, 0x13,
          padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplaty"),
              shift.getCardTotal().format("0.00"), 38));
      for (FiscalPrinter.PaymentEntry pe : shift.getItems()) {
        printFormText(42, 0x13, padRightText(" - " + (pl ? OperationNames.getOperationNamePl(pe.getOperationCode()) : OperationNames.getOperationName(pe.getOperationCode())), pe.getValue().format("0.00"), 38));
      }
      printFormText(42, 0x13, padRightText(
          String.format(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_saldo"), b), d0.format("0.00"),
          38));
      printFormText(42, 0x13, "");
      printFormText(42, 0x13,
          StringUtils.centerText(
              toPrinterCharset(
                  MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Podsumowanie_sprzedazy")),
              38, ' '));
      printFormText(42, 0x13,
          formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Paragony_i_faktury"),
              String.valueOf(shift.getReceiptNumber()),
              shift.getAdvanceTotal().subtract(shift.getNetTotal()).subtract(shift.getTaxTotal())
                  .add2(shift.getPaidTotal()).add2(shift.getDepositTotal()).format("0.00"),
              38));
      printFormText(42, 0x13,
          formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycje_towarowe"),
              String.valueOf(shift.getTaxRateCount() - shift.getVatRateCount() - shift.getLineTotalCount()), "", 38));
      printFormText(42, 0x13,
          formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Anulowane_paragony"),
              String.valueOf(shift.getPaymentCount()),
              shift.getGrossTotal().format("0.00"), 38));
      printFormText(42, 0x13,
          formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stornowanye_pozycje"),
              String.valueOf(shift.getPointsCount()), shift.getVoidTotal().format("0.00"), 38));
      printFormText(42, 0x13, padRightText(
          MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rabaty_suma")
          + shift.getBonTotal().formatWithDigits(2) + "%:",
          shift.getRebateTotal().format("0.00"),
          38));
      printFormText(42, 0x13,
              padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.kwotowe"),
              shift.getCheckTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.procentowe"),
              shift.getDiscountTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcje_z_rabatem")
              + shift.getCouponTotal().formatWithDigits(2) + "%:",
              shift.getChangeTotal().format("0.00"),
              38));
      printFormText(42, 0x13,
          formatTransportLine(
              MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Opakowania_saldo"),
              String.valueOf(shift.getItemCount() - shift.getTransactionNumber()),
              shift.getNetTotal().subtract(shift.getPaidTotal()).format("0.00"),
              38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.wydane"),
              String.valueOf(shift.getItemCount()),
              shift.getNetTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.przyjete"),
              String.valueOf(shift.getTransactionNumber()),
              shift.getPaidTotal().format("0.00"), 38));
      printFormText(42, 0x13,
          formatTransportLine(
              MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kaucje_drs_saldo"),
              String.valueOf(shift.getCopyCount() - shift.getLineCount()),
              shift.getTaxTotal().subtract(shift.getDepositTotal()).format("0.00"), 38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_sprzedane"),
              String.valueOf(shift.getCopyCount()),
              shift.getTaxTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_zwrocone"),
              String.valueOf(shift.getLineCount()),
              shift.getDepositTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_wydane"),
              String.valueOf(shift.getPrintMode()),
              shift.getCashTotal().format("0.00"), 38));
      printFormText(42, 0x13, "");
    } catch (PrinterException e) {
      throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), e);
    } finally {
      // The form is closed in finally, so the printer leaves form mode even if a line fails and
      // the error is rewrapped.
      endForm(42);
    }
  }

  /**
   * Makes connection if connection has not been made yet
   *
   * @throws PrinterException
   *           error
   */
  protected void ensureConnected() throws PrinterException {
    if (port.isActive()) {
      return; // already connected
    }
    // The printing flag stops a nested call from opening the port again while a connection is
    // still being set up.
    if (printing) {
      return; // re-entered while connecting
    }
    printing = true;
    try {
      // establish connection
      try {
        // A name containing ':' is treated as a network address; anything else is opened as a
        // serial port at 9600 baud, 8 data bits, 1 stop bit, no parity.
        if (portName.contains(":")) {
          port.openByConfig(portName); // network address
        } else {
          port.open2(portName,
              CommPort.BaudRate.BR__9600,
              CommPort.DataBits.DATABITS_8,
              CommPort.StopBits.STOPBITS_1,
              CommPort.Parity.PARITY_NONE);
        }
        port.setTimeout(5000);
      } catch (CommException x) {
        // The CommException is replaced by a printer error, so callers see one exception type for
        // a port that cannot be opened.
        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_otwarcia_portu_komunikacyjnego"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
      }

      // no open transaction: cancel leftovers and re-initialize after 10 minutes of inactivity
      if (currentTransaction == null) {
        cancelIfOpen();
        // Re-initialisation happens only if the last activity is more than 600000 ms (10 minutes)
        // ago; with lastActivity still 0 it runs on the first connection.
        if (System.currentTimeMillis() - 10 * 60 * 1000 > lastActivity) {
          initialize();
        }
      }
    } finally {
      // The flag is cleared in finally so that a failed connection attempt does not block every
      // later one.
      printing = false;
    }
  }

  @Override
  public FiscalPrinter.Receipt beginTransaction(FiscalPrinter.Cashier cas, String casId, String id, boolean validate, FiscalPrinter.Flight fl, FiscalPrinter.Callback callback, String userMessage) throws PrinterException {
    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#############_Rozpoczecie_transakcji_nr_sys._") + id + " #################", 1); //here the process starts
    // Any receipt left open on the device is cancelled before the new one is started, so the
    // device and currentTransaction start from the same state.
    cancelIfOpen(); // discard any open receipt
    cashier = cas;
    cashierId = casId;
    lastMessage = userMessage;
    FiscalPrinter.DeviceStatus status = readStatus(1);
    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Numer_ostatniego_par._na_drukarce_") + status.getLastReceiptNumber(), 1);
    if (currentTransaction != null) {
      logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu!!!"), 0);
      // The same system id as the kept transaction means this transaction is being started again.
      if (id.compareTo(((ReceiptState) currentTransaction).label) == 0) {
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
        // If the device receipt number moved since the transaction was created, that receipt was
        // already printed; the kept transaction is marked cancelled and returned again so it is
        // not printed twice.
        if (status.getLastReceiptNumber() != ((ReceiptState) currentTransaction).receiptNumber) {
          logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_zmiana_numeru_paragonu_na_drukarce_") + ((ReceiptState) currentTransaction).receiptNumber + MessageBundle.getInstance().getText("TFiscalPrinterCombo101._na") + status.getLastReceiptNumber(), 0);
          logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);
          ((ReceiptState) currentTransaction).cancelled = true;
        } else {
          logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);
          // An unchanged receipt number means the earlier attempt printed nothing, so the state is
          // dropped and a new receipt is opened below.
          currentTransaction = null;
        }
      } else {
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_numer_systemowy_sie_nie_zgadza"), 0);
        currentTransaction = null;
      }
    }
    if (currentTransaction == null) {
      // The validate flag picks the command: "trpackinit" with no parameters, otherwise "trinit"
      // with bm=0.
      sendCommand(validate ? new Command("trpackinit") : new Command("trinit", new Param("bm", false)));
      // The device's last receipt number is stored so a later retry with the same id can tell
      // whether this receipt got printed.
      currentTransaction = new ReceiptState(id, status.getLastReceiptNumber());
    }

    return currentTransaction;
  }

  @Override
  public void printReceipt(PaymentTerminal.TransactionData data, boolean customer) throws PaymentProcessException {
    // A card slip is printed only when both tip and amount are present and non-zero; otherwise the
    // short terminal receipt form is used.
    if (data.getTip() != null && !data.getTip().isZero() && data.getAmount() != null && !data.getAmount().isZero()) {
      printCardSlip(data, customer);
    } else {
      try {
        beginForm(22, 4);
        try {
          printShortReceipt(22, data);
          printFormText(22, 23);
          printFormCommand(22, 0);
          // The customer flag only chooses which copy header is printed; the rest of the form is
          // the same.
          if (customer) {
            printFormText(22, 30);
          } else {
            printFormText(22, 29);
          }
          printFormCommand(22, 0);
          printCardInfo(22, data);
          printOperationDate(22, data);
          if (data.getProcessorName() != null && data.getProcessorName().length() > 0) {
            printFormText(22, 14, "Operator: " + data.getProcessorName());
          }
        } finally {
          // The form is always closed, even when printing its content fails, before the error is
          // rethrown as a payment error.
          endForm(22);
        }
      } catch (PrinterException e) {
        throw new PaymentProcessException(e.getMessage(), e);
      }
    }
  }

  @Override
  public FiscalPrinter.Receipt beginInvoice(FiscalPrinter.Cashier cas, String casId, String id, FiscalSettings cs, String letter, String number1, CalendarDate d, FiscalPrinter.Address a1, FiscalPrinter.Address a2, String text, FiscalPrinter.InvoiceInfo invoiceInfo, FiscalPrinter.Callback callback) throws PrinterException {
    number = number1;
    // A buyer without a tax id stops the invoice before anything is sent to the printer.
    if (a1.getTaxId() == null || a1.getTaxId().length() == 0) {
      throw new PrinterException("Brak NIP w danych nabywcy, wydruk przerwany.");
    }
    // Name, street and "postal code city" are folded into one recipient field with width 40.
    String an = formatRecipient(a1.getName(), a1.getStreet(), a1.getPostalCode() + " " + a1.getCity(), 40);
    // Each text field is cut to the length the command accepts before charset conversion: 15 for
    // the letter and tax id, 20 for the number, 26 for names.
    Param p0 = new Param("nb", toPrinterCharset(StringUtils.truncate(letter, 15)));
    Param p1 = new Param("ni", toPrinterCharset(StringUtils.truncate(a1.getTaxId(), 15)));
    Param p2 = new Param("na", an);
    Param p3 = new Param("pd", d, true);
    Param p4 = new Param("pt", toPrinterCharset(StringUtils.truncate(number1, 20)));
    Param p5 = new Param("sc", toPrinterCharset(StringUtils.truncate(a1.getContactPerson(), 26)));
    String cashierName = getCashierName(cas);
    Param p6 = new Param("ss", toPrinterCharset(StringUtils.truncate(cashierName, 26)));
    Param p7 = new Param("ps", invoicePsValue);
    Param p8 = new Param("cc", invoiceCcValue);
    sendCommand(new Command("trfvinit", p0, p1, p2, p3, p4, p5, p6, p7, p8));
    // An invoice state has an empty label and receipt number 0, so a later beginTransaction never
    // finds a matching id for it unless that id is also empty.
    currentTransaction = new ReceiptState("", 0);
    return currentTransaction;
  }

}
