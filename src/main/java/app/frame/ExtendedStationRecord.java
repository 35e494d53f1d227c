/*
 * Holds a station record of fourteen fields and moves it between a 138-character serial frame and
 * a semicolon-separated FTP line. It can be built from values, where the constructor encodes a
 * serial frame at once and rejects values whose frame is not 138 characters long, or from a
 * packet, where fields are sliced or split by transport and serial input is re-encoded for the
 * same check. Numeric fields that fail to parse fall back to -1 for integers and 0 for decimals.
 * toMessage is the one encoder used both for output and for these checks.
 */
package app.frame;

import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_0E;
import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_13;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import java.util.BitSet;
import of.ByteUtil;

public class ExtendedStationRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "I";
    private final String tag = "#00";

    /**
     * The payload is 132 characters: a 5-character header, then widths 1, 18, 5, 40, 10, 1, 1, 4,
     * 2, 2, 18, 2, 20 and 3; buildFrame must add 6 to reach 138.
     */
    private final int recordLength = 138;

    public final int slot;          // 01 one digit
    public final String label;      // 18 char
    public final String zone;       // 05 integer
    public final String note;       // 40 char
    public final double amount;     // 10 double

    public final String grade;      // 01 char
    public final int status;        // 01 digit
    public final BitSet flags;      // 04 HEX
    public final int count;         // 02 digit
    public final int interval;      // 02 digit

    public final String serial;     // 18 char
    public final int rank;          // 02 integer
    public final double ratio;      // 20 double
    public final int level;         // 03 integer

    private final boolean enabled;

    /**
     * Values are stored as given, and the same BitSet object passed in is kept for flags.
     */
    public ExtendedStationRecord(int slot, String label, String zone, String note,
                                  double amount, String grade, int status, BitSet flags,
                                    int count, int interval, String serial, int rank,
                                    double ratio, int level, boolean enabled) throws FiscalException {
        this.slot = slot;
        this.label = label;
        this.zone = zone;
        this.note = note;
        this.amount = amount;
        this.grade = grade;
        this.status = status;
        this.flags = flags;
        this.count = count;
        this.interval = interval;
        this.serial = serial;
        this.rank = rank;
        this.ratio = ratio;
        this.level = level;
        this.enabled = enabled;

        // The check runs after every field is set because toMessage reads them all; a label over
        // 18 characters or a level above 999 widens the frame and throws EXCEPTION_0E.
        String frame = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

        if (frame.length() != this.recordLength) {
            throw new FiscalException(EXCEPTION_0E, frame);
        }
    }

    public ExtendedStationRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // Each slice ends where the next begins and matches a width in toMessage's format,
                // so changing one width shifts every later offset both here and in the format
                // string.
                this.slot = ByteUtil.parseIntOr(frame.substring(6, 7).trim(), -1);
                this.label = frame.substring(7, 25).trim();
                this.zone = frame.substring(25, 30).trim();
                this.note = frame.substring(30, 70).trim();
                // The amount is written with %10.0f, so the slice holds a whole number; a blank or
                // unparseable value becomes 0.
                this.amount = ByteUtil.parseDoubleOr(frame.substring(70, 80).trim(), 0);

                this.grade = frame.substring(80, 81).trim();
                this.status = ByteUtil.parseIntOr(frame.substring(81, 82).trim(), -1);
                // The 4-character flag field is trimmed before conversion, so any leading spaces
                // from padding are dropped.
                this.flags = ByteUtil.hexToBitSet(frame.substring(82, 86).trim());
                this.count = ByteUtil.parseIntOr(frame.substring(86, 88).trim(), -1);
                this.interval = ByteUtil.parseIntOr(frame.substring(88, 90).trim(), -1);

                this.serial = frame.substring(90, 108).trim();
                this.rank = ByteUtil.parseIntOr(frame.substring(108, 110).trim(), -1);
                this.ratio = ByteUtil.parseDoubleOr(frame.substring(110, 130).trim(), 0);
                this.level = ByteUtil.parseIntOr(frame.substring(130, 133).trim(), -1);

                this.enabled = packet.isComplete();

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // This split has no limit, so Java drops trailing empty strings; if the last
                // fields are empty the array is shorter than 15 and reading fields[14] fails,
                // ending in EXCEPTION_0E.
                String[] fields = frame.split(";");

                this.slot = ByteUtil.parseIntOr(fields[1].trim(), -1);
                this.label = fields[2].trim();
                this.zone = fields[3].trim();
                this.note = fields[4].trim();
                this.amount = ByteUtil.parseDoubleOr(fields[5].trim(), 0.0);

                this.grade = fields[6].trim();
                this.status = ByteUtil.parseIntOr(fields[7].trim(), -1);
                this.flags = ByteUtil.hexToBitSet(fields[8].trim());
                this.count = ByteUtil.parseIntOr(fields[9].trim(), -1);
                this.interval = ByteUtil.parseIntOr(fields[10].trim(), -1);

                this.serial = fields[11].trim();
                this.rank = ByteUtil.parseIntOr(fields[12].trim(), -1);
                this.ratio = ByteUtil.parseDoubleOr(fields[13].trim(), 0.0);
                this.level = ByteUtil.parseIntOr(fields[14].trim(), -1);

                // For FTP input, as for serial, readiness comes from the packet rather than from
                // the fields.
                this.enabled = packet.isComplete();

            } else {
                throw new FiscalException(EXCEPTION_0E);
            }

        } catch (Exception e) {
            throw new FiscalException(EXCEPTION_0E, frame);
        }
    }

    @Override
    public boolean isReady() {
        return this.enabled;
    }

    @Override
    public EcrPacket toMessage(Channel2.ChannelType type) {

        if (type == Channel2.ChannelType.SERIAL_PORT) {

            // Widths must match the slices in the packet constructor. The two %.0f fields round
            // away the fraction, so an amount of 12.5 is written as "13" padded to 10. The zone is
            // padded by %5s and every space then becomes '0', so "42" turns into "00042". The
            // label is left-aligned while the serial is right-aligned, and count, interval and
            // rank are zero-padded, so 7 becomes "07".
            String payload = String.format("%s%s%s%1d%s%s%-40s%10.0f%1s%1d%4s%02d%02d%18s%02d%20.0f%3d",
                this.prefix,
                this.kind,
                this.tag,

                this.slot,
                String.format("%1$-18s", this.label),
                String.format("%5s", this.zone).replace(' ', '0'),
                this.note,
                this.amount,

                this.grade,
                this.status,
                ByteUtil.padLeft(ByteUtil.bitSetToHex(this.flags), 4),
                this.count,
                this.interval,

                this.serial,
                this.rank,
                this.ratio,
                this.level
            );

            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // FTP output uses unpadded %d and %.0f, so decimals are rounded here too, while the
            // flags keep a 4-character width through padLeft and %4s.
            String frameText = String.format("%s%s;%d;%s;%s;%s;%.0f;%s;%d;%4s;%d;%d;%s;%d;%.0f;%d;",
                this.kind,
                this.tag,

                this.slot,
                this.label,
                this.zone,
                this.note,
                this.amount,

                this.grade,
                this.status,
                ByteUtil.padLeft(ByteUtil.bitSetToHex(this.flags), 4),
                this.count,
                this.interval,

                this.serial,
                this.rank,
                this.ratio,
                this.level
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport gets an empty packet.
        return new EcrPacket();
    }
}
