/*
 * Edits one additional barcode of a sales item in a dialog, from typed or scanned input. setItem
 * must run first: it stores a clone of the barcode, the target collection, the database and the
 * item's main code, and onCreateDialog then copies the clone into the form. On OK, readFormFields
 * parses the form back into the clone and validateItem checks it against the main code, the
 * collection and the database. Only then is the clone added to or replaced in the collection, and
 * the optional refresh and cancel callbacks run. While the dialog is started it is the only
 * listener of the card service's barcode reader, so a scanned code replaces the code field.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.catalog.Barcode;
import app.catalog.CodedException;
import app.catalog.ItemCollection;
import app.catalog.Product;
import app.catalog.ValueType;
import app.db.DatabaseException;
import app.db.PosDatabase;
import decimal.Amounts;
import decimal.Decimal;
import device2.DeviceTypeDetector;
import app.receipt3.CancelHandler;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ItemEditDialog extends MemDialogBase implements BarcodeListener{

	// Zmienne
	private Product receipt;
	private ItemCollection itemList = null;
	private Barcode editedItem = null;
	/**
	 * Code of the barcode as it was passed to setItem. An empty value marks a new barcode, which
	 * onOk adds with putItem instead of replaceItem. validateItem also uses it to let an unchanged
	 * code match its own entry in the list.
	 */
	private String originalCode = "";
	private PosDatabase itemDatabase = null;
	private ResourceProvider onSavedCallback = null;

	/**
	 * Main code of the item being edited; validateItem rejects an additional code equal to it.
	 */
	private String currentCode = "";

	// Domyślne views
	private TextView codeView = null;
	private TextView multiplierView = null;
	private TextView priceView = null;
	private Spinner priceLevelSpinner = null;

	/**
	 * Nothing is written to editedItem until every field has passed its check. Each failure throws
	 * a CodedException carrying a ValueType code, which onOk uses to focus the field. An empty
	 * multiplier becomes 1 and an empty price becomes 0, so only the code is required.
	 */
	private void readFormFields() throws CodedException{
		String code = codeView.getText().toString();
		if (code.isEmpty())
			throw new CodedException(getString(R.string.lt_dialog_mem_bs_codeIsEmpty),
					ValueType.vt01_Code.getCode());

		String multiplierStr = multiplierView.getText().toString();
		Decimal multiplier;
		if(multiplierStr.isEmpty())
			multiplier = Amounts.ONE;
		else{
			try{
				multiplier = Amounts.parse(multiplierStr);
			}catch (NumberFormatException e){
				throw new CodedException(
						getString(R.string.lt_dialog_mem_bs_multiplierIsWrong),
						ValueType.vt02_Multiplier.getCode());
			}
		}

		String priceStr = priceView.getText().toString();
		Decimal price;
		if(priceStr.isEmpty())
			price = Amounts.ZERO;
		else{
			try{
				price = Amounts.parse(priceStr);
			}catch (NumberFormatException e){
				throw new CodedException(
						getString(R.string.lt_dialog_mem_bs_priceIsWrong),
						ValueType.vt03_Price.getCode());
			}
			// Only a typed price is checked for sign; zero, whether typed or from an empty field,
			// is accepted.
			if (price.isNegative()){
				throw new CodedException(
						getString(R.string.lt_dialog_mem_bs_priceIsNegative),
						ValueType.vt03_Price.getCode());
			}
		}

// Zdejmujemy wiodace zera z krotkiego kodu

		if (TAppAndroPos.getInstance().isIgnoreLeadingZeroes()){

			// The trim and zero stripping happen only when the application setting is on;
			// otherwise the code is stored as typed.
			code = code.trim();
			if (code.length() <= 5){
				// The lookahead keeps a final zero, so "00123" becomes "123" and "0000" becomes
				// "0". Codes longer than five characters, such as "001234", keep their zeros.
				code = code.replaceFirst("^0+(?!$)", "");
			}
		}

		editedItem.setCode(code);
		editedItem.setMultiplier(multiplier);
		editedItem.setPrice(price);
		// Spinner positions 0 to 3 map to price levels 1 to 4; fillFormFields subtracts 1 to go
		// back.
		editedItem.setPriceLevel(priceLevelSpinner.getSelectedItemPosition()+1);
	}

	private void fillFormFields(){
		codeView.setText(editedItem.getCode());
		// Four digits for the multiplier and two for the price, matching the NumericFocusListener
		// settings in onCreateDialog.
		multiplierView.setText(editedItem.getMultiplier().formatWithDigits(4));
		priceView.setText(editedItem.getPrice().format("0.00"));
		priceLevelSpinner.setSelection(editedItem.getPriceLevel()-1);
	}

	/**
	 * Static, and takes all its state as parameters. The checks run in order: EAN checksum, clash
	 * with the main code, clash within the list, then the database. The database is queried only
	 * when the local checks pass, and every rejection is tagged as a code error.
	 */
	static void validateItem(final Context context,final PosDatabase itemDatabase,
							 final ItemCollection itemList,final Barcode editedItem,
							 final Product receipt,final String currentCode,
							 final String originalCode)
			throws DatabaseException, CodedException{
		if(TAppAndroPos.getInstance().isEanChecksumChecked()) {
			final String code = editedItem.getCode();
			// Only 13- and 8-character codes are checksum-checked; other lengths pass. The helper
			// returns the code with its computed check digit, so any difference means the last
			// digit is wrong. The message then shows the expected digit, taken from the final
			// position.
			if (code.length() == 13) {
				final String s = StringUtils.withEan13Checksum(code);
				if (!s.equals(code)) {
					throw new CodedException(String.format(
								context.getString(
										R.string.lt_dialog_mem_bs_badEANChecksum),
								code, s.charAt(12)),
								ValueType.vt01_Code.getCode());
				}
			} else if (code.length() == 8) {
				final String s = StringUtils.withEan8Checksum(code);
				if (!s.equals(code)) {
					throw new CodedException(String.format(
								context.getString(
										R.string.lt_dialog_mem_bs_badEANChecksum),
								code, s.charAt(7)),
								ValueType.vt01_Code.getCode());
				}
			}
		}
		if(editedItem.getCode().equals(currentCode))
			throw new CodedException(context.getString(
					R.string.lt_dialog_mem_bs_existsInCurrentItemAsMain,
					editedItem.getCode()),
					ValueType.vt01_Code.getCode());
		// When editing "123" and leaving it "123", the match with its own entry is ignored because
		// the code equals originalCode. Changing it to a code already in the list throws. For a
		// new barcode originalCode is empty, so any match throws.
		for(Barcode item : itemList.getItems())
			if( item.getCode().equals(editedItem.getCode()) &&
				! editedItem.getCode().equals(originalCode))
			{
				throw new CodedException(
						context.getString(R.string.lt_dialog_mem_bs_existsInCurrentItem,
								editedItem.getCode()),
						ValueType.vt01_Code.getCode());
			}
		// Zglos wyjatek, jesli kod znajduje sie w innym przedmiocie sprzedazy
		// w bazie danych
		final String existsInItemId =
				itemDatabase.readString(editedItem.getCode(), receipt.getProductId());
		// A non-null result is shown to the user as the id of the item that already holds this
		// code.
		if(existsInItemId != null){
			throw new CodedException(
					context.getString(R.string.lt_dialog_mem_bs_existsInOtherItem,
							editedItem.getCode(), existsInItemId),
					ValueType.vt01_Code.getCode());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// The base class builds contentView here; all findViewById calls below depend on it.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		final TextChangeWatcher textWatcher = new TextChangeWatcher();
		codeView = (TextView)contentView.findViewById(R.id.lt_dlg_mem_bs_etCode);
		multiplierView = (TextView)contentView.findViewById(R.id.lt_dlg_mem_bs_etMultiplier);
		priceView = (TextView)contentView.findViewById(R.id.lt_dlg_mem_bs_etPrice);
		attachFocusTouch((EditText)codeView);
		attachFocusTouch((EditText)multiplierView);
		attachFocusTouch((EditText)priceView);

		// Label order must follow price levels 1 to 4, because readFormFields derives the level
		// from the selected position.
		final ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.app_priceLevel1));
		items.add(getString(R.string.app_priceLevel2));
		items.add(getString(R.string.app_priceLevel3));
		items.add(getString(R.string.app_priceLevel4));

		ArrayAdapter<String> itemsAdapter =
				new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item,
				items);
		itemsAdapter.setDropDownViewResource
				(android.R.layout.simple_spinner_dropdown_item);

		priceLevelSpinner = 	(Spinner)contentView.findViewById(R.id.lt_dlg_mem_bs_priceLevel);
		priceLevelSpinner.setAdapter(itemsAdapter);

		codeView.setOnFocusChangeListener(this);
		// The form is filled before the text watchers are attached, so the initial values do not
		// count as user edits.
		fillFormFields();
		codeView.addTextChangedListener(textWatcher);
		multiplierView.addTextChangedListener(textWatcher);
		priceView.addTextChangedListener(textWatcher);

