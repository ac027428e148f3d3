package com.peldevo.dlreader;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.solretro.dlreader.R;

/**
 * The hosting activity must implement EditBookmarkDialogListener. Save casts getActivity() to it,
 * and any other activity causes a ClassCastException.
 */
public class EditBookmarkDialog extends DialogFragment
{
    // Reference to the text view for the highlighted content.
    private TextView m_TextViewHighlightContent;

    // Reference to the text view for the note content.
    private EditText m_EditTextNoteContent;

    // The id of the book.
    private String m_bookID;

    // The type of the bookmark.
    private String m_bookmarkType;

    // The content of the highlighted text.
    private String m_highlightContent;

    // The content of the user's note.
    private String m_noteContent;

    // The start location of the bookmark.
    private String m_startLocation;

    // The end location of the bookmark.
    private String m_endLocation;

    /**
     * Necessary empty constructor for DialogFragment.
     */
    public EditBookmarkDialog()
    {
        // Empty constructor required for DialogFragment.
    }

    /**
     * Creates a new instance of EditBookmarkDialog.
     *
     * @param book_id           The id of the book.
     * @param bookmark_type     The type of the bookmark.
     * @param highlight_content The content of the highlighted text.
     * @param note              The content of the user's note.
     */
    public EditBookmarkDialog(final String book_id,
                              final String bookmark_type,
                              final String highlight_content,
                              final String note,
                              final String start_location,
                              final String end_location)
    {
        // When the fragment is recreated, the framework uses the empty constructor. After that,
        // these fields come back only through onSaveInstanceState() and the bundle read in
        // onCreateView().
        super();

        // Initialized values.
        m_bookID = book_id;
        m_bookmarkType = bookmark_type;
        m_highlightContent = highlight_content;
        m_noteContent = note;
        m_startLocation = start_location;
        m_endLocation = end_location;
    }

    /**
     * Interface for informing the opening activity that the dialog action has finished and returning the results.
     */
    public interface EditBookmarkDialogListener
    {
        /**
         * Interface function which gives any listeners the results of the value edits.
         *
         * @param book_id           The id of the book.
         * @param bookmark_type     The type of the bookmark.
         * @param highlight_content The content of the highlighted text.
         * @param note              The content of the user's note.
         */
        void onFinishedEditBookmarkDialog(String book_id,
                                          String bookmark_type,
                                          String highlight_content,
                                          String note,
                                          String start_location,
                                          String end_location);
    }

