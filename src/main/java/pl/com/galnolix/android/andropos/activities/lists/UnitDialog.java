/*
 * Creates or edits one unit name with a rounding precision chosen from a six-entry spinner.
 * bindUnit must be called before the dialog is created, since showUnit and getTitle read the unit.
 * OK first asks for the EditUnitNames permission. When it is granted, the fields are copied into
 * the unit, a name already used by another unit is rejected, the unit is stored, the caller's list
 * is refreshed and the dialog closes. The spinner order built in onCreateDialog must stay in step
 * with the mappings in saveUnit and showUnit.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.CodedException;
import app.catalog.UnitName;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import device2.DeviceTypeDetector.DeviceType;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class UnitDialog extends MemDialogBase {
  private TextView nameField = null;
  private Spinner precisionSpinner = null;
  private UnitName unit = null;
  private PosDatabase unitStore = null;
  private ResourceProvider refreshListener = null;

  public UnitDialog(
      DialogInterface.OnCancelListener cancelListener) {
    this.cancelListener3 = cancelListener;
    if (AppContext.getInstance().getDeviceProfile().getDeviceType().isOneOf(
        DeviceType.SunmiPortrait, DeviceType.Pax))
      this.setFullHeight(true);
  }

  private void saveUnit() throws CodedException {
    String unitName = nameField.getText().toString();
    // An empty name is refused before anything on the unit changes.
    if (unitName.isEmpty()) {
      throw new CodedException(getString(R.string.lt_dialog_mem_un_nameIsEmpty)); 
    }
    unit.setName(unitName);

    int precisionIndex = precisionSpinner.getSelectedItemPosition();

    // -3 is kept for any position not listed, which covers the last entry, "0.001" at position 5.
    // The other positions map to stored codes, e.g. "0.5" at position 1 stores 99.
    int precision = -3;
    switch (precisionIndex) {
      case 0:
        precision = 0;
        break;
      case 1:
        precision = 99;
        break;
      case 2:
        precision = 98;
        break;
      case 3:
        precision = -1;
        break;
      case 4:
        precision = -2;
        break;
    }

    unit.setPrecision(precision);
  }

  private void showUnit() {
    nameField.setText(unit.getName4());
    int precision = unit.getPrecision();
    // Reverse of saveUnit's mapping. A code not listed, like -3, falls to position 5, so an
    // unknown stored code is shown as "0.001" and saving then stores -3.
    switch (precision) {
      case 0:
        precisionSpinner.setSelection(0);
        return;
      case 99:
        precisionSpinner.setSelection(1);
        return;
      case 98:
        precisionSpinner.setSelection(2);
        return;
      case -1:
        precisionSpinner.setSelection(3);
        return;
      case -2:
        precisionSpinner.setSelection(4);
        return;
      case -3:
        precisionSpinner.setSelection(5);
        return;
      default:
        precisionSpinner.setSelection(5);
        return;
    }
  }

  private void checkNameUnique(final PosDatabase store, final UnitName unit) throws DatabaseException, CodedException {
    // Compares against every unit the store returns, skipping the one with the same id so an
    // unchanged name passes on edit. Names match only on exact String.equals, so "kg" and "Kg" are
    // distinct. The error quotes the existing name.
    List<UnitName> units = store.getUnitNames(false, true, false).getItems();
    for (UnitName o : units) {
      if (o.getUnitNameId().intValue() != unit.getUnitNameId().intValue() &&
          o.getName4().equals(unit.getName4())) {
        throw new CodedException(getString(R.string.lt_dialog_mem_un_nameExists) + ": \"" + o.getName4() + "\".", -1);
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = super.onCreateDialog(savedInstanceState);

    TextChangeWatcher textChangeWatcher = new TextChangeWatcher();

    nameField = contentView.findViewById(R.id.lt_dlg_un_tvName);
    precisionSpinner = contentView.findViewById(R.id.lt_dlg_un_spPrecission);

    attachFocusTouch((EditText) nameField);
    nameField.setOnFocusChangeListener(this);

    // The order here defines spinner positions 0 to 5, which saveUnit and showUnit rely on.
    List<String> precisions = new ArrayList<String>();
    precisions.add("1");
    precisions.add("0.5");
    precisions.add("0.25");
    precisions.add("0.1");
    precisions.add("0.01");
    precisions.add("0.001");

    ArrayAdapter<String> precisionAdapter = new ArrayAdapter<>(getActivity(), selectedItemLayout, precisions);
    precisionAdapter.setDropDownViewResource(dropdownItemLayout);
    precisionSpinner.setAdapter(precisionAdapter);

    showUnit();

    TAppAndroPos application = TAppAndroPos.getInstance();
    // When exchange is needed and the main screen is not shown, the whole tree is disabled, then
    // the lt_dialog_mem subtree is re-enabled, then the OK button is disabled again. Each call
    // overrides the previous one for the views it covers, so the order matters.
    if (application.isExchangeNeeded()) {
      if (!application.isMainShown()) {
        AndroidUtils.setViewTreeEnabled(contentView, false);
        AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
        AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
      }
    }

    nameField.addTextChangedListener(textChangeWatcher);
    precisionSpinner.setOnItemSelectedListener(new SpinnerListener());
    dirty = false;
    nameField.requestFocus();
    return dlg;
  }

  public void bindUnit(UnitName unit, PosDatabase unitStore, ResourceProvider listener) {
    this.unit = unit;
    this.unitStore = unitStore;
    this.refreshListener = listener;
  }

  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_mem_unitname;
  }

  @Override
  protected String getTitle() {
    // An id of zero or below counts as a new unit; otherwise the title carries the id, e.g. " [id:
    // 12]".
    if (unit.getUnitNameId().intValue() <= 0) {
      return getString(R.string.lt_dialog_mem_un_newUnitName);
    } else {
      return getString(R.string.lt_dialog_mem_un_unitName) +
          " [id: " + unit.getUnitNameId().intValue() + "]";
    }
  }

  @Override
  protected void onOk() {
    keyboardManager.removeListener(this);
    AuthCallback callback = new AuthCallback() {
      @Override
      public void onResult(boolean enabled) {
        if (enabled) {
          try {
            saveUnit();
            // saveUnit has to run first because the uniqueness check reads the name from the unit
            // it has just updated.
            checkNameUnique(unitStore, unit);
            // The unit is stored only after both checks pass.
            unitStore.setRowCheck(unit, false);
            if (refreshListener != null) {
              refreshListener.refresh();
            }
            dismiss();
          } catch (CodedException ce) {
            AppContext.getDialogs().showErrorCancellable(getActivity(), getString(R.string.lt_dialog_mem_un_notvalid), ce.getMessage(), new CancelHandler(UnitDialog.this));
            // Focus returns to the name field, since both validation errors (empty or duplicate
            // name) concern it.
            nameField.requestFocus();
          } catch (DatabaseException e) {
            AppContext.getDialogs().showErrorCancellable(getActivity(), getString(R.string.app_err_DatabaseError), e.getMessage(), new CancelHandler(UnitDialog.this));
          }
        } else {
          TAppAndroPos.getInstance().getPrinterConfig().showPermissionDenied(
              Permission.EditUnitNames, getActivity(), null, new CancelHandler(UnitDialog.this));
        }
      }
    };
    TAppAndroPos.getInstance().getPrinterConfig().checkPermission(Permission.EditUnitNames, getActivity(), callback);
  }
}
