/*
 * Lists coupon documents in a filtered report and lets the user export them as JSON lines.
 * onCreate binds the three status checkboxes and sets them before calling applyFilters, because
 * getSelectedFilters reads them. applyFilters queries the database on a worker thread and swaps
 * the resulting cursor into the CouponAdapter on the UI thread. Each checkbox change re-runs that
 * load. exportData runs a fresh query with the same filters and writes one JSON object per
 * document. Item taps are debounced through the shared clickCount, which onResult resets.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.db.PosDatabase;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import datetime.Period;
import app.dialogs3.DialogResultListener;
import drs.CouponIssue;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import ui.progress.ProgressDialogReporter;
import app.receipt.Receipt;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.progress.ProgressListener;
import fiscal.text.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityReportDRSCoupons extends AbstractReportExport implements
		AdapterView.OnItemClickListener,
		DialogResultListener,
		AdapterView.OnItemLongClickListener
{
	/**
	 * Created in onCreate with no cursor; each load replaces its cursor through changeCursor,
	 * which also closes the previous one.
	 */
	private CouponAdapter adapter = null;
	private ListView listView;
	private CheckBox cbToSend = null;
	private CheckBox cbSent = null;
	private CheckBox cbError = null;

	/**
	 * Counts taps since the last reset, so only the first tap in a burst opens an info dialog;
	 * onResult sets it back to zero.
	 */
	private int clickCount = 0;

	/**
	 * Every toggle starts a full background reload, so changing all three boxes runs three
	 * separate loads.
	 */
	private void onToSendChanged(CompoundButton buttonView, boolean isChecked)
	{
		refresh();
	}

	private void onSentChanged(CompoundButton buttonView, boolean isChecked)
	{
		refresh();
	}

	private void onErrorChanged(CompoundButton buttonView, boolean isChecked)
	{
		refresh();
	}

	private void onExportClicked(View v)
	{
		showSdCardSelection();
	}

	private void onCursorLoaded(final Cursor cur)
	{
	}

	/**
	 * Combines three filters: the operation period, the set of printer statuses whose boxes are
	 * checked, and the active-document filter. For example, with only Sent and Error checked, the
	 * status array is [ps1_Fiscalized, ps2_drsError].
	 */
	@Override
	protected Filter[] getSelectedFilters()
	{
		ArrayList<Filter> filters = new ArrayList<Filter>();

		// Operation date period
		filters.add(CommonFilter.ofOperationPeriod(buildDateRange()));

		// Document printer statuses
		ArrayList<Receipt.FiscalStatus> statuses = new ArrayList<Receipt.FiscalStatus>();

		// The checkboxes must already be bound by onCreate before this method runs.
		if (cbToSend.isChecked())
			statuses.add(Receipt.FiscalStatus.ps0_NotFiscalized);
		if (cbSent.isChecked())
			statuses.add(Receipt.FiscalStatus.ps1_Fiscalized);
		if (cbError.isChecked())
			statuses.add(Receipt.FiscalStatus.ps2_drsError);

		filters.add(DocumentFilter.ofPrinterStatuses(
				statuses.toArray(new Receipt.FiscalStatus[0])));

		// Documents active
		filters.add(CommonFilter.ofActive(true, false));

		return filters.toArray(new Filter[filters.size()]);
	}

	@Override
	public ResourceProvider.ResourceType getType()
	{
		return ResourceProvider.ResourceType.rt20_drsCoupons;
	}

	@Override
	protected int getLayoutId()
	{
		return AndroidUtils.resolveThemeAttr(
				this.getTheme(), R.attr.alt_activity_report_drscoupons);
	}

	/**
	 * Shows a delayed spinner and reads the cursor on a new thread, then binds it on the UI
	 * thread. The reporter is released on each path: by the inner finally once the UI runnable
	 * runs, or by the outer catch when the query or the posting fails first.
	 */
	@Override
	protected void applyFilters(final Filter... filters)
	{
		// Inicjalizacja progress dialog'a
		DelayedProgressDialog dialog = new DelayedProgressDialog(this);
		dialog.setTitle(R.string.app_progress_defaultMessage);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.showDelayed(this);

		final ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, this);

		Thread thr = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Pobranie danych
					reporter.setStageDescription(
							ActivityReportDRSCoupons.this.getString(R.string.activity_rep_progressReadDb));
					// Runs off the main thread, so a slow database read does not block the UI.
					final Cursor cur = TAppAndroPos.getInstance().getDatabase2().queryCouponsCursor(filters);

					// Budowa listy
					reporter.setStageDescription(ActivityReportDRSCoupons.this.getString(R.string.activity_rep_progressLoadingList));
					// The adapter and list view are touched only here, on the UI thread.
					ActivityReportDRSCoupons.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								adapter.changeCursor(cur);
								// Scrolls to the last row; with 12 rows, the selection becomes
								// position 11.
								if (adapter.getCount() > 0)
									listView.setSelection(adapter.getCount() - 1);

								onCursorLoaded(cur);
							}
							catch (Throwable e)
							{
								AppContext.getAlertService().showExceptionRes(
										ActivityReportDRSCoupons.this,
										R.string.activity_rep_errorDbRead, e);
								AppContext.getLogger()
										.log(Level.SEVERE,
												"Błąd w ActivityReportDRSCoupons.refreshListView(IFilter...)[1]", e);
							}
							finally
							{
								reporter.release();
							}
						}
					});
				}
				catch (Throwable e)
				{
					// Covers failures before the UI runnable was posted; that runnable never runs
					// then, so the reporter is released here instead.
					AppContext.getAlertService().showExceptionRes(ActivityReportDRSCoupons.this,
							R.string.activity_rep_errorDbRead, e);
					AppContext.getLogger().log(Level.SEVERE,
							"Błąd w ActivityReportDRSCoupons.refreshListView(IFilter...)[2]", e);
					reporter.release();
				}
			}
		});

		// Start loading
		thr.start();
	}

	/**
	 * Re-queries with the current checkbox and period state instead of reusing the displayed
	 * cursor. Each row's _id is used to load the full receipt for the current POS, which is turned
	 * into a CouponIssue and written as one JSON line. Any Throwable ends in an error dialog
	 * carrying its message.
	 */
	@Override
	protected void exportData(ProgressListener listener, File dataFile)
	{
		try
		{
			// report data
			listener.setStageDescription(getString(R.string.activity_repcp_bExport1, 0, 0));

			PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
			final Cursor cur = db.queryCouponsCursor(getSelectedFilters());

			try
			{
				int total = cur.getCount();
				// With no rows, the method shows an info message and returns before any export
				// writer is created; the outer finally still closes the cursor.
				if (total == 0)
				{
					AppContext.getAlertService().showInfo(
							this, R.string.activity_repcp_bExportEmpty);
					return;
				}

				// create export file
				final Period period = buildDateRange();
				// The fifth argument is true only when both the Error and Sent boxes are checked.
				final BufferedWriter w = createExportWriter(dataFile, db,
						period.getBegin(), period.getEndOrToday(),
						cbError.isChecked() && cbSent.isChecked(), true);

				try
				{
					// Starts at 1 so progress reads "1 of total" for the first row; with 5 rows it
					// goes 1/5 through 5/5.
					int index = 1;

					while (cur.moveToNext())
					{
						// Report export progress
						listener.setStageDescription(getString(
								R.string.activity_repcp_bExport1, index, total));

						int docId = cur.getInt(cur.getColumnIndexOrThrow("_id"));
						final Receipt receipt = db.getDocumentAt(docId, TAppAndroPos.getInstance().getPos().getId());

						CouponIssue couponIssue = new CouponIssue(receipt);
						String jsonString = couponIssue.toJson().toString();
						w.write(jsonString);
						w.newLine();

						index++;
					}
				}
				finally
				{
					// Flushed and closed even if a write or a receipt lookup throws, so no writer
					// is left open.
					w.flush();
					w.close();
				}
			}
			finally
			{
				cur.close();
			}

			// Clears the progress text before the completion dialog shows the file path.
			listener.setStageDescription("");

			AppContext.getAlertService().showInfoDialog(
					this,
					getString(R.string.activity_repcp_bExportInfo1C),
					getString(R.string.activity_repcp_bExportInfo2) + " " + dataFile.getPath());
		}
		catch (Throwable e)
		{
			AppContext.getAlertService().showError(
					this,
					getString(R.string.alertUi_error),
					e.getMessage(), e);
		}
	}

	/**
	 * Increments on each call and is true only when the count was zero before it. A first tap
	 * moves 0 to 1 and returns true; a second tap before the reset moves 1 to 2 and returns false.
	 */
	public boolean isFirstClick()
	{
		clickCount ++;
		return (clickCount == 1);
	}

	@Override
	public void refresh()
	{
		// Reload data
		applyFilters(getSelectedFilters());
	}

	public void onBtnCancel(View v)
	{
		onBackPressed();
	}

	/**
	 * Cancelling a dialog also resets the tap counter.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		onResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The assignment stores the ALL period and passes it to updateButtonStates in one step.
		updateButtonStates(selectedPeriod = DatePeriod.ALL);

		// Type checkboxes
		cbToSend = findViewById(R.id.acty_cp_cb1ToSend);
		cbSent = findViewById(R.id.acty_cp_cb2Sent);
		cbError = findViewById(R.id.acty_cp_cb3Error);

		// Type checkboxes default state
		cbToSend.setChecked(true);
		cbSent.setChecked(true);
		cbError.setChecked(true);

		// Set handlers
		cbToSend.setOnCheckedChangeListener((buttonView, isChecked) -> onToSendChanged(buttonView, isChecked));
		cbSent.setOnCheckedChangeListener((buttonView, isChecked) -> onSentChanged(buttonView, isChecked));
		cbError.setOnCheckedChangeListener((buttonView, isChecked) -> onErrorChanged(buttonView, isChecked));

		// LIST VIEW
		listView = findViewById(R.id.acty_cp_lvItems);
		int itemsLayoutId = AndroidUtils.resolveThemeAttr(
				this.getTheme(), R.attr.alt_rowlayout_report_drscoupons_line);
		adapter = new CouponAdapter(this, itemsLayoutId, null, false);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setEmptyView(findViewById(android.R.id.empty));

		// Cancel button
		Button bCancel = findViewById(R.id.btnCancel);
		// The layout comes from a theme attribute, so the cancel and export buttons may be absent;
		// the null checks allow for that.
		if (bCancel != null)
		{
			bCancel.setOnClickListener(this::onBtnCancel);
		}

		// Export button
		Button bExport = findViewById(R.id.acty_cp_bExport);
		if (bExport != null)
		{
			bExport.setOnClickListener(v -> onExportClicked(v));
		}

		// Load data to list view
		applyFilters(getSelectedFilters());
	}

	/**
	 * Later taps are ignored until the delayed onResult, one second after the first tap, resets
	 * clickCount. A document with the DRS error status shows its description, and any other status
	 * shows a generic message.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (isFirstClick())
		{
			// clear clickCount after 1s
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					onResult();
				}
			}, 1000);

			// get coupon info
			Cursor c = (Cursor) ((CouponAdapter) parent.getAdapter()).getItem(position);
			// Reads from the adapter's cursor moved to the tapped position.
			int docId = c.getInt(c.getColumnIndex("_id"));
			final int status = c.getInt(c.getColumnIndex("PrinterStatus"));
			String code = c.getString(c.getColumnIndex("DocNr"));
			String desc = c.getString(c.getColumnIndex("Description"));
			// Compares the raw column integer with the enum's code rather than converting it to
			// the enum.
			if (status == Receipt.FiscalStatus.ps2_drsError.getCode())
			{
				String msg1 = String.format(getString(R.string.activity_repcp_info1),
						(desc == null) ? "?" : desc);
				AppContext.getAlertService().showInfoDialog(
						this,
						getString(R.string.alertUi_info), msg1);
			}
			else
			{
				AppContext.getAlertService().showMessage(
						this, R.string.alertUi_info, R.string.activity_repcp_info2);
			}
		}
	}

	/**
	 * Also the DialogResultListener callback, so closing a result dialog re-enables taps.
	 */
	@Override
	public void onResult()
	{
		clickCount = 0;
	}

	// coupons information
	private class CouponAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter
	{

		/**
		 * Kept so that newView can inflate the same row layout given to the superclass.
		 */
		private final int layoutId;

		private CouponAdapter(Context context, int layoutId, Cursor c, boolean autoRequery)
		{
			super(context, layoutId, c, autoRequery);

			this.layoutId = layoutId;
		}

		private class ViewHolder
		{
			private TextView idView;
			private TextView docNrView;
			private TextView dateView;
			private TextView timeView;
			private TextView statusView;
			private TextView autoburnView;
		}

		@Override
		public int getViewTypeCount()
		{
			// All rows share a single layout.
			return 1;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Create a view holder :
			View view = ((LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, parent, false);

			// Any of these views may be null if the themed row layout omits it; bindView checks
			// each one before use.
			ViewHolder holder = new ViewHolder();

			holder.idView = view.findViewById(R.id.row_cp_tvId);
			holder.docNrView = view.findViewById(R.id.row_cp_tvCode);
			holder.dateView = view.findViewById(R.id.row_cp_tvDate);
			holder.timeView = view.findViewById(R.id.row_cp_tvTime);
			holder.statusView = view.findViewById(R.id.row_cp_tvStatus);
			holder.autoburnView = view.findViewById(R.id.row_cp_tvAutoburn);

			// The holder is stored under a dedicated tag id. bindView reads it back from the same key.
			view.setTag(R.id.TAG_REP_DRSCOUPONS_HOLDER, holder);

			return view;
		}

		/**
		 * Fills whichever views the row has. The autoburn column decides whether the coupon number
		 * is masked.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Get view holder :
			ViewHolder holder = (ViewHolder) view.getTag(
					R.id.TAG_REP_DRSCOUPONS_HOLDER);

			// Write data to the holder's views :
			if (holder.idView != null)
			{
				// ID
				String s = cursor.getString(cursor.getColumnIndex("_id"));
				holder.idView.setText(s);
			}

			if ((holder.dateView != null) && (holder.timeView != null))
			{
				// Extract operation date/time from db
				String dateTimeUtc = cursor.getString(cursor.getColumnIndex("OperationDate"));
				String date = "", time = "";
				try
				{
					// Parses the stored timestamp, converts it to UTC, and formats the date and
					// the time separately.
					CalendarDate cd = DateUtils.parse("yyyy-MM-dd HH:mm:ss.SSS", dateTimeUtc).toUtc();
					date = cd.format2("yyyy-MM-dd");
					time = cd.format2("HH:mm:ss");
				}
				catch (DateException e)
				{
					// Fallback when parsing fails: characters 0–9 become the date and 11–15 the
					// time, giving hours and minutes only. Strings shorter than 19 characters
					// leave both fields empty.
					if (dateTimeUtc.length() >= 19)
					{
						date = dateTimeUtc.substring(0, 10);
						time = dateTimeUtc.substring(11, 16);
					}
				}

				// Show date and time
				holder.dateView.setText(date);
				holder.timeView.setText(time);
			}

			if (holder.statusView != null)
			{
				// Printer status
				int code = cursor.getInt(cursor.getColumnIndex("PrinterStatus"));
				Receipt.FiscalStatus status = Receipt.FiscalStatus.fromCode(code);

				// Colours: green for to-send, black for sent or unknown, red for DRS error.
				switch (status)
				{
					case ps0_NotFiscalized:
						holder.statusView.setText(R.string.activity_repcp_status_0);
						holder.statusView.setTextColor(getResources().getColor(R.color.col_green));
						break;
					case ps1_Fiscalized:
						holder.statusView.setText(R.string.activity_repcp_status_1);
						holder.statusView.setTextColor(getResources().getColor(R.color.black));
						break;
					case ps2_drsError:
						holder.statusView.setText(R.string.activity_repcp_status_2);
						holder.statusView.setTextColor(getResources().getColor(R.color.col_red));
						break;
					default:
						holder.statusView.setText(R.string.activity_repcp_status_unknown);
						holder.statusView.setTextColor(getResources().getColor(R.color.black));
						break;
				}
			}

			// Autoburn status
			Receipt.AutoburnMode autoburnCheck = Receipt.AutoburnMode.ca0_Autoburn_NO;
			if (holder.autoburnView != null)
			{
				int code = cursor.getInt(cursor.getColumnIndex("ExtType"));
				Receipt.AutoburnMode autoburnMode = Receipt.AutoburnMode.fromCode(code);
				autoburnCheck = autoburnMode;
				switch (autoburnMode)
				{
					case ca0_Autoburn_NO:
						holder.autoburnView.setText(R.string.activity_repcp_autoburn_NO);
						break;
					case ca1_Autoburn_YES:
						holder.autoburnView.setText(R.string.activity_repcp_autoburn_YES);
						break;
					default:
						holder.autoburnView.setText(R.string.activity_repcp_status_unknown);
						break;
				}
			}

			// Coupon number
			if (holder.docNrView != null)
			{
				String s = cursor.getString(cursor.getColumnIndex("DocNr"));
				if (autoburnCheck == Receipt.AutoburnMode.ca0_Autoburn_NO)
				{
					// mask coupon number
					StringBuilder builder = new StringBuilder();
					// Keeps the first 2 and last 4 characters and stars the rest. A 10-character
					// number "1234567890" becomes "12****7890", while numbers of 6 characters or
					// fewer are shown unchanged.
					if (s.length() > 6)
						s = builder.append(s.substring(0, 2))
								.append(StringUtils.repeat('*', s.length() - 6))
								.append(s.substring(s.length() - 4)).toString();
				}
				holder.docNrView.setText(s);
			}
		}
	}

	/**
	 * In test mode, copies the unmasked DocNr of the pressed row to the clipboard. The method
	 * returns true in every mode, so a long press never also fires onItemClick.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (TAppAndroPos.getInstance().isTestMode())
		{
			Cursor c = (Cursor) ((CouponAdapter)parent.getAdapter()).getItem(position);
			String docNr = c.getString(c.getColumnIndex("DocNr"));
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Coupon", docNr);
			clipboard.setPrimaryClip(clip);

			Toast.makeText(this, "Karramba!", Toast.LENGTH_SHORT).show();
		}
		return true; // consume event
	}
}
