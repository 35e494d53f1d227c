package app.dialogs2;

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

import app.catalog.Operator;
import app.ui.AppContext;
import app.util.ResultCallback;
import item.CompletionInfo;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

/**
 * Dialog z listą obsłużonych zamównień.
 * Pozwala zaznaczyć zamówienia.
 */
public class OrdersCompletedDialog extends MemDialogBase
{
    /** wywołany po zatwierdzeniu lub anulacji dialogu. */
    private final ResultCallback callback;
    /** lista zrealizowanych zamówień. */
    private final ArrayList<CompletedOrder> completedOrders;

    /**
     * Konstruktor dialogu zamównień zrealizowanych (gotowych).
     *
     * @param callback
     * @param responses
     */
    public OrdersCompletedDialog(ResultCallback callback, List<CompletionInfo> responses)
    {
        super();

        this.callback = callback;
        this.completedOrders = buildItems(responses);
    }

    /**
     * Przekształca listę obiektów informacji o zamówieniach na listę obiektów
     * reprezentujących te zamówienia w tym dialogu.
     *
     * @param responses Lista obiektów informacji o zamówieniach.
     * @return Lista obiektó zamówien z informacją czy zamówienie jest zaznaczone.
     */
    private ArrayList<CompletedOrder> buildItems(List<CompletionInfo> responses)
    {
        ArrayList<CompletedOrder> result = new ArrayList<>();
        for (CompletionInfo response : responses)
        {
            result.add(new CompletedOrder(response));
        }

        return result;
    }
    
    /**
     * Zwraca listę ID obsłużonych i zaznaczonych zamówień.
     *
     * @return Listę ID obsłużonych i zaznaczonych zamówień.
     */
    private ArrayList<String> getSelectedOrderIds()
    {
        ArrayList<String> list = new ArrayList<>();

        for (CompletedOrder order : completedOrders)
        {
            // The result holds order names taken from getName(), in list order, and it is empty
            // when nothing is selected.
            if (order.selected) list.add(order.order.getName());
        }

        return list;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog rv = super.onCreateDialog(savedInstanceState);

        Context context = getContext();
        Objects.requireNonNull(context,
                "TDialogOrdersCOmpleted.onCreateDialog(): metoda getContext() zwróciła null!");

        CompletedOrderAdapter orderAdapter = new CompletedOrderAdapter(context,
                completedOrders);

        GridView orderGrid = rv.findViewById(R.id.dialog_orderscompleted_grid);
        orderGrid.setAdapter(orderAdapter);
        // The empty view appears in place of the grid when responses was empty.
        orderGrid.setEmptyView(rv.findViewById(R.id.dialog_orderscompleted_tvEmpty));

        // Nasłuchiwanie kliknięcia
        orderGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                CompletedOrder item = (CompletedOrder) parent.getItemAtPosition(position);
                Operator session = TAppAndroPos.getInstance().getOperator();
                boolean shouldSelect = item.selected;
                // The description holds the login name of the operator who handled the order. An
                // empty description counts as belonging to the current operator.
                if ((item.order.getDescription().equals(session.getLoginName())) || (item.order
                        .getDescription().isEmpty()))
                {
                    // Jeżeli zamównienie było realizowane przez bieżącego użytkownika
                    // to pozwól zrobić wszystko (także odznaczyć) bez ostrzegania.
                    shouldSelect = !shouldSelect;
                    item.setSelected(shouldSelect);
                    orderAdapter.notifyDataSetChanged();
                }
                else if (shouldSelect)
                {
                    item.setSelected(false);
                    orderAdapter.notifyDataSetChanged();
                }
                else
                {
                    // Ostrzeż zanim operator zdecyduje się zaznaczyć zamówienie do realizacji.
                    // Operator zdecyduje czy chce podjąć realizację.
                    new Thread(() -> confirmAndSelect(item, orderAdapter)).start();
                }
            }

