/*
 * Receives the registration broadcast and copies its IsRegistered extra, false when absent, into
 * the session's registration info; other actions are ignored.
 */
package pl.com.galnolix.android.andropos.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TAndroSetupBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("pl.com.galnolix.android.andropos.RALTEDEX")) {
			boolean mode = intent.getBooleanExtra("IsRegistered",false);
			
			TAppAndroPos.getInstance().getSessionHandler().getRegistrationInfo().setRegistered( mode);
		}

	}

}