// Zaznacz zawartosc codeView, tak aby uzytkownik
// mogl od razu wpisywac dane

		((EditText)codeView).selectAll();

		multiplierView.setOnFocusChangeListener(
				new NumericFocusListener(4, true, false, Amounts.ONE));

		priceView.setOnFocusChangeListener(
				new NumericFocusListener(2, false, false, Amounts.ONE));

		// Cleared last so the dialog starts unmodified after all the setup above.
		dirty = false;
		codeView.requestFocus();
		return dialog;
	}

	/**
	 * Must be called before the dialog is created, because onCreateDialog fills the form from
	 * editedItem. The clone keeps the caller's barcode untouched until onOk stores the edited copy
	 * into itemList.
	 */
	public void setItem(
			final Barcode editedItem, final ItemCollection itemList,
			final Product receipt, final PosDatabase itemDatabase,
			final String currentCode, final ResourceProvider onSavedCallback,
			final DialogInterface.OnCancelListener listener){

		this.editedItem = editedItem.clone();
		this.originalCode = this.editedItem.getCode();
		this.receipt = receipt;
		this.itemList = itemList;
		this.itemDatabase = itemDatabase;
		this.onSavedCallback = onSavedCallback;
		this.currentCode = currentCode;
		this.cancelListener3 = listener;

		final DeviceTypeDetector.DeviceType deviceType =
				AppContext.getInstance().getDeviceProfile().getDeviceType();
		// On these two device types the dialog uses the full screen height.
		if(deviceType.isOneOf(
				DeviceTypeDetector.DeviceType.SunmiPortrait,
				DeviceTypeDetector.DeviceType.Pax))
			setFullHeight(true);
	}

	//************************** BarcodeListener ***************************//

	//Callback od skanera kodów
	@Override
	public boolean accept(final String codeString){
		// The scanner may call back off the UI thread, so the view update and beep are posted to
		// the activity's UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				codeView.setText(codeString);
				AndroidUtils.playSound(R.raw.item_scan_beep);
			}
		});
		return true;
	}

	// Wychodzac z dialogu przestajemy nasluchiwac skanera
	@Override
	public void onPause(){
		// The null check lets the dialog pause when no card service is available.
		final BarcodeReader cardService =
				TAppAndroPos.getInstance().getCardService();
		if(cardService != null)
			cardService.removeListener(this);
		super.onPause();

	}

	// Wejscie do dialogu nasluchuje skanera
	@Override
	public void onStart(){
		final BarcodeReader cardService =
				TAppAndroPos.getInstance().getCardService();
		// Clearing all listeners first makes this dialog the only receiver of scans while it is
		// shown.
		cardService.removeAllListeners();
		cardService.addListener(this);
		super.onStart();

	}

