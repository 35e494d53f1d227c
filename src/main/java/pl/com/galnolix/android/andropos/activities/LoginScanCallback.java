/*
 * Completes a login started by tapping an operator who must show a password or card, once
 * PasswordDialog hands over what the user entered. checkCard and checkPassword each compare the
 * input with the stored value, and on a match run the same path as the login screen: if the
 * Basic/CahierShiftMode setting is on and a cashier or supervisor has a day-closed shift, it opens
 * the drawer and asks for opening cash; otherwise it logs in with zero. Both return 1 on success
 * and 0 on a mismatch or error, and both clear ActivityLoginSel.loginInProgress on every exit
 * through finally.
 */
package pl.com.galnolix.android.andropos.activities;

import app.catalog.Operator;
import app.catalog.OperatorProfile;
import decimal.Amounts;
import decimal.Decimal;
import app.dialogs3.KbdDialogFragment;
import app.receipt.OperatorShift;
import app.ui.AppContext;
import app.util.AndroidUtils;

import java.util.Locale;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Holds the login screen, the app and the chosen operator for one dialog, and writes back into the
 * screen's view and list after a login.
 */
class LoginScanCallback implements PasswordDialog.PasswordCallback {

	final ActivityLoginSel sel;
	final TAppAndroPos app;
	final Operator operator;
	
	LoginScanCallback(ActivityLoginSel sel, TAppAndroPos app, Operator operator) {
		this.sel = sel;
		this.app = app;
		this.operator = operator;
	}
	
	/**
	 * Closing the dialog without a result lets the operator list accept taps again.
	 */
	@Override
	public void cancel() {
		ActivityLoginSel.loginInProgress = false;
	}

	/**
	 * The code must match the operator's card code exactly. A mismatch returns 0, and finally
	 * still clears loginInProgress, so a rejected scan also frees the list for new taps.
	 */
	@Override
	public int checkCard(final String cardCode) {
		try {
			boolean accepted = cardCode.equals(operator.getIdCardCode());
			if ( !accepted )
				return 0;
			AndroidUtils.playSound(R.raw.item_scan_beep);
			// Pobierz profil
			OperatorProfile op_profile = TAppAndroPos.getInstance().getDatabase().getOperatorProfiles().findById(operator.getProfileId());
			// Pobierz zmiane operatora
			OperatorShift opShift = TAppAndroPos.getInstance().getDatabase().getOperatorShift(operator.getOperatorId());
			// Tryb zmian kasjera
			boolean shiftMode = TAppAndroPos.getInstance().getSettings().getBoolean("Basic/CahierShiftMode", false);
			if ((op_profile.getRole() == OperatorProfile.OperatorRole.Cashier || op_profile.getRole() == OperatorProfile.OperatorRole.Supervisor) && 
				opShift.shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed && shiftMode) {
				// Zmiana zamknieta - pobierz kwote poczatkowa przed zalogowaniem
				KbdDialogFragment numDialog = new NumpadDialog(sel.getString(R.string.activity_login_shiftCashIn), "",
															   2, false, "0.00", true, false, false, true, new NumpadDialog.NumpadListener() {
						@Override
						public void onValueChanged(String text) {
						}
						@Override
						public void onConfirm(Decimal d, String stringResult, String comment) {
						    final Decimal maxCashInOut = ActivitySale.maxCashInOut;
						    // An amount above ActivitySale.maxCashInOut is refused with a warning
						    // and no login; unlike the screen's own dialogs this listener does not
						    // touch loginInProgress, which finally has already cleared.
						    if (d.compareTo(Amounts.copyOf(maxCashInOut))>0) {
						        AppContext.getAlertService().showWarningDialog(
						                sel,
						                sel.getString(R.string.alertUi_error),
										String.format(AppContext.getContext().getString(R.string.activity_sale_maxCashInOut_warning), maxCashInOut.intValue()));
						        return;
						    }
						    try {
						    	app.setOperator(operator, d);
						    	sel.navigateByOperatorRole(operator);
						    	sel.loggedOperatorView.setText(operator.getFullName());
						    	sel.refreshOperators();
						    } catch (Exception ec) {
								AppContext.getAlertService().showErrorDialog(sel, sel.getString(R.string.alertUi_error), ec.getMessage());
							}
       		   }
					@Override
					public void onCancel2() {}
				}, false);
				// An exception from opening the drawer reaches the outer catch, which shows an
				// error, returns 0 and skips the amount dialog.
				TAppAndroPos.getInstance().getFiscalDevice().openDrawer();
				numDialog.show(sel.getSupportFragmentManager(), "");
			} else {
				app.setOperator(operator, Amounts.ZERO);
				sel.navigateByOperatorRole(operator);
				sel.loggedOperatorView.setText(operator.getFullName());
				sel.refreshOperators();
			}
		} catch(Exception ex) {
			AppContext.getAlertService().showErrorDialog(sel, sel.getString(R.string.alertUi_error), ex.getMessage());
			return 0;
		} finally {
			ActivityLoginSel.loginInProgress = false;
		}
		// Reached only after a matching card, whether login finished or the amount dialog was
		// shown.
		return 1;
	}
	
