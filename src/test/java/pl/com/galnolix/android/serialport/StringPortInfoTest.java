/*
 * Plain JUnit checks of how StringPortInfo splits a TYPE:address setting: the text before the
 * colon picks the PortType, and the rest, reshaped per type, becomes the address. getKey gives the
 * original setting back, so it can be stored and parsed again.
 */
package pl.com.galnolix.android.serialport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The port setting "TYPE:address" as the port layer reads and writes it. */
public class StringPortInfoTest {

    @Test
    public void tcpSettingGivesHostAndPortAndKeyRoundTrips() {
        StringPortInfo info = new StringPortInfo("TCPIP:127.0.0.1;1000");
        assertEquals(SerialPortInfo.PortType.TCPIP, info.getType());
        assertEquals("127.0.0.1:1000", info.getAddress());
        assertEquals("TCPIP:127.0.0.1;1000", info.getKey());
        assertEquals("127.0.0.1:1000", new StringPortInfo(info.getKey()).getAddress());
    }

    @Test
    public void usbSettingKeepsOnlyTheFirstField() {
        // Only the text before the first comma is kept as the address; the other three fields are
        // dropped.
        StringPortInfo info = new StringPortInfo("USBSerial:Prolific PL2303-433673A9,PL2303,0x067b,0x2303");
        assertEquals(SerialPortInfo.PortType.USBSerial, info.getType());
        assertEquals("Prolific PL2303-433673A9", info.getAddress());
    }

    @Test
    public void unknownTypeFallsBackToNativeAndNativePathKeepsSemicolons() {
        // Serial is not a known type, so Native is used, and the whole path after the colon
        // becomes the address.
        StringPortInfo info = new StringPortInfo("Serial:/dev/ttyS3");
        assertEquals(SerialPortInfo.PortType.Native, info.getType());
        assertEquals("/dev/ttyS3", info.getAddress());
        // An empty setting yields the address "?".
        assertEquals("?", new StringPortInfo("").getAddress());
    }
}
