/*
 * Builds a dialog that lists the purchased modules and shows when the abonament and the
 * subscription end, using the app's license info. The dialog-building method takes the base
 * class's dialog and content view, hides the cancel button, fills a list that cannot be clicked,
 * and then sets two text fields based on what the terminal supports. Any error while filling those
 * fields is logged, and the dialog is still returned.
 */
package pl.com.galnolix.android.andropos.activities;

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

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.LicenseInfo;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.modules.ModuleAccess;
import pl.com.galnolix.util.date.DateCalculator;

public class TDialogPurchasedModules extends TDialogMem_Base {
	
	private ListView modulesList;
	/**
	 * Read once, when the instance is created, and used afterwards to decide which modules go into
	 * the list.
	 */
	private ModuleAccess moduleAccess = TAppAndroPos.getInstance().getModuleAccess();
	
	private static class ModuleListAdapter extends ArrayAdapter<String> {

		public ModuleListAdapter (Context context,  List<String> values) {
			super(context, 0, values);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused as is. A new row is inflated against the parent without
			// being attached, so the list itself adds it.
			if (convertView == null) {
				convertView =  LayoutInflater.from(getContext())
						.inflate(R.layout.rowlayout_purchasedmodules_list_item, 
								 parent,
								 false);
			}

			TextView tv;
			
			convertView.setBackgroundResource(R.color.k17_col_listSelected0Pressed1);
			
			tv = (TextView) convertView.findViewById(R.id.row_purchasedmodules_modulename);
			tv.setText(getItem(position));
			
			return convertView;
		}

		@Override
		public boolean isEnabled (int position) {
			// Every row reports itself as disabled, so the list is only for display and cannot be
			// clicked or selected.
			return false;
		}
	}

	/**
	 * Despite its name, this builds the module labels. The result holds at most one numbered
	 * entry, added only when the "mposGastro" module is present, so it may be empty.
	 */
	private List<String> showBlurredBackground(){
		
		ArrayList<String> modules = new ArrayList<String>();
		
		if( this.moduleAccess.hasModule("mposGastro") )
			modules.add("1. "+a(R.string.dialog_purchasedmodules_gastromodule));
		
		return modules;
	}

	@Override
	public Dialog a(Bundle icicle) {
		Dialog dialog = super.a(icicle);

		Button btn = ((Button) contentView.findViewById(R.id.dlg_mem_btnCancel));
		btn.setVisibility(View.GONE);

		modulesList = (ListView) contentView.findViewById(R.id.dialog_purchasedmodules_list);
		// When the module list is empty, the layout's empty view is shown in its place.
		modulesList.setEmptyView(contentView.findViewById(android.R.id.empty));
		modulesList.setAdapter(new ModuleListAdapter(this.u(), showBlurredBackground()));
		
		LicenseInfo linfo = TAppAndroPos.getInstance().getLicenseInfo();
		DateCalculator dSubskrypcji = linfo.getSubscriptionEnd();
		DateCalculator dAbonament = linfo.getAbonamentEnd();
		
		// Any Throwable here is logged at SEVERE, so a failure leaves the fields unset but still
		// returns the dialog.
		try {
			TextView tv2 = (TextView) contentView.findViewById(R.id.dialog_purchasedModules_tv2);
			TextView tv4 = (TextView) contentView.findViewById(R.id.dialog_purchasedModules_tv4);
			
			// Abonament field: "not applicable" if unsupported, "no data" if no end date, the
			// exceeded text if expired, otherwise the end date as day.month.year hour:minute.
			if( TAppAndroPos.getInstance().supportsAbonament() ){
				// Terminal wspiera abonament
				if( dAbonament == null ){
					// nie ma danych o abonamencie - wypisz informację o braku danych
					tv2.setText(R.string.dialog_purchasedmodules_nodata);
				}
				else {
					// Wypisz datę ostatecznej ważności abonamentu
					if( linfo.isAbonamentExceeded() )
						tv2.setText(R.string.dialog_purchasedmodules_abonament_exceed);
					else
						tv2.setText(dAbonament.format("dd.MM.yyyy HH:mm"));
				}
			}
			else if( !TAppAndroPos.getInstance().supportsAbonament() ){
				// Terminal nie wspiera abonamentu - wypisz że abonament nie dotyczy aplikacji 
				tv2.setText(R.string.dialog_purchasedmodules_notapplicable);
			}
			
			
			
			// The subscription field follows the same four outcomes as the abonament field, using
			// the subscription end date and its exceeded flag.
			if( TAppAndroPos.getInstance().supportsSubscription() ){
				// Terminal wspiera subskrypcje
				if( dSubskrypcji == null ){
					// nie ma danych o subskrypcji - wypisz informację o braku danych
					tv4.setText(R.string.dialog_purchasedmodules_nodata);
				}
				else {
					// Wypisz datę ostatecznej ważności subskrypcji
					if( linfo.isSubscriptionExceeded() )
						tv4.setText(R.string.dialog_purchasedmodules_subskrypcja_exceed);
					else
						tv4.setText(dSubskrypcji.format("dd.MM.yyyy HH:mm"));
				}
			}
			else {
				// Terminal nie wspiera subskrypcji - wypisz że subskrypcja nie dotyczy terminala 
				tv4.setText(R.string.dialog_purchasedmodules_notapplicable);
			}
			
		} catch (Throwable e) {
			AppServices.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
		
		
		return dialog;
	}

	@Override
	protected int isPaymentTerminal() {
		// Returns a theme attribute from this override, not a boolean.
		return R.attr.alt_dialog_mem_purchased_modules;
	}
	
	@Override
	protected String registerKeyboardListener() {
		// Returns the dialog's localized title string.
		return a(R.string.dialog_purchasedmodules);
	}

	@Override
	protected void applyWindowFlags() {
		this.a();
	}


}
