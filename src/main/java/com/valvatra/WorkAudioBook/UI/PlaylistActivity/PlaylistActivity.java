/*
 * Edits the contents of a playlist file in a dialog-sized list and returns the tapped entry to the
 * caller. Each line of playlist.files becomes a PlaylistItem that remembers its original position;
 * the same `items` list is shared with PlaylistAdapter, which writes checkbox state into it. The
 * user can move checked items up or down, delete them, rescan the folder or clear the checks, and
 * each change sets playlist.modified. On a row tap, a modified and valid playlist is rewritten in
 * the on-screen order and saved before the result is set. On a configuration change, the playlist
 * and the edited list are handed to the new instance so the edits are kept.
 */
package com.valvatra.WorkAudioBook.UI.PlaylistActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarButton;
import com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarView;
import com.valvatra.WorkAudioBook.model.PlaylistFile;
import com.valvatra.WorkAudioBook.text.TimeFormat;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.util.ArrayList;

public final class PlaylistActivity extends Activity
	implements View.OnClickListener, AdapterView.OnItemClickListener, ToolbarView.OnOpenListener, ChoiceCallback
{
	/**
	 * The extras written here are read back in onCreate; the result intent reuses the "FileName"
	 * and "SelectedItem" keys, read with getFileName and getSelectedItem.
	 */
	public static void start (Activity activity, int requestCode, String fileName,
		int selectedItem, boolean alwaysPopulateFromFileSystem)
	{
		Intent intent = new Intent(activity, PlaylistActivity.class);
		intent.putExtra("FileName", fileName);
		intent.putExtra("SelectedItem", selectedItem);
		intent.putExtra("AlwaysPopulateFromFileSystem", alwaysPopulateFromFileSystem);

		activity.startActivityForResult(intent, requestCode);
	}

	public static String getFileName (Intent intent)
	{
		return intent.getStringExtra("FileName");
	}

	public static int getSelectedItem (Intent intent)
	{
		return intent.getIntExtra("SelectedItem", 0);
	}

	private ToolbarView toolbar;
	private ToolbarButton moveUpButton, moveDownButton;

	private TextView descriptionView;
	private ListView listView;
	private TextView emptyView;

	/**
	 * Carries the open playlist and the edited item list from the old activity instance to the new
	 * one across a configuration change.
	 */
	public static class SavedState
	{
		public PlaylistFile playlist;
		public ArrayList<PlaylistItem> items;
	}

	private PlaylistFile playlist;
	/**
	 * The current on-screen order. Each element's index still points at its position in
	 * playlist.files as loaded, which onItemClick relies on when saving.
	 */
	private ArrayList<PlaylistItem> items;

	private PlaylistAdapter adapter;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.playlist);
		ActivityUtils.setDialogSize(this, 800, 0);

		toolbar            = (ToolbarView)   findViewById(R.id.PlaylistActivity_toolbar);
		moveUpButton       = (ToolbarButton) findViewById(R.id.PlaylistActivity_btMoveUp);
		moveDownButton     = (ToolbarButton) findViewById(R.id.PlaylistActivity_btMoveDown);
		descriptionView    = (TextView)      findViewById(R.id.PlaylistActivity_tvDescr);
		listView           = (ListView)      findViewById(R.id.PlaylistActivity_lv);
		emptyView          = (TextView)      findViewById(R.id.PlaylistActivity_tvEmptyView);

		toolbar.addItem(R.id.PlaylistActivity_miDelete, getString(R.string.Playlist_btDelete_Description), false, false, false, this);
		toolbar.addItem(R.id.PlaylistActivity_miRefresh, getString(R.string.Playlist_btRefresh_Description), false, false, false, this);
		toolbar.addItem(R.id.PlaylistActivity_miDeselectAll, getString(R.string.Playlist_btDeselectAll_Description), false, false, false, this);

		moveUpButton.collapsible = true;
		moveDownButton.collapsible = true;

		listView.setEmptyView(emptyView);

		// A non-null value is the SavedState returned by onRetainNonConfigurationInstance. Its
		// list is reused with populateList(false) so reordering, checks and deletions survive a
		// rotation without reopening the file.
		Object previousInstance = getLastNonConfigurationInstance();

		if (previousInstance == null) {
			playlist =
				PlaylistFile.open(
						getIntent().getStringExtra("FileName"),
						getIntent().getBooleanExtra("AlwaysPopulateFromFileSystem", false));

			// Read with a default of -1, which everywhere below means no entry is highlighted or
			// scrolled to.
			playlist.selectedIndex = getIntent().getIntExtra("SelectedItem", -1);

			populateList(true);
		}
		else {
			SavedState savedState = (SavedState)previousInstance;
			playlist = savedState.playlist;
			items = savedState.items;

			populateList(false);
		}

		moveUpButton.clickListener = this;
		moveDownButton.clickListener = this;
		toolbar.openListener = this;

		listView.setOnItemClickListener(this);
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			refreshToolbar();
	}

	private void refreshToolbar ()
	{
		toolbar.layoutButtons();
	}

	@Override
	public Object onRetainNonConfigurationInstance ()
	{
		SavedState s = new SavedState();

		s.playlist = playlist;
		s.items = items;

		return s;
	}

	private void populateList (boolean obtainItems)
	{
		// Items are rebuilt from playlist.files only when asked to. A playlist with an error gets
		// an empty list, so the empty view shows the error text instead of the usual message.
		if (obtainItems) {
			// obtain items
			if (playlist.error != null)
				// Error reading playlist
				items = new ArrayList<>();
			else {
				items = new ArrayList<PlaylistItem>(playlist.files.size());

				for (int i = 0; i < playlist.files.size(); i++)
					items.add(new PlaylistItem(i, playlist.files.get(i)));

				// Durations are looked up by each entry's path relative to the playlist's folder;
				// entries that are not found keep durationMs at 0.
				DurationLoader.loadDurations(this, FileUtils.getParentPath(playlist.name, true), items);
			}
		}

		if (playlist.error != null)
			emptyView.setText(getString(R.string.common_Error_Capital) + ": " + playlist.error);
		else
			emptyView.setText(R.string.Playlist_Empty);

		// A new adapter is made each time because `items` may be a new list. An invalid playlist
		// makes the adapter read-only, which hides every checkbox.
		adapter = new PlaylistAdapter(this, items, !playlist.isValid(), playlist.selectedIndex, this);
		listView.setAdapter(adapter);

		updateButtons();

		// The scroll is posted so it runs after the ListView has laid out its rows and
		// getLastVisiblePosition is meaningful. It runs only for a freshly loaded list whose
		// selected index is inside playlist.files.
		if (obtainItems && playlist.error == null && playlist.selectedIndex >= 0 && playlist.selectedIndex < playlist.files.size()) {
			listView.post(new Runnable()
			{
				@Override
				public void run ()
				{
					// This aims to show the selected row plus the next one. For example,
					// selectedIndex 20 with rows 0 to 9 visible in a 30-entry list scrolls to 21;
					// the target is capped at the last index, so a selected last entry scrolls to
					// itself.
					if (playlist.selectedIndex + 1 > listView.getLastVisiblePosition())
						listView.smoothScrollToPosition(Math.min(playlist.selectedIndex + 1, playlist.files.size() - 1));
				}
			});
		}
	}

	/**
	 * Builds the header text: the playlist file name, or the read-only note when the playlist is
	 * invalid, then on a second line the total known duration and the count of checked items. For
	 * example, 3 checked items with 3,600,000 ms in total gives the formatted duration, a comma
	 * and the count; when both are zero there is no second line.
	 */
	private void updateDescription ()
	{
		int selectedItems = 0;
		long totalDuration = 0;

		for (PlaylistItem item : items) {
			if (item.selected)
				selectedItems++;

			totalDuration += item.durationMs;
		}

		String path;

		if (!playlist.isValid())
			path = getString(R.string.common_FolderIsReadOnly);
		else
			path = FileUtils.getFileName(playlist.path);

		if (selectedItems > 0 || totalDuration > 0)
			path += "\n";

		if (totalDuration > 0)
			path += TimeFormat.formatMillisOptionalHours(totalDuration);

		if (selectedItems > 0) {
			if (totalDuration > 0)
				path += ", ";

			path += getString(R.string.Playlist_Selected) + ": " + selectedItems;
		}

		descriptionView.setText(path);
	}

	private boolean hasSelection ()
	{
		boolean hasSelection = false;

		for (PlaylistItem item : items)
			if (item.selected) {
				hasSelection = true;
				break;
			}

		return hasSelection;
	}

	private void updateButtons ()
	{
		boolean isValid   = playlist.isValid();
		boolean selection = hasSelection();

		// Move up is enabled only when the playlist is editable, at least one item is checked and
		// the first row is not checked. The short-circuit ensures items.get(0) is reached only
		// when `selection` proved the list is non-empty.
		moveUpButton.setEnabled(
			isValid
				&& selection
				&& !items.get(0).selected
		);

		moveDownButton.setEnabled(
			isValid
				&& selection
				&& !items.get(items.size() - 1).selected
		);

		updateDescription();
	}

	/**
	 * Called each time the toolbar menu opens, so the enabled state of delete, refresh and
	 * deselect-all matches the current checks.
	 */
	@Override
	public void onOpen (ToolbarView view)
	{
		boolean isValid = playlist.isValid();
		boolean selection = hasSelection();

		toolbar.updateItem(R.id.PlaylistActivity_miDelete,
				getString(R.string.Playlist_btDelete_Description), isValid && selection, false, false);
		toolbar.updateItem(R.id.PlaylistActivity_miRefresh,
				getString(R.string.Playlist_btRefresh_Description), isValid, false, false);
		toolbar.updateItem(R.id.PlaylistActivity_miDeselectAll,
				getString(R.string.Playlist_btDeselectAll_Description), selection, false, false);
	}

	@Override
	public void onClick (View sender)
	{
		// Checkbox clicks arrive here because the adapter forwards them after storing the new
		// checked state, so only the buttons and header need updating. Every other sender is a
		// toolbar button, routed to onAction by its view id.
		if (sender instanceof CheckBox) {
			updateButtons();

			return;
		}

		onAction(sender.getId(), 0);
	}

	@Override
	public void onAction (int id, int subId)
	{
		switch (id) {
			case R.id.PlaylistActivity_btMoveUp:
				moveSelectedUp();
				break;

			case R.id.PlaylistActivity_btMoveDown:
				moveSelectedDown();
				break;

			case R.id.PlaylistActivity_miDelete:
				deleteSelected();
				break;

			case R.id.PlaylistActivity_miRefresh:
				refreshPlaylist();
				break;

			case R.id.PlaylistActivity_miDeselectAll:
				deselectAll();
				break;
		}
	}

	private void moveSelectedUp ()
	{
		int scrollTo = -1;

		// Scanning upward from index 1 swaps each checked item with the one above it, and a run of
		// checked items moves up as a block. For example, checks at 2 and 3: the swap at i=2 puts
		// a checked item at 1, then the swap at i=3 puts the next one at 2. An item checked at 0
		// is not moved.
		for (int i = 1; i < items.size(); i++) {
			if (items.get(i).selected) {
				if (scrollTo < 0)
					scrollTo = i - 1;

				PlaylistItem item = items.get(i - 1);
				items.set(i - 1, items.get(i));
				items.set(i, item);
			}
		}

		playlist.modified = true;

		adapter.notifyDataSetChanged();

		updateButtons();

		// scrollTo is the new position of the topmost item that moved, keeping it in view.
		listView.smoothScrollToPosition(scrollTo);
	}

	private void moveSelectedDown ()
	{
		int scrollTo = -1;

		// Mirrors moveSelectedUp, scanning downward from the second-to-last index so a run of
		// checked items moves down together and a checked last item stays put.
		for (int i = items.size() - 2; i >= 0; i--) {
			if (items.get(i).selected) {
				if (scrollTo < 0)
					scrollTo = i + 1;

				PlaylistItem item = items.get(i + 1);
				items.set(i + 1, items.get(i));
				items.set(i, item);
			}
		}

		playlist.modified = true;

		adapter.notifyDataSetChanged();

		updateButtons();

		listView.smoothScrollToPosition(scrollTo);
	}

	private void deleteSelected ()
	{
		// Rows are removed from the end backwards so each removal does not shift the indices still
		// to be visited.
		for (int i = items.size() - 1; i >= 0; i--)
			if (items.get(i).selected)
				items.remove(i);

		playlist.modified = true;

		adapter.notifyDataSetChanged();

		updateButtons();
	}

	private void refreshPlaylist ()
	{
		// The selected entry is remembered by file name before the rescan, then looked up in the
		// new list. It becomes -1 if that file is gone.
		String selectedFile = null;

		if (playlist.selectedIndex >= 0 && playlist.selectedIndex < playlist.files.size())
			selectedFile = playlist.files.get(playlist.selectedIndex);

		playlist.scanFolder();
		playlist.selectedIndex = -1;

		if (selectedFile != null)
			for (int i = 0; i < playlist.files.size(); i++)
				if (selectedFile.equals(playlist.files.get(i))) {
					playlist.selectedIndex = i;
					break;
				}

		// The list is rebuilt from the rescanned files, which drops any unsaved reordering,
		// deletions and checks in `items`.
		populateList(true);
	}

	private void deselectAll ()
	{
		for (PlaylistItem item : items)
			item.selected = false;

		adapter.notifyDataSetChanged();

		updateButtons();
	}

	@Override
	public void onItemClick (AdapterView parent, View view, int position, long id)
	{
		// Saving is attempted only for a valid, changed playlist. `newFiles` is a copy of the list
		// as loaded, and each item's index picks its line from that copy, so playlist.files comes
		// out in on-screen order without the deleted entries.
		if (playlist.isValid() && playlist.modified) {
			// Save modified playlist

			ArrayList<String> newFiles = new ArrayList<String>(playlist.files);

			playlist.files.clear();

			for (PlaylistItem item : items)
				playlist.files.add(newFiles.get(item.index));

			playlist.rebuildText();

			try {
				// If saving throws, playlist.files is restored from the copy so item indices still
				// match it; an error message is shown and the activity stays open with no result
				// set.
				playlist.save();
			}
			catch (Exception ex) {
				// Error saving playlist
				playlist.files = new ArrayList<String>(newFiles);

				ConfirmDialog.showMessage(
					this,
					R.string.common_Error,
					getResources().getString(R.string.common_Error_Capital)
						+ ": " + ex.getMessage()
				);

				return;
			}
		}

		Intent result = new Intent();

		// The result carries the playlist name and the tapped position in the displayed order,
		// which after a save is also the entry's position in the saved file.
		result.putExtra("FileName", playlist.name);
		result.putExtra("SelectedItem", position);

		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
