/*
 * Stands in for the tree-list view library the product-group screen uses (a tree shown as an
 * indented list), which can't be had here. Only the members its callers use are declared.
 */
package tree;

import java.util.ArrayList;
import java.util.List;

/** The rows in memory; every node is shown (no collapsed branches). */
public class TreeManagerImpl<T> implements TreeManager<T> {
    private final List<TreeNodeInfo<T>> rows = new ArrayList<>();

    @Override
    public void clear() {
        rows.clear();
    }

    @Override
    public void add(T node, int level) {
        rows.add(new TreeNodeInfo<>(node, level));
    }

    @Override
    public List<TreeNodeInfo<T>> getVisibleNodes() {
        return rows;
    }
}
