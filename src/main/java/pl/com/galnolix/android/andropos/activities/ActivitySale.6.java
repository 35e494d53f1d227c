package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import lombok.SneakyThrows;
import pl.com.galnolix.admin.AdminInfo;
import pl.com.galnolix.app.AppListener;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.CardPaymentDialog;
import pl.com.galnolix.android.andropos.activities.lists.ListDialog;
import pl.com.galnolix.android.andropos.activities.reports.ActivityFrozenList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReceiptList;
import pl.com.galnolix.android.andropos.activities.reports.ActivityReportProductSales;
import pl.com.galnolix.android.andropos.buttons.ButtonId;
import pl.com.galnolix.android.andropos.commonui.EchoCallback;
import pl.com.galnolix.android.andropos.commonui.PaymentListener;
import pl.com.galnolix.android.andropos.commonui.selection.ItemSelection;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ItemDiscount;
import pl.com.galnolix.android.andropos.noui.ReadOnlyReceipt;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.andropos.noui.payments.PaymentLine;
import pl.com.galnolix.android.andropos.noui.payments.ReceiptPayments;
import pl.com.galnolix.android.application.BaseApplication;
import pl.com.galnolix.android.data.AuditLog;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.records.CardRecord;
import pl.com.galnolix.android.data.records.DiscountRecord;
import pl.com.galnolix.android.data.records.PaymentEntry;
import pl.com.galnolix.android.data.records.PaymentRate;
import pl.com.galnolix.android.data.records.ShiftInfo;
import pl.com.galnolix.android.data.transactions.CardTransaction;
import pl.com.galnolix.android.permissions.ConfirmationCallback;
import pl.com.galnolix.android.permissions.ConfirmationType;
import pl.com.galnolix.android.sound.SoundPlayer;
import pl.com.galnolix.cardpayment.CardPayment;
import pl.com.galnolix.money.amount.Amount;
import pl.com.galnolix.money.amount.AmountFactory;
import pl.com.galnolix.money.card.CardService;
import pl.com.galnolix.services.display.model.list.items.DisplayItem;
import pl.com.galnolix.services.display.model.list.items.ItemListProvider;
import pl.com.galnolix.services.loyalty.CustomerCard;
import pl.com.galnolix.services.loyalty.LoyaltyProvider;
import pl.com.galnolix.services.loyalty.bonus.BonusCustomerCard;
import pl.com.galnolix.tasks.ResultListener;
import pl.com.galnolix.tasks.ResultSupplier;
import pl.com.galnolix.ui.ProgressDialog;
import pl.com.galnolix.utils.common.NumberUtils;

