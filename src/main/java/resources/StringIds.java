package resources;

import pl.com.galnolix.android.andropos.R;

/** String resource ids as Java constants. */
public final class StringIds {

  private StringIds() {
  }

  // okna komunikatów
  public static final int infoTitle = R.string.alertUi_info;
  public static final int warningTitle = R.string.alertUi_warning;
  public static final int errorTitle = R.string.alertUi_error;
  public static final int causeLabel = R.string.alertUi_cause;
  public static final int ok = R.string.alertUi_ok;
  public static final int dialogOk = R.string.alertUi_ok;
  public static final int yes = R.string.alertUi_yes;
  public static final int no = R.string.alertUi_no;
  public static final int cancel = R.string.alertUi_cancel;
  public static final int dialogCancel = R.string.alertUi_cancel;
  public static final int abort = R.string.alertUi_abort;

  // port layer (pl.com.galnolix.android.serialport), strings_ports.xml
  public static final int portOpenError = R.string.ports_portOpenError;
  public static final int portWriteError = R.string.ports_portWriteError;
}
