/*
 * Looks up a taxpayer identifier taken from the dialog arguments and shows its VAT status and
 * whether the customer's bank account is among the returned accounts. onCreateDialog reads the
 * identifier and customer id, hides the OK button and starts the check at once. With no identifier
 * it only shows a message. VatCheckTask does the lookup off the UI thread and reports stage text
 * and a percentage through onProgressUpdate. onPostExecute writes the outcome into the dialog's
 * private views, which the task reaches through its dialog reference.
 */
package app.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import android.util.Pair;

import app.catalog.Customer;

import app.client.lookup.ClientSearch;
import app.client.lookup.PayerDetails;

import app.vat.KasResponse;
import app.vat.KasResponse.VatStatus;

import fiscal.text.StringUtils;

import device2.DeviceTypeDetector.DeviceType;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

public class CheckVatPayerDialog extends MemDialogBase {
	
	private TextView statusField;
	private TextView accountMatchField;
	private TextView progressTextField;
	private ProgressBar progressBar;
	private String nip;
	private int customerId;
	
	
	private void startCheck() {
		// A null or empty identifier skips the lookup entirely. The progress bar is hidden and the
		// status fields stay empty.
		if(nip == null || nip.isEmpty()) {
			progressBar.setVisibility(View.GONE);
			progressTextField.setText(getString(R.string.dlg_checkVatPayer_nonip));
		}
		else {
			(new VatCheckTask(CheckVatPayerDialog.this)).execute(nip);			
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		Bundle args = getArguments();
		nip = args.getString("nip");
		// -1 means no customer. The task loads a customer only for ids above 0, so without one the
		// bank account check is also skipped.
		customerId = args.getInt("cstId", -1);

		Button btn = contentView.findViewById(R.id.dlg_mem_btnOk);
		btn.setVisibility(View.GONE);
		// The spacer stays visible only on terminal-keyboard models and the listed device types.
		// Everywhere else it is hidden along with the OK button.
		if(!isTerminalModelKeyboard() && 
			!AppContext.getApp().getDeviceProfile().getDeviceType().isOneOf(
				DeviceType.SunmiPortrait, DeviceType.K2Pay, DeviceType.NexGo, DeviceType.Pax, DeviceType.AldelinSDF64)) {
			Space space = contentView.findViewById(R.id.dlg_mem_space);
			space.setVisibility(View.GONE);
		}
		
		statusField = contentView.findViewById(R.id.lt_checkpayer_tvStatus);
		accountMatchField = contentView.findViewById(R.id.lt_checkpayer_tvAccountMatch);
		progressTextField = contentView.findViewById(R.id.tv_checkpayer_progress);
		progressBar = contentView.findViewById(R.id.pb_checkpayer_progress);
		
		startCheck();

		return dialog;
	}
	
	@Override
	protected  int getLayoutId() {
		return R.attr.alt_dialog_checkvatpayer;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.dlg_checkVatPayer_title);
	}
	
	@Override
	protected void onOk() {
	}
	
	/**
	 * Takes identifiers as input and publishes a stage text paired with a percentage. Its result
	 * is the registry response, or null.
	 */
	private static class VatCheckTask extends AsyncTask<String, Pair<String,Integer>, KasResponse> {
		
		private CheckVatPayerDialog dialog;
		private ClientSearch customerService;
		private String accountMatchMessage = "";
		
		VatCheckTask(CheckVatPayerDialog dialog) {
			this.dialog = dialog;
			customerService = TAppAndroPos.getInstance().getClientSearch();
		}
		
		/**
		 * Compares each returned account with the customer's account by exact string equality,
		 * skipping null entries. An empty account list, or one with no equal entry, gives the
		 * mismatch text.
		 */
		private String checkBankAccount(KasResponse status,	Customer customer) {
			
			String bankAccountMismatched = dialog.getString(R.string.dlg_checkVatPayer_bankAccountMatch_mismatched);
			
			for(String account : status.getAccountNumbers()) {
				if(account != null && account.equals(customer.getBankAccount())) {
					return dialog.getString(R.string.dlg_checkVatPayer_bankAccountMatch_matched);
				}
			}
			return bankAccountMismatched;
		}

		@Override
		protected KasResponse doInBackground(String... nips) {
			
			// Any exception, including a failed customer load or lookup, is printed and ends as a
			// null result, which onPostExecute shows as no connection.
			try {
				Customer customer = null;
				publishProgress(new Pair<String, Integer>(dialog.getString(R.string.dlg_checkVatPayer_progress_loadcustomer), 15));
				if(dialog.customerId > 0) {
					customer = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(dialog.customerId, true);
				}
				
				publishProgress(new Pair<String, Integer>(dialog.getString(R.string.dlg_checkVatPayer_progress_checkcustomer), 35));
				
				// The first KasResponse ends the loop, and any other result, including null, moves
				// on to the next identifier. The bank account progress is i+60, so it is 60 for
				// the single identifier that startCheck passes.
				for (int i = 0; i< nips.length; i++) {

					String nip = StringUtils.normalize(nips[i], StringUtils.MODE_DEFAULT);
					PayerDetails payerDetails = customerService.findDocument(nip, null);
					
					if(payerDetails != null)
						if(payerDetails instanceof KasResponse) {
							if(customer != null) {
								publishProgress(new Pair<String, Integer>(dialog.getString(R.string.dlg_checkVatPayer_progress_checkbankaccount), i+60));
								accountMatchMessage = checkBankAccount((KasResponse)payerDetails, customer);
							}
							return (KasResponse)payerDetails;
						}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(KasResponse status) {
			
			// null covers both an exception and a run that found no KasResponse.
			if(status == null) {
				dialog.progressTextField.setText(R.string.dlg_checkVatPayer_noConnection);
				dialog.progressBar.setVisibility(View.GONE);
				return;	
			}
			
			if(status.hasError()) {
				dialog.progressTextField.setText(status.getErrorMessage());
				dialog.progressBar.setProgress(100);
				dialog.progressBar.setVisibility(View.GONE);
				return;
			}
			VatStatus vatStatus = status.getVatStatus();
			// Only the Czynny status gets a fixed colour and every other value is black. A null
			// status shows as empty text.
			dialog.statusField.setTextColor(vatStatus == VatStatus.Czynny ? Color.argb( 0xFF, 0x22, 0xB1, 0x4C) : Color.BLACK);  
			dialog.statusField.setText( vatStatus == null ? "" : vatStatus.toString());
			// accountMatchMessage stays empty when no customer was loaded.
			dialog.accountMatchField.setText(accountMatchMessage);
			dialog.progressBar.setProgress(100);
			dialog.progressBar.setVisibility(View.GONE);
			dialog.progressTextField.setText(R.string.dlg_checkVatPayer_progress_finished);
		}
		
		@Override
		protected void onProgressUpdate(Pair<String, Integer>... values) {
			// Only the first published pair is used, since each publishProgress call sends exactly
			// one.
			dialog.progressBar.setProgress(values[0].second);
			dialog.progressTextField.setText(values[0].first);
		}
		
	}

}
