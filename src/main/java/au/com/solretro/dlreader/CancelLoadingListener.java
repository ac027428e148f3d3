/*
 * Reacts to a dialog being cancelled by telling the library fragment that loading has finished.
 * This is the same call LoadingFinishedClickListener makes on a button press.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class CancelLoadingListener implements DialogInterface.OnCancelListener {

    final LibraryFragment.LibraryDialog libraryDialog;
    private final LibraryFragment libraryFragment;

    CancelLoadingListener(LibraryFragment.LibraryDialog libraryDialog, LibraryFragment fragment) {
        this.libraryDialog = libraryDialog;
        this.libraryFragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.libraryFragment.loadingFinished();
    }
}
