/*
 * Shows a multiple-choice list of attribute names with some entries pre-checked, and lets a caller
 * block in isPaymentTerminal until the user confirms or cancels. Row checkboxes add and remove
 * names in a shared set. OK sets the state to stSelected. Cancel clears the set and sets
 * stCancelled. The waiting thread polls the state through synchronized accessors and then turns
 * the set into an AttribsOutcome whose names follow the order of items. isPaymentTerminal must run
 * on a thread other than the one delivering the dialog's clicks, or its loop never ends.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.commonui.AK17KbdDialogFragment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.device.DeviceInfo.DeviceModel;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.common.util.NumberUtils;

public class TDialogAttribs extends AK17KbdDialogFragment {

    /**
     * Result handed back to the caller; any exit other than OK is reported as rtCancelled.
     */
    enum AttribsResultCode {
        rtSelected,
        rtCancelled
    }

    /**
     * Starts as stWaiting and changes once, from the UI side, to end the polling loop in
     * isPaymentTerminal.
     */
    private enum AttribsDialogState {
        stWaiting,
        stCancelled,
        stSelected,
    }

    static class AttribsOutcome {
        final AttribsResultCode result;
        final String[] selectedItems;

        private AttribsOutcome(AttribsResultCode result, String[] selectedItems) {
            this.result = result;
            this.selectedItems = selectedItems;
        }
    }

    private final String[] items;                       // items to display
    /**
     * Being a set, repeated names collapse to one entry. It may hold names that are not in items;
     * those are dropped when the result is built.
     */
    private final HashSet<String> selectedNames = new HashSet<>();    // collection of selected items
    private View dialogView;
    private ListView listView;
    private TDialogAttribs.AttribsDialogState state = AttribsDialogState.stWaiting;
    private final boolean cancelable;                                   // dialog is cancelable

    /**
     * Every name in selectedNames is copied into the set, so those rows appear checked when first
     * bound.
     */
    public TDialogAttribs(String[] items, String[] selectedNames, boolean cancelable) {
        this.items = items;
        this.cancelable = cancelable;
        Collections.addAll(this.selectedNames, selectedNames);
    }


    private synchronized void setState(AttribsDialogState state) {
        this.state = state;
    }

    /**
     * Returns the string resource id that setDialogTitle shows as the title.
     */
    private int registerKeyboardListener() {
        return R.string.attribsDialog_selectAttribs;
    }

    /**
     * Walks items rather than the set, so the result keeps display order. Example: items {A,B,C}
     * and set {C,A,X} give [A,C], with X dropped. An item listed twice and selected appears twice.
     */
    private String[] applyWindowFlags() {

        ArrayList<String> selected = new ArrayList<>();
        for (String item : items) {
            if (selectedNames.contains(item))
                selected.add(item);
        }
        return selected.toArray(new String[selected.size()]);
    }


    /**
     * Synchronized together with setState, so the polling thread reads the value the UI thread
     * last wrote.
     */
    private synchronized AttribsDialogState getState() {
        return state;
    }


    private void onExitClick(View v) {
        onEscapeKey();
    }

    private void onOkClick(View v) {
        onEnterKey();
    }

    /**
     * After the base keyboard mode is applied, the dialog is resized to its list for two models,
     * each with its own value. All other models keep the size set by super.
     */
    @Override
    protected void applyKbdMode() {
        super.applyKbdMode();

        DeviceInfo deviceInfo = TAppAndroPos.getInstance().getDeviceInfo();
        if(deviceInfo.getModel().matchesAny(DeviceModel.K30_NextPro))
            resizeDialogToList(listView, getDialog(), 17);
        else if(deviceInfo.getModel().matchesAny(DeviceModel.K31_OnePro))
            resizeDialogToList(listView, getDialog(), 15);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme must be set before resolveThemeAttr below, so the attribute resolves against
        // the POS theme.
        getActivity().setTheme(TAppAndroPos.getInstance().getThemeRes(true));


        //
        // Get theme specific layout
        //
        int layoutRes = ViewUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_dialogselection_list);
        // Inflated without a root; the view is attached later by setContentView.
        dialogView = getActivity().getLayoutInflater().inflate(layoutRes, null);

        //
        // title bar
        //
        if(AppServices.getInstance().getDeviceInfo().getModel().matchesAny(
                DeviceModel.Sunmi, DeviceModel.SunmiPortrait, DeviceModel.Common, DeviceModel.K2Pay))
            dialogView.findViewById(R.id.su1_dialog_title_bar).setVisibility(View.GONE);

        // OK goes through onEnterKey, the same path as the hardware Enter key.
        Button btnOk = dialogView.findViewById(R.id.dlg_mem_btnOk);
        btnOk.setOnClickListener(view -> onOkClick(view));


        //
        // Setup list of items
        //
        listView = dialogView.findViewById(R.id.lt_dialogSelection_ListView);
        // Checked state is tracked in selectedNames by the adapter; the ListView choice mode is
        // not read back anywhere here.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setAdapter(new AttribsAdapter(getContext(), items));

        DeviceInfo deviceInfo = TAppAndroPos.getInstance().getDeviceInfo();
        // Decides further down whether the window background is replaced with a transparent one.
        final boolean keepDefaultBackground = deviceInfo.isTablet()
                || deviceInfo.getModel().matchesAny(DeviceModel.NexGo);


        // Prepare dialog
        Dialog dialog = new Dialog(getContext());

        //
        // Remove dialog title bar
        // And set custom title
        //
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Needs dialogView, since the title goes into a view of the inflated layout when one
        // exists.
        setDialogTitle(dialog);

        //
        // Do not dismiss dialog on touch outside
        //
        dialog.setCanceledOnTouchOutside(false);

        //
        // Allow to dismiss the dialog
        //
        dialog.setCancelable(cancelable);

        // When cancelable, the back key reaches AttribsCancelListener and the cancel button goes
        // through onEscapeKey. Otherwise the cancel button is hidden, so only OK can end the wait.
        if(cancelable) {
            //
            // Allow cancel via cancel button
            //
            dialog.setOnCancelListener(new AttribsCancelListener());

            Button btnCancel = dialogView.findViewById(R.id.dlg_mem_btnCancel);
            btnCancel.setOnClickListener((view) -> onExitClick(view));
        } else {
            Button btnCancel = dialogView.findViewById(R.id.dlg_mem_btnCancel);
            btnCancel.setVisibility(View.GONE);
        }

        //
        // Keep the window not focusable while it is being shown
        //
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if(!keepDefaultBackground)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        dialog.setContentView(dialogView);

        // Shown while still flagged not focusable; the decor visibility is copied and the flag
        // cleared only after show, then applied with updateViewLayout.
        dialog.show();

        // Looks up the platform title divider by name; it may not exist, hence the null check.
        if (AppServices.getInstance().getDeviceInfo().isTablet()) {
            @SuppressLint("DiscouragedApi")
            View titleDivider = dialog.findViewById(dialog.getContext().getResources()
                    .getIdentifier("android:id/titleDivider", null, null));
            if (titleDivider != null)
                titleDivider.setBackgroundColor(getActivity().getResources().getColor(R.color.k17_col_darkgray));
        }

        //
        // Use the same system UI visibility as the activity
        //
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        // Make the window focusable again
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(
                dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());

        return dialog;
    }


    /**
     * Set the dialog's title. Looks for a view with id=lt_dlgrp_title, and if not found, sets is as the
     * system dialog title instead
     * @param dialog    dialog to set the title to
     */
    public void setDialogTitle(Dialog dialog) {
        // Layouts without lt_dlgrp_title fall back to the system title.
        TextView tvTitle = dialogView.findViewById(R.id.lt_dlgrp_title);
        if (tvTitle != null) {
            tvTitle.setText(registerKeyboardListener());
        } else {
            dialog.setTitle(registerKeyboardListener());
        }
    }

    /**
     * Wait for user selection
     * @return dialog outcome
     */
    public TDialogAttribs.AttribsOutcome isPaymentTerminal() {

        // Busy-waits on the calling thread, sleeping via NumberUtils.sleep(10) between checks,
        // until OK or cancel changes the state.
        while (true) {
            NumberUtils.sleep(10);

            if (getState() != AttribsDialogState.stWaiting)
                break;
        }

        // After a cancel the set has already been cleared, so the outcome carries an empty array.
        AttribsResultCode result = getState() == AttribsDialogState.stSelected
                ? AttribsResultCode.rtSelected
                : AttribsResultCode.rtCancelled;

        String[] items = applyWindowFlags();
        return new AttribsOutcome(result, items);
    }

    @Override
    protected void onEscapeKey() {
        // Cleared before the state changes, so when the waiting loop exits on stCancelled the
        // selection is already empty.
        selectedNames.clear();
        setState(AttribsDialogState.stCancelled);
        dismissDialog();
    }

    @Override
    protected void onEnterKey() {
        // The selection is kept as the checkboxes left it.
        setState(AttribsDialogState.stSelected);
        dismissDialog();
    }

    private class AttribsAdapter extends ArrayAdapter<String> {

        public AttribsAdapter(Context context, String[] items) {
            super(context, 0, items);
        }

        /**
         * Reads from the shared set, so a recycled row shows the right state for its new position.
         */
        private boolean isItemChecked(int position) {
            return selectedNames.contains(getItem(position));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            AttribsRowHolder viewHolder;
            // Row views are recycled; the holder saves repeated findViewById lookups.
            if (convertView == null) {

                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(
                        ViewUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogattrib_line), parent, false);

                viewHolder = new AttribsRowHolder();

                viewHolder.nameView = convertView.findViewById(R.id.row_dlgattrib_name);
                viewHolder.checkBox = convertView.findViewById(R.id.row_dlgattrib_checkbox);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (AttribsRowHolder) convertView.getTag();
            }


            viewHolder.nameView.setText(getItem(position));

            // The listener is replaced before setChecked below. If it were replaced after,
            // setChecked on a recycled row would fire the old listener bound to the previous
            // position and change that item's selection.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    // items here is the dialog's field. The guard ignores positions outside it.
                    if (position < items.length) {
                        if (isChecked)
                            selectedNames.add(items[position]);
                        else
                            selectedNames.remove(items[position]);
                    }
                }
            });
            // Fires the new listener. Add or remove of the same name matches the set, so it leaves
            // the selection unchanged.
            viewHolder.checkBox.setChecked(isItemChecked(position));

            return convertView;
        }

        class AttribsRowHolder {
            TextView nameView;
            CheckBox checkBox;
        }
    }

    /**
     * Runs on back key or cancel(). The dialog is already closing, so it only clears the selection
     * and releases the waiting caller.
     */
    private class AttribsCancelListener implements DialogInterface.OnCancelListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            selectedNames.clear();
            setState(AttribsDialogState.stCancelled);
        }
    }

}
