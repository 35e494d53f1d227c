/*
 * Lets the user choose which positions of a receipt, and how many units of each, go into an
 * invoice, return or correction document. Each ReceiptItem carries an AmountState as its attached
 * object, holding its original quantity, an optional chosen quantity where null means the
 * original, an enabled flag and a frozen flag. The rows, the per-row click listener and the
 * select-all buttons only change these states and ask the adapter to redraw. On OK, prepareResult
 * copies chosen quantities onto the items and recalculates the receipt totals before the callback
 * is told of success.
 */
package app.dialogs;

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

import app.receipt.AmountState;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResultCallback;

import decimal.Amounts;
import decimal.Decimal;

import device2.DeviceTypeDetector;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class InvoicePositionsDialog extends MemDialogBase {
  /**
   * Shared with the caller; prepareResult edits its items in place.
   */
  private final Receipt receipt;
  private final ResultCallback callback;
  private PositionAdapter adapter = null;
  private ListView listView;
  /**
   * Counts OK presses since the last onStart; only the first one is acted on.
   */
  private int showCount = 0;

  public InvoicePositionsDialog(Receipt receipt, ResultCallback callback) {
    this.receipt = receipt;
    this.callback = callback;
  }

  /**
   * Caches a row's child views in the row's tag, so recycled rows skip the lookups.
   */
  private class RowHolder {
    private LinearLayout layout;
    private TextView nameView;
    private TextView priceView;
    private Button minusButton;
    private Button plusButton;
    private CheckBox checkBox;
  }

  /**
   * One listener serves all four clickable parts of a row; the id of the clicked view tells which
   * part was pressed.
   */
  private class PositionClickListener implements View.OnClickListener {
    private final ReceiptItem item;

    private PositionClickListener(ReceiptItem item) {
      this.item = item;
    }

    @Override
    public void onClick(View view) {
      // The effective quantity is the chosen one, or the original when none is chosen, or zero
      // when the row is disabled.
      Decimal current;
      AmountState amountState = (AmountState) item.getAttached();

      if (amountState.isEnabled()) {
        if (amountState.getCurrent() == null) {
          current = amountState.getOriginal();
        } else {
          current = amountState.getCurrent();
        }
      } else {
        current = Amounts.ZERO;
      }

      // Frozen positions ignore every click.
      if (amountState.isFrozen()) {
        return;
      }

      switch (view.getId()) {
        case R.id.lt_dialoginvoicepositions_btnPlus:
          // Plus adds one unit but never exceeds the original: with original 2.5 and current 2, 3
          // would exceed it, so 2.5 is set; a disabled row starts from zero, so plus enables it
          // with 1.
          if (current.add2(Amounts.ONE).compareTo2(amountState.getOriginal()) > 0) {
            current = amountState.getOriginal();
          } else
            current = current.add2(Amounts.ONE);

          amountState.setCurrent(current);
          amountState.setEnabled(true);
          break;
        case R.id.lt_dialoginvoicepositions_btnMinus:
          // Minus at one unit or less disables the row and clears the chosen quantity: 1.5 becomes
          // 0.5, while 0.5 or 1 turns the row off.
          if (current.compareTo2(Amounts.ONE) <= 0) {
            amountState.setCurrent(null);
            amountState.setEnabled(false);
          } else {
            amountState.setCurrent(current.subtract(Amounts.ONE));
            amountState.setEnabled(true);
          }
          break;
        case R.id.lt_dialoginvoicepositions_cbSelected:
          CheckBox checkBox = (CheckBox) view;
          amountState.setEnabled(checkBox.isChecked());
          break;
        // Tapping the row toggles only the flag, so a chosen quantity survives being switched off
        // and on again.
        case R.id.lt_dialoginvoicepositions_ll_row:
          amountState.setEnabled(!amountState.isEnabled());
          break;
      }
      // Redraws every row so quantities, checkboxes and colours follow the new state.
      adapter.notifyDataSetChanged();
    }
  }

  private class PositionAdapter extends ArrayAdapter<ReceiptItem> {
    public PositionAdapter(Context context, ArrayList<ReceiptItem> items) {
      super(context, 0, items);
    }

    /**
     * Grey for frozen rows; otherwise black on devices of the Next family and white elsewhere.
     */
    private void setTextColorByState(TextView tv, boolean enable) {
      if (tv == null)
        return;
      int color;

      if (!enable)
        color = Color.parseColor("#A0A0A0");
      else if (AppContext.getInstance().getDeviceDetector().isNextFamily())
        color = getResources().getColor(R.color.k17_col_black);
      else
        color = Color.parseColor("#FFFFFF");

      tv.setTextColor(color);
    }

    private void updateRow(RowHolder holder, AmountState amountState) {
      setTextColorByState(holder.nameView, !amountState.isFrozen());
      setTextColorByState(holder.priceView, !amountState.isFrozen());
      setTextColorByState(holder.minusButton, !amountState.isFrozen());
      setTextColorByState(holder.plusButton, !amountState.isFrozen());
      // A frozen row's checkbox stays visible but cannot be toggled.
      holder.checkBox.setEnabled(!amountState.isFrozen());
    }

    /**
     * Returning false keeps the list from treating rows as clickable items; taps reach the row
     * layout and its buttons through their own listeners instead.
     */
    @Override
    public boolean isEnabled(int position) {
      return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      RowHolder holder;
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The row layout is resolved from a theme attribute, so each theme can supply its own row.
        convertView = inflater.inflate(AndroidUtils.resolveThemeAttr(InvoicePositionsDialog.this.getActivity().getTheme(), R.attr.alt_rowlayout_dialoginvoicepositions_line), parent, false);

        holder = new RowHolder();
        holder.layout = convertView.findViewById(R.id.lt_dialoginvoicepositions_ll_row);
        holder.nameView = convertView.findViewById(R.id.lt_dialoginvoicepositions_tvRowItemName);
        holder.priceView = convertView.findViewById(R.id.lt_dialoginvoicepositions_tvRowItemQuantityPrice);
        holder.minusButton = convertView.findViewById(R.id.lt_dialoginvoicepositions_btnMinus);
        holder.plusButton = convertView.findViewById(R.id.lt_dialoginvoicepositions_btnPlus);
        holder.checkBox = convertView.findViewById(R.id.lt_dialoginvoicepositions_cbSelected);
        convertView.setTag(holder);

      } else {
        holder = (RowHolder) convertView.getTag();
      }

      ReceiptItem item = getItem(position);
      AmountState amountState = (AmountState) item.getAttached();

      // Shown as chosen over original with three digits, so a disabled row shows zero over its
      // original.
      Decimal current = amountState.isEnabled() ? (amountState.getCurrent() == null ? amountState.getOriginal() : amountState.getCurrent()) : Amounts.ZERO;
      String strPrice = String.format("%s/%s",
              current.formatWithDigits(3),
              amountState.getOriginal().formatWithDigits(3));

      holder.priceView.setText(strPrice);
      holder.nameView.setText(item.getProductInfo().getName());
      holder.checkBox.setChecked(amountState.isEnabled());

      // A fresh listener on each bind ties a recycled row to the item now at this position.
      PositionClickListener listener = new PositionClickListener(item);
      holder.layout.setOnClickListener(listener);
      holder.minusButton.setOnClickListener(listener);
      holder.plusButton.setOnClickListener(listener);
      holder.checkBox.setOnClickListener(listener);

      updateRow(holder, amountState);

      return convertView;
    }

  }

  /**
   * Frozen positions keep their state in both bulk actions.
   */
  private void selectAll() {
    for (ReceiptItem item : receipt.getActiveItems()) {
      AmountState amountState = (AmountState) item.getAttached();
      if (!amountState.isFrozen())
        amountState.setEnabled(true);
    }
    adapter.notifyDataSetChanged();
  }

  private void unselectAll() {
    for (ReceiptItem item : receipt.getActiveItems()) {
      AmountState amountState = (AmountState) item.getAttached();
      if (!amountState.isFrozen())
        amountState.setEnabled(false);
    }
    adapter.notifyDataSetChanged();
  }

  private void resetShowCount() {
    showCount = 0;
  }

  // Applies the chosen quantity of each selected position to it, so the caller reads the final
  // line totals.
  private void prepareResult() {
    for (ReceiptItem item : receipt.getActiveItems()) {
      AmountState amountState = (AmountState) item.getAttached();
      // Disabled positions, and enabled ones with no chosen quantity, keep their current quantity.
      if (amountState.isEnabled() && amountState.getCurrent() != null) {
        item.setQuantity(amountState.getCurrent());
      }
    }
    // Totals are recomputed once, after all quantities are set.
    receipt.recalculateTotals();
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    final Dialog dlg = super.onCreateDialog(savedInstanceState);

    listView = contentView.findViewById(R.id.lt_issueInvoice_lvItems);

    adapter = new PositionAdapter(getActivity(), receipt.getActiveItems());
    listView.setAdapter(adapter);
    // The empty view shows when the receipt has no active items.
    listView.setEmptyView(contentView.findViewById(android.R.id.empty));

    TextView textView = contentView.findViewById(R.id.lt_issueInvoice_tvDesc);
    // Other document types keep the layout's own description.
    switch (receipt.getDocumentType()) {
      case dtInvoiceFromReceipt:
        textView.setText(R.string.dlg_invoicePositions_descFp);
        break;
      case dtReturnToReceipt:
      case dtInvoiceCorrection:
        textView.setText(R.string.dlg_invoicePositions_descZwFk);
        break;
    }

    if (AppContext.getInstance().getDeviceDetector().isNextFamily()) {
      int dividerColor = R.color.k17_col_darkgray;

      // The title divider is looked up by its platform resource name; where the lookup finds no
      // view, tinting is skipped.
      int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
      View divider = dialog.findViewById(titleDividerId);
      if (divider != null)
        divider.setBackgroundColor(getResources().getColor(dividerColor));
    }

    Button btnSelectAll = contentView.findViewById(R.id.acty_rl_btnSelectAll);
    // Bulk buttons are optional in the layout and wired only when present.
    if (btnSelectAll != null)
      btnSelectAll.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          selectAll();
        }
      });

    Button btnUnselectAll = contentView.findViewById(R.id.acty_rl_btnUnselectAll);
    if (btnUnselectAll != null)
      btnUnselectAll.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          unselectAll();
        }
      });

    return dlg;
  }

  @Override
  public void onStart() {
    // Re-arms OK handling each time the dialog starts.
    resetShowCount();
    super.onStart();

    // Only the K31 and K19 models get the dialog stretched around the list.
    DeviceTypeDetector.DeviceType terminalModel = TAppAndroPos.getInstance().getDeviceProfile().getDeviceType();
    if (terminalModel.isOneOf(DeviceTypeDetector.DeviceType.K31_OnePro, DeviceTypeDetector.DeviceType.K19_One))
      stretchDialog(listView, this.getDialog(), 8);
  }

  @Override
  protected int getLayoutId() {
    return R.attr.alt_dialog_invoicepositions;
  }

  @Override
  protected String getTitle() {
    int id;
    // Invoice from receipt has its own title; every other document type uses the return and
    // correction title.
    switch (receipt.getDocumentType()) {
      case dtInvoiceFromReceipt:
        id = R.string.dlg_invoicePositions_titleFp;
        break;
      default:
        id = R.string.dlg_invoicePositions_titleZwFk;
        break;
    }

    return getString(id);
  }

  // Obsługa ma być jednorazowa! Flaga odrzuca kolejne wywołanie (oraz zamknięcie dialogu).
  @Override
  protected void onOk() {
    // The pre-increment makes the first press yield 1 and run; later presses yield 2, 3 and so on
    // and do nothing until onStart resets the counter.
    if (++showCount == 1) {
      prepareResult();
      callback.onSuccess(null);
      dismiss();
    }
  }
}
