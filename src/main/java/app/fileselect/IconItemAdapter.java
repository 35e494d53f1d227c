/*
 * Binds IconItem rows into a caller-chosen row layout that must hold row_dialogsel_tvText and
 * row_dialogsel_img.
 */
package app.fileselect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import pl.com.galnolix.android.andropos.R;

public class IconItemAdapter extends ArrayAdapter<IconItem> {

    private final Context context;
    private final int layoutResId;

    /**
     * textViewResourceId is inflated as the whole row layout in getView.
     */
    public IconItemAdapter(Context context, int textViewResourceId, IconItem... iconItems) {
        super(context, textViewResourceId);
        this.context = context;
        this.layoutResId = textViewResourceId;

        // With no items, one row shows the unexpected-error string and sets no icon, so the list
        // is never empty.
        if (iconItems.length == 0) {
            add(new IconItem(0, R.string.app_err_UnexpectedError));
        } else {
            addAll(iconItems);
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

        TextView textTV = (TextView) convertView.findViewById(R.id.row_dialogsel_tvText);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.row_dialogsel_img);

        IconItem iconItem = getItem(position);
        // A nonzero text resource id wins over the literal text.
        if (iconItem.textResId != 0) {
            textTV.setText(iconItem.textResId);
        } else {
            textTV.setText(iconItem.text);
        }

        // A Drawable wins over a resource id; with neither, the image view is not touched.
        Drawable icon = iconItem.icon;
        if (icon != null) {
            imageView.setImageDrawable(icon);
        } else if (iconItem.iconResId != 0) {
            imageView.setImageResource(iconItem.iconResId);
        }

        // The flag hides only the icon, and it is applied on every bind so recycled rows follow
        // their own item.
        imageView.setVisibility(iconItem.visible ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
