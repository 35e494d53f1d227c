/*
 * A dialog with two date pickers for choosing a date range. setDateRange must be called first to
 * supply the initial dates and the callback. onCreateDialog copies the dates into the pickers, and
 * onOk reads them back, checks their order, and hands both dates to the callback.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import app.ui.AppContext;

import app.util.ResultCallback;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;

// Klasa definiuje okienko dialogowe w którym mo¿liwe jest wybranie okresu dat.
public class DatePeriodDialog extends MemDialogBase {
	// kontrolka z wybran¹ dat¹ pocz¹tkow¹
	private DatePicker startPicker = null;
	// kontrolka z wybran¹ dat¹ koñcow¹
	private DatePicker endPicker = null;

	private ResultCallback callback = null;

	private CalendarDate startDate = null;
	private CalendarDate endDate = null;

	// Ustawia pocz¹tkowy okres dat oraz obiekt <code>callback</code>, do którego zostanie przekazany
	// wybrany przez operatora pocz¹tek/koniec okresu czasu 
	public void setDateRange( CalendarDate begin, CalendarDate end, ResultCallback resultCallback ) {

		// Must be called before the dialog is created, because onCreateDialog reads startDate and
		// endDate without a null check.
		this.callback = resultCallback;
		this.startDate = begin;
		this.endDate = end;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState ) {
		Dialog result = super.onCreateDialog( savedInstanceState );
		this.startPicker = (DatePicker)contentView.findViewById(R.id.lt_dlg_dpp_dpStart);
		this.endPicker = (DatePicker)contentView.findViewById(R.id.lt_dlg_dpp_dpEnd);

		// CalendarDate months count from 1 and DatePicker months from 0, so March (3) is shown as
		// picker month 2.
		this.startPicker.updateDate( startDate.getYear(), startDate.getMonth() - 1, startDate.getDayOfMonth() );
		this.endPicker.updateDate( endDate.getYear(), endDate.getMonth() - 1, endDate.getDayOfMonth() );

		return result;
	}

	@Override
	protected int getLayoutId() {
		return R.attr.alt_dialog_mem_dateperiodpicker;
	}

	@Override
	protected String getTitle() {
		return getString( R.string.lt_dmdpp_dialogTitle );
	}

	@Override
	protected void onOk() {
		try {
			// Converts the picker's 0-based month back, e.g. picker month 11 becomes December
			// (12).
			CalendarDate start = DateUtils.ofDate(startPicker.getYear(), startPicker.getMonth() + 1, startPicker.getDayOfMonth());
			CalendarDate end = DateUtils.ofDate(endPicker.getYear(), endPicker.getMonth() + 1, endPicker.getDayOfMonth());
			// Only a start strictly after the end is rejected; equal dates give a one-day range.
			// On rejection the dialog stays open and the callback is not called.
			if (start.compareTo(end) > 0) {
				AppContext.getAlertService().showError( getActivity(), R.string.lt_dmpp_badDateCombination );
				return;
			}

			// The callback receives a two-element array with the start at index 0 and the end at
			// index 1. If a DateException is thrown above, nothing is called and the dialog stays
			// open.
			callback.onSuccess( new CalendarDate[] { start, end });
			dismiss();
		} catch ( DateException ex ) {
		}
	}

}
