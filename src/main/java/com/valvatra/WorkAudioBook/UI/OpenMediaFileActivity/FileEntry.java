/*
 * A node of a file tree with a name, a parent link, a size and a type code. getPath rebuilds the
 * path by walking up the parents. Ordering puts folder entries before plain entries, then ranks
 * names with NaturalOrderComparator.compareNatural.
 */
package com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity;

import com.valvatra.WorkAudioBook.model.NaturalOrderComparator;

public class FileEntry implements Comparable {
  public static final int TYPE_OTHER = 0;
  public static final int TYPE_MUSIC = 1;
  public static final int TYPE_SUBS = 2;

  @Override public int compareTo(Object another) {
    return compareEntries((FileEntry)another);
  }
  
  public final String name;
  public final FolderEntry parent;
  public long size;
  public int type;
  
  public FileEntry(String name, FolderEntry parent, long size, int type) {
    this.name = name;
    this.parent = parent;
    this.size = size;
    this.type = type;
  }
  
  public int compareEntries(FileEntry other) {
    boolean thisIsFolder = (this instanceof FolderEntry);
    boolean otherIsFolder = (other instanceof FolderEntry);
    
    if (thisIsFolder && !otherIsFolder) return -1;
    if (!thisIsFolder && otherIsFolder) return 1;
    
    return NaturalOrderComparator.compareNatural(name, other.name, false);
  }
  
  public String getPath() {
    // The root carries an empty name, so a file two levels down gets a path like "/Music/a.mp3":
    // the root's empty name comes before the first slash.
    return ((parent == null) ? name : (parent.getPath() + "/" + name));
  }

  @Override public String toString() {
    return name;
  }
}
