package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.amounts.AmountListener;
import pl.com.galnolix.android.andropos.activities.lists.SelectionList;
import pl.com.galnolix.android.andropos.activities.reports.ReportDialog;
import pl.com.galnolix.android.andropos.buttons.ButtonAction;
import pl.com.galnolix.android.andropos.buttons.SaleButton;
import pl.com.galnolix.android.andropos.commonui.CodeListener;
import pl.com.galnolix.android.andropos.commonui.ValueListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.andropos.noui.ReceiptLine;
import pl.com.galnolix.android.andropos.noui.SaleDocument;
import pl.com.galnolix.android.andropos.noui.SaleException;
import pl.com.galnolix.android.application.Alerts;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.commonui.CommonDialog;
import pl.com.galnolix.android.database.DataStore;
import pl.com.galnolix.android.database.DocumentStore;
import pl.com.galnolix.android.database.model.Operator;
import pl.com.galnolix.android.database.model.OperatorKind;
import pl.com.galnolix.android.helpers.ResultCallback;
import pl.com.galnolix.android.helpers.Toasts;
import pl.com.galnolix.android.permissions.Permission;
import pl.com.galnolix.android.permissions.PermissionCallback;
import pl.com.galnolix.devices.DeviceException;
import pl.com.galnolix.numeric.decimal.Decimal;
import pl.com.galnolix.numeric.decimal.Decimals;
import pl.com.galnolix.progress.ProgressView;
import pl.com.galnolix.protocol.data.model.items.ItemList;
import pl.com.galnolix.scanner.ScanListener;
import pl.com.galnolix.tasks.ValueTask;
import pl.com.galnolix.tasks.ValueTaskHandler;
import pl.com.galnolix.utils.common.Tools;

