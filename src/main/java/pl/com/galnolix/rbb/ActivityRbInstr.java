/*
 * Shows the static instructions layout; its back button handler performs the normal back
 * navigation.
 */
package pl.com.galnolix.rbb;

import android.os.Bundle;
import android.view.View;

import app.ui.fullscreen.ImmersiveActivity;
import pl.com.galnolix.android.andropos.R;

public class ActivityRbInstr extends ImmersiveActivity {
	public void onBtnBackPressed(View v) {
		onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rbinstr);
	}
}
