package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import app.catalog.Currency2;
import app.catalog.Operator;
import app.catalog.PaymentForm;
import app.util.ResultFuture;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import app.ui.PrefsStore;
import app.db.DatabaseException;
import app.db.PosDatabase;
import datetime.DateUtils;
import datetime.Period;
import decimal.Decimal;
import app.tlv.DeviceDescriptor;
import app.tlv.DeviceManager;
import app.tlv.PaymentDevice;
import app.tlv.TransactionContext;
import app.dialogs3.DialogResultListener;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.terminal4.FrobDevice;
import receiptpayment.PaymentEntry;
import app.terminal.ElbeVikDriver;
import app.melteto.MeltetoDevice;
import fiscal.printer2.PrinterException;
import app.progress.ProgressListener;
import ui.progress.ProgressDialogReporter;
import app.receipt.CashReceipt;
import app.receipt.FiscalReport;
import app.receipt.OperatorShift;
import app.receipt.Receipt;
import fiscal.text.StringUtils;

import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment;
import pl.com.galnolix.android.andropos.activities.reports.CashierShiftDialog;
import pl.com.galnolix.android.andropos.main.FiscalReceiptPrinter;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

class SaleWorker {

  private final ErrorListener host;
  private PrefsNamespace dataExchange = null;
  private PrefsNamespace qualaTra = null;

  public interface ErrorListener {
    void onError(Throwable th);
  }

  SaleWorker(ErrorListener host) {
    this.host = host;
    this.dataExchange = AppContext.getApp().getNamespace("DataExchange");
    this.qualaTra = AppContext.getApp().getNamespace("QualaTra");
  }

  private boolean isEmptyReportAllowed() {
    return TAppAndroPos.getInstance().getPrefs()
            .readBooleanOr("Basic", "DailyReportAllowEmpty", false);
  }

