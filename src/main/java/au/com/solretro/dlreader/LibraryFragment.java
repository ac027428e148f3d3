/*
 * Shows the user's book library as a pull-to-refresh grid fed by a CursorLoader over the books
 * content provider, and drives opening, downloading, deleting and importing of books. A tap goes
 * to readBook, which records the book as most recent. It then either loads the book on the DRM SDK
 * executor through loadBook or shows activation and fulfillment problems. loadingFinished later
 * turns the load result into a metadata update and a reader activity, or into error dialogs and an
 * optional joined-account activation. Event-bus handlers are live only between onResume and
 * onPause, and react to downloads, fulfillment, account activation and remote thumbnail changes.
 * Every dialog is a LibraryDialog that finds this fragment again by tag and reads lastErrorMessage
 * or lastRequestedMetadata, so those fields must be set before showDialog. Grid thumbnails come
 * from a cached server URL, from a PNG on disk, or are rendered in the background from the book
 * itself.
 */
package au.com.solretro.dlreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.actionbarsherlock.app.SherlockFragment;
import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.DRMProcessorClientListener;
import com.peldevo.dlreader.jni.RMActivationRecord;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLog;
import com.peldevo.dlreader.jni.RMSurface;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.image.SmartImageView;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as the grid's click listener and as the callbacks of the single cursor loader (LOADER_ID),
 * so the grid content always reflects the query built from mSortOrder.
 */
