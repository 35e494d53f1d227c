/*
 * Runs a dialog that collects discount coupons, scanned or typed, as payment for a receipt
 * (PaymentMode.PAYMENT) or as a payout (PaymentMode.PAYOUT). The caller must first call
 * initPayment or initPayout, which set the voucher manager, campaign, payment entry, callback and
 * starting amount due, because onCreateDialog and the adapter read them at once. Adding, deleting
 * and accepting coupons run on worker threads, and the results are posted back to the UI thread
 * through runOnMainThread or runOnUiThread. The coupon list, the total and amountDue all follow
 * the voucher manager: each add subtracts the coupon's value and each cancel adds it back. The
 * dialog ends with callback.onSuccess on OK or callback.onFailure on cancel.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.fileselect.SelectionDialogFragment;
import app.fileselect.TextItem;
import app.fileselect.TextPairAdapter;
import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.db.PosDatabase;
import app.receipt3.ReceiptEditor;
import app.receipt3.VoucherPaymentManager;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResultCallback;
import coupon.Campaign;
import coupon.CouponTransactionRequest;
import decimal.Decimal;
import document.display.DisplayException;
import document.display.DisplayProvider;
import imaging.BitmapHolder;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import receiptpayment.PaymentEntry;
import ui.progress.ProgressDialogReporter;

import java.util.UUID;
import java.util.logging.Level;

/**
 * Also receives scanned codes as a BarcodeListener once onStart registers it with the card reader.
 */
public class CouponPaymentDialog extends MemDialogBase implements BarcodeListener, CouponTransactionRequest {

    /**
     * Set by initPayment or initPayout and read in addCoupon and acceptCoupons to choose how
     * coupons are booked and finished.
     */
    public static enum PaymentMode {PAYMENT, PAYOUT};

	/**
	 * Row adapter over the voucher manager's current payments. It asks couponSet again on every
	 * call, so notifyDataSetChanged is enough to show adds and deletes.
	 */
	private class CouponAdapter extends BaseAdapter {
		private int layoutId;
        private Context context;

        public CouponAdapter(Context context, int layoutResourceId) {
			super();
			layoutId = layoutResourceId;
            this.context = context;
        }

        @Override
		public int getCount() {
			return couponSet.getVoucherPayments().length;
		}

		@Override
		public Object getItem(int pos) {
			return couponSet.getVoucherPayments()[pos];
		}

		@Override
		public long getItemId(int p) {
			// Every row reports the same id, so callers that need a row must go by position or by
			// the row's code text.
			return -1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates a new one only when there is
			// none.
			if (view == null)
                view = LayoutInflater.from(context).inflate(layoutId, null);
			TextView codeText = (TextView) view.findViewById(R.id.row_coupon_line_code);
			codeText.setText(couponSet.getVoucherPayments()[position].getInfo().getCode());
			TextView valueText = (TextView) view.findViewById(R.id.row_coupon_line_value);
			// Shows the value with two decimal places, the same pattern used for the total.
			valueText.setText(couponSet.getVoucherPayments()[position].getInfo().getValue().format("0.00"));
			return view;
		}
	}

	private EditText codeField;
	/**
	 * Voucher manager from the receipt editor port. It holds the coupons entered so far and is the
	 * source for the list, the total and any cancel.
	 */
	private VoucherPaymentManager couponSet;
	private Campaign couponService;
	private ListView itemList;
	private Button okButton;
	private CouponAdapter adapter; 
	private TextView totalView;
    private ResultCallback callback;
	/**
	 * Amount still to cover. addCoupon lowers it by each coupon's value and restoreAmountDue
	 * raises it back, so it always matches the coupons currently held.
	 */
	private Decimal amountDue;
    private PaymentEntry payment;
    private PaymentMode mode;
    private ReceiptEditor session;
    private Activity hostActivity;
    private EditText nipWithoutCheck;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog builds contentView, so every lookup below has to come after this call.
        Dialog dlg = super.onCreateDialog(savedInstanceState);

