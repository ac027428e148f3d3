/*
 * Behaves exactly like CancelLoadingListener: cancelling the dialog, by back press or cancel(),
 * tells the library fragment that loading has finished.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class CancelLoadingListener2 implements DialogInterface.OnCancelListener {

    final LibraryFragment.LibraryDialog libraryDialog;
    private final LibraryFragment libraryFragment;

    CancelLoadingListener2(LibraryFragment.LibraryDialog libraryDialog, LibraryFragment fragment) {
        this.libraryDialog = libraryDialog;
        this.libraryFragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.libraryFragment.loadingFinished();
    }
}
