/*
 * Lets the user pick products for a set sale and confirm the choice. The list mixes element header
 * rows with selectable product rows, and each product's quantity can be adjusted. One of the two
 * setup methods must run before a(Bundle): it takes the element list from a member sale or from a
 * sale record, applies the price list from settings and calls beginEdit. a(Bundle) then builds the
 * adapter from that list. Every selection or quantity change goes through refreshTotals, which
 * recalculates the list, redraws the rows, updates the total and sets whether OK is enabled.
 * Confirming calls commitEdit and onDone; cancelling calls onCancelled.
 */
package pl.com.galnolix.android.andropos.activities.melvilix;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.d.MemberSale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.d.a.SaleRecord;
import pl.com.galnolix.android.d.a.a.MelviLixElementList;
import pl.com.galnolix.android.d.a.a.MelviLixElementRow;
import pl.com.galnolix.android.d.a.a.MelviLixProductItem;
import pl.com.galnolix.android.d.a.a.MelviLixRow;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.at.c.Amount;
import decimal.Amounts;

public class TDialogMem_MelviLixSale extends TDialogMem_Base implements AdapterView.OnItemClickListener{

    /**
     * Set only by setupFromSale and null after setupFromMemberSale, so onDone and onCancelled then
     * receive null.
     */
    private SaleRecord saleData = null;
    private MemberSale memberSale = null;
    private ResultCallback resultCallback;
    private String currencySuffix;

    private MelviLixElementList elementList = null;
    private ElementAdapter elementAdapter = null;

    private TextView totalView = null;
    private Button okButton = null;

    /**
     * Read once in the constructor; it decides both the recalculation mode and whether a zero
     * total may be confirmed.
     */
    private final boolean strictZeroCheck;

    /**
     * One instance per plus or minus button, bound to that row's item.
     */
    private class QuantityClickListener implements View.OnClickListener {

        private final MelviLixProductItem element;
        private final boolean increase;

        public QuantityClickListener(MelviLixProductItem element, boolean increase) {
            this.element = element;
            this.increase = increase;
        }

        @Override
        public void onClick(View view) {
            if (increase)
                increaseQuantity(element);
            else
                decreaseQuantity(element);
        }
    }

    /**
     * Changes only selected items, by one whole unit per tap, so 2 becomes 3; unselected items
     * ignore the buttons. decreaseQuantity mirrors this with a subtraction.
     */
    private void increaseQuantity(MelviLixProductItem element) {
        if (element.isSelected()) {
            Amount amount = element.getQuantity();
            amount = amount.add(Amounts.ONE);
            element.setQuantity(amount);

            refreshTotals();
        }
    }

    private void decreaseQuantity(MelviLixProductItem element) {
        if (element.isSelected()) {
            Amount amount = element.getQuantity();
            amount = amount.subtract(Amounts.ONE);
            element.setQuantity(amount);

            refreshTotals();
        }
    }


    /**
     * Holds one entry per row of the element list, added once in the constructor; no rows are
     * added or removed later.
     */
    private class ElementAdapter extends ArrayAdapter<MelviLixRow> {

