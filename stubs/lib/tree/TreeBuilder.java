/*
 * Stands in for the tree-list view library the product-group screen uses (a tree shown as an
 * indented list), which can't be had here. Only the members its callers use are declared.
 */
package tree;

/** Fills a TreeManager; the caller adds the nodes depth-first with their depth. */
public class TreeBuilder<T> {
    private final TreeManager<T> manager;

    public TreeBuilder(TreeManager<T> manager) {
        this.manager = manager;
    }

    public void addNode(T node, int level) {
        manager.add(node, level);
    }
}
