/*
 * Parses one tab-separated record describing a downloadable book into public fields, then counts
 * the files already on disk for it and orders entries for the download list. The constructor reads
 * twenty fields in a fixed order through one static splitter that every instance shares. scanFiles
 * must run before mp3Count and the other counters hold real values, and the list adapter reads
 * them after that. compareTo sorts by level index, then status, then title, and describeTextLevel
 * turns a two-character level code into a localized label.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.content.res.Resources;
import android.text.TextUtils;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

/** Represents a book in the download list. */
public final class BookEntry implements Comparable
{
  /**
   * Each constructor call resets this splitter with setString, so every parse starts at the
   * record's first field.
   */
  private static TextUtils.SimpleStringSplitter splitter =
    new TextUtils.SimpleStringSplitter('\t');

  /**
   * The raw record is kept unchanged alongside the parsed fields.
   */
  public String line;
  public int number;
  public String folderName;
  public String title, author, language;
  public String levelCode;
  public String genre, tags;
  public String textFileName;
  public String imageName;
  public boolean complete;
  public String audioName;
  public String audioExt;
  public String subsName;
  public String notesFileName;
  public String extraName;
  public String coverName;
  public int trackCount;
  /**
   * The list adapter divides size by 1048576 to show megabytes and formats duration as seconds.
   */
  public long size;
  public int duration;

  /** Filled in scanFiles() method */
  public int mp3Count;
  /**
   * matchedTextCount counts text files named exactly like an mp3 plus one text extension.
   * looseTextCount counts those with one more extension in between. notesCount counts mp3 names
   * followed by .notes.txt.
   */
  public int matchedTextCount;
  public int looseTextCount;
  public int notesCount;

  /* Static ------------------------------------------------------------------*/
  
  /** Describes text level in a human-readable form. */
  public static String describeTextLevel(Resources res, String level)
  {
    String result = "";
    // Only two-character codes get a label, and any other length, including empty, returns "". For
    // example, "a3" gives the abridged string, ", ", the level string and " 3". "um" gives the
    // unabridged string and the medium string.
    if(level.length() == 2)
    {
      boolean abridged = (level.charAt(0) == 'a');
      result = res.getString(abridged ?
        R.string.Download_textLevel_Abridged :
        R.string.Download_textLevel_Unabridged);
      
      result += ", ";
      
      if(abridged)
      {
        result += res.getString(R.string.Download_textLevel_Level) + " " +
          level.charAt(1);
      }
      else
      {
        // Any first character other than 'a' counts as unabridged, and any second character other
        // than 'e' or 'm' reads as hard.
        char c = level.charAt(1);
        result += (c == 'e') ? res.getString(R.string.Download_textLevel_Easy) :
          (c == 'm') ? res.getString(R.string.Download_textLevel_Medium) :
            res.getString(R.string.Download_textLevel_Hard);
      }
    }
    return result;
  }
  
  /* Class -------------------------------------------------------------------*/
  
  /** Parses a book entry from One-line info */
  public BookEntry(String info)
  {
    line = info;
    splitter.setString(info);
    // Integer.parseInt and Long.parseLong throw NumberFormatException when the numeric fields hold
    // non-numeric text.
    number = Integer.parseInt(splitter.next());
    folderName = splitter.next();
    title = splitter.next();
    author = splitter.next();
    language = splitter.next();
    levelCode = splitter.next();
    genre = splitter.next();
    tags = splitter.next();
    imageName = splitter.next();
    textFileName = splitter.next();
    // The flag is true only when the field is exactly "1".
    complete = splitter.next().equals("1");
    audioName = splitter.next();
    audioExt = splitter.next();
    subsName = splitter.next();
    notesFileName = splitter.next();
    extraName = splitter.next();
    coverName = splitter.next();
    trackCount = Integer.parseInt(splitter.next());
    size = Long.parseLong(splitter.next());
    duration = Integer.parseInt(splitter.next());
  }