	@Override
	public int checkPassword(final String password) {
		try {
			boolean accepted;
			String pass = password;
			// In PCMarket connection mode the typed text is upper-cased with the default locale
			// before the comparison; for example, "abc1" is compared as "ABC1".
			if (app.getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket) {
				pass = password.toUpperCase(Locale.getDefault());
			}
			// getPlainPassword can throw; that is caught below, shown as an error, and gives 0.
			accepted = pass.equals(operator.getPlainPassword());
			if (accepted) {
				AndroidUtils.playSound(R.raw.item_scan_beep);
				// Pobierz profil
				OperatorProfile op_profile = TAppAndroPos.getInstance().getDatabase().getOperatorProfiles().findById(operator.getProfileId());
				// Pobierz zmiane operatora
				OperatorShift opShift = TAppAndroPos.getInstance().getDatabase().getOperatorShift(operator.getOperatorId());
				// Tryb zmian kasjera
				boolean shiftMode = TAppAndroPos.getInstance().getSettings().getBoolean("Basic/CahierShiftMode", false);
				if ((op_profile.getRole() == OperatorProfile.OperatorRole.Cashier || op_profile.getRole() == OperatorProfile.OperatorRole.Supervisor) && 
					opShift.shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed && shiftMode) {
					// Zmiana zamknieta - pobierz kwote poczatkowa przed zalogowaniem
					KbdDialogFragment numDialog = new NumpadDialog(sel.getString(R.string.activity_login_shiftCashIn), "",
																   2, false, "0.00", true, false, false, true, new NumpadDialog.NumpadListener() {
							@Override
							public void onValueChanged(String text) {
							}
							@Override
							public void onConfirm(Decimal d, String stringResult, String comment) {
							    final Decimal maxCashInOut = ActivitySale.maxCashInOut;
							    if (d.compareTo(Amounts.copyOf(maxCashInOut))>0) {
							        AppContext.getAlertService().showWarningDialog(
							                sel,
							                sel.getString(R.string.alertUi_error),
											String.format(AppContext.getContext().getString(R.string.activity_sale_maxCashInOut_warning), maxCashInOut.intValue()));
							        return;
							    }
							    try {
							    	app.setOperator(operator, d);
							    	sel.navigateByOperatorRole(operator);
							    	sel.loggedOperatorView.setText(operator.getFullName());
							    	sel.refreshOperators();
							    } catch (Exception ec) {
									AppContext.getAlertService().showErrorDialog(sel, sel.getString(R.string.alertUi_error), ec.getMessage());
								}
	       		   			}
							@Override
							public void onCancel2() {}
					}, false);
					TAppAndroPos.getInstance().getFiscalDevice().openDrawer();
					numDialog.show(sel.getSupportFragmentManager(), "");
				} else {
					app.setOperator(operator, Amounts.ZERO);
					sel.navigateByOperatorRole(operator);
					sel.loggedOperatorView.setText(operator.getFullName());
					sel.refreshOperators();
				}
				return 1;
			}
		} catch(Exception ex) {
			AppContext.getAlertService().showErrorDialog(sel, sel.getString(R.string.alertUi_error), ex.getMessage());
			return 0;
		} finally {
			ActivityLoginSel.loginInProgress = false;
		}
		// A wrong password returns 0, and finally has already cleared loginInProgress.
		return 0;
	}
}