public class LibraryFragment extends SherlockFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Dialog ids written into the "id" argument by showDialog and switched on in LibraryDialog;
	 * they must stay distinct, and PASSWORD_ALERT further down (value 2) belongs to the same set.
	 */
	public static final int METADATA_DIALOG = 3;
	public static final int TWO_BUTTON_ALERT = 1;
	public static final int ONE_BUTTON_ALERT = 0;
	public static final int INCORRECT_PASSWORD_ALERT = 4;
	public static final int ACCOUNT_JOIN_ALERT = 5;
	public static final int ACCOUNT_JOIN_SUCCESS = 6;
	public static final int RMSDK_BUSY = 7;
	/**
	 * Bundle keys under which onSaveInstanceState stores the two fields that LibraryDialog reads,
	 * so a recreated dialog can still show its text.
	 */
	public static final String LAST_ERROR_MESSAGE = "last_error_message";
	public static final String LAST_REQUESTED_METADATA = "last_requested_metadata";
	public static final int MENU_ITEM_DELETE = 1;
	public static final int MENU_ITEM_DOWNLOAD = 2;
	public static final int MENU_ITEM_PROPERTIES = 3;
	
	private static final String TAG = "DL Reader [LibraryFragment]";

	/**
	 * Static so any instance can reach them; both are assigned in onCreateView, and updateCursor
	 * writes the chosen sort through the editor, so the sort buttons must not fire before
	 * onCreateView has run.
	 */
	public static SharedPreferences viewerPreferences = null;
	public static SharedPreferences.Editor viewerPreferencesEditor = null;

	public static final int PASSWORD_ALERT = 2;

	RMBook rmBook = null;
	/**
	 * Row URI of the book being opened; readBook, loadingFinished and processIntent set it, and
	 * the load runnables read its last path segment (the row id) when pruning bookmarks, so it
	 * must point at the right row before a load is submitted.
	 */
	Uri currentBookURI = null;
	/**
	 * True from onCreateLoader until onLoadFinished; scanDocumentDirectory does nothing while it
	 * is set, so a directory scan never runs during a query.
	 */
	boolean mLoadingDb = false;
	/**
	 * Lets onLoadFinished trigger exactly one automatic directory scan per fragment instance, on
	 * the first finished load.
	 */
	boolean mRefreshedDocuments = false;
	public boolean mIsShowingGrid = true; // false = showing list
	JBDLReaderApplication dlreader;

	/**
	 * Cursor adapter shared by the grid, the loader callbacks and the data-set observer; it is
	 * created in onActivityCreated and has no cursor until onLoadFinished.
	 */
	protected SimpleCursorAdapter mAdapter;
	public static final int A_MEGABYTE = 1000 * 1049;
	/**
	 * Share of pure-white pixels above which cropBorderFromBitmap gives the image back uncropped;
	 * 0.75 means more than three quarters white.
	 */
	private static final double THUMBNAIL_CLIP_THRESHOLD = 0.75;
	protected Button mSortRecent;
	protected Button mSortTitle;
	protected Button mSortAuthor;
	/**
	 * ORDER BY clause of the form "column DIRECTION", for example "dc_title ASC", handed to the
	 * CursorLoader in onCreateLoader.
	 */
	private String mSortOrder = null;
	/**
	 * Message shown by the generic error dialog; showErrorBox sets it just before showing, and
	 * LibraryDialog reads it in both onCreateDialog and onResume.
	 */
	public String lastErrorMessage = null;
	/**
	 * Full row of the book whose properties were requested; showContextMenu fills it before
	 * showing METADATA_DIALOG, which reads it in onResume.
	 */
	public ContentValues lastRequestedMetadata = null;
	/**
	 * User id and operator captured from a "user not activated" load error; joinAccounts consumes
	 * it and sets it back to null after every attempt.
	 */
	private JoinAccountsInfo lastJoinAccountsInfo = null;
	/**
	 * One progress dialog shared by loading, importing and downloading; every creator checks for
	 * null first so only one is shown, and fulfillmentFinished, loadingFinished,
	 * activateJoinedAccounts, processIntent and onDestroy dismiss and clear it.
	 */
	private ProgressDialog progress = null;
	/**
	 * Observer registered in onResume and removed in onPause, so the flipper only reacts to data
	 * changes while the fragment is resumed.
	 */
	private BookDataObserver mBookObserver = null;

	/**
	 * Columns loaded for every grid cell; ListViewBinder looks up fulfillment_status,
	 * fulfillment_error, file_name, thumbnail_url and _id by name, so removing one here breaks the
	 * binding.
	 */
	private static final String[] PROJECTION = new String[] { 
		"_id",
		"dc_title", 
		"dc_creator",
		"thumbnail_url",
		"file_name",
		"fulfillment_status",
		"fulfillment_error",
		"cloud_status",
		"cloud_download_status"	
	};

	private static final int LOADER_ID = 1;
	/**
	 * Child indexes of the view flipper used by refreshFlipper: 0 for the book grid, 1 for the
	 * empty or not-activated page.
	 */
	private static final int VIEW_LIST = 0;
	private static final int VIEW_NO_ACTIVATION = 1;
	/**
	 * Filled in onActivityCreated; the smaller of xdpi and ydpi is the resolution passed to every
	 * book object this class creates, so nothing may create a book before that.
	 */
	private static DisplayMetrics metrics;

	/**
	 * Restores the dialog fields, captures display metrics, builds the cursor adapter and attaches
	 * it to the grid. The grid is looked up with getView(), which already exists here because
	 * onCreateView has run.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// With retention off, the fragment is rebuilt on configuration changes, so the dialog
		// fields survive only through the saved-state bundle handled here.
		setRetainInstance(false);

		// Fields are restored only when recreating; a missing key falls back to the general error
		// text or an empty ContentValues, and on a first creation both stay null until something
		// sets them.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(LAST_ERROR_MESSAGE)) {
				lastErrorMessage = savedInstanceState.getString(LAST_ERROR_MESSAGE);
			} else {
				lastErrorMessage = getString(R.string.general_error);
			}
			if (savedInstanceState.containsKey(LAST_REQUESTED_METADATA)) {
				lastRequestedMetadata = savedInstanceState.getParcelable(LAST_REQUESTED_METADATA);
			} else {
				lastRequestedMetadata = new ContentValues();
			}
		} 

		// reference the applications centralized singleton object
		dlreader = (JBDLReaderApplication) getActivity().getApplication();
		
		// get the screen dimensions
		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//
		// initialize the database interface
		mAdapter = new SimpleCursorAdapter(getActivity(), // context
				R.layout.librarylistview, // layout all fields use for each row
				null, // initially no cursor
				new String[] { "dc_title", "dc_creator", "thumbnail_url",
						"fulfillment_status", "fulfillment_error", "file_name" }, // cursor columns to use in output
				new int[] { R.id.library_book_title, R.id.library_book_author, R.id.library_thumbnail,
						R.id.item_layout }, // layout ids to use in output
				0); // no flags

	    mAdapter.setViewBinder(new ListViewBinder());
	    
		// A new map for every activity creation, so thumbnail generation can be requested again
		// for books whose earlier request never produced a file.
		mThumbnailsInProcess = new HashMap<String, Boolean>(100);

        DLReaderApplication.resumeNonVitalExecutors();
		
		PullToRefreshGridView lv = (PullToRefreshGridView) getView().findViewById(R.id.pull_list);
		lv.setAdapter(mAdapter);
		
	}

	/**
	 * Inflates the library layout, restores the saved sort order and highlights its button, and
	 * wires the sort buttons, the account button, long press, tap and pull-to-refresh.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		

		View view = inflater.inflate(R.layout.library,
				container, false);
		viewerPreferences = getActivity().getSharedPreferences("viewerPreferences", Context.MODE_PRIVATE);
		viewerPreferencesEditor = viewerPreferences.edit(); // Create the
															// preference
															// editor.

		String sortOrder = viewerPreferences.getString("sortOrder", "date_last_read");

		mSortRecent = (Button) view.findViewById(R.id.sort_recent);
		// Each sort button rewrites mSortOrder, restarts the loader and saves the choice through
		// updateCursor, then marks only itself as selected.
		mSortRecent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateCursor("date_last_read", "DESC");
				setSelectedSortOrder(mSortRecent);
			}
		});
		mSortAuthor = (Button) view.findViewById(R.id.sort_author);
		mSortAuthor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateCursor("dc_creator", "ASC");
				setSelectedSortOrder(mSortAuthor);
			}
		});
		mSortTitle = (Button) view.findViewById(R.id.sort_title);
		mSortTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateCursor("dc_title", "ASC");
				setSelectedSortOrder(mSortTitle);
			}
		});

		// Turns the saved column into the highlighted button and the ORDER BY clause; for example
		// a saved "dc_creator" with "ASC" gives "dc_creator ASC". Any other saved column falls
		// back to "date_last_read DESC".
		if (sortOrder.equals("date_last_read")) {
			setSelectedSortOrder(mSortRecent);
			mSortOrder = sortOrder + " " + viewerPreferences.getString("sortAscDesc", "DESC");
		} else if (sortOrder.equals("dc_creator")) {
			setSelectedSortOrder(mSortAuthor);
			mSortOrder = sortOrder + " " + viewerPreferences.getString("sortAscDesc", "DESC");
		} else if (sortOrder.equals("dc_title")) {
			setSelectedSortOrder(mSortTitle);
			mSortOrder = sortOrder + " " + viewerPreferences.getString("sortAscDesc", "DESC");
		} else {
			setSelectedSortOrder(mSortRecent);
			mSortOrder = "date_last_read DESC";
		}

		// The account button exists only in some layouts, so it is looked up and wired only when
		// present; it asks the hosting MainActivity to show the account screen.
		if (view.findViewById(R.id.activate_account) != null) {
			view.findViewById(R.id.activate_account).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					MainActivity activity = (MainActivity)getActivity();
					activity.showAccount();
				}
			});
		}
		PullToRefreshGridView lv = (PullToRefreshGridView) view.findViewById(R.id.pull_list);
		GridView theList = lv.getRefreshableView();
		
		// A long press opens the options menu for that row's _id; returning true consumes the
		// press so no tap follows.
		theList.setOnItemLongClickListener(new GridView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
				showContextMenu(id);
				return true;
			}

		});
		
		lv.setOnItemClickListener(this);
		
		// Pull-to-refresh scans the document directory, then posts onRefreshComplete to the next
		// pass of the message loop so the indicator is reset after the refresh callback has
		// returned.
		PullToRefreshBase.OnRefreshListener<GridView> l = new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<GridView> refreshView) {
            	
                    scanDocumentDirectory();
                    new Handler().post(new Runnable() {
						@Override
						public void run() {
							lv.onRefreshComplete();
							
						}
					});
                
            }
    };
    lv.setOnRefreshListener(l);
		
		return view;
	}

	/**
	 * restartLoader throws away the current query and calls onCreateLoader again, so a changed
	 * mSortOrder takes effect. Clearing the URL cache forces every cell to look up its server
	 * thumbnail again.
	 */
	private void refreshList(boolean clearUrlCache) {
		if (clearUrlCache) {
			mServerUrlCache.clear();
		}
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	
	/**
	 * Marks the database as loading and queries all books with PROJECTION, ordered by the current
	 * mSortOrder.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mLoadingDb = true;
		return new CursorLoader(getActivity(), DLReaderDataCommon.Books.CONTENT_URI, PROJECTION, null, null, mSortOrder);
	}

	
	/**
	 * swapCursor hands the new cursor to the adapter without closing the old one, which the loader
	 * still owns. The first finished load also runs one directory scan, since scans are skipped
	 * while mLoadingDb is true.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mLoadingDb = false;
		mAdapter.swapCursor(cursor);
		// The book observer on the cursor adapter refreshes the flipper.
		if (!mRefreshedDocuments) {
			scanDocumentDirectory();
			mRefreshedDocuments = true;
		}
		
	}

	
	/**
	 * Drops the adapter's cursor before the loader closes it, so the grid never reads a closed
	 * cursor.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

    /**
     * Bus handler for a finished download: adds the file with its title and author to the library
     * through the library helper.
     */
    @Subscribe
    public void onNewBookDownloaded(BusEvents.OnNewBookDownloaded e) {
        dlreader.getLibraryHelper().addNewBookToDatabase(new File(e.getBookLocation()), e.getTitle(), e.getAuthor());

    }


    /**
     * Bus handler for a newly activated account. Unless a fulfillment is running, it forgets the
     * most recent book, deletes every books row and rescans the directory so the rows are rebuilt
     * for the new account.
     */
    @Subscribe
	public void onUserActivatedAccount(BusEvents.OnUserActivatedAccount e){
		if (!DRMProcessorClient.getInstance().isFulfilling()) {
			// 1. Forget the most recent book.
			SharedPreferences bookPrefs = getActivity().getSharedPreferences("bookPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = bookPrefs.edit();
			editor.remove("bookPreferences_most_recent");
			editor.commit();
			// 2. Clear the books table and scan again.
			getActivity().getContentResolver().delete(DLReaderDataCommon.Books.CONTENT_URI, null, null);
			scanDocumentDirectory();
		}
	}

    /**
     * Bus handler for remote catalogue changes; it clears the server thumbnail cache so the new
     * URLs are picked up on the reload.
     */
    @Subscribe
    public void onThumbnailsChanged(BusEvents.OnRemoteBooksDbUpdated e) {
        refreshList(true);
    }

	/**
	 * Exactly one of the three sort buttons ends up selected, the one passed in.
	 */
	public void setSelectedSortOrder(Button selectedButton) {

		mSortAuthor.setSelected(selectedButton == mSortAuthor);
		mSortRecent.setSelected(selectedButton == mSortRecent);
		mSortTitle.setSelected(selectedButton == mSortTitle);

	}
	/**
	 * Dialogs shown by the library, selected by the "id" argument.
	 * 
	 */
	public static class LibraryDialog extends DialogFragment {

		/**
		 * Empty public constructor needed because the fragment manager recreates this dialog by
		 * reflection; all input travels in the arguments bundle.
		 */
		public LibraryDialog() {
		}

		/**
		 * Builds the dialog for the "id" argument. The library fragment is found again through the
		 * "libraryTag" argument, and when it cannot be found no dialog is built. Text that can
		 * change while the dialog lives is filled in again in onResume.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle bundle = getArguments();
			int id = bundle.getInt("id", -1);
			String libraryTag = bundle.getString("libraryTag");
			if (libraryTag == null) libraryTag = "";
			Fragment lib = getFragmentManager().findFragmentByTag(libraryTag);
			if (lib == null) return null;
			
			LibraryFragment library = (LibraryFragment) lib;
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			// ONE_BUTTON_ALERT has no case label of its own, so after this block the default
			// branch sets the same title and message again and adds the OK button; only the alert
			// icon comes from here.
			if (id == ONE_BUTTON_ALERT) {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.general_error));
				builder.setMessage(library.lastErrorMessage);
			}

			switch (id) {
			// The positive button dismisses first, then starts joinAccounts, which depends on
			// lastJoinAccountsInfo set by loadingFinished.
			case ACCOUNT_JOIN_ALERT: { // Prompt the user to join accounts.
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(getString(R.string.join_accounts));
				builder.setMessage(R.string.account_join_prompt);
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.setPositiveButton(R.string.join_accounts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LibraryDialog.this.dismiss();
						library.joinAccounts();
					}
				});
				break;
			}
			case ACCOUNT_JOIN_SUCCESS: {
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(getString(R.string.join_accounts));
				builder.setMessage(R.string.account_join_success);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LibraryDialog.this.dismiss();
					}
				});
				break;
			}
			// Position inside the switch does not matter: this branch handles ONE_BUTTON_ALERT and
			// any unknown id, and cannot be cancelled with the back key.
			default: {
				builder.setTitle(getString(R.string.general_error));
				builder.setMessage(library.lastErrorMessage);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LibraryDialog.this.dismiss();
					}
				});
				break;
			}
			
			// Both cancel and OK call askUserForPassword again, so the user returns to the
			// password prompt until a password is accepted or the prompt itself is cancelled.
			case INCORRECT_PASSWORD_ALERT: {
				builder.setCancelable(true);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.general_error));
				builder.setMessage(getString(R.string.incorrect_password_error));

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						library.askUserForPassword();
					}
				});
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						library.askUserForPassword();
						LibraryDialog.this.dismiss();
					}
				});

				break;
			}
			// Shown when the SDK executor is busy or a book could not be created in time; it has
			// only an OK button.
			case RMSDK_BUSY: {

				builder.setTitle(getString(R.string.general_error));
				builder.setMessage(getString(R.string.rmsdk_busy));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LibraryDialog.this.dismiss();
					}
				});
				break;
			}
			// Cancel closes the current book on the SDK executor and clears it; OK passes the
			// typed password to unlock on the calling thread. Back-key cancel does nothing, which
			// leaves the current book open.
			case PASSWORD_ALERT: {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				final View passwordLayout = inflater.inflate(R.layout.bookpassword, null);
				
				builder.setCancelable(true);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DLReaderApplication.submitRMSDKOperation(new Runnable() {
							public void run() {
								library.dlreader.currentBook.close();
								library.dlreader.currentBook = null;
							}
						});
						LibraryDialog.this.dismiss();
					}
				});
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// get the password here
						final EditText editText = (EditText) passwordLayout.findViewById(R.id.password);

						String password = editText.getText().toString();

						library.dlreader.currentBook.unlock(password);
						LibraryDialog.this.dismiss();
					}
				});

				builder.setView(passwordLayout);

				break;
			}
			
			// The second setTitle replaces the first, so the activation prompt is titled with the
			// activate string; the positive button opens the account screen.
			case TWO_BUTTON_ALERT: {
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(getString(R.string.general_error));
				builder.setTitle(R.string.activate);
				builder.setMessage(R.string.activation_prompt);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LibraryDialog.this.dismiss();
					}
				});
				builder.setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LibraryDialog.this.dismiss();
						((MainActivity) getActivity()).showAccount();
					}
				});

				break;
			}

			// Labels are made bold and every value is set empty here; empty values skip the title
			// styling and date parsing in setTextFieldInView, and onResume fills in the real
			// values.
			case METADATA_DIALOG: {

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View layout = inflater.inflate(R.layout.bookpropertiesview, null);

				setLabelInView(layout, R.id.library_label_author);
				setLabelInView(layout, R.id.library_label_fileurl);
				setLabelInView(layout, R.id.library_label_lastread);
				setLabelInView(layout, R.id.library_label_publisher);
				setLabelInView(layout, R.id.library_label_language);
				setLabelInView(layout, R.id.library_label_description);
				setLabelInView(layout, R.id.library_label_format);

				setTextFieldInView(layout, R.id.library_book_title, "");
				setTextFieldInView(layout, R.id.library_book_author, "");
				setTextFieldInView(layout, R.id.library_book_fileurl, "");

				setTextFieldInView(layout, R.id.library_book_lastread, "");
				setTextFieldInView(layout, R.id.library_book_publisher, "");
				setTextFieldInView(layout, R.id.library_book_language, "");
				setTextFieldInView(layout, R.id.library_book_description, "");
				setTextFieldInView(layout, R.id.library_book_format, "");

				builder.setCancelable(true);

				builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LibraryDialog.this.dismiss();
					}
				});

				builder.setView(layout);
				break;
			}
			}
			return builder.create();
		}

		/**
		 * Runs each time the dialog resumes, including after recreation, and refreshes text from
		 * the library fragment's current fields; it returns early when that fragment cannot be
		 * found.
		 */
		@Override
		public void onResume() {
			super.onResume();
			
			final Dialog dialog = getDialog();
			Bundle bundle = getArguments();
			int id = bundle.getInt("id", -1);
			String libraryTag = bundle.getString("libraryTag");
			if (libraryTag == null) libraryTag = "";
			Fragment lib = getFragmentManager().findFragmentByTag(libraryTag);
			if (lib == null) return;
			
			LibraryFragment library = (LibraryFragment) lib;
			switch (id) {
			case TWO_BUTTON_ALERT: {
				((AlertDialog) dialog).setTitle(getString(R.string.activate));
				((AlertDialog) dialog).setMessage(getString(R.string.activation_prompt));
				break;
			}
			// Title, last-read time and file name are always written; format, author, publisher,
			// language and description are written only when known, otherwise the empty text from
			// onCreateDialog stays.
			case METADATA_DIALOG: {
				setTextFieldInDialog(dialog, R.id.library_book_title, library.lastRequestedMetadata.getAsString("dc_title"));
				setTextFieldInDialog(dialog, R.id.library_book_lastread, library.lastRequestedMetadata.getAsString("date_last_read"));
				setTextFieldInDialog(dialog, R.id.library_book_fileurl, library.lastRequestedMetadata.getAsString("file_name"));
				String format = library.lastRequestedMetadata.getAsString("dc_format");
				// The stored MIME type becomes a short label; a type other than the three listed
				// leaves the format field empty.
				if (format.equals(RMBook.RMMimeTypes.EPUB.toString())) {
					setTextFieldInDialog(dialog, R.id.library_book_format, "ePUB");
				} else if (format.equals(RMBook.RMMimeTypes.PDF.toString())) {
					setTextFieldInDialog(dialog, R.id.library_book_format, "PDF");
				} else if (format.equals(RMBook.RMMimeTypes.ACSM.toString())) {
					setTextFieldInDialog(dialog, R.id.library_book_format, "ACSM");
				}

				if (library.lastRequestedMetadata.containsKey("dc_creator")) {
					String author = library.lastRequestedMetadata.getAsString("dc_creator");
					setTextFieldInDialog(dialog, R.id.library_book_author, author);
				}

				if (library.lastRequestedMetadata.containsKey("dc_publisher")) {
					setTextFieldInDialog(dialog, R.id.library_book_publisher, library.lastRequestedMetadata.getAsString("dc_publisher"));
				}

				// The language code is turned into a display name in the default locale, for
				// example "fr" shows as "French" on an English device; a stored null shows an
				// empty field.
				if (library.lastRequestedMetadata.containsKey("dc_language")) {
					String lang = library.lastRequestedMetadata.getAsString("dc_language");
					if (lang != null) {
						Locale loc = new Locale(lang);
						setTextFieldInDialog(dialog, R.id.library_book_language, loc.getDisplayName());
					} else {
						setTextFieldInDialog(dialog, R.id.library_book_language, "");
					}
				}

				if (library.lastRequestedMetadata.containsKey("dc_description")) {
					setTextFieldInDialog(dialog, R.id.library_book_description, library.lastRequestedMetadata.getAsString("dc_description"));
				}
				break;
			}
			// These dialogs have no text that changes after creation, so there is nothing to
			// refresh.
			case PASSWORD_ALERT:
			case INCORRECT_PASSWORD_ALERT:
			case ACCOUNT_JOIN_ALERT:
			case ACCOUNT_JOIN_SUCCESS:
			case RMSDK_BUSY:
				break;
			// Generic errors show the current lastErrorMessage; when it equals the not-activated
			// message the title is replaced too.
			default: {
				if (library.lastErrorMessage.equals(getString(R.string.ADEPT_CORE_USER_NOT_ACTIVATED))) {
					((AlertDialog) dialog).setTitle("Wrong Adobe ID");
				}
				((AlertDialog) dialog).setMessage(library.lastErrorMessage);
				break;
			}
			}
		}
	}

	/**
	 * Binds grid cells by view id; returning true tells SimpleCursorAdapter the view is done,
	 * false lets it do its default binding.
	 */
	private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {

		public ListViewBinder() {
			

		}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (cursor != null) {
				switch (view.getId()) {
				// Titles are greyed out for rows still waiting for fulfillment (status 1), but
				// only while the device is activated.
				case R.id.library_book_title: { // Set book title.
					((TextView) view).setText(cursor.getString(columnIndex));
					if (cursor.getInt(cursor.getColumnIndex("fulfillment_status")) == 1
							&& DRMProcessorClient.getInstance().isDeviceActivated()) {
						((TextView) view).setTextColor(getResources().getColor(R.color.list_item_disabled));
					} else {
						((TextView) view).setTextColor(getResources().getColor(R.color.list_item_default));
					}
					return true;
				}
				// For a pending row on an activated device, the author line shows the formatted
				// fulfillment error in grey, or the "pending" text when there is no error; every
				// other row shows the author.
				case R.id.library_book_author: { // Set author.
					if (cursor.getInt(cursor.getColumnIndex("fulfillment_status")) == 1
							&& DRMProcessorClient.getInstance().isDeviceActivated()) {
						if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("fulfillment_error")))) {
							String error = cursor.getString(cursor.getColumnIndex("fulfillment_error"));
							error = dlreader.formatErrorMessage(error);
							((TextView) view).setText(error);
							((TextView) view).setTextColor(getResources().getColor(R.color.list_item_disabled));
						} else {
							((TextView) view).setText(getString(R.string.pending));
							((TextView) view).setTextColor(getResources().getColor(R.color.list_item_default));
						}
					} else {
						((TextView) view).setText(cursor.getString(columnIndex));
						((TextView) view).setTextColor(getResources().getColor(R.color.list_item_default));
					}
					return true;
				}
                // Claimed without changes, so the adapter does not try its default text or image
                // binding of fulfillment_status onto the item layout.
                case R.id.item_layout: {
                    return true;
                }
				// Thumbnail order: a server URL for the file name, then a PNG recorded in
				// thumbnail_url, otherwise the placeholder plus a background render. The render
				// writes thumbnail_url to the row, so a later bind finds the file on disk.
				case R.id.library_thumbnail: { // Set the thumbnail image.
					
					String filename = cursor.getString(cursor.getColumnIndex("file_name"));
					String url = getServerThumbnailUrl(filename);
					if (url != null) {
						((SmartImageView)view).setImageUrl(url, R.drawable.book, android.R.color.white);
					} else {
						String thumbnailFileUrl = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
						Bitmap thumbnail = getLibraryThumbnail(thumbnailFileUrl);
						if (thumbnail == null) { // Create a thumbnail.
							String bookFileUrl = DLReaderApplication.getBookPathFromFilename(cursor.getString(cursor.getColumnIndex("file_name")));
							Uri bookURI = ContentUris.withAppendedId(
									DLReaderDataCommon.Books.CONTENT_URI, cursor.getLong(cursor
											.getColumnIndex("_id")));
							generateThumbnailInBackground(bookFileUrl, bookURI);
							((SmartImageView)view).setImageResource(R.drawable.book);
						} else {
							((SmartImageView) view).setImageBitmap(thumbnail);
						}
					}
					return true;
				}
				default:
					return false;
				}
			}
			// A null cursor is left to the adapter's default handling.
			return false;
		}

	}
	
	/**
	 * Pair of values carried from a failed book load to a later joinAccounts call.
	 */
	private class JoinAccountsInfo {

		public String username = null;
		public String operatorURL = null;

		public JoinAccountsInfo(String username, String operatorURL) {
			this.username = username;
			this.operatorURL = operatorURL;
		}
	}

	/**
	 * Sort the list of books in the database and reload the cursorAdapter.
	 * 
	 * @param col
	 *            String colomn to sort by.
	 * @param sort
	 *            String sort order. Either "ASC" for ascending or "DESC" for
	 *            descending.
	 */
	private void updateCursor(String col, String sort) {
		// Set before refreshList because restartLoader calls onCreateLoader, which reads
		// mSortOrder; the choice is then saved so onCreateView restores it next time.
		mSortOrder = col + " " + sort;
		refreshList(false);
		viewerPreferencesEditor.putString("sortOrder", col); // Store the sort
																// order
																// preference.
		viewerPreferencesEditor.putString("sortAscDesc", sort); // Store the sort
																// order
																// preference.
		viewerPreferencesEditor.commit(); // Commit the preference change.

	}

	/**
	 * Scans for documents and adds them to the database, unless the database
	 * is currently loading.
	 */
	public void scanDocumentDirectory() {

		// A scan asked for while the query is loading is dropped; onLoadFinished makes up for the
		// first one by scanning once after the first load.
		if (!mLoadingDb) {
            dlreader.getLibraryHelper().scanForDocuments(true);

		}
	}

	/**
	 * Opens the most recently read book, as determined by the
	 * bookPreferences_most_recent value in SharedPreferences. If that book is
	 * not available, opens the book most recently read as determined by a
	 * sorted cursor query on the database.
	 */
	public void readMostRecentBook() {

		// -1 means no most-recent book has been recorded.
		SharedPreferences bookPrefs = getActivity().getSharedPreferences("bookPreferences", Context.MODE_PRIVATE);

		long id = bookPrefs.getLong("bookPreferences_most_recent", -1);

		String[] projection = { "_id" };

		
		// The recorded id is checked against the database first, because the row can have been
		// deleted since; only an existing row is opened by id.
		if (id != -1) {
			// first check to see something, anything exist before trying to
			// read a specific book.
			
			boolean bookIsAvailable = false;
			currentBookURI = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, id);

			Cursor cursorCheck = getActivity().getContentResolver().query(currentBookURI, projection, null, null, null);
			if (cursorCheck != null && cursorCheck.moveToFirst()) {
				bookIsAvailable = true;
			}
			
			if (cursorCheck != null) {
				cursorCheck.close();
			}

			if (bookIsAvailable) {
				readBook(id);
				return;
			}
		}

		
		// Fallback: opens the first row of a query sorted by date_last_read DESC, which is the
		// most recently read book; an empty library opens nothing.
		Cursor cursor = null;
	
		cursor = getActivity().getContentResolver().query(DLReaderDataCommon.Books.CONTENT_URI, projection, null, null, "date_last_read DESC");
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
					readBook(bookId);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Opens a book with filename filename. If filename does not exist, nothing
	 * is done and the function returns immediately.
	 * 
	 * @param filename
	 *            String Filename of the book to be read.
	 */
	public void readBook(String filename) {
        // The row is found by the full path built from the file name; when there is no row,
        // currentBookURI becomes null and nothing happens.
        currentBookURI = dlreader.getLibraryHelper().getBookUri(DLReaderApplication.getBookPathFromFilename(filename));
		if (currentBookURI != null) {
			Cursor cursor = null;
			try {
				String[] projection = { "fulfillment_status", "fulfillment_error" };
				cursor = getActivity().getContentResolver().query(currentBookURI, projection, null, null, null);
				if (cursor == null) {
					return;
				}
				// The row URI can exist without data; then the current book is cleared and nothing
				// is opened.
				if (!cursor.moveToFirst()) {
					currentBookURI = null;
					return;
				}
				int currentBookId = dlreader.getLibraryHelper().getBookID(DLReaderApplication.getBookPathFromFilename(filename));

				// 1. Set this book to most-recent book opened.
				SharedPreferences bookPrefs = getActivity().getSharedPreferences("bookPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = bookPrefs.edit();
				editor.putLong("bookPreferences_most_recent", currentBookId);
				editor.commit();
				// 2. Check activation/fulfillment status of book.
				int needsFulfillment = cursor.getInt(cursor.getColumnIndex("fulfillment_status"));
				// Status 0 means the file is ready and is loaded. Otherwise an activated device
				// shows the stored fulfillment error, but only when one exists, and an unactivated
				// device shows the activation prompt.
				if (needsFulfillment == 0) {
					loadBook(filename);
				} else {
					if (DRMProcessorClient.getInstance().isDeviceActivated()) {
						String fulfillmentError = cursor.getString(cursor.getColumnIndex("fulfillment_error"));
						if (fulfillmentError != null && fulfillmentError.length() > 0) {
							showErrorBox(dlreader.formatErrorMessage(fulfillmentError));
						}
					} else {
						showActivationBox();
					}
				}

			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

	}

	/**
	 * Opens a book file on the SDK executor. A busy SDK gives the busy dialog; otherwise a
	 * progress dialog is shown, the book object is created within 500 ms, and loading is queued on
	 * the same executor. The result is handled by loadingFinished, which dismisses the progress
	 * dialog.
	 */
	private void loadBook(final String filename) {

		if (dlreader.isRmsdkBusy()) {
			showDialog(RMSDK_BUSY);

		} else {

			if (progress == null) {
				progress = new ProgressDialog(getActivity());
				progress.setCancelable(false);
				progress.setMessage("Please Wait");
				progress.show();
			}
			final String filepath = DLReaderApplication.getBookPathFromFilename(filename);
			// The book object is created on the SDK executor, with the smaller DPI axis as its
			// resolution.
			final Runnable createBook = new Runnable() {
				public void run() {
					dlreader.currentBook = new JBRMBook(filepath, Math.min(metrics.xdpi, metrics.ydpi));
				}
			};
			
			// Posted with runOnUiThread, which runs it at once when already on the UI thread, so
			// the wait below can block the caller for up to 500 ms.
			Runnable submitRMSDK = new Runnable() {
				public void run() {
					final Future<?> futureBook = DLReaderApplication.submitRMSDKOperation(createBook);
					
					try {
						// A timeout, interruption or failure to create the book is caught below,
						// dismisses the progress dialog and shows the busy dialog instead of
						// loading.
						futureBook.get(500, TimeUnit.MILLISECONDS);
						// load the book from the local filesystem for display
						Runnable loadBook = new Runnable() {
							@Override
							public void run() {
								dlreader.currentBook.load(getActivity());
								dlreader.pruneInvalidBookmarks(currentBookURI.getLastPathSegment(), dlreader.currentBook);
							}
						};
						DLReaderApplication.submitRMSDKOperation(loadBook);
					} catch (Exception e) {
						e.printStackTrace();
						progress.dismiss();
						showDialog(RMSDK_BUSY);
						
					}
					
				}
			};
			
			//Post on UI thread
			getActivity().runOnUiThread(submitRMSDK);
			
		}

	}

	/**
	 * Opens the book in the database represented by id. Shows the activation
	 * prompt if the device is not activated.
	 * 
	 * @param id
	 *            long Database row ID of Book.
	 */
	
	public void readBook(long id) {
		// Unactivated devices get the activation prompt and the row is not read at all.
		if (!DRMProcessorClient.getInstance().isDeviceActivated()) {
			showActivationBox();
		} else {
			
			String[] projection = new String[] { "file_name", "fulfillment_status", "fulfillment_error" };

			// 1. Set this book to most-recent book opened and then check
			// activation/fulfillment status of book.
			currentBookURI = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, id);
			Cursor cursor = getActivity().getContentResolver().query(currentBookURI, projection, null, null, null);
			cursor.moveToFirst();
			SharedPreferences bookPrefs = getActivity().getSharedPreferences("bookPreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = bookPrefs.edit();
			editor.putLong("bookPreferences_most_recent", id);
			editor.commit();
			int needsFulfillment = cursor.getInt(cursor.getColumnIndex("fulfillment_status"));
			// Status 0 means the book is ready; the file name from the row is handed to loadBook,
			// which builds the full path.
			if (needsFulfillment == 0) {
				String filename = cursor.getString(cursor.getColumnIndex("file_name"));
				loadBook(filename);
			} else {
				if (DRMProcessorClient.getInstance().isDeviceActivated()) {
					String fulfillmentError = cursor.getString(cursor.getColumnIndex("fulfillment_error"));
					if (fulfillmentError != null && fulfillmentError.length() > 0) {
						showErrorBox(dlreader.formatErrorMessage(fulfillmentError));
					}
				} else {
					showActivationBox();
				}
			}

			cursor.close();

		}
	}

	/**
	 * The grid is backed by a cursor adapter, so id is the row's _id and can go straight to
	 * readBook.
	 */
	public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
		readBook(id);
	}
	
	/**
	 * Bus handler for the end of a fulfillment; passes the error set and the downloaded file
	 * location on.
	 */
	@Subscribe
	public void onBookFulfilled(BusEvents.OnBookFulfilled e){
		fulfillmentFinished(e.getErrors(), e.getBookLocation());
	}

	/**
	 * Records the outcome of a fulfillment on the book's row and ends the fulfilling state. UI
	 * work goes through runOnUiThread, so it can be called from any thread. A missing row, a
	 * failure, a known format and an unknown format each end differently, as the branches below
	 * show.
	 */
	protected void fulfillmentFinished(final Set<String> errors, final String bookLocation) {
		Runnable dismissProgress = new Runnable() {
			@Override
			public void run() {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
					progress = null;
				}
			}
		};

		if (errors != null && !errors.isEmpty()) {
			for (String error : errors) {
				Log.e(TAG, "Fulfillment error returned: " + error);
			}
		}

		getActivity().runOnUiThread(dismissProgress);

		// The fulfillment id is the row URI of the book being fulfilled; its current title is
		// needed to decide whether to rename it.
		Uri updateUri = DRMProcessorClient.getInstance().getFulfillmentId();
		String[] projection = new String[] { "file_name", "dc_format", "dc_title", "thumbnail_url", "fulfillment_status", "fulfillment_error" };
		Cursor cursor = getActivity().getContentResolver().query(updateUri, projection, null, null, null);
		// The row was deleted during the fulfillment, so only the fulfilling flag is cleared and
		// no list refresh happens.
		if (!cursor.moveToFirst()) {
			cursor.close();
			// The book's row is gone, but the fulfilment has ended all the same
			DRMProcessorClient.getInstance().setFulfilling(false);
		} else {
			ContentValues values = new ContentValues();
			String fileFormatError = null;
			String mostSevereError = dlreader.getMostSevereError(errors);

			// An empty location means the download failed or was aborted: the most severe error is
			// stored on the row, and shown only when the DRM client says errors should be
			// displayed.
			if (TextUtils.isEmpty(bookLocation)) {
				// Failed or aborted download: record the error on the
				// book's row.
				values.put("fulfillment_error", mostSevereError);

				if (DRMProcessorClient.getInstance().shouldDisplayError()) {
					final String message = mostSevereError;
					Runnable displayError = new Runnable() {
						public void run() {
							showErrorBox(dlreader.formatErrorMessage(message));
						}
					};
					getActivity().runOnUiThread(displayError);
				}
			} else {

				// The format is taken from the file extension; anything other than .epub or .pdf
				// is an unknown type and the row is deleted below.
				if (bookLocation.endsWith(".epub")) {
					values.put("dc_format", "application/epub+zip");
				} else if (bookLocation.endsWith(".pdf")) {
					values.put("dc_format", "application/pdf");
				} else {
					fileFormatError = getString(R.string.ADEPT_DOCUMENT_TYPE_UNKNOWN);
				}

				if (fileFormatError == null) {
					String fulfilledFilename = DLReaderApplication.getBookFilenameFromPath(bookLocation);
					// Successfully downloaded a new book -- update its
					// record in the library.
					values.put("file_name", fulfilledFilename);
					values.put("fulfillment_status", 0);
					// A success with no error stores an empty string, which the binder and
					// readBook treat as "no error".
					if (TextUtils.isEmpty(mostSevereError)) {
						// store an empty error rather than null
						mostSevereError = "";
					}
					values.put("fulfillment_error", mostSevereError);
					// update title if downloaded book was acsm file
					if (cursor.getString(cursor.getColumnIndex("dc_title")).toLowerCase().endsWith(".acsm")) {
						values.put("dc_title", bookLocation);
					}
				} else {
					// remove this entry from the database
					final String errorString = fileFormatError;
					Runnable displayError = new Runnable() {
						public void run() {
							showErrorBox(errorString + "\n" + bookLocation);

						}
					};
					getActivity().runOnUiThread(displayError);
					getActivity().getContentResolver().delete(updateUri, null, null);
				}
			}
			cursor.close();

			// The row is updated only when the format was known; for an unknown format it was
			// already deleted above.
			if (fileFormatError == null) {
				try {
					getActivity().getContentResolver().update(updateUri, values, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			DRMProcessorClient.getInstance().setFulfilling(false);
			refreshList(false);
		}

	}

	/**
	 * On success, opens the URI returned by the join in a viewer activity; otherwise logs every
	 * error and shows the most severe one. Both paths post to the UI thread.
	 */
	protected void joinAccountsFinished(final Set<String> errors, final Uri joinAccountsUri) {
		if (errors.isEmpty()) {
			// A new Uri is parsed from the string, so the posted runnable holds its own instance.
			final Uri joinAccountsUriClone = Uri.parse(joinAccountsUri.toString());
			Runnable startIntent = new Runnable() {
				public void run() {
					Intent joinAccounts = new Intent(Intent.ACTION_VIEW);
					joinAccounts.setData(joinAccountsUriClone);
					startActivity(joinAccounts);
				}
			};
			getActivity().runOnUiThread(startIntent);
		} else {
			if (errors != null && !errors.isEmpty()) {
				for (String error : errors) {
					Log.e(TAG, "Join Accounts error returned: " + error);
				}
			}

			final String message = dlreader.getMostSevereError(errors);
			Runnable displayError = new Runnable() {
				public void run() {
					showErrorBox(dlreader.formatErrorMessage(message));
				}
			};
			getActivity().runOnUiThread(displayError);
		}

	}

	/**
	 * Callable from any thread; the dialog is shown on the UI thread.
	 */
	public void presentIncorrectPassword() {

		Runnable presentIncorrectPassword = new Runnable() {
			public void run() {

				showIncorrectPasswordBox();
			}
		};

		getActivity().runOnUiThread(presentIncorrectPassword);

	}

	/**
	 * Callable from any thread, for example from the SDK when a book needs a password.
	 */
	public void askUserForPassword() {
		Runnable askForPassword = new Runnable() {
			@Override
			public void run() {
				showPasswordBox();
			}
		};
		getActivity().runOnUiThread(askForPassword);
	}

	/**
	 * Handles the result of loading dlreader.currentBook on the UI thread. A loaded book with no
	 * process errors gets its metadata written and is opened in the reader. State errors are
	 * shown, except that a "user not activated" error on an online, activated device first tries
	 * to activate joined accounts. Other process errors are shown and the book is closed.
	 */
	public void loadingFinished() {
		Runnable finishLoading = new Runnable() {
			public void run() {
				boolean isActivatingJoinedAccounts = false;

				if (dlreader.currentBook != null) {
					final Collection<String> stateErrors = dlreader.currentBook.getStateErrorMessages();
					
					final Collection<String> processErrors = dlreader.currentBook.getProcessErrorMessages();
					// Closing is always queued on the SDK executor, where the book was created and
					// loaded.
					final Runnable closeBook = new Runnable() {
						public void run() {
							dlreader.currentBook.close();
							dlreader.currentBook = null;
						}
					};


					// A null error collection skips this success path as well as the error
					// branches below.
					if (processErrors != null && processErrors.size() == 0 && dlreader.currentBook.isLoaded()) {
						String fileUrl = dlreader.currentBook.getFileUrl();
						String filename = DLReaderApplication.getBookFilenameFromPath(fileUrl);

						// The row is looked up again from the book's own path, so currentBookURI
						// matches the file that was actually loaded.
						Uri bookUri = dlreader.getLibraryHelper().getBookUri(fileUrl);

						if (bookUri != null) {
							currentBookURI = bookUri;

							// Get metadata from the RMBook.
							ContentValues values = dlreader.getLibraryHelper().getMetadataFromRMSDK(dlreader, dlreader.currentBook, "", "");
							values.put("file_name", filename);
							try {
								getActivity().getContentResolver().update(currentBookURI, values, null, null);

							} catch (IllegalArgumentException e) {
                                RMLog.d("DL Reader [LibraryFragment]", "Caught IllegalArgumentException" + e.toString());
							} catch (NullPointerException e) {
								Log.e(TAG, "Caught NullPointerException while updating metadata", e);
							}

							// The page direction is set up before the reader starts, and the
							// reader receives the row URI as its "uri" extra.
							dlreader.currentBook.initializePageProgressionDirection();
							Intent readIntent = new Intent(getActivity(), JBReadActivity.class);
							readIntent.putExtra("uri", currentBookURI);
							startActivity(readIntent);
						} else {
							String errorMsg = null;
							if (fileUrl != null) { // The file URL is known and can be logged.
								errorMsg = String.format("Could not open book at: %s. URI is null.", fileUrl);
							} else {
								errorMsg = "Could not open book. URI is null.";
							}
							Log.e(TAG, errorMsg);
							// Clean up the book object
							DLReaderApplication.submitRMSDKOperation(closeBook);
						}
					} else if (stateErrors != null && stateErrors.size() > 0) {
						Runnable displayStateErrors = new Runnable() {
							public void run() {
								showErrors(stateErrors);
							}
						};
						String mostSevereError = dlreader.getMostSevereError(stateErrors);
						// The most severe state error is split on spaces into code, user id and
						// operator, for example "CODE u1 op1" gives tokens[1] = "u1" and tokens[2]
						// = "op1"; the join path needs all three tokens.
						String[] tokens = mostSevereError.split(" ");
						String errorCode = tokens[0];
						if (errorCode.equals("E_ADEPT_CORE_USER_NOT_ACTIVATED") && tokens.length >= 3 && DRMProcessorClient.getInstance().isDeviceActivated() 
								&& JBDLReaderApplication.isOnline(getActivity())) {
							String bookUserID = tokens[1];
							String operatorURL = tokens[2];
							// The progress dialog stays up while activation runs;
							// activateJoinedAccounts either reloads the book or dismisses it
							// itself.
							isActivatingJoinedAccounts = true;
							activateJoinedAccounts(bookUserID, displayStateErrors);
							lastJoinAccountsInfo = new JoinAccountsInfo(bookUserID, operatorURL);
						} else {
							displayStateErrors.run();
							// Clean up the book object
							DLReaderApplication.submitRMSDKOperation(closeBook);
						}
					} else if (processErrors != null && processErrors.size() > 0) {
						showErrors(processErrors);
						// Clean up the book object
						DLReaderApplication.submitRMSDKOperation(closeBook);
					}
				}
				// Only a joined-account activation keeps the progress dialog; every other outcome
				// dismisses it here.
				if (progress != null) {
					if (!isActivatingJoinedAccounts) {
						progress.dismiss();
						progress = null;
					}
				}
			}
		};
		getActivity().runOnUiThread(finishLoading);
	}

	/**
	 * Queued on the SDK executor, this registers a one-shot listener and starts activation of
	 * joined accounts. When it finishes, the book is reopened if an activation record for the
	 * book's user now exists. Otherwise the book is closed, the progress dialog dismissed and the
	 * join-accounts prompt shown. The displayStateErrors argument is not used by the shown code.
	 */
	protected void activateJoinedAccounts(final String bookUserID, final Runnable displayStateErrors) {
		final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
		Runnable activateJoinedAccounts = new Runnable() {
			@Override
			public void run() {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onActivationFinished(Set<String> errors) {
						// Unregistered first so the listener handles exactly one activation
						// result.
						drmClient.unregisterListener(this);
						List<RMActivationRecord> activations = drmClient.getActivationsWithCredentials();
						boolean userFound = false;
						if (activations != null) {
							for (RMActivationRecord activation : activations) {
								// The book's user counts as activated only if some activation
								// record carries exactly that user id; errors are only logged and
								// do not decide the outcome.
								if (activation.getUserID().equals(bookUserID)) {
									userFound = true;
									break;
								}
							}
						}
						for (String error : errors) {
							Log.w(TAG, "Error reported while activating joined accounts: " + error);
						}
						if (userFound) { // Joined account was activated.
							// Try reopening the book.
							RMLog.d(TAG, "Activated joined account for " + bookUserID + "\nRetry opening book...");
							// The book is closed and created again from the same file so the new
							// activation applies, and the reload runs on this listener's thread.
							final String bookToOpen = dlreader.currentBook.getFileUrl();
							dlreader.currentBook.close();
							dlreader.currentBook = new JBRMBook(bookToOpen, Math.min(metrics.xdpi, metrics.ydpi));
							dlreader.currentBook.load(getActivity());
							dlreader.pruneInvalidBookmarks(currentBookURI.getLastPathSegment(), dlreader.currentBook);
							
						} else { // Did not include joined account -- prompt
									// for join accounts.
							Log.d(TAG, "Activated joined accounts; did not include: " + bookUserID);
							dlreader.currentBook.close();
							dlreader.currentBook = null;
							Runnable dismissProgressDialog = new Runnable() {
								public void run() {
									if (progress != null) {
										progress.dismiss();
										progress = null;
									}
								}
							};
							getActivity().runOnUiThread(dismissProgressDialog);
							Runnable promptJoinAccounts = new Runnable() {
								public void run() {
									showDialog(ACCOUNT_JOIN_ALERT);
								}
							};
							getActivity().runOnUiThread(promptJoinAccounts);
						}
					}
				};
				drmClient.registerListener(drmListener);
				drmClient.activateJoinedAccounts();
			}
		};
		DLReaderApplication.submitRMSDKOperation(activateJoinedAccounts);
	}

	/**
	 * Starts an account join for the user and operator captured by loadingFinished, with a
	 * one-shot listener that forwards the result to joinAccountsFinished. Offline, it shows a
	 * network error. The captured info is cleared after every attempt, so a second join needs a
	 * new failed load.
	 */
	protected void joinAccounts() {
		if (lastJoinAccountsInfo == null) {
			RMLog.w(TAG, "WARNING: Could not join accounts; join account info not provided");
		} else {
			if (JBDLReaderApplication.isOnline(getActivity())) {
				DRMProcessorClientListener drmListener = new DRMProcessorClientAdapter() {
					@Override
					public void onJoinAccountsFinished(Set<String> errors, Uri joinAccountsUri) {
						DRMProcessorClient.getInstance().unregisterListener(this);
						joinAccountsFinished(errors, joinAccountsUri);
					}
				};
				DRMProcessorClient.getInstance().registerListener(drmListener);
				DRMProcessorClient.getInstance().joinAccounts(lastJoinAccountsInfo.username, lastJoinAccountsInfo.operatorURL, "");
			} else {
				showErrorBox(getString(R.string.account_join_error_network));
			}
			lastJoinAccountsInfo = null;
		}
	}

	/**
	 * Reads a voucher file and stops at the first start tag named "success" or "error" (case
	 * ignored), showing the join-success dialog or a join error. Returns true only when one of
	 * those tags was found; an empty name, missing file, parse or IO error returns false and shows
	 * nothing.
	 */
	protected boolean processAccountJoinResult(String filename) {

		// Looks for a <success> or <error> element in the ACSM file.

		boolean result = false;
		boolean isSuccessAcsm = false;
		boolean isErrorAcsm = false;

		if (TextUtils.isEmpty(filename)) {
			Log.w(TAG, "Could not processAccountJoinResult() for null or empty filename.");
		} else {
			InputStreamReader acsmStreamReader = null;
			FileInputStream acsmStream = null;
			try {
				acsmStream = new FileInputStream(filename);
				acsmStreamReader = new InputStreamReader(acsmStream);
				XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
				xppFactory.setNamespaceAware(true);
				XmlPullParser parser = xppFactory.newPullParser();
				parser.setInput(acsmStreamReader);
				int token = parser.getEventType();
				// The loop ends at the end of the document or as soon as a result tag is seen, so
				// later tags are never read.
				while (token != XmlPullParser.END_DOCUMENT && !result) {
					switch (token) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						if (tagName.equalsIgnoreCase("success")) {
							result = true;
							isSuccessAcsm = true;
						} else if (tagName.equalsIgnoreCase("error")) {
							result = true;
							isErrorAcsm = true;
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					token = parser.next();
				}
			} catch (FileNotFoundException e) {
				Log.w(TAG, "Could not processAccountJoinResult(); file not found: " + filename, e);
				result = false;
			} catch (XmlPullParserException e) {
				Log.w(TAG, "Could not processAccountJoinResult(); XML parser error: " + filename, e);
				result = false;
			} catch (IOException e) {
				Log.w(TAG, "Could not processAccountJoinResult(); IO error: " + filename, e);
				result = false;
			} finally {
				// Stream and reader are closed separately, each in its own try, so a failing close
				// of one still lets the other be attempted.
				if (acsmStream != null) {
					try {
						acsmStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (acsmStreamReader != null) {
					try {
						acsmStreamReader.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			if (result) {
				if (isSuccessAcsm) {
					showDialog(ACCOUNT_JOIN_SUCCESS);
				} else if (isErrorAcsm) {
					showErrorBox(getString(R.string.account_join_error));
				}
			}
		}
		return result;
	}

	/**
	 * Logs every error except those equal to the most severe one, then shows only the most severe,
	 * formatted; a null most-severe value shows nothing.
	 */
	public void showErrors(Collection<String> errors) {
		String maxSeverityMessage = dlreader.getMostSevereError(errors);
		for (String error : errors) {
			if (error.compareTo(maxSeverityMessage) != 0) {
                RMLog.w("DL Reader [LibraryFragment]", "Document error: " + error);
			}
		}
		if (maxSeverityMessage != null) {
			showErrorBox(dlreader.formatErrorMessage(maxSeverityMessage));
		}
	}

	// Prompt user for activation.
	private void showActivationBox() {
		showDialog(TWO_BUTTON_ALERT);
	}

	private void showIncorrectPasswordBox() {
		showDialog(INCORRECT_PASSWORD_ALERT);
	}

	/**
	 * The dialog's arguments carry the id and this fragment's tag, which LibraryDialog uses to
	 * find this fragment and read its fields.
	 */
	private void showDialog(int id) {
		DialogFragment dialog = new LibraryDialog();
		Bundle args = new Bundle();

		// The dialog finds this fragment again through its tag.
		args.putInt("id", id);
		args.putString("libraryTag", getTag());
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "LibraryDialog");
	}

	
	// Open password dialog.
	private void showPasswordBox() {
		showDialog(PASSWORD_ALERT);
	}

	// Error allert.
	private void showErrorBox(String errorMessage) {
		// A null message is ignored; otherwise the message is stored first because the dialog
		// reads lastErrorMessage when it is built and resumed.
		if (errorMessage != null) {
			lastErrorMessage = errorMessage;
			showDialog(ONE_BUTTON_ALERT);
		}
	}

	/**
	 * Book paths for which thumbnail generation has already been requested.
	 */
	private HashMap<String, Boolean> mThumbnailsInProcess;


    /**
     * Maps a book file name to its server thumbnail URL. Rows found in the purchased table are
     * cached even when their URL is null, which sends later binds straight to the local thumbnail;
     * file names not found there are queried again on every bind. refreshList(true) clears it.
     */
    protected Map<String, String> mServerUrlCache = new HashMap<String, String>();

	

	/**
	 * Generates a thumbnail for a book that has been added to the content
	 * provider & SQLite database.
	 * 
	 * Submits the thumbnail creation to the thumbnail executor. This method
	 * returns immediately, and does not block until the book is opened and the
	 * thumbnail is created. Each book path is only submitted once.
	 * 
	 * @param bookPath
	 *            String
	 * @param bookRow
	 *            Uri
	 * @return false if the submission failed, true otherwise
	 */
	private boolean generateThumbnailInBackground(final String bookPath, Uri bookRow) {
		// A path is marked before the job is submitted and never unmarked, so repeated binds of
		// the same cell submit at most one job per map lifetime, even if that job fails.
		boolean result = true;
		
		Boolean thumbnailStatus = mThumbnailsInProcess.get(bookPath);
        RMLog.d("DL Reader [LibraryFragment]", "Call to generateThumbnailInBackground() for: " + bookPath.substring(bookPath.lastIndexOf("/")));
		if (thumbnailStatus == null) {
			
			mThumbnailsInProcess.put(bookPath, true);
			final String bookURI = new String(bookPath);
			final Uri row = bookRow;
			try {

				Runnable generateThumbnail = new Runnable() {
					public void run() {
						// A separate book object, not dlreader.currentBook, so rendering does not
						// touch the book being read; it is closed in finally whether or not
						// loading or rendering succeeded.
						RMBook rmBook = new RMBook(bookURI, Math.min(metrics.xdpi, metrics.ydpi));
						try {
							rmBook.load();
							if (rmBook.isLoaded()) {
								// Render the thumbnail image and store it.
								createThumbnail(row, rmBook);
							} else {
								RMLog.w(TAG, "generateThumbnailInBackground(): Could not load book " + bookURI);
							}
						} finally {
							// Closed whether or not the book loaded or the thumbnail was made
							rmBook.close();
						}
					}
				};
				// Rejected submissions come back as IllegalArgumentException and yield false; the
				// path stays marked.
				DLReaderApplication.submitThumbnailOperation(generateThumbnail);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Caught IllegalArgumentException in generateThumbnailInBackground()", e);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Crops the white border around a rendered page. The first and last non-white pixels in
	 * row-major order give the top and bottom rows, and first guesses of the left and right
	 * margins. Both guesses are then reduced to the narrowest white margin of any row in between.
	 * Images more than 75% white are returned unchanged.
	 */
	private Bitmap cropBorderFromBitmap(Bitmap img) {
		int width = img.getWidth();
		int height = img.getHeight();
		int borderLeft = 0;
		int borderRight = 0;
		int borderTop = 0;
		int borderBottom = 0;
		int[] pixels = new int[width * height];
		img.getPixels(pixels, 0 /* offset */, width /* stride */, 0, 0, width, height);
		int borderStart = 0;
		int borderEnd = 0;
		// Only fully opaque pure white (ARGB 0xFFFFFFFF) counts as border; any other value is
		// content.
		int borderColor = 0xFFFFFFFF;
		int pixelCount = pixels.length;
		for (int i = 0; i < pixelCount; i++) {
			if (pixels[i] != borderColor) {
                RMLog.v("DL Reader [LibraryFragment]", "Cropping the bitmap--First non-white pixel: " + pixels[i]);
				borderStart = i;
				break;
			}
		}
		// Counts white pixels over the whole image: the leading run before borderStart plus every
		// white pixel after it. For example, 8,000 white pixels out of 100x100 gives 0.8, above
		// the threshold, so nothing is cropped.
		int whitePixelCount = borderStart;
		for (int i = borderStart + 1; i < pixelCount; i++) {
			if (pixels[i] == borderColor) {
				whitePixelCount++;
			}
		}
		if ((double) whitePixelCount / (double) pixelCount > THUMBNAIL_CLIP_THRESHOLD) {
			// If more than 75% is white, don't clip any of it
			return img;
		}
		for (int i = pixelCount - 1; i >= 0; i--) {
			if (pixels[i] != borderColor) {
                RMLog.v("DL Reader [LibraryFragment]", "Cropping the bitmap--Last non-white pixel: " + pixels[i]);
				// borderEnd is the length of the trailing white run; for example, a last non-white
				// pixel at index 9,899 of 10,000 gives 100.
				borderEnd = pixelCount - 1 - i;
				break;
			}
		}

		// Run lengths become rows and columns; with width 100, a borderStart of 1,005 means 10
		// full white rows on top and a left margin guess of 5.
		borderLeft = borderStart % width;
		borderRight = borderEnd % width;
		borderTop = borderStart / width;
		borderBottom = borderEnd / width;

		// The left margin shrinks to the shortest white run at the start of any kept row, so no
		// row loses content.
		for (int row = borderTop; row < height - borderBottom; row++) {
			int j = 0;
			while (j < borderLeft) {
				if (pixels[row * width + j] == borderColor) {
					j++;
				} else {
					break;
				}
			}
			borderLeft = Math.min(borderLeft, j);
		}

		// Same for the right margin, counting white pixels backwards from each kept row's last
		// pixel.
		for (int row = borderTop; row < height - borderBottom; row++) {
			int j = 0;
			while (j < borderRight) {
				if (pixels[(row + 1) * width - j - 1] == borderColor) {
					j++;
				} else {
					break;
				}
			}
			borderRight = Math.min(borderRight, j);
		}

		return Bitmap.createBitmap(img, borderLeft, borderTop, (width - borderLeft - borderRight), (height - borderTop - borderBottom));
	}

	/**
	 * Reads the thumbnail image from disk.
	 * 
	 * @param thumbnailFileUrl
	 *            String file location of the thumbnail
	 * 
	 */
	private Bitmap getLibraryThumbnail(String thumbnailFileUrl) {
		// Returns null for a null path, a missing file, an undecodable file or lack of memory,
		// which the binder treats as "generate a thumbnail".
		Bitmap result = null;
	
		if (thumbnailFileUrl != null) {
			File thumbnailFile = new File(thumbnailFileUrl);
			if (thumbnailFile != null && thumbnailFile.exists()) {

				try {

					BitmapFactory.Options thumbnailOpts = new BitmapFactory.Options();
					// Turning off scaling decodes the PNG at its stored pixel size, without
					// density scaling.
					thumbnailOpts.inScaled = false;
					result = BitmapFactory.decodeFile(thumbnailFileUrl, thumbnailOpts);
					

				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Creates a thumnail for the book, which has already been inserted into the
	 * content provider and database. Updates the book's row in the database to
	 * record the location of the file.
	 * 
	 * If an error is encountered this method will terminate quietly, allowing
	 * the placeholder book image to appear.
	 * 
	 * This method is run in the background on the thumbnail executor.
	 * Therefore it does not have direct access to the UI elements of Activity.
	 * 
	 * @param bookRow
	 *            Uri representing the table row for this book
	 * @param rmBook
	 *            RMBook the RM SDK object representing this book in the cache
	 * 
	 */
	private void createThumbnail(Uri bookRow, RMBook rmBook) {

		// check if thumbnail requires updating.
		String[] projection = { "thumbnail_url" };
		// Runs on the thumbnail executor. It skips rows that already have a thumbnail_url, so a
		// thumbnail is made at most once per row.
		Cursor cursor = getActivity().getContentResolver().query(bookRow, projection, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			String currentThumbnailURL = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
			if (currentThumbnailURL != null) {
				// Thumbnail is already here!
				cursor.close();
				return;
			}
			cursor.close();
		}

		StorageUtil storage = new StorageUtil();
		// A random name in the thumbnails folder, so two books never write to the same file.
		String tFileName = storage.getThumbnailsFolder() + "/" + UUID.randomUUID().toString() + ".png";
		File thumbFile = new File(tFileName);

		// Rendering happens only when storage is writable and the book can create a renderer;
		// otherwise no file is written and the row gets no thumbnail_url below.
		if (storage.isWritable() && rmBook.createRenderer()) {

			double bookAspect = 1;
			boolean isEpub = rmBook.getFileUrl().toLowerCase().endsWith(".epub");
			
			// ePub pages are rendered at a fixed aspect ratio and cropped
			// afterwards; PDF pages use their natural size.
			if (isEpub){
				// ePub pages use this fixed width-to-height ratio and have their white border
				// cropped later; PDFs use the ratio of their natural page size.
				bookAspect = 0.6923076923076923;
				
			} else {
				RectF bookSize = rmBook.getNaturalSize();
				bookAspect = bookSize.width() / bookSize.height();
			}
				
			DisplayMetrics dm = getResources().getDisplayMetrics();
			
			// The render area is always taken in portrait, short side as width, whatever the
			// device rotation.
			int renderDataWidth = Math.min(dm.widthPixels, dm.heightPixels);
			int renderDataHeight = Math.max(dm.widthPixels, dm.heightPixels);
			
			double daspect = (double)renderDataWidth / (double)renderDataHeight;

			// The render area is shrunk on one side to match the page ratio. For example, a
			// 1080x1920 screen (0.5625) and a 600x800 PDF page (0.75) give a 1080x1440 render.
			if (daspect > bookAspect) {
				renderDataWidth = (int) (renderDataHeight * bookAspect);
			} else if (daspect < bookAspect) {
				renderDataHeight = (int) (renderDataWidth / bookAspect);
			}
			// Create a new bitmap to draw on.
			Bitmap bitmap = Bitmap.createBitmap(renderDataWidth, renderDataHeight, Bitmap.Config.ARGB_8888);
			RMSurface surface = null;
			try {
				// An IOException leaves the surface null; the draw below is still called with it.
				surface = new RMSurface(bitmap);
			} catch (IOException e) {
                RMLog.d("DL Reader [LibraryFragment]", "CAUGHT IOEXCEPTION" + e.toString());
			}

			// Page numbers are turned off only while drawing the thumbnail, then turned back on
			// for the reader.
			rmBook.setPageNumberDisplay(false);
			rmBook.draw(surface);
			rmBook.setPageNumberDisplay(true);

			if (isEpub){
				// crop the white border
				bitmap = cropBorderFromBitmap(bitmap);
				
				// After cropping, the sizes come from the cropped bitmap, so scaling below uses
				// the real content size.
				renderDataWidth = bitmap.getWidth();
				renderDataHeight = bitmap.getHeight();
			}

			// Thumbnails fit inside a 180x260 box with the aspect ratio kept.
			double w = 180;
			double h = 260;
			
			
			// Then scale the bitmap down to fit within w x h, keeping the
			// aspect ratio.
			double wFactor = w / (double) renderDataWidth;
			double hFactor = h / (double) renderDataHeight;
			double factor;

			int scaledWidth = (int)w;
			int scaledHeight = (int)h;

			// The smaller factor wins so both sides fit. For example, 1080x1440 gives width factor
			// 0.1667 and height factor 0.1806, so the result is 180x240.
			if (wFactor < hFactor) {
				factor = wFactor;
				scaledHeight = (int) (renderDataHeight * factor);
			} else {
				factor = hFactor;
				scaledWidth = (int) (renderDataWidth * factor);
			}
			Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

			// The full-size render is released as soon as the scaled copy exists, to limit memory
			// on the background thread.
			bitmap.recycle();

			// Put the thumbnail in a file.
			try {
				FileOutputStream fOut = new FileOutputStream(thumbFile);

				Canvas cvs = new Canvas(thumbnailBitmap);
				
				Paint paint = new Paint(); 
				paint.setAntiAlias(true);
				paint.setDither(true);
				paint.setFilterBitmap(true);
				

				// The thumbnail is drawn onto itself through a canvas with its own matrix and a
				// filtering paint before being written out.
				Matrix matrix = cvs.getMatrix();
				cvs.drawBitmap(thumbnailBitmap, matrix, paint);
				
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
                RMLog.d("DL Reader [LibraryFragment]", "CAUGHT IOEXCEPTION" + e.toString());
			}

			thumbnailBitmap.recycle();

		}

		// Update the row in the database to indicate the thumbnail URL.
		ContentValues values = new ContentValues();
		// thumbnail_url is set only when the file really exists; the row update runs either way.
		if (thumbFile.exists())
			values.put("thumbnail_url", tFileName);

		try {
			dlreader.updateDatabaseRecord(bookRow, values, null, null);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the label bold.
	 */
	private static void setLabelInView(View v, int id) {
		// The label must hold Spannable text; the bold span is applied to that text in place.
		TextView labelField = (TextView) v.findViewById(id);
		Spannable str = (Spannable) labelField.getText();
		formatLabel(str, id);
	}

	/**
	 * Sets a field in an inflated view. A non-empty title gets bold, enlarged, centred styling,
	 * and a non-empty last-read value is parsed as epoch milliseconds and shown as a date and time
	 * in the default locale. Empty text skips both, which is why onCreateDialog can pass "".
	 */
	private static void setTextFieldInView(View v, int id, String txt) {
		TextView field = (TextView) v.findViewById(id);
		field.setText(txt);
		if (id == R.id.library_book_title && txt.length() > 0) {
			Spannable str = (Spannable) field.getText();
			formatLabel(str, id);
		} else if (id == R.id.library_book_lastread && txt.length() > 0) {
			Date dateLastRead = new Date(Long.valueOf(txt));
			field.setText(DateFormat.getDateTimeInstance().format(dateLastRead));
		}
	}

	/**
	 * Same rules as setTextFieldInView, but finds the field through the dialog; for example
	 * "86400000" shows one day after the epoch.
	 */
	private static void setTextFieldInDialog(Dialog dialog, int id, String txt) {
		TextView field = (TextView) dialog.findViewById(id);
		field.setText(txt);
		if (id == R.id.library_book_title && txt.length() > 0) {
			Spannable str = (Spannable) field.getText();
			formatLabel(str, id);
		} else if (id == R.id.library_book_lastread && txt.length() > 0) {
			Date dateLastRead = new Date(Long.valueOf(txt));
			field.setText(DateFormat.getDateTimeInstance().format(dateLastRead));
		}
	}

	/**
	 * Bolds the whole text; titles are also scaled by 1.3 and centred.
	 */
	private static void formatLabel(Spannable str, int id) {
		str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (id == R.id.library_book_title && str.length() > 0) {
			str.setSpan(new RelativeSizeSpan(1.3f), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
	

	/**
	 * Adapter observer: any data change, such as a new cursor from the loader, refreshes the
	 * flipper.
	 */
	private class BookDataObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			refreshFlipper();
		}

	}
	
	/**
	 * Shows the grid when the adapter has rows. With no rows it shows the VIEW_NO_ACTIVATION page,
	 * and its bottom activation layout is visible only while the device is not activated. Before
	 * the view exists getListAdapter returns null and nothing changes.
	 */
	public void refreshFlipper() {
		if(getListAdapter() != null)
			if (getListAdapter().getCount() == 0) {
				View activationLayout = getView().findViewById(R.id.view_flipper).findViewById(R.id.bottomLayout);
				if (!DRMProcessorClient.getInstance().isDeviceActivated()) {
					((ViewFlipper) getView().findViewById(R.id.view_flipper)).setDisplayedChild(VIEW_NO_ACTIVATION);
					if (activationLayout != null) {
						activationLayout.setVisibility(View.VISIBLE);
					}
				} else {
					((ViewFlipper) getView().findViewById(R.id.view_flipper)).setDisplayedChild(VIEW_NO_ACTIVATION);
					if (activationLayout != null) {
						activationLayout.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				((ViewFlipper) getView().findViewById(R.id.view_flipper)).setDisplayedChild(VIEW_LIST);
			}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // Bus handlers only receive events between this point and onPause.
        BusProvider.getInstance().register(this);
		if (mAdapter != null) {
			// A new observer is made on every resume because onPause unregisters and drops the
			// previous one.
			mBookObserver = new BookDataObserver();
			mAdapter.registerDataSetObserver(mBookObserver);
		}
		
		// Handle any pending view intent before starting the loader.
		MainActivity activity = (MainActivity) getActivity();
		Intent intent = activity.getPendingIntent(true);
		processIntent(intent);

		
		// initLoader reuses an existing loader and its data; only refreshList forces a new query.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The progress dialog is tied to the activity window, so it is dismissed and forgotten
		// when the fragment goes away.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}

	}

	

	/**
	 * Imports a file opened from another app through ACTION_VIEW. A "file" URI of a PDF or ePub is
	 * copied into the digital editions folder, unless it is already there. It is then added to the
	 * database (waiting for that to finish) and loaded on the SDK executor. Other file URIs are
	 * checked as join-result vouchers. A "content" URI is named by its MIME type, copied, added
	 * and loaded; unknown types show an error.
	 */
	public void processIntent(Intent intent) {
		if (intent == null || intent.getAction() == null)
			return;

		if (intent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri intentData = intent.getData();
			String scheme = intentData.getScheme();

			StorageUtil util = new StorageUtil();
			String digitalEditionsPath = util.getDigitalEditionsFolder().toString();

			// The resolver's type is preferred, and the intent's own type is used when the
			// resolver has none.
			String mimeType = getActivity().getContentResolver().getType(intentData);
			if (mimeType == null) {
				mimeType = intent.getType();
			}

			// if the file passed in came from a "file" data, then try and pull
			// the file path directly out.
			if (scheme.equals("file")) {

				String intString = Uri.decode(intent.getDataString());

				if (!intString.toLowerCase().endsWith(".pdf") && !intString.toLowerCase().endsWith(".epub")) {
					// ACSM files are recognised by extension or by mime type.
					boolean isAcsmType = false;
					if (intString.toLowerCase().endsWith(".acsm")) {
						isAcsmType = true;
					} else if (mimeType != null && (mimeType.equals(RMBook.RMMimeTypes.ACSM.toString()) || mimeType.equals(RMBook.RMMimeTypes.ACSMNOXML.toString()))) {
						isAcsmType = true;
					}
					if (isAcsmType) {
						// strip the file:// uri scheme to get a local path
						String uriString = intString.replace("file://", "");
						File file = new File(uriString);
						// A voucher is deleted only when it held a join result and its canonical
						// path lies inside the digital editions folder, so files elsewhere are
						// never removed.
						if (processAccountJoinResult(uriString) && isInsideFolder(file, digitalEditionsPath)) {
							if (file.exists()) {
								if (file.delete()) {
                                    RMLog.i("DL Reader [LibraryFragment]", "Removed ACSM file: " + uriString);
								} else {
									Log.w(TAG, "Could not delete ACSM file: " + uriString);
								}
							}
						}
					}
				} else {
					// Default target is a random name; for an outside file it is replaced below by
					// the original name when that is free, or gets the book's extension.
					String bookName = digitalEditionsPath + "/" + UUID.randomUUID().toString();
					if (!TextUtils.isEmpty(intString)) {
						if (progress == null) {
							progress = new ProgressDialog(getActivity());
							progress.setCancelable(false);
							progress.show();
						}
						// A path already containing the folder path is used in place, without
						// copying.
						if (!intString.contains(digitalEditionsPath)) {

							// replace the file:// uri scheme from the string
							String uriString = intString.replace("file://", "");

							final File passedInURIbook = new File(uriString);
							// Keep the original filename if it is free; otherwise use the
							// UUID name with the book's extension.
							String preferredName = digitalEditionsPath + "/" + passedInURIbook.getName();
							File newBook = new File(preferredName);
							if (newBook != null && !newBook.exists()) {
								bookName = preferredName;
							} else if (passedInURIbook.getName().toLowerCase().endsWith(".pdf")) {
								bookName = bookName + ".pdf";
							} else if (passedInURIbook.getName().toLowerCase().endsWith(".epub")) {
								bookName = bookName + ".epub";
							}
							try {
								FileInputStream inputStream = new FileInputStream(passedInURIbook);
								DLReaderApplication.downloadFileFromStream(bookName, inputStream);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								if (progress != null) {
									progress.dismiss();
									progress = null;
								}
								// An unreadable source file ends the import with the progress
								// dialog closed and an error shown.
								showErrorBox(getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED));
								return;
							} 

						} else {
							// strip the file:// uri scheme to get a local path
							bookName = intString.replace("file://", "");
						}

						final String bookToOpen = bookName;
						// Waiting for the database insert blocks this thread, but guarantees the
						// row exists before the book is loaded; if no future comes back, the book
						// is not loaded.
						Future<?> future = dlreader.getLibraryHelper().addNewBookToDatabase(new File(bookToOpen));
						if(future != null){
							try {
								future.get();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
							// The new book replaces dlreader.currentBook on the SDK executor; its
							// load result goes through the same handling as a tapped book.
							DLReaderApplication.submitRMSDKOperation(new Runnable() {

								@Override
								public void run() {
									dlreader.currentBook = new JBRMBook(bookToOpen, Math.min(metrics.xdpi, metrics.ydpi));
									dlreader.currentBook.load(getActivity());
									
								}
							});
						}
					}
				}
			} else if (scheme.equals("content")) {

				// hasExtension records whether the content was accepted; the finally block shows
				// an error whenever it is still false, including after a caught exception.
				boolean hasExtension = false;
				InputStream attachment = null;
				try {
					// content: scheme could be from anywhere, including 3rd
					// party apps & need handling appropriately
					attachment = getActivity().getContentResolver().openInputStream(intentData);

					if (progress == null) {
						progress = new ProgressDialog(getActivity());
						progress.setCancelable(false);
						progress.show();
					}
					// Only EPUB, PDF and ACSM content is accepted.
					String randomFilename = digitalEditionsPath + "/" + UUID.randomUUID().toString();

					// Only these MIME types are accepted and each gets its matching extension; any
					// other type is rejected.
					if (mimeType != null) {
						if (mimeType.equals(RMBook.RMMimeTypes.EPUB.toString())) {
							randomFilename = randomFilename + ".epub";
							hasExtension = true;
						} else if (mimeType.equals(RMBook.RMMimeTypes.PDF.toString())) {
							randomFilename = randomFilename + ".pdf";
							hasExtension = true;
						} else if (mimeType.equals(RMBook.RMMimeTypes.ACSM.toString()) || mimeType.equals(RMBook.RMMimeTypes.ACSMNOXML.toString())) {
							randomFilename = randomFilename + ".acsm";
							hasExtension = true;
						}
					}
					
					if (hasExtension) {
						final String filename = randomFilename;
						// The stream and the target path go to
						// DLReaderApplication.downloadFileFromStream, and the stream is closed in
						// finally after that call returns.
						DLReaderApplication.downloadFileFromStream(filename,
								attachment);
						File newBook = new File(filename);
						Future<?> future = dlreader.getLibraryHelper().addNewBookToDatabase(newBook);
						if(future != null){
							try {
								future.get();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
						}
						// The new book's row (null if it was not added) is the current book now
						currentBookURI = dlreader.getLibraryHelper().getBookUri(filename);
						
						DLReaderApplication.submitRMSDKOperation(new Runnable() {

							@Override
							public void run() {
								dlreader.currentBook = new JBRMBook(filename, Math.min(metrics.xdpi, metrics.ydpi));
								dlreader.currentBook.load(getActivity());
								if (currentBookURI != null) {
									dlreader.pruneInvalidBookmarks(currentBookURI.getLastPathSegment(), dlreader.currentBook);
								}
							}
						});
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
					return;
				} finally {
					if (attachment != null) {
						try {
							attachment.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (!hasExtension) {
						if (progress != null) {
							progress.dismiss();
							progress = null;
						}
						showErrorBox(getString(R.string.DL_BOOK_COULD_NOT_BE_OPENED));
					}
				}
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
	 * separator stops a sibling such as /a/books2/x from matching folder /a/books. Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File file, String folderPath) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered here so no bus event reaches the fragment while it is paused.
		BusProvider.getInstance().unregister(this);
		// onResume registers a new observer
		if (mAdapter != null && mBookObserver != null) {
			mAdapter.unregisterDataSetObserver(mBookObserver);
			mBookObserver = null;
		}
	}

	/**
	 * Reads the adapter back from the grid inside the pull-to-refresh view; null before the view
	 * exists.
	 */
	private ListAdapter getListAdapter() {
		ListAdapter resultAdapter = null;
		if (getView() == null) return resultAdapter;
		PullToRefreshGridView lv = (PullToRefreshGridView) getView().findViewById(R.id.pull_list);
		GridView theList = lv.getRefreshableView();
		resultAdapter = theList.getAdapter();
		
		return resultAdapter;
	}
	
	/*
	 * Saves the last error message and the last requested metadata in case
	 * the activity is destroyed.
	 * 
	 * @param outState Bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the two fields LibraryDialog reads, so a dialog recreated after process or
		// activity death has its text.
		super.onSaveInstanceState(outState);
		outState.putString(LAST_ERROR_MESSAGE, lastErrorMessage);
		outState.putParcelable(LAST_REQUESTED_METADATA, lastRequestedMetadata);
	}

	/**
	 * Builds an options menu for a row: properties always, download for rows awaiting fulfillment,
	 * and delete for ready rows or for pending rows with a stored error. A missing row offers only
	 * properties.
	 */
	private void showContextMenu(long id) {

		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add(getResources().getString(R.string.show_properties));
		Cursor queryCursor = null;
		try {
			// get the uri row of the object which must be downloaded
			
			Uri bookURI = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, id);
			String[] urlProjection = { "fulfillment_status", "fulfillment_error" };

			queryCursor = getActivity().getContentResolver().query(bookURI, urlProjection, null, null, null);
			if (queryCursor != null && queryCursor.getCount() == 1) {
				queryCursor.moveToFirst();

				// get the fulfillment status of this book
				int needsFulfillment = queryCursor.getInt(queryCursor.getColumnIndex("fulfillment_status"));
				String fulfillmentError = queryCursor.getString(queryCursor.getColumnIndex("fulfillment_error"));
				
				if (needsFulfillment == 1) {
					items.add(getResources().getString(R.string.download_book));
					if (fulfillmentError != null && fulfillmentError.length() > 0) {
						items.add(getResources().getString(R.string.delete));
					}
				} else {
					items.add(getResources().getString(R.string.delete));
				}
			}
		} finally {

			if (queryCursor != null) {
				queryCursor.close();
			}
		}

		final CharSequence[] menuItems = new CharSequence[items.size()];
		items.toArray(menuItems);
		
		// Choices are matched by their label text, not by position, because the list varies from
		// row to row.
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.options)).setItems(menuItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri bookURI = ContentUris.withAppendedId(DLReaderDataCommon.Books.CONTENT_URI, id);
				// The whole row is copied into ContentValues, which serves both the file path and
				// the properties dialog.
				Cursor cursor = getActivity().getContentResolver().query(bookURI, null, null, null, null);
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);

					// Resolve the book's path on the local filesystem.
					String bookFilename = values.getAsString("file_name");
					String bookFilepath = DLReaderApplication.getBookPathFromFilename(bookFilename);

					CharSequence menuSelection = menuItems[which];
					if (menuSelection.equals(getResources().getString(R.string.download_book))) {
						
						// Download needs a network, an activated device and no running
						// fulfillment; when one is running the choice does nothing. The result
						// comes back through onBookFulfilled.
						if (JBDLReaderApplication.isOnline(getActivity())) {
							if (DRMProcessorClient.getInstance().isDeviceActivated()) {
								if (!DRMProcessorClient.getInstance().isFulfilling()) {
									if (progress == null) {
										progress = new ProgressDialog(getActivity());
										progress.setMessage(getString(R.string.downloading));
										progress.show();
									}
                                    dlreader.getLibraryHelper().downloadDrmBook(bookFilename, bookFilepath, bookURI);
								}
							} else {
								showActivationBox();
							}
						} else {
							showErrorBox(getString(R.string.no_network_access));
						}
					} else if (menuSelection.equals(getResources().getString(R.string.show_properties))) {
						// Create a reference to the current book, and display
						// its properties.
						lastRequestedMetadata = values;
						showDialog(METADATA_DIALOG);
						cursor.close();
					} else if (menuSelection.equals(getResources().getString(R.string.delete))) {
						// The file is removed first, then the row, whether or not the file could
						// be deleted; the list is reloaded and other listeners are told through
						// the bus.
						File bookToDelete = new File(bookFilepath);
						try {

							if (bookToDelete.exists()) {
								bookToDelete.delete();
							}
						} catch (Exception e) {
							showErrorBox(getString(R.string.file_error));
						}

						getActivity().getContentResolver().delete(bookURI, null, null);
						refreshList(false);
                        BusProvider.getInstance().post(new BusEvents.OnBookDeleted());
					}
				}
				cursor.close();
			}
		}).show();

	}
	
	/**
	 * Looks up a server thumbnail URL by the book's file name without its extension, used as
	 * product_id in the purchased table; for example "12345.epub" is looked up as "12345". A name
	 * without a dot gives null and is not cached.
	 */
	private String getServerThumbnailUrl(String filename) {
		String result = null;
		
		if (mServerUrlCache.containsKey(filename)){
			result = mServerUrlCache.get(filename);
		} else {
			int index = filename.lastIndexOf(".");
			if (index == -1) return result;
			Cursor cursor = null;
			try {
				String theId = filename.substring(0, index);
				final String[] projection = new String[] {"product_id", "thumbnail_url" };
				String selection = "product_id=?";
				String[] selectionArgs = { theId };
				cursor = getActivity().getContentResolver().query(DLReaderDataCommon.Purchased.CONTENT_URI, projection, selection, selectionArgs, null);
				// A matching row is cached even when its URL is null, so the next bind goes
				// straight to the local thumbnail without querying.
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex("thumbnail_url"));
					mServerUrlCache.put(filename, result);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

}
