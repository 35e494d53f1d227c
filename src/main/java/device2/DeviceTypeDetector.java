/*
 * Works out which POS hardware the app runs on and answers family questions about it. Detection
 * reads a stored type name first from the app's shared preferences, skipped when the K17 package
 * is installed, then from the system setting AndroPos_DeviceType. Only if neither yields a valid
 * constant does it probe installed packages and the Build brand and model in a fixed order, ending
 * at Common. setDeviceType keeps the chosen type and writes only the system setting, which
 * detection reads only when the preferences give no valid name. Most queries switch on the held
 * type, while getPrinterType reads Build directly.
 */
package device2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import app.ui.AppContext;
import app.util.AndroidUtils;
import decimal.Amounts;
import decimal.Decimal;

import java.util.logging.Level;

public class DeviceTypeDetector {
    /**
     * Version thresholds used by enum constants, parsed once when the class loads.
     */
    private static final Decimal version088 = Amounts.parse("0.88");
    private static final Decimal version085 = Amounts.parse("0.85");

    private DeviceType deviceType;

    /**
     * Takes the type as given: no detection runs and nothing is saved.
     */
    public DeviceTypeDetector(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Detects at once; a null app logs an error and still falls through to hardware probing.
     */
    public DeviceTypeDetector(AppContext app) {
        deviceType = null;

        deviceType = detectDeviceType(app);
    }

    private boolean isK17Installed() {
        return AppContext.getInstance().isPackageInstalled("pl.aldelin.k17jsrv");
    }

    private boolean isVerifoneDevice() {
        // Prints the brand and model to standard output on every call, and detection may call it
        // twice.
        System.out.println(String.format("BRAND: %s, MODEL: %s", Build.BRAND, Build.MODEL));
        // Both comparisons are exact and case-sensitive, so brand "Verifone" does not match.
        return (Build.BRAND.equals("verifone") && Build.MODEL.equals("CM5"));
    }

    private boolean isNexGoInstalled() {
        return AppContext.getInstance().isPackageInstalled("com.nexgo.xtms");
    }

    /**
     * Needs both the package and the exact brand "Aisino"; the package alone gives no match.
     */
    private boolean isAldelinSdf64() {
        return AppContext.getInstance().isPackageInstalled("pl.aldelin.sdf64")
            && Build.BRAND.equals("Aisino");
    }

    private boolean isPaxInstalled() {
        if (AppContext.getInstance().isPackageInstalled("com.paxdroid.osmanager"))
            return true;

        return false;
    }

    /**
     * Models are matched by exact name. Besides brand SUNMI, a device reporting brand "Android"
     * with model "D2" also counts.
     */
    private boolean isSunmiDevice() {
        if (Build.BRAND.equals("SUNMI")) {
            if (Build.MODEL.equals("D2s_LITE")
                || Build.MODEL.equals("D2s")
                || Build.MODEL.equals("D2s_LITE_D")
                || Build.MODEL.equals("T2s_LITE")
                || Build.MODEL.equals("D2mini-ELZAB")
                || Build.MODEL.equals("D2s_LITE_d_2nd_STGL")
                || Build.MODEL.equals("D3 PRO"))
                return true;
        }
        else if (Build.BRAND.equals("Android")) {
            if (Build.MODEL.equals("D2"))
                return true;
        }

        return false;
    }

    /**
     * Reached during detection only after isSunmiDevice has failed, so these two model names never
     * collide with it.
     */
    private boolean isSunmiPortrait() {
        if (Build.BRAND.equals("SUNMI")) {
            if (Build.MODEL.equals("V2sNC_EEA")
                || Build.MODEL.equals("V2s_STGL"))
                return true;
        }

        return false;
    }

    private DeviceType detectDeviceType(AppContext app) {
        if (app == null) {
            Exception e = new Exception("Błąd inicjacji TDeviceType (app = null)");
            Log.e("#-#", e.getMessage(), e);
        }

        DeviceType dt = null;

        // The preferences lookup is skipped both for a null app and when the K17 package is
        // installed. A K17 device therefore uses only the system setting or the probe.
        if (app != null && !isK17Installed()) {
            // The start-up log line is written only when none of the K17, NexGo, Verifone or Pax
            // checks matches.
            if (!isK17Installed() && !isNexGoInstalled() && !isVerifoneDevice() && !isPaxInstalled()) {
                AndroidUtils.writeLog("TDeviceType - przed rozpoczęciem inicjalizacji programu", false);
            }

            SharedPreferences mPref = AppContext.getInstance().getApplicationContext()
                    .getSharedPreferences("pl.com.galnolix.android.andropos_preferences",
                            Context.MODE_MULTI_PROCESS);
            String deviceTypeStr = mPref.getString("Basic/AndroPos_DeviceType", null);
            if (deviceTypeStr != null && !deviceTypeStr.isEmpty()) {
                try {
                    // valueOf needs the exact constant name, for example "Pax". "pax" or an
                    // unknown name throws and leaves dt null, so the next source is tried.
                    dt = DeviceType.valueOf(deviceTypeStr);
                } catch (IllegalArgumentException e) {
                    dt = null;
                }
            }
        }

        if (dt == null && app != null) {
            ContentResolver resolver = app.getContentResolver();
            if (resolver != null) {
                String deviceTypeStr = Settings.System.getString(resolver, "AndroPos_DeviceType");
                if (deviceTypeStr != null && !deviceTypeStr.isEmpty()) {
                    try {
                        dt = DeviceType.valueOf(deviceTypeStr);
                    } catch (IllegalArgumentException e) {
                        dt = null;
                    }
                }
            }
        }

        // The order settles overlaps: a device with both the K17 and NexGo packages becomes
        // K17_Next, and one that matches nothing becomes Common.
        if (dt == null) {
            if (isK17Installed()) {
                dt = DeviceType.K17_Next;
            } else if (isNexGoInstalled()) {
                dt = DeviceType.NexGo;
            } else if (isPaxInstalled()) {
                dt = DeviceType.Pax;
            } else if (isSunmiDevice()) {
                dt = DeviceType.Sunmi;
            } else if (isSunmiPortrait()) {
                dt = DeviceType.SunmiPortrait;
            } else if (isVerifoneDevice()) {
                dt = DeviceType.K2Pay;
            } else if (isAldelinSdf64()) {
                dt = DeviceType.AldelinSDF64;
            } else {
                dt = DeviceType.Common;
            }
        }

        return dt;
    }

    /**
     * From API level 23 (M), writing system settings needs the user-granted permission that
     * canWrite reports, so without it nothing is stored and no error is raised. Older versions
     * write directly, and any failure is only logged as a warning.
     */
    private void saveDeviceTypeSetting(DeviceType deviceType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(AppContext.getContext())) {
                    Settings.System.putString(AppContext.getInstance().getContentResolver(),
                            "AndroPos_DeviceType",
                            deviceType.toString());
                }
            }
            else {
                Settings.System.putString(AppContext.getInstance().getContentResolver(),
                        "AndroPos_DeviceType",
                        deviceType.toString());
            }
        } catch (Throwable t) {
            AppContext.getLogger().logWithCause(Level.WARNING, "Nie można zapisac ustawień do systemu", t);
        }
    }

    public PrinterType getPrinterType() {
        // Only the SUNMI D2mini-ELZAB maps to the SunmiT10 printer. The printer type comes from
        // Build, not from the held device type.
        if (Build.BRAND.equals("SUNMI")) {
            if (Build.MODEL.equals("D2mini-ELZAB"))
                return PrinterType.SunmiT10;
        }

        return PrinterType.Common;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    // Android device of the Next family
    public boolean isNextFamily() {
        switch (getDeviceType()) {
            case K17_Next:
            case K17_NextOnline:
            case K19_One:
            case K30_NextPro:
            case K31_OnePro:
                return true;
            default:
                return false;
        }
    }

    // Android device of the Next family, online variants
    public boolean isOnlineCapable() {
        switch (getDeviceType()) {
            case K17_NextOnline:
            case K19_One:
            case K30_NextPro:
            case K31_OnePro:
                return true;
            default:
                return false;
        }
    }

    // Urządzenie K17 (rodzina Next)
    public boolean isK17() {
        return isNextFamily();
    }

    // Urządzenie K17 w wersji online
    public boolean isK17Online() {
        return isOnlineCapable();
    }

    /**
     * The flag the additional-barcodes dialog (its index row) and the frozen lists (a printer
     * command on leaving) test. No device type of this build has a rule for it: off.
     */
    public boolean isOperatorCacheEnabled() {
        return false;
    }

    public boolean isSunmiFamily() {
        switch (getDeviceType()) {
            case Sunmi:
            case SunmiPortrait:
                return true;
            default:
                return false;
        }
    }

    /**
     * Persists only to the system setting, so a valid name already in the preferences still wins
     * at the next detection.
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
        saveDeviceTypeSetting(deviceType);
    }

    public enum PrinterType {
        Common,
        SunmiT10
    }

    /**
     * Each constant carries a product name, a brand name (empty for several) and a required
     * version. The version is 0.88 for K30_NextPro, 0.85 for NexGo, Pax and AldelinSDF64, and one
     * for the rest. Names repeat: Sunmi and SunmiPortrait both give elzAPPos and ELZAB.
     */
    public enum DeviceType {
        Common("mPos", "mPOS", Amounts.ONE),
        K17_Next("K17", "NEXT", Amounts.ONE),
        K17_NextOnline("K17", "NEXTOnline", Amounts.ONE),
        K19_One("K17", "ONE", Amounts.ONE),
        K30_NextPro("NextPro", "NEXTOnline", version088),
        K31_OnePro("OnePro", "ONE", Amounts.ONE),
        NexGo("NexGO", "", version085),
        Pax("Pax", "", version085),
        Sunmi("elzAPPos", "ELZAB", Amounts.ONE),
        SunmiPortrait("elzAPPos", "ELZAB", Amounts.ONE),
        K2Pay("K2Pay", "", Amounts.ONE),
        AldelinSDF64("NovitusSDF64", "", version085),;

        private final String productName;
        private final String brandName;
        private final Decimal requiredVersion;

        DeviceType(String productName, String brandName, Decimal requiredVersion) {
            this.productName = productName;
            this.brandName = brandName;
            this.requiredVersion = requiredVersion;
        }

        public Decimal getRequiredVersion() {
            return requiredVersion;
        }

        public String getProductName() {
            return productName;
        }

        public String getBrandName() {
            return brandName;
        }

        /**
         * Mnożnik skali czcionek urządzenia (ActivityBase2 mnoży przez niego ustawienie
         * Basic/FontScale); żaden typ nie zmienia skali.
         */
        public Decimal getFontScale() {
            return Amounts.ONE;
        }

        /**
         * Compares by identity, which is exact for enum constants; a null array or no arguments
         * returns false.
         */
        public boolean isOneOf(DeviceType... types) {
            if (types == null)
                return false;

            for (DeviceType dt : types) {
                if (dt == this)
                    return true;
            }

            return false;
        }
    }

}
