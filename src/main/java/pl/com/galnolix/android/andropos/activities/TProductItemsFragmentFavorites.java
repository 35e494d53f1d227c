/*
 * Shows products in a list and a grid that share one adapter, and adds a tapped product to the
 * sale. onCreateView inflates a layout chosen by the theme, wires both views to this fragment's
 * click handlers, builds and applies the filter, then fills the adapter; a DatabaseException there
 * is shown in an error dialog. Each adapter refresh reloads the products through the product DAO,
 * wraps each one as a MelvilixItem or SimpleItem, and writes the empty-list message into
 * emptyView. That field must be set before the first refresh. onItemClick adds the product
 * according to the item kind, but only when the host is an ActivitySale.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.Context;
import android.os.Build;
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

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import app.db.DatabaseException;
import pl.com.galnolix.android.database.fields.ProductFilter;
import pl.com.galnolix.android.database.model.Operator2;
import app.catalog.Product;
import pl.com.galnolix.android.database.model.ProductList;
import app.catalog.ProductType;
import pl.com.galnolix.android.database.query.QueryFilter;
import pl.com.galnolix.android.database.query.QueryFilters;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.device.DeviceInfo.DeviceModel;
import pl.com.galnolix.android.ui.ChangeListener2;

public class TProductItemsFragmentFavorites extends ProductItemsFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		ChangeListener2 {

	/**
	 * Set in onCreateView before the adapter is first refreshed, because loadItems writes the
	 * empty-list message into it.
	 */
	private TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Układ listy pobierany z atrybutu motywu
		TypedValue outValue = new TypedValue();
		// With resolveRefs true, the theme attribute resolves to a layout resource id, so each
		// theme can supply its own list layout.
		getThemedContext().getTheme().resolveAttribute(R.attr.alt_sale_productitems, outValue, true);
		View rootView = inflater.inflate(outValue.resourceId, container, false);

		emptyView = (TextView) rootView.findViewById(android.R.id.empty);

		try {
			// A single adapter backs both the list and the grid, so one refresh updates whichever
			// view is showing.
			adapter = new FavoriteItemsAdapter(getHostActivity());
			this.listView = (ListView) rootView.findViewById(R.id.listProductItems_lv1);
			this.listView.setAdapter(adapter);
			this.listView.setOnItemClickListener(this);
			this.listView.setOnItemLongClickListener(this);

			this.gridView = (AbsListView) rootView.findViewById(R.id.listProductItems_gv1);
			this.gridView.setAdapter(adapter);
			this.gridView.setOnItemClickListener(this);
			this.gridView.setOnItemLongClickListener(this);

			// Nested scrolling needs API 21, hence the version check; the null checks cover
			// layouts that lack one of the two views.
			if (AppServices.getPosApp().getDeviceInfo().getModel().isOneOf(DeviceModel.SunmiPortrait, DeviceModel.K2Pay, DeviceModel.Pax) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (this.listView != null)
					this.listView.setNestedScrollingEnabled(true);
				if (this.gridView != null)
					this.gridView.setNestedScrollingEnabled(true);
			}

			// The filter is applied before the first refresh, so the initial load already runs
			// with it in place.
			filter = createFilter();
			applyFilter(filter);
			adapter.refresh();
		} catch (DatabaseException error) {
			// Any DatabaseException in the block skips the remaining setup steps after it, shows
			// the dialog, and the view is still returned.
			AppServices.getErrorDialogs().showError(getHostActivity(), R.string.fr_productlist_cantCreateItemsList, error);
		}

		DeviceInfo deviceInfo = AppServices.getPosApp().getDeviceInfo();
		if (deviceInfo.isK17Family() || deviceInfo.getModel().isOneOf(DeviceModel.NexGo, DeviceModel.K2Pay)) {
			final LinearLayout layMoveUpDown = (LinearLayout) rootView
					.findViewById(R.id.listProductItems_lay1);
			layMoveUpDown.setVisibility(View.GONE);
		}

		// Both group navigation buttons are hidden; unlike the toggle button, they are used
		// without a null check, so the layout must contain them.
		final Button btnGroupUp = (Button) rootView.findViewById(R.id.listProductItems_btnUp);
		btnGroupUp.setVisibility(View.GONE);

		final Button btnGroupTop = (Button) rootView.findViewById(R.id.listProductItems_btnTop);
		btnGroupTop.setVisibility(View.GONE);

		final Button btnToggleMode = (Button) rootView.findViewById(R.id.listProductItems_btnViewMode);
		if (btnToggleMode != null) {
			// The label is set once now and again after each toggle, so it follows the current
			// view mode.
			updateViewModeButton(btnToggleMode);
			btnToggleMode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleViewMode();
					updateViewModeButton((Button) view);
				}

			});
		}

		// Cashiers cannot switch between list and grid. Like the block above, this line checks
		// that the toggle button exists.
		if (btnToggleMode != null && TAppAndroPos.getInstance().hasLoggedOperator() && TAppAndroPos.getInstance().getOperator().getRole() == Operator2.Role.Cashier)
			btnToggleMode.setVisibility(View.GONE);

		if (deviceInfo.getModel().isOneOf(DeviceModel.SunmiPortrait, DeviceModel.Pax)) {
			if (btnToggleMode != null) {
				btnGroupUp.setVisibility(View.INVISIBLE);
				btnGroupUp.setVisibility(View.INVISIBLE);
			}
		}

		return rootView;
	}

	@Override
	protected String getLogName() {
		return "FragItmsFavo";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Melvilix items are added directly, while simple items are wrapped in
		// beginOperation/endOperation.
		ListItem listItem = (ListItem) parent.getItemAtPosition(position);

		// If the host is not an ActivitySale, no product is added; only the error path below can
		// use the host.
		ActivitySale activitySale = null;
		final FragmentActivity activity = getHostActivity();
		if (activity instanceof ActivitySale)
			activitySale = (ActivitySale) activity;

		try {
			if (listItem instanceof SimpleItem) {
				// addProduct runs only when beginOperation returns true, and the finally block
				// ends the operation even if addProduct throws, so each begin is matched by an
				// end.
				if (activitySale != null && activitySale.beginOperation()) {
					try {
						activitySale.addProduct(((SimpleItem) listItem).product);
					} finally {
						activitySale.endOperation();
					}
				}
			} else if (listItem instanceof MelvilixItem) {
				final Product product = ((MelvilixItem) listItem).product;

				if (activitySale != null)
					activitySale.addProduct(product);
			} else
				throw new Exception(getStringRes(R.string.app_err_UnexpectedError));
		} catch (Throwable error) {
			// Unknown item types reach here through the thrown exception. Errors are shown by the
			// sale activity when there is one; otherwise a dialog says the item could not be
			// added.
			if (activitySale != null)
				activitySale.showError(error);
			else
				AppServices.getErrorDialogs().showError(getHostActivity(), R.string.fr_productlist_cantAddItemToReceipt,
						error);
		}
	}

	@Override
	public void refreshItems() {
		// Does nothing before onCreateView has created the adapter. Failures are shown through the
		// host when there is one; with no host they are only logged.
		try {
			if (adapter != null)
				adapter.refresh();
		} catch (Throwable error) {
			final FragmentActivity activity = getHostActivity();
			if (activity != null)
				if (activity instanceof ActivitySale)
					((ActivitySale) activity).showError(error);
				else
					AppServices.getErrorDialogs().showError(activity, R.string.app_err_DatabaseError, error);
			else {
				AppServices.getLogger().log(Level.SEVERE, "Wyjątek podczas odświeżania listy towarów.", error);
			}
		}
	}

	private class FavoriteItemsAdapter extends ItemsAdapter {

		public FavoriteItemsAdapter(Context context) {
			super(context, R.layout.rowlayout_productitems);
		}

		@Override
		void refresh() throws DatabaseException {
			loadItems();
		}

		void loadItems() throws DatabaseException {
			final QueryFilter queryOrder = QueryFilters.defaultFilter();

			// These are the product columns requested from the DAO; a field the list rows need has
			// to be listed here.
			final ProductFilter[] productsFields = new ProductFilter[] {
					ProductFilter.ifProductId,
					ProductFilter.ifGroupId,
					ProductFilter.ifName,
					ProductFilter.ifDescription1,
					ProductFilter.ifPrice1,
					ProductFilter.ifPrice2,
					ProductFilter.ifPrice3,
					ProductFilter.ifPrice4,
					ProductFilter.ifProductType,
					ProductFilter.ifVatRateId,
					ProductFilter.ifDefaultBarcode,
					ProductFilter.ifTangoBarcode,
					ProductFilter.ifFavorite,
					ProductFilter.ifImageLink,
			};

			final ProductList products = TAppAndroPos.getInstance()
					.getProductDao().getProducts(productsFields, groupFilter, false, queryOrder);

			// clear() runs first, so each refresh replaces the whole list instead of appending to
			// it; notifyDataSetChanged after the loop redraws both views once.
			clear();
			// Ładowanie listy
			for (int i = 0; i < products.getCount(); i++) {
				final Product product = products.get(i);

				// Melvilix-type products become MelvilixItem except on Sunmi and K2Pay. There they
				// are SimpleItem, so a tap adds them inside beginOperation/endOperation.
				final ListItem listItem = product.getType() == ProductType.v06_MELVILIX
						&& !TAppAndroPos.getInstance().getDeviceInfo().getModel().isOneOf(DeviceModel.Sunmi, DeviceModel.K2Pay) ? new MelvilixItem(
						product) : new SimpleItem(product);
				add(listItem);
			}
			notifyDataSetChanged();

			// Informacja, gdy lista jest pusta
			if (isAttached() && getHostActivity() != null) {
				// The text is set only while attached to a host; setting empty text clears a
				// message left over from an earlier empty load.
				if (products.getCount() == 0)
					emptyView.setText(getStringRes(R.string.fr_productlist_emptyList));
				else
					emptyView.setText("");
			}
		}
	}

}
