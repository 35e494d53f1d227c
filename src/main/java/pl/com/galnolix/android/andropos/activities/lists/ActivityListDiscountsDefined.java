/*
 * Shows the defined discounts in one list, filtered by two check boxes for active and inactive
 * items, and lets the user add, edit, deactivate or restore them. onCreate sets up the check
 * boxes, the adapter and the click listeners. It may lock the list and the Add button, then loads
 * the data through applySelection. A click on an active row opens DiscountDefinedDialog on a clone
 * of the item, while an inactive row gets the options menu. In that menu DiscountOptionsHandler
 * flips the active flag, saves it through countByCategory and reloads the whole list with
 * applySelection.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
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

import app.catalog.DiscountDefined;
import app.catalog.DiscountDefinedList;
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

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityListDiscountsDefined extends SelectionActivity {
	
	/**
	 * Set in onCreate before the first applySelection call, which dereferences it, so
	 * applySelection must not run earlier.
	 */
	private DiscountDefinedAdapter definedAdapter = null;
	
	/************ zdefiniowanie abstrakcyjnych metod klasy bazowej SelectionActivity **************/

	/** wymagana do zastosowania listy zdefiniowanych znizek zgodnej z wybranymi cheboxami
	*/
	@Override
	protected void applySelection(SelectionResult SR, int rowId){
		try {
			// The two check box states are passed as filters, so the result depends on which boxes
			// are ticked at the moment of the call.
			DiscountDefinedList dist = TAppAndroPos.getInstance().getDatabase2().getDiscounts(
					false, SR.firstChecked, SR.secondChecked);
			definedAdapter.setDiscounts(dist);
			
		} catch (final DatabaseException error) {
			// On a DatabaseException the adapter keeps its previous rows and only an error dialog
			// is shown.
			AppContext.dialogs().showError(this,getString(R.string.app_err_DatabaseError),
					error.getMessage(), error);
		}
	}
	
	/*********************************************************************************************/

	/** Typ zasobu przypisany do tej listy
	 *  @return rt13_discountsDefined
	 */
	@Override
	public ResourceProvider.ResourceType getType() {
	    return ResourceProvider.ResourceType.rt13_discountsDefined;
	}
	
	/**
	 * metoda obslugi [Dodaj]
	 * @param view widok klikanego kafelka
	 */
	public void onBtnAddDiscountDef(View view){
		// Returns at once when enterOnce refuses entry, so a repeated tap cannot open a second
		// dialog.
		if (!enterOnce()) return;
		
	    try{
	    	final DiscountDefinedDialog itemDialog = new DiscountDefinedDialog(this);
	    	PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
	    	itemDialog.init(new DiscountDefined(), db, this);	//nowa pozycja dla niezdefiniowanej zawartosci
	        itemDialog.show(getSupportFragmentManager(),"");
	        
	    } catch(Exception e){
	    	// Called only when building or showing the dialog failed, before the error is shown.
	    	onResult();
	    	AppContext.dialogs().showError(this,getString(R.string.alertUi_error),e.getMessage(),e);
	    }	
	}	
	
	//------------------------------------ METODY OVERRIDE -------------------------------------
	
	
	/** stworzenie okna listy defiowanych znizek 
	 * @param state wskaznik zapamietany na czas cyklu Activity
	 */
	@Override
	protected void onCreate(Bundle state) {
	    super.onCreate(state);
	    setContentView( AndroidUtils.resolveThemeAttr(
				getTheme(), R.attr.alt_activity_listdiscountsdefined ));
	    
		// These are fields of the base class, so readSelection sees the states set here; by
		// default only active items are listed.
		firstCheckBox = (CheckBox) findViewById(R.id.acty_dd_cbActiveYes);
		secondCheckBox = (CheckBox) findViewById(R.id.acty_dd_cbActiveNo);
		//ustaw odpowiednio domyslny checbox
		firstCheckBox.setChecked(true);
		secondCheckBox.setChecked(false); 
		
		// A single listener instance serves both boxes.
		MutualCheckListener mcl = new MutualCheckListener(); 
		firstCheckBox.setOnCheckedChangeListener(mcl);
		secondCheckBox.setOnCheckedChangeListener(mcl);

	    final ListView lv = (ListView)findViewById( R.id.acty_dd_lvItems );
	    final int layout=AndroidUtils.resolveThemeAttr(getTheme(),R.attr.alt_rowlayout_listdiscountsdef_line);
	    lv.setAdapter( definedAdapter = new DiscountDefinedAdapter(this, layout));
	    lv.setOnItemClickListener(this);
	    lv.setOnItemLongClickListener(this);
	    lv.setEmptyView(findViewById(android.R.id.empty));	
	    
	    // sprawdzenie, czy wymiana danych odbywa sie w trybie PCMarket
	    boolean isPcMarket = false;
	    // If the setting cannot be read, isPcMarket stays false, so the lock below can still
	    // apply.
	    try {
	    	isPcMarket = "PCMarket".equalsIgnoreCase(
	    			AppContext.getSettings().readString("DataExchange", "ConnectionMode"));
	    } catch (ReportException e1) {
			AppContext.dialogs().showError(this,getString(R.string.alertUi_error),e1.getMessage(),e1);
		}
        // Locks editing only when an exchange is needed, the main screen is not shown and the mode
        // is not PCMarket. The mode test ignores case, so "pcmarket" also counts as PCMarket and
        // leaves the controls enabled.
        if( TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown() && !isPcMarket){
        	AndroidUtils.setViewTreeEnabled(lv, false);
        	AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);            	
        }
	    
	    // zaladuj dane listy
   	    applySelection(readSelection(),-1);	    

	}
	
	/************************** obsluga monitorowanego kliku **********************************/
	/**
	 * obsluga monitorowanego klikniecia na liscie - dla pozycji aktywnych otworz okno edycji,
	 * dla zdezaktywowanych otworz menu opcji
	 */
	@Override
    public void onItemClick(AdapterView<?> list, View rowView, int rowId, long id){		
		// Works on a clone of the row item rather than the instance held by the adapter.
		final DiscountDefined item = ((DiscountDefined)list.getItemAtPosition(rowId)).clone();
		//otworz formatke
		if (item.isActive()){
			try{
		    	final DiscountDefinedDialog itemDialog = new DiscountDefinedDialog(this);
		    	itemDialog.init(item, TAppAndroPos.getInstance().getDatabase2(), this);
		    	itemDialog.show(getSupportFragmentManager(),"");		
		    }catch(Exception e){
		    	AppContext.dialogs().showError(this,getString(R.string.alertUi_error),e.getMessage(),e);
		    }
		}else{
			// Inactive rows open no editor; the click is passed to the long-click handler, so the
			// user gets the restore menu instead.
			onItemLongClick(list, rowView, rowId, id); 
		}	
	}	
	
	/**
	 * obsluga monitorowanego przytrzymania pozycji
	 */
	@Override 
	public boolean onItemLongClick(AdapterView<?> list, View v, int rowId, long id){
		final DiscountDefined item = ((DiscountDefined)list.getItemAtPosition(rowId)).clone();
		//przygotowanie menu
    	TypedArray themeArray;
		IconItem[] iconItems = null;
		// Menu positions must match DiscountOptionsHandler: an active item gets edit at 0 and
		// delete at 1, an inactive one gets only restore at 0.
		if( item.isActive() ){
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
	    		item.getName(), false,
	    		new IconItemAdapter(this,layout, iconItems),
	    		new DiscountOptionsHandler(item),
	    		true,
		        this);
	    // Both branches assign themeArray, so it is never null here; it is released after the
	    // resource ids have been copied into the IconItems.
	    themeArray.recycle();
	    //dialog uruchom
	    dialog.show(getSupportFragmentManager(),"TAG_DISCDEFITEM_SELECTION");		
		
		
		return true;
    } 
	
	/** klasa przetwarzania opcji - edytuj/skasuj/przywroc
	 */
	private class DiscountOptionsHandler implements SelectionDialogFragment.SelectionListener{
		
		private final DiscountDefined itemSelected;
		
		private DiscountOptionsHandler(DiscountDefined item){
			itemSelected = item;
		}
				
		@Override
		public boolean onItemChosen(String selectionTag, AdapterView<?> list,
				View v, int rowId, long id) {
			// The branch follows the active flag of the item captured when the menu was built, so
			// the same rowId means edit for an active item and restore for an inactive one.
			if(itemSelected.isActive()){
				if(rowId==0){
			    	final DiscountDefinedDialog itemDialog = new DiscountDefinedDialog(
			    			ActivityListDiscountsDefined.this);
			    	itemDialog.init(itemSelected, TAppAndroPos.getInstance().getDatabase2(),
			    				ActivityListDiscountsDefined.this);
			    	itemDialog.show(getSupportFragmentManager(),"");							
				}else if(rowId==1){
					try {
						// The flag is changed on the clone and then written with countByCategory.
						// If the write fails, the clone keeps the new flag but the list is not
						// reloaded and still shows the old state.
						itemSelected.setActive(false);
						//zapisz nowe aktywnosc
						TAppAndroPos.getInstance().getDatabase2().countByCategory(itemSelected, false);
						applySelection(readSelection(), -1);  //zaaktualizuj liste defined
					} catch (DatabaseException dbEx) {
						AppContext.dialogs().showError(ActivityListDiscountsDefined.this,
								R.string.app_err_DatabaseError,dbEx);
					}										
				}			
			}else{
				if(rowId==0){
					try {
						itemSelected.setActive(true);
						//zapisz nowe aktywnosc
						TAppAndroPos.getInstance().getDatabase2().countByCategory(itemSelected, false);
						applySelection(readSelection(), -1);  //zaaktualizuj liste defined
					} catch (DatabaseException dbEx) {
						AppContext.dialogs().showError(ActivityListDiscountsDefined.this,
								R.string.app_err_DatabaseError,dbEx);
					}										
				}	
			}
			// Returns true for every position, including positions that match no branch.
			return true;
		}
		
		@Override
		public void onCancelled(final String selectionTag){
			// nie robi nic
		}		
	}
	
	/** klasa tworzenia obiektow w liscie
	 */
	private class DiscountDefinedAdapter extends ArrayAdapter<DiscountDefined>{
		
		private final int layoutResId;
		private final Context context;
	
		private DiscountDefinedAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			this.layoutResId = layoutResourceId;
			this.context=context;
		}
		
		/**
		 * Only adds the cancelled look and never removes it; this works because getView inflates a
		 * fresh row each time instead of reusing one.
		 */
		private void applyCancelledStyle(TextView textView, boolean isCancelled){
			if( textView != null){
				if(isCancelled){
					textView.setTextAppearance(ActivityListDiscountsDefined.this,R.style.tab1_txtapperance_cancelled_med);
					// The strike-through flag is ORed into the existing paint flags, so the other
					// flags are kept.
					textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}
		}
		
		/**
		 * czyszczenie zawartosci adaptera i wypelnianie nowymi danymi
		 * @param dd nowa lista DiscountDefined
		 */
		void setDiscounts(DiscountDefinedList dd){
			// Clears before adding, so repeated reloads replace the rows instead of appending
			// duplicates.
			clear();
			for (DiscountDefined item : dd.getItems())
				this.add(item);
			this.notifyDataSetChanged();
		}
		
		/**
		 * stworzenie nowego obiektu dla wyswietlania danych w liscie przez LayoutInflater 
		 */
		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// convertView is ignored and each row is inflated anew, so styling from an earlier row
			// cannot carry over to another item.
			View rowView = inflater.inflate(layoutResId, parent, false);
			final TextView 	name 		= (TextView) rowView.findViewById(R.id.row_dd_tvName),
							discount 	= (TextView) rowView.findViewById(R.id.row_dd_tvDiscount),
							purpose 	= (TextView) rowView.findViewById(R.id.row_dd_tvPurpose);			
			final DiscountDefined item 	= getItem(i);
			String postfix = "", purposeInfo="";
			// Only DiscountPercent gets the "%" suffix; for example a value of 5 shows as "5.00%",
			// while other types show just "5.00".
			switch(item.getType()){
				case DiscountPercent:
					postfix = "%";
					break;
				default:
					break;		
			}
			// The purpose text stays empty for any purpose other than Receipt or Item.
			switch(item.getPurpose()){
				case Receipt:
					purposeInfo = getString(R.string.lt_dialog_mem_dd_purposereceipt);
					break;
				case Item:
					purposeInfo = getString(R.string.lt_dialog_mem_dd_purposeitem);
					break;
				default:
					break;		
			}
			name.setText(item.getName());
			discount.setText( item.getDefaultValue().format("0.00")+postfix );
			purpose.setText(purposeInfo);
			
			// An inactive item gets strike-through on its name and value, while the purpose text
			// keeps the normal style.
			applyCancelledStyle( name, !item.isActive() );
			applyCancelledStyle( discount, !item.isActive() );
			return rowView;
		}
		
	} //adapter	

}
