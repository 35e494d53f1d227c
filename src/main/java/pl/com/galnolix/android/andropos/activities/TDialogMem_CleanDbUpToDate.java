/*
 * Clears the database up to a date and time chosen on a date picker and a 24-hour time picker.
 * Accepting shows a non-cancelable spinner and starts CleanDbTask on a new thread. The task asks
 * two confirmations in turn, stores the cut-off as the SQLite IsDatabaseCleared parameter, runs
 * clearDatabase with progress reporting and closes the dialog. Declining either question ends the
 * task without changes, any exception is shown as an error, and the progress callback is finished
 * on every path.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.DialogManager;
import pl.com.galnolix.android.progress.ProgressCallback;
import pl.com.galnolix.types.date.DateCalculator;
import pl.com.galnolix.types.date.DateCalculatorFactory;
import datetime.DateException;

/**
 * Czyszczenie bazy danych do wskazanej daty i godziny
 */
public class TDialogMem_CleanDbUpToDate extends TDialogMem_Base {

    private DatePicker datePicker;
    private TimePicker timePicker;

    /**
     * DatePicker months count from 0, so one is added; for example, March is 2 and becomes 3.
     */
    private DateCalculator showBlurredBackground() throws DateException {
        return DateCalculatorFactory.create(
                datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        Dialog dialog = super.createDialog(savedInstanceState);

        // The pickers are looked up on the dialog, so this needs the base createDialog to have set
        // its content.
        datePicker = (DatePicker) dialog.findViewById(R.id.dtTdPicker);
        timePicker = (TimePicker) dialog.findViewById(R.id.tmTdPicker);
        timePicker.setIs24HourView(true);

        return dialog;
    }

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_mem_cleandbuptodate;
    }

    @Override
    protected String registerKeyboardListener() {
        return getStringRes(R.string.lt_dialog_mem_td_title);
    }

    @Override
    protected void applyWindowFlags() {
        AppProgressDialog progressDialog = new AppProgressDialog(getHostActivity());
        progressDialog.setTitle(R.string.app_progress_defaultMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.attachTo(getHostActivity());
        progressDialog.setMax(19);
        progressDialog.show();

        ProgressCallback progress = new ProgressCallback(progressDialog, getHostActivity());

        // The confirmations and the clearing run on this new thread, not on the thread that called
        // applyWindowFlags.
        new Thread(new CleanDbTask(progress)).start();
    }

    private class CleanDbTask implements Runnable {

        private ProgressCallback progress;

        public CleanDbTask(ProgressCallback progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            try {
                final DateCalculator dc = showBlurredBackground();

                String title = getStringRes(R.string.alertUi_question);
                // Both questions show the same cut-off, formatted as dd-MM-yyyy HH:mm.
                String question = getStringRes(R.string.lt_dialog_mem_td_question1, dc.format("dd-MM-yyyy HH:mm"));
                String question2 = getStringRes(R.string.lt_dialog_mem_td_question2, dc.format("dd-MM-yyyy HH:mm"));

                if (AppServices.getDialogManager().askQuestion(getHostActivity(), title, question, false)
                        == DialogManager.Answer.YES) {
                    if (AppServices.getDialogManager().askQuestion(getHostActivity(), title, question2, false)
                            == DialogManager.Answer.YES) {
                        // The cut-off is stored before clearing starts, so it is already saved if
                        // clearDatabase throws.
                        TAppAndroPos.getInstance().getDataStore()
                                .setParameter("SQLite", "IsDatabaseCleared", dc.toDbValue());

                        TAppAndroPos.getInstance().getDataStore().clearDatabase(dc, progress);

                        close();

                    }
                }
            } catch (Exception ex) {
                // Any failure, including a date that DateCalculatorFactory rejects, is shown as an
                // error and skips close.
                AppServices.getDialogManager()
                        .showError(getHostActivity(), getStringRes(R.string.alertUi_error),
                                ex.getMessage());
            } finally {
                // Runs on every path, including a declined question, so the progress opened in
                // applyWindowFlags is finished in each case.
                progress.finish();
            }
        }
    }
}
