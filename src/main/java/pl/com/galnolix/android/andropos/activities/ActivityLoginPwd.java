/*
 * Password login screen: the operator types a short name and a password into two fields, and
 * attemptLogin looks the operator up, checks the password unless the printer configuration
 * disables the check, and sets the logged-in operator. Keys from the special-key handler arrive
 * through dispatchKey. It feeds digits into the field that holds focus, cycles focus with SPACE
 * and PAGE_DOWN, and logs in on ENTER. onFocusChange keeps focusedField in step with focus, and
 * onResume and onPause add and remove this activity as a key listener. Cashiers or supervisors
 * whose shift day is closed, in cashier-shift mode, must first enter an opening cash amount in a
 * numpad dialog.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.dialogs3.ActivityKeyHandler;
import app.dialogs3.KbdDialogFragment;
import app.dialogs3.SpecialKeyHandler;
import app.receipt.OperatorShift;
import app.ui.AppContext;

import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityLoginPwd extends ActivityLoginBase implements ActivityKeyHandler, View.OnFocusChangeListener {
    /**
     * Field that last gained focus, or null after a field loses focus, so dispatchKey ignores keys
     * while neither field is focused.
     */
    private EditText focusedField=null;
    /**
     * Fields in focus-cycling order, filled by addField in onCreate: login first, then password.
     */
    private ArrayList<EditText> fieldList = new ArrayList<>();
    private TextView statusText;

    /**
     * Moves focus to the neighbouring field in fieldList and wraps at both ends; with two fields,
     * forward and backward both land on the other field.
     */
    private void moveFocus(EditText currentField, boolean moveForward){
        currentField.clearFocus();
        EditText nextField;
        int fieldIndex;

        fieldIndex = fieldList.indexOf(currentField);
        if(moveForward){
            fieldIndex++;
            // Past the last field, wrap to the first: index 1 in a two-field list becomes 2, which
            // equals the size, so field 0 is chosen.
            if (fieldIndex == (fieldList.size()))
                nextField = fieldList.get(0);
            else
                nextField = fieldList.get(fieldIndex);
        } else {
            // Before the first field, wrap to the last one.
            if(fieldIndex == 0)
                nextField = fieldList.get(fieldList.size()-1);
            else
                nextField = fieldList.get(fieldIndex-1);
        }
        nextField.requestFocus();
    }

    /**
     * Finds the operator by the text in the login field, verifies the password and sets the
     * logged-in operator, either at once with a zero amount or after the cash-in numpad is
     * confirmed. Any failure, including an unknown operator or a wrong password, is shown as an
     * error dialog. Both fields are cleared and the login field gets focus in every case, even
     * while the numpad dialog is still open.
     */
    private void attemptLogin() {
        final Operator operator;
        EditText edLogin = (EditText) findViewById(R.id.login_edLogin);
        EditText edPassword = (EditText) findViewById(R.id.login_edPassword);
        try {
            operator = TAppAndroPos.getInstance().getDataModule().getOperators(false, true, false).findByShortName(edLogin.getText().toString());
            // Preference that turns on per-shift cash-in; it defaults to off.
            boolean isCahierShiftMode = TAppAndroPos.getInstance().getPreferences().getBoolean("Basic/CahierShiftMode", false);
            if (operator != null) {
                String password = edPassword.getText().toString();
                // The password comparison is skipped entirely when the printer configuration
                // disables password checks.
                if ( TAppAndroPos.getInstance().getPrinterConfig().isPasswordCheckDisabled() || password.equals(operator.getPlainPassword())) {
                    final OperatorProfile operatorProfile = TAppAndroPos.getInstance().getDataModule().getOperatorProfiles().findById(operator.getProfileId());
                    OperatorShift operatorShift = TAppAndroPos.getInstance().getDataModule().getOperatorShift(operator.getOperatorId());
                    // Only cashiers and supervisors whose shift is day-closed, and only in shift
                    // mode, must give an opening cash amount; every other case logs in with zero.
                    if ((operatorProfile.getRole() == OperatorProfile.OperatorRole.Cashier || operatorProfile.getRole() == OperatorProfile.OperatorRole.Supervisor)
                        && (operatorShift.shiftStatus == OperatorShift.ShiftStatus.st04_DayClosed && isCahierShiftMode)) {
                        // Wymusza wybór kwoty w kasie na czas swojej zmiany
                        KbdDialogFragment dialog = new NumpadDialog(
                                getString(R.string.activity_login_shiftCashIn),
                                "",
                                2, false,
                                "0.00", true,
                                false, false,
                                true, new NumpadDialog.NumpadListener() {

                            @Override
                            public void onConfirm(final Decimal decimal, String input, String otherInput) {
                                // An amount above ActivitySale.maxCashInOut only raises a warning,
                                // so the operator is not set and must log in again.
                                if(decimal.compareTo(Amounts.copyOf(ActivitySale.maxCashInOut))>0) {
                                    AppContext.getAlertService().showWarningDialog(getActivity2(),
                                            getString(R.string.alertUi_error),
                                            String.format( AppContext.getContext().getString(R.string.activity_sale_maxCashInOut_warning),ActivitySale.maxCashInOut.intValue())
                                            );
                                } else {
                                    try {
                                        // The confirmed amount becomes the operator's cash amount
                                        // for the shift.
                                        TAppAndroPos.getInstance().setOperator(operator, decimal);
                                        navigateByOperatorRole(operator);
                                        statusText.setText(getString(R.string.activity_login_opLogged) + " " + operator.getFullName());
                                    } catch (Exception e) {
                                        AppContext.getAlertService().showErrorDialog(getActivity2(),getString(R.string.alertUi_error),e.getMessage());
                                    }
                                }

                            }

                            @Override
                            public void onValueChanged(String value) {}

                            @Override
                            public void onCancel2() { }
                        }, false);

                        TAppAndroPos.getInstance().getFiscalDevice().prepare();
                        dialog.show(getSupportFragmentManager(), "");
                    } else {
                        // No cash-in is needed, so the operator starts with a zero amount.
                        TAppAndroPos.getInstance().setOperator(operator, Amounts.ZERO);
                        navigateByOperatorRole(operator);
                    statusText.setText(getString(R.string.activity_login_opLogged) + " " + operator.getFullName());
                    }
                } else
                    throw new Exception(getString(R.string.activity_login_badLogin));
            } else {
                // An unknown operator and a wrong password raise the same message, which the catch
                // below shows as an error.
                throw new Exception(getString(R.string.activity_login_badLogin));
            }
        } catch (Exception e) {
            AppContext.getAlertService().showErrorDialog(this,getString(R.string.alertUi_error),e.getMessage());
        }
        // Clearing runs after both success and failure, so a mistyped password does not stay in
        // the field.
        edLogin.getText().clear();
        edPassword.getText().clear();
        edLogin.requestFocus();
    }

    // Implementacja ActivityKeyHandler
    @Override
    public Activity getActivity2() {
        return this;
    }

    /**
     * Handles keys routed from the special-key handler; nothing happens unless focusedField still
     * has focus.
     */
    @Override
    public void dispatchKey(int keyCode, KeyEvent ev) {
        if(focusedField!=null && focusedField.hasFocus()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    // Digits are replayed as key-down events into the focused field.
                    focusedField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    break;
                case KeyEvent.KEYCODE_COMMA:
                case KeyEvent.KEYCODE_NUMPAD_DOT:
                    // A decimal separator is first sent as NUMPAD_DOT, and the original key code
                    // is sent only if the field does not consume it.
                    if (focusedField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_DOT))) {
                        // event obsłużony
                    } else {
                        focusedField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    }
                    break;
                // SPACE moves forward and PAGE_DOWN moves backward between the fields.
                case KeyEvent.KEYCODE_SPACE:
                    moveFocus(focusedField,true);
                    break;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    moveFocus(focusedField,false);
                    break;
                // ENTER submits whichever field is focused.
                case KeyEvent.KEYCODE_ENTER:
                    this.attemptLogin();
                    break;
            }
        }
    }
    // Implementacja ActivityKeyHandler ======================================================================================
    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_pwd;
    }

    /**
     * Leaves the screen through onBackPressed when the AppExit permission check passes; otherwise
     * it requests authorization for that permission, with null for the remaining arguments.
     */
    public void onBtnCancel(View view) {
        final AuthCallback cb = new AuthCallback() {
            @Override
            public void onResult(boolean result) {
               if(result) onBackPressed();
               else {
                   TAppAndroPos.getInstance().getPrinterConfig().requestAuthorization(
                           Permission.AppExit,
                           ActivityLoginPwd.this,
                           null,
                           null
                   );
               }
            }
        };

        TAppAndroPos.getInstance().getPrinterConfig().checkPermission(
                Permission.AppExit,
                this,
                cb
        );
    }

    /**
     * Registers both fields for focus cycling and starts with the login field as focusedField. The
     * keyboard's done action on the password field submits the login, and the login mode picks
     * numeric or text input for both fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EditText edPassword = (EditText) findViewById(R.id.login_edPassword);
        EditText edLogin = (EditText) findViewById(R.id.login_edLogin);
        addField(edLogin);
        addField(edPassword);
        edLogin.setOnFocusChangeListener(this);
        edPassword.setOnFocusChangeListener(this);
        focusedField = edLogin;
        statusText = (TextView) findViewById(R.id.acty_login_opLogged);
        edPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the IME done action is consumed; other actions return false and fall
                // through to default handling.
                if (action == EditorInfo.IME_ACTION_DONE){
                    attemptLogin();
                    handled = true;
                }
                return handled;
            }
        });

        TAppAndroPos.LoginMode loginMode = TAppAndroPos.getInstance().getLoginMode();
        switch (loginMode) {
            // Digit login mode limits both fields to numeric input.
            case LoginDigit:
                edLogin.setInputType(InputType.TYPE_CLASS_NUMBER);
                edPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default:
                edLogin.setInputType(InputType.TYPE_CLASS_TEXT);
                edPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        // Masking is applied after the input type is set, since neither input type chosen above
        // carries a password variation.
        edPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus clears focusedField and gaining focus sets it, so dispatchKey only targets
        // the field that holds focus now.
        focusedField = hasFocus?(EditText)v:null;
    }

    @Override
    protected void onPause() {
        // Removing the listener on pause pairs with adding it in onResume, so keys stop reaching
        // this screen while it is not in front.
        SpecialKeyHandler eventJournal = TAppAndroPos.getInstance().getSpecialKeyHandler();
        if(eventJournal!=null)
            eventJournal.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        TAppAndroPos.getInstance().getSpecialKeyHandler().addListener(this);
        // Shows the logged-in operator's full name after the label, or just the label when no
        // operator is logged in.
        if(TAppAndroPos.getInstance().getOperator()!=null){
            statusText.setText(getString(R.string.activity_login_opLogged)+" "+ TAppAndroPos.getInstance().getOperator().getFullName());
        } else {
            statusText.setText(getString(R.string.activity_login_opLogged));
        }
    }

    /**
     * Appends a field to the focus-cycling order, so the order of calls sets the order that
     * moveFocus follows.
     */
    protected void addField(EditText field){
        if(field instanceof EditText) {
            EditText ef = field;
            fieldList.add(ef);
        }
    }
}
