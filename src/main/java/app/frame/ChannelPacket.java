/*
 * Holds seven text fields of up to four characters for a channel record and converts them to and
 * from a serial frame or an FTP_MANAGER line. Values can be built directly, in which case the
 * constructor formats itself once to reject fields wider than four characters. They can also be
 * parsed from an incoming EcrPacket according to its transport. Neither path parses numbers, so
 * every field stays a string.
 */
package app.frame;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import ecr.protocol.FiscalException;
import ecr.protocol.FiscalException.ErrorCode;
import fiscal4.FiscalRecord;
import of.ByteUtil;

public class ChannelPacket implements FiscalRecord {
    
    private final String recordType = "D";
    private final String recordSubtype = "0";  // 0
    private final boolean valid = true;
    
    /**
     * Two type letters plus seven four-wide fields make a 30-character payload, and the framed
     * text is 6 longer.
     */
    private final int expectedLength = 36;
    
    // Поля
    public final String channel;
    public final String base1;
    public final String base2;
    public final String comm;
    public final String voice;
    public final String data;
    public final String conn;
    
    /**
     * Each argument must fit in four characters under %4s padding. For example, "12345" yields a
     * 37-character frame and the constructor throws. A null argument formats as the four letters
     * null and passes the check.
     */
    public ChannelPacket(String channel, String base1, String base2, String comm, String voice, String data, String conn) throws FiscalException {
        this.channel = channel;
        this.base1 = base1;
        this.base2 = base2;
        this.comm = comm;
        this.voice = voice;
        this.data = data;
        this.conn = conn;
        
        // Проверка длины
        String check = this.toMessage(ChannelType.SERIAL_PORT).text();
        // Unlike the parsing constructor, this exception carries the formatted frame rather than
        // any input text.
        if (check.length() != this.expectedLength) {
            // Исключение об ошибке
            throw new FiscalException(ErrorCode.EXCEPTION_0E,check);
        }
        
    }
    
    public ChannelPacket(EcrPacket packet) throws FiscalException {
        String raw = packet.text();
        try {
            if (packet.getTransport() == ChannelType.SERIAL_PORT) {
                // There is no tag here, so fields begin at raw index 3: one leading character,
                // then D and 0. This is payload index 2 plus one.
                channel = raw.substring(3, 7).trim();
                base1 = raw.substring(7, 11).trim();
                base2 = raw.substring(11, 15).trim();
                comm = raw.substring(15, 19).trim();
                voice = raw.substring(19, 23).trim();
                data = raw.substring(23, 27).trim();
                conn = raw.substring(27, 31).trim();
                
                String check = this.toMessage(ChannelType.SERIAL_PORT).text();
                if (check.length() != this.expectedLength) {
                    throw new FiscalException(ErrorCode.EXCEPTION_13, raw);
                }
            } else if (packet.getTransport() == ChannelType.FTP_MANAGER) {
                // The FTP line starts with the subtype 0, so parts[0] is skipped and channel is
                // parts[1].
                String[] parts = raw.split(";", -1);
                channel = parts[1].trim();
                base1 = parts[2].trim();
                base2 = parts[3].trim();
                comm = parts[4].trim();
                voice = parts[5].trim();
                data = parts[6].trim();
                conn = parts[7].trim();
                
            } else {
                throw new FiscalException(ErrorCode.EXCEPTION_0E);
            }
        } catch (Exception e) {
            // Index errors from short input and the length failure above both end as EXCEPTION_0E
            // with the raw text.
            throw new FiscalException(ErrorCode.EXCEPTION_0E, raw);
        }
    }

    @Override
    public boolean isReady() {
        // Every channel record reports ready.
        return true;
    }

    @Override
    public EcrPacket toMessage(ChannelType type) {
        if (type == ChannelType.SERIAL_PORT) {
            String payload = String.format(
                "%s%s%4s%4s%4s%4s%4s%4s%4s",
                this.recordType,
                this.recordSubtype,
                channel,
                base1,
                base2,
                comm,
                voice,
                data,
                conn
            );
            return new EcrPacket(ByteUtil.buildFrame(payload, true));
        } else if (type == ChannelType.FTP_MANAGER) {
            String payload = String.format(
                "%s;%s;%s;%s;%s;%s;%s;%s;",
                this.recordSubtype,
                channel,
                base1,
                base2,
                comm,
                voice,
                data,
                conn
            );
            // The FTP form omits the D record type and leads with the subtype.
            return new EcrPacket(payload, true);
        }
        return new EcrPacket();
    }
}
