/*
 * Dismisses the dialog when the button is pressed; unlike cancel(), dismiss() leaves any cancel
 * listener untouched.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class DismissClickListener4 implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;

    DismissClickListener4(LibraryFragment.LibraryDialog libraryDialog) {
        this.libraryDialog = libraryDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
