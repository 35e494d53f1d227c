/*
 * Base dialog fragment that takes over hardware key input while it is resumed and hands it back to
 * the host activity when paused. onResume swaps the activity's listener on the shared special-key
 * handler for this fragment and registers a soft-keyboard callback, and onPause reverses both.
 * dispatchKey feeds digits, the decimal point and focus moves to the focused EditText, and sends
 * ENTER and ESC to the abstract onEnterPressed and onBackPressed. The softInputVisible flag, set
 * by touches, toggles and the keyboard callback, decides whether immersive system-UI flags are
 * reapplied. On the listed terminal devices those window changes are posted to the main looper.
 */
package app.dialogs3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.logging.Level;

import device2.DeviceTypeDetector;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.activities.ActivityDoc;
import pl.com.galnolix.android.andropos.activities.PasswordDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.ui.AppContext;
import app.util.AndroidUtils;

/**
 * Subclasses implement onEnterPressed and onBackPressed, register each input through
 * attachFocusTouch in the order focus should cycle, and must route focus changes to onFocusChange
 * so that focusedEditText gets set.
 */
public abstract class KbdDialogFragment extends DialogFragment implements ActivityKeyHandler, View.OnFocusChangeListener {

    /**
     * True between attachKeyboardManager and detachKeyboardManager; onPause checks it so a
     * repeated pause does not hand keys back to the activity twice.
     */
    protected boolean paused = false;

    /**
     * Current input target, or null when no EditText holds focus; null limits dispatchKey to ENTER
     * and ESC.
     */
    protected EditText focusedEditText = null;
    /**
     * Inputs in registration order; moveFocus cycles in this order, and a field added twice is
     * found at its first index.
     */
    private ArrayList<EditText> editTexts = new ArrayList<EditText>();

    /**
     * Tracked state of the on-screen keyboard; while true, hideSystemUiIfAllowed does nothing, so
     * the immersive flags are not reapplied over the keyboard.
     */
    private boolean softInputVisible = false;

    /**
     * Kept so that onPause unregisters the same callback instance that onResume registered.
     */
    private SoftKeyboardWatcher.KeyboardCallback windowListener;

    /**
     * Last handler fetched by detachKeyboardManager; attachKeyboardManager fetches its own
     * reference and does not read this field.
     */
    protected SpecialKeyHandler keyboardManager;
    /**
     * Activity cached in onCreateDialog, used as a fallback window when getActivity() already
     * returns null.
     */
    protected Activity activity;

    protected DialogInterface.OnCancelListener cancelListener;
    /**
     * Spinner item layouts; they stay the platform dropdown item until applySpinnerLayouts picks
     * device-specific ones.
     */
    protected int selectedItemLayout = android.R.layout.simple_spinner_dropdown_item;
    protected int redSelectedItemLayout = android.R.layout.simple_spinner_dropdown_item;
    protected int dropdownItemLayout = android.R.layout.simple_spinner_dropdown_item;
    /**
     * Read only in onStart, so setFullHeight must be called before the dialog starts to affect its
     * height.
     */
    private boolean fullHeight = false;
    /**
     * volatile so that isStarted and isShown see the latest lifecycle value from any thread.
     */
    private volatile boolean started = false;
    private volatile boolean shown = false;

    private final String className = getClass().getName();

