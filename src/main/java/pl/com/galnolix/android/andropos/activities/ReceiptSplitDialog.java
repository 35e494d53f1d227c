/*
 * Shows a full-height dialog that splits one receipt or order into two receipts through a
 * BillSplitter, which holds the source and target sides. Two ListViews, each backed by an
 * ItemListAdapter, show the active items of each side. A row's arrow moves one unit or a whole
 * weighted quantity, a long press opens MoveEditorDialog to enter an amount, and the header arrows
 * move every item at once. Single moves run on a worker thread and merges run on the caller's
 * thread, both under the dialog's monitor, and then both lists, totals and counts are rebuilt on
 * the UI thread. OK runs the split on a worker thread behind a progress dialog and, on success,
 * dismisses the dialog and notifies SplitCallback; a factory must build the splitter first because
 * onCreateDialog reads it.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.receipt3.BillSplitter;
import app.receipt3.ReceiptEditor;
import app.catalog.ProductType;
import app.catalog.UnitName;
import app.db.DatabaseException;
import decimal.Amounts;
import decimal.Decimal;
import app.dialogs3.NumericKeypad;
import app.dialogs3.SpecialKeyHandler;
import app.order.OrderLine;
import ui.progress.ProgressDialogReporter;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResultCallback;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Dialog do rozdzielania rachunków. Pozwala podzielić pozycje jednego rachunku na dwa rachunki docelowe.
 */
public class ReceiptSplitDialog extends MemDialogBase {

  /**
   * Every move, merge and the final split go through this object, and both lists are refilled from
   * its source and target receipts after each change.
   */
  private BillSplitter splitter;
  private ItemListAdapter baseAdapter;
  private ItemListAdapter newAdapter;
  private TextView baseTotalView;
  private TextView baseCountView;
  private TextView newTotalView;
  private TextView newCountView;
  private Button okButton;

  /**
   * Set by the factories and called only after splitter.split has finished without an exception.
   */
  private SplitCallback callback;

  /**
   * Plain construction leaves splitter null, so dialogs are built through createFromReceipt or
   * createFromOrder, which fill it in before showing.
   */
  public ReceiptSplitDialog() {
    setFullHeight(true);
  }

  /**
   * Builds the splitter from a saved receipt using the app database and loyalty sessions; any
   * exception from BillSplitter reaches the factory's caller.
   */
  private void createSplitterFromReceipt(Receipt receipt, Activity activity) throws Exception {
    splitter = new BillSplitter(
      activity,
      TAppAndroPos.getInstance().getDatabase(),
      receipt,
      TAppAndroPos.getLoyaltySessions()
    );
  }

  /**
   * Same as the receipt variant but starts from an open ReceiptEditor, so the splitter begins from
   * an order being edited.
   */
  private void createSplitterFromOrder(ReceiptEditor order, Activity activity) throws Exception {
    splitter = new BillSplitter(
      activity,
      TAppAndroPos.getInstance().getDatabase(),
      order,
      TAppAndroPos.getLoyaltySessions()
    );
  }

  /**
   * Ustala ilość do przeniesienia. Jeśli nie podano nic konkretnego, bierze domyślną
   * ilość wynikającą z jednostki; podana ilość nie przekracza ilości pozycji na rachunku.
   */
  private static Decimal pickSourceReceipt(ReceiptItem item, Decimal customAmount) throws DatabaseException {
    // A null or zero amount means no quantity was chosen, as when the move editor is confirmed
    // with 0, so the unit-based default is used instead.
    if (customAmount == null || customAmount.isZero()) {
      return getDefaultReceipt(item);
    }
    // Caps the amount at the item's quantity, for example a requested 5 on an item of quantity 2
    // gives 2, so a move never takes more than the item holds.
    if (customAmount.compareTo2(item.getQuantity()) > 0) {
      return item.getQuantity();
    }
    return customAmount;
  }

