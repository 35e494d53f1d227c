/*
 * Edits one currency (name, three-character code, exchange rate and default flag) in a dialog
 * built on MemDialogBase. init must supply the currency, database and reload callback before the
 * dialog is created, because getTitle and fillFields read the currency. onCreateDialog binds the
 * views, fills them from the currency and only then attaches the change listeners. onOk asks for
 * the EditCurrencies permission, and its callback runs readInput, checkDuplicates, the save and
 * the reload callback in that order. Validation errors carry an ItemField code that onOk maps back
 * to the field to focus.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.CodedException;
import app.catalog.Currency2;
import app.catalog.ItemField;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import decimal.Amounts;
import decimal.Decimal;

import device2.DeviceTypeDetector.DeviceType;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

/**
 * Dialog zasobu: currency
 */
public class CurrencyDialog extends MemDialogBase{
	
	/**
	 * Set only through init, and dereferenced without a null check in getTitle, fillFields and
	 * readInput, so init has to run before onCreateDialog.
	 */
	private Currency2 currency = null;
	private PosDatabase repository = null;
	private TextView nameEdit = null;
	private TextView codeEdit = null;
	private TextView rateEdit = null;
	private CheckBox defaultCheck = null;
	/**
	 * Optional; onOk calls refresh on it after a successful save only when it is not null.
	 */
	private ResourceProvider reloadCallback = null;
	
	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_currency;		
	}
	
	/**
	 * On SunmiPortrait and Pax devices the dialog is shown full-screen.
	 * 
	 * @param cancelListener dialog cancel listener
	 */
	public CurrencyDialog(DialogInterface.OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
		
		DeviceType deviceType = AppContext.getPlatform().getDeviceInfo().getDeviceType();
		if (deviceType.isOneOf(DeviceType.SunmiPortrait, DeviceType.Pax))
			setFullHeight(true);
	}
 
	@Override
	protected String getTitle() {
		// An id of zero or less marks a currency that has not been saved yet; a saved one with id
		// 5 gets the currency title followed by " [id: 5]".
		if( currency.getCurrencyId()<=0 ) {
			return getString(R.string.lt_dialog_mem_cu_newCurrency);
		}
		else {
			return getString(R.string.lt_dialog_mem_cu_currency)+" [id: "+currency.getCurrencyId()+"]";
		}
	}
	
	/**
	 * Checks run in a fixed order: empty name, empty code, empty rate, then the code format. The
	 * first failure throws a CodedException that carries the code of the offending ItemField, so
	 * onOk can focus that field.
	 */
	private void readInput() throws CodedException
	{
	    String pName = nameEdit.getText().toString();
	    String pCode = codeEdit.getText().toString();
	    String pRate = rateEdit.getText().toString();
	    boolean pDefault = defaultCheck.isChecked();
	    
	    if( pName.isEmpty() ) {
	      throw new CodedException(getString(R.string.lt_dialog_mem_cu_nameIsEmpty),
	                               ItemField.vt01_Name.getCode());
        }
	    
	    if( pCode.isEmpty() ) {
	      throw new CodedException(getString(R.string.lt_dialog_mem_cu_codeIsEmpty),
	                               ItemField.vt02_Code.getCode());
        }	    

	    if( pRate.isEmpty() ) {
	      throw new CodedException(getString(R.string.lt_dialog_mem_cu_rateIsEmpty),
	                               ItemField.vt03_Rate.getCode());
        }

	    // The code must be exactly three characters, all from StringUtils.CODE_CHARS; the
	    // emptiness check above has already handled a blank code.
	    if( pCode.length()!=3 || StringUtils.hasInvalidChars(pCode, StringUtils.CODE_CHARS))  {
	      throw new CodedException(getString(R.string.lt_dialog_mem_cu_codeFormat),
	                               ItemField.vt02_Code.getCode());
        }

	    // Name, code and default flag are written to the currency before the rate is parsed, so a
	    // bad rate leaves these three already updated on the object.
	    currency.setName( pName );
	    currency.setCode( pCode );
	    currency.setDefault( pDefault );
	    
        try {
          // The rate is kept to four decimals, rounded half up: "4.12345" becomes 4.1235. A zero
          // or negative result is turned into a NumberFormatException so that it takes the same
          // error path as a parse failure.
          Decimal vRate = Amounts.parse(pRate).roundHalfUp(4);
          if( vRate.isZero() || vRate.isNegative() )
            throw new NumberFormatException();
          
          currency.setRate( vRate );
        }
        catch (NumberFormatException e) {
          throw new CodedException(
                  getString(R.string.lt_dialog_mem_badFieldValue)
                      + " \"" + getString(R.string.lt_dialog_mem_cu_Rate) + "\"",
                      ItemField.vt03_Rate.getCode());
        }
	}

	private void fillFields() {
		nameEdit.setText( currency.getName() );
        codeEdit.setText( currency.getCode() );
        // Shown with four decimals to match the precision that readInput rounds to.
        rateEdit.setText( currency.getRate().format("0.0000")  );
        defaultCheck.setChecked( currency.isDefault() );
	}
	
  /**
   * Compares the edited currency against the currency list from the database, skipping the entry
   * with the same id so that a record does not clash with itself. For each entry, name equality is
   * checked first, then code equality, then a second default. The first hit throws, and string
   * comparison is case-sensitive.
   */
  private void checkDuplicates(PosDatabase repo, Currency2 cur)
      throws DatabaseException, CodedException {
    for (Currency2 curr : repo.getCurrencies(false, true, false).getItems()) {
      if (curr.getCurrencyId() != cur.getCurrencyId()
          && curr.getName().equals(cur.getName()))
        throw new CodedException(
            getString(R.string.lt_dialog_mem_cu_nameExists) + ".",
            ItemField.vt01_Name.getCode());
      if (curr.getCurrencyId() != cur.getCurrencyId()
          && curr.getCode().equals(cur.getCode()))
        throw new CodedException(
            getString(R.string.lt_dialog_mem_cu_codeExists) + ".", ItemField.vt02_Code.getCode());
      // Only matters when the edited currency is marked default; the error carries -1 instead of
      // an ItemField code.
      if (curr.getCurrencyId() != cur.getCurrencyId()
          && cur.isDefault()
          && curr.isDefault())
        throw new CodedException(
            getString(R.string.lt_dialog_mem_cu_defaultExists) + ".", -1);
    }
  }

  @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    Dialog dialog = super.onCreateDialog(savedInstanceState);

	    TextChangeWatcher tcw = new TextChangeWatcher();

	    // contentView is provided by the base class after super.onCreateDialog, so these lookups
	    // must follow that call.
	    nameEdit   = (TextView) contentView.findViewById(R.id.lt_dlg_mem_cu_etName);
	    codeEdit   = (TextView) contentView.findViewById(R.id.lt_dlg_mem_cu_etCode);
	    rateEdit   = (TextView) contentView.findViewById(R.id.lt_dlg_mem_cu_etRate);
	    defaultCheck  = (CheckBox) contentView.findViewById(R.id.lt_dlg_mem_cu_cbDefault);

	    attachFocusTouch((EditText) nameEdit);
	    attachFocusTouch((EditText) codeEdit);
	    attachFocusTouch((EditText) rateEdit);
	    
	    nameEdit   .setOnFocusChangeListener(this);
	    codeEdit   .setOnFocusChangeListener(this);
	    // Runs before the text and check listeners are attached, so the programmatic fill reaches
	    // neither TextChangeWatcher nor DefaultCheckListener.
	    fillFields();
	    
	    TAppAndroPos appAndroPos = TAppAndroPos.getInstance();
	    // Order matters: the whole tree is disabled first, then the lt_dialog_mem subtree is
	    // re-enabled, and finally the OK button inside it is disabled again.
	    if( !appAndroPos.isMainShown() && appAndroPos.isExchangeNeeded() ) {
	      // ------  Awaryjna konfiguracja kursu wymiany waluty ---
	      AndroidUtils.setViewTreeEnabled(contentView, false);
	      AndroidUtils.setViewTreeEnabled
                (contentView.findViewById(R.id.lt_dialog_mem), true);
	      AndroidUtils.setViewTreeEnabled
                (contentView.findViewById(R.id.dlg_mem_btnOk), false);
	    }
	    
	    nameEdit.addTextChangedListener(tcw);
	    codeEdit.addTextChangedListener(tcw);
	    rateEdit.addTextChangedListener(tcw);	    
        defaultCheck.setOnCheckedChangeListener(new DefaultCheckListener());
	    rateEdit.setSelectAllOnFocus(true);
	    // The rate field gets the numeric focus listener, configured with 4 and Amounts.ONE,
	    // instead of the dialog's own focus listener used by name and code.
	    NumericFocusListener rateFLML = new NumericFocusListener(4,false,false,Amounts.ONE);
	    rateEdit.setOnFocusChangeListener(rateFLML);
	    // Cleared last, after every listener is in place, so the dialog opens in an unedited
	    // state.
	    dirty = false;
	    nameEdit.requestFocus();
	    return dialog;
	}

    /**
     * Refreshes the title; a currency marked as default gets rate 1.
     */
    protected class DefaultCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The title is refreshed on every change; the rate text is rewritten only when the box
            // becomes checked, and unchecking leaves the rate as it is.
            refreshTitle();

            if ( isChecked ) {
              // This change reaches the rate field's TextChangeWatcher, because the listener is
              // attached after the watchers.
              rateEdit.setText(Amounts.ONE.format("0.0000"));
            }
        }
    }

    public void init(Currency2 currency, PosDatabase repository, ResourceProvider reloadCallback)
    {
        this.currency = currency;
        this.repository = repository;
        this.reloadCallback = reloadCallback;
    }

    @Override
	protected void onOk() {

        // The keyboard listener is removed before the permission request, whatever its outcome
        // turns out to be.
        keyboardManager.removeListener(this);

		// The permission result arrives through this callback. Validation, the duplicate check,
		// saving, refreshing and dismissing all happen inside it, and only when editing is
		// allowed.
		AuthCallback callback = new AuthCallback() {
		  @Override
		  public void onResult(boolean allowEdit) {

		    if( allowEdit ) {

                try {
                  readInput();
                  checkDuplicates(repository, currency);

                  // Reached only after both readInput and checkDuplicates pass; any exception
                  // skips dismiss, so the dialog stays open for correction.
                  repository.saveReceipt(currency, false);

                  if( reloadCallback != null )
                    reloadCallback.refresh();

                  dismiss();
                }
                catch (CodedException e) {
                  AppContext.getDialogs()
                    .showMessage(getActivity(),
                       getString(R.string.lt_dialog_mem_cu_notvalid),
                       e.getMessage(), new CancelHandler(CurrencyDialog.this));

                  // Maps the error code back to the edit field; any code without a case here, such
                  // as the -1 from the default clash, returns without moving focus.
                  ItemField field = ItemField.fromCode(e.getErrorCode());
                  TextView view;
                  switch (field) {
                    case vt01_Name:
                      view = nameEdit;
                      break;
                    case vt02_Code:
                      view = codeEdit;
                      break;
                    case vt03_Rate:
                      view = rateEdit;
                      break;
                    default:
                      return;
                  }
                
                  view.requestFocus();
                }
                catch (DatabaseException e) {
                  AppContext.getDialogs().showMessage(getActivity(),
                                     getString(R.string.app_err_DatabaseError),
                                     e.getMessage(),
                                     new CancelHandler(CurrencyDialog.this));
                }
		    }
		    else {

      		  // With the permission refused, the currency is not read or saved and the dialog
      		  // stays open behind the access-denied message.
      		  TAppAndroPos.getInstance().getPrinterConfig().showAccessDenied(
                  Permission.EditCurrencies,
                  getActivity(),
                  null,
      		      new CancelHandler(CurrencyDialog.this)
      		  );
		    }
		  }
		};

        TAppAndroPos.getInstance().getPrinterConfig().requestPermission(
            Permission.EditCurrencies,
            getActivity(),
            callback);
	}
}
