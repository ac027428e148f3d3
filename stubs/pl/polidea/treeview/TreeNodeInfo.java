/*
 * Working replacement for the tree-view-list library (pl.polidea.treeview), written from its
 * callers in this app (not the library's code): what a row needs to know of one node.
 */
package pl.polidea.treeview;

public class TreeNodeInfo<T> {

    private final T mId;
    private final int mLevel;
    private final boolean mWithChildren;
    private final boolean mExpanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
        mId = id;
        mLevel = level;
        mWithChildren = withChildren;
        mExpanded = expanded;
    }

    public T getId() {
        return mId;
    }

    /** 0 for a top node. */
    public int getLevel() {
        return mLevel;
    }

    public boolean isWithChildren() {
        return mWithChildren;
    }

    /** Whether the node's children show. */
    public boolean isExpanded() {
        return mExpanded;
    }
}
