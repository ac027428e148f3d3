/*
 * Working replacement for the tree-view-list library (pl.polidea.treeview), written from its
 * callers in this app (not the library's code): the list that shows a tree through an
 * AbstractTreeViewAdapter.
 */
package pl.polidea.treeview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The library's TreeViewList reads indicator drawables and indent width from its XML attributes,
 * while this stub hands attrs to ListView alone.
 */
public class TreeViewList extends ListView {

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
