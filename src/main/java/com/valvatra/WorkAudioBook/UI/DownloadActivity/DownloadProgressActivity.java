/*
 * Shows a dialog-sized screen that downloads a book's chapter list into the external cache, parses
 * it, and then downloads the missing per-chapter files into the book's download folder. onCreate
 * either starts the list download with SingleFileDownloadTask or reattaches to the tasks and data
 * carried over a configuration change through onRetainNonConfigurationInstance. Both tasks report
 * back through onTaskStarted for progress and onTaskFinished for completion. A finished list leads
 * to loadChapters, which parses it and hands over to queueFileDownloads; that builds
 * source/destination pairs, checks free space and starts MultiFileDownloadTask. Every failure goes
 * through showError, which disables the bar and replaces the status text.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.text.Pair;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.TaskCallback;

import java.io.File;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as the TaskCallback for both background tasks, which compare the reporting task against the
 * current field to tell them apart.
 */
public final class DownloadProgressActivity extends Activity implements TaskCallback {
  private BookEntry bookSource;
  /**
   * Upper bound on how many of the sorted chapters are considered for download; onCreate defaults
   * it to 1 when the extra is missing.
   */
  private int downloadGoal;
  private String bookFolder;
  /**
   * Chapter list file in the external cache, named book_<number>.txt, for example book_42.txt for
   * book number 42.
   */
  private File bookFile;
  // Controls
  private ProgressBar progressBar;
  private TextView progressText;
  // Background tasks
  private SingleFileDownloadTask chaptersTask;
  private MultiFileDownloadTask<DownloadProgressActivity> filesTask;
  // Data for restore
  private ArrayList<BookFileStatus> chapters;

  /**
   * The book travels as its raw source line, and onCreate rebuilds the BookEntry from that string.
   */
  public static void start(Activity activity, int requestCode, BookEntry book, int downloadGoal) {
    Intent intent = new Intent(activity, DownloadProgressActivity.class);
    intent.putExtra("BookSourceLine", book.line);
    intent.putExtra("DownloadGoal", downloadGoal);
    activity.startActivityForResult(intent, requestCode);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.download_progress);
    ActivityUtils.setDialogSize(this, 700, 280);
    // Bind controls
    progressBar = (ProgressBar)findViewById(R.id.DownloadProgress_progressBar);
    progressText = (TextView)findViewById(R.id.DownloadProgress_tvProgress);

    // Check external card
    String folder = FileUtils.getExternalCacheDirPath(this);
    // Returning here leaves the book fields null and starts no task, but the controls are already
    // bound, so onRetainNonConfigurationInstance can still snapshot them.
    if (folder == null) {
      showError(getString(R.string.Download_error_MainCardUnavailable));
      return;
    }

    // Extract data from intent
    String bookSourceLine = getIntent().getStringExtra("BookSourceLine");
    bookSource = new BookEntry(bookSourceLine);
    downloadGoal = getIntent().getIntExtra("DownloadGoal", 1);
    bookFolder = FileUtils.combinePath(AppSettings.getDownloadFolder(this), bookSource.folderName);
    bookFile = new File(folder, "book_" + bookSource.number + ".txt");

    // Restore state if possible
    SavedState lastState = (SavedState)getLastNonConfigurationInstance();
    // A non-null value means the activity is being recreated after a configuration change, so the
    // UI state and running tasks are taken over instead of starting again.
    if (lastState != null) {
      progressBar.setEnabled(lastState.enabled);
      progressBar.setMax(lastState.max);
      progressBar.setProgress(lastState.progress);
      progressText.setText(lastState.text);
      chaptersTask = lastState.chaptersTask;
      chapters = lastState.chapters;
      filesTask = lastState.filesTask;
    }

