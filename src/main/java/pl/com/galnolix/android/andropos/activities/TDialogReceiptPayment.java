/*
 * Shows a full-screen payment dialog in which the cashier settles a receipt's remaining total
 * across several payment forms. onCreateDialog builds an ordered list of payment entries with
 * buildPaymentList and wraps each entry in a PaymentButton. Each button gets a click listener
 * chosen by its form type and service: a plain amount, a card terminal dialog, a money transfer
 * with a due date, coupons, campaign vouchers or loyalty points. Every path writes an amount into
 * a PaymentEntry and then calls finishPayment, which commits and closes only once the remaining
 * total is no longer positive. A click counter and the paymentInProgress flag block repeated
 * presses and block exiting during a card payment, while onProcessing and onFinished move hardware
 * key handling between the built-in keypad and the activity.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment;
import app.dialogs3.KeyEventListener;
import app.dialogs3.ActivityKeyHandler;
import app.dialogs3.SpecialKeyHandler;
import app.dialogs3.NumericKeypad;
import app.dialogs3.KeyboardStateListener;
import app.tlv.ProgressListener;
import app.receipt3.VoucherPaymentManager;
import app.receipt3.ReceiptEditor;
import app.receipt3.SaleAdapter;
import receiptpayment.CurrencyPayments;
import receiptpayment.PaymentEntry;
import receiptpayment.PaymentManager;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.commonui.controls.CustomButton;
import app.catalog.Currency2;
import app.db.PosDatabase.DocumentType;
import app.db.PosDatabase.PaymentType;
import app.receipt.PaymentPlan;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.progress.ProgressCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import fiscal.text.StringUtils;
import app.tlv.CardPaymentException;
import app.tlv.TransactionContext;
import app.tlv.PaymentDevice;
import document.display.DisplayProvider;
import loyalty2.PcLoyaltyHandler;
import datetime.CalendarDate;
import datetime.DateUtils;
import datetime.DateException;
import decimal.Decimal;
import decimal.Amounts;

/**
 * Dialog fragment that collects payments for one ReceiptEditor. Build it only through the two
 * static factories, which set the receipt, the listener, the allowed types and the cancel listener
 * directly on the new instance. Through the three interfaces it implements, it receives
 * card-dialog results, hardware key events and the processing and finished notifications that
 * switch keyboard ownership.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class TDialogReceiptPayment extends DialogFragment implements
        TDialogMem_CardPayment.PaymentCallback,
        KeyEventListener,
        ProgressListener {

    /**
     * Interfejs zwrotny dla klasy wywołującej.
     */
    public interface PaymentListener {

        /**
         * Called from finishPayment only after the payment manager's commit succeeds, just before
         * the dialog dismisses itself.
         */
        void onPaymentCompleted(ReceiptEditor receipt);

        /**
         * Called by the exit and cancel buttons, by the escape key, and by onCancel when the
         * platform cancels the dialog; only onCancel also rolls the payments back.
         */
        void onPaymentCancelled(ReceiptEditor receipt);
    }

    /**
     * Maksymalna kwota, jaką można wpisać.
     */
    private static final Decimal maxAmount = Amounts.valueOf(99999);
    /**
     * Widok zawartości okienka
     */
    private View contentView = null;
    /**
     * Dokument dla jakiego odbywa się płatność.
     */
    private ReceiptEditor receipt = null;
    /**
     * Interfejs dla klasy wywołującej.
     */
    private PaymentListener listener = null;
    /**
     * Tablica ze wskazaniem dozwolonych typów płatności.
     */
    private PaymentType[] allowedTypes = null;
    /**
     * Lista elementów obsługujących klawisze płatności
     */
    private ArrayList<PaymentButton> paymentButtons = new ArrayList<>();
    /**
     * Widok, w którym wyświetlana jest wpłata gotówki.
     */
    private TextView amountView = null;
    /*
     Widok, w którym wyświetlana jest wartość całego dokumentu.
     */
    private TextView totalView = null;
    /**
     * Widok, w którym wyświetlana jest wartość do zapłaty.
     */
    private TextView remainsView = null;
    /**
     * Klawisz wychodzący.
     */
    private Button exitButton = null;
    /**
     * Wbudowana klawiatura numeryczna
     */
    private NumericKeypad numericKeyboard = null;
    /**
     * Okno okienka dialogowego.
     */
    private Window window = null;
    /**
     * Wybrane pole klawisza.
     */
    private PaymentButton selectedButton = null;
    /**
     * Number of payment-key presses since the last resetClickGuard; acquireClickLock lets only the
     * press that raises it to 1 through.
     */
    private int clickCount = 0;
    /**
     * Set just before each dismiss() so that clicks already queued on buttons are ignored instead
     * of changing a receipt that has been handed back.
     */
    private boolean dismissed = false;
    /**
     * True from openCardPayment until acceptCardTransaction or onFailure; while it is set, exit,
     * escape and further payment presses are refused.
     */
    private boolean paymentInProgress = false;
    /**
     * Background colours for the loyalty points button: disabledColor while there is nothing to
     * pay with points, enabledColor once a non-zero remainder has been loaded.
     */
    private int disabledColor = Color.parseColor("#4B4D4C");
    private int enabledColor = Color.parseColor("#FF4210");
    /**
     * Filled from the cashback checkbox just before a card payment starts, then cleared again
     * right after openCardPayment returns.
     */
    private boolean cashbackRequested;

    /**
     * Listener wywoływany przy anulowaniu płatności.
     */
    private DialogInterface.OnClickListener cancelListener;

    /**
     * Pełnoekranowe okienko z rozmytym tłem.
     */
    private Dialog dialog;

    /**
     * An empty allowedTypes array makes the constructor skip the allowed-type filter, so each
     * button keeps the enabled state its own setup gave it. No cancel listener is set.
     */
    public static TDialogReceiptPayment createPayment(final ReceiptEditor receipt,
                                                      PaymentListener listener) {
        TDialogReceiptPayment dlg = new TDialogReceiptPayment();
        dlg.receipt = receipt;
        dlg.listener = listener;
        dlg.cancelListener = null;
        dlg.allowedTypes = new PaymentType[0];
        return dlg;
    }

    /**
     * A non-empty allowedTypes array enables only the buttons whose form type appears in it.
     * cancelListener is invoked with a null dialog and BUTTON_NEGATIVE when the operator exits
     * with the button or the escape key.
     */
    public static TDialogReceiptPayment createPaymentWithTypes(final ReceiptEditor receipt,
                                                               PaymentType[] allowedTypes,
                                                               PaymentListener listener,
                                                               DialogInterface.OnClickListener cancelListener) {
        TDialogReceiptPayment dlg = new TDialogReceiptPayment();
        dlg.receipt = receipt;
        dlg.listener = listener;
        dlg.cancelListener = cancelListener;
        dlg.allowedTypes = allowedTypes;
        return dlg;
    }

    /**
     * Handed to the coupon dialogs so that each change in coupons refreshes the amounts shown
     * here. The zero check means only an exactly settled total triggers finishPayment from this
     * callback.
     */
    class CouponCallback {

        public void onCouponChanged() {
            refreshAmounts();
            if (receipt.getRcEditorPort().getTotal().isZero()) {
                finishPayment();
            }
        }

        public void onCouponReset() {
            refreshAmounts();
        }
    }

    /**
     * Klasa pomocnicza dla przycisku programowego klawisza płatności
     */
    private class PaymentButton {

        /**
         * Forma płatności
         */
        final PaymentEntry line;
        /**
         * Wartość dostępna do zapłaty punktami.
         */
        Decimal pointsRemainder = null;
        final CustomButton button;
        final TextView labelView;
        final TextView detailView;

        /**
         * Konstruktor główny.
         *
         * @param button Przycisk klawisza
         * @param line Forma płatności, do której wiązany jest ten przycisk.
         */
        private PaymentButton(CustomButton button,
                              PaymentEntry line) {
            super();
            this.button = button;
            this.line = line;
            this.labelView = null;
            this.detailView = null;

            // For cash in a non-default currency, the label shows the remaining total converted at
            // the currency rate, rounded up. Example: remaining 100.00 at rate 4.3000 gives 100 /
            // 4.3 = 23.2558, which CEILING makes 23.26, so the label reads "23.26 <code>" with "(x
            // 4.30)" below. A non-positive rate shows 0.00.
            if (line.getForm().getType() == PaymentType.pt00_Cash) {
                Currency2 ci = line.getParent().getCurrency();
                if (!ci.isDefault()) {
                    // The rate and the total each pass through a fixed-decimal string and are
                    // parsed back, which cuts the rate to four decimals and the total to two
                    // before they are divided.
                    Decimal exrate = Amounts.parse(ci.getRate().format("0.0000"));
                    Decimal totalCur = Amounts.parse(receipt.getRcEditorPort().getTotal().format("0.00"));
                    if (exrate.isPositive()) {
                        totalCur = totalCur.divide(exrate, 2, Decimal.Rounding.CEILING);
                    } else {
                        totalCur = Amounts.ZERO;
                    }
                    button.setText(String.format("%s %s\n(x %s)",
                            totalCur.format("0.00"),
                            ci.getCode(),
                            ci.getRate().format("0.00##")));
                } else {
                    button.setText(line.getForm().getName());
                }
            } else if (line.getForm().getType()
                    == PaymentType.pt04_Coupon
                    && TAppAndroPos.getInstance().isPointsPaymentEnabled()
                    && line.getForm().getCardPaymentService() != null
                    && line.getForm().getCardPaymentService().equals("PCLPointsPmtService")) {
                // The points key starts disabled and grey. With no open loyalty transaction on the
                // receipt it stays that way with a "[brak karty]" note; otherwise
                // loadPointsButtonAsync may enable it later from a worker thread.
                PcLoyaltyHandler pmtService = TAppAndroPos.getLoyaltySessions().getConfig();
                button.setBackgroundColor(disabledColor);
                button.setEnabled(false);
                if (!pmtService.isTransactionOpen(receipt.getLoyaltySession())) {
                    button.setText(line.getForm().getName() + "\n[brak karty]");
                } else {
                    // Pobrać stan punktów.
                    SaleAdapter clb = new SaleAdapter(receipt);
                    final ReceiptEditor doc = receipt;
                    Decimal total = doc.getRcEditorPort().getTotal();
                    button.setText(line.getForm().getName());
                    // Rozpocząć wątek, który sprawdzi i zmieni napis
                    loadPointsButtonAsync(pmtService, clb, total);
                }
            } else {
                button.setText(line.getForm().getName());
            }

            // wyznacz atrybut ikony na podstawie rodzaju płatności
            int attr = 0;
            // Chooses the theme attribute of the icon. Cash is told apart by currency code, with
            // any unlisted code falling back to the default cash icon, and unlisted form types get
            // the generic icon.
            switch (line.getForm().getType()) {
                case pt00_Cash:
                    String currencyCode = line.getParent().getCurrency().getCode();
                    if (currencyCode.equalsIgnoreCase("EUR")) {
                        attr = R.attr.icon_pmt_casheur;
                    } else if (currencyCode.equalsIgnoreCase("USD")) {
                        attr = R.attr.icon_pmt_cashusd;
                    } else if (currencyCode.equalsIgnoreCase("CZK")) {
                        attr = R.attr.icon_pmt_cashczk;
                    } else {
                        attr = R.attr.icon_pmt_cashpln;
                    }
                    break;
                case pt01_Credit:
                    attr = R.attr.icon_pmt_credit;
                    break;
                case pt02_Card:
                    attr = R.attr.icon_pmt_card;
                    break;
                case pt04_Coupon:
                    attr = R.attr.icon_pmt_coupon;
                    break;
                case pt03_Check:
                    attr = R.attr.icon_pmt_check;
                    break;
                case pt05_Moneytransfer:
                    attr = R.attr.icon_pmt_moneytransfer;
                    break;
                default:
                    attr = R.attr.icon_pmt_other;
            }
            // przypisz ikonę do przycisku
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getActivity().getTheme();
            // The attribute resolves to a drawable resource id in the current theme; the id stays
            // 0 if the attribute is absent, and a 0 id leaves the button without an icon.
            theme.resolveAttribute(attr, typedValue, true);

            DeviceInfo di = TAppAndroPos.getInstance().getDeviceInfo();

            // On compact devices and the listed model the icon goes above the text; on all other
            // devices it goes to the left of the text.
            if (di.isCompact() || di.getModel().isAnyOf(DeviceInfo.DeviceModel.NexGo)) {
                button.setCompoundDrawablesWithIntrinsicBounds(0, typedValue.resourceId, 0, 0);
            } else {
                button.setCompoundDrawablesWithIntrinsicBounds(typedValue.resourceId, 0, 0, 0);
            }

            // Po przygotowaniu przycisku ustaw jego obsługę
            CouponClickListener coupCL = null;
            PaymentKeyClickListener pmtCL = null;
            // The order of these checks decides the handler: coupon service, then points service,
            // then a registered campaign service, then the standard handler. A coupon form whose
            // service matches none of them, or whose feature switch is off, is handled as a plain
            // amount.
            if (line.getForm().getType()
                    == PaymentType.pt04_Coupon && TAppAndroPos.getInstance().isCouponPaymentEnabled()
                    && line.getForm().getCardPaymentService() != null
                    && line.getForm().getCardPaymentService().equals("PelnoZaPmtService")) {
                // Rozpocznij obsługę klawisza płatności kuponem.
                coupCL = new CouponClickListener(this);
                button.setOnClickListener(coupCL);
            } else if (line.getForm().getType() == PaymentType.pt04_Coupon
                    && TAppAndroPos.getInstance().isPointsPaymentEnabled()
                    && line.getForm().getCardPaymentService() != null
                    && line.getForm().getCardPaymentService().equals("PCLPointsPmtService")) {
                // Rozpocznij obsługę klawisza płatności punktami
                PointsClickListener ptCLK = new PointsClickListener(this);
                button.setOnClickListener(ptCLK);
            } else if (line.getForm().getType() == PaymentType.pt04_Coupon
                    && isCouponCampaign(line.getForm().getCardPaymentService())) {
                // Płatność bonami kampanii kuponowej (np. DRS) - okno CouponPaymentDialog
                button.setOnClickListener(new CampaignCouponClickListener(this));
            } else {
                // Rozpocznij obsługę standardową
                pmtCL = new PaymentKeyClickListener(this);
                button.setOnClickListener(pmtCL);
            }

            // When the filter applies, a type missing from allowedTypes disables the key even if
            // an earlier step had enabled it.
            if (allowedTypes.length > 0) {
                // przycisk aktywny tylko dla dozwolonych typów płatności
                boolean allowed = false;
                for (PaymentType l : allowedTypes) {
                    if (l == line.getForm().getType()) {
                        allowed = true;
                    }
                }
                button.setEnabled(allowed);
            }
        }

        /**
         * Pobiera w wątku wartość dostępną do zapłaty punktami i uaktualnia
         * przycisk.
         */
        private void loadPointsButtonAsync(final PcLoyaltyHandler pmtService,
                                           final SaleAdapter clb,
                                           final Decimal paymentAmount) {

            final TDialogReceiptPayment payment = TDialogReceiptPayment.this;

            final AppProgressDialog progressDialog
                    = new AppProgressDialog(payment.getContext());

            progressDialog.setTitle("Przygotowywanie przycisku płatność punktami PC-Loyalty...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(1);
            progressDialog.setMax(10);
            progressDialog.setProgress(5);
            progressDialog.attach((Activity) payment.getContext());
            final ProgressCallback progress
                    = new ProgressCallback(progressDialog, (Activity) payment.getContext());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // pointsRemainder is stored on the button because PointsClickListener later
                    // uses it as the default amount when nothing was typed.
                    try {
                        // pobranie ile do zapłaty pozostało
                        pointsRemainder = pmtService.calculateAmount(
                                clb,
                                payment.receipt.getLoyaltySession(),
                                paymentAmount
                        );

                        TDialogReceiptPayment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A zero remainder leaves the key disabled. Any other value
                                // enables the key and appends the amount, for example "Name\n
                                // (12.50)".
                                if (pointsRemainder.isZero()) {
                                    button.setEnabled(false);
                                    button.setBackgroundColor(disabledColor);
                                } else {
                                    button.setBackgroundColor(enabledColor);
                                    button.setEnabled(true);
                                    button.setText(button.getText()
                                            + "\n ("
                                            + pointsRemainder.format("0.00")
                                            + ")");
                                }
                            }
                        });
                    } finally {
                        // Runs on both success and failure, so the progress dialog always closes.
                        progress.finish();
                    }
                }
            }).start();

        }
    }

    /**
     * Obsługa standardowego klawisza płatności
     */
    private class PaymentKeyClickListener implements View.OnClickListener {

        private final PaymentButton paymentButton;

        private PaymentKeyClickListener(PaymentButton button) {
            super();
            paymentButton = button;
        }

        /**
         * Works out two amounts. amount is what this press adds and is the value sent to a card
         * terminal. paymentToEnter is the new total for the PaymentEntry, which usually includes
         * what the entry already held. The chosen branch then either stores the total, hands it to
         * the card dialog or to the date dialog, or stops with a message.
         */
        private void processPayment(View v) {
            AppServices.getLogger().log(Level.INFO, "KLAWISZ PMT (" + paymentButton.line.getForm().getName() + ")");
            try {
                PaymentManager summary = receipt.getRcEditorPort();

                Decimal paymentToEnter;
                Decimal amount;

                String sAmount = amountView.getText().toString();
                // Only the exact text "0" clears this form's amount. The "0.00" that
                // refreshAmounts puts in the field parses to zero and goes to the pay-the-rest
                // branch below instead.
                if (sAmount.equals("0")) {
                    // wpisano 0, czyli anulowano płatność daną formą
                    paymentButton.line.setAmount(Amounts.ZERO);
                    if (paymentButton.line.getForm().getType()
                            == PaymentType.pt05_Moneytransfer) {
                        // usunięcie danych przelewu
                        receipt.getReceipt().setOwner((PaymentPlan) null);
                    }
                    // zakonczenie płatności, gdy całość dokumentu została zapłacona.
                    finishPayment();
                    return;
                }
                // wstępne przygotowanie kwoty
                paymentToEnter = Amounts.parse(sAmount);
                Currency2 ci = paymentButton.line.getParent().getCurrency();

                if (paymentToEnter.compareTo(maxAmount) > 0) {
                    // przerwij, gdy wbita wielka wartość
                    onProcessing();
                    AppServices.getMessages().showInfo(getActivity(),
                            getString(R.string.alertUi_info), getString(R.string.dlg_rp_ValueTooBig),
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    onFinished();
                                }
                            });
                    return;
                }

                // An empty entry means paying whatever remains with this form. Shops that require
                // the received cash to be typed get a message instead of an automatic cash
                // payment.
                if (paymentToEnter.isZero()) {
                    // Nie wpisano kwoty - zapłata całej pozostałej wartości
                    if ((paymentButton.line.getForm().getType() == PaymentType.pt00_Cash)
                            && TAppAndroPos.getInstance().isCashEntryRequired()) {
                        // sprawdź czy trzeba było wpisać zapłaconą gotówkę
                        SpecialKeyHandler kbdm = TAppAndroPos.getInstance().getSpecialKeyHandler();
                        if (numericKeyboard != null) {
                            kbdm.removeListener(numericKeyboard);
                        }
                        // Komunikat zwracający błąd
                        AppServices.getMessages().showInfo(
                                getActivity(),
                                getString(R.string.alertUi_info),
                                getString(R.string.dlg_rp_CashEntryRequired),
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        onFinished();
                                    }
                                }
                        );
                        return;
                    }
                    // Default currency: the entry gets its old amount plus the remainder, while
                    // only the remainder counts as this press's amount. Example: remaining 40.00
                    // and the entry already holding 10.00 give an entry total of 50.00 and an
                    // amount of 40.00.
                    if (ci.isDefault()) {
                        paymentToEnter = summary.getTotal().add(paymentButton.line.getAmount());
                        amount = summary.getTotal();
                    } else {
                        // Foreign currency: the remainder is divided by the rate, both rounded up,
                        // and replaces the entry's amount rather than adding to it. Example:
                        // remaining 43.00 at rate 4.3000 gives 10.00.
                        Decimal change = ci.getRate().setScale(4, Decimal.Rounding.CEILING);
                        amount = summary.getTotal().setScale(2, Decimal.Rounding.CEILING)
                                .divide(change, 2, Decimal.Rounding.CEILING);
                        paymentToEnter = amount;
                    }
                } else {
                    // Wpisano kwotę.
                    amount = paymentToEnter;
                    paymentToEnter = paymentToEnter.add(paymentButton.line.getAmount());
                    // Sprawdzić czy mogę wydać resztę.
                    if (!isChangeAllowed(paymentToEnter, paymentButton.line)) {
                        SpecialKeyHandler kbdm = TAppAndroPos.getInstance().getSpecialKeyHandler();
                        if (numericKeyboard != null) {
                            kbdm.removeListener(numericKeyboard);
                        }
                        // Komunikat zwracający błąd
                        AppServices.getMessages().showInfo(
                                getActivity(),
                                getString(R.string.alertUi_info),
                                getString(R.string.dlg_rp_ChangeIsNotAllowed),
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        onFinished();
                                    }
                                }
                        );
                        return;
                    }
                }

                // Sprawdź jakiego typu koniec płatności. Gdy płatność jest kartą a nie jest zapłacona całość
                if (paymentButton.line.getForm().getType()
                        == PaymentType.pt02_Card) {
                    // Only an active terminal for the form's service takes the integrated path,
                    // which leaves paymentInProgress set until the card dialog answers. A card
                    // form without an active terminal falls through to the plain setAmount below,
                    // recording the card amount manually.
                    if (TAppAndroPos.getInstance().getPinpad(
                            paymentButton.line.getForm().getCardPaymentService()).isActive()) {
                        // sprawdź czy opcja cashback jest dostępna i żądana, a następnie przekaż ją jako flagę dla
                        // terminala
                        CheckBox cashbackCheckBox = contentView.findViewById(R.id.checkbox_cashback);

                        // The checkbox exists only in some layouts and is shown only when cashback
                        // is configured and the terminal is ready, so null or unchecked means no
                        // cashback.
                        if (cashbackCheckBox != null && cashbackCheckBox.isChecked()) {
                            cashbackRequested = true;
                        }

                        // The entry's amount is not set here: acceptCardTransaction later adds the
                        // amount confirmed by the terminal through addCardPayment.
                        openCardPayment(amount, paymentToEnter, paymentButton.line, cashbackRequested,
                                receipt.getUuid().toString());
                        cashbackRequested = false;
                        return;
                    }
                }
                // Sprawdzić czy rodzaj płatności to przelew.
                else if (paymentButton.line.getForm().getType()
                        == PaymentType.pt05_Moneytransfer) {
                    // wybór daty płatności
                    final Decimal amountToPay = paymentToEnter;
                    // A transfer is stored only after a date is picked: the amount goes to the
                    // entry and a PaymentPlan with that date becomes the receipt's owner. Setting
                    // the entry back to "0" removes the plan again.
                    new DatePaymentDialog(
                            getString(R.string.dlg_issueInvoice_choosePaymentDate),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    Exception merr = null;
                                    try {
                                        // Zapisać zapłatę
                                        paymentButton.line.setAmount(amountToPay);
                                        // zapisać dane przelewu
                                        CalendarDate date
                                                = DateUtils.ofDate(
                                                        year,
                                                        monthOfYear + 1, // DatePicker months are zero-based
                                                        dayOfMonth);
                                        PaymentPlan mt = new PaymentPlan(receipt.getReceipt(),
                                                        date,
                                                        PaymentType.pt05_Moneytransfer,
                                                        false
                                                );
                                        receipt.getReceipt().setOwner(mt);
                                        finishPayment();
                                        refreshAmounts();
                                        return;
                                    } catch (DateException dateException) {
                                        merr = dateException;
                                    } catch (Exception exception) {
                                        merr = exception;
                                    }

                                    AppServices.getMessages().showError(getActivity(),
                                            R.string.dlg_rp_ErrorOnAccept, merr);
                                }
                            },
                            System.currentTimeMillis() - 1000
                    ).show(getActivity().getSupportFragmentManager(), "");
                    return;
                }
                // tu wszytkie inne płatności. "Przelew" tak jako przelew wcześniej nie wystąpi.
                paymentButton.line.setAmount(paymentToEnter);
                // zakończenie płatności, gdy całość dokumentu została zapłacona.
                finishPayment();
            } catch (Throwable error) {
                // Any failure, including an Error, is shown to the operator rather than thrown out
                // of the click handler.
                AppServices.getMessages().showError(getActivity(),
                        R.string.dlg_rp_ErrorOnAccept, error);
            } finally {
                // odświeżenie formularza
                refreshAmounts();
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored once the dialog is dismissed, and so is every press after the
            // first until the guard is reset.
            if (!dismissed && acquireClickLock()) {
                try {
                    processPayment(v);
                } finally {
                    // An integrated card payment leaves paymentInProgress set, so the guard stays
                    // closed until the card dialog reports back. The guard is reopened later by
                    // registerKbdListener() or by a new resume cycle.
                    if (!paymentInProgress) {
                        resetClickGuard();
                    }
                }
            } else {
                // Only the log message depends on which of the three conditions refused the press.
                if (dismissed) {
                    AppServices.getLogger().log(Level.INFO,
                            "Anulowano naciśnięcie klawisza płatności, gdyż okienko płatności jest dismissed");
                } else if (paymentInProgress) {
                    AppServices.getLogger().log(Level.INFO,
                            "Anulowano naciśnięcie klawisza płatności, gdyż trwa płatność kartą płatniczą");
                } else {
                    AppServices.getLogger().log(Level.INFO,
                            "Anulowano wielokrotne naciśnięcie klawisza płatności");
                }
            }
        }
    }

    /**
     * Obsługa przycisku płatności punktami.
     */
    private class PointsClickListener implements View.OnClickListener {

        private final PaymentButton paymentButton;

        private PointsClickListener(PaymentButton button) {
            super();
            paymentButton = button;
        }

        /**
         * The whole points payment runs on a worker thread under a non-cancelable progress dialog.
         * It cancels points vouchers added earlier, zeroes the entry, updates the loyalty session,
         * charges the amount in the loyalty system, records a voucher for that amount and stores
         * it on the entry, and finishes if nothing remains.
         */
        private void processPointsPayment(View v) {

            AppServices.getLogger().log(Level.INFO, "KLAWISZ PMTPCLP (" + paymentButton.line.getForm().getName() + ")");
            final TDialogReceiptPayment payment = TDialogReceiptPayment.this;

            final AppProgressDialog progressDialog
                    = new AppProgressDialog(payment.getContext());

            // Przygotować okno modalne i dać znać, że się coś na nim dzieje.
            progressDialog.setTitle("Płatność punktami PC-Loyalty...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(1);
            progressDialog.setMax(10);
            progressDialog.setProgress(5);
            progressDialog.attach((Activity) payment.getContext());

            final ProgressCallback progress
                    = new ProgressCallback(progressDialog, (Activity) payment.getContext());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // usuń poprzednio dodany kupon płatności punktami.
                        VoucherPaymentManager coupons = receipt.getRcEditorPort().getVoucherPaymentManager();

                        // Earlier points vouchers are found by a description equal, ignoring case,
                        // to the points service identifier, so a repeated press replaces the
                        // earlier points payment instead of adding to it.
                        for (DisplayProvider cl : coupons.getVoucherPayments()) {
                            if (cl.getInfo().getDescription().equalsIgnoreCase("PCLPointsPmtService")) {
                                coupons.cancelVoucherPayment(cl);
                            }
                        }
                        paymentButton.line.setAmount(Amounts.ZERO);
                        // Obsługa płatności punktami
                        PcLoyaltyHandler pmtService = TAppAndroPos.getLoyaltySessions().getConfig();

                        SaleAdapter ptinf = new SaleAdapter(receipt);
                        pmtService.updateSession(ptinf, receipt.getLoyaltySession());

                        String strValue
                                = amountView.getText().toString();
                        Decimal value = Amounts.parse(strValue);
                        // With nothing typed, the remainder loaded by loadPointsButtonAsync is
                        // used, which is still null if that lookup did not complete.
                        if (value.isZero()) {
                            value = paymentButton.pointsRemainder;
                        }

                        Decimal paymentLeft = receipt.getRcEditorPort().getTotal();

                        Decimal pointsValue;

                        // The charge is capped at the remaining total. Example: typed 0, a loaded
                        // remainder of 30.00 and 25.00 still to pay charge 25.00 in points.
                        if (value.compareTo(paymentLeft) > 0) {
                            // Zapłacono więcej, niż do zapłaty
                            pointsValue = receipt.getRcEditorPort().getTotal();
                        } else {
                            pointsValue = value;
                        }
                        // dokonaj płatności w systemie lojalnościowym
                        pmtService.commit(
                                ptinf,
                                receipt.getLoyaltySession(),
                                pointsValue);
                        coupons.addVoucherPayment(paymentButton.line.getForm().getCardPaymentService(),
                                "",
                                pointsValue,
                                receipt.getUuid(),
                                paymentButton.line);
                        paymentButton.line.setAmount(pointsValue);

                        PaymentManager paymentManager = receipt.getRcEditorPort();
                        if (paymentManager.getTotal().isZero()) {
                            // Akceptacja i wyjdź z okienka
                            finishPayment();
                        }
                    } catch (Throwable e) {
                        // Any failure, including one from the loyalty commit, is reported as a
                        // message; the cancelled vouchers and the zeroed amount from the start of
                        // the attempt are not restored here.
                        AppServices.getMessages().showErrorMessage(getActivity(),
                                "Błąd podczas akceptacji płatności punktami PC-Loyalty",
                                "Błąd podczas akceptacji płatności punktami PC-Loyalty: " + e.getMessage(),
                                e);
                    } finally {
                        // The worker thread cannot touch views directly, so the refresh is posted
                        // to the UI thread before the progress dialog closes.
                        refreshAmountsOnUi();
                        progress.finish();
                    }
                }
            }).start();
        }

        @Override
        public void onClick(View v) {
            if (!dismissed && acquireClickLock()) {
                try {
                    processPointsPayment(v);
                } finally {
                    // The guard reopens as soon as the worker thread has started, not when the
                    // points payment ends.
                    resetClickGuard();
                }
            }
        }
    }

    /**
     * The payment form's service is a coupon campaign registered in TAppAndroPos.getVoucherServices().
     */
    private static boolean isCouponCampaign(String serviceName) {
        // A null name, a name the registry does not know, or any exception from the lookup all
        // count as "not a campaign", so that form falls back to the standard amount handler.
        if (serviceName == null) return false;
        try {
            return TAppAndroPos.getVoucherServices().getService(serviceName) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Obsługa klawisza płatności bonami kampanii kuponowej: bony wpisywane w CouponPaymentDialog,
     * ich suma staje się kwotą tej formy płatności.
     */
    private class CampaignCouponClickListener implements View.OnClickListener {

        private final PaymentButton paymentButton;

        private CampaignCouponClickListener(PaymentButton button) {
            super();
            paymentButton = button;
        }

        @Override
        public void onClick(View v) {
            if (!dismissed && acquireClickLock()) {
                try {
                    AppServices.getLogger().log(Level.INFO, "KLAWISZ PMTCPN (" + paymentButton.line.getForm().getName() + ")");
                    // The voucher dialog gets the current remaining total and this entry. Success
                    // and failure both refresh the amounts, and success may also finish the
                    // payment through onCouponChanged.
                    CouponPaymentDialog couponDlg = new CouponPaymentDialog();
                    couponDlg.initPayment(getActivity(), receipt, receipt.getRcEditorPort().getTotal(),
                            paymentButton.line, new app.util.ResultCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    new CouponCallback().onCouponChanged();
                                }

                                @Override
                                public void onFailure(Object error) {
                                    new CouponCallback().onCouponReset();
                                }
                            });
                    couponDlg.show(getActivity().getSupportFragmentManager(), "TAG_DIALOGCOUPONPAYMENT");
                } catch (Exception e) {
                    AppServices.getMessages().showError(getActivity(), R.string.dlg_rp_ErrorOnAccept, e);
                } finally {
                    // As with the other coupon keys, the guard reopens once the voucher dialog is
                    // shown, while that dialog is still open.
                    resetClickGuard();
                }
            }
        }
    }

    /**
     * Obsługa klawisza płatności kuponem
     */
    private class CouponClickListener implements View.OnClickListener {

        private final PaymentButton paymentButton;

        private CouponClickListener(PaymentButton button) {
            super();
            paymentButton = button;
        }

        /**
         * Procedura obsługi przycisku płatności kuponem.
         */
        private void processCouponPayment(View v) {
            // Opens the coupon entry dialog for the remaining total. That dialog changes the entry
            // and reports back through CouponCallback, and this listener never sets an amount
            // itself.
            AppServices.getLogger().log(Level.INFO, "KLAWISZ PMTPCLC (" + paymentButton.line.getForm().getName() + ")");
            // dla kuponów wywołaj wpisanie kuponu
            CouponPaymentDialog2 couponDlg
                    = new CouponPaymentDialog2();
            Decimal totalAmount = receipt.getRcEditorPort().getTotal();

            couponDlg.init(getActivity(), receipt, true,
                    totalAmount, paymentButton.line,
                    new CouponCallback());
            couponDlg.show(getActivity().getSupportFragmentManager(), "TAG_DIALOGCOUPONPAYMENT");

        }

        @Override
        public void onClick(View v) {
            if (!dismissed && acquireClickLock()) {
                try {
                    processCouponPayment(v);
                } finally {
                    resetClickGuard();
                }
            }
        }
    }

    /**
     * Buduje listę form płatności: gotówka, kredyt i karty, pozostałe formy,
     * a na końcu gotówka w innych walutach.
     */
    private List<PaymentEntry> buildPaymentList(final ReceiptEditor doc) {
        // Ordering example: a default currency holding cash, card, check and credit, plus a second
        // currency with cash, yields default cash, card, credit, check, foreign cash. Credit and
        // card keep their stored order. If findDefault throws, only foreign cash entries are
        // listed.
        List<PaymentEntry> paymentList
                = new ArrayList<>();
        final PaymentManager summary
                = doc.getRcEditorPort();

        // Przygotuj kartę płatności gotówkowej
        CurrencyPayments pmtc = null;
        try {
            pmtc = summary.findDefault();
            // Whatever findByFormType returns is added as the first entry, which is the position
            // the Enter key handler in onKey2 checks for cash.
            paymentList.add(
                    pmtc.findByFormType(PaymentType.pt00_Cash));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pmtc != null) {
            // ustaw standardowo karty Credit/Card
            for (int i = 0; i < pmtc.size(); i++) {
                PaymentEntry p = pmtc.get(i);
                PaymentType pt
                        = p.getForm().getType();
                switch (pt) {
                    case pt01_Credit:
                    case pt02_Card:
                        // wstaw jako drugą pozycję
                        paymentList.add(p);
                        break;

                }
            }
            // Ustaw pozostałe formy płatności
            for (int i = 0; i < pmtc.size(); i++) {
                PaymentEntry p
                        = pmtc.get(i);
                PaymentType pt
                        = p.getForm().getType();

                // The three types placed earlier are skipped here, so no default-currency entry of
                // those types is added twice.
                switch (pt) {
                    case pt01_Credit:
                    case pt02_Card:
                    case pt00_Cash:
                        break;
                    default: {
                        paymentList.add(p);
                        break;
                    }
                }
            }
        }

        // Dopisać karty płatności walutami
        for (int i = 0; i < summary.size(); i++) {
            CurrencyPayments ppc
                    = summary.get(i);

            if (!ppc.getCurrency().isDefault()) {
                try {
                    paymentList.add(
                            ppc.findByFormType(PaymentType.pt00_Cash));
                } catch (Exception e) {
                    // brak gotówkowej formy płatności w tej walucie
                }
            }
        }
        return paymentList;
    }

    @Override
    public void onResume() {
        // Applies the fullscreen window flags, then starts the worker that re-enables the keypad.
        // That worker polls until the lifecycle reports RESUMED, which is reached only after this
        // method returns, so the keypad is re-enabled only after the resume completes. The dialog
        // is then registered with the application so the application object can reach it.
        AppServices.getLogger().log(Level.INFO, "OKNO PŁATNOSCI - resume");
        TAppAndroPos apos = TAppAndroPos.getInstance();
        onDismissed();
        onFinished();
        apos.setPaymentDialog(TDialogReceiptPayment.this);
        FragmentActivity activity = getActivity();

        if (activity instanceof KeyboardStateListener) {
            KeyboardStateListener msa = (KeyboardStateListener) activity;
            msa.onKeyboardShown();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Does the reverse of onResume: keys go back to the activity and the application's
        // reference to this dialog is cleared before the fragment pauses.
        AppServices.getLogger().log(Level.INFO, "OKNO PŁATNOSCI - pause");
        onProcessing();
        TAppAndroPos.getInstance().clearPaymentDialog();
        FragmentActivity activity = getActivity();
        if (activity instanceof KeyboardStateListener) {
            KeyboardStateListener msa = (KeyboardStateListener) activity;
            msa.onKeyboardChanged();
        }
        onDismissed();
        super.onPause();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Re-applies the app theme to the activity so that the theme attributes resolved below
        // match the dialog layout.
        getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
        // Pobierz wygląd okna dialogowego
        int resId = ViewUtils.resolveResource(getActivity().getTheme(),
                R.attr.alt_dialogreceiptpayment);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        contentView = inflater.inflate(resId, null);
        setCancelable(true);

        // --- Inicjalizacje różnych komponentów ---
        // Pobierz wyświetlacz kwoty wpłaty.
        amountView = contentView.findViewById(R.id.lt_dlgnum_tvEdit);
        // wartość całego dokumentu)
        totalView = contentView.findViewById(R.id.lt_dlgrp_tvValTotal);
        // wartość do zapłaty (reszta dokumentu)
        remainsView = contentView.findViewById(R.id.lt_dlgrp_tvValRemains);

        // Ustaw ewentualnie obsługę klawisza dokładnego wprowadzania
        amountView.setOnClickListener(new View.OnClickListener() {
            // Tapping the amount opens a separate number dialog. The keypad is released while that
            // dialog is open, and it is restored both when a value is entered and when the dialog
            // is cancelled.
            @Override
            public void onClick(View view) {
                onProcessing();
                new TDialogNum(
                        getString(R.string.app_docNameCashIn),
                        "",
                        2,
                        TAppAndroPos.getInstance().isDotlessMode(),
                        "0.00",
                        true,
                        false,
                        false,
                        new TDialogNum.NumDialogListener() {

                            @Override
                            public void onClosed() {
                            }

                            @Override
                            public void onQuantityEntered(Decimal value, String fAmount, String zeroFAmount) {
                                amountView.setText(fAmount);
                                onFinished();
                            }

                            @Override
                            public void onValueEntered(String info) {
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onFinished();
                            }
                        },
                        false).show(getActivity().getSupportFragmentManager(), "");
            }
        });

        // --- utworz wbudowana klawiature numeryczna ---
        numericKeyboard
                = new NumericKeypad(
                        contentView,
                        amountView,
                        true,
                        2,
                        TAppAndroPos.getInstance().isDotlessMode(),
                        "0.00",
                        getActivity(),
                        this
                );

        // Keypad OK/Cancel keys differ by device: one model hides the whole OK/Cancel bar; the
        // listed models keep only Cancel, which then exits the payment; all others hide both keys
        // and rely on the exit button.
        if (AppServices.getApp().getDeviceInfo()
                .getModel()
                .isAnyOf(DeviceInfo.DeviceModel.K2Pay)) {
            contentView.findViewById(R.id.lt_numkbd_ok_cancel).setVisibility(View.GONE);
        } else if (AppServices.getApp().getDeviceInfo()
                .getModel()
                .isAnyOf(DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax)) {
            final View llanul = contentView.findViewById(R.id.btn_numkbd_OK);
            llanul.setVisibility(View.GONE);
            Button canBtn = contentView.findViewById(R.id.btn_numkbd_Cancel);
            // przypnij przycisk anulowania do rodzica
            final ConstraintLayout.LayoutParams lps = (ConstraintLayout.LayoutParams) canBtn.getLayoutParams();
            // 0 is ConstraintLayout's parent id and -1 means unset, so Cancel drops its top
            // constraint and sits at the bottom of the parent after OK is hidden.
            lps.bottomToBottom = 0;
            lps.topToTop = -1;
            canBtn.requestLayout();
            canBtn.setOnClickListener(view -> onCancelButtonClick(view));
        } else {
            Button canBtn = contentView.findViewById(R.id.btn_numkbd_Cancel);
            Button okBtn = contentView.findViewById(R.id.btn_numkbd_OK);
            canBtn.setVisibility(View.GONE);
            okBtn.setVisibility(View.GONE);
        }

        // --- Klawisz wyjścia
        exitButton = contentView.findViewById(R.id.lt_dlgrp_btnExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPayment();
            }
        });

        // Pobierz wcześniej ustawione karty płatności
        List<PaymentEntry> pl
                = buildPaymentList(receipt);

        // --- Zbuduj przyciski programowe ---
        LinearLayout ltPmtBtns = contentView.findViewById(R.id.lt_dlgrp_ltPmtBtns);

        // pobierz layout pustego wiersza.
        int rowAttr = ViewUtils.resolveResource(
                getActivity().getTheme(),
                R.attr.alt_rowlayout_paymentbuttons);
        // The row template's weightSum sets how many buttons fit in a row. Example: weightSum 3
        // and 7 forms give rows of 3, 3 and 1, and the loop after this one pads the last row with
        // 2 invisible buttons. The float is cut to an int.
        LinearLayout ltRowTmp
                = (LinearLayout) inflater.inflate(rowAttr, null);
        int rowLen = (int) ltRowTmp.getWeightSum();
        LinearLayout ltRow = null;
        for (PaymentEntry p : pl) {
            // Utworz nową linię
            if (ltRow == null || ltRow.getChildCount() >= rowLen) {
                ltRow = (LinearLayout) inflater.inflate(rowAttr, null);
                ltPmtBtns.addView(ltRow);
            }
            // inflate with a root attaches the new view and returns that root, so the new button
            // is the root's last child.
            ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.btn_payment, ltRow);
            View view = vg.getChildAt(vg.getChildCount() - 1);
            if (view != null) {
                if (view instanceof Button) {
                    PaymentButton pt = new PaymentButton((CustomButton) view, p);
                    paymentButtons.add(pt);
                }
            }
            PaymentType type = p.getForm().getType();
            String modelName = p.getForm().getCardPaymentService();
            // Cashback is configured in the "CardPayment" section of the settings and is off by
            // default. The checkbox is shown only while hidden and only if the terminal for a card
            // form reports ready; once shown it stays visible, and a terminal lookup error is only
            // printed.
            boolean allowCashback = AppServices.getApp().getSection("CardPayment").getBoolean("Cashback", false);

            if (type == PaymentType.pt02_Card && allowCashback) {
                try {
                    boolean isCashbackOn = TAppAndroPos.getInstance().getPinpad(modelName).isReadyToUse();

                    CheckBox cashbackCheckAndroidBox = contentView.findViewById(R.id.checkbox_cashback);
                    TextView descriptionView = contentView.findViewById(R.id.description_cashback);

                    if (cashbackCheckAndroidBox != null) {
                        if (cashbackCheckAndroidBox.getVisibility() == View.GONE && isCashbackOn) {

                            cashbackCheckAndroidBox.setVisibility(View.VISIBLE);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (CardPaymentException e) {
                    e.printStackTrace();
                }
            }
        }
        // INVISIBLE keeps each padding view's layout space, so the last row's real buttons stay
        // the same width as those in full rows.
        if (ltRow != null) {
            for (int j = ltRow.getChildCount(); j < rowLen; j++) {
                ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.btn_payment, ltRow);
                View view = vg.getChildAt(vg.getChildCount() - 1);
                // Gdy klawisz ma być niewidoczny za całą szerokością
                view.setVisibility(View.INVISIBLE);
            }
        }
        refreshAmounts();

        // The blurred backdrop is a separate full-screen dialog shown behind this one and
        // dismissed in onDestroyView.
        if (TAppAndroPos.getInstance().isBackgroundBlurEnabled()) {
            showBlurredBackdrop();
        }

        // Przygotuj titleBar okna dialogowego.
        DeviceInfo devInfo = TAppAndroPos.getInstance().getDeviceInfo();
        boolean noTitleBar = devInfo.isCompact()
                || devInfo.getModel().isAnyOf(DeviceInfo.DeviceModel.NexGo);

        Dialog d = new Dialog(getContext());
        // The title feature must be requested before setContentView, otherwise the window rejects
        // the request.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setDialogTitle(d);

        d.setContentView(contentView);
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(true);
        // Back and outside cancellation both go to this fragment's onCancel, which rolls the
        // payments back; touching outside is turned off just above.
        d.setOnCancelListener(this);
        // The window is shown as not focusable and gets the activity's system UI flags before it
        // takes focus, so opening the dialog does not bring back bars the activity hides. The flag
        // is then cleared so that the dialog can take input.
        d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (!noTitleBar) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        d.show();
        // The platform title divider is looked up by name and may not exist, hence the null check
        // before it is coloured.
        View dividerView = d.findViewById(d.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null));
        if (dividerView != null) {
            int col = noTitleBar
                    ? R.color.k17_col_darkgray
                    : R.color.trans;
            dividerView.setBackgroundColor(getResources().getColor(col));
        }

        if (getActivity() != null) {
            d.getWindow().getDecorView().setSystemUiVisibility(
                    getActivity().getWindow().getDecorView().getSystemUiVisibility());
        }
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(d.getWindow().getDecorView(), d.getWindow().getAttributes());
        return d;
    }

    /**
     * Layouts with their own title view show the title there; other layouts get the platform
     * dialog title.
     */
    public void setDialogTitle(final Dialog dialog) {
        TextView tvDialogTitle = contentView.findViewById(R.id.lt_dlgrp_title);
        if (tvDialogTitle != null) {
            if ("".equals(getTitleResId())) {
                View view = contentView.findViewById(R.id.lt_dialog_mem_titleBar);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            } else {
                tvDialogTitle.setText(getTitleResId());
            }
        } else {
            dialog.setTitle(getTitleResId());
        }
    }

    @Override
    public void showMessage(String title, boolean result) {

    }

    /**
     * The callback moves the work off the calling thread because acceptCardTransaction may block
     * while waiting for this fragment to resume.
     */
    @Override
    public void onPaymentResult(Decimal amount) {
        new Thread(() -> {
            acceptCardTransaction(amount);
        }).start();
    }

    /**
     * Change is allowed when the form allows it, or when the overpayment does not exceed the
     * default-currency cash entry. The limit is the remaining total plus this entry's current
     * amount. Example: 30.00 remaining, entry at 0, paying 50.00 makes change 20.00, accepted with
     * 25.00 cash on the receipt and refused with 15.00. Missing default currency or cash also
     * refuses.
     */
    private boolean isChangeAllowed(Decimal paymentTotal, PaymentEntry line) {
        if (line.getForm().isChangeAllowed()) {
            return true;
        }
        PaymentManager summary = receipt.getRcEditorPort();
        PaymentEntry cash;
        try {
            CurrencyPayments pcl = summary.findDefault();
            cash = pcl.findByFormType(PaymentType.pt00_Cash);
        } catch (Exception e) {
            AppServices.getLogger().logException(Level.WARNING,
                    "Kontrola wydania reszty: nie ma domyślnej waluty, albo gotówkowej formy płatności.", e);

            // Nie wykonano pobrania waluty domyślnej, lub innej operacji na walucie domyślnej.
            // Zwróć informację o niemożności wydania reszty
            return false;
        }
        Decimal tot = summary.getTotal().add(line.getAmount());
        Decimal ctot = cash.getAmount();

        if (paymentTotal.compareTo(tot) <= 0) {
            return true;
        }
        if (ctot.compareTo(paymentTotal.subtract(tot)) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Obsługa klawiszy sprzętowych.
     */
    @Override
    public boolean onKey2(int keyCode, KeyEvent event) {
        // The function key toggles a preselection between the first foreign-currency cash key and
        // none. When no such key exists, the selection stays null.
        if (keyCode == KeyEvent.KEYCODE_FUNCTION) {
            // zmiana zaznaczanego przycisku programowego z płatnością
            if (selectedButton == null) {
                for (PaymentButton b : paymentButtons) {
                    if (!b.line.getParent().getCurrency().isDefault()
                            && b.line.getForm().getType() == PaymentType.pt00_Cash) {
                        selectedButton = b;
                        break;
                    }
                }
            } else {
                selectedButton = null;
            }
            return true;
        }
        // Escape acts like the exit button, but while a card payment is open it is consumed and
        // does nothing.
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Anuluj całość operacji płatności dokumentu.
            if (paymentInProgress) {
                AppServices.getLogger().log(Level.INFO, "OKNO PŁATNOSCI - blokada wyjścia, trwa płatność serwisem płatniczym");
                return true;
            }
            if (cancelListener != null) {
                // The escape key cancels the same way as the exit button.
                cancelListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
            if (listener != null) {
                listener.onPaymentCancelled(receipt);
            }
            dismissed = true;
            dismiss();
            return true;
        }
        // Enter presses the preselected key or, without one, the first key only when it is cash.
        // Any other key returns false, leaving it to other handlers.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (selectedButton != null) {
                selectedButton.button.callOnClick();
                return true;
            } else {
                if (paymentButtons.size() > 0) {
                    // Gdy pierwszy przycisk to gotówka, naciśnij go.
                    PaymentButton pb = paymentButtons.get(0);
                    if (pb.line.getForm().getType()
                            == PaymentType.pt00_Cash) {
                        pb.button.callOnClick();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Refused while a terminal payment is open. Otherwise the cancel listener and then the payment
     * listener are told before the dialog dismisses itself.
     */
    private void cancelPayment() {
        if (paymentInProgress) {
            AppServices.getLogger().log(Level.INFO, "OKNO PŁATNOSCI - blokada wyjścia, trwa płatność serwisem płatniczym");
            return;
        }

        if (cancelListener != null) {
            cancelListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        }
        if (listener != null) {
            listener.onPaymentCancelled(receipt);
        }
        dismissed = true;
        dismiss();

    }

    /**
     * Does nothing while any part of the total remains positive; zero, or a negative remainder
     * from overpaying, closes the payment. A failing commit, for example a voucher refused at
     * confirmation, shows an error and leaves the dialog open for correction.
     */
    public void finishPayment() {
        PaymentManager summary = receipt.getRcEditorPort();
        if (summary.getTotal().isPositive()) {
            return;
        }
        // zapłacono całość dokumentu
        try {
            summary.commit();
        } catch (Exception e) {
            // a coupon taken as payment refused at its confirmation: the payment stays open
            AppServices.getMessages().showError(getActivity(), R.string.dlg_rp_ErrorOnAccept, e);
            return;
        }
        if (listener != null) {
            listener.onPaymentCompleted(receipt);
        }
        dismissed = true;
        dismiss();
    }

    public void onEscapeKey() {
    }

    /**
     * Uaktualnij wyświetlane kwoty.
     */
    private void refreshAmounts() {
        // Resets the input and shows the document's signed base next to the unpaid total. It
        // touches views, so worker threads must call refreshAmountsOnUi instead.
        amountView.setText("0.00");
        // Ustaw pozycję kursora
        numericKeyboard.clearInput();
        // Wprowadź całość
        totalView.setText(receipt.getRcEditorPort().getSignedBase().format("0.00"));

        // wartość nierozliczona
        Decimal totalToPay = receipt.getRcEditorPort().getTotal();
        remainsView.setText(totalToPay.format("0.00"));
    }

    private void refreshAmountsOnUi() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshAmounts();
            }
        });
    }

    /**
     * Wyłącza wbudowaną klawiaturę na czas innej operacji.
     */
    @Override
    public void onProcessing() {
        // --- wyłącz funkcjonalność wbudowanej klawiatury ---
        SpecialKeyHandler kbdm = TAppAndroPos.getInstance().getSpecialKeyHandler();
        // Gives hardware keys to the activity while another dialog or message is in front, so that
        // keypad entries do not change the amount behind it.
        if (numericKeyboard != null) {
            if (kbdm != null) {
                // oddaj obsługę klawiatury aktywności.
                kbdm.removeListener(numericKeyboard);
                FragmentActivity activity = getActivity();
                if (activity instanceof ActivityKeyHandler) {
                    ActivityKeyHandler ma = (ActivityKeyHandler) activity;
                    kbdm.addListener(ma);
                }
            }
        }
    }

    /**
     * Kliknięcie w przycisk anulowania
     */
    private void onCancelButtonClick(View v) {
        cancelPayment();
    }

    /**
     * Reopens the payment keys for the next press.
     */
    public void resetClickGuard() {
        clickCount = 0;
    }

    /**
     * Runs on a worker thread started by onFinished. It polls every 20 ms, with no time limit,
     * until the fragment is resumed, then moves key handling from the activity back to the keypad.
     * Its final guard reset is also what reopens the keys after an integrated card payment.
     */
    private void registerKbdListener() {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            AppServices.getLogger().log(Level.WARNING, "Brak aktywnego okna aplikacji podczas operacji registerKbdListener()."
                    + " Oczekiwanie na zmianę stanu...");
            while (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                StringUtils.sleep(20);
            }
        }

        //-------- włączenie wbudowanej klawiatury ------
        SpecialKeyHandler kbdm = TAppAndroPos.getInstance().getSpecialKeyHandler();
        if (numericKeyboard != null && kbdm != null) {
            FragmentActivity activity = getActivity();

            if (activity instanceof ActivityKeyHandler) {
                ActivityKeyHandler ma = (ActivityKeyHandler) activity;
                kbdm.removeListener(ma);
            }
            kbdm.addListener(numericKeyboard);
        }
        // Można ponawiać klawisze
        resetClickGuard();
    }

    /**
     * Example: after a reset the first press raises the count to 1 and passes, while a second
     * press before the next reset raises it to 2 and is refused.
     */
    public boolean acquireClickLock() {
        // Bezpiecznik od wielokrotnego naciskania przycisku płatności.
        clickCount++;
        return (clickCount == 1);
    }

    @Override
    public void onFailure() {
        // The card dialog reports a failed or abandoned terminal payment here, which allows
        // exiting again.
        this.paymentInProgress = false;
    }

    // acceptuj transakcję kartą lub czekiem
    private void acceptCardTransaction(Decimal amount) {
        // Called on a worker thread. It waits until this fragment is resumed again, clears the
        // in-progress flag, adds the amount the terminal confirmed to the payment manager,
        // refreshes the display on the UI thread and then tries to finish.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            AppServices.getLogger().log(Level.WARNING, "Brak aktywnego okna aplikacji podczas operacji acceptedCardTransaction()."
                    + " Oczekiwanie na zmianę stanu...");
            while (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                StringUtils.sleep(20);
            }
        }
        paymentInProgress = false;
        // przypisanie płatności
        receipt.getRcEditorPort().addCardPayment(amount);
        // Odświeżenie obrazu
        refreshAmountsOnUi();
        // zakończenie płatności, gdy całość dokumentu została zapłacona.
        finishPayment();
    }

    /**
     * A second request while one is open is ignored. The flag is set before the card dialog is
     * created, so exit and escape are blocked from this point, and the receipt's UUID string is
     * passed as the last argument.
     */
    private void openCardPayment(Decimal amount, Decimal total,
                                 PaymentEntry line, boolean cashback, String authCode) {

        if (!paymentInProgress) {
            paymentInProgress = true;
            TDialogMem_CardPayment dlg = new TDialogMem_CardPayment(getActivity(),
                    TransactionContext.OperationType.CPD_Sale,
                    amount,
                    total,
                    line,
                    this,
                    cashback,
                    authCode
            );
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dlg.show(getActivity().getSupportFragmentManager(), "TAG_CARDPAYMENT");
                }
            });
        }
    }

    @Override
    public void onStart() {
        // Sizes the window by device: the listed models fill the screen, small screens take full
        // width, and others take their width from the theme's dlg_pmt_width. finishPayment runs
        // afterwards so that an already settled receipt closes right away.
        super.onStart();
        if (getDialog() != null) {
            DeviceInfo devInfo = TAppAndroPos.getInstance().getDeviceInfo();
            if (devInfo.getModel().isAnyOf(DeviceInfo.DeviceModel.SunmiPortrait,
                    DeviceInfo.DeviceModel.K2Pay,
                    DeviceInfo.DeviceModel.Pax)) {
                getDialog().getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (ViewUtils.isSmallScreen(getActivity())) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                TypedValue v = new TypedValue();
                Resources.Theme apt = getActivity().getTheme();
                apt.resolveAttribute(R.attr.dlg_pmt_width, v, true);
                getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(v.resourceId),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // zakończ, jeśli dokument jest już opłacony.
        finishPayment();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance the dismiss message is cleared, so destroying the view does not
        // dismiss the dialog. The blurred backdrop dialog, if one was shown, is closed together
        // with this view.
        if ((this.getDialog() != null) && this.getRetainInstance()) {
            this.getDialog().setDismissMessage(null);
        }
        super.onDestroyView();

        if (this.dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDismissed() {
        // On every device model except Common, and only while the dialog exists, the dialog window
        // is set fullscreen with the system UI flags given here; onPause and onResume both
        // re-apply this.
        TAppAndroPos app = TAppAndroPos.getInstance();
        if (DeviceInfo.DeviceModel.Common != app.getDeviceInfo().getModel()) {
            if (app.isSdkAtLeast(Build.VERSION_CODES.KITKAT) && getDialog() != null) {
                window = getDialog().getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.getDecorView().setSystemUiVisibility(5894);
            }
        }
    }

    @Override
    public void onFinished() {
        // registerKbdListener may block until resume, so it always runs on its own thread.
        new Thread(() -> registerKbdListener()).start();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Anuluj dokonane czasowe płatności
        PaymentManager summary = receipt.getRcEditorPort();
        // The temporary payments are undone before the caller hears of the cancellation, so the
        // caller gets back a receipt with nothing paid.
        summary.rollback();
        if (listener != null) {
            listener.onPaymentCancelled(receipt);
        }
        super.onCancel(dialog);
    }

    /**
     * Both invoice kinds get the invoice title; every other document kind gets the receipt payment
     * title.
     */
    private int getTitleResId() {
        if ((receipt.getDocumentKind() == DocumentType.dtInvoice)
                || (receipt.getDocumentKind() == DocumentType.dtInvoiceFromReceipt)) {
            return R.string.dlg_inv_Title;
        } else {
            return R.string.dlg_rp_Title;
        }
    }

    /**
     * Opens a transparent full-screen dialog behind the payment dialog, using the same focus
     * sequence as onCreateDialog. The worker thread only posts back to the UI thread, so the
     * screenshot is taken in a later UI step after the backdrop has been shown.
     */
    private void showBlurredBackdrop() {
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // Apply the same system UI visibility as the parent activity
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());

        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // utwórz rozmytą kopię ekranu jako tło
                        Bitmap blurredImage = ViewUtils.blur(ViewUtils.takeScreenshot(getActivity()), TAppAndroPos.getInstance().getBlurRadius(), getActivity());
                        Drawable xD = new ColorDrawable(0);
                        BitmapDrawable backDrawable = new BitmapDrawable(getActivity().getResources(), blurredImage);
                        Drawable[] layers = {xD, backDrawable};
                        // The transition runs from transparent to the blurred screenshot, and a
                        // duration of 0 switches to the blurred image at once.
                        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                        transitionDrawable.setCrossFadeEnabled(true);
                        dialog.getWindow().setBackgroundDrawable(transitionDrawable);
                        transitionDrawable.startTransition(0);
                    }
                });
            }
        }).start();
    }

}
