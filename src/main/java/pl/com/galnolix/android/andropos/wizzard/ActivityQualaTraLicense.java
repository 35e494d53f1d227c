/*
 * Displays the license layout with the app theme; its cancel button behaves like the back button.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.os.Bundle;
import android.view.View;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityQualaTraLicense extends ActivityBase2 {

	public void onBtnCancel(View view) {
		onBackPressed();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lt_qualatra_license);

		setTheme(TAppAndroPos.getInstance().getThemeResId(true));
	}
}
