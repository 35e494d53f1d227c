/*
 * Shows the app's settings as a header-based preference screen, choosing the header set by device
 * type and dropping groups the current configuration does not allow. On devices where
 * isNextFamily() is true, it keeps the window in sticky immersive full screen and binds a
 * K17Service whose events are shown as message dialogs through a registered callback. A
 * FreezeTimer, armed from the Basic/FreezingTime setting, opens ActivityFreeze when it runs out.
 * The timer restarts on user interaction, keyboard changes and resume, and is cancelled on pause
 * and destroy. The static AndroPosActivity.changed flag is cleared when headers are built and
 * decides the result returned on back.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import k17.ipc.K17Callback;
import k17.ipc.K17Service;

import app.dialogs3.KeyboardStateListener;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import device2.DeviceTypeDetector;
import app.ui.AndroPosActivity;
import app.ui.AppContext;
import app.ui.PrefsNamespace;

@TargetApi(19)
@SuppressWarnings("deprecation")
public class ActivityPreferences extends AndroPosActivity implements KeyboardStateListener {

	/**
	 * Set only on next-family devices with API 19 or higher, the same condition applyImmersiveMode
	 * checks before using it.
	 */
	private View decorView;
	private int uiVisibilityFlags;

	/**
	 * Set full screen mode
	 */
	private void applyImmersiveMode() {
		// Matches the condition under which onCreate sets decorView, so decorView is non-null
		// whenever it is used here.
		if (AppContext.getSession().getDeviceProfile().isNextFamily() && TAppAndroPos.getInstance().isApiAtLeast(19)) {
			decorView.setSystemUiVisibility(uiVisibilityFlags);
		}
	}

	/* Listener do systemowego wywolywacza akcji */
	private K17Callback.K17CallbackStub serviceCallback;
	private void createServiceCallback() {
		// Forwards each service event to a dialog; it is created before serviceConnection because
		// onServiceConnected registers it.
		serviceCallback = new K17Callback.K17CallbackStub() {
			@Override
			public void onEvent(int id, String data) {
				// Hands the event id and data, together with the current remoteService, to the
				// alert service.
				AppContext.getAlertService().showMessageWithButtons(ActivityPreferences.this, id, data, remoteService);
			}
		};
	}

	/* Interfejs systemowego wywolywacza akcji */
	public K17Service remoteService;
	private ServiceConnection serviceConnection;
	/**
	 * Built only on next-family devices, and onResume binds with it only under the same check.
	 */
	private void createServiceConnection() {
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName ComponentName, IBinder iBinder) {
				remoteService = K17Service.K17ServiceStub.asInterface(iBinder);
				try {
					remoteService.registerCallback(serviceCallback);
				} catch (RemoteException e) {
					AppContext	.getAlertService()
								.showException(ActivityPreferences.this, AppContext.getContext().getString(R.string.alertUi_error), e.getMessage(), e);
				}
			}
			public void onServiceDisconnected(ComponentName ComponentName) {
				// Cleared so onDestroy skips unregistering and unbinding once the service is gone.
				remoteService = null;
			}
		};
	}

    /**
     * Usuwanie z wykazu naglowkow grup niedostepnych w tej konfiguracji.
     */
	private void filterHeaders(List<Header> target) {

		if (!TAppAndroPos.getInstance().isKitchenPrinterEnabled()) {
			// Removes the kitchen-printer "gastro" group when that printer is disabled; headers
			// without a "group" argument are never removed.
			for (Header header : target) {
				String group = header.fragmentArguments.getString("group");
				if (group != null) {
					if (group.equals("gastro")) {
						// The break directly after remove stops the for-each iterator from
						// advancing over the changed list, so only the first matching header goes;
						// the two loops below follow the same pattern.
						target.remove(header);
						break;
					}
				}
			}
		}

		// The "raltedex" group stays only on next-family or Sunmi-family devices.
		if (!TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() &&
			!TAppAndroPos.getInstance().getDeviceProfile().isSunmiFamily()) {
			for (Header header : target) {
				String group = header.fragmentArguments.getString("group");
				if (group != null) {
					if (group.equals("raltedex")) {
						target.remove(header);
						break;
					}
				}
			}
		}

		// The "coupons" group stays only when DRS is enabled.
		if (!TAppAndroPos.getInstance().isDrsEnabled()) {
			for (Header header : target) {
				String group = header.fragmentArguments.getString("group");
				if (group != null) {
					if (group.equals("coupons")) {
						target.remove(header);
						break;
					}
				}
			}
		}

	}

	/*
	 * Zamrazanie aplikacji przy bezczynnosci
	 */

	@Override
	public boolean isValidFragment(String fragmentName) {
		// Accepts every fragment name named by the headers.
		return true;
	}

	/**
	 * Stays null unless freezeMillis is nonzero when onCreate or onResume runs.
	 */
	protected FreezeTimer freezeTimer = null;
	/**
	 * Milliseconds until freezing; 0 means no timer is ever created.
	 */
	private long freezeMillis = 0;

	private class FreezeTimer extends CountDownTimer {

		/**
		 * Created with a 1000 ms interval, but onTick does nothing, so only the end of the
		 * countdown matters.
		 */
		public FreezeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			Intent intent = new Intent(AppContext.getContext(), ActivityFreeze.class);
			// The timer is not restarted here; a later interaction, keyboard change or resume
			// starts a new countdown.
			startActivity(intent);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}

	/*
	 * Logika activity
	 */

	@Override
	public void onKeyboardShown() {
		// While the keyboard is shown, the countdown is stopped entirely and does not restart on
		// its own.
		if (this.freezeTimer != null) {
			this.freezeTimer.cancel();
		}
	}

	@Override
	public void onKeyboardHidden() {
		if (this.freezeTimer != null) {
			// cancel followed by start restarts the full countdown from freezeMillis.
			this.freezeTimer.cancel();
			this.freezeTimer.start();
		}
	}

	@Override
	public void onKeyboardChanged() {
		if (this.freezeTimer != null) {
			this.freezeTimer.cancel();
			this.freezeTimer.start();
		}
	}

	/** A setting was changed here: going back, the program restarts its modules (extra "RestartAll"). */
	public boolean isRestartAll() {
		return AndroPosActivity.changed;
	}

	/** Builds the settings screen anew (after a setting that changes which settings are shown); any thread. */
	public void reload() {
		runOnUiThread(this::recreate);
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK tells the caller a setting changed since the headers were last built.
		this.setResult(AndroPosActivity.changed ? RESULT_OK : RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// SunmiPortrait, K2Pay and Pax get the su2 header set, the same device check onCreate uses
		// to pick the theme; filtering runs on whichever set was loaded.
		loadHeadersFromResource(	TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.Pax)
										? R.xml.su2_preference_headers
										: R.xml.preferences_headers, target);
		filterHeaders(target);
		// Each header build, including one after reload, starts with no recorded change.
		AndroPosActivity.changed = false;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		TAppAndroPos a = TAppAndroPos.getInstance();

		// Set theme
		if (a.getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.Pax)) {
			// The theme is set before super.onCreate so it applies when the window is built.
			setTheme(R.style.Theme_SunmiPortraitSettingsBackground);
			this.getActionBar().setElevation(0);
		} else {
			setTheme(a.getThemeResId(false));
		}

		// Hide title bar and go full screen
		if (a.getDeviceProfile().isNextFamily()) {
			// Window features must be requested before content is added, which is why this runs
			// ahead of super.onCreate.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().getDecorView().requestLayout();
		}

		resourcesLoaded = true;
		super.onCreate(savedInstanceState);

		// Set full screen mode
		if (a.getDeviceProfile().isNextFamily() && a.isApiAtLeast(19)) {
			decorView = this.getWindow().getDecorView();
			// Hides the status and navigation bars; with IMMERSIVE_STICKY, a swipe only reveals
			// them briefly, and the listener reapplies the flags whenever visibility changes.
			uiVisibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					applyImmersiveMode();
				}
			});
		}

		if (a.getDeviceProfile().isNextFamily()) {
			// The callback must exist before the connection, because onServiceConnected registers
			// it.
			createServiceCallback();
			createServiceConnection();
		}

		PrefsNamespace prefs = a.getPrefsNamespace("Basic");

		// Czas do zamrozenia aplikacji
		if (a.isFrozenBySystem()) {
			// When the system freezes the app, this screen keeps no timer of its own.
			this.freezeMillis = 0;
		} else {
			// FreezingTime is in seconds, so "30" gives 30000 ms and the default "0" disables
			// freezing; non-numeric text makes Long.parseLong throw NumberFormatException.
			this.freezeMillis = Long.parseLong(prefs.readString("FreezingTime", "0")) * 1000;
		}

		// Starts a countdown only when a timer already exists or freezeMillis is nonzero.
		if (this.freezeTimer != null) {
			this.freezeTimer.cancel();
			this.freezeTimer.start();
		} else if (this.freezeMillis != 0) {
			this.freezeTimer = new FreezeTimer(this.freezeMillis, 1000);
			this.freezeTimer.start();
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters and unbinds only while connected; any failure is shown as an error dialog
		// rather than thrown.
		if (this.remoteService != null) {
			try {
				this.remoteService.unregisterCallback(serviceCallback);
				this.unbindService(serviceConnection);
			} catch (Exception e) {
				AppContext	.getAlertService()
							.showException(this, getString(R.string.alertUi_error), e.getMessage(), e);
			}
		}
		// Cancelled so a destroyed screen never launches ActivityFreeze.
		if (this.freezeTimer != null) {
			this.freezeTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (this.freezeTimer != null) {
			// A paused screen never triggers a freeze; onResume restarts the countdown.
			this.freezeTimer.cancel();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		applyImmersiveMode();
		if (AppContext.getSession().getDeviceProfile().isNextFamily()) {
			Intent serviceIntent = new Intent() {
				{
					// Targets the service by explicit package and class name.
					this.setClassName("pl.aldelin.k17jsrv", "pl.aldelin.k17jsrv.K17JService");
				}
			};
		    // Flags 0 leave out BIND_AUTO_CREATE, so the connection only comes up if the service
		    // is created by other means.
		    this.bindService(serviceIntent, serviceConnection, 0);
		}
		if (this.freezeTimer != null) {
			this.freezeTimer.cancel();
			this.freezeTimer.start();
		} else if (this.freezeMillis != 0) {
			this.freezeTimer = new FreezeTimer(this.freezeMillis, 1000);
			this.freezeTimer.start();
		}
		super.onResume();
	}

	@Override
	public void onUserInteraction() {
		// Any touch or key press reapplies full screen and restarts the freeze countdown.
		applyImmersiveMode();
		if (this.freezeTimer != null) {
			this.freezeTimer.cancel();
			this.freezeTimer.start();
		}
		super.onUserInteraction();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus, for example after a dialog closes, reapplies immersive mode.
		applyImmersiveMode();
		super.onWindowFocusChanged(hasFocus);
	}

}
