/*
 * Lists the bookmarks of one bookmark file, filtered by tag through a spinner, and returns the
 * start and end seconds of the bookmark the user taps. launch passes the file name. onCreate opens
 * the file and builds the spinner: an "All" entry with the total count, then each non-empty tag in
 * order with its count. It also restores the tag shown last, which is stored in settings.
 * Selecting an entry stores the choice and rebuilds ranges through showItems, and parseRange reads
 * the returned times back for the caller.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.text.DoubleRange;
import com.valvatra.WorkAudioBook.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class BookmarkSelectActivity extends Activity
		implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	public static void launch(Activity activity, int requestCode, String fileName) {
		Intent intent = new Intent(activity, BookmarkSelectActivity.class);
		intent.putExtra("FileName", fileName);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The defaults of 0 and 1 apply only when an extra is missing; onItemClick always sets both.
	 */
	public static DoubleRange parseRange(Intent data) {
		final double start = data.getDoubleExtra("TimeStartSec", 0);
		final double end   = data.getDoubleExtra("TimeEndSec",   1);
		return new DoubleRange(start, end);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_select);
		ActivityUtils.setDialogSize(this, 800, 0);

		Spinner showSpinner = (Spinner) findViewById(R.id.BookmarkSelect_cbShow);
		listView = (ListView) findViewById(R.id.BookmarkSelect_lv);
		TextView emptyView = (TextView) findViewById(R.id.BookmarkSelect_tvEmptyView);

		final String fileName =
				getIntent().getStringExtra("FileName");
		// A stored code of "" means the All entry, which is what onItemSelected writes for
		// position 0.
		final String targetTag =
				AppSettings.getBookmarkSelectShowTag(this);

		// open bookmark file

		bookmarkFile = BookmarkFile.open(fileName);

		// get tags

		AppSettings settings = new AppSettings();
		settings.loadBookmarkTags(this);

		tags = new ArrayList<>();
		for (Tag tag: settings.bookmarkTags.tags) {
			if (tag.code.equals(""))
				continue;

			tags.add(tag);
		}
		// After this sort, spinner position p > 0 maps to tags.get(p - 1). Position 0 is
		// "All".
		Collections.sort(tags, new Tag.ByOrderComparator());

		// show list

		int targetIndex = 0, index = 1;

		ArrayList<String> items = new ArrayList<>();
		// The All entry shows the index's total count after an en dash.
		items.add(getString(R.string.common_All) + " \u2013 " +
				bookmarkFile.index.totalCount());

		for (Tag tag: tags) {
			// A tag with no bookmark list gets null here and is shown with a count of 0.
			ArrayList<Bookmark> ranges = bookmarkFile.index.getByTag(tag.code);

			items.add(tag.describe() + " \u2013 " +
				(ranges == null ? 0 : ranges.size()));

			// Only the first match is taken. If the stored tag no longer exists, targetIndex stays
			// 0 and All is shown. Example: with sorted tags [a, b] and stored "b", targetIndex
			// becomes 2.
			if (targetIndex == 0 && ! targetTag.equals("") && tag.code.equals(targetTag))
				targetIndex = index;

			index++;
		}

		// spinner

		ArrayAdapter<String> spinnerAdapter =
				new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		showSpinner.setAdapter(spinnerAdapter);
		showSpinner.setSelection(targetIndex);

		// empty view

		if (bookmarkFile.error != null) {
			// If opening the file failed, the empty view shows the error instead of its default
			// text.
			emptyView.setText(getString(R.string.common_Error_Capital) +
					": " + bookmarkFile.error);
		}

		listView.setEmptyView(emptyView);
		showItems(targetIndex);

		// listeners

		showSpinner.setOnItemSelectedListener(this);
		listView.setOnItemClickListener(this);
	}

	/**
	 * targetIndex uses spinner numbering: 0 merges all tags, and k shows tags.get(k - 1).
	 */
	private void showItems(int targetIndex) {
		if (targetIndex == 0) {
			// All

			ranges = new ArrayList<>(bookmarkFile.index.totalCount());

			for (ArrayList<Bookmark> list: bookmarkFile.index.byTag.values()) {
				ranges.addAll(list);
			}

			// Merged bookmarks from all tags are ordered by time, then by tag.
			Collections.sort(ranges, new Bookmark.ByTimeThenTagComparator());
		} else {
			// Tag

			ArrayList<Bookmark> list = bookmarkFile.index.getByTag(
					tags.get(targetIndex - 1).code);

			// Copying, or an empty list when the tag has none, keeps ranges non-null for
			// onItemClick.
			ranges = (list == null
					? new ArrayList<Bookmark>()
					: new ArrayList<>(list));
		}

		BookmarkSelectAdapter adapter = new BookmarkSelectAdapter(
				this, ranges, targetIndex == 0);

		listView.setAdapter(adapter);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// Stores "" for All and otherwise the tag code, using the same position mapping as
		// showItems, so the next launch restores this choice.
		AppSettings.setBookmarkSelectShowTag(this,
				i == 0 ? "" : tags.get(i - 1).code);

		showItems(i);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Position i indexes ranges, since the adapter was built from that same list.
		final Bookmark range = ranges.get(i);

		Intent intent = new Intent();
		intent.putExtra("TimeStartSec", range.start);
		intent.putExtra("TimeEndSec",   range.end);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	private ListView listView;
	private BookmarkFile bookmarkFile;
	private ArrayList<Tag> tags;
	/**
	 * The bookmarks currently shown, in row order.
	 */
	private ArrayList<Bookmark> ranges;
}
