/*
 * Provides the wizard's first screen, which routes to configuration, the demo database, restoring
 * from an archive, or leaving the app. onCreate activates all five buttons. A button handler
 * navigates only when its view is activated and otherwise shows the login-required notice. The
 * "QualaTra" preferences loaded in onCreate decide whether the archive route goes straight to the
 * backup list or through login first. A long press on the logo shows the demo button and hides the
 * restore-demo button.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.receipt3.ReceiptCallback;
import app.ui.AppContext;
import app.ui.PrefsNamespace;

/**
 * Ekran Nowości w mPOS-ie - pierwszy ekran rozszerzenia
 */
public class ActivityQualaTraWelcomeScreen extends ActivityBase2 {

    private Button configureButton;
    private Button demoButton;
    private Button openArchiveButton;
    private Button exitButton;
    private Button restoreDemoButton;
    /**
     * Loaded in onCreate; onBtnOpenFromArchive depends on it being non-null.
     */
    private PrefsNamespace settings = null;

    private void showLoginRequired(){
        AppContext.getAlertService().showInfo(this, R.string.lt_nc_welcomeScreen_acc);
    }

    public void onBtnConfigure(View v){
        if (v.isActivated()){
            startActivity(new Intent(this, ActivityQualaTraFirstUser.class));
        } else {
            showLoginRequired();
        }
    }

    public void onBtnDemoDatabase(View v) {
        if (v.isActivated()){
            startActivity(new Intent(this, ActivityQualaTraInsertDemo.class));
        } else {
            showLoginRequired();
        }
    }

    public void onBtnExitToSystem(View v){
        // Użytkownik rezygnuje
        // wychodzimy z aplikacji
        TAppAndroPos.getInstance().exitApplication(this);
    }

    public void onBtnOpenFromArchive(View v){
        if (v.isActivated()){
            // The "LoggedIn" flag in the QualaTra settings decides the route; without it the user
            // logs in first, with the Dearchive extra set.
            boolean loggedIn = settings.readBoolean("LoggedIn", false);

            Intent intent;
            if ( loggedIn ) {
                intent = new Intent(this, ActivityQualaTraRecover.class);
            } else {
                intent = new Intent(this, ActivityQualaTraLogin.class);
                // The Dearchive extra tells the login screen that the user came in through the
                // archive route.
                intent.putExtra("Dearchive", true);
            }

            startActivity(intent);
        } else {
            showLoginRequired();
        }
    }

    public void onBtnRestoreDemoDatabase(View v) {
        File demoDir = null;
        // The demo directory path comes from the system settings entry "AndroPos_DirDemo"; if the
        // entry is missing, demoDir stays null.
        String demoDirPath = Settings.System.getString(getContentResolver(), "AndroPos_DirDemo");
        if (demoDirPath != null) {
            demoDir = new File(demoDirPath);
        }
        // The directory must be readable and hold at least one entry; otherwise the demo-insert
        // flow starts instead.
        if (demoDir != null && demoDir.canRead() && demoDir.listFiles() != null && demoDir.listFiles().length > 0) {
            AppContext.getSession().getArchiver().restoreFromFile(demoDir, ActivityQualaTraWelcomeScreen.this, true, new ReceiptCallback(), true);
        } else {
            // This does not check activation itself, so the fallback is subject to the same
            // activation check in onBtnDemoDatabase.
            this.onBtnDemoDatabase(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lt_qualatra_welcome_screen);
        setTheme(TAppAndroPos.getInstance().getThemeResId(true)); // ustawienie motywu kolorystycznego

        settings = TAppAndroPos.getInstance().getPrefs("QualaTra");

        CheckBox licenseCheckBox = (CheckBox) findViewById(R.id.lt_ncw_cbLicense);
        configureButton = (Button) findViewById(R.id.lt_ncw_btnConfigure);
        openArchiveButton = (Button) findViewById(R.id.lt_ncw_btnOpenFromArchive);
        exitButton = (Button) findViewById(R.id.lt_ncw_btnExitToSystem);
        TextView licenseInfoView = (TextView) findViewById(R.id.lt_ncw_tvLicenseInfo);
        demoButton = (Button) findViewById(R.id.lt_ncw_btnDemoDatabase);
        restoreDemoButton = (Button) findViewById(R.id.lt_ncw_btnRestoreDemoDatabase);

        // With every button activated here, each handler takes its navigation branch rather than
        // showing the login-required notice.
        configureButton.setActivated(true);
        demoButton.setActivated(true);
        openArchiveButton.setActivated(true);
        exitButton.setActivated(true);
        restoreDemoButton.setActivated(true);

        ImageView imgK17Logo = (ImageView) findViewById(R.id.img_k17_logo);
        setDeviceLogo(AppContext.getSession().getDeviceProfile().getDeviceType(), imgK17Logo, null);

        imgK17Logo.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                demoButton.setVisibility(View.VISIBLE);
                restoreDemoButton.setVisibility(View.GONE);
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
    }
}
