package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ArticleList;
import pl.com.galnolix.android.andropos.commonui.KeyListener;
import pl.com.galnolix.android.andropos.commonui.ScanListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ItemDiscount;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.docs.Document;
import pl.com.galnolix.android.data.docs.lines.SetComponent;
import pl.com.galnolix.android.data.model.MeasureUnit;
import pl.com.galnolix.android.data.model.ProductType;
import pl.com.galnolix.android.data.types.DocumentType;
import pl.com.galnolix.android.tasks.CompletionCallback;
import pl.com.galnolix.display.driver.list.model.ItemList;
import pl.com.galnolix.events.EventListener;
import pl.com.galnolix.numeric.amount.Amount;
import pl.com.galnolix.numeric.amount.AmountFactory;
import pl.com.galnolix.print.PrintListener;
import pl.com.galnolix.progress.ProgressDialog;
import pl.com.galnolix.results.ResultListener;
import pl.com.galnolix.results.ResultSupplier;
import pl.com.galnolix.tools.misc.CommonUtils;

public class ActivitySale extends ActivityBase
        implements DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SaleValidator.ValidationListener, ArticleList.ItemSelectListener,
        DetailsFragment.DetailsListener, ActionPanel.ClickListener, KeyListener, ScanListener,
        PrintListener, EventListener, ResultListener {

    public static final Amount MAX_AMOUNT = AmountFactory.fromInt(99999);

    public enum PanelType {
        tp_Keyboard,
        tp_Items,
        tp_ItemsFavourites,
        //przyciski systemowe
        tp_SysButtons
    }


    private ListView itemList = null;
    private ViewPager pager = null;
    private ViewPager bottomPager = null;

    private StatusPoller poller = null;

    /**
     * Prints a receipt off the UI thread. Any failure, not only an exception, ends the progress
     * dialog with an error message, so the dialog is never left open.
     */
    private class ReceiptPrintTask implements Runnable {
        private final Activity activity;
        private final ProgressDialog progress;
        private final Receipt receipt;

        private ReceiptPrintTask(Activity activity, ProgressDialog progress, Receipt receipt) {
            this.activity = activity;
            this.progress = progress;
            this.receipt = receipt;
        }

        @Override
        public void run() {
            try {
                completeReceipt(activity, receipt, progress, true);
                resetCounter();
            } catch (Throwable e) {
                // The counter is reset on both paths, so a failed print does not leave it in its
                // earlier state.
                resetCounter();
                // Failures while restoring the document type are ignored so that the original
                // error is still the one shown.
                try {
                    receipt.setDocumentType(DocumentType.dtReceipt);
                } catch (Exception _e) {
                }

                showError(e);
                progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
                progress.finish();
            }
        }
    }

    /**
     * Builds receipt rows in three forms: melvilix items, items with a package, and standard
     * items. A recycled view is reused only when its id matches the layout needed; otherwise a new
     * row is inflated.
     */
    private class ReceiptAdapter extends ArrayAdapter<ReceiptItem> {

        final private int rowLayout;
        final private int melvilixRowLayout;
        final private int packageRowLayout;
        final private Context context;

        public ReceiptAdapter(Context context) {
            super(context, 0);

            final int rowLayout, melvilixRowLayout;
            if (TAppAndroPos.getInstance().isBfLayoutEnabled()) {
                rowLayout = R.layout.bf_rowlayout_receiptitem;
                melvilixRowLayout = R.layout.bf_rowlayout_receiptitem_melvilix;
            } else {
                rowLayout = R.layout.rowlayout_receiptitem;
                melvilixRowLayout = R.layout.rowlayout_receiptitem_melvilix;
            }

            this.rowLayout = rowLayout;
            this.melvilixRowLayout = melvilixRowLayout;
            packageRowLayout = R.layout.rowlayout_receiptitem_package;
            this.context = context;
        }

        private class RowHolder {
            private TextView lpView, nameView, descView, totalView, valuesView, discountView;
            private Button minusButton, plusButton;
            private boolean hasIndicator;
            private View bottomLayout;
        }

        /**
         * Builds one line per set component. A quantity of exactly one shows only the name, e.g.
         * "- Soup". Other quantities add three decimals and the unit, e.g. "- Soup (2.500 kg)".
         */
        private String describePayments(ReceiptItem item) {
            final ArrayList<String> lines = new ArrayList<String>();
            for (SetComponent o : item.getSetComposition().getComponents()) {

            String line;
                if (o.getQuantity().compareTo(AmountFactory.ONE) == 0) {
                    line = String.format("- %s", o.getEntry().getProduct().getName());
                } else {
                    MeasureUnit ec = null;

                    // If the unit lookup fails, the error is only logged and the line still uses
                    // the fallback symbol below.
                    try {
                        ec = TAppAndroPos.getInstance().getDataManager().getUnits(true, true, true)
                                .findById(o.getEntry().getProduct().getUnitId());
                    } catch (DataAccessException e) {
                        AppRegistry.getLogger().log(Level.WARNING, e.getMessage());
                    }

                    final String unit;
                    if (ec != null) {
                        unit = ec.getSymbol();
                    } else {
                        unit = "szt.";
                    }

                    line = String.format("- %s (%s %s)",
                        o.getEntry().getProduct().getName(), o.getQuantity().format(3), unit);
                }

                lines.add(line);
            }

            // Lines are joined with newlines, so an empty composition gives no lines at all.
            return CommonUtils.join("\n", lines.toArray(new String[lines.size()]));
        }


        private View melvilixView(int position, View result, ViewGroup parent, ReceiptItem item) {
            final RowHolder holder;
            if (result != null && result.getId() == melvilixRowLayout) {
                holder = (RowHolder)result.getTag(R.id.TAG_RECEIPTITEM_HOLDER);
            } else {
                final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(melvilixRowLayout, parent, false);

                holder = new RowHolder();
                holder.lpView = (TextView)result.findViewById(R.id.row_receiptitem_tvLp);
                holder.nameView = (TextView)result.findViewById(R.id.row_receiptitem_tvName);
                holder.descView = (TextView)result.findViewById(R.id.row_receiptitem_tvDesc);
                holder.totalView = (TextView)result.findViewById(R.id.row_receiptitem_tvTotal);
                holder.valuesView = (TextView)result.findViewById(R.id.row_receiptitem_tvValues);
                holder.discountView = (TextView)result.findViewById(R.id.row_receiptitem_tvDiscount);
                holder.minusButton = (Button)result.findViewById(R.id.row_receiptitem_btnMinus);
                holder.plusButton = (Button)result.findViewById(R.id.row_receiptitem_btnPlus);
                // The indicator colouring is turned on by the layout itself: it applies only if
                // the inflated row contains the indicator view.
                holder.hasIndicator = result.findViewById(R.id.k17_indicator)!=null;
                holder.bottomLayout = result.findViewById(R.id.row_receiptitem_lay3);
                result.setTag(R.id.TAG_RECEIPTITEM_HOLDER, holder);
            }

            // The item is tagged on the row and on both buttons, so click handlers can find the
            // item whatever was pressed. A recycled row is tagged again here so it never points at
            // the item it showed before.
            result.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);
            holder.minusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);
            holder.plusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);

            // Row numbers are one-based: position 0 shows "1.".
            holder.lpView.setText((position+1) + ".");
            holder.nameView.setText(item.getName());
            holder.descView.setText(describePayments(item));
            holder.totalView.setText(item.getTotal().format("0.00"));
            String sValues = String.format("%s x %s =", item.getQuantity().format(3), item.getPrice().format("0.00"));
            holder.valuesView.setText(sValues);

            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColorLineValue, tv, true);
            holder.totalView.setTextColor(getResources().getColor(tv.resourceId));

            // The last row is highlighted. Other rows alternate by position, so position 0 gets
            // the "1odd" colour and position 1 the "2even" colour.
            int bgColor;
            if (holder.hasIndicator) {
                if (position == (getCount()-1))
                    bgColor = R.color.k17_colsel_orange;
                else if (position %2 == 0)
                    bgColor = R.color.k17_col_listview_line_1odd;
                else
                    bgColor = R.color.k17_col_listview_line_2even;

                Resources resources = getResources();
                holder.bottomLayout.setBackgroundDrawable(resources.getDrawable(bgColor));
                holder.minusButton.setBackgroundDrawable(resources.getDrawable(bgColor));
                holder.plusButton.setBackgroundDrawable(resources.getDrawable(bgColor));
            }

            // Melvilix rows never show discount text.
            holder.discountView.setVisibility(View.INVISIBLE);

            return result;
        }

        private View standardView(int position, View result, ViewGroup parent, ReceiptItem item) {
            final RowHolder holder;
            if (result != null && result.getId() == rowLayout) {
                holder = (RowHolder)result.getTag(R.id.TAG_RECEIPTITEM_HOLDER);
            } else {
                final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(rowLayout, parent, false);

                holder = new RowHolder();
                holder.lpView = (TextView)result.findViewById(R.id.row_receiptitem_tvLp);
                holder.nameView = (TextView)result.findViewById(R.id.row_receiptitem_tvName);
                holder.descView = null;
                holder.totalView = (TextView)result.findViewById(R.id.row_receiptitem_tvTotal);
                holder.valuesView = (TextView)result.findViewById(R.id.row_receiptitem_tvValues);
                holder.discountView = (TextView)result.findViewById(R.id.row_receiptitem_tvDiscount);
                holder.minusButton = (Button)result.findViewById(R.id.row_receiptitem_btnMinus);
                holder.plusButton = (Button)result.findViewById(R.id.row_receiptitem_btnPlus);
                // Here the indicator colouring depends on the device type, not on the layout.
                holder.hasIndicator = AppRegistry.getApp().isK17Device();
                holder.bottomLayout = result.findViewById(R.id.row_receiptitem_lay3);
                result.setTag(R.id.TAG_RECEIPTITEM_HOLDER, holder);
            }

            result.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);
            holder.minusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);
            holder.plusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);

            holder.lpView.setText((position+1) + ".");
            holder.nameView.setText(item.getName());
            holder.totalView.setText(item.getTotal().format("0.00"));
            String sValues = String.format("%s x %s =", item.getQuantity().format(3), item.getPrice().format("0.00"));
            holder.valuesView.setText(sValues);

            // The theme colour is always set first. This resets a recycled row before the red
            // checks below may change it.
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColorLineValue, tv, true);
            holder.totalView.setTextColor(getResources().getColor(tv.resourceId));
            // A price that differs from the list price shows the total in red.
            if(item.getPrice().compareTo(item.getListPrice()) != 0)
            {
                holder.totalView.setTextColor(getResources().getColor(R.color.col_red));
            }

            int bgColor;
            if (holder.hasIndicator) {
                if (position == (getCount()-1))
                    bgColor = R.color.k17_colsel_orange;
                else if (position %2 == 0)
                    bgColor = R.color.k17_col_listview_line_1odd;
                else
                    bgColor = R.color.k17_col_listview_line_2even;

                Resources resources = getResources();
                holder.bottomLayout.setBackgroundDrawable(resources.getDrawable(bgColor));
                holder.minusButton.setBackgroundDrawable(resources.getDrawable(bgColor));
                holder.plusButton.setBackgroundDrawable(resources.getDrawable(bgColor));
            }

            final ItemDiscount discount = item.getDiscount();
            // INVISIBLE rather than GONE keeps the row height the same whether or not a discount
            // is shown.
            if (discount.type == ItemDiscount.DiscountType.dtNone) {
                holder.discountView.setVisibility(View.INVISIBLE);
            } else {
                holder.totalView.setTextColor(getResources().getColor(R.color.col_red));
                holder.discountView.setVisibility(View.VISIBLE);

                //wyświetlenie informacji nt. rabatu
                String sInfo = getString(R.string.activity_sale_discount);

                if (discount.source == ItemDiscount.DiscountSource.dsFromPCLoyalty)
                    sInfo += " PC-L";

                String ds;
                // A percent discount reads like "<label> 10.00% = 1.50". A value discount shows
                // only the amount.
                if (discount.type == ItemDiscount.DiscountType.dtItemPercent) {
                    ds = String.format("%s %s%% = %s",
                            sInfo,
                            discount.percent.format(2),
                            item.getDiscountValue().format("0.00"));
                } else if (discount.type == ItemDiscount.DiscountType.dtItemValue) {
                    ds = String.format("%s %s",
                            sInfo,
                            item.getDiscountValue().format("0.00"));
                } else
                {
                    // Other discount types show placeholder text and return early, skipping the
                    // setText below.
                    holder.discountView.setText(R.string.app_dummy);
                    return result;
                }

                holder.discountView.setText(ds);
            }

            return result;
        }

        /**
         * Package rows have no discount view and no plus or minus buttons, so those holder fields
         * stay null and are never touched here.
         */
        private View packageView(int position, View result, ViewGroup parent, ReceiptItem item) {
            final RowHolder holder;
            if (result != null && result.getId() == packageRowLayout) {
                holder = (RowHolder)result.getTag(R.id.TAG_RECEIPTITEM_HOLDER);
            } else {
                final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(packageRowLayout, parent, false);

                holder = new RowHolder();
                holder.lpView = (TextView)result.findViewById(R.id.row_receiptitem_tvLp);
                holder.nameView = (TextView)result.findViewById(R.id.row_receiptitem_tvName);
                holder.descView = null;
                holder.totalView = (TextView)result.findViewById(R.id.row_receiptitem_tvTotal);
                holder.valuesView = (TextView)result.findViewById(R.id.row_receiptitem_tvValues);
                holder.discountView = null;
                holder.minusButton = null;
                holder.plusButton = null;
                holder.bottomLayout = (LinearLayout)result.findViewById(R.id.package_line);
                holder.hasIndicator = TAppAndroPos.getInstance().isK17Device();
                result.setTag(R.id.TAG_RECEIPTITEM_HOLDER, holder);
            }

            result.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);

            // The row-number view is optional in this layout.
            if (holder.lpView != null)
                holder.lpView.setText((position+1) + ".");
            holder.nameView.setText(item.getName());
            holder.totalView.setText(item.getTotal().format("0.00"));
            int bgColor;
            if (holder.hasIndicator) {
                if (position == (getCount()-1))
                    bgColor = R.color.k17_colsel_orange;
                else if (position %2 == 0)
                    bgColor = R.color.k17_col_listview_line_1odd;
                else
                    bgColor = R.color.k17_col_listview_line_2even;

                Resources resources = getResources();
                holder.bottomLayout.setBackgroundDrawable(resources.getDrawable(bgColor));
            }

            String sValues = String.format("%s x %s =", item.getQuantity().format(3), item.getPrice().format("0.00"));
            holder.valuesView.setText(sValues);

            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColorLineValue, tv, true);
            holder.totalView.setTextColor(getResources().getColor(tv.resourceId));

            return result;
        }

        void clearItems() {
            clear();
        }

        /**
         * After adding, the list moves to the new last row so the newest item is always visible.
         */
        void addItem(ReceiptItem item) {
            add(item);
            notifyDataSetChanged();

            itemList.smoothScrollToPosition(getCount()-1);
            itemList.setSelection(getCount()-1);
        }

        /**
         * Items are matched by id, not by identity, and only the first match is removed.
         */
        void removeItem(ReceiptItem item) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).getId().equals(item.getId())) {
                    remove(getItem(i));
                    notifyDataSetChanged();
                    break;
                }
            }
        }


        @Override
        public View getView(int position, View result, ViewGroup parent) {
            ReceiptItem item = getItem(position);

            // The melvilix check comes first, so a melvilix with a package still uses the
            // melvilix row.
            if (item.getProduct().getProductType() == ProductType.v06_MELVILIX)
                return melvilixView(position, result, parent, item);
            else if (item.getPackage() != null)
                return packageView(position, result, parent, item);
            else
                return standardView(position, result, parent, item);
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

    private ReceiptAdapter itemAdapter;

    private enum KeyboardType {
        ds_VirtualKeyboard,
        ds_K17Keyboard,
        ds_ExternalKeyboard
    }

    /**
     * Holds a fixed array copied from the list when the holder is created. Later changes to the
     * source list are not seen.
     */
    private class ItemArrayHolder implements ItemList.ItemListProvider {

        private ItemList.DisplayItem[] items = new ItemList.DisplayItem[0];

        ItemArrayHolder(List<ItemList.DisplayItem> items) {
            this.items = items.toArray(new ItemList.DisplayItem[items.size()]);
        }

        @Override
        public ItemList.DisplayItem[] getItems() {
            return items;
        }
    }

    private class ReceiptLoader implements Runnable {

        private final int receiptId;
        private final int itemId;
        private final CompletionCallback callback;
        private final DocumentType receiptType;

        public ReceiptLoader(int receiptId, int itemId, CompletionCallback cb, DocumentType receiptType) {
            this.receiptId = receiptId;
            this.itemId = itemId;
            callback = cb;
            this.receiptType = receiptType;
        }

        /**
         * Only DataAccessException is caught and logged. The callback still runs in finally, so
         * the caller is always told that loading ended, whether it succeeded or not.
         */
        @Override
        public void run() {
            try {
                final Document receipt = TAppAndroPos.getInstance().getDataManager().loadDocument(receiptId, itemId);
                openInvoice(receipt, receiptType, null);
            } catch (DataAccessException e) {
                AppRegistry.getLogger().log(Level.SEVERE, e.getMessage(), e);
            } finally {
                callback.finish();
            }
        }
    }

    /**
     * Runs a ResultSupplier and stores its outcome for polling. On success the result is set; on
     * failure the error is set.
     */
    class BackgroundTask implements Runnable {

        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Amount result = null;
        private volatile ResultSupplier task;

        BackgroundTask(ResultSupplier task) {
            this.task = task;
        }

        synchronized public boolean isFinished() {
            return finished;
        }

        synchronized public boolean isSucceeded() {
            return succeeded;
        }

        synchronized public Exception getError() {
            return error;
        }

        synchronized public Amount getResult() {
            return result;
        }

        @Override
        public void run() {
            try {
                result = task.compute();
                succeeded = true;
            } catch (Exception ex) {
                error = ex;
                succeeded = false;
            }
            // The finished flag is written last. Because the fields are volatile, a reader that
            // sees it set also sees the result or the error.
            finished = true;
        }

    }

    // Re-reads the status about every 30 s and shows changes on the display.
    private class StatusPoller implements Runnable {

        private boolean lastState = false;
        private volatile boolean stopRequested = false;

        @Override
        public void run() {
            // Each cycle first waits up to 2 s, checking every 100 ms, for isReady(). The status
            // is read even if the wait times out.
            do {
                long start = System.currentTimeMillis();
                do {
                    if (isReady()) break;
                    if (System.currentTimeMillis() - start >= 2000) break;
                    CommonUtils.sleep(100);
                } while (true);

                final boolean state = readStatus();
                if (state != lastState) {
                    // Flipping the flag matches state here, because state differs from lastState.
                    lastState = !lastState;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            display.setStatusIndicator(lastState);
                        }
                    });
                }

                // 300 sleeps of 100 ms give the 30 s interval. The stop flag is checked after each
                // sleep, so a stop takes effect within about 100 ms.
                int i = 0;
                while (i < 300) {
                    CommonUtils.sleep(100);
                    if (stopRequested) break;
                    i++;
                }
            } while (!stopRequested);
        }

    }

    /**
     * The inflated view is kept across onCreateView calls.
     */
    public static class ButtonsFragment extends Fragment {

        private View view = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            if (view == null)
                view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);

            // A View can have only one parent. The cached view is detached from its old container
            // first, because adding it again would throw IllegalStateException.
            if (view.getParent() != null && view.getParent() instanceof ViewGroup)
                ((ViewGroup)view.getParent()).removeView(view);

            return view;
        }
    }

}
