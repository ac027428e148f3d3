/*
 * Handles a dialog button press by closing the dialog and then asking the library fragment to join
 * the accounts.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class JoinAccountsClickListener implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;
    private final LibraryFragment libraryFragment;

    JoinAccountsClickListener(LibraryFragment.LibraryDialog libraryDialog, LibraryFragment fragment) {
        this.libraryDialog = libraryDialog;
        this.libraryFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Closes this dialog before the fragment starts joining the accounts.
        dialog.dismiss();
        libraryFragment.joinAccounts();
    }
}
