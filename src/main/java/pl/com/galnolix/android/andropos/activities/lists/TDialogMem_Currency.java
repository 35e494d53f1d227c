package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.galnolix.an.util.NumberUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.database.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.database.model.CurrencyInfo;
import pl.com.galnolix.android.database.model.ValidatedField;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.access.ActionCallback;
import pl.com.galnolix.android.access.ScreenType;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.at.amount.Amount;
import decimal.Amounts;

public class TDialogMem_Currency extends TDialogMem_Base {
	private CurrencyInfo currency = null;
	private BarcodeFormatStore currencyStore = null;
	private ChangeListener2 refreshListener2 = null;
	
	private TextView nameEdit = null;
	private TextView codeEdit = null;
	private TextView rateEdit = null;
	private CheckBox defaultCheckBox = null;

	/**
	 * Listener dla pola defaultCheckBox
	 */
	protected class DefaultCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {

			// Zaznaczenie przepuszczamy niezaleznie od tego, co w polu rateEdit. 
			// Moze byc wartosc rozna od zera
			markDirty();
			
			// Jezeli checkBox jest zaznaczony, zmieniamy kurs waluty na jeden
			if (isChecked) {
				// Checking default sets the rate to 1 shown as "1.0000"; unchecking leaves the
				// rate as it is.
				rateEdit.setText(Amounts.ONE.format("0.0000"));
			}
		}
	}	
	
	/**
	 * Konstruktor okna dialogowego.
	 * 
	 * @param onCancelListener
	 */
	public TDialogMem_Currency(DialogInterface.OnCancelListener onCancelListener) {
		cancelListener2 = onCancelListener;
		// Na urzadzeniach SunmiPortrait i Pax okno dialogowe
		// zajmuje pelna wysokosc
		if( AppServices.getInstance().getHardware().getDeviceInfo()
				.isAnyType(DeviceInfo.DeviceType.SunmiPortrait, DeviceInfo.DeviceType.Pax) )
			setFullHeight(true);		
	}
	
	/**
	 * Metoda sprawdza unikalności wartości 'name'; 'code' i 'default'
	 * @param currencyStore
	 * @param currency
	 * @throws DatabaseException
	 * @throws ValidationException
	 */
	private void checkUnique(BarcodeFormatStore currencyStore, CurrencyInfo currency)
			throws DatabaseException, ValidationException {
		// Name is tested before code, so a record that matches both reports only the name clash.
		for (CurrencyInfo cmpCurrency : currencyStore.loadCurrencies(false, true, false).getList()) {			
			// Dopuszczamy tylko unikalne wartosci 'name' i 'code'. 
			// Istniejace rekordy pomijamy.
			if (cmpCurrency.getId() != currency.getId()
					&& cmpCurrency.getName().equals(currency.getName())) {
				throw new ValidationException(a(R.string.lt_dialog_mem_cu_nameExists)+".", ValidatedField.vt01_Name.getId());
			}
			if (cmpCurrency.getId() != currency.getId()
					&& cmpCurrency.getCode().equals(currency.getCode())) {
				throw new ValidationException(a(R.string.lt_dialog_mem_cu_codeExists)+".", ValidatedField.vt02_Code.getId());
			}
			// Jezeli chcemy wlaczyc opcje 'defaultCheck' i istnieje juz inny rekord z taka opcja, 
			// to istnieje nieunikalnosc.
			if (cmpCurrency.getId() != currency.getId() 
					&& currency.isDefault() 
					&& cmpCurrency.isDefault()) {
				throw new ValidationException(a(R.string.lt_dialog_mem_cu_defaultExists)+".", -1);
			}
		}
	}
	
	/**
	 * Metoda uzupelnia pola formularza wartosciami
	 * z obiektu currency
	 */
	private void showBlurredBackground() {
		nameEdit.setText(currency.getName());
		codeEdit.setText(currency.getCode());
		rateEdit.setText(currency.getRate().format("0.0000"));
		defaultCheckBox.setChecked(currency.isDefault());
	}
	
	/**
	 * Metoda sprawdza poprawnosc wprowadzonych wartosci pol formularza
	 * i uzupelnia obiekt currency
	 * 
	 * @throws ValidationException
	 */
	private void readFormValues() throws ValidationException {
		
		String name = nameEdit.getText().toString();
		String code = codeEdit.getText().toString();
		String rateText = rateEdit.getText().toString();		
		boolean defaultCheck = defaultCheckBox.isChecked();
		
		if (name.isEmpty())
			throw new ValidationException(a(R.string.lt_dialog_mem_cu_nameIsEmpty),
					ValidatedField.vt01_Name.getId());
		
		if (code.isEmpty())
			throw new ValidationException(a(R.string.lt_dialog_mem_cu_codeIsEmpty),
					ValidatedField.vt02_Code.getId());
		
		if (rateText.isEmpty())
			throw new ValidationException(a(R.string.lt_dialog_mem_cu_rateIsEmpty),
					ValidatedField.vt03_Rate.getId());	
		
		// Sprawdzenie formatu 'code'
		if (code.length() != 3
				|| NumberUtils.hasInvalidChars(code, NumberUtils.LETTERS))
			throw new ValidationException(a(R.string.lt_dialog_mem_cu_codeFormat), ValidatedField.vt02_Code.getId());

		// These setters run before the rate is parsed, so a bad rate still leaves the new name,
		// code and default flag in the currency object.
		currency.setName(name);
		currency.setCode(code);
		currency.setDefault(defaultCheck);
		try {
			// Sprawdzanie poprawnosci wartosci kursu
			Amount value = Amounts.parse(rateText).round(4);
			if (value.isZero() || value.isNegative())
				throw new NumberFormatException();
			currency.setRate(value);
		} catch (NumberFormatException e) {
			throw new ValidationException(a(R.string.lt_dialog_mem_badFieldValue)
					+" \""+a(R.string.lt_dialog_mem_cu_Rate)+"\"",ValidatedField.vt03_Rate.getId());
		}
	}

	/**
     * Metoda tworzy wyglad okna dialogowego
     * i inicjalizuje wszystkie jego elementy wizualne
	 */
	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.createDialog(savedInstanceState);
		
		TextChangeListener textChangeListener =
				new pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base.TextChangeListener();
		
		// Ustawienie uchwytow do elementow tekstowych
		nameEdit = (TextView) contentView.findViewById(R.id.lt_dlg_mem_cu_etName);
		codeEdit = (TextView) contentView.findViewById(R.id.lt_dlg_mem_cu_etCode);
		rateEdit = (TextView) contentView.findViewById(R.id.lt_dlg_mem_cu_etRate);	
		defaultCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_mem_cu_cbDefault);
		
		// Rejestracja pol formularza
		registerEditText((EditText) nameEdit);
		registerEditText((EditText) codeEdit);
		registerEditText((EditText) rateEdit);
		
		nameEdit.setOnFocusChangeListener(this);
		codeEdit.setOnFocusChangeListener(this);

		// Wypelnienie pol formularza danymi z obiektu waluty
		showBlurredBackground();
		
		TAppAndroPos appAndroPos = TAppAndroPos.getApp();
		// On terminal devices without a physical keyboard, everything is hidden except the
		// lt_dialog_mem view, and the OK button stays hidden.
		if( !(appAndroPos.hasPhysicalKeyboard()) && appAndroPos.isTerminalDevice() ) {
		    ViewUtils.setVisibleRecursive(contentView, false);
		    ViewUtils.setVisibleRecursive(contentView.findViewById(R.id.lt_dialog_mem), true);
			ViewUtils.setVisibleRecursive(contentView.findViewById(R.id.dlg_mem_btnOk), false);
		}
		
		// Dodany TextChangeListener, 
		// ktory bedzie reagowac na wszelkie zmiany pol formularza
		nameEdit.addTextChangedListener(textChangeListener);
		codeEdit.addTextChangedListener(textChangeListener);
		rateEdit.addTextChangedListener(textChangeListener);		
		defaultCheckBox.setOnCheckedChangeListener(new DefaultCheckChangeListener());
		
		
		// Przypisanie obiektow odpowiedzialnych za obsluge tekstow
		rateEdit.setSelectAllOnFocus(true);
		// This replaces the focus listener on rateEdit; only the name and code fields keep the
		// dialog itself as their focus listener.
		rateEdit.setOnFocusChangeListener(
				new pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base.NumericFocusListener(4, false, false, Amounts.ONE));
		
		// Filling the fields above fires the text listeners; resetting the flag here keeps the
		// freshly opened dialog unmodified.
		modified = false;		
		nameEdit.requestFocus();
		
		return dialog;		
	}

	/**
	 * Metoda ustawiajaca dane obiektu
	 * @param currency
	 * @param currencyStore
	 * @param refreshListener2
	 */
	public void setData(CurrencyInfo currency, BarcodeFormatStore currencyStore, ChangeListener2 refreshListener2) {
		this.currency = currency;
		this.currencyStore = currencyStore;
		this.refreshListener2 = refreshListener2;
	}	

	/**
	 * Metoda zwraca id layout'u okna dialogowego
	 */
	@Override
	protected int isPaymentTerminal() {
		return R.attr.alt_dialog_mem_currency;
	}
	
	/**
	 * Metoda zwraca tytul okna dialogowego
	 */
	@Override
	protected String registerKeyboardListener() {
		// Jezeli ID biezacego obiektu <= 0, to jest to nowa waluta
		if( currency.getId() <= 0 )
			return a(R.string.lt_dialog_mem_cu_newCurrency);
		else {
			return a(R.string.lt_dialog_mem_cu_currency)+" [id: "+currency.getId()+"]";
		}
	}	
	
	
	/**
	 * Zatwierdzenie formularza po sprawdzeniu uprawnien do edycji walut
	 */
	@Override
	protected void applyWindowFlags() {
		
		dialogRegistry.b(this);
		
		ActionCallback callback = new ActionCallback() {
			@Override
			public void actionPerformed(boolean logout) {
				// The flag comes from the access check: true means the user may edit currencies,
				// false shows the no-access report and nothing is read or saved.
				if (logout) {
					try { 
						// Order matters: readFormValues fills the currency object from the form,
						// so the uniqueness check and the save both see the edited values.
						readFormValues();
						checkUnique(currencyStore, currency);
						currencyStore.saveCurrency(currency, false);
						// A null refresh listener is allowed; the list just is not refreshed.
						if (refreshListener2 != null) refreshListener2.onChanged();
						a();
					} catch (ValidationException vex) {
						TAppAndroPos.getDialogs().showError(u(), a(R.string.lt_dialog_mem_cu_notvalid), 
								vex.getMessage(), 
								new DialogCallback(TDialogMem_Currency.this));
						// The focus moves to the field named in the exception; the default check
						// throws with -1, which matches none of these cases, so focus stays put.
						switch (ValidatedField.fromId(vex.getFieldId())) {
							case vt01_Name:								
								nameEdit.requestFocus();
								break;
							case vt02_Code:
								codeEdit.requestFocus();
								break;
							case vt03_Rate:
								rateEdit.requestFocus();
								break;
						}
					} catch (DatabaseException dbe){
						AppServices.getDialogs().showError(u(),a(R.string.app_err_DatabaseError),dbe.getMessage(),
								new DialogCallback(TDialogMem_Currency.this));
					}
				} else {	
					TAppAndroPos.getApp().getAccessManager()
						.reportNoAccess(ScreenType.EditCurrencies, u(), null, 
							new DialogCallback(TDialogMem_Currency.this));	
				}
			}
		};

		TAppAndroPos.getApp().getAccessManager()
				.checkAccess(ScreenType.EditCurrencies, u(), callback);

	}		
	
}
