/*
 * Runs the cashier-shift flow for one shift or for all shifts, branching in run() on closeMode and
 * two preferences. There are three outcomes. It can close all shifts after a yes/no question. It
 * can close one shift after a question, an optional drawer opening and a numpad entry of the cash
 * taken out, with the close itself on a separate worker thread. Otherwise it builds a shift report
 * and shows it in a CashierShiftDialog on the UI thread. Results reach the caller through the
 * ResultCallback. Operator, session, shift manager and device all come from the TAppAndroPos
 * singleton.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import decimal.Amounts;
import decimal.Decimal;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.Operator;
import app.db.DatabaseException;
import app.receipt3.CashierShift;
import app.receipt3.CashierShiftManager;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.util.ResultCallback;
import ui.progress.ProgressDialogReporter;
import app.lifecycle.CashDrawerException;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityLoginPwd;
import pl.com.galnolix.android.andropos.activities.ActivityLoginSel;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

/**
 * Meant to be started as a task; run() releases progressHelper when it ends, whichever branch it
 * took.
 */
public class CashierShiftRunnable implements Runnable {

    private final FragmentActivity activity;
    private final ProgressDialogReporter progressHelper;
    /**
     * Selects the branch taken in run() and is passed on to the report dialog.
     */
    private final CashierShiftDialog.CashierShiftMode closeMode;
    /**
     * Used only when the flow builds a single-shift report. In ShiftCloseAll mode, zero skips the
     * lookup, so no operator is compared for logout.
     */
    private final int shiftId;
    /**
     * May be null; refreshed after a single shift is closed and handed to the report dialog.
     */
    private final ResourceProvider shiftListener;
    /**
     * Receives onSuccess after a completed close or navigation, and onFailure when the user
     * declines, cancels or enters too large an amount.
     */
    private final ResultCallback callback;
    /**
     * When true, closing the shift of the logged-in operator also finishes the sale screen and
     * logs that operator out.
     */
    private final boolean logoutIfCurrent;

    public CashierShiftRunnable(FragmentActivity activity, ProgressDialogReporter progressHelper,
                                CashierShiftDialog.CashierShiftMode closeMode,
                                int shiftId, ResourceProvider shiftListener,
                                ResultCallback callback,
                                boolean logoutIfCurrent) {
        this.activity = activity;
        this.progressHelper = progressHelper;
        this.closeMode = closeMode;
        this.shiftId = shiftId;
        this.shiftListener = shiftListener;
        this.callback = callback;
        this.logoutIfCurrent = logoutIfCurrent;
    }

