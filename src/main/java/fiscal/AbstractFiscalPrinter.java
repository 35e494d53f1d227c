/*
 * Implements the fiscal printer operations on top of a FiscalConnection and a PrinterControl.
 * Every device method except closeConnection first polls the control until it reports ready, and
 * calls its close() in a finally block, so the release also follows failures. Queries open the
 * connection, send packets built by SerialFiscalPrinterLink.buildPacket and read one reply per
 * command. The three memory-data queries share one loop that fetches records one at a time, skips
 * undefined ones and stops at an end-of-data record or at a daily report past the upper bound. The
 * constructor without a port wires a no-op connection and a no-op control.
 */
package fiscal;

import comm.CommPort;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.printer2.NullPrinterListener;
import fiscal.printer2.PrinterControl;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Klasa obsługi drukarki fiskalnej
 */
public abstract class AbstractFiscalPrinter implements FiscalPrinter {
    /**
     * Logger
     */
    protected AppLogger logger;
    /**
     * Warstwa komunikacji
     */
    protected FiscalConnection connection;
    /**
     * Obsługa sekcji krytycznej
     */
    protected PrinterControl criticalSection;

    /**
     * Tworzy udawane połączenie z urządzeniem
     *
     * @param logger Logger
     */
    public AbstractFiscalPrinter(AppLogger logger) {
        // Both constructors wrap the given logger the same way, so every message from this printer
        // carries the same prefix.
        this.logger = Loggers.createPrefixed("FML", logger);

        // Tworzone spoofowe połączenie
        this.connection = new NullFiscalPrinterLink();

        // Tworzona pusta sekcja krytyczna
        this.criticalSection = new NullPrinterListener();
    }

    /**
     * Tworzy obsługę wyjścia
     *
     * @param port                Połączenie
     * @param deviceFile          Plik urządzenia
     * @param logger              Logger
     * @param printerCriticalList Obsługa sekcji krytycznej
     */
    public AbstractFiscalPrinter(CommPort port, String deviceFile, AppLogger logger, PrinterControl printerCriticalList) {
        this.logger = Loggers.createPrefixed("FML", logger);

        // Bez podanej sekcji krytycznej używana jest pusta
        if (printerCriticalList != null) {
            // A supplied control is kept as is and is also passed to the serial link below, so the
            // link and this class share one instance.
            this.criticalSection = printerCriticalList;
        } else {
            // A missing control does not stop construction: it is logged as SEVERE and a no-op
            // control takes its place.
            this.logger.log(Level.SEVERE, "Brak obsługi sekcji krytycznej, włączona obsługa spoofowej.");
            this.criticalSection = new NullPrinterListener();
        }

        // Tworzone złącze z urządzeniem (wymaga sekcji krytycznej)
        this.connection = new SerialFiscalPrinterLink(port, deviceFile, this.logger, this.criticalSection);
    }

    /**
     * Opróżnia bufor połączenia w sekcji krytycznej
     */
    @Override
    public void commit() {
        // The flush runs only once the lock poll returns, and the release in finally runs even if
        // flush throws.
        try {
            waitForLock();

            this.connection.flush();
        } finally {
            releaseLock();
        }
    }

    /**
     * Zwraca informacje o pamięci fiskalnej
     *
     * @return Odpowiedź urządzenia
     * @throws FiscalException Błąd komunikacji
     */
    @Override
    public DeviceStatus getInfoFiscalMemory2() throws FiscalException {
        DeviceStatus status;
        try {
            waitForLock();

            this.logger.log(Level.FINE, "-> getInfoFiscalMemory()");
            this.connection.open();

            // Cmd: Informacje o pamięci fiskalnej
            String packet = SerialFiscalPrinterLink.buildPacket("1$i");
            this.connection.sendCommand(packet);
            String response = this.connection.readResponse();

            status = new DeviceStatus(response);
        } catch (FiscalException ex) {
            // Only FiscalException is caught, logged and rethrown unchanged; other runtime
            // exceptions skip this log, but the finally block still releases the control.
            this.logger.log(Level.SEVERE, "<-! getInfoFiscalMemory(): " + ex.getMessage());

            throw ex;
        } finally {
            releaseLock();
        }
        // The exit log runs after the release and only on success.
        this.logger.log(Level.FINE, "<- getInfoFiscalMemory()");
        return status;
    }

