/*
 * ONLINE-mode fiscal printer client that reads protected memory record by record and queries
 * memory info. Each method holds the printer lock from start to end, opens the connection, and
 * logs entry and exit. The two range readers first ask the device for its limit, then send one
 * request per number while reporting progress to an optional ProgressListener. Cancelling through
 * the listener returns the records read so far. The range readers wrap any exception in
 * FiscalException, while the single-query methods rethrow FiscalException unchanged.
 */
package fiscal;

import comm.CommPort;
import fiscal.printer2.PrinterControl;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class OnlineClient extends AbstractFiscalPrinter
{
  public OnlineClient(CommPort port, String reader, AppLogger logger, PrinterControl prntcontrol)
  {
    super(port, reader, logger, prntcontrol);
  }

  @Override
  public FiscalPrinter.ConnectionMode getDriver() {
    return FiscalPrinter.ConnectionMode.ONLINE;
  }

  public FiscalDataRecord[] getProtectedMemoryDataByDocument2(ProgressListener listener, long firstNumber, long lastNumber, boolean flag, int type, boolean withPrevious, boolean withNext)
    throws FiscalException
  {
    List list = new LinkedList();

    try
    {
      waitForLock();
      this.logger.log(Level.FINE, "-> getProtectedMemoryDataByDocument()");
      this.logger.log(Level.FINE, "[Params:" + firstNumber + "|" + lastNumber + "|" + flag + "|" + type + "|" + withPrevious + "|" + withNext + "]");

      this.connection.open();
      int flagValue;
      if (flag)
        flagValue = 1;
      else {
        flagValue = 0;
      }

      String infoCommand = String.format("210#s", new Object[0]);
      this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(infoCommand));

      String infoResult = this.connection.readResponse();
      SettingEntry entry = new SettingEntry(infoResult);

      // The info reply's timestamp field serves as the highest available document number. A
      // positive lastNumber below it narrows the range, while 0 or a larger value keeps the
      // device's limit.
      long lastAvailable = entry.timestamp;

      if ((lastNumber > 0L) && (lastNumber < lastAvailable)) {
        lastAvailable = lastNumber;
      }

      // Used only for progress text; for example, first 10 and last 14 give 5.
      long total = lastAvailable - firstNumber + 1L;

      long current = firstNumber;
      // Runs until the listener cancels or a break below fires; with a null listener the loop
      // never cancels.
      while ((listener == null) || (!listener.isCancelled()))
      {
        long position = current - firstNumber + 1L;

        if (listener != null) {
          listener.reportProgress("Wczytywanie dokumentu (" + position + " z " + total + ")");
        }

        // Fields are the current number, the flag as 1 or 0, a selector of 0, and the type. The
        // previous and next requests below send the same shape with selectors 1 and 2.
        String command = String.format("%d@PMI%d/%d/%d/%d/", new Object[] { Integer.valueOf(0), Long.valueOf(current), Integer.valueOf(flagValue), Integer.valueOf(0), Integer.valueOf(type) });

        this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(command));

        String line = this.connection.readLine();
        FiscalDataRecord record = new FiscalDataRecord(line, true);

        long recordNumber = record.timestamp;

        // Neighbours are requested relative to the number the device returned, not the one asked
        // for. They are fetched before the stop checks, so the last record's neighbours are read
        // and then discarded.
        if (withPrevious) {
          String previousCommand = String.format("%d@PMI%d/%d/%d/%d/", new Object[] { Integer.valueOf(0), Long.valueOf(recordNumber), Integer.valueOf(flagValue), Integer.valueOf(1), Integer.valueOf(type) });

          this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(previousCommand));

          String previousLine = this.connection.readLine();
          FiscalDataRecord previous = new FiscalDataRecord(previousLine, false);

          record.setPrevious(previous);
        }

        if (withNext) {
          String nextCommand = String.format("%d@PMI%d/%d/%d/%d/", new Object[] { Integer.valueOf(0), Long.valueOf(recordNumber), Integer.valueOf(flagValue), Integer.valueOf(2), Integer.valueOf(type) });

          this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(nextCommand));

          String nextLine = this.connection.readLine();
          FiscalDataRecord next = new FiscalDataRecord(nextLine, true);

          record.setNext(next);
        }

        // A record of type 9 ends the read, as does a number past the limit; neither record is
        // added.
        if (record.type == 9) {
          break;
        }

        if (recordNumber > lastAvailable) break;

        list.add(record);
        // Continues after the returned number: if a request for 10 returns record 12, the next
        // request is for 13.
        current = recordNumber + 1L;
      }
    }
    catch (Exception ex)
    {
      this.logger.log(Level.SEVERE, "<-! getProtectedMemoryDataByDocument(): " + ex.getMessage());

      // Any exception, including parse errors, becomes a FiscalException built from its toString;
      // the lock is released either way.
      throw new FiscalException(ex.toString()); } finally { releaseLock();
    }
    this.logger.log(Level.FINE, "<- getProtectedMemoryDataByDocument()");

    return (FiscalDataRecord[])list.toArray(new FiscalDataRecord[0]);
  }

  public PrintBlock[] getProtectedMemoryDataByReport2(ProgressListener listener, long firstNumber, long lastNumber) throws FiscalException
  {
    List list = new ArrayList();

    try
    {
      waitForLock();
      this.logger.log(Level.FINE, "-> getProtectedMemoryDataByReport()");
      this.logger.log(Level.FINE, "[Params:" + firstNumber + "|" + lastNumber + "]");

      this.connection.open();

      String infoCommand = String.format("1$i", new Object[0]);
      this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(infoCommand));

      String infoResult = this.connection.readResponse();
      DeviceStatus printerInfo = new DeviceStatus(infoResult);

      int recordCount = printerInfo.recordCount;
      // The device's record count bounds the range. A non-positive or too large lastNumber becomes
      // the count plus one; for example, count 5 gives 6, so a start of 1 reports a total of 6.
      long defaultLast = recordCount + 1;

      if ((lastNumber <= 0L) || (lastNumber > recordCount)) {
        lastNumber = defaultLast;
      }

      long total = lastNumber - firstNumber + 1L;

      long current = firstNumber;
      while ((listener == null) || (!listener.isCancelled()))
      {
        long position = current - firstNumber + 1L;

        if (listener != null) {
          listener.reportProgress("Wczytywanie danych (" + position + " z " + total + ")");
        }

        String command = String.format("0@PMF%d/", new Object[] { Long.valueOf(current) });
        this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(command));

        PrintBlock block = new PrintBlock();
        block.parseHeader(this.connection.readLine());

        // A header with priority 9 ends the read without adding a block.
        if (block.priority == 9) {
          break;
        }

        // A priority 0 header triggers repeated "1@PMF" requests for the same number until the
        // header reaches priority 1 or 9. The block is then parsed and added in both cases.
        if (block.priority == 0) {
          do {
            String nextCommand = String.format("1@PMF%d/", new Object[] { Long.valueOf(current) });

            this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(nextCommand));

            block.parseHeader(this.connection.readLine());
          } while (block.priority != 1 && block.priority != 9);
        }
        block.parseEntries();

        list.add(block);

        // The loop ends after the block numbered lastNumber is added; here the number advances by
        // exactly one per block.
        if (current == lastNumber)
          break;
        current += 1L;
      }
    } catch (Exception ex) {
      this.logger.log(Level.SEVERE, "<-! getProtectedMemoryDataByReport(): " + ex.getMessage());

      throw new FiscalException(ex.toString()); } finally { releaseLock();
    }
    this.logger.log(Level.FINE, "<- getProtectedMemoryDataByReport()");

    return (PrintBlock[])list.toArray(new PrintBlock[0]);
  }

  /**
   * Sends the same info query the document reader uses and returns its parsed SettingEntry.
   */
  public SettingEntry getProtectedMemoryInfo2() throws FiscalException {
    SettingEntry entry;
    try {
      waitForLock();
      this.logger.log(Level.FINE, "-> getProtectedMemoryInfo()");

      this.connection.open();

      String command = String.format("210#s", new Object[0]);
      this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(command));

      String result = this.connection.readResponse();
      entry = new SettingEntry(result);
    }
    catch (FiscalException ex) {
      this.logger.log(Level.SEVERE, "<-! getProtectedMemoryInfo(): " + ex.getMessage());

      throw ex;

    } finally {

      releaseLock();
    }
    this.logger.log(Level.FINE, "<- getProtectedMemoryInfo()");
    return entry;
  }

  public HeaderEntry getProtectedMemorySendInfo2() throws FiscalException {
    HeaderEntry entry;
    try {
      waitForLock();
      this.logger.log(Level.FINE, "-> getProtectedMemorySendInfo()");

      this.connection.open();

      // Single query whose reply is parsed as a HeaderEntry.
      String command = String.format("?PROC", new Object[0]);
      this.connection.sendCommand(SerialFiscalPrinterLink.buildPacket(command));

      String result = this.connection.readResponse();
      entry = new HeaderEntry(result);
    }
    catch (FiscalException ex) {
      this.logger.log(Level.SEVERE, "<-! getProtectedMemorySendInfo(): " + ex.getMessage());

      throw ex;

    } finally {

      releaseLock();
    }
    this.logger.log(Level.FINE, "<- getProtectedMemorySendInfo()");
    return entry;
  }

  /**
   * Progress hook for the range readers: isCancelled is checked before each request, and
   * reportProgress receives a text with the current position and the total.
   */
  public interface ProgressListener
  {
    public abstract void reportProgress(String status);

    public abstract boolean isCancelled();
  }
}
