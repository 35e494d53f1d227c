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
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportSms;
import pl.com.galnolix.android.andropos.activities.TDialogReceiptPayment.PaymentListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.receipt.Receipt;
import app.receipt.ReceiptList;
import app.journal.ReceiptException;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AlertService;
import app.auth.AuthHandler;
import app.db.PosDatabase.DocumentType;
import app.scale.Scale;
import pl.com.galnolix.rad.RadService;
import pl.com.galnolix.rad.RadClient;
import fiscal.text.StringUtils;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SlidingDrawer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.util.Date;
import app.buttons.ButtonSpec;
import app.dialogs.SaleButtonsFragment;
import app.dialogs.SaleSysButtonsFragment;
import app.catalog.Customer;
import app.catalog.Currency2;
import app.db.PosDatabase.TaxIdType;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import app.buttons.ButtonsSource;
import pl.com.galnolix.android.andropos.activities.reports.CashierShiftRunnable;
import pl.com.galnolix.android.andropos.activities.reports.CashierShiftDialog;
import pl.com.galnolix.android.application.WaitDialog;
import app.util.ResultCallback;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.LinearLayout;
import app.melvilix.dialogs.MelviLixSaleDialog;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceForReceiptList;
import app.receipt.ReceiptItem;
import pl.com.galnolix.android.ui.ViewUtils;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.ui.PrefsNamespace;
import lombok.SneakyThrows;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_CardPayment;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import app.catalog.CustomerCardFormat;
import app.tlv.TransactionContext;
import pl.com.galnolix.android.andropos.activities.lists.ItemListDialog;
import pl.com.galnolix.android.andropos.activities.reports.ProductInfoDialog;
import app.util.AndroidUtils;
import app.catalog.ItemList;
import app.catalog.DiscountDefined;
import android.app.DatePickerDialog;
import android.content.res.TypedArray;
import android.widget.DatePicker;
import java.util.EnumSet;
import app.receipt.ReceiptSettings;
import app.filter.ProductFilter;
import app.filter.Filter;
import datasync.ActivityObserverHub;
import app.catalog.PaymentForm;
import app.catalog.ProductType;
import datetime.DateUtils;
import pl.com.galnolix.android.andropos.activities.reports.CouponDialog;
import app.dialogs.FiscalReportDialog;
import app.dialogs.LoyaltyNotifyDialog;
import pl.com.galnolix.android.andropos.activities.reports.EcopyReportDialog;
import pl.com.galnolix.android.andropos.activities.reports.LastPrintReportDialog;
import pl.com.galnolix.android.andropos.activities.reports.ReceiptDialog;
import app.buttons.ButtonConfig;
import pl.com.galnolix.android.andropos.sale.SaleException;
import app.catalog.Product;
import io.printer.connection.AppLogger;
import app.ui.AppContext;
import app.auth.AuthCallback;
import app.auth.Permission;
import app.receipt3.Discount;
import app.receipt3.ReceiptEditor;
import app.dialogs3.DiscountItemsProvider;
import app.dialogs3.FavoritesItemsProvider;
import app.dialogs3.InstalledAppsProvider;
import app.dialogs3.PaymentItemsProvider;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.db.DatabaseException;
import decimal.Decimal;
import ui.progress.ProgressDialogReporter;
import decimal.Amounts;
import app.buttons.ActionType;
import app.buttons.SaleButton;
import app.receipt3.ReceiptEditorItem;
import java.util.UUID;

import android.widget.GridView;
import app.dialogs2.ReceiptDialogs;
import app.tables.TableAdapter;
import app.tables.TablesPanelFragment;
import receipts.ReceiptListFragment;
import app.session2.SaleDocument;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.utils.common.Tools;
import pl.com.galnolix.android.commonui.ActivityResult;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.RelativeLayout;
import app.fileselect.IconItem;
import pl.com.galnolix.android.device.DeviceInfo;
import app.dialogs.CustomerScreenSync;
import pl.com.galnolix.android.application.AlertService.DialogResult;
import android.content.res.Resources;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import app.order.OrderLine;
import app.catalog.UnitName;
import app.dialogs3.ShortcutDialog;
import app.dialogs3.PanelNameDialog;
import app.catalog.ProductGroupList2;
import app.catalog.DiscountDefinedList;
import app.db.PosDatabase;
import app.catalog.TerminalMode;
import androidx.fragment.app.FragmentManager;
import app.util.ResourceProvider;
import pl.com.galnolix.ecr.EcrEvents;
import pl.com.galnolix.ecr.EcrListener;
import pl.com.galnolix.ecr.EcrSession;

/**
 * Obsługa ekranu sprzedaży
 *
 */
