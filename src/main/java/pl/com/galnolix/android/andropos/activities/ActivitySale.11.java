package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ListPanel;
import pl.com.galnolix.android.andropos.buttons.ButtonAction;
import pl.com.galnolix.android.andropos.buttons.ButtonDefinition;
import pl.com.galnolix.android.andropos.buttons.ButtonPosition;
import pl.com.galnolix.android.andropos.commonui.DialogListener;
import pl.com.galnolix.android.andropos.commonui.InputListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.BaseApplication;
import pl.com.galnolix.android.application.Dialogs;
import pl.com.galnolix.android.commonui.ActivityResult;
import pl.com.galnolix.android.confirmations.ConfirmationCallback;
import pl.com.galnolix.android.confirmations.ConfirmationType;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.documents.DocumentType;
import pl.com.galnolix.android.data.model.SessionInfo;
import pl.com.galnolix.devices.DeviceListener;
import pl.com.galnolix.hardware.drivers.display.common.items.Item;
import pl.com.galnolix.hardware.drivers.display.common.items.ItemProvider;
import pl.com.galnolix.numbers.decimal.Amount;
import pl.com.galnolix.numbers.decimal.AmountFactory;
import pl.com.galnolix.android.andropos.activities.ProgressReporter;
import pl.com.galnolix.services.ServiceListener;
import pl.com.galnolix.tasks.AmountTask;
import pl.com.galnolix.tasks.TaskHost;
import pl.com.galnolix.tools.common.NumberUtils;

