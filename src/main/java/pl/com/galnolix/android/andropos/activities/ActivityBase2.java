/*
 * Serves as the shared base for the app's screens: it prepares each window for the detected device
 * type and keeps per-screen services attached across the lifecycle. onCreate sets font scale,
 * fullscreen, orientation and theme before super.onCreate. It then starts the idle timer, binds
 * the update-check service and, on the Next family, builds k17Callback and k17Connection; onResume
 * binds that connection, and onPause and finish release it. A FreezeTimer, restarted by user
 * interaction and keyboard events, opens ActivityFreeze when it runs out. Touch, focus and back
 * events request immersive mode again on the listed devices, and USB receivers and lock-task
 * (kiosk) mode are managed alongside.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import k17.ipc.K17Callback;
import k17.ipc.K17Service;

import app.dialogs3.ActivityKeyHandler;
import app.dialogs3.FullscreenTouchListener;
import app.dialogs3.KeyboardNotifier;
import app.dialogs3.KeyboardStateListener;
import app.dialogs3.SoftKeyboardWatcher;

import app.auth.OperatorAuthorizer;
import app.devicedb.UsbPermissionReceiver;
import app.devicedb.UsbConnectionReceiver;

import app.ui.AppContext;
import app.ui.PrefsNamespace;

import app.util.AndroidUtils;
import appcheck.AppCheckService;
import decimal.Amounts;
import device2.DeviceTypeDetector;
import device2.DeviceTypeDetector.DeviceType;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.serialport.SerialPortFactory;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.commonui.TDeviceAdminReceiver;

/**
 * Subclasses get the lifecycle wiring below, so overrides should still call through to these
 * methods to keep timers, receivers and service bindings paired.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class ActivityBase2 extends FragmentActivity implements KeyboardStateListener {

	/**
	 * Exposed through getLockTarget and read by FreezeTimer.onFinish; when it is null, nothing is
	 * detached there.
	 */
	protected ActivityKeyHandler lockTarget;

	// Usługa K17 i jej callback
	private K17Service k17Service;
	/**
	 * Created once in initializeCallback and reused on later binds; finish() clears it so that a
	 * later initializeCallback builds a new one.
	 */
	private K17Callback.K17CallbackStub k17Callback;
	/**
	 * Built by initializeConnectionK17 only on Next-family devices, bound in onResume under the
	 * same check and unbound by unregisterCallback; it stays null elsewhere.
	 */
	private ServiceConnection k17Connection;

	// Usługa sprawdzania aktualizacji
	private AppCheckService packageService;
	/**
	 * Must exist before bindUpdateService uses it; its callbacks set and clear packageService, so
	 * a non-null packageService means the update service is connected.
	 */
	private ServiceConnection updateConnection;

	/**
	 * Stays null until startFreezeTimer first sees a non-zero timeout, and every null check below
	 * skips timer handling in that case.
	 */
	protected FreezeTimer freezeTimer;

	/**
	 * Added to the application's data exchange in onResume and removed in onPause, so only the
	 * screen currently in the foreground observes it.
	 */
	private ActivityErrorListener stateObserver = new ActivityErrorListener(
			this);
	
	// Pomiń wyświetlanie standardowych okien komunikatów
	private boolean skipMessages = false;

	// do komunikatów
	private final String className = this.getClass().getName();
	/**
	 * Added to log lines so that entries from different subclasses can be told apart.
	 */
	private final AppLogger logger = Loggers.createPrefixed("CLB", AppContext.getLogger());

	// applyThemeLayouts
	protected int spinnerLightLayout = android.R.layout.simple_spinner_dropdown_item;
	/**
	 * These layouts start as the platform dropdown item; applyThemeLayouts swaps them for
	 * device-specific layouts during onCreate.
	 */
	protected int spinnerRedLayout = android.R.layout.simple_spinner_dropdown_item;
	protected int spinnerDropdownLayout = android.R.layout.simple_spinner_dropdown_item;

	/**
	 * Assigned only in setContentView(int); if a screen never calls it, handleTouchMode and
	 * registerEventListener do nothing.
	 */
	public FullscreenTouchListener fullscreenListener;

	// Dla drukarek USB
	private UsbPermissionReceiver usbPermissionReceiver = null;
	/**
	 * Final and reused: it is registered in every onResume and unregistered in every onPause.
	 */
	private final UsbConnectionReceiver usbAttachReceiver = new UsbConnectionReceiver();

	// volatile dla flagi: closing
	protected volatile boolean closing = false;

	@Override
	public void onKeyboardShown() {
		// Zatrzymaj licznik
		if (freezeTimer != null) {
			// Cancels without a restart; the countdown resumes when the keyboard hides or the user
			// interacts again.
			freezeTimer.cancel();
		}
	}

	/**
	 * Counting resumes from the full timeout, not from the point where it stopped when the
	 * keyboard appeared.
	 */
	@Override
	public void onKeyboardHidden() {
		// Zrestartuj freeze timer
		if (freezeTimer!=null) {
			freezeTimer.cancel();
			freezeTimer.start();
		}
	}

	@Override
	public void onKeyboardChanged() {
		// Uruchom freeze timer
		if (freezeTimer!=null) {
			// The running countdown is cancelled first, so it restarts from the full duration.
			freezeTimer.cancel();
			freezeTimer.start();
		}
	}

	/**
	 * Zwróć key handler.
	 * 
	 * @return ActivityKeyHandler
	 */
	public ActivityKeyHandler getLockTarget() {
		return lockTarget;
	}
	
	
	/**
	 * Zwróć receiver uprawnień portów serial USB.
	 * 
	 * @return
	 */
	public UsbPermissionReceiver getUsbPermissionReceiver() {
		return usbPermissionReceiver;
	}


	/**
	 * Immersive mode is requested again and the keyboard hidden on the listed devices before the
	 * default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		logger.log(Level.INFO,
				String.format("ActivityBase2.onBackPressed() by class: %s",
						className));
		handleTouchMode();
		super.onBackPressed();
	}


	/**
	 * onCreate
	 * 
	 * - skalowanie czcionek - tryb fullscreen - orientacja ekranu - motyw -
	 * freeze timer - usługa aktualizacji - layouty spinnerów - callback i
	 * połączenie K17 - wyświetlacz klienta - setSoftInputMode
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logger.log(Level.INFO,
				String.format("ActivityBase2.onCreate() by class: %s",
						className));
		final TAppAndroPos app = TAppAndroPos.getInstance();

		// ustaw skalę czcionek
		final PrefsNamespace prefs = app.getPrefs("Basic");
		final DeviceTypeDetector dp = app.getDeviceProfile();

		// The stored percentage string is parsed, divided by Amounts.HUNDRED and multiplied by the
		// device type's own font scale.
		AndroidUtils.applyFontScale(Amounts.parse(
				prefs.getString("FontScale", "100")).divide(Amounts.HUNDRED, 2)
				.multiply(dp.getDeviceType().getFontScale()), this);

		// Window features must be requested before any content is added, so this block runs ahead
		// of super.onCreate and setContentView.
		if (dp.isNextFamily()
				|| dp.getDeviceType().isOneOf(
						DeviceType.NexGo,
						DeviceType.Sunmi,
						DeviceType.SunmiPortrait,
						DeviceType.K2Pay,
						DeviceType.AldelinSDF64)) 
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The mask covers both flags but the value sets only FLAG_FULLSCREEN, so
			// FLAG_DIM_BEHIND is cleared while fullscreen is turned on.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().requestLayout();
		}

		
		
		// orientacja pionowa tylko dla wybranych urządzeń
		if (AppContext.getInstance().getDeviceProfile().isNextFamily()
				|| app.getDeviceProfile()
						.getDeviceType()
						.isOneOf(DeviceType.NexGo,
								DeviceType.K2Pay,
								DeviceType.SunmiPortrait,
								DeviceType.Pax,
								DeviceType.AldelinSDF64)) 
		{
			// This device list differs from the fullscreen list above: it adds one type and omits
			// one, so orientation and fullscreen are decided separately.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// Other devices follow the sensor between both landscape directions.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		// Applied before super.onCreate so the theme is already in place when the window decor is
		// created.
		setTheme(app.getThemeResId(true));

		// Super 
		super.onCreate(savedInstanceState);

		// okno autoryzacji uprawnień (hasło lub karta operatora z uprawnieniem)
		app.getAuthHandler().setAuthorizer(new OperatorAuthorizer());

		// Needs no views, so it can start right after super.onCreate; the same call in onResume
		// restarts an existing timer.
		startFreezeTimer();
		
		// usługa aktualizacji [1/2]
		initializePackageService();

		// usługa aktualizacji [2/2]
		bindUpdateService();

		// Runs inside onCreate, so subclass code that comes after super.onCreate already sees the
		// device-specific spinner layouts.
		applyThemeLayouts();

		// callback i połączenie z usługą K17
		if (app.getDeviceProfile().isNextFamily()) {
			// The callback must exist before the connection, because onServiceConnected registers
			// k17Callback as soon as onResume binds.
			initializeCallback();
			initializeConnectionK17();
		}

		// Dodaj (jeśli jest) wyświetlacz klienta
		if (app.getCustomerScreen() != null) {
			app.getCustomerScreen().requestOverlayPermission(this);
			app.getCustomerScreen().showDialogIfNeeded(this);
		}

		// Resize mode shrinks the window for the soft keyboard instead of panning it.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
	}

	/**
	 * Zatrzymaj freezeTimer, odbinduj usługę aktualizacji i wyrejestruj
	 * UsbPermissionReceiver.
	 */
	@Override
	protected void onDestroy() {
		logger.log(Level.INFO,
				String.format("ActivityBase2.onPause() by class: %s",
						className));

		// Zatrzymaj freezeTimer
		if (freezeTimer != null) {
			freezeTimer.cancel();
		}



		// Odbinduj od usługi aktualizacji
		if (packageService!=null && updateConnection!=null) {
			// Unbinds only once the connection has delivered a service, because packageService is
			// set only by updateConnection's onServiceConnected.
			unbindService(updateConnection);
		}

		// wyrejestruj UsbPermissionReceiver
		if (usbPermissionReceiver!=null) {
			// Unregister failures are swallowed, and the field is cleared only when unregistering
			// succeeds.
			try {
				unregisterReceiver(usbPermissionReceiver);
				usbPermissionReceiver = null;
			}
			catch (Throwable t) {
				// ignore
			}
		}

		super.onDestroy();

	}

	/**
	 * onPause - removeStateObserver - stopTimer - unregisterCallback -
	 * removeListener - unregisterUsbAttachReceiver
	 */
	@Override
	protected void onPause() {
		// The pause log is written here only when no service is bound; in the bound case the log
		// comes from the unregister block below.
		if (k17Service == null) {
			logger.log(Level.INFO,
					String.format("ActivityBase2.onPause() by class: %s",
							className));
		}
		
		final TAppAndroPos app = TAppAndroPos.getInstance();
		// Resets the watcher that registerEventListener registers again on each resume.
		app.getKeyboardWatcher().reset();
		

		// ustaw referencje do aktywnosci na null
		app.setActivity(null);

		// Paired with addObserver in onResume.
		TAppAndroPos.getInstance().getDataExchange()
				.removeObserver(stateObserver);

		final KeyboardNotifier keyboard = app.getKeyboardNotifier();

		// Zatrzymaj freezeTimer
		if (freezeTimer != null) {
			freezeTimer.cancel();
		}

		// wyrejestruj callback tylko przy związanej usłudze K17
		if (k17Service != null) {
			// unregisterCallback also unbinds k17Connection, which onResume binds again. A
			// RemoteException is shown to the user; any other failure is only logged.
			try {
				logger.log(Level.INFO,
						String.format(
								"ModFisk [ActivityBase2] onPause() - ActivityBase2.unregisterCallback() by class: %s",
								className));

				unregisterCallback();
			}
			catch (RemoteException e) {
				AppContext.getAlertService().showException(this,
						getString(R.string.alertUi_error), e.getMessage(), e);
			}
			catch (Throwable e) {
				AppContext.getLogger().logWithCause(
						Level.WARNING, 
						e.getMessage(), 
						e);
			}
		}

		
		if (keyboard != null) {
			keyboard.removeListener(this);
		}
		
		// wyrejestruj receiver podpięcia USB
		unregisterUsbAttachReceiver();		

		super.onPause();
	}

	/**
	 * onResume handleTouchMode registerEventListener registerUsbAttachReceiver
	 * setStateObserver startFreezeTimer bindService K17 addListener
	 * enterLockTask
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onResume() {
		if (!AppContext.getInstance().getDeviceProfile().isNextFamily()) {
			logger.log(Level.INFO,
					String.format("ActivityBase2.onResume() by class: %s",
							className));
		}
		
		// ustaw tryb touch (fullscreen/keyboard)
		handleTouchMode();

		// Links soft-keyboard show/hide to immersive mode; it does nothing until
		// setContentView(int) has created fullscreenListener.
		registerEventListener();

		// zarejestruj BroadcastReceiver podpięcia USB
		registerUsbAttachReceiver();	
		
		final TAppAndroPos app = TAppAndroPos.getInstance();

		// When the singleton is null, neither the current-activity reference nor the observer is
		// set.
		if (app != null) {
			// ustaw referencję do bieżącej aktywności
			app.setActivity(this);
			
			TAppAndroPos.getInstance().getDataExchange()
					.addObserver(stateObserver, false);
		}

		// Restarts the countdown that onPause cancelled, or creates the timer if a non-zero
		// timeout is now configured.
		startFreezeTimer();

		// bindowanie usługi K17 tylko na urządzeniach Next
		if (AppContext.getInstance().getDeviceProfile().isNextFamily()) {
			logger.log(Level.INFO, String.format(
					"ModFisk [ActivityBase2] onResume() - bindService(connectionK17) by class: %s", 
					className));

			// Flag 0 leaves out BIND_AUTO_CREATE, so the connection comes up only if the target
			// service is already running; onServiceConnected then registers the callback.
			bindService(new Intent() {
				{
					setClassName("pl.aldelin.k17jsrv",
							"pl.aldelin.k17jsrv.K17JService");
				}
			}, k17Connection, 0);
		}

		// Zarejestruj listener wygaszacza ekranu
		if (TAppAndroPos.getInstance().getKeyboardNotifier() != null) {
			TAppAndroPos.getInstance().getKeyboardNotifier().addListener(this);
		}

		// Super 
		super.onResume();

		// Opóźnij uruchomienie trybu kiosk mode
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 1500 ms after onResume on the main looper.
				enterLockTask();
			}
		}, 1500);
	}


	/**
	 * FreezeTimer cancel() i start().
	 */
	@Override
	public void onUserInteraction() {
		// The framework calls this for each key, touch or trackball event, so any interaction
		// pushes the freeze back to a full timeout.
		if (freezeTimer != null) {
			freezeTimer.cancel();
			freezeTimer.start();
		}
	}

	/**
	 * Wywoływana, gdy zmieni się fokus okna.
	 * @param hasFocus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on both gaining and losing focus, for example after a dialog closes, so immersive
		// mode is requested again.
		handleTouchMode();
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Sprawdza, czy dla aplikacji lub powiązanych pakietów dostępne są
	 * aktualizacje.
	 * @return {@code true} gdy dostępne są aktualizacje
	 */
	public boolean isUpdateAvailable()
	{
		if (packageService != null) {
			try {
				// The checks short-circuit: the first package reported as updatable ends the
				// sequence and the remaining packages are not queried. The app's own package is
				// checked first.
				return packageService.check(getPackageName())
						|| packageService.check("pl.aldelin.mplatform")
						|| packageService.check("pl.aldelin.mplatform_dev")
						|| packageService.check("pl.aldelin.mplatform_test")
						|| packageService.check("pl.aldelin.k17.launcher")
						|| packageService.check("pl.aldelin.k17jsrv")
						|| packageService.check("com.embarcadero.AndroWiking")
						|| packageService.check("pl.com.galnolix.android.androsetup");
			} catch (RemoteException e) {
				// error
				final String msg = "Nie powiod\u0142o si\u0119 sprawdzenie aktualizacji.";
				// A remote failure is logged and treated as no update being available.
				AppContext.getLogger().logWithCause(Level.SEVERE, msg, e);
				return false;
			}
		}
		// brak aktualizacji
		return false;		
	}

	
	/**
	 * Zwróć czy jest zabindowany interfejs PackageService
	 * @return
	 */
	public boolean isPackageServiceBound()
	{
		return packageService != null;
	}


	/**
	 * enterLockTask
	 */
	public void enterLockTask() {
		final DeviceTypeDetector dp = TAppAndroPos.getInstance().getDeviceProfile();

		// Kiosk mode is attempted only on the Next family and three further types; all other
		// devices leave lock-task state untouched.
		final boolean isRemoveTaskEnabled = dp.isNextFamily() || dp.getDeviceType().isOneOf(
				DeviceType.Sunmi,
				DeviceType.SunmiPortrait,
				DeviceType.K2Pay);

		if (isRemoveTaskEnabled) {
			// Uruchom KioskMode (wskazana klasa aplikacji, która jest
			// Administratorem)
			final DevicePolicyManager mDPM = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
			final ComponentName mAdminReceiver = new ComponentName(AppContext.getContext(), TDeviceAdminReceiver.class);
			final String packageName = getPackageName();

			// setLockTaskPackages requires the caller to be device owner, so the allow-list,
			// naming this package alone, is set only in that case.
			if (mDPM.isDeviceOwnerApp(packageName)) {
				mDPM.setLockTaskPackages(mAdminReceiver, new String[] { packageName });
			}

			// Lock task starts only when the package is permitted and the task is not already
			// locked, so repeated resumes do not start it a second time.
			if (mDPM.isLockTaskPermitted(getPackageName())) {
				if (!((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode()) {
					try {
						startLockTask();					
					}
					catch (Exception ex) {
						AppContext.getLogger().logWithCause(Level.SEVERE, "B\u0142\u0105d podczas ActivityBase2.onResume.startLockTask()", ex); 
					}
				}
			}
		}

	}

	/**
	 * Ustaw layouty spinnerów dla wybranego urządzenia.
	 */
	protected void applyThemeLayouts() {
		// Next-family devices keep all three platform default layouts.
		if (!TAppAndroPos.getInstance().getDeviceProfile()
				.isNextFamily()) {
			switch (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType()) {
			case SunmiPortrait:
				spinnerRedLayout = R.layout.su2_spinner_red_selected_item_simple;
				spinnerLightLayout = R.layout.su2_spinner_light_selected_item_simple;
				break;

			case Sunmi:
			case Common:
				spinnerRedLayout = R.layout.su1_spinner_red_selected_item_simple;
				spinnerLightLayout = R.layout.su1_spinner_light_selected_item_simple;
				break;

			default:
				// Unmatched device types return before the dropdown layout is set, so they keep
				// all three defaults.
				return;
			}

			// Reached only from the two switch branches above, which share this dropdown layout.
			spinnerDropdownLayout = R.layout.su1_spinner_dropdown_item_simple;		
		}
	}


	/**
	 * Utwórz FullscreenTouchListener dla widoku activity.
	 * @param layoutResID
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void setContentView(int layoutResID) 	{
		// Inflated with a null parent and passed straight to super.setContentView; only this
		// overload creates fullscreenListener.
		final View inflated = getLayoutInflater().inflate(layoutResID, null);
		fullscreenListener = new FullscreenTouchListener(inflated);

		super.setContentView(inflated);
	}


	/**
	 * Poproś o uprawnienie do portu USB wskazanego kluczem.
	 * @param deviceKey
	 */
	public void requestUsbPermission(final String deviceKey) {
		// Acts only for keys starting with "USBSerial" and only while no permission receiver is
		// registered, so a second request waits until unregisterUsbPermissionReceiver or onDestroy
		// clears the field.
		if (deviceKey.startsWith("USBSerial") &&
				usbPermissionReceiver == null) 
		{
			final IntentFilter filterUsb = new IntentFilter(
					"com.android.example.USB_PERMISSION");

			usbPermissionReceiver = new UsbPermissionReceiver();
			// The receiver is registered before any request is sent, so the permission broadcast
			// has a listener when it arrives.
			registerReceiver(usbPermissionReceiver, filterUsb);

			final UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			// The PendingIntent broadcasts the same action that the receiver filters for.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					this,
					0,
					new Intent("com.android.example.USB_PERMISSION"),
					0);

			final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			final Iterator<UsbDevice> itr = deviceList.values().iterator();

			while (itr.hasNext()) {
				UsbDevice usbDevice = itr.next();

				// Each attached device is turned into a port key and compared with deviceKey; the
				// first match ends the loop whether or not a request was needed.
				if (SerialPortFactory.getUsbPortKey(usbDevice).equals(
						deviceKey)) {
					if (!usbManager.hasPermission(usbDevice)) {
						usbPermissionReceiver.setPermissionGranted(true);

						// wyślij żądanie dostępu do portu
						usbManager.requestPermission(usbDevice,
								pendingIntent);
					}

					break;
				}
			}

		}
	}	


	/**
	 * Wyrejestruj UsbPermissionReceiver.
	 */
	public void unregisterUsbPermissionReceiver() {
		// Unlike onDestroy, this clears the field even when unregistering throws, so a later
		// requestUsbPermission can register again.
		if (usbPermissionReceiver != null) {
			try {
				unregisterReceiver(usbPermissionReceiver);
			} catch(Throwable unused) {
				// ignore
			}
		}
		usbPermissionReceiver = null;
	}	


	/**
	 * Ustaw pomijanie standardowych komunikatów
	 */
	public void setSkipMessages(boolean skipMessages) {
		this.skipMessages = skipMessages;
	}



	/**
	 * Ustaw logo zależnie od urządzenia, na którym pracujemy.
	 * @param dt
	 * @param ivLogo
	 * @param llSmallLogo
	 */
	protected void setDeviceLogo(DeviceTypeDetector.DeviceType dt, ImageView ivLogo, ImageView llSmallLogo) {
		// Nothing happens when ivLogo is null; llSmallLogo is optional.
		if (ivLogo != null) {
			boolean isSmallIrobero = false;
			int drawableId = 0;

			switch (dt) {
			case K19_One:
				drawableId = R.drawable.k19_logo_big;
				break;

			case K17_Next:
			case K17_NextOnline:
				drawableId = R.drawable.k17_logo_big;
				// Only these two types make the small logo visible.
				isSmallIrobero = true;
				break;

			case K31_OnePro:
				drawableId = R.drawable.k31_logo_big;
				break;

			case K30_NextPro:
				drawableId = R.drawable.k30_logo_big;
				break; 

			case NexGo:
				// This type clears the image, and because drawableId stays 0 the small-logo
				// visibility below is left unchanged.
				drawableId = 0;
				ivLogo.setImageDrawable(null);
				break;

			case K2Pay:
			case SunmiPortrait:
				drawableId = R.drawable.su1_logo_elzab_259x48;
				break;	

			case Pax:
				drawableId = R.drawable.logo_mpos_new_huge;
				break;					

			case AldelinSDF64:
				drawableId = R.drawable.aldelin_logo_big;
				break;	

			case Common:
			case Sunmi:
			// These types keep whatever image the layout already set.
			default:
				break;
			}

			// A zero id means no logo was chosen, so neither view is touched.
			if (drawableId > 0) {
				ivLogo.setImageResource(drawableId);

				if (llSmallLogo != null) {
					llSmallLogo.setVisibility(isSmallIrobero ? View.VISIBLE : View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Zakończ tryb kiosk mode
	 */
	public void exitLockTask() {
		// Lock-task APIs exist from API 21 onward, so older platforms return early.
		if (!TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP))
			return;		

		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

		// stopLockTask is called only while a lock is active.
		if (am.isInLockTaskMode())
			stopLockTask();
	}



	/**
	 * Po upływie czasu uruchamia ActivityFreeze.
	 */
	class FreezeTimer extends CountDownTimer	{

		public FreezeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Nothing happens per tick; only the end of the countdown matters.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			// tu nie ma nic
		}

		/**
		 * Uruchom ActivityFreeze
		 */
		@Override
		public void onFinish() {

			// The screen's key handler (when set) stops taking keyboard keys while the lock screen
			// is shown. ActivityFreeze is started either way.
			if (lockTarget != null) {
				TAppAndroPos.getInstance().getSpecialKeyHandler().removeListener(lockTarget);
			}

			final ActivityBase2 caller = ActivityBase2.this;

			// The intent takes its component from the application context but is started from this
			// activity, so no new-task flag is needed.
			Intent intent = new Intent(AppContext.getContext(), ActivityFreeze.class);
			caller.startActivity(intent);
		}

	}

	/**
	 * Uruchom freezeTimer
	 */
	private void startFreezeTimer() {
		final TAppAndroPos app = TAppAndroPos.getInstance();

		final PrefsNamespace prefs = app.getPrefs("Basic");


		// The timeout stays 0 while the app is frozen by the system, so no new timer is created
		// then.
		long timeoutInSec = 0;

		if (!app.isFrozenBySystem()) {
			final String timeout = prefs.getString("FreezingTime", "0");
			// Converts seconds to milliseconds: a stored "30" gives 30000 ms, counted down in 1000
			// ms ticks. A non-numeric value makes Long.parseLong throw NumberFormatException.
			timeoutInSec = 1000 * Long.parseLong(timeout);
		}
		

		// nowy timer tylko przy niezerowym czasie
		if (freezeTimer != null) {
			// An existing timer restarts with the duration it was built with; a changed preference
			// is not picked up while freezeTimer is set.
			freezeTimer.cancel();
			freezeTimer.start();
		}
		else if (timeoutInSec != 0) {
			freezeTimer = new FreezeTimer(timeoutInSec, 1000);
			freezeTimer.start();
		}
	}

	/**
	 * Wyrejestruj obserwatora podpięcia USB
	 */
	private void unregisterUsbAttachReceiver() {
		try {
			// Unregistering a receiver that is not registered throws, for example when
			// registration failed in onResume; the error is logged, not rethrown.
			unregisterReceiver(usbAttachReceiver);
		}
		catch (Throwable t) {
			AppContext.getLogger().logWithCause(
					Level.SEVERE, "B\u0142\u0105d wyrejestrowania BroadcastReceivera", t);
		}
	}	

	/**
	 * Zarejestruj obserwatora podpięcia USB
	 */
	private void registerUsbAttachReceiver() {
		try {
			final IntentFilter filter = new IntentFilter();
			// Attach and detach events both go to the same receiver.
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			registerReceiver(usbAttachReceiver, filter);			
		}
		catch (Throwable t) {
			AppContext.getLogger().logWithCause(
					Level.SEVERE, "B\u0142\u0105d rejestracji BroadcastReceivera", t);
		}
	}




	/**
	 * Hiding the soft keyboard schedules immersive mode, and showing it schedules leaving
	 * immersive mode.
	 */
	private void registerEventListener() {
		// zdarzenia klawiatury przekierowane do fullscreenListener
		if (fullscreenListener != null) {
			SoftKeyboardWatcher.KeyboardCallback cb = new SoftKeyboardWatcher.KeyboardCallback() {

				@Override
				public void onKeyboardHidden() {
					fullscreenListener.scheduleImmersive(ActivityBase2.this);
				}

				@Override
				public void onKeyboardShown() {
					fullscreenListener.scheduleExitImmersive(ActivityBase2.this);
				}
			};

			final TAppAndroPos app = TAppAndroPos.getInstance();
			// Registered on each resume; onPause resets the watcher.
			app.getKeyboardWatcher().register(this, cb);
		}
	}


	/**
	 * InitializeUpdateService
	 */
	private void initializePackageService() {
		// Only builds the connection object; bindUpdateService performs the bind, so this call
		// must come first.
		updateConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// A non-null packageService is what isPackageServiceBound and isUpdateAvailable
				// test.
				packageService = AppCheckService.Stub.asInterface(service);				
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				packageService = null;
			}
		};
	}


	/**
	 * initializeCallback
	 */
	private void initializeCallback() {
		// jesli istnieje callback, to nie inicjalizuj
		if (k17Callback != null) {
			// Keeps the instance already registered with the service, so a later unregister passes
			// the same object.
			return;
		}

		logger.log(Level.INFO, String.format(
				"ModFisk [ActivityBase2] initializeCallback() - creating new callback object by class: %s", 
				className));

		k17Callback = new K17Callback.K17CallbackStub() {
			@Override
			public 
			void onEvent(int type, String message) throws RemoteException {

				// A destroyed fragment manager means the activity is gone while the service still
				// calls it, so the callback unregisters itself and unbinds.
				if (getSupportFragmentManager().isDestroyed()) {
					logger.log(Level.SEVERE, String.format(
							"ModFisk [ActivityLoginBase.callback] Stub.onDisplay(%d, '%s') - niewyrejestrowany callback! by class %s", 
							type, message, className));			

					unregisterCallback();

				}
				else {
					// Of these four types, only type 0 is shown, and only while skipMessages is
					// false; the others are only logged.
					if (type == 0 || type == 8 || type == 11 || type == 12)
					{
						logger.log(Level.INFO, 
								String.format("ModFisk [ActivityBase2.callback] Stub.onDisplay(%d, '%s') by class: %s", 
										type, message, className));

						if (type == 0 && !skipMessages) {
							AppContext.getAlertService().showMessageWithButtons(
									ActivityBase2.this,
									type,
									message,
									k17Service);
						}
						else {
							Enum<?> messageType = AlertService.MessageType.fromCode(type);							
							String shown = (message == null ? "null" : message);
							logger.log(Level.INFO,
									String.format("ModFisk (skipped): type=%d(%s), msg=\"%s\"",
											type, messageType.toString(), shown));
						}
					}
					else {
						// While closing, nothing is shown and the service is told to drop the
						// pending work: type 6 calls resetPrinter, while type 3 calls
						// cancelDocument.
						if (closing || isFinishing()) {
							// aktywność w fazie zamykania, pomiń wyświetlenie komunikatu
							logger.log(Level.WARNING, String.format(
									"ModFisk [ActivityLoginBase.callback] Stub.onDisplay(%d, '%s') - aktywność jest w procesie wyłączania. Pomijam wyświetlenie komunikatu! by class %s",
									type, message, className));		

							if (type == 6 || type == 7) {
								k17Service.resetPrinter();
							}
							else {
								k17Service.cancelDocument();								
							}
						}
						else {
							logger.log(Level.INFO, 
									String.format("ModFisk [ActivityBase2.callback] Stub.onDisplay(%d, '%s') by class: %s", 
											type, message, className));

							if (!(type == 8 && skipMessages)) {
								AppContext.getAlertService().showMessageWithButtons(
										ActivityBase2.this,
										type,
										message,
										k17Service);
							}
							else {
								Enum<?> messageType = AlertService.MessageType.fromCode(type);							
								String shown = (message == null ? "null" : message);
								logger.log(Level.INFO,
										String.format("ModFisk (skipped): type=%d(%s), msg=\"%s\"",
												type, messageType.toString(), shown));
							}

						}
					}
				}
			}
		};
	}


	/**
	 * initializeConnectionK17
	 */
	private void initializeConnectionK17() {
		// jesli istnieje connection, to nie inicjalizuj
		if (k17Connection != null)
			return;

		logger.log(Level.INFO, String.format(
				"ModFisk [ActivityBase2] initializeConnectionK17() - creating new ServiceConnection object by class: %s", 
				className));

		k17Connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) 
			{
				logger.log(Level.INFO, String.format(
						"ModFisk [ActivityBase2.connectionK17] ServiceConnection.onServiceConnected() - initialize serviceK17 and serviceK17.registerCallback() by class: %s", 
						ActivityBase2.this.className));

				// Wraps the binder in the service proxy and registers k17Callback immediately; a
				// RemoteException appears as an error dialog.
				k17Service = K17Service.K17ServiceStub.asInterface(service);
				try {
					// The callback is registered on every connect. The same k17Callback instance
					// is reused across binds, because initializeCallback keeps an existing one.
					k17Service.registerCallback(k17Callback);

				} catch (RemoteException e) {
					AppContext.getAlertService().showException(ActivityBase2.this, 
							AppContext.getContext().getString(R.string.alertUi_error), 
							e.getMessage(), e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) 
			{
				logger.log(Level.INFO, String.format(
						"ModFisk [ActivityBase2.connectionK17] ServiceConnection.onServiceDisconnected() - serviceK17.unregisterCallback() and serviceK17 set to null by class: %s", 
						ActivityBase2.this.className));

				try {
					// The callback is unregistered before the reference is dropped, and k17Service
					// is cleared even when that call fails.
					k17Service.unregisterCallback(k17Callback);

				}
				catch (RemoteException e) {
					AlertService alertService = AppContext.getAlertService();
					alertService.showException(ActivityBase2.this, 
							getString(R.string.alertUi_error), 
							e.getMessage(), e);
				}
				k17Service = null;
			}
		};
	}
	

	/**
	 * Bindowanie usługi sprawdzania aktualizacji.
	 */
	private void bindUpdateService() {
		final Intent serviceIntent = new Intent(
				"pl.com.galnolix.android.androsetup.main.TSeviceCheckForUpdate"
				);

		// Finds the installed services that answer this action; with none or several matches,
		// packageService stays null and isUpdateAvailable returns false.
		final List<ResolveInfo> services = getPackageManager().queryIntentServices(
				serviceIntent, 
				0
				);

		// bindowanie tylko przy jednej znalezionej usłudze
		if (services.size() == 1) {
			// A copy of the action intent is made explicit with the resolved package and class
			// name, because bindService rejects implicit service intents from API 21 onward.
			Intent i = new Intent(serviceIntent);
			ResolveInfo servInfo = services.get(0);
			ServiceInfo serviceInfo = servInfo.serviceInfo;

			ComponentName cn = new ComponentName(
					serviceInfo.applicationInfo.packageName, 
					serviceInfo.name);

			i.setComponent(cn);

			// Bind it
			bindService(i, updateConnection, Context.BIND_AUTO_CREATE);
		}		
	}

	// tryb fullscreen na wybranych urządzeniach
	private void handleTouchMode() {
		final TAppAndroPos app = TAppAndroPos.getInstance();

		// The Next family gets immersive handling only from API 19, the six listed types on any
		// API level; without fullscreenListener nothing happens.
		if ((app.getDeviceProfile().isNextFamily()
				&& app.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) 
				|| app.getDeviceProfile().getDeviceType().isOneOf(
						DeviceTypeDetector.DeviceType.NexGo,
						DeviceTypeDetector.DeviceType.Sunmi,
						DeviceTypeDetector.DeviceType.SunmiPortrait,
						DeviceTypeDetector.DeviceType.K2Pay,
						DeviceTypeDetector.DeviceType.Pax,
						DeviceTypeDetector.DeviceType.AldelinSDF64
						)) {
			if (fullscreenListener != null) {
				fullscreenListener.scheduleImmersive(this);
				fullscreenListener.hideKeyboard(this);
			}
		}
	}




	/**
	 * Po puszczeniu dotyku poza polem edycji ukryj klawiaturę i przywróć
	 * tryb fullscreen.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final TAppAndroPos app = TAppAndroPos.getInstance();

		if (app.getDeviceProfile().isNextFamily() 
				|| app.getDeviceProfile().getDeviceType().isOneOf(
						DeviceTypeDetector.DeviceType.NexGo,
						DeviceTypeDetector.DeviceType.Sunmi,
						DeviceTypeDetector.DeviceType.SunmiPortrait,
						DeviceTypeDetector.DeviceType.K2Pay,
						DeviceTypeDetector.DeviceType.Pax,
						DeviceTypeDetector.DeviceType.AldelinSDF64)) {
			// While an EditText has focus, touches are left alone so the keyboard stays up; any
			// other release hides the keyboard and reschedules immersive mode. On these devices
			// fullscreenListener must already exist, and only setContentView(int) creates it.
			if (!(getCurrentFocus() instanceof EditText)) {
				if (ev.getAction() == MotionEvent.ACTION_UP) {			
					fullscreenListener.hideKeyboard(this);

					fullscreenListener.scheduleImmersive(this);
				}
			}
		}
		
		// standardowa obsluga
		return super.dispatchTouchEvent(ev);
	}



	/**
	 * Wyrejestruj callback i odbinduj usługę K17.
	 */
	private void unregisterCallback() throws RemoteException {
		logger.log(Level.INFO, String.format(
				"ModFisk [ActivityBase2] unregisterCallback() - serviceK17.unregisterCallback() and unbindService(connectionK17) by class: %s", 
				className));

		// Callers wrap this method in try/catch, because both the remote unregister and
		// unbindService can throw.
		if (k17Service != null && k17Callback != null) {
			k17Service.unregisterCallback(k17Callback);
		}

		if (k17Connection != null) {
			unbindService(k17Connection);
		}		
	}

	@Override
	public void finish() {
		try {
			// Runs before super.finish so the service stops calling into a finishing screen.
			unregisterCallback();

			// Clearing all three makes initializeCallback and initializeConnectionK17 build new
			// objects on a later onCreate; if unregisterCallback throws, they stay set and the
			// failure is only logged.
			k17Service = null;
			k17Callback = null;
			k17Connection = null;
		}
		catch (Throwable t) {
			AppContext.getLogger().logWithCause(Level.WARNING, "ActivityBase2.finish() - niepowodzenie podczas unregisterCallback()", t);
		}
		super.finish();
	}
}
