/*
 * Edits receipt-export settings in a preference dialog: the enabled flag, location id, PIN and API
 * address, plus a button that registers the device. onBindDialogView loads the stored values, the
 * PIN from a file in the data directory, and wires one watcher that toggles the fields and sets
 * the changed flag. onDialogClosed saves only on OK when something changed. registerDevice saves
 * the fields, shows a non-cancelable progress dialog and runs performRegistration on a worker
 * thread. That method obtains or creates the API client, registers, and shows the result in a
 * dialog.
 */
package pl.com.galnolix.receiptexport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.logging.Level;

import app.db.DatabaseException;
import app.report.ReportException;
import app.report.SettingsStore;
import app.resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import ui.progress.ProgressDialogReporter;

public class TNielsenPreferences extends DialogPreference {

    /**
     * Initialised when the preference is constructed, so the application services must already
     * exist at that point.
     */
    SettingsStore settings = AppContext.getServices().getSettings();
    /**
     * File name inside ExportUtils.getDataDir() used for the PIN by loading, registering and
     * saving.
     */
    final String fileName = "tpk_pin.dat";
    CheckBox enabledCheck;
    EditText locationIdEdit;
    EditText pinEdit;
    // Set once the user edits any field; settings are saved on close only then.
    private boolean changed;
    private Button registerButton;
    private EditText apiEdit;

    /**
     * Only forwards to the shared PreferenceWatcher, so checkbox and text changes go through one
     * object.
     */
    private class EnabledCheckListener implements CompoundButton.OnCheckedChangeListener {

        private PreferenceWatcher watcher;

        private EnabledCheckListener(PreferenceWatcher watcher) {
            this.watcher = watcher;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            watcher.onCheckedChanged(buttonView, isChecked);
        }
    }

    private class PreferenceWatcher implements TextWatcher, CompoundButton.OnCheckedChangeListener {

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            markDirty();
        }

        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        /**
         * The register button follows only whether the location id is non-empty; the checkbox is
         * not consulted here.
         */
        public void afterTextChanged(Editable editable) {
            if (locationIdEdit != null && locationIdEdit.length() != 0) {
                registerButton.setEnabled(true);
            } else {
                registerButton.setEnabled(false);
            }
            markDirty();
        }

        /**
         * Checked enables the three fields, and enables register only when the location id is
         * non-empty; unchecked disables all four controls.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (enabledCheck.isChecked()) {
                locationIdEdit.setEnabled(true);
                pinEdit.setEnabled(true);
                apiEdit.setEnabled(true);
                if (locationIdEdit.length() == 0) {
                    registerButton.setEnabled(false);
                } else {
                    registerButton.setEnabled(true);
                }
            } else {
                locationIdEdit.setEnabled(false);
                pinEdit.setEnabled(false);
                registerButton.setEnabled(false);
                apiEdit.setEnabled(false);
            }

            markDirty();
        }
    }

    protected void markDirty() {
        changed = true;
    }

    /**
     * Saves location id, API address and the PIN file, but not the Enabled flag, before
     * registering. A failed save only logs a warning and registration still proceeds. The PIN is
     * passed through ExportUtils.unscrambleLegacy before writing, and onBindDialogView reads it
     * back through ExportUtils.unscramble.
     */
    private void registerDevice() {
        AppLogger logger = Loggers.createPrefixed("TPK", AppContext.getLogger());
        final String pinText = pinEdit.getText().toString();
        try {
            settings.writeString("TPK", "LocationId", locationIdEdit.getText().toString());
            settings.writeString("TPK", "Api", apiEdit.getText().toString());
            settings.flush();
            String unscrambledPin = ExportUtils.unscrambleLegacy(pinText);
            String fullPath = ExportUtils.getDataDir();
            ExportUtils.writeFile(fullPath, fileName, unscrambledPin);
        } catch (Exception ex) {
            AppContext.getLogger().log(Level.WARNING, AppContext.getCurrentActivity().getResources().getString(StringIds.settingsSaveFailed));
        }

        final DelayedProgressDialog progr = new DelayedProgressDialog(context);
        progr.setTitle("Rejestracja");
        progr.setIndeterminate(true);
        // Non-cancelable, so the user cannot dismiss it while the worker thread runs; the worker
        // releases it through the reporter.
        progr.setCancelable(false);
        progr.setDelay(1000);
        progr.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progr.show();
        // The cast needs the preference to be inflated with an Activity context, or it throws
        // ClassCastException.
        final ProgressDialogReporter reporter = new ProgressDialogReporter(progr, (Activity) context);
        reporter.setStageDescription("Rejestracja...");
        // Registration runs off the UI thread; the lambda captures the prefixed logger for a
        // possible ExportService creation.
        Thread thread = new Thread(() -> performRegistration(logger, reporter));
        thread.start();
    }

