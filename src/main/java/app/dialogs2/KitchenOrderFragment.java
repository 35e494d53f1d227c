/*
 * Shows the receipt's lines as rows so the user can give each a kitchen course number. Rows are
 * built by a loader callback. Each non-voided ordinary item becomes one row. For each non-voided
 * item of type v06_MELVILIX, the set's product data is first assigned from the database, and then
 * each of its paid lines becomes its own row. Every row has five check boxes that act as one
 * single-choice group. Checking a box writes its number straight into the receipt item or order
 * line, and unchecking writes 999. The shared updating flag keeps the listener callbacks started
 * by code from writing values back. The changed flag is turned into modified markers when the view
 * is destroyed.
 */
package app.dialogs2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.ProductType;
import app.db.DatabaseException;
import app.order.Order;
import app.order.OrderLine;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import receipt3.AsyncLoader;
import receipt3.LoaderHelper;
import app.ui.AppContext;

import device2.DeviceTypeDetector;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Lets the user pick a kitchen course (1–5) for each non-voided receipt line, and for each paid
 * line inside gastro sets. Changes are applied to the model directly and flagged in onDestroyView.
 */
public class KitchenOrderFragment extends Fragment {

    /**
     * The receipt that rows are read from and written to in place. The constructor sets it once.
     */
    private Receipt model;
    /**
     * Reentrancy guard shared by all ItemCheckListener instances. While one listener unchecks the
     * sibling boxes, the listeners fired by those setChecked calls return at once, so they do not
     * store 999 over the number just chosen.
     */
    private boolean updating = false;
    /**
     * Set by OrderItem.setSeat on every write. Read and cleared in onDestroyView, and cleared
     * again at the end of onViewCreated.
     */
    private boolean changed = false;

    private OrderAdapter orderAdapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ConstraintLayout header;

    /**
     * Uses the app's current order receipt, so the fragment can be created with no arguments,
     * which is how the framework re-creates fragments.
     */
    public KitchenOrderFragment() {
        this(TAppAndroPos.getInstance().getOrderReceipt());
    }

