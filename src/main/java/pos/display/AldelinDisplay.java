package pos.display;

import app.display.DisplayException;
import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import fiscal.text.StoppableRunner;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

import java.util.logging.Level;
import java.util.zip.CRC32;

/**
 * Wyświetlacz klienta marki Novitis
 *
 */
class AldelinDisplay implements PosDisplay {
    private final AppLogger log;
    private final PrefStore settings;
    private CommPort port;
    private byte cmdLine = 0x60;
    private byte cmdTotals = 0x61;
    private byte cmdPrice = 0x62;
    private byte cmdTime = 0x63;
    private byte cmdReset = 0x64;
    private byte cmdClear = 0x67;
    private TimeSyncTimer timer = null;

/** 
 * Constructor
 * @param log Logger komunikatów
 * @param port Port komunikacyjny
 * @param settings Ustawienia wyświetlacza
 * @throws DisplayException Błąd inicjalizacji
 */
    public AldelinDisplay(AppLogger log, CommPort port, PrefStore settings) throws DisplayException {
        this.log = log;
        this.settings = settings;
        this.port = port;
        openPort();
    }
/**
 * Bufor danych do przesłania na wyświetlacz klienta
 * @param cmd Rozkaz
 * @param data Pakiet danych
 * @return Bufor w fromacie bajtowym
 */
    private byte[] buildFrame(byte cmd, byte data[]) {
        // The frame adds 14 bytes around the payload: a 9-byte header, 1 LRC byte and 4 CRC bytes.
        // A 4-byte payload gives an 18-byte frame.
        byte[] buf = new byte[data.length + 14];
        buf[0] = (byte) 0x02;
        buf[1] = (byte) 0x10;
        buf[2] = (byte) 0x00;
        buf[3] = (byte) 0x00;
        buf[4] = cmd;

        int len = data.length;
        // The payload length is written little-endian into bytes 5 to 8.
        buf[5] = (byte) ((len) & 0xff);
        buf[6] = (byte) ((len >> 8) & 0xff);
        buf[7] = (byte) ((len >> 16) & 0xff);
        buf[8] = (byte) ((len >> 24) & 0xff);


        // The LRC starts at 0xff and XORs the seven bytes 2 to 8. It covers the header from after
        // the first two bytes through the length, but not the payload.
        int lrc = 0xff;
        for (int i = 0; i < 7; i++) {
            lrc = lrc ^ buf[i + 2];
        }
        buf[9] = (byte) (lrc & 0xff);
        for (int i = 0; i < len; i++) {
            buf[i + 10] = data[i];
        }
        // The CRC32 covers only the payload and is appended little-endian after it. An empty
        // payload still gets its 4 CRC bytes.
        CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(data);
        long crc = crc32.getValue();
        buf[len + 10] = (byte) ((crc) & 0xffL);
        buf[len + 11] = (byte) ((crc >> 8) & 0xffL);
        buf[len + 12] = (byte) ((crc >> 16) & 0xffL);
        buf[len + 13] = (byte) ((crc >> 24) & 0xffL);
        return buf;
    }

    /**
     * Otwieranie portu komunikacyjnego
     * @throws DisplayException Błąd poru
     */
    private void openPort() throws DisplayException {
        String sPort = "";
        try {
            sPort = settings.readStringOr("Port", "");
            // A port setting such as "X:Y" keeps only the part after the first colon. A trailing
            // colon leaves an empty name.
            if (sPort.contains(":")) {
                String a[];
                a = sPort.split(":");
                sPort = a.length > 1 ? a[1] : "";
            }
            // The line settings are fixed at 9600 8N1 and are not read from the settings.
            port.open2(sPort, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);

            // Clock sync starts only after the port has opened. If open2 throws, no timer thread
            // is left running.
            timer = new TimeSyncTimer();

            new Thread(timer, "TPosDisplayAldelinTimer").start();

        } catch (CommException ex) {
            throw new DisplayException("Nie udało się zainicjować wyświetlacza klienta.",
                    ex);
        }
    }

    /**
     * Wysłanie danych na wyświetlacz klienta
     * @param data Bufor Danych
     * @throws DisplayException Bład transmisji danych
     */
    private void sendBytes(byte[] data) throws DisplayException {
        // With a null port, sends are silently skipped instead of failing.
        if (port != null) {
            try {
                port.write(data, true);
            } catch (CommException ex) {
                throw new DisplayException("Błąd wysłania danych na port wyświetlacza", ex);
            }
        }
    }

    /**
     * wysłanie czasu wyświetlacza klienta
     * @param time Czas
     * @throws DisplayException Błąd transmisji danych
     */
    private synchronized void sendTime(CalendarDate time) throws DisplayException {
        byte[] buf = new byte[6];
        // The year is sent as two digits, so 2024 becomes 24. Every field must fit in one byte.
        buf[0] = (byte) ((time.getYear() % 100) & 0xff);
        buf[1] = (byte) ((time.getMonth()) & 0xff);
        buf[2] = (byte) ((time.getDayOfMonth()) & 0xff);
        buf[3] = (byte) ((time.getHour()) & 0xff);
        buf[4] = (byte) ((time.getMinute()) & 0xff);
        buf[5] = (byte) ((time.getSecond()) & 0xff);

        byte frame[] = buildFrame(cmdTime, buf);
        sendBytes(frame);
    }

