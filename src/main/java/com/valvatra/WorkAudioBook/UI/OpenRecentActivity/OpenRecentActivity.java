/*
 * Shows the recently opened files and folders kept in the app settings and returns the one the
 * user taps to the activity that started it. Each onStart rebuilds the `items` array from the
 * settings and hands it to a new OpenRecentAdapter. The entry for the currently open file or
 * folder and any entry whose path no longer exists are left out. A row tap puts that entry's path
 * and folder flag into the result and finishes. The static helpers and the result share the same
 * "FileName" and "IsFolder" extra keys, so callers read the result with getFileName and isFolder.
 */
package com.valvatra.WorkAudioBook.UI.OpenRecentActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatra.WorkAudioBook.AppVersion;
import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.BuildFlags;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.license.LicensePolicy;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.ViewUtils;

import java.util.ArrayList;

public final class OpenRecentActivity extends Activity
	implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * The path and folder flag passed here describe what is open now, and loadItems hides only
	 * that entry; the chosen entry comes back to the caller's onActivityResult under the same
	 * request code.
	 */
	public static void start (Activity activity, int requestCode,
				String fileName, boolean isFolder)
	{
		Intent intent = new Intent(activity, OpenRecentActivity.class);
		intent.putExtra("FileName", fileName);
		intent.putExtra("IsFolder", isFolder);
		activity.startActivityForResult(intent, requestCode);
	}

	public static String getFileName (Intent intent)
	{
		return intent.getStringExtra("FileName");
	}

	public static boolean isFolder (Intent intent)
	{
		return intent.getBooleanExtra("IsFolder", false);
	}

	private ListView listView;
	private TextView emptyView, rateView;
	/**
	 * Holds the filtered snapshot that the adapter shows, so a list position is also an index into
	 * this array.
	 */
	private AppSettings.OpenedFile[] items;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.open_recent);
		ActivityUtils.setDialogSize(this, 800, 0);

		listView = (ListView)findViewById(R.id.OpenRecent_lv);
		emptyView =   (TextView)findViewById(R.id.OpenRecent_tvEmptyView);
		rateView =    (TextView)findViewById(R.id.OpenRecent_tvPleaseRate);

		// With zero items the ListView hides itself and shows emptyView in its place.
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		rateView.setOnClickListener(this);
	}

	@Override
	protected void onStart ()
	{
		super.onStart();

		// Runs on every onStart, not just once, so an entry deleted or opened elsewhere while this
		// screen was hidden is reflected when it comes back.
		loadItems();
		setupAdapter();
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			updateRateVisibility();
	}

	private void updateRateVisibility ()
	{
		// The rate text stays visible only when all three conditions hold; otherwise it is set to
		// GONE and takes no space.
		boolean visibility =
			LicensePolicy.enforcePauseAdjustedLimitation && !BuildFlags.isPaidBuild()
			&& AppVersion.isUnlocked();

		if (!visibility)
			rateView.setVisibility(View.GONE);
		else {
			// When the rate text is shown, the list and the empty view each get a bottom margin
			// equal to its measured height, so that strip of the layout is left for it.
			int rateHeight = ViewUtils.measureHeight(rateView, false);
			ViewUtils.setBottomMargin(listView, rateHeight);
			ViewUtils.setBottomMargin(emptyView, rateHeight);
		}
	}

	private void loadItems ()
	{
		String openedFileName = getIntent().getStringExtra("FileName");
		boolean isFolder = getIntent().getBooleanExtra("IsFolder", false);

		AppSettings settings =
			AppSettings.load(
				this,
				false);

		ArrayList<AppSettings.OpenedFile> openedFiles =
			new ArrayList<AppSettings.OpenedFile>(settings.openedFiles.size());

		for (AppSettings.OpenedFile item: settings.openedFiles) {
			boolean skip = false;

			// the currently opened file or folder is not listed
			if (!TextUtils2.isNullOrEmpty(openedFileName)) {
				// Both branches compare against this parent path: a folder is matched by where its
				// files live, a file by its full path.
				String openedFolder =
					FileUtils.getParentPath(
						openedFileName,
						true);
	
				if (isFolder) {
					// A recent folder entry is hidden when the parent path of its stored fileName
					// equals the parent path of the opened name. For example, stored
					// "/Books/A/01.mp3" and opened "/Books/A/05.mp3" both give the "/Books/A"
					// folder, so that entry is skipped.
					skip = item.isFolder
							&& FileUtils.isSamePath(
								FileUtils.getParentPath(
									item.fileName,
									true),
								openedFolder);
				}
				else {
					skip = !item.isFolder
							&& FileUtils.isSamePath(
								item.fileName,
								openedFileName);
				}
			}

			if (skip)
				continue;

			// Entries whose path no longer exists on disk are dropped, so every listed row can be
			// opened.
			if (!FileUtils.fileExists(item.fileName))
				continue;

			openedFiles.add(item);
		}

		// The list is copied into an array sized exactly to the kept entries; with nothing kept
		// this is a zero-length array and the empty view shows.
		items = new AppSettings.OpenedFile[openedFiles.size()];
		openedFiles.toArray(items);
	}

	private void setupAdapter ()
	{
		OpenRecentAdapter adapter =
			new OpenRecentAdapter(
				this,
				items);

		listView.setAdapter(adapter);
	}

	@Override
	public void onClick (View v)
	{
		switch(v.getId()) {
			case R.id.OpenRecent_tvPleaseRate:
				openMarket();
				break;
		}
	}

	private void openMarket()
	{
		Intent intent =
			new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(
					"market://details?id="
					+ getPackageName()));

		try {
			startActivity(intent);
		}
		catch (Exception ex) {
			Toast.makeText(
				this,
				getString(
					R.string.OpenRecent_PleaseRate_Failed),
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick (AdapterView parent, View view, int pos, long id)
	{
		// `pos` indexes `items` directly because the adapter was built from this same array in the
		// same onStart.
		AppSettings.OpenedFile item = items[pos];

		Intent result = new Intent();
		result.putExtra("FileName", item.fileName);
		result.putExtra("IsFolder", item.isFolder);

		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
