/*
 * Asks the external audio media store for the path and duration of each row whose MIME type starts
 * with audio/mpeg. Each path is then walked part by part from an unnamed root: one folder node is
 * added per directory, and the file becomes a music leaf whose size is the row's duration. A
 * security refusal is logged and, like a null cursor, returns the bare root.
 */
package com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.valvatra.WorkAudioBook.ExceptionLogger;

/**
 * Builds the folder tree of the MP3 files that the media store knows. File sizes hold the
 * durations in milliseconds, as the media-store list shows them; totals are left to the caller.
 */
public final class MediaStoreIndex {

  /** Returns the root (empty name), which is empty when the query fails or finds nothing. */
  public static FolderEntry build(Context context) {
    FolderEntry root = new FolderEntry("", null);
    Cursor cursor;
    try {
      cursor = context.getContentResolver().query(
          MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
          new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION },
          MediaStore.Audio.Media.MIME_TYPE + " like 'audio/mpeg%'",
          null,
          null);
    } catch (SecurityException ex) {
      ExceptionLogger.logException(ex, "MediaStore");
      return root;
    }
    if (cursor == null) return root;

    while (cursor.moveToNext()) {
      String path = cursor.getString(0);
      if (path == null) continue;
      // For "/sdcard/Books/a.mp3" the parts are "", "sdcard", "Books" and "a.mp3". The loop adds
      // sdcard and Books, skipping any empty part that a doubled slash leaves, and the file is
      // then added under Books.
      String[] names = path.split("/");
      FolderEntry folder = root;
      // names[0] is the empty part before the leading '/'; the last part is the file.
      for (int i = 1; i < names.length - 1 && folder != null; i++) {
        if (names[i].length() > 0) folder = folder.addChild(names[i], true, 0L, FileEntry.TYPE_OTHER);
      }
      if (folder != null) folder.addChild(names[names.length - 1], false, cursor.getLong(1), FileEntry.TYPE_MUSIC);
    }
    cursor.close();
    return root;
  }
}
