/*
 * Shows the operator login screen of the point-of-sale app and logs operators in by list tap, card
 * scan or typed-in card code. On resume a worker thread waits for the app to be running, then a
 * second worker loads operator rows from the database, and the cursor is handed to
 * OperatorListAdapter on the UI thread. A tap checks whether a password or card is needed and
 * either logs in at once or hands off to PasswordDialog with a LoginScanCallback. The static
 * loginInProgress flag blocks a second tap until a dialog finishes, a login fails or the screen
 * resumes. Cashiers and supervisors whose shift is day-closed are asked for an opening cash amount
 * first, and the cash drawer is opened before that dialog.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.catalog.CodeItemList;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import crypto.des.CryptException;
import datasync.ActivityObserverHub;
import app.db.DatabaseException;
import app.db.PosDatabase;
import decimal.Amounts;
import decimal.Decimal;
import device2.DeviceTypeDetector;
import app.dialogs3.KbdDialogFragment;
import app.lifecycle.CashDrawerException;
import ui.progress.ProgressDialogReporter;
import app.receipt.OperatorShift;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityLoginSel extends ActivityLoginBase 
implements AdapterView.OnItemClickListener, ResourceProvider,
		BarcodeListener {

	/**
	 * Package-private because LoginScanCallback writes the logged-in name here after a login it
	 * completes.
	 */
	TextView loggedOperatorView;
	private Button logoutButton;
	private ListView listView;
	private OperatorListAdapter operatorAdapter;
	private TextView selectMessageView;
	/**
	 * Collects the characters of a card code typed through the key stream; dispatchKeyEvent fills
	 * it and onResume empties it.
	 */
	private StringBuilder scanBuffer = new StringBuilder();
	/**
	 * Static and volatile, so it is shared by every instance of this screen and by
	 * LoginScanCallback, and a write on one thread is seen on the others.
	 */
	static volatile boolean loginInProgress = false;

	/**
	 * Called after a login to redraw the rows, so the logged-in marker and shift state follow the
	 * new session operator.
	 */
	final void refreshOperators() {
		if (operatorAdapter != null)
			operatorAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows "-" and hides the logout button when no operator is logged in; the logout button may
	 * be missing from the layout and is null-checked.
	 */
	private void updateLoggedOperator() {
		// Pobierz zalogowanego operatora
		Operator session = TAppAndroPos.getInstance().getOperator();
		String opName = (session != null) ? session.getFullName() : "-";
		loggedOperatorView.setText(opName);
		// Pokaz/ukryj przycisk wylogowywania w zaleznosci od stanu
		// zalogowania operatora
		if (logoutButton != null)
			logoutButton.setVisibility(session != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs on the worker thread started by startLoading; only the finished cursor crosses to the
	 * UI thread, where the adapter takes it. A null database leaves the list unchanged. The
	 * progress reporter is released in finally, so the spinner goes away on success, on error and
	 * on a null database.
	 */
	private void loadOperators(final ProgressDialogReporter progress) {
		try {
			final PosDatabase db = AppContext.getApp().getDatabase();
			if (db != null) {
				final Cursor cursor = db.queryUnsent(false, true, false);
				// The result is discarded; the call makes the cursor work out its row count here
				// on the worker thread instead of later on the UI thread.
				cursor.getCount();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateOperatorList(cursor);
					}
				});
			}
		} catch (Throwable e) {
			AppContext.getLogger().logException(Level.SEVERE, "Błąd pobierania listy operatorów", e);
			AppContext.getAlertService().showExceptionRes(this, R.string.activity_login_errDatabaseRead, e);
		} finally {
			progress.release();
		}
	}

	private void runLoadOperators(ProgressDialogReporter progress) {
		loadOperators(progress);
	}

	/**
	 * Must run on the UI thread because it builds and shows a dialog; refresh posts it there. The
	 * dialog cannot be cancelled, and it is released by loadOperators on the worker thread.
	 */
	private void startLoading() {
		DelayedProgressDialog progress = new DelayedProgressDialog(this);
		progress.setTitle(R.string.activity_login_loading);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog is given a delay of 500 before it appears, through showDelayed below.
		progress.setDelay(500);
		progress.showDelayed(this);
		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				progress, this);
		final Thread theThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runLoadOperators(reporter);
			}
		});
		theThread.start();
	}

	/**
	 * Runs on the UI thread. The message depends on both orientation and whether the cursor has
	 * rows: in landscape the selectOperator and selectNoOperators strings are used, otherwise
	 * their K17 variants.
	 */
	private void updateOperatorList(Cursor cursor) {
		try {
			// Zmien zestaw dostarczanych danych
			operatorAdapter.changeCursor(cursor);
			int orientation = getResources().getConfiguration().orientation;
			int portraitMsgId = R.string.activity_login_selectOperator;
			int landscapeMsgId = R.string.activity_login_selectOperatorK17;
			int msgId = (orientation == Configuration.ORIENTATION_LANDSCAPE)
					? portraitMsgId
					: landscapeMsgId;
			int portraitErrMsgId = R.string.activity_login_selectNoOperators;
			int landscapeErrMsgId = R.string.activity_login_selectNoOperatorsK17;
			int errMsgId = (orientation == Configuration.ORIENTATION_LANDSCAPE)
					? portraitErrMsgId
					: landscapeErrMsgId;
			selectMessageView.setText(
					(operatorAdapter.getCount() > 0) ? msgId : errMsgId);
			updateLoggedOperator();
		} catch (Throwable e) {
			AppContext.getLogger().logException(Level.SEVERE, "Błąd inicjalizacji adaptera", e);
			AppContext.getAlertService().showExceptionRes(this, R.string.activity_login_errDatabaseRead, e);
		}
	}
	
	/**
	 * Entry point for codes from the card reader; accept has already moved the call onto the UI
	 * thread.
	 */
	private void onCardCodeScanned(final String code) {
		selectOperatorByCode(code);
	}

	/**
	 * Scans every adapter row in order and logs in the first operator whose card code equals the
	 * scanned text exactly. Each row costs a database lookup in findOperator. With no match an
	 * information message is shown. This path never reads or sets loginInProgress.
	 */
	private void selectOperatorByCode(final String code) {
		if (operatorAdapter == null)
			return;
		for (int i = 0; i < operatorAdapter.getCount(); i++) {
			Operator op = operatorAdapter.findOperator(i);
			// findOperator returns null when a row cannot be read; such rows are skipped.
			if (op != null && op.getIdCardCode().equals(code)) {
				try {
					AndroidUtils.playSound(R.raw.item_scan_beep);
					// Pobierz profil
					OperatorProfile op_profile = TAppAndroPos.getInstance().getDatabase().getOperatorProfiles().findById(op.getProfileId());
					// Pobierz zmiane operatora
					OperatorShift opShift = TAppAndroPos.getInstance().getDatabase().getOperatorShift(op.getOperatorId());
					// Tryb zmian kasjera
					boolean shiftMode = TAppAndroPos.getInstance().getSettings().getBoolean("Basic/CahierShiftMode", false);
					// The opening-cash dialog is needed only when all three hold: the role is
					// Cashier or Supervisor, the shift status is st04_DayClosed and the
					// Basic/CahierShiftMode setting is on; otherwise the login goes ahead with a
					// zero amount.
					if ((op_profile.getRole() == OperatorProfile.OperatorRole.Cashier || op_profile.getRole() == OperatorProfile.OperatorRole.Supervisor) && 
						opShift.shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed && shiftMode) {	
						// Zmiana zamknieta - pobierz kwote poczatkowa przed zalogowaniem
						KbdDialogFragment numDialog = new NumpadDialog(getString(R.string.activity_login_shiftCashIn), "",
																	   2, false, "0.00", true, false, false, true, new NumpadDialog.NumpadListener() {
									@Override
									public void onValueChanged(String text) {
									}
									@Override
									public void onConfirm(Decimal d, String stringResult, String comment) {
									    final Decimal maxCashInOut = ActivitySale.maxCashInOut;
									    // An entered amount above ActivitySale.maxCashInOut only
									    // shows a warning and does not log in; for example, with a
									    // limit of 1000, an entry of 1000.01 is refused while
									    // 1000.00 is accepted.
									    if (d.compareTo(Amounts.copyOf(maxCashInOut))>0) {
									        AppContext.getAlertService().showWarningDialog(
									                ActivityLoginSel.this,
									                getString(R.string.alertUi_error),
									                String.format(AppContext.getContext().getString(R.string.activity_sale_maxCashInOut_warning), maxCashInOut.intValue()));
									    } else {
									    	try {
									    		TAppAndroPos.getInstance().setOperator(op, d);
									    		navigateByOperatorRole(op);
									    		loggedOperatorView.setText(op.getFullName());
									    		refreshOperators();
									    	} catch (Exception ec) {
									    		AppContext.getAlertService().showErrorDialog(ActivityLoginSel.this, getString(R.string.alertUi_error), ec.getMessage());
									    	}
									    }
			                 		   }
									@Override
									public void onCancel2() {
									}
								}, false);
						// A CashDrawerException here is caught with nothing done, so the amount
						// dialog is shown even if the drawer did not open.
						try {
							TAppAndroPos.getInstance().getFiscalDevice().openDrawer();
						} catch (CashDrawerException e) {
						}
						numDialog.show(getSupportFragmentManager(), "");
					} else {
						TAppAndroPos.getInstance().setOperator(op, Amounts.ZERO);
						navigateByOperatorRole(op);
						loggedOperatorView.setText(op.getFullName());
						refreshOperators();
					}
				} catch (DatabaseException ec) {
					AppContext.getAlertService().showError(this, R.string.app_err_DatabaseError);
				}
				// Stops after the first match, so if two operators share a card code the later one
				// is never reached.
				return;
			}
		}
		AppContext.getAlertService().showMessage(this, R.string.alertUi_info,
				R.string.activity_login_noOperatorWithSuchCardCode);
	}

	// Obsluga zdarzen ResourceProvider ==========================================

	@Override
	public ResourceType getType() {
		return ResourceProvider.ResourceType.rt07_operators;
	}

	// Obsluga zdarzen BarcodeListener ===========================================

	@Override
	public boolean accept(final String text) {
		// Reader callbacks are moved onto the UI thread because the lookup touches the adapter,
		// views and dialogs; the method always returns true.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCardCodeScanned(text);
			}
		});
		return true;
	}

	// Przeslonieta metody ActivityLoginBase =====================================

	@Override
	protected int getLayoutId() {
		// The layout id is read from the theme attribute alt_activity_login, so each theme can
		// supply its own login layout.
		TypedValue outValue = new TypedValue();
		// Uklad aktywnosci wybierany wg biezacego motywu
		Resources.Theme theme = getTheme();
		theme.resolveAttribute(R.attr.alt_activity_login, outValue, true);
		
		return outValue.resourceId;
	}

	/**
	 * Consumes every key event, so no key reaches the default handling. Only ACTION_DOWN events
	 * change the buffer. A newline ends a code, and a key with no character (value 0) clears the
	 * buffer. For example, pressing 4, 2, 7 and Enter looks up "427" and empties the buffer. A
	 * lone Enter does nothing.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Analizuj wszystkie polecenia wpisywane na klawiaturze. Jesli zaczyna
		// byc pisany ciag znakow, uznaj go za skanowanie karty, zapomnij
		// dotychczasowe zachowanie.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int c = event.getUnicodeChar();
			if (c == '\n' || c==0) {
				if (c=='\n' && scanBuffer.length()!=0)
					selectOperatorByCode(scanBuffer.toString());
				scanBuffer.setLength(0);
			} else
				scanBuffer.append((char) c);
		}
		// Returning true marks the event as handled.
		return true;
	}

	/**
	 * May be called off the UI thread, as onResume's worker does, so the load is posted to the UI
	 * thread before the progress dialog is created.
	 */
	@Override
	public void refresh() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startLoading();
			}
		});
	}
	
	/**
	 * Leaving the screen needs the AppExit permission: if it is granted the activity goes back,
	 * otherwise an authorization request is started for that permission.
	 */
	public void onBtnCancel(final View source) {
			AuthCallback callback = new AuthCallback() {
				@Override
				public void onResult(boolean accepted) {
					if ( accepted ) {
						onBackPressed();
					} else {
						TAppAndroPos.getInstance().getPrinterConfig().requestAuthorization(Permission.AppExit, ActivityLoginSel.this, null, null);					
					}
				}
			};
			
			TAppAndroPos.getInstance().getPrinterConfig().checkPermission(Permission.AppExit, this, callback);
	}
	
	/**
	 * Errors during logout are only logged; the label and list are refreshed only when logout
	 * succeeds.
	 */
	public void onBtnLogout(final View source) {
		// Wyloguj biezacego operatora
		try {
			AppContext.getLogger().logMessage(Level.FINER, "logoutOperator() by ActivityLoginSel.onBtnLogount()");
			TAppAndroPos.getInstance().logoutOperator2();
			updateLoggedOperator();
			operatorAdapter.notifyDataSetChanged();
		} catch (Throwable e) {
			AppContext.getLogger().logException(Level.SEVERE, "Błąd podczas wylogywywania operatora", e);
		}
	}

	/**
	 * The row layout comes from the theme attribute alt_rowlayout_loginoperators. The adapter
	 * starts with no cursor; rows appear once the load started from onResume swaps one in.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    TypedValue outValue = new TypedValue();
	    getTheme().resolveAttribute(R.attr.alt_rowlayout_loginoperators, outValue, true);	

		// Zdefiniuj adapter
		operatorAdapter = new OperatorListAdapter(this, outValue.resourceId);
		// Podlacz adapter do listy
		listView = (ListView) findViewById(R.id.listLoginOperators);
		listView.setAdapter(operatorAdapter);
		listView.setOnItemClickListener(this);
		selectMessageView = (TextView) findViewById(R.id.acty_login_selectMessage);
		loggedOperatorView = (TextView) findViewById(R.id.acty_login_opLogged);
		logoutButton = (Button) findViewById(R.id.acty_login_btnLogout);
		// The test-mode label is optional in the layout and is shown only in test mode when
		// present.
		if (TAppAndroPos.getInstance().isTestMode()){
			View tvTestMode = findViewById(R.id.acty_login_tvTestMode);
			if (tvTestMode!=null)
				tvTestMode.setVisibility(View.VISIBLE);
		}
	}

	// Obsuga zdarzen OnItemClickListener ========================================

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignores a tap while an earlier login is still running; the flag is cleared by dialog
		// callbacks, error paths, LoginScanCallback or onResume.
		if ( ActivityLoginSel.loginInProgress ) {
			AppContext.getLogger().logMessage(Level.INFO, "Anulowano podwójne naciśnięcie operatora");
			return;
		}
		
		ActivityLoginSel.loginInProgress = true;
		final TAppAndroPos app = TAppAndroPos.getInstance();
		// If no operator can be read for the row, the method returns here without clearing
		// loginInProgress, so further taps are ignored until onResume clears it.
		Operator operator = (operatorAdapter == null) ? null : operatorAdapter.findOperator(position);
		if (operator == null)
			return;
		
		// A password that cannot be decrypted does not let the operator through: passUnreadable
		// forces the password dialog below.
		String operatorPass = "";
		boolean passUnreadable = false;
		try {
			operatorPass = operator.getPlainPassword();
		} catch (CryptException ec) {
			AppContext.getLogger().logException(Level.SEVERE, "Błąd odczytu hasła operatora", ec);
			passUnreadable = true;
		}
		
		// Stays -1 when nobody is logged in; compared below to see whether the tapped operator
		// already holds the session.
		int sessionOpId = -1;
		if ( app.getOperator()!=null)
			sessionOpId = app.getOperator().getOperatorId();		
		
		// For example, an operator with an empty password and card code "123" gives needsPass
		// false and needsCard true, so the dialog is shown. With security disabled in the printer
		// config, both become false and login goes straight ahead.
		boolean needsPass = passUnreadable || !operatorPass.isEmpty();
		boolean needsCard = !operator.getIdCardCode().isEmpty();
		if ( app.getPrinterConfig().isSecurityDisabled() ) {
			needsCard = false;
			needsPass = false;
		}
		
		// With nothing to check, login is immediate; the amount dialog appears under the same
		// three conditions as for a scanned card.
		if ( !needsPass && !needsCard) {
			try {
				// Pobierz profil
				OperatorProfile op_profile = TAppAndroPos.getInstance().getDatabase().getOperatorProfiles().findById(operator.getProfileId());
				// Pobierz zmiane operatora
				OperatorShift opShift = TAppAndroPos.getInstance().getDatabase().getOperatorShift(operator.getOperatorId());
				// Tryb zmian kasjera
				boolean shiftMode = TAppAndroPos.getInstance().getSettings().getBoolean("Basic/CahierShiftMode", false);
				if ((op_profile.getRole() == OperatorProfile.OperatorRole.Cashier || op_profile.getRole() == OperatorProfile.OperatorRole.Supervisor) && 
					opShift.shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed && shiftMode) {
				
					// Zmiana zamknieta - pobierz kwote poczatkowa przed zalogowaniem
					KbdDialogFragment numDialog = new NumpadDialog(getString(R.string.activity_login_shiftCashIn), "",
																				   2, false, "0.00", true, false, false, true, new NumpadDialog.NumpadListener() {
								@Override
								public void onValueChanged(String text) {
								}
								@Override
								public void onConfirm(Decimal d, String stringResult, String comment) {
								    final Decimal maxCashInOut = ActivitySale.maxCashInOut;
								    if (d.compareTo(Amounts.copyOf(maxCashInOut))>0) {
								        AppContext.getAlertService().showWarningDialog(
								                ActivityLoginSel.this,
								                getString(R.string.alertUi_error),
								                String.format(AppContext.getContext().getString(R.string.activity_sale_maxCashInOut_warning), maxCashInOut.intValue()));
								    } else {
								    	try {
								    		app.setOperator(operator, d);
								    		navigateByOperatorRole(operator);
								    		loggedOperatorView.setText(operator.getFullName());
								    		refreshOperators();
								    	} catch (Exception ec) {
								    		AppContext.getAlertService().showErrorDialog(ActivityLoginSel.this, getString(R.string.alertUi_error), ec.getMessage());
								    	}
								    }
								    // Cleared after either outcome of confirm, including a refused
								    // amount, so the list can be tapped again.
								    ActivityLoginSel.loginInProgress = false;
		                 		   }
								@Override
								public void onCancel2() {
									ActivityLoginSel.loginInProgress = false;
								}
							}, false);
					// Unlike the scan path, an exception from opening the drawer falls to the
					// outer catch, which shows the error and clears the flag without showing the
					// amount dialog.
					TAppAndroPos.getInstance().getFiscalDevice().openDrawer();
					numDialog.show(getSupportFragmentManager(), "");
				} else {
					// On this path the flag is not cleared after a successful login; it stays set
					// until onResume or a later callback clears it.
					app.setOperator(operator, Amounts.ZERO);
			    	navigateByOperatorRole(operator);
			    	loggedOperatorView.setText(operator.getFullName());
			    	refreshOperators();
				}
			} catch (Exception ec) {
				AppContext.getAlertService().showErrorDialog(this,  getString(R.string.alertUi_error), ec.getMessage());
				ActivityLoginSel.loginInProgress = false;
		    }	
		} else {	
			// A different operator must prove identity through PasswordDialog, which asks for a
			// password only when needsPass is true. Tapping the operator who is already logged in
			// skips the check.
			if (sessionOpId!=operator.getOperatorId()) {
				PasswordDialog dlg = new PasswordDialog(needsPass, new LoginScanCallback(this, app, operator));
				dlg.show(getSupportFragmentManager(),  "");
			} else {
				try {
					// Pobierz profil
					OperatorProfile op_profile = TAppAndroPos.getInstance().getDatabase().getOperatorProfiles().findById(operator.getProfileId());
					// Pobierz zmiane operatora
					OperatorShift opShift = TAppAndroPos.getInstance().getDatabase().getOperatorShift(operator.getOperatorId());
					// This branch does not read the Basic/CahierShiftMode setting, so a day-closed
					// cashier or supervisor is asked for opening cash whatever that setting is.
					if ((op_profile.getRole() == OperatorProfile.OperatorRole.Cashier || op_profile.getRole() == OperatorProfile.OperatorRole.Supervisor) && 
						opShift.shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed) {
					
						// Zmiana zamknieta - pobierz kwote poczatkowa przed zalogowaniem
						KbdDialogFragment numDialog = new NumpadDialog(getString(R.string.activity_login_shiftCashIn), "",
																					   2, false, "0.00", true, false, false, true, new NumpadDialog.NumpadListener() {
									@Override
									public void onValueChanged(String text) {
									}
									@Override
									public void onConfirm(Decimal d, String stringResult, String comment) {
									    final Decimal maxCashInOut = ActivitySale.maxCashInOut;
									    if (d.compareTo(Amounts.copyOf(maxCashInOut))>0) {
									        AppContext.getAlertService().showWarningDialog(
									                ActivityLoginSel.this,
									                getString(R.string.alertUi_error),
									                String.format(AppContext.getContext().getString(R.string.activity_sale_maxCashInOut_warning), maxCashInOut.intValue()));
									    } else {
									    	try {
									    		app.setOperator(operator, d);
									    		navigateByOperatorRole(operator);
									    		loggedOperatorView.setText(operator.getFullName());
									    		refreshOperators();
									    	} catch (Exception ec) {
									    		AppContext.getAlertService().showErrorDialog(ActivityLoginSel.this, getString(R.string.alertUi_error), ec.getMessage());
									    	}
									    }
									    ActivityLoginSel.loginInProgress = false;
			                 		   }
									@Override
									public void onCancel2() {
										ActivityLoginSel.loginInProgress = false;
									}
								}, false);
						TAppAndroPos.getInstance().getFiscalDevice().openDrawer();
						numDialog.show(getSupportFragmentManager(), "");
					} else {
						app.setOperator(operator, Amounts.ZERO);
				    	navigateByOperatorRole(operator);
				    	loggedOperatorView.setText(operator.getFullName());
				    	refreshOperators();
					}
				} catch (Exception ec) {
					AppContext.getAlertService().showErrorDialog(this,  getString(R.string.alertUi_error), ec.getMessage());
					ActivityLoginSel.loginInProgress = false;
			    }
			}
		}
	}

	/**
	 * Stops data-exchange notifications while paused; onResume registers again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		ActivityObserverHub observer = TAppAndroPos.getInstance().getDataExchange();
		if (observer != null)
			observer.removeObserver(ActivityLoginSel.this);
	}
	
	/**
	 * Clears the double-tap flag and any half-typed card code left from before the pause. The
	 * waiting and loading start on a worker so the UI thread is not blocked.
	 */
	@Override
	public void onResume() {
		super.onResume();
		ActivityLoginSel.loginInProgress = false;
		scanBuffer.setLength(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Polls every 50 until restartAll is false and the app reports it is running;
					// there is no timeout.
					while (restartAll || !TAppAndroPos.getInstance().isRunning()) {
						StringUtils.sleep(50);
					}
					refresh();
					// Registered only after the first refresh has been requested, and removed
					// again in onPause.
					TAppAndroPos.getInstance().getDataExchange().addObserver(ActivityLoginSel.this);
				} catch (Throwable e) {
					AppContext.getAlertService().showExceptionRes(ActivityLoginSel.this, R.string.alertUi_error, e);
					AppContext.getLogger().logException(Level.SEVERE, "Błąd powdczas wznawiania aktywności logowania", e);
				}
			}
		}).start();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The card reader delivers codes to this screen only while its window has focus. When a dialog
	 * such as PasswordDialog takes focus, the listener is removed.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		BarcodeReader cardService = TAppAndroPos.getInstance().getCardService();
		if (cardService != null) {
			if (hasFocus)
				cardService.addListener(this);
			else
				cardService.removeListener(this);
		}
	}

	// Adapter zapewniajacy dostep do danych operatorow ==========================

	private static class OperatorListAdapter extends ResourceCursorAdapter {

		/**
		 * Each constant's index is its slot in columnIndexes, not a cursor column position, and
		 * its name() is looked up as the cursor column name, so each name must match a column
		 * exactly.
		 */
		private enum OperatorColumn {
			OperatorId(0),
			PosId(1),
			IsActive(2),
			Number(3),
			FirstName(4),
			FamilyName(5),
			Description(6),
			IdCardCode(7),
			ExternalId(8),
			CashLimit(9),
			Password(10),
			LoginName(11),
			IsOffLine(12),
			PrepaidUser(13),
			PrepaidPassword(14),
			ProfileId(15),
			Name(16),
			Creation(17),
			LastUpdate(18),
			Type(19),
			BillerReceiptCount(20);

			private final int index;

			private OperatorColumn(int index) {
				this.index = index;
			}
		}

		// Uchwyt widokow wiersza listy operatorow
		class OperatorItemHolder {
			TextView nameView = null;
			TextView receiptsCountView = null;
			TextView profileView = null;
			ImageView operatorImage = null;
			ImageView loggedInImage = null;
			View loggedTag = null;
			View separator = null;
			View nameContainer = null;
			View imageContainer = null;
			private int operatorId;
			private OperatorProfile profile;
			private boolean loggedIn;
			private OperatorShift shift;

			/**
			 * Looks up the row's child views once, when newView creates the row. loggedInImage,
			 * loggedTag and separator may be null in some layouts and are null-checked before use.
			 */
			public OperatorItemHolder(View row) {
				nameView = (TextView) row
						.findViewById(R.id.row_login_tvName);
				receiptsCountView = (TextView) row
						.findViewById(R.id.row_login_tvReceiptsCount);
				profileView = (TextView) row
						.findViewById(R.id.row_login_tvOperProfile);
				operatorImage = (ImageView) row
						.findViewById(R.id.row_login_imgOperator);
				loggedInImage = (ImageView) row
						.findViewById(R.id.row_login_imgLoggedIn);
				loggedTag = row
						.findViewById(R.id.row_login_imgLoggedTag);
				separator = row
						.findViewById(R.id.row_login_separator2);
				nameContainer = row
					.findViewById(R.id.row_login_nameOperatorContainer);
				imageContainer = row
						.findViewById(R.id.row_login_imgOperatorContainer);
				
			}

			/**
			 * Starts from the service icon and red colour. Cashier and Supervisor rows count the
			 * shift as open only for st00_Open or st02_Locked; any other status shows closed.
			 * Manager rows get the manager icon and a blank label. Service rows keep the service
			 * icon. Without a profile or shift, only the label is blanked. The icon and colour are
			 * theme attributes resolved at the end, so a blank label still gets the red colour.
			 */
			private  void updateStatus(TextView lbl, ImageView img, ImageView loggedImg, View separator, OperatorShift shift, OperatorProfile op_profile) {
			    int imgIco = R.attr.icon_operator_service;
			    int imgCol = R.attr.col_red;
			    if (op_profile!=null && shift!=null) {
					switch (op_profile.getRole()) {
            		case Cashier:
            		case Supervisor:
            			if (shift.shiftStatus != OperatorShift.ShiftStatus.st00_Open && shift.shiftStatus != OperatorShift.ShiftStatus.st02_Locked) {
            				lbl.setText(R.string.activity_login_shiftClosed);
            				imgIco = (op_profile.getRole() == OperatorProfile.OperatorRole.Cashier ? R.attr.icon_operator_cashier_closed : R.attr.icon_operator_supervisor_closed);	
                			if (loggedImg != null)
                				loggedImg.setImageResource(R.drawable.k17_icon_logged_out);
                			if (separator != null)
                				separator.setVisibility(View.VISIBLE);
            			} else {
            				lbl.setText(R.string.activity_login_shiftOpen);
            				imgCol = R.attr.col_green;
            				imgIco = (op_profile.getRole() == OperatorProfile.OperatorRole.Cashier ? R.attr.icon_operator_cashier_open : R.attr.icon_operator_supervisor_open);	
                			if (loggedImg != null)
                				loggedImg.setImageResource(R.drawable.k17_icon_login);
                			if (separator != null)
                				separator.setVisibility(View.VISIBLE);
            			}
            			break;
            		case Manager:
            			lbl.setText("");
            			imgIco = R.attr.icon_operator_manager;
            			if (loggedImg != null)
            				loggedImg.setImageResource(R.drawable.k17_icon_logged1null);
            			if (separator != null)
            				separator.setVisibility(View.GONE);
        				break;
            		case Service:
            			lbl.setText("");
            			if (loggedImg != null)
            				loggedImg.setImageResource(R.drawable.k17_icon_logged1null);
            			if (separator != null)
            				separator.setVisibility(View.GONE);
            			break;
					}
			    } else
			    	lbl.setText("");
			    TypedValue outValue = new TypedValue();
			    context.getTheme().resolveAttribute(imgIco, outValue, true);		   
		        img.setImageResource(outValue.resourceId);
		        // Ustaw kolor znacznika
		        TypedValue color = new TypedValue();
		        context.getTheme().resolveAttribute(imgCol, color, true);
		        lbl.setTextColor(context.getResources().getColor(color.resourceId)); 
			}
			
			/**
			 * Changes colours only on SunmiPortrait devices: a logged-in row gets the std_color1
			 * background and white text, and other rows get the bordered background and grey text.
			 */
			private void applyTheme() {
				if (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.SunmiPortrait)) {
				 	// Sunmi V1[s] (Portrait)  - kolory na zasadzie standardu interfejsu
					int panelBackgroundId = R.drawable.su1_btn_std_color1;
					int activeTextColor = context.getResources().getColor(R.color.white);
					int inactiveTextColor = context.getResources().getColor(R.color.su1_mediumgrey);
					if (!loggedIn)
						panelBackgroundId = R.drawable.su1_btn_std_border_color4;
					int textColor = (loggedIn) ? activeTextColor : inactiveTextColor;
					nameContainer.setBackgroundResource(panelBackgroundId);
					imageContainer.setBackgroundResource(panelBackgroundId);
					nameView.setTextColor(textColor);
					profileView.setTextColor(textColor);
				}
			}			
			
			/**
			 * Marks the row whose operator id equals the session operator's; with nobody logged
			 * in, every row is unmarked.
			 */
			private void updateLoggedState(final Cursor cursor) {
				final Operator loggedOperator = TAppAndroPos.getInstance().getOperator();
				final int cursorOpId = cursor.getInt(columnIndex(OperatorColumn.OperatorId));
				loggedIn = loggedOperator != null && cursorOpId == loggedOperator.getOperatorId();
				if (loggedTag != null)
					loggedTag.setVisibility(loggedIn ? View.VISIBLE :
							View.INVISIBLE);
			}

			private void bindName(final Cursor cursor) {
				final String usr = cursor.getString(columnIndex(OperatorColumn.FirstName));
				final String grp = cursor.getString(columnIndex(OperatorColumn.FamilyName));
				String label = StringUtils.joinNames(usr, grp);
				nameView.setText(label);
			}

			/**
			 * Any failure while reading the profile or shift is caught with nothing done; the role
			 * label then shows "???" unless a profile was set on this holder earlier.
			 */
			private void bindProfile(final Cursor cursor) {
				// Profil
				try {
					final int profileId = cursor.getInt(columnIndex(OperatorColumn.ProfileId));
					if (profiles != null) {
						profile = profiles.findById(profileId);
					}
					// Pobierz zmiane operatora
					shift = AppContext.getApp().getDatabase().getOperatorShift(operatorId);
				} catch (Throwable e) {
				}
				if (profile != null)
					profileView.setText(profile.getRole().getLabelRes());
				else
					profileView.setText("???");
			}

			/**
			 * The order matters: operatorId must be set before bindProfile reads the shift by it,
			 * updateStatus needs the profile and shift that bindProfile set, and applyTheme needs
			 * the loggedIn value set by updateLoggedState.
			 */
			void bind(final Cursor cursor) {
				// Identyfikator operatora z biezacego wiersza kursora
				operatorId = cursor.getInt(columnIndex(OperatorColumn.OperatorId));
				// Przypisywanie nazwy
				bindName(cursor);
				// Profil i zmiana operatora
				bindProfile(cursor);
				updateStatus(receiptsCountView, operatorImage, loggedInImage, separator, shift, profile);
				// Ustawianie stanu (zalogowany lub nie)
				updateLoggedState(cursor);
				// Ustaw kolory elementow UI
				applyTheme();
			}

		}

		// Przechwyc tworzenie adaptera, by mozna bylo zainicjowac cache'owane
		// wartosci
		private final Context context;
		/**
		 * Cursor column positions keyed by OperatorColumn.index; rebuilt by mapColumns for each
		 * new cursor.
		 */
		private final int[] columnIndexes;
		/**
		 * Loaded once when the adapter is built and null if that read failed; bindProfile then
		 * leaves the profile as it was.
		 */
		private CodeItemList profiles;

		OperatorListAdapter(final Context context, int rowLayoutId) {
			// Passes no cursor and 0 flags.
			super(context, rowLayoutId, null, 0);
			this.context = context;
			columnIndexes = new int[OperatorColumn.values().length];
			// Lista profili
			try {
				profiles = AppContext.getApp().getDatabase().getOperatorProfiles();
			} catch (DatabaseException ex) {
				AppContext.getLogger().logException(Level.SEVERE, "Błąd odczytu profili operatorów", ex);
				profiles = null;
			}
		}

		/**
		 * Returns the position found by the last mapColumns; before any cursor is mapped every
		 * entry is 0.
		 */
		private int columnIndex(OperatorColumn column) {
			return columnIndexes[column.index];
		}

		/**
		 * A null cursor leaves the previous mapping in place; a column missing from the cursor
		 * gets -1 from getColumnIndex.
		 */
		private void mapColumns(Cursor cursor) {
			if (cursor == null)
				return;
			for (OperatorColumn column : OperatorColumn.values()) {
				columnIndexes[column.index] = cursor.getColumnIndex(column
						.name());
			}
		}

		// Przesloniete metody CursorAdapter -------------------------------------

		// Zmiana danych dostarczanych przez adapter
		@Override
		public void changeCursor(Cursor newCursor) {
			// CursorAdapter's changeCursor closes the cursor it replaces. The new cursor's columns
			// are mapped before the explicit notify, so rows bound from then on read the right
			// positions.
			super.changeCursor(newCursor);
			// Zmapuj kolumny
			mapColumns(newCursor);
			notifyDataSetChanged();
		}

		// Uaktualnij dane w obiekcie widoku
		@Override
		public void bindView(View row, Context context, Cursor cursor) {
			// The holder attached in newView is reused here, so views are not looked up again on
			// each bind.
			OperatorListAdapter.OperatorItemHolder itemHolder = (OperatorListAdapter.OperatorItemHolder) row
					.getTag(R.id.TAG_OPERATORLISTITEM_HOLDER);
			itemHolder.bind(cursor);
		}

		// Utworz nowa instancje obiektu widoku
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View row = super.newView(context, cursor, parent);
			OperatorItemHolder itemHolder = new OperatorItemHolder(row);
			row.setTag(R.id.TAG_OPERATORLISTITEM_HOLDER, itemHolder);
			return row;
		}

		// Dodatkowe metody dostepne dla programu korzysztajacego z adaptera -----

		public Operator findOperator(int position) {
			// Moves the shared adapter cursor to the row, reads its operator id as text, converts
			// it with StringUtils.parseInt (given 0 as its second argument) and loads the full
			// Operator from the database. Any failure, including a failed move, is logged and
			// gives null.
			try {
				if (!getCursor().moveToPosition(position))
					throw new IllegalStateException(
							"Nie powiodło się przesunięcie kursora na pozycję "
									+ position + " podczas pobierania ItemId");
				String operatorId = getCursor().getString(
						columnIndexes[OperatorColumn.OperatorId.index]);
				int opIdNum = StringUtils.parseInt(operatorId, 0);
				return AppContext.getApp().getDatabase().findOperatorById(opIdNum);
			} catch (Throwable e) {
				AppContext.getLogger().logException(Level.SEVERE, "Błąd podczas odczytu operatora z bazy", e);
			}
			return null;
		}

	}

}
