/*
 * Working replacement for the tree-view-list library (pl.polidea.treeview), written from its
 * callers in this app (not the library's code): a list adapter over a TreeStateManager's visible
 * nodes. Each row is the subclass's view, indented by level, after a +/- indicator that expands or
 * collapses a node with children.
 */
package pl.polidea.treeview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private final Activity mActivity;
    private final TreeStateManager<T> mManager;

    /** numberOfLevels is not needed here: rows are indented by their own level. */
    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> manager, int numberOfLevels) {
        mActivity = activity;
        mManager = manager;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public TreeStateManager<T> getManager() {
        return mManager;
    }

    /** Makes the view of a row for the node. */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /** Fills a row's view, made by getNewChildView for another node, for this node. */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /** Expands the node if collapsed, else collapses it. */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        T node = (T) id;
        mManager.setExpanded(node, !mManager.getNodeInfo(node).isExpanded());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mManager.getVisibleList().size();
    }

    @Override
    public T getItem(int position) {
        return mManager.getVisibleList().get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TreeNodeInfo<T> info = mManager.getNodeInfo(getItem(position));
        final LinearLayout row;
        TextView indicator;
        float density = mActivity.getResources().getDisplayMetrics().density;
        if (convertView == null) {
            row = new LinearLayout(mActivity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            indicator = new TextView(mActivity);
            indicator.setGravity(Gravity.CENTER);
            int size = (int) (40 * density);
            row.addView(indicator, new LinearLayout.LayoutParams(size, size));
            row.addView(getNewChildView(info), new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        } else {
            row = (LinearLayout) convertView;
            indicator = (TextView) row.getChildAt(0);
            updateView(row.getChildAt(1), info);
        }
        row.setPadding((int) (info.getLevel() * 16 * density), 0, 0, 0);
        indicator.setText(info.isWithChildren() ? (info.isExpanded() ? "\u2212" : "+") : "");
        indicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleItemClick(row, info.getId());
            }
        });
        // Only nodes with children take the click; elsewhere the row's own click applies.
        indicator.setClickable(info.isWithChildren());
        return row;
    }
}
