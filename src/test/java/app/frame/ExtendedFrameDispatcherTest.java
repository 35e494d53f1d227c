package app.frame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ecr.protocol.Channel2;
import ecr.protocol.EcrPacket;

/**
 * The long order record of the register protocol (ORDER_EX01), as TangoSerialPortProtocol parses a
 * received one and sends it back.
 */
public class ExtendedFrameDispatcherTest {

    @Test
    public void aReceivedRecordIsSentBackAsItCame() throws Exception {
        String text = "$#01;0;1;Name;Addr;12;Code;Note;5;P1;P2;P3;P4;";
        ExtendedFrameDispatcher dispatcher = new ExtendedFrameDispatcher(new EcrPacket(text, true));

        assertEquals(text, dispatcher.toMessage(Channel2.ChannelType.FTP_MANAGER).text());
    }
}
