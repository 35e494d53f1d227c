/*
 * EditText that applies the CustomFont typeface from XML and keeps its own list of the text
 * watchers added to it, so clearTextWatchers can detach them all at once. addTextChangedListener
 * and removeTextChangedListener update that list and also forward to the base class. The list is
 * created lazily and reset to null when cleared.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import pl.com.galnolix.android.andropos.R;

import java.util.ArrayList;

public class CustomEditText extends EditText {

    /**
     * Null until the first watcher is added; a watcher added twice appears twice.
     */
    private ArrayList<TextWatcher> watchers = null;
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        final String customFont = t.getString(R.styleable.CustomFont_font);
        applyFont(context, customFont);
        t.recycle();
    }

    public void clearTextWatchers(){
        if(watchers != null) {
            for(TextWatcher w : watchers) {
                // Calls the base method directly instead of the override, so the list being
                // iterated is not changed during the loop.
                super.removeTextChangedListener(w);
            }
            watchers.clear();
            // The next add creates a new list.
            watchers = null;
        }
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher){
        if(watchers == null){
            watchers = new ArrayList<>();
        }
        watchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    /**
     * Returns false and keeps the current typeface when FontCache cannot load the asset.
     */
    public boolean applyFont(Context context, final String customFont) {
        Typeface typeface = FontCache.getTypeface(context, customFont);
        if (typeface != null) {
            setTypeface(typeface);
            return true;
        }
        return false;
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher){
        if(watchers != null){
            // Removes only the first matching entry, matching one add of a duplicate watcher.
            int index = watchers.indexOf(watcher);
            if(index >= 0){
                watchers.remove(index);
            }
        }
        // Always forwarded, even for a watcher that is not tracked here.
        super.removeTextChangedListener(watcher);
    }
}
