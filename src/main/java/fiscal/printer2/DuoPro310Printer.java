/*
 * Drives a fiscal receipt printer by building text command frames, adding a checksum with
 * appendChecksum and sending them through the BasePrinter2 connection. Sale and storno lines go
 * through printFiscalLine, which adds to or subtracts from receiptLineTotal and
 * receiptDiscountTotal. Packaging lines go into pendingLines when sold and into pendingTotals when
 * returned. finishReceipt combines these totals and the payments into one closing frame and clears
 * currentTransaction. Each sale-line method sends the current nextSaleLineNumber and then
 * increments it. Error numbers from the printer become localized text in createPrinterError, which
 * checks the model-specific codes 140–159 first. Each payment-terminal receipt method throws
 * PaymentProcessException.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.logging.Level;

class DuoPro310Printer extends BasePrinter2 {

  /**
   * Passes both preference stores, the logger and the port unchanged to the base class; no state
   * of this class is set here.
   */
  DuoPro310Printer(PrefStore storeA, PrefStore storeB, AppLogger loggerVal, CommPort portVal) {
    super(storeA, storeB, loggerVal, portVal);
  }

  /** Time (ms) of the last clock check; set when the printer is initialized. */
  private long lastInitTime;

  /** Sends the cancel frame without waiting for the printer's answer. */
  private void sendCancel(String frame) throws PrinterException {
    sendFrame(frame);
  }

  /** Clears the receipt state after a cancel or a counter reset. */
  protected void resetState() {
    // Called by initialize and clearTotalizers; receiptLineTotal, receiptDiscountTotal and
    // nextSaleLineNumber are not reset here.
    currentTransaction = null;
    pendingLines.clear();
    pendingTotals.clear();
  }

  @Override
  public void printItem(FiscalPrinter.Receipt receipt, String name, String unit, FiscalPrinter.VatRate vat, Decimal quantity,
      Decimal price, FiscalPrinter.Discount discount, String[] descriptions, String code, boolean sale) throws PrinterException {
    // The descriptions and code arguments are not sent. The storno flag is false, so the line gets
    // the current line number and is added to the receipt totals; the sale flag is passed as the
    // last argument.
    printFiscalLine(receipt, name, unit, vat, quantity, price, discount, false, sale);
  }

  @Override
  public void stornoRecItem(FiscalPrinter.Receipt receipt, String name, String unit, FiscalPrinter.VatRate vat, Decimal quantity,
      Decimal price, FiscalPrinter.Discount discount) throws PrinterException {
    // The storno flag is true, so the frame carries line number 0 and printFiscalLine subtracts
    // the line from receiptLineTotal and receiptDiscountTotal.
    printFiscalLine(receipt, name, unit, vat, quantity, price, discount, true, false);
  }

  // Error codes 140-159 are specific to this printer model
  @Override
  protected ErrorDescriptor getErrorInfo(int code) {
    // Indexed by code − 140, so its twenty entries cover codes 140 to 159 in order; a new code
    // needs an entry at the matching position.
    String[] messages = new String[]{
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Operacja_niedozwolona_w_czasie_trwania_transakcji."),
      MessageBundle.getInstance().getText(""),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Zapelniony_rejestr_stawek_PTU_(zapisano_30_zmian_stawek)."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Bledny_NIP_lub_numer_unikatowy."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Proba_zaprogramowania_NIP_lub_numeru_unikatowego_w_przypadku,_gdy_byl_juz_zaprogramowany."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_nie_zaprogramowania_numeru_unikatowego."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_numeru_NIP."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_z_powodu_niezaprogramowania_naglowka_firmowego_(nazwy_i_adresu_podatnika)."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_-_drukarka_jest_w_trybie_serwisowym."),
      MessageBundle.getInstance().getText(""),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wystapil_blad_pamieci_flash."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wystapil_blad_pamieci_EEPROM"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_bazy_towarowej."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Baza_towarowa_zostala_skasowana._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wystapilo_zerowanie_pamieci_RAM._Aby_kontynuowac_prace,_nalezy_wykonac_raport_fiskalny_dobowy."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nastapila_zmiana_daty,_a_nie_wykonano_raportu_fiskalnego_dobowego_-_nalezy_wykonac_raport_dobowy."),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Totalizer_jest_zapelniony_-_nalezy_wykonac_raport_dobowy"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Bledny_klucz_pamieci_fiskalnej"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Bledny_parametr_klucz"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wykonanie_operacji_wymaga_wlaczenia_trybu_serwisowego")
    };
    return new ErrorDescriptor() {

      @Override
      public boolean isKnownError() {
        // The range is inclusive at both ends, matching the twenty entries of messages.
        return code >= 140 && code <= 159;
      }

      @Override
      public String getDescription() {
        // Codes outside the range give an empty description instead of an index error; code 145,
        // for example, reads messages[5].
        return (code < 140 || code > 159) ? "" : messages[code - 140];
      }

    };
  }

  public boolean hasCardPayment() {
      return false;
  }

  @Override
  public void printTransactionReceipt(PaymentTerminal.TransactionData data, boolean flag) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }

  /**
   * Sends one sale or storno line (bodyIn true means storno) and updates the receipt's running
   * totals. checkTransaction runs before anything is sent. How the discount is applied depends on
   * printLineDiscount, the same flag that getDiscountMode uses to choose its mode.
   */
  protected void printFiscalLine(
    FiscalPrinter.Receipt receiptA,
    String name,
    String textIn,
    FiscalPrinter.VatRate vatVal,
    Decimal qtyIn,
    Decimal priceIn,
    FiscalPrinter.Discount discIn,
    boolean bodyIn,
    boolean priceIsBase)
    throws PrinterException
  {
    Decimal priceUse = priceIn;
    Decimal qtyUse = qtyIn;

    Decimal lineTotal;
    Decimal discAmount;

    checkTransaction(receiptA);
    // The label is the item name formatted by buildAmountLine with the VAT rate, width arguments 1
    // and 40, and space padding.
    String label = buildAmountLine(name, vatVal, "", 1, 40, ' ');
    
    // Per-line discount mode. discAmount holds the rounded gross qty × price. lineTotal is that
    // gross minus what applyDiscount returns. Example: qty 2, price 10.00 and applyDiscount
    // returning 18.00 give discAmount 20.00 and lineTotal 2.00.
    if (printLineDiscount) {
      discAmount = qtyUse.multiply(priceUse).roundHalfUp(2);
      lineTotal = qtyUse.multiply(priceUse).roundHalfUp(2).subtract(applyDiscount(qtyUse, priceUse, discIn, getDiscountMode()));

    } else {
      // Price mode. When a discount is set, the price sent becomes applyDiscount's result divided
      // by the quantity, rounded half up to 2 places. Example: qty 3, price 9.99 and applyDiscount
      // returning 27.00 give priceUse 9.00.
      discAmount = applyDiscount(qtyUse, priceUse, discIn, getDiscountMode());
      if (discIn.getType() != FiscalPrinter.DiscountType.NONE && !discIn.getValue().isZero()){
        priceUse = discAmount.divideHalfUp(qtyUse, 2);
      }
      // The difference of the two rounded grosses at the original and the adjusted price. In the
      // example above this is 29.97 − 27.00 = 2.97, the discount folded into the price.
      lineTotal = qtyUse.multiply(priceIn).roundHalfUp(2).subtract(qtyUse.multiply(priceUse).roundHalfUp(2));
    }

    String payload; 
    // The frame with a discount action is used only in per-line mode, with a real discount whose
    // computed amount is not zero; every other case sends the plain frame.
    if (printLineDiscount && discIn.getType() != FiscalPrinter.DiscountType.NONE && !discIn.getValue().isZero() && !lineTotal.isZero()) {
      int discAction;
      // The action code encodes both kind and sign: a positive RATE gives 2 and a negative one 4,
      // a positive VALUE gives 1 and a negative one 3.
      switch (discIn.getType()) {
        case RATE:
          discAction = discIn.getValue().signum() > 0 ? 2 : 4;
          break;
        case VALUE:
          discAction = discIn.getValue().signum() > 0 ? 1 : 3;
          break;
        default:
          discAction = 0;
          break;
      }

      // The discount value is sent as an absolute amount, because its sign is already carried by
      // discAction.
      payload = String.format("", bodyIn ? 0 : nextSaleLineNumber, discAction, label, qtyUse.format("0.000"), getVatLetter(vatVal), priceUse.format("0.00"), discAmount.format("0.00"), (discIn.getValue().signum() < 0 ? discIn.getValue().negate() : discIn.getValue()).format("0.00"));
    } else {
      // A storno line is sent with line number 0 and a sale line with nextSaleLineNumber. The
      // frame carries the label, the quantity to 3 decimals, the VAT letter, the price actually
      // charged, and discAmount to 2 decimals.
      payload = String.format("\u001BP%d$l%s\r%s\r%c/%s/%s/", bodyIn ? 0 : nextSaleLineNumber, label, qtyUse.format("0.000"), getVatLetter(vatVal), priceUse.format("0.00"), discAmount.format("0.00"));
    }

    // The counter advances for storno lines too, even though those frames carry number 0.
    nextSaleLineNumber++;
    sendCommand(appendChecksum(payload), 4000);

    // The running total uses applyDiscount on the original price, while receiptDiscountTotal
    // collects lineTotal. finishReceipt reads the first and buildAdditionalLines reads the second.
    Decimal totalSum = receiptLineTotal;
    Decimal baseAmount = applyDiscount(qtyUse, priceIn, discIn, getDiscountMode());
    if (bodyIn) {
      totalSum = totalSum.subtract(baseAmount);
      this.receiptDiscountTotal = this.receiptDiscountTotal.subtract(lineTotal);
    } else {
      totalSum = totalSum.add2(baseAmount);
      this.receiptDiscountTotal = this.receiptDiscountTotal.add2(lineTotal);
    }
    receiptLineTotal = totalSum;
  }

  public boolean hasLineDiscount() {
      return false;
  }

  public boolean supportsCustomText() {
    return true;
  }

  @Override
  public void printCopy(PaymentTerminal.TransactionData data, boolean flag) throws PaymentProcessException {
    throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printSale(FiscalPrinter.Cashier cashierIn, String codeA, String descA, String textIn, FiscalPrinter.Payment[] paymentsIn) throws PrinterException {
    // Only the single payment chosen by selectPaymentMethod is printed; its value goes through
    // printPaymentPln.
    FiscalPrinter.Payment payment = selectPaymentMethod(paymentsIn);
    printPaymentPln(cashierIn, codeA, payment.getValue(), descA, textIn);
  }

  @Override
  public void printPaymentWithMethods(FiscalPrinter.Cashier cashierIn, String codeA, String descA, String textIn, FiscalPrinter.Payment[] paymentsIn) throws PrinterException {
    // Same selection as printSale, but the chosen value is printed through printPlnPayment.
    FiscalPrinter.Payment payment = selectPaymentMethod(paymentsIn);
    printPlnPayment(cashierIn, codeA, payment.getValue(), descA, textIn);
  }

  @Override
  public void printSummary(PaymentTerminal.TransactionData data, boolean flag) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printDailyReport(FiscalPrinter.Payment2[] paymentsIn, FiscalPrinter.Cashier cashierIn, String text) throws PrinterException {
      // The port is opened first so that the timeout read and the clock query run against an open
      // connection.
      openPort();
      
      int savedTimeout = context.getTimeout();

      CalendarDate clock = getClock();
      // The timeout is raised to 30 s for the report, and the finally block restores the saved
      // value whether or not the report fails.
      context.setTimeout(30 * 1000);
      try {
        String cachierCode = "";
        // Cashier data is added only when both the logged-on ECR number and the cashier are set;
        // they are cut to 8 and 17 characters.
        if (loggedOnEcrNumber != null && loggedOnCashier != null) {
          cachierCode = String.format("", StringUtils.truncate(loggedOnEcrNumber, 8), StringUtils.truncate(encodeText(getCashierName(loggedOnCashier)), 17));
        }

        // The date comes from the printer's own clock. The year is sent as year % 2000, leaving
        // two digits for years in the 2000s. The cashier text is left out when printCashierLogins
        // is set.
        String payload = String.format("\u001bP1;%d;%d;%d#r%s",
                                        clock.getYear() % 2000,
                                        clock.getMonth(),
                                        clock.getDayOfMonth(),
                                        printCashierLogins ? "" : cachierCode);

        sendCommand(appendChecksum(payload));
        try {
            // The clock correction runs after the report has been sent. Its failure is only
            // logged, so a printed report is not reported as failed.
            syncClock(true);
        } catch (PrinterException ex) {
            logger.log(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nie_powiodla_sie_korekta_czasu_na_drukarce._") + ex.getMessage());
        }
      }
      finally {
        context.setTimeout(savedTimeout);
      }
  }

  @Override
  public void printLastTransaction(PaymentTerminal.TransactionData data, boolean flag) throws PaymentProcessException {
    throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }

  public boolean supportsZeroReceipt() {
     return false;
  }

  @Override
  public void initialize() throws PrinterException {
    // The time is recorded, a cancel frame is sent, and the clock is synchronised. If the cancel
    // throws, the method stops before resetState.
    this.lastInitTime = System.currentTimeMillis();
    sendCancel("");

    try {
      // A clock failure is logged with the ErrorInfo description when the exception has one,
      // otherwise with its message, and initialization continues.
      syncClock(false);
    } catch (PrinterException ex) {
      PrinterException.ErrorInfo info = ex.getInfo();
      logger.logWithCause(Level.WARNING, (info != null) ? ex.getInfo().getDescription() : ex.getMessage(), ex);
    }

    // Runs even after a failed clock sync, so each completed initialize leaves no open transaction
    // or pending packaging lines.
    resetState();
  }

  @Override
  protected PrinterException.ErrorInfo createPrinterError(PrinterException.ErrorCode code, int errno) {
    // Indexed directly by errno, so its 43 entries cover errno 0 to 42; the position of each entry
    // is its error number.
    String[] errnoKnown = new String[] {
      MessageBundle.getInstance().getText(""),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.nie_wystepuje"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_bajtu_kontrolnego"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Zla_ilosc_parametrow"),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_parametru_sterujacego"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_operacji_z_zegarem_RTC_lub_nie_ustawiona_data_i_czas"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_operacji_z_pamiecia_fiskalnej"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Data_wczesniejsza_od_daty_ostatniego_zapisu_w_pamieci_fiskalnej"),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Wykonanie_operacji_niemozliwe_-_niezerowe_totalizery"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      MessageBundle.getInstance().getText(""),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Zla_ilosc_wartosci_PTU_lub_blad_wartosci_PTU"),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Bledny_naglowek_(np._za_dlugi_lub_zawierajacy_niedozwolone_znaki)"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_dodatkowych_linii_tekstu_(np._za_dlugie)"),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_parametru_nazwa_(np._zbyt_dluga_lub_pusta)"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_parametru_ilosc_(pusty,_zbyt_dlugi,_ilosc__0)"),
      MessageBundle.getInstance().getText(""),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_parametru_CENA_(format,_zakres)"),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_parametru_BRUTTO_lub_RABAT_(format,_zakres,_ILOSC_x_CENA__BRUTTO)"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Rozkaz_linii_paragonu_odebrany_przez_drukarke_poza_trybem_transakcji"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Przepelnienie_lub_wartosc_ujemna_jednego_z_rejestrow_paragonu_(np._w_wyniku_wykonania_operacji_STORNO)"),
      MessageBundle.getInstance().getText(""),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_kodu_terminala_/_kasjera,_linii_tekstu_informacyjnego,_nazwy_karty,_czeku_lub_bonu,"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_kwot_zwiazanych_z_formami_platnosci_lub_rozliczeniem_opakowan_zwrotnych"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_kwoty_TOTAL_lub_RABAT"),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Przepelnienie_totalizera"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Proba_pozytywnego_zakonczenia_paragonu,_ktory_nie_zostal_jeszcze_otwarty"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_kwoty_WPLATA_lub_WYPLATA"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Przepelnienie_jednego_z_rejestrow_kasowych"),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      MessageBundle.getInstance().getText(""),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_napisu_kasjer"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Zerowy_stan_totalizerow_(raport_fiskalny_dobowy)"),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Operacja_przerwana_z_klawiatury_drukarki"),
      MessageBundle.getInstance().getText(""),
      MessageBundle.getInstance().getText(""),

      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Nie_wystepuje"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_napisu_numer_kasy"),
      MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_napisu_numer_kasjera")
    };

    // Lookup order: model-specific codes 140–159 from getErrorInfo first, then this table for
    // numbers below its length, otherwise the generic unknown-error text.
    String description = MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.nieznany_blad_przeslany_przez_drukarke");
    if (getErrorInfo(errno).isKnownError()) {
      description = getErrorInfo(errno).getDescription();
    } else if (errno < errnoKnown.length) {
      description = errnoKnown[errno];
    }

    logFine("", "### errno: " + String.format("", errno) + "(" + description + ")", 0);
    // The returned details keep the caller's error code and the raw errno together with the chosen
    // description.
    return new ErrorDetails(code, errno, description);
  }

  @Override
  public FiscalPrinter.PrintResult finishReceipt(FiscalPrinter.Receipt recvReceipt,
                                                     Decimal totalSale,
                                                     FiscalPrinter.Discount discountSaleIn,
                                                     FiscalPrinter.SaleItem[] items,
                                                     FiscalPrinter.AdditionalInfo[] addInfo)
                                         throws PrinterException {
    Decimal totalLine = totalSale;
    FiscalPrinter.Discount discountSale = discountSaleIn;

    Decimal lastPrice = Amounts.fromInt(0);
    Decimal lastVatVal = Amounts.fromInt(0);
    Decimal lastFinalValue = Amounts.fromInt(0);
    Decimal lastSum = Amounts.fromInt(0);
    Decimal lastPaid = Amounts.fromInt(0);
    int payMethodLine;

    String[] lines = new String[]{"", "", "", "", "", ""};

    // An already completed receipt only clears currentTransaction and returns a report, without
    // sending a frame.
    if (recvReceipt != null && ((FiscalSale) recvReceipt).completed) {
      this.currentTransaction = null;
      return PrinterFactory.createReport();
    }

    checkTransaction(recvReceipt);
    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.###_TOTAL_przyslany_z_paragonu_") + totalLine, 0);
    // Both totals are logged for comparison; the caller's totalSale is not sent to the printer.
    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.###_TOTAL_obliczony_przez_sterownik_") + this.receiptLineTotal.add2(pendingLines.total()).subtract(pendingTotals.total()), 0);

    if (!this.pendingTotals.isEmpty()) {
      logFine("", MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.###_OPAK_ZWR._obliczone_przez_sterownik_") + pendingTotals.total(), 0);
    }

    if (!this.pendingLines.isEmpty()) {
      logFine("", MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.###_OPAK_SPRZ._obliczone_przez_sterownik_") + pendingLines.total(), 0);
    }

    // The total sent is the driver's own figure: line total plus sold packaging minus returned
    // packaging. Example: 50.00 + 1.50 − 0.50 = 51.00.
    totalLine = Amounts.copyOf(receiptLineTotal).add2(pendingLines.total()).subtract(pendingTotals.total());
    // Slot 0 always holds the receipt number. Six slots exist, but only lines[0] to lines[4] are
    // placed in the frame.
    lines[0] = "#" + ((FiscalSale) recvReceipt).number;

    // Extra information, when present, takes slot 1, and payMethodLine tracks the next free slot.
    String infoLines = this.buildAdditionalLines(addInfo);
    if (infoLines.length() > 0) {
      lines[1] = infoLines;
      payMethodLine = 2;
    } else {
      payMethodLine = 1;
    }

    // Each non-empty address line takes the next slot, encoded and cut to 80 characters.
    if (addressLines[0].length() != 0) {
      lines[payMethodLine] = StringUtils.truncate(encodeText(addressLines[0]), 80);
      payMethodLine++;
    }
    
    if (addressLines[1].length() != 0) {
      lines[payMethodLine] = StringUtils.truncate(encodeText(addressLines[1]), 80);
      payMethodLine++;
    }
    
    if (addressLines[2].length() != 0) {
      lines[payMethodLine] = StringUtils.truncate(encodeText(addressLines[2]), 80);
      payMethodLine++;
    }

    // payMethodLine is both the next free slot and the line count sent as the frame's first
    // parameter. The cap keeps it within the five slots that are sent.
    payMethodLine = Integer.min(payMethodLine, 5);
    int actionType;
    // Maps the receipt discount to an action code: a positive RATE gives 1 and any other RATE 2. A
    // VALUE discount is refused, and so is NONE with a non-zero value.
    switch (discountSale.getType()) {
      case RATE:
        actionType = discountSale.getValue().signum() > 0 ? 1 : 2;
        break;
      case VALUE:
        throw new PrinterException(MessageBundle.getInstance().getText(""),
                                   createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
      case NONE:
        if (!discountSale.getValue().isZero()) {
          throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Niezdefiniowany_rodzaj_rabatu"),
                                     createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
        }
        actionType = 0;
        break;
      default:
        actionType = 0;
        break;
    }

    // Amounts of the first base-currency payment are sent with the receipt totals
    String lastCode = "";
    String lastDesc = "";
    // Only the first default-currency item is used, because of the break. Its cash, change, card
    // plus credit, check, and coupon plus residual become the amounts sent, along with its encoded
    // card code and check number.
    for (FiscalPrinter.SaleItem item : items) {
      if (item.isDefaultCurrency()) {
        lastPrice = item.getCash();
        lastVatVal = item.getChange();
        lastFinalValue = item.getCard().add2(item.getCredit());
        lastSum = item.getCheck();
        lastPaid = item.getCoupon().add2(item.getResidual());
        lastCode = encodeText(item.getCardCode());
        lastDesc = encodeText(item.getCheckNumber());
        break;
      }
    }

    // Each foreign-currency item with a non-zero cash amount takes a free slot while one is left.
    // Its converted total is the receipt total divided by the rate: 100.00 at rate 4.0000 gives
    // 25.00.
    for (FiscalPrinter.SaleItem item : items) {
      if (!item.isDefaultCurrency() && !item.getCashInCurrency().isZero() && payMethodLine < 5) {
        Decimal itemPrice = item.getCash().subtract(item.getChange());
        Decimal itemFinal = totalLine.divideHalfUp(item.getCurrencyRate(), 2);
        lines[payMethodLine] = String.format("$16 %s %s %s 1 %s %s %s",
                                              itemPrice.format("0.00"), item.getCashInCurrency().format("0.00"),
                                              item.getChangeInCurrency().format("0.00"),
                                              StringUtils.truncate(encodeText(item.getCurrencyCode()), 3),
                                              item.getCurrencyRate().format("0.0000"),
                                              itemFinal.format("0.00"));
        payMethodLine++;
      }
    }

    String nipLine;
    // The cashier name, cut to 17 characters, is used unless printNipOnCashier is set and
    // formatNipLine returns a value.
    if (!printNipOnCashier || formatNipLine(addInfo, 17, true) == null) {
      nipLine = StringUtils.truncate(encodeText(getCashierName(receiptCashier)), 17);
    } else {
      nipLine = formatNipLine(addInfo, 17, true);
    }
    
    // Parameters 4 to 9 are 0/1 presence flags, one for each amount sent later. The receipt
    // discount is sent as an absolute value, with its sign carried by actionType. The ECR number
    // is cut to 2 characters.
    String payload = String.format("\u001BP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d$x%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s\r%s/%s/%s/%s/%s/%s/%s/%s/%s/",
                                    payMethodLine, // 0
                                    0, // 1
                                    0, // 2
                                    actionType, // 3
                                    lastPrice.isZero() ? 0 : 1, // 4
                                    lastFinalValue.isZero() ? 0 : 1, // 5
                                    lastSum.isZero() ? 0 : 1, // 6
                                    lastPaid.isZero() ? 0 : 1, // 7
                                    pendingLines.total().isZero() ? 0 : 1, // 8
                                    pendingTotals.total().isZero() ? 0 : 1, // 9
                                    1, // 10
                                    
                                    String.format("%s %s", StringUtils.truncate(receiptEcrNumber, 2), nipLine), // 11

                                    lines[0], //12
                                    lines[1], //13
                                    lines[2],  //14
                                    lines[3],  //15
                                    lines[4], //16
                                    lastCode,  //17
                                    lastDesc,  //18
                                    "", //19
                                    "",  //20

                                    totalLine.format("0.00"), //21
                                    discountSale.getValue().abs().format("0.00"), //22
                                    
                                    lastPrice.format("0.00"), //23
                                    (lastFinalValue.format("0.00")), //24
                                    (lastSum.format("0.00")), //25
                                    (lastPaid.format("0.00")), //26
                                    pendingLines.total().format("0.00"), //27
                                    pendingTotals.total().format("0.00"), //28
                                    lastVatVal.format("0.00")); //29
    // On any failure a cancel frame is sent and the exception is rethrown. currentTransaction then
    // stays set, because only the success path clears it.
    try {
      sendFrame(appendChecksum(payload));
      waitUntilReady();
    } catch (PrinterException ex) {                   
      sendCancel(appendChecksum(""));
      throw ex;
    }

    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.###_Zakonczono_poprawnie"), 0);
    this.currentTransaction = null;
    return PrinterFactory.createReport();
  }

  @Override
  public void printRecPackage(FiscalPrinter.Receipt recvReceipt, String name, Decimal qtyIn, Decimal priceIn, FiscalPrinter.Discount discIn) throws PrinterException {
    // Line number 0 is kept for returned packaging; a sold package takes the current line number.
    int payAmount = 0;

    if (recvReceipt != null && ((FiscalSale) recvReceipt).completed) {
        return;
    }

    checkTransaction(recvReceipt);
    // itemSum is the unit price rounded to 2 places; printItemLine multiplies it by the quantity.
    Decimal itemSum = priceIn.roundHalfUp(2);
    AbstractFiscalPrinter.ItemRegister itemRecord = pendingTotals;

    boolean hasDisc = hasLineDiscount();
    // hasLineDiscount always returns false, so this fractional-quantity check runs on every call.
    if (!hasDisc && qtyIn.scale2() < 0) {
      throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
                                 createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
    }

    // A positive quantity is sold packaging and goes to pendingLines. Zero or negative is returned
    // packaging and stays in pendingTotals. Both are stored and printed with the absolute
    // quantity.
    if (qtyIn.signum() > 0) {
      payAmount = nextSaleLineNumber;
      itemRecord = pendingLines;
    }
    itemRecord.addSimple(name, qtyIn.abs(), itemSum);
    printItemLine(payAmount, name, qtyIn.abs(), itemSum);
    // The counter advances for returned packaging too, even though its frame carries number 0.
    nextSaleLineNumber++;
  }

  protected void clearTotalizers() {
    // Does nothing unless emarClearPrinterTotalizers is set.
    if (!emarClearPrinterTotalizers) {
        return;
    }

    logger.log(Level.FINER, "  -> clearPrinterTotalizers()");
    try {
        sendCommand(appendChecksum(""));
        resetState();

        // Reads fiscal report 2 after the reset. A non-zero cash amount is then printed as a
        // payment of exactly that amount under a text-line cashier.
        FiscalPrinter.DeviceStatus totals = getFiscalReport(2);
        if (!totals.getCash().isZero()) {
            printPaymentPln(PrinterFactory.createTextLine(
                    MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Zerowanie_drukarki"),
                    "",
                    MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Zerowanie_drukarki"),
                    "",
                    ""), receiptEcrNumber, totals.getCash(), "", "");
        }
    } catch (PrinterException ex) {
        // Any printer failure during the clearing is logged and swallowed, so printCashStatus
        // still completes.
        logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Blad_podczas_zerowania_licznika_gotowki_na_drukarce"), ex);
    }

    logger.log(Level.FINER, "  <- clearPrinterTotalizers()");
  }

  protected String buildAdditionalLines(FiscalPrinter.AdditionalInfo[] addInfo) {
    StringBuilder builder = new StringBuilder();
    // The discount summary is added only in price mode with a non-zero accumulated discount,
    // because per-line mode already printed each discount on its line.
    if (!this.printLineDiscount && !receiptDiscountTotal.isZero()) {
      builder.append(String.format("", 39, receiptDiscountTotal.format("0.00")));
    }

    for (FiscalPrinter.AdditionalInfo info : addInfo) {
      int type = -1;
      String infoValue = info.getValue();

      // Only these three info types map to a code; any other type keeps −1 and is skipped.
      switch (info.getType()) {
        case CUSTOMER_CARD:
          type = 6;
          break;
        case LS_POINTS:
          type = 41;
          break;
        case LS_POINTS_TOTAL:
          type = 42;
          break;
      }

      if (type >= 0) {
        String infoPayload = String.format("", type, 
                                          StringUtils.truncate(infoValue, 25));
        // A piece is appended only if the result stays under 80 characters. A piece that does not
        // fit is dropped, but later shorter ones can still fit: from length 70, a 12-character
        // piece is skipped and an 8-character one appended.
        if (builder.length() + infoPayload.length() < 80) {
          builder.append(infoPayload);
        }
      }
    }

    return builder.toString();
  }

  @Override
  public void printZReport(PaymentTerminal.TransactionData data, boolean flag) throws PaymentProcessException {
      throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }

  @Override
  public void printCancellation(PaymentTerminal.TransactionData data, boolean flag) throws PaymentProcessException {
    throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Ta_drukarka_nie_obsluguje_pokwitowan_kart_platniczych"));
  }

  protected void printItemLine(int payAmount, String name, Decimal qtyIn, Decimal priceIn) throws PrinterException {
    // The printed quantity is rounded half up to a whole number, while the total uses the exact
    // quantity. For qty 3 and price 0.50 it sends "3" and total 1.50.
    Decimal salePrice = qtyIn.roundHalfUp(0);
    Decimal totalMain = qtyIn.multiply(priceIn).roundHalfUp(2);
    
    String payload = String.format("",
                                    payAmount,
                                    StringUtils.truncate(encodeText(name), 40),
                                    salePrice.format("0"),
                                    priceIn.format("0.00"),
                                    totalMain.format("0.00"));

    sendCommand(appendChecksum(payload), 4000);
  }

  public boolean supportsDecimalQuantity() {
      return true;
  }

  public boolean supportsFiscalReceipt() {
      return true;
  }

  @Override
  public void printCashStatus(FiscalPrinter.CashStatusReport reportIn) throws PrinterException {
    // The base cash report is printed first; the totalizers are cleared only after it returns
    // normally.
    super.printCashStatus(reportIn);
    clearTotalizers();
  }

  @Override
  public FiscalPrinter.DiscountMode getDiscountMode() {
      // This choice matches the branch taken in printFiscalLine, since both depend on
      // printLineDiscount.
      return printLineDiscount 
              ? FiscalPrinter.DiscountMode.DISCOUNT_IN_VALUE_2 
              : FiscalPrinter.DiscountMode.DISCOUNT_IN_PRICE;
  }
  
  @Override
  public void stornoRecPackage(FiscalPrinter.Receipt rtReceiptIn, String name, Decimal qtyIn, Decimal priceIn) throws PrinterException {
    int payAmount = 0;

    if (rtReceiptIn != null && ((FiscalSale) rtReceiptIn).completed) {
        return;
    }
    
    checkTransaction(rtReceiptIn);
    Decimal finalValue = priceIn.roundHalfUp(2);
    boolean hasDisc = hasLineDiscount();

    AbstractFiscalPrinter.ItemRegister itemRecord = pendingTotals;
    if (!hasDisc && qtyIn.scale2() < 0) {
      throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterDuoPro310.Ilosc_opakowan_nie_moze_byc_liczba_ulamkowa"),
                                 createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
    }
    
    // The mapping is the reverse of printRecPackage. A positive quantity goes to pendingTotals
    // with number 0, so in finishReceipt it lowers the total by the same amount. A zero or
    // negative quantity goes to pendingLines with the current line number.
    if (qtyIn.signum() > 0) {
      itemRecord = pendingTotals;
    }else {
      payAmount = nextSaleLineNumber;
      itemRecord = pendingLines;
    }
    
    itemRecord.addSimple(name, qtyIn.abs(), finalValue);
    printItemLine(payAmount, name, qtyIn.abs(), finalValue);
    this.nextSaleLineNumber++;
  }
}
