/*
 * Runs off the UI thread. It reads the seven list columns from the price-rule table using the
 * RuleFilter's search field, fetchAll flag and criteria, then posts the cursor to the UI thread in
 * an ApplyCursorTask. The reporter's stage text follows the progress. On success ApplyCursorTask
 * releases the reporter; on failure this task shows the error and releases it.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.database.Cursor;

import app.db.PosDatabase;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.ui.AppContext;
import ui.progress.ProgressDialogReporter;

class LoadRulesTask implements Runnable {

    final ActivityListPCLoyaltyRule rule;
    final ProgressDialogReporter reporter;
    /**
     * Must be an ActivityListPCLoyaltyRule.RuleFilter. Any other subtype fails the casts in run
     * and ends in the error branch.
     */
    final SelectionActivity.SelectionResult selection;
    final int selectIndex;

    LoadRulesTask(ActivityListPCLoyaltyRule rule, ProgressDialogReporter reporter, SelectionActivity.SelectionResult selection, int selectIndex) {
        this.rule = rule;
        this.reporter = reporter;
        this.selection = selection;
        this.selectIndex = selectIndex;
    }

    @Override
    public void run() {
        try {
            reporter.setStageDescription(rule.getString(R.string.activity_cr_progressReadDb));


            // buildCriteria runs here on the background thread, so it reads the type checkboxes as
            // they are at this moment, not as they were when the selection was made.
            Cursor cursor = TAppAndroPos.getInstance().getDatabase2().queryPriceRules(new PosDatabase.PriceRuleColumn[]{
                    PosDatabase.PriceRuleColumn.prRuleId,
                    PosDatabase.PriceRuleColumn.prName,
                    PosDatabase.PriceRuleColumn.prType,
                    PosDatabase.PriceRuleColumn.prDate1,
                    PosDatabase.PriceRuleColumn.prDate2,
                    PosDatabase.PriceRuleColumn.prIsActive,
                    PosDatabase.PriceRuleColumn.prPriority
                    },
                    ((ActivityListPCLoyaltyRule.RuleFilter) selection).prField,
                    ((ActivityListPCLoyaltyRule.RuleFilter) selection).fetchAll,
                    ((ActivityListPCLoyaltyRule.RuleFilter) selection).buildCriteria());

            reporter.setStageDescription(rule.getString(R.string.activity_cr_progressLoadingList));
            // the UI task releases the reporter when done
            rule.runOnUiThread(new ApplyCursorTask(this, cursor));

        } catch (Throwable e) {
            // On error no ApplyCursorTask is posted, so the reporter is released here to close the
            // spinner.
            AppContext.getAlertService().showError(rule, R.string.activity_pr_errorDbRead2, e);
            reporter.release();
        }
    }
}
