/*
 * Base for report screens that act on listed objects through handleAction with a ReportAction.
 * While visible, each such screen follows data-exchange updates by registering with the
 * application's observer hub in onResume and removing itself in onPause.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import app.filter.Filter;

import datasync.ActivityObserverHub;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Klasa bazowa raportów z akcjami (ReportAction).
 */
abstract class PrinterStatusActivity extends AbstractDateRangeReportActivity {

	static enum ReportAction { NOTHING, CANCEL, RESTORE, PRINT };

	abstract void handleAction(ReportAction action, int objectType, int objectId);
	
	@Override
	public void onResume() {
		super.onResume();
		//zacznij nasłuch aktualizacji
		TAppAndroPos.getInstance().getDataExchange().addObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		//skończ nasłuch aktualizacji
		ActivityObserverHub iRefreshable = TAppAndroPos.getInstance().getDataExchange();
		if (iRefreshable != null) iRefreshable.removeObserver(this);
	}

	/**
	 * Both filter hooks are left empty: applyFilters does nothing and getSelectedFilters returns
	 * null.
	 */
	@Override
	protected void applyFilters(Filter... filters) {
		;
	}

	@Override
	protected Filter[] getSelectedFilters() {
		return null;
	}

}
