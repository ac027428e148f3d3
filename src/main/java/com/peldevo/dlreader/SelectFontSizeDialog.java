/*
 * Shows a horizontal, scrollable row of " Aa " labels, one for each entry of the text_sizes string
 * array. Each label is drawn at its entry's size and tagged with its array index. onAttach keeps
 * the host activity as both the Context and the listener, and onCreateView, which runs after it,
 * builds the row, marks the saved choice white and the others grey. Tapping a label recolours the
 * row the same way and passes its index to the listener, since the dialog does not store the
 * choice itself. After the first layout the row scrolls so the saved choice is visible.
 */
package com.peldevo.dlreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.solretro.dlreader.R;

import java.util.ArrayList;

public class SelectFontSizeDialog extends DialogFragment {

    /**
     * Holds the host activity, cast to the listener in onAttach; every tap reports its index
     * through it.
     */
    private OnSelectFontSizeListener mCallback;
    private LinearLayout fontButtons;
    private HorizontalScrollView buttonScroller;
    public static final String FONT_BUTTON_LABEL_TEXT = " Aa ";
    public static final int FONT_BUTTON_DEFAULT_COLOR = Color.GRAY;
    public static final int FONT_BUTTON_SELECTED_COLOR = Color.WHITE;
    /**
     * setMinWidth and setMinHeight take pixels, so labels at small text sizes still get a tap area
     * at least this large.
     */
    public static final int FONT_BUTTON_MIN_WIDTH = 63;
    public static final int FONT_BUTTON_MIN_HEIGHT = 63;
    private Context context;

    // Container Activity must implement this interface
    public interface OnSelectFontSizeListener {
        public void onFontSizeSelected(int index);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Used for building the TextViews and reading preferences in onCreateView, which the
        // fragment lifecycle calls after onAttach.
        context = activity;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnSelectFontSizeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSelectFontSizeListener");
        }
    }

    /**
     * Greys every child, and callers then whiten one, so exactly one label shows as selected.
     */
    private void resetFontButtons() {

        int numberOfButtons = fontButtons.getChildCount();

        for (int i = 0; i < numberOfButtons; ++i) {
            TextView tv = (TextView) fontButtons.getChildAt(i);
            tv.setTextColor(FONT_BUTTON_DEFAULT_COLOR);
        }

    }

    private void setFontButton(int index) {
        TextView tv = (TextView) fontButtons.getChildAt(index);
        tv.setTextColor(FONT_BUTTON_SELECTED_COLOR);
    }

    /**
     * Parses each entry as a double, and an entry that is not a number makes Double.parseDouble
     * throw NumberFormatException, stopping view creation.
     */
    private ArrayList<Double> parseFontSizeArray() {

        String[] sizeList = getResources().getStringArray(R.array.text_sizes);
        ArrayList<Double> sizes = new ArrayList<Double>();

        for (String size : sizeList) {
            sizes.add(Double.parseDouble(size));
        }

        return sizes;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_selectfontsize, container, false);

        fontButtons = (LinearLayout) view.findViewById(R.id.font_size_linear_layout);
        buttonScroller = (HorizontalScrollView) view.findViewById(R.id.font_button_scroll_view);

        // Counts up with the loop, so each label's tag equals its position both in the array and
        // in fontButtons.
        int fontSizeIndex = 0;
        // One params object is shared by all labels: the width wraps the label and the height
        // fills the row.
        LinearLayout.LayoutParams fontButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        for (double size : this.parseFontSizeArray()) {

            TextView tv = new TextView(context);
            tv.setText(FONT_BUTTON_LABEL_TEXT, TextView.BufferType.SPANNABLE);
            tv.setGravity(Gravity.BOTTOM);

            // setTextSize with only a float uses scaled-pixel units, so an entry of 18 gives 18sp
            // text.
            tv.setTextSize((float) size);
            tv.setMinWidth(FONT_BUTTON_MIN_WIDTH);
            tv.setMinHeight(FONT_BUTTON_MIN_HEIGHT);
            // Stored as a boxed Integer, which onClick casts back, so the reported index matches
            // the array entry.
            tv.setTag(fontSizeIndex);

            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing all labels first turns the previously selected label grey before
                    // the tapped one turns white.
                    resetFontButtons();
                    ((TextView) v).setTextColor(FONT_BUTTON_SELECTED_COLOR);
                    int index = (Integer) v.getTag();
                    mCallback.onFontSizeSelected(index);
                }

            });

            fontButtons.addView(tv, fontButtonLayout);

            ++fontSizeIndex;

        }

        SharedPreferences sp = context.getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);

        // Index of the saved size in the text_sizes array, or 5 when the key is absent.
        final int initialSizeIndex = sp.getInt("fontSize", 5);
        resetFontButtons();
        setFontButton(initialSizeIndex);

        // Scroll the selected button into view once the buttons are laid out
        ViewTreeObserver vto = fontButtons.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Runs after the first layout pass, once the buttons have real positions, and
                    // then stops so later layouts leave the user's scrolling alone. Before layout,
                    // getLeft() and getWidth() would still be zero.
                    fontButtons.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    TextView tv = (TextView) fontButtons.getChildAt(initialSizeIndex);
                    int left = tv.getLeft();
                    int width = tv.getWidth();

                    // Leaves about two label widths of the row visible to the left of the
                    // selection. For example, a label at left 300 with width 63 scrolls to 174.
                    // For the first labels the target is negative, and the scroll view clamps it
                    // to its start.
                    buttonScroller.scrollTo(left - width * 2, 0);

                }

            });
        }

        return view;
    }

}