public class ActivitySale extends ActivityBase implements DialogInterface.OnCancelListener,
		View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		SaleValidator.Listener, SelectionList.Listener, DetailsFragment.Listener, InputDialog.Listener, ValueListener,
		CodeListener, ScanListener, AmountListener, ValueTaskHandler {

	public static final Decimal MAX_AMOUNT = Decimals.valueOf(99999);
	private DataStore docSession;
	private DocumentStore auditLog;
	private DetailsFragment buttonsPager;
	private String inputBuffer;
	private long lastActionTime;
	private SaleValidator actionPanel;
	private ReceiptAdapter itemAdapter;
	private Receipt receipt;
	private String input = "";
	private SaleDisplay display = null;
	private View mainView = null;
	private ViewPager receiptViewPager = null;
	private ReceiptPagerAdapter receiptPagerAdapter = null;
	private ViewPager buttonsViewPager = null;
	private ButtonsPagerAdapter buttonsPagerAdapter = null;
	private TAppAndroPos.Theme theme = TAppAndroPos.Theme.Dark;
	private TAppAndroPos.LayoutVariant layoutVariant = TAppAndroPos.LayoutVariant.Long;
	private boolean isDirty = false;
	private boolean autoRefresh = true;

	private BroadcastReceiver broadcastReceiver = null;
	private int idleCounter = 0;
	private CommonDialog popup = null;
	private StatusPoller statusPoller = null;

	private volatile boolean acceptingReceipt = false;
	private boolean cancelingReceipt = false;
	private boolean cancelAllowed = true;

	public static class ButtonsFragment extends Fragment {

		private View view = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The view is inflated once and reused. It is detached from any old parent first,
			// because a view can have only one parent.
			if (view == null) {
				view = inflater.inflate(pl.com.galnolix.android.andropos.R.layout.k17_lt_buttons_d, container, false);
			}

			if ((view.getParent() != null) && (view.getParent() instanceof ViewGroup)) {
				((ViewGroup) view.getParent()).removeView(view);
			}

			return view;
		}

	}

	public static enum PanelType {
		tp_Keyboard, tp_Items, tp_ItemsFavourites, tp_SysButtons
	}

	private static enum KeyboardType {
		ds_VirtualKeyboard, ds_K17Keyboard, ds_ExternalKeyboard
	}

	/**
	 * Background loop that mirrors the busy state onto the sale display. It runs until
	 * stopRequested is set, which is volatile because another thread writes it.
	 */
	private class StatusPoller implements Runnable {
		private boolean lastState = false;
		private volatile boolean stopRequested = false;

		@Override
		public void run() {
			do {
				final long startTime = System.currentTimeMillis();
				// wait at most 2 seconds for the idle state before sampling the busy flag
				while (!isIdle() && (System.currentTimeMillis() - startTime) < 2000) {
					Tools.sleep(100);
				}
				final boolean busy = isBusy();
				// Only a change of the busy flag is posted to the UI thread, so the display is
				// touched just on transitions and not on every pass.
				if (busy != lastState) {
					// Flipping the stored state instead of assigning busy works only because this
					// branch runs just when the two differ, and then the flip equals busy.
					lastState = !lastState;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The UI runnable reads lastState when it runs, not when it is posted,
							// so it shows the newest value even if the poller has changed it
							// again.
							display.setBusy(lastState);

						}
					});
				}
				// The pause between samples is 300 steps of 100 ms, about 30 seconds. It is split
				// into steps so that a stop request ends the wait within about 100 ms.
				for (int i = 0; i < 300; i++) {
					Tools.sleep(100);
					if (stopRequested)
						break;
				}
			} while (!stopRequested);

		}

	}

	private volatile int counter = 0;

	/**
	 * Asks for the permission that fits the report type. If a receipt with items is open, the user
	 * must confirm cancelling it and then pass a ReceiptCancel permission check before the report
	 * opens. On every denial or refusal, callback.onDone(null) is called when a callback is given.
	 */
	void showReport(final ReportDialog.ReportType reportType, final ResultCallback callback,
			final boolean canShow) {
		// Stays null for any report type not listed below, and that null is then passed to the
		// permission request.
		Permission confirmationType = null;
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

		final PermissionCallback confirmation = new PermissionCallback() {
			@Override
			public void onResult(boolean accepted) {
				// The permission answer may come after the activity has stopped running. In that
				// case it is ignored and the callback is not called.
				if (!isRunning()) {
					return;
				}

				if (accepted) {

					// Taken as a snapshot, so later changes to the receipt do not alter which path
					// is followed below.
					final boolean hasReceipt = (receipt != null) && (receipt.getItemCount() != 0);

					// The question is asked on a worker thread because the ask call returns the
					// answer to the caller. The later permission request is sent back to the UI
					// thread.
					new Thread(new Runnable() {
						public void run() {
							Alerts.Answer answer = Alerts.Answer.YES;
							if (hasReceipt) {
								answer = AppServices
										.getAlerts()
										.ask(ActivitySale.this,
												pl.com.galnolix.android.andropos.R.string.alertUi_question,
												pl.com.galnolix.android.andropos.R.string.activity_sale_wannaCancelReceiptWhenReceiptActive,
												false);
							}

							if (answer == Alerts.Answer.YES) {
								final PermissionCallback cancelConfirmation = new PermissionCallback() {
									@Override
									public void onResult(boolean accepted) {
										if (accepted) {
											openReport(reportType, hasReceipt, callback, canShow);
										} else {
											onCancel(null);
											TAppAndroPos
													.getInstance()
													.getPermissions()
													.notifyDenied(Permission.ReceiptCancel, ActivitySale.this,
															null, ActivitySale.this);
											if (callback != null)
												callback.onDone(null);
										}
									}
								};

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (hasReceipt) {
											TAppAndroPos
													.getInstance()
													.getPermissions()
													.request(Permission.ReceiptCancel, ActivitySale.this,
															cancelConfirmation);
										} else {
											// With no active receipt there is nothing to cancel,
											// so the step counts as accepted without asking.
											cancelConfirmation.onResult(true);
										}
									}
								});

							} else {
								onCancel(null);
								if (callback != null)
									callback.onDone(null);
							}
						}
					}).start();

				} else {
					TAppAndroPos
							.getInstance()
							.getPermissions()
							.notifyDenied(confirmationTypeKpy, ActivitySale.this, null, ActivitySale.this);
							if (callback != null)
								callback.onDone(null);
				}
			}
		};

		runOnUiThread(new Runnable() {
			public void run() {
				TAppAndroPos.getInstance().getPermissions().request(confirmationTypeKpy, ActivitySale.this, confirmation);

			}
		});
	}

	/**
	 * Runs one ValueTask and keeps its outcome for another thread to poll. finished is set last,
	 * after result or error, so a reader that sees finished as true also sees the outcome.
	 */
	private class BackgroundTask implements Runnable {

		private volatile ValueTask task;
		private volatile boolean finished = false;
		private volatile boolean succeeded = false;
		private volatile Exception error = null;
		private volatile Decimal result = null;

		BackgroundTask(ValueTask task) {
			this.task = task;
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

		public void run() {
			try {
				// Any Exception from the task is stored rather than thrown, so the thread running
				// this always reaches finished = true.
				result = task.call();
				succeeded = true;
			} catch (Exception e) {
				error = e;
				succeeded = false;
			}
			finished = true;
		}
	}

	private long lastActionTime2 = 0;

	private volatile boolean scaleBusy = false;

	@Override
	public void acceptReceipt(final SaleDocument receiptView) {
		// Invoices made from a receipt are handed to the details panel, and only when it is
		// active. Every other document type is accepted on a background thread with progress
		// shown.
		if (!receiptView.getDocumentType().equals(DocumentStore.DocumentType.dtInvoiceFromReceipt)) {

			final ProgressReporter reporter = new ProgressReporter();
			Decimal amount = Decimals.ZERO;
			try {
				// If the totals cannot be read, the progress shows zero instead of stopping the
				// acceptance.
				amount = receipt.getSummary().getTotals().getAmount();
			} catch (Exception exception) {
			}
			reporter.setAmount(amount);

			try {
				// The readiness check is made, but a DeviceException does not stop the acceptance.
				TAppAndroPos.getInstance().getDevices().getPrinter().checkReady();
			} catch (DeviceException exception1) {
			}

			reporter.start(getInputText(), "");

			Runnable runnable = new DelayedRefresh(this, reporter, receipt);
			Thread thread = new Thread(runnable, "TAcceptRunnable");
			thread.start();

		} else {
			if (buttonsPager.isActive()) {
				runOnUiThread(new Runnable() {
					public void run() {
						buttonsPager.handleDocument(receiptView);
					}
				});
			}
		}
	}

	public void addItem(ReceiptItem item) {
		itemAdapter.add(item);
	}

	void processReceipt(final Operator operator) {
		// An empty receipt is processed only when the action panel is ready.
		if ((receipt.getItemCount() == 0) && !actionPanel.isReady()) {
			return;
		}

		final PermissionCallback confirmation = new PermissionCallback() {
			@Override
			public void onResult(boolean accepted) {
				if (accepted) {
					if (receipt.getMode() == SaleDocument.Mode.nx_CheckProduct) {
						try {

							Operator doc = docSession.findOperator(operator.getCode(), false,
									new DocumentStore.Filter[0]);
							showOperatorInfo(doc);

						} catch (Exception e) {
							handleError(e);
						}

					} else {
						try {
							// A set is added by operator id. Any other operator is added as a
							// line, together with its linked line when there is one.
							if (operator.getKind() == OperatorKind.v06_MELVILIX) {
								addProductSet(null, operator.getId().intValue());

							} else {

								ReceiptLine item = receipt.addOperator(operator, null, true, false);

								itemAdapter.insertLine(item);

								if (item.getLinkedLine() != null) {
									itemAdapter.insertLine(item.getLinkedLine());
								}

								showLine(item.getMainLine());
							}

						} catch (SaleException e) {
							// A SaleException is only shown as an alert. Other failures also clear
							// the input and redraw the document.
							showAlert(e.getTitle(), e.getText(), e.getSeverity());
						} catch (Throwable e) {
							input = "";
							refreshDocument(receipt);
							handleError(e);
						}
					}
				} else {
					TAppAndroPos.getInstance().getPermissions().notifyDenied(Permission.Sale, ActivitySale.this, null, null);
				}
			}
		};

		TAppAndroPos.getInstance().getPermissions().request(Permission.Sale, this, confirmation);
	}

	@Override
	public void applyAmount(Decimal amount) {
		try {
			receipt.applyAmount(amount);
		} catch (ReceiptException e) {
			handleError(e);
		}

		display.showTotal(receipt.getTotal());
	}

	@Override
	public void applyChange(AmountListener.Amount dayAmount, AmountListener.Amount receiptAmount) {
		receipt.applyChange(dayAmount, receiptAmount);
		itemAdapter.notifyDataSetChanged();
		refreshDisplay(receipt, input, true);
	}

	@Override
	public void setReceiptCode(String code) {
		receipt.getHeader().setCode(code);

	}

	public void handleKeyAction(final SaleButton button, final ButtonAction action, String keyChar) {

		idleCounter = 0;

		String message = String.format("KLAWISZ %s, \"%s\"", action.toString(), keyChar);
		AppServices.getLog().log(Level.INFO, message);

		// Any key other than the function key or paper feed first leaves the current mode when the
		// view is dirty.
		if ((action != ButtonAction.actn_K17_FunctionKey) && (action != ButtonAction.actn_PaperFeed)) {
			if (isDirty) {
				toggleMode();
			}
		}

		// In limited mode button A7 is ignored completely.
		if (TAppAndroPos.getInstance().isLimitedMode()) {
			if ((button == SaleButton.btn_sale_A7)) {
				return;
			}
		}

		try {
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
				resetEntry();
				break;
			case actn_PriceLevelPermanent:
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
				showReport(ReportDialog.ReportType.State, null, true);
				break;

			case actn_CashierShiftClose:
				showReport(ReportDialog.ReportType.ShiftClose, null, true);
				break;

			case actn_CashierShiftCloseAll:
				showReport(ReportDialog.ReportType.ShiftCloseAll, null, true);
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

			case actn_MenuMaintenance:
				openProgramConfig();
				break;

			case actn_CommLog:
				openLogBrowser();
				break;

			case actn_ProductWeight:
				weighProduct();
				break;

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
				togglePackageReturn();
				break;

			case actn_PackageReturnPermanent:
				resetPackageReturn();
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

			case actn_Reprint:
				showReports();
				break;

			case actn_LastReceipt:
				printLastReceipt();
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

			case actn_ReceiptNote:
				showItemList();
				break;

			case actn_AndroSetup:
				onBtnActionAndroSetup(null);
				break;

			case actn_Null:
				changePrice(button);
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
				addProductByName(button, keyChar);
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
				Toasts.show(this, button.toString() + " : " + action.toString(), 0);
			}
		} catch (Throwable e) {
			input = "";
			refreshDocument(receipt);
			handleError(e);
		}
	}

	@Override
	public void onReceiptChanged(final SaleDocument receiptView) {
		resetCounter();
		receipt.setEditing(false);
		itemAdapter.notifyDataSetChanged();
		refreshDisplay(receipt, input, true);

	}

	@Override
	public boolean onBarcodeScanned(final String code) {

		// the same code read again within 150 ms is treated as a duplicate
		if ((System.currentTimeMillis() - lastActionTime) < 150 && code.equals(inputBuffer)) {
			String message = String.format("SKAN KODU (odrzucony): %s", code);
			AppServices.getLog().log(Level.INFO, message);

			return true;
		}

		// While counter is not zero the scan is only deferred. Returning false leaves it
		// unhandled, unlike the cases that drop the scan.
		if (counter != 0) {
			String message = String.format("SKAN KODU (odroczony): %s", code);
			AppServices.getLog().log(Level.INFO, message);
			return false;
		}

		// Scans that arrive during a scale reading are dropped rather than deferred.
		if (scaleBusy) {
			String message = String.format("SKAN KODU (odrzucony z powodu odczytu wagi): %s", code);
			AppServices.getLog().log(Level.INFO, message);
			return true;
		}

		// The time and code are recorded only for scans that get past the checks above, so dropped
		// or deferred scans do not reset the duplicate window.
		lastActionTime = System.currentTimeMillis();
		inputBuffer = code;

		runOnUiThread(new Runnable() {
			public void run() {
				try {
					{
						String message = String.format("SKAN KODU (RS): %s", code);
						AppServices.getLog().log(Level.INFO, message);
					}

					// Code rules may rewrite the scanned code. The change is logged so the raw and
					// the processed code can both be traced.
					final String text = Tools.applyCodeRules(code, TAppAndroPos.getInstance().getCodeRules());

					if (!text.equals(code)) {
						String message = String.format("Zmodyfikowano odczytany kod: %s -> %s", code, text);
						AppServices.getLog().log(Level.INFO, message);
					}

					// acceptingReceipt is checked again on the UI thread, because it may have
					// become true after the scan was queued. A code read while a receipt is being
					// accepted is logged and then discarded.
					if (!acceptingReceipt) {
						handleScan(text, true);
					} else {
						String message = String.format("Anulowano przetworzenie kodu %s z czytnika - trwa akceptacja paragonu", text);
						AppServices.getLog().log(Level.WARNING, message);
					}

				} catch (Throwable t) {
					handleError(t);
				} finally {
					// The input line is cleared and the display refreshed even when handling
					// fails, so a failed scan leaves no partial input behind.
					input = "";
					refreshDisplay(receipt, input, true);
				}
			}

		});
		return true;
	}

	private class ReceiptPrintTask implements Runnable {

		private final Activity activity;
		private final ProgressView progress;
		private final Receipt receipt;

		private ReceiptPrintTask(Activity activity, ProgressView progress,
				Receipt receiptInThread) {
			this.activity = activity;
			this.progress = progress;
			this.receipt = receiptInThread;
		}

		@Override
		public void run() {
			try {
				completeReceipt(activity, receipt, progress, true);
				resetCounter();

			} catch (Throwable t) {
				resetCounter();

				try {
					// After a failed print the document type goes back to a plain receipt. A
					// failure here is ignored so the original error is still reported.
					receipt.setDocumentType(DocumentStore.DocumentType.dtReceipt);
				} catch (Exception ignore) {
				}
				handleError(t);

				progress.setMessage(getString(pl.com.galnolix.android.andropos.R.string.activity_sale_receiprProgressError));

				progress.close();

			}
		}

	}

	private class ItemArrayHolder implements ItemList.Provider {
		private ItemList.Entry[] items = new ItemList.Entry[0];

		ItemArrayHolder(List<ItemList.Entry> list) {
			items = list.toArray(new ItemList.Entry[list.size()]);
		}

		@Override
		public ItemList.Entry[] getItems() {
			return items;
		}
	}

}
