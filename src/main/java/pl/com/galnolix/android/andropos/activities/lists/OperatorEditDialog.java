/*
 * Edits one operator record: number, names, login, a password typed twice, card code, description
 * and profile. setData must supply the Operator and the PosDatabase before the dialog is created.
 * onCreateDialog builds the profile spinner from the database, copies the operator into the fields
 * and, for a new operator, suggests the lowest free number. A card read while the dialog is
 * resumed fills the card code field. On OK the app asks for the EditOperators permission; if
 * granted, the fields are checked and copied into the operator, checked for uniqueness, persisted,
 * the completion listener refreshed and the dialog closed, while a validation error moves focus to
 * the field it names.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;
import app.receipt3.CancelHandler;
import app.catalog.CodedException;
import app.catalog.EntityList;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.catalog.ValueType2;
import crypto.des.CryptException;
import app.db.DatabaseException;
import app.db.PosDatabase;
import pl.com.galnolix.android.device.DeviceInfo;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class OperatorEditDialog extends MemDialogBase implements BarcodeListener {
    
    /**
     * Set by setData, changed in place by validateAndFillOperator and persisted through
     * operatorList on OK.
     */
    private Operator operator = null;
    /**
     * Database used to load the profiles, suggest a free number, check uniqueness and persist the
     * operator.
     */
    private PosDatabase operatorList = null;
    
    private TextView numberView = null;
    private TextView firstNameView = null;
    private TextView lastNameView = null;
    private TextView loginView = null;
    private TextView password1View = null;
    private TextView password2View = null;
    private TextView cardCodeView = null;
    private TextView descriptionView = null;
    private Spinner profileSpinner = null;

    /**
     * Stays null when loading profiles failed; each place that reads it checks for null first.
     */
    private OperatorProfileAdapter profileAdapter;
    
    
    /**
     * On SunmiPortrait and Pax devices the dialog uses full height; onCreateDialog also switches
     * the soft keyboard to pan mode on the same devices.
     */
    public OperatorEditDialog(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        
        if (AppContext.getCurrent().getDeviceProfile().getDeviceType().isOneOf(
                DeviceInfo.DeviceType.SunmiPortrait, DeviceInfo.DeviceType.Pax)) {
            setFullHeight(true);
        }
    }
    

    /**
     * W tym kodzie dodatkowo kontrolujemy wartości wprowadzane
     * na okrannie do kolejnych pól obiektu typu Operator i 
     * jeżeli coś jest nie tak to wywołujemy błąd kontrolowany,
     * który wskazuje na numer pola z błędem.
     */
    private void validateAndFillOperator() throws CodedException {
        // Checks run in a fixed order and stop at the first failure: empty login, then differing
        // passwords, then disallowed password characters. Each error carries a ValueType2 code
        // that onOk uses to focus the matching field, and no operator field is changed before all
        // three pass.
        if (loginView.getText().toString().isEmpty()) {
            throw new CodedException(getString(R.string.lt_dialog_mem_op_validLoginIsEmpty), 
                    ValueType2.vt04_Login.getCode());
        }
        String pas1 = password1View.getText().toString();
        String pas2 = password2View.getText().toString();
        // compareTo is exact and case-sensitive, so "abc" and "ABC" count as different passwords.
        if (pas1.compareTo(pas2) != 0) {
            throw new CodedException(getString(R.string.lt_dialog_mem_op_validPassesAreNotTheSame), 
                    ValueType2.vt06_Password2.getCode());
        }
        // An empty result means every character is allowed; otherwise the returned text is placed
        // into the message so the user sees which characters were rejected.
        String invalid = StringUtils.findInvalidChars(pas1, StringUtils.allowedChars);
        if (! invalid.isEmpty()) {
            String msg = getString(R.string.lt_dialog_mem_op_passwordContainsWrongChars, invalid);
            throw new CodedException(msg, ValueType2.vt05_Password1.getCode());
        }

        // A blank or non-numeric number becomes -1 here instead of failing; the later number
        // checks in onOk then work on -1.
        operator.setNumber(StringUtils.parseIntOrDefault(numberView.getText().toString(), -1));
        operator.setFirstName(firstNameView.getText().toString());
        operator.setFamilyName(lastNameView.getText().toString());
        operator.setLoginName(loginView.getText().toString());
        try {
            operator.setPassword(password1View.getText().toString());
        }
        catch (CryptException ce) {
            // A password that cannot be set is reported against the first password field.
            throw new CodedException(getString(R.string.lt_dialog_mem_op_validPasswordError), 
                    ValueType2.vt05_Password1.getCode());
        }
        operator.setIdCardCode(cardCodeView.getText().toString());
        operator.setDescription(descriptionView.getText().toString());
        
        int selectedProfile = profileSpinner.getSelectedItemPosition();
        // This assumes the spinner has a selection when the adapter was built. If loading profiles
        // failed, profileAdapter is null here and the operator keeps its current profile.
        if (profileAdapter != null) {
            operator.setProfileId(profileAdapter.getItem(selectedProfile).getProfileId());
        }
    }
    
    
    /**
     * Funkcja szuka najmniejszego wolnego numeru operatora,
     * zaczynając od 1. Zwraca 0, gdy nie znaleziono.
     */
    private int findFreeNumber(PosDatabase db) {
        
        EntityList<Operator> operators = null;
        // A database error is shown and 0 is returned, and onCreateDialog then puts that 0 into
        // the number field as the suggestion.
        try { operators = db.getOperators(false, true, true); }
        catch (DatabaseException ex) {
            AppContext.getDialogs().showDatabaseError(getActivity(), R.string.alertUi_error, ex);
            return 0;
        }
        
        // With n operators the outer loop tests the numbers 1 to n+1, and n operators cannot hold
        // n+1 different numbers, so one of them is returned. For example with numbers 1, 2 and 4
        // it returns 3; with 1, 2 and 3 it returns 4.
        int number = 1;
        
        for (int i = 0; i < operators.size() + 1; i++) {
            boolean found = false;
            for (Operator oper : operators.getItems()) {
                if (number == oper.getNumber()) {
                    found = true;
                    break;
                }
            }
            if (!found) return number;
            number++;
        }
        
        return 0;
    }
    
    
    private void loadFieldsFromOperator() {
        // Przekleja zawartość obiektu do okna
        int number = operator.getNumber();
        // Numbers of 0 or below, such as the -1 stored for a blank entry, are shown as an empty
        // field.
        numberView.setText(number <= 0 ? "" : String.valueOf(number));
        firstNameView.setText(operator.getFirstName());
        lastNameView.setText(operator.getFamilyName());
        loginView.setText(operator.getLoginName());
        String plainPassword;
        try {
            plainPassword = operator.getPlainPassword();
        }
        catch (CryptException ce) {
            // If the stored password cannot be decrypted, both password fields start empty and
            // therefore still match each other.
            plainPassword = "";
        }
        password1View.setText(plainPassword);
        password2View.setText(plainPassword);
        cardCodeView.setText(operator.getIdCardCode());
        descriptionView.setText(operator.getDescription());
        int profileId = operator.getProfileId();
        // Selects the entry whose profile id equals the operator's; if none matches, or the
        // adapter is null, the spinner keeps its default selection.
        for (int i = 0; profileAdapter != null && i < profileAdapter.getCount(); i++) {
            OperatorProfile p = profileAdapter.getItem(i);
            if (p.getProfileId().intValue() == profileId) {
                profileSpinner.setSelection(i);
                break;
            }
        }
    }
    
    
    /**
     * Other operators are told apart by operatorId, so the edited record is not compared with its
     * own stored copy. For any one other operator a matching number is reported before a matching
     * login, and the login comparison is exact and case-sensitive.
     */
    private void checkOperatorUnique(PosDatabase db, Operator operator) throws DatabaseException, CodedException {
        EntityList<Operator> operators = db.getOperators(false, true, true);
        for (Operator oper : operators.getItems()) {
            if (oper.getOperatorId() != operator.getOperatorId()) {
                if (oper.getNumber() == operator.getNumber()) {
                    throw new CodedException(getString(R.string.lt_dialog_mem_op_numberExists) + ": \"" 
                            + oper.getFullName() + "\".", ValueType2.vt01_Number.getCode());
                }
                if (oper.getLoginName().compareTo(operator.getLoginName()) == 0) {
                    throw new CodedException(getString(R.string.lt_dialog_mem_op_loginExists), 
                            ValueType2.vt04_Login.getCode());
                }
            }
        }
        // While the main screen is shown, numbers above 49 are rejected even when free; for
        // example 50 fails and 49 passes.
        if (TAppAndroPos.getInstance().isMainShown() && operator.getNumber() > 49) {
            throw new CodedException(getString(R.string.lt_dialog_mem_op_numberIncorrect) + ": \"" 
                    + operator.getNumber() + "\".", ValueType2.vt01_Number.getCode());
        }
    }

    
    // <editor-fold defaultstate="collapsed" desc="Dialog">
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lookups below read contentView, so they must follow the base call.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        final TextChangeWatcher textWatchter = new TextChangeWatcher();
        
        // <editor-fold defaultstate="collapsed" desc="Lookup controls and assign event handlers">
        numberView = (TextView)contentView.findViewById(R.id.lt_dlg_op_tvNumber);
        firstNameView = (TextView)contentView.findViewById(R.id.lt_dlg_op_tvFirstName);
        lastNameView = (TextView)contentView.findViewById(R.id.lt_dlg_op_tvLastName);
        loginView = (TextView)contentView.findViewById(R.id.lt_dlg_op_tvLogin);
        password1View = (TextView)contentView.findViewById(R.id.lt_dlg_op_tvPassword1);
        password2View = (TextView)contentView.findViewById(R.id.lt_dlg_op_tvPassword2);
        cardCodeView = (TextView)contentView.findViewById(R.id.lt_dlg_op_tvCardCode);
        descriptionView = (TextView)contentView.findViewById(R.id.lt_dlg_op_tvDescription);
        
        // These casts require each of the views to be an EditText in the layout.
        attachFocusTouch((EditText)numberView);
        attachFocusTouch((EditText)firstNameView);
        attachFocusTouch((EditText)lastNameView);
        attachFocusTouch((EditText)loginView);
        attachFocusTouch((EditText)password1View);
        attachFocusTouch((EditText)password2View);
        attachFocusTouch((EditText)cardCodeView);
        attachFocusTouch((EditText)descriptionView);
        
        numberView.setOnFocusChangeListener(this);
        firstNameView.setOnFocusChangeListener(this);
        lastNameView.setOnFocusChangeListener(this);
        loginView.setOnFocusChangeListener(this);
        password1View.setOnFocusChangeListener(this);
        password2View.setOnFocusChangeListener(this);
        cardCodeView.setOnFocusChangeListener(this);
        descriptionView.setOnFocusChangeListener(this);
        
        profileSpinner = (Spinner)contentView.findViewById(R.id.lt_dlg_op_spProfile);
        try {
            List<OperatorProfile> operatorProfiles = new ArrayList<>();
            operatorProfiles = operatorList.getOperatorProfiles().getItems();

            TAppAndroPos app = TAppAndroPos.getInstance();
            int spinnerLayout;
            // Compact devices use the platform dropdown item layout and others an app layout;
            // createItemView looks up android.R.id.text1 in whichever is used.
            if (app.getDeviceInfo().isCompact()) {
                spinnerLayout = android.R.layout.simple_spinner_dropdown_item;
            }
            else {
                spinnerLayout = R.layout.su1_spinner_light_selected_item_simple;
            }

            // A database error skips this assignment, leaving profileAdapter null and the spinner
            // without items.
            profileAdapter = new OperatorProfileAdapter(getActivity(), spinnerLayout, operatorProfiles);
            profileSpinner.setAdapter(profileAdapter);
        }
        catch (DatabaseException ex) {
            AppContext.getDialogs().showDatabaseError(getActivity(), R.string.app_err_DatabaseError, ex);
        }

        // Runs after the adapter is set, so the operator's profile can be selected in the spinner.
        loadFieldsFromOperator();


        TAppAndroPos app = TAppAndroPos.getInstance();
        // When the main screen is not shown and an exchange is needed, the whole view is disabled,
        // the lt_dialog_mem subtree is enabled again and then the OK button is disabled. Each call
        // overrides the previous one on views they share, so this order decides the final state.
        if (!app.isMainShown() && app.isExchangeNeeded()) {
            AndroidUtils.setViewTreeEnabled(contentView, false);
            AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
            AndroidUtils.setViewTreeEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
        }

        // </editor-fold>

        // Zasugeruj wolny numer, jeżeli edytujemy nowy obiekt
        if (operator.getOperatorId() < 0) {
            // A new operator has a negative id; the suggestion replaces the empty number field
            // left by loadFieldsFromOperator and is set before the text watchers are attached.
            numberView.setText(String.valueOf(findFreeNumber(operatorList)));

        }

        
        // <editor-fold defaultstate="collapsed" desc="Setup dataset and events listeners">
        numberView.addTextChangedListener(textWatchter);
        // Watchers are attached only after every field has been filled, so loading and the number
        // suggestion are not reported as edits.
        firstNameView.addTextChangedListener(textWatchter);
        lastNameView.addTextChangedListener(textWatchter);
        loginView.addTextChangedListener(textWatchter);
        password1View.addTextChangedListener(textWatchter);
        password2View.addTextChangedListener(textWatchter);
        cardCodeView.addTextChangedListener(textWatchter);
        descriptionView.addTextChangedListener(textWatchter);
        
        profileSpinner.setOnItemSelectedListener(new SpinnerListener());
        
        numberView.setSelectAllOnFocus(true);
        firstNameView.setSelectAllOnFocus(true);
        lastNameView.setSelectAllOnFocus(true);
        loginView.setSelectAllOnFocus(true);
        password1View.setSelectAllOnFocus(true);
        password2View.setSelectAllOnFocus(true);
        cardCodeView.setSelectAllOnFocus(true);
        descriptionView.setSelectAllOnFocus(true);
        // </editor-fold>

		dirty = false;
		numberView.requestFocus();
        
        if (AppContext.getCurrent().getDeviceProfile().getDeviceType().
                isOneOf(DeviceInfo.DeviceType.SunmiPortrait, DeviceInfo.DeviceType.Pax)) {
            // Pan mode shifts the window so the focused field stays visible above the soft
            // keyboard on these devices.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        // Gotowe
        return dialog;
    }
    
    
    /**
     * Przekazuje do dialogu edytowany obiekt operatora,
     * bazę danych i słuchacza zakończenia.
     */
    public void setData(Operator operatorData, PosDatabase operatorList, ResourceProvider completionListener) {
        // Must be called before the dialog is created, because onCreateDialog and getTitle use
        // operator and operatorList directly.
        this.operator = operatorData;
        this.operatorList = operatorList;
        this.completionListener = completionListener;
    }
    // </editor-fold>
    
    
    // <editor-fold defaultstate="collapsed" desc="Barcode reader listener">
    @Override
    public boolean accept(final String barcodeData) {
        // The field is updated through runOnUiThread, so accept can be called from any thread;
        // returning true reports the code as accepted.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cardCodeView.setText(barcodeData);
            }
        });
        
        // Gotowe
        return true;
    }
    // </editor-fold>
    
    
    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_mem_operator;
    }
    

    @Override
    public void onResume() {
        // Removing all listeners before adding this one makes the dialog the only receiver of card
        // reads while resumed; onPause removes it again.
        BarcodeReader crs = TAppAndroPos.getInstance().getCardService();
        crs.removeAllListeners();
        crs.addListener(this);
        
        super.onResume();
    }
    
    
    @Override
    protected String getTitle() {
        // An id of 0 or below gives the new-operator title; otherwise the id is appended to the
        // title.
        if (operator.getOperatorId() <= 0) return getString(R.string.lt_dialog_mem_op_newOperator);
        else return getString(R.string.lt_dialog_mem_op_operator) + " [id: " + operator.getOperatorId() + "]";
    }
    
    
    @Override
    public void onPause() {
        TAppAndroPos.getInstance().getCardService().removeListener(this);
        
        super.onPause();
    }    
    
    
    /**
     * Obsługuje nacisnięcie przycisku OK. Powoduje zapisanie
     * danych.
     */
    @Override
    protected void onOk() {
        
        // The keyboard listener is removed before authorization, whatever the outcome of
        // authorization.
        keyboardManager.removeListener(this);
        
        AuthCallback authCallback = new AuthCallback() {
            /**
             * Zdarzenie uwierzytelnienia
             * @param ok Jeżeli wartość to true, dane są zapisywane,
             *           inaczej wymagana jest autoryzacja.
             */
            @Override
            public void onResult(boolean ok) {
                
                // Steps run in order and stop at the first exception: field checks and copying,
                // operator.validate, the uniqueness check against the database, persist, the
                // listener refresh and dismiss. Nothing is persisted if an earlier step throws.
                if (ok) {
                    try {
                        validateAndFillOperator();

                        operator.validate();

                        // Sprawdz, czy operator jest unikalny. Numer, login
                        checkOperatorUnique(operatorList, operator);

                        // Zapisz zmiany
                        operatorList.persist(operator, false);

                        // Poinformuj słuchacza
                        if (completionListener != null) {
                            completionListener.refresh();
                        }

                        // Gotowe
                        dismiss();
                    }
                    catch (CodedException ce) {
                        AppContext.getDialogs().showMessage(getActivity(), 
                                getString(R.string.lt_dialog_mem_op_notvalid), 
                                ce.getMessage(), new CancelHandler(OperatorEditDialog.this));
                        // The error code picks the field to focus; a code that matches no case
                        // leaves focus where it was.
                        ValueType2 vt = ValueType2.fromCode(ce.getErrorCode());
                        switch (vt) {
                            case vt01_Number:
                                numberView.requestFocus();
                                break;
                            case vt02_NameFirst:
                                firstNameView.requestFocus();
                                break;
                            case vt03_NameLast:
                                lastNameView.requestFocus();
                                break;
                            case vt04_Login:
                                loginView.requestFocus();
                                break;
                            case vt05_Password1:
                                password1View.requestFocus();
                                break;
                            case vt06_Password2:
                                password2View.requestFocus();
                                break;
                            case vt07_IdCardCode:
                                cardCodeView.requestFocus();
                                break;
                            case vt08_Description:
                                descriptionView.requestFocus();
                                break;
                        }
                    }
                    catch (DatabaseException de) {
                        AppContext.getDialogs().showMessage(getActivity(), 
                                getString(R.string.app_err_DatabaseError), 
                                de.getMessage(), new CancelHandler(OperatorEditDialog.this));
                    }
                }
                else {
                    // Wymagaj autoryzacji
                    TAppAndroPos.getInstance().getPrinterConfig().showAccessDenied(Permission.EditOperators, getActivity(), 
                            null, new CancelHandler(OperatorEditDialog.this));
                }
            }
        };
        
        
        
        // Wymagaj autoryzacji
        TAppAndroPos.getInstance().getPrinterConfig().authorize(Permission.EditOperators, getActivity(), authCallback);
        
    }
    
    
    //<editor-fold defaultstate="collapsed" desc="Obiekty adaptera i widoku elementu listy">
    private class OperatorProfileAdapter extends ArrayAdapter<OperatorProfile> {

        private final Activity activity;
        private final int layoutResourceId;

        public OperatorProfileAdapter(Activity activity, int layoutResourceId, List<OperatorProfile> obj) {
            super(activity, layoutResourceId, obj);
            this.activity = activity;
            this.layoutResourceId = layoutResourceId;
        }

        
        /**
         * Reuses convertView when one is given, otherwise inflates the adapter's layout; the row
         * shows the label resource of the profile's role in android.R.id.text1.
         */
        private View createItemView(int postion, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = activity.getLayoutInflater().inflate(layoutResourceId, parent, false);
            }
            
            OperatorProfile profile = getItem(postion);
            TextView textView = (TextView)view.findViewById(android.R.id.text1);
            textView.setText(profile.getRole().getLabelRes());
            
            return view;
        }
        
        
        /**
         * The closed spinner and its dropdown list build their rows the same way through
         * createItemView.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }
    }
    //</editor-fold>
}
