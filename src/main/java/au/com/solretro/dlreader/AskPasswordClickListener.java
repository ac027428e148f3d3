/*
 * Handles a dialog button press by closing the dialog and then asking the library fragment to
 * prompt the user for a password.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class AskPasswordClickListener implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;
    private final LibraryFragment libraryFragment;

    AskPasswordClickListener(LibraryFragment.LibraryDialog libraryDialog, LibraryFragment fragment) {
        this.libraryDialog = libraryDialog;
        this.libraryFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closes this dialog before the fragment starts its password prompt.
        dialog.dismiss();
        libraryFragment.askUserForPassword();
    }
}
