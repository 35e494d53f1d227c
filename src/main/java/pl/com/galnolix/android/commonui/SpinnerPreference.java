/*
 * Abstract preference that shows its own spinner layout and, while it is being constructed, reads
 * its entries and entryValues string arrays from XML attributes; its default value is read as a
 * string.
 */
package pl.com.galnolix.android.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;

import pl.com.galnolix.android.andropos.R;

public abstract class SpinnerPreference extends Preference {

    //entries to display
    protected String[] entries = new String[0];
    //values corresponding to entries values
    protected String[] entryValues = new String[0];

    // currently selected entry index
    private int selectedIndex = 0;

    public SpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_spinner);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpinnerPreference);
        int entriesId = typedArray.getResourceId(R.styleable.SpinnerPreference_entries, 0);
        // getResourceId returns the fallback 0 when the attribute is absent, which leaves the
        // empty default in place.
        if (entriesId != 0) {
            entries = context.getResources().getStringArray(entriesId);
        }
        int entryValuesId = typedArray.getResourceId(R.styleable.SpinnerPreference_entryValues, 0);
        if (entryValuesId != 0) {
            entryValues = context.getResources().getStringArray(entryValuesId);
        }
        // Recycle only after both resource ids have been read, because the TypedArray must not be
        // used afterwards.
        typedArray.recycle();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }
}
