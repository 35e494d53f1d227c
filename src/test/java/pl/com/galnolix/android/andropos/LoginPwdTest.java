package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Login by name and password (setting Basic/LoginMode = Password): the start screen opens
 * ActivityLoginPwd; a wrong password opens nothing, the demo cashier's own password opens the sale
 * screen.
 * The app's classes are named by class name so that this test compiles while they are still out of
 * the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoginPwdTest {

    @Test
    public void loginAndPasswordOpenTheRoleScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.installed(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Basic/LoginMode", "Password").commit();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, AppStartTest.ACTIVITIES + "ActivityMain");
        AppStartTest.controller(AppStartTest.ACTIVITIES + "ActivityMain", launch).setup();
        Intent next = AppStartTest.waitForStartedActivity(app);
        assertEquals(AppStartTest.ACTIVITIES + "ActivityLoginPwd", next.getComponent().getClassName());
        Activity login = AppStartTest.controller(next.getComponent().getClassName(), next).setup().get();
        AppStartTest.insertDemoData(app, login);

        enter(login, "kasjer", "2");
        assertNull(shadowOf(app).getNextStartedActivity());

        enter(login, "kasjer", "1");
        Intent roleScreen = AppStartTest.waitForStartedActivity(app);
        assertEquals(AppStartTest.ACTIVITIES + "ActivitySale", roleScreen.getComponent().getClassName());
    }

    private static void enter(Activity login, String name, String password) {
        EditText edLogin = login.findViewById(R.id.login_edLogin);
        EditText edPassword = login.findViewById(R.id.login_edPassword);
        edLogin.setText(name);
        edPassword.setText(password);
        edPassword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
