/*
 * Lets the user view and edit the shop's details, which are held in a shop-info record from the
 * database, plus a separate "ServiceContact" parameter. a(Bundle) finds the fields and loads the
 * record. If no record is available it disables the form; otherwise it fills the fields and
 * attaches watchers. A watcher on the contact field holds the OK button disabled until consent is
 * accepted through showRodo whenever a new non-empty contact is typed. applyWindowFlags hands off
 * to saveShopInfo, which validates the input and writes the record and the parameter. When
 * anything was modified, it then runs a SaveTask on a background thread and reloads the app in its
 * current mode.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.commonui.RodoDialog;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.SaveTask;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.ThreadEndListener;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.progress.ProgressCallback;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.common.util.NumberUtils;
import pl.com.galnolix.shop.info.ShopInfoRecord;

public class TDialogMem_ShopInfo extends TDialogMem_Base {

    private class ContactTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of the contact field. A non-empty value that differs from the
            // stored contact needs consent, so OK stays off and the consent button on until
            // rodoAccepted is set. An empty field, or the stored value typed back, turns OK on and
            // the consent button off. Example: the stored contact is "" and the user types "a"
            // before accepting, so OK is off and consent is on. After accepting, the same text
            // turns OK on.
            if( !(s.toString().isEmpty()) && !s.toString().equals(serviceContact) ) {
                if( !rodoAccepted) {
                    okButton.setEnabled(false);
                    rodoButton.setEnabled(true);
                } else {
                    okButton.setEnabled(true);
                    rodoButton.setEnabled(false);
                }
            } else {
                okButton.setEnabled(true);
                rodoButton.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }

    private ShopInfoRecord shopInfo;
    private EditText nameField;
    private EditText cityField;
    private EditText zipCodeField;
    private EditText streetField;
    private EditText houseField;
    private EditText apartmentField;
    private EditText nipField;
    private EditText phoneField;
    private EditText bankNameField;
    private EditText bankAccountField;
    private EditText contactField;
    /**
     * Holds the "ServiceContact" value loaded in fillFields, with null turned into "". The contact
     * watcher compares the field with this value to decide whether consent is needed.
     */
    private String serviceContact = "";

    /** True once the "ServiceContact" parameter has been read successfully. */
    private boolean serviceContactRead = false;

    /**
     * Set only by the accept callback in showRodo and never reset here. After one acceptance,
     * later edits to the contact field keep OK enabled for the life of this dialog.
     */
    private boolean rodoAccepted = false;
    private Button rodoButton;
    private Button okButton;

    /**
     * Stores the cancel listener in the base class field. On the SunmiPortrait and Pax device
     * models it also calls l(true).
     */
    public TDialogMem_ShopInfo(DialogInterface.OnCancelListener listener) {

        super();

        super.cancelListener2 = listener;

        if (AppServices.getApp().getDeviceInfo().getModel().isAnyOf(DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax)) {
            super.l(true);
        }

    }

    /**
     * Despite its name, this only loads the shop-info record into shopInfo. A DatabaseException
     * shows a warning and skips the assignment, so shopInfo keeps its prior value. That value is
     * null when the dialog is first built, and a(Bundle) checks for this case.
     */
    private void showBlurredBackground(){

    	// dane shopInfo
        try {

            shopInfo = TAppAndroPos.getInstance().getDatabase().readShopInfo();

        } catch (DatabaseException ex) {

            TAppAndroPos.getDialogManager().showException(
                    (Activity) TAppAndroPos.getCurrentActivity(),
                    R.string.app_DbShopInfoWarning,
                    ex);
        }

    }

    /**
     * Requires shopInfo to be non-null; a(Bundle) calls this only after checking that.
     */
    private void fillFields() {

        nameField.setText(shopInfo.getName());
        cityField.setText(shopInfo.getCity());
        zipCodeField.setText(shopInfo.getZipCode());
        streetField.setText(shopInfo.getStreet());
        houseField.setText(shopInfo.getHouse());
        apartmentField.setText(shopInfo.getApartment());
        nipField.setText(shopInfo.getNip());
        phoneField.setText(shopInfo.getPhone());
        bankNameField.setText(shopInfo.getBankName());
        bankAccountField.setText(shopInfo.getBankAccount());

        BarcodeFormatStore numbering = AppServices.getApp().getDatabase();
        try {
            // A null parameter becomes "" so that the watcher's equals test and setText always get
            // a string. serviceContactRead turns true only when the read does not throw. After a
            // failure the field shows the previous serviceContact ("" at first), and the value is
            // marked as unread.
            serviceContact = numbering.getParameter("-","ServiceContact");
            if( serviceContact == null ) {
                serviceContact = "";
            }
            serviceContactRead = true;
        } catch (DatabaseException ex) {
            TAppAndroPos.getDialogManager().showException(
                    (Activity) TAppAndroPos.getCurrentActivity(),
                    R.string.app_DbShopInfoWarning,
                    ex);
        }

        contactField.setText(serviceContact);

    }

    private void saveShopInfo(){

        String bankAcc = bankAccountField.getText().toString();
        String zipCode = zipCodeField.getText().toString();

        // Both the bank account and the zip code are checked against this set: digits, upper-case
        // A–Z, space and hyphen. The bank account is checked first, so only its message is shown
        // when both fail.
        char[] acceptedChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ -".toCharArray();

        if( NumberUtils.containsInvalidChars(bankAcc, acceptedChars) ){

            AppServices.getDialogManager().showMessage(
                    u(),
                    R.string.lt_shopinfo_bankaccount_notacceptable);
            return;

        } else if( NumberUtils.containsInvalidChars(zipCode, acceptedChars) ){

            AppServices.getDialogManager().showMessage(
                    u(),
                    R.string.lt_shopinfo_zipcode_notacceptable);
            return;
        }

        // Name, city, zip code and the nip field are required. Street, house, apartment, phone and
        // the bank fields may be left empty.
        if(nameField.getText().toString().isEmpty() || cityField.getText().toString().isEmpty() ||
                zipCodeField.getText().toString().isEmpty() || nipField.getText().toString().isEmpty()){

            AppServices.getDialogManager().showMessage(
                    u(),
                    R.string.lt_fillout_data);
            return;

        }

        // Values are copied into the record only after every check has passed. A rejected save
        // returns earlier and leaves shopInfo untouched, with the dialog still open.
        shopInfo.setName(nameField.getText().toString());
        shopInfo.setCity(cityField.getText().toString());
        shopInfo.setZipCode(zipCode);
        shopInfo.setStreet(streetField.getText().toString());
        shopInfo.setHouse(houseField.getText().toString());
        shopInfo.setApartment(apartmentField.getText().toString());
        shopInfo.setNip(nipField.getText().toString());
        shopInfo.setPhone(phoneField.getText().toString());
        shopInfo.setBankName(bankNameField.getText().toString());
        shopInfo.setBankAccount(bankAcc);

        // When the record save fails, an error is shown but the method goes on, so the parameter
        // write and the steps below still run.
        try {

			TAppAndroPos.getInstance().getDatabase().saveShopInfo(shopInfo);

		} catch (DatabaseException ex) {

			TAppAndroPos.getDialogManager().showError(
                    u(),
                    a(R.string.alertUi_error),
                    ex.getMessage(),
                    new DialogCallback(this));

		}

        BarcodeFormatStore numbering = AppServices.getApp().getDatabase();
        try {

            // The parameter is written when it was read successfully or when the field is
            // non-empty. So after a failed read, an empty contact field does not write "" over the
            // stored value.
            if( serviceContactRead || !contactField.getText().toString().isEmpty() ) {
                numbering.setParameter("-","ServiceContact",contactField.getText().toString());
            }
            if( serviceContact == null ) {
                serviceContact = "";
            }

        } catch (DatabaseException ex) {
            TAppAndroPos.getDialogManager().showError(
                    u(),
                    a(R.string.alertUi_error),
                    ex.getMessage(),
                    new DialogCallback(this));
            // A failure writing the parameter returns here. Neither the save task nor a() runs.
            return;
        }

        // When modified is set, a non-cancelable spinner is bound to the current activity, and a
        // SaveTask reports progress through it on a new thread. The task's end listener calls a()
        // and then reloads the app in its current mode. Without changes, a() is called directly.
        checkModified();
        if( modified ) {

            AppProgressDialog progressDialog = new AppProgressDialog(u() );
            progressDialog.setTitle(a(R.string.app_savingData_title));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(AppProgressDialog.STYLE_SPINNER);
            progressDialog.bindActivity(u());

            ProgressCallback callback = new ProgressCallback(progressDialog, u() );
            callback.setDescription(a(R.string.app_savingData_desc));

            //SaveTask
            final SaveTask saveTask = new SaveTask(u(), callback, new ThreadEndListener() {

                @Override
                public void notifyThreadEnded() {

                    //kod wykonywany po zakonczeniu zapisywania danych
                    a();

                    TAppAndroPos.getInstance().reload(TAppAndroPos.getInstance().getCurrentMode());
                }
            });

            new Thread( saveTask ).start();

        } else {

            a();
        }

    }

    /**
     * Builds the dialog through the base class, looks up every view, and registers each field with
     * this dialog as its focus listener before any data is loaded. The text watchers are attached
     * only after fillFields, so filling the fields does not fire them. modified is reset last, so
     * only edits made after setup count as changes.
     */
    @Override
	public Dialog a(Bundle savedInstanceState){

    	Dialog dialog = super.a(savedInstanceState);

        nameField = (EditText) contentView.findViewById(R.id.et_name);
        cityField = (EditText) contentView.findViewById(R.id.et_city);
        zipCodeField = (EditText) contentView.findViewById(R.id.et_zipcode);
        streetField = (EditText) contentView.findViewById(R.id.et_street);
        houseField = (EditText) contentView.findViewById(R.id.et_house);
        apartmentField = (EditText) contentView.findViewById(R.id.et_apartment);
        nipField = (EditText) contentView.findViewById(R.id.et_nip);
        phoneField = (EditText) contentView.findViewById(R.id.et_phone);
        bankNameField = (EditText) contentView.findViewById(R.id.et_bankname);
        bankAccountField = (EditText) contentView.findViewById(R.id.et_bankaccount);
        contactField = (EditText) contentView.findViewById(R.id.et_contact);
        rodoButton = (Button) contentView.findViewById(R.id.btn_rodo);
        okButton = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);

        // aktywacja fokusów
        registerField(nameField);
        registerField(cityField);
        registerField(zipCodeField);
        registerField(streetField);
        registerField(houseField);
        registerField(apartmentField);
        registerField(nipField);
        registerField(phoneField);
        registerField(bankNameField);
        registerField(bankAccountField);
        registerField(contactField);

        nameField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        cityField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        zipCodeField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        streetField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        houseField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        apartmentField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        nipField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        phoneField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        bankNameField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        bankAccountField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);
        contactField.setOnFocusChangeListener(TDialogMem_ShopInfo.this);

        showBlurredBackground();
        // With no record, the form layout and both buttons are disabled and the method returns
        // early. fillFields then never sees a null record, and no watchers are attached.
        if( shopInfo == null ) {
            ViewUtils.setEnabledRecursive(contentView.findViewById(R.id.lt_shopInfo_lay1), false);
            okButton.setEnabled(false);
            rodoButton.setEnabled(false);
            return dialog;
        }

        fillFields();

        SimpleTextWatcher watcher = new SimpleTextWatcher();
        nameField.addTextChangedListener(watcher);
        cityField.addTextChangedListener(watcher);
        zipCodeField.addTextChangedListener(watcher);
        streetField.addTextChangedListener(watcher);
        houseField.addTextChangedListener(watcher);
        apartmentField.addTextChangedListener(watcher);
        nipField.addTextChangedListener(watcher);
        phoneField.addTextChangedListener(watcher);
        bankNameField.addTextChangedListener(watcher);
        bankAccountField.addTextChangedListener(watcher);
        contactField.addTextChangedListener(watcher);
        // The contact field carries both the shared change watcher and the consent watcher.
        contactField.addTextChangedListener(new ContactTextWatcher());

        TAppAndroPos app = TAppAndroPos.getInstance();
        // The form and the OK button are locked only when both hold: the user lacks edit
        // permission and the configuration is locked. Either condition on its own leaves them
        // enabled.
        if( !app.hasEditPermission() && app.isConfigLocked() ) {
            ViewUtils.setEnabledRecursive(contentView.findViewById(R.id.lt_shopInfo_lay1), false);
            ViewUtils.setEnabledRecursive(contentView.findViewById(R.id.dlg_mem_btnOk), false);
        }

        // The consent button always starts disabled. Only the contact watcher enables it, after an
        // edit.
        rodoButton.setEnabled(false);
        rodoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRodo(view);
            }
        });

        // Cleared after the fields were filled and the watchers attached, so none of the setup
        // counts as a user change.
        modified = false;
        nameField.requestFocus();

        return dialog;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_shpinfo;
    }

    @Override
	protected String registerKeyboardListener(){

		return a(R.string.lt_shopInfo);

    }

	@Override
    protected void applyWindowFlags() {

        // Confirming runs saveShopInfo. Validation failures return before a() is reached, so the
        // dialog stays open for correction.
        saveShopInfo();

    }

    /**
     * Opens a RodoDialog with the shop-info consent icon, title and text. Accepting sets
     * rodoAccepted, turns OK on and the consent button off. Rejecting leaves the state unchanged,
     * so OK stays disabled while the new contact remains. The link listener opens a fixed address
     * through the app.
     */
    public void showRodo(View view) {

        final ResultCallback rodoCallback = new ResultCallback() {

            @Override
            public void onAccepted(Object object) {

                rodoAccepted = true;
                okButton.setEnabled(true);
                rodoButton.setEnabled(false);

            }

            @Override
            public void onRejected(Object object) {

            }
        };

        final View.OnClickListener onClickUrl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String url = "http://www.pos-cloud.example";
                TAppAndroPos.getInstance().openUrl(url, u());

            }
        };

        RodoDialog dialog = new RodoDialog(u(), rodoCallback,
                onClickUrl, false, 0, R.drawable.icon_rodo, R.string.lt_shopInfo_rodo_title, R.string.lt_shopInfo_rodo_text, "", 0, 0, 0, RodoDialog.RodoType.dcm_License);

        dialog.display();

    }

}
