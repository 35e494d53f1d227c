/*
 * Stands in for the swipe-layout library (com.daimajia.swipe), which is not served here: the row
 * container whose hidden buttons (remove) a swipe reveals in the gastro set editor. Only the
 * members the editor calls are declared; the stand-in shows its children as a plain FrameLayout.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    /** How the bottom view appears while the top view is swiped away. */
    public enum ShowMode {
        LayDown, PullOut
    }

    private ShowMode showMode = ShowMode.PullOut;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowMode(ShowMode mode) {
        this.showMode = mode;
    }
}
