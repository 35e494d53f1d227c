/*
 * Shows a dialog for registering a loyalty card for a customer identified by email and/or phone,
 * checks the input, and then either creates a new customer with the card or, if the customer
 * already exists, asks whether to attach the card to that customer. onCreateDialog binds the views
 * and hides the contact fields that the loyalty client's config turns off; the OK button or Enter
 * then runs submitRegistration. The new-customer path runs on the calling thread, while the
 * existing-customer path hands off to RegisterCardTask on a separate thread behind a progress
 * dialog. Either path ends by firing UpdateNotifier about two seconds after a successful add.
 */
package app.loyalty.registercard;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.customer.CardFactory;

import java.util.Observable;

import app.dialogs3.KbdDialogFragment;

import app.loyalty.model.CardInfo;
import app.loyalty.model.CardRegistrationResponse;
import app.loyalty.model.ItemResponse;
import app.loyalty.model.LoyaltyAccount;
import app.loyalty.model.LoyaltyCard;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.andropos.R;
import app.customer.CustomerService;
import app.devicedb.CardFormatAdapter;
import datetime.DateUtils;
import loyalty2.PcLoyaltyClient;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.info.Quad;
import app.info.QuadFactory;
import app.progress.ProgressListener;
import ui.progress.ProgressDialogReporter;
import app.db.DatabaseException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class RegisterCardDialog extends KbdDialogFragment {

	/**
	 * Both flags are overwritten by applyContactFieldVisibility, and submitRegistration's
	 * required-field checks depend on them.
	 */
	private boolean emailEnabled = true;
	private boolean phoneEnabled = true;
	/**
	 * Loaded from settings in onCreateDialog with a default of true; when true, saveCard prints
	 * nothing.
	 */
	private boolean fiscalOnLinePrinter = false;
	private String cardNumber;
	private String phoneNumber;
	private EditText cardNumberEdit;
	private EditText emailEdit;
	private EditText phoneEdit;
	private LinearLayout phoneLayout;
	private LinearLayout emailLayout;
	private Window window;
	private UpdateNotifier notifier = new UpdateNotifier();

	/**
	 * Observable's notifyObservers does nothing unless setChanged is called first, so signal calls
	 * both together; callers subscribe through getNotifier.
	 */
	public static class UpdateNotifier extends Observable {
		void signal(){
			setChanged();
			notifyObservers();
		}

	}

	/**
	 * Either value may be null; the non-null ones prefill the card number and phone fields in
	 * onCreateDialog.
	 */
	public RegisterCardDialog(String cardNumber, String phoneNumber) {
		super();
		this.cardNumber = cardNumber;
		this.phoneNumber = phoneNumber;
	}

	private void onOkClicked( View v) {
		submitRegistration();
	}

	private void onCancelClicked( View v) {
		dismiss();
	}

	/**
	 * Validates the form, asks the loyalty client whether a customer already exists for this
	 * email/phone, and then branches. If no customer exists, addCard runs inline. Otherwise the
	 * existing cards are summarised into a question and RegisterCardTask runs it on a background
	 * thread. Any validation error shows an alert and returns with the dialog still open.
	 */
	private void submitRegistration() {
		String cardNumber = cardNumberEdit.getText().toString();
		if (cardNumber.length() == 0) {
			AppContext.getAlertService().showErrorDialog(
					getActivity(), "Błąd", "Pole numer karty nie może być puste");
			return;
		}
		String email = emailEdit.getText().toString();
		String phone = phoneEdit.getText().toString();
		// If both contact fields are disabled, no contact field is required at all.
		if(emailEnabled && phoneEnabled) {
			if (email.length() == 0 && phone.length() == 0) {
				AppContext.getAlertService().showErrorDialog(
						getActivity(), "Błąd", "Uzupełnij pole email lub telefon");
				return;
			}
		}else if(emailEnabled){
			if (email.length() == 0){
				AppContext.getAlertService().showErrorDialog(
						getActivity(), "Błąd", "Pole email nie może być puste");
				return;
			}
		} else if(phoneEnabled){
			if (phone.length() == 0){
				AppContext.getAlertService().showErrorDialog(
						getActivity(), "Błąd", "Pole numer telefonu nie może być puste");
				return;
			}
		}
		// The phone is only format-checked when that field is enabled and non-empty, so an empty
		// phone next to a filled email passes.
		if(phoneEnabled && phone.length() > 0 && !validatePhone(phone))
			return;
		boolean shouldRefresh = true;
		// If loading the card formats throws, the stack trace is printed and the card is still
		// built with the adapter's listener unset.
		CustomerService provider = new CardFormatAdapter();
		try {
			provider.setListener(TAppAndroPos.getInstance().getDatabase2().getCardFormats(true, true, false));
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		String key = CardFactory.createCardByCode(cardNumber, provider).getEncodedCode();
		PcLoyaltyClient dataStore = TAppAndroPos.getLoyaltySessions().getConfig().getClient();
		// A null response returns with the dialog left open, and a response with a null item means
		// no matching customer exists.
		ItemResponse card = dataStore.fetchCardInfo(email, phone);
		if(card == null)
			return;
		if(card.getItem() == null) {
			CardRegistrationResponse cardRegistrationResponse = dataStore.addCard(key, email, phone);
			// A null response leaves the dialog open with no refresh. A null body shows an error
			// and dismisses without a refresh, and shouldRefresh drops to false only if showing
			// that error throws.
			if(cardRegistrationResponse != null) {
				if (cardRegistrationResponse.getBody() != null) {
					AppContext.getAlertService().showInfoDialog(getActivity(),
							"Karta i konto klienta zostały dodane", "Nowe konto klienta i karta o numerze: " +
									cardNumber + " zostały dodane.");
					if (cardRegistrationResponse.getBody() != null && cardRegistrationResponse.getBody().getComment() != null) {
						saveCard(cardNumber, cardRegistrationResponse.getBody(),fiscalOnLinePrinter);
					}
				} else
					try {
						AppContext.getAlertService().showErrorDialog(getActivity(),
								"Błąd", "Błąd rejestracji karty");
						dismiss();
						return;
					} catch (Exception e) {
						e.printStackTrace();
						shouldRefresh = false;
					}
			}else
				shouldRefresh = false;
		}
		else {
			String inactiveCards = new String();
			String cards = new String();
			String invalidCards = new String();
			String active = new String();
			// Each card falls into exactly one bucket, checked in this order: the account is
			// inactive, the invalidation date is at or before now, validTo is at or before now, or
			// otherwise active. Every code is appended with ", ".
			for (LoyaltyAccount account : card.getItem().getAccounts()) {
				for (CardInfo info : account.getCards()) {
					if (!account.isActive()) {
						inactiveCards += info.getCardCode() + ", ";
					} else
						if (info.getInvalidated() != null && info.getInvalidated().compareTo(DateUtils.now()) <= 0) {
						cards += info.getCardCode() + ", ";
					} else if(info.getValidTo() != null && info.getValidTo().compareTo(DateUtils.now()) <= 0){
						invalidCards += info.getCardCode() + ", ";
						}else {
						active += info.getCardCode() + ", ";
					}
				}
			}


			String query = "";
			// The final else also covers the case where neither the phone nor the email flag is
			// set, so the email message appears then too.
			if (card.getItem().isUsedPhone() && card.getItem().isUsedEmail())
				query = "W systemie istnieje już kontrahent z podanym adresem e-mail i numerem telefonu.\n";
			else if (card.getItem().isUsedPhone())
				query = "W systemie istnieje już kontrahent z podanym numerem telefonu.\n";
			else {
				query = "W systemie istnieje już kontrahent z podanym adresem e-mail.\n";
			}
			// Each substring drops the trailing ", ", for example "A1, B2, " becomes "A1, B2".
			if (inactiveCards.length() > 0)
				query += "Karty kontrahenta powiązane z nieaktywnym kontem: " + inactiveCards.substring(0,
						inactiveCards.length() - 2) + ".\n";
			if(cards.length() > 0)
				query += "Karty kontrahenta: " + cards.substring(0, cards.length() - 2) + ".\n";
			if(invalidCards.length() > 0)
				query += "Karty kontrahenta nieważne: " + invalidCards.substring(0, invalidCards.length() - 2) + ".\n";
			if(active.length() > 0)
				query += "Karty kontrahenta aktywne: " + active.substring(0, active.length() - 2) + ".\n";
			query += "Czy chcesz dodać nową kartę do istniejacego już kontrahenta ?";
			TAppAndroPos.getLoyaltySessions().getConfig().getClient().pingOnline();

			final DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
			progressDialog.setTitle("PC-Loyalty");
			progressDialog.setIndeterminate(true);
			// the background task refreshes and dismisses the dialog itself
			shouldRefresh = false;
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.showDelayed(getActivity());
			progressDialog.show();
			final ProgressListener lock = new ProgressDialogReporter(progressDialog,getActivity());
			new Thread( new RegisterCardTask(query,key,email,cardNumber,phone,lock), "TAdditionalCardRegRunnable").start();
		}
		// Reached as true only on a successful new-customer add. Every other branch either
		// returned early or cleared the flag.
		if(shouldRefresh) {
			refreshAfterDelay();
			dismiss();
		}
	}

	/**
	 * Nothing is printed when the Quad built from the number and the server's comment reports no
	 * content. A print failure is reported in an error dialog rather than thrown.
	 */
	private void saveCard( String cardNumber, LoyaltyCard card,boolean fiscalPrinter) {
		Quad quad = QuadFactory.create(cardNumber, card.getComment());
		if (!quad.hasAny())
			return;
		if(!fiscalPrinter) {
			try {
				TAppAndroPos.getInstance().getFiscalReceiptPrinter().printGraphic(quad);
			} catch (Exception e) {
				e.printStackTrace();
				AppContext.getAlertService().showErrorDialog(getActivity(),
						"Błąd", e.getMessage());
			}
		}
	}

	/**
	 * Must run after emailLayout and phoneLayout are found, which is why onCreateDialog calls it
	 * last. Email visibility follows the client config's isEnabled and phone visibility follows
	 * isVisible.
	 */
	private void applyContactFieldVisibility(){
		emailEnabled = TAppAndroPos.getLoyaltySessions().getConfig().getClient().getConfig().isEnabled();
		phoneEnabled = TAppAndroPos.getLoyaltySessions().getConfig().getClient().getConfig().isVisible();
		if(!emailEnabled)
			emailLayout.setVisibility(View.GONE);
		if(!phoneEnabled)
			phoneLayout.setVisibility(View.GONE);
	}

	private boolean validatePhone(String phone){
		if(phone != null && phone.length() > 0) {
			// Accepts 9 characters, or any number starting with "+", but a "+48" number must be
			// exactly 12 characters. For example, "123456789" and "+48123456789" pass, while
			// "+4812345" and "12345" fail and show the alert.
			if ((phone.length() == 9 || phone.startsWith("+")) && !(phone.startsWith("+48") && phone.length() != 12)) {
				return true;
			} else {
				AppContext.getAlertService().showErrorDialog(getActivity(),
						"Błąd", "Długość polskiego numeru telefonu bez prefiksu powinna wynosić 9");
			}
		}
		return false;
	}

	/**
	 * Observers are notified on the UI thread 2 seconds later, without blocking that thread
	 * during the delay.
	 */
	private void refreshAfterDelay()
	{
		// The Handler is bound to the main looper, so this is also valid when called from
		// RegisterCardTask's background thread.
		new Handler(Looper.getMainLooper()).postDelayed(this::notifyRefresh, 2000);
	}

	/**
	 * Carries what the existing-customer branch of submitRegistration gathered: the summary
	 * question, the encoded card key and the contact data. The lock is the reporter wrapping the
	 * progress dialog.
	 */
	private class RegisterCardTask implements Runnable{

		private final ProgressListener lock;
		private final String key;
		private final String email;
		private final String phone;
		private final String question;
		private final String cardNumber;

		private RegisterCardTask(final String question, final String key, final String email, final String cardNumber, final String phone, final ProgressListener lock){
			this.lock = lock;
			this.question = question;
			this.key = key;
			this.email = email;
			this.phone = phone;
			this.cardNumber = cardNumber;
		}

		@Override
		public void run() {
			try {
				try {
					// Only a YES answer adds the card. Any other answer, or a failed or empty
					// registration, leaves the dialog open without a refresh.
					AlertService.DialogResult result = AppContext.getAlertService().askYesNoCancel(getActivity(), "Pytanie", question, false);
					if(result == AlertService.DialogResult.YES) {
						CardRegistrationResponse registration = TAppAndroPos.getLoyaltySessions().getConfig().getClient().addCard(key, email, phone);
						if (registration != null && registration.getBody() != null) {
							AppContext.getAlertService().showInfoDialog(getActivity(),
									"Karta została dodana", "Karta o numerze: " +
											cardNumber + " została dodana.");
							refreshAfterDelay();
							dismiss();
							if(registration.getBody() != null && registration.getBody().getComment() != null){
								saveCard(cardNumber,registration.getBody(),fiscalOnLinePrinter);
							}
						}
					}
				}
				finally{
					// Releasing in finally ensures the progress reporter is released even when the
					// question or addCard throws, before the outer catch shows the exception
					// message.
					lock.release();
				}
			} catch (Exception e) {
				AppContext.getAlertService().showErrorDialog(RegisterCardDialog.this.getActivity(), RegisterCardDialog.this.getString(R.string.alertUi_error),e.getMessage());
			}
		}

	}

	/**
	 * Only the card number and phone fields update focusedEditText; the email field has no focus
	 * listener.
	 */
	private void onCardNumberFocusChanged( View v, boolean hasFocus) {
		if (hasFocus) {
			focusedEditText = cardNumberEdit;
		}
	}

	private void onPhoneFocusChanged( View v, boolean hasFocus) {
		if (hasFocus) {
			focusedEditText = phoneEdit;
		}
	}

	public void notifyRefresh(){
		notifier.signal();
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.setContentView(R.layout.lt_dialog_register_card_pcl);
		dlg.setTitle(R.string.dlg_registercardPCL_title);
		fiscalOnLinePrinter = AppContext.getSettings().getSection("FiscalPrinter").
				getBoolean("FiscalOnLineByPrinterK17",true);
		emailLayout = (LinearLayout) dlg.findViewById(R.id.dlg_register_card_pcl_email);
		phoneLayout = (LinearLayout) dlg.findViewById(R.id.dlg_register_card_pcl_phone_number);
		cardNumberEdit = (EditText) dlg.findViewById(R.id.drcpEtCardNumber);
		if(cardNumberEdit != null && cardNumber != null)
			cardNumberEdit.setText(cardNumber);
		emailEdit = (EditText) dlg.findViewById(R.id.drcpEtEmail);
		phoneEdit = (EditText) dlg.findViewById(R.id.drcpEtPhoneNumber);
		if(phoneEdit != null && phoneNumber != null)
			phoneEdit.setText(phoneNumber);
		focusedEditText = cardNumberEdit;
		cardNumberEdit.setOnFocusChangeListener((v,hasFocus) -> onCardNumberFocusChanged(v,hasFocus));
		phoneEdit.setOnFocusChangeListener((v, hasFocus) ->onPhoneFocusChanged(v,hasFocus));
		((Button) dlg.findViewById(R.id.dlg_mem_btnOk)).setOnClickListener((v) -> {
			onOkClicked(v);
		});

		((Button) dlg.findViewById(R.id.dlg_mem_btnCancel)).setOnClickListener((v) -> {
			onCancelClicked(v);
		});
		applyContactFieldVisibility();
		dlg.show();
		dlg.setCanceledOnTouchOutside(isCancelable());
		return dlg;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	@Override
	protected void onBackPressed() {
		onCancelClicked(null);
	}

	@Override
	protected void onEnterPressed() {
		onOkClicked(null);
	}

	@Override
	public void onStart() {
		if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() && TAppAndroPos.getInstance().isApiAtLeast(Build.VERSION_CODES.KITKAT)) {
			window = requireDialog().getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar

					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		super.onStart();
	}

	/**
	 * Observers registered here are signalled by notifyRefresh, which runs two seconds after a
	 * successful registration.
	 */
	public UpdateNotifier getNotifier(){
		return notifier;
	}
}
