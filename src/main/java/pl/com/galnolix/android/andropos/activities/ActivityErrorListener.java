/*
 * Logs exchange errors and warnings from data synchronisation, and ignores the status callbacks.
 * An ERROR or WARNING event is logged at WARNING level on the activity's UI thread; events of any
 * other severity are dropped.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;

import datasync.ErrorListener;
import app.ui.AppContext;

import java.util.logging.Level;

class ActivityErrorListener implements ErrorListener{
	private final Activity activity;
	
	public ActivityErrorListener(Activity activity){
		this.activity = activity;
	}

	@Override
	public void onExchangeEvent(final ErrorEvent event){
		switch(event.getSeverity()){
			case ERROR:
			case WARNING:
				// The message is logged from a Runnable posted to the activity's UI thread, not
				// from the calling thread.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						AppContext.getLogger().log(Level.WARNING, event.getMessage());
					}
				});
				break;
			default:
				break;
		}
	}

	@Override
	public void setWorking(boolean isOn){}

	@Override
	public void setAvailable(boolean isOn){}

	@Override
	public void setVisible(boolean isOn){}

	@Override
	public void setConnectionBroken(boolean isBroken){}
	

}
