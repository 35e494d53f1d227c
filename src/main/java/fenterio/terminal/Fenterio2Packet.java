/*
 * Builds and reads binary terminal frames. buildPacket writes a 4-byte little-endian length of the
 * TLV data, the fixed bytes 0x00 0x02, a 2-byte low-first request id, then the encoded blocks.
 * parse reads the length from bytes 0-3, a request id from bytes 4-5, a status from bytes 6-7 and
 * splits the rest into TlvBlocks. getStatus and the item getters are meaningful only after a
 * successful parse.
 */
package fenterio.terminal;

import java.math.BigInteger;
import java.util.ArrayList;

import app.tlv.CardPaymentException;
import fiscal.text.StringUtils;

public class Fenterio2Packet {
    private int packetLength;
    private int requestId;
    private int status;
    private TlvBlock[] items;

    Fenterio2Packet() {
    }

    static byte[] buildPacket(String requestId, TlvBlock... blocks) {
        byte[] header = new byte[]{(byte) 0x00, (byte) 0x02};
        // The id is hex text: "1A2B" gives 0x1A2B and rid {0x2B, 0x1A}; only the low 16 bits are
        // kept, and non-hex text throws NumberFormatException.
        int i = (int) Long.parseLong(requestId, 16);

        byte[] rid = new byte[2];
        rid[0] = (byte) ((i >> 0) & 0xFF);
        rid[1] = (byte) ((i >> 8) & 0xFF);

        byte[][] encoded = new byte[blocks.length][];
        for (int a = 0; a < blocks.length; ++a) {
            encoded[a] = blocks[a].encode();
        }

        byte[] data = StringUtils.concat(encoded);
        int dataLength = data.length;
        byte[] packetLength = new byte[4];
        // Example: 300 data bytes (0x12C) give the length bytes {0x2C, 0x01, 0x00, 0x00}; the
        // length excludes the 8 leading bytes.
        packetLength[0] = (byte) ((dataLength >> 0) & 0xFF);
        packetLength[1] = (byte) ((dataLength >> 8) & 0xFF);
        packetLength[2] = (byte) ((dataLength >> 16) & 0xFF);
        packetLength[3] = (byte) ((dataLength >> 24) & 0xFF);

        return StringUtils.concat(packetLength, header, rid, data);
    }

    public int getStatus() {
        return status;
    }

    public TlvBlock getItemByType(int tagValue) {
        // Returns the first block with a matching tag, or null when none matches.
        for (TlvBlock item : items) {
            if (item.getTagValue() == tagValue)
                return item;
        }

        return null;
    }

    public TlvBlock[] getItems() {
        return items;
    }

    void parse(byte[] bytes) throws CardPaymentException {
        if (bytes.length < 8)
            throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Packet.Nieprawidlowa_dlugosc_odebranego_pakietu"));

        try {
            // The length field is little-endian; reverse it before reading it as hex
            byte[] lengthData = new byte[4];
            lengthData[0] = bytes[3];
            lengthData[1] = bytes[2];
            lengthData[2] = bytes[1];
            lengthData[3] = bytes[0];

            this.packetLength = Integer.parseInt(StringUtils.toHex(lengthData), 16) + 8;
            // BigInteger reads these two bytes big-endian and signed: {0x2B, 0x1A} gives 0x2B1A,
            // {0xFF, 0xFF} gives -1.
            this.requestId = new BigInteger(StringUtils.subArray(bytes, 4, 2)).intValue();
            // Status is unsigned little-endian: bytes 0x01, 0x02 give 1 + 2 * 256 = 513.
            this.status = (bytes[6] & 0xFF) + ((bytes[7] & 0xFF) * 256);

            ArrayList<TlvBlock> list = new ArrayList<TlvBlock>();
            byte[] blockData = StringUtils.subArray(bytes, 8, bytes.length - 8);

            int pos = 0;
            // Blocks lie back to back; any block parse error is caught below and rethrown as
            // CardPaymentException with the cause. An 8-byte packet yields an empty item array.
            while (pos < blockData.length) {
                TlvBlock block = new TlvBlock();
                block.parse(blockData, pos);
                list.add(block);
                pos += block.blockSize();
            }

            this.items = list.toArray(new TlvBlock[list.size()]);
        } catch (Exception e) {
            throw new CardPaymentException(Fenterio2Messages.getInstance().getText("TFenterio2Packet.Blad_parsowania_pakietu"), e);
        }
    }
}
