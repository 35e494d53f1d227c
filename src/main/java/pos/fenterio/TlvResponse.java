/*
 * Parses a received frame into its two-byte operation code and a list of TLV fields, which callers
 * then look up by tag.
 */
package pos.fenterio;

import app.tlv.CardPaymentException;
import tlv.Tlv;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

class TlvResponse {
    final Tlv[] fields;

    final int code; // kod operacji z terminala

    TlvResponse(byte[] packet) {
        List<Tlv> fields = new ArrayList<Tlv>();

        // The code is big-endian at offsets 4 and 5, so bytes 0x90 0x06 give 0x9006.
        this.code = (packet[5] & 0xff) + ((packet[4] & 0xff) * 256);

        // odczytaj pola TLV
        byte[] buf = StringUtils.subArray(packet, 6, packet.length - 8);
        // Each step advances by the length of the bytes getValue returns for the parsed field.
        for (int offset = 0; offset < buf.length;) {
            Tlv tlv = Tlv.parse(buf, offset);
            fields.add(tlv);
            offset += tlv.getValue().length;
        }

        this.fields = fields.toArray(new Tlv[fields.size()]);
    }

    /**
     * Returns the first field with the tag; a missing tag throws CardPaymentException.
     */
    Tlv findField(int tag) throws CardPaymentException {
        for (Tlv tlv : this.fields)
            if (tlv.getTag() == tag)
                return tlv;

        throw new CardPaymentException("Nie znaleziono pola (TAG-u) w otrzymanej odpowiedzi terminala."); //$NON-NLS-1$
    }
}