public class ActivitySale extends ActivityBase2 implements DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PaymentListener, SaleWorker.ErrorListener, app.barcode.BarcodeListener,
		InvoiceIssueDialog.SaleRefreshCallback
{
	// ---- members from ActivitySale.java ----

	public static final Decimal
		maxCashInOut = Amounts.valueOf(99999);

	/**
	 * Page fragment of the bottom button panel; it inflates its layout once and returns that same
	 * view on every later onCreateView call, so buttons bound in onCreate keep their tags and
	 * listeners when the pager builds the page.
	 */
	public static class ButtonsFragment extends Fragment
	{
		/**
		 * Cached root view, filled on the first onCreateView and kept for the life of the
		 * fragment.
		 */
		private View v = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Inflates only when nothing is cached; createViews in ButtonsPagerAdapter calls
			// onCreateView before the pager does, so the pager later receives the already bound
			// view rather than a fresh copy.
			if (v == null) v = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);

			// if this inflated button jacket is already attached to a different parent, detach it
			if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
				// A view can have only one parent, and Android throws an IllegalStateException
				// when a view that still has one is added elsewhere, so the cached view is
				// detached first.
				final ViewGroup vp = (ViewGroup)v.getParent();
				// After removal the caller's container is free to attach the view again.
				vp.removeView(v);
			}

			// Returns the same instance on every call after the first inflation.
			return v;
		}
	}

    /**
     * Cykliczne sprawdzanie dostępności nowej wersji aplikacji
     */
    private class StatusPoller implements Runnable {
        /**
         * Last availability state pushed to the display; it starts false, so the first push
         * happens only when an update becomes available.
         */
        private boolean lastState = false;
        /**
         * Set to true by onPause on the UI thread and read by the poller thread; volatile so the
         * change is seen without locking.
         */
        private volatile boolean stopRequested = false;

        @Override
        public void run() {

            // Each pass waits for the package service, compares the update state and then sleeps;
            // the loop runs at least once and ends when stopRequested is set.
            do {
                // Start of the wait for the package service binding, used for the 2000 ms limit
                // below.
                long opTimeout = System.currentTimeMillis();

                // Polls in 100 ms steps for at most about 2000 ms; when the service is still not
                // bound after that, the check below runs anyway.
                while(isPackageServiceBound() == false) {
                    if(System.currentTimeMillis() - opTimeout < 2000)
                        StringUtils.sleep(100);
                    else {
                        break;
                    }
                }

                // Only a change is reported: if availability equals lastState nothing is posted,
                // so the display is not refreshed every cycle.
                if(isUpdateAvailable() != lastState) {
                    // Flipping is enough because the state is boolean and it differs from the new
                    // value here.
                    lastState = !lastState;
                    // The display is a view holder and must be changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           // Reads lastState when the posted task runs, which is the value just
                           // flipped unless another change happened in between.
                           display.setNewVersionAvailable(lastState);
                        }
                    });
                }

                // 300 sleeps of 100 ms give about 30 seconds between checks, while stopRequested
                // is still tested every 100 ms so onPause stops the thread quickly.
                for(int i = 0; i < 300; ++i) {
                    StringUtils.sleep(100);
                    // Leaves only the sleep loop; the outer do-while condition then ends the
                    // thread.
                    if(stopRequested)
                        break;
                }
            }
            while(stopRequested == false);
        }
    }

	/**
	 * Loads a stored document picked from the receipt or invoice list and passes it to openInvoice
	 * with the reason derived from the request code; handleActivityResult builds it with a
	 * progress reporter that this task releases.
	 */
	private class ReceiptLoader implements Runnable
	{
		/**
		 * Document id and position id as returned by the list activity in "ReceiptId" and "PosId".
		 */
		private final int
			receiptId,
			itemId;

		/**
		 * Progress reporter whose dialog was shown before the loader started; release closes it.
		 */
		private final ProgressDialogReporter callback;

		/**
		 * What to create from the loaded document: invoice from receipt, return to receipt or
		 * invoice correction.
		 */
		private final DocumentType
			receiptType;

		/**
		 * Stores the ids, progress reporter and target document type for run.
		 */
		public ReceiptLoader(final int receiptId, final int itemId, final ProgressDialogReporter callback, final DocumentType receiptType)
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
				// Reads the whole document from the second database handle; a failure here skips
				// openInvoice and is only logged.
				Receipt document = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(receiptId, itemId);
				// No ReceiptEditor is passed: the new document starts from the stored one, not
				// from the open receipt.
				openInvoice(document, receiptType, null);
			} catch (RuntimeException e) {
				// Runtime failures are logged and not shown to the cashier.
				AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
			} finally {
				// In finally, so the progress dialog closes whether the load worked or failed.
				callback.release();
			}
		}
	}

	/**
	 * Worker started by freezeReceipt that freezes the open receipt through completeReceipt and
	 * lets completeReceipt close the progress dialog on success.
	 */
	private class ReceiptPrintTask implements Runnable
	{
		/**
		 * Activity used by completeReceipt to post the screen refresh to the UI thread.
		 */
		private final Activity activity;
		/**
		 * Progress reporter of the freeze dialog.
		 */
		private final ProgressDialogReporter progress;
		/**
		 * The receipt editor to freeze; the same object as the screen's receipt.
		 */
		private final ReceiptEditor receipt;

		/**
		 * Captures the activity, progress reporter and editor for the worker thread.
		 */
		private ReceiptPrintTask(Activity activity, ProgressDialogReporter progress, ReceiptEditor m_receipt)
		{
			this.activity = activity;
			this.progress = progress;
			this.receipt = m_receipt;
		}

		@Override
		public void run()
		{
			try {
				// true asks completeReceipt to release the progress dialog itself once the screen
				// is refreshed.
				completeReceipt(activity, receipt, progress, true);
				// Releases the single-press guard taken by freezeReceipt.
				resetCounter();
			} catch (Throwable e) {
				// The guard is released on the failure path too, so later keys are not blocked.
				resetCounter();
				try {
					// completeReceipt sets dtFrozenReceipt before saving, so after a failure the
					// editor is switched back to an ordinary receipt; a failure of this step is
					// ignored.
					receipt.setDocumentType(DocumentType.dtReceipt);
				} catch (Exception e2) {}
				// The error is shown, then the dialog text changes to the error message before the
				// dialog is released.
				showError(e);
				progress.setStageDescription(getString(R.string.activity_sale_receiprProgressError));
				// Closes the progress dialog, which completeReceipt would otherwise have done.
				progress.release();
			}
		}
	}

	// Reads one device in the background and keeps the outcome for polling
	class BackgroundTask implements Runnable
	{
		/**
		 * Set to true after readWeight returns or throws; weighProduct polls it.
		 */
		private volatile boolean isFinished = false;
		/**
		 * Whether readWeight returned a value; only meaningful once isFinished is true.
		 */
		private volatile boolean isSucceeded = false;
		/**
		 * The exception thrown by readWeight, or null.
		 */
		private volatile Exception exception = null;
		/**
		 * The weight read, or null until a successful read.
		 */
		private volatile Decimal result = null;

		private volatile Scale task; // to wykonuje działanie w tle

		/**
		 * Wraps one scale; the reading starts when a thread runs this object.
		 */
		BackgroundTask(Scale task)
		{
			this.task = task;
		}

		/**
		 * Polled by the weighing loop; the field is volatile as well, so the synchronized modifier
		 * only adds a lock.
		 */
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

		public synchronized Decimal getResult()
		{
			return result;
		}

		@Override
		public void run()
		{
			try {
				// Blocks this thread until the scale answers or fails.
				result = task.readWeight();
				// The outcome is set before isFinished, so a poller that sees the task finished
				// also sees its result.
				isSucceeded = true;
			} catch (Exception e) {
				// Keeps the failure for weighProduct, which shows the last one when no scale
				// succeeded.
				exception = e;
				isSucceeded = false;
			}
			// Marks completion last, after result or exception has been stored.
			isFinished = true;
		}
	}

	/**
	 * Where a digit key came from: the on-screen pad (onBtnClickDigit), the K17 hardware keys
	 * (handleKey) or an external keyboard (dispatchKeyEvent); handleKeyPress skips the
	 * product-name hint only for the external keyboard.
	 */
	private enum KeyboardType
	{
		/**
		 * On-screen digit buttons.
		 */
		ds_VirtualKeyboard,
		/**
		 * K17 hardware keys delivered through handleKey.
		 */
		ds_K17Keyboard,
		/**
		 * Keys from dispatchKeyEvent, where codes usually arrive whole and end with a newline.
		 */
		ds_ExternalKeyboard
	}

	/**
	 * Tabs that can appear in the main pager; the order of the array given to SalePagerAdapter
	 * decides each tab's page index.
	 */
	public enum PanelType
	{
		/**
		 * Keyboard tab, backed by SaleButtonsFragment.
		 */
		tp_Keyboard,
		/**
		 * Product list tab.
		 */
		tp_Items,
		/**
		 * Favourite products tab.
		 */
		tp_ItemsFavourites,
		/**
		 * System buttons tab.
		 */
		tp_SysButtons,
		/**
		 * Frozen receipts tab, added only by addGastroPanels.
		 */
		tp_FrozenReceipts,
		/**
		 * Tables tab, added only by addGastroPanels.
		 */
		tp_Tables;
	}

	/**
	 * Database handle used for product lookups; both this and auditLog are set from getDatabase2
	 * in onCreate and again in onResume.
	 */
	private PosDatabase docSession;
	/**
	 * Database handle used for card formats, discounts, key-value settings and barcode counts.
	 */
	private PosDatabase
		auditLog;

	/**
	 * The receipt line list, bound to itemAdapter in onCreate.
	 */
	private ListView itemList = null;
	/**
	 * Empty view of the list; shown instead of the list while the receipt has no lines.
	 */
	private View buttonPanel = null;
	/**
	 * The open receipt; created in onCreate and stays null if the ReceiptEditor constructor fails.
	 */
	private ReceiptEditor receipt;
	/**
	 * input holds the typed digits and point; inputBuffer holds the last accepted scan for the
	 * duplicate filter in accept.
	 */
	private String
		input = "",
		inputBuffer;
	/**
	 * Summary panel: amount, entry, status, operator and customer fields.
	 */
	private SaleDisplay display = null;
	/**
	 * Adapter mirroring the receipt lines; it is kept in step by hand after each editor change.
	 */
	private ReceiptAdapter itemAdapter;
	/**
	 * Views of the keyboard tab and system-button tab, created in onCreate and searched by
	 * bindButton and refreshButtons.
	 */
	private View leftPanel = null, bottomPanel = null;
	/**
	 * One view per bottom button page, from ButtonsPagerAdapter.createViews.
	 */
	private View[] bottomPanels = null;
	/**
	 * Page dot images; six when bottom panels exist, otherwise an empty array.
	 */
	private ImageView[] pdImages = null;
	/**
	 * Main tab pager and its adapter.
	 */
	private ViewPager pager = null;
	private SalePagerAdapter pagerAdapter = null;
	/**
	 * Bottom button pager; assigned only when the terminal has bottom panels.
	 */
	private ViewPager bottomPager = null;
	private ButtonsPagerAdapter bottomAdapter = null;
	/**
	 * Sale worker that decides canStartSale and runs the daily report and cash in/out.
	 */
	private SaleWorker actionPanel;
    /**
     * Colour theme read in onCreate; with layoutSize it picks the layout resource.
     */
    private TAppAndroPos.TerminalModel colorTheme = TAppAndroPos.TerminalModel.Dark;
	/**
	 * Screen length setting; Long selects the long layouts.
	 */
	private TAppAndroPos.ItemLength layoutSize = TAppAndroPos.ItemLength.Long;
	/**
	 * isDirty is the function mode of the K17 keys: while true, the next digit key runs the action
	 * configured on that key.
	 */
	private boolean
		isDirty = false,
		autoConfirm = true;
	/**
	 * Single-press guard and Esc counter at once; raised by isSingleKeyPress and handleKey,
	 * cleared by resetCounter, which worker threads also call, hence volatile.
	 */
	private volatile int counter = 0;
	/**
	 * Time of the last scan accepted by accept, for the 150 ms duplicate filter.
	 */
	private long lastActionTime;
	/**
	 * Receiver for the "finishActivitySale" broadcast; unregistered in finish.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Bottom page index reset to 0 by resetSale.
	 */
	private int currentPage = 0;
	/**
	 * The invoice dialog currently created for this screen, or null after
	 * onInvoiceDialogDismissed; results for its customer and taxpayer and the invoice printing go
	 * to it.
	 */
	private InvoiceIssueDialog buttonsPager;

    /**
     * Activity result kept by onActivityResult until onPostResume handles it.
     */
    private ActivityResult activityResult = null;

	/**
	 * True while weighProduct reads scales; handleKey and accept then drop keys and scans.
	 */
	private volatile boolean scaleBusy = false;
	/**
	 * Time of the last call in syncIfDue, for its one-second window.
	 */
	private long lastActionTime2 = 0;

	/**
	 * The current update poller; onPause asks it to stop and onResume starts a new one.
	 */
	private StatusPoller statusPoller = null;

	/**
	 * True while DelayedRefresh accepts a receipt; scans and PLU entry are then ignored.
	 */
	private volatile boolean acceptingReceipt = false;
	/**
	 * Wait flag of confirmCancelReceipt(AuthHandler): it stays true until the cancel permission
	 * callback has run.
	 */
	private boolean cancelingReceipt = false;
	private boolean firstResume = true;

	/**
	 * Opens the invoice list so the cashier can pick an invoice to correct; only invoices are
	 * offered and the pick comes back with request code 5016.
	 */
	private void openInvoiceList()
	{
		// The guard stops a second press; the work runs on a new thread because
		// confirmCancelReceipt shows a blocking question and busy-waits.
		if (isSingleKeyPress()) {
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
					// An open receipt with lines must be cancelled first; false means the cashier
					// refused or the cancel failed.
					if (confirmCancelReceipt(az)) {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Intent intent = new Intent(ActivitySale.this, ActivityInvoiceList.class);
								// SelectAction 2 asks the list to return a chosen document.
								intent.putExtra("SelectAction", 2);
								intent.putExtra("DocFilter", new int[] {DocumentType.dtInvoice.getValue()}); // tylko faktury!
								// ActiveFilter 1 is passed with the document filter; the list
								// decides its meaning.
								intent.putExtra("ActiveFilter", new int[] {1});
								// handleActivityResult treats 5016 as an invoice correction of the
								// returned document.
								startActivityForResult(intent, 5016);
							}
						});
					} else {
						// No list is opened, so the guard is released here.
						resetCounter();
					}
				}
			}).start();
		}
	}

	/**
	 * Opens the receipt list for a return to a receipt; the pick comes back with request code
	 * 5011.
	 */
	private void openReceiptList()
	{
		// Same pattern as openInvoiceList: guarded press, then a worker thread for the blocking
		// cancel question.
		if (isSingleKeyPress()) {
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
					if (confirmCancelReceipt(az)) {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Intent intent = new Intent(ActivitySale.this, ActivityReceiptList.class);
								intent.putExtra("SelectAction", 2);
								// handleActivityResult reads SelectSubAction from the returned
								// data: 1 means invoice to receipt, anything else means return to
								// receipt.
								intent.putExtra("SelectSubAction", 2);
								intent.putExtra("DocFilter", new int[] {DocumentType.dtReceipt.getValue()}); // tylko paragony!
								intent.putExtra("ActiveFilter", new int[] {1});
								// Shares request code 5011 with chooseInvoiceForReceipt; only the
								// sub-action tells them apart.
								startActivityForResult(intent, 5011);
							}
						});
					} else {
						// Releases the guard when the open receipt was not cancelled.
						resetCounter();
					}
				}
			}).start();
		}
	}

	/**
	 * Invoice for an existing receipt: after the InvoiceForReceipt confirmation, the receipt list
	 * is opened with sub-action 1 so the pick becomes an invoice-from-receipt.
	 */
	private void chooseInvoiceForReceipt()
	{
		if (isSingleKeyPress()) {
			// pytanie do usera
			AuthCallback confirmationCallback = new AuthCallback()
			{
				@Override
				public void onResult(boolean flag)
				{
					// The confirmation callback may run on the UI thread, so the blocking cancel
					// question is moved to a new thread.
					if (flag) {
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
								if (confirmCancelReceipt(az)) {
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											Intent intent = new Intent(ActivitySale.this, ActivityReceiptList.class);
											intent.putExtra("SelectAction", 2);
											// Sub-action 1 makes handleActivityResult choose
											// dtInvoiceFromReceipt.
											intent.putExtra("SelectSubAction", 1);
											intent.putExtra("DocFilter", new int[] {DocumentType.dtReceipt.getValue()}); // tylko paragony!
											intent.putExtra("ActiveFilter", new int[] {1});
											startActivityForResult(intent, 5011);
										}
									});
								} else {
									// Receipt not cancelled: nothing is opened and the guard is
									// released.
									resetCounter();
								}
							}
						}).start();
					} else {
						// Refusal is recorded and the guard released so the next key works.
						AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
						az.recordRejection(Permission.InvoiceForReceipt, ActivitySale.this, null, null);
						resetCounter();
					}
				}
			};
			// The confirmation is requested first; everything else happens in the callback above.
			final AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
			az.requestConfirmation(Permission.InvoiceForReceipt, this, confirmationCallback);
		}
	}

	/**
	 * Opens the customer list; the chosen customer comes back with request code 5009 and is set on
	 * the receipt with name and NIP tax id.
	 */
	private void openCustomerList()
	{
		if (isSingleKeyPress()) {
			Intent intent = new Intent(this, ActivityListCustomers.class);
			intent.putExtra("SelectAction", 1);
			// Result handled in handleActivityResult under 5009.
			startActivityForResult(intent, 5009);
		}
	}

	/**
	 * Switches the K17 function mode on or off and redraws; refreshButtons acts only on K17
	 * models.
	 */
	private void toggleMode()
	{
		isDirty = !isDirty;
		refreshButtons(autoConfirm);
		showReceipt(receipt);
	}

	/**
	 * Opens the RAD screen only when the RAD service is active and not inside a transaction;
	 * otherwise a warning or info is shown.
	 */
	private void openRad()
	{
		RadClient rad = TAppAndroPos.getInstance().getRadClient();

		// Any state other than rs_Active counts as not initialised.
		if(TAppAndroPos.getInstance().getRadServiceState() != RadService.ServiceState.rs_Active)
			AppContext.getDialogs().showWarning(this, R.string.rad_notInitialized);
		else {
			// A running transaction blocks opening the screen again.
			if (rad.isInTransaction()) {
				AppContext.getDialogs().showInfo(this, R.string.rad_inTransaction);
			} else {
				Intent intent = new Intent(this, ActivityRad.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Removes the customer from the receipt after a yes/no question; a customer id of 0 means no
	 * customer.
	 */
	private void unassignClient()
	{
		if (isSingleKeyPress()) {
			// With no customer assigned only an info is shown and the guard released.
			if(receipt.getCustomerId() != 0) {
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// askYesNoCancel blocks until answered, so it runs on this worker thread;
						// only YES removes the customer.
						if(TAppAndroPos.getDialogs().askYesNoCancel(ActivitySale.this,
								getString(R.string.activity_sale_unassignClientCaption), getString(R.string.activity_sale_unassignClientQuestion), false) == AlertService.DialogResult.YES)
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Clearing the id and the display text runs on the UI thread.
									receipt.setCustomerId(0);
									display.setCustomerText("");
								}
							});
						// Released after the question whatever the answer.
						resetCounter();
					}
				}).start();
			} else {
				AppContext.getDialogs().showInfo(this, R.string.activity_sale_noClientsInfo);
				resetCounter();
			}
		}
	}

	/**
	 * Opens the customer id dialog for the open receipt; a failure building it is shown and
	 * releases the guard.
	 */
	private void showOptionsDialog()
	{
		if (isSingleKeyPress()) {
			try {
				CustomerIdDialog dlg = new CustomerIdDialog();
				// The dialog gets this activity, the receipt and no third callback.
				dlg.setCallbacks(ActivitySale.this, receipt, null);
				dlg.show(getSupportFragmentManager(), "");
			} catch (Exception e) {
				// The guard is released only on failure; on success the dialog flow is expected to
				// release it.
				resetCounter();
				AppContext.getDialogs().showError(
					this,
					getString(R.string.alertUi_error),
					e.getMessage(),
					e);
			}
		}
	}

	/**
	 * Permanent package return: both the current mode and the default entry mode become
	 * nx_PackageReturn, and a second press sets both back to nx_0Default.
	 */
	private void togglePackageReturn()
	{
		// Any mode other than package return counts as off, so from check mode or storno mode a
		// press turns package return on.
		if (receipt.getMode() != ReceiptEditor.ReceiptMode.nx_PackageReturn) {
			receipt.setMode(ReceiptEditor.ReceiptMode.nx_PackageReturn);
			receipt.setDefaultEntryMode(ReceiptEditor.ReceiptMode.nx_PackageReturn);
		} else {
			receipt.setMode(ReceiptEditor.ReceiptMode.nx_0Default);
			receipt.setDefaultEntryMode(ReceiptEditor.ReceiptMode.nx_0Default);
		}
		// Redraws totals and mode indicators.
		showReceipt(receipt);
	}

	/**
	 * One-off package return: it sets the current mode to nx_PackageReturn while setting the
	 * default entry mode to nx_0Default; pressed again while on, only the current mode goes back
	 * to nx_0Default.
	 */
	private void resetPackageReturn()
	{
		if (receipt.getMode() != ReceiptEditor.ReceiptMode.nx_PackageReturn) {
			receipt.setMode(ReceiptEditor.ReceiptMode.nx_PackageReturn);
			receipt.setDefaultEntryMode(ReceiptEditor.ReceiptMode.nx_0Default);
		} else {
			receipt.setMode(ReceiptEditor.ReceiptMode.nx_0Default);
		}
		// Redraws totals and mode indicators.
		showReceipt(receipt);
	}

	/**
	 * Logs out after a question; with lines on the receipt a second question and the ReceiptCancel
	 * permission are needed, and the receipt is cancelled before closeSale.
	 */
	private void logout() {
		if (isSingleKeyPress()) {
			// The blocking questions must not run on the UI thread, hence the worker threads.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// First question: log out at all.
					if(AppContext.getDialogs().askQuestion(ActivitySale.this,
							R.string.alertUi_question, R.string.activity_sale_wannaLogout, false) == AlertService.DialogResult.YES) {
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// An empty or missing receipt needs no cancel, so closeSale runs
								// at once.
								if(receipt != null && receipt.getItemCount() != 0) {
									// The second blocking question needs its own worker thread
									// again, since this code runs on the UI thread.
									new Thread(new Runnable()
									{
										@Override
										public void run()
										{
											if(AppContext.getDialogs().askQuestion(ActivitySale.this,
													R.string.alertUi_question, R.string.activity_sale_wannaCancelReceiptWhenReceiptActive, false) == AlertService.DialogResult.YES) {
												runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														AuthCallback confirmationCallback = new AuthCallback()
														{
															@Override
															public void onResult(boolean flag)
															{
																// Confirmed: the receipt is cancelled in the
																// database first.
																if(flag) {
																	try {
																		receipt.cancel();
																	} catch (DatabaseException e) {
																		// A database failure is only logged; the logout
																		// still goes on.
																		AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie", e);
																	}

																	// Resets the screen, reports the session closed,
																	// logs the operator out and finishes.
																	closeSale();
																} else {
																	AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
																	// Refusal is recorded with this activity also passed
																	// as the last argument.
																	az.recordRejection(Permission.ReceiptCancel, ActivitySale.this, null, ActivitySale.this);
																}
															}
														};
														final AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
														// The confirmation dialog is started on the UI
														// thread.
														az.requestConfirmation(Permission.ReceiptCancel, ActivitySale.this, confirmationCallback);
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
					// Released on the worker thread after the first question, whatever the answer.
					resetCounter();
				}
			}, "onBtnLogout").start();
		}
	}

	/**
	 * Opens the dialog for adding an SMS report with this activity as listener.
	 */
	private void sendSmsReport()
	{
		ActivityReportSms.showAddSmsDialog(null, getSupportFragmentManager(), this);
	}

	/** The points discount of the customer's PC-Loyalty session (sale menu entry). */
	private void showPclPointsDiscount() {
		try {
			// Opens a loyalty session for the receipt's current session through a SaleAdapter; a
			// failure here or in the dialog is shown.
			app.loyalty.PromoSource points = TAppAndroPos.getLoyaltySessions().getConfig()
					.openLoyaltySession(receipt.getLoyaltySession(), new app.receipt3.SaleAdapter(receipt));
			pl.com.galnolix.android.andropos.activities.reports.PclPointsDiscountDialog dialog =
					new pl.com.galnolix.android.andropos.activities.reports.PclPointsDiscountDialog();
			// The dialog works on this activity, the receipt and the opened points source.
			dialog.init(this, receipt, points);
			dialog.show(getSupportFragmentManager(), "TAG_PCLPOINTSDISCOUNT");
		} catch (Exception e) {
			// Any failure, including a missing loyalty configuration, is shown through showError.
			showError(e);
		}
	}

	/**
	 * Opens the SMS report list screen without a permission check.
	 */
	private void openSmsReport()
	{
		final Class clazz = ActivityReportSms.class;
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}

	/**
	 * Opens the log console after the LogBrowse confirmation; a refusal is recorded instead.
	 */
	private void openLogBrowser()
	{
		AuthCallback callback = new AuthCallback()
		{
			@Override
			public void onResult(boolean flag)
			{
				// Only a confirmed check starts the console screen.
				if (flag) {
					Class<ActivityConsoleView> clazz = ActivityConsoleView.class;
					final Intent intent = new Intent(ActivitySale.this, clazz);
					ActivitySale.this.startActivity(intent);
				} else {
					AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
					// Refusal recorded with no extra listener.
					az.recordRejection(Permission.LogBrowse, ActivitySale.this, null, null);
				}
			}
		};
		final AuthHandler az = TAppAndroPos.getInstance().getAuthorizationManager();
		// The confirmation callback above does all the work.
		az.requestConfirmation(Permission.LogBrowse, this, callback);
	}

	/**
	 * The receipt's e-document identifiers (EDocumentIdDialog), one for each identifier type the
	 * fiscal printer takes (FiscalPrinter.getAvailablePaymentTypes: the Combo printer's "IDZ
	 * eDokumentu").
	 */
	private void showEDocumentIds() {
		// The dialog edits the receipt's e-document identifiers.
		app.dialogs.EDocumentIdDialog dialog = new app.dialogs.EDocumentIdDialog();
		// Success and failure both redraw, since the dialog may have changed the receipt either
		// way.
		dialog.setup(this, receipt, new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				showReceipt(receipt);
			}

			@Override
			public void onFailure(Object error) {
				showReceipt(receipt);
			}
		}, TAppAndroPos.getInstance().getFiscalPrinter().getAvailablePaymentTypes());
		// Tagged so it can be found through the fragment manager.
		dialog.show(getSupportFragmentManager(), "TAG_EDOCUMENTID");
	}

	/**
	 * The settlement of an advance receipt (AdvancePaymentDialog): the product is sold and the
	 * advance paid before (its id as the note) is taken off its line as an advance deduction.
	 */
	public void applyAdvancePayment(Product product, Decimal amount, String advanceId) {
		// A failure in either step is shown and the list is still reloaded below.
		try {
			// the dialog reads only the product's name and codes: the sale needs the whole record
			Product sold = docSession.queryJoined(new app.filter.Filter[]{app.filter.ProductFilter.ofId(product.getProductId())});
			// The fully loaded product is added as a new line with no preset quantity or price.
			receipt.addProduct(sold, null, null, null, true, false);
			// The advance is taken off as an item value discount with source dsAdvance and the
			// advance id as its note.
			receipt.addDiscount(new app.receipt3.Discount(app.receipt3.Discount.DiscountType.dtItemValue, amount,
					app.receipt3.Discount.DiscountSource.dsAdvance, advanceId));
		} catch (Exception e) {
			showError(e);
		}
		// The list is refilled from the editor rather than patched, since both a line and a
		// discount changed.
		itemAdapter.reload();
		itemAdapter.notifyDataSetChanged();
		showReceipt(receipt);
	}

	/**
	 * The receipt's lines sold by weight (ProductWeightsDialog): the weights read from the scale
	 * or typed in there become the lines' quantities.
	 */
	private void showProductWeights() {
		// The dialog lists the weighed lines and returns new weights.
		app.dialogs2.ProductWeightsDialog dialog = new app.dialogs2.ProductWeightsDialog();
		// The callback receives a map from line id to weight.
		dialog.setData(receipt, new ResultCallback() {
			@Override
			@SuppressWarnings("unchecked")
			public void onSuccess(Object data) {
				try {
					// Each entry sets that line's quantity; the loop sits inside one try, so the
					// first failure stops the remaining entries.
					for (java.util.Map.Entry<UUID, Decimal> weight : ((java.util.Map<UUID, Decimal>) data).entrySet())
						receipt.changeItemQuantity(weight.getKey(), weight.getValue());
				} catch (Exception e) {
					showError(e);
				}
				// The list is rebuilt from the editor after any outcome of the loop.
				itemAdapter.reload();
				itemAdapter.notifyDataSetChanged();
				showReceipt(receipt);
			}

			// A cancelled dialog changes nothing.
			@Override
			public void onFailure(Object error) {
			}
		});
		dialog.show(getSupportFragmentManager(), "TAG_PRODUCTWEIGHTS");
	}

	/**
	 * Reads all free scales at once on background threads and sets the first successful reading as
	 * the quantity; without a free scale an info is shown instead.
	 */
	private void weighProduct()
	{
		// hasScale is true only when at least one scale is not busy.
		if (hasScale()) {
			// The guard is released in the worker's finally block.
			if (isSingleKeyPress()) {
				// Spinner dialog that cannot be dismissed by the cashier; it closes when the
				// worker releases the reporter.
				final AppProgressDialog dialog = new AppProgressDialog(ActivitySale.this);

				dialog.setTitle(getString(R.string.activity_sale_scaleProgress));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
				// Cancelling the dialog calls onCancel, which resets the guard.
				dialog.setCancelListener(ActivitySale.this);

				// Reporter used by the worker to update and close the dialog from another thread.
				final ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, ActivitySale.this);

				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						try {
							// zanim zaczniemy, ustawimy flagę
							scaleBusy = true;

							Decimal readAmount = Amounts.ZERO;
							boolean success = false;
							Exception lastError = null;

							// The scale list is read again here, since its busy states may have
							// changed since hasScale.
							List<Scale> tasks = TAppAndroPos.getInstance().getPosScales();

							// uruchom wszystkie działania w osobnych wątkach
							List<BackgroundTask> tasks2 = new ArrayList<BackgroundTask>(); // to trzyma działające wątki
							for (Scale rs : tasks) {
								// Busy scales are skipped, as in hasScale.
								if (rs.isBusy()) continue;
								// One thread per free scale, so a slow scale does not delay the
								// others.
								BackgroundTask bt = new BackgroundTask(rs);
								Thread t = new Thread(bt);
								t.start();
								tasks2.add(bt);
							}

							// zliczaj skończone, daj "pooleć"
							if (tasks2.size() == 0) {
								return; // nie ma co poolować, wyjdź!
							}
							// Despite its name, this flag is true while polling must go on.
							boolean noTaskRunning = true;
							while (noTaskRunning) {
								int noTasksCompleted = 0;
								// Each pass counts finished tasks from zero and stops at the first
								// one that succeeded, in list order.
								for (BackgroundTask task2 : tasks2) {
									// The stage text is set on every check, keeping the dialog
									// message current.
									reporter.setStageDescription(getString(R.string.activity_sale_scaleProgressDesc));
									if (task2.isFinished()) {
										noTasksCompleted++;
										// wzięłyśmy pierwszy jaki się załapał
										if (task2.isSucceeded()) {
											// First successful reading found: polling ends here.
											readAmount = task2.getResult();
											success = true;
											noTaskRunning = false;
											break;
										} else {
											// A failed task's error is kept; with several failures
											// the last one checked wins.
											lastError = task2.getException();
										}
									}
									// Example with two scales: if the first failed and the second
									// still runs, the count is 1 of 2 and the loop sleeps 50 ms;
									// once both failed the count reaches 2 and polling stops.
									if (noTasksCompleted == tasks2.size()) {
										noTaskRunning = false;
									} else {
										StringUtils.sleep(50);
									}
								}
							}

							// to jest zmienna finalna do zagniezdzonej ponizej klasy anonimowej Runnable
							final boolean found = success;
							// Copies into final locals so the posted runnable can capture them.
							final Exception exception = lastError;
							final Decimal amount = readAmount;

							// The quantity and display are changed on the UI thread.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// Shows the last error when no scale gave a reading.
									if (!found) {
										showError(exception);
									}

									try {
										// The editor's quantity is set, and the display shows the
										// value the editor kept.
										receipt.setQuantity(amount);
										display.showQuantity(receipt.getQuantity());
									} catch (NumberFormatException nfe) {
										input = "";
										updateSummary(receipt,input,true);

									} catch (RuntimeException error) {
										showError(error);
									}

								}
							});

						} finally {
							// In finally, so every path, including the early return, closes the
							// dialog and unblocks keys, scans and the guard.
							reporter.release();
							scaleBusy = false;
							resetCounter();
						}
					}
				};

				// Named thread for logs and debugging.
				final Thread t = new Thread(r, "ActivitySale.onBtnActionProductWeight");
				t.start();

			}
		} else {
			// Shown when no scale is configured or every scale is busy.
			AppContext.getDialogs().showInfo(this, R.string.activity_sale_scaleNotConfigured);
		}
	}

	/**
	 * True when at least one configured scale is not busy; null or empty lists give false.
	 */
	private boolean hasScale()
	{
		boolean has = false;
		// The POS scale list, which may be null.
		List<Scale> rsl = TAppAndroPos.getInstance().getPosScales();
		// Example: two scales, both busy, gives false; one busy and one free gives true.
		if (rsl == null || rsl.size() == 0) return false;
		for (Scale rs : rsl) {
			// Busy scales do not count as available.
			if (rs.isBusy()) continue;
			has = true;
		}
		// The loop only ever sets has to true.
		return has;
	}

	/**
	 * Opens the document screen on the last internal order whose state is open or closed, or on id
	 * -1 when there is none.
	 */
	private void openInternalOrder()
	{
		Intent intent = new Intent(this, ActivityDoc.class);
		intent.putExtra("iDocType", DocumentType.dtOrderInternal.getValue());
		// The send-state codes select which stored orders count; findLastMatch returns -1 when
		// none match.
		intent.putExtra("iDocId", findLastMatch(DocumentType.dtOrderInternal, Receipt.SendState.et0_Open.getCode(), Receipt.SendState.et1_Closed.getCode()));
		startActivity(intent);
	}

	/**
	 * Same as openInternalOrder for inventory documents.
	 */
	private void openInventory()
	{
		Intent intent = new Intent(this, ActivityDoc.class);
		intent.putExtra("iDocType", DocumentType.dtInventory.getValue());
		// -1 as document id when no inventory document matches.
		intent.putExtra("iDocId", findLastMatch(DocumentType.dtInventory, Receipt.SendState.et0_Open.getCode(), Receipt.SendState.et1_Closed.getCode()));
		startActivity(intent);
	}
	// ---- members from ActivitySale.2.java ----

    private boolean cancelAllowed = true;

    // ---------------------------------------------------------------------------------------------------------------------------
    // Pobiera kwotę w tle i zapamiętuje wynik albo błąd
    class AmountRequest implements Runnable {
        /**
         * Same completion and outcome fields as BackgroundTask, for one scale reading.
         */
        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Decimal amount = null;
        private volatile Scale provider;

        /**
         * Wraps one scale; the reading starts when a thread runs this object.
         */
        AmountRequest(Scale provider) {
            this.provider = provider;
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public synchronized boolean isSucceeded() {
            return succeeded;
        }

        public synchronized Exception getError() {
            return error;
        }

        public synchronized Decimal getAmount() {
            return amount;
        }

        @Override
        public void run() {
            try {
                // Blocks until the scale answers or throws.
                amount = provider.readWeight();
                // Outcome is stored before finished is set, so a poller that sees finished also
                // sees the outcome.
                succeeded = true;
            } catch (Exception e) {
                error = e;
                succeeded = false;
            }
            // Completion is marked last.
            finished = true;
        }
    }

    /**
     * Opens the maintenance menu on its service tab after the ProgramConfig confirmation; an open
     * receipt must be cancelled first.
     */
    private void openProgramConfig() {
        // confirmCancelReceipt blocks and busy-waits, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The confirmation manager is captured so the posted runnable uses the same
                // instance.
                final AuthHandler manager = TAppAndroPos.getInstance().getConfirmationManager();
                // False when the cashier refused to cancel the open receipt or the cancel failed;
                // then nothing opens.
                if (confirmCancelReceipt(manager)) {
                    AuthCallback confirmCallback = new AuthCallback() {
                        @Override
                        public void onResult(boolean wasConfirmed) {
                            // On return, request code 5014 makes handleActivityResult reload the
                            // receipt settings.
                            if (wasConfirmed) {
                                Intent intent = new Intent(ActivitySale.this,
                                    ActivityMenuMaintenance.class);
                                // "tab" selects the service tab of the maintenance screen.
                                intent.putExtra("tab",
                                    "TabService");
                                startActivityForResult(intent,
                                    5014);
                            } else {
                                // Refusal is reported for ProgramConfig with no listener.
                                TAppAndroPos
                                        .getInstance()
                                        .getConfirmationManager()
                                        .reportDenied(
                                            Permission.ProgramConfig,
                                            ActivitySale.this, null, null);
                            }
                        }
                    };
                    // The confirmation dialog is started on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            manager.request(Permission.ProgramConfig,
                                    ActivitySale.this, confirmCallback);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Switches product check mode on and off; in that mode handleScan shows product info instead
     * of selling.
     */
    private void toggleCheckProduct() {

        // From any other mode, including storno or package return, a press turns check mode on.
        if (receipt.getMode() == ReceiptEditor.ReceiptMode.nx_CheckProduct)
            receipt.setMode(ReceiptEditor.ReceiptMode.nx_0Default);
        else
            receipt.setMode(ReceiptEditor.ReceiptMode.nx_CheckProduct);
        // Redraws mode indicators and totals.
        showReceipt(receipt);
    }

    /**
     * Toggles the sliding side drawer when the layout has one; other layouts have no such view and
     * nothing happens.
     */
    private void toggleDrawer() {
        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.lt_slidingDrawer1);
        if (drawer != null) {
            drawer.animateToggle();
        }
    }

    ///Wysuw papieru na drukarce fiskalnej
    private void flushPending() {

        // Passes straight to the fiscal receipt printer with no permission check.
        TAppAndroPos.getInstance().getFiscalReceiptPrinter().feedPaperLines();

    }


    ///Otwarcie szuflady, nie częściej niż co sekundę
    private void syncIfDue() {
        // Together with isSingleKeyPress, this limits drawer opening to at most once per 1000 ms.
        // A press at 1500 ms after an opening at 1000 ms is ignored.
        long now=new Date().getTime();
        // && evaluates isSingleKeyPress only after the time test passes, so a press inside the
        // window neither raises the guard nor is logged as a double press.
        if (now>lastActionTime2+1000 && isSingleKeyPress()){
            try{
                // A failure here still runs the finally block and then leaves this method.
                TAppAndroPos.getInstance().getFiscalDevice().prepare();
            } finally{
                // The timestamp and counter are updated in finally, so a failed opening still
                // starts a new one-second window.
                lastActionTime2 = now;
                resetCounter();
            }
        }
    }

    /**
     * Sends the totals to the pole display and opens the payment dialog; the dialog's outcome
     * arrives in onPaymentCompleted or onPaymentCancelled.
     */
    private void showReceiptPayment() {
        // Pole display first, so the customer sees the amount while the payment dialog opens.
        showTotals();
        // The dialog is built for the receipt with this activity as payment listener.
        TDialogReceiptPayment receiptPayment = TDialogReceiptPayment
                .createPayment(receipt, this);
        receiptPayment.show(getSupportFragmentManager(), "TAG_RECEIPTPAYMENT");
    }

    /** The receipt's totals on the customer pole display: the sum before discounts, the discounts, the amount to pay. */
    private void showTotals() {
        // The pole display may be absent; then nothing is shown.
        pos.display.PosDisplay poleDisplay = TAppAndroPos.getInstance().getPosDisplay();
        if (poleDisplay != null) {
            Decimal discount = Amounts.ZERO;
            // Sums the total discount of every line that is not a storno.
            for (ReceiptItem item : receipt.getAllItems())
                if (!item.isStorno()) discount = discount.add2(item.getTotalDiscount());
            try {
                // Example: a total of 90.00 with 10.00 of discounts shows 100.00 before discounts,
                // 10.00 discount and 90.00 to pay.
                poleDisplay.showTotals(receipt.getTotal().add2(discount), discount, receipt.getTotal());
            } catch (app.display.DisplayException e) {
                // Display failures are logged and do not interrupt the sale.
                AppContext.getLogger().log(Level.SEVERE, "Błąd wysłania rozkazu na wyświetlacz", e);
            }
        }
    }

    //Zamrożenie bieżącego paragonu
    private void freezeReceipt() throws ReceiptException {

        // The guard is raised before the empty check, so the ReceiptException below reaches
        // handleKeyAction, whose showError resets it.
        if (isSingleKeyPress()) {
            //Pusty paragon nie może zostać zamrożony
            if (receipt.getItemCount() == 0)
                throw new ReceiptException(getString(R.string.activity_sale_receiptForFreezeIsEmpty));

            // Freezing needs the ReceiptFreeze confirmation; the callback asks for a name when
            // configured and then starts the freeze thread.
            AuthCallback confirmCallback = new AuthCallback() {
                @Override
                public void onResult(boolean wasConfirmed) {
                    if (wasConfirmed) {
                        // Basic/AskForFrozenRcptName decides whether a name is asked; default
                        // false.
                        boolean saveReceiptName = TAppAndroPos.getInstance().getSettings()
                                .getBoolean("Basic",
                                        "AskForFrozenRcptName",
                                        false);
                        // The listener is used both by the name dialog and directly below.
                        NameDialog.NameListener listener = new NameDialog.NameListener() {
                            @Override
                            public void onCancelled() {
                                // A cancelled name dialog freezes nothing and releases the guard.
                                resetCounter();
                            }

                            @Override
                            public void onAccepted(NameDialog dialog) {
                                // Non-cancellable spinner attached to this activity;
                                // ReceiptPrintTask releases it.
                                AppProgressDialog progressDialog = new AppProgressDialog(ActivitySale.this);
                                progressDialog
                                        .setTitle(getString(R.string.activity_sale_saveAsReceiptFreeze));
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                progressDialog
                                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);

                                progressDialog.attach(ActivitySale.this);

                                ProgressDialogReporter completionCallback = new ProgressDialogReporter(
                                        progressDialog, ActivitySale.this);
                                // A null dialog means no name was asked, and the text info keeps
                                // its current value.
                                if (dialog != null)
                                    receipt.getReceipt().setTextInfo(dialog.getName());

                                // The task freezes through completeReceipt on its own thread.
                                ReceiptPrintTask receiptPrintTask = new ReceiptPrintTask(
                                        ActivitySale.this, completionCallback,
                                        receipt);

                                Thread receiptPrintThread = new Thread(receiptPrintTask, "TFreezeRunnable");

                                receiptPrintThread.start();
                            }
                        };
                        // A name is asked only for a receipt not yet saved (id 0); a restored
                        // frozen receipt keeps its name.
                        if (saveReceiptName && (receipt.getReceiptId() == 0)) {
                            new NameDialog(listener, "").show(getSupportFragmentManager(),
                                    "");
                        } else {
                            // Calls the listener as if the dialog was accepted with no name.
                            listener.onAccepted(null);
                        }
                    } else {
                        // Refusal is reported with this activity as listener.
                        TAppAndroPos.getInstance().getConfirmationManager()
                                .reportDenied(Permission.ReceiptFreeze, ActivitySale.this,
                                        null, ActivitySale.this);
                    }
                }
            };

            // Everything above runs inside this confirmation callback.
            TAppAndroPos.getInstance().getConfirmationManager().request(
                    Permission.ReceiptFreeze, this, confirmCallback);
        }
    }

    private void closeReceipt() {
        // Any failure of goToTotal, including the margin VAT check, is shown rather than thrown.
        try { goToTotal(false); } catch (Exception e) { showError(e); }
    }


    // ---------------------------------------------------------------------------------------------------------------------------
    // Zwraca identyfikator ostatniego dokumentu zadanego typu albo -1, gdy nie ma żadnego

    private int findLastMatch(DocumentType docType, int... attributes) {
        // Ids of documents of the given type whose state code is one of the attributes.
        ArrayList<Integer> idArr = TAppAndroPos.getInstance().getDatabase().getReceiptIds(
                null, true, new DocumentType[]{docType}, attributes);

        if (idArr.size() != 0) {
            // The last id of the returned list is taken; example: ids [12, 15, 20] give 20.
            return idArr.get(idArr.size() - 1);
        } else
            return -1;
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Przypnij definicję do zadanego przycisku; zwróć przycisk albo
    // <code>null</code> jeśli przycisk nie istnieje w bieżącym układzie ekranu.
    // ---------------------------------------------------------------------------------------------------------------------------
    private Button bindButton(SaleButton pos, ButtonSpec def) {

        // Bottom page that should hold the button; negative or too large indexes skip the page
        // lookup.
        int prefPageIndex = pos.getGroupIndex();

        Button button = null;

        // Example: with a single bottom page, a button in group 1 is not searched on the pages and
        // falls through to the other containers.
        if (prefPageIndex >= 0 && prefPageIndex < bottomPanels.length) {

            button = (Button) bottomPanels[prefPageIndex].findViewById(pos.getResourceId());
        }

        // Then the activity's own layout, then the keyboard tab view, then the system-button tab
        // view.
        if (button == null) {
            button = (Button) findViewById(pos.getResourceId());
        }

        if (button == null) {
            button = (Button) leftPanel.findViewById(pos.getResourceId());
        }

        if (button == null) {
            button = (Button) bottomPanel.findViewById(pos.getResourceId());
        }

        // Decides whether the button sits on the keyboard tab, whose layout can be fixed.
        boolean leftPaneButton = leftPanel.findViewById(pos.getResourceId()) != null;

        if (button != null) {
            // Buttons are styled and get the long-press menu unless they are on the keyboard tab
            // and that panel is fixed; fixed buttons keep their layout text and icon.
            if (!leftPaneButton || !TAppAndroPos.getInstance().usesFixedLeftPanel()) {

                // Sets icon and caption from the definition.
                styleButton(def, button);

                // Long press opens the function and colour menu through onLongClick.
                button.setOnLongClickListener(this);
            } else
                // Przycisk A2 lewego panelu dostaje definicję domyślną
                switch (pos) {
                    // On a fixed keyboard panel, A2 always carries the default definition; this
                    // replaces only the tag, not the stored configuration.
                    case btn_sale_A2:
                        def = ButtonConfig.getInstance().getDefaultDefinition(pos);
                        break;

                    default:
                        break;
                }

            // Both tags are read by onBtnClick, onLongClick and refreshButtons; a button without
            // them does nothing when clicked.
            button.setTag(R.id.TAG_BTNPOS, pos);
            button.setTag(R.id.TAG_BTNDEF, def);

            // Colour index mapped to a background drawable; 0 means no drawable and the background
            // is left unchanged.
            int resId = TAppAndroPos.getInstance().getButtonDrawable(def.getColor());
            if (resId != 0)
                button.setBackgroundResource(resId);
        }

        // Null when no container holds a view with this id.
        return button;
    }


    // ---------------------------------------------------------------------------------------------------------------------------
    // Uzupełnij szablon sumy bieżącego paragonu przeliczonej na walutę formy płatności przycisku
    // ---------------------------------------------------------------------------------------------------------------------------
    private String expandTotalTemplate(ButtonSpec def) {
        // The template is returned unchanged unless it is a payment shortcut holding the
        // placeholder.
        String text = def.getTemplate();

        try {

            // Only payment shortcut buttons carry a total in a foreign currency.
            if (def.getActionType() == ActionType.actn_ShortcutPayment
                    && text.contains("#TotalInCurrency#")) {

                // The button parameter is the key of the payment entry.
                PaymentItemsProvider.PaymentEntry handle = PaymentItemsProvider.getInstance(this, null).findByKey(
                        def.getParameter());

                Decimal amount = null;

                if (handle != null) {
                    Object value = handle.getSource();
                    // Only currency entries have an exchange rate; a plain payment form leaves
                    // amount null.
                    if (value instanceof Currency2) {
                        amount = ((Currency2) value).getRate();
                    }
                }

                // Example: total 100.00 at rate 4.30 gives 23.2558, rounded up to 23.26; without a
                // rate or receipt "0.00" is shown.
                if (amount != null && receipt != null) {
                    text = text.replace(
                            "#TotalInCurrency#",
                            receipt.getTotal()
                                    .divide(amount, 2, Decimal.Rounding.CEILING)
                                    .format("0.00"));
                } else
                    text = text.replace("#TotalInCurrency#", "0.00");
            }

        } catch (Exception e) {
            // A failure is logged and the template text from before the failing step is returned.
            AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
        }

        return text;
    }



    /**
     * Handles a stored activity result by request code; it runs from onPostResume on the UI
     * thread, and in every case the input is cleared afterwards.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Przetwórz powrót ze skanowania kodów kreskowych
            if (requestCode == 49374) {

                // Reads the scanner result; a null, missing or empty content counts as nothing
                // scanned.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (scanResult != null && scanResult.getContents() != null
                        && !scanResult.getContents().isEmpty()) {
                    // true plays the scan beep after the code is processed.
                    handleScan(scanResult.getContents(), true);
                } else {
                    AppContext.getAlerts()
                            .showToast(
                                    this,
                                    R.string.activity_sale_nothingScanned);
                }

            } else if (requestCode == 5001) {

                // The product list returns an action in SelectAction; 1 is the default when
                // absent.
                if (resultCode == RESULT_OK) {
                    int actionSelect = data.getIntExtra("SelectAction",
                            1);

                    // Sub-action 1 belongs to the page currently shown in the pager, so the result
                    // is passed on to its fragment.
                    if (data.getIntExtra("SelectSubAction",
                            -1) == 1) {
                        if (pagerAdapter.getItem(pager.getCurrentItem()) != null) {
                            pagerAdapter.getItem(pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
                        }
                    } else {
                        switch (actionSelect) {

                            case 1:
                                // Case 1: the chosen product's default barcode is sold as if
                                // scanned, without the beep.
                                handleScan(data.getStringExtra("Barcode_DefaultBarcode"), false);
                                break;

                            case 3:
                                // Case 3: a product picked for a button; valueOf throws for an
                                // unknown name, which reaches the catch below and is shown.
                                SaleButton pos = SaleButton.valueOf(data.getStringExtra("BtnPosName"));
                                String code = data.getStringExtra("Barcode_DefaultBarcode");
                                String title = data.getStringExtra("BtnAlterTitle");
                                int color = data.getIntExtra("BtnColor", -1);

                                // A copy of the default product-shortcut definition, so the
                                // default itself is not changed.
                                ButtonSpec def = ButtonConfig.getInstance().getDefault(ActionType.actn_ShortcutProduct).copy();
                                def.setValue(code);
                                def.setTitle(title);

                                ButtonConfig reg = ButtonConfig.getInstance();
                                // -1 means the list returned no colour, so the button keeps its
                                // configured colour.
                                if (color != -1)
                                    def.setColor(color);
                                else
                                    def.setColor(reg.getButton(pos).getColor());
                                // Stores the definition in the button configuration before
                                // redrawing the button.
                                reg.setButton(pos, def);

                                // Rebinds the view so text, icon, tags and background change at
                                // once.
                                bindButton(pos, def);

                                refreshButtons(autoConfirm);
                                break;

                            case 4:
                                // the product of an advance settlement: back to its dialog
                                Fragment advance = getSupportFragmentManager().findFragmentByTag("TAG_ADVANCESMT");
                                // Case 4: the advance settlement dialog, if still shown, receives
                                // the result itself.
                                if (advance != null)
                                    advance.onActivityResult(requestCode, resultCode, data);
                                break;

                            default:
                                break;
                        }
                    }
                }

                // Checked whatever the result code; data may be null when the list closed without
                // a result.
                if (data != null && data.getBooleanExtra("RefreshExternalProductLists", false))
                    pagerAdapter.refresh();

            } else if (requestCode == 5010) {

                if (resultCode == RESULT_OK) {

                    // "ReceiptId" parsed as text; -1 when missing or not a number.
                    int receiptId = StringUtils.parseInt(data.getStringExtra("ReceiptId"), -1);
                    // Restores the frozen receipt on a worker thread.
                    openFrozenReceipt(receiptId);
                }

            } else if (requestCode == 5009
                    || requestCode == 5012
                    || requestCode == 5015) {

                // Customer id as text from the list; -1 when missing or not a number.
                int defaultCustomerId = StringUtils.parseInt(data.getStringExtra("CustomerId"), -1);

                Customer customer = null;
                try {
                    // Loads the customer record; a database failure is shown and leaves customer
                    // null.
                    customer = TAppAndroPos.getInstance().getDatabase().loadDocumentHeader(defaultCustomerId, false);
                } catch (DatabaseException e) {
                    AppContext.getAlerts()
                            .showError(
                                    this,
                                    getString(R.string.alertUi_error),
                                    e.getMessage(), e);
                }

                // 5012 and 5015 go to the open invoice dialog, which looks the customer up by id
                // itself.
                if ((requestCode == 5012)
                        && (buttonsPager != null)) {
                    // 5012 sets the invoice buyer.
                    buttonsPager.setCustomerById(defaultCustomerId);

                } else if ((requestCode == 5015)
                        && (buttonsPager != null)) {
                    // 5015 sets the taxpayer.
                    buttonsPager.setTaxPayerById(defaultCustomerId);

                } else if ((requestCode == 5009)
                        && (customer != null)) {

                    // 5009 assigns the customer to the open receipt with its NIP as tax id.
                    try {
                        display.setCustomerText(customer.getName().toString());
                        receipt.setCustomerId(defaultCustomerId);
                        receipt.setTaxId(TaxIdType.id01_Nip,
                                customer.getTaxId());

                    } catch (Exception e) {
                        // Any failure undoes the assignment on screen and in the editor.
                        display.setCustomerText("");
                        receipt.setCustomerId(0);

                    }
                }

            } else if (requestCode == 5011
                    || requestCode == 5016) {

                int originalReceiptId;
                int originalColumnIndex;
                DocumentType reason;

                if (requestCode == 5011) {

                    originalReceiptId = StringUtils.parseInt(data.getStringExtra("ReceiptId"), -1);
                    originalColumnIndex = StringUtils.parseInt(data.getStringExtra("PosId"), -1);
                    // Returned sub-action 1 means invoice from receipt; any other value means
                    // return to receipt.
                    reason = data.getIntExtra("SelectSubAction", 1) == 1 ? DocumentType.dtInvoiceFromReceipt
                            : DocumentType.dtReturnToReceipt;

                } else {
                    // Only 5016 can reach this branch, so the thrown error is not expected in
                    // practice.
                    if (requestCode != 5016)
                        throw new Exception(
                                "Błąd programisty: nieznany cel powrotu z listy paragonów/faktur");

                    originalReceiptId = StringUtils.parseInt(data.getStringExtra("ReceiptId"), -1);
                    originalColumnIndex = StringUtils.parseInt(data.getStringExtra("PosId"), -1);
                    // 5016 comes from openInvoiceList and always means an invoice correction.
                    reason = DocumentType.dtInvoiceCorrection;
                }

                // Both the document id and its position id are needed to read the document.
                if (originalReceiptId != -1 && originalColumnIndex != -1) {

                    // Spinner attached to the activity; ReceiptLoader releases it in its finally
                    // block.
                    AppProgressDialog progressDialog = new AppProgressDialog(
                            getActivity());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    progressDialog.attach(getActivity());

                    ProgressDialogReporter viewCallback = new ProgressDialogReporter(
                            progressDialog, getActivity());
                    viewCallback
                            .setStageDescription(getString(R.string.app_progress_defaultMessage));

                    // This runs on the UI thread, so runOnUiThread executes the loader
                    // immediately, before this method returns.
                    runOnUiThread(new ReceiptLoader(originalReceiptId, originalColumnIndex, viewCallback, reason));
                }
            } else if (requestCode == 5013) {
                // the customer picked in the last receipt's e-mail dialog: back to its details, as the receipt list passes it
                Fragment details = getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT");
                // The receipt dialog opened by printLastReceipt is found by its tag and given the
                // result.
                if (details != null)
                    details.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 5014) {
                // Returning from the maintenance menu reloads settings that may have changed
                // there.
                receipt.reloadSettings();
            }
        } catch (Throwable e) {
            // Any failure in the branches above is shown and the finally block still clears the
            // input.
            showError(e);
        } finally {
            // Clears typed input after every result so a half-typed value is not reused.
            input = "";
            updateSummary(receipt, input, true);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Obsługa klawiszy z klawiatury K17 lub klawiatury zewnętrznej.
    // ---------------------------------------------------------------------------------------------------------------------------
    private void handleKeyPress(int keyCode, KeyboardType keyboardType) {

        // In function mode the digit and comma keys run the actions configured on the K17 digit
        // buttons instead of typing.
        if (isDirty) {
            SaleButton pos = null;
            // Klawisze cyfr wywołują przyciski K17 przypisane cyfrom
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    pos = SaleButton.btn_k17_Di0;
                    break;
                case KeyEvent.KEYCODE_1:
                    pos = SaleButton.btn_k17_Di1;
                    break;
                case KeyEvent.KEYCODE_2:
                    pos = SaleButton.btn_k17_Di2;
                    break;
                case KeyEvent.KEYCODE_3:
                    pos = SaleButton.btn_k17_Di3;
                    break;
                case KeyEvent.KEYCODE_4:
                    pos = SaleButton.btn_k17_Di4;
                    break;
                case KeyEvent.KEYCODE_5:
                    pos = SaleButton.btn_k17_Di5;
                    break;
                case KeyEvent.KEYCODE_6:
                    pos = SaleButton.btn_k17_Di6;
                    break;
                case KeyEvent.KEYCODE_7:
                    pos = SaleButton.btn_k17_Di7;
                    break;
                case KeyEvent.KEYCODE_8:
                    pos = SaleButton.btn_k17_Di8;
                    break;
                case KeyEvent.KEYCODE_9:
                    pos = SaleButton.btn_k17_Di9;
                    break;

                case KeyEvent.KEYCODE_COMMA:
                    pos = SaleButton.btn_k17_DiD;
                    break;

                default:
                    break;
            }

            // Keys without a mapping run nothing but still end function mode below.
            if (pos != null) {
                ButtonSpec def = ButtonConfig.getInstance().getButton(pos);

                // Uses the stored configuration of that key, not the button view's tag.
                handleKeyAction(pos, def.getActionType(), def.getParameter());
            }

            // Function mode lasts for one key only.
            isDirty = false;
            refreshButtons(autoConfirm);
            // Turns off the function indicator on the display.
            display.setFunctionIndicator(false);
        } else {
            // Znak wprowadzany dla klawisza; 'C' (KEYCODE_DEL) czyści wejście
            int keyChar;
            switch (keyCode) {
                // Esc is mapped to the KEYCODE_DEL value, which the code below uses as the clear
                // marker.
                case KeyEvent.KEYCODE_ESCAPE: keyChar = KeyEvent.KEYCODE_DEL; break;
                case KeyEvent.KEYCODE_0: keyChar = '0'; break;
                case KeyEvent.KEYCODE_1: keyChar = '1'; break;
                case KeyEvent.KEYCODE_2: keyChar = '2'; break;
                case KeyEvent.KEYCODE_3: keyChar = '3'; break;
                case KeyEvent.KEYCODE_4: keyChar = '4'; break;
                case KeyEvent.KEYCODE_5: keyChar = '5'; break;
                case KeyEvent.KEYCODE_6: keyChar = '6'; break;
                case KeyEvent.KEYCODE_7: keyChar = '7'; break;
                case KeyEvent.KEYCODE_8: keyChar = '8'; break;
                case KeyEvent.KEYCODE_9: keyChar = '9'; break;

                case KeyEvent.KEYCODE_COMMA:
                    keyChar = '.';
                    break;

                default:
                    // Any other key becomes '?', which the last branch below appends to the input.
                    keyChar = '?';
                    break;
            }

            // Works on a copy and stores it back once at the end.
            String inputString = new String(input);
            // Clear key: with empty input it removes the last receipt line at once; otherwise it
            // empties the input.
            if (keyChar == KeyEvent.KEYCODE_DEL) {
                if (inputString.isEmpty()) {
                    // Removes the last line from the editor and then from the list; a failure is
                    // shown and the redraw still follows.
                    try { itemAdapter.removeItem(receipt.removeLastItem()); } catch (Exception e) { showError(e); }
                    showReceipt(receipt);
                } else {
                    inputString = "";
                }

            } else if (keyChar == '.') {
                // Only one decimal point is allowed; example: "12" becomes "12.", a second comma
                // leaves "12." unchanged, and an empty input becomes "0.".
                if (!inputString.contains(".")) {
                    if (inputString.isEmpty()) {
                        inputString = "0.";
                    } else {
                        inputString = inputString + ".";
                    }
                }

            } else {
                // Digits, and '?' for unknown keys, are appended to the input.
                inputString = inputString+(char)keyChar;

                // Product name hints are shown for on-screen and K17 keys, not for external
                // keyboards.
                if (keyboardType != KeyboardType.ds_ExternalKeyboard)
                    showProductNameByBarcode(inputString);
            }

            // The new input becomes visible through updateSummary below.
            input = inputString;

            // false skips the payment shortcut refresh and the compact extra amount while typing.
            updateSummary(receipt, input, false);
        }
    }
	// ---- members from ActivitySale.3.java ----


    private void completeReceipt(final Activity activity, final ReceiptEditor receipt, final ProgressDialogReporter progress,
                                 final boolean clearRec) throws Exception {
        // zamrozenie paragonu

        receipt.setDocumentType(DocumentType.dtFrozenReceipt);
        // Saves the receipt as frozen; this blocks, so callers run it on a worker thread.
        receipt.acceptReceipt(progress);
        // The order print service decides whether freezing also sends the order.
        final app.zenlelin.PrintService saveManager = TAppAndroPos.getInstance().getOrderPrintService();
        // Only the freeze modes print here; the save modes are handled on acceptance by
        // DelayedRefresh.
        if (saveManager.getReceiptMode() == app.zenlelin.PrintService.ReceiptMode.ReceiptFreeze ||
                saveManager.getReceiptMode() == app.zenlelin.PrintService.ReceiptMode.ReceiptSaveAndFreeze) {
            // zapisanie paragonu

            saveManager.setPrinterConfig(new app.zenlelin.PrintJob(TAppAndroPos.getInstance().getDatabase(), receipt.getReceipt(), true));
        }

        // The editor is emptied before the screen is redrawn from it.
        receipt.clear();
        // List and summary views change on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refills the list from the now empty editor.
                itemAdapter.reload();
                itemAdapter.notifyDataSetChanged();
                showReceipt(receipt);

                // oznaczam zakończenie

                progress.setStageDescription(getString(R.string.activity_sale_receiprProgressDone));
                // ReceiptDefroster passes false and releases the progress dialog itself after
                // loading the next receipt.
                if (clearRec) {
                    progress.release();
                }

                // zamkniecie okna sprzedazy

                if (TAppAndroPos.getInstance().isCloseAfterReceipt())
                    closeSale();
            }
        });
    }

    /**
     * Przypisuje kartę do paragonu.
     */

    private void applyLoyaltyCard(String customerCardCode, app.loyalty.LoyaltySession customerCard) {
        // The outer try catches loyalty rule errors and runtime errors from the whole assignment;
        // both are only logged.
        try { // try (1)

            // sprawdzenie czy karta określa fiskalne wydanie prezentu

            if (customerCard.isReady()) { // fiskalne wydanie prezentu

                // przypisanie karty

                receipt.setCustomerCard(customerCardCode);
                // Session stored on the receipt so goToTotal and SubtotalTask can prepare it
                // later.
                receipt.setLoyaltySession(customerCard);

                // dodaję dodatkową pozycję

                customerCard.loadReceipt(new app.receipt3.SaleAdapter(receipt));

                // odświeżam listę pozycji paragonu

                receipt.refresh();

                // przypisanie klienta do paragonu
                // na podstawie numeru karty

                try { // try (2)

                    // wyszukuje klienta na podstawie
                    // numeru karty

                    Customer customer = TAppAndroPos.getInstance()
                            .getDatabase().findCustomerByCard(customerCardCode);

                    // przypisuję do paragonu klienta

                    receipt.setCustomerId(customer.getId());

                } catch (Exception e2) {
                    // The card stays assigned even when no customer was found for it.
                    AppContext.getLogger()
                            .logWithCause(Level.WARNING, "Nie przypisano klienta do paragonu na podstawie numeru karty", e2);
                } // try (2)

                // ponawiam wyswietlenie stanu paragonu

                showReceipt(receipt);
                // The list changes after loadReceipt may have added lines.
                itemAdapter.notifyDataSetChanged();

            } else { // wydanie prezentu nie jest fiskalne

                // A session that is not ready carries a message in its session id; an empty id
                // means the card was not found.
                String accountId = customerCard.getSessionId();
                if (accountId.length() > 0) {
                    // The same text is used as title and message.
                    TAppAndroPos.getDialogs().showInfo(this, accountId, accountId, this);
                } else {
                    TAppAndroPos.getDialogs().showInfo(this, "Podana karta nie została znaleziona",
                            "Podana karta nie została znaleziona", this);
                }
            }

        } catch (app.loyalty.RuleException e1) {
            // Rule failures are logged as warnings and the card is not assigned.
            AppContext.getLogger()
                    .logWithCause(Level.WARNING, "Nie przypisano sesji lojalnościowej dla fiskalnego wydania prezentu", e1);
        } catch (RuntimeException e) {
            AppContext.getLogger()
                    .logWithCause(Level.WARNING, "Inny błąd przypisywania sesji lojalnościowej w oparciu o numer karty", e);
        } // try (1)
    }

    /**
     * Po sprawdzeniu uprawnień nalicza rabat wskazany przez przycisk; bez wprowadzonej wartości
     * wyświetla okno jej wprowadzania.
     *
     * @param action typ akcji odnoszącej się do parametrów rabatu.
     */

    private void showDiscountDialog(final ActionType action) {
    	// The permission is checked first; in the callback a typed value applies the discount at
    	// once, and no value opens a numpad seeded with the receipt total.
    	AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(boolean confirmed) {
                // The guard is raised inside the callback, after the permission dialog closed.
                if (isSingleKeyPress()) {
                    if (confirmed) {
                        // wyznaczam typ rabatu

                        String s = new String(input);
                        // Maps the button action to the discount type and the dialog title.
                        final Discount.DiscountType discountType;
                        int title;

                        switch (action) {
                            case actn_DiscountPercItem:
                                discountType = Discount.DiscountType.dtItemPercent;
                                title = R.string.btn_DiscountPercItem_sdesc;
                                break;
                            case actn_DiscountPercItemPermanent:
                                discountType = Discount.DiscountType.dtItemPercentPermanent;
                                title = R.string.btn_DiscountPercItemPermanent_sdesc;
                                break;
                            case actn_DiscountValueItem:
                                discountType = Discount.DiscountType.dtItemValue;
                                title = R.string.btn_DiscountValueItem_sdesc;
                                break;
                            case actn_DiscountValueItemPermanent:
                                discountType = Discount.DiscountType.dtItemValuePermanent;
                                title = R.string.btn_DiscountValueItemPermanent_sdesc;
                                break;
                            case actn_DiscountPercReceipt:
                                discountType = Discount.DiscountType.dtReceiptPercent;
                                title = R.string.btn_DiscountPercReceipt_sdesc;
                                break;
                            case actn_DiscountValueReceipt:
                                discountType = Discount.DiscountType.dtReceiptValue;
                                title = R.string.btn_DiscountValueReceipt_sdesc;
                                break;
                            // Any other action gives dtNone with a dummy title.
                            default:
                                discountType = Discount.DiscountType.dtNone;
                                title = R.string.app_dummy;
                                break;
                        }

                        // Typed value example: input "10" with actn_DiscountPercItem adds a 10%
                        // discount on the item.
                        if (!s.isEmpty()) {
                            // wyznaczenie wartości rabatu

                            try {
                                // Parsing failures go to the catch below and are shown.
                                Decimal amount = Amounts.parse(s);
                                Discount itemDiscount = new Discount(discountType, amount, Discount.DiscountSource.dsManual, "");
                                receipt.addDiscount(itemDiscount);

                                itemAdapter.notifyDataSetChanged();
                                display.setAmount(receipt.getTotal());
                            } catch (Exception e) {
                                showError(e);
                            }
                            // Clears input and releases the guard after either outcome.
                            input = "";
                            updateSummary(receipt, input, true);
                            resetCounter();
                        } else  {


                            // The numpad returns the amount as a Decimal.
                            NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
                                @Override
                                public void onCancel2() {
                                }

                                @Override
                                public void onConfirm(Decimal amount, String s, String details) {

                                    try {

                                        Discount itemDiscount =
                                                new Discount(discountType, amount, Discount.DiscountSource.dsManual, "");
                                        receipt.addDiscount(itemDiscount);

                                        display.setAmount(receipt.getTotal());
                                        input = "";
                                        itemAdapter.notifyDataSetChanged();
                                        updateSummary(receipt, input, true);
                                    } catch (Exception e) {
                                        showError(e);
                                        resetCounter();
                                    }
                                }

                                @Override
                                public void onValueChanged(String message) {
                                }
                            };
                            // The dialog starts at the current receipt total.
                            Decimal originalPrice = receipt.getTotal();
                            // Two decimal places, no dotless entry.
                            NumpadDialog dmn = new NumpadDialog(getString(title), "", 2, false, originalPrice.format("0.00"), true, false, listener, ActivitySale.this);
                            dmn.show(ActivitySale.this.getSupportFragmentManager(), "");
                        }
                    } else {
                        // A refused check is passed back to the confirmation service with this
                        // activity as listener.
                        AuthHandler confirmationService = TAppAndroPos.getInstance().getConfirmationService();
                        confirmationService.requestAuthorization(Permission.DiscountAndPriceModify, ActivitySale.this,
                                null, ActivitySale.this);
                    }
                }
            }
        };
        // Starts the permission check; everything above runs in its callback.
        TAppAndroPos.getInstance().getConfirmationService().checkPermission(Permission.DiscountAndPriceModify, this, callback);
    }

    /**
     * Wyświetla dialog konfiguracji przycisków.
     *
     * @param button definicja przycisku
     */

    private void assignButtonFunction(final SaleButton button) {
    	// After the ButtonsOnScreenConfig check the list of button functions is shown; the choice
    	// reaches ShortcutListener for this button.
    	AuthCallback callback
                = new AuthCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {

                    // budowa listy dostepnych typów przycisków

                    SelectionDialogFragment selectionDialog =
                            new SelectionDialogFragment(getString(R.string.dlg_SelectButton_title), false, new ButtonsSource(ActivitySale.this),
                                    new ShortcutListener(button), true);
                    // Tagged so it can be found through the fragment manager.
                    selectionDialog.show(ActivitySale.this.getSupportFragmentManager(), "TAG_BTN_SELECTION");

                } else {
                    // A refused check is passed back to the confirmation service.
                    AuthHandler confirmationService = TAppAndroPos.getInstance().getConfirmationService();
                    confirmationService.requestAuthorization(Permission.ButtonsOnScreenConfig, ActivitySale.this, null,
                            null);
                }
            }
        };
        TAppAndroPos.getInstance().getConfirmationService().checkPermission(Permission.ButtonsOnScreenConfig, this, callback);
    }

    /**
     * Przypisuje kartę do paragonu.
     */

    private void confirmEntry(ButtonSpec button, String cardNumber) {
        try {

            // An empty card number does nothing except the reset below.
            if (!cardNumber.isEmpty()) {
                if (isSingleKeyPress()) {
                    // The guard is released only when applyCustomerCard returned true; it throws
                    // on failures, which leaves the release to showError.
                    if (applyCustomerCard(cardNumber, false)) {
                        resetCounter();
                    }
                }
            }

        } finally {

            // reset edycji
            input = "";
            // In finally so the input is cleared even when the card was rejected.
            updateSummary(receipt, input, true);
        }
    }

    // wyznaczanie stylu przycisku

    private void styleButton(final ButtonSpec action, Button pb) {
        // wyznaczenie ikony wyrozniku

        Drawable drawable = null;
        // Drawable resource id used when no bitmap drawable is built.
        int icon = 0;

        // wyznaczenie ikony

        switch (action.getActionType()) {
            // These shortcut types get no icon: icon stays 0.
            case actn_ShortcutDiscountDefined:
            case actn_ShortcutGroup:
            case actn_ShortcutPanel:
                break;
            case actn_ShortcutProduct:
                if (!AppContext.getInstance().getDeviceInfo().isCompact()) {
                    // The image is scaled to 72 by 72 pixels without filtering.
                    Bitmap bitmap = Bitmap.createScaledBitmap(TAppAndroPos.getInstance()
                            .getImageCache(TAppAndroPos.ImageCacheGroup.Panels)
                            .get(String.format("%s.png", action.getParameter()), false), 72, 72, false);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                }
                break;

            case actn_ShortcutRunExternalApp:
                try {
                    // The installed app's own icon; any failure leaves the button without a
                    // picture.
                    drawable = InstalledAppsProvider.getInstance(this, null)
                            .getRunExternalIcon(action.getParameter());
                } catch (Throwable e) {
                    // brak ikony - przycisk bez obrazka
                }
                break;
            case actn_ShortcutPayment:
                try {
                    PaymentItemsProvider paymentRegistry = PaymentItemsProvider
                            .getInstance(this, null);
                    PaymentItemsProvider.PaymentEntry paymentType = paymentRegistry
                            .findByKey(action.getParameter());
                    // The payment entry's icon, or 0 when the key is unknown.
                    icon = (paymentType != null) ? paymentType.getButtonIconId() : 0;
                    break;
                } catch (Throwable th) {
                    // brak ikony - przycisk bez obrazka
                }
                break;
            default: {
                TypedValue typedValue = new TypedValue();
                // Other actions take the icon from the theme attribute of their definition.
                getTheme().resolveAttribute(action.getIconAttr(), typedValue, true);
                icon = typedValue.resourceId;
                break;
            }
        }

        // A bitmap drawable wins over the resource id; both go on top of the text.
        if (drawable == null) {
            pb.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        } else {
            pb.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }

        // A button with a template shows it expanded, for example a payment key showing the total
        // in its currency.
        if (action.getTemplate().isEmpty()) {
            pb.setText(action.getCaption());
        } else {
        	pb.setText(expandTotalTemplate(action));
        }
    }

    /**
     * Uruchamia w tle zmianę kasjera.
     *
     * @param reportDesc definicja raportu zmiany kasjera
     * @param clearReceipt  true - przed zmianą anulowany jest bieżący paragon
     * @param callback      nadzorca wykonania
     */

    private void startCashierShift(
            final CashierShiftDialog.CashierShiftMode reportDesc,
            boolean clearReceipt, final ResultCallback callback,
            boolean showReport) {
        // Failures before the worker thread starts are caught below and reported to the callback.
        try {

            // anulowanie bieżącego paragonu

            if (clearReceipt) {

                // anulowanie paragonu w bazie danych

                try {
                    // A database failure is logged and the screen is reset anyway.
                    receipt.cancel();
                } catch (DatabaseException e) {
                    AppContext.getLogger().log(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie",
                            e);
                }

                // Clears the list, function mode and page index.
                resetSale();
            }

            // utworzenie oczekiwania i uruchomienie zadania w tle

            WaitDialog waitDialog = new WaitDialog(this);
            waitDialog.setTitle(getString(R.string.activity_sale_makingCashierShift));
            waitDialog.setIndeterminate(true);
            waitDialog.setCancelable(false);
            waitDialog.setProgressStyle(0);
            waitDialog.setOwner(this);

            ProgressDialogReporter completionCallback =
                    new ProgressDialogReporter(waitDialog, this);

            TAppAndroPos app = TAppAndroPos.getInstance();
            // The shift is the open shift of the logged-in user.
            int salesmanId = app.getShiftManager().getOpenShiftId(app.getOperatorId());

            // Both outcomes release the guard through onCancel before forwarding to the caller's
            // callback with null.
            ResultCallback resultCallback
                    = new ResultCallback() {

                @Override
                public void onSuccess(Object result) {
                    ActivitySale.this.onCancel(null);
                    if (callback != null) callback.onSuccess(null);
                }

                @Override
                public void onFailure(Object result) {
                    ActivitySale.this.onCancel(null);
                    if (callback != null) callback.onFailure(null);
                }
            };

            // The shift report and closing run on their own thread.
            Runnable startCashierTask = new CashierShiftRunnable(this, completionCallback, reportDesc,
                    salesmanId, null, resultCallback, showReport);
            new Thread(startCashierTask, "TCashierShiftRunnable").start();

        } catch (Throwable e) {
            // Clears typed input and redraws before showing the error.
            input = "";
            showReceipt(receipt);
            showError(e);

            onCancel(null);
            // Failure is reported even though the work never started.
            if (callback != null) callback.onFailure(null);
        }
    }

    /**
     * Wyświetla podsumowanie paragonu oraz aktualnie wprowadzane dane.
     */

    private void updateSummary(ReceiptEditor receipt, String counter, boolean showElapsedTime) {
        // the customer second screen shows the receipt's lines and total (CustomerScreenSync.onMessage)
        if (receipt != null && TAppAndroPos.getInstance().getCustomerScreen() != null) TAppAndroPos.getInstance().getCustomerScreen().onMessage(receipt);
        // In entry mode the typed value has its own field and the amount field keeps the total.
        if (display.isEntryMode()) {
            display.setEntry(counter);
            display.setAmount((receipt != null) ? receipt
                    .getTotal().format("0.00") : "0.00");
        } else if (!counter.isEmpty()) {
            display.setAmount(counter);
        } else {
            display.setAmount((receipt != null) ? receipt
                    .getTotal().format("0.00") : "0.00");
        }

        // Compact devices show an extra amount from the receipt, zero without a receipt.
        if (showElapsedTime && AppContext.getInstance().getDeviceInfo().isCompact()) {
            if (receipt == null) {
                display.setExtraAmount(Amounts.ZERO);
            } else {
                display.setExtraAmount(receipt.getExtraAmount());
            }
        }

        // Payment shortcut captions can contain the total, so they are restyled with it.
        if (showElapsedTime) {
            bindPaymentShortcuts();
        }

        // The status line, such as a product name hint, is cleared when nothing is typed.
        if (counter.length() == 0) {
        	display.setStatus("");
        }
    }
	// ---- members from ActivitySale.4.java ----


    private void confirmCancelReceipt(final ReceiptItem receiptItem) {
        // Removing the only line leaves an empty receipt, so it needs ReceiptCancel; otherwise
        // ReceiptItemStorno is enough.
        final Permission confirmationType = receipt.getItemCount() == 1 ? Permission.ReceiptCancel : Permission.ReceiptItemStorno;
        AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(boolean confirm) {
                if (confirm) {
                    try {
                        // A line linked to a parent is first unlinked from it.
                        if (receiptItem.getParentItem() != null) {
                            receiptItem.getParentItem().setLinkedItem((ReceiptItem) null);
                        }
                        // The editor cancels the line, then the list drops it.
                        receipt.cancelItem(receiptItem.getUuid(), true);
                        itemAdapter.removeItem(receiptItem);
                        // A linked line, such as a package of the product, is cancelled and
                        // removed with it.
                        ReceiptItem relation = receiptItem.getLinkedItem();
                        if (relation != null) {
                            receipt.cancelItem(relation.getUuid(), true);
                            itemAdapter.removeItem(relation);
                        }
                        selectItem(receiptItem.getUuid());
                    } catch (Throwable error) {
                        // NullPointerExceptions are not shown; any other failure is.
                        if (!(error instanceof NullPointerException)) {
                            showError(error);
                        }
                    }
                } else {
                    TAppAndroPos.getInstance().getAuthorization().reportDenied(confirmationType, ActivitySale.this, null, null);
                    // Redraws the list, which may show a pending change.
                    itemAdapter.notifyDataSetChanged();
                }
            }
        };
        // Everything above runs in the permission callback.
        TAppAndroPos.getInstance().getAuthorization().checkPermission(confirmationType, this, callback);
    }

    private void offerInvoiceFromReceipt(final Receipt document, final ReceiptEditor receipt) {
        java.util.List<Receipt> result_list;
        try {
            // Looks up documents already linked to this receipt as invoices.
            result_list = TAppAndroPos.getInstance().getDatabase().listRelated(document.getDecimals(), document.getNumber(), PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt);
        } catch (DatabaseException ex) {
            TAppAndroPos.getDialogs().showError(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
            return;
        }
        // Without an earlier invoice the invoice dialog opens at once.
        if (result_list == null || result_list.size() == 0) {
            buttonsPager = new InvoiceIssueDialog(document, DocumentType.dtInvoiceFromReceipt, receipt, this, null);
            // The dialog is kept in buttonsPager so customer results and printing reach it.
            buttonsPager.show(getSupportFragmentManager(), "");
        } else {
            // showChoice blocks until answered, so it runs on a worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] buttons = {getString(R.string.activity_sale_invoiceExists_newInvoice), getString(R.string.activity_sale_invoiceExists_viewInvoice)};
                    // 0 issues a new invoice, 1 lists the existing ones, any other answer does
                    // nothing.
                    int option = TAppAndroPos.getDialogs().showChoice(ActivitySale.this, getString(R.string.alertUi_question), getString(R.string.activity_sale_invoiceExists), buttons, true);
                    if (option == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Created on the UI thread like the direct case above.
                                buttonsPager = new InvoiceIssueDialog(document, DocumentType.dtInvoiceFromReceipt, receipt, ActivitySale.this, null);
                                buttonsPager.show(getSupportFragmentManager(), "");
                            }
                        });
                    }
                    if (option == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ActivitySale.this, ActivityInvoiceForReceiptList.class);
                                // The receipt is identified by the same two values used for the
                                // lookup.
                                intent.putExtra("ReceiptID", document.getDecimals());
                                intent.putExtra("PosID", document.getNumber());
                                startActivity(intent);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void openInvoice(final Receipt document, final DocumentType type, final ReceiptEditor receipt) {
        // Invoice from receipt skips the permission check here and goes through
        // offerInvoiceFromReceipt.
        if (type == DocumentType.dtInvoiceFromReceipt) {
            offerInvoiceFromReceipt(document, receipt);
        } else {
            Permission ctype;
            // Returns and corrections need SaleCorrections; any other type, such as a plain
            // invoice, needs IssueInvoice.
            switch(type) {
                case dtReturnToReceipt:
                case dtInvoiceCorrection:
                    ctype = Permission.SaleCorrections;
                    break;
                default:
                    ctype = Permission.IssueInvoice;
                    break;
            }
            final Permission confirmationType = ctype;
            AuthCallback callback = new AuthCallback() {
                @Override
                public void onResult(boolean confirm) {
                    if (confirm) {
                        // The dialog is kept in buttonsPager for later results and printing.
                        buttonsPager = new InvoiceIssueDialog(document, type, receipt, ActivitySale.this, null);
                        buttonsPager.show(getSupportFragmentManager(), "");
                    } else {
                        // Refusal is reported for the same permission that was checked.
                        TAppAndroPos.getInstance().getAuthorization().reportDenied(confirmationType, ActivitySale.this, null, null);
                    }
                }
            };
            TAppAndroPos.getInstance().getAuthorization().checkPermission(ctype, this, callback);
        }
    }

    private void addSaleItem(ReceiptEditorItem request) {
        // The editor adds the line and returns it, then the list shows and selects it.
        ReceiptItem receiptItem = receipt.addItem(request);
        itemAdapter.addItem(receiptItem);
        selectItem(receiptItem.getUuid());
    }

    private void addItem(Product operator, int quantityMultiplier) {
        // Without a product object the second argument is used as the product id and the product
        // is loaded.
        if (operator == null) {
            // A load failure is shown and nothing is added.
            try { operator = docSession.getProduct(quantityMultiplier); } catch (DatabaseException e) { showError(e); return; }
        }
        Receipt doc = receipt.getReceipt();
        // A pending line is built around the product before it joins the receipt.
        final ReceiptEditorItem isr = new ReceiptEditorItem(receipt, new ReceiptItem(doc, operator, null), true, null);
        // Its stock info reports whether every set component can use its defaults.
        app.order.Order validation = isr.getStockInfo();
        // A set whose components are all obligatory with their default elements is added at once;
        // any other goes through the set dialog, where its elements are chosen.
        if (validation.allDefinitionsValid()) {
            try {
                addSaleItem(isr);
            } catch (RuntimeException ex) {
                input = "";
                showReceipt(receipt);
                showError(ex);
            }
        } else {
            // Otherwise the set dialog lets the cashier choose the components first.
            MelviLixSaleDialog csd = new MelviLixSaleDialog(null);
            try { csd.setGastroSale(isr, new ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    try {
                        // Added only after the dialog's success.
                        addSaleItem(isr);
                    } catch (Exception ex) {
                        input = "";
                        showReceipt(receipt);
                        showError(ex);
                    }
                }

                // A cancelled set dialog adds nothing.
                @Override
                public void onFailure(Object o) {
                }
            }); } catch (DatabaseException e) { showError(e); return; }
            csd.show(getSupportFragmentManager(), "");
        }
    }

    private void updateItemAmount(Decimal amount, ReceiptItem receiptItem) {
        try {
            // A negative line, such as a returned item, gets the entered value negated; example:
            // line -2 and entered 3 give -3.
            if (receiptItem.getQuantity().isNegative()) {
                amount = amount.negate();
            }
            // The editor changes the line, then the list and summary are redrawn.
            receipt.changeItemQuantity(receiptItem.getUuid(), amount);
            itemAdapter.notifyDataSetChanged();
            input = "";
            updateSummary(receipt, input, true);
        } catch (Throwable error) {
            // Any failure is shown; typed input is then left unchanged.
            showError(error);
        }
    }

    private void createInvoice(boolean marza) throws ReceiptException {
        if (isSingleKeyPress()) {
            // Only a receipt with lines can become an invoice; otherwise an info is shown and the
            // guard released.
            if (receipt.getReceipt().getItemCount() > 0) {
                // The sale worker can refuse to start a sale; then nothing happens.
                if (!actionPanel.canStartSale()) {
                    return;
                }
                // The document type is set before the margin check below.
                receipt.setDocumentType(DocumentType.dtInvoice);
                try {
                    // A margin invoice needs the VAT rate with id -3 and a printer letter for it.
                    if (marza) {
                        VatRateList vtable = AppContext.getApp().getDatabase().getVatRates(true, true, false);
                        VatRate vatMarza = vtable.getByVatRateId(-3);
                        if (vatMarza == null || vtable.getLetter(vatMarza) == null) {
                            throw new Exception(getString(R.string.activity_sale_noVatMarzaDefined));
                        }
                    }
                    // Flags every line according to the margin choice.
                    receipt.getReceipt().setAllItemsFlag(marza);
                } catch (Exception e) {
                    // Any failure becomes a ReceiptException for handleKeyAction to show.
                    throw new ReceiptException(e.getMessage());
                }
                // openInvoice checks IssueInvoice before the invoice dialog opens.
                openInvoice(receipt.getReceipt(), DocumentType.dtInvoice, receipt);
            } else {
                AppContext.getDialogs().showInfo(this, R.string.activity_sale_invoiceNoItems);
                resetCounter();
            }
        }
    }

    /**
     * External release (WZ) of the open receipt's lines, of the key's kind (its own number series
     * and printout title): the editor takes the release type as the invoice key gives its type, and
     * the document is closed as a paid one is (saved, printed as the printer's release document,
     * ReceiptFiscalizer.fiscalizeExternalRelease); a release document carries no payment.
     */
    private void issueExternalRelease(Receipt.WzKind kind) {
        // Second presses are ignored.
        if (!isSingleKeyPress()) {
            return;
        }
        // An empty receipt or a refused sale start only releases the guard.
        if (receipt.getItemCount() == 0 || !actionPanel.canStartSale()) {
            resetCounter();
            return;
        }
        // The editor is switched to the external release type before acceptance.
        receipt.setDocumentType(DocumentType.dtReceiptExternalRelease);
        // The release kind's code goes on the document so its series and title follow it.
        receipt.getReceipt().setReceiptTypeCode(kind.getCode());
        // Closes the document directly as a paid receipt would, with no payment dialog.
        onPaymentCompleted(receipt);
    }

    private void layoutButtons(View[] lt_bottom) {
        // Nothing changes unless the D buttons are enabled.
        if (AppContext.getApp().isButtonsDEnabled()) {
            PrefsNamespace basicSection = AppContext.getApp().getSection("Basic");
            // Rows default to 3 and columns to 6; unparsable values fall back to the same numbers.
            int buttonsDSize = StringUtils.toInt(basicSection.getString("ButtonsDSize", "3"), 3);
            int buttonsDColumns = StringUtils.toInt(basicSection.getString("ButtonsDColumns", "6"), 6);

            // Ids of the 6th and 5th column buttons of rows one to five.
            int[] columns6 = {R.id.btn_sale_D6, R.id.btn_sale_D12, R.id.btn_sale_D18, R.id.btn_sale_D24, R.id.btn_sale_D30};
            int[] columns5 = {R.id.btn_sale_D5, R.id.btn_sale_D11, R.id.btn_sale_D17, R.id.btn_sale_D23, R.id.btn_sale_D29};

            // Applied to every bottom page.
            for (View lv_bottom : lt_bottom) {
                LinearLayout lt_buttons_D1 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D1);
                LinearLayout lt_buttons_D2 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D2);
                LinearLayout lt_buttons_D3 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D3);
                LinearLayout lt_buttons_D4 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D4);
                LinearLayout lt_buttons_D5 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D5);

                // All five rows are hidden first so only the configured ones are shown again.
                lt_buttons_D1.setVisibility(View.GONE);
                lt_buttons_D2.setVisibility(View.GONE);
                lt_buttons_D3.setVisibility(View.GONE);
                lt_buttons_D4.setVisibility(View.GONE);
                lt_buttons_D5.setVisibility(View.GONE);

                // Falls through so that every row up to the configured count is shown.
                switch (buttonsDSize) {
                    // Example: size 3 enters at case 3 and shows rows D3, D2 and D1; a value
                    // outside 1 to 5 leaves every row hidden.
                    case 5:
                        lt_buttons_D5.setVisibility(View.VISIBLE);
                    case 4:
                        lt_buttons_D4.setVisibility(View.VISIBLE);
                    case 3:
                        lt_buttons_D3.setVisibility(View.VISIBLE);
                    case 2:
                        lt_buttons_D2.setVisibility(View.VISIBLE);
                    case 1:
                        lt_buttons_D1.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // Falls through so that with 4 columns both the 5th and 6th column are hidden.
                switch (buttonsDColumns) {
                    // Example: 4 columns hides the 5th and 6th column, 5 columns hides only the
                    // 6th, and 6 or any other value hides none.
                    case 4:
                        for (int b : columns5) {
                            View v = lv_bottom.findViewById(b);
                            v.setVisibility(View.GONE);
                        }
                    case 5:
                        for (int b : columns6) {
                            View v = lv_bottom.findViewById(b);
                            v.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }

                // The weight sum matches the visible columns so the remaining buttons fill the
                // width; example: 4 columns gives a weight sum of 4.
                if (buttonsDColumns < 6) {
                    lt_buttons_D1.setWeightSum(buttonsDColumns);
                    lt_buttons_D2.setWeightSum(buttonsDColumns);
                    lt_buttons_D3.setWeightSum(buttonsDColumns);
                    lt_buttons_D4.setWeightSum(buttonsDColumns);
                    lt_buttons_D5.setWeightSum(buttonsDColumns);
                }
            }
        }
    }

    /**
     * Routes a code by the receipt mode: product check, storno by code, sale (or customer card)
     * and customer card; it returns false only when the sale path reports the code was not sold.
     */
    private boolean handleScan(String scan, boolean sound) {
        boolean sellableResolved = true;
        // Short codes lose their leading zeros, keeping at least one digit.
        if (TAppAndroPos.getInstance().isIgnoreLeadingZeroes()) {
            if (scan.length() <= 5) {
                // The lookahead keeps the last digit when the code is all zeros.
                scan = scan.replaceFirst("^0+(?!$)", "");
            }
        }
        // Any other receipt mode, such as storno by list, does nothing and returns true.
        switch (receipt.getMode()) {
            case nx_CheckProduct:
                // Throws a SaleException for a bad EAN-8 or EAN-13 check digit when the setting is
                // on.
                checkEanChecksum(scan);
                // Finds the product by code for the info dialog.
                Product oCheck = docSession.buildSearchQuery(scan, false);
                if (sound) {
                    ViewUtils.playSound(R.raw.item_scan_beep);
                }
                // In check mode processReceipt shows the product info instead of selling.
                processReceipt(oCheck);
                break;
            case nx_StornoByBarcode:
                checkEanChecksum(scan);
                // Cancels the line with that code.
                removeItem(scan);
                break;
            case nx_PackageReturn:
            case nx_0Default:
                // Codes that match an auto-recognised customer card format are taken as cards,
                // even in sale mode.
                if (isProductCode(scan)) {
                    applyCustomerCard(scan, true);
                } else {
                    checkEanChecksum(scan);
                    // The beep plays only when the product was sold.
                    sellableResolved = addProductById(scan);
                    if (sellableResolved && sound) {
                        ViewUtils.playSound(R.raw.item_scan_beep);
                    }
                }
                break;
            case nx_CustomerCard:
                // In card mode the code is always taken as a card.
                applyCustomerCard(scan, sound);
                break;
        }
        return sellableResolved;
    }


  // Wyliczenie wyniku w osobnym wątku; stan odczytywany przez metody synchronizowane
  class ResultRunner implements Runnable {
    /**
     * Same completion and outcome fields as BackgroundTask, for one scale reading.
     */
    private volatile boolean finished = false;
    private volatile boolean succeeded = false;
    private volatile Exception error = null;
    private volatile Decimal result = null;
    private volatile Scale supplier;

    /**
     * Wraps one scale; reading starts when a thread runs this object.
     */
    ResultRunner(Scale supplier) {
      this.supplier = supplier;
    }

    public synchronized boolean isFinished() {
      return finished;
    }

    public synchronized boolean isSucceeded() {
      return succeeded;
    }

    public synchronized Exception getError() {
      return error;
    }

    public synchronized Decimal getResult() {
      return result;
    }

    @Override
    public void run() {
      try {
        // Blocks until the scale answers or throws.
        result = supplier.readWeight();
        // The outcome is set before finished.
        succeeded = true;
      } catch (Exception ex) {
        error = ex;
        succeeded = false;
      }
      // Completion is marked last.
      finished = true;
    }
  };;

  // Anulowanie paragonu
  private void cancelReceipt() {

    // Pytaj użytkownika o anulowanie paragonu?
    final AuthCallback callback = new AuthCallback() {
      // The ReceiptCancel confirmation comes first; then a receipt with lines or an id is
      // cancelled after a question, and an empty unsaved one is just cleared.
      @Override
      public void onResult(final boolean confirmed) {
        // The guard is raised inside the callback, after the permission dialog.
        if (isSingleKeyPress()) {
          if (confirmed) {

            // A receipt with an id but no lines, such as a restored frozen receipt, still asks
            // before cancelling.
            if ((receipt.getReceiptId() != 0) || (receipt.getItemCount() != 0)){

              // Pokaż okienko z zapytaniem
              new Thread(new Runnable() {
                @Override
                public void run() {
                  // askQuestion blocks, so it runs on the worker thread.
                  AlertService.DialogResult answer = AppContext.getDialogHelper().askQuestion(ActivitySale.this, R.string.alertUi_question, R.string.activity_sale_wannaCancelReceipt, false);
                  if (answer == AlertService.DialogResult.YES) {
                    runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        try {
                          // A database failure is logged and the screen is still reset.
                          receipt.cancel();
                        } catch (DatabaseException ex) {
                          AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie", ex);
                        }
                        // Any storno, check or return mode ends with the cancel.
                        receipt.setMode(ReceiptEditor.ReceiptMode.nx_0Default);
                        resetSale();
                        resetCounter();
                      }
                    });
                  } else {
                    resetCounter();
                  }
                }
              }, "onBtnActionCancelReceipt").start();
            } else {
              // An empty, unsaved receipt is cleared without a question.
              receipt.clear();
              showReceipt(receipt);
              resetCounter();
            }
          } else {

            // Informacja o błędzie
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(Permission.ReceiptCancel, ActivitySale.this, null, ActivitySale.this);
          }
        }
      }
    };

    // Zawołaj powiadomienie
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(Permission.ReceiptCancel, ActivitySale.this, callback);
  }


  /**
   * Blocking check used before opening other screens: it returns true when there are no lines or
   * the open receipt was cancelled, and must run off the UI thread because it waits in a sleep
   * loop for the UI-thread callback.
   */
  private boolean confirmCancelReceipt(final AuthHandler manager) {
    AlertService.DialogResult answer;

    // Flagi
    cancelingReceipt = false;
    cancelAllowed = true;

    // Sprawdź czy paragon jest aktywny
    if ((receipt == null) || (receipt.getItemCount() == 0)){
      // A missing or empty receipt needs no cancel.
      return cancelAllowed;

    } else {

      // Pytaj użytkownika o anulowanie paragonu?
      answer = AppContext.getDialogHelper().askQuestion(ActivitySale.this, R.string.alertUi_question, R.string.activity_sale_wannaCancelReceiptWhenReceiptActive, false);
      // Only YES leads to the cancel permission.
      if (answer == AlertService.DialogResult.YES) {

        // Set before the request is posted, so the wait loop below holds until the callback clears
        // it.
        cancelingReceipt = true;

        // Audytuj akcje anulowania paragonu
        final AuthCallback callback = new AuthCallback() {
          @Override
          public void onResult(boolean confirmed) {
            // Cancelled and reset: cancelAllowed stays true.
            if (confirmed) {
              try {
                receipt.cancel();
                resetSale();
              } catch (DatabaseException ex) {
                AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie", ex);
                // A database failure counts as not cancelled.
                cancelAllowed = false;
              }
            } else {

              // Informacja o błędzie
              TAppAndroPos.getInstance().getConfirmationManager().reportDenied(Permission.ReceiptCancel, ActivitySale.this, null, null);
              // Refusal counts as not cancelled.
              cancelAllowed = false;
            }
            // Releases the waiting worker thread.
            cancelingReceipt = false;
          }
        };

        // Zawołaj powiadomienie
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
          try {
            // The permission dialog must start on the UI thread.
            manager.requestConfirmation(Permission.ReceiptCancel, ActivitySale.this, callback);
          } catch (Throwable e) {
            // A failure to start it also releases the wait with a negative result.
            cancelingReceipt = false;
            cancelAllowed = false;
          }
          }
        });

      } else {

        // Operacja anulowana
        cancelAllowed = false;
      }

      // Poczekaj na zakończenie obsługi anulowania paragonu ewentualnie na błąd
      while (cancelingReceipt) StringUtils.sleep(10);
    }

    // Zwróc wynik
    return cancelAllowed;
  }

  private void reloadReceipt() {
    // Opens the permanent price level choice.
    selectPriceLevel(true);
  }

  private void goBack() {
    // Exiting the sale screen goes through the same questions as the Back key.
    onBackPressed();
  }

  // Stornowanie paragonu na liście
  private void toggleStornoByList() {
    // Storno-by-list mode makes a click on a line offer its storno; pressing again returns to the
    // default mode.
    ReceiptEditor.ReceiptMode mode = (receipt.getMode() == ReceiptEditor.ReceiptMode.nx_StornoByList
                              ? ReceiptEditor.ReceiptMode.nx_0Default
                              : ReceiptEditor.ReceiptMode.nx_StornoByList);
    // Switches to or from storno-by-list mode and then redraws the screen.
    receipt.setMode(mode);
    showReceipt(receipt);
  }

  // Stornowanie pozycji wg kodu kreskowego pisanego z klawiatury
  private void stornoByBarcode() {

    // Pytaj użytkownika o autoryzację storna?
    final AuthCallback callback = new AuthCallback() {
      // After the ReceiptItemStorno check, a typed code is cancelled at once; with no typed code
      // storno-by-code mode is switched, so later scans cancel lines.
      @Override
      public void onResult(boolean ok) {
        if (ok){
          try {

            // Stornuj wg. kodu pisanego z klawiatury
            String barcode = new String(input);
            if (barcode.isEmpty()){
              ReceiptEditor.ReceiptMode mode = (receipt.getMode() == ReceiptEditor.ReceiptMode.nx_StornoByBarcode
                      ? ReceiptEditor.ReceiptMode.nx_0Default
                      : ReceiptEditor.ReceiptMode.nx_StornoByBarcode);
              receipt.setMode(mode);
              showReceipt(receipt);
            } else {
              // Cancels the line with the typed code and clears the input.
              removeItem(barcode);
              input = "";
              updateSummary(receipt, input, true);
            }
          } catch (Throwable e) {

            // Operacja stornowania nie powiodła się
            input = "";
            // On failure input is cleared and the error shown.
            showReceipt(receipt);
            showError(e);
          }
        } else {

          // Nie wolno stornować
          TAppAndroPos.getInstance().getConfirmationManager().reportDenied(Permission.ReceiptItemStorno, ActivitySale.this, null, null);
        }
      }
    };
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(Permission.ReceiptItemStorno, this, callback);
  }

  // Stornowanie ostatniej wprowadzonej pozycji paragonu
  private void stornoLastItem() {

    // Removes the last line after the ReceiptLastItemStorno check; a parent line of it is taken
    // off the list too.
    final AuthCallback callback = new AuthCallback() {
      @Override
      public void onResult(boolean ok) {

        // The guard is raised inside the callback.
        if (isSingleKeyPress()) {
          if (ok) {
            try {
              // The editor removes and returns the last line.
              ReceiptItem currentItem = receipt.removeLastItem();
              // Sprawdź pozycję nadrzędną paragonu
              ReceiptItem parentItem = currentItem.getParentItem();
              if (parentItem != null){
                // The parent line is dropped from the list as well.
                itemAdapter.removeItem(parentItem);
              }
              itemAdapter.removeItem(currentItem);
              // Pokaż nowy stan paragonu
              showReceipt(receipt);
              // Released after success; the failure path releases it too.
              resetCounter();
            } catch (Throwable e) {
              resetCounter();
              showError(e);
            }
          } else {
            // Nie wolno stornować ostatniej pozycji
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(Permission.ReceiptLastItemStorno, ActivitySale.this, null, ActivitySale.this);
          }
        }
      }
    };
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(Permission.ReceiptLastItemStorno, this, callback);
  }

  // Wprowadzenie PLU z klawiatury albo w okienku
  private void enterPlu() {
    // While DelayedRefresh accepts a receipt, the key only clears the typed input.
    if (acceptingReceipt){

      // Zgłoś informację do logu
      AppContext.getLogger().log(Level.WARNING, "Anulowano naciśnięcie PLU - trwa akceptacja paragonu");

      input = "";
      display.setEntry("");
      display.setStatus("");

    } else {

      // Wprowadzono kod?
      String barcode = new String(input);
      // A typed code is processed like a scan, with the beep.
      if (!barcode.isEmpty()) {

        // Input is cleared only when the scan returned true, so an unsold code stays typed for
        // correction.
        if (handleScan(barcode, true)) {

          // Usun wpisane dane
          input = "";
          updateSummary(receipt, input, true);
        }

      } else if (isSingleKeyPress()) {

        // With nothing typed, a numpad asks for the code.
        NumpadDialog.NumpadListener dialogClosed = new NumpadDialog.NumpadListener() {
          @Override
          public void onCancel2() {
            // Usun wpisane dane
            updateSummary(receipt, "", false);
            // Releases the guard when the dialog closes.
            onCancel(null);
          }

          @Override
          public void onValueChanged(String fiscalMessage) {
            // Poinformuj użytkownika o nazwie produktu
            showProductNameByBarcode(fiscalMessage);
          }

          @Override
          public void onConfirm(Decimal value, String plu, String password) {
            if (!plu.isEmpty()) {
              boolean needUpdateSummary;
              try {
                // A failure is shown and the summary is cleared instead.
                needUpdateSummary = handleScan(plu, true);
              } catch (Exception e) {
                // Usun wpisane dane
                updateSummary(receipt, "", true);
                showError(e);
                needUpdateSummary = false;
              }
              if (needUpdateSummary) {
                updateSummary(receipt, "", true);
              }
            }
            // Zamknij okienko
            onCancel(null);
          }
        };

        // Zero decimals: the numpad takes a code, not an amount.
        NumpadDialog pd = new NumpadDialog(getString(R.string.activity_sale_enterPlu), getString(R.string.activity_sale_enterPluDesc),
                0, false, "", true, false, dialogClosed);
        pd.show(getSupportFragmentManager(), "");
      }
    }
  }

  private void enterQuantity() {

    // Pobierz wpisaną ilość
    String qty = new String(input);
    // A typed value sets the editor's quantity at once.
    if (!qty.isEmpty()) {
      try {
        // Zmień ilość ostatniej pozycji paragonu
        Decimal quantity = Amounts.parse(qty);
        // Parsing errors are caught below; an invalid value is dropped without a message.
        receipt.setQuantity(quantity);
        // Pokaż efekty zmian
        display.showQuantity(receipt.getQuantity());
      } catch (NumberFormatException ex) {
        // Nieprawidłowa ilość
      } catch (RuntimeException ex) {
        // Other runtime failures are shown.
        showError(ex);
      }

      // Usun wpisane dane
      input = "";
      // The input is cleared on every path of the typed case.
      updateSummary(receipt, input, true);

    } else if (isSingleKeyPress()) {

      // Sprawdź czy mamy wagę
      if (TAppAndroPos.getInstance().isScaleEnabled() && hasScale()) {

        // weighProduct runs isSingleKeyPress again, so the guard raised by this call is released
        // first; without this the second call would return false.
        resetCounter();
        weighProduct();

      } else {

        NumpadDialog.NumpadListener dialogClosed = new NumpadDialog.NumpadListener() {

          @Override
          public void onCancel2() {
          }

          @Override
          public void onValueChanged(String fiscalMessage) {
          }

          @Override
          public void onConfirm(Decimal value, String password, String password2) {
            // A zero quantity is ignored and leaves the editor and input unchanged.
            if (!value.isZero()) {
              try {
                // Zmień ilość ostatniej pozycji paragonu
                receipt.setQuantity(value);
              } catch (RuntimeException ex) {
                showError(ex);
              }
              // Pokaż efekty zmian
              display.showQuantity(receipt.getQuantity());
              // Usun wpisane dane
              input = "";
              // Clears typed input and redraws after the change.
              updateSummary(receipt, input, true);
            }
          }
        };

        // The dialog starts at the editor's current quantity with three decimals.
        Decimal quantity = receipt.getQuantity();

        new NumpadDialog(getString(R.string.activity_sale_enterQuantity), "",
                3, false, quantity.format("0.000"), true, false,
                dialogClosed, this).show(getSupportFragmentManager(), "");
      }
    }
  }

  private void enterPrice() {

    // Wymagaj autoryzacji
    final AuthCallback callback = new AuthCallback() {
      @Override
      public void onResult(boolean ok) {
        // Only after the DiscountAndPriceModify check.
        if (ok){
          // Pobierz wpisaną cenę
          String price = new String(input);
          if (!price.isEmpty()) {
            try {
              // Zmień cenę ostatniej pozycji paragonu
              Decimal newPrice = Amounts.parse(price);
              // In dotless mode a value without a point is in hundredths; example: "1250" becomes
              // 12.50, while "12.5" stays 12.5.
              if (price.contains(".") == false){
                if (TAppAndroPos.getInstance().isDotlessMode()){
                  // Cena wpisana w groszach
                  newPrice = newPrice.movePoint(-2);
                }
              }
              // The price waits in the editor for the next line.
              receipt.setPendingPrice(newPrice);
              // Pokaż efekty zmian
              display.showPrice(receipt.getPendingPrice());
            } catch (NumberFormatException ex) {
              // Nieprawidłowa cena
            } catch (RuntimeException ex) {
              showError(ex);
            }

            // Usun wpisane dane
            input = "";
            // The input is cleared after any outcome of the typed case.
            updateSummary(receipt, input, true);
          } else if (isSingleKeyPress()) {

            NumpadDialog.NumpadListener dialogClosed = new NumpadDialog.NumpadListener() {

              @Override
              public void onCancel2() {
              }

              @Override
              public void onValueChanged(String fiscalMessage) {
              }

              @Override
              public void onConfirm(Decimal value, String password, String password2) {
                try {
                  // Zmień cenę ostatniej pozycji paragonu
                  receipt.setPendingPrice(value);
                } catch (RuntimeException ex) {
                  showError(ex);
                }
                // Pokaż efekty zmian
                display.showPrice(receipt.getPendingPrice());
                // Usun wpisane dane
                input = "";
                updateSummary(receipt, input, true);
              }
            };

            // none entered yet: the dialog starts at zero
            Decimal currentPrice = receipt.getPendingPrice() != null ? receipt.getPendingPrice() : Amounts.ZERO;

            // The numpad follows the dotless setting and starts at the pending price.
            new NumpadDialog(getString(R.string.activity_sale_enterPrice), "", 2,
                    TAppAndroPos.getInstance().isDotlessMode(), currentPrice.format("0.00"), true, false, dialogClosed, ActivitySale.this).show(getSupportFragmentManager(), "");
          }
        } else {

          // Nie wolno wprowadzać cen ręcznie
          TAppAndroPos.getInstance().getConfirmationManager().reportDenied(Permission.DiscountAndPriceModify, ActivitySale.this, null, ActivitySale.this);
        }
      }
    };
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(Permission.DiscountAndPriceModify, this, callback);
  }

  private void createDailyReport() {

    // Daily report after the DailyReportCreate confirmation; the guard is raised in the callback.
    AuthCallback ac = new AuthCallback() {
      @Override
      public void onResult(final boolean confirmed) {

        if (isSingleKeyPress()) {
          if (confirmed) {
            // The daily report runs on the sale worker (its own progress dialog and thread).
            actionPanel.printDailyReportAsync();
          } else {

            // Nie wolno tworzyć raportu
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(Permission.DailyReportCreate, ActivitySale.this, null,  ActivitySale.this);
          }
        }
      }
    };

    // Audytuj funkcję utworzenia raportu
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(Permission.DailyReportCreate, this, ac);
  }

  private void createFiscalReport() {

    // After the DailyReportCreate confirmation the fiscal report dialog opens.
    AuthCallback ac = new AuthCallback() {
      @Override
      public void onResult(final boolean confirmed) {

        if (isSingleKeyPress()) {
          if (confirmed) {
            (new FiscalReportDialog(ActivitySale.this))
								.show(getSupportFragmentManager(), "TAG_FISCALREPORT");

          } else {

            // Nie wolno tworzyć raportu
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(Permission.DailyReportCreate, ActivitySale.this, null,  ActivitySale.this);
          }
        }
      }
    };

    // Audytuj funkcję utworzenia raportu
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(Permission.DailyReportCreate, this, ac);
  }

  private void createOtherReport() {

    // After the OtherReportCreate confirmation the second report dialog opens, under the same tag
    // as the fiscal report dialog.
    AuthCallback ac = new AuthCallback() {
      @Override
      public void onResult(final boolean confirmed) {

        if (isSingleKeyPress()) {
          if (confirmed) {
            (new app.dialogs.FiscalReportDialog2(ActivitySale.this))
								.show(getSupportFragmentManager(), "TAG_FISCALREPORT");

          } else {

            // Nie wolno tworzyć raportu
            TAppAndroPos.getInstance().getConfirmationManager().reportDenied(Permission.OtherReportCreate, ActivitySale.this, null,  ActivitySale.this);
          }
        }
      }
    };

    // Audytuj funkcję utworzenia raportu
    TAppAndroPos.getInstance().getConfirmationManager().requestConfirmation(Permission.OtherReportCreate, this, ac);
  }


	private void showSalesReport() {
		// Opens the product sales report after the ShowSalesReport check.
		AuthCallback callback = new AuthCallback() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed) {
					startActivity(new Intent(ActivitySale.this, ActivityReportProductSales.class));
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(Permission.ShowSalesReport, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(Permission.ShowSalesReport, this, callback);
	}

	private void openProductsList() {
		// SelectAction 1 makes the chosen product come back as a barcode to sell under request
		// code 5001.
		Intent intent = new Intent(this, ActivityProductsList.class);
		intent.putExtra("SelectAction", 1);
		startActivityForResult(intent, 5001);
	}

	private void showReceiptList() {
		// Opens the receipt list for browsing after the ReceiptsBrowse check.
		AuthCallback callback = new AuthCallback() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed) {
					startActivity(new Intent(ActivitySale.this, ActivityReceiptList.class));
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(Permission.ReceiptsBrowse, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(Permission.ReceiptsBrowse, this, callback);
	}

	private void showInvoiceList() {
		// Opens the invoice list after the InvoicesBrowse check.
		AuthCallback callback = new AuthCallback() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed) {
					Intent intent = new Intent(ActivitySale.this, ActivityInvoiceList.class);
					intent.putExtra("SelectAction", 1);
					startActivity(new Intent(ActivitySale.this, ActivityInvoiceList.class));
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(Permission.InvoicesBrowse, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(Permission.InvoicesBrowse, this, callback);
	}

	private void showFrozenList() {
		// Needs ReceiptFreeze; a receipt chosen in the list returns under 5010 and is restored.
		AuthCallback callback = new AuthCallback() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed) {
					startActivityForResult(new Intent(ActivitySale.this, ActivityFrozenList.class), 5010);
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(Permission.ReceiptFreeze, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(Permission.ReceiptFreeze, this, callback);
	}

	private void showOrderList() {
		// Opens the order list after the ReceiptsBrowse check.
		AuthCallback callback = new AuthCallback() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed) {
					startActivity(new Intent(ActivitySale.this, pl.com.galnolix.android.andropos.activities.reports.ActivityOrderList.class));
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(Permission.ReceiptsBrowse, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(Permission.ReceiptsBrowse, this, callback);
	}

	private void showFrozenInventoryList() {
		// Needs ReceiptFreeze, like the frozen receipt list.
		AuthCallback callback = new AuthCallback() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed) {
					startActivity(new Intent(ActivitySale.this, pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenInventoryList.class));
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(Permission.ReceiptFreeze, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(Permission.ReceiptFreeze, this, callback);
	}

	private void startScanner() {
		// The camera result returns through onActivityResult and handleActivityResult, which
		// passes its contents to handleScan with the beep.
		new IntentIntegrator(this).initiateScan();
	}

	/** The card dialog of {@code type} (an amount or none) on the card service the cashier picks (CardServiceChooser: the only one without asking). */
	private void showCardService(final TransactionContext.OperationType type, final Decimal amount, final String tag) {
		// Posted to the UI thread because callers such as the numpad callbacks may come from other
		// threads; the chooser may pick the only service without asking.
		runOnUiThread(() -> new app.dialogs3.CardServiceChooser().show(this, new ResultCallback() {
			@Override
			public void onSuccess(Object device) {
				(amount == null ? new TDialogMem_CardPayment(ActivitySale.this, type, (app.tlv.PaymentDevice) device)
						: new TDialogMem_CardPayment(ActivitySale.this, type, amount, (app.tlv.PaymentDevice) device)).show(getSupportFragmentManager(), tag);
			}

			// No service chosen: nothing happens.
			@Override
			public void onFailure(Object error) {
			}
		}));
	}

	private void showCardPairing() {
		// Pairing needs no amount.
		showCardService(TransactionContext.OperationType.CPD_Pairing, null, "TAG_CARDPAYMENT_PAIRING");
	}

	private void showCardDayReport() {
		// End-of-day report needs no amount.
		showCardService(TransactionContext.OperationType.CPD_DayReport, null, "TAG_CARDPAYMENT_CLOSEDAY");
	}

	private void showCardRefund() {
		// Asks the refund amount on the UI thread and then starts the card service with it.
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
						@Override
						public void onConfirm(Decimal enteredAmount, String verifString, String payerId) {
							// A zero amount starts nothing.
							if (!enteredAmount.isZero()) {
								showCardService(TransactionContext.OperationType.CPD_Refund, enteredAmount, "TAG_CARDPAYMENT_REFUND");
							}
						}

						@Override
						public void onValueChanged(String value) {
						}

						@Override
						public void onCancel2() {
						}
					};

					// Two decimals, following the dotless setting, starting at "0.00".
					NumpadDialog dialog = new NumpadDialog(getString(R.string.activity_sale_cardPaymentRefund), "",
							2, TAppAndroPos.get().isDotlessMode(), "0.00", true, false, listener, ActivitySale.this);
					dialog.show(ActivitySale.this.getSupportFragmentManager(), "");
				}
			});
		}
		catch (Exception ex) {
		}
	}

	private void showCardReversal() {
		// Same flow as the refund, for a reversal.
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
						@Override
						public void onConfirm(Decimal enteredAmount, String verifString, String payerId) {
							// A zero amount starts nothing.
							if (!enteredAmount.isZero()) {
								showCardService(TransactionContext.OperationType.CPD_Reversal, enteredAmount, "TAG_CARDPAYMENT_REVERSAL");
							}
						}

						@Override
						public void onValueChanged(String value) {
						}

						@Override
						public void onCancel2() {
						}
					};

					NumpadDialog dialog = new NumpadDialog(getString(R.string.activity_sale_cardPaymentReversal), "",
							2, TAppAndroPos.get().isDotlessMode(), "0.00", true, false, listener, ActivitySale.this);
					dialog.show(ActivitySale.this.getSupportFragmentManager(), "");
				}
			});
		}
		catch (Exception ex) {
		}
	}

	private void resetSale() {
		// The editor is marked unmodified; its lines are cleared by callers before this.
		receipt.getReceipt().setModified(false);
		// Leaves function mode and returns to the first bottom page index.
		isDirty = false;
		currentPage = 0;

		// Runs the view updates at once on the UI thread and posts them when called from a worker
		// such as ReceiptDefroster.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			// Empties the line list, redraws K17 keys and the summary.
			itemAdapter.clearItems();
			itemAdapter.notifyDataSetChanged();
			refreshButtons(autoConfirm);
			showReceipt(receipt);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					itemAdapter.clearItems();
					itemAdapter.notifyDataSetChanged();
					refreshButtons(autoConfirm);
					showReceipt(receipt);
				}
			});
		}
	}

    private void checkFrozenOnExternalShutdown() {
        try {
            // The logged-in operator keys the stored receipt id written by
            // freezeReceiptOnShutdown.
            app.catalog.Operator si = TAppAndroPos.get().getOperator();
            // With nobody logged in there is no operator to key the lookup, so nothing is done.
            if (si == null) return;

            // Pobranie informacji o zawieszonym podczas asynchronicznego zamykania
            String name = String.format("OperatorId_%d", si.getOperatorId());
            String val = auditLog.readKeyValue("RcptFrozenOnShutdown", name);
            if (val != null) {
                // The entry is written back with no value argument before the receipt is restored.
                auditLog.writeKeyValue("RcptFrozenOnShutdown", name);

                // The stored text is parsed; an unreadable value gives -1.
                int receiptId = StringUtils.toInt(val, -1);
                // Only positive ids are restored.
                if (receiptId > 0) {
                    openFrozenReceipt(receiptId);
                }
            }
        } catch (Exception e) {
            // Failures are logged and the screen stays as it is.
            AppContext.logger().logWithCause(Level.SEVERE, "Błąd w checkFrozenOnExternalShutdown()", e);
        }
    }

	@SneakyThrows
    private boolean applyCustomerCard(String cardNumber, boolean sound) {
		// An empty number is not a card.
		if (cardNumber.isEmpty()) {
			return false;
		}

		// With loyalty on, a loyalty service picked by the card number handles the card.
		if (TAppAndroPos.get().isLoyaltyEnabled()) {
			// z zewnetrzna bonifikacja
			app.loyalty.DeviceSession provider = TAppAndroPos.getLoyaltySessions().connect(cardNumber, true);

			// No service accepts this number.
			if (provider == null) {
				throw new ReceiptException("Nie znaleziono serwisu lojalnościowego obsługującego ten numer karty ");
			}

			// Opens the card's session and assigns it with applyLoyaltyCard.
			app.loyalty.LoyaltySession card = provider.openChannel(cardNumber, false);

			applyLoyaltyCard(cardNumber, card);
		}
		else {
			// z wewnetrzna bonifikacja lub bez
			try {
				// Without loyalty, the card must match one of the stored card formats; an unknown
				// number does nothing.
				CustomerCardFormat cr = auditLog.getCardFormats(true, true, false).findByCardNumber(cardNumber);
				if (cr != null) {
					// Sprawdzenie statusu karty
					boolean expired;
					try {
						// A failure reading the expiry date is logged and turned into a
						// ReceiptException.
						expired = cr.isDateExpired(cardNumber);
					}
					catch (Exception e) {
						TAppAndroPos.logger().log(Level.SEVERE, e.getMessage());
						throw new ReceiptException(getString(R.string.activity_sale_checkExpireDateError));
					}

					if (expired) {
						throw new ReceiptException(getString(R.string.activity_sale_cardHasExpired));
					}

					// 1-based position of the digit that carries the discount level; 0 means the
					// format has none.
					int posOfGroup = cr.getDiscountIdPosition();
					int discId;

					if (posOfGroup == 0) {
						// Rejestracja bez okresla discountId - brak możliwosci rabatu - ustawiamy default
						String defaultDisc = auditLog.readKeyValue("CustomerCardFormat", "DefaultDiscount");
						if (defaultDisc == null) {
							auditLog.writeTriple("CustomerCardFormat", "DefaultDiscount", "0");
							defaultDisc = "1";
						}
						discId = Amounts.parse(defaultDisc).toInt();
					}
					else {
						// Example: position 3 on card "12745" takes the digit 7.
						discId = Character.getNumericValue(cardNumber.charAt(posOfGroup - 1));
					}

					// Karta jest jakis rabat
					discId++;

					// The discount level must exist in the database.
					app.catalog.DiscountLevel dr = auditLog.getDiscountLevels(true, true, false).findById(discId);
					if (dr == null) {
						throw new ReceiptException(String.format(getString(R.string.activity_sale_noDiscountId), discId));
					}

					Decimal discount = dr.getDiscountRate();

					// The card number is stored and the level's rate is added as a receipt percent
					// and a permanent item percent discount.
					receipt.setCustomerCard(cardNumber);
					receipt.addDiscount(new Discount(Discount.DiscountType.dtReceiptPercent, discount, Discount.DiscountSource.dsFromCard, ""));
					receipt.addDiscount(new Discount(Discount.DiscountType.dtItemPercentPermanent, discount, Discount.DiscountSource.dsFromCard, ""));
				}
			}
			catch (DatabaseException e) {
				// A database failure becomes a card error message.
				throw new ReceiptException(getString(R.string.activity_sale_badCustomerCard), e);
			}
			finally {
				// In finally: mode back to default, summary and list redrawn and the beep played,
				// on success and on failure.
				receipt.setMode(ReceiptEditor.ReceiptMode.nx_0Default);
				updateSummary(receipt, input, true);
				itemAdapter.notifyDataSetChanged();

				if (sound) {
					ViewUtils.playSound(R.raw.item_scan_beep);
				}

				showReceipt(receipt);
			}
		}
		// Reached on both branches unless an exception was thrown.
		return true;
	}

	// Przekazuje tylko klawisze cyfr i rabatu K17 (oraz A8, jesli wlaczony)
	private void forwardK17Key(SaleButton button) {
		if (button == SaleButton.btn_k17_Di0 || button == SaleButton.btn_k17_Di1
				|| button == SaleButton.btn_k17_Di2
				|| button == SaleButton.btn_k17_Di3
				|| button == SaleButton.btn_k17_Di4
				|| button == SaleButton.btn_k17_Di5
				|| button == SaleButton.btn_k17_Di6
				|| button == SaleButton.btn_k17_Di7
				|| button == SaleButton.btn_k17_Di8
				|| button == SaleButton.btn_k17_Di9
				|| button == SaleButton.btn_k17_DiD
				|| button == SaleButton.btn_sale_A8 && TAppAndroPos.get().isSaleA8KeyEnabled()) {
			// Runs the configured action of that key.
			handleKeyAction(button, ButtonConfig.getInstance().getButton(button).getActionType(), ButtonConfig.getInstance().getButton(button).getParameter());
		}
	}

	private void openProductsListForGroup(SaleButton button, String group) {
		// The product list sells the chosen product through request code 5001.
		Intent intent = new Intent(this, ActivityProductsList.class);
		intent.putExtra("SelectAction", 1);
		// "#FAVOURITES" opens the favourites with sub-action 2; any other group opens that group
		// with sub-action 4.
		intent.putExtra("SelectSubAction", group.equals("#FAVOURITES") ? 2 : 4);
		// The group itself goes in SelectSubAction2.
		intent.putExtra("SelectSubAction2", group);
		startActivityForResult(intent, 5001);
	}

	private void editItemPrice(final ReceiptItem item) {
		// After the DiscountAndPriceModify check a numpad starts at the line's price.
		AuthCallback callback = new AuthCallback() {
			@Override
			public void onResult(boolean confirmed) {
				if (confirmed) {
					NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {

						@Override
						public void onConfirm(Decimal enteredAmount, String verifString, String payerId) {
							try {
								// The entered amount is passed with the line id to the editor.
								receipt.setFlagged(item.getUuid(), enteredAmount, true);
							itemAdapter.notifyDataSetChanged();
							input = "";
							updateSummary(receipt, input, true);
							}
							catch (Throwable e) {
								// Any failure is shown.
								showError(e);
							}
						}

						@Override
						public void onValueChanged(String value) {
						}

						@Override
						public void onCancel2() {
						}
					};

					// Two decimals, following the dotless setting.
					NumpadDialog dialog = new NumpadDialog(getString(R.string.activity_sale_changePrice),
							getString(R.string.activity_sale_changePriceDesc),
							2, TAppAndroPos.get().isDotlessMode(), item.getPrice().format("0.00"), true, false, listener);
					dialog.show(ActivitySale.this.getSupportFragmentManager(), "");

				}
				else {
					// Refusal is reported with no listener.
					TAppAndroPos.get().confirmations().reportDenied(Permission.DiscountAndPriceModify, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(Permission.DiscountAndPriceModify, this, callback);
	}


    // Odczytuje wartość w osobnym wątku i przechowuje wynik lub błąd.
    class ResultReader implements Runnable {

        /**
         * Same completion and outcome fields as BackgroundTask, for one scale reading.
         */
        private volatile boolean        finished  = false;
        private volatile boolean        succeeded = false;
        private volatile Exception      error     = null;
        private volatile Decimal         result    = null;
        private volatile Scale supplier;

        /**
         * Wraps one scale; reading starts when a thread runs this object.
         */
        ResultReader(Scale supplier) {

            this.supplier = supplier;

        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public synchronized boolean isSucceeded() {
            return succeeded;
        }

        public synchronized Exception getError() {
            return error;
        }

        public synchronized Decimal getResult() {
            return result;
        }

        @Override
        public void run() {

            try {

                // Blocks until the scale answers or throws.
                result = supplier.readWeight();
                // Outcome is set before finished.
                succeeded = true;

            }
            catch (Exception ex) {

                error = ex;
                succeeded = false;

            }
            // Completion is marked last.
            finished = true;

        }
    }

    // Pokaż informację o produkcie.
    private void showProductInfo(Product oper) {

        // Shows the product's details with the settings for its display.
        ProductInfoDialog dlg = new ProductInfoDialog(auditLog, oper, TAppAndroPos.getSettings(), getString(R.string.dlgsubtotals_productInfoTitle));
        dlg.show(getSupportFragmentManager(), "");

        // Check mode lasts for one product: after the info the receipt is back in default mode.
        receipt.setMode(ReceiptEditor.ReceiptMode.nx_0Default);
        showReceipt(receipt);

    }

    // Przywraca funkcjonalność klawiszy.
    private void refreshButtons(boolean functional) {

        // Only the two K17 models have these keys.
        DeviceInfo.DeviceModel ks = AppContext.getInstance().getDeviceInfo().getDeviceModel();
        if (ks != DeviceInfo.DeviceModel.K17_NextOnline && ks != DeviceInfo.DeviceModel.K17_Next) return;

        // The digit keys, the point key and A8.
        SaleButton[] btns = new SaleButton[]{SaleButton.btn_k17_Di0, SaleButton.btn_k17_Di1, SaleButton.btn_k17_Di2, SaleButton.btn_k17_Di3, SaleButton.btn_k17_Di4, SaleButton.btn_k17_Di5, SaleButton.btn_k17_Di6, SaleButton.btn_k17_Di7, SaleButton.btn_k17_Di8, SaleButton.btn_k17_Di9, SaleButton.btn_k17_DiD,
                SaleButton.btn_sale_A8};

        int[] icons = new int[]{R.drawable.k17_btn_di0_s, R.drawable.k17_btn_di1_s, R.drawable.k17_btn_di2_s, R.drawable.k17_btn_di3_s, R.drawable.k17_btn_di4_s, R.drawable.k17_btn_di5_s,
                R.drawable.k17_btn_di6_s, R.drawable.k17_btn_di7_s, R.drawable.k17_btn_di8_s, R.drawable.k17_btn_di9_s, R.drawable.k17_btn_did_s, R.drawable.k17_btn_k5c_s};

        for (int i = 0; i < btns.length; i++) {

            // Looked up on the keyboard tab view only.
            Button btn = (Button) leftPanel.findViewById(btns[i].getResourceId());
            if (btn != null) {

                if (functional) {

                    // The definition stored by bindButton.
                    ButtonSpec def = (ButtonSpec) btn.getTag(R.id.TAG_BTNDEF);
                    // Restores text and icon from the ButtonSpec stored in the view tag; a button
                    // with no tag keeps its cleared look.
                    if (def != null) styleButton(def, btn);

                }
                else {

                    // Non-functional keys show neither text nor icon.
                    btn.setText("");
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                }
            }
        }
    }

    // Retrieve specified name.
    private String getRecordName(int personaId) {

        // Looks up the operator by id in the main database.
        Operator user = TAppAndroPos.getInstance().getDatabase().findOperatorById(personaId);
        // An unknown operator gives an empty name, so showReceipt always has a string to display.
        return user == null ? "" : user.getName();

    }

    // Apply discount to current receipt.
    private void applyDiscount(final String code) {

        // After the DiscountFromList check: with no code, the discount list is offered; with a
        // code, that discount is applied.
        AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(boolean ok) {

                // Zabezpieczenie
                if (isFinishing()) return;

                if (ok) {

                    try {

                        // Pobierz listę rabatów z bazy
                        DiscountDefinedList dl = auditLog.getDiscounts(true, true, false);
                        // No code means the cashier picks from the list.
                        if (code == null) {

                            // Wyświetlenie listy do wyboru przez operatora.
                            if (dl.size() != 0) {

                                // One row per defined discount, all with the same icon.
                                IconItem[] listItems = new IconItem[dl.size()];
                                for (int i = 0; i < dl.size(); i++)
                                    listItems[i] = new IconItem(R.drawable.icon_discountselection_48, dl.get(i).getName());
                                // DiscountClickListener applies the picked row.
                                SelectionDialogFragment alert = new SelectionDialogFragment(getString(R.string.activity_sale_selectDiscount), false, new IconItemAdapter(ActivitySale.this, AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big), listItems), new DiscountClickListener(dl), true,
                                                                  ActivitySale.this);

                                alert.show(ActivitySale.this.getSupportFragmentManager(), "TAG_DISCOUNTLIST");

                            } else
                                AppContext.getDialogs().showInfo(ActivitySale.this, R.string.activity_sale_discountListEmpty);

                        } else {

                            // An empty list means the shortcut's discount no longer exists.
                            if (dl.size() == 0) {

                                AppContext.getDialogs().showInfo(ActivitySale.this, R.string.activity_sale_discountDeleted);

                            } else {

                                // Wyszukanie rabatu na liście
                                DiscountDefined dli = dl.findById(StringUtils.parseInt(code, 0));
                                if (dli != null) {

                                    // Wartość dodajemy do paragonu.
                                    Decimal discAmount = dli.getDefaultValue();

                                    try {

                                        // Item purpose gives an item percent discount; receipt
                                        // purpose gives a receipt percent and a permanent item
                                        // percent discount of the same value; other purposes add
                                        // nothing.
                                        switch (dli.getPurpose()) {
                                            case Item:

                                                // Rabat do produktu
                                                receipt.addDiscount(new Discount(Discount.DiscountType.dtItemPercent, discAmount, Discount.DiscountSource.dsFromList, ""));
                                                break;
                                            case Receipt:

                                                // Rabat do paragonu / produktu
                                                receipt.addDiscount(new Discount(Discount.DiscountType.dtReceiptPercent, discAmount, Discount.DiscountSource.dsFromList, ""));
                                                receipt.addDiscount(new Discount(Discount.DiscountType.dtItemPercentPermanent, discAmount, Discount.DiscountSource.dsFromList, ""));
                                                break;
                                        }

                                        // Redraws lines and totals.
                                        itemAdapter.notifyDataSetChanged();
                                        updateSummary(receipt, input, true);

                                    }
                                    catch (Exception ex) {

                                        showError(ex);

                                    }
                                } else {

                                    AppContext.getDialogs().showInfo(ActivitySale.this, R.string.activity_sale_discountDeleted);

                                }
                            }
                        }

                    }
                    catch (Exception dae) {

                        // Database and other failures are shown.
                        AppContext.getDialogs().showError(ActivitySale.this, getString(R.string.alertUi_error), dae.getMessage(), dae);

                    }
                    finally {

                        // Released in finally after any outcome.
                        resetCounter();

                    }
                }
                else {
                    // Refusal reported with this activity as listener.
                    TAppAndroPos.getInstance().getPermissionManager().notifyDenied(Permission.DiscountFromList, ActivitySale.this, null, ActivitySale.this);
                }
            }
        };

        // Zabezpieczenie operatora
        TAppAndroPos.getInstance().getPermissionManager().authorize(Permission.DiscountFromList, this, callback);

    }

    /**
     * Metoda pokazuje stronę dolnego panelu o podanym indeksie.
     */
    private void changePanel(SaleButton clickedButton, String index) {

        // Example: "2" with three pages shows page 2; "5", "-1" or a non-number leave the page
        // unchanged.
        final int i = StringUtils.parseInt(index, -1);
        if (i >= 0 && i < bottomAdapter.getCount()) bottomPager.setCurrentItem(i, true);

    }

    // Update summaries.
    private void showReceipt(ReceiptEditor r) {

        // The lines and payments are shown by the item list; the panel shows the total and number.
        display.setAmount(r.getTotal());
        // The document label shown as receipt number.
        display.setReceiptNumber(r.getReceipt().getLabel());
        // Operator name from the document's operator id.
        display.setOperatorName(getRecordName(r.getReceipt().getOperatorId()));

        // Only document kinds whose value is 0 or 1 show the customer card line.
        if (r.getDocumentKind().getValue() == 0 || r.getDocumentKind().getValue() == 1) showCustomerInfo(r.getReceipt());

        // Also refreshes the entry and payment shortcuts.
        updateSummary(r, input, true);

    }

    /**
     * Zmienia ilość pozycji na paragonie.
     */
    private void editItemQuantity(final ReceiptItem item) {

        // The numpad's confirmed quantity either applies at once or, when lowered, after a
        // permission check.
        final NumpadDialog.NumpadListener dtl = new NumpadDialog.NumpadListener() {

            @Override
            public void onConfirm(Decimal qty, String reason, String barcode) {

                // Zmniejszenie ilości wymaga zgody.
                if (item.getProductInfo().getProductType() != ProductType.v01_PACKAGE && qty.compareTo(item.getQuantity()) < 0) {

                    AuthCallback callback = new AuthCallback() {
                        @Override
                        public void onResult(boolean ok) {

                            // The new quantity is applied only after consent.
                            if (ok) updateItemAmount(qty, item);
                            else TAppAndroPos.getInstance().getPermissionManager().notifyDenied(Permission.QuantityModifyDecrease, ActivitySale.this, null, null);

                        }
                    };

                    // Zabezpieczenie ekspedienta
                    TAppAndroPos.getInstance().getPermissionManager().authorize(Permission.QuantityModifyDecrease, ActivitySale.this, callback);

                }
                else {

                    // Raising the quantity, or any change on packaging, applies at once.
                    updateItemAmount(qty, item);

                }
            }

            @Override
            public void onValueChanged(String code) {

            }

            @Override
            public void onCancel2() {

            }
        };

        // Three decimals, starting at the current quantity.
        NumpadDialog pd = new NumpadDialog(getString(R.string.activity_sale_changeQuantity), getString(R.string.activity_sale_changeQuantityDesc), 3, false,
                                                              item.getQuantity().format("0.000"), true, false, dtl);
        pd.show(getSupportFragmentManager(), "");

    }

    // Open dialog to enter value of cash-in/out.
    private void openCashMovement(final boolean in) {

        // Cash in and cash out have separate permissions.
        Permission flag = in ? Permission.CashIn : Permission.CashOut;

        // Zabezpieczenie operatora
        AuthCallback ds = new AuthCallback() {
            @Override
            public void onResult(boolean ok) {

                // Zabezpieczenie
                if (isFinishing()) return;

                // Komunikat modalny
                if (ok) {

                    // The listener caps the amount and registers it through the sale worker.
                    final CashInOutListener dtl = new CashInOutListener(in);

                    NumpadDialog pd;
                    // Two decimals, following the dotless setting, starting at "0.00".
                    pd = new NumpadDialog(getString(in ? R.string.activity_sale_cashIn : R.string.activity_sale_cashOut), "", 2, TAppAndroPos.getInstance().isDotlessMode(), "0.00", true, true, dtl, ActivitySale.this);
                    pd.show(ActivitySale.this.getSupportFragmentManager(), "");

                }
                else {

                    // Refusal reported for the permission that was checked.
                    TAppAndroPos.getInstance().getPermissionManager().notifyDenied(flag, ActivitySale.this, null, ActivitySale.this);

                }
            }
        };
        TAppAndroPos.getInstance().getPermissionManager().authorize(flag, this, ds);

    }

    /** The frozen-receipts panel's choice (SaleIndexListener): the chosen receipt is restored. */
    public static final class IndexHandler {
        /**
         * Public entry for the frozen-receipts panel to reach the private restore method.
         */
        public static void select(ActivitySale sale, int receiptId) {
            // Restores the chosen receipt on a worker thread.
            sale.openFrozenReceipt(receiptId);
        }
    }

    // Restore receipt after freeze/break.
    private void openFrozenReceipt(final int operatorId) {

        // The argument is the receipt id; it is passed to ReceiptDefroster as its receiptId.
        final AppProgressDialog progress = new AppProgressDialog(this);
        progress.setTitle(getString(R.string.activity_sale_restoreFrozenReceipt));
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setProgressStyle(0);
        // Cancelling the dialog calls onCancel, which releases the guard.
        progress.setCancelListener(this);

        ProgressDialogReporter callback = new ProgressDialogReporter(progress, this);
        // Uses the auditLog handle to read the frozen document.
        ReceiptDefroster runnable = new ReceiptDefroster(this, auditLog, callback, operatorId);

        // Restoring may ask questions and freeze the current receipt, so it runs on its own
        // thread.
        Thread thread = new Thread(runnable, "TRestoreFrozenRunnable");
        thread.start();

    }

    private void runExternalApp(final String appName) {

        // Launching another app needs the AppExit permission.
        AuthCallback ds = new AuthCallback() {
            @Override
            public void onResult(boolean ok) {

                // Zabezpieczenie
                if (isFinishing()) {

                    // A closing activity only releases the guard.
                    resetCounter();
                    return;

                }

                if (ok) {

                    try {

                        // false from launchPackage means the app is not installed.
                        if (!TAppAndroPos.getInstance().launchPackage(ActivitySale.this, appName)) AppContext.getDialogs().showWarning(ActivitySale.this, R.string.activity_sale_appNotFound);
                    }
                    catch (Exception ex) {

                        AppContext.getDialogs().showError(ActivitySale.this, getString(R.string.alertUi_error), ex.getMessage(), ex);

                    }
                }
                else {

                    // Refusal reported for AppExit.
                    TAppAndroPos.getInstance().getPermissionManager().notifyDenied(Permission.AppExit, ActivitySale.this, null, ActivitySale.this);

                }
            }
        };

        // Zabezpieczenie
        TAppAndroPos.getInstance().getPermissionManager().authorize(Permission.AppExit, this, ds);

    }

    // Czy operator ma uprawnienia?
    private void openPaymentShortcut(final SaleButton sender, final String arguments) throws ReceiptException {

        // An empty receipt makes the payment key do nothing.
        if (receipt.getItemCount() != 0) {

            // The document is set back to a plain receipt before paying.
            receipt.setDocumentType(DocumentType.dtReceipt);

            AuthCallback ds = new AuthCallback() {
                @Override
                public void onResult(boolean ok) {

                    // Zabezpieczenie
                    if (isFinishing()) return;

                    if (ok) {

                        try {

                            // Pays the rest of the receipt in the key's payment form.
                            openPaymentShortcut(arguments);

                        }
                        catch (Exception ex) {

                            showError(ex);

                        }
                    }
                    else {

                        // Refusal reported for Sale.
                        TAppAndroPos.getInstance().getPermissionManager().notifyDenied(Permission.Sale, ActivitySale.this, null, ActivitySale.this);

                    }
                }
            };

            // Zabezpieczenie
            TAppAndroPos.getInstance().getPermissionManager().authorize(Permission.Sale, this, ds);

        }

    }

    private void showCustomerInfo(Receipt r) {

        String cardno = "";
        boolean bonus = false;
        // Only a non-empty card number is shown.
        if (r.getCardNumber() != null && r.getCardNumber().length() > 0) {

            try {

                // The bonus mark follows the loyalty setting.
                bonus = TAppAndroPos.getInstance().isLoyaltyEnabled();
                cardno = r.getCardNumber();

            }
            catch (Exception ex) {

                ex.printStackTrace();

            }
        }
        // Without a card, an empty number and no bonus are shown.
        display.showCustomerCard(bonus, cardno);

    }
	// ---- members from ActivitySale.8.java ----


    private void giveItemDiscount(final ReceiptItem item) {
        final AuthCallback confirmationCallback = new AuthCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    // Lines discounted by a PC-Loyalty rule cannot get a manual discount; an info
                    // explains it.
                    if (item.getDiscountSource() == ReceiptItem.DiscountSource.dsFromPCLoyalty) {
                        AlertService dialogHelper = TAppAndroPos.getDialogHelper();
                        dialogHelper.showInfo(ActivitySale.this,
                                ActivitySale.this.getString(R.string.alertUi_info),
                                ActivitySale.this.getString(R.string.activity_sale_itemDiscountedByRule),
                                ActivitySale.this);
                    } else {
                        // Otherwise the numpad returns the new percentage.
                        NumpadDialog.NumpadListener callback = new NumpadDialog.NumpadListener() {
                            @Override
                            public void onCancel2() {
                            }

                            @Override
                            public void onValueChanged(String tag) {
                            }

                            @Override
                            public void onConfirm(Decimal value, String description, String tag) {
                                try {
                                    // Example: 15 gives a 15% manual discount; 0, a negative value
                                    // or 120 gives Discount.DEFAULT.
                                    Discount discount = value.isPositive() && value.compareTo2(Amounts.valueOf(100)) <= 0 ?
                                            new Discount(Discount.DiscountType.dtItemPercent, value,
                                                    Discount.DiscountSource.dsManual, "")
                                            : Discount.DEFAULT;
                                    // Gives the existing item the new discount, then clears
                                    // the typed input and redraws the receipt.
                                    receipt.setAllowClose(item.getUuid(), discount, true, false);
                                    itemAdapter.notifyDataSetChanged();
                                    input = "";
                                    updateSummary(receipt, input, true);
                                } catch (Throwable t) {
                                    showError(t);
                                }
                            }
                        };
                        // zapytaj i ustaw
                        NumpadDialog dlg = new NumpadDialog(
                                ActivitySale.this.getString(R.string.activity_sale_changeDiscount),
                                ActivitySale.this.getString(R.string.activity_sale_changeDiscountDesc),
                                2,
                                false,
                                item.getDiscountValue().format("0.00"),
                                true,
                                false,
                                callback);
                        // Two decimals, starting at the line's current discount value.
                        dlg.show(getSupportFragmentManager(), "");
                    }
                } else {
                    // brak potwierdzenia
                    TAppAndroPos.getInstance().getConfirmations().recordRejection(Permission.DiscountAndPriceModify, ActivitySale.this, null, null);
                }
            }
        };
        // Everything above runs in the permission callback.
        TAppAndroPos.getInstance().getConfirmations().checkPermission(Permission.DiscountAndPriceModify, ActivitySale.this, confirmationCallback);
    }

    private void goToTotal(final boolean manualSale) throws Exception {
        // An empty receipt does nothing.
        if (receipt.getItemCount() == 0) {
            return;
        }

        // The sale worker may refuse to start a sale.
        if (!actionPanel.canStartSale()) {
            return;
        }

        receipt.setDocumentType(DocumentType.dtReceipt);

        // A margin sale needs the VAT rate with id -3 and its printer letter, as in createInvoice.
        if (manualSale) {
            // wymagana stawka VAT marza (id -3)
            VatRateList vatTable = AppContext.getApp().getDatabase().getVatRates(true, true, false);

            VatRate vatRate = vatTable.getByVatRateId(-3);
            if (vatRate == null || vatTable.getLetter(vatRate) == null) {
                throw new Exception(getString(R.string.activity_sale_noVatMarzaDefined));
            }
        }

        // Flags all lines according to the margin choice.
        receipt.getReceipt().setAllItemsFlag(manualSale);

        final AuthCallback confirmationCallback = new AuthCallback() {
            @Override
            public void onResult(boolean confirmed) {
                // The guard is raised inside the callback.
                if (isSingleKeyPress()) {
                    if (confirmed) {
                        // With RAD active and a receipt or invoice, the subtotal runs first on its
                        // own thread and then opens the payment dialog.
                        if ((TAppAndroPos.getInstance().getRadServiceState() == RadService.ServiceState.rs_Active)
                                && ((receipt.getDocumentKind() == DocumentType.dtReceipt) || (receipt.getDocumentKind() == DocumentType.dtInvoice))) {
                            Thread t = new Thread(new SubtotalTask(true, true, null), "TRadSubtotalRunnable");
                            t.start();
                        } else {
                            boolean hasCard = true;
                            // A loyalty session is prepared before payment; a rule error is shown
                            // and the payment still goes on.
                            if (receipt.getLoyaltySession() != null) {
                                try { receipt.getLoyaltySession().prepareReceipt(new app.receipt3.SaleAdapter(receipt));
                                } catch (app.loyalty.RuleException e) { showError(e); }
                                // karta lojalnosciowa klienta
                                final app.loyalty.PrinterCallbacks.PrinterItemHolder loyaltyInfo = receipt.getReceipt().getPriceCalc().getHolder();
                                // A loyalty notice for the cashier is shown first, and its OK
                                // click clears the notice and opens the payment.
                                if (loyaltyInfo != null && loyaltyInfo.getItem() != null) {
                                    final LoyaltyNotifyDialog notifyDialog = new LoyaltyNotifyDialog();
                                    notifyDialog.setData(loyaltyInfo.getItem(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loyaltyInfo.setItem(null);
                                            showReceiptPayment();
                                        }
                                    });
                                    notifyDialog.show(ActivitySale.this.getSupportFragmentManager(), "TAG_PCLoyaltyNotifyCashier");
                                    // The payment waits for the notice dialog.
                                    hasCard = false;
                                }
                            }
                            if (hasCard) {
                                showReceiptPayment();
                            }
                        }
                    } else {
                        // brak potwierdzenia
                        TAppAndroPos.getInstance().getConfirmations().recordRejection(Permission.Sale, ActivitySale.this, null, ActivitySale.this);
                    }
                }
            }
        };

        // Everything above runs in the Sale permission callback.
        TAppAndroPos.getInstance().getConfirmations().checkPermission(Permission.Sale, this, confirmationCallback);
    }

    private void setPageIndicatorCount(int pageCount) {
        for (int page = 0; page < pdImages.length; page++) {
            // Dots show only with more than one page; example: 3 pages show dots 0 to 2, 1 page
            // shows none.
            if ((page < pageCount) && (pageCount > 1)) {
                pdImages[page].setVisibility(View.VISIBLE);
            } else {
                pdImages[page].setVisibility(View.GONE);
            }
        }
    }

    private void showProductNameByBarcode(String barcode) {
        // The hint is off unless product search is enabled.
        if (!TAppAndroPos.getInstance().isProductSearchEnabled()) {
            return;
        }
        try {
            if (barcode.length() > 0) {
                String prodInfo;
                int matchCount;
                // Counts products with this barcode.
                matchCount = auditLog.countBarcodes(barcode);
                if (matchCount == 0) {
                    // No match: the plural text for zero.
                    prodInfo = getResources().getQuantityString(R.plurals.activity_sale_prodInfoSuffix1, 0,
                            0);
                    display.setStatus(prodInfo);
                } else if (matchCount == 1) {
                    // One match: that product's name.
                    prodInfo = auditLog.findProductNameByBarcode(barcode, false);
                    display.setStatus(prodInfo);
                } else {
                    // Several matches: the first name plus the count of others; example: 3 matches
                    // show the name and 2.
                    prodInfo = auditLog.findProductNameByBarcode(barcode, true);
                    if (prodInfo != null) {
                        display.setStatus(getString(R.string.activity_sale_prodInfoSuffix2, prodInfo, matchCount - 1));
                    } else {
                        // Without a name, the plural text with the number of matches.
                        prodInfo = getResources().getQuantityString(R.plurals.activity_sale_prodInfoSuffix1, matchCount,
                                matchCount);
                        display.setStatus(prodInfo);
                    }
                }
            } else {
                // wyczysc
                display.setStatus("");
            }
        } catch (DatabaseException e) {
            // Database errors are logged and the status is left unchanged.
            AppContext.getLogger().log(java.util.logging.Level.SEVERE, "Błąd w findProductNameByBarcode()", e);
        }
    }

    private void editMelviLix(ReceiptItem item) throws DatabaseException {
        MelviLixSaleDialog dlg = new MelviLixSaleDialog(null);
        // The set dialog edits the line; success redraws, cancel changes nothing.
        dlg.setMelviLix(item, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    itemAdapter.notifyDataSetChanged();
                    input = "";
                    showReceipt(receipt);
                } catch (Exception e) {
                    input = "";
                    showReceipt(receipt);
                    showError(e);
                }
            }

            @Override
            public void onFailure(Object data) {
            }
        });
        dlg.show(getSupportFragmentManager(), "");
    }

    private void selectPageDot(int page) {
        if (pdImages != null) {
            for (int i = 0; i < pdImages.length; i++) {
                // Selected page gets the filled dot, the others the empty one.
                pdImages[i].setImageResource((i == page) ? R.drawable.icon_pagedot_1 : R.drawable.icon_pagedot_0);
            }
        }
    }

    private void openPaymentShortcut(String shortCut) throws Exception {
        final PaymentItemsProvider.PaymentEntry paymentForm = PaymentItemsProvider.getInstance(this, null).findByKey(shortCut);
        // An unknown key shows an error through the caller.
        if (paymentForm == null) {
            throw new Exception(ActivitySale.this.getString(R.string.activity_sale_noPmtFormForShortcutBtn));
        } else if (paymentForm.getSource() instanceof PaymentForm && ((PaymentForm) paymentForm.getSource()).getType() == PosDatabase.PaymentType.pt05_Moneytransfer) {
            DatePaymentDialog dlg = new DatePaymentDialog(getString(R.string.dlg_issueInvoice_choosePaymentDate), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    try {
                        // DatePicker months start at 0, hence month + 1.
                        applyPayment(paymentForm, DateUtils.ofDate(year, month + 1, day));
                    } catch (Exception e) {
                        AppContext.getDialogHelper().showError(ActivitySale.this.getActivity(),
                                R.string.dlg_rp_ErrorOnAccept, e);
                    }
                }
            });
            // The guard is released after 1000 ms while the date dialog stays open.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetCounter();
                }
            }, 1000);
            dlg.show(getSupportFragmentManager(), "");
        } else {
            // Other forms pay at once with no date.
            applyPayment(paymentForm, null);
        }
    }

    /**
     * Pays what is left of the receipt in one go in the form (or the currency's cash) of the
     * payment key and closes the receipt as the payment dialog does; a transfer carries its
     * payment date.
     */
    private void applyPayment(PaymentItemsProvider.PaymentEntry entry, datetime.CalendarDate paymentDate) throws Exception {
        receiptpayment.PaymentManager payments = receipt.getRcEditorPort();
        // Earlier payment entries are discarded so the key pays the whole rest.
        payments.resetAll();
        Object source = entry.getSource();
        if (source instanceof PaymentForm) {
            // A payment form in the default currency gets the whole total.
            payments.findDefault().findByCurrency((PaymentForm) source).setAmount(payments.getTotal());
        } else {
            // A currency key pays cash in that currency; example: total 100.00 at rate 4.30 gives
            // 23.26 after rounding up.
            receiptpayment.CurrencyPayments group = payments.findByCurrency((Currency2) source);
            group.findByFormType(PosDatabase.PaymentType.pt00_Cash)
                    .setAmount(payments.getTotal().divide(group.getCurrency().getRate(), 2, Decimal.Rounding.CEILING));
        }
        if (paymentDate != null) {
            // A transfer gets a payment plan with its date.
            receipt.getReceipt().setOwner(new app.receipt.PaymentPlan(receipt.getReceipt(), paymentDate,
                    PosDatabase.PaymentType.pt05_Moneytransfer, false));
        }
        // The entries are committed before the receipt is closed.
        payments.commit();
        // Closes the receipt as the payment dialog would.
        onPaymentCompleted(receipt);
    }

    private void selectPriceLevel(final boolean permanent) {
        final AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(boolean confirmed) {
                // The guard is raised inside the callback.
                if (isSingleKeyPress()) {
                    if (confirmed) {

                        // Icons for the four price levels from the theme.
                        TypedArray iconArray = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{
                                R.attr.icon_pricelevel_1_48_dlg,
                                R.attr.icon_pricelevel_2_48_dlg,
                                R.attr.icon_pricelevel_3_48_dlg,
                                R.attr.icon_pricelevel_4_48_dlg
                        });
                        IconItem[] items = new IconItem[4];
                        items[0] = new IconItem(iconArray.getResourceId(0, 0), R.string.app_priceLevel1);
                        items[1] = new IconItem(iconArray.getResourceId(1, 1), R.string.app_priceLevel2);
                        items[2] = new IconItem(iconArray.getResourceId(2, 2), R.string.app_priceLevel3);
                        items[3] = new IconItem(iconArray.getResourceId(3, 3), R.string.app_priceLevel4);

                        IconItemAdapter customAdapter =
                                new IconItemAdapter(ActivitySale.this, AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big), items);

                        PriceLevelListener priceLevelListener = new PriceLevelListener();

                        String caption = permanent ? getString(R.string.activity_sale_selecPriceLevelPerm)
                                : getString(R.string.activity_sale_selectPriceLevel);
                        // PriceLevelListener tells the permanent choice by the dialog tag.
                        SelectionDialogFragment dlg = new SelectionDialogFragment(caption, false, customAdapter, priceLevelListener, true, ActivitySale.this);
                        dlg.show(getSupportFragmentManager(), permanent ? "TAG_PRICELEVEL_PERM" : "TAG_PRICELEVEL");
                    } else {
                        // brak potwierdzenia
                        TAppAndroPos.getInstance().getConfirmations().recordRejection(Permission.PriceLevelChange, ActivitySale.this, null, ActivitySale.this);
                    }
                }
            }
        };
        // Everything above runs in the PriceLevelChange callback.
        TAppAndroPos.getInstance().getConfirmations().checkPermission(Permission.PriceLevelChange, this, callback);
    }

    @SneakyThrows
    private void removeItem(String code) {
        // Finds the line with this code; @SneakyThrows lets the editor's checked exceptions pass
        // without a throws clause.
        ReceiptItem receiptItem = receipt.findItem(code);
        receipt.cancelItem(receiptItem.getUuid(), true);
        itemAdapter.removeItem(receiptItem);
        // The linked line is taken off the list as well.
        ReceiptItem sub = receiptItem.getLinkedItem();
        if (sub != null) {
            itemAdapter.removeItem(sub);
        }
        selectItem(receiptItem.getUuid());
    }

    @SneakyThrows
    private boolean addProductById(final String id) {
        // An empty receipt whose sale cannot start counts as handled, so the caller clears the
        // input.
        if (receipt.getItemCount() == 0 && !actionPanel.canStartSale()) {
            return true;
        }
        // 1. najpierw potwierdz potencjalnie sprzedaz, jesli nie potwierdzi to nie idz dalej
        class SaleConfirmation implements AuthCallback {

            private RuntimeException receiptError;
            private Exception error;
            private boolean confirmed;

            @Override
            public void onResult(boolean accepted) {
                if (accepted) {
                    try {
                        // czy produkt jest zestawem gastronomicznym
                        final Filter productIdFilter = ProductFilter.ofBarcode(id);
                        final ProductFilter productTypeFilter = ProductFilter.ofTypeIn(
                                EnumSet.of(ProductType.v06_MELVILIX));
                        final ProductFilter productFlagFilter = ProductFilter.ofActiveIn(true, false);

                        int[] searchResult = auditLog.countMatching(PosDatabase.ProductColumn.ifProductId,
                                new Filter[]{productIdFilter, productTypeFilter, productFlagFilter});
                        // A match means the code names a product of type v06_MELVILIX that passes
                        // the flag filter; only the first match is added, through addItem, rather
                        // than by code on the receipt.
                        if (searchResult.length > 0) {
                            // zestaw gastronomiczny
                            addItem(null, searchResult[0]);
                        } else {
                            // normalna logika paragonu
                            ReceiptItem receiptItem = receipt.addItemByCode(id);
                            // The editor's new line, and any linked line, are shown and the new
                            // line selected.
                            itemAdapter.addItem(receiptItem);
                            if (receiptItem.getLinkedItem() != null) {
                                itemAdapter.addItem(receiptItem.getLinkedItem());
                            }
                            if (freezeTimer != null) {
                                freezeTimer.cancel();
                                freezeTimer.start();
                            }
                            selectItem(receiptItem.getUuid());
                        }
                        // Reached only when the product was added.
                        confirmed = true;
                    } catch (RuntimeException ex) {
                        receiptError = ex;
                        confirmed = false;
                    } catch (Exception ex) {
                        error = ex;
                        confirmed = false;
                    }
                } else {
                    // brak potwierdzenia
                    TAppAndroPos.getInstance().getConfirmations().recordRejection(Permission.Sale, ActivitySale.this, null, null);
                    // Refusal records the rejection and reports not confirmed.
                    confirmed = false;
                }
            }

            public boolean isConfirmed() {
                return confirmed;
            }
        }

        SaleConfirmation confirmation = new SaleConfirmation();
        // The outcome fields are read right after this call.
        TAppAndroPos.getInstance().getConfirmations().checkPermission(Permission.Sale, this, confirmation);
        // The confirmation callback stores its outcome in fields, so these checks see a result
        // only if confirm() ran the callback before returning; an unchecked error is rethrown as
        // is, ahead of any other error.
        if (confirmation.receiptError != null) {
            // A runtime error is thrown before a checked one.
            throw confirmation.receiptError;
        }
        if (confirmation.error != null) {
            throw confirmation.error;
        }
        // False when the sale was declined or any error was raised;
        // true when the item or set was added.
        return confirmation.isConfirmed();
    }
	// ---- members from ActivitySale.9.java ----


    // FUNKCJE PRYWATNE


    private boolean isProductCode(String code)   {
        boolean r = false;
        try {
            // Despite its name, this is true when the code matches a customer card format marked
            // for automatic recognition.
            CustomerCardFormat product = auditLog.getCardFormats(true, true, false).findByCardNumber(code);
            if (product != null && product.isAutoRecognize()) {
                r = true;
            }
            // False when no format matches or the format is not auto-recognised.
            return r;
        }  catch (Exception e)  {
            TAppAndroPos.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
            // Lookup failures are logged and the code is treated as a product.
            return false;
        }
    }

    //  Weryfikacja poprawności sumy kontrolnej kodu EAN
    @SneakyThrows
    private void checkEanChecksum(String code)  {
        // Checks only when the setting is on, and only 13- and 8-digit codes.
        if (TAppAndroPos.getConfig().isEanChecksumChecked())   {
            if (code.length() == 13) {
                //  EAN-13
                String validCode = StringUtils.withEan13Checksum(code);
                if (validCode.equals(code) == false) {
                    char validDigitCheckSum = validCode.charAt(12);
                    throw new SaleException(String.format(
                            getString(R.string.activity_sale_badEANChecksum), code, validDigitCheckSum));
                }
            } else if (code.length() == 8) {
                //  EAN-8
                String validCode = StringUtils.withEan8Checksum(code);
                if (validCode.equals(code) == false) {
                    char validDigitCheckSum = validCode.charAt(7);
                    throw new SaleException(String.format(
                            getString(R.string.activity_sale_badEANChecksum), code, validDigitCheckSum ));
                }
            }
        }
    }

    //  Rejestruje skróty płatności
    private void bindPaymentShortcuts()    {
        ButtonConfig layout = ButtonConfig.getInstance();
        // Every configured button is checked for a payment shortcut.
        for (SaleButton ix : SaleButton.values())  {
            //  Pominięcie pozycji pustej
            if (ix == SaleButton.btn_sale_Null)  continue;

            //  Odczytanie definicji konfiguracji klawisza
            ButtonSpec buttonSetup = layout.getButton(ix);
            //  Sprawdzenie czy operacja jest skrótem płatności
            if (buttonSetup.getActionType() != ActionType.actn_ShortcutPayment)  continue;

            //  Odczytanie widoku przycisku
            Button btActivate = null;
            // Same container search as bindButton: page, activity, keyboard tab and system tab.
            int pageNumber = ix.getGroupIndex();
            if ((0<=pageNumber) && (pageNumber<bottomPanels.length))  {
                //  Odczytanie kontrolki z kontenera panelu
                btActivate = (Button) bottomPanels[pageNumber].findViewById(ix.getResourceId());
            }
            //  Odczytanie kontrolki z kontenera głównego ekranu
            if (btActivate == null) btActivate = (Button) findViewById(ix.getResourceId());

            //  Poszukanie kontrolki z kontenera innych paneli
            if (btActivate == null) {
                btActivate = (Button) leftPanel.findViewById(ix.getResourceId());
                if (btActivate == null)
                    btActivate = (Button) bottomPanel.findViewById(ix.getResourceId());
            }

            // A payment key not in the current layout is skipped.
            if (btActivate == null)  continue;
            // Restyling updates the total shown in its currency.
            styleButton(buttonSetup, btActivate);
        }
    }


    private void printLastReceipt() {
        try {
            ReceiptDialog dialog = new ReceiptDialog(this, true, null);

            PosDatabase auditLog = TAppAndroPos.getInstance().getDatabase();

            //  Odczytanie id ostatniego paragonu
            int lastReceiptId = auditLog.findMaxReceiptId(DocumentType.dtReceipt, null);

            //  Jeśli paragon został znaleziony
            if (lastReceiptId > 0) {
                // -1 reads the document without a position id.
                dialog.setReceipt(auditLog.getDocumentAt(lastReceiptId, -1));
                // The tag lets a later 5013 result reach this dialog.
                dialog.show(getSupportFragmentManager(), "TAG_DIALOGRECEIPT");
            } else {
                // No receipt saved yet.
                AppContext.getAlerts().showInfo(this, R.string.activity_sale_lastReceiptNotFound);
            }
        } catch (DatabaseException e) {
                // Database errors release the guard and are shown.
                resetCounter();
                AppContext.getAlerts().showError(
                        this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
        }
    }

    private void showCouponDialog() {
        try {
            CouponDialog dialog = new CouponDialog();

            //  Przygotowanie parametrów dialogu
            dialog.init(this, getReceiptEditor());

            //  Uruchomienie dialogu
            dialog.show(getSupportFragmentManager(), "TAG_DIALOGCOUPON");
        } catch (Exception e) {
            resetCounter();
            AppContext.getAlerts().showError(
                    this,
                    getString(R.string.alertUi_error),
                    e.getMessage(),
                    e);
        }
    }

    private void showReports() {
        fiscal.printer2.FiscalPrinter conf = TAppAndroPos.getInstance().getFiscalPrinter();

        // An offline printer gets the e-copy report of the last document; an online one gets the
        // last print report.
        if (!conf.isOnline()) {
            EcopyReportDialog r = new EcopyReportDialog(this, EcopyReportDialog.ReportSource.LAST);
            r.show(getSupportFragmentManager(), "");
        }   else  {
            LastPrintReportDialog r = new LastPrintReportDialog(this);
            r.show(getSupportFragmentManager(), "");
        }
    }

    //  Odpytanie karty klienta
    private void showCustomerCard() {

        // Without typed input a numpad asks for the card number.
        if (input.isEmpty()) {

            NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
                @Override
                public void onValueChanged(String tag) {
                }

                @Override
                public void onCancel2() {
                    input = "";
                }

                @Override
                public void onConfirm(Decimal time, final String assistantId, String assistantName) {
                    try {
                        // The second string of the numpad is used as the card number.
                        applyCustomerCard(assistantId, true);
                    } catch (Exception e) {
                        //  Obsługiwany jest tylko wyjątek sprzedaży, pozostałe są przekazywane dalej
                        if (!(e instanceof SaleException)) throw e;
                        showError(e);
                    }
                }
            };

            //  Wyświetlenie dialogu do wprowadzenia numeru karty klienta
            NumpadDialog confirmDialog = new NumpadDialog(
                    getString(R.string.activity_sale_dlgTitle_CustomerCard),
                    "",
                    0,
                    false, "", true,
                    false, listener,
                    this);


            confirmDialog.show(getSupportFragmentManager(), "");

        } else {
            try {
                // A typed card number is applied at once; the finally block clears the input even
                // on failure.
                applyCustomerCard(input, true);
            } finally {
                input = "";
                showReceipt(receipt);
            }
        }

    }

    private void showItemList()   {
        // Opens a dialog listing every line of the receipt.
        if (isSingleKeyPress()) {
            //  Otwarcie listy artykułów paragonu
            ItemListDialog dialog = new ItemListDialog(receipt.getAllItems().toArray(new ReceiptItem[0]), this);
            dialog.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Gives inner dialogs and tasks this activity.
     */
    public Activity getActivity() {
        return this;
    }

    public void handleKey(int keyCode, KeyEvent event) {
        // Reports user activity to the activity framework before anything else.
        onUserInteraction();

        //  Przy odczycie wagi blokowane są wszystkie klawisze
        if (scaleBusy)  {
            AppContext.getLogger().logMessage(Level.INFO, "Klawisz odrzucony z powodu blokady przy odczycie wagi");
            return;
        }

        //  Obsługa sytuacji gdy użytkownik kilka razy naciśnie Esc
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            // Example: six Esc presses in a row clear input and lines; the seventh only shows the
            // message and resets the count.
            ++counter;
            if (counter == 7)   {
                counter = 0;
                AppContext.getAlerts().showMessage(this,
                        R.string.activity_sale_dontPlayWithEscButtonTitle,
                        R.string.activity_sale_dontPlayWithEscButtonMessage );
                return;
            }
        }
        else {
            //  Gdy naciśnięty będzie inny klawisz niż Esc, to zerujemy licznik Esc-ów
            counter = 0;
        }

        //  Klawisze zatwierdzające wyłączają włączony tryb
        switch (keyCode)    {
            // These keys leave function mode before their action; there is no break, so the block
            // applies to all six.
            case KeyEvent.KEYCODE_CLEAR :
            case KeyEvent.KEYCODE_SPACE :
            case KeyEvent.KEYCODE_ENTER :
            case KeyEvent.KEYCODE_ESCAPE :
            case KeyEvent.KEYCODE_PAGE_UP :
            case KeyEvent.KEYCODE_PAGE_DOWN :
                if (isDirty )   {
                    toggleMode();
                }
        }

        switch (keyCode) {

            case KeyEvent.KEYCODE_CLEAR:
                handleKeyAction(SaleButton.btn_sale_A3, ActionType.actn_Quantity, "");
                break;
            case KeyEvent.KEYCODE_ENTER:
                // Enter acts as PLU only when configured; otherwise it does nothing.
                if (!TAppAndroPos.getConfig().isEnterAsPlu())
                    break;
                //  Dalej jak PageDown
            case KeyEvent.KEYCODE_PAGE_DOWN:
                // PLU entry through the A5 button's action.
                handleKeyAction(SaleButton.btn_sale_A5, ActionType.actn_Plu, "");
                break;
            case KeyEvent.KEYCODE_SPACE:
                // Space goes to the total.
                handleKeyAction(SaleButton.btn_sale_A6, ActionType.actn_Total, "");
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                // Page Up sets the price.
                handleKeyAction(SaleButton.btn_sale_A4, ActionType.actn_Price, "");
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_COMMA:
            case KeyEvent.KEYCODE_ESCAPE:
                // Digits, comma and Esc type or clear like the K17 pad.
                handleKeyPress(keyCode, KeyboardType.ds_K17Keyboard);
                //  Aktualizacja nazwy artykułu
                showProductNameByBarcode(input);
                break;

            case KeyEvent.KEYCODE_MENU: {
                // The Menu key runs A8's configured action.
                ButtonSpec keyConfig = ButtonConfig.getInstance().getButton(SaleButton.btn_sale_A8);
                handleKeyAction(SaleButton.btn_sale_A8, keyConfig.getActionType(), keyConfig.getParameter());
            }
            break;

            case KeyEvent.KEYCODE_FUNCTION: {
                // The function key toggles function mode.
                toggleMode();
            }
            break;

            case KeyEvent.KEYCODE_F1: {
                //  Obsługa menu bocznego
                SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.lt_slidingDrawer1);
                if (drawer != null) {
                    // F1 shows page 3 and opens the drawer when it is closed.
                    pager.setCurrentItem(3, true);
                    if (drawer.isOpened() == false)    {
                        drawer.animateOpen();
                        break;
                    }
                }
            }
            break;
        }
    }

    /** The sale worker's errors (daily report, cash in/out) are shown as the sale's own. */
    @Override
    public void onError(Throwable th) {
        // Sale worker failures are shown like the screen's own.
        showError(th);
    }

    public void showError(Throwable e) {
        AppLogger logger = AppContext.getLogger();
        // Sale exceptions are shown as info or warning; the warning's OK also releases the guard.
        if (e instanceof SaleException) {
            try {
                SaleException ee = (SaleException) e;

                //  Komenda po wciśnięciu klawisza OK
                DialogInterface.OnClickListener onClick =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetCounter();
                            }
                        };

                // An information-level sale exception gets a short notice.
                if (ee.isInformation()) {
                    //  Krótki komunikat informacyjny
                    TAppAndroPos.getAlerts().showNotice(this,
                            getString(R.string.alertUi_info),
                            e.getMessage(),
                            this);
                } else {
                    TAppAndroPos.getAlerts().showWarning(this,
                            getString(R.string.alertUi_warning),
                            e.getMessage(),
                            this,
                            onClick);
                }
            } catch (Throwable e2) {
                // If the main alert service fails, a fallback service shows the warning.
                TAppAndroPos.getFallbackAlerts().showWarning(this,
                        getString(R.string.alertUi_warning),
                        e.getMessage(),
                        this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetCounter();
                            }
                        });
            }
        }
        else if (e instanceof Exception) {
            try {
                // Other exceptions are logged and shown as errors.
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                TAppAndroPos.getAlerts().showError(this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
            } catch (Throwable e2) {
                TAppAndroPos.getFallbackAlerts().showError(this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
            }
        }
        else if (e instanceof NullPointerException)   {
            try {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                TAppAndroPos.getAlerts().showAlert(this,
                        getString(R.string.alertUi_error),
                        "NullPointerException");
            } catch (Throwable e2) {
                TAppAndroPos.getFallbackAlerts().showAlert(this,
                        getString(R.string.alertUi_error),
                        "NullPointerException");
            }
        }
        else   {
            // Errors that are not exceptions are logged and shown the same way.
            try {
                logger.logWithCause(Level.SEVERE, e.getMessage(), e);
                TAppAndroPos.getAlerts().showError(this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
            } catch (Throwable e2) {
                TAppAndroPos.getFallbackAlerts().showError(this,
                        getString(R.string.alertUi_error),
                        e.getMessage(),
                        e);
            }
        }
        // The guard is released after any error.
        resetCounter();
    }

    public void applyLoyaltyDiscounts(List<document.display.DocumentManager.ReceiptItem> coupons) throws Exception {

        try {
            // A failure shows an alert and is thrown on unchanged.
            receipt.getReceipt().setCoupons(coupons);
        } catch (Exception e) {
            AppContext.getAlerts().showAlert(
                    getActivity(),
                    "Błąd przypisywania kuponów do paragonu",
                    e.getMessage());
            throw e;
        }
        // Recalculates the receipt with the coupons.
        receipt.refresh();

        showReceipt(receipt);
        itemAdapter.notifyDataSetChanged();
    }

    // FUNKCJE PUBLICZNE


    public void showButtonActionMenu(SaleButton buttonId, ActionType action, String value) {

        // The button menu exists only in the full version.
        if (!TAppAndroPos.getInstance().isFullVersion())  return;

        if (isSingleKeyPress()) {
            //  Pobieranie odpowiedniej ikony dla pozycji menu
            TypedArray array = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.icon_assign_action, R.attr.icon_palette});
            // Two entries: assign a function and pick a colour.
            IconItem[] menuItems = new IconItem[]{
                    new IconItem(array.getResourceId(0, 0), R.string.dlg_pick_function),
                    new IconItem(array.getResourceId(1, 1), R.string.dlg_pick_color)};
            SelectionDialogFragment dlog = new SelectionDialogFragment(
                    getString(R.string.dlg_pick_action_title), false, new IconItemAdapter(this, AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big), menuItems),
                    new SelectionDialogFragment.SelectionListener() {
                        @Override
                        public void onCancelled(String tag) {
                            resetCounter();
                        }

                        @Override
                        public boolean onItemChosen(String tag, AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 assigns a function, 1 picks a colour.
                            switch (position) {
                                case 0: {
                                    //  Przypisanie funkcji do przycisku
                                    try {
                                        assignButtonFunction(buttonId);
                                    } catch (Throwable e) {
                                        showError(e);
                                        resetCounter();
                                    }
                                }
                                return true;

                                case 1: {
                                    try {
                                        ColorPickerDialog compareColorPicker = new ColorPickerDialog(null, TAppAndroPos.getConfig().getButtonColors(), new ColorPickerDialog.OnColorSelectedListener() {
                                            @Override
                                            public void onColorPicked(int color) {
                                                // The chosen colour is stored in the configuration
                                                // and the button is rebound.
                                                ButtonSpec buttonConfig = ButtonConfig.getInstance().getButton(buttonId);
                                                buttonConfig.setColor(color);
                                                //  Zapisanie konfiguracji przycisku
                                                ButtonConfig.getInstance().setButton(buttonId, buttonConfig);
                                                //  Pomalowanie bieżącego przycisku na nowo
                                                bindButton(buttonId, buttonConfig);
                                                refreshButtons(autoConfirm);
                                            }
                                        });
                                        compareColorPicker.show(getSupportFragmentManager(), "");
                                    } catch (Throwable e) {
                                        showError(e);
                                        resetCounter();
                                    }
                                }
                                return true;
                            }
                            // Any other position closes the menu without action.
                            return true;
                        }
                    }, true, this);
            dlog.show(getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");
        }
    }








	/**
	 * Zeroed on every key action; nothing else in this class reads it.
	 */
	private int idleCounter = 0;


	/**
	 * Asks for the permission that fits the report type. If a receipt with items is open, the user
	 * must confirm cancelling it and then pass a ReceiptCancel permission check before the report
	 * opens. On every denial or refusal, callback.onSuccess(null) is called when a callback is given.
	 */
	void showReport(final CashierShiftDialog.CashierShiftMode reportType, final ResultCallback callback,
			final boolean canShow) {
		Permission confirmationType = null;
		// Report, shift close and close-all need CashierReportCreate; State needs
		// DrawerStatusBrowse.
		switch (reportType) {
		case Report:
		case ShiftClose:
		case ShiftCloseAll:
			confirmationType = Permission.CashierReportCreate;
			break;
		case State:
			confirmationType = Permission.DrawerStatusBrowse;
			break;
		}

		final Permission confirmationTypeKpy = confirmationType;

		final AuthCallback confirmation = new AuthCallback() {
			@Override
			public void onResult(boolean accepted) {
				// A closing activity does nothing.
				if (isFinishing()) {
					return;
				}

				if (accepted) {

					// Captured once so the thread and the posted code agree.
					final boolean hasReceipt = (receipt != null) && (receipt.getItemCount() != 0);

					// askQuestion blocks, so the question runs on a worker thread.
					new Thread(new Runnable() {
						public void run() {
							AlertService.DialogResult answer = AlertService.DialogResult.YES;
							if (hasReceipt) {
								answer = AppServices
										.getAlerts()
										.askQuestion(ActivitySale.this,
												pl.com.galnolix.android.andropos.R.string.alertUi_question,
												pl.com.galnolix.android.andropos.R.string.activity_sale_wannaCancelReceiptWhenReceiptActive,
												false);
							}

							if (answer == AlertService.DialogResult.YES) {
								final AuthCallback cancelConfirmation = new AuthCallback() {
									@Override
									public void onResult(boolean accepted) {
										if (accepted) {
											// The shift starts, cancelling the receipt first when
											// there was one.
											startCashierShift(reportType, hasReceipt, callback, canShow);
										} else {
											// Refusal releases the guard and still calls the
											// callback's success.
											onCancel(null);
											TAppAndroPos
													.getInstance()
													.getPermissions()
													.notifyDenied(Permission.ReceiptCancel, ActivitySale.this,
															null, ActivitySale.this);
											if (callback != null)
												callback.onSuccess(null);
										}
									}
								};

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Without a receipt no ReceiptCancel check is needed and
										// the callback is called directly.
										if (hasReceipt) {
											TAppAndroPos
													.getInstance()
													.getPermissions()
													.request(Permission.ReceiptCancel, ActivitySale.this,
															cancelConfirmation);
										} else {
											cancelConfirmation.onResult(true);
										}
									}
								});

							} else {
								// A NO answer releases the guard and calls the callback's success.
								onCancel(null);
								if (callback != null)
									callback.onSuccess(null);
							}
						}
					}).start();

				} else {
					TAppAndroPos
							.getInstance()
							.getPermissions()
							.notifyDenied(confirmationTypeKpy, ActivitySale.this, null, ActivitySale.this);
							// A refused report permission also reports success to the callback.
							if (callback != null)
								callback.onSuccess(null);
				}
			}
		};

		runOnUiThread(new Runnable() {
			public void run() {
				// The first permission request starts on the UI thread.
				TAppAndroPos.getInstance().getPermissions().request(confirmationTypeKpy, ActivitySale.this, confirmation);

			}
		});
	}

	@Override
	public void onPaymentCompleted(final ReceiptEditor receiptView) {
		// the card payment reports from its worker thread: the progress window is made on the UI thread
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Calls itself again on the UI thread and stops this call.
			runOnUiThread(() -> onPaymentCompleted(receiptView));
			return;
		}
		// An invoice from a receipt is printed by the invoice dialog; everything else is accepted
		// here.
		if (!receiptView.getDocumentKind().equals(DocumentType.dtInvoiceFromReceipt)) {

			// The progress title shows while the total is written as the stage text.
			final ProgressDialogReporter reporter = ProgressDialogReporter.showProgress(this, getString(R.string.activity_sale_receiprProgressTitle), "");
			Decimal amount = Amounts.ZERO;
			try {
				// The total; a failure leaves zero.
				amount = receipt.getTotal();
			} catch (Exception exception) {
			}
			reporter.setStageDescription(amount.format("0.00"));

			try {
				// The readiness check is made, but a printer that is not ready does not stop the acceptance.
				TAppAndroPos.getInstance().getFiscalPrinter().isReady();
			} catch (Exception exception1) {
			}

			// The receipt is accepted on a worker thread so the screen stays responsive.
			Runnable runnable = new DelayedRefresh(this, reporter, receipt);
			Thread thread = new Thread(runnable, "TAcceptRunnable");
			thread.start();

		} else {
			// Printing goes to the invoice dialog only while it is attached.
			if (buttonsPager.isAdded()) {
				runOnUiThread(new Runnable() {
					public void run() {
						buttonsPager.printReceipt(receiptView);
					}
				});
			}
		}
	}

	public void addItem(ReceiptItem item) {
		// Adds to the list only; the editor is not changed.
		itemAdapter.add(item);
	}

	// Zaznacza na liście pozycję paragonu o podanym identyfikatorze.
	private void selectItem(UUID uuid) {
		// Selects the first list row with that id and shows it on the pole display.
		for (int i = 0; i < itemAdapter.getCount(); i++) {
			if (itemAdapter.getItem(i).getUuid().equals(uuid)) {
				itemList.setSelection(i);
				showLine(itemAdapter.getItem(i));
				break;
			}
		}
	}

	/** The line on the customer pole display (name, price, value, quantity, discount). */
	private void showLine(ReceiptItem item) {
		pos.display.PosDisplay poleDisplay = TAppAndroPos.getInstance().getPosDisplay();
		// No pole display: nothing is shown.
		if (poleDisplay != null) {
			try {
				// Name, price, value, quantity and discount of the line.
				poleDisplay.showLine(item.getProductInfo().getName(), item.getPrice(), item.getTotalBrutto(), item.getQuantity(),
						item.getTotalDiscount(), false, "", "");
			} catch (app.display.DisplayException e) {
				AppContext.getLogger().log(Level.SEVERE, "Błąd wysłania rozkazu na wyświetlacz", e);
			}
		}
	}

	void processReceipt(final Product operator) {
		// An empty receipt whose sale cannot start ignores the product.
		if ((receipt.getItemCount() == 0) && !actionPanel.canStartSale()) {
			return;
		}

		final AuthCallback confirmation = new AuthCallback() {
			@Override
			public void onResult(boolean accepted) {
				if (accepted) {
					// In check mode the product is reloaded by id and its info shown.
					if (receipt.getMode() == ReceiptEditor.ReceiptMode.nx_CheckProduct) {
						try {

							Product doc = docSession.getProduct(
									operator.getId());
							showProductInfo(doc);

						} catch (Exception e) {
							showError(e);
						}

					} else {
						try {
							// Set products go through the set dialog or are added whole.
							if (operator.getProductType() == ProductType.v06_MELVILIX) {
								addItem(null, operator.getId());

							} else {

								// The product is added, and then the new line and any linked line
								// are shown.
								ReceiptEditorItem item = receipt.addProduct(operator, null, null, null, true, false);

								itemAdapter.addItem(item.getItem());

								if (item.getItem().getLinkedItem() != null) {
									itemAdapter.addItem(item.getItem().getLinkedItem());
								}

								selectItem(item.getUuid());
							}

						} catch (SaleException e) {
							// Sale exceptions are shown while the typed input stays.
							showError(e);
						} catch (Throwable e) {
							// Other failures also clear the input and redraw.
							input = "";
							showReceipt(receipt);
							showError(e);
						}
					}
				} else {
					// Refusal reported for Sale.
					TAppAndroPos.getInstance().getPermissions().notifyDenied(Permission.Sale, ActivitySale.this, null, null);
				}
			}
		};

		TAppAndroPos.getInstance().getPermissions().request(Permission.Sale, this, confirmation);
	}

	public void applyAmount(Decimal amount) {
		try {
			// The value becomes the pending price; a failure is shown.
			receipt.setPendingPrice(amount);
		} catch (RuntimeException e) {
			showError(e);
		}

		// The total shows in either case.
		display.setAmount(receipt.getTotal());
	}

	public void handleKeyAction(final SaleButton button, final ActionType action, String keyChar) {

		// Any key action restarts the idle count.
		idleCounter = 0;

		// Every action is logged with its parameter.
		String message = String.format("KLAWISZ %s, \"%s\"", action.toString(), keyChar);
		AppServices.getLog().log(Level.INFO, message);

		// Any action except the function key and paper feed leaves function mode first.
		if ((action != ActionType.actn_K17_FunctionKey) && (action != ActionType.actn_PaperFeed)) {
			if (isDirty) {
				toggleMode();
			}
		}

		// In limited mode the A7 button does nothing.
		if (TAppAndroPos.getInstance().isLimitedMode()) {
			if ((button == SaleButton.btn_sale_A7)) {
				return;
			}
		}

		try {
			// One case per action; unknown actions show a toast naming the button and action.
			switch (action) {
			case actn_Quantity:
				enterQuantity();
				break;
			case actn_Price:
				enterPrice();
				break;
			case actn_StornoByLast:
				stornoLastItem();
				break;
			case actn_StornoByList:
				toggleStornoByList();
				break;
			case actn_StornoByBarcode:
				stornoByBarcode();
				break;
			case actn_PriceLevel:
				selectPriceLevel(false);
				break;
			case actn_PriceLevelPermanent:
				// The permanent price level goes through reloadReceipt, which asks with the
				// permanent flag.
				reloadReceipt();
				break;
			case actn_Total:
				goToTotal(false);
				break;

			case actn_TotalVatM:
				goToTotal(true);
				break;

			case actn_ReportDaily:
				createDailyReport();
				break;

			case actn_ReportDailyPeriodic:
				createFiscalReport();
				break;

			case actn_ReportDailyMonthly:
				createOtherReport();
				break;

			case actn_ReportSale:
				showSalesReport();
				break;

			case actn_ReportCashValue:
				showReport(CashierShiftDialog.CashierShiftMode.State, null, true);
				break;

			case actn_CashierShiftClose:
				showReport(CashierShiftDialog.CashierShiftMode.ShiftClose, null, true);
				break;

			case actn_CashierShiftCloseAll:
				showReport(CashierShiftDialog.CashierShiftMode.ShiftCloseAll, null, true);
				break;

			case actn_ProductsList:
				openProductsList();
				break;

			case actn_BrowseReceipts:
				showReceiptList();
				break;

			case actn_BrowseInvoices:
				showInvoiceList();
				break;

			case actn_BarcodeCam:
				startScanner();
				break;

			case actn_OpenDrawer:
				// Goes through syncIfDue's one-second window.
				syncIfDue();
				break;

			case actn_PaperFeed:
				flushPending();
				break;

			case actn_CheckProduct:
				toggleCheckProduct();
				break;

			case actn_CashIn:
				openCashMovement(true);
				break;

			case actn_CashOut:
				openCashMovement(false);
				break;

			case actn_CancelReceipt:
				cancelReceipt();
				break;

			case actn_Exit:
				goBack();
				break;

			case actn_DiscountPercItem:
			case actn_DiscountPercItemPermanent:
			case actn_DiscountValueItem:
			case actn_DiscountValueItemPermanent:
			case actn_DiscountPercReceipt:
			case actn_DiscountValueReceipt:
				showDiscountDialog(action);
				break;

			case actn_Mplatform:
				openRad();
				break;

			case actn_MplatformRad3:
				startActivity(new Intent(this, ActivityRad3.class));
				break;

			case actn_MenuMaintenance:
				openProgramConfig();
				break;

			case actn_CommLog:
				openLogBrowser();
				break;

			case actn_ProductWeight:
				weighProduct();
				break;

			case actn_ProductWeights:
				showProductWeights();
				break;

			case actn_ReceiptAdvanceSmt:
				// The advance settlement dialog; a product picked in it returns under 5001, action
				// 4.
				new app.dialogs.AdvancePaymentDialog("").show(getSupportFragmentManager(), "TAG_ADVANCESMT");
				break;

			case actn_CustomerIDEDocument:
				showEDocumentIds();
				break;

			case actn_ItemsOrderForKitchen:
				// the kitchen courses of the receipt's lines (gastro.TReceiptItemOrder edits this receipt)
				TAppAndroPos.getInstance().setOrderReceipt(receipt.getReceipt());
				startActivity(new Intent(this, pl.com.galnolix.android.andropos.activities.gastro.TReceiptItemOrder.class));
				break;

			case actn_KitchenSend:
				// the kitchen button (print method OnlyKitchenButton or any but disabled, as ReceiptDialog.printToKitchen): the open receipt's order to the kitchen printers
				if (TAppAndroPos.getInstance().getOrderPrintService().getReceiptMode() == app.zenlelin.PrintService.ReceiptMode.disabled)
					AppContext.getAlertService().showMessage(this, R.string.kitchen_printMethodDisabled_title, R.string.kitchen_printMethodDisabled);
				else
					TAppAndroPos.getInstance().getOrderPrintService().setPrinterConfig(new app.zenlelin.PrintJob(TAppAndroPos.getInstance().getDatabase(), receipt.getReceipt(), true));
				break;

			case actn_KitchenComment:
				// the open receipt's comment for the kitchen (the ticket's "Opis zamówienia"), typed or picked from the saved gastro comments
				new app.dialogs3.PhraseDialog(app.catalog.Phrase.PhraseType.pGastroComment, getString(R.string.btn_KitchenComment_ldesc), receipt.getReceipt().getKitchenComment(),
						getString(app.catalog.Phrase.PhraseType.pGastroComment.getHintResId()), null, new ResultCallback() {
					@Override
					public void onSuccess(Object text) {
						// The comment is stored on the receipt only when the dialog succeeds.
						receipt.getReceipt().setKitchenComment((String) text);
					}

					@Override
					public void onFailure(Object error) {
					}
				}, false).show(getSupportFragmentManager(), "TAG_KITCHENCOMMENT");
				break;

			case actn_ReceiptSplit:
				// the open receipt (the order) split in two (ReceiptSplitDialog's order path); OK parks both, and the screen starts a new receipt as after freezing
				ReceiptSplitDialog.createFromOrder(receipt, this, () -> {
					// After the split the editor is cleared and the screen reset.
					receipt.clear();
					resetSale();
				}).show(getSupportFragmentManager(), "DialogReceiptSplit");
				break;

			case actn_GastroInfo:
				// the open receipt's order description and table (GastroOrderInfoDialog writes both onto the receipt on OK)
				new app.dialogs2.GastroOrderInfoDialog(receipt, new app.util.AbstractResultCallback() {
					@Override
					public void handle(Object result) {
					}
				}).show(getSupportFragmentManager(), "TAG_GASTROORDERINFO");
				break;

			case actn_GastroOrderComplete: {
				// the orders the kitchen reported done (kitchen broker); those chosen as handed out leave its list
				final app.zenlelin.PrintService kitchenOrders = TAppAndroPos.getInstance().getOrderPrintService();
				new app.dialogs2.OrdersCompletedDialog(new app.util.AbstractResultCallback() {
					@Override
					public void handle(Object orderNames) {
						// Each name returned by the dialog is removed from the kitchen list.
						for (Object name : (List<?>) orderNames)
							kitchenOrders.removeDocument((String) name);
					}
				}, kitchenOrders.getDocuments()).show(getSupportFragmentManager(), "TAG_ORDERSCOMPLETED");
				break;
			}

			case actn_DocOrder:
				openInternalOrder();
				break;

			case actn_DocInventory:
				openInventory();
				break;

			case actn_SmsList:
				openSmsReport();
				break;

			case actn_SmsNew:
				sendSmsReport();
				break;

			case actn_Logout:
				logout();
				break;

			case actn_K17_Slider:
				toggleDrawer();
				break;

			case actn_PackageReturn:
				resetPackageReturn();
				break;

			case actn_PackageReturnPermanent:
				togglePackageReturn();
				break;

			case actn_CustomerCard:
				showCustomerCard();
				break;

			case actn_FreezeReceipt:
				freezeReceipt();
				break;

			case actn_BrowseFrozens:
				showFrozenList();
				break;

			case actn_BrowseOrders:
				showOrderList();
				break;

			case actn_BrowseFrozenInventories:
				showFrozenInventoryList();
				break;

			case actn_SyncData: {
				// the data exchange with the store server now, as the console's and the maintenance menu's sync-now keys start it: the
				// engine waiting for its next run is stopped and started again (a running sync is left to finish)
				ActivityObserverHub exchange = TAppAndroPos.getInstance().getDataExchange();
				// A running exchange is left to finish.
				if (!exchange.isRunning()) {
					exchange.setReporter(null, false);
					exchange.start();
				}
				break;
			}

			case actn_DRSCouponCheck: {
				// the typed coupon's value from the DRS server: the DRS campaign's createCoupon asks each provider's checkCoupon (login);
				// the campaign is there only when the start joined DRS (switched on and bought)
				final coupon.Campaign drs;
				try {
					// Without the DRS service a ReceiptException with its message is thrown.
					drs = TAppAndroPos.getVoucherServices().getService("DRSCouponsPmtService");
				} catch (service.registry.ServiceException e) {
					throw new ReceiptException(getString(R.string.nouiReceiptEd_drsNoService));
				}
				// The typed code and the cashier are read before the input is cleared.
				final String code = input;
				final String cashier = new app.receipt3.SaleAdapter(receipt).getOperatorId();
				input = "";
				showReceipt(receipt);
				// The check and its message run on a worker thread.
				new Thread(() -> {
					try {
						AppContext.getDialogs().showInfo(this, getString(R.string.btn_DRSCouponCheck_sdesc),
								getString(R.string.keys9c_drsCouponValue, code, drs.createCoupon(code, cashier).format("0.00")));
					} catch (Exception e) {
						AppContext.getDialogs().showError(this, getString(R.string.btn_DRSCouponCheck_sdesc), e.getMessage());
					}
				}).start();
				break;
			}

			case actn_DRSCoupons:
				startActivity(new Intent(ActivitySale.this, pl.com.galnolix.android.andropos.activities.reports.ActivityReportDRSCoupons.class));
				break;

			case actn_DRSPackBags:
				startActivity(new Intent(ActivitySale.this, pl.com.galnolix.android.andropos.activities.reports.ActivityReportDRSPackBags.class));
				break;

			case actn_KsefInfo:
				startActivity(new Intent(ActivitySale.this, pl.com.galnolix.android.andropos.ksef.TKsefInfoActivity.class));
				break;

			case actn_TpkInfo:
				// the TPK receipt export's state (ButtonRegistry's "Nielsen" info button carries this action)
				startActivity(new Intent(ActivitySale.this, pl.com.galnolix.receiptexport.NielsenInfoActivity.class));
				break;

			case actn_DiscountByPCLPoints:
				showPclPointsDiscount();
				break;

			case actn_RegisterCardPCL:
				// the PC-Loyalty card registration talks to the PC-Loyalty handler (a bought module, started when switched on)
				if (!TAppAndroPos.getInstance().isPcLoyaltyLicensed())
					throw new ReceiptException(getString(R.string.prefs_pcloyalty_notSerialized));
				if (TAppAndroPos.getLoyaltySessions().getConfig() == null)
					throw new ReceiptException(getString(R.string.pcl9_pcLoyaltyOnlineNotRunning));
				// The typed input is the card number offered in the dialog.
				new app.loyalty.registercard.RegisterCardDialog(input, "").show(getSupportFragmentManager(), "TAG_REGISTERCARDPCL");
				break;

			case actn_AssignClient:
				openCustomerList();
				break;

			case actn_UnassignClient:
				unassignClient();
				break;

			case actn_CustomerID:
				showOptionsDialog();
				break;

			case actn_IssueInvoice:
				createInvoice(false);
				break;

			case actn_IssueInvoiceVatM:
				createInvoice(true);
				break;

			case actn_IssueInvoiceCorrection:
				openInvoiceList();
				break;

			case actn_IssueInvoiceToReceipt:
				chooseInvoiceForReceipt();
				break;

			case actn_IssueReturnToReceipt:
				openReceiptList();
				break;

			case actn_WZ:
				issueExternalRelease(Receipt.WzKind.et3_WZPar);
				break;

			case actn_WZSP:
				issueExternalRelease(Receipt.WzKind.et3_WZPar_WarsSprzedaz);
				break;

			case actn_WZRO:
				issueExternalRelease(Receipt.WzKind.et3_WZPar_WarsRozchod);
				break;

			case actn_Reprint:
				showReports();
				break;

			case actn_LastReceipt:
				printLastReceipt();
				break;

			case actn_PreliminaryBill:
				// the open receipt's preliminary bill on the fiscal printer (its printPreliminaryBill, through FiscalReceiptPrinter.printCustomDocument)
				TAppAndroPos.getInstance().getFiscalReceiptPrinter().printPreliminaryBill(receipt.getReceipt());
				break;

			case actn_CouponRealization:
				showCouponDialog();
				break;

			case actn_CardServiceEndOfDay:
				showCardDayReport();
				break;

			case actn_CardServicePairing:
				showCardPairing();
				break;

			case actn_CardServiceRefund:
				showCardRefund();
				break;

			case actn_CardServiceReversal:
				showCardReversal();
				break;

			case actn_CardServiceMenu:
			case actn_CardServiceLastTransaction: {
				// the terminal's own menu / its last transaction (printout): the card dialog runs CPD_Menu / CPD_LastTransaction as the day report key runs CPD_DayReport
				showCardService(action == ActionType.actn_CardServiceMenu
						? TransactionContext.OperationType.CPD_Menu : TransactionContext.OperationType.CPD_LastTransaction, null, "TAG_CARDPAYMENT_SERVICE");
				break;
			}

			case actn_ReceiptNote:
				showItemList();
				break;

			case actn_AndroSetup:
				onBtnActionAndroSetup(null);
				break;

			case actn_Null:
				// An unassigned button opens the function assignment.
				assignButtonFunction(button);
				break;

			case actn_Plu:
				enterPlu();
				break;

			case actn_discountList:
				applyDiscount((String) null);
				break;

			case actn_K17_FunctionKey:
				toggleMode();
				break;

			case actn_ShortcutProduct:
				// The button parameter is the product code.
				addProductById(keyChar);
				break;

			case actn_ShortcutGroup:
				openProductsListForGroup(button, keyChar);
				break;

			case actn_ShortcutDiscountDefined:
				applyDiscount(keyChar);
				break;

			case actn_ShortcutPanel:
				changePanel(button, keyChar);
				break;

			case actn_ShortcutPayment:
				openPaymentShortcut(button, keyChar);
				break;

			case actn_ShortcutRunExternalApp:
				runExternalApp(keyChar);
				break;

			default:
				AppContext.getAlerts().showToast(this, button.toString() + " : " + action.toString());
			}
		} catch (Throwable e) {
			input = "";
			showReceipt(receipt);
			showError(e);
		}
	}

	@Override
	public void onPaymentCancelled(final ReceiptEditor receiptView) {
		// Releases the guard and undoes the payment entries.
		resetCounter();
		receipt.getRcEditorPort().rollback();
		itemAdapter.notifyDataSetChanged();
		// Redraws the list and summary after the rollback.
		updateSummary(receipt, input, true);

	}

	public boolean accept(final String code) {

		// the same code read again within 150 ms is treated as a duplicate
		if ((System.currentTimeMillis() - lastActionTime) < 150 && code.equals(inputBuffer)) {
			// Example: the same code read at 100 ms after the last is dropped; at 200 ms it is
			// processed.
			String message = String.format("SKAN KODU (odrzucony): %s", code);
			AppServices.getLog().log(Level.INFO, message);

			// Dropped codes still count as handled.
			return true;
		}

		// While another action holds the guard the code is refused with false, so the reader can
		// deliver it later.
		if (counter != 0) {
			String message = String.format("SKAN KODU (odroczony): %s", code);
			AppServices.getLog().log(Level.INFO, message);
			return false;
		}

		// Codes during a scale reading are dropped.
		if (scaleBusy) {
			String message = String.format("SKAN KODU (odrzucony z powodu odczytu wagi): %s", code);
			AppServices.getLog().log(Level.INFO, message);
			return true;
		}

		// Recorded here, before processing, for the duplicate filter.
		lastActionTime = System.currentTimeMillis();
		inputBuffer = code;

		// Scans are processed on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					{
						String message = String.format("SKAN KODU (RS): %s", code);
						AppServices.getLog().log(Level.INFO, message);
					}

					// Configured code rules may rewrite the code; a change is logged.
					final String text = Tools.applyCodeRules(code, TAppAndroPos.getInstance().getCodeRules());

					if (!text.equals(code)) {
						String message = String.format("Zmodyfikowano odczytany kod: %s -> %s", code, text);
						AppServices.getLog().log(Level.INFO, message);
					}

					// While a receipt is accepted the code is ignored.
					if (!acceptingReceipt) {
						handleScan(text, true);
					} else {
						String message = String.format("Anulowano przetworzenie kodu %s z czytnika - trwa akceptacja paragonu", text);
						AppServices.getLog().log(Level.WARNING, message);
					}

				} catch (Throwable t) {
					showError(t);
				} finally {
					// In finally: typed input is cleared after every scan.
					input = "";
					updateSummary(receipt, input, true);
				}
			}

		});
		return true;
	}
	// ---- members from ActivitySale.11.java ----


    public void resetCounter() {
        // Releases both the single-press guard and the Esc count.
        counter = 0;
    }

    // nie wolno w nim robic nic co by trwalo dluzej niz kilka ms, bo inaczej unieruchomi calego androida
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            // Printable keys type through handleKeyPress; Enter does not.
            if (event.getUnicodeChar() != '\n' && event.getUnicodeChar() != 0) {
                handleKeyPress(event.getKeyCode(), KeyboardType.ds_ExternalKeyboard);
            }

            if (event.getUnicodeChar() == '\n'){
                try{
                    // This branch is never taken; it only lets the ReceiptException catch below
                    // stand.
                    if (false) {
                        throw (ReceiptException) null;
                    }

                    String code = String.format("SKAN KODU (klaw.): %s", input);
                    AppContext.getLogger().log(Level.INFO, code);

                    // Configured code transforms may rewrite the typed code.
                    String scode = StringUtils.transformCode(input, TAppAndroPos.getApp().getCodeTransform());
                    if (!scode.equals(input)){
                        AppContext.getLogger().log(Level.INFO, String.format("Zmodyfikowano odczytany kod: %s -> %s", input, scode));
                        input = scode;
                    }
                    // The code is then handled like a PLU entry.
                    enterPlu();
                } catch (ReceiptException e){
                    TAppAndroPos.getDialogs().showWarning(this, getString(R.string.alertUi_warning),e.getMessage());
                    // Warnings clear the input and redraw.
                    input = "";
                    showReceipt(receipt);
                } catch (Exception e){
                    TAppAndroPos.getDialogs().showError(this, getString(R.string.alertUi_error),e.getMessage(),e);
                }
            }
        }

        // Every key event is reported handled and none reaches super.dispatchKeyEvent.
        return true;
    }

    @Override
    public void finish() {
        // The receiver registered in onCreate is removed before the activity ends.
        if (broadcastReceiver != null) { // wyrejestrowanie odbiornika broadcastów
            unregisterReceiver(broadcastReceiver);
        }
        super.finish();
    }

    /**
     * Potwierdza wyjście z programu.
     */
    public void confirmExit() {

        // After the AppExit check the exit action runs, which leads to the Back key's questions.
        AuthCallback confirmationCallback = new AuthCallback() {

            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    handleKeyAction(null, ActionType.actn_Exit, "");
                } else {
                    TAppAndroPos.getApp().getConfirmations().reportDenied(Permission.AppExit, ActivitySale.this, null, null);
                }
            }
        };

        TAppAndroPos.getApp().getConfirmations().request(Permission.AppExit, this, confirmationCallback);

    }


    void closeSale() {
        // Clears the screen, reports the session closed, logs out and closes.
        resetSale();
        Operator si = TAppAndroPos.getApp().getCurrentOperator();
        if (si != null) {
            TAppAndroPos.getReceiptListeners().onSessionClosed(si.getName(), String.valueOf(TAppAndroPos.getApp().getSessionId()));
        }
        TAppAndroPos.getApp().logoutOperator();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kept until onPostResume, so its handling runs after the activity has resumed.
        activityResult = new ActivityResult(requestCode, resultCode, data);
    }

    // Obsługa przycisku Back.
    @Override
    public void onBackPressed() {

        // The same question chain as logout, but the operator stays logged in and the screen
        // closes.
        if (isSingleKeyPress()) {
            new Thread(new Runnable() {

                @Override
                public void run() {

                    // The first question runs on this worker thread.
                    if (AppContext.getDialogs().askQuestion(ActivitySale.this, R.string.alertUi_question, R.string.activity_sale_wannaExit, false) == AlertService.DialogResult.YES) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // An empty receipt closes at once after the session report.
                                if (receipt == null || receipt.getItemCount() == 0) {
                                    display.reset();
                                    Operator si = TAppAndroPos.getApp().getCurrentOperator();
                                    if (si != null) {
                                        TAppAndroPos.getReceiptListeners().onSessionClosed(si.getName(), String.valueOf(TAppAndroPos.getApp().getSessionId()));
                                    }
                                    finish();

                                } else {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A receipt with lines needs a second question.
                                            if (AppContext.getDialogs().askQuestion(ActivitySale.this, R.string.alertUi_question, R.string.activity_sale_wannaCancelReceiptWhenReceiptActive, false) == AlertService.DialogResult.YES) {
                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        AuthCallback confirmationCallback = new AuthCallback() {

                                                            @Override
                                                            public void onResult(boolean confirmed) {
                                                                // After ReceiptCancel consent the receipt is
                                                                // cancelled and the screen closes.
                                                                if (confirmed) {
                                                                    try {
                                                                        receipt.cancel();
                                                                    } catch (DatabaseException e) {
                                                                        AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie", e);
                                                                    }
                                                                    resetSale();
                                                                    display.reset();
                                                                    Operator si = TAppAndroPos.getApp().getCurrentOperator();
                                                                    if (si != null) {
                                                                        TAppAndroPos.getReceiptListeners().onSessionClosed(si.getName(), String.valueOf(TAppAndroPos.getApp().getSessionId()));
                                                                    }
                                                                    finish();
                                                                } else {
                                                                    TAppAndroPos.getApp().getConfirmations().reportDenied(Permission.ReceiptCancel, ActivitySale.this, null, null);
                                                                }
                                                            }
                                                        };

                                                        TAppAndroPos.getApp().getConfirmations().request(Permission.ReceiptCancel, ActivitySale.this, confirmationCallback);
                                                    }
                                                });
                                            }
                                        }
                                    }, "onBtnActionCancelReceipt").start();
                                }
                            }
                        });
                    }
                    // Released after the first question.
                    resetCounter();
                }
            }, "onBackPressed").start();
        }
    }


    /**
     * Przycisk umożliwiający uruchomienie AndroSetupa.
     */
    public void onBtnActionAndroSetup(View view) {

        AuthCallback confirmationCallback = new AuthCallback() {

            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    // false means the setup app is not installed.
                    if (!TAppAndroPos.getApp()
                            .launchPackage(ActivitySale.this, "pl.com.galnolix.android.androsetup")) {
                        AppContext
                                .getDialogs()
                                .showInfo(
                                        ActivitySale.this,
                                        R.string.activity_sale_androSetupNotFound);
                    }
                } else {
                    TAppAndroPos.getApp().getConfirmations().reportDenied(Permission.ButtonsOnScreenConfig, ActivitySale.this, null, null);
                }
            }
        };

        // The launch needs the ProgramUpgrade permission.
        TAppAndroPos.getApp().getConfirmations().request(Permission.ProgramUpgrade, this, confirmationCallback);
    }

    /**
     * Metoda obsługująca wciskanie przycisku zdefiniowanego w konfiguratorze. Akcja obsługi wyznaczana jest przez
     * wywołanie metody `handleKeyAction`.
     */
    public void onBtnClick(View view) {
        if (view instanceof Button) {
            Button btn = (Button) view;
            Object obj = btn.getTag(R.id.TAG_BTNDEF);
            Object tag = btn.getTag(R.id.TAG_BTNPOS);
            // Buttons without both tags do nothing.
            if ((obj != null) && (tag != null)) {
                ButtonSpec bdef = (ButtonSpec) obj;
                SaleButton btnCode = (SaleButton) tag;
                // Runs the button's configured action.
                this.handleKeyAction(btnCode, bdef.getActionType(), bdef.getParameter());
            }
        }
    }

    /**
     * Metoda służąca do obsługi przycisków D1a-D4a.
     */
    public void onBtnClickBioFamily(View view) {
        int id = view.getId();

        SaleButton wb = null;

        // Maps D1a–D4a to the configuration of S51–S54.
        switch (id) {
            case R.id.btn_sale_D1a:
                wb = SaleButton.btn_sale_S51;
                break;
            case R.id.btn_sale_D2a:
                wb = SaleButton.btn_sale_S52;
                break;
            case R.id.btn_sale_D3a:
                wb = SaleButton.btn_sale_S53;
                break;
            case R.id.btn_sale_D4a:
                wb = SaleButton.btn_sale_S54;
                break;
        }
        if (wb != null) {
            // Reference to class representing a button functions
            ButtonSpec wd = ButtonConfig.getInstance().getButton(wb);
            // Runs the mapped button's configured action.
            handleKeyAction(wb, wd.getActionType(), wd.getParameter());
        }
    }

    /**
     * Metoda obsługująca kliknięcie jednego z przycisków cyfr
     */
    public void onBtnClickDigit(View view) {
        int keyCode = 0;
        int id = view.getId();
        switch (id) {
            case R.id.btn_k17_Di1:
            case R.id.btn_sale_Di1:
                keyCode = KeyEvent.KEYCODE_1;
                break;
            case R.id.btn_k17_Di2:
            case R.id.btn_sale_Di2:
                keyCode = KeyEvent.KEYCODE_2;
                break;
            case R.id.btn_k17_Di3:
            case R.id.btn_sale_Di3:
                keyCode = KeyEvent.KEYCODE_3;
                break;
            case R.id.btn_k17_Di4:
            case R.id.btn_sale_Di4:
                keyCode = KeyEvent.KEYCODE_4;
                break;
            case R.id.btn_k17_Di5:
            case R.id.btn_sale_Di5:
                keyCode = KeyEvent.KEYCODE_5;
                break;
            case R.id.btn_k17_Di6:
            case R.id.btn_sale_Di6:
                keyCode = KeyEvent.KEYCODE_6;
                break;
            case R.id.btn_k17_Di7:
            case R.id.btn_sale_Di7:
                keyCode = KeyEvent.KEYCODE_7;
                break;
            case R.id.btn_k17_Di8:
            case R.id.btn_sale_Di8:
                keyCode = KeyEvent.KEYCODE_8;
                break;
            case R.id.btn_k17_Di9:
            case R.id.btn_sale_Di9:
                keyCode = KeyEvent.KEYCODE_9;
                break;
            case R.id.btn_k17_Di0:
            case R.id.btn_sale_Di0:
                keyCode = KeyEvent.KEYCODE_0;
                break;
            case R.id.btn_sale_DiD:
            case R.id.btn_k17_DiD:
                keyCode = KeyEvent.KEYCODE_COMMA;
                break;
            case R.id.btn_sale_DiC:
                // C leaves function mode and acts as Esc: it clears input or removes the last
                // line.
                if (isDirty) {
                    toggleMode();
                }
                keyCode = KeyEvent.KEYCODE_ESCAPE;
                break;
            default:
                // Other views are ignored.
                return;
        }
        // Typed as from the on-screen keyboard, with name hints.
        handleKeyPress(keyCode, KeyboardType.ds_VirtualKeyboard);
    }

    /**
     * Obsługa przycisków cyfr klawiatury K17 oraz przycisku A8.
     */
    public void onBtnClickDigitK17(View view) {

        final SaleButton wb;

        switch (view.getId()) {
            case R.id.btn_sale_A8:
                wb = SaleButton.btn_sale_A8;
                break;
            case R.id.btn_k17_DiD:
                wb = SaleButton.btn_k17_DiD;
                break;
            case R.id.btn_k17_Di0:
                wb = SaleButton.btn_k17_Di0;
                break;
            case R.id.btn_k17_Di1:
                wb = SaleButton.btn_k17_Di1;
                break;
            case R.id.btn_k17_Di2:
                wb = SaleButton.btn_k17_Di2;
                break;
            case R.id.btn_k17_Di3:
                wb = SaleButton.btn_k17_Di3;
                break;
            case R.id.btn_k17_Di4:
                wb = SaleButton.btn_k17_Di4;
                break;
            case R.id.btn_k17_Di5:
                wb = SaleButton.btn_k17_Di5;
                break;
            case R.id.btn_k17_Di6:
                wb = SaleButton.btn_k17_Di6;
                break;
            case R.id.btn_k17_Di7:
                wb = SaleButton.btn_k17_Di7;
                break;
            case R.id.btn_k17_Di8:
                wb = SaleButton.btn_k17_Di8;
                break;
            case R.id.btn_k17_Di9:
                wb = SaleButton.btn_k17_Di9;
                break;
            default:
                wb = null;
                break;
        }

        // K17 digits and A8 go through forwardK17Key instead of being typed as digits.
        if (wb != null) {
            // The mapped button's configured action runs instead of typing.
            forwardK17Key(wb);
        }
    }

    /**
     * Obsługa potwierdzenia dekrementacji ilości
     */
    public void onBtnClickItemMinus(final View view) {

        // Any decrease needs the QuantityModifyDecrease permission.
        final AuthCallback confirmationCallback = new AuthCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    try {

                        // The line is attached to the minus button by the adapter.
                        ReceiptItem item = (ReceiptItem) view
                                .getTag(R.id.TAG_RECEIPTITEM_EDITOR);
                        Decimal qty = item.getQuantity();
                        // Typed value or 1 is the step; a bad value keeps 1.
                        Decimal input = Amounts.ONE;
                        if (!ActivitySale.this.input.isEmpty()) {
                            try {
                                input = Amounts.parse(ActivitySale.this.input);
                            } catch (Exception e) {
                                AppContext.getLogger().logWithCause(Level.WARNING, "Błąd konwersji ilości po klawiszu -", e);
                            }
                        }
                        Decimal modified;
                        // Positive example: 2 minus 1 gives 1; 1 minus 1 gives 0 and cancels the
                        // line.
                        if (qty.isPositive()) {
                            modified = qty.subtract(input);
                            if (!modified.isPositive()) {
                                receipt.cancelItem(item.getUuid(), true); itemAdapter.removeItem(item);
                            } else {
                                receipt.changeItemQuantity(item.getUuid(), modified);
                            }
                        } else {
                            // Negative lines move toward zero: -2 plus 1 gives -1; reaching 0
                            // cancels the line.
                            modified = qty.add(input);
                            if (!modified.isNegative()) {
                                receipt.cancelItem(item.getUuid(), true); itemAdapter.removeItem(item);
                            } else {
                                receipt.changeItemQuantity(item.getUuid(), modified);
                            }
                        }
                        // Clears the typed step and redraws.
                        ActivitySale.this.input = "";
                        itemAdapter.notifyDataSetChanged();
                        showReceipt(receipt);
                    } catch (Throwable t) {
                        showError(t);
                    }
                } else {
                    // Refusal redraws the list.
                    TAppAndroPos.getApp().getConfirmations().reportDenied(Permission.QuantityModifyDecrease, ActivitySale.this, null, null);
                    itemAdapter.notifyDataSetChanged();
                }
            }
        };

        TAppAndroPos.getApp().getConfirmations().request(Permission.QuantityModifyDecrease, this, confirmationCallback);
    }

	// ---- members from ActivitySale.12.java ----


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker is created first, before canStartSale is needed.
        actionPanel = new SaleWorker(this);
            
        // Both handles come from the second database; onResume sets them again.
        docSession = TAppAndroPos.getInstance().getDatabase2();
        auditLog   = TAppAndroPos.getInstance().getDatabase2();
           
        int layoutResID;
        TAppAndroPos app = TAppAndroPos.getInstance();
 
        
        // Układ dla K17
        if(AppContext.getInstance().getDeviceInfo().isK17Family()) {
        	layoutResID = R.layout.k17_activity_sale;
        } else {
        	colorTheme = app.getUiLayout();
        	layoutSize = app.getScreenLayout();
	        switch(layoutSize) {
	            case Long: switch(colorTheme) {
						           case Dark:
						           case DarkBlack: layoutResID = R.layout.activity_sale_long; break;
	                               case ScoBf:     layoutResID = R.layout.bf_activity_sale_long; break;
	                               default:        layoutResID = R.layout.nt_activity_sale_long; break;
	            } break;
	            default: switch(colorTheme) {
			                 case Dark:
					         case DarkBlack: layoutResID = R.layout.activity_sale_notlong; break;
			                 case ScoBf:     layoutResID = R.layout.bf_activity_sale_long; break;
			                 default:        layoutResID = R.layout.nt_activity_sale_notlong;  break;
	            } break;
	        }
        }

        setContentView(layoutResID);

        // Dobieramy zakładki pagera
        PanelType[] tabLayout;
    	// In simplified mode cashiers see only favourites, others also the system buttons.
    	if(app.isSimplifiedMode()) {
            if(TAppAndroPos.getInstance().getOperator().getRole() == OperatorProfile.OperatorRole.Cashier)                        	
                	tabLayout =  new PanelType[] { PanelType.tp_ItemsFavourites };
            else {
                	tabLayout =  new PanelType[] { PanelType.tp_SysButtons, PanelType.tp_ItemsFavourites };
            }
        } else {
	        // Both branches give the same tab order.
	        if(AppContext.getInstance().getDeviceInfo().getModel() ==
	        	DeviceInfo.DeviceModel.K19_One) {
	            tabLayout =  new PanelType[] { PanelType.tp_SysButtons, PanelType.tp_Items, PanelType.tp_ItemsFavourites,
                                                PanelType.tp_Keyboard };
	        } else {
	        	// Wszystkie ekrany obsługi sprzedaży
	            tabLayout =  new PanelType[] { PanelType.tp_SysButtons, PanelType.tp_Items, PanelType.tp_ItemsFavourites,
	                                                PanelType.tp_Keyboard };
	        }
        }
        // Gastronomy tabs may be added at the end.
        tabLayout = addGastroPanels(app, tabLayout);
        pagerAdapter = new pl.com.galnolix.android.andropos.activities.ActivitySale.SalePagerAdapter(getSupportFragmentManager(), tabLayout);
        pager = findViewById(R.id.pgr_pager);
        pager.setOnPageChangeListener(pagerAdapter);
        pager.setAdapter(pagerAdapter);
        // The default tab from settings, or the first.
        pager.setCurrentItem(defaultTabIndex(app, tabLayout));

        // The initial page fires no change event, so tab buttons are activated by hand.
        pagerAdapter.onPageSelected(pager.getCurrentItem());
        
        // No i dolny panel, jeśli w ogóle jest 
        bottomAdapter = new pl.com.galnolix.android.andropos.activities.ActivitySale.ButtonsPagerAdapter(getSupportFragmentManager());
        // The adapter always exists; its pager is bound only when the terminal has bottom panels.
        if(TAppAndroPos.getInstance().hasBottomPanels()) {
	        bottomPager = findViewById(R.id.pgr_bpanels);
	        bottomPager.setOnPageChangeListener(bottomAdapter);
	        bottomPager.setAdapter(bottomAdapter);
        }
        
		// Pobieramy referencje zakładki klawiatury i przycisków systemowych
		leftPanel = pagerAdapter.getFragment(PanelType.tp_Keyboard).onCreateView(getLayoutInflater(), pager, null);
	    bottomPanel = pagerAdapter.getFragment(PanelType.tp_SysButtons).onCreateView(getLayoutInflater(), pager, null);
	    
	    // Inflacja widoków przycisków dolnego panelu
        bottomPanels = bottomAdapter.createViews();      
        
        // Id-ki kropek na panelu
        if(TAppAndroPos.getInstance().hasBottomPanels()) {
	        // Six dot views when bottom panels exist.
	        this.pdImages = new ImageView[6];
	        for(int i = 0; i < pdImages.length; ++i)
	        	switch(i) {
	        		case 0: pdImages[i] = findViewById(R.id.img_pd0); break;
	        		case 1: pdImages[i] = findViewById(R.id.img_pd1); break;
	        		case 2: pdImages[i] = findViewById(R.id.img_pd2); break;
	        		case 3: pdImages[i] = findViewById(R.id.img_pd3); break;
	        		case 4: pdImages[i] = findViewById(R.id.img_pd4); break;
	        		case 5: pdImages[i] = findViewById(R.id.img_pd5); break;
	        	}
        } else {
        	pdImages = new ImageView[0];       	
        }
        
        // Dots match the number of bottom pages.
        setPageIndicatorCount(bottomPanels.length);
        selectPageDot(0);
        
        // Every button gets its definition, tags and style.
        for(SaleButton button : SaleButton.values()) {
                	if(button != null)
                		bindButton(button, ButtonConfig.getInstance().getButton(button) );
        }
        refreshButtons(autoConfirm);
        layoutButtons(bottomPanels);
        
        // Empty view shown while the receipt has no lines.
        buttonPanel = findViewById(android.R.id.empty); // Jak nie ma paragonu to zeby widac przyciski
                
       itemAdapter = new ReceiptAdapter(this);
        
		itemList = findViewById(R.id.lv_Items);
		itemList.setAdapter(itemAdapter);
		itemList.setOnItemClickListener(this);
		itemList.setOnItemLongClickListener(this);
		itemList.setEmptyView(buttonPanel);

        try {
			// A constructor failure is shown and leaves receipt null.
			receipt = new ReceiptEditor(this, TAppAndroPos.getInstance().getDatabase(), DocumentType.dtReceipt, TAppAndroPos.getLoyaltySessions());
		} catch (Exception e) {
	        AppContext.getAlerts().showError(this,
	        		           getString(R.string.alertUi_error),
	        		           getString(R.string.activity_sale_onCreateError),
	        		           e);
	    }

		// DLA K17
		SlidingDrawer k17Drawer = findViewById(R.id.lt_slidingDrawer1);

		if(k17Drawer != null) {
			// An open drawer puts the list above it and scrolls to the last line.
			k17Drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){

				@Override
				public void onDrawerOpened() {
					RelativeLayout.LayoutParams params;

					params = (RelativeLayout.LayoutParams) itemList.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.lt_slidingDrawer1);
					itemList.setLayoutParams(params);


					params = (RelativeLayout.LayoutParams) buttonPanel.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.lt_slidingDrawer1);
					buttonPanel.setLayoutParams(params);

					itemList.post(new Runnable() {
						@Override
						public void run() {
							itemList.smoothScrollToPosition(itemAdapter.getCount() - 1);
							itemList.setSelection(itemAdapter.getCount() - 1);
						}
					});
				}
			});

			// A closed drawer puts the list above the bottom panels again.
			k17Drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
				@Override
				public void onDrawerClosed() {
					RelativeLayout.LayoutParams params;

					params = (RelativeLayout.LayoutParams) itemList.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.lt_bpanels);
					itemList.setLayoutParams(params);


					params = (RelativeLayout.LayoutParams) buttonPanel.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.lt_bpanels);
					buttonPanel.setLayoutParams(params);
				}
			});
	
			View.OnClickListener drawerHandler = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleDrawer();
			   }
			};
			// Tapping the empty area toggles the drawer.
			buttonPanel.setOnClickListener(drawerHandler);
		}
		
		// Wyjście przez długie przyciśnięcie logo
		View logo = findViewById(R.id.img_bfLogo);
		if(logo != null) {
			// A long press on the logo asks to exit.
			logo.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					confirmExit();
					return true;
				}
			});
		}

        // Powiąż widoki wyświetlacza
        display = new SaleDisplay(this, this);
      
        // The logged-in operator's name.
        display.setOperatorName(app.getOperator().getName());
        display.setReceiptNumber(receipt == null ? ""  : receipt.getReceipt().getLabel());
        
        // Odbieranie żądania zamknięcia ekranu sprzedaży
        broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A "finishActivitySale" broadcast releases the display and closes the screen.
				if( intent.getAction().equals("finishActivitySale") ) {
					display.release();
					finish();
				}
			}
        };
		registerReceiver(broadcastReceiver, new IntentFilter("finishActivitySale"));

        // Jak startujemy ActivitySale, a paragon jest aktywny, odtwarzamy sobie prezentację 
        showReceipt(receipt);
        
        // Czyścimy dane wyświetlacza...
        display.clear();
        // ...co nie zmienia stanu gotowości
        display.setReady(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        ReceiptItem ri = (ReceiptItem) parent.getItemAtPosition(position);
        try {
            // In storno-by-list mode a click offers to cancel the line.
            if(receipt.getMode() == ReceiptEditor.ReceiptMode.nx_StornoByList)
            	confirmCancelReceipt(ri);
            else {
                // Kasjer w tym trybie nie edytuje pozycji
            	if(TAppAndroPos.getInstance().isSimplifiedMode() && TAppAndroPos.getInstance().getOperator().getRole() == OperatorProfile.OperatorRole.Cashier) {                	
                	return;
                } else
                	if(isSingleKeyPress()) {                		
                	    int[] pseudoAttrs = { R.attr.icon_stornobylist_dlg,
                                              R.attr.icon_price_dlg,
                                              R.attr.icon_quantity_dlg,
                                              R.attr.icon_discountpercitem_dlg,
                                              R.attr.icon_melvilix_dlg };
                
                        TypedArray styledAttributes = getTheme().obtainStyledAttributes( R.style.AppTheme, pseudoAttrs );
                
                        // Sets offer edit, delete and quantity; lines with an error only delete;
                        // others delete, price, quantity and discount.
                        IconItem[] items = ri.getProductInfo().getType() == ProductType.v06_MELVILIX ? // Dla zestawu: edycja, usuwanie i zmiana ilości
                          	new IconItem[]{
                            new IconItem( styledAttributes.getResourceId( 4, 4 ), R.string.activity_sale_editMelviLix ),
                            new IconItem( styledAttributes.getResourceId( 0, 0 ), R.string.activity_sale_delPos),
                            new IconItem( styledAttributes.getResourceId( 2, 2 ), R.string.activity_sale_changeQuantity ) }
                           :
                        	(ri.getError() != null ? // Jeśli jest to pozycja błędna, to tylko usuwanie
                            new IconItem[]{ new IconItem( styledAttributes.getResourceId( 0, 0), R.string.activity_sale_delPos) }
                           :                         
                           new IconItem[]{ new IconItem( styledAttributes.getResourceId( 0, 0), R.string.activity_sale_delPos),
                                        new IconItem( styledAttributes.getResourceId( 1, 1 ), R.string.activity_sale_changePrice ),
                                        new IconItem( styledAttributes.getResourceId( 2, 2 ), R.string.activity_sale_changeQuantity ),
                                        new IconItem( styledAttributes.getResourceId( 3, 3 ), R.string.activity_sale_changeDiscountPerc) 
                           	            });                
                    
                        	// ItemOptionsListener maps the row picked to the action.
                        	new SelectionDialogFragment( ri.getProductInfo().getName(),
		                               false, 
		                               new IconItemAdapter(this, AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big), items),
		                               new ItemOptionsListener(ri),
		                               true,
		                               this ).show( getSupportFragmentManager(), "TAG_MENUITEM_SELECTION" );

                }
            }
        } catch(Throwable t) {

        	// Any failure releases the guard and is shown.
        	resetCounter();
        	showError(t);    	

        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	// A long press acts like a click.
    	onItemClick(parent, view, position, id);
   		return true;
    }

   	@Override
	public boolean onLongClick(View v) {
   		if(v instanceof Button) {
   			Button btn = (Button)v;
   			Object                      btnBinding     = btn.getTag(R.id.TAG_BTNDEF);
   			Object                      btnPosition    = btn.getTag(R.id.TAG_BTNPOS);

   			// Buttons with both tags open the function and colour menu.
   			if(btnBinding != null && btnPosition != null) {
   				final ButtonSpec btnDesc = (ButtonSpec)btnBinding;
   				showButtonActionMenu((SaleButton)btnPosition, btnDesc.getActionType(), btnDesc.getParameter());
   			}

   			// Any button's long press is consumed.
   			return true;
   		}
		return false;
	}

    @Override
	public void onPause() {
    	ActivityObserverHub dockSession =
    										TAppAndroPos.getInstance().getDataExchange();
       	// Observers are removed while paused.
       	if(dockSession != null) {
    		dockSession.removeObserver(display);                
    		dockSession.removeObserver(pagerAdapter);                
    	}
       	display.setPaused(true);
       	
       	TAppAndroPos app = TAppAndroPos.getInstance(); 
       	CustomerScreenSync scr = app.getCustomerScreen();
       	
       	// The second screen goes idle unless it is shared.
       	if(scr != null && app.isSecondScreenShared() == false)
       		scr.onIdle();

    	app.barcode.BarcodeReader magneticStripe = TAppAndroPos.getInstance().getCardService();
		// Reader events stop while paused.
		if(magneticStripe != null)
			magneticStripe.removeListener(this);
		// The poller stops within about 100 ms.
		if(statusPoller != null)
			statusPoller.stopRequested=true;
		resetCounter();
		super.onPause();
    }
    
    /**
     * Obsługa wyniku odłożonego z onActivityResult.
     */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Handles a result stored by onActivityResult.
		if(activityResult != null)
			try {
				handleActivityResult(activityResult.requestCode, activityResult.resultCode, activityResult.data);
			}
			finally {
				// Cleared in finally so a failing result is not handled twice.
				activityResult = null;
			}
	}
    
    @Override
    public void onResume() {
    	// Handles are fetched again on every resume.
    	docSession = TAppAndroPos.getInstance().getDatabase2();
        auditLog   = TAppAndroPos.getInstance().getDatabase2();

        // The editor gets the main database again.
        receipt.setDatabase(TAppAndroPos.getInstance().getDatabase());
        
    	TAppAndroPos    app         = TAppAndroPos.getInstance();        
    	
    	ActivityObserverHub dockSession = app.getDataExchange();

       	// onResume calls the dock session without a null check, unlike onPause, so it relies on
       	// getDataExchange() returning an object here.
       	dockSession.addObserver(display, true); 
       		                
       	dockSession.addObserver(pagerAdapter);                

        // Active exchange shows working, suspended or broken; inactive shows inactive.
        if(dockSession.isActive()) {
           	if(!dockSession.isConnectionLost())
           		display.setConnectionState(dockSession.isRunning() ? CommunicationStatusView.ConnectionState.csWorking : CommunicationStatusView.ConnectionState.csSuspended);
           	else
           		display.setConnectionState(CommunicationStatusView.ConnectionState.csConnectionBreak);
        } else
           	display.setConnectionState(CommunicationStatusView.ConnectionState.csInactive);
       	
       	display.setPaused(false);
       	
    	app.barcode.BarcodeReader magneticStripe = TAppAndroPos.getInstance().getCardService();
		if(magneticStripe != null)
			magneticStripe.addListener(this);
		resetCounter();
		super.onResume();
		// After super.onResume, a receipt frozen at shutdown is restored.
		checkFrozenOnExternalShutdown();

        // A new poller each resume; the previous one was told to stop in onPause.
        statusPoller = new StatusPoller();
        Thread updateSrvStatus = new Thread(statusPoller, "TCheckNewAppVersionRunnable");
		updateSrvStatus.start();
    }

	/**
	 * Przełączenie wysuwanego panelu.
	 */
	public void onBtnClickK17Slider(android.view.View sender) {
		// Toggles the side drawer when the layout has one.
		toggleDrawer();
	}
	
 	/**
* Przełączenie zakładki pagera*/
	/**
	 * The gastronomy panels (frozen receipts, tables), once switched on, are added at the end of
	 * the tab set when their settings show them (the panels FragmentPreferences offers as the
	 * default tab).
	 */
	private static PanelType[] addGastroPanels(TAppAndroPos app, PanelType[] panels) {
		if (!app.hasGastroPanels())
			return panels;
		ArrayList<PanelType> all = new ArrayList<>(Arrays.asList(panels));
		if (app.getSettings().readBooleanOr("FrozenReceipts", "ShowPanel", false))
			all.add(PanelType.tp_FrozenReceipts);
		if (app.getSettings().readBooleanOr("Tables", "ShowPanel", false))
			all.add(PanelType.tp_Tables);
		return all.toArray(new PanelType[0]);
	}

	/** The page of the default tab (setting Basic/DefaultTab, a PanelType name); else the first. */
	private static int defaultTabIndex(TAppAndroPos app, PanelType[] panels) {
		// Example: "tp_Items" in tabs [SysButtons, Items, ...] gives page 1; an unknown name gives
		// 0.
		String tab = app.getSettings().getString("Basic", "DefaultTab", "");
		for (int i = 0; i < panels.length; i++)
			if (panels[i].name().equals(tab))
				return i;
		return 0;
	}

	public void onBtnClickTab(View sender) {
		switch(sender.getId()) {
			case R.id.btn_sale_tabFrozenReceipts:
			// Gastronomy tabs are found by their button; the fixed pages below match the default
			// tab order.
			case R.id.btn_sale_tabTables:         pager.setCurrentItem(pagerAdapter.positionOf(sender), true); break;
			// Pressing the shown product tab again refreshes it.
			case R.id.btn_sale_tabItems: 		  if(pager.getCurrentItem() != 1) pager.setCurrentItem(1, true); else pagerAdapter.refresh(); break;
            case R.id.btn_sale_tabItemsFavorites: if(pager.getCurrentItem() != 2) pager.setCurrentItem(2, true); else pagerAdapter.refresh(); break;
			case R.id.btn_sale_tabSysButtons:     pager.setCurrentItem(0, true); break;
			case R.id.btn_sale_tabKeyboard:       pager.setCurrentItem(3, true); break;		
		}
	}
	
	/**
* Klik + zmienia ilość pozycji o wprowadzoną wartość*/	
	public void onBtnClickItemPlus(View sender) {
		try
		{
			// The line is attached to the plus button by the adapter.
			ReceiptItem ri = (ReceiptItem)sender.getTag(R.id.TAG_RECEIPTITEM_EDITOR);
			Decimal oldQty = ri.getQuantity();
			Decimal newQty = oldQty;

			// Typed value or 1 is the step; a bad value keeps 1.
			Decimal inputValue = Amounts.ONE;
			if(!input.isEmpty())		  
				try    	   { inputValue = Amounts.parse(input); }
				catch(Exception e) { AppContext.getLogger().logWithCause(Level.WARNING, "Błąd konwersji ilości po klawiszu +", e); }

			// Moves away from zero: 2 plus 1 gives 3, and -2 gives -3.
			newQty = newQty.isNegative() ? newQty.subtract(inputValue) : newQty.add(inputValue);

			// Input is cleared before the change.
			input = ""; receipt.changeItemQuantity(ri.getUuid(), newQty);
			itemAdapter.notifyDataSetChanged();
			// The line's text goes to the customer display.
			showOnDisplay(ri.getDisplayText());
		}   catch(Throwable t) {
	    	showError(t);
		}			
	}
	
	/** The invoice made from the receipt is accepted and printed: the sale screen starts a new receipt. */
	@Override
	public void refreshSale() {
		// The editor is cleared before the screen is redrawn from it.
		receipt.clear();
		runOnUiThread(() -> {
			itemAdapter.clearItems();
			itemAdapter.notifyDataSetChanged();
			showReceipt(receipt);
		});
	}

	/** The invoice dialog (buttonsPager) closed: the sale screen no longer holds it. */
	void onInvoiceDialogDismissed() {
		// Later results no longer reach the dialog.
		buttonsPager = null;
	}

	/** Shows the text on the customer display, one display row per line of the text. */
	private void showOnDisplay(String text) {
		app.display.FieldDisplay customerDisplay = TAppAndroPos.getInstance().getCustomerDisplay();
		// One display row per text line.
		String[] lines = text.split("\n");
		app.display.Field2[] fields = new app.display.Field2[lines.length];
		for (int i = 0; i < lines.length; i++) {
			fields[i] = app.display.DisplayFactory.createField(lines[i], app.display.Field2.Alignment.LEFT, i, false, false);
		}
		try {
			// Display failures are logged.
			customerDisplay.clear();
			customerDisplay.update(fields);
		} catch (RuntimeException e) {
			AppContext.getLogger().log(Level.SEVERE, "Błąd wysłania rozkazu na wyświetlacz", e);
		}
	}

	// Callback-i AlertDialog-a
	@Override
	public void onCancel(DialogInterface dialog) {
		// Any cancelled dialog releases the guard.
		resetCounter();
	}
	// ---- members from ActivitySale.13.java ----


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The reader is heard only while this window has focus, so scans do not reach the screen
		// under another dialog or screen.
		app.barcode.BarcodeReader sc = TAppAndroPos.instance().getCardService();
		if (sc != null) {
			if (hasFocus) {
				AppContext.getLogger().log(Level.INFO,
						"ActivitySale: rozpoczęcie nasłuchiwania czytnika");
				sc.addListener(this);
			} else {
				AppContext.getLogger().log(Level.INFO,
						"ActivitySale: koniec nasłuchiwania czytnika");
				sc.removeListener(this);
			}
		}
	}

	public void applyCustomerCard() {
		try {
			app.loyalty.LoyaltySession cc = receipt.getLoyaltySession();
			// Only a ready session is applied again.
			if ((cc != null) && cc.isReady()) {
				// Clear the customer number so that the card alone identifies the
				// customer.
				receipt.setCustomerId(0);
				// The card field gets the session customer's name.
				receipt.setCustomerCard(cc.getCustomer().getName());

				// The session reloads the receipt lines.
				cc.loadReceipt(new app.receipt3.SaleAdapter(receipt));

				showReceipt(receipt);
				itemAdapter.notifyDataSetChanged();
			}
		} catch (app.loyalty.RuleException ex) {
			// Rule failures are logged.
			AppContext.getLogger()
					.log(Level.WARNING, "Błąd przy usuwaniu karty klienta z paragonu",
							ex);
		}
	}

	ReceiptEditor getReceiptEditor() {
		return receipt;
	}

	public void refreshReceipt() {
		resetSale();
	}

	public boolean isSingleKeyPress() {
		// Example: the first press after a reset gives true; a second press before resetCounter
		// gives false and is logged.
		counter++;
		if (counter == 1) {
			return true;
		} else {
			AppContext.getLogger().log(Level.WARNING,
					"Anulowano podwójne naciśnięcie klawisza");
			return false;
		}
	}

	public void freezeReceiptOnShutdown() {
		// Only an unsaved receipt with lines is frozen.
		if ((receipt.getItemCount() > 0) && (receipt.getReceiptId() == 0)) {
			try {
				TAppAndroPos.getLogger().log(Level.WARNING,
						"Awaryjne zamrażanie otwartego paragonu...");
				receipt.setDocumentType(DocumentType.dtFrozenReceipt);
				// Saved as frozen with no progress reporter.
				receipt.acceptReceipt(null);
				int operNo = receipt.getReceiptId();
				String key = String.format("OperatorId_%d", receipt.getReceipt().getOperatorId());
				// The receipt id is stored under the operator key read later by
				// checkFrozenOnExternalShutdown.
				auditLog.writeTriple("RcptFrozenOnShutdown", key, String.valueOf(operNo));

			} catch (Exception ex) {
				// Failures are logged.
				AppContext.getLogger().logWithCause(Level.SEVERE,
						"Wystąpił błąd podczas zamrażania otwartego paragonu.", ex);
			}
		}
	}

	private class ButtonsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {

		private final ButtonsFragment[] pages;

		public ButtonsPagerAdapter(FragmentManager fm) {
			super(fm);
			// Page count from Basic/ButtonsDPanels, default 1.
			int n = StringUtils.toInt(AppContext.getConfiguration().getSection("Basic")
					.getString("ButtonsDPanels", "1"), 1);
			pages = new ButtonsFragment[n];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = new ButtonsFragment();
			}
		}

		/**
		 * Views for each page, reused later by the pager.
		 */
		private View[] createViews() {
			View[] views = new View[pages.length];
			for (int i = 0; i < views.length; i++) {
				views[i] = pages[i].onCreateView(ActivitySale.this.getLayoutInflater(), pager,
						null);
			}
			return views;
		}

		@Override
		public Fragment getItem(int position) {
			return pages[position];
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The dot follows the shown page.
			selectPageDot(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	private class DiscountClickListener implements SelectionDialogFragment.SelectionListener {

		private DiscountDefinedList itemList;

		DiscountClickListener(DiscountDefinedList itemList) {
			this.itemList = itemList;
		}

		@Override
		public void onCancelled(String title) {
		}

		@Override
		public boolean onItemChosen(String label, AdapterView<?> parent,
				View view, int position, long id) {
			// Row position picks the discount from the list.
			DiscountDefined e = itemList.get(position);
			Decimal discount = e.getDefaultValue();
			try {
				// Same rules as applyDiscount with a code.
				switch (e.getPurpose()) {
				case Item:
					receipt.addDiscount(new Discount(Discount.DiscountType.dtItemPercent, discount, Discount.DiscountSource.dsFromList, ""));
					break;
				case Receipt:
					receipt.addDiscount(new Discount(Discount.DiscountType.dtReceiptPercent, discount, Discount.DiscountSource.dsFromList, ""));
					receipt.addDiscount(new Discount(Discount.DiscountType.dtItemPercentPermanent, discount, Discount.DiscountSource.dsFromList, ""));
					break;
				default:
					break;
				}
				display.setAmount(receipt.getTotal());
				itemAdapter.notifyDataSetChanged();
				updateSummary(receipt, input, true);

			} catch (Exception ex) {
				// Failures are shown and release the guard.
				showError(ex);
				resetCounter();
			}
			return true;
		}
	}

	private class ReceiptDefroster implements Runnable {

		private final Activity activity;
		private final PosDatabase documents;
		private final ProgressDialogReporter progress;
		private final ReceiptEditor receipt;
		private final int receiptId;

		private ReceiptDefroster(Activity activity, PosDatabase documents,
				ProgressDialogReporter progress, int id) {
			this.activity = activity;
			this.documents = documents;
			this.progress = progress;
			this.receipt = ActivitySale.this.receipt;
			this.receiptId = id;
		}

		@Override
		public void run() {
			try {
				// Stage text shown while restoring.
				progress.setStageDescription(getString(R.string.activity_sale_defreezeProgress));

				Receipt doc = null;
				// With lines on the screen the cashier decides first.
				if (receipt.getItemCount() != 0) {
					/* wczytaj nagłówek do sprawdzenia czy to jest ten sam paragon */
					doc = documents
							.getDocumentAt(receiptId, TAppAndroPos.instance().getPos().getId());

					/* zapytaj, co zrobić z bieżącym paragonem */
					AlertService.DialogResult userAnswer;
					boolean completeCurrentReceipt;
					// The same receipt asks to restore it; a different one asks to freeze the
					// current one first.
					if (doc.getUuid().equals(receipt.getReceipt().getUuid())) {
						userAnswer = AppContext
								.getDialogs()
								.askQuestion(activity, R.string.alertUi_question,
										R.string.activity_sale_restoreFrozenReceiptExists,
										false);
						completeCurrentReceipt = false;
					} else {
						userAnswer = AppContext
								.getDialogs()
								.askQuestion(activity, R.string.alertUi_question,
										R.string.activity_sale_autoFreezeCurrentReceipt,
										false);
						completeCurrentReceipt = true;
					}
					// Any answer other than YES stops; finally still closes the dialog.
					if (userAnswer != AlertService.DialogResult.YES) {
						return;
					}
					if (completeCurrentReceipt) {
						// The current receipt is frozen without closing the dialog.
						completeReceipt(activity, receipt, progress, false);
					}
				}

				/*
				 * wczytaj nowy paragon
				 */
				resetSale();
				if (doc == null) {
					doc = documents.getDocumentAt(receiptId, TAppAndroPos.instance().getPos()
							.getId());
				}
				// Marked modified and loaded as an ordinary receipt.
				doc.setModified(true);
				receipt.setDocument(doc);
				receipt.setDocumentType(DocumentType.dtReceipt);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						/* dodaj pozycje */
						for (int i = 0; i < receipt.getItemCount(); i++) {
							ReceiptItem item = receipt.getItem(i).getItem();
							// Lines flagged to ignore discount are not listed.
							if (!item.isIgnoreDiscount()) {
								itemAdapter.addItem(item);
							}
						}
						itemAdapter.notifyDataSetChanged();
						showReceipt(receipt);
						progress.setStageDescription(getString(R.string.activity_sale_receiprProgressDone));
					}
				});
			} catch (Throwable e) {
				// Failures are shown and the stage text changes.
				showError(e);
				progress.setStageDescription(getString(R.string.activity_sale_receiprProgressError));
			} finally {
				// The dialog closes on every path.
				progress.release();
			}
		}
	}

	private class DelayedRefresh implements Runnable {

		private final Activity activity;
		private final ProgressDialogReporter progress;
		private final ReceiptEditor receipt;
		private final Receipt document;
		private boolean fiscalized;

		private DelayedRefresh(Activity activity, ProgressDialogReporter progress,
				ReceiptEditor receipt) {
			this.activity = activity;
			this.progress = progress;
			this.receipt = receipt;
			this.document = receipt.getReceipt();
		}

		@Override
		public void run() {
			// Set first so scans and PLU keys are ignored during acceptance.
			acceptingReceipt = true;
			try {
				// Keyboard events stop until acceptance ends.
				TAppAndroPos.instance().getKeyboardNotifier().removeListener(ActivitySale.this);

				/*
				 * Zapisz dokument
				 */
				receipt.acceptReceipt(progress);

				/*
				 * zapisz dokument, jeżeli wymaga tego tryb zapisu
				 */
				app.zenlelin.PrintService saveManager = TAppAndroPos.instance()
						.getOrderPrintService();
				// Save modes send the order on acceptance.
				if ((saveManager.getReceiptMode() == app.zenlelin.PrintService.ReceiptMode.ReceiptSave)
						|| (saveManager.getReceiptMode() == app.zenlelin.PrintService.ReceiptMode.ReceiptSaveAndFreeze)) {
					saveManager.setPrinterConfig(new app.zenlelin.PrintJob(TAppAndroPos.instance().getDatabase(), document, true));
				}
				/*
				 * zapamiętaj, czy paragon został zafiskalizowany
				 */
				fiscalized = (receipt.getReceipt().getFiscalStatus() == Receipt.FiscalStatus.ps1_Fiscalized);

				/* zakończ obsługę paragonu */
				receipt.clear();
				resetCounter();

				// An open invoice dialog is reset.
				if (buttonsPager != null) {
					buttonsPager.reset();
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Basic settings decide whether an invoice is offered.
						boolean issueInvoice = TAppAndroPos
								.instance().getSettings()
								.getBoolean("Invoices", "IssueInvoice", false);

						boolean executePayments = TAppAndroPos
								.instance().isPaymentsEnabled();

						/* wyczyść ekran i zakończ wykonywanie procedury */
						itemAdapter.clearItems();
						itemAdapter.notifyDataSetChanged();
						showReceipt(receipt);
						progress.setStageDescription(getString(R.string.activity_sale_receiprProgressDone));

						progress.release();
						// Keyboard events resume.
						TAppAndroPos.instance().getKeyboardNotifier().addListener(ActivitySale.this);

						/*
						 * Czy wystawić fakturę do zafiskalizowanego paragonu?
						 */
						if (fiscalized && issueInvoice) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									if (TAppAndroPos
											.getDialogs()
											.askQuestion(ActivitySale.this,
													R.string.activity_sale_issueInvoiceCaption,
													R.string.activity_sale_issueInvoiceQuestion,
													false) == AlertService.DialogResult.YES) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// The kept document is used, since the editor was
												// cleared.
												openInvoice(
														document,
														DocumentType.dtInvoiceFromReceipt,
														null);
											}
										});
									}
								}
							}).start();
						}
					}
				});
			} catch (Throwable e) {
				// Failures show, close the dialog, resume keys and release the guard.
				showError(e);
				progress.setStageDescription(getString(R.string.activity_sale_receiprProgressError));
				progress.release();
				TAppAndroPos.instance().getKeyboardNotifier().addListener(ActivitySale.this);
				resetCounter();
			} finally {
				// Scans are accepted again.
				acceptingReceipt = false;
			}
		}
	}
	// ---- members from ActivitySale.14.java ----


    /**
     * Builds receipt rows in three forms: melvilix items, items with a package, and standard
     * items. A recycled view is reused only when its id matches the layout needed; otherwise a new
     * row is inflated.
     */
    private class ReceiptAdapter extends ArrayAdapter<ReceiptItem> {

        final private int rowLayout;
        final private int melvilixRowLayout;
        final private int packageRowLayout;
        final private Context context;

        public ReceiptAdapter(Context context) {
            super(context, 0);

            final int rowLayout, melvilixRowLayout;
            // SCO terminals use their own row layouts.
            if (TAppAndroPos.getInstance().isScoBfTerminal()) {
                rowLayout = R.layout.bf_rowlayout_receiptitem;
                melvilixRowLayout = R.layout.bf_rowlayout_receiptitem_melvilix;
            } else {
                rowLayout = R.layout.rowlayout_receiptitem;
                melvilixRowLayout = R.layout.rowlayout_receiptitem_melvilix;
            }

            this.rowLayout = rowLayout;
            this.melvilixRowLayout = melvilixRowLayout;
            packageRowLayout = R.layout.rowlayout_receiptitem_package;
            this.context = context;
        }

        private class RowHolder {
            private TextView lpView, nameView, descView, totalView, valuesView, discountView;
            private Button minusButton, plusButton;
            private boolean hasIndicator;
            private View bottomLayout;
        }

        /**
         * One text line per component of the set.
         */
        private String describePayments(ReceiptItem item) {
            final ArrayList<String> lines = new ArrayList<String>();
            for (OrderLine o : item.getMelviLix().getLines()) {

            String line;
                // Example: an amount of 1 gives "- <name>".
                if (o.getAmount().compareTo(Amounts.ONE) == 0) {
                    line = String.format("- %s", o.getProduct().getProductItem().getName());
                } else {
                    UnitName ec = null;

                    try {
                        ec = TAppAndroPos.getInstance().getDatabase().getUnitNames(true, true, true)
                                .findById(o.getProduct().getProductItem().getUnitId());
                    } catch (DatabaseException e) {
                        AppContext.getLogger().log(Level.WARNING, e.getMessage());
                    }

                    final String unit;
                    if (ec != null) {
                        unit = ec.getName4();
                    } else {
                        // Unknown unit falls back to "szt.".
                        unit = "szt.";
                    }

                    line = String.format("- %s (%s %s)",
                        o.getProduct().getProductItem().getName(), o.getAmount().formatWithDigits(3), unit);
                }

                lines.add(line);
            }

            return StringUtils.join("\n", lines.toArray(new String[lines.size()]));
        }


        private View melvilixView(int position, View result, ViewGroup parent, ReceiptItem item) {
            final RowHolder holder;
            if (result != null && result.getId() == melvilixRowLayout) {
                holder = (RowHolder)result.getTag(R.id.TAG_RECEIPTITEM_HOLDER);
            } else {
                final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(melvilixRowLayout, parent, false);

                holder = new RowHolder();
                holder.lpView = (TextView)result.findViewById(R.id.row_receiptitem_tvLp);
                holder.nameView = (TextView)result.findViewById(R.id.row_receiptitem_tvName);
                holder.descView = (TextView)result.findViewById(R.id.row_receiptitem_tvDesc);
                holder.totalView = (TextView)result.findViewById(R.id.row_receiptitem_tvTotal);
                holder.valuesView = (TextView)result.findViewById(R.id.row_receiptitem_tvValues);
                holder.discountView = (TextView)result.findViewById(R.id.row_receiptitem_tvDiscount);
                holder.minusButton = (Button)result.findViewById(R.id.row_receiptitem_btnMinus);
                holder.plusButton = (Button)result.findViewById(R.id.row_receiptitem_btnPlus);
                holder.hasIndicator = result.findViewById(R.id.k17_indicator)!=null;
                holder.bottomLayout = result.findViewById(R.id.row_receiptitem_lay3);
                result.setTag(R.id.TAG_RECEIPTITEM_HOLDER, holder);
            }

            // The line is attached to the row and to its plus and minus buttons.
            result.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);
            holder.minusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);
            holder.plusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);

            holder.lpView.setText((position+1) + ".");
            holder.nameView.setText(item.getProductInfo().getName());
            holder.descView.setText(describePayments(item));
            holder.totalView.setText(item.getTotalBrutto().format("0.00"));
            String sValues = String.format("%s x %s =", item.getQuantity().formatWithDigits(3), item.getPrice().format("0.00"));
            holder.valuesView.setText(sValues);

            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColorLineValue, tv, true);
            holder.totalView.setTextColor(getResources().getColor(tv.resourceId));

            int bgColor;
            if (holder.hasIndicator) {
                // K17 rows: the last row orange, the others in alternating colours.
                if (position == (getCount()-1))
                    bgColor = R.color.k17_colsel_orange;
                else if (position %2 == 0)
                    bgColor = R.color.k17_col_listview_line_1odd;
                else
                    bgColor = R.color.k17_col_listview_line_2even;

                Resources resources = getResources();
                holder.bottomLayout.setBackgroundDrawable(resources.getDrawable(bgColor));
                holder.minusButton.setBackgroundDrawable(resources.getDrawable(bgColor));
                holder.plusButton.setBackgroundDrawable(resources.getDrawable(bgColor));
            }

            // Melvilix rows never show discount text.
            holder.discountView.setVisibility(View.INVISIBLE);

            return result;
        }

        private View standardView(int position, View result, ViewGroup parent, ReceiptItem item) {
            final RowHolder holder;
            if (result != null && result.getId() == rowLayout) {
                holder = (RowHolder)result.getTag(R.id.TAG_RECEIPTITEM_HOLDER);
            } else {
                final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(rowLayout, parent, false);

                holder = new RowHolder();
                holder.lpView = (TextView)result.findViewById(R.id.row_receiptitem_tvLp);
                holder.nameView = (TextView)result.findViewById(R.id.row_receiptitem_tvName);
                holder.descView = null;
                holder.totalView = (TextView)result.findViewById(R.id.row_receiptitem_tvTotal);
                holder.valuesView = (TextView)result.findViewById(R.id.row_receiptitem_tvValues);
                holder.discountView = (TextView)result.findViewById(R.id.row_receiptitem_tvDiscount);
                holder.minusButton = (Button)result.findViewById(R.id.row_receiptitem_btnMinus);
                holder.plusButton = (Button)result.findViewById(R.id.row_receiptitem_btnPlus);
                holder.hasIndicator = AppContext.getInstance().getDeviceInfo().isK17Family();
                holder.bottomLayout = result.findViewById(R.id.row_receiptitem_lay3);
                result.setTag(R.id.TAG_RECEIPTITEM_HOLDER, holder);
            }

            result.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);
            holder.minusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);
            holder.plusButton.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);

            holder.lpView.setText((position+1) + ".");
            holder.nameView.setText(item.getProductInfo().getName());
            holder.totalView.setText(item.getTotalBrutto().format("0.00"));
            String sValues = String.format("%s x %s =", item.getQuantity().formatWithDigits(3), item.getPrice().format("0.00"));
            holder.valuesView.setText(sValues);

            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColorLineValue, tv, true);
            holder.totalView.setTextColor(getResources().getColor(tv.resourceId));
            // A price different from the base price turns the total red.
            if(item.getPrice().compareTo(item.getBasePrice()) != 0)
            {
                holder.totalView.setTextColor(getResources().getColor(R.color.col_red));
            }

            int bgColor;
            if (holder.hasIndicator) {
                if (position == (getCount()-1))
                    bgColor = R.color.k17_colsel_orange;
                else if (position %2 == 0)
                    bgColor = R.color.k17_col_listview_line_1odd;
                else
                    bgColor = R.color.k17_col_listview_line_2even;

                Resources resources = getResources();
                holder.bottomLayout.setBackgroundDrawable(resources.getDrawable(bgColor));
                holder.minusButton.setBackgroundDrawable(resources.getDrawable(bgColor));
                holder.plusButton.setBackgroundDrawable(resources.getDrawable(bgColor));
            }

            final Discount discount = receipt.getItemDiscount(item);
            // A discounted line shows red text and a discount note.
            if (discount.type == Discount.DiscountType.dtNone) {
                holder.discountView.setVisibility(View.INVISIBLE);
            } else {
                holder.totalView.setTextColor(getResources().getColor(R.color.col_red));
                holder.discountView.setVisibility(View.VISIBLE);

                //wyświetlenie informacji nt. rabatu
                String sInfo = getString(R.string.activity_sale_discount);

                if (discount.source == Discount.DiscountSource.dsFromPCLoyalty)
                    sInfo += " PC-L";

                String ds;
                if (discount.type == Discount.DiscountType.dtItemPercent) {
                    // Example: 10% of a line with 1.50 off shows the percent and 1.50.
                    ds = String.format("%s %s%% = %s",
                            sInfo,
                            discount.value.formatWithDigits(2),
                            item.getTotalDiscount().format("0.00"));
                } else if (discount.type == Discount.DiscountType.dtItemValue) {
                    ds = String.format("%s %s",
                            sInfo,
                            item.getDiscountValue().format("0.00"));
                } else
                {
                    // Other discount types show the dummy text.
                    holder.discountView.setText(R.string.app_dummy);
                    return result;
                }

                holder.discountView.setText(ds);
            }

            return result;
        }

        private View packageView(int position, View result, ViewGroup parent, ReceiptItem item) {
            final RowHolder holder;
            if (result != null && result.getId() == packageRowLayout) {
                holder = (RowHolder)result.getTag(R.id.TAG_RECEIPTITEM_HOLDER);
            } else {
                final LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(packageRowLayout, parent, false);

                holder = new RowHolder();
                holder.lpView = (TextView)result.findViewById(R.id.row_receiptitem_tvLp);
                holder.nameView = (TextView)result.findViewById(R.id.row_receiptitem_tvName);
                holder.descView = null;
                holder.totalView = (TextView)result.findViewById(R.id.row_receiptitem_tvTotal);
                holder.valuesView = (TextView)result.findViewById(R.id.row_receiptitem_tvValues);
                holder.discountView = null;
                holder.minusButton = null;
                holder.plusButton = null;
                holder.bottomLayout = (LinearLayout)result.findViewById(R.id.package_line);
                holder.hasIndicator = AppContext.getInstance().getDeviceInfo().isK17Family();
                result.setTag(R.id.TAG_RECEIPTITEM_HOLDER, holder);
            }

            result.setTag(R.id.TAG_RECEIPTITEM_EDITOR, item);

            if (holder.lpView != null)
                holder.lpView.setText((position+1) + ".");
            holder.nameView.setText(item.getProductInfo().getName());
            holder.totalView.setText(item.getTotalBrutto().format("0.00"));
            int bgColor;
            if (holder.hasIndicator) {
                if (position == (getCount()-1))
                    bgColor = R.color.k17_colsel_orange;
                else if (position %2 == 0)
                    bgColor = R.color.k17_col_listview_line_1odd;
                else
                    bgColor = R.color.k17_col_listview_line_2even;

                Resources resources = getResources();
                holder.bottomLayout.setBackgroundDrawable(resources.getDrawable(bgColor));
            }

            String sValues = String.format("%s x %s =", item.getQuantity().formatWithDigits(3), item.getPrice().format("0.00"));
            holder.valuesView.setText(sValues);

            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.textColorLineValue, tv, true);
            holder.totalView.setTextColor(getResources().getColor(tv.resourceId));

            return result;
        }

        void clearItems() {
            clear();
        }

        /** Fills the list again from the receipt's lines. */
        void reload() {
            clear();
            addAll(receipt.getAllItems());
        }

        void addItem(ReceiptItem item) {
            add(item);
            notifyDataSetChanged();

            // Scrolls to the added last row.
            itemList.smoothScrollToPosition(getCount()-1);
            itemList.setSelection(getCount()-1);
        }

        void removeItem(ReceiptItem item) {
            // Removes the first row with the same id.
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).getUuid().equals(item.getUuid())) {
                    remove(getItem(i));
                    notifyDataSetChanged();
                    break;
                }
            }
        }


        @Override
        public View getView(int position, View result, ViewGroup parent) {
            ReceiptItem item = getItem(position);

            // The melvilix check comes first, so a melvilix with a package still uses the
            // melvilix row.
            if (item.getProductInfo().getProductType() == ProductType.v06_MELVILIX)
                return melvilixView(position, result, parent, item);
            else if (item.getProductInfo().getProductType().isPackage())
                return packageView(position, result, parent, item);
            else
                return standardView(position, result, parent, item);
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }
	// ---- members from ActivitySale.15.java ----


    private class PriceLevelListener implements SelectionDialogFragment.SelectionListener {

        @Override
        public void onCancelled(String tag) {
        }

        @Override
        public boolean onItemChosen(String tag, AdapterView<?> parent,
                                      View view, int position, long id) {

            // Row 0 gives price level 1.
            ReceiptEditor.PriceLevel priceLevel = ReceiptEditor.PriceLevel.fromNumber(position + 1);
            // The tag tells the permanent choice.
            if (tag.equals("TAG_PRICELEVEL_PERM")) {
                receipt.setPermanentPriceLevel(priceLevel);
            } else {
                receipt.setPriceLevel(priceLevel);
            }

            showReceipt(receipt);
            // Product tabs are refreshed with the new prices.
            pagerAdapter.refresh();

            return true;
        }
    }

    private class ItemOptionsListener implements SelectionDialogFragment.SelectionListener {

        private final ReceiptItem item;
        // Entries offered for the item; each value picks an action in onItemSelected.
        private final int[] options;

        public ItemOptionsListener(ReceiptItem item) {
            this.item = item;
            // A gastro set offers 4, 0 and 2. An item with a parent offers only 0 (removal). Any
            // other item offers 0 to 3. Row n of the dialog runs the action stored in options[n].
            this.options = (this.item.getProductInfo().getProductType() == ProductType.v06_MELVILIX)
                    ? new int[]{4, 0, 2}
                    : ((this.item.getParentItem() != null)
                        ? new int[]{0}
                        : new int[]{0, 1, 2, 3});
        }

        @Override
        public void onCancelled(String tag) {
        }

        @Override
        public boolean onItemChosen(String tag, AdapterView<?> parent,
                                      View view, int position, long id) {

            // A position without an entry does nothing.
            if (position >= options.length) {
                return false;
            }

            try {
                switch (options[position]) {
                    case 0:
                        confirmCancelReceipt(item);
                        break;
                    case 1:
                        Product xOperator = docSession.getProduct(
                                item.getProductInfo().getId());
                        // Price and discount changes need an open price mode.
                        if (receipt.findItemPrice(xOperator) == TerminalMode.pml1_Open) {
                            editItemPrice(item);
                        } else {
                            TAppAndroPos.getDialogs().showInfo(ActivitySale.this,
                                    getString(R.string.alertUi_info),
                                    getString(R.string.activity_sale_fr_priceClosedInfoEditPrice));
                        }
                        break;
                    case 2:
                        editItemQuantity(item);
                        break;
                    case 3:
                        xOperator = docSession.getProduct(
                                item.getProductInfo().getId());
                        if (receipt.findItemPrice(xOperator) == TerminalMode.pml1_Open) {
                            giveItemDiscount(item);
                        } else {
                            TAppAndroPos.getDialogs().showInfo(ActivitySale.this,
                                    getString(R.string.alertUi_info),
                                    getString(R.string.activity_sale_fr_priceClosedInfoGiveDiscount));
                        }
                        break;
                    case 4:
                        editMelviLix(item);
                        break;
                }
            } catch (Throwable e) {
                showError(e);
            }

            return true;
        }
    }

    private class ShortcutListener implements InstalledAppsProvider.AppSelectListener,
            DiscountItemsProvider.DiscountSelectListener, FavoritesItemsProvider.FavoritesSelectListener, PaymentItemsProvider.PaymentSelectListener,
            SelectionDialogFragment.SelectionListener {

        private final SaleButton button;

        private ShortcutListener(SaleButton button) {
            this.button = button;
        }

        @Override
        public void onCancelled(String tag) {
        }

        @Override
        public void onPaymentSelected(String xId, String xName) {

            // The new payment definition keeps the button's colour.
            ButtonConfig xConfig = ButtonConfig.getInstance();
            int color = xConfig.getButton(button).getColor();
            ButtonSpec definition = xConfig.getDefault(ActionType.actn_ShortcutPayment).copy();
            definition.setValue(xId);
            definition.setTitle(xName);
            if (color != -1) {
                definition.setColor(color);
            }
            xConfig.setButton(button, definition);
            bindButton(button, definition);
            refreshButtons(autoConfirm);
        }

        @Override
        public boolean onItemChosen(String tag, AdapterView<?> parent,
                                      View view, int position, long id) {
            try {
                // The row's definition from the button list.
                Object tagged = view.getTag(R.id.TAG_BTNDEF);
                if (tagged instanceof ButtonSpec) {

                    ButtonConfig config = ButtonConfig.getInstance();
                    ButtonSpec definition = ((ButtonSpec) tagged).copy();
                    definition.setColor(config.getButton(button).getColor());

                    // Products are picked in the product list with action 3 under 5001.
                    if (definition.getActionType() == ActionType.actn_ShortcutProduct) {
                        Intent intent = new Intent(ActivitySale.this,
                                ActivityProductsList.class);
                        intent.putExtra("SelectAction", 3);
                        intent.putExtra("BtnPosName", button.toString());
                        startActivityForResult(intent, 5001);
                    } else if (definition.getActionType() == ActionType.actn_ShortcutGroup) {

                        // Groups are picked from the group tree.
                        ProductGroupList2 list = auditLog.getProductGroupTree(true, false, true, false, false);
                        FavoritesItemsProvider selector = new FavoritesItemsProvider(list, this);
                        new SelectionDialogFragment(getString(R.string.activity_sale_selectGroup), false,
                                new IconItemAdapter(ActivitySale.this, AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big),
                                        selector.buildItems()), selector.createClickListener(), true, ActivitySale.this)
                                .show(getSupportFragmentManager(), "TAG_MENUGROUP_SELECTION");

                    } else if (definition.getActionType() == ActionType.actn_ShortcutPayment) {

                        PaymentItemsProvider selector = PaymentItemsProvider.getInstance(
                                ActivitySale.this, this);
                        // With no payment entries an info is shown.
                        if (selector.buildItems().length == 0) {
                            AppContext.getDialogs().showInfo(ActivitySale.this, R.string.activity_sale_noPaymentElements);
                        } else {
                            new SelectionDialogFragment(getString(R.string.activity_sale_selectPayment), false,
                                    new IconItemAdapter(ActivitySale.this, AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big), selector.buildItems()),
                                    selector.createClickListener(), true, ActivitySale.this)
                                    .show(getSupportFragmentManager(), "TAG_MENUPAYMENT_SELECTION");
                        }
                    } else if (definition.getActionType() == ActionType.actn_ShortcutDiscountDefined) {

                        DiscountDefinedList list = auditLog.getDiscounts(true, true, false);
                        // An empty discount list shows an info.
                        if (list.size() == 0) {
                            AppContext.getDialogs().showInfo(ActivitySale.this, R.string.activity_sale_discountListEmpty);
                        } else {
                            DiscountItemsProvider selector = new DiscountItemsProvider(list, this);
                            new SelectionDialogFragment(getString(R.string.activity_sale_selectDiscount), false,
                                    new IconItemAdapter(ActivitySale.this, AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big), selector.buildItems()),
                                    selector.createClickListener(), true, ActivitySale.this).show(getSupportFragmentManager(), "TAG_DISCOUNTLIST_SELECTION");
                        }

                    } else if (definition.getActionType() == ActionType.actn_ShortcutRunExternalApp) {

                        InstalledAppsProvider selector = InstalledAppsProvider.getInstance(
                                ActivitySale.this, this);
                        // With no installed apps an info is shown.
                        if (selector.getInstalledApps().length == 0) {
                            AppContext.getDialogs().showInfo(ActivitySale.this, R.string.activity_sale_noApplications);
                        } else {
                            new SelectionDialogFragment(getString(R.string.activity_sale_selectApplication), false,
                                    new IconItemAdapter(ActivitySale.this, AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big), selector.getInstalledApps()),
                                    selector.createClickListener(), true, ActivitySale.this)
                                    .show(getSupportFragmentManager(), "TAG_APPLICATION_SELECTION");
                        }

                    } else if (definition.getActionType() == ActionType.actn_ShortcutPanel) {

                        // The panel name and id are stored on the button.
                        PanelNameDialog dialog = new PanelNameDialog(new PanelNameDialog.PanelNameListener() {

                            @Override
                            public void onPanelNamed(String panelName, int panelID) {

                                ButtonConfig config = ButtonConfig.getInstance();
                                ButtonSpec panelButton = config
                                        .getDefault(ActionType.actn_ShortcutPanel).copy();
                                panelButton.setValue(String.valueOf(panelID));
                                panelButton.setTitle(panelName);
                                panelButton.setColor(config.getButton(button).getColor());
                                config.setButton(button, panelButton);
                                bindButton(button, panelButton);
                                refreshButtons(autoConfirm);
                            }
                        });
                        dialog.show(getSupportFragmentManager(), "");

                    } else {
                        // Other types are stored as chosen.
                        config.setButton(button, definition);
                        bindButton(button, definition);
                        refreshButtons(autoConfirm);
                    }
                }

            } catch (DatabaseException e) {
                showError(e);
            }
            return true;
        }

        @Override
        public void onFavoriteSelected(String groupId, String groupName) {

            // The group definition keeps the button's colour.
            ButtonConfig xConfig = ButtonConfig.getInstance();
            int color = xConfig.getButton(button).getColor();
            ButtonSpec definition = xConfig.getDefault(ActionType.actn_ShortcutGroup).copy();
            definition.setValue(groupId);
            definition.setTitle(groupName);
            if (color != -1) {
                definition.setColor(color);
            }
            xConfig.setButton(button, definition);
            bindButton(button, definition);
            refreshButtons(autoConfirm);
        }

        @Override
        public void onDiscountSelected(String xId, String xName) {

            // The discount definition keeps the button's colour.
            ButtonConfig xConfig = ButtonConfig.getInstance();
            int color = xConfig.getButton(button).getColor();
            ButtonSpec definition = xConfig.getDefault(ActionType.actn_ShortcutDiscountDefined).copy();
            definition.setValue(xId);
            definition.setTitle(xName);
            if (color != -1) {
                definition.setColor(color);
            }
            xConfig.setButton(button, definition);
            bindButton(button, definition);
            refreshButtons(autoConfirm);
        }

        @Override
        public void onAppSelected(final String appName, String xName) {
            final ButtonConfig config = ButtonConfig.getInstance();
            int color = config.getButton(button).getColor();
            Intent intent = new Intent();
            intent.putExtra("BtnAlterTitle", xName);
            if (color != -1) {
                intent.putExtra("BtnColor", color);
            }
            // The shortcut dialog sets caption and colour.
            ShortcutDialog dialog = new ShortcutDialog(intent,
                    new ShortcutDialog.AlterListener() {

                        @Override
                        public void onAlter(String appParameters, int appColor) {

                            ButtonSpec definition = config.getDefault(
                                    ActionType.actn_ShortcutRunExternalApp).copy();
                            definition.setValue(appName);
                            definition.setTitle(InstalledAppsProvider.truncateLabel(appParameters));
                            definition.setColor(appColor);
                            config.setButton(button, definition);
                            bindButton(button, definition);
                            refreshButtons(autoConfirm);
                        }
                    }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog finishes this activity.
                    finish();
                }
            }, ShortcutDialog.ShortcutType.SHORTCUT_APP);
            dialog.show(getSupportFragmentManager(), "");
        }
    }
	// ---- members from ActivitySale.16.java ----




	/**
	 * Zadanie wykonujące w tle podsumowanie (podtotal) paragonu.
	 */

	private class SubtotalTask implements Runnable {

		private final boolean showDialog;
		private final boolean ecrEvent;
		private final ResultCallback callback;

		private SubtotalTask(boolean showDialog, boolean ecrEvent, ResultCallback callback) {
			this.showDialog = showDialog;
			this.ecrEvent = ecrEvent;
			this.callback = callback;
		}


		@Override
		public void run() {

			TAppAndroPos app = TAppAndroPos.instance();

			// Number of fiscal reports.
			int dayReport = 0;
			int lastReceiptId;
			try {
				TAppAndroPos.DocInfo ctrl = app.describeDocument(receipt.getDocumentKind(), 0);
				dayReport = app.getDatabase().getFiscalReportNumbers().size();
				// Ends equal to the document counter; a database error gives 0.
				lastReceiptId = ctrl.counter - 1;
				lastReceiptId++;
			} catch (DatabaseException e) {
				lastReceiptId = 0;
			}

			// With ECR active and no frozen receipt, info and the before-subtotal event are sent.
			if (TAppAndroPos.instance().getEcrStatus() == EcrListener.Status.rs_Active) {
				if (receipt.getDocumentKind() != DocumentType.dtFrozenReceipt) {

					EcrSession docTrans = TAppAndroPos.instance().getEcrSession();

					if (docTrans != null) docTrans.ecr.sendDocumentInfo(receipt, lastReceiptId, dayReport, 0);
					// zgłoś zdarzenie przed wykonaniem podtotala
					if (docTrans != null) docTrans.eventBus.fire(EcrEvents.Type.eventECRBeforeSubtotal, -1L, ecrEvent);
				}
			}

			// The loyalty session is prepared; rule errors are logged.
			if (receipt.getLoyaltySession() != null)
				try { receipt.getLoyaltySession().prepareReceipt(new app.receipt3.SaleAdapter(receipt)); } catch (app.loyalty.RuleException e) { AppContext.getLogger().logWithCause(Level.WARNING, e.getMessage(), e); }


			app.loyalty.PrinterCallbacks.PrinterItemHolder lt_receipt = receipt.getReceipt().getPriceCalc().getHolder();
			// A loyalty notice is shown and cleared.
			if (lt_receipt != null)
				if (lt_receipt.getItem() != null) {
					TAppAndroPos.getAlerts().showInfo(ActivitySale.this, getString(R.string.alertUi_info), lt_receipt.getItem().getTitle(), null);

					lt_receipt.setItem(null);
				}


			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EcrSession docTrans = TAppAndroPos.instance().getEcrSession();
					// Changes made through ECR redraw the list and summary.
					if (docTrans != null)
						if (docTrans.ecr.hasChanges()) {
							// odśwież listę pozycji paragonu
							itemAdapter.notifyDataSetChanged();
							// odśwież podsumowanie
							updateSummary(receipt, input, true);
						}

					// Opens payment when asked.
					if (showDialog)
						showReceiptPayment();

					// poinformuj wywołującego, że podtotal został wykonany
					if (callback != null)
						callback.onSuccess(null);
				}
			});
		}
	}


	/**
	 * Obsługa kwoty wpisanej przy wpłacie/wypłacie gotówki.
	 */
	private class CashInOutListener implements NumpadDialog.NumpadListener {

		private final boolean keyboardFlag;

		private CashInOutListener(boolean keyboard) {
			keyboardFlag = keyboard;
		}
		@Override
		public void onCancel2() {
		}

		@Override
		public void onValueChanged(String message) {
		}

		@Override
		public void onConfirm(Decimal amount, String prompt1, String prompt2) {
			// jeżeli kwota przekracza dopuszczalne maksimum, pokaż komunikat błędu
			if (amount.compareTo(Amounts.copyOf(maxCashInOut)) > 0)
				TAppAndroPos.getAlerts().showError(ActivitySale.this,
									getString(R.string.alertUi_error),
									String.format(
											TAppAndroPos.getContext().getString(R.string.activity_sale_maxCashInOut_warning),
											maxCashInOut.intValue()));
			else
				if (amount.isPositive()) {
					try {
						// The in or out flag is passed as the second argument.
						actionPanel.registerCashInOut(amount, keyboardFlag, prompt2, Receipt.TransactionType.tp00_Common);
					} catch (Exception e) {
						showError(e);
					}
				}
		}
	}

	private class ReceiptCompletionTask implements Runnable {

		private final Activity activity;
		private final ProgressDialogReporter progress;
		private final ReceiptEditor receipt;

		private ReceiptCompletionTask(Activity activity, ProgressDialogReporter progress, ReceiptEditor receipt) {
			this.activity = activity;
			this.progress = progress;
			this.receipt = receipt;
		}

		@Override
		public void run() {
			// resetCounter is called on both paths so the key-press guard is always released when the work
			// ended, including after an Error.
			try {
				// Freezes and closes the progress dialog.
				completeReceipt(activity, receipt, progress, true);
				resetCounter();
			} catch (Throwable e) {
				resetCounter();
				// Failures restore the receipt type and close the dialog.
				try {
					receipt.setDocumentType(DocumentType.dtReceipt);
				} catch (Exception ignored) {
				}
				showError(e);
				progress.setStageDescription(getString(R.string.activity_sale_receiprProgressError));
				progress.release();
			}
		}
	}



	public class SalePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
			implements ViewPager.OnPageChangeListener, ResourceProvider {

		private final int[] tabTitles = {
				R.string.activity_sale_tab_sysbuttons,
				R.string.activity_sale_tab_products,
				R.string.activity_sale_tab_productsFavorites,
				R.string.activity_sale_tab_codes
		};

		private final Fragment keyboardFragment = new SaleButtonsFragment();
		private final ProductItemsFragment itemsFragment = new ProductItemsFragment();
		private final Combo102APrinter favouritesFragment = new Combo102APrinter();
		private final SaleSysButtonsFragment sysButtonsFragment = new SaleSysButtonsFragment();
		private final ReceiptListFragment frozenReceiptsFragment = ReceiptListFragment.newInstance(ActivitySale.this, new SaleIndexListener(ActivitySale.this));
		private final TablesPanelFragment tablesFragment = TablesPanelFragment.newInstance(ActivitySale.this, true);
		/** The tables tab's grid: the tables with the parked orders at each (as the order info dialog reads them). */
		private TableAdapter tablesAdapter;

		private final Fragment[] tabFragments;
		private final View[] tabViews;

		public SalePagerAdapter(FragmentManager fm, PanelType[] panels) {
			super(fm);

			// Product tabs refresh each other.
			itemsFragment.setRefreshTarget(favouritesFragment);
			favouritesFragment.setRefreshTarget(itemsFragment);

			tabFragments = new Fragment[panels.length];
			tabViews = new View[panels.length];

			// Tab buttons of unused panels are hidden.
			ArrayList<Integer> remainingRButtonIds = new ArrayList<>();
			remainingRButtonIds.add(R.id.btn_sale_tabSysButtons);
			remainingRButtonIds.add(R.id.btn_sale_tabItems);
			remainingRButtonIds.add(R.id.btn_sale_tabItemsFavorites);
			remainingRButtonIds.add(R.id.btn_sale_tabKeyboard);
			remainingRButtonIds.add(R.id.btn_sale_tabFrozenReceipts);
			remainingRButtonIds.add(R.id.btn_sale_tabTables);

			for (int i = 0; i < panels.length; i++)
				switch (panels[i]) {
					case tp_Keyboard:
						// The Integer cast removes by value, not by index.
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabKeyboard);
						tabFragments[i] = keyboardFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabKeyboard);
						switch (AppContext.getInstance().getDeviceInfo().getModel()) {
							case K17_Next:
							case K17_NextOnline:
								((Button)tabViews[i]).setText(R.string.activity_sale_tab_codesK17);
								break;
							case K19_One:
								((Button)tabViews[i]).setText(R.string.activity_sale_tab_codesK19);
								break;
						}
						break;
					case tp_SysButtons:
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabSysButtons);
						tabFragments[i] = sysButtonsFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabSysButtons);
						break;
					case tp_Items:
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabItems);
						tabFragments[i] = itemsFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabItems);
						break;
					case tp_ItemsFavourites:
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabItemsFavorites);
						tabFragments[i] = favouritesFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabItemsFavorites);
						break;
					case tp_FrozenReceipts:
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabFrozenReceipts);
						tabFragments[i] = frozenReceiptsFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabFrozenReceipts);
						break;
					case tp_Tables:
						remainingRButtonIds.remove((Integer)R.id.btn_sale_tabTables);
						tabFragments[i] = tablesFragment;
						tabViews[i] = findViewById(R.id.btn_sale_tabTables);
						// The tables grid gets its adapter.
						tablesAdapter = new TableAdapter(ActivitySale.this, ReceiptDialogs.readTables());
						((GridView) tablesFragment.onCreateView(getLayoutInflater(), null, null).findViewById(R.id.table_grid)).setAdapter(tablesAdapter);
						break;

				}

			for (int rbuttonId: remainingRButtonIds)
				findViewById(rbuttonId).setVisibility(View.GONE);


			// A single tab hides the tab bar.
			if (panels.length < 2)
				findViewById(R.id.lt_buttons_PGR).setVisibility(View.GONE);

		}


		@Override
		public int getCount() {
			return tabFragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Out of range gives null.
			if (position < tabFragments.length)
				return tabFragments[position];
			else
				return null;
		}


		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Only the shown tab's button is active.
			for (int pageNo = 0; pageNo < tabViews.length; pageNo++)
				if (pageNo == position)
					tabViews[pageNo].setActivated(true);
				else
					tabViews[pageNo].setActivated(false);

			// The tables tab reads the parked orders again each time it is shown.
			if (tabFragments[position] == tablesFragment) {
				// Tables are reread each time the tab shows.
				tablesAdapter.clear();
				tablesAdapter.addAll(ReceiptDialogs.readTables());
			}
		}

		@Override
		public void onPageScrollStateChanged(final int state) {

		}

		private Fragment getFragment(PanelType type) {
			switch (type) {
				case tp_SysButtons:
					return sysButtonsFragment;
				case tp_Items:
					return itemsFragment;
				case tp_ItemsFavourites:
					return favouritesFragment;
				case tp_Keyboard:
					return keyboardFragment;
				case tp_FrozenReceipts:
					return frozenReceiptsFragment;
				case tp_Tables:
					return tablesFragment;
			}
			// Null for an unknown type.
			return null;
		}

		/** The page whose tab button is the given view; 0 when none is. */
		private int positionOf(View tab) {
			for (int i = 0; i < tabViews.length; i++)
				if (tabViews[i] == tab)
					return i;
			return 0;
		}


		@Override
		public void refresh() {

			// Refreshes at once on the UI thread, or posts otherwise.
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
				releaseFragments();
			else
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						releaseFragments();
					}
				});
		}

		private void releaseFragments() {
			// Both product tabs are refreshed.
			if (itemsFragment != null)
				itemsFragment.refresh();
			if (favouritesFragment != null)
				favouritesFragment.refresh();
		}

		@Override
		public ResourceProvider.ResourceType getType() {
			// Marks this adapter as the product item provider.
			return ResourceProvider.ResourceType.rt01_productItems;
		}


	}
}
