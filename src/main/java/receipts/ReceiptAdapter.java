/*
 * Array adapter that renders frozen receipt headers as grid cells. The public constructor picks a
 * layout from the device and terminal model, and that layout then fixes a normal and a selected
 * background. getView fills each cell through a ViewHolder cached on recycled views. Selection
 * state set from outside (an id, a label override and a table-number override) affects only the
 * receipt whose id equals selectedId.
 */
package receipts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.dialogs2.ReceiptDialogs;
import app.receipt.Receipt;
import app.receipt.ReceiptHeader;
import app.ui.AppContext;

import datetime.CalendarDate;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Adapter pokazujący listę zamrożonych paragonów.
 *
 */
class ReceiptAdapter extends ArrayAdapter<ReceiptHeader> {

	/**
	 * Delegates to the private constructor with the layout chosen by defaultLayout, so the
	 * background pair always matches that layout.
	 */
	ReceiptAdapter(Context context) {
		this(context, defaultLayout());
	}
	/**
	 * Holds the findViewById results for one cell, stored as the view's tag so recycled views skip
	 * the lookups.
	 */
	private static class ViewHolder {

		TextView tableNo;
		View tableLayout;
		TextView orderNo;
		View orderLayout;
		TextView count;
		TextView total;
		TextView operatorName;
		TextView description;
		TextView timeText;
		ImageView customerIcon;
		ImageView kitchenIcon;
		ConstraintLayout layout;
	}

	private final int normalBackground;
	private final int selectedBackground;
	private final int layoutRes;
	/**
	 * Starts at 0, so a receipt with id 0 counts as selected until setSelectedId is called.
	 */
	private volatile int selectedId;
	/**
	 * A value of -1 means no override, and the receipt's own table number is shown.
	 */
	private int selectedQuantity = -1;
	/**
	 * A null value means no override, and the receipt's own description is shown.
	 */
	private String selectedLabel = null;


	/**
	 * Each known layout has its own normal and selected backgrounds. Any other layout, such as
	 * lt_frozen_receipt_single_nt, falls back to the nt_btn_std_color2 and nt_btn_std_color3 pair.
	 */
	private ReceiptAdapter(Context context, int layout) {
		super(context, layout);
		layoutRes = layout;
		int selected;
		if (layout == R.layout.lt_frozen_receipt_single_k17) {
			normalBackground = R.drawable.k30_shp_btn_darkgrey;
			selected = R.drawable.k30_shp_btn_orange;
		} else if (layout == R.layout.lt_frozen_receipt_single) {
			normalBackground = R.drawable.frozen_receipt_description_bg;
			selected = R.drawable.frozen_receipt_description_bg_selected;
		} else if (layout == R.layout.lt_frozen_receipt_single_sunmi) {
			normalBackground = R.drawable.su1_shp_bkg_roundedrect_lightgrey2;
			selected = R.drawable.su1_shp_bkg_roundedrect_red;
		} else if (layout == R.layout.su2_lt_frozen_receipt_single) {
			normalBackground = R.drawable.su2_shp_lcd_bkg_longicon_border;
			selected = R.drawable.su2_shp_lcd_bkg_longicon_border_red;
		} else {
			normalBackground = R.drawable.nt_btn_std_color2;
			selected = R.drawable.nt_btn_std_color3;
		}
		this.selectedBackground = selected;
	}

	private String labelFor(ReceiptHeader receipt) {
		// The override applies only when both the id matches and a label has been set.
		if (receipt.getReceiptId() == selectedId && selectedLabel != null) {
			return selectedLabel;
		} else {
			return receipt.getDescription();
		}
	}

	/**
	 * A K17 device always gets the K17 layout, whatever the terminal model. Default and Sunmi
	 * share the Sunmi layout, and Dark and DarkBlack share the plain one.
	 */
	private static int defaultLayout() {
		int layout;
		TAppAndroPos.TerminalModel uiLayout = TAppAndroPos.getInstance().getUiLayout();
		if (AppContext.getInstance().getDeviceInfo().isK17()) {
			layout = R.layout.lt_frozen_receipt_single_k17;
		} else {
			switch (uiLayout) {
			case Default:
				layout = R.layout.lt_frozen_receipt_single_sunmi;
				break;
			case Dark:
			case DarkBlack:
				layout = R.layout.lt_frozen_receipt_single;
				break;
			case Sunmi:
				layout = R.layout.lt_frozen_receipt_single_sunmi;
				break;
			case SunmiPortrait:
				layout = R.layout.su2_lt_frozen_receipt_single;
				break;
			default:
				layout = R.layout.lt_frozen_receipt_single_nt;
				break;
			}
		}
		return layout;
	}

	private int quantityFor(ReceiptHeader receipt) {
		// The override replaces the table number, not a quantity. For example, with selectedId 7
		// and selectedQuantity 4, receipt 7 at table 2 shows 4, while receipt 8 shows its own
		// table.
		if (receipt.getReceiptId() == selectedId && selectedQuantity != -1) {
			return selectedQuantity;
		} else {
			return receipt.getGastroTableNo();
		}
	}

