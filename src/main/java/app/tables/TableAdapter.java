/*
 * Binds a list of TableItem entries to table tiles. Each tile shows the table number and, when the
 * table has receipts, their count and optionally their total with a currency suffix. Its
 * background shows whether the table is selected, occupied or empty. The layout is picked from the
 * device profile and terminal UI model, and the constructor ties three backgrounds to that layout.
 * The payment methods lock or unlock items in place and do not call notifyDataSetChanged
 * themselves.
 */
package app.tables;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import decimal.Decimal;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

public class TableAdapter extends ArrayAdapter<TableItem> {

	private final int normalBackground;		// brak rachunkow przy stoliku
	private final int defaultBackground;	// normalny, niezaznaczony item
	private final int selectedBackground;	// item zaznaczony
	private final String currencyText;
	private final boolean showCurrency;
	private final int layoutRes;

	/**
	 * Keeps the four views found in a tile, so recycled tiles skip findViewById.
	 */
	private static class ViewHolder {
		private final TextView tableNo;
		private final RelativeLayout layout;
		private final TextView receiptAmount;
		private final TextView receiptValue;

		ViewHolder(TextView tableNo, TextView receiptAmount, TextView receiptValue, RelativeLayout layout) {
			super();
			this.tableNo = tableNo;
			this.receiptAmount = receiptAmount;
			this.receiptValue = receiptValue;
			this.layout = layout;
		}
	}
	
	/**
	 * Konstruktor klasy TableAdapter.
	 * @param layoutRes resource identyfikujacy layout dla kolejnych pozycji
	 * @param items pozycje ktore beda prezentowane na liscie
	 */
	private TableAdapter(Context context, int layoutRes, List<TableItem> items, boolean calculate) {
		super(context, layoutRes, items);
		
		this.layoutRes = layoutRes;
		this.showCurrency = calculate;
		currencyText = context.getString(R.string.app_currency);

		// Each known layout gets its own set of three drawables; any other layout falls through to
		// the last branch.
		if (layoutRes == R.layout.lt_table_single_k17) {
			normalBackground = R.drawable.k30_shp_btn_darkgrey;
			selectedBackground = R.drawable.k30_shp_btn_orange;
			defaultBackground = R.drawable.k30_shp_btn_lightgrey;
		} else
		// wybor styli dla wybranych layoutow
		if (layoutRes ==R.layout.lt_table_single) {
			normalBackground = R.drawable.btn_std_color2_100;
			selectedBackground = R.drawable.btn_std_color4_100;
			defaultBackground = R.drawable.btn_std_color1_100;
		}else
			if (layoutRes == R.layout.lt_table_single_sunmi) {
				normalBackground = R.drawable.su1_shp_bkg_roundedrect_lightgrey4;
				selectedBackground = R.drawable.su1_shp_bkg_roundedrect_red;
				defaultBackground = R.drawable.su1_shp_bkg_roundedrect_lightgrey2;
			}else
				if(layoutRes ==R.layout.su2_lt_table_single){
					normalBackground = R.drawable.su1_shp_bkg_roundedrect_darkgrey;
					selectedBackground = R.drawable.su1_shp_bkg_roundedrect_red;
					defaultBackground = R.drawable.su1_shp_bkg_roundedrect_lightgrey1;
				}
			else {
			normalBackground = R.drawable.nt_btn_std_color2;
			selectedBackground = R.drawable.nt_btn_std_color3;
			defaultBackground = R.drawable.nt_btn_std_color1;
		}
	}
	
	public TableAdapter(Context context, List<TableItem> items) {
		// This constructor hides totals; the three-argument one turns them on through calculate.
		this(context, defaultLayout(), items, false);
	}

	public TableAdapter(Context context, List<TableItem> items, boolean calculate) {
		this(context, defaultLayout(), items, calculate);
	}

