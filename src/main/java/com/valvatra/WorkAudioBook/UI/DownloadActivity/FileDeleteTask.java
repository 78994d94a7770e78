/*
 * Deletes a list of files on a background thread, first removing each .mp3 file's MediaStore audio
 * entry, and then optionally deletes the folder. Progress and completion reach the listener
 * activity through TaskCallback's onTaskStarted and onTaskFinished. The public finished,
 * cancelled, progress and resultMessage fields let a listener read the state, including after
 * reattaching. A null result means success; otherwise the string describes the first failure,
 * which ends the run.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.TaskCallback;

import java.io.File;

public class FileDeleteTask<ListenerActivity extends Activity & TaskCallback> extends AsyncTask {
  @SuppressLint("StaticFieldLeak")
  public ListenerActivity listener;
  private String[] paths;
  private String folderPath;
  public boolean finished;
  public boolean cancelled;
  public String resultMessage;
  private Exception error;
  public int totalCount;
  public int progress;
  private ContentResolver resolver;
  private String currentPath;


  public FileDeleteTask(ListenerActivity listener, String[] paths, String folderPath) {
    this.listener = listener;
    this.totalCount = paths.length;
    this.paths = new String[paths.length];
    // Copying keeps later changes to the caller's array from affecting which files are deleted.
    System.arraycopy(paths, 0, this.paths, 0, paths.length);
    this.folderPath = folderPath;
    // The resolver is taken from the listener here, so a non-null listener is required at
    // construction.
    resolver = listener.getContentResolver();
  }


  protected String deleteFiles(Void... params) {
    long lastTime = System.nanoTime();
    try {
      // The loop stops at the first file that cannot be deleted; files already removed stay
      // removed.
      for (int i = 0; i < paths.length; i++) {
        String path = paths[i];
        currentPath = path;
        // Unregister file from media library if necessary
        if (FileUtils.getExtension(path).toLowerCase().equals(".mp3")) deleteMediaEntry(path);
        // Try delete file then
        File file = new File(path);
        if (!file.delete()) return "File cannot be deleted: " + path;
        if (isCancelled()) return "Deleting is interrupted.";
        long now = System.nanoTime();
        // Report progress no more often than once a second
        if ((now - lastTime) / 1000000000L > 0) {
          publishProgress(new Integer[]{i + 1});
          lastTime = now;
        }
      }
      // Try deleting folder too
      if (folderPath != null) {
        currentPath = folderPath;
        if (!new File(folderPath).delete()) return "Folder cannot be deleted: " + folderPath;
      }
      // Success completion
      return null;
    } catch (Exception ex) {
      // Keeping the exception lets onFinished log it with its type instead of only the message
      // text.
      error = ex;
      return ex.getClass().getName() + ", " + ex.getMessage();
    }
  }


  private void deleteMediaEntry(String path) {
    Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
    resolver.delete(uri, "_data=?", new String[]{path});
  }


  @Override protected Object doInBackground(Object[] params) {
    return deleteFiles((Void[])params);
  }

  @Override protected void onProgressUpdate(Object[] values) {
    reportProgress((Integer[])values);
  }

  @Override protected void onPostExecute(Object result) {
    onFinished((String)result);
  }


  protected void reportProgress(Integer... values) {
    progress = values[0];
    // onTaskStarted doubles as the progress callback; the listener reads the count from the public
    // progress field.
    if (listener != null) listener.onTaskStarted(this);
  }


  protected void onFinished(String result) {
    finished = true;
    resultMessage = result;
    if (error != null) ExceptionLogger.logException(error, currentPath);
      else if (resultMessage != null) ExceptionLogger.logError(resultMessage, currentPath);
    if (listener != null) listener.onTaskFinished(this);
  }


  /**
   * AsyncTask calls onCancelled instead of onPostExecute after cancellation, so finished is set
   * here too and resultMessage stays unset.
   */
  @Override protected void onCancelled() {
    finished = true;
    cancelled = true;
    if (listener != null) listener.onTaskFinished(this);
  }
}
