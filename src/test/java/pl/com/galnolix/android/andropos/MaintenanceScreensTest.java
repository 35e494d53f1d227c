package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;


import pl.com.galnolix.android.andropos.activities.ActivityMenuMaintenance;
import pl.com.galnolix.android.andropos.activities.ActivityPreferences;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraFirstUser;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraWelcomeScreen;

/** The maintenance menu, the settings and the first-run wizard, each opened after the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = {MaintenanceScreensTest.RealTabHost.class, MaintenanceScreensTest.RealTabSpec.class})
public class MaintenanceScreensTest {
    /** Robolectric's own TabHost shadow keeps the tabs off the TabWidget; here the real TabHost runs, as on a device. */
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup { }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec { }

    private Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity main = AppStartTest.controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup().get();
        AppStartTest.waitForStartedActivity(app); // the start thread has run: the login screen is next
        // the demo cashier logs in: with an operator the menu has all its tabs, not only QualaTra
        AppStartTest.insertDemoData(app, main);
        TAppAndroPos.getApp().setOperator2(TAppAndroPos.getApp().getDatabase().findOperatorById(1), decimal.Amounts.parse("0"));
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void maintenanceMenuShowsFiveTabsAndTabsSwitchPages() {
        ActivityMenuMaintenance menu = Robolectric.buildActivity(ActivityMenuMaintenance.class,
                new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        TabHost tabs = menu.findViewById(android.R.id.tabhost);
        ViewPager pager = menu.findViewById(R.id.acty_menu_pager);
        assertEquals(5, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTab(3); // Reports
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(2); // Lists: the tab follows the page
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabs.getCurrentTab());
    }

    @Test
    public void settingsButtonOpensPreferencesWithTheirGroups() {
        ActivityMenuMaintenance menu = Robolectric.buildActivity(ActivityMenuMaintenance.class,
                new Intent(app, ActivityMenuMaintenance.class)).setup().get();
        menu.onBtnSettings(menu.findViewById(R.id.btnSettingsService));
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityPreferences.class.getName(), next.getComponent().getClassName());

        ActivityPreferences prefs = Robolectric.buildActivity(ActivityPreferences.class, next).setup().get();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        prefs.onBuildHeaders(headers);
        List<String> groups = new ArrayList<>();
        for (PreferenceActivity.Header h : headers) groups.add(h.fragmentArguments.getString("group"));
        assertTrue(groups.contains("general"));
        assertTrue(groups.contains("devices"));
        assertTrue(groups.contains("exit"));
        // no kitchen printing in a fresh install: the gastro group is filtered out
        assertTrue(!groups.contains("gastro"));
    }

    @Test
    public void welcomeScreenConfigureOpensFirstOperatorScreen() {
        Activity welcome = Robolectric.buildActivity(ActivityQualaTraWelcomeScreen.class,
                new Intent(app, ActivityQualaTraWelcomeScreen.class)).setup().get();
        welcome.findViewById(R.id.lt_ncw_btnConfigure).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ActivityQualaTraFirstUser.class.getName(), next.getComponent().getClassName());
    }
}
