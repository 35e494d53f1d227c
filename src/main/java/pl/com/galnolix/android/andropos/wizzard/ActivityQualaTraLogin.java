/*
 * A wizard screen that reacts to registration messages through RegistrationListener. The intent
 * that started it is stored in onCreate and read by both callbacks. If its Dearchive extra is set,
 * a message leads to the recover screen and back leads to the welcome screen. Otherwise a message
 * leads to the finish screen and back leads to the list or password login screen.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityLoginPwd;
import pl.com.galnolix.android.andropos.activities.ActivityLoginSel;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.qualatra.RegistrationListener;

public class ActivityQualaTraLogin extends ActivityBase2 implements RegistrationListener {

	/**
	 * Null until onCreate runs; both callbacks dereference it.
	 */
	private Intent intent = null;
	
	@Override
	public void onRegistrationMessage(String message) {
		Intent nextIntent = null;
		if(intent.getBooleanExtra("Dearchive", false)) {
			nextIntent = new Intent(this, ActivityQualaTraRecover.class);			
		} else {
			nextIntent = new Intent(this, ActivityQualaTraFinish.class);
		}
		startActivity(nextIntent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent nextIntent = null;
		if(intent.getBooleanExtra("Dearchive", false)) {
			nextIntent = new Intent(this, ActivityQualaTraWelcomeScreen.class);			
		} else {
		
			// go to login screen
			if(TAppAndroPos.getInstance().getLoginMode() == TAppAndroPos.LoginMode.List) {
				nextIntent = new Intent(this, ActivityLoginSel.class);
			} else {
				nextIntent = new Intent(this, ActivityLoginPwd.class);			
			}
		}

		// The chosen screen starts and this one finishes before the default back handling in super
		// also runs.
		startActivity(nextIntent);
		finish();
		super.onBackPressed();
	}
	
	public void onBtnAboutNC(View view) {
		// This local intent shadows the field, so the stored launch intent stays unchanged.
		Intent intent = new Intent(this, ActivityQualaTraAbout.class);
		startActivity(intent);		
	}
	
	public void onBtnCancel(View view) {
		onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(TAppAndroPos.getInstance().getThemeResId(true));
		setContentView(R.layout.lt_acty_nc_login);
		intent = getIntent();
	}	
}
