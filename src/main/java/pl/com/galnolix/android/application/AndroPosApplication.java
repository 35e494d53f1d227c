package pl.com.galnolix.android.application;

import android.content.Context;

import app.ui.AppContext;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The application object and its services under the names the preference and product-list
 * screens use; each leads to the one AppContext provides.
 */
public final class AndroPosApplication
{
	private AndroPosApplication() {
	}

	public static TAppAndroPos getInstance() { return TAppAndroPos.getInstance(); }

	public static AlertService getAlerts() { return AppContext.getActiveAlertUi(); }

	public static AlertService getDialogs() { return AppContext.getActiveAlertUi(); }

	public static Context getContext() { return AppContext.getAppContext(); }

	public static AppLogger getLog() { return AppContext.getLogger(); }
}
