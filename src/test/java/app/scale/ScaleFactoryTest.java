package app.scale;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.PrefsNamespace;
import comm.CommFactory;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.devices.AngelScaleStandIn;

/**
 * A scale from the "Scales" settings (DeviceType, Port), made as the app makes it, reads the
 * weight from the Angel scale stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleFactoryTest {

    @Test
    public void angelScaleReadsTheStableWeight() throws Exception {
        try (AngelScaleStandIn device = new AngelScaleStandIn()) {
            device.setWeight("1.250");
            PrefsNamespace settings = ((TAppAndroPos) RuntimeEnvironment.getApplication()).getSection("Scales");
            settings.putString("DeviceType", "Angel");
            settings.putString("Port", "TCPIP:127.0.0.1;" + device.getPort());
            settings.commit();

            Scale scale = ScaleFactory.create(settings.readStringOr("DeviceType", ""), settings, CommFactory.createClient(), null);
            try {
                java.math.BigDecimal weight = scale.readWeight().toBigDecimal();
                assertEquals(weight.toPlainString(), 0, weight.compareTo(new BigDecimal("1.250")));
            } finally {
                scale.close();
            }
        }
    }
}
