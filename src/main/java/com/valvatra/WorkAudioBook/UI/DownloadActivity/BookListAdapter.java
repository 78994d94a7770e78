/*
 * Feeds a list view from a mixed list in which String items are section headers holding a level
 * code and BookEntry items are book rows. getItemViewType and isEnabled split the items by type,
 * so headers get their own recycled layout and cannot be clicked. Each book row shows author,
 * duration, size and a download summary built from the counters that BookEntry.scanFiles fills in.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.text.TimeFormat;

import java.util.ArrayList;

public final class BookListAdapter extends BaseAdapter
{
  /** Contains book entries or text level strings */
  private ArrayList<Object> items;
  private Resources resources;
  private LayoutInflater inflater;

	public BookListAdapter(Activity parent, ArrayList<Object> items)
  {
    resources = parent.getResources();
    inflater = parent.getLayoutInflater();
    this.items = items;
	}

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return items.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public int getViewTypeCount()
  {
    // The two types match the String/BookEntry split in getItemViewType, so a recycled convertView
    // always has the layout whose holder the getTag cast expects.
    return 2;
  }

  @Override
  public int getItemViewType(int position)
  {
    Object o = items.get(position);
    // Anything that is not a String is treated as a book.
    return (o instanceof String) ? 0 : 1;
  }

  @Override
  public boolean isEnabled(int position)
  {
    Object o = items.get(position);
    return o instanceof BookEntry;
  }

  @Override
  public boolean areAllItemsEnabled()
  {
    // Returns false because header rows are disabled.
    return false;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    Object o = items.get(position);
    
    if(o instanceof String)
    {
      /* Section */
      SectionViewHolder holder;
      // A null convertView means nothing can be recycled, so the layout is inflated and its views
      // are cached in a holder stored as the view's tag.
      if(convertView == null)
      {
        convertView = inflater.inflate(R.layout.download_lv_item_section, 
          parent, false);
        holder = new SectionViewHolder();
        holder.titleView = (TextView)convertView.findViewById(
          R.id.Download_lv_Item_Section_tvTitle);
        convertView.setTag(holder);
      }
      else
      {
        holder = (SectionViewHolder)convertView.getTag();
      }
      
      String levelCode = (String)o;
      holder.titleView.setText(BookEntry.describeTextLevel(resources,
        levelCode));
    }
    else
    {
      /* Book */
      BookViewHolder holder;
      if(convertView == null)
      {
        convertView = inflater.inflate(R.layout.download_lv_item_book, 
          parent, false);
        holder = new BookViewHolder();
        holder.authorView = (TextView)convertView.findViewById(
          R.id.Download_lv_Item_Book_tvAuthor);
        holder.durationView = (TextView)convertView.findViewById(
          R.id.Download_lv_Item_Book_tvDuration);
        holder.titleView = (TextView)convertView.findViewById(
          R.id.Download_lv_Item_Book_tvTitle);
        holder.sizeView = (TextView)convertView.findViewById(
          R.id.Download_lv_Item_Book_tvSize);
        holder.countView = (TextView)convertView.findViewById(
          R.id.Download_lv_Item_Book_tvCount);
        convertView.setTag(holder);
      }
      else
      {
        holder = (BookViewHolder)convertView.getTag();
      }
      
      BookEntry entry = (BookEntry)o;
      holder.authorView.setText(entry.author);
      holder.durationView.setText(TimeFormat.formatSecondsOptionalHours(
        entry.duration));
      holder.titleView.setText(entry.title);
      /* Size is displayed in Mb */
      holder.sizeView.setText(String.format("%.0f MB", entry.size / 1048576.0));

      boolean hasText = !TextUtils2.isNullOrEmpty(entry.textFileName);
      boolean hasNotes = !TextUtils2.isNullOrEmpty(entry.notesFileName);
      
      /* Show number of mp3 files, and, optionally, subtitles and notes */
      /* Count of mp3 files with subtitles/notes depends on entry record */
      int n = entry.mp3Count;
      if(hasText && (entry.matchedTextCount < n))
      {
        n = entry.matchedTextCount;
      }
      if(hasNotes && (entry.notesCount < n))
      {
        n = entry.notesCount;
      }

      String s = "MP3";
      if(hasText)
      {
        s += ", " + resources.getString(R.string.Download_bookCount_Subs);
        /* Append '+' sign when the complete flag is set */
        if(entry.complete) s += "+";
      }
      
      if(hasNotes) s += ", " + resources.getString(R.string.Download_bookCount_Notes);

      // With n 7, trackCount 12, text offered and complete, the label reads as the downloaded
      // string, ": 7/12 MP3, ", the subs string and "+". When n is 0 the prefix is dropped,
      // leaving "12 MP3…".
      holder.countView.setText(
        ((n == 0) ? "" : resources.getString(
          R.string.Download_bookCount_Downloaded) + ": " + n + "/") +
          entry.trackCount + " " + s);
      
      // Black means nothing is downloaded. One fixed ARGB color marks all tracks present and
      // another marks a partial download.
      holder.countView.setTextColor(
        (n == 0) ? Color.BLACK : (n == entry.trackCount) ?
          0xFF228B22 : 0xFFFFA500);
    }
    return convertView;
  }
  
	private static class SectionViewHolder
	{
		private TextView titleView;
	}

	private static class BookViewHolder
	{
    private TextView authorView;
    private TextView titleView;
    private TextView durationView;
    private TextView sizeView;
    private TextView countView;
	}
}
