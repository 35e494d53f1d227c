/*
 * CheckBox that, when built from XML, reads the CustomFont font attribute and applies that
 * typeface through FontCache. applyFont can also be called later with an asset name; it returns
 * false and leaves the current typeface when no font could be loaded.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import pl.com.galnolix.android.andropos.R;

public class CustomCheckbox extends CheckBox {

    public CustomCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // The attribute array is released by recycle once the font name has been read.
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        final String customFont = t.getString(R.styleable.CustomFont_font);
        applyFont(context, customFont);
        t.recycle();
    }

    public boolean applyFont(Context context, final String customFont) {
        Typeface typeface = FontCache.getTypeface(context, customFont);
        if (typeface != null) {
            setTypeface(typeface);
            return true;
        }
        return false;
    }
}
