/*
 * Document screen that routes hardware and on-screen key input to a NumericKeypad and commits
 * entries through the FragmentDocEditor in acty_doc_editor. The keypad is registered with the
 * app's special key handler while the activity is resumed and removed on pause.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.dialogs3.NumericKeypad;
import app.dialogs3.SpecialKeyHandler;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityDoc  extends ActivityBase2 {
	NumericKeypad keyboard = null;

	/**
	 * Does nothing when the editor fragment is absent or is of another type.
	 */
	public void submitInput() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.acty_doc_editor);
		if (fragment != null) {
			if (fragment instanceof FragmentDocEditor) {
				((FragmentDocEditor)fragment).confirmEntry();
			}
		}
	}

	/**
	 * Adds or removes the keypad as a listener of the app-wide special key handler, the same
	 * toggle that onResume and onPause perform.
	 */
	public void setListening(boolean yes) {
		SpecialKeyHandler keyHandler = TAppAndroPos.getInstance().getSpecialKeyHandler();
		if (yes)
			keyHandler.addListener(keyboard);
		else
			keyHandler.removeListener(keyboard);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down is handled: Enter submits and every other code goes to the keypad.
		// Returning true consumes all key events, including key-up.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
				keyboard.handleKeyCode(event.getKeyCode());
			else
				submitInput();
		}
		return true;
	}

	protected  void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc);

		View numkbd = findViewById(R.id.lt_numkbd);
		// When the keypad layout exists, the keypad drives it and its OK button submits. Without
		// it, the keypad is built with a null view and still feeds the barcode text view from key
		// codes.
		if (numkbd != null) {
			TextView tvBarcode = (TextView)findViewById(R.id.acty_doc_fgmeditor_tvBarcode);
			keyboard = new NumericKeypad(numkbd, tvBarcode, true, 3, false, "", this, null);
			Button btnOK = (Button)findViewById(R.id.btn_numkbd_OK);
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitInput();
				}
			});
		} else if (numkbd == null) {
			TextView tvBarcode = (TextView)findViewById(R.id.acty_doc_fgmeditor_tvBarcode);
			keyboard = new NumericKeypad(null, tvBarcode, true, 3, false, "", this, null);
		}
	}

	protected void onPause() {
		SpecialKeyHandler keyHandler = TAppAndroPos.getInstance().getSpecialKeyHandler();
		if (keyHandler != null)
			keyHandler.removeListener(keyboard);
		super.onPause();
	}

	protected void onResume() {
		TAppAndroPos.getInstance().getSpecialKeyHandler().addListener(keyboard);
		super.onResume();
	}

}
