/*
 * Shows a two-pane editor: the left list holds the set's MelviLixComponents, and the right list
 * holds the MelviLixElements of the component stored in productAdapter.element, which acts as the
 * shared selection. Checkbox clicks write straight into the model, and updateRows then repaints
 * prices and enabled states on the visible rows without rebuilding them. A long click opens
 * MelviLixElementDialog or MelviLixProductDialog with this dialog as ResourceProvider, so those
 * dialogs call refresh; while they are open the keyboard listener is detached, and DismissCallback
 * re-attaches it. New products come from ActivityProductsList and arrive through onActivityResult
 * with request code 5001.
 */
package app.melvilix.dialogs;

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

import app.catalog.CodedException;
import app.catalog.MelviLix;
import app.catalog.MelviLixComponent;
import app.catalog.MelviLixElement;
import app.catalog.Product;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.ui.AppContext;
import app.util.AbstractResultCallback;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.util.ResultCallback;
import decimal.Decimal;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Edits a clone of the product's gastro set, so the product only changes when onOk validates and
 * stores it with setMelviLix; cancelling leaves the product untouched.
 */
public class MelviLixMembersDialog extends MemDialogBase implements ResourceProvider, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private Product product = null;
	/**
	 * Working copy set by setup; every change in the dialog goes here.
	 */
	private MelviLix melviLix = null;
	/**
	 * Used only to load the picked product by id in onActivityResult.
	 */
	private PosDatabase productRepository = null;
	private ResultCallback callback = null;
	
	private ElementAdapter elementAdapter = null;
	private ProductAdapter productAdapter = null;
	private ListView elementList = null;
	private ListView productList  = null;
	private Button addProductButton = null;
	private Button addElementButton = null;

	/**
	 * Stored as a row tag so updateElementRow can reach the views from the row alone.
	 */
	private class ElementViewHolder {
		private TextView nameView;
		private TextView priceView;
		private CheckBox obligatoryCheck;
		private CheckBox multiSelectCheck;
		private CheckBox differentPriceCheck;
		private Button removeButton;
	}
	
	private class ProductViewHolder {
		private TextView nameView;
		private TextView priceView;
		private TextView quantityView;
		private CheckBox defaultCheck;
		private CheckBox priceFromProductCheck;
		private Button removeButton;
	}
	
	/**
	 * Each instance is bound to either a component or an element, and the other field is null.
	 * Only the ids that belong to that row kind are handled: cbO, cbW and cbR use element, while
	 * cbD and cbK use product. When setMultiSelected or setDefault returns true, the product list
	 * is rebuilt so every product row rebinds its checkboxes from the model.
	 */
	private class RowCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final MelviLixElement product;
		private final MelviLixComponent element;
		
		private RowCheckListener(MelviLixComponent element) {
			this.product = null;
			this.element = element;
		}
		
		private RowCheckListener(MelviLixElement product) {
			this.product = product;
			this.element = null;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.row_gse_cbO:
				element.setObligatory(isChecked);
				break;
			case R.id.row_gse_cbW:
				if (element.setMultiSelected(isChecked)) {
					productAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.row_gse_cbR:
				element.setDifferentPrice(isChecked);
				break;
			case R.id.row_gsp_cbD:
				if (product.setDefault(isChecked)) {
					productAdapter.notifyDataSetChanged();
				}
				break;
			case R.id.row_gsp_cbK:
				product.setPriceFromProduct(isChecked);
				break;
			}
			// Runs after every change, because the different-price and price-from-product flags
			// change which price each visible row shows and which inputs are enabled.
			updateRows();
		}
	}
	
	private class ProductRemoveListener implements View.OnClickListener {
		private final MelviLixElement product;
		
		private ProductRemoveListener(MelviLixElement product) {
			this.product = product;
		}
		
		@Override
		public void onClick(View v) {
			removeProduct(product);
		}
		
	}
	
	private class ElementRemoveListener implements View.OnClickListener {
		private final MelviLixComponent element;
		
		private ElementRemoveListener(MelviLixComponent element) {
			this.element = element;
		}
		
		@Override
		public void onClick(View v) {
			removeElement(element);
		}
		
	}
	
	private class ElementAdapter extends ArrayAdapter<MelviLixComponent> {
		private final Context context;
		
		private ElementAdapter() {
			super(getActivity(), R.layout.rowlayout_gselement_line);
			context = getActivity();
		}
		
		/**
		 * Rebuilds from melviLix each time, so it must run after every add or remove of a
		 * component, and after a selection change so the red highlight moves.
		 */
		private void reload() {
			clear();
			addAll(melviLix.getItems());
			notifyDataSetChanged();
		}
		
		/**
		 * Always inflates a new row and ignores convertView, so each row keeps its own holder and
		 * listeners tied to one MelviLixComponent.
		 */
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int layoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_gselement_line);
			View el = inflater.inflate(layoutId, parent, false);
			ElementViewHolder vh = new ElementViewHolder();
			vh.nameView = (TextView)el.findViewById(R.id.row_gse_tvName);
			vh.priceView = (TextView)el.findViewById(R.id.row_gse_tvPrice);
			vh.obligatoryCheck = (CheckBox)el.findViewById(R.id.row_gse_cbO);
			vh.multiSelectCheck = (CheckBox)el.findViewById(R.id.row_gse_cbW);
			vh.differentPriceCheck = (CheckBox)el.findViewById(R.id.row_gse_cbR);
			vh.removeButton = (Button)el.findViewById(R.id.row_gse_btnRemove);
			SwipeLayout swipeLayout = (SwipeLayout)el.findViewById(R.id.dlg_gse_lay1);
			swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
			MelviLixComponent gsElement = getItem(position);
			vh.nameView.setText(gsElement.getName());
			vh.priceView.setText(gsElement.getPrice().format("0.00"));
			vh.obligatoryCheck.setChecked(gsElement.isObligatory());
			vh.multiSelectCheck.setChecked(gsElement.isMultiSelected());
			vh.differentPriceCheck.setChecked(gsElement.isDifferentPrice());
			vh.removeButton.setOnClickListener(new ElementRemoveListener(gsElement));
			CompoundButton.OnCheckedChangeListener oc = new RowCheckListener(gsElement);
			vh.obligatoryCheck.setOnCheckedChangeListener(oc);
			vh.multiSelectCheck.setOnCheckedChangeListener(oc);
			vh.differentPriceCheck.setOnCheckedChangeListener(oc);
			// These tags are what updateElementRow and updateRows rely on to find the holder and
			// the model object for a row.
			el.setTag(R.id.TAG_MELVILIX_VIEWHOLDER_E, vh);
			el.setTag(R.id.TAG_MELVILIX_VIEWOBJECT_E, gsElement);
			updateElementRow(el);
			// The component whose products fill the right list is drawn in red.
			if (productAdapter.element == gsElement) {
				vh.nameView.setTextColor(Color.RED);
				vh.priceView.setTextColor(Color.RED);
			}
			return el;
		}		
	}
	
	private class ProductAdapter extends ArrayAdapter<MelviLixElement> {
		/**
		 * The currently selected component, shared by the whole dialog; null means no selection
		 * and an empty product list.
		 */
		private MelviLixComponent element = null;
		private final Context context;
		
		private ProductAdapter() {
			super(getActivity(), AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_gsproduct_line));
			context = getActivity();
		}
		
		/**
		 * With null the list is only cleared; otherwise it is refilled from the component's
		 * elements.
		 */
		private void setElement(MelviLixComponent element) {
			this.element = element;
			clear();
			if (element != null) {
				addAll(element.getElements().getItems());
				notifyDataSetChanged();
			}
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int layoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_gsproduct_line);
			View el = inflater.inflate(layoutId, parent, false);
			ProductViewHolder vh = new ProductViewHolder();
			vh.nameView = (TextView)el.findViewById(R.id.row_gsp_tvName);
			vh.priceView = (TextView)el.findViewById(R.id.row_gsp_tvPrice);
			vh.quantityView = (TextView)el.findViewById(R.id.row_gsp_tvQuantity);
			vh.defaultCheck = (CheckBox)el.findViewById(R.id.row_gsp_cbD);
			vh.priceFromProductCheck = (CheckBox)el.findViewById(R.id.row_gsp_cbK);
			vh.removeButton = (Button)el.findViewById(R.id.row_gsp_btnRemove);
			SwipeLayout swipeLayout = (SwipeLayout)el.findViewById(R.id.dlg_gsp_lay1);
			swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
			MelviLixElement gsProduct = getItem(position);
			vh.nameView.setText(gsProduct.getProductItem().getName());
			vh.priceView.setText(gsProduct.getPrice().format("0.00"));
			// Quantity is shown with three decimal digits, for example 2 becomes "2.000".
			vh.quantityView.setText(gsProduct.getQuantity().formatWithDigits(3));
			vh.defaultCheck.setChecked(gsProduct.isDefault());
			vh.priceFromProductCheck.setChecked(gsProduct.isPriceFromProduct());
			vh.removeButton.setOnClickListener(new ProductRemoveListener(gsProduct));
			CompoundButton.OnCheckedChangeListener oc = new RowCheckListener(gsProduct);
			vh.defaultCheck.setOnCheckedChangeListener(oc);
			vh.priceFromProductCheck.setOnCheckedChangeListener(oc);
			el.setTag(R.id.TAG_MELVILIX_VIEWHOLDER_P, vh);
			el.setTag(R.id.TAG_MELVILIX_VIEWOBJECT_P, gsProduct);
			updateProductRow(el);
			return el;
		}
	}
	
	public MelviLixMembersDialog() {
		setFullHeight(true);
	}
	
	/**
	 * Opens the product picker. The chosen product comes back through onActivityResult under
	 * request code 5001.
	 */
	private void addProduct() {
		Intent intent = new Intent(getActivity(), ActivityProductsList.class);
		intent.putExtra("SelectAction", 1);
        intent.putExtra("SelectSubAction", 9);
        intent.putExtra("SelectSubAction2", 5);
        getActivity().startActivityForResult(intent, 5001);
	}
	
	/**
	 * The component is added before naming, so the loop checks its name against every item, the
	 * new one included. For example, with ordinal 2, x is 3 and the loop tries the name formatted
	 * with 3. If another component already has that name, counter becomes 1 and 4 is tried, and so
	 * on. The loop stops at the first unused name, which becomes the new component's name. The new
	 * component is then selected and scrolled into view as the last row.
	 */
	private void addElement() {
		MelviLixComponent gsElement = new MelviLixComponent(product);
		melviLix.addComponent(gsElement);
		int x = gsElement.getOrdinal() + 1;
		int counter = 0;
		boolean incomplete = true;
		// pick the first default name not already used by another element
		while (incomplete) {
			String defaultName = getActivity().getString(R.string.lt_dialog_mem_gse_emptyName, x + counter);
			incomplete = false;
			for (MelviLixComponent element : melviLix.getItems()) {
				if (element.getName().equals(defaultName)) {
					counter += 1;
					incomplete = true;
					break;
				}
			}
			if (!incomplete) {
				gsElement.setName(defaultName);
				productAdapter.setElement(gsElement);
				elementAdapter.reload();
				elementList.requestFocusFromTouch();
				elementList.setSelection(melviLix.size() - 1);
			}
		}
	}
	
	private void removeElement(MelviLixComponent element) {
		melviLix.removeComponent(element);
		// Selection falls back to the first remaining component, or to none. It is set before
		// reload so the highlight matches.
		productAdapter.setElement(melviLix.size() == 0 ? null : melviLix.get(0));
		elementAdapter.reload();
		elementList.requestFocusFromTouch();
		elementList.setSelection(0);
	}
	
	/**
	 * The parent component stays selected, so refresh rebuilds its product list without the
	 * removed row.
	 */
	private void removeProduct(MelviLixElement product) {
		product.getParent().removeElement(product);
		refresh();
	}
	
	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_melvilix;
	}
	
	@Override
	public ResourceType getType() {
		return ResourceType.rt00_undefined;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		elementList = (ListView) contentView.findViewById(R.id.lt_dialog_mem_gs_lvElements);
		elementAdapter = new ElementAdapter();
		elementList.setAdapter(elementAdapter);
		elementList.setOnItemClickListener(this);
		elementList.setOnItemLongClickListener(this);
		elementList.setEmptyView(contentView.findViewById(R.id.lt_dialog_mem_gs_empty1));
		productList = (ListView) contentView.findViewById(R.id.lt_dialog_mem_gs_lvProducts);
		productAdapter = new ProductAdapter();
		productList.setAdapter(productAdapter);
		productList.setOnItemClickListener(this);
		productList.setOnItemLongClickListener(this);
		productList.setEmptyView(contentView.findViewById(R.id.lt_dialog_mem_gs_empty2));
		addProductButton = (Button) contentView.findViewById(R.id.dlg_gse_btnAddProduct);
		addProductButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addProduct();
			}
		});
		addElementButton = (Button) contentView.findViewById(R.id.dlg_gse_btnAddElement);
		addElementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addElement();
			}
		});
		// productAdapter.element is still null here, so refresh selects the first component, if
		// there is one.
		refresh();
		// Posted to the list's queue so the selection runs after the current pass, once the list
		// has taken the rows that refresh gave it.
		elementList.post(new Runnable() {
			@Override
			public void run() {
				elementList.requestFocusFromTouch();
				elementList.setSelection(0);
			}
		});
		return dialog;
	}
	
	/**
	 * Must run before onCreateDialog. The set is cloned, so the product keeps its old set until
	 * onOk stores the copy.
	 */
	public void setup(Product product, ResultCallback callback) {
		this.product = product;
		this.melviLix = product.getMelviLix().clone();
		this.productRepository = TAppAndroPos.getInstance().getDatabase2();
		cancelListener3 = null;
		this.callback = callback;
	}
	
	/**
	 * Only request 5001 from addProduct is handled. A missing or non-numeric id becomes 0 and is
	 * ignored. The product types listed below are rejected by a thrown Exception that the last
	 * catch only logs, so no message reaches the user. A valid product is added to the selected
	 * component, and nothing is added when no component is selected.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5001:
			if (resultCode == Activity.RESULT_OK) {
				int action = data.getIntExtra("SelectAction", 1);
				if (action == 1) {
					int productId = StringUtils.parseIntOrDefault(data.getStringExtra("ProductId"), 0);
					if (productId > 0) {
						try {
							Product product = productRepository.getProduct(productId);
							switch (product.getProductType()) {
							case v03_PREPAID:
							case v04_FUEL:
							case v05_VIGNETTE:
							case v06_MELVILIX:
								throw new Exception(getString(R.string.lt_dialog_mem_gsp_invalidProductType));
							}
							MelviLixComponent productAdapterElement = productAdapter.element;
							if (productAdapterElement != null) {
								productAdapterElement.addElement(product);
								refresh();
								refreshTitle();
							}
						} catch (DatabaseException dbx) {
							AppContext.getLogger().log(Level.SEVERE, "TDialogMem_MelviLix: błąd odczytu towaru o id=" + productId);
										
						} catch (Exception x) {
							AppContext.getLogger().log(Level.SEVERE, x.getMessage());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Each component needs at least one element; the first empty one is named in the message. An
	 * empty set passes.
	 */
	void validate(MelviLix set) throws CodedException {
		for (MelviLixComponent element : set.getItems()) {
			if (element.getElements().getItems().size() == 0) {
				throw new CodedException(getString(R.string.lt_dialog_mem_gsp_noProductsInElement, element.getName()));
			}
		}
	}
	
	@Override
	public void refresh() {
		elementAdapter.reload();
		MelviLixComponent selectedElement = 
			productAdapter.element != null ? 
				productAdapter.element : 
				melviLix.size() > 0 ? melviLix.get(0) : null;
		productAdapter.setElement(selectedElement);
		updateRows();
	}
	
	private void updateElementRow(View row) {
		ElementViewHolder vh = (ElementViewHolder) row.getTag(R.id.TAG_MELVILIX_VIEWHOLDER_E);
		MelviLixComponent element = (MelviLixComponent) row.getTag(R.id.TAG_MELVILIX_VIEWOBJECT_E);
		// With different price on, the row shows "-" and a disabled price instead of the
		// component's price.
		vh.priceView.setEnabled(!element.isDifferentPrice());
		if (element.isDifferentPrice()) {
			vh.priceView.setText("-"); 
		} else {
			vh.priceView.setText(element.getPrice().format("0.00"));
		}
	}
	
	/**
	 * Shows the price a product will carry. If the component has no different price, every product
	 * row shows the component price, disabled; for example a component at 10.00 shows "10.00" on
	 * every row, whatever the product's own price. With different price on, price-from-product
	 * shows the item's getPrice1 disabled, and otherwise the element's own price is shown enabled.
	 * The price-from-product box is enabled only under different price.
	 */
	private void updateProductRow(View row) {
		ProductViewHolder vh = (ProductViewHolder) row.getTag(R.id.TAG_MELVILIX_VIEWHOLDER_P);
		MelviLixElement product = (MelviLixElement) row.getTag(R.id.TAG_MELVILIX_VIEWOBJECT_P);
		MelviLixComponent element = product.getParent();
		vh.priceFromProductCheck.setEnabled(element.isDifferentPrice());
		Decimal price;
		if (element.isDifferentPrice()) {
			if (product.isPriceFromProduct()) {
				price = product.getProductItem().getPrice1();
				vh.priceView.setEnabled(false);				
			} else {
				price = product.getPrice();
				vh.priceView.setEnabled(true);
			}				
		} else {
			price = element.getPrice();
			vh.priceView.setEnabled(false);
		}
		vh.priceView.setText(price.format("0.00"));
	}
	
	/**
	 * Touches only the child views currently shown; off-screen rows pick up the model state when
	 * getView inflates them again.
	 */
	private void updateRows() {
		for (int i = 0; i < elementList.getChildCount(); ++i) {
			View row = elementList.getChildAt(i);
			updateElementRow(row);
		}
		for (int i = 0; i < productList.getChildCount(); ++i) {
			View row = productList.getChildAt(i);
			updateProductRow(row);
		}
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		// Selecting a component rebuilds the element list so the red highlight follows the click.
		if (adapter instanceof ElementAdapter) {
			ElementAdapter elementAdapter = (ElementAdapter) adapter;
			MelviLixComponent element = elementAdapter.getItem(position);
			elementList.requestFocusFromTouch();
			elementList.setSelection(position);
			productAdapter.setElement(element);
			this.elementAdapter.reload();
		} else if (adapter instanceof ProductAdapter) {
			// A tap on a product row opens the same editor as a long click.
			onItemLongClick(parent, view, position, id);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		MemDialogBase dlg;
		// Detached before the child dialog opens; DismissCallback re-adds it when the child
		// reports back.
		keyboardManager.removeListener(MelviLixMembersDialog.this);
		if (adapter instanceof ElementAdapter) {
			ElementAdapter elementAdapter = (ElementAdapter) adapter;
			MelviLixComponent element = elementAdapter.getItem(position);
			dlg = new MelviLixElementDialog();		
			elementList.requestFocusFromTouch();
			elementList.setSelection(position);
			// The clicked component becomes the selection, so after its editor closes, refresh
			// keeps showing its products.
			productAdapter.setElement(element);
			((MelviLixElementDialog)dlg).setup(element, this, new DismissCallback());
		} else if (adapter instanceof ProductAdapter) {
			ProductAdapter productAdapter = (ProductAdapter) adapter;
			MelviLixElement element = productAdapter.getItem(position);
			dlg = new MelviLixProductDialog();
			((MelviLixProductDialog)dlg).setMember(element, this, new DismissCallback());
		} else {
			return true;
		}
		dlg.show(getFragmentManager(), "");
		return true;
	}
	
	@Override
	protected String getTitle() {
		return "";
	}
	
	/**
	 * A failed validation shows a warning and keeps the dialog open, with the product still
	 * holding its old set.
	 */
	@Override
	protected void onOk() {
		try {
			validate(this.melviLix);
			this.product.setMelviLix(this.melviLix);
			if (callback != null) {
				callback.onSuccess(null);
			}
			dismiss();
		} catch (CodedException e) {
			AppContext.getDialogs().showWarning(getActivity(), getString(R.string.alertUi_warning), e.getMessage());
		}
	}
	
	@Override
	protected void onCancelClick() {
		// The callback hears onFailure before the base cancel runs; the edited clone is simply
		// dropped.
		if (callback != null) {
			callback.onFailure(null);
		}
		super.onCancelClick();
	}
	
	/**
	 * Given to both child dialogs; handle gives this dialog its keyboard listener back.
	 * MelviLixElementDialog calls onSuccess on both OK and cancel.
	 */
	private class DismissCallback extends AbstractResultCallback {

		@Override
		public void handle(Object result) {
			keyboardManager.addListener(MelviLixMembersDialog.this);
		}
		
	}
}
