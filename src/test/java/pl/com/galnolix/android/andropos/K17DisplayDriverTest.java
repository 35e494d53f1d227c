package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.AppStartTest.controller;
import static pl.com.galnolix.android.andropos.AppStartTest.waitForStartedActivity;

import android.app.Application;
import android.content.Intent;
import app.display.DisplayFactory;
import app.display.Field2;
import app.display.FieldDisplay;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.fiscal.PosnetThermalStandIn;

/**
 * The customer display of the K17 printer as the app joins it: the start makes the fiscal printer
 * of the FiscalPrinter settings (DeviceType "AldelinK17", Port "TCPIP:127.0.0.1;port", the
 * Posnet-Thermal stand-in in its K17 mode), and TAppAndroPos.getCustomerDisplay() opens that
 * driver's display (4 lines of 21) for the sale screen's fields; they reach the printer as one
 * "$d" frame with the four lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class K17DisplayDriverTest {

    private final PosnetThermalStandIn device;

    public K17DisplayDriverTest() throws Exception {
        device = new PosnetThermalStandIn(true);
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void theSaleFieldsReachThePrintersDisplay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.installed(app);
        AppStartTest.fiscalPrinter("AldelinK17", device.getAddress());
        // the start, as the launcher runs it, up to the login screen
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup();
        waitForStartedActivity(app);

        FieldDisplay display = TAppAndroPos.getInstance().getCustomerDisplay();
        display.update(new Field2[] {
                DisplayFactory.createField("Chleb", Field2.Alignment.LEFT, 0, false, false),
                DisplayFactory.createField("7.00", Field2.Alignment.RIGHT, 1, false, false) });

        List<String> frames = device.getFrames();
        String shown = frames.stream().filter(f -> f.startsWith("2;0$d")).reduce((a, b) -> b).orElse(frames.toString());
        assertEquals("2;0$d" + "Chleb                \n" + "                 7.00\n" + String.format("%21s\n%21s", "", ""), shown);
        assertTrue(frames.toString(), display == TAppAndroPos.getInstance().getCustomerDisplay());
    }
}
