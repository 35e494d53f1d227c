/*
 * Stands in for the tree-list view library the product-group screen uses (a tree shown as an
 * indented list), which can't be had here. Only the members its callers use are declared.
 */
package tree;

import java.util.List;

/** Holds the tree's rows in display order (depth-first, each child right after its parent). */
public interface TreeManager<T> {

    void clear();

    /** Appends a node at the given depth after the rows added so far. */
    void add(T node, int level);

    List<TreeNodeInfo<T>> getVisibleNodes();
}
