/*
 * Feeds a ListView with a fixed array of tree entries. Each row is built from the entries' kind
 * and type. The row shows an icon chosen by kind and type, and a display name. Grey text marks
 * entries of no wanted type. In media mode the row also has an info line with folder and file
 * counts and a formatted time.
 */
package com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.TimeFormat;

public final class FileListAdapter extends BaseAdapter {
  private LayoutInflater inflater;
  private Resources resources;
  private FileEntry[] entries;
  private boolean showAllFiles;
  private Icons icons;

  public static class Icons {
    public Drawable up;
    public Drawable folder;
    public Drawable unknown;
    public Drawable music;
    public Drawable subs;
  }

  /**
   * The entries array is used as given and never changes. The caller builds a new adapter whenever
   * the folder changes.
   */
  public FileListAdapter(Activity activity, FileEntry[] entries, boolean showAllFiles, Icons icons) {
    this.resources = activity.getResources();
    this.inflater = activity.getLayoutInflater();
    this.entries = entries;
    this.showAllFiles = showAllFiles;
    this.icons = icons;
  }

  @Override public int getCount() {
    return entries.length;
  }

  @Override public Object getItem(int position) {
    return entries[position];
  }

  @Override public long getItemId(int position) {
    return position;
  }

  /**
   * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a row is
   * first inflated.
   */
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;

    if (convertView == null) {
      // showAllFiles picks one of two row layouts. Only the media layout's info TextView is looked
      // up, so infoView stays null in all-files mode.
      int layout = (showAllFiles ? R.layout.open_media_file_lv_item_all : R.layout.open_media_file_lv_item_media);
      convertView = inflater.inflate(layout, parent, false);

      viewHolder = new ViewHolder();
      viewHolder.nameView = (TextView) convertView.findViewById(R.id.OpenMediaFile_lv_Item_tvName);
      if (!showAllFiles) {
        viewHolder.infoView = (TextView) convertView.findViewById(R.id.OpenMediaFile_lv_Item_tvInfo);
      }

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder)convertView.getTag();
    }

    FileEntry entry = entries[position];

    boolean isFolder = (entry instanceof FolderEntry);

    Drawable image = null;
    // UP is compared by identity and checked before the folder test, because UP is itself a
    // FolderEntry and would otherwise get the folder icon.
    if (entry == FolderEntry.UP) {
      image = icons.up;
    } else if (isFolder) {
      image = icons.folder;
    } else {
      if (entry.type == FileEntry.TYPE_MUSIC) {
        image = icons.music;
      } else if (entry.type == FileEntry.TYPE_SUBS) {
        image = icons.subs;
      } else {
        image = icons.unknown;
      }
    }
    viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);

    String name;

    if (entry == FolderEntry.UP) {
      name = "..";
    } else {
      name = entry.name;
      // In media mode, file names drop their last extension: "part.01.mp3" shows as "part.01".
      // Because the test is index > 0, a name whose only dot is the first character, such as
      // ".hidden", stays whole.
      if (!isFolder && !showAllFiles) {
        int index = name.lastIndexOf('.');
        if (index > 0) name = name.substring(0, index);
      }
    }

    viewHolder.nameView.setText(name);

    // Colours are ARGB ints: opaque black by default, and opaque grey for plain files of
    // TYPE_OTHER.
    int nameColor = 0xFF000000;
    
    if (!isFolder && (entry.type == FileEntry.TYPE_OTHER)) {
        nameColor = 0xFF808080;
    }
    
    viewHolder.nameView.setTextColor(nameColor);

    // The info line is built only in media mode, where infoView exists. UP gets an empty line.
    if (!showAllFiles) {
      StringBuilder builder = new StringBuilder();
      if (entry != FolderEntry.UP) {
        if (isFolder) {
          FolderEntry folder = (FolderEntry) entry;
          if (folder.folderCount > 0) {
            builder.append(Integer.toString(folder.folderCount)).append(" ");
            builder.append(resources.getQuantityText(R.plurals.Folder, folder.folderCount)).append(" / ");
          }
          builder.append(Integer.toString(folder.fileCount)).append(" ");
          builder.append(resources.getQuantityText(R.plurals.File, folder.fileCount)).append('\n');
        }
        // The size is passed to a millisecond formatter, so in this mode it is read as a duration.
        // For folders it is the sum that computeTotals gathered.
        builder.append(TimeFormat.formatMillisOptionalHours(entry.size));
      }

      viewHolder.infoView.setText(builder);
    }

    return convertView;
  }
  
  private static class ViewHolder {
    private TextView nameView;
    private TextView infoView;
  }
}
