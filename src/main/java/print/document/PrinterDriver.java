/*
 * Prints template documents on a text printer. For each copy name it walks the sections in order,
 * expands @-fields from the TemplateContext, converts the text to the configured code page, swaps
 * @X tags and @H escapes for control bytes, and writes the result to a file path or a CommPort. A
 * line count decides when to print the footer, break the page and repeat the headers. Jobs run on
 * a worker thread that the caller polls for up to six seconds; the channel opens on the first
 * write and closes after each job.
 */
package print.document;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;

import app.printer.TextPrinterParams;
import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import app.report.PrefStore;
import app.resources.ResourceIds2;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import fiscal.text.StringUtils.Encoding;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import service.Bundle2;
import service.Entry;
import service.Executor;
import app.ui.AppContext;

public class PrinterDriver implements Executor {

  enum PrinterType {
    prn_os,
    prn_sp
  }

  private final AppLogger log;

  private String portName;
  private final String portAddress;
  private PrinterType printerType;
  private CommPort port;
  /**
   * Used only for prn_os; null until the first write opens it, and reset to null on close so that
   * the next write reopens it.
   */
  private OutputStream stream = null;
  private int linesPerPage;

  private byte[] seqNormal;
  private byte[] seqCondensed;
  private byte[] seqDoubleWidth;
  private byte[] seqBold;
  private byte[] seqCarriageReturn;
  private byte[] seqNextLine;
  private byte[] seqNextPage;
  private byte[] seqInitPrinter;
  private byte[] seqOpenDrawer;
  private byte[] seqMakeSound;

  /**
   * Code page the text is converted to before the control sequences are inserted, so the sequences
   * bypass conversion.
   */
  private Encoding charset;

  /**
   * Page state of the running job: the footer reserved on every page, the header repeated after
   * each break, the table header repeated while a table is open, and the values behind PageNo and
   * CopyName.
   */
  private Entry pageHeader = null;
  private Entry pageFooter = null;
  private Entry tableHeader = null;
  private int pageNo = 1;
  private String copyName = "";

  public PrinterDriver(PrefStore prefs, AppLogger logger, CommPort port) {
    this.log = Loggers.createPrefixed("", logger);

    portName = prefs.readStringOr("Port", "");
    // Serial-style port names go through the comm port, anything else is written to as a file
    printerType = 
       (portName.contains("COM") && portName.contains("Port:")) || 
        portName.contains("UNIX") || 
        portName.contains("ttys") || 
       portName.startsWith("FTDIHost") || 
       portName.startsWith("FTDIAccessory") || 
       portName.startsWith("Bluetooth") ||
       portName.startsWith("TCPIP") ? 
           PrinterType.prn_sp : PrinterType.prn_os;
    portAddress = portName;
    // closePort and writeBytes call port for both printer types, so it must be non-null even for
    // prn_os.
    this.port = port;
    try {
      // If any read fails, the page length and every sequence fall back together to 59 lines and
      // empty sequences, discarding values already read.
      linesPerPage = prefs.readIntOr("SeqLinesPerPage", 59);
      seqNormal = prefs.readBytesOr("SeqNormal", new byte[] {});
      seqCondensed = prefs.readBytesOr("SeqCondensed", new byte[] {});
      seqDoubleWidth = prefs.readBytesOr("SeqDoubleWidth", new byte[] {});
      seqBold = prefs.readBytesOr("SeqBold", new byte[] {});
      seqCarriageReturn = prefs.readBytesOr("SeqCarriageReturn", new byte[] {});
      seqNextLine = prefs.readBytesOr("SeqNextLine", new byte[] {});
      seqNextPage = prefs.readBytesOr("SeqNextPage", new byte[] {});
      seqInitPrinter = prefs.readBytesOr("SeqInitPrinter", new byte[] {});
      seqOpenDrawer = prefs.readBytesOr("SeqOpenDrawer", new byte[] {});
      seqMakeSound = prefs.readBytesOr("SeqMakeSound", new byte[] {});
    } catch (Exception e) {
      log.log(Level.SEVERE, "Błąd w parameterach sterujących: " + e.getMessage());
      linesPerPage = 59;
      seqNormal = new byte[] {};
      seqCondensed = new byte[] {};
      seqDoubleWidth = new byte[] {};
      seqBold = new byte[] {};
      seqCarriageReturn = new byte[] {};
      seqNextLine = new byte[] {};
      seqNextPage = new byte[] {};
      seqInitPrinter = new byte[] {};
      seqOpenDrawer = new byte[] {};
      seqMakeSound = new byte[] {};
    }
    // The Charset name must match an Encoding constant exactly; an unknown name is logged and
    // ASCII is used.
    String defaultCharset = StringUtils.Encoding.ASCII.toString();
    String charsetName = prefs.readStringOr("Charset", defaultCharset);
    Encoding encoding = null;
    try {
      encoding = StringUtils.Encoding.valueOf(charsetName);
    } catch (IllegalArgumentException e) {
      log.log(Level.SEVERE, "Nieprawidłowa strona kodowa: " + charsetName);
      encoding = StringUtils.Encoding.ASCII;
    }
    this.charset = encoding;
  }

