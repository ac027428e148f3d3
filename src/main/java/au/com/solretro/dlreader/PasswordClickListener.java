/*
 * Reads the password typed into the dialog's layout when its button is pressed and clears that
 * field. It then queues a SetPasswordRunnable that applies the password to the current book, and
 * finally closes the dialog.
 */
package au.com.solretro.dlreader;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.peldevo.dlreader.DLReaderApplication;

class PasswordClickListener implements DialogInterface.OnClickListener {

    final LibraryFragment.LibraryDialog libraryDialog;
    private final View passwordLayout;
    private final LibraryFragment libraryFragment;

    PasswordClickListener(LibraryFragment.LibraryDialog libraryDialog, View view, LibraryFragment fragment) {
        this.libraryDialog = libraryDialog;
        this.passwordLayout = view;
        this.libraryFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is read before the field is cleared below, and the field is looked up again for
        // the clear.
        String password = ((EditText) this.passwordLayout.findViewById(R.id.book_edittext_password)).getText().toString();
        ((EditText) this.passwordLayout.findViewById(R.id.book_edittext_password)).setText("");
        Runnable setPassword = new SetPasswordRunnable(this, this.libraryFragment, password);
        // The password is set inside the application's RMSDK operation queue rather than inline in
        // this click handler.
        DLReaderApplication.submitRMSDKOperation(setPassword);
        dialog.dismiss();
    }
}
