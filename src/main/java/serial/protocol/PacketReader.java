/*
 * Turns bytes from a serial port into EcrPacket frames and writes packets back, logging both
 * directions. readPacket takes the first byte and picks a shape: byte 2 opens a frame that runs to
 * one of several end bytes, where 3 or 23 are followed by four checksum characters; byte 27 opens
 * a frame closed by a second 27 plus one more byte; any other byte is a one-byte frame. A
 * checksummed frame that fails the check is answered with byte 21, and failures yield the shared
 * empty packet rather than an exception.
 */
package serial.protocol;

import comm.CommException;
import comm.CommPort;
import of.ByteUtil;
import ecr.protocol.EcrPacket;
import ecr.protocol.PrinterException;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

public class PacketReader {
    private AppLogger logger = null;
    private CommPort port = null;
    private byte[] buffer;
    private byte lastByte;
    private ArrayList<Byte> frame = new ArrayList();
    private EcrPacket emptyPacket = new EcrPacket();
    private TimeoutException timeoutError = new TimeoutException("Urządzenie nie odpowiada.");
    private CommException noResponseError = new CommException("Urządzenie nie odpowiada.");
    private CommException notOpenError = new CommException("Próba odczytu danych z nieotwartego portu.");

    PacketReader(CommPort portIn, AppLogger traceLogger) {
        this.logger = traceLogger;
        this.port = portIn;
        // Set before any read, so a get or read that receives nothing returns with a zero read
        // count, which readByte and readBytes turn into the prebuilt exceptions.
        portIn.setTimeout(100);
    }

    private byte readByte() throws TimeoutException, CommException {
        if (!this.port.isActive()) {
            throw this.notOpenError;
        } else {
            this.lastByte = this.port.get();
            if (this.port.getLastReadCount() == 0) {
                throw this.timeoutError;
            } else {
                return this.lastByte;
            }
        }
    }

    private byte[] readBytes(int count) throws CommException {
        if (!this.port.isActive()) {
            throw this.notOpenError;
        } else {
            this.buffer = this.port.read(count);
            if (this.port.getLastReadCount() == 0) {
                throw this.noResponseError;
            } else {
                return this.buffer;
            }
        }
    }

    public void close() {
        this.port.close();
    }

    /**
     * Never throws: the catch of Throwable turns timeouts, port errors and malformed frames into
     * the same emptyPacket instance, so a silent line gives an empty packet on every call and the
     * caller just polls again.
     */
    public EcrPacket readPacket() {
        boolean complete;
        try {
            complete = false;
            this.frame.clear();

            byte b = this.readByte();
            this.frame.add(b);
            // Only the listed end bytes close this frame; any other byte is kept and reading goes
            // on until an end byte or a timeout.
            if (b == 2) {
                do {
                    b = this.readByte();
                    this.frame.add(b);
                    if (b == 5) {
                        complete = true;
                    } else if (b == 6) {
                        complete = true;
                    } else if (b == 21) {
                        complete = true;
                    } else if (b == 4) {
                        complete = true;
                    } else if (b == 9) {
                        complete = true;
                    } else if (b == 3 || b == 23) {
                        byte[] crc;
                        try {
                            crc = this.readBytes(4);
                        } catch (CommException ex) {
                            crc = new byte[]{21};
                            logger.log(Level.FINEST, ByteUtil.describeFrame(crc, true));
                            this.port.write(crc, true);
                            crc = null;
                        }

                        int crcLength = crc.length;

                        for (int idx = 0; idx < crcLength; ++idx) {
                            byte ch = crc[idx];
                            this.frame.add(ch);
                        }

                        complete = true;
                    }
                } while (!complete);
            } else if (b == 27) {
                // No checksum follows this shape: the frame ends at the second 27 plus exactly one
                // following byte.
                do {
                    b = this.readByte();
                    this.frame.add(b);
                    if (b == 27) {
                        b = this.readByte();
                        this.frame.add(b);
                        complete = true;
                    }
                } while (!complete);
            }


            byte[] rows = new byte[this.frame.size()];

            for(int i = 0; i < rows.length; ++i) {
                rows[i] = this.frame.get(i);
            }

            logger.log(Level.FINEST, ByteUtil.describeFrame(rows, false));

            // The frame ends with four hex characters of the payload checksum; a mismatch is answered with NAK (21)
            String crc;
            // Skipped for one-byte frames and frames opened by 27. The summed range starts after
            // the first byte and ends at index rows.length - 5, leaving out the terminator and
            // checksum. Example: a checksum of 0x1A2B formats as "1A2B" and the last four frame
            // bytes must read as those characters; a value above 0xFFFF gives more digits and only
            // the last four are compared.
            if (rows.length > 1 && rows[0] != 27) {
                crc = String.format("%04X", ByteUtil.checksum(ByteUtil.copyRange(rows, 1, rows.length - 5)));
                if (!crc.substring(crc.length() - 4, crc.length()).equals(new String(ByteUtil.copyRange(rows, rows.length - 4, rows.length)))) {
                    byte[] nak = new byte[] { 21 };
                    this.logger.log(Level.FINEST, ByteUtil.describeFrame(nak, true));
                    this.port.write(nak, true);
                    return this.emptyPacket;
                }
            }

            // A lone zero byte counts as no data and maps to the empty packet.
            if (rows.length == 1 && rows[0] == 0) {
                return this.emptyPacket;
            } else {
                return new EcrPacket(rows);

            }
        } catch (Throwable ex) {
            return this.emptyPacket;
        }
    }

    /**
     * Port failures surface as PrinterException with the CommException as cause; the engine's
     * communication loop answers those with reset.
     */
    public void writePacket(EcrPacket p) throws PrinterException {
        try {
            logger.log(Level.FINEST, ByteUtil.describeFrame(p.getData(), true));
            port.write(p.getData(), true);
        } catch (CommException ex) {
            throw new PrinterException("Błąd podczas wysyłania pakietu", ex);
        }
    }
}