  public PrinterDriver(TextPrinterParams params, AppLogger logger, CommPort port) {
    this.log = Loggers.createPrefixed("", logger);

    portName = params.port;
    printerType = 
       (portName.contains("COM") && portName.contains("Port:")) || 
        portName.contains("UNIX") || 
        portName.contains("ttys") || 
       portName.startsWith("FTDIHost") || 
       portName.startsWith("FTDIAccessory") || 
       portName.startsWith("Bluetooth") ||
       portName.startsWith("TCPIP") ? 
           PrinterType.prn_sp : PrinterType.prn_os;
    portAddress = portName;
    this.port = port;
    linesPerPage = StringUtils.intOr(params.linesPerPage, 59);
    seqNormal = StringUtils.bytesOr(params.normalSequence, new byte[] {});
    seqCondensed = StringUtils.bytesOr(params.condensedSequence, new byte[] {});
    seqDoubleWidth = StringUtils.bytesOr(params.doubleWidthSequence, new byte[] {});
    seqBold = StringUtils.bytesOr(params.boldSequence, new byte[] {});
    seqCarriageReturn = StringUtils.bytesOr(params.carriageReturnSequence, new byte[] {});
    seqNextLine = StringUtils.bytesOr(params.nextLineSequence, new byte[] {});
    seqNextPage = StringUtils.bytesOr(params.nextPageSequence, new byte[] {});
    seqInitPrinter = StringUtils.bytesOr(params.initSequence, new byte[] {});
    seqOpenDrawer = StringUtils.bytesOr(params.openDrawerSequence, new byte[] {});
    seqMakeSound = new byte[] {};
    String charsetName = params.charset;
    Encoding encoding = null;
    try {
      encoding = StringUtils.Encoding.valueOf(charsetName);
    } catch (IllegalArgumentException e) {
      log.log(Level.SEVERE, "Nieprawidłowa strona kodowa: " + charsetName);
      encoding = StringUtils.Encoding.ASCII;
    }
    this.charset = encoding;
  }
  
  /**
   * Returns the line at which a block of numLines can start: if the block plus the footer's lines
   * would pass linesPerPage, the page is finished first and counting resumes after the new
   * headers. Example: 59 lines per page, a 3-line footer, lineNo 55 and a 2-line block give
   * 55+2+3=60 > 59, so a new page starts.
   */
  private int fitLines(int lineNo, int numLines, TemplateContext dataSource) throws TemplateException {
    if (
        lineNo + numLines + 
        (pageFooter == null ? 0 : pageFooter.getValues().length) > 
          linesPerPage) {
          lineNo = startNewPage(lineNo, dataSource);
    }
    return lineNo;
  }

