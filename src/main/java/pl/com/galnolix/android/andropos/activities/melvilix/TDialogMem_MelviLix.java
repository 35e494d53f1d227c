/*
 * Edits the set data of one product: the left list holds the set's elements, and the right list
 * holds the products of the element currently selected. The selected element lives in
 * productAdapter.element; refreshView keeps it or falls back to the first element, and each row's
 * price and checkbox state follows the element's reduced flag and the product's locked flag.
 * Products are picked in a separate product list activity and arrive through onActivityResult,
 * while long clicks open element or product sub-dialogs, unregistering this dialog until a
 * RefreshCallback registers it again. initialize has to run before createDialog, because
 * refreshView there reads melviLix; applyWindowFlags validates the set and writes it back to the
 * product.
 */
package pl.com.galnolix.android.andropos.activities.melvilix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import app.db.DatabaseException;
import app.catalog.MelviLix;
import app.catalog.MelviLixElement;
import pl.com.galnolix.android.data.products.MelviLixProduct;
import app.catalog.Product;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.data.query.QueryOption;
import pl.com.galnolix.android.ui.ChangeListener;
import pl.com.galnolix.android.ui.ChangeListener2;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.math.money.Amount;
import pl.com.galnolix.tools.text.NumberUtils;

/**
 * Dialog definicji zestawu towarów gastronomicznych.
 * Dialog ma nastepujące przypadki użycia:
 * - modyfikacja istniejącego produktu gastronomicznego
 *
 */
public class TDialogMem_MelviLix extends TDialogMem_Base implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ChangeListener2 {

	/**
	 * Product whose set is edited; initialize reads the set from it and applyWindowFlags stores
	 * the edited set back on it.
	 */
	private Product melviLixProduct = null;
	/**
	 * Edited in place: adding, removing and checkbox changes all go straight into this object, not
	 * into a copy.
	 */
	private MelviLix melviLix = null;
	private BarcodeFormatStore productRepository = null;
	/**
	 * May be null; told onAccepted after a valid save and onCancelled from requestCancel.
	 */
	private ResultCallback melviLixListener = null;
	
	private ElementAdapter elementAdapter = null;
	private ProductAdapter productAdapter = null;

	private ListView elementsList = null;
	private ListView productsList = null;
	private Button addProductButton = null;
	private Button addElementButton = null;

	public TDialogMem_MelviLix() {
		l(true);
	}


	/**
	 * Afterwards the first remaining element is selected, or none when the set is empty, even if
	 * the removed element was not the selected one; the list then scrolls back to the top.
	 */
	private void removeElement( MelviLixElement element ) {
		melviLix.removeElement( element );
		productAdapter.setElement( melviLix.getElementCount() == 0 ? null : melviLix.getElement(0) );
		elementAdapter.reload();
		elementsList.requestFocusFromTouch();
		elementsList.setSelection( 0 );
	}

	/**
	 * The product is removed from its own element, and refreshView keeps the current selection.
	 */
	private void removeProduct(MelviLixProduct product) {
		product.getElement().removeProduct( product );
		refreshView();
	}

    /**
     * Adds a new element to the set and names it with the first number not already used in an
     * element name, then selects it.
     */
    private void showBlurredBackground() {

		// nowy element
		MelviLixElement element = new MelviLixElement( melviLixProduct );
		melviLix.addElement( element );
		// The search starts one above the new element's index: with index 2 it tries 3, and if an
		// element already bears the name built from 3 it tries 4, and so on.
		int id = element.getIndex()+1;
		boolean addElement2Dialog = true;
		// Each bump restarts the full scan, because the higher number may also be taken; the loop
		// ends after a pass finds no match.
		while (addElement2Dialog) {
			String sId = u().getString( R.string.lt_dialog_mem_gse_emptyName, id );
			addElement2Dialog = false;
			for ( MelviLixElement e: melviLix.getElements() ) {
				if ( e.getName().equals( sId )) {
					id++;
					addElement2Dialog = true;
					break;
				}
			}
		}
		element.setName( u().getString( R.string.lt_dialog_mem_gse_emptyName, id ));
		productAdapter.setElement( element );
		elementAdapter.reload();
		elementsList.requestFocusFromTouch();
		// The new element is the last one in the set, so this scrolls to its row.
		elementsList.setSelection( melviLix.getElementCount()-1 );
	}


