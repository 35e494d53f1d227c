/*
 * Full-screen lock that stays until the user unlocks it by the method stored in the Basic
 * preferences. "nopassword" closes on a tap, "fixedpassword" asks for the stored password, and
 * "oppassword" asks for an operator login and password. Background taps and keys from the special
 * key handler both go to onBckgClicked, and clickCount keeps a second dialog from opening.
 * onResume and onPause register and unregister this activity with the app, its data exchange and
 * the key handler, and they swap the wake lock.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.catalog.Operator;
import app.dialogs3.ActivityKeyHandler;
import app.ui.AppContext;
import app.ui.PrefsNamespace;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 *  Bryła do zablokowania stacji na żądanie
 */
@TargetApi(19)
public class ActivityFreeze extends Activity implements ActivityKeyHandler {

    /**
     * Counts background taps since the last reset; a dialog opens only when the count goes from 0
     * to 1.
     */
    private int clickCount = 0;
    /**
     * Cancelling an unlock dialog (back key) resets clickCount, so the next tap opens a new one.
     */
    private final DialogInterface.OnCancelListener resetClickCount = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            clickCount = 0;
        }
    };
    /**
     * Observer added to the app's data exchange in onResume and removed in onPause and onDestroy.
     */
    private ActivityErrorListener lockListener = new ActivityErrorListener(this);
    private PrefsNamespace settings = TAppAndroPos.getInstance().getPrefs("Basic");
    /**
     * Read once when the activity is constructed, with "nopassword" as the default; a later
     * preference change applies only to a new instance.
     */
    private final String unlockMethod = settings.getStringOr("UnlockMethod", "nopassword");
    /**
     * Loaded in onCreate from the FixedPass preference.
     */
    private String fixedPassword;
    /**
     * Lets the anonymous dialog listeners finish this activity.
     */
    private Activity self = this;
    /**
     * Set only on Next-family devices in onCreate; applySystemUiFlags uses these fields only under
     * the same device check.
     */
    private int immersiveFlags;
    private View decorView;

    // ------------------------------------------------------------
    // Obsługa
    // ------------------------------------------------------------

    // mechanizm ActivityKeyHandler - dowolny klawisz działa jak kliknięcie w tło
    @Override
    public void dispatchKey(int keyCode, KeyEvent event) {
        onBckgClicked(null);
    }

    // przycisk Wstecz jest ignorowany
    @Override
    public void onBackPressed() {

    }

    /**
     * Obsługa kliknięcia w tło ekranu
     */
    public void onBckgClicked(View view) {
        // Only the first tap opens a dialog. Later taps are ignored until OK or cancelling the
        // dialog resets clickCount to 0.
        clickCount = clickCount + 1;
        if (clickCount == 1) {
            // There is nothing to check here, so the counter is reset and the lock closes at once.
            if (unlockMethod.equals("nopassword")) {
                clickCount = 0;
                finish(); // proste zakończenie
            } else if (unlockMethod.equals("fixedpassword")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.acty_freeze_password);
                alert.setMessage(R.string.acty_freeze_enterpassword);

                final EditText passwordInput = new EditText(this);
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordInput.setTransformationMethod((PasswordTransformationMethod.getInstance()));
                alert.setView(passwordInput);
                alert.setPositiveButton("OK",

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if(unlockMethod.equals("fixedpassword")) {
                                    String s = passwordInput.getText().toString();
                                    // The input is compared with the FixedPass value loaded in
                                    // onCreate. On a mismatch an error is shown, and the
                                    // AlertDialog button still closes the dialog.
                                    if (s.equals(fixedPassword)) {
                                        dialog.dismiss();
                                        self.finish();
                                    } else {
                                        AppContext.getAlertService().showError(ActivityFreeze.this, R.string.acty_freeze_incorrectPwd);
                                    }
                                }
                                // Reset after every OK, right or wrong, so the next tap opens a
                                // fresh dialog.
                                clickCount = 0;
                            }
                        });

                AlertDialog dlg = alert.create();
                // A touch outside does not close the dialog; only OK, or the back key through
                // resetClickCount, ends it.
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnCancelListener(resetClickCount);
                dlg.show();
            } else if (unlockMethod.equals("oppassword")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.acty_freeze_password);
                alert.setMessage(R.string.acty_freeze_enterpassword);

                LinearLayout lay = new LinearLayout(this);
                lay.setOrientation(LinearLayout.VERTICAL);
                final EditText loginInput = new EditText(this);
                loginInput.setHint(R.string.acty_freeze_login);
                lay.addView(loginInput);
                final EditText passwordInput = new EditText(this);
                passwordInput.setHint(R.string.acty_freeze_password);
                passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordInput.setTransformationMethod((PasswordTransformationMethod.getInstance()));
                lay.addView(passwordInput);
                alert.setView(lay);
                alert.setPositiveButton("OK",

                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (unlockMethod.equals("oppassword")) {
                                    try {
                                        // Looks up the login by operator short name in the
                                        // operator list from the database, then compares the
                                        // entered password with that operator's plain password.
                                        Operator op = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false).findByShortName(loginInput.getText().toString());
                                        if (op != null) {
                                            String s = passwordInput.getText().toString();
                                            if (s.equals(op.getPlainPassword())) {
                                                dialog.dismiss();
                                                self.finish();
                                            } else {
                                                AppContext.getAlertService().showError(ActivityFreeze.this, R.string.acty_freeze_incorrectLoginPwd);
                                            }
                                        } else {
                                            AppContext.getAlertService().showError(ActivityFreeze.this, R.string.acty_freeze_incorrectLoginPwd);
                                        }
                                    } catch (Exception ex) {
                                        // Errors from the database or the lookup are shown with
                                        // the exception message, and the lock stays.
                                        AppContext.getAlertService().showErrorDialog(self, getString(R.string.alertUi_error), ex.getMessage());
                                    }
                                }
                                clickCount = 0;
                            }
                        });

                AlertDialog dlg = alert.create();
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnCancelListener(resetClickCount);
                dlg.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_freeze);
        setTheme(TAppAndroPos.getInstance().getThemeResId(false));
        // The mask covers FULLSCREEN and DIM_BEHIND while the value holds only FULLSCREEN, so the
        // window becomes full screen and dimming behind it is cleared.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().requestLayout();

        if(AppContext.getApp().getDeviceProfile().isNextFamily()) {
            if (AppContext.getApp().getDeviceProfile().isNextFamily()) {
                decorView = getWindow().getDecorView();

                // Immersive mode that hides the status and navigation bars; the layout flags keep
                // the content laid out as if the bars were gone.
                immersiveFlags = View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       // Hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                // Whenever the system shows the bars again, the flags are reapplied at once.
                decorView.setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                applySystemUiFlags();
                            }
                        });
            }
        }

        ImageView logo = findViewById(R.id.acty_freeze_logo);
        int id;
        // Pax and NexGo get no logo image; device types not listed keep the layout's own image.
        switch (AppContext.getApp().getDeviceProfile().getDeviceType()) {
            case K17_Next:
            case K17_NextOnline:
            case K30_NextPro:
                id = R.drawable.k17_logo_dark;
                logo.setImageResource(id);
                break;
            case K19_One:
                id = R.drawable.k19_logo_big;
                logo.setImageResource(id);
                break;
            case K31_OnePro:
                id = R.drawable.k31_logo_big;
                logo.setImageResource(id);
                break;
            case SunmiPortrait:
                id = R.drawable.su1_logo_elzab_259x48;
                logo.setImageResource(id);
                break;
            case AldelinSDF64:
                id = R.drawable.aldelin_logo_big;
                logo.setImageResource(id);
                break;
            case Pax:
            case NexGo:
                logo.setImageDrawable(null);
                break;
        }

        fixedPassword = settings.getStringOr("FixedPass", "1");
    }

    @Override
    protected void onDestroy() {
        // The observer is removed here as well as in onPause.
        if (TAppAndroPos.getInstance() != null) {
            TAppAndroPos.getInstance().getDataExchange().removeObserver(lockListener);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        TAppAndroPos instance = TAppAndroPos.getInstance();
        if (instance != null) {
            // Clears the app's current activity while the lock is not in front.
            instance.setActivity(null);
            TAppAndroPos.getInstance().getDataExchange().removeObserver(lockListener);
        }

        if (TAppAndroPos.getInstance().getSpecialKeyHandler() != null) {
            TAppAndroPos.getInstance().getSpecialKeyHandler().removeListener(this);
        }

        // The wake lock is acquired when the lock leaves the foreground, and onResume releases it
        // while the lock is shown.
        TAppAndroPos.getInstance().acquireWakeLock();
        super.onPause();
    }

    @Override
    protected void onResume() {
        applySystemUiFlags();

        TAppAndroPos instance = TAppAndroPos.getInstance();
        if (instance != null) {
            // Registers this as the app's current activity and listens for data-exchange events
            // while the lock is in front.
            instance.setActivity(this);
            TAppAndroPos.getInstance().getDataExchange().addObserver(lockListener, false);
        }

        if (TAppAndroPos.getInstance().getSpecialKeyHandler() != null) {
            // Keys from the special key handler reach dispatchKey only while the activity is
            // resumed.
            TAppAndroPos.getInstance().getSpecialKeyHandler().addListener(this);
        }

        TAppAndroPos.getInstance().releaseWakeLock();
        super.onResume();
    }

    @Override
    public void onUserInteraction() {
        // The system can show the bars after a touch, so the flags are reapplied on every
        // interaction.
        applySystemUiFlags();
        super.onUserInteraction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes can also bring the bars back, so the flags are reapplied here too.
        applySystemUiFlags();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public Activity getActivity2() {
        return this;
    }


    /**
     * Only Next-family devices on KITKAT (API 19) or newer get the flags, since
     * SYSTEM_UI_FLAG_IMMERSIVE exists from KITKAT on.
     */
    private void applySystemUiFlags() {
        if (AppContext.getApp().getDeviceProfile().isNextFamily()) {
            if (TAppAndroPos.getInstance().isApiAtLeast(Build.VERSION_CODES.KITKAT))
                decorView.setSystemUiVisibility(immersiveFlags);
        }
    }
}
