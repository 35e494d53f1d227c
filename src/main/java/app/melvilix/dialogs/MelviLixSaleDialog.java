/*
 * Lets the user pick which lines of an Order are paid and adjust their quantities. The order comes
 * from either a ReceiptItem (setMelviLix) or a ReceiptEditorItem (setGastroSale), and one of these
 * must run before the dialog is created. ElementAdapter shows item groups as disabled header rows,
 * colored by validity and selection. It shows order lines as rows with a paid checkbox and minus
 * and plus buttons. Row clicks, checkbox changes and button presses all change the shared Order
 * and then call refreshTotals, which updates the total, enables or disables OK, and warns about
 * zero-priced paid lines. OK marks the order changed and reports success; cancel reports failure.
 */
package app.melvilix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.db.DatabaseException;
import app.order.OrderNode;
import app.order.ItemGroup;
import app.order.Order;
import app.order.OrderLine;
import app.receipt.ReceiptItem;
import app.receipt3.ReceiptEditorItem;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResultCallback;

import decimal.Amounts;
import decimal.Decimal;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class MelviLixSaleDialog extends MemDialogBase implements AdapterView.OnItemClickListener {

    private ReceiptItem melviLix = null;
    private ReceiptEditorItem saleModel = null;
    /**
     * The single Order that the adapter, the row listeners and the totals all read and change in
     * place.
     */
    private Order elements = null;
    private ResultCallback resultCallback;
    private ElementAdapter adapter = null;
    private TextView totalView = null;
    private Button okButton = null;
    private String currency;
    /**
     * Read once from the application parameters when the dialog is built. It decides both the
     * total rule and the lock state set in refreshTotals.
     */
    private final boolean zeroPriceAllowed;

    public MelviLixSaleDialog(final DialogInterface.OnCancelListener cancelListener) {
        super();
        this.cancelListener = cancelListener;
        TAppAndroPos params = TAppAndroPos.getInstance();
        zeroPriceAllowed = params.isZeroPriceAllowed();
        setFullHeight(true);
    }

    /**
     * With zero prices allowed, a total of 0.00 is valid; otherwise the total must be positive. A
     * negative total is invalid in both cases.
     */
    private boolean isTotalValid() {
        if(zeroPriceAllowed) {
            return elements.getTotal().compareTo(Amounts.ZERO) >= 0;
        } else {
            return elements.getTotal().isPositive();
        }
    }

    /**
     * Returns true at the first paid line whose unit price is zero; with no paid lines it returns
     * false.
     */
    private boolean hasZeroPriceElement() {
        for (OrderLine element: elements.getPaidLines()) {
            if(element.isPaid() && element.getUnitPrice().isZero()) return true;
        }
        return false;
    }

    private void incrementQuantity(OrderLine orderLine) {
        // Unpaid lines ignore the buttons and no refresh happens. For a paid line, the current
        // amount plus one goes to setPrice, e.g. amount 2 gives 3.
        if(orderLine.isPaid()) {
            Decimal newAmount = orderLine.getAmount().add(Amounts.ONE);
            orderLine.setPrice(newAmount);
            refreshTotals();
        }
    }

    private void decrementQuantity(OrderLine orderLine) {
        // No lower limit is enforced here: an amount of 1 becomes 0, and 0 becomes -1.
        if(orderLine.isPaid()) {
            Decimal newAmount = orderLine.getAmount().subtract(Amounts.ONE);
            orderLine.setPrice(newAmount);
            refreshTotals();
        }
    }

    /**
     * Each product row gets its own pair of these, bound to that row's line, with increase telling
     * the plus button from the minus button.
     */
    private class QuantityClickListener implements View.OnClickListener {

        private final OrderLine element;
        private final boolean increase;

        public QuantityClickListener(OrderLine element, boolean increase) {
            this.element = element;
            this.increase = increase;
        }

        @Override
        public void onClick(View view) {
            if (increase) incrementQuantity(element);
            else decrementQuantity(element);
        }
    }

    /**
     * Copies the order's nodes into the adapter once, at construction. notifyDataSetChanged later
     * redraws those same node objects with their current state, but nodes added to the order
     * afterwards are not listed.
     */
    private class ElementAdapter extends ArrayAdapter<OrderNode> {

        public ElementAdapter(Context context, Order elements) {
            super(context, AndroidUtils.resolveThemeAttr(getActivity().getTheme(),
                    R.attr.alt_rowlayout_gastrosetelement));
            for (int i = 0; i < elements.getNodeCount(); i++) add(elements.getNode(i));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so every call inflates a fresh row and attaches fresh
            // listeners.
            View result = null;
            OrderNode node = getItem(position);
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            // ItemGroup nodes become title rows and OrderLine nodes become product rows.
            boolean titleRow = node instanceof ItemGroup;
            if(titleRow) {
                result = inflater.inflate(AndroidUtils.resolveThemeAttr(getActivity().getTheme(),
                        R.attr.alt_rowlayout_gastrosetelement), parent, false);
            } else {
                if (node instanceof OrderLine) {
                    result = inflater.inflate(AndroidUtils.resolveThemeAttr(getActivity().getTheme(),
                            R.attr.alt_rowlayout_gastrosetproduct), parent, false);
                }
            }
            result.setTag(node);
            if(titleRow) {
                // Title rows are disabled; onItemClick also ignores anything that is not an
                // OrderLine.
                result.setEnabled(false);
                ItemGroup element = (ItemGroup)node;
                TextView name = result.findViewById(R.id.row_melvilix_tvElementTitle);
                name.setText(element.getDefinition().getName());
                // Invalid groups are red. Valid groups with nothing selected are grey, otherwise
                // green. The K17 profile colors the title background; other profiles color the
                // text.
                if (TAppAndroPos.getInstance().getDeviceProfile().isK17()) { // K17
                    if(!element.isValid()) {
                        // Set background
                        name.setBackgroundResource(R.color.k17_col_red);
                    } else {
                        if(element.countSelected() == 0) {
                            name.setBackgroundResource(R.color.k17_col_lightgray);
                        } else {
                            name.setBackgroundResource(R.color.k17_col_green);
                        }
                    }
                } else {
                    if(!element.isValid()) {
                        name.setTextColor(getResources().getColor(R.color.k17_col_red));
                    } else {
                        if(element.countSelected() == 0) {
                            name.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
                        } else {
                            name.setTextColor(getResources().getColor(R.color.k17_col_green));
                        }
                    }
                }
            } else {
                result.setEnabled(true);
                OrderLine element = (OrderLine) node;
                TextView name = result.findViewById(R.id.row_melvilix_tvName);
                TextView price = result.findViewById(R.id.row_melvilix_tvValue);
                CheckBox checkbox = result.findViewById(R.id.row_melvilix_checkbox);
                name.setText(element.getProduct().getProductItem().getName());
                String total = element.getTotal().format("0.00");
                String unit = element.getUnitPrice().format("0.00");
                // A paid line shows amount, unit price and total, e.g. "2.000 x 3.50PLN = 7.00PLN"
                // when the currency is PLN; an unpaid line shows only its unit price.
                String value = element.isPaid() ? String.format("%s x %s%s = %s%s",
                        element.getAmount().formatWithDigits(3), unit, currency, total, currency)
                        : String.format("%s%s", unit, currency);
                price.setText(value);
                checkbox.setChecked(element.isPaid());
                checkbox.setTag(element);
                // The listener is attached after setChecked on a freshly inflated row, so setting
                // the initial state does not fire it. The line is read back from the checkbox tag.
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        OrderLine line = (OrderLine) compoundButton.getTag();
                        line.setPaid(isChecked);
                        refreshTotals();
                    }
                });
                Button minus = result.findViewById(R.id.row_melvilix_btnMinus);
                minus.setOnClickListener(new QuantityClickListener(element, false));
                Button plus = result.findViewById(R.id.row_melvilix_btnPlus);
                plus.setOnClickListener(new QuantityClickListener(element, true));

                if (TAppAndroPos.getInstance().getDeviceProfile().isK17()) { // K17
                    View lay2 = result.findViewById(R.id.row_melvilix_lay2);
                    // Rows alternate color by the parity of the product's list ordinal, e.g.
                    // ordinal 4 uses line_1odd and 5 uses line_2even.
                    int rowColor = (element.getProduct().getListOrdinal() % 2) == 0 ?
                            R.color.k17_col_listview_line_1odd : R.color.k17_col_listview_line_2even;
                    Resources resources = getResources();
                    // Zmieniam kolor tla
                    lay2.setBackground(resources.getDrawable(rowColor));
                    minus.setBackground(resources.getDrawable(rowColor));
                    plus.setBackground(resources.getDrawable(rowColor));
                }
            }
            return result;
        }
    }

    private void refreshTotals() {
        // The lock is set again from zeroPriceAllowed on every refresh, just before the zero-price
        // check below reads isLocked.
        elements.setLocked(zeroPriceAllowed);
        adapter.notifyDataSetChanged();
        totalView.setText(String.format("%s %s", elements.getTotal().format("0.00"), currency));
        // OK needs both a pending payment and a valid total.
        okButton.setEnabled(elements.hasPendingPayment() && isTotalValid());
        // The warning appears on every refresh while an unlocked order still has a zero-priced
        // paid line, including the first refresh at creation.
        if(!elements.isLocked() && hasZeroPriceElement()) {
            int title = R.string.lt_dialog_mem_gss_zeropricenotallowed_title;
            int descr = (TAppAndroPos.getInstance().getDeviceProfile().isK17Online()) ? R.string.lt_dialog_mem_gss_zeropricenotallowed_descr_k17online :
                    R.string.lt_dialog_mem_gss_zeropricenotallowed_descr;
            AppContext.getDialogs().showWarningWithTitle(getActivity(), title, descr);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result =  super.onCreateDialog(savedInstanceState);
        ListView list = result.findViewById(R.id.lv_gssale_elements);
        // The adapter is built from elements, so setMelviLix or setGastroSale must run before the
        // dialog is created.
        list.setAdapter(this.adapter = new ElementAdapter(result.getContext(), elements));
        list.setOnItemClickListener(this);
        totalView = result.findViewById(R.id.activity_melvilix_sale_tvTotal);
        okButton = result.findViewById(R.id.dlg_mem_btnOk);
        // Sets the total text and OK state from the loaded order before the first interaction.
        refreshTotals();
        return result;
    }

    /**
     * setMelviLix and setGastroSale are exclusive: each sets one source and clears the other, and
     * getTitle follows whichever is set. clearChanged is called here so that only OK marks the set
     * as changed.
     */
    public void setMelviLix(final ReceiptItem item, final ResultCallback callback) throws DatabaseException {
        currency = TAppAndroPos.getInstance().getDefaultCurrency();
        resultCallback = callback;
        melviLix = item;
        saleModel = null;
        elements = melviLix.getMelviLix();
        // If assignProduct throws DatabaseException, the currency, callback, source and elements
        // set above stay assigned.
        elements.assignProduct(TAppAndroPos.getInstance().getDatabase());
        elements.clearChanged();
    }

    public void setGastroSale(final ReceiptEditorItem item, final ResultCallback callback) throws DatabaseException {
        currency = TAppAndroPos.getInstance().getDefaultCurrency();
        resultCallback = callback;
        melviLix = null;
        saleModel = item;
        // Same steps as setMelviLix, but the order comes from the editor item's stock info.
        // melviLix is null here, so OK and cancel pass null to the callback.
        elements = item.getStockInfo();
        elements.assignProduct(TAppAndroPos.getInstance().getDatabase());
        elements.clearChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Object item = adapterView.getItemAtPosition(i);
        if(!(item instanceof OrderLine)) return;
        OrderLine element = (OrderLine) item;
        // Clicking a product row anywhere toggles its paid state, the same as its checkbox.
        element.setPaid(!element.isPaid());
        refreshTotals();
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_melvilix_sale;
    }

    @Override
    protected String getTitle() {
        // A ReceiptItem's product name wins over the editor item's code, and the fixed string is
        // used only when neither is set.
        if(melviLix != null) return melviLix.getProductInfo().getName();
        if(saleModel != null) return saleModel.getCode();
        return getString(R.string.lt_dialog_mem_gss_title);
    }

    @Override
    protected void onOk() {
        // Repeats the zero-price check from refreshTotals, so OK is refused even when the button
        // itself is enabled.
        if(!elements.isLocked() && hasZeroPriceElement()) {
            int title = R.string.lt_dialog_mem_gss_zeropricenotallowed_title;
            int descr = (TAppAndroPos.getInstance().getDeviceProfile().isK17Online()) ? R.string.lt_dialog_mem_gss_zeropricenotallowed_descr_k17online :
                                R.string.lt_dialog_mem_gss_zeropricenotallowed_descr;
            AppContext.getDialogs().showWarningWithTitle(getActivity(), title, descr);
            return;
        }
        // The button's enabled state holds the last result of refreshTotals' validity check.
        if(okButton.isEnabled()) {
            // Only this path marks the order changed, since both setters cleared the flag when the
            // order was loaded.
            elements.markChanged();
            resultCallback.onSuccess(melviLix);
            dismiss();
        }
    }

    @Override
    protected void onCancelClick() {
        // The callback is called without a null check, so one of the setters must have supplied
        // it; onFailure runs before the base cancel handling.
        resultCallback.onFailure(melviLix);
        super.onCancelClick();
    }
}
