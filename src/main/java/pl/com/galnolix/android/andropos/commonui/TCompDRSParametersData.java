/*
 * Edits the host, location id and PIN stored in the "DRSCompService" settings section, and can
 * register the till or test the connection using the values currently typed. onBindDialogView
 * finds the fields, wires both buttons and loads the stored values; the OK button saves them.
 * Registration and testing each restart themselves on a background thread and ask for
 * confirmation. They then pick a vendor and model from the detected device and build a DrsHandler
 * and AuthSession from application state plus the field text. Finally they show the outcome or the
 * exception message. A successful registration also saves the fields, so they persist even if the
 * dialog is then cancelled.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.storage.AuthSession;
import app.storage.DrsApiClient;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.util.AndroidUtils;
import app.report.PrefStore;
import app.rpc.Config;
import device2.DeviceTypeDetector;
import drs.DrsHandler;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

/**
 * Dialog edycji parametrów obsługi zewnętrznej maszyny
 */
public class TCompDRSParametersData extends DialogPreference {

    private EditText hostField, shopIdField, pinField;
    private Button registrationButton, testConnectionButton;
    /**
     * Shared by both buttons: a press of either within 1000 ms of the last accepted press of
     * either is ignored and logged.
     */
    private long lastClickTime = 0;

    public TCompDRSParametersData(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A fresh theme is built from the application's theme id, and the layout is resolved from
        // a theme attribute, so the dialog layout follows the current application theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(TAppAndroPos.getInstance().getThemeResId(true), true);
        int layoutId = AndroidUtils.resolveThemeAttr(theme, R.attr.alt_params_compdrs);
        setDialogLayoutResource(layoutId);

        setPositiveButtonText(R.string.app_ok);
        setNegativeButtonText(R.string.app_cancel);
    }
    
    /**
     * Reads the fields directly, so it must run only after onBindDialogView has assigned them. The
     * keys must match those in loadSettings.
     */
    private void saveSettings() {
        PrefsNamespace preferences = AppContext.getSettings().getSection("DRSCompService");
        preferences.putString("Host", hostField.getText().toString());
        preferences.putString("LocationId", shopIdField.getText().toString());
        preferences.putString("PIN", pinField.getText().toString());
        preferences.commit();
    }

    /**
     * A missing host falls back to a built-in default; a missing location id or PIN shows as
     * empty.
     */
    private void loadSettings() {
        PrefStore preferences = AppContext.getSettings().getSection("DRSCompService");
        hostField.setText(preferences.readStringOr("Host", "https://drs-api-r1.compstar.pl"));
        shopIdField.setText(preferences.readStringOr("LocationId", ""));
        pinField.setText(preferences.readStringOr("PIN", ""));
    }

