/*
 * Shows a live, color-coded log of data exchange events. When the launching intent sets
 * ShowReceiptTimesSection, it also lets the user move the stored receipts-export sync time
 * backward or start a sync. The activity registers with the app's exchange hub in onResume and
 * unregisters in onPause. Events arrive through onExchangeEvent and availability changes through
 * setAvailable, and both post their UI work with runOnUiThread. The sync time lives in the
 * database key-value store under DataExchangeProperties/SyncTimeReceiptsExport; the time buttons
 * read it, change it and write it back, and refreshSyncTime then redisplays it.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.db.PosDatabase;
import app.ui.AppContext;
import app.util.AndroidUtils;

import datasync.ActivityObserverHub;
import datasync.ErrorListener;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.application.AlertService;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityConsoleView extends CommunicationStatusView {

	/**
	 * One log row: a single text line plus the severity that picks its background color.
	 */
	private static class LogLine {
		String text;
		ErrorListener.ErrorEvent.Severity level;

		LogLine(String aText, ErrorListener.ErrorEvent.Severity aLevel) {
			text = aText;
			level = aLevel;
		}
	}

	/**
	 * Per-row views cached in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView textView;
		ColorDrawable background;
	}

	private class LogAdapter extends ArrayAdapter<LogLine> {

		private final ColorDrawable warningColor = new ColorDrawable(Color.parseColor("#F7BE45"));
		private final ColorDrawable errorColor = new ColorDrawable(Color.parseColor("#FA9898"));

		private LogAdapter() {
			super(ActivityConsoleView.this, R.layout.lt_fileview_row);
		}

		/**
		 * WARNING and ERROR get fixed colors. Every other severity, such as INFO, returns null,
		 * which clears the background.
		 */
		private ColorDrawable getColorForLevel(ErrorListener.ErrorEvent.Severity level) {
			switch (level) {
				case WARNING:
					return warningColor;
				case ERROR:
					return errorColor;
			}
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.lt_fileview_row, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) view.findViewById(R.id.row_fv_line);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			LogLine line = getItem(position);
			if (line != null) {
				holder.background = getColorForLevel(line.level);
				holder.textView.setText(line.text);
				holder.textView.setBackground(holder.background);
			}
			view.setBackground(holder.background);
			return view;
		}

	}

	private LogAdapter logAdapter = null;
	private ListView logList = null;
	private Switch autoScrollSwitch = null;

	private boolean showTimes = false;
	private View timesLayout = null;
	private TextView exportTimeText = null;
	private Button bwdDayButton = null, bwdHourButton = null, bwdAllButton = null, syncNowButton = null;
	private ActivityObserverHub syncManager = null;

	public ActivityConsoleView() {
		super(null);
		activity = this;
	}

	/**
	 * Falls back to the time at millisecond 0 when the key is absent or empty, or when reading or
	 * parsing throws. Callers therefore always get a non-null date.
	 */
	private CalendarDate readSyncTime() {
		CalendarDate result = DateUtils.fromMillis(0L);
		try {
			String value = AppContext.getInstance().getDatabase().readKeyValue("DataExchangeProperties", "SyncTimeReceiptsExport");
			if (value != null && !value.isEmpty()) {
				result = DateUtils.parseCompact(value);
			}
		} catch (Exception ex) {
			AppContext.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * A null date is ignored. Database errors are logged rather than thrown, so the buttons never
	 * see a failure from here.
	 */
	private void saveSyncTime(CalendarDate date) {
		try {
			PosDatabase db = AppContext.getInstance().getDatabase();
			if (date != null)
				db.writeTriple("DataExchangeProperties", "SyncTimeReceiptsExport", date.formatCompact());
		} catch (Exception ex) {
			AppContext.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	/**
	 * Returns early when the times section is hidden, because exportTimeText is looked up in
	 * onCreate only when showTimes is set. The text update is posted to the UI thread, so this can
	 * be called from any thread.
	 */
	private void refreshSyncTime() {
		if (!showTimes)
			return;
		try {
			final CalendarDate date = readSyncTime();
			if (date != null)
				runOnUiThread(new Runnable() {
					public void run() {
						String text = date.format2("yyyy-MM-dd HH:mm:ss");
						exportTimeText.setText(text);
					}
				});
		} catch (Exception ex) {
			AppContext.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
		}
	}

	@Override
	public void onExchangeEvent(final ErrorListener.ErrorEvent event) {
		// Only INFO, WARNING and ERROR are shown; events of any other severity are dropped.
		switch (event.getSeverity()) {
			case INFO:
			case WARNING:
			case ERROR:
				runOnUiThread(new Runnable() {
					public void run() {
						ErrorListener.ErrorEvent.Severity level = event.getSeverity();
						String msg = event.getTime().format2("yyyy-MM-dd HH:mm:ss.SSS") + " [" + level.name() + "] " + event.getMessage() + "\n";
						// Each line of the message becomes its own row. The trailing newline adds
						// no empty row because String.split drops trailing empty strings:
						// "12:00:00.000 [ERROR] a\nb\n" gives two rows.
						String[] lines = msg.split(System.getProperty("line.separator"));
						for (String line : lines) {
							logAdapter.add(new LogLine(line, level));
						}
						// Stack trace lines are appended with the same severity, so they share the
						// event's color.
						if (event.getThrowable() != null) {
							StringWriter sw = new StringWriter();
							event.getThrowable().printStackTrace(new PrintWriter(sw));
							lines = sw.toString().split(System.getProperty("line.separator"));
							for (String line : lines) {
								logAdapter.add(new LogLine(line, level));
							}
						}
						// Past 3000 rows, only the newest 2500 are kept. With 3005 rows, indices
						// 505 to 3004 are copied out, and the adapter is cleared and refilled.
						// getCount() in the loop bound stays 3005 until clear.
						if (logAdapter.getCount() > 3000) {
							List<LogLine> aux = new ArrayList<LogLine>();
							for (int i = logAdapter.getCount() - 2500; i < logAdapter.getCount(); i++) {
								aux.add(logAdapter.getItem(i));
							}
							logAdapter.clear();
							logAdapter.addAll(aux);
							aux.clear();
						}
						logAdapter.notifyDataSetChanged();

						// The switch is checked on each event. ALWAYS_SCROLL keeps the newest row
						// in view, while DISABLED leaves the list where the user scrolled it.
						if (autoScrollSwitch.isChecked()) {
							logList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
						} else {
							logList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
						}

					}
				});
				break;
		}
	}

	@Override
	public void setAvailable(final boolean available) {
		if (showTimes) {
			runOnUiThread(new Runnable() {
				public void run() {
					AndroidUtils.setViewTreeEnabled(timesLayout, !available);
				}
			});
		}
		if (!available)
			refreshSyncTime();
	}

	public void onBtnCancel(View v) {
		onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_consoleview));

		// This extra decides whether the time buttons are wired up or the whole section is hidden.
		showTimes = getIntent().getBooleanExtra("ShowReceiptTimesSection", false);

		// The inherited list is cleared first, so it holds only this screen's single button.
		buttonViews.clear();
		buttonViews.add(new ButtonHolder((RelativeLayout) findViewById(R.id.lcd_right_lt_1), (ImageView) findViewById(R.id.lcd_right_iv_1)));
		statusLabel = (TextView) findViewById(R.id.acty_cv_tvState);
		logList = (ListView) findViewById(R.id.listView1);
		autoScrollSwitch = (Switch) findViewById(R.id.acty_cv_swAutoScroll);

		timesLayout = findViewById(R.id.layCvTimes);
		if (showTimes) {
			exportTimeText = (TextView) findViewById(R.id.tvCvTimeReceiptsExport);
			bwdDayButton = (Button) findViewById(R.id.btnCvTimeBwdDay);
			bwdHourButton = (Button) findViewById(R.id.btnCvTimeBwdHour);
			bwdAllButton = (Button) findViewById(R.id.btnCvTimeBwdAll);
			syncNowButton = (Button) findViewById(R.id.btnCvTimeSyncNow);
			TimeButtonListener tbl = new TimeButtonListener();
			bwdDayButton.setOnClickListener(tbl);
			bwdHourButton.setOnClickListener(tbl);
			bwdAllButton.setOnClickListener(tbl);
			syncNowButton.setOnClickListener(tbl);
		} else {
			timesLayout.setVisibility(View.GONE);
		}

		logAdapter = new LogAdapter();
		logList.setAdapter(logAdapter);

		// Captured once here. onResume uses this reference directly, so the hub must exist when
		// the activity is created.
		this.syncManager = TAppAndroPos.getInstance().getDataExchange();
	}

	@Override
	protected void onPause() {
		// onPause looks the hub up again and tolerates null.
		ActivityObserverHub syncMgr = TAppAndroPos.getInstance().getDataExchange();
		if (syncMgr != null)
			syncMgr.removeObserver(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		this.syncManager.addObserver(this, true);

		// Not active gives csInactive. Active with a lost connection gives csConnectionBreak,
		// whether or not it is running. Otherwise the state is csWorking when running and
		// csSuspended when not.
		ConnectionState defaultConnectionState;
		if (syncManager.isActive()) {
			if (syncManager.isConnectionLost()) {
				defaultConnectionState = ConnectionState.csConnectionBreak;
			} else {
				if (syncManager.isRunning()) {
					defaultConnectionState = ConnectionState.csWorking;
				} else {
					defaultConnectionState = ConnectionState.csSuspended;
				}
			}
		} else {
			defaultConnectionState = ConnectionState.csInactive;
		}
		applyState(defaultConnectionState);

		if (showTimes) {
			refreshSyncTime();
			// The time controls stay disabled while a sync is running.
			AndroidUtils.setViewTreeEnabled(timesLayout, !syncManager.isRunning());
		}
		super.onResume();
	}

	/**
	 * The All button starts this on its own thread. askQuestion returns the answer directly, so it
	 * waits for the user off the UI thread. On YES, the sync time is reset to the same
	 * millisecond-0 value that readSyncTime uses as its default.
	 */
	private class ConfirmSyncTask implements Runnable {

		public void run() {

			AlertService.DialogResult result;
			result = AppContext.getAlertService().askQuestion(ActivityConsoleView.this, R.string.alertUi_question, R.string.cv_btnAllQuestion, false);
			if (result == AlertService.DialogResult.YES) {
				final CalendarDate date = DateUtils.fromMillis(0L);
				saveSyncTime(date);
				refreshSyncTime();
			}
		}

	}

	/**
	 * One listener is shared by the four time buttons and dispatches on the view id.
	 */
	private class TimeButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			try {
				CalendarDate date;
				switch (v.getId()) {
					case R.id.btnCvTimeBwdDay:
						date = readSyncTime();
						// subtractDays changes the date that was just read. The date is then
						// rebuilt without seconds, so 14:30:27 becomes 14:30:00 on the previous
						// day.
						date.subtractDays(1);
						date = DateUtils.ofDateTimeSeconds(date.getYear(), date.getMonth(), date.getDayOfMonth(), date.getHour(), date.getMinute(), 0); // zeruj sekundy
						saveSyncTime(date);
						refreshSyncTime();
						break;

					case R.id.btnCvTimeBwdHour:
						date = readSyncTime();
						// Going back 60 minutes and dropping the seconds turns 14:30:27 into
						// 13:30:00.
						date.subtractMinutes(60);
						date = DateUtils.ofDateTimeSeconds(date.getYear(), date.getMonth(), date.getDayOfMonth(), date.getHour(), date.getMinute(), 0); // zeruj sekundy
						saveSyncTime(date);
						refreshSyncTime();
						break;

					case R.id.btnCvTimeBwdAll:
						new Thread(new ConfirmSyncTask()).start();
						break;

					case R.id.btnCvTimeSyncNow:
						// Acts only when no sync is running. The time controls are disabled first
						// so the stored time cannot be changed during the run, and the reporter is
						// cleared before start.
						if (!syncManager.isRunning()) {
							AndroidUtils.setViewTreeEnabled(timesLayout, false);
							syncManager.setReporter(null, false);
							syncManager.start();
						}
						break;
				}
			} catch (DateException ex) {
				AppContext.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}

}