  /**
   * Ilość trafiająca na rachunek podzielony.
   */
  private static Decimal getDefaultReceipt(ReceiptItem item) throws DatabaseException {
    // Derives the default move amount from display precision: the product's own precision when
    // set, or the precision label of the product's unit when the product stores -999.
    int formatPrecision = item.getProductInfo().getPrecision();
    // -999: precyzja brana z jednostki produktu
    if (formatPrecision == -999) {
      return Amounts.valueOf(TAppAndroPos.getInstance().getDatabase2().getUnitNames(true, true, true)
        .findById(item.getProductInfo().getUnitId().intValue()).getPrecisionLabel());
    }
    // Otherwise the precision number is turned into text by UnitName.formatPrecision and parsed
    // back into a Decimal.
    return Amounts.valueOf(UnitName.formatPrecision(formatPrecision));
  }

  /**
   * Synchronized on the dialog, the same lock the move threads take, so the adapters are not
   * rebuilt while a move is changing the splitter.
   */
  private synchronized void refreshLists() {

    baseAdapter.clear();
    final ArrayList<ReceiptItem> baseArrayList = splitter.getSource().getReceipt().getActiveItems();
    baseAdapter.addAll(baseArrayList);
    baseAdapter.notifyDataSetChanged();

    newAdapter.clear();

    final ArrayList<ReceiptItem> newArrayList = splitter.getTarget().getReceipt().getActiveItems();
    newAdapter.addAll(newArrayList);
    newAdapter.notifyDataSetChanged();

    // Totals and the OK state are updated after both adapters, so they reflect the same snapshot
    // of the two receipts.
    updateTotals();
    updateAcceptButton();

  }

  /**
   * Runs on the worker thread started by onOk; the reporter passes split progress to the delayed
   * progress dialog.
   */
  private void acceptSplit(final ProgressDialogReporter progressDialogReporter) {
    try {
      splitter.split(progressDialogReporter);
      // wątek roboczy potrzebuje Loopera
      Looper.prepare();
      dismiss();
      // Reached only when split did not throw, so the caller is told about a finished split and
      // the dialog is already closing.
      callback.onSplitAccepted();
    } catch (Exception error) {
      AppContext.getMessenger().showExceptionWithTitle(
        getActivity(),
        R.string.lt_dialog_mem_receiptsplit_acceptError,
        R.string.lt_dialog_mem_receiptsplit_acceptErrorMsg,
        error
      );
      AppContext.getLogger().logException(
        Level.SEVERE,
        getString(R.string.lt_dialog_mem_receiptsplit_acceptErrorMsg),
        error
      );
    } finally {
      // Releasing in finally frees the progress dialog on both the success and the error path.
      progressDialogReporter.release();
    }
  }

  private void onMoveRightClick(View view) {
    // przenosi wszystko z source do split
    moveAll(true);
  }

  private void onMoveLeftClick(View view) {
    // przenosi wszystko ze split do source
    moveAll(false);
  }

  /**
   * Wraps the move editor's result so that confirming a quantity runs the same moveItem path as a
   * plain click, in the same direction.
   */
  private ResultCallback MoveEditorCallbackHolder(final ReceiptItem item, boolean isBase, ImageButton btnMove) {
    return new ResultCallback() {
      @Override
      public void onSuccess(Object result) {
        // The editor always delivers a Decimal through onSuccess, so this cast matches what
        // MoveEditorDialog.onOk passes.
        moveItem(item, isBase, btnMove, (Decimal) result);
      }

      @Override
      public void onFailure(Object error) {   }
    };
  }