    private void registerDevice() {
        // A click arrives on the main thread, so the first call starts a new thread running this
        // same method and returns. The second call, off the main thread, can block on the
        // confirmation dialog and the service calls.
        if (AndroidUtils.isMainThread()) {
            new Thread(this::registerDevice).start();
            return;
        }
        // Only an explicit NO aborts; any other result continues with registration.
        if (AppContext.getDialogs().askYesNo((Activity) getContext(), "System kaucyjny Comp",
                "Czy chcesz dokonać rejestracji kasy?", false) == AlertService.DialogResult.NO)
            return;

        String host = hostField.getText().toString();
        String locationId = shopIdField.getText().toString();
        String pin = pinField.getText().toString();

        try {
            TAppAndroPos application = TAppAndroPos.getInstance();

            DrsApiClient.Vendor vendor;
            DrsApiClient.PosModel model;
            // The vendor and model sent to the service come from the detected device. Aldelin
            // devices map by type, with any type not listed falling back to Next; Sunmi types
            // report as ELZAB/Sunmi; everything else reports as INSFT/mPos. The same mapping is
            // repeated in testConnection, so both must be kept in step.
            if (AppContext.getInstance().getDeviceInfo().isAldelin()) {
                vendor = DrsApiClient.Vendor.NVTUS;
                switch (AppContext.getInstance().getDeviceInfo().getDeviceType()) {
                    case K17_NextOnline:
                        model = DrsApiClient.PosModel.NextOnline;
                        break;
                    case K30_NextPro:
                        model = DrsApiClient.PosModel.NextPro;
                        break;
                    case K19_One:
                        model = DrsApiClient.PosModel.One;
                        break;
                    case K31_OnePro:
                        model = DrsApiClient.PosModel.OnePro;
                        break;
                    default:
                        model = DrsApiClient.PosModel.Next;
                        break;
                }
            } else {
                if (AppContext.getInstance().getDeviceInfo().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait)) {
                    vendor = DrsApiClient.Vendor.ELZAB;
                    model = DrsApiClient.PosModel.Sunmi;
                } else {
                    vendor = DrsApiClient.Vendor.INSFT;
                    model = DrsApiClient.PosModel.mPos;
                }
            }

            FiscalSettings fiscalSettings = application.getShopInfo();

            DrsHandler drsHandler = new DrsHandler(
                    application.getSettingsStore(),
                    application.getPos().getId(),
                    AppContext.getLogger(),
                    application.getDatabase2()
            );

            // The data directory is the app's files directory plus "/data/", passed through
            // resolvePath.
            AuthSession authSession = new AuthSession(
                    AppContext.getLogger(),
                    fiscalSettings,
                    drsHandler,
                    StringUtils.resolvePath(application.getFilesDir().getAbsolutePath() + "/data/"),
                    host,
                    locationId,
                    pin,
                    vendor,
                    model,
                    application.getDataFolder(),
                    application.getSerialNumber()
            );

            // The shop name shown to the user is read from the "full_name" key of the response to
            // refreshToken. Any exception from here on goes to the catch and is shown as an error.
            app.storage.DrsResponse shopProperties = authSession.refreshToken();
            String shopName = shopProperties.getString("full_name");

            AppContext.getDialogs().showInfo((Activity) getContext(), "Comp DRS",
                    "Rejestracja kasy przebiegła pomyślnie.\nDane sklepu: " + shopName +
                            "\nW celu prawidłowego działania uruchom ponownie program.");

            // The handler is reset and the fields saved only after the success message. If
            // refreshToken or anything before it throws, the stored settings stay unchanged.
            drsHandler.reset();

            saveSettings();
        } catch (Exception e) {
            AppContext.getDialogs().showError((Activity) getContext(), "Comp DRS", e.getMessage());
        }
    }

    private void testConnection() {
        // Same threading pattern as registerDevice: re-run on a new thread, then continue off the
        // main thread.
        if (AndroidUtils.isMainThread()) {
            new Thread(this::testConnection).start();
            return;
        }

        if(AppContext.getDialogs().askYesNo((Activity) getContext(), "System kaucyjny Comp",
                "Czy chcesz dokonać testu komunikacji?", false) == AlertService.DialogResult.NO)
            return;

        String host = hostField.getText().toString();
        String locationId = shopIdField.getText().toString();
        String pin = pinField.getText().toString();

        try {
            TAppAndroPos application = TAppAndroPos.getInstance();

            DrsApiClient.Vendor vendor;
            DrsApiClient.PosModel model;
            if (AppContext.getInstance().getDeviceInfo().isAldelin()) {
                vendor = DrsApiClient.Vendor.NVTUS;
                switch (AppContext.getInstance().getDeviceInfo().getDeviceType()) {
                    case K17_NextOnline:
                        model = DrsApiClient.PosModel.NextOnline;
                        break;
                    case K30_NextPro:
                        model = DrsApiClient.PosModel.NextPro;
                        break;
                    case K19_One:
                        model = DrsApiClient.PosModel.One;
                        break;
                    case K31_OnePro:
                        model = DrsApiClient.PosModel.OnePro;
                        break;
                    default:
                        model = DrsApiClient.PosModel.Next;
                        break;
                }
            } else {
                if (AppContext.getInstance().getDeviceInfo().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait)) {
                    vendor = DrsApiClient.Vendor.ELZAB;
                    model = DrsApiClient.PosModel.Sunmi;
                } else {
                    vendor = DrsApiClient.Vendor.INSFT;
                    model = DrsApiClient.PosModel.mPos;
                }
            }

            FiscalSettings fiscalSettings = application.getShopInfo();

            DrsHandler drsHandler = new DrsHandler(
                    application.getSettingsStore(),
                    application.getPos().getId(),
                    AppContext.getLogger(),
                    application.getDatabase2()
            );

            AuthSession authSession = new AuthSession(
                    AppContext.getLogger(),
                    fiscalSettings,
                    drsHandler,
                    StringUtils.resolvePath(application.getFilesDir().getAbsolutePath() + "/data/"),
                    host,
                    locationId,
                    pin,
                    vendor,
                    model,
                    application.getDataFolder(),
                    application.getSerialNumber()
            );

            String result = "";
            // Unlike registration, the test neither resets the handler nor saves the fields, so
            // the tested values persist only if the user then presses OK.
            Config config = new Config(authSession.getToken());
            result += "Połączenie nazwiązano prawidłowo.\n";
            // A null name or deactivation message is printed as empty text.
            result += "\nNazwa stanowiska: " + ((config.getName() != null) ? config.getName() : "");
            result += "\nMCUID: " + config.getMcuId();
            result += "\nStan aktywacji: " + (config.isDeactivate() ? "nieaktywny" : "aktywny");
            // The deactivation message line appears only when the configuration reports
            // deactivation.
            if(config.isDeactivate()) {
                result += "\nKomunikat dezaktywacji: " + ((config.getDeactivationMessage() != null) ? config.getDeactivationMessage() : "");
            }

            AppContext.getDialogs().showInfo((Activity) getContext(), "Comp DRS", result);

        } catch (Exception e) {
            AppContext.getDialogs().showError((Activity) getContext(), "Comp DRS", e.getMessage());
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        hostField = view.findViewById(R.id.et_compdrs_apiurl);
        shopIdField = view.findViewById(R.id.et_compdrs_shopid);
        pinField = view.findViewById(R.id.et_compdrs_pin);
        registrationButton = view.findViewById(R.id.btn_compdrs_registration);
        testConnectionButton = view.findViewById(R.id.btn_compdrs_testConnection);

        registrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // elapsedRealtime is a monotonic clock, so wall-clock changes do not affect the
                // check. lastClickTime updates only on accepted presses: presses at 5000, 5600 and
                // 6100 ms are accepted, rejected and accepted.
                if((android.os.SystemClock.elapsedRealtime() - lastClickTime) < 1000){
                    AppContext.getLogger().log(Level.SEVERE, "Zablokowano podwójne naciśnięcie klawisza (CompDRS: btnRegistration)");
                    return;
                }
                lastClickTime = android.os.SystemClock.elapsedRealtime();

                registerDevice();
            }
        });

        testConnectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((android.os.SystemClock.elapsedRealtime() - lastClickTime) < 1000){
                    AppContext.getLogger().log(Level.SEVERE, "Zablokowano podwójne naciśnięcie klawisza (CompDRS: btnRegistration)");
                    return;
                }
                lastClickTime = android.os.SystemClock.elapsedRealtime();

                testConnection();
            }
        });

        // Runs last, after the fields are found, and on every bind, so each opening shows the
        // stored values rather than earlier unsaved edits.
        loadSettings();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button saves the fields; other buttons leave the stored values as they
        // were.
        if (which == DialogInterface.BUTTON_POSITIVE)
            saveSettings();
    }
}
