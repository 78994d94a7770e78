/*
 * A folder node in the file tree. Its children are held in a map keyed by name. addChild grows the
 * tree one level at a time, skipSingleChildFolders walks down through chains of single folders,
 * and computeTotals sums file counts, folder counts and sizes upward in one recursive pass.
 * getChildren returns a sorted array for display, with the shared UP sentinel added when the
 * folder has a parent.
 */
package com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity;

import java.util.Arrays;
import java.util.HashMap;

public final class FolderEntry extends FileEntry {
  /**
   * A shared sentinel for the "go up" row. Other code detects it only by identity.
   */
  public static final FolderEntry UP = new FolderEntry("", null);

  public final HashMap<String, FileEntry> children = new HashMap<>();

  public int fileCount;
  public int folderCount;

  public FolderEntry(String name, FolderEntry parent) {
    super(name, parent, 0L, FileEntry.TYPE_OTHER);
  }

  /**
   * Returns the child folder for directories, whether it already existed or was just made, and
   * null for files. If a file name is already taken, the old entry is kept. A directory replaces
   * an existing plain file of the same name.
   */
  public FolderEntry addChild(String name, boolean isDirectory, long size, int type) {
    FileEntry old = children.get(name);

    if (old != null) {
      if (!isDirectory) return null;
      if (old instanceof FolderEntry) return (FolderEntry) old;
    }

    if (isDirectory) {
      FolderEntry f = new FolderEntry(name, this);
      children.put(name, f);
      return f;
    } else {
      FileEntry f = new FileEntry(name, this, size, type);
      children.put(name, f);
      return null;
    }
  }

  public FileEntry[] getChildren(boolean addParent) {
    // Reserves one extra slot for UP. toArray fills from index 0, and the last slot is
    // overwritten below.
    FileEntry[] childArray =
            children.values().toArray(new FileEntry[children.size() + (addParent && (parent != null) ? 1 : 0)]);

    if (addParent && (parent != null)) {
      childArray[childArray.length - 1] = UP;
    }

    // Sorting goes through compareTo, so UP, being a FolderEntry, is ranked among the folders by
    // name.
    Arrays.sort(childArray);
    return childArray;
  }

  public FolderEntry skipSingleChildFolders() {
    FolderEntry folder = this;
    while (folder.children.size() == 1) {
      FileEntry child = folder.children.values().iterator().next();
      if (!(child instanceof FolderEntry)) break;

      folder = (FolderEntry) child;
    }
    return folder;
  }

  /**
   * Adds onto the current counts rather than resetting them, so it is meant for a freshly built
   * tree. Example: a folder holding one subfolder with two files ends with folderCount 1 and
   * fileCount 2.
   */
  public void computeTotals() {
    for (FileEntry child : children.values()) {
      if (child instanceof FolderEntry) {
        FolderEntry folder = (FolderEntry) child;
        folder.computeTotals();

        this.folderCount += 1 + folder.folderCount;
        this.fileCount += folder.fileCount;
      } else {
        this.fileCount++;
      }
      this.size += child.size;
    }
  }
}
