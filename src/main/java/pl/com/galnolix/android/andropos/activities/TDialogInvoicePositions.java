/*
 * Lets the user pick which positions of a sale document, and how much of each, go into an invoice,
 * correction or return. The list shows positionsSource.getPositions(), and every row reads and
 * writes the PositionSelection object returned by its record's getPositionInfo, so selection and
 * quantity are kept on the records and not in the dialog. The select-all and unselect-all buttons,
 * row taps, the checkbox and the plus/minus buttons all change those objects and then refresh the
 * adapter. The description and the title depend on the document type. Accepting reports null to
 * resultListener2 and closes the dialog, at most once per press-count reset.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.documents.PositionSelection;
import pl.com.galnolix.android.data.documents.SaleRecord;
import pl.com.galnolix.android.data.documents.SaleRecordSource;
import pl.com.galnolix.android.device.Hardware;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import decimal.Decimal;
import decimal.Decimals;

/**
 * Wybór pozycji dokumentu
 */
public class TDialogInvoicePositions extends TDialogMem_Base {

    private final SaleRecordSource positionsSource;
    /**
     * Receives null on accept; the choices themselves stay in the positions' PositionSelection
     * objects.
     */
    private final ResultCallback resultListener2;

    private ListView listView;
    private InvoicePositionsAdapter adapter = null;

    public TDialogInvoicePositions(SaleRecordSource positionsSource, ResultCallback resultListener2) {
        this.positionsSource = positionsSource;
        this.resultListener2 = resultListener2;
    }


    @SuppressLint("InflateParams")
    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.createDialog(savedInstanceState);

        listView = (ListView) contentView.findViewById(R.id.lt_issueInvoice_lvItems);
        adapter = new InvoicePositionsAdapter(getHostActivity(),
                positionsSource.getPositions());
        listView.setAdapter(adapter);
        listView.setEmptyView(contentView.findViewById(android.R.id.empty));

