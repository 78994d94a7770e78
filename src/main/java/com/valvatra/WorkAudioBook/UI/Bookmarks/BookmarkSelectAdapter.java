/*
 * Feeds a list of bookmarks into a ListView, one row per bookmark showing its start time and its
 * note. Rows are inflated once and then reused through a holder stored as the view's tag, so
 * getView looks up the two text views only when a row is first inflated. The bookmark list is held
 * by reference, not copied.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.text.TimeFormat;

import java.util.ArrayList;

public final class BookmarkSelectAdapter extends BaseAdapter {

	// Data Source
	private ArrayList<Bookmark> items;

	// View Inflater
	private LayoutInflater inflater;
	/**
	 * When true, each row's note is preceded by the bookmark's tag in square brackets.
	 */
	private boolean showPrefix;

	// Constructor
	public BookmarkSelectAdapter(Activity activity,
			ArrayList<Bookmark> bookmarks, boolean showPrefix) {
		inflater = activity.getLayoutInflater();
		items = bookmarks;
		this.showPrefix = showPrefix;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow a bookmark if the list is reordered.
		return position;
	}

	private static class BookmarkSelectViewHolder {
		private TextView startView;
		private TextView textView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		BookmarkSelectViewHolder holder;
		// reuse views
		if (rowView == null) {
			// attachToRoot is false because the ListView adds the returned row to the parent
			// itself.
			rowView = inflater.inflate(R.layout.bookmark_select_lv_item,
					parent, false);
			holder = new BookmarkSelectViewHolder();
			holder.startView = (TextView) rowView
					.findViewById(R.id.BookmarkSelect_lv_item_tvStart);
			holder.textView = (TextView) rowView
					.findViewById(R.id.BookmarkSelect_lv_item_tvText);
			rowView.setTag(holder);
		} else {
			holder = (BookmarkSelectViewHolder) rowView.getTag();
		}

		// get Bookmark object from the collection
		Bookmark item = items.get(position);

		// set data into the view holder
		holder.startView.setText(TimeFormat.formatSecondsMinSec(item.start));
		// Example: with the prefix on, tag T and note "x" show as "[T] x"; the tag is turned into
		// text by string concatenation.
		String text =  showPrefix
							? "[" + item.tag + "] " + item.note
							: item.note;
		holder.textView.setText(text);

		return rowView;
	}

}