    /**
     * Flaga wyścietlacza-dummy
     * @return Flaga 'false'
     */
    @Override
    public boolean isDummy() {
        return false;
    }

     /**
     * Tekstowe wyświetlenie wartości podsumowania
     * @param sum wartość sumy
     * @param disc wartość uzyskanego rabatu
     * @param total wartość do zapłaty
     * @throws DisplayException Błąd przesyłu dnaych na dysplay
     */
    @Override
    public synchronized void showTotals(Decimal sum, Decimal disc, Decimal total) throws DisplayException {
        // Each amount becomes 4 fixed bytes with 2 decimals. A trailing zero byte ends the
        // payload, which is 13 bytes in all.
        byte[] buf = StringUtils.concat(StringUtils.toFixedBytes(sum, 2, 4),
                StringUtils.toFixedBytes(disc, 2, 4),
                StringUtils.toFixedBytes(total, 2, 4),
                new byte[]{0});
        // This sends with the cmdPrice opcode, not cmdTotals.
        byte[] frame = buildFrame(cmdPrice, buf);
        sendBytes(frame);
    }
    /**
     * Tekstowe wyświetlenie informacji o pozycji
     * @param name nazwa towaru
     * @param netPrice cena
     * @param gross wartość
     * @param quantity ilość
     * @param discount rabat
     * @param plu  towar nieokreściłowy ('true')
     * @param label numer PLU/PTU
     * @param txt numer PLU/PTU
     *
     * @throws DisplayException Błąd przesyłu dnaych na dysplay
     */
    @Override
    public synchronized void showLine(String name, Decimal netPrice, Decimal gross, Decimal quantity, Decimal discount, boolean plu, String label, String txt)
            throws DisplayException {
        byte[] pn = StringUtils.toFixedBytes(netPrice, 2, 4);
        byte[] pb = StringUtils.toFixedBytes(gross, 2, 4);
        byte[] pp = StringUtils.toFixedBytes(discount, 2, 4);
        byte[] a = new byte[]{0x02};
        byte[] b = new byte[]{(byte) (plu ? 0x01 : 0x00)};
        byte[] c = new byte[]{};
        byte[] c1 = new byte[]{0x00};
        // The quantity is formatted with 3 decimals, and its byte length is sent before the text.
        String qtyText = String.format("%s%s", quantity.formatWithDigits(3), "");
        byte[] d = StringUtils.toBytes(qtyText);
        byte[] d1 = new byte[]{(byte) (d.length & 0xff)};
        // The name is converted from UTF-8 to Windows encoding and padded to 40 characters. Its
        // length byte follows the quantity.
        String padded = StringUtils.pad(StringUtils.encode(name, StringUtils.Encoding.UTF8,StringUtils.Encoding.WINDOWS), 40, 40, ' ');
        byte[] e = StringUtils.toBytes(padded);

        byte[] f = new byte[]{(byte) (e.length & 0xff)};

        // Field order matters to the device: three prices, 0x02, the flag byte, 0x00, then
        // quantity length and text, then name length and text.
        byte[] buf = StringUtils.concat(pn, pb, pp, a, b, c1, c, d1, d, f, e);
        byte[] frame = buildFrame(cmdLine, buf);
        sendBytes(frame);

    }
    /**
     * Tekstowe wyświetlenie informacji pomocniczej
     * @param price wyświetlana wartość
     * @throws DisplayException Błąd przesyłu dnaych na dysplay
     */
    @Override
    public void showPrice(Decimal price) throws DisplayException {
        // Unlike the other senders this method is not synchronized, so it can interleave with the
        // timer on the port.
        byte[] pn = StringUtils.toFixedBytes(price, 2, 4);

        byte[] buf = StringUtils.concat(pn);
        // This sends with the cmdClear opcode.
        byte[] frame = buildFrame(cmdClear, buf);
        sendBytes(frame);
    }
    /** Zwalnianie zasotów*/
    @Override
    public void dispose() {
        if (timer != null) {
            // The timer is paused before stopping so that no clock frame is still in flight when
            // the port closes.
            timer.pauseAndWait();
            timer.requestStop();
        }
        if (port != null) {
            port.close();
        }
    }

    
    /**
     * Odwieżanie zegarka
     */
    private class TimeSyncTimer extends StoppableRunner {

        protected TimeSyncTimer() {
            // The clock is pushed to the display every 5000 ms.
            super(5000);
        }

        @Override
        protected void doWork() {
            try {
                sendTime(DateUtils.now());
            } catch (DisplayException ex) {
                log.logWithCause(Level.SEVERE, "Błąd podczas wysyłania czasu do wyświetlacza",
                        ex);

            }
        }
    }
/**
 * Pulic RESET
 * @throws DisplayException Błąd przesyłu dnaych na dysplay
 */
    @Override
    public synchronized void reset() throws DisplayException {
        // The reset payload is a fixed 4-byte pattern ending in zero.
        byte[] pn = new byte[]{(byte)0xff, (byte)0xaa, (byte)0x55, 0};
        byte[] frame = buildFrame(cmdReset, pn);
        sendBytes(frame);
    }

}
