/*
 * Shows which paid modules are active and when the basic and online subscriptions expire. The
 * module list is built from the registration read when the dialog object is created. The two
 * expiry lines come from the current license dates, and each is shown only if the matching
 * registration or license check passes. The Cancel button is hidden and OK dismisses the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import datetime.CalendarDate;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.serial.SerialRegistration;

import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.LicenseDates;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class PurchasedModulesDialog extends MemDialogBase {

	/**
	 * Read once from the application singleton when the dialog object is constructed.
	 */
	private SerialRegistration features = TAppAndroPos.getInstance().getRegistration();
	private ListView modulesList;

	public PurchasedModulesDialog() {
	}

	// ----------------------------------------------------------------------
	// pomocnicze
	// ----------------------------------------------------------------------
	private List<String> getModuleNames() {
		// At most one entry can appear, numbered "1. ", when any serial for the gastro module is
		// valid. An empty list makes the ListView show its empty view.
		final List<String> result = new ArrayList<>();
		if (features.isAnySerialValid("mposGastro")) {
			result.add("1. "+getString(R.string.dialog_purchasedmodules_gastromodule));
		}
		return result;
	}

	// ----------------------------------------------------------------------
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = super.onCreateDialog(savedInstanceState);

        // contentView is used only after super.onCreateDialog has run.
        Button btnCancel = (Button)contentView.findViewById(R.id.dlg_mem_btnCancel);
        btnCancel.setVisibility(View.GONE);

		modulesList = (ListView) contentView.findViewById(R.id.dialog_purchasedmodules_list);
		final View emptyView = contentView.findViewById(android.R.id.empty);
		modulesList.setEmptyView(emptyView);
		modulesList.setAdapter(new ModulesAdapter(getActivity(), getModuleNames()));

		final LicenseDates currentDocument = TAppAndroPos.getInstance().getCurrentDocument();
		final CalendarDate onlineExpirationDate = currentDocument.getOnlineExpiry();
		final CalendarDate basicExpirationDate = currentDocument.getBasicExpiry();

		try {

			final TextView basicFormattedExpirationDate = (TextView) contentView.findViewById(R.id.dialog_purchasedModules_tv2);
			final TextView onlineFormattedExpirationDate = (TextView) contentView.findViewById(R.id.dialog_purchasedModules_tv4);

			// Basic expiry text follows four cases: not applicable when not registered; otherwise
			// no data when the date is missing, an exceeded notice when expired, and else the date
			// as day.month.year hours:minutes in 24-hour form.
			if (TAppAndroPos.getInstance().isKsRegistered()) {
				if (basicExpirationDate == null) {
					basicFormattedExpirationDate.setText(R.string.dialog_purchasedmodules_nodata);
				} else if (currentDocument.isBasicExpired()) {
					basicFormattedExpirationDate.setText(R.string.dialog_purchasedmodules_abonament_exceed);
				} else {
					basicFormattedExpirationDate.setText(basicExpirationDate.format2("dd.MM.yyyy HH:mm"));
				}
			} else if (!TAppAndroPos.getInstance().isKsRegistered()) {
				basicFormattedExpirationDate.setText(R.string.dialog_purchasedmodules_notapplicable);
			}

			// Online expiry follows the same cases, but is gated on the license check instead of
			// registration.
			if (TAppAndroPos.getInstance().isLicensed()) {
				if (onlineExpirationDate == null) {
					onlineFormattedExpirationDate.setText(R.string.dialog_purchasedmodules_nodata);
				} else if (currentDocument.isOnlineExpired()) {
					onlineFormattedExpirationDate.setText(R.string.dialog_purchasedmodules_subskrypcja_exceed);
				} else {
					onlineFormattedExpirationDate.setText(onlineExpirationDate.format2("dd.MM.yyyy HH:mm"));
				}
			} else {
				onlineFormattedExpirationDate.setText(R.string.dialog_purchasedmodules_notapplicable);
			}
		} catch (final Throwable ex) {
			AppContext.getLogger().logWithCause(Level.SEVERE, ex.getMessage(), ex);
		}

		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_purchased_modules;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.dialog_purchasedmodules);
	}

	@Override
	protected void onOk() {
		dismiss();
	}

	// ----------------------------------------------------------------------
	// listy
	// ----------------------------------------------------------------------

	private static class ModulesAdapter extends ArrayAdapter<String> {

		public ModulesAdapter(final Context context, final List<String> objects) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses a
			// default one.
			super(context, 0, objects);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.rowlayout_purchasedmodules_list_item,
						parent, false);
			}
			// Every row gets the same background regardless of state.
			convertView.setBackgroundResource(R.color.k17_col_listSelected0Pressed1);
			final TextView tvRowTekst = (TextView) convertView.findViewById(R.id.row_purchasedmodules_modulename);
			final String title = getItem(position);
			tvRowTekst.setText(title);

			return convertView;
		}

		@Override
		public boolean isEnabled(final int position) {
			return false;
		}
	}
}
