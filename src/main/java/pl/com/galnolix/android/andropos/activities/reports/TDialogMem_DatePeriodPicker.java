/*
 * Shows two date pickers for choosing a start and end date, and reports them as a pair. The caller
 * first supplies the initial dates and a callback through setDatePeriod. Dialog creation then
 * loads those dates into the pickers. On confirmation, applyWindowFlags validates the range and
 * either warns the user or delivers the dates and closes.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.application.AppServices;
import app.util.ResultCallback;
import pl.com.galnolix.common.date.DateCalculator;
import pl.com.galnolix.common.date.DateCalculatorFactory;
import pl.com.galnolix.common.date.InvalidDateException;

public class TDialogMem_DatePeriodPicker extends TDialogMem_Base {

    private ResultCallback periodListener = null;

    // VIEW
    private DatePicker startPicker = null;
    private DatePicker endPicker = null;

    private DateCalculator startDate = null;
    private DateCalculator endDate = null;

    /////////////////////////////////////////////////////////////////////////////
    /// overwriting virtual functions from base class
    @Override
    public Dialog a(Bundle savedInstanceState) {
        // The base call runs first because the picker lookups below read contentView.
        Dialog result = super.a(savedInstanceState);

        startPicker = (DatePicker)  contentView.findViewById(R.id.lt_dlg_dpp_dpStart);
        endPicker = (DatePicker)  contentView.findViewById(R.id.lt_dlg_dpp_dpEnd);

        // DatePicker months are 0-based while DateCalculator months are 1-based. For example,
        // March is 3 here and 2 in the picker. startDate and endDate must already be set, so
        // setDatePeriod has to be called before the dialog is created.
        startPicker.updateDate(startDate.getYear(), startDate.getMonth() - 1, startDate.getDay());
        endPicker.updateDate(endDate.getYear(),endDate.getMonth() - 1, endDate.getDay());

        return result;
    }

    /**
     * Only stores the values; the pickers read them later, when the dialog is created.
     */
    public void setDatePeriod(DateCalculator start, DateCalculator end, ResultCallback callback){

        periodListener = callback;
        startDate = start;
        endDate = end;
    }


    @Override
    protected int isPaymentTerminal(){

        return R.attr.alt_dialog_mem_dateperiodpicker;
    }

    @Override
    protected String registerKeyboardListener(){

        return getString(R.string.lt_dmdpp_dialogTitle);
    }

    @Override
    protected void applyWindowFlags(){

        try{

            // The +1 converts the picker's 0-based month back into DateCalculator's 1-based month.
            DateCalculator start = DateCalculatorFactory.create(startPicker.getYear(), startPicker.getMonth() + 1, startPicker.getDayOfMonth());
            DateCalculator end = DateCalculatorFactory.create(endPicker.getYear(), endPicker.getMonth() + 1, endPicker.getDayOfMonth());

            // Equal dates are accepted; only a start after the end shows a warning, and the dialog
            // stays open for correction.
            if(start.compareTo(end) > 0)
                AppServices.getDialogs().showWarning(getActivity(), R.string.lt_dmpp_badDateCombination);
            else{
                // The callback receives an array in the order start, end.
                periodListener.onResult(new DateCalculator[]{start, end});
                dismiss();
            }
        }
        catch(InvalidDateException ex){}

    }
}