	/**
	 * The picked product comes back in onActivityResult; the request code 5001 there has to match
	 * this one.
	 */
	private void openProductsList() {
		Intent intent = new Intent( u(), ActivityProductsList.class );
		intent.putExtra( "SelectAction", 1 );
		intent.putExtra( "SelectSubAction", 9 );
		intent.putExtra( "SelectSubAction2", 5 );
		u().startActivityForResult( intent, 5001 );
	}



	/**
	 * Odświeża stan widocznych wierszy elementów i produktów.
	 */
	private void updateRowStates() {
		// Only rows that currently exist as child views are rebound; rows scrolled out get their
		// state when getView builds them.
		for ( int i=0; i<elementsList.getChildCount(); i++ )
			bindElementRow( elementsList.getChildAt( i ));
		for ( int i=0; i<productsList.getChildCount(); i++ )
			bindProductRow( productsList.getChildAt( i ));
	}

	/**
	 * Aktualizuje cenę w wierszu elementu.
	 */
	private void bindElementRow(View view) {
		// Reads the holder and element that getView stored as tags on the row.
		ElementViewHolder holder = (ElementViewHolder) view.getTag( R.id.TAG_MELVILIX_VIEWHOLDER_E );
		MelviLixElement element = (MelviLixElement) view.getTag( R.id.TAG_MELVILIX_VIEWOBJECT_E );
		// A reduced element shows "-" in a disabled price field, while its product rows show their
		// own prices instead (see bindProductRow).
		holder.priceView.setEnabled( ! element.isReduced() );
		if ( element.isReduced() )
			holder.priceView.setText( "-" );
		else
			holder.priceView.setText( element.getPrice().format( "0.00" ) );
	}

