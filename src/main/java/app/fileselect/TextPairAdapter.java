/*
 * Binds TextItem rows into a caller-chosen layout that must hold row_dialogsel_tvText1 and
 * row_dialogsel_tvText2.
 */
package app.fileselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;

public class TextPairAdapter extends ArrayAdapter<TextItem> {

    private final Context context;
    private final int layoutResId;

    /**
     * textViewResourceId serves as the whole row layout inflated in getView.
     */
    public TextPairAdapter(Context context, int textViewResourceId, TextItem... items) {
        super(context, textViewResourceId);
        this.context = context;
        this.layoutResId = textViewResourceId;

        // With no items, one row shows the unexpected-error string; its text2Res of 0 falls back
        // to the empty literal, so the second line is blank.
        if (items.length == 0) {
            add(new TextItem(R.string.app_err_UnexpectedError, 0));
        } else {
            addAll(items);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater
                    = (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, parent, false);
        }

        TextView text1TV = (TextView) convertView.findViewById(R.id.row_dialogsel_tvText1);
        TextView text2TV = (TextView) convertView.findViewById(R.id.row_dialogsel_tvText2);

        TextItem item = getItem(position);
        // Both lines are set on every bind, so a recycled row keeps nothing from its earlier item.
        if (item.text1Res != 0) {
            text1TV.setText(item.text1Res);
        } else {
            text1TV.setText(item.text1);
        }

        if (item.text2Res != 0) {
            text2TV.setText(item.text2Res);
        } else {
            text2TV.setText(item.text2);
        }
        return convertView;
    }
}
