/*
 * Lists customers from the POS database and lets the user filter, pick, edit, deactivate, restore
 * or add them. readSelection copies the filter views into an immutable CustomerQuery, and
 * applySelection runs it on a worker thread and hands the cursor to CustomerAdapter on the UI
 * thread. Filter buttons, the search action, checkboxes, keys and item actions nearly all end in
 * that pair. When a NIP filter matches nothing, the typed NIP is searched through ClientSearch if
 * the device has an IP address, or opened as a new customer otherwise, unless reloadPending marks
 * the reload as one that follows a deactivation. Hardware keys reach KeyHandler through a
 * NumericKeypad that is registered with the special key handler while the activity is resumed and
 * focused.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.Customer;
import app.catalog.PartnerType;
import app.client.lookup.ClientData;
import app.client.lookup.ClientLookupException;
import app.client.lookup.ClientSearch;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.SpecialKeyHandler;
import app.dialogs3.KeyEventListener;
import app.dialogs3.NumericKeypad;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.fileselect.SelectionDialogFragment.SelectionListener;
import app.filter.CommonFilter;
import app.filter.CustomerFilter;
import app.filter.Filter;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResourceProvider.ResourceType;
import app.util.ResultCallback;
import decimal.Decimal;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import ui.progress.ProgressDialogReporter;

/**
 * selectAction, read from the intent in onCreate with a default of 1, decides what a chosen
 * customer does: 1 returns its id to the caller and finishes, 2 opens it in CustomerDialog for
 * editing.
 */
public class ActivityListCustomers extends SelectionActivity {
  /**
   * Selects which field the filter text is matched against; in BtnClear the text is ignored and
   * the hints are left as they are.
   */
  private static enum FilterMode {
    BtnClear,
    BtnName,
    BtnNip
  }
  
  /**
   * Positions in CustomerAdapter.columnIndexes; the constant names themselves are looked up as
   * cursor column names, so renaming a constant changes which column is read.
   */
  private static enum CustomerColumn {
    CustomerId(0), 
    Name(1), 
    Nip(2), 
    IsActive(3);
    
    private final int index;
    
    private CustomerColumn(int index) {
      this.index = index;
    }
    
  }

  ListView listView;
  CustomerAdapter adapter;
  private EditText filterEdit;
  private CheckBox retailCustomerCheck;
  private CheckBox customerCheck;
  private CheckBox manufacturerCheck;
  private CheckBox supplierCheck;
  private CheckBox shopCheck;
  private CheckBox centralStoreCheck;
  /**
   * Held only while the long-click menu is built, and recycled once the icon resource ids have
   * been read.
   */
  private TypedArray styleArray;

	/**
	 * Moves the lookup onto the UI thread, because callers may be on the worker started by
	 * showChoiceDialog and lookupCustomerByNip creates dialogs.
	 */
	private void postCustomerLookup(final String nip) {
		runOnUiThread(() -> lookupCustomerByNip(nip));
	}

