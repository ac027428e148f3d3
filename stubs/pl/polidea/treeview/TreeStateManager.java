/*
 * Working replacement for the tree-view-list library (pl.polidea.treeview), written from its
 * callers in this app (not the library's code): a tree of nodes of type T and which of them show.
 */
package pl.polidea.treeview;

import java.util.List;

public interface TreeStateManager<T> {

    /** Adds id as the last child of parent, or as the last top node if parent is null. */
    void addNode(T parent, T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /** Shows or hides the node's children. */
    void setExpanded(T id, boolean expanded);

    /** The nodes that show, in tree order: top nodes, and the children of expanded ones. */
    List<T> getVisibleList();
}
