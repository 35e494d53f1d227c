/*
 * Sends each sale or invoice to a remote document store over HTTP. printSale and printInvoice wrap
 * the input in a ReceiptDocument or InvoiceDocument, and the shared HttpJsonClient posts its JSON.
 * Every exception is logged and rethrown as a FiscalException whose kind separates protocol,
 * communication and internal errors. The service address is read from settings once, in the
 * constructor, so a changed address only affects processors built afterwards.
 */
package app.bratevex;

import java.util.logging.Level;

import app.report.PrefStore;
import fiscal.protocol.Amount;
import fiscal.protocol.FiscalException;
import fiscal.protocol.FiscalHandler;
import fiscal.protocol.Invoice;
import fiscal.protocol.Sale;
import fiscal.protocol.Seller;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

class BrateVexProcessor implements FiscalHandler {
  final PrefStore settings;
  final AppLogger logger;
  final String address;
  final HttpJsonClient client;
  final Seller seller;
  final Amount[] taxRates;
  final String serialNumber;

  BrateVexProcessor(PrefStore settings, AppLogger logger, Seller seller, Amount[] taxRates, String serial) {
    this.settings = settings;
    this.logger = Loggers.createPrefixed("EHS", logger);
    // The key must match the one defined in BrateVexService; when the setting is absent, the
    // built-in address is used.
    this.address = settings.readStringOr("Bratevex_Address", "https://storage.example");
    // The client gets the prefixed logger, so HTTP traffic is tagged the same way as this class's
    // own log lines.
    this.client = new HttpJsonClient(this.logger, address);
    this.seller = seller;
    this.taxRates = taxRates;
    this.serialNumber = serial;
  }

  @Override
  public void printSale(Sale receipt) throws FiscalException {
    try {
      // the client rethrows these checked exceptions without declaring them
      if (false) {
        throw (ProtocolException2) null;
      }
      if (false) {
        throw (CommunicationException) null;
      }
      logger.log(Level.FINE, "-> processReceipt()");
      ReceiptDocument paragon = new ReceiptDocument(this.serialNumber, this.seller, this.taxRates, receipt);
      client.sendReceipt(paragon);
    } catch (ProtocolException2 ex) {
      logger.logWithCause(Level.SEVERE, "<-! processReceipt()", ex);
      throw new FiscalException(FiscalException.ErrorKind.PROTOCOL,
          ex.getLocalizedMessage(), ex);
    } catch (CommunicationException ex) {
      logger.logWithCause(Level.SEVERE, "<-! processReceipt()", ex);
      throw new FiscalException(FiscalException.ErrorKind.COMMUNICATION,
          ex.getLocalizedMessage(), ex);
    } catch (Exception ex) {
      // Anything else, such as a JSONException or a runtime error while building the document, is
      // reported as INTERNAL; this clause must stay last or the specific catches become
      // unreachable.
      logger.logWithCause(Level.SEVERE, "<-! processReceipt()", ex);
      throw new FiscalException(FiscalException.ErrorKind.INTERNAL,
          ex.getLocalizedMessage(), ex);
    }
  }

  @Override
  public void printInvoice(Invoice invoice) throws FiscalException {
    try {
      // the client rethrows these checked exceptions without declaring them
      if (false) {
        throw (ProtocolException2) null;
      }
      if (false) {
        throw (CommunicationException) null;
      }
      logger.log(Level.FINE, "-> processInvoice()");
      InvoiceDocument invoiceDocument = new InvoiceDocument(this.serialNumber, this.seller, this.taxRates, invoice);
      client.sendInvoice(invoiceDocument);
    } catch (ProtocolException2 ex) {
      logger.logWithCause(Level.SEVERE, "<-! processInvoice()", ex);
      throw new FiscalException(FiscalException.ErrorKind.PROTOCOL,
          ex.getLocalizedMessage(), ex);
    } catch (CommunicationException ex) {
      logger.logWithCause(Level.SEVERE, "<-! processInvoice()", ex);
      throw new FiscalException(FiscalException.ErrorKind.COMMUNICATION,
          ex.getLocalizedMessage(), ex);
    } catch (Exception ex) {
      logger.logWithCause(Level.SEVERE, "<-! processInvoice()", ex);
      throw new FiscalException(FiscalException.ErrorKind.INTERNAL,
          ex.getLocalizedMessage(), ex);
    }
  }

  @Override
  public String getName() {
    return "Hop&Shop";
  }

  @Override
  public String getId() {
    return "BrateVex";
  }

  @Override
  public void dispose() {
  }
}