  /**
   * Closes whichever channel is open; stream is nulled only after a successful close, and the comm
   * port is closed only while it is active.
   */
  private void closePort()
  {
    if (null != stream) {
      try {
        stream.close();
        stream = null;
      } catch (IOException e) {
        log.logWithCause(Level.WARNING, "Błąd podczas zamykania portu drukarki", e);
      }
    }
    if (port.isActive()) port.close();
  }
  
  private String decode(String text)
  {
    // a UTF8 printer takes the text's UTF-8 bytes, one char each as the port writes them (convert leaves a UTF8 text as it is)
    if (charset == StringUtils.Encoding.UTF8) return StringUtils.bytesToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    // Other code pages go through convert, which treats the template text as UTF8.
    return StringUtils.convert(text, StringUtils.Encoding.UTF8, charset);
  }

  private String renderField(String match, String section, int lineNo, TemplateContext dataSource)
  {
    try {
      if (!match.startsWith("@") || !match.endsWith("@")) throw new Exception();

      // A quoted comma ',' is swapped for a placeholder so that the comma split yields exactly
      // marker, width and expression; "TR,8,Qty+','+Unit" splits into three parts. The placeholder
      // is restored before the split on '+'.
      String matchReplaced = match.substring(1, match.length() - 1).replace("\',\'", "@separator@");
      String[] matchParams = StringUtils.split(matchReplaced, ",");

      if (matchParams.length != 3) {
        throw new Exception();
      }
      int insertWidth = Integer.valueOf(matchParams[1].trim());
      String value = null;

      String[] matchArgs = StringUtils.split(matchParams[2].trim().replace("@separator@", "\',\'"), "[+]");
      if (matchArgs.length == 1) {
        String arg = matchArgs[0].trim();
        if (arg.startsWith("\'") && arg.endsWith("\'")) {
          value = arg.substring(1, arg.length() - 1);
        } else {
          value = resolveVariable(dataSource, section, arg, lineNo);
        }
      } else {
        StringBuilder argValue = new StringBuilder();
        for(String arg : matchArgs) {
          arg = arg.trim();
          if (arg.startsWith("\'") && arg.endsWith("\'")) {
            arg = arg.substring(1, arg.length() - 1);
          } else {
            arg = resolveVariable(dataSource, section, arg, lineNo);
          }
          argValue.append(arg);
        }
        value = argValue.toString();
      }

      value = StringUtils.truncate(value, insertWidth);
      // TL pads through padTo and TR prepends spaces up to the width.
      if (match.startsWith("@TL")) {
        value = StringUtils.padTo(value, insertWidth, insertWidth, ' ');
      } else if (match.startsWith("@TR")) {
        while (value.length() < insertWidth) value = " " + value;
      } else if (match.startsWith("@TC")) {
        // Half the spare width, rounded down, goes after the text and the rest before it. Width 8
        // with "abc" leaves 5 spare, so 2 go after and 3 before, giving "   abc  ".
        int spaces = insertWidth - value.length();
        if (spaces > 0) {
          for(int i = 0; i < spaces / 2; i++) value += " ";
          while (value.length() < insertWidth) value = " " + value;
        }
      }
      return value;
    } catch (Throwable e) {
      String message = String.format("Błąd podstawienia zmiennej na wydruku.\n"
          + "Field: %s, Section: %s, LineNo: %d\n"
          + "%s", 
          match, section, lineNo, e.getMessage());
      log.logWithCause(Level.SEVERE, message, e);
      return "";
    }
  }

