/*
 * Shows the product catalogue as a filtered, sorted list and lets the caller pick a product, edit
 * it, or build a shortcut from it, depending on the SelectAction extra. Every filter change goes
 * through two steps. readSelection snapshots the search text, group spinner, sort state and
 * checkboxes into a ProductFilter. refreshList then runs the query on a worker thread and swaps
 * the cursor into ProductCursorAdapter on the UI thread. Barcode scans, hardware keys and the EAN
 * entry dialog feed the same path by writing into filterInput and running a code search.
 * Long-pressing a row opens an action menu whose favorite, delete and restore actions need
 * EditProductItems authorization and set refreshNeeded, which is sent back to the caller. The
 * scanner listener is removed while a ProductItemDialog is open and added back when that dialog is
 * cancelled or the activity resumes.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.activities.reports.ProductInfoDialog;
import app.dialogs3.ShortcutDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AndroPosApplication;
import app.fileselect.SelectionDialogFragment;
import app.db.DatabaseException;
import app.auth.AuthCallback;
import app.auth.Permission;
import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.catalog.Product;
import app.catalog.ProductGroupList2;
import app.catalog.TerminalMode;
import app.db.PosDatabase;
import app.db.PosDatabase.ProductColumn;
import app.dialogs3.DialogHandle;
import app.dialogs3.KeyEventListener;
import app.dialogs3.NumericKeypad;
import app.dialogs3.SpecialKeyHandler;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.filter.Filter;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import app.ui.PrefsStore;
import app.report.ReportException;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.activities.reports.ProductListReportData;
import pl.com.galnolix.android.application.AlertService;
import service.Executor;
import ui.progress.ProgressDialogReporter;
import app.catalog.ProductGroup;
import app.catalog.ProductItemList;
import app.catalog.ProductType;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.UdrException;
import pl.com.galnolix.external.product.model.ExternalProduct;

/**
 * Aktywność z listą towarów.
 */
