package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.commonui.AK17KbdDialogFragment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.cards.CardListener;
import pl.com.galnolix.cards.CardReader;

/**
 * Dialog pobierający od użytkownika hasło lub numer karty operatora.
 * Esc zamyka dialog, Enter zatwierdza wprowadzone dane.
 */
@SuppressLint("NewApi")
public class TDialogPassword extends AK17KbdDialogFragment implements DialogInterface.OnKeyListener, CardListener{

	/**
	 * Algorytm służący do weryfikacji wprowadzonego przez użytkownika hasła lub zeskanowanego numeru 
	 * karty operatora.
	 */
	public static interface PasswordVerifier{
		/**
		 * Metoda służąca do weryfikacji wprowadzonego przez użytkownika hasła. 
		 * @param pass wprowadzone hasło
		 * @return ==1, jeżeli hasło jest poprawne.<br/>
		 * inna wartość, jeśli hasło jest niepoprawne.
		 */
		public int checkPassword(String pass);
		/**
		 * Metoda służąca do weryfikacji zeskanowanego numeru karty.
		 * @param card zeskanowany nr karty w formie ciągu cyfr 
		 * @return ==1, jeśli karta jest prawidłowa.<br/>
		 *         inna wartość, jeśli karta jest nieprawidłowa.
		 */
		public int checkCard(String card);
	}
	
	/**
	 * Algorytm służący do weryfikacji wprowadzonego przez użytkownika hasła lub zeskanowanego numeru karty 
	 * operatora.
	 */
	private PasswordVerifier verifier = null;
	
	
	/**
	 * UI - pole w którym wpisywane jest hasło.
	 */
	private EditText passwordField = null;	
	
	/**
	 * Bufor znaków wprowadzonych do klawiatury.
	 */
	private StringBuilder inputBuffer = new StringBuilder();
	
	/**
	 * UI - przycisk służący do przełączania znaczenia pola passwordField.<br/>
	 * Pole passwordField służy do wprowadzania hasła lub zeskanowania numeru karty operatora.<br/> 
	 */
	private Button cardButton = null;
	/**
	 * Flaga określająca znaczenie znajdującej się w edycji informacji.<br/>
	 * true, jeśli pole edycji służy do wprowadzania hasła.<br/>
	 * false, jeśli pole edycji służy do wczytania numeru karty operatora.
	 */
	private boolean passwordMode = true;
	
	/**
	 * UI - przycisk OK wychodzący z dialogu.
	 */
	private Button okButton=null;
	/**
	 * UI - przycisk Anuluj wychodzący z dialogu.
	 */
	private Button cancelButton=null;
	
	
	/**
	 * 
	 * @param mode określa znaczenie znajdującej się w edycji informacji.<br/>
	 *        true, jeśli pole edycji służy do wprowadzania hasła.<br/>
	 *        false, jeśli pole edycji służy do wczytania numeru karty operatora.
	 * @param verifier algorytm służący do weryfikacji wprowadzonego przez użytkownika hasła lub 
	 *        zeskanowanego numeru karty operatora.
	 */
	public TDialogPassword(boolean mode, PasswordVerifier verifier) {
		super();
		this.passwordMode = mode;
		this.verifier = verifier;
	}
	
	/**
	 * Ustawia podpowiedź pola edycji i opis przycisku zgodnie z bieżącym trybem
	 * (wprowadzanie hasła lub zeskanowanie karty operatora).
	 */
	private void updateMode() {
		if( this.passwordMode ){
			passwordField.setHint(R.string.dlg_password_etHintPass);
			this.cardButton.setText(R.string.dlg_password_btnCard);
		}else {
			passwordField.setHint(R.string.dlg_password_etHintCard);
			this.cardButton.setText(R.string.dlg_password_btnPass);
		}
	}
	
