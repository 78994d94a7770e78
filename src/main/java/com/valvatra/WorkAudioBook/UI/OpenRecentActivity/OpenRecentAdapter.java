/*
 * Builds the rows of the recent-files list from an array of AppSettings.OpenedFile entries. Each
 * row shows a folder line, a name line, a percentage-and-duration line and an optional
 * artist/album/track block. Folder entries and file entries swap the look of the first two lines:
 * for a folder the folder line is the prominent one, with the folder icon and no indent; for a
 * file the name line is, with the music icon. Rows are recycled through a ViewHolder, so every
 * branch in getView sets each property again rather than relying on the inflated defaults.
 */
package com.valvatra.WorkAudioBook.UI.OpenRecentActivity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.UI.PropertiesListTextView;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.text.TimeFormat;
import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.ViewUtils;

import java.util.ArrayList;

public final class OpenRecentAdapter extends BaseAdapter
{
	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder
	{
		private TextView folderView;
		private TextView folderProgressView;
		private TextView nameView;
		private TextView progressView;
		private PropertiesListTextView infoView;

		/**
		 * These are the text sizes from the layout, read before any swap. Recycled rows have
		 * already had setTextSize applied, so getView uses these stored values instead of reading
		 * the sizes again.
		 */
		private float nameTextSize;
		private float folderTextSize;
	}

	private LayoutInflater inflater;
	/**
	 * The reference passed in is stored as given; getCount, getItem and getView all read from it
	 * by position.
	 */
	private AppSettings.OpenedFile items[];

	public Drawable folderIcon;
	public Drawable musicIcon;
	private String ofText, artistLabel, albumLabel, trackLabel;

	private int indentPx;

	public OpenRecentAdapter (Activity activity, AppSettings.OpenedFile items[])
	{
		inflater = activity.getLayoutInflater();
		this.items = items;

		Resources resources = activity.getResources();
		folderIcon =
			resources.getDrawable(R.drawable.openfile_folder);
		musicIcon =
			resources.getDrawable(R.drawable.openfile_music);

		ofText = activity.getString(R.string.OpenRecent_tvProgress_of);

		artistLabel = activity.getString(R.string.OpenRecent_tvMusicInfo_Artist);
		albumLabel = activity.getString(R.string.OpenRecent_tvMusicInfo_Album);
		trackLabel = activity.getString(R.string.OpenRecent_tvMusicInfo_Track);


		// The indent is 40 dp converted to whole pixels; getView gives it to whichever of the two
		// lines is the secondary one.
		indentPx =
			new DisplayHelper(activity).dpToPxRounded(40);
	}

	@Override
	public int getCount()
	{
		return items.length;
	}

	@Override
	public Object getItem (int position)
	{
		return items[position];
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		OpenRecentAdapter.ViewHolder holder;

		// A new row is inflated only when the ListView has no recycled view to offer; otherwise
		// the holder comes back from the view's tag.
		if (convertView == null) {
			convertView =
				inflater.inflate(
					R.layout.open_recent_lv_item,
					parent,
					false);

			holder =
				new OpenRecentAdapter.ViewHolder();

			holder.folderView =
				(TextView)convertView.findViewById(
					R.id.OpenRecent_lv_Item_tvFolder);
			holder.folderProgressView =
				(TextView)convertView.findViewById(
					R.id.OpenRecent_lv_Item_tvFolderProgress);
			holder.nameView =
				(TextView)convertView.findViewById(
					R.id.OpenRecent_lv_Item_tvName);
			holder.progressView =
				(TextView)convertView.findViewById(
					R.id.OpenRecent_lv_Item_tvProgress);
			holder.infoView =
				(PropertiesListTextView)convertView.findViewById(
					R.id.OpenRecent_lv_Item_tvMusicInfo);

			holder.nameTextSize = holder.nameView.getTextSize();
			holder.folderTextSize = holder.folderView.getTextSize();

			convertView.setTag(holder);
		}
		else
			holder = (OpenRecentAdapter.ViewHolder)convertView.getTag();

		// fill values
		AppSettings.OpenedFile item = items[position];
		boolean isFolder = item.isFolder;

		// folder
		holder.folderView.setText(
			FileUtils.getFileName(
				FileUtils.getParentPath(
					item.fileName,
					false)) + "/");
		// For a folder the folder line takes the dark blue colour, the name text size, the folder
		// icon and no indent. The name line below gets the opposite set, so the two lines trade
		// styles.
		holder.folderView.setTextColor(
			isFolder
				? 0xFF000088
				: Color.BLACK);
		holder.folderView.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			isFolder
				? holder.nameTextSize
				: holder.folderTextSize);
		holder.folderView.setCompoundDrawablesWithIntrinsicBounds(
			isFolder ? folderIcon : null,
			null,
			null,
			null);
		ViewUtils.setLeftMargin(
			holder.folderView,
			isFolder
				? 0
				: indentPx);

