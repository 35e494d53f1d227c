/*
 * Static factory that returns package-private implementations through their interfaces: a
 * transaction request, a receipt sink that does nothing, a file archive of receipts, a device
 * registry, a placeholder payment device and an offline parameter source.
 */
package app.tlv;

import decimal.Decimal;
import datetime.CalendarDate;
import document.display.DocumentManager;
import fiscal.settings.FiscalSettings;
import xml.PayloadCodec;
import app.report.SettingsStore;
import params.ParamSource;

public class PaymentFactory {

  /**
   * Passes every argument through in the same order; the PaymentRequest constructor decides which
   * getter each one later feeds, so check it before reordering arguments here.
   */
  public static TransactionContext createRequest(
      TransactionContext.OperationType opertype, boolean terminalRequired,
      Decimal amount, Decimal secondaryAmount,
      int grade, int transNo, int batchNo,
      String merchantId, FiscalSettings payload,
      String reference, DocumentManager payParams,
      String curr, String custname, CalendarDate timestamp,
      TransactionContext.CardholderAction source, boolean confirmReq,
      Decimal amount3, Decimal amount4, Decimal amt5) {
    return new PaymentRequest(opertype, terminalRequired,
        amount, secondaryAmount,
        grade, transNo, batchNo,
        merchantId, payload,
        reference, payParams,
        curr, custname, timestamp,
        source, confirmReq,
        amount3, amount4, amt5);
  }

  public static ReceiptTerminal createNullReceiptSink() {
    return new NullReceiptSink();
  }

  /**
   * Propagates CardPaymentException when the base or archive directory cannot be created.
   */
  public static ReceiptTerminal createArchive(
      PaymentTerminal payDevice, String directory, PayloadCodec serializer
  ) throws CardPaymentException {
    return new ReceiptArchive(payDevice, directory, serializer);
  }

  /**
   * terminalRequired becomes the registry's mode switch: false lets only one device be registered.
   */
  public static DeviceManager createRegistry(boolean terminalRequired) {
    return new PaymentServiceRegistry(terminalRequired);
  }

  public static PaymentDevice createPlaceholderService() {
    return new Payment();
  }

  public static ParamSource createOfflineCardService(SettingsStore db) {
    return new OfflineCardService(db);
  }
}
