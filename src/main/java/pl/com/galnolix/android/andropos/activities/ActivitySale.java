package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.lists.ListSelector;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportSms;
import pl.com.galnolix.android.andropos.commonui.EchoCallback;
import pl.com.galnolix.android.andropos.commonui.PaymentListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptBase;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.application.DialogHelper;
import pl.com.galnolix.android.authorization.AuthorizationManager;
import pl.com.galnolix.android.authorization.ConfirmationCallback;
import pl.com.galnolix.android.authorization.ConfirmationType;
import pl.com.galnolix.android.commonui.PendingResult;
import pl.com.galnolix.android.data.AuditLog;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.ItemFinder;
import pl.com.galnolix.android.data.docs.DocumentType;
import pl.com.galnolix.android.data.model.Document;
import pl.com.galnolix.android.progress.CompletionCallback;
import pl.com.galnolix.devices.DeviceObserver;
import pl.com.galnolix.devices.ResultSupplier;
import pl.com.galnolix.events.EventHandler;
import pl.com.galnolix.rad.AdminInfo;
import pl.com.galnolix.rad.RadClient;
import pl.com.galnolix.types.money.Amount;
import pl.com.galnolix.types.money.AmountFactory;
import pl.com.galnolix.ui.ProgressDialog;
import pl.com.galnolix.utils.misc.NumberUtils;

public class ActivitySale extends ActivityBase implements DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SaleValidator.Listener, ListSelector.Listener, DetailsFragment.Listener, InputDialog.Listener, EchoCallback, PaymentListener, EventHandler, AdminInfo, DeviceObserver
{
	public static final Amount
		MAX_AMOUNT = AmountFactory.of(99999);

	/**
	 * Keeps the inflated view across onCreateView calls, so the same button layout is reused when
	 * the pager recreates the fragment.
	 */
	public static class ButtonsFragment extends Fragment
	{
		private View v = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Inflated only once; later calls return the same view.
			if (v == null) v = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);