		// Only folder entries show folderProgress in square brackets; file rows set an empty
		// string so a recycled folder row does not keep its old value.
		holder.folderProgressView.setText(
				isFolder
					? "[" + item.folderProgress + "]"
					: "");

		// name
		String itemName =
			FileUtils.getFileName(item.fileName);

		// The name line shows the item's own file name with its extension removed.
		holder.nameView.setText(
			FileUtils.removeExtension(itemName));
		holder.nameView.setTextColor(
			isFolder
				? Color.BLACK
				: 0xFF000088);
		holder.nameView.setTextSize(
			TypedValue.COMPLEX_UNIT_PX,
			isFolder
				? holder.folderTextSize
				: holder.nameTextSize);
		holder.nameView.setCompoundDrawablesWithIntrinsicBounds(
			isFolder ? null : musicIcon,
			null,
			null,
			null);
		ViewUtils.setLeftMargin(
			holder.nameView,
			isFolder
				? indentPx
				: 0);


		//	progress
		String progress = "";

		// The position in the item is shown as a rounded percentage of its duration. For example,
		// selectionBeginSec 900 of durationSec 3600 gives 25, followed by the "of" text and the
		// formatted duration. When the duration is zero or negative the division is skipped and
		// the line is left empty.
		if (item.durationSec > 0.0) {
			progress =
				(int)Math.round(item.selectionBeginSec / item.durationSec * 100.0)
				+ "%  "
				+ ofText
				+ "  "
				+ TimeFormat.formatSecondsOptionalHours(item.durationSec);
		}
		holder.progressView.setText(progress);

		// music info
		ArrayList<PropertiesListTextView.PropertyItem> infoItems =
			new ArrayList<PropertiesListTextView.PropertyItem>();

		// Only artist, album and track values that are non-null and non-empty become label/value
		// pairs, in that fixed order.
		if (!TextUtils2.isNullOrEmpty(item.artist))
			infoItems.add(
				new PropertiesListTextView.PropertyItem(
					artistLabel,
					item.artist));
		if (!TextUtils2.isNullOrEmpty(item.album))
			infoItems.add(
				new PropertiesListTextView.PropertyItem(
					albumLabel,
					item.album));
		if (!TextUtils2.isNullOrEmpty(item.trackAndTitle))
			infoItems.add(
				new PropertiesListTextView.PropertyItem(
					trackLabel,
					item.trackAndTitle));

		if (infoItems.size() > 0) {
			holder.infoView.setItems(infoItems);
			// The view's height is set explicitly to the content height of the pairs just set, so
			// rows holding one, two or three pairs size correctly when recycled. With no pairs the
			// view is GONE.
			ViewUtils.setHeight(
				holder.infoView,
				holder.infoView.getContentHeight());
			holder.infoView.setVisibility(View.VISIBLE);
		}
		else
			holder.infoView.setVisibility(View.GONE);

		return convertView;
	}
}
