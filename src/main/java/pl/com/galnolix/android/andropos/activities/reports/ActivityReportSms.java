/*
 * Shows SMS documents from the database in a list filtered by date range, active flag and print
 * status, and lets the operator open or add a message in SmsDialog. onCreate wires the checkboxes
 * and ends with applyFilters, which reads a cursor on a worker thread and hands it to
 * SmsListAdapter on the UI thread. Every status checkbox change, and refresh, repeats that path
 * with filters rebuilt by getSelectedFilters. The adapter maps PrinterStatus 0, 1 and 2 to
 * not-sent, sent and received labels and strikes through rows whose IsActive is not 1.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.FragmentManager;

import datetime.DateException;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.exec.SqlHelper;
import app.filter.CommonFilter;
import app.filter.DocumentFilter2;
import app.filter.Filter;
import app.receipt.SmsReceipt;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.ResourceProvider;
import app.catalog.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.SmsDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import ui.progress.ProgressDialogReporter;

/**
 * Raport wiadomości SMS.
 */
public class ActivityReportSms extends AbstractDateRangeReportActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
    private SmsListAdapter adapter = null;
    /**
     * Status filter boxes; the active/inactive pair lives in the inherited firstCheckBox and
     * secondCheckBox.
     */
    private CheckBox sentYesBox = null;
    private CheckBox sentNoBox = null;
    private CheckBox receivedBox = null;
    
	/**
	 * Static so that other screens can open the new-message editor without this list. The new
	 * SmsReceipt takes the POS id as its receipt type, the current operator's id, and the counter
	 * and number that describeDocument gives for dtSms; with no operator logged in it throws, and
	 * that exception, like any other here, ends in an error dialog on the host activity.
	 */
	public static void showAddSmsDialog(ResourceProvider resProv, FragmentManager supportFragmentManager, Activity hostActivity) {
		try {
			TAppAndroPos application = TAppAndroPos.getInstance();

			final int receiptType = application.getPos().getId();
			//id operatora
			Operator operator = application.getCurrentOperator();
			if (operator == null) throw new Exception(hostActivity.getString(R.string.activity_repsms_noOperator));
			final int operatorId = operator.getOperatorId();
			//stwórz ramkę wiadomości SMS
			TAppAndroPos.DocInfo docInfo = application.describeDocument(PosDatabase.DocumentType.dtSms, 0);
			SmsReceipt smsReceipt = new SmsReceipt(receiptType, operatorId, 0, docInfo.counter, docInfo.docNo);
			//okienko edycji wiadomości SMS
			SmsDialog dialog = new SmsDialog();
			dialog.setData(smsReceipt, TAppAndroPos.getInstance().getDatabase2(), 
					resProv);
			dialog.show(supportFragmentManager, "");
		} catch (Exception e) {
			AppContext.getAlertService().showException(hostActivity, hostActivity.getString(R.string.alertUi_error), e.getMessage(), e);
		}
	}
	
	/**
	 * Listener odświeżający listę po zmianie filtra statusu.
	 */
	protected class RefreshOnCheckListener implements CompoundButton.OnCheckedChangeListener {

		/**
		 * Status boxes only rebuild the filters and reload; they do not change the other boxes.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			applyFilters(getSelectedFilters());
		}

	}
	
	/**
	 * Adapter listy wiadomości SMS.
	 */
	private class SmsListAdapter extends ResourceCursorAdapter {

		/**
		 * Klasa pozwala uniknąć ciągłego wyszukiwania w drzewie komponentów 
		 * każdego wiersza listy.
		 */
		private class SmsRowHolder {

			private TextView idView;
			private TextView dateView;
			private TextView timeView;
			private TextView textView;
			private TextView statusLandscapeView;
			private TextView statusPortraitView;
		}
		
		private SmsListAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
			super(context, layout, c, autoRequery);
		}

		@Override
		public int getViewTypeCount() {
				// With a single view type every row is built from rowlayout_report_sms_line.
				return 1;	//wszystkie wiersze wygenerujemy dla jednego layoutu
		}

		/**
		 * Odpowiada za stylizowanie tekstu obiektu widoku.  
		 * Tekst będzie przekreślony, ze stylem R.style.tab1_txtapperance_cancelled_med.
		 */
		private void applyCancelledStyle(TextView tv, boolean cancelled) {
			// Only ever adds the cancelled style and never removes it, which is why getView below
			// never reuses a row.
			if (tv != null && cancelled) {
				tv.setTextAppearance(ActivityReportSms.this, 
						R.style.tab1_txtapperance_cancelled_med);
				int flags = tv.getPaintFlags();
				tv.setPaintFlags(flags | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.rowlayout_report_sms_line, parent, false);
			SmsRowHolder holder = new SmsRowHolder();
			holder.idView = (TextView)itemView.findViewById(R.id.row_sml_tvId);
			holder.dateView = (TextView)itemView.findViewById(R.id.row_sml_tvDate);
			holder.timeView = (TextView)itemView.findViewById(R.id.row_sml_tvTime);
			holder.textView = (TextView)itemView.findViewById(R.id.row_sml_tvText);
			holder.statusLandscapeView = (TextView)itemView.findViewById(R.id.row_sml_tvSentLandscape);
			holder.statusPortraitView = (TextView)itemView.findViewById(R.id.row_sml_tvSentPortrait);
			// The holder is stored under a dedicated tag id so bindView can fetch the six views
			// without searching the row on each bind.
			itemView.setTag(R.id.TAG_REP_SMSLIST_HOLDER, holder);
			return itemView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Passing null instead of convertView forces newView for every row, so a
			// strike-through left on a cancelled row cannot carry over to an active row that would
			// reuse its view.
			View view = super.getView(position, null, parent);	//zawsze generuj nowy wiersz
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			SmsRowHolder holder = (SmsRowHolder)view.getTag(R.id.TAG_REP_SMSLIST_HOLDER);
			//numer wewnętrzny 
			if (holder.idView != null) {
				// Every view is null-checked, so a row layout without one of these ids simply
				// skips that column.
				holder.idView.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("ReceiptId"))));
			}
			//treść wiadomości
			if (holder.textView != null) {
				holder.textView.setText(cursor.getString(cursor.getColumnIndex("Description")));
			}
			//data i czas wystawienia
			String capturedDate = "-";
			String capturedTime = "-";
			try {
				capturedDate = SqlHelper.parseDateTime(
						cursor.getString(cursor.getColumnIndex("OperationDate"))).
							format("yyyy-MM-dd");
				capturedTime = SqlHelper.parseDateTime(
						cursor.getString(cursor.getColumnIndex("OperationDate"))).
							format("HH:mm:ss");
			} catch (DateException e) {
				;
			}
			if (holder.dateView != null) {
				holder.dateView.setText(capturedDate);
			}
			if (holder.timeView != null) {
				holder.timeView.setText(capturedTime);
			}
			//status wydruku
			int printerStatus = cursor.getInt(cursor.getColumnIndex("PrinterStatus"));
			// Any code outside 0 to 2 shows "???" in the landscape label and "?" in the portrait
			// one, both in white.
			switch (printerStatus) {
				case 0:		//niewysłana
							if (holder.statusLandscapeView != null) {
								holder.statusLandscapeView.setText(R.string.activity_repsms_statusNotSentLandscape);
								holder.statusLandscapeView.setTextColor(getResources().getColor(R.color.col_red));
							}
							if (holder.statusPortraitView != null) {
								holder.statusPortraitView.setText(R.string.activity_repsms_statusNotSentPortrait);
								holder.statusPortraitView.setTextColor(getResources().getColor(R.color.col_red));
							}
							break;
				case 1:		//wysłana
							if (holder.statusLandscapeView != null) {
								holder.statusLandscapeView.setText(R.string.activity_repsms_statusSentLandscape);
								holder.statusLandscapeView.setTextColor(getResources().getColor(R.color.col_green));
							}
							if (holder.statusPortraitView != null) {
								holder.statusPortraitView.setText(R.string.activity_repsms_statusSentPortrait);
								holder.statusPortraitView.setTextColor(getResources().getColor(R.color.col_green));
							}
							break;
				case 2:		//odebrana
							if (holder.statusLandscapeView != null) {
								holder.statusLandscapeView.setText(R.string.activity_repsms_statusReceived);
								holder.statusLandscapeView.setTextColor(getResources().getColor(R.color.col_yellow));
							}
							if (holder.statusPortraitView != null) {
								holder.statusPortraitView.setText(R.string.activity_repsms_statusReceived);
								holder.statusPortraitView.setTextColor(getResources().getColor(R.color.col_yellow));
							}
							break;
				default:	//inny status
							if (holder.statusLandscapeView != null) {
								holder.statusLandscapeView.setText("???");
								holder.statusLandscapeView.setTextColor(getResources().getColor(android.R.color.white));	
							}
							if (holder.statusPortraitView != null) {
								holder.statusPortraitView.setText("?");
								holder.statusPortraitView.setTextColor(getResources().getColor(android.R.color.white));	
							}
			}
			//aktywność wpisu
			boolean active = (cursor.getInt(cursor.getColumnIndex("IsActive")) == 1)? true: false;
			applyCancelledStyle(holder.idView, !active);
			applyCancelledStyle(holder.textView, !active);
			applyCancelledStyle(holder.dateView, !active);
			applyCancelledStyle(holder.timeView, !active);
			applyCancelledStyle(holder.statusLandscapeView, !active);
		}
		
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_report_sms;
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = (ListView) findViewById(R.id.acty_rl_lvItems); 
		// Created with no cursor and without auto-requery; rows appear only after applyFilters
		// swaps a cursor in.
		adapter = new SmsListAdapter(this, 
				R.layout.rowlayout_report_sms_line, 
				null, false
		);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		//widok pustej listy
		listView.setEmptyView(findViewById(android.R.id.empty));
		//checkboxy filtrów
		firstCheckBox = (CheckBox) findViewById(R.id.acty_rl_cbActiveYes);
		secondCheckBox = (CheckBox) findViewById(R.id.acty_rl_cbActiveNo);
		sentYesBox = (CheckBox) findViewById(R.id.acty_rl_cbSentYes);
		sentNoBox = (CheckBox) findViewById(R.id.acty_rl_cbSentNo);
		receivedBox = (CheckBox) findViewById(R.id.acty_rl_cbRecvd);
		//domyślnie aktywne wiadomości o każdym statusie
		firstCheckBox.setChecked(true);
		secondCheckBox.setChecked(false);
		sentYesBox.setChecked(true);
		sentNoBox.setChecked(true);
		receivedBox.setChecked(true);
		//listener filtra aktywności
		MutualCheckBoxListener mutualChecker = new MutualCheckBoxListener();
		// The active/inactive pair gets the inherited MutualCheckBoxListener, not
		// RefreshOnCheckListener, so any reload on those boxes depends on that class.
		firstCheckBox.setOnCheckedChangeListener(mutualChecker);
		secondCheckBox.setOnCheckedChangeListener(mutualChecker);
		//listener (zwykły) do odświeżania
		RefreshOnCheckListener listener = new RefreshOnCheckListener();
		sentYesBox.setOnCheckedChangeListener(listener);
		sentNoBox.setOnCheckedChangeListener(listener);		
		receivedBox.setOnCheckedChangeListener(listener);
		//załaduj listę
		applyFilters(getSelectedFilters());
    }
	
	@Override
	protected void applyFilters(final Filter... filters) {
		//postęp ładowania
		final DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
		progressDialog.setTitle(R.string.app_progress_defaultMessage);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Shown through showDelayed and closed via the reporter once loading ends on either path
		// below.
		progressDialog.showDelayed(this);
		final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, this);
		
		final Thread dataLoadingThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					reporter.setStageDescription(getString(R.string.activity_rep_progressReadDb));
					//czytaj dane
					final Cursor cursor = TAppAndroPos.getInstance().getDatabase2().openCursor(filters);
					//wczytaj pozycje
					reporter.setStageDescription(getString(R.string.activity_rep_progressLoadingList));
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								// changeCursor also closes the cursor it replaces, so repeated
								// reloads do not leave old cursors open.
								adapter.changeCursor(cursor);
								//przewiń listę na sam dół
								int selectedRow = adapter.getCount();
								if (selectedRow > 0) {
									listView.setSelection(selectedRow-1);
								}
								afterListLoaded();
							} catch (Throwable e) {
								AppContext.getAlertService().showError(
										ActivityReportSms.this, 
										R.string.activity_rep_errorDbRead, e);
								AppContext.getLogger().log(Level.SEVERE, 
										"Błąd w ActivityReportSms.refreshListView(IFilter...)[1]", e);
							} finally {
								// Released in finally so the progress dialog goes away even if
								// binding fails; the outer catch releases it only when the failure
								// happens before this runnable is posted.
								reporter.release();
							}
						}
					});
				} catch (Throwable e) {
					AppContext.getAlertService().showError(ActivityReportSms.this, R.string.activity_rep_errorDbRead, e);
					AppContext.getLogger().log(Level.SEVERE, "Błąd w ActivityReportSms.refreshListView(IFilter...)[2]", e);
					reporter.release();
				}
			}
		});
		dataLoadingThread.start();
	}

	/**
	 * Empty hook called after each successful list load.
	 */
	private void afterListLoaded() {
		;
	}
	
	@Override
	public void refresh() {
		// Re-reads with the current checkbox and date state, the same path as the initial load.
		applyFilters(getSelectedFilters());
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View listItemView, 
			int position, long idDummyArgument) {
		try {
			Object item = adapterView.getItemAtPosition(position);
			// For a cursor adapter the item is the cursor moved to the clicked row, so ReceiptId
			// is read from that row before the full receipt is loaded.
			if (item instanceof Cursor) {
				//załaduj cały dokument z bazy
				PosDatabase database = TAppAndroPos.getInstance().getDatabase2();
				Cursor itemCursor = (Cursor)item;
				SmsReceipt receiptDetails = database.loadSmsReceipt(itemCursor.getInt(itemCursor.getColumnIndex("ReceiptId")));
				//okienko ze szczegółowym widokiem wiadomości SMS
				SmsDialog receiptDialog = new SmsDialog();
				receiptDialog.setData(receiptDetails, database, this);
				receiptDialog.show(getSupportFragmentManager(), "");
			}
		} catch (DatabaseException e) {
			AppContext.getAlertService().showError(ActivityReportSms.this, R.string.app_err_DatabaseError, e);
		}
	}

	@Override
	public ResourceProvider.ResourceType getType() {
		// Reports no specific resource type.
		return ResourceProvider.ResourceType.rt00_undefined;
	}
	
	@Override
	protected Filter[] getSelectedFilters() {
		List<Filter> filters  = new ArrayList<>();
		//przedział czasowy
		filters.add(CommonFilter.ofOperationPeriod(buildDateRange()));
		//aktywność wpisów
		filters.add(CommonFilter.ofActive(firstCheckBox.isChecked(), secondCheckBox.isChecked()));
		//filtr dla statusu wiadomości
		List<Integer> found = new ArrayList<Integer>();
		// Status codes are collected in the order 1, 0, 2; e.g. with sent and received checked the
		// array is [1, 2]. With all three unchecked an empty array is passed on.
		if (sentYesBox.isChecked()) {
			found.add(1);	//wysłana
		}
		if (sentNoBox.isChecked()) {
			found.add(0);	//niewysłana
		}
		if (receivedBox.isChecked()) {
			found.add(2);	//odebrana
		}
		int[] filterArray = new int[found.size()];
		for (int count = 0; count < filterArray.length; count++) {
			filterArray[count] = found.get(count).intValue();
		}
		filters.add(DocumentFilter2.ofPrinterStatusIn(filterArray));
		return filters.toArray(new Filter[filters.size()]);
	}
		
	public void onBtnAddSMS(View v) {
		// This activity serves both as the resource provider and as the host.
		ActivityReportSms.showAddSmsDialog(this, getSupportFragmentManager(), this);
	}

	public void onBtnCancel(View v) {
		onBackPressed();
	}

}
