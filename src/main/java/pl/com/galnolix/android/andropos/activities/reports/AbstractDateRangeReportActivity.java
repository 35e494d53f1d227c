/*
 * Lets a report screen choose a date range and rebuild its report for it. The range is one of five
 * fixed choices (today, week, month, all, custom period), and a custom period comes from two date
 * fields. `onCreate` must run first: it binds the five range buttons and the two date fields, and
 * the other methods use them without null checks. A range button, or a confirmed date dialog, sets
 * `selectedPeriod`, activates the matching button and calls `refresh()`. `buildDateRange()` then
 * turns `selectedPeriod`, and for a custom period the field texts, into a `Period`. Subclasses
 * supply the layout and the filters, which an optional pair of checkboxes keeps non-empty.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.filter.Filter;
import app.util.ResourceProvider;
import app.util.ResultCallback;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import datetime.Period;
import datetime.Period.PeriodType;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

abstract class AbstractDateRangeReportActivity extends ActivityBase2 implements ResourceProvider {

    /**
     * Range choices handled by `buildDateRange()` and `updateButtonStates()`; `PERIOD` is the only
     * one that reads the two date text fields.
     */
    protected enum DatePeriod
    {
        TODAY,
        WEEK,
        MONTH,
        ALL,
        PERIOD
    }

    /**
     * Called by `MutualCheckBoxListener` after every checkbox change, with the filters returned by
     * `getSelectedFilters()`.
     */
    abstract protected void applyFilters(Filter... filter);

    /**
     * Must name a layout that contains the five `acty_rl_btnDate*` buttons and both
     * `acty_rl_etDate*` fields, because `onCreate` looks them up and later code uses them
     * unchecked.
     */
    abstract protected int getLayoutId();

    abstract protected Filter[] getSelectedFilters();

    /**
     * Runs the task on the UI thread and waits for its result, so report rows are read from the
     * cursor on the same thread that binds the list rows.
     */
    protected <T> T callOnUiThread(Callable<T> task) {
        // Wrapping the task in a `FutureTask` lets the calling thread block on `get()` until the
        // UI thread has run it. Called from the UI thread itself, `runOnUiThread` runs it at once,
        // so `get()` returns without waiting.
        FutureTask<T> future = new FutureTask<>(task);
        runOnUiThread(future);
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            // Both an interrupt and an exception thrown by the task come out unchecked, with the
            // original as the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Current range choice. `onCreate` resets it to `TODAY`, and only `onBtnDate` or a confirmed
     * date dialog change it.
     */
    protected DatePeriod selectedPeriod 							= DatePeriod.TODAY;

    /**
     * Both fields hold text in the app's `Date` display format, written by `onCreate` and the date
     * dialog and parsed back by `buildDateRange` and the picker listener.
     */
    private EditText       startDateField 						    = null;
    private EditText       endDateField   						    = null;

    private Button		   periodButton							    = null;
    private Button		   todayButton 							    = null;
    private Button		   weekButton 							    = null;
    private Button		   monthButton								= null;
    protected Button	   allButton							    = null;

    /**
     * CheckBoxy, z których co najmniej jeden jest zawsze zaznaczony.
     */
    protected CheckBox firstCheckBox = null;
    /**
     * Subclasses must assign both checkboxes before a `MutualCheckBoxListener` fires, since it
     * reads them without null checks.
     */
    protected CheckBox secondCheckBox = null;

    /**
     * Zwraca wybrany okres czasu.
     *
     * @return stworzony okres czasu
     */
    public Period buildDateRange() {
        switch (selectedPeriod) {
            case TODAY:
                return DateUtils.createPeriodOfType(PeriodType.TODAY);
            case WEEK:
                CalendarDate dnes = DateUtils.now();
                // Goes back `getDayOfWeek() - 1` days from today. For example, a day-of-week value
                // of 3 gives a period starting 2 days back, and a value of 1 gives just today.
                return DateUtils.createPeriod(dnes.getDayOfWeek() - 1, PeriodType.DAYS_BACK, dnes);
            case MONTH:
                try {
                    CalendarDate now = DateUtils.now();
                    // Day 1 of the current month and year; a zero-offset `START_DAY` period then
                    // starts there.
                    CalendarDate ma1 = DateUtils.ofDate(now.getYear(), now.getMonth(), 1);
                    return DateUtils.createPeriod(0, PeriodType.START_DAY, ma1);
                } catch (DateException e) {
                    e.printStackTrace();
                    // If the month start cannot be built, the report falls back to today instead
                    // of failing.
                    return DateUtils.createPeriodOfType(PeriodType.TODAY);
                }
            case ALL:
                return DateUtils.createPeriodOfType(PeriodType.ALL);
            case PERIOD:
                try {
                    // Both dates are parsed with the same display format they were written in. If
                    // either text does not parse, the whole range falls back to today.
                    CalendarDate startDate = DateUtils.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date), this.startDateField.getText().toString());
                    CalendarDate endDate = DateUtils.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date), this.endDateField.getText().toString());
                    return DateUtils.createPeriodWithEnd(0, PeriodType.BEGIN_AND_END, startDate, endDate);
                } catch (DateException e) {
                    e.printStackTrace();
                    return DateUtils.createPeriodOfType(PeriodType.TODAY);
                }
            default:
                // Reached only for a value outside the five listed ones.
                return DateUtils.createPeriodOfType(PeriodType.ALL);
        }
    }

    protected void updateButtonStates(DatePeriod period)
    {
        // Clearing all five first leaves only one button activated after the switch.
        periodButton.setActivated(false);
        todayButton.setActivated(false);
        weekButton.setActivated(false);
        monthButton.setActivated(false);
        allButton.setActivated(false);

        Button dateButton;
        switch(period)
        {
            case TODAY:
                dateButton = todayButton;
                break;
            case WEEK:
                dateButton = weekButton;
                break;
            case MONTH:
                dateButton = monthButton;
                break;
            case ALL:
                dateButton = allButton;
                break;
            case PERIOD:
                dateButton = periodButton;
                break;
            default:
                // For an unexpected value every button stays deactivated.
                return;
        }
        dateButton.setActivated(true);
    }

    /**
     * Do ustawienia czasu sprzedaży
     */
    public void onBtnDate(View view) {
        DatePeriod p;

        // Unknown view ids fall through into the `ALL` case, so any other button wired to this
        // handler selects the whole range.
        switch (view.getId()) {
            case R.id.acty_rl_btnDateDay:
                p = DatePeriod.TODAY;
                break;
            case R.id.acty_rl_btnDateWeek:
                p = DatePeriod.WEEK;
                break;
            case R.id.acty_rl_btnDateMonth:
                p = DatePeriod.MONTH;
                break;
            case R.id.acty_rl_btnDatePeriod:
                p = DatePeriod.PERIOD;
                break;
            default:
            case R.id.acty_rl_btnDateAll:
                p = DatePeriod.ALL;
                break;
        }

        selectedPeriod = p;
        updateButtonStates(selectedPeriod);
        // Order matters: the period is stored and the buttons updated before `refresh()`, which
        // presumably reads the new range.
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        // Each new activity starts on `TODAY`, whatever the field initializer held.
        selectedPeriod = DatePeriod.TODAY;

        // Pobranie obiektów wizualnych.
        periodButton = (Button) findViewById(R.id.acty_rl_btnDatePeriod);
        todayButton = (Button) findViewById(R.id.acty_rl_btnDateDay);
        weekButton = (Button) findViewById(R.id.acty_rl_btnDateWeek);
        monthButton = (Button) findViewById(R.id.acty_rl_btnDateMonth);
        allButton = (Button) findViewById(R.id.acty_rl_btnDateAll);

        CalendarDate dateStart;
        CalendarDate dateEnd = DateUtils.now();
        dateStart = DateUtils.now();
        // The custom range is prefilled as the last seven days inclusive. For example, with today
        // as the 10th, the start field gets the 4th and the end field the 10th.
        dateStart.subtractDays(6);

        startDateField = (EditText) findViewById(R.id.acty_rl_etDateStart);
        endDateField = (EditText) findViewById(R.id.acty_rl_etDateEnd);
        /*
            Obiekt który posłuży do wyświetlenia dialogu do wybory okresu czasu.
         */
        DatePickerClickListener listener = new DatePickerClickListener();

        startDateField.setText(dateStart.format2(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
        startDateField.setOnClickListener(listener);
        endDateField.setText(dateEnd.format2(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
        endDateField.setOnClickListener(listener);

        // Marks the `TODAY` button as active to match the initial period.
        updateButtonStates(selectedPeriod);
    }

    /**
     * Listener pary checkboxów, który nie pozwala odznaczyć obu naraz.
     * Gdy po zmianie oba checkboxy są odznaczone, zaznaczany jest ten,
     * który nie został kliknięty.
     */
    protected class MutualCheckBoxListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Both states are read after the change, so the click that caused it is already
            // included.
            boolean firstIsChecked  = firstCheckBox.isChecked();
            boolean secondIsChecked = secondCheckBox.isChecked();

            // Only when the change would leave both unchecked is the other box checked again. For
            // example, unchecking the first while the second is off re-checks the second.
            if(!firstIsChecked && !secondIsChecked) {

                if(compoundButton == firstCheckBox) {
                    //Zapobieganie pętli listenerów przy ustwianiu nowego stanu
                    secondCheckBox.setOnCheckedChangeListener(null);
                    //Ustawienie faktycznej zawsze prawidłowej wartości
                    secondCheckBox.setChecked(true);
                    //Przywrócenie listenera
                    secondCheckBox.setOnCheckedChangeListener(this);
                }
                if(compoundButton == secondCheckBox) {
                    //Zapobieganie pętli listenerów przy ustwianiu nowego stanu
                    firstCheckBox.setOnCheckedChangeListener(null);
                    //Ustawienie faktycznej zawsze prawidłowej wartości
                    firstCheckBox.setChecked(true);
                    //Przywrócenie listenera
                    firstCheckBox.setOnCheckedChangeListener(this);
                }
            }

            // Runs on every change, including the one corrected above, so the applied filters
            // always match at least one checked box.
            applyFilters(getSelectedFilters());
        }
    }

    /**
     * Opens a `DatePeriodDialog` seeded with the current field dates. A confirmed pick writes both
     * dates back and switches the report to the custom period.
     */
    private class DatePickerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            CalendarDate dateStart;
            CalendarDate dateEnd;
            try {
                // Unparseable text in either field seeds that side of the dialog with today,
                // independently of the other.
                dateStart = DateUtils.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date), startDateField.getText().toString());
            } catch (DateException e) {
                dateStart = DateUtils.now();
            }
            try {
                dateEnd = DateUtils.parse(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date), endDateField.getText().toString());
            } catch (DateException e) {
                dateEnd = DateUtils.now();
            }
            ResultCallback listener = new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    // The dialog result is expected to be a two-element `CalendarDate` array:
                    // start at index 0 and end at index 1.
                    CalendarDate[] dates = (CalendarDate[]) result;
                    CalendarDate first = dates[0];
                    CalendarDate last = dates[1];
                    startDateField.setText(first.format2(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
                    endDateField.setText(last.format2(TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
                    // Choosing dates in the dialog switches to `PERIOD` even if another range was
                    // active, then reloads the report.
                    selectedPeriod = DatePeriod.PERIOD;
                    updateButtonStates(selectedPeriod);
                    refresh();
                }

                @Override
                public void onFailure(Object reason) {

                }
            };

            DatePeriodDialog dlg = new DatePeriodDialog();
            dlg.setDateRange(dateStart, dateEnd, listener);
            dlg.show(getSupportFragmentManager(), "");
        }
    }
}
