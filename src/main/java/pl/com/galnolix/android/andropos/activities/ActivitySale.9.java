package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SlidingDrawer;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import lombok.SneakyThrows;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ItemListDialog;
import pl.com.galnolix.android.andropos.activities.reports.CouponDialog;
import pl.com.galnolix.android.andropos.activities.reports.FiscalReportDialog;
import pl.com.galnolix.android.andropos.activities.reports.OnlineReportDialog;
import pl.com.galnolix.android.andropos.activities.reports.ReceiptPreviewDialog;
import pl.com.galnolix.android.andropos.buttons.ButtonAction;
import pl.com.galnolix.android.andropos.buttons.ButtonConfig;
import pl.com.galnolix.android.andropos.buttons.ButtonId;
import pl.com.galnolix.android.andropos.buttons.ButtonLayout;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ReceiptSnapshot;
import pl.com.galnolix.android.andropos.noui.SaleException;
import pl.com.galnolix.android.andropos.noui.SaleReceipt;
import pl.com.galnolix.android.application.BaseApplication;
import pl.com.galnolix.android.commonui.menu.MenuAdapter;
import pl.com.galnolix.android.commonui.menu.MenuDialog;
import pl.com.galnolix.android.commonui.menu.MenuEntry;
import pl.com.galnolix.android.data.DataException;
import pl.com.galnolix.android.data.DataStore;
import pl.com.galnolix.android.data.model.Product;
import pl.com.galnolix.android.licence.Feature;
import pl.com.galnolix.android.licence.Licence;
import pl.com.galnolix.fiscal.FiscalConfig;
import pl.com.galnolix.logging.AppLogger;
import pl.com.galnolix.loyalty.service.api.model.Coupons;
import pl.com.galnolix.math.decimal.Decimal;
import pl.com.galnolix.math.decimal.Decimals;
import pl.com.galnolix.android.andropos.activities.ProgressReporter;
import pl.com.galnolix.tasks.ValueTask;
import pl.com.galnolix.util.core.Utils;

