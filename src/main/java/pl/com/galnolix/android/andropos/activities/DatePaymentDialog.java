package pl.com.galnolix.android.andropos.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Picks the payment date of a transfer (the payment dialog and the sale screen's payment key):
 * today's date is offered, earlier dates than the given minimum cannot be chosen.
 */
public class DatePaymentDialog extends DialogFragment {

    private final String title;
    private final DatePickerDialog.OnDateSetListener listener;
    private final long minDate;

    public DatePaymentDialog() {
        this(null, null, 0);
    }

    public DatePaymentDialog(String title, DatePickerDialog.OnDateSetListener listener) {
        this(title, listener, 0);
    }

    /**
     * @param minDate earliest date that can be picked, in milliseconds; 0 for none
     */
    public DatePaymentDialog(String title, DatePickerDialog.OnDateSetListener listener, long minDate) {
        this.title = title;
        this.listener = listener;
        this.minDate = minDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), listener,
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        if (minDate > 0) {
            dialog.getDatePicker().setMinDate(minDate);
        }
        return dialog;
    }
}
