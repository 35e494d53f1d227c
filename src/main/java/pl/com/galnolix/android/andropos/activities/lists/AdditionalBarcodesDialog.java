/*
 * Shows a product's extra barcodes in a dialog list. New barcodes come from the Add button, which
 * opens an edit dialog, or from the scanner, which validates the code and stores it at once.
 * Tapping a row opens a menu to edit or delete that barcode. `setup` must be called before the
 * dialog is created, because `onCreateDialog` reads `itemList`. Every change to `itemList` is
 * followed by `refresh`, which rebuilds the adapter from the collection. While the dialog is
 * started it is the scanner's only listener. When an exchange is needed and the main screen is not
 * shown, adding, row actions and scanning are all blocked.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.catalog.Barcode;
import app.catalog.CodedException;
import app.catalog.ItemCollection;
import app.catalog.Product;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import decimal.Amounts;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class AdditionalBarcodesDialog
	extends MemDialogBase
	implements ResourceProvider, AdapterView.OnItemClickListener, BarcodeListener {
	
	/**
	 * Shared with the edit dialogs and the scan handler; it is the list's only source of rows.
	 */
	private ItemCollection itemList = null;
	/**
	 * Supplies the product id for every barcode created here.
	 */
	private Product document = null;
	private PosDatabase database = null;
	private BarcodeAdapter adapter = null;
	/**
	 * Passed unchanged to validation and to the edit dialog.
	 */
	private String sourceTag = "";

	/**
	 * Counts Add clicks. Only the click that raises it to 1 opens a dialog, so a second click
	 * while that dialog is open raises it to 2 and is ignored. Only the add dialog's cancel
	 * callback resets it to 0.
	 */
	private int openGuard = 0;
	
	@Override
	public ResourceType getType() {
		return ResourceType.rt00_undefined;
	}
	
	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_additionalbarcodes;
	}
	
	@Override
	protected String getTitle() {
		return getString(R.string.lt_dialog_mem_bs_title);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The views below are looked up in contentView, and only after the base dialog has been
		// created.
		Dialog result = super.onCreateDialog(savedInstanceState);
		
		final ListView listView = (ListView)contentView.findViewById(R.id.lt_dialog_mem_bs_lvItems);
		listView.setAdapter(adapter = new BarcodeAdapter(getActivity(), R.layout.rowlayout_dialog_additionalbarcodes_line));
		listView.setOnItemClickListener(this);
		listView.setEmptyView(contentView.findViewById(android.R.id.empty));
		
		final Button btnAdd = (Button)contentView.findViewById(R.id.lt_dialog_mem_bs_btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddDialog();
			}
		});
		
		// The index row is shown only with the operator cache on, and it is filled only when the
		// collection has a default barcode.
		if (AppContext.getApp().getDeviceProfile().isOperatorCacheEnabled()) {
			contentView.findViewById(R.id.lt_index).setVisibility(View.VISIBLE);
			final TextView tvIndex = (TextView)contentView.findViewById(R.id.tv_index);
			final Barcode defaultItem = itemList.getDefaultItem();
			if (defaultItem != null) {
				tvIndex.setText(defaultItem.getCode());
			}
		}
		
		// This is the same block condition that onItemClick and the scanner handler check.
		if (TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
			AndroidUtils.setViewTreeEnabled(btnAdd, false);
		}
		
		// itemList must already be set through setup; otherwise this call fails.
		adapter.setItems(itemList);
		
		return result;
	}
	
	@Override
	protected void onOk() {
	}
	
	/**
	 * Must run before the dialog is created.
	 */
	public void setup(
		ItemCollection itemList,
		Product document,
		String sourceTag,
		PosDatabase database,
		DialogInterface.OnCancelListener cancelListener3)
	{
		this.itemList = itemList;
		this.document = document;
		this.database = database;
		this.sourceTag = sourceTag;
		this.cancelListener3 = cancelListener3;
	}
	
	@Override
	public void refresh() {
		// Clears the adapter and refills it in the collection's order.
		adapter.setItems(itemList);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown())
			return;
		
		// Stops keyboard input reaching this dialog while the row menu is open.
		keyboardManager.removeListener(this);
		
		// Wybrany przedmiot
		final Barcode item = (Barcode)parent.getItemAtPosition(position);
		
		// Odpowiednie ikony
		final TypedArray ta = getActivity().getTheme().obtainStyledAttributes(
			R.style.AppTheme,
			new int[] { 
				R.attr.icon_item_48_dlg,
				R.attr.icon_deletetrash_48_dlg 
			});
		
		// Lista dostępnych operacji 
		final IconItem[] items = new IconItem[]{
			new IconItem(ta.getResourceId(0, 0), R.string.item_selEdit),
			new IconItem(ta.getResourceId(1, 0), R.string.item_selDelete),
		};
		
		final int layoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
		// The menu's title is the barcode's code. The chosen position goes to a listener bound to
		// this row's item.
		final SelectionDialogFragment dlg = new SelectionDialogFragment(
			item.getCode(),
			false,
			new IconItemAdapter(getActivity(), layoutId, items),
			new BarcodeOptionsListener(item),
			true,
			new CancelHandler(this));
		
		dlg.show(getActivity().getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");
	}
	
	private void showAddDialog() {
		
		// A pre-increment, so only the transition from 0 to 1 opens a dialog.
		if (++openGuard == 1) {
			
			keyboardManager.removeListener(this);
			
			// Tworzymy nowy, pusty przedmiot
		    final Barcode newItem = new Barcode(
		    	document.getProductId(),
		    	"",
		    	Amounts.ONE,
		    	"",
		    	1,
			    Amounts.ZERO,
		    	null);
	
		    // The new barcode has an empty code; it is not added to itemList here.
		    final ItemEditDialog dlg = new ItemEditDialog();
		    dlg.setItem(
		    	newItem,
		    	itemList,
		    	document,
		    	database,
		    	sourceTag,
		    	this,
		    	new CancelHandler(
		    		this,
		    		new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
	
							// Re-arms the Add button once the add dialog is cancelled.
							openGuard = 0;
						}
					}));
		    
		    dlg.show(getParentFragmentManager(), "");
		}
	}
	
	/******************************************************************************
	                            BarcodeListener 
	 ******************************************************************************/
	
	@Override
	public boolean accept(final String barcodeCode) {
		
		// Chcemy używać tego w warstwie UI
		getActivity().runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					
					// Blocked like the add button and the row menu.
					if (TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown())
						return;
					
					// The scanned code is wrapped in a barcode and validated first. If validation
					// throws, an alert is shown and itemList is left unchanged.
					try {
					    final Barcode barcode = new Barcode(
				    		document.getProductId(),
				    		barcodeCode,
				    		Amounts.ONE,
				    		"",
				    		1,
				    		Amounts.ZERO,
				    		null);
						
					    // W przypadku niepowodzenia zgłasza wyjątek
					    ItemEditDialog.validateItem(
					    	getActivity(),
					    	database,
					    	itemList,
					    	barcode,
					    	document,
					    	sourceTag,
					    	"");
						
						// Stored only after validation passed, then a beep plays and the list is
						// rebuilt.
						itemList.putItem(barcode);
	
						// Dźwięk skanera
						AndroidUtils.playSound(R.raw.item_scan_beep);
	
						// Odświeżamy listę
						refresh();
					}
					catch (CodedException ce) {

				        // A rejected code shows the error's message under the invalid-barcode
				        // title.
				        AppContext.getAlertService().showErrorCancellable(
				        	getActivity(),
				        	getString(R.string.lt_dialog_mem_bs_notvalid),
				        	ce.getMessage(),
				        	new CancelHandler(AdditionalBarcodesDialog.this));
					}
					catch (DatabaseException de) {
	
				        AppContext.getAlertService().showErrorCancellable(
				        	getActivity(),
				        	getString(R.string.app_err_DatabaseError),
				        	de.getMessage(),
				        	new CancelHandler(AdditionalBarcodesDialog.this));
					}
				}
		});
		
		// Returns true before the posted work runs, so blocked or rejected scans are reported as
		// accepted too.
		return true;
	}
	
	/**
	 * Reakcja na wybór operacji dla pozycji.
	 */
	private class BarcodeOptionsListener
		implements SelectionDialogFragment.SelectionListener {
		
		/**
		 * The row the menu was opened for; edit and delete act on this same object.
		 */
		private final Barcode item;
		
		private BarcodeOptionsListener(Barcode item) {
			this.item = item;
		}
		
		@Override
		public void onCancelled(String tag) {
		}
		
		@Override
		public boolean onItemChosen(String tag, AdapterView<?> parent, View view, int position, long id) {
			
			// Keyboard input is detached again before either action.
			keyboardManager.removeListener(AdditionalBarcodesDialog.this);
			// Positions follow the order of the menu items: 0 is edit and 1 is delete. Any other
			// position does nothing but still returns true.
			switch (position) {
				case 0:

					// Wybrano "Edytuj w..."
					final ItemEditDialog dlg = new ItemEditDialog();
					dlg.setItem(
						item,
						itemList,
						document,
						database,
						sourceTag,
						AdditionalBarcodesDialog.this,
						new CancelHandler(AdditionalBarcodesDialog.this));
					
					dlg.show(getParentFragmentManager(), "");

					break;

				case 1:

					// Wybrano "Usuń"
					itemList.remove(item);
					// Deletion takes effect immediately, with no confirmation.
					refresh();
					
					break;
			}
			
			return true;
		}
	}
	
	@Override
	public void onStart() {
		
	    // Clears every other listener so that scans reach only this dialog.
	    BarcodeReader cardService = TAppAndroPos.getInstance().getCardService();
	    
	    // Usuwamy wszystkich i dodajemy tylko nasz
	    cardService.removeAllListeners();
	    cardService.addListener(this);
	    
		super.onStart();
	}
	
	@Override
	public void onPause() {
		
		BarcodeReader cardService = TAppAndroPos.getInstance().getCardService();
		// Unlike onStart, this checks for a missing reader before detaching.
		if (cardService != null) {
		    cardService.removeListener(this);
		}
		super.onPause();
	}
	
	private class BarcodeAdapter
		extends ArrayAdapter<Barcode> {

		private final int rowLayout;
		private final Context context;
		
		private BarcodeAdapter(Context context, int rowLayout) {
			super(context, rowLayout);

			this.rowLayout = rowLayout;
			this.context = context;
		}

		void setItems(ItemCollection itemList) {
			
			// Clears before adding, so repeated refreshes never duplicate rows.
			clear();
			for (Barcode item : itemList.getItems()) {
				add(item);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 
			// A new row is inflated on every call; convertView is never reused.
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rowView = inflater.inflate(rowLayout, parent, false);
		    final TextView tvBarcode = (TextView)rowView.findViewById(R.id.lt_addBcd_tvBarcode);
		    final TextView tvMultip = (TextView)rowView.findViewById(R.id.lt_addBcd_tvMultiplier);
		    final TextView tvValueM = (TextView)rowView.findViewById(R.id.lt_addBcd_tvPrice);

		    final Barcode item = getItem(position);

		    if (tvBarcode != null) {
		    	tvBarcode.setText(item.getCode());
		    }

		    if (tvMultip != null) {
		    	// The multiplier is shown with scale 4.
		    	tvMultip.setText(item.getMultiplier().formatScale(4));
		    }
		    
		    if (tvValueM != null) {
		    	
		    	// Przy zerowej cenie pokazujemy poziom ceny
		    	if (item.getPrice().isZero()) {
		    		// A zero price shows a short price-level label instead. Levels 1 to 4 map to
		    		// indexes 0 to 3; for example, level 2 gives index 1, the level-2 label. A
		    		// level outside 1 to 4 throws ArrayIndexOutOfBoundsException.
		    		int index = item.getPriceLevel() - 1;
					final int priceLevelResId = new int[] {
						R.string.app_priceLevel1_shrt,
						R.string.app_priceLevel2_shrt,
						R.string.app_priceLevel3_shrt,
				    	R.string.app_priceLevel4_shrt,
					} [index];
		    		tvValueM.setText(priceLevelResId);
		    	}
		    	else {
		    		// A nonzero price is shown with the "0.00" pattern.
		    		tvValueM.setText(item.getPrice().format("0.00"));
		    	}
		    }
		    
		    return rowView;
		}
	}
}
