/*
 * Runs the point-of-sale maintenance menu: a TabHost whose tabs (QualaTra, service, lists,
 * reports, shop info) are mirrored by a ViewPager of fragments, and onTabChanged and
 * onPageSelected keep both on the same index. Many button handlers ask the app's auth handler for
 * a permission and act inside an AuthCallback, and many also pass through canRunAction, a one-shot
 * gate on clickCount that onResult, onCancel and onPause reopen. Long or destructive jobs run on
 * worker threads, ask their confirmation questions there and report through a
 * ProgressDialogReporter that is released when they end. Settings changes and serial-parameter
 * updates relaunch the activity with a RestartAll extra, which makes the next onResume restart the
 * app's modules once.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.auth.AuthCallback;
import app.auth.Permission;

import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.catalog.Product;
import app.catalog.ProductType;

import datasync.ActivityObserverHub;
import datasync.ExchangePropertyStore;
import datasync.SyncTimes;
import datasync.SyncTimes.SyncTimeKey;

import app.dataexchange2.FiscalReportExporter;
import app.dataexchange2.RemoteDbInitializer;

import datetime.CalendarDate;
import datetime.DateUtils;

import app.db.DatabaseException;
import app.db.PosDatabase;

import decimal.Amounts;
import decimal.Decimal;

import device2.DeviceTypeDetector;
import device2.DeviceTypeDetector.DeviceType;

import app.devicedb.AndroPosDbHelper;
import app.devicedb.PreferencesSync;

import app.dialogs3.DialogResultListener;
import app.dialogs3.FullscreenTouchListener;
import app.dialogs3.KbdDialogFragment;
import app.dialogs3.LicenseDialog;
import app.dialogs3.LicenseDialog.DialogType;

import app.dialogs.CleanDbUpToDateDialog;
import app.dialogs.CustomerScreenSync;
import app.dialogs.FiscalReportDialog;
import app.dialogs.FiscalReportDialog2;
import app.dialogs.PurchasedModulesDialog;
import app.dialogs.SetClockDialog;
import dialogs.SystemInfoDialog;

import app.filter.ProductFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import raltedex.RalteDex;
import raltedex.KsmResult;

import app.qualatra.QualaTraFragment;
import app.qualatra.RegistrationListener;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityDocNumber;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListBarcodeFormats;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCurrencies;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomerCardFormats;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListDiscountsDefined;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListGastroTransitions;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListImages;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListIngredients;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListOperatorProfiles;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListOperators;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListPCLoyaltyRule;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListPaymentForms;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListPhrases;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListProductGroups;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListUnitNames;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListVatRates;
import pl.com.galnolix.android.andropos.activities.lists.ActivityOperationsECopy;
import pl.com.galnolix.android.andropos.activities.lists.ActivityOperationsProtectedMemory;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.FooterPreferenceDialog;
import pl.com.galnolix.android.andropos.activities.lists.ReceiptQrDialog;
import pl.com.galnolix.android.andropos.activities.lists.ShopInfoDialog;
import pl.com.galnolix.android.andropos.activities.lists.ShopLogoDialog;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportCashierShifts;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportECopyPrints;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportPackagesSales;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportSms;
import pl.com.galnolix.android.andropos.activities.reports.DrsStatusDialog;
import pl.com.galnolix.android.andropos.main.ReceiptsIntegrityChecker;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.wizzard.FragmentQualaTraLogin;
import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.commonui.AboutActivity;

import fiscal.printer2.PrinterException;

import ui.progress.ProgressDialogReporter;

import app.rad3.Rad3Engine;
import app.rad3.Rad3Utils;
import app.rad3.ReceiptBuilder;
import app.trifft.service.ServiceException;

import rad.update.RadInstaller;

import app.receipt.FiscalReport;

import json.JsonObject;

import app.backup.BackupCallback;
import app.progress.ProgressListener;
import app.receipt3.DocumentException;
import app.receipt3.ReceiptCallback;
import app.receipt3.ReceiptEditor;

import app.fileselect.FileListAdapter;
import app.fileselect.FileSelectionListener;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.ImageFileFilter;
import app.fileselect.SelectionDialogFragment;
import app.fileselect.SelectionDialogFragment.SelectionListener;
import app.fileselect.TextItem;
import app.fileselect.TextPairAdapter;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import app.ui.PrefsStore;

import app.db.exec.SqlException;

import fiscal.text.StoppableRunner;
import fiscal.text.StringUtils;

import app.util.AndroidUtils;
import app.util.ResultCallback;
import app.util.StorageHelper;
import app.util.StorageHelper.StorageEntry;

import app.version.Version;

/**
 * The activity is its own listener for tab changes, pager swipes, SaleWorker errors, dialog
 * results (onResult, onCancel) and QualaTra registration messages, so these callbacks all share
 * the fields below.
 */
