/*
 * Runs on the UI thread after LoadRulesTask: it swaps the new cursor into the list adapter,
 * scrolls to the requested row, and always releases the progress reporter.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.database.Cursor;

import pl.com.galnolix.android.andropos.R;

import app.ui.AppContext;

class ApplyCursorTask implements Runnable {

    final LoadRulesTask loader;
    final Cursor cursor;

    ApplyCursorTask(LoadRulesTask loader, Cursor cursor) {
        this.loader = loader;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        try {
            loader.rule.adapter.changeCursor(cursor);
            // Selection happens only when the cursor has rows and selectIndex is zero or more; -1
            // leaves the position unchanged.
            if (loader.rule.adapter.getCount() > 0 && loader.selectIndex >= 0) {
                loader.rule.rulesList.setSelection(loader.selectIndex);
            }
        } catch (Throwable e) {
            AppContext.getAlertService().showError(loader.rule, R.string.activity_pr_errorDbRead, e);
        } finally {
            // Released in finally, so the spinner closes whether the swap worked or failed.
            loader.reporter.release();
        }
    }
}
