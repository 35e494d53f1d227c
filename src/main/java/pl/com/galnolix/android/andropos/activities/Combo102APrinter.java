/*
 * Shows the favourite products in a list and a grid that share one adapter, and adds a tapped
 * product to the receipt of the hosting sale activity. onCreateView inflates a layout chosen by
 * the theme and binds both views to the adapter. It then shows the control for the stored view
 * mode and fills the adapter from the database. refresh reloads the same adapter later. The
 * adapter queries favourites sorted by orderBy, wraps each product as a ProductItem or
 * MelviLixItem, and onItemClick decides from that wrapper how the tap reaches processReceipt.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.logging.Level;

import app.catalog.EntityList;
import app.catalog.OperatorProfile.OperatorRole;
import app.catalog.Product;
import app.catalog.ProductType;
import app.db.DatabaseException;
import app.db.PosDatabase.ProductColumn;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.ui.AppContext;

import device2.DeviceTypeDetector;
import device2.DeviceTypeDetector.DeviceType;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class Combo102APrinter extends ProductListBaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Label found in the layout under android.R.id.empty; loadItems writes the empty-list message
	 * into it, so it is looked up before the adapter is first reloaded.
	 */
	private TextView emptyView;
	
	@Override
	protected String getPreferenceKey() {
		return "FragItmsFavo";
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout comes from the theme attribute alt_sale_productitems, so each theme can
		// supply its own resource; passing true makes resolveAttribute follow references to the
		// final resource id.
		TypedValue ta = new TypedValue(); 
        getContext().getTheme().resolveAttribute(R.attr.alt_sale_productitems, ta, true);
        View v = inflater.inflate(ta.resourceId, container, false);
        
        
        emptyView = (TextView)v.findViewById(android.R.id.empty);
        
		// Both list and grid are bound to one adapter, so a single reload fills whichever is
		// visible; a DatabaseException anywhere in this block is shown as an alert and the view is
		// still built and returned, possibly with no items.
		try {
			
			// Utwórz adapter listy towarów
			adapter = new FavoriteItemsAdapter(getActivity());
			
			// Połącz listView z adapterem i dodaj reakcję na przyciśnięcie pozycji listy
			listView = (ListView)v.findViewById(R.id.listProductItems_lv1);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			
			// Dołącz drugą kontrolkę do tego samego adaptera
			gridView = (AbsListView)v.findViewById(R.id.listProductItems_gv1);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);
			gridView.setOnItemLongClickListener(this);
			
			DeviceTypeDetector deviceTypeDetector = AppContext.getApp().getDeviceProfile();
			// On the listed device types nested scrolling is turned on for both views, so they can
			// scroll inside an enclosing scrolling parent.
			if (deviceTypeDetector.getDeviceType().isOneOf(DeviceType.SunmiPortrait, DeviceType.K2Pay, (DeviceType.Pax))) {
				if (listView != null) listView.setNestedScrollingEnabled(true);
				if (gridView != null) gridView.setNestedScrollingEnabled(true);
			}	

			// Pokaż kontrolkę zgodnie z trybem widoku
			viewMode = loadViewMode();
			// The visible control is chosen from the stored view mode before the adapter is
			// filled.
			updateListVisibility(viewMode);

			// Wypełnij listView towarami
			adapter.reload();
			
		} catch (DatabaseException e) {
			AppContext.getAlerts().showExceptionRes(getActivity(), R.string.fr_productlist_cantCreateItemsList, e);
		}
		
		DeviceTypeDetector deviceTypeDetector = AppContext.getApp().getDeviceProfile();
		// On compact devices and on the listed device types the lay1 section of the layout is
		// hidden.
		if (AppContext.getInstance().getDeviceInfo().isCompact() || deviceTypeDetector.getDeviceType().isOneOf(DeviceType.NexGo, DeviceType.K2Pay, DeviceType.AldelinSDF64)) {
			((LinearLayout)v.findViewById(R.id.listProductItems_lay1)).setVisibility(View.GONE);
		}
		
		// The up and top buttons are hidden in this fragment.
		Button btnUp = (Button)v.findViewById(R.id.listProductItems_btnUp);
		btnUp.setVisibility(View.GONE);
		
		Button btnTop = (Button)v.findViewById(R.id.listProductItems_btnTop);
		btnTop.setVisibility(View.GONE);
		
		// Przycisk przełączania widoku lista/siatka
		Button btnSwitchView = (Button)v.findViewById(R.id.listProductItems_btnViewMode);
		// The view-mode button may be absent from the layout; its label starts from the current
		// mode, and each click toggles the mode and then relabels the button from the new mode.
		if (btnSwitchView != null) {
			updateViewModeButton(btnSwitchView);
			btnSwitchView.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleViewMode();
					updateViewModeButton((Button)v);
				}
			});
		}
		
		// On the terminal recognised by isScoBfTerminal, an operator with the Cashier role cannot
		// switch between list and grid.
		if (TAppAndroPos.getInstance().isScoBfTerminal()) {
			if (TAppAndroPos.getInstance().getOperator().getRole() == OperatorRole.Cashier) {
				if (btnSwitchView != null)
					btnSwitchView.setVisibility(View.GONE);
			}
		}
		
		if (deviceTypeDetector.getDeviceType().isOneOf(DeviceType.SunmiPortrait, DeviceType.Pax)) {
			if (btnSwitchView != null) {
				btnUp.setVisibility(View.INVISIBLE);
				btnUp.setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}
	
	/**
	 * Wczytaj ulubione towary do listy
	 * 
	 */
	@Override
	public void refresh() {
		// A null adapter means the view was never created, so nothing is loaded. A failure goes to
		// showError when the host is an ActivitySale, to a database-error alert for other hosts,
		// and only to the log when the fragment has no activity.
		try {
			if (adapter != null)
				adapter.reload();
		} catch (Throwable e) {
			FragmentActivity a = getActivity();
			if (a != null) {
				if (a instanceof ActivitySale)
					((ActivitySale)a).showError(e);
				else
					AppContext.getAlerts().showExceptionRes(a, R.string.app_err_DatabaseError, e);
			} else
				AppContext.getLogger().log(Level.SEVERE, "Wyj\u0105tek podczas od\u015bwie\u017cania listy towar\u00f3w.", e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		ListItem item = (ListItem)parent.getItemAtPosition(position);

		FragmentActivity a = getActivity();
		ActivitySale ap = null;
		if (a instanceof ActivitySale)
			ap = (ActivitySale) a;

		// A ProductItem is added only when the host reports isSingleKeyPress, and resetCounter
		// runs after that attempt even if processReceipt throws. A MelviLixItem is added on every
		// tap without that check. Without an ActivitySale host neither is added, and any other
		// item type raises an error.
		try {
			if (item instanceof ProductItem) {
				if (ap != null) if (ap.isSingleKeyPress()) try {
					 // Dodaj towar do paragonu
					ap.processReceipt(((ProductItem)item).product);
				} finally {
					ap.resetCounter();
				}
			} else if (item instanceof MelviLixItem) {
				Product product = ((MelviLixItem)item).product;
				if (ap != null) ap.processReceipt(product);
			} else
				throw new Exception(getString(R.string.app_err_UnexpectedError));
			
		} catch (Throwable e) {
			// Errors go to the sale activity when it is the host, otherwise to an alert saying the
			// item could not be added.
			if (ap != null)
				ap.showError(e);
			else
				AppContext.getAlerts().showExceptionRes(getActivity(), R.string.fr_productlist_cantAddItemToReceipt, e);
		}
	}

	// --------------------------------------------------------------------------
	
    /**
     * Adapter listy ulubionych towarów
     * 
     */
    private class FavoriteItemsAdapter extends ProductListAdapter {

		public FavoriteItemsAdapter(Context context) {
			super(context, R.layout.rowlayout_productitems);
		}

    	/**
    	 * Reloading always runs the full favourites query again through loadItems.
    	 */
    	@Override
    	void reload() throws DatabaseException {
    		loadItems();
    	}

    	void loadItems() throws DatabaseException {
    		// ########## Przygotuj listę towarów
    		
			Filter filter = ProductFilter.ofFavorite();
			
			EntityList items;
			
			// Only these columns are read for each favourite product.
			ProductColumn[] columns = new ProductColumn[]{
				ProductColumn.ifProductId, ProductColumn.ifGroupId,
				ProductColumn.ifName, ProductColumn.ifDescription1, 
				ProductColumn.ifPrice1, ProductColumn.ifPrice2, ProductColumn.ifPrice3, ProductColumn.ifPrice4,
				ProductColumn.ifProductType, ProductColumn.ifVatRateId,
				ProductColumn.ifDefaultBarcode, ProductColumn.ifTangoBarcode,
				ProductColumn.ifFavorite, ProductColumn.ifImageLink
			};
			// wykonaj zapytanie
    		items = TAppAndroPos.getInstance().getDatabase().buildSortedQuery(columns, orderBy, false, filter);

			// The adapter is cleared only after the query has succeeded, so a DatabaseException
			// from the query leaves the previous items on screen.
			clear();
			for (int i=0; i < items.size(); i++) {
    			Product item = (Product) items.get(i);
    			// Gastro sets are wrapped as MelviLixItem, which is added without the beginAction
    			// guard, except on Sunmi and K2Pay devices, where they are treated as ordinary
    			// products.
    			if (item.getProductType() == ProductType.v06_MELVILIX && !TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceType.Sunmi, DeviceType.K2Pay))
    				add(new MelviLixItem(item));
    			else    
        			add(new ProductItem(item));
    		}
			
			// One notification after the whole loop lets both bound views redraw once.
			notifyDataSetChanged();
			   		
    		// The empty label is set only while the fragment is attached to an activity, because
    		// getString needs a host; with zero favourites it shows fr_productlist_emptyList,
    		// otherwise it is blanked.
    		if (isAdded())
    			if (getActivity() != null) {
    				if (items.size() == 0)
    					emptyView.setText(getString(R.string.fr_productlist_emptyList));
    				else
    					emptyView.setText("");
    			}
    	}

    }

}
