/*
 * Encodes a named unit, with a label and four numeric values, as framed fixed-width text for
 * SERIAL_PORT or semicolon-separated text for FTP_MANAGER, with an empty EcrPacket for other
 * channels. The constructor checks the serial form against length 99 and throws FiscalException on
 * a mismatch. Readiness and the packet flag both follow the enabled value given at construction.
 */
package app.settings;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class UnitTelegram implements FiscalRecord {

    private final String typePrefix = "D";
    private final String variant = "U";
    private final int recordLength = 99;

    public final String name;
    public final String label;
    public final double northing;
    public final double easting;
    public final double altitude;
    public final double heading;
    private boolean enabled;

    public UnitTelegram(String name, String label, double northing, double easting,
                        double altitude, double heading, boolean enabled) throws FiscalException {

        this.name = name;
        this.label = label;
        this.northing = northing;
        this.easting = easting;
        this.altitude = altitude;
        this.heading = heading;
        this.enabled = enabled;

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
            // The unframed widths add up to 93. That is 2 for the prefix and variant, name
            // left-aligned and label right-aligned in 18 columns each, then numbers rounded to
            // whole values in 20, 20, 10 and 5 columns. Any longer string or wider number grows
            // the text and fails the check; for example, a heading of 123456 needs 6 columns
            // instead of 5.
            text = String.format("%s%s%-18s%18s%20.0f%20.0f%10.0f%5.0f",
                    typePrefix, variant, name, label, northing, easting, altitude, heading);
            return new EcrPacket(ByteUtil.buildFrame(text, enabled));
        } else if (channelType == ChannelType.FTP_MANAGER) {
            // The FTP form omits the type prefix and prints the numbers unpadded.
            text = String.format("%s;%s;%s;%.0f;%.0f;%.0f;%.0f;",
                    variant, name, label, northing, easting, altitude, heading);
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
