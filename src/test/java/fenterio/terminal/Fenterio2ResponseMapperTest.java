/*
 * Builds a terminal answer byte by byte, parses it with Fenterio2Packet and applies it to a
 * Fenterio2ResponseMapper made for a 25.00 sale, then reads the slip data back. The tag helper
 * appends blocks to a shared buffer, and answer frames whatever blocks have been added so far.
 * Each test must therefore add all its tags before calling answer.
 */
package fenterio.terminal;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.terminal4.FrobTerminalTest;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;

/**
 * The Smartlink terminal's answer to a card sale (status 0x0501), as the driver parses it
 * (Fenterio2Packet) and maps it onto the card slip data (Fenterio2ResponseMapper).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Fenterio2ResponseMapperTest {

    /**
     * Holds the tag blocks in the order they were added. JUnit makes a new instance for each test,
     * so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();

    /**
     * Writes the four bytes lowest first; for example, 0x0501 becomes 01 05 00 00.
     */
    private static void littleEndian(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++)
            out.write((value >> (8 * i)) & 0xFF);
    }

    /**
     * Each block is the tag, the value's byte length, then the ASCII value; "2500" is written with
     * a length of 4.
     */
    private void tag(int tag, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        littleEndian(blocks, tag);
        littleEndian(blocks, bytes.length);
        blocks.write(bytes, 0, bytes.length);
    }

    private Fenterio2Packet answer(int status) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // The frame is the blocks' total length in four little-endian bytes, two fixed bytes, the
        // status low byte first, then the blocks; status 0x0501 goes out as 01 05.
        littleEndian(frame, blocks.size());
        frame.write(0x00);
        frame.write(0x02);
        frame.write(status & 0xFF);
        frame.write((status >> 8) & 0xFF);
        frame.write(blocks.toByteArray());
        Fenterio2Packet packet = new Fenterio2Packet();
        packet.parse(frame.toByteArray());
        return packet;
    }

    private static Fenterio2ResponseMapper mapper() {
        return new Fenterio2ResponseMapper(FrobTerminalTest.request(TransactionContext.OperationType.CPD_Sale, "25.00"));
    }

    @Test
    public void approvedSaleAnswerFillsTheSlipData() throws Exception {
        tag(0x00020000, "42");
        tag(0x00010002, "123456");
        tag(0x00010008, "87654321");
        tag(0x00020012, "4111111111111111");
        tag(0x00020017, "985");
        tag(0x00020025, "7");
        tag(0x0002002B, "2500");
        Fenterio2Packet packet = answer(0x0501);
        // 0x0501 is 5 * 256 + 1 = 1281.
        assertEquals(1281, packet.getStatus());

        Fenterio2ResponseMapper mapper = mapper();
        mapper.applyPacket(packet);
        PaymentTerminal.TransactionData slip = mapper.getReceipt();

        assertEquals("123456", slip.getDescription());
        assertEquals("87654321", slip.getTerminalId());
        // The card number comes back masked down to its last four digits.
        assertEquals("************1111", slip.getCardNumberMasked());
        assertEquals("PLN", slip.getCurrencyName());
        assertEquals(7, slip.getStatusCode());
        assertEquals("25.00", slip.getDccAmount().format("0.00"));
        assertEquals("Fenterio", slip.getProcessorName());
    }

    @Test
    public void unreadableTagIsSkippedAndTheRestStillApplies() throws Exception {
        // "x7" cannot be read as a number. The terminal id tag after it must still apply, and the
        // status code must keep the value it had before the packet.
        tag(0x00020025, "x7");
        tag(0x00010008, "87654321");
        Fenterio2ResponseMapper mapper = mapper();
        int batchBefore = mapper.getReceipt().getStatusCode();
        mapper.applyPacket(answer(0x0501));

        assertEquals("87654321", mapper.getReceipt().getTerminalId());
        assertEquals(batchBefore, mapper.getReceipt().getStatusCode());
    }
}
