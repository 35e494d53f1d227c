package loyalty;

import app.loyalty.PrintListener;
import app.ui.AppContext;
import pl.com.galnolix.android.application.AlertService;

/**
 * Komunikaty programu lojalnosciowego dla kasjera: okno ActivityDialog, otwierane spoza ekranu
 * (jak komunikaty wymiany danych). Komunikaty nie czekaja na kasjera; pytanie czeka na odpowiedz.
 */
public class LoyaltyDialogs implements PrintListener {

	private static final String PACKAGE = "pl.com.galnolix.android.andropos";
	private static final String DIALOG = "pl.com.galnolix.android.andropos.activities.ActivityDialog";

	@Override
	public void onPrint(final String title, final String message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppContext.dialogs().launchDialogActivityOk(PACKAGE, DIALOG, title, message);
			}
		}, "LoyaltyMessage").start();
	}

	@Override
	public void onError(String title, String message) {
		onPrint(title, message);
	}

	@Override
	public ConfirmResult onConfirm(String title, String message) {
		AlertService.DialogResult result = AppContext.dialogs().launchDialogActivity(PACKAGE, DIALOG, title, message);
		return result == AlertService.DialogResult.YES ? ConfirmResult.YES : ConfirmResult.NO;
	}
}
