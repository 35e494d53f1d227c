/*
 * Fills the About screen once in onCreate. It shows device-specific logos and the hardware name,
 * Android and app versions, serial number, data-folder ID, demo, install and fixed dates, IP
 * addresses, RAD3 token, a database figure, and the fiscalization date and NIP. Values come from
 * the app singleton, the device profile or the package manager. Lookups that can fail fall back to
 * "-", "?" or an empty text. The button handlers close the screen, show serialization info, or
 * rebuild the system report and open it in ActivityFileView.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.devicedb.AppException;
import app.rad3.Rad3Utils;
import app.ui.AppContext;
import app.util.AndroidUtils;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import device2.DeviceTypeDetector;
import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.rbb.ActivityRbMain;

public class ActivityK17About extends ActivityBase2 {

    //region Lifecycle ------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_k17about);

        ImageView imgK17Logo = findViewById(R.id.img_k17_logo);
        ImageView imgK17LogoTerazpolska = findViewById(R.id.img_k17_logo_terazpolska);
        ImageView iv = findViewById(R.id.logo_galnolix);

        DeviceTypeDetector.DeviceType deviceType = TAppAndroPos.getInstance().getDeviceProfile().getDeviceType();

        // K2Pay shows no device logo, and Pax gets the mPOS logo plus a resized company logo;
        // every other type goes through setDeviceLogo.
        if(deviceType.isOneOf(DeviceTypeDetector.DeviceType.K2Pay))
            imgK17Logo.setVisibility(View.GONE);
        else if(deviceType.isOneOf(DeviceTypeDetector.DeviceType.Pax)){
            imgK17Logo.setImageResource(R.drawable.logo_mpos_new_huge);
            // Layout params are in pixels, so 240 by 100 is not scaled for screen density.
            iv.getLayoutParams().width = 240;
            iv.getLayoutParams().height = 100;
            iv.setImageResource(R.drawable.galnolix_logo_dark);
        }
        else
            setDeviceLogo(TAppAndroPos.getInstance().getDeviceProfile().getDeviceType(), imgK17Logo, imgK17LogoTerazpolska);

        TextView textView1 = findViewById(R.id.about_tvAndroidVersion);
        textView1.setText(Build.VERSION.RELEASE);
        TextView about_tvAppVersion = findViewById(R.id.about_tvAppVersion);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            about_tvAppVersion.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
            // If the package lookup fails, the version shows as empty text.
            about_tvAppVersion.setText("");
        }

        textView1 = findViewById(R.id.about_tvAppSerialNo);
        textView1.setText(AppContext.getApp().getSerialNumber());

        TextView tvUniqueNo = findViewById(R.id.about_tvUniqueNo);
        // The row is optional in the layout, so a missing view is skipped.
        if (tvUniqueNo != null) {
            try {
                String dataFolder = TAppAndroPos.getInstance().getDataFolder();
                tvUniqueNo.setText(dataFolder);
            } catch (Exception ignore) {
                tvUniqueNo.setText("-");
            }
        }

        TextView tvHardware = findViewById(R.id.about_tvHardware);
        if (tvHardware != null) {
            // A SunmiT10 printer sets the hardware text ahead of the device type; types not in the
            // switch leave the text as laid out.
            if(AppContext.getApp().getDeviceProfile().getPrinterType() == DeviceTypeDetector.PrinterType.SunmiT10){
                tvHardware.setText(R.string.activity_about_hardwareSunmiT10);
            }
            else {

                switch (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType()) {
                    case K17_Next: {
                        tvHardware.setText(R.string.activity_about_hardwareK17Next);
                        break;
                    }
                    case K17_NextOnline: {
                        tvHardware.setText(R.string.activity_about_hardwareK17NextOnline);
                        break;
                    }
                    case K19_One: {
                        tvHardware.setText(R.string.activity_about_hardwareK19OneOnline);
                        break;
                    }
                    case K31_OnePro: {
                        tvHardware.setText(R.string.activity_about_hardwareK31OnePro);
                        break;
                    }
                    case K30_NextPro: {
                        tvHardware.setText(R.string.activity_about_hardwareK30NextPro);
                        break;
                    }
                    case Sunmi: {
                        tvHardware.setText(R.string.activity_about_hardwareSunmi);
                        break;
                    }
                    case K2Pay: {
                        tvHardware.setText(R.string.activity_about_hardwareK2Pay);
                        break;
                    }
                    case Pax: {
                        tvHardware.setText(R.string.activity_about_hardwarePax);
                        break;
                    }
                    case AldelinSDF64: {
                        tvHardware.setText(R.string.activity_about_hardwareAldelinSDF64);
                        break;
                    }
                    case NexGo: {
                        tvHardware.setText(R.string.activity_about_hardwareNexGO);
                        break;
                    }
                    case SunmiPortrait: {
                        tvHardware.setText(R.string.activity_about_hardwareSunmiPortrait);
                        break;
                    }
                    case Common: {
                        tvHardware.setText(R.string.activity_about_hardwareCommon);
                        break;
                    }
                }
            }
        }

        CalendarDate maxDemoDate;
        try {
            // This is the cutoff for showing the demo date; if it cannot be built, the current
            // time is used as the cutoff instead.
            maxDemoDate = DateUtils.ofDateTimeSeconds(2030, 12, 31, 23, 59, 59);
        } catch (DateException e) {
            maxDemoDate = DateUtils.now();
        }

        TextView tvDemoDate = findViewById(R.id.about_tvAppDemoDate);
        CalendarDate demoDate =  AppContext.getApp().getDemoDate();

        // A demo date earlier than the cutoff is shown as yyyy-MM-dd HH:mm; a date at or after it
        // shows "-".
        tvDemoDate.setText(demoDate.compareTo(maxDemoDate)<0 ? demoDate.format2("yyyy-MM-dd HH:mm") : "-");

        // Stays 0 if the package lookup fails, and that 0 is still formatted and shown.
        long installedMilis = 0;
        try{
            installedMilis = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException e){
        }
        TextView textViewInstalled = findViewById(R.id.about_tvAppInstallDate);
        textViewInstalled.setText(DateUtils.fromMillis(installedMilis).format2("yyyy-MM-dd HH:mm"));

        TextView textViewProDemo = findViewById(R.id.about_tvDemoProd);
        // A fixed timestamp in milliseconds, formatted the same way as the install date.
        CalendarDate prodDate = DateUtils.fromMillis(1791536661514L);
        textViewProDemo.setText(prodDate.format2("yyyy-MM-dd HH:mm"));

        TextView textView2 = findViewById(R.id.about_tvDeviceID);
        String clientId = "?";
        try {
            // The data folder serves as the ID shown here and as the unique number above; "?"
            // remains if it cannot be read.
            clientId = TAppAndroPos.getInstance().getDataFolder();
        }
        catch (Exception ignore){

        }
        textView2.setText("ID: " + clientId);

        TextView etString = findViewById(R.id.about_tvIp);
        String[] ips = AndroidUtils.getIpAddresses(false);
        // Each address goes on its own line; "-" shows when none are found.
        etString.setText(ips.length != 0 ? StringUtils.join("\n", ips) : "-");

        findViewById(R.id.lay_powered).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens ActivityRbMain only when Basic/RbActive is true, and returns true in every
                // case so the long press is consumed.
                if(AppContext.getApp().getSettings().readBoolean("Basic","RbActive",false)) {
                    Intent intent = new Intent(ActivityK17About.this, ActivityRbMain.class);
                    startActivity(intent);
                }
                return true;
            }
        });

        View rad3VersionRow = findViewById(R.id.about_trRad3Version);
        View rad3VersionView = findViewById(R.id.about_tvRAD3Version);
        TextView rad3VersionLabel = findViewById(R.id.about_tvRAD3Version_text);

        // The RAD3 row is hidden when fetchToken returns null; checking both views lets layouts
        // without the row skip this.
        if (rad3VersionRow != null && rad3VersionView != null) {
            String rad3Version = (new Rad3Utils()).fetchToken();
            if (rad3Version == null) {
                rad3VersionRow.setVisibility(View.GONE);
            } else {
                rad3VersionRow.setVisibility(View.VISIBLE);
                ((TextView) rad3VersionView).setText(rad3Version);
            }
        }

        if (rad3VersionLabel != null) {
            rad3VersionLabel.setText(getString(R.string.activity_about_rad3Ver, TAppAndroPos.getInstance().getPlatformName()));
        }

        TextView tvDbSize = findViewById(R.id.about_tvDbSize);
        // Shows the database's last insert ID passed through formatSize; nothing is set when
        // formatSize returns null.
        long dbSize = AppContext.getApp().getDatabase2().getLastInsertId();
        String dbSizeStr = StringUtils.formatSize(dbSize);
        if(dbSizeStr!=null)
            tvDbSize.setText(dbSizeStr);

        TextView tvFiscalDate = findViewById(R.id.about_tvFiscalDate);
        String fiscalDate = TAppAndroPos.getInstance().getFiscalizationDate();
        tvFiscalDate.setText(fiscalDate);

        TextView tvNip = findViewById(R.id.about_tvFiscalNip);
        String nip = TAppAndroPos.getInstance().getFiscalizationNip();
        tvNip.setText(nip);
    }



    //endregion

    //----------------------------------------------------------------------
    // Obsługa przycisków
    // ---------------------------------------------------------------------

    // Obsluga przycisku [anuluj]
    public void onBtnCancel(View intencja) {
        onBackPressed();
    }

    public void onBtnSerializationInfo(View view) {
        TAppAndroPos.getInstance().getSerialization().show(this);
    }

    public void onBtnOpenAppInfoXml(View intencja){
        try {
            // A failed report build is ignored, and whatever appinfo.xml is on disk is opened.
            TAppAndroPos.getInstance().buildSystemReport();
        }
        catch (Exception ignored){

        }
        // ActivityFileView reads the path from the "file" extra.
        Intent intent = new Intent(this, ActivityFileView.class);
        intent.putExtra("file", getFilesDir() + "/appinfo.xml");
        startActivity(intent);
    }
}
