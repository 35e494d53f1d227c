/*
 * Lets an operator edit the permission levels of an operator profile, one row per Permission
 * value, each row holding a spinner of the statuses that permission allows. setData must run
 * before the dialog is created, because the title and every row read the profile. onCreateDialog
 * builds the rows, may lock the form, and wires three buttons that set every row at once. onOk
 * checks the edit permission, then copies the spinner choices into the profile, saves it and
 * refreshes the listener. If the check is refused, it asks for authorization instead.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.AuthHandler;
import app.auth.Permission;
import app.catalog.CodedException;
import app.catalog.OperatorProfile;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import device2.DeviceTypeDetector;

import java.util.HashMap;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class OperatorProfileDialog extends MemDialogBase
{

  /**
   * Profile being edited; onOk overwrites its permissions in memory before the database save runs.
   */
  private OperatorProfile operatorProfile = null;
  private PosDatabase dataAccess = null;
  private ResourceProvider onChangedListener = null;
  /**
   * Holds one entry per Permission, filled by addPrivilegeLine. Both saveProfilePrivileges and the
   * bulk buttons walk this map, so a permission missing here is neither shown nor saved.
   */
  private HashMap<Permission, PrivilegeSpinnerHolder> spinnersByProfileValue = new HashMap<>();

  public OperatorProfileDialog()
  {
    super();
    setFullHeight(true);
  }

  /**
   * Must be called before the dialog is shown, because getTitle and addPrivilegeLine dereference
   * operatorProfile without a null check.
   */
  public void setData(OperatorProfile operatorProfile, PosDatabase dataAccess, ResourceProvider onChangedListener)
  {
    this.operatorProfile = operatorProfile;
    this.dataAccess = dataAccess;
    this.onChangedListener = onChangedListener;
  }

  @Override
  protected int getLayoutId()
  {
    // Returns a theme attribute, not a layout id; addPrivilegeLine likewise resolves its row
    // layout from an attribute through the theme.
    return R.attr.alt_dialog_mem_operatorprofile;
  }

  @Override
  protected String getTitle()
  {
    // Appends the label of the profile's role in brackets, so the profile must have a role set.
    return getString(R.string.lt_dialog_mem_opl_operatorProfile) + " [" + getString(operatorProfile.getRole().getLabelRes()) + "]";
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // Rows must exist before the lock below, so that setViewTreeEnabled also reaches their
    // spinners.
    loadPrivilegeLines();

    TAppAndroPos tAppAndroPos = TAppAndroPos.getInstance();

    // Locks the form when the main screen is not shown, an exchange is pending, and the connection
    // mode is not the one excluded here.
    if (!tAppAndroPos.isMainShown() && tAppAndroPos.isExchangeNeeded() && tAppAndroPos.getConnectionMode() != TAppAndroPos.ConnectionMode.PCMarket)
    {
      // Disables everything, re-enables the dialog frame, then disables OK again. The last step
      // keeps saving off even if OK lies inside the re-enabled frame.
      AndroidUtils.setViewTreeEnabled(contentView, false);
      AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
      AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
    }

    // Each of the three buttons pushes one status into all rows at once through
    // selectPrivilegeValue.
    Button btn = (Button) contentView.findViewById(R.id.lt_dlg_oprof_btnAvailable);
    btn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        selectPrivilegeValue(AuthHandler.AuthStatus.AVAILABLE);
      }
    });
    btn = (Button) contentView.findViewById(R.id.lt_dlg_oprof_btnUnavailable);
    btn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        selectPrivilegeValue(AuthHandler.AuthStatus.UNAVAILABLE);
      }
    });
    btn = (Button) contentView.findViewById(R.id.lt_dlg_oprof_btnAuthorization);
    btn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        selectPrivilegeValue(AuthHandler.AuthStatus.AUTHORIZATION);
      }
    });

    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // Cleared only after all rows and their initial selections are in place, so the loaded state
    // counts as unchanged.
    dirty = false;

    return dialog;
  }

  /**
   * A row whose permission does not offer the given status keeps its current choice; for example,
   * UNAVAILABLE skips any row whose getRoles() lacks it.
   */
  private void selectPrivilegeValue(AuthHandler.AuthStatus value)
  {
    for (PrivilegeSpinnerHolder holder : spinnersByProfileValue.values())
    {
      Integer index = holder.valueIndexes.get(value);
      if (index != null)
        holder.spinner.setSelection(index);
    }
  }

  private void loadPrivilegeLines()
  {
    LinearLayout ltPrivileges = (LinearLayout) contentView.findViewById(R.id.lt_dialog_mem_opl_privileges);

    Permission[] privileges = Permission.values();
    for (Permission privilege : privileges)
      addPrivilegeLine(ltPrivileges, privilege);
  }

  /**
   * Dodanie nowej linii do formatki.
   */
  private void addPrivilegeLine(ViewGroup list, Permission privilege)
  {
    // tworzymy nowy wiersz dla przywileju
    TypedValue value = new TypedValue();
    // The row layout comes from the theme; with resolveRefs set to true, resourceId holds the
    // layout the attribute points to.
    getContext().getTheme().resolveAttribute(R.attr.alt_rowlayout_dialogoperatorprofile_line_privilege, value, true);
    // Inflated without a parent, so the root's layout attributes from XML are not applied; addView
    // below attaches the row with the list's default parameters.
    View lineView = getActivity().getLayoutInflater().inflate(value.resourceId, null);

    // i ustawiamy pierwszą kolumnę
    ((TextView) lineView.findViewById(R.id.lt_dialogoperatorprofile_tvLineColumn1)).setText(privilege.getLabel());

    // a w drugiej spinner z wartościami
    int layout_idx = android.R.layout.simple_spinner_dropdown_item;
    // Devices outside the next family get a themed item chosen by device type; all others keep the
    // platform's dropdown item.
    if (!TAppAndroPos.getInstance().getDeviceProfile().isNextFamily())
    {
      // jeśli nie używamy standardowego wyglądu,
      // to wybieramy spinner z nakładek
      if (AppContext.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait))
        layout_idx = R.layout.su2_spinner_light_item_simple_only_for_profileprivileges;
      else
        layout_idx = R.layout.su1_spinner_dropdown_item_simple;
    }

    // Statuses offered for this permission, in spinner order; their indexes are the spinner
    // positions recorded in the holder.
    AuthHandler.AuthStatus[] values = privilege.getRoles();
    PrivilegeAdapter adapter = new PrivilegeAdapter(getActivity(), layout_idx, values);
    Spinner spinner = (Spinner) lineView.findViewById(R.id.lt_dialogoperatorprofile_tvLineColumn2);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new MemDialogBase.SpinnerListener());

    // ustawienie aktualnej wartości
    int selectionId = values.length - 1;
    for (int idx = 0; idx < values.length; idx += 1)
    {
      if (values[idx] == operatorProfile.getPermission(privilege))
      {
        selectionId = idx;
        break;
      }
    }
    spinner.setSelection(selectionId);

    spinner.setOnItemSelectedListener(new MemDialogBase.SpinnerListener());

    // dodajemy nowy wiersz
    list.addView(lineView);

    // i notujemy spinner na liście
    PrivilegeSpinnerHolder privilegeSpinnerHolder = new PrivilegeSpinnerHolder(spinner, values);
    // Keyed by permission, so each enum value passed in from loadPrivilegeLines ends up with
    // exactly one row.
    spinnersByProfileValue.put(privilege, privilegeSpinnerHolder);
  }

  /**
   * Shows each status as a localized label. The closed spinner uses the layout picked in
   * addPrivilegeLine, and the open list uses getDefaultId().
   */
  private class PrivilegeAdapter extends ArrayAdapter<AuthHandler.AuthStatus>
  {
    private final Activity activity;    // kontekst widoku Activity
    private int layoutResId;             // id zasobu definiującego layout

    public PrivilegeAdapter(Activity activityContext, int layoutResourceId, AuthHandler.AuthStatus[] privileges)
    {
      super(activityContext, layoutResourceId, privileges);
      activity = activityContext;
      layoutResId = layoutResourceId;
    }

    /**
     * Reuses the recycled view when one is given and only rewrites text1, so both layouts must
     * contain android.R.id.text1.
     */
    private View bindView(int position, View viewToUse, ViewGroup viewGroup, int layoutResID)
    {
      // jeśli zwrócimy null, lub wcześniej użyty obiekt zostanie do nas zwrócony
      View view = viewToUse;

      // utworzymy obiekt widoku od zera
      if (view == null)
      {
        // tworzymy nowy obiekt LayoutInflater
        LayoutInflater inflater = activity.getLayoutInflater();

        // i na jego podstawie nowy definiowany tutaj obiekt View
        // argument drugi określa rodzica dla naszego obiektu
        view = inflater.inflate(layoutResID, viewGroup, false);
      }

      // pobieramy obiekt danych do wyświetlenia
      AuthHandler.AuthStatus privilege = getItem(position);
      // A status outside the three cases below leaves the label empty.
      String privilegeName = "";
      switch (privilege)
      {
        case AUTHORIZATION:
          privilegeName = getString(R.string.privileges_authorization);
          break;
        case AVAILABLE:
          privilegeName = getString(R.string.privileges_available);
          break;
        case UNAVAILABLE:
          privilegeName = getString(R.string.privileges_unavailable);
          break;
      }
      TextView text1 = (TextView) view.findViewById(android.R.id.text1);
      text1.setText(privilegeName);

      return view;
    }

    @Override
    public View getView(int position, View viewToUse, ViewGroup viewGroup)
    {
      return bindView(position, viewToUse, viewGroup, layoutResId);
    }

    @Override
    public View getDropDownView(int position, View viewToUse, ViewGroup viewGroup)
    {
      return bindView(position, viewToUse, viewGroup, getDefaultId());
    }
  }

  private class PrivilegeSpinnerHolder
  {
    Spinner spinner;
    /**
     * Maps each status to its spinner position; if a status appeared twice, the later position
     * would win.
     */
    HashMap<AuthHandler.AuthStatus, Integer> valueIndexes;

    PrivilegeSpinnerHolder(Spinner spinner, AuthHandler.AuthStatus[] values)
    {
      this.spinner = spinner;

      valueIndexes = new HashMap<>();

      for (int idx = 0; idx < values.length; idx += 1)
      {
        valueIndexes.put(values[idx], idx);
      }
    }
  }

  /**
   * Writes each row's selected status into the in-memory profile; saving it to the database is
   * left to onOk.
   */
  private void saveProfilePrivileges()
  {
    for (Permission privilege : spinnersByProfileValue.keySet())
    {
      Spinner spinner = spinnersByProfileValue.get(privilege).spinner;
      PrivilegeAdapter privilegeAdapter = (PrivilegeAdapter) spinner.getAdapter();
      int spinnerValueIdx = spinner.getSelectedItemPosition();
      // Positions match the adapter's array, so the item at the selected position is the chosen
      // status.
      AuthHandler.AuthStatus value = privilegeAdapter.getItem(spinnerValueIdx);

      operatorProfile.setPermission(privilege, value);
    }
  }

  @Override
  protected void onOk()
  {
    keyboardManager.removeListener(this);

    // Runs once checkPermission reports. On success it saves and closes the dialog; on refusal it
    // requests authorization with a cancel handler bound to this dialog.
    AuthCallback isOkCallback = new AuthCallback()
    {
      @Override
      public void onResult(boolean _isOk)
      {
        if (_isOk)
        {
          try
          {
            saveProfilePrivileges();
            // The profile already holds the new permissions at this point, so a failed save leaves
            // them changed in memory while the dialog stays open with an error.
            dataAccess.saveRecord(operatorProfile, false);

            if (onChangedListener != null)
              onChangedListener.refresh();

            dismiss();


          } catch (DatabaseException exception)
          {
            AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.app_err_DatabaseError), exception.getMessage(), new CancelHandler(OperatorProfileDialog.this));
          }
        } else
        {
          TAppAndroPos tAppAndroPos = TAppAndroPos.getInstance();
          tAppAndroPos.getPrinterConfig().requestAuthorization(Permission.EditOperatorProfiles, getActivity(), getActivity().getString(R.string.privileges_toChangePrivilegeValue), new CancelHandler(OperatorProfileDialog.this));
        }
      }
    };

    TAppAndroPos.getInstance().getPrinterConfig().checkPermission(Permission.EditOperatorProfiles, getActivity(), isOkCallback);
  }
}