            /**
             * Wyświetla wiadomość z prośbą o decyzję co zrobić z zamówieniem.
             *
             * @return Odpowiedź operatora.
             */
            private AlertService.DialogResult askShouldSelect()
            {
                return AppContext.getAlertService().askQuestion(
                        OrdersCompletedDialog.this.getActivity(),
                        R.string.dialog_orderscompleted_shouldSelect_title,
                        R.string.dialog_orderscompleted_shouldSelect_message,
                        false);
            }

            /**
             * Ostrzeż zanim operator zdecyduje się zaznaczyć zamówienie do realizacji.
             * Operator zdecyduje czy chce podjąć realizację.
             */
            private void confirmAndSelect(CompletedOrder item, CompletedOrderAdapter orderAdapter)
            {
                AlertService.DialogResult answer = askShouldSelect();

                if (answer == AlertService.DialogResult.YES)
                {
                    // The selection is applied on the UI thread because it changes the adapter,
                    // and only after a YES answer.
                    OrdersCompletedDialog.this.getActivity().runOnUiThread(() -> {
                        selectOrder(item, orderAdapter);
                    });
                }
            }

            /**
             * Zaznacza zamówienie do realizacji.
             */
            private void selectOrder(CompletedOrder item, CompletedOrderAdapter orderAdapter)
            {
                item.setSelected(true);
                orderAdapter.notifyDataSetChanged();
            }
        });

        return rv;
    }

    @Override
    protected int getLayoutId()
    {
        return R.attr.alt_dialog_mem_orderscompleted;
    }

    @Override
    protected String getTitle()
    {
        return getString(R.string.dialog_orderscompleted_title);
    }

    @Override
    protected void onOk()
    {
        // With a null callback the dialog simply closes, and the selection is discarded.
        if (callback != null) callback.onSuccess(getSelectedOrderIds());
        dismiss();
    }

    /**
     * Adapter do modeli zamównień w GridView na dialogu.
     */
    private static class CompletedOrderAdapter extends ArrayAdapter<CompletedOrder>
    {
        /** Bieżący operator. */
        Operator currentUser = TAppAndroPos.getInstance().getOperator();

        /**
         * Konstruktor 
         *
         * @param context
         * @param orders
         */
        CompletedOrderAdapter(Context context, List<CompletedOrder> orders)
        {
            super(context, R.layout.lt_ordercompleted_single_k17,
                    orders);
        }

        /**
         * <pre>
         * Wiersz z ID zamówienia.
         * Pod ID jest nazwa operatora, jeżeli zamówienie realizował inny operator.
         * Tło wiersza zależy od zaznaczenia zamówienia.
         * </pre>
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            View row = convertView;
            if (row == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.lt_ordercompleted_single_k17, null);
            }

            CompletedOrder completedOrder = getItem(position);

            TextView idText = (TextView) row.findViewById(R.id.lt_ordercompleted_single_tvOrderNo);
            TextView operatorText = (TextView) row.findViewById(R.id.lt_ordercompleted_single_tvOperator);

            idText.setText(completedOrder.order.getName());

            // Recycled rows may keep GONE from earlier use, so the operator text visibility is
            // set again on every bind.
            if (!currentUser.getLoginName().equals(completedOrder.order.getDescription()))
            {
                operatorText.setText(completedOrder.order.getDescription());
                operatorText.setVisibility(View.VISIBLE);
            }
            else operatorText.setVisibility(View.GONE);

            int colorActiveRow = R.color.k17_colsel_orange;
            int colorInActiveRow = R.color.k17_colsel_darkgray;

            row.setBackgroundResource(
                    completedOrder.selected ? colorActiveRow : colorInActiveRow);

            return row;
        }
    }

    /**
     * Zawiera informację o zamównieniu oraz bieżący status zaznaczenia.
     */
    private static class CompletedOrder
    {
        /** Informacja o zamównieniu. */
        private final CompletionInfo order;
        /** Czy zamówienie jest zaznaczone. */
        private boolean selected = false;

        /**
         * Konstruktor
         *
         * @param order
         */
        CompletedOrder(CompletionInfo order)
        {
            this.order = order;
        }

        /**
         * Ustawia bieżący stan zaznaczenia zamównienia.
         *
         * @param b
         */
        void setSelected(boolean b)
        {
            this.selected = b;
        }
    }

}