  /**
   * <p>Jeżeli raport dobowy jest potrzebny, pyta użytkownika czy go wykonać.</p>
   *
   * @param activity - aktywność wyświetlająca pytanie
   * @return <code>true</code> gdy można przystąpić do sprzedaży, <code>false</code> gdy najpierw
   * zapytano o raport dobowy
   */
  private boolean checkNewDayReport(Activity activity) {

    // The confirm call blocks, so it runs on a helper thread. The method returns false at once,
    // whatever the answer, and the user has to start the sale again after the report.
    if (isDailyReportNeeded()) {

      // wywołać raport dzienny?
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          // dialog z pytaniem
          String title = activity.getString(R.string.activity_sale_fr_onStartTitle);
          String message = activity.getString(R.string.activity_sale_fr_onStartQuestionV2);
          String txtYes = activity.getString(R.string.app_yes);
          String txtNo = activity.getString(R.string.app_no);
          AlertService.DialogResult result = AppContext.getAlerts()
                  .showConfirm(activity, title, message, txtYes, txtNo, "", false);
          // decyzja
          if (result == AlertService.DialogResult.YES) {
            // w GUI thread
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                printDailyReportAsync();
              }
            });
          }
        }
      }, "verifyNewDayReportBeforeSale");
      thread.start();

      // Nie można jeszcze rozpocząć sprzedaż
      return false;

    } else {
      // Podjęto decyzję o  rozpoczęciu sprzedaży
      return true;
    }
  }

  /**
   * <p>Rejestruje wpłatę lub wypłatę w kasie.</p>
   *
   * @param amount   - kwota
   * @param isCashIn - <code>true</code> wpłata, <code>false</code> wypłata
   * @param title    - tytuł operacji
   * @param txType   - rodzaj transakcji kasowej
   * @throws Exception gdy brak domyślnej waluty lub formy płatności
   */
  void registerCashInOut(Decimal amount, boolean isCashIn,
                         String title, Receipt.TransactionType txType)
          throws Exception {

    // rejestrowanie wpłaty w bazie danych
    PosDatabase db = TAppAndroPos.getInstance().getDatabase2();

    // The fiscal device is flushed only when drawer control is on.
    if (TAppAndroPos.getInstance().isDrawerControlEnabled()) {
      // flush urządzenia fiskalnego
      TAppAndroPos.getInstance().getFiscalDevice().openDrawer();
    }
    // upewnij się że istnieje domyślna waluta i forma płatności
    Currency2 currency = db.getCurrencies(true, true, false).first();
    PaymentForm form = db.getPaymentForms(true, true, false).first();
    // Both the default currency and the payment form must exist before any number is used or
    // saved.
    if (currency == null || form == null) {
      // The host must be an Activity for this cast; the same holds for every other cast of host
      // below.
      throw new Exception(((Activity) host).getString(R.string.activity_sale_cashInOutNoDefaultForm));
    }
    // pobierz ogólny rodzaj dokumentu - wpłata/wypłata gotówki
    PosDatabase.DocumentType docType = isCashIn ?
            PosDatabase.DocumentType.dtCashIn : PosDatabase.DocumentType.dtCashOut;

    // pobierz identyfikatory kasy i operatora
    TAppAndroPos pos = TAppAndroPos.getInstance();
    int regId = pos.getPos().getId();
    int operatorId = pos.getSession().getOperatorId();
    int localTicketNum = 0;
    try {
      // If the operator's open shift cannot be read, the receipt is saved with shift 0 and the
      // flow goes on.
      localTicketNum = pos.getShiftManager().getOpenShiftId(operatorId);
    } catch (Exception ex) {
      // numer lokalny pozostaje 0
    }
    // pobierz numer wydruku
    TAppAndroPos.DocInfo docInfo = pos.describeDocument(docType, 0);

    // zarejestruj wpłatę
    CashReceipt rcpt =
            new CashReceipt(regId, operatorId, localTicketNum,
                    docInfo.counter, docInfo.docNo,
                    isCashIn, amount, currency, form, txType, title);
    // The receipt is recorded in the database before the numbering is saved. A numbering failure
    // is only logged, so the payment stays recorded.
    db.countByPayment(rcpt);
    CashReceipt[] list = {rcpt};

    // zapisz zaktualizowany numerator w bazie dokumentów
    try {
      db.updateNumbering(docType, 0, rcpt.getCode());
    } catch (DatabaseException ex) {
      AppContext.getLogger().log(Level.SEVERE, "Błąd przy zapisie numeracji dokumentów", ex);
    }

    // wydrukować pokwitowanie - domyślnie tylko jeden egzemplarz
    int copies = 1;

    // chyba że ustawiono wydruk podwójny
    boolean printDoubleKPKW = AppContext.getApp().getPrefs()
            .readBooleanOr("Basic", "PrintDoubleKPKW",
                    false);
    // PrintDoubleKPKW gives 2 printouts and otherwise 1. Each loop pass prints a fresh slip rather
    // than a copy of one.
    copies = printDoubleKPKW ? 2 : 1;

    for (int counter = 0; counter < copies; counter++) {
      TAppAndroPos.getInstance().getFiscalReceiptPrinter().printCashTransfer(amount, isCashIn, title, null);
    }

    // dopisać do listy w sesji
    if (isCashIn) {
      // Cash-in and cash-out receipts are added to the session lists under the current session id.
      TAppAndroPos.getSessionData().addCashIn(
              TAppAndroPos.getInstance().getSession().getSessionId(), list);
    } else if (!isCashIn) {
      TAppAndroPos.getSessionData().addCashOut(
              TAppAndroPos.getInstance().getSession().getSessionId(), list);
    }
  }

  /**
   * <p>Wykonuje raporty na terminalach płatniczych.</p>
   * @param listener interfejs reportera postępu - nie wolno go zwolnić w tej metodzie!
   * @throws DatabaseException w przypadku błędu na poziomie bazy danych
   */
  public void runTerminalReports(final ProgressListener listener) throws DatabaseException {

    TAppAndroPos.getInstance();
    PosDatabase db = TAppAndroPos.getInstance().getDatabase2();

    // kasować też numerator zamówień gastronomicznych
    listener.setStageDescription(AppContext.getContext().getString(R.string.activity_sale_fr_clearGastroOrderNo));
    // The kitchen order numbering is reset to 0 as part of the day close.
    db.updateNumbering(PosDatabase.DocumentType.dtKitchenOrder, 0, 0);

    // krótkie opóźnienie przed kolejną komendą
    StringUtils.delay(100);

    // wyczyścić frazę treningową
    TAppAndroPos.getInstance().setTrainPhrase(null);

    // raporty dobowe na terminalach
    listener.setStageDescription(AppContext.getContext().getString(R.string.activity_sale_fr_cardPaymentDayReport));

    // ... na POS-ach płatniczych
    DeviceManager dm = TAppAndroPos.getInstance().getPaymentServices();
    DeviceDescriptor[] list = dm.getDevices();
    // Each device is tried on its own. A failure to open one device or to close its day is
    // ignored, so the others are still processed.
    for (DeviceDescriptor descriptor : list) {
      PaymentDevice dev;

      try {
        dev = dm.openDevice(descriptor.getName());

        // Only these three driver types get a day-close command. Other devices are opened and
        // skipped.
        if (dev instanceof FrobDevice) {
          AppContext.getLogger().info(Level.INFO, "Wykonywanie raportu na terminalu...");
          ((FrobDevice) dev).sendEndOfDay();          
        }
        else if (dev instanceof ElbeVikDriver) {
          AppContext.getLogger().info(Level.INFO, "Wykonywanie raportu na terminalu...");
          ((ElbeVikDriver) dev).sendDayClose();
        }
        else if (dev instanceof MeltetoDevice) {
          AppContext.getLogger().info(Level.INFO, "Wykonywanie raportu na terminalu...");
          ((MeltetoDevice) dev).closeDay();
        }
      } catch (Exception ex) {
        // błąd ignorujemy
      }
    } // dla urządzeń
  }


  /**
   * <p>Uruchamia wykonywanie raportu dobowego w osobnym wątku.</p>
   */
  void printDailyReportAsync() {
    DelayedProgressDialog dialog = new DelayedProgressDialog((Activity) host);
    dialog.setTitle(((Activity) host).getString(R.string.activity_sale_fr_fiscalReportTitle));
    dialog.setIndeterminate(true);
    dialog.setCancelable(false);
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // The dialog is shown on the calling thread before the worker starts, so this method must be
    // called on the GUI thread. checkNewDayReport switches back to it for that reason.
    dialog.showDelayed((Activity) host);

    final ProgressListener listener = new ProgressDialogReporter(dialog, ((Activity) host));

    Thread r = new Thread(new Runnable() {
      public void run() {
        // The listener is released here after the report finishes, not inside printDailyReport, as
        // runTerminalReports requires.
        printDailyReport(listener, true);
        listener.release();
      }
    }, "PrintDailyReport");
    r.start();
  }

  /**
   * <p>Wykonuje raport dobowy. Wywoływane poza wątkiem GUI.</p>
   *
   * @param listener    - interfejs reportera postępu
   * @param interactive - czy pytać użytkownika
   */
  void printDailyReport(ProgressListener listener, boolean interactive) {

    boolean needsCashierLogoutWhenFinished = false;
    // czy na końcu zamknąć sprzedaż (broadcast i ewentualne wylogowanie)
    boolean finishSale = false;
    try {
      String msg = ((Activity) host).getString(R.string.activity_sale_fr_prg_verify);
      AppContext.getLogger().info(Level.INFO, msg);
      listener.setStageDescription(msg);
      AlertService.DialogResult result = AlertService.DialogResult.YES;

      // mamy tryb interaktywny?
      if (interactive) {
        // pobrać ustawienia
        PrefsStore ostc = TAppAndroPos.getInstance().getPrefs();
        boolean openShiftsCtrl = ostc.readBooleanOr("Basic", "DailyReportOpenShiftsCtrl", false);

        // otworzyć bazę danych
        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();

        // zapytać o wykonanie raportu
        FiscalReceiptPrinter rcptPrinter = TAppAndroPos.getInstance().getFiscalReceiptPrinter();
        int resId = openShiftsCtrl ? R.string.activity_sale_fr_wannaFiscalReport2 :
                R.string.activity_sale_fr_wannaFiscalReport;
        String msgText =
                ((Activity) host).getString(resId, rcptPrinter.getPrinterDate().format("yyyy-MM-dd HH:mm"));
        result = AppContext.getAlerts().askYesNoCancel(((Activity) host),
                ((Activity) host).getString(R.string.activity_sale_fr_fiscalReportTitle),
                msgText, false);
        AppContext.getLogger().info(Level.INFO, "Czy wykonać raport dobowy i czy podana data jest prawidłowa? Odp.: " + result);
        if (result == AlertService.DialogResult.NO) {
          // An early return still runs the finally block; finishSale is false there, so a
          // DialogResultListener host gets onResult only.
          return;
        }

        // sprawdzić czy są zawieszone nie zakończone dokumenty,
        boolean frozenNotEnded = db.listReceiptIds(
                CommonFilter.ofActive(true, false),
                DocumentFilter.ofTypes(PosDatabase.DocumentType.dtFrozenReceipt)
        ).size() > 0;
        boolean frozenNotEndedCtrl = ostc.readBooleanOr("Basic", "DailyReportFrozenRcptCtrl",
                false);
        // The extra question is asked only when all three hold: the user said YES, the control is
        // on, and at least one active frozen receipt exists.
        if (result == AlertService.DialogResult.YES && frozenNotEndedCtrl && frozenNotEnded) {
          // kontrola niezakończonych dokumentów wskazuje na potrzebę potwierdzenia
          // naciśnięcia YES
          result = AppContext.getAlerts().askQuestion((Activity) host,
                  R.string.activity_sale_fr_fiscalReportTitle,
                  R.string.activity_sale_fr_frozenRcptControl, false);
        }
        // This line is logged even when no frozen receipt check was made.
        AppContext.getLogger().info(Level.INFO, "Na parkingu są niezakończone paragony. Czy mimo to wykonać raport dobowy? Odp.: " + result);
        if (result == AlertService.DialogResult.NO) {
          return;
        }

        // kontrola otwarych zmian i ewentualne ich zamknięcie
        if (result == AlertService.DialogResult.YES && openShiftsCtrl) {
          // pobrać listę wszystkich otwartych zmian
          List<OperatorShift> shifts = db.listAll();
          AppContext.getLogger().info(Level.INFO, String.format("Kontrola otwartych zmian. Istnieje %d otwartych zmian", shifts.size()));

          // jak wykonywac dalsze czynnosci związane z zamknieciem zmiana
          if (host instanceof ActivitySale) {

            // jedna otwarta zmiana?
            if (shifts.size() == 1) {
              // zamknij zmiane
              ActivitySale as = (ActivitySale) host;
              // The host is told the result before the shift-close dialog is started.
              as.resetCounter();
              AppContext.getLogger().info(Level.INFO, "Zamykam otwartą zmianę");
              ResultFuture future = new ResultFuture();
              as.showReport(CashierShiftDialog.CashierShiftMode.ShiftClose, future, false);
              // Blocks this worker thread until the shift dialog reports; this is why
              // printDailyReport must not run on the GUI thread, which has to stay free to show
              // and close that dialog.
              boolean ok = future.awaitResult();
              AppContext.getLogger().info(Level.INFO, "Czy powiodło się zamknięcie zmiany: " + ok);
              if (ok) {
                // udało się zamknąć zmianę, więc wykonaj raport
                needsCashierLogoutWhenFinished = true;
              } else {
                AppContext.getLogger().info(Level.INFO, "Wstrzymuję wykonanie raportu dobowego");
                // nie udalo się zamknąć zmiany, więc wstrzymaj wykonanie raportu
                result = AlertService.DialogResult.NO;
              }
            } else if (shifts.size() > 1) {
              // More than one open shift stops the report with an error rather than closing the
              // shifts one by one.
              throw new Exception(((Activity) host).getString(R.string.activity_sale_fr_openShiftsControl2));
            }

          } else if ((host instanceof ActivityMenuMaintenance) || (host instanceof ActivityLoginSel)) {

            // raport dobowy wywołano w górnym menu?
            if (shifts.size() > 0) {
              AppContext.getLogger().info(Level.INFO, "Nie można wykonać raportu ponieważ istnieje niezamknięta zmiana kasjera");
              throw new Exception(((Activity) host).getString(R.string.activity_sale_fr_openShiftsControl));
            }

          } else {
            // Only the sale, maintenance and login screens are handled here; any other host fails
            // the report.
            throw new Exception("Błąd programisty - raport dobowy wywołano z nieznanej aktywności.");
          }

        } // sprawdzanie otwartych zmian

      } // tryb interaktywny

      AppContext.getLogger().info(Level.INFO, "Czy spełnione warunki by wykonać raport dobowy: " + result);
      // With a non-interactive call result stays YES, so all the questions and shift controls are
      // skipped.
      if (result == AlertService.DialogResult.NO) {
        // raport nie zostanie wykonany
      } else if (result == AlertService.DialogResult.YES) {
        // pobrać aktulałne totalizery z urządzenia
        AppContext.getLogger().info(Level.INFO, "Odczyt totalizerów z drukarki fiskalnej");
        listener.setStageDescription(((Activity) host).getString(R.string.activity_sale_fr_prg_readingTotalizers));
        FiscalReceiptPrinter rcptPrinter = TAppAndroPos.getInstance().getFiscalReceiptPrinter();
        FiscalReport report = rcptPrinter.buildShiftSummary();

        // sprawdzić czy totalizery w drukarce fiskalnej są zerowe
        if (report.getReceiptsTotal().isZero() &&
                report.getInvoicesTotal().isZero() &&
                !isEmptyReportAllowed()) {

          // jeśli tak, to nie ma co drukować
          AppContext.getLogger().info(Level.INFO, "Totalizery w drukarce są zerowe. Nie było sprzedaży. Pomijam wykonanie raportu dobowego");
          AppContext.getAlerts().showMessage((Activity) host, R.string.activity_sale_fr_emptyFiscalReport1, R.string.activity_sale_fr_emptyFiscalReport2);

        } else {
          // w przeciwnym wypadku drukować i zapisać raport do bazy

          // wykonać raport dobowy
          AppContext.getLogger().info(Level.INFO, "Wykonywanie raportu dobowego...");
          listener.setStageDescription(((Activity) host).getString(R.string.activity_sale_fr_prg_printing));
          // A printer error is logged and reported, and then the user is asked whether the report
          // printed anyway. Saving goes on unless the answer is NO. In non-interactive mode it
          // always goes on.
          try {
            Operator op = TAppAndroPos.getInstance().getOperator();
            String idtxt = String.valueOf(TAppAndroPos.getInstance().getPos().getNumber());
            AppContext.getLogger().info(Level.INFO, "Wydruk raportu dobowego...");
            rcptPrinter.printOperatorInfo(new FiscalReceiptPrinter.OperatorInfo(op), idtxt);
            // The closing flag is set only when the print call returned without a
            // PrinterException.
            if (host instanceof ActivitySale) {
              ((ActivitySale) host).closing = true;
            }
          } catch (PrinterException ex) {
            AppContext.getLogger().log(Level.INFO, "Błąd podczas wykonywania raportu dobowego", ex);
            host.onError(ex);
            AlertService.DialogResult isOk = AlertService.DialogResult.YES;
            if (interactive) {
              isOk = AppContext.getAlerts().askQuestion((Activity) host, R.string.alertUi_question, R.string.activity_sale_fr_fiscalReportIsOk, false);
              AppContext.getLogger().info(Level.INFO, "Czy drukarka prawidłowo wykonała raport? Odp.: " + isOk);
            }
            if (isOk == AlertService.DialogResult.NO) {
              throw new Exception(((Activity) host).getString(R.string.activity_sale_fr_error), ex);
            }
            // w przeciwnym razie kontynuować zapis raportu
          }

          // zapisać raport w bazie
          listener.setStageDescription(((Activity) host).getString(R.string.activity_sale_fr_prg_saving));
          PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
          AppContext.getLogger().info(Level.INFO, String.format("Zapis raportu nr %d do bazy", report.getFiscalReportNumber()));
          // The report is saved after the printout is confirmed, so the report number stored next
          // matches what the printer produced.
          db.countByTerminal(report);

          // zapamiętać numer ostatniego raportu dobowego
          db.writeTriple("-", "FiscalReportLastNum",
                  String.valueOf(report.getFiscalReportNumber()));

          // jeżeli zalogowano do chmury, odczytać ustawienie kopii po raporcie
          boolean qualaTra = this.qualaTra.readBooleanOr("LoggedIn", false);
          if (qualaTra) {
            // The value read here is not used.
            dataExchange.readBooleanOr("BackupAfterDailyReport", false);
          }

          // wykonać raporty na terminalach płatniczych
          runTerminalReports(listener);
          // Set only after saving and the terminal reports succeed, so the finish broadcast and
          // logout run only on the success path or the cancel path below.
          finishSale = true;
        } // jesli jest cos do raportu
      } else {
        // Reached when the answer is neither NO nor YES, for example cancel from askYesNoCancel;
        // the sale is still finished although no report was printed.
        finishSale = true;
      }
    } catch (Throwable th) {
      // gdy obsługa błędu zawiedzie, sprzątanie jak po wykonanym raporcie
      finishSale = true;
      // wystąpił błąd
      AppContext.getLogger().log(Level.SEVERE, "Błąd podczas wykonywania raportu dobowego", th);
      host.onError(th);
      // The previous line's assignment is overwritten here, so an error always ends with
      // finishSale false: no finish broadcast and no operator logout, only onResult for a
      // DialogResultListener host.
      finishSale = false;

    } finally {
      // needsCashierLogoutWhenFinished takes effect only here, so a closed shift leads to a logout
      // only when the report path completed.
      if (finishSale) {
        if (host instanceof ActivitySale) {
          Intent finishIntent = new Intent("finishActivitySale");
          ((ActivitySale) host).sendBroadcast(finishIntent);
        }
        if (needsCashierLogoutWhenFinished) {
          AppContext.getLogger().info(Level.FINER, "logoutOperator() by ActivitySaleWorker.printDailyReport()");
          TAppAndroPos.getInstance().logoutOperator2();
        } else if (host instanceof DialogResultListener) {
          ((DialogResultListener) host).onResult();
        }
      } else if (host instanceof DialogResultListener) {
        ((DialogResultListener) host).onResult();
      }
    }
  }

  /**
   * <p>Wyświetla okno płatności kartą.</p>
   */
  void showCardPayment(Decimal payment, Decimal totalPayments, PaymentEntry paymentEntry,
                       TDialogMem_CardPayment.PaymentCallback callback, String cardTerminalTag,
                       Decimal cashback, Decimal cashbackFee, Decimal tip) {
    // The dialog is built on the calling thread, and only show runs on the GUI thread. The host
    // must be a FragmentActivity for its fragment manager.
    final TDialogMem_CardPayment dialog = new TDialogMem_CardPayment(((Activity) host), TransactionContext.OperationType.CPD_Sale, payment, totalPayments, paymentEntry, callback, false, cardTerminalTag,
            cashback, cashbackFee, tip);
    ((Activity) host)
            .runOnUiThread(new Runnable() {

              public void run() {
                dialog.show(((FragmentActivity) host).getSupportFragmentManager(), "TAG_CARDPAYMENT");

              }
            });
  }

  boolean isDailyReportNeeded() {
    PosDatabase db2 = AppContext.getApp().getDatabase2();

    try {
      // sprawdza czy dzisiaj wystawiono aktywne paragony lub faktury
      boolean someDocumentsFound = db2.listReceiptIds(
              DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt, PosDatabase.DocumentType.dtInvoice),
              CommonFilter.ofActive(true, false),
              CommonFilter.ofOperationPeriod(
                      DateUtils.createPeriodOfType(Period.PeriodType.TODAY))).size() > 0;

      // The report is required only when today has no active receipt or invoice and the database
      // is not open. A database error counts as not required.
      if (!someDocumentsFound && !db2.isOpen()) {
        // nie wykonano jeszcze sprzedaży i należy wykonać raport dobowy
        return true;
      }
    } catch (DatabaseException ex) {
      // błąd ignorowany
    }

    return false;
  }

  boolean canStartSale() {
    if (TAppAndroPos.getInstance().getPrefs().readBooleanOr(
            "Basic", "DailyReportNotAllowNR", false)) {
      // With DailyReportNotAllowNR on, the sale is blocked while isDailyReportNeeded holds.
      // Otherwise the sale always starts.
      return checkNewDayReport(((Activity) host));
    }
    return true;
  }

}
