/*
 * A button handler that only dismisses its dialog and never calls back into the library fragment.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class DismissClickListener3 implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;

    DismissClickListener3(LibraryFragment.LibraryDialog libraryDialog) {
        this.libraryDialog = libraryDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
