/*
 * Collects an advance-payment identifier, an amount and a product, then hands all three to the
 * sale screen. The product is picked in a separate list activity started for a result.
 * onActivityResult loads that product from the database and shows its name. On OK, readInput
 * copies the text fields into advanceId and amount and rejects an unparsable amount or a missing
 * product with a CodedException. onOk then shows a cancellable error alert instead of dismissing.
 * The amount field reformats itself whenever it loses focus.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import decimal.Amounts;
import decimal.Decimal;

import java.util.logging.Level;

import app.catalog.CodedException;
import app.catalog.Product;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.PosDatabase.ProductColumn;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.lists.ActivityProductsList;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;

import app.receipt3.CancelHandler;

import app.ui.AppContext;

public class AdvancePaymentDialog extends MemDialogBase {

	private TextView advanceIdField;
	private TextView valueField;
	private TextView productNameField;
	
	/**
	 * Starts at zero so fillViews can format it before any input. fillViews writes zero as "0.00",
	 * while the focus listener writes zero as an empty string.
	 */
	private Decimal amount = Amounts.ZERO;
	private String advanceId;
	/**
	 * Stays null until a product comes back from the list, and readInput refuses to finish while
	 * it is null.
	 */
	private Product product = null;
	

	public AdvancePaymentDialog(String paymentId) {
		advanceId = paymentId;
	}
	
	/**
	 * advanceId is overwritten before the amount is parsed, so it keeps the typed text even when
	 * parsing fails. The amount is rounded half-up to two places, so 12.345 becomes 12.35. Both
	 * failures carry code -1.
	 */
	private void readInput() throws CodedException {
		advanceId = advanceIdField.getText().toString();
		try {
			amount = Amounts.parse(valueField.getText().toString()).roundHalfUp(2);
		} catch (NumberFormatException e) {
			throw new CodedException(getString(R.string.dlg_advancesmt_dataNotValid), -1);
		}
		if(product == null) throw new CodedException(getString(R.string.dlg_advancesmt_noProductItem), -1);
	}
	
	/**
	 * Zero maps to an empty string, so a cleared or invalid amount leaves the field blank. Any
	 * other value, such as 5, shows as 5.00.
	 */
	private String formatAmount(Decimal amount) {
		return amount.isZero() ? "" : amount.format("0.00");
	}
	
	private void fillViews() {
		advanceIdField.setText(advanceId);
		valueField.setText( amount.format("0.00") );
		if(product != null) {
			productNameField.setText(product.getName());
		}
		else {
			productNameField.setText("");
		}
	}
	
	/**
	 * The request code and SelectAction extra sent here are the values onActivityResult checks
	 * for, so they must change together. Because the list is started from the host activity, this
	 * dialog's onActivityResult only runs if that activity forwards the result.
	 */
	private void openProductsList() {
		
		Intent listProductIntent = new Intent(getActivity(), ActivityProductsList.class);
		listProductIntent.putExtra("SelectAction", 4);
		getActivity().startActivityForResult(listProductIntent, 5001);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Every lookup in contentView below comes after this call.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		TextChangeWatcher textChangeWatcher = new TextChangeWatcher();
		
		advanceIdField = contentView.findViewById(R.id.advancesmt_eAndvanceID);
		valueField = contentView.findViewById(R.id.advancesmt_eValue);
		productNameField = contentView.findViewById(R.id.advancesmt_eProductName);
		Button btnChooseProduct = contentView.findViewById(R.id.advancesmt_btnChooseProduct);

		attachFocusTouch((EditText)advanceIdField);
		attachFocusTouch((EditText)valueField);

		advanceIdField.addTextChangedListener(textChangeWatcher);
		valueField.addTextChangedListener(textChangeWatcher);

		advanceIdField.setSelectAllOnFocus(true);
		valueField.setSelectAllOnFocus(true);

		AmountFocusListener amountFocusListener = new AmountFocusListener();
		valueField.setOnFocusChangeListener(amountFocusListener);

		btnChooseProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProductsList();
			}
		});
		
		// Copies the constructor's id and the current amount and product into the views. dirty is
		// cleared after filling so these initial values do not count as edits.
		fillViews();
		
		dirty = false;
		
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    // Only a successful result of the request started by openProductsList is handled, and
	    // every other result is ignored.
	    if(requestCode == 5001 && resultCode == Activity.RESULT_OK) {
	    	
	    	int selectAction = data.getIntExtra("SelectAction", 4);
	    	if(selectAction != 4) return;
	    	
	    	String productId = data.getStringExtra("ProductId");
	    	// A missing or non-numeric id parses to 0 and is skipped, as is any id below 1.
	    	int id = StringUtils.parseInt(productId, 0);
	    	if(id > 0) {
	    		
	    		PosDatabase db2 = AppContext.getApp().getDatabase2();
	    		try {
					// Only the name, barcode and first price columns are loaded. On a database
					// error the warning is logged and product keeps whatever value it had before.
					product = db2.getProduct(
							id, 
							ProductColumn.ifName, 
							ProductColumn.ifDefaultBarcode,
							ProductColumn.ifTangoBarcode,
							ProductColumn.ifPrice1);
				} catch (DatabaseException e) {
					AppContext.getLogger().logWithCause(Level.WARNING, e.getMessage(), e);
				}
		    	
		    	if(product != null) productNameField.setText(product.getName());
		    	
		    	refreshTitle();
	    	}
	    }
	}
	
	@Override
	protected  int getLayoutId() {
		return R.attr.alt_dialog_mem_advancesmt;
	}

	@Override
	protected String getTitle() {
		return getString(R.string.dlg_advancesmt_dialogTitle);
	}	

	@Override
	protected void onOk() {
		
		keyboardManager.removeListener(AdvancePaymentDialog.this);

		try {
			readInput();
			FragmentActivity parentActivity = getActivity();
			// The values reach the sale only when the host is ActivitySale. With any other host
			// the dialog still dismisses without applying them.
			if( parentActivity instanceof ActivitySale ) {
				((ActivitySale)parentActivity).applyAdvancePayment(product, amount, advanceId);
			}
			dismiss();
		} catch (CodedException e) {
			// A validation error keeps the dialog open. The alert shows the CodedException text,
			// and cancelling is handled by a CancelHandler bound to this dialog.
			AppContext.getAlertService().showErrorCancellable(getActivity(), 
					getString(R.string.dlg_advancesmt_dataNotValid),
					e.getMessage(),
					new CancelHandler(AdvancePaymentDialog.this));
		}
	}


	/**
	 * Tracks the focused amount field in focusedEditText. On focus loss it rewrites the text
	 * through formatAmount, so 3.5 becomes 3.50 and unparsable text becomes blank.
	 */
	private class AmountFocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			
			if(! (view instanceof TextView) ) return;
			TextView tv = (TextView)view;
			
			if (!hasFocus) {
				focusedEditText = null;
				Decimal amount = Amounts.ZERO;
				try {
					amount = Amounts.parse(tv.getText().toString());
				} catch (NumberFormatException e) {
					// invalid input is shown as zero
				}
				tv.setText(formatAmount(amount));
			}
			else {
				focusedEditText = (EditText) view;
			}
		}
	}
	
}