	/**
	 * Aktualizuje cenę i blokadę w wierszu produktu.
	 */
	private void bindProductRow(View view) {
		ProductViewHolder holder = (ProductViewHolder) view.getTag( R.id.TAG_MELVILIX_VIEWHOLDER_P );
		MelviLixProduct product = (MelviLixProduct) view.getTag( R.id.TAG_MELVILIX_VIEWOBJECT_P );
		MelviLixElement element = product.getElement();
		// The lock checkbox is usable only under a reduced element. Price choice: reduced and
		// unlocked shows the product's own set price, editable; reduced and locked shows the
		// underlying product's price, read-only; not reduced shows the element price on every
		// product row, read-only.
		holder.lockCheck.setEnabled(element.isReduced());
		Amount price;
		if ( element.isReduced() ) {
			if ( ! product.isLocked() ) {
				price = product.getPrice();
				holder.priceView.setEnabled( true );
			} else {
				price = product.getProduct().getPrice();
				holder.priceView.setEnabled( false );
			}
		} else {
				price = element.getPrice();
				holder.priceView.setEnabled( false );
		}
		holder.priceView.setText( price.format( "0.00" ) );
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		Dialog dialog = super.createDialog( savedInstanceState );

		// Listy
		elementsList = (ListView) contentView.findViewById( R.id.lt_dialog_mem_gs_lvElements );
		elementAdapter = new ElementAdapter();
		elementsList.setAdapter( elementAdapter );
		elementsList.setOnItemClickListener( this );
		elementsList.setOnItemLongClickListener( this );
		elementsList.setEmptyView( contentView.findViewById( R.id.lt_dialog_mem_gs_empty1 ) );

		productsList = (ListView) contentView.findViewById( R.id.lt_dialog_mem_gs_lvProducts );
		productAdapter = new ProductAdapter();
		productsList.setAdapter( productAdapter );
		productsList.setOnItemClickListener( this );
		productsList.setOnItemLongClickListener( this );
		productsList.setEmptyView( contentView.findViewById( R.id.lt_dialog_mem_gs_empty2 ) );

		addProductButton = (Button) contentView.findViewById( R.id.dlg_gse_btnAddProduct );
		addProductButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openProductsList();
			}
		} );

		addElementButton = (Button) contentView.findViewById(R.id.dlg_gse_btnAddElement);
		addElementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showBlurredBackground();
			}
		});


		// Fills both adapters from the set, selecting the first element when none is selected yet.
		refreshView();
		// Posted so the selection runs after the list has been laid out and has rows.
		elementsList.post(new Runnable() {
			@Override
			public void run() {
				elementsList.requestFocusFromTouch();
				elementsList.setSelection(0);
			}
		});  // zaznaczenie pierwszego elementu

		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		

    	// Handles only the product pick started by openProductsList; a cancelled pick adds
    	// nothing, and a result without SelectAction counts as action 1.
    	if ( requestCode == 5001  ) {
    		if ( resultCode != Activity.RESULT_OK ) return;

    		switch ( data.getIntExtra( "SelectAction", 1 ) ) {
    			case 1:
    				// A missing or non-numeric id becomes 0 and is skipped.
    				int productID = NumberUtils.toInt(data.getStringExtra( "ProductId" ), 0);
    				if ( productID > 0 ) {
    					try {
							Product p = productRepository.getProduct( productID, new QueryOption[0] );

							// The four listed types are refused by throwing; the catch below only
							// logs the message, so no product is added and nothing is shown to the
							// user.
							switch ( p.getProductType() ) {
								case v03_PREPAID:
								case v04_FUEL:
								case v05_VIGNETTE:
								case v06_MELVILIX:
									throw new Exception( a( R.string.lt_dialog_mem_gsp_invalidProductType ));

								default:;
							}

							// The product goes into the element currently shown on the right; with
							// no element selected the pick is dropped.
							MelviLixElement element = productAdapter.element;
							if ( element != null ) {
								element.addProduct(p);
								refreshView();
								markDirty();
							}
						} catch (DatabaseException e) {
							AppServices.getLogger().log( Level.SEVERE, "TDialogMem_MelviLix: błąd odczytu towaru o id="+productID );
						} catch (Exception e) {
							AppServices.getLogger().log( Level.SEVERE, e.getMessage() );
						}
    				}
    				break;
    		}
    	}
	}

	/**
	 * Throws on the first element without products, naming it in the message; a set with no
	 * elements passes.
	 */
	void validateElements( MelviLix melviLix ) throws ValidationException {
		for ( MelviLixElement element: melviLix.getElements() ) {
			if ( element.getProducts().getItems().size() == 0 ) 
				throw new ValidationException( a( R.string.lt_dialog_mem_gsp_noProductsInElement, element.getName() ) );
		}
	}
	
	/**
	 * Must be called before the dialog is created; the listener may be null.
	 */
	public void initialize(Product melviLixProduct, ResultCallback melviLixListener) {
		this.melviLixProduct = melviLixProduct;
		this.melviLix = melviLixProduct.getMelviLixData().getMelviLix();
		this.productRepository = TAppAndroPos.getInstance().getDataStore();
		cancelListener2 = null;
		this.melviLixListener = melviLixListener;
	}

	@Override
	protected int isPaymentTerminal() {
			return R.attr.alt_dialog_mem_melvilix;
	}
	
	@Override
	protected String registerKeyboardListener() {
		return "";
	}
	
	/**
	 * Save path: only a set that passes validation is written back and reported to the listener;
	 * on a validation error a warning is shown and the dialog stays open with the edits kept.
	 */
	@Override
	protected void applyWindowFlags() {
		try {
			validateElements( melviLix );

			melviLixProduct.setMelviLix( melviLix );

    		if ( melviLixListener != null ) 
    			melviLixListener.onAccepted(null);

    		a();
		} catch ( ValidationException e ) {
			AppServices.getAlertUi().showMessage(
					u(), a( R.string.alertUi_warning ),
					e.getMessage() );
		}
	}

    @Override
    protected void requestCancel() {
    	if ( melviLixListener != null ) melviLixListener.onCancelled(null);
    	super.requestCancel();
    }

	/**
	 * Tapping an element selects it and reloads the element list so the highlight moves; tapping a
	 * product opens its editor, as a long click does.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		Adapter adapter = parent.getAdapter();
		if ( adapter instanceof ElementAdapter ) {
			MelviLixElement element = ((ElementAdapter)adapter).getItem( position );
			elementsList.requestFocusFromTouch();
			elementsList.setSelection( position );
			productAdapter.setElement( element );
			elementAdapter.reload();
		} else if ( adapter instanceof ProductAdapter ) {
			onItemLongClick(parent, view, position, id);
		}
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		Adapter adapter = parent.getAdapter();
		// This dialog stays unregistered while a sub-dialog is open; the RefreshCallback passed to
		// it registers this dialog again. The unregister runs before the adapter check, for any
		// list.
		dialogRegistry.unregister(this);
		if ( adapter instanceof ElementAdapter ) {
			MelviLixElement element = ((ElementAdapter)adapter).getItem( position );
			elementsList.requestFocusFromTouch();
			elementsList.setSelection( position );
			// An element is also selected before its editor opens, so the right list shows its
			// products.
			productAdapter.setElement( element );

			TDialogMem_MelviLixElement dialog = new TDialogMem_MelviLixElement();
			dialog.setup( element, this, new RefreshCallback() );
			dialog.a( y(), "" );
		} else if ( adapter instanceof ProductAdapter ) {
			MelviLixProduct product = ((ProductAdapter)adapter).getItem( position );
			TDialogMem_MelviLixProduct dialog = new TDialogMem_MelviLixProduct();
			dialog.setup( product, this, new RefreshCallback() );
			dialog.a( y(), "" );
		}
		// Returning true consumes the long press, so no plain click follows it.
		return true;
	}

	@Override
	public ChangeListener2.DialogType getRequestType() {
		return ChangeListener2.DialogType.rt00_undefined;
	}

	@Override
	public void refreshView() {
		elementAdapter.reload();
		// Keeps the selected element, or falls back to the first element, or none for an empty
		// set; the product list is rebuilt, then visible rows get their prices and enabled states.
		MelviLixElement element = productAdapter.element != null ? productAdapter.element : ( melviLix.getElementCount() > 0 ? melviLix.getElement(0) : null ); 
		productAdapter.setElement( element );
		updateRowStates();
	}

	private class RefreshCallback extends ChangeListener {
		@Override
		public void onValueChanged(Object data) {
			dialogRegistry.register(TDialogMem_MelviLix.this);
		}
	}

	/**
	 * Serves both row kinds: the element constructor leaves product null and the product
	 * constructor leaves element null, and the checkbox id chooses the branch. Element ids come
	 * only from element rows and product ids only from product rows, so each branch finds its own
	 * field set.
	 */
	private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

		private final MelviLixProduct product;
		private final MelviLixElement element;

		private CheckChangeListener( MelviLixElement element ) {
			this.product = null;
			this.element = element;
		}

		private CheckChangeListener( MelviLixProduct product ) {
			this.product = product;
			this.element = null;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();
			switch ( id ) {

//Elementy
				case R.id.row_gse_cbR:
					element.setReduced(isChecked);
					break;

				case R.id.row_gse_cbO:
					element.setEnabled(isChecked);
					break;

				// Product rows are rebuilt only when setWeighted returns true; the other cases
				// rely on the row refresh below.
				case R.id.row_gse_cbW:
					if ( element.setWeighted(isChecked) )
						productAdapter.notifyDataSetChanged();
					break;

//Produkty
				case R.id.row_gsp_cbK:
					product.setLocked(isChecked);
					break;

				case R.id.row_gsp_cbD:
					if ( product.setDiscount(isChecked) )
						productAdapter.notifyDataSetChanged();
					break;

			}

			// Reduced and locked flags change which price each row shows and which fields are
			// enabled, so all visible rows are recomputed after any box changes.
			updateRowStates();
		}
	}

	/**
	 * Holds a copy of the set's element list; reload has to run after any change to the elements
	 * so the list matches melviLix.
	 */
	private class ElementAdapter extends ArrayAdapter<MelviLixElement> {

		private final Context context;

		private ElementAdapter() {
			super( u(), R.layout.rowlayout_gselement_line );
			context = u();
		}

		private void reload() {
			clear();
			addAll( melviLix.getElements() );
			notifyDataSetChanged();
		}

		/**
		 * A new row is inflated on every call and convertView is ignored, so each row's listeners
		 * and tags always belong to its current element.
		 */
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int resLayout = ViewUtils.resolveResourceId(u().getTheme(), R.attr.alt_rowlayout_gselement_line);

			View row = inflater.inflate( resLayout, parent, false);
			ElementViewHolder holder = new ElementViewHolder();

			holder.nameView = (TextView) row.findViewById( R.id.row_gse_tvName );
			holder.priceView = (TextView) row.findViewById( R.id.row_gse_tvPrice );
			holder.enabledCheck = (CheckBox) row.findViewById( R.id.row_gse_cbO );
			holder.weightCheck = (CheckBox) row.findViewById( R.id.row_gse_cbW );
			holder.reducedCheck = (CheckBox) row.findViewById( R.id.row_gse_cbR );
			holder.removeButton = (Button) row.findViewById( R.id.row_gse_btnRemove );

			SwipeLayout swipeLayout = (SwipeLayout) row.findViewById(R.id.dlg_gse_lay1);
			swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

			MelviLixElement element = getItem( position );
			holder.nameView.setText( element.getName() );
			holder.priceView.setText( element.getPrice().format( "0.00" ) );
			holder.enabledCheck.setChecked( element.isEnabled() );
			holder.weightCheck.setChecked( element.isWeighted() );
			holder.reducedCheck.setChecked( element.isReduced() );
			holder.removeButton.setOnClickListener( new ElementRemoveListener( element ) );

			CheckChangeListener listener = new CheckChangeListener( element );
			holder.enabledCheck.setOnCheckedChangeListener( listener );
			holder.weightCheck.setOnCheckedChangeListener( listener );
			holder.reducedCheck.setOnCheckedChangeListener( listener );

			row.setTag( R.id.TAG_MELVILIX_VIEWHOLDER_E, holder );
			row.setTag( R.id.TAG_MELVILIX_VIEWOBJECT_E, element );

			bindElementRow( row );

			// An identity match with the selected element colours the row red; every other row is
			// newly inflated, so it keeps the layout's default colours.
			if ( productAdapter.element == element ) {
				holder.nameView.setTextColor( Color.RED );
				holder.priceView.setTextColor( Color.RED );
			}

			return row;
		}
	}

	private class ElementViewHolder {
		private TextView nameView;
		private TextView priceView;
		private CheckBox enabledCheck;
		private CheckBox weightCheck;
		private CheckBox reducedCheck;
		private Button removeButton;
	}

	private class ElementRemoveListener implements View.OnClickListener {

		private final MelviLixElement element;

		private ElementRemoveListener( MelviLixElement element ) {
			this.element = element;
		}

		@Override
		public void onClick(View view) {
			removeElement( element );
		}
	}

	/**
	 * The element field is the current selection that the rest of the dialog reads and sets
	 * through setElement.
	 */
	private class ProductAdapter extends ArrayAdapter<MelviLixProduct> {

		private MelviLixElement element = null;
		private final Context context;

		private ProductAdapter() {
			super( u(), ViewUtils.resolveResourceId(u().getTheme(), R.attr.alt_rowlayout_gsproduct_line) );
			context = u();
		}


		/**
		 * Passing null leaves the list empty; clear() by itself notifies the list, which covers
		 * that branch.
		 */
		private void setElement(MelviLixElement element) {
			this.element = element;
			clear();
			if ( this.element != null ) {
				addAll( this.element.getProducts().getItems() );
				notifyDataSetChanged();
			}
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int resLayout = ViewUtils.resolveResourceId(u().getTheme(), R.attr.alt_rowlayout_gsproduct_line);

			View row = inflater.inflate( resLayout, parent, false);
			ProductViewHolder holder = new ProductViewHolder();

			holder.nameView = (TextView) row.findViewById( R.id.row_gsp_tvName );
			holder.priceView = (TextView) row.findViewById( R.id.row_gsp_tvPrice );
			holder.quantityView = (TextView) row.findViewById( R.id.row_gsp_tvQuantity );
			holder.discountCheck = (CheckBox) row.findViewById( R.id.row_gsp_cbD );
			holder.lockCheck = (CheckBox) row.findViewById( R.id.row_gsp_cbK );
			holder.removeButton = (Button) row.findViewById( R.id.row_gsp_btnRemove );

			SwipeLayout swipeLayout = (SwipeLayout) row.findViewById(R.id.dlg_gsp_lay1);
			swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

			MelviLixProduct product = getItem( position );
			holder.nameView.setText( product.getProduct().getName() );
			holder.priceView.setText( product.getPrice().format( "0.00" ) );
			holder.quantityView.setText( product.getQuantity().format(3) );
			holder.discountCheck.setChecked( product.isDiscount() );
			holder.lockCheck.setChecked( product.isLocked() );
			holder.removeButton.setOnClickListener( new ProductRemoveListener( product ) );

			CheckChangeListener listener = new CheckChangeListener( product );
			holder.discountCheck.setOnCheckedChangeListener( listener );
			holder.lockCheck.setOnCheckedChangeListener( listener );

			row.setTag( R.id.TAG_MELVILIX_VIEWHOLDER_P, holder );
			row.setTag( R.id.TAG_MELVILIX_VIEWOBJECT_P, product );

			// Replaces the price set above with the one chosen by the reduced and locked rules.
			bindProductRow(row);

			return row;
		}
	}


	private class ProductViewHolder {
		private TextView nameView;
		private TextView priceView;
		private TextView quantityView;
		private CheckBox discountCheck;
		private CheckBox lockCheck;
		private Button removeButton;
	}

	private class ProductRemoveListener implements View.OnClickListener {

		private final MelviLixProduct product;

		private ProductRemoveListener( MelviLixProduct product ) {
			this.product = product;
		}

		@Override
		public void onClick(View view) {
			removeProduct(product);
		}
	}
}
