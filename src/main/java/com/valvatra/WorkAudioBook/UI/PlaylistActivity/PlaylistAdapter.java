/*
 * Binds PlaylistItem objects to rows with a name, an optional duration and a checkbox. The row
 * whose original index equals selectedIndex is drawn in blue, and checked rows get a light blue
 * background. The adapter listens to every row's checkbox itself: it writes the new state into the
 * bound item, repaints that row and then passes the click to checkListener so the activity can
 * refresh its buttons.
 */
package com.valvatra.WorkAudioBook.UI.PlaylistActivity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.TimeFormat;

import java.util.ArrayList;

public final class PlaylistAdapter extends BaseAdapter implements View.OnClickListener
{
	private static class ViewHolder
	{
		/**
		 * Set on every bind, not only on inflation, so a recycled row's checkbox always updates
		 * the item it currently shows.
		 */
		private PlaylistItem item;
		private TextView nameView;
		private TextView durationView;
		private CheckBox checkBox;
	}

	private LayoutInflater inflater;
	private ArrayList<PlaylistItem> items;
	private boolean readOnly;
	/**
	 * Compared with PlaylistItem.index, the original file position, so the highlight follows the
	 * entry after it is moved.
	 */
	private int selectedIndex;

	private View.OnClickListener checkListener;

	public PlaylistAdapter (
			Activity activity,
			ArrayList<PlaylistItem> items,
			boolean readOnly,
			int selectedIndex,
			View.OnClickListener checkListener)
	{
		inflater = activity.getLayoutInflater();

		this.items = items;
		this.readOnly = readOnly;
		this.selectedIndex = selectedIndex;
		this.checkListener = checkListener;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public Object getItem (int position)
	{
		return items.get(position);
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		if (convertView == null) {
			convertView =
				inflater.inflate(
					R.layout.playlist_lv_item,
					parent,
					false);

			holder = new ViewHolder();

			holder.nameView =
				(TextView)convertView.findViewById(
					R.id.PlaylistActivity_lv_item_tvName);

			holder.durationView =
				(TextView)convertView.findViewById(
					R.id.PlaylistActivity_lv_item_tvDuration);

			holder.checkBox =
				(CheckBox)convertView.findViewById(
					R.id.PlaylistActivity_lv_item_chk);

			// The listener is attached once per inflated row; onClick finds the current item
			// through the row's tag.
			holder.checkBox.setOnClickListener(this);

			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder)convertView.getTag();
		
		// fill data
		PlaylistItem item = items.get(position);

		holder.item = item;
		holder.nameView.setText(item.displayName);

		if (item.index == selectedIndex)
			holder.nameView.setTextColor(0xFF0000FF);
		else
			holder.nameView.setTextColor(0xFF000000);

		if (item.durationMs > 0) {
			holder.durationView.setVisibility(TextView.VISIBLE);
			holder.durationView.setText(
				TimeFormat.formatMillisOptionalHours(item.durationMs));
		}
		else
			holder.durationView.setVisibility(TextView.GONE);

		// readOnly is fixed for the adapter's lifetime, so every row takes the same branch and a
		// hidden checkbox is never reused in an editable list.
		if (readOnly)
			holder.checkBox.setVisibility(CheckBox.GONE);
		else
			holder.checkBox.setChecked(item.selected);

		updateBackground(convertView, item);

		return convertView;
	}

	@Override
	public void onClick (View sender)
	{
		// Relies on the checkbox being a direct child of the row view whose tag holds the
		// ViewHolder.
		View parent = (View)sender.getParent();
		ViewHolder holder = (ViewHolder)parent.getTag();

		holder.item.selected = holder.checkBox.isChecked();

		updateBackground(parent, holder.item);

		checkListener.onClick(sender);
	}

	/**
	 * Called from both getView and onClick, so a click recolours its row at once without a full
	 * notifyDataSetChanged.
	 */
	private void updateBackground (View convertView, PlaylistItem item)
	{
		if (item.selected)
			convertView.setBackgroundColor(0xFFAFEEFF);
		else
			convertView.setBackgroundDrawable(null);
	}
}
