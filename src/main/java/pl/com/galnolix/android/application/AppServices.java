/*
 * Maps many older method names onto four shared services through static one-line delegates. The
 * class holds no state, so every call asks AppContext or TAppAndroPos again and returns whatever
 * they provide at that moment; nothing is cached or copied here.
 */
package pl.com.galnolix.android.application;

import android.content.Context;

import app.ui.AppContext;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The app-wide services under the names the older screens use: the alert service, the logger,
 * the application object and its context. Each leads to the one AppContext provides.
 */
public final class AppServices
{
	/**
	 * The private constructor blocks instances, since only the static lookups are meant to be
	 * used.
	 */
	private AppServices() {
	}

	// ---- message boxes ----

	public static AlertService getAlertUi() { return AppContext.getActiveAlertUi(); }
	/**
	 * The alert names below differ only by name: each returns the same active alert service as
	 * getAlertUi.
	 */
	public static AlertService getAlerts() { return AppContext.getActiveAlertUi(); }
	public static AlertService alerts() { return AppContext.getActiveAlertUi(); }
	public static AlertService getDialogs() { return AppContext.getActiveAlertUi(); }
	public static AlertService dialogs() { return AppContext.getActiveAlertUi(); }
	public static AlertService getDialogManager() { return AppContext.getActiveAlertUi(); }
	public static AlertService getDialogService() { return AppContext.getActiveAlertUi(); }
	public static AlertService getMessages() { return AppContext.getActiveAlertUi(); }
	public static AlertService getMessageDialogs() { return AppContext.getActiveAlertUi(); }
	public static AlertService getMessageBox() { return AppContext.getActiveAlertUi(); }
	/**
	 * Error reporting has no separate service; these names give the ordinary alert service too.
	 */
	public static AlertService getErrorReporter() { return AppContext.getActiveAlertUi(); }
	public static AlertService getErrorDialogs() { return AppContext.getActiveAlertUi(); }

	// ---- logger ----

	public static AppLogger getLogger() { return AppContext.getLogger(); }
	/**
	 * Both of these logger names return the same AppContext logger as getLogger.
	 */
	public static AppLogger logger() { return AppContext.getLogger(); }
	public static AppLogger getLog() { return AppContext.getLogger(); }

	// ---- application ----

	public static TAppAndroPos getInstance() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos getApp() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos getPosApp() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos getAppInstance() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos getApplication() { return TAppAndroPos.getInstance(); }
	/**
	 * Despite their names, getServices, getConfig, config and getConfiguration return the
	 * application object, not a separate services or configuration object.
	 */
	public static TAppAndroPos getCore() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos getCurrent() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos getServices() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos getConfig() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos config() { return TAppAndroPos.getInstance(); }
	public static TAppAndroPos getConfiguration() { return TAppAndroPos.getInstance(); }

	/**
	 * Both context names give AppContext's application context.
	 */
	public static Context getAppContext() { return AppContext.getAppContext(); }
	public static Context getContext() { return AppContext.getAppContext(); }
}
