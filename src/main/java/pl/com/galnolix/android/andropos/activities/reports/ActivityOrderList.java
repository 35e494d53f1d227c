/*
 * Shows customer orders in a list that the user narrows with status check boxes, an
 * active/inactive pair, an operator spinner, a chosen customer and a date range. Every change to a
 * filter calls buildFilters, which reads the current widget state into a QueryFilter array, and
 * then loadOrders, which queries the database on a worker thread and refills the adapter and
 * footer totals on the UI thread. The fields customerId and lastOperatorPosition hold the filter
 * state that lives outside the widgets. A tap on an order whose status allows it returns the
 * order's ReceiptId to the caller and finishes. A long tap opens a dialog with the order's
 * document number and texts. Cancel and restore actions update single rows in place rather than
 * reloading.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.Customer;
import app.catalog.CustomerList;
import app.catalog.Operator;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;
import decimal.Amounts;
import decimal.Decimal;
import app.receipt3.ParamEntry;
import ui.progress.ProgressDialogReporter;
import app.receipt.ReceiptHeader;
import app.receipt.ReceiptHeaderList;
import fiscal.text.StringUtils;
import androidx.core.content.ContextCompat;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityOrderList extends PrinterStatusActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView listView;
	private int rowLayoutId = 0;
	private OrderListAdapter adapter = null;
	/**
	 * Operators in spinner order but shifted by one, because spinner position 0 is the extra "all
	 * operators" entry; stays null if reading them in onCreate failed.
	 */
	private CustomerList operators = null;
	/**
	 * Last spinner position acted on, so that a selection callback repeating the current position
	 * does not trigger another load.
	 */
	private int lastOperatorPosition = 0;
	/**
	 * Customer filter; 0 means all customers and adds no customer filter.
	 */
	private int customerId = 0;
	private Spinner operatorSpinner = null;
	private CheckBox activeYesCheck = null;
	private CheckBox activeNoCheck = null;
	private CheckBox waitingCheck = null;
	private CheckBox rejectedCheck = null;
	private CheckBox acceptedCheck = null;
	private CheckBox inProgressCheck = null;
	private CheckBox partiallyCompletedCheck = null;
	private CheckBox completedCheck = null;
	private CheckBox preparedCheck = null;
	private CheckBox completedPdfEmailCheck = null;
	private CheckBox unconfirmedCheck = null;
	private TextView posCountView = null;
	private TextView valueView = null;
	private TextView countView = null;
	private Button clearClientButton = null;
	private Button chooseClientButton = null;
	private TextView clientNameView = null;
	private SlidingDrawer drawer = null;
	/**
	 * Read from the launching intent's "CurrentReceiptId" extra, -1 when the extra is absent.
	 */
	private int currentReceiptId = -1;
	/**
	 * When this dialog is attached, onActivityResult hands every result to it before handling the
	 * activity's own request codes.
	 */
	private ReceiptDialog listFragment;

	@Override
	public ResourceProvider.ResourceType getType() {
		return ResourceProvider.ResourceType.rt14_orders;
	}

	@Override
	protected int getLayoutId() {
		// The layout comes from a theme attribute, so each theme can supply its own order list
		// layout.
		return AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_orderlist);
	}

	/**
	 * Keeps at least one of the active/inactive boxes checked: unchecking Yes while No is
	 * unchecked checks No, and the reverse. The listener is removed around that setChecked so the
	 * forced change does not call this method again and start a second load.
	 */
	private class ActiveCheckBoxListener implements CheckBox.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean isActiveYesChecked = activeYesCheck.isChecked();
			boolean isActiveNoChecked = activeNoCheck.isChecked();
			if (!isActiveYesChecked && !isActiveNoChecked) {
				// nie może być, żeby obydwa były false, jeden musi być zaznaczony,
				// poza tym nie ma specjalnie sensu sprawdzać i tak są tylko dwie możliwości
				// Yes / No, albo jedna, albo druga
				if (buttonView == activeYesCheck) {
					activeNoCheck.setOnCheckedChangeListener(null);
					activeNoCheck.setChecked(true);
					activeNoCheck.setOnCheckedChangeListener(this);
				}
				if (buttonView == activeNoCheck) {
					activeYesCheck.setOnCheckedChangeListener(null);
					activeYesCheck.setChecked(true);
					activeYesCheck.setOnCheckedChangeListener(this);
				}
			}
			loadOrders(buildFilters());
		}
	}

	/**
	 * Shared by all status check boxes; any toggle rebuilds the filters and reloads the list.
	 */
	private class FilterRefreshListener implements CheckBox.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			loadOrders(buildFilters());
		}
	}

	@Override
	void handleAction(ReportAction action, int reportId, int receiptPosId) {
		final int receiptId = reportId;
		final int posId = receiptPosId;

		switch (action) {

		case CANCEL:
			adapter.markCancelled(receiptId, posId);
			break;
		case RESTORE:
			adapter.markRestored(receiptId, posId);
			break;
		default:
			return;
		}
		updateFooter();
	}

	@Override
	public void refresh() {
		// Posted to the UI thread so that the widgets are read and the progress dialog is created
		// there, whatever thread calls refresh.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadOrders(buildFilters());
			}
		});
	}

	private QueryFilter[] buildFilters() {
		ArrayList<QueryFilter> filtersList = new ArrayList<QueryFilter>();
		// The document type filter is always present, so only customer orders are listed.
		filtersList.add(QueryFilter.forDocType(PosDatabase.DocumentType.dtOrderFromCustomer));

		ArrayList<Integer> extTypes = new ArrayList<Integer>();
		if (waitingCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os0_Waiting.getValue());
		}
		if (rejectedCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os1_Rejected.getValue());
		}
		if (acceptedCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os2_Accepted.getValue());
		}
		if (inProgressCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os3_InProgress.getValue());
		}
		if (partiallyCompletedCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os4_PartiallyCompleted.getValue());
		}
		if (completedCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os5_Completed.getValue());
		}
		if (preparedCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os6_Prepared.getValue());
		}
		if (completedPdfEmailCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os7_CompletedPDFEmail.getValue());
		}
		if (unconfirmedCheck.isChecked()) {
			extTypes.add(PosDatabase.OrderStatus.os8_Unconfirmed.getValue());
		}
		// Each checked status box adds its status value; with Waiting and Accepted checked the
		// array holds those two values in that order.
		int[] extTypesArr = new int[extTypes.size()];
		for (int i = 0; i < extTypesArr.length; i++) {
			extTypesArr[i] = extTypes.get(i);
		}
		filtersList.add(QueryFilter.forExtTypes(extTypesArr));

		// The date range filter is always added.
		filtersList.add(QueryFilter.forDatePeriod(buildDateRange()));

		int operatorSel = operatorSpinner.getSelectedItemPosition();
		// Position 0 is "all operators" and adds no filter; position 3, for example, maps to
		// operators.get(2).
		if (operatorSel != 0) {
			Operator operator = operators.get(operatorSel - 1);
			filtersList.add(QueryFilter.forOperatorId(operator.getOperatorId()));
		}
		if (customerId != 0) {
			filtersList.add(QueryFilter.forCustomerId(customerId));
		}
		boolean isActiveYesChecked = activeYesCheck.isChecked();
		boolean isActiveNoChecked = activeNoCheck.isChecked();
		// When both boxes are checked no active filter is added, so active and inactive orders
		// both appear; when only one is checked, a filter for just that state is added.
		if (!isActiveYesChecked || !isActiveNoChecked) {
			if (isActiveYesChecked)
				filtersList.add(QueryFilter.forIsActive(true));
			if (isActiveNoChecked) {
				filtersList.add(QueryFilter.forIsActive(false));
			}
		}

		return filtersList.toArray(new QueryFilter[filtersList.size()]);
	}

	/**
	 * The progress dialog is released on every path: in the finally block of the UI runnable after
	 * a successful read, or in the outer catch when the read fails. The list is only touched
	 * inside runOnUiThread, since the adapter belongs to the UI thread.
	 */
	private void loadOrders(final QueryFilter... filters) {
		final DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
		progressDialog.setTitle(R.string.app_progress_defaultMessage);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.showDelayed(this);

		final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ReceiptHeaderList headers;
				try {
					reporter.setStageDescription(getString(R.string.activity_rep_progressReadDb));
					headers = TAppAndroPos.getInstance().getDatabase().getReceiptHeaders(filters);
					reporter.setStageDescription(getString(R.string.activity_rep_progressLoadingList));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								adapter.clear();
								adapter.addAll(headers.getItems());
								adapter.notifyDataSetChanged();
								// Selects the last row so the end of the list is in view after a
								// reload.
								if (adapter.getCount() > 0) listView.setSelection(adapter.getCount() - 1);
								updateFooter();
							} catch (Throwable e) {
								AppContext.getAlertService().showError(ActivityOrderList.this, R.string.activity_rep_errorDbRead, e);
								AppContext.getLogger().log(Level.SEVERE, "B\u0142\u0105d w ActivityOrderList.refreshListView(TBillerReceiptFilter...)[1]", e);
							} finally {
								reporter.release();
							}

						}
					});
				} catch (Throwable e) {
					AppContext.getAlertService().showError(ActivityOrderList.this, R.string.activity_rep_errorDbRead, e);
					AppContext.getLogger().log(Level.SEVERE, "B\u0142\u0105d w ActivityOrderList.refreshListView(TBillerReceiptFilter...)[2]", e);
					reporter.release();
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// przekaż wyniki z dialogu do dialogu
		if (listFragment != null && listFragment.isAdded()) {
			// prosze przekazac do ListFragmentu
			listFragment.onActivityResult(requestCode, resultCode, data);
		}

		// rezultaty z activnosci
		switch (requestCode) {
		case 5009: {
			// A missing or non-numeric "CustomerId" extra parses to -1.
			int customerIdResId = StringUtils.toInt(data.getStringExtra("CustomerId"), -1);
			Customer customer = null;
			try {
				customer = TAppAndroPos.getInstance().getDatabase().loadDocumentHeader(customerIdResId, false);
			} catch (DatabaseException se) {
				AppContext.getAlertService().showError(this, getString(R.string.app_err_DatabaseError), se.getMessage(), se);
			}
			// The name is set first, so when getName() is null the NullPointerException stops the
			// id from being assigned and the filter drops back to all customers. The list reloads
			// even when no customer was loaded.
			if (customer != null) {
				try {
					clientNameView.setText(customer.getName().toString());
					customerId = customer.getId();
				} catch (NullPointerException npe) {
					// obiekt nie ma jeszcze poprawnej nazwy więc ustaw wszystkich
					customerId = 0;
					clientNameView.setText(getString(R.string.activity_rl_allCustomers));
				}
			}
			loadOrders(buildFilters());
			break;
		}
		}
	}

	public void onBtnCancel(View v) {
		onBackPressed();
	}

	public void onCloseSlidingDrawer(View view) {
		if (drawer != null) {
			drawer.animateClose();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolved before the adapter is created, because the adapter's constructor and getView
		// both use rowLayoutId.
		rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_orderlist_line);

		currentReceiptId = getIntent().getIntExtra("CurrentReceiptId", -1);
		listView = (ListView) findViewById(R.id.acty_rl_lvItems);
		adapter = new OrderListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setEmptyView(findViewById(android.R.id.empty));
		clientNameView = (TextView) findViewById(R.id.acty_rl_tvClient);

		// sprobuj nazwe operatora zsynchronizowac z bazy danych
		try {
			// On a database error operators stays null and the spinner offers only the "all
			// operators" entry.
			operators = TAppAndroPos.getInstance().getDatabase().getOperators(false, true, false);
		} catch (DatabaseException de) {
			de.printStackTrace();
		}

		List<String> operatorsNames = new ArrayList<String>();
		operatorsNames.add(getString(R.string.activity_rl_allOperators));
		if (operators != null) {
			for (Operator operator : operators.getItems()) {
				operatorsNames.add(operator.getFullName());
			}
		}

		drawer = (SlidingDrawer) findViewById(R.id.acty_fr_sd);

		ArrayAdapter<String> operatorsAdapter = new ArrayAdapter<String>(this, spinnerRedLayout, operatorsNames);
		operatorSpinner = (Spinner) findViewById(R.id.acty_rl_spOperator);
		operatorsAdapter.setDropDownViewResource(spinnerDropdownLayout);
		operatorSpinner.setAdapter(operatorsAdapter);

		posCountView = (TextView) findViewById(R.id.acty_ol_ftrPosCount);
		valueView = (TextView) findViewById(R.id.acty_ol_ftrValue);
		countView = (TextView) findViewById(R.id.acty_ol_ftrCount);
		activeYesCheck = (CheckBox) findViewById(R.id.acty_rl_cbActiveYes);
		activeNoCheck = (CheckBox) findViewById(R.id.acty_rl_cbActiveNo);
		waitingCheck = (CheckBox) findViewById(R.id.acty_ol_cbSt0_Waiting);
		rejectedCheck = (CheckBox) findViewById(R.id.acty_ol_cbSt1_Rejected);
		acceptedCheck = (CheckBox) findViewById(R.id.acty_ol_cbSt2_Accepted);
		inProgressCheck = (CheckBox) findViewById(R.id.acty_ol_cbSt3_InProgress);
		partiallyCompletedCheck = (CheckBox) findViewById(R.id.acty_ol_cbSt4_PartiallyCompleted);
		completedCheck = (CheckBox) findViewById(R.id.acty_ol_cbSt5_Completed);
		preparedCheck = (CheckBox) findViewById(R.id.acty_ol_cbSt6_Prepared);
		completedPdfEmailCheck= (CheckBox)findViewById(R.id.acty_ol_cbSt7_CompletedPDFEmail);
		unconfirmedCheck = (CheckBox) findViewById(R.id.acty_ol_cbSt8_Unconfirmed);

		// domyślny stan
		activeYesCheck.setChecked(true);
		activeNoCheck.setChecked(false);
		operatorSpinner.setSelection(0);
		waitingCheck.setChecked(true);
		rejectedCheck.setChecked(false);
		acceptedCheck.setChecked(true);
		inProgressCheck.setChecked(true);
		partiallyCompletedCheck.setChecked(false);
		completedCheck.setChecked(false);
		preparedCheck.setChecked(true);
		completedPdfEmailCheck.setChecked(false);
		unconfirmedCheck.setChecked(false);

		// przypisz listenery warunków reportuowania
		CheckBox.OnCheckedChangeListener activeCheckBoxListener = new ActiveCheckBoxListener();
		activeYesCheck.setOnCheckedChangeListener(activeCheckBoxListener);
		activeNoCheck.setOnCheckedChangeListener(activeCheckBoxListener);
		CheckBox.OnCheckedChangeListener filterRefreshListener = new FilterRefreshListener();
		waitingCheck.setOnCheckedChangeListener(filterRefreshListener);
		rejectedCheck.setOnCheckedChangeListener(filterRefreshListener);
		acceptedCheck.setOnCheckedChangeListener(filterRefreshListener);
		inProgressCheck.setOnCheckedChangeListener(filterRefreshListener);
		partiallyCompletedCheck.setOnCheckedChangeListener(filterRefreshListener);
		completedCheck.setOnCheckedChangeListener(filterRefreshListener);
		preparedCheck.setOnCheckedChangeListener(filterRefreshListener);
		completedPdfEmailCheck.setOnCheckedChangeListener(filterRefreshListener);
		unconfirmedCheck.setOnCheckedChangeListener(filterRefreshListener);

		operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The initial selection of position 0 matches lastOperatorPosition and starts no
				// extra load.
				if (position != lastOperatorPosition) loadOrders(buildFilters());
				lastOperatorPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		clearClientButton = (Button) findViewById(R.id.acty_rl_btnClearClientTv);
		clearClientButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customerId = 0;
				clientNameView.setText(getString(R.string.activity_rl_allCustomers));
				loadOrders(buildFilters());
			}
		});
		chooseClientButton = (Button) findViewById(R.id.acty_rl_btnChooseClient);
		chooseClientButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent customersActivity = new Intent(ActivityOrderList.this, ActivityListCustomers.class);
				// Request code 5009 is handled in onActivityResult, which reads the chosen
				// "CustomerId" from the result.
				customersActivity.putExtra("SelectAction", 1);
				ActivityOrderList.this.startActivityForResult(customersActivity, 5009);
			}
		});

		// teraz odczytaj listę zamówień
		loadOrders(buildFilters());
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		ReceiptHeader header = (ReceiptHeader) listView.getItemAtPosition(position);
		int extType = header.getExtType();
		// Only Waiting, Accepted, InProgress and Prepared orders can be taken further; the others
		// show an information message and the activity stays open.
		PosDatabase.OrderStatus status = PosDatabase.OrderStatus.fromValue(extType);
		switch (status) {
		case os0_Waiting:
		case os2_Accepted:
		case os3_InProgress:
		case os6_Prepared:
			Intent intent = new Intent();
			// The receipt id is sent back as a string extra, together with RESULT_OK.
			intent.putExtra("ReceiptId", String.valueOf(header.getReceiptId()));
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			AppContext.getAlertService().showInfo(this, R.string.activity_ol2_cannotRealize);
			break;
		}

	}

	private class OrderListAdapter extends ArrayAdapter<ReceiptHeader> {
		private final Context context;

		/**
		 * Finds the first row matching both receiptId and posId. When inactive orders are shown
		 * the row stays and is marked inactive; otherwise it is removed because it no longer
		 * matches the filter. Nothing changes when no row matches.
		 */
		void markCancelled(int receiptId, int posId) {
			for (int i = 0; i < getCount(); i++) {
				ReceiptHeader item = getItem(i);
				if (item.getReceiptId() == receiptId && item.getPosId() == posId) {

					if (activeNoCheck.isChecked()) {
						item.setActive(false);
						notifyDataSetChanged();
					} else {
						super.remove(item);
					}
					break;
				}
			}
		}

		/**
		 * Mirrors markCancelled: the row is marked active when active orders are shown, and
		 * removed otherwise.
		 */
		void markRestored(int receiptId, int posId) {
			for (int i = 0; i < getCount(); i++) {
				ReceiptHeader item = getItem(i);
				if (item.getReceiptId() == receiptId && item.getPosId() == posId) {

					if (activeYesCheck.isChecked()) {
						item.setActive(true);
						notifyDataSetChanged();
					} else {
						super.remove(item);
					}
					break;
				}
			}
		}

		public OrderListAdapter(Context context) {
			// rowLayoutId must already be resolved here, because it is passed to the ArrayAdapter
			// constructor.
			super(context, rowLayoutId);
			this.context = context;
		}

		/**
		 * Keeps the row's TextViews so a recycled row is bound without calling findViewById again.
		 */
		private class ViewHolder {
			private TextView orderNo;
			private TextView customerName;
			private TextView date;
			private TextView posCount;
			private TextView value;
			private TextView status;
			private TextView randomText1;
			private TextView randomText2;
			private TextView randomText3;
			private TextView randomText4;
		}

		@Override
		public int getViewTypeCount() {
			// A single row layout is used, so all recycled views are interchangeable.
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReceiptHeader receipt = getItem(position);

			final OrderListAdapter.ViewHolder holder;
			// A passed-in view is reused only when its id equals rowLayoutId; otherwise a new row
			// is inflated and its holder is stored under TAG_RECEIPTLISTITEM_HOLDER for later
			// reuse.
			if (convertView == null || convertView.getId() != rowLayoutId) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(rowLayoutId, parent, false);
				holder = new OrderListAdapter.ViewHolder();
				holder.orderNo = (TextView) convertView.findViewById(R.id.row_ol_tvOrderNo);
				holder.customerName = (TextView) convertView.findViewById(R.id.row_ol_tvCustomerName);
				holder.date = (TextView) convertView.findViewById(R.id.row_ol_tvDate1);
				holder.posCount = (TextView) convertView.findViewById(R.id.row_ol_tvPosCount);
				holder.value = (TextView) convertView.findViewById(R.id.row_ol_tvValue);
				holder.status = (TextView) convertView.findViewById(R.id.row_ol_tvStatus);
				holder.randomText1 = (TextView) convertView.findViewById(R.id.row_ol_tvRandomText1);
				holder.randomText2 = (TextView) convertView.findViewById(R.id.row_ol_tvRandomText2);
				holder.randomText3 = (TextView) convertView.findViewById(R.id.row_ol_tvRandomText3);
				holder.randomText4 = (TextView) convertView.findViewById(R.id.row_ol_tvRandomText4);
				convertView.setTag(R.id.TAG_RECEIPTLISTITEM_HOLDER, holder);
			} else {
				holder = (OrderListAdapter.ViewHolder) convertView.getTag(R.id.TAG_RECEIPTLISTITEM_HOLDER);
			}
			holder.orderNo.setText(receipt.getDocNr());
			holder.customerName.setText(receipt.getCustomerName());
			holder.date.setText(receipt.getOperationDate().format(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.DateTimeShort)));
			holder.posCount.setText(String.valueOf(receipt.getPosCount()));
			// Order totals are shown with two decimal places.
			holder.value.setText(receipt.getTotalBrutto().format("0.00"));
			// The four extra texts are cleared and hidden on every bind, so a recycled row never
			// shows another order's values.
			holder.randomText1.setText("");
			holder.randomText1.setVisibility(View.GONE);
			holder.randomText2.setText("");
			holder.randomText2.setVisibility(View.GONE);
			holder.randomText3.setText("");
			holder.randomText3.setVisibility(View.GONE);
			holder.randomText4.setText("");
			holder.randomText4.setVisibility(View.GONE);
			PosDatabase.OrderStatus status = PosDatabase.OrderStatus.fromValue(receipt.getExtType());
			holder.status.setText(status.getDoneStatus());

			// Black remains only for a status the switch does not name.
			int fontColor = R.color.k17_col_black;
			switch (status) {
			case os0_Waiting:
				fontColor = R.color.k17_col_red;
				break;
			case os1_Rejected:
				fontColor = R.color.k17_col_lightgray;
				break;
			case os2_Accepted:
			case os3_InProgress:
			case os4_PartiallyCompleted:
			case os8_Unconfirmed:
				fontColor = R.color.k17_col_orange;
				break;
			case os5_Completed:
			case os6_Prepared:
			case os7_CompletedPDFEmail:
				fontColor = R.color.k17_col_green;
				break;
			}
			holder.status.setTextColor(ContextCompat.getColor(context, fontColor));
			return convertView;
		}

	}

	/**
	 * Recomputed from all rows currently in the adapter. For example, two orders with 3 and 2
	 * positions worth 10.50 and 4.25 show 5 positions, 2 orders and 14.75. An empty list shows 0,
	 * 0 and 0.00.
	 */
	private void updateFooter() {
		Decimal valueTotal = Amounts.ZERO;
		int posCountTotal = 0;
		int count = 0;

		for (int i = 0; i < adapter.getCount(); i++) {
			ReceiptHeader item = adapter.getItem(i);
			posCountTotal += item.getPosCount();
			count++;
			valueTotal = valueTotal.add2(item.getTotalBrutto());
		}

		posCountView.setText(String.valueOf(posCountTotal));
		countView.setText(String.valueOf(count));
		valueView.setText(valueTotal.format("0.00"));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ReceiptHeader order = adapter.getItem(position);
		ArrayList<ParamEntry> positionSubtotals = new ArrayList<ParamEntry>();

		String noDocNr = String.format("%s: %s", getString(R.string.activity_ol_tabDocNoLong), order.getDocNr());
		// The first entry is always the document number; after it come the order's texts 1 to 4,
		// with empty texts skipped.
		positionSubtotals.add(new ParamEntry(noDocNr, ".", -1, 100, 0));

		for (int i = 1; i <= 4; i++) {
			String text = order.getText(i);
			if (!text.isEmpty()) {
				positionSubtotals.add(new ParamEntry(text, ".", -1, 100, 0));
			}
		}
		SubtotalsDialog sd = new SubtotalsDialog(positionSubtotals, getString(R.string.activity_ol2_dialogTitle), 2);
		sd.show(getSupportFragmentManager(), "");
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
}