public class ActivitySale extends BaseActivity implements
	DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener,	AdapterView.OnItemLongClickListener,
    SaleValidator.ValidatorListener, ListDialog.ListListener, DetailsFragment.DetailsListener,
		ActionDialog.CallbackListener, EchoCallback,
		PaymentListener, AppListener, AdminInfo, ResultListener {

	/**
	 * Amounts are checked against this upper bound of 99999.
	 */
	public static final Amount MAX_AMOUNT = AmountFactory.of(99999);

	private AuditLog auditLog;
	private SaleValidator actionPanel;
	private ReceiptItemAdapter itemAdapter;
	private Receipt receipt;
	private String input = "";
	private ReceiptDisplay display = null;
	private View bottomPanel = null;
	private ViewPager pager = null;
	private boolean isDirty = false;
	private boolean autoConfirm = true;
    private int currentPage = 0;
	private volatile boolean scaleBusy = false;
	private StatusPoller statusPoller = null;

    public enum PanelType {
		tp_Keyboard, tp_Items, tp_ItemsFavourites, tp_SysButtons
	}

	private enum KeyboardType {
		ds_VirtualKeyboard, ds_K17Keyboard, ds_ExternalKeyboard
	};

	private void showSalesReport() {
		ConfirmationCallback callback = new ConfirmationCallback() {
			@Override
			public void onConfirmed(boolean confirmed) {
				if (confirmed) {
					startActivity(new Intent(ActivitySale.this, ActivityReportProductSales.class));
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(ConfirmationType.ShowSalesReport, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(ConfirmationType.ShowSalesReport, this, callback);
	}

	private void openProductsList() {
		Intent intent = new Intent(this, ActivityProductsList.class);
		intent.putExtra("SelectAction", 1);
		startActivityForResult(intent, 5001);
	}

	private void showReceiptList() {
		ConfirmationCallback callback = new ConfirmationCallback() {
			@Override
			public void onConfirmed(boolean confirmed) {
				if (confirmed) {
					startActivity(new Intent(ActivitySale.this, ActivityReceiptList.class));
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(ConfirmationType.ReceiptsBrowse, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(ConfirmationType.ReceiptsBrowse, this, callback);
	}

	private void showInvoiceList() {
		ConfirmationCallback callback = new ConfirmationCallback() {
			@Override
			public void onConfirmed(boolean confirmed) {
				if (confirmed) {
					Intent intent = new Intent(ActivitySale.this, ActivityInvoiceList.class);
					intent.putExtra("SelectAction", 1);
					startActivity(new Intent(ActivitySale.this, ActivityInvoiceList.class));
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(ConfirmationType.InvoicesBrowse, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(ConfirmationType.InvoicesBrowse, this, callback);
	}

	private void showFrozenList() {
		ConfirmationCallback callback = new ConfirmationCallback() {
			@Override
			public void onConfirmed(boolean confirmed) {
				if (confirmed) {
					startActivityForResult(new Intent(ActivitySale.this, ActivityFrozenList.class), 5010);
				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(ConfirmationType.ReceiptFreeze, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(ConfirmationType.ReceiptFreeze, this, callback);
	}

	private void startScanner() {
		new com.e.a.a.a.a_2(this).a();
	}

	private void showCardPairing() {
		try {
			final CardPaymentDialog dialog = new CardPaymentDialog(CardPayment.CommandType.CPD_Pairing);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show(ActivitySale.this.fragmentManager(), "TAG_CARDPAYMENT_PAIRING");
				}
			});
		}
		catch (Exception ex) {
		}
	}

	private void showCardDayReport() {
		try {
			final CardPaymentDialog dialog = new CardPaymentDialog(CardPayment.CommandType.CPD_DayReport);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.show(ActivitySale.this.fragmentManager(), "TAG_CARDPAYMENT_CLOSEDAY");
				}
			});
		}
		catch (Exception ex) {
		}
	}

	private void showCardRefund() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PriceDialog.PriceDialogListener listener = new PriceDialog.PriceDialogListener() {
						@Override
						public void onConfirmed(Amount enteredAmount, String verifString, String payerId) {
							// A zero amount closes the dialog without contacting the terminal.
							if (!enteredAmount.isZero()) {
								CardPaymentDialog dialog = new CardPaymentDialog(CardPayment.CommandType.CPD_Refund, enteredAmount);
								dialog.show(ActivitySale.this.fragmentManager(), "TAG_CARDPAYMENT_REFUND");
							}
						}

						@Override
						public void onValueEntered(String value) {
						}

						@Override
						public void onDismissed() {
						}
					};

					PriceDialog dialog = new PriceDialog(getString(R.string.activity_sale_cardPaymentRefund), "",
							2, TAppAndroPos.get().priceFormat(), "0.00", true, false, listener, ActivitySale.this);
					dialog.show(ActivitySale.this.fragmentManager(), "");
				}
			});
		}
		catch (Exception ex) {
		}
	}

	private void showCardReversal() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PriceDialog.PriceDialogListener listener = new PriceDialog.PriceDialogListener() {
						@Override
						public void onConfirmed(Amount enteredAmount, String verifString, String payerId) {
							// A zero amount closes the dialog without starting a reversal.
							if (!enteredAmount.isZero()) {
								CardPaymentDialog dialog = new CardPaymentDialog(CardPayment.CommandType.CPD_Reversal, enteredAmount);
								dialog.show(ActivitySale.this.fragmentManager(), "TAG_CARDPAYMENT_REVERSAL");
							}
						}

						@Override
						public void onValueEntered(String value) {
						}

						@Override
						public void onDismissed() {
						}
					};

					PriceDialog dialog = new PriceDialog(getString(R.string.activity_sale_cardPaymentReversal), "",
							2, TAppAndroPos.get().priceFormat(), "0.00", true, false, listener, ActivitySale.this);
					dialog.show(ActivitySale.this.fragmentManager(), "");
				}
			});
		}
		catch (Exception ex) {
		}
	}

	private void resetSale() {
		// Flags and the page index are reset right away on the calling thread; only the view work
		// may be deferred.
		receipt.setChanged(false);
		isDirty = false;
		currentPage = 0;

		// UI updates must run on the main thread. When already on it, they run at once rather than
		// being posted, so the view is up to date when the method returns.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			itemAdapter.clearItems();
			itemAdapter.notifyDataSetChanged();
			applyAutoConfirm(autoConfirm);
			updateReceiptView(receipt);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					itemAdapter.clearItems();
					itemAdapter.notifyDataSetChanged();
					applyAutoConfirm(autoConfirm);
					updateReceiptView(receipt);
				}
			});
		}
	}

    private void checkFrozenOnExternalShutdown2() {
        try {
            ShiftInfo si = TAppAndroPos.get().currentShift();
            // With no open shift there is no operator to key the lookup, so nothing is done.
            if (si == null) return;

            // Pobranie informacji o zawieszonym podczas asynchronicznego zamykania
            String name = String.format("OperatorId_%d", si.operatorId());
            // The stored value is read and then removed before it is used, so a frozen receipt is
            // reopened at most once per operator even if opening fails.
            String val = auditLog.getValue("RcptFrozenOnShutdown", name);
            if (val != null) {
                auditLog.removeValue("RcptFrozenOnShutdown", name);

                // Non-numeric values become -1, and only positive ids are opened.
                int receiptId = NumberUtils.toInt(val, -1);
                if (receiptId > 0) {
                    openFrozenReceipt(receiptId);
                }
            }
        } catch (DataAccessException e) {
            BaseApplication.logger().log(Level.SEVERE, "Błąd w checkFrozenOnExternalShutdown()", e);
        }
    }

	@SneakyThrows
    private void applyCustomerCard(String cardNumber, boolean sound) {
		// An empty number is ignored without refreshing the view or playing a sound.
		if (cardNumber.isEmpty()) {
			return;
		}

		if (TAppAndroPos.get().isExternalLoyaltyEnabled()) {
			// z zewnetrzna bonifikacja
			LoyaltyProvider provider = TAppAndroPos.loyaltyServices().findProvider(cardNumber, true);

			if (provider == null) {
				throw new ReceiptException("Nie znaleziono serwisu lojalnościowego obsługującego ten numer karty ");
			}

			CustomerCard card = provider.getCard(cardNumber, false);
			// The bonus is switched on only when bonus settings exist and the provider returned a
			// BonusCustomerCard; any other card type is applied unchanged.
			if (TAppAndroPos.get().bonusSettings() != null) {
				if (card instanceof BonusCustomerCard) {
					((BonusCustomerCard) card).setBonusEnabled(true);
				}
			}

			applyLoyaltyCard(cardNumber, card);
		}
		else {
			// z wewnetrzna bonifikacja lub bez
			try {
				CardRecord cr = auditLog.cards(true, true, false).findByNumber(cardNumber);
				if (cr != null) {
					// Sprawdzenie statusu karty
					boolean expired;
					try {
						expired = cr.isExpired(cardNumber);
					}
					catch (Exception e) {
						TAppAndroPos.logger().log(Level.SEVERE, e.getMessage());
						throw new ReceiptException(getString(R.string.activity_sale_checkExpireDateError));
					}

					if (expired) {
						throw new ReceiptException(getString(R.string.activity_sale_cardHasExpired));
					}

					int posOfGroup = cr.groupDigitPosition();
					int discId;

					if (posOfGroup == 0) {
						// Rejestracja bez okresla discountId - brak możliwosci rabatu - ustawiamy default
						String defaultDisc = auditLog.getValue("CustomerCardFormat", "DefaultDiscount");
						// With no stored default, "0" is saved for later calls, while this call
						// uses "1". The first card therefore gets discount id 2 and later cards
						// get id 1.
						if (defaultDisc == null) {
							auditLog.setValue("CustomerCardFormat", "DefaultDiscount", "0");
							defaultDisc = "1";
						}
						discId = AmountFactory.parse(defaultDisc).toInt();
					}
					else {
						// groupDigitPosition is 1-based, so position 3 reads cardNumber.charAt(2);
						// for card "12345" that digit is 3, which becomes discount id 4 below.
						discId = Character.getNumericValue(cardNumber.charAt(posOfGroup - 1));
					}

					// Karta jest jakis rabat
					discId++;

					DiscountRecord dr = auditLog.discounts(true, true, false).findById(discId);
					if (dr == null) {
						throw new ReceiptException(String.format(getString(R.string.activity_sale_noDiscountId), discId));
					}

					Amount discount = dr.percent();

					receipt.setCustomerCard(cardNumber);
					receipt.addDiscount(new ItemDiscount(ItemDiscount.DiscountType.dtReceiptPercent, discount, ItemDiscount.DiscountSource.dsFromCard, ""));
					receipt.addDiscount(new ItemDiscount(ItemDiscount.DiscountType.dtItemPercentPermanent, discount, ItemDiscount.DiscountSource.dsFromCard, ""));
				}
			}
			catch (DataAccessException e) {
				throw new ReceiptException(getString(R.string.activity_sale_badCustomerCard), e);
			}
			finally {
				receipt.setMode(ReadOnlyReceipt.Mode.nx_0Default);
				display.update(receipt.summary());
				itemAdapter.notifyDataSetChanged();

				if (sound) {
					SoundPlayer.play(R.raw.item_scan_beep);
				}

				updateReceiptView(receipt);
			}
		}
	}

	// Przekazuje tylko klawisze cyfr i rabatu K17 (oraz A8, jesli wlaczony)
	private void forwardK17Key(ButtonId button) {
		// Only digit keys and the discount key pass through, plus A8 when that setting is enabled;
		// && binds tighter than ||, so the setting affects only A8.
		if (button == ButtonId.btn_k17_Di0 || button == ButtonId.btn_k17_Di1
				|| button == ButtonId.btn_k17_Di2
				|| button == ButtonId.btn_k17_Di3
				|| button == ButtonId.btn_k17_Di4
				|| button == ButtonId.btn_k17_Di5
				|| button == ButtonId.btn_k17_Di6
				|| button == ButtonId.btn_k17_Di7
				|| button == ButtonId.btn_k17_Di8
				|| button == ButtonId.btn_k17_Di9
				|| button == ButtonId.btn_k17_DiD
				|| button == ButtonId.btn_sale_A8 && TAppAndroPos.get().isSaleA8KeyEnabled()) {
			handleButton(button);
		}
	}

	private void openProductsGroup(ButtonId button, String group) {
		Intent intent = new Intent(this, ActivityProductsList.class);
		intent.putExtra("SelectAction", 1);
		// The "#FAVOURITES" group opens sub-action 2; any other group name opens sub-action 4 with
		// the name passed along.
		intent.putExtra("SelectSubAction", group.equals("#FAVOURITES") ? 2 : 4);
		intent.putExtra("SelectSubAction2", group);
		startActivityForResult(intent, 5001);
	}

	private void applyPayment(ItemSelection selection, CardService cardService) throws Exception {
		ReceiptPayments payments = receipt.payments();
		// Earlier payment lines are cleared first, so each selection replaces the payments instead
		// of adding to them.
		payments.reset();
		boolean allowed = payments.settings().isPaymentAllowed();
		boolean cardPaymentStarted = false;
		if (allowed) {
			Object value = selection.getValue();
			if (value instanceof PaymentEntry) {
				PaymentEntry entry = (PaymentEntry) selection.getValue();
				if (cardService != null) {
					receipt.data().setCardTransaction(new CardTransaction(receipt.data(), cardService, entry.paymentType(), false));
				}
				else {
					receipt.data().setCardTransaction((CardTransaction) null);
				}
				PaymentLine line = payments.entries().add(entry);
				Amount amount = payments.remaining();
				line.setAmount(amount);
				if (entry.paymentType() == AuditLog.PaymentType.pt02_Card) {
					CardPaymentDialog.Listener listener = new CardPaymentDialog.Listener() {
						@Override
						public void onStarted() {
						}

						@Override
						public void onApproved() {
							finishPayment(receipt);
						}

						@Override
						public void onCancelled() {
							// A cancelled terminal payment drops all payment lines, so a new
							// payment starts from the full amount.
							receipt.payments().reset();
							resetCounter();
						}

						@Override
						public void onClosed() {
						}
					};
					// Platnosc karta konczy sie w listenerze
					cardPaymentStarted = true;
					actionPanel.startCardPayment(amount, amount, line, listener);
				}
			}
			else if (value instanceof PaymentRate) {
				PaymentRate rate = (PaymentRate) selection.getValue();
				payments.add(rate).setType(AuditLog.PaymentType.pt00_Cash)
						.setAmount(payments.remaining().multiply(rate.rate(), 2, Amount.Rounding.CEILING));
			}
		}
		// Also reached when payment is not allowed or the selection is neither type; in that case
		// whatever the reset left is committed and the receipt is finished.
		if (!cardPaymentStarted) {
			payments.commit();
			finishPayment(receipt);
		}
	}

	private void changePrice(final ReceiptItem item) {
		ConfirmationCallback callback = new ConfirmationCallback() {
			@Override
			public void onConfirmed(boolean confirmed) {
				if (confirmed) {
					PriceDialog.PriceDialogListener listener = new PriceDialog.PriceDialogListener() {

						@Override
						public void onConfirmed(Amount enteredAmount, String verifString, String payerId) {
							try {
								receipt.setItemPrice(item.id(), enteredAmount, true);
							itemAdapter.notifyDataSetChanged();
							input = "";
							updateSummary(receipt, input, true);
							}
							catch (Throwable e) {
								handleError(e);
							}
						}

						@Override
						public void onValueEntered(String value) {
						}

						@Override
						public void onDismissed() {
						}
					};

					PriceDialog dialog = new PriceDialog(getString(R.string.activity_sale_changePrice),
							getString(R.string.activity_sale_changePriceDesc),
							2, TAppAndroPos.get().priceFormat(), item.price().format("0.00"), true, false, listener);
					dialog.show(ActivitySale.this.fragmentManager(), "");

				}
				else {
					TAppAndroPos.get().confirmations().reportDenied(ConfirmationType.DiscountAndPriceModify, ActivitySale.this, null, null);
				}
			}
		};
		TAppAndroPos.get().confirmations().request(ConfirmationType.DiscountAndPriceModify, this, callback);
	}

	private class ItemArrayHolder implements ItemListProvider {

		private DisplayItem[] items = new DisplayItem[0];

		ItemArrayHolder(List<DisplayItem> aItems) {
			// Copies into a fixed array, so later changes to the source list are not seen by
			// getItems.
			this.items = aItems.toArray(new DisplayItem[aItems.size()]);
		}

		@Override
		public DisplayItem[] getItems() {
			return items;
		}
	}

	private class ReceiptPrintTask implements Runnable {

		private final Activity activity;
		private final ProgressDialog progress;
		private final Receipt receipt;

		private ReceiptPrintTask(Activity activity, ProgressDialog progress, Receipt receipt) {
			this.activity = activity;
			this.progress = progress;
			this.receipt = receipt;
		}

		@Override
		public void run() {
			try {
				completeReceipt(activity, receipt, progress, true);
				resetCounter();
			}
			catch (Throwable e) {
                // The counter is reset on both success and failure before error handling, so one
                // failed print does not leave it set.
                resetCounter();
				// Jesli cokolwiek zawodzi to zwracamy paragon
				try {
					receipt.setDocumentType(AuditLog.DocumentType.dtReceipt);
				} catch (Exception ignore) {}
				handleError(e);
				progress.showError(getString(R.string.activity_sale_receiprProgressError));
				progress.close();
			}
		}
	}

    private class StatusPoller implements Runnable {

		private boolean lastState = false;
		private volatile boolean stopRequested = false;

		@Override
		public void run() {
			// Runs at least one poll before checking stopRequested; the loop ends only when
			// stopRequested is set from another thread.
			do {
				long start = System.currentTimeMillis();
				// Szybki pooler
				while (!isStatusReady() && (System.currentTimeMillis() - start < 2000)) {
					NumberUtils.sleep(100);// odpytywanie co 100ms
				}
				final boolean state = readStatus();
				// Jak jest zmiana to update
				if (state != lastState) {
					// Flips the stored state before posting, so the UI runnable reads the new
					// value; lastState is only written on this thread.
					lastState = !lastState;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Jesli jest zmiana to update display
							display.setStatusIndicator(lastState);
						}
					});
				}

				// 30 sekund czekamy w 300 krokach, zeby potencjalnie reagowac na stopRequested
				for (int i = 0; i < 300; i++) {
					NumberUtils.sleep(100);
					if (stopRequested) {
						break;
					}
				}
			} while (!stopRequested);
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

		/**
		 * The fields are volatile and written only by run; the synchronized getters add no extra
		 * ordering. Callers should check isFinished before reading the result or error.
		 */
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
				result = task.get();
				succeeded = true;
			}
			catch (Exception ex) {
				error = ex;
				succeeded = false;
			}
			// Set last in every path, so once it is seen as true, succeeded and result or error
			// are already written.
			finished = true;
		}
	}

	public static class ButtonsFragment extends Fragment {

		private View view = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The inflated view is cached across onCreateView calls and detached from its old
			// parent first; otherwise adding it to the new container would fail because it already
			// has a parent.
			if (view == null) {
				view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);
			}

			if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
				((ViewGroup)view.getParent()).removeView(view);
			}

			return view;
		}
	}
}
