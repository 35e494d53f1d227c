/*
 * Provides the shared frame for keyboard-driven record dialogs. onCreateDialog inflates a layout
 * chosen through a theme attribute, wires the optional OK, Cancel and Exit buttons to onOk and
 * onCancelClick, and shows the dialog while keeping the activity's system UI visibility. The
 * nested listeners report edits through refreshTitle, which sets the shared dirty flag, and
 * onCancelClick asks for confirmation only when that flag is set. An optional blurred full-screen
 * backdrop is shown before the dialog and dismissed in onDestroyView. On next-family devices a
 * countdown timer keeps re-hiding the system bars between onStart and onPause.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.ResultCallback;
import app.util.ResourceProvider;
import app.util.AndroidUtils;

import java.util.logging.Level;

import app.dialogs3.KbdDialogFragment;
import app.dialogs3.DialogResultListener;

import decimal.Amounts;
import decimal.Decimal;

import pl.com.galnolix.android.application.AlertService;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;

/**
 * Subclasses supply the layout attribute, the title and the OK action, while cancel, back and
 * Enter handling are shared here; contentView and dialog stay null until onCreateDialog has run.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class MemDialogBase extends KbdDialogFragment implements DialogInterface.OnKeyListener,
        DialogResultListener
{

    /** The content view. */
    protected View contentView = null;
    /**
     * Set by applyTitle and stays null when the layout has no title view.
     */
    private TextView titleView;
    /**
     * Built in onCreateDialog; applyTitle falls back to its window title, so it must exist before
     * applyTitle runs.
     */
    protected Dialog dialog = null;
    /**
     * Exists only when blurring is enabled, and is dismissed after the fragment's view teardown.
     */
    private Dialog fullScreenDialog;
    /**
     * Set by refreshTitle on any reported edit; while true, onCancelClick asks before discarding,
     * and subclasses may reset it after filling their fields.
     */
    protected boolean dirty = false;

    protected ResourceProvider completionListener = null;
    /**
     * Told of a cancellation through onFailure(null) just before dismissal.
     */
    protected ResultCallback closeListener = null;

    /**
     * Created on the first qualifying onStart, then reused; cancelled in onPause.
     */
    private FlagRefreshTimer autoCancelTimer;

    /**
     * Called with a null argument from onCancelClick and also from onDestroyView, which runs on
     * every teardown, not only on cancellation.
     */
    protected DialogInterface.OnCancelListener cancelListener3;

    /** The click count. */
    private int clickCount = 0;

    /** The class name. */
    private final String className = this.getClass().getName();

    /**
     * Adds a second, undimmed full-screen window painted with a blurred capture of the activity;
     * onCreateDialog calls it before building the main dialog, so this window is added first and
     * lies beneath it.
     */
    @SuppressWarnings("deprecation")
    private void showBackdrop() {
        /* Create and show the tinted backdrop dialog */
        fullScreenDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        fullScreenDialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        fullScreenDialog.getWindow().setDimAmount(0.0f);
        fullScreenDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fullScreenDialog.getWindow().setGravity(Gravity.CENTER);
        // The window is added non-focusable so showing it does not take focus and reset the system
        // bars; the activity's visibility flags are copied onto it, then the flag is cleared and
        // the new attributes are pushed to the WindowManager so the window can take focus.
        fullScreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        fullScreenDialog.show();

        fullScreenDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        fullScreenDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(fullScreenDialog.getWindow().getDecorView(), fullScreenDialog.getWindow().getAttributes());

        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // The worker thread only posts back, so the capture and blur run on the UI thread
                // after the current work, including the rest of onCreateDialog, has finished.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap background = AndroidUtils.captureScreen(getActivity());
                        Bitmap blurredBitmap = AndroidUtils.blurBitmap(background, TAppAndroPos.getInstance().getBlurDialogRadius(), getActivity());

                        Drawable[] layers = new Drawable[2];
                        layers[0] = new ColorDrawable(Color.TRANSPARENT);
                        Resources res = getActivity().getResources();
                        layers[1] = new BitmapDrawable(res, blurredBitmap);

                        // Layer 0 is transparent and layer 1 is the blurred image;
                        // startTransition(0) switches to the blurred layer with no fade time.
                        TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                        transitionDrawable.setCrossFadeEnabled(true);

                        fullScreenDialog.getWindow().setBackgroundDrawable(transitionDrawable);
                        transitionDrawable.startTransition(0);
                    }
                });
            }
        }).start();

    }

    /**
     * Each tick re-hides the system UI on the dialog window while the soft keyboard is hidden, so
     * bars revealed by a touch disappear again within about a second; onFinish does nothing, so
     * the hiding stops until onStart restarts the timer.
     */
    class FlagRefreshTimer extends CountDownTimer {

        public FlagRefreshTimer(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // do nothing
        }

        @Override
		@TargetApi(Build.VERSION_CODES.KITKAT)
        public void onTick(long millisUntilFinished) {
            if (TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT) && AppContext.getInstance().getDeviceProfile().isNextFamily()) {
                if (getDialog() != null && !isSoftInputVisible()) {
                    hideSystemUiIfAllowed(getDialog().getWindow());
                }
            }
        }
    }

    /**
     * Because dirty is set just before the test, the prefix is always an asterisk: for example, a
     * title "Sms" becomes "*Sms".
     */
    protected void refreshTitle() {
        dirty = true;
        // titleView is null when the layout has no lt_dlgrp_title; the title is then left as is.
        if (titleView != null) {
            titleView.setText(((dirty) ? "*" : "") + getTitle());
        }
    }

    /**
     * Returns a theme attribute, not a layout; onCreateDialog resolves it against the current
     * theme to find the layout to inflate.
     */
    protected abstract int getLayoutId();

    protected int getDefaultId() {
        return dropdownItemLayout;
    }

    /**
     * An empty string hides the title bar in applyTitle.
     */
    protected abstract String getTitle();

    /*
     * Ustawia fokus na kontrolce typu spinner.
     */
    protected void focusSpinner(Spinner focusedSpinner) {
        // requestFocus is ignored for a view that cannot take focus, and in touch mode the view
        // must also be focusable in touch mode, so both flags are set first.
        focusedSpinner.setFocusable(true);
        focusedSpinner.setFocusableInTouchMode(true);
        focusedSpinner.requestFocus();
    }

    protected abstract void onOk();

    /**
     * Closing as cancelled means calling cancelListener3, then closeListener.onFailure(null), then
     * dismiss. With unsaved edits, the keyboard listener is detached, and the blocking yes/no
     * question runs on a worker thread because askYesNo returns its answer directly. YES posts the
     * same close sequence back to the UI thread; any other answer reattaches the listener so keys
     * reach the dialog again.
     */
    protected void onCancelClick() {
        if (dirty) {
            keyboardManager.removeListener(MemDialogBase.this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (AppContext.getDialogs().askYesNo(
                            getActivity(),
                            getActivity().getString(R.string.lt_dialog_mem_cancelQuestionTitle),
                            getActivity().getString(R.string.lt_dialog_mem_cancelQuestionMessage), false) == AlertService.DialogResult.YES) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cancelListener3 != null) {
                                    cancelListener3.onCancel(null);
                                }
                                if (closeListener != null) {
                                    closeListener.onFailure(null);
                                }
                                dismiss();
                            }
                        });
                    } else {
                        keyboardManager.addListener(MemDialogBase.this);
                    }
                }
            }).start();
        } else {

            if (cancelListener3 != null) {
                cancelListener3.onCancel(null);
            }
            if (closeListener != null) {
                closeListener.onFailure(null);
            }
            dismiss();
        }
    }

    /**
     * Without a title view the text goes to the Dialog's own title instead.
     */
    public void applyTitle() {
        titleView = (TextView) contentView.findViewById(R.id.lt_dlgrp_title);
        String msg = getTitle();
        if (titleView != null) {
            if ("".equals(msg)) {
                View titleBar = contentView.findViewById(R.id.lt_dialog_mem_titleBar);
                if (titleBar != null) {
                    titleBar.setVisibility(View.GONE);
                }
            } else {
                titleView.setText(msg);
            }
        } else {
            dialog.setTitle(msg);
        }
    }

    /**
     * Builds and shows the dialog itself before returning it. The theme is set before the layout
     * is resolved and inflated, the backdrop is created before this dialog, and the no-title
     * feature is requested before setContentView, as Android requires.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppContext.getLogger().log(Level.INFO, String.format("TDialogMem_Base.onCreate() by class: %s", className));

        getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));

        int contentId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), getLayoutId());

        contentView = getActivity().getLayoutInflater().inflate(contentId, null, false);
        setCancelable(true);
        // Each button is optional; Cancel and Exit both lead to onCancelClick.
        Button cancelButton = (Button) contentView.findViewById(R.id.dlg_mem_btnCancel);
        Button exitButton = (Button) contentView.findViewById(R.id.lt_dlgrp_btnExit);
        Button okButton = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick();
                }
            });
        }

        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOk();
                }
            });
        }

        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClick();
                }
            });
        }
        
        if (TAppAndroPos.getInstance().isBlurDialogBackground()) {
            showBackdrop();
        }

        // On every touch release while some view has focus, re-hides the system UI and the soft
        // keyboard, then dispatches the event normally.
        dialog = new Dialog(getContext()) {

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (getCurrentFocus() != null && (event.getAction() == MotionEvent.ACTION_UP)) {
                    if (getDialog() != null) {
                        hideSystemUiIfAllowed(getDialog().getWindow());
                    }
                    hideSoftInput(this);

                }
                return super.dispatchTouchEvent(event);
            }
        };

        dialog.setCancelable(true);
        // This fragment's onCancel routes to onCancelClick, so a system cancel goes through the
        // same confirmation path.
        dialog.setOnCancelListener(this);

        if (!isTerminalModelKeyboard()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        applySpinnerLayouts();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyTitle();

        dialog.setContentView(contentView);
        // If the platform has no title divider, findViewById yields null and the colouring step is
        // skipped.
        int colorId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider",
                null, null);

        View divider = dialog.findViewById(colorId);
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(isTerminalModelKeyboard() ? R.color.k17_col_darkgray : R.color.trans));
        }
        // Outside taps do not cancel, so a stray touch cannot discard edits.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener(this);

        // Uses the same non-focusable show sequence as the backdrop, so the dialog keeps the
        // activity's system UI visibility.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());

        return dialog;
    }

    /**
     * Hardware back and Enter, reported by the keyboard base class, map to cancel and OK.
     */
    @Override
    protected void onBackPressed() {
        onCancelClick();
    }

    @Override
    protected void onEnterPressed() {
        onOk();
    }

    /**
     * The backdrop is dismissed only after the fragment's own view teardown.
     */
    @Override
    public void onDestroyView() {
        if (cancelListener3 != null) {
            cancelListener3.onCancel(null);
        }

        // The dismiss message is cleared before super.onDestroyView(), so dismissing does not send it a
        // second time.
        if ((getDialog() != null) && (getRetainInstance())) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();

        if (fullScreenDialog != null) {
            fullScreenDialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppContext.getLogger().log(Level.INFO, String.format("TDialogMem_Base.onCancel() by class: %s", className));
        onCancelClick();
    }

    /**
     * Consumes only the back key's ACTION_DOWN, hiding the activity's system UI and starting the
     * cancel path; ACTION_UP and all other keys return false and get default handling.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((getActivity() != null) && (TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT))) {
                        hideSystemUiIfAllowed(getActivity().getWindow());
                    }
                    onCancelClick();
                    return true;
                }
        }
        return false;
    }

    /**
     * The timer is only created on next-family devices, and the null check covers a pause that
     * comes before any onStart.
     */
    @Override
    public void onPause() {
        if (AppContext.getInstance().getDeviceProfile().isNextFamily()) {
            if (autoCancelTimer != null) {
                autoCancelTimer.cancel();
            }
        }
        super.onPause();
    }

    @Override
    public void onResult() {
        clickCount = 0;
    }

    /**
     * Checks if is single click.
     *
     * @return true, if is single click
     */
    public boolean isSingleClick() {
        // Counts calls since the last onResult: the first returns true, and later ones log a
        // warning and return false. For example, two quick presses give true, then false, until
        // onResult sets the count back to 0.
        ++clickCount;
        if (clickCount == 1) {
            return true;
        }
        AppContext.getLogger().log(Level.WARNING, "Anulowano podwójne naciśnięcie klawisza");
        return false;
    }

    /**
     * An existing timer is cancelled before start, so each onStart begins a full countdown.
     */
    @Override
    public void onStart() {
        if (TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT) && AppContext.getInstance().getDeviceProfile().isNextFamily()) {
            if (getDialog() != null && !isSoftInputVisible()) {
                hideSystemUiIfAllowed(getDialog().getWindow());
            }
            if (autoCancelTimer != null) {
                autoCancelTimer.cancel();
            } else {
                // A countdown of 1,000,000 ms ticking every 1,000 ms gives about 1,000 re-hides of
                // the system UI, roughly 16.7 minutes. It is restarted on each onStart().
                autoCancelTimer = new FlagRefreshTimer(1000000L, 1000L);
            }
            autoCancelTimer.start();
        }
        super.onStart();
    }

    /**
     * Ignores the first selection callback of each instance, such as the one a Spinner delivers
     * for its initial item.
     */
    protected class SpinnerListener implements AdapterView.OnItemSelectedListener {

        private boolean selectedOnce = false;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectedOnce) {
                refreshTitle();
            } else {
                selectedOnce = true;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // nop
        }
    }

    protected class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            refreshTitle();
        }
    }

    /**
     * Only user-made progress changes mark the dialog edited.
     */
    protected class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar,
                int progress, boolean fromUser) {
            if (fromUser) {
                refreshTitle();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // NOP
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //NOP
        }
    }

    /**
     * setText calls made after this watcher is attached also count as edits, so subclasses attach
     * it after filling fields.
     */
    public class TextChangeWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // NOP
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // NOP
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            refreshTitle();
        }

    }

    /**
     * On focus loss, rewrites the field as a formatted amount; on focus gain, records it in
     * focusedEditText, so a view that gains focus must be an EditText.
     */
    public class NumericFocusListener implements View.OnFocusChangeListener {

        private final int digits;
        private final boolean withDigits;
        private final boolean requirePositive;
        private final Decimal defaultValue;

        public NumericFocusListener(int digits, boolean withDigits, boolean requirePositive, Decimal defaultValue) {
            this.digits = digits;
            this.withDigits = withDigits;
            this.requirePositive = requirePositive;
            this.defaultValue = defaultValue;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (!hasFocus) {
                    focusedEditText = null;
                    Decimal amount;
                    try {
                        amount = Amounts.parse(tv.getText().toString());
                    } catch (NumberFormatException ex) {
                        amount = defaultValue;
                    }
                    // When requirePositive is false, an amount whose isPositive() is false is also
                    // replaced by defaultValue; when it is true, the parsed amount is kept.
                    if (!requirePositive) {
                        if (!amount.isPositive()) {
                            amount = defaultValue;
                        }
                    }
                    String txt;
                    // Without withDigits, the pattern gets as many zeros after the point as
                    // digits: 2 gives "0.00" and 0 gives "0".
                    if (withDigits) {
                        txt = amount.formatWithDigits(digits);
                    } else {
                        StringBuilder pattern = new StringBuilder("0");
                        if (digits > 0) {
                            pattern.append('.');
                            for (int i = 0; i < digits; ++i) {
                                pattern.append('0');
                            }
                        }
                        txt = amount.format(pattern.toString());
                    }
                    tv.setText(txt);
                } else {
                    focusedEditText = (EditText) v;
                }
            }
        }
    }
}
