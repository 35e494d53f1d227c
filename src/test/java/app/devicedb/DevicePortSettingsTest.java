package app.devicedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ports.PortGroup.PortName;
import app.ports.PortProbe;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The COM port summaries of the settings screen (FragmentPreferences.updateComSummaries: detectPorts
 * over the preference store, then the group of each COM port): the devices whose port setting names
 * a K17 port land in that port's group, a spoof device is not counted, two devices on one port are
 * reported as a conflict.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePortSettingsTest {

    @Test
    public void devicesAreGroupedByTheComPortTheirSettingNames() {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        put(app, "Scales", "DeviceType", "Angel");
        put(app, "Scales", "Port", "UNIX:pl.aldelin.k17.ports.ext1");
        put(app, "BarcodeReader1", "DeviceType", "Standard");
        put(app, "BarcodeReader1", "Port", "UNIX:pl.aldelin.k17.ports.ext1");
        put(app, "BarcodeReader2", "DeviceType", "Spoof");
        put(app, "BarcodeReader2", "Port", "UNIX:pl.aldelin.k17.ports.ext1");
        put(app, "TextPrinter2", "Port", "UNIX:pl.aldelin.k17.ports.ext2");

        DevicePortSettings ports = new DevicePortSettings();
        ports.detectPorts(app.getPreferenceStore(), Robolectric.buildActivity(ActivityPreferences.class).get());

        assertEquals(List.of(R.string.spu_barcodeReader1, R.string.spu_scale1), labels(ports, PortName.COM1));
        assertEquals(List.of(R.string.spu_textPrinter2), labels(ports, PortName.COM2));
        assertEquals(List.of(), labels(ports, PortName.COM3));
        assertTrue(ports.hasConflicts());
        assertTrue(ports.getConflictMessage(), ports.getConflictMessage().startsWith("Port COM1"));
        assertTrue(ports.containsPort("BarcodeReader2/DeviceType"));
    }

    private static void put(TAppAndroPos app, String section, String key, String value) {
        PrefsNamespace settings = app.getSection(section);
        settings.putString(key, value);
        settings.commit();
    }

    private static List<Integer> labels(DevicePortSettings ports, PortName name) {
        List<Integer> ids = new ArrayList<>();
        for (PortProbe probe : ports.getGroup(name).getProbes()) {
            ids.add(probe.labelId);
        }
        return ids;
    }
}
