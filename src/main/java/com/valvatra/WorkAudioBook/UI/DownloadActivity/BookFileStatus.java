/*
 * Parses a tab-separated record describing one downloadable file and its optional audio, subtitle,
 * notes and extra companions, then checks which of them are present in a download folder. The
 * constructor reads nine fields in a fixed order through a shared static splitter. checkFiles must
 * run before the has* flags mean anything, and instances sort by name.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.text.TextUtils;

import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.io.File;

public final class BookFileStatus implements Comparable
{
  private static TextUtils.SimpleStringSplitter splitter =
    new TextUtils.SimpleStringSplitter('\t');

  /* Data from saved info */
  public int index;
  public String name;
  public long size;
  public int count;
  public String primaryName;
  public String audioName;
  public String subsName;
  public String notesName;
  public String extraName;

  /* Status flags calculated for each file */
  public boolean hasAudio;
  public boolean hasSubs;
  public boolean hasNotes;
  public boolean hasExtra;

  public BookFileStatus(String info)
  {
    splitter.setString(info);
    index = Integer.parseInt(splitter.next());
    name = splitter.next();
    size = Long.parseLong(splitter.next());
    count = Integer.parseInt(splitter.next());
    primaryName = splitter.next();
    audioName = splitter.next();
    subsName = splitter.next();
    notesName = splitter.next();
    extraName = splitter.next();
  }
  
  /**
   * When audioName is empty, the audio file name is taken from primaryName. The other companions
   * are checked only when their names are set, and an empty name leaves the flag false.
   */
  public void checkFiles(String downloadDir)
  {
    String audioFileName = TextUtils2.isNullOrEmpty(audioName) ?
      FileUtils.getFileName(primaryName) : audioName;

    hasAudio = fileExists(downloadDir, audioFileName);
    hasSubs = !TextUtils2.isNullOrEmpty(subsName) &&
      fileExists(downloadDir, FileUtils.getFileName(subsName));
    hasNotes = !TextUtils2.isNullOrEmpty(notesName) &&
      fileExists(downloadDir, FileUtils.getFileName(notesName));
    hasExtra = !TextUtils2.isNullOrEmpty(extraName) &&
      fileExists(downloadDir, FileUtils.getFileName(extraName));
  }
  
  private boolean fileExists(String dir, String fileName)
  {
    File f = new File(dir, fileName);
    // A zero-length file counts as missing, so an empty leftover is not reported as downloaded.
    return f.exists() && (f.length() > 0);
  }
  
  public int compareByName(BookFileStatus status)
  {
    // String.compareTo is case-sensitive, so "B" sorts before "a".
    return name.compareTo(status.name);
  }

  @Override
  public int compareTo(Object obj)
  {
    return compareByName((BookFileStatus)obj);
  }
}