        public ElementAdapter(Context context, MelviLixElementList rows) {
            // The resource given to the super constructor does not shape the rows, since getView
            // below inflates its own layouts.
            super(context, ViewUtils.getResourceId(u().getTheme(), R.attr.alt_rowlayout_gastrosetelement));
            for (int i = 0; i < rows.getRowCount(); i++)
                add(rows.getRow(i));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MelviLixRow row = getItem(position);

            // A new view is inflated on every call and convertView is never reused, so the
            // listeners attached below always go to a fresh view.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view;
            if (row instanceof MelviLixElementRow) {
                view = inflater.inflate(ViewUtils.getResourceId(u().getTheme(), R.attr.alt_rowlayout_gastrosetelement), parent, false);
            } else if (row instanceof MelviLixProductItem) {
                view = inflater.inflate(ViewUtils.getResourceId(u().getTheme(), R.attr.alt_rowlayout_gastrosetproduct), parent, false);
            } else
                view = null;

            view.setTag(row);
            if (row instanceof MelviLixElementRow) {
                view.setEnabled(false);
                final MelviLixElementRow elementRow = (MelviLixElementRow) row;
                TextView tvTitle = (TextView) view.findViewById(R.id.row_melvilix_tvElementTitle);
                tvTitle.setText(elementRow.getElement().getName());
                // Header colour is red when the element is not valid, grey when it is valid with
                // nothing selected, and green otherwise. The K17 style colours the background;
                // other styles colour the text.
                if (TAppAndroPos.getSettings().getStyle().isK17()) {
                    if (!elementRow.isValid())
                        tvTitle.setBackgroundResource(R.color.k17_col_red);
                    else
                        if (elementRow.getSelectedCount() == 0)
                            tvTitle.setBackgroundResource(R.color.k17_col_lightgray);
                        else
                            tvTitle.setBackgroundResource(R.color.k17_col_green);
                } else {
                    int color;
                    if (!elementRow.isValid())
                        color = x().getColor(R.color.k17_col_red);
                    else
                        if (elementRow.getSelectedCount() == 0)
                            color = x().getColor(R.color.su1_mediumgrey);
                        else
                            color = x().getColor(R.color.k17_col_green);

                    tvTitle.setTextColor(color);
                }

            } else {
                view.setEnabled(true);
                final MelviLixProductItem productItem = (MelviLixProductItem) row;
                TextView tvName = (TextView) view.findViewById(R.id.row_melvilix_tvName);
                TextView tvValue = (TextView) view.findViewById(R.id.row_melvilix_tvValue);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.row_melvilix_checkbox);

                tvName.setText(productItem.getSetProduct().getProduct().getName());

                // Despite the names, price holds the line total and quantity holds the unit price.
                // A selected item with unit price 5.00, total 10.00 and suffix "$" shows
                // "<quantity> x 5.00$ = 10.00$"; an unselected one shows just "5.00$".
                String price = productItem.getTotal().format("0.00");
                String quantity = productItem.getUnitPrice().format("0.00");
                if (productItem.isSelected())
                    tvValue.setText(String.format("%s x %s%s = %s%s", productItem.getQuantity().format(3), quantity, currencySuffix, price, currencySuffix));
                else
                    tvValue.setText(String.format("%s%s", quantity, currencySuffix));
                // The box is checked before its listener exists, so binding a row does not trigger
                // refreshTotals.
                checkBox.setChecked(productItem.isSelected());
                // The tag lets the listener find the item from the button it receives.
                checkBox.setTag(productItem);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        MelviLixProductItem item = (MelviLixProductItem) compoundButton.getTag();
                        item.setSelected(isChecked);

                        // Each toggle recalculates the whole list, and notifyDataSetChanged
                        // redraws this row with the new text.
                        refreshTotals();
                    }
                });

                Button button = (Button) view.findViewById(R.id.row_melvilix_btnMinus);
                button.setOnClickListener(new QuantityClickListener(productItem, false));
                Button button2 = (Button) view.findViewById(R.id.row_melvilix_btnPlus);
                button2.setOnClickListener(new QuantityClickListener(productItem, true));

                if (TAppAndroPos.getSettings().getStyle().isK17()) {
                    View lay2 = view.findViewById(R.id.row_melvilix_lay2);
                    // K17 rows alternate colours by the product's position in the set, one colour
                    // for even positions and another for odd. The row and both buttons share that
                    // colour.
                    int colorid = productItem.getSetProduct().getPosition() % 2 == 0 ? R.color.k17_col_listview_line_1odd : R.color.k17_col_listview_line_2even;
                    lay2.setBackground(x().getDrawable(colorid));
                    button.setBackground(x().getDrawable(colorid));
                    button2.setBackground(x().getDrawable(colorid));
                }
            }

            return view;
        }
    }

    /**
     * The strict flag is fixed for the lifetime of the dialog.
     */
    public TDialogMem_MelviLixSale(DialogInterface.OnCancelListener onCancelListener) {
        this.cancelListener2 = onCancelListener;
        strictZeroCheck = TAppAndroPos.getSettings().useStrictZeroCheck();
        setFullHeight(true);
    }

    /**
     * True when any selected item has a unit price of zero; zero-priced items that are not
     * selected do not count.
     */
    private boolean showBlurredBackground() {
        for (MelviLixProductItem item : elementList.getProductItems()) {
            if (item.isSelected()) {
                if (item.getUnitPrice().isZero()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recalculation comes first, so the redrawn rows, the total text and the OK state all use the
     * new values.
     */
    private void refreshTotals() {
        elementList.recalculate(strictZeroCheck);
        elementAdapter.notifyDataSetChanged();
        totalView.setText(elementList.getTotal().format("0.00") + " " + currencySuffix);
        // OK needs a complete list and a total that canConfirm accepts.
        okButton.setEnabled(elementList.isComplete() && canConfirm());
        // When zero prices are not allowed, the warning is shown on every refresh while a selected
        // item costs zero, including the first refresh from a(Bundle).
        if (!elementList.isZeroPriceAllowed())
            if (showBlurredBackground()) {
                int resId = TAppAndroPos.getSettings().getStyle().isK17Online() ?
                        R.string.lt_dialog_mem_gss_zeropricenotallowed_descr_k17online
                        :
                        R.string.lt_dialog_mem_gss_zeropricenotallowed_descr
                        ;

                TAppAndroPos.getMessageBox().showWarning(u(),
                        R.string.lt_dialog_mem_gss_zeropricenotallowed_title,
                        resId);
            }
    }

    private boolean canConfirm() {
        // Strict mode accepts a zero total; the other mode accepts only a positive one. A total of
        // 0.00 on a complete list enables OK only in strict mode.
        if (strictZeroCheck)
            return elementList.getTotal().compareTo(Amounts.ZERO) >= 0;
        else
            return elementList.getTotal().isPositive();
    }


    @Override
    public Dialog a(Bundle savedInstanceState) {
        Dialog dialog = super.a(savedInstanceState);

        // Views are looked up on the dialog the super call built. refreshTotals at the end needs
        // the adapter, totalView and okButton all set first.
        ListView lvElements = (ListView) dialog.findViewById(R.id.lv_gssale_elements);
        elementAdapter = new ElementAdapter(dialog.getContext(), elementList);
        lvElements.setAdapter(elementAdapter);
        lvElements.setOnItemClickListener(this);

        totalView = (TextView) dialog.findViewById(R.id.activity_melvilix_sale_tvTotal);
        okButton = (Button) dialog.findViewById(R.id.dlg_mem_btnOk);

        refreshTotals();

        return dialog;
    }

    /**
     * Editing begins at setup and is committed only on confirm; the price list is applied before
     * beginEdit.
     */
    public void setupFromMemberSale(MemberSale memberSale, ResultCallback resultCallback) {
        this.currencySuffix = TAppAndroPos.getSettings().getCurrencySymbol();
        this.resultCallback = resultCallback;

        this.saleData = null;
        this.memberSale = memberSale;
        this.elementList = memberSale.getSetElements();
        this.elementList.setPriceList(TAppAndroPos.getSettings().getPriceList());
        this.elementList.beginEdit();
    }

    public void setupFromSale(SaleRecord doc, ResultCallback resultCallback) {
        this.currencySuffix = TAppAndroPos.getSettings().getCurrencySymbol();
        this.resultCallback = resultCallback;

        this.saleData = doc;
        this.memberSale = null;
        this.elementList = doc.getSetElements();
        this.elementList.setPriceList(TAppAndroPos.getSettings().getPriceList());
        this.elementList.beginEdit();
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_melvilix_sale;
    }

    @Override
    protected String registerKeyboardListener() {
        // The text is the sale product's name, else the member sale's name, else a fixed string.
        if (saleData != null)
            return saleData.getProduct().getName();
        else if (memberSale != null)
            return memberSale.getName();
        else
            return a(R.string.lt_dialog_mem_gss_title);
    }

    @Override
    protected void applyWindowFlags() {
        // Kontrolujemy, czy są pozycje o cenie KASA na zerze
        if (!elementList.isZeroPriceAllowed())
            if (showBlurredBackground()) {
                // The same zero-price check as in refreshTotals, except that here it also stops
                // the confirm.
                int resId = TAppAndroPos.getSettings().getStyle().isK17Online() ?
                        R.string.lt_dialog_mem_gss_zeropricenotallowed_descr_k17online
                        :
                        R.string.lt_dialog_mem_gss_zeropricenotallowed_descr
                        ;

                TAppAndroPos.getMessageBox().showWarning(u(),
                        R.string.lt_dialog_mem_gss_zeropricenotallowed_title,
                        resId);

                return;
            }

        // The enabled state of OK gates the confirm: if this runs while OK is disabled, nothing
        // happens. Otherwise commitEdit comes before onDone.
        if (okButton.isEnabled()) {
            elementList.commitEdit();
            resultCallback.onDone(saleData);
            a();
        }
    }

    @Override
    protected void requestCancel() {
        // resultCallback is used without a null check here and on confirm, so the setup call must
        // supply one.
        resultCallback.onCancelled(saleData);
        super.requestCancel();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps on header rows are ignored; a tap on a product row toggles its selection, just like
        // its checkbox.
        MelviLixRow rowitem = (MelviLixRow) adapterView.getItemAtPosition(position);
        if (rowitem instanceof MelviLixProductItem) {
            final MelviLixProductItem item = (MelviLixProductItem) rowitem;
            item.setSelected(!item.isSelected());
            refreshTotals();
        }
    }
}
