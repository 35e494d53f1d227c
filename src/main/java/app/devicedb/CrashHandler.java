/*
 * Handles uncaught exceptions by printing and logging the error with the failing thread's name,
 * optionally writing a heap dump, and then asking the application singleton to restart the app.
 */
package app.devicedb;

import android.annotation.TargetApi;
import android.os.Debug;

import app.ui.AppContext;

import java.io.IOException;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	@TargetApi(16)
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// Read on each crash from the Basic section, key CreateDumpOOM; an absent key means no
		// dump.
		boolean createDumpOOM = TAppAndroPos.getInstance().getConfig().getBoolean("Basic", "CreateDumpOOM", false);
		ex.printStackTrace();
		
		String msg = String.format("Wystąpił krytyczny błąd w wątku \"%s\"." +
								   " Aplikacja zostanie zrestartowana.", thread.getName());
		AppContext.getLogger().logWithCause(Level.SEVERE, msg, ex);
		if (createDumpOOM) {
			try {
				AppContext.getLogger().log(Level.INFO, "Zrzucanie pamięci do pliku dump_oom.hprof!");
				// Writes into the log subfolder of the app's files directory; an IOException here
				// is only logged, and the restart still follows.
				Debug.dumpHprofData(AppContext.getContext().getFilesDir().getAbsolutePath() + "/log"  + "/dump_oom.hprof");
			} catch (IOException e) {
				AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
			}
		}
		TAppAndroPos.getInstance().restartApp();
	}

}
