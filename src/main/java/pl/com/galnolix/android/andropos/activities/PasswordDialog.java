/*
 * Shows a dialog that takes a password or a card code and hands it to a PasswordCallback to check.
 * Input arrives three ways: text typed into the field and confirmed with OK, device key presses
 * caught in onKey, or scans delivered to accept by the card service. All three end in submitCode,
 * which checks the code according to passwordMode and either dismisses the dialog or shows a
 * cancellable error. While the dialog is resumed it is registered as a listener on the card
 * service, and it is removed again on pause.
 */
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

import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.dialogs3.KbdDialogFragment;
import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

@SuppressLint("NewApi")
public class PasswordDialog extends KbdDialogFragment implements BarcodeListener, DialogInterface.OnKeyListener {

    /**
     * Holds digits from device key presses seen in onKey, with other printable keys stored as '?'.
     * It is used only when Enter arrives while the field is empty, and it is reset after each
     * submit and on resume.
     */
    private StringBuilder keyBuffer = new StringBuilder();
    /**
     * When true the code is checked as a password, otherwise as a card code; the card button flips
     * it.
     */
    private boolean passwordMode;

    private EditText passwordField = null;
    private Button cardButton = null;
    private Button okButton = null;
    private Button cancelButton = null;

    /**
     * Must be non-null, since submitCode and onBackPressed call it unchecked.
     */
    private PasswordCallback listener = null;

    public PasswordDialog(boolean passwordMode, PasswordCallback listener) {
        this.passwordMode = passwordMode;
        this.listener = listener;
    }