public class ActivitySale extends BaseActivity
        implements DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SaleKeyboard.Listener, ItemListDialog.Listener, OperationDialog.Listener, QuantityDialog.Listener,
        pl.com.galnolix.android.andropos.commonui.ErrorReporter, pl.com.galnolix.android.andropos.commonui.ActivityHost, pl.com.galnolix.input.KeyInputListener, pl.com.galnolix.scales.ScaleListener, pl.com.galnolix.tasks.TaskHost {

    public final static Decimal MAX_AMOUNT = Decimals.of(99999);

    // TYPES

    public static class ButtonsFragment extends Fragment
    {
        private View fragment =null;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The inflated view is cached and reused each time the view is recreated. A View can
            // have only one parent, so it is detached from the old container before it is
            // returned.
            if (fragment == null) {
                fragment = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);
            }

            //  If we are using this same fragment, detach it from its parent
            if ( (fragment.getParent() != null) && (fragment.getParent() instanceof ViewGroup) )  {
                ((ViewGroup) fragment.getParent()).removeView(fragment);
            }


            return fragment;
        }

    }

    // STRUKTURY WEWNĘTRZNE

    public enum PanelType {
        tp_Keyboard,
        tp_Items,
        tp_ItemsFavourites,
        tp_SysButtons
    }

    private enum KeyboardType {
        ds_VirtualKeyboard,
        ds_K17Keyboard,
        ds_ExternalKeyboard
    }

    //  Źródło udostępniające tablicę kuponów
    private class ItemArrayHolder implements Coupons.Source {
        // ATRYBUTY

        private Coupons.Coupon[] items = new Coupons.Coupon[0];

        // FUNKCJE TWORZĄCE

        ItemArrayHolder(List<Coupons.Coupon> items) {
            // Copies the list into an array once, so coupons added to the list later are not seen
            // by the promotions source.
            this.items = items.toArray(new Coupons.Coupon[items.size()]);
        }

        // FUNKCJE PUBLICZNE

        @Override
        public Coupons.Coupon[] getItems() {
            return items;
        }
    }

    //  Obiekt odpowiedzialny za aktualizowanie informacji w statusbarze
    private class StatusPoller implements Runnable {
        // ATRYBUTY

        private boolean lastState = false;
        /**
         * Volatile because it is set from another thread and read by the polling loop on its own
         * thread.
         */
        private volatile boolean stopRequested = false;

        // FUNKCJE PUBLICZNE

        @Override
        public void run() {
            // Every cycle polls once even if a stop is already requested, because the stop check
            // is only at the bottom of the loop.
            do {
                long startTimeMs = System.currentTimeMillis();

                //  Oczekiwanie na gotowość, najwyżej 2 sekundy
                while (!isDeviceReady() && System.currentTimeMillis() - startTimeMs < 2000L) {
                    Utils.sleep(100);
                }

                boolean currentState = isStatusActive();

                //  Odświeżenie statusbara tylko przy zmianie stanu
                boolean previousState = lastState;
                // The indicator is pushed to the UI only when the polled state flips, so an
                // unchanged state costs no UI-thread work on each 30-second cycle.
                if (currentState != previousState)  {
                    // Since the states differ, negating the previous one gives the current state;
                    // lastState is written here on the poller thread and read later inside the
                    // posted Runnable.
                    lastState = !previousState;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This reads lastState when the UI thread runs the Runnable rather
                            // than capturing it now, so a later flip that lands before then is
                            // what gets shown.
                            statusBar.setIndicator(StatusPoller.this.lastState);
                        }
                    });
                }

                //  Odczekanie 30 sekund z możliwością przerwania
                for (int i=0; i<300; i++) {
                    Utils.sleep(100);
                    if (stopRequested) break;
                }
            } while (!stopRequested);

        }
    }


    //  Obiekt realizujący zadanie w tle i przechowujący jego wynik
    class BackgroundTask implements Runnable {

        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Decimal result = null;
        private volatile ValueTask task;

        BackgroundTask(ValueTask task)    {
            this.task = task;
        }

        public synchronized boolean isFinished() { return finished; }
        public synchronized boolean isSucceeded() { return succeeded; }
        public synchronized Exception getError() { return error; }
        public synchronized Decimal getResult() { return result; }

        @Override
        public void run() {
            try {
                result = task.execute();
                succeeded = true;
            }
            catch (Exception e) {
                error = e;
                succeeded = false;
            }
            // Set last, after result or error, so a reader that sees finished as true also sees
            // the final outcome, since the fields are volatile.
            finished = true;
        }
    }

    private class ReceiptPrintTask implements Runnable {

        private final Activity activity;
        private final ProgressReporter progress;
        private final SaleReceipt receipt;

        private ReceiptPrintTask(Activity activity, ProgressReporter progress, SaleReceipt receipt) {
            this.activity = activity;
            this.progress = progress;
            this.receipt = receipt;
        }

        @Override
        public void run() {
            // Focus is restored on both success and failure, so the sale screen still takes keys
            // after printing.
            try {
                completeReceipt(activity, receipt, progress, true);
                restoreFocus();
            } catch (Throwable e) {
                restoreFocus();
                try {
                    // When completion fails, the document type is reset to a receipt so the sale
                    // can be finished again; a failure of this reset is ignored so that it cannot
                    // hide the first error.
                    receipt.setDocumentType(DataStore.DocumentType.dtReceipt);
                } catch (Exception e2) {
                }
                showError(e);
                // The progress reporter is finished only on the error path; on success,
                // completeReceipt is handed the reporter to manage.
                progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
                progress.finish();
            }
        }
    }

    private ReceiptAdapter itemAdapter;

    // ATRYBUTY

    private DataStore auditLog;
    private SaleReceipt receipt;

    private String input = "";
    private View leftPanel = null;
    private View bottomPanel = null;
    private View[] bottomPanels = null;
    private ViewPager pager = null;
    private SalePagerAdapter pagerAdapter = null;
    private TAppAndroPos.ColorTheme colorTheme = TAppAndroPos.ColorTheme.Dark;
    private boolean isDirty = false;
    private boolean autoConfirm = true;
    private BroadcastReceiver broadcastReceiver = null;
    private int counter = 0;
    private volatile boolean scaleBusy = false;

    //  Poller do odświeżania statusu
    private StatusPoller statusPoller = null;

    // FUNKCJE PRYWATNE


    private boolean isProductCode(String code)   {
        boolean r = false;
        try {
            // Any lookup failure is logged and counted as "not a product code" rather than passed
            // on to the caller.
            Product product = auditLog.getProducts(true, true, false).findByCode(code);
            if (product != null && product.isValid()) {
                r = true;
            }
            return r;
        }  catch (Exception e)  {
            TAppAndroPos.getLogger().log(Level.SEVERE, e.getMessage(), e);
            return false;
        }
    }

    //  Weryfikacja poprawności sumy kontrolnej kodu EAN
    @SneakyThrows
    private void checkEanChecksum(String code)  {
        if (TAppAndroPos.getConfig().isEanValidationEnabled())   {
            if (code.length() == 13) {
                //  EAN-13
                String validCode = Utils.withEan13Checksum(code);
                if (validCode.equals(code) == false) {
                    char validDigitCheckSum = validCode.charAt(12);
                    throw new SaleException(String.format(
                            getString(R.string.activity_sale_badEANChecksum), code, validDigitCheckSum));
                }
            } else if (code.length() == 8) {
                //  EAN-8
                String validCode = Utils.withEan8Checksum(code);
                if (validCode.equals(code) == false) {
                    char validDigitCheckSum = validCode.charAt(7);
                    throw new SaleException(String.format(
                            getString(R.string.activity_sale_badEANChecksum), code, validDigitCheckSum ));
                }
            }
        }
    }

    //  Rejestruje skróty płatności
    private void bindPaymentShortcuts()    {
        ButtonLayout layout = TAppAndroPos.getConfig().getButtonLayout();
        for (ButtonId ix : ButtonId.values())  {
            //  Pominięcie pozycji pustej
            if (ix == ButtonId.btn_sale_Null)  continue;

            //  Odczytanie definicji konfiguracji klawisza
            ButtonConfig buttonSetup = layout.get(ix);
            //  Sprawdzenie czy operacja jest skrótem płatności
            if (buttonSetup.getAction() != ButtonAction.actn_ShortcutPayment)  continue;

            //  Odczytanie widoku przycisku
            Button btActivate = null;
            int pageNumber = ix.getPage();
            // The button is looked up first on its own page when that page index is within
            // bottomPanels, then in the main view, then in the left panel, and last in the bottom
            // panel; buttons found nowhere are skipped.
            if ((0<=pageNumber) && (pageNumber<bottomPanels.length))  {
                //  Odczytanie kontrolki z kontenera panelu
                btActivate = (Button) bottomPanels[pageNumber].findViewById(ix.getViewId());
            }
            //  Odczytanie kontrolki z kontenera głównego ekranu
            if (btActivate == null) btActivate = (Button) findViewById(ix.getViewId());

            //  Poszukanie kontrolki z kontenera innych paneli
            if (btActivate == null) {
                btActivate = (Button) leftPanel.findViewById(ix.getViewId());
                if (btActivate == null)
                    btActivate = (Button) bottomPanel.findViewById(ix.getViewId());
            }

            if (btActivate == null)  continue;
            applyButtonStyle(buttonSetup, btActivate);
        }
    }


    private void printLastReceipt() {
        try {
            ReceiptPreviewDialog dialog = new ReceiptPreviewDialog(this);

            DataStore auditLog = BaseApplication.getInstance().getDataStore();

            //  Odczytanie id ostatniego paragonu
            int lastReceiptId = auditLog.getLastDocumentId(DataStore.DocumentType.dtReceipt);

            //  Jeśli paragon został znaleziony
            if (lastReceiptId > 0) {
                // The -1 is passed to getDocument exactly as given.
                dialog.setDocument(auditLog.getDocument(lastReceiptId, -1));
                dialog.show(getSupportFragmentManager(), "TAG_DIALOGRECEIPT");
            } else {
                BaseApplication.getAlerts().showInfo(this, R.string.activity_sale_lastReceiptNotFound);
            }
        } catch (DataException e) {
                restoreFocus();
                BaseApplication.getAlerts().showError(
                        this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
        }
    }

    private void showCouponDialog() {
        try {
            CouponDialog dialog = new CouponDialog();

            //  Przygotowanie parametrów dialogu
            dialog.init(this, (SaleReceipt) getCurrentReceipt());

            //  Uruchomienie dialogu
            dialog.show(getSupportFragmentManager(), "TAG_DIALOGCOUPON");
        } catch (Exception e) {
            restoreFocus();
            BaseApplication.getAlerts().showError(
                    this,
                    getString(R.string.alertUi_error),
                    e.getMessage(),
                    e);
        }
    }

    private void showReports() {
        FiscalConfig conf = TAppAndroPos.getConfig().getFiscalConfig();

        if (conf.getMode() == FiscalConfig.Mode.BASIC) {
            FiscalReportDialog r = new FiscalReportDialog(this, FiscalReportDialog.Range.LAST);
            r.show(getSupportFragmentManager(), "");
        }   else if (conf.getMode() == FiscalConfig.Mode.ONLINE)  {
            OnlineReportDialog r = new OnlineReportDialog(this);
            r.show(getSupportFragmentManager(), "");
        }
    }

    //  Odpytanie karty klienta
    private void showCustomerCard() {

        // With no typed input, a dialog asks for the card number; otherwise the typed input is
        // used directly, and the input is cleared and the view refreshed even if applying the card
        // throws.
        if (input.isEmpty()) {

            InputDialog.Listener listener = new InputDialog.Listener() {
                @Override
                public void onDismiss(String tag) {
                }

                @Override
                public void onCancel() {
                    input = "";
                }

                @Override
                public void onConfirm(Decimal time, final String assistantId, String assistantName) {
                    try {
                        applyCustomerCard(assistantId, true);
                    } catch (Exception e) {
                        //  Obsługiwany jest tylko wyjątek sprzedaży, pozostałe są przekazywane dalej
                        if (!(e instanceof SaleException)) throw e;
                        showError(e);
                    }
                }
            };

            //  Wyświetlenie dialogu do wprowadzenia numeru karty klienta
            InputDialog confirmDialog = new InputDialog(
                    getString(R.string.activity_sale_dlgTitle_CustomerCard),
                    "",
                    0,
                    false, "", true,
                    false, listener,
                    this);


            confirmDialog.show(getSupportFragmentManager(), "");

        } else {
            try {
                applyCustomerCard(input, true);
            } finally {
                input = "";
                refreshReceiptView(receipt);
            }
        }

    }

    private void showItemList()   {
        // Guards against opening a second list dialog on a repeated or bouncing key press.
        if (isSingleKeyPress()) {
            //  Otwarcie listy artykułów paragonu
            ItemListDialog dialog = new ItemListDialog(receipt.getDocument().getItems(), this);
            dialog.show(getSupportFragmentManager(), "");
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void handleKey(int keyCode, KeyEvent event) {
        resetIdleTimer();

        //  Przy odczycie wagi blokowane są wszystkie klawisze
        if (scaleBusy)  {
            BaseApplication.getLogger().logMessage(Level.INFO, "Klawisz odrzucony z powodu blokady przy odczycie wagi");
            return;
        }

        //  Obsługa sytuacji gdy użytkownik kilka razy naciśnie Esc
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // The seventh Esc in a row shows a warning and consumes that key press; any other key
            // resets the count to zero.
            ++counter;
            if (counter == 7)   {
                counter = 0;
                BaseApplication.getAlerts().showMessage(this,
                        R.string.activity_sale_dontPlayWithEscButtonTitle,
                        R.string.activity_sale_dontPlayWithEscButtonMessage );
                return;
            }
        }
        else {
            //  Gdy naciśnięty będzie inny klawisz niż Esc, to zerujemy licznik Esc-ów
            counter = 0;
        }

        //  Klawisze zatwierdzające wyłączają włączony tryb
        switch (keyCode)    {
            case KeyEvent.KEYCODE_CLEAR :
            case KeyEvent.KEYCODE_SPACE :
            case KeyEvent.KEYCODE_ENTER :
            case KeyEvent.KEYCODE_ESCAPE :
            case KeyEvent.KEYCODE_PAGE_UP :
            case KeyEvent.KEYCODE_PAGE_DOWN :
                if (isDirty )   {
                    toggleMode();
                }
        }

        switch (keyCode) {

            case KeyEvent.KEYCODE_CLEAR:
                handleKeyAction(ButtonId.btn_sale_A3, ButtonAction.actn_Quantity, "");
                break;
            case KeyEvent.KEYCODE_ENTER:
                // Enter acts as PLU, like PageDown, only when the config says so; otherwise it
                // falls through to nothing.
                if (!TAppAndroPos.getConfig().isEnterAsPlu())
                    break;
                //  Dalej jak PageDown
            case KeyEvent.KEYCODE_PAGE_DOWN:
                handleKeyAction(ButtonId.btn_sale_A5, ButtonAction.actn_Plu, "");
                break;
            case KeyEvent.KEYCODE_SPACE:
                handleKeyAction(ButtonId.btn_sale_A6, ButtonAction.actn_Total, "");
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                handleKeyAction(ButtonId.btn_sale_A4, ButtonAction.actn_Price, "");
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_COMMA:
            case KeyEvent.KEYCODE_ESCAPE:
                handleKeyPress(keyCode, KeyboardType.ds_K17Keyboard);
                //  Aktualizacja nazwy artykułu
                showProductNameByBarcode(input);
                break;

            case KeyEvent.KEYCODE_MENU: {
                ButtonConfig keyConfig = TAppAndroPos.getConfig().getButtonLayout().get(ButtonId.btn_sale_A8);
                handleKeyAction(ButtonId.btn_sale_A8, keyConfig.getAction(), keyConfig.getParameter());
            }
            break;

            case KeyEvent.KEYCODE_FUNCTION: {
                toggleMode();
            }
            break;

            case KeyEvent.KEYCODE_F1: {
                //  Obsługa menu bocznego
                SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.lt_slidingDrawer1);
                if (drawer != null) {
                    // Switches to page 3 of the pager before opening the side drawer; when the
                    // drawer is already open, only the page changes.
                    pager.setCurrentItem(3, true);
                    if (drawer.isOpened() == false)    {
                        drawer.animateOpen();
                        break;
                    }
                }
            }
            break;
        }
    }

    @Override
    public void showError(Throwable e) {
        AppLogger logger = BaseApplication.getLogger();
        if (e instanceof SaleException) {
            try {
                SaleException ee = (SaleException) e;

                //  Komenda po wciśnięciu klawisza OK
                DialogInterface.OnClickListener onClick =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restoreFocus();
                            }
                        };

                if (ee.isInformation()) {
                    //  Krótki komunikat informacyjny
                    TAppAndroPos.getAlerts().showNotice(this,
                            getString(R.string.alertUi_info),
                            e.getMessage(),
                            this);
                } else {
                    TAppAndroPos.getAlerts().showWarning(this,
                            getString(R.string.alertUi_warning),
                            e.getMessage(),
                            this,
                            onClick);
                }
            } catch (Throwable e2) {
                TAppAndroPos.getFallbackAlerts().showWarning(this,
                        getString(R.string.alertUi_warning),
                        e.getMessage(),
                        this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restoreFocus();
                            }
                        });
            }
        }
        else if (e instanceof Exception) {
            try {
                logger.log(Level.SEVERE, e.getMessage(), e);
                TAppAndroPos.getAlerts().showError(this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
            } catch (Throwable e2) {
                TAppAndroPos.getFallbackAlerts().showError(this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
            }
        }
        else if (e instanceof NullPointerException)   {
            try {
                logger.log(Level.SEVERE, e.getMessage(), e);
                TAppAndroPos.getAlerts().showAlert(this,
                        getString(R.string.alertUi_error),
                        "NullPointerException");
            } catch (Throwable e2) {
                TAppAndroPos.getFallbackAlerts().showAlert(this,
                        getString(R.string.alertUi_error),
                        "NullPointerException");
            }
        }
        else   {
            try {
                logger.log(Level.SEVERE, e.getMessage(), e);
                TAppAndroPos.getAlerts().showError(this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
            } catch (Throwable e2) {
                TAppAndroPos.getFallbackAlerts().showError(this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
            }
        }
        // Focus is restored after every kind of error. The fallback alerts are used only when
        // showing the main alert itself throws.
        restoreFocus();
    }

    public void assignCoupons(List<Coupons.Coupon> coupons) throws Exception {
        // The snapshot is taken before the coupons change, so the promotions can be recalculated
        // against the state of the receipt before the change.
        ReceiptSnapshot tmpReceipt = new ReceiptSnapshot(receipt);

        try {
            receipt.getPromotions().setCouponSource(new ItemArrayHolder(coupons));
            receipt.setCoupons(coupons);
        } catch (Exception e) {
            BaseApplication.getAlerts().showAlert(
                    getActivity(),
                    "Błąd przypisywania kuponów do paragonu",
                    e.getMessage());
            // After the alert the exception is thrown again, so the caller still sees the failure
            // and the promotions are not recalculated.
            throw e;
        }
        receipt.getPromotions().recalculate(tmpReceipt);

        refreshReceiptView(receipt);
        itemAdapter.notifyDataSetChanged();
    }

    // FUNKCJE PUBLICZNE


    public void showButtonActionMenu(ButtonId buttonId, ButtonAction action, String value) {

        // Editing the on-screen buttons is not possible at all when the licence makes this feature
        // unavailable.
        if (TAppAndroPos.getConfig().getLicence().getAvailability(Feature.ButtonsOnScreenConfig) == Licence.Availability.UNAVAILABLE)  return;

        if (isSingleKeyPress()) {
            //  Pobieranie odpowiedniej ikony dla pozycji menu
            TypedArray array = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.icon_assign_action, R.attr.icon_palette});
            MenuEntry[] menuItems = new MenuEntry[]{
                    new MenuEntry(array.getResourceId(0, 0), R.string.dlg_pick_function),
                    new MenuEntry(array.getResourceId(1, 1), R.string.dlg_pick_color)};
            MenuDialog dlog = new MenuDialog(
                    getString(R.string.dlg_pick_action_title), false, new MenuAdapter(this, menuItems),
                    new MenuDialog.Listener() {
                        @Override
                        public void onDismiss(String tag) {
                            restoreFocus();
                        }

                        @Override
                        public boolean onItemSelected(String tag, AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case 0: {
                                    //  Przypisanie funkcji do przycisku
                                    try {
                                        assignButtonFunction(buttonId);
                                    } catch (Throwable e) {
                                        showError(e);
                                        restoreFocus();
                                    }
                                }
                                return true;

                                case 1: {
                                    try {
                                        ColorPickerDialog compareColorPicker = new ColorPickerDialog(null, TAppAndroPos.getConfig().getButtonColors(), new ColorPickerDialog.Listener() {
                                            @Override
                                            public void onValue(int color) {
                                                // The configuration is read again at the time of
                                                // selection, so the colour is applied to the current
                                                // settings of the button; it is then stored, the
                                                // button is restyled, and all buttons are refreshed.
                                                ButtonConfig buttonConfig = TAppAndroPos.getConfig().getButtonLayout().get(buttonId);
                                                buttonConfig.setColor(color);
                                                //  Zapisanie konfiguracji przycisku
                                                TAppAndroPos.getConfig().getButtonLayout().set(buttonId, buttonConfig);
                                                //  Pomalowanie bieżącego przycisku na nowo
                                                styleButton(buttonId, buttonConfig);
                                                refreshButtons(autoConfirm);
                                            }
                                        });
                                        compareColorPicker.show(getSupportFragmentManager(), "");
                                    } catch (Throwable e) {
                                        showError(e);
                                        restoreFocus();
                                    }
                                }
                                return true;
                            }
                            return true;
                        }
                    }, true, this);
            dlog.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");
        }
    }
}
