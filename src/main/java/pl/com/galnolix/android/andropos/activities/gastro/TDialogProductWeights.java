/*
 * Lets the cashier set a weight for each weighted item in a customer's sale, either read from the
 * configured scales or typed in, and hands all the weights to a callback together. setData must
 * supply the customer and the callback before a(Bundle) builds the list, because the adapter reads
 * the customer's sales while it is being constructed. The weights map is the shared state. It is
 * keyed by sale id and starts with each sale's current quantity. The row adapter reads it for
 * display, the scale task and the number dialog write into it, and applyWindowFlags passes it to
 * the callback. A scale read runs on its own thread, starts one reader thread per enabled scale
 * and posts the outcome back to the main thread.
 */
package pl.com.galnolix.android.andropos.activities.gastro;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.scales.Scale;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.TDialogNum;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.model.Customer;
import pl.com.galnolix.android.andropos.model.MemberSale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import app.catalog.Product;
import pl.com.galnolix.android.progress.ProgressCallback;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.common.util.NumberUtils;
import pl.com.galnolix.numeric.amount.Amount;
import decimal.Amounts;

public class TDialogProductWeights extends TDialogMem_Base implements AdapterView.OnItemClickListener {

    /**
     * Read inside the adapter constructor, so it must be set through setData before a(Bundle)
     * runs.
     */
    private Customer                customer;
    private ResultCallback weightCallback;

    /**
     * Holds one weight per listed sale id. Entries are written on the main thread, by the posted
     * scale result or by the number-dialog listener. The whole map goes to the callback, including
     * rows that were never changed.
     */
    private final HashMap<UUID, Amount>     weights = new HashMap<>();
    private ProductWeightsAdapter	adapter;

    /**
     * Lists only the customer's weighted sales; selectedIndex of -1 means no row has been picked
     * yet.
     */
    private class ProductWeightsAdapter extends ArrayAdapter<MemberSale> {
        private final int layoutResId;
        private int selectedIndex = -1;

        public ProductWeightsAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
            this.layoutResId = layoutResId;
            // Null sales and sales of non-weighted products are skipped, so list positions do not
            // match the customer's sale indices. For example, sales [bread, ham (weighted)] put
            // ham at list position 0.
            for (int i = 0; i < customer.getSaleCount(); i++) {
                MemberSale memberSale = customer.getSale(i);
                if (memberSale != null) {
                    if (!memberSale.getProduct().isWeighted()) {
                        continue;
                    }
                    add(memberSale);
                    weights.put(memberSale.getId(), memberSale.getQuantity());
                }
            }
        }

        public void setSelected(int position) {
            selectedIndex = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(this.layoutResId, parent, false);
            }

            TextView tvName = convertView.findViewById(R.id.row_productweights_tvName);
            TextView tvQuantity = convertView.findViewById(R.id.row_productweights_tvQuantity);
            CheckBox checkBox = convertView.findViewById(R.id.row_productweights_checkbox);

            // The checkbox mirrors only the index stored by setSelected, not the ListView's own
            // checked state, so a change shows only after notifyDataSetChanged redraws the rows.
            checkBox.setChecked(position == selectedIndex);

            final MemberSale memberSale = this.getItem(position);
            tvName.setText(memberSale.getName());