    /**
     * Zamyka połączenie z urządzeniem
     */
    @Override
    public void closeConnection() {
        // Closing neither polls nor releases the critical section, so it can run while another
        // call is inside it.
        this.connection.closeConnection();
    }

    /**
     * Zwraca dane fiskalne za wybrany okres
     *
     * @param periodReqPeriodpe Wybrany okres rozliczeniowy
     * @return Tablica danych
     * @throws FiscalException Błąd komunikacji
     */
    @Override
    public FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByType(FiscalRecordFactory.FiscalPeriod periodReqPeriodpe) throws FiscalException {
        // Collects the single merged daily report returned for every period other than
        // LAST_FISCAL.
        List<FiscalRecordFactory.FiscalRecord> result = new LinkedList<FiscalRecordFactory.FiscalRecord>();
        try {
            waitForLock();

            this.logger.log(Level.FINE, "-> getFiscalMemoryData()");
            this.connection.open();

            String packet = SerialFiscalPrinterLink.buildPacket(String.format("24#s"));
            // The reply to this command is split on ';', '/' or CR, and its field 3 is taken as
            // the last report number; a field that does not parse gives 0.
            this.connection.sendCommand(packet);

            // Numer ostatniego raportu dobowego
            int toDayBonuse = StringUtils.toInt(StringUtils.extractField(this.connection.readResponse(), 3, ";/\r", ""), 0);

            List<FiscalRecordFactory.FiscalRecord> periodeDaily = new LinkedList<FiscalRecordFactory
                    .FiscalRecord>();

            // Cmd: Wyszukaj rekordy
            packet = SerialFiscalPrinterLink.buildPacket(String.format("65#s%d/", toDayBonuse - 1));
            // The search starts one below the last report number: with last report 57 the command
            // carries 56, so the loop can still reach report 57.
            this.connection.sendCommand(packet);

            // Odczytuje kolejne rekordy
            while (true) {
                // Each pass requests and parses one record; the loop ends on an end-of-data record
                // or on a daily report numbered above the last report, and that report is not
                // kept.
                packet = SerialFiscalPrinterLink.buildPacket(String.format("27#s"));
                this.connection.sendCommand(packet);

                FiscalRecordFactory.FiscalRecord data = FiscalRecordFactory.parseRecord(this.connection.readResponse());
                if (data.getRecordType() == FiscalRecordFactory.RecordType.DATA_END) {
                    break;
                }
                if (data.getRecordType() == FiscalRecordFactory.RecordType.DAILY_REPORT) {
                    int bonId = StringUtils.toInt(((FiscalRecordFactory.DailyReportRecord) data).sequenceNumber, -1);
                    // A sequence number that does not parse becomes -1, never ends the loop, and
                    // the report is kept.
                    if (bonId != -1 && bonId > toDayBonuse) {
                        // Przekroczono podany przedział
                        break;
                    }
                }
                if (data.getRecordType() == FiscalRecordFactory.RecordType.UNDEFINED) {
                    // Undefined records are dropped without ending the loop.
                    continue;
                }

                periodeDaily.add(data);
            }
            FiscalRecordFactory.FiscalRecord[] data = periodeDaily.toArray(new FiscalRecordFactory.FiscalRecord[0]);
            // LAST_FISCAL returns every collected record without the two extra requests below; the
            // control is still released in finally.
            if (periodReqPeriodpe == FiscalRecordFactory.FiscalPeriod.LAST_FISCAL) {
                this.logger.log(Level.FINE, "<- getFiscalMemoryData()");
                return data;
            }

            // Szuka raportu dobowego o ostatnim numerze
            FiscalRecordFactory.DailyReportRecord target = null;
            // Scans all collected records; if several daily reports carry the last number, the
            // later one is used.
            for (FiscalRecordFactory.FiscalRecord dat0 : data) {
                if (dat0.getRecordType() == FiscalRecordFactory.RecordType.DAILY_REPORT) {
                    int val = StringUtils.toInt(((FiscalRecordFactory.DailyReportRecord) dat0).sequenceNumber, -1);
                    if (val == toDayBonuse) {
                        target = ((FiscalRecordFactory.DailyReportRecord) dat0);
                    }
                }
            }
            if (target == null) {
                // This exception is caught by the catch below and rewrapped, so callers see its
                // toString text inside a new FiscalException.
                throw new FiscalException("Brak danych");
            }

            // The two replies are read in this fixed order and passed to the merging constructor
            // as record1 then record2, together with the found report.
            packet = SerialFiscalPrinterLink.buildPacket(String.format("23#s"));
            this.connection.sendCommand(packet);
            String record1 = this.connection.readResponse();

            packet = SerialFiscalPrinterLink.buildPacket(String.format("50#s"));
            this.connection.sendCommand(packet);
            String record2 = this.connection.readResponse();
            target = new FiscalRecordFactory.DailyReportRecord(target, record1, record2);

            // The result holds exactly one record, the merged report.
            result.add(target);
        } catch (Exception ex) {
            // Any exception, including class casts and number parsing, becomes a FiscalException
            // built only from its toString text, with no cause attached.
            this.logger.log(Level.SEVERE, "<-! getFiscalMemoryData(): " + ex.getMessage());

            throw new FiscalException(ex.toString());
        } finally {
            releaseLock();
        }
        this.logger.log(Level.FINE, "<- getFiscalMemoryData()");
        return result.toArray(new FiscalRecordFactory.FiscalRecord[0]);
    }