    /**
     * Obsluga klawiszy w oknie dialogowym: ENTER zatwierdza, ESC czysci pole lub zamyka okno,
     * spacja i PAGE_DOWN przenosza focus miedzy polami.
     */
    @Override
    public void dispatchKey(int keyCode, KeyEvent event) {
        // Without a focused input, only ENTER and ESC are handled, and they go straight to the
        // subclass callbacks.
        if (null == focusedEditText) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    onEnterPressed();
                    break;
                case KeyEvent.KEYCODE_ESCAPE:
                    onBackPressed();
                    break;
            }
        }

        // Also requires that the field still holds focus, so a stale reference is ignored.
        if (null != focusedEditText && focusedEditText.hasFocus()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_COMMA:
                case KeyEvent.KEYCODE_NUMPAD_DOT:
                    // najpierw probuje wyslac kropke numeryczna, w razie braku obslugi wysyla oryginalny klawisz
                    if (focusedEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_DOT)))
                        break;
                // The comma/dot case falls through to here when the numpad dot was not consumed,
                // so the original comma or dot key code is sent instead.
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
                    // Only ACTION_DOWN is sent; the field receives no matching key-up event.
                    focusedEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                    break;
                // PAGE_DOWN moves to the previous field and SPACE to the next one, wrapping at
                // both ends.
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    moveFocus(focusedEditText, false);
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    moveFocus(focusedEditText, true);
                    break;
                case KeyEvent.KEYCODE_ESCAPE:
                    // A first ESC clears a non-empty field; a second ESC on the now-empty field
                    // calls onBackPressed.
                    if (focusedEditText.length() > 0) {
                        focusedEditText.setText("");
                    } else {
                        onBackPressed();
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    onEnterPressed();
                    break;
            }
        }
    }

    @Override
    public Activity getActivity2() {
        return getActivity();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Any focus loss clears the field, so this relies on the losing view being reported before
        // the gaining one; the reverse order would leave focusedEditText null.
        if (hasFocus && v instanceof EditText) {
            focusedEditText = (EditText) v;
        } else {
            focusedEditText = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void attachFocusTouch(final EditText edittext) {
        // The touch listener is skipped only when the input type is exactly plain multi-line text;
        // a multi-line field with extra flags still gets one.
        if (edittext.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {
            edittext.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // On finger up, the keyboard is toggled and the system bars are shown.
                    // Returning false lets the EditText still handle the touch itself.
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        if (v instanceof EditText) {
                            softInputVisible = true;
                            KbdDialogFragment.this.toggleSoftInput2();
                            if (getDialog() != null) {
                                showSoftInputFlags(getDialog().getWindow());
                            }
                        }
                    }
                    return false;
                }
            });
        }
        // Every field is added, with or without the touch listener.
        editTexts.add(edittext);
    }

    /**
     * Przenosi focus do nastepnego lub poprzedniego EditText
     */
    private void moveFocus(EditText editText, boolean nextFocus) {
        // Clearing first makes onFocusChange set focusedEditText to null until requestFocus
        // reports the new field.
        editText.clearFocus();

        // With three fields, next from index 2 wraps to 0 and previous from index 0 wraps to 2.
        // The field must be registered and the list non-empty; an unregistered field gives index
        // -1, which next turns into 0.
        int currentIdx = editTexts.indexOf(editText);
        if (nextFocus) {
            currentIdx = ++currentIdx == editTexts.size() ? 0 : currentIdx;
            editTexts.get(currentIdx).requestFocus();
        } else {
            currentIdx = currentIdx == 0 ? editTexts.size() - 1 : --currentIdx;
            editTexts.get(currentIdx).requestFocus();
        }
    }

    /**
     * Wywolywana po nacisnieciu klawisza ENTER.
     */
    protected abstract void onEnterPressed();

    /**
     * Ta metoda jest wywolywana w momencie uzycia klawisza ESC.
     */
    protected abstract void onBackPressed();

    /**
     * Runs after dismiss. It uses the dialog window if one is still present and also hides the
     * keyboard; otherwise it uses the host activity's window, and otherwise the cached activity
     * unless that is destroyed.
     */
    private void applyWindowFlags() {
        if (getDialog() != null) {
            hideSystemUiIfAllowed(getDialog().getWindow());
            hideSoftInput(getDialog());
        } else {
            if (getActivity() != null) {
                hideSystemUiIfAllowed(getActivity().getWindow());
            } else {
                if (activity == null || activity.isDestroyed()) {
                    // nie podejmuj zadnej akcji jesli theres no activity to process
                    return;
                }

                hideSystemUiIfAllowed(activity.getWindow());
            }
        }
    }

    private static void hideSystemUi(final Window window) {
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    // set this flag so you can always get the
                    // focus back out by swiping from the top/bottom of
                    // the screen
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    /**
     * Chowa klawiature ekranowa dla danego okna dialogowego.
     */
    public void hideSoftInput(final Dialog w) {
        // Needs a focused view in the dialog to obtain the window token; without one nothing is
        // hidden and softInputVisible keeps its value.
        if (getContext() != null && w.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(w.getCurrentFocus().getWindowToken(), 0);
            softInputVisible = false;
        }
    }

    /**
     * Rejestrowanie nasluchiwania zmiany stanu klawiatury
     */
    private void registerWindowListener() {
        windowListener = new SoftKeyboardWatcher.KeyboardCallback() {
            @Override
            public void onKeyboardHidden() {
                // The flag is cleared before hideSystemUiIfAllowed is called, because that method
                // does nothing while the flag is true.
                softInputVisible = false;

                // Each available window is handled, so the dialog, the host and the cached
                // activity can all be reset; when getActivity() and activity are the same object,
                // it is done twice.
                if (getDialog() != null) {
                    hideSystemUiIfAllowed(getDialog().getWindow());
                }

                if (getActivity() != null) {
                    hideSystemUiIfAllowed(getActivity().getWindow());
                }

                if (activity != null && !activity.isDestroyed()) {
                    hideSystemUiIfAllowed(activity.getWindow());
                }
            }

            @Override
            public void onKeyboardShown() {
                // Set before showSoftInputFlags so that later hide calls are skipped while the
                // keyboard is up.
                softInputVisible = true;
                if (getDialog() != null) {
                    showSoftInputFlags(getDialog().getWindow());
                }
            }
        };

        // A new callback is created and registered against getActivity() on every resume; onPause
        // unregisters it through windowListener.
        TAppAndroPos.getInstance().getKeyboardWatcher().register(getActivity(), windowListener);
    }

    /**
     * Uklad siatki okna dialogowego na pelen ekran. Bez konieczosci wysuwania menu naglowek jest ukryty i
     * siatka wyswietlana od razu!
     */
    public void hideSystemUiIfAllowed(final Window window) {
        // The flag is read at call time, not when the posted runnable runs, so a keyboard shown in
        // between does not cancel a hide that is already queued.
        if (!softInputVisible) {
            if (needsCustomKeyboard()) {
                // Posting defers the change to a later turn of the main looper, after the code
                // running now has finished.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideSystemUi(window);
                    }
                });
            }
        }
    }

    private boolean needsCustomKeyboard() {
        DeviceTypeDetector detector = TAppAndroPos.getInstance().getDeviceProfile();

        // A wider device list than isTerminalModelKeyboard, which covers only the Next family,
        // NexGo and AldelinSDF64.
        return detector.isNextFamily() || detector.getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.NexGo, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.Pax, DeviceTypeDetector.DeviceType.AldelinSDF64);
    }

    /**
     * resource is a theme attribute resolved against the activity theme into a layout id; an
     * attached activity is required, and the view is inflated without a parent.
     */
    public View inflateLayout(int resource) {
        int layoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), resource);
        return getActivity().getLayoutInflater().inflate(layoutId, null);
    }

    @Override
    public void dismiss() {
        AppContext.getLogger().log(Level.INFO, String.format("AK17KbdDialogFragment.dismiss() by class: %s", className));
        super.dismiss();
        // Posted so that applyWindowFlags runs after this call returns, not in the middle of the
        // dismissal.
        new Handler(Looper.getMainLooper()).post(this::applyWindowFlags);

    }

    public boolean isStarted() {
        return started;
    }

    // domyslnie false; podklasy moga nadpisac
    public boolean isBlocking() {
        return false;
    }

    public boolean isTerminalModelKeyboard() {
        DeviceTypeDetector detector = AppContext.getApp().getDeviceProfile();

        return detector.isNextFamily() || detector.getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.NexGo, DeviceTypeDetector.DeviceType.AldelinSDF64);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppContext.getLogger().log(Level.INFO, String.format("AK17KbdDialogFragment.onCreate() by class: %s", className));
        // Cached so that applyWindowFlags and the keyboard callback still have a window when
        // getActivity() returns null.
        activity = getActivity();
        return super.onCreateDialog(savedInstanceState);
    }

    // Show the dialog.
    @Override
    public void show(FragmentManager manager, String tag) {
        AppContext.getLogger().log(Level.INFO, String.format("AK17KbdDialogFragment.show(FragmentManager, String) by class: %s", className));
        // Set before super.show and not reset by any method here, so isShown stays true after
        // dismiss.
        shown = true;
        super.show(manager, tag);
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public void onResume() {
        AppContext.getLogger().log(Level.INFO, String.format("AK17KbdDialogFragment.onResume() by class: %s", className));
        // Takes key input before super.onResume: the host's listener is removed and this fragment
        // is added to the special-key handler.
        detachKeyboardManager();

        // PasswordDialog (card scan input) neither registers nor unregisters the keyboard callback; onPause has the
        // matching check.
        if (!(this instanceof PasswordDialog)) {
            registerWindowListener();
        }

        Activity activity = getActivity();
        // The host activity is told that a keyboard is shown here and told of a change in onPause;
        // both calls are skipped while the screen saver is on.
        if (activity instanceof KeyboardStateListener && !TAppAndroPos.getInstance().isScreenSaverOn()) {
            ((KeyboardStateListener) activity).onKeyboardShown();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        AppContext.getLogger().log(Level.INFO, String.format("AK17KbdDialogFragment.onPause() by class: %s", className));
        // Keys are handed back only if detachKeyboardManager ran since the last attach, so a
        // repeated pause leaves the listeners alone.
        if (!paused) {
            attachKeyboardManager();
        }

        if (!(this instanceof PasswordDialog)) {
            TAppAndroPos.getInstance().getKeyboardWatcher().unregister(windowListener);
        }

        Activity activity = getActivity();
        if (activity instanceof KeyboardStateListener && !TAppAndroPos.getInstance().isScreenSaverOn()) {
            ((KeyboardStateListener) activity).onKeyboardChanged();
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        AppContext.getLogger().log(Level.INFO, String.format("AK17KbdDialogFragment.onStart() by class: %s", className));
        super.onStart();
        started = true;

        // zabezpieczenie pozwalajace na rozpoczecie bez referencji do activity
        if (getActivity() == null)
            return;

        if (getDialog() != null) {
            // In portrait the dialog spans the full width, and its height is full only if
            // setFullHeight(true) was called earlier; landscape keeps the theme's size.
            if (AndroidUtils.isPortrait(getActivity())) {
                getDialog().getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        fullHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onStop() {
        AppContext.getLogger().log(Level.INFO, String.format("AK17KbdDialogFragment.onStop() by class: %s", className));
        super.onStop();
        started = false;
    }

    @Override
    public void onDestroyView() {
        AppContext.getLogger().log(Level.INFO, String.format("AK17KbdDialogFragment.onDestroyView() by class: %s", className));
        // The listener receives null as the DialogInterface, so implementations must not use that
        // argument; it fires on every view destruction, whether or not the dialog was cancelled.
        if (cancelListener != null) {
            cancelListener.onCancel(null);
        }
        super.onDestroyView();
    }

    protected void applySpinnerLayouts() {
        // Next-family devices keep the platform defaults. Sunmi and Common get the su1 set,
        // SunmiPortrait gets su2 selected layouts with the su1 dropdown, and any other type keeps
        // the defaults. Call this before reading the layout fields.
        if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily()) {
            return;
        }

        switch (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType()) {
            case Sunmi:
            case Common:
                redSelectedItemLayout = pl.com.galnolix.android.andropos.R.layout.su1_spinner_red_selected_item_simple;
                selectedItemLayout = pl.com.galnolix.android.andropos.R.layout.su1_spinner_light_selected_item_simple;
                dropdownItemLayout = pl.com.galnolix.android.andropos.R.layout.su1_spinner_dropdown_item_simple;
                break;
            case SunmiPortrait:
                redSelectedItemLayout = pl.com.galnolix.android.andropos.R.layout.su2_spinner_red_selected_item_simple;
                selectedItemLayout = pl.com.galnolix.android.andropos.R.layout.su2_spinner_light_selected_item_simple;
                dropdownItemLayout = pl.com.galnolix.android.andropos.R.layout.su1_spinner_dropdown_item_simple;
                break;
        }
    }

    protected void stretchDialog(AbsListView absListView, Dialog dialog, int itemThreshold) {
        // No change for fewer than itemThreshold rows: with a threshold of 10, 9 items leave the
        // dialog as is and 10 items make it fill the screen.
        if (absListView == null || absListView.getCount() < itemThreshold || dialog == null) {
            return;
        }

        WindowManager.LayoutParams wparams = new WindowManager.LayoutParams();
        // Starting from a copy of the current attributes means only width, height and weight
        // change when they are set back.
        wparams.copyFrom(dialog.getWindow().getAttributes());

        wparams.horizontalWeight = 1.0f;
        wparams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wparams.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(wparams);
    }

    public void setFullHeight(boolean fullHeight) {
        this.fullHeight = fullHeight;
    }

    protected void applySpinnerBackground(View spinner) {
        // Only Sunmi, SunmiPortrait and Common get the light spinner background; other types keep
        // theirs.
        switch (AppContext.getApp().getDeviceProfile().getDeviceType()) {
            case Sunmi:
            case SunmiPortrait:
            case Common:
                spinner.setBackgroundResource(pl.com.galnolix.android.andropos.R.drawable.su1_spinner_light_bkg_sel);
                break;
        }
    }

    public void setDividerColor(Dialog dialog, int color) {
        // Looks up the platform title divider by resource name; color is a color resource id, not
        // an ARGB value.
        View dividerView = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
        if (dividerView != null) {
            dividerView.setBackgroundColor(getResources().getColor(color));
        }
    }

    protected void attachKeyboardManager() {
        // Reverses detachKeyboardManager: this fragment is removed and the host regains keys. The
        // first matching type wins, so in this method an ActivityKeyHandler host is never treated
        // as ActivityDoc or ActivityBase2.
        SpecialKeyHandler keyboardManager = TAppAndroPos.getInstance().getSpecialKeyHandler();
        if (null != keyboardManager) {
            keyboardManager.removeListener(this);
            Object instance = getActivity();
            if (instance instanceof ActivityKeyHandler) {
                keyboardManager.addListener((ActivityKeyHandler) instance);
            } else if (instance instanceof ActivityDoc) {
                ((ActivityDoc) instance).setListening(true);
            } else if (instance instanceof ActivityBase2) {
                ActivityKeyHandler lock = ((ActivityBase2) instance).getLockTarget();
                if (lock != null) {
                    keyboardManager.addListener(lock);
                }
            }
        }
        // Set even when no handler exists, so onPause does not try again.
        paused = true;
    }

    protected void detachKeyboardManager() {
        // Stored in the field; this fragment is added only after the host's listener or lock
        // target is removed, so the host stops receiving special keys while the dialog has them.
        keyboardManager = TAppAndroPos.getInstance().getSpecialKeyHandler();
        if (null != keyboardManager) {
            Object instance = getActivity();
            if (instance instanceof ActivityKeyHandler) {
                keyboardManager.removeListener((ActivityKeyHandler) instance);
            } else if (instance instanceof ActivityDoc) {
                ((ActivityDoc) instance).setListening(false);
            } else if (instance instanceof ActivityBase2) {
                ActivityKeyHandler lock = ((ActivityBase2) instance).getLockTarget();
                if (lock != null) {
                    keyboardManager.removeListener(lock);
                }
            }
            keyboardManager.addListener(KbdDialogFragment.this);
        }
        paused = false;
    }

    public void showSoftInputFlags(final Window window) {
        // Uses the same device check as hideSystemUiIfAllowed but ignores softInputVisible.
        if (!needsCustomKeyboard()) {
            return;
        }

        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showSystemUi(window);
            }
        });
    }

    private static void showSystemUi(final Window window) {
        if (window != null) {
            // Same flags as hideSystemUi except HIDE_NAVIGATION, so the navigation bar is allowed
            // back; the FLAG_FULLSCREEN window flag set there is left unchanged.
            int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    public boolean isSoftInputVisible() {
        return softInputVisible;
    }

    /**
     * Chowanie i wysuwanie klawiatury dla danych modalnych
     */
    public void toggleSoftInput2() {
        // A SHOW_FORCED toggle can hide as well as show, but the flag is set to true either way;
        // the keyboard watcher callbacks later set it from the reported state.
        if (getContext() != null) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            softInputVisible = true;
        }
    }
}
