/*
 * Numeric keypad that turns on-screen button clicks and hardware key codes into digit,
 * decimal-point and delete characters for a TextView. onClick and dispatchKey both end in
 * handleKeyCode, which maps a key code or a button view id to one character and hands it to one of
 * two editors chosen by autoCommit. With autoCommit, the typed characters are kept in a private
 * input buffer and shown as a formatted decimal; without it, the display's own text is edited in
 * place. emptyText is the placeholder shown when nothing is entered.
 */
package app.dialogs3;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;

/**
 * Built with the keypad's root view to wire button clicks; a null view leaves dispatchKey and
 * handleKeyCode as the only inputs.
 */
public class NumericKeypad implements View.OnClickListener, ActivityKeyHandler {

    /**
     * Button ids wired in the constructor; the Cancel and OK ids have no case in handleKeyCode, so
     * clicking them changes nothing here.
     */
    private static final int keyCodes[] = new int[]{R.id.btn_numkbd_DiC, R.id.btn_numkbd_DiD, R.id.btn_numkbd_Di0, R.id.btn_numkbd_Di1, R.id.btn_numkbd_Di2,
            R.id.btn_numkbd_Di3, R.id.btn_numkbd_Di4, R.id.btn_numkbd_Di5, R.id.btn_numkbd_Di6, R.id.btn_numkbd_Di7, R.id.btn_numkbd_Di8, R.id.btn_numkbd_Di9,
            R.id.btn_numkbd_Cancel, R.id.btn_numkbd_OK};

    /**
     * When true, delete empties the whole entry instead of removing the last character.
     */
    private final boolean clearOnly;
    /**
     * Number of decimal places allowed after the dot; 0 also blocks the dot itself.
     */
    private final int scale;
    private final String emptyText;
    /**
     * Chooses appendNumeric (true) or appendToDisplay (false) for every key.
     */
    private final boolean autoCommit;
    private final Activity activity;
    /**
     * Consulted first in dispatchKey; when onKey2 returns true, the key is consumed.
     */
    private final KeyEventListener keyInterceptor;

    /**
     * Typed characters, used only in autoCommit mode; clearInput resets it without touching the
     * display.
     */
    private String input = "";

    /**
     * May be null; edits still run but nothing is shown.
     */
    private TextView display;

    public NumericKeypad(View view, TextView display, boolean clearOnly, int scale, boolean autoCommit, String emptyText, Activity activity, KeyEventListener keyInterceptor) {
        super();

        this.display = display;
        this.clearOnly = clearOnly;

        this.emptyText = emptyText;
        this.scale = scale;
        this.autoCommit = autoCommit;

        this.activity = activity;
        this.keyInterceptor = keyInterceptor;

        // Ids missing from the layout, or bound to views that are not Buttons, are skipped.
        if (view != null) {
            for (final int keyCode : keyCodes) {
                final View v = view.findViewById(keyCode);
                if (v != null && v instanceof Button) {
                    ((Button) v).setOnClickListener(this);
                }
            }
        }

        if (null != this.display) {
            this.display.setText(this.emptyText);
        }
    }

