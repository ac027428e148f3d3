package au.com.solretro.dlreader;

import android.content.DialogInterface;

/**
 * Handles a dialog button press by asking the activity that hosts the dialog to show the account.
 */
class ShowAccountClickListener implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;

    ShowAccountClickListener(LibraryFragment.LibraryDialog libraryDialog) {
        this.libraryDialog = libraryDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast requires the dialog to be attached to a MainActivity; any other host throws
        // ClassCastException.
        MainActivity activity = (MainActivity) libraryDialog.getActivity();
        activity.showAccount();
    }
}