        codeField = (EditText) contentView.findViewById(R.id.etEnterCoupon);
        nipWithoutCheck = codeField;
        attachFocusTouch(codeField);

		// logo
		ImageView logoImg = (ImageView) contentView.findViewById(R.id.img_couponSrvLogo);
		if (logoImg!= null) {
		    // couponService is dereferenced here, so an init method must have run before the
		    // dialog is created.
		    BitmapHolder logo = couponService.getValueType();
			if (logo != null && logo.getBitmap() != null)
				logoImg.setImageBitmap(logo.getBitmap());
		}

		adapter = new CouponAdapter(getContext(), R.layout.rowlayout_dialog_couponpayment_line);

		itemList = (ListView) contentView.findViewById(R.id.dlg_coupon_items);
		// The empty view is looked up on the dialog, not on contentView.
		itemList.setEmptyView(dlg.findViewById(android.R.id.empty));
        itemList.setAdapter(adapter);
		// A long press reads the code from the row's own text view rather than by position,
		// because getItemId carries no id.
		itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
				TextView codeText = (TextView) v.findViewById(R.id.row_coupon_line_code);
				String code = codeText.getText().toString();
				showCouponMenu(code);
				return true;
			}
		});

		// Display total value
		totalView = (TextView) contentView.findViewById(R.id.tvTotal);
		
		// Add button
		Button button = (Button) contentView.findViewById(R.id.btnAddCoupon);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The spinner cannot be cancelled, so it stays up until the add flow releases the
                // reporter.
                DelayedProgressDialog progress = new DelayedProgressDialog(getContext());
                progress.setTitle(getString(R.string.lt_dialog_coupon_payment_addingCoupon));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.showDelayed(getActivity());
                addCouponFromCode(new ProgressDialogReporter(progress, getActivity()));
			}
		});

		button = (Button) contentView.findViewById(R.id.btnDeleteCoupons);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                DelayedProgressDialog progress = new DelayedProgressDialog(getContext());
                progress.setTitle(getString(R.string.lt_dialog_coupon_payment_deletingCoupons));
                progress.setIndeterminate(true);
                progress.setCancelable(false);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.showDelayed(getActivity());
                deleteCoupons(new ProgressDialogReporter(progress, getActivity()));
			}
		});
		
		// Kept in a field so onEnterPressed can disable it and the accept flow can enable it
		// again.
		okButton = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onEnterPressed();
            }
        });
		
		Button b = (Button) contentView.findViewById(R.id.dlg_mem_btnCancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                onBackPressed();
			}
		});

		return dlg;
	}

    /**
     * Books one coupon of the given value. Call it off the UI thread: it calls the manager
     * directly and posts only UI changes to the main thread.
     */
    private void addCoupon(Decimal value) {
        try {
            UUID recGuid = session.getUuid();
            String paymentName = null;
            // PAYMENT books the coupon against this receipt under the payment form's service. PAYOUT
            // books it under the campaign name, with no receipt id.
            switch (mode) {
                case PAYMENT:
                    paymentName = payment.getForm().getCardPaymentService();
                    recGuid = session.getUuid();
                    break;
                case PAYOUT:
                    paymentName = couponService.getName();
                    recGuid = null;
                    break;
            }
            DisplayProvider coupon = couponSet.addVoucherPayment(paymentName, codeField.getText().toString(), value, recGuid, payment);
            // Subtracts the value the manager returns for the coupon, not the value requested. For
            // example, with 50.00 due, a 30.00 coupon leaves 20.00.
            amountDue = amountDue.subtract(coupon.getInfo().getValue());
            // The code field is a view, so it is cleared on the main thread. Clearing it also gets
            // the field ready for the next scan.
            AndroidUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    clearCodeField();
                }
            });
            refreshList();
        } catch (Throwable e) {
            AppContext.getDialogs().showError(getActivity(), "Błąd", e.getMessage());
        }
    }

    /**
     * Clears the manager's coupon set and the payment entry. cancelTransaction calls it before
     * deleting the coupons.
     */
    private void resetCoupons() {
        couponSet.reset();
        payment.reset();
    }

    /**
     * Cancels each held coupon in turn and gives its value back to amountDue. A null reporter
     * skips progress text, which lets cancelTransaction call this without a spinner.
     */
    private void deleteAllCoupons(final ProgressDialogReporter progressReporter) throws DisplayException {
        int couponToDeleteCount = couponSet.getVoucherPayments().length;
        int counter = 0;
        for (DisplayProvider c : couponSet.getVoucherPayments()) {
            if (progressReporter != null)
                progressReporter.setStageDescription(getString(R.string.lt_dialog_coupon_payment_deletingCoupon, ++counter, couponToDeleteCount));
            couponSet.cancelVoucherPayment(c);
            restoreAmountDue(c.getInfo().getValue());
        }
    }

    /**
     * Adds the value back to the amount due.
     */
    private void restoreAmountDue(Decimal value) {
        amountDue = amountDue.add(value);
    }

    private String getPaymentName() {
        // Returns the campaign id, which getTitle appends to the dialog title.
        return couponService.getId();
    }

    private void clearCodeField() {
        codeField.setText("");
    }

    /**
     * Checks run in this order: the code is not empty, something is still due, and the code is not
     * already in the list. After that, an open campaign asks for an amount and any other campaign
     * books the whole amount due.
     */
    private void addCouponInBackground(final ProgressDialogReporter progressReporter) {
        try {
            String code = codeField.getText().toString();
            if (code.isEmpty()) {
                AppContext.getDialogs().showError(getActivity(), getString(R.string.lt_dialog_coupon_payment_couponCodeError), getString(R.string.lt_dialog_coupon_payment_noCouponCode));
                return;
            }
            if (!amountDue.isPositive()) {
                AppContext.getDialogs().showError(getActivity(), getString(R.string.lt_dialog_coupon_payment_couponCodeError), getString(R.string.lt_dialog_coupon_payment_receipnAlreadyPayed));
                return;
            }
            final DisplayProvider[] coupons = couponSet.getVoucherPayments();
            // Rejecting duplicate codes here means the delete menu's match by code finds at most
            // one entry.
            for (DisplayProvider c : coupons)
                if (c.getInfo().getCode().equals(code)) {
                    AppContext.getDialogs().showError(getActivity(), getString(R.string.lt_dialog_coupon_payment_couponCodeError), getString(R.string.lt_dialog_coupon_payment_couponAlreadyEntered));
                    return;
                }
            // For an open campaign the value comes from a numpad, and addCoupon runs later from
            // its confirm callback. The finally block has already released the progress reporter
            // by the time the numpad is shown.
            if (couponService.isOpen()) {
                final NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
                    @Override
                    public void onValueChanged(String text) {
                    }

                    @Override
                    public void onConfirm(Decimal value, String vName, String curSymbol) {
                        // A null or zero entry is ignored without any message.
                        if (value != null && !value.isZero()) {
                            // compareTo2 returning 1 means the entered value is above amountDue.
                            // For example, 60.00 against 50.00 due is refused, while 50.00 or less
                            // is booked.
                            if (value.compareTo2(amountDue) == 1)
                                AppContext.getDialogs().showError(getActivity(), getString(R.string.lt_dialog_coupon_payment_couponCodeError), getString(R.string.lt_dialog_coupon_payment_paymentValueTooHigh));
                            else {
                                addCoupon(value);
                            }
                        }
                    }

                    @Override
                    public void onCancel2() {
                    }
                };
                // The numpad is set for two decimal places with a 0.00 pattern and follows the
                // application's dotless mode.
                NumpadDialog numpadDialog = new NumpadDialog(getString(R.string.lt_dialog_coupon_payment_paymentValue),
                        getString(R.string.lt_dialog_coupon_payment_paymentValueRequired),
                        2, TAppAndroPos.getInstance().isDotlessMode(), "0.00", true, false, false, false, listener, false);
                numpadDialog.show(getActivity().getSupportFragmentManager(), "");
                return;
            }
            progressReporter.setStageDescription(getString(R.string.lt_dialog_coupon_payment_addingCoupon));
            // A campaign that is not open covers the full remaining amount with one coupon.
            addCoupon(amountDue);
        } finally {
            // Releases the progress dialog on every path, including the early returns for
            // validation errors.
            progressReporter.release();
        }
    }

    /**
     * Cancel path for when no coupons hold any value: closes the dialog and reports failure with
     * no cause.
     */
    private void dismissWithCancel() {
        try {
            dismiss();
            callback.onFailure(null);
        } catch (Exception e) {
            AppContext.getLogger().logException(Level.WARNING, "Błąd podczas anulowania okienka bonów", e);
        }
    }


	/**
	 * Cancel path for when coupons are held: undoes them and closes. onFailure sits in finally, so
	 * the caller hears of the cancel even when the reset or delete throws.
	 */
	private void cancelTransaction() {
		try {
		    resetCoupons();
            deleteAllCoupons(null);
            dismiss();
		} catch (Exception e) {
			AppContext.getLogger().logException(Level.WARNING, "Błąd podczas anulowania okienka bonów", e);
		} finally {
            callback.onFailure(null);
		}
    }

	/**
	 * Runs on the worker thread started by onBackPressed, so the blocking askQuestion call does
	 * not hold up the UI thread.
	 */
	private void confirmCancel() {
        // With a zero total there is nothing to undo, so the dialog closes without asking.
        if (couponSet.sumPayments().isZero()) {
            AndroidUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissWithCancel();
                }
            });
            return;
        }
        AlertService.DialogResult result = AppContext.getDialogs().askQuestion(
                getActivity(),
				R.string.lt_dialog_coupon_payment_deletingCoupons,
				R.string.lt_dialog_coupon_payment_cancel_transaction, true);
		// Only YES goes ahead. Any other answer leaves the dialog open with its coupons kept.
		if(result == AlertService.DialogResult.YES) {
            AndroidUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    cancelTransaction();
                }
            });
        }
	}

	/**
	 * Dismisses first and then hands the accepted total to the caller. A failure in either step is
	 * logged and not rethrown.
	 */
	private void finishPayment(Decimal value) {
		try {
            dismiss();
            callback.onSuccess(value);
		} catch (Throwable e) {
            AppContext.getLogger().logException(Level.SEVERE, e.getMessage(), e);
        }
	}
	
	/**
	 * Runs on a worker thread after OK. A null or zero total, or an exception, re-enables OK and
	 * keeps the dialog open. Otherwise the dialog closes with the total.
	 */
	private void acceptCoupons(final ProgressDialogReporter progressReporter) {
        try {
            Decimal value = couponSet.sumPayments();
            if (value == null) {
                AppContext.getDialogs().showInfo(getActivity(), R.string.incorrect_value_type);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableOkButton();
                    }
                });
                return;
            }
            if (value.isZero()) {
                AppContext.getDialogs().showInfo(getActivity(), R.string.value_of_coupons_is_zero);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableOkAfterZeroValue();
                    }
                });
                return;
            }
            // Only PAYOUT shuts down the voucher manager and resets the cash entry before
            // finishing. PAYMENT leaves the coupons in the manager for the receipt.
            switch (mode) {
                case PAYOUT:
                    resetState();
                    break;
            }
            AndroidUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    finishPayment(value);
                }
            });
        } catch (Exception ex) {
            AppContext.getLogger().logException(Level.WARNING, "Błąd podczas akceptacji wprowadzonych bonów", ex);
            AppContext.getDialogs().showExceptionWithTitle(getActivity(), R.string.coupons_error, R.string.coupons_accept_error, ex);
            AndroidUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    enableOkButton();
                }
            });
        } finally {
            // Closes the progress dialog that onEnterPressed opened, on every path.
            progressReporter.release();
        }
	}

    /**
     * Used only after a payout: shuts down the manager and resets the cash payment entry chosen in
     * initPayout.
     */
    private void resetState() throws DisplayException {
        couponSet.shutdown();
        payment.reset();
    }

    private void enableOkButton() {
        okButton.setEnabled(true);
    }

    private void enableOkAfterZeroValue() {

        okButton.setEnabled(true);
    }
		
	/**
	 * Must run on the main thread because it touches the adapter and a view, which is why callers
	 * go through refreshList.
	 */
	private void refreshTotals() {
		adapter.notifyDataSetChanged();
		totalView.setText(couponSet.sumPayments().format("0.00"));
	}
	
	/**
	 * Called from the worker thread started by showCouponMenu and goes back into showCouponMenu,
	 * which then takes its off-main-thread branch and builds the menu.
	 */
	private void showDeleteMenu(String code) {
        showCouponMenu(code);
	}

    /**
     * Moves the add flow onto a new thread when called from the UI thread. Otherwise it runs it on
     * the current thread.
     */
    private void addCouponFromCode(final ProgressDialogReporter progressReporter) {
        if (AndroidUtils.isMainThread())
            new Thread(new Runnable() {
                public void run() {
                    addCouponInBackground(progressReporter);
                }
            }).start();
        else
            addCouponInBackground(progressReporter);
    }

    /**
     * Same threading pattern as addCouponFromCode: on the UI thread it starts a thread that comes
     * back here, and the second pass does the deletes. The reporter is released on both the
     * success path and the error path.
     */
    private void deleteCoupons(final ProgressDialogReporter progressReporter) {
        try {
            if (AndroidUtils.isMainThread()) {
                new Thread(new Runnable() {
                    public void run() {
                        deleteCouponsInBackground(progressReporter);
                    }
                }).start();
                return;
            }
            deleteAllCoupons(progressReporter);
            if (progressReporter != null)
                progressReporter.release();
            // Deletes change both the list and the total, so both are refreshed here.
            refreshList();
        } catch (Throwable t) {
            String msg = getString(R.string.lt_dialog_coupon_payment_deleteError);
            if (progressReporter != null)
                progressReporter.release();
            AppContext.getLogger().logException(Level.WARNING, msg, t);
            AppContext.getDialogs().showError(getActivity(), getString(R.string.lt_dialog_coupon_payment_couponCodeError), msg);
        }
    }

    private void deleteCouponsInBackground(final ProgressDialogReporter progressReporter) {
        deleteCoupons(progressReporter);
    }

    private void refreshList() {
        AndroidUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                refreshTotals();
            }
        });
    }

    /**
     * On the UI thread it only starts a worker, which reaches the else branch by way of
     * showDeleteMenu. There it shows a one-item selection menu titled with the coupon code.
     */
    private void showCouponMenu(final String code) {
        if (AndroidUtils.isMainThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showDeleteMenu(code);
                }
            }).start();
        } else {
            TextItem[] items = new TextItem[] {
                    new TextItem(R.string.lt_dialog_coupon_payment_delete,
                            R.string.lt_dialog_coupon_payment_deleteDescription)};
            SelectionDialogFragment sdf = new SelectionDialogFragment(
					code,
					false,
					new TextPairAdapter(getContext(), AndroidUtils.resolveThemeAttr(getContext().getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist2), items),
					new SelectionDialogFragment.SelectionListener() {
						@Override
                        public boolean onItemChosen(String arg, AdapterView<?> adapterView, View view, int position, long id) {
							// Position 0 is the single delete entry. It cancels the coupon whose
							// code matches, gives its value back to amountDue and refreshes the
							// list.
							if (position == 0)
                                for(DisplayProvider c : couponSet.getVoucherPayments())
                                    if (code.equals(c.getInfo().getCode()))
                                        try {
                                            couponSet.cancelVoucherPayment(c);
                                            restoreAmountDue(c.getInfo().getValue());
                                            refreshList();
                                        } catch (DisplayException e) {
                                            // A DisplayException from the cancel is rethrown
                                            // unchecked, because onItemChosen cannot declare it.
                                            throw new RuntimeException(e);
                                        }
							return true;
						}
						@Override
                        public void onCancelled(String arg) {						
						}
					},
					true,
					null);
			sdf.show(getActivity().getSupportFragmentManager(), "TAG_MENUITEM_SELECTION");
		}
	}


	@Override
	public boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
        // Consumes only the key-down of Back and routes it to the confirm-cancel flow, so the
        // dialog is not closed without that check. Back key-up and all other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (getActivity() != null) {
                    TAppAndroPos app = TAppAndroPos.getInstance();
                    // From API 19 the system bars are hidden again before the cancel flow starts.
                    if (app.isSdkAtLeast(Build.VERSION_CODES.KITKAT))
                        hideSystemUiIfAllowed(getActivity().getWindow());
                }
                onBackPressed();
                return true;
            }
        }
        return false;
	}

	@Override
	public boolean accept(final String code) {
        AppContext.getLogger().log(Level.INFO, "Płatność bonami: odczytano kod: " + code);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				codeField.setText(code);
			}
		});
		return true;
	}

    /**
     * Prepares a payout. Coupons are booked under the campaign's name and not linked to a receipt,
     * and the payment entry is the cash entry found among the default payments.
     */
    public void initPayout(Activity activity, ReceiptEditor session, Decimal amount, Campaign campaign, ResultCallback resultCallback) throws Exception {
        this.mode = PaymentMode.PAYOUT;
        this.hostActivity = activity;
        this.session = session;
        // The voucher manager comes from the receipt editor port, so the dialog shares the coupons
        // that session already holds.
        this.couponSet = session.getRcEditorPort().getVoucherPaymentManager();
        this.payment = session.getRcEditorPort().findDefault().findByFormType(PosDatabase.PaymentType.pt00_Cash);
        callback = resultCallback;
        amountDue = amount;
        couponService = campaign;
    }

    /**
     * Sets up a payment against the given entry. The coupon service is looked up by the service
     * the entry's payment form names (its CardPaymentService, as the payment form dialog saves it).
     */
    public void initPayment(Activity activity, ReceiptEditor session, Decimal amount, PaymentEntry paymentEntry, ResultCallback resultCallback) throws DisplayException {
        // Mode PAYMENT makes addCoupon pass the receipt's UUID and the form's service name to the
        // manager.
        this.mode = PaymentMode.PAYMENT;
        this.hostActivity = activity;
        this.session = session;
        couponSet = session.getRcEditorPort().getVoucherPaymentManager();
        this.payment = paymentEntry;
        callback = resultCallback;
        amountDue = amount;
        couponService = couponSet.getVoucherService(paymentEntry.getForm().getCardPaymentService());
    }

    @Override
    public void onStart() {
        // Removes every other listener before adding this dialog, so scanned codes go only to this
        // dialog while it is started.
        BarcodeReader cardReader = TAppAndroPos.getInstance().getCardService();
        cardReader.removeAllListeners();
        cardReader.addListener(this);
        super.onStart();
    }

	@Override
    protected int getLayoutId() {
		// Returns a theme attribute id, not a layout id; getLayoutId's caller receives this value.
		return R.attr.alt_dialog_coupon_payment;
	}

	@Override
	protected String getTitle() {
		// The title is the coupon payment label followed by the campaign id from getPaymentName.
		return String.format("%s %s", getString(R.string.lt_dialog_coupon_payment), getPaymentName());
	}

	@Override
	protected void onOk() {
		onEnterPressed();
	}

	@Override
	protected void onBackPressed() {
        // confirmCancel may block on a question dialog, so it runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                confirmCancel();
            }
        }).start();
	}

	@Override
	protected void onEnterPressed() {
		// Disabling OK stops a second accept from starting while one is running. acceptCoupons
		// enables it again on its failure paths, and a successful accept dismisses the dialog.
		okButton.setEnabled(false);
        DelayedProgressDialog progress = new DelayedProgressDialog(getActivity());
        progress.setTitle(R.string.app_progress_defaultMessage);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.showDelayed(getActivity());
        final ProgressDialogReporter progressReporter = new ProgressDialogReporter(progress, getActivity());

        new Thread(new Runnable() {
            @Override
            public void run() {
                acceptCoupons(progressReporter);
            }
        }).start();
    }
}
