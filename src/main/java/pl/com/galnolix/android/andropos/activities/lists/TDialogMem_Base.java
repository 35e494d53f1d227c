/*
 * Base for dialog fragments that edit one item. onCreateDialog inflates the layout named by the
 * subclass's theme attribute, wires Cancel and Exit to requestCancel and OK to applyWindowFlags,
 * and shows the dialog, optionally over a blurred screenshot. The listener classes send every edit
 * to markDirty, which sets modified and stars the title; requestCancel reads that flag and asks
 * before discarding changes. The back and Enter keys follow the same two paths as the buttons. On
 * API 19+ tablets, onResume and IdleTimer keep the system bars hidden while the soft keyboard is
 * down.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import app.dialogs3.KbdDialogFragment;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.ui.ChangeListener2;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;
import decimal.Decimal;
import decimal.Amounts;

/**
 * Abstrakcyjna klasa bazowa dla okien do edycji wyrazów pamięciowych.
 */
@TargetApi(19)
public abstract class TDialogMem_Base extends KbdDialogFragment implements OnCancelListener, OnDismissListener,
    OnKeyListener {

    /**
     * While it runs, each tick returns a tablet on API 19+ to full screen unless the soft keyboard
     * is showing. onResume() starts it with a 1,000,000 ms span and a 1000 ms interval, so it ticks once
     * per second for about 16.7 minutes.
     */
    class IdleTimer extends CountDownTimer {
        public IdleTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Nothing happens when the span runs out; ticks stop until onResume starts the timer
         * again.
         */
        @Override
        public void onFinish() {

        }

        @Override
        public void onTick(long millisUntilFinished) {
            TAppAndroPos appMain = TAppAndroPos.getInstance();
            if (!appMain.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
                return;
            }
            if (!AppServices.getApp().getDeviceInfo().isTablet()) {
                return;
            }
            // The dialog can be gone between ticks, so its window is not assumed to exist.
            if (getDialog() == null) {
                return;
            }
            if (isSoftInputVisible()) {
                /* klawiatura systemowa wyswitlona, nie wraca do pełnego ekranu */
                return;
            } else {
                hideSystemUiIfAllowed(getDialog().getWindow());
            }
        }
    }

    /**
     * Normalises a numeric field when it loses focus and records the field in focusedEditText
     * while it has focus.
     */
    public class NumericFocusListener implements View.OnFocusChangeListener {

        private final int decimals;
        private final boolean usePrecision;
        private final boolean allowInvalid;
        private final Decimal defaultValue;

        public NumericFocusListener(int decimals, boolean usePrecision, boolean allowInvalid, Decimal defaultValue) {
            this.decimals = decimals;
            this.usePrecision = usePrecision;
            this.allowInvalid = allowInvalid;
            this.defaultValue = defaultValue;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v instanceof TextView) {
                TextView editText = (TextView) v;
                if (hasFocus == false) {
                    focusedEditText = null;

                    Decimal amount;
                    try {
                        // Unparsable text falls back to defaultValue. A null parse result is
                        // replaced by defaultValue only when allowInvalid is false.
                        amount = Amounts.parse(editText.getText().toString());
                    } catch (NumberFormatException nfEx) {
                        amount = defaultValue;
                    }
                    if (allowInvalid == false) {
                        if (amount == null) {
                            amount = defaultValue;
                        }
                    }
                    String newText;
                    // With usePrecision the amount formats itself to the given number of digits.
                    // Otherwise a pattern is built: decimals 2 gives "0.00" and decimals 0 gives
                    // "0".
                    if (usePrecision) {
                        newText = amount.formatWithDigits(decimals);
                    } else {
                        StringBuilder templateSb = new StringBuilder();
                        templateSb.append("0");
                        if (decimals > 0) {
                            templateSb.append('.');
                            for (int i = 0; i < decimals; i++) {
                                templateSb.append('0');
                            }
                        }
                        newText = amount.format(templateSb.toString());
                    }
                    // Setting the text fires any TextWatcher on the field, so reformatting on
                    // focus loss can mark the form modified.
                    editText.setText(newText);
                } else {
                    focusedEditText = (EditText) v;
                }
            }
        }
    };

    /**
     * Marks the form on every change, including setChecked from code, so it must be attached after
     * the initial values are set.
     */
    protected class CheckBoxListener implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            markDirty();
        }
    }

    protected class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count; setProgress from code is ignored.
            if (fromUser) {
                markDirty();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * The first selection callback is swallowed because a spinner reports its initial selection
     * after it is set up. From the second callback on, each selection marks the form. The flag is
     * per instance, so one listener must not be shared between spinners.
     */
    protected class SpinnerListener implements Spinner.OnItemSelectedListener {

        private boolean initialized = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (initialized) {
                markDirty();
            } else {
                initialized = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public class TextChangeListener implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every change, whether typed or set from code.
            markDirty();
        }
    }

    /**
     * Inflated in onCreateDialog; subclasses look up their widgets in it.
     */
    protected View contentView = null;

    protected Dialog dialog = null;

    /**
     * Set by markDirty and read by requestCancel to decide whether to ask before closing.
     * Subclasses reset it after loading their fields.
     */
    protected boolean modified = false;

    protected ChangeListener2 refreshListener = null;

    /**
     * When set, requestCancel reports a cancel to it through onFailure(null).
     */
    protected ResultCallback resultListener = null;

    protected OnCancelListener cancelListener2;

    /**
     * Full-screen backdrop carrying the blurred screenshot; onDestroyView dismisses it.
     */
    private Dialog fullScreenDialog;

    private IdleTimer countdownTimer;

    /**
     * Cached by updateTitle and written by markDirty, so updateTitle has to run before the first
     * edit is marked.
     */
    private TextView titleView;

    /**
     * Counts isFirstClick calls since the last resetClickCount.
     */
    private int clickCount = 0;

    /**
     * The backdrop is a separate full-screen window created before the editor dialog, so the
     * editor is shown above it.
     */
    private void showBlurredBackground() {
        fullScreenDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        fullScreenDialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        fullScreenDialog.getWindow().setDimAmount(0);
        fullScreenDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        fullScreenDialog.getWindow().setGravity(Gravity.CENTER);
        // The window is shown while not focusable, given the activity's system UI visibility, and
        // only then made focusable and relaid out. This lets it appear without bringing back the
        // system bars the activity hid.
        fullScreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        fullScreenDialog.show();
        fullScreenDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        fullScreenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(fullScreenDialog.getWindow().getDecorView(), fullScreenDialog.getWindow().getAttributes());

        // The screenshot and blur run on the UI thread; the extra thread only posts them, so they
        // run after the current UI work, once the backdrop is showing. The transition cross-fades
        // from a transparent colour to the blurred image with zero duration, so the image appears
        // at once.
        final Runnable setImageView = new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = ViewUtils.takeScreenshot(getActivity());
                final Bitmap blurredBmp = ViewUtils.blur(bmp, TAppAndroPos.getInstance().getBlurRadius(), getActivity());
                final ColorDrawable backDrawable = new ColorDrawable(0);
                final BitmapDrawable frontDrawable = new BitmapDrawable(getActivity().getResources(), blurredBmp);
                final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { backDrawable, frontDrawable });
                transitionDrawable.setCrossFadeEnabled(true);
                fullScreenDialog.getWindow().setBackgroundDrawable(transitionDrawable);
                transitionDrawable.startTransition(0);
            }
        };

        final Runnable controller = new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(setImageView);
            }
        };

        final Thread thread = new Thread(controller);
        thread.start();
    }

    /**
     * On API 19+ tablets, the bars are hidden at once unless the keyboard is up. The idle timer
     * then restarts from its full span, and the instance from the first resume is reused.
     */
    @Override
    public void onResume() {
        TAppAndroPos appMain = TAppAndroPos.getInstance();
        if (appMain.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            if (AppServices.getApp().getDeviceInfo().isTablet()) {
                if (getDialog() != null && !isSoftInputVisible()) {
                    hideSystemUiIfAllowed(getDialog().getWindow());
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                } else {
                    countdownTimer = new IdleTimer(1000000L, 1000L);
                }
                countdownTimer.start();
            }
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops the ticks while paused. countdownTimer stays null when onResume never created one,
        // hence the check.
        if (AppServices.getApp().getDeviceInfo().isTablet()) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TAppAndroPos appMain = TAppAndroPos.getInstance();
        // The activity theme is set first because the layout is resolved from the theme attribute
        // returned by isPaymentTerminal, so each theme can supply its own layout.
        final int appTheme = appMain.getThemeResId(true);
        getActivity().setTheme(appTheme);
        /* wybieramy layout */
        int layoutID = ViewUtils.resolveResourceId(getActivity().getTheme(), isPaymentTerminal());
        contentView = getActivity().getLayoutInflater().inflate(layoutID, null, false);
        setCancelable(true);

        final Button btnCancel = (Button) contentView.findViewById(R.id.dlg_mem_btnCancel);
        final Button btnExit = (Button) contentView.findViewById(R.id.lt_dlgrp_btnExit);
        final Button btnOk = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);

        // Each button is optional and the layout decides which exist. Cancel and Exit share
        // requestCancel, while OK runs applyWindowFlags.
        if (btnCancel != null) {
            btnCancel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    requestCancel();
                }
            });
        }
        if (btnOk != null) {
            btnOk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    applyWindowFlags();
                }
            });
        }
        if (btnExit != null) {
            btnExit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    requestCancel();
                }
            });
        }

        // Shown before the editor dialog so the backdrop ends up beneath it.
        if (appMain.isBackgroundBlurEnabled()) {
            showBlurredBackground();
        }

        // On each touch release while a view has focus, the system bars are hidden again and the
        // soft keyboard is closed. The event is then handled normally.
        dialog = new Dialog(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (getCurrentFocus() != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (getDialog() != null) {
                            hideSystemUiIfAllowed(getDialog().getWindow());
                        }
                        hideSoftInput(this);
                    }
                }
                return super.dispatchTouchEvent(event);
            }
        };
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);
        if (isTerminalModelKeyboard() == false) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        applySpinnerLayouts();
        // Requested before setContentView, as the platform requires. The visible title comes from
        // the layout, or from dialog.setTitle when the layout has no title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateTitle();
        dialog.setContentView(contentView);
        // The platform title divider is looked up by name; when it is absent nothing is
        // recoloured. Otherwise it gets k17_col_darkgray or trans depending on
        // isTerminalModelKeyboard.
        int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            boolean nexgo = isTerminalModelKeyboard();
            int dividerColor = getResources().getColor(
                nexgo ? R.color.k17_col_darkgray : R.color.trans);
            divider.setBackgroundColor(dividerColor);
        }
        // Outside touches do not cancel; the back key is handled in onKey.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        // Same show sequence as the backdrop: shown non-focusable, given the activity's system UI
        // visibility, then made focusable and relaid out.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());
        return dialog;
    }

    /**
     * Makes the spinner focusable in touch mode too and moves focus to it. With several calls, the
     * last one keeps focus.
     */
    protected void focusSpinner(Spinner spinner) {
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);
        spinner.requestFocus();
    }

    public void updateTitle() {
        titleView = (TextView) contentView.findViewById(R.id.lt_dlgrp_title);
        if (titleView != null) {
            // An empty title hides the whole title bar, if the layout has one.
            final String title = registerKeyboardListener();
            if ("".equals(title)) {
                final View titleContainerView = contentView.findViewById(R.id.lt_dialog_mem_titleBar);
                if (titleContainerView != null) {
                    titleContainerView.setVisibility(View.GONE);
                }
            } else {
                titleView.setText(title);
            }
        } else {
            dialog.setTitle(registerKeyboardListener());
        }
    }

    /**
     * Returns true only for the first call since the last resetClickCount. Calls 1, 2 and 3 give
     * true, false and false, and each false is logged.
     */
    public boolean isFirstClick() {
        clickCount++;

        if (clickCount == 1) {
            return true;
        }
        AppServices.getLogger().log(Level.WARNING, "Anulowano podwójne naciśnięcie klawisza");
        return false;
    }

    protected int getDropDownLayout() {
        return dropdownItemLayout;
    }

    /**
     * Zwraca atrybut motywu wskazujący layout okna.
     */
    protected abstract int isPaymentTerminal();

    /**
     * The hardware keys take the same paths as the buttons: back asks to cancel, and Enter
     * confirms like OK.
     */
    @Override
    protected void onBackPressed() {
        requestCancel();
    }

    @Override
    protected void onEnterPressed() {
        applyWindowFlags();
    }

    // -------------------------------------------------------------------------
    // INTERFEJS DO IMPLEMENTACJI W PODKLASACH
    // -------------------------------------------------------------------------

    /**
     * Metoda wywoływana podczas tworzenia okna w celu ustawienia tytułu.
     *
     * @return tytuł okna
     */
    protected abstract String registerKeyboardListener();

    /**
     * Metoda wywoływana w przypadku naciśnięcia ENTERa na klawiaturze sprzętowej lub przycisku OK na klawiaturze programowej.
     */
    protected abstract void applyWindowFlags();

    /**
     * Without edits, the cancel listener and resultListener.onFailure(null) are called and the
     * dialog is dismissed at once.
     */
    protected void requestCancel() {
        if (modified == false) {
            if (cancelListener2 != null) {
                cancelListener2.onCancel(null);
            }
            if (resultListener != null) {
                resultListener.onFailure(null);
            }
            this.dismiss();
        } else {
            // With edits, the dialog leaves keyboardManager's listeners while the question is
            // open. askYesNo returns the answer directly, so it runs on a new thread, and the
            // close is posted back to the UI thread. Any answer other than YES re-adds the
            // listener and leaves the dialog open.
            keyboardManager.removeListener(this);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AlertService.DialogResult answ = AppServices.getDialogManager().askYesNo(getActivity(),
                        getActivity().getString(R.string.lt_dialog_mem_cancelQuestionTitle),
                        getActivity().getString(R.string.lt_dialog_mem_cancelQuestionMessage), false);
                    if (answ == AlertService.DialogResult.YES) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cancelListener2 != null) {
                                    cancelListener2.onCancel(null);
                                }
                                if (resultListener != null) {
                                    resultListener.onFailure(null);
                                }
                                dismiss();
                            }
                        });
                    } else {
                        keyboardManager.addListener(TDialogMem_Base.this);
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void onDestroyView() {
        // Runs on every view teardown, whatever closed the dialog, so the cancel listener also
        // hears of closes that did not go through requestCancel.
        if (cancelListener2 != null) {
            cancelListener2.onCancel(null);
        }

        // Clearing the dismiss message of a retained fragment's dialog stops the dialog from being
        // dismissed while the view is torn down and recreated.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();

        // Only this fragment holds the blurred backdrop, so it is closed here after the view is
        // gone.
        if (fullScreenDialog != null) {
            fullScreenDialog.dismiss();
        }
    }

    protected void markDirty() {
        // modified has just been set, so the prefix is always "*": a title "Format" becomes
        // "*Format". Subclass overrides call this first.
        modified = true;
        String prefix = "";
        if (modified) {
            prefix = "*";
        }
        titleView.setText(prefix + registerKeyboardListener());
    }

    /**
     * Any cancel of the dialog itself goes through requestCancel, so unsaved changes are still
     * asked about.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        requestCancel();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN of the back key is handled and consumed. It hides the activity's system
        // bars on API 19+ and then asks to cancel. ACTION_UP and all other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (getActivity() != null) {
                if (TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
                    hideSystemUiIfAllowed(getActivity().getWindow());
                }
            }
            requestCancel();
            return true;
        }
        return false;
    }

    /**
     * Lets the next isFirstClick return true again.
     */
    public void resetClickCount() {
        clickCount = 0;
    }
}
