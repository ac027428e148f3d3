/*
 * Defines the messages passed over the shared event bus. Plain notifications are empty marker
 * classes, and results travel in small carriers that are final after construction. Carriers keep
 * the references they are given and do not copy them, so receivers see the same error sets and
 * products objects the poster built.
 */
package au.com.solretro.dlreader;

import au.com.solretro.dlreader.ReaderHttpApi.CustomerProducts;

import java.util.Set;

/**
 * The events posted on the bus of BusProvider.
 */
public class BusEvents {

    /**
     * The network connection changed.
     */
    public static class NetworkChanged {
    }

    /**
     * A book was deleted from the library.
     */
    public static class OnBookDeleted {
    }

    /**
     * The books table changed.
     */
    public static class OnBooksRefreshed {
    }

    /**
     * A download from the store failed.
     */
    public static class OnDownloadFailed {
    }

    /**
     * The purchased table was rewritten.
     */
    public static class OnRemoteBooksDbUpdated {
    }

    /**
     * The user activated the device with an Adobe ID.
     */
    public static class OnUserActivatedAccount {
    }

    /**
     * A fulfilment finished. An empty book location means it failed.
     */
    public static class OnBookFulfilled {
        private final Set<String> mErrors;
        private final String mBookLocation;

        /**
         * Both values are stored as given; the book location tells success from failure, so a
         * failed fulfilment passes an empty location along with its errors.
         */
        public OnBookFulfilled(Set<String> errors, String bookLocation) {
            mErrors = errors;
            mBookLocation = bookLocation;
        }

        public Set<String> getErrors() {
            return mErrors;
        }

        public String getBookLocation() {
            return mBookLocation;
        }
    }

    /**
     * A book was downloaded from the store to the given path.
     */
    public static class OnNewBookDownloaded {
        private final String mBookLocation;
        private final String mTitle;
        private final String mAuthor;

        public OnNewBookDownloaded(String bookLocation, String title, String author) {
            mBookLocation = bookLocation;
            mTitle = title;
            mAuthor = author;
        }

        public String getBookLocation() {
            return mBookLocation;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getAuthor() {
            return mAuthor;
        }
    }

    /**
     * The purchased list arrived from the store, or the request failed with an error message.
     */
    public static class OnRemoteBooksRefreshed {
        /**
         * Exactly one of these is set, chosen by the constructor that ran.
         */
        private final CustomerProducts mProducts;
        private final String mErrorMessage;

        public OnRemoteBooksRefreshed(CustomerProducts products) {
            mProducts = products;
            mErrorMessage = null;
        }

        /**
         * Error form: products stay null, which is what failed() tests.
         */
        public OnRemoteBooksRefreshed(String errorMessage) {
            mProducts = null;
            mErrorMessage = errorMessage;
        }

        /**
         * Tests the products rather than the message, so a null products argument to the other
         * constructor also reads as failed, with a null message.
         */
        public boolean failed() {
            return mProducts == null;
        }

        public CustomerProducts getProducts() {
            return mProducts;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

    /**
     * An Adobe ID activation finished with the given errors (empty on success).
     */
    public static class OnAccountActivationCompleted {
        private final Set<String> mErrors;

        /**
         * An empty set means the activation succeeded; the set is kept by reference.
         */
        public OnAccountActivationCompleted(Set<String> errors) {
            mErrors = errors;
        }

        public Set<String> getErrors() {
            return mErrors;
        }
    }
}
