/*
 * Handles a dialog button press by dismissing the dialog only, so no cancel listener on it is
 * fired.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;

    DismissClickListener(LibraryFragment.LibraryDialog libraryDialog) {
        this.libraryDialog = libraryDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
