/*
 * Shows a filterable list of frozen receipts, loading matching headers off the UI thread; a tap
 * returns the chosen receipt to the caller and a long press opens it in a dialog. onCreate wires
 * an operator spinner, two active/inactive checkboxes and a customer picker. Each change rebuilds
 * the filter array with buildFilters and passes it to refreshList, which queries the database on a
 * worker thread and refills ReceiptListAdapter on the UI thread. Cancel and restore actions from
 * the dialog come back through handleAction, which patches the matching row in place instead of
 * reloading. The customer and operator selections live in fields and widgets that buildFilters
 * reads on each refresh.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;

import app.catalog.Customer;
import app.catalog.CustomerList;
import app.catalog.Operator;

import app.receipt.Receipt;
import app.receipt.ReceiptHeader;
import app.receipt.ReceiptHeaderList;

import app.util.AndroidUtils;
import app.util.ResourceProvider;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import fiscal.text.StringUtils;

import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Serves as the list's own click and long-click listener, so tap and long-press handling live in
 * the activity rather than in the adapter.
 */
public class ActivityFrozenList extends PrinterStatusActivity implements OnItemClickListener, OnItemLongClickListener {

  /**
   * Row layout resolved from a theme attribute in onCreate before the adapter is built, so the
   * adapter constructor receives the resolved id; getView uses it both to inflate rows and to
   * decide whether a recycled row can be reused.
   */
  private int rowLayoutResId = 0;
  private ReceiptListAdapter adapter = null;
  private ListView listView; // lista wszystkich paragonów
  /**
   * Taken from the kitchen printer setting; when true the gastro order/table columns are shown and
   * the receipt number/id column is hidden, both in the header and in every row.
   */
  private boolean showGastro = false;
  /**
   * Spinner positions are offset by one from this list because position 0 is the "all operators"
   * entry; stays null if loading the operators fails.
   */
  private CustomerList operators = null; // lista operatorów
  /**
   * Lets the spinner listener skip a reload when it reports the position already in effect, for
   * example the initial callback for position 0.
   */
  private int lastOperatorPosition = 0;  // ostatnio wybrany operator
  /**
   * Zero means no customer filter; any other value adds a customer filter in buildFilters.
   */
  private int customerId = 0; // klient, ktorego paragony sa aktualenie pokazywane
  private Spinner operatorSpinner = null; // Lista operatorow
  private CheckBox activeYesCheckBox = null; // Pokazuj aktywne
  private CheckBox activeNoCheckBox = null; // Pokazuj nie aktywne (skasowane)
  private Button clearClientButton = null; // Kasuj wybranego klienta
  private Button chooseClientButton = null; // Wybieranie klienta
  private TextView clientTextView = null; // nazwa aktualnego klienta lub informacja
  private SlidingDrawer drawer = null;
  private ReceiptDialog receiptDialog;
  /**
   * Read from the launching intent, -1 when absent; a positive value marks the row with the same
   * id with a trailing " *".
   */
  private int currentReceiptId = -1; // id aktualnego paragonu
  /**
   * Guards cancelAndExit against running twice at once; it is reset as soon as the return to the
   * UI thread has been posted.
   */
  private boolean cancelling = false;
  
  
  /**
   * Always filters by the frozen-receipt document type and the current date range, then adds
   * optional filters. Operator position 0 means no operator filter; for example position 3 filters
   * by operators.get(2). A non-zero customerId adds a customer filter.
   */
  private QueryFilter[] buildFilters() {
    final List<QueryFilter> filters = new ArrayList<>();
    filters.add( QueryFilter.forDocType(PosDatabase.DocumentType.dtFrozenReceipt) );
    filters.add( QueryFilter.forDatePeriod(buildDateRange()) );
    final int opSelection = operatorSpinner.getSelectedItemPosition();
    if (opSelection != 0) {
      filters.add( QueryFilter.forOperatorId(operators.get(opSelection-1).getOperatorId()) );
    }
    if (customerId != 0) {
      filters.add(QueryFilter.forCustomerId(customerId));
    }
    final boolean active = activeYesCheckBox.isChecked();
    final boolean notactive = activeNoCheckBox.isChecked();
    // With both boxes checked no active filter is added, so active and inactive receipts both
    // match; with only one checked, only that state is requested. CheckedChangeListener keeps at
    // least one box checked, so the UI never leaves both cleared.
    if (! active || ! notactive) {
      if (active) {
        filters.add(QueryFilter.forIsActive(true));
      }
      if (notactive) {
        filters.add(QueryFilter.forIsActive(false));
      }
    }
    return filters.toArray( new QueryFilter[filters.size()]);
  }
  
  
  private void goBack() {
    onBackPressed();
  }
  
  
  /**
   * Wywolywane z innego watka.
   */
  private void cancelAndExit() {
    // Runs on the background thread started by onBtnCancel, so the printer paper feed does not
    // block the UI thread. Printer errors are swallowed so that leaving the screen always happens,
    // and goBack is posted to the UI thread because onBackPressed must run there.
    if (cancelling) {
      return;
    }
    cancelling = true;
    try {
      // Feeds four lines only when the device profile enables the operator cache; otherwise
      // nothing is sent to the printer.
      if (TAppAndroPos.getInstance().getDeviceProfile().isOperatorCacheEnabled()) {
        TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter().feedPaper(4);
      }
    } catch (final Exception e) {
      // ignore
    } finally {
      runOnUiThread(() -> {
        goBack();
      });
      cancelling = false;
    }
  }
  
  
  /**
   * Shows an indeterminate, non-cancelable spinner dialog, runs the query on a new thread, then
   * hands the result to the UI thread to refill the adapter. The reporter is released exactly
   * once: in the UI runnable's finally block on the success path, or in the outer catch if the
   * query itself fails.
   */
  private void refreshList(final QueryFilter... filters) {
    final DelayedProgressDialog dialog = new DelayedProgressDialog(this);
    dialog.setTitle(R.string.app_progress_defaultMessage);
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.showDelayed(this);
    final ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, this);
    final Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          reporter.setStageDescription(getString(R.string.activity_rep_progressReadDb));
          // The database read runs on the worker thread; the returned headers are only touched by
          // the adapter inside the UI runnable below.
          final ReceiptHeaderList headers = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(filters);
          reporter.setStageDescription(getString(R.string.activity_rep_progressLoadingList));
          // reporter zwalniany po zaladowaniu listy w watku UI
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // The adapter is cleared and refilled in one pass, so rows shown earlier that no
              // longer match the filters disappear rather than staying alongside the new ones.
              try {
                adapter.clear();
                adapter.addAll(headers.getItems());
                adapter.notifyDataSetChanged();
                if (adapter.getCount() > 0) {
                  // After a refill the list scrolls to the last row; with an empty result the
                  // empty view set in onCreate is shown instead.
                  listView.setSelection(adapter.getCount() - 1);
                }
                onListRefreshed();
              } catch (final Throwable e) {
                AppContext.getAlertService().showError(ActivityFrozenList.this, R.string.activity_rep_errorDbRead, e);
                AppContext.getLogger().log(Level.SEVERE, "Błąd w ActivityFrozenList.refreshListView(TBillerReceiptFilter...)[1]", e);
              } finally {
                reporter.release();
              }
            }
          });
        } catch (final Throwable e) {
          // Reached when the query or the posting to the UI thread throws; the reporter must be
          // released here because the UI runnable never ran.
          AppContext.getAlertService().showError(ActivityFrozenList.this, R.string.activity_rep_errorDbRead, e);
          AppContext.getLogger().log(Level.SEVERE, "Błąd w ActivityFrozenList.refreshListView(TBillerReceiptFilter...)[2]", e);
          reporter.release();
        }
      }
    });
    thread.start();
  }


  
  // Wywolywane po przeladowaniu lub zmianie listy; obecnie nic nie robi
  private void onListRefreshed() {
  }


  @Override
  public ResourceProvider.ResourceType getType() {
    return ResourceProvider.ResourceType.rt15_frozenReceipts;
  }
  
  
  @Override
  protected int getLayoutId() {
    return AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_frozenlist);
  }
  
  
  /**
   * Only CANCEL and RESTORE change the list; any other action returns at once and skips
   * onListRefreshed.
   */
  @Override
  void handleAction(final ReportAction action, final int receiptId, final int posId) {
    if (action == ReportAction.CANCEL) {
      adapter.cancelReceipt(receiptId, posId);
    } else if (action == ReportAction.RESTORE) {
      adapter.restoreReceipt(receiptId, posId);
    } else {
      return;
    }
    onListRefreshed();
  }
  
  
  @Override
  public void refresh() {
    // Posted to the UI thread because buildFilters reads the spinner and checkboxes, which belong
    // to the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshList(buildFilters());
      };
    });
  }
  

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Results are first forwarded to the receipt dialog while it is attached, and are then also
    // checked against this activity's own request code.
    if ((receiptDialog != null) && receiptDialog.isAdded()) {
      receiptDialog.onActivityResult(requestCode, resultCode, data);
    } 
    // 5009 is the request code used by the choose-client button. The customer id arrives as a
    // string extra and parses to -1 when not a number. If loading fails the customer stays null,
    // the previous customer filter is kept, and the list is reloaded anyway.
    if (requestCode == 5009) {
      final int objectid = StringUtils.parseInt(data.getStringExtra("CustomerId"), -1);
      Customer customer = null;
      try {
        customer = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(objectid, false);
      } catch (final DatabaseException e) {
        AppContext.getAlertService().showErrorDialog(this, getString(R.string.app_err_DatabaseError), e.getMessage(), e);
      }
      if (customer != null) {
        try {
          clientTextView.setText(customer.getName().toString());
          customerId = customer.getId();
        } catch (final NullPointerException e) {
          customerId = 0;
          clientTextView.setText(getString(R.string.activity_rl_allCustomers));
        }
      }
      refreshList(buildFilters());
    }
  }
  
  
  /**
   * Wywolywane po wcisnieciu przycisku anulowania; dalsza obsluga w osobnym watku.
   */
  public void onBtnCancel(final View v) {
    // The cancel work is moved off the UI thread because cancelAndExit may talk to the printer.
    new Thread(() -> {
      cancelAndExit();
    }).start();
  }
  
  
  /**
   * Zamyka wysuwany panel
   */
  public void onCloseSlidingDrawer(final View v) {
    if (drawer != null) {
      drawer.animateClose();
    }
  }
  
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Order matters here: the row layout is resolved before the adapter is built, every widget is
    // found before the first buildFilters call at the end, and checkbox listeners are attached
    // only after the initial states are set, so those states do not trigger extra reloads.
    super.onCreate(savedInstanceState);
    rowLayoutResId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_frozenlist_line);
    final Intent intent = getIntent();
    currentReceiptId = intent.getIntExtra("CurrentReceiptId", -1);
    showGastro = TAppAndroPos.getInstance().isKitchenPrinterEnabled();
    listView = (ListView) findViewById(R.id.acty_rl_lvItems);
    adapter = new ReceiptListAdapter(this);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
    listView.setEmptyView(findViewById(android.R.id.empty));
    clientTextView = (TextView) findViewById(R.id.acty_rl_tvClient);
    final View gastroLayout = findViewById(R.id.activity_rl_layGastro);
    final View receiptNoLayout = findViewById(R.id.activity_rl_tvReceiptNo);
    if (gastroLayout != null) {
      gastroLayout.setVisibility(showGastro ? View.VISIBLE : View.GONE);
    }
    if (receiptNoLayout != null) {
      receiptNoLayout.setVisibility(showGastro ? View.GONE : View.VISIBLE);
    }
    try {
      // On a database error operators stays null and the spinner offers only the "all operators"
      // entry.
      operators = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false);
    } catch (final DatabaseException e1) {
      e1.printStackTrace();
    }
    final List<String> operatorNames = new ArrayList<>();
    operatorNames.add(getString(R.string.activity_rl_allOperators));
    if (operators != null) {
      for (final Operator o: operators.getItems()) {
        operatorNames.add(o.getFullName());
      }
    }
    drawer = (SlidingDrawer) findViewById(R.id.acty_fr_sd);
    // This local spinner adapter shadows the adapter field for the rest of onCreate; the receipt
    // adapter was already set on the list above.
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, spinnerRedLayout, operatorNames);
    adapter.setDropDownViewResource(spinnerDropdownLayout);
    operatorSpinner = (Spinner) findViewById(R.id.acty_rl_spOperator);
    operatorSpinner.setAdapter(adapter);
    activeYesCheckBox = (CheckBox) findViewById(R.id.acty_rl_cbActiveYes);
    activeNoCheckBox = (CheckBox) findViewById(R.id.acty_rl_cbActiveNo);
    activeYesCheckBox.setChecked(true);
    activeNoCheckBox.setChecked(false);
    // Jesli podano filtr operatora, to ustaw go w spinnerze operatorow (ostatnie dopasowanie)
    final int filterId = intent.getIntExtra("OperatorFilter", -1);
    // The loop does not stop on a match, so the last matching operator wins; for example filterId
    // 7 found at index 2 gives spinner position 3. The default -1 skips the search and keeps "all
    // operators".
    int optSelection = 0;
    if (filterId > -1) {
      for (int i=0;i < operators.size();i++) {
        if (operators.get(i).getOperatorId() == filterId) {
          optSelection = i+1;
        }
      }
    }
    operatorSpinner.setSelection(optSelection);
    final CheckedChangeListener checkListener = new CheckedChangeListener();
    activeYesCheckBox.setOnCheckedChangeListener(checkListener);
    activeNoCheckBox.setOnCheckedChangeListener(checkListener);
    operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Reloads only when the position actually changed, then records it, so reselecting the
        // same operator does not query again.
        if (position != lastOperatorPosition) {
          refreshList(buildFilters());
        }
        lastOperatorPosition = position;
      }
      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
      }
    });
    clearClientButton = (Button) findViewById(R.id.acty_rl_btnClearClientTv);
    clearClientButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Clears the customer filter and label, then reloads with the remaining filters.
        customerId = 0;
        clientTextView.setText(getString(R.string.activity_rl_allCustomers));
        refreshList(buildFilters());
      }
    });
    chooseClientButton = (Button) findViewById(R.id.acty_rl_btnChooseClient);
    chooseClientButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        final Intent intent = new Intent(ActivityFrozenList.this, ActivityListCustomers.class);
        // The picker is opened for selection; its answer arrives in onActivityResult under request
        // code 5009.
        intent.putExtra("SelectAction", 1);
        startActivityForResult(intent, 5009);
      }
    });
    refreshList(buildFilters());
  }
  

  @Override
  public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
    // Returns the tapped receipt's id to the caller as a string extra with RESULT_OK and closes
    // the screen.
    final ReceiptHeader item = (ReceiptHeader)parent.getItemAtPosition(position);
    final Intent intent = new Intent();
    intent.putExtra("ReceiptId", String.valueOf(item.getReceiptId()));
    setResult(Activity.RESULT_OK, intent);
    finish();
  }
  
  
  @Override
  public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
    try {
      // Loads the full receipt by its receipt id and pos id together, adds its gastro sets, and
      // shows it in a dialog. The dialog is kept in a field so onActivityResult can forward
      // results to it. Returning true consumes the long press, so onItemClick does not also fire;
      // any failure is shown as an error dialog.
      final ReceiptHeader item = (ReceiptHeader)parent.getItemAtPosition(position);
      final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
      final Receipt receipt = db.getDocumentAt(item.getReceiptId(), item.getPosId());
      receipt.loadGastroSets(db);
      receiptDialog = new ReceiptDialog(null, (currentReceiptId == receipt.getDecimals()), null);
      receiptDialog.setReceipt(receipt);
      receiptDialog.attachActivity(this);
      receiptDialog.show(getSupportFragmentManager(), "");
    } catch (final Exception e) {
      AppContext.getAlertService().showErrorDialog(this, getString(R.string.alertUi_error), e.getMessage(), e);
    }
    return true;
  }
  
  
  
  /**
   * Adapter listy paragonow
   */
  private class ReceiptListAdapter extends ArrayAdapter<ReceiptHeader> {
    
    private final Context context;
    
    
    public ReceiptListAdapter(final Context context) {
      // The layout id given to the superclass is the themed row layout; getView below inflates it
      // itself.
      super(context, rowLayoutResId);
      this.context = context;
    }
    

    /**
     * A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
     */
    private class ReceiptViewHolder {
      /**
       * Any of these may be null when the themed row layout lacks that view, which is why getView
       * checks each one before use.
       */
      private TextView receiptIdView;
      private TextView receiptNoView;
      private TextView receiptNameView;
      private TextView dateView;
      private TextView timeView;
      private TextView valueView;
      private TextView posCountView;
      private TextView gastroOrderNoView;
      private TextView gastroTableNoView;
      private View gastroLayout;
      private View receiptIdContainer;
    }
    
    
    /**
     * Applies the cancelled text style and ORs in the strike-through flag, keeping the view's
     * other paint flags; a null view is skipped because row views are optional.
     */
    private void strikeThrough(final TextView view) {
      if (view != null) {
        view.setTextAppearance(ActivityFrozenList.this, R.style.tab1_txtapperance_cancelled_med);
        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      }
    }
    
    
    /**
     * Finds the first row whose receipt id and pos id both match. If inactive receipts are on
     * show, the row is marked inactive and redrawn struck through; otherwise it no longer matches
     * the filter and is removed. When nothing matches, the list is left unchanged.
     */
    void cancelReceipt(final int receiptNo, final int posId) {
      for (int i=0;i < getCount();i++) {
        final ReceiptHeader item = getItem(i);
        if (item.getReceiptId() == receiptNo && item.getPosId() == posId) {
          if (activeNoCheckBox.isChecked()) {
            item.setActive(false);
            notifyDataSetChanged();
          } else {
            super.remove(item);
          }
          break;
        }
      }
    }

    
    /**
     * Mirror of cancelReceipt: the row becomes active while active receipts are shown, and is
     * removed otherwise because it no longer matches the filter.
     */
    void restoreReceipt(final int receiptNo, final int posId) {
      for (int i=0;i < getCount();i++) {
        final ReceiptHeader item = getItem(i);
        if (item.getReceiptId() == receiptNo && item.getPosId() == posId) {
          if (activeYesCheckBox.isChecked()) {
            item.setActive(true);
            notifyDataSetChanged();
          } else {
            super.remove(item);
          }
          break;
        }
      }
    }
    
    
    @Override
    public int getViewTypeCount() {
      // Every row uses the same layout, so a single view type lets the list recycle any row for
      // any position.
      return 1;
    }
    
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      final ReceiptHeader receiptHeader = getItem(position);
      View rowView = convertView;
      ReceiptViewHolder viewHolder = null;
      // A recycled row is reused only when its view id equals the row layout id, in which case its
      // cached holder is read from the tag; otherwise a new row is inflated and its holder is
      // stored under the same tag key.
      if (rowView != null && rowView.getId() == rowLayoutResId) {
        viewHolder = (ReceiptViewHolder) rowView.getTag(R.id.TAG_RECEIPTLISTITEM_HOLDER);
      } else {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(rowLayoutResId, parent, false);
        viewHolder = new ReceiptViewHolder();
        viewHolder.receiptIdView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptId);
        viewHolder.receiptNoView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptNo);
        viewHolder.receiptNameView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptName);
        viewHolder.dateView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptDate1);
        viewHolder.timeView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptDate2);
        viewHolder.valueView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptValue);
        viewHolder.posCountView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptPosCount);
        viewHolder.gastroOrderNoView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptGastroOrderNo);
        viewHolder.gastroTableNoView = (TextView) rowView.findViewById(R.id.row_rl_tvRcptGastroTableNo);
        viewHolder.gastroLayout = rowView.findViewById(R.id.layGastro);
        // Looks up the same id as receiptIdView, so the id column itself is what the showGastro
        // toggle hides or shows.
        viewHolder.receiptIdContainer = rowView.findViewById(R.id.row_rl_tvRcptId);
        rowView.setTag(R.id.TAG_RECEIPTLISTITEM_HOLDER, viewHolder);
      }
      if (viewHolder.gastroLayout != null) {
        viewHolder.gastroLayout.setVisibility(showGastro? View.VISIBLE : View.GONE);
      }
      if (viewHolder.receiptIdContainer != null) {
        viewHolder.receiptIdContainer.setVisibility(showGastro? View.GONE : View.VISIBLE);
      }
      if (viewHolder.receiptIdView != null) {
        final int id = receiptHeader.getReceiptId();
        // For example, with currentReceiptId 12 the row with id 12 shows "12 *" and id 13 shows
        // "13"; while currentReceiptId is -1 no row is marked.
        viewHolder.receiptIdView.setText((currentReceiptId > 0 && id == currentReceiptId?  
           id + " *" : String.valueOf(id)));
      }
      if (viewHolder.receiptNoView != null) {
        viewHolder.receiptNoView.setText(receiptHeader.getDocNr());
      }
      if (viewHolder.receiptNameView != null) {
        viewHolder.receiptNameView.setText(receiptHeader.getDescription());
      }
      if (viewHolder.dateView != null) {
        viewHolder.dateView.setText(receiptHeader.getOperationDate().format(
            TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
      }
      if (viewHolder.timeView != null) {
        viewHolder.timeView.setText(receiptHeader.getOperationDate().format("HH:mm:ss"));
      }
      if (viewHolder.valueView != null) {
        viewHolder.valueView.setText(receiptHeader.getTotalBrutto().format("0.00"));
      }
      if (viewHolder.posCountView != null) {
        viewHolder.posCountView.setText(String.valueOf(receiptHeader.getPosCount()));
      }
      if (viewHolder.gastroOrderNoView != null) {
        viewHolder.gastroOrderNoView.setText(String.valueOf(receiptHeader.getGastroOrderNo()));
      }
      if (viewHolder.gastroTableNoView != null) {
        viewHolder.gastroTableNoView.setText(String.valueOf(receiptHeader.getGastroTableNo()));
      }
      // Inactive receipts get every present text view struck through; active rows skip this step.
      if (! receiptHeader.isActive()) {
        strikeThrough(viewHolder.receiptIdView);
        strikeThrough(viewHolder.receiptNoView);
        strikeThrough(viewHolder.receiptNameView);
        strikeThrough(viewHolder.dateView);
        strikeThrough(viewHolder.timeView);
        strikeThrough(viewHolder.valueView);
        strikeThrough(viewHolder.posCountView);
        strikeThrough(viewHolder.gastroOrderNoView);
        strikeThrough(viewHolder.gastroTableNoView);
      }
      return rowView;
    }
  }
  
  
  // Sterowanie checkBoxami
  private class CheckedChangeListener implements OnCheckedChangeListener {
    /**
     * If the user clears the last checked box, the other box is checked with its listener
     * detached, so this method is not re-entered and only one reload follows. For example, with
     * Yes checked and No clear, clearing Yes checks No and the list then shows only inactive
     * receipts.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
      // Jesli obydwa cbs sa odznaczone, to zaznacz ten drugi (bez wywolania listenera)
      final boolean ck1 = activeYesCheckBox.isChecked();
      final boolean ck2 = activeNoCheckBox.isChecked();
      if (! ck1 && ! ck2) {
        if (buttonView == activeYesCheckBox) {
          activeNoCheckBox.setOnCheckedChangeListener(null);
          activeNoCheckBox.setChecked(true);
          activeNoCheckBox.setOnCheckedChangeListener(this);
        }
        if (buttonView == activeNoCheckBox) {
          activeYesCheckBox.setOnCheckedChangeListener(null);
          activeYesCheckBox.setChecked(true);
          activeYesCheckBox.setOnCheckedChangeListener(this);
        }
      }
      refreshList(buildFilters());
    }
  }

}
