/*
 * Builds a dialog for editing an operator's privilege state for every ScreenType value, with one
 * spinner row per screen that offers only the states that screen allows. createDialog fills the
 * rows from the operator's current values, and three buttons set every row that allows a given
 * state to that state. The operator is changed only when the confirm path in applyWindowFlags gets
 * a true result from its callback. The spinner choices are then copied into the operator and saved
 * through profileSaver, and saveListener is notified if it was supplied. setDependencies must run
 * before createDialog, because building the rows and the title dereferences operator.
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

import java.util.HashMap;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.d.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.d.c.Operator2;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.m.ActionCallback;
import pl.com.galnolix.android.m.PrivilegeModel;
import pl.com.galnolix.android.m.ScreenType;
import pl.com.galnolix.android.ui.ViewUtils;

public class TDialogMem_OperatorProfile extends TDialogMem_Base {

    /**
     * Shows each PrivilegeState as a single text line in the spinner. Both the closed view and the
     * drop-down use the same binding but different layouts.
     */
    private class PrivilegeAdapter extends ArrayAdapter<PrivilegeModel.PrivilegeState> {

        private final Activity activity;
        private int layoutId;

        public PrivilegeAdapter(Activity activity, int resource, PrivilegeModel.PrivilegeState[] value) {
            super(activity, resource, value);

            this.activity = activity;
            this.layoutId = resource;
        }

        /**
         * Reuses the recycled view when there is one and inflates otherwise. The layout must
         * contain android.R.id.text1, or the setText call fails on a null view. A state matched by
         * no case leaves the title empty.
         */
        private View getItemView(int position, View view, ViewGroup parent, int layoutId) {
            if (view == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(layoutId, parent, false);
            }

            String title = "";
            switch (getItem(position)) {
                case AUTHORIZATION:
                    title = a(R.string.privileges_authorization);
                    break;
                case AVAILABLE:
                    title = a(R.string.privileges_available);
                    break;
                case UNAVAILABLE:
                    title = a(R.string.privileges_unavailable);
                    break;
                default:
                    break;
            }
            TextView txtTitle = view.findViewById(android.R.id.text1);
            txtTitle.setText(title);
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            return getItemView(position, view, parent, getDropDownLayout());
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return getItemView(position, view, parent, layoutId);
        }
    }

    /**
     * Keeps a row's spinner together with a map from each allowed state to its position in that
     * row's value array. This lets a state be selected without searching the adapter. If a state
     * appears twice in the array, the later index overwrites the earlier one.
     */
    private class SpinnerHolder {

        Spinner spinner;
        HashMap<PrivilegeModel.PrivilegeState, Integer> valueIndices;

        SpinnerHolder(Spinner spinner, PrivilegeModel.PrivilegeState[] values) {
            this.spinner = spinner;
            this.valueIndices = new HashMap<PrivilegeModel.PrivilegeState, Integer>();
            for (int i = 0; i < values.length; i++) {
                this.valueIndices.put(values[i], i);
            }
        }
    }

    private Operator2 operator = null;
    private BarcodeFormatStore profileSaver = null;
    private pl.com.galnolix.android.s.ChangeListener2 saveListener = null;
    /**
     * Has one entry per ScreenType, since a row is added for each enum value. A second row for the
     * same key would replace the earlier holder.
     */
    private HashMap<ScreenType, SpinnerHolder> spinnersByPrivilege = new HashMap<ScreenType, SpinnerHolder>();

    public TDialogMem_OperatorProfile() {
        setFullHeight(true);
    }

    /**
     * Inflates one privilege row from the layout resolved through the theme attribute. It binds a
     * spinner limited to the states this privilege allows and records it for the bulk buttons and
     * for applySelections.
     */
    private void addPrivilegeRow(ViewGroup linearLayoutPrivileges, final ScreenType privilege) {
        TypedValue typedValue = new TypedValue();
        s().getTheme().resolveAttribute(R.attr.alt_rowlayout_dialogoperatorprofile_line_privilege, typedValue, true);

        View view = u().getLayoutInflater().inflate(typedValue.resourceId, null);
        TextView tv = view.findViewById(R.id.lt_dialogoperatorprofile_tvLineColumn1);
        tv.setText(privilege.a());

        // Choose the spinner item layout.
        int layoutPrivileges = 0;
        TAppAndroPos app = TAppAndroPos.h();
        boolean showAndroidDialog = app.aj().a();
        if (showAndroidDialog) {
            layoutPrivileges = android.R.layout.simple_spinner_dropdown_item;
        } else {
            if (AppServices.bY().aj().c().a(DeviceInfo.DeviceModel.SunmiPortrait)) {
                layoutPrivileges = R.layout.su2_spinner_light_item_simple_only_for_profileprivileges;
            } else {
                layoutPrivileges = R.layout.su1_spinner_dropdown_item_simple;
            }
        }

        PrivilegeModel.PrivilegeState[] availableValues = privilege.b();
        PrivilegeAdapter adapter = new PrivilegeAdapter(u(), layoutPrivileges, availableValues);

        // Find the index of the operator's current value (first item if absent).
        int selectedIndex = 0;
        // The current value is compared by reference for each index; if it is not among the
        // allowed values, the first spinner item is selected.
        while (selectedIndex < availableValues.length && availableValues[selectedIndex] != operator.a(privilege)) {
            selectedIndex++;
        }
        if (selectedIndex >= availableValues.length) {
            selectedIndex = 0;
        }

        Spinner spn = view.findViewById(R.id.lt_dialogoperatorprofile_tvLineColumn2);
        spn.setAdapter(adapter);
        spn.setOnItemSelectedListener(new SpinnerListener());
        spn.setSelection(selectedIndex);
        spn.setOnItemSelectedListener(new SpinnerListener());
        linearLayoutPrivileges.addView(view);
        spinnersByPrivilege.put(privilege, new SpinnerHolder(spn, availableValues));
    }

    /**
     * Sets the given state on every row whose allowed values include it and leaves the other rows
     * unchanged. If a screen allows only AVAILABLE and UNAVAILABLE, the Authorization button does
     * not change that row.
     */
    private void selectPrivilegeState(PrivilegeModel.PrivilegeState state) {
        for (SpinnerHolder holder : spinnersByPrivilege.values()) {
            Integer selectedIndex = holder.valueIndices.get(state);
            if (selectedIndex != null) {
                holder.spinner.setSelection(selectedIndex);
            }
        }
    }

    /**
     * Adds one row per ScreenType value to the privileges container, in enum order. It does
     * nothing else.
     */
    private void showBlurredBackground() {
        LinearLayout llContent = contentView.findViewById(R.id.lt_dialog_mem_opl_privileges);

        ScreenType[] privileges = ScreenType.values();
        for (ScreenType privilege : privileges) {
            addPrivilegeRow(llContent, privilege);
        }
    }

    /**
     * Reads each spinner's selected position back through its adapter and writes the resulting
     * state into the operator. This is the only point where choices made in the dialog reach the
     * operator. The rows are visited in HashMap order, so no order between screens can be assumed.
     */
    private void applySelections() {
        for (ScreenType key : spinnersByPrivilege.keySet()) {
            PrivilegeModel.PrivilegeState privilgeState = ((PrivilegeAdapter) spinnersByPrivilege.get(key).spinner.getAdapter()).getItem(spinnersByPrivilege.get(key).spinner.getSelectedItemPosition());
            operator.a(key, privilgeState);
        }
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);

        // The rows must exist before the buttons are wired, because the button handlers act on
        // spinnersByPrivilege.
        showBlurredBackground();

        TAppAndroPos app = TAppAndroPos.h();
        if (!app.an() && app.am() && app.k() != TAppAndroPos.ConnectionMode.PCMarket) {
            ViewUtils.a(contentView, false);
            View content = contentView.findViewById(R.id.lt_dialog_mem);
            ViewUtils.a(content, true);

            View btnOk = contentView.findViewById(R.id.dlg_mem_btnOk);
            ViewUtils.a(btnOk, false);
        }

        Button btn = contentView.findViewById(R.id.lt_dlg_oprof_btnAvailable);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrivilegeState(PrivilegeModel.PrivilegeState.AVAILABLE);
            }
        });

        btn = contentView.findViewById(R.id.lt_dlg_oprof_btnUnavailable);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrivilegeState(PrivilegeModel.PrivilegeState.UNAVAILABLE);
            }
        });

        btn = contentView.findViewById(R.id.lt_dlg_oprof_btnAuthorization);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrivilegeState(PrivilegeModel.PrivilegeState.AUTHORIZATION);
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Cleared only after every row and initial spinner selection has been set up, so the
        // dialog starts out marked as unmodified.
        modified = false;

        return dialog;
    }

    /**
     * Wprowadza zależności.
     *
     * @param operator - Operator, którego profil będzie edytowany.
     */
    public void setDependencies(Operator2 operator, BarcodeFormatStore profileSaver, pl.com.galnolix.android.s.ChangeListener2 saveListener) {
        this.operator = operator;
        this.profileSaver = profileSaver;
        this.saveListener = saveListener;
    }

    /**
     * Gives the base class the theme attribute R.attr.alt_dialog_mem_operatorprofile as a
     * constant. Nothing is computed here.
     */
    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_operatorprofile;
    }

    /**
     * Returns a title made of the operator-profile string, followed in brackets by the text looked
     * up from operator.b().a(). It needs operator to be set.
     */
    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_opl_operatorProfile) + " [" + a(operator.b().a()) + "]";
    }

    /**
     * Registers this dialog through dialogRegistry.b, then starts the check for
     * ScreenType.EditOperatorProfiles. The operator is changed and saved only inside the callback.
     */
    @Override
    protected void applyWindowFlags() {
        dialogRegistry.b(this);

        ActionCallback onAuthenticated = new ActionCallback() {
            @Override
            public void actionPerformed(boolean authenticated) {
                // When the callback gets true, the selections are applied first, then the operator
                // is saved, then the listener is notified, and a() is called. A
                // ValidationException or DatabaseException skips the steps after the failing one
                // and shows a titled message with the exception text instead.
                if (authenticated) {
                    try {
                        applySelections();
                        profileSaver.a(operator, false);
                        if (saveListener != null) {
                            saveListener.v();
                        }
                        a();
                    } catch (ValidationException eV) {
                        AppServices.ca().b(
                                u(),
                                a(R.string.lt_dialog_mem_opl_notvalid),
                                eV.getMessage(),
                                new DialogCallback(TDialogMem_OperatorProfile.this));
                    } catch (DatabaseException eD) {
                        AppServices.ca().b(
                                u(),
                                a(R.string.app_err_DatabaseError),
                                eD.getMessage(),
                                new DialogCallback(TDialogMem_OperatorProfile.this));
                    }
                } else {
                    TAppAndroPos.h().aO().a(
                            ScreenType.EditOperatorProfiles,
                            u(),
                            u().getString(R.string.privileges_toChangePrivilegeValue),
                            new DialogCallback(TDialogMem_OperatorProfile.this));
                }
            }
        };

        TAppAndroPos.h().aO().a(ScreenType.EditOperatorProfiles, u(), onAuthenticated);
    }
}
