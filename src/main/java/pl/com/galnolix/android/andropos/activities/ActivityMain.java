/*
 * Start-up screen that shows progress while the application modules start, then opens the login
 * screen. On large screens onCreate starts the modules, doing a full restart when the intent
 * carries RestartAll, and starts a StartupWaiter thread. That thread polls until the application
 * runs, then opens the kiosk welcome screen or, on the UI thread, the login screen that fits the
 * login mode. As a ProgressListener, the activity takes stage text and logo changes from start-up
 * code and posts them to the UI thread. The static starting flag stops a recreated activity from
 * starting the modules again before the waiter finishes.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import device2.DeviceTypeDetector;
import device2.DeviceTypeDetector.DeviceType;
import app.progress.ProgressListener;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.util.AndroidUtils;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.wizzard.ActivityQualaTraWelcomeScreen;
import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.commonui.AboutActivity;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ActivityMain extends ActivityBase2 implements ProgressListener {
    /**
     * Shared by all instances: true from the start-up launch until StartupWaiter sees the
     * application running.
     */
    private static boolean starting = false;
    /**
     * Set when a result arrives for request code 1000.
     */
    public static boolean resultOk = false;

    private TextView progressText = null;
    private ImageView logoView = null;
    private ImageView terazLogoView = null;
    /**
     * When false, onBackPressed shuts down without asking; onBtnCancel clears it.
     */
    private boolean confirmExit = true;
    /**
     * Set once the permission result arrives, whatever was granted; volatile makes the write
     * visible to other threads.
     */
    public volatile boolean permissionsGranted = false;

    /**
     * A listed set of device types counts as large outright. Otherwise it measures the display,
     * adds the navigation bar height when the platform defines it, and needs the shorter side at
     * least 600 and the longer at least 1024 pixels. For example, 1280x736 plus a 64-pixel bar
     * gives 800 and 1280, which qualifies.
     */
    private boolean isLargeScreen() {
        DeviceTypeDetector dp = AppContext.getPlatform().getDeviceProfile();
        if(dp.isNextFamily()) return true;
        if(dp.getDeviceType().isOneOf(
                DeviceType.NexGo,
                DeviceType.K2Pay,
                DeviceType.SunmiPortrait,
                DeviceType.Pax,
                DeviceType.AldelinSDF64
        )) return true;

        DisplayMetrics metrics= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthNoNavBar=metrics.widthPixels;
        int heightNoNavBar=metrics.heightPixels;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // The display metrics exclude the navigation bar, so its height is added back to the
        // height.
        int realHeight = heightNoNavBar + (resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0);
        int smallestWidth=Math.min(realHeight,widthNoNavBar);
        int largestWidth=Math.max(realHeight,widthNoNavBar);
        return (smallestWidth>=600 && largestWidth>=1024);
    }

    /**
     * Once the application is started, opens the screen that fits its state: a limited-use screen
     * when the current document is limited, otherwise list login or password login by login mode.
     * If the application is not started yet, it only reveals the acty_main_lay1 section when the
     * layout has one.
     */
    private void openLoginScreen() {
        if(TAppAndroPos.getInstance().isStarted()) { // start normalny
            Intent intent;
            if( TAppAndroPos.getInstance().getCurrentDocument().isLimited() ) {
                intent = new Intent(this, ActivityLimitedProgramUse.class);
            } else {
                if( TAppAndroPos.getInstance().getLoginMode() == TAppAndroPos.LoginMode.List)
                    intent = new Intent(this, ActivityLoginSel.class);
                else
                    intent = new Intent(this, ActivityLoginPwd.class);
            }
            startActivity(intent);
        } else { // aplikacja nie jest jeszcze uruchomiona
            View v = findViewById(R.id.acty_main_lay1);
            if(v!=null)
                v.setVisibility(View.VISIBLE);
        }
    }

    // Implementacja ProgressListener
    @Override
    public void setStageDescription(final String description) {
        // Start-up code may call this off the UI thread, so the text update is posted; the call is
        // ignored when the layout has no progress view.
        if(progressText!=null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressText.setText(description);
                }
            });
        }
    }

    @Override
    public void setProgress(ProgressUnit u, int percent) {
    }

    @Override
    public void release() {

    }

    /**
     * Posts the logo change to the UI thread, using the logo views found in onCreate.
     */
    public void updateLogoFor(final DeviceType deviceType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMain.super.setDeviceLogo(deviceType,logoView,terazLogoView);
            }
        });
    }
    // Implementacja ProgressListener ========================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1000)
            resultOk=true;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // askQuestion returns the user's answer, so it runs on a separate thread instead
                // of the UI thread; with confirmExit off, the answer is taken as YES.
                AlertService.DialogResult dlgRes= confirmExit
                        ?AppContext.getAlertService().askQuestion(ActivityMain.this, R.string.alertUi_question,R.string.activity_login_wannaCloseApp, false)
                        :AlertService.DialogResult.YES;
                if(dlgRes==AlertService.DialogResult.YES) {
                    // On YES the modules are shut down, then the process ends.
                    TAppAndroPos.getInstance().shutdownModules();
                    AppContext.getLogger().log(Level.INFO,"Koniec pracy mPOS (kill procesu)");
                    System.exit(0);
                    ActivityMain.super.onBackPressed();
                }
            }
        }).start();
    }

    /**
     * Exits without the confirmation question.
     */
    public void onBtnCancel(View v) {
        confirmExit=false;
        onBackPressed();
    }

    public void onBtnRegister(View v) {
        AppContext.getPlatform().getRegistration().register(this);
    }

    /**
     * Applies the language, then picks a layout. Landscape on the listed device types gets a
     * dedicated layout and nothing more is set up. Large screens get the themed main layout,
     * version labels and module start-up. Other screens get a fallback layout that shows screen
     * information.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAppAndroPos app = TAppAndroPos.getInstance();
        app.applyLanguage();

        TypedValue typedVal = new TypedValue();
        Theme theme = getTheme();
        theme.resolveAttribute(R.attr.alt_activity_main, typedVal, true);
        // Resource id of the main layout for the current theme, resolved from a theme attribute.
        int altResId = typedVal.resourceId;

        if (!AndroidUtils.isPortrait(this) &&
            ( AppContext.getPlatform().getDeviceProfile().isNextFamily() ||
                app.getDeviceProfile().getDeviceType().isOneOf(
                DeviceType.NexGo,
                DeviceType.K2Pay,
                DeviceType.SunmiPortrait,
                DeviceType.Pax,
                DeviceType.AldelinSDF64))
        ) {
            // Returns before start-up, so no modules are started from here in this case.
            setContentView(R.layout.activity_main_k17nolandscape_atari);
            return;
        }

        if( isLargeScreen() ) {
            setContentView(altResId);
            progressText = (TextView) findViewById(R.id.main_tvProgress);
            logoView = (ImageView)findViewById(R.id.img_k17_logo);
            terazLogoView = (ImageView)findViewById(R.id.img_logo_terazpolska);
            if(AppContext.getPlatform().getDeviceProfile().getDeviceType()==DeviceType.K2Pay) {
                // k2pay nie używa loga K17
                logoView.setVisibility(View.GONE);
            }

            TextView tv = (TextView) findViewById(R.id.main_tvAndroidVersion);
            if(tv!=null)
                tv.setText(Build.VERSION.RELEASE);
            tv = (TextView) findViewById(R.id.main_tvAppVersion);
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                tv.setText(pinfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // The version label is blank when the package cannot be found.
                tv.setText("");
            }
            ImageView iv = (ImageView)findViewById(R.id.logo_mPOS);
            DeviceType dt = AppContext.getPlatform().getDeviceProfile().getDeviceType();
            // The extra logo is shown only for the generic device type.
            if(dt.isOneOf(DeviceType.Common)){
                if(iv!=null)
                    iv.setVisibility(View.VISIBLE);
            }

            // The static flag stops a second start when the activity is recreated while start-up
            // is still running; StartupWaiter clears it.
            if(!starting) {
                starting=true;
                Runnable r = new StartupWaiter();
                Thread t = new Thread(r);
                t.start();
                Intent intent = getIntent();
                // RestartAll in the launching intent asks for a module restart instead of the
                // normal start-up thread.
                boolean needsFullRestart = intent.getBooleanExtra("RestartAll",false);
                if(needsFullRestart) {
                    app.restartModules(this,null,null);
                } else
                    app.startStartupThread(this);
            }
        } else {
            setContentView(R.layout.activity_main_nolimits_atari);
            AboutActivity.showScreenInfo(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu appears only on large screens.
        if(isLargeScreen()) return super.onCreateOptionsMenu(menu);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs each permission with its grant result when both arrays have the same length, or a
        // single note otherwise.
        if( permissions.length == grantResults.length ) {
            for(int c=0;c<permissions.length;c++)
                AppContext.getLogger().log(Level.INFO,"Przydział uprawnień... "+permissions[c]+" "+grantResults[c]);
        } else AppContext.getLogger().log(Level.INFO,"Przydział uprawnień... (nierówne tablice)");
        permissionsGranted = true;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Polls every 100 ms until the application reports running, then clears starting and opens the
     * next screen. The kiosk welcome screen is started straight from this thread, while the login
     * screen is opened through runOnUiThread.
     */
    private class StartupWaiter implements Runnable {

        TAppAndroPos app = TAppAndroPos.getInstance();

        @Override
        public void run() {
            while(!app.isRunning()) {
                StringUtils.sleep(100);
            }
            starting=false;
            if(TAppAndroPos.getInstance().isKioskMode()) {
                Intent intent = new Intent(ActivityMain.this, ActivityQualaTraWelcomeScreen.class);
                startActivity(intent);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openLoginScreen();
                    }
                });
            }
        }
    }
}