public class ActivityMenuMaintenance extends ActivityBase2
		implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener, SaleWorker.ErrorListener,
		DialogResultListener, RegistrationListener {

	/**
	 * Request code used when the preferences screen is opened; onActivityResult restarts this
	 * activity only for this code with RESULT_OK.
	 */
	private static final int REQ_SETTINGS = 5321;

	private TabHost tabHost;
	/**
	 * Holds the TypedArray obtained for the last storage entry in archiveToSdCard, so it can be
	 * recycled after the selection dialog is built.
	 */
	private TypedArray iconArray;
	/**
	 * Created in onCreate with this activity as its error listener; it prints the daily fiscal
	 * report from the button and from the auto-receipt task.
	 */
	private SaleWorker fiscalReports;
	private ViewPager viewPager = null;
	private MenuPagerAdapter pagerAdapter = null;
	/**
	 * May be null when the layout has no layTab view; onPageSelected checks it before scrolling
	 * the tab strip.
	 */
	private HorizontalScrollView tabScroll = null;
	/**
	 * One-shot click gate: canRunAction lets only the first call through, and onResult sets it
	 * back to zero so the next action can run.
	 */
	private int clickCount = 0;
	/**
	 * Taken from the RestartAll intent extra in onCreate and consumed once in onResume, which then
	 * restarts the app modules.
	 */
	private boolean restartPending = false;
	/**
	 * The module-restart thread in onResume polls this every 20 ms and waits while it is true.
	 */
	protected boolean modulesBusy = false;

	/**
	 * The "Auxiliary" preference namespace; its "Prefs" key marks that settings were opened from
	 * the service tab, so onResume can return to that tab.
	 */
	private PrefsNamespace auxPrefs = null;
	/**
	 * Read once in onCreate from the shared preference "LoyaltyService/PcLoyaltyOffline", false
	 * when the key is missing.
	 */
	boolean loyaltyOffline = false;
	/**
	 * Elapsed-realtime stamp of the last sync-now click, used by onBtnSyncNow for its 8-second
	 * lockout.
	 */
	private long lastSyncClick = 0;
	/**
	 * Set by onBtnRalteDex to block a second serial-parameter update and cleared in the finally
	 * block of updateSerialParams.
	 */
	private boolean ksBusy = false;

	// ---------------------------------------------------------------------------------------------

	private void setupTabs() {
		// tworzymy hosta
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found with findViewById must be set up before any tab is added, otherwise
		// addTab fails.
		tabHost.setup();

		// definiuję zakładki
		TAppAndroPos session = TAppAndroPos.getApp();

		// Each tab uses a custom indicator view; the tag strings are what onSaveInstanceState
		// stores and onCreate restores through setCurrentTabByTag.
		TabHost.TabSpec tabQualaTra = tabHost
				.newTabSpec("TabQualaTra")
				.setIndicator(
						createTabIndicator(this,
								R.string.acty_menu_tabQualaTra));

		TabHost.TabSpec tabService = tabHost
				.newTabSpec("TabService")
				.setIndicator(
						createTabIndicator(this,
								R.string.acty_menu_tabService));

		TabHost.TabSpec tabLists = tabHost
				.newTabSpec("TabLists")
				.setIndicator(
						createTabIndicator(this, R.string.acty_menu_tabLists));

		TabHost.TabSpec tabReports = tabHost
				.newTabSpec("TabReports")
				.setIndicator(
						createTabIndicator(this, R.string.acty_menu_tabReports));

		TabHost.TabSpec tabShopInfo = tabHost
				.newTabSpec("TabShopInfo")
				.setIndicator(
						createTabIndicator(this, R.string.acty_menu_tabShopInfo));

		// dodaję je, kolejność ma znaczenie
		addTab(tabQualaTra);

		// Without an operator session, when login is required, only the QualaTra tab exists and
		// the tab listener is never registered.
		if ((session.getOperator() != null) || (!session.isLoginRequired())) {
			// The tab index doubles as the pager page index, so this add order must match the
			// positions in MenuPagerAdapter.getItem (0 QualaTra, 1 service, 2 lists, 3 reports, 4
			// shop info).
			addTab(tabService);
			addTab(tabLists);
			addTab(tabReports);

			// On Next-family devices the shop-info tab is not added, so the tab count is 4 and
			// MenuPagerAdapter.getCount reports 4 pages there.
			if (!AppContext.getInstance().getDeviceDetector().isNextFamily())
				addTab(tabShopInfo);

			// ustawiam nasłuch
			tabHost.setOnTabChangedListener(this);
		}

	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Wstawia demonstracyjne dane w trakcie operacji czyszczenia bazy.
	 */
	private void insertDemoData(ProgressDialogReporter reporter) {
		// Builds a fresh database helper that reports progress through the given reporter, then
		// fills the writable database with the demo content under the "insert demo" stage text.
		AndroPosDbHelper dbHelper;
		dbHelper = TAppAndroPos.getApp().createDbHelper(this, reporter);
		dbHelper.populateDatabase(dbHelper.getWritableDatabase(), this,
				reporter,
				getString(R.string.app_progress_insertDemoDb));
	}

	// ---------------------------------------------------------------------------------------------

	private boolean hasDumpFile() {
		// True when the heap-dump file at the path chosen by dumpFile exists.
		if (this.dumpFile().exists()) {
			return true;
		} else {
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void showProgress(final DelayedProgressDialog progress) {
		// Shows the delayed progress dialog on this activity; callers on worker threads post this
		// through runOnUiThread.
		progress.showOn(this);
	}

	// ---------------------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	private void updateSerialParams(final DelayedProgressDialog progress,
									final ProgressDialogReporter reporter) {
		// Runs on the worker thread started by onBtnRalteDex, because askQuestion returns the
		// user's answer before the method goes on.
		try {
			AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
					this,
					R.string.acty_menu_updatingSerialParamsQuestionTitle,
					R.string.acty_menu_updatingSerialParamsQuestion,
					true
			);
			if (result == AlertService.DialogResult.YES) {
				// The progress dialog appears only after a YES, so declining the question leaves
				// nothing on screen.
				this.runOnUiThread(() -> showProgress(progress));
				final RalteDex ralteDex = TAppAndroPos.getApp().getRalteDex();
				// The listener obtained from getKsListener is paused while the parameters are
				// fetched; on success the activity restarts, on failure the listener is resumed.
				ralteDex.getKsListener().pause();
				ralteDex.fetchSerialParams(reporter, new ResultCallback() {
					@Override
					public void onSuccess(Object result) {
						// The fetched KsmResult is stored first, then the dialog is dismissed and
						// the activity relaunched with RestartAll so modules restart with the new
						// parameters.
						ralteDex.storeSerialParams((KsmResult) result);
						runOnUiThread(progress::dismiss);
						restartActivity();
					}

					@Override
					public void onFailure(Object result) {
						// A failed fetch shows an error, resumes the paused listener and dismisses
						// the dialog, leaving the activity as it was.
						AppContext.getAlerts().showError(ActivityMenuMaintenance.this,
								R.string.acty_menu_updatingSerialParamsError);
						ralteDex.getKsListener().resume();
						runOnUiThread(progress::dismiss);
					}
				}, false);
			}

		} catch (Throwable e) {
			// Any throwable from the question or the fetch call is logged at SEVERE and not shown
			// to the user.
			AppContext.getLogger().logException(Level.SEVERE, e.getMessage(), e);
		} finally {
			// ksBusy is cleared whenever this method returns: after a NO, after the fetch call
			// returns, or after a logged exception.
			ksBusy = false;
		}
	}

	// ---------------------------------------------------------------------------------------------

	// Odtworzenie Preferences z bazy
	private void restorePreferencesFromDb(final Activity activity,
										  final ProgressDialogReporter reporter) {

		// Runs on the worker thread from startPreferencesRestore; the restore writes into the
		// app's shared preferences.
		final SharedPreferences prefs = TAppAndroPos.getApp().getSharedPreferences();
		int answer = 0;

		try {
			// Asked on the worker thread, since the answer is needed before any preference is
			// touched.
			AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
					activity,
					R.string.acty_menu_repair2_opt04QuestionTitle,
					R.string.acty_menu_repair2_opt04QuestionText,
					false
			);
			if (result == AlertService.DialogResult.YES) {
				answer = 1;
			} else
				answer = 0;
			if (answer == 1) {
				AppContext.getLogger().log(Level.INFO, "-> Odtworzenie Preferences z bazy - start");
				reporter.setStageDescription(getString(R.string.acty_menu_repair2_opt04Progress));
				// Returns how many items were written into the shared preferences from the
				// "Preferences" table; a count of zero means nothing needs restarting.
				final int itemCount = PreferencesSync.restorePreferences("Preferences", prefs, reporter);
				// Only a non-zero restore restarts the app modules, so they pick up the restored
				// values; the reporter is then released from the restart callback on success or
				// failure.
				if (itemCount > 0) {
					TAppAndroPos.getApp().restartModules(this, reporter, new ResultCallback() {
						private void logRestored() {
							reporter.release();
							AppContext.getLogger().log(Level.INFO,
									String.format("<- Odtworzenie Preferences z bazy - zapisano %d parametrów",
											itemCount)
							);
						}

						@Override
						public void onSuccess(Object result) {
							logRestored();
						}

						@Override
						public void onFailure(Object result) {
							logRestored();
						}
					});
				} else {
					// Nothing was restored, so the spinner is released right away without
					// restarting modules.
					reporter.release();
				}
			} else {
				// Declining the question releases the progress dialog and leaves the preferences
				// unchanged.
				reporter.release();
				return;
			}
		} catch (final Exception e) {
			// Any failure is logged and shown with the exception message, and the reporter is
			// still released so the spinner does not stay on screen.
			final String msg = getString(R.string.acty_menu_repair2_opt03Error);
			AppContext.getLogger().logException(Level.SEVERE, msg, e);
			AppContext.getAlerts().showException(activity, msg, e.getMessage(), e);

			reporter.release();
		}
	}

	// ---------------------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	private void runRepairOpt06() {
		// Runs on its own thread from runRepairOpt06Thread, because the question waits for the
		// user's answer.
		AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
				this,
				R.string.acty_menu_repair_opt06ProgressTitle,
				R.string.acty_menu_repair_opt06ProgressQuestion,
				false
		);
		if (result == AlertService.DialogResult.YES) {
			// On YES the tokens are cleared through Rad3Utils and a success message follows; NO or
			// a dismissed question does nothing.
			Rad3Utils.clearTokens(this, AppContext.getLogger());
			AppContext.getAlerts().showMessage(
					this,
					R.string.acty_menu_repair_opt06ProgressSucTitle,
					R.string.acty_menu_repair_opt06ProgressSucDesc
			);
		}
	}

	// ---------------------------------------------------------------------------------------------

	// Archiwizacja tabeli Preferences do bazy
	private void archivePreferencesToDb(final Activity activity,
										final ProgressDialogReporter reporter) {

		// Runs on the worker thread from startPreferencesRestoreDialog; the horizontal progress
		// bar there was sized from the same preference map.
		final SharedPreferences prefs = TAppAndroPos.getApp().getSharedPreferences();
		int answer = 0;

		try {
			AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
					activity,
					R.string.acty_menu_repair2_opt03QuestionTitle,
					R.string.acty_menu_repair2_opt03QuestionText,
					false
			);
			if (result == AlertService.DialogResult.YES)
				answer = 1;
			else
				answer = 0;
			if (answer == 1) {
				AppContext.getLogger().log(
						Level.INFO,
						"-> Archiwizacja Preferences w bazie - start"
				);
				// Copies the shared preferences into the "Preferences" table, advancing the
				// reporter as it goes.
				PreferencesSync.backupPreferences("Preferences", prefs, reporter);
			}
		} catch (final Exception e) {
			final String msg = getString(R.string.acty_menu_repair2_opt03Error);
			AppContext.getLogger().logException(Level.SEVERE, msg, e);
			AppContext.getAlerts().showException(activity, msg, e.getMessage(), e);
		} finally {
			// Runs after a YES, a NO or an error alike, so the dialog always closes; the logged
			// count is the current number of shared-preference entries, not a count returned by
			// the backup.
			reporter.release();
			AppContext.getLogger().log(
					Level.INFO,
					String.format(
							"<- Archiwizacja Preferences w bazie - zapisano %d parametrów",
							prefs.getAll().size()));
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void importImages() {
		// The sync-time write happens on a background thread because it touches the database; the
		// information message is shown at once without waiting for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final SyncTimes syncTimes = new SyncTimes(
						new ExchangePropertyStore(TAppAndroPos.getApp().getDatabase()));
				// Sets the stored image-import sync time back to 1 ms after the epoch, the
				// earliest stamp other than zero.
				syncTimes.writeTime(
						SyncTimeKey.t10_ImagesImport,
						DateUtils.fromMillis(1)); // 1970-01-01 00:00:00.001
			}
		}).start();

		AppContext.getAlerts()
				.showMessage(this,
				R.string.alertUi_info,
				R.string.acty_menu_imagesImportAgainInfo);
	}

	// ---------------------------------------------------------------------------------------------

	private void startPreferencesRestore() {
		// A non-cancelable spinner titled for the restore; the question itself is asked later on
		// the worker thread.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(getString(R.string.acty_menu_repair2_opt04T1));
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMax(0);
		dialog.setProgress(0);
		dialog.show();

		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				dialog, this);
		// restorePreferencesFromDb asks its question and waits for the answer, so it must not run
		// on the UI thread.
		new Thread(() -> restorePreferencesFromDb(this, reporter)).start();
	}

	// ---------------------------------------------------------------------------------------------

	private void restartActivity() {
		// Reuses the intent that launched this activity, so extras such as "tab" carry over to the
		// new instance.
		Intent previousActy = getIntent();
		// The new instance's onCreate reads this flag into restartPending and its onResume
		// restarts the modules.
		previousActy.putExtra("RestartAll", true);
		// The sale screen is told to finish before this activity is replaced.
		broadcastFinishSale();
		finish();
		startActivity(previousActy);
	}

	// ---------------------------------------------------------------------------------------------

	private void resetFiscalFlags() {
		// Reloads the FiscalReportECopy table and then sets both DataExchangeProperties flags back
		// to "0"; a toast confirms, and any throwable is shown as a repair failure.
		try {
			final PosDatabase db = TAppAndroPos.getApp().getDatabase();
			db.loadTable(PosDatabase.TableName.FiscalReportECopy);
			db.writeTriple("DataExchangeProperties", "SyncLastFiscalReportSent", "0");
			db.writeTriple("DataExchangeProperties", "IsFiscalModuleFiscalized", "0");
			AppContext.getAlerts().showToast(this, R.string.acty_menu_repair_opt01OK);
		} catch (final Throwable e) {
			AppContext.getAlerts().showFailure(this, R.string.acty_menu_repair_Error, e);
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void setMcuid() {
		// Without a RAD3 engine nothing can be edited, so the else branch only shows an error.
		final Rad3Engine engine = TAppAndroPos.getApp().getRad3Service();
		if (engine != null) {
			// Listener for the numeric dialog; only onConfirm acts, the value and cancel callbacks
			// do nothing.
			final NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
				private void saveMcuId(final Rad3Engine g, final String mcuid,
									   final String fiscno) {
					// Runs on a separate thread started from onConfirm, since deleteMcuId calls
					// the service; success shows both identifiers, a ServiceException shows its
					// message.
					try {
						g.deleteMcuId(mcuid, fiscno);
						AppContext
								.getAlerts()
								.showInfoDialog(
										ActivityMenuMaintenance.this,
										getString(R.string.acty_menu_repair_opt07DlgOk1),
										getString(R.string.acty_menu_repair_opt07DlgOk2,
												mcuid, fiscno));
					} catch (final ServiceException e) {
						AppContext
								.getAlerts()
								.showException(ActivityMenuMaintenance.this,
										getString(R.string.alertUi_error),
										e.getMessage(), e);
					}
				}

				@Override
				public void onValueChanged(String editedValue) {
					;
				}

				@Override
				public void onConfirm(final Decimal value, final String stringResult,
									  final String comment) {

					// Validation runs before any thread starts; an invalid value shows the
					// specific reason and returns, so nothing is sent.
					try {
						validateMcuid(stringResult);
					} catch (final Exception e) {
						AppContext
								.getAlerts()
								.showErrorDialog(
										ActivityMenuMaintenance.this,
										getString(R.string.acty_menu_repair_opt07DlgInvalidMcuid),
										e.getMessage());
						return;
					}
					final String mcuid = stringResult;
					// The register number is read at confirm time and sent together with the typed
					// identifier.
					final String fiscno = engine.getRegisterNumber();
					new Thread(() -> saveMcuId(engine, mcuid, fiscno)).start();
				}

				@Override
				public void onCancel2() {
					; // NOP
				}
			};

			// The dialog is given the engine's device id among its arguments, next to the title
			// and description strings.
			final NumpadDialog eDlg = new NumpadDialog(
					getString(R.string.acty_menu_repair_opt07DlgT),
					getString(R.string.acty_menu_repair_opt07DlgD), 0, true,
					engine.getDeviceId(), true, false, false, true, listener,
					false);
			// A larger text size of 25 is used for the long identifier in this dialog.
			eDlg.setTextSize(25.0F);
			eDlg.show(getSupportFragmentManager(), "");
		} else
			AppContext.getAlerts().showError(this,
					R.string.acty_menu_repair_opt07ErrNoRad);
	}

	// ---------------------------------------------------------------------------------------------

	private void runRepairOpt06Thread() {
		// The question in runRepairOpt06 waits for an answer, so it runs on its own thread rather
		// than the UI thread.
		new Thread(() -> runRepairOpt06()).start();
	}

	// ---------------------------------------------------------------------------------------------

	private void showSystemInfoDialog() {
		// Opens the system-information dialog fragment with an empty tag.
		new SystemInfoDialog().show(getSupportFragmentManager(), "");
	}

	// ---------------------------------------------------------------------------------------------

	@SuppressWarnings("deprecation")
	private void resetGastroMode() {
		// Writes an empty value under the SerialShadow key that onBtnGastroTurnOn fills with a
		// date and version.
		try {
			TAppAndroPos.getApp()
					.getDatabase()
					.writeTriple("SerialShadow", " mPOSGastro", "");
		} catch (Exception e) {
			AppContext.getAlerts().showFailure(this, R.string.alertUi_error, e);
		}
		// The activity restarts even after a failed write, right after the failure message is
		// shown.
		restartActivity();

	}

	// ---------------------------------------------------------------------------------------------

	private void installRad(final int rad) {
		// Both questions run on this worker thread, since askYesNoCancel waits for the answer; the
		// installer itself runs on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Only rad 3 gets the real question text; RepairMenuListener always passes 3.
				final String opt1 = (rad == 3) ? "Czy chcesz zainstalować RAD3?\n\nJesteś pewny/pewna?"
						: "Błąd programisty...";
				AlertService.DialogResult result = AppContext.getAlerts().askYesNoCancel(
						ActivityMenuMaintenance.this,
						"Instalacja RAD",
						opt1,
						false
				);
				// Two YES answers are needed; a NO or a cancel at either step shows the same
				// "nothing installed" notice.
				if (result == AlertService.DialogResult.YES) {
					result = AppContext.getAlerts().askYesNoCancel(
							ActivityMenuMaintenance.this,
							"Instalacja RAD",
							"Wszystko OK? Nie jesteś pod wpływem, ani nic z tych rzeczy... Prawda?",
							false
					);
					if (result == AlertService.DialogResult.YES)
						ActivityMenuMaintenance.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// The installer is built with no first argument and the app
									// logger, then installs the given RAD version; failures show
									// the exception message in an error dialog.
									final RadInstaller installer = new RadInstaller(
											null, AppContext.getLogger());
									installer.installRad(rad);
									AppContext
											.getAlerts()
											.showInfoDialog(
													ActivityMenuMaintenance.this,
													"Zainstalowano",
													"Zainstalowano. Wyłącz i włącz program. Albo kasę.");
								}
								catch (final Exception e) {
									AppContext
											.getAlerts()
											.showErrorDialog(
													ActivityMenuMaintenance.this,
													"Błąd podczas instalacji RAD",
													e.getMessage());
								}
							}
						});
					else {
						AppContext.getAlerts().showInfoDialog(
								ActivityMenuMaintenance.this, "Rezygnacja",
								"Niczego nie zainstalowano...");
					}
				} else
					AppContext.getAlerts().showInfoDialog(ActivityMenuMaintenance.this,
							"Rezygnacja", "Niczego nie zainstalowano...");
			}
		}).start();
	}

	// ---------------------------------------------------------------------------------------------

	private void showRepairMenu() {
		// The six rows map by position to RepairMenuListener: 0 fiscal flags, 1 system info, 2
		// gastro reset, 3 RAD3 install, 4 token clear, 5 identifier edit.
		final TextItem[] items = {
				new TextItem(R.string.acty_menu_repair_opt01Title,
						R.string.acty_menu_repair_opt01Desc),
				new TextItem(R.string.acty_menu_repair_opt02Title,
						R.string.acty_menu_repair_opt02Desc),
				new TextItem(R.string.acty_menu_repair_opt03Title,
						R.string.acty_menu_repair_opt03Desc),
				new TextItem(
						getString(R.string.acty_menu_repair_opt05Title),
						AppContext
								.getContext()
								.getString(
										R.string.acty_menu_repair_opt05Desc,
										TAppAndroPos.getApp().getPlatformName())),
				new TextItem(R.string.acty_menu_repair_opt06Title,
						R.string.acty_menu_repair_opt06Desc),
				new TextItem(getString(R.string.acty_menu_repair_opt07Title),
						getString(R.string.acty_menu_repair_opt07Desc, TAppAndroPos.getApp().getPlatformName()))
		};
		// The row layout is a theme attribute, so each theme can give the list its own look.
		final int rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(),
				R.attr.alt_rowlayout_dialogsel_stringlist2);
		// The dialog is tagged "TAG_MENUITEM_SELECTION" and receives this activity as its final
		// argument.
		new SelectionDialogFragment(
				getString(R.string.acty_menu_titleReparing), false,
				new TextPairAdapter(this, rowLayoutId, items),
				new RepairMenuListener(), true, this)
				.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");
	}

	// ---------------------------------------------------------------------------------------------

	private void showRepair2Menu() {
		// The five rows map by position to RepairSelectionListener: 0 integrity check, 1 status, 2
		// preference backup, 3 preference restore, 4 DRS report.
		final TextItem[] items = {
				new TextItem(R.string.acty_menu_repair2_opt01Title,
						R.string.acty_menu_repair2_opt01Desc),
				new TextItem(R.string.acty_menu_repair2_opt02Title,
						R.string.acty_menu_repair2_opt02Desc),
				new TextItem(R.string.acty_menu_repair2_opt03Title,
						R.string.acty_menu_repair2_opt03Desc),
				new TextItem(R.string.acty_menu_repair2_opt04Title,
						R.string.acty_menu_repair2_opt04Desc),
				new TextItem(R.string.acty_menu_repair2_opt05Title,
						R.string.acty_menu_repair2_opt05Desc)};

		final int rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(),
				R.attr.alt_rowlayout_dialogsel_stringlist2);
		new SelectionDialogFragment(
				getString(R.string.acty_menu_titleReparing), false,
				new TextPairAdapter(this, rowLayoutId, items),
				new RepairSelectionListener(), true, this).show(getSupportFragmentManager(),
				"TAG_MENUITEM_SELECTION");
	}

	// ---------------------------------------------------------------------------------------------

	public static void openBrowser(Activity activity) {
		// The shop is only opened above API level 21 and not on K17_Next; otherwise a "not
		// available" toast is shown.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
				&& !AppContext.getInstance().getDeviceDetector().getDeviceType()
				.isOneOf(DeviceType.K17_Next)) {
			TAppAndroPos session = TAppAndroPos.getApp();

			Operator operator = session.getOperator();
			// The shop address is built from the logged-in operator by the RalteDex component.
			Uri shopLinkUri = session.getRalteDex().buildPcMarketUri(operator);
			DeviceType deviceType = AppContext.getInstance().getDeviceDetector().getDeviceType();
			// With the named browser package installed the intent is pinned to it; otherwise
			// K19_One and K17_NextOnline get an information dialog and other devices try any
			// default handler.
			if (AppContext.getInstance().isPackageInstalled("com.android.chrome")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, shopLinkUri);
				intent.setPackage("com.android.chrome");
				// NEW_TASK lets the call work when the method is handed an activity whose task
				// should not host the browser.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("com.android.browser.application_id",
						"com.android.chrome");
				try {
					// If nothing resolves the pinned intent, the method ends silently.
					if (intent.resolveActivity(activity.getPackageManager()) != null) {
						if (session.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
							ActivityManager am = ((ActivityManager) activity
									.getSystemService(Context.ACTIVITY_SERVICE));
							// An app pinned in lock task mode keeps other tasks from coming to the
							// front, so lock task mode is left before the browser starts.
							if (am.isInLockTaskMode()) {
								activity.stopLockTask();
							}
						}
						activity.startActivity(intent);
					}
				} catch (ActivityNotFoundException e) {
					AppContext
							.getAlerts()
							.showError(activity,
									R.string.acty_menu_chromeStartError);
				}
			} else if (deviceType
					.isOneOf(DeviceType.K19_One, DeviceType.K17_NextOnline)) {
				AppContext
						.getAlerts()
						.showInfoDialog(
								activity,
								activity.getString(R.string.alertUi_info),
								activity.getString(R.string.acty_menu_noWWWBrowser,
										"Google Chrome")
						);
			} else {
				// On other devices the URL is opened through the app's generic handler when it
				// reports one exists; otherwise a "no default browser" toast appears.
				if (session.canOpenUrl(shopLinkUri.toString()))
					session.openExternalUri(shopLinkUri.toString(), activity);
				else
					AppContext.getAlerts().showToast(
							activity,
							R.string.acty_menu_noDefaultBrowser
					);
			}
		} else {
			AppContext
					.getAlerts()
					.showToast(activity, R.string.acty_menu_chromeNotAvailable);
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void validateMcuid(final String mcuid) throws Exception {
		// The identifier must be exactly 24 characters; length is checked first, so "12AB" fails
		// on length even though it is valid hex.
		if (mcuid.length() != 24)
			throw new Exception(
					getString(R.string.acty_menu_repair_opt07DlgInvalidMcuidLen));
		// A 24-character string with any character outside StringUtils.HEX_CHARS, such as a "G",
		// fails with the hex message.
		if (StringUtils.containsOtherThan(mcuid, StringUtils.HEX_CHARS))
			throw new Exception(
					getString(R.string.acty_menu_repair_opt07DlgInvalidMcuidHex));
	}

	// ---------------------------------------------------------------------------------------------

	private void addTab(final TabHost.TabSpec spec) {
		// TabHost requires content for each tab; the empty view keeps the tab area blank while the
		// ViewPager shows the real pages.
		spec.setContent(new EmptyTabContentFactory(this));
		tabHost.addTab(spec);
	}

	// ---------------------------------------------------------------------------------------------

	@SuppressLint("ResourceType")
	private void archiveToSdCard(final boolean save) {

		// Lists the mounted storages; with none, only a toast is shown and no dialog opens.
		final List<StorageEntry> list = StorageHelper.listStorages();
		if (!list.isEmpty()) {
			final List<IconItem> items = new ArrayList<>();
			for (final StorageEntry entry : list) {
				String s = entry.path;
				// Cuts the path at "/Android/data" for display, so
				// "/storage/X/Android/data/app/files" becomes "/storage/X".
				final int pos = s.indexOf("/Android/data");
				if (pos >= 0)
					s = s.substring(0, pos);
				// The row label is the trimmed path, a newline, then the formatted free space and
				// the "free" word.
				s = String.format("%s\n%s %s", s,
						StringUtils.formatSize(entry.freeSpace),
						getString(R.string.acty_menu_dbListsFree));
				// The two storage icons are read from AppTheme: index 0 for removable media, index
				// 1 for built-in storage.
				final TypedArray a = getTheme().obtainStyledAttributes(
						R.style.AppTheme,
						new int[]{
								R.attr.icon_sdcard_removable_48_dlg,
								R.attr.icon_sdcard_48_dlg});
				// Only the last TypedArray is kept in the field, and that one is recycled once the
				// dialog is built.
				iconArray = a;

				final int imgRes = entry.removable ? a.getResourceId(0, 0) : a
						.getResourceId(1, 1);

				items.add(new IconItem(imgRes, s));
			}

			final IconItem[] items2 = items.toArray(new IconItem[items.size()]);

			final int rowLayoutId = AndroidUtils
					.resolveThemeAttr(
							getTheme(),
							R.attr.alt_rowlayout_dialogsel_stringlist_med);

			// The listener receives the whole storage list, so the chosen row position indexes
			// straight back to its StorageEntry; the save flag picks archive or restore.
			final KbdDialogFragment sd = new SelectionDialogFragment(
					getString(save ? R.string.acty_menu_dbListsSelectSDCardToSave
							: R.string.acty_menu_dbListsSelectSDCardToRestore),
					false, new IconItemAdapter(this, rowLayoutId, items2),
					new RestoreSelectionListener(list, save), true, this);
			// The resource ids were already copied into the items, so the last TypedArray can be
			// recycled before the dialog shows.
			if (iconArray != null) {
				iconArray.recycle();
			}

			sd.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");
		} else
			AppContext.getAlerts().showToast(this,
					R.string.acty_menu_dbListsNoSDCardsMounted);
	}

	// -------------------------------------------------------------------------------------------------

	private void checkReceiptDbConsistency() {
		// Indeterminate spinner with an abort button; the scan itself runs in RepairCheckTask on
		// its own thread.
		final DelayedProgressDialog progress = new DelayedProgressDialog(this);
		progress.setTitle("Kontrola spójności bazy paragonów...");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMax(100);
		progress.setProgress(0);
		// The neutral button is added without a listener here and given a View.OnClickListener
		// below.
		progress.setButton(Dialog.BUTTON_NEUTRAL,
				(CharSequence) getString(R.string.app_abort),
				(DialogInterface.OnClickListener) null);
		// An AlertDialog creates its buttons when first shown, so the dialog is shown before
		// getButton is called below.
		showProgress(progress);

		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				progress, this);

		final RepairCheckTask task = new RepairCheckTask(reporter);

		// A listener set directly on the button does not dismiss the dialog, so the spinner stays
		// until the task releases the reporter.
		progress.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						task.requestStop();
					}
				});

		// The integrity scan runs off the UI thread; abort only requests a stop, which also
		// cancels the app's integrity checker.
		new Thread(task).start();
	}

	// ---------------------------------------------------------------------------------------------

	private void showStatusDialog() {
		// Shows the database status dialog with an empty fragment tag.
		new CleanDbUpToDateDialog().show(getSupportFragmentManager(), "");
	}

	// ---------------------------------------------------------------------------------------------

	private void clearDbAndInsertDemo(final Activity activity) {

		// The spinner is shown delayed and stays until the reporter is released by the notice or
		// by the finally block.
		final DelayedProgressDialog progress = new DelayedProgressDialog(
				activity);
		progress.setTitle(R.string.acty_menu_titleDbClearAndDemo);
		progress.setIndeterminate(false);
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.showDelayed(activity);

		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				progress, activity);

		// The rebuilding flag is set before the confirmation questions. It is cleared when the
		// worker thread ends, whatever the outcome.
		TAppAndroPos.getApp().setDbRebuilding(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Becomes true after the first YES, so declining the first question keeps the
				// activity open while declining the second one closes it.
				boolean finishNeeded = false;
				try {
					AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
							activity,
							R.string.acty_menu_titleDbClearAndDemo,
							R.string.acty_menu_dbListsClearAndDemoQuestion1,
							false
					);
					if (result == AlertService.DialogResult.YES) {
						finishNeeded = true;
						result = AppContext.getAlerts().askQuestion(
								activity,
								R.string.acty_menu_titleDbClearAndDemo,
								R.string.acty_menu_dbListsClearAndDemoQuestion2,
								false
						);
						if (result == AlertService.DialogResult.YES) {
							try {
								// When data exchange is enabled it is given this reporter and then
								// switched off and saved, so it stays off after the rebuild.
								final PrefsNamespace rules =
										TAppAndroPos.getApp().getPrefs(
												"DataExchange");
								if (rules.getBoolean("IsEnabled", false)) {
									TAppAndroPos.getApp().getDataExchange()
											.setReporter(reporter, false);
									rules.putBoolean("IsEnabled", false);
									rules.save();
								}
								// With no demo data path the whole database is wiped first:
								// documents, lists, then default images and layout, before the
								// demo data goes in.
								final boolean firstRun = AndroPosDbHelper.getDemoDataPath() == null;
								if (firstRun) {
									TAppAndroPos.getApp().deleteDocuments(reporter, true);
									TAppAndroPos.getApp().deleteLists(reporter, false);
									TAppAndroPos.getApp().insertDefaultImages(reporter);
									TAppAndroPos.getApp().insertDefaultLayout(reporter);
								}
								insertDemoData(reporter);
								// The rebuilding flag is cleared once the demo data is in, before
								// the counters are reset and the operator logged out.
								TAppAndroPos.getApp().setDbRebuilding(false);
								if (firstRun) {
									// In the first-run branch the local receipt id is blanked and
									// the printout number set to "0", matching the emptied
									// document tables.
									TAppAndroPos.getApp()
											.getDatabase()
											.writeTriple("Tango", "lastReceiptIdLoc", "");
									TAppAndroPos.getApp()
											.getDatabase()
											.writeTriple("Tango", "lastPrintoutNoLoc", "0");
								}
								broadcastFinishSale();
								AppContext
										.getLogger()
										.log(Level.FINER,
												"logoutOperator() by ActivityMenuMaintenance.clearDbAndInsertDemoData()");
								// The operator is logged out so the next screen starts with a
								// fresh login against the new data.
								TAppAndroPos.getApp().logoutOperator();
								TAppAndroPos.getApp().logoutOperator();
								// The notice's cancel handler releases the spinner and closes the
								// activity once the user dismisses it.
								AppContext
										.getAlerts()
										.showNotice(activity,
												getString(R.string.alertUi_info),
												getString(R.string.acty_menu_dbListsClearAndDemoInfo),
												new DialogInterface.OnCancelListener() {

													@Override
													public void onCancel(
															DialogInterface dialog) {
														reporter.release();
														activity.finish();
													}
												}
										);

							} catch (final DatabaseException e) {
								// The click gate is reopened before the error dialog so the menu
								// stays usable after a failed rebuild.
								onResult();
								AppContext
										.getAlerts()
										.showException(activity,
												getString(R.string.app_err_DatabaseError),
												getString(R.string.acty_menu_dbClearDbError),
												e
										);
							} catch (final Exception e) {
								onResult();
								AppContext
										.getAlerts()
										.showException(activity,
												getString(R.string.app_err_DatabaseError),
												getString(R.string.acty_menu_dbListsDemoDbError),
												e
										);
							}
						}
					}
				} finally {
					// Runs on every path, including NO answers and errors: the flag is cleared,
					// the gate reopened and the spinner released.
					TAppAndroPos.getApp().setDbRebuilding(false);
					onResult();
					reporter.release();
				}
				// Placed after the finally block, so the activity closes only when the first
				// question was answered YES.
				if (finishNeeded)
					activity.finish();
			}
		}, "DbClearAndDemo").start();
	}

	// ---------------------------------------------------------------------------------------------

	private void clearDocuments(Activity activity) {

		// Same progress pattern as the other clears: a delayed spinner that the finally block
		// releases.
		final DelayedProgressDialog progress = new DelayedProgressDialog(
				activity);
		progress.setTitle(R.string.acty_menu_titleDbClearDocuments);
		progress.setIndeterminate(false);
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.showDelayed(activity);

		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				progress, activity);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
							activity,
							R.string.acty_menu_titleDbClearDocuments,
							R.string.acty_menu_dbDocsClearQuestion1,
							false
					);
					if (result == AlertService.DialogResult.YES) {
						result = AppContext.getAlerts().askQuestion(
								activity,
								R.string.acty_menu_titleDbClearDocuments,
								R.string.acty_menu_dbDocsClearQuestion2,
								false
						);
						if (result == AlertService.DialogResult.YES) {
							try {
								final PrefsNamespace rules =
										TAppAndroPos.getApp().getPrefs(
												"DataExchange");
								// Data exchange, when enabled, reports through this dialog but
								// stays enabled, unlike in clearDbAndInsertDemo.
								if (rules.getBoolean("IsEnabled", false)) {
									TAppAndroPos.getApp().getDataExchange()
											.setReporter(reporter, false);
								}
								TAppAndroPos.getApp().deleteDocuments(reporter, true);

								// With the documents gone the local receipt id is blanked and the
								// printout number set back to "0".
								TAppAndroPos.getApp().getDatabase()
										.writeTriple("Tango", "lastReceiptIdLoc", "");
								TAppAndroPos.getApp()
										.getDatabase()
										.writeTriple("Tango", "lastPrintoutNoLoc", "0");

								// Writes the same "DataExchangeImportAgain" marker that the
								// import-again button writes.
								TAppAndroPos.getApp()
										.getDatabase()
										.writeTriple("SQLite", "DatabaseType", "DataExchangeImportAgain");
								broadcastFinishSale();
								AppContext
										.getLogger()
										.log(Level.FINER,
												"logoutOperator() by ActivityMenuMaintenance.clearDbDocuments()");
								TAppAndroPos.getApp().logoutOperator();
								TAppAndroPos.getApp().logoutOperator();
								AppContext.getAlerts().showToast(
										activity,
										R.string.acty_menu_dbDocsClearInfo);
								// Data exchange is restarted only when it is enabled, after the
								// clear is complete.
								if (rules.getBoolean("IsEnabled", false)) {
									TAppAndroPos.getApp().getDataExchange()
											.start();
								}
							} catch (final DatabaseException e) {
								// Only DatabaseException is caught here; it is shown with the
								// database-error title.
								AppContext
										.getAlerts()
										.showException(activity,
												getString(R.string.app_err_DatabaseError),
												getString(R.string.acty_menu_dbClearDbError),
												e
										);
							}
						}
					}
				} finally {
					onResult();
					reporter.release();
				}
			}
		}, "DbClearDocs").start();
	}

	// ---------------------------------------------------------------------------------------------

	private void factoryReset(final Activity activity) {
		// Both questions run on this worker thread; only two YES answers reach factoryReset, and
		// the gate reopens in every case.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertService.DialogResult result = AppContext.getAlerts().askYesNoCancel(
							ActivityMenuMaintenance.this,
							getString(R.string.acty_menu_dbFactoryResetTitle),
							getString(R.string.acty_menu_dbFactoryResetQuestion1),
							false
					);
					if (result == AlertService.DialogResult.YES) {
						result = AppContext.getAlerts().askYesNoCancel(
								ActivityMenuMaintenance.this,
								getString(R.string.acty_menu_dbFactoryResetTitle),
								getString(R.string.acty_menu_dbFactoryResetQuestion2),
								false
						);
						if (result == AlertService.DialogResult.YES)
							TAppAndroPos.getApp().factoryReset();
					}
				} finally {
					onResult();
				}
			}
		}).start();
	}

	// ---------------------------------------------------------------------------------------------

	private void clearDbLists(final Activity activity, final boolean clearAll) {

		// clearAll picks the "a" question texts and is passed on to deleteLists; menu row 1 passes
		// true, row 2 false.
		final DelayedProgressDialog progress = new DelayedProgressDialog(
				activity);
		progress.setTitle(R.string.acty_menu_titleDbClear);
		progress.setIndeterminate(false);
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.showDelayed(activity);

		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				progress, activity);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final int q1 = clearAll ? R.string.acty_menu_dbListsClearQuestion1a
							: R.string.acty_menu_dbListsClearQuestion1;
					final int q2 = clearAll ? R.string.acty_menu_dbListsClearQuestion2a
							: R.string.acty_menu_dbListsClearQuestion2;

					AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
							activity,
							R.string.acty_menu_titleDbClear,
							q1,
							false
					);
					if (result == AlertService.DialogResult.YES) {
						result = AppContext.getAlerts().askQuestion(
								activity,
								R.string.acty_menu_titleDbClear,
								q2,
								false
						);
						if (result == AlertService.DialogResult.YES) {
							try {
								final PrefsNamespace rules =
										TAppAndroPos.getApp().getPrefs(
												"DataExchange");
								if (rules.getBoolean("IsEnabled", false)) {
									TAppAndroPos.getApp().getDataExchange()
											.setReporter(reporter, false);
								}
								// Documents are always deleted before the lists, whichever variant
								// was chosen.
								TAppAndroPos.getApp().deleteDocuments(reporter, true);
								TAppAndroPos.getApp().deleteLists(reporter, clearAll);
								TAppAndroPos.getApp().getDatabase()
										.writeTriple("Tango", "lastReceiptIdLoc", "");
								TAppAndroPos.getApp()
										.getDatabase()
										.writeTriple("Tango", "lastPrintoutNoLoc", "0");
								broadcastFinishSale();
								AppContext
										.getLogger()
										.log(Level.FINER,
												"logoutOperator() by ActivityMenuMaintenance.clearDbLists()");
								TAppAndroPos.getApp().logoutOperator();
								TAppAndroPos.getApp().logoutOperator();
								// Writes the import-again marker, as clearDocuments does.
								TAppAndroPos.getApp()
										.getDatabase()
										.writeTriple("SQLite", "DatabaseType", "DataExchangeImportAgain");
								// Every SyncTimeKey is set to the epoch in compact form, so each
								// sync time starts again from zero.
								for (final SyncTimeKey k : SyncTimeKey.values()) {
									TAppAndroPos.getApp()
											.getDatabase()
											.writeTriple(
													"DataExchangeProperties",
													k.getProperty(),
													DateUtils.fromMillis(
															0).formatCompact());
								}

								AppContext.getAlerts().showToast(activity,
										R.string.acty_menu_dbListsClearInfo);
								// Data exchange is restarted only when enabled, after the sync
								// times have been reset.
								if (rules.getBoolean("IsEnabled", false)) {
									TAppAndroPos.getApp().getDataExchange()
											.start();
								}
							} catch (final DatabaseException e) {
								AppContext
										.getAlerts()
										.showException(activity,
												getString(R.string.app_err_DatabaseError),
												getString(R.string.acty_menu_dbClearDbError),
												e
										);
							}
						}
					}
				} finally {
					// The finally block always reopens the gate, releases the spinner and tells
					// the sale screen to finish, even after a NO.
					onResult();
					reporter.release();
					broadcastFinishSale();

					// Only the variant with clearAll false closes the activity afterwards.
					if (!clearAll) {
						finish();
					}
				}
			}
		}, "DbClearLists").start();
	}

	// ---------------------------------------------------------------------------------------------

	private void showDbClearMenu() {
		// The four rows map by position to DbClearSelectionListener: 0 documents, 1 full list
		// clear, 2 partial list clear, 3 factory reset.
		final TextItem[] items = {
				new TextItem(R.string.acty_menu_dbcear_opt1Title,
						R.string.acty_menu_dbcear_opt1Desc),
				new TextItem(R.string.acty_menu_dbcear_opt2Title,
						R.string.acty_menu_dbcear_opt2Desc),
				new TextItem(R.string.acty_menu_dbcear_opt3Title,
						R.string.acty_menu_dbcear_opt3Desc),
				new TextItem(R.string.acty_menu_dbcear_opt4Title,
						R.string.acty_menu_dbcear_opt4Desc)};
		final int rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(),
				R.attr.alt_rowlayout_dialogsel_stringlist2);

		new SelectionDialogFragment(
				getString(R.string.acty_menu_titleDbClear), false,
				new TextPairAdapter(this, rowLayoutId, items),
				new DbClearSelectionListener(), true, this)
				.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");
	}

	// ---------------------------------------------------------------------------------------------

	// Usuwa zrzut dump_oom.hprof: zawsze, gdy tworzenie zrzutów jest wyłączone,
	// a przy włączonym dopiero gdy zrzut ma co najmniej 5 dni.
	private void cleanupDumpOom() {
		final boolean createDumpOom = TAppAndroPos.getApp().getPrefsStore()
				.getBoolean("Basic", "CreateDumpOOM", false);
		// dumpFileAgeDays rounds down, so a dump 4 days and 23 hours old counts as 4 days and is
		// kept while dumps are enabled.
		if ((!createDumpOom && hasDumpFile())
				|| (createDumpOom
				&& hasDumpFile() && dumpFileAgeDays() >= 5)) {
			deleteDumpOom();
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void deleteDumpOom() {
		// Called before every archive; a failure is only logged, and the next archive run tries
		// again because both archive paths call cleanupDumpOom first.
		if (hasDumpFile())
			try {
				final File f = dumpFile();
				f.delete();
			} catch (final Exception e) {
				AppContext
						.getLogger()
						.log(Level.WARNING,
								"Błąd podczas kasowania pliku dump_oom.hprof. Przy kolejnej archiwizacji nastąpi ponowienie próby kasowania.");
			}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Told by the archiver how an archive run went: the outcome goes to the log, for a server
	 * archive with the system report (appinfo.xml) written just before it.
	 */
	private static class ArchiveCallback implements BackupCallback, ResultCallback {
		/**
		 * The system report built before a server archive, or null for an SD-card archive built
		 * with the no-argument constructor.
		 */
		private final JsonObject report;

		ArchiveCallback() {
			this(null);
		}

		ArchiveCallback(final JsonObject report) {
			this.report = report;
		}

		@Override
		public void onStart(final ProgressListener progress) {
			AppContext.getLogger().log(Level.INFO, "Archiwizacja danych - start");
		}

		@Override
		public void onSuccess(final Object data) {
			// With a report present, its text form is appended to the completion log line.
			AppContext.getLogger().log(Level.INFO, "Archiwizacja danych zakończona"
					+ (report == null ? "" : ", raport systemu: " + report));
		}

		@Override
		public void onFailure(final Object error) {
			AppContext.getLogger().log(Level.WARNING, "Archiwizacja danych nie powiodła się");
		}
	}

	private void archiveToServer(boolean forceTransfer) {
		// Order matters: the old dump is cleaned up, the system report built, and the archiver's
		// alternate key set to the data folder before the transfer starts.
		try {
			cleanupDumpOom();
			TAppAndroPos session = TAppAndroPos.getApp();
			final JsonObject report = TAppAndroPos
					.getApp().buildSystemReport();

			session.getArchiver().setAlternateKey(
					TAppAndroPos.getApp().getDataFolder());

			// The same callback object serves as both the backup and the result callback.
			final ArchiveCallback callback = new ArchiveCallback(report);
			session.getArchiver().backupToServer(this, callback, callback, forceTransfer);
		} catch (final Exception e) {
			// A failure in any step is logged at SEVERE and shown with the "app info file" error
			// text.
			AppContext.getLogger().logException(Level.SEVERE,
					"Błąd podczas próby archiwizacji na serwer", e);
			AppContext
					.getAlerts()
					.showFailure(this,
							R.string.acty_menu_errAppInfoFile,
							e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	private void runAutoReceipts() {
		// Shown with the receipt-printer drawable as its indeterminate image; the abort button
		// uses the same direct-listener pattern as the integrity check.
		final DelayedProgressDialog progress = new DelayedProgressDialog(this);
		progress.setTitle("Automatyczne generowanie transakcji...");
		progress.setIndeterminate(true);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setIndeterminateDrawable(getDrawable(R.drawable.icon_receiptprinter_dark));
		progress.setCancelable(false);
		progress.setMax(0);
		progress.setProgress(0);
		progress.setButton(Dialog.BUTTON_NEUTRAL,
				(CharSequence) getString(R.string.app_abort),
				(DialogInterface.OnClickListener) null);
		showProgress(progress);

		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				progress, this);

		// The task writes one receipt per doWork call until it stops or hits an error.
		final AutoReceiptsTask task = new AutoReceiptsTask(reporter);

		progress.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						task.requestStop();
					}
				});

		new Thread(task).start();
	}

	// ---------------------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	private void broadcastFinishSale() {
		// Tells the sale activity, through the "finishActivitySale" broadcast, to close before
		// data is changed or the operator is logged out.
		sendBroadcast(new Intent("finishActivitySale"));
	}

	// ---------------------------------------------------------------------------------------------
	private long dumpFileAgeDays() {
		// Returns 0 when there is no dump file.
		long result = 0;
		if (hasDumpFile()) {
			final CalendarDate dNow = DateUtils.now();
			final CalendarDate dDump = DateUtils.fromMillis(dumpFile()
					.lastModified());
			final long msNow = dNow.toCalendar().getTimeInMillis();
			final long msDump = dDump.toCalendar().getTimeInMillis();
			// Whole hours, then whole days by integer division: a file 119 hours old gives 119 /
			// 24 = 4 days.
			final long hours = (msNow - msDump) / 1000 / 3600;
			final long days = hours / 24;
			result = days;
		}

		return result;
	}

	// ---------------------------------------------------------------------------------------------

	private File dumpFile() {
		// Before API level 24 the path is built from getFilesDir; from that level on it is built
		// from getDataDir plus "/files/log".
		final File f1 = new File(getFilesDir() + "/log/dump_oom.hprof");
		final int APIVERSION = android.os.Build.VERSION.SDK_INT;
		if (APIVERSION >= Build.VERSION_CODES.N) {
			return new File(getDataDir() + "/files/log/dump_oom.hprof");
		} else
			return f1;
	}

	// ---------------------------------------------------------------------------------------------
	@SuppressLint("InflateParams")
	private View createTabIndicator(Context context, int tabStrResId) {
		// The indicator layout comes from a theme attribute, so each theme can supply its own tab
		// look.
		TypedValue val = new TypedValue();
		getTheme().resolveAttribute(R.attr.alt_tab_menu_indicator,
				val, true);
		final View indicator = LayoutInflater.from(context).inflate(
				val.resourceId, null);
		final TextView tvTitle = (TextView) indicator
				.findViewById(R.id.lt_menutab_title);
		tvTitle.setText(tabStrResId);

		// On AldelinSDF64 the tab titles are shrunk to 11 sp.
		if (AppContext.getInstance().getDeviceDetector().getDeviceType()
				.isOneOf(DeviceType.AldelinSDF64)) {
			tvTitle.setTextSize(11f);
		}

		return indicator;
	}

	// ---------------------------------------------------------------------------------------------

	private void promptRemoteDbInit(final Activity activity) {
		// The question runs on this worker thread; the initializer is started on the UI thread,
		// and the gate reopens whatever the answer.
		new Thread(new Runnable() {
			@Override
			public void run() {

				AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
						activity,
						R.string.alertUi_question,
						R.string.activity_base_wannaInitRemoteDatabase,
						false
				);
				if (result == AlertService.DialogResult.YES) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new RemoteDbInitializer(activity,
									TAppAndroPos
											.getApp().getDatabase(),
									AppContext.getLogger()).runExportInBackground(null);
						}
					});
				}
				onResult();

			}
		}).start();
	}

	// ---------------------------------------------------------------------------------------------

	public void startPreferencesRestoreDialog() {

		// Starts the backup of shared preferences into the database; the bar's maximum is the
		// current number of preference entries, for example 120 entries give a 0–120 bar.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(getString(R.string.acty_menu_repair2_opt03T1));
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(TAppAndroPos.getApp().getSharedPreferences().getAll().size());
		dialog.setProgress(0);
		dialog.show();

		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				dialog, this);
		// archivePreferencesToDb asks its question on this worker thread and releases the dialog
		// when it ends.
		new Thread(() -> archivePreferencesToDb(this, reporter)).start();
	}

	// ---------------------------------------------------------------------------------------------

	public void showDrsReport() {
		// Without a serialized DRS only an explanation dialog is shown.
		if (TAppAndroPos.getApp().isDrsSerialized()) {
			new DrsStatusDialog().show(getSupportFragmentManager(), "");
		} else {
			AppContext
					.getAlerts()
					.showInfoDialog(this,
							getString(R.string.drs_not_serialized_title),
							getString(R.string.drs_not_serialized_desc)
					);
		}
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		//ignore
	}

	@Override
	public void onPageScrollStateChanged(int position) {
		//ignore
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab in step with a swiped page; the tab change then sets the pager to the same
		// index, so the two do not keep calling each other.
		tabHost.setCurrentTab(position);
		if (tabScroll != null) {
			final View tabView = tabHost.getCurrentTabView();
			tabView.getLeft();
			// Scrolls the tab strip so the selected tab's left edge is in view.
			tabScroll.smoothScrollTo(tabView.getLeft(), 0);
		}
	}

	// ---------------------------------------------------------------------------------------------

	public boolean canRunAction() {
		// Two quick taps give clickCount 1, which returns true, and then 2, which returns false,
		// until onResult sets it back to zero.
		clickCount++;
		if (clickCount == 1)
			return true;
		else
			return false;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onRegistrationMessage(final String message) {
		// After registration the user is sent to the list login or password login screen,
		// depending on the login mode, and this menu closes.
		AppContext.getAlerts()
				.showNotice(this,
						getString(R.string.lt_dialog_mem_clo_regSuccess),
						message,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								final Activity a;
								final Intent i;

								if (TAppAndroPos.getApp().getLoginMode() == TAppAndroPos.LoginMode.List) {
									a = ActivityMenuMaintenance.this;
									i = new Intent(
											ActivityMenuMaintenance.this,
											ActivityLoginSel.class);
								} else {
									a = ActivityMenuMaintenance.this;
									i = new Intent(
											ActivityMenuMaintenance.this,
											ActivityLoginPwd.class);
								}

								a.startActivity(i);
								finish();
							}
						}
				);
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onError(final Throwable e) {
		// A DocumentException is shown as a warning with its message; every other throwable
		// reaching the first two branches goes to showException.
		if (e instanceof DocumentException) {
			AppContext.getAlerts().showWarningDialog(this,
					getString(R.string.alertUi_warning), e.getMessage());
		} else if (e instanceof Exception || !(e instanceof NullPointerException)) {
			AppContext.getAlerts().showException(this,
					getString(R.string.alertUi_error), e.getMessage(), e);
		} else {
			AppContext.getAlerts().showErrorDialog(this,
					getString(R.string.alertUi_error), "NullPointerException");
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnAbout(final View view) {
		// The K17 about screen is used on Next-family devices and on NexGo, Pax and AldelinSDF64;
		// other devices get the common about screen.
		final DeviceTypeDetector det = TAppAndroPos.getApp().getDeviceDetector();
		startActivity(!det.isNextFamily()
				&& !det.getDeviceType().isOneOf(DeviceType.NexGo, DeviceType.Pax, DeviceType.AldelinSDF64)
				? new Intent(this, AboutActivity.class)
				: new Intent(this, ActivityK17About.class));
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnAndroSetup(final View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (authorized) {
					// The external setup package is launched by name; a false return means it
					// could not be started and an error is shown.
					if (!TAppAndroPos.getApp().launchPackage(ActivityMenuMaintenance.this,
							"pl.com.galnolix.android.androsetup"))
						AppContext.getAlerts().showError(ActivityMenuMaintenance.this,
								R.string.activity_sale_androSetupNotFound);
				} else
					TAppAndroPos
							.getApp()
							.getAuthHandler()
							.showAccessDenied(Permission.ButtonsOnScreenConfig,
									ActivityMenuMaintenance.this, null, null);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.ProgramUpgrade, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnDocsNumbers(final View view) {
		// Document numbering is guarded by the EditShopInfo permission.
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (authorized)
					startActivity(new Intent(ActivityMenuMaintenance.this,
							ActivityDocNumber.class));
				else
					TAppAndroPos
							.getApp()
							.getAuthHandler()
							.showAccessDenied(Permission.EditShopInfo,
									ActivityMenuMaintenance.this, null, null);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.EditShopInfo, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListPhrases(final View view) {
		startActivity(new Intent(this, ActivityListPhrases.class));
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListProductGroups(final android.view.View view) {
		// The list screens are started with "SelectAction" set to 2.
		final Intent intent = new Intent(this,
				ActivityListProductGroups.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListProducts(final android.view.View view) {
		final Intent intent = new Intent(this, ActivityProductsList.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku "Listy / Lista klientów".
	 *
	 * @see ActivityListCustomers
	 */
	public void onBtnListCustomers(final View view) {
		final Intent intent = new Intent(this,
				ActivityListCustomers.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnCancel(final View view) {
		// Only Manager and Service roles get a logout entry in the event log; the operator stays
		// logged in and the screen just goes back.
		final Operator o = TAppAndroPos.getApp().getOperator();
		if (o != null)
			if (o.getRole() == OperatorProfile.OperatorRole.Manager
					|| o.getRole() == OperatorProfile.OperatorRole.Service)
				TAppAndroPos.getEventLog().logLogout(o.getId(),
						getString(o.getRole().getLabelRes()));
		onBackPressed();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku "Listy / Lista operatorów".
	 *
	 * @see ActivityListOperators
	 */
	public void onBtnListOperators(final android.view.View view) {
		final Intent intent = new Intent(this,
				ActivityListOperators.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListPCLoyaltyRule(final View view) {
		final Intent intent = new Intent(this,
				ActivityListPCLoyaltyRule.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku "Listy / Profile operatorów".
	 *
	 * @see ActivityListOperatorProfiles
	 */
	public void onBtnListOperatorProfiles(final android.view.View view) {
		final Intent intent = new Intent(this,
				ActivityListOperatorProfiles.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListVatRates(final android.view.View view) {
		final Intent intent = new Intent(this, ActivityListVatRates.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListUnitNames(final android.view.View view) {
		final Intent intent = new Intent(this, ActivityListUnitNames.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListBarcodeFormats(final android.view.View view) {
		final Intent intent = new Intent(this,
				ActivityListBarcodeFormats.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * @see ActivityListCustomerCardFormats
	 */
	public void onBtnListCustomerCardFormats(final android.view.View view) {
		startActivity(new Intent(this, ActivityListCustomerCardFormats.class));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * @see ActivityListIngredients
	 */
	public void onBtnListIngredients(final android.view.View view) {
		final Intent intent = new Intent(this, ActivityListIngredients.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * @see ActivityListPaymentForms
	 */
	public void onBtnListPaymentForms(final android.view.View view) {
		final Intent intent = new Intent(this, ActivityListPaymentForms.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListCurrencies(final android.view.View view) {
		final Intent intent = new Intent(this, ActivityListCurrencies.class);
		intent.putExtra("SelectAction", 2);
		startActivity(intent);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * @see ActivityListDiscountsDefined
	 */
	public void onBtnListDiscountsDefined(final android.view.View view) {
		startActivity(new Intent(this, ActivityListDiscountsDefined.class));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku "Konserwuj bazę / Wyczyść bazę".
	 */
	public void onBtnServiceDbClear(final View view) {

		// The gate is taken only after the auth answer arrives; on denial this activity is passed
		// as listener, so closing the denial reopens the gate.
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (canRunAction())
					if (authorized)
						showDbClearMenu();
					else
						TAppAndroPos.getApp().getAuthHandler()
								.showAccessDenied(Permission.ClearDatabase,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};

		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.ClearDatabase, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set after super.onCreate but before setContentView, because the layout id
		// is read from a theme attribute.
		super.onCreate(savedInstanceState);

		// ustawiam motyw
		setTheme(TAppAndroPos.getApp().getThemeResId(true));

		TypedValue val = new TypedValue();
		getTheme().resolveAttribute(
				R.attr.alt_activity_menumaintenance, val, true);

		// robię layout
		setContentView(val.resourceId);

		// inicjuję zmienne
		fiscalReports = new SaleWorker(this);
		auxPrefs = TAppAndroPos.getApp().getPrefs("Auxiliary");
		// Tabs must exist before the pager adapter is set, because MenuPagerAdapter.getCount reads
		// the tab count.
		setupTabs();

		pagerAdapter = new MenuPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.acty_menu_pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// Tab 0 is the default; an explicit "tab" extra wins over a saved state, and the saved tag
		// is used only when no extra is given.
		tabHost.setCurrentTab(0);

		String currentTab = getIntent()
				.getStringExtra("tab");
		if (currentTab != null) {
			tabHost.setCurrentTabByTag(currentTab);
		} else if (savedInstanceState != null) {
			currentTab = savedInstanceState
					.getString("tab");
			tabHost.setCurrentTabByTag(currentTab);
		}
		tabScroll = (HorizontalScrollView) findViewById(R.id.layTab);

		// A relaunch from restartActivity carries RestartAll, which onResume acts on once.
		restartPending = getIntent().getBooleanExtra("RestartAll", false);

		loyaltyOffline = TAppAndroPos.getApp().getSharedPreferences().getBoolean("LoyaltyService/PcLoyaltyOffline", false);
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onPause() {
		// Reopens the click gate so an action left waiting while the activity was paused does not
		// lock the buttons on return.
		onResult();
		super.onPause();
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onResume() {
		// Cleared before the thread starts, so a later resume does not restart the modules again.
		if (restartPending) {
			restartPending = false;
			final ProgressDialogReporter reporter = ProgressDialogReporter
					.showProgress(this,
							getString(R.string.acty_menu_restartModules),
							getString(R.string.acty_menu_restartModules_preparing));
			// The restart waits on a background thread, polling every 20 ms, until modulesBusy is
			// false, then restarts modules with no result callback.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// czekamy aż moduły przestaną być zajęte
					while (modulesBusy) {
						StringUtils.sleep(20);
					}
					TAppAndroPos.getApp().restartModules(
							ActivityMenuMaintenance.this, reporter, null);
				}
			}, "RestartModules").start();
		}

		// The flag is set only by the settings button on the service tab; after returning, tab 1
		// is selected and the flag cleared and saved.
		final String who = auxPrefs.getBoolean("Prefs", false) ? "S" : "M";

		if (who.equals("S")) {
			tabHost.setCurrentTab(1);
			auxPrefs.putBoolean("Prefs", false);
			auxPrefs.save();
		}

		super.onResume();
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the tag of the current tab so onCreate can reselect it when no "tab" extra is
		// given.
		outState.putString("tab", tabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onTabChanged(String tabId) {

		// The pager follows the tab with a smooth scroll, since tab index and page index are the
		// same.
		int pageId = tabHost.getCurrentTab();
		viewPager.setCurrentItem(pageId, true);
		// On each tab change the customer screen helper, when present, may show its dialog and ask
		// for overlay permission.
		final CustomerScreenSync screenHelper = TAppAndroPos.getApp().getCustomerScreen();
		if (screenHelper != null) {
			screenHelper.showDialogIfNeeded(this);
			screenHelper.requestOverlayPermission(this);
		}
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onResult() {
		// Dialog result callback: every finished dialog, worker or denial reopens the
		// single-action gate.
		clickCount = 0;
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnReceiptQR(final android.view.View view) {

		// Receipt QR settings are guarded by EditShopInfo; on denial this activity is passed as
		// listener so the gate reopens.
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (canRunAction())
					if (authorized)
						new ReceiptQrDialog(ActivityMenuMaintenance.this)
								.show(getSupportFragmentManager(), "");
					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.EditShopInfo,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}

		};

		TAppAndroPos.getApp().getAuthHandler().checkPermission(
				Permission.EditShopInfo, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancelled dialog reopens the gate just like a finished one.
		onResult();
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnECopy(final View view) {
		startActivity(new Intent(this, ActivityOperationsECopy.class));
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnFiscalReportDaily(final android.view.View view) {
		// The daily report is logged against the operator's id, so without a logged-in operator
		// only a toast is shown.
		if (TAppAndroPos.getApp().getOperator() == null)
			AppContext.getAlerts().showToast(this, R.string.acty_menu_noOperator);
		else {
			final AuthCallback callback = new AuthCallback() {

				@Override
				public void onResult(final boolean authorized) {
					if (canRunAction())
						if (authorized) {
							// The event is logged before the asynchronous print starts.
							TAppAndroPos
									.getEventLog()
									.logDailyReport(TAppAndroPos.getApp().getOperator()
											.getId());
							fiscalReports.printDailyReportAsync();
						} else
							TAppAndroPos
									.getApp()
									.getAuthHandler()
									.showAccessDenied(Permission.DailyReportCreate,
											ActivityMenuMaintenance.this, null,
											ActivityMenuMaintenance.this);
				}
			};
			TAppAndroPos
					.getApp()
					.getAuthHandler()
					.checkPermission(Permission.DailyReportCreate, this,
							callback);
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnFiscalReportPeriodic(final android.view.View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (canRunAction())
					if (authorized) {
						// The periodic report dialog is guarded by DailyReportCreate and shown
						// with the "TAG_FISCALREPORT" tag.
						final FiscalReportDialog dlg = new FiscalReportDialog(
								ActivityMenuMaintenance.this);
						dlg.show(getSupportFragmentManager(), "TAG_FISCALREPORT");
					} else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.DailyReportCreate,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};

		TAppAndroPos
				.getApp()
				.getAuthHandler()
				.checkPermission(Permission.DailyReportCreate, this,
						callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnFiscalReportMonthly(final android.view.View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (canRunAction())
					if (authorized) {
						// The second report dialog is guarded by OtherReportCreate.
						final FiscalReportDialog2 dlg = new FiscalReportDialog2(
								ActivityMenuMaintenance.this);
						dlg.show(getSupportFragmentManager(), "TAG_FISCALREPORT");
					} else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.OtherReportCreate,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.OtherReportCreate, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnExportDailyReportsCloud(final android.view.View view) {
		// The gate is reopened in the finally block as soon as the export work has been started,
		// not when it ends.
		if (canRunAction())
			try {
				final PrefsNamespace rules = TAppAndroPos.getApp()
						.getPrefs("DataExchange");
				// With data exchange enabled the export goes through the data-exchange hub;
				// otherwise a FiscalReportExporter sends the daily reports directly.
				if (rules.getBoolean("IsEnabled", false)) {
					final ActivityObserverHub hub = TAppAndroPos.getApp()
							.getDataExchange();
					// The abort button only sets this flag; it stops the wait for a running sync,
					// not a sync already started by this method.
					class AbortListener implements DialogInterface.OnClickListener {

						boolean aborted = false;

						@Override
						public void onClick(DialogInterface dialog, int which) {
							aborted = true;
						}
					}

					final AbortListener abort = new AbortListener();

					final DelayedProgressDialog progress = new DelayedProgressDialog(
							this);
					progress.setIndeterminate(true);
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.setCancelable(false);
					progress.setButton(Dialog.BUTTON_NEUTRAL,
							getString(R.string.app_abort), abort);
					showProgress(progress);

					new Thread(new Runnable() {

						@Override
						public void run() {
							final ProgressDialogReporter reporter = new ProgressDialogReporter(
									progress, ActivityMenuMaintenance.this);

							// The stage text says whether a sync is already in progress or about
							// to start.
							final int messageId = hub.isRunning() ? R.string.acty_menu_titleSyncInProgress
									: R.string.acty_menu_titleSyncStarting;
							reporter.setStageDescription(getString(messageId));

							// czekamy na zakończenie trwającej synchronizacji
							while (hub.isRunning()) {
								StringUtils.sleep(100);
								if (abort.aborted)
									return;
							}
							// The hub reports through this dialog, and a new sync is started once
							// the earlier one has ended.
							hub.setReporter(reporter, true);
							hub.start();

							AppContext
									.getAlerts()
									.showToast(ActivityMenuMaintenance.this,
											R.string.acty_menu_dailyFiscalReportExportStarted
									);
						}
					}).start();
				} else {
					final FiscalReportExporter exporter = new FiscalReportExporter(
							this, TAppAndroPos
									.getApp().getDatabase(),
							AppContext.getLogger(), null);
					// The exporter connects on the UI thread, exports on a worker thread, and
					// always disconnects when the export ends.
					exporter.connect();
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								exporter.exportDailyReports();
							} finally {
								exporter.disconnect();
							}
						}
					}).start();
				}
			} finally {
				onResult();
			}
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnLogout(final android.view.View view) {
		try {

			// Manager and Service logouts are written to the event log before the operator is
			// logged out.
			final Operator o = TAppAndroPos.getApp().getOperator();
			if (o != null)
				if (o.getRole() == OperatorProfile.OperatorRole.Manager
						|| o.getRole() == OperatorProfile.OperatorRole.Service)
					TAppAndroPos.getEventLog().logLogout(o.getId(),
							getString(o.getRole().getLabelRes()));

			AppContext.getLogger().log(Level.FINER,
					"logoutOperator() by ActivityMenuMaintenance.onBtnLogout()");
			TAppAndroPos.getApp().logoutOperator();
			// The sale screen is told to finish and the screen goes back; any throwable is logged
			// at SEVERE.
			broadcastFinishSale();
			onBackPressed();
		} catch (Throwable e) {
			AppContext
					.getLogger()
					.logException(Level.SEVERE,
							"Błąd podczas wylogowywania operatora w menu serwisowym",
							e);
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnPreviewLogs(final View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (canRunAction())
					if (authorized) {
						// Lists files in the app's "log" folder, filtered to .log, .xml and .txt;
						// choosing one opens it through FileOpenCallback.
						final File folder = new File(getFilesDir(), "log");
						final FileListAdapter adapter = new FileListAdapter(
								ActivityMenuMaintenance.this,
								folder,
								new ImageFileFilter(new String[]{".log", ".xml", ".txt"}));
						final KbdDialogFragment selDlg = new SelectionDialogFragment(
								getResources().getString(R.string.acty_menu_open_file),
								false, adapter, new FileOpenCallback(), true,
								ActivityMenuMaintenance.this);
						// On Next-family devices the adapter is given the dialog fragment that
						// owns it.
						if (AppContext.getInstance().getDeviceDetector().isNextFamily())
							adapter.setOwnerFragment(selDlg);
						selDlg.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTFILE");
					} else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.LogBrowse,
										ActivityMenuMaintenance.this, null, null);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.LogBrowse, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnPreviewPdfs(final View view) {
		// PDF preview needs no permission, only the click gate; the folder comes from the app's
		// PDF path.
		if (canRunAction()) {
			final String path = TAppAndroPos.getApp().getPdfFolder();
			final File folder = new File(path);
			final FileListAdapter adapter = new FileListAdapter(this, folder,
					new ImageFileFilter(new String[]{".pdf"}));
			final KbdDialogFragment selDlg = new SelectionDialogFragment(
					getResources().getString(R.string.acty_menu_open_file),
					false, adapter, new FileOpenCallback(), true, this);
			if (AppContext.getInstance().getDeviceDetector().isNextFamily())
				adapter.setOwnerFragment(selDlg);
			selDlg.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTFILE");
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnShopInfo(final android.view.View view) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// Shop info is guarded by EditShopInfo; on denial this activity is passed as
				// listener so the gate reopens.
				if (canRunAction())
					if (authorized)
						new ShopInfoDialog(ActivityMenuMaintenance.this)
								.show(getSupportFragmentManager(), "");
					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.EditShopInfo,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.EditShopInfo, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnShopLogo(final android.view.View view) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// Shop logo uses the same EditShopInfo check and gate as shop info.
				if (canRunAction())
					if (authorized)
						new ShopLogoDialog(ActivityMenuMaintenance.this)
								.show(getSupportFragmentManager(), "");
					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.EditShopInfo,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.EditShopInfo, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku Raporty / Raport sprzedaży towarów
	 */
	public void onBtnListProductsSales(final android.view.View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// Opens the product-sales report after ShowSalesReport is granted; this handler
				// does not use the click gate.
				if (authorized)
					startActivity(new Intent(
							ActivityMenuMaintenance.this,
							ActivityReportProductSales.class));
				else
					TAppAndroPos
							.getApp()
							.getAuthHandler()
							.showAccessDenied(Permission.ShowSalesReport,
									ActivityMenuMaintenance.this, null, null);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.ShowSalesReport, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListPackagesSales(final android.view.View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// Package sales use the same ShowSalesReport permission as product sales.
				if (authorized)
					startActivity(new Intent(
							ActivityMenuMaintenance.this,
							ActivityReportPackagesSales.class));
				else
					TAppAndroPos
							.getApp()
							.getAuthHandler()
							.showAccessDenied(Permission.ShowSalesReport,
									ActivityMenuMaintenance.this, null, null);
			}
		};

		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.ShowSalesReport, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku Raporty / Raport kasjerów
	 *
	 * @see #onBtnListProductsSales(View)
	 * @see #onBtnListPackagesSales(View)
	 */
	public void onBtnReportCashierShifts(final android.view.View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// The cashier-shift report has its own ShowCashierReport permission.
				if (authorized)
					startActivity(new Intent(ActivityMenuMaintenance.this,
							ActivityReportCashierShifts.class));
				else
					TAppAndroPos
							.getApp()
							.getAuthHandler()
							.showAccessDenied(Permission.ShowCashierReport,
									ActivityMenuMaintenance.this, null, null);
			}
		};
		TAppAndroPos
				.getApp()
				.getAuthHandler()
				.checkPermission(Permission.ShowCashierReport, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnReceiptFooter(final android.view.View view) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// Receipt footer editing uses the EditShopInfo permission and the click gate.
				if (canRunAction())
					if (authorized)
						new FooterPreferenceDialog(ActivityMenuMaintenance.this)
								.show(getSupportFragmentManager(), "");
					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.EditShopInfo,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);

			}
		};

		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.EditShopInfo, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku Archiwizuj na SD Card
	 *
	 * @see #archiveToSdCard(boolean)
	 * @see #onBtnServiceDbRestoreSD(View)
	 */
	public void onBtnServiceDbArchiveSD(final android.view.View view) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (canRunAction())
					if (authorized) {
						// The archive starts only when the consent dialog succeeds; cancelling it
						// does nothing.
						final ResultCallback rodoCallback = new ResultCallback() {

							@Override
							public void onSuccess(final Object result) {
								archiveToSdCard(true);
							}

							@Override
							public void onFailure(final Object result) {
								;
							}
						};

						final LicenseDialog d = new LicenseDialog(
								ActivityMenuMaintenance.this,
								rodoCallback,
								null,
								false,
								0,
								R.drawable.icon_rodo,
								R.string.rodo_arch_pendrive_title,
								R.string.rodo_arch_pendrive_text,
								"",
								0,
								R.string.rodo_arch_btnCancel,
								R.string.rodo_arch_btnOk,
								DialogType.dcm_License);

						d.show();

						// The gate reopens 500 ms after the dialog is shown, on a Timer thread,
						// whatever the user answers.
						new Timer().schedule(new TimerTask() {

							@Override
							public void run() {
								ActivityMenuMaintenance.this.onResult();
							}
						}, 500);
					}

					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.ArchiveDatabase,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};

		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.ArchiveDatabase, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku "Archiwizuj do chmury WWW"
	 *
	 * @see #archiveToServer(boolean)
	 * @see #onBtnServiceDbArchiveSD(View)
	 */
	public void onBtnServiceDbArchiveCloud(final android.view.View view) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (canRunAction())
					if (authorized) {
						ResultCallback rodoCallback = null;
						final View.OnClickListener linkListener = new View.OnClickListener() {

							@Override
							public void onClick(final View v) {
								// The link in the dialog opens the address given here through the
								// app's external URI handler.
								TAppAndroPos
										.getApp()
										.openExternalUri(
												"http://www.qualatra.pl",
												ActivityMenuMaintenance.this);
							}
						};

						LicenseDialog d = null;

						// On Common, NexGo, Pax and AldelinSDF64 a question dialog with a checkbox
						// is shown; other devices get a consent dialog that always forces the
						// transfer.
						if (AppContext.getInstance().getDeviceDetector().getDeviceType().isOneOf(DeviceType.Common, DeviceType.NexGo, DeviceType.Pax, DeviceType.AldelinSDF64)) {

							rodoCallback = new ResultCallback() {

								@Override
								public void onSuccess(final Object result) {
									// Only a result equal to Boolean.TRUE forces the transfer;
									// false or null gives a normal archive.
									archiveToServer(Boolean.TRUE.equals(result));
								}

								@Override
								public void onFailure(final Object result) {
									;
								}
							};

							d = new LicenseDialog(ActivityMenuMaintenance.this,
									rodoCallback,
									linkListener,
									true,
									0,
									R.drawable.icon_rodo,
									R.string.rodo_arch_cloud_title,
									R.string.rodo_arch_cloud_db_question,
									"",
									R.string.rodo_arch_cloud_db_checkbox,
									R.string.rodo_arch_btnCancel,
									R.string.rodo_arch_btnOk,
									DialogType.dcm_Question);
						}


						else {
							rodoCallback = new ResultCallback() {

								@Override
								public void onSuccess(final Object result) {
									// On the other devices every confirmed archive is sent with
									// forceTransfer set to true.
									archiveToServer(true);
								}

								@Override
								public void onFailure(final Object result) {
									;
								}
							};


							d = new LicenseDialog(ActivityMenuMaintenance.this,
									rodoCallback,
									linkListener,
									false,
									0,
									R.drawable.icon_rodo,
									R.string.rodo_arch_cloud_title,
									R.string.rodo_arch_cloud_text,
									"",
									0,
									R.string.rodo_arch_btnCancel,
									R.string.rodo_arch_btnOk,
									DialogType.dcm_License);
						}

						d.show();

						// As for the SD archive, the gate reopens 500 ms after the dialog is
						// shown.
						new Timer().schedule(new TimerTask() {

							@Override
							public void run() {
								ActivityMenuMaintenance.this.onResult();
							}
						}, 500);
					}

					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.ArchiveDatabase,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.ArchiveDatabase, this,
						callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnDbInitCloudDb(final android.view.View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// Initialising the cloud database is gated by the ClearDatabase permission checked
				// below and by the click gate.
				if (canRunAction())
					if (authorized)
						promptRemoteDbInit(ActivityMenuMaintenance.this);
					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.ArchiveDatabase,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};
		TAppAndroPos
				.getApp()
				.getAuthHandler()
				.checkPermission(Permission.ClearDatabase, this,
						callback);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Przywrócenie archiwum z chmury WWW.
	 *
	 * @see #onBtnServiceDbRestoreSD(View)
	 */
	public void onBtnServiceDbRestoreCloud(final android.view.View view) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				if (canRunAction())
					if (authorized) {
						// The restore is passed the test-mode flag and a new ReceiptCallback, with
						// no listeners of its own.
						final boolean testMode = TAppAndroPos.getApp()
								.isTestMode();
						TAppAndroPos.getApp().getArchiver()
								.restoreFromServer(ActivityMenuMaintenance.this, null, null, testMode, new ReceiptCallback());
					} else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.UnarchiveDatabase,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};
		TAppAndroPos
				.getApp()
				.getAuthHandler()
				.checkPermission(Permission.UnarchiveDatabase, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku Przywróć archiwum SDCard
	 *
	 * @see #archiveToSdCard(boolean)
	 * @see #onBtnServiceDbArchiveSD(View)
	 */
	public void onBtnServiceDbRestoreSD(final android.view.View view) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// Restoring from storage first picks the medium in archiveToSdCard and then
				// browses its "Backup" folder.
				if (canRunAction())
					if (authorized)
						archiveToSdCard(false);
					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.UnarchiveDatabase,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};
		TAppAndroPos
				.getApp()
				.getAuthHandler()
				.checkPermission(Permission.UnarchiveDatabase, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnSetClock(final View view) {
		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// Setting the clock is guarded by EditShopInfo.
				if (authorized)
					new SetClockDialog().show(getSupportFragmentManager(), "");
				else
					TAppAndroPos
							.getApp()
							.getAuthHandler()
							.showAccessDenied(Permission.EditShopInfo,
									ActivityMenuMaintenance.this, null,
									ActivityMenuMaintenance.this);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.EditShopInfo, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnSettings(final View view) {
		final Intent i = new Intent(this, ActivityPreferences.class);
		// Only the service tab's settings button sets the flag that sends onResume back to the
		// service tab.
		if (view.getId() == R.id.btnSettingsService) {
			auxPrefs.putBoolean("Prefs", true);
			auxPrefs.save();
		}
		startActivityForResult(i, REQ_SETTINGS);
	}

	// ---------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Settings saved with RESULT_OK relaunch the activity so the modules restart with the new
		// values.
		if (requestCode == REQ_SETTINGS && resultCode == Activity.RESULT_OK) {
			restartActivity();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku Wyczyść bazę i wstaw dane demonstracyjne
	 */
	public void onBtnServiceDbCreateDemo(final android.view.View view) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// The demo rebuild is guarded by ClearDatabase and the click gate.
				if (canRunAction())
					if (authorized)
						clearDbAndInsertDemo(ActivityMenuMaintenance.this);
					else
						TAppAndroPos
								.getApp()
								.getAuthHandler()
								.showAccessDenied(Permission.ClearDatabase,
										ActivityMenuMaintenance.this, null,
										ActivityMenuMaintenance.this);
			}
		};

		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.ClearDatabase, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnRepairing(final android.view.View view) {
		// The repair menu has no permission check, only the click gate.
		if (canRunAction())
			showRepairMenu();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * @see #onBtnRepairing(View)
	 * @see RepairSelectionListener
	 */
	public void onBtnRepairing2(final android.view.View view) {
		if (canRunAction())
			showRepair2Menu();
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnAutoReceipts(final android.view.View view) {
		// The question runs on a worker thread; on YES the generator is started on the UI thread
		// because it builds a dialog, and the gate reopens either way.
		if (!canRunAction())
			return;

		new Thread(new Runnable() {

			@Override
			public void run() {
				AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
						ActivityMenuMaintenance.this,
						R.string.alertUi_question,
						R.string.activity_base_wannaAutoReceipts,
						false
				);
				if (result == AlertService.DialogResult.YES) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							runAutoReceipts();
						}
					});
				}
				onResult();

			}
		}).start();
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnRalteDex(final View view) {
		// A second tap while an update is pending returns at once; ksBusy is cleared when
		// updateSerialParams returns.
		if (ksBusy)
			return;
		ksBusy = true;
		// The dialog is only prepared here; updateSerialParams shows it after the user confirms.
		final DelayedProgressDialog progress = new DelayedProgressDialog(this);
		progress.setTitle(getString(R.string.app_savingData_title));
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		final ProgressDialogReporter reporter = new ProgressDialogReporter(progress, this);
		reporter.setStageDescription(getString(R.string.acty_menu_updatingSerialParams));

		new Thread(() -> updateSerialParams(progress, reporter)).start();
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Pokazuje dialog z informacją o wykupionych modułach KS
	 */
	public void onBtnRalteDexParamsInfo(final View view) {
		// Shows the dialog with the purchased KS modules.
		new PurchasedModulesDialog().show(getSupportFragmentManager(), "TDialogPurchasedModules");
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnRalteDexShop(final View view) {
		// The shop button opens the operator's shop page through openBrowser.
		openBrowser(this);
	}

	// ---------------------------------------------------------------------------------------------
	private class AutoReceiptsTask extends StoppableRunner {

		/**
		 * Created on the first doWork call and reused for every later receipt; resetState clears
		 * it before each one.
		 */
		private ReceiptEditor receiptSession;
		/**
		 * Ids of articles and packages, loaded once; an empty result stops the generator with an
		 * error.
		 */
		private int[] productIds = null;
		/**
		 * Counts the receipts saved so far; the progress text shows the next one as receiptCount +
		 * 1.
		 */
		private int receiptCount = 0;
		/**
		 * True when the setting was negative, meaning every receipt gets exactly itemsPerReceipt
		 * items.
		 */
		private boolean negativeItems = false;
		private final ProgressDialogReporter progressGuard;
		private final PosDatabase database;
		private int itemsPerReceipt;
		private int delaySec;
		/**
		 * Number of saved receipts after which a daily fiscal report is printed; 0 turns the
		 * reports off.
		 */
		private final int fiscalReportEvery;

		protected AutoReceiptsTask(final ProgressDialogReporter progressGuard) {
			super(50);
			this.progressGuard = progressGuard;
			database = TAppAndroPos.getApp().getDatabase();

			final PrefsStore pref = TAppAndroPos.getApp()
					.getPrefsStore();

			// Each hidden "Autoreceipts_" setting defaults to "5" when absent.
			itemsPerReceipt = StringUtils
					.parseInt(
							pref.getString("Hidden",
									"Autoreceipts_ItemsPerReceipt", "5"),
							5);
			delaySec = StringUtils
					.parseInt(
							pref.getString("Hidden",
									"Autoreceipts_DelaySec", "5"), 5);
			fiscalReportEvery = StringUtils
					.parseInt(
							pref.getString("Hidden",
									"Autoreceipts_FiscalReportEvery", "5"),
							5);

			// ujemna liczba oznacza stałą liczbę pozycji na paragonie
			if (itemsPerReceipt < 0) {
				// A negative count means a fixed number of items: -3 becomes 3 with negativeItems
				// true, and -300 becomes 300 and is then capped at 254.
				itemsPerReceipt *= -1;
				negativeItems = true;
			}
			if (itemsPerReceipt > 254)
				itemsPerReceipt = 254;
			// Zero is raised to 1 item.
			if (itemsPerReceipt < 1)
				itemsPerReceipt = 1;

			// The pause between receipts is capped at 60 seconds.
			if (delaySec > 60)
				delaySec = 60;
		}

		// --------------------------

		private void prepareReceipts() throws Exception {
			// Each call logs in with the Cashier role and sets that operator with a zero amount
			// before the receipt is built.
			TAppAndroPos.getApp().loginWithRole(
					OperatorProfile.OperatorRole.Cashier);
			TAppAndroPos.getApp()
					.setOperator(TAppAndroPos.getApp().getOperator(), Amounts.ZERO);

			if (receiptSession == null)
				receiptSession = new ReceiptEditor(
						ActivityMenuMaintenance.this, database,
						PosDatabase.DocumentType.dtReceipt, TAppAndroPos.getLoyaltySessions());

			if (productIds == null) {
				progressGuard.setStageDescription("przygotowanie listy towarów...");
				final EnumSet<ProductType> types = EnumSet
						.noneOf(ProductType.class);
				types.add(ProductType.v00_ARTICLE);
				types.add(ProductType.v01_PACKAGE);
				// Returns the ids of products whose type is article or package; these are the pool
				// the items are drawn from.
				productIds = database.countMatching(
						PosDatabase.ProductColumn.ifProductId,
						ProductFilter.ofTypeIn(types));
				if (productIds.length == 0)
					throw new Exception(
							"Brak towarów. Jak mam generować paragony?!");
			}

		}

		private void showVoucherInfo() {
			// Called through runOnUiThread, since a toast must be shown from the UI thread.
			final StringBuilder sb = new StringBuilder();
			sb.append("Wykorzystano bon: ");
			sb.append(receiptSession.getVoucherCode());
			sb.append("\nWartość bonu: ");
			sb.append(receiptSession.getVoucherValue());
			Toast.makeText(ActivityMenuMaintenance.this, sb.toString(),
					Toast.LENGTH_SHORT).show();
		}

		private void applyBonusRounding() {
			// Runs only when the receipt has no online request id, that is when getOnlineRequestId
			// returns 0.
			if (receiptSession.getOnlineRequestId() == 0) {
				final TAppAndroPos session = TAppAndroPos.getApp();

				int reportNo = 0;
				int receiptNo;
				try {
					// The receipt number is the shift's receipt count plus one, or the invoice
					// count plus one for other document types; 41 receipts give number 42.
					final FiscalReport fr = session.getFiscalReceiptPrinter().buildShiftSummary();
					reportNo = fr.getFiscalReportNumber();
					receiptNo = ((receiptSession.getReceipt().getDocumentType() == PosDatabase.DocumentType.dtReceipt)
							? fr.getReceiptCount() : fr.getInvoiceCount()).intValue() + 1;
				} catch (final PrinterException e) {
					// If the printer summary fails, the receipt number is 0 and the report number
					// stays 0.
					receiptNo = 0;
				}
				final Rad3Engine g = session.getRad3Service();
				final ReceiptBuilder b = new ReceiptBuilder(receiptSession,
						receiptNo, reportNo, 0, g);
				// In eMka mode the engine is asked only when the receipt carries customer info; in
				// other modes always.
				if (g.getMode() != Rad3Engine.Mode.eMka || b.hasCustomerInfo()) {
					try {
						final String mode = session.getPrefsStore().getString("MplatformRAD3",
								"RAD3Calculate", "calculate2");
						// The "calculate" setting applies the full recalculated receipt; any other
						// value, including the default "calculate2", applies only the item changes
						// from a preview.
						if (mode.equals("calculate")) {
							b.applyChanges(g.recalculateReceipt(
									b.buildReport()));
						} else
							b.applyItemChanges(g.recalculateReceiptPreview(
									b.buildReport()));

						// A voucher value that is present and not empty is reported in a toast.
						if (receiptSession
								.getVoucherValue() != null
								&& receiptSession
								.getVoucherValue().length() > 0)
							runOnUiThread(() -> showVoucherInfo());
					} catch (final ServiceException e) {
						// If the service call fails, the receipt's summary report is queued with
						// the engine.
						g.enqueueReceipt(b.buildSummaryReport());
					}
				}
			}
		}

		@Override
		protected void doWork() {
			// Builds and saves one receipt; on success it returns without stopping, while any
			// caught error is shown and then stops the task.
			try {
				prepareReceipts();

				// pauza jeśli podana
				if (delaySec != 0) {
					// The configured pause runs before each receipt, and the stage text shows how
					// long it is.
					String msg = String
							.format("generowanie paragonów (czekaj %d sek.)...",
									delaySec);
					progressGuard.setStageDescription(msg);
					StringUtils.sleep(delaySec * 1000);
				}

				String msg = String.format(
						"generowanie paragonów [%d]...",
						receiptCount + 1);
				progressGuard.setStageDescription(msg);

				// losowo wybrane towary
				final int l = negativeItems ? itemsPerReceipt
						: StringUtils.random(itemsPerReceipt) + 1;
				final List<Product> ll = new ArrayList<>();
				for (int i = 0; i < l; i++) {
					// Each item is drawn at random from the id pool, so the same product can
					// appear more than once.
					final int ndx = StringUtils.random(productIds.length - 1);
					final int id = productIds[ndx];
					final Product p = database.getProduct(id,
							PosDatabase.ProductColumn.ifAll,
							PosDatabase.ProductColumn.ifDefaultBarcode);
					ll.add(p);
				}

				// tworzę paragon
				receiptSession.resetState();
				for (int i = 0; i < ll.size(); i++) {
					final Product p = ll.get(i);
					// Products whose first price is not positive get a pending price of ten so the
					// item can still be sold.
					if (!p.getPrice1().isPositive()) {
						receiptSession.setPendingPrice(Amounts.TEN);
					}

					receiptSession.addProduct(p, null, null, null, false, false);
				}

				// Recalculation through RAD3 runs only when a RAD3 service exists.
				if (TAppAndroPos.getApp().getRad3Service() != null)
					applyBonusRounding();

				// The whole total is put on the cash payment of the default payment set, so the
				// receipt is paid in full.
				receiptSession.getRcEditorPort()
						.findDefault()
						.findByFormType(PosDatabase.PaymentType.pt00_Cash)
						.setAmount(receiptSession.getTotal());

				// zapisuję paragon
				msg = String.format("generowanie paragonów [%d]%s",
						receiptCount + 1, "....");
				progressGuard.setStageDescription(msg);
				receiptSession.acceptReceipt(null);

				// raport fiskalny co zadaną liczbę paragonów
				if (fiscalReportEvery != 0) {
					final boolean doFiscalReport;
					final FiscalReport fr = TAppAndroPos.getApp().getFiscalReceiptPrinter().buildShiftSummary();
					// fn is the receipt count in the current shift summary and ofn the count
					// stored after the last automatic report; with every set to 5, fn 12 and ofn 7
					// give 12 - 7 = 5, so a report is printed.
					final int fn = fr.getReceiptCount().intValue();
					final int ofn = StringUtils
							.parseInt(
									TAppAndroPos
											.getApp()
											.getDatabase()
											.readKeyValue("-", "AutoReceipts_ReceiptsAfterLastFR"),
									0);
					if (fn - ofn >= fiscalReportEvery) {
						doFiscalReport = true;
					} else
						doFiscalReport = false;

					if (doFiscalReport) {
						// After the report, the shift's receipt count is stored as the new
						// starting point for the next interval.
						fiscalReports.printDailyReport(progressGuard, false);
						final int rn = TAppAndroPos.getApp()
								.getFiscalReceiptPrinter().buildShiftSummary().getReceiptCount();
						TAppAndroPos
								.getApp()
								.getDatabase()
								.writeTriple("-", "AutoReceipts_ReceiptsAfterLastFR",
										String.valueOf(rn));
					}
				}

				receiptCount++;
				return;
			} catch (final DocumentException e) {
				AppContext
						.getAlerts()
						.showInfoDialog(ActivityMenuMaintenance.this,
								getString(R.string.alertUi_info), e.getMessage());
			} catch (final Exception e) {
				AppContext
						.getAlerts()
						.showException(ActivityMenuMaintenance.this,
								getString(R.string.alertUi_error),
								e.getMessage(), e);
			}
			// Reached only after a caught error; a successful receipt returns before this line.
			requestStop();
		}

		@Override
		protected void onStop() {
			// Releasing the reporter closes the progress dialog when the task stops.
			progressGuard.release();
		}

	}

	// ---------------------------------------------------------------------------------------------
	private class RepairCheckTask extends StoppableRunner {

		private final ProgressDialogReporter progressGuard;

		protected RepairCheckTask(final ProgressDialogReporter progressGuard) {
			super(50);
			this.progressGuard = progressGuard;
		}

		// --------------------------

		@Override
		protected void doWork() {
			// Once a stop has been requested, later calls only sleep 100 ms instead of scanning
			// again.
			if (isStopRequested()) {
				StringUtils.sleep(100);
			} else {
				try {
					// The check gets the runner itself so it can stop early; it returns the number
					// of problems found.
					final int cc = TAppAndroPos.getApp()
							.checkReceiptsIntegrity(
									ActivityMenuMaintenance.this, true,
									progressGuard, this);

					// A clean result is reported only if the user did not abort; a non-zero count
					// is always reported with the count in the message.
					if (cc == 0) {
						if (!isStopRequested())
							AppContext
									.getAlerts()
									.showInfoDialog(
											ActivityMenuMaintenance.this,
											getString(R.string.acty_menu_repair2_opt01Title),
											getString(R.string.acty_menu_repair2_success)
									);
					} else
						AppContext
								.getAlerts()
								.showInfoDialog(
										ActivityMenuMaintenance.this,
										getString(R.string.acty_menu_repair2_opt01Title),
										String.format(
												getString(R.string.acty_menu_repair2_fail),
												cc)
								);
				} finally {
					// The check runs once: the finally block requests a stop whether the scan
					// finished or threw.
					requestStop();
				}
			}
		}

		@Override
		protected void onStop() {
			progressGuard.release();
		}

		@Override
		public void requestStop() {
			// Stopping also cancels the checker returned by getIntegrityChecker, so a long integrity
			// scan ends early instead of running to completion.
			super.requestStop();
			final ReceiptsIntegrityChecker c = TAppAndroPos.getApp()
					.getIntegrityChecker();
			if (c != null)
				c.cancel();
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku Import bazy z aplikacji
	 */
	public void onBtnScserverImportAgain(final View btn) {
		if (canRunAction()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The question runs on this worker thread; YES writes the import-again marker
					// and shows an information message on the UI thread.
					AlertService.DialogResult result = AppContext.getAlerts().askQuestion(
							ActivityMenuMaintenance.this,
							R.string.acty_menu_btnScserverImportAgain,
							R.string.acty_menu_scserverImportAgainQuestion,
							false
					);
					if (result == AlertService.DialogResult.YES) {
						try {
							TAppAndroPos
									.getApp()
									.getDatabase()
									.writeTriple("SQLite", "DatabaseType", "DataExchangeImportAgain");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppContext.getAlerts().showMessage(
											ActivityMenuMaintenance.this,
											R.string.alertUi_info,
											R.string.acty_menu_importAgainInfo);

								}
							});

						} catch (final Exception e) {
							AppContext
									.getAlerts()
									.showException(ActivityMenuMaintenance.this,
											getString(R.string.app_err_DatabaseError),
											getString(R.string.acty_menu_scserverImportAgainError),
											e
									);
							onResult();
						}
					}
					// The gate reopens after the question whether the user answered YES or NO.
					onResult();
				}
			}).start();
		}
	}
	// ---------------------------------------------------------------------------------------------

	public void onBtnScserverImportAgainMenu(final View btn) {
		// The two rows map by position to ImportAgainListener: 0 database import again, 1 image
		// import again.
		final TextItem[] items = {
				new TextItem(R.string.acty_menu_importagain_opt1Title,
						R.string.acty_menu_import_again_opt1Desc),
				new TextItem(R.string.acty_menu_importagain_opt2Title,
						R.string.acty_menu_import_again_opt2Desc)};

		final int rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(),
				R.attr.alt_rowlayout_dialogsel_stringlist2);

		new SelectionDialogFragment(
				getString(R.string.acty_menu_titleDbClear), false,
				new TextPairAdapter(this, rowLayoutId, items),
				new ImportAgainListener(btn), true, this)
				.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnScserverStatus(final View btn) {
		// Opens the console view with the click gate only, no permission check.
		if (canRunAction()) {
			startActivity(new Intent(this, ActivityConsoleView.class));
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnSyncNow(final View btn) {
		final ActivityObserverHub hub = TAppAndroPos.getApp()
				.getDataExchange();
		// While a sync is running, a toast says one is pending and no stamp is recorded.
		if (!hub.isRunning()) {
			// blokada wielokrotnego kliknięcia w ciągu 8 sekund
			if (SystemClock.elapsedRealtime() - lastSyncClick < 8000) {
				AppContext.getAlerts().showToast(this, R.string.activity_sale_syncdata_multiclick_lock);
			}
			else {
				final DelayedProgressDialog progress = new DelayedProgressDialog(this);
				progress.setTitle(R.string.acty_menu_titleDbClear);
				progress.setIndeterminate(false);
				progress.setCancelable(false);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.showDelayed(this);

				final ProgressDialogReporter reporter = new ProgressDialogReporter(
						progress, this);
				// The sync reports through the delayed spinner and starts immediately.
				hub.setReporter(reporter, true);
				hub.start();
			}
			lastSyncClick = SystemClock.elapsedRealtime();
		} else {
			AppContext.getAlerts().showToast(this,
					R.string.acty_menu_tabQualaTra_syncPendingToast);
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnSyncReceipts(final View btn) {
		if (canRunAction()) {
			final Intent intent = new Intent(this, ActivityConsoleView.class);
			// The console view is opened with its receipt-times section shown.
			intent.putExtra("ShowReceiptTimesSection", true);
			startActivity(intent);
		}
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnECopyPrints(final View btn) {
		startActivity(new Intent(this, ActivityReportECopyPrints.class));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Gastro: lista stołów.
	 *
	 * @param btn
	 */
	public void onBtnGastroTransitions(final View btn) {
		startActivity(new Intent(this, ActivityListGastroTransitions.class));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Gastro: odpalenie.
	 *
	 * @param btn
	 */
	public void onBtnGastroTurnOn(final View btn) {

		// On success the SerialShadow key gets the compact date, a colon and the app version, and
		// the activity restarts.
		final ResultCallback callback = new ResultCallback() {

			@Override
			public void onSuccess(final Object Class) {
				try {
					final CalendarDate d = DateUtils.now();
					final Version v = AppContext.getInstance().getVersion();
					TAppAndroPos
							.getApp()
							.getDatabase()
							.writeTriple("SerialShadow", " mPOSGastro",
									d.formatCompact() + ':' + v.format());
					restartActivity();
				} catch (final Exception e) {
					AppContext
							.getAlerts()
							.showFailure(ActivityMenuMaintenance.this,
									R.string.acty_menu_gastroturnon_err,
									e
							);
				}
			}

			@Override
			public void onFailure(final Object type) {
				;
			}
		};
		// The license import needs a network; without one only an error is shown.
		if (AndroidUtils.hasNetwork()) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle(R.string.app_progress_defaultMessage);
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
			final ProgressDialogReporter reporter = new ProgressDialogReporter(
					progress, this);
			// The import runs on a worker thread with a non-cancelable spinner and calls the
			// callback above when done.
			new Thread(new LicenseImportTask(this, reporter, callback))
					.start();
		} else
			AppContext.getAlerts().showError(this,
					R.string.acty_menu_gastroturnon_noNetwork);

	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * "Listy / Lista wiadomości SMS".
	 */
	public void onBtnListSms(final View view) {
		startActivity(new Intent(this, ActivityReportSms.class));
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnProtectedMemory(final View view) {
		startActivity(new Intent(this,
				ActivityOperationsProtectedMemory.class));
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Zdarzenie dla przycisku Raporty / Lista paragonów
	 */
	public void onBtnListReceipts(final View btn) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// The receipt list is guarded by ReceiptsBrowse.
				if (authorized)
					startActivity(new Intent(ActivityMenuMaintenance.this,
							ActivityReceiptList.class));
				else
					TAppAndroPos
							.getApp()
							.getAuthHandler()
							.showAccessDenied(Permission.ReceiptsBrowse,
									ActivityMenuMaintenance.this, null, null);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.ReceiptsBrowse, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListInvoice(final View btn) {

		final AuthCallback callback = new AuthCallback() {

			@Override
			public void onResult(final boolean authorized) {
				// The invoice list is guarded by InvoicesBrowse.
				if (authorized) {
					final Intent i = new Intent(ActivityMenuMaintenance.this,
							ActivityInvoiceList.class);
					i.putExtra("SelectAction", 1);
					startActivity(new Intent(ActivityMenuMaintenance.this,
							ActivityInvoiceList.class));
				} else
					TAppAndroPos
							.getApp()
							.getAuthHandler()
							.showAccessDenied(Permission.InvoicesBrowse,
									ActivityMenuMaintenance.this, null, null);
			}
		};
		TAppAndroPos.getApp().getAuthHandler()
				.checkPermission(Permission.InvoicesBrowse, this, callback);
	}

	// ---------------------------------------------------------------------------------------------

	public void onBtnListImages(final View btn) {
		startActivity(new Intent(this, ActivityListImages.class));
	}

	// ---------------------------------------------------------------------------------------------

	public static class ShopInfoFragment
			extends Fragment {

		@Override
		public View onCreateView(final LayoutInflater inflater,
								 final ViewGroup container, final Bundle savedInstanceState) {

			// The layout is read from a theme attribute through the container's context.
			TypedValue val = new TypedValue();
			container.getContext().getTheme()
					.resolveAttribute(R.attr.alt_menumaintenance_shopinfo, val, true);
			final View v = inflater.inflate(
					val.resourceId,
					container, false);
			new FullscreenTouchListener(v);

			// ukrycie logo sklepu na urządzeniach Sunmi i K2Pay
			if (AppContext.getInstance().getDeviceDetector().getDeviceType()
					.isOneOf(DeviceType.Sunmi, DeviceType.SunmiPortrait, DeviceType.K2Pay)) {
				View logo = v.findViewById(R.id.shop_logo);
				if (logo != null)
					logo.setVisibility(View.GONE);
			}
			return v;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public static class ReportsFragment
			extends Fragment {
		@Override
		public View onCreateView(final LayoutInflater inflater,
								 final ViewGroup container, final Bundle savedInstanceState) {

			final DeviceTypeDetector det = AppContext
					.getInstance().getDeviceDetector();
			TypedValue val = new TypedValue();
			container.getContext()
					.getTheme()
					.resolveAttribute(
							R.attr.alt_menumaintenance_reports, val, true);

			View v = inflater.inflate(
					val.resourceId,
					container, false);
			// Devices outside the Next family and outside NexGo, K2Pay, SunmiPortrait and
			// AldelinSDF64 get the touch listener and no SMS report button or layout.
			if (!det.isNextFamily()
					&& !det.getDeviceType()
					.isOneOf(DeviceType.NexGo, DeviceType.K2Pay, DeviceType.SunmiPortrait, DeviceType.AldelinSDF64)) {
				new FullscreenTouchListener(v);
				Button btnsms = (Button) v
						.findViewById(R.id.reports_smsBtn);
				btnsms.setVisibility(View.GONE);

				LinearLayout sms_layout = (LinearLayout) v.findViewById(R.id.ll_smsReportLayout);
				if (sms_layout != null)
					sms_layout.setVisibility(View.GONE);
				return v;
			}

			// SunmiPortrait, K2Pay and Pax keep every report button.
			if (det.getDeviceType()
					.isOneOf(DeviceType.SunmiPortrait, DeviceType.K2Pay, DeviceType.Pax))
				return v;

			final int hiddenId;
			// The remaining devices hide one button: K17_Next hides protected memory, the others
			// hide both e-copy buttons.
			if (det.getDeviceType() != DeviceType.K17_Next) {
				Button btnreporte = (Button) v
						.findViewById(R.id.reports_reportecopyBtn);
				btnreporte.setVisibility(View.GONE);
				hiddenId = R.id.reports_ecopyBtn;
			} else {
				hiddenId = R.id.reports_protectedMemoryBtn;
			}
			Button btn = (Button) v.findViewById(hiddenId);
			btn.setVisibility(View.GONE);
			return v;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public static class ServiceFragment
			extends Fragment {
		@Override
		public View onCreateView(final LayoutInflater inflater,
								 final ViewGroup container, final Bundle savedInstanceState) {

			// Without an operator, when login is required, the same layout is used but the
			// archive, restore, demo, import, preview, auto-receipt and repair buttons are
			// disabled.
			final boolean testMode = TAppAndroPos.getApp()
					.isTestMode();
			TypedValue val = new TypedValue();
			container.getContext()
					.getTheme()
					.resolveAttribute(
							R.attr.alt_menumaintenance_service, val, true);

			final View v;
			if (TAppAndroPos.getApp().getOperator() != null
					|| !TAppAndroPos.getApp().isLoginRequired())
				v = inflater.inflate(
						val.resourceId,
						container, false);
			else {
				v = inflater.inflate(
						val.resourceId,
						container, false);

				final int[] d = {
						R.id.btnDbArchiveCloud,
						R.id.btnDbRestoreCloud,
						R.id.btnDbArchiveSD,
						R.id.btnDbRestoreSD,
						R.id.btnDbCreateDemo,
						R.id.btnScserverImportAgain,
						R.id.btnPreviewLogs,
						R.id.btnPreviewPdfs,
						R.id.btnAutoReceipts,
						R.id.btnRepairing};

				for (int i = 0; i < d.length; i++) {
					Button b = (Button) v
							.findViewById(d[i]);
					if (b != null)
						b.setEnabled(false);
				}
			}

			new FullscreenTouchListener(v);

			final View btnAutoReceipts = v
					.findViewById(R.id.btnAutoReceipts);
			// The auto-receipt button is visible when auto receipts are enabled or in test mode;
			// INVISIBLE keeps its space in the layout.
			final boolean b = TAppAndroPos.getApp().isAutoReceiptsEnabled();
			if (b || testMode) {
				btnAutoReceipts.setVisibility(View.VISIBLE);
			} else {
				btnAutoReceipts.setVisibility(View.INVISIBLE);
			}

			// Repairing dostępne w trybie testowym
			final View btnRep = v
					.findViewById(R.id.btnRepairing);
			// The repair button is visible only in test mode.
			if (testMode) {
				btnRep.setVisibility(View.VISIBLE);
			} else {
				btnRep.setVisibility(View.INVISIBLE);
			}

			// When both test buttons are invisible, the whole test-mode block is removed from the
			// layout.
			View testModeLayout = v.findViewById(R.id.lay_testMode);
			if (testModeLayout != null)
				if (btnRep.getVisibility() == View.INVISIBLE && btnAutoReceipts.getVisibility() == View.INVISIBLE)
					testModeLayout.setVisibility(View.GONE);

			// The RalteDex shop and update buttons follow the component's enabled state and are
			// removed except on Next and Sunmi families.
			final boolean enabled = TAppAndroPos.getApp().getRalteDex()
					.isEnabled();
			final View[] vv = {
					v.findViewById(R.id.btnRalteDexShop),
					v.findViewById(R.id.btnRalteDexUpdateParams)};
			for (final View btn : vv)
				if (btn != null) {
					btn.setEnabled(enabled);
					if (!AppContext.getInstance().getDeviceDetector().isNextFamily()
							&& !AppContext.getInstance().getDeviceDetector().isSunmiFamily())
						btn.setVisibility(View.GONE);
				}

			return v;
		}

	}

	// ---------------------------------------------------------------------------------------------

	public static class ListsFragment
			extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater,
								 ViewGroup container, Bundle savedInstanceState) {

			TypedValue val = new TypedValue();
			container.getContext()
					.getTheme()
					.resolveAttribute(
							R.attr.alt_menumaintenance_lists, val, true);

			View v = inflater.inflate(
					val.resourceId,
					container, false);
			new FullscreenTouchListener(v);

			// The app's lists are prepared each time this page's view is created.
			TAppAndroPos.getApp().prepareLists();
			return v;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class MenuPagerAdapter
			extends androidx.fragment.app.FragmentPagerAdapter {

		private Fragment shopFragment = null;
		private Fragment serviceFragment = null;
		private Fragment reportsFragment = null;
		private Fragment menuShopInfoFragment = null;
		private Fragment qualaTraFragment = null;

		// -----------------------------------------------------------------------------------------

		public MenuPagerAdapter(final FragmentManager fm) {
			// All pages are created once, together with the adapter.
			super(fm);
			shopFragment = new ListsFragment();
			serviceFragment = new ServiceFragment();
			reportsFragment = new ReportsFragment();
			menuShopInfoFragment = new ShopInfoFragment();

			// The QualaTra page is chosen once, when the adapter is built, from the LoggedIn
			// flag.
			qualaTraFragment = AppContext.getInstance()
					.getPrefs("QualaTra").getBoolean("LoggedIn", false) ?
					new QualaTraFragment() :
					new FragmentQualaTraLogin()
			;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public int getCount() {
			// SunmiPortrait and K2Pay always report 5 pages; other devices report the tab count,
			// which is 1 without an operator when login is required, 4 on Next devices and 5
			// otherwise.
			int result = 5;
			if (!TAppAndroPos.getApp().getDeviceDetector().getDeviceType()
					.isOneOf(DeviceType.SunmiPortrait, DeviceType.K2Pay))
				result = tabHost.getTabWidget().getTabCount();
			return result;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public int getItemPosition(final Object object) {
			// -2 is PagerAdapter.POSITION_NONE, so on a data change the pager treats every page as
			// gone and asks for it again.
			return -2;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public Fragment getItem(final int pos) {
			Fragment result = null;
			// Positions follow the tab order from setupTabs; any other position returns null.
			switch (pos) {
				case 0:
					result = qualaTraFragment;
					break;
				case 1:
					result = serviceFragment;
					break;
				case 2:
					result = shopFragment;
					break;
				case 3:
					result = reportsFragment;
					break;
				case 4:
					result = menuShopInfoFragment;
					break;
				default:
					break;
			}
			return result;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class EmptyTabContentFactory
			implements TabHost.TabContentFactory {

		private final Context context;

		// --------------------------------

		private EmptyTabContentFactory(final Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(final String tag) {
			// An empty zero-size view, so the tab host takes no space for content.
			final View result = new View(context);
			result.setMinimumWidth(0);
			result.setMinimumHeight(0);
			return result;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class DbClearSelectionListener
			implements SelectionListener {

		@Override
		public void onCancelled(final String Class) {
			;
		}

		@Override
		public boolean onItemChosen(final String Class,
									final AdapterView<?> adapterView, final View v, final int n, final long id) {

			boolean result = true;

			// Row 1 clears all lists, row 2 clears with clearAll false, row 3 runs the factory
			// reset.
			switch (n) {
				case 0:
					clearDocuments(ActivityMenuMaintenance.this);
					break;
				case 1:
					clearDbLists(ActivityMenuMaintenance.this, true);
					break;
				case 2:
					clearDbLists(ActivityMenuMaintenance.this, false);
					break;
				case 3:
					factoryReset(ActivityMenuMaintenance.this);
					break;
				default:
					break;
			}
			return result;
		}

	}

	// ---------------------------------------------------------------------------------------------

	private class RepairSelectionListener
			implements SelectionListener {

		@Override
		public void onCancelled(final String Class) {
			;
		}

		@Override
		public boolean onItemChosen(final String Class,
									final AdapterView<?> adapterView, final View v, final int n, final long id) {

			boolean result = true;

			// Row 2 starts the preference backup and row 3 the restore from the database.
			switch (n) {
				case 0:
					checkReceiptDbConsistency();
					break;
				case 1:
					showStatusDialog();
					break;
				case 2:
					startPreferencesRestoreDialog();
					break;
				case 3:
					startPreferencesRestore();
					break;
				case 4:
					showDrsReport();
					break;
				default:
					break;
			}
			return result;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class RepairMenuListener implements SelectionListener {
		@Override
		public boolean onItemChosen(String Class, AdapterView<?> adapterView, View v, int n, long id) {
			boolean result = true;

			// Row 3 installs RAD3, row 4 clears tokens on a thread and row 5 edits the identifier.
			switch (n) {
				case 0:
					resetFiscalFlags();
					break;
				case 1:
					showSystemInfoDialog();
					break;
				case 2:
					resetGastroMode();
					break;
				case 3:
					installRad(3);
					break;
				case 4:
					runRepairOpt06Thread();
					break;
				case 5:
					setMcuid();
					break;
				default:
					break;
			}

			return result;
		}

		@Override
		public void onCancelled(String tag) {

		}
	}

	// ---------------------------------------------------------------------------------------------

	private class AutoReceiptsPlaceholder {
	}

	// ---------------------------------------------------------------------------------------------

	private class FileOpenCallback
			extends FileSelectionListener {

		@Override
		protected boolean onDirectorySelected(final File item) {
			// Directories are not handled in the log and PDF browser.
			return false;
		}

		@Override
		protected void onFileSelected(final File item) {

			Activity a = null;
			Intent i = null;
			Uri target = null;

			// The extension is the last four characters of the path, so "report.pdf" gives ".pdf".
			String fileExt = item.toString().substring(
					item.toString().length() - 4,
					item.toString().length());

			if (fileExt.equals(".pdf")) {
				// The content URI points at the file under the app's pdf folder.
				String urlString = "content://pl.com.galnolix.android.andropos/files/pdf/" + item.getName();
				target = Uri.parse(urlString);

				PackageManager pm = getApplicationContext().getPackageManager();
				Intent testIntent = new Intent(Intent.ACTION_VIEW);
				testIntent.setDataAndType(target, "application/pdf").setAction(Intent.ACTION_VIEW);
				// Looks for installed viewers that accept a PDF at that URI.
				List<ResolveInfo> list = pm.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

				// With at least one viewer the user picks one from a chooser.
				if (list.size() > 0) {
					a = ActivityMenuMaintenance.this;
					i = Intent.createChooser(testIntent, getString(R.string.activity_base_intentdialogtitle));
				}
				else if (list.size() == 0 && TAppAndroPos.getApp().isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
					String intDstr = "/pdf/" + item.getName();
					target = Uri.parse(intDstr);

					i = new Intent(ActivityMenuMaintenance.this, ActivityPdfPreview.class);
					i.putExtra("PDF", target);
					a = ActivityMenuMaintenance.this;
				}
				else {
					AppContext.getAlerts().showMessage(
							ActivityMenuMaintenance.this,
							R.string.alertUi_info,
							R.string.previewPdf_noapps_info);

					return;
				}


			} else {
				// Other files open in the text viewer with their canonical path, falling back to
				// the plain path when canonicalisation fails.
				i = new Intent(ActivityMenuMaintenance.this, ActivityFileView.class);
				String path;
				try {
					path = item.getCanonicalPath();
				} catch (IOException e) {
					path = item.getPath();
				}
				i.putExtra("file", path);

				// Files whose name contains "sensdata" are not opened; a warning is shown instead.
				if (item.getName().contains("sensdata")) {
					AppContext.getAlerts().showWarning(
							ActivityMenuMaintenance.this,
							R.string.acty_fileView_fileNotAvailable);

					return;
				}
				a = ActivityMenuMaintenance.this;
			}

			a.startActivity(i);

		}
	}

	// ---------------------------------------------------------------------------------------------

	private class ImportAgainListener implements SelectionListener {

		/**
		 * The button that opened the menu, passed on to onBtnScserverImportAgain for row 0.
		 */
		private View view;

		ImportAgainListener(final View v) {
			view = v;
		}

		@Override
		public void onCancelled(final String Class) {
			;
		}

		@Override
		public boolean onItemChosen(final String Class,
									final AdapterView<?> adapterView, final View v, final int n, final long id) {

			boolean result = true;

			// Row 0 writes the import-again marker after a question; row 1 resets the image-import
			// time.
			switch (n) {
				case 0:
					onBtnScserverImportAgain(view);
					break;
				case 1:
					importImages();
					break;
				default:
					break;
			}
			return result;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class FolderOpenCallback
			extends FileSelectionListener {

		private boolean hasAppInfo(final File folder) {
			// True when the folder directly contains a file named appinfo.xml.
			final String[] sub = folder.list(new FilenameFilter() {
				@Override
				public boolean accept(final File dir, final String filename) {
					return filename.equals("appinfo.xml");
				}
			});
			return (sub.length > 0) ? true : false;
		}

		@Override
		protected boolean onDirectorySelected(final File item) {

			boolean result = false;

			// A folder is taken as a backup when it is readable and its name starts with "bkp_" or
			// it holds appinfo.xml; the restore then starts and true is returned.
			if (item.canRead()
					&& (item.getName().startsWith("bkp_") || hasAppInfo(item))) {
				final boolean testMode = TAppAndroPos.getApp()
						.isTestMode();
				TAppAndroPos
						.getApp()
						.getArchiver()
						.restoreFromFile(item, ActivityMenuMaintenance.this, testMode,
								new ReceiptCallback(), false);
				result = true;
			}

			return result;
		}

		// --------------------------------

		@Override
		protected void onFileSelected(final File item) {
			// nop
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class RestoreSelectionListener
			implements SelectionListener {

		/**
		 * The same storage list shown in the dialog, so the chosen position indexes straight into
		 * it.
		 */
		private final List<StorageEntry> files;
		private final boolean archiveMode;

		// --------------------------------

		private RestoreSelectionListener(final List<StorageEntry> files,
										 final boolean archiveMode) {
			this.files = files;
			this.archiveMode = archiveMode;
		}

		// --------------------------------

		@Override
		public void onCancelled(final String Class) {
			;
		}

		// --------------------------------

		@Override
		public boolean onItemChosen(final String Class,
									final AdapterView<?> adapterView, final View v, final int n, final long id) {

			// Archive mode cleans up the dump and builds the system report before backing up to
			// the root of the chosen storage.
			if (archiveMode) {
				try {
					cleanupDumpOom();
					TAppAndroPos.getApp().buildSystemReport();
					final File folder = new File(files.get(n).path);
					final ArchiveCallback callback = new ArchiveCallback();
					TAppAndroPos
							.getApp()
							.getArchiver()
							.backupToFile(folder, ActivityMenuMaintenance.this,
									callback, callback);
				} catch (final Exception e) {
					AppContext
							.getAlerts()
							.showFailure(ActivityMenuMaintenance.this,
									R.string.acty_menu_errAppInfoFile,
									e);
				}
			} else {
				// Restore mode browses the "Backup" folder on the chosen storage, with an empty
				// extension filter, and FolderOpenCallback restores the folder the user picks.
				final File file = new File(files.get(n).path, "Backup");
				final FileListAdapter adapter = new FileListAdapter(
						ActivityMenuMaintenance.this,
						file,
						new ImageFileFilter(new String[0]));
				final KbdDialogFragment selDlg = new SelectionDialogFragment(
						getResources().getString(
								R.string.acty_menu_open_folder), false, adapter,
						new FolderOpenCallback(), true,
						ActivityMenuMaintenance.this);
				if (AppContext.getInstance().getDeviceDetector().isNextFamily())
					adapter.setOwnerFragment(selDlg);
				selDlg.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTFILE");
			}

			return true;
		}

	}
}
