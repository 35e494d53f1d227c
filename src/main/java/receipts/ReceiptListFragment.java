/*
 * Fragment that shows frozen receipts in a grid. The view is inflated once from a theme attribute,
 * then cached and reused. A background RefreshTask rereads receipt headers from the database and
 * posts them to the UI thread, where showReceipts replaces the adapter contents. Clicks report the
 * receipt id to the IndexCallback. The selection setters only forward to the adapter and do
 * nothing until onCreateView has created it.
 */
package receipts;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.DatabaseException;
import app.dialogs2.IndexCallback;
import app.dialogs2.ReceiptDialogs;
import app.receipt.ReceiptHeader;
import app.receipt.ReceiptHeaderList;
import app.ui.AppContext;

import device2.DeviceTypeDetector.DeviceType;

import fiscal.text.StoppableRunner;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;

/**
 * Wyswietlanie listy zamrożonych paragonów
 *
 */
public class ReceiptListFragment extends Fragment {

	/**
	 * Worker passed to a thread in onCreateView. doWork reads on that thread and hands the result
	 * to the UI thread.
	 */
	private class RefreshTask extends StoppableRunner {

		private RefreshTask() {
			// The task is marked as running as soon as it is constructed, before any thread runs
			// it.
			super(5000);
			setRunning(true);
		}

		private void updateUi(ReceiptHeaderList receipts) {
			showReceipts(receipts.getItems());
		}

		@Override
		protected void doWork() {
			ReceiptHeaderList receipts = loadReceipts();
			// A detached fragment has no activity, so the loaded list is dropped rather than
			// shown.
			if (getActivity() != null) {
				// Adapter changes must happen on the UI thread, which is why the update is posted
				// there.
				getActivity().runOnUiThread(() -> updateUi(receipts));
			}
		}
	}

	private Activity activity;
	private ReceiptAdapter adapter;
	private IndexCallback listener;
	private RefreshTask refreshTask;
	private View view = null;

	public ReceiptListFragment() {
    	// Each fragment instance owns one task, but its thread is started only in onCreateView.
    	refreshTask = new RefreshTask();
    }

    /**
     * Odczytuje z bazy danych listę rachunków.
     *
     * @return lista rachunków; przy błędzie bazy pusta lista
     */
    private ReceiptHeaderList loadReceipts() {
    	try {
    		return ReceiptDialogs.readReceiptHeaders();
    	} catch (DatabaseException e) {
    		AppContext.getLogger().logWithCause(
    			Level.WARNING, "Błąd podczas pobierania listy rachunków z bazy.", e
    		);
    		// On a database error an empty list is returned, so the grid shows its empty view
    		// instead of failing.
    		return new ReceiptHeaderList(Collections.emptyList());
    	}
    }

    private void onItemClick(
    	AdapterView<?> parent, View view, int position, long id
    ) {
    	ReceiptHeader receipt = adapter.getItem(position);
    	// A fragment the system restored has no listener set via newInstance; its clicks are ignored.
    	if (receipt != null && listener != null) {
    		listener.onIndexSelected(receipt.getReceiptId());
    	}
    }

    /**
     * Creates a ReceiptListFragment with the given activity and callback.
     *
     * @param activity activity used to create the adapter
     * @param callback notified with the id of a clicked receipt
     * @return new instance of ReceiptListFragment class
     */
    public static ReceiptListFragment newInstance(
    	Activity activity, IndexCallback callback
    ) {
    	ReceiptListFragment receiptListFragment = new ReceiptListFragment();
    	receiptListFragment.setListener(callback);
    	receiptListFragment.setActivity(activity);
    	return receiptListFragment;
    }

    private void setActivity(Activity activity) {
		this.activity = activity;
	}

	private void setListener(IndexCallback listener) {
    	this.listener = listener;
    }

	/**
	 * Clears the adapter and adds every receipt, replacing old rows. It is called only on the UI
	 * thread.
	 */
	private void showReceipts(List<ReceiptHeader> receipts) {
    	adapter.clear();
    	adapter.addAll(receipts);
    	adapter.notifyDataSetChanged();
    }

    public void stopRefresh() {
    	if (refreshTask != null) {
    		refreshTask.requestStop();
    	}
    }

    public void setSelectedLabel(String label) {
    	// Like the two setters below, this does not redraw by itself; the change shows at the next
    	// showReceipts.
    	if (adapter != null) {
    		adapter.setSelectedLabel(label);
    	}
    }

    public void setSelectedQuantity(int qty) {
    	if (adapter != null) {
    		adapter.setSelectedQuantity(qty);
    	}
    }

    public void setSelectedId(int id) {
    	if (adapter != null) {
    		adapter.setSelectedId(id);
    	}
    }

    /**
     * Reads the database synchronously on the calling thread.
     */
    public void refresh() {
    	if (adapter != null) {
    		ReceiptHeaderList receipts = loadReceipts();
    		showReceipts(receipts.getItems());
    	}
    }

    @Override
    public View onCreateView(
    	LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
    	// Runs only on the first call, so later calls reuse the cached view, adapter and
    	// already-started thread.
    	if (view == null) {
    		TypedValue typedValue = new TypedValue();
    		Resources.Theme theme = container.getContext().getTheme();
    		// The layout resource comes from the theme attribute alt_sale_frozen_receipt, so each
    		// theme can supply its own layout.
    		theme.resolveAttribute(R.attr.alt_sale_frozen_receipt, typedValue, true);
    		int resId =  typedValue.resourceId;
    		view = inflater.inflate(resId, container, false);
    		TextView emptyView = view.findViewById(android.R.id.empty);

    		// The activity set in newInstance; a fragment the system restored takes its host's.
    		if (activity == null) {
    			activity = getActivity();
    		}
    		adapter = new ReceiptAdapter(activity);
    		GridView gridView = (GridView)view.findViewById(R.id.frozen_receipt_grid);
    		gridView.setAdapter(adapter);
    		if (AppContext.getInstance().getDeviceInfo().isK17()) {
    			// K17 devices get a negative right padding on the grid.
    			gridView.setPadding(0, 0, -6, 0);
    		}
    		gridView.setEmptyView(emptyView);
    		gridView.setOnItemClickListener(
    			(parent, view, position, id) ->
    				onItemClick(parent, view, position, id)
    		);
    		view.setTag("sale_frozen_receipt");
    		if (AppContext.getInstance().getDeviceInfo().getDeviceType().isOneOf(DeviceType.SunmiPortrait, DeviceType.K2Pay, DeviceType.Pax)) {
    			((GridView)view.findViewById(R.id.frozen_receipt_grid)).setNestedScrollingEnabled(true);
    		}
    		// Starts the refresh thread once for the fragment, on the first view creation.
    		new Thread(
    			refreshTask, "ReceiptListFragment.TReceiptListRefreshRunnable"
    		).start();
    	}
    	// A cached view may still be attached to an earlier container, and a view can have only
    	// one parent.
    	if (view.getParent() != null && view.getParent() instanceof ViewGroup)
    		((ViewGroup)view.getParent()).removeView(view);
    	return view;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Stops the background task and drops the activity reference when the fragment is
    	// destroyed.
    	refreshTask.requestStop();
    	activity = null;
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Passes false to setRunning, the reverse of the true set in the task's constructor.
    	refreshTask.setRunning(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// Fills the list right away instead of waiting for the first background result.
    	refresh();
    }


}
