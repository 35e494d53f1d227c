package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.catalog.CardFormatList;
import app.catalog.CustomerCardFormat;
import app.catalog.DiscountLevel;
import app.catalog.DiscountLevelList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.KbdDialogFragment;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.report.ReportException;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import decimal.Amounts;
import decimal.Decimal;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityListCustomerCardFormats extends SelectionActivity {
	
	private CardFormatAdapter				formatAdapter = null;
	private CardFormatDiscountAdapter		discountAdapter = null;
	private TypedArray 						themeArray;
	private TextView 						discountField;
	private CheckBox 						useDefaultBox;
	
	private boolean							readOnly = false;	//jesli ustawione, zablokuj edycje kafelkow 
	
	
	/************ zdefiniowanie abstrakcyjnych metod klasy bazowej SelectionActivity **************/
	/**
	 * wymagana do przeczytania opcji zaznaczenia na labelkach CheckBox.
	 * Zwracany obiekt musi zawiercac 2 boolean'i. Typowo jako false/true dla 2 zaznaczonych labelek
	 */
	@Override
	protected SelectionResult readSelection(){
		// The first flag selects active formats and the second selects inactive ones, so only
		// active formats load by default.
		return new SelectionResult(true, false);	//domyslnie zaznaczony tylko pierwszy bool - aktywne formaty kart
	}

	/** wymagana do zastosowania formatera kart klienta zgodnego z wybranymi cheboxow
	*/
	@Override
	protected void applySelection(SelectionResult SR, int rowId){
		try {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			// Both lists are reloaded together with the same filter flags, so they always show the
			// same active/inactive view.
			CardFormatList cfl = db.getCardFormats(true, SR.firstChecked, SR.secondChecked);
			formatAdapter.setFormats(cfl);
			DiscountLevelList dist = db.getDiscountLevels(true,SR.firstChecked,SR.secondChecked);
			discountAdapter.setDiscounts(dist);
			
		} catch (final DatabaseException error) {
			AppContext.dialogs().showError(this,getString(R.string.app_err_DatabaseError),error.getMessage(), error);
		}
	}
	
	/*********************************************************************************************/

	/** 
	 * typ zasobu przypisany do tej listy
	 */
	@Override
	public ResourceProvider.ResourceType getType() {
	    return ResourceProvider.ResourceType.rt12_customerCardFormats;
	}
	
	/** obsluga powrotu. Klawisz BACK ma dzialac identyczne, jak X
	*/
	@Override
	public void onBackPressed(){
		// The Back key goes through the same save and validation as the X button, so it cannot
		// skip saving.
		onBtnCancel(null);
	}
		
	/**
	 * obsluga monitorowanego kliniecia kafelka [Dodaj nowy] 
	 * @param view widok klikanego kafelka
	 */
	public void onBtnAddCardCodeFormat(View view){
		if (!enterOnce()) return;
	     
	    try{   	        	
	    	// stworzenie okna z formatem karty
	        CardFormatDialog cfDialog = new CardFormatDialog(this);
	        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
	    	cfDialog.configure(new CustomerCardFormat(), db, this); //nowa wartosc
	        
	        cfDialog.show(getSupportFragmentManager(),"");
	    	
	    }catch(Exception e){
	    	onResult();
	        AppContext.dialogs().showError(this,getString(R.string.alertUi_error),e.getMessage(),e);
	    }		
	}	
	
		
	/**
	 * obsluga monitorowanego kliniecia kafelka [cofnij].  
	 * @param view widok klikanego kafelka
	 */
	@Override
	public void onBtnCancel(View view) {
	   	try {
    		// zapamietaj zaznaczenie Triple dla tabeli w bazie danych
    		TAppAndroPos.getInstance().getDatabase2().writeTriple("CustomerCardFormat", "UseDefaultDiscount", useDefaultBox.isChecked()?
    				"1" : "0" );

    		/** Sprawdzenie wpisanej wartosci Znizki. Musi byc liczba calkowita z przedzialu [0 ; 10)
    		 */
    		Decimal disc = Amounts.parse(discountField.getText().toString());
			// The discount must be a whole number from 0 up to but not including 10: 9 passes, 10
			// and 2.5 are refused. The activity closes only when it passes, so a bad value keeps
			// the user on the screen.
			if(disc.isInteger() && disc.compareTo2(Amounts.fromInt(10))==-1 && disc.compareTo2(Amounts.ZERO)>=0 ) {
				// wpisana wartosc znizki Mieści sie w przedziale [0 ; 10)
	    		TAppAndroPos.getInstance().getDatabase2().writeTriple("CustomerCardFormat", "DefaultDiscount", disc.format("0") );
				super.onBackPressed();
    		}else{
    			// niepoprawna wartosc znizki
    	    	AppContext.dialogs().showInfo(this, R.string.activity_ccf_incorrectDiscountId);
    		}    	
	   	} catch (Exception e) {
	   	   	AppContext.dialogs().showError(this,R.string.app_err_DatabaseError,e);
		}		
	}
	
	
	
	/** stworzenie okna listy formatow kart klienta 
	 * @param state wskaznik zapamietany na czas cyklu Activity
	*/
	@Override
	protected void onCreate(Bundle state) {
	    super.onCreate(state);
	    setContentView( AndroidUtils.resolveThemeAttr(
				getTheme(), R.attr.alt_activity_listcustomercardformats ));
	    // zainicjuj obiekt, ktory ma zostac wypelniony danymi
	    PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
	    discountField =(TextView)findViewById( R.id.lt_dlg_bf_tvDiscDefault );
	    useDefaultBox = (CheckBox)findViewById( R.id.lt_dlg_bf_cbUseDiscDefault );
		
		try {
    		// czy edytowana jest wartosc - jezeli nie, to ustaw wartosc tripletu na 0
    		String discount = db.readKeyValue("CustomerCardFormat", "DefaultDiscount");
    		if (discount == null) {
    			db.writeTriple("CustomerCardFormat", "DefaultDiscount", "0" );
    			// When no value is stored yet, the stored value becomes "0" but the field shows
    			// "1". The two agree only after the user saves the screen.
    			discount = "1";
    		}
    		discountField.setText(discount); //ustaw nowa wartosc
    		
    		// czy uzywana jest wartosc - jezeli nie, to ustaw wartosc tripletu na 1 (Prawda)
    		String useDiscount = db.readKeyValue("CustomerCardFormat", "UseDefaultDiscount");
    		if (useDiscount == null) {
    			// This writes the DefaultDiscount key, not UseDefaultDiscount, so a missing
    			// UseDefaultDiscount stays missing on the next start. The checkbox still shows
    			// checked because useDiscount is set to "1" locally.
    			db.writeTriple("CustomerCardFormat", "DefaultDiscount", "1" );
    			useDiscount = "1";
    		}
    		useDefaultBox.setChecked( useDiscount.equals("1") ); //ustaw nowa wartosc
    		
		} catch (final Exception error) {
	    	AppContext.logger().logWithCause(Level.SEVERE, error.getMessage(), error);
	        AppContext.dialogs().showError(this,getString(R.string.alertUi_error),error.getMessage(), error);
		}
		
	    // zapamietaj odpowiedni status checkboxa z formularza
		discountField.setEnabled(useDefaultBox.isChecked());
		// ustaw nasluch na zmiane z odpowiednim Listenerem
	    useDefaultBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				discountField.setEnabled(isChecked);
				
			}	    	
	    });   	
	    	    	    	
	    //ze wzgledu na generycznosc obsluga kliku - konieczna kontrola obiektow klikanych
	    final ListView lv = (ListView)findViewById( R.id.acty_ccf_lvItems );
	    final int layout=AndroidUtils.resolveThemeAttr(getTheme(),R.attr.alt_rowlayout_listcustomercardformat_line);
	    lv.setAdapter( formatAdapter = new CardFormatAdapter(this, layout));
	    lv.setOnItemClickListener(this);
	    lv.setOnItemLongClickListener(this);
	    // Both lists are given the same empty view.
	    lv.setEmptyView(findViewById(android.R.id.empty));	
	    
	    //obsluga drugiej listy - poziomy znizek
	    final ListView discountListView = (ListView)findViewById( R.id.acty_ccf_lvDiscItems );
	    final int layout2 = AndroidUtils.resolveThemeAttr(
	    		getTheme(),R.attr.alt_rowlayout_listdiscount_line);
	    discountListView.setAdapter(discountAdapter = new CardFormatDiscountAdapter(this,layout2));
	    discountListView.setOnItemClickListener(this);
	    discountListView.setOnItemLongClickListener(this);
	    discountListView.setEmptyView(findViewById(android.R.id.empty));
	    
	    // sprawdzenie, czy wymiana danych odbywa sie w trybie PCMarket
	    boolean isPcMarket = false;
	    try {
	    	isPcMarket = "PCMarket".equalsIgnoreCase(
	    			AppContext.getSettings().readString("DataExchange", "ConnectionMode"));
	    } catch (ReportException e1) {
			AppContext.dialogs().showError(this,getString(R.string.alertUi_error),e1.getMessage(),e1);
		}
        // Editing is locked only when an exchange is needed, the main screen is not shown, and the
        // connection mode is not PCMarket. If reading the mode fails, it is treated as not
        // PCMarket.
        if( TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown() && !isPcMarket){
        	readOnly = true;
        	//jesli nie main oraz exchange needed, wylacz kafelki
        	AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);
        }
		
	    // zaladuj dane list
   	    applySelection(readSelection(),-1);    
    }
	
	/********************* obsluga klikniecia na ktorys z pozycji list ******************/
	/**
	 * Jezeli user kliknie wiersz na gorze - edytuj format karty, jezeli na dole - 
	 * poziom znizki.
	 */
	@Override
    public void onItemClick(AdapterView<?> lv, View listItem, int position, long id){		
		if (!enterOnce()) return ;
		// Both lists share this listener, so the adapter type tells which list was clicked. Card
		// formats open even in read-only mode; discount levels do not.
		if ( lv.getAdapter() instanceof CardFormatAdapter){
			CustomerCardFormat ccf = (CustomerCardFormat)lv.getItemAtPosition(position);
		    try{   	        	
		    	// stworzenie okna z formatem karty
		        CardFormatDialog cfDialog = new CardFormatDialog(this);
		    	// The dialog edits a clone, so the row object is not changed until the dialog
		    	// saves its result.
		    	cfDialog.configure(ccf.clone(), TAppAndroPos.getInstance().getDatabase2(), this);
		        
		        cfDialog.show(getSupportFragmentManager(),"");	    	
		    }catch(Exception e){
		    	onResult();
		        AppContext.dialogs().showError(this,getString(R.string.alertUi_error),e.getMessage(),e);
		    }
		}else{
			// tryStartAction has already succeeded here, but no endAction follows this return.
			if(readOnly) return;	//jesli zaden przekaz danych, nie zmieniaj niczego 
			DiscountLevel dl = (DiscountLevel)lv.getItemAtPosition(position);
		    try{   	        	
		    	// stworzenie okna z poziomem znizki
		    	DiscountDialog dlDialog = new DiscountDialog(this);
		    	dlDialog.bindDiscount(dl,TAppAndroPos.getInstance().getDatabase2(), this);
		    	dlDialog.show(getSupportFragmentManager(),"");	    	
		    }catch(Exception e){
		    	onResult();
		        AppContext.dialogs().showError(this,getString(R.string.alertUi_error),e.getMessage(),e);
		    }		
		}
	  
	}
	
	
	/**
	 * obsluga monitorowanego przytrzymania pozycji
	 */
	@Override 
	public boolean onItemLongClick(final AdapterView<?> list, View v, int pos, long id){	    
		if ( list.getAdapter() instanceof CardFormatAdapter){
			CustomerCardFormat item = (CustomerCardFormat)list.getItemAtPosition(pos);
			//przygotowanie menu
			IconItem[] iconItems = null;
			if( item.isActive() ){
		    	// The array is kept in a field and recycled once the menu is built. A second long
		    	// press before that point would replace it.
		    	themeArray = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {
		    			R.attr.icon_item_48_dlg,
		    			R.attr.icon_deletetrash_48_dlg
		    	});
				iconItems = new IconItem[]{
					new IconItem(themeArray.getResourceId(0, 0), R.string.item_selEdit),
					new IconItem(themeArray.getResourceId(1, 1), R.string.item_selDelete)
				};
				
			}else{
		    	themeArray = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {
		    			R.attr.icon_recycle_48_dlg
		    	});
				iconItems = new IconItem[]{
					new IconItem(themeArray.getResourceId(0, 0), R.string.item_selRestore)
				};
				
			}
		    final int layout = AndroidUtils.resolveThemeAttr(
		    		getTheme(),R.attr.alt_rowlayout_dialogsel_stringlist_big); 
		    KbdDialogFragment dialog = new SelectionDialogFragment(
		    		item.buildCardNumber(), false,
		    		new IconItemAdapter(this,layout, iconItems),
		    		new CardFormatOptionsHandler(item),
		    		true,
			        this);
		    if(themeArray != null)
		    	themeArray.recycle();		    
		    //dialog uruchom
		    dialog.show(getSupportFragmentManager(),"TAG_CUSTOMERCARDFORMAT_SELECTION");
		}
		
		
		
		return true;
	}

	/**
	 * klasa obslugi listy poziomow znizek 
	 */
	private class CardFormatDiscountAdapter extends ArrayAdapter<DiscountLevel>{
	
		private final int layoutResId;
		private final Context context;
		
		private CardFormatDiscountAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			this.layoutResId = layoutResourceId;
			this.context=context;
		}
		
		/** czyszczenie zawartosci adaptera i ladowanie nowych danych z obiektu DiscountLevelList.
		*/
		void setDiscounts(DiscountLevelList dll){
			clear();
			for(DiscountLevel item : dll.getItems())
				this.add(item);
			this.notifyDataSetChanged();
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater =
					(LayoutInflater)context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is ignored, so rows never show
			// leftover state from a recycled view.
			View rowView = inflater.inflate(layoutResId, parent, false);
			DiscountLevel item = getItem(position);
			TextView discidtv = (TextView) rowView.findViewById(R.id.row_ccf_tvDiscId);
			TextView discttv = (TextView) rowView.findViewById(R.id.row_ccf_tvDisc);
			// The id is shown one less than stored, so a level with id 1 is displayed as 0.
			discidtv.setText(Integer.toString(item.getId()-1));
			discttv.setText(item.getDiscountRate().format("0.00")+"%");
			
			// In read-only mode every row is disabled, matching the early return in onItemClick.
			if(readOnly){	//puszczaj gesty tylko jesli nie ro
				AndroidUtils.setViewTreeEnabled(rowView, false);
			}
			return rowView;
		}
		
	}
	
	/**
	 * klasa obslugi listy formatow kart klienta 
	 */
	private class CardFormatAdapter extends ArrayAdapter<CustomerCardFormat>{

		private final int layoutResId;
		private final Context context;
		
		private CardFormatAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			this.layoutResId = layoutResourceId;
			this.context=context;
		}
		
		/** czyszczenie zawartosci adaptera i ladowanie nowych danych z obiektu CardFormatList.
		*/
		void setFormats(CardFormatList cfl){
			clear();
			for(CustomerCardFormat item : cfl.getItems())
				this.add(item);
			this.notifyDataSetChanged();
		}
		
		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(layoutResId, parent, false);
			CustomerCardFormat item = getItem(i);
			TextView ccftv = (TextView) rowView.findViewById(R.id.row_ccf_tvFormat);
			TextView ccfnametv = (TextView) rowView.findViewById(R.id.row_ccf_tvFormatName);
			ccftv.setText(item.buildCardNumber() );
			ccfnametv.setText(item.getName() );
			return rowView;
		}
		
	}	
	
	/********************** obsluga opcji formatow kart - edytuj/skasuj ******************/
	private class CardFormatOptionsHandler implements SelectionDialogFragment.SelectionListener{
		
		private final CustomerCardFormat itemSelected;
		
		private CardFormatOptionsHandler(CustomerCardFormat item){
			itemSelected=item;
		}
		

		@Override
		public boolean onItemChosen(String selectionTag, AdapterView<?> list,
				View view, int pos, long id) {
			// Only the position is checked, not whether the item is active. For an inactive format
			// the single Restore entry is at position 0, so it opens the edit dialog.
			if( pos==0 ){
				CardFormatDialog dialog = new CardFormatDialog(ActivityListCustomerCardFormats.this);				
				// Unlike a normal click, this passes the row object itself, not a clone.
				dialog.configure(itemSelected, TAppAndroPos.getInstance().getDatabase2(), ActivityListCustomerCardFormats.this);
				dialog.show(getSupportFragmentManager(),"");
			}else if(pos==1){
				if(readOnly){
					AppContext.dialogs().showWarning(
							ActivityListCustomerCardFormats.this,
							R.string.app_cannotDeleteElementDueToExternalExchange);
				}else{
					try {
						// Deactivating a format marks it inactive and saves it; it does not remove
						// it. The list is then reloaded with the current filter.
						itemSelected.setActive(false);
						//zapisz nowe aktywnosc
						TAppAndroPos.getInstance().getDatabase2().countByCategory(itemSelected, false);
						applySelection(readSelection(), -1);  //zaaktualizuj liste formatow
						
					} catch (DatabaseException dbEx) {
						AppContext.dialogs().showError(ActivityListCustomerCardFormats.this,
							R.string.app_err_DatabaseError,dbEx);
					}
				}								
			}
			return true;
		}

		@Override
		public void onCancelled(String selectionTag) {
			// nie robi nic
		}
		
	}

}
