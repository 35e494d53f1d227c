package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ListPicker;
import pl.com.galnolix.android.andropos.commonui.CommonActionListener;
import pl.com.galnolix.android.andropos.commonui.CommonKeyListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ReadOnlyReceipt;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.application.DialogHelper;
import pl.com.galnolix.android.audit.ConfirmationCallback;
import pl.com.galnolix.android.audit.ConfirmationManager;
import pl.com.galnolix.android.audit.ConfirmationType;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.model.Document;
import pl.com.galnolix.android.data.types.DocumentType;
import pl.com.galnolix.android.tasks.CompletionCallback;
import pl.com.galnolix.math.amount.Amount;
import pl.com.galnolix.math.amount.AmountFactory;
import pl.com.galnolix.progress.ProgressDialog;
import pl.com.galnolix.receipt.ReceiptListener;
import pl.com.galnolix.result.ResultListener;
import pl.com.galnolix.result.ResultSupplier;
import pl.com.galnolix.sale.SaleListener;
import pl.com.galnolix.utils.common.NumberUtils;

public class ActivitySale extends BaseActivity
	implements DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SaleValidator.Listener, ListPicker.Listener, DetailsFragment.Listener, SaleActionDialog.Listener,
	CommonActionListener, CommonKeyListener, ReceiptListener, SaleListener, ResultListener {

  public static final Amount MAX_AMOUNT = AmountFactory.of(99999);

  private long lastTime;

  private SaleValidator actionPanel;

  private SaleItemsAdapter itemAdapter;

  private Receipt receipt;

  // Stan widoku (wartość wprowadzana z klawiatury)
  private String input = "";

  // Ekran z podsumowaniem paragonu
  private SaleDisplay display = null;

  private View bottomPanel = null;

  // Przełącznik widoków
  private ViewPager pager = null;

  // Adapter paginatora
  private SalePagerAdapter pagerAdapter = null;

  private volatile boolean scaleBusy = false;
  private StatusPoller statusPoller = null;

  // Flaga blokady akceptacji paragonu podczas innych operacji
  private volatile boolean acceptingReceipt = false;

  // Flaga operacji anulowania paragonu
  private boolean cancelingReceipt = false, cancelAllowed = true;

	public static class ButtonsFragment extends androidx.e.a.d {
		private View view = null;

		@Override
		public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			// The inflated view is cached and reused each time the fragment builds its view.
			if (view == null){
				view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);
			}
			// A reused view may still belong to an earlier container. Android rejects adding a
			// child that already has a parent, so it is detached first.
			if ((view.getParent() != null) && (view.getParent() instanceof ViewGroup)){
				((ViewGroup)view.getParent()).removeView(view);
			}
			return view;
		}
	}

  private class StatusPoller implements Runnable  {
    private boolean lastState = false;
    private volatile boolean stopRequested = false;

    @Override
    public void run() {
      do {
        // Poczekaj na gotowość (najwyżej 2 s)
        long tstart = System.currentTimeMillis();
        // Wait for readiness at most 2 s, checking every 100 ms; after that the state is read
        // anyway.
        while(!isReady()) {
          if (System.currentTimeMillis() - tstart < 2000) NumberUtils.sleep(100); else break;
        }

        // Przetestuj stan
        final boolean newState = currentState();
        // The display is only touched when the state changes, so an unchanged scale costs no UI
        // work.
        if (newState != lastState) {
          // Since newState differs from lastState, flipping the flag gives the same value as
          // newState.
          lastState = !lastState;
          // The UI update reads lastState when it runs, not when it is posted, so it always shows
          // the latest value seen.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              display.setScaleState(lastState);
            }
          });
        }

        // Poczekaj na następny cykl
        for(int i = 0; i < 300; i++) {
          NumberUtils.sleep(100);
          if (stopRequested) break;
        }

      } while(!stopRequested);
    }
  }

  // Ładowanie dokumentu
  private class ReceiptLoader implements Runnable {
    private final int receiptId;
    private final int itemId;
    private final CompletionCallback callback;
    private final DocumentType receiptType;

    public ReceiptLoader(int receiptId, int itemId, CompletionCallback callback, DocumentType receiptType) {
      this.receiptId = receiptId;
      this.itemId = itemId;
      this.callback = callback;
      this.receiptType = receiptType;
    }

    @Override
    public void run() {
      try {
        // Runs off the UI thread.
        Document context = TAppAndroPos.getInstance().getDocumentRepository().load(receiptId, itemId);
        openInvoice(context, receiptType, null);
      } catch (DataAccessException ex) {
        AppRegistry.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
      } finally {
        // In finally, so the caller is told the work is done even when loading fails.
        callback.finish();
      }
    }
  }

  // Zadanie wydruku i zapisu paragonu
  private class ReceiptPrintTask implements Runnable {
    private final Activity activity;
    private final ProgressDialog progress;
    private final Receipt receipt;

    private ReceiptPrintTask(Activity activity, ProgressDialog progress, Receipt receipt) {
      this.activity = activity;
      this.progress = progress;
      this.receipt = receipt;
    }

    @Override
    public void run() {
      try {
        completeReceipt(activity, receipt, progress, true);
        resetCounter();
      } catch (final Throwable ex) {
        // The counter is reset on both success and failure.
        resetCounter();

        // Paragon nie zostal wydrukowany
        try { receipt.setDocumentType(DocumentType.dtReceipt); } catch(Exception secondExcept) {}

        // Poinformuj użytkownika o błędzie
        showError(ex);
        // The progress dialog is closed with an error message, so the user is not left waiting.
        progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
        progress.finish();
      }
    }
  }

  // Wyliczenie wyniku w osobnym wątku; stan odczytywany przez metody synchronizowane
  class ResultRunner implements Runnable {
    /**
     * The fields are volatile, so the getters see what the worker thread wrote.
     */
    private volatile boolean finished = false;
    private volatile boolean succeeded = false;
    private volatile Exception error = null;
    private volatile Amount result = null;
    private volatile ResultSupplier supplier;

    ResultRunner(ResultSupplier supplier) {
      this.supplier = supplier;
    }

    public synchronized boolean isFinished() {
      return finished;
    }

    public synchronized boolean isSucceeded() {
      return succeeded;
    }

    public synchronized Exception getError() {
      return error;
    }

    public synchronized Amount getResult() {
      return result;
    }

    @Override
    public void run() {
      try {
        result = supplier.get();
        succeeded = true;
      } catch (Exception ex) {
        error = ex;
        succeeded = false;
      }
      // Set last. A reader that sees finished == true therefore also sees result or error.
      finished = true;
    }
  }

  // Typ panelu
  public enum PanelType {tp_Keyboard, tp_Items, tp_ItemsFavourites, tp_SysButtons};

  // Typ klawiatury
  private enum KeyboardType {ds_VirtualKeyboard, ds_K17Keyboard, ds_ExternalKeyboard};

  // Anulowanie paragonu
  private void cancelReceipt() {

    // Pytaj użytkownika o anulowanie paragonu?
    final ConfirmationCallback callback = new ConfirmationCallback() {
      @Override
      public void onResult(final boolean confirmed) {
        if (isSingleKeyPress()) {
          if (confirmed) {

            // An open receipt or one with items must be cancelled in the database. Otherwise
            // clearing it in memory is enough.
            if ((receipt.isOpen()) || (receipt.getItemCount() != 0)){

              // Pokaż okienko z zapytaniem
              new Thread(new Runnable() {
                @Override
                public void run() {
                  DialogHelper.DialogAnswer answer = AppRegistry.getDialogHelper().ask(ActivitySale.this, R.string.alertUi_question, R.string.activity_sale_wannaCancelReceipt, false);
                  if (answer == DialogHelper.DialogAnswer.YES) {
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          receipt.cancel();
                        } catch (DataAccessException ex) {
                          AppRegistry.getLogger().log(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie", ex);
                        }
                        // Done even when the database cancel fails, so the screen always returns
                        // to default mode and an empty sale.
                        receipt.restoreMode(ReadOnlyReceipt.ReceiptMode.nx_0Default);
                        resetSale();
                        resetCounter();
                      }
                    });
                  } else {
                    // The counter is reset on both answers, so the next key press is treated as a
                    // new single press.
                    resetCounter();
                  }
                }
              }, "onBtnActionCancelReceipt").start();
            } else {
              receipt.clear();
              showReceipt(receipt);
              resetCounter();
            }
          } else {

            // Informacja o błędzie
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(ConfirmationType.ReceiptCancel, ActivitySale.this, null, ActivitySale.this);
          }
        }
      }
    };

    // Zawołaj powiadomienie
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(ConfirmationType.ReceiptCancel, ActivitySale.this, callback);
  }


  /**
   * Blocks the calling thread until the cancel question, the confirmation and the cancel itself
   * have finished. Returns true when there is no receipt or it has no items, and also when the
   * user agreed and the cancel succeeded. Returns false when the user refused, permission was
   * denied or the database cancel failed.
   */
  private boolean confirmCancelReceipt(final ConfirmationManager manager) {
    DialogHelper.DialogAnswer answer;

    // Flagi
    cancelingReceipt = false;
    cancelAllowed = true;

    // Sprawdź czy paragon jest aktywny
    if ((receipt == null) || (receipt.getItemCount() == 0)){
      return cancelAllowed;

    } else {

      // Pytaj użytkownika o anulowanie paragonu?
      answer = AppRegistry.getDialogHelper().ask(ActivitySale.this, R.string.alertUi_question, R.string.activity_sale_wannaCancelReceiptWhenReceiptActive, false);
      if (answer == DialogHelper.DialogAnswer.YES) {

        // Set before the confirmation is posted, so the wait loop below cannot end before the
        // callback has run.
        cancelingReceipt = true;

        // Audytuj akcje anulowania paragonu
        final ConfirmationCallback callback = new ConfirmationCallback() {
          @Override
          public void onResult(boolean confirmed) {
            if (confirmed) {
              try {
                receipt.cancel();
                resetSale();
              } catch (DataAccessException ex) {
                AppRegistry.getLogger().log(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie", ex);
                cancelAllowed = false;
              }
            } else {

              // Informacja o błędzie
              TAppAndroPos.getInstance().getConfirmationManager().reportDenied(ConfirmationType.ReceiptCancel, ActivitySale.this, null, null);
              cancelAllowed = false;
            }
            cancelingReceipt = false;
          }
        };

        // Zawołaj powiadomienie
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
          try {
            manager.requestConfirmation(ConfirmationType.ReceiptCancel, ActivitySale.this, callback);
          } catch (Throwable e) {
            // If the request itself throws, clearing the flag here stops the wait loop from
            // spinning forever.
            cancelingReceipt = false;
            cancelAllowed = false;
          }
          }
        });

      } else {

        // Operacja anulowana
        cancelAllowed = false;
      }

      // Poczekaj na zakończenie obsługi anulowania paragonu ewentualnie na błąd
      while (cancelingReceipt) NumberUtils.sleep(10);
    }

    // Zwróc wynik
    return cancelAllowed;
  }

  private void reloadReceipt() {
    selectPriceLevel(true);
  }

  private void goBack() {
    onBackPressed();
  }

  // Stornowanie paragonu na liście
  private void toggleStornoByList() {
    // Toggles between list-storno mode and default mode.
    ReadOnlyReceipt.ReceiptMode mode = (receipt.getMode() == ReadOnlyReceipt.ReceiptMode.nx_StornoByList
                              ? ReadOnlyReceipt.ReceiptMode.nx_0Default
                              : ReadOnlyReceipt.ReceiptMode.nx_StornoByList);
    receipt.setMode(mode);
    showReceipt(receipt);
  }

  // Stornowanie pozycji wg kodu kreskowego pisanego z klawiatury
  private void stornoByBarcode() {

    // Pytaj użytkownika o autoryzację storna?
    final ConfirmationCallback callback = new ConfirmationCallback() {
      @Override
      public void onResult(boolean ok) {
        if (ok){
          try {

            // Stornuj wg. kodu pisanego z klawiatury
            String barcode = new String(input);
            // With no code typed, the key only toggles barcode-storno mode. With a code typed,
            // that item is removed at once.
            if (barcode.isEmpty()){
              ReadOnlyReceipt.ReceiptMode mode = (receipt.getMode() == ReadOnlyReceipt.ReceiptMode.nx_StornoByBarcode
                      ? ReadOnlyReceipt.ReceiptMode.nx_0Default
                      : ReadOnlyReceipt.ReceiptMode.nx_StornoByBarcode);
              receipt.setMode(mode);
              showReceipt(receipt);
            } else {
              removeItem(barcode);
              input = "";
              updateSummary(receipt, input, true);
            }
          } catch (Throwable e) {

            // Operacja stornowania nie powiodła się
            input = "";
            showReceipt(receipt);
            showError(e);
          }
        } else {

          // Nie wolno stornować
          TAppAndroPos.getInstance().getConfirmationManager().reportDenied(ConfirmationType.ReceiptItemStorno, ActivitySale.this, null, null);
        }
      }
    };
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(ConfirmationType.ReceiptItemStorno, this, callback);
  }

  // Stornowanie ostatniej wprowadzonej pozycji paragonu
  private void stornoLastItem() {

    final ConfirmationCallback callback = new ConfirmationCallback() {
      @Override
      public void onResult(boolean ok) {

        if (isSingleKeyPress()) {
          if (ok) {
            try {
              // Removing the last item can also leave its parent item in the adapter. Both are
              // removed from the list.
              ReceiptItem currentItem = receipt.removeLastItem();
              // Sprawdź pozycję nadrzędną paragonu
              ReceiptItem parentItem = currentItem.getParentItem();
              if (parentItem != null){
                itemAdapter.removeItem(parentItem);
              }
              itemAdapter.removeItem(currentItem);
              // Pokaż nowy stan paragonu
              showReceipt(currentItem.getReceipt());
              resetCounter();
            } catch (Throwable e) {
              resetCounter();
              showError(e);
            }
          } else {
            // Nie wolno stornować ostatniej pozycji
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(ConfirmationType.ReceiptLastItemStorno, ActivitySale.this, null, ActivitySale.this);
          }
        }
      }
    };
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(ConfirmationType.ReceiptLastItemStorno, this, callback);
  }

  // Wprowadzenie PLU z klawiatury albo w okienku
  private void enterPlu() {
    // While a receipt is being accepted, a PLU press is discarded, together with any typed input
    // and info text.
    if (acceptingReceipt){

      // Zgłoś informację do logu
      AppRegistry.getLogger().log(Level.WARNING, "Anulowano naciśnięcie PLU - trwa akceptacja paragonu");

      input = "";
      display.setInputText("");
      display.setInfoText("");

    } else {

      // Wprowadzono kod?
      String barcode = new String(input);
      if (!barcode.isEmpty()) {

        // The typed input is cleared only when the scan was handled. Otherwise the code stays for
        // correction.
        if (handleScan(barcode, true)) {

          // Usun wpisane dane
          input = "";
          updateSummary(receipt, input, true);
        }

      } else if (isSingleKeyPress()) {

        PriceDialog.PriceDialogListener dialogClosed = new PriceDialog.PriceDialogListener() {
          @Override
          public void onCancelled() {
            // Usun wpisane dane
            updateSummary(receipt, "", false);
            onCancel(null);
          }

          @Override
          public void onLookup(String fiscalMessage) {
            // Poinformuj użytkownika o nazwie produktu
            showProductNameByBarcode(fiscalMessage);
          }

          @Override
          public void onAccept(Amount value, String plu, String password) {
            if (!plu.isEmpty()) {
              boolean needUpdateSummary;
              try {
                // A failed scan clears the summary and shows the error. The summary is not updated
                // a second time.
                needUpdateSummary = handleScan(plu, true);
              } catch (Exception e) {
                // Usun wpisane dane
                updateSummary(receipt, "", true);
                showError(e);
                needUpdateSummary = false;
              }
              if (needUpdateSummary) {
                updateSummary(receipt, "", true);
              }
            }
            // Zamknij okienko
            onCancel(null);
          }
        };

        PriceDialog pd = new PriceDialog(getString(R.string.activity_sale_enterPlu), getString(R.string.activity_sale_enterPluDesc),
                0, false, "", true, false, dialogClosed);
        pd.a(e(), "");
      }
    }
  }

  private void enterQuantity() {

    // Pobierz wpisaną ilość
    String qty = new String(input);
    if (!qty.isEmpty()) {
      try {
        // Zmień ilość ostatniej pozycji paragonu
        Amount quantity = AmountFactory.parse(qty);
        receipt.setQuantity(quantity);
        // Pokaż efekty zmian
        display.showQuantity(receipt.getQuantity());
      } catch (NumberFormatException ex) {
        // Nieprawidłowa ilość
      } catch (ReceiptException ex) {
        showReceiptError(ex);
      }

      // Usun wpisane dane
      input = "";
      updateSummary(receipt, input, true);

    } else if (isSingleKeyPress()) {

      // Sprawdź czy mamy wagę
      if (TAppAndroPos.getInstance().isScaleEnabled() && hasScale()) {

        resetCounter();
        weighProduct();

      } else {

        PriceDialog.PriceDialogListener dialogClosed = new PriceDialog.PriceDialogListener() {

          @Override
          public void onCancelled() {
          }

          @Override
          public void onLookup(String fiscalMessage) {
          }

          @Override
          public void onAccept(Amount value, String password, String password2) {
            // A zero quantity from the dialog is ignored and leaves the item unchanged.
            if (!value.isZero()) {
              try {
                // Zmień ilość ostatniej pozycji paragonu
                receipt.setQuantity(value);
              } catch (ReceiptException ex) {
                showReceiptError(ex);
              }
              // Pokaż efekty zmian
              display.showQuantity(receipt.getQuantity());
              // Usun wpisane dane
              input = "";
              updateSummary(receipt, input, true);
            }
          }
        };

        Amount quantity = receipt.getQuantity();

        // The current quantity is shown with 3 decimal places, for example 1 becomes "1.000".
        new PriceDialog(getString(R.string.activity_sale_enterQuantity), "",
                3, false, quantity.format("0.000"), true, false,
                dialogClosed, this).a(e(), "");
      }
    }
  }

  private void enterPrice() {

    // Wymagaj autoryzacji
    final ConfirmationCallback callback = new ConfirmationCallback() {
      @Override
      public void onResult(boolean ok) {
        if (ok){
          // Pobierz wpisaną cenę
          String price = new String(input);
          if (!price.isEmpty()) {
            try {
              // Zmień cenę ostatniej pozycji paragonu
              Amount newPrice = AmountFactory.parse(price);
              // Whole numbers are read as grosze when prices are set to cents. For example, "1250"
              // becomes 12.50, while "12.50" is used as typed.
              if (price.contains(".") == false){
                if (TAppAndroPos.getInstance().isPriceInCents()){
                  // Cena wpisana w groszach
                  newPrice = newPrice.movePoint(-2);
                }
              }
              receipt.setPrice(newPrice);
              // Pokaż efekty zmian
              display.showPrice(receipt.getPrice());
            } catch (NumberFormatException ex) {
              // Nieprawidłowa cena
            } catch (ReceiptException ex) {
              showReceiptError(ex);
            }

            // Usun wpisane dane
            input = "";
            updateSummary(receipt, input, true);
          } else if (isSingleKeyPress()) {

            PriceDialog.PriceDialogListener dialogClosed = new PriceDialog.PriceDialogListener() {

              @Override
              public void onCancelled() {
              }

              @Override
              public void onLookup(String fiscalMessage) {
              }

              @Override
              public void onAccept(Amount value, String password, String password2) {
                try {
                  // Zmień cenę ostatniej pozycji paragonu
                  receipt.setPrice(value);
                } catch (ReceiptException ex) {
                  showReceiptError(ex);
                }
                // Pokaż efekty zmian
                display.showPrice(receipt.getPrice());
                // Usun wpisane dane
                input = "";
                updateSummary(receipt, input, true);
              }
            };

            Amount currentPrice = receipt.getPrice();

            // The dialog uses 2 decimal places and the same cents setting as typed input.
            new PriceDialog(getString(R.string.activity_sale_enterPrice), "", 2,
                    TAppAndroPos.getInstance().isPriceInCents(), currentPrice.format("0.00"), true, false, dialogClosed, ActivitySale.this).a(e(), "");
          }
        } else {

          // Nie wolno wprowadzać cen ręcznie
          TAppAndroPos.getInstance().getConfirmationManager().reportDenied(ConfirmationType.DiscountAndPriceModify, ActivitySale.this, null, ActivitySale.this);
        }
      }
    };
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(ConfirmationType.DiscountAndPriceModify, this, callback);
  }

  private void createDailyReport() {

    ConfirmationCallback ac = new ConfirmationCallback() {
      @Override
      public void onResult(final boolean confirmed) {

        // Only the first press of a repeated key acts. Later presses within the same press count
        // are ignored.
        if (isSingleKeyPress()) {
          if (confirmed) {
            // The report is run for this station's number. The action panel is refreshed
            // afterwards so it shows the new state.
            TAppAndroPos.getController().runDailyReport(TAppAndroPos.getInstance().getStation().getNumber());
            actionPanel.refresh();
          } else {

            // Nie wolno tworzyć raportu
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(ConfirmationType.DailyReportCreate, ActivitySale.this, null,  ActivitySale.this);
          }
        }
      }
    };

    // Audytuj funkcję utworzenia raportu
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(ConfirmationType.DailyReportCreate, this, ac);
  }

  private void createFiscalReport() {

    ConfirmationCallback ac = new ConfirmationCallback() {
      @Override
      public void onResult(final boolean confirmed) {

        if (isSingleKeyPress()) {
          if (confirmed) {
            (new FiscalReportDialog(ActivitySale.this))
								.a(e(), "TAG_FISCALREPORT");

          } else {

            // Nie wolno tworzyć raportu
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(ConfirmationType.DailyReportCreate, ActivitySale.this, null,  ActivitySale.this);
          }
        }
      }
    };

    // Audytuj funkcję utworzenia raportu
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(ConfirmationType.DailyReportCreate, this, ac);
  }

  private void createOtherReport() {

    ConfirmationCallback ac = new ConfirmationCallback() {
      @Override
      public void onResult(final boolean confirmed) {

        if (isSingleKeyPress()) {
          if (confirmed) {
            (new OtherReportDialog(ActivitySale.this))
								.a(e(), "TAG_FISCALREPORT");

          } else {

            // Nie wolno tworzyć raportu
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(ConfirmationType.OtherReportCreate, ActivitySale.this, null,  ActivitySale.this);
          }
        }
      }
    };

    // Audytuj funkcję utworzenia raportu
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(ConfirmationType.OtherReportCreate, this, ac);
  }

}
