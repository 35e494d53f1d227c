/*
 * Lets the cashier collect loyalty coupon codes for the current sale and pass them to the sale
 * screen as discounts. init fills the shared coupons list from coupons already on the receipt.
 * onCreateDialog binds that same list to a CouponAdapter, so additions from addCoupon and removals
 * from a row's remove button change the list that submitCoupons later reads. Each code is checked
 * for length and digits before it is listed. On submit every code becomes a zero-amount receipt
 * item passed to ActivitySale.applyLoyaltyDiscounts, and the dialog closes only if that call does
 * not throw; init must run first, since sale is used there.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.dialogs3.KbdDialogFragment;
import app.loyalty.ReceiptItem;
import document.display.DocumentManager;
import app.receipt3.ReceiptEditor;
import app.ui.AppContext;

import decimal.Amounts;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

@TargetApi(19)
public class CouponDialog extends KbdDialogFragment {

    private ActivitySale sale;
    private ReceiptEditor saleData;
    private EditText couponInput;
    private CouponAdapter couponAdapter;
    private ListView couponList;
    /**
     * Shared by reference with the adapter, so the dialog and the list view see the same entries;
     * it starts empty and is filled by init and addCoupon.
     */
    ArrayList<CouponItem> coupons = new ArrayList<>();
    private Window dialogWindow;

    /**
     * Holds one coupon code, either as typed or as read from the receipt; no other data is kept
     * per row.
     */
    private class CouponItem {

        private String code;

        public CouponItem(String code) {
            this.code = code;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.lt_dialog_coupon);
        dialog.setTitle(R.string.dlg_coupon_title);
        // The field is also stored as focusedEditText, the input the keyboard-dialog base class
        // works with.
        focusedEditText = couponInput = (EditText)dialog.findViewById(R.id.etEnterCoupon);
        ((Button)dialog.findViewById(R.id.btnAddCoupon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCoupon();
            }
        });
        ((Button)dialog.findViewById(R.id.dlg_mem_btnOk)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitCoupons();
            }
        });
        ((Button)dialog.findViewById(R.id.dlg_mem_btnCancel)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
            }
        });

        couponList = ((ListView)dialog.findViewById(R.id.dlg_coupon_items));
        couponList.setEmptyView(dialog.findViewById(android.R.id.empty));

        // The adapter gets the coupons list itself, not a copy, which is what lets row removals
        // reach submitCoupons.
        couponAdapter = new CouponAdapter(getContext(), R.layout.rowlayout_dialog_coupon_line, coupons);
        couponList.setAdapter(couponAdapter);

        dialog.show();
        // Called after show(); outside touches cancel the dialog only when
        // isTerminalModelKeyboard() is true.
        dialog.setCanceledOnTouchOutside(isTerminalModelKeyboard());
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onBackPressed() {
        dismiss();
    }

    /**
     * With text in the field Enter adds that code, and with an empty field it submits the list, so
     * pressing Enter twice after typing a code adds it and then submits.
     */
    @Override
    protected void onEnterPressed() {
        if (couponInput.getText().length() > 0)
            addCoupon();
        else
            submitCoupons();
    }

    /**
     * Copies the names of coupons already on the receipt into the list, so they show when the
     * dialog opens; calling it twice appends them again.
     */
    public void init(ActivitySale sale, ReceiptEditor saleData) {
        this.sale = sale;
        this.saleData = saleData;
        for (DocumentManager.ReceiptItem coupon : saleData.getReceipt().getCoupons())
            coupons.add(new CouponItem(coupon.getName()));
    }

    private static class CouponAdapter extends BaseAdapter {

        private Context context;
        private List<CouponItem> items = new ArrayList<CouponItem>();
        private int layoutId;

        public CouponAdapter(Context context, int layoutId, List<CouponItem> coupons) {
            this.layoutId = layoutId;
            this.context = context;
            this.items = coupons;
        }

        @Override public int getCount() {return items.size();}

        @Override public Object getItem(int i) {return items.get(i);}

        /**
         * Every row reports the same id, -1, so rows are told apart only by position.
         */
        @Override public long getItemId(int i) {return -1L;}

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row view when the list passes one in, and inflates a new one only
            // otherwise.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(layoutId, null);
            }
            TextView couponNo = (TextView)view.findViewById(R.id.row_coupon_line_code);
            couponNo.setText(items.get(position).code);
            Button remove = (Button)view.findViewById(R.id.row_coupon_line_remove);
            // The listener is replaced on each bind and captures the row's position at bind time.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guards against a stale position, for example a listener bound before the
                    // list shrank, so remove never reaches past the end.
                    if (position < items.size()) {
                        // Removes from the same list the dialog submits, then refreshes the rows
                        // so that later positions shift down by one.
                        items.remove(position);
                        CouponAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            return view;
        }
    }

    private void addCoupon() {
        // Empty input is ignored silently, with no error shown.
        if (couponInput.getText().toString().length() > 0) {
            // Only 13 or 16 characters pass; any other length shows an error and leaves the text
            // in the field.
            if (couponInput.getText().length() != 13 && couponInput.getText().length() != 16) {
                AppContext.getAlertService().showErrorDialog(
                        getActivity2(),
                        "Niewłaściwy kod kuponu",
                        "Niewłaściwa długość kodu kuponu. Kod kuponu PC-Loyalty jest 13 lub 16 znakowy."
                );
                return;
            }
            try {
                // Parsing as an amount and requiring an integer rejects letters, because parse
                // throws, and also fractional text. For example, 12345678901.3 has 13 characters
                // but is not an integer, so it is refused.
                if (!Amounts.parse(couponInput.getText().toString()).isInteger())
                    throw new NumberFormatException("");
            } catch (NumberFormatException ex) {
                AppContext.getAlertService().showErrorDialog(
                        getActivity2(),
                        "Niewłaściwy kod kuponu",
                        "Niewłaściwy kod kuponu. Kod kuponu może zawierać wyłącznie cyfry."
                );
                return;
            }
            // Duplicates are not checked, so the same code can be listed twice; clearing the field
            // afterwards lets the next Enter submit.
            coupons.add(new CouponItem(couponInput.getText().toString()));
            couponAdapter.notifyDataSetChanged();
            couponInput.setText("");
        }
    }

    private void submitCoupons() {
        // Each code becomes a receipt item with a zero amount; the discount value itself is left
        // to applyLoyaltyDiscounts.
        final List<DocumentManager.ReceiptItem> items = new ArrayList<>();
        for (CouponItem item : this.coupons)
            items.add(new ReceiptItem(item.code, Amounts.ZERO));
        try {
            sale.applyLoyaltyDiscounts(items);
            dismiss();
        } catch (Exception ex)  {
            // On failure the warning is only logged and the dialog stays open with its list
            // intact, so the user can retry or cancel.
            AppContext.getLogger().log(Level.WARNING, "Błąd przy przypiswaniu kuponów odo systemu lojalnościowego", ex);
        }
    }

    @Override
    public void onStart() {
        // Immersive full-screen flags are set before super.onStart(), and only for next-family
        // device profiles at KitKat API level or higher; on other devices the dialog keeps its
        // default window.
        if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() && TAppAndroPos.getInstance().supportsApiLevel(Build.VERSION_CODES.KITKAT)) {
            // full-screen immersive mode
            dialogWindow = getDialog().getWindow();
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialogWindow.getDecorView().setSystemUiVisibility(5894);
        }
        super.onStart();
    }
}
