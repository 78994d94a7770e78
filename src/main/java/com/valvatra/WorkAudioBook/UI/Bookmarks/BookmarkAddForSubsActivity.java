/*
 * Control goes from launch, with no extras, to the spinner and its OK button, back to the caller
 * as a Tag extra, and then into applyResult together with the parsed subtitle blocks. Grade tags
 * come from the saved settings, sorted by order, and their describe() texts fill the spinner in
 * that same order.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.bookmark.TagList;
import com.valvatra.WorkAudioBook.layout.SubtitleBlock;
import com.valvatra.WorkAudioBook.layout.SubtitleFile;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user pick a grade tag. applyResult then replaces all grade-tag bookmarks
 * with one bookmark per subtitle block.
 */
public final class BookmarkAddForSubsActivity extends Activity implements View.OnClickListener {
	private Spinner tagSpinner;
	/**
	 * Grade tags in spinner order, so a spinner position indexes this list directly.
	 */
	private ArrayList<Tag> subsTags;

	public static void launch(Activity parentActivity, int requestCode) {
		Intent intent = new Intent(parentActivity, BookmarkAddForSubsActivity.class);
		parentActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * A missing Tag extra leaves the bookmarks untouched.
	 */
	public static void applyResult(Intent data, TagList allTags, BookmarkFile bookmarks, SubtitleFile subtitles) {
		String tagCode = data.getStringExtra("Tag");

		if (tagCode == null) return;

		// Removal covers the whole file, not a range, and takes every grade tag's bookmarks.
		// Bookmarks under other tags are kept.
		for (Tag tag : allTags.tags) {
			if (tag.isGrade) bookmarks.index.byTag.remove(tag.code);
		}

		Bookmark bookmark;
		// Each subtitle block becomes one bookmark with its start and end time and its plain text
		// as the note. Bookmarks are appended with add, and the index is sorted once after the
		// loop instead of on each insert.
		for (SubtitleBlock block : subtitles.blocks) {
			bookmark = new Bookmark();
			bookmark.tag = tagCode;
			bookmark.start = block.startTime;
			bookmark.end = block.endTime;
			String text = subtitles.getBlockPlainText(block);
			bookmark.setNote(text);
			bookmarks.index.add(bookmark);
		}

		bookmarks.index.sortAll();
		bookmarks.modified = true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bookmark_add_for_subs);
		ActivityUtils.setDialogSize(this, 700, 340);
		this.tagSpinner = (Spinner)this.findViewById(R.id.BookmarkAddForSubs_cbTag);
		Button button = (Button)this.findViewById(R.id.BookmarkAddForSubs_btOK);

		AppSettings appSettings = new AppSettings();
		appSettings.loadBookmarkTags(this);
		// Only grade tags are offered; they are collected first and then sorted by order.
		this.subsTags = new ArrayList<>();
		for (Tag tag : appSettings.bookmarkTags.tags) {
			if (tag.isGrade)
				this.subsTags.add(tag);
		}
		Collections.sort(this.subsTags, new Tag.ByOrderComparator());

		// Without grade tags the OK button is disabled, so returnSelectedTag never indexes an
		// empty list.
		if (this.subsTags.size() > 0) {
			String[] tagsDescriptions = new String[this.subsTags.size()];
			for (int i = 0; i < this.subsTags.size(); i++) {
				tagsDescriptions[i] = this.subsTags.get(i).describe();
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tagsDescriptions);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.tagSpinner.setAdapter(adapter);
		} else {
			button.setEnabled(false);
		}

		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View button){
		int id = button.getId();
		if (id == R.id.BookmarkAddForSubs_btOK) {
			this.returnSelectedTag();
		}
	}

	private void returnSelectedTag() {
		int index = this.tagSpinner.getSelectedItemPosition();
		Tag tag = this.subsTags.get(index);
		Intent intent = new Intent();
		intent.putExtra("Tag", tag.code);
		setResult(RESULT_OK, intent);
		finish();
	}
}
