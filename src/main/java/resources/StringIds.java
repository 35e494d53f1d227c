/*
 * Maps Android string resource ids to plainly named int constants, grouped by the code that uses
 * them: message dialogs, the serial-port layer and the receipt export. Each constant holds the
 * same id as its R field, so it can be passed wherever a string resource id is expected, for
 * example to getString. No constant holds text itself; the wording and its translations stay in
 * the resource files.
 */
package resources;

import pl.com.galnolix.android.andropos.R;

/** String resource ids as Java constants. */
public final class StringIds {

  /**
   * The class holds only constants and is never instantiated.
   */
  private StringIds() {
  }

  // okna komunikatów
  public static final int infoTitle = R.string.alertUi_info;
  public static final int warningTitle = R.string.alertUi_warning;
  public static final int errorTitle = R.string.alertUi_error;
  public static final int causeLabel = R.string.alertUi_cause;
  public static final int ok = R.string.alertUi_ok;
  /**
   * Same resource id as ok, so editing that one string changes both names.
   */
  public static final int dialogOk = R.string.alertUi_ok;
  public static final int yes = R.string.alertUi_yes;
  public static final int no = R.string.alertUi_no;
  public static final int cancel = R.string.alertUi_cancel;
  /**
   * Same resource id as cancel; the two names always show the same text.
   */
  public static final int dialogCancel = R.string.alertUi_cancel;
  public static final int abort = R.string.alertUi_abort;

  // port layer (pl.com.galnolix.android.serialport), strings_ports.xml
  public static final int portOpenError = R.string.ports_portOpenError;
  /**
   * Like portOpenError, this one's resource key carries the ports_ prefix.
   */
  public static final int portWriteError = R.string.ports_portWriteError;

  // receipt export (receiptexport), strings_export2.xml
  public static final int invalid_start_date = R.string.export2_invalid_start_date;
  /**
   * The names in this group drop the export2_ prefix of their resource keys and otherwise keep the
   * keys as they stand, mixing snake_case and camelCase.
   */
  public static final int settings_retry_minutes = R.string.export2_settings_retry_minutes;
  public static final int mcuid_changed = R.string.export2_mcuid_changed;
  public static final int sending_diagnostics = R.string.export2_sending_diagnostics;
  public static final int return_period = R.string.export2_return_period;
  public static final int export_delayed = R.string.export2_export_delayed;
  public static final int receipt_limit_reduced = R.string.export2_receipt_limit_reduced;
  public static final int history_export_started = R.string.export2_history_export_started;
  public static final int export_from_date = R.string.export2_export_from_date;
  public static final int sending_package = R.string.export2_sending_package;
  public static final int retry_in_minutes = R.string.export2_retry_in_minutes;
  public static final int send_failed = R.string.export2_send_failed;
  public static final int history_export_finished = R.string.export2_history_export_finished;
  public static final int export_finished = R.string.export2_export_finished;
  public static final int export_error = R.string.export2_export_error;
  public static final int deregistration_started = R.string.export2_deregistration_started;
  public static final int deregistration_finished = R.string.export2_deregistration_finished;
  public static final int noExportResult = R.string.export2_noExportResult;
  public static final int autoRegistrationOn = R.string.export2_autoRegistrationOn;
  public static final int autoRegistrationOff = R.string.export2_autoRegistrationOff;
  public static final int tpkEnabled = R.string.export2_tpkEnabled;
  public static final int tpkDisabled = R.string.export2_tpkDisabled;
  public static final int tpkRegistered = R.string.export2_tpkRegistered;
  public static final int tpkNotRegistered = R.string.export2_tpkNotRegistered;
  public static final int settingsSaveFailed = R.string.export2_settingsSaveFailed;
}