//**********************************************************************//

	@Override
	protected int getLayoutId(){ return R.attr.alt_dialog_mem_additionalbarcode; }

	@Override
	protected String getTitle(){ return getString(R.string.lt_dialog_mem_bs_title1); }

	@Override
	protected void onOk(){
		// The keyboard listener is removed before validation, so it is also gone when validation
		// fails and the dialog stays open.
		keyboardManager.removeListener(this);

		try{
			readFormFields();
			validateItem(getActivity(),itemDatabase, itemList,
					editedItem, receipt, currentCode, originalCode);

			// An empty originalCode means setItem was given a barcode without a code, so it is
			// added as new; otherwise the entry under the old code is replaced.
			if (originalCode.isEmpty())
				itemList.putItem(editedItem);
			else
				itemList.replaceItem(originalCode, editedItem);

			if(onSavedCallback != null)
				onSavedCallback.refresh();

			// The cancel listener is notified with a null dialog after a successful save, just
			// before the dialog closes.
			if(cancelListener3 != null)
				cancelListener3.onCancel(null);
			dismiss();
		}catch(CodedException e){
			AppContext.getAlerts().showErrorCancellable(getActivity(),
					getString(R.string.lt_dialog_mem_bs_notvalid),
					e.getMessage(), new CancelHandler(this));
			// The error code from the CodedException picks the field to focus; other codes leave
			// focus where it is.
			switch(ValueType.fromCode(e.getErrorCode())){
				case vt01_Code:
					codeView.requestFocus();
					break;
				case vt02_Multiplier:
					multiplierView.requestFocus();
					break;
				case vt03_Price:
					priceView.requestFocus();
					break;
				default:
					break;
			}
		}catch(DatabaseException e){
			AppContext.getAlerts().showErrorCancellable(getActivity(),
					getString(R.string.app_err_DatabaseError),
					e.getMessage(), new CancelHandler(this));
		}
	}
}