    // Three cases: with neither a chapter list nor a list task, the list download starts;
    // otherwise whichever task is alive is reattached. If the chapters are loaded and no files
    // task remains, nothing restarts and only the restored text is shown.
    if ((chapters == null) && (chaptersTask == null)) {
      // Start download chapters' list
      showProgress(0, getString(R.string.DownloadProgress_status_DownloadingChaptersList));
      // The status is shown before the check so that showError can replace it; on failure no task
      // is created.
      if (!checkNetwork()) return;
      chaptersTask = new SingleFileDownloadTask(this, getString(R.string.Const_BooksAPI) +
          "?id=" + bookSource.number, bookFile);
      chaptersTask.execute(new Void[]{null});
    } else if (chaptersTask != null) {
      // Restore chapters' loading progress
      chaptersTask.listener = this;
      // The task may have finished while its listener was null between activities, so a task
      // already marked done is handled here rather than waiting for a callback.
      if (chaptersTask.done) onTaskFinished(chaptersTask);
    } else if (filesTask != null) {
      // Restore files' downloading progress
      filesTask.listener = this;
      if (filesTask.finished) onTaskFinished(filesTask);
    }
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Tasks survive a rotation, with only their listener detached; they are cancelled only when
    // the activity is really going away.
    boolean restoring = isChangingConfigurations();
    if (chaptersTask != null) {
      chaptersTask.listener = null; // prevent leaking reference to activity
      if (!restoring) chaptersTask.cancel(true);
    }
    if (filesTask != null) {
      filesTask.listener = null; // prevent leaking reference to activity
      if (!restoring) filesTask.cancelDownload();
    }
  }


  @Override
  public Object onRetainNonConfigurationInstance() {
    SavedState result = new SavedState();
    result.enabled = progressBar.isEnabled();
    result.max = progressBar.getMax();
    result.progress = progressBar.getProgress();
    result.text = progressText.getText().toString();
    result.chaptersTask = chaptersTask;
    result.chapters = chapters;
    result.filesTask = filesTask;
    return result;
  }


  private boolean checkNetwork() {
    ConnectivityManager conMan = ActivityUtils.getConnectivityManager(this);
    NetworkInfo netInfo = conMan.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no active network, which is treated like a
    // disconnected one.
    if ((netInfo == null) || (!netInfo.isAvailable()) || (!netInfo.isConnected())) {
      showError(getString(R.string.Download_error_NoInternet));
      return false;
    } else return true;
  }


  @Override
  public void onTaskStarted(AsyncTask task) {
    // Only the files task reports progress here; started calls from the list task are ignored.
    // Example: bytes 3145728 with fraction 0.5 gives "50% (3.0 MB)", a negative fraction gives
    // just "3.0 MB", and negative bytes leave the third line empty.
    if (task == filesTask) {
      DownloadProgress progress = filesTask.lastProgress;
      String prefix = String.format(getString(R.string.DownloadProgress_status_DownloadedFilesProgress),
          progress.index + 1, filesTask.total);
      String progressText = "";
      if (progress.bytes >= 0) {
        if (progress.fraction < 0) progressText = String.format("%.1f MB", (double)progress.bytes / 1.048576E06);
          else progressText = String.format("%.0f", progress.fraction * 100.0) + "% (" +
            String.format("%.1f MB", (double)progress.bytes / 1.048576E06) + ")";
      }
      // The bar's max is the file count plus one, so file index 0 maps to position 1, the same
      // value queueFileDownloads sets at the start.
      showProgress(progress.index + 1, prefix + "\n" + progress.name + "\n" + progressText);
    }
  }


  @Override
  public void onTaskFinished(AsyncTask task) {
    if (task == chaptersTask) {
      if (chaptersTask.cancelled) showError(getString(R.string.DownloadProgress_error_DownloadingChaptersListCanceled));
        else if (chaptersTask.result != null) showError(chaptersTask.result);
          else loadChapters();
      // Clearing the reference means a later recreation does not reattach to or replay a task that
      // has already been handled.
      chaptersTask = null;
    } else if (task == filesTask) {
      if (filesTask.cancelled) showError(getString(R.string.DownloadProgress_error_DownloadingFilesCanceled));
        else if (filesTask.result != null) showError(filesTask.result);
          else showProgress(progressBar.getMax(), String.format(getString(R.string.DownloadProgress_status_DownloadedFilesSuccess),
            filesTask.total));
      filesTask = null;
    }
  }


  private void loadChapters() {
    // Parse chapters' list file or throw exception
    ArrayList<BookFileStatus> chapters = new ArrayList<BookFileStatus>();
    try {
      // Read whole chapters' list file
      String data = FileUtils.readTextFile(bookFile.getPath(), "UTF-8", 0);
      // Parse all chapters
      TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
      splitter.setString(data);
      while (splitter.hasNext()) {
        String line = splitter.next();
        // Drops the last character of each line, expecting CRLF endings; an empty line makes
        // substring throw, which the catch reports as a corrupted book file.
        BookFileStatus status = new BookFileStatus(line.substring(0, line.length() - 1)); // trailing '\r'
        status.checkFiles(bookFolder);
        chapters.add(status);
      }
      // An empty list is reported the same way as a parse failure.
      if (chapters.size() < 1) throw new StreamCorruptedException("No chapters in book file.");
    } catch (Exception ex) {
      ExceptionLogger.logException(ex, bookFile.getPath());
      showError(getString(R.string.DownloadProgress_error_BookFileCorrupted));
      return;
    }

    // Sorting comes before the list is stored, so downloadGoal selects the first chapters in
    // BookFileStatus order.
    Collections.sort(chapters);
    this.chapters = chapters;

    // Queue files to download
    queueFileDownloads();
  }


  private void queueFileDownloads() {
    // Make sure book folder exists
    File folder = new File(bookFolder);
    if ((!folder.exists()) && (!folder.mkdirs())) {
      showError(getString(R.string.DownloadProgress_error_CantCreateFolder) + " \"" + bookFolder + "\"");
      return;
    }

    // Enumerate required files
    ArrayList<Pair<String, String>> files = new ArrayList<Pair<String, String>>();
    long totalBytes = 0;
    // Example: with 10 chapters and downloadGoal 3, only chapters 0 to 2 are examined.
    for (int i = 0; i < Math.min(chapters.size(), downloadGoal); i++) {
      BookFileStatus chapter = chapters.get(i);

      // Each optional file is queued only if its flag shows it missing and both the prefix and the
      // chapter's name are non-empty. Each one adds size/50 to the space estimate, so a
      // 50,000,000-byte chapter adds 1,000,000 bytes per such file.
      if ((!chapter.hasSubs) && (!TextUtils2.isNullOrEmpty(bookSource.textFileName)) &&
          (!TextUtils2.isNullOrEmpty(chapter.subsName))) {
        files.add(new Pair<String, String>(bookSource.textFileName + chapter.subsName,
            FileUtils.combinePath(bookFolder, FileUtils.getFileName(chapter.subsName))));
        totalBytes += (chapter.size / 50L);
      }

      if ((!chapter.hasNotes) && (!TextUtils2.isNullOrEmpty(bookSource.audioExt)) &&
          (!TextUtils2.isNullOrEmpty(chapter.notesName))) {
        files.add(new Pair<String, String>(bookSource.audioExt + chapter.notesName,
            FileUtils.combinePath(bookFolder, FileUtils.getFileName(chapter.notesName))));
        totalBytes += (chapter.size / 50L);
      }

      if ((!chapter.hasExtra) && (!TextUtils2.isNullOrEmpty(bookSource.notesFileName)) &&
          (!TextUtils2.isNullOrEmpty(chapter.extraName))) {
        files.add(new Pair<String, String>(bookSource.notesFileName + chapter.extraName,
            FileUtils.combinePath(bookFolder, FileUtils.getFileName(chapter.extraName))));
        totalBytes += (chapter.size / 50L);
      }

      if (!chapter.hasAudio) {
        // The local name is audioName when present, otherwise the file-name part of primaryName.
        String audioPath = FileUtils.combinePath(bookFolder, TextUtils2.isNullOrEmpty(chapter.audioName)?
            FileUtils.getFileName(chapter.primaryName): chapter.audioName);
        // Compares canonical paths so a name containing ".." cannot place the file outside the
        // book folder; one bad entry aborts the whole queue.
        if (!isInsideFolder(audioPath, bookFolder)) {
          showError(getString(R.string.DownloadProgress_error_BookFileCorrupted));
          return;
        }
        files.add(new Pair<String, String>(bookSource.imageName + chapter.primaryName, audioPath));
        // The audio estimate is the chapter size plus 2 percent, for example 51,000,000 bytes for
        // a 50,000,000-byte chapter.
        totalBytes += (chapter.size + (chapter.size / 50L));
      }
    }

    // Check disk space
    if (FileUtils.getAvailableBytes(bookFolder) < totalBytes) {
      showError(getString(R.string.DownloadProgress_error_NoFreeSpace));
      return;
    }

    // Start multi-file downloading
    progressBar.setMax(files.size() + 1);
    progressBar.setProgress(1);
    filesTask = new MultiFileDownloadTask<DownloadProgressActivity>(this, files);
    filesTask.execute(new Void[]{null});
  }



  /**
   * Appending a separator to the base stops a sibling such as /x/book2 from matching /x/book; a
   * canonicalisation failure counts as outside.
   */
  private static boolean isInsideFolder(String path, String folder) {
    try {
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      if (!base.endsWith(File.separator)) base += File.separator;
      return target.startsWith(base);
    } catch (IOException ex) {
      return false;
    }
  }


  private void showProgress(int progress, String text) {
    progressBar.setEnabled(true);
    progressBar.setProgress(progress);
    // Show progress text
    progressText.setText(text);
  }


  /**
   * The disabled state is what onRetainNonConfigurationInstance saves, so an error stays shown
   * after rotation.
   */
  private void showError(String message) {
    progressBar.setEnabled(false);
    progressText.setText(getString(R.string.common_Error_Capital) + ": " + message);
  }


  // State kept across configuration changes
  public static class SavedState {
    public boolean enabled;
    public int max;
    public int progress;
    public String text;
    public SingleFileDownloadTask chaptersTask;
    public ArrayList<BookFileStatus> chapters;
    public MultiFileDownloadTask<DownloadProgressActivity> filesTask;
  }

}
