/*
 * Runs a module restart as a Runnable: run() hands the stored activity and progress reporter to
 * the application singleton's restartModules, then calls the optional completion callback once
 * that reports a result.
 */
package app.devicedb;

import android.app.Activity;

import app.ui.CompletionCallback;
import app.util.AbstractResultCallback;
import ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityTaskRunner implements Runnable {
	
	private final Activity activity;
	private final ProgressDialogReporter task;
	private final CompletionCallback callback;

	public ActivityTaskRunner(Activity activity, ProgressDialogReporter task, CompletionCallback callback) {
		this.activity = activity;
		this.task = task;
		this.callback = callback;
	}

	@Override
	public void run() {

		TAppAndroPos.getInstance().restartModules(activity, task, new AbstractResultCallback() {

			@Override
			public void handle(Object result) {

				// The restart result itself is ignored; a null callback simply means nobody is
				// notified.
				if(callback != null)
					callback.onComplete();
			}
		});
			
	}

}
