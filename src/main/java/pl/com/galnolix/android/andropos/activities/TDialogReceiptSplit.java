/*
 * Lets the user split one sale receipt into two. A dialog shows the base receipt and a new receipt
 * side by side, and row or header buttons move positions between them through one shared
 * ReceiptSplitter. After each change, both list adapters are reloaded from the splitter's
 * receipts, and the totals, counts and OK button state are redrawn on the UI thread. Accepting
 * commits the split on a worker thread behind a spinner dialog, then notifies the AcceptListener.
 * A nested quantity editor, opened by a long press, picks how much of a position to move, capped
 * at that position's quantity.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.commonui.KeyboardManager;
import pl.com.galnolix.android.andropos.commonui.NumKeyboard;
import pl.com.galnolix.android.andropos.logic.Customer;
import pl.com.galnolix.android.andropos.logic.ReceiptSplitter;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import app.db.DatabaseException;
import app.catalog.ProductType;
import pl.com.galnolix.android.data.catalog.Unit;
import pl.com.galnolix.android.data.sale.SaleDocument;
import pl.com.galnolix.android.data.sale.SaleRecord;
import pl.com.galnolix.android.data.sale.items.MelviLixProductItem;
import pl.com.galnolix.android.progress.ProgressCallback;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.common.text.NumberUtils;
import pl.com.galnolix.numeric.amount.Amount;
import decimal.Amounts;

public class TDialogReceiptSplit extends TDialogMem_Base {

    /**
     * Holds both receipts and does every move and the final commit. The adapters only mirror its
     * receipt positions, so the splitter must be built by one of the create factories before the
     * dialog is shown.
     */
    private ReceiptSplitter splitter;
    /**
     * This field and the four footer views below are set only in a(Bundle). The refresh methods
     * and updateOkButton therefore must not run before the dialog has been created.
     */
    private Button okButton;
    private TextView baseTotalView;
    private TextView baseCountView;
    private TextView newTotalView;
    private TextView newCountView;
    private ReceiptItemAdapter baseAdapter;
    private ReceiptItemAdapter newAdapter;
    /**
     * Called only after splitter.commit succeeds, from the worker thread started on accept.
     */
    private AcceptListener acceptListener;

    public interface AcceptListener {
        void onAccept();
    }

    public TDialogReceiptSplit() {
        super();
        l(true);
    }

    /**
     * Builds a splitter for the given customer and stores the listener. Both must be set before
     * the dialog is shown, because a(Bundle) reads the splitter's receipts.
     */
    public static TDialogReceiptSplit create(Customer cCustomer, Activity owner, AcceptListener listener) throws Exception {
        TDialogReceiptSplit receiptSplit = new TDialogReceiptSplit();
        receiptSplit.initSplitter(cCustomer, owner);
        receiptSplit.setAcceptListener(listener);
        return receiptSplit;
    }

    /**
     * Same as the customer variant, but the splitter is built from an existing sale document.
     */
    public static TDialogReceiptSplit create(SaleDocument doc, Activity owner, AcceptListener listener) throws Exception {
        TDialogReceiptSplit receiptSplit = new TDialogReceiptSplit();
        receiptSplit.initSplitter(doc, owner);
        receiptSplit.setAcceptListener(listener);
        return receiptSplit;
    }

    private void setAcceptListener(AcceptListener listener) {
        this.acceptListener = listener;
    }

    private void initSplitter(SaleDocument doc, Activity owner) throws Exception {
        splitter = new ReceiptSplitter(owner, TAppAndroPos.getInstance().getDataSource(), doc, TAppAndroPos.getConfiguration());
    }

    private void initSplitter(Customer cCustomer, Activity owner) throws Exception {
        splitter = new ReceiptSplitter(owner, TAppAndroPos.getInstance().getDataSource(), cCustomer, TAppAndroPos.getConfiguration());
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_receiptsplit;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.lt_dialog_mem_receiptsplit_title);
    }

    /**
     * Shows an indeterminate, non-cancelable spinner and hands the commit to a new thread, so the
     * UI thread is not held while the split is saved. The ProgressCallback wraps that spinner, and
     * runAccept always finishes it.
     */
    @Override
    protected void applyWindowFlags() {
        AppProgressDialog pd =
                new AppProgressDialog(u());
        pd.setTitle(a(R.string.activity_sale_saveAsReceiptFreeze));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.attachTo(u());
        final ProgressCallback cb = new ProgressCallback(pd, u());
        new Thread(() -> runAccept(cb)).start();
    }

    /**
     * If commit throws, the listener is not called: the error is shown and logged instead. In both
     * cases the finally block closes the progress dialog.
     */
    private void runAccept(ProgressCallback cb) {
        try {
            splitter.commit(cb);
            // Gives this worker thread its own Looper before the following calls. Android allows
            // only one Looper per thread, and each accept runs on a fresh thread, so it is
            // prepared only once there.
            Looper.prepare();
            a();
            acceptListener.onAccept();
        }
        catch (Exception ex) {
            AppServices.getDialogService().showError(
                    u(),
                    R.string.lt_dialog_mem_receiptsplit_acceptError,
                    R.string.lt_dialog_mem_receiptsplit_acceptErrorMsg,
                    ex);
            AppServices.getLogger().log(
                    Level.SEVERE,
                    a(R.string.lt_dialog_mem_receiptsplit_acceptErrorMsg),
                    ex);
        }
        finally {
            cb.finish();
        }
    }

    /**
     * Wires up the two lists. The header button of the base list (down arrow) moves everything
     * through onUpClick, and the header button of the new list (up arrow) brings everything back
     * through onDownClick. Both adapters start from the splitter's current positions, and the
     * footers and OK button are filled before the dialog is returned.
     */
    @Override
    public Dialog a(Bundle savedInstanceState) {
        Dialog dialog = super.a(savedInstanceState);

        ListView lvBase      = (ListView) dialog.findViewById(R.id.dialog_itemList_base);
        ListView lvNew       = (ListView) dialog.findViewById(R.id.dialog_itemList_new);
        View     footerBase  = dialog.findViewById(R.id.dialog_itemList_base_footer);
        View     footerNew   = dialog.findViewById(R.id.dialog_itemList_new_footer);
        View     headerBase  = dialog.findViewById(R.id.dialog_itemList_base_header);
        View     headerNew   = dialog.findViewById(R.id.dialog_itemList_new_header);
        TextView tvBaseTitle = (TextView)  headerBase.findViewById(R.id.lt_dialog_receiptSplit_header_name);
        TextView tvNewTitle  = (TextView)  headerNew .findViewById(R.id.lt_dialog_receiptSplit_header_name);

        tvBaseTitle.setText(R.string.lt_dialog_mem_receiptsplit_baseReceipt);
        tvNewTitle .setText(R.string.lt_dialog_mem_receiptsplit_newReceipt );

        ImageButton btnArrowBase = headerBase.findViewById(R.id.lt_dialog_receiptSplit_header_btn);
        btnArrowBase.setImageResource(R.drawable.ic_arrow_drop_down_black_36dp);
        btnArrowBase.setOnClickListener(v -> onUpClick(v));

        ImageButton btnArrowNew  = headerNew.findViewById(R.id.lt_dialog_receiptSplit_header_btn);
        btnArrowNew.setImageResource(R.drawable.ic_arrow_drop_up_black_36dp);
        btnArrowNew.setOnClickListener(v -> onDownClick(v));

        baseTotalView = (TextView) footerBase.findViewById(R.id.receiptSplit_total);
        baseCountView = (TextView) footerBase.findViewById(R.id.receiptSplit_count);
        newTotalView  = (TextView) footerNew .findViewById(R.id.receiptSplit_total);
        newCountView  = (TextView) footerNew .findViewById(R.id.receiptSplit_count);

        int rowLayout = ViewUtils.resolveResourceId(u().getTheme(), R.attr.alt_rowlayout_receipsplit_list_item);
        baseAdapter = new ReceiptItemAdapter(
                s(),
                splitter.getBaseReceipt().getPositions().toList(),
                true, rowLayout);
        newAdapter = new ReceiptItemAdapter(
                s(),
                splitter.getNewReceipt().getPositions().toList(),
                false, rowLayout);
        lvBase.setAdapter(baseAdapter);
        lvNew.setAdapter(newAdapter);
        // Only the new receipt list gets an empty view, since it is the side that starts without
        // positions or is emptied by returnAll.
        lvNew.setEmptyView(dialog.findViewById(android.R.id.empty));
        okButton = dialog.findViewById(R.id.dlg_mem_btnOk);
        showBlurredBackground();
        updateOkButton();

        return dialog;
    }

    /**
     * Writes each receipt's total and item count into its footer. The totals use the "00.00"
     * pattern, so both footers show the same number of decimal places.
     */
    private void showBlurredBackground() {
        baseTotalView.setText(splitter.getBaseReceipt().getTotal().format("00.00"));
        baseCountView.setText(String.valueOf(splitter.getBaseReceipt().getItemCount()));
        newTotalView .setText(splitter.getNewReceipt().getTotal().format("00.00"));
        newCountView .setText(String.valueOf (splitter.getNewReceipt().getItemCount()));
    }

    /**
     * Accepting is allowed only when both receipts hold at least one item. For example, base 3 and
     * new 0 disables OK; base 2 and new 1 enables it.
     */
    private void updateOkButton() {
        okButton.setEnabled(
                splitter.getNewReceipt().getItemCount() > 0 &&
                splitter.getBaseReceipt().getItemCount() > 0);
    }

    private void onDownClick(View view) {
        adjustAll(false);
    }

    private void onUpClick(View view) {
        adjustAll(true);
    }

    /**
     * Runs the move or return synchronously on the calling thread, which for the header clicks is
     * the UI thread. Only the list refresh is posted back, and it is skipped when u() returns
     * null.
     */
    private void adjustAll(boolean toBase) {
        if (toBase)
            splitter.moveAll();
        else
            splitter.returnAll();
        if (u() == null)
            return;
        u().runOnUiThread(() -> refreshLists());
    }

    /**
     * Returns a precision value as an Amount. For unit code -999 it is looked up through the unit
     * dictionary by the product's unit id; otherwise Unit.precisionOf derives it from the code
     * itself. A dictionary lookup may throw DatabaseException.
     */
    private static Amount resolveUnit(SaleRecord item) throws DatabaseException {
        int unitId = item.getProduct().getUnitCode();
        // -999: the precision is taken from the product's unit
        return Amounts.valueOf(unitId == -999
                ? TAppAndroPos.getInstance().getDictionaries()
                        .getUnits(true, true, true)
                        .findById(item.getProduct().getUnitId().intValue()).getPrecision()
                : Unit.precisionOf(unitId));
    }

    /**
     * Caps the requested quantity at the item's quantity. For example, a target of 5 on a quantity
     * of 2 gives 2, and a target of 1 gives 1. A null or zero target falls back to the value from
     * resolveUnit.
     */
    private static Amount chooseMoveTarget(SaleRecord item, Amount target)
            throws DatabaseException {
        if (target == null || target.isZero())
            return resolveUnit(item);
        return target.compareTo(item.getQuantity()) > 0 ? item.getQuantity() : target;
    }

    /**
     * Performs one row move off the UI thread. isBaseList picks moveItem (base to new) or
     * returnItem (new to base). moveBtn was disabled by the caller and is re-enabled here whether
     * or not the move worked.
     */
    private void moveItemAsync(
            SaleRecord item, boolean isBaseList,
            ImageButton moveBtn, Amount moveQty) {
        new Thread(new Runnable() {
            // Same reload as refreshLists. It must run on the UI thread, because it rebuilds both
            // adapters from the splitter and then redraws the footers and OK button.
            private void refreshViews() {
                baseAdapter.clear();
                baseAdapter.addAll(splitter.getBaseReceipt().getPositions().toList());
                baseAdapter.notifyDataSetChanged();
                newAdapter.clear();
                newAdapter.addAll(splitter.getNewReceipt().getPositions().toList());
                newAdapter.notifyDataSetChanged();
                showBlurredBackground();
                updateOkButton();
            }
            private static void enableButton(ImageButton moveBtn) {
                moveBtn.setEnabled(true);
            }
            @Override
            public void run() {
                try {
                    Amount q = chooseMoveTarget(item, moveQty);
                    if (isBaseList)
                        splitter.moveItem(item, q);
                    else
                        splitter.returnItem(item, q);
                    u().runOnUiThread(this::refreshViews);
                }
                catch (Throwable error) {
                    TAppAndroPos.getLogger().log(
                            Level.SEVERE,
                            error.getMessage());
                }
                finally {
                    if (u() != null)
                        u().runOnUiThread(() ->
                                enableButton(moveBtn));
                }
            }
        }).start();
    }

    /**
     * Reloads both adapters from fresh position lists, because the splitter's receipts change and
     * the adapters hold copies of earlier lists. Must be called on the UI thread.
     */
    private void refreshLists() {
        baseAdapter.clear();
        baseAdapter.addAll(splitter.getBaseReceipt().getPositions().toList());
        baseAdapter.notifyDataSetChanged();
        newAdapter.clear();
        newAdapter.addAll(splitter.getNewReceipt().getPositions().toList());
        newAdapter.notifyDataSetChanged();
        showBlurredBackground();
        updateOkButton();
    }

    /**
     * Shared by both lists. isBaseList decides which direction a row's button moves an item and
     * which arrow icon it shows: down for base, up for new.
     */
    private class ReceiptItemAdapter extends ArrayAdapter<SaleRecord> {

        private final boolean isBaseList;
        private final int moveIconRes;
        private int rowLayoutRes = 0;

        ReceiptItemAdapter(Context context, ArrayList<SaleRecord> data, boolean baseList, int rowLayout) {
            super(context, rowLayout, data);
            isBaseList    = baseList;
            moveIconRes   = baseList
                    ? R.drawable.ic_arrow_drop_down_black_36dp
                    : R.drawable.ic_arrow_drop_up_black_36dp;
            rowLayoutRes = rowLayout;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById. hasAttributes records
         * whether the row layout contains the indicator view, which switches on alternating
         * backgrounds.
         */
        private class ItemViewHolder {
            private TextView  nameText;
            private TextView  melviLixText;
            private TextView  descText;
            private TextView  attrText;
            private TextView  valuesText;
            private TextView  totalText;
            private ImageButton moveButton;
            private boolean   hasAttributes;
            private View      mainLayout;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final View         view;
            final ItemViewHolder holder;
            final SaleRecord   item;

            // Inflates and tags a new row only when there is no recycled view. Otherwise it reuses
            // the holder stored in the tag, so every field below is reset for the current item.
            if (convertView == null) {

                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(rowLayoutRes, parent, false);

                holder = new ItemViewHolder();

                holder.nameText     = (TextView) view.findViewById(R.id.row_receiptSplitItem_tvName);
                holder.melviLixText= (TextView) view.findViewById(R.id.row_receiptSplitItem_tvMelviLix);
                holder.descText     = (TextView) view.findViewById(R.id.row_receiptSplitItem_tvDesc);
                holder.attrText     = (TextView) view.findViewById(R.id.row_receiptSplitItem_tvAttr);
                holder.valuesText   = (TextView) view.findViewById(R.id.row_receiptSplitItem_tvValues);
                holder.totalText    = (TextView) view.findViewById(R.id.row_receiptSplitItem_tvTotal);
                holder.moveButton   = (ImageButton) view.findViewById(R.id.row_receiptSplitItem_btnMove);
                holder.hasAttributes= view.findViewById(R.id.k17_indicator) != null;
                holder.mainLayout   = view.findViewById(R.id.row_receiptSplitItem_mainLayout);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ItemViewHolder) convertView.getTag();
            }

            item = getItem(position);

            holder.nameText.setText(item.getProduct().getName());

            if (item.getProduct().getType() == ProductType.v06_MELVILIX) {
                holder.melviLixText.setText(formatSubItems(item));
                holder.melviLixText.setVisibility(View.VISIBLE);
            } else {
                // Non-set rows clear the text and stay INVISIBLE rather than GONE, so the space
                // for the sub-item line is kept.
                holder.melviLixText.setText("");
                holder.melviLixText.setVisibility(View.INVISIBLE);
            }

            String descText = item.getDescription();
            holder.descText.setVisibility(descText.isEmpty() ? View.GONE : View.VISIBLE);
            holder.descText.setText(descText);

            boolean hasAttributes = item.getAttributes().length > 0;
            holder.attrText.setVisibility(hasAttributes
                    ? View.VISIBLE
                    : View.GONE);
            holder.attrText.setText(hasAttributes
                    ? buildAttributesHtml(item)
                    : "");

            // Shows quantity with 3 decimals and price with 2, followed by "=", with the row value
            // in totalText. This gives a line such as quantity x price = value.
            holder.valuesText.setText(
                    String.format(
                            "%s x %s =",
                            item.getQuantity().format(3),
                            item.getPrice().format("0.00")));

            holder.totalText .setText(item.getValue().format("0.00"));

            // Listeners are set again on every bind. They capture the current item and holder, so
            // a recycled row never moves the item it showed before.
            holder.moveButton.setImageResource(moveIconRes);
            holder.moveButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Disabled until moveItemAsync's worker re-enables it, so repeated taps cannot
                    // queue several moves of the same row.
                    holder.moveButton.setEnabled(false);
                    Amount defQty = Amounts.ONE;
                    // A weighted product with a fractional quantity moves whole, and any other
                    // item moves one unit. For example, 1.250 of a weighted item moves 1.250,
                    // while 3 pieces moves 1.
                    Amount qty =
                            item.getProduct().isWeighted() && item.getQuantity().hasFraction()
                                    ? item.getQuantity() : defQty;
                    moveItemAsync(item, isBaseList, holder.moveButton, qty);
                }
            });
            // A long press opens the quantity editor. Its result goes through the same
            // moveItemAsync path, where chooseMoveTarget caps it again at the item's quantity.
            holder.moveButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    ResultCallback listener = new ResultCallback() {
                        @Override
                        public void onResult(Object value) {
                            moveItemAsync(item, isBaseList, holder.moveButton,(Amount)value);
                        }
                        @Override public void onCancel(Object value) {
                        }
                    };
                    TDialogMoveEditor editor =
                            new TDialogMoveEditor(item, listener);
                    editor.a(
                            u().m(),
                            "DialogMoveEditor");
                    return true;
                }
            });
            // Alternating colors by position parity are applied only for layouts that carry the
            // indicator view. Row 0 gets the "odd" color and row 1 the "even" one.
            if (holder.hasAttributes) {
                int backgroundColor = (position % 2 == 0) ?
                        R.color.k17_col_listview_line_1odd :
                        R.color.k17_col_listview_line_2even;
                holder.mainLayout.setBackground(
                        x().getDrawable(backgroundColor));
            }

            return view;
        }

        /**
         * Builds a bold heading followed by one "- " line per attribute, with line breaks only
         * between entries. For ["A","B"] this gives the heading, then "- A", a break, then "- B".
         */
        private Spanned buildAttributesHtml(SaleRecord item) {
            String[] attributes = item.getAttributes();
            StringBuilder html = new StringBuilder("<b>Atrybuty:</b><br/>");
            for (int i = 0; i < attributes.length; ++i) {
                html.append("- ");
                html.append(attributes[i]);
                if (i < attributes.length - 1)
                    html.append("<br/>");
            }
            return Html.fromHtml(html.toString());
        }

        /**
         * Builds one line per set element. A quantity of exactly one shows just "- name". Any
         * other quantity adds the quantity with 3 decimals and the unit name, for example "- name
         * (2.000 unit)". If the unit lookup fails or finds nothing, "szt." is used as the unit
         * name.
         */
        private String formatSubItems(SaleRecord item) {
            ArrayList<String> subItems = new ArrayList<>();
            for (MelviLixProductItem subItem : item.getMelviLix().getItems()) {
                String remarks;
                if (subItem.getQuantity().compareTo(Amounts.ONE) == 0)
                    remarks = String.format("- %s", subItem.getSetElement().getProduct().getName());
                else {
                    Unit unit = null;
                    try {
                        unit =
                            TAppAndroPos.getInstance().getDictionaries()
                                    .getUnits(true, true, true)
                                    .findById(subItem.getSetElement().getProduct().getUnitId().intValue());
                    } catch (DatabaseException e) {
                        TAppAndroPos.getLogger().log(Level.WARNING, e.getMessage());
                    }
                    String unitName = "szt.";
                    if (unit != null)
                        unitName = unit.getName();
                    remarks = String.format(
                            "- %s (%s %s)",
                            subItem.getSetElement().getProduct().getName(),
                            subItem.getQuantity().format(3),
                            unitName);
                }
                subItems.add(remarks);
            }
            return NumberUtils.join("\n", subItems.toArray(new String[0]));
        }
    }

    /**
     * Asks for the quantity to move for one position. On OK it passes the entered Amount, capped
     * at the position's quantity, to the ResultCallback it was built with.
     */
    public static class TDialogMoveEditor extends TDialogMem_Base {

        private NumKeyboard numberEditor = null;
        private TextView editText = null;
        /**
         * Starts at zero and is replaced from the entered text on each OK press.
         */
        private Amount resultQuantity = Amounts.ZERO;
        private Amount originalQuantity;
        private int decimals;
        private ResultCallback moveCallback;

        public TDialogMoveEditor(SaleRecord item, ResultCallback listener) {
            originalQuantity = item.getQuantity();
            moveCallback = listener;
            // The keyboard's decimal count comes from the item's unit precision, taken as a
            // non-negative whole number: a precision of -3 becomes 3. Any failure, including a
            // database error, leaves 0 decimals.
            try {
                decimals = resolveUnit(item).intValue();
                if (decimals < 0)
                    decimals *= -1;
            }
            catch (Throwable e) {
                decimals = 0;
            }
        }

        /**
         * numberEditor exists only after a(Bundle) has run, so registration happens only once the
         * dialog's views are built. M unregisters the same instance.
         */
        @Override
        public void L() {
            super.L();
            if (numberEditor != null)
                TAppAndroPos.getInstance().getKeyboardManager().register(numberEditor);
        }

        @Override
        public void M() {
            super.M();
            if (numberEditor != null) {
                KeyboardManager keyboardManager = TAppAndroPos.getInstance().getKeyboardManager();
                if (keyboardManager != null)
                    keyboardManager.unregister(numberEditor);
            }
        }

        @Override
        public Dialog a(Bundle savedInstanceState) {
            Dialog dialog = super.a(savedInstanceState);

            editText = (TextView) contentView.findViewById(R.id.lt_dlgmoveeditor_tvEdit);
            // The keyboard edits editText and receives decimals, so the number of decimals typed
            // follows the item's unit.
            numberEditor = new NumKeyboard(
                    contentView,
                    editText,
                    true,
                    decimals,
                    false, "0",
                    u(),
                    null);

            Button btnMoveAll = (Button) contentView.findViewById(R.id.lt_dlgmoveeditor_btnMoveAll);
            btnMoveAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only fills the field with the full quantity at the editor's decimal count.
                    // Nothing is moved until OK is pressed.
                    editText.setText(originalQuantity.format(decimals));
                }
            });

            Button btnCancel = (Button) contentView.findViewById(R.id.btn_numkbd_Cancel);
            Button btnOk     = (Button) contentView.findViewById(R.id.btn_numkbd_OK);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCancel();
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyWindowFlags();
                }
            });

            // Hides the lt_dialog_mem view, so the keyboard's own OK and Cancel buttons wired
            // above are the ones used here.
            View vButtons = contentView.findViewById(R.id.lt_dialog_mem);
            vButtons.setVisibility(View.GONE);

            return dialog;
        }

        @Override
        protected int isPaymentTerminal() {
            return R.attr.alt_dialog_mem_receiptsplit_moveeditor;
        }

        @Override
        protected String registerKeyboardListener() {
            return a(R.string.lt_dialog_mem_receiptsplit_changeQuantity);
        }

        /**
         * Parses the typed text and caps it at the original quantity before reporting it. For
         * example, typing 3 for a position of 2.5 reports 2.5, while typing 1 reports 1.
         */
        @Override
        protected void applyWindowFlags() {
            resultQuantity = Amounts.valueOf(editText.getText().toString());
            if (resultQuantity.compareTo(originalQuantity) > 0)
                resultQuantity = originalQuantity;
            moveCallback.onResult(resultQuantity);
            a();
        }
    }
}