			// if this inflated button jacket is already attached to a different parent, detach it
			if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
				final ViewGroup vp = (ViewGroup)v.getParent();
				vp.removeView(v);
			}

			return v;
		}
	}

	private class StatusPoller implements Runnable
	{
		/**
		 * Starts false, so a device that is connected on the first check still sends one update to
		 * the display.
		 */
		private boolean lastState = false;

		/**
		 * Volatile because another thread sets it while run() loops on its own thread.
		 */
		private volatile boolean stopRequested = false;

		@Override
		public void run()
		{
			long starttime;
			do {
				// -------------- start czekaj 2 sekundy ------------------
				starttime = System.currentTimeMillis();
				// Waits up to 2000 ms for isReady(), checking every 100 ms, so a slow start still
				// gets one state read; after the timeout isConnected() is read anyway.
				while (
					!isReady()
					&& (System.currentTimeMillis() - starttime < 2000)) NumberUtils.sleep(100);
				// -------------- end czekaj 2 sekundy ---------------------
				boolean newState = isConnected();
				// Only a change in connection state goes to the UI thread, so the display is not
				// touched every cycle.
				if (newState != lastState) {
					// Flipping lastState equals assigning newState here, because the branch runs
					// only when they differ.
					lastState = !lastState;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							display.setConnected(lastState);
						}
					});
				}
				// Sleeps about 30 seconds between checks (300 x 100 ms), in short steps so a stop
				// request ends the loop within about 100 ms instead of waiting out the full pause.
				for (int ix = 0; ix < 300; ix++) {
					NumberUtils.sleep(100);
					if (stopRequested) break;
				}
			} while (!stopRequested);
		}
	}

	private class ReceiptLoader implements Runnable
	{
		private final int
			receiptId,
			itemId;

		private final CompletionCallback callback;

		private final DocumentType
			receiptType;

		public ReceiptLoader(final int receiptId, final int itemId, final CompletionCallback callback, final DocumentType receiptType)
		{
			this.receiptId = receiptId;
			this.itemId = itemId;
			this.callback = callback;
			this.receiptType = receiptType;
		}

		@Override
		public void run()
		{
			try {
				Document document = TAppAndroPos.getInstance().getDocumentStore().loadDocument(receiptId, itemId);
				openInvoice(document, receiptType, null);
			} catch (DataAccessException e) {
				AppRegistry.getLogger().log(Level.SEVERE, e.getMessage(), e);
			} finally {
				// Runs in finally so the progress callback is closed even when loading fails and
				// only a log entry is written.
				callback.close();
			}
		}
	}

	private class ReceiptPrintTask implements Runnable
	{
		private final Activity activity;
		private final ProgressDialog progress;
		private final Receipt receipt;

		private ReceiptPrintTask(Activity activity, ProgressDialog progress, Receipt m_receipt)
		{
			this.activity = activity;
			this.progress = progress;
			this.receipt = m_receipt;
		}

		@Override
		public void run()
		{
			// Both paths call resetCounter(), so the key-press guard opens again whether printing
			// succeeds or throws.
			try {
				completeReceipt(activity, receipt, progress, true);
				resetCounter();
			} catch (Throwable e) {
				resetCounter();
				try {
					// On failure the receipt is set back to a plain receipt type; an error from
					// that is ignored so handleError still runs.
					receipt.setDocumentType(DocumentType.dtReceipt);
				} catch (Exception e2) {}
				handleError(e);
				progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
				progress.close();
			}
		}
	}

	// Reads one device in the background and keeps the outcome for polling
	class BackgroundTask implements Runnable
	{
		private volatile boolean isFinished = false;
		private volatile boolean isSucceeded = false;
		private volatile Exception exception = null;
		private volatile Amount result = null;

		private volatile ResultSupplier task; // to wykonuje działanie w tle

		BackgroundTask(ResultSupplier task)
		{
			this.task = task;
		}

		public synchronized boolean isFinished()
		{
			return isFinished;
		}

		public synchronized boolean isSucceeded()
		{
			return isSucceeded;
		}

		public synchronized Exception getException()
		{
			return exception;
		}

		public synchronized Amount getResult()
		{
			return result;
		}

		@Override
		public void run()
		{
			try {
				result = task.read();
				isSucceeded = true;
			} catch (Exception e) {
				exception = e;
				isSucceeded = false;
			}
			// Set after either branch, so polling also ends for a device that threw.
			isFinished = true;
		}
	}

	private enum KeyboardType
	{
		ds_VirtualKeyboard,
		ds_K17Keyboard,
		ds_ExternalKeyboard
	}

	public enum PanelType
	{
		tp_Keyboard,
		tp_Items,
		tp_ItemsFavourites,
		tp_SysButtons;
	}

	private ItemFinder docSession;
	private AuditLog
		auditLog;

	private ListView itemList = null;
	private View buttonPanel = null;
	private Receipt receipt;
	private String
		input = "",
		inputBuffer;
	private SaleDisplay display = null;
	private ReceiptAdapter itemAdapter;
	private View leftPanel = null, bottomPanel = null;
	private View[] bottomPanels = null;
	private ImageView[] pdImages = null;
	private ViewPager pager = null;
	private SalePagerAdapter pagerAdapter = null;
	private ViewPager bottomPager = null;
	private ButtonsPagerAdapter bottomAdapter = null;
	private SaleValidator actionPanel;
	private TAppAndroPos.Theme colorTheme = TAppAndroPos.Theme.Dark;
	private TAppAndroPos.LayoutSize layoutSize = TAppAndroPos.LayoutSize.Long;
	private boolean
		isDirty = false,
		autoConfirm = true;
	private volatile int counter = 0;
	private long lastActionTime;
	private BroadcastReceiver broadcastReceiver = null;
	private int currentPage = 0;
	private DetailsFragment buttonsPager;

	private PendingResult activityResult = null;

	/**
	 * Volatile because it is set and cleared on the weighing thread and may be read from other
	 * threads.
	 */
	private volatile boolean scaleBusy = false;
	private long lastActionTime2 = 0;

	private StatusPoller statusPoller = null;

	/**
	 * Volatile so a change made on one thread is seen by others.
	 */
	private volatile boolean acceptingReceipt = false;
	private boolean cancelingReceipt = false;
	private boolean firstResume = true;

	private void openInvoiceList()
	{
		// isSingleKeyPress() guards against repeated taps; every path that does not open the list
		// calls resetCounter() so later presses are accepted again.
		if (isSingleKeyPress()) {
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
					// confirmCancelReceipt may block for user input, so it runs off the UI thread;
					// the Intent is then started back on the UI thread.
					if (confirmCancelReceipt(az)) {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Intent intent = new Intent(ActivitySale.this, ActivityInvoiceList.class);
								intent.putExtra("SelectAction", 2);
								// The filter holds only the invoice document type; ActiveFilter
								// and the request code 5016 tell the list how to filter and the
								// result handler what came back.
								intent.putExtra("DocFilter", new int[] {DocumentType.dtInvoice.getId()}); // tylko faktury!
								intent.putExtra("ActiveFilter", new int[] {1});
								startActivityForResult(intent, 5016);
							}
						});
					} else {
						resetCounter();
					}
				}
			}).start();
		}
	}

	private void openReceiptList()
	{
		if (isSingleKeyPress()) {
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
					if (confirmCancelReceipt(az)) {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Intent intent = new Intent(ActivitySale.this, ActivityReceiptList.class);
								intent.putExtra("SelectAction", 2);
								intent.putExtra("SelectSubAction", 2);
								// SelectSubAction 2 picks the plain receipt browsing mode;
								// chooseInvoiceForReceipt uses 1 with the same request code 5011.
								intent.putExtra("DocFilter", new int[] {DocumentType.dtReceipt.getId()}); // tylko paragony!
								intent.putExtra("ActiveFilter", new int[] {1});
								startActivityForResult(intent, 5011);
							}
						});
					} else {
						resetCounter();
					}
				}
			}).start();
		}
	}

	private void chooseInvoiceForReceipt()
	{
		// Asks for authorization first; a rejection is recorded and resetCounter() runs so the
		// button stays usable.
		if (isSingleKeyPress()) {
			// pytanie do usera
			ConfirmationCallback confirmationCallback = new ConfirmationCallback()
			{
				@Override
				public void onResult(boolean flag)
				{
					if (flag) {
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
								if (confirmCancelReceipt(az)) {
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											Intent intent = new Intent(ActivitySale.this, ActivityReceiptList.class);
											intent.putExtra("SelectAction", 2);
											intent.putExtra("SelectSubAction", 1);
											intent.putExtra("DocFilter", new int[] {DocumentType.dtReceipt.getId()}); // tylko paragony!
											intent.putExtra("ActiveFilter", new int[] {1});
											startActivityForResult(intent, 5011);
										}
									});
								} else {
									resetCounter();
								}
							}
						}).start();
					} else {
						AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
						az.recordRejection(ConfirmationType.InvoiceForReceipt, ActivitySale.this, null, null);
						resetCounter();
					}
				}
			};
			final AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
			az.requestConfirmation(ConfirmationType.InvoiceForReceipt, this, confirmationCallback);
		}
	}

	private void openCustomerList()
	{
		if (isSingleKeyPress()) {
			Intent intent = new Intent(this, ActivityListCustomers.class);
			intent.putExtra("SelectAction", 1);
			startActivityForResult(intent, 5009);
		}
	}

	private void toggleMode()
	{
		// Flips the mode and then redraws both the buttons and the receipt so they show the new
		// state.
		isDirty = !isDirty;
		refreshButtons(autoConfirm);
		refreshReceipt(receipt);
	}

	private void openRad()
	{
		RadClient rad = TAppAndroPos.getInstance().getRadClient();

		if(TAppAndroPos.getInstance().getRadState() != AdminInfo.RadState.rs_Active)
			AppRegistry.getDialogs().showWarning(this, R.string.rad_notInitialized);
		else {
			if (rad.isInTransaction()) {
				AppRegistry.getDialogs().showInfo(this, R.string.rad_inTransaction);
			} else {
				Intent intent = new Intent(this, ActivityRad.class);
				startActivity(intent);
			}
		}
	}

	private void unassignClient()
	{
		if (isSingleKeyPress()) {
			if(receipt.getCustomerId() != 0) {
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						if(TAppAndroPos.getDialogs().ask(ActivitySale.this,
								getString(R.string.activity_sale_unassignClientCaption), getString(R.string.activity_sale_unassignClientQuestion), false) == DialogHelper.DialogAnswer.YES)
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									receipt.setCustomerId(0);
									display.setCustomerName("");
								}
							});
						resetCounter();
					}
				}).start();
			} else {
				AppRegistry.getDialogs().showInfo(this, R.string.activity_sale_noClientsInfo);
				resetCounter();
			}
		}
	}

	private void showOptionsDialog()
	{
		if (isSingleKeyPress()) {
			try {
				OptionsDialog dlg = new OptionsDialog();
				dlg.init(ActivitySale.this, receipt);
				dlg.show(getSupportFragmentManager(), "");
			} catch (Exception e) {
				resetCounter();
				AppRegistry.getDialogs().showError(
					this,
					getString(R.string.alertUi_error),
					e.getMessage(),
					e);
			}
		}
	}

	private void togglePackageReturn()
	{
		// Switches both the current and the default entry mode, so package-return mode stays on
		// for later lines until toggled again.
		if (receipt.getEntryMode() != ReceiptBase.EntryMode.nx_PackageReturn) {
			receipt.setEntryMode(ReceiptBase.EntryMode.nx_PackageReturn);
			receipt.setDefaultEntryMode(ReceiptBase.EntryMode.nx_PackageReturn);
		} else {
			receipt.setEntryMode(ReceiptBase.EntryMode.nx_0Default);
			receipt.setDefaultEntryMode(ReceiptBase.EntryMode.nx_0Default);
		}
		refreshReceipt(receipt);
	}

	/**
	 * Sets package-return only for the current entry and keeps the default at normal; calling it
	 * again returns to normal without changing the default.
	 */
	private void resetPackageReturn()
	{
		if (receipt.getEntryMode() != ReceiptBase.EntryMode.nx_PackageReturn) {
			receipt.setEntryMode(ReceiptBase.EntryMode.nx_PackageReturn);
			receipt.setDefaultEntryMode(ReceiptBase.EntryMode.nx_0Default);
		} else {
			receipt.setEntryMode(ReceiptBase.EntryMode.nx_0Default);
		}
		refreshReceipt(receipt);
	}

	private void logout() {
		if (isSingleKeyPress()) {
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// The dialogs block waiting for an answer, so they run on background threads
					// and only receipt changes and closeSale() run on the UI thread.
					if(AppRegistry.getDialogs().ask(ActivitySale.this,
							R.string.alertUi_question, R.string.activity_sale_wannaLogout, false) == DialogHelper.DialogAnswer.YES) {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// A receipt with items needs a second question and a ReceiptCancel
								// authorization before logout; an empty receipt closes the sale at
								// once.
								if(receipt != null && receipt.getItemCount() != 0) {
									new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											if(AppRegistry.getDialogs().ask(ActivitySale.this,
													R.string.alertUi_question, R.string.activity_sale_wannaCancelReceiptWhenReceiptActive, false) == DialogHelper.DialogAnswer.YES) {
												runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														ConfirmationCallback confirmationCallback = new ConfirmationCallback()
														{
															@Override
															public void onResult(boolean flag)
															{
																if(flag) {
																	try {
																		// If the cancel fails in the database the error is
																		// only logged and the sale is still closed.
																		receipt.cancel();
																	} catch (DataAccessException e) {
																		AppRegistry.getLogger().log(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie", e);
																	}

																	closeSale();
																} else {
																	AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
																	az.recordRejection(ConfirmationType.ReceiptCancel, ActivitySale.this, null, ActivitySale.this);
																}
															}
														};
														final AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
														az.requestConfirmation(ConfirmationType.ReceiptCancel, ActivitySale.this, confirmationCallback);
													}
												});
											}
										}
									}, "onBtnActionCancelReceipt").start();
								} else {
									closeSale();
								}
							}
						});
					}
					// Runs whatever the answer, so the key-press guard is released even when the
					// user declines.
					resetCounter();
				}
			}, "onBtnLogout").start();
		}
	}

	private void sendSmsReport()
	{
		ActivityReportSms.showSendDialog(null, getSupportFragmentManager(), this);
	}

	private void openSmsReport()
	{
		final Class clazz = ActivityReportSms.class;
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}

	private void openLogBrowser()
	{
		ConfirmationCallback callback = new ConfirmationCallback()
		{
			@Override
			public void onResult(boolean flag)
			{
				if (flag) {
					Class<ActivityConsoleView> clazz = ActivityConsoleView.class;
					final Intent intent = new Intent(ActivitySale.this, clazz);
					ActivitySale.this.startActivity(intent);
				} else {
					AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
					az.recordRejection(ConfirmationType.LogBrowse, ActivitySale.this, null, null);
				}
			}
		};
		final AuthorizationManager az = TAppAndroPos.getInstance().getAuthorizationManager();
		az.requestConfirmation(ConfirmationType.LogBrowse, this, callback);
	}

	private void weighProduct()
	{
		if (hasScale()) {
			if (isSingleKeyPress()) {
				final AppProgressDialog dialog = new AppProgressDialog(ActivitySale.this);

				dialog.setTitle(getString(R.string.activity_sale_scaleProgress));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
				dialog.setCancelListener(ActivitySale.this);

				final CompletionCallback typeOfDialog = new CompletionCallback(dialog, ActivitySale.this);

				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try {
							// zanim zaczniemy, ustawimy flagę
							scaleBusy = true;

							Amount readAmount = AmountFactory.ZERO;
							boolean success = false;
							Exception lastError = null;

							List<ResultSupplier> tasks = TAppAndroPos.getInstance().getResultSuppliers();

							// uruchom wszystkie działania w osobnych wątkach
							List<BackgroundTask> tasks2 = new ArrayList<BackgroundTask>(); // to trzyma działające wątki
							// Every active device is read at once on its own thread; the first
							// success wins and results that arrive later are ignored.
							for (ResultSupplier rs : tasks) {
								if (rs.isInactive()) continue;
								BackgroundTask bt = new BackgroundTask(rs);
								Thread t = new Thread(bt);
								t.start();
								tasks2.add(bt);
							}

							// zliczaj skończone, daj "pooleć"
							if (tasks2.size() == 0) {
								return; // nie ma co poolować, wyjdź!
							}
							// Despite the name, this is true while polling should go on; it
							// becomes false on the first success or when every task has finished
							// with an error.
							boolean noTaskRunning = true;
							while (noTaskRunning) {
								int noTasksCompleted = 0;
								for (BackgroundTask task2 : tasks2) {
									typeOfDialog.setMessage(getString(R.string.activity_sale_scaleProgressDesc));
									if (task2.isFinished()) {
										noTasksCompleted++;
										// wzięłyśmy pierwszy jaki się załapał
										if (task2.isSucceeded()) {
											readAmount = task2.getResult();
											success = true;
											noTaskRunning = false;
											break;
										} else {
											// When every device fails, the error from the last
											// failed task seen is the one shown.
											lastError = task2.getException();
										}
									}
									// Checked inside the per-task loop, so it sleeps 50 ms after
									// each task still running, and the count starts again each
									// pass.
									if (noTasksCompleted == tasks2.size()) {
										noTaskRunning = false;
									} else {
										NumberUtils.sleep(50);
									}
								}
							}

							// to jest zmienna finalna do zagniezdzonej ponizej klasy anonimowej Runnable
							final boolean found = success;
							final Exception exception = lastError;
							final Amount amount = readAmount;

							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// On failure the error is shown but amount is still ZERO and
									// is passed to setQuantity.
									if (!found) {
										handleError(exception);
									}

									try {
										receipt.setQuantity(amount);
										display.showQuantity(receipt.getQuantity());
									} catch (NumberFormatException nfe) {
										// A quantity the receipt rejects as a number clears the
										// typed input and refreshes the summary instead of
										// failing.
										input = "";
										updateSummary(receipt,input,true);

									} catch (ReceiptException error) {
										handleError(error);
									}

								}
							});

						} finally {
							typeOfDialog.close();
							scaleBusy = false;
							resetCounter();
						}
					}
				};

				final Thread t = new Thread(r, "ActivitySale.onBtnActionProductWeight");
				t.start();

			}
		} else {
			AppRegistry.getDialogs().showInfo(this, R.string.activity_sale_scaleNotConfigured);
		}
	}

	private boolean hasScale()
	{
		boolean has = false;
		List<ResultSupplier> rsl = TAppAndroPos.getInstance().getResultSuppliers();
		// True only when at least one supplier is active; a null or empty list means no scale.
		if (rsl == null || rsl.size() == 0) return false;
		for (ResultSupplier rs : rsl) {
			if (rs.isInactive()) continue;
			has = true;
		}
		return has;
	}

	private void openInternalOrder()
	{
		Intent intent = new Intent(this, ActivityDoc.class);
		intent.putExtra("iDocType", DocumentType.dtOrderInternal.getId());
		// Reopens the last internal order that is open or closed, so the document screen can
		// continue it.
		intent.putExtra("iDocId", findLastMatch(DocumentType.dtOrderInternal, Document.EntryType.et0_Open.getId(), Document.EntryType.et1_Closed.getId()));
		startActivity(intent);
	}

	private void openInternalInventory()
	{
		Intent intent = new Intent(this, ActivityDoc.class);
		intent.putExtra("iDocType", DocumentType.dtInventory.getId());
		// Same lookup as openInternalOrder, for the inventory document type.
		intent.putExtra("iDocId", findLastMatch(DocumentType.dtInventory, Document.EntryType.et0_Open.getId(), Document.EntryType.et1_Closed.getId()));
		startActivity(intent);
	}
}
