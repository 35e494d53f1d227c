/*
 * Shows a cashier-shift report for a date range, optionally narrowed to one operator chosen in a
 * spinner, and lets the user run shift actions from it. Each reload builds filters from the date
 * range and spinner, reads a cursor on a background thread, then on the UI thread hands it to the
 * list adapter and sums the shift durations into a total. Each row and the total get their hours
 * and minutes from calculateShiftDuration. Clicking a row, or one of the close-all and state-all
 * buttons, starts a CashierShiftRunnable on its own thread. A click counter lets only one row
 * action start until onResult clears it.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import app.dialogs3.DialogResultListener;

import app.util.AndroidUtils;
import app.util.ResourceProvider.ResourceType;
import app.util.ResultCallback;

import app.receipt.OperatorShift.ShiftStatus;

import app.catalog.CustomerList;
import app.catalog.Operator;

import app.filter.Filter;
import app.filter.OperatorShiftFilter;

import app.db.DatabaseException;
import app.db.exec.SqlHelper;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;

import ui.progress.ProgressDialogReporter;

import datetime.CalendarDate;
import datetime.DateException;

import decimal.Amounts;
import decimal.Decimal;

import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.reports.CashierShiftDialog.CashierShiftMode;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityReportCashierShifts extends AbstractDateRangeReportActivity implements
		OnItemClickListener, DialogResultListener {

	/**
	 * Shows one row per shift from the cursor supplied by applyFilters.
	 */
	private ListView listView;
	private ShiftListAdapter shiftAdapter = null;
	private TextView timeTotalView = null;
	/**
	 * Operators in the same order as the spinner entries after the first one, so spinner position
	 * p maps to operators.get(p - 1).
	 */
	private CustomerList operators = null;
	/**
	 * Last spinner position acted on; onItemSelected compares against it to skip reloads when the
	 * position has not changed.
	 */
	private int selectedOperatorIndex = 0;

	private Spinner operatorSpinner = null;
	/**
	 * Counts row clicks since the last onResult; only the click that raises it to 1 starts an
	 * action.
	 */
	private int itemClickCount = 0;

	/**
	 * Binds cursor rows that carry the columns ShiftId, FirstName, FamilyName, ShiftStatus,
	 * ShiftStart and ShiftStop.
	 */
	private class ShiftListAdapter extends ResourceCursorAdapter {

		private final int layoutResId;

		/**
		 * Row views looked up once in newView and kept in the row's tag, so bindView does not
		 * search the layout again for recycled rows.
		 */
		private class ShiftRowHolder {
			private TextView shiftIdView;
			private TextView cashierNameView;
			private TextView timeStartView;
			private TextView timeStopView;
			private TextView statusLandscapeView;
			private TextView statusPortraitView;
			private TextView timeTotalLabelView;
		}

		private ShiftListAdapter(Context context, int layout, Cursor c,
				boolean autoRequery) {
			super(context, layout, c, autoRequery);
			layoutResId = layout;
		}

		@Override
		public int getViewTypeCount() {
			// Every row is inflated from the single layoutResId, so one view type lets any
			// recycled row be reused at any position.
			return 1;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Not attached here (false) because the ListView adds the row itself.
			View v = inflater.inflate(layoutResId, parent, false);
			ShiftRowHolder holder = new ShiftRowHolder();
			holder.cashierNameView = (TextView) v
					.findViewById(R.id.row_csl_tvCashierName);
			holder.timeStartView = (TextView) v
					.findViewById(R.id.row_csl_tvTimeStart);
			holder.timeStopView = (TextView) v
					.findViewById(R.id.row_csl_tvTimeStop);
			holder.timeTotalLabelView = (TextView) v
					.findViewById(R.id.row_csl_tvTimeTotal);
			holder.statusLandscapeView = (TextView) v
					.findViewById(R.id.row_csl_tvShiftStatusLanscape);
			holder.statusPortraitView = (TextView) v
					.findViewById(R.id.row_csl_tvShiftStatusPortrait);

			// Stored under a resource-id key so bindView can read the holder back with the same
			// key.
			v.setTag(R.id.TAG_REP_OPERATORSHIFTLIST_HOLDER, holder);
			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			CalendarDate shiftStart = null;
			CalendarDate shiftStop = null;
			// "-" stays in place when a date column cannot be parsed, and for the stop time of a
			// shift that is not day-closed.
			String timeStart = "-";
			String timeStop = "-";
			ShiftStatus status = ShiftStatus.st04_DayClosed;
			String firstName = null;
			String familyName = null;
			String shiftId = "?";
			String cashierName = "?";

			ShiftRowHolder holder = (ShiftRowHolder) v
					.getTag(R.id.TAG_REP_OPERATORSHIFTLIST_HOLDER);

			if (holder.shiftIdView != null) {
				shiftId = String.valueOf(cursor.getInt(cursor
						.getColumnIndex("ShiftId")));
				holder.shiftIdView.setText(shiftId);
			}

			firstName = cursor.getString(cursor
					.getColumnIndex("FirstName"));
			familyName = cursor.getString(cursor
					.getColumnIndex("FamilyName"));
			cashierName = StringUtils.formatFullName(firstName, familyName);

			if (holder.cashierNameView != null) {
				holder.cashierNameView.setText(cashierName);
			}

			status = ShiftStatus.fromCode(cursor.getInt(cursor
					.getColumnIndex("ShiftStatus")));
			// Open and locked shifts both show as open in green, day-closed in red, and any other
			// code as question marks in white. Each view is null-checked because the row layout
			// comes from a theme attribute and may leave one out.
			switch (status) {
			case st00_Open:
			case st02_Locked:
				if (holder.statusLandscapeView != null) {
					holder.statusLandscapeView
							.setText(R.string.activity_repcs_shiftOpen);
					holder.statusLandscapeView.setTextColor(getResources()
							.getColor(R.color.col_green));
				}
				if (holder.statusPortraitView != null) {
					holder.statusPortraitView
							.setText(R.string.activity_repcs_shiftOpenPortrait);
					holder.statusPortraitView.setTextColor(getResources()
							.getColor(R.color.col_green));
				}
				break;
			case st04_DayClosed:
				if (holder.statusLandscapeView != null) {
					holder.statusLandscapeView
							.setText(R.string.activity_repcs_shiftClose);
					holder.statusLandscapeView.setTextColor(getResources()
							.getColor(R.color.col_red));
				}
				if (holder.statusPortraitView != null) {
					holder.statusPortraitView
							.setText(R.string.activity_repcs_shiftClosePortrait);
					holder.statusPortraitView.setTextColor(getResources()
							.getColor(R.color.col_red));
				}
				break;
			default:
				if (holder.statusLandscapeView != null) {
					holder.statusLandscapeView.setText("???");
					holder.statusLandscapeView.setTextColor(getResources()
							.getColor(android.R.color.white));
				}
				if (holder.statusPortraitView != null) {
					holder.statusPortraitView.setText("?");
					holder.statusPortraitView.setTextColor(getResources()
							.getColor(android.R.color.white));
				}
				break;
			}

			try {
				shiftStart = SqlHelper.parseDateTime(cursor.getString(cursor
						.getColumnIndex("ShiftStart")));

				timeStart = shiftStart
						.format("yyyy-MM-dd HH:mm");
			} catch (DateException e) {
			}

			if (holder.timeStartView != null) {
				holder.timeStartView.setText(timeStart);
			}

			// Only day-closed shifts show a stop time; open or locked rows keep "-".
			if (status == ShiftStatus.st04_DayClosed) {
				try {
					shiftStop = SqlHelper.parseDateTime(cursor.getString(cursor
							.getColumnIndex("ShiftStop")));
					timeStop = shiftStop
							.format("yyyy-MM-dd HH:mm");
				} catch (DateException e) {
				}
			}
			if (holder.timeStopView != null) {
				holder.timeStopView.setText(timeStop);
			}

			// Both dates are parsed again for every status so open shifts also get a duration. If
			// ShiftStart fails to parse, ShiftStop is not read and both stay null, which gives a
			// duration of 00:00.
			shiftStart = null;
			shiftStop = null;
			try {
				shiftStart = SqlHelper.parseDateTime(cursor.getString(cursor
						.getColumnIndex("ShiftStart")));
				shiftStop = SqlHelper.parseDateTime(cursor.getString(cursor
						.getColumnIndex("ShiftStop")));
			} catch (DateException e) {
			}

			
			int[] shiftDuration = calculateShiftDuration(shiftStart, shiftStop);
			int hourDuration = shiftDuration[0];
			int minDuration = shiftDuration[1];

			String timeTotal = null;
			// Each part is formatted with the pattern "00", so 2 hours and 5 minutes shows as
			// 02:05.
			timeTotal = Amounts.fromInt(hourDuration).format("00") + ":"
					+ Amounts.fromInt(minDuration).format("00");

			if (holder.timeTotalLabelView != null) {
				holder.timeTotalLabelView.setText(timeTotal);
			}
		}

	}

	/**
	 * Shows a delayed, non-cancellable spinner dialog and runs the shift action for one shift on a
	 * new thread. Both the success and the failure callback go through onCancel to onResult, which
	 * clears the click guard so another row can be clicked.
	 */
	private void runShiftAction(CashierShiftMode mode, int shiftId) {

		// Utworzenie dialogu akcji.
		// ------------------------------------------------------------------
		DelayedProgressDialog dialog = new DelayedProgressDialog(this);
		dialog.setTitle(getString(R.string.activity_sale_makingCashierShift));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.showDelayed(this);

		// Utworzenie raportera i zlecenie zadania.
		// ------------------------------------------------------------------
		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				dialog, this);

		ResultCallback resultHandler = new ResultCallback() {

			@Override
			public void onFailure(Object error) {
				ActivityReportCashierShifts.this.onCancel(null);
			}

			@Override
			public void onSuccess(Object result) {
				ActivityReportCashierShifts.this.onCancel(null);
			}
		};

		// Utworzenie zadania.
		// ------------------------------------------------------------------
		CashierShiftRunnable cashierShiftRunnable = new CashierShiftRunnable(
				this, reporter, mode, shiftId, this, resultHandler, true);
		Thread th = new Thread(cashierShiftRunnable, "TCashierShiftRunnable");
		th.start();

	}

	/**
	 * Walks the whole cursor from its first row, adds up each shift's hours and minutes, and
	 * carries every full 60 minutes into the hours. For example, 01:45 and then 00:30 give 1 h 75
	 * min, which is turned into 02:15. The text is rewritten on every row, so the view ends up
	 * showing the sum of all rows.
	 */
	private void updateTotalTime(Cursor cursor){
		CalendarDate shiftStart = null;
		CalendarDate shiftStop = null;
		
		Decimal hourDuration = Amounts.ZERO;
		Decimal minDuration = Amounts.ZERO;

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			try {
				shiftStart = SqlHelper.parseDateTime(cursor.getString(cursor
						.getColumnIndex("ShiftStart")));
				shiftStop = SqlHelper.parseDateTime(cursor.getString(cursor
						.getColumnIndex("ShiftStop")));
			} catch (DateException e) {
			}

			int selectedShiftDuration[] = calculateShiftDuration(shiftStart,
					shiftStop);
			int selectedHourDuration = selectedShiftDuration[0];
			int selectedMinDuration = selectedShiftDuration[1];

			hourDuration = hourDuration
					.add2(Amounts.fromInt(selectedHourDuration));
			minDuration = minDuration
					.add2(Amounts.fromInt(selectedMinDuration));

			// A loop rather than a single check, so a minute total of 120 or more is carried in
			// full.
			while (minDuration.compareTo2(Amounts.fromInt(60)) >= 0) {
				minDuration = minDuration.subtract(Amounts.fromInt(60));
				hourDuration = hourDuration.add2(Amounts.fromInt(1));
			}
			String total = hourDuration.format("00") + ":"
					+ minDuration.format("00");
			timeTotalView.setText(total);
			cursor.moveToNext();
		}
	}
	
	@Override
	protected Filter[] getSelectedFilters() {
		List<Filter> result = new ArrayList<>();
		
		result.add(OperatorShiftFilter.ofActiveDatePeriod(buildDateRange()));
		
		int idx = operatorSpinner.getSelectedItemPosition();
		if (idx != 0) {
			result.add(OperatorShiftFilter.ofOperatorId(
					operators.get(idx - 1).getOperatorId()));
		}
		
		return result.toArray(new Filter[result.size()]);
	}

	@Override
	public ResourceType getType() {
		return ResourceType.rt11_cashierShifts;
	}

	@Override
	protected int getLayoutId() {
		// The layout id comes from a theme attribute, so the screen layout depends on the active
		// theme.
		return AndroidUtils.resolveThemeAttr(getTheme(),
				R.attr.alt_activity_report_cashiershifts);
	}

	@Override
	protected void applyFilters(Filter... filters) {

		// Utworzenie dialogu akcji.
		// ------------------------------------------------------------------
		DelayedProgressDialog dialog = new DelayedProgressDialog(this);
		dialog.setTitle(R.string.app_progress_defaultMessage);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.showDelayed(this);

		// Utworzenie raportera i zlecenie zadania.
		// ------------------------------------------------------------------
		final ProgressDialogReporter reporter = new ProgressDialogReporter(
				dialog, this);

		// Utworzenie zadania.
		// ------------------------------------------------------------------
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					reporter.setStageDescription(getString(
							R.string.activity_rep_progressReadDb));

					final Cursor cursor = TAppAndroPos.getInstance()
							.getDatabase2().getCursor(filters);
					reporter.setStageDescription(getString(
							R.string.activity_rep_progressLoadingList));
					ActivityReportCashierShifts.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								// changeCursor also closes the previous cursor. The list then
								// scrolls to the last row.
								shiftAdapter.changeCursor(cursor);
								if (shiftAdapter.getCount() > 0)
									listView.setSelection(shiftAdapter
											.getCount() - 1);
								// Runs after the adapter has the cursor; it moves the cursor
								// itself, and the adapter repositions it for each row it binds.
								updateTotalTime(cursor);
							} catch (Throwable e) {
								AppContext
										.getDialogs()
										.showError(ActivityReportCashierShifts.this,
												R.string.activity_rep_errorDbRead,
												e);
								AppContext
										.getLogger()
										.log(Level.SEVERE,
												"Błąd w ActivityReportCashierShifts.refreshListView(IFilter...)[1]",
												e);
							} finally {
								// Released in finally so the progress dialog ends whether the
								// update succeeds or fails.
								reporter.release();
							}
						}
					});
					
				} catch (Throwable e) {
					AppContext
							.getDialogs()
							.showError(ActivityReportCashierShifts.this,
									R.string.activity_rep_errorDbRead, e);
					AppContext
							.getLogger()
							.log(Level.SEVERE,
									"Błąd w ActivityReportCashierShifts.refreshListView(IFilter...)[2]",
									e);
					// Released here too, because when the read fails the UI-thread runnable
					// holding the other release is never posted.
					reporter.release();
				} 
				
			}
		});
		th.start();
	}
	
	/**
	 * Pre-increments the counter, so only the first call after a reset returns true; later calls
	 * return false until onResult sets the counter back to 0.
	 */
	public boolean isFirstClick(){
		if (++itemClickCount == 1){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns {hours, minutes} between start and stop, or {0, 0} if either date is null. Seconds
	 * are dropped. For example, a difference of 9,000,000 ms gives floor(9,000,000 / 3,600,000) =
	 * 2 hours; the remaining 1,800,000 ms give 1,800,000 / 60,000 = 30 minutes, so the result is
	 * {2, 30}.
	 */
	public int[] calculateShiftDuration(CalendarDate shiftStart, CalendarDate shiftStop){
		
		int hourDuration = 0;
		int minDuration = 0;
		
		if(shiftStop != null && shiftStart != null){
		
			if (shiftStop.equals(shiftStart) && shiftStop.equals(shiftStart)) {
				// A stop equal to the start is replaced with the current time, so such a shift
				// counts the time elapsed until now. This changes the passed shiftStop object.
				shiftStop.setTime(Calendar.getInstance().getTime());
			}
		
			// Łączny czas pracy.
			// -----------------------------------------------------------------------------------------
			
			Long longValue = shiftStop.toCalendar().getTimeInMillis()
					- shiftStart.toCalendar().getTimeInMillis();
			
			Decimal shiftDuration = Amounts.fromLong(longValue);
	
			// Obliczenie godzin.
			hourDuration = shiftDuration.divide(
					Amounts.fromInt(60 * 60 * 1000), 0, Decimal.Rounding.FLOOR)
					.intValue();
	
			// Obliczenie minut.
			minDuration = shiftDuration
					.subtract(Amounts.fromInt(hourDuration)
							.multiply(Amounts.fromInt(60 * 60 * 1000)))
					.divide(Amounts.fromInt(60 * 1000), 0,
							Decimal.Rounding.FLOOR).intValue();
		} else {
			hourDuration = 0;
			minDuration = 0;
		}
		return new int[]{hourDuration, minDuration};
	}
	
	@Override
	public void refresh() {
		// Reloads with the date range and operator currently selected.
		applyFilters(getSelectedFilters());
	}
	
	public void onBtnCancel(View view) {
		onBackPressed();
	}

	public void onBtnCloseAll(View view) {
		// Uses the shift manager's current shift id, not a list row.
		int shiftId = TAppAndroPos.getInstance().getShiftManager().getCurrentShiftId();
		runShiftAction(CashierShiftMode.ShiftCloseAll, shiftId);
	}

	public void onBtnStateAll(View view) {
		int shiftId = TAppAndroPos.getInstance().getShiftManager().getCurrentShiftId();
		runShiftAction(CashierShiftMode.StateAll, shiftId);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Dialog cancellation and the action callbacks both end here, so every path resets the
		// click guard.
		onResult();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = (ListView) findViewById(R.id.acty_rl_lvItems);
		
		int layoutShiftLine = AndroidUtils.resolveThemeAttr(getTheme(),
				R.attr.alt_rowlayout_report_cashiershifts_line);

		// Starts without a cursor; the first applyFilters call supplies one.
		shiftAdapter = new ShiftListAdapter(this, layoutShiftLine,
				null, false);

		listView.setAdapter(shiftAdapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(findViewById(android.R.id.empty));

		timeTotalView = (TextView) findViewById(R.id.acty_psr_timeTotal);

		// Wypełnienie combo-box-a operatorami.
		// ----------------------------------------------------------------------

		try {
			// On a DatabaseException the operators stay null, and the spinner holds only the "all
			// operators" entry. Position 0 is then the only choice, so getSelectedFilters never
			// indexes into operators.
			operators = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}

		String[] operatorNames = null;
		List<String> c_row = new ArrayList<String>();
		c_row.add(getString(R.string.activity_rl_allOperators));
		if (operators != null) {
			for (Operator o_row : operators.getItems()) {
				c_row.add(o_row.getFullName());
			}
		}
		operatorNames = c_row
				.toArray(new String[c_row.size()]);

		// spinnerRedLayout and spinnerDropdownLayout are inherited fields that supply the
		// spinner's item layouts.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				spinnerRedLayout, operatorNames);

		operatorSpinner = (Spinner) findViewById(R.id.acty_rl_spOperator);

		adapter.setDropDownViewResource(spinnerDropdownLayout);

		operatorSpinner.setAdapter(adapter);

		operatorSpinner.setSelection(0);
		OnItemSelectedListener operatorListener = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Spinners report their initial selection after setup. Because
				// selectedOperatorIndex starts at 0 and the selection is set to 0, that first
				// callback does not repeat the load started at the end of onCreate.
				if (position != selectedOperatorIndex) {
					applyFilters(getSelectedFilters());
				}

				selectedOperatorIndex = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		operatorSpinner.setOnItemSelectedListener(operatorListener);

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnStateAll = (Button) findViewById(R.id.acty_rl_btnStateAll);
		Button btnCloseAll = (Button) findViewById(R.id.acty_rl_btnCloseAll);
		// Each button is optional in the theme-dependent layout, so a listener is attached only
		// when the view exists.
		if (btnCancel != null) {
			btnCancel.setOnClickListener((View)->this.onBtnCancel((View)));
		}

		if (btnStateAll != null) {
			btnStateAll.setOnClickListener((View)->this.onBtnStateAll((View)));
		}

		if (btnCloseAll != null) {
			btnCloseAll.setOnClickListener((View)->this.onBtnCloseAll((View)));
		}

		// Initial load with the default date range and all operators.
		applyFilters(getSelectedFilters());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int shiftId;
		ShiftStatus status;
		// Report is the default action; open and locked shifts get ShiftClose instead.
		CashierShiftMode mode = CashierShiftMode.Report;
		Cursor cursor = ((ShiftListAdapter) parent.getAdapter()).getCursor();

		// Further clicks are ignored until onResult resets the counter.
		if (isFirstClick()){
			// Kursor adaptera ustawiony na kliknięty wiersz.
			cursor.moveToPosition(position);
			shiftId = cursor.getInt(cursor.getColumnIndex("ShiftId"));
			status = ShiftStatus.fromCode(cursor.getInt(cursor.getColumnIndex("ShiftStatus")));
			
			switch (status) {
			case st00_Open:
			case st02_Locked:
				mode = CashierShiftMode.ShiftClose;
				break;
			default:
				break;
			}

			runShiftAction(mode, shiftId);
		}
	}

	@Override
	public void onResult() {
		itemClickCount = 0;
	}

}
