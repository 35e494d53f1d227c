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
import stubs.devices.AngelScaleStandIn;

/**
 * Scale models of the Scales settings, each made by the app (getPosScales) and reading the weight
 * from a scale behind a serial-to-network box on 127.0.0.1 that answers the model's question:
 * BasicRK10 asks "D" CR LF and gets ten characters ("+    0.735"); BizerbaCS asks ENQ and gets
 * five digits in grams and 0x1E; DS860 asks "W" CR and gets a 16-byte frame LF, the weight, ETX;
 * ElzabPrima asks ESC M ... LF and gets ESC, the status ('S' stable), a sign space, six characters
 * of weight, one byte and LF; CAT17 asks ENQ and gets STX, six digits last first, the decimals, one byte and ETX; CAT27 asks as the Angel scale does (ENQ, ACK, DC1) and reads its
 * frame from the Angel stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleModelsTest {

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
    public void basicRk10ReadsTheWeight() throws Exception {
        answer('\n', "+    0.735");
        BigDecimal weight = weigh("BasicRK10");
        assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("0.735")));
    }

    @Test
    public void bizerbaCsReadsTheWeight() throws Exception {
        answer(0x05, "01250\u001e");
        BigDecimal weight = weigh("BizerbaCS");
        assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("1.250")));
    }

    @Test
    public void ds860ReadsTheWeight() throws Exception {
        answer('\r', "\n 1.250kg      \u0003");
        BigDecimal weight = weigh("DS860");
        assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("1.250")));
    }

    @Test
    public void elzabPrimaReadsTheStableWeight() throws Exception {
        answer('\n', "\u001bS  1.250k\n");
        BigDecimal weight = weigh("ElzabPrima");
        assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("1.250")));
    }

    @Test
    public void cat17ReadsTheReversedDigits() throws Exception {
        answer(0x05, "\u0002" + "052100" + "3" + "0" + "\u0003");
        BigDecimal weight = weigh("CAT17");
        assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("1.250")));
    }

    @Test
    public void cat27ReadsTheWeightOfTheAngelFrame() throws Exception {
        try (AngelScaleStandIn scale = new AngelScaleStandIn()) {
            scale.setWeight("0.480");
            BigDecimal weight = weigh("CAT27", scale.getPort());
            assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("0.480")));
        }
    }
}
