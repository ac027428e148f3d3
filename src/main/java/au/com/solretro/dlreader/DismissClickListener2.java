/*
 * Closes the dialog on a button press with dismiss(), which does not trigger the dialog's cancel
 * listener.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class DismissClickListener2 implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;

    DismissClickListener2(LibraryFragment.LibraryDialog libraryDialog) {
        this.libraryDialog = libraryDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
