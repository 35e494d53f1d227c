package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraFirstUser;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraLogin;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraWelcomeScreen;

/**
 * Views and the code that uses them, each reached from the app's start: the kiosk wizard's login
 * screen (its login form in a fragment container, its Cancel key), the receipt line's minus key and
 * the settings screen of a Pax terminal (the theme it picks there gives it its action bar).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ViewJoinsTest {

    @Rule
    public final OpenScreens screens = new OpenScreens();

    /** The kiosk wizard's welcome screen, as the launcher opens it on a first run. */
    private ActivityQualaTraWelcomeScreen welcome(Application app) throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screens.add(AppStartTest.controller(main.getComponent().getClassName(), main).setup());
        Intent next = AppStartTest.waitForStartedActivity(app);
        assertEquals(ActivityQualaTraWelcomeScreen.class.getName(), next.getComponent().getClassName());
        return screens.open(ActivityQualaTraWelcomeScreen.class, next);
    }

    /** The welcome screen's "configure": the first operator typed in (Anna Nowak, anowak/1234), then the account login screen that follows. */
    static ActivityQualaTraLogin firstOperatorLogin(OpenScreens screens, ActivityQualaTraWelcomeScreen welcome) throws Exception {
        welcome.findViewById(R.id.lt_ncw_btnConfigure).performClick();
        ActivityQualaTraFirstUser first = screens.open(ActivityQualaTraFirstUser.class, shadowOf(welcome).getNextStartedActivity());
        ((EditText) first.findViewById(R.id.et_qualatra_configure_adminName)).setText("Anna");
        ((EditText) first.findViewById(R.id.et_qualatra_configure_adminLastname)).setText("Nowak");
        ((EditText) first.findViewById(R.id.et_qualatra_configure_login)).setText("anowak");
        ((EditText) first.findViewById(R.id.et_qualatra_configure_pass1)).setText("1234");
        ((EditText) first.findViewById(R.id.et_qualatra_configure_pass2)).setText("1234");
        first.onBtnProceed(null);
        idle();
        return screens.open(ActivityQualaTraLogin.class, shadowOf(first).getNextStartedActivity());
    }

    /** The first operator typed in the wizard: the account login screen follows, its form shown. */
    @Test
    public void wizardLoginScreenShowsItsLoginForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityQualaTraWelcomeScreen welcome = welcome(app);
        ActivityQualaTraLogin login = firstOperatorLogin(screens, welcome);
        // the login fragment's own form (it inflates into the container the layout gives it)
        assertTrue(login.findViewById(R.id.et_qualatra_accountName).isShown());
        assertTrue(login.findViewById(R.id.et_qualatra_password).isShown());
    }

    /** Opening from an archive asks for the account first; its Cancel goes back to the welcome screen. */
    @Test
    public void wizardLoginCancelGoesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityQualaTraWelcomeScreen welcome = welcome(app);
        welcome.findViewById(R.id.lt_ncw_btnOpenFromArchive).performClick();
        ActivityQualaTraLogin login = screens.open(ActivityQualaTraLogin.class, shadowOf(welcome).getNextStartedActivity());
        login.findViewById(R.id.lt_fragment_nclogin_cancel).performClick();
        idle();
        assertEquals(ActivityQualaTraWelcomeScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** The receipt line's minus key takes one off the line's quantity (its plus key adds one). */
    @Test
    public void receiptLineMinusKeyLowersTheQuantity() throws Exception {
        ActivitySale sale = screens.add(GastroSaleScreenTest.openSale()).get();
        SaleEditTest.type(sale, "3");
        SaleEditTest.key(sale, ActionType.actn_Quantity);
        SaleEditTest.sell(sale, "5900000000017");
        ListView lines = sale.findViewById(R.id.lv_Items);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.row_receiptitem_btnMinus).performClick();
        idle();
        assertEquals("2", editor(sale).getItem(0).getItem().getQuantity().format("0"));
    }

    /** On a Pax terminal (as on Sunmi portrait and K2Pay) the settings open in their own theme, with an action bar. */
    @Test
    public void paxSettingsOpenWithTheirActionBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GastroSaleScreenTest.loginDemoCashier(app);
        // a Pax terminal takes the same settings theme (on Sunmi portrait and K2Pay a maintenance menu
        // left open by an earlier test would count other pages)
        TAppAndroPos.getInstance().getDeviceInfo().setDeviceType(device2.DeviceTypeDetector.DeviceType.Pax);
        // as the menu's Settings key starts it
        ActivityPreferences settings = screens.open(ActivityPreferences.class, new Intent(app, ActivityPreferences.class));
        assertEquals(0f, settings.getActionBar().getElevation(), 0f);
        assertTrue(settings.hasHeaders());
    }
}
