/*
 * Abstract fragment that shows products and product groups in a list or a grid and offers a
 * long-press menu for each product. Subclasses supply the data, the two list views and a
 * preference key. The inner adapter turns each ListItem into a row view, choosing the layout
 * through getItemLayout and the current viewMode. The view mode is saved per subclass key and
 * switches which of listView and gridView is visible. A long press on a product opens a four-entry
 * menu: edit, toggle favourite, details and delete. Every change refreshes this list and, if one
 * is set, the other list in selectionListener.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import image.cache.ResourceCache;
import app.catalog.OperatorProfile;
import app.catalog.Product;
import app.catalog.ProductGroup;
import app.catalog.ProductItemList;
import app.catalog.ProductType;
import app.db.DatabaseException;
import app.db.PosDatabase;
import decimal.Decimal;
import device2.DeviceTypeDetector;
import app.dialogs3.KbdDialogFragment;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.receipt3.ReceiptEditor;
import app.db.result.Struct;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ProductItemDialog;
import pl.com.galnolix.android.andropos.activities.reports.SubtotalsDialog;
import pl.com.galnolix.android.andropos.activities.reports.ProductInfoDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Reports itself as the rt01_productItems resource and handles long clicks on rows by opening the
 * product menu.
 */
abstract class ProductListBaseFragment extends Fragment implements AdapterView.OnItemLongClickListener, 
																   ResourceProvider{

	/**
	 *  Klasa abstrakcyjna którą dziedzicza klasy wymogujace listowania produktów i grup produktów
	 *   
	 *  Dane do listy pobierane przez klasy pochodne
	 *  Wyglad pojedynczego wiersza oraz jego zawartosc defniiowany przez klase ProductListAdapter
	 */
	
	protected ProductListAdapter adapter = null;
	/**
	 * Starts as Normal; subclasses can replace it with the stored value from loadViewMode.
	 */
	protected ViewMode viewMode = ViewMode.vm01_Normal;
	/**
	 * Set by subclasses. updateListVisibility dereferences both listView and gridView, so both
	 * must be assigned before setViewMode or toggleViewMode runs.
	 */
	protected AbsListView listView = null;
	protected AbsListView gridView = null;
	
	/**
	 * Second list that refreshAfterChange also refreshes. When it is null, only this fragment is
	 * refreshed.
	 */
	protected ResourceProvider selectionListener = null;
	
	/**
	 * Holds the edit dialog from the last "edit" menu choice; it stays null until that entry has
	 * been chosen once.
	 */
	private ProductItemDialog productDialog = null;
	
	/**
	 * Set by loadOrderBy. A stored value of "Name" selects ifName, and any other string selects
	 * ordering by default barcode.
	 */
	protected PosDatabase.ProductColumn orderBy = PosDatabase.ProductColumn.ifName;
	
	/**
	 * Saved with toString and read back with valueOf, so renaming a constant makes previously
	 * stored preferences fail to parse.
	 */
	protected enum ViewMode{vm01_Normal, vm02_LargeIcon};

	// Interfejs implementowany przez reprezentacje wiersza w liście
	protected interface ListItem {};
	
	// Wiersz z produktem
	protected class ProductItem implements ListItem{
		protected Product product;
		protected ProductItem(Product product){
			super();
			this.product = product;
		}
	}

	/**
	 * Has the same shape as ProductItem, but getView sends it to the gastro-set row builder
	 * instead of the product row builder.
	 */
	protected class MelviLixItem implements ListItem{
		protected Product product;
		protected MelviLixItem(Product product){
			super();
			this.product = product;
		}
	}
	
	/**
	 * Has no constructor, so group must be assigned after creation; getGroupView reads it without
	 * a null check.
	 */
	protected class GroupItem implements ListItem{
		protected ProductGroup group;
	}

	// Reprezentacja wiersza w wynikach 
	protected static class ProductViewHolder {
		/**
		 * Which fields are filled depends on the row kind. Gastro-set rows leave description,
		 * price and image null, and group rows keep only name and description.
		 */
		protected TextView nameView;
		protected TextView descriptionView;
		protected TextView priceView;
		protected TextView barcodeView;
		protected ImageView favoriteView;
		protected ImageView itemImageView;
	}	
	
	// Klasa reprezentujaca listę wierszy w liście produktów (Normal, LargeIcon)
	protected abstract class ProductListAdapter extends ArrayAdapter<ListItem> {

		protected final Context context;
		/**
		 * Read once when the adapter is built, so a later change of print-line mode shows only in
		 * a newly created adapter.
		 */
		private final  TAppAndroPos.ItemDescriptionType descriptionType;
		/**
		 * When true, the favourite marker in product rows is always INVISIBLE, whatever the
		 * product's favourite flag.
		 */
		private final boolean cashierMode;
		/**
		 * Placeholder image used when no image file is found under the product's barcode.
		 */
		private final int iconResId;
		private final ResourceCache<String, Bitmap> imageCache;
		
		// Konstruktor
		public ProductListAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			this.context = context;
			// Both settings are taken from the application singleton at construction time.
			descriptionType = TAppAndroPos.getInstance().getPrintLineMode();
			cashierMode = TAppAndroPos.getInstance().isScoBfTerminal();
			
            // Zapamietaj id zasobu defniuacego zdjecie "zdjecie do wstawienia"
			TypedValue typedValue = new TypedValue();
            // With resolveRefs set to true, resourceId holds the final drawable id behind the
            // theme attribute.
            context.getTheme().resolveAttribute(R.attr.icon_photo, typedValue, true);
            iconResId = typedValue.resourceId;
            
            imageCache = TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.Panels);
		}
		
		// Czytaj (na nowo) produkty
		abstract void reload() throws DatabaseException;
		
		// Liczba rodzajow wierszy w liscie produktow
		@Override
		public int getViewTypeCount(){
			// Four row kinds are declared, but getItemViewType is not overridden, so every row
			// reports the same type and recycled views can come from another kind; the
			// getProductView, getMelviLixView and getGroupView methods check the layout id before
			// reusing a view.
			return 4;
		}
		
		// Zwróc wiersz w liscie produktow
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			
			// Dispatches on the item's class. Only ProductItem, MelviLixItem and GroupItem produce
			// a view.
			Object listItem = getItem(position);
				
			if (listItem instanceof ProductItem) {
			    return getProductView(position, convertView, parent, ((ProductItem)listItem).product);
			} else 
			if (listItem instanceof MelviLixItem) {
				return getMelviLixView(position, convertView, parent, ((MelviLixItem)listItem).product);
			} else
			if (listItem instanceof GroupItem) {
				return getGroupView(position, convertView, parent, ((GroupItem)listItem).group);
			}
			return null;
		}
		
	    // Zawartosc pojedynczego wiersza z listy produktów 
	    private View getProductView(int position, View convertView, ViewGroup parent, Product product) {
			
	    	// The recycled view is reused only when its view id equals the layout id that
	    	// getItemLayout picks for this product. Otherwise a new row is inflated and its holder
	    	// is stored in the tag.
	    	ProductViewHolder holder = null;
	        
	    	// For example, in Normal mode a MELVILIX product on a device outside the Sunmi,
	    	// SunmiPortrait, K2Pay and Pax types gets rowlayout_productitems_gastro, and every
	    	// other product gets the theme's row layout.
	    	if (convertView == null||convertView.getId()!=getItemLayout(viewMode, product.getProductType(), false)) {
	            
	            LayoutInflater inflater = ((LayoutInflater)context.getSystemService(
	            		Context.LAYOUT_INFLATER_SERVICE));
	            convertView = inflater.inflate(getItemLayout(viewMode, product.getProductType(), false), parent, false);
	            
	            holder = new ProductViewHolder();

	            holder.nameView = (TextView)convertView.findViewById(R.id.row_productitems_tvName);
	            holder.descriptionView = (TextView)convertView.findViewById(R.id.row_productitems_tvDescription);
	            // For MELVILIX products the price view is hidden and priceView stays null; the
	            // price step further down skips the same type, so it never writes to it.
	            if(product.getProductType() != ProductType.v06_MELVILIX){
	            	holder.priceView = (TextView)convertView.findViewById(R.id.row_productitems_tvPrice);
	            }else{
	            	View v = convertView.findViewById(R.id.row_productitems_tvPrice);
	            	v.setVisibility(View.INVISIBLE);
	            }
	            holder.barcodeView = (TextView)convertView.findViewById(R.id.row_productitems_tvBarcode);
	            holder.favoriteView = (ImageView)convertView.findViewById(R.id.row_productitems_imgFavorite);
	            holder.itemImageView = (ImageView)convertView.findViewById(R.id.row_productitems_imgItem);
	            
	            convertView.setTag(holder);
	            
	        } else {
	            
	            holder = (ProductViewHolder)convertView.getTag();
	        }
	        
	        holder.nameView.setText(product.getName());
	        // descriptionType is read through the fragment's adapter field, so that field must be
	        // assigned before any row is drawn. Because descriptionType holds a single value, at
	        // most one text is added: for Desc2 with description2 "500 ml", the list is ["500
	        // ml"]. With no match, the description view is set to GONE.
	        ArrayList<String> descriptions = new ArrayList<String>();
	        if(product.getDescription1()!=null && !product.getDescription1().isEmpty() && adapter.descriptionType == TAppAndroPos.ItemDescriptionType.Desc1) descriptions.add(product.getDescription1());
	        if(product.getDescription2()!=null && !product.getDescription2().isEmpty() && adapter.descriptionType == TAppAndroPos.ItemDescriptionType.Desc2) descriptions.add(product.getDescription2());
	        if(product.getDescription3()!=null && !product.getDescription3().isEmpty() && adapter.descriptionType == TAppAndroPos.ItemDescriptionType.Desc3) descriptions.add(product.getDescription3());
	        if(product.getDescription4()!=null && !product.getDescription4().isEmpty() && adapter.descriptionType == TAppAndroPos.ItemDescriptionType.Desc4) descriptions.add(product.getDescription4());
	        if(product.getDescription5()!=null && !product.getDescription5().isEmpty() && adapter.descriptionType == TAppAndroPos.ItemDescriptionType.Desc5) descriptions.add(product.getDescription5());
	        // The default barcode becomes the description only in LargeIcon mode and only for the
	        // Text description type.
	        if(viewMode == ViewMode.vm02_LargeIcon && product.getDefaultBarcode() != null && !product.getDefaultBarcode().isEmpty() && adapter.descriptionType == TAppAndroPos.ItemDescriptionType.Text) descriptions.add(product.getDefaultBarcode());	        
	        if(descriptions.size() > 0){
		        String details = StringUtils.join("\n", descriptions.toArray(new String[descriptions.size()]));
		        holder.descriptionView.setText(details);
		        holder.descriptionView.setVisibility(View.VISIBLE);
	        }else{
	        	holder.descriptionView.setVisibility(View.GONE);
	        }

	        // kod
	        holder.barcodeView.setText(product.getDefaultBarcode());
	        // cena
	        if(product.getProductType() != ProductType.v06_MELVILIX){
	        	// The price comes from the list chosen by the receipt's current price level; see
	        	// selectPriceSource.
	        	holder.priceView.setText(selectPriceSource(product).format("0.00 "));
	        }
	        // ulubiony
	        int vFav = View.INVISIBLE;
	        if(!cashierMode){
	        	if(product.getFavorite().intValue() == 0){
	        		if(AppContext.getEnvironment().getDeviceInfo().isCompact()){
		        		vFav = View.GONE;
		        	}else{
		        		vFav = View.INVISIBLE;
		        	}
	        	}else{
	        		vFav = View.VISIBLE;
	        	}
	        }
	        holder.favoriteView.setVisibility(vFav);
	        // obrazek
	        if(holder.itemImageView != null){
	        	if(product.getImagePath().isEmpty()){
	        		String imageName = product.getDefaultBarcode() + ".png";
	        		Bitmap bmp = imageCache.get(imageName, true);
	        		if(bmp == null){
	        			imageName = product.getDefaultBarcode() + ".jpg";
	        			bmp = imageCache.get(imageName, true);
	        			if(bmp == null){
	        				holder.itemImageView.setImageResource(iconResId);
	        				// Returns early because the image is the last field filled in.
	        				return convertView;
	        			}
	        		}
	        		holder.itemImageView.setImageBitmap(bmp);
	        	}else{	        		
	        		holder.itemImageView.setImageBitmap(product.getImage());	        		
	        	}
	        }
	        return convertView;
	    }
	    
	 	// Zawartosc pojedynczego wiersza z listy GastroSetów
	    private View getMelviLixView(int position, View convertView, ViewGroup parent, Product product) {
			
	    	// Gastro-set rows show name, barcode and favourite marker. The layout comes from the
	    	// alt_rowlayout_productitems_gastro theme attribute and serves both the reuse test and
	    	// the inflation.
	    	ProductViewHolder holder = null;
	    	int iLayout;
	    	
	    	TypedValue typedValue = new TypedValue();
	    	Theme theme = getContext().getTheme();
    	    theme.resolveAttribute(R.attr.alt_rowlayout_productitems_gastro, typedValue, true);
    	    iLayout = typedValue.resourceId;
    	    
	    	if (convertView == null||convertView.getId()!=iLayout) {
	            
	    		LayoutInflater inflater = ((LayoutInflater)context.getSystemService(
	            		Context.LAYOUT_INFLATER_SERVICE));
	            convertView = inflater.inflate(iLayout, parent, false);
	            
	            holder = new ProductViewHolder();

	            holder.nameView = (TextView)convertView.findViewById(R.id.row_productitems_gastro_tvName);
	            holder.descriptionView = null;
            	holder.priceView = null;
	            holder.barcodeView = (TextView)convertView.findViewById(R.id.row_productitems_gastro_tvBarcode);
	            holder.favoriteView = (ImageView)convertView.findViewById(R.id.row_productitems_gastro_imgFavorite);
	            holder.itemImageView = null;
	            
	            convertView.setTag(holder);
	            
	        } else {
	            
	            holder = (ProductViewHolder)convertView.getTag();
	        }
	        
	        holder.nameView.setText(product.getName());
	        // kod
	        holder.barcodeView.setText(product.getDefaultBarcode());
	        // ulubiony
	        int vFav = View.INVISIBLE;
       		// Unlike product rows, there is no cashierMode check here, so favourites are VISIBLE
       		// on cashier terminals too.
       		if(product.getFavorite().intValue() == 0){
       			if(AppContext.getEnvironment().getDeviceInfo().isCompact()){
	        		vFav = View.GONE;
	        	}else{
	        		vFav = View.INVISIBLE;
	        	}
       		}else{
       			vFav = View.VISIBLE;
       		}
	        holder.favoriteView.setVisibility(vFav);
	        
	        return convertView;
	    }
	    
	    // Zawartosc pojedynczego wiersza z listy grup produktów 
	    private View getGroupView(int position, View convertView, ViewGroup parent, ProductGroup group) {
			
	    	// The id checked for reuse comes from the alt_rowlayout_productgroups theme attribute,
	    	// while the inflated layout comes from getItemLayout. In LargeIcon mode that can be
	    	// the large-icon group layout, so keep both in mind when changing either.
	    	ProductViewHolder holder = null;
	    	int iLayout;
	    	
	    	TypedValue typedValue = new TypedValue();
	    	Theme theme = getContext().getTheme();
    	    theme.resolveAttribute(R.attr.alt_rowlayout_productgroups, typedValue, true);
    	    iLayout = typedValue.resourceId;
    	    
	    	if (convertView == null||convertView.getId()!=iLayout) {
	            
	            LayoutInflater inflater = ((LayoutInflater)context.getSystemService(
	            		Context.LAYOUT_INFLATER_SERVICE));
	            convertView = inflater.inflate(getItemLayout(viewMode, null, true), parent, false);
	            
	            holder = new ProductViewHolder();

	            holder.nameView = (TextView)convertView.findViewById(R.id.row_productgroups_tvName);
	            holder.descriptionView = (TextView)convertView.findViewById(R.id.row_productgroups_tvDescription);
            	holder.priceView = null;
	            holder.barcodeView = null;
	            holder.favoriteView = null;
	            holder.itemImageView = null;
	            
	            convertView.setTag(holder);
	            
	        } else {
	            
	            holder = (ProductViewHolder)convertView.getTag();
	        }
	        
	        holder.nameView.setText(group.getName());
	        // A negative count shows an empty text. Otherwise, a count of 12 gives "12 " followed
	        // by the resource text. Since that text is joined into the format pattern, a '%' in it
	        // would be read as a format specifier.
	        int pCount = group.getItemCount(true);
	        holder.descriptionView.setText(pCount<0?"":String.format("%d " + getString(R.string.fr_productlist_itmsCnt), pCount));
	        return convertView;
	    }
	    
	}
	
	// Odczytaj odpowiednia liste cenowa produktu zgodnie z trybem pracy (Price1...Price4)
	private Decimal selectPriceSource(Product product) {
		// pl_1 to pl_4 map to getPrice1 to getPrice4; for example, pl_3 returns getPrice3. Any
		// other level falls through to price 1.
		switch (getPriceLevel()) {
		case pl_1:
			return product.getPrice1();
		case pl_2:
			return product.getPrice2();
		case pl_3:
			return product.getPrice3();
		case pl_4:
			return product.getPrice4();
		}
		return product.getPrice1();
	}
	
	private void loadOrderBy(){
		// Read from the UI settings section, defaulting to "Name" when the entry is absent.
		String sOrderBy = TAppAndroPos.getInstance().getSettings().readSectionString("UI", "ActySaleOrderBy", "Name");
		orderBy = sOrderBy.equals("Name")?PosDatabase.ProductColumn.ifName:PosDatabase.ProductColumn.ifOrderByDefaultBarcode;
	}
	
	// Zwróc / zapisz ustawienia z ostatniego trybu wyswietlania listy produktów
	private void saveViewMode(ViewMode viewMode){
		// The key is the subclass key plus "_ListMode", the same key loadViewMode reads; commit
		// stores it at once.
		PrefsNamespace uiPrefs = TAppAndroPos.getInstance().getPrefs("UI");
		uiPrefs.putString(getPreferenceKey() + "_ListMode", viewMode.toString());
		uiPrefs.commit();
	}
	
	// Id definuiacego ikonę pozwalajacą wybrac następny tryb wyswietlania listy produktów
	protected void updateViewModeButton(Button butToggleViewMode){
		// The icon shows the mode a toggle would switch to: the grid icon while in Normal, the
		// list icon while in LargeIcon. It is set as the button's top drawable.
		int iconResId;
		switch(viewMode){
			case vm01_Normal:
				iconResId = R.drawable.btn_view_grid_48;
				break;
			case vm02_LargeIcon:
				iconResId = R.drawable.btn_view_list_48;
				break;
			default:
				return;
		}
		butToggleViewMode.setCompoundDrawablesWithIntrinsicBounds(0, iconResId, 0, 0);
	}
	
    // Aktualna liste cen pobierz  z edytora paragonu
	ReceiptEditor.PriceLevel getPriceLevel(){
		// Stays pl_1 unless the host activity is an ActivitySale that has a receipt editor.
		ReceiptEditor.PriceLevel priceLevel = ReceiptEditor.PriceLevel.pl_1;
	    FragmentActivity act = getActivity();
		ActivitySale a = ((act instanceof ActivitySale)?(ActivitySale)act:null);
		if(a!=null){
			ReceiptEditor re = a.getReceiptEditor();
			if(re!=null){
				priceLevel = re.getCurrentPriceLevel();
			}
		}
		return priceLevel;
	}

    public ProductItemDialog getProductDialog(){return productDialog;}

    // The other product list, refreshed after a product is changed from this one.
    public void setRefreshTarget(ResourceProvider target){selectionListener = target;}
    
    // Zwroc id zrodla danych
    @Override
    public ResourceType getType(){
		return ResourceType.rt01_productItems;
    }
    
    // Wyswietl menu wyboru produktu
	protected void showProductSelectionDialog(int productId){
		
	    //oparator bez uprawnien niemoze edytowac pozycji sklepu
		if(TAppAndroPos.getInstance().isScoBfTerminal() && TAppAndroPos.getInstance().getOperator().getRole() == OperatorProfile.OperatorRole.Cashier) return;
	    
		// A cashier on a SCO terminal returns above before reaching this point. The product is
		// read fresh from the database by id, so the menu acts on the stored record rather than on
		// the list's copy.
		try {
			Product product = TAppAndroPos.getInstance().getDatabase().getProduct(productId);

			// The order of these four attributes gives the icon order and so the positions 0 to 3
			// that onItemChosen switches on: edit, favourite, details, delete. The three must stay
			// in step.
			TypedArray ar = getActivity().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{
				R.attr.icon_item_48_dlg,
				R.attr.icon_favorite_48_dlg,
				R.attr.icon_view_details_48_dlg,
				R.attr.icon_deletetrash_48_dlg
			});  
			IconItem[] iconItems = { 
	            new IconItem(ar.getResourceId(0, 0), R.string.item_selEdit),
	    	    new IconItem(ar.getResourceId(1, 1), R.string.item_selFavorite),
	    	    new IconItem(ar.getResourceId(2, 2), R.string.item_selDetails),
	    	    new IconItem(ar.getResourceId(3, 3), R.string.item_selDelete)
		    };
			        
			// Przekaz nazwe operacji (wiersz) i jej indeks (0 .. )
			// Jako czwarty parametr interfejs (callBacki / wywołania zwrotne)
			int iRowLayout = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
			SelectionDialogFragment dlg = new SelectionDialogFragment(
					product.getName(), 
					false,
					new IconItemAdapter(getActivity(), iRowLayout, iconItems), 
					new ProductItemActions(product), true);
			// Recycled only after the icon items have read their resource ids; the TypedArray must
			// not be read after this.
			ar.recycle();
			dlg.show(getActivity().getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");	
		} catch (DatabaseException e) {
			AppContext.getMessageBox().showError(getActivity(), getString(R.string.app_err_DatabaseError), e.getMessage());
		}
	}
	
	/**
	 * Menu callback bound to the one product the menu was opened for.
	 */
	private class ProductItemActions implements SelectionDialogFragment.SelectionListener{

		private final Product product;
		
		private ProductItemActions(Product product){
			this.product = product;
		}
		
		/**
		 * Deletion is soft: the product is marked inactive and saved, and both lists refresh only
		 * if that save succeeds. Each product linked to the package then gets packageId 0 and is
		 * saved. A failure on one member shows an error, and the loop carries on with the rest.
		 */
		private void deleteProduct(ProductItemList productList, DialogInterface dialog, int which){
			product.setActive(false);
			try{
				TAppAndroPos.getInstance().getPosDatabase().saveItem(product, false);
			    refreshAfterChange();
			}catch(DatabaseException e){
				AppContext.getMessageBox().showError(getActivity(), R.string.product_delete_error, e);
			}
			if(productList != null && productList.size() > 0){
				for (int i = 0; i < productList.size(); i++) {
					try {
						Product p = TAppAndroPos.getInstance().getPosDatabase().getProduct(productList.get(i).getProductId());
						p.setPackageId(0);
						TAppAndroPos.getInstance().getPosDatabase().saveItem(p, false);
					} catch (DatabaseException e) {
						AppContext.getMessageBox().showError(getActivity(), R.string.app_err_DatabaseError, e);
					}
				}
			}
		}
		private static void cancelDialog(DialogInterface dialog, int which){
			dialog.cancel();
		}
		
		/**
		 * Refreshes this fragment first and then the other list, if one is set.
		 */
		private void refreshAfterChange(){
		    ProductListBaseFragment.this.refresh();
		    if(selectionListener != null) {selectionListener.refresh();}
		}
		
		/**
		 * A non-null productList means the product is a package with linked items, so the package
		 * warning is shown above the usual question.
		 */
		private void showDeleteConfirmation(final ProductItemList productList){
			String msgConfirmation;
			if(productList == null){
				msgConfirmation = getString(R.string.product_delete_question);
			}else{
				msgConfirmation  = getString(R.string.product_delete_package_link) + "\n\n";
			    msgConfirmation += getString(R.string.product_delete_question);				
			}
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(getString(R.string.product_delete_title));
			builder.setMessage(msgConfirmation)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.product_delete_question_ok),
						(dialog, which) -> deleteProduct(productList, dialog, which))
				.setNegativeButton(getString(R.string.product_delete_question_cancel), 
						(dialog, which) -> cancelDialog(dialog, which));
		    AlertDialog alert = builder.create();
		    // On compact devices the alert window is created with FLAG_NOT_FOCUSABLE before it is
		    // shown.
		    if(AppContext.getEnvironment().getDeviceInfo().isCompact()){
		        alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		    alert.show();
		}
		
		@Override
		public boolean onItemChosen(String action, AdapterView<?> parent, View view, int position, long id) {
			try{
				androidx.fragment.app.DialogFragment dlg;
				switch(position){
					case 0: // Edycja pozycji
						productDialog = new ProductItemDialog(null);
						productDialog.setup(product, TAppAndroPos.getInstance().getPosDatabase() ,ProductListBaseFragment.this);
						productDialog.show(getActivity().getSupportFragmentManager(), "");					
						break;
					case 1: // Przełącz oznaczenie ulubionego
						// Favourite 0 becomes 1, and any non-zero value becomes 0.
						product.setFavorite(product.getFavorite()==0 ? 1 : 0);
						TAppAndroPos.getInstance().getPosDatabase().saveItem(product, false);
						break;
					case 2: // Szczegóły pozycji
						dlg = new ProductInfoDialog(TAppAndroPos.getInstance().getPosDatabase(), product, getActivity(), getString(R.string.dlgsubtotals_productInfoTitle));
						dlg.show(getActivity().getSupportFragmentManager(), "");
						break;
					case 3: // Usunięcie pozycji
						// Deletion is refused while an external exchange is pending.
						if(TAppAndroPos.getInstance().isExchangeNeeded()){
							AppContext.getMessageBox().showInfo(getActivity(), R.string.app_cannotDeleteElementDueToExternalExchange);
						}else{
							// If any gastro set uses this product, a warning lists their non-null
							// MelviLixName values joined by ", " (for example "Set A, Set B") and
							// nothing is deleted.
							ArrayList<Struct> gastroSets = product.queryProducts(TAppAndroPos.getInstance().getPosDatabase());
							if(gastroSets.size() > 0){
								String savedGastroSets = "";
								for (Struct struct : gastroSets) {
									if(struct.hasField("MelviLixName") && struct.getString("MelviLixName") != null){
										savedGastroSets += (savedGastroSets.length() > 0?", ":"") + struct.getString("MelviLixName").toString();
									}
								}
								AppContext.getMessageBox().showWarning(getActivity(), getString(R.string.alertUi_warning), 
								        getString(R.string.product_delete_gastro_element) + "\n" + savedGastroSets, null, null);
							}else{
								if(product.getProductType().isPackage()){
									// Finds the products whose package id is this product's id,
									// sorted by product id.
									Filter filter = ProductFilter.ofPackageId(String.valueOf(product.getProductId()));
									PosDatabase database = TAppAndroPos.getInstance().getPosDatabase();
									PosDatabase.ProductColumn[] columns = new PosDatabase.ProductColumn[1];
									// columns[0] is assigned while the arguments are evaluated, so
									// the array already holds ifProductId when buildSortedQuery
									// runs.
									ProductItemList productList = database.buildSortedQuery(columns, columns[0] = PosDatabase.ProductColumn.ifProductId, false, filter);
									if(productList != null && productList.size() > 0){
										showDeleteConfirmation(productList);
									}else{
										showDeleteConfirmation(null);
									}
								}else{
									showDeleteConfirmation(null);
								}
							}
						}
						break;
				}
				refreshAfterChange();
			} catch (Throwable e) {
				FragmentActivity act = getActivity();
				if(act instanceof ActivitySale){
					((ActivitySale)act).showError(e);
				}else{
					AppContext.getMessageBox().showError(getActivity(), R.string.fr_productlist_cantAddItemToReceipt, e);
				}
			}
			return true;
		}

		@Override
		public void onCancelled(String action) {
		}
		
	}
	
	/**
	 * Zwroc id reprezentujace PREFERENCE ID
	 * (używane przy zapisywaniu nastepnego trybu wyswietlania listy produktów)
	 */
	abstract protected String getPreferenceKey();
	
	/**
	 * Zwroc liste gdzie sa wyswietlane produkty
	 */
	protected AbsListView getListViewFor(ViewMode viewMode){
		// Compact devices always use listView. Otherwise LargeIcon selects gridView, and Normal or
		// any other mode selects listView.
		if(AppContext.getEnvironment().getDeviceInfo().isCompact()) { return listView;};
		switch(viewMode){
			case vm02_LargeIcon:
				return gridView;
			case vm01_Normal:
		    default:
		    	return listView;
		}
	}
	
	// Zwróc id szablonu wiersza listy produktów
	protected int getItemLayout(ViewMode viewMode, ProductType productType, boolean isGroup){
		// The default product row layout comes from the theme. In Normal mode, groups use
		// rowlayout_productgroups, and MELVILIX products on devices other than Sunmi,
		// SunmiPortrait, K2Pay and Pax use the gastro layout. In LargeIcon mode, products always
		// use the large-icon layout. Groups use the large-icon group layout only on Sunmi,
		// SunmiPortrait, K2Pay, Common and Pax devices.
		TypedValue typedValue = new TypedValue(); 
    	getContext().getTheme().resolveAttribute(R.attr.alt_rowlayout_productitems, typedValue, true);
    	DeviceTypeDetector.DeviceType dt = TAppAndroPos.getInstance().getDeviceProfile().getDeviceType();
		switch(viewMode){
			case vm01_Normal:
				if(isGroup){
					return R.layout.rowlayout_productgroups;	
				}else{
					return productType == ProductType.v06_MELVILIX && !dt.isOneOf(DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.Pax) ? R.layout.rowlayout_productitems_gastro : typedValue.resourceId;
				}
			case vm02_LargeIcon:
				if(isGroup){
					if(dt.isOneOf(DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.Common, DeviceTypeDetector.DeviceType.Pax)){
						return R.layout.rowlayout_productgroups_largeicon;
					}else{
						return R.layout.rowlayout_productgroups;
					}
				}
				return R.layout.rowlayout_productitems_largeicon;		
			default:
				return typedValue.resourceId;
		}
	}
	
	/**
	 * Ustaw na liscie widok LargeIcon / Normal / ...
	 * Zapamietaj ostatni ViewMode i wprowadz zmiany na oknie edycji
	 */
	protected void setViewMode(ViewMode viewMode){
		// Steps run in order: store the mode, persist it, switch visibility, reattach the adapter
		// and notify. A view that is not a ListView, such as a GridView, is not given the adapter
		// here.
		this.viewMode = viewMode; // zapamietaj najnowszy
		saveViewMode(this.viewMode);
		updateListVisibility(this.viewMode);
		if(adapter != null){
			if(listView != null && listView instanceof ListView){
				((ListView)listView).setAdapter(adapter);
			}
			if(gridView != null && gridView instanceof ListView){
				((ListView)gridView).setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		}
	}

	// Zwróc / zapisz ustawienia z ostatniego trybu wyswietlania listy produktów
	protected ViewMode loadViewMode(){
		// Also reloads orderBy as a side effect. Compact devices always get Normal without reading
		// the preference. A stored string that is not a constant name makes valueOf throw
		// IllegalArgumentException.
		loadOrderBy();
		if(AppContext.getEnvironment().getDeviceInfo().isCompact()){
			return ViewMode.vm01_Normal;
		}
		PrefsNamespace uiPrefs = TAppAndroPos.getInstance().getPrefs("UI");
		return ViewMode.valueOf(uiPrefs.readStringOr(getPreferenceKey() + "_ListMode", ViewMode.vm01_Normal.toString()));
	}
	
	// Zmien na przeciwny
	protected void toggleViewMode(){
		// On compact devices it always stays in Normal mode.
		if(AppContext.getEnvironment().getDeviceInfo().isCompact()){
			setViewMode(ViewMode.vm01_Normal);
		}else{
			setViewMode(viewMode == ViewMode.vm01_Normal ? ViewMode.vm02_LargeIcon : ViewMode.vm01_Normal);
		}
	}

	// Ukryj \ Pokaz widoki elastycznie (bez true/false)
	protected void updateListVisibility(ViewMode viewMode){
		// The hidden view is made INVISIBLE rather than GONE, so it keeps its layout space.
		AbsListView avView = getListViewFor(viewMode);
		listView.setVisibility(avView == listView ? View.VISIBLE : View.INVISIBLE);
		gridView.setVisibility(avView == gridView ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 *  OnItemLongClickListener implementation
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Wyswietl podrecznk z pozycjami do wyboru
		ListItem listItem = (ListItem)parent.getItemAtPosition(position);
		// Rows that hold neither a product nor a gastro set return false, leaving the long click
		// unconsumed.
		Product product;
		if(listItem instanceof ProductItem){
		    product = ((ProductItem)listItem).product;
		} else if(listItem instanceof MelviLixItem){
		    product = ((MelviLixItem)listItem).product;
		} else {
			// grupy nie maja menu wyboru
			return false;
		}
		// Only the product id is passed; the menu reloads the product from the database.
		showProductSelectionDialog(product.getProductId());
		return true;
	}

}
