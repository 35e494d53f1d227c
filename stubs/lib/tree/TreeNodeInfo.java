/*
 * Stands in for the tree-list view library the product-group screen uses (a tree shown as an
 * indented list), which can't be had here. Only the members its callers use are declared.
 */
package tree;

/** One visible row of the tree: the node and its depth (0 = top level). */
public class TreeNodeInfo<T> {
    private final T node;
    private final int level;

    public TreeNodeInfo(T node, int level) {
        this.node = node;
        this.level = level;
    }

    public T getNode() {
        return node;
    }

    public int getLevel() {
        return level;
    }
}
