/*
 * Closes its dialog on a button press through dismiss(), so nothing registered as a cancel
 * listener runs.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class DismissClickListener5 implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;

    DismissClickListener5(LibraryFragment.LibraryDialog libraryDialog) {
        this.libraryDialog = libraryDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
