/*
 * Reads a weight from a serial scale through a handshake and a 15-byte binary frame. Each of up to
 * six attempts sends ENQ, expects ACK, sends a request byte and then checks the frame's delimiters
 * and XOR checksum before taking the weight text. Unstable readings pause for a second before the
 * next attempt. When no weight is found, whether any unstable reading was seen decides the
 * ErrorKind the caller gets.
 */
package app.scale;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

class BinaryFrameScale implements Scale {
    private static String CONNECT_KEY = "Angel_ConnectString";
    private static String DEFAULT_SETTINGS = "Port:COM1|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";

    private String   settings      = "";
    private CommPort port  = null;
    private PrefStore   config      = null;

    BinaryFrameScale(PrefStore config, CommPort commPort) {
        this.port     = commPort;
        this.config   = config;

        this.settings = config.readStringOr(CONNECT_KEY, DEFAULT_SETTINGS);
    }

    private void openPort() throws ScaleException {
        try {
            if (!port.isActive()) {
                String p = this.config.readStringOr("Port", "");
                if (p.contains(":")) {
                    p = p.split(":")[1];
                }

                // The line settings are fixed here: 9600 baud, 8 data bits, 1 stop bit and no
                // parity. Only the port name comes from preferences.
                port.open2(p, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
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
        boolean notFinishedMeasure = false;

        try {
            openPort();

            port.setTimeout(500);
            for (int i=0; i<6; i++) {
                // ENQ, the scale answers with ACK
                port.writeByte((byte)0x05,true);
                // Both the byte value and a nonzero read count must hold, so a timed-out read is
                // not taken as ACK.
                if (port.get() == 0x06 && port.getLastReadCount()!=0) {
                    port.writeByte((byte)0x11, true);
                    byte[] data = port.read(15);
                    // The frame is used only if it has 15 bytes, the expected first and last
                    // bytes, and a checksum in byte 12.
                    if (data.length == 15 &&
                        data[0] == 0x01 &&
                        data[14]==0x04) {

                        // XOR checksum over bytes 2..11
                        int checkSum = 0;
                        for (int j = 2; j <= 11; j++) {
                            // data[j] is a signed byte, so values of 0x80 and above widen to
                            // negative ints. Sign extension commutes with XOR, and data[12] widens
                            // the same way, so the comparison matches the plain byte checksum.
                            checkSum ^= data[j];
                        }
                        // A frame with a bad checksum is dropped without any error, and the loop
                        // tries again.
                        if (checkSum == data[12]) {
                            // Any value other than a space in byte 3 stops the reading at once
                            // with ErrorKind OTHER, and no further attempts are made.
                            if (data[3] == 0x20) {
                                // 'S' marks a stable reading
                                if (data[2] == 'S') {
                                    // Bytes 4 to 9 hold the six characters of weight text.
                                    byte[] buf = new byte[6];
                                    for (int j = 4; j <= 9; j++) {
                                        buf[j - 4] = data[j];
                                    }
                                    String text = StringUtils.fromBytes(buf).trim();
                                    try {
                                        weight = Amounts.parse(text);
                                        if (weight.isZero()) {
                                            // SCALE_IS_EMPTY gets past the NumberFormatException
                                            // handler and is rethrown unchanged by the outer
                                            // catch.
                                            throw new ScaleException("Zerowa masa",ScaleException.ErrorKind.SCALE_IS_EMPTY);
                                        }
                                        break;
                                    } catch(NumberFormatException ex) {
                                    }

                                } else {
                                    // The one-second pause means six unstable frames take at least
                                    // six seconds before the call fails.
                                    Thread.sleep(1000);
                                    // Recorded so that a final failure reports
                                    // MEASUREMENT_NOT_FINISHED instead of COMMUNICATION_ERROR,
                                    // even if later attempts got no answer.
                                    notFinishedMeasure = true;
                                }
                            } else {
                                throw new ScaleException("Nieprawidłowy odczyt wagi (ujemna masa lub przepełnienie)", ScaleException.ErrorKind.OTHER);
                            }
                        }
                    }
                }
            }

            if (weight == null) {
                if (notFinishedMeasure) {
                    throw new ScaleException("Waga nie jest ustablilzowana", ScaleException.ErrorKind.MEASUREMENT_NOT_FINISHED);
                } else {
                    throw new ScaleException("Waga nie odpowiada lub odpowiada nieprawidłowo", ScaleException.ErrorKind.COMMUNICATION_ERROR);
                }
            }
            return weight;
        } catch(ScaleException | RuntimeException ex) {
            throw ex;
        } catch(InterruptedException ex) {
            throw new ScaleException("Błąd odczytu wagi", ex, ScaleException.ErrorKind.MEASUREMENT_NOT_FINISHED);
        } catch(Exception ex) {
            throw new ScaleException("Błąd odczytu wagi", ex, ScaleException.ErrorKind.COMMUNICATION_ERROR);
        }
    }

    @Override
    public void close() {
        if (port!=null && port.isActive()) port.close();
    }
}
