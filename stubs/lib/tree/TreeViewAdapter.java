/*
 * Stands in for the tree-list view library the product-group screen uses (a tree shown as an
 * indented list), which can't be had here. Only the members its callers use are declared.
 */
package tree;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over a TreeManager's rows: the subclass builds (createView) and fills (bindView) a
 * row's view; the adapter indents it by its depth.
 */
public abstract class TreeViewAdapter<T> extends BaseAdapter {
    private final Activity activity;
    private final TreeManager<T> manager;
    private int maxLevel;

    public TreeViewAdapter(Activity activity, TreeManager<T> manager, int numberOfLevels, boolean collapsible) {
        this.activity = activity;
        this.manager = manager;
        this.maxLevel = numberOfLevels;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The deepest level shown; deeper rows are indented as this level. */
    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    @Override
    public int getCount() {
        return manager.getVisibleNodes().size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    /** The node shown at the position. */
    public T getTreeId(int position) {
        return manager.getVisibleNodes().get(position).getNode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TreeNodeInfo<T> info = manager.getVisibleNodes().get(position);
        View view = createView(info);
        int indent = (int) (24 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(Math.min(info.getLevel(), Math.max(maxLevel - 1, 0)) * indent,
                view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    public abstract View createView(TreeNodeInfo<T> nodeInfo);

    public abstract View bindView(View view, TreeNodeInfo<T> nodeInfo);
}