    /**
     * Edits the buffer and then shows it. Digits stop once scale decimals follow a dot: with scale
     * 2, "12.3" accepts one more digit to become "12.34" and ignores the next. A dot is added
     * once, as "0." on an empty buffer, and 'C' removes the last character, or everything when
     * clearOnly is set.
     */
    private void appendNumeric(char c) {
        // brak kropki powoduje zwrocenie '-1'
        int cpos = input.indexOf('.');

        // jesli kropka wystepuje - jego ogon jest wielkoscia miesc po przecinku
        int dig = cpos != -1 ? input.length() - cpos - 1 : 0;

        if (c == 'C') {
            if (!clearOnly) {
                if (!input.equals(emptyText)) {
                    if (input.length() > 0) {
                        input = input.substring(0, input.length() - 1);
                    }

                    if (input.length() == 0) {
                        input = "";
                    }
                }
            } else {
                input = "";
            }
        } else if (c == '.') {
            if (!input.contains(".") && scale != 0) {
                if (input.isEmpty()) {
                    input = "0.";
                } else {
                    input += ".";
                }
            }
        } else if (cpos == -1 || dig < scale) {
            input += c;
        }

        String value;

        // jesli brak kropki zakladamy ze to liczba calkowita
        if (!input.contains(".")) {
            // The digits are parsed, their point moved by -scale with movePoint, and formatted
            // with "0" when scale is 0, otherwise "0." followed by a pad of scale '0' characters;
            // once a dot has been typed, the buffer is shown as typed.
            Decimal v = Amounts.parse(input);

            v = v.movePoint(scale * -1);
            value = v.format(scale == 0 ? "0" : "0." + StringUtils.pad("", scale, scale, '0'));
        } else {
            value = input;
        }

        if (null != display) {
            display.setText(value);
            // With a visible cursor, the caret is moved to the end so that further typing appends.
            if (display instanceof EditText && ((EditText) display).isCursorVisible()) {
                ((EditText) display).setSelection(((EditText) display).getText().length());
            }
        }
    }

    /**
     * Edits the text currently shown instead of a buffer. emptyText counts as no entry, and
     * deleting the last character puts emptyText back. The dot and scale rules of appendNumeric
     * apply, but the value is shown exactly as typed.
     */
    private void appendToDisplay(char c) {
        String value = display != null ? new String(display.getText().toString()) : emptyText;
        if (value.equals(emptyText)) {
            value = "";
        }

        int cpos = value.indexOf('.');
        int dig = cpos != -1 ? value.length() - cpos - 1 : 0;

        if (c == 'C') {
            if (!clearOnly) {
                if (!value.equals(emptyText)) {
                    if (value.length() > 0) {
                        value = value.substring(0, value.length() - 1);
                    }

                    if (value.length() == 0) {
                        value = emptyText;
                    }
                }
            } else {
                value = emptyText;
            }
        } else if (c == '.') {
            if (!value.contains(".") && scale != 0) {
                if (value.isEmpty()) {
                    value = "0.";
                } else {
                    value += ".";
                }
            }
        } else if (cpos == -1 || dig < scale) {
            value += c;
        }

        if (null != display) {
            display.setText(value);
            if (display instanceof EditText && ((EditText) display).isCursorVisible()) {
                ((EditText) display).setSelection(((EditText) display).getText().length());
            }
        }
    }

    @Override
    public Activity getActivity2() {
        return activity;
    }

    @Override
    public void dispatchKey(int keyCode, KeyEvent event) {
        // keyInterceptor sees every key first, and if it consumes the key nothing else happens.
        if ((keyInterceptor != null && keyInterceptor.onKey2(keyCode, event))) {
            return;
        }

        switch (keyCode) {
            // ENTER and SPACE are both passed on as KEYCODE_ENTER, ESC becomes delete and comma
            // becomes the decimal point. Digits pass unchanged, and all other keys are dropped.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                handleKeyCode(KeyEvent.KEYCODE_ENTER);
                return;
            case KeyEvent.KEYCODE_ESCAPE:
                keyCode = KeyEvent.KEYCODE_C;
                break;
            case KeyEvent.KEYCODE_COMMA:
                keyCode = KeyEvent.KEYCODE_PERIOD;
                break;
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
                break;
            default:
                return;
        }

        handleKeyCode(keyCode);
    }

