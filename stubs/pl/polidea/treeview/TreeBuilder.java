/*
 * Working replacement for the tree-view-list library (pl.polidea.treeview), written from its
 * callers in this app (not the library's code): fills a TreeStateManager from nodes given in tree
 * order with their levels.
 */
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

public class TreeBuilder<T> {

    private final TreeStateManager<T> mManager;
    /** The last node added at each level up to the last node's level. */
    private final List<T> mLastAtLevel = new ArrayList<T>();
    private int mNumberOfLevels;

    public TreeBuilder(TreeStateManager<T> manager) {
        mManager = manager;
    }

    /**
     * Adds id after the nodes added so far: at level 0 as a top node, else as a child of the
     * last node added at level - 1.
     */
    public void sequentiallyAddNextNode(T id, int level) {
        mManager.addNode(level == 0 ? null : mLastAtLevel.get(level - 1), id);
        mLastAtLevel.subList(level, mLastAtLevel.size()).clear();
        mLastAtLevel.add(id);
        mNumberOfLevels = Math.max(mNumberOfLevels, level + 1);
    }

    public TreeStateManager<T> getManager() {
        return mManager;
    }

    /** The deepest level added plus one; 0 for an empty tree. */
    public int getNumberOfLevels() {
        return mNumberOfLevels;
    }
}
