/*
 * Runs one batch of fiscal-device jobs that is driven by files kept in a remote store, which is
 * reached through FtpConnection and mirrored in the local workDir. The run method sets the order
 * of work: it pushes leftover local files, clears workDir and fetches CFG.txt. It then picks a REC
 * or REQ task file, or stops early when an answer file for the device's stored time already
 * exists. Next it builds the report, programming and export queues from that file and from the
 * config bit sets, runs them against the SessionHandler, uploads the results, and writes and
 * uploads a summary. Report and export tasks read device data into Q-prefixed files, and
 * programming tasks push the lines of downloaded files into device settings. Failures go to
 * EQ-prefixed files, each task adds a line to the shared summary string, and runState carries the
 * chosen task-file name and the run time between methods.
 */
package fiscal.task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedList;
import java.util.logging.Level;

import fiscal4.FiscalRecord;
import fiscal4.SaleRecord;
import fiscal4.SummaryRecord;
import of.ByteUtil;
import of.SessionHandler;
import io.printer.connection.AppLogger;
import protocol.Channel;
import ecr.protocol.EcrPacket;
import ecr.protocol.EcrPacket.PacketType;
import ecr.protocol.EcrPacket.SubCommand;
import ecr.protocol.FiscalException;
import ecr.protocol.PrinterException;
import settings.AdvertisementTextData;
import settings.AlertData;
import settings.CashierData;
import settings.CashierExData;
import settings.CashpayNotesData;
import settings.ClockData;
import settings.CurrencyChangeData;
import settings.CurrencyInfoPrintModeData;
import settings.CustomMenuItemsData;
import settings.DiscountCardDefData;
import settings.DiscountsData;
import settings.EcrNoData;
import settings.EcrStatusReportData;
import settings.EurRateData;
import settings.FlagsExData;
import settings.FtpManagerScheduleSettingsData;
import settings.FtpManagerSettingsData;
import settings.FtpMessageData;
import settings.HaloTableData;
import settings.HeaderData;
import settings.HeaderExData;
import settings.KeysCodeData;
import settings.KeysCodeEx00Data;
import settings.KeysCodeEx01Data;
import settings.LinkedPluCodeData;
import settings.LinkedPluCodeEx00Data;
import settings.NetworkServicesData;
import settings.NetworkSettingsData;
import settings.OptionsData;
import settings.OptionsEx2Data;
import settings.OptionsExData;
import settings.OrderEx00Data;
import settings.OrderEx01Data;
import settings.PaymentEx00Data;
import settings.PaymentEx01Data;
import settings.PluChangeData;
import settings.PluData;
import settings.PluEx03Data;
import settings.PluEx04Data;
import settings.PluExData;
import settings.PluGroupData;
import settings.PluGroupExData;
import settings.PluListItemsData;
import settings.PluListsData;
import settings.PluNotesData;
import settings.QuantityUnitsData;
import settings.RebateData;
import settings.RebateExData;
import settings.ReceiptData;
import settings.RoleData;
import settings.RoleExData;
import settings.SellerEx00Data;
import settings.TaxIdFiscalInfoReportData;
import settings.TaxRates6Data;
import settings.TaxRates7Data;

public class ReportTaskRunner {
    /**
     * Minute stamp of the task being run, taken from dateFormat just before each command is sent.
     * It is reused for that task's Q, EQ and summary file names, so all of one task's output lands
     * in files that share this stamp.
     */
    private String timestamp;
    /**
     * Holds the text of the answer file, built by addSummaryLine and written out by writeSummary.
     * The constructor leaves it null, so clearWorkDir must set it to an empty string before any
     * summary line is added.
     */
    private String summary;
    private final String configFileName;
    private SessionHandler ecr;
    private FtpConnection fileStore;
    /**
     * Shared run state: label names the task file chosen for this run (null when none) and
     * timestamp is the run time. Both fields are written here and read back by later steps, and
     * writeSummary feeds the timestamp into the device date.
     */
    private volatile EngineState runState;
    /**
     * Formats times as 12 digits (year, month, day, hour, minute). Two tasks started in the same
     * minute therefore get the same stamp, and the answer-file check compares names at minute
     * precision.
     */
    private DateFormat dateFormat;
    /**
     * Report codes of three characters, run in insertion order: entries from the task file come
     * first, then entries added from the config bits.
     */
    LinkedList<String> reportTasks;
    /**
     * Names of programming files that have already been downloaded into workDir; each name is both
     * the file to read and the source of its command letters.
     */
    LinkedList<String> programmingTasks;
    /**
     * Export codes of four characters that start with S; they run after all report and programming
     * tasks.
     */
    LinkedList<String> exportTasks;
    /**
     * Label written as the first field of every report summary line. It stays "report" unless the
     * task file contains a [raport] or [report] header, which replaces it with that bracketed
     * text.
     */
    String reportHeader;
    private final Config config;
    private final String workDir;
    private AppLogger logger;

    /**
     * Only wires up collaborators and empty queues. The FtpConnection is built here from the same
     * config, workDir and ftpLogger, but no connection is opened until run calls connect. The
     * fields set to null first are assigned their real values a few lines later.
     */
    ReportTaskRunner(final Config config, final SessionHandler ecrDevice, final String workDirectory, final AppLogger appLogger, final AppLogger ftpLogger, final EngineState engineState) {
        this.configFileName = "CFG.txt";
        this.ecr = null;
        this.fileStore = null;
        this.runState = null;
        this.dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        this.reportTasks = new LinkedList<String>();
        this.programmingTasks = new LinkedList<String>();
        this.exportTasks = new LinkedList<String>();
        this.reportHeader = "report";
        this.config = config;
        this.ecr = ecrDevice;
        this.workDir = workDirectory;
        this.logger = appLogger;
        this.fileStore = new FtpConnection(config, this.workDir, ftpLogger);
        this.runState = engineState;
    }

    /**
     * Maps a name to a file inside workDir and throws IOException for names that resolve
     * elsewhere. workDir is used as a plain string prefix, so it is expected to end with a
     * separator.
     */
    private File workFile(final String name) throws IOException {
        // Appending "x" and taking the canonical parent gives the canonical form of workDir
        // itself, because workDir is a string prefix rather than a File.
        final File base = new File(this.workDir + "x").getCanonicalFile().getParentFile();
        final File file = new File(this.workDir + name);
        final File canonical = file.getCanonicalFile();
        // The name is rejected when it resolves to workDir itself or to any path not under it. For
        // example, "../CFG.txt" canonicalises to the parent directory and fails the startsWith
        // test, and an empty name canonicalises to the base and fails the equals test.
        if (base == null || canonical.equals(base) || !canonical.toPath().startsWith(base.toPath())) {
            throw new IOException("Nieprawidłowa nazwa pliku: " + name);
        }
        // The non-canonical path is returned; canonicalisation is used only for the check above.
        return file;
    }

