/*
 * Edits one customer record in a dialog. onCreateDialog binds the layout's fields, fills them from
 * the customer through populateFields, and only then attaches the change listeners, so loading
 * data does not mark the form as edited. When OK is pressed, the code asks for the edit-customers
 * permission. If it is granted, collectFormData validates the form and copies it into the
 * customer, checkKsefId checks the internal id, and the header and classifiers are written to the
 * database before both callbacks are notified. The update button runs checkVatStatus, which can
 * ask for confirmation and then starts VatLookupTask; its result fills in the VAT status, the
 * status date and an empty bank account.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.Customer;
import app.catalog.CodedException;
import app.catalog.CustomerDescription;
import app.catalog.CustomerField;
import app.client.lookup.ClientSearch;
import app.client.lookup.PayerDetails;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt3.CancelHandler;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.ResourceProvider;
import app.util.ResultCallback;
import app.vat.KasResponse;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Dialog do edycji kontrahenta.
 */
public class CustomerDialog extends MemDialogBase implements View.OnClickListener {

    /**
     * Record being edited, supplied by setDependencies. It must be set before the dialog is
     * created, because populateFields and getTitle read it. collectFormData writes the form values
     * straight into this object.
     */
    private Customer customer = null;
    /**
     * Database that onOk saves through: updateHeader for the record, then countByCategory for the
     * record and for each of its classifiers.
     */
    private PosDatabase customerManager = null;
    /**
     * Refreshed after a successful save; may be null, in which case nothing is refreshed.
     */
    private ResourceProvider editCallback = null;
    /**
     * Receives the id returned by countByCategory after a successful save; may be null.
     */
    private final ResultCallback resultCallback;

    private EditText nameField = null;  // Nazwa
    private TextView abbrevField = null;  // Skrót
    private TextView nipField = null;  // NIP
    private TextView streetField = null;  // Ulica
    private TextView postalCodeField = null;  // Kod pocztowy
    private TextView cityField = null;  // Miasto
    private TextView phoneField = null;  // Telefon
    private TextView emailField = null;  // E-mail
    private TextView bankAccountField = null;
    private TextView vatStatusField = null;
    private TextView vatStatusDateField = null;
    private TextView discountRateField = null;

    private Spinner thirdPartyRoleSpinner = null;
    private EditText ksefIdField = null;

    private CheckBox retailCheckBox = null;
    private CheckBox customerCheckBox = null;
    private CheckBox manufacturerCheckBox = null;
    private CheckBox supplierCheckBox = null;
    private CheckBox shopCheckBox = null;
    private CheckBox centralStoreCheckBox = null;

    // KSeF - Adres

    private TextView postalNameField = null;
    private TextView buildingNoField = null;
    private TextView apartmentNoField = null;
    private TextView voivodeshipField = null;
    private TextView countyField = null;
    private TextView communeField = null;

    /**
     * Date shown in vatStatusDateField. populateFields loads it from the customer and a successful
     * VAT lookup sets it to now. collectFormData saves this object, not a re-parse of the field
     * text, and only when the field is non-empty.
     */
    private CalendarDate vatStatusDate = null;
    private Spinner countrySpinner;

