/*
 * Keeps the Books content provider in step with the book files in the digital editions folder, and
 * starts DRM fulfilment for .acsm tickets. Scans and non-.acsm inserts run one at a time on a
 * single-thread executor. Book loading and metadata reads are handed to the RMSDK executor and
 * awaited. Fulfilment runs on the application's fulfilment executor and reports back through a
 * processor listener. Results reach the UI as bus events posted on the main looper, and a set of
 * pending names stops the same ticket from being fulfilled twice at once.
 */
package au.com.solretro.dlreader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import au.com.solretro.dlreader.provider.DLReaderDataCommon;

import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.jni.RMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LibraryDbHelper
{

	private static final String TAG = "DL Reader ["
			+ LibraryDbHelper.class.getSimpleName() + "]";

	/**
	 * Unbounded queue feeding the executor below, so submissions wait in arrival order instead of
	 * being rejected while a task runs.
	 */
	private static LinkedBlockingQueue<Runnable> mDbOperationQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * One core thread and one maximum thread, so scans and book inserts sent through this executor
	 * run strictly one after another, in submission order.
	 */
	private static ThreadPoolExecutor mDbOperationExecutor = new ThreadPoolExecutor(
			1, 1, 0L, TimeUnit.SECONDS, mDbOperationQueue);

	/**
	 * Static, so each new helper replaces the metrics used by every AddBookToDatabase task,
	 * including tasks already queued. It is read when a book is created, to pick the smaller of
	 * the x and y densities.
	 */
	private static DisplayMetrics mMetrics;

	public LibraryDbHelper(DisplayMetrics metrics)
	{
		mMetrics = metrics;
	}

	public Uri getBookUri(String filepath)
	{
		Uri bookUri = null;

		String[] projection =
		{ "_id", "file_name" };
		String selection = "file_name=?";
		String filename = DLReaderApplication.getBookFilenameFromPath(filepath
				.replace("file://", ""));
		String[] selectionArgs =
		{ filename };

		ContentResolver resolver = JBDLReaderApplication.getAppContext()
				.getContentResolver();
		Cursor cursor = resolver.query(DLReaderDataCommon.Books.CONTENT_URI,
				projection, selection, selectionArgs, null);
		try
		{
			if (cursor != null && cursor.getCount() == 1)
			{
				cursor.moveToFirst();

				int bookID = cursor.getInt(cursor
						.getColumnIndex("_id"));

				bookUri = ContentUris.withAppendedId(
						DLReaderDataCommon.Books.CONTENT_URI, bookID);
			}
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return bookUri;
	}

	/**
	 * Same lookup as getBookUri, but returns the raw row id. -1 means that no row, or more than
	 * one row, matched.
	 */
	public int getBookID(String filepath)
	{
		int bookID = -1;

		String[] projection =
		{ "_id", "file_name" };
		String selection = "file_name=?";
		String filename = DLReaderApplication.getBookFilenameFromPath(filepath
				.replace("file://", ""));
		String[] selectionArgs =
		{ filename };

		ContentResolver resolver = JBDLReaderApplication.getAppContext()
				.getContentResolver();
		Cursor cursor = resolver.query(DLReaderDataCommon.Books.CONTENT_URI,
				projection, selection, selectionArgs, null);
		try
		{
			if (cursor != null && cursor.getCount() == 1)
			{
				cursor.moveToFirst();

				bookID = cursor
						.getInt(cursor.getColumnIndex("_id"));

			}
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return bookID;
	}

	/**
	 * Reads an .acsm ticket as XML and maps its tags, matched case-insensitively by local name, to
	 * column values. Dublin Core fields are recognised by the literal prefix dc, not by namespace
	 * URI. A missing file, a parse error or an I/O error returns null, so callers must check the
	 * result before use.
	 */
	private ContentValues parseACSMAndSetFieldsFromFile(String filepath)
	{
		ContentValues values = new ContentValues();

		FileInputStream acsmFileInputStream = null;
		InputStreamReader acsmStreamReader = null;

		try
		{
			acsmFileInputStream = new FileInputStream(filepath);
			acsmStreamReader = new InputStreamReader(acsmFileInputStream);

			XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
			xppFactory.setNamespaceAware(true);

			XmlPullParser parser = xppFactory.newPullParser();
			parser.setInput(acsmStreamReader);

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				String text;
				String tagName;
				String namespace;
				switch (eventType)
				{
					case XmlPullParser.START_TAG:

						tagName = parser.getName();
						namespace = parser.getPrefix();

						// Written on every start tag, so any document with at least one element
						// yields cloud_status 0, even when no other tag is recognised.
						values.put("cloud_status", Integer.valueOf(0));

						if (tagName.equalsIgnoreCase("fulfillmentToken"))
						{
							// Only the presence of a fulfillmentToken element matters; its content
							// is not read. addNewBookToDatabase uses this flag to decide whether
							// to insert the row and fetch the book.
							values.put("fulfillment_status", Integer.valueOf(1));
						} else if (namespace != null
								&& namespace.equalsIgnoreCase("dc"))
						{
							// nextText moves the parser to the element's end tag. It throws if the
							// element holds child elements, which ends in the
							// XmlPullParserException branch and discards all values.
							text = parser.nextText();
							if (text.length() > 0)
							{
								if (tagName.equalsIgnoreCase("title"))
								{
									values.put("dc_title", text.trim());
								} else if (tagName.equalsIgnoreCase("creator"))
								{
									values.put("dc_creator", text.trim());
								} else if (tagName.equalsIgnoreCase("publisher"))
								{
									values.put("dc_publisher", text.trim());
								} else if (tagName.equalsIgnoreCase("format"))
								{
									values.put("dc_format", text.trim());
								} else if (tagName.equalsIgnoreCase("language"))
								{
									values.put("dc_language", text.trim());
								} else if (tagName
										.equalsIgnoreCase("description"))
								{
									// Description alone is stored untrimmed, so it keeps its
									// leading and trailing whitespace.
									values.put("dc_description", text);
								} else if (tagName
										.equalsIgnoreCase("identifier"))
								{
									values.put("dc_identifier", text.trim());
								}
							}

						} else if (tagName.equalsIgnoreCase("thumbnailURL"))
						{
							text = parser.nextText().trim();
							if (text.length() > 0)
							{
								values.put("thumbnail_url", text);
							}
						}
						break;
				}
				// Advances after each event. After nextText the current event is the end tag, so
				// this call moves past the element.
				eventType = parser.next();
			}

		} catch (FileNotFoundException e)
		{
			return null;
		} catch (XmlPullParserException e)
		{
			return null;
		} catch (IOException e)
		{
			return null;
		} finally
		{
			// The stream is closed first, then the reader. Each close error is only printed, so
			// the parsed values, or null, are still returned.
			if (acsmFileInputStream != null)
			{
				try
				{
					acsmFileInputStream.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (acsmStreamReader != null)
			{
				try
				{
					acsmStreamReader.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return values;
	}

	/**
	 * Queues fulfilment of an .acsm ticket on the application's fulfilment executor and returns at
	 * once. filename is the ticket's file name and the key for duplicate suppression; pathToBook
	 * and bookUri are passed to the DRM processor. On success the downloaded file is renamed to
	 * the ticket's base name, and subscribers learn of it through bus events.
	 */
	public void downloadDrmBook(final String filename,
			final String pathToBook, final Uri bookUri)
	{
		// Duplicate requests are keyed by file name. A name is removed from the set in the
		// fulfilment callback, or when the task below finds the device offline or not activated
		// or finds a copy of the book.
		if (mPendingDownloads.contains(filename))
		{
			RMLog.w(TAG, "Ignoring fulfilment request for book " + filename
					+ " . Download already started.");
		} else
		{
			RMLog.i(TAG, "Starting fulfilment request for " + filename);
			mPendingDownloads.add(filename);
			Runnable runnable = new Runnable()
			{

				@Override
				public void run()
				{
					// Checked on the worker thread, when the task actually runs. If the device is
					// offline or not activated, the name is released so that a later scan can
					// retry.
					if (JBDLReaderApplication.isOnline(JBDLReaderApplication
							.getAppContext())
							&& DRMProcessorClient.getInstance()
									.isDeviceActivated())
					{
						StorageUtil storageUtil = new StorageUtil();

						File booksFolder = storageUtil
								.getDigitalEditionsFolder();
						File[] files = booksFolder.listFiles();

						if (files != null)
						{

							for (File file : files)
							{
								String curName = file.getName().toLowerCase();
								// Any non-.acsm file whose lowercased name starts with the request
								// name's base and dot (the name a fulfilled book is given) counts
								// as an existing copy. Finding one skips fulfilment.
								if (curName.startsWith(filename.substring(0,
										filename.lastIndexOf(".") + 1).toLowerCase())
										&& !curName.endsWith(".acsm"))
								{
									//a copy of the book already exists in the local library
									mPendingDownloads.remove(filename);
									return;
								}
							}
						}

						// A new listener is registered for each request. It removes itself in its
						// finally block after the first fulfilment callback it receives, whatever
						// the outcome.
						DRMProcessorClient.getInstance()
								.registerListener(
										new DRMProcessorClientAdapter()
										{
											@Override
											public void onFulfillmentFinished(
													Set<String> errors,
													final Uri fulfilledFileUri)
											{

												try
												{
													RMLog.i(TAG,
															"fulfillmentFinished of "
																	+ fulfilledFileUri
																			.toString()
																	+ " errors: "
																	+ errors.toString());
													// Released before any file work, so a new request
													// for the same ticket can be queued while the rename
													// below is still running.
													mPendingDownloads
															.remove(filename);
													final String newFulfilledPath;

													final HashSet<String> errorSet = new HashSet<String>();
													errorSet.addAll(errors);

													// Success needs both an empty error set and a
													// non-empty result Uri. Otherwise the path posted to
													// subscribers is the empty string.
													if (errorSet.size() == 0
															&& !TextUtils
																	.isEmpty(fulfilledFileUri.toString()))
													{

														// Remove the acsm
														String acsmFilepath = DLReaderApplication
																.getBookPathFromFilename(filename);
														File acsmFile = new File(
																acsmFilepath);
														if (acsmFile.exists())
														{
															acsmFile.delete();
														}

														// Rename the downloaded file as the original acsm file's name
														String fulfilledFileUrl = Uri
																.decode(fulfilledFileUri
																		.toString());
														String fulfilledFilename = DLReaderApplication
																.getBookFilenameFromPath(fulfilledFileUrl);

														// Example: a ticket novel.acsm fulfilled to a file
														// named Some Title.epub gives baseName novel and
														// bookType .epub. The book is then moved into the
														// digital editions folder as novel.epub, the name
														// the duplicate check in run looks for. If filename
														// has no dot, or its only dot is at index 0, the
														// whole name is used as the base.
														int pos = filename
																.lastIndexOf(".");
														String baseName = filename;
														if (pos > 0)
														{
															baseName = filename
																	.substring(
																			0,
																			pos);
														}

														pos = fulfilledFilename.lastIndexOf(".");
														String bookType = fulfilledFilename
																.substring(pos);

														// The decoded Uri string is used directly as a file
														// path. The move happens only when that path exists,
														// but the new path is posted either way.
														File fulfilledBook = new File(
																fulfilledFileUrl);

														String acsmKnowFileName = baseName
																+ bookType;

														StorageUtil storageUtil = new StorageUtil();

														newFulfilledPath = storageUtil
																.getDigitalEditionsFolder()
																.getAbsolutePath()
																+ File.separator
																+ acsmKnowFileName;

														if (fulfilledBook
																.exists())
														{
															FileUtils
																	.moveFile(
																			fulfilledBook,
																			new File(
																					newFulfilledPath));
														}
													} else
													{
														// error during fulfillment
														newFulfilledPath = "";
													}

													Context appContext = JBDLReaderApplication
															.getAppContext();

													// Bus events are posted through the main looper, so
													// subscribers run on the UI thread. The fulfilled
													// event is posted before the refresh event.
													new Handler(appContext
															.getMainLooper())
															.post(new Runnable()
															{
																@Override
																public void run()
																{
																	BusProvider
																			.getInstance()
																			.post(new BusEvents.OnBookFulfilled(
																					errorSet,
																					newFulfilledPath));
																	BusProvider
																			.getInstance()
																			.post(new BusEvents.OnBooksRefreshed());
																}
															});
												} catch (Exception e)
												{
													e.printStackTrace();
												} finally
												{
													DRMProcessorClient
															.getInstance()
															.unregisterListener(
																	this);
												}
											}
										});

						// Processor errors come back through the listener above instead of being
						// displayed by the processor.
						DRMProcessorClient.getInstance().setDisplayError(false);
						DRMProcessorClient.getInstance().fulfillItem(bookUri,
								pathToBook);
					} else
					{
						mPendingDownloads.remove(filename);
					}

				}
			};
			JBDLReaderApplication.submitFulfillmentOperation(runnable);

		}
	}

	// Added to on the caller's thread, removed from on the fulfilment threads
	private Set<String> mPendingDownloads = Collections
			.synchronizedSet(new HashSet<String>());

	/**
	 * Adds a book with empty title and author hints.
	 */
	public Future<?> addNewBookToDatabase(File newBook)
	{
		return addNewBookToDatabase(newBook, "", "");
	}

	/**
	 * Entry point for a single new file. A missing file returns null. An .acsm ticket is parsed
	 * and inserted on the calling thread, and returns null even when a download starts. Any other
	 * file is queued on the single-thread executor, and its Future is returned so callers can wait
	 * for the insert.
	 */
	public Future<?> addNewBookToDatabase(File newBook, String title,
			String author)
	{

		if (!newBook.exists())
		{
			return null;
		}

		String nextFilepath = newBook.getAbsolutePath();

		String nextFilename = DLReaderApplication
				.getBookFilenameFromPath(nextFilepath);

		if (nextFilename.toLowerCase().endsWith(".acsm"))
		{
			ContentValues values = parseACSMAndSetFieldsFromFile(nextFilepath);

			// an unreadable acsm file yields no values
			Integer fulfillment_status = values == null ? null : values
					.getAsInteger("fulfillment_status");
			// Only tickets that contain a fulfillmentToken are stored. A ticket without one, or
			// one that cannot be read, is not added to the database at all.
			if (fulfillment_status != null
					&& fulfillment_status.intValue() == 1)
			{
				values.put("file_name", nextFilename);
				try
				{
					ContentResolver resolver = JBDLReaderApplication
							.getAppContext().getContentResolver();
					// The new row's Uri is passed to the download together with the ticket path.
					Uri row = resolver.insert(DLReaderDataCommon.Books.CONTENT_URI,
							values);

					String filename = values.getAsString("file_name");
					String url = DLReaderApplication
							.getBookPathFromFilename(filename);

					// url is rebuilt from the stored file name rather than taken from the original
					// path.
					downloadDrmBook(filename, url, row);
				} catch (IllegalArgumentException iae)
				{
					RMLog.d(TAG, "Caught IllegalArgumentException"
							+ iae.toString());
				}
			}

		} else
		{
			// Add the book to bookdb
			return mDbOperationExecutor.submit(new AddBookToDatabase(
					nextFilepath, nextFilename, title, author));
		}

		return null;
	}

	/**
	 * Loads one non-.acsm book through the RMSDK, reads its metadata, inserts a row and then asks
	 * the UI to refresh. It runs on the single-thread executor, so inserts follow submission
	 * order.
	 */
	private class AddBookToDatabase implements Runnable
	{

		private JBRMBook mRmBook = null;
		String mFilePath;
		String mFileName;
		String mTitle;
		String mAuthor;

		public AddBookToDatabase(String filePath, String fileName,
				String title, String author)
		{
			mFilePath = filePath;
			mFileName = fileName;
			mTitle = title;
			mAuthor = author;
		}

		@Override
		public void run()
		{
			Runnable createBook = new Runnable()
			{

				@Override
				public void run()
				{
					// The book is built on the RMSDK executor and given the smaller screen
					// density; for example, xdpi 320 and ydpi 318 pass 318.
					mRmBook = new JBRMBook(mFilePath, Math.min(
							mMetrics.xdpi, mMetrics.ydpi));
					mRmBook.load();
				}
			};
			Future<?> bookFuture = DLReaderApplication
					.submitRMSDKOperation(createBook);
			try
			{
				// Blocks this database thread until the book has loaded, so mRmBook is set before
				// its metadata is read. An interruption or a failed load is only printed, and the
				// task continues.
				bookFuture.get();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			} catch (ExecutionException e)
			{
				e.printStackTrace();
			}

			// create content values
			ContentValues values = getMetadataFromRMSDK(
					JBDLReaderApplication.getApp(), mRmBook, mTitle, mAuthor);
			// File name is the key that getBookUri, getBookID and the scan match rows on.
			values.put("file_name", mFileName);

			try
			{
				ContentResolver resolver = JBDLReaderApplication
						.getAppContext().getContentResolver();
				resolver.insert(DLReaderDataCommon.Books.CONTENT_URI,
						values);
			} catch (IllegalArgumentException iae)
			{
				RMLog.d(TAG, "Caught IllegalArgumentException"
						+ iae.toString());
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				// The book is closed whether or not the insert succeeded.
				mRmBook.close();
			}

			// The refresh event is posted whether or not the insert succeeded.
			Context appContext = JBDLReaderApplication.getAppContext();

			new Handler(appContext.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					BusProvider.getInstance()
							.post(new BusEvents.OnBooksRefreshed());
				}
			});

		}
	}

	/**
	 * Builds column values from the book's metadata. The metadata read runs on the RMSDK executor
	 * while this thread waits for it; if the book is not loaded, the read is skipped and the
	 * getters are used as they stand. Only non-null, non-empty fields are stored, trimmed. For
	 * example, a title of two spaces is stored as an empty string, while an empty title is left
	 * out.
	 */
	ContentValues getMetadataFromRMSDK(JBDLReaderApplication dlreader,
			final JBRMBook book, final String title, final String author)
	{
		// get properties
		Runnable getMetadata = new Runnable()
		{

			@Override
			public void run()
			{
				//safety - be sure the book is loaded before we pull metadata
				if(book.isLoaded())
				{
					book.getMetadata(title, author);
				}

			}
		};

		Future<?> futureMetadata = DLReaderApplication
				.submitRMSDKOperation(getMetadata);

		try
		{
			futureMetadata.get();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		} catch (ExecutionException e)
		{
			e.printStackTrace();
		}

		ContentValues values = new ContentValues();

		if (book.getTitle() != null && (book.getTitle().length() > 0))
			values.put("dc_title", book
					.getTitle().trim());

		if (book.getCreator() != null && (book.getCreator().length() > 0))
			values.put("dc_creator", book
					.getCreator().trim());

		if (book.getPublisher() != null && (book.getPublisher().length() > 0))
			values.put("dc_publisher", book
					.getPublisher().trim());

		if (book.getFormat() != null && (book.getFormat().length() > 0))
			values.put("dc_format", book
					.getFormat().trim());

		if (book.getLanguage() != null && (book.getLanguage().length() > 0))
			values.put("dc_language", book
					.getLanguage().trim());

		if (book.getDescription() != null && (book.getDescription().length() > 0))
			values.put("dc_description", book
					.getDescription().trim());

		if (book.getIdentifier() != null && (book.getIdentifier().length() > 0))
			values.put("dc_identifier", book
					.getIdentifier().trim());

		// cloud_status 0 is always set, the same value the ticket parser writes.
		values.put("cloud_status", Integer.valueOf(0));
		return values;
	}

	/**
	 * Queues a full library scan on the single-thread executor. fulfillBooks decides whether
	 * stored tickets are sent for download.
	 */
	public Future<?> scanForDocuments(boolean fulfillBooks)
	{
		return mDbOperationExecutor.submit(new ScanDocumentTask(fulfillBooks));
	}

	/**
	 * Reconciles the database with the digital editions folder. It drops rows whose files are
	 * gone, optionally retries ticket downloads, and then adds files that are not yet in the
	 * database.
	 */
	private class ScanDocumentTask implements Runnable
	{
		boolean mFulfillBooks = true;

		public ScanDocumentTask(boolean fulfillBooks)
		{
			mFulfillBooks = fulfillBooks;
		}

		/**
		 * Each file goes through addNewBookToDatabase. Non-.acsm files are queued behind this
		 * running scan on the same single-thread executor, so they are inserted only after the
		 * scan returns.
		 */
		private void addNewBooksToDatabase(List<File> newBooks)
		{
			for (Iterator<File> iter = newBooks.iterator(); iter.hasNext();)
			{
				File book = iter.next();
				addNewBookToDatabase(book);
			}
		}

		/**
		 * Retries the download for each stored .acsm whose row has fulfillment_status 1. Nothing
		 * happens when the device is not activated or is offline. Repeated requests are dropped by
		 * the pending set in downloadDrmBook.
		 */
		private void fulfillKnownBooks(List<File> knownBooks)
		{

			ContentResolver resolver = JBDLReaderApplication.getAppContext()
					.getContentResolver();

			if (!DRMProcessorClient.getInstance().isDeviceActivated()
					|| !JBDLReaderApplication.isOnline(JBDLReaderApplication
							.getAppContext()))
			{

				return;
			}

			for (Iterator<File> iter = knownBooks.iterator(); iter.hasNext();)
			{
				File book = iter.next();

				String pathToBook = book.getAbsolutePath();
				String filename = DLReaderApplication
						.getBookFilenameFromPath(pathToBook);

				if (filename.toLowerCase().endsWith(".acsm"))
				{
					String selectionClause = "file_name=?";
					String[] selectionArgs = new String[]
					{ filename };
					String[] projection = new String[]
					{ "_id", "fulfillment_status" };
					Cursor cursor = resolver.query(DLReaderDataCommon.Books.CONTENT_URI,
							projection, selectionClause, selectionArgs, null);

					// check fulfill status
					if (cursor.getCount() == 1)
					{
						cursor.moveToFirst();
						int fulfillment_status = cursor.getInt(cursor
								.getColumnIndex("fulfillment_status"));
						if (fulfillment_status == 1)
						{
							// get id
							long contentID = cursor.getLong(cursor
									.getColumnIndex("_id"));

							Uri bookUri = ContentUris.withAppendedId(
									DLReaderDataCommon.Books.CONTENT_URI, contentID);
							downloadDrmBook(filename, pathToBook, bookUri);
						}
					}

					cursor.close();
				}
			}
		}

		/**
		 * Collects a File for every database row whose file still exists, and deletes the rows of
		 * missing files as it goes. Paths come from getBookPathFromFilename, and the resulting
		 * File objects are later compared with the directory listing by File equality, which
		 * compares paths.
		 */
		private List<File> getKnownBooks()
		{
			List<File> knownBooks = new ArrayList<File>();

			ContentResolver resolver = JBDLReaderApplication.getAppContext()
					.getContentResolver();

			Cursor cursor = resolver.query(DLReaderDataCommon.Books.CONTENT_URI,
					null, null, null, null);

			try
			{
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						do
						{
							String filename = cursor
									.getString(cursor
											.getColumnIndex("file_name"));
							String filepath = DLReaderApplication
									.getBookPathFromFilename(filename);
							File book = new File(filepath);
							//check to ensure the file still exists on the device - if not, delete it from the db
							if (book.exists())
							{
								knownBooks.add(book);
							} else
							{
								Uri bookToDelete = ContentUris
										.withAppendedId(
												DLReaderDataCommon.Books.CONTENT_URI,
												cursor.getLong(cursor
														.getColumnIndex("_id")));

								resolver.delete(bookToDelete, null, null);

							}
						} while (cursor.moveToNext());
						cursor.close();
					}

				}
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}

			return knownBooks;
		}

		/**
		 * Deletes every file whose lowercased name ends in unknown, then lists the .epub, .pdf and
		 * .acsm files, matched case-insensitively. A directory that cannot be listed gives an
		 * empty list.
		 */
		private List<File> getBooksInDirectory(File bookDirectory)
		{
			FilenameFilter bookTypes = new FilenameFilter()
			{

				@Override
				public boolean accept(File dir, String name)
				{
					String lowercaseName = name.toLowerCase();
					if (lowercaseName.endsWith(".epub")
							|| lowercaseName.endsWith(".pdf")
							|| lowercaseName.endsWith(".acsm"))
					{
						return true;
					} else
					{
						return false;
					}
				}
			};

			List<File> booksInDirectory = new ArrayList<File>();
			if (bookDirectory.listFiles() != null)
			{
				for (File book : bookDirectory.listFiles())
				{
					if (book.getName().toLowerCase().endsWith("unknown"))
					{
						book.delete();
					}
				}
			}
			if (bookDirectory.listFiles(bookTypes) != null)
			{
				Collections.addAll(booksInDirectory,
						bookDirectory.listFiles(bookTypes));
			}

			return booksInDirectory;
		}

		/**
		 * Missing files are pruned from the database before fulfilment, so downloads are attempted
		 * only for tickets whose file still exists.
		 */
		@Override
		public void run()
		{
			try
			{
				// get known books from database
				List<File> knownBooks = getKnownBooks();

				// get books in directory
				StorageUtil storage = new StorageUtil();
				File docDirectory = storage.getDigitalEditionsFolder();
				List<File> booksInDirectory = getBooksInDirectory(docDirectory);

				// attempt fulfill on known books in books list
				if (mFulfillBooks)
				{
					fulfillKnownBooks(knownBooks);
				}

				// add remaining books in directory to library
				if (knownBooks.isEmpty()
						|| booksInDirectory.removeAll(knownBooks))
				{
					addNewBooksToDatabase(booksInDirectory);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