    /**
     * Overridden function of DialogFragment. Called to create the view seen by the user.
     *
     * @param inflater           The inflator responsible to creating the view.
     * @param container          Container to get the inflated view into place.
     * @param savedInstanceState Instance to recreate the saved state.
     * @return                   The view seen by the user.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Check for a saved instance of the Edit Bookmark Dialog.
        if(savedInstanceState != null)
        {
            // Restore the instance values.
            m_bookID = savedInstanceState.getString("book_id");
            // These keys must match the ones written in onSaveInstanceState(). A missing key
            // leaves that field null.
            m_bookmarkType = savedInstanceState.getString("bookmark_type");
            m_highlightContent = savedInstanceState.getString("content");
            m_noteContent = savedInstanceState.getString("note");
            m_startLocation = savedInstanceState.getString("start_location");
            m_endLocation = savedInstanceState.getString("end_location");
        }

        // Inflate the view.
        final View view = inflater.inflate(R.layout.fragment_editbookmark, container, false);

        // Get references to the views in the user interface.
        m_TextViewHighlightContent = (TextView)view.findViewById(R.id.lbl_highlighted_text);
        // m_bookmarkType must be non-null, because it is compared with equals() below. Types other
        // than "bookmark" and "highlight" keep the default layout and get no title.
        m_EditTextNoteContent = (EditText)view.findViewById(R.id.txt_highlight_note_text);

        // If the dialog is for editing a bookmark, adjust layout.
        if (m_bookmarkType.equals("bookmark"))
        {
            getDialog().setTitle(getString(R.string.edit_bookmark));

            // With the highlight text hidden, the note box and the button row split the space left
            // in the parent in a 0.7 to 0.3 ratio.
            m_TextViewHighlightContent.setVisibility(View.GONE);
            LinearLayout.LayoutParams oldLayoutParams = (LinearLayout.LayoutParams) m_EditTextNoteContent.getLayoutParams();
            // Only the width, height and margins are copied to the new params. Other fields such
            // as gravity fall back to their defaults.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(oldLayoutParams.width, oldLayoutParams.height, 0.7f);
            layoutParams.leftMargin = oldLayoutParams.leftMargin;
            layoutParams.rightMargin = oldLayoutParams.rightMargin;
            layoutParams.topMargin = oldLayoutParams.topMargin;
            layoutParams.bottomMargin = oldLayoutParams.bottomMargin;
            m_EditTextNoteContent.setLayoutParams(layoutParams);

            LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.button_container);
            oldLayoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
            layoutParams = new LinearLayout.LayoutParams(oldLayoutParams.width, oldLayoutParams.height, 0.3f);
            layoutParams.leftMargin = oldLayoutParams.leftMargin;
            layoutParams.rightMargin = oldLayoutParams.rightMargin;
            layoutParams.topMargin = oldLayoutParams.topMargin;
            layoutParams.bottomMargin = oldLayoutParams.bottomMargin;
            buttonLayout.setLayoutParams(layoutParams);
        }
        // Else if the dialog is for editing a highlight, adjust layout.
        else if (m_bookmarkType.equals("highlight"))
        {
            getDialog().setTitle(getString(R.string.edit_highlight));

            // Long highlighted text scrolls inside its label instead of growing the dialog.
            m_TextViewHighlightContent.setText(m_highlightContent);
            m_TextViewHighlightContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        // Fill the EditText fields with the data from the selected bookmark.
        m_EditTextNoteContent.setHint(getString(R.string.note));
        // A null or empty note leaves the field blank, so the hint is shown.
        if(!TextUtils.isEmpty(m_noteContent))
        {
            m_EditTextNoteContent.setText(m_noteContent);
            // Puts the cursor at the end of the existing note, ready for appending.
            m_EditTextNoteContent.setSelection(m_EditTextNoteContent.getText().length());
        }

        // Enable scrolling.
        m_EditTextNoteContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Open the soft input for the note text box.
        m_EditTextNoteContent.requestFocus();
        // Shows the keyboard at once and resizes the window so the buttons stay reachable.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Set the onClick listeners of the buttons.
        Button btn_cancel = (Button) view.findViewById(R.id.cancel_btn);
        btn_cancel.setOnClickListener(new View.OnClickListener()
        {
            /**
             * Click handler for the Cancel button. Allows edits to be discarded.
             *
             * @param view The view the user sees when the buttons to the dialog
             *             are clicked.
             */
            @Override
            public void onClick(final View view)
            {
                // Close the dialog box without saving.
                getDialog().dismiss();
            }
        });

        Button btn_save = (Button) view.findViewById(R.id.save_btn);
        btn_save.setOnClickListener(new View.OnClickListener()
        {
            /**
             * Click handler for the Save button. Allows edits to be committed.
             *
             * @param view The view the user sees when the buttons to the dialog
             *             are clicked.
             */
            @Override
            public void onClick(final View view)
            {
                // Send the edited data back to the parent activity if the note changed.
                final EditBookmarkDialogListener listener = (EditBookmarkDialogListener)getActivity();
                // The listener is only called when the note changed. A null original note always
                // counts as changed, even if the field is left empty.
                if (m_noteContent == null || !(m_noteContent.equals(m_EditTextNoteContent.getText().toString()))) {
                    listener.onFinishedEditBookmarkDialog(m_bookID,
                            m_bookmarkType,
                            m_highlightContent,
                            m_EditTextNoteContent.getText().toString(),
                            m_startLocation,
                            m_endLocation);
                }

                // Close the dialog box.
                getDialog().dismiss();
            }
        });

        // Return the inflated view.
        return view;
    }

    /**
     * Overridden function of DialogFragment.
     *
     * @param outState The object which stores the data for later restoration.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the note passed in, not the text currently typed into the field.
        super.onSaveInstanceState(outState);

        // Save the data needed to restore a saved instance.
        outState.putString("book_id", m_bookID);
        outState.putString("bookmark_type", m_bookmarkType);
        outState.putString("content", m_highlightContent);
        outState.putString("note", m_noteContent);
        outState.putString("start_location", m_startLocation);
        outState.putString("end_location", m_endLocation);
    }
}
