package app.buttons;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AndroidUtils;
import pl.com.galnolix.android.andropos.R;

/**
 * The list of actions a sale key can be given (long press on a key): one row per button the
 * registry offers on this device, with its icon and description; each row carries its ButtonSpec
 * in the TAG_BTNDEF tag for the selection listener.
 */
public class ButtonsSource extends ArrayAdapter<ButtonSpec> {

    private final Activity activity;
    private final int rowLayout;

    public ButtonsSource(Activity activity) {
        super(activity, 0);
        this.activity = activity;
        this.rowLayout = AndroidUtils.resolveThemeAttr(activity.getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
        for (ButtonSpec spec : ButtonRegistry.getInstance().getButtonList()) {
            if (spec.isEnabled()) {
                add(spec);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(rowLayout, parent, false);
        }
        ButtonSpec spec = getItem(position);
        ((TextView) convertView.findViewById(R.id.row_dialogsel_tvText)).setText(spec.getCaption());
        TypedValue icon = new TypedValue();
        activity.getTheme().resolveAttribute(spec.getIconAttr(), icon, true);
        ((ImageView) convertView.findViewById(R.id.row_dialogsel_img)).setImageResource(icon.resourceId);
        convertView.setTag(R.id.TAG_BTNDEF, spec);
        return convertView;
    }
}