  /**
   * @param source wskazuje czy item jest w source (true)
   *               czy w split (false) aby użyć odpowiedniej operacji.
   * @param amount ilość do przeniesienia z rachunku źródłowego.
   */
  final void moveItem(final ReceiptItem item, final boolean source, final ImageButton btnMove, final Decimal amount) {

    // wykonuje w nowym wątku i blokuje przycisk move
    // do czasu zakończenia operacji przenoszenia.
    final Thread moveThread = new Thread(new Runnable() {

      // Runs on the UI thread and repeats the refresh of both adapters, totals and the OK button
      // under the dialog lock.
      private void refreshOnUi() {
        synchronized (ReceiptSplitDialog.this) {
        baseAdapter.clear();
        baseAdapter.addAll(splitter.getSource().getReceipt().getActiveItems());
        baseAdapter.notifyDataSetChanged();

        newAdapter.clear();
        newAdapter.addAll(splitter.getTarget().getReceipt().getActiveItems());
        newAdapter.notifyDataSetChanged();
        updateTotals();
        updateAcceptButton();
        }
      }

      private void enableButton(ImageButton button) {
        button.setEnabled(true);
      }

      @Override
      public void run() {
        // The amount is resolved before the lock is taken; a database error while reading unit
        // precision lands in the catch below.
        try {
          // jeśli nie podano ilości, używana jest domyślna ilość dla jednostki
          Decimal amount_picked = pickSourceReceipt(item, amount);
          // Taking the dialog monitor makes moves from several rows, merges and list refreshes run
          // one at a time against the splitter.
          synchronized (ReceiptSplitDialog.this) {
          // The row's side decides the direction: base rows move into the split receipt and split
          // rows move back into the source.
          if (source) {
            splitter.moveItemToSplit(item, amount_picked);

          } else {
            splitter.moveItemToSource(item, amount_picked);
          }
          }
          // The lists are refreshed only after a move that did not throw; a failed move only logs
          // and leaves the lists as they were.
          getActivity().runOnUiThread(() -> refreshOnUi());
        } catch (final Throwable error) {
          // Only the message is logged; the user sees no dialog, and the button is still enabled
          // again in finally.
          AppContext.getLogger().logMessage(Level.SEVERE, error.getMessage());
        } finally {
          // bez aktywności nie ma wątku UI, w którym można odblokować przycisk
          if (getActivity() == null) return;
          getActivity().runOnUiThread(() -> enableButton(btnMove));
        }
      }
    });
    moveThread.start();

  }

  /**
   * Called from the header buttons, so the merge itself runs on the UI thread, under the same
   * monitor as single moves.
   */
  private synchronized void moveAll(boolean moveToNew) {
    try {
    if (moveToNew) {
      // True moves every source item into the split receipt, false moves every split item back
      // into the source.
      splitter.mergeSourceIntoSplit();
    } else {
      splitter.mergeSplitIntoSource();
    }
    } catch (app.receipt3.DocumentException error) {
      // As a single move: a refused move is logged and the lists stay as they were.
      AppContext.getLogger().logMessage(Level.SEVERE, error.getMessage());
      return;
    }
    // Once the fragment is detached there is no activity on whose UI thread to refresh, so the
    // refresh is skipped.
    if (getActivity() == null) return;
    getActivity().runOnUiThread(() -> refreshLists());
  }

  /**
   * Building the splitter before the callback means a failing BillSplitter throws to the caller,
   * and no dialog without a splitter is returned.
   */
  public static ReceiptSplitDialog createFromReceipt(Receipt receipt, Activity activity, SplitCallback callback) throws Exception {
    ReceiptSplitDialog splitDialog = new ReceiptSplitDialog();
    splitDialog.createSplitterFromReceipt(receipt, activity);
    splitDialog.setCallback(callback);
    return splitDialog;
  }

  public static ReceiptSplitDialog createFromOrder(ReceiptEditor order, Activity activity, SplitCallback callback)  throws Exception {
    ReceiptSplitDialog splitDialog = new ReceiptSplitDialog();
    splitDialog.createSplitterFromOrder(order, activity);
    splitDialog.setCallback(callback);
    return splitDialog;
  }

  /**
   * OK is enabled only while both receipts have at least one item, so accepting cannot produce an
   * empty side.
   */
  private void updateAcceptButton() {
    final boolean enabled = 
        (splitter.getTarget().getItemCount() > 0) && 
        (splitter.getSource().getItemCount() > 0);
    okButton.setEnabled(enabled);
  }

  private void updateTotals() {
    // Both footers show the receipt total with the pattern 00.00 and the number of items the
    // splitter reports for that side.
    baseTotalView.setText(splitter.getSource().getTotal().format("00.00"));
    baseCountView.setText(String.valueOf(splitter.getSource().getItemCount()));
    newTotalView.setText(splitter.getTarget().getTotal().format("00.00"));
    newCountView.setText(String.valueOf(splitter.getTarget().getItemCount()));
  }

