/*
 * Shows the unit-of-measure names from the POS database in a list filtered by two check boxes. It
 * either returns a picked unit to the caller or lets the user add, edit, deactivate and restore
 * units. onCreate wires the check boxes and the list, then calls applySelection, which reloads
 * units from the database into UnitNameAdapter; deactivate and restore reload the list the same
 * way. The "SelectAction" intent extra picks the mode: 1 returns the chosen active unit's id, and
 * 2 opens the editor for active units and the restore menu for inactive ones. A long click opens
 * an icon menu whose choices UnitNameClickListener handles by position, and status changes pass
 * through authorize on the printer config before they are written.
 */
package pl.com.galnolix.android.andropos.activities.lists;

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
import app.catalog.OperatorList;
import app.catalog.UnitName;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.KbdDialogFragment;
import app.filter.ProductFilter;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityListUnitNames extends SelectionActivity {

	/**
	 * reuzywamy stylowane attrybuty pomiędzy wieloma wywołaniami metody onItemLongClick adaptera
	 */
	private TypedArray styledAttrs;


	/**
	 * Holds the current UnitName rows; each row shows getName4() and the precision label, and both
	 * are struck through when the unit is inactive.
	 */
	private class UnitNameAdapter extends ArrayAdapter<UnitName> {


		private final Context context;
		private final int layoutId;

		private UnitNameAdapter(Context context, int layoutId) {
			super(context, layoutId);
			this.layoutId = layoutId;
			this.context = context;
		}

		/**
		 * Acts only when strike is true, and it ORs the strike-through flag into the existing
		 * paint flags so other flags are kept. A false value leaves the view as inflated, which is
		 * enough because getView builds a fresh row on every call.
		 */
		private void applyStrikeStyle(TextView tv, boolean strike) {
			if (tv != null && strike) {
			    tv.setTextAppearance(ActivityListUnitNames.this, R.style.tab1_txtapperance_cancelled_med);
			    tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

		/**
		 * Replaces the whole content. It clears first so repeated reloads do not append
		 * duplicates, adds units in the order getItems() yields, then notifies the ListView to
		 * redraw.
		 */
		void setUnits(final OperatorList units) {
			clear();
			for (final UnitName unit : units.getItems())
				add(unit);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			final View gridView;
			final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated on every call and convertView is not used, so no styling from
			// a previously shown row can carry over into this one.
			gridView = layoutInflater.inflate(layoutId, parent, false);

			final TextView name = (TextView) gridView.findViewById(R.id.row_ul_tvName);
			final TextView precission = (TextView) gridView.findViewById(R.id.row_ul_tvPrecission);

			final UnitName unitName = getItem(pos);

			name.setText(unitName.getName4());
			precission.setText(unitName.getPrecisionLabel());

			applyStrikeStyle(name, !unitName.isActive());
			applyStrikeStyle(precission, !unitName.isActive());
			return gridView;
		}
	}

	//adapter używany do wyświetlania listy jednostek miary
	private UnitNameAdapter adapter = null;

	//obsługa kliknięcia na element listy. Wywoływana jest normalna opcja selekcji elementu
	//zwraca nazwę wybranej jednostki miary
	@Override
	protected void applySelection(final SelectionResult selection, int initSelId) {
		try {
			// firstChecked and secondChecked come from the two check boxes through readSelection()
			// and are passed straight to getUnitNames as its filter flags.
			OperatorList units = TAppAndroPos.getInstance().getDatabase2().getUnitNames(false,selection.firstChecked, selection.secondChecked);

			//apply loaded unit names on list view adapter
			adapter.setUnits(units);

		} catch (DatabaseException e) {
			// On a database error the adapter keeps the rows it already had, and the exception is
			// only shown in an alert.
			AppContext.getAlertService().showException(this, getString(R.string.app_err_DatabaseError), e.getMessage(), e);
		}
	}

	@Override
	public ResourceProvider.ResourceType getType() {
		return ResourceProvider.ResourceType.rt04_unitNames;
	}

	/**
	 * Handler for the add button. It opens UnitDialog on a new, empty UnitName and only runs when
	 * enterOnce() allows it. If building or showing the dialog throws, onResult() is called before
	 * the error is shown.
	 */
	public void onBtnAddUnit(View view) {
		if (enterOnce())
			try {	//wywołanie Dialogu z edytorem jednostki miary
				final UnitDialog dialog = new UnitDialog(this);
				final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
				dialog.bindUnit(new UnitName(), db, this);
				dialog.show(getSupportFragmentManager(),"");

			} catch (Exception e) {
				onResult(); //odblokuj na wszelki wypadek możliwość wyboru
				AppContext.getAlertService().showException(this, 
						getString(R.string.alertUi_error), e.getMessage(), e);
			}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout resource id is resolved from a theme attribute, so the active theme decides
		// which layout this activity inflates.
		setContentView(AndroidUtils.resolveThemeAttr(getTheme(),R.attr.alt_activity_listunitnames));

		// Defaults to mode 1, which returns the picked unit, when the caller sends no SelectAction
		// extra.
		selectAction = getIntent().getIntExtra("SelectAction",1);

		firstCheckBox = (CheckBox) findViewById(R.id.acty_cl_cbActiveYes);
		secondCheckBox = (CheckBox) findViewById(R.id.acty_cl_cbActiveNo);

		// The same pending-exchange condition blocks deactivate and restore in
		// UnitNameClickListener.
		if( TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
			//zablokuj opcję dodawania jednostki
			AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);
		}

		// These initial states are what readSelection() feeds into the first applySelection call
		// at the end of onCreate.
		firstCheckBox.setChecked(true);
		secondCheckBox.setChecked(false);

		MutualCheckListener changeListener = new MutualCheckListener();

		firstCheckBox.setOnCheckedChangeListener(changeListener);
		secondCheckBox.setOnCheckedChangeListener(changeListener);

		ListView list = (ListView) findViewById(R.id.acty_cl_lvItems);
		//nastaw adapter
		int rowId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listunitname_line);
		// The adapter has to be assigned before applySelection runs, because applySelection calls
		// adapter.setUnits.
		list.setAdapter(adapter = new UnitNameAdapter(this,rowId));
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		//ustaw widok z label No items
		list.setEmptyView(findViewById(android.R.id.empty));

		//zastosuj pierwotny wybór
		applySelection(readSelection(), -1);
		
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
		// The result intent always carries SelectAction back, so the caller can tell which mode
		// produced it.
		if (enterOnce()) {
			//jeśli wybór jest w trybie ListView.SELECT dodaj wybraną pozycję do intencji
			final Intent intent = new Intent();
			intent.putExtra("SelectAction", selectAction);
			switch( selectAction ) {
			case 1:
				// Only an active unit can be returned. An inactive pick calls onResult() and shows
				// an info message, and the activity stays open.
				final UnitName item = (UnitName)parent.getItemAtPosition(position);
				if( item.isActive()) {
					//zapisujemy wpisz zatwierdzenia wybranej jednostki miary
					intent.putExtra("UnitNameId", String.valueOf(item.getUnitNameId()));
					setResult(Activity.RESULT_OK, intent);
					onResult();
					finish();					
				}
				else {
					onResult();
					AppContext.getAlertService().showInfo(this, R.string.activity_ul_cannotSelectInactiveUnit);
				}
				break;
			case 2:	//tryb edycji; dla nieaktywnych jednostek pokazujemy menu przywracania
				//pokaż dialog edycji
				final UnitName clone = ((UnitName)parent.getItemAtPosition(position)).clone();
				// Inactive units get no editor. They fall through to the menu a long click shows,
				// which for them holds only the restore item.
				if( clone.isActive())
					try {	//wywołanie Dialogu z edytorem jednostki miary
						final UnitDialog dialog = new UnitDialog(this);
						dialog.bindUnit(clone, 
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
	 * Builds a menu for the pressed unit. An active unit gets edit at position 0 and delete at
	 * position 1; an inactive unit gets only restore at position 0. UnitNameClickListener relies
	 * on exactly these positions, and the icons come from attributes of R.style.AppTheme.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		//dla długiego kliknięcia pokaż dialog wyboru edytuj/usuń
		final UnitName clone = ((UnitName)parent.getItemAtPosition(position)).clone();

		final IconItem[] items;

		/*
		* Start: Extract the icons from the theme
		* */
		if( clone.isActive()) {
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

        //pokaż dialog edycji istniejącej jednostki
		int rowId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
    	final KbdDialogFragment dialog = new SelectionDialogFragment(clone.getName4(),
    			false, 
    			new IconItemAdapter(this,rowId,items),
    			new UnitNameClickListener(clone),
    			true,
    			this);
		// The TypedArray is recycled after its resource ids have been copied into the IconItems,
		// so the ids stay usable for the dialog.
		if( styledAttrs != null )
			styledAttrs.recycle();

    	dialog.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");
		// Returning true consumes the long click, so no ordinary item click follows it.
		return true;
    }

	/*
	 * Podklasa definiująca obsługę wyboru opcji z menu jednostki miary
	 */
	private class UnitNameClickListener implements SelectionDialogFragment.SelectionListener{
	
		/**
		 * The cloned unit this menu acts on; edit, deactivate and restore all change this
		 * instance.
		 */
		final private UnitName unit;
		
		private UnitNameClickListener(final UnitName unit) {
			this.unit = unit;
		}
		
		@Override
		public void onCancelled(String id) {
		}
	
		/**
		 * Dispatches on the unit's active flag and the chosen position, following the item order
		 * built in onItemLongClick, and always returns true.
		 */
		@Override
		public boolean onItemChosen(String id, final AdapterView<?> parent, final View view, final int position, final long id2) {
			if( unit.isActive()) {
				if( position == 0 ) {// edytuj jednostkę
					//wywołanie Dialogu z edytorem jednostki miary
					final UnitDialog dialog = new UnitDialog(ActivityListUnitNames.this);
					dialog.bindUnit(unit, 
							TAppAndroPos.getInstance().getDatabase2(), 
							ActivityListUnitNames.this);
					dialog.show(getSupportFragmentManager(),"");
				}
				else if( position == 1) {//dezaktywuj jednostkę
					if( TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
						AppContext.getAlertService().showInfo(ActivityListUnitNames.this, R.string.app_cannotDeleteElementDueToExternalExchange);
						return true;
					}
					try {
						// Deactivation is refused while any product still uses this unit. For
						// example, a count of 3 shows a warning with 3 in its text and leaves the
						// unit unchanged.
						final ProductFilter filter = ProductFilter.ofUnitNameIdIn(unit.getUnitNameId());
						final int productCount = TAppAndroPos.getInstance().getDatabase2().countQuery(filter);
						if( productCount>0 ) {
							String msg = getString(R.string.activity_ul_cannotDeleteUnitNameWithRelativeItems, Integer.valueOf(productCount));
							AppContext.getAlertService().showWarningDialog(ActivityListUnitNames.this, getString(R.string.alertUi_warning), msg);
						}
						else {
						//Procedura dezaktywacji jednostki
							final AuthCallback callback = new AuthCallback(){
								// Runs after authorize for Permission.EditUnitNames. On acceptance
								// the active flag is cleared, the row is written with setRowCheck,
								// and the list is reloaded with the current check box filter;
								// otherwise the access-denied message is shown.
								@Override
								public void onResult(boolean accepted) {
									if (accepted)
										try {
											unit.setActive(false);
											TAppAndroPos.getInstance().getDatabase2().setRowCheck(unit, false);
											applySelection(readSelection(), -1);
										} catch (DatabaseException e2) {
											AppContext.getAlertService().showExceptionRes(ActivityListUnitNames.this, R.string.app_err_DatabaseError, e2);
										}
									else
										TAppAndroPos.getInstance().getPrinterConfig()
											.showAccessDenied(Permission.EditUnitNames, ActivityListUnitNames.this, null,null);
								}
	
							};
							TAppAndroPos.getInstance().getPrinterConfig()
								.authorize(Permission.EditUnitNames, ActivityListUnitNames.this, callback);
						}
							
					} catch (Exception e) {
						// A failure in building the filter, counting products or starting
						// authorization ends here and is shown as a database error.
						AppContext.getAlertService().showExceptionRes(ActivityListUnitNames.this, R.string.app_err_DatabaseError, e);
					}
				}
			}
			else {
				// Restore path for an inactive unit. It uses the same exchange block and
				// permission as deactivation but sets the active flag back to true.
				if( position == 0 ) {//aktywuj jednostkę
					if( TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
						AppContext.getAlertService().showInfo(ActivityListUnitNames.this, R.string.app_cannotDeleteElementDueToExternalExchange);
						return true;
					}
					final AuthCallback callback = new AuthCallback(){
						@Override
						public void onResult(boolean accepted) {
							if (accepted)
								try {
									unit.setActive(true);
									TAppAndroPos.getInstance().getDatabase2().setRowCheck(unit, false);
									applySelection(readSelection(), -1);
								} catch (DatabaseException e2) {
									AppContext.getAlertService().showExceptionRes(ActivityListUnitNames.this, R.string.app_err_DatabaseError, e2);
								}
							else
								TAppAndroPos.getInstance().getPrinterConfig()
									.showAccessDenied(Permission.EditUnitNames, ActivityListUnitNames.this, null,null);
						}

					};
					TAppAndroPos.getInstance().getPrinterConfig()
						.authorize(Permission.EditUnitNames, ActivityListUnitNames.this, callback);
				}

			}

			return true;
		}
		
	}

}
