/*
 * Lists downloadable books for one language at a time, grouped by level, and lets the user open,
 * download or delete a book's files. The book list is fetched into a cache file by
 * SingleFileDownloadTask when the cached copy is missing, empty or at least 12 hours old. The file
 * is then parsed line by line into BookEntry objects, each scanned against the download folder.
 * The languages found fill the spinner, and choosing one rebuilds items, which feeds
 * BookListAdapter. Tapping a book records selectedPosition and shows a popup whose actions start
 * DeleteProgressActivity or DownloadProgressActivity for a result, then rescan that same entry.
 * The language, the position and any running list task survive configuration changes.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils.SimpleStringSplitter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.Pair;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.PopupMenuHelper;
import com.valvatra.WorkAudioBook.util.TaskCallback;

import java.io.File;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class DownloadActivity extends Activity implements OnClickListener, OnItemClickListener,
		OnItemSelectedListener, TaskCallback, ChoiceCallback {

	private static final int REQ_DOWNLOAD = 10;
	private static final int REQ_DELETE = 20;

	private static final String BOOKS_FILE_NAME = "all_books.txt";

	/**
	 * Handed from the old instance to the new one across a configuration change, so a list
	 * download in progress is reattached rather than started again.
	 */
	public static class DownloadState {
		public String language;
		public SingleFileDownloadTask booksTask;
		public int position;
	}

	private String folderPath;
	private File booksFile;
	private ImageButton refreshButton;
	private Spinner languageSpinner;
	private ListView listView;
	private TextView emptyView;
	/**
	 * Set while loadBooksFile fills the spinner, so that onItemSelected ignores selections
	 * arriving during that time.
	 */
	private boolean updatingLanguages;

	private String selectedLanguage;
	private SingleFileDownloadTask booksTask;
	private int selectedPosition;
	private ArrayList<BookEntry> books;
	/**
	 * Mixes String level headers and BookEntry rows; list positions and selectedPosition index
	 * into it.
	 */
	private ArrayList<Object> items;
	private ArrayList<Pair<String, String>> languages;
	private BookListAdapter adapter;

	public static void start(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, DownloadActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Reads the path that openBook puts into the result intent.
	 */
	public static String getFolderName(Intent data) {
		return data.getStringExtra("FolderName");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		ActivityUtils.setDialogSize(this, 800, 0);

		languageSpinner = (Spinner) findViewById(R.id.Download_cbLanguage);
		refreshButton = (ImageButton) findViewById(R.id.Download_btRefresh);
		listView = (ListView) findViewById(R.id.Download_lv);
		emptyView = (TextView) findViewById(R.id.Download_tvEmptyView);

		listView.setEmptyView(emptyView);
		languageSpinner.setOnItemSelectedListener(this);
		refreshButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);

		String dir = FileUtils.getExternalCacheDirPath(this);
		// Without a cache directory there is nowhere to keep the list file, so the screen stops
		// here with refresh disabled.
		if (dir == null) {
			showError(getString(R.string.Download_error_MainCardUnavailable), false);
			return;
		}

		booksFile = new File(dir, BOOKS_FILE_NAME);
		folderPath = AppSettings.getDownloadFolder(this);

		// Check if returning from screen orientation change and restore state
		Object retained = getLastNonConfigurationInstance();
		if (retained != null) {
			DownloadState state = (DownloadState) retained;
			selectedLanguage = state.language;
			booksTask = state.booksTask;
			selectedPosition = state.position;
		} else {
			selectedLanguage = AppSettings.getDownloadLanguage(this);
		}

		// If task was in progress before screen rotation
		// hook up this Activity to receive the callbacks
		// otherwise get books list from server or local file
		if (booksTask == null) {
			// 43200 seconds is 12 hours; a file last changed 13 hours ago gives 46800, which is at
			// least 43200, so the list is downloaded again.
			if (!booksFile.exists() || booksFile.length() == 0
					|| ((System.currentTimeMillis() - booksFile.lastModified()) / 1000) >= 43200) {
				loadBooksList();
			} else {
				loadBooksFile();
			}

		} else {
			booksTask.listener = this;
			// The task may have finished while detached, so its result is processed now instead of
			// waiting for a callback that will not come.
			if (booksTask.done) {
				onTaskFinished(booksTask);
			} else
				showStatus(getString(R.string.Download_status_DownloadingBooksList), false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		boolean screenRotated = isChangingConfigurations();

		if (booksTask != null) {
			booksTask.listener = null;
			if (!screenRotated)
				booksTask.cancel(true);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		DownloadState state = new DownloadState();
		state.language = selectedLanguage;
		state.booksTask = booksTask;
		state.position = selectedPosition;
		return state;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.Download_btRefresh:
			loadBooksList();
			break;
		}
	}

	@Override
	public void onAction(int id, int dialogId) {
		// The entry is only used for the download-all count; the other actions read the same
		// position themselves.
		final BookEntry book = (BookEntry) items.get(selectedPosition);
		switch (id) {
		case R.id.DownloadActivity_miDelete:
			confirmDelete();
			break;
		case R.id.DownloadActivity_miDelete_OK:
			deleteBook();
			break;
		case R.id.DownloadActivity_miDownload_1:
			downloadBooks(1);
			break;
		case R.id.DownloadActivity_miDownload_3:
			downloadBooks(3);
			break;
		case R.id.DownloadActivity_miDownload_All:
			downloadBooks(book.trackCount);
			break;
		case R.id.DownloadActivity_miOpen:
			openBook();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked; the selected book is rescanned after either screen
		// returns, since files may have changed even if it was cancelled.
		switch (requestCode) {
		case REQ_DOWNLOAD:
			onDownloadFinished();
			break;
		case REQ_DELETE:
			onDeleteFinished();
			break;
		}
	}

	private void loadBooksList() {
		showStatus(getString(R.string.Download_status_DownloadingBooksList), false);

		if (!checkNetwork())
			return;

		// The task writes the list into booksFile, and onTaskFinished parses that file on success.
		booksTask = new SingleFileDownloadTask(this, getString(R.string.Const_BooksAPI), booksFile);
		booksTask.execute((Void) null);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (updatingLanguages)
			return;

		// The spinner array is built from languages in the same order, so the position maps
		// straight to a language key.
		selectedLanguage = languages.get(position).key;
		// While the list is cleared or reloading, the choice is kept for the next load.
		if (books != null) refreshList();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		selectedPosition = position;
		BookEntry book = (BookEntry) items.get(position);

		boolean hasText = !TextUtils2.isNullOrEmpty(book.textFileName);
		boolean hasNotes = !TextUtils2.isNullOrEmpty(book.notesFileName);
		// The downloaded count is the smallest of the mp3 count, the matched text count when the
		// book has a text file, and the notes count when it has notes; for example 5 mp3s, 3
		// matched texts and no notes give 3.
		int downloaded = book.mp3Count;
		if (hasText && book.matchedTextCount < downloaded)
			downloaded = book.matchedTextCount;
		if (hasNotes && book.notesCount < downloaded)
			downloaded = book.notesCount;

		PopupMenuHelper menu = new PopupMenuHelper();
		menu.initPopup(this, view, this);
		if (downloaded > 0)
			menu.addItem(R.id.DownloadActivity_miOpen, getString(R.string.common_Open), true, false, false);
		// Download 1 is offered only for books with more than one track, and Download 3 only for
		// more than four; the third argument is true when fewer than that many are downloaded.
		if (book.trackCount > 1)
			menu.addItem(R.id.DownloadActivity_miDownload_1, getString(R.string.Download_miDownload_1), downloaded == 0,
					false, false);
		if (book.trackCount > 4)
			menu.addItem(R.id.DownloadActivity_miDownload_3, getString(R.string.Download_miDownload_3),
					downloaded < 3, false, false);
		menu.addItem(R.id.DownloadActivity_miDownload_All, getString(R.string.Download_miDownload_All),
				downloaded < book.trackCount, false, false);
		// Delete appears when any kind of file for the book has been counted.
		if (book.mp3Count > 0 || book.matchedTextCount > 0 || book.notesCount > 0)
			menu.addItem(R.id.DownloadActivity_miDelete, getString(R.string.common_Delete), true, false, false);
		menu.show();
	}

	private boolean checkNetwork() {
		ConnectivityManager connMgr = ActivityUtils.getConnectivityManager(this);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// A null network info means there is no active network at all.
		if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
			showError(getString(R.string.Download_error_NoInternet), true);
			return false;
		}

		return true;
	}

	@Override
	public void onTaskStarted(AsyncTask task) {
	}

	@Override
	public void onTaskFinished(AsyncTask task) {
		// Cancellation is checked before an error result; only a clean finish parses the file.
		if (booksTask.cancelled)
			showStatus(getString(R.string.Download_status_DownloadingBooksListCanceled), true);
		else if (booksTask.result != null)
			showError(booksTask.result, true);
		else
			loadBooksFile();

		// Clearing the task means a finished task is not retained across a later rotation.
		booksTask = null;
	}

	private void loadBooksFile() {
		ArrayList<BookEntry> books = new ArrayList<BookEntry>();
		try {
			String content = FileUtils.readTextFile(booksFile.getPath(), "UTF-8", 0);
			SimpleStringSplitter split = new SimpleStringSplitter('\n');
			split.setString(content);
			while (split.hasNext()) {
				String s = split.next();
				// The last character of every line is dropped before parsing; an empty line makes
				// substring throw, and that is reported below as a corrupted file.
				BookEntry book = new BookEntry(s.substring(0, s.length() - 1));
				book.scanFiles(folderPath);
				books.add(book);
			}

			// An empty list counts as corruption and goes to the same error path.
			if (books.size() < 1)
				throw new StreamCorruptedException("No books in books file.");

		} catch (Exception e) {
			ExceptionLogger.logException(e, booksFile.getPath());
			showError(getString(R.string.Download_error_BooksFileCorrupted), true);
			return;
		}
		// The field is replaced only after the whole file has parsed.
		this.books = books;

		languages = new ArrayList<Pair<String, String>>();
		// English is always added first, so the fallback below always finds an entry.
		languages.add(new Pair<String, String>("en", new Locale("en").getDisplayName()));
		for (BookEntry book : books) {
			boolean contains = false;
			for (Pair<String, String> language : languages) {
				// The language code serves both for grouping and for Locale display names.
				if (language.key.equals(book.language)) {
					contains = true;
					break;
				}
			}
			if (!contains)
				languages.add(new Pair<String, String>(book.language, new Locale(book.language).getDisplayName()));
		}
		// Sorting by display name sets the spinner order, and the list keeps that order so indexes
		// keep matching spinner positions.
		Collections.sort(languages, new Pair.ByValueComparator());

		updatingLanguages = true;
		try {
			String[] arr = new String[languages.size()];
			for (int i = 0; i < languages.size(); i++) {
				arr[i] = languages.get(i).value;
			}
			ArrayAdapter<String> languagesAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, arr);
			languagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			languageSpinner.setAdapter(languagesAdapter);

			// A saved language that no book has falls back to English.
			int index = indexOfLanguage(languages, selectedLanguage);
			if (index == -1) {
				selectedLanguage = "en";
				index = indexOfLanguage(languages, selectedLanguage);
			}
			languageSpinner.setSelection(index);

		} finally {
			// The flag is reset in finally, so selections are not ignored for good if the adapter
			// setup throws.
			updatingLanguages = false;
		}

		refreshList();
	}

	private int indexOfLanguage(ArrayList<Pair<String, String>> list, String key) {
		for (int i = 0; i < list.size(); i++) {
			Pair<String, String> language = list.get(i);
			if (key.equals(language.key))
				return i;
		}
		return -1;
	}

	private void showStatus(String status, boolean buttonEnabled) {
		// Clearing books makes onItemSelected skip refreshList while no list is loaded.
		books = null;
		adapter = null;
		listView.setAdapter(adapter);
		refreshButton.setEnabled(buttonEnabled);
		emptyView.setText(status);
	}

	private void showError(String error, boolean buttonEnabled) {
		books = null;
		adapter = null;
		listView.setAdapter(adapter);
		refreshButton.setEnabled(buttonEnabled);
		emptyView.setText(getString(R.string.common_Error_Capital) + ": " + error);
	}

	private void refreshList() {
		// Storing the choice makes the next onCreate start with this language.
		AppSettings.setDownloadLanguage(this, selectedLanguage);
		refreshButton.setEnabled(true);

		ArrayList<BookEntry> languageBooks = new ArrayList<BookEntry>();
		for (BookEntry book : books) {
			if (book.language.equals(selectedLanguage))
				languageBooks.add(book);
		}
		// A header is inserted each time levelCode changes, so the grouping relies on this sort
		// keeping equal levels together; levels A, A, B give items A, book, book, B, book.
		Collections.sort(languageBooks);

		items = new ArrayList<Object>();
		String lastLevel = "";
		for (BookEntry book : languageBooks) {
			if (!book.levelCode.equals(lastLevel)) {
				items.add(book.levelCode);
				lastLevel = book.levelCode;
			}
			items.add(book);
		}
		adapter = new BookListAdapter(this, items);
		listView.setAdapter(adapter);
	}

	private void openBook() {
		BookEntry book = (BookEntry) items.get(selectedPosition);
		Intent intent = new Intent();
		intent.putExtra("FolderName", FileUtils.combinePath(folderPath, book.folderName));
		setResult(RESULT_OK, intent);
		finish();
	}

	private void downloadBooks(int count) {
		DownloadProgressActivity.start(this, REQ_DOWNLOAD, (BookEntry) items.get(selectedPosition), count);
	}

	private void onDownloadFinished() {
		BookEntry book = (BookEntry) items.get(selectedPosition);
		book.scanFiles(folderPath);
		adapter.notifyDataSetChanged();
	}

	private void confirmDelete() {
		BookEntry book = (BookEntry) items.get(selectedPosition);
		String message = String.format(getString(R.string.Download_warning_SureToDelete), book.title);
		ConfirmDialog dialog = new ConfirmDialog(this, R.string.common_Warning, message);
		// The positive button's id comes back through onAction as the OK id, which calls
		// deleteBook; cancel passes no callback.
		dialog.setPositiveButton(R.id.DownloadActivity_miDelete_OK, R.string.common_Yes, this);
		dialog.setNegativeButton(0, R.string.common_Cancel, null);
		dialog.show();
	}

	private void deleteBook() {
		BookEntry book = (BookEntry) items.get(selectedPosition);
		File dir = new File(folderPath, book.folderName);
		// When the folder is missing nothing starts, so no result comes back and no rescan
		// happens.
		if (dir.exists() && dir.isDirectory()) {
			File[] arr = dir.listFiles();
			// listFiles returns null on an I/O error, and then nothing is deleted.
			if (arr == null)
				return;

			String[] files = new String[arr.length];
			for (int i = 0; i < arr.length; i++) {
				files[i] = arr[i].getPath();
			}
			DeleteProgressActivity.start(this, REQ_DELETE, files, dir.getPath());
		}
	}

	private void onDeleteFinished() {
		// Rescanning updates the entry's file counts, so the row and the next popup reflect what
		// was deleted.
		BookEntry book = (BookEntry) items.get(selectedPosition);
		book.scanFiles(folderPath);
		adapter.notifyDataSetChanged();
	}

}
