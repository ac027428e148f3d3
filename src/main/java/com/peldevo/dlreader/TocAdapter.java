/*
 * Binds table-of-contents nodes to rows inflated from tocitem, setting each row's title text and
 * the text size chosen by the activity. New rows are inflated and then filled by updateView, the
 * same method used for reused rows.
 */
package com.peldevo.dlreader;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.solretro.dlreader.R;

import com.peldevo.dlreader.jni.RMTocItem;

import pl.polidea.treeview.AbstractTreeViewAdapter;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;

public class TocAdapter<T> extends AbstractTreeViewAdapter<RMTocItem> {

    float fontSize;

    public TocAdapter(Activity activity, TreeStateManager<RMTocItem> treeStateManager, int numberOfLevels, float fontSizeVal) {
        super(activity, treeStateManager, numberOfLevels);
        fontSize = fontSizeVal;

    }

    @Override
    public View getNewChildView(TreeNodeInfo<RMTocItem> treeNodeInfo) {
        LinearLayout viewLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tocitem, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(View view, TreeNodeInfo<RMTocItem> treeNodeInfo) {
        LinearLayout viewLayout = (LinearLayout) view;
        TextView descriptionView = (TextView) viewLayout.findViewById(R.id.toc_item_title);
        descriptionView.setTextSize(fontSize);
        RMTocItem tocItem = treeNodeInfo.getId();
        if (RMTocItemThreadAdapter.getTitle(tocItem) != null) {
            descriptionView.setText(RMTocItemThreadAdapter.getTitle(tocItem));
        }
        else {
            // Clears the title on a reused row so a null title does not show the previous node's
            // text.
            descriptionView.setText("");
        }

        return viewLayout;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        RMTocItem tocItem = (RMTocItem) id;
        TreeNodeInfo<RMTocItem> nodeInfo = getManager().getNodeInfo(tocItem);
        // Only nodes with children are passed to the base handler, so taps on leaves stop here.
        if (nodeInfo.isWithChildren()) {
            super.handleItemClick(view, id);

        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids follow the row position, not the node shown in that row.
        return position;
    }

}
