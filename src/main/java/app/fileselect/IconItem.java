/*
 * Holds one row for IconItemAdapter: text as a string resource id or a literal, an icon as a
 * drawable resource id or a Drawable, an optional tag and an icon-visibility flag.
 */
package app.fileselect;

import android.graphics.drawable.Drawable;

/**
 * Pozycja z obrazkiem i tekstem
 */
public class IconItem {

    /**
     * Zero means no resource; each constructor sets the form it does not use to 0, null or an
     * empty string.
     */
    final int iconResId;
    final int textResId;
    final String text;
    final Drawable icon;
    final Object tag;
    boolean visible = true;

    public IconItem(int iconResId, int textResId) {
        this.iconResId = iconResId;
        this.icon = null;
        this.textResId = textResId;
        this.text = "";
        this.tag = null;
    }

    public IconItem(int iconResId, String text) {
        this.iconResId = iconResId;
        this.icon = null;
        this.textResId = 0;
        this.text = text;
        this.tag = null;
    }

    public IconItem(int iconResId, String text, Object tag) {
        this.iconResId = iconResId;
        this.icon = null;
        this.textResId = 0;
        this.text = text;
        this.tag = tag;
    }

    public IconItem(Drawable drawable, String text) {
        this.iconResId = 0;
        this.icon = drawable;
        this.textResId = 0;
        this.text = text;
        tag = null;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Returns this so the call chains onto construction.
     */
    public IconItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

}