	/**
	 * On the main thread this starts a worker that re-enters the method through
	 * showChoiceDialogAsync; the worker then takes the else branch, asks the alert service and
	 * passes the returned index to the listener as aRowNo, with a null tag, parent and view and a
	 * zero timestamp.
	 */
	private void showChoiceDialog(String title, String text, String items[], SelectionListener listener) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			new Thread(() -> {
				showChoiceDialogAsync(title, text, items, listener);
			}).start();
		} else {
			int choice = AppContext.getAlertService().showChoice(this, title, text, items, true);
			listener.onItemChosen(null, null, null, choice, 0);
		}
	}

	/**
	 * Returns true when at least one active customer of any of the six partner types has a NIP
	 * starting with the given number. A null NIP gives false, and so does any error, which is
	 * logged. The cursor is closed in every case.
	 */
	private boolean customerExists(Decimal nip) {
		if (nip == null)
			return false;

		boolean exist = false;
		Cursor cursor = null;
		try {
			String n = nip.formatWithDigits(0);
			
			// Argument order: no name text, the NIP as a prefix, sort by name descending, active
			// only (yes true, no false), then all six partner types enabled.
			CustomerQuery query = new CustomerQuery("", n, PosDatabase.CustomerColumn.cfName, false, 
					true, false, true, true, true, true, true, true);
			
			PosDatabase.CustomerColumn[] columns = {
					PosDatabase.CustomerColumn.cfCustomerId,
					PosDatabase.CustomerColumn.cfName,
					PosDatabase.CustomerColumn.cfNip,
					PosDatabase.CustomerColumn.cfIsActive};
			
			cursor = AppContext.getApp().getDatabase2().queryCustomers(columns, 
					query.sortColumn,
					query.sortAscending,
					query.buildConditions());
			
			// Only the row count is used; the columns requested are the same ones the list reads.
			exist = cursor.getCount() > 0;
		} catch (Throwable cause) {
			AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas wyszukiwania kontrahenta w bazie", cause);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return exist;
	}

	/**
	 * Runs ClientSearch.findClient on a worker thread behind a non-cancellable spinner. On the UI
	 * thread it then opens CustomerDialog with the found data, or with an empty customer that
	 * carries only the typed NIP when nothing is found.
	 */
	final void searchOnlineCustomers(final String nip) {
		ProgressDialog progressDlg = new ProgressDialog(this);
		progressDlg.setTitle(R.string.app_progress_defaultMessage);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.show();

		final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDlg, this);
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				ClientSearch searchClient = TAppAndroPos.getInstance().getClientSearch();
				try {
					// The reporter lets the search drive the spinner; it is released in finally,
					// whatever the outcome.
					ClientData data = searchClient.findClient(nip, reporter);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Customer customer;
							if (data != null) {
								customer = new Customer(data);
							} else {
								customer = new Customer();
							}
							// Only the empty customer gets the NIP set; a found record keeps
							// whatever ClientData supplied.
							if (data == null) {
								customer.setNip(nip);
							}
							openCustomer(customer);
						}
					});
				} catch (ClientLookupException scx) {
					// A lookup failure is reported and onResult is called in place of opening the
					// dialog.
					AlertService alertSvc = AppContext.getAlertService();
					alertSvc.showException(ActivityListCustomers.this,
							getString(R.string.activity_cr_SrchError),
							scx.getMessage(),
							scx);
					onResult();
				} finally {
					reporter.release();
				}
			}
		});
		worker.start();
	}

	/**
	 * Chooses the online search when AndroidUtils reports at least one IP address; otherwise it
	 * opens an empty customer holding just the NIP. applySelection makes the same choice inline.
	 */
	private void lookupCustomerByNip(final String nip) {
		if (AndroidUtils.getIpAddresses(true).length > 0) {
			searchOnlineCustomers(nip);
		} else {
			Customer customer = new Customer();
			customer.setNip(nip);
			openCustomer(customer);
		}
	}

	/**
	 * Used only by the worker in showChoiceDialog; calling showChoiceDialog from there lands in
	 * its off-main-thread branch.
	 */
	private void showChoiceDialogAsync(String title, String message, String items[], SelectionListener listener) {
		showChoiceDialog(title, message, items, listener);
	}
  
  /**
   * Marks the name or NIP button as activated and sets the matching hint; BtnClear leaves both
   * untouched.
   */
  private void updateFilterHints() {
    View fname = findViewById(R.id.acty_cr_filterName);
    View fmanu = findViewById(R.id.acty_cr_filterNip);
    
    switch(filterMode) {
    case BtnClear: break;
    case BtnName: 
      fname.setActivated(true); 
      fmanu.setActivated(false);
      filterEdit.setHint(R.string.activity_cr_btnFilterHintName);
      break;
    case BtnNip: 
      fname.setActivated(false); 
      fmanu.setActivated(true);
      filterEdit.setHint(R.string.activity_cr_btnFilterHintNip);
      break;
    }
  }
  
  /**
   * Starts in NIP mode, so text typed before any filter button is pressed is treated as a NIP.
   */
  private FilterMode filterMode = FilterMode.BtnNip;
  
  /**
   * Immutable snapshot of the filter UI, taken by readSelection on the UI thread, so the worker in
   * applySelection never reads views. activeYes and activeNo are passed to SelectionResult, and
   * buildConditions reads its firstChecked and secondChecked.
   */
  class CustomerQuery extends SelectionResult {
    final String nameFilter;
    final String nipFilter;
    final PosDatabase.CustomerColumn sortColumn;
    final boolean sortAscending;
    final boolean retailCustomerOnly;
    final boolean customerOnly;
    final boolean manufacturerOnly;
    final boolean supplierOnly;
    final boolean shopOnly;
    final boolean centralStoreOnly;
    
    private CustomerQuery(String nameFilter, String nipFilter, PosDatabase.CustomerColumn sortColumn,
    		boolean sortAscending, boolean activeYes, boolean activeNo, 
    		boolean retailCustomerOnly, boolean customerOnly, boolean manufacturerOnly, 
    		boolean supplierOnly, boolean shopOnly, boolean centralStoreOnly) {
    	
      super(activeYes, activeNo);
      this.nameFilter = nameFilter;
      this.nipFilter = nipFilter;
      this.sortColumn = sortColumn;
      this.sortAscending = sortAscending;
      this.retailCustomerOnly = retailCustomerOnly;
      this.customerOnly = customerOnly;
      this.manufacturerOnly = manufacturerOnly;
      this.supplierOnly = supplierOnly;
      this.shopOnly = shopOnly;
      this.centralStoreOnly = centralStoreOnly;
    }  

    /**
     * Name text becomes a contains pattern and NIP text a prefix pattern with dashes stripped:
     * name "bud" gives "%bud%", and NIP "123-456-78" gives "12345678%". Empty texts add no
     * condition, but the partner-type and active conditions are always added, so the result holds
     * two to four filters.
     */
    final Filter[] buildConditions() {
    	List<Filter> filters = new ArrayList<>();

    	if (!nameFilter.isEmpty()) {
    		filters.add(CustomerFilter.ofName("%"+nameFilter+"%"));
    	}
    	if (!nipFilter.isEmpty()) {
    		filters.add(CustomerFilter.ofNip(nipFilter.replace("-", "")+"%"));
    	}

    	// Each checked type box adds its type; with no box checked the set stays empty and is
    	// still passed to ofTypes.
    	EnumSet<PartnerType> partnerTypes = EnumSet.noneOf(PartnerType.class);
    	if (retailCustomerOnly) {
    		partnerTypes.add(PartnerType.v00_RETAILCUSTOMER);
    	}
    	if (customerOnly) {
    		partnerTypes.add(PartnerType.v01_CUSTOMER);
    	}
    	if (manufacturerOnly) {
    		partnerTypes.add(PartnerType.v02_MANUFACTURER);
    	}
    	if (supplierOnly) {
    		partnerTypes.add(PartnerType.v03_SUPPLIER);
    	}
    	if (shopOnly) {
    		partnerTypes.add(PartnerType.V04_SHOP);
    	}
    	if (centralStoreOnly) {
    		partnerTypes.add(PartnerType.V05_CENTRALSTORE);
    	}
    	
    	filters.add(CustomerFilter.ofTypes(partnerTypes));
    	filters.add(CommonFilter.ofActive(firstChecked, secondChecked));
    	
    	return filters.toArray(new Filter[filters.size()]);
    }
  }

  /**
   * Runs the query on a worker thread and installs the cursor on the UI thread. A rowIndex of 0 or
   * more scrolls to that row when rows exist, while -1 leaves the position alone. When a NIP
   * filter finds nothing and no reload is pending, the NIP is looked up online or opened as a new
   * customer.
   */
  @Override
  protected void applySelection(SelectionResult selection, final int rowIndex) {
    final ProgressDialog progressDlg = new DelayedProgressDialog(this);
    progressDlg.setTitle(R.string.app_progress_defaultMessage);
    progressDlg.setIndeterminate(true);
    progressDlg.setCancelable(false);
    progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    ((DelayedProgressDialog)progressDlg).setDelay(500);
    ((DelayedProgressDialog)progressDlg).showDelayed(this);

    // Every call in this class passes the result of readSelection, which is a CustomerQuery.
    final CustomerQuery query = (CustomerQuery) selection;
    final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDlg, this);    
    Thread data_read = new Thread(new Runnable() {
      
      @Override
      public void run() {
        Cursor cursor = null;
        try {
          reporter.setStageDescription(getString(R.string.activity_cr_progressReadDb));

          PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
          
          PosDatabase.CustomerColumn[] columns = {
          		PosDatabase.CustomerColumn.cfCustomerId,
          		PosDatabase.CustomerColumn.cfName,
          		PosDatabase.CustomerColumn.cfNip,
          		PosDatabase.CustomerColumn.cfIsActive};
          
          cursor = db.queryCustomers(columns, 
          		query.sortColumn, 
          		query.sortAscending, 
          		query.buildConditions());
        	
          // The count is discarded; calling it here makes the cursor do its counting on the worker
          // rather than later on the UI thread.
          cursor.getCount();
          
          reporter.setStageDescription(getString(R.string.activity_cr_progressLoadingList));   
           
          // An effectively final copy for the inner Runnable, since cursor is reassigned above.
          final Cursor loaded = cursor;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              try {
                // The overridden changeCursor below also recaches column indexes, and
                // CursorAdapter.changeCursor closes the previous cursor.
                adapter.changeCursor(loaded);
                if (adapter.getCount() > 0) {
                  if (rowIndex >= 0)
                    listView.setSelection(rowIndex);
                }
                
                onListLoaded(loaded);
                
                String nipCriterion = query.nipFilter;
                // A NIP filter with no match is treated as a new NIP. For example, typing
                // 5260001234 with nothing matching starts the online lookup or opens a new
                // customer. reloadPending suppresses this for the reload that follows a
                // deactivation.
                if (adapter.getCount() == 0 && !nipCriterion.isEmpty()) {
                	if (!reloadPending) {
                		if (AndroidUtils.getIpAddresses(true).length > 0) {
                			searchOnlineCustomers(nipCriterion);
                		} else {
                			Customer customer = new Customer();
                			customer.setNip(nipCriterion);
                			openCustomer(customer);
                		}
                	}
                }    
                // Cleared after every UI-side load, so the suppression covers only a single
                // reload.
                reloadPending = false;
              } catch (Throwable e) {
                AppContext.getAlertService()
                  .showExceptionRes(ActivityListCustomers.this, R.string.activity_cr_errorDbRead, e);
              } finally {
                reporter.release();
              }
            }
          });
        } catch (final Throwable e) {
          // On a worker failure the cursor never reached the adapter, so it is closed here; the UI
          // path does not close it, because the adapter then owns it.
          AppContext.getAlertService()
            .showExceptionRes(ActivityListCustomers.this, R.string.activity_cr_errorDbRead2, e);
          reporter.release();
          if (cursor != null)
            cursor.close();
        }         
      }
    });
    data_read.start();
  }
  
	/**
	 * Written by the deactivate callback and read in the UI Runnable of applySelection; volatile
	 * keeps the flag visible across threads.
	 */
	volatile boolean reloadPending = false;

	/**
	 * Does nothing here; it is called on the UI thread after each new cursor is installed.
	 */
	void onListLoaded(Cursor items) {
	}

	@Override
	public ResourceType getType() {
		return ResourceType.rt09_customers;
	}

	/**
	 * Builds a CustomerQuery from the current views. The text goes to the name or the NIP field
	 * according to filterMode, results are sorted by name with sortAscending false, and every
	 * checkbox state is copied in.
	 */
	@Override
	protected CustomerQuery readSelection() {
		PosDatabase.CustomerColumn orderBy = PosDatabase.CustomerColumn.cfName;
		String name = "";
		String nip = "";

		String filter = filterEdit.getText().toString();
		if (!filter.isEmpty()) {
			switch (filterMode) {
			case BtnName:
				name = filter;
				break;
			case BtnNip:
				nip = filter;
				break;
			case BtnClear:
				break;
			}
		}

		return new CustomerQuery(name, nip, 
				orderBy, 
				false,
				firstCheckBox.isChecked(), 
				secondCheckBox.isChecked(),
				retailCustomerCheck.isChecked(),
				customerCheck.isChecked(),
				manufacturerCheck.isChecked(),
				supplierCheck.isChecked(),
				shopCheck.isChecked(),
				centralStoreCheck.isChecked());
	}
  
  /**
   * Shows CustomerDialog for customer. On success with selectAction 1, the object is taken as an
   * Integer id, returned to the caller under CustomerId, and the activity finishes; in every other
   * case the result is ignored.
   */
  void openCustomer(Customer customer) {
  	ResultCallback resultCallback = new ResultCallback() {

  		@Override
  		public void onSuccess(Object object) {
  			if (selectAction == 1) {
  				Intent intent = new Intent();
  				intent.putExtra("SelectAction", selectAction);
  				intent.putExtra("CustomerId", ((Integer)object).toString());
  				setResult(Activity.RESULT_OK, intent);
  				onResult();
  				finish();	
  			}
  		}

  		@Override
  		public void onFailure(Object object) {
  			// no-op
  		}
  	};
  	
  	CustomerDialog dlg = new CustomerDialog(this, resultCallback);
  	dlg.setDependencies(customer, 
  			TAppAndroPos.getInstance().getDatabase2(), 
  			this);
  	dlg.show(getSupportFragmentManager(), "");
  }
  
  /**
   * Asks for a NIP in NumpadDialog, prefilled with the filter text. Empty input opens a blank
   * customer. A NIP already in the database brings up a choice between showing it and adding
   * anyway. Any other NIP goes to lookupCustomerByNip, on the UI thread.
   */
  public void onBtnAddCustomer(View v) {
    if (enterOnce()) {
    	NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
    		@Override
    		public void onValueChanged(String value) {}

    		@Override
    		public void onConfirm(final Decimal nip, final String nipStr, String comment) {
    			if (nipStr.isEmpty()) {
    				Customer customer = new Customer();
    				openCustomer(customer);
    			} else if (customerExists(nip)) {
    				SelectionListener slistener = new SelectionListener() {
    					// onBtnFilter clears filterEdit at its end, so the NIP text has to be set
    					// after that call and then reloaded with row 0.
    					private void showCustomerByNip(Decimal nip) {
    						onBtnFilter(findViewById(R.id.acty_cr_filterNip));
    						filterEdit.setText(nip.formatWithDigits(0));
    						applySelection(readSelection(), 0);
    					}

    					// Row 0 shows the existing customer, row 1 continues to the lookup, and
    					// any other index does nothing; onResult runs in every case.
    					@Override
    					public boolean onItemChosen(String aTag, AdapterView<?> aParent, View aRowView, int aRowNo, long aTimeStamp) {
    						boolean reLoaded = true;
    						try {
    							if (aRowNo == 0) {
    								runOnUiThread(() -> showCustomerByNip(nip));
    							} else if (aRowNo == 1) {
    								postCustomerLookup(nipStr);
    							} else {
    								reLoaded = false;
    							}
    						} finally {
    							onResult();
    						}
    						return reLoaded;
    					}

    					@Override
    					public void onCancelled(String aTag) {
    						onResult();
    					}
    				};

    				// Item order matters: index 0 is show and index 1 is add, matching the checks
    				// in onItemChosen.
    				String title = getString(R.string.activity_cr_CustomerExists);
    				String text = getString(R.string.activity_cr_CustomerExistsQuestion);
    				String items[] = {
    						getString(R.string.activity_cr_ShowCustomer),
    						getString(R.string.activity_cr_addCustomer)
    				};
    				showChoiceDialog(title, text, items, slistener);
    			} else {
    				postCustomerLookup(nipStr);
    			}
    		}
    		@Override public void onCancel2() {
    			onResult();
    		}

    	};    	
    	NumpadDialog dlgLookupData = new NumpadDialog(
    			getString(R.string.activity_cr_SrchEnterNip), 
    			getString(R.string.activity_cr_SrchDescription), 
    			0,
    			false, 
    			filterEdit.getText().toString(), true, false, false, true, listener, false);
    	// Letters are enabled in the numpad only when the device info reports a keyboard.
    	dlgLookupData.setAbcEnabled(TAppAndroPos.getInstance().getDeviceInfo().isKeyboardPresent());
    	dlgLookupData.show(getSupportFragmentManager(), "");
    }
  }
  
  /**
   * Handles the clear, name and NIP buttons. Clear resets the checkboxes to their onCreate
   * defaults and empties the text; name and NIP only switch filterMode. Each setChecked that
   * changes a box also fires that box's change listener, and the method then reloads once more
   * with row 0.
   */
  public void onBtnFilter(View v) {
    switch(v.getId()) {
    case R.id.acty_cr_filterClear: 
    	firstCheckBox.setChecked(true);
    	secondCheckBox.setChecked(false);
    	
    	retailCustomerCheck.setChecked(true);
    	customerCheck.setChecked(true);
    	manufacturerCheck.setChecked(false);
    	supplierCheck.setChecked(false);
    	shopCheck.setChecked(false);
    	centralStoreCheck.setChecked(false);
		
    	filterEdit.setText("");
      break; 
    case R.id.acty_cr_filterName: filterMode = FilterMode.BtnName; break;
    case R.id.acty_cr_filterNip: filterMode = FilterMode.BtnNip; break;     
    }
    updateFilterHints();
    applySelection(readSelection(), 0);
    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    // Cleared only after readSelection has captured the old text, so the query still used it;
    // callers that want a filter text must set it after this call returns.
    filterEdit.setText("");
  }
  
  /**
   * Stays null if the layout has no drawer view, which onCloseSlidingDrawer checks.
   */
  private SlidingDrawer drawer = null;
  
  public void onCloseSlidingDrawer(View v) {
    if (drawer != null)
      drawer.animateClose();
  }

  
  /**
   * Views are found and given their default states before the listeners are attached, so those
   * setChecked calls trigger no reloads. A CustomerNip extra switches to NIP mode and fills in the
   * text, and the final applySelection with -1 then lists matches without moving the selection.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(AndroidUtils.resolveThemeAttr(this.getTheme(), R.attr.alt_activity_listcustomers));
    
    Intent data = getIntent();
    // A missing SelectAction extra means 1, the return-the-id mode.
    selectAction = data.getIntExtra("SelectAction", 1);
    
    listView = (ListView) findViewById(R.id.acty_cr_lvItems);
    int layout = AndroidUtils.resolveThemeAttr(this.getTheme(), R.attr.alt_rowlayout_listcustomer_line); 
    // Starts without a cursor; the first applySelection supplies one.
    adapter = new CustomerAdapter(this, layout, null, false);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    listView.setEmptyView(findViewById(android.R.id.empty));

    drawer = (SlidingDrawer)findViewById(R.id.acty_cl_sd);
   
    filterEdit = (EditText)findViewById(R.id.acty_cr_etContext);
    filterEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action reloads; returning false leaves every other editor action to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          applySelection(readSelection(), 0);
          
          InputMethodManager imm = (InputMethodManager)getSystemService(
          		INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          return true;
        }
        return false;
      }
    });
    
    firstCheckBox = (CheckBox)findViewById(R.id.acty_cr_cbActiveYes);
    secondCheckBox = (CheckBox)findViewById(R.id.acty_cr_cbActiveNo);
    retailCustomerCheck = (CheckBox)findViewById(R.id.acty_cr_cbRetailCustomer);
    customerCheck = (CheckBox)findViewById(R.id.acty_cr_cbCustomer);
    manufacturerCheck = (CheckBox)findViewById(R.id.acty_cr_cbManufacturer);
    supplierCheck = (CheckBox)findViewById(R.id.acty_cr_cbSupplier);
    shopCheck = (CheckBox)findViewById(R.id.acty_cr_cbShop);
    centralStoreCheck = (CheckBox)findViewById(R.id.acty_cr_cbCentralStore);

    firstCheckBox.setChecked(true);
    secondCheckBox.setChecked(false);
    updateFilterHints();
    
    retailCustomerCheck.setChecked(true);
    customerCheck.setChecked(true);
    manufacturerCheck.setChecked(false);
    supplierCheck.setChecked(false);
    shopCheck.setChecked(false);
    centralStoreCheck.setChecked(false);
    
    MutualCheckListener mcl = new MutualCheckListener();
    firstCheckBox.setOnCheckedChangeListener(mcl);
    secondCheckBox.setOnCheckedChangeListener(mcl);
    
    CheckChangeListener ccl = new CheckChangeListener();
    retailCustomerCheck.setOnCheckedChangeListener(ccl);
    customerCheck.setOnCheckedChangeListener(ccl);
    manufacturerCheck.setOnCheckedChangeListener(ccl);
    supplierCheck.setOnCheckedChangeListener(ccl);
    shopCheck.setOnCheckedChangeListener(ccl);
    centralStoreCheck.setOnCheckedChangeListener(ccl);
    
    String nip = data.getStringExtra("CustomerNip");
    if (!StringUtils.isNullOrEmpty(nip)) {
    	onBtnFilter(findViewById(R.id.acty_cr_filterNip));
    	filterEdit.setText(nip);
    }
    
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    applySelection(readSelection(), -1);
  }
  
  /**
   * Toggling any partner-type box reloads the list with row 0.
   */
  private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      applySelection(readSelection(), 0);
    }  
  }
  
  /**
   * Binds rows of the customer cursor. Column positions are looked up once per cursor and an
   * ItemHolder is kept as a view tag, so bindView does no findViewById calls or column-name
   * lookups.
   */
  static class CustomerAdapter extends ResourceCursorAdapter {

    private class ItemHolder {
    	private final TextView idView;
    	private final TextView nameView;
    	private final TextView nipView;
    	
    	/**
    	 * Maps a CustomerColumn to the position cached for the current cursor.
    	 */
    	private int columnIndex(CustomerColumn column) {
    		return columnIndexes[column.index];
    	}
    	
    	/**
    	 * Sets or clears the flag explicitly, because a recycled row may still carry the flag from
    	 * an inactive customer.
    	 */
    	private void strikeThrough(TextView view, boolean yes) {
    		if (view != null) {
    			view.setPaintFlags(yes ? view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
    					: view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    		}
    	}

    	ItemHolder(View view) {
    		idView = (TextView)view.findViewById(R.id.row_cr_tvId);
    		nameView = (TextView)view.findViewById(R.id.row_cr_tvName);
    		nipView = (TextView)view.findViewById(R.id.row_cr_tvNip);
    	}
    	
    	/**
    	 * TextViews missing from the row layout are skipped. An IsActive text equal to "1" counts
    	 * as active; any other value strikes through all three texts.
    	 */
    	void bind(Cursor cursor) {
    		if (idView != null) {
    			idView.setText(cursor.getString(columnIndex(CustomerColumn.CustomerId)));
    		}
    		if (nameView != null) {
    			nameView.setText(cursor.getString(columnIndex(CustomerColumn.Name)));
    		}
    		if (nipView != null) {
    			nipView.setText(cursor.getString(columnIndex(CustomerColumn.Nip)));
    		}
    		boolean active = cursor.getString(columnIndex(CustomerColumn.IsActive)).equals("1");
    		strikeThrough(idView, !active);
    		strikeThrough(nameView, !active);
    		strikeThrough(nipView, !active);
    	}
    	
    }
    
    private final int[] columnIndexes;
    private final int layoutId;
    
    private CustomerAdapter(Context context, int layoutId, Cursor cursor, boolean autoReQuery) {
      super(context, layoutId, cursor, autoReQuery);
      this.layoutId = layoutId;
      // Sized by the number of CustomerColumn constants and indexed by their index field.
      this.columnIndexes = new int[CustomerColumn.values().length];
      if (cursor != null)
        cacheColumnIndexes(cursor);
    }

    /**
     * Uses each constant's name as the column name; a column missing from the cursor gets -1 from
     * getColumnIndex.
     */
    private void cacheColumnIndexes(Cursor cursor) {
      if (cursor != null) {
        for(CustomerColumn column : CustomerColumn.values())
          columnIndexes[column.index] = cursor.getColumnIndex(column.name());
      }
    }
    
    /**
     * Recaching after super keeps the indexes matched to the new cursor; a null cursor leaves the
     * old indexes in place.
     */
    @Override
    public void changeCursor(Cursor cursor) {
      super.changeCursor(cursor);
      cacheColumnIndexes(cursor);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // The holder was stored by newView, which runs before bindView for every new row view.
      ItemHolder holder = (ItemHolder)view.getTag(R.id.TAG_CUSTOMERLISTITEM_HOLDER);
      holder.bind(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater inflater = LayoutInflater.from(context);
      final View view = inflater.inflate(layoutId, parent, false);
      view.setTag(R.id.TAG_CUSTOMERLISTITEM_HOLDER, new ItemHolder(view));
      return view;
    }

  }
  
  /**
   * Handles keys forwarded by the NumericKeypad registered in onResume. Handled keys return true,
   * and all others return false so they fall through.
   */
  private class KeyHandler implements KeyEventListener {
    
    @Override
    public boolean onKey2(int keyCode, KeyEvent event) {
      switch(keyCode) {
      case KeyEvent.KEYCODE_ENTER: {
          // Enter with text reloads and then clears the text, which readSelection has already
          // captured. Enter with no text clicks the only row when there is exactly one, going
          // through onItemClick, or reloads when there are none.
          if (filterEdit.getText().length() != 0) {
            applySelection(readSelection(), -1);
            filterEdit.setText("");
          } else {
            if (adapter.getCount() == 1)
              listView.performItemClick(listView.getChildAt(0), 0, 0);
            if (adapter.getCount() == 0) {
              filterEdit.setText("");
              applySelection(readSelection(), -1);
            }
          }
        }
        return true;
      case KeyEvent.KEYCODE_PAGE_UP:
        onBtnFilter(findViewById(R.id.acty_cr_filterName));
        return true;
      case KeyEvent.KEYCODE_PAGE_DOWN:
        onBtnFilter(findViewById(R.id.acty_cr_filterNip));
        return true;
      // Escape with text resets the whole filter through the clear button; with no text it leaves
      // the activity as Back would.
      case KeyEvent.KEYCODE_ESCAPE: {
          if (filterEdit.getText().length() != 0)
            onBtnFilter(findViewById(R.id.acty_cr_filterClear));
          else
            ActivityListCustomers.this.onBackPressed();
        }
        return true;
      default:
        break;
      }
      return false;  
    }
    
  }
  
  /**
   * Acts only when enterOnce returns true. selectAction 1 returns the row's CustomerId text to the
   * caller. selectAction 2 loads the customer by that id, using -1 if the text is not a number,
   * and opens it; other values do nothing.
   */
  @Override
  public void onItemClick(AdapterView<?> aParent, View aRowView, int aRowNo, long aTimeStamp) {
    if (enterOnce()) {
      Intent intent = new Intent();
      intent.putExtra("SelectAction", selectAction);
      if (selectAction == 1) {
        // The adapter's cursor is moved to the clicked row before its CustomerId is read.
        Cursor cursor = ((CustomerAdapter)aParent.getAdapter()).getCursor();
        cursor.moveToPosition(aRowNo);
        intent.putExtra("CustomerId", cursor.getString(cursor.getColumnIndex("CustomerId")));
        setResult(Activity.RESULT_OK, intent);
        onResult();
        finish();
      } else if (selectAction == 2) {
        Cursor cursor = ((CustomerAdapter)aParent.getAdapter()).getCursor();
        cursor.moveToPosition(aRowNo);
        int customerId = StringUtils.parseIntOrDefault(cursor.getString(cursor.getColumnIndex("CustomerId")), -1);
        
        try {
          PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
          
        	Customer customer = db.loadDocumentHeader(customerId, false);
        	openCustomer(customer);
        } catch (Exception e) {
          // onResult is called before the error is shown, since no dialog will open.
          onResult();
          AppContext.getAlertService().showException(ActivityListCustomers.this,
              getString(R.string.alertUi_error), e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Handles the long-click menu built in onItemLongClick. For an active customer, row 0 edits and
   * row 1 deactivates; for an inactive one, row 0 restores. Changes require EditCustomers
   * permission, pass the customer to the database's countByCategory and reload with -1. Every
   * choice returns true.
   */
  private class ItemActionListener implements SelectionListener {
    private final Customer customer;
    
    private ItemActionListener(Customer customer) {
      this.customer = customer;
    }
    
    @Override
    public boolean onItemChosen(String aTag, AdapterView<?> aParent, View aRowView, int aRowNo, long aTimeStamp) {
      if (customer.isActive()) {
        switch(aRowNo) {
        case 0: {
          openCustomer(customer);
        }
        return true;
        case 1: {
          AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(boolean aGranted) {
              if (aGranted) {
                try {
                  customer.setActive(false);
                  TAppAndroPos.getInstance().getDatabase2().countByCategory(customer, false);
                  // Set before the reload, so an empty NIP-filtered result after the deactivation
                  // does not start a lookup for that NIP.
                  reloadPending = true;
                  applySelection(readSelection(), -1);
                } catch (DatabaseException dx) {
                  AppContext.getAlertService().
                    showExceptionRes(ActivityListCustomers.this, R.string.app_err_DatabaseError, dx);
                }
              } else {
                TAppAndroPos.getInstance().getAuthHandler().showDenied(Permission.EditCustomers, 
                		ActivityListCustomers.this, null, null);
              }
            }
          };
          TAppAndroPos.getInstance().getAuthHandler()
            .requestAccess(Permission.EditCustomers, ActivityListCustomers.this, callback);
        }
        return true;
        default: return true;
        }
      } else {
        switch(aRowNo) {
        case 0: {
          AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(boolean aGranted) {
              if (aGranted) {
                try {
                  customer.setActive(true);
                  TAppAndroPos.getInstance().getDatabase2().countByCategory(customer, false);
                  applySelection(readSelection(), -1);
                } catch (DatabaseException dx) {
                  AppContext.getAlertService().
                    showExceptionRes(ActivityListCustomers.this, R.string.app_err_DatabaseError, dx);
                }
              } else {
                TAppAndroPos.getInstance().getAuthHandler().showDenied(Permission.EditCustomers, 
                		ActivityListCustomers.this, null, null);
              }
            }
          };
          TAppAndroPos.getInstance().getAuthHandler()
            .requestAccess(Permission.EditCustomers, ActivityListCustomers.this, callback);
        }
        return true;
        default: return true;
        }
      }
    }
    
    @Override
    public void onCancelled(String aTag) {
    }
  }
  
  
  /**
   * Loads the customer at the long-pressed row, using id 0 if the text is not a number. It offers
   * edit and delete for an active customer, or restore for an inactive one. The menu order must
   * match the row numbers ItemActionListener checks. Returning true consumes the long press.
   */
  @Override
  public boolean onItemLongClick(AdapterView<?> aParent, View aRowView, int aRowNo, long aTimeStamp) {
    try {
      Cursor cursor = ((CustomerAdapter)aParent.getAdapter()).getCursor();
      cursor.moveToPosition(aRowNo);
      String customerId = cursor.getString(cursor.getColumnIndex("CustomerId"));
      
      Customer customer = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(StringUtils.parseIntOrDefault(customerId, 0), false);
      
      IconItem items[];
      if (customer.isActive()) {
        styleArray = this.getTheme().obtainStyledAttributes(
            R.style.AppTheme, 
            new int[]{R.attr.icon_item_48_dlg, R.attr.icon_deletetrash_48_dlg});
        items = new IconItem[] {
            new IconItem(styleArray.getResourceId(0, 0), R.string.item_selEdit),
            new IconItem(styleArray.getResourceId(1, 1), R.string.item_selDelete),
          };
        
      } else {
        styleArray = this.getTheme().obtainStyledAttributes(
            R.style.AppTheme, 
            new int[]{R.attr.icon_recycle_48_dlg});
        items = new IconItem[] {
            new IconItem(styleArray.getResourceId(0, 0), R.string.item_selRestore),
        };
      }
      int layoutId = AndroidUtils.resolveThemeAttr(this.getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
      IconItemAdapter adapter = new IconItemAdapter(this, layoutId, items);
      SelectionDialogFragment dlg = new SelectionDialogFragment(customer.getName(), false, adapter, 
          new ItemActionListener(customer), true);
      // The resource ids are already copied into the items, so the attributes can be recycled
      // before the dialog shows.
      if (styleArray != null) {
        styleArray.recycle();
      }
      dlg.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");
    } catch (DatabaseException dx) {
      AppContext.getAlertService()
        .showExceptionRes(this, R.string.app_err_DatabaseError, dx);
    }
    
    return true;
  }
  
  /**
   * Unregisters the key listener and drops it, since onResume builds a new one, and hides the soft
   * keyboard for whatever view has focus.
   */
  @Override
  public void onPause() {
    SpecialKeyHandler journal = TAppAndroPos.getInstance().getSpecialKeyHandler();
    if (journal != null)
      journal.removeListener(lockTarget);
    lockTarget = null;

    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
      mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }           

    super.onPause();
  }

  /**
   * Each resume registers a new NumericKeypad bound to filterEdit, starting from its current text
   * and using KeyHandler for special keys.
   */
  @Override
  public void onResume() {
    super.onResume();

    String text = filterEdit.getText().toString();
    
    SpecialKeyHandler journal = TAppAndroPos.getInstance().getSpecialKeyHandler();
    lockTarget = new NumericKeypad(null, filterEdit, true, 0, false, text, this,
        new KeyHandler());
    journal.addListener(lockTarget);
  }
  
  /**
   * Keeps the keypad listener registered only while this window has focus, so keys are not handled
   * here while another window, such as a dialog, is in front.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    SpecialKeyHandler journal = TAppAndroPos.getInstance().getSpecialKeyHandler();
    if (journal != null) {
      if (hasFocus)
        journal.addListener(lockTarget);
      else
        journal.removeListener(lockTarget);
    }
  } 



}
