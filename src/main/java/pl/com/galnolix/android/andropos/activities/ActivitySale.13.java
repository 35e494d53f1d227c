package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ListPanel;
import pl.com.galnolix.android.andropos.commonui.EchoCallback;
import pl.com.galnolix.android.andropos.commonui.PaymentListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ItemAddition;
import pl.com.galnolix.android.andropos.noui.ItemDiscount;
import pl.com.galnolix.android.andropos.noui.ReadOnlyReceipt;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.application.DialogHelper.DialogAnswer;
import pl.com.galnolix.android.callback.CompletionCallback;
import pl.com.galnolix.android.commonui.dialogs.list.ItemClickListener;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.DocumentStore;
import pl.com.galnolix.android.data.DocumentStore.DocumentType;
import pl.com.galnolix.android.data.ItemFinder;
import pl.com.galnolix.android.data.lists.ItemList;
import pl.com.galnolix.android.data.lists.ListEntry;
import pl.com.galnolix.android.data.model.Document;
import pl.com.galnolix.android.data.model.Document.DocumentFiscalState;
import pl.com.galnolix.android.storage.ReceiptSaveManager;
import pl.com.galnolix.devices.cards.CustomerCard;
import pl.com.galnolix.devices.cards.CustomerCardException;
import pl.com.galnolix.devices.display.model.screen.items.DisplayItem;
import pl.com.galnolix.devices.display.model.screen.items.ItemListProvider;
import pl.com.galnolix.events.AppEventListener;
import pl.com.galnolix.progress.ProgressDialog;
import pl.com.galnolix.scanner.ScannerListener;
import pl.com.galnolix.scanner.ScannerService;
import pl.com.galnolix.tasks.ResultSupplier;
import pl.com.galnolix.tasks.TaskListener;
import pl.com.galnolix.types.amount.Amount;
import pl.com.galnolix.types.amount.AmountFactory;
import pl.com.galnolix.utils.common.NumberUtils;

