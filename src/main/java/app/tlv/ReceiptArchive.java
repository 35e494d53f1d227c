/*
 * Implements the receipt terminal by saving receipts as files. Each receipt-producing call turns
 * the transaction data into a JsonObject tree, serializes it with the writer from the injected
 * PayloadCodec, and stores it under a time-stamped name in the base directory. The constructor
 * normalizes the directory path and creates the base and archive directories, failing with
 * CardPaymentException if it cannot. configure is passed to the wrapped PaymentTerminal, and the
 * remaining calls do nothing or return fixed zero, false or empty values.
 */
package app.tlv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;

import json.JsonObject;
import xml.LicenseXmlHandler;
import xml.PayloadCodec;
import fiscal.printer2.PrintLine;

class ReceiptArchive implements ReceiptTerminal {
  private final PaymentTerminal delegate;
  private final String baseDirectory;
  private final String archiveDirectory;
  private final PayloadCodec xmlSerializer;

  /**
   * Example: "/data/rc" with separator / gives base "/data/rc/" and archive "/data/rc/archive/"; a
   * path already ending in the separator is not doubled. A null directory throws
   * NullPointerException before anything is created.
   */
  ReceiptArchive(PaymentTerminal payDevice, String directory, PayloadCodec serializer)
      throws CardPaymentException {
    this.delegate = payDevice;
    this.xmlSerializer = serializer;
    String fileSeparator = File.separator;
    baseDirectory = directory.endsWith(fileSeparator) ?
        directory : directory + fileSeparator;
    archiveDirectory = baseDirectory + "archive" + fileSeparator;

    //allocate storages
    try {
      File DocumentsPath = new File(baseDirectory);
      // exists is checked first because mkdirs returns false for a directory that is already
      // there; failing only when both are false lets existing directories pass.
      if (!DocumentsPath.exists() && !DocumentsPath.mkdirs()) {
        throw new CardPaymentException("Nie udało się założyć "
            + "katalogu: " + baseDirectory);
      }
      File ArchivePath = new File(archiveDirectory);
      if (!ArchivePath.exists() && !ArchivePath.mkdirs()) {
        throw new CardPaymentException("Nie udało się założyć "
            + "katalogu: " + archiveDirectory);
      }
    } catch (SecurityException ex) {
      // exists and mkdirs can throw SecurityException when access is denied; it is rewrapped so
      // callers handle one exception type.
      throw new CardPaymentException("System nie pozwala na "
          + "założenie katalogu", ex);
    }
  }

  /**
   * All six receipt-producing print methods funnel here; the receipt type and the copy flag go
   * into the document, so each file records what kind of receipt it holds.
   */
  private void writeReceipt(PaymentTerminal.TransactionData transactionData,
                            ReceiptTerminal.ReceiptType rtype,
                            boolean settings) throws PaymentProcessException {
    LicenseXmlHandler builder = xmlSerializer.createWriter();
    JsonObject root = buildReceiptDocument(transactionData,
        rtype, settings);

    String basePath = buildFileName();

    OutputStream stream;
    try {
      // append false truncates an existing file of the same name; names have millisecond
      // resolution, so two receipts written in the same millisecond leave only the later one.
      stream = new FileOutputStream(basePath, false);
      builder.write(root, stream, "UTF-8");
      stream.close();
    } catch (Exception ex) {
      throw new PaymentProcessException(
          "Błąd podczas zapisu dokumentu do zasobnika kopii",
          ex);
    }

  }

  private String buildFileName() {

    GregorianCalendar systime = new GregorianCalendar();
    // Argument 1 fills %s with the base directory and each %2$t field reads the same calendar.
    // This gives a name shaped like rt_YYYYMMDD_HHMMSS_mmm.xml: a four-digit year, two digits each
    // for month through second, and three for milliseconds.
    return String.format("%srt_%2$tY%2$tm%2$td_%2$tH%2$tM%2$tS_%2$tL.xml",
        baseDirectory, systime);
  }