  /**
   * PageNo and CopyName come from the driver's own page state. Other names go to the data source,
   * as a single value when lineNo is negative, or otherwise as row lineNo's formatted value.
   */
  private String resolveVariable(
      TemplateContext dataSource, String section, String variable, int lineNo) {
    if (variable.equals("PageNo"))  {
      return String.valueOf(pageNo);
    } 
    if (variable.equals("CopyName"))  {
      return copyName;
    } 
    if (lineNo < 0) {
      return dataSource.resolveValue(section, variable);
    }
    return dataSource.formatValue(section, lineNo, 0, variable);
  }

  /**
   * Opens the channel for the printer type and sends the init and normal-mode sequences. An
   * already active comm port is reused, and the timeout is set only on a fresh open.
   */
  private void openPort() throws TemplateException {
    try {
      if (printerType == PrinterType.prn_os) {
        stream = new FileOutputStream(portAddress);
      } else {
        if (!port.isActive()) {
          port.openByConfig(portAddress);
          port.setTimeout(500);
        }
      }
      // These writes re-enter writeBytes, which now finds the channel open and does not call
      // openPort again.
      writeBytes(StringUtils.asString(seqInitPrinter));
      writeBytes(StringUtils.asString(seqNormal));
    } catch (Exception e) {
      throw new TemplateException("Błąd otwarcia portu drukarki: " + portAddress, e);
    }
  }

  private int startNewPage(int lineNo, TemplateContext dataSource) throws TemplateException {
    if (null != pageFooter) {
      while(lineNo + pageFooter.getValues().length < linesPerPage) {
        lineNo++;
        writeText("@XL@");
      }
      writeLines(pageFooter, -1, dataSource);
    }
    writeText("@XP@");
    // Incremented between footer and header, so PageNo in the footer shows the finished page and
    // in the header the new one.
    pageNo++;
    int newLineNo = 0;
    if (null != pageHeader) {
      newLineNo += pageHeader.getValues().length;
      writeLines(pageHeader, -1, dataSource);
    }
    if (null != tableHeader) {
      newLineNo += tableHeader.getValues().length;
      writeLines(tableHeader, -1, dataSource);
    }
    return newLineNo;
  }

  private void writeText(String text) throws TemplateException {
    writeBytes(applyControlCodes(text));
  }

  /**
   * Fields are expanded before applyControlCodes, so substituted values are converted to the
   * charset along with the template text.
   */
  private void writeField(String field, String section, int lineNo, TemplateContext dataSource) throws TemplateException
  {
    String text = field;

    text = expandFields(text, section, lineNo, dataSource);
    String controlText = applyControlCodes(text);

    writeBytes(controlText);
  }

  private void writeLines(Entry entry, int lineNo, TemplateContext dataSource) throws TemplateException {
    for(String line : entry.getValues()) {
      writeField(line, entry.getName(), lineNo, dataSource);
    }
  }

  /**
   * Replaces fields starting with fieldMarker one at a time from the first occurrence, deleting
   * each and inserting its rendered value, until the marker no longer appears. With no closing
   * '@', the lone marker is taken as the field; it renders as empty and is removed, which keeps
   * the rest of the text.
   */
  private void replaceFields(StringBuilder text, String fieldMarker, String section, int lineNo, TemplateContext dataSource)
  {
    while(text.toString().contains(fieldMarker)) {
      int from = text.indexOf(fieldMarker);
      int pos = from + 1;
      String field = "";
      // A field runs from the marker up to and including the next '@'
      while (pos < text.length()) {
        char ch = text.charAt(pos);
        pos++;
        if (ch == '@') {
          field = text.substring(from, pos);
          break;
        }
      }
      if (field.length() == 0) field = fieldMarker;
      String value = renderField(field, section, lineNo, dataSource);
      text.delete(from, from + field.length());
      text.insert(from, value);
    }
  }

  private String expandFields(String text, String section, int lineNo, TemplateContext dataSource)
  {
    StringBuilder result = new StringBuilder(text);
    replaceFields(result, "@TL,", section, lineNo, dataSource);
    replaceFields(result, "@TR,", section, lineNo, dataSource);
    replaceFields(result, "@TC,", section, lineNo, dataSource);

    return result.toString();
  }