	/**
	 * Weryfikuje podany tekst jako hasło lub nr karty zależnie
	 * od stanu {@link #passwordMode}.<br/>
	 * 
	 * 
	 * Jeśli wprowadzone dane są niepoprawne pokazane zostaje użytkownikowi okno informacyjne informujące
	 * go o tym, a po jego zamknięciu usunięta zostaje z edytora wprowadzona treść.<br/>
	 * 
	 * Jeśli dane są prawidłowe uruchamiane zostaje {@link #a()}.
	 *  
	 * @param password wprowadzone hasło lub nr karty
	 */
	private void checkInput(String password){
		// Input stays suspended while an error box is shown; only its cancel listener resumes
		// input and clears the field, so the user cannot type over the message.
		suspendInput();
		if( this.passwordMode ){
			// Only a return value of exactly 1 counts as a match; 0, negative or any other code is
			// treated as a bad password.
			if( this.verifier.checkPassword(password) != 1 ){
				TAppAndroPos.getDialogManager().showError(u(), a(R.string.alertUi_error),
						a(R.string.activity_login_badPassword),
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								resumeInput();
								passwordField.setText("");
							}
						});
			}else {
				// hasło OK, wyjdź
				a();
			}
		}else {
			// Card codes follow the same rule as passwords: anything other than 1 is rejected.
			if( this.verifier.checkCard(password) != 1 ){
				TAppAndroPos.getDialogManager().showError(u(), a(R.string.alertUi_error),
								a(R.string.activity_login_badCardCode),
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										resumeInput();
										passwordField.setText("");
									}
								});
			}else {
				// karta OK, wyjdź
				a();
			}
		}
		// Runs right after the error box is requested or a() is called, so the key buffer is empty
		// before the next attempt whatever the outcome.
		inputBuffer.setLength(0);
	}
	
	
	
	
	
	
	// ________________________________________   Fragment   ___________________________________________
	
	// Rejestruje dialog jako odbiorcę odczytów czytnika kart
	@Override
	public void L() {
		super.L();
		// The buffer is cleared on every registration so keys typed before the dialog showed never
		// join the next password.
		this.inputBuffer.setLength(0);
		CardReader reader = TAppAndroPos.getInstance().getCardReader();
		// The card reader can be absent; the dialog then works with typed input only.
		if( reader != null )
			reader.addListener(this);
	}
	
	// Wyrejestrowuje dialog z czytnika kart
	@Override
	public void M() {
		super.M();
		CardReader reader = TAppAndroPos.getInstance().getCardReader();
		// Must mirror the registration in L(), or the reader keeps calling a dialog that is gone.
		if( reader != null )
			reader.removeListener(this);
	}
	
	

	// ________________________________   AK17KbdDialogFragment   _____________________________
	
	@Override
	protected void onEnterKey() {
		// Sprawdź wprowadzone hasło
		checkInput(this.passwordField.getText().toString());
	}
	
	@Override
	protected void onEscapeKey() {
		a();
	}
	
	
	// ________________________________   DialogFragment   _____________________________
	
	@Override
	public Dialog a(Bundle icicle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(u());
		builder.setTitle(R.string.dlg_password_title);
		// Cancelling by back key or outside touch goes to this fragment, which also listens for
		// focus changes below.
		this.b(true);
		builder.setCancelable(true);
		builder.setOnCancelListener(this);
		
        TypedValue z = new TypedValue();
        // The layout comes from a theme attribute, so each theme can provide its own password
        // view; the attribute must resolve or the inflate call gets no valid id.
        this.s().getTheme().resolveAttribute(R.attr.alt_dlg_password, z, true);
        
        LayoutInflater factory = this.u().getLayoutInflater();
        View v = (View) factory.inflate(z.resourceId, null);
        
        this.passwordField = (EditText) v.findViewById(R.id.lt_dlg_password_pass);
        
		// Keys from the on-screen keyboard of the base class go into the password field.
		this.keyboardTarget = this.passwordField;
		
		this.cancelButton = (Button) v.findViewById(R.id.dlg_mem_btnCancel);
		this.cancelButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				a();
			}
		}); 

		this.okButton = (Button) v.findViewById(R.id.dlg_mem_btnOk);
		this.okButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				checkInput(passwordField.getText().toString());
			}
		}); 
		
		this.cardButton = (Button) v.findViewById(R.id.lt_dialog_pass_bycard);
		this.cardButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// The mode only changes the hint, the button text and which verifier check runs;
				// any text already typed stays in the field.
				passwordMode = !passwordMode;
				updateMode();
			}
		});
		// Sets the hint and button text once for the mode passed to the constructor.
		this.updateMode();
		
		builder.setOnKeyListener(this);
		v.setOnFocusChangeListener(this);
		builder.setView(v);
		
		return builder.create();
	}
	
	
	
	// ________________________________   DialogInterface.OnKeyListener   _____________________________
	
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if( event.getAction() == KeyEvent.ACTION_DOWN ){
			// Every key press is replayed as a plain ACTION_DOWN into the field, so the field
			// fills even when it has no focus; meta state from the original event is dropped.
			this.passwordField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			int c = '?';
			// Keys with no printable character, and Enter, are left out of the buffer.
			if( event.getUnicodeChar() != '\n'  &&  event.getUnicodeChar() != 0 ){
				switch( event.getKeyCode() ){
                case KeyEvent.KEYCODE_0:
                	c = '0';
                	break;
                case KeyEvent.KEYCODE_1:
                	c = '1';
                	break;
                case KeyEvent.KEYCODE_2:
                	c = '2';
                	break;
                case KeyEvent.KEYCODE_3:
                	c = '3';
                	break;
                case KeyEvent.KEYCODE_4:
                	c = '4';
                	break;
                case KeyEvent.KEYCODE_5:
                	c = '5';
                	break;
                case KeyEvent.KEYCODE_6:
                	c = '6';
                	break;
                case KeyEvent.KEYCODE_7:
                	c = '7';
                	break;
                case KeyEvent.KEYCODE_8:
                	c = '8';
                	break;
                case KeyEvent.KEYCODE_9:
                	c = '9';
                	break;
				}
				// Digit keys go in as their digit; every other printable key is stored as '?'.
				// Example: typing 1, A, 2 leaves "1?2".
				this.inputBuffer.append((char)c);
			}
			if( event.getUnicodeChar() == '\n' ){
				try{
					
					String password = passwordField.getText().toString();
					
					// puste pole - użyj znaków zebranych z klawiatury
					if( password.isEmpty() )
						password = this.inputBuffer.toString();
					
					checkInput(password);
					
				}catch(Exception e){
					// Any failure while checking is shown to the user and not passed back to the
					// key dispatcher.
					TAppAndroPos.getDialogManager().showException(u(), a(R.string.alertUi_error), e.getMessage(), e);
				}	
			}
		}
		// Every key is consumed, including non-ACTION_DOWN events, so the default dialog key
		// handling never runs.
		return true;
	}

	
	// ________________________________   CardListener   _____________________________
	
	@Override
	public boolean onCardRead(final String cardCode) {
		
		// The reader can call back off the UI thread; checking and showing dialogs must happen on
		// it.
		u().runOnUiThread(new Runnable() {
			public void run() {
				try{
					// A scanned card is always checked as a card code, so the dialog switches to
					// card mode first.
					passwordMode = false;
					updateMode();
					checkInput(cardCode);
				}catch(Throwable e){
					TAppAndroPos.getDialogManager().showException(u(), a(R.string.alertUi_error), e.getMessage(), e);;
				}
			}
		});
		
		// Always reports the read as handled, whether or not the check passes.
		return true;
	}
	
	
}