  /** Scans and counts mp3 files in the book folder */
  public void scanFiles(String workDir)
  {
    // The counters are reset first, so a missing folder or an unreadable listing leaves zeros
    // rather than counts from an earlier scan.
    mp3Count = 0;
    matchedTextCount = 0;
    looseTextCount = 0;
    notesCount = 0;
    
    File f = new File(workDir, folderName);
    if(!f.exists()) return;
    File[] files = f.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read.
    if(files == null) return;

    /* Build set of mp3 file names (without extensions) */
    HashSet<String> mp3FileNames = new HashSet<String>();
    for(File file : files)
    {
      if(file.isFile())
      {
        String fileName = file.getName();
        String ext = FileUtils.getExtension(fileName).toLowerCase(Locale.US);
        // The extension is compared in lower case, so "Track01.MP3" counts as an mp3.
        if(ext.equals(".mp3"))
        {
          fileName = FileUtils.removeExtension(fileName);
          mp3FileNames.add(fileName);
          ++mp3Count;
        }
      }
    }
    
    /* Count .txt, .html, .htm and .srt files with matching names */
    for(File file : files)
    {
      if(!file.isFile()) continue;
      
      /* Let's see what kind of file we've got */
      String fileName = file.getName();
      // For "01.notes.txt" these give ".txt", "01.notes", ".notes" and "01". For "01.en.srt" they
      // give ".srt", "01.en", ".en" and "01", which counts as loose text.
      String textExt = FileUtils.getExtension(fileName).toLowerCase(Locale.US);
      String withoutTextExt = FileUtils.removeExtension(fileName);
      String textExt2 = FileUtils.getExtension(withoutTextExt).toLowerCase(
        Locale.US);
      String withoutBothExts = FileUtils.removeExtension(withoutTextExt);

      // The notes check comes first, so a .notes.txt file is never also counted as loose text.
      if(textExt.equals(".txt") && textExt2.equals(".notes") &&
         mp3FileNames.contains(withoutBothExts))
      {
        /* Our format .notes.txt */
        ++notesCount;
      }
      else
      {
        if(!(textExt.equals(".html") || textExt.equals(".htm") ||
             textExt.equals(".txt") || textExt.equals(".srt")))
        {
          continue;
        }
      
        if(mp3FileNames.contains(withoutTextExt))
        {
          ++matchedTextCount;
        }
        else if(mp3FileNames.contains(withoutBothExts))
        {
          ++looseTextCount;
        }
      }
    }
  }
  
  /**
   * Abridged levels a0 to a6 map to 0 to 6 and unabridged easy, medium and hard map to 7 to 9. Any
   * other code maps to 10, so it sorts last.
   */
  public int getLevelIndex()
  {
    if     (levelCode.equals("a0")) return 0;
    else if(levelCode.equals("a1")) return 1;
    else if(levelCode.equals("a2")) return 2;
    else if(levelCode.equals("a3")) return 3;
    else if(levelCode.equals("a4")) return 4;
    else if(levelCode.equals("a5")) return 5;
    else if(levelCode.equals("a6")) return 6;
    else if(levelCode.equals("ue")) return 7;
    else if(levelCode.equals("um")) return 8;
    else if(levelCode.equals("uh")) return 9;
    else return 10;
  }
  
  /**
   * A lower status sorts first. A complete text gives 0, an incomplete text 1, notes only 2, and
   * neither 3.
   */
  public int getStatus()
  {
    if(!TextUtils2.isNullOrEmpty(textFileName))
    {
      /* 1 - incomplete, 0 - complete */
      return complete ? 0 : 1;
    }
    else if(!TextUtils2.isNullOrEmpty(notesFileName))
    {
      return 2;
    }
    else return 3;
  }

  public int compareEntries(BookEntry entry)
  {
    // Both operands are small indices, so the subtraction cannot overflow.
    int result = getLevelIndex() - entry.getLevelIndex();
    if(result != 0) return result;
    result = getStatus() - entry.getStatus();
    if(result != 0) return result;
    // String.compareTo orders titles by UTF-16 code units, so case matters.
    return title.compareTo(entry.title);
  }
  
  @Override
  public int compareTo(Object arg)
  {
    // Comparing with anything other than a BookEntry throws ClassCastException.
    return compareEntries((BookEntry)arg);
  }
}
