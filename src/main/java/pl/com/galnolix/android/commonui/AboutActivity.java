package pl.com.galnolix.android.commonui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;

/**
 * Ekran "O programie": nazwa i wersja programu, wersja systemu i parametry ekranu.
 * showScreenInfo wypisuje parametry ekranu na dowolnym ekranie z polem about_tvScreenInfo (ekran
 * startowy pokazuje je, gdy ekran urządzenia jest za mały).
 */
public class AboutActivity extends Activity {

    /**
     * Wpisuje rozdzielczość, gęstość i najmniejszą szerokość ekranu w pole about_tvScreenInfo
     * aktywności (bez pola nic nie robi).
     */
    public static void showScreenInfo(Activity activity) {
        TextView tv = (TextView) activity.findViewById(R.id.about_tvScreenInfo);
        if (tv == null)
            return;
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        tv.setText(activity.getString(R.string.about_screenInfo,
                metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                activity.getResources().getConfiguration().smallestScreenWidthDp));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView version = (TextView) findViewById(R.id.about_tvVersion);
        String versionName;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        version.setText(getString(R.string.about_version, versionName, Build.VERSION.RELEASE));
        showScreenInfo(this);
    }
}
