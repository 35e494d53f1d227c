/*
 * Asks an external installer service about a fixed list of packages. The constructor fills the
 * allowed list and, on the UI thread, creates the service connection and binds; the connection
 * callbacks set or clear the volatile installer field. getInstalledAppNames and
 * hasAllowedInstaller first poll that field for up to three seconds, then call check for each
 * allowed package; unbindInstaller releases the binding.
 */
package app.devicedb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import appcheck.AppCheckService;

import app.ui.AppContext;

import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class InstallerClient {

	private final Activity activity;
	/**
	 * Starts with this app's own package, followed by fixed names; this order is the order of the
	 * returned names.
	 */
	private ArrayList<String> allowedPackages = new ArrayList<>();
	/**
	 * Volatile because the connection callbacks write it while the polling loop reads it from
	 * another thread.
	 */
	private volatile AppCheckService installer;
	private ServiceConnection connection;
	
	public InstallerClient(Activity activity) {
		this.activity = activity;
		this.allowedPackages.add(activity.getPackageName());
		this.allowedPackages.add("pl.aldelin.mplatform");
		this.allowedPackages.add("pl.aldelin.mplatform_dev");
		this.allowedPackages.add("pl.aldelin.mplatform_test");
		this.allowedPackages.add("pl.aldelin.k17.launcher");
		this.allowedPackages.add("pl.aldelin.k17jsrv");
		this.allowedPackages.add("com.embarcadero.AndroWiking");
		this.allowedPackages.add("pl.com.galnolix.android.androsetup");
		// Connecting and binding happen on the UI thread, and Android delivers onServiceConnected
		// on the main thread, so the waiting methods must be called from a background thread or
		// they will time out.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createConnection();
				bindInstaller();
			}

		});
	}

	/**
	 * Binds to the installer service if exactly one service handles its action.
	 */
	private void bindInstaller() {
		Intent intent = new Intent("pl.com.galnolix.android.androsetup.main.TSeviceCheckForUpdate");
		List<android.content.pm.ResolveInfo> resolveinfoList = activity.getPackageManager().queryIntentServices(intent,0);
		// Zero or several matching services mean no bind at all, so every later wait times out and
		// logs an error.
		if (resolveinfoList.size() == 1){
			Intent i = new Intent(intent);
			android.content.pm.ServiceInfo serviceInfo = resolveinfoList.get(0).serviceInfo;
			// Setting the resolved package and class makes the intent explicit.
			i.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
			this.activity.bindService(i, connection, Context.BIND_AUTO_CREATE);
		}
	}

	private void createConnection() {
		connection = new ServiceConnection() {
            
            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
            	
            	installer = AppCheckService.Stub.asInterface(service);
            	
            }
            
            @Override
            public void onServiceDisconnected(ComponentName arg0) {

            	installer = null;
            	
            }
        };
	}

	/**
	 * Waits up to the given number of milliseconds for the installer service to connect.
	 */
	private boolean waitForInstaller(long timeout) {
		// Polls every 50 ms and gives up at the first check past the deadline, so a 3000 ms wait
		// can run slightly longer.
		long endTime = System.currentTimeMillis() + timeout;
		while (installer == null){
			if(System.currentTimeMillis() > endTime)
				return false;
			StringUtils.sleep(50);
		}
		
		return true;
	}

	public void unbindInstaller() {
		// Skips unbinding while disconnected, once installer has been cleared to null.
		if (installer != null && connection != null)
			activity.unbindService(connection);
	}

	public String[] getInstalledAppNames(){
		ArrayList<String> result = new ArrayList<>();

		PackageManager pm = activity.getPackageManager();
		
    	if(waitForInstaller(3000)){
    		
    		try {
				for (String allowedPackage : allowedPackages) {

					String appName = allowedPackage;
					// A package the service accepts is listed under its local label when installed
					// here, otherwise under its raw package name; a RemoteException stops the loop
					// but keeps the names gathered so far.
					if (installer.check(allowedPackage)) {
						ApplicationInfo ai;
						try {
							ai = pm.getApplicationInfo(allowedPackage, 0);
						} catch (final PackageManager.NameNotFoundException e) {
							ai = null;
						}
						if (ai != null)
							appName = (String) pm.getApplicationLabel(ai);

						result.add(appName);
					}
				}
			} catch (RemoteException e) {
				AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd połączenia z instalatorem", e);
			}
    	}
    	else
    		AppContext.getLogger().log(Level.SEVERE, "Upłynął timeut połączenia z instalatorem");
    	
		return result.toArray(new String[result.size()]);

	}

	public boolean hasAllowedInstaller() {
		
    	if(waitForInstaller(3000)){
    		
    		try {
				for (String allowedPackage : allowedPackages) {

					// Returns on the first accepted package; a timeout, a remote error or no
					// accepted package all give false.
					if (installer.check(allowedPackage))
						return true;
				}
			} catch (RemoteException e) {
				AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd połączenia z instalatorem", e);
			}
    	}
    	else
    		AppContext.getLogger().log(Level.SEVERE, "Upłynął timeut połączenia z instalatorem");
    	
    	return false;
	}

}
