/*
 * Builds two lists of bookmark statistics in tag order: allStats covers every non-empty tag, and
 * gradeStats covers only grade tags. Each list gets percentages against its own total. launch
 * sends parallel lists of tag codes and counts, only for tags that have bookmarks, and starts the
 * screen without asking for a result. Spinner position 0 shows allStats and position 1 shows
 * gradeStats, and the choice is saved to settings and restored on the next open.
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
import com.valvatra.WorkAudioBook.bookmark.BookmarkIndex;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows per-tag bookmark counts and percentages, either across all tags or only across grade
 * tags.
 */
public final class BookmarkStatsActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Same counting as the playback-tags dialog: tags with no bookmarks are left out, and the two
	 * lists stay parallel by index.
	 */
	public static void launch(Activity activity, AppSettings settings, BookmarkIndex bookmarkIndex) {
		final ArrayList<String> tagsNames  = new ArrayList<>();
		final ArrayList<Integer> tagsCounts = new ArrayList<>();

		for (Tag tag: settings.bookmarkTags.tags) {
			if (tag.code.equals(""))
				continue;

			final ArrayList<Bookmark> tagBookmarks = bookmarkIndex.byTag.get(tag.code);
			if (tagBookmarks != null && tagBookmarks.size() > 0) {
				tagsNames.add(tag.code);
				tagsCounts.add(tagBookmarks.size());
			}
		}

		Intent intent = new Intent(activity, BookmarkStatsActivity.class);
		intent.putStringArrayListExtra("TagsNames", tagsNames);
		intent.putIntegerArrayListExtra("TagsCounts", tagsCounts);

		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_stats);
		ActivityUtils.setDialogSize(this, 800, 800);

		Spinner showSpinner = (Spinner) findViewById(R.id.BookmarkStats_cbShow);
		listView = (ListView) findViewById(R.id.BookmarkStats_lv);
		TextView emptyView = (TextView) findViewById(R.id.BookmarkStats_tvEmptyView);

		final ArrayList<String> tagsNames =
				getIntent().getStringArrayListExtra("TagsNames");
		final ArrayList<Integer> tagsCounts =
				getIntent().getIntegerArrayListExtra("TagsCounts");
		final boolean showAll =
				AppSettings.isBookmarkStatsShowAll(this);

		final String[] adapterItems =
				getResources().getStringArray(R.array.BookmarkStats_cbShow);

		// get tags

		AppSettings settings = new AppSettings();
		settings.loadBookmarkTags(this);
		Collections.sort(settings.bookmarkTags.tags, new Tag.ByOrderComparator());

		int totalCount = 0, totalGradesCount = 0;
		allStats = new ArrayList<>();
		gradeStats = new ArrayList<>();

		for (Tag tag: settings.bookmarkTags.tags) {
			if (tag.code.equals(""))
				continue;

			// Stat

			final BookmarkStat stat = new BookmarkStat(tag);

			// A tag absent from the extras keeps the initial count of its stat and adds nothing to
			// totalCount.
			for (int i = 0; i < tagsNames.size(); i++) {
				if (tagsNames.get(i).equals(tag.code)) {
					stat.count = tagsCounts.get(i);
					totalCount += stat.count;
					break;
				}
			}

			allStats.add(stat);

			// Grades

			if (tag.isGrade) {
				// A separate object is needed because the grade percentage uses a different total
				// from the one in allStats.
				final BookmarkStat gradeStat = new BookmarkStat(tag);

				gradeStat.count = stat.count;
				totalGradesCount += gradeStat.count;

				gradeStats.add(gradeStat);
			}
		}

		// The guard avoids dividing by zero when no tag has bookmarks. Example: counts 3 and 1
		// give a total of 4, so the percentages are 75 and 25.
		if (totalCount > 0) {
			for (BookmarkStat stat: allStats) {
				stat.percentage = ((double) stat.count) / totalCount * 100;
			}
		}

		// Grade percentages are relative to grade bookmarks only. Example: a grade tag holding 2
		// of 5 grade bookmarks shows 40, whatever the overall total.
		if (totalGradesCount > 0) {
			for (BookmarkStat stat: gradeStats) {
				stat.percentage = ((double) stat.count) / totalGradesCount * 100;
			}
		}

		// spinner

		ArrayAdapter<String> spinnerAdapter =
				new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, adapterItems);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		showSpinner.setAdapter(spinnerAdapter);
		// Position 0 means all and 1 means grades, the same mapping that onItemSelected uses.
		showSpinner.setSelection(showAll ? 0 : 1);

		// list

		listView.setEmptyView(emptyView);
		showList(showAll);

		// listeners

		showSpinner.setOnItemSelectedListener(this);
	}

	/**
	 * Builds a new adapter over one of the two precomputed lists; no statistics are recomputed.
	 */
	private void showList(boolean showAll) {
		BookmarkStatsAdapter adapter = new BookmarkStatsAdapter(this,
				showAll ? allStats : gradeStats);

		listView.setAdapter(adapter);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		final boolean showAll = i == 0;
		AppSettings.setBookmarkStatsShowAll(this, showAll);
		showList(showAll);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) { }


	private ArrayList<BookmarkStat> allStats;
	private ArrayList<BookmarkStat> gradeStats;

	private ListView listView;
}