    /**
     * Anuluj trwającą operację
     *
     * @throws FiscalException Błąd
     */
    @Override
    public void cancelOperation2() throws FiscalException {
        try {
            waitForLock();

            this.logger.log(Level.FINE, "-> cancelOperation()");
            // The cancel byte is sent raw, not through buildPacket, and no reply is read.
            this.connection.open();

            // Cmd: Anuluj operację
            this.connection.sendCommand("\u0012");
        } catch (FiscalException ex) {
            this.logger.log(Level.SEVERE, "<-! cancelOperation(): " + ex.getMessage());

            throw ex;
        } finally {
            releaseLock();
        }
        this.logger.log(Level.FINE, "<- cancelOperation()");
    }

    /**
     * Zwraca dane z pamięci fiskalnej dla zakresu numerów raportów
     *
     * @param initialBonuse Numer początkowy
     * @param initialReport Numer końcowy
     * @return Tablica danych
     * @throws FiscalException Błąd komunikacji
     */
    @Override
    public FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByNumber(int initialBonuse, int initialReport) throws FiscalException {
        List<FiscalRecordFactory.FiscalRecord> result = new LinkedList<FiscalRecordFactory.FiscalRecord>();
        try {
            // The start number is lowered by one, and a negative result is sent as 0: starts 0 and
            // 1 both search from 0, and start 10 searches from 9.
            initialBonuse = initialBonuse - 1;

            waitForLock();

            this.logger.log(Level.FINE, "-> getFiscalMemoryData()");
            this.connection.open();

            // Cmd: Wyszukaj rekordy
            String packet = SerialFiscalPrinterLink.buildPacket(String.format("65#s%d/", initialBonuse < 0 ? 0 : initialBonuse));
            this.connection.sendCommand(packet);

            // Odczytuje kolejne rekordy
            while (true) {
                // Same read loop as the period query, with the end number as bound: for range
                // 10..12 a daily report numbered 13 stops the loop and is dropped, while every
                // defined record read before it is returned.
                packet = SerialFiscalPrinterLink.buildPacket(String.format("27#s"));
                this.connection.sendCommand(packet);

                FiscalRecordFactory.FiscalRecord data = FiscalRecordFactory.parseRecord(this.connection.readResponse());
                if (data.getRecordType() == FiscalRecordFactory.RecordType.DATA_END) {
                    break;
                }
                if (data.getRecordType() == FiscalRecordFactory.RecordType.DAILY_REPORT) {
                    int bonId = StringUtils.toInt(((FiscalRecordFactory.DailyReportRecord) data).sequenceNumber, -1);
                    if (bonId != -1 && bonId > initialReport) {
                        // Przekroczono podany przedział
                        break;
                    }
                }
                if (data.getRecordType() == FiscalRecordFactory.RecordType.UNDEFINED) {
                    continue;
                }
                result.add(data);
            }
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "<-! getFiscalMemoryData(): " + ex.getMessage());

            throw new FiscalException(ex.toString());
        } finally {
            releaseLock();
        }
        this.logger.log(Level.FINE, "<- getFiscalMemoryData()");
        return result.toArray(new FiscalRecordFactory.FiscalRecord[0]);
    }

    /**
     * Zwraca dane za wybrany zakres dat
     *
     * @param initialDate Data początkowa (yyMMdd)
     * @param endDate     Data końcowa (yyMMdd)
     * @return Tablica danych
     * @throws FiscalException Błąd komunikacji
     */
    @Override
    public FiscalRecordFactory.FiscalRecord[] getFiscalMemoryDataByDate(String initialDate, String endDate) throws FiscalException {
        List<FiscalRecordFactory.FiscalRecord> result = new LinkedList<FiscalRecordFactory.FiscalRecord>();
        try {
            waitForLock();

            this.logger.log(Level.FINE, "-> getFiscalMemoryData()");
            if (initialDate.trim().length() != 6 && endDate.trim().length() != 6) {
                throw new FiscalException("Błąd zakresu dat");
            }
            this.connection.open();
            // Cmd: Wyszukaj rekordy od daty początkowej
            String packet = SerialFiscalPrinterLink.buildPacket(String.format("55;%s;%s;%s;%s;%s;%s;#s", initialDate.substring(0, 2), initialDate.substring(2, 4), initialDate.substring(4, 6), "00", "00", "00"));
            // The search starts at the start date with zero time fields, sent as three
            // two-character pieces; a start date under six characters makes substring throw, which
            // the catch turns into FiscalException.
            this.connection.sendCommand(packet);

            // Odczytuje kolejne rekordy
            while (true) {
                packet = SerialFiscalPrinterLink.buildPacket(String.format("27#s"));
                this.connection.sendCommand(packet);

                FiscalRecordFactory.FiscalRecord data = FiscalRecordFactory.parseRecord(this.connection.readResponse());
                if (data.getRecordType() == FiscalRecordFactory.RecordType.DATA_END) {
                    break;
                }
                if (data.getRecordType() == FiscalRecordFactory.RecordType.DAILY_REPORT) {
                    FiscalRecordFactory.DailyReportRecord d = (FiscalRecordFactory.DailyReportRecord) data;
                    // The record's first three fields are re-padded to two digits each so they
                    // parse as yyMMdd: fields 24, 3 and 7 give 240307.
                    CalendarDate sample1 = DateUtils.parse("yyMMdd", String.format("%02d%02d%02d", Integer.parseInt(d.field0), Integer.parseInt(d.field1), Integer.parseInt(d.field2)));
                    // The end date is parsed anew for every daily report record.
                    CalendarDate tillDay = DateUtils.parse("yyMMdd", endDate);
                    if (sample1.compareTo(tillDay) == 1) {
                        // Przekroczono podany przedział
                        break;
                    }
                }
                if (data.getRecordType() == FiscalRecordFactory.RecordType.UNDEFINED) {
                    continue;
                }
                result.add(data);
            }
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "<-! getFiscalMemoryData(): " + ex.getMessage());

            throw new FiscalException(ex.toString());
        } finally {
            releaseLock();
        }
        this.logger.log(Level.FINE, "<- getFiscalMemoryData()");
        return result.toArray(new FiscalRecordFactory.FiscalRecord[0]);
    }

    /**
     * Zwalnia sekcję krytyczną
     */
    protected void releaseLock() {
        // Each locked method calls this from finally after waitForLock, which polls isReady every
        // 100 ms until it returns true.
        this.criticalSection.close();
    }

    /**
     * Oczekuje na wolną sekcję krytyczną
     */
    protected void waitForLock() {
        while (!this.criticalSection.isReady()) StringUtils.sleep(100);
    }
}
