/*
 * Handles an incoming link: when its URI starts with the card-payment prefix, the intent goes to
 * the current card payment dialog, if one exists, together with the terminal port and 0.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import garbelio.ElbeVikPaymentHandler;

import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityDeepLink extends FragmentActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Uri data = intent.getData();

		if (data.toString().startsWith("http://www.posvendor.example/payment/elbevik")) {
			TDialogMem_CardPayment dlg = TAppAndroPos.getInstance().getCardPaymentDialog();
			if (dlg != null)
				dlg.handleCardResult(ElbeVikPaymentHandler.getTerminalPort(), 0, intent);
		}

		// The activity finishes for every URI, so it never stays on screen.
		finish();
	}

}
