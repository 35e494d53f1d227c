/*
 * Lets the cashier enter loyalty coupon codes for the current receipt, list the accepted ones with
 * their total, cancel them all, or confirm and close. init must be called first to supply the
 * receipt, the voucher payment manager taken from it, the payment entry and the result callback,
 * because onCreateDialog already calls refreshView against that manager. Button and Enter handlers
 * feed addCoupon, which checks the code locally and then hands it to processCouponPayment on a
 * worker thread. The worker records the payment in the shared manager and posts refreshView back
 * to the UI thread. The list adapter reads that same manager on every call.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.dialogs3.KbdDialogFragment;
import app.loyalty.model.Voucher;
import app.receipt3.ReceiptEditor;
import app.receipt3.SaleAdapter;
import app.receipt3.VoucherPaymentManager;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DisplayException;
import document.display.DisplayProvider;
import loyalty2.PcLoyaltyHandler;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pelnoza.CouponResponse;
import receiptpayment.PaymentEntry;
import ui.progress.ProgressDialogReporter;

import java.util.logging.Level;

/**
 * Payment with coupons
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CouponPaymentDialog2 extends KbdDialogFragment {

  private Activity hostActivity;
  private ReceiptEditor sale;
  private VoucherPaymentManager coupons = null;
  private PaymentEntry saleTotals;
  private boolean pcLoyaltyOnline;
  private TDialogReceiptPayment.CouponCallback resultCallback;
  private Decimal couponInfo;
  private Window dialogWindow;
  private LinearLayout totalsLayout = null;
  private TextView totalText;
  private ListView couponList;
  private EditText couponInput;
  private EditText nipWithoutCheck;
  private CouponAdapter couponAdapter;

  // check the entered coupon online and add it as a payment
  private void processCouponPayment(){
    // The progress dialog stays up for the whole network round trip and is closed through the
    // reporter in the finally block.
    final DelayedProgressDialog dialog = new DelayedProgressDialog(getContext());
    dialog.setTitle("Sprawdzanie bonu PC-Loyalty...");
    dialog.setIndeterminate(false);
    dialog.setCancelable(false);
    dialog.setProgressStyle(1);
    dialog.setMax(10);
    dialog.setProgress(5);
    dialog.showOn((Activity) getContext());
    final ProgressDialogReporter reporter =
      new ProgressDialogReporter(dialog, (Activity) getContext() );
    // Runs on a separate thread so the loyalty client calls do not block the UI thread; all view
    // updates inside are posted back with runOnUiThread.
    new Thread(new Runnable() {

      @Override
      public void run() {
        try{
           PcLoyaltyHandler handler = TAppAndroPos.getInstance().getLoyaltySessions().getConfig();
           String saleCurrency    = "";
           try{
             saleCurrency    = sale.getCurrency();
           }catch(Exception e){
             e.printStackTrace();
           };
          // The voucher is applied with the rebate types of the sale's loyalty session and the
          // sale note. The resulting loyalty receipt gives the amount that is then booked as a
          // payment, so the three calls must run in this order.
          Voucher voucher = handler.getClient().applyVoucher(
            couponInput.getText().toString(), handler.getRebateTypes(sale.getLoyaltySession()), sale.getNote())
            .getVoucher();
          CouponResponse couponResult =
            handler.createLoyaltyReceipt(
              new SaleAdapter(sale),
              sale.getLoyaltySession(),
              voucher );
          coupons.addVoucherPayment(
            saleTotals.getForm().getCardPaymentService(), voucher.getCode(),
            couponResult.getAmount(),  sale.getUuid(), saleTotals);
          ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              refreshView();
              couponInput.setText("");
              couponInput.requestFocus();
            }
          });
        }catch(final DisplayException e){
          AppContext.getDialogs().showInfoDialog((Activity)getContext(), "Błąd", e.getMessage());
        }catch(final Exception e){
          e.printStackTrace();
          AppContext.getLogger().log( Level.WARNING, "Błąd przy realizacji płatności bonem", e);
          ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              refreshView();
              AppContext.getDialogs().showInfoDialog((Activity)getContext(),
                "Błąd przy realizacji płatności bonem",
                "Błąd przy realizacji płatności bonem: " + e.getMessage());
            }
          });
        }finally{
          // Runs on success and on every exception path, so the progress dialog never outlives the
          // request.
          reporter.release();
        }
      }
    }
    ).start();
  }

  // add a coupon to the list
  private void addCoupon(){
    // An empty field is ignored silently.
    if (couponInput.getText().toString().length()==0
    )
      return;
    // Only 13- or 16-character codes pass; for example a 12-digit code is rejected here before any
    // digit check.
    if (  couponInput.getText().length() != 13
       && couponInput.getText().length() != 16
    ) {
      AppContext.getDialogs().showInfoDialog(getActivity(),
        "Niewłaściwa długość bonu",
        "Niewłaściwa długość bonu. Bon PC-Loyalty jest 13,16 znakowy.");
      return;
    }
    try {
      // check if the code contains only decimals
      if (!Amounts.parse(couponInput.getText().toString()).
        isInteger())
        throw new NumberFormatException("");
    } catch (NumberFormatException ex) {
      AppContext.getDialogs().showInfoDialog(getActivity(), "Niewłaściwy kod bonu",
        "Kod bonu. Kod bonu może zawierać tylko cyfry.");
      return;
    }
    // check if the voucher already exists in the list
    for (DisplayProvider dp : coupons.getVoucherPayments()) {
      if (couponInput.getText().toString().equals(dp.getInfo().getCode())){
        AppContext.getDialogs().showInfoDialog(getActivity(), "Bon został już wprowadzony",
          "Bon o numerze "+couponInput.getText() +" został już wprowadzony.");
        return;
      }
      // A 13-character entry also counts as a duplicate when its first 12 characters equal a
      // listed code. For example, "1234567890123" is refused if "123456789012" is already listed.
      if (couponInput.getText().toString().length()==13 &&
           couponInput.getText().toString().substring(0,12).equals(dp.getInfo().getCode())
      ) {
        AppContext.getDialogs().showInfoDialog(getActivity(), "Bon został już wprowadzony",
          "Bon o numerze "+couponInput.getText() +" został już wprowadzony.");
        return;
      }
    }
    if( pcLoyaltyOnline ) {
      processCouponPayment();
    }
  }

  /**
   * Cancels every booked voucher payment and, when online, resynchronises the loyalty session with
   * the sale. If any step throws, the error is shown and logged, and the view is not refreshed.
   */
  private void cancelCoupons(){
    try {
      for (DisplayProvider dp : coupons.getVoucherPayments())
        coupons.cancelVoucherPayment(dp);
      if( pcLoyaltyOnline )
        TAppAndroPos.getInstance().getLoyaltySessions().getConfig().updateSession(
          new SaleAdapter(sale), sale.getLoyaltySession() );
      refreshView();
    } catch (Exception e) {
      e.printStackTrace();
      AppContext.getDialogs().showInfoDialog(getActivity(), "Błąd podczas anulowania płatności bonami",
        "Błąd podczas anulowania płatności bonami");
      AppContext.getLogger().log(
        Level.WARNING,
        "Błąd podczas anulowania płatności bonami: " +
          e.getMessage(), e);
    }
  }

  /**
   * The dialog is dismissed before the callback runs. A failure in either is only logged, so the
   * user gets no message.
   */
  private void confirmCoupons(){
    try {
      dismiss();
      resultCallback.onCouponChanged();
    } catch (Exception e) {
      AppContext.getLogger().log( Level.WARNING,
        "Błąd przy przypiswaniu kuponów odo systemu lojalnościowego", e);
    }

  }

  /**
   * refresh the list and the total amount of the coupons
   */
  public void refreshView() {
    couponAdapter.notifyDataSetChanged();
    // Hides the totals row when there are no coupons; the list's empty view covers that case.
    totalsLayout.setVisibility( couponAdapter.getCount() == 0 ? View.GONE : View.VISIBLE );
    // Total of booked voucher payments with two decimals, for example 10 and 5.5 give "15.50".
    totalText.setText(coupons.sumPayments().format("0.00"));
  }

	/**
	 * initialize the coupon dialog
   * @param activity activity
   * @param receiptEditor sale receipt
   * @param couponCallback result callback
	 */
	public void init(
    final Activity activity,
		final ReceiptEditor receiptEditor,
    final boolean pcl,
    final Decimal couponValue,
    final PaymentEntry paymentEntry,
    final TDialogReceiptPayment.CouponCallback couponCallback) {
    // Stores references only; the voucher payment manager comes from the receipt editor's port, so
    // changes made here are seen by the sale.
    hostActivity = activity;
		sale = receiptEditor;
		coupons = receiptEditor.getRcEditorPort().getVoucherPaymentManager();
    saleTotals = paymentEntry;
    pcLoyaltyOnline = pcl;
    resultCallback = couponCallback;
    couponInfo = couponValue;
	}

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog d = super.onCreateDialog(savedInstanceState);
    d.setContentView(R.layout.lt_dialog_coupon_payment_pcl);
		d.setTitle("Bony PC-Loyalty");

    // The same field is stored in both references.
    nipWithoutCheck = couponInput = (EditText) d.findViewById(R.id.etEnterCoupon);

    ((Button) d.findViewById(R.id.btnAddCoupon)).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          addCoupon();
        }
      }
    );
      // delete coupons
    ((Button) d.findViewById(R.id.btnDeleteCoupons)).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          cancelCoupons();
        }
      }
    );
    // confirm close
    ((Button) d.findViewById(R.id.dlg_mem_btnOk)).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          confirmCoupons();
        }
      }
    );
    // Cancel close
    ((Button) d.findViewById(R.id.dlg_mem_btnCancel)).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Cancel closes and signals a reset to the caller; it does not cancel booked payments
          // itself.
          dismiss();
          resultCallback.onCouponReset();
        }
      }
    );
    // Prepare the voucher list
    totalsLayout =
      (LinearLayout)d.findViewById(R.id.dlg_coupon_items_total);
    totalText = (TextView)d.findViewById(R.id.tvTotal);
    couponList =
      (ListView) d.findViewById(R.id.dlg_coupon_items);
    // The list shows the android.R.id.empty view whenever the adapter count is zero.
    couponList.setEmptyView(
      d.findViewById(android.R.id.empty));
    couponAdapter = new CouponAdapter(getContext(),
      R.layout.rowlayout_dialog_couponpayment_line);
    couponList.setAdapter(couponAdapter);
    // Requires init to have run, because refreshView reads the voucher manager.
    refreshView();
    // initialize the dialog
    d.setCanceledOnTouchOutside(isCancelable());
    d.show();
		return d;
	}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    return;
  }

  @Override
  protected void onBackPressed() {
    dismiss();
  }

  @Override
  protected void onEnterPressed() {
    // Enter with text adds the coupon; Enter on an empty field confirms and closes.
    if (couponInput.getText().length() > 0)
      addCoupon();
    else
      confirmCoupons();
  }

  @Override
	public void onStart() {
		// Full-screen window settings apply only on next-family devices running KitKat or later,
		// and are set before super.onStart.
		if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() && TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
			dialogWindow = requireDialog().getWindow();
			dialogWindow.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// immersive sticky mode with hidden navigation and status bars
			dialogWindow.getDecorView().setSystemUiVisibility(
				5894);
		}
		super.onStart();
	}

  /**
   * Adapter for the coupon list.
   */
  private class CouponAdapter extends BaseAdapter {

    private int layoutResId;
    private Context context;

    public CouponAdapter(Context context, int layoutResId) {
      this.layoutResId = layoutResId;
      this.context = context;
    }

    @Override
    public int getCount() {
      return coupons.getVoucherPayments().length;
    }

    @Override
    public Object getItem(int position) {
      return coupons.getVoucherPayments()[position];
    }

    @Override
    public long getItemId(int position) {
      return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      // Reuses the recycled row when available and inflates only on first use.
      if (view == null)
        view = LayoutInflater.from(context).inflate(layoutResId, null);
      // coupon code
      TextView tv = (TextView) view.findViewById(R.id.row_coupon_line_code);
      tv.setText(coupons.getVoucherPayments()[position].getInfo().getCode());
      // coupon value
      tv = (TextView) view.findViewById(R.id.row_coupon_line_value);
      tv.setText(
        coupons.getVoucherPayments()[position].getInfo().getValue()
        .format("0.00"));
      return view;
    }
  };

}
