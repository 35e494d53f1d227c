/*
 * Final wizard screen: it shows a logo chosen by device type, and its start button records in the
 * "Auxiliary" preferences that the first run is done. It then opens the list or password login
 * screen, depending on the app's login mode, and finishes itself so back does not return here.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityLoginPwd;
import pl.com.galnolix.android.andropos.activities.ActivityLoginSel;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;
import app.ui.PrefsNamespace;

public class ActivityQualaTraFinish extends ActivityBase2 {
	
	public void onBtnStart(View view) {
		
		// mark the first run as done
		PrefsNamespace prefs = TAppAndroPos.getInstance().getPrefs("Auxiliary");		
		prefs.putBoolean("FirstRun", false);
		// The flag is written and committed before the login screen starts.
		prefs.commit();
		
		// go to login screen
		Intent intent;
		// Any login mode other than List falls through to password login.
		if(TAppAndroPos.getInstance().getLoginMode() == TAppAndroPos.LoginMode.List) {
			intent = new Intent(this, ActivityLoginSel.class);
		} else {
			intent = new Intent(this, ActivityLoginPwd.class);			
		}
		startActivity(intent);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_qualatra_finish);
						
		setTheme(TAppAndroPos.getInstance().getThemeResId(true));
		
		ImageView imgLogo = (ImageView) findViewById(R.id.img_k17_logo);
		setDeviceLogo(AppContext.getInstance().getDeviceProfile().getDeviceType(), imgLogo, null);
	}
}
