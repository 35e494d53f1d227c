package pl.com.galnolix.android.serialport;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import comm.CommException;
import comm.CommPort;

/** The native serial port on a device without its native library (here: the JVM has none). */
@RunWith(RobolectricTestRunner.class)
public class TSerialPortNativeTest {

    @Test
    public void openingWithoutTheNativeLibraryFailsWithAPortError() {
        TSerialPortNative port = new TSerialPortNative(RuntimeEnvironment.getApplication());
        assertThrows(CommException.class, () -> port.open2("/dev/ttyS1", CommPort.BaudRate.BR__9600,
                CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE));
    }
}
