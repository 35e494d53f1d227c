package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.CustomerList;
import app.catalog.Operator;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.receipt.Receipt;
import app.receipt.ReceiptHeader;
import app.receipt.ReceiptHeaderList;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import ui.progress.ProgressDialogReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.logging.Level;

public class ActivityFrozenInventoryList
	extends PrinterStatusActivity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	
	// wybór operatora
	private CustomerList operators = null;
	private Spinner operatorSpinner = null;

	// General
	private int rowLayoutId = 0;
	private ListView listView;
	private FrozenInventoryAdapter adapter = null;
	private SlidingDrawer drawer = null;
	private int lastOperatorPosition = 0;
	private boolean
		cancelling = false;
	
	@Override
	public ResourceProvider.ResourceType getType() {
		return(ResourceProvider.ResourceType.rt17_frozenInventories);
	}
	
	@Override
	protected int getLayoutId() {
		return AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_frozeninventorylist);
	}
	
	@Override
	void handleAction(ReportAction action, int id, int count) {
	}
	
	@Override
	public void refresh() {
		
		// Chcemy mieć pewność, że to zostanie wykonane w wątku GUI
		runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					
					refreshList(buildFilters());
				}
			});
	}

	public void onBtnCancel(View view) {
		
		// Cancelling runs on a worker thread because the printer command may block; only
		// the navigation back is posted to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				cancelAndGoBack();
			}
		}).start();
	}
	
	public void onCloseSlidingDrawer(View view) {
		if (drawer != null) {
			drawer.animateClose();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_frozeninventorylist_line);
		
		// Wyciągamy kontener, dodajemy adapter i ustawiamy
		// atrybuty.
		listView = (ListView)findViewById(R.id.acty_rl_lvItems);
		listView.setAdapter(adapter = new FrozenInventoryAdapter(this));
		listView.setOnItemClickListener(this);
		listView.setEmptyView(findViewById(android.R.id.empty));
		
		// Lista operatorów
		operatorSpinner = (Spinner)findViewById(R.id.acty_rl_spOperator);
		operatorSpinner.setOnItemSelectedListener(this);
		
		// Sprawdzamy, czy przekazano ID operatora
		final Intent srcIntent = getIntent();
		final int operatorId = srcIntent.getIntExtra("OperatorFilter", -1);
		
		// Odpalamy proces asynchronicznego ładowania listy
		// operatorów.
		(new OperatorsLoadTask(this)).execute(operatorId);
		
		// Inicjalizacja "szuflady" (SlidingDrawer)
		drawer = (SlidingDrawer)findViewById(R.id.acty_fr_sd);
		
		// Inicjalizacja checkboxów
		firstCheckBox = (CheckBox)findViewById(R.id.acty_rl_cbActiveYes);
		secondCheckBox = (CheckBox)findViewById(R.id.acty_rl_cbActiveNo);
		
		// Domyślnie pierwszy zaznaczony
		firstCheckBox.setChecked(true);
		secondCheckBox.setChecked(false);
		
		// Ustawiamy listenera
		final MutualCheckBoxListener listener = new MutualCheckBoxListener();
		firstCheckBox.setOnCheckedChangeListener(listener);
		secondCheckBox.setOnCheckedChangeListener(listener);
		
		// Na tym etapie możemy odczytać paragony
		refreshList(buildFilters());
	}
	
	////////////////////////////////////////////////////////////////////////////
	// AdapterView.OnItemClickListener
	////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Ustalamy paragon do pokazania.
		final ReceiptHeader head
			= (ReceiptHeader)parent.getItemAtPosition(position);
		
		// Bez statusu wysyłki zwracamy dokument do wywołującego.
		if (head.getInventDocSendStatus() == null) {
			returnReceipt(head);
		}

		// W pozostałych przypadkach pokazujemy detal
		else {
			openReceiptDetail(head);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// AdapterView.OnItemSelectedListener
	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		// Odświeżamy tylko przy zmianie operatora
		if (position != lastOperatorPosition) {
			refreshList(buildFilters());
		}
		
		lastOperatorPosition = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// nic nie rób..
	}

	////////////////////////////////////////////////////////////////////////////
	// Private
	////////////////////////////////////////////////////////////////////////////

	private QueryFilter[] buildFilters() {
		
		// Odpowiednie typy filtrów
		final ArrayList<QueryFilter> filterList = new ArrayList<QueryFilter>();

		// Zawsze jako pierwszy mamy typ dokumentu
		filterList.add(QueryFilter.forDocType(PosDatabase.DocumentType.dtFrozenInventory));
		
		// Pobieramy parametry filtracji
		filterList.add(QueryFilter.forDatePeriod(buildDateRange()));

		// Na początku sprawdzamy wybraną pozycję na liście
		// operatorów.
		final int selectedOperatorPosition = operatorSpinner.getSelectedItemPosition();
		
		// Jeśli operator został wybrany to pobieramy
		// jego ID i budujemy filtr.
		if (selectedOperatorPosition > 0) {
			// Spinner position 0 is the "all operators" entry, so spinner position n maps to
			// operator n-1, e.g. position 3 gives operator index 2.
			final Operator operator = operators.get(selectedOperatorPosition - 1);
			filterList.add(QueryFilter.forOperatorId(operator.getOperatorId()));
		}
		
		// Odczytujemy czy paragony mają być czytane z ograniczeniem na
		// ich aktywność.
		boolean showActive = firstCheckBox.isChecked();
		boolean showCancelled = secondCheckBox.isChecked();
		
		// Gdy oba checkboxy są zaznaczone, nie filtrujemy po aktywności.
		if (showActive && showCancelled) {
		}
		else {

			// Mamy dla kolumny IsActive dodać filtr, że w wyniku
			// żądanie byłe TYLKO paragony aktywne lub anulowane?
			if (showActive) {
				filterList.add(QueryFilter.forIsActive(true));
			}
			if (showCancelled) {
				filterList.add(QueryFilter.forIsActive(false));
			}
		}
		
		// Bez względu czy dodano nic czy coś/coś, zwracamy
		// skonstruowaną listę.
		return(filterList.toArray(new QueryFilter[filterList.size()]));
	}
	
	/**
	 * Wczytuje listę paragonów zgodnie z dostarczonymi filtrami.<br />
	 * <br />
	 * @param filters
	 */
	private void refreshList(final QueryFilter... filters) {
		
		// Konfigurowanie paska postępu
	    final DelayedProgressDialog dlgProgress = new DelayedProgressDialog(this);
	    dlgProgress.setTitle(R.string.app_progress_defaultMessage);
	    dlgProgress.setIndeterminate(true);
	    dlgProgress.setCancelable(false);
	    dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    // The progress dialog is shown only after a delay, so a quick load never flashes it; the
	    // reporter closes it in every path.
	    dlgProgress.showDelayed(this);
	    
	    // Raportowanie wykonywane przez odnośnik do dialogu
	    // progressu - posłuży reporterowi do jego zamknięcia.
		final ProgressDialogReporter progressReporter
			= new ProgressDialogReporter(dlgProgress, this);
		
		// Wszystko co zrobimy asynchronicznie odpalamy w
		// osobnym wątku.
		final Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Odwołanie do listy
				final ReceiptHeaderList list;
				
				try {

					progressReporter.setStageDescription(
							getString(R.string.activity_rep_progressReadDb));
						// The query runs on the worker thread, and the adapter is filled only on
						// the UI thread.
						list = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(filters);
						
						progressReporter.setStageDescription(
								getString(R.string.activity_rep_progressLoadingList));

					// Wszystko co zrobimy w metodzie z dziedziczonego
					// po Activity interfejsu Runnable musi być
					// wykonane w wątku zarządzającym UI.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

							try {
								adapter.clear();
								adapter.addAll(list.getItems());
								adapter.notifyDataSetChanged();
								
								if(adapter.getCount() > 0){
									// The list jumps to the last row, so the final entry of the
									// result is visible after every refresh.
									listView.setSelection(adapter.getCount() - 1);
								}
								
								onListRefreshed();
							}
							catch (Throwable t) {
								AppContext.getAlertService().showExceptionRes(
									ActivityFrozenInventoryList.this,
									R.string.activity_rep_errorDbRead,
									t);
								AppContext.getLogger().log(
									Level.SEVERE,
									"Błąd w ActivityFrozenInventoryList.refreshListView(TBillerReceiptFilter...)[1]",
									t);
								}
							finally { progressReporter.release(); }
						}
					});
				}
				catch (Throwable t) {
					AppContext.getAlertService().showExceptionRes(
						ActivityFrozenInventoryList.this,
						R.string.activity_rep_errorDbRead,
						t);
					AppContext.getLogger().log(
						Level.SEVERE,
						"Błąd w ActivityFrozenInventoryList.refreshListView(TBillerReceiptFilter...)[2]",
						t);
					// This release covers failures before the UI runnable was posted; once it is
					// posted, the runnable's finally releases instead.
					progressReporter.release();
					}
				}
			});
		
		t.start();
	}
	
	/**
	 * Dodatkowa operacja wykonywana po zakończeniu pobierania
	 * listy.
	 */
	private void onListRefreshed() {
	}
	
	/**
	 * Zwraca wybrany paragon do wywołującego ekranu.<br />
	 * <br />
	 * @param header
	 */
	private void returnReceipt(ReceiptHeader header) {
		
		// Przygotowuje intent zwrotny
		final Intent data = new Intent();
		data.putExtra("ReceiptId", String.valueOf(header.getReceiptId()));
		
		// Ustalenie wyniku i zakończenie
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	private void goBack() {

		onBackPressed();
	}
	
	private void cancelAndGoBack() {
		
		// The flag keeps concurrent cancel taps from starting a second refresh, but it is cleared
		// in finally so the next tap can run again.
		if (!cancelling) {
			
			cancelling = true;
			
			try {
				
				if (TAppAndroPos.getInstance().getDeviceProfile().isOperatorCacheEnabled()) {
					// The printer feeds paper before leaving; returning to the previous screen
					// happens either way.
					TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter().feedPaper(4);
				}
			}
			catch (Exception e) {
			}
			finally {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						goBack();
					}
				});
				cancelling = false;
			}
		}
	}
	
	private void openReceiptDetail(final ReceiptHeader header) {
		
		try {
			// Odczytuje detal paragonu
			final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			final Receipt receipt = db.getDocumentAt(header.getReceiptId(), header.getPosId());
			
			receipt.loadGastroSets(db);

			// Wyświetla dialog z detalem
			final ReceiptDialog dlg = new ReceiptDialog(
				null,
				true,
				null);
			
			dlg.setReceipt(receipt);
			dlg.attachActivity(this);
			dlg.show(getSupportFragmentManager(), "");
		}
		catch (Exception e) {
			AppContext.getAlertService().showException(
					this,
					getString(R.string.alertUi_error),
					e.getMessage(),
					e);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// FrozenInventoryAdapter
	////////////////////////////////////////////////////////////////////////////
	
	private class FrozenInventoryAdapter
		extends ArrayAdapter<ReceiptHeader> {
		
		private final Context context;

		public FrozenInventoryAdapter(Context context) {
			super(context, rowLayoutId);
			
			this.context = context;
		}
		
		/**
		 * Dekoruje wskazany widok zgodnie z wymaganiami
		 * przekreślonej czcionki.
		 * @param view Zainteresowany widok.
		 */
		private void strikeThrough(TextView view) {
			
			if (view != null) {
				
				// Ustawiamy "przekreślony" wariant czcionki
				view.setTextAppearance(
					ActivityFrozenInventoryList.this,
					R.style.tab1_txtapperance_cancelled_med);
				
				// Dodatkowo włączamy flagę kreślenia
				view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
		
		/**
		 * Ustawia wskazaną ikonę na odpowiednią grafikę
		 * w zależności od stanu eksportu paragonu.<br />
		 * <br />
		 * @param view Wskazany widok ikony.
		 * @param state Odpowiednie flagi.
		 */
		private void setExportIcon(final ImageView view, final Receipt.ExportState state) {
			
			int resId = 0;
			// A missing status shows the edit icon, which matches the click handler returning such
			// documents to the caller.
			if (state == null) {
				resId = R.drawable.k17_icon_edit_black;
			}
			else if (state.equals(Receipt.ExportState.TO_EXPORT)) {
				resId = R.drawable.k17_icon_synchronization_black;
			}
			else if (state.equals(Receipt.ExportState.EXPORTED)) {
				resId = R.drawable.k17_icon_checkbox_b_black;
			}
			
			// Any other state leaves whatever icon the recycled view already had.
			if (resId > 0)
				view.setImageResource(resId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Metoda wywoływana w celu wygenerowania widoku a dokładniej
			// wiersza w liście.
			ViewHolder holder = null;
			
			// Nowy wiersz tworzymy, gdy nie ma widoku do ponownego użycia.
			if (convertView == null || convertView.getId() != rowLayoutId) {
				
				final LayoutInflater inflater = (LayoutInflater)context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// Inflacja zadanego layoutu do wiersza
				convertView = inflater.inflate(
					rowLayoutId,
					parent,
					false);
				
				// Tworzymy nowy holder i inicjalizujemy go
				// przyporządkowując odpowiednie elementy.
				holder = new ViewHolder();
				
				holder.rcptNoView
					= (TextView)convertView.findViewById(R.id.row_fil_tvRcptNo);
				holder.rcptDateView
					= (TextView)convertView.findViewById(R.id.row_fil_tvRcptDate);
				holder.rcptValueView
					= (TextView)convertView.findViewById(R.id.row_fil_tvRcptValue);
				holder.posCountView
					= (TextView)convertView.findViewById(R.id.row_fil_tvRcptPosCount);
				holder.exportView
					= (ImageView)convertView.findViewById(R.id.row_fil_ivExport);
				
				// Ustawiamy ten holder dla widoku
				convertView.setTag(R.id.TAG_FROZENINVENTORYLISTITEM_HOLDER, holder);
			}
			else {
				
				// Pobieramy holder z widoku...
				holder = (ViewHolder)convertView.getTag(R.id.TAG_FROZENINVENTORYLISTITEM_HOLDER);
			}
			
			// Element listy
			final ReceiptHeader item = getItem(position);
			
			// Wypełniamy wiersz przekazanymi danymi...
			if (holder.rcptNoView != null) {
				holder.rcptNoView.setText(item.getDocNr());
			}
			
			if (holder.rcptDateView != null) {
				holder.rcptDateView.setText(
					item.getOperationDate()
					.format(
						TAppAndroPos
						.getInstance()
						.getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
			}

			// Wartość paragonu
			if (holder.rcptValueView != null)
				holder.rcptValueView.setText(item.getTotalBrutto().format("0.00"));

			// Ilość pozycji
			if (holder.posCountView != null)
				holder.posCountView.setText(String.valueOf(item.getPosCount()));

			// Status eksportu
			if (holder.exportView != null) {
				setExportIcon(holder.exportView, item.getInventDocSendStatus());
			}

			// W zależności czy paragon aktywny...
			if (!item.isActive()) {
				
				strikeThrough(holder.rcptNoView);
				strikeThrough(holder.rcptDateView);
				strikeThrough(holder.rcptValueView);
				strikeThrough(holder.posCountView);
			}
			
			return(convertView);
		}
		
		////////////////////////////////////////////////////////////////////////
		// View Holder dla pozycji listy
		////////////////////////////////////////////////////////////////////////
		
		private class ViewHolder {
			
			private TextView rcptNoView;
			private TextView rcptDateView;
			private TextView rcptValueView;
			private TextView posCountView;
			private ImageView exportView;
		}

		// Istnieje tylko jeden rodzaj widoku
		@Override
		public int getViewTypeCount() {
			return(1);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Task operatorów
	////////////////////////////////////////////////////////////////////////////
	
	// Odczytuje listę użytkowników z PosDatabase.
	private static class OperatorsLoadTask
		extends AsyncTask<Integer, Void, ArrayList<CharSequence>> {
		
		private final WeakReference<ActivityFrozenInventoryList> activityRef;
		private int selectedOperatorId = -1;
		
		/**
		 * Konstruktor tworzy obiekt zadania i usatwia słabą
		 * referencję na przekazaną instancję aktywności.
		 * @param activity Aktywnosć wywołująca zadanie.
		 */
		OperatorsLoadTask(ActivityFrozenInventoryList activity) {
			
			this.activityRef = new WeakReference<ActivityFrozenInventoryList>(activity);
		}
		
		@Override
		protected ArrayList<CharSequence> doInBackground(final Integer ... params) {
			
			// Only a weak reference is held so the task does not keep a finished activity alive;
			// the code assumes the activity still exists when it runs.
			final ActivityFrozenInventoryList activity = activityRef.get();
			
			// On a database error operators stays null, and the spinner then offers only the "all
			// operators" entry.
			try {
				// Odczytujemy operatorów
				activity.operators = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false);
			}
			catch (DatabaseException e) {
				AppContext.getLogger().log(
					Level.SEVERE,
					"Błąd podczas ładowania operatorów",
					e);
			}
			
			final ArrayList<CharSequence> operatorsList = new ArrayList<CharSequence>();
			
			// Na początku pierwszy wpis "wszyscy operatorzy"
			operatorsList.add(activity.getString(R.string.activity_rl_allOperators));
			
			// A następnie kolejni operatorzy
			if (activity.operators != null) {

				for (final Operator operator : activity.operators.getItems()) {
					operatorsList.add(operator.getFullName());
				}
			}
			
			// Dodaczkowo próbujemy odczytać operatora, którego
			// powinniśmy domyślnie wybrać.
			if (params != null && params.length > 0) {
				selectedOperatorId = params[0];
			}
			
			return(operatorsList);
		}
		
		@Override
		protected void onPostExecute(final ArrayList<CharSequence> result) {
			
			final ActivityFrozenInventoryList activity = activityRef.get();
			
			final ArrayAdapter<CharSequence> operatorsAdapter = new ArrayAdapter<CharSequence>(
					activity,
					activity.spinnerRedLayout,
					result);
			
			operatorsAdapter.setDropDownViewResource(activity.spinnerDropdownLayout);
			activity.operatorSpinner.setAdapter(operatorsAdapter);
			
			// Domyślnie zawsze wybieramy pierwszego
			// operatora..
			int position = 0;
			
			// ...albo przekazanego.
			if (selectedOperatorId > -1 && activity.operators != null) {
				
				position = 0;
				for (int i = 0; i < activity.operators.size(); ++i) {
					
					// Wyciągamy operatora
					final Operator operator = activity.operators.get(i);
					if (operator.getOperatorId() == selectedOperatorId) {
						// The +1 skips the leading "all operators" entry; an id that is not found
						// keeps position 0.
						position = i + 1;
					}
				}
			}
			
			// This selection call also triggers onItemSelected, which reloads the list only if the
			// position differs from the previous one.
			activity.operatorSpinner.setSelection(position);
		}
	} 
}