public class ActivitySale extends BaseActivity implements
        DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SaleValidator.Listener, ListPanel.Listener, ActionPanel.Listener, InfoPanel.Listener, DialogListener, InputListener, DeviceListener,
        ServiceListener, TaskHost {

    /**
     * 99999 is the upper bound for amounts, as an Amount.
     */
    public static final Amount MAX_AMOUNT = AmountFactory.of(99999);

    public static class ButtonsFragment extends Fragment {

        private View view = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The inflated view is cached and reused on later calls. A View can have only one
            // parent, so it is detached from the previous container first, otherwise adding it
            // again throws IllegalStateException.
            if (view == null)
                view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);

            if (view.getParent() != null && view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);

            return view;
        }
    }

    private ReceiptItemAdapter itemAdapter = null;

    private String input = "";  // obecny tekst na ekranie cyfrowym

    private Receipt receipt = null;

    private SaleDisplay display = null;

    private TAppAndroPos.Theme theme = TAppAndroPos.Theme.Dark;

    // gdy ustawiony, klawisz C przełącza tryb przed wyczyszczeniem
    private boolean isDirty = false;

    private volatile int counter = 0;

    @Override
    public void resetCounter() {
        counter = 0;
    }

    // udostępnia listę pozycji w postaci tablicy
    private class ItemArrayHolder implements ItemProvider {

        private Item[] items = new Item[0];

        /**
         * The list is copied into an array once, so later changes to the list are not seen by
         * getItems.
         */
        ItemArrayHolder(List<Item> items) {
            this.items = items.toArray(new Item[items.size()]);
        }

        @Override
        public Item[] getItems() {
            return items;
        }
    }

    /**
     * Rodzaj klawiatury, z której pochodzi naciśnięcie klawisza.
     */
    private enum KeyboardType {
        ds_VirtualKeyboard, ds_K17Keyboard, ds_ExternalKeyboard
    }

    private ViewPager pager = null;

    public enum PanelType {
        tp_Keyboard, tp_Items, tp_ItemsFavourites, tp_SysButtons
    }

    // nie wolno w nim robic nic co by trwalo dluzej niz kilka ms, bo inaczej unieruchomi calego androida
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only ACTION_DOWN events with a printable character other than newline are forwarded.
            // Keys with no Unicode character, such as modifiers and arrows, give 0 and are
            // ignored.
            if (event.getUnicodeChar() != '\n' && event.getUnicodeChar() != 0) {
                handleKeyPress(event.getKeyCode(), KeyboardType.ds_ExternalKeyboard);
            }

            // A newline ends a code typed or scanned on an external keyboard. The digits gathered
            // in input are then taken as a PLU code.
            if (event.getUnicodeChar() == '\n'){
                try{
                    if (false) {
                        throw (ReceiptException) null;
                    }

                    String code = String.format("SKAN KODU (klaw.): %s", input);
                    BaseApplication.getLogger().log(Level.INFO, code);

                    // The configured code transform runs before enterPlu. The change is logged and
                    // input replaced only when the result differs from what was read.
                    String scode = NumberUtils.transformCode(input, TAppAndroPos.getApp().getCodeTransform());
                    if (!scode.equals(input)){
                        BaseApplication.getLogger().log(Level.INFO, String.format("Zmodyfikowano odczytany kod: %s -> %s", input, scode));
                        input = scode;
                    }
                    enterPlu();
                } catch (ReceiptException e){
                    TAppAndroPos.getDialogs().showWarning(this, getString(R.string.alertUi_warning),e.getMessage());
                    input = "";
                    showReceipt(receipt);
                } catch (Exception e){
                    TAppAndroPos.getDialogs().showError(this, getString(R.string.alertUi_error),e.getMessage(),e);
                }
            }
        }

        // Every event is consumed, so no key ever reaches the default Activity handling. Keys
        // other than the ones handled above are simply swallowed.
        return true;
    }

    @Override
    public void finish() {
        // The receiver is unregistered before super.finish() so it no longer gets broadcasts once
        // the activity is closing.
        if (broadcastReceiver != null) { // wyrejestrowanie odbiornika broadcastów
            unregisterReceiver(broadcastReceiver);
        }
        super.finish();
    }

    /**
     * Potwierdza wyjście z programu.
     */
    public void confirmExit() {

        ConfirmationCallback confirmationCallback = new ConfirmationCallback() {

            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    handleKeyAction(null, ButtonAction.actn_Exit, "");
                } else {
                    TAppAndroPos.getApp().getConfirmations().reportDenied(ConfirmationType.AppExit, ActivitySale.this, null, null);
                }
            }
        };

        TAppAndroPos.getApp().getConfirmations().request(ConfirmationType.AppExit, this, confirmationCallback);

    }


    /**
     * The sale is reset and the session status journaled before the session is closed, so the
     * record uses the session still open.
     */
    void closeSale() {
        resetSale();
        SessionInfo si = TAppAndroPos.getApp().getSessionInfo();
        if (si != null) {
            TAppAndroPos.getJournal().record(si.getName(), getString(si.getStatus().getLabelRes()));
        }
        TAppAndroPos.getApp().closeSession();
        finish();
    }

    private ActivityResult activityResult = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is only stored here and is read elsewhere later.
        activityResult = new ActivityResult(requestCode, resultCode, data);
    }

    // Obsługa przycisku Back.
    @Override
    public void onBackPressed() {

        // The question dialogs block until answered, so they run on a worker thread. Every change
        // to the receipt or the screen is posted back with runOnUiThread.
        if (isSingleKeyPress()) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    if (BaseApplication.getDialogs().ask(ActivitySale.this, R.string.alertUi_question, R.string.activity_sale_wannaExit, false) == Dialogs.Answer.YES) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // With an empty receipt or none at all, the activity closes
                                // without asking about cancelling the receipt.
                                if (receipt == null || receipt.getItemCount() == 0) {
                                    display.reset();
                                    SessionInfo si = TAppAndroPos.getApp().getSessionInfo();
                                    if (si != null) {
                                        TAppAndroPos.getJournal().record(si.getName(), getString(si.getStatus().getLabelRes()));
                                    }
                                    finish();

                                } else {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (BaseApplication.getDialogs().ask(ActivitySale.this, R.string.alertUi_question, R.string.activity_sale_wannaCancelReceiptWhenReceiptActive, false) == Dialogs.Answer.YES) {
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        ConfirmationCallback confirmationCallback = new ConfirmationCallback() {

                                                            @Override
                                                            public void onResult(boolean confirmed) {
                                                                if (confirmed) {
                                                                    try {
                                                                        // A failed cancel in the database is only logged.
                                                                        // The sale is still reset and the activity finished.
                                                                        receipt.cancel();
                                                                    } catch (DataAccessException e) {
                                                                        BaseApplication.getLogger().log(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie", e);
                                                                    }
                                                                    resetSale();
                                                                    display.reset();
                                                                    SessionInfo si = TAppAndroPos.getApp().getSessionInfo();
                                                                    if (si != null) {
                                                                        TAppAndroPos.getJournal().record(si.getName(), getString(si.getStatus().getLabelRes()));
                                                                    }
                                                                    finish();
                                                                } else {
                                                                    TAppAndroPos.getApp().getConfirmations().reportDenied(ConfirmationType.ReceiptCancel, ActivitySale.this, null, null);
                                                                }
                                                            }
                                                        };

                                                        TAppAndroPos.getApp().getConfirmations().request(ConfirmationType.ReceiptCancel, ActivitySale.this, confirmationCallback);
                                                    }
                                                });
                                            }
                                        }
                                    }, "onBtnActionCancelReceipt").start();
                                }
                            }
                        });
                    }
                    // The counter is reset whatever the answer to the first question was.
                    resetCounter();
                }
            }, "onBackPressed").start();
        }
    }


    /**
     * Przycisk umożliwiający uruchomienie AndroSetupa.
     */
    public void onBtnActionAndroSetup(View view) {

        ConfirmationCallback confirmationCallback = new ConfirmationCallback() {

            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    if (!TAppAndroPos.getApp()
                            .launchApp(ActivitySale.this, "pl.com.galnolix.android.androsetup")) {
                        BaseApplication
                                .getDialogs()
                                .showMessage(
                                        ActivitySale.this,
                                        R.string.activity_sale_androSetupNotFound);
                    }
                } else {
                    TAppAndroPos.getApp().getConfirmations().reportDenied(ConfirmationType.ButtonsOnScreenConfig, ActivitySale.this, null, null);
                }
            }
        };

        TAppAndroPos.getApp().getConfirmations().request(ConfirmationType.ProgramUpgrade, this, confirmationCallback);
    }

    /**
     * Metoda obsługująca wciskanie przycisku zdefiniowanego w konfiguratorze. Akcja obsługi wyznaczana jest przez
     * wywołanie metody `handleKeyAction`.
     */
    public void onBtnClick(View view) {
        // Buttons without both a definition tag and a position tag are ignored.
        if (view instanceof Button) {
            Button btn = (Button) view;
            Object obj = btn.getTag(R.id.TAG_BTNDEF);
            Object tag = btn.getTag(R.id.TAG_BTNPOS);
            if ((obj != null) && (tag != null)) {
                ButtonDefinition bdef = (ButtonDefinition) obj;
                ButtonPosition btnCode = (ButtonPosition) tag;
                this.handleKeyAction(btnCode, bdef.getAction(), bdef.getParameter());
            }
        }
    }

    /**
     * Metoda służąca do obsługi przycisków D1a-D4a.
     */
    public void onBtnClickBioFamily(View view) {
        int id = view.getId();

        ButtonPosition wb = null;

        // D1a to D4a run the actions configured for S51 to S54. Other ids leave wb null and do
        // nothing.
        switch (id) {
            case R.id.btn_sale_D1a:
                wb = ButtonPosition.btn_sale_S51;
                break;
            case R.id.btn_sale_D2a:
                wb = ButtonPosition.btn_sale_S52;
                break;
            case R.id.btn_sale_D3a:
                wb = ButtonPosition.btn_sale_S53;
                break;
            case R.id.btn_sale_D4a:
                wb = ButtonPosition.btn_sale_S54;
                break;
        }
        if (wb != null) {
            // Reference to class representing a button functions
            ButtonDefinition wd = TAppAndroPos.getApp().getButtonConfig().get(wb);
            handleKeyAction(wb, wd.getAction(), wd.getParameter());
        }
    }

    /**
     * Metoda obsługująca kliknięcie jednego z przycisków cyfr
     */
    public void onBtnClickDigit(View view) {
        int keyCode = 0;
        int id = view.getId();
        switch (id) {
            case R.id.btn_k17_Di1:
            case R.id.btn_sale_Di1:
                keyCode = KeyEvent.KEYCODE_1;
                break;
            case R.id.btn_k17_Di2:
            case R.id.btn_sale_Di2:
                keyCode = KeyEvent.KEYCODE_2;
                break;
            case R.id.btn_k17_Di3:
            case R.id.btn_sale_Di3:
                keyCode = KeyEvent.KEYCODE_3;
                break;
            case R.id.btn_k17_Di4:
            case R.id.btn_sale_Di4:
                keyCode = KeyEvent.KEYCODE_4;
                break;
            case R.id.btn_k17_Di5:
            case R.id.btn_sale_Di5:
                keyCode = KeyEvent.KEYCODE_5;
                break;
            case R.id.btn_k17_Di6:
            case R.id.btn_sale_Di6:
                keyCode = KeyEvent.KEYCODE_6;
                break;
            case R.id.btn_k17_Di7:
            case R.id.btn_sale_Di7:
                keyCode = KeyEvent.KEYCODE_7;
                break;
            case R.id.btn_k17_Di8:
            case R.id.btn_sale_Di8:
                keyCode = KeyEvent.KEYCODE_8;
                break;
            case R.id.btn_k17_Di9:
            case R.id.btn_sale_Di9:
                keyCode = KeyEvent.KEYCODE_9;
                break;
            case R.id.btn_k17_Di0:
            case R.id.btn_sale_Di0:
                keyCode = KeyEvent.KEYCODE_0;
                break;
            case R.id.btn_sale_DiD:
            case R.id.btn_k17_DiD:
                keyCode = KeyEvent.KEYCODE_COMMA;
                break;
            case R.id.btn_sale_DiC:
                // When isDirty is set, C first switches the mode and then still sends ESCAPE to
                // clear the input.
                if (isDirty) {
                    toggleMode();
                }
                keyCode = KeyEvent.KEYCODE_ESCAPE;
                break;
            // Ids not listed here return without any key press.
            default:
                return;
        }
        handleKeyPress(keyCode, KeyboardType.ds_VirtualKeyboard);
    }

    /**
     * Obsługa przycisków cyfr klawiatury K17 oraz przycisku A8.
     */
    public void onBtnClickDigitK17(View view) {

        final ButtonPosition wb;

        switch (view.getId()) {
            case R.id.btn_sale_A8:
                wb = ButtonPosition.btn_sale_A8;
                break;
            case R.id.btn_k17_DiD:
                wb = ButtonPosition.btn_k17_DiD;
                break;
            case R.id.btn_k17_Di0:
                wb = ButtonPosition.btn_k17_Di0;
                break;
            case R.id.btn_k17_Di1:
                wb = ButtonPosition.btn_k17_Di1;
                break;
            case R.id.btn_k17_Di2:
                wb = ButtonPosition.btn_k17_Di2;
                break;
            case R.id.btn_k17_Di3:
                wb = ButtonPosition.btn_k17_Di3;
                break;
            case R.id.btn_k17_Di4:
                wb = ButtonPosition.btn_k17_Di4;
                break;
            case R.id.btn_k17_Di5:
                wb = ButtonPosition.btn_k17_Di5;
                break;
            case R.id.btn_k17_Di6:
                wb = ButtonPosition.btn_k17_Di6;
                break;
            case R.id.btn_k17_Di7:
                wb = ButtonPosition.btn_k17_Di7;
                break;
            case R.id.btn_k17_Di8:
                wb = ButtonPosition.btn_k17_Di8;
                break;
            case R.id.btn_k17_Di9:
                wb = ButtonPosition.btn_k17_Di9;
                break;
            default:
                wb = null;
                break;
        }

        // K17 digits and A8 go through confirmCancelReceipt instead of being typed as digits.
        if (wb != null) {
            confirmCancelReceipt(wb);
        }
    }

    /**
     * Obsługa potwierdzenia dekrementacji ilości
     */
    public void onBtnClickItemMinus(final View view) {

        final ConfirmationCallback confirmationCallback = new ConfirmationCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    try {

                        ReceiptItem item = (ReceiptItem) view
                                .getTag(R.id.TAG_RECEIPTITEM_EDITOR);
                        Amount qty = item.getQuantity();
                        // With no typed number the quantity changes by one. A number that fails to
                        // parse also falls back to one.
                        Amount input = AmountFactory.ONE;
                        if (!ActivitySale.this.input.isEmpty()) {
                            try {
                                input = AmountFactory.parse(ActivitySale.this.input);
                            } catch (Exception e) {
                                BaseApplication.getLogger().log(Level.WARNING, "Błąd konwersji ilości po klawiszu -", e);
                            }
                        }
                        Amount modified;
                        // Positive quantities are reduced and the item is removed when the result
                        // reaches zero or below. Negative (return) quantities are moved toward
                        // zero instead. For example, qty 3 with input 5 gives -2, so the item is
                        // removed, while qty -3 with input 1 gives -2, which is set.
                        if (qty.isPositive()) {
                            modified = qty.subtract(input);
                            if (!modified.isPositive()) {
                                ActivitySale.this.removeItem(item);
                            } else {
                                receipt.setQuantity(item.getId(), modified);
                            }
                        } else {
                            modified = qty.add(input);
                            if (!modified.isNegative()) {
                                ActivitySale.this.removeItem(item);
                            } else {
                                receipt.setQuantity(item.getId(), modified);
                            }
                        }
                        // The typed number is used up by this operation.
                        ActivitySale.this.input = "";
                        itemAdapter.notifyDataSetChanged();
                        showReceipt(item.getDocument());
                    } catch (Throwable t) {
                        handleError(t);
                    }
                } else {
                    TAppAndroPos.getApp().getConfirmations().reportDenied(ConfirmationType.QuantityModifyDecrease, ActivitySale.this, null, null);
                    // The list is refreshed even after a refusal so that the row editor redraws.
                    itemAdapter.notifyDataSetChanged();
                }
            }
        };

        TAppAndroPos.getApp().getConfirmations().request(ConfirmationType.QuantityModifyDecrease, this, confirmationCallback);
    }

    private BroadcastReceiver broadcastReceiver = null;

    /**
     * Zamyka paragon w tle. W razie błędu ustawia typ dokumentu na paragon i pokazuje komunikat o błędzie.
     */
    private class ReceiptPrintTask implements Runnable {

        private final Activity activity;
        private final ProgressReporter progress;
        private final Receipt receipt;

        private ReceiptPrintTask(Activity activity, ProgressReporter progress, Receipt receipt) {
            this.activity = activity;
            this.progress = progress;
            this.receipt = receipt;
        }

        @Override
        public void run() {
            try {

                completeReceipt(activity, receipt, progress, true);
                resetCounter();

            } catch (Throwable t) {
                resetCounter();
                try {
                    // On failure the document type is set back to a plain receipt. Any error from
                    // that step is swallowed so that the original error is the one reported.
                    receipt.setDocumentType(DocumentType.dtReceipt);
                } catch (Exception e1) {
                }
                handleError(t);
                // The progress window shows the error text before it is closed.
                progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
                progress.close();
            }
        }
    }

    private StatusPoller poller = null;

    // cyklicznie sprawdza stan i przy zmianie aktualizuje wyświetlacz
    private class StatusPoller implements Runnable {
        private boolean lastState = false;
        private volatile boolean stopRequested = false;
        @Override
        public void run() {
            do {
                long t = System.currentTimeMillis();
                // Waits at most 2000 ms, checking every 100 ms, for isReady before reading isBusy.
                // After that time it reads the state anyway.
                while (!isReady() && (System.currentTimeMillis()-t) < 2000) {
                    NumberUtils.sleep(100);
                }
                boolean newstate = isBusy();
                if (newstate != lastState) {
                    // Flipping lastState matches newstate here, because the two were just found to
                    // differ.
                    lastState = !lastState;
                    runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        display.setBusy(lastState);
                    }});
                }
                // 300 sleeps of 100 ms give about 30 s between checks. stopRequested is tested
                // after each sleep, so a stop takes effect within about 100 ms.
                for (int i=0; i<300; i++) {
                    NumberUtils.sleep(100);
                    if (stopRequested) { break; }
                }
            } while(!stopRequested);
        }
    }

    /**
     * Runs an AmountTask and keeps its result or its exception for a caller on another thread to
     * read.
     */
    class BackgroundTask implements Runnable {
        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Amount result = null;
        private volatile AmountTask task = null;

        BackgroundTask(AmountTask task) {
            this.task = task;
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
                result = task.execute();
                succeeded = true;
            } catch(Exception e) {
                error = e;
                succeeded = false;
            }
            // finished is written last, after result or error. Once isFinished() returns true, the
            // other getters hold the final values.
            finished = true;
        }

    }
}
