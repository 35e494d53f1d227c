/*
 * Holds one address record and converts it between two wire forms: a fixed-width serial frame and
 * a semicolon-separated line for the FTP transport. The packet constructor picks the layout from
 * the packet's transport, slices or splits the text into trimmed fields, and for serial input
 * rebuilds the frame with toMessage to check its length against 103. toMessage writes the same
 * fields back out in the layout asked for. The note field is never read from input and goes out as
 * blank padding.
 */
package app.frame;

import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_0E;
import static ecr.protocol.FiscalException.ErrorCode.EXCEPTION_13;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class AddressRecord implements FiscalRecord {

    private final String prefix = "D";
    private final String kind = "A";
    private final String tag = "#03";

    /**
     * Passed to buildFrame and to the FTP packet, and returned by isReady; as a constant it makes
     * this record report ready in every case.
     */
    private final boolean enabled = true;   // always true

    /**
     * The serial payload is 5 header characters plus 4 × 15 plus 32, which is 97, so the check
     * passes only when buildFrame yields 6 characters beyond the payload.
     */
    private final int recordLength = 103;

    public final String addressLine1;   // 15 char
    public final String addressLine2;   // 15 char
    public final String city;           // 15 char
    public final String postalCode;     // 15 char
    public final String addressNote;    // 32 char

    public AddressRecord(EcrPacket packet) throws FiscalException {

        String frame = packet.text();

        try {

            Channel2.ChannelType type = packet.getTransport();

            if (type == Channel2.ChannelType.SERIAL_PORT) {

                // Offsets skip the first six characters, which come before the first address part;
                // each part is a 15-character slice (6..21, 21..36, 36..51, 51..66), and trim
                // removes the padding that toMessage adds.
                this.addressLine1 = frame.substring(6, 21).trim();
                this.addressLine2 = frame.substring(21, 36).trim();
                this.city = frame.substring(36, 51).trim();

                this.postalCode = frame.substring(51, 66).trim();
                this.addressNote = new String(); // always empty

                // Validate that the rebuilt frame has the expected length
                String rebuilt = toMessage(Channel2.ChannelType.SERIAL_PORT).text();

                // Trimmed 15-character slices are at most 15 long and the note is empty, so the
                // rebuilt payload is always 97 characters; the result here depends on the width
                // buildFrame produces.
                if (rebuilt.length() != this.recordLength) {
                    throw new FiscalException(EXCEPTION_13, frame);
                }

            } else if (packet.getTransport() == Channel2.ChannelType.FTP_MANAGER) {

                // The -1 limit keeps empty fields, so an empty city still sits at index 3; index 0
                // holds the kind and tag, such as "A#03".
                String[] fields = frame.split(";", -1);

                this.addressLine1 = fields[1].trim();   // header from field zero
                this.addressLine2 = fields[2].trim();
                this.city = fields[3].trim();

                this.postalCode = fields[4].trim();
                this.addressNote = new String(); // always empty

            } else {
                // A transport other than the two handled has no layout to read.
                throw new FiscalException(EXCEPTION_0E);
            }

        } catch (Exception e) {
            // Any failure above, such as a frame too short for substring or too few fields for the
            // array index, is reported as EXCEPTION_0E carrying the raw frame text.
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

            // The address parts are left-aligned and padded with spaces to 15 characters each,
            // so shorter text keeps the frame at its full width.
            String payload = String.format("%s%s%s%-15s%-15s%-15s%-15s%32s",
                this.prefix,
                this.kind,
                this.tag,

                this.addressLine1,
                this.addressLine2,
                this.city,

                this.postalCode,
                this.addressNote
            );

            // The payload and the enabled flag both go to buildFrame, and the bytes it returns
            // become the packet.
            byte[] frameText = ByteUtil.buildFrame(payload, this.enabled);
            return new EcrPacket(frameText);

        } else if (type == Channel2.ChannelType.FTP_MANAGER) {

            // The FTP line has no "D" prefix and no padding: the fields follow the kind and tag,
            // separated by semicolons, and a trailing semicolon ends the line; the empty note
            // still leaves an empty field.
            String frameText = String.format("%s%s;%s;%s;%s;%s;%s;",
                this.kind,
                this.tag,

                this.addressLine1,
                this.addressLine2,
                this.city,

                this.postalCode,
                this.addressNote
            );

            return new EcrPacket(frameText, this.enabled);
        }

        // Any other transport gets an empty packet rather than an exception.
        return new EcrPacket();
    }
}