  private String applyControlCodes(String original)
  {
    String text = decode(original);
    
    if (text.contains("@XN@")) text = text.replace("@XN@", StringUtils.asString(seqNormal));
    if (text.contains("@XC@")) text = text.replace("@XC@", StringUtils.asString(seqCondensed));
    if (text.contains("@XD@")) text = text.replace("@XD@", StringUtils.asString(seqDoubleWidth));
    if (text.contains("@XB@")) text = text.replace("@XB@", StringUtils.asString(seqBold));
    if (text.contains("@XR@")) text = text.replace("@XR@", StringUtils.asString(seqCarriageReturn));
    if (text.contains("@XL@")) text = text.replace("@XL@", StringUtils.asString(seqNextLine));
    if (text.contains("@XP@")) text = text.replace("@XP@", StringUtils.asString(seqNextPage));
    if (text.contains("@XW@")) text = text.replace("@XW@", StringUtils.asString(seqOpenDrawer));
    if (text.contains("@XS@")) text = text.replace("@XS@", StringUtils.asString(seqMakeSound));
    // Replace each escaped two-digit hex code with the character it denotes
    while(text.contains("@H")) {
      StringBuilder newText = new StringBuilder(text);
      int pos = text.indexOf("@H");
      // An escape spans five characters: @H, two hex digits and one closing character. All five
      // are replaced by one char, so "@H41@" becomes 'A'.
      String hexStr = text.substring(pos + 2, pos + 4);
      char ch = (char) Integer.valueOf(hexStr, 16).intValue();
      newText.delete(pos, pos + 5);
      newText.insert(pos, ch);
      text = newText.toString();
    }

    return text;
  }

  /**
   * Opens the channel on demand before writing: prn_os when no stream exists, prn_sp when the port
   * is inactive.
   */
  private void writeBytes(String value) throws TemplateException
  {
    if (null == stream && printerType == PrinterType.prn_os) {
      openPort();
    }
    if (!port.isActive() && printerType == PrinterType.prn_sp) {
      openPort();
    }
    
    try {
      // File output is flushed after every write; empty values are not sent to the comm port.
      if (printerType == PrinterType.prn_os) {
        stream.write(StringUtils.toBytes(value));
        stream.flush();
      } else {
        if (value.length() > 0) {
          port.write(StringUtils.toBytes(value), true);
        }
      }
    } catch (IOException e) {
      throw new TemplateException(e.getMessage(), e);
    } catch (CommException e) {
      throw new TemplateException(e.getMessage(), e);
    }
  }

  /**
   * Runs the job on a new thread and polls every 50 ms for about six seconds at most. On timeout
   * it returns while the job keeps running, and no error reaches the caller; an error recorded by
   * a finished job is rethrown here.
   */
  @Override
  public void execute(Bundle2 document, TemplateContext dataSource, Executor.Checkable cancel) throws TemplateException {
    PrinterDriver.PrintJob printJob = new PrinterDriver.PrintJob(document, dataSource);
    long startTime = System.currentTimeMillis();
    new Thread(printJob).start();
    while(!printJob.isFinished() && System.currentTimeMillis() <= 6000L + startTime) {
      StringUtils.sleepMillis(50);
    }
    if (null != printJob.getError()) {
      throw printJob.getError();
    }
  }
  
  /**
   * Opens the drawer on a worker thread with the same polling and six-second limit; failures are
   * logged, not thrown.
   */
  @Override
  public void prepare() {
    DrawerOpener drawerOpener = new DrawerOpener();
    long startTime = System.currentTimeMillis();
    new Thread(drawerOpener).start();
    while(!drawerOpener.isDone() && System.currentTimeMillis() <= 6000L + startTime) {
      StringUtils.sleepMillis(50);
    }
  }

  @Override
  public void dispose() {
    closePort();
  }

