/*
 * Encodes a sequence number, a station string and 25 numeric values into one record. The output is
 * fixed-width framed text for SERIAL_PORT or semicolon-separated text for FTP_MANAGER; other
 * channels get an empty EcrPacket. The constructor stores the values, sets remark, comment and
 * note to empty strings, and checks that the serial form has length 514. If it does not, a
 * FiscalException is thrown through @SneakyThrows without being declared. Readiness follows the
 * active flag, which is also passed into every packet built.
 */
package app.settings;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;
import lombok.SneakyThrows;

public class ExtendedTelegram implements FiscalRecord {

    private final String typePrefix = "D";
    private final String variant = "n";
    private final String terminator = "#00";
    private final int recordLength = 514;

    public final int sequence;
    public final String station;
    public final double accuracy;
    public final double rangeMin;
    public final double rangeMax;
    public final double offset;
    public final double gain;
    public final double bias;
    public final double scale;
    public final double limit;
    public final double threshold;
    public final double ceiling;
    public final double floor;
    public final double interval;
    public final double timeout;
    public final double delay;
    public final double count;
    public final double window;
    public final double period;
    public final double weight;
    public final double ratio;
    public final double margin;
    public final double tolerance;
    public final double altitude;
    public final double bearing;
    public final String remark;
    public final double depth;
    public final double elevation;
    public final String comment;
    public final String note;
    /**
     * This is the only field that changes after construction. setActive changes later isReady and
     * toMessage results, but the length check is not run again.
     */
    private boolean active;

    @SneakyThrows
    public ExtendedTelegram(int sequence, String station,
                            double accuracy, double rangeMin, double rangeMax,
                            double offset, double gain, double bias, double scale,
                            double limit, double threshold,
                            double ceiling, double floor, double interval,
                            double timeout, double delay, double count,
                            double window, double period,
                            double weight, double ratio, double margin,
                            double tolerance, double altitude, double bearing,
                            double depth, double elevation, boolean active) {

        this.sequence = sequence;
        this.station = station;
        this.accuracy = accuracy;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.offset = offset;
        this.gain = gain;
        this.bias = bias;
        this.scale = scale;
        this.limit = limit;
        this.threshold = threshold;
        this.ceiling = ceiling;
        this.floor = floor;
        this.interval = interval;
        this.timeout = timeout;
        this.delay = delay;
        this.count = count;
        this.window = window;
        this.period = period;
        this.weight = weight;
        this.ratio = ratio;
        this.margin = margin;
        this.tolerance = tolerance;
        this.altitude = altitude;
        this.bearing = bearing;
        // remark, comment and note are always empty. In the serial form their slots are therefore
        // all spaces: 10 for remark and 20 each for the other two.
        this.remark = new String();
        this.depth = depth;
        this.elevation = elevation;
        this.comment = new String();
        this.note = new String();
        this.active = active;

        // This must run after all the assignments, because it formats every field.
        checkIntegrity();
    }

    @Override
    public boolean isReady() {
        return active;
    }

    @Override
    public EcrPacket toMessage(ChannelType channelType) {
        String text = "";
        if (channelType == ChannelType.SERIAL_PORT) {
            // Without the station, the widths add up to 507 characters. That is 7 for the prefix,
            // variant, terminator and a two-digit sequence, 450 for the 25 numbers at 20 or 10
            // columns, and 50 for the three string slots. The station has no width, so its length
            // changes the total, as does any number that overflows its field or a sequence of 100
            // or more. %.0f rounds to a whole number, so 12.6 prints as 13.
            text = String.format(
                    "%s%s%s%2d%s" +
                            "%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f" +
                            "%-10.0f%-10.0f%-10.0f%-10.0f%20.0f%20.0f%20.0f%-10.0f" +
                            "%20.0f%20.0f%20.0f%20.0f%10s%20.0f%20.0f" +
                            "%20s%20s",
                    typePrefix, variant, terminator,
                    sequence, station, accuracy, rangeMin, rangeMax, offset, gain, bias,
                    scale, limit, threshold, ceiling, floor, interval,
                    timeout, delay, count, window, period, weight,
                    ratio, margin, tolerance, altitude, bearing, remark, depth,
                    elevation, comment, note);
            return new EcrPacket(ByteUtil.buildFrame(text, active));
        } else if (channelType == ChannelType.FTP_MANAGER) {
            // The FTP form drops the type prefix and writes the variant and terminator with no
            // separator between them. Each value is printed unpadded and followed by a semicolon.
            text = String.format(
                    "%s%s;%d;%s;" +
                            "%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;" +
                            "%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;" +
                            "%.0f;%.0f;%.0f;%s;%.0f;%.0f;%s;%s;",
                    variant, terminator,
                    sequence, station, accuracy, rangeMin, rangeMax, offset, gain, bias,
                    scale, limit, threshold, ceiling, floor, interval,
                    timeout, delay, count, window, period, weight,
                    ratio, margin, tolerance, altitude, bearing, remark,
                    depth, elevation, comment, note);
            return new EcrPacket(text, active);
        }
        return new EcrPacket();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private void checkIntegrity() throws FiscalException {
        String line = toMessage(ChannelType.SERIAL_PORT).text();
        if (line.length() != recordLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, line);
        }
    }

}
