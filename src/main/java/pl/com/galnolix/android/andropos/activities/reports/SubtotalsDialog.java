/*
 * Builds its view in code when the dialog is created: a vertical table of one row per entry,
 * inside a scroll view so long lists fit. Entries keep their order. Each one sets its own width
 * split, colour and style.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.receipt3.ParamEntry;

/**
 * Read-only table of subtotals (a report's summary, the fiscal module info): one row per
 * ParamEntry, label and value side by side; with one column the value goes under its label.
 */
public class SubtotalsDialog extends DialogFragment {

    private final List<ParamEntry> entries;
    private final String title;
    private final int columns;

    public SubtotalsDialog(List<ParamEntry> entries, String title) {
        // The two-column layout is the default.
        this(entries, title, 2);
    }

    public SubtotalsDialog(List<ParamEntry> entries, String title, int columns) {
        // A null list becomes empty, so the dialog shows no rows instead of failing.
        this.entries = entries == null ? new ArrayList<ParamEntry>() : entries;
        this.title = title;
        this.columns = columns;
    }

    public List<ParamEntry> getEntries() {
        // Returns the list itself, so changes made by a caller show the next time the dialog is
        // created.
        return entries;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout table = new LinearLayout(getActivity());
        table.setOrientation(LinearLayout.VERTICAL);
        // 8 dp in pixels; at density 2 this is 16 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        table.setPadding(pad, pad, pad, pad);
        for (ParamEntry e : entries) {
            LinearLayout row = new LinearLayout(getActivity());
            // Any column count above one gives the same side-by-side row; only one column stacks
            // the value under the label.
            row.setOrientation(columns > 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            // Clamped so the weights stay within 0..100. Example: 60 gives the label 60 and the
            // value 40 of the row's width; 150 becomes 100.
            int labelPercent = Math.max(0, Math.min(100, e.getLabelPercent()));
            row.addView(cell(e, e.getLabel()), columns > 1
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, labelPercent)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // At 100 the label takes the whole row and no value cell is added.
            if (labelPercent < 100) {
                TextView value = cell(e, e.getValue());
                value.setGravity(android.view.Gravity.END);
                row.addView(value, columns > 1
                        ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 100 - labelPercent)
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            table.addView(row);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(table);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private TextView cell(ParamEntry e, String text) {
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        // -1 keeps the default text colour.
        if (e.getColor() != -1) tv.setTextColor(e.getColor());
        // Style 1 is bold; every other style keeps the normal face.
        if (e.getStyle() == 1) tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }
}