	void setSelectedLabel(String label) {
		selectedLabel = label;
	}

	void setSelectedQuantity(int qty) {
		selectedQuantity = qty;
	}

	void setSelectedId(int i) {
		selectedId = i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReceiptHeader rec = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			// A view is inflated only when there is none to recycle, and its holder is then
			// attached as a tag.
			convertView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
			holder = new ViewHolder();
			holder.tableNo = convertView.findViewById(R.id.lt_frozen_receipt_tableNo);
			holder.tableLayout = convertView.findViewById(R.id.lt_frozen_receipt_tableLayout);
			holder.orderNo = convertView.findViewById(R.id.lt_frozen_receipt_orderNo);
			holder.orderLayout = convertView.findViewById(R.id.lt_frozen_receipt_orderLayout);
			holder.count = convertView.findViewById(R.id.lt_frozen_receipt_count);
			holder.total = convertView.findViewById(R.id.lt_frozen_receipt_total);
			holder.operatorName = convertView.findViewById(R.id.lt_frozen_receipt_operator_name);
			holder.description = convertView.findViewById(R.id.lt_frozen_receipt_description);
			holder.timeText = convertView.findViewById(R.id.lt_frozen_receipt_timetext);
			holder.customerIcon = convertView.findViewById(R.id.lt_frozen_receipt_customer);
			holder.kitchenIcon = convertView.findViewById(R.id.lt_frozen_receipt_kitchen_status);
			holder.layout = convertView.findViewById(R.id.lt_frozen_receipt_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Show the order number
		int orderNo = rec.getGastroOrderNo();
		View v = holder.orderLayout;
		// Order numbers below 1 hide the order block. INVISIBLE keeps its space so that cells stay
		// aligned, and the text is still set underneath.
		if (orderNo < 1) {
			v.setVisibility(View.INVISIBLE);
		} else {
			v.setVisibility(View.VISIBLE);
		}
		holder.orderNo.setText(String.valueOf(orderNo));

		// Show the table number
		int tableNo = quantityFor(rec);
		v = holder.tableLayout;
		// Applies the same below-1 rule to the table number, which may be the selection override.
		if (tableNo < 1) {
			v.setVisibility(View.INVISIBLE);
		} else {
			v.setVisibility(View.VISIBLE);
		}
		holder.tableNo.setText(String.valueOf(tableNo));

		// Show Ilość sprzedaży
		holder.count.setText(String.valueOf(rec.getPosCount()));

		// Show sale amount
		holder.total.setText(rec.getTotalBrutto().format("0.00"));

		// Name of employee
		holder.operatorName.setText(rec.getOperatorName());

		// Show description
		String description = labelFor(rec);
		// An empty description removes the row entirely with GONE instead of leaving a blank gap.
		if (description.isEmpty()) {
			holder.description.setVisibility(View.GONE);
		} else {
			holder.description.setVisibility(View.VISIBLE);
			holder.description.setText(description);
		}

		CalendarDate date = rec.getGastroOrderTime();
		// A missing order time hides the time text but keeps its space.
		if (date == null) {
			holder.timeText.setVisibility(View.INVISIBLE);
		} else {
			holder.timeText.setVisibility(View.VISIBLE);
			holder.timeText.setText(ReceiptDialogs.formatDate(getContext(), date, false));
		}

		Receipt.KitchenStatus kitchenStatus = rec.getGastroKosStatus();
		// Visibility is reset on every bind because a recycled view may have been hidden by the
		// default branch below.
		holder.kitchenIcon.setVisibility(View.VISIBLE);
		switch (kitchenStatus) {
		case ksDone:
			holder.kitchenIcon.setImageResource(R.drawable.icon_potboiling_120);
			break;
		case ksWaiting:
			holder.kitchenIcon.setImageResource(R.drawable.icon_pot_120);
			break;
		case ksPartialDone:
			holder.kitchenIcon.setImageResource(R.drawable.icon_melvilix_120);
			break;
		// Any other kitchen status, including none of the three icon states, hides the icon.
		default:
			holder.kitchenIcon.setVisibility(View.GONE);
		}

		// The customer icon is shown if either the NIP or the name is non-null.
		if (rec.getCustomerNip() == null && rec.getCustomerName() == null) {
			holder.customerIcon.setVisibility(View.GONE);
		} else {
			holder.customerIcon.setVisibility(View.VISIBLE);
		}

		// The background is set on every bind, since a recycled cell may carry the other
		// background from a previous row.
		if (rec.getReceiptId() == selectedId) {
			holder.layout.setBackgroundResource(selectedBackground);
		} else {
			holder.layout.setBackgroundResource(normalBackground);
		}
		return convertView;
	}
}