    /**
     * Writes to the file named prefix + timestamp + ".txt" in workDir, for example "QM--" plus the
     * 12-digit stamp. Repeated calls with the same stamp append lines to the same file.
     */
    private void appendRecord(final String filePrefix, final String payload, final String timestamp) throws FiscalException {
        try {
            final File outputFile = this.workFile(filePrefix + timestamp + ".txt");
            // A null or empty payload only makes sure the file exists. runTasks relies on this to
            // create each output file before any data arrives, so a task that returns nothing
            // still leaves a file behind to upload.
            if (payload == null || payload.length() == 0) {
                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                }
                return;
            }
            // FileWriter opened with append set to true keeps earlier lines. println ends each
            // payload with the platform line separator.
            final PrintWriter appendWriter = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, true)));
            appendWriter.println(payload);
            appendWriter.close();
        }
        catch (IOException ex) {
            // Every I/O failure, including a name rejected by workFile, is reported as error code
            // EXCEPTION_0E so callers can record it like any other device error.
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
        }
    }

    /**
     * Adds one semicolon-terminated CRLF line to the summary. For example, ("[raport]", "M--", 0,
     * "", "QM--<stamp>.txt") gives "[raport];M--;0;;QM--<stamp>.txt;", where a zero code means
     * success.
     */
    private void addSummaryLine(final String header, final String label, final int errorCode, final String message, final String fileName) {
        final String line = String.format("%s;%s;%d;%s;%s;\r\n", header, label, errorCode, message, fileName);
        this.summary += line;
    }

    /**
     * Adds queue entries for every set bit of the two config bit sets, using ByteUtil.addIfAbsent
     * and keeping the list it returns. It runs after loadTaskFile, so entries from the config
     * follow those from the task file.
     */
    private void loadConfigTasks() {
        try {
            this.logger.log(Level.FINEST, "Dodawania zadań z konfiguracji");
            // Bit 0 of either set is never read. Report bits run from 1 to 32 and export bits from
            // 1 to 27.
            final BitSet taskBits = this.config.reportTaskFlags;
            final BitSet exportBits = this.config.exportTaskFlags;
            // Each report bit maps to one three-character code: the first character picks the
            // command, "--" means the basic variant and two digits pick a sub-variant. For
            // example, bit 6 yields "o00".
            if (taskBits.get(1)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "M--");
            }
            if (taskBits.get(2)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "0--");
            }
            if (taskBits.get(3)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "R--");
            }
            if (taskBits.get(4)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "f--");
            }
            if (taskBits.get(5)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "o--");
            }
            if (taskBits.get(6)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "o00");
            }
            if (taskBits.get(7)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "o01");
            }
            if (taskBits.get(8)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "s--");
            }
            if (taskBits.get(9)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "g--");
            }
            if (taskBits.get(10)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "n--");
            }
            if (taskBits.get(11)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "n00");
            }
            if (taskBits.get(12)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "n01");
            }
            if (taskBits.get(13)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "&--");
            }
            if (taskBits.get(14)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "T--");
            }
            if (taskBits.get(15)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "U--");
            }
            if (taskBits.get(16)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "$--");
            }
            if (taskBits.get(17)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "d--");
            }
            if (taskBits.get(18)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "W--");
            }
            if (taskBits.get(19)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "X--");
            }
            if (taskBits.get(20)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "w--");
            }
            if (taskBits.get(21)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "x--");
            }
            if (taskBits.get(22)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "O--");
            }
            if (taskBits.get(23)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "k--");
            }
            if (taskBits.get(24)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "k00");
            }
            if (taskBits.get(25)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "l--");
            }
            if (taskBits.get(26)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "p--");
            }
            if (taskBits.get(27)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "e--");
            }
            if (taskBits.get(28)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "Y--");
            }
            if (taskBits.get(29)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "Z--");
            }
            if (taskBits.get(30)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "y--");
            }
            if (taskBits.get(31)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "z--");
            }
            if (taskBits.get(32)) {
                this.reportTasks = ByteUtil.addIfAbsent(this.reportTasks, "k01");
            }
            // Export codes carry a leading S before the same command-and-variant layout, so bit 1
            // yields "SA00", which parseTask reads as command 'A' with variant "00".
            if (exportBits.get(1)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SA00");
            }
            if (exportBits.get(2)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SA02");
            }
            if (exportBits.get(3)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SB--");
            }
            if (exportBits.get(4)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SB00");
            }
            if (exportBits.get(5)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SC--");
            }
            if (exportBits.get(6)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SD--");
            }
            if (exportBits.get(7)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SD00");
            }
            if (exportBits.get(8)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SD01");
            }
            if (exportBits.get(9)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SG--");
            }
            if (exportBits.get(10)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SG01");
            }
            if (exportBits.get(11)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "Sj--");
            }
            if (exportBits.get(12)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SH--");
            }
            if (exportBits.get(13)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SH00");
            }
            if (exportBits.get(14)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SI--");
            }
            if (exportBits.get(15)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SI00");
            }
            if (exportBits.get(16)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SI01");
            }
            if (exportBits.get(17)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SI02");
            }
            if (exportBits.get(18)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SJ--");
            }
            if (exportBits.get(19)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "S0--");
            }
            if (exportBits.get(20)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SP--");
            }
            if (exportBits.get(21)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SA07");
            }
            if (exportBits.get(22)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "Sq01");
            }
            if (exportBits.get(23)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "S%00");
            }
            if (exportBits.get(24)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SD02");
            }
            if (exportBits.get(25)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "Sh00");
            }
            if (exportBits.get(26)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SL--");
            }
            if (exportBits.get(27)) {
                this.exportTasks = ByteUtil.addIfAbsent(this.exportTasks, "SA01");
            }
        }
        catch (Exception ex) {
            // An exception stops the remaining bits from being checked, but codes added before it
            // stay queued.
            this.logger.logWithCause(Level.SEVERE, "Błąd podczas dodawania zadań z konfiguracji", ex);
        }
    }

    /**
     * Reads the task file named by runState.label from workDir and sorts its lines into the three
     * queues by the most recent section header.
     */
    private void loadTaskFile() {
        // When no task file was chosen, only the config bits will supply tasks.
        if (this.runState.label == null) {
            return;
        }
        try {
            this.logger.log(Level.FINEST, "Dodawania zadań z pliku: " + this.runState.label);
            // The file is decoded as Cp1250. The same charset is used for CFG.txt and for the
            // programming files.
            final BufferedReader settingsReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.workFile(this.runState.label)), "Cp1250"));
            // Lines that come before the first recognised header fall into no branch below and are
            // dropped.
            TaskType currentSection = TaskType.UNKNOWN;
            String rawLine;
            while ((rawLine = settingsReader.readLine()) != null) {
                // The '#' test runs on the untrimmed line, so a comment with leading spaces is not
                // skipped and is treated as a task.
                if (rawLine.startsWith("#")) {
                    continue;
                }
                if (rawLine.trim().isEmpty()) {
                    continue;
                }
                // Either spelling opens the report section, and the exact bracketed spelling is
                // kept for the summary lines.
                if (rawLine.trim().equals("[raport]") || rawLine.trim().equals("[report]")) {
                    if (rawLine.trim().equals("[raport]")) {
                        this.reportHeader = "[raport]";
                    }
                    else {
                        this.reportHeader = "[report]";
                    }
                    currentSection = TaskType.REPORT;
                }
                else if (rawLine.trim().equals("[programowanie]")) {
                    currentSection = TaskType.PROGRAMMING;
                }
                else if (rawLine.trim().equals("[eksport]")) {
                    currentSection = TaskType.EXPORT;
                }
                else {
                    // Report lines are queued trimmed but otherwise unchecked; parseTask validates
                    // them later.
                    if (currentSection == TaskType.REPORT) {
                        this.reportTasks.add(rawLine.trim());
                    }
                    if (currentSection == TaskType.PROGRAMMING) {
                        // The download is attempted first, so only programming files that now
                        // exist in workDir reach the queue. The task name doubles as the remote
                        // file name.
                        try {
                            this.fileStore.downloadFile(rawLine.trim());
                            this.programmingTasks.add(rawLine.trim());
                        }
                        catch (Exception ex) {
                            // a programming file that cannot be downloaded is not queued
                        }
                    }
                    // Report and programming lines stop here, and only lines in the export section
                    // go on to the export queue.
                    if (currentSection != TaskType.EXPORT) {
                        continue;
                    }
                    this.exportTasks.add(rawLine.trim());
                }
            }
            settingsReader.close();
        }
        catch (Exception ex2) {
            // An open or read failure keeps whatever lines were queued before it and lets the run
            // continue.
            this.logger.logWithCause(Level.SEVERE, "Błąd podczas dodawania zadań z plik: " + this.runState.label, ex2);
        }
    }

    /**
     * Reports whether the store already holds an ANS, CAN or SAN file whose stamp equals the date
     * stored in the device. writeSummary stores each uploaded summary's stamp with ecr.setDate, so
     * a match means that run's answer is already there.
     */
    private boolean hasAnswerFiles() {
        try {
            this.logger.log(Level.FINEST, "Sprawdzanie plików ANS/CAN/SAN");
            final String[] fileNames = this.fileStore.listFiles();
            // The device date is formatted with the same 12-digit pattern that writeSummary uses
            // for answer file names.
            final String expectedDate = this.dateFormat.format(this.ecr.getDate());
            for (final String fileName : fileNames) {
                // Dropping the 3-letter prefix and the last 4 characters (the ".txt" length)
                // leaves the stamp. For example, "SAN" + 12 digits + ".txt" compares its middle 12
                // digits.
                if ((fileName.startsWith("ANS") || fileName.startsWith("CAN") || fileName.startsWith("SAN")) && fileName.substring(3, fileName.length() - 4).equals(expectedDate)) {
                    return true;
                }
            }
            return false;
        }
        catch (PrinterException ex) {
            this.logger.logWithCause(Level.SEVERE, "Błąd sprawdzania plików ANS/CAN/SAN", ex);
            // A device error counts as "answer exists", so run returns without doing any task.
            return true;
        }
    }

    /**
     * Wraps one raw line of a "Di--" file as a SummaryRecord for sendRawCommand.
     */
    private SummaryRecord newCommand(final String line) {
        return new SummaryRecord(line);
    }

    /**
     * Fetches the next chunk of data for a command already sent with sendCommand. Getter branches
     * return a FiscalRecord that becomes a message, while request* branches only prompt the device
     * and return a no-argument EcrPacket. Called in a loop by runTasks until it signals the end.
     */
    private EcrPacket executeCommand(final SaleRecord task) throws FiscalException {
        FiscalRecord record = null;
        // The branch is chosen first by the task's mode and then by its variant, and several cases
        // fall into the next case when no variant matches.
        switch (task.getMode()) {
            case SELLER: {
                record = this.ecr.getSeller();
                break;
            }
            case ORDER: {
                if (task.getVariant() == SubCommand.ORDER_EX00) {
                    record = this.ecr.getOrderEx00();
                    break;
                }
                if (task.getVariant() == SubCommand.ORDER_EX01) {
                    record = this.ecr.getOrderEx01();
                }
                break;
            }
            case TAX_RATES7: {
                record = this.ecr.getTaxRates7();
                break;
            }
            case EUR_RATE: {
                record = this.ecr.getEurRate();
                break;
            }
            case OPTIONS: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getOptions();
                    break;
                }
                if (task.getVariant() == SubCommand.OPTIONS_EX) {
                    record = this.ecr.getOptionsEx();
                    break;
                }
                if (task.getVariant() == SubCommand.ALERT) {
                    record = this.ecr.getAlert();
                    break;
                }
                if (task.getVariant() == SubCommand.CUSTOM_MENU_ITEMS) {
                    record = this.ecr.getCustomMenuItems();
                    break;
                }
                if (task.getVariant() == SubCommand.NETWORK_SETTINGS) {
                    record = this.ecr.getNetworkSettings();
                    break;
                }
                if (task.getVariant() == SubCommand.NETWORK_SERVICES) {
                    record = this.ecr.getNetworkServices();
                    break;
                }
                if (task.getVariant() == SubCommand.FTP_MANAGER_SETTINGS) {
                    record = this.ecr.getFtpManagerSettings();
                    break;
                }
                if (task.getVariant() == SubCommand.FTP_MANAGER_SCHEDULE_SETTINGS) {
                    record = this.ecr.getFtpManagerScheduleSettings();
                    break;
                }
                if (task.getVariant() == SubCommand.FTP_MESSAGE) {
                    record = this.ecr.getFtpMessage();
                    break;
                }
                if (task.getVariant() == SubCommand.OPTIONS_EX2) {
                    record = this.ecr.getOptionsEx2();
                    break;
                }
                if (task.getVariant() == SubCommand.CURRENCY_CHANGE) {
                    record = this.ecr.getCurrencyChange();
                    break;
                }
                if (task.getVariant() == SubCommand.CURRENCY_INFO_PRINT_MODE) {
                    record = this.ecr.getCurrencyInfoPrintMode();
                    break;
                }
                // other variants fall through to HEADER
            }
            case HEADER: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getHeader();
                    break;
                }
                if (task.getVariant() == SubCommand.HEADER_EX) {
                    record = this.ecr.getHeaderEx();
                    break;
                }
                // other variants fall through to ADVERTISEMENT_TEXT
            }
            case ADVERTISEMENT_TEXT: {
                record = this.ecr.getAdvertisementText();
                break;
            }
            case CASHIER: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getCashier();
                    break;
                }
                if (task.getVariant() == SubCommand.CASHIER_EX) {
                    record = this.ecr.getCashierEx();
                    break;
                }
                if (task.getVariant() == SubCommand.ROLE) {
                    record = this.ecr.getRole();
                    break;
                }
                if (task.getVariant() == SubCommand.ROLE_EX) {
                    record = this.ecr.getRoleEx();
                    break;
                }
                record = this.ecr.getHaloTable();
                break;
            }
            case HALO_TABLE: {
                record = this.ecr.getHaloTable();
                break;
            }
            case DISCOUNTS: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getDiscounts();
                    break;
                }
                if (task.getVariant() == SubCommand.REBATE) {
                    record = this.ecr.getRebate();
                    break;
                }
                if (task.getVariant() == SubCommand.REBATE_EX) {
                    record = this.ecr.getRebateEx();
                    break;
                }
                // other variants fall through to LINKED_PLU_CODE
            }
            case LINKED_PLU_CODE: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getLinkedPluCode();
                    break;
                }
                if (task.getVariant() == SubCommand.LINKED_PLU_CODE_EX00) {
                    record = this.ecr.getLinkedPluCodeEx00();
                    break;
                }
                // other variants fall through to PLU_GROUP
            }
            case PLU_GROUP: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getPluGroup();
                    break;
                }
                if (task.getVariant() == SubCommand.PLU_LISTS) {
                    record = this.ecr.getPluLists();
                    break;
                }
                if (task.getVariant() == SubCommand.PLU_NOTES) {
                    record = this.ecr.getPluNotes();
                    break;
                }
                if (task.getVariant() == SubCommand.CASHPAY_NOTES) {
                    record = this.ecr.getCashpayNotes();
                    break;
                }
                if (task.getVariant() == SubCommand.PLU_GROUP_EX) {
                    record = this.ecr.getPluGroupEx();
                    break;
                }
                // other variants fall through to PLU
            }
            case PLU: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getPlu();
                    break;
                }
                if (task.getVariant() == SubCommand.PLU_EX) {
                    record = this.ecr.getPluEx();
                    break;
                }
                if (task.getVariant() == SubCommand.QUANTITY_UNITS) {
                    record = this.ecr.getQuantityUnits();
                    break;
                }
                if (task.getVariant() == SubCommand.PLU_LIST_ITEMS) {
                    record = this.ecr.getPluListItems();
                    break;
                }
                if (task.getVariant() == SubCommand.PLU_EX03) {
                    record = this.ecr.getPluEx03();
                    break;
                }
                if (task.getVariant() == SubCommand.PLU_EX04) {
                    record = this.ecr.getPluEx04();
                    break;
                }
                // other variants fall through to DISCOUNT_CARD_DEF
            }
            case DISCOUNT_CARD_DEF: {
                record = this.ecr.getDiscountCardDef();
                break;
            }
            case KEYS_CODE: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getKeysCode();
                    break;
                }
                if (task.getVariant() == SubCommand.KEYS_CODE_EX00) {
                    record = this.ecr.getKeysCodeEx00();
                    break;
                }
                if (task.getVariant() == SubCommand.KEYS_CODE_EX01) {
                    record = this.ecr.getKeysCodeEx01();
                    break;
                }
                record = this.ecr.getTaxRates6();
                break;
            }
            case RECEIPT: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getReceipt();
                    break;
                }
                if (task.getVariant() == SubCommand.RECEIPT_EX00) {
                    record = this.ecr.getReceiptEx00();
                    break;
                }
                if (task.getVariant() == SubCommand.RECEIPT_EX01) {
                    record = this.ecr.getReceiptEx01();
                    break;
                }
                this.ecr.requestHourlyReport();
                break;
            }
            case TAX_RATES6: {
                record = this.ecr.getTaxRates6();
                break;
            }
            case CLOCK: {
                record = this.ecr.getClock();
                break;
            }
            case ECR_NO: {
                record = this.ecr.getEcrNo();
                break;
            }
            case ECR_STATUS_REPORT: {
                record = this.ecr.getEcrStatusReport();
                break;
            }
            case PAYMENT: {
                if (task.getVariant() == SubCommand.PAYMENT_EX00) {
                    record = this.ecr.getPaymentEx00();
                    break;
                }
                if (task.getVariant() == SubCommand.PAYMENT_EX01) {
                    record = this.ecr.getPaymentEx01();
                    break;
                }
                record = this.ecr.getFlagsEx();
                break;
            }
            case FLAGS_EX: {
                record = this.ecr.getFlagsEx();
                break;
            }
            case ECOPY_DATA: {
                this.ecr.requestEcopyData();
                break;
            }
            case SELLER_REP: {
                if (task.getVariant() == SubCommand.SELLER_REP_EX00) {
                    this.ecr.requestSellerRepEx00();
                    break;
                }
                // other variants fall through to UNIQUE_ID_REPORT_EX
            }
            case UNIQUE_ID_REPORT_EX: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getUniqueIdReportEx();
                    break;
                }
                if (task.getVariant() == SubCommand.UNIQUE_ID_REPORT_EX00) {
                    record = this.ecr.getUniqueIdReportEx00();
                    break;
                }
                // other variants fall through to SUMMARY_BY_DATE_REPORT
            }
            case SUMMARY_BY_DATE_REPORT: {
                this.ecr.requestSummaryByDateReport();
                break;
            }
            case SUMMARY_BY_NO_REPORT: {
                this.ecr.requestSummaryByNoReport();
                break;
            }
            case DEPOSIT_REPORT: {
                record = this.ecr.getDepositReport();
                break;
            }
            case VERSION_REPORT: {
                this.ecr.requestVersionReport();
                break;
            }
            case CASH_REPORT_EX2: {
                this.ecr.requestNormeTorEx2();
                break;
            }
            case CASHIER_REPORT_EX2: {
                this.ecr.requestCashierReportEx2();
                break;
            }
            case HOURLY_REPORT: {
                this.ecr.requestHourlyReport();
                break;
            }
            case UNIQUE_ID_REPORT: {
                record = this.ecr.getUniqueIdReport();
                break;
            }
            case CASHIER_REPORT_EX: {
                if (task.getVariant() == SubCommand.BASIC) {
                    this.ecr.requestCashierReportEx();
                    break;
                }
                if (task.getVariant() == SubCommand.CASHIER_REPORT_EX00) {
                    record = this.ecr.getCashierReportEx00();
                    break;
                }
                if (task.getVariant() == SubCommand.CASHIER_REPORT_EX01) {
                    this.ecr.requestCashierReportEx01();
                    break;
                }
                // other variants fall through to TAX_ID__FISCAL_INFO_REPORT
            }
            case TAX_ID__FISCAL_INFO_REPORT: {
                if (task.getVariant() == SubCommand.FISCAL_INFO_REPORT_EX00) {
                    this.ecr.requestFiscalInfoReportEx00();
                    break;
                }
                // other variants fall through to CASH_REPORT_EX
            }
            case CASH_REPORT_EX: {
                if (task.getVariant() == SubCommand.BASIC) {
                    this.ecr.requestNormeTorEx();
                    break;
                }
                if (task.getVariant() == SubCommand.CASH_REPORT_EX00) {
                    record = this.ecr.getNormeTorEx00();
                    break;
                }
                if (task.getVariant() == SubCommand.CASH_REPORT_EX01) {
                    this.ecr.requestNormeTorEx01();
                    break;
                }
                // other variants fall through to RECEIPT_OLD
            }
            case RECEIPT_OLD: {
                record = this.ecr.getReceiptOld();
                break;
            }
            case CASH_REPORT: {
                this.ecr.requestNormeTor();
                break;
            }
            case CASHIER_REPORT: {
                this.ecr.requestCashierReport();
                break;
            }
            case PLU_GROUP_REPORT: {
                this.ecr.requestPluGroupReport();
                break;
            }
            case SUMMARY_BY_DATE_REPORT_V2: {
                this.ecr.requestSummaryByDateReportV2();
                break;
            }
            case SUMMARY_BY_NO_REPORT_V2: {
                this.ecr.requestSummaryByNoReportV2();
                break;
            }
            case PLU_REPORT: {
                record = this.ecr.getPluReport();
                break;
            }
            case DEAD_PLU_REPORT: {
                this.ecr.requestDeadPluReport();
                break;
            }
            case DAILY_REPORT: {
                record = this.ecr.getDailyReport();
                break;
            }
            case LAST_DAILY_REPORT: {
                record = this.ecr.getLastDailyReport();
                break;
            }
            case DAILY_REPORTV2: {
                record = this.ecr.getDailyReportV2();
                break;
            }
            case LAST_DAILY_REPORTV2: {
                record = this.ecr.getLastDailyReportV2();
                break;
            }
            case PERIOD_BY_DATE_REPORT: {
                record = this.ecr.getPeriodByDateReport();
                break;
            }
            case PERIOD_BY_NO_REPORT: {
                record = this.ecr.getPeriodByNoReport();
                break;
            }
            case PERIOD_BY_DATE_REPORT_V2: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getPeriodByDateReportV2();
                    break;
                }
                if (task.getVariant() == SubCommand.PERIOD_BY_DATE_REPORT_V2_EX00) {
                    record = this.ecr.getPeriodByDateReportV2Ex00();
                    break;
                }
                if (task.getVariant() == SubCommand.PERIOD_BY_DATE_REPORT_V2_EX01) {
                    this.ecr.requestPeriodByDateReportV2Ex01();
                    break;
                }
                // other variants fall through to PERIOD_BY_NO_REPORT_V2
            }
            case PERIOD_BY_NO_REPORT_V2: {
                if (task.getVariant() == SubCommand.BASIC) {
                    record = this.ecr.getPeriodByNoReportV2();
                    break;
                }
                if (task.getVariant() == SubCommand.PERIOD_BY_NO_REPORT_V2_EX00) {
                    record = this.ecr.getPeriodByNoReportV2Ex00();
                    break;
                }
                if (task.getVariant() == SubCommand.PERIOD_BY_NO_REPORT_V2_EX01) {
                    this.ecr.requestPeriodByNoReportV2Ex01();
                    break;
                }
                // other variants are rejected
            }
            default: {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
            }
        }
        // A fetched record is converted to a packet for the FTP_MANAGER channel; that packet's
        // text is what runTasks appends to the Q file.
        if (record != null) {
            return record.toMessage(Channel.ChannelType.FTP_MANAGER);
        }
        // The empty packet is returned after request-only branches as well as when a getter
        // returned null.
        return new EcrPacket();
    }

    /**
     * Turns a task code into a SaleRecord, and the queue type sets the transfer operation. Reports
     * use GET_AND_RESET with the command letter at index 0, exports use GET with it at index 1,
     * and programming uses SET with it at index 1.
     */
    private SaleRecord parseTask(final String task, final TaskType fileType) throws FiscalException {
        EcrPacket.Command command;
        EcrPacket.SubCommand subCommand;
        EcrPacket.TransmissionOp transmOp;
        // A report code must be exactly 3 characters. For example, "n01" gives command 'n' and the
        // variant looked up as "#01".
        if (task.length() == 3 && fileType == TaskType.REPORT) {
            command = EcrPacket.commandOf(task.charAt(0));
            // Any "--" inside the code selects the basic variant; otherwise the two characters
            // after the command letter, prefixed with '#', name the sub-command for that command.
            subCommand = (task.contains("--") ? SubCommand.BASIC : EcrPacket.subCommandOf("#" + task.substring(1, 3), command));
            transmOp = EcrPacket.TransmissionOp.TRANSIMSION_GET_AND_RESET;
            return new SaleRecord(command, transmOp, subCommand, "", "");
        }
        // An export code must be exactly 4 characters. For example, "SD02" gives command 'D' and
        // variant "#02".
        if (task.length() == 4 && fileType == TaskType.EXPORT) {
            command = EcrPacket.commandOf(task.charAt(1));
            subCommand = (task.contains("--") ? SubCommand.BASIC : EcrPacket.subCommandOf("#" + task.substring(2, 4), command));
            transmOp = EcrPacket.TransmissionOp.TRANSIMSION_GET;
            return new SaleRecord(command, transmOp, subCommand, "", "");
        }
        // Programming names have no length check here, and any text after index 3 (such as a file
        // extension) is ignored for decoding.
        if (fileType == TaskType.PROGRAMMING) {
            command = EcrPacket.commandOf(task.charAt(1));
            subCommand = (task.contains("--") ? SubCommand.BASIC : EcrPacket.subCommandOf("#" + task.substring(2, 4), command));
            transmOp = EcrPacket.TransmissionOp.TRANSIMSION_SET;
            return new SaleRecord(command, transmOp, subCommand, "", "");
        }
        // A wrong length for the queue type fails with EXCEPTION_13, which runTasks records as
        // that task's error.
        throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
    }

    /**
     * Stops the run with PrinterException when the store's isDirectory check fails for CFG.txt;
     * otherwise CFG.txt is downloaded into workDir, where hasRequestFile reads it.
     */
    private void checkConfigFile() throws PrinterException {
        this.logger.log(Level.FINEST, "Sprawdzanie pliku CFG");
        if (!this.fileStore.isDirectory("CFG.txt")) {
            throw new PrinterException("Brak pliku CFG.txt");
        }
        this.fileStore.downloadFile("CFG.txt");
    }

    /**
     * Chooses and downloads the task file for this run and stores its name in runState.label; it
     * returns true only when a file was downloaded. Nothing happens when request files are
     * disabled in config.
     */
    private boolean hasRequestFile() throws PrinterException {
        if (this.config.requestFilesEnabled) {
            this.logger.log(Level.FINEST, "Sprawdzanie pliku REQ/REC");
            try {
                final BufferedReader configReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.workDir + "CFG.txt"), "Cp1250"));
                String line;
                while ((line = configReader.readLine()) != null) {
                    // Every line overwrites the label, so the last line of CFG.txt wins. The value
                    // is the text after the first character with code 61 ('='), trimmed: "key =
                    // REQ1.txt" gives "REQ1.txt", and a line without it keeps the whole trimmed
                    // line.
                    this.runState.label = line.substring(line.indexOf(61) + 1, line.length()).trim();
                }
                configReader.close();
            }
            catch (Exception ex2) {
                // If CFG.txt cannot be read, no named task file is used and the store listing
                // below decides.
                this.runState.label = null;
            }
            // The named file is used when the store's isDirectory check succeeds for that name.
            if (this.runState.label != null && this.fileStore.isDirectory(this.runState.label)) {
                this.fileStore.downloadFile(this.runState.label);
                return true;
            }
            // A name whose first character is replaced by '_' is the marker writeSummary leaves
            // after processing, so finding it ends the run with PrinterException before any task
            // runs.
            if (this.runState.label != null && this.fileStore.isDirectory("_" + this.runState.label.substring(1, this.runState.label.length()))) {
                throw new PrinterException("Operacja przetworzona");
            }
            try {
                // If neither case above applied, the label may still hold the value from CFG.txt
                // while the listing is searched.
                final String[] fileNames = this.fileStore.listFiles();
                for (final String fileName : fileNames) {
                    // Any REC file wins over every REQ file; within each prefix the first name in
                    // the listing order is taken.
                    if (fileName.startsWith("REC")) {
                        this.runState.label = fileName;
                        this.fileStore.downloadFile(this.runState.label);
                        return true;
                    }
                }
                // REQ files are checked only after the whole listing has no REC file.
                for (final String fileName : fileNames) {
                    if (fileName.startsWith("REQ")) {
                        this.runState.label = fileName;
                        this.fileStore.downloadFile(this.runState.label);
                        return true;
                    }
                }
            }
            catch (Exception ex) {
                this.runState.label = null;
            }
        }
        return false;
    }

    /**
     * Runs the three queues in a fixed order: reports, then programming, then exports. Each task
     * adds one summary line, except "Di--" files, which add one line per command. A failure in one
     * task is recorded and the loop moves on to the next task.
     */
    private void runTasks() {
        for (String task : this.reportTasks) {
            this.logger.log(Level.FINEST, "Obsługa zadania " + this.reportHeader + " " + task);
            try {
                final SaleRecord command = this.parseTask(task, TaskType.REPORT);
                // Each task gets a fresh minute stamp, so its Q and EQ files and its summary line
                // share one name stem.
                this.timestamp = this.dateFormat.format(System.currentTimeMillis());
                this.ecr.sendCommand(command);
                // An empty Q file is created before the first fetch, so the summary's file name
                // always refers to an existing file even when no data comes back.
                this.appendRecord("Q" + task, null, this.timestamp);
                // Fetches chunk after chunk: a non-empty packet is appended and the next chunk is
                // requested, and the loop ends on an empty packet or on a packet marked complete.
                while (true) {
                    final EcrPacket message = this.executeCommand(command);
                    if (message.getType() != PacketType.EMPTY) {
                        this.appendRecord("Q" + task, message.text(), this.timestamp);
                        // requestNext is sent after every stored chunk, including the one marked
                        // complete, before the loop exits.
                        this.ecr.requestNext();
                        if (!message.isComplete()) {
                            continue;
                        }
                    }
                    // A success line names the Q file with error code 0 and an empty message.
                    this.addSummaryLine(this.reportHeader, task, 0, "", "Q" + task + this.timestamp + ".txt");
                    break;
                }
            }
            catch (FiscalException error) {
                // The error code and its description go both to the summary and to an EQ file; the
                // trailing 0 is the line-number field, which only programming errors fill in.
                this.addSummaryLine(this.reportHeader, task, error.getErrorCode(), error.describeError(), "Q" + task + this.timestamp + ".txt");
                try {
                    this.appendRecord("EQ" + task, error.getErrorCode() + ";" + error.describeError() + ";0;", this.timestamp);
                }
                catch (FiscalException ex) {
                    this.logger.log(Level.SEVERE, "Błąd podczas zapisu danych");
                }
            }
        }
        // Each programming task is either a "Di--" file of raw commands or a settings file whose
        // lines are pushed through dispatchMessage after one SET command.
        for (String task : this.programmingTasks) {
            this.logger.log(Level.FINEST, "Obsługa zadania [programowanie]: " + task);
            boolean hasError = false;
            try {
                // For a name such as "Di--", the label used in summaries is task.substring(1, 3),
                // which is "i-".
                if (task.startsWith("Di--")) {
                    // every line of this file is sent to the device as a separate command
                    try {
                        BufferedReader configReader = new BufferedReader(new InputStreamReader(new FileInputStream(this.workFile(task)), "Cp1250"));
                        String rawLine;
                        while ((rawLine = configReader.readLine()) != null) {
                            if (rawLine.startsWith("#")) {
                                continue;
                            }
                            if (rawLine.trim().isEmpty()) {
                                continue;
                            }
                            try {
                                // Each non-comment, non-blank line is trimmed, stamped and sent on
                                // its own, and each line adds its own success or error summary
                                // line under the same label.
                                final SummaryRecord commandx = this.newCommand(rawLine.trim());
                                this.timestamp = this.dateFormat.format(System.currentTimeMillis());
                                this.ecr.sendRawCommand(commandx);
                                this.addSummaryLine("[programowanie]", task.substring(1, 3), 0, "", task.substring(1, 3) + this.timestamp + ".txt");
                            }
                            catch (FiscalException error) {
                                this.addSummaryLine("[programowanie]", task.substring(1, 3), error.getErrorCode(), error.describeError(), task.substring(1, 3) + this.timestamp + ".txt");
                                try {
                                    this.appendRecord("EQ" + task.substring(1, 3), error.getErrorCode() + ";" + error.describeError() + ";0;", this.timestamp);
                                }
                                catch (FiscalException ex3) {
                                    this.logger.log(Level.SEVERE, "Błąd podczas zapisu danych");
                                }
                            }
                        }
                        configReader.close();
                    }
                    catch (Exception ex5) {
                        this.logger.log(Level.SEVERE, "Błąd przetwarzania pliku: " + task);
                    }
                    // A "Di--" task never reaches the SET path below.
                    continue;
                }
                // Parsing happens inside the outer try, so a bad name is caught by the catch at
                // the end of this loop.
                final SaleRecord command = this.parseTask(task, TaskType.PROGRAMMING);
                this.timestamp = this.dateFormat.format(System.currentTimeMillis());
                // The SET command is sent before the file is read, and the lines then follow as
                // individual packets.
                this.ecr.sendCommand(command);
                try {
                    final File taskFile = this.workFile(task);
                    final BufferedReader configReader = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile), "Cp1250"));
                    // The non-blank count is used to flag the last packet. For example, a file of
                    // 3 non-blank lines yields packets 1 and 2 marked not-last and packet 3 marked
                    // last.
                    final int totalLines = ByteUtil.countNonBlankLines(taskFile.getPath());
                    int lineCounter = 0;
                    String rawLine2;
                    while ((rawLine2 = configReader.readLine()) != null) {
                        if (rawLine2.trim().length() > 0) {
                            ++lineCounter;
                            // lineCounter counts only non-blank lines, so it matches the
                            // totalLines count even when blank lines appear between entries.
                            final EcrPacket commandLine = new EcrPacket(rawLine2.trim(), totalLines == lineCounter);
                            try {
                                // A rejected line is recorded, and the following lines are still
                                // sent.
                                this.dispatchMessage(commandLine);
                            }
                            catch (FiscalException error2) {
                                try {
                                    this.addSummaryLine("[programowanie]", task.substring(1, 3), error2.getErrorCode(), error2.describeError(), "");
                                    try {
                                        // The third field here is the 1-based number among
                                        // non-blank lines of the line that failed.
                                        this.appendRecord("EQ" + task.substring(1, 3), error2.getErrorCode() + ";" + error2.describeError() + ";" + lineCounter + ";", this.timestamp);
                                    }
                                    catch (FiscalException ex4) {
                                        this.logger.log(Level.SEVERE, "Błąd podczas zapisu danych");
                                    }
                                }
                                finally {
                                    // Set in finally so the task is marked failed even when
                                    // writing the error record throws.
                                    hasError = true;
                                }
                            }
                        }
                    }
                    configReader.close();
                }
                catch (Exception ex5) {
                    this.logger.log(Level.SEVERE, "Błąd przetwarzania pliku: " + task);
                    hasError = true;
                    // An unreadable file is summarised as EXCEPTION_0E, the same code appendRecord
                    // uses for I/O errors.
                    final FiscalException error3 = new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E);
                    this.addSummaryLine("[programowanie]", task.substring(1, 3), error3.getErrorCode(), error3.describeError(), "");
                }
                // A task with any failed line gets no success line; its error lines stand for it
                // in the summary.
                if (hasError) {
                    continue;
                }
                this.addSummaryLine("[programowanie]", task.substring(1, 3), 0, "", "");
            }
            catch (Exception ex) {
                // a task that cannot be started is recorded as failed
                final FiscalException error4 = (ex instanceof FiscalException) ? (FiscalException) ex : new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
                this.addSummaryLine("[programowanie]", (task.length() >= 3) ? task.substring(1, 3) : task, error4.getErrorCode(), error4.describeError(), "");
            }
        }
        // Export tasks follow the report pattern but use GET, and their file and summary names
        // drop the leading S.
        for (String task : this.exportTasks) {
            this.logger.log(Level.FINEST, "Obsługa zadania [eksport]: " + task);
            try {
                final SaleRecord command = this.parseTask(task, TaskType.EXPORT);
                this.timestamp = this.dateFormat.format(System.currentTimeMillis());
                this.ecr.sendCommand(command);
                // For example, "SA00" writes to "QA00" + stamp + ".txt" and is summarised under
                // "A00".
                this.appendRecord("Q" + task.substring(1, task.length()), null, this.timestamp);
                while (true) {
                    final EcrPacket message = this.executeCommand(command);
                    if (message.getType() != PacketType.EMPTY) {
                        this.appendRecord("Q" + task.substring(1, task.length()), message.text(), this.timestamp);
                        this.ecr.requestNext();
                        if (!message.isComplete()) {
                            continue;
                        }
                    }
                    this.addSummaryLine("[eksport]", task.substring(1, task.length()), 0, "", "Q" + task.substring(1, task.length()) + this.timestamp + ".txt");
                    break;
                }
            }
            catch (FiscalException error) {
                this.addSummaryLine("[eksport]", task.substring(1, task.length()), error.getErrorCode(), error.describeError(), "Q" + task.substring(1, task.length()) + this.timestamp + ".txt");
                try {
                    this.appendRecord("EQ" + task.substring(1, task.length()), error.getErrorCode() + ";" + error.describeError() + ";0;", this.timestamp);
                }
                catch (FiscalException ex6) {
                    this.logger.log(Level.SEVERE, "Błąd podczas zapisu danych");
                }
            }
        }
    }

    /**
     * Resets per-run state and deletes the entries of workDir. run calls it before reading
     * CFG.txt, so the label and summary start out null and empty, and again after the summary has
     * been uploaded.
     */
    private void clearWorkDir() {
        try {
            this.runState.label = null;
            this.reportTasks = new LinkedList<String>();
            this.programmingTasks = new LinkedList<String>();
            this.exportTasks = new LinkedList<String>();
            // Giving summary an empty value here is what allows addSummaryLine to append to it
            // later.
            this.summary = new String();
            File[] listFiles;
            // File.delete removes files and empty directories only. If listFiles returns null, the
            // loop throws and the catch below ignores it.
            for (int length = (listFiles = new File(this.workDir).listFiles()).length, i = 0; i < length; ++i) {
                final File file = listFiles[i];
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        catch (Exception ex) {
            // cleanup is best effort
        }
    }

    /**
     * Parses one programming line, already wrapped as an EcrPacket, into the settings data class
     * for its command and sub-command and passes it to the matching ecr setter. Every branch
     * either returns after a setter or ends in EXCEPTION_13.
     */
    private void dispatchMessage(final EcrPacket message) throws FiscalException {
        // Commands with sub-variants try each known sub-command in turn. An unmatched sub-command
        // breaks out of the switch to the throw at the end, and an unknown command goes to
        // default; both give the same error.
        switch (message.getCommand()) {
            case SELLER: {
                if (message.getSubCommand() == SubCommand.SELLER_EX00) {
                    this.ecr.setSellerEx00(new SellerEx00Data(message));
                    return;
                }
                break;
            }
            case ORDER: {
                if (message.getSubCommand() == SubCommand.ORDER_EX00) {
                    this.ecr.setOrderEx00(new OrderEx00Data(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.ORDER_EX01) {
                    this.ecr.setOrderEx01(new OrderEx01Data(message));
                    return;
                }
                break;
            }
            case TAX_RATES7: {
                this.ecr.setTaxRates7(new TaxRates7Data(message));
                return;
            }
            case EUR_RATE: {
                this.ecr.setEurRate(new EurRateData(message));
                return;
            }
            case OPTIONS: {
                if (message.getSubCommand() == SubCommand.BASIC) {
                    this.ecr.setOptions(new OptionsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.OPTIONS_EX) {
                    this.ecr.setOptionsEx(new OptionsExData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.ALERT) {
                    this.ecr.setAlert(new AlertData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.CUSTOM_MENU_ITEMS) {
                    this.ecr.setCustomMenuItems(new CustomMenuItemsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.NETWORK_SETTINGS) {
                    this.ecr.setNetworkSettings(new NetworkSettingsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.NETWORK_SERVICES) {
                    this.ecr.setNetworkServices(new NetworkServicesData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.FTP_MANAGER_SETTINGS) {
                    this.ecr.setFtpManagerSettings(new FtpManagerSettingsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.FTP_MANAGER_SCHEDULE_SETTINGS) {
                    this.ecr.setFtpManagerScheduleSettings(new FtpManagerScheduleSettingsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.FTP_MESSAGE) {
                    this.ecr.setFtpMessage(new FtpMessageData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.OPTIONS_EX2) {
                    this.ecr.setOptionsEx2(new OptionsEx2Data(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.CURRENCY_CHANGE) {
                    this.ecr.setCurrencyChange(new CurrencyChangeData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.CURRENCY_INFO_PRINT_MODE) {
                    this.ecr.setCurrencyInfoPrintMode(new CurrencyInfoPrintModeData(message));
                    return;
                }
                break;
            }
            case HEADER: {
                if (message.getSubCommand() == SubCommand.BASIC) {
                    this.ecr.setHeader(new HeaderData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.HEADER_EX) {
                    this.ecr.setHeaderEx(new HeaderExData(message));
                    return;
                }
                break;
            }
            case ADVERTISEMENT_TEXT: {
                this.ecr.setAdvertisementText(new AdvertisementTextData(message));
                return;
            }
            case CASHIER: {
                if (message.getSubCommand() == SubCommand.BASIC) {
                    this.ecr.setCashier(new CashierData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.CASHIER_EX) {
                    this.ecr.setCashierEx(new CashierExData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.ROLE) {
                    this.ecr.setRole(new RoleData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.ROLE_EX) {
                    this.ecr.setRoleEx(new RoleExData(message));
                    return;
                }
                break;
            }
            case HALO_TABLE: {
                this.ecr.setHaloTable(new HaloTableData(message));
                return;
            }
            case DISCOUNTS: {
                if (message.getSubCommand() == SubCommand.BASIC) {
                    this.ecr.setDiscounts(new DiscountsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.REBATE) {
                    this.ecr.setRebate(new RebateData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.REBATE_EX) {
                    this.ecr.setRebateEx(new RebateExData(message));
                    return;
                }
                break;
            }
            case LINKED_PLU_CODE: {
                if (message.getSubCommand() == SubCommand.BASIC) {
                    this.ecr.setLinkedPluCode(new LinkedPluCodeData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.LINKED_PLU_CODE_EX00) {
                    this.ecr.setLinkedPluCodeEx00(new LinkedPluCodeEx00Data(message));
                    return;
                }
                break;
            }
            case PLU_GROUP: {
                if (message.getSubCommand() == SubCommand.BASIC) {
                    this.ecr.setPluGroup(new PluGroupData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.PLU_LISTS) {
                    this.ecr.setPluLists(new PluListsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.PLU_NOTES) {
                    this.ecr.setPluNotes(new PluNotesData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.CASHPAY_NOTES) {
                    this.ecr.setCashpayNotes(new CashpayNotesData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.PLU_GROUP_EX) {
                    this.ecr.setPluGroupEx(new PluGroupExData(message));
                    return;
                }
                break;
            }
            case PLU: {
                if (message.getSubCommand() == SubCommand.BASIC) {
                    this.ecr.setPlu(new PluData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.PLU_EX) {
                    this.ecr.setPluEx(new PluExData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.QUANTITY_UNITS) {
                    this.ecr.setQuantityUnits(new QuantityUnitsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.PLU_LIST_ITEMS) {
                    this.ecr.setPluListItems(new PluListItemsData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.PLU_EX03) {
                    this.ecr.setPluEx03(new PluEx03Data(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.PLU_EX04) {
                    this.ecr.setPluEx04(new PluEx04Data(message));
                    return;
                }
                break;
            }
            case DISCOUNT_CARD_DEF: {
                this.ecr.setDiscountCardDef(new DiscountCardDefData(message));
                return;
            }
            case KEYS_CODE: {
                if (message.getSubCommand() == SubCommand.BASIC) {
                    this.ecr.setKeysCode(new KeysCodeData(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.KEYS_CODE_EX00) {
                    this.ecr.setKeysCodeEx00(new KeysCodeEx00Data(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.KEYS_CODE_EX01) {
                    this.ecr.setKeysCodeEx01(new KeysCodeEx01Data(message));
                    return;
                }
                break;
            }
            case RECEIPT: {
                this.ecr.setReceipt(new ReceiptData(message));
                return;
            }
            case TAX_RATES6: {
                this.ecr.setTaxRates6(new TaxRates6Data(message));
                return;
            }
            case CLOCK: {
                this.ecr.setClock(new ClockData(message));
                return;
            }
            case TAX_ID__FISCAL_INFO_REPORT: {
                this.ecr.setTaxIdFiscalInfoReport(new TaxIdFiscalInfoReportData(message));
                return;
            }
            case ECR_NO: {
                this.ecr.setEcrNo(new EcrNoData(message));
                return;
            }
            case ECR_STATUS_REPORT: {
                this.ecr.setEcrStatusReport(new EcrStatusReportData(message));
                return;
            }
            case PAYMENT: {
                if (message.getSubCommand() == SubCommand.PAYMENT_EX00) {
                    this.ecr.setPaymentEx00(new PaymentEx00Data(message));
                    return;
                }
                if (message.getSubCommand() == SubCommand.PAYMENT_EX01) {
                    this.ecr.setPaymentEx01(new PaymentEx01Data(message));
                    return;
                }
                break;
            }
            case PLU_CHANGE: {
                this.ecr.setPluChange(new PluChangeData(message));
                return;
            }
            case FLAGS_EX: {
                this.ecr.setFlagsEx(new FlagsExData(message));
                return;
            }
            default: {
                throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
            }
        }
        // Reached only by a break from a case whose sub-command matched none of its checks.
        throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_13);
    }

    /**
     * Uploads every regular file in workDir except CFG.txt and names that start with REQ, REC or
     * D, so task inputs and downloaded programming files are not sent back.
     */
    private void uploadFiles() throws PrinterException {
        try {
            final File[] listFiles;
            // A missing or unreadable workDir means there is nothing to upload.
            if ((listFiles = new File(this.workDir).listFiles()) == null) {
                return;
            }
            File[] array;
            for (int length = (array = listFiles).length, i = 0; i < length; ++i) {
                final File file = array[i];
                // Output files start with Q or EQ and pass this filter. The ANS/CAN/SAN summary is
                // written after the second call and uploads itself in writeSummary.
                if (file.isFile() && !file.getName().equals("CFG.txt") && !file.getName().startsWith("REQ") && !file.getName().startsWith("REC") && !file.getName().startsWith("D")) {
                    this.fileStore.uploadFile(file.getName());
                }
            }
        }
        catch (Exception ex) {
            // Any failure aborts the whole upload and reaches run as PrinterException. At the
            // start of run this happens before clearWorkDir, so the leftover files are kept.
            throw new PrinterException("Błąd podczas wysyłania danych", ex);
        }
    }

    /**
     * Writes the summary to an answer file and uploads it. On success it stores the file's stamp
     * in the device and may mark the task file as done.
     */
    private void writeSummary() {
        String prefix;
        boolean summaryUploaded = false;
        // The prefix is ANS for a REQ task file and CAN for any other label, which covers REC and
        // names read from CFG.txt. It is SAN when request files are disabled or no label was set.
        if (this.config.requestFilesEnabled && this.runState.label != null) {
            if (this.runState.label.startsWith("REQ")) {
                prefix = "ANS";
            }
            else {
                prefix = "CAN";
            }
        }
        else {
            prefix = "SAN";
        }
        try {
            // One timestamp names the file, builds the upload name and becomes the device date, so
            // hasAnswerFiles can later find this exact file.
            this.runState.timestamp = System.currentTimeMillis();
            // When all three queues are empty, a [ans] line with code 202 is written first. For
            // example, with label "REQ1.txt" the line ends "...;202;<message>;REQ1.txt;", and with
            // no label it ends with ";;".
            if (this.reportTasks.isEmpty() && this.programmingTasks.isEmpty() && this.exportTasks.isEmpty()) {
                this.appendRecord(prefix, "[ans];;202;Brak zadań do wykonania;" + ((this.runState.label != null) ? (this.runState.label + ";") : ";"), this.dateFormat.format(this.runState.timestamp));
            }
            // An empty summary only creates the file, through the empty-payload case in
            // appendRecord.
            this.appendRecord(prefix, this.summary, this.dateFormat.format(this.runState.timestamp));
            this.fileStore.uploadFile(prefix + this.dateFormat.format(this.runState.timestamp) + ".txt");
            summaryUploaded = true;
            // Runs only after a successful upload; this stamp is what hasAnswerFiles compares
            // against on the next run.
            this.ecr.setDate(new Date(this.runState.timestamp));
        }
        catch (Exception ex2) {
            this.logger.log(Level.SEVERE, "Błąd podczas wysyłania podsumowania operacji");
        }
        // The rename replaces the first character of the label with '_', for example "REQ1.txt"
        // becomes "_EQ1.txt", which is the name hasRequestFile treats as already processed.
        if (summaryUploaded && this.config.markProcessedTasks && this.runState.label != null) {
            try {
                this.fileStore.renameFile(this.runState.label, "_" + this.runState.label.substring(1, this.runState.label.length()));
            }
            catch (PrinterException ex) {
                this.logger.log(Level.SEVERE, "Błąd podczas zamiany nazwy zadania: " + this.runState.label);
            }
        }
    }

    /**
     * Performs one full cycle, in the order the overview describes. A PrinterException from
     * connect, the upload of leftovers, the CFG.txt check or the task-file choice ends the run
     * before any task and skips the final cleanup. The connection stays open until release is
     * called.
     */
    public void run() throws PrinterException {
        // This start time is overwritten by writeSummary with the summary's own time.
        this.runState.timestamp = System.currentTimeMillis();
        this.fileStore.connect();
        // Files left by an earlier cycle are pushed before clearWorkDir deletes them.
        this.uploadFiles();
        this.clearWorkDir();
        this.checkConfigFile();
        // Without a fresh task file, the run is skipped when the answer for the device's stored
        // time is already in the store. When a task file was downloaded, the run always goes
        // ahead.
        if (!this.hasRequestFile() && this.hasAnswerFiles()) {
            return;
        }
        // The file tasks are loaded before the config bits, so they run first within each queue.
        this.loadTaskFile();
        this.loadConfigTasks();
        this.runTasks();
        // Uploads the Q and EQ files made by the tasks; the answer file does not exist yet at this
        // point.
        this.uploadFiles();
        this.writeSummary();
        // The final cleanup removes downloaded and produced files and resets the label and queues
        // for the next call.
        this.clearWorkDir();
    }

    /**
     * Only closes the store connection; workDir and runState are left as they are.
     */
    public void release() {
        this.fileStore.disconnect();
    }

    /**
     * Section kinds for task files and the queue type given to parseTask. UNKNOWN is the state
     * before any header in loadTaskFile, and lines read in that state are ignored.
     */
    enum TaskType {
        PROGRAMMING, 
        EXPORT, 
        REPORT, 
        UNKNOWN;
    }
}
