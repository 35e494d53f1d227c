/*
 * Builds a one-time text report for a dialog that MemDialogBase sets up. The report covers the
 * device model, device type, Android release and SDK level, app name and version, screen size and
 * density, free and total RAM, and the free space on the data partition. onCreateDialog fills the
 * dialog's text view once, when it is created, so the figures are not updated while the dialog
 * stays open. The OK button only closes the dialog.
 */
package dialogs;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Informacje o systemie (menu naprawy, tryb testowy): urządzenie, wersja Androida i programu,
 * ekran, pamięć operacyjna i wolne miejsce na dane.
 */
public class SystemInfoDialog extends MemDialogBase {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);
		// This relies on the layout given by getLayoutId containing dlg_si_tvInfo. Without it, the
		// cast target is null and setText fails.
		TextView info = (TextView) result.findViewById(R.id.dlg_si_tvInfo);
		info.setText(buildInfo(getActivity()));
		return result;
	}

	static String buildInfo(final Context context) {
		final TAppAndroPos app = TAppAndroPos.getInstance();
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
		final StatFs data = new StatFs(Environment.getDataDirectory().getPath());
		// The arguments must follow the order of the placeholders in maint_si_text. Memory and
		// disk sizes are divided down to whole mebibytes, so 3221225472 bytes becomes 3072.
		return context.getString(R.string.maint_si_text,
				Build.MANUFACTURER + " " + Build.MODEL,
				app.getDeviceProfile().getDeviceType().name(),
				Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
				app.getApplicationName() + " " + app.getVersion(),
				metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
				memory.availMem / (1024 * 1024), memory.totalMem / (1024 * 1024),
				data.getAvailableBytes() / (1024 * 1024));
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_systeminfo;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.acty_menu_repair_opt02Title);
	}

	@Override
	protected void onOk() {
		// The dialog has nothing to save, so OK simply closes it.
		dismiss();
	}
}