  private void setCallback(SplitCallback callback) {
    this.callback = callback;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    // The base dialog inflates the layout from getLayoutId, and every view below is looked up
    // inside it.
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    final ListView baseListView = (ListView) dialog.findViewById(R.id.dialog_itemList_base);
    final ListView newListView = (ListView) dialog.findViewById(R.id.dialog_itemList_new);

    View baseFooter = dialog.findViewById(R.id.dialog_itemList_base_footer);
    View newFooter = dialog.findViewById(R.id.dialog_itemList_new_footer);
    View baseHeader = dialog.findViewById(R.id.dialog_itemList_base_header);
    View newHeader = dialog.findViewById(R.id.dialog_itemList_new_header);

    TextView baseHeaderName = (TextView) baseHeader.findViewById(R.id.lt_dialog_receiptSplit_header_name);
    TextView newHeaderName = (TextView) newHeader.findViewById(R.id.lt_dialog_receiptSplit_header_name);

    baseHeaderName.setText(R.string.lt_dialog_mem_receiptsplit_baseReceipt);
    newHeaderName.setText(R.string.lt_dialog_mem_receiptsplit_newReceipt);

    // The base header's arrow moves everything into the new receipt, and the new header's arrow,
    // below, moves everything back.
    ImageButton moveAllToNewButton = (ImageButton) baseHeader.findViewById(R.id.lt_dialog_receiptSplit_header_btn);
    moveAllToNewButton.setImageResource(R.drawable.ic_arrow_drop_down_black_36dp);
    moveAllToNewButton.setOnClickListener(view -> onMoveRightClick(view));

    ImageButton moveAllToBaseButton = (ImageButton) newHeader.findViewById(R.id.lt_dialog_receiptSplit_header_btn);
    moveAllToBaseButton.setImageResource(R.drawable.ic_arrow_drop_up_black_36dp);
    moveAllToBaseButton.setOnClickListener(view -> onMoveLeftClick(view));

    baseTotalView = (TextView) baseFooter.findViewById(R.id.receiptSplit_total);
    baseCountView = (TextView) baseFooter.findViewById(R.id.receiptSplit_count);

    newTotalView = (TextView) newFooter.findViewById(R.id.receiptSplit_total);
    newCountView = (TextView) newFooter.findViewById(R.id.receiptSplit_count);

    // The row layout is taken from a theme attribute, so the active theme decides how each item
    // row looks.
    int rowlayoutListItem = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_receipsplit_list_item);

    // The base adapter's rows move items into the split, while the new adapter, created with
    // isBase false, moves them back.
    baseAdapter = new ItemListAdapter(
      getContext(),
      splitter.getSource().getReceipt().getActiveItems(),
      true,
      rowlayoutListItem
    );

    newAdapter = new ItemListAdapter(
      getContext(),
      splitter.getTarget().getReceipt().getActiveItems(),
      false,
      rowlayoutListItem
    );

    baseListView.setAdapter(baseAdapter);
    newListView.setAdapter(newAdapter);
    // The empty view is attached only to the new receipt's list, which is the one that starts
    // empty.
    newListView.setEmptyView(dialog.findViewById(android.R.id.empty));

    // The totals and OK state can be set only after okButton and the footer views are bound, since
    // both methods use them.
    okButton = (Button) dialog.findViewById(R.id.dlg_mem_btnOk);
    updateTotals();
    updateAcceptButton();

