/*
 * Working replacement for the tree-view-list library (pl.polidea.treeview), written from its
 * callers in this app (not the library's code): the tree state kept in memory. Nodes start
 * expanded.
 */
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private class Node {
        final int level;
        final List<T> children = new ArrayList<T>();
        boolean expanded = true;

        Node(int level) {
            this.level = level;
        }
    }

    private final Map<T, Node> mNodes = new HashMap<T, Node>();
    private final List<T> mTopNodes = new ArrayList<T>();
    /** Made again after any change. */
    private List<T> mVisible;

    @Override
    public void addNode(T parent, T id) {
        if (parent == null) {
            mTopNodes.add(id);
            mNodes.put(id, new Node(0));
        } else {
            Node parentNode = mNodes.get(parent);
            parentNode.children.add(id);
            mNodes.put(id, new Node(parentNode.level + 1));
        }
        mVisible = null;
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(T id) {
        Node node = mNodes.get(id);
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public void setExpanded(T id, boolean expanded) {
        mNodes.get(id).expanded = expanded;
        mVisible = null;
    }

    @Override
    public List<T> getVisibleList() {
        if (mVisible == null) {
            mVisible = new ArrayList<T>();
            addVisible(mTopNodes);
        }
        return mVisible;
    }

    private void addVisible(List<T> ids) {
        for (T id : ids) {
            mVisible.add(id);
            Node node = mNodes.get(id);
            if (node.expanded) {
                addVisible(node.children);
            }
        }
    }
}