    /**
     * Metoda emuluje zachowanie klawiatury numerycznej.
     */
    public void handleKeyCode(int keyCode) {
        // Hardware codes, including numpad digits, map straight to a character. Any other value is
        // read as a view id: a keypad button id becomes its KeyEvent code and then its character,
        // and an unknown value returns without any edit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_C:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
                keyCode = 'C';
                break;
            case KeyEvent.KEYCODE_PERIOD:
            case KeyEvent.KEYCODE_NUMPAD_DOT:
                keyCode = '.';
                break;
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_NUMPAD_0:
                keyCode = '0';
                break;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_NUMPAD_1:
                keyCode = '1';
                break;
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_NUMPAD_2:
                keyCode = '2';
                break;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_NUMPAD_3:
                keyCode = '3';
                break;
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_NUMPAD_4:
                keyCode = '4';
                break;
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_NUMPAD_5:
                keyCode = '5';
                break;
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_NUMPAD_6:
                keyCode = '6';
                break;
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_NUMPAD_7:
                keyCode = '7';
                break;
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_NUMPAD_8:
                keyCode = '8';
                break;
            case KeyEvent.KEYCODE_9:
            case KeyEvent.KEYCODE_NUMPAD_9:
                keyCode = '9';
                break;
            default:
                switch (keyCode) {
                    case R.id.btn_numkbd_Di0:
                        keyCode = KeyEvent.KEYCODE_0;
                        break;
                    case R.id.btn_numkbd_Di1:
                        keyCode = KeyEvent.KEYCODE_1;
                        break;
                    case R.id.btn_numkbd_Di2:
                        keyCode = KeyEvent.KEYCODE_2;
                        break;
                    case R.id.btn_numkbd_Di3:
                        keyCode = KeyEvent.KEYCODE_3;
                        break;
                    case R.id.btn_numkbd_Di4:
                        keyCode = KeyEvent.KEYCODE_4;
                        break;
                    case R.id.btn_numkbd_Di5:
                        keyCode = KeyEvent.KEYCODE_5;
                        break;
                    case R.id.btn_numkbd_Di6:
                        keyCode = KeyEvent.KEYCODE_6;
                        break;
                    case R.id.btn_numkbd_Di7:
                        keyCode = KeyEvent.KEYCODE_7;
                        break;
                    case R.id.btn_numkbd_Di8:
                        keyCode = KeyEvent.KEYCODE_8;
                        break;
                    case R.id.btn_numkbd_Di9:
                        keyCode = KeyEvent.KEYCODE_9;
                        break;
                    case R.id.btn_numkbd_DiC:
                        keyCode = KeyEvent.KEYCODE_DEL;
                        break;
                    case R.id.btn_numkbd_DiD:
                        keyCode = KeyEvent.KEYCODE_PERIOD;
                        break;
                    default:
                        return;
                }

                switch (keyCode) {
                    case KeyEvent.KEYCODE_0:
                        keyCode = '0';
                        break;
                    case KeyEvent.KEYCODE_1:
                        keyCode = '1';
                        break;
                    case KeyEvent.KEYCODE_2:
                        keyCode = '2';
                        break;
                    case KeyEvent.KEYCODE_3:
                        keyCode = '3';
                        break;
                    case KeyEvent.KEYCODE_4:
                        keyCode = '4';
                        break;
                    case KeyEvent.KEYCODE_5:
                        keyCode = '5';
                        break;
                    case KeyEvent.KEYCODE_6:
                        keyCode = '6';
                        break;
                    case KeyEvent.KEYCODE_7:
                        keyCode = '7';
                        break;
                    case KeyEvent.KEYCODE_8:
                        keyCode = '8';
                        break;
                    case KeyEvent.KEYCODE_9:
                        keyCode = '9';
                        break;
                    case KeyEvent.KEYCODE_PERIOD:
                        keyCode = '.';
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        keyCode = 'C';
                        break;
                }
                break;
        }

        // Cast to char; by this point the value is always one of '0' to '9', '.' or 'C'.
        if (autoCommit) {
            appendNumeric((char) keyCode);
        } else {
            appendToDisplay((char) keyCode);
        }
    }

    /**
     * Empties only the buffer; what is shown changes on the next key or on bindDisplay.
     */
    public void clearInput() {
        this.input = "";
    }

    /**
     * Shows emptyText on the new display but keeps input, so call clearInput too to start a fresh
     * entry; display must not be null here.
     */
    public void bindDisplay(TextView display) {
        this.display = display;
        this.display.setText(this.emptyText);
    }

    @Override
    public void onClick(View v) {
        // The clicked button's id goes through the same mapping as hardware key codes.
        handleKeyCode(v.getId());
    }
}
