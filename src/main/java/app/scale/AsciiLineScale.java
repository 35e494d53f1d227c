/*
 * Reads a weight from a serial scale that answers a text request with a ten-character reply.
 * readWeight opens the port on first use, sends the request up to two times and parses the first
 * complete reply. The port stays open between reads until close().
 */
package app.scale;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;

class AsciiLineScale implements Scale {

    private static String CONNECT_KEY = "BasicRK10_ConnectString";
    private static String DEFAULT_SETTINGS = "Port:COM1|Speed:BR__9600|Parity:PARITY_EVEN|StopBits:STOPBITS_1|DataBits:DATABITS_8";

    private String settings = "";
    private PrefStore config;
    private CommPort port;

    AsciiLineScale(PrefStore config, CommPort commPort) {
        this.config = config;
        this.port   = commPort;

        this.settings = config.readStringOr(CONNECT_KEY, DEFAULT_SETTINGS);
    }

    private void openPort() throws ScaleException {
        try {
            if (!port.isActive()) {
                // Keeps the part after the first colon, so "Port:COM3" yields "COM3"; a value
                // without a colon is used as it is.
                String p = this.config.readStringOr("Port", "");
                if (p.contains(":")) {
                    p = p.split(":")[1];
                }
                // The line settings are fixed here: 9600 baud, 8 data bits, 1 stop bit and even
                // parity.
                port.open2(p, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_EVEN);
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

            // The read timeout is set again on every call before the reads below.
            port.setTimeout(500);
            for (int i=0; i<2; i++) {
                port.writeString("D\r\n", true);
                String data = port.readString(10);
                // Only a full ten-character reply is parsed; a shorter read moves on to the next
                // attempt.
                if (port.getLastReadCount()==10) {
                    // Blanks the plus sign and trims the spaces, so "+001.250" becomes "001.250"
                    // before parsing.
                    String text = data.replace('+',' ').trim();
                    try {
                        weight = Amounts.parse(text);
                        // A zero reading is reported right away as SCALE_IS_EMPTY. The
                        // NumberFormatException handler does not catch this ScaleException, so no
                        // second attempt is made.
                        if (weight.isZero()) {
                            throw new ScaleException("Zerowa masa",ScaleException.ErrorKind.SCALE_IS_EMPTY);
                        }
                        break;
                    } catch(NumberFormatException ex) {
                    }
                }
            }
            // weight is still null when both attempts returned short or unparsable replies.
            if (weight == null) {
                throw new ScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo", ScaleException.ErrorKind.COMMUNICATION_ERROR);
            }

            return weight;
        } catch(CommException ex) {
            throw new ScaleException("Błąd odczytu wagi", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
        }
    }

    @Override
    public void close() {
        if (port!=null && port.isActive()) port.close();
    }

}