    public KitchenOrderFragment(Receipt receipt) {
        model = receipt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View thisView = null;
        try {
            // The su2_ layout is used for the device type tested here, and the default layout for
            // every other device type.
            if (AppContext.getInstance().getDeviceInfo().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait))
                thisView = inflater.inflate(R.layout.su2_fragment_receipt_items_order_for_kitchen, container, false);
            else
                thisView = inflater.inflate(R.layout.fragment_receipt_items_order_for_kitchen, container, false);

            emptyView = (TextView) thisView.findViewById(R.id.seq_tv_no_data);
            header = thisView.findViewById(R.id.seq_header);
            recyclerView = (RecyclerView) thisView.findViewById(R.id.seq_recyclerview);
        }
        catch(Exception ex) {
            // If inflating or a lookup throws, the error is shown and whatever was inflated so far
            // is returned, which may be null.
            AppContext.getDialogs().showError(getActivity(), getString(R.string.alertUi_error), ex.getMessage());
        }
        return thisView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // Runs only after at least one row was written. The receipt is marked modified. Then every
        // non-voided item of the set product type has its order marked changed, because rows for
        // those sets edit the set's lines rather than the receipt item itself.
        if (changed) {
            model.setModified(true);
            // Mark each gastro set as modified.
            for(int i=0; i<model.getItemCount(); i++) {
                ReceiptItem item = model.getItem(i);
                if (item.isStorno() || item.getProductInfo().getProductType() != ProductType.v06_MELVILIX)
                    continue;
                item.getMelviLix().markChanged();
            }
        }
        // Reset so that repeated onDestroyView calls without new edits do not flag the receipt again.
        changed = false;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);

        // Layout manager and animator are set here, before onLoaded attaches the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        try {
            // Row building is handed to AsyncLoader with ReceiptEditorRowsLoader as the callback:
            // load builds the list and onLoaded binds it. If starting the loader fails, an
            // exception dialog is shown.
            AsyncLoader<ArrayList<OrderItem>> loader = new AsyncLoader<>(getActivity(), new ReceiptEditorRowsLoader(), null);
            loader.execute();
        } catch (Exception e) {
            AppContext.getDialogs().showException(getActivity(), getString(R.string.alertUi_error), "Error", e);
        }

        // Each new view starts with no recorded edits.
        changed = false;
    }

    private class ReceiptEditorRowsLoader implements AsyncLoader.LoadCallback<ArrayList<OrderItem>> {

        @Override
        public void attachLoader(AsyncLoader loader) {
            LoaderHelper.attach(this, loader);
        }

        @Override
        public ArrayList<OrderItem> load() throws DatabaseException {
            ArrayList<OrderItem> items = new ArrayList<>();

            // Items are walked in receipt order, so a set's paid lines appear as consecutive rows
            // where the set item stands.
            for (int i=0; i<model.getItemCount(); i++) {
                ReceiptItem receiptItem = model.getItem(i);

                // Voided items get no row, and neither do the lines of a voided set.
                if (receiptItem.isStorno())
                    continue;

                if (receiptItem.getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
                    try {
                        Order melviLix = receiptItem.getMelviLix();
                        // The lines' product data must be loaded before getName can read product
                        // names. A DatabaseException is logged and rethrown, so load fails rather
                        // than returning a partial list.
                        melviLix.assignProduct(TAppAndroPos.getInstance().getDatabase());

                        for(OrderLine line : melviLix.getPaidLines()) {
                            OrderItem orderItem = new OrderItem(line);
                            items.add(orderItem);
                        }
                    }
                    catch(DatabaseException e) {
                        AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
                        throw e;
                    }
                }
                else {
                    OrderItem orderItem = new OrderItem(receiptItem);
                    items.add(orderItem);
                }
            }
            return items;
        }

        @Override
        public void onLoaded(ArrayList<OrderItem> items) {
            // A null list leaves the views as they were inflated, and no adapter is set.
            if (items == null)
                return;

            // For example, a receipt whose items are all voided yields an empty list: the message
            // view is shown and the list and header are hidden. The adapter is still attached
            // after either branch.
            if (items.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                header.setVisibility(View.VISIBLE);
            }

            orderAdapter = new OrderAdapter(items);
            recyclerView.setAdapter(orderAdapter);
        }
    }
    /**
     * One row. It wraps either a receipt item or a set order line, and the other field is null.
     * The course number lives in a different place for each kind of source.
     */
    private class OrderItem {

        private final ReceiptItem course;
        private final OrderLine packItem;

        OrderItem(ReceiptItem receiptItem) {
            this.course = receiptItem;
            this.packItem = null;
        }

        OrderItem(OrderLine orderLine) {
            this.course = null;
            this.packItem = orderLine;
        }

        /**
         * Returns -1 if neither source is set, and the bind step then checks no box.
         */
        int getSeat() {
            if (course != null)
                return course.getItemOrderForKitchen();

            // For a set line, the course number is read from the line's quantity. setSeat writes
            // it through setDefaultQuantity.
            if (packItem != null)
                return packItem.getQuantity();

            return -1;
        }

        String getName() {
            if (course != null)
                return course.getProductInfo().getName();

            // Set lines get a "- " prefix, so a line whose product is named Soup shows as "- Soup"
            // under its set's other lines.
            return String.format("- %s", packItem != null ? packItem.getProduct().getProductItem().getName() : null);
        }

        boolean isPackItem() {
            return packItem != null;
        }

        /**
         * Every call sets changed, even one that writes the value already stored.
         */
        void setSeat(int seat) {
            changed = true;
            if (course != null)
                course.setItemOrder(seat);
            if (packItem != null)
                packItem.setDefaultQuantity(seat);
        }
    }

    /**
     * Binds OrderItem rows to the five-box row layout. The list it receives is kept as is.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ItemViewHolder> {

        final ArrayList<OrderItem> items;

        OrderAdapter(ArrayList<OrderItem> data) {
            items = data;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Caches the name view and the five boxes of one row, so binding does no view lookups.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            final TextView nameView;
            final CheckBox seat1;
            final CheckBox seat2;
            final CheckBox seat3;
            final CheckBox seat4;
            final CheckBox seat5;

            ItemViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.row_seq_tvName);
                seat1 = itemView.findViewById(R.id.row_seq_rb1);
                seat2 = itemView.findViewById(R.id.row_seq_rb2);
                seat3 = itemView.findViewById(R.id.row_seq_rb3);
                seat4 = itemView.findViewById(R.id.row_seq_rb4);
                seat5 = itemView.findViewById(R.id.row_seq_rb5);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            // Chooses the same layout variant by device type as onCreateView.
            if (AppContext.getInstance().getDeviceInfo().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait))
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.su2_fragment_rowlayout_kitchen_order_item, parent, false);
            else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_rowlayout_kitchen_order_item, parent, false);

            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {

            final OrderItem orderItem = items.get(position);

            // Each box gets a new listener that carries the box's number and the other four boxes,
            // so checking it can clear the rest. These listeners replace the ones left from a
            // recycled row's earlier binding.
            holder.seat1.setOnCheckedChangeListener(new ItemCheckListener(orderItem, 1, holder.seat1, holder.seat2, holder.seat3, holder.seat4, holder.seat5));
            holder.seat2.setOnCheckedChangeListener(new ItemCheckListener(orderItem, 2, holder.seat2, holder.seat1, holder.seat3, holder.seat4, holder.seat5));
            holder.seat3.setOnCheckedChangeListener(new ItemCheckListener(orderItem, 3, holder.seat3, holder.seat1, holder.seat2, holder.seat4, holder.seat5));
            holder.seat4.setOnCheckedChangeListener(new ItemCheckListener(orderItem, 4, holder.seat4, holder.seat1, holder.seat2, holder.seat3, holder.seat5));
            holder.seat5.setOnCheckedChangeListener(new ItemCheckListener(orderItem, 5, holder.seat5, holder.seat1, holder.seat2, holder.seat3, holder.seat4));

            holder.nameView.setText(orderItem.getName());
            if (orderItem.isPackItem())
                holder.nameView.setTextColor(Color.DKGRAY);

            // The listeners are attached above, so setting a box here also runs its listener. That
            // listener unchecks the others and writes the same number back through setSeat. In the
            // default case, any box that was checked on a recycled row is unchecked, and its
            // listener writes 999.
            switch(orderItem.getSeat()) {
                case 1: holder.seat1.setChecked(true); break;
                case 2: holder.seat2.setChecked(true); break;
                case 3: holder.seat3.setChecked(true); break;
                case 4: holder.seat4.setChecked(true); break;
                case 5: holder.seat5.setChecked(true); break;
                default:
                    holder.seat1.setChecked(false);
                    holder.seat2.setChecked(false);
                    holder.seat3.setChecked(false);
                    holder.seat4.setChecked(false);
                    holder.seat5.setChecked(false);
            }
        }
    }

    /**
     * Handles check changes on one box of a row and keeps the row's boxes exclusive.
     */
    private class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {

        private final OrderItem orderItem;
        private final CheckBox checkBox;
        private final CheckBox[] otherCheckBoxes;
        private final int seatNumber;

        ItemCheckListener(OrderItem orderItem, int seatNumber, CheckBox current, CheckBox ... others) {
            checkBox = current;
            otherCheckBoxes = others;
            this.orderItem = orderItem;
            this.seatNumber =seatNumber;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Callbacks started by the unchecks below end here.
            if (updating)
                return;
            updating = true;
            try {
                // Example: box 2 is checked and the user taps box 4. The listener for box 4 sets
                // updating and unchecks 1, 2, 3 and 5; the listener for box 2 returns early; then
                // 4 is stored. Tapping the checked box 4 again unchecks it and stores 999.
                if (isChecked) {
                    for (CheckBox cb : otherCheckBoxes)
                        cb.setChecked(false);
                    orderItem.setSeat(seatNumber);
                }
                else
                    orderItem.setSeat(999);
            }
            finally {
                // This runs in finally so that an exception from setSeat cannot leave updating
                // set, which would stop every box from responding.
                updating = false;
            }
        }
    }
}
