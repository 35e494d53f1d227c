/*
 * Fiscal printer client in BASIC mode that sends single formatted commands over the inherited
 * connection. Each method waits for the lock, opens the connection and sends one command wrapped
 * by SerialFiscalPrinterLink.buildPacket. After sending, it reads a reply, resets the link, or
 * does neither. A FiscalException is logged and rethrown. The lock is released in finally on every
 * path, and the exit log line is written only on success.
 */
package fiscal;

import comm.CommPort;
import fiscal.printer2.PrinterControl;
import io.printer.connection.AppLogger;
import java.util.logging.Level;

public class BasicClient extends AbstractFiscalPrinter {

  public BasicClient(CommPort port, String reader, AppLogger logger,
    PrinterControl prntcontrol) {
    super(port, reader, logger, prntcontrol);
  }

  @Override
  public FiscalPrinter.ConnectionMode getDriver() {
    return FiscalPrinter.ConnectionMode.BASIC;
  }

  public StatusResponse getEcopyRange(int number, ReportType reportType) throws FiscalException {
    StatusResponse response;
    try {
      waitForLock();
      this.logger.log(Level.FINE, "-> getECoptyRange()");

      this.connection.open();

      // The command carries the number and the report type code; for example, number 5 with code 2
      // gives "@EI5/2/". The reply is parsed as a StatusResponse.
      String command = String.format("@EI%d/%d/", new Object[] { Integer.valueOf(number), Integer.valueOf(reportType.getCode()) });
      this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(command));

      String result = this.connection.readResponse();
      response = new StatusResponse(result);
    }
    catch (FiscalException ex) {
      this.logger.log(Level.SEVERE, "<-! getECoptyRange(): " + ex.getMessage());

      throw ex;

    } finally {

      releaseLock();
    }
    this.logger.log(Level.FINE, "<- getECoptyRange()");
    return response;
  }

  public FiscalResponse getEcopyData(FiscalMemoryType memoryType, int option, int rangeStart, int rangeEnd, String line1, String line2, String line3) throws FiscalException {
    FiscalResponse response;
    try {
      waitForLock();
      this.logger.log(Level.FINE, "-> getECopyData()");

      this.connection.open();

      // Numbers before "@EP" are separated by ';', and the three text lines by carriage returns,
      // with a fixed leading 0 and trailing 1. For example, memory code 1, option 2 and range 10
      // to 20 give "0;1;2@EP10/20/", then the lines and "1/".
      String command = String.format("%d;%d;%d@EP%d/%d/%s\r%s\r%s\r%d/", new Object[] { Integer.valueOf(0), Integer.valueOf(memoryType.getCode()), Integer.valueOf(option), Integer.valueOf(rangeStart), Integer.valueOf(rangeEnd), line1, line2, line3, Integer.valueOf(1) });

      this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(command));

      response = new FiscalResponse(this.connection.readResponse());
    }
    catch (FiscalException ex) {
      this.logger.log(Level.SEVERE, "<-! getECopyData(): " + ex.getMessage());

      throw ex;

    } finally {

      releaseLock();
    }
    this.logger.log(Level.FINE, "<- getECopyData()");
    return response;
  }

  public void getEcopyReport(DataSelector selector, ReportType reportType, FiscalMemoryType memoryType, String line1, String line2, String line3, String line4, String line5) throws FiscalException {
    try {
      waitForLock();
      this.logger.log(Level.FINE, "-> getECopyReport()");

      this.connection.open();

      // Selector, report and memory codes are followed by five carriage-return-terminated lines.
      // No reply is read, so only failures that occur while sending are reported.
      String command = String.format("@ER%d/%d/%d/%s\r%s\r%s\r%s\r%s\r", new Object[] { Integer.valueOf(selector.getCode()), Integer.valueOf(reportType.getCode()), Integer.valueOf(memoryType.getCode()), line1, line2, line3, line4, line5 });

      this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(command));
    }
    catch (FiscalException ex) {
      this.logger.log(Level.SEVERE, "<-! getECopyReport(): " + ex.getMessage());

      throw ex;

    } finally {

      releaseLock();
    }
    this.logger.log(Level.FINE, "<- getECopyReport()");
  }

  public void makeOperation2(MediaOperation operation, StorageLocation location) throws FiscalException {
    try {
      waitForLock();
      this.logger.log(Level.FINE, "-> makeOperation()");

      this.connection.open();

      // Location code comes before operation code; the connection is reset after sending instead
      // of a reply being read.
      String command = String.format("@ET%d/%d/", new Object[] { Integer.valueOf(location.getCode()), Integer.valueOf(operation.getCode()) });
      this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(command));

      this.connection.reset();
    }
    catch (FiscalException ex) {
      this.logger.log(Level.SEVERE, "<-! makeOperation(): " + ex.getMessage());

      throw ex;

    } finally {

      releaseLock();
    }
    this.logger.log(Level.FINE, "<- makeOperation()");
  }
}