    /**
     * When no client is registered, it constructs an ExportService with the current token and key,
     * discards that object and looks the client up again. If the client is still null, a fixed
     * error message is shown. Any Throwable goes to an error dialog.
     */
    private void performRegistration(AppLogger logger, ProgressDialogReporter reporter) {
        String statusMsg = "";

        try {
            String currenToken = ExportUtils.getCurrentToken();
            String cryptoKey = ExportUtils.getCurrentCryptoKey();

            TpkApiClient communicator = ExportService.getTpkCommunicator(ExportService.tpkName);
            if (communicator == null) {
                new ExportService("TPK", currenToken, cryptoKey, logger, false, false);
                communicator = ExportService.getTpkCommunicator(ExportService.tpkName);
            }

            if (communicator != null) {
                statusMsg = communicator.register();
            } else {
                statusMsg = "Nieznany błąd przy próbie rejestracji.";
            }

            AppContext.getDialogHelper().showInfoDialog((Activity) context, "Powiadomienie", statusMsg);

        } catch (Throwable e1) {
            try {
                AppContext.getDialogHelper().showErrorDialog((Activity) context, "Błąd: ", e1.getMessage());
            } catch (Throwable e2) {
                // Released here before rethrowing, because the release after the try is skipped
                // when the error dialog itself fails.
                reporter.release();
                throw e2;
            }
        }
        reporter.release();
    }

    public TNielsenPreferences(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept in its own field because the dialogs and the progress reporter need it as an
        // Activity.
        this.context = context;
        setDialogLayoutResource(LayoutIds.nielsenPreferences);
        setPositiveButtonText(StringIds.dialogOk);
        setNegativeButtonText(StringIds.dialogCancel);
    }

    /**
     * Runs on each dialog opening and re-reads the stored settings and PIN file, so edits from a
     * cancelled dialog are not carried over.
     */
    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);
        enabledCheck = (CheckBox) view.findViewById(ViewIds.enabledCheckBox);
        locationIdEdit = (EditText) view.findViewById(ViewIds.locationIdEdit);
        pinEdit = (EditText) view.findViewById(ViewIds.pinEdit);
        registerButton = (Button) view.findViewById(ViewIds.registerButton);

        TextView autoRegistationView = (TextView) view.findViewById(ViewIds.autoRegistrationLabel);
        boolean enabled = settings.readBooleanOr("TPK", "Enabled", false);
        String locationId = settings.readStringOr("TPK", "LocationId", "");
        String fullPath = ExportUtils.getDataDir();
        String scrambledPinStored = ExportUtils.readFileText(fullPath, fileName);
        String pinStored = ExportUtils.unscramble(scrambledPinStored);
        // Falls back to a built-in address when no Api setting is stored.
        String apiPath = settings.readStringOr("TPK", "Api", "https://apd-api-r1.example");

        apiEdit = (EditText) view.findViewById(ViewIds.apiEdit);
        apiEdit.setText(apiPath);
        // Any exception while reading AutoRegistration is ignored and leaves the label hidden or
        // shown as the layout defines it.
        try {

            String pinmark = ExportUtils.readTpkSetting("AutoRegistration");
            boolean test = Boolean.parseBoolean(pinmark);
            if (test) {
                autoRegistationView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {

        }

        // A long press switches to the test endpoint.
        apiEdit.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                apiEdit.setText("https://test-apd-api-r1.example");
                return true;
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerDevice();
            }
        });

        // The values are set before the watchers are attached, so loading them does not mark the
        // dialog as changed.
        enabledCheck.setChecked(enabled);
        locationIdEdit.setText(locationId);
        pinEdit.setText(pinStored);

        boolean isRegistered = settings.readBooleanOr("TPK", "Registered", false);
        // Once registered, the enabled checkbox is locked; the other fields still follow its
        // stored state.
        if (isRegistered) {
            TextView registeredLabel = (TextView) view.findViewById(ViewIds.registeredLabel);

            enabledCheck.setEnabled(false);
            registeredLabel.setVisibility(View.VISIBLE);
        }

        // Same enablement rules as PreferenceWatcher.onCheckedChanged, applied once for the loaded
        // state.
        if (!enabledCheck.isChecked()) {
            locationIdEdit.setEnabled(false);
            pinEdit.setEnabled(false);
            registerButton.setEnabled(false);
            apiEdit.setEnabled(false);
        }

        if (enabledCheck.isChecked()) {
            if (locationIdEdit.length() == 0) {
                registerButton.setEnabled(false);
            }
        }

        PreferenceWatcher watcher = new PreferenceWatcher();
        EnabledCheckListener listener = new EnabledCheckListener(watcher);
        enabledCheck.setOnCheckedChangeListener(listener);

        locationIdEdit.addTextChangedListener(watcher);
        pinEdit.addTextChangedListener(watcher);
        apiEdit.addTextChangedListener(watcher);

        // Reset last so that only edits made by the user count as changes.
        changed = false;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        String unscrambledPin;
        final String pinText = pinEdit.getText().toString();
        // Unlike registerDevice, this also writes Enabled; a failed save is only logged.
        if (positiveResult && changed) {
            try {
                settings.writeBoolean("TPK", "Enabled", enabledCheck.isChecked());
                settings.writeString("TPK", "LocationId", locationIdEdit.getText().toString());
                settings.writeString("TPK", "Api", apiEdit.getText().toString());
                settings.flush();
                unscrambledPin = ExportUtils.unscrambleLegacy(pinText);
                String fullPath = ExportUtils.getDataDir();
                ExportUtils.writeFile(fullPath, fileName, unscrambledPin);

            } catch (Exception ex) {
                AppContext.getLogger().log(Level.WARNING, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Set in the constructor and cast to Activity where dialogs are shown.
     */
    private Context context;
}
