package app.tlv;

import fiscal.printer2.PrintLine;

/**
 * Receipt sink that drops every request; queries return zero, false or an empty array, so callers
 * can run without a receipt device.
 */
class NullReceiptSink implements ReceiptTerminal {

  @Override
  public void printTransactionReceipt(PaymentTerminal.TransactionData transactionData, boolean settings) {
    //nothing to do in null device
  }

  @Override
  public void printReport(PaymentTerminal.ReportData reportData, PaymentTerminal.ReceiptFormat rformat) {
    //nothing to do in null device
  }

  @Override
  public void configure(boolean b, boolean b1, String line) {
    //nothing to do in null device
  }

  @Override
  public void printLines(PrintLine[] lines) {
    //nothing to do
  }

  @Override
  public void printCancellation(PaymentTerminal.TransactionData transactionData, boolean settings) {
    //nothing to do in null device
  }

  @Override
  public void printCopy(PaymentTerminal.TransactionData transactionData, boolean settings) {
    //nothing to do in null device
  }

  @Override
  public int getStatus() {
    return 0;
  }

  @Override
  public void printSummary(PaymentTerminal.TransactionData transactionData, boolean settings) {
    //nothing to do in null device
  }

  @Override
  public byte[] readData(int dataCode) {
    // An empty array rather than null, so callers may read its length without checking.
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
  public void printZReport(PaymentTerminal.TransactionData transactionData, boolean settings) {
    //nothing to do in null device
  }

  @Override
  public void printLastTransaction(PaymentTerminal.TransactionData transactionData, boolean settings) {
    //nothing to do in null device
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