  /**
   * Produces a root CardPaymentReceipt holding the receipt type, the copy flag and a Printable
   * group, with ShopInfo nested inside Printable. Element names set the file's layout, and each
   * element takes the value of the getter paired with it on its line, not one chosen by name.
   */
  private JsonObject buildReceiptDocument(PaymentTerminal.TransactionData transactionData,
                                          ReceiptTerminal.ReceiptType rtype,
                                          boolean settings) {
    JsonObject doc = new JsonObject("CardPaymentReceipt", "");

    doc.addElement("RTType", rtype.toString());
    doc.addElement("Copy", settings ? "true" : "false");
    JsonObject receipt = doc.addElement("Printable", "");
    receipt.addElement("ApprovalCode", transactionData.getOperator());
    receipt.addElement("AuthorizationSourceCode", transactionData.getDescription());
    receipt.addElement("CardAcceptorIdentificationCodeMID", transactionData.getCardholderName());
    receipt.addElement("CardAcceptorTerminalIdentification", transactionData.getReferenceNumber());
    receipt.addElement("CardDataInputModeIndicator", transactionData.getTerminalId());
    receipt.addElement("CardHolderVerificationIndicator", transactionData.getAuthorizationMethod());
    receipt.addElement("CardName", transactionData.getPaymentScheme());
    receipt.addElement("CommercialCode", transactionData.getCardBrand());
    receipt.addElement("MessageReceipt", transactionData.getMerchantName());
    receipt.addElement("POSCashierName", transactionData.getMessage());
    receipt.addElement("PrimaryAccountNumber_Receipt", transactionData.getCardExpiry());
    receipt.addElement("ResponseCode", transactionData.getAuthorizationCode());
    receipt.addElement("TransactionType", transactionData.getLanguage());
    // Integer getters become decimal text through String.valueOf, so zero is written as 0.
    receipt.addElement("AmountTransaction", String.valueOf(transactionData.getReceiptCopies()));
    receipt.addElement("BatchNumber", String.valueOf(transactionData.getStatusCode()));
    // Writes the value as 17 digits, year through milliseconds with no separators (4+2+2+2+2+2+3).
    // The value must be a type Formatter accepts for %t, or the call throws
    // IllegalFormatConversionException.
    receipt.addElement("DateExpiration", String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", transactionData.getDateTime()));
    receipt.addElement("DateTimeTransaction", String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", transactionData.getTransactionDate()));
    receipt.addElement("POSNumber", String.valueOf(transactionData.getTimeoutSeconds()));
    receipt.addElement("POSTransactionNumber", String.valueOf(transactionData.getRetryCount()));
    receipt.addElement("STAN", String.valueOf(transactionData.getOperationCode()));
    receipt.addElement("TransactionNumber", String.valueOf(transactionData.getSequenceNumber()));
    // Amounts use the Decimal pattern 0.00; a null Decimal from any of these getters throws
    // NullPointerException here.
    receipt.addElement("CashbackAmountAuthorized", transactionData.getDccAmount().format("0.00"));
    receipt.addElement("DCC_ConversionCommision", transactionData.getCashback().format("0.00"));
    receipt.addElement("DCC_ConversionMarkUp", transactionData.getReceiptNumber());
    receipt.addElement("DCC_ConversionMarkUpText", transactionData.getTvr());
    receipt.addElement("DCC_ConversionRate", transactionData.getAmount().format("0.00"));
    receipt.addElement("DCC_CurrencyAmount", transactionData.getTip().format("0.00"));
    receipt.addElement("DCC_CurrencyShortcut", transactionData.getAid());
    receipt.addElement("EMV_AAC", transactionData.getCurrencyName());
    receipt.addElement("EMV_AID", transactionData.getAtc());
    receipt.addElement("EMV_ARQC", transactionData.getCardNumberMasked());
    receipt.addElement("EMV_TC", transactionData.getResponseCode());
    receipt.addElement("EMV_ATC", transactionData.getErrorMessage());
    // toString is called directly, so a null verification method throws NullPointerException and
    // no receipt is written.
    receipt.addElement("AuthorizationMethod", transactionData.getVerificationMethod().toString());
    receipt.addElement("DCC_Service", transactionData.getCardName());
    receipt.addElement("DCC_Statement", transactionData.getSignature());
    receipt.addElement("ReferenceCode", transactionData.getIssuer());
    receipt.addElement("Service", transactionData.getProcessorName());
    receipt.addElement("AuthorizationText", transactionData.getInvoiceNumber());
    receipt.addElement("MarketingText", transactionData.getMerchantAddress());
    JsonObject shop = receipt.addElement("ShopInfo", "");
    // getCard is called once per element and must return non-null each time, or building the shop
    // block fails.
    shop.addElement("Name", transactionData.getCard().getName());
    shop.addElement("Nip", transactionData.getCard().getWebsite());
    shop.addElement("ZIPCode", transactionData.getCard().getTrailer());
    shop.addElement("City", transactionData.getCard().getHeader());
    shop.addElement("Street", transactionData.getCard().getCashier());
    shop.addElement("BankAccount", transactionData.getCard().getCountry());
    shop.addElement("BankName", transactionData.getCard().getTaxId());
    shop.addElement("PhoneNumber", transactionData.getCard().getLanguage());
    return doc;
  }


  @Override
  public void printTransactionReceipt(PaymentTerminal.TransactionData transactionData, boolean settings)
      throws PaymentProcessException {

    // Transaction receipts are stored as rt_rtd; the other print methods differ only in the
    // receipt type they pass.
    writeReceipt(transactionData, ReceiptTerminal.ReceiptType.rt_rtd, settings);

  }

  @Override
  public void printReport(PaymentTerminal.ReportData reportData, PaymentTerminal.ReceiptFormat rformat) {
    //nothing to do
  }

  @Override
  public void configure(boolean b, boolean b1, String line)
      throws PaymentProcessException {
    // The only call forwarded to the wrapped terminal; its exception passes through unchanged.
    delegate.configure(b, b1, line);
  }

  @Override
  public void printLines(PrintLine[] lines) {
    //nothing to do
  }

  @Override
  public void printCancellation(PaymentTerminal.TransactionData transactionData, boolean settings)
      throws PaymentProcessException {

    writeReceipt(transactionData, ReceiptTerminal.ReceiptType.rt_rtas, settings);

  }

  @Override
  public void printCopy(PaymentTerminal.TransactionData transactionData, boolean settings)
      throws PaymentProcessException {

    writeReceipt(transactionData, ReceiptTerminal.ReceiptType.rt_rte, settings);

  }

  @Override
  public int getStatus() {
    return 0;
  }

  @Override
  public void printSummary(PaymentTerminal.TransactionData transactionData, boolean settings)
      throws PaymentProcessException {

    writeReceipt(transactionData, ReceiptTerminal.ReceiptType.rt_rtan, settings);

  }

  @Override
  public byte[] readData(int dataCode) {
    return new byte[0];
  }

  @Override
  public void writeData(int dataCode, byte[] binData) {
    //nothing to do
  }

  @Override
  public int getReaderCount() {
    return 0;
  }

  @Override
  public int getMaxLength() {
    return 0;
  }

  @Override
  public int getTimeout() {
    return 0;
  }

  @Override
  public boolean isAvailable(int status) {
    return false;
  }

  @Override
  public int getBatchNumber() {
    return 0;
  }

  @Override
  public boolean isOnline2() {
    return false;
  }

  @Override
  public int getStatusCode() {
    return 0;
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public void printZReport(PaymentTerminal.TransactionData transactionData, boolean settings)
      throws PaymentProcessException {

    // Z reports are stored as rt_rtc, under the same file naming as every other receipt.
    writeReceipt(transactionData, ReceiptTerminal.ReceiptType.rt_rtc, settings);

  }

  @Override
  public void printLastTransaction(PaymentTerminal.TransactionData transactionData, boolean settings)
      throws PaymentProcessException {

    writeReceipt(transactionData, ReceiptTerminal.ReceiptType.rt_rtap, settings);

  }

  @Override
  public void displayText(String[] text, String fmt) {
    //nothing to do
  }

  @Override
  public int getCount2() {
    return 0;
  }
}
