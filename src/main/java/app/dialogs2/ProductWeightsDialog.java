/*
 * Lists the receipt lines whose product is sold by weight and lets the user change each line's
 * weight. Weights are kept in a map keyed by line UUID and start at each line's base quantity. The
 * user selects one row, then either types a weight on a numpad or reads it from the configured
 * scales. A scale read runs on a worker thread. That thread starts one reader thread per free
 * scale, polls until one succeeds or all have finished, then posts the outcome to the main thread.
 * OK hands the whole map to the callback. setData must be called before the dialog is created,
 * because the adapter's constructor reads the receipt.
 */
package app.dialogs2;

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

import app.catalog.Product;
import app.receipt3.ReceiptEditor;
import app.receipt3.ReceiptEditorItem;
import app.scale.Scale;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResultCallback;

import decimal.Amounts;
import decimal.Decimal;

import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import ui.progress.ProgressDialogReporter;

public class ProductWeightsDialog extends MemDialogBase implements AdapterView.OnItemClickListener {

    private ReceiptEditor receipt;
    private WeightItemAdapter adapter;

    /**
     * Weight per receipt line UUID. The adapter constructor fills it, and the numpad and scale
     * reads replace entries. On OK, lines the user never touched still hold their base quantity.
     */
    private final HashMap<UUID, Decimal> weights = new HashMap<>();

