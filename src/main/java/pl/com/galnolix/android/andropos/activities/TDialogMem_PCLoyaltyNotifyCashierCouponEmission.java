/*
 * Shows the cashier a dialog about coupons and vouchers. setCoupons stores one coupon and two
 * arrays, one of coupon lines and one of voucher lines. The view-building method then does three
 * things: it picks the top message from the array counts, fills or hides the single-coupon value
 * and code rows, and lists each non-empty array through its own CouponLineAdapter. setCoupons must
 * run before the view is built, because the arrays are read by length there. The cancel and exit
 * buttons both end in requestCancel, and the title text comes from registerKeyboardListener.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import pl.com.galnolix.coupons.Coupon;

public class TDialogMem_PCLoyaltyNotifyCashierCouponEmission extends
		TDialogMem_Base {
	/**
	 * The single coupon whose value and code fill tv2 and tv3. When it is null, the ll_1 block is
	 * hidden and the message comes from the count-based branches.
	 */
	private Coupon coupon;

	/**
	 * Entries listed in dlg_coupon_online_items. An empty array hides that list and ll_2.
	 */
	private Coupon[] couponLines;

	/**
	 * Entries listed in dlg_voucher_online_items. An empty array hides that list and ll_3.
	 */
	private Coupon[] voucherLines;

	private BarcodeFormatStore helper = null;

	/**
	 * Adapter over a fixed Coupon array. Each row shows the coupon-value label followed by the
	 * entry's value, formatted with the pattern 0.00.
	 */
	private static class CouponLineAdapter extends BaseAdapter {

		private int layoutResId;
		private Context context;
		private Coupon[] items = new Coupon[0];

		public CouponLineAdapter(final Context context, final int layoutResId,
				final Coupon[] couponLines) {

			this.layoutResId = layoutResId;
			this.context = context;
			this.items = couponLines;

		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id, so rows are told apart only by position.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused as is, and only a null convertView inflates a new one. The
			// text is reset on every call, so a reused row never keeps an old value.
			if (convertView == null)
				convertView = (View) LayoutInflater.from(context).inflate(
						layoutResId, null);
			TextView tv = (TextView) convertView
					.findViewById(R.id.row_coupon_line_code);
			tv.setText(context
					.getString(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Wartosc_kuponu)
					+ items[position].getValue().format("0.00"));
			return convertView;
		}
	}

	public TDialogMem_PCLoyaltyNotifyCashierCouponEmission() {
		super();
	}

	/**
	 * Chooses the tv1 message from the input. The first branch covers a single coupon with both
	 * arrays empty, and picks its wording from the coupon's value type. The later branches go by
	 * the two array lengths. Example: two coupon lines and no vouchers fail the both-non-empty
	 * test and reach the third branch. Since the count is not 1, they get the plural coupon
	 * message.
	 */
	private String showBlurredBackground() {
		String msg = "";

		if (!(coupon == null) && couponLines.length == 0 && voucherLines.length == 0) {
			// The procent type selects the first message, and every other value type gets the
			// second one.
			if (coupon.getType() == Coupon.ValueType.procent) {
				msg = a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Po_Zakonczeniu_paragonu_nastapi_wydruk_kuponu_procentowego);
			} else {
				msg = a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Po_zakonczeniu_paragonu_nastapi_wydruk_kuponu_kwotowego);
			}
			return msg;
		} else
			if (couponLines.length > 0 && voucherLines.length > 0) {
			// Singular wording is used only when each array holds exactly one entry. For example,
			// one coupon and two vouchers get the plural message.
			if (couponLines.length == 1 && voucherLines.length == 1)
				return a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_po_zakonczeniu_paragonu_nastapi_wydruk_kuponu_i_bonu_po_poprawnych_weryfikacjach_parametrow_regul);
			else
				return a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Po_Zakonczeniu_paragonu_nastapi_wydruk_kuponow_i_bonow_po_poprawnych_weryfikacjach_parametrów_regul);
		} else if (couponLines.length >= 0 && voucherLines.length == 0) {
			if(couponLines.length == 1)
				return a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Po_zakonczeniu_paragonu_nastapi_wydruk_kuponu_po_poprawnej_weryfikacji_parametrow_reguly);	
			else
				return a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Po_zakonczeniu_paragonu_nastapi_wydruk_kuponow_po_poprawnych_weryfikacjach_parametrow_regul);
		} else if (couponLines.length == 0 && voucherLines.length > 0) {
			if(voucherLines.length == 1)
				return a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Po_zakonczeniu_paragonu_nastapi_wydruk_bonu_po_poprawnej_weryfikacji_parametrow_reguly);	
			else
				return a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Po_zakonczeniu_paragonu_nastapi_wydruk_bonow_po_poprawnych_weryfikacjach_parametrow_regul);
		}

		return new String("");
	}

	@Override
	public Dialog a(Bundle savedInstanceState) {
		return super.a(savedInstanceState);
	}

	@Override
	public View a(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout id is resolved from the theme attribute returned by isPaymentTerminal. With
		// resolveRefs true, resourceId is the layout the attribute points to, so the inflated
		// layout can differ per theme.
		int themeId = 0;
		TypedValue typedValue = new TypedValue();
		Theme theme = this.s().getTheme();
		theme.resolveAttribute(this.isPaymentTerminal(), typedValue, true);
		themeId = typedValue.resourceId;
		View view = inflater.inflate(themeId, container, false);

		TextView tv = (TextView) view.findViewById(R.id.tv1);
		tv.setText(showBlurredBackground());

		// With a coupon, tv2 and tv3 show its value (pattern 0.00) and its code after their
		// labels. Without one, the whole ll_1 block leaves the layout.
		if (coupon != null) {
			tv = (TextView) view.findViewById(R.id.tv2);
			tv.setText(a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Wartosc_kuponu)
					+ coupon.getValue().format("0.00"));

			tv = (TextView) view.findViewById(R.id.tv3);
			tv.setText(a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Kod_kuponu)
					+ coupon.getCode());
		} else {
			View ll = view
					.findViewById(R.id.ll_1);
			ll.setVisibility(View.GONE);
		}

		ListView couponView = (ListView) view
				.findViewById(R.id.dlg_coupon_online_items);
		if (couponLines.length > 0) {
			CouponLineAdapter adapter = new CouponLineAdapter(s(),
					R.layout.rowlayout_dialog_cashier_info_coupon_line,
					couponLines);
			couponView.setAdapter(adapter);

			/* visible 6 elements */
			if (adapter.getCount() > 6) {
				// With more than six rows, the list height is capped at six rows. The first row is
				// built off-screen and measured with unspecified specs, so it reports its natural
				// height. A 40 px row caps the list at 240 px. The new params replace the old
				// ones, which is why the BELOW rule is added again here.
				View listItem = adapter.getView(0, null, couponView);
				listItem.measure(0, 0);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 6 * listItem
								.getMeasuredHeight());
				params.addRule(RelativeLayout.BELOW, R.id.tv_1);
				couponView.setLayoutParams(params);
			}
		} else {
			// With no coupon lines, both the list and its ll_2 container are hidden.
			couponView.setVisibility(View.GONE);
			View ly = view
					.findViewById(R.id.ll_2);
			ly.setVisibility(View.GONE);
		}
		
		ListView voucherView = (ListView) view
				.findViewById(R.id.dlg_voucher_online_items);
		if (voucherLines.length > 0) {
			CouponLineAdapter adapter = new CouponLineAdapter(s(),
					R.layout.rowlayout_dialog_cashier_info_coupon_line,
					voucherLines);
			voucherView.setAdapter(adapter);

			/* visible 6 elements */
			if (adapter.getCount() > 6) {
				// Same six-row cap as the coupon list, but this list is anchored below tv_2.
				View listItem = adapter.getView(0, null, voucherView);
				listItem.measure(0, 0);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 6 * listItem
								.getMeasuredHeight());
				params.addRule(RelativeLayout.BELOW, R.id.tv_2);
				voucherView.setLayoutParams(params);
			}
		} else {
			voucherView.setVisibility(View.GONE);
			View ly = view
					.findViewById(R.id.ll_3);
			ly.setVisibility(View.GONE);
		}

		// Each button is optional in the layout, so it is wired only if it is found.
		Button cancelButton = (Button) view.findViewById(R.id.btnCancel);
		if (cancelButton != null) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					requestCancel();
				}
			});
		}
	
		/* Button exit */
		Button btnExit = (Button) view.findViewById(R.id.lt_dlgrp_btnExit);
		if (btnExit != null) {
			btnExit.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					requestCancel();
				}
			});
		}
	
		// When isNexGoTerminal is true, the title is passed to ag.setTitle instead of the
		// lt_dlgrp_title view.
		if (!this.isNexGoTerminal()) {
			TextView txtTitle = (TextView) view
					.findViewById(R.id.lt_dlgrp_title);
			if (txtTitle != null) {
				txtTitle.setText(this.registerKeyboardListener());
			}
		} else {
			this.ag.setTitle(this.registerKeyboardListener());
		}
		return view;
	}

	/**
	 * Keeps the given references as they are. It must be called before the view is built, because
	 * the view-building code reads both array lengths.
	 */
	public void setCoupons(Coupon c, Coupon[] cList, Coupon[] vList) {

		coupon = c;
		couponLines = cList;
		voucherLines = vList;
	}

	@Override
	protected int isPaymentTerminal() {
		// Theme attribute that the view-building method resolves to pick its layout.
		return R.attr.alt_dialog_mem_pclnotifycashier_couponemission;
	}

	@Override
	protected String registerKeyboardListener() {
		// Title text shown in the dialog header.
		return a(R.string.dialog_PCLoyaltyNotifyCashierCouponEmission_Kupony_do_emisji);
	}

	@Override
	protected void applyWindowFlags() {
	}

	@Override
	protected void requestCancel() {
		super.requestCancel();
	}
}