    return dialog;

  }

  @Override
  protected int getLayoutId() {
    // Returns a theme attribute id rather than a layout id, like the row layout resolved above.
    return R.attr.alt_dialog_mem_receiptsplit;
  }

  @Override
  protected String getTitle() {
    return getString(R.string.lt_dialog_mem_receiptsplit_title);
  }

  @Override
  protected void onOk() {

    // The progress dialog cannot be cancelled, so the user cannot interrupt the split while it
    // runs.
    DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
    progressDialog.setTitle(getString(R.string.activity_sale_saveAsReceiptFreeze));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.showDelayed(getActivity());

    final ProgressDialogReporter progressDialogReporter = new ProgressDialogReporter(progressDialog, getActivity());
    // The split runs off the UI thread, and acceptSplit handles dismissal or the error report
    // itself.
    new Thread(() -> acceptSplit(progressDialogReporter)).start();

  }

  public interface SplitCallback {
    void onSplitAccepted();
  }

  /**
   * Maly dialog z cyfrowym edytorem ilości do przeniesienia.
   */
  public static class MoveEditorDialog extends MemDialogBase {

    /**
     * Bound to the quantity field in onCreateDialog and attached to the special key handler only
     * between onStart and onPause.
     */
    private NumericKeypad numberEditor = null;

    private Decimal selectedReceipt = Amounts.ZERO;
    private TextView quantityText = null;
    private Decimal sourceReceipt;
    /**
     * Holds a digit count taken from the default amount's scale2, not a quantity; it goes to the
     * keypad and formats the move-all value.
     */
    private int maxQuantity = 0;

    private ResultCallback resultListener = null;

    public MoveEditorDialog(ReceiptItem item, ResultCallback l) {
      sourceReceipt = item.getQuantity();
      resultListener = l;

      try {
        // The sign is dropped so that a negative result still gives a usable digit count.
        int decimalInPlaces = getDefaultReceipt(item).scale2();
        maxQuantity = decimalInPlaces;
        if (maxQuantity < 0) {
          maxQuantity *= -1;
        }
      } catch (Throwable t) {
        // If the default amount cannot be read, the editor falls back to 0 digits.
        maxQuantity = 0;
      }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      Dialog dialog = super.onCreateDialog(savedInstanceState);

      quantityText = (TextView) contentView.findViewById(R.id.lt_dlgmoveeditor_tvEdit);
      // The keypad writes into quantityText starting from 0, with maxQuantity passed as its digit
      // setting.
      numberEditor = new NumericKeypad(
        contentView,
        quantityText,
        true,
        maxQuantity,
        false,
        "0",
        getActivity(),
        null
      );

      Button btnMoveAll = (Button) contentView.findViewById(R.id.lt_dlgmoveeditor_btnMoveAll);
      btnMoveAll.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Fills in the item's full quantity formatted with the same digit count, and OK then
          // moves all of it.
          quantityText.setText(sourceReceipt.formatWithDigits(maxQuantity));
        }
      });

      Button btnCancel = (Button) contentView.findViewById(R.id.btn_numkbd_Cancel);
      Button btnOk = (Button) contentView.findViewById(R.id.btn_numkbd_OK);

      btnCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onCancelClick();
        }
      });

      btnOk.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onOk();
        }
      });

      // ukryj bazowy label dialogu
      contentView.findViewById(R.id.lt_dialog_mem).setVisibility(View.GONE);

      return dialog;
    }

    @Override
    protected int getLayoutId() {
      return R.attr.alt_dialog_mem_receiptsplit_moveeditor;
    }

    @Override
    protected String getTitle() {
      return getString(R.string.lt_dialog_mem_receiptsplit_changeQuantity);
    }

    @Override
    protected void onOk() {
      // The typed text is parsed and then capped at the item's quantity, for example 7 typed for
      // an item of 4 delivers 4.
      selectedReceipt = Amounts.valueOf(quantityText.getText().toString());

      // blokuje szansę na  przeniesienie ilości > dostępna ilość z rachunku.
      if (selectedReceipt.compareTo2(sourceReceipt) > 0) {
        selectedReceipt = sourceReceipt;
      }

      // The listener starts the move, and the value 0 makes pickSourceReceipt use the unit-based
      // default amount.
      resultListener.onSuccess(selectedReceipt);
      dismiss();
    }

    @Override
    public void onPause() {
      super.onPause();
      // odłącza numberEditor od zdarzeń klawiatury
      if (numberEditor != null) {
        // Detaching on pause stops hardware key events reaching a keypad that is no longer shown.
        SpecialKeyHandler eventJournal = TAppAndroPos.getInstance().getSpecialKeyHandler();
        if (eventJournal != null) {
          eventJournal.removeListener(numberEditor);
        }
      }
    }

    @Override
    public void onStart() {
      super.onStart();
      // wiąże listener dla numberEditor
      if (numberEditor != null) {
        // Attached only once numberEditor exists, which onCreateDialog has already set up.
        TAppAndroPos.getInstance().getSpecialKeyHandler().addListener(numberEditor);
      }
    }

  } // MoveEditorDialog

  /**
   * Inner class, so each adapter can reach its dialog's moveItem and the long-press callback
   * holder.
   */
  class ItemListAdapter extends ArrayAdapter<ReceiptItem> {

    // aby dostać się do outerclass ReceiptSplitDialog
    final ReceiptSplitDialog outerDialog() { return ReceiptSplitDialog.this; }

    /**
     * The same theme-resolved row layout is used for both lists, and convertView is inflated from
     * it.
     */
    private int layoutResId = 0;
    final private int arrowIconResId;
    final boolean isBase;

    ItemListAdapter(Context context, ArrayList<ReceiptItem> items, boolean isBase, int rowlayoutListItem) {
      super(context, rowlayoutListItem, items);
      this.isBase = isBase;
      // Down arrow on base rows and up arrow on split rows, matching the header buttons for each
      // direction.
      this.arrowIconResId = isBase ? R.drawable.ic_arrow_drop_down_black_36dp : R.drawable.ic_arrow_drop_up_black_36dp;
      this.layoutResId = rowlayoutListItem;
    }

    /**
     * Builds HTML of a bold heading and one '- ' line per attribute, joined by <br/> with no
     * trailing break, for example two attributes give three lines.
     */
    private Spanned buildAttributesText(ReceiptItem item) {
      final String[] attrs = item.getGastroComments();

      StringBuilder sb = new StringBuilder();
      sb.append("<b>Atrybuty:</b><br/>");

      // An empty array would leave only the heading, but getView shows this text only when at
      // least one attribute exists.
      for (int i = 0; i < attrs.length; i++) {
        sb.append("- ");
        sb.append(attrs[i]);
        if (i < attrs.length - 1) sb.append("<br/>");
      }
      return Html.fromHtml(sb.toString());
    }

    private String buildMelviLixText(ReceiptItem item) {
      ArrayList<String> lines = new ArrayList<>();
      for (OrderLine orderLine : item.getMelviLix().getLines()) {
        String line;
        // A component with amount one shows only its name, and any other amount adds the amount
        // with three digits and the unit name.
        if (orderLine.getAmount().compareTo2(Amounts.ONE) == 0) {
          line = String.format("- %s", orderLine.getProduct().getProductItem().getName());
        } else {
          UnitName unit = null;
          try {
            unit = TAppAndroPos.getInstance().getDatabase2().getUnitNames(true, true, true)
              .findById(orderLine.getProduct().getProductItem().getUnitId());
          } catch (DatabaseException ex) {
            AppContext.getLogger().logMessage(Level.WARNING, ex.getMessage());
          }
          // If the unit lookup fails or finds nothing, the text falls back to szt. and the row is
          // still drawn.
          String unitName = unit != null ?
            unit.getName4() : "szt.";
          line = String.format("- %s (%s %s)",
            orderLine.getProduct().getProductItem().getName(),
            orderLine.getAmount().formatWithDigits(3),
            unitName
          );
        }
        lines.add(line);
      }
      return StringUtils.join("\n", lines.toArray(new String[0]));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

      // Rows are recycled, so views are looked up once per new row and cached in the holder stored
      // as the view's tag.
      if (convertView == null) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(layoutResId, parent, false);

        final ItemViewHolder viewHolder = new ItemViewHolder();
        viewHolder.nameView = convertView.findViewById(R.id.row_receiptSplitItem_tvName);
        viewHolder.melviLixView = convertView.findViewById(R.id.row_receiptSplitItem_tvMelviLix);
        viewHolder.descView = convertView.findViewById(R.id.row_receiptSplitItem_tvDesc);
        viewHolder.attributesView = convertView.findViewById(R.id.row_receiptSplitItem_tvAttr);
        viewHolder.valuesView = convertView.findViewById(R.id.row_receiptSplitItem_tvValues);
        viewHolder.totalView = convertView.findViewById(R.id.row_receiptSplitItem_tvTotal);
        viewHolder.moveButton = convertView.findViewById(R.id.row_receiptSplitItem_btnMove);
        viewHolder.hasIndicator = convertView.findViewById(R.id.k17_indicator) != null;
        viewHolder.mainLayout = convertView.findViewById(R.id.row_receiptSplitItem_mainLayout);

        convertView.setTag(viewHolder);
      }

      final ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
      final ReceiptItem item = getItem(position);

      holder.nameView.setText(item.getProductInfo().getName());
      // Because the row may be recycled, the component text is always either set or cleared;
      // INVISIBLE keeps its space, unlike the GONE used for description and attributes.
      if (item.getProductInfo().getType() == ProductType.v06_MELVILIX) {
        holder.melviLixView.setText(buildMelviLixText(item));
        holder.melviLixView.setVisibility(View.VISIBLE);
      } else {
        holder.melviLixView.setText("");
        holder.melviLixView.setVisibility(View.INVISIBLE);
      }

      final String description = item.getComments(); // opis pozycji
      // Visibility and text are both set on every bind, so a reused row never keeps an earlier
      // item's description.
      holder.descView.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
      holder.descView.setText(description);

      final boolean hasAttributes = item.getGastroComments().length > 0;
      holder.attributesView.setVisibility(
        hasAttributes ? View.VISIBLE : View.GONE
      );
      holder.attributesView.setText(
        hasAttributes ? buildAttributesText(item) : ""
      );

      // Shows quantity times price, and the total comes from the item's gross total, not from
      // multiplying these two.
      holder.valuesView.setText(String.format("%s x %s =",
        item.getQuantity().formatWithDigits(3),
        item.getPrice().format("0.00")
      ));

      holder.totalView.setText(item.getTotalBrutto().format("0.00"));

      holder.moveButton.setImageResource(arrowIconResId);
      holder.moveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The button stays disabled until the move thread's finally block enables it again,
          // which blocks repeated taps on the same row.
          holder.moveButton.setEnabled(false);
          // A plain tap moves the whole quantity of a weighted item with a positive quantity, for
          // example 1.25 gives 1.25, and moves one unit of anything else.
          Decimal modifiedQuantity =
            item.getProductInfo().isWeighted() && item.getQuantity().isPositive() ?
              item.getQuantity() : Amounts.ONE;
          outerDialog().moveItem(item, isBase, holder.moveButton, modifiedQuantity);
        }
      });

      holder.moveButton.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          // A long press asks for the amount in MoveEditorDialog, and its confirmed value goes
          // through moveItem in this row's direction.
          ResultCallback l = MoveEditorCallbackHolder(item, isBase, holder.moveButton);

          MoveEditorDialog moveEditorDialog = new MoveEditorDialog(item, l);
          moveEditorDialog.show(getActivity().getSupportFragmentManager(), "DialogMoveEditor");
          return true;
        }
      });

      // indykator (skórka k17)
      if (holder.hasIndicator) {
        // Rows alternate between two skin colours, with even positions getting the 1odd colour, so
        // the first row, position 0, counts as row one.
        final int indicatorIconResId = (position % 2 == 0) ?
          R.color.k17_col_listview_line_1odd :
          R.color.k17_col_listview_line_2even;
        holder.mainLayout.setBackground(getResources().getDrawable(indicatorIconResId));
      }

      return convertView;

    }

    /**
     * Cached per row view so rebinding does not repeat findViewById, and hasIndicator records
     * whether the skin's indicator view exists in the layout.
     */
    class ItemViewHolder {
      private TextView nameView;
      private TextView melviLixView;
      private TextView descView;
      private TextView attributesView;
      private TextView valuesView;
      private TextView totalView;
      ImageButton moveButton;
      private boolean hasIndicator;
      private View mainLayout;
    }

  }

}
