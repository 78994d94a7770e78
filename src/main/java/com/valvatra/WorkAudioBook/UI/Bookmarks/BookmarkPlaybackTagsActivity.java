/*
 * Lets the user choose between normal playback and playing only bookmarks whose tags are checked.
 * launch counts the bookmarks of each non-empty tag in the index and passes only tags that have at
 * least one bookmark, along with the current play-only flag, as extras, then starts this dialog
 * for a result. onCreate builds one checkable row per stored non-empty tag in tag order and
 * attaches counts by matching codes. The tags button writes the checked flags back into the stored
 * tags and returns true; the normal button returns false. applyResult copies the returned flag
 * into the caller's settings and reloads the tags.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.BookmarkIndex;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class BookmarkPlaybackTagsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Tags with an absent or empty bookmark list are left out of both lists, so TagsNames and
	 * TagsCounts stay parallel: entry i of one belongs to entry i of the other.
	 */
	public static void launch(Activity activity, int requestCode, AppSettings settings, BookmarkIndex bookmarkIndex) {
		final ArrayList<String> tagsNames  = new ArrayList<>();
		final ArrayList<Integer> tagsCounts = new ArrayList<>();

		for (Tag tag: settings.bookmarkTags.tags) {
			// Tags with an empty code are skipped, here and when the rows are built in onCreate.
			if (tag.code.equals(""))
				continue;

			final ArrayList<Bookmark> tagBookmarks = bookmarkIndex.byTag.get(tag.code);
			if (tagBookmarks != null && tagBookmarks.size() > 0) {
				tagsNames.add(tag.code);
				tagsCounts.add(tagBookmarks.size());
			}
		}

		Intent intent = new Intent(activity, BookmarkPlaybackTagsActivity.class);
		// The current mode is sent so onCreate can mark the matching button.
		intent.putExtra("PlayOnlyBookmarks", settings.bookmarkPlayOnlyBookmarks );
		intent.putStringArrayListExtra("TagsNames", tagsNames);
		intent.putIntegerArrayListExtra("TagsCounts", tagsCounts);

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Meant for the RESULT_OK intent of this activity, where both finish paths set
	 * PlayOnlyBookmarks, so the default of true is not reached then. Reloading the tags picks up
	 * any includeInPlayback flags that saveAndFinish stored.
	 */
	public static void applyResult(Intent intent, Activity activity, AppSettings settings) {
		settings.bookmarkPlayOnlyBookmarks = intent.getBooleanExtra("PlayOnlyBookmarks", true);
		settings.loadBookmarkTags(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_playback_tags);
		ActivityUtils.setDialogSize(this, 800, 800);

		Button normalButton = (Button) findViewById(R.id.BookmarkPlaybackTags_btNormal);
		tagsButton = (Button) findViewById(R.id.BookmarkPlaybackTags_btTags);
		listView = (ListView) findViewById(R.id.BookmarkPlaybackTags_lv);
		TextView emptyView = (TextView) findViewById(R.id.BookmarkPlaybackTags_tvEmptyView);

		final boolean playOnlyBookmarks =
				getIntent().getBooleanExtra("PlayOnlyBookmarks", false);
		final ArrayList<String> tagsNames =
				getIntent().getStringArrayListExtra("TagsNames");
		final ArrayList<Integer> tagsCounts =
				getIntent().getIntegerArrayListExtra("TagsCounts");

		AppSettings settings = new AppSettings();
		settings.loadBookmarkTags(this);
		// Rows follow tag order, and row i in the list is always tagItems.get(i); the check-state
		// loop and saveAndFinish both depend on that match.
		Collections.sort(settings.bookmarkTags.tags, new Tag.ByOrderComparator());

		tagItems = new ArrayList<>();
		for (Tag tag: settings.bookmarkTags.tags) {
			if (tag.code.equals(""))
				continue;

			BookmarkListItem item = new BookmarkListItem(tag);

			// Linear match by code; a tag missing from the extras because it has no bookmarks
			// keeps the count its item was built with.
			for (int i = 0; i < tagsNames.size(); i++) {
				if (tagsNames.get(i).equals(tag.code)) {
					item.count = tagsCounts.get(i);
					break;
				}
			}

			tagItems.add(item);
		}

		// Highlight correct play mode
		if (! playOnlyBookmarks) {
			// Prefixes the button of the active mode with a filled circle so the current choice is
			// visible.
			normalButton.setText("\u25CF " + normalButton.getText());
		} else {
			tagsButton.setText("\u25CF " + tagsButton.getText());
		}

		listView.setEmptyView(emptyView);
		ArrayAdapter<BookmarkListItem> adapter =
				new ArrayAdapter<>(this, R.layout.bookmark_playback_tags_lv_item, tagItems);
		listView.setAdapter(adapter);

		// Initial check state mirrors each tag's stored includeInPlayback flag.
		for (int i = 0; i < tagItems.size(); i++) {
			listView.setItemChecked(i, tagItems.get(i).tag.includeInPlayback);
		}

		// Runs after the initial check states are set, so the tags button starts enabled only if
		// some stored tag is already included.
		updateTagsButton();

		normalButton.setOnClickListener(this);
		tagsButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Enables the tags button only while at least one row is checked, so play-only-bookmarks
	 * cannot be chosen with no tag selected.
	 */
	private void updateTagsButton() {
		boolean enabled = false;

		for (int i = 0; i < tagItems.size(); i++) {
			if (listView.isItemChecked(i)) {
				enabled = true;
				break;
			}
		}

		tagsButton.setEnabled(enabled);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.BookmarkPlaybackTags_btNormal:
				finishNormal();
				break;
			case R.id.BookmarkPlaybackTags_btTags:
				saveAndFinish();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Re-evaluates the tags button after each row click.
		updateTagsButton();
	}

	// finish methods

	private void finishNormal() {
		// Returns false without saving, so any check changes made in the list are discarded.
		Intent intent = new Intent();
		intent.putExtra("PlayOnlyBookmarks", false);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	/**
	 * Reloads the stored tags and changes only their includeInPlayback flag, matched by code. Other
	 * fields and unlisted tags are written back as stored, and a code that no longer exists is
	 * skipped.
	 */
	private void saveAndFinish() {
		AppSettings settings = new AppSettings();
		settings.loadBookmarkTags(this);

		for (int i = 0; i < tagItems.size(); i++) {
			Tag tag = settings.bookmarkTags.byCode.get(tagItems.get(i).tag.code);
			if (tag != null) {
				tag.includeInPlayback = listView.isItemChecked(i);
			}
		}

		// Saved before finishing, so the caller's applyResult reload sees the new flags.
		settings.saveBookmarkTags(this);

		Intent intent = new Intent();
		intent.putExtra("PlayOnlyBookmarks", true);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	/**
	 * One item per non-empty stored tag, in order, and index i here is row i of listView.
	 */
	private ArrayList<BookmarkListItem> tagItems;

	private Button tagsButton;
	private ListView listView;
}
