package pos.display;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.PrefsNamespace;
import comm.CommFactory;
import decimal.Amounts;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.devices.AldelinDisplayStandIn;

/**
 * The "Aldelin" customer display, made from its settings as the app makes it, shows a sale line:
 * the stand-in on 127.0.0.1 gets a line frame (0x60) with the quantity and the name padded to 40,
 * each after its length byte.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayFactoryTest {

    @Test
    public void saleLineReachesTheDisplay() throws Exception {
        try (AldelinDisplayStandIn device = new AldelinDisplayStandIn()) {
            PrefsNamespace settings = ((TAppAndroPos) RuntimeEnvironment.getApplication()).getSection("CustomerDisplay");
            settings.putString("Port", "TCPIP:127.0.0.1;" + device.getPort());
            settings.commit();
            PosDisplay display = DisplayFactory.create("Aldelin", null, CommFactory.createClient(), settings);
            try {
                // The worker thread drops calls made before its handler exists.
                for (int i = 0; i < 100 && ((ThreadedDisplay) display).handler == null; i++) Thread.sleep(20);
                display.showLine("Mleko 2%", Amounts.parse("3.00"), Amounts.parse("3.69"), Amounts.parse("2"),
                        Amounts.parse("0"), false, "", "");
                String line = null;
                for (int i = 0; i < 100 && line == null; i++) {
                    for (AldelinDisplayStandIn.Frame frame : device.frames())
                        if (frame.command == 0x60) line = new String(frame.payload, StandardCharsets.ISO_8859_1);
                    Thread.sleep(20);
                }
                String quantity = Amounts.parse("2").formatWithDigits(3);
                assertTrue(line, line != null && line.contains((char) quantity.length() + quantity + (char) 40 + "Mleko 2%"));
            } finally {
                display.dispose();
            }
        }
    }
}
