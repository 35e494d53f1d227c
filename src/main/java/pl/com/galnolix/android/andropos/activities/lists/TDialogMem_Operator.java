/*
 * Edits one operator record in a dialog and saves it to the store handed over in setOperator,
 * which must be called before the dialog is created. createDialog binds the text fields and
 * profile spinner, fills them from the operator, and attaches change watchers only after that. On
 * the positive action, saving runs behind a permission check: readFields copies the inputs into
 * the same operator object, validateOperator checks it against the stored operators, then the
 * store saves it and the refresh listener fires. While the dialog is resumed it also listens to
 * the card reader and puts any card code it reports into the card code field.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.galnolix.common.utils.NumberUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.database.BarcodeFormatStore;
import app.db.DatabaseException;
import app.catalog.Operator;
import pl.com.galnolix.android.database.model.OperatorList;
import pl.com.galnolix.android.database.model.Operator2;
import pl.com.galnolix.android.data.model.ValidationException;
import pl.com.galnolix.android.database.model.ValidationField;
import pl.com.galnolix.android.device.DeviceInfo;
import pl.com.galnolix.android.permissions.ActionCallback;
import pl.com.galnolix.android.permissions.ScreenType;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.android.ui.ViewUtils;
import pl.com.galnolix.card.CardListener;
import pl.com.galnolix.card.CardReader;
import pl.com.galnolix.security.PasswordException;

public class TDialogMem_Operator extends TDialogMem_Base implements CardListener {

    /**
     * Spinner adapter that shows each profile's label text, using the same drop-down row layout
     * for both the closed spinner and its open list.
     */
    private class ProfileAdapter extends ArrayAdapter<Operator2> {
        private final Activity activity;

        public ProfileAdapter(Activity activity, int textViewResourceId, List<Operator2> profiles) {
            super(activity, textViewResourceId, profiles);
            this.activity = activity;
        }

        /**
         * Inflates a row only when no recycled view is passed in; otherwise it reuses the cell and
         * only replaces its text.
         */
        private View bindView(int pos, View cell, ViewGroup parent) {
            if (cell == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                cell = inflater.inflate(getDropDownLayout(), parent, false);
            }

            TextView text = (TextView) cell.findViewById(android.R.id.text1);
            text.setText(getItem(pos).getLabel().getText());

            return cell;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(position, convertView, parent);
        }
    }

    /**
     * The operator being edited; readFields writes into this same object, so the caller's instance
     * is changed even if saving later fails.
     */
    private Operator operator = null;
    /**
     * Source of the operator list, the profile list and the save call; it is null until
     * setOperator runs.
     */
    private BarcodeFormatStore operators = null;
    private TextView tvNumber = null;
    private TextView tvFirstName = null;
    private TextView tvLastName = null;
    private TextView tvLogin = null;
    private TextView tvPassword1 = null;
    private TextView tvPassword2 = null;
    private TextView tvCardCode = null;
    private TextView tvDescription = null;
    private Spinner spProfile = null;
    // Slownik z dostepnymi profilami operatorow.
    private ProfileAdapter profileAdapter;

    /**
     * Portrait Sunmi and Pax devices are treated as short screens, so the dialog is made full
     * height on them; createDialog later also sets pan mode for the keyboard on these models.
     */
    public TDialogMem_Operator(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener2 = cancelListener;
        boolean isSmallHeight = AppServices.getApp().getConfig().getDevice().isAnyOf(
            DeviceInfo.DeviceModel.SunmiPortrait,
            DeviceInfo.DeviceModel.Pax
        );
        if (isSmallHeight) {
            setFullHeight(true);
        }
    }


    /**
     * Returns the lowest operator number from 1 upward that no stored operator uses. It tries
     * count + 1 candidates, so it can stop there: if the numbers are {1, 2, 4}, it tries 1 and 2,
     * finds 3 free and returns 3; if they are {1, 2, 3}, it tries up to 4 and returns 4.
     */
    private int findFreeNumber(BarcodeFormatStore operators) {
        OperatorList list = null;
        try {
            list = operators.getOperators(false, true, true);
        } catch (DatabaseException e) {
            pl.com.galnolix.android.andropos.main.TAppAndroPos.getAlertUi().showException(getHostActivity(), R.string.alertUi_error, e);
        }

        boolean isUsed;
        int freeNr = 1;
        for (int i = 0; i < list.getCount() + 1; ++i) {
            isUsed = false;
            for (Operator operator : list.getItems()) {
                if (freeNr == operator.getNumber()) {
                    isUsed = true;
                    break;
                }
            }
            if (!isUsed)
                return freeNr;
            freeNr++;
        }
        // Reached only when every candidate tested above was already in use.
        return 0;
    }

    // Validates operators. Checks if operator number and login fields are unique.
    // In limited mode also checks that the operator number is not greater than 49.
    private void validateOperator(BarcodeFormatStore operators, Operator operator)
            throws DatabaseException, ValidationException {

        // Loads the current operator list on each call, so the uniqueness checks use the stored
        // state at save time.
        OperatorList params = operators.getOperators(false, true, true);

        for (Operator oper : params.getItems()) {
            // Skips the stored record with the same id, so saving an existing operator unchanged
            // does not clash with itself.
            if (oper.getId() != operator.getId()) {
                if (oper.getNumber() == operator.getNumber())
                    throw new ValidationException(
                            resString(R.string.lt_dialog_mem_op_numberExists)
                                    + ": \"" + oper.getDisplayName() + "\".",
                            ValidationField.vt01_Number.getCode());

                // Logins must match exactly, case included, to count as a duplicate; when another
                // operator has both the same number and the same login, the number error is
                // reported first.
                if (oper.getLogin().compareTo(operator.getLogin()) == 0)
                    throw new ValidationException(
                            resString(R.string.lt_dialog_mem_op_loginExists),
                            ValidationField.vt04_Login.getCode());
            }
        }

        // Sprawdz, czy w trybie ograniczonym nie przekroczono maksymalnego numeru operatora (49).

        if (!pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().isLimitedMode())
            return;
        // The upper limit applies only in limited mode: 49 passes, 50 is rejected with a number
        // error.
        if (operator.getNumber() <= 49)
            return;

        throw new ValidationException(
                resString(R.string.lt_dialog_mem_op_numberIncorrect)
                        + ": \"" + operator.getNumber() + "\".",
                ValidationField.vt01_Number.getCode());
    }

    // Displays data of currently edited Operator on screen.
    private void showBlurredBackground() {
        // 1. Wyswietl numer operatora.
        int nr = operator.getNumber();
        // Numbers of zero or below, such as the -1 stored for an unparsable number, are shown as
        // an empty field rather than as a value.
        tvNumber.setText(nr <= 0 ? "" : String.valueOf(nr));

        // 2. First name.
        tvFirstName.setText(operator.getFirstName());

        // 3. Last name.
        tvLastName.setText( operator.getLastName());

        // 4. Login.
        tvLogin.setText( operator.getLogin());

        // 5. Password.
        try {
            // Both password fields get the same text so the equality check in readFields passes
            // when the password is left unchanged; if reading the password fails, both are cleared
            // instead.
            String password = operator.getPassword();
            tvPassword1.setText(password);
            tvPassword2.setText(password);
        } catch (PasswordException e) {
            tvPassword1.setText("");
            tvPassword2.setText("");
        }

        // 6. Kod karty.
        tvCardCode.setText( operator.getCardCode());

        // 7. Opis.
        tvDescription.setText( operator.getDescription());

        // Selects the spinner row whose profile id equals the operator's profile id; if none
        // matches, the spinner keeps whatever selection it already had.
        int pos = operator.getProfileId();
        for (int i = 0; i < profileAdapter.getCount(); i++) {
            Operator2 profile = profileAdapter.getItem(i);
            if (profile.getId() == pos) {
                spProfile.setSelection(i);
                break;
            }
        }
    }

    /**
     * All checks run before any setter, so a validation failure leaves the operator untouched. The
     * checks run in a fixed order: a non-empty login, matching passwords, then only allowed
     * password characters. A password failure inside setPassword is turned into a
     * ValidationException tied to the first password field.
     */
    private void readFields() throws ValidationException {
        // Sprawdz, ze login nie jest pusty.
        String tmp = tvLogin.getText().toString();
        if (tmp.isEmpty()) {
            throw new ValidationException(
                    resString(R.string.lt_dialog_mem_op_validLoginIsEmpty),
                    ValidationField.vt04_Login.getCode());
        }

        tmp = tvPassword1.getText().toString();

        // Sprawdz czy hasla w obu polach sa identyczne.
        if (tmp.compareTo(tvPassword2.getText().toString()) != 0)
            throw new ValidationException(resString(R.string.lt_dialog_mem_op_validPassesAreNotTheSame), ValidationField.vt06_Password2.getCode());

        // Sprawdz, czy haslo zawiera tylko dozwolone znaki.
        String s = NumberUtils.getInvalidChars(tmp, NumberUtils.PASSWORD_CHARS);
        // A non-empty result lists the characters that are not allowed, and it is inserted into
        // the error message.
        if (!s.isEmpty()) {
            s = resString(R.string.lt_dialog_mem_op_passwordContainsWrongChars, new Object[]{s});
            throw new ValidationException(s, ValidationField.vt05_Password1.getCode());
        }

        // Jesli wszystkie walidacje przeszly, pobierz wartosci pol:
        operator.setNumber(NumberUtils.parseInt(tvNumber.getText().toString(), -1));
        // The number line above falls back to -1 when the text is not a whole number, for example
        // an empty field; the remaining text fields are copied as typed.
        operator.setFirstName(tvFirstName.getText().toString());
        operator.setLastName(tvLastName.getText().toString());
        operator.setLogin(tvLogin.getText().toString());
        try {
            operator.setPassword(tvPassword1.getText().toString());
        } catch (PasswordException e) {
            throw new ValidationException(resString(R.string.lt_dialog_mem_op_validPasswordError), ValidationField.vt05_Password1.getCode());
        }
        operator.setCardCode(tvCardCode.getText().toString());
        operator.setDescription(tvDescription.getText().toString());

        // The profile is taken from the spinner position, so that position must point to an item
        // in the adapter.
        Operator2 p = profileAdapter.getItem(spProfile.getSelectedItemPosition());
        operator.setProfileId(p.getId());
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        // Setup dialog content layout.
        Dialog dialog = super.createDialog(savedInstanceState);

        // One shared watcher serves all eight text fields; it is attached further down only after
        // they have been filled.
        TDialogMem_Base.TextChangeListener textWatcher =
                new TDialogMem_Base.TextChangeListener();

        tvNumber = (TextView) contentView.findViewById(R.id.lt_dlg_op_tvNumber);
        tvFirstName = (TextView) contentView.findViewById(R.id.lt_dlg_op_tvFirstName);
        tvLastName = (TextView) contentView.findViewById(R.id.lt_dlg_op_tvLastName);
        tvLogin = (TextView) contentView.findViewById(R.id.lt_dlg_op_tvLogin);
        tvPassword1 = (TextView) contentView.findViewById(R.id.lt_dlg_op_tvPassword1);
        tvPassword2 = (TextView) contentView.findViewById(R.id.lt_dlg_op_tvPassword2);
        tvCardCode = (TextView) contentView.findViewById(R.id.lt_dlg_op_tvCardCode);
        tvDescription = (TextView) contentView.findViewById(R.id.lt_dlg_op_tvDescription);

        registerEditText((EditText) tvNumber );
        registerEditText((EditText) tvFirstName);
        registerEditText((EditText) tvLastName);
        registerEditText((EditText) tvLogin);
        registerEditText((EditText) tvPassword1);
        registerEditText((EditText) tvPassword2);
        registerEditText((EditText) tvCardCode);
        registerEditText((EditText) tvDescription);

        tvNumber.setOnFocusChangeListener(this);
        tvFirstName.setOnFocusChangeListener(this);
        tvLastName.setOnFocusChangeListener(this);
        tvLogin.setOnFocusChangeListener(this);
        tvPassword1.setOnFocusChangeListener(this);
        tvPassword2.setOnFocusChangeListener(this);
        tvCardCode.setOnFocusChangeListener(this);
        tvDescription.setOnFocusChangeListener(this);

        spProfile = (Spinner) contentView.findViewById(R.id.lt_dlg_op_spProfile);
        try {
            List<Operator2> profiles = new ArrayList<Operator2>();
            // Replaces the empty list just created with the store's profiles; on a database error
            // the spinner is left without an adapter and the error is shown.
            profiles = operators.getProfiles().getItems();
            // The row layout depends on the theme: the platform drop-down item for a dark theme,
            // the app's light item otherwise.
            int rs = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getConfig().isDarkTheme() ? //
                    android.R.layout.simple_spinner_dropdown_item : //
                    R.layout.su1_spinner_light_selected_item_simple;
            profileAdapter = new TDialogMem_Operator.ProfileAdapter(getHostActivity(), rs, profiles);
            spProfile.setAdapter(profileAdapter);
        } catch (DatabaseException e) {
            AppServices.getAlertUi().showException(getHostActivity(), R.string.app_err_DatabaseError, e);
        }

        // Wyswietl dane operatora.
        showBlurredBackground();

        // Poza trybem ograniczonym, gdy dane sa zarzadzane zewnetrznie, zablokuj edycje pol i przycisk OK.
        TAppAndroPos application = TAppAndroPos.getInstance();
        // Outside limited mode, when the data is managed externally, the whole form is disabled,
        // then the view with id lt_dialog_mem is enabled again and the OK button is disabled, so
        // the order of these three calls matters.
        if (!application.isLimitedMode() && application.isExternallyManaged()) {
            ViewUtils.setEnabled(contentView, false);
            ViewUtils.setEnabled(contentView.findViewById(R.id.lt_dialog_mem), true);
            ViewUtils.setEnabled(contentView.findViewById(R.id.dlg_mem_btnOk), false);
        }

        // A negative id marks an operator not yet stored, which gets the first free number; this
        // happens before the watcher is attached.
        if (operator.getId() < 0)
            tvNumber.setText(String.valueOf(findFreeNumber(operators)));

        // Watchers come after all the setText calls above, so filling the form does not reach
        // them.
        tvNumber.addTextChangedListener(textWatcher);
        tvFirstName.addTextChangedListener(textWatcher);
        tvLastName.addTextChangedListener(textWatcher);
        tvLogin.addTextChangedListener(textWatcher);
        tvPassword1.addTextChangedListener(textWatcher);
        tvPassword2.addTextChangedListener(textWatcher);
        tvCardCode.addTextChangedListener(textWatcher);
        tvDescription.addTextChangedListener(textWatcher);

        spProfile.setOnItemSelectedListener(new TDialogMem_Base.SpinnerListener());

        tvNumber.setSelectAllOnFocus(true);
        tvFirstName.setSelectAllOnFocus(true);
        tvLastName.setSelectAllOnFocus(true);
        tvLogin.setSelectAllOnFocus(true);
        tvPassword1.setSelectAllOnFocus(true);
        tvPassword2.setSelectAllOnFocus(true);
        tvCardCode.setSelectAllOnFocus(true);
        tvDescription.setSelectAllOnFocus(true);

        // Cleared here so the dialog starts out unmodified after the fields and spinner have been
        // set up.
        modified = false;

        tvNumber.requestFocus();

        // On Sunmi portrait and Pax devices the keyboard pans the window.
        boolean smallHeight = pl.com.galnolix.android.andropos.main.TAppAndroPos.getApp().getConfig().getDevice().isAnyOf(
                DeviceInfo.DeviceModel.SunmiPortrait, DeviceInfo.DeviceModel.Pax);
        // On short screens the window pans to keep the focused field above the keyboard instead of
        // resizing the content.
        if (smallHeight) {
            Window wnd = dialog.getWindow();
            wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        return dialog;
    }

    @Override
    protected int getContentLayoutAttr() {
        return R.attr.alt_dialog_mem_operator;
    }

    /**
     * Builds the title text: an id of zero or below gives the new-operator title, otherwise the
     * operator title with its id in brackets.
     */
    @Override
    protected String registerKeyboardListener() {
        if (operator.getId() <= 0)
            return resString(R.string.lt_dialog_mem_op_newOperator);

        return resString(R.string.lt_dialog_mem_op_operator) + " [id: " + operator.getId() + "]";
    }

    /**
     * Must run before createDialog, which reads the operator, the store and, when saving, the
     * refresh listener.
     */
    public void setOperator(Operator operator, BarcodeFormatStore operators, ChangeListener2 refreshListener) {
        this.operator = operator;
        this.operators = operators;
        this.refreshListener = refreshListener;
    }

    @Override
    protected void setupDismissOnBackAction() {
        // Registers this dialog as the operator editor before the permission request, whose
        // callback performs the save.
        Operator.setEditor(this);
        // The order inside is required: fields are copied into the operator first, because
        // prepareForSave, validation and the save all read the operator object.
        ActionCallback callback = new ActionCallback() {
            @Override
            public void actionPerformed(boolean positive) {
                if (positive) {
                    try {
                        // Any exception stops the sequence before the save, so nothing is stored
                        // and the dialog stays open.
                        TDialogMem_Operator.this.readFields();
                        operator.prepareForSave();
                        validateOperator(operators, operator);
                        operators.saveOperator(operator, false);

                        if (refreshListener != null)
                            refreshListener.onChange();

                        dismiss();
                    } catch (ValidationException e) {
                        AppServices.getAlertUi().showError(
                                getHostActivity(),
                                TDialogMem_Operator.this.resString(R.string.lt_dialog_mem_op_notvalid),
                                e.getMessage(),
                                new DialogCallback(TDialogMem_Operator.this));
                        // Przydzielenie wlasciwego focusu do edytora.
                        TextView lw = null;
                        // Maps the field code from the error to its input so the user lands on the
                        // field that failed, for example the login field for a duplicate login.
                        switch (ValidationField.fromCode(e.getFieldCode())) {
                            case vt01_Number:
                                lw = tvNumber;
                                break;
                            case vt02_NameFirst:
                                lw = tvFirstName;
                                break;
                            case vt03_NameLast:
                                lw = tvLastName;
                                break;
                            case vt04_Login:
                                lw = tvLogin;
                                break;
                            case vt05_Password1:
                                lw = tvPassword1;
                                break;
                            case vt06_Password2:
                                lw = tvPassword2;
                                break;
                            case vt07_IdCardCode:
                                lw = tvCardCode;
                                break;
                            case vt08_Description:
                                lw = tvDescription;
                                break;
                            // Codes that match no field leave focus where it is, after the error
                            // has already been shown.
                            default:
                                return;
                        }
                        lw.requestFocus();
                    } catch (DatabaseException e) {
                        AppServices.getAlertUi().showError(
                                getHostActivity(),
                                TDialogMem_Operator.this.resString(R.string.app_err_DatabaseError),
                                e.getMessage(),
                                new DialogCallback(TDialogMem_Operator.this));
                    }
                } else {
                    // Without permission nothing is read or saved; only the access-denied message
                    // is shown.
                    pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getPermissions().showAccessDenied(
                            ScreenType.EditOperators,
                            getHostActivity(),
                            null,
                            new DialogCallback(TDialogMem_Operator.this));
                }
            }
        };
        pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getPermissions().requestAccess(
                ScreenType.EditOperators, getHostActivity(), callback);
    }

    //
    // ====================== Implements: CardListener =======================
    //


    @Override
    public boolean onCardCode(final String code) {
        // runOnUiThread runs the update on the UI thread, where views must be changed; it runs at
        // once if the caller is already on that thread.
        getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCardCode.setText(code);
            }
        });
        // Returns true for every code, whatever its content.
        return true;
    }

    @Override
    public void onResume() {
        CardReader card = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getCardReader();
        // The reader is reset before this dialog registers, and the listener is removed again in
        // onPause, so card codes only reach the field while the dialog is resumed.
        card.reset();
        card.addListener(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        CardReader card = pl.com.galnolix.android.andropos.main.TAppAndroPos.getInstance().getCardReader();
        // Unregisters before the base pause handling, matching the registration made in onResume.
        card.removeListener(this);
        super.onPause();
    }
}
