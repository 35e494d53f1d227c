/*
 * Reads a weight from a serial scale that answers ENQ with a six-byte reply. readWeight opens the
 * port at 4800 baud with no parity and makes up to six attempts. It takes the first reply whose
 * last byte is 0x1E and whose first five bytes parse as a number, then divides that value by a
 * thousand to three decimal places.
 */
package app.scale;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

class FixedFrameScale implements Scale {

    private static String CONNECT_KEY = "BizerbaCS_ConnectString";
    private static String DEFAULT_SETTINGS = "Port:COM1|Speed:BR__4800|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

    private String settings = "";
    private CommPort port;
    private PrefStore config;

    FixedFrameScale(PrefStore config, CommPort port) {
        this.port   = port;
        this.config = config;

        this.settings = config.readStringOr(CONNECT_KEY, DEFAULT_SETTINGS);
    }


    private void openPort() throws ScaleException {
        try {
            if (!port.isActive()) {
                String p = this.config.readStringOr("Port", "");
                if (p.contains(":")) {
                    p = p.split(":")[1];
                }
                // The line settings are fixed here: 4800 baud, 8 data bits, 1 stop bit and no
                // parity. Only the port name comes from preferences.
                port.open2(p, CommPort.BaudRate.BR__4800, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
            }
        } catch(CommException ex) {
            throw new ScaleException("Błąd otwarcia portu szeregowego", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
        }
    }


    @Override
    public boolean isBusy() {
        return false;
    }


    @Override
    public Decimal readWeight() throws ScaleException {
        Decimal weight = null;

        try {
            openPort();

            port.setTimeout(500);
            for (int i=0; i<6; i++) {
                port.writeByte((byte)0x05, true);
                // No read count is checked here; the length of the returned array decides whether
                // the reply is complete.
                byte[] data = port.read(6);
                // five value bytes followed by a 0x1E terminator
                if (data.length==6 && data[5]==0x1E) {
                    // The five value bytes are turned into text and trimmed of padding spaces.
                    String text = StringUtils.fromBytes(StringUtils.copyRange(data, 0, 5)).trim();
                    try {
                        // The reply is read as a whole number and scaled down by 1000, rounding
                        // half up to three places. Example: "01250" becomes 1.250.
                        weight = Amounts.parse(text).divideHalfUp(Amounts.THOUSAND, 3);
                        if (weight.isZero()) {
                            // A value that is zero after scaling is SCALE_IS_EMPTY. The outer
                            // catch rethrows it, so no further attempts are made.
                            throw new ScaleException("Zerowa masa",ScaleException.ErrorKind.SCALE_IS_EMPTY);
                        }
                        break;
                    } catch(NumberFormatException ex) {
                    }
                }
            }
            if (weight == null) {
                throw new ScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo", ScaleException.ErrorKind.COMMUNICATION_ERROR);
            }

            return weight;
        } catch(ScaleException | RuntimeException ex) {
            // ScaleException and runtime errors pass through unchanged instead of being rewrapped
            // as COMMUNICATION_ERROR below.
            throw ex;
        } catch(Exception ex) {
            throw new ScaleException("Błąd odczytu wagi", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
        }
    }

    @Override
    public void close() {
        if (port!=null && port.isActive()) port.close();
    }
}
