/*
 * Edits four RAD3 settings (enabled flag, location ID, server, calculate value) kept in a
 * preferences namespace, and offers Test and Register actions that run a Rad3Engine on a worker
 * thread. onBindDialogView loads the stored values into the views and wires the listeners. Edits
 * to the text fields, spinner or checkbox set the changed flag, and onDialogClosed writes all four
 * values back only when that flag is set and the dialog was confirmed. Ticking the enable box goes
 * through a license-acceptance dialog: CheckedChangeListener opens it, and LicenseClickListener
 * sets the box to the answer, applies PreferenceWatcher's enable/disable logic, then re-attaches
 * itself.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import app.devicedb.AppException;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import pl.com.galnolix.android.device.DeviceInfo;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import app.report.PrefStore;
import app.report.ReportException;
import ui.progress.ProgressDialogReporter;
import fiscal.protocol2.CompanyRecord;
import app.rad3.Rad3Engine;
import fiscal.text.StringUtils;
import app.util.AndroidUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Dialogi obslugujacy preferencje konfiguracyjne klienta MPlatform.
 */
public class TRAD3Preference extends DialogPreference {

  /**
   * Namespace written by onDialogClosed and by a successful registration; onBindDialogView looks
   * the same namespace up again to read the values it shows.
   */
  private final PrefStore settings;

  /**
   * Context from the constructor; the Test, Register and license flows cast it to Activity, and
   * showLicenseDialog skips its dialog when it is not one.
   */
  private Context context;

  /**
   * Created in onBindDialogView; its delegate is reused by showLicenseDialog and
   * LicenseClickListener to apply the enable state, so those paths need the view bound first.
   */
  private CheckedChangeListener checkListener;

  // edit pola tekstowe dialogu i ich wartosci
  private EditText locationIdEdit;
  private EditText serverEdit;
  private Spinner calculateSpinner;
  private CheckBox enabledBox;
  /**
   * Stored values for the calculate setting, index-aligned with the spinner entries;
   * onDialogClosed maps the selected position back through this array.
   */
  private String[] calculateValues;

  private Button testButton;
  private Button registerButton;

  // saygnalizacja czy wartosci zmieniono
  private boolean changed;

  /**
   * Konstruktor.
   * 
   * @param context
   * @param attrs
   */
  @SuppressWarnings("deprecation")
public TRAD3Preference(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    this.settings = AppContext.getConfig().getPrefs("MplatformRAD3");

    int theme = TAppAndroPos.getInstance().getThemeResId(true);
    // A separate theme is built from the app theme so the dialog layout can be resolved from a
    // theme attribute instead of a fixed layout ID.
    Resources.Theme t = context.getResources().newTheme();
    t.applyStyle(theme, true);
    int layoutId = AndroidUtils.resolveThemeAttr(t, R.attr.alt_rad3_params);

    setDialogLayoutResource(layoutId);
    setPositiveButtonText(R.string.app_ok);
    setNegativeButtonText(R.string.app_cancel);
  }

  /**
   * Odfacza check box dialogu w momencie anulowania okienka licencji.
   * 
   * @param dialog
   */
  private void uncheckOnCancel(DialogInterface dialog) {
    // Runs when the license dialog is cancelled without a button; the listener is still attached,
    // so this unticking goes through CheckedChangeListener, which disables the fields and marks
    // the change.
    enabledBox.setChecked(false);
  }

