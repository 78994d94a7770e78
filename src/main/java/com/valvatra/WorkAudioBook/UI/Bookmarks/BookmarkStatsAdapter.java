/*
 * Shows one row per BookmarkStat: the tag's code on the tag's colour, the count, and the
 * percentage. Rows reuse recycled views through a holder kept in the view's tag, so the three text
 * views are looked up once per inflated row. The stats list is held by reference, not copied.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;

import java.util.ArrayList;

public final class BookmarkStatsAdapter extends BaseAdapter {

	// Data Source
	private ArrayList<BookmarkStat> stats;

	// View Inflater
	private LayoutInflater inflater;

	// Constructor
	public BookmarkStatsAdapter(Activity activity, ArrayList<BookmarkStat> stats) {
		inflater = activity.getLayoutInflater();
		this.stats = stats;
	}

	@Override
	public int getCount() {
		return stats.size();
	}

	@Override
	public Object getItem(int position) {
		return stats.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions rather than anything tied to the tag.
		return position;
	}

	private static class BookmarkStatsViewHolder {
		private TextView nameView;
		private TextView countView;
		private TextView percentView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		BookmarkStatsViewHolder holder;
		// reuse views
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.bookmark_stats_lv_item, parent,
					false);
			holder = new BookmarkStatsViewHolder();
			holder.nameView = (TextView) rowView
					.findViewById(R.id.BookmarkStats_lv_item_tvName);
			holder.countView = (TextView) rowView
					.findViewById(R.id.BookmarkStats_lv_item_tvCount);
			holder.percentView = (TextView) rowView
					.findViewById(R.id.BookmarkStats_lv_item_tvPercentage);
			rowView.setTag(holder);
		} else {
			holder = (BookmarkStatsViewHolder) rowView.getTag();
		}

		// get BookmarkStat object from the collection
		BookmarkStat stat = stats.get(position);

		// set data into the view holder
		holder.nameView.setText(stat.tag.code);
		// The colour is set on every bind, so a recycled row never keeps the previous tag's
		// colour.
		holder.nameView.setBackgroundColor(stat.tag.color);
		// Concatenating with the empty string turns the int into text.
		holder.countView.setText("" + stat.count);
		// Example: 12.345 shows as "12.3%". String.format uses the default locale, so the decimal
		// separator may be a comma.
		holder.percentView.setText(String.format("%.1f", stat.percentage) + "%");

		return rowView;
	}

}
