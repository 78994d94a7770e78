/*
 * Lists tags for editing, one row per tag: its code, its kind, and a coloured strip showing its
 * top offset. Label strings are read once in the constructor, and rows reuse recycled views
 * through a holder kept in the view's tag. The list is the activity's own list, so after
 * reordering or editing it the activity only needs to notify this adapter.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.bookmark.Tag;

import java.util.ArrayList;

public final class BookmarkTagListAdapter extends BaseAdapter {

	// Data Source
	private ArrayList<Tag> tags;

	// texts
	private String gradeText;
	private String bookmarkText;
	/**
	 * Shown instead of the code when a tag's code is the empty string.
	 */
	private String unknownTagText;
	
	// View Inflater
	private LayoutInflater inflater;

	// Constructor
	public BookmarkTagListAdapter(Activity activity, ArrayList<Tag> tags) {
		inflater = activity.getLayoutInflater();
		this.tags = tags;
		this.gradeText = activity.getString(R.string.BookmarkTagType_Grade);
		this.bookmarkText = activity.getString(R.string.BookmarkTagType_Bookmark);
		this.unknownTagText = activity.getString(R.string.BookmarkTagList_UnknownTag);
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change when a tag is moved up or down.
		return position;
	}

	private static class BookmarkTagViewHolder {
		private TextView nameView;
		private TextView gradeView;
		private TextView detailView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		BookmarkTagViewHolder holder;
		// reuse views
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.bookmark_tag_list_lv_item, parent,
					false);
			holder = new BookmarkTagViewHolder();
			holder.nameView = (TextView) rowView
					.findViewById(R.id.BookmarkTagList_lv_item_tvName);
			holder.gradeView = (TextView) rowView
					.findViewById(R.id.BookmarkTagList_lv_item_tvIsGrade);
			holder.detailView = (TextView) rowView
					.findViewById(R.id.BookmarkTagList_lv_item_tvColorAndOffset);
			rowView.setTag(holder);
		} else {
			holder = (BookmarkTagViewHolder) rowView.getTag();
		}

		// get Tag object from the collection
		Tag tag = tags.get(position);

		// set data into the view holder
		holder.nameView.setText(tag.code.equals("") ? unknownTagText : tag.code);
		// Grade tags are labelled as grades, the rest as bookmarks.
		holder.gradeView.setText(tag.isGrade ? gradeText : bookmarkText);
		// The colour is set on every bind, so a recycled row does not keep the previous tag's
		// colour.
		holder.detailView.setBackgroundColor(tag.color);
		// Example: topOffset 34 shows as "↓ 34 px" on the tag's colour.
		holder.detailView.setText("\u2193 " + tag.topOffset + " px");

		return rowView;
	}

}
