/*
 * Edits two RAD3 timeouts, the rp_search timeout and the process timeout, read from the running
 * Rad3Engine service and written to the settings store. onBindDialogView fills the fields and
 * attaches a change watcher when the service exists; otherwise it shows a notice and disables the
 * controls. onDialogClosed checks the values and saves them only when OK was pressed and the text
 * changed.
 */
package pl.com.galnolix.android.andropos.commonui;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.ui.AppContext;
import app.report.ReportException;
import app.report.SettingsStore;
import app.rad3.Rad3Engine;
import fiscal.text.StringUtils;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Dialogi obslugujacy preferencje konfiguracyjne timeoutow wyszukiwania cen w MPlatform.
 */
public class TRAD3RpSearchTimeout extends DialogPreference {

  private EditText timeoutEdit;

  private EditText processTimeoutEdit;
  
  private Button defaultButton;
  
  // signalizacja czy wartosci zmieniono
  private boolean changed;


  public TRAD3RpSearchTimeout(Context context, AttributeSet attrs) {
    super(context, attrs);

    setDialogLayoutResource(R.layout.rad3_rp_search_timeouts);
    setPositiveButtonText(R.string.app_ok);
    setNegativeButtonText(R.string.app_cancel);
  }

  /**
   * The service must be non-null and the views bound; onBindDialogView checks the service first.
   * The default button later refills both fields, which the watcher counts as a change.
   */
  private void fillTimeoutFields() {

    final Rad3Engine rad3Engine = TAppAndroPos.getInstance().getRad3Service();

    int timeout = rad3Engine.getRpSearchTimeout();
    int processMposTiemout = rad3Engine.getProcessTimeout();

    timeoutEdit.setText(String.valueOf(timeout));
    processTimeoutEdit.setText(String.valueOf(processMposTiemout));
    
    defaultButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        timeoutEdit.setText(String.valueOf(rad3Engine.getDefaultTimeout()) );
        processTimeoutEdit.setText(String.valueOf(rad3Engine.getAddProductTimeout()));
        
      }
    });
    
  }

  protected void markChanged() {
    this.changed = true;
  }

  @Override
  protected void onBindDialogView(View v) {
    super.onBindDialogView(v);

    // odczytujemy aktualna wartosc
    timeoutEdit = (EditText) v.findViewById(R.id.rp_tiemout_edit);
    processTimeoutEdit = (EditText) v.findViewById(R.id.rp_process_mpos_tiemout_edit);
    defaultButton = (Button) v.findViewById(R.id.btn_rpsearch_default_timeouts);
    
    // Without a running service the fields stay empty and disabled and no watcher is attached.
    if (TAppAndroPos.getInstance().getRad3Service() != null) {
      fillTimeoutFields();

      TimeoutTextWatcher watcher = new TimeoutTextWatcher();
      timeoutEdit.addTextChangedListener(watcher);
      processTimeoutEdit.addTextChangedListener(watcher);
      // Cleared because the flag survives from an earlier opening of the dialog.
      changed = false;
      
    } else {
      Toast.makeText(AppContext.getContext(), R.string.rad3_rp_search_info1, Toast.LENGTH_LONG).show();
      timeoutEdit.setEnabled(false);
      processTimeoutEdit.setEnabled(false);
      defaultButton.setEnabled(false);
    }
  }

  @Override
  protected void onDialogClosed(boolean okToSave) {

    Rad3Engine rad3Engine = TAppAndroPos.getInstance().getRad3Service();
    if (rad3Engine != null) {
    
      // Unparsable text falls back to the engine's current value, so a blank field keeps the old
      // timeout.
      int timeout = StringUtils.parseIntOr(timeoutEdit.getText().toString(), rad3Engine.getRpSearchTimeout());
      int processTimeout =  StringUtils.parseIntOr(processTimeoutEdit.getText().toString(), rad3Engine.getProcessTimeout());
      

      
      // The rp_search timeout must be at least getDefaultTimeout, and the process timeout must be
      // strictly larger: with 30 and 30 the difference is 0, so the values are rejected with a
      // toast and the edits are lost as the dialog closes.
      if(okToSave && changed && timeout<rad3Engine.getDefaultTimeout()){
        Toast.makeText(AppContext.getContext(), R.string.rad3_rp_search_readtimeout_limit, Toast.LENGTH_LONG).show();
        return;
      } 
      else if(okToSave && changed && processTimeout-timeout<=0){
        Toast.makeText(AppContext.getContext(), R.string.rad3_rp_search_info2, Toast.LENGTH_LONG).show();
        return;
      }
      else if (okToSave && changed) {
        try {
          SettingsStore settings = TAppAndroPos.getInstance().getSettingsStore();
          settings.writeInt("MplatformRAD3", "RpSearchTimeout", timeout);
          settings.writeInt("MplatformRAD3", "ProcessProductWithRpSearchPriceTimeout", processTimeout);
          settings.flush();
          AppContext.getLogger().log(Level.INFO, "UWAGA! Nastapiła zmiana timeoutów rp_search przez użytkownika");
          rad3Engine.logTimeouts();
        } catch (Exception ex) {
          // Write failures are only logged; the user sees no message.
          AppContext.getLogger().log(Level.WARNING, AppContext.getContext().getString(R.string.rad3_rp_search_error));
        }
      }
    }
  }



  /**
   * Pozwala wlaczyc i wylaczyc pola tekstowe edycji.
   */
  protected class TimeoutTextWatcher implements TextWatcher {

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


  }

}
