/*
 * Lists the VAT rates stored in the POS database, filtered by two check boxes, and lets the user
 * return one to the caller or add, edit, deactivate and restore rates. It can also copy rates
 * between the database and the fiscal printer. applySelection reloads rates into VatRateAdapter,
 * which shows them in getSortedDesc() order with the letter the loaded VatRateList gives each
 * rate. In SelectAction mode 1 an active rate's id is returned as "VatRateId"; in mode 2 an active
 * rate opens the editor and an inactive one opens the restore menu. The two printer buttons work
 * on background threads, and status changes pass authorize with Permission.EditVatRates before
 * saveBonus writes them.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.KbdDialogFragment;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import decimal.Amounts;

import fiscal.printer2.FiscalPrinter;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

public class ActivityListVatRates extends SelectionActivity {

	/**
	 * reuzywamy stylowane attrybuty pomiędzy wieloma wywołaniami metody onItemLongClick adaptera
	 */
	private TypedArray styledAttrs;


	/**
	 * Besides the rows, this adapter keeps the VatRateList last passed to setRates, because the
	 * letter shown beside each rate is looked up in that list.
	 */
	private class VatRateAdapter extends ArrayAdapter<VatRate> {

		private final Context context;
		private final int layoutId;

		/**
		 * Null until the first setRates call; while it is null, getView leaves the letter view as
		 * inflated.
		 */
		private VatRateList currentRates = null;

		private VatRateAdapter(Context context, int layoutId) {
			super(context, layoutId);
			this.layoutId = layoutId;
			this.context = context;
		}

		private void applyStrikeStyle(TextView tv, boolean strike) {
			if (tv != null && strike) {
			    tv.setTextAppearance(ActivityListVatRates.this, R.style.tab1_txtapperance_cancelled_med);
			    tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

		/**
		 * Clears and refills from rates.getSortedDesc(), so rows appear in that order rather than
		 * load order. It also keeps the list for the letter lookup in getView.
		 */
		void setRates(final VatRateList rates) {
			clear();
			currentRates = rates;
			for (final VatRate rate : rates.getSortedDesc())
				add(rate);
			notifyDataSetChanged();
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			final View gridView;
			final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A fresh row is inflated on every call, so strike-through from an inactive rate
			// cannot carry over to an active one.
			gridView = layoutInflater.inflate(layoutId, parent, false);

			final TextView letter = (TextView)gridView.findViewById(R.id.row_vl_tvLetter);
			final TextView name = (TextView) gridView.findViewById(R.id.row_vl_tvName);

			final VatRate rate = getItem(pos);

			name.setText(rate.toString());
			if( currentRates != null ) {
				// getLetter can return null for a rate that has no letter, and that case is shown
				// as an empty string.
				Character l = currentRates.getLetter(rate);
				letter.setText( l!=null? String.valueOf(l) : "");
			}

			applyStrikeStyle(name, !rate.isActive());
			applyStrikeStyle(letter, !rate.isActive());

			return gridView;
		}

	}

	//adapter używany do wyświetlania listy stawek podatku
	private VatRateAdapter adapter = null;

	//obsługa kliknięcia na element listy. Wywoływana jest normalna opcja selekcji elementu
	//zwraca nazwę wybranej stawki podatku
	@Override
	protected void applySelection(final SelectionResult selection, int initSelId) {
		try {
			// The two check box states from readSelection() are passed through as the filter flags
			// of getVatRates.
			VatRateList rates = TAppAndroPos.getInstance().getDatabase2().getVatRates(false, selection.firstChecked, selection.secondChecked);

			//apply loaded vat rates on list view adapter
			adapter.setRates( rates );

		} catch (DatabaseException e) {
			// On failure the list keeps its previous rows and the exception is shown.
			AppContext.getAlertService().showException(this, getString(R.string.app_err_DatabaseError), e.getMessage(), e);
		}

	}

	@Override
	public ResourceProvider.ResourceType getType() {
		return ResourceProvider.ResourceType.rt03_vatRates;
	}
	

	/**
	 * Handler for the add button. A new rate starts with value Amounts.ZERO and its active flag
	 * cleared before VatRateDialog receives it.
	 */
	public void onBtnAddVatRate(View view) {
		if (enterOnce())
			try {	//wywołanie Dialogu z edytorem stawki podatku
				final VatRateDialog dialog = new VatRateDialog(this);
				final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
				final VatRate rate = new VatRate(Amounts.ZERO);
				rate.setActive(false);
				dialog.bindVatRate(rate, db, this);
				dialog.show(getSupportFragmentManager(),"");

			} catch (Exception e) {
				// Runs before the error alert whenever building or showing the editor throws.
				onResult(); //odblokuj na wszelki wypadek możliwość wyboru
				AppContext.getAlertService().showException(this, 
						getString(R.string.alertUi_error), e.getMessage(), e);
			}
	}
	
	/**
	 * The work runs on its own thread, so askQuestion is called off the UI thread and waits for
	 * the answer. The reload at the end is posted back with runOnUiThread.
	 */
	public void onBtnReadFromPrinter(View view) {
		Thread getFromPrinterAction = new Thread(new Runnable() {
			@Override
			public void run() {
				final AlertService service = AppContext.getAlertService();
				if (service.askQuestion(ActivityListVatRates.this, 
						R.string.alertUi_question, R.string.activity_vl_acceptGetFromPrinter, false)
						== AlertService.DialogResult.YES) {
					try {
						
						// If the returned totalizer array is empty, nothing is saved and no reload
						// is posted.
						final FiscalPrinter.DeviceStatus data = TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter().getFiscalReport(4);
						
						//jesli drukarka zwróciła stawki
						if( data.getTotalizers().length != 0 ) {
							final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
							// Records whether a zero-value rate was already seen in this loop. The
							// first zero rate stays a plain zero rate and each later one is marked
							// exempt; for example, totalizer values A, 0, 0 give rate A, a zero
							// rate, then an exempt rate.
							boolean taxExemptSet = false;
							for( FiscalPrinter.Payment2 total: data.getTotalizers() ) {
								final VatRate rate = new VatRate(total.getVatRate());
								// Reloaded on each pass, so the letter update and the existence
								// check see what earlier passes of this loop saved.
								final VatRateList current = db.getVatRates(false, true, false);
								//kolejne stawki o wartości 0 oznaczamy jako zwolnione z podatku
								if (rate.getValueCents()==0 ) {
									if(taxExemptSet) {
										rate.setExempt(true);
									}
									taxExemptSet = true;
								}
								//zapisz stawke badz zaktualizuj literkę
								db.saveVatRateLetters(current.withLetter(total.getVatRate().getSymbol(), rate));

								//warunek zapisu stawki jeśli nie istnieje
								boolean isNonexistent;
								// The lookup key depends on the kind of rate: -1 for a zero rate,
								// -3 for an exempt one, otherwise the value times 100 as an int,
								// so a value of 8 is looked up as 800. isZeroRate() is tested
								// first and therefore wins if both checks hold.
								if( rate.isZeroRate() ) {
									isNonexistent = current.getByRate(-1) == null;
								}
								else if( rate.isExempt()) {
									isNonexistent = current.getByRate(-3) == null;
								}
								else {
									isNonexistent = current.getByRate(rate.getValue().multiply(Amounts.HUNDRED).toInt()) == null; 
								}
								// Only a rate missing from the database is saved; an existing one
								// just had its letter updated above.
								if( isNonexistent ) {
									db.saveBonus(rate, false);
								}
							}
							// The reload goes through runOnUiThread because applySelection changes
							// the adapter, which must happen on the UI thread.
							runOnUiThread(new Runnable(){
								@Override
								public void run() {
									applySelection(readSelection(), -1);																	
								}
							});
						}

					} catch (Exception e) {
						// Any printer or database error stops the loop and shows an error dialog;
						// rates and letters saved before the error stay saved.
						service.showErrorDialog(ActivityListVatRates.this,
							getString(R.string.alertUi_error), e.getMessage());
					}
				}
			}
		},"ActivityListVatRates.onBtnReadFromPrinter()"); //new Thread

		getFromPrinterAction.start();
	}
	
	
	/**
	 * Sends the stored rates to the fiscal printer on a background thread after a yes/no question.
	 * The list itself does not change, so no reload follows.
	 */
	public void onBtnSendToPrinter(View view) {
		Thread sendToPrinterAction = new Thread(new Runnable() {
			@Override
			public void run() {
				final AlertService service = AppContext.getAlertService();
				if (service.askQuestion(ActivityListVatRates.this, 
						R.string.alertUi_question, R.string.activity_vl_acceptSendToPrinter, false) 
						== AlertService.DialogResult.YES) {
					try {
						// Uses the same filter arguments as the loop that reads rates from the
						// printer.
						VatRateList vatrates = TAppAndroPos.getInstance().getDatabase2().getVatRates(false, true, false);

						TAppAndroPos.getInstance().getFiscalReceiptPrinter().setVatRates(vatrates);
						
					} catch (Exception e) {
						service.showErrorDialog(ActivityListVatRates.this, 
								getString(R.string.alertUi_error), e.getMessage());
					}
				}
			}
		},"ActivityListVatRates.onBtnSendToPrinter()"); //new Thread

		sendToPrinterAction.start();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AndroidUtils.resolveThemeAttr(getTheme(),R.attr.alt_activity_listvatrates));

		selectAction = getIntent().getIntExtra("SelectAction",1);

		firstCheckBox = (CheckBox) findViewById(R.id.acty_cl_cbActiveYes);
		secondCheckBox = (CheckBox) findViewById(R.id.acty_cl_cbActiveNo);

		TAppAndroPos pos = TAppAndroPos.getInstance();
		
		// With an exchange pending and the main screen not shown, only adding and reading from the
		// printer are blocked, and the same test guards deactivate and restore below.
		if( !pos.isMainShown() && 
				pos.isExchangeNeeded() ) {
			//zablokuj opcję dodawania stawki
			AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);
			AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnReadFromPrinter), false);
			//zostawiamy wysylanie do drukarki
		}

		firstCheckBox.setChecked(true);
		secondCheckBox.setChecked(false);

		MutualCheckListener changeListener = new MutualCheckListener();

		firstCheckBox.setOnCheckedChangeListener(changeListener);
		secondCheckBox.setOnCheckedChangeListener(changeListener);

		ListView list = (ListView) findViewById(R.id.acty_cl_lvItems);
		//nastaw adapter
		int rowId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listvatrate_line);
		// The adapter must exist before the applySelection call at the end of onCreate, which
		// fills it.
		list.setAdapter(adapter = new VatRateAdapter(this,rowId));
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		//ustaw widok z label No items
		list.setEmptyView(findViewById(android.R.id.empty));

		//zastosuj pierwotny wybór
		applySelection(readSelection(), -1);

	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
		// The result intent always echoes SelectAction, so the caller can tell which mode
		// answered.
		if (enterOnce()) {
			//jeśli wybór jest w trybie ListView.SELECT dodaj wybraną pozycję do intencji
			final Intent intent = new Intent();
			intent.putExtra("SelectAction", selectAction);
			switch( selectAction ) {
			case 1:
				final VatRate item = (VatRate)parent.getItemAtPosition(position);
				// Only an active rate is returned. An inactive pick calls onResult() and shows an
				// info message, and the activity stays open.
				if( item.isActive()) {
					//zapisujemy wpisz zatwierdzenia wybranej stawki podatku
					intent.putExtra("VatRateId", String.valueOf(item.getVatRateId()));
					setResult(Activity.RESULT_OK, intent);
					onResult();
					finish();					
				}
				else {
					onResult();
					AppContext.getAlertService().showInfo(this, R.string.activity_vl_cannotSelectInactiveVatRate);
				}
				break;
			case 2:	//tryb edycji; dla nieaktywnych stawek pokazujemy menu przywracania
				//pokaż dialog edycji
				final VatRate clone = ((VatRate)parent.getItemAtPosition(position)).clone();
				// The editor gets a clone() of the row object, and an inactive rate goes to the
				// long-click menu, which for it offers only restore.
				if( clone.isActive())
					try {	//wywołanie Dialogu z edytorem stawki podatku
						final VatRateDialog dialog = new VatRateDialog(this);
						dialog.bindVatRate(clone, 
								TAppAndroPos.getInstance().getDatabase2(), 
								this);
						dialog.show(getSupportFragmentManager(),"");

					} catch (Exception e) {
						AppContext.getAlertService().showException(this, 
								getString(R.string.alertUi_error), e.getMessage(), e);
					}
				else
					onItemLongClick(parent, view, position, id);
			}
		}

	}


	/**
	 * Builds a menu for the pressed rate. An active rate gets edit at position 0 and delete at
	 * position 1; an inactive one gets restore at position 0. VatRateClickListener depends on
	 * these positions.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		//dla długiego kliknięcia pokaż dialog wyboru edytuj/usuń
		final VatRate vatRate = ((VatRate)parent.getItemAtPosition(position)).clone();

		final IconItem[] items;

		/*
		* Start: Extract the icons from the theme
		* */
		if( vatRate.isActive()) {
			styledAttrs = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{
				R.attr.icon_item_48_dlg,
				R.attr.icon_deletetrash_48_dlg,
			});
		   items = new IconItem[] {
		    		new IconItem(styledAttrs.getResourceId(0, 0),R.string.item_selEdit),
		    		new IconItem(styledAttrs.getResourceId(1, 1),R.string.item_selDelete)};
		}else{
			styledAttrs = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{
				R.attr.icon_recycle_48_dlg,
			});
			items = new IconItem[] {
					new IconItem(styledAttrs.getResourceId(0, 0),R.string.item_selRestore) };
		}
		/*
		 * End
		 * */

        //pokaż dialog edycji istniejącej stawki
		int rowId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
    	final KbdDialogFragment dialog = new SelectionDialogFragment(vatRate.toString(),
    			false, 
    			new IconItemAdapter(this,rowId,items),
    			new VatRateClickListener(vatRate),
    			true,
    			this);
		// Recycled once the icon ids are copied into the IconItems and before the dialog is shown.
		if( styledAttrs != null )
			styledAttrs.recycle();

    	dialog.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");
		// Returning true consumes the long click so no ordinary click is delivered after it.
		return true;
    }

	/*
	 * Podklasa definiująca obsługę wyboru opcji z menu stawki podatku
	 */
	private class VatRateClickListener implements SelectionDialogFragment.SelectionListener{
	
		/**
		 * The cloned rate that the edit, deactivate and restore actions change.
		 */
		final private VatRate vatRate;
		
		private VatRateClickListener(final VatRate vatRate) {
			this.vatRate = vatRate;
		}
		
		@Override
		public void onCancelled(String id) {
		}
	
		/**
		 * Dispatches on the rate's active flag and the chosen position, and always returns true.
		 */
		@Override
		public boolean onItemChosen(String id, final AdapterView<?> parent, final View view, final int position, final long id2) {
			if( vatRate.isActive()) {
				if( position == 0 ) {// edytuj stawkę podatku
					//pokaż dialog edycji
					final VatRateDialog dialog = new VatRateDialog(ActivityListVatRates.this);
					dialog.bindVatRate(vatRate, 
										TAppAndroPos.getInstance().getDatabase2(), 
										ActivityListVatRates.this);
					dialog.show(getSupportFragmentManager(),"");
				}
				else if( position == 1) {//dezaktywuj stawkę podatku
					TAppAndroPos pos = TAppAndroPos.getInstance();
					// While an exchange is pending and the main screen is not shown, the rate is
					// left unchanged and only an info message is shown.
					if( !pos.isMainShown() && 
							pos.isExchangeNeeded() ) {
						AppContext.getAlertService().showInfo(ActivityListVatRates.this, R.string.app_cannotDeleteElementDueToExternalExchange);
						return true;
					}
					//Procedura dezaktywacji stawki
					final AuthCallback callback = new AuthCallback(){
						// Runs after authorize for Permission.EditVatRates. If accepted, the flag
						// is cleared, the rate is written with saveBonus and the list is reloaded;
						// if refused, the access-denied message is shown instead.
						@Override
						public void onResult(boolean accepted) {
							if (accepted)
								try {
										vatRate.setActive(false);
										TAppAndroPos.getInstance().getDatabase2().saveBonus(vatRate, false);
										applySelection(readSelection(), -1);
								} catch (DatabaseException e2) {
									AppContext.getAlertService().showExceptionRes(ActivityListVatRates.this, R.string.app_err_DatabaseError, e2);
								}
							else
								TAppAndroPos.getInstance().getPrinterConfig()
									.showAccessDenied(Permission.EditVatRates, ActivityListVatRates.this, null,null);
						}

					};

					TAppAndroPos.getInstance().getPrinterConfig()
						.authorize(Permission.EditVatRates, ActivityListVatRates.this, callback);
				}
			}
			else {
				//aktywuj stawkę podatku
				if( position == 0 ) {
					// Restore uses the same exchange block as deactivation.
					TAppAndroPos pos = TAppAndroPos.getInstance();
					if( !pos.isMainShown() &&
							pos.isExchangeNeeded() ) {
						AppContext.getAlertService().showInfo(ActivityListVatRates.this, R.string.app_cannotDeleteElementDueToExternalExchange);
						return true;
					}
					//Procedura aktywacji stawki
					final AuthCallback callback = new AuthCallback(){
						// If accepted, the rate is made active again, saved through saveBonus and
						// the list reloaded with the current check box filter.
						@Override
						public void onResult(boolean accepted) {
							if (accepted)
								try {
									vatRate.setActive(true);
									TAppAndroPos.getInstance().getDatabase2().saveBonus(vatRate, false);
									applySelection(readSelection(), -1);
								} catch (DatabaseException e2) {
									AppContext.getAlertService().showExceptionRes(ActivityListVatRates.this, R.string.app_err_DatabaseError, e2);
								}
							else
								TAppAndroPos.getInstance().getPrinterConfig()
									.showAccessDenied(Permission.EditVatRates, ActivityListVatRates.this, null,null);
						}

					};
					TAppAndroPos.getInstance().getPrinterConfig()
						.authorize(Permission.EditVatRates, ActivityListVatRates.this, callback);
				}
			}
			return true;
		}
		
	}

}
