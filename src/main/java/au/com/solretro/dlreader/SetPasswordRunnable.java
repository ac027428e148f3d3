package au.com.solretro.dlreader;

/**
 * Holds a password until its queued operation runs, then sets it on the library fragment's current
 * book.
 */
class SetPasswordRunnable implements Runnable {

    final PasswordClickListener passwordListener;
    private final LibraryFragment libraryFragment;
    private final String password;

    SetPasswordRunnable(PasswordClickListener listener, LibraryFragment fragment, String password) {
        this.passwordListener = listener;
        this.libraryFragment = fragment;
        this.password = password;
    }

    @Override
    public void run() {
        // currentBook is read when the task runs, not when it was queued, so the password goes to
        // whichever book is current at that moment.
        this.libraryFragment.dlreader.currentBook.setPassword(password);
    }
}