public class ActivitySale extends BaseActivity implements DialogInterface.OnCancelListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		SaleValidator.ValidationListener,
		ListPanel.ListItemListener, DetailsFragment.DetailsListener,
		ItemPicker.ItemSelectListener,
		EchoCallback, PaymentListener,
		ScannerListener, AppEventListener, TaskListener {

	public static final Amount MAX_AMOUNT = AmountFactory.valueOf(99999);

	private String input = "";
	private DocumentStore documents;
	private ReceiptDisplay display = null;
	private ViewPager pager = null;
	private ViewPager bottomPager = null;
	private Receipt receipt;
	private volatile int counter = 0;
	private BroadcastReceiver broadcastReceiver = null;
	private int currentPage = 0;
	private DetailsFragment buttonsPager;
	private ReceiptAdapter itemAdapter;
	private StatusPoller statusPoller = null;
	private volatile boolean acceptingReceipt = false;
	private boolean stateFlag = false;

	private class ItemArrayHolder implements ItemListProvider {

		private DisplayItem[] items = new DisplayItem[0];

		ItemArrayHolder(List<DisplayItem> items) {
			// The list is copied into an array, so later changes to the list are not seen by
			// getItems().
			this.items = items.toArray(new DisplayItem[items.size()]);
		}

		@Override
		public DisplayItem[] getItems() {
			return items;
		}

	}

	class BackgroundTask implements Runnable {

		private volatile boolean finished = false;
		private volatile boolean succeeded = false;
		private volatile Exception error = null;
		private volatile Amount result = null;
		private volatile ResultSupplier task;

		BackgroundTask(ResultSupplier task) {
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

		public synchronized Amount getResult() {
			return result;
		}

		@Override
		public void run() {
			try {
				result = task.compute();
				succeeded = true;
			} catch (Exception e) {
				succeeded = false;
				error = e;
			}
			// finished is set after result or error, so a caller that sees finished can read them.
			finished = true;
		}
	}

	private enum KeyboardType {
		ds_VirtualKeyboard, ds_K17Keyboard, ds_ExternalKeyboard
	}

	public enum PanelType {
		tp_Keyboard, tp_Items, tp_ItemsFavourites, tp_SysButtons
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ScannerService sc = TAppAndroPos.instance().getScannerService();
		if (sc != null) {
			// The scanner is listened to only while this window has focus.
			if (hasFocus) {
				AppRegistry.getLogger().log(Level.INFO,
						"ActivitySale: rozpoczęcie nasłuchiwania czytnika");
				sc.register(this);
			} else {
				AppRegistry.getLogger().log(Level.INFO,
						"ActivitySale: koniec nasłuchiwania czytnika");
				sc.unregister(this);
			}
		}
	}

	public void applyCustomerCard() {
		try {
			CustomerCard cc = TAppAndroPos.instance().getCustomerCardService().getCard();
			if ((cc != null) && cc.isValid()) {
				// Clear the customer number and code so that the card alone identifies the
				// customer.
				receipt.setCustomerNumber(0);
				receipt.setCustomerCode("");
				receipt.setCustomerCard(cc);

				ItemAddition itemAdd = new ItemAddition(receipt);
				receipt.getModifiers().add(itemAdd);
				receipt.getModifiers().apply(itemAdd);

				refreshReceiptView(receipt);
				itemAdapter.notifyDataSetChanged();
			}
		} catch (CustomerCardException ex) {
			AppRegistry.getLogger()
					.log(Level.WARNING, "Błąd przy usuwaniu karty klienta z paragonu",
							ex);
		}
	}

	ReadOnlyReceipt getReceipt() {
		return receipt;
	}

	@Override
	public void refreshReceipt() {
		resetSale();
	}

	public boolean isSingleKeyPress() {
		// Only the first press since the last resetCounter returns true. Every later press returns
		// false and is logged until the counter is reset, so each finishing path must call
		// resetCounter.
		counter++;
		if (counter == 1) {
			return true;
		} else {
			AppRegistry.getLogger().log(Level.WARNING,
					"Anulowano podwójne naciśnięcie klawisza");
			return false;
		}
	}

	public void freezeReceiptOnShutdown() {
		// Freeze only a receipt that has positions and has not been given a document number yet.
		// An empty or already stored receipt is left as it is.
		if ((receipt.getPositionCount() > 0) && (receipt.getDocumentNumber() == 0)) {
			try {
				TAppAndroPos.getLogger().log(Level.WARNING,
						"Awaryjne zamrażanie otwartego paragonu...");
				receipt.setDocumentType(DocumentType.dtFrozenReceipt);
				receipt.store((ProgressDialog) null);
				int operNo = receipt.getDocumentNumber();
				// The key is per operator, e.g. operator 7 gives "OperatorId_7". The value is the
				// document number assigned by store().
				String key = String.format("OperatorId_%d", receipt.getDocument().getOperatorId());
				documents.setValue("RcptFrozenOnShutdown", key, String.valueOf(operNo));

			} catch (Exception ex) {
				AppRegistry.getLogger().log(Level.SEVERE,
						"Wystąpił błąd podczas zamrażania otwartego paragonu.", ex);
			}
		}
	}

	public static class ButtonsFragment extends androidx.e.a.d {

		private View view = null;

		@Override
		public View a(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if (view == null) {
				view = inflater.inflate(R.layout.k17_lt_buttons_d, container,
						false);
			}
			// The same view is reused across calls. A view can have only one parent, so it is
			// detached from the old one before it is returned.
			if (view.getParent() != null) {
				if (view.getParent() instanceof ViewGroup) {
					((ViewGroup) view.getParent()).removeView(view);
				}
			}
			return view;
		}
	}

	private class ButtonsPagerAdapter extends androidx.e.a.o implements
			ViewPager.f {

		private final ButtonsFragment[] pages;

		public ButtonsPagerAdapter(androidx.e.a.i fm) {
			super(fm);
			// A missing or non-numeric ButtonsDPanels value falls back to 1 page. A value of 0
			// gives an adapter with no pages.
			int n = NumberUtils.toInt(AppRegistry.getConfiguration().getSection("Basic")
					.getString("ButtonsDPanels", "1"), 1);
			pages = new ButtonsFragment[n];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = new ButtonsFragment();
			}
		}

		private View[] createViews() {
			View[] views = new View[pages.length];
			for (int i = 0; i < views.length; i++) {
				views[i] = pages[i].a(ActivitySale.this.getLayoutInflater(), pager,
						null);
			}
			return views;
		}

		@Override
		public androidx.e.a.d a(int position) {
			return pages[position];
		}

		@Override
		public int b() {
			return pages.length;
		}

		@Override
		public void a(int arg0, float arg1, int arg2) {
		}

		@Override
		public void a_(int position) {
			selectPageDot(position);
		}

		@Override
		public void b_(int state) {
		}
	}

	private class DiscountClickListener implements ItemClickListener {

		private ItemList itemList;

		DiscountClickListener(ItemList itemList) {
			this.itemList = itemList;
		}

		@Override
		public void onDismiss(String title) {
		}

		@Override
		public boolean onItemSelected(String label, AdapterView<?> parent,
				View view, int position, long id) {
			ListEntry e = itemList.get(position);
			Amount discount = e.getValue();
			try {
				switch (e.getType()) {
				case Item:
					receipt.addDiscount(new ItemDiscount(ItemDiscount.DiscountType.dtItemPercent, discount, ItemDiscount.DiscountSource.dsFromList, ""));
					break;
				case Receipt:
					receipt.addDiscount(new ItemDiscount(ItemDiscount.DiscountType.dtReceiptPercent, discount, ItemDiscount.DiscountSource.dsFromList, ""));
					// A receipt discount from the list is recorded twice with the same percent:
					// once for the receipt and once as a permanent per-item discount.
					receipt.addDiscount(new ItemDiscount(ItemDiscount.DiscountType.dtItemPercentPermanent, discount, ItemDiscount.DiscountSource.dsFromList, ""));
					break;
				default:
					break;
				}
				display.showTotals(receipt.getTotals());
				itemAdapter.notifyDataSetChanged();
				updateSummary(receipt, input, true);

			} catch (Exception ex) {
				handleError(ex);
				resetCounter();
			}
			return true;
		}
	}

	private class StatusPoller implements Runnable {

		private boolean lastState = false;
		private volatile boolean stopRequested = false;

		@Override
		public void run() {
			do {
				/*
				 * czekaj do 2 sekund na stan bezczynności
				 */
				long t = System.currentTimeMillis();
				// Wait at most about 2000 ms for idle, checking every 100 ms. After that the
				// device is checked anyway.
				while (!(isIdle())
						&& (System.currentTimeMillis() - t < 2000)) {
					NumberUtils.sleep(100);
				}

				/*
				 * sprawdź stan urządzenia i pokaż jego zmianę
				 */
				boolean online = isDeviceConnected();
				if (online != lastState) {
					// Here online always differs from lastState, so flipping it is the same as
					// assigning online. The UI runnable reads the field when it runs, not when it
					// is posted, so it may show a later state.
					lastState = !lastState;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							display.setDeviceState(lastState);
						}
					});
				}

				/* odczekaj 30 sekund */
				for (int i = 0; i < 300; i++) {
					// 300 sleeps of 100 ms make the 30 second pause. stopRequested is checked
					// after each sleep, so a stop ends the pause within about 100 ms. The idle
					// wait above can still add up to 2 s before the loop exits.
					NumberUtils.sleep(100);
					if (stopRequested) {
						break;
					}
				}
			} while (!stopRequested);
		}
	}

	private class ReceiptLoader implements Runnable {

		private final int receiptId;
		private final int jrnId;
		private final CompletionCallback callback;
		private final DocumentType receiptType;

		public ReceiptLoader(int receiptId, int jrnId, CompletionCallback cb,
				DocumentType type) {
			this.receiptId = receiptId;
			this.jrnId = jrnId;
			this.callback = cb;
			this.receiptType = type;
		}

		@Override
		public void run() {
			try {
				Document doc = TAppAndroPos
						.instance()
						.getJournal()
						.loadDocument(receiptId, jrnId);
				openInvoice(doc, receiptType, null);
			} catch (DataAccessException ex) {
				AppRegistry.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			} finally {
				// The callback runs even when loading fails, so the caller is always notified.
				callback.complete();
			}
		}
	}

	private class ReceiptDefroster implements Runnable {

		private final Activity activity;
		private final DocumentStore documents;
		private final ProgressDialog progress;
		private final Receipt receipt;
		private final int receiptId;

		private ReceiptDefroster(Activity activity, DocumentStore documents,
				ProgressDialog progress, int id) {
			this.activity = activity;
			this.documents = documents;
			this.progress = progress;
			// This captures the receipt object current at construction time. Later changes to the
			// field do not affect this task.
			this.receipt = ActivitySale.this.receipt;
			this.receiptId = id;
		}

		@Override
		public void run() {
			try {
				progress.setMessage(getString(R.string.activity_sale_defreezeProgress));

				Document doc = null;
				// Ask the user only when the open receipt has positions. If the UID matches, the
				// frozen receipt is already the open one. Otherwise the current receipt is
				// completed before it is replaced.
				if (receipt.getPositionCount() != 0) {
					/* wczytaj nagłówek do sprawdzenia czy to jest ten sam paragon */
					doc = documents
							.loadReceipt(receiptId, TAppAndroPos.instance().getStation().getId());

					/* zapytaj, co zrobić z bieżącym paragonem */
					DialogAnswer userAnswer;
					boolean completeCurrentReceipt;
					if (doc.getUid().equals(receipt.getDocument().getUid())) {
						userAnswer = AppRegistry
								.getDialogs()
								.ask(activity, R.string.alertUi_question,
										R.string.activity_sale_restoreFrozenReceiptExists,
										false);
						completeCurrentReceipt = false;
					} else {
						userAnswer = AppRegistry
								.getDialogs()
								.ask(activity, R.string.alertUi_question,
										R.string.activity_sale_autoFreezeCurrentReceipt,
										false);
						completeCurrentReceipt = true;
					}
					// Any answer other than YES leaves the current receipt untouched. The finally
					// block still completes the progress dialog.
					if (userAnswer != DialogAnswer.YES) {
						return;
					}
					if (completeCurrentReceipt) {
						completeReceipt(activity, receipt, progress, false);
					}
				}

				/*
				 * wczytaj nowy paragon
				 */
				resetSale();
				// The document is loaded here only if the header was not already loaded during the
				// check above.
				if (doc == null) {
					doc = documents.loadReceipt(receiptId, TAppAndroPos.instance().getStation()
							.getId());
				}
				doc.setItemFinder((ItemFinder) documents);
				doc.setModified(true);
				receipt.setDocument(doc);
				receipt.setDocumentType(DocumentType.dtReceipt);
				receipt.setRestored(true);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						/* dodaj pozycje */
						for (int i = 0; i < receipt.getItemCount(); i++) {
							ReceiptItem item = receipt.getItem(i);
							// Hidden items stay on the receipt but are not added to the visible
							// list.
							if (!item.isHidden()) {
								itemAdapter.addItem(item);
							}
						}
						itemAdapter.notifyDataSetChanged();
						refreshReceiptView(receipt);
						progress.setMessage(getString(R.string.activity_sale_receiprProgressDone));
					}
				});
			} catch (Throwable e) {
				handleError(e);
				progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
			} finally {
				progress.complete();
			}
		}
	}

	private class ReceiptPrintTask implements Runnable {

		private final Activity activity;
		private final ProgressDialog progress;
		private final Receipt receipt;

		private ReceiptPrintTask(Activity activity, ProgressDialog progress,
				Receipt receipt) {
			this.activity = activity;
			this.progress = progress;
			this.receipt = receipt;
		}

		@Override
		public void run() {
			try {
				completeReceipt(activity, receipt, progress, true);
				resetCounter();
			} catch (Throwable e) {
				resetCounter();
				/* przywróć do stanu otwartego paragonu i daj znać */
				try {
					// Put the receipt back into open-receipt state. A failure here is ignored so
					// that the original error is the one reported.
					receipt.setDocumentType(DocumentType.dtReceipt);
				} catch (Exception e2) {
				}
				handleError(e);
				progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
				progress.complete();
			}
		}
	}

	private class DelayedRefresh implements Runnable {

		private final Activity activity;
		private final ProgressReporter progress;
		private final Receipt receipt;
		private final Document document;
		private boolean fiscalized;

		private DelayedRefresh(Activity activity, ProgressReporter progress,
				Receipt receipt) {
			this.activity = activity;
			this.progress = progress;
			this.receipt = receipt;
			// The document is captured when the task is built, so it can still be saved and
			// offered for an invoice after the receipt is closed.
			this.document = receipt.getDocument();
		}

		@Override
		public void run() {
			// This flag is true only while this runnable is accepting a receipt. The finally block
			// clears it on both success and failure.
			acceptingReceipt = true;
			try {
				// Notifications are off while the receipt is accepted and closed. They are turned
				// back on either on the UI thread after success or in the catch block.
				TAppAndroPos.instance().getNotifier().unregister(ActivitySale.this);

				/*
				 * Zapisz dokument
				 */
				receipt.accept(progress);

				/*
				 * zapisz dokument, jeżeli wymaga tego tryb zapisu
				 */
				ReceiptSaveManager saveManager = TAppAndroPos.instance()
						.getReceiptSaveManager();
				if ((saveManager.getMode() == ReceiptSaveManager.ReceiptSaveMode.ReceiptSave)
						|| (saveManager.getMode() == ReceiptSaveManager.ReceiptSaveMode.ReceiptSaveAndFreeze)) {
					saveManager.save(document);
				}
				/*
				 * zapamiętaj, czy paragon został zafiskalizowany
				 */
				fiscalized = (receipt.getDocument().getFiscalState() == DocumentFiscalState.ps1_Fiscalized);

				/* zakończ obsługę paragonu */
				receipt.close();
				resetCounter();

				if (buttonsPager != null) {
					buttonsPager.reset();
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						boolean issueInvoice = TAppAndroPos
								.instance().getSettings()
								.getBoolean("Invoices", "IssueInvoice", false);

						boolean executePayments = TAppAndroPos
								.instance().isPaymentsEnabled();

						/* wyczyść ekran i zakończ wykonywanie procedury */
						itemAdapter.clearItems();
						itemAdapter.notifyDataSetChanged();
						refreshReceiptView(receipt);
						progress.setMessage(getString(R.string.activity_sale_receiprProgressDone));

						progress.hide();
						// finish gets true only when payments are enabled and no invoice is to be
						// issued.
						progress.finish((executePayments && !issueInvoice));
						TAppAndroPos.instance().getNotifier().register(ActivitySale.this);

						/*
						 * Czy wystawić fakturę do zafiskalizowanego paragonu?
						 */
						if (fiscalized && issueInvoice) {
							// ask() is run on a separate thread so it does not block the UI
							// thread. openInvoice is then posted back to the UI thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									if (TAppAndroPos
											.getDialogs()
											.ask(ActivitySale.this,
													R.string.activity_sale_issueInvoiceCaption,
													R.string.activity_sale_issueInvoiceQuestion,
													false) == DialogAnswer.YES) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												openInvoice(
														document,
														DocumentStore.DocumentType.dtInvoiceFromReceipt,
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
				handleError(e);
				progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
				progress.hide();
				progress.finish(false);
				TAppAndroPos.instance().getNotifier().register(ActivitySale.this);
				resetCounter();
			} finally {
				acceptingReceipt = false;
			}
		}
	}

}