    /**
     * Keeps the cancel listener in the inherited cancelListener3 field and asks the base dialog
     * for full height.
     */
    public CustomerDialog(DialogInterface.OnCancelListener cancelListener, ResultCallback resultCallback) {
        this.cancelListener3 = cancelListener;
        this.resultCallback = resultCallback;
        this.setFullHeight(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base class builds the dialog and contentView, so every findViewById below depends on
        // this call running first.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // One watcher and one checkbox listener are shared by all fields, so any field's change
        // goes through the same handler.
        TextChangeWatcher watcher = new TextChangeWatcher();
        CheckBoxListener checkBoxListener = new CheckBoxListener();

        nameField = (EditText) contentView.findViewById(R.id.lt_dlg_cs_tvName);
        abbrevField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvNameAbbrev);
        nipField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvNip);
        streetField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvStreet);
        postalCodeField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvPostalCode);
        cityField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvCity);
        phoneField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvPhone);
        emailField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvEmail);
        bankAccountField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvBankAccount);
        vatStatusField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvVatPayerStatus);
        vatStatusDateField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvVatPayerStatusDate);
        discountRateField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvDiscountRate);
        retailCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbRetailCustomer);
        customerCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbCustomer);
        manufacturerCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbManufacturer);
        supplierCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbSupplier);
        shopCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbShop);
        centralStoreCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbCentralStore);

        // KSeF - Adres
        postalNameField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvPostalName);
        buildingNoField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvBuildingNo);
        apartmentNoField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvApartmentNo);
        voivodeshipField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvWojewodztwo);
        countyField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvPowiat);
        communeField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvGmina);

        thirdPartyRoleSpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_cs_sp_rolaPodmiotuTrzeciego);
        ksefIdField = (EditText) contentView.findViewById(R.id.lt_dlg_cs_identyfikatorWewnZNip);
        countrySpinner = (Spinner) contentView.findViewById(R.id.lt_dlg_cs_sp_country);

        // Each text field cast to EditText here must be an EditText in the layout, or the cast
        // throws ClassCastException. The bank account, VAT status and status date fields are not
        // registered here.
        this.attachFocusTouch(nameField);
        this.attachFocusTouch((EditText) abbrevField);
        this.attachFocusTouch((EditText) nipField);
        this.attachFocusTouch((EditText) streetField);
        this.attachFocusTouch((EditText) buildingNoField);
        this.attachFocusTouch((EditText) apartmentNoField);
        this.attachFocusTouch((EditText) postalCodeField);
        this.attachFocusTouch((EditText) cityField);
        this.attachFocusTouch((EditText) postalNameField);
        this.attachFocusTouch((EditText) voivodeshipField);
        this.attachFocusTouch((EditText) countyField);
        this.attachFocusTouch((EditText) communeField);
        this.attachFocusTouch((EditText) phoneField);
        this.attachFocusTouch((EditText) emailField);
        this.attachFocusTouch((EditText) discountRateField);

        // The dialog itself listens to focus so that its onFocusChange can copy the city into the
        // postal name when the city field loses focus.
        nameField.setOnFocusChangeListener(this);
        abbrevField.setOnFocusChangeListener(this);
        nipField.setOnFocusChangeListener(this);
        streetField.setOnFocusChangeListener(this);
        buildingNoField.setOnFocusChangeListener(this);
        apartmentNoField.setOnFocusChangeListener(this);
        postalCodeField.setOnFocusChangeListener(this);
        cityField.setOnFocusChangeListener(this);
        postalNameField.setOnFocusChangeListener(this);
        voivodeshipField.setOnFocusChangeListener(this);
        countyField.setOnFocusChangeListener(this);
        communeField.setOnFocusChangeListener(this);
        phoneField.setOnFocusChangeListener(this);
        emailField.setOnFocusChangeListener(this);
        vatStatusField.setOnFocusChangeListener(this);
        bankAccountField.setOnFocusChangeListener(this);
        vatStatusDateField.setOnFocusChangeListener(this);
        discountRateField.setOnFocusChangeListener(this);

        thirdPartyRoleSpinner.setOnFocusChangeListener(this);
        ksefIdField.setOnFocusChangeListener(this);
        countrySpinner.setOnFocusChangeListener(this);


        // Inicjuj dane

        populateFields();

        // Splinę oprogramowanie pod reakcję na zmiany wartości pół

        nameField.addTextChangedListener(watcher);
        // Text watchers and the checkbox listeners below are attached only after populateFields,
        // so filling in the stored values does not count as a user change.
        abbrevField.addTextChangedListener(watcher);
        nipField.addTextChangedListener(watcher);
        streetField.addTextChangedListener(watcher);
        buildingNoField.addTextChangedListener(watcher);
        apartmentNoField.addTextChangedListener(watcher);
        postalCodeField.addTextChangedListener(watcher);
        cityField.addTextChangedListener(watcher);
        postalNameField.addTextChangedListener(watcher);
        voivodeshipField.addTextChangedListener(watcher);
        countyField.addTextChangedListener(watcher);
        communeField.addTextChangedListener(watcher);
        phoneField.addTextChangedListener(watcher);
        emailField.addTextChangedListener(watcher);
        bankAccountField.addTextChangedListener(watcher);
        vatStatusField.addTextChangedListener(watcher);
        vatStatusDateField.addTextChangedListener(watcher);
        discountRateField.addTextChangedListener(watcher);

        retailCheckBox.setOnCheckedChangeListener(checkBoxListener);
        customerCheckBox.setOnCheckedChangeListener(checkBoxListener);
        manufacturerCheckBox.setOnCheckedChangeListener(checkBoxListener);
        supplierCheckBox.setOnCheckedChangeListener(checkBoxListener);
        shopCheckBox.setOnCheckedChangeListener(checkBoxListener);
        centralStoreCheckBox.setOnCheckedChangeListener(checkBoxListener);

        // Every text field selects all its text on focus except NIP, whose value is set only
        // through the numpad picker.
        nameField.setSelectAllOnFocus(true);
        abbrevField.setSelectAllOnFocus(true);
        nipField.setSelectAllOnFocus(false);
        streetField.setSelectAllOnFocus(true);
        buildingNoField.setSelectAllOnFocus(true);
        apartmentNoField.setSelectAllOnFocus(true);
        postalCodeField.setSelectAllOnFocus(true);
        cityField.setSelectAllOnFocus(true);
        postalNameField.setSelectAllOnFocus(true);
        voivodeshipField.setSelectAllOnFocus(true);
        countyField.setSelectAllOnFocus(true);
        communeField.setSelectAllOnFocus(true);
        phoneField.setSelectAllOnFocus(true);
        emailField.setSelectAllOnFocus(true);
        discountRateField.setSelectAllOnFocus(true);

        // This replaces the dialog listener set earlier on the discount field, so the dialog's own
        // onFocusChange, including the super call, no longer runs for that field.
        DecimalFocusListener decimalFocusListener = new DecimalFocusListener();
        discountRateField.setOnFocusChangeListener(decimalFocusListener);

        // Nie było jeszcze zmian w formularzu

        dirty = false;

        // Ustaw focus na nazwie, aby podpowiedzieć użytkownikowi, co powinien tu wstawić

        nameField.requestFocus();
        // After the focus request, the cursor is placed at position 0 so the name does not open
        // fully selected.
        nameField.setSelected(false);
        nameField.setSelection(0);

        // Nasłuchuj zdarzeń kliknięcia buttonów

        Button updateStatusButton = (Button)contentView.findViewById(R.id.lt_dlt_cs_btnUpdate);

        // Passing null means the user has not yet answered a question, so checkVatStatus first
        // checks whether today's status is already stored.
        updateStatusButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                CustomerDialog.this.checkVatStatus(null);
            }
        });

        // Tapping NIP opens the numpad picker, and TYPE_NULL stops the system keyboard from
        // editing it, so the picker's confirmed text is the only way to change NIP.
        nipField.setOnClickListener(this);

        nipField.setInputType(InputType.TYPE_NULL);

        return dialog;
    }

    /**
     * Must be called before the dialog is shown; onCreateDialog, getTitle and onOk all use these
     * values.
     */
    public void setDependencies(Customer customer, PosDatabase customerManager, ResourceProvider editCallback) {
        this.customer = customer;
        this.customerManager = customerManager;
        this.editCallback = editCallback;
    }

    @Override
    public void onClick(View v) {
        // Only the NIP field is routed here; the update button has its own listener.
        if(v == nipField)
            showNipPicker();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The base class handling runs first; the city rule below is added on top of it.
        super.onFocusChange(v, hasFocus);
        
        // When the city loses focus and the postal name is empty, the city is copied into it. For
        // example, city "X" with an empty postal name leaves both as "X", while a postal name that
        // is already filled is never overwritten.
        if (v == cityField && hasFocus == false) {
            String postalNameText = postalNameField.getText().toString();
            String cityText = cityField.getText().toString();
            if (postalNameText.isEmpty() && !cityText.isEmpty()) {
                postalNameField.setText(cityText);
            }
        }
    }

    // *** Narzędzia ************************************************************************************************************************

    private class DecimalFocusListener implements View.OnFocusChangeListener {
        /**
         * On focus gain it records the field in the inherited focusedEditText. On focus loss it
         * clears that field and rewrites the text as a two-decimal amount: "12.5" becomes "12.50",
         * and text for which Amounts.parse throws NumberFormatException becomes the formatted
         * zero.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (v instanceof TextView) {
                TextView tv = ((TextView) v);
                if (!hasFocus) {

                    // Kiedy ma stracić focus, waliduj to, co wprowadził operator

                    focusedEditText = null;

                    Decimal amount;
                    try {
                        amount = Amounts.parse(tv.getText().toString());
                    } catch (NumberFormatException ex) {
                        amount = Amounts.ZERO;
                    }

                    // Wstaw do pola właściwą wartość

                    tv.setText(formatAmount(amount));
                } else {
                    focusedEditText = (EditText) v;
                }
            }
        }
    }

    /**
     * Formats with the pattern "0.00", so populateFields and DecimalFocusListener show the
     * discount rate the same way; for example, 7 becomes "7.00".
     */
    private String formatAmount(Decimal amount) {
        return amount.format("0.00");
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_customer;
    }

    @Override
    protected String getTitle() {
        // An id of zero or less is treated as a new customer; otherwise the id is appended, giving
        // a title such as "... [id: 42]".
        if (customer.getId() <= 0)
            return getString(R.string.lt_dialog_mem_cs_newCustomer);

        return getString(R.string.lt_dialog_mem_cs_customer)+" [id: " + customer.getId() + "]";
    }

    /**
     * Returns true when at least one of the six given parts is not blank. Voivodeship, county and
     * commune are not checked, so a customer with only those filled still fails the address rule
     * in collectFormData.
     */
    public static boolean hasAnyAddressField(String streetName, String buildingNo, String apartmentNo,
                                              String postalCode, String city, String postalName) {
        // Sprawdza czy któreś z pól adresu jest wypełnione
        return !StringUtils.isBlank(streetName) || !StringUtils.isBlank(buildingNo) ||
               !StringUtils.isBlank(apartmentNo) || !StringUtils.isBlank(postalCode) ||
               !StringUtils.isBlank(city) || !StringUtils.isBlank(postalName);
    }

    @Override
    protected void onOk() {
        // The keyboard listener is removed before the permission request, which can show its own
        // dialog.
        keyboardManager.removeListener(this);

        // Runs when the permission check answers, possibly after an authorisation dialog.
        // Validation and saving happen only on success, in this order: collect and validate the
        // form, run beforeSave, check the internal id, then write the data. A validation exception
        // stops the sequence before anything is written.
        AuthCallback authCallback = new AuthCallback() {
            @Override
            public void onResult(boolean authorized) {
                if (authorized) {
                    try {

                        collectFormData();

                        beforeSave(customerManager, customer);

                        checkKsefId();

                        // Zapisz dane

                        customerManager.updateHeader(customer);

                        // The id returned here is the value later passed to
                        // resultCallback.onSuccess.
                        int customerId = customerManager.countByCategory(customer, false);

                        for(CustomerDescription custData : customer.buildClassifiers()) {
                            customerManager.countByCategory(custData, false);
                        }

                        // Powiadom czekających o zmianach

                        if(editCallback!=null)
                            editCallback.refresh();

                        // Wyślij rezultat

                        if (resultCallback != null)
                            resultCallback.onSuccess(customerId);

                        // Schowaj dialog
                        dismiss();

                    } catch (CodedException ex) {
                        // Shows the validation message and moves focus to the field named by the
                        // error code. Codes without a case, such as the discount rate, leave focus
                        // where it is, and the dialog stays open so the user can correct the form.
                        AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.lt_dialog_mem_cs_notvalid), ex.getMessage(), new CancelHandler(CustomerDialog.this));
                        CustomerField field = CustomerField.fromCode(ex.getErrorCode());
                        switch (field) {
                            case vt01_Name:
                                nameField.requestFocus();
                                break;
                            case vt02_Street:
                                streetField.requestFocus();
                                break;
                            case vt03_City:
                                cityField.requestFocus();
                                break;
                            case vt04_Nip:
                                nipField.requestFocus();
                                break;
                            case vt05_PostalCode:
                                postalCodeField.requestFocus();
                                break;
                        }
                    } catch (DatabaseException e) {
                        // A database failure is logged and shown; the dialog stays open and
                        // neither callback runs.
                        AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd podczas zapisywania kontrahenta", e);
                        AppContext.getAlertService().showErrorCancellable(getActivity(), getString(R.string.app_err_DatabaseError), e.getMessage(), new CancelHandler(CustomerDialog.this));
                    }
                } else {
                    // Without permission, nothing is collected or saved, and the access-denied
                    // message is shown.
                    TAppAndroPos.getInstance().getAuthHandler().showAccessDenied(Permission.EditCustomers, getActivity(), null, new CancelHandler(CustomerDialog.this));
                }

            }
        };

        // Starts the flow; everything else in onOk happens inside authCallback.
        TAppAndroPos.getInstance().getAuthHandler().requestPermission(Permission.EditCustomers, getActivity(), authCallback);
    }

    /**
     * Validates in a fixed order and throws CodedException at the first failure: the name must be
     * non-empty and printable, street and city printable, NIP and postal code made only of nipON
     * characters, at least one address part filled, the discount rate parseable, and at least one
     * type ticked. The discount rate is stored on the customer before the type check; the other
     * values are copied only after all checks pass.
     */
    private void collectFormData() throws CodedException {
        String name;
        String abbrev;
        String nip;

        String streetName;
        String buildingNo;
        String apartmentNo;
        String postalCode;
        String cityName;
        String postalName;

        char[] printableChars = StringUtils.PRINTABLE_CHARS;
        // Only digits, uppercase letters and a hyphen are allowed here. For example, "00-950"
        // passes, but "00 950" fails because of the space, and lowercase letters fail as well.
        char[] nipON = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z','-'};
        String DodatkoweId;

        // Zbieraj dane z formularza

        name = nameField.getText().toString();
        if(name.isEmpty()) throw new CodedException(getString(R.string.lt_dialog_mem_cs_nameIsEmpty),CustomerField.vt01_Name.getCode());
        if(StringUtils.containsOtherThan(name,printableChars)) throw new CodedException(getString(R.string.lt_dialog_mem_cs_nameContainsNotPrintables), CustomerField.vt01_Name.getCode());

        streetName = streetField.getText().toString();
        if(StringUtils.containsOtherThan(streetName,printableChars)) throw new CodedException(getString(R.string.lt_dialog_mem_cs_streetContainsNotPrintables), CustomerField.vt02_Street.getCode());

        cityName = cityField.getText().toString();
        if(StringUtils.containsOtherThan(cityName,printableChars)) throw new CodedException(getString(R.string.lt_dialog_mem_cs_cityContainsNotPrintables), CustomerField.vt03_City.getCode());

        nip = nipField.getText().toString();

        if(StringUtils.containsOtherThan(nip,nipON)) throw new CodedException(getString(R.string.lt_dialog_mem_cs_nipContainsNotValid), CustomerField.vt04_Nip.getCode());

        postalCode = postalCodeField.getText().toString();
        if(StringUtils.containsOtherThan(postalCode,nipON)) throw new CodedException(getString(R.string.lt_dialog_mem_cs_postalCodeContainsNotValid), CustomerField.vt05_PostalCode.getCode());

        // Zbieranie danych KSeF - Adres

        buildingNo = buildingNoField.getText().toString();
        apartmentNo = apartmentNoField.getText().toString();
        postalName = postalNameField.getText().toString();

        // With all six address inputs blank, save stops with the "at least one address field"
        // message, which carries no field code.
        if (!hasAnyAddressField(streetName,buildingNo,apartmentNo,postalCode,cityName,postalName))
            throw new CodedException(getString(R.string.lt_dialog_mem_cs_atLeastOneAddressField));


        abbrev = abbrevField.getText().toString();

        // A parse failure is rethrown through throwBadFieldValue with the NumberFormatException as
        // cause, so the message names the discount rate field.
        try {
            customer.setDiscountRate(Amounts.parse(discountRateField.getText().toString()));
        } catch (NumberFormatException ex) {
            throwBadFieldValue(R.string.lt_dialog_mem_cs_discountRate, CustomerField.vt06_DiscountRate, ex);
        }

        boolean isRetail = retailCheckBox.isChecked();
        boolean isCustomer = customerCheckBox.isChecked();
        boolean isManufacturer = manufacturerCheckBox.isChecked();
        boolean isSupplier = supplierCheckBox.isChecked();
        boolean isShop = shopCheckBox.isChecked();
        boolean isCentralStore = centralStoreCheckBox.isChecked();

        if (!isRetail && !isCustomer && !isManufacturer && !isSupplier && !isShop && !isCentralStore)
            throw new CodedException(getString(R.string.lt_dialog_mem_cs_atLeastOneTypeMustBeSet));

        customer.setName(name);
        customer.setNameAbbrev(abbrev);
        customer.setNip(nip);

        // Zapis danych KSeF - Adres

        customer.setStreet(streetName);
        customer.setBuildingNo(buildingNo);
        customer.setApartmentNo(apartmentNo);
        customer.setPostalCode(postalCode);
        customer.setPostalName(postalName);
        customer.setCity(cityName);
        customer.setVoivodeship(voivodeshipField.getText().toString());
        customer.setCounty(countyField.getText().toString());
        customer.setCommune(communeField.getText().toString());

        customer.setPhone(phoneField.getText().toString());
        customer.setEmail(emailField.getText().toString());
        customer.setBankAccount(bankAccountField.getText().toString());

        // An empty status field leaves the customer's stored status unchanged instead of clearing
        // it; the status date below follows the same rule.
        if(!vatStatusField.getText().toString().isEmpty())
            customer.setVatStatus(KasResponse.VatStatus.parse(vatStatusField.getText().toString()));

        if(!vatStatusDateField.getText().toString().isEmpty())
            customer.setVatStatusDate(vatStatusDate);

        customer.setRetailCustomer(isRetail);
        customer.setCustomer(isCustomer);
        customer.setManufacturer(isManufacturer);
        customer.setSupplier(isSupplier);
        customer.setShop(isShop);
        customer.setCentralStore(isCentralStore);


        // The spinner holds only the non-empty role labels from populateFields, and the selected
        // label is mapped back to its numeric code.
        int invoiceRole = CustomerDescription.InvoiceRole.codeOfLabel(thirdPartyRoleSpinner.getSelectedItem().toString());

        customer.setThirdPartyRole(invoiceRole);

        // Zapis IdWewnetrzny

        DodatkoweId = ksefIdField.getText().toString();

        customer.setInternalId(DodatkoweId);

        // Zapis wybranego kraju

        String value = countrySpinner.getSelectedItem().toString();
        // The country spinner shows names, so the selected text is turned back into a dictionary
        // id before it is stored.
        int kod = customer.getCountryDictionary().getIdByNameOrCode(value);
        customer.setCountryCode(kod);
    }

    /**
     * An empty id passes. Otherwise the length must be 16, the first hyphen must have 10
     * characters before it, and the slice from the hyphen to the second-to-last character must be
     * 5 long. For example, "1234567890-ABCDE" has length 16, the hyphen at index 10 and
     * substring(10,15) of length 5, so it passes. An id without a hyphen leaves posInt at 0 and
     * fails.
     */
    private void checkKsefId() throws CodedException{
        String identWew = ksefIdField.getText().toString();
        int length = ksefIdField.getText().toString().length();
        int posInt = 0;
        int posMinus = 0;

        if(identWew.contains("-")){
            posInt = (identWew.substring(0, identWew.indexOf("-"))).length();
            posMinus = (identWew.substring(identWew.indexOf("-"),identWew.length()-1)).length();
        }

        if (!identWew.isEmpty() && (length!=16 || posInt!=10 || posMinus!=5)){
            String alarmKsefIdMsg = getString(R.string.ksef_identyfikator_wewnetrzny_error);
            throw new CodedException(alarmKsefIdMsg);
        }
    }

    /**
     * Has an empty body, so the call in onOk does not change the customer.
     */
    private void beforeSave(PosDatabase customerManager, Customer customer) {
    }

    /**
     * Always throws. When a cause is given, the exception carries the cause but no field code.
     * Without a cause, it carries the field's code so that onOk can focus the field. The message
     * is the bad-value text followed by the field label in quotes.
     */
    private void throwBadFieldValue(int key, CustomerField field, Throwable cause) throws CodedException {
        if(cause!=null)
            throw new CodedException(getString(R.string.lt_dialog_mem_badFieldValue)+" \""+getString(key)+"\"",cause);
        else
            throw new CodedException(getString(R.string.lt_dialog_mem_badFieldValue)+" \""+getString(key)+"\"",field.getCode());
    }

    /**
     * Copies every customer value into the form and builds both spinners. It runs before the
     * listeners are attached, so none of these setText or setChecked calls count as edits.
     */
    private void populateFields() {
        nameField.setText(customer.getName());
        abbrevField.setText(customer.getNameAbbrev());
        nipField.setText(customer.getNip());
        streetField.setText(customer.getStreet());

        buildingNoField.setText(customer.getBuildingNo());
        apartmentNoField.setText(customer.getApartmentNo());
        postalCodeField.setText(customer.getPostalCode());
        cityField.setText(customer.getCity());

        postalNameField.setText(customer.getPostalName());
        voivodeshipField.setText(customer.getVoivodeship());
        countyField.setText(customer.getCounty());
        communeField.setText(customer.getCommune());

        phoneField.setText(customer.getPhone());
        emailField.setText(customer.getEmail());
        bankAccountField.setText(customer.getBankAccount());
        // A missing VAT status is shown as an empty field, which collectFormData then skips.
        vatStatusField.setText(customer.getVatStatus() == null ? "" : customer.getVatStatus().toString());
        discountRateField.setText(formatAmount(customer.getDiscountRate()));
        vatStatusDate = customer.getVatStatusDate();
        vatStatusDateField.setText(customer.getVatStatusDate() == null ? "" : customer.getVatStatusDate().format2("dd-MM-yyy"));
        retailCheckBox.setChecked(customer.isRetailCustomer());
        customerCheckBox.setChecked(customer.isCustomer());
        manufacturerCheckBox.setChecked(customer.isManufacturer());
        supplierCheckBox.setChecked(customer.isSupplier());
        shopCheckBox.setChecked(customer.isShop());
        centralStoreCheckBox.setChecked(customer.isCentralStore());

        // Roles with an empty label are left out of the list, so they cannot be chosen in the
        // spinner.
        ArrayList<String> labels = new ArrayList<>();
        for (CustomerDescription.InvoiceRole invoiceRole : CustomerDescription.InvoiceRole.values()) {
            if (!invoiceRole.getLabel().isEmpty())
                labels.add(invoiceRole.getLabel());
        }
        ArrayAdapter<String> invoiceRoleAdapter = new ArrayAdapter<>(requireContext(), selectedItemLayout, labels);
        invoiceRoleAdapter.setDropDownViewResource(getDefaultId());
        focusSpinner(thirdPartyRoleSpinner);
        thirdPartyRoleSpinner.setAdapter(invoiceRoleAdapter);

        // Selects the customer's current role by matching its name against the adapter's labels.
        int pos = invoiceRoleAdapter.getPosition(customer.getThirdPartyRoleName());

        thirdPartyRoleSpinner.setSelection(pos);

        // Identyfikator
        ksefIdField.setText(customer.getInternalIdNip());

        countrySpinner.setSelection(pos);

        // The default country is looked up in list mode when any one of these three application
        // settings is on.
        Boolean ustawLista = TAppAndroPos.getInstance().isCountryListMode() || TAppAndroPos.getInstance().isCountryListRequired() || TAppAndroPos.getInstance().getCountryListModule().isActive();
        Boolean listaZKraju = false;

        ArrayList<CharSequence> listaKrajow = customer.getCountryNames();
        // When a default country exists, the empty entry is removed from the names, so the list
        // offers no blank choice and listaZKraju records this.
        if(customer.getDefaultCountryCode(ustawLista) > 0){
            listaKrajow = customer.getCountryNames();
            listaKrajow.remove("");
            listaZKraju = true;
        }

        ArrayAdapter<CharSequence> countryAdapter = new ArrayAdapter<>(requireContext(), selectedItemLayout, listaKrajow);
        countryAdapter.setDropDownViewResource(getDefaultId());
        focusSpinner(countrySpinner);
        countrySpinner.setAdapter(countryAdapter);

        String kraj = "";


        // Country selection order: the customer's own country name when the dictionary knows its
        // code; otherwise the default country when the list has no blank entry; otherwise the
        // first item, and the method returns early.
        if(customer.getCountryDictionary().getNameById(customer.getCountryCode()).isEmpty()){
            if(listaZKraju) kraj = customer.getCountryDictionary().getNameById(customer.getDefaultCountryCode(ustawLista));
            else {
                countrySpinner.setSelection(0);
                return;
            }
        }
        else kraj = customer.getCountryDictionary().getNameById(customer.getCountryCode());

        pos = countryAdapter.getPosition(kraj);
        countrySpinner.setSelection(pos);
    }

    /**
     * The answer drives a small state machine. null means not asked yet: if the stored status date
     * is today the user is asked whether to update again, otherwise the method calls itself with
     * YES. YES starts the lookup with a progress dialog, and NO does nothing. An empty NIP only
     * shows an info message, whatever the answer.
     */
    private void checkVatStatus(AlertService.DialogResult answer) {
        String nipText = nipField.getText().toString();
        if(nipText.isEmpty()) {
            AppContext.getAlertService().showInfo(getActivity(), R.string.lt_dialog_mem_cs_nonip);
        } else if(answer== AlertService.DialogResult.YES){
            final DelayedProgressDialog progressDialog = new DelayedProgressDialog(getContext());
            progressDialog.setTitle(R.string.app_progress_defaultMessage);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.showDelayed(getActivity());

            ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, getActivity());

            VatLookupTask task = new VatLookupTask(this, reporter);
            // The NIP text is handed to the background task; its result comes back in
            // onPostExecute on the UI thread.
            task.execute(nipText);


        }else if(answer== AlertService.DialogResult.NO) {
            return;
        }
        else {
            String dateText = vatStatusDateField.getText().toString();

            if(!dateText.isEmpty()){
                try {
                    CalendarDate vatDate = DateUtils.parse("dd-MM-yyyy", dateText);
                    CalendarDate today = DateUtils.now();

                    // Only day, month and year are compared, so a lookup made earlier the same day
                    // counts as current and triggers the question.
                    if (vatDate.getDayOfMonth() == today.getDayOfMonth() &&
                            vatDate.getMonth() == today.getMonth() &&
                            vatDate.getYear() == today.getYear()) {
                        // askQuestion returns the chosen answer directly, so it runs on a separate
                        // thread and the answer is handed back to the UI thread before
                        // checkVatStatus is re-entered.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AlertService.DialogResult answer = AppContext.getAlertService().askQuestion(getActivity(),
                                        R.string.lt_dialog_mem_cs_dataupdated, R.string.lt_dialog_mem_cs_doYouWantToUpdate, false);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkVatStatus(answer);
                                    }
                                });
                            }
                        }).start();
                        return;
                    }

                }catch (Exception e){
                    // A status date that does not parse as dd-MM-yyyy shows an error and stops
                    // without a lookup.
                    AlertService alertService = AppContext.getAlertService();
                    alertService.showError(getActivity(), R.string.lt_dialog_mem_cs_errordate);
                    return;
                }
            }
            // An empty date, or a date other than today, goes straight to the lookup path.
            checkVatStatus(AlertService.DialogResult.YES);
        }
    }

    /**
     * Opens the numpad dialog used to enter the NIP. Confirming writes the entered text into the
     * NIP field, and cancelling calls onResult. Text typed without confirming is ignored, because
     * onValueChanged is empty.
     */
    private void showNipPicker() {

        NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {

            @Override
            public void onValueChanged(String text) {

            }

            @Override
            public void onCancel2() {
                onResult();
            }

            @Override
            public void onConfirm(Decimal value, String text, String comment) {
                nipField.setText(text);
            }
        };

        NumpadDialog nipPickerDlg = new NumpadDialog(getString(R.string.activity_cr_SrchEnterNip), "", 0, false, "",
                true, false, false, true, listener, false);
        // Letter input in the picker is enabled only when the device reports a hardware keyboard.
        nipPickerDlg.setAbcEnabled(TAppAndroPos.getInstance().getDeviceInfo().isKeyboardPresent());
        nipPickerDlg.show(getFragmentManager(), "");
    }

    // *** Zadania asynchroniczne ************************************************************************

    private static class VatLookupTask extends AsyncTask<String, Void, KasResponse> {
        /**
         * Static nested task that holds the dialog explicitly; the search providers are taken from
         * the application when the task is created.
         */
        private ClientSearch providers = TAppAndroPos.getInstance().getClientSearch();
        private CustomerDialog customerDialog;
        private ProgressDialogReporter reporter;

        VatLookupTask(CustomerDialog customerDialog, ProgressDialogReporter reporter) {
            this.customerDialog = customerDialog;
            this.reporter = reporter;
        }

        @Override
        protected KasResponse doInBackground(String... params ) {

            try {

                reporter.setStageDescription(customerDialog.getString(R.string.lt_dialog_mem_cs_downloadingData));

                String vatNumber = params[0];
                vatNumber = StringUtils.urlDecode(vatNumber, StringUtils.DEFAULT_CHARSET);

                StringUtils.setTimeout(5000);

                PayerDetails details = null;

                try {
                    details = providers.findDocument(vatNumber,null);

                    if (details == null || !(details instanceof KasResponse))
                        return null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return (KasResponse) details;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(KasResponse details) {

            try {
                if (!customerDialog.isStarted()) {
                    AppContext.getLogger().log(Level.WARNING, "Pobrane dane płatnika VAT, lecz okno TDialogMem_Customer zostało już zamknięte. Kończę więc pracę.");
                    return;
                }

                if (details == null) {
                    AppContext.getAlertService().showErrorMessage(customerDialog.getActivity(), R.string.lt_dialog_mem_cs_noConnection, R.string.lt_dialog_mem_cs_noConnection2);
                } else {
                    if (details.hasError()) {
                        AppContext.getAlertService().showErrorDialog(customerDialog.getActivity(), "Błąd", details.getErrorMessage());
                    } else {
                        customerDialog.vatStatusDate = DateUtils.now();
                        customerDialog.vatStatusDateField.setText(customerDialog.vatStatusDate.format2("dd-MM-yyyy"));
                        customerDialog.vatStatusField.setText((details.getVatStatus() == null) ? "" : details.getVatStatus().toString());
                        if (customerDialog.bankAccountField.getText().length() == 0 && details.getAccountNumbers().size() > 0) {
                            customerDialog.bankAccountField.setText(details.getAccountNumbers().get(0));
                        }
                    }
                }
            }catch(Throwable t){
                AppContext.getLogger().logWithCause(Level.SEVERE, t.getMessage(), t);
            } finally {
                if(reporter != null)
                    reporter.release();
            }
        }
    }
}
