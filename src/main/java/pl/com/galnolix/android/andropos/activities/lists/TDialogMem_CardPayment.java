/*
 * Runs one card-terminal operation on a background thread and acts as the terminal's user
 * interface through CardPaymentUi. onCreateDialog looks up the views, registers the dialog with
 * the application and starts PaymentWorker. The worker builds a TransactionContext from the
 * amount, cashier, receipt counter and extra amounts, hands it to the session that the
 * PaymentDevice creates, and reports outcomes through PaymentCallback. Terminal prompts post
 * layout changes to the UI thread, then poll the shared result field every 100 ms until a click, a
 * cancel check or a timeout fills it. Activity results are stored by onActivityResult and replayed
 * from onResume into handleCardResult, while waiting and paused decide whether the dialog buttons
 * answer a prompt or close the dialog.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import pl.com.galnolix.android.andropos.R;
import app.dialogs3.SpecialKeyHandler;
import app.dialogs3.NumericKeypad;
import receiptpayment.PaymentEntry;
import app.catalog.Operator;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.commonui.ActivityResult;
import pl.com.galnolix.android.commonui.controls.CustomButton;
import fiscal.text.StringUtils;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import decimal.Amounts;
import app.tlv.CardPaymentUi;
import app.tlv.CardPaymentException;
import app.tlv.PaymentFactory;
import app.tlv.TransactionContext;
import app.tlv.EventHandler;
import app.tlv.PaymentDevice;
import app.db.PosDatabase;
import app.payment.PaymentSession;
import garbelio.ElbeVikPaymentHandler;
import fiscal.printer2.FiscalPrinter;

public class TDialogMem_CardPayment extends TDialogMem_Base implements CardPaymentUi {
  /**
   * Operation chosen at construction; the worker checks it against the device's capability flags
   * and passes it to PaymentFactory, and CPD_DayReport also forces a zero amount into the request.
   */
  private final TransactionContext.OperationType paymentType;
  /**
   * Amount put into the request for every type except CPD_DayReport; the constructor without an
   * amount sets ZERO.
   */
  private final Decimal amount;
  /**
   * Used by the worker to start sessions and to dismiss the dialog, and by dismiss() to post
   * notifyDismissed; when it is null, dismiss() skips that notification.
   */
  private final Activity hostActivity;
  private Button okButton;
  private Button yesButton;
  private Button noButton;
  private Button cancelButton;
  private TextView messageView;
  /**
   * A single params object that is assigned to several buttons, so a later change to its weight or
   * margins reaches every button holding it at the next layout pass.
   */
  private LinearLayout.LayoutParams buttonLayout;
  private EditText inputField;
  /**
   * Text of the menu button clicked last; createPaymentOperation resets it to "" before each
   * prompt and returns it for menu prompts.
   */
  private String selectedLabel;
  private final PaymentDevice cardService;
  /**
   * Set by the worker only for ActivityCardProcess and ElbeVikPaymentHandler sessions;
   * handleCardResult reads it together with paymentRequest when the activity result arrives.
   */
  private EventHandler activeProcess;
  private TransactionContext paymentRequest;
  private String reference;
  /**
   * Null while a prompt is pending. Button handlers, the cancel check and the timeout fill it, and
   * each polling loop ends as soon as it is non-null; it is shared between the prompting thread
   * and the UI thread.
   */
  ButtonResult result = null;
  /**
   * True only while createPaymentOperation, logError or showStatus waits, so that applyWindowFlags
   * and requestCancel answer the prompt instead of dismissing the dialog.
   */
  boolean waiting = false;
  /**
   * Set by showWaitDialog and cleared by hideWaitDialog; while it is true and no prompt waits,
   * applyWindowFlags and requestCancel do nothing.
   */
  boolean paused = false;
  private final PaymentWorker worker;
  /**
   * Receipt counter read by the full constructor; it stays 0 if the document lookup throws, and it
   * is sent in the request.
   */
  private int receiptNumber = 0;
  /**
   * Null for the two short constructors; every use below checks for null before calling it.
   */
  private PaymentCallback callback = null;
  /**
   * Payment entry whose amount is set to amountDue whenever a session reports success.
   */
  private PaymentEntry journal = null;
  private Decimal amountDue = null;
  /**
   * Created in onCreateDialog; onResume adds it to the application's SpecialKeyHandler and onPause
   * removes it.
   */
  private NumericKeypad keyboardHelper = null;
  /**
   * Selects CP_CB_PROCESS or CP_CB_SKIP for the request and adds a top margin in the OkCancel
   * layout.
   */
  private boolean printReceipt;
  /**
   * Activity result held between onActivityResult and the next onResume.
   */
  private ActivityResult activityResult = null;
  /**
   * These three stay ZERO unless the eleven-argument constructor sets them; they are passed as the
   * last three amounts of the request.
   */
  private Decimal cashback = Amounts.ZERO;
  private Decimal cashbackFee = Amounts.ZERO;
  private Decimal tip = Amounts.ZERO;

  /**
   * Takes the device directly; callback, journal and reference stay null, so outcomes are not
   * reported and receiptNumber stays 0.
   */
  public TDialogMem_CardPayment(final Activity activity, 
                                TransactionContext.OperationType requestType,
                                final Decimal paymentAmount,
                                PaymentDevice service) {
    paymentType = requestType;
    amount = paymentAmount;
    // The worker keeps this dialog as the UI for the session; it starts running only when
    // onCreateDialog calls startWorker.
    worker = new PaymentWorker(this); 
    hostActivity = activity;
    this.cardService = service;
  }

  /**
   * Same as the constructor above, but with a ZERO amount.
   */
  public TDialogMem_CardPayment(final Activity activity,
                                TransactionContext.OperationType requestType,
                                PaymentDevice service) {
    paymentType = requestType;
    amount = Amounts.ZERO;
    worker = new PaymentWorker(this);
    hostActivity = activity;
    this.cardService = service;
  }

  /**
   * Posted to the UI thread after an ElbeVikPaymentHandler result fails, so the operator can close
   * the dialog with OK.
   */
  private void showExternalProcessError(Exception exception) {
    this.messageView.setText(getString(R.string.alertUi_error) + "\n" + exception.getMessage());
    this.okButton.setEnabled(true);
  }

  /**
   * Runs on the UI thread, posted by createPaymentOperation. It first enables all controls, then
   * picks the visible buttons for the DialogType, sizes them through the shared params (Ok and
   * Cancel get 1.0, YesNo and OkCancel 0.5 each, YesNoCancel 0.33 each) and finally configures the
   * input field. For menu types, message carries the labels and name becomes the shown text.
   */
  private void setupDialog(String inputText, String message, DialogType buttonConstellation, String name,
                           List<CustomButton> list, InputType inputType) {
    // Null and empty both clear the field, so text left from the previous prompt never shows.
    if (inputText == null || inputText.length() <= 0) {
      this.inputField.setText("");
    } else {
      this.inputField.setText(inputText);
    }
    this.messageView.setText(message);
    this.cancelButton.setEnabled(true);
    this.okButton.setEnabled(true);
    this.yesButton.setEnabled(true);
    this.noButton.setEnabled(true);
    this.inputField.setEnabled(true);

    switch (buttonConstellation) {
      case Ok:
        this.buttonLayout.weight = 1.0f;
        this.cancelButton.setVisibility(View.GONE);
        this.okButton.setVisibility(View.VISIBLE);
        this.yesButton.setVisibility(View.GONE);
        this.noButton.setVisibility(View.GONE);
        this.okButton.setLayoutParams(this.buttonLayout);
        break;
      case YesNo:
      case NoYes:
        this.buttonLayout.weight = 0.5f;
        this.cancelButton.setVisibility(View.GONE);
        this.okButton.setVisibility(View.GONE);
        this.yesButton.setVisibility(View.VISIBLE);
        this.noButton.setVisibility(View.VISIBLE);
        this.yesButton.setLayoutParams(this.buttonLayout);
        this.noButton.setLayoutParams(this.buttonLayout);
        break;
      case YesNoCancel:
        this.buttonLayout.weight = 0.33f;
        this.cancelButton.setVisibility(View.VISIBLE);
        this.okButton.setVisibility(View.GONE);
        this.yesButton.setVisibility(View.VISIBLE);
        this.noButton.setVisibility(View.VISIBLE);
        this.cancelButton.setLayoutParams(this.buttonLayout);
        this.yesButton.setLayoutParams(this.buttonLayout);
        this.noButton.setLayoutParams(this.buttonLayout);
        break;
      case OkCancel:
        this.buttonLayout.weight = 0.5f;
        this.cancelButton.setVisibility(View.VISIBLE);
        this.okButton.setVisibility(View.VISIBLE);
        this.yesButton.setVisibility(View.GONE);
        this.noButton.setVisibility(View.GONE);
        // The top margin is set on the shared params, so it applies to both Cancel and OK in this
        // layout.
        if (this.printReceipt) {
          this.buttonLayout.setMargins(0, 40, 0, 0);
        }
        this.cancelButton.setLayoutParams(this.buttonLayout);
        this.okButton.setLayoutParams(this.buttonLayout);
        break;
      case Cancel:
        this.buttonLayout.weight = 1.0f;
        this.cancelButton.setVisibility(View.VISIBLE);
        this.okButton.setVisibility(View.GONE);
        this.yesButton.setVisibility(View.GONE);
        this.noButton.setVisibility(View.GONE);
        this.cancelButton.setLayoutParams(this.buttonLayout);
        break;
      case Menu:
      case MenuCancel:
        this.messageView.setText(name);
        // menu entries come as one ';'-separated string
        String[] labels = StringUtils.split(message, ";");
        if (buttonConstellation == DialogType.MenuCancel) {
          this.cancelButton.setVisibility(View.VISIBLE);
          this.buttonLayout.weight = 1.0f;
          this.cancelButton.setLayoutParams(this.buttonLayout);
        } else {
          this.cancelButton.setVisibility(View.GONE);
        }
        this.okButton.setVisibility(View.GONE);
        this.yesButton.setVisibility(View.GONE);
        this.noButton.setVisibility(View.GONE);

        // Each menu button gets an equal share of the row or column, e.g. four labels give 0.25
        // each.
        this.buttonLayout.weight = 1.0f / ((float) labels.length);
        LinearLayout linearLayout = this.contentView.findViewById(R.id.ll_buttons_menu);
        LayoutInflater layoutInflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Exactly two labels without a Cancel button sit side by side; any other count, or a
        // MenuCancel prompt, stacks the buttons vertically.
        if (labels.length == 2 && buttonConstellation != DialogType.MenuCancel) {
          linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
          linearLayout.setOrientation(LinearLayout.VERTICAL);
        }
        for (int i = 0; i < labels.length; i++) {
          // Each label inflates a fresh copy of the dialog layout only to borrow one button from
          // it.
          View inflate =
            layoutInflater.inflate(R.layout.lt_dialog_mem_cardpayment,null,false);
          // A label equal to "NIE" (ignoring case) takes the cancel-button template and any other
          // label takes the OK template, so the two kinds keep their own look.
          CustomButton button =  (
            "NIE".equalsIgnoreCase(labels[i])
            ? inflate.findViewById(R.id.dlg_mem_btnCancel)
            : inflate.findViewById(R.id.dlg_mem_btnOk));
          // The tag records the label's index; the click handler reads only the button text.
          button.setTag(i);
          button.setText(labels[i]);
          button.setLayoutParams(this.buttonLayout);
          // On these device models the menu buttons get a different background drawable; all other
          // models keep the template's background.
          switch (TAppAndroPos.getInstance().getDeviceInfo().getModel()) {
            case Sunmi:
            case SunmiPortrait:
            case K2Pay:
              button.setBackgroundResource(R.drawable.su1_btn_std_color1);
              break;
            default:
              break;
          }
          // Android allows a view only one parent, so the button is detached from its inflated
          // copy before it is added to the menu row.
          if (button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
          }
          // The caller's list collects the buttons so hideDialogButtons can hide and disable them
          // once the prompt ends.
          list.add(button);
          linearLayout.addView(button);
          // A click stores the label and sets result to Ok, which ends the polling in
          // createPaymentOperation.
          button.setOnClickListener(this::onMenuButtonClicked);
        }
        break;
      default:
        break;
    }

    // Without an input type the field is hidden and the method returns; the button layout above is
    // already set.
    if (inputType == null) {
      this.inputField.setVisibility(View.GONE);
      return;
    }
    // Amount allows decimal digits, Num only digits, Password masked text and the text types plain
    // text; any other value hides the field.
    switch (inputType) {
      case Alpha:
      case AlphaNum:
      case CardData:
      case All:
        this.inputField.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        this.inputField.setVisibility(View.VISIBLE);
        break;
      case Amount:
        this.inputField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        this.inputField.setVisibility(View.VISIBLE);
        break;
      case Num:
        this.inputField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        this.inputField.setVisibility(View.VISIBLE);
        break;
      case Capital:
        this.inputField.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        this.inputField.setVisibility(View.VISIBLE);
        break;
      case Password:
        this.inputField.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.inputField.setVisibility(View.VISIBLE);
        break;
      default:
        this.inputField.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Runs after a prompt ends. It hides and disables the menu buttons, which stay in the layout,
   * and leaves one disabled OK at full width, so no click can land between prompts.
   */
  private void hideDialogButtons(List<CustomButton> list) {
    for (CustomButton button : list) {
      button.setVisibility(View.GONE);
      button.setEnabled(false);
    }
    this.buttonLayout.weight = 1.0f;
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.VISIBLE);
    this.inputField.setVisibility(View.GONE);
    this.cancelButton.setEnabled(false);
    this.okButton.setEnabled(false);
    this.yesButton.setEnabled(false);
    this.noButton.setEnabled(false);
    this.inputField.setEnabled(false);
    this.okButton.setLayoutParams(this.buttonLayout);
  }

  /**
   * Runs on the prompting thread after the wait ends and checks the field text against the input
   * type. On failure it shows a message, sleeps 2 s so it can be read, and returns false, which
   * createPaymentOperation turns into a Reverse result. A Cancel result skips all checks, and
   * types other than Amount, Alpha, AlphaNum, Num and Capital always pass.
   */
  private boolean validateInput(InputType inputType) {
    String message;
    if (this.result == ButtonResult.Cancel) {
      return true;
    }
    if (inputType == InputType.Amount) {
      try {
        // The parsed value is discarded; only whether parsing throws matters.
        Amounts.parse(this.inputField.getText().toString());
        // The amount was parsed as typed, and only afterwards are dots shown as commas in the
        // field. The caller waits until the field has been updated.
        FutureTask<Void> replaced = new FutureTask<>(this::replaceDecimalPoint, null);
        getActivity().runOnUiThread(replaced);
        try {
          // get() blocks until the UI thread has run the replacement. An interrupt restores the
          // flag and the input still counts as valid.
          replaced.get();
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
        }
        return true;
      } catch (NumberFormatException e) {
        message = this.getString(R.string.lt_dialog_mem_card_payment_validate_numb);
        this.showMessage(message);
        StringUtils.sleep(2000);
        return false;
      }
    }
    // Letters and space characters only, e.g. "ab c" passes and "ab1" fails at '1'; empty text
    // passes because the loop never runs.
    if (inputType == InputType.Alpha) {
      for (int i = 0; i < this.inputField.getText().toString().length(); i++) {
        char charAt = this.inputField.getText().toString().charAt(i);
        if (!(
                Character.isLetter(charAt)
                        || Character.isSpaceChar(charAt))) {
          message = this.getString(R.string.lt_dialog_mem_card_payment_validate_letters_space);
          this.showMessage(message);
          StringUtils.sleep(2000);
          return false;
        }
      }
      return true;
    } else if (inputType == InputType.AlphaNum) {
      for (int i = 0; i < this.inputField.getText().toString().length(); i++) {
        char charAt = this.inputField.getText().toString().charAt(i);
        if (!(
                Character.isLetterOrDigit(charAt) ||
                        Character.isSpaceChar(charAt) ||
                        charAt == '.' ||
                        charAt == ',')) {
          message = this.getString(R.string.lt_dialog_mem_card_payment_validate_letters_space_digit);
          this.showMessage(message);
          StringUtils.sleep(2000);
          return false;
        }
      }
      return true;
    } else if (inputType == InputType.Num) {
      for (int i = 0; i < this.inputField.getText().toString().length(); i++) {
        if (!Character.isDigit(this.inputField.getText().toString().charAt(i))) {
          message = this.getString(R.string.lt_dialog_mem_card_payment_validate_digit);
          this.showMessage(message);
          StringUtils.sleep(2000);
          return false;
        }
      }
      return true;
    } else if (inputType != InputType.Capital) {
      return true;
    } else {
      for (int i = 0; i < this.inputField.getText().toString().length(); i++) {
        char charAt = this.inputField.getText().toString().charAt(i);
        if (!(Character.isDigit(charAt) || Character.isUpperCase(charAt))) {
          message = this.getString(R.string.lt_dialog_mem_card_payment_validate_uppercase_digit);
          this.showMessage(message);
          StringUtils.sleep(2000);
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Any non-null result ends the polling loops; showConfirmation and requestInput return true only
   * for Yes.
   */
  private void onYes() {
    this.result = ButtonResult.Yes;
  }

  private void onNo() {
    this.result = ButtonResult.No;
  }

  /**
   * Shows the amount with commas after it has been parsed, e.g. "12.50" becomes "12,50".
   */
  private void replaceDecimalPoint() {
    this.inputField.setText(this.inputField.getText().toString().replace('.', ','));
  }

  /**
   * Posted by translate; the task does nothing.
   */
  private static void emptyUiTask() {
  }

  /**
   * Follows logError: back to a single disabled OK at full width, with the input field disabled
   * too.
   */
  private void resetAfterError() {
    this.buttonLayout.weight = 1.0f;
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.VISIBLE);
    this.okButton.setLayoutParams(this.buttonLayout);
    this.cancelButton.setEnabled(false);
    this.okButton.setEnabled(false);
    this.yesButton.setEnabled(false);
    this.noButton.setEnabled(false);
    this.inputField.setEnabled(false);
  }

  /**
   * Follows showStatus and leaves the same layout and disabled state as resetAfterError.
   */
  private void resetAfterFailureMessage() {
    this.buttonLayout.weight = 1.0f;
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.VISIBLE);
    this.okButton.setLayoutParams(this.buttonLayout);
    this.cancelButton.setEnabled(false);
    this.okButton.setEnabled(false);
    this.yesButton.setEnabled(false);
    this.noButton.setEnabled(false);
    this.inputField.setEnabled(false);
  }

  /**
   * Follows showConfirmation and restores the single-OK layout; it leaves each control's enabled
   * state as it was.
   */
  private void resetAfterQuestion() {
    this.buttonLayout.weight = 1.0f;
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.VISIBLE);
    this.okButton.setLayoutParams(this.buttonLayout);
  }

  /**
   * Follows requestInput; the same layout reset as resetAfterQuestion.
   */
  private void resetAfterYesNo() {
    this.buttonLayout.weight = 1.0f;
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.VISIBLE);
    this.okButton.setLayoutParams(this.buttonLayout);
  }

  /**
   * Resolves the device itself: the card service named on the payment form, or "" when paymentInfo
   * is null, is passed to getPinpad. A CardPaymentException leaves cardService null, and the
   * worker then fails with the no-service message.
   */
  public TDialogMem_CardPayment(final Activity activity, TransactionContext.OperationType requestType,
                                final Decimal paymentAmount,
                                final Decimal saleAmount,
                                final PaymentEntry paymentInfo,
                                final PaymentCallback listener,
                                final boolean printReceipt,
                                final String reference) {

    paymentType = requestType;
    hostActivity = activity;
    this.callback = listener;
    this.journal = paymentInfo;
    amount = paymentAmount;
    this.amountDue = saleAmount;
    this.printReceipt = printReceipt;
    this.reference = reference;
    worker = new PaymentWorker(this);
    PaymentDevice serviceOld = null;

    try {
      // Any failure reading the receipt counter leaves receiptNumber at 0.
      this.receiptNumber = TAppAndroPos.getInstance().describeDocument(PosDatabase.DocumentType.dtReceipt, 0).counter;
    } catch (Exception ignored) {
    }
    try {
      String cleared;
      if (paymentInfo != null) {
        cleared = paymentInfo.getForm().getCardPaymentService();
      }
      else {
        cleared = "";
      }
      serviceOld = TAppAndroPos.getInstance().getPinpad(cleared);
    } catch (CardPaymentException ignored) {
    }
    cardService = serviceOld;
  }

  /**
   * The sale with the amounts the terminal adds to it: cashback paid out, its fee and the tip
   * (the request's last three amounts).
   */
  public TDialogMem_CardPayment(final Activity activity, TransactionContext.OperationType requestType,
                                final Decimal paymentAmount,
                                final Decimal saleAmount,
                                final PaymentEntry paymentInfo,
                                final PaymentCallback listener,
                                final boolean printReceipt,
                                final String reference,
                                final Decimal cashback,
                                final Decimal cashbackFee,
                                final Decimal tip) {
    // Delegates first, then overwrites the three ZERO defaults with the values given, null
    // included.
    this(activity, requestType, paymentAmount, saleAmount, paymentInfo, listener, printReceipt, reference);
    this.cashback = cashback;
    this.cashbackFee = cashbackFee;
    this.tip = tip;
  }

  /**
   * Reads the label from the clicked view, since the tagged index is not used; setting result last
   * ends the wait only after selectedLabel is in place.
   */
  private void onMenuButtonClicked(View view) {
    Button button = (Button) view;
    this.selectedLabel = button.getText().toString();
    this.result = ButtonResult.Ok;
  }

  /**
   * Posted after an ActivityCardProcess result fails; OK is enabled so the operator can close the
   * dialog.
   */
  private void showActivityProcessError(Exception e) {
    this.messageView.setText(this.getString(R.string.alertUi_error) + "\n" + e.getMessage());
    this.okButton.setEnabled(true);
  }

  /**
   * Used by logError. It shows the message with e.toString() (exception class and message),
   * enables all controls and shows only OK at full width.
   */
  private void displayError(String message, Exception e) {
    this.messageView.setText(message + "\n" + e.toString());
    this.cancelButton.setEnabled(true);
    this.okButton.setEnabled(true);
    this.yesButton.setEnabled(true);
    this.noButton.setEnabled(true);
    this.inputField.setEnabled(true);
    this.buttonLayout.weight = 1.0f;
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.VISIBLE);
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.okButton.setLayoutParams(this.buttonLayout);
  }

  /**
   * Posted by clearScreen so the dismissal runs on the UI thread.
   */
  private void closeDialog() {
    this.dismiss();
  }

  /**
   * Used by hideMessage: one disabled OK and a disabled Cancel; the Yes, No and input states are
   * left as they were.
   */
  private void showDisabledOk() {
    this.buttonLayout.weight = 1.0f;
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.VISIBLE);
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.okButton.setLayoutParams(this.buttonLayout);
    this.okButton.setEnabled(false);
    this.cancelButton.setEnabled(false);
  }

  /**
   * Used by refreshScreen: only Cancel is shown and enabled, and its layout params are not
   * changed.
   */
  private void showCancelOnly() {
    this.cancelButton.setVisibility(View.VISIBLE);
    this.okButton.setVisibility(View.GONE);
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.cancelButton.setEnabled(true);
  }

  /**
   * showWaitDialog and hideWaitDialog post these two methods to toggle OK.
   */
  private void enableOk() {
    this.okButton.setEnabled(true);
  }

  private void disableOk() {
    this.okButton.setEnabled(false);
  }

  /**
   * Posted by dismiss() on the host activity's UI thread.
   */
  private void notifyDismissed() {
    if (this.callback != null) {
      this.callback.onDismissed();
    }
  }

  private void onNoClicked(View view) {
    this.onNo();
  }

  private void onYesClicked(View view) {
    this.onYes();
  }

  /**
   * Goes through requestCancel, which answers a waiting prompt with Cancel or otherwise dismisses
   * the dialog.
   */
  private void onCancelClicked(View view) {
    this.requestCancel();
  }

  /**
   * Used by showStatus; the same layout as displayError, but with the plain message only.
   */
  private void displayFailureMessage(String message) {
    this.messageView.setText(message);
    this.cancelButton.setEnabled(true);
    this.okButton.setEnabled(true);
    this.yesButton.setEnabled(true);
    this.noButton.setEnabled(true);
    this.inputField.setEnabled(true);
    this.buttonLayout.weight = 1.0f;
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.VISIBLE);
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.okButton.setLayoutParams(this.buttonLayout);
  }

  /**
   * Used by requestInput: Yes and No at 0.5 each, both enabled; displayYesNoAgain below gives
   * showConfirmation the same layout.
   */
  private void displayYesNo(String s) {
    this.messageView.setText(s);
    this.buttonLayout.weight = 0.5f;
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.GONE);
    this.yesButton.setVisibility(View.VISIBLE);
    this.noButton.setVisibility(View.VISIBLE);
    this.yesButton.setLayoutParams(this.buttonLayout);
    this.noButton.setLayoutParams(this.buttonLayout);
    this.yesButton.setEnabled(true);
    this.noButton.setEnabled(true);
  }

  private void displayYesNoAgain(String s) {
    this.messageView.setText(s);
    this.buttonLayout.weight = 0.5f;
    this.cancelButton.setVisibility(View.GONE);
    this.okButton.setVisibility(View.GONE);
    this.yesButton.setVisibility(View.VISIBLE);
    this.noButton.setVisibility(View.VISIBLE);
    this.yesButton.setLayoutParams(this.buttonLayout);
    this.noButton.setLayoutParams(this.buttonLayout);
    this.yesButton.setEnabled(true);
    this.noButton.setEnabled(true);
  }

  /**
   * Changes only the text; buttons and the field keep their state.
   */
  private void displayMessage(String s) {
    this.messageView.setText(s);
  }

  @Override
  public void onResume() {
    if (this.keyboardHelper != null) {
      TAppAndroPos.getInstance().getSpecialKeyHandler().addListener(this.keyboardHelper);
    }
    super.onResume();
    // A result stored by onActivityResult(int, int, Intent) is replayed here once the dialog has resumed. It is
    // then cleared in finally, so it is handled at most once even if handling throws.
    if (this.activityResult != null) {
      try {
        this.handleCardResult(this.activityResult.requestCode,
                this.activityResult.resultCode, this.activityResult.data);
      } finally {
        this.activityResult = null;
      }
    }
  }

  @Override
  public void onPause() {
    if (this.keyboardHelper != null) {
      SpecialKeyHandler manager = TAppAndroPos.getInstance().getSpecialKeyHandler();
      if (manager != null) {
        manager.removeListener(this.keyboardHelper);
      }
    }
    super.onPause();
  }

  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    Dialog dialog = super.onCreateDialog(bundle);
    /** po tym wywołaniu superta, mam widok contentView dostępny **/
    this.messageView = this.contentView.findViewById(R.id.tv_message);
    this.cancelButton = this.contentView.findViewById(R.id.dlg_mem_btnCancel);
    this.okButton = this.contentView.findViewById(R.id.dlg_mem_btnOk);
    this.yesButton = this.contentView.findViewById(R.id.dlg_mem_btnYes);
    this.noButton = this.contentView.findViewById(R.id.dlg_mem_btnNo);
    this.inputField = this.contentView.findViewById(R.id.et_dialog);
    this.cancelButton.setOnClickListener(this::onCancelClicked);
    this.yesButton.setOnClickListener(this::onYesClicked);
    this.noButton.setOnClickListener(this::onNoClicked);
    this.buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    this.buttonLayout.weight = 1.0f;
    this.okButton.setVisibility(View.VISIBLE);
    this.yesButton.setVisibility(View.GONE);
    this.noButton.setVisibility(View.GONE);
    this.cancelButton.setVisibility(View.GONE);
    this.inputField.setVisibility(View.GONE);
    this.okButton.setLayoutParams(this.buttonLayout);
    // The dialog registers itself globally here; dismiss() clears the registration when the dialog
    // closes.
    this.keyboardHelper = new NumericKeypad(this.contentView, this.inputField, true, 2, false, "", getActivity(), null);
    TAppAndroPos.getInstance().setCardPaymentDialog(this);
    // The worker starts last; Thread.start makes every field assigned above visible to the worker
    // thread.
    startWorker();

    return dialog;
  }

  @Override
  public DialogButton createPaymentOperation(DialogType buttonConstellation, String baseValue, String message, String inputText, InputType inputType, int i, int timeoutSeconds, OperatorRole hint, InputValidator cancelCheck) {
    this.result = null;
    selectedLabel = "";
    waiting = true;
    ArrayList menuButtons = new ArrayList();
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> this.setupDialog(inputText, message, buttonConstellation, baseValue, menuButtons, inputType));
    // Deadline in epoch milliseconds, e.g. timeoutSeconds 30 gives now plus 30000 ms.
    long currentTimeMillis = System.currentTimeMillis() + ((long) (timeoutSeconds * 1000));
    while (this.result == null) {
      if ((cancelCheck != null && cancelCheck.isValid()) ||
              (timeoutSeconds > 0 && System.currentTimeMillis() >= currentTimeMillis)) {
        this.result = ButtonResult.Cancel;
        break;
      }
      StringUtils.sleep(100);
    }
    // Hides the prompt's controls before validation, so no click can change result while it is
    // read.
    handler.post(() -> this.hideDialogButtons((List<CustomButton>) menuButtons));
    this.waiting = false;
    return !this.validateInput(inputType) ?
            new PaymentResult(ButtonResult.Reverse, "") :
            (buttonConstellation != DialogType.Menu && buttonConstellation != DialogType.MenuCancel) ?
                    new PaymentResult(this.result, this.inputField.getText().toString()) :
                    new PaymentResult(this.result, this.selectedLabel);
  }

  @Override
  public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
    return keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE;
  }

  @Override
  public void dismiss() {
    super.dismiss();
    if (this.hostActivity != null) {
      StringUtils.sleep(100);
      this.hostActivity.runOnUiThread(this::notifyDismissed);
    }
    TAppAndroPos.getInstance().setCardPaymentDialog((TDialogMem_CardPayment) null);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The result is only stored here and is processed in onResume() after resume, where the views and
    // callbacks are active again.
    this.activityResult = new ActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void logError(String message, Exception exception) {
    this.result = null;
    this.waiting = true;
    getActivity().runOnUiThread(() -> this.displayError(message, exception));
    while (this.result == null) {
      StringUtils.sleep(100);
    }
    getActivity().runOnUiThread(this::resetAfterError);
    this.waiting = false;
  }

  @Override
  public boolean requestInput(String message, InputValidator cancelCheck, DisplayTarget options) {
    this.result = null;
    getActivity().runOnUiThread(() -> this.displayYesNo(message));
    while (this.result == null) {
      if (cancelCheck != null && cancelCheck.isValid()) {
        break;
      }
      StringUtils.sleep(100);
    }
    getActivity().runOnUiThread(this::resetAfterYesNo);
    return this.result == ButtonResult.Yes;
  }

  @Override
  public void showWaitDialog() {
    this.paused = true;
    getActivity().runOnUiThread(this::disableOk);
  }

  @Override
  public void hideWaitDialog() {
    this.paused = false;
    getActivity().runOnUiThread(this::enableOk);
  }

  @Override
  public void refreshScreen() {
    getActivity().runOnUiThread(this::showCancelOnly);
  }

  @Override
  public void hideMessage() {
    getActivity().runOnUiThread(this::showDisabledOk);
  }

  @Override
  public boolean isCancelRequested() {
    return this.result == ButtonResult.Cancel;
  }

  @Override
  public void clearScreen() {
    getActivity().runOnUiThread(this::closeDialog);
  }

  /**
   * One worker thread per dialog, named "card_payment"; it is started only from onCreateDialog.
   */
  void startWorker() {
    new Thread(this.worker, "card_payment").start();
  }

  /**
   * Holds the request-building and outcome logic for the worker thread; its UI changes go back to
   * the main thread.
   */
  private class PaymentWorker implements Runnable {
    private void dismissDialog() {
      TDialogMem_CardPayment.this.dismiss();
    }

    /**
     * Shows only the exception's message and enables OK so the operator can close the dialog.
     */
    private void displayWorkerError(final Exception exception) {
      TDialogMem_CardPayment.this.messageView.setText(exception.getMessage());
      TDialogMem_CardPayment.this.okButton.setEnabled(true);
    }

    /**
     * Runs on its own thread, started from onCreateDialog(Bundle). UI updates are posted back through
     * runOnUiThread.
     */
    public void run() {
      try {
        try {
          // The callback hears onProcessing before any device check, so even a missing device is
          // reported as started and then failed.
          if (TDialogMem_CardPayment.this.callback != null) {
            TDialogMem_CardPayment.this.callback.onProcessing();
          }

          PaymentDevice cardService_tmp = TDialogMem_CardPayment.this.cardService;
          // A missing device throws into the catch below, which reports onFailure, shows the
          // message and still reaches onFinished.
          if (cardService_tmp == null) {
            throw new Exception(TDialogMem_CardPayment.this.getString(R.string.lt_dialog_mem_card_payment_noCpService));
          }

          // An inactive device sends no request: the journal gets amountDue, the callback gets
          // ZERO as received, and the dialog closes.
          if (!cardService_tmp.isActive()) {
            if (TDialogMem_CardPayment.this.journal != null) {
              TDialogMem_CardPayment.this.journal.setAmount(TDialogMem_CardPayment.this.amountDue);
            }
            if (TDialogMem_CardPayment.this.callback != null) {
              TDialogMem_CardPayment.this.callback.onPaymentResult(Amounts.ZERO);
            }
            TDialogMem_CardPayment.this.hostActivity.runOnUiThread(this::dismissDialog);
          } else {

            // Each operation that needs an optional capability fails early with the same
            // no-support message before any request is built. The drivers' capability flags, in the
            // order the service registry lists them: isInitialized day report, isBusy last
            // transaction, isInError pairing, isEnabled terminal menu, isOpen reversal (and
            // isReadyToUse cashback, isActive a terminal the program drives).
            if (TDialogMem_CardPayment.this.paymentType == TransactionContext.OperationType.CPD_DayReport
                    && !TDialogMem_CardPayment.this.cardService.isInitialized()) {
              throw new Exception(TDialogMem_CardPayment.this.getString(R.string.lt_dialog_mem_card_payment_noSupport));
            } else if (TDialogMem_CardPayment.this.paymentType == TransactionContext.OperationType.CPD_Reversal
                    && !TDialogMem_CardPayment.this.cardService.isOpen()) {
              throw new Exception(TDialogMem_CardPayment.this.getString(R.string.lt_dialog_mem_card_payment_noSupport));
            } else if (TDialogMem_CardPayment.this.paymentType == TransactionContext.OperationType.CPD_Pairing
                    && !TDialogMem_CardPayment.this.cardService.isInError()) {
              throw new Exception(TDialogMem_CardPayment.this.getString(R.string.lt_dialog_mem_card_payment_noSupport));
            } else if (TDialogMem_CardPayment.this.paymentType == TransactionContext.OperationType.CPD_LastTransaction
                    && !TDialogMem_CardPayment.this.cardService.isBusy()) {
              throw new Exception(TDialogMem_CardPayment.this.getString(R.string.lt_dialog_mem_card_payment_noSupport));
            } else if (TDialogMem_CardPayment.this.paymentType == TransactionContext.OperationType.CPD_Menu
                    && !TDialogMem_CardPayment.this.cardService.isEnabled()) {
              throw new Exception(TDialogMem_CardPayment.this.getString(R.string.lt_dialog_mem_card_payment_noSupport));

            } else {
              // Cashier number 0 when the current cashier cannot be read.
              int cashierNumber;
              try {
                cashierNumber = TAppAndroPos.getInstance().getCashier().getNumber();
              } catch (Exception e) {
                cashierNumber = 0;
              }

              // The setting names the cashier field, with cnFullName as the default; any
              // exception, including an unknown name rejected by valueOf, gives an empty name.
              String cashierName;
              try {
                cashierName = cashierField(
                        AppServices.getConfig()
                                .getSection("FiscalPrinter")
                                .getString("FullCashierName",
                                        FiscalPrinter.ItemType.cnFullName.toString()),
                        TAppAndroPos.getInstance().getCashier());
              } catch (Exception e) {
                cashierName = "";
              }
              // Defaults to now and is replaced by the package's last update time when the package
              // info is found.
              CalendarDate updateTime = DateUtils.now();

              try {
                updateTime = DateUtils.fromMillis(TAppAndroPos.getInstance().
                        getApplicationContext().
                        getPackageManager().
                        getPackageInfo(
                                TAppAndroPos.getInstance().getPackageName(), 0/**flags**/).
                        lastUpdateTime
                );
              } catch (PackageManager.NameNotFoundException unused) {
              }

              // For CPD_DayReport the second argument is true and the amount ZERO; every other
              // type sends false and the dialog's amount. printReceipt chooses the cardholder
              // action.
              TransactionContext request = PaymentFactory.createRequest(TDialogMem_CardPayment.this.paymentType
                      , TDialogMem_CardPayment.this.paymentType == TransactionContext.OperationType.CPD_DayReport,
                      TDialogMem_CardPayment.this.paymentType == TransactionContext.OperationType.CPD_DayReport
                              ? Amounts.ZERO : TDialogMem_CardPayment.this.amount
                      , Amounts.ZERO,
                      TAppAndroPos.getInstance().getPos().getId(),
                      TDialogMem_CardPayment.this.receiptNumber,
                      cashierNumber,
                      cashierName,
                      TAppAndroPos.getInstance().getShopInfo(),
                      TDialogMem_CardPayment.this.reference,
                      null,
                      TAppAndroPos.getInstance().getDefaultCurrency(),
                      java.util.Locale.getDefault().getLanguage(),
                      updateTime,
                      TDialogMem_CardPayment.this.printReceipt ? TransactionContext.CardholderAction.CP_CB_PROCESS
                              : TransactionContext.CardholderAction.CP_CB_SKIP,
                      false, TDialogMem_CardPayment.this.cashback, TDialogMem_CardPayment.this.cashbackFee, TDialogMem_CardPayment.this.tip);
              request.setReference(TDialogMem_CardPayment.this.reference);

              // The session gets this dialog as its UI, so its prompts come back into the
              // CardPaymentUi methods above; the session's runtime type decides how the outcome is
              // collected.
              EventHandler process = TDialogMem_CardPayment.this.cardService.createSession(owner);
              // Only started here; the outcome arrives later through onActivityResult, onResume
              // and handleCardResult, which is why the process and the request are stored.
              if (process instanceof ActivityCardProcess) {
                ActivityCardProcess acarProcess = (ActivityCardProcess) process;
                acarProcess.start(request, TDialogMem_CardPayment.this.hostActivity);

                TDialogMem_CardPayment.this.activeProcess = acarProcess;
                TDialogMem_CardPayment.this.paymentRequest = request;

              } else if (process instanceof ElbeVikPaymentHandler) {
                ElbeVikPaymentHandler externalProcess = (ElbeVikPaymentHandler) process;
                externalProcess.startPayment(request, TDialogMem_CardPayment.this.hostActivity);
                TDialogMem_CardPayment.this.activeProcess = externalProcess;
                TDialogMem_CardPayment.this.paymentRequest = request;
                if (request.isOffline()) {
                  if (TDialogMem_CardPayment.this.callback != null) {
                    TDialogMem_CardPayment.this.callback.onFailure();
                  }
                }
              } else if (process instanceof PaymentSession) {
                ((PaymentSession) process).start(request, TDialogMem_CardPayment.this.hostActivity);
                // Blocks the worker until the session marks the request offline, then uses isDcc
                // as the success test.
                while (!request.isOffline()) {
                  StringUtils.sleep(100);
                }
                if (!request.isDcc()) {
                  if (TDialogMem_CardPayment.this.callback != null) {
                    TDialogMem_CardPayment.this.callback.onFailure();
                  }
                } else {
                  // On success the journal gets amountDue and, when the request has non-empty
                  // receipt text, that text as its description.
                  if (TDialogMem_CardPayment.this.journal != null) {
                    TDialogMem_CardPayment.this.journal.setAmount(TDialogMem_CardPayment.this.amountDue);
                    if (request.getReceiptText() != null && !request.getReceiptText().isEmpty()) {
                      TDialogMem_CardPayment.this.journal.setDescription(request.getReceiptText());
                    }
                  }
                  if (TDialogMem_CardPayment.this.callback != null) {
                    // The callback gets the request's original amount, or ZERO when it is null or
                    // zero, e.g. a null original amount gives 0 and 12.50 gives 12.50.
                    Decimal amount = Amounts.ZERO;
                    if (!(request.getOriginalAmount() == null
                            || request.getOriginalAmount().isZero())) {
                      amount = request.getOriginalAmount();
                    }
                    TDialogMem_CardPayment.this.callback.onPaymentResult(amount);
                  }
                }
              } else {
                // Any other session handles the request through onEvent; after a one-second pause
                // the same success test and reporting as above follow.
                process.onEvent(request);
                StringUtils.sleep(1000);
                if (!request.isDcc()) {
                  if (TDialogMem_CardPayment.this.callback != null) {
                    TDialogMem_CardPayment.this.callback.onFailure();
                  }
                } else {
                  if (TDialogMem_CardPayment.this.journal != null) {
                    TDialogMem_CardPayment.this.journal.setAmount(TDialogMem_CardPayment.this.amountDue);
                    if (request.getReceiptText() != null && !request.getReceiptText().isEmpty()) {
                      TDialogMem_CardPayment.this.journal.setDescription(request.getReceiptText());
                    }
                  }
                  if (!(TDialogMem_CardPayment.this.callback == null)) {
                    Decimal originalAmount = Amounts.ZERO;
                    if (!(request.getOriginalAmount() == null
                            || request.getOriginalAmount().isZero())) {
                      originalAmount = request.getOriginalAmount();
                    }
                    TDialogMem_CardPayment.this.callback.onPaymentResult(originalAmount);
                  }
                }
              }
            }
          }
        } catch (Exception ex) {
          // Any failure in building or running the request reports onFailure and shows the message
          // on the UI thread.
          if (TDialogMem_CardPayment.this.callback != null) {
            TDialogMem_CardPayment.this.callback.onFailure();
          }
          // The dialog may already be detached from its activity, in which case no error is shown.
          if (TDialogMem_CardPayment.this.getActivity() != null) {
            TDialogMem_CardPayment.this.getActivity().runOnUiThread(() -> displayWorkerError(ex));
          }
        }

      } finally {
        // onFinished follows every path, including the inactive device and exceptions; for
        // ActivityCardProcess and ElbeVikPaymentHandler sessions, handleCardResult calls it again
        // once their result arrives.
        if (TDialogMem_CardPayment.this.callback != null) {
          TDialogMem_CardPayment.this.callback.onFinished();
        }
      }
    }

    /**
     * This dialog, passed to createSession as the session's UI.
     */
    private TDialogMem_CardPayment owner;

    private PaymentWorker(TDialogMem_CardPayment parent) {
      owner = parent;
    }

  } /** end PaymentWorker **/

  /**
   * Passes an activity result to the pending card process and reports the outcome.
   *
   * @param requestCode
   * @param resultCode
   * @param data
   */
  public void handleCardResult(int requestCode, int resultCode, Intent data) {
    // Used only by the ElbeVikPaymentHandler branch; the ActivityCardProcess branch compares the
    // request code directly.
    boolean matches = true;

    if (this.activeProcess != null && (this.activeProcess instanceof ActivityCardProcess)) {
      ActivityCardProcess activityProcess = (ActivityCardProcess) this.activeProcess;
      // Results with another request code are ignored and no callback is called.
      if (requestCode == activityProcess.getRequestCode()) {
        // The process fills paymentRequest from the intent, and isDcc then decides success; on
        // success the callback gets ZERO as received, not the original amount.
        activityProcess.handleResult(this.paymentRequest, data);
        try {
          if (this.paymentRequest.isDcc()) {
            if (this.journal != null) {
              this.journal.setAmount(this.amountDue);
            }
            if (this.callback != null) {
              this.callback.onPaymentResult(Amounts.ZERO);
            }
          } else if (this.callback != null) {
            this.callback.onFailure();
          }
        } catch (Exception e) {
          if (this.callback != null) {
            this.callback.onFailure();
          }
          if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showActivityProcessError(e));
          }
        } finally {
          if (this.callback != null) {
            this.callback.onFinished();
          }
        }
      }
    }
    if (this.activeProcess != null && (this.activeProcess instanceof ElbeVikPaymentHandler)) {
      ElbeVikPaymentHandler externalProcess = (ElbeVikPaymentHandler) this.activeProcess;
      // The request code is compared with the static terminal port value; any other code leaves
      // the result unhandled.
      if (requestCode != ElbeVikPaymentHandler.getTerminalPort()) {
        matches = false;
      }
      if (matches) {
        externalProcess.handleCallback(this.paymentRequest, data);
        try {
          if (this.paymentRequest.isDcc()) {
            if (this.journal != null) {
              this.journal.setAmount(this.amountDue);
            }
            if (this.callback != null) {
              this.callback.onPaymentResult(Amounts.ZERO);
            }
          } else if (this.callback != null) {
            this.callback.onFailure();
          }
        } catch (Exception e2) {
          if (this.callback != null) {
            this.callback.onFailure();
          }
          if (getActivity() != null) {
            getActivity().runOnUiThread(() -> showExternalProcessError(e2));
          }
        } finally {
          if (this.callback != null) {
            this.callback.onFinished();
          }
        }
      }
    }
  }

  @Override
  protected int isPaymentTerminal() {return R.attr.alt_dialog_mem_cardpayment;}

  @Override
  protected String registerKeyboardListener() {
    return  getString(R.string.lt_dialog_mem_card_payment);
  }

  @Override
  protected void applyWindowFlags() {
    if (this.waiting) {
      this.result = ButtonResult.Ok;
    } else if (!this.paused) {
      this.dismiss();
    }
  }

  @Override
  protected void requestCancel() {
    if (this.waiting) {
      this.result = ButtonResult.Cancel;
    } else if (!this.paused) {
      this.dismiss();
    }
  }

  /**
   * Answer returned by createPaymentOperation: the button result together with the field text or
   * the menu label.
   */
  private class PaymentResult implements DialogButton {
    PaymentResult(ButtonResult resultCode, String str) {
      this.action = resultCode;
      this.text = str;
    }

    @Override
    public ButtonResult getResult() {
      return this.action;
    }

    @Override
    public String getLabel() {
      return this.text;
    }

    private final ButtonResult action;
    private final String text;
  }

  /**
   * Worker and result callbacks, called from the worker thread or from onResume(); onDismissed is posted
   * to the UI thread.
   */
  public interface PaymentCallback {
    void onProcessing();

    /**
     * Receives the original amount reported by the session, or ZERO when there is none or when the
     * device is inactive.
     */
    void onPaymentResult(final Decimal received);

    /**
     * A failure is always followed by onFinished from the same path.
     */
    void onFailure();

    void onFinished();

    void onDismissed();
  }

  @Override
  public void showMessage(String s) {
    getActivity().runOnUiThread(() -> displayMessage(s));
  }

  @Override
  public boolean showConfirmation(String question) {
    this.result = null;
    getActivity().runOnUiThread(() -> displayYesNoAgain(question));
    while (this.result == null) {
      StringUtils.sleep(100);
    }
    getActivity().runOnUiThread(this::resetAfterQuestion);
    return this.result == ButtonResult.Yes;
  }

  @Override
  public void showStatus(String s) {
    this.result = null;
    this.waiting = true;
    getActivity().runOnUiThread(() -> displayFailureMessage(s));
    while (this.result == null) {
      StringUtils.sleep(100);
    }
    getActivity().runOnUiThread(this::resetAfterFailureMessage);
    this.waiting = false;
  }

  // Returns fixed card track data.
  @Override
  public String translate(String s) {
    // The argument is ignored; the posted task does nothing.
    getActivity().runOnUiThread(TDialogMem_CardPayment::emptyUiTask);
    return "4000000000000002=06111260000000600000";
  }

  @Override
  public MenuItem openTerminal(String s) {
    // Returns null for every argument.
    return null;
  }

  /**
   * The cashier as the setting FiscalPrinter/FullCashierName names the field (cnIdentifier,
   * cnFullName, cnDbId, cnDbExternalId); the full name is "first last", or the last name alone.
   */
  private static String cashierField(String field, Operator cashier) {
    // valueOf throws IllegalArgumentException for a name that is not a constant; the worker
    // catches it and uses an empty name.
    switch (FiscalPrinter.ItemType.valueOf(field)) {
      case cnIdentifier:
        return cashier.getLoginName();
      case cnDbId:
        return String.valueOf(cashier.getOperatorId());
      case cnDbExternalId:
        return cashier.getExternalId();
      default:
        // cnFullName and any other remaining constant give the name form, e.g. first "A" and last
        // "B" give "A B", and an empty first name gives "B".
        return cashier.getFirstName().isEmpty()
                ? cashier.getFamilyName()
                : cashier.getFirstName() + " " + cashier.getFamilyName();
    }
  }

  /**
   * A card process that runs in an activity started for a result: start opens it, the result
   * comes back through onActivityResult with this process's request code and is read by
   * handleResult. No payment service of this program runs this way; the branches that test for
   * it stay for one that does.
   */
  interface ActivityCardProcess extends EventHandler {
    void start(TransactionContext request, Activity activity);

    /**
     * handleCardResult compares the incoming request code with this value before passing the
     * result on.
     */
    int getRequestCode();

    void handleResult(TransactionContext request, Intent data);
  }
}