        TextView tvDesc = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvDesc);

        // Invoice from receipt gets its own description, while correction and return share one;
        // other types keep the layout's default text.
        switch (positionsSource.getDocumentType()) {
            case dtInvoiceFromReceipt:
                tvDesc.setText(R.string.dlg_invoicePositions_descFp);
                break;
            case dtInvoiceCorrection:
            case dtReturnToReceipt:
                tvDesc.setText(R.string.dlg_invoicePositions_descZwFk);
                break;
            default:
                break;
        }

        // The title divider is looked up by its framework resource name and may not be found, so
        // it is recoloured only when the view exists.
        if (AppServices.getInstance().getDeviceInfo().hasDarkTheme()) {
            int id = alertDialog.getContext().getResources()
                    .getIdentifier("android:id/titleDivider", null, null);
            View divider = alertDialog.findViewById(id);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.k17_col_darkgray));
            }
        }

        // Both buttons are optional in the layout, so a listener is attached only when the view is
        // present.
        final Button btnSelectAll = (Button) contentView.findViewById(R.id.acty_rl_btnSelectAll);
        if (btnSelectAll != null) {
            btnSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBlurredBackground();
                }
            });
        }

        final Button btnUnselectAll = (Button) contentView.findViewById(R.id.acty_rl_btnUnselectAll);
        if (btnUnselectAll != null) {
            btnUnselectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unselectAll();
                }
            });
        }

        return dialog;
    }

    /**
     * Marks every position as selected, locked ones included, and redraws the list; stored
     * quantities are left as they are, so a row with no quantity shows its maximum.
     */
    private void showBlurredBackground() {
        for (SaleRecord p : positionsSource.getPositions()) {
            PositionSelection positionInfo = (PositionSelection) p.getPositionInfo();
            positionInfo.setSelected(true);
        }
        adapter.notifyDataSetChanged();
    }

    private void unselectAll() {
        for (SaleRecord p : positionsSource.getPositions()) {
            PositionSelection positionInfo = (PositionSelection) p.getPositionInfo();
            positionInfo.setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Counts accept presses since the last startIdleTimer call; applyWindowFlags acts only when
     * the count reaches one, so repeated presses cannot report the result twice.
     */
    private int pressCount = 0;

    private void resetPressCount() {
        pressCount = 0;
    }

    @Override
    public void startIdleTimer() {
        // Resetting the counter here re-arms the single accept before the base timer starts.
        resetPressCount();
        super.startIdleTimer();

        // na wybranych modelach urządzeń dopasowujemy wysokość okna do listy
        if (TAppAndroPos.getInstance().getDeviceInfo().getDeviceModel()
                .isAnyOf(Hardware.Model.K31_OnePro, Hardware.Model.K19_One)) resizeDialogToList(listView, getDialog(), 8);
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_invoicepositions;
    }

    @Override
    protected String registerKeyboardListener() {
        // Only invoice from receipt has its own title; every other document type uses the
        // correction/return title.
        switch (positionsSource.getDocumentType()) {
            case dtInvoiceFromReceipt:
                return getStringRes(R.string.dlg_invoicePositions_titleFp);
            default:
                return getStringRes(R.string.dlg_invoicePositions_titleZwFk);
        }
    }

    @Override
    protected void applyWindowFlags() {
        // Only the first press after a reset unregisters the dialog, reports null and closes;
        // later presses only raise the counter.
        pressCount++;
        if (pressCount == 1) {
            unregisterDialog();
            resultListener2.onResult(null);
            close();
        }
    }

    /**
     * Rows are built in getView from a layout resolved from the theme, and resource id 0 is passed
     * to ArrayAdapter because its default text binding is never used.
     */
    private class InvoicePositionsAdapter extends ArrayAdapter<SaleRecord> {
        public InvoicePositionsAdapter(Context context, ArrayList<SaleRecord> entries) {
            super(context, 0, entries);
        }

        /**
         * Returning false keeps the ListView from treating rows as selectable items; taps are
         * handled instead by the RowClickListener set on each row's views.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Locked views are grey; enabled ones are white on the dark theme and use the black colour
         * resource otherwise. Null views are skipped.
         */
        private void applyTextColor(TextView view, boolean enabled) {
            if (view != null) {
                view.setTextColor(!enabled ? Color.parseColor("#A0A0A0") : (
                        AppServices.getInstance().getDeviceInfo().hasDarkTheme() ?
                                Color.parseColor("#FFFFFF") : getResources().getColor(R.color.k17_col_black)));
            }
        }

        /**
         * A locked position is drawn greyed out with its checkbox disabled, and RowClickListener
         * also ignores clicks on it.
         */
        private void applyRowState(TDialogInvoicePositions.RowHolder holder, PositionSelection positionInfo) {
            applyTextColor(holder.nameView, !positionInfo.isLocked());
            applyTextColor(holder.quantityView, !positionInfo.isLocked());
            applyTextColor(holder.minusButton, !positionInfo.isLocked());
            applyTextColor(holder.plusButton, !positionInfo.isLocked());

            holder.selectCheckBox.setEnabled(!positionInfo.isLocked());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TDialogInvoicePositions.RowHolder holder;

            // Standard view recycling: a new row stores its child views in a RowHolder tag, and a
            // reused row takes them back from that tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(ViewUtils.resolveAttribute(getHostActivity().getTheme(),
                                R.attr.alt_rowlayout_dialoginvoicepositions_line), parent, false);
                holder = new TDialogInvoicePositions.RowHolder();

                holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.lt_dialoginvoicepositions_ll_row);
                holder.nameView = (TextView) convertView.findViewById(R.id.lt_dialoginvoicepositions_tvRowItemName);
                holder.quantityView =
                        (TextView) convertView.findViewById(R.id.lt_dialoginvoicepositions_tvRowItemQuantityPrice);
                holder.minusButton = (Button) convertView.findViewById(R.id.lt_dialoginvoicepositions_btnMinus);
                holder.plusButton = (Button) convertView.findViewById(R.id.lt_dialoginvoicepositions_btnPlus);
                holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.lt_dialoginvoicepositions_cbSelected);

                convertView.setTag(holder);
            } else {
                holder = (TDialogInvoicePositions.RowHolder) convertView.getTag();
            }

            SaleRecord item = getItem(position);
            PositionSelection positionInfo = (PositionSelection) item.getPositionInfo();

            // Shows chosen/maximum with three decimals. The chosen part is zero for an unselected
            // row and the maximum for a selected row with no quantity set; e.g. max 5, selected,
            // quantity null gives 5.000/5.000, and unselected gives 0.000/5.000.
            String quantity = String.format("%s/%s",
                    (positionInfo.isSelected() ?
                            (positionInfo.getQuantity() == null ? positionInfo.getMaxQuantity() :
                                    positionInfo.getQuantity()) :
                            Decimals.ZERO).formatDecimals(3),
                    positionInfo.getMaxQuantity().formatDecimals(3));
            holder.quantityView.setText(quantity);
            holder.nameView.setText(item.getProduct().getName());
            holder.selectCheckBox.setChecked(positionInfo.isSelected());

            // A fresh listener is made on every bind because a recycled row can show a different
            // record.
            TDialogInvoicePositions.RowClickListener rowClickListener = new TDialogInvoicePositions.RowClickListener(item);
            holder.rowLayout.setOnClickListener(rowClickListener);
            holder.minusButton.setOnClickListener(rowClickListener);
            holder.plusButton.setOnClickListener(rowClickListener);
            holder.selectCheckBox.setOnClickListener(rowClickListener);

            applyRowState(holder, positionInfo);

            return convertView;
        }
    }

    /**
     * Applies one tap to the record it was created for, starting from the quantity the row
     * currently displays.
     */
    private class RowClickListener implements View.OnClickListener {
        private final SaleRecord item;

        private RowClickListener(SaleRecord item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            PositionSelection positionInfo = (PositionSelection) item.getPositionInfo();

            // Uses the same effective-quantity rule as the row text: zero when unselected, and the
            // maximum when selected with no quantity set.
            Decimal quantity = positionInfo.isSelected() ?
                    (positionInfo.getQuantity() == null ? positionInfo.getMaxQuantity() : positionInfo.getQuantity()) :
                    Decimals.ZERO;

            if (!positionInfo.isLocked()) {
                switch (view.getId()) {
                    case R.id.lt_dialoginvoicepositions_ll_row:
                        // Toggling selection keeps any stored quantity, so selecting the row again
                        // restores it.
                        positionInfo.setSelected(!positionInfo.isSelected());
                        break;

                    case R.id.lt_dialoginvoicepositions_cbSelected:
                        positionInfo.setSelected(((CheckBox) view).isChecked());
                        break;

                    case R.id.lt_dialoginvoicepositions_btnPlus:
                        // Adds one, capped at the maximum, and selects the row. For example, 4.5
                        // of max 5 becomes 5, and an unselected row (effective 0) becomes 1, or
                        // the maximum if that is below 1.
                        quantity = quantity.add(Decimals.ONE).compareTo(positionInfo.getMaxQuantity()) > 0 ?
                                positionInfo.getMaxQuantity() : quantity.add(Decimals.ONE);
                        positionInfo.setQuantity(quantity);
                        positionInfo.setSelected(true);
                        break;

                    case R.id.lt_dialoginvoicepositions_btnMinus:
                        // At one or less the quantity is cleared and the row deselected. For
                        // example, 3 becomes 2, and 1 becomes unselected with no quantity; minus
                        // on an unselected row leaves it unselected.
                        if (quantity.compareTo(Decimals.ONE) <= 0) {
                            positionInfo.setQuantity(null);
                            positionInfo.setSelected(false);
                        } else {
                            quantity = quantity.subtract(Decimals.ONE);
                            positionInfo.setQuantity(quantity);
                            positionInfo.setSelected(true);
                        }
                        break;
                }

                // Redraws every row so the labels, checkboxes and counts reflect the change;
                // nothing is redrawn for a locked position.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private class RowHolder {

        private LinearLayout rowLayout;
        private TextView nameView;
        private TextView quantityView;
        private Button minusButton;
        private Button plusButton;
        private CheckBox selectCheckBox;
    }


}