            Amount weight = weights.get(memberSale.getId());
            // A missing weight shows as 0.000 kg; otherwise the weight is printed with three
            // decimals, so 1.25 appears as "1.250 kg".
            tvQuantity.setText(String.format("%s kg",
                    weight == null ? "0.000" :  weight.format("0.000")));
            return convertView;
        }
    }

    private class ScaleReadTask implements Runnable {

        /**
         * This initializer runs when the task is built on the main thread in onGetFromScaleClick.
         * It fixes the target row's id before the thread starts, so changing the selection during
         * the read does not redirect the result.
         */
        private final UUID productId = adapter.selectedIndex != -1 ?
                adapter.getItem(adapter.selectedIndex).getId() : null;

        private final ProgressCallback progress;

        /**
         * The spinner dialog cannot be cancelled, so the cashier cannot close it mid-read; it is
         * dismissed in run's finally block.
         */
        ScaleReadTask() {
            AppProgressDialog progressDialog = new AppProgressDialog(TDialogProductWeights.this.u());

            progressDialog.setTitle(a(R.string.activity_sale_scaleProgress));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            progressDialog.attachTo(TDialogProductWeights.this.u());

            this.progress = new ProgressCallback(progressDialog, TDialogProductWeights.this.u());
        }

        @Override
        public void run() {
            try {

                if (productId == null) {
                    TAppAndroPos.dialogs().showInfo(TDialogProductWeights.this.u(),
                            R.string.dialog_productweights_scalesInfo_message);
                    return;
                }

                // Stays zero unless a reader succeeds, and it is only stored when success is true.
                Amount result = Amounts.ZERO;

                final List<Scale> scales = TAppAndroPos.getInstance().getScales();
                final List<ScaleReader> readers = new ArrayList<>();

                // Disabled scales are skipped. Every other scale is read in parallel on its own
                // thread, and the first successful reading is taken.
                for (Scale scale : scales) {
                    if (scale.isDisabled()) {
                        continue;
                    }
                    ScaleReader reader = new ScaleReader(scale);
                    new Thread(reader).start();
                    readers.add(reader);
                }

                // With no enabled scale the task returns without a message; the finally block
                // still dismisses the progress dialog and resets the click guard.
                if (readers.size() == 0) {
                    return;
                }

                boolean success = false;
                Exception failure = null;

                // poll the readers until one succeeds or all of them have finished
                boolean waiting = true;
                while (waiting) {
                    // The count restarts from zero on every pass, so the loop ends without success
                    // only when one pass sees every reader finished.
                    int finished = 0;

                    for (ScaleReader reader : readers) {

                        progress.setMessage(a(R.string.activity_sale_scaleProgressDesc));

                        // A success stops polling at once, and readers still running are left to
                        // finish unobserved. Otherwise failure keeps the error of the last failed
                        // reader in list order. For example, with A and B both failed, B's error
                        // is reported.
                        if (reader.isFinished()) {
                            finished++;

                            if (reader.isSuccess()) {
                                success = true;
                                result = reader.getResult();
                                waiting = false;
                                break;
                            } else {
                                failure = reader.getError();
                            }
                        }

                        if (finished == readers.size()) {
                            waiting = false;
                            break;
                        }

                        // The 50 ms pause comes after each reader rather than each pass, so with
                        // three readers a full pass waits about 150 ms.
                        NumberUtils.sleep(50);
                    }
                }

                final boolean finalSuccess = success;
                final Exception finalFailure = failure;
                final Amount finalResult = result;

                // Dialogs and adapter changes must happen on the main thread, so the outcome is
                // posted to the main looper. The final copies above let the anonymous Runnable
                // capture it.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!finalSuccess) {
                            if (finalFailure != null) {
                                TAppAndroPos.dialogs().showError(TDialogProductWeights.this.u(),
                                        R.string.dialog_productweights_scalesError_message, finalFailure);
                            } else {
                                TAppAndroPos.dialogs().showMessage(TDialogProductWeights.this.u(),
                                        R.string.dialog_productweights_scalesError_title,
                                        R.string.dialog_productweights_scalesError_message2);
                            }
                        }

                        try {
                            // Only a successful read replaces the selected row's weight; after a
                            // failed read the previous weight is kept.
                            if (finalSuccess) {
                                weights.put(productId, finalResult);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            TAppAndroPos.dialogs().showError(TDialogProductWeights.this.u(),
                                    R.string.dialog_productweights_scalesError_message3, finalFailure);
                        }
                    }
                });

            } finally {
                // This runs on every exit path, including the early returns, and may run before
                // the posted Runnable. resetClickGuard re-enables the scale button that
                // isFirstClick had blocked.
                progress.dismiss();
                resetClickGuard();
            }
        }

        /**
         * Reads one scale on its own thread and exposes the outcome to the polling loop through
         * volatile fields.
         */
        class ScaleReader implements Runnable {

            private volatile Scale scale;
            private volatile boolean finished = false;
            private volatile boolean success = false;
            private volatile Exception failure = null;
            private volatile Amount weight = null;

            ScaleReader(Scale scale) {
                this.scale = scale;
            }

            public synchronized boolean isFinished() {
                return finished;
            }

            public synchronized boolean isSuccess() {
                return success;
            }

            public synchronized Exception getError() {
                return failure;
            }

            public synchronized Amount getResult() {
                return weight;
            }

            @Override
            public void run() {
                try {
                    // The weight is written first, then success, and finished last. A poller that
                    // sees finished as true therefore also sees the weight and the success flag,
                    // because volatile writes become visible in order.
                    weight = scale.readWeight();
                    success = true;
                } catch (Exception e) {
                    this.failure = e;
                    this.success = false;
                }
                finished = true;
            }
        }
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {

        // The base class builds the dialog; the list and buttons are then looked up in its
        // content.
        Dialog dialog = super.a(savedInstanceState);

        ListView lvElements = dialog.findViewById(R.id.lt_dialog_mem_pw_lvElements);

        int layoutId = ViewUtils.resolveResourceId(u().getTheme(),
                R.attr.alt_rowlayout_dialogproductweights_line);
        // The row layout comes from a theme attribute. The adapter constructor reads the customer,
        // so setData must have been called before this point.
        this.adapter = new ProductWeightsAdapter(u(), layoutId);

        lvElements.setAdapter(this.adapter);
        lvElements.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvElements.setOnItemClickListener(this);
        lvElements.setEmptyView(dialog.findViewById(R.id.lt_dialog_mem_pw_empty1));

        Button btnGetFromScale = dialog.findViewById(R.id.btn_pw_btnGetFromScale);
        btnGetFromScale.setOnClickListener(this::onGetFromScaleClick);

        Button btnEnterWeight = dialog.findViewById(R.id.btn_pw_btnEnterWeight);
        btnEnterWeight.setOnClickListener(this::onEnterWeightClick);

        return dialog;
    }


    public void setData(Customer customer, ResultCallback result) {
        this.customer = customer;
        this.weightCallback = result;
    }

    /**
     * Refuses a change only when the product is weighted and the Basic setting
     * quantityFromScaleOnly is true; the setting defaults to false. A non-weighted product is
     * always allowed.
     */
    public boolean isChangeAllowed(Product product) {
        if (!product.isWeighted() ||
                !TAppAndroPos.getInstance().getSettings("Basic").getBoolean("quantityFromScaleOnly", false)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_product_weights;
    }

    @Override
    protected String registerKeyboardListener() {
        return a(R.string.dialog_productweights_title);
    }

    /**
     * Hands the whole weights map to the callback and then calls a(). Any Throwable is logged
     * instead of propagated.
     */
    @Override
    protected void applyWindowFlags() {
        try {
            if (weightCallback != null) {
                weightCallback.onResult(weights);
            }
            a();
        } catch (Throwable e) {
            TAppAndroPos.logger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void onGetFromScaleClick(View v) {
        try {
            // isFirstClick blocks repeated taps while a read is running. The guard is reset here
            // when no row is selected, and otherwise by the task's finally block.
            if (isFirstClick()) {
                if (adapter.selectedIndex == -1) {
                    TAppAndroPos.dialogs().showInfo(u(), R.string.dialog_productweights_scalesInfo_message);
                    resetClickGuard();
                    return;
                }
                // When scale support is off, no task is started.
                if (TAppAndroPos.getInstance().isScaleEnabled()) {
                    new Thread(new ScaleReadTask()).start();
                }
            }
        } catch (Throwable e) {
            TAppAndroPos.logger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public void onEnterWeightClick(View v) {
        try {
            // Unlike the scale button, this path has no click guard.
            if (adapter.selectedIndex == -1) {
                TAppAndroPos.dialogs().showInfo(u(), R.string.dialog_productweights_scalesInfo_message);
                return;
            }

            final MemberSale memberSale = adapter.getItem(adapter.selectedIndex);
            if (!isChangeAllowed(memberSale.getProduct())) {
                AppServices.dialogs().showWarning(u(), R.string.activity_sale_changeQuantityNotPossible_message);
                return;
            }

            // wywołaj okno z zapytaniem o ilość
            TDialogNum.NumDialogListener numListener = new TDialogNum.NumDialogListener() {

                @Override
                public void onClosed() { /* Nie zmieniaj ilości */ }

                @Override
                public void onValueEntered(String value) { /* Nie zmieniaj ilości */ }

                @Override
                public void onQuantityEntered(Amount qty, String silentMsg, String priceChange) {
                    // Zero or negative entries are ignored, so the previous weight stays. The
                    // captured memberSale makes the value land on the row that was selected when
                    // the dialog opened.
                    if (qty.isPositive()) {
                        weights.put(memberSale.getId(), qty);
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            TDialogNum enterWeight = new TDialogNum(
                    a(R.string.dialog_productweights_enterWeight_title),
                    "",
                    3,
                    false,
                    "0.000",
                    true,
                    false,
                    false,
                    true,
                    numListener,
                    false
            );
            enterWeight.a(u().m(), "TDialogProductWeights.TDialogNum");
        } catch (Throwable e) {
            TAppAndroPos.logger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
        // Stores the tapped position and redraws, so only that row's checkbox shows as checked.
        adapter.setSelected(position);
        adapter.notifyDataSetChanged();
    }

}
