/*
 * Handles a dialog button press by cancelling the dialog, which, unlike dismiss(), also fires any
 * cancel listener registered on it.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;

    CancelClickListener(LibraryFragment.LibraryDialog libraryDialog) {
        this.libraryDialog = libraryDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