	private static int defaultLayout() {
		int layout;

		final TAppAndroPos.TerminalModel terminalModel = TAppAndroPos.getInstance().getUiLayout();

		// The K17 profile overrides the UI model completely. Default and Sunmi share one layout,
		// Dark and DarkBlack share another, and any other model gets the nt layout.
		if (AppContext.getSession().getDeviceProfile().isK17())
			layout = R.layout.lt_table_single_k17;
		else
			switch (terminalModel) {
				case Default:
				case Sunmi:
					layout = R.layout.lt_table_single_sunmi;
					break;
				case Dark:
				case DarkBlack:
					layout = R.layout.lt_table_single;
					break;
				case SunmiPortrait:
					layout = R.layout.su2_lt_table_single;
					break;
				default:
					layout = R.layout.lt_table_single_nt;
					break;
			}
		return layout;
	}

	// blokuje stoliki o podanym numerze i przypisuje im platnosc
	public void applyPayment(int paymentId, int tableNo, Decimal value) {
		// Every entry with this table number is locked and receives the payment; null entries are
		// skipped.
		for (int i=0; i<getCount(); i++) {
			TableItem item = getItem(i);
			if (item == null)
				continue;
			if (item.getTableNo().equals(tableNo)) {		
				item.setLocked(true);
				item.applyPayment(paymentId, value);
			}
		}
	}
	
	// odblokowuje stoliki powiazane z platnoscia i usuwa z nich platnosc
	public void unlockItem(int paymentId) {
		// Undoes applyPayment for every table whose payment id list contains the given id.
		for (int i=0; i<getCount(); i++) {
			TableItem item = getItem(i);
			if (item == null)
				continue;
			if (item.getPaymentIds().contains(paymentId)) {		
				item.setLocked(false);
				item.removePayment(paymentId);
			}
		}
	}

	// ustawia blokade pierwszego stolika o podanym numerze
	public void setItemEnabled(int stolik, boolean enabled) {
		// Changes only the first matching entry. The flag goes to setLocked unchanged, so true
		// locks the table.
		for (int i=0; i<getCount(); i++) {
			TableItem item = getItem(i);
			if (item == null)
				continue;
			if (item.getTableNo().equals(stolik)) {		
				item.setLocked(enabled);
				break;
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TableItem item = getItem(position);

		// Views are inflated and looked up only for a new tile; recycled tiles reuse the holder
		// stored in their tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext()); 
			convertView = inflater.inflate(layoutRes, null);
			
			final TextView tableNo = (TextView) convertView.findViewById(R.id.table_no);
			final TextView receiptAmount = (TextView) convertView.findViewById(R.id.table_receipt_amount);
			final TextView receiptValue = (TextView) convertView.findViewById(R.id.table_receipt_value);
			final RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.table_layout);
			
			convertView.setTag(new ViewHolder(tableNo, receiptAmount, receiptValue, layout));
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.tableNo.setText(String.valueOf(item.getTableNo()));

		// With no receipts, the tile gets the empty-table background and both counters are hidden.
		// Otherwise the background follows selection and the count is shown. The total appears
		// only when showCurrency is set; for example, 12.5 shows as 12.50 followed by the currency
		// text.
		if (item.getCount() < 1) {
			holder.layout.setBackgroundResource(normalBackground);
			holder.receiptAmount.setVisibility(View.GONE);
			holder.receiptValue.setVisibility(View.GONE);
		} else {
			holder.layout.setBackgroundResource(item.isSelected() ? selectedBackground : defaultBackground);
			holder.receiptAmount.setVisibility(View.VISIBLE);
			holder.receiptAmount.setText(String.valueOf(item.getCount()));
			if (showCurrency) {
				holder.receiptValue.setVisibility(View.VISIBLE);
				holder.receiptValue.setText(item.getTotalAmount().format("0.00") + " " + currencyText);
			} else {
				holder.receiptValue.setVisibility(View.GONE);
			}
		}

		return convertView;
	}
}
