/*
 * Shows frozen receipts from the database in a grid and passes the id of a tapped receipt to a
 * ReceiptClickListener. The root view and adapter are created once in a(LayoutInflater, ...) and
 * reused on later calls. The list loads once when the view is ready and then reloads through a
 * background task, which reads on its own thread and applies the result on the UI thread. The task
 * starts paused and refreshes only after L() unpauses it; N() stops it and drops the stored
 * activity.
 */
package pl.com.galnolix.android.andropos.activities.gastro.frozenreceipts;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.c_2;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.gastro.ReceiptClickListener;
import pl.com.galnolix.android.andropos.activities.gastro.ReceiptRepository;
import pl.com.galnolix.android.application.AppServices;
import app.db.DatabaseException;
import pl.com.galnolix.android.database.receipt.FrozenReceipt;
import pl.com.galnolix.android.database.receipt.FrozenReceiptStore;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.common.util.BackgroundTask;

public class FrozenReceiptsPanelFragment extends c_2 {


    private View rootView = null;
    private ReceiptClickListener listener;
    private FrozenReceiptsAdapter adapter;
    /**
     * Built together with the fragment and paused in its constructor; its thread starts only when
     * the view is first created.
     */
    private FrozenReceiptsPanelFragment.ReceiptRefreshTask refreshTask = new ReceiptRefreshTask();

    private Activity activity;

    public static FrozenReceiptsPanelFragment newInstance(final Activity activity, final ReceiptClickListener listener) {
        final FrozenReceiptsPanelFragment fragment = new FrozenReceiptsPanelFragment();
        fragment.setListener(listener);
        fragment.setActivity(activity);
        return fragment;
    }

    /**
     * Does nothing until the view exists, because the adapter is still null. The load runs on the
     * calling thread.
     */
    public void reload() {
        if (adapter != null) {
            final FrozenReceiptStore receipts = loadReceipts();
            setReceipts(receipts.getReceipts());
        }
    }

    private void onReceiptItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FrozenReceipt receipt = adapter.getItem(position);
        // Only the receipt id reaches the listener; a tap is ignored when no listener was supplied
        // or found.
        if (receipt != null && listener != null) {
            listener.onReceiptClick(receipt.getId());
        }
    }

    private class ReceiptRefreshTask extends BackgroundTask {

        ReceiptRefreshTask() {
            super(5000);
            setPaused(true);
        }

        @Override
        protected void refresh() {
            final FrozenReceiptStore receipts = loadReceipts();
            // u() can be null once the fragment is detached; the freshly loaded list is then
            // dropped.
            if(u() != null) {
                u().runOnUiThread(() -> applyReceipts(receipts));
            }
        }

        private void applyReceipts(final FrozenReceiptStore receipts) {
            setReceipts(receipts.getReceipts());
        }
    }

    /**
     * Replaces the adapter's contents wholesale, so it must run on the UI thread.
     */
    private void setReceipts(final List<FrozenReceipt> receipts) {
        adapter.clear();
        adapter.addAll(receipts);
        adapter.notifyDataSetChanged();
    }

    private void setListener(final ReceiptClickListener listener) {
        this.listener = listener;
    }

    private void setActivity(final Activity activity) {
        this.activity = activity;
    }

    private FrozenReceiptStore loadReceipts() {
        try {
            return ReceiptRepository.loadFrozenReceipts();
        } catch (DatabaseException e) {
            AppServices.logger().log(Level.WARNING, "Błąd podczas pobierania listy rachunków z bazy.", e);
            return new FrozenReceiptStore(Collections.emptyList());
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only on the first call; later calls return the same view and adapter.
        if (rootView == null) {

            TypedValue resView = new TypedValue();
            Context applicationContext = container.getContext();
            applicationContext.getTheme().resolveAttribute(R.attr.alt_sale_frozen_receipt,resView,true);
            rootView = inflater.inflate(resView.resourceId, container, false);

            final TextView emptyView = rootView.findViewById(android.R.id.empty);

            // An activity or listener given to newInstance takes precedence; otherwise the host
            // activity is used, and it becomes the listener only if it implements
            // ReceiptClickListener.
            if (activity == null) {
                activity = u();
            }
            if (listener == null && activity instanceof ReceiptClickListener) {
                listener = (ReceiptClickListener) activity;
            }
            adapter = new FrozenReceiptsAdapter(activity);

            final GridView grid = rootView.findViewById(R.id.frozen_receipt_grid);
            grid.setAdapter(adapter);

            if(AppServices.getApp().getDeviceInfo().isCompactDevice()){
                grid.setPadding(0,0,-6,0);
            }

            grid.setEmptyView(emptyView);
            grid.setOnItemClickListener(this::onReceiptItemClick);

            rootView.setTag("sale_frozen_receipt");

            if (AppServices.getApp().getDeviceInfo().getModel().isOneOf(DeviceInfo.DeviceModel.SunmiPortrait,DeviceInfo.DeviceModel.K2Pay,DeviceInfo.DeviceModel.Pax)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((GridView) rootView.findViewById(R.id.frozen_receipt_grid)).setNestedScrollingEnabled(true);
                }
            }

            // Started only on first creation, so each fragment runs at most one refresh thread.
            new Thread(refreshTask, "ReceiptListFragment.TReceiptListRefreshRunnable").start();
        }

        // A View can have only one parent, so the cached view is detached from its previous
        // container before it is returned.
        if (rootView.getParent() != null && rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }



    @Override
    public void a(View view, Bundle savedInstanceState) {
        reload();
    }

    @Override
    public void L() {
        super.L();
        refreshTask.setPaused(false);
    }

    @Override
    public void N() {
        super.N();
        refreshTask.stop();
        this.activity = null;
    }

    public void setFilter(String filter) {
        if (adapter != null) {
            adapter.setFilter(filter);
        }
    }

    public void stopRefresh() {
        if (refreshTask!= null) {
            refreshTask.stop();
        }
    }

    public void selectReceipt(int position) {
        if (adapter != null) {
            adapter.select(position);
        }
    }

    public void removeReceipt(int position) {
        if (adapter != null) {
            adapter.removeAt(position);
        }
    }
}
