// Stand-in for the ExpandableLayout library (net.cachapa.expandablelayout), which the registry
// does not serve: a layout that shows or hides its content when toggled; it starts collapsed.
// Only the members the app calls (the layout inflater's constructor, toggle) are here.
package net.cachapa.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpandableLayout extends FrameLayout {
    private boolean expanded = false;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /** Expands a collapsed layout, collapses an expanded one. */
    public void toggle() {
        expanded = !expanded;
        setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
