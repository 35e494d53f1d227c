/*
 * Lists the documents linked to one receipt through the invoice-to-receipt relation, reading the
 * receipt and POS ids from the launching intent. onCreate takes its screen and row layouts from
 * theme attributes, loads the list from the database, binds it to InvoiceAdapter and fills a
 * totals bar through updateTotals. A row click opens an invoice dialog, guarded by a click counter
 * that acquireClick raises and onResult resets. onActivityResult passes request 5013 on to an open
 * e-mail dialog fragment. The row layout id is static and must be set before the adapter is built.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.catalog.Customer;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.DialogResultListener;
import app.receipt.Receipt;
import app.receipt.ReceiptBase;
import app.ui.AppContext;

import decimal.Amounts;
import decimal.Decimal;

import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityInvoiceForReceiptList extends ActivityBase2 implements
        AdapterView.OnItemClickListener,
        DialogResultListener {
    private InvoiceAdapter adapter = null;
    private ListView listView = null;
    private List<Receipt> invoices = null;
    /**
     * Static row layout resource, resolved from the theme in onCreate and read by the
     * InvoiceAdapter constructor and getView.
     */
    private static int rowLayoutId = 0;
    private TextView invoiceCountView = null;
    private TextView lineCountView = null;
    private TextView totalView = null;
    /**
     * Texts last computed by updateTotals, kept even where a matching view is missing.
     */
    private String lineCountText = null;
    private String totalText = null;
    private String invoiceCountText = null;
    /**
     * Clicks since the last onResult; only the first one passes acquireClick.
     */
    private int clickCount = 0;
    /**
     * Both ids come from intent extras and are 0 when the extra is absent.
     */
    private int receiptId = 0;
    private int posId = 0;

    /**
     * Returns early on a null or empty list, so the bar keeps the layout's own text. Every invoice
     * is counted, inactive ones included, while lines count only active items. Example: two
     * invoices with 3 and 2 active items and sums 10.50 and 4.25 give "2", "5" and "14.75".
     */
    private void updateTotals() {
        if (invoices == null || invoices.size() <= 0) return;
        Decimal summ = Amounts.ZERO;
        int lines = 0;
        for (int i = 0; i < invoices.size(); i++) {
           lines += (invoices.get(i)).getActiveItems().size();
           summ = summ.add2((invoices.get(i)).getNormalSum());
        }
        invoiceCountText = String.valueOf(invoices.size());
        totalText = summ.format("0.00");
        lineCountText = String.valueOf(lines);
        // Each view may be missing from the theme's layout, so each is checked before it is set.
        if (invoiceCountView != null) invoiceCountView.setText(invoiceCountText);
        if (lineCountView != null) lineCountView.setText(lineCountText);
        if (totalView != null) totalView.setText(totalText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ustaw wygl¹d aktywnoœci
        TypedValue typedValue = new TypedValue();
        // One TypedValue is reused, and each resolve overwrites the id read before it, so each id
        // is used or copied at once.
        getTheme().resolveAttribute(R.attr.alt_activityinvoice_for_receipt_list, typedValue, true);
        setContentView(typedValue.resourceId);
        getTheme().resolveAttribute(R.attr.alt_rowlayout_invoicelist_item2_line, typedValue, true);
        // Must be set before the adapter is created below, because its constructor passes this id
        // to ArrayAdapter.
        rowLayoutId = typedValue.resourceId;

        Intent ii = getIntent();
        receiptId = ii.getIntExtra("ReceiptID", 0);
        posId = ii.getIntExtra("PosID", 0);

        // pobierz listê faktur
        TAppAndroPos app = TAppAndroPos.getInstance();
        // If loading fails, the error is shown and invoices stays null, so totals are skipped and
        // the list shows the empty view.
        try {
            invoices = app.getDatabase2().listRelated(receiptId, posId, PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
        } catch (DatabaseException e) {
            AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), e.getMessage(), e);
        }

        // powi¹z listê ze Ÿród³em danych
        listView = (ListView) findViewById(R.id.acty_invlist_lvItems);
        adapter = new InvoiceAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(android.R.id.empty));

        // pasek informacyjny
        invoiceCountView = (TextView) findViewById(R.id.acty_invList_tvTabInvCount);
        lineCountView = (TextView) findViewById(R.id.acty_invList_tvTabLinesCount);
        totalView = (TextView) findViewById(R.id.acty_invList_tvTabTotal);
        // Runs only after the three views are found, so the computed texts reach the screen.
        updateTotals();

        // wyœwietl listê w akrywnoœci
        if (invoices != null) {
            adapter.clear();
            adapter.addAll(invoices);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Wywo³ywane na pocz¹tku obs³ugi klikniêcia.
     * Wyklucza ponowne klikniêcie.
     */
    public boolean acquireClick() {
        // Example: from 0 the first call makes 1 and returns true; a second call makes 2 and
        // returns false until onResult sets it back to 0.
        clickCount++;
        return clickCount == 1;
    }

    /**
     * Obs³uga przycisków menu paska dolnego
     */
    public void onBtnCancel(View v) {
        onBackPressed(); // obs³uga klwisza wstecz
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The invoice's e-mail dialog picks its customer with 5013: the result goes to that dialog, as in the invoices browser.
        if (requestCode == 5013 && getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL") != null)
            getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL").onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Obs³uga klikniêcia dowolnego obszaru poza dialogiem<br/>
     * Wype³nienie tego interfejsu pozwala przechwyciæ to zdarzenie.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Closing a dialog by touching outside it releases the click guard, just as a normal
        // finish does.
        onResult();
    }

    /**
     * // Potwierdzenie zakoñczenia przetwarzania dialogów jakie mog³y byæ
     * uruchomione na pocz¹tku przetwarzania klikniêcia na wierszu listy.
     */
    @Override
    public void onResult() {
        clickCount = 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (!acquireClick()) return; // powrót gdy nastêpne klikniêcie
        // The clicked item is a Receipt taken from the adapter; only ReceiptBase methods are
        // needed here.
        ReceiptBase invoice = (Receipt) parent.getItemAtPosition(position);

        // wyœwietl dialog faktury
        new InvoiceDialog(invoice.getDecimals(), invoice.getNumber()).show(getSupportFragmentManager(), "TAG_DIALOGINVOICE");
        // The counter is reset right after show(), so the guard holds only while this method runs.
        onResult();
    }

    /**
     * Row views are built by getView rather than by ArrayAdapter's default text binding; items are
     * added in onCreate.
     */
    public class InvoiceAdapter extends ArrayAdapter<Receipt> {
        private final Context context;

        public InvoiceAdapter(Context context) {
            super(context, rowLayoutId);
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            // All rows share one layout, so any recycled view may be reused for any position.
            return 1;
        }

        /**
         * Sets the cancelled text appearance first, then ORs in strike-through so the view's other
         * paint flags are kept.
         */
        private void applyCancelledStyle(TextView v) {
            if (v != null) {
                v.setTextAppearance(ActivityInvoiceForReceiptList.this,
                            R.style.tab1_txtapperance_cancelled_med);
                v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder = null;
            Receipt invoice = getItem(position);

            // A new row is inflated when nothing is recycled or the recycled view's id differs
            // from rowLayoutId; otherwise the holder is read back from the view's tag.
            if (rowView == null || rowView.getId() != rowLayoutId) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // Passing the parent without attaching lets the row take layout params from the
                // list; the ListView adds it itself.
                rowView = inflater.inflate(rowLayoutId, parent, false);
                holder = new ViewHolder();
                holder.idView = (TextView) rowView.findViewById(R.id.row_invlist_Id);
                holder.docNoView = (TextView) rowView.findViewById(R.id.row_invlist_docNo);
                holder.dateTimeView = (TextView) rowView.findViewById(R.id.row_invlist_datetime);
                holder.dateYearView = (TextView) rowView.findViewById(R.id.row_invlist_dateYear);
                holder.dateMonthDayView = (TextView) rowView.findViewById(R.id.row_invlist_dateMnthDay);
                holder.clientView = (TextView) rowView.findViewById(R.id.row_invlist_client);
                holder.valueView = (TextView) rowView.findViewById(R.id.row_invlist_value);
                // Keeping the holder on the row spares later binds the findViewById lookups.
                rowView.setTag(R.id.TAG_RECEIPTLISTITEM_HOLDER, holder);
            } else {
                holder = (ViewHolder) rowView.getTag(R.id.TAG_INVOICELISTITEM_HOLDER);
            }

            // Every field is optional because the theme's row layout may leave some views out.
            if (holder.idView != null) {
                holder.idView.setText(String.valueOf(invoice.getDecimals()));
            }
            if (holder.docNoView != null) {
                holder.docNoView.setText(invoice.getLabel());
            }
            if (holder.dateTimeView != null) {
                // The app's configured date format followed by 24-hour time, e.g. a date and
                // "14:05:09".
                String s = invoice.getStartTime().format(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)) + " "
                    + invoice.getStartTime().format("HH:mm:ss");
                holder.dateTimeView.setText(s);
            }
            if (holder.dateYearView != null) {
                holder.dateYearView.setText(invoice.getStartTime().format("yyyy"));
            }
            if (holder.dateMonthDayView != null) {
                holder.dateMonthDayView.setText(invoice.getStartTime().format("MM-dd"));
            }
            if (holder.clientView != null) {
                try {
                    // Loads the customer from the database on every bind; any exception is
                    // swallowed and the view keeps whatever text it already had.
                    Customer customer = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(invoice.getCustomerId(), false);
                    holder.clientView.setText(customer.getName());
                } catch(Exception ignored) {}
            }
            if (holder.valueView != null) {
                holder.valueView.setText(invoice.getNormalSum()
                        .format("0.00"));
            }
            // Only inactive invoices are restyled; each call skips views that the layout lacks.
            if (!invoice.isActive()) {
                applyCancelledStyle(holder.idView);
                applyCancelledStyle(holder.docNoView);
                applyCancelledStyle(holder.dateYearView);
                applyCancelledStyle(holder.dateMonthDayView);
                applyCancelledStyle(holder.dateTimeView);
                applyCancelledStyle(holder.clientView);
                applyCancelledStyle(holder.valueView);
            }
            return rowView;
        }

        /**
         * Holds the row's optional text views; any of them is null when the layout does not
         * contain it.
         */
        private class ViewHolder {
            private TextView idView;
            private TextView docNoView;
            private TextView dateYearView;
            private TextView dateMonthDayView;
            private TextView dateTimeView;
            private TextView clientView;
            private TextView valueView;
        }
    }
}
