/*
 * Walks the card-service choice on the devices settings page from end to end. It starts the app
 * with no card service registered, opens the preference's dialog, matches its check boxes against
 * the card services the app knows, ticks the demo service and confirms. It then reads the saved
 * section value and runs the start again to see the demo pinpad registered.
 */
package pl.com.galnolix.android.andropos.commonui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.AppStartTest.QUIET;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import params.ParamSource;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.FragmentPreferences;
import pl.com.galnolix.android.andropos.activities.FragmentPreferencesTest;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The devices settings page's card-service choice: it lists the card services the start knows,
 * the one ticked is written to CardPaymentService/Devices, and the next start registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class TConfigurableDevicePreferenceTest {

    @Test
    public void tickedCardServiceIsSavedAndRegisteredByTheNextStart() throws Exception {
        TAppAndroPos app = AppStartTest.startModules();
        // Baseline: a fresh start registers no card payment device, so the single device later can
        // only come from the saved choice.
        assertEquals(0, app.getPaymentServices().getDevices().length);

        FragmentPreferences page = FragmentPreferencesTest.openPage(app, "devices");

        TConfigurableDevicePreference services = (TConfigurableDevicePreference) page.findPreference("CardPaymentService/Devices");
        // performClick needs the page's preference screen; the dialog it opens is taken only after
        // the main looper has been idled.
        services.performClick(page.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) services.getDialog();

        List<CheckBox> boxes = new ArrayList<>();
        ViewGroup list = dialog.findViewById(R.id.ll_deviceList);
        // Every child of the list is taken as a check box; their count and order must match
        // getCardPaymentServices one to one, which the loop checks by name while it picks the box
        // whose section is CPDEMOService.
        for (int i = 0; i < list.getChildCount(); i++) boxes.add((CheckBox) list.getChildAt(i));
        ParamSource[] known = app.getCardPaymentServices();
        assertEquals(known.length, boxes.size());
        CheckBox demo = null;
        for (int i = 0; i < known.length; i++) {
            assertEquals(known[i].getName(), boxes.get(i).getText().toString());
            if (known[i].getSection().equals("CPDEMOService")) demo = boxes.get(i);
        }
        demo.setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[] {"CPDEMOService"},
                app.getSection("CardPaymentService").readStringArrayOr("Devices", new String[0]));

        // Runs the start again, which now reads the saved CardPaymentService/Devices; exactly one
        // device results, reachable as the pinpad named Demo.
        app.initModules(QUIET, null, true, true);
        assertEquals(1, app.getPaymentServices().getDevices().length);
        assertEquals("Demo", app.getPinpad("Demo").getName());
    }
}
