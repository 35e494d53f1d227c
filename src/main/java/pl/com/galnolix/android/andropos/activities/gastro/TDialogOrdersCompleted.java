/*
 * Shows a grid of completed orders and lets the operator mark which ones to pass back to the
 * caller. Each order is wrapped in a CompletedOrderEntry whose selected flag is the only selection
 * state. Clicks toggle that flag, and OrderAdapter paints it as the tile background. Orders of
 * another operator need a yes/no confirmation, asked on a worker thread, before they can be
 * selected. On confirm, applyWindowFlags hands the callback the order numbers of the selected
 * entries.
 */
package pl.com.galnolix.android.andropos.activities.gastro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.DialogManager;
import app.catalog.Operator;
import app.util.ResultCallback;
import pl.com.galnolix.orders.CompletedOrder;

/**
 * Dialog wyboru zrealizowanych zamówień.
 */
public class TDialogOrdersCompleted extends TDialogMem_Base {

    /**
     * May be null, and then confirming just closes the dialog.
     */
    private final ResultCallback callback;
    /**
     * Shared with OrderAdapter, so toggling an entry and calling notifyDataSetChanged is enough to
     * repaint its tile.
     */
    private final ArrayList<CompletedOrderEntry> orderEntries;

    public TDialogOrdersCompleted(ResultCallback callback, List<CompletedOrder> completedOrders) {
        this.callback = callback;
        orderEntries = createEntries(completedOrders);
    }

    /**
     * Wraps each order in an unselected entry and keeps the input order; an empty list gives an
     * empty grid, where the empty-state view is shown.
     */
    private ArrayList<CompletedOrderEntry> createEntries(List<CompletedOrder> completedOrders) {
        ArrayList<CompletedOrderEntry> entries = new ArrayList<>();
        for (CompletedOrder order : completedOrders) {
            CompletedOrderEntry entry = new CompletedOrderEntry(order);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Collects the order numbers of selected entries in grid order. For example, entries A, B and
     * C with A and C selected give the numbers of A and C, in that order.
     */
    private ArrayList<String> showBlurredBackground() {
        ArrayList<String> orderIDs = new ArrayList<>();
        for (CompletedOrderEntry entry : this.orderEntries) {
            if (entry.selected) {
                orderIDs.add(entry.order.getOrderNo());
            }
        }
        return orderIDs;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Context context = Objects.requireNonNull(getContext(), "TDialogOrdersCOmpleted.onCreateDialog(): metoda getContext() zwróciła null!");
        OrderAdapter adapter = new OrderAdapter(context, orderEntries);
        GridView grid = dialog.findViewById(R.id.dialog_orderscompleted_grid);
        grid.setAdapter(adapter);
        grid.setEmptyView(dialog.findViewById(R.id.dialog_orderscompleted_tvEmpty));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Own orders simply toggle. Another operator's unselected order is selected only
                // after a confirmation. Another operator's selected order falls through with
                // yetSelected false, so it is deselected without asking.
                CompletedOrderEntry entry = (CompletedOrderEntry) parent.getItemAtPosition(position);
                boolean yetSelected = false;
                // Obsługa zaznaczenia jako sprzedane
                Operator settings = TAppAndroPos.getInstance().getOperator();
                if (entry.order.getOperatorName().equals(settings.getName())) {
                    yetSelected = !entry.selected;
                } else if (!entry.selected) {
                    // Zamówienie nie pochodzi od bieżącego operatora, nie można go domyślnie zaznaczyć jako sprzedane
                    // Czy operator ma ochotę wykonać to świadomie?
                    new Thread(() -> confirmAndSelect(entry, adapter)).start();
                    // I kończymy działanie metody. Akcja potoczy się w osobnym wątku
                    return;
                }
                // Ustaw nowy stan zaznaczenia
                entry.setSelected(yetSelected);
                // Odśwież out
                adapter.notifyDataSetChanged();
            }

            // Runs on the worker thread because askYesNo waits for the answer. The state change is
            // posted to the UI thread because it refreshes the adapter.
            private void confirmAndSelect(CompletedOrderEntry entry, OrderAdapter adapter) {
                DialogManager.DialogAnswer answer = askShouldSelect();
                if (answer == DialogManager.DialogAnswer.YES) {
                    TDialogOrdersCompleted.this.getActivity().runOnUiThread(() -> markSelected(entry, adapter));
                }
            }

            private static void markSelected(CompletedOrderEntry entry, OrderAdapter adapter) {
                entry.setSelected(true);
                adapter.notifyDataSetChanged();
            }

            DialogManager.DialogAnswer askShouldSelect() {
                return AppServices.getDialogManager().askYesNo(
                        getActivity(),
                        R.string.dialog_orderscompleted_shouldSelect_title,
                        R.string.dialog_orderscompleted_shouldSelect_message,
                        false);
            }
        });

        return dialog;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_orderscompleted;
    }

    @Override
    protected String registerKeyboardListener() {
        return getString(R.string.dialog_orderscompleted_title);
    }

    @Override
    protected void applyWindowFlags() {
        // The dialog closes whether or not a callback was given.
        if (callback != null) {
            callback.onResult(showBlurredBackground());
        }
        dismiss();
    }

    ////////////////////////////////////////////////////////////////////////////

    private static class OrderAdapter extends ArrayAdapter<CompletedOrderEntry> {
        /**
         * The current operator is read once, when the adapter is created, and compared by name for
         * every tile.
         */
        Operator settings = TAppAndroPos.getInstance().getOperator();

        OrderAdapter(Context context, List<CompletedOrderEntry> orderEntries) {
            super(context, R.layout.lt_ordercompleted_single_k17, orderEntries);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled tile when one is passed in; otherwise it inflates a new one.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.lt_ordercompleted_single_k17, null);
            }
            CompletedOrderEntry entry = getItem(position);

            TextView orderID = view.findViewById(R.id.lt_ordercompleted_single_tvOrderNo);
            TextView cashNo = view.findViewById(R.id.lt_ordercompleted_single_tvOperator);

            orderID.setText(entry.order.getOrderNo());
            // The operator name is shown only on tiles of other operators' orders.
            if (!settings.getName().equals(entry.order.getOperatorName())) {
                cashNo.setText(entry.order.getOperatorName());
                cashNo.setVisibility(View.VISIBLE);
            } else {
                // Zamówienie bieżącego operatora, nie wyświetlaj napisu
                cashNo.setVisibility(View.GONE);
            }

            // Tło paragonu uzależnione od jego zaznaczenia.
            int bgColor = entry.selected ? R.color.k17_colsel_orange : R.color.k17_colsel_darkgray;
            view.setBackgroundResource(bgColor);

            return view;
        }
    }

    private static class CompletedOrderEntry {
        private final CompletedOrder order;
        private boolean selected = false;

        CompletedOrderEntry(CompletedOrder order) {
            this.order = order;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