public class ActivityProductsList extends SelectionActivity implements OnItemClickListener, OnItemLongClickListener,
		BarcodeListener {

	/**
	 * Row layouts resolved from theme attributes in onCreate. The Ext variant carries the stock
	 * amount column and is used while showStockAmountCheck is checked, both when refreshList
	 * recreates the adapter and when newView inflates rows.
	 */
	private int rowLayoutRes = 0;
	private int rowLayoutExtRes = 0;

	/**
	 * Same object as this; lets UI-thread runnables pass the activity to the ProductCursorAdapter
	 * constructor.
	 */
	private ActivityProductsList self;
	private ListView listView;
	private Spinner groupSpinner;
	private TextView noItemsText;
	private TextView itemsCountLabel;
	private EditText filterInput;
	private LinearLayout itemsHeaderLayout;
	private LinearLayout itemsHeaderExtLayout;

	private SlidingDrawer drawer;

	private CheckBox articleCheck;
	private CheckBox packageCheck;
	private CheckBox serviceCheck;
	private CheckBox prepaidCheck;
	private CheckBox fuelCheck;
	private CheckBox vignetteCheck;
	private CheckBox melvilixCheck;
	private CheckBox recipeCheck;
	private CheckBox packageDispCheck;
	private CheckBox packageDispFeeCheck;
	private CheckBox packageDrsCheck;
	private CheckBox nonExistableCheck;
	private CheckBox existableCheck;
	private CheckBox showStockAmountCheck;

	/**
	 * Sort indicators of the header for the current layout. updateSortIcons looks them up again on
	 * every call because the normal and stock-amount headers have separate views, and the normal
	 * header has no stock icon.
	 */
	private ImageView sortNameIcon;
	private ImageView sortPriceIcon;
	private ImageView sortStockIcon;

	/**
	 * Holds the dialog icon attributes only while onItemLongClick builds its menu items; it is
	 * recycled there before the menu is shown.
	 */
	private TypedArray styleArray;

	private PrefsNamespace settings;

	/**
	 * subAction is the SelectSubAction extra (default 0); it picks the initial type preset and
	 * group, and for 1, 10 and 11 locks the filter checkboxes. subAction2 is the SelectSubAction2
	 * extra, where 6 is the default that onItemClick does not echo back.
	 */
	private int subAction;
	private int subAction2;
	private String btnPosName = "";

	/**
	 * Replaced rather than reused when the stock column is toggled, because its rows come from a
	 * different layout.
	 */
	private ProductCursorAdapter adapter = null;
	/**
	 * Decides whether filterInput text becomes the name filter or the code filter in
	 * readSelection; saved by saveSortPreferences.
	 */
	private SearchMode searchMode = SearchMode.BtnName;
	/**
	 * The last ProductItemDialog opened; onActivityResult forwards request 5001 results to it.
	 */
	private ProductItemDialog activeDialog;
	/**
	 * Set after a favorite, delete or restore change is saved; returned as
	 * RefreshExternalProductLists both on selection and on back.
	 */
	private boolean refreshNeeded = false;

	/**
	 * priceIndex is the configured price level and priceFieldName is "Price" plus that level, for
	 * example "Price3" for level 3. The adapter shows that column in its price slot, and the price
	 * header sorts by the matching ifPrice column.
	 */
	private String priceFieldName;
	private int priceIndex;

	/**
	 * Group tree loaded in onCreate. Spinner position p (p of 2 or more) maps to index p - 2,
	 * because positions 0 and 1 are the all-groups and favorites entries. It stays null if loading
	 * fails.
	 */
	private ProductGroupList2 productGroups = null;
	/**
	 * Spinner position last acted on, so the selection listener refreshes only when the group
	 * really changes.
	 */
	private int lastGroupPosition = 0;
	/**
	 * Created in onCreate with an 11500 total and a 1500 tick; onBtnFilter cancels it and the
	 * ENTER key resets it.
	 */
	private SearchDelayTimer searchTimer = null;

	/**
	 * Sort column and direction copied into each ProductFilter. Only the name or barcode choice
	 * and the direction are restored from preferences.
	 */
	private ProductColumn sortField = ProductColumn.ifName;
	private boolean sortDescending = false;

	// typ wyszukiwania
	private static enum SearchMode {
		/**
		 * BtnClear matches no branch in updateSearchModeUi and filters by neither name nor code in
		 * readSelection.
		 */
		BtnClear, BtnName, BtnCode
	}

	// kolumny
	private static enum ColumnKey {
		/**
		 * Each index is a slot in ProductCursorAdapter.columnIndexes, which caches the cursor's
		 * column positions. The Price1 slot holds the column for the configured price level, not
		 * necessarily Price1.
		 */
		ProductId(0), // identyfikator towaru
		ExternalId(1), // identyfikator towaru dla systemów zewn.
		Barcode_DefaultBarcode(2), // domyślny kod kreskowy
		Name(3), // nazwa
		Price1(4), // cena
		IsActive(5), // czy aktywny
		Favorite(6), // czy ulubiony
		ProductType(7), // rodzaj towaru
		StockAmount(8); // ilość na stanie

		private final int index;

		private ColumnKey(int idx) {
			this.index = idx;
		}
	};

	/**
	 * Ustawia elementy aktywności stosownie do preferencji
	 */
	private void loadSortPreferences() {
		// Any stored ActyPLSearchBy value other than "Name", including "Barcode", selects code
		// search sorted by default barcode. With nothing stored, the default "Name" gives name
		// search sorted by name. Price and stock sorting are not restored.
		PrefsStore ps = AppContext.getSettings();
		sortDescending = ps.getBoolean("UI", "ActyPLOrderByDesc", false);
		if (ps.getString("UI", "ActyPLSearchBy", "Name").equals("Name")) {
			searchMode = SearchMode.BtnName;
			sortField = ProductColumn.ifName;
		} else {
			searchMode = SearchMode.BtnCode;
			sortField = ProductColumn.ifOrderByDefaultBarcode;
		}
	}

	/**
	 * Zapisuje elementy aktywności do preferencji
	 */
	private void saveSortPreferences() {
		PrefsStore ps = AppContext.getSettings();
		// BtnName is stored as "Name" and every other mode as "Barcode". A failed save is only
		// logged and the in-memory state is kept.
		String searchBy = (searchMode == SearchMode.BtnName) ? "Name" : "Barcode";
		try {
			ps.setString("UI", "ActyPLSearchBy", searchBy);
			ps.setBoolean("UI", "ActyPLOrderByDesc", sortDescending);
			ps.save();
		} catch (ReportException ex) {
			AndroPosApplication.getLog().logWithCause(Level.SEVERE, "Błąd zapisu sposobu sortowania", ex);
		}
	}

	/**
	 * Ustawia przycisk filtra aby pasował do kryterium filtrowania
	 */
	private void updateSearchModeUi() {
		Button btn;
		// The chosen button is highlighted through setActivated and the input hint changes with
		// it; BtnClear leaves both buttons and the hint as they are.
		switch (searchMode) {
		case BtnName:
			btn = (Button) findViewById(R.id.acty_pl_filterName);
			btn.setActivated(true);
			btn = (Button) findViewById(R.id.acty_pl_filterCode);
			btn.setActivated(false);
			filterInput.setHint(R.string.activity_pl_btnFilterHintName);
			break;
		case BtnCode:
			btn = (Button) findViewById(R.id.acty_pl_filterName);
			btn.setActivated(false);
			btn = (Button) findViewById(R.id.acty_pl_filterCode);
			btn.setActivated(true);
			filterInput.setHint(R.string.activity_pl_btnFilterHintCode);
			break;
		}
	}

	/**
	 * Odświeża ikony kierunku i kolumny sortowania
	 */
	private void updateSortIcons() {

		// lokalizacja ikon obu trybów listy
		if (showStockAmountCheck.isChecked()) {
			// Icons are picked by the checkbox state, so they belong to the header refreshList
			// shows for that state, even before a pending adapter reload swaps the headers.
			sortNameIcon = (ImageView) findViewById(R.id.acty_pl_sortName_ext);
			sortPriceIcon = (ImageView) findViewById(R.id.acty_pl_sortPrice1_ext);
			sortStockIcon = (ImageView) findViewById(R.id.acty_pl_sortStockAmount_ext);
		} else {
			sortNameIcon = (ImageView) findViewById(R.id.acty_pl_sortName);
			sortPriceIcon = (ImageView) findViewById(R.id.acty_pl_sortPrice1);
			sortStockIcon = null;
		}

		// If the current layout lacks the name or the price icon, the icons are left as they are.
		if (sortNameIcon == null || sortPriceIcon == null)
			return;

		// Example: sorting by ifPrice2 descending puts icon_sort_dn on the price icon and hides
		// the others. Sorting by stock in the normal layout hides every icon, since that layout
		// has no stock icon.
		int resourceId = sortDescending ? R.drawable.icon_sort_dn : R.drawable.icon_sort_up;
		switch (sortField) {
		case ifName:
		case ifOrderByDefaultBarcode:
			sortNameIcon.setImageResource(resourceId);
			sortNameIcon.setVisibility(View.VISIBLE);
			sortPriceIcon.setVisibility(View.INVISIBLE);
			if (sortStockIcon != null) {
				sortStockIcon.setVisibility(View.INVISIBLE);
			}
			break;
		case ifPrice1:
		case ifPrice2:
		case ifPrice3:
		case ifPrice4:
			sortPriceIcon.setImageResource(resourceId);
			sortNameIcon.setVisibility(View.INVISIBLE);
			sortPriceIcon.setVisibility(View.VISIBLE);
			if (sortStockIcon != null) {
				sortStockIcon.setVisibility(View.INVISIBLE);
			}
			break;
		case isStockAmount:
			if (sortStockIcon != null) {
				sortStockIcon.setImageResource(resourceId);
			}
			sortNameIcon.setVisibility(View.INVISIBLE);
			sortPriceIcon.setVisibility(View.INVISIBLE);
			if (sortStockIcon != null) {
				sortStockIcon.setVisibility(View.VISIBLE);
			}
			break;
		default:
			sortNameIcon.setVisibility(View.INVISIBLE);
			sortPriceIcon.setVisibility(View.INVISIBLE);
			if (sortStockIcon != null) {
				sortStockIcon.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Wycofuje się z rejestru nasłuchiwaczy zeskanowanych etykiet.
	 */
	private void removeScannerListener() {
		// Tolerates a null card service, unlike addScannerListener.
		BarcodeReader scanners = TAppAndroPos.getInstance().getCardService();
		if (scanners != null) {
			scanners.removeListener(this);
		}
	}

	/**
	 * Rejestruje się jako nasłuchiwacz zeskanowanych etykiet.
	 */
	private void addScannerListener() {
		// Removes every other listener first, so after this call only this activity receives
		// scans.
		BarcodeReader scanners = TAppAndroPos.getInstance().getCardService();
		scanners.removeAllListeners();
		scanners.addListener(this);
	}

	/**
	 * Maps subAction to the initial spinner position. 2 selects the favorites entry at 1. 4 finds
	 * the group whose name equals the string extra SelectSubAction2 and selects 2 plus its index,
	 * so the group at index 2 gives position 4. Any other value, a missing name or no match keeps
	 * position 0, all groups.
	 */
	private void selectInitialGroup(Intent intent) {
		int position = 0;
		switch (subAction) {
		case 2:
			position = 1;
			break;
		case 4:
			String grpName = intent.getStringExtra("SelectSubAction2");
			if (grpName != null) {
				for (int i = 0; i < productGroups.size(); ++i) {
					if (productGroups.get(i).getName().equals(grpName)) {
						position = 2 + i;
						break;
					}
				}
			}
			break;
		}
		groupSpinner.setSelection(position);
	}

	/**
	 * Wyświetla bieżącą liczbę wierszy w liście
	 * 
	 * @param c
	 *            kursor listy
	 */
	private void updateItemCount(Cursor c) {
		// Shows the row count of the cursor just handed to the adapter.
		itemsCountLabel.setText(String.valueOf(c.getCount()));
	}

	/**
	 * Wyświetla okno pozwalające wybrać alternatywny tytuł przycisku
	 * 
	 * @param intent
	 *            intencja zwracająca
	 */
	private void showShortcutDialog(final Intent intent) {
		// Altering stores the title and color in the caller's intent and finishes with RESULT_OK.
		// Cancelling finishes without setting a result here.
		new ShortcutDialog(intent, new ShortcutDialog.AlterListener() {
			@Override
			public void onAlter(String buttonAlterTitle, int color) {
				intent.putExtra("BtnAlterTitle", buttonAlterTitle);
				intent.putExtra("BtnColor", color);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				finish();
			}
		}, ShortcutDialog.ShortcutType.SHORTCUT_PRODUCT).show(getSupportFragmentManager(), "");
	}

	/**
	 * Starts a blank product with the database defaults for VAT rate, unit and group. Only on
	 * isNextFamily devices does it open the price modification level, and there it prefills the
	 * barcode only when ean is non-empty. The scanner listener is removed before the dialog shows,
	 * so scans do not refresh the list under the editor. Any exception calls onResult() and shows
	 * the error.
	 */
	private void openProductEditor(String ean) {
		try {
			ProductItemDialog dlgEdit = new ProductItemDialog(this);
			activeDialog = dlgEdit;
			PosDatabase db = TAppAndroPos.getInstance().getDatabase();
			TAppAndroPos app = TAppAndroPos.getInstance();

			Product nr = new Product(app.getDefaultVatRate(db), app.getDefaultUnit(db),
					app.getDefaultProductGroup(db));
			if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily()) {
				nr.setPriceModifyLevel(TerminalMode.pml1_Open);
				if ((ean != null) && ean.length() > 0) {
					nr.setBarcode(ean, true);
				}
			}

			removeScannerListener();
			dlgEdit.setup(nr, db, ActivityProductsList.this);
			dlgEdit.show(getSupportFragmentManager(), "");

		} catch (Exception err) {
			onResult();
			AndroPosApplication.getAlerts().showError(ActivityProductsList.this,
					ActivityProductsList.this.getString(R.string.alertUi_error), err.getMessage(), err);
		}
	}

	/**
	 * Looks up ean in the external product catalogue on a worker thread behind a non-cancelable
	 * spinner. With no hit, or a hit without data, the blank editor opens with ean prefilled. A
	 * product built from the hit opens the editor prefilled with it. A null build or any exception
	 * only calls onResult(). Dialogs are created through runOnUiThread because the lookup runs off
	 * the UI thread.
	 */
	private void loadProductByEan(final String ean) {
		//powiadomienie o rozpoczeciu pobierania
		final ProgressDialog progressDlg = new ProgressDialog(this);
		progressDlg.setTitle(R.string.eplaformRad3_progress_message);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		progressDlg.show();
		final ProgressDialogReporter progress = new ProgressDialogReporter(progressDlg, this);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PosDatabase db = TAppAndroPos.getInstance().getDatabase();
				final Product product;
				Product nr = null;
				try {
					TAppAndroPos app = TAppAndroPos.getInstance();
					nr = new Product(app.getDefaultVatRate(db), app.getDefaultUnit(db),
							app.getDefaultProductGroup(db));
					final ExternalProduct ep = TAppAndroPos.getInstance().getExternalProductCatalog().findByEan(ean);
					if(ep == null || ep.getData() == null){
						ActivityProductsList.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								openProductEditor(ean);
							}
						});
						return;
					}
	
					product = TAppAndroPos.getInstance().createProductFromExternal(nr, ep, ean);
					if(product == null){
						onResult();
						return;
					}
					
					ActivityProductsList.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProductItemDialog dlgEdit;
							try {
								dlgEdit = new ProductItemDialog(ActivityProductsList.this);
								activeDialog = dlgEdit;
								removeScannerListener();
								dlgEdit.setup(product, db, ActivityProductsList.this);
								dlgEdit.show(getSupportFragmentManager(), "");
							} catch (Exception e) {
								onResult();
							}
						}
					});
				} catch (Exception e) {
					onResult();
					return;
				} finally {
					// Runs when the worker ends, which can be before the posted editor runnable
					// executes, so the spinner may close just before the editor appears.
					progress.release();
				}
			}
		}).start();
	}
	
	
	@Override
	public ResourceProvider.ResourceType getType() {
		return ResourceProvider.ResourceType.rt01_productItems;
	}

	@Override
	protected void applySelection(SelectionResult filter, int currentPos) {
		refreshList(filter, currentPos, -1, false);
		updateSortIcons();
	}

	/**
	 * Zwalnia bieżący kursor i wczytuje nowy zgodnie z filtrem
	 *
	 * @param filter
	 *            filtr danych do odczytu
	 * @param currentPos
	 *            pozycja na którą ma się ustawić w wyświetlacie
	 * @param selectedPos
	 *            identyfikator towaru, który ma być zaznaczony, pominięcie tego
	 *            parametru (wartość -1) powoduje wyłączenie zaznaczenia
	 * @param reloadAdapter
	 *            czy nadać wyświetlaczowi nowy adapter
	 */
	void refreshList(final SelectionResult filter, final int currentPos, final int selectedPos, final boolean reloadAdapter) {
		// The spinner is shown through showDelayed with a 500 delay. Whichever path ends the
		// refresh releases it: the UI runnable's finally on success, or the worker's catch when
		// the query fails.
		DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
		progressDialog.setTitle(R.string.app_progress_defaultMessage);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setDelay(500);
		progressDialog.showDelayed(this);

		final ProgressDialogReporter progress = new ProgressDialogReporter(progressDialog, this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					progress.setStageDescription(ActivityProductsList.this.getString(R.string.activity_pl_progressReadDb));
					PosDatabase db = TAppAndroPos.getInstance().getDatabase();
					// All four price columns are fetched so the adapter can show whichever one
					// priceFieldName names. The filter is cast to ProductFilter, so callers must
					// pass what readSelection builds.
					final Cursor c = db.queryProducts(new ProductColumn[] { ProductColumn.ifIsActive, ProductColumn.ifProductId,
							ProductColumn.ifExternalId, ProductColumn.ifDefaultBarcode, ProductColumn.ifPrice1, ProductColumn.ifPrice2,
							ProductColumn.ifPrice3, ProductColumn.ifPrice4, ProductColumn.ifName, ProductColumn.ifFavorite,
							ProductColumn.ifProductType, ProductColumn.isStockAmount }, ((ProductFilter) filter).sortField,
							((ProductFilter) filter).sortDescending, true, ((ProductFilter) filter).buildQuery());

					progress.setStageDescription(getString(R.string.activity_pl_progressLoadingList));
					// The cursor is handed over on the UI thread because the adapter, ListView and
					// labels are touched there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								noItemsText.setText(R.string.activity_pl_noItems);
								// When the layout changes, a new adapter with no cursor is
								// installed first, and the old adapter's cursor is then closed by
								// hand, since the new adapter never owned it. On the usual path,
								// changeCursor replaces the previous cursor and closes it, as
								// CursorAdapter does.
								if (reloadAdapter) {
									Cursor oldCursor = adapter.getCursor();
									if (showStockAmountCheck.isChecked()) {
										itemsHeaderLayout.setVisibility(View.GONE);
										itemsHeaderExtLayout.setVisibility(View.VISIBLE);
										adapter = new ProductCursorAdapter(self, rowLayoutExtRes, null, false);
									} else {
										itemsHeaderLayout.setVisibility(View.VISIBLE);
										itemsHeaderExtLayout.setVisibility(View.GONE);
										adapter = new ProductCursorAdapter(self, rowLayoutRes, null, false);
									}
									listView.setAdapter(adapter);
									if (oldCursor != null) {
										oldCursor.close();
									}
								}
								adapter.changeCursor(c);

								// currentPos -1 skips scrolling. selectedPos is a product id, not
								// a row; selectProduct searches for it, and -1 skips that step.
								if ((adapter.getCount() > 0) && (currentPos >= 0)) {
									listView.setSelection(currentPos);
								}

								if ((adapter.getCount() > 0) && (selectedPos >= 0)) {
									adapter.selectProduct(selectedPos);
								}

								// wyswietla ilosc wygenerowanych elementow listy
								updateItemCount(c);

								// With external lookup enabled, a code search that finds nothing
								// moves straight on to creating the product from the external
								// catalogue. For example, an unknown scanned EAN with an empty
								// result opens the lookup.
								if (TAppAndroPos.getInstance().isExternalProductLookupEnabled()) {
									final String ean = ((ProductFilter) filter).codeFilter;
									if ((adapter.getCount() == 0) && (!ean.isEmpty())) {
										loadProductByEan(ean);
									}
								}
							} catch (Throwable e) {
								AndroPosApplication.getAlerts().showExceptionRes(ActivityProductsList.this, R.string.activity_pl_errorDbRead, e);
							} finally {
								progress.release();
							}
						}
					});
				} catch (Throwable e) {
					// On a query failure the adapter keeps its old cursor, so the previous list
					// stays on screen, and the progress is released here.
					AndroPosApplication.getAlerts().showExceptionRes(ActivityProductsList.this, R.string.activity_rep_errorDbRead, e);
					AndroPosApplication.getLog().log(Level.SEVERE,
							"Błąd w ActivityProductsList.refreshListView(TFilters, int, int, boolean)", e);
					progress.release();
				}
			}
		}).start();
	}

	/**
	 * Zwalnia bieżący kursor i wczytuje nowy zgodnie z filtrem.
	 * 
	 * @param filter
	 *            filtr danych do odczytu
	 * @param currentPos
	 *            pozycja na którą ma się ustawić w wyświetlaczu
	 * @param reloadAdapter
	 *            czy nadać wyświetlaczowi nowy adapter
	 */
	protected void applyFilterAndLayout(SelectionResult filter, int currentPos, boolean reloadAdapter) {
		// Same as applySelection except that the adapter can be rebuilt; StockAmountListener uses
		// this when the row layout must change.
		refreshList(filter, currentPos, -1, reloadAdapter);
		updateSortIcons();
	}

	/**
	 * Obsługa zdarzenia odczytu etykiety z kodem kreskowym. Po sygnale
	 * dźwiękowym odczytany kod zostaje wprowadzony w pole kod. Symulowane jest
	 * kliknięcie w przycisk wyszukiwania kodu a po nim skasowanie zawartości
	 * pola kod.
	 *
	 * @param entry
	 *            zeskanowana wartość
	 * @return potwierdzenie przyjęcia etykiety
	 */
	@Override
	public boolean accept(final String entry) {
		// Scans may arrive off the UI thread, so the work is posted. The text is set before the
		// code button is clicked and cleared afterwards, so the search started by the click sees
		// the scanned code and the field is empty for the next entry.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AndroidUtils.playSound(R.raw.item_scan_beep);
				filterInput.setText(entry);
				((Button) findViewById(R.id.acty_pl_filterCode)).performClick();
				filterInput.setText("");
			}
		});
		return true;
	}

	/**
	 * W zależności od rodzaju zdarzenia klawiszowego:
	 * <ul>
	 * <li>znak nowej linii powoduje wyszukiwanie po kodzie i wyczyszczenie pola
	 * filtra,
	 * <li>pozostałe naciśnięcia są przekazywane dalej,
	 * <li>dla klawisza BACK(KEYCODE_BACK) powoduje wywołanie metody
	 * onBackPressed().
	 * </ul>
	 * 
	 * @param passedEvent
	 *            zdarzenie klawiszowe
	 * @return flaga obsługi zdarzenia.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent passedEvent) {
		// Only key-down events are acted on. A newline character is kept from the views and
		// instead clicks the code-search button and clears the text; every other key goes through
		// super. KEYCODE_BACK calls onBackPressed for both its down and up events, and true is
		// returned for every event.
		if (passedEvent.getAction() == KeyEvent.ACTION_DOWN) {
			if (passedEvent.getUnicodeChar() != 0x0A) {
				super.dispatchKeyEvent(passedEvent);
			}
			if (passedEvent.getUnicodeChar() == 0x0A) {
				try {
					((Button) findViewById(R.id.acty_pl_filterCode)).performClick();
					filterInput.setText("");
				} catch (Exception e) {
					TAppAndroPos.getAlerts().showError(this, getString(R.string.alertUi_error), e.getMessage(), e);
				}
			}
		}
		if (passedEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}
		return true;
	}

	/**
	 * Obsługuje wynik okna edycji
	 *
	 * @param requestCode
	 *            kod rządania zwrotnego. Aktualnie obsługiwany jeden kod
	 *            rządania zwrotnego: 5001.
	 * @param resultCode
	 *            kod odpowiedzi.
	 * @param data
	 *            przeniesione dane.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 5001 with RESULT_OK reaches the open editor; all other results are dropped.
		switch (requestCode) {
		case 5001:
			if (resultCode == Activity.RESULT_OK) {
				if (activeDialog != null) {
					activeDialog.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	/**
	 * Obsługuje zdarzenie klawisza BACK kończącego pracę aktywności.
	 */
	@Override
	public void onBackPressed() {
		// Returns RESULT_CANCELED but still reports refreshNeeded, so the caller can reload after
		// favorite, delete or restore changes made here.
		Intent intent = new Intent();
		intent.putExtra("SelectAction", selectAction);
		intent.putExtra("RefreshExternalProductLists", refreshNeeded);
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Obsługuje przycisk dodawania nowego towaru do listy. Otwiera okno
	 * dialogowe umożliwiające edycję towaru.
	 * 
	 * @param view
	 *            przycisk dodawania towaru
	 */
	public void onBtnAddProduct(View view) {
		// With external lookup on, an EAN numpad prefilled with the current filter text asks
		// first. Empty input opens the blank editor, anything else goes through loadProductByEan,
		// and cancelling calls onResult(). Without lookup the blank editor opens at once.
		if (!enterOnce())
			return;
		if (TAppAndroPos.getInstance().isExternalProductLookupEnabled()) {
			final ActivityProductsList pactyPList = this;

			NumpadDialog.NumpadListener callback = new NumpadDialog.NumpadListener() {
				@Override
				public void onValueChanged(String ean) {
				}

				@Override
				public void onCancel2() {
					onResult();
				}

				@Override
				public void onConfirm(Decimal price, String ean, String description) {
					if (ean.isEmpty()) {
						new ProductItemDialog(pactyPList);
						openProductEditor("");
					} else {
						loadProductByEan(ean);
					}
				}
			};

			NumpadDialog eanDialog = new NumpadDialog(getString(R.string.activity_cr_SrchEnterEan), getString(R.string.activity_cr_SrchEanDescription), 0, false,
					filterInput.getText().toString(), true, false, true, true, callback, false);
			eanDialog.show(getSupportFragmentManager(), "");
		} else {
			openProductEditor("");
		}
	}

	/**
	 * Obsługuje kliknięcie przycisków filtra: czyszczenia filtrów,
	 * wyszukiwania po nazwie i po kodzie.
	 */
	public void onBtnFilter(View view) {
		// The typing timer is cancelled so it cannot click a search button after this explicit
		// action.
		searchTimer.cancel();
		ProductColumn sortField;

		switch (view.getId()) {
		// Resets to active only, both existable flags, every product type and empty text. Each
		// setChecked that really changes a box fires its listener, which may start extra refreshes
		// before the final one below.
		case R.id.acty_pl_clearFilters:
			firstCheckBox.setChecked(true);
			secondCheckBox.setChecked(false);
			nonExistableCheck.setChecked(true);
			existableCheck.setChecked(true);
			articleCheck.setChecked(true);
			packageCheck.setChecked(true);
			serviceCheck.setChecked(true);
			prepaidCheck.setChecked(true);
			fuelCheck.setChecked(true);
			vignetteCheck.setChecked(true);
			melvilixCheck.setChecked(true);
			recipeCheck.setChecked(true);
			packageDispCheck.setChecked(true);
			packageDispFeeCheck.setChecked(true);
			packageDrsCheck.setChecked(true);
			filterInput.setText("");
			break;
		// Switching search mode always resets sorting to that mode's column, ascending.
		case R.id.acty_pl_filterCode:
			searchMode = SearchMode.BtnCode;
			sortField = ProductColumn.ifOrderByDefaultBarcode;
			this.sortField = sortField;
			sortDescending = false;
			break;

		case R.id.acty_pl_filterName:
			searchMode = SearchMode.BtnName;
			sortField = ProductColumn.ifName;
			this.sortField = sortField;
			sortDescending = false;
			break;
		}

		updateSearchModeUi();
		// Preferences are saved before the refresh. The keyboard is hidden using the clicked
		// view's window token.
		saveSortPreferences();
		applySelection(readSelection(), 0);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Drukuje listę towarów, bierze pod uwagę filtrowanie i sortowanie
	 * 
	 * @param view
	 *            przycisk drukowania
	 */
	public void onBtnPrint(View view) {
		if (!enterOnce())
			return;

		try {
			// An empty list prints nothing and only shows an info message.
			if (adapter.getCount() == 0) {
				AndroPosApplication.getAlerts().showInfo(this, R.string.activity_pl_printNoItems);
				onResult();
				return;
			}

			final DelayedProgressDialog progressDial = new DelayedProgressDialog(ActivityProductsList.this);
			progressDial.setTitle(R.string.app_progress_defaultMessage);
			progressDial.setIndeterminate(true);
			progressDial.setCancelable(false);
			progressDial.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The neutral button starts with no listener. Its click handler is attached once the
			// report starts, and the dismissal it causes is what the cancel check reads.
			progressDial.setButton(DelayedProgressDialog.BUTTON_NEUTRAL,
					ActivityProductsList.this.getString(R.string.activity_fmb_cancel), (DialogInterface.OnClickListener) null);
			progressDial.showDelayed(ActivityProductsList.this);

			final ProgressDialogReporter progress = new ProgressDialogReporter(progressDial, ActivityProductsList.this);
			new Thread(new Runnable() {
				private static void dismissProgress(ProgressDialogReporter progress, View v) {
					progress.getDialog().dismiss();
				}

				@Override
				public void run() {
					try {
						// The question is asked from the worker thread, and only a YES answer
						// queries and prints. Every path ends in the finally block, which calls
						// onResult() and releases the progress.
						AlertService.DialogResult answer = AndroPosApplication.getAlerts().askQuestion(
								ActivityProductsList.this,
								R.string.alertUi_question,
								R.string.activity_pl_printProductList, false);
						if (answer == AlertService.DialogResult.YES) {
							progress.setStageDescription(ActivityProductsList.this.getString(R.string.activity_pl_progressReadDb));
							PosDatabase db = TAppAndroPos.getInstance().getDatabase();
							// The current selection is read again rather than reusing the
							// displayed cursor. The query also adds VAT rate and unit columns that
							// the list query leaves out.
							ProductFilter filter = ActivityProductsList.this.readSelection();
							final Cursor c = db.queryProducts(
									new ProductColumn[] {
											ProductColumn.ifIsActive,
											ProductColumn.ifProductId,
											ProductColumn.ifExternalId,
											ProductColumn.ifDefaultBarcode,
											ProductColumn.ifPrice1,
											ProductColumn.ifPrice2,
											ProductColumn.ifPrice3,
											ProductColumn.ifPrice4,
											ProductColumn.ifName,
											ProductColumn.ifFavorite,
											ProductColumn.ifProductType,
											ProductColumn.isStockAmount,
											ProductColumn.ifVatRateId,
											ProductColumn.ifUnitNameId }, 
											filter.sortField,
											filter.sortDescending,
											true,
											filter.buildQuery());
							
							progress.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
							progress.getDialog().getButton(DelayedProgressDialog.BUTTON_NEUTRAL).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dismissProgress(progress, v);
										}
									});

							// isReady becomes true once the progress dialog is no longer showing,
							// which the neutral button causes by dismissing it; printReport
							// receives this as its cancel check.
							Executor.Checkable cancelCheck = new Executor.Checkable() {
								@Override
								public boolean isReady() {
									return !(progress.getDialog().isShowing());
								}
							};
							TAppAndroPos.getInstance().getReportPrinter()
									.printReport(new ProductListReportData(c, showStockAmountCheck.isChecked()), cancelCheck);
						}
					} catch (Throwable e) {
						AndroPosApplication.getAlerts().showExceptionRes(ActivityProductsList.this, R.string.tfiscalprinterdocument_print_error, e);
					} finally {
						onResult();
						progress.release();
					}
				}
			}).start();
		} catch (Exception err) {
			onResult();
			AndroPosApplication.getAlerts().showError(ActivityProductsList.this,
					ActivityProductsList.this.getString(R.string.alertUi_error), err.getMessage(), err);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only cancelling a ProductItemDialog restores the scanner listener that was removed when
		// the editor opened.
		super.onCancel(dialog);
		if (dialog instanceof DialogHandle) {
			DialogHandle dlg = (DialogHandle) dialog;
			if (dlg.getTarget() instanceof ProductItemDialog) {
				addScannerListener();
			}
		}
	}

	/**
	 * Obsługuje kliknięcie przycisku X zamykającego SlidingDrawer
	 * 
	 * @param view
	 *            widok, czyli przycisk
	 */
	public void onCloseSlidingDrawer(View view) {
		if (drawer != null)
			drawer.animateClose();
	}

	/**
	 * Inicjuje aktywność i wyświetla listę towarów zgodnie z filtrem podanym w
	 * intencji.
	 * <p>
	 * Parametry inicjujące to:
	 * <ul>
	 * <li>SelectAction - definiuje rodzaj działania aktywności
	 * <li>SelectSubAction - dodatkowy parametr doprecyzowujący działanie
	 * aktywności
	 * <li>SelectSubAction2 - parametr zwracany wraz z wybraną pozycją
	 * <li>BtnPosName - nazwa pozycji
	 * </ul>
	 *
	 * @param savedInstanceState
	 *            w przypadku zniszczenia aktywności informacja o poprzednim
	 *            stanie aktywności
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screen and row layouts come from theme attributes, so the theme chooses which layouts
		// this activity inflates.
		rowLayoutRes = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_productlist_line);
		rowLayoutExtRes = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_productlist_line_ext);
		setContentView(AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_productlist));

		self = this;

		// Read once at creation; a price level change takes effect only when the activity is
		// created again.
		priceIndex = TAppAndroPos.getInstance().getPriceSettings().getPriceLevel();
		priceFieldName = "Price" + priceIndex;

		settings = AppContext.getSettings().getSection("UI");

		Intent intent = getIntent();
		// Defaults when extras are missing: SelectAction 1, SelectSubAction 0, SelectSubAction2 6.
		// BtnPosName may be null.
		selectAction = intent.getIntExtra("SelectAction", 1);
		subAction = intent.getIntExtra("SelectSubAction", 0);
		subAction2 = intent.getIntExtra("SelectSubAction2", 6);
		btnPosName = intent.getStringExtra("BtnPosName");

		// definicje komponentow
		drawer = (SlidingDrawer) findViewById(R.id.acty_pl_sd);

		listView = (ListView) findViewById(R.id.acty_pl_lvItems);
		// The first adapter has no cursor. Data first arrives through refreshList, from onResume
		// or from a listener.
		adapter = new ProductCursorAdapter(this, rowLayoutRes, null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setEmptyView(findViewById(android.R.id.empty));

		filterInput = (EditText) findViewById(R.id.acty_pl_etContext);
		// The keyboard search action applies the text and then clears the field, so the text acts
		// as a one-shot query rather than a standing filter.
		filterInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					applySelection(readSelection(), 0);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					filterInput.setText("");
					return true;
				}
				return false;
			}
		});
		
		// SearchDelayTimer runs for 11500 in total and ticks every 1500; onTick decides when it
		// clicks a search button.
		searchTimer = new SearchDelayTimer(11500, 1500);
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		filterInput.addTextChangedListener(textWatcher);

		itemsHeaderLayout = (LinearLayout) findViewById(R.id.acty_pl_itemsHdr);
		itemsHeaderExtLayout = (LinearLayout) findViewById(R.id.acty_pl_itemsHdr_ext);

		noItemsText = (TextView) findViewById(android.R.id.empty);
		itemsCountLabel = (TextView) findViewById(R.id.acty_pl_tvTabItemsCount);
		firstCheckBox = (CheckBox) findViewById(R.id.acty_pl_cbActiveYes);
		secondCheckBox = (CheckBox) findViewById(R.id.acty_pl_cbActiveNo);
		nonExistableCheck = (CheckBox) findViewById(R.id.acty_pl_cbNonExisableYes);
		existableCheck = (CheckBox) findViewById(R.id.acty_pl_cbExisableYes);
		articleCheck = (CheckBox) findViewById(R.id.acty_pl_cbArticle);
		packageCheck = (CheckBox) findViewById(R.id.acty_pl_cbPackage);
		serviceCheck = (CheckBox) findViewById(R.id.acty_pl_cbService);
		prepaidCheck = (CheckBox) findViewById(R.id.acty_pl_cbPrepaid);
		fuelCheck = (CheckBox) findViewById(R.id.acty_pl_cbFuel);
		vignetteCheck = (CheckBox) findViewById(R.id.acty_pl_cbVignette);
		melvilixCheck = (CheckBox) findViewById(R.id.acty_pl_cbMelvilix);
		recipeCheck = (CheckBox) findViewById(R.id.acty_pl_cbRecipe);
		packageDispCheck = (CheckBox) findViewById(R.id.acty_pl_cbPackageDisp);
		packageDispFeeCheck = (CheckBox) findViewById(R.id.acty_pl_cbPackageDispFee);
		packageDrsCheck = (CheckBox) findViewById(R.id.acty_pl_cbPackageDRS);

		sortNameIcon = (ImageView) findViewById(R.id.acty_pl_sortName);
		sortPriceIcon = (ImageView) findViewById(R.id.acty_pl_sortPrice1);
		sortStockIcon = (ImageView) findViewById(R.id.acty_pl_sortStockAmount_ext);

		showStockAmountCheck = (CheckBox) findViewById(R.id.acty_pl_cbShowStockAmount);

		// While an external exchange is needed and the main screen is not shown, the add-product
		// view tree is disabled. onItemChosen applies the same test to delete and restore.
		if (TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
			View v = findViewById(R.id.acty_pl_addProduct);
			AndroidUtils.setViewTreeEnabled(v, false);
		}

		// tworzenie adaptera grup towarow
		try {
			PosDatabase db = TAppAndroPos.getInstance().getDatabase();
			// A failure leaves productGroups null, and the spinner then shows only the two fixed
			// entries.
			productGroups = db.getProductGroupTree(false, false, true, false, false);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		// The fixed entries must stay at positions 0 and 1, because readSelection and
		// selectInitialGroup offset group indexes by 2.
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.activity_pl_allProductGroups));
		list.add(getString(R.string.activity_pl_favoritesGroup));
		if (productGroups != null) {
			for (ProductGroup pg : productGroups.getItems()) {
				list.add(pg.getName());
			}
		}

		// Only the closed spinner layout depends on the device family; drop-down rows always use
		// the platform layout.
		boolean txWin = TAppAndroPos.getInstance().getDeviceProfile().isNextFamily();
		ArrayAdapter<String> groupsAdapter = new ArrayAdapter<String>(this,
				(txWin) ? android.R.layout.simple_spinner_dropdown_item : R.layout.su1_spinner_dropdown_item_simple, list);
		groupSpinner = (Spinner) findViewById(R.id.acty_pl_spProductGroup);
		groupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(groupsAdapter);

		selectInitialGroup(intent);

		// ustaw sortowanie
		firstCheckBox.setChecked(true);
		// These initial states, like the presets below, are set before any checkbox listener is
		// attached, so they start no refreshes.
		secondCheckBox.setChecked(false);

		nonExistableCheck.setChecked(true);
		existableCheck.setChecked(true);

		// The stored search mode and sort are applied before the buttons are updated to match
		// them.
		loadSortPreferences();
		updateSearchModeUi();

		// warunki poczatkowego filtra
		switch (subAction) {
		// Presets the type checkboxes by subAction. 1 keeps only packageCheck, 8 only
		// serviceCheck, 10 packageDispCheck and packageDispFeeCheck, and 11 only packageDrsCheck.
		// 0, 9 and any other value keep every type. 9 also unchecks and disables secondCheckBox.
		case 0:
			articleCheck.setChecked(true);
			packageCheck.setChecked(true);
			serviceCheck.setChecked(true);
			prepaidCheck.setChecked(true);
			fuelCheck.setChecked(true);
			vignetteCheck.setChecked(true);
			melvilixCheck.setChecked(true);
			recipeCheck.setChecked(true);
			packageDispCheck.setChecked(true);
			packageDispFeeCheck.setChecked(true);
			packageDrsCheck.setChecked(true);
			break;
		case 1:
			articleCheck.setChecked(false);
			packageCheck.setChecked(true);
			serviceCheck.setChecked(false);
			prepaidCheck.setChecked(false);
			fuelCheck.setChecked(false);
			vignetteCheck.setChecked(false);
			melvilixCheck.setChecked(false);
			recipeCheck.setChecked(false);
			packageDispCheck.setChecked(false);
			packageDispFeeCheck.setChecked(false);
			packageDrsCheck.setChecked(false);
			break;
		case 8:
			articleCheck.setChecked(false);
			packageCheck.setChecked(false);
			serviceCheck.setChecked(true);
			prepaidCheck.setChecked(false);
			fuelCheck.setChecked(false);
			vignetteCheck.setChecked(false);
			melvilixCheck.setChecked(false);
			recipeCheck.setChecked(false);
			packageDispCheck.setChecked(false);
			packageDispFeeCheck.setChecked(false);
			packageDrsCheck.setChecked(false);
			break;
		case 9:
			articleCheck.setChecked(true);
			packageCheck.setChecked(true);
			serviceCheck.setChecked(true);
			prepaidCheck.setChecked(true);
			fuelCheck.setChecked(true);
			vignetteCheck.setChecked(true);
			melvilixCheck.setChecked(true);
			recipeCheck.setChecked(true);
			packageDispCheck.setChecked(true);
			packageDispFeeCheck.setChecked(true);
			packageDrsCheck.setChecked(true);
			secondCheckBox.setChecked(false);
			secondCheckBox.setEnabled(false);
			break;
		case 10:
			articleCheck.setChecked(false);
			packageCheck.setChecked(false);
			serviceCheck.setChecked(false);
			prepaidCheck.setChecked(false);
			fuelCheck.setChecked(false);
			vignetteCheck.setChecked(false);
			melvilixCheck.setChecked(false);
			recipeCheck.setChecked(false);
			packageDispCheck.setChecked(true);
			packageDispFeeCheck.setChecked(true);
			packageDrsCheck.setChecked(false);
			break;
		case 11:
			articleCheck.setChecked(false);
			packageCheck.setChecked(false);
			serviceCheck.setChecked(false);
			prepaidCheck.setChecked(false);
			fuelCheck.setChecked(false);
			vignetteCheck.setChecked(false);
			melvilixCheck.setChecked(false);
			recipeCheck.setChecked(false);
			packageDispCheck.setChecked(false);
			packageDispFeeCheck.setChecked(false);
			packageDrsCheck.setChecked(true);
			break;
		default:
			articleCheck.setChecked(true);
			packageCheck.setChecked(true);
			serviceCheck.setChecked(true);
			prepaidCheck.setChecked(true);
			fuelCheck.setChecked(true);
			vignetteCheck.setChecked(true);
			melvilixCheck.setChecked(true);
			recipeCheck.setChecked(true);
			packageDispCheck.setChecked(true);
			packageDispFeeCheck.setChecked(true);
			packageDrsCheck.setChecked(true);
			break;
		}

		// dla list zawężonych do wybranych rodzajów towarów filtry są zablokowane
		if (subAction == 1 || subAction == 10 || subAction == 11) {
			// The active and existable checkboxes are locked as well, so the preset for these
			// subAction values cannot be widened from the drawer.
			articleCheck.setEnabled(false);
			packageCheck.setEnabled(false);
			serviceCheck.setEnabled(false);
			prepaidCheck.setEnabled(false);
			fuelCheck.setEnabled(false);
			vignetteCheck.setEnabled(false);
			melvilixCheck.setEnabled(false);
			recipeCheck.setEnabled(false);
			packageDispCheck.setEnabled(false);
			packageDispFeeCheck.setEnabled(false);
			packageDrsCheck.setEnabled(false);
			firstCheckBox.setEnabled(false);
			secondCheckBox.setEnabled(false);
			nonExistableCheck.setEnabled(false);
			existableCheck.setEnabled(false);
		}

		MutualCheckListener alistener = new MutualCheckListener();
		firstCheckBox.setOnCheckedChangeListener(alistener);
		secondCheckBox.setOnCheckedChangeListener(alistener);

		// Keeps at least one of nonExistableCheck and existableCheck checked.
		ExclusiveCheckListener elistener = new ExclusiveCheckListener();
		nonExistableCheck.setOnCheckedChangeListener(elistener);
		existableCheck.setOnCheckedChangeListener(elistener);

		FilterCheckListener flistener = new FilterCheckListener();
		articleCheck.setOnCheckedChangeListener(flistener);
		packageCheck.setOnCheckedChangeListener(flistener);
		serviceCheck.setOnCheckedChangeListener(flistener);
		prepaidCheck.setOnCheckedChangeListener(flistener);
		fuelCheck.setOnCheckedChangeListener(flistener);
		vignetteCheck.setOnCheckedChangeListener(flistener);
		melvilixCheck.setOnCheckedChangeListener(flistener);
		recipeCheck.setOnCheckedChangeListener(flistener);
		packageDispCheck.setOnCheckedChangeListener(flistener);
		packageDispFeeCheck.setOnCheckedChangeListener(flistener);
		packageDrsCheck.setOnCheckedChangeListener(flistener);

		// The listener is attached before the stored value is applied. A stored true therefore
		// fires it once, saving the value again and rebuilding the adapter with the stock layout.
		// A stored false changes nothing and fires nothing.
		StockAmountListener slistener = new StockAmountListener();
		showStockAmountCheck.setOnCheckedChangeListener(slistener);
		showStockAmountCheck.setChecked(settings.getBoolean("ShowStockAmount", false));

		groupSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// przefiltruj tylko jeśli grupa się zmieniła
				if (position != lastGroupPosition) {
					applySelection(readSelection(), 0);
				}

				// Recorded on every callback, so re-selecting the same group never refreshes.
				lastGroupPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// ukrycie klawiatury ekranowej przy wyszukiwaniu po kodzie lub
		// wywołaniu z parametrem SelectSubAction
		if (searchMode == SearchMode.BtnCode || subAction != 0) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		refreshNeeded = false;
	}

	/**
	 * Obsługa kliknięcia na pozycję nagłówka listy: nazwa i kod
	 * 
	 * @param view
	 *            przycisk
	 */
	public void onHeaderClickNameAndCode(View view) {
		// Example: sorted by name ascending, a click turns it descending. Sorted by price or
		// stock, a click returns to name, or to default barcode in code mode, ascending. The
		// result is saved to preferences before refreshing.
		switch (sortField) {
		case ifPrice1:
		case ifPrice2:
		case ifPrice3:
		case ifPrice4:
		case isStockAmount:
			sortField = (searchMode == SearchMode.BtnName) ? ProductColumn.ifName
					: ProductColumn.ifOrderByDefaultBarcode;
			sortDescending = false;
			break;
		default:
			sortDescending = !sortDescending;
			break;
		}
		saveSortPreferences();
		applySelection(readSelection(), 0);
	}

	/**
	 * Obsługa kliknięcia na pozycję nagłówka listy: cena
	 * 
	 * @param view
	 *            przycisk
	 */
	public void onHeaderClickPrice(View view) {
		ProductColumn sortField;
		// Toggles the direction when the list is already sorted by the configured price level;
		// otherwise it sorts by that level, ascending. A priceIndex outside 1 to 4 changes nothing
		// but still refreshes. Unlike the name header, this choice is not saved.
		switch (priceIndex) {
		case 1:
			if (this.sortField == ProductColumn.ifPrice1) {
				sortDescending = !sortDescending;
			} else {
				sortField = ProductColumn.ifPrice1;
				this.sortField = sortField;
				sortDescending = false;
			}
			break;
		case 2:
			if (this.sortField == ProductColumn.ifPrice2) {
				sortDescending = !sortDescending;
			} else {
				sortField = ProductColumn.ifPrice2;
				this.sortField = sortField;
				sortDescending = false;
			}
			break;
		case 3:
			if (this.sortField == ProductColumn.ifPrice3) {
				sortDescending = !sortDescending;
			} else {
				sortField = ProductColumn.ifPrice3;
				this.sortField = sortField;
				sortDescending = false;
			}
			break;
		case 4:
			if (this.sortField == ProductColumn.ifPrice4) {
				sortDescending = !sortDescending;
			} else {
				sortField = ProductColumn.ifPrice4;
				this.sortField = sortField;
				sortDescending = false;
			}
			break;
		}
		applySelection(readSelection(), 0);
	}

	/**
	 * Obsługa kliknięcia na pozycję nagłówka listy: stan magazynowy
	 * 
	 * @param view
	 *            przycisk
	 */
	public void onHeaderClickStockAmount(View view) {
		// Same toggle rule as the price header, for the stock column; also not saved.
		if (sortField != ProductColumn.isStockAmount) {
			sortField = ProductColumn.isStockAmount;
			sortDescending = false;
		} else {
			sortDescending = !sortDescending;
		}
		applySelection(readSelection(), 0);
	}

	/**
	 * Obsługuje zdarzenie wybrania pozycji. W zależności od wartości SelectAction
	 * realizowane są następujące czynności:
	 * <ul>
	 * <li>1 i 4 - aktywność zwraca ProductId wybranej pozycji.
	 * <li>2 - otwiera okno edycji towaru.
	 * <li>3 - otwiera okno ShortcutDialog, po wybraniu tytułu aktywność zwraca
	 * dodaną informację o nazwie i kolorze.
	 * </ul>
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!enterOnce())
			return;

		Intent intent = new Intent();
		intent.putExtra("SelectAction", selectAction);
		String productId;
		String barcode;

		// All branches read the clicked row by moving the adapter's cursor to position.
		switch (selectAction) {
		case 1:
		case 4:
			// The adapter's cursor is moved to 'position' and read as the clicked row.
			Cursor c = ((ProductCursorAdapter) parent.getAdapter()).getCursor();
			c.moveToPosition(position);
			productId = c.getString(c.getColumnIndex("ProductId"));
			barcode = c.getString(c.getColumnIndex("Barcode_DefaultBarcode"));
			String name = c.getString(c.getColumnIndex("Name"));
			// Characters in StringUtils.INVALID_CHARS are replaced with '?' before the barcode is
			// returned.
			barcode = StringUtils.replaceChars(barcode, StringUtils.INVALID_CHARS, '?');
			intent.putExtra("ProductId", productId);
			intent.putExtra("Barcode_DefaultBarcode", barcode);
			intent.putExtra("Name", name);
			intent.putExtra("RefreshExternalProductLists", refreshNeeded);
			// The caller gets SelectSubAction back only when subAction is 1, and SelectSubAction2
			// only when it was passed with a value other than 6.
			if (subAction == 1) {
				intent.putExtra("SelectSubAction", 1);
			}
			if (subAction2 != 6)
				intent.putExtra("SelectSubAction2", subAction2);
			setResult(Activity.RESULT_OK, intent);
			onResult();
			finish();
			break;
		case 2:
			c = ((ProductCursorAdapter) parent.getAdapter()).getCursor();
			c.moveToPosition(position);
			productId = c.getString(c.getColumnIndex("ProductId"));
			try {
				PosDatabase db = TAppAndroPos.getInstance().getDatabase();
				// A product id that cannot be parsed becomes -1 here, and 0 in onItemLongClick.
				Product nr = db.getProduct(StringUtils.parseInt(productId, -1), new ProductColumn[0]);

				// Inactive products are not edited; the click falls through to the long-press
				// menu, which offers restore.
				if (nr.getActive()) {
					ProductItemDialog dlgEdit = new ProductItemDialog(this);
					activeDialog = dlgEdit;

					removeScannerListener();
					dlgEdit.setup(nr, db, ActivityProductsList.this);
					dlgEdit.show(getSupportFragmentManager(), "");
				} else {
					onItemLongClick(parent, view, position, id);
				}
			} catch (Exception err) {
				AndroPosApplication.getAlerts().showError(this, getString(R.string.alertUi_error), err.getMessage(), err);
			}
			break;
		case 3:
			c = ((ProductCursorAdapter) parent.getAdapter()).getCursor();
			c.moveToPosition(position);
			productId = c.getString(c.getColumnIndex("ProductId"));
			barcode = c.getString(c.getColumnIndex("Barcode_DefaultBarcode"));

			name = "";
			try {
				// The name is fetched again by barcode through buildSearchQuery. On failure the
				// error is shown and the name stays empty, but the shortcut dialog still opens.
				Product rec = TAppAndroPos.getInstance().getDatabase().buildSearchQuery(barcode, false,
						new ProductColumn[0]);
				name = rec.getName();
			} catch (Exception exc) {
				TAppAndroPos.getAlerts().showExceptionRes(this, R.string.alertUi_error, exc);
			}

			barcode = StringUtils.replaceChars(barcode, StringUtils.INVALID_CHARS, '?');
			intent.putExtra("ProductId", productId);
			intent.putExtra("Barcode_DefaultBarcode", barcode);
			intent.putExtra("Name", name);
			intent.putExtra("BtnPosName", btnPosName);
			intent.putExtra("BtnAlterTitle", name);
			// The activity stays open until the shortcut dialog alters or cancels.
			showShortcutDialog(intent);
			break;
		}
	}

	/**
	 * Wyświetla menu operacji dla wybranego towaru.
	 * 
	 * @see SelectionDialogFragment
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Cursor c = ((ProductCursorAdapter) parent.getAdapter()).getCursor();
			c.moveToPosition(position);
			String productId = c.getString(c.getColumnIndex("ProductId"));
			PosDatabase db = TAppAndroPos.getInstance().getDatabase();
			Product product = db.getProduct(StringUtils.parseInt(productId, 0), new ProductColumn[0]);
			int rowLayout = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
			IconItem actions[];
			// Menu positions must match onItemChosen. Active products get edit at 0, favorite at
			// 1, details at 2 and delete at 3; inactive ones get only restore at 0.
			if (product.getActive()) {
				styleArray = getTheme().obtainStyledAttributes(R.style.AppTheme,
						new int[] { R.attr.icon_item_48_dlg, R.attr.icon_favorite_48_dlg, R.attr.icon_view_details_48_dlg, R.attr.icon_deletetrash_48_dlg });
				actions = new IconItem[] { new IconItem(styleArray.getResourceId(0, 0), R.string.item_selEdit),
						new IconItem(styleArray.getResourceId(1, 1), R.string.item_selFavorite),
						new IconItem(styleArray.getResourceId(2, 2), R.string.item_selDetails),
						new IconItem(styleArray.getResourceId(3, 3), R.string.item_selDelete) };
			} else {
				styleArray = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.icon_recycle_48_dlg });
				actions = new IconItem[] { new IconItem(styleArray.getResourceId(0, 0), R.string.item_selRestore) };
			}
			SelectionDialogFragment dlg = new SelectionDialogFragment(product.getName(), false, new IconItemAdapter(this, rowLayout, actions),
					new ProductItemActions(product), true, this);
			// Resource ids are copied into the IconItems first, so the attribute array can be
			// recycled before the menu shows.
			if (styleArray != null)
				styleArray.recycle();
			dlg.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");
		} catch (DatabaseException e) {
			// Only DatabaseException is caught. True is returned after either the menu or the
			// error, so the long press never also counts as a click.
			AndroPosApplication.getAlerts().showExceptionRes(this, R.string.app_err_DatabaseError, e);
		}

		return true;
	}

	/**
	 * Wyrejestrowuje obsługę klawiszy i nasłuchiwanie zeskanowanych etykiet.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Unregisters the key listener and the scanner so input goes to whatever resumes next;
		// lockTarget is cleared.
		SpecialKeyHandler keyRegistry = TAppAndroPos.getInstance().getSpecialKeyHandler();
		if (keyRegistry != null) {
			keyRegistry.removeListener(lockTarget);
		}
		lockTarget = null;

		BarcodeReader scanners = TAppAndroPos.getInstance().getCardService();
		if (scanners != null) {
			scanners.removeListener(this);
		}
	}

	/**
	 * Rejestruje obsługę klawiszy i skanera, a następnie wyświetla listę
	 * towarów, jeśli w bazie nie ma ich zbyt wiele.
	 */
	@Override
	public void onResume() {
		super.onResume();

		SpecialKeyHandler keyRegistry = TAppAndroPos.getInstance().getSpecialKeyHandler();
		// A fresh NumericKeypad bound to filterInput routes special keys to KeyEventHandler;
		// onPause removes it again.
		lockTarget = new NumericKeypad(null, filterInput, true, 0, false, "", this, new KeyEventHandler());
		keyRegistry.addListener(lockTarget);

		BarcodeReader scanners = TAppAndroPos.getInstance().getCardService();
		// Replaces every scanner listener with this activity, which also restores scanning after
		// an editor that was closed without being cancelled.
		scanners.removeAllListeners();
		scanners.addListener(this);

		int rowCount = 0;
		// Counts active products only. A counting failure is logged and leaves rowCount at 0, so
		// the list still loads.
		try {
			Filter crit = app.filter.ProductFilter.ofActiveIn(true, false);
			rowCount = TAppAndroPos.getInstance().getDatabase().countQuery(crit);
		} catch (Exception e) {
			AndroPosApplication.getLog().logMessage(Level.WARNING, "Błąd odczytu ilości towarów w bazie przed wyświetleniem listy towarów");
		}

		// Example: 12000 active products show the enter-filters prompt and load nothing until a
		// filter is applied; 800 load immediately with no scroll target (-1).
		if (rowCount > 10000) {
			noItemsText.setText(R.string.activity_pl_enterFilters);
		} else {
			// lista wyświetlana od razu tylko przy niewielkiej liczbie towarów
			applySelection(readSelection(), -1);
		}
	}

	/**
	 * Zamyka bieżący kursor związany z bazą danych.
	 */
	@Override
	public void onStop() {
		// Releases the database cursor when the activity leaves the screen; the adapter keeps the
		// closed cursor until a refresh hands it a new one.
		super.onStop();
		if (adapter != null) {
			Cursor c = adapter.getCursor();
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Obsługuje zdarzenia klawiszowy KeyEvent wpłynięte z rejestru.
	 */
	private class KeyEventHandler implements KeyEventListener {
		@Override
		public boolean onKey2(int keyCode, KeyEvent event) {
			// PAGE_UP and PAGE_DOWN switch to name or code search as the buttons do. ENTER with
			// text resets the timer, applies the filter with no scroll target and clears the
			// field. ENTER with empty text clicks the single row when exactly one is listed.
			// ESCAPE clears the filters when there is text, otherwise it leaves like BACK.
			switch (keyCode) {
			case KeyEvent.KEYCODE_PAGE_UP:
				onBtnFilter(findViewById(R.id.acty_pl_filterName));
				return true;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				onBtnFilter(findViewById(R.id.acty_pl_filterCode));
				return true;
			case KeyEvent.KEYCODE_ENTER:
				if (filterInput.getText().length() != 0) {
					searchTimer.resetTimer();
					applySelection(readSelection(), -1);
					filterInput.setText("");
				} else {
					if (adapter.getCount() == 1) {
						// The synthetic click passes position 0 and id 0 to onItemClick, which
						// reads the row from the cursor by position.
						listView.performItemClick(listView.getChildAt(0), 0, 0);
					}
				}
				return true;
			case KeyEvent.KEYCODE_ESCAPE:
				if (filterInput.getText().length() != 0) {
					onBtnFilter(findViewById(R.id.acty_pl_clearFilters));
				} else {
					onBackPressed();
				}
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * Handles the long-press menu for one product. Edit and details act at once. Favorite, delete
	 * and restore put their work in an AuthCallback, which the end of onItemChosen passes to
	 * authorize for EditProductItems; a refusal reports access denied.
	 */
	private class ProductItemActions implements SelectionDialogFragment.SelectionListener {
		private final Product product;
		
		private ProductItemActions(Product p) {
			product = p;
		}
		
		/**
		 * Deletion only marks the product inactive and saves it, then the list refreshes. After
		 * that, each product in pls has its package id set to 0 and is saved. A failed save of the
		 * product is shown, but the later steps still run. A null or empty pls stops after the
		 * refresh.
		 */
		private void deleteProduct(final ProductItemList pls, final DialogInterface d, final int id) {
			//usuniecie - nieaktywny
			product.setActive(false);
			try {
				TAppAndroPos.getInstance().getDatabase().saveItem(product, false);
			} catch (DatabaseException e1) {
				AndroPosApplication.getAlerts().showExceptionRes(ActivityProductsList.this, R.string.product_delete_error, e1);
			}
			refreshNeeded = true;
			
			//odswiezenie listy
			applySelection(readSelection(), -1);
			
			// aktualizacja powiązanych towarów
			if(pls == null || pls.size() <= 0)
				return;
			for(int i=0; i<pls.size(); ++i){
				try {
					Product preff = TAppAndroPos.getInstance().getDatabase()
							.getProduct(pls.get(i).getProductId(), new ProductColumn[0]);
					preff.setPackageId(0);
					TAppAndroPos.getInstance().getDatabase().saveItem(preff, false);
				} catch (DatabaseException e) {
					AndroPosApplication.getAlerts().showExceptionRes(ActivityProductsList.this, R.string.app_err_DatabaseError, e);
				}
			}
		}
		
		private static void dismissDialog(DialogInterface dialog, int id){
			dialog.cancel();
		}

		/**
		 * A non-null pls means the package has linked products, so the package-link warning is put
		 * before the question. The dialog is not cancelable, and only the positive button deletes.
		 */
		private void confirmDelete(final ProductItemList pls) {
				
			String message = "";
			if(pls == null){
				message = getString(R.string.product_delete_question);
			}else{
				message = getString(R.string.product_delete_package_link) + "\n\n" + getString(R.string.product_delete_question);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityProductsList.this);
			builder.setTitle(getString(R.string.product_delete_title));
			
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.product_delete_question_ok), (di, id) -> deleteProduct(pls, di, id))
					.setNegativeButton(getString(R.string.product_delete_question_cancel), (di, id) -> dismissDialog(di, id));
			AlertDialog dlg = builder.create();
			dlg.show();
		}
		
		@Override
		public void onCancelled(String actionName) {
			//tego nie musimy obslugiwac
		}

		@Override
		public boolean onItemChosen(String actionName, AdapterView<?> parent, View view,
				int position, long id) {
			AuthCallback c;
			// Positions follow the arrays built in onItemLongClick for active and inactive
			// products.
			if (product.getActive()) {
				switch (position) {
					// edycja
				case 0:
					PosDatabase db = TAppAndroPos.getInstance().getDatabase();
					ProductItemDialog dlgEdit = new ProductItemDialog(ActivityProductsList.this);
					activeDialog = dlgEdit;
					removeScannerListener();
					dlgEdit.setup(product, db, ActivityProductsList.this);
					dlgEdit.show(getSupportFragmentManager(), "");
					return true;
					// ulubiony - potwierdzenie dotyczy dodawania / usuwania
					// towaru z listy ulubionych
				case 1:
					c = new AuthCallback() {
						@Override
						public void onResult(boolean isOk) {
							if (isOk) {
								try {
									// Toggles 0 to 1 and any other value to 0; for example, 2
									// becomes 0.
									product.setFavorite(product.getFavorite() == 0 ? 1 : 0);
									PosDatabase db = TAppAndroPos.getInstance().getDatabase();
									db.saveItem(product, false);
	
									refreshNeeded = true;
									applySelection(readSelection(), -1);
								} catch (DatabaseException e) {
									AndroPosApplication.getAlerts().showExceptionRes(ActivityProductsList.this, R.string.app_err_DatabaseError, e);
								}
							} else {
								TAppAndroPos.getInstance().getRightsManager().reportAccessDenied(Permission.EditProductItems, ActivityProductsList.this, null, null);
							}
						}
					};
					break;
					// szczegóły
				case 2:
					ProductInfoDialog pid = new ProductInfoDialog(TAppAndroPos.getInstance().getDatabase(), product, TAppAndroPos.getAppContext(), getString(R.string.dlgsubtotals_productInfoTitle));
					pid.show(getSupportFragmentManager(), "");
					return true;
					// usunięcie - potwierdzenie dotyczy zmiany stanu towaru na
					// "nieaktywny".
				case 3:
					//czy external exchange bez uprawnien
					if (TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()) {
						AndroPosApplication.getAlerts().showInfo(ActivityProductsList.this, R.string.app_cannotDeleteElementDueToExternalExchange);
						return true;
					}
					
					c = new AuthCallback() {
						@Override
						public void onResult(boolean isOk) {
							if (isOk) {
								//product na gastro?
								PosDatabase db = TAppAndroPos.getInstance().getDatabase();
								// The gastro sets (melvilix) the product is an element of: rows MelviLixProductId, MelviLixName.
								ArrayList<Struct> attrs = new ArrayList<Struct>();
								try {
									// Each row of the cursor is collected before closing it. A
									// read error shows a message and abandons the delete.
									Cursor2 sets = db.getMelviLixElements(product.getProductId());
									while (sets.next())
										attrs.add(sets.current());
									sets.close();
								} catch (DatabaseException | UdrException e) {
									AndroPosApplication.getAlerts().showExceptionRes(ActivityProductsList.this, R.string.app_err_DatabaseError, e);
									return;
								}
								// A product used in any melvilix is not deleted. Instead, the
								// names of those sets are listed, joined by ", ". Attributes whose
								// name cannot be read are skipped.
								if(attrs.size() > 0){
									//przygotowanie listy gastrosetow
									String melvilixName = "";
									// Example: sets named "Lunch" and "Menu" produce "Lunch,
									// Menu".
									for(Struct attr : attrs){
										if(attr.hasField("MelviLixName") && attr.getString("MelviLixName") != null)
											melvilixName += (melvilixName.length() > 0 ? ", " : "") + attr.getString("MelviLixName");
									}
									AndroPosApplication.getAlerts().showWarning(ActivityProductsList.this,
										getString(R.string.alertUi_warning),
										getString(R.string.product_delete_gastro_element) + "\n" + melvilixName,
										null, null);
								}else{
								
									// For a package, products whose package id equals this product
									// are queried. A non-empty result leads to the linked
									// confirmation, otherwise to the plain one. A database error
									// here prints a stack trace and shows no confirmation.
									if(product.getType().isPackage()){
										Filter crit = app.filter.ProductFilter.ofPackageId(String.valueOf(product.getProductId()));
										try {
											ProductItemList lSet = TAppAndroPos.getInstance().getDatabase().buildSortedQuery(new ProductColumn[] { ProductColumn.ifProductId}, ProductColumn.ifProductId, false, crit);
											if(lSet != null && lSet.size() > 0){
												confirmDelete(lSet);
											}else{
												confirmDelete(null);
											}
										} catch (DatabaseException e) {
											e.printStackTrace();
										}
									}else{
										confirmDelete(null);
									}
								}
							} else {
								TAppAndroPos.getInstance().getRightsManager().reportAccessDenied(Permission.EditProductItems, ActivityProductsList.this, null, null);
							}
						}
					};
					break;
				default:
					return true;
				}
				
			} else {
				switch (position) {
					// przywróć towar
					case 0:
						// Restore is blocked by the same exchange test as delete.
						if(TAppAndroPos.getInstance().isExchangeNeeded() && !TAppAndroPos.getInstance().isMainShown()){
							AndroPosApplication.getAlerts().showInfo(ActivityProductsList.this, R.string.app_cannotDeleteElementDueToExternalExchange);
							return true;
						}
						c =new AuthCallback() {
							@Override
							public void onResult(boolean isOk) {
								if (isOk) {
									try {
										//przywrocenie - aktywny
										product.setActive(true);
										PosDatabase db = TAppAndroPos.getInstance().getDatabase();
										db.saveItem(product, false);
										refreshNeeded = true;
										applySelection(readSelection(), -1);
									} catch (DatabaseException e1) {
										AndroPosApplication.getAlerts().showExceptionRes(ActivityProductsList.this, R.string.app_err_DatabaseError, e1);
									}
								} else {
									TAppAndroPos.getInstance().getRightsManager().reportAccessDenied(Permission.EditProductItems, ActivityProductsList.this, null, null);
								}
							}
						};
						break;
					default :
						return true;
				}
			}
			// Reached only from the favorite, delete and restore branches, each of which assigns
			// c; every other choice returns earlier.
			TAppAndroPos.getInstance().getRightsManager().authorize(Permission.EditProductItems, ActivityProductsList.this, c);
			return true;
		}		
	}
	
	/**
	 * Zwraca bieżący filtr dla listy towarów.
	 */
	protected SelectionResult getCurrentFilter() {
		// Builds the filter afresh from the current widgets on each call.
		return readSelection();
	}

	/**
	 * Buduje filtr i sortowanie dla listy towarów na bazie ustawie checkbox-ów
	 * i pola filtra tekstowego.
	 * 
	 * @return filtr dla listy towarów
	 */
	protected ProductFilter readSelection() {
		String nameFilter = "";
		String codeFilter = "";

		// The text goes to exactly one filter, chosen by searchMode. Empty text or BtnClear
		// filters by neither name nor code.
		String filter = filterInput.getText().toString();
		if (!filter.isEmpty()) {
			switch (searchMode) {
			case BtnName:
				nameFilter = filter;
				break;
			case BtnCode:
				codeFilter = filter;
				break;
			case BtnClear:
				break;
			}
		}

		int groupId = -1;
		boolean favoritesOnly = false;
		int selectedGroup = groupSpinner.getSelectedItemPosition();
		// Example: position 0 means all groups, 1 means favorites only, and 4 uses the groupId of
		// productGroups.get(2).
		switch (selectedGroup) {
		case 0:
			// wszystkie grupy
			break;
		case 1:
			// ulubione
			favoritesOnly = true;
			break;
		default:
			ProductGroup pg = productGroups.get(selectedGroup - 2);
			groupId = pg.getGroupId();
			break;
		}

		// The active pair is firstCheckBox and secondCheckBox, passed as active and nonActive.
		return new ProductFilter(nameFilter, codeFilter, sortField, sortDescending, groupId, favoritesOnly, firstCheckBox.isChecked(),
				secondCheckBox.isChecked(), articleCheck.isChecked(), packageCheck.isChecked(), serviceCheck.isChecked(), prepaidCheck.isChecked(),
				fuelCheck.isChecked(), vignetteCheck.isChecked(), melvilixCheck.isChecked(), recipeCheck.isChecked(), packageDispCheck.isChecked(),
				packageDispFeeCheck.isChecked(), packageDrsCheck.isChecked(), existableCheck.isChecked(), nonExistableCheck.isChecked());
	}

	/**
	 * Przygotowuje filtr kwerendy dla zapytań do bazy danych
	 */
	class ProductFilter extends SelectionResult {
		/**
		 * Snapshot of the filter and sort state taken by readSelection. refreshList hands it to a
		 * worker thread, so later widget changes do not alter a query already running.
		 */
		final String nameFilter;
		final String codeFilter;
		final ProductColumn sortField;
		final boolean sortDescending;
		final boolean favoritesOnly;
		final int groupId;
		final boolean article;
		final boolean packageItem;
		final boolean service;
		final boolean prepaid;
		final boolean fuel;
		final boolean vignette;
		final boolean melvilix;
		final boolean recipe;
		final boolean packageDisp;
		final boolean packageDispFee;
		final boolean packageDrs;
		final boolean existable;
		final boolean nonExistable;

		private ProductFilter(String nameFilter, String codeFilter, ProductColumn sortField, boolean sortDescending, int groupId,
				boolean favoritesOnly, boolean active, boolean nonActive, boolean article, boolean packageItem, boolean service, boolean prepaid,
				boolean fuel, boolean vignette, boolean melvilix, boolean recipe, boolean packageDisp, boolean packageDispFee, boolean packageDrs,
				boolean existable, boolean nonExistable) {

			super(active, nonActive);
			this.nameFilter = nameFilter;
			this.codeFilter = codeFilter;
			this.sortField = sortField;
			this.sortDescending = sortDescending;
			this.favoritesOnly = favoritesOnly;
			this.groupId = groupId;
			this.article = article;
			this.packageItem = packageItem;
			this.service = service;
			this.prepaid = prepaid;
			this.fuel = fuel;
			this.vignette = vignette;
			this.melvilix = melvilix;
			this.recipe = recipe;
			this.packageDisp = packageDisp;
			this.packageDispFee = packageDispFee;
			this.packageDrs = packageDrs;
			this.existable = existable;
			this.nonExistable = nonExistable;
		}

		/**
		 * Name text becomes a contains pattern and code text a prefix pattern: "mil" gives
		 * "%mil%", and "590" gives "590%". The type set, active flags and existable flags are
		 * always added, even when the type set is empty. Group and favorites conditions are added
		 * only when chosen.
		 */
		private Filter[] buildQuery() {
			ArrayList<Filter> cal = new ArrayList<Filter>();
			if (!nameFilter.isEmpty()) {
				cal.add(app.filter.ProductFilter.ofNameLike("%" + nameFilter + "%"));
			}
			if (!codeFilter.isEmpty()) {
				cal.add(app.filter.ProductFilter.ofBarcodeLike(codeFilter + "%"));
			}

			EnumSet<ProductType> types = EnumSet.noneOf(ProductType.class);
			if (article)
				types.add(ProductType.v00_ARTICLE);
			if (packageItem)
				types.add(ProductType.v01_PACKAGE);
			if (service)
				types.add(ProductType.v02_SERVICE);
			if (prepaid)
				types.add(ProductType.v03_PREPAID);
			if (fuel)
				types.add(ProductType.v04_FUEL);
			if (vignette)
				types.add(ProductType.v05_VIGNETTE);
			if (melvilix)
				types.add(ProductType.v06_MELVILIX);
			if (recipe)
				types.add(ProductType.v07_RECIPE);
			if (packageDisp)
				types.add(ProductType.v08_PACKAGE_DISP);
			if (packageDispFee)
				types.add(ProductType.v09_PACKAGE_DISP_FEE);
			if (packageDrs)
				types.add(ProductType.v10_PACKAGE_DRS);

			cal.add(app.filter.ProductFilter.ofTypeIn(types));
			// ofActiveIn receives firstChecked and secondChecked from SelectionResult rather than
			// fields of this class.
			cal.add(app.filter.ProductFilter.ofActiveIn(firstChecked, secondChecked));
			cal.add(app.filter.ProductFilter.ofExisable(existable, nonExistable));

			if (groupId != -1) {
				cal.add(app.filter.ProductFilter.ofGroupId(groupId));
			}
			if (favoritesOnly) {
				cal.add(app.filter.ProductFilter.ofFavorite());
			}

			return cal.toArray(new Filter[cal.size()]);
		}
	}

	/**
	 * Obsługuje zmiane stanu chechboxa kolumny ilosci na stanie.
	 */
	private class StockAmountListener implements OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Saved under the UI section as ShowStockAmount. The adapter is then rebuilt, because
			// rows need the other layout and header.
			settings.setBoolean("ShowStockAmount", isChecked);
			settings.save();

			applyFilterAndLayout(readSelection(), 0, true);
		}
	}

	/**
	 * Obsługuje zdarzenia zmiany stanu któregokolwiek zaznaczania.
	 */
	private class FilterCheckListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Any type checkbox change re-reads every widget and scrolls back to the top.
			ProductFilter filter = readSelection();
			applySelection(filter, 0);
		}
	}

	/**
	 * Obsługuje zdarzenia zmiany stanu któregokolwiek z grupy wzajemnie
	 * blokujących się checkbox-ów.
	 */
	private class ExclusiveCheckListener implements OnCheckedChangeListener {
		/**
		 * Jeśli oba checkbox-y (nonExistableCheck i existableCheck) są
		 * odznaczone, zaznacza drugi z nich przy wyłączonym listenerze. Na końcu
		 * odświeża listę.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Example: with only existableCheck checked, unchecking it leaves both false, so
			// nonExistableCheck is checked again with its listener detached. This handler is not
			// re-entered, and the list refreshes once.
			final boolean close = nonExistableCheck.isChecked(); // nonExistable
																	// checkbox
			final boolean exist = existableCheck.isChecked(); // existable
																// checkbox

			if ((close || exist) == false) {
				if (buttonView == nonExistableCheck) {
					existableCheck.setOnCheckedChangeListener(null);
					existableCheck.setChecked(true);
					existableCheck.setOnCheckedChangeListener(this);
				}
				if (buttonView == existableCheck) {
					nonExistableCheck.setOnCheckedChangeListener(null);
					nonExistableCheck.setChecked(true);
					nonExistableCheck.setOnCheckedChangeListener(this);
				}
			}

			ProductFilter filter = readSelection();
			applySelection(filter, 0);
		}
	}

	/**
	 * Timer czekania na skończenie wpisywania tekstu
	 */
	class SearchDelayTimer extends CountDownTimer {
		/**
		 * idle is cleared by the first tick after a reset. triggered records that this countdown
		 * has already clicked a search button.
		 */
		private boolean idle = true;
		private boolean triggered = false;
		
		public SearchDelayTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Stops the countdown and returns to the state before any tick.
		 */
		public void resetTimer() {
			cancel();
			idle = true;
			triggered = false;
		}

		@Override
		public void onFinish() {
			// At the end of the countdown the text is cleared and both flags are reset.
			idle = true;
			filterInput.setText("");
			triggered = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The first tick after a reset only clears idle. The next tick clicks the button for
			// the current search mode, and triggered stops any further clicks in the same
			// countdown. BtnClear clicks nothing but still sets triggered.
			if (triggered == false && idle == false) {
				switch (searchMode) {
					case BtnName:
						((Button)findViewById(R.id.acty_pl_filterName)).performClick();
					break;
					case BtnCode:
						((Button)findViewById(R.id.acty_pl_filterCode)).performClick();
					break;
					default:
					break;
				}
				triggered = true;
			}
			idle = false;
		}
	}

	/**
	 * Adapter kursora towarów wyświetlanych na liście.
	 */
	private class ProductCursorAdapter extends ResourceCursorAdapter {
		/**
		 * Column positions indexed by ColumnKey.index, recomputed on every changeCursor so they
		 * match the cursor being shown.
		 */
		private int[] columnIndexes = new int[ColumnKey.values().length];

		private ProductCursorAdapter(Context context, int layout, Cursor c, boolean autoRequery) {
			super(context, layout, c, autoRequery);
			if (c != null) {
				readColumnIndexes(c);
			}
		}

		private void setStrikeThrough(TextView tv, boolean strike) {
			if (tv != null) {
				// Sets or clears only the strike-through bit, keeping the other paint flags.
				tv.setPaintFlags(strike ? tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
						: tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}

		private void readColumnIndexes(Cursor c) {
			columnIndexes[ColumnKey.ProductId.index] = c.getColumnIndex("ProductId");
			columnIndexes[ColumnKey.ExternalId.index] = c.getColumnIndex("ExternalId");
			columnIndexes[ColumnKey.Barcode_DefaultBarcode.index] = c.getColumnIndex("Barcode_DefaultBarcode");
			columnIndexes[ColumnKey.Name.index] = c.getColumnIndex("Name");
			columnIndexes[ColumnKey.Price1.index] = c.getColumnIndex(priceFieldName);
			columnIndexes[ColumnKey.IsActive.index] = c.getColumnIndex("IsActive");
			columnIndexes[ColumnKey.Favorite.index] = c.getColumnIndex("Favorite");
			columnIndexes[ColumnKey.ProductType.index] = c.getColumnIndex("ProductType");
			columnIndexes[ColumnKey.StockAmount.index] = c.getColumnIndex("StockAmount");
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout follows the checkbox at inflation time, matching the adapter refreshList
			// installs when the checkbox changes.
			View view = inflater.inflate(showStockAmountCheck.isChecked() ? rowLayoutExtRes : rowLayoutRes, parent, false);
			RowHolder holder = new RowHolder();
			// Both stay null, so bindView never fills the id or external id columns.
			holder.productIdText = null;
			holder.externalIdText = null;
			holder.barcodeText = (TextView) view.findViewById(R.id.row_pl_tvCode);
			holder.nameText = (TextView) view.findViewById(R.id.row_pl_tvName);
			holder.priceText = (TextView) view.findViewById(R.id.row_pl_tvPrice1);
			holder.stockAmountText = (TextView) view.findViewById(R.id.row_pl_tvStockAmount);
			holder.favoriteIcon = (ImageView) view.findViewById(R.id.row_pl_imgFavorite);
			view.setTag(R.id.TAG_PRODUCTLISTITEM_HOLDER, holder);
			return view;
		}

		/**
		 * Przewija listę do towaru o podanym identyfikatorze.
		 */
		public void selectProduct(int productId) {
			// Scans from the first row, comparing the ProductId column with productId, and scrolls
			// to the first match; without a match the scroll position is unchanged.
			Cursor c = getCursor();
			int position = -1;
			if (c.getCount() != 0) {
				for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
					if (c.getInt(columnIndexes[ColumnKey.ProductId.index]) == productId) {
						position = c.getPosition();
						break;
					}
				}
			}
			if (position != -1) {
				listView.setSelection(position);
			}
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// Indexes are recomputed after the swap so bindView reads the new cursor's columns.
			readColumnIndexes(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A type code that cannot be parsed becomes -1 before ProductType.fromCode.
			ProductType type = ProductType.fromCode(StringUtils.parseInt(
					cursor.getString(columnIndexes[ColumnKey.ProductType.index]), -1));
			RowHolder holder = (RowHolder) view.getTag(R.id.TAG_PRODUCTLISTITEM_HOLDER);
			if (holder.productIdText != null) {
				holder.productIdText.setText(cursor.getString(columnIndexes[ColumnKey.ProductId.index]));
			}
			if (holder.externalIdText != null) {
				holder.externalIdText.setText(cursor.getString(columnIndexes[ColumnKey.ExternalId.index]));
			}
			if (holder.barcodeText != null) {
				holder.barcodeText.setText(cursor.getString(columnIndexes[ColumnKey.Barcode_DefaultBarcode.index]));
			}
			if (holder.nameText != null) {
				holder.nameText.setText(cursor.getString(columnIndexes[ColumnKey.Name.index]));
			}
			if (holder.stockAmountText != null) {
				// Stock is shown only for types whose isWeighed() is true; other rows leave the
				// field blank.
				holder.stockAmountText.setText(type.isWeighed()
						? cursor.getString(columnIndexes[ColumnKey.StockAmount.index]) : "");
			}
			Decimal price = Amounts.fromDouble(cursor.getDouble(columnIndexes[ColumnKey.Price1.index]));
			if (holder.priceText != null) {
				// Melvilix rows show no price. Every other type shows the price with two
				// decimals, for example 12.5 as "12.50".
				holder.priceText.setText(type != ProductType.v06_MELVILIX ? price.format("0.00") : "");
			}
			// Any non-zero Favorite value shows the icon; zero removes it from the layout with
			// GONE.
			boolean favorite = cursor.getInt(columnIndexes[ColumnKey.Favorite.index]) != 0;
			if (holder.favoriteIcon != null) {
				holder.favoriteIcon.setVisibility(favorite ? View.VISIBLE : View.GONE);
			}
			// IsActive is compared with the string "1"; any other value counts as inactive and
			// strikes through every text view present in the row.
			boolean active = cursor.getString(columnIndexes[ColumnKey.IsActive.index]).equals("1");
			setStrikeThrough(holder.productIdText, !active);
			setStrikeThrough(holder.externalIdText, !active);
			setStrikeThrough(holder.barcodeText, !active);
			setStrikeThrough(holder.nameText, !active);
			setStrikeThrough(holder.priceText, !active);
			setStrikeThrough(holder.stockAmountText, !active);
		}

		/**
		 * Views found once in newView are kept as a view tag, so bindView does not search the row
		 * again.
		 */
		private class RowHolder {
			private TextView productIdText;
			private TextView externalIdText;
			private TextView barcodeText;
			private TextView nameText;
			private TextView priceText;
			private TextView stockAmountText;
			private ImageView favoriteIcon;
		}
	}
}
