/*
 * Stands in for the tree-list view library the product-group screen uses (a tree shown as an
 * indented list), which can't be had here. Only the members its callers use are declared.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list view that shows a tree adapter's rows (a plain ListView; the adapter indents). */
public class TreeViewList extends ListView {

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
