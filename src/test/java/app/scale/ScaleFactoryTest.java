package app.scale;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.devices.AngelScaleStandIn;

/**
 * The scale the sale screen gets (TAppAndroPos.getPosScales, from the "Scales" settings: DeviceType,
 * Port) reads the weight from the Angel scale stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleFactoryTest {

    @Test
    public void angelScaleReadsTheStableWeight() throws Exception {
        try (AngelScaleStandIn device = new AngelScaleStandIn()) {
            device.setWeight("1.250");
            TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
            PrefsNamespace settings = app.getSection("Scales");
            settings.putString("DeviceType", "Angel");
            settings.putString("Port", "TCPIP:127.0.0.1;" + device.getPort());
            settings.commit();

            assertEquals(1, app.getPosScales().size());
            Scale scale = app.getPosScales().get(0);
            try {
                java.math.BigDecimal weight = scale.readWeight().toBigDecimal();
                assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("1.250")));
            } finally {
                scale.close();
            }
        }
    }
}