    /**
     * Only a return value of 1 counts as accepted. For example, if checkCard returns 0 an error is
     * shown, and cancelling that alert clears the field so the next attempt starts empty.
     */
    private void submitCode(String code) {
        toggleSoftInput2();
        if (passwordMode) {
            if (listener.checkPassword(code) != 1) {
                AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.alertUi_error), getString(R.string.activity_login_badPassword), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        toggleSoftInput2();
                        passwordField.setText("");
                    }
                });
            } else {
                dismiss();
            }
        } else {
            if (listener.checkCard(code) != 1) {
                AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.alertUi_error), getString(R.string.activity_login_badCardCode), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        toggleSoftInput2();
                        passwordField.setText("");
                    }
                });
            } else {
                dismiss();
            }
        }
        // Runs after both success and failure, so digits from a rejected attempt never prefix the
        // next one.
        keyBuffer.setLength(0);
    }


    /**
     * Updates the hint and the card button label from passwordMode; called once on creation and
     * again after every toggle.
     */
    private void updateModeViews() {
        if (passwordMode) {
            passwordField.setHint(R.string.dlg_password_etHintPass);
            cardButton.setText(R.string.dlg_password_btnCard);
        } else {
            passwordField.setHint(R.string.dlg_password_etHintCard);
            cardButton.setText(R.string.dlg_password_btnPass);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater;
        AlertDialog dialog;
        TypedValue typedvalueattr = new TypedValue();

        // Podstawowe ustawienia
        builder.setTitle(R.string.dlg_password_title);
        // Both the fragment and the builder are made cancellable, and cancel events go to this
        // fragment.
        setCancelable(true);
        builder.setCancelable(true);
        builder.setOnCancelListener(this);

        // Ustalenie i pobranie HMI
        getActivity().getTheme().resolveAttribute(
            R.attr.alt_dlg_password, typedvalueattr, true);
        inflater = getActivity().getLayoutInflater();
        // The layout is taken from a theme attribute, so the active theme decides which layout is
        // inflated.
        View view = inflater.inflate(typedvalueattr.resourceId, null);


        // Operacje na elementach HMI
        // Pole hasła
        passwordField = (EditText)view.findViewById(R.id.lt_dlg_password_pass);
        // focusedEditText jest polem odbierającym zdarzenia klawiatury
        focusedEditText = passwordField;

        // Przycisk anulowania
        cancelButton = (Button)view.findViewById(R.id.dlg_mem_btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // Przycisk potwierdzenia
        okButton = (Button)view.findViewById(R.id.dlg_mem_btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnterPressed();
            }
        });

        // Przycisk karty
        cardButton = (Button)view.findViewById(R.id.lt_dialog_pass_bycard);
        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling leaves the field and keyBuffer untouched, so text entered in one mode
                // is submitted under the other.
                passwordMode = !passwordMode;
                updateModeViews();
            }
        });
        updateModeViews();

        // Nadanie HMI dialogowi
        builder.setOnKeyListener(this);
        view.setOnFocusChangeListener(this); 
        builder.setView(view);

        // Utworzenie dialogu
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        // Ustawienie klawiatury
        attachKeyboardManager();

        // Return of variable dialog
        return dialog;
    }

    /**
     * The callback is told about the cancellation before the dialog is dismissed.
     */
    @Override
    protected void onBackPressed() {
        listener.cancel();
        hideSoftInput(getDialog());
        dismiss();
    }
    
    @Override
    protected void onEnterPressed() {
        hideSoftInput(getDialog());
        // Unlike Enter in onKey, this path submits the field text only and never falls back to
        // keyBuffer.
        submitCode(passwordField.getText().toString());
    }
    
    /**
     * Every key-down is copied to the password field as a fresh event, so device keys also type
     * into it. Returning true for every event consumes them all.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            passwordField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));

            // Printable keys other than newline go into keyBuffer. Keys 4 then 2 give "42"; a
            // letter key adds '?'.
            if (event.getUnicodeChar() != '\n' && event.getUnicodeChar() != 0) {
                // Wprowadzanie znaków za pomocą klawiatury urządzenia

                int chr = '?';
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_0:
                        chr = '0';
                        break;
                    case KeyEvent.KEYCODE_1:
                        chr = '1';
                        break;
                    case KeyEvent.KEYCODE_2:
                        chr = '2';
                        break;
                    case KeyEvent.KEYCODE_3:
                        chr = '3';
                        break;
                    case KeyEvent.KEYCODE_4:
                        chr = '4';
                        break;
                    case KeyEvent.KEYCODE_5:
                        chr = '5';
                        break;
                    case KeyEvent.KEYCODE_6:
                        chr = '6';
                        break;
                    case KeyEvent.KEYCODE_7:
                        chr = '7';
                        break;
                    case KeyEvent.KEYCODE_8:
                        chr = '8';
                        break;
                    case KeyEvent.KEYCODE_9:
                        chr = '9';
                        break;
                }

                keyBuffer.append((char) chr);
            }

            // Newline submits the field text, or keyBuffer if the field is empty. Any exception
            // from the check is shown as an error alert instead of propagating.
            if (event.getUnicodeChar() == '\n') {
                // Zatwierdzenie
                try {
                    String etxt = passwordField.getText().toString();
                    submitCode(etxt.isEmpty() ? keyBuffer.toString() : etxt);
                } catch (Exception e) {
                    AppContext.getAlertService().showException(getActivity(),
                        getString(R.string.alertUi_error), e.getMessage(), e);
                }
            }
        }
        return true;
    }

    @Override
    public boolean accept(final String code) {
        // The submit is posted to the UI thread because submitCode changes views and shows alerts.
        // The method always returns true.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                	PasswordDialog.this.submitCode(code);
                } catch (Throwable e) {
                    AppContext.getAlertService().showException(
                    PasswordDialog.this.getActivity(), PasswordDialog.this.getString(R.string.alertUi_error),
                    e.getMessage(), e);
                }
            }
        });
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The card service may be null, in which case there is nothing to unregister; removing the
        // listener stops scans from reaching a paused dialog.
        BarcodeReader bcr = TAppAndroPos.getInstance().getCardService();
        if (bcr != null) {
            bcr.removeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears digits left over from before the pause before scans can arrive again.
        keyBuffer.setLength(0);
        BarcodeReader bcr = TAppAndroPos.getInstance().getCardService();
        if (bcr != null) {
            bcr.addListener(this);
        }
    }

    /**
     * checkPassword and checkCard return 1 to accept, and any other value means rejection; cancel
     * is called when the dialog is closed through the cancel button or onBackPressed.
     */
    public interface PasswordCallback {
        public int checkPassword(String pwd);
        public int checkCard(String code);
        public void cancel();
    }
}
