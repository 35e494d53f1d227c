/*
 * Encodes a text sequence and 25 numeric values into one record. The output is fixed-width framed
 * text for SERIAL_PORT or semicolon-separated text for FTP_MANAGER, with an empty EcrPacket for
 * any other channel. The record is always ready, and the constructor checks the serial form
 * against length 512, declaring FiscalException. bearing, comment and note are always empty
 * strings, so they fill their slots with spaces.
 */
package app.settings;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class LongTelegram implements FiscalRecord {

    private final String typePrefix = "D";
    private final String variant = "o";
    private final String terminator = "#00";
    private final boolean enabled = true;
    private final int recordLength = 512;

    public final String sequence;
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
    public final double spread;
    public final double altitude;
    /**
     * This field is fixed to an empty string in the constructor and is printed in a 10-column
     * slot.
     */
    public final String bearing;
    public final double heading;
    public final double depth;
    public final String comment;
    public final String note;

    public LongTelegram(String sequence,
                        double accuracy, double rangeMin, double rangeMax,
                        double offset, double gain, double bias, double scale,
                        double limit, double threshold, double ceiling, double floor,
                        double interval, double timeout, double delay, double count,
                        double window, double period, double weight, double ratio, double margin,
                        double tolerance, double spread, double altitude, double heading, double depth)
            throws FiscalException {

        this.sequence = sequence;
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
        this.spread = spread;
        this.altitude = altitude;
        this.bearing = new String();
        this.heading = heading;
        this.depth = depth;
        this.comment = new String();
        this.note = new String();

        // This runs after all the assignments because toMessage reads every field.
        checkIntegrity();
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public EcrPacket toMessage(ChannelType channelType) {
        String text = "";
        if (channelType == ChannelType.SERIAL_PORT) {
            // Before framing, the text is 505 characters plus the length of the sequence. That is
            // 5 for the prefix, variant and terminator, then 11 numbers at 20 columns, four at 10,
            // three at 20, one at 10, four at 20, the 10-column bearing, two numbers at 20 and two
            // 20-column strings. The sequence has no width, so its length, like any number wider
            // than its field, changes the total and decides whether the check passes. The pieces
            // "%-10" and ".0f" are split across two literals but are joined at compile time into
            // one specifier.
            text = String.format("%s%s%s%s" +
                            "%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%20.0f%-10.0f%-10.0f%-10" +
                            ".0f%-10.0f%20.0f%20.0f%20.0f%-10.0f" +
                            "%20.0f%20.0f%20.0f%20.0f%10s%20.0f%20.0f" +
                            "%20s%20s",
                    typePrefix, variant, terminator, sequence, accuracy, rangeMin, rangeMax, offset,
                    gain, bias, scale, limit, threshold, ceiling, floor, interval,
                    timeout, delay, count, window, period, weight,
                    ratio, margin, tolerance, spread, altitude, bearing, heading,
                    depth, comment, note);
            return new EcrPacket(ByteUtil.buildFrame(text, enabled));
        } else if (channelType == ChannelType.FTP_MANAGER) {
            // Drops the type prefix and joins the variant and terminator with no separator. Here
            // too, the split "%" and ".0f;" literals form a single specifier.
            text = String.format("%s%s;%s;" +
                            "%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%.0f;%" +
                            ".0f;%.0f;%.0f;%.0f;%.0f;%.0f;" +
                            "%s;%.0f;%.0f;%s;%s;",
                    variant, terminator, sequence, accuracy, rangeMin, rangeMax, offset,
                    gain, bias, scale, limit, threshold, ceiling, floor, interval,
                    timeout, delay, count, window, period, weight,
                    ratio, margin, tolerance, spread, altitude, bearing, heading,
                    depth, comment, note);
            return new EcrPacket(text, enabled);
        }
        return new EcrPacket();
    }

    private void checkIntegrity() throws FiscalException {
        String line = toMessage(ChannelType.SERIAL_PORT).text();
        if (line.length() != recordLength) {
            throw new FiscalException(FiscalException.ErrorCode.EXCEPTION_0E, line);
        }
    }

}