    /**
     * The report is built on the calling thread with progressHelper reporting progress; only the
     * dialog is shown on the UI thread, because fragments must be shown from there. StateAll
     * aggregates every shift; other modes use shiftId.
     */
    private void showShiftReport(final CashierShiftManager terminalConfig, final boolean autoPrint) throws DatabaseException {
        final CashierShift shift;
        if (closeMode == CashierShiftDialog.CashierShiftMode.StateAll) {
            shift = terminalConfig.buildAllShiftsReport(progressHelper);
        } else {
            shift = terminalConfig.buildShiftReport(shiftId, progressHelper);
        }

        //Wyświetlanie w oknie raportu danej kasy
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CashierShiftDialog newFragment = new CashierShiftDialog();
                newFragment.init(shift, closeMode, shiftListener, callback, autoPrint, logoutIfCurrent);
                newFragment.show(CashierShiftRunnable.this.activity.getSupportFragmentManager(), "");
            }
        });
    }

    /**
     * Closes selected shift in a background thread, showing a progress dialog.
     *
     */
    private void closeShiftWithProgress(final Decimal cashAtEnd,
                                        final CashierShiftManager shiftManager,
                                        final CashierShift shift,
                                        final boolean autoPrint,
                                        final boolean closeAll) {
        // The dialog is non-cancelable and stays up until the worker thread releases its reporter,
        // so the user cannot act during the database close.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.app_progress_defaultMessage);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        final ProgressDialogReporter progressReporter = new ProgressDialogReporter(progressDialog, activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Tracks whether the reporter was already released on the logout path, so the
                // finally block does not release it a second time.
                boolean released = false;
                try {
                    progressReporter.setStageDescription(activity.getString(R.string.cashiershiftMgr_Progress2));
                    // closeAll is passed as 1 or 0, matching the flag given to closeAllShifts in
                    // run().
                    shiftManager.closeShift(shift.getOperator(), cashAtEnd, autoPrint, closeAll ? 1 : 0, activity);

                    // If it was logged operator - log him out.
                    Operator shiftOperator = shift.getOperator();
                    Operator currentOperator = TAppAndroPos.getInstance().getCurrentOperator();
                    // Logout only happens when both operators exist, their ids match and
                    // logoutIfCurrent is set.
                    if (currentOperator != null && shiftOperator != null &&
                            shiftOperator.getOperatorId() == currentOperator.getOperatorId()
                            && logoutIfCurrent) {
                        // Released before the broadcast that finishes the sale activity, so the
                        // progress dialog is gone before that screen closes.
                        progressReporter.release();
                        released = true;
                        // Zakoncz aktywność moduł obsługi głównej i terminala obsługi
                        Intent intent = new Intent("finishActivitySale");
                        activity.sendBroadcast(intent);
                        AppContext.getLogger().log(java.util.logging.Level.FINER,
                                "logoutOperator() by TCashierShiftRunnable.closeShiftWithProgress()");
                        TAppAndroPos.getInstance().logoutOperator2();
                    }
                    if (shiftListener != null) {
                        shiftListener.refresh();
                    }
                    // Success is reported on the UI thread and only after the optional logout and
                    // the listener refresh have finished.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(null);
                        }

                    });
                } catch (Exception ex) {
                    // On any failure an error is shown and the callback gets neither onSuccess nor
                    // onFailure.
                    AppContext.getAlertService().showExceptionRes(activity, R.string.dlg_cashiershift_errorShiftClose, ex);
                } finally {
                    if (!released) {
                        progressReporter.release();
                    }
                }
            }
        }, "CloseShiftRbl").start();
    }

    /**
     * Target of the main-thread re-post in checkShiftAndNotify, which then runs that method again,
     * now on the main thread.
     */
    private void dispatchCallback(ResultCallback resultCallback) {
        checkShiftAndNotify(resultCallback);
    }

    /**
     * Otwiera szufladę na wątku głównym i powiadamia przekazany callback o wyniku.
     */
    private void checkShiftAndNotify(final ResultCallback resultCallback) {
        // Called off the main thread, it only posts itself to the main thread and returns, so the
        // drawer is always opened from the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            AndroidUtils.runOnMainThread(() -> dispatchCallback(resultCallback));
        } else {
            try {
                // The callback gets onSuccess only if the drawer opened. A CashDrawerException
                // shows an error and turns into onFailure.
                TAppAndroPos.getInstance().getFiscalDevice().openDrawer();
                if (resultCallback != null) {
                    resultCallback.onSuccess(null);
                }
            } catch (CashDrawerException ex) {
                AppContext.getAlertService().showExceptionRes(activity, R.string.activity_sale_CashierShiftError, ex);
                if (resultCallback != null) {
                    resultCallback.onFailure(null);
                }
            }
        }
    }

    /**
     * Despite the name, this shows the numpad where the cashier enters the cash finally taken out
     * of the till. Confirming starts the shift close; cancelling asks for the DrawerStatusBrowse
     * permission.
     */
    private void openCashDrawer(CashierShiftManager shiftManager,
                                CashierShift shift,
                                boolean autoPrint,
                                boolean closeAll) {
        // Okno pokazywane jeśli ma być ustalone ile kasjer ostatecznie wypłaca z kasy
        final AtomicReference<NumpadDialog> dialogRef = new AtomicReference<>();
        AuthCallback afterDiscountCallback = new AuthCallback() {

            @Override
            public void onResult(boolean granted) {
                try {
                    // Cancelling only takes effect when permission is granted: the numpad is
                    // dismissed and the flow ends with onFailure.
                    if (granted) {
                        if (dialogRef.get() != null) {
                            dialogRef.get().dismiss();
                            if (callback != null) {
                                callback.onFailure(null);
                            }
                        }
                    } else {
                        // Without the permission the numpad stays open, because dismiss-on-cancel
                        // is turned off.
                        AppContext.getAlertService().showErrorMessage(activity,
                                R.string.alertUi_error, R.string.activity_sale_CancelOpenDrawerNoPrivilege);
                    }
                } catch (Throwable ex) {
                    AppContext.getLogger().log(Level.SEVERE,
                            "Błąd podczas sprawdzania uprawnień do otwarcia szuflady", ex);
                }
            }
        };
        NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {

            @Override
            public void onValueChanged(String value) {
            }

            @Override
            public void onConfirm(Decimal cashAtEnd, String fiscalComment, String privateComment) {
                Decimal maxCashInOut = ActivitySale.maxCashInOut;
                // An amount above ActivitySale.maxCashInOut is refused with a warning. The
                // callback gets onFailure, and no shift is closed.
                if (cashAtEnd.compareTo2(Amounts.copyOf(maxCashInOut)) > 0) {
                    AppContext.getAlertService().showWarningDialog(activity,
                            activity.getString(R.string.alertUi_error),
                            String.format(AppContext.getContext().
                                    getString(R.string.activity_sale_maxCashInOut_warning),
                                    maxCashInOut.intValue()));
                    if (callback != null)
                        callback.onFailure(null);
                } else {
                    closeShiftWithProgress(cashAtEnd, shiftManager, shift, autoPrint, closeAll);
                }
            }

            @Override
            public void onCancel2() {
                // The answer arrives asynchronously in afterDiscountCallback.
                TAppAndroPos.getInstance().getPrinterConfig().requestPermission(Permission.DrawerStatusBrowse, activity, afterDiscountCallback);
            }
        };

        NumpadDialog fragment = new NumpadDialog(activity.getString(R.string.activity_login_shiftCashOut),
                "", 2, TAppAndroPos.getInstance().isDotlessMode(), "0.00",
                true, false, false, true, listener, false);
        dialogRef.set(fragment);
        // A cancel press does not close the dialog itself; only a granted permission or a valid
        // confirm ends it.
        fragment.setDismissOnCancel(false);
        fragment.show(activity.getSupportFragmentManager(), "");
    }

    @Override
    public void run() {
        try {
            TAppAndroPos context = TAppAndroPos.getInstance();
            CashierShiftManager shiftManager = context.getShiftManager();
            // Defaults: shifts are closed one by one (closeAll false) and reports are printed
            // automatically (autoPrint true).
            boolean closeAll = context.getPreferences().getBoolean("Basic/CahierShiftMode", false);
            boolean autoPrint = context.getPreferences().getBoolean("Basic/CahierShiftReportPrint", true);
            // Without a session, only an error is shown; the callback is not called.
            if (TAppAndroPos.getInstance().getSession() == null) {
                AppContext.getAlertService().showError(activity, R.string.dlg_cashiershift_errorShiftClose_noLogon);
            } else {
                if (closeMode == CashierShiftDialog.CashierShiftMode.ShiftCloseAll) {
                    AlertService.DialogResult mr = AppContext.getAlertService().askYesNoCancel(activity,
                            activity.getString(R.string.dlg_cashiershift_shiftReport),
                            activity.getString(R.string.dlg_cashiershift_shiftCloseQuestionAll), false);
                    if (mr == AlertService.DialogResult.YES) {
                        if (TAppAndroPos.getInstance().isDrawerControlEnabled()) {
                            // A CashDrawerException here aborts the close-all before any shift is
                            // closed and goes to the outer catch.
                            TAppAndroPos.getInstance().getFiscalDevice().openDrawer();
                        }
                        // Closes all shifts with printing off, whatever the autoPrint preference
                        // says.
                        shiftManager.closeAllShifts(TAppAndroPos.getInstance().getCurrentOperator(), false, (closeAll ? 1 : 0), activity);
                        Operator shiftOperator = null;
                        // The shift is looked up only to learn its operator for the logout check
                        // below.
                        if (shiftId != 0) {
                            CashierShift shift = shiftManager.buildShiftReport(shiftId, progressHelper);
                            shiftOperator = shift.getOperator();
                        }
                        // If it was logged operator - log him out.
                        Operator currentOperator = TAppAndroPos.getInstance().getCurrentOperator();
                        if (currentOperator != null && shiftOperator != null &&
                                shiftOperator.getOperatorId() == currentOperator.getOperatorId()
                                && logoutIfCurrent) {
                            // Zakoncz aktywność moduł obsługi głównej i terminala obsługi
                            Intent intent = new Intent("finishActivitySale");
                            activity.sendBroadcast(intent);
                            AppContext.getLogger().log(java.util.logging.Level.FINER,
                                    "logoutOperator() by TCashierShiftRunnable.run()");
                            TAppAndroPos.getInstance().logoutOperator2();
                        }
                        // After a close-all, the app always returns to the login screen: the
                        // list-based one in List mode, otherwise the password one.
                        activity.runOnUiThread(() -> {
                            callback.onSuccess(null);
                            Class<?> activityLoginClass =
                                    TAppAndroPos.getInstance().getLoginMode() ==
                                            TAppAndroPos.LoginMode.List ? ActivityLoginSel.class :
                                            ActivityLoginPwd.class;
                            Intent intent = new Intent(activity, activityLoginClass);
                            activity.navigateUpTo(intent);
                        });
                    } else {
                        // NO and CANCEL both end as onFailure on the UI thread.
                        activity.runOnUiThread(() -> callback.onFailure(null));
                    }
                } else if (closeMode == CashierShiftDialog.CashierShiftMode.ShiftClose && closeAll
                        && activity instanceof ActivityReportCashierShifts) {
                    // From the shift report screen, the report dialog is shown with printing
                    // forced on, instead of asking here.
                    showShiftReport(shiftManager, true);
                } else if (closeMode == CashierShiftDialog.CashierShiftMode.ShiftClose && closeAll) {
                    // The report is built first because the operator's full name goes into the
                    // confirmation question.
                    final CashierShift shift = shiftManager.buildShiftReport(shiftId, progressHelper);
                    String question = String.format(activity.getString(R.string.dlg_cashiershift_shiftCloseQuestion),
                            shift.getOperator().getFullName());
                    AlertService.DialogResult mr = AppContext.getAlertService().askYesNoCancel(activity,
                            activity.getString(R.string.dlg_cashiershift_shiftReport),
                            question, false);
                    if (mr == AlertService.DialogResult.YES) {
                        // The drawer is opened first only when drawer control is enabled and a
                        // session still exists; a drawer failure ends the flow with onFailure.
                        boolean drawerControl = context.isDrawerControlEnabled() && context.getSession() != null;
                        if (drawerControl) {
                            // Because of the main-thread hop, the numpad appears only after the
                            // drawer opened successfully.
                            checkShiftAndNotify(new ResultCallback() {

                                @Override
                                public void onSuccess(Object param) {
                                    openCashDrawer(shiftManager, shift, autoPrint, closeAll);
                                }

                                @Override
                                public void onFailure(Object param) {
                                    callback.onFailure(null);
                                }

                            });
                        } else {
                            openCashDrawer(shiftManager, shift, autoPrint, closeAll);
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                callback.onFailure(null);
                            }

                        });
                    }
                } else {
                    // Every other mode, including StateAll and ShiftClose without closeAll, only
                    // shows the report without auto-printing.
                    showShiftReport(shiftManager, false);
                }
            }
        } catch (Exception e) {
            // Errors from any branch, including database and drawer errors, end here with an alert
            // and no callback.
            AppContext.getAlertService().showExceptionRes(activity,
                    R.string.activity_sale_CashierShiftError, e);
        } finally {
            // Released here even when the single-shift close goes on, because
            // closeShiftWithProgress uses its own reporter.
            progressHelper.release();
        }
    }

}
