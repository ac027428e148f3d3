/*
 * Handles a dialog button press by telling the library fragment that loading has finished. A
 * button press and a cancel through CancelLoadingListener therefore end loading the same way.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;

class LoadingFinishedClickListener implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;
    private final LibraryFragment libraryFragment;

    LoadingFinishedClickListener(LibraryFragment.LibraryDialog libraryDialog, LibraryFragment fragment) {
        this.libraryDialog = libraryDialog;
        this.libraryFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.libraryFragment.loadingFinished();
    }
}