  /**
   * Wywoluje wlasne okienko dialogu weryfikacji licencji jezeli kontekst jest aktywnoscia.
   * 
   * @param checkBox
   */
  @SuppressLint("InflateParams")
private void showLicenseDialog(final CompoundButton checkBox) {
    // Without an Activity there is no inflater to build the license dialog, so the tick is
    // accepted at once by handing it to the enable logic.
    if (!(context instanceof Activity)) {
      checkListener.delegate.onCheckedChanged(checkBox, true);
      return;
    }

    Activity a = (Activity) context;
    // ustawiamy schemat kolorow dialogu
    a.setTheme(TAppAndroPos.getInstance().getThemeResId(true));
    // zalaczamy odpowiedni layout okienka z potwierdzeniem licencji
    int layoutId = AndroidUtils.resolveThemeAttr(a.getTheme(), R.attr.alt_dialog_mem_mplatform_license);
    // Null parent because the inflated view becomes the whole content of a new Dialog.
    View layout = a.getLayoutInflater().inflate(layoutId, null, false);

    ImageView image = (ImageView) layout.findViewById(R.id.rad_logo);
    TextView text = (TextView) layout.findViewById(R.id.rad_license);

    // tworzymy nowe okienko dialogowe i wstawiamy zalaczony layout z odpowiednim schematem kolorow
    final Dialog dialog = new Dialog(getContext());
    dialog.setCancelable(true);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // ustawiamy przezroczystosc jedynie jezeli nie jest to terminal
    if (!usesLicensedTerminal()) {
      // On licensed terminals the default window background is kept; elsewhere it is made
      // transparent so only the layout is drawn.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    dialog.setContentView(layout);

    // In this environment the logo is swapped and given a fixed 320x200 pixel size, with top and
    // bottom margins of -35 and -55 that pull the surrounding views closer to it.
    if (image != null && TAppAndroPos.getInstance().isRad3EpEnvironment()) {
      image.setImageResource(R.drawable.europlatform_logo);
      int pixelsWidth = 320;
      int pixelsHeight = 200;
      LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(pixelsWidth, pixelsHeight);
      int pixelLeftMargin = 0;
      int pixelTopMargin = -35;
      int pixelRightMargin = 0;
      int pixelBottomMargin = -55;
      imageLayoutParams.setMargins(pixelLeftMargin, pixelTopMargin, pixelRightMargin, pixelBottomMargin);
      image.setLayoutParams(imageLayoutParams);
    }

    if (text != null && TAppAndroPos.getInstance().isRad3EpEnvironment()) {
      text.setText(R.string.rad_license_text_europlatform);
    }

    // One listener serves OK and both cancel buttons; it tells them apart by view ID.
    LicenseClickListener delegate = new LicenseClickListener(checkBox, dialog);
    Button okButton = (Button) layout.findViewById(R.id.dlg_mem_btnOk);
    Button cancelButton = (Button) layout.findViewById(R.id.dlg_mem_btnCancel);
    Button cancelButtonForLt = (Button) layout.findViewById(R.id.lt_dlgrp_btnExit);

    // przycisk OK ustawiamy domyslnie nieaktywny
    okButton.setEnabled(false);
    okButton.setOnClickListener(delegate);
    cancelButton.setOnClickListener(delegate);
    if (cancelButtonForLt != null) {
      cancelButtonForLt.setOnClickListener(delegate);
    }

    CheckBox acceptLicense = (CheckBox) layout.findViewById(R.id.cb_dlg_mpl_accept);
    // OK becomes enabled only while the acceptance box is ticked and is disabled again when it is
    // unticked.
    acceptLicense.setOnCheckedChangeListener(new EnableOnCheckListener(okButton));

    // Back press or an outside touch closes the dialog without a button click, so the enable box
    // is unticked here to match a refused license.
    dialog.setOnCancelListener(dlg -> uncheckOnCancel(dlg));

    dialog.show();
  }

  /**
   * Zwraca informacje czy urzadzenie jest mPay POS, NexGo lub AldelinSDF64.
   * 
   * @return
   */
  public boolean usesLicensedTerminal() {
    // True for any device reported as a terminal, and for the two listed device types.
    DeviceInfo device = AppContext.getConfig().getDeviceInfo();
    return device.isTerminal() || device.isAnyOf(DeviceInfo.DeviceType.NexGo, DeviceInfo.DeviceType.AldelinSDF64);
  }

  /**
   * Called by every listener on the dialog views; onDialogClosed saves nothing unless this ran
   * after binding.
   */
  protected void markChanged() {
    this.changed = true;
  }

  /**
   * Runs each time the dialog opens, so the views always start from the stored values rather than
   * from earlier unsaved edits.
   */
  @Override
  public void onBindDialogView(View v) {
    super.onBindDialogView(v);

    // odczytujemy aktualna kombinacje ustawien
    enabledBox = (CheckBox) v.findViewById(R.id.cbChecked);
    locationIdEdit = (EditText) v.findViewById(R.id.etLocationId);
    serverEdit = (EditText) v.findViewById(R.id.etServer);
    calculateSpinner = (Spinner) v.findViewById(R.id.spCalculate);
    calculateValues = context.getResources().getStringArray(R.array.preferences_rad3_calculate_listValues);

    // Defaults when nothing is stored: disabled, empty location ID, a built-in server address, and
    // the calculate value calculate2.
    PrefStore settings = AppContext.getConfig().getPrefs("MplatformRAD3");
    boolean isEnabled = settings.readBooleanOr("RAD3Enabled", false);
    String locationId = settings.readStringOr("RAD3LocationID", "");
    String server = settings.readStringOr("RAD3Server", "https://rad.mparagon.pl:10443");
    String calculate = settings.readStringOr("RAD3Calculate", "calculate2");

    // inicjujemy wyswietlane wartosci
    enabledBox.setChecked(isEnabled);
    locationIdEdit.setText(locationId);
    serverEdit.setText(server);
    // If the stored value is not in calculateValues, no selection is made and the spinner keeps
    // its current position, which onDialogClosed would save.
    for (int i = 0; i < calculateValues.length; i++) {
      if (calculateValues[i].equals(calculate)) {
        calculateSpinner.setSelection(i);
      }
    }

    // This instance handles spinner selection and is the delegate of the checkbox listener; the
    // two text fields get their own instances, which only mark the change.
    PreferenceWatcher brd = new PreferenceWatcher();

    checkListener = new CheckedChangeListener(brd);

    // Listeners are attached only after the stored values are shown, so loading them neither opens
    // the license dialog nor marks a change.
    enabledBox.setOnCheckedChangeListener(checkListener);
    locationIdEdit.addTextChangedListener(new PreferenceWatcher());
    serverEdit.addTextChangedListener(new PreferenceWatcher());
    calculateSpinner.setOnItemSelectedListener(brd);


    testButton = (Button) v.findViewById(R.id.btnTest);
    testButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onBtnTest(v);
      }
    });

    registerButton = (Button) v.findViewById(R.id.btnRegister);
    registerButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onBtnRegister(v);
      }
    });

    // Only the two buttons follow the stored flag here; the fields and spinner get their enabled
    // state from PreferenceWatcher once the box or spinner changes.
    if (isEnabled) {
      testButton.setEnabled(true);
      registerButton.setEnabled(true);
    } else {
      testButton.setEnabled(false);
      registerButton.setEnabled(false);
    }

    // Outside test mode the calculate and server rows are hidden, yet their current values are
    // still written on close.
    if (!TAppAndroPos.getInstance().isTestMode()) {
      TableRow rToCalculate = (TableRow) v.findViewById(R.id.tableRowCalculate);
      TableRow rServer = (TableRow) v.findViewById(R.id.tableRowServer);
      rToCalculate.setVisibility(View.GONE);
      rServer.setVisibility(View.GONE);
    }

    // Reset last so nothing done while binding counts as a user edit.
    changed = false;
  }

  /**
   * Registers the device on a worker thread, using the server and location ID as typed, stores the
   * returned register number as the location ID and shows the company data that comes back.
   */
  public void onBtnRegister(View v) {
    DelayedProgressDialog progressDialog = new DelayedProgressDialog(context);
    progressDialog.setTitle(R.string.preferences_mplatform_rad3_prog_reg);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setDelay(1000);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.show();

    // The reporter and the result dialogs cast context to Activity, so this action needs the
    // preference to be hosted in an Activity.
    final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, (Activity) context);
    reporter.setStageDescription(context.getResources().getString(R.string.preferences_mplatform_rad3_prog_reg_desc));

    new Thread(new Runnable() {
      public void run() {
        TAppAndroPos.getInstance();
        AppLogger log = Loggers.create("RD3", AppContext.getLogger());

        // pobieramy sciezke katalogu roboczego
        String wk = StringUtils.normalizePath(context.getFilesDir().getAbsolutePath() + "/data/");
        String outsideUrl = serverEdit.getText().toString();

        // pobiera nr POS, NIP
        String pos;
        // A missing POS number or NIP does not abort the request; each falls back to an empty
        // string and the engine is still built.
        try {
          pos = TAppAndroPos.getInstance().getPosNumber();
        } catch (AppException ex) {
          pos = "";
        }
        String nip;
        try {
          nip = TAppAndroPos.getInstance().getCompanyData().getNip();
        } catch (AppException ex) {
          nip = "";
        }

        Rad3Engine rad3Engine = null;
        try {
          rad3Engine = new Rad3Engine(log, pos, nip,
              locationIdEdit.getText().toString(), wk, outsideUrl, TAppAndroPos.getInstance().getPos().getNumber(), AppContext.getConfig()
                  .getDeviceInfo().getDeviceType());

          // The typed location ID is sent, but the stored value is read from getRegisterNumber
          // afterwards, so it may differ from what was typed.
          CompanyRecord result = rad3Engine.registerDevice(locationIdEdit.getText().toString());
          final String registerNumber = rad3Engine.getRegisterNumber();
          // Committed at once, whatever the user later picks in the preference dialog; the field
          // update is posted because this code runs on the worker thread.
          settings.putString("RAD3LocationID", registerNumber);
          ((PrefsNamespace) settings).commit();
          locationIdEdit.post(() -> locationIdEdit.setText(registerNumber));

          // Up to three lines: full name (else short name), then street, house and apartment, then
          // postal code and city; missing parts keep their separators, so street Long with
          // apartment 5 and no house number gives Long, two spaces, 5.
          String companyDetails = "";
          if (result != null) {
            if (result.getFullName() != null && result.getFullName().length() > 0) {
              companyDetails += result.getFullName();
            } else if (result.getShortName() != null) {
              companyDetails += result.getShortName();
            }
            companyDetails += "\n";

            if (result.getAddress().getStreet() != null)
              companyDetails += result.getAddress().getStreet();
            companyDetails += " ";

            if (result.getAddress().getHouseNumber() != null)
              companyDetails += result.getAddress().getHouseNumber();
            companyDetails += " ";

            if (result.getAddress().getApartmentNumber() != null)
              companyDetails += result.getAddress().getApartmentNumber();
            companyDetails += "\n";

            if (result.getAddress().getPostalCode() != null)
              companyDetails += result.getAddress().getPostalCode();
            companyDetails += " ";

            if (result.getAddress().getCity() != null)
              companyDetails += result.getAddress().getCity();
          }

          AppContext.getDialogs().showInfo(
              (Activity) context,
              context.getResources().getString(R.string.preferences_mplatform_rad3_prog_reg),
              context.getResources().getString(R.string.preferences_mplatform_rad3_prog_reg_result) + "\n\n"
                  + companyDetails);
        } catch (Exception ex) {
          // Any failure, including building the engine, is shown with the exception message.
          AppContext.getDialogs().showError((Activity) context, context.getResources().getString(R.string.preferences_mplatform_rad3_prog_reg),
              ex.getMessage());
        } finally {
          // stop runs whenever the engine was built, even when registration failed, and release
          // ends the progress dialog on every path.
          if (rad3Engine != null) {
            rad3Engine.stop();
          }
          reporter.release();
        }
      }
    }, "TRAD3Preference.onBtnRegister()").start();
  }

  /**
   * Obsluguje wybranie przycisku Test.
   * 
   * @param v
   */
  public void onBtnTest(View v) {
    DelayedProgressDialog progressDialog = new DelayedProgressDialog(context);
    progressDialog.setTitle(R.string.preferences_mplatform_rad3_prog_test);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setDelay(1000);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.show();

    final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, (Activity) context);
    reporter.setStageDescription(context.getResources().getString(R.string.preferences_mplatform_rad3_prog_test_desc));

    new Thread(new Runnable() {
      public void run() {
        TAppAndroPos.getInstance();
        AppLogger log = Loggers.create("RD3", AppContext.getLogger());

        // pobieramy sciezke katalogu roboczego
        String wk = StringUtils.normalizePath(context.getFilesDir().getAbsolutePath() + "/data/");
        String outsideUrl = serverEdit.getText().toString();

        // pobiera numer kasy, NIP
        String pos;
        try {
          pos = TAppAndroPos.getInstance().getPosNumber();
        } catch (AppException ex) {
          pos = "";
        }
        String nip;
        try {
          nip = TAppAndroPos.getInstance().getCompanyData().getNip();
        } catch (AppException ex) {
          nip = "";
        }

        Rad3Engine rad3Engine = null;
        try {
          // The engine is built from the field values, so the test uses what is typed, not what is
          // stored; nothing is written.
          rad3Engine = new Rad3Engine(log, pos, nip, locationIdEdit.getText()
              .toString(), wk, outsideUrl, TAppAndroPos.getInstance().getPos().getNumber(), AppContext.getConfig().getDeviceInfo().getDeviceType());

          rad3Engine.testConnection();

          AppContext
              .getDialogs()
              .showInfo((Activity) context,
                  context.getResources().getString(R.string.preferences_mplatform_rad3_prog_test),
                  context.getResources().getString(R.string.preferences_mplatform_rad3_prog_test_result));
        } catch (Exception ex) {
          AppContext.getDialogs().showError((Activity) context, context.getResources().getString(R.string.preferences_mplatform_rad3_prog_test),
              ex.getMessage());
        } finally {
          if (rad3Engine != null) {
            rad3Engine.stop();
          }
          reporter.release();
        }
      }
    }, "TRAD3Preference.onBtnTest()").start();
  }

  /**
   * When OK was pressed and anything changed, all four values are written together; Cancel or an
   * untouched dialog leaves storage as it was. A failed write is only printed.
   */
  @Override
  protected void onDialogClosed(boolean okToSave) {
    if (changed && okToSave) {
      try {
        settings.putBoolean("RAD3Enabled", enabledBox.isChecked());
        settings.putString("RAD3LocationID", locationIdEdit.getText().toString());
        settings.putString("RAD3Server", serverEdit.getText().toString());
        settings.putString("RAD3Calculate", this.calculateValues[calculateSpinner.getSelectedItemPosition()]);
        ((PrefsNamespace) settings).commit();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Pozwala wlaczyc i wylaczyc pola tekstowe edycji.
   */
  protected class PreferenceWatcher implements TextWatcher, CompoundButton.OnCheckedChangeListener,
      Spinner.OnItemSelectedListener {

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      markChanged();
    }

    /**
     * Enabling turns on the fields and both buttons and makes Register visible; disabling turns
     * them off but leaves Register's visibility as it was.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (enabledBox.isChecked()) {
        locationIdEdit.setEnabled(true);
        serverEdit.setEnabled(true);
        calculateSpinner.setEnabled(true);
        testButton.setEnabled(true);
        registerButton.setEnabled(true);
        registerButton.setVisibility(View.VISIBLE);
      } else {
        locationIdEdit.setEnabled(false);
        serverEdit.setEnabled(false);
        calculateSpinner.setEnabled(false);
        testButton.setEnabled(false);
        registerButton.setEnabled(false);
      }

      markChanged();
    }

    /**
     * Applies the same enable state as onCheckedChanged, so a spinner selection also brings the
     * controls in line with the box before marking the change.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
      if (enabledBox.isChecked()) {
        locationIdEdit.setEnabled(true);
        serverEdit.setEnabled(true);
        calculateSpinner.setEnabled(true);
        testButton.setEnabled(true);
        registerButton.setEnabled(true);
        registerButton.setVisibility(View.VISIBLE);
      } else {
        locationIdEdit.setEnabled(false);
        serverEdit.setEnabled(false);
        calculateSpinner.setEnabled(false);
        testButton.setEnabled(false);
        registerButton.setEnabled(false);
      }

      markChanged();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

  }

  /**
   * Obsluguje zdarzenie zmiany stanu CheckBox'a.
   */
  private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    /** Do ktorego zdarzenia przypiac to zdarzenie. */
    private PreferenceWatcher delegate;

    /**
     * Konstruktor.
     * 
     * @param delegateTo
     */
    private CheckedChangeListener(PreferenceWatcher delegateTo) {
      this.delegate = delegateTo;
    }

    /**
     * jezeli checkbox is zaznaczony to wywolywane jest okno potwierdzenia licencji. Potwierdzenie
     * ustawia checkbox na true. W przeciwnym razie checkbox jest ustawiany na false.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Unticking passes straight through; a tick is held until the license dialog answers, with
      // the box already shown as ticked.
      if (!isChecked) {
        delegate.onCheckedChanged(buttonView, isChecked);
      } else {
        showLicenseDialog(buttonView);
      }
    }

  }

  /**
   * Obsluguje zdarzenie wyboru guzika w dialogu potwierdzeniem licencji MPlatformy.
   */
  private class LicenseClickListener implements View.OnClickListener {

    private final CompoundButton button;

    private final Dialog dialog;

    /**
     * Konstruktor.
     * 
     * @param button
     * @param dialog
     */
    private LicenseClickListener(CompoundButton button, Dialog dialog) {
      this.button = button;
      this.dialog = dialog;
    }

    /** Integruje zdarzenie wboru przycisku w dialogu z preferencjami CheckBoxa. */
    public void onClick(View v) {
      boolean setCheckedNewValue;
      // zdejmujemy zdarzenie wylikwania zmiany OnChecked
      if (v.getId() == R.id.dlg_mem_btnOk) {
        // Detached first so the setChecked below does not loop back into CheckedChangeListener and
        // open the license dialog again.
        button.setOnCheckedChangeListener(null);
        setCheckedNewValue = true;
      } else if (v.getId() == R.id.dlg_mem_btnCancel || v.getId() == R.id.lt_dlgrp_btnExit) {
        button.setOnCheckedChangeListener(null);
        setCheckedNewValue = false;
      } else {
        // Clicks from any other view are ignored and leave the dialog open.
        return;
      }
      // ustawiamy check button na stanie jak trzeba
      button.setChecked(setCheckedNewValue);

      // wylikwyjemy zmiany checkbox
      checkListener.delegate.onCheckedChanged(button, setCheckedNewValue);

      // dodajemy zdarzenie wylikwania zmiany OnChecked
      button.setOnCheckedChangeListener(checkListener);

      dialog.dismiss();
    }

  }

  /**
   * Keeps the license dialog's OK button enabled exactly while the acceptance box is ticked.
   */
  private class EnableOnCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final Button okButton;

    /**
     * Konstruktor.
     * 
     * @param button zostnie odblokowny kiedy CheckBox bedzie zaznaczony i zablokowany w
     *        przepciwnym wypadku
     */
    private EnableOnCheckListener(Button button) {
      this.okButton = button;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      okButton.setEnabled(isChecked);
    }

  }
}
