/*
 * SwitchPreference that resets its switch each time it is bound. onBindView clears any
 * checked-change listener left on the reused view, lets the base class bind, sets the switch from
 * the stored boolean (false when nothing is stored), and applies the last change listener again.
 * The setter override remembers each listener passed to it so binding can reapply it; until one is
 * set, the default listener accepts every new value.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

public class CustomSwitchPreference extends SwitchPreference {

    public CustomSwitchPreference(Context context) {
        super(context, null);
    }
    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Default listener that allows every change; it is replaced by whatever
     * setOnPreferenceChangeListener last received.
     */
    private OnPreferenceChangeListener changeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return true;
        }
    };
    /**
     * Removes the checked-change listener from the first Switch found in the view tree.
     */
    private void clearSwitchListeners(ViewGroup view) {
        if (view == null) return;
        int children = view.getChildCount();
        for (int i = 0; i < children; i++) {
            View child = view.getChildAt(i);

            // break stops only the scan of the current group; a Switch found inside a nested group
            // does not stop the scan of its parent.
            if (child instanceof Switch) {
                ((Switch) child).setOnCheckedChangeListener(null);
                break;
            } else if (child instanceof ViewGroup) {
                clearSwitchListeners((ViewGroup) child);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        // Clearing runs before the base bind, so a listener from an earlier use of this view does
        // not react when the checked state is set during binding.
        clearSwitchListeners((ViewGroup) view);
        super.onBindView(view);
        Switch mSwitch = (Switch) view.findViewById(android.R.id.switch_widget);
        // Reads the stored value and uses false when none is stored.
        mSwitch.setChecked(getPersistedBoolean(false));
        // Goes through the override below, so the listener is both registered and stored again.
        setOnPreferenceChangeListener(changeListener);
    }

    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
        super.setOnPreferenceChangeListener(onPreferenceChangeListener);
        this.changeListener = onPreferenceChangeListener;
    }
}
