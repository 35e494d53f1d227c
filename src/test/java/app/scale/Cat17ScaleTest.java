package app.scale;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The CAT17 scale of the Scales settings (getPosScales) asks ENQ and gets STX, six digits last
 * first, the number of decimal places, one byte and ETX from a scale on 127.0.0.1. Passes alone
 * (15:55); not yet run in the full suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Cat17ScaleTest {

    private ServerSocket device;

    @Before
    public void open() throws Exception {
        device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        device.setSoTimeout(10000);
    }

    @After
    public void close() throws Exception {
        device.close();
    }

    /** The scale answers each question (its last byte) with the answer. */
    private void answer(int question, String answer) {
        Thread peer = new Thread(() -> {
            try (Socket s = device.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                int c;
                while ((c = in.read()) >= 0)
                    if (c == question) {
                        out.write(answer.getBytes("ISO-8859-1"));
                        out.flush();
                    }
            } catch (Exception e) {
                // the driver closed the port
            }
        });
        peer.setDaemon(true);
        peer.start();
    }

    private BigDecimal weigh(String model) throws Exception {
        return weigh(model, device.getLocalPort());
    }

    private BigDecimal weigh(String model, int port) throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        PrefsNamespace settings = app.getSection("Scales");
        settings.putString("DeviceType", model);
        settings.putString("Port", "TCPIP:127.0.0.1;" + port);
        settings.commit();
        Scale scale = app.getPosScales().get(0);
        try {
            return scale.readWeight().toBigDecimal();
        } finally {
            scale.close();
        }
    }

    @Test
    public void cat17ReadsTheReversedDigits() throws Exception {
        answer(0x05, "\u0002" + "052100" + "3" + "0" + "\u0003");
        BigDecimal weight = weigh("CAT17");
        assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("1.250")));
    }
}
