/*
 * A form dialog for creating or editing one Customer record, with a NIP-driven lookup of VAT payer
 * status and bank account data. setCustomer must supply the record and store before createDialog
 * runs, because createDialog fills the form from that record. The Update button leads to
 * confirmSave, which starts a NipLookupTask in the background and fills the VAT and bank fields
 * when it finishes. The save path is applyWindowFlags: after a permission check it validates the
 * form, copies it into the customer, and passes the customer and its addresses to the store.
 * Afterwards it notifies the refresh and result listeners and closes the dialog.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collection;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.TDialogNum;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.DialogManager.DialogAnswer;
import pl.com.galnolix.android.database.BarcodeFormatStore;
import app.db.DatabaseException;
import app.catalog.Customer;
import pl.com.galnolix.android.database.model.CustomerAddress;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.database.model.ValidationField;
import pl.com.galnolix.android.permissions.ActionCallback;
import pl.com.galnolix.android.permissions.ScreenType;
import pl.com.galnolix.android.ui.ChangeListener2;
import app.util.ResultCallback;
import pl.com.galnolix.types.date.DateCalculator;
import pl.com.galnolix.types.date.DateCalculatorFactory;
import pl.com.galnolix.types.money.Amount;
import pl.com.galnolix.tools.text.NumberUtils;
import pl.com.galnolix.data.DataObject;
import pl.com.galnolix.data.DataService;
import pl.com.galnolix.data.lookup.CustomerLookupResult;

/**
 * Handles its own clicks so that a tap on the NIP field opens the numeric or alphanumeric entry
 * dialog instead of the soft keyboard.
 */
public class TDialogMem_Customer extends TDialogMem_Base implements View.OnClickListener {
    
    /**
     * The record being edited; it is read by writeCustomerToForm and registerKeyboardListener and
     * written by showBlurredBackground, so it must be set through setCustomer before the dialog is
     * built.
     */
    private Customer customer = null;
    /**
     * Store that receives the customer and each of its addresses in applyWindowFlags.
     */
    private BarcodeFormatStore database = null;
    /**
     * Optional; when non-null it is refreshed after a successful save so that a calling list can
     * reload.
     */
    private ChangeListener2 refreshListener3 = null;
    /**
     * Optional; when non-null it receives the int returned by the second store call after a
     * successful save.
     */
    private final ResultCallback resultListener3;

    // komponenty okna dialogowego
    private EditText nameField = null;
    private TextView nameAbbrevField = null;
    private TextView nipField = null;
    private TextView streetField = null;
    private TextView postalCodeField = null;
    private TextView cityField = null;
    private TextView phoneField = null;
    private TextView emailField = null;
    private TextView bankAccountField = null;
    private TextView vatPayerStatusField = null;
    private TextView vatPayerStatusDateField = null;
    /**
     * Date object shown in vatPayerStatusDateField; it is replaced by writeCustomerToForm and by a
     * successful lookup, and is what gets stored, not the parsed field text.
     */
    private DateCalculator vatPayerStatusDate = null;
    private CheckBox retailCustomerCheckBox = null;
    private CheckBox customerCheckBox = null;
    private CheckBox manufacturerCheckBox = null;
    private CheckBox supplierCheckBox = null;
    private CheckBox shopCheckBox = null;
    private CheckBox centralStoreCheckBox = null;
    private TextView postalNameField = null;
    private TextView buildingNoField = null;
    private TextView apartmentNoField = null;
    private TextView voivodeshipField = null;
    private TextView countyField = null;
    private TextView communeField = null;