  /**
   * Sends only the open-drawer sequence; the write opens the channel and sends the init sequences
   * first when needed. The finally block then closes the channel before setting done.
   */
  private class DrawerOpener implements Runnable {
    private boolean done = false;

    public boolean isDone() {
      return done;
    }

    @Override
    public void run() {
      try {
        writeText("@XW@");
      } catch (TemplateException e) {
        log.logWithCause(Level.SEVERE, "Błąd przy próbie otwarcia szuflady na drukarce igłowej", e);
      } finally {
        closePort();
        done = true;
      }
    }
  }

  private class PrintJob implements Runnable {
    Bundle2 document;
    TemplateContext dataSource;
    TemplateException error;
    private volatile boolean finished = false;

    PrintJob(Bundle2 document, TemplateContext dataSource) {
      this.document = document;
      this.dataSource = dataSource;
    }

    public TemplateException getError() {
      return error;
    }

    public boolean isFinished() {
      return finished;
    }

    @Override
    public void run() {
      boolean failed = false;
      // Only the footer is cleared per job, and it is not cleared between copies, so later copies
      // reserve room for it from their first line.
      pageFooter = null;
      try {
        for(int i = 0; i < document.getNames().length; i++) {
          // Each copy restarts page numbering and the line count.
          pageNo = 1;
          copyName = document.getNames()[i];
          int lineNo = 0;
          for(Entry entry : document.getEntries()) {
            // Sections act in document order, so a footer or later-page header set here affects
            // only page breaks after it.
            switch (entry.getType()) {
            case Basic:
              // A section measured at height 0 is skipped; otherwise its lines print once with
              // lineNo -1.
              if (dataSource.measureHeight(entry.getName()) != 0) {
                lineNo = fitLines(lineNo, entry.getValues().length, dataSource);
                writeLines(entry, -1, dataSource);
                lineNo += entry.getValues().length;
              }
              break;
            case PageFooter:
              pageFooter = entry;
              break;
            // Not printed now; startNewPage prints it at each later break, so it never appears on
            // a copy's first page.
            case NotFirstPageHeader:
              pageHeader = entry;
              break;
            case TableHeader:
              if (dataSource.measureHeight(entry.getName()) != 0) {
                lineNo = fitLines(lineNo, entry.getValues().length, dataSource);
                writeLines(entry, -1, dataSource);
                lineNo += entry.getValues().length;
              }
              // Kept even when not printed, so it repeats after every page break inside the table
              // until a TableFooter clears it.
              tableHeader = entry;
              break;
            case TableLine:
              // One block per data row j, each fitted before printing so that a row which would
              // overflow the page starts on a new one.
              for(int j = 0; j < dataSource.measureHeight(entry.getName()); j++) {
                lineNo = fitLines(lineNo, entry.getValues().length, dataSource);
                writeLines(entry, j, dataSource);
                lineNo += entry.getValues().length;
              }
              break;
            case TableFooter:
              // Cleared before fitting, so a break here does not repeat the table header; the
              // footer's values come from row 0.
              tableHeader = null;
              if (dataSource.measureHeight(entry.getName()) != 0) {
                lineNo = fitLines(lineNo, entry.getValues().length, dataSource);
                writeLines(entry, 0, dataSource);
                lineNo += entry.getValues().length;
              }
              break;
            default:
              break;
            }
          }
          // The copy ends with a page break sent directly, without startNewPage, followed by a 500
          // ms pause before the next copy.
          writeText("@XP@");
          
          StringUtils.sleepMillis(500);
        }
      } catch (Throwable e) {
        // Any Throwable stops all remaining copies.
        failed = true;
      } finally {
        closePort();
        // Any failure is reported with the generic print error message, set before finished lets execute read it
        if (failed) {
          error = new TemplateException(AppContext.getContext().getString(ResourceIds2.print_error));
        }
        finished = true;
      }
    }
  }
}