    /**
     * May be null, and onOk then only dismisses.
     */
    private ResultCallback callback;

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        ListView lvElements = (ListView) dialog.findViewById(R.id.lt_dialog_mem_pw_lvElements);
        int layout2 = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogproductweights_line);
        // Creating the adapter walks the receipt, so setData must already have run.
        adapter = new WeightItemAdapter(getActivity(), layout2);
        lvElements.setAdapter(adapter);
        // Selection is also tracked in adapter.selectedIndex, which drives the row check boxes and
        // both buttons.
        lvElements.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvElements.setOnItemClickListener(this);

        lvElements.setEmptyView(dialog.findViewById(R.id.lt_dialog_mem_pw_empty1));

        Button btnGetWeight = (Button) dialog.findViewById(R.id.btn_pw_btnGetFromScale);
        btnGetWeight.setOnClickListener(this::onGetFromScaleClick);

        Button btnChangeWeight = (Button) dialog.findViewById(R.id.btn_pw_btnEnterWeight);
        btnChangeWeight.setOnClickListener(this::onEnterWeightClick);

        return dialog;
    }

    /**
     * Example: a product not sold by weight gives true whatever the settings. A product sold by
     * weight gives false when the basic setting quantityFromScaleOnly is true, and true when that
     * setting is false or absent.
     */
    public boolean isQuantityChangeAllowed(Product product) {
        // Jeśli produkt jest sprzedawany na wagę i ma zablokowaną możliwość zmiany ilości,
        //     to nie pozwól jej zmieniać.
        if (!product.getDishByWeight())
            return true;

        if (TAppAndroPos.getInstance().basicSettings("Basic").getBoolean("quantityFromScaleOnly", false))
            return false;

        return true;
    }

    public void onEnterWeightClick(View v) {
        try {
            // -1 means no row has been selected yet.
            if (adapter.selectedIndex == -1) {
                AppContext.getDialogs().showInfo(getActivity(), R.string.dialog_productweights_scalesInfo_message);
            } else {
                // This local shadows the field, which is why the listener below names
                // ProductWeightsDialog.this.adapter explicitly.
                WeightItemAdapter adapter = this.adapter;
                ReceiptEditorItem item = adapter.getItem(adapter.selectedIndex);

                // Jeśli produkt jest sprzedawany na wagę i ma zablokowaną możliwość zmiany ilości,
                //    to nie pozwól jej zmieniać.
                if (!isQuantityChangeAllowed(item.getReceipt())) {
                    AppContext.getDialogs().showWarning(getActivity(), R.string.activity_sale_changeQuantityNotPossible_message);
                } else {
                    NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {

                        @Override
                        public void onCancel2() {
                        }

                        @Override
                        public void onValueChanged(String value) {
                        }

                        @Override
                        public void onConfirm(Decimal quantity, String orderCode, String description) {
                            // Zero or negative entries are ignored and the line keeps its previous
                            // weight.
                            if (quantity.isPositive()) {
                                weights.put(item.getUuid(), quantity);
                                ProductWeightsDialog.this.adapter.notifyDataSetChanged();
                            }
                        }
                    };
                    NumpadDialog dlg = new NumpadDialog(getString(R.string.dialog_productweights_enterWeight_title), "", 3, false,
                            "0.000", true, false, false, true, listener, false);
                    dlg.show(getActivity().getSupportFragmentManager(), "TDialogProductWeights.TDialogNum");
                }
            }
        }
        catch(Throwable t) {
            AppContext.getLogger().log(Level.SEVERE, t.getMessage(), t);
        }
    }

    public void onGetFromScaleClick(View v) {
        try {
            if (!isSingleClick())
                return;

            if (adapter.selectedIndex == -1) {
                AppContext.getDialogs().showInfo(getActivity(), R.string.dialog_productweights_scalesInfo_message);
                // onResult is also called when nothing is selected, just as the read task calls it
                // in its finally block.
                onResult();
                return;
            }

            // The read is started only when a scale is configured. Otherwise the tap does
            // nothing, with no message.
            if (!TAppAndroPos.getInstance().getPosScales().isEmpty()) {
                // The ScaleReadTask constructor runs here on the calling thread. It captures the
                // selected line's UUID and shows the delayed progress dialog before the worker
                // thread starts.
                Thread scaleTask = new Thread(new ScaleReadTask());
                scaleTask.start();
            }
        }
        catch(Throwable t) {
            AppContext.getLogger().log(Level.SEVERE, t.getMessage(), t);
        }
    }

    public void setData(ReceiptEditor receipt, ResultCallback callback) {
        this.receipt = receipt;
        this.callback = callback;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only the index is stored; redrawing moves the single checked box to the tapped row.
        adapter.select(i);
        adapter.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutId() {
        // Returns a theme attribute id from R.attr, not a layout resource id.
        return R.attr.alt_dialog_product_weights;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getTitle() {
        return getString(R.string.dialog_productweights_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOk() {
        try {
            // The callback receives the weights map keyed by line UUID, not a list in row order.
            if (callback != null)
                callback.onSuccess(weights);

            this.dismiss();
        }
        catch(Throwable t) {
            AppContext.getLogger().log(Level.SEVERE, t.getMessage(), t);
        }
    }

    private class WeightItemAdapter extends ArrayAdapter<ReceiptEditorItem> {

        private int selectedIndex = -1;
        private final int rowLayout;

        public WeightItemAdapter(Context context, int rowLayout) {
            super(context, rowLayout);
            this.rowLayout = rowLayout;

            // Null items and items not sold by weight are skipped, so adapter positions do not
            // match receipt indexes.
            for(int i=0; i<receipt.getItemCount(); i++) {
                ReceiptEditorItem o = receipt.getItem(i);
                if (o == null || !o.getReceipt().getDishByWeight())
                    continue;

                this.add(o);
                weights.put(o.getUuid(), o.getBaseQuantity());
            }
        }

        void select(int index) {
            selectedIndex = index;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater lf =
                    (LayoutInflater) getContext().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null)
                convertView = lf.inflate(rowLayout, parent, false);

            TextView tvName = (TextView) convertView.findViewById(R.id.row_productweights_tvName);
            TextView tvQuantity = (TextView) convertView.findViewById(R.id.row_productweights_tvQuantity);

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.row_productweights_checkbox);

            // The check box shows only which row is selected.
            checkBox.setChecked(position == selectedIndex);

            ReceiptEditorItem item = getItem(position);

            tvName.setText(item.getCode());
            Decimal weight = weights.get(item.getUuid());
            // The weight is formatted with the 0.000 pattern, for example 1.5 shows as "1.500 kg".
            // A line with no map entry shows "0.000 kg".
            tvQuantity.setText(String.format("%s kg", weight != null ? weight.format("0.000") : "0.000"));

            return convertView;
        }
    }

    /**
     * Reads the weight for the selected line from all free scales on a worker thread, then applies
     * the result on the main thread.
     */
    private class ScaleReadTask implements Runnable {

        private final UUID productId;
        private final ProgressDialogReporter progressHandle;

        ScaleReadTask() {
            // The UUID is captured at construction, so changing the selection while the read runs
            // does not redirect the result.
            this.productId = adapter.selectedIndex != -1 ? adapter.getItem(adapter.selectedIndex).getUuid() : null;

            DelayedProgressDialog tmp = new DelayedProgressDialog(getActivity());
            tmp.setTitle(getString(R.string.activity_sale_scaleProgress));
            tmp.setIndeterminate(true);
            tmp.setCancelable(false);
            tmp.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            tmp.showDelayed(getActivity());

            progressHandle = new ProgressDialogReporter(tmp, getActivity());
        }

        @Override
        public void run() {
            try {
                if (productId == null) {
                    // Nie wybrano produktu, przestań szukać wag.
                    AppContext.getDialogs().showInfo(getActivity(), R.string.dialog_productweights_scalesInfo_message);
                    return;
                }

                List<Scale> scales = TAppAndroPos.getInstance().getPosScales();

                List<ScaleReader> scalesWeights = new ArrayList<>();
                Exception ex = null;
                Decimal res = Amounts.ZERO;

                boolean success = false;

                // Busy scales are skipped. Each free scale is read on its own thread, so all reads
                // run at once.
                for (Scale scale : scales) {
                    if (scale.isBusy())
                        continue;

                    ScaleReader reader = new ScaleReader(scale);

                    Thread readerTask = new Thread(reader);
                    readerTask.start();
                    scalesWeights.add(reader);
                }
                // If every scale is busy, the task returns with no message, and the finally block
                // still releases the progress dialog and calls onResult.
                if (scalesWeights.size() == 0)
                    // Cała wagonia zajęta, odejdź.
                    return;

                boolean waiting = true;
                // Polls with no time limit. In each pass, i counts the readers already finished.
                // The first successful reader found ends the wait with its result. Otherwise the
                // error of the last failed reader is kept. Example with two scales: the first
                // fails and the second succeeds, so i becomes 1 at the first, the second stores
                // its weight, and the wait ends. If both fail, i reaches 2 and the wait ends with
                // the second reader's error.
                while (waiting) {
                    int i = 0;
                    for (ScaleReader reader : scalesWeights) {
                        progressHandle.setStageDescription(getString(R.string.activity_sale_scaleProgressDesc));
                        if (reader.isFinished()) {
                            i++;
                            if (reader.isSuccess()) {
                                res = reader.getResult();
                                success = true;
                                waiting = false;
                                break;
                            }
                            ex = reader.getError();
                        }

                        if (i == scalesWeights.size()) {
                            waiting = false;
                            break;
                        }

                        // A 50 ms pause after each reader visited, so one pass over three
                        // unfinished readers waits about 150 ms.
                        StringUtils.pause(50);
                    }
                }

                // Copied into effectively final locals so the anonymous Runnable below can capture
                // them.
                boolean ok = success;
                Exception lastError = ex;
                Decimal value = res;

                // Posted to the main looper so the dialogs and the adapter refresh run on the UI
                // thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) {
                            if (lastError != null)
                                AppContext.getDialogs().showExceptionRes(getActivity(), R.string.dialog_productweights_scalesError_message, lastError);
                            else
                                AppContext.getDialogs().showErrorMessage(getActivity(), R.string.dialog_productweights_scalesError_title, R.string.dialog_productweights_scalesError_message2);
                            return;
                        }

                        try {
                            // The value is stored only when ok is true, so a failed read keeps the
                            // line's previous weight.
                            weights.put(productId, value);
                            ProductWeightsDialog.this.adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            AppContext.getDialogs().showExceptionRes(getActivity(), R.string.dialog_productweights_scalesError_message3, lastError);
                        }
                    }
                });
            }
            finally {
                // This runs when the worker's run method returns, which can be before the posted
                // result has been applied on the main thread.
                progressHandle.release();
                onResult();
            }
        }

        /**
         * Performs one readWeight call on one scale. The fields are volatile and finished is
         * written last, so once isFinished returns true, the success flag, result and error are
         * already visible to the polling thread.
         */
        class ScaleReader implements Runnable {

            private volatile boolean finished = false;
            private volatile boolean success = false;
            private volatile Exception error = null;
            private volatile Decimal result = null;
            private volatile Scale scaleDevice;

            ScaleReader(Scale device) {
                scaleDevice = device;
            }

            public synchronized Exception getError() {
                return error;
            }

            public synchronized Decimal getResult() {
                return result;
            }

            public synchronized boolean isFinished() {
                return finished;
            }

            public synchronized boolean isSuccess() {
                return success;
            }

            @Override
            public void run() {
                try {
                    result = scaleDevice.readWeight();
                    success = true;
                }
                catch(Exception ex) {
                    error = ex;
                    success = false;
                }
                // Set after either branch, so a reader that threw an Exception counts as finished
                // with its error recorded.
                finished = true;
            }
        }
    }
}