    /**
     * Entered with null from the Update button and re-entered with YES or NO after a question. For
     * example, with NIP "1234567890" and a date field holding today's date, a null answer asks the
     * user; YES starts the lookup and NO does nothing. With an older or empty date, null leads
     * straight to confirmSave(YES) and the lookup.
     */
    private void confirmSave(DialogAnswer dialogAnswer) {

        String nip = nipField.getText().toString();

        // Without a NIP there is nothing to look up, so only a warning is shown.
        if (!nip.isEmpty()) {
            // YES and NO answers return here, so the date check below only runs for the first,
            // null call.
            if (dialogAnswer == DialogAnswer.YES) {
                // Pobierz dane kontrahenta na podstawie NIP
                new NipLookupTask(this).execute(nip);
                return;
            } else if (dialogAnswer == DialogAnswer.NO) {
                return;
            }

            // An empty date means no earlier lookup is recorded, so the code goes straight to the
            // lookup without asking.
            String vatPayerStatusDateStr = vatPayerStatusDateField.getText().toString();
            if (!vatPayerStatusDateStr.isEmpty()) {
                 try {
                     // The field is parsed as day-month-year. Any parse failure lands in the catch
                     // below, which shows a date error and stops without starting a lookup.
                     final DateCalculator dateCalculatorDataService = DateCalculatorFactory.parse("dd-MM-yyyy", vatPayerStatusDateStr);
                     // Only the calendar day is compared (year, month and day), so a lookup made
                     // earlier today triggers the question, while one made yesterday does not.
                     final DateCalculator dateCalculatorTabletPc = DateCalculatorFactory.now();

                     // dane pobrano już dzisiaj - zapytaj, czy pobrać ponownie
                     if (dateCalculatorDataService.getYear() == dateCalculatorTabletPc.getYear()
                             && dateCalculatorDataService.getMonth() == dateCalculatorTabletPc.getMonth()
                             && dateCalculatorDataService.getDay() == dateCalculatorTabletPc.getDay()) {
                            // askYesNo is called on a separate thread, and its answer is posted
                            // back with runOnUiThread. There confirmSave re-enters, so the lookup
                            // task is started from the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final DialogAnswer dialogAnswer = AppServices.getDialogManager().askYesNo(getActivity(),
                                            R.string.lt_dialog_mem_cs_dataupdated,
                                            R.string.lt_dialog_mem_cs_doYouWantToUpdate, false);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            confirmSave(dialogAnswer);
                                        }
                                    });
                                }
                            }).start();

                         return;
                     }
                 } catch (Exception e) {
                     AppServices.getDialogManager().showError(getActivity(),
                             R.string.lt_dialog_mem_cs_errordate);
                     return;
                 }
            }
            // The date is empty, parsed as an earlier day, or the check was passed, so the lookup
            // proceeds as if the user had answered YES.
            confirmSave(DialogAnswer.YES);
        } else {
            AppServices.getDialogManager().showWarning(getActivity(),
                    R.string.lt_dialog_mem_cs_nonip);
        }
   
    }

    private void bindCustomer(BarcodeFormatStore database, Customer customer) {

    }

    /**
     * Sprawdź poprawność danych wprowadzonych do formularza i przenieś je do kontrahenta
     * @throws ValidationException 
     */
    private void showBlurredBackground() throws ValidationException {

        // Validates the form and then copies it into customer; any failed check throws
        // ValidationException before a single setter runs, so the record is either fully updated
        // or left untouched. NIP and postal code may hold only digits, uppercase A–Z and a hyphen.
        // For example, "00-950" passes but "ab-1" fails because of the lowercase letters.
        final String nipCharsAllowed = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-";
        char[] nipSetOfChars = nipCharsAllowed.toCharArray();
        
        String name = nameField.getText().toString();
        // Name is the only field that must be non-empty; the other text fields may be blank.
        if (name.isEmpty()) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_cs_nameIsEmpty),
                    ValidationField.vt01_Name.getCode());
        }
        if (NumberUtils.containsOtherThan(name, NumberUtils.PRINTABLE_CHARS)) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_cs_nameContainsNotPrintables),
                    ValidationField.vt01_Name.getCode());
        }

        String street = streetField.getText().toString();
        if (NumberUtils.containsOtherThan(street, NumberUtils.PRINTABLE_CHARS)) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_cs_streetContainsNotPrintables),
                    ValidationField.vt02_Street.getCode());
        }

        String city = cityField.getText().toString();
        if (NumberUtils.containsOtherThan(city, NumberUtils.PRINTABLE_CHARS)) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_cs_cityContainsNotPrintables),
                    ValidationField.vt03_City.getCode());
        }

        String nip = nipField.getText().toString();
        // The field code passed with each exception lets applyWindowFlags move focus back to the
        // offending field.
        if (NumberUtils.containsOtherThan(nip, nipSetOfChars)) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_cs_nipContainsNotValid),
                    ValidationField.vt04_Nip.getCode());
        }

        String postalCode = postalCodeField.getText().toString();
        if (NumberUtils.containsOtherThan(postalCode, nipSetOfChars)) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_cs_postalCodeContainsNotValid),
                    ValidationField.vt05_PostalCode.getCode());
        }

        boolean retail = retailCustomerCheckBox.isChecked();
        boolean customerFlag = customerCheckBox.isChecked();
        boolean manufacturer = manufacturerCheckBox.isChecked();
        boolean supplier = supplierCheckBox.isChecked();
        boolean shop = shopCheckBox.isChecked();
        boolean centralStore = centralStoreCheckBox.isChecked();

        // At least one of the six type checkboxes must be ticked; this exception carries no field
        // code.
        if (!(retail || customerFlag || manufacturer || supplier || shop || centralStore)) {
            throw new ValidationException(
                    getString(R.string.lt_dialog_mem_cs_atLeastOneTypeMustBeSet));
        }

        // Reached only after every check passed; each setter takes the current field text as it
        // is, without trimming.
        customer.setName(name);
        customer.setNameAbbrev(nameAbbrevField.getText().toString());
        customer.setNip(nip);
        customer.setStreet(street);
        customer.setBuildingNo(buildingNoField.getText().toString());
        customer.setApartmentNo(apartmentNoField.getText().toString());
        customer.setPostalCode(postalCode);
        customer.setPostalName(postalNameField.getText().toString());
        customer.setCity(city);
        customer.setVoivodeship(voivodeshipField.getText().toString());
        customer.setCounty(countyField.getText().toString());
        customer.setCommune(communeField.getText().toString());
        customer.setPhone(phoneField.getText().toString());
        customer.setEmail(emailField.getText().toString());
        customer.setBankAccount(bankAccountField.getText().toString());

        // A blank status field leaves the customer's previous VAT status unchanged instead of
        // clearing it.
        if (!vatPayerStatusField.getText().toString().isEmpty()) {
            customer.setVatPayerStatus(CustomerLookupResult.VatStatus.fromString(vatPayerStatusField.getText().toString()));
        }

        // This stores the date object last set by a lookup or loaded from the customer record,
        // not the field text.
        if (!vatPayerStatusDateField.getText().toString().isEmpty()) {
            customer.setVatPayerStatusDate(vatPayerStatusDate);
        }

        customer.setRetailCustomer(retail);
        customer.setCustomer(customerFlag);
        customer.setManufacturer(manufacturer);
        customer.setSupplier(supplier);
        customer.setShop(shop);
        customer.setCentralStore(centralStore);
    }

    /**
     * Wpisz w formularz okna dialogowego wartości z pól rekordu w bazie
     */
    private void writeCustomerToForm() {

        // Fills every control from customer; createDialog calls it before the change listeners are
        // attached, so this loading does not reach them.
        nameField.setText(customer.getName());
        nameAbbrevField.setText(customer.getNameAbbrev());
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
        vatPayerStatusField.setText(
                (customer.getVatPayerStatus() == null)
                        ? ""
                        : customer.getVatPayerStatus().toString());
        // Keeps the date object in step with the text shown below, because showBlurredBackground
        // stores this object rather than re-parsing the text.
        vatPayerStatusDate = customer.getVatPayerStatusDate();
        vatPayerStatusDateField.setText(
                (customer.getVatPayerStatusDate() == null)
                        ? ""
                        : customer.getVatPayerStatusDate().format("dd-MM-yyy"));

        // The checkboxes mirror the six customer type flags that showBlurredBackground writes
        // back.
        retailCustomerCheckBox.setChecked(customer.isRetailCustomer());
        customerCheckBox.setChecked(customer.isCustomer());
        manufacturerCheckBox.setChecked(customer.isManufacturer());
        supplierCheckBox.setChecked(customer.isSupplier());
        shopCheckBox.setChecked(customer.isShop());
        centralStoreCheckBox.setChecked(customer.isCentralStore());
    }

    /**
     * Opens a TDialogNum for entering the NIP, because the NIP field itself accepts no typed
     * input.
     */
    private void openNipLookup() {

        // Only onQuantityEntered changes the form; onClosed re-enables clicks through
        // resetClickGuard so the field can be tapped again.
        TDialogNum.NumberInputListener inputHandler = new TDialogNum.NumberInputListener() {
            @Override
            public void onClosed() {
                resetClickGuard();
            }

            @Override
            public void onValueEntered(String value) {
                // Brak reakcji
            }

            @Override
            public void onQuantityEntered(Amount value, String mask, String calcExpr) {
                // The mask string, not the Amount, is written into the NIP field, so the entered
                // characters are kept as text.
                nipField.setText(mask);
            }
        };

        final String title = getString(R.string.activity_cr_SrchEnterNip);
        final TDialogNum dialogNum = new TDialogNum(
                title, "",
                0,
                false, "",
                true, false, false, true,
                inputHandler, false);

        // Klawiatura alfanumeryczna jest dostępna, jeśli nie skonfigurowana
        // praca bez klawiatury alfanumerycznej
        dialogNum.setAbcEnabled(!TAppAndroPos.getInstance().getSettings().isAlphaKeyboardDisabled());
        // Shown with an empty tag through the fragment manager; the result comes back only through
        // inputHandler.
        dialogNum.show(getFragmentManager(), "");
    }

    /**
     * cancelListener2 is inherited and is set from the caller's listener; the dialog always takes
     * full height.
     */
    public TDialogMem_Customer(DialogInterface.OnCancelListener onCancelListener, ResultCallback resultListener) {
        super();
        cancelListener2 = onCancelListener;
        resultListener3 = resultListener;
        setFullHeight(true);
    }

    /**
     * Builds on the base dialog's contentView, so super.createDialog must run first. It then wires
     * the controls, loads the customer, attaches listeners, and resets the modified flag.
     */
    @Override
    public Dialog createDialog(Bundle savedInstanceState) {

        Dialog dialog = super.createDialog(savedInstanceState);

        final TextChangeListener textChangeListener = new TextChangeListener();
        final CheckBoxListener checkBoxListener = new CheckBoxListener();

        // wskaż kontrolki ...
		nameField = (EditText) contentView.findViewById(R.id.lt_dlg_cs_tvName);
		// Every field is looked up as a TextView, but the registerEditText calls below cast most
		// of them to EditText, so the layout must supply EditText views for those ids.
		nameAbbrevField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvNameAbbrev);
        nipField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvNip);
		streetField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvStreet);
		postalCodeField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvPostalCode);
		cityField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvCity);
        phoneField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvPhone);
        emailField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvEmail);
        bankAccountField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvBankAccount);
        vatPayerStatusField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvVatPayerStatus);
        vatPayerStatusDateField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvVatPayerStatusDate);
        retailCustomerCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbRetailCustomer);
        customerCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbCustomer);
        manufacturerCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbManufacturer);
        supplierCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbSupplier);
        shopCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbShop);
        centralStoreCheckBox = (CheckBox) contentView.findViewById(R.id.lt_dlg_cs_cbCentralStore);
        postalNameField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvPostalName);
        buildingNoField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvBuildingNo);
        apartmentNoField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvApartmentNo);
        voivodeshipField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvWojewodztwo);
        countyField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvPowiat);
        communeField = (TextView) contentView.findViewById(R.id.lt_dlg_cs_tvGmina);

        // zarejestruj pola edycyjne
        registerEditText(nameField);
        // The bank account, VAT status and VAT date fields are left out of this registration,
        // although they still get focus and text listeners below.
        registerEditText((EditText) nameAbbrevField);
        registerEditText((EditText) nipField);
        registerEditText((EditText) streetField);
        registerEditText((EditText) buildingNoField);
        registerEditText((EditText) apartmentNoField);
        registerEditText((EditText) postalCodeField);
        registerEditText((EditText) cityField);
        registerEditText((EditText) postalNameField);
        registerEditText((EditText) voivodeshipField);
        registerEditText((EditText) countyField);
        registerEditText((EditText) communeField);
        registerEditText((EditText) phoneField);
        registerEditText((EditText) emailField);

        // Pola konta bankowego i statusu VAT wypełnia wyszukiwanie po NIP

        nameField.setOnFocusChangeListener(this);
        nameAbbrevField.setOnFocusChangeListener(this);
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
        vatPayerStatusField.setOnFocusChangeListener(this);
        bankAccountField.setOnFocusChangeListener(this);
        vatPayerStatusDateField.setOnFocusChangeListener(this);

        // Must run after all fields are bound and before the text and checkbox listeners are
        // added, and it needs customer to be non-null.
        writeCustomerToForm();

        // dodaj nasłuchiwania na zmiany pol ...
        nameField.addTextChangedListener(textChangeListener);
        // Attached only after the form is filled, so later edits, including lookup results written
        // into the VAT and bank fields, reach textChangeListener.
        nameAbbrevField.addTextChangedListener(textChangeListener);
        nipField.addTextChangedListener(textChangeListener);
        streetField.addTextChangedListener(textChangeListener);
        buildingNoField.addTextChangedListener(textChangeListener);
        apartmentNoField.addTextChangedListener(textChangeListener);
        postalCodeField.addTextChangedListener(textChangeListener);
        cityField.addTextChangedListener(textChangeListener);
        postalNameField.addTextChangedListener(textChangeListener);
        voivodeshipField.addTextChangedListener(textChangeListener);
        countyField.addTextChangedListener(textChangeListener);
        communeField.addTextChangedListener(textChangeListener);
        phoneField.addTextChangedListener(textChangeListener);
        emailField.addTextChangedListener(textChangeListener);
        bankAccountField.addTextChangedListener(textChangeListener);
        vatPayerStatusField.addTextChangedListener(textChangeListener);
        vatPayerStatusDateField.addTextChangedListener(textChangeListener);

        retailCustomerCheckBox.setOnCheckedChangeListener(checkBoxListener);
        customerCheckBox.setOnCheckedChangeListener(checkBoxListener);
        manufacturerCheckBox.setOnCheckedChangeListener(checkBoxListener);
        supplierCheckBox.setOnCheckedChangeListener(checkBoxListener);
        shopCheckBox.setOnCheckedChangeListener(checkBoxListener);
        centralStoreCheckBox.setOnCheckedChangeListener(checkBoxListener);

        // inicjuj flagi ...
        nameField.setSelectAllOnFocus(true);
        nameAbbrevField.setSelectAllOnFocus(true);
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

        // Cleared after loading and listener setup, so the dialog starts unmodified whatever
        // happened while it was being built.
        modified = false;

        // przeskocz do pierwszej komórki
        nameField.requestFocus();
        // Puts the cursor at the start of the name instead of selecting its text on first display.
        nameField.setSelected(false);
        nameField.setSelection(0);

        // przypisz przyciski ...

        ((Button) contentView.findViewById(R.id.lt_dlt_cs_btnUpdate))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Passing null starts the NIP-date check in confirmSave rather than an
                        // immediate lookup.
                        confirmSave(null);
                    }
                });

        // NIP wprowadzany jest przez okno klawiatury, nie bezpośrednio w polu
        nipField.setOnClickListener(this);
        // TYPE_NULL stops the soft keyboard for the NIP field; the click listener routes taps to
        // openNipLookup instead.
        nipField.setInputType(InputType.TYPE_NULL);

        return dialog;
    }

    /**
     * Must be called before the dialog is created; the store and refresh listener are used only on
     * save.
     */
    public void setCustomer(Customer editCustomer, BarcodeFormatStore db,
            ChangeListener2 onRefreshListener) {
        customer = editCustomer;
        database = db;
        refreshListener3 = onRefreshListener;
    }

    /**
     * Supplies the attribute resource for this dialog type to the base class.
     */
    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_customer;
    }

    /**
     * Builds the title: an id of zero or below means a record not yet stored. For example, id 42
     * gives the customer label followed by " [id: 42]".
     */
    @Override
    protected String registerKeyboardListener() {
      if (customer.getId() <= 0) {
        return getString(R.string.lt_dialog_mem_cs_newCustomer);
      }
      else {
        return getString(R.string.lt_dialog_mem_cs_customer) + " [id: " + customer.getId() + "]"; 
      }
    }


    /**
     * Save path. It unregisters this dialog from dialogRegistry and runs the EditCustomers
     * permission check, whose callback either saves or asks for access.
     */
    @Override
    protected void applyWindowFlags() {

        dialogRegistry.unregister(this);

        // When result is false, nothing is validated or stored; the permission manager is asked to
        // request access for the EditCustomers screen instead.
        ActionCallback promptResult = new ActionCallback() {
            @Override
            public void actionPerformed(boolean result) {

                ValidationField ve;

                if (result)
                    try {

                        // Throws before anything reaches the store if the form is invalid, leaving
                        // the dialog open with the data still in place.
                        showBlurredBackground();

                        bindCustomer(database, customer);

                        // zapisz do bazy
                        database.a(customer);
                        // The int returned here is what resultListener3 receives once all
                        // addresses have been passed to the store.
                        final int idCUSTOMERS = database.a(customer, false);

                        final Collection<CustomerAddress> customerAddress = customer.getAddresses();
                        // Every address held by the customer is passed to the store. A
                        // DatabaseException on any one of them skips the listeners and dismiss,
                        // and goes to the database error message.
                        for (final CustomerAddress address : customerAddress) {
                            database.a(address, false);
                        }

                        // Listeners run only after all store calls succeed; dismiss comes last, so
                        // a failure keeps the form open.
                        if (refreshListener3 != null) refreshListener3.refresh();
                        if (resultListener3 != null) resultListener3.onResult(idCUSTOMERS);
                        dismiss();
                    }
                    // złap walidacje ...
                    catch (ValidationException ex) {
                        AppServices.getDialogManager().showErrorMessage(getActivity(),
                                getString(R.string.lt_dialog_mem_cs_notvalid),
                                ex.getMessage(), new DialogCallback(TDialogMem_Customer.this));


                        // Maps the exception's field code back to a ValidationField to focus the
                        // matching input; a code with no match below leaves focus unchanged.
                        ve = ValidationField.fromCode(ex.getField());

                        if (ve == ValidationField.vt01_Name)
                            nameField.requestFocus();
                        else if (ve == ValidationField.vt02_Street)
                            streetField.requestFocus();
                        else if (ve == ValidationField.vt03_City)
                            cityField.requestFocus();
                        else if (ve == ValidationField.vt04_Nip)
                            nipField.requestFocus();
                        else if (ve == ValidationField.vt05_PostalCode)
                            postalCodeField.requestFocus();
                    }

                    catch (final DatabaseException ex) {
                        // The failure is logged at SEVERE, and its message is also shown to the
                        // user; the dialog stays open.
                        AppServices.getLogger().log(
                                Level.SEVERE, "Błąd podczas zapisywania kontrahenta", ex);

                        AppServices.getDialogManager().showErrorMessage(getActivity(),
                                getString(R.string.app_err_DatabaseError), ex.getMessage(), new DialogCallback(TDialogMem_Customer.this));
                    }
                else
                    TAppAndroPos.getInstance().getPermissionManager().requestAccess(ScreenType.EditCustomers, getActivity(),
                        null, new DialogCallback(TDialogMem_Customer.this));
            }
        };

        // The permission manager calls promptResult with the outcome of the check.
        TAppAndroPos.getInstance().getPermissionManager().checkPermission(ScreenType.EditCustomers, getActivity(), promptResult);
    }

    /**
     * Only the NIP field has this dialog as its click listener, so other views are ignored.
     */
    @Override
    public void onClick(View view) {

        if (view == nipField) {
            openNipLookup();
        }
    }


    /**
     * Runs the base focus handling first. When the city field loses focus, an empty postal name is
     * filled from the city.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        super.onFocusChange(v, hasFocus);

        if (v == cityField && !hasFocus) {
            String postalName = postalNameField.getText().toString();
            String city = cityField.getText().toString();

            // For example, city "Kraków" with an empty postal name makes the postal name "Kraków";
            // a postal name already entered is never overwritten.
            if (postalName.isEmpty() && !city.isEmpty())
                postalNameField.setText(city);
        }
    }

    /** Pobierz dane kontrahenta na podstawie NIP-u
     */
    private static class NipLookupTask extends AsyncTask {

        /**
         * Static nested task that holds its dialog through an explicit field. The lookup runs in
         * doInBackground, off the UI thread, and the form is updated in onPostExecute, on the UI
         * thread.
         */
        private DataService dataService = TAppAndroPos.getInstance().getDataService();
        private TDialogMem_Customer dialog;

        NipLookupTask(TDialogMem_Customer dialog) {
            this.dialog = dialog;
        }

        /**
         * Returns null both on any exception and when the service returns something other than a
         * CustomerLookupResult; applyLookupResult treats null as a connection problem.
         */
        protected CustomerLookupResult lookupCustomer(String... values) {

            try {
                // The typed NIP is reduced with keepOnly and DIGITS before being passed to the
                // data service.
                final String nip = NumberUtils.keepOnly(values[0], NumberUtils.DIGITS);
                final DataObject dataObject = dataService.lookup(nip, null);

                // The instanceof test also rejects null, so other DataObject types fall through to
                // a null result.
                if (dataObject != null && dataObject instanceof CustomerLookupResult)
                    return (CustomerLookupResult) dataObject;

            } catch (final Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Wpisz w formularz dane znalezione dla NIP-u
         * @param lookupResult wynik wyszukiwania
         */
        protected void applyLookupResult(CustomerLookupResult lookupResult) {

            // Three outcomes: null shows the no-connection alert, an error result shows its
            // message, and a success fills the VAT fields.
            if (lookupResult != null) {
                if (lookupResult.isError()) {
                    AppServices.getDialogManager().showMessage(dialog.getActivity(),
                            "Błąd", lookupResult.getErrorMessage());
                } else {

                    // The status date is set to the moment the result arrived, so a later
                    // confirmSave on the same day asks before looking up again.
                    dialog.vatPayerStatusDate = DateCalculatorFactory.now();
                    dialog.vatPayerStatusDateField.setText(
                            dialog.vatPayerStatusDate.format("dd-MM-yyyy"));

                    dialog.vatPayerStatusField.setText(lookupResult.getVatStatus() == null
                            ? "" : lookupResult.getVatStatus().toString());

                    // The bank account is filled only when the field is empty and at least one
                    // account was returned, and then only with the first one; an account already
                    // entered is kept.
                    if (dialog.bankAccountField.getText().length() == 0
                            && lookupResult.getBankAccounts().size() > 0)
                    dialog.bankAccountField.setText(lookupResult.getBankAccounts().get(0));
                }
            } else {

                // problemy z odbiorem
                AppServices.getDialogManager()
                        .showAlert(dialog.getActivity(),
                                R.string.lt_dialog_mem_cs_noConnection,
                                R.string.lt_dialog_mem_cs_noConnection2);
            }
        }

        /**
         * Runs on a background thread; the NIP is the first parameter passed to execute in
         * confirmSave.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return lookupCustomer((String) params[0]);
        }

        /**
         * Runs on the UI thread, so applyLookupResult may touch the dialog's views directly.
         */
        @Override
        protected void onPostExecute(Object result) {
            applyLookupResult((CustomerLookupResult) result);
        }
    }

}
