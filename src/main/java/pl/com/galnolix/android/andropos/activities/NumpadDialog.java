/*
 * Shows a numeric entry dialog for a point-of-sale screen and reports the typed value, parsed as a
 * Decimal, to a NumpadListener. Input can come from the on-screen NumericKeypad, from hardware
 * keys, from a barcode reader that fills the value and confirms at once, or from connected scales
 * read on background threads. onCreateDialog builds the view and wires every input path. onStart
 * registers the keypad and scanner listeners and onPause removes them. The shared submitted flag
 * makes OK, Cancel and view destruction report at most one outcome until it is reset, and
 * onDestroyView reports a cancel if nothing was submitted. An optional blurred fullscreen window
 * sits behind the dialog and is dismissed in onDestroyView.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.util.ResultCallback;
import app.util.AndroidUtils;

import decimal.Amounts;
import decimal.Decimal;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.catalog.Phrase;

import app.barcode.BarcodeListener;
import app.barcode.BarcodeReader;

import app.dialogs3.KbdDialogFragment;
import app.dialogs3.NumericKeypad;
import app.dialogs3.PhraseDialog;

import app.scale.Scale;
import app.scale.ScaleException;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import ui.progress.ProgressDialogReporter;

import fiscal.text.StringUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class NumpadDialog extends KbdDialogFragment implements BarcodeListener {

    /**
     * Callbacks for the value while it is edited and for the final outcome; onCancel2 is the
     * cancel path that is separate from the DialogInterface cancel listener.
     */
    public interface NumpadListener {
        void onValueChanged(String newVal);

        void onConfirm(Decimal result, String stringResult, String comment);

        void onCancel2();
    }

    /**
     * Reads one scale on its own thread; the polling loop in readWeightFromScales calls the
     * getters from another thread, so every field is volatile.
     */
    class ScaleReadTask implements Runnable {
        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Decimal weight = null;
        private volatile Scale scale;

        ScaleReadTask(Scale scale) {
            super();
            this.scale = scale;
        }

        public synchronized Exception getError() {
            return error;
        }

        public synchronized Decimal getWeight() {
            return weight;
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public synchronized boolean isSucceeded() {
            return succeeded;
        }

        /**
         * finished is written last, so once a reader sees finished as true, weight or error
         * already hold this read's result. Any exception, not just ScaleException, counts as a
         * failed read.
         */
        @Override
        public void run() {
            try {
                weight = scale.readWeight();
                succeeded = true;
            } catch (Exception ex) {
                error = ex;
                succeeded = false;
            }
            finished = true;
        }
    }

    private View rootView = null;
    private TextView valueText = null;
    private TextView titleText = null;
    private EditText commentEdit = null;
    /**
     * Text size in dip for the value field; 0 keeps the layout's size, because onCreateDialog
     * applies it only when it is above 0.
     */
    private float textSize = 0.0f;
    /**
     * Holds only the blurred backdrop from showFullscreenDialog; the numpad Dialog built in
     * onCreateDialog is a local variable of the same name.
     */
    private Dialog dialog;
    /**
     * Set once onConfirm or onCancel2 has been called, so a second OK, Cancel or onDestroyView
     * does not report again; reset only when the dialog stays open after OK or Cancel.
     */
    private boolean submitted = false;
    private NumericKeypad keypad = null;
    private Window window;
    private boolean dismissOnOk = true;
    private boolean dismissOnCancel = true;
    /**
     * Counts clicks on the comment field; only the click that raises it to 1 opens a PhraseDialog,
     * and the later callbacks set it back to 0.
     */
    private int commentDialogDepth = 0;
    /**
     * Toggled by attachKeyListener between a character-appending listener and null.
     */
    private DialogInterface.OnKeyListener keyListener;
    private boolean abcEnabled = false;
    private final String title;
    private final String description;
    private final int maxDigits;
    private final boolean allowDecimal;
    private final String format;
    private final boolean showButtons;
    private final boolean scannerListening;
    private final boolean keyListening;
    private final boolean commentEnabled;
    private final NumpadListener listener;
    private final DialogInterface.OnCancelListener cancelListener;
    private final boolean weightEnabled;

    /**
     * keyListening follows scannerListening here, so hardware key handling is on exactly when
     * scanner listening is. cancelListener is called from onDestroyView on every close.
     */
    @Deprecated
    public NumpadDialog(String title, String description, int maxDigits,
            boolean allowDecimal, String format, boolean showButtons,
            boolean commentEnabled, boolean scannerListening,
            NumpadListener listener, DialogInterface.OnCancelListener cancelListener,
            boolean weightEnabled) {
        super();
        this.title = title;
        this.description = description;
        this.maxDigits = maxDigits;
        this.allowDecimal = allowDecimal;
        this.format = format;
        this.showButtons = showButtons;
        this.commentEnabled = commentEnabled;
        this.scannerListening = scannerListening;
        this.keyListening = scannerListening;
        this.listener = listener;
        this.cancelListener = cancelListener;
        this.weightEnabled = weightEnabled;
    }

    /**
     * Same as the deprecated constructor except that dismissOnOk is configurable; when it is
     * false, OK clears the value and keeps the dialog open for another entry.
     */
    public NumpadDialog(String title, String description, int maxDigits,
            boolean allowDecimal, String format, boolean showButtons,
            boolean commentEnabled, boolean scannerListening,
            boolean dismissOnOk, NumpadListener numpadListener,
            boolean weightEnabled) {
        super();
        this.title = title;
        this.description = description;
        this.maxDigits = maxDigits;
        this.allowDecimal = allowDecimal;
        this.format = format;
        this.showButtons = showButtons;
        this.commentEnabled = commentEnabled;
        this.scannerListening = scannerListening;
        this.keyListening = scannerListening;
        this.dismissOnOk = dismissOnOk;
        this.listener = numpadListener;
        // With this constructor, no cancel listener is called from onDestroyView. Cancellation is reported
        // only through onCancel2.
        this.cancelListener = null;
        this.weightEnabled = weightEnabled;
    }

    /**
     * Chains to the deprecated constructor with scanner, key listening and weight reading off and
     * no cancel listener.
     */
    public NumpadDialog(String title, String description, int maxDigits,
            boolean allowDecimal, String format, boolean showButtons,
            boolean commentEnabled, NumpadListener listener) {
        this(title, description, maxDigits, allowDecimal, format, showButtons, commentEnabled, false,
                listener, null, false);
    }

    /**
     * Like the shorter constructor, but cancelListener.onCancel(null) also runs in onDestroyView.
     */
    public NumpadDialog(String title, String description, int maxDigits,
            boolean allowDecimal, String format, boolean showButtons,
            boolean commentEnabled, NumpadListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        this(title, description, maxDigits, allowDecimal, format, showButtons, commentEnabled, false,
                listener, cancelListener, false);
    }

    /**
     * Builds a fullscreen window with no dim; once it is shown, it gets a cross-fade background
     * made from a blurred capture of the activity's screen.
     */
    private void showFullscreenDialog() {
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // animacja
        dialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        // ustawienie przyciemnienia ekranu
        dialog.getWindow().setDimAmount(0.00f);

        // dla dialogu od razu ustalamy caly rozmiar layoutu,
        // zeby go wycentrowac
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);

        // The window is shown while not focusable, takes the activity's system UI visibility, and
        // only then is made focusable again and re-laid out. onCreateDialog does the same for the
        // numpad dialog.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.show();

        // czarny pasek
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility());

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getActivity()
                .getSystemService(android.content.Context.WINDOW_SERVICE);
        wm.updateViewLayout(dialog.getWindow().getDecorView(),
                dialog.getWindow().getAttributes());

        // The new thread only posts to the UI thread, so the capture and the blur run on the UI
        // thread after the current work, once the window has been shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = AndroidUtils.blurBitmap(AndroidUtils.captureScreen(getActivity()), 16,
                                getActivity());

                        ColorDrawable currBackground = new ColorDrawable(Color.TRANSPARENT);
                        BitmapDrawable newBitmap = new BitmapDrawable(getActivity().getResources(), bitmap);

                        Drawable[] drawables = {currBackground, newBitmap};
                        TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
                        transitionDrawable.setCrossFadeEnabled(true);
                        dialog.getWindow().setBackgroundDrawable(transitionDrawable);
                        // A duration of 0 switches from the transparent layer to the blurred
                        // bitmap at once.
                        transitionDrawable.startTransition(0);
                    }
                });
            }
        }).start();
    }

    /**
     * The pre-increment guards against repeated taps: a second tap makes the count 2 and opens
     * nothing, and only the PhraseDialog callbacks or the missing-activity branch set it back to
     * 0.
     */
    private void openCommentDialog() {
        if (++commentDialogDepth == 1) {
            final String phrase_dialog_title = getString(R.string.dlg_invoice_comment_title);
            final String phrase_dialog_comment_hint = getString(R.string.dlg_invoice_comment_hint);
            final String commentText = commentEdit.getText().toString();

            KbdDialogFragment dialog;
            dialog = new PhraseDialog(Phrase.PhraseType.pWZPhrase,
                    phrase_dialog_title,
                    commentText,
                    phrase_dialog_comment_hint,
                    dlgInterface -> NumpadDialog.this.onCommentDismissed(dlgInterface),
                    new ResultCallback() {
                        // Restores keypad handling that was cleared before the phrase dialog
                        // opened: keypad is added back to keyboardManager before
                        // detachKeyboardManager runs.
                        private void resetOpening() {
                            commentDialogDepth = 0;
                            NumpadDialog.this.keyboardManager.addListener(keypad);
                            NumpadDialog.this.detachKeyboardManager();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            // The phrase dialog's result replaces the comment text; a failure
                            // leaves the comment unchanged.
                            NumpadDialog.this.commentEdit.setText((String) result);
                            resetOpening();
                        }

                        @Override
                        public void onFailure(Object errorInfo) {
                            resetOpening();
                        }
                    },
                    true);
            if (getActivity() != null) {
                // All keyboard listeners are removed so keys reach the phrase dialog and not this
                // keypad until resetOpening runs.
                keyboardManager.clearListeners();
                dialog.show(getActivity().getSupportFragmentManager(), "");
            } else {
                // No activity to show in, so the count is reset and the next tap can try again.
                commentDialogDepth = 0;
            }
        }
    }

    private String getTitle() {
        return title;
    }

    /**
     * Returns true when at least one configured scale is not busy, and false when there are no
     * scales. onCreateDialog uses it to decide whether to show the weight button.
     */
    private boolean hasUnreadyScales() {
        List<Scale> scales = TAppAndroPos.getInstance().getPosScales();
        boolean hasReadyScales = false;

        if ((scales == null) || (scales.size() == 0))
            return hasReadyScales;

        for (Scale scale : scales) {
            if (!scale.isBusy()) {
                hasReadyScales = true;
            }
        }
        return hasReadyScales;
    }

    private void onCommentDismissed(DialogInterface dlgInterface) {
        commentDialogDepth = 0;
    }

    private void onAbcClicked(View view) {
        attachKeyListener();
    }

    /**
     * Shows a delayed, non-cancelable spinner and reads all free scales on a worker thread; the
     * first successful read goes into the value field on the UI thread.
     */
    private void readWeightFromScales() throws ScaleException {
        final DelayedProgressDialog pd = new DelayedProgressDialog(getContext());
        pd.setTitle(getString(R.string.activity_sale_scaleProgress));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.showDelayed(getActivity());

        final ProgressDialogReporter reporter = new ProgressDialogReporter(pd, getActivity());
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    boolean scaleUserFound = false;
                    Decimal scaleValue = Amounts.ZERO;
                    List<Scale> scales = TAppAndroPos.getInstance().getPosScales();
                    List<ScaleReadTask> reads = new ArrayList<>();
                    Exception scaleError = null;

                    // dodajemy je do listy i stratuujemy niewolnikow
                    for (Scale scale : scales) {
                        if (scale.isBusy())
                            continue;
                        ScaleReadTask task = new ScaleReadTask(scale);
                        new Thread(task).start();
                        reads.add(task);
                    }
                    // No scale was free to read, so there is nothing to wait for.
                    if (reads.isEmpty())
                        return;
                    // czekamy az wszystkie sie zakoncza
                    boolean stop = false;
                    // Each pass restarts the finished count. It stops at the first succeeded task,
                    // or when every task in this pass has finished and all failed. For example,
                    // with two scales where the first fails and the second is still reading,
                    // finished stays 1 of 2 and polling continues with a 50 ms sleep per task
                    // checked.
                    while (!stop) {
                        int finished = 0;
                        for (ScaleReadTask task : reads) {
                            reporter.setStageDescription(getString(R.string.activity_sale_scaleProgressDesc));
                            if (task.isFinished()) {
                                finished++;
                                if (task.isSucceeded()) {
                                    scaleValue = task.getWeight();
                                    stop = true;
                                    scaleUserFound = true;
                                    break;
                                } else {
                                    // Only the error of the last failed task seen is kept; it is
                                    // the one shown if no scale succeeds.
                                    scaleError = task.getError();
                                }
                            }
                            if (finished == reads.size()) {
                                stop = true;
                                break;
                            }
                            StringUtils.sleep(50);
                        }
                    }

                    // Copied into final locals so the UI-thread Runnable can capture them.
                    final Exception error2 = scaleError;
                    final boolean scaleUserFound2 = scaleUserFound;
                    final Decimal weight = scaleValue;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!scaleUserFound2)
                                ((ActivitySale) getActivity()).showError(error2);

                            try {
                                TextView etQty = rootView.findViewById(R.id.lt_dlgnum_tvEdit);
                                // A weight of exactly zero leaves the current value unchanged; any
                                // other weight is written with 3 decimal places, and the
                                // TextWatcher then reports it through onValueChanged.
                                if (weight.doubleValue() != 0)
                                    etQty.setText(Amounts.copyOf(weight).formatWithDigits(3));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } finally {
                    reporter.release();
                }
            }
        };
        new Thread(runnable, "onBtnActionProductWeight").start();
    }

    /**
     * Reports the cancel once. If dismissOnCancel is false, submitted is cleared again so the
     * dialog stays open and a later OK or Cancel is reported too.
     */
    private void onCancelClicked() {
        if (!submitted) {
            listener.onCancel2();
            submitted = true;
        }
        if (dismissOnCancel) {
            super.dismiss();
            return;
        }
        submitted = false;
    }

    /**
     * Each call flips the state: the first installs a listener that appends the typed character on
     * key-up, and the next removes it, replacing any listener set in onActivityCreated. The
     * character is cut to one byte before it is appended.
     */
    private void attachKeyListener() {
        toggleSoftInput2();
        keyListener =
                keyListener == null
                        ? new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    String value = valueText.getText().toString();
                                    byte ch = (byte) event.getUnicodeChar();
                                    if (ch != 0) {
                                        valueText.setText(value + StringUtils.fromBytes(new byte[]{ch}));
                                    }
                                }
                                // Every key event is consumed, so other dialog key handling does
                                // not run while this listener is set.
                                return true;
                            }
                        }
                        : null;
        if (getDialog() != null) {
            getDialog().setOnKeyListener(keyListener);
        }
    }

    /**
     * Text that does not parse as a number is confirmed as zero, with the raw text still passed as
     * stringResult; for example "1,2,3" gives Amounts.ZERO together with "1,2,3".
     */
    private void onOkClicked() {
        attachKeyboardManager();
        String value = valueText.getText().toString();
        String commentText = commentEdit.getText().toString();
        Decimal result;
        try {
            result = Amounts.parse(value);
        } catch (NumberFormatException e) {
            result = Amounts.ZERO;
        }
        if (!submitted) {
            listener.onConfirm(result, value, commentText);
            submitted = true;
        }
        if (dismissOnOk) {
            super.dismiss();
            return;
        }
        // Staying open: submitted is cleared and the field emptied for the next entry, which also
        // fires onValueChanged with an empty string.
        submitted = false;
        valueText.setText("");
    }

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created.
     */
    public void setAbcEnabled(boolean abcEnabled) {
        this.abcEnabled = abcEnabled;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout comes from the theme attribute alt_dialognum, so the app theme is set on the
        // activity first.
        getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
        int resId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_dialognum);

        rootView = getActivity().getLayoutInflater().inflate(resId, null);
        setCancelable(true);

        valueText = rootView.findViewById(R.id.lt_dlgnum_tvEdit);

        // With a terminal-model keyboard the title is set later by updateTitle, after the content
        // view exists.
        if (!isTerminalModelKeyboard()) {
            titleText = rootView.findViewById(R.id.lt_dialognum_tvTitle);
            titleText.setText(title);
        }
        if (textSize > 0) {
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }

        Button getWeight = rootView.findViewById(R.id.lt_dlgnum_getWeight);
        // The weight button stays in its layout state unless weight reading is enabled, some scale
        // is free and the keyboard is not the terminal model.
        if (weightEnabled && hasUnreadyScales() && !isTerminalModelKeyboard()) {
            getWeight.setVisibility(View.VISIBLE);
            getWeight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        readWeightFromScales();
                    } catch (ScaleException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        commentEdit = rootView.findViewById(R.id.lt_dlgnum_etComment);
        TextView descriptionText = rootView.findViewById(R.id.lt_dlgnum_tvDescription);
        // description must not be null; an empty one hides the description view.
        if (description.isEmpty()) {
            descriptionText.setVisibility(View.GONE);
        } else {
            descriptionText.setText(description);
        }

        keypad =
                new NumericKeypad(rootView, valueText, true, maxDigits, allowDecimal, format, getActivity(), null);

        Button btnCancel = rootView.findViewById(R.id.btn_numkbd_Cancel);
        Button btnOK = rootView.findViewById(R.id.btn_numkbd_OK);
        if (showButtons) {
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClicked();
                }
            });

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOkClicked();
                }
            });
        } else {
            btnCancel.setVisibility(View.GONE);
            btnOK.setVisibility(View.GONE);
        }
        if (commentEnabled) {
            commentEdit.setCursorVisible(false);
            commentEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCommentDialog();
                }
            });
        } else {
            commentEdit.setVisibility(View.GONE);
        }

        // Forwards every change, from keys, scans, scale reads and clearing after OK, to
        // onValueChanged.
        valueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                listener.onValueChanged(s.toString());
            }
        });

        Button btnAbc = rootView.findViewById(R.id.lt_dlgnum_btnAbc);
        // The ABC button exists only in some layouts.
        if (btnAbc != null) {
            if (!abcEnabled) {
                btnAbc.setVisibility(View.GONE);
            } else {
                btnAbc.setVisibility(View.VISIBLE);
                btnAbc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onAbcClicked(view);
                    }
                });
            }
        }

        // The blurred fullscreen dialog is a separate backdrop window created before the numpad
        // dialog. onDestroyView dismisses it.
        if (TAppAndroPos.getInstance().isBlurDialogBackground()) {
            showFullscreenDialog();
        }
        // The numpad Dialog is shown here with the same focus and system UI steps as
        // showFullscreenDialog, after the backdrop, so it stays on top.
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        if (isTerminalModelKeyboard()) {
            updateTitle();
        }

        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);

        dialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE,
                LayoutParams.FLAG_NOT_FOCUSABLE);

        if (!isTerminalModelKeyboard()) {
            Objects.requireNonNull(dialog.getWindow())
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                getActivity().getWindow().getDecorView().getSystemUiVisibility()
        );

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) getActivity().getSystemService(android.content.Context.WINDOW_SERVICE);
        wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());

        // Always true here, since setCancelable(true) was called above, so a touch outside cancels
        // the dialog.
        dialog.setCanceledOnTouchOutside(isCancelable());

        return dialog;
    }

    public void setDismissOnCancel(boolean dismissOnCancel) {
        this.dismissOnCancel = dismissOnCancel;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    /**
     * With the custom title view, an empty title hides the title bar; without that view, the title
     * goes to the platform dialog title.
     */
    public void updateTitle() {
        View titleBar = rootView.findViewById(R.id.lt_dialog_mem_titleBar);
        TextView title = (TextView) rootView.findViewById(R.id.lt_dlgrp_title);
        if (title != null) {
            if ("".equals(getTitle())) {
                if (titleBar != null) {
                    titleBar.setVisibility(View.GONE);
                }
            } else {
                title.setText(getTitle());
            }
        } else if (getDialog() != null) {
            getDialog().setTitle(getTitle());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only keys that produce a character are acted on, on key-down: Enter confirms and the
        // rest go to the keypad. Every event is reported as handled, including keys with no
        // character.
        if (keyListening) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)
                            && (event.getUnicodeChar() != 0)) {
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            onOkClicked();
                        } else {
                            keypad.dispatchKey(keyCode, event);
                        }
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onBackPressed() {
        onCancelClicked();
    }

    @Override
    protected void onEnterPressed() {
        onOkClicked();
    }

    /**
     * Runs on every teardown. cancelListener is called even after a confirmed value, while
     * onCancel2 runs only if nothing was submitted. The backdrop window is dismissed after the
     * fragment's view is destroyed.
     */
    @Override
    public void onDestroyView() {
        if ((getDialog() != null) && getRetainInstance()) {
            // Clears the dismiss message of a retained dialog so it is not sent while the view is
            // torn down.
            getDialog().setDismissMessage(null);
        }
        if (cancelListener != null) {
            cancelListener.onCancel(null);
        }
        if ((listener != null) && (!submitted)) {
            listener.onCancel2();
            submitted = true;
        }
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }

    @Override
    public boolean accept(final String value) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                valueText.setText(value);
                onOkClicked();
            }
        });
        return true;
    }

    /**
     * Removes the keypad and this scanner listener registered in onStart, so a hidden dialog no longer
     * receives keys or scans.
     */
    @Override
    public void onPause() {
        if (keypad != null) {
            if (keyboardManager != null) {
                keyboardManager.removeListener(keypad);
            }
        }

        if (scannerListening) {
            BarcodeReader reader = TAppAndroPos.getInstance().getCardService();
            if (reader != null)
                reader.removeListener(this);
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        // Immersive fullscreen is applied only on the nextFamily device profile and KitKat or
        // newer.
        if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily()) {
            if (TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
                if (getDialog() != null) {
                    window = getDialog().getWindow();
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    window.getDecorView().setSystemUiVisibility(
                            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        }
        if (keypad != null) {
            // The keypad becomes the special key handler's only listener. onPause removes the
            // keypad from keyboardManager, not from this handler.
            TAppAndroPos.getInstance().getSpecialKeyHandler().clearListeners();
            TAppAndroPos.getInstance().getSpecialKeyHandler().addListener(keypad);
        }

        if (scannerListening) {
            BarcodeReader reader = TAppAndroPos.getInstance().getCardService();
            if (reader != null) {
                // This dialog becomes the card service's only listener. Any earlier listeners are
                // removed and not restored by onPause.
                reader.removeAllListeners();
                reader.addListener(this);
            }
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        // Runs after super.onResume so the dialog window exists when the parents are laid out
        // again.
        super.onResume();
        if (rootView != null)
            AndroidUtils.relayoutParents(rootView, getDialog());
    }
}
