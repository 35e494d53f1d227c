package pl.com.galnolix.android.andropos.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * Inactivity lock: after Basic/FreezingTime seconds without input a screen on the common base
 * (ActivityBase2; here the limited-use screen) opens ActivityFreeze, which is unlocked as
 * Basic/UnlockMethod says.
 * The screens are named by class name so that this test compiles while they are still out of the
 * build.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityFreezeTest {
    /**
     * Package prefix that start() joins to each simple screen name, and that the lock-screen class
     * expected in the started intent begins with.
     */
    static final String ACTIVITIES = "pl.com.galnolix.android.andropos.activities.";

    private Application app;

    /**
     * Each test takes the Robolectric application, whose default shared preferences the setting
     * helper writes and whose shadow records started activities.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /**
     * Loads the screen by its full class name and runs setup(), which creates, starts, resumes and
     * shows it, so its inactivity countdown or click handling is live on return.
     */
    @SuppressWarnings("unchecked")
    private static Activity start(String name) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ACTIVITIES + name);
        return Robolectric.buildActivity(cls).setup().get();
    }

    @Test
    public void inactivityOpensLockScreenAfterSetTime() throws Exception {
        setting("Basic/FreezingTime", "30");
        start("ActivityLimitedProgramUse");

        // Virtual time on the main looper: 29 s is one short of the 30 s limit, so nothing may
        // have been started yet.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Two more seconds bring the total to 31 s, past the limit; getNextStartedActivity also
        // removes the intent it returns from the recorded queue.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ACTIVITIES + "ActivityFreeze", next.getComponent().getClassName());
    }

    @Test
    public void userInputRestartsTheCountdown() throws Exception {
        setting("Basic/FreezingTime", "30");
        Activity screen = start("ActivityLimitedProgramUse");

        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // The input at 20 s restarts the count, so after 20 more seconds only 20 have passed since
        // input, not 40, and the 30 s lock must not fire.
        screen.onUserInteraction();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fixedPasswordUnlocksOnlyWithThatPassword() throws Exception {
        setting("Basic/UnlockMethod", "fixedpassword");
        setting("Basic/FixedPass", "4321");
        Activity freeze = start("ActivityFreeze");

        // A wrong password leaves the lock screen open; only the configured one makes it finish.
        enterPassword(freeze, "1111");
        assertFalse(freeze.isFinishing());

        enterPassword(freeze, "4321");
        assertTrue(freeze.isFinishing());
    }

    @Test
    public void unlockMethodAndPasswordChosenOnTheGeneralPageAreTheOnesTheLockScreenAsks() throws Exception {
        FragmentPreferences page = FragmentPreferencesTest.openPage(AppStartTest.startModules(), "general");
        ListPreference method = (ListPreference) page.findPreference("Basic/UnlockMethod");
        // The page must offer these three values in this order, the same strings the other tests
        // here write to Basic/UnlockMethod.
        assertArrayEquals(new CharSequence[] {"nopassword", "fixedpassword", "oppassword"}, method.getEntryValues());
        assertEquals("nopassword", method.getValue()); // the lock screen's defaults
        assertEquals("1", ((EditTextPreference) page.findPreference("Basic/FixedPass")).getText());
        // Values set through the preference objects are stored, so the lock screen built next
        // reads fixedpassword and 4321 rather than the defaults.
        method.setValue("fixedpassword");
        ((EditTextPreference) page.findPreference("Basic/FixedPass")).setText("4321");
        Activity freeze = start("ActivityFreeze");

        // The default password 1 no longer unlocks once 4321 is set.
        enterPassword(freeze, "1");
        assertFalse(freeze.isFinishing());

        enterPassword(freeze, "4321");
        assertTrue(freeze.isFinishing());
    }

    @Test
    public void passwordDialogCancelledWithBackOpensAgainOnTheNextTouch() throws Exception {
        setting("Basic/UnlockMethod", "fixedpassword");
        setting("Basic/FixedPass", "4321");
        Activity freeze = start("ActivityFreeze");

        // The first touch opens the password dialog.
        touchBackground(freeze);
        // the back key cancels the password dialog
        ShadowDialog.getLatestDialog().cancel();
        // Runs the work the cancel posted; the cancelled dialog is then no longer showing, so the
        // search in enterPassword skips it and finds the one its own touch opens.
        shadowOf(Looper.getMainLooper()).idle();

        enterPassword(freeze, "4321");
        assertTrue(freeze.isFinishing());
    }

    @Test
    public void noPasswordUnlocksOnTouch() throws Exception {
        setting("Basic/UnlockMethod", "nopassword");
        Activity freeze = start("ActivityFreeze");

        touchBackground(freeze);
        assertTrue(freeze.isFinishing());
    }

    /**
     * Clicks the first child of the content frame, the root of the lock screen's own layout, then
     * idles the main looper so any dialog or finish() that the click posts has run.
     */
    private static void touchBackground(Activity freeze) {
        ViewGroup content = freeze.findViewById(android.R.id.content);
        content.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterPassword(Activity freeze, String password) {
        touchBackground(freeze);
        AlertDialog dialog = null;
        // Several dialogs may have been shown in one test, including cancelled ones; only one
        // still showing whose custom view is an EditText counts, and the last such one in the list
        // wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && shown.isShowing() && shadowOf((AlertDialog) shown).getView() instanceof EditText)
                dialog = (AlertDialog) shown;
        }
        assertNotNull("no password dialog", dialog);
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText(password);
        // Confirms with the positive button and idles so the password check and any finish() run
        // before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
