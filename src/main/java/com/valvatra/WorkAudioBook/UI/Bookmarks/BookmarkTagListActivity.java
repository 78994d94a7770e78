/*
 * Lets the user add, edit, reorder and delete bookmark tags, then save them. The working list is a
 * sorted copy of the stored list, but it shares the same Tag objects with the store. Order changes
 * and edits therefore reach the store directly, while additions and deletions are made to both
 * lists. A row click records selectedPosition and opens a popup; menu choices, the delete
 * confirmation, and the edit screen's result all act on that position. Save sorts the store by
 * order, persists it, and returns RESULT_OK.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.PopupMenuHelper;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarkTagListActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ChoiceCallback {

	/**
	 * Opened for a result: the caller gets RESULT_OK only when the user saves, and otherwise gets
	 * the default cancelled result.
	 */
	public static void start(Activity fromActivity, int requestCode) {
		Intent intent = new Intent(fromActivity, BookmarkTagListActivity.class);
		fromActivity.startActivityForResult(intent, requestCode);
	}

	// state

	private AppSettings dataStore;
	/**
	 * Kept in display order: row 0 is pinned, and within each kind (grade or bookmark) rows are
	 * sorted by their order field.
	 */
	private ArrayList<Tag> tags;
	private BookmarkTagListAdapter adapter;
	/**
	 * Set on each row click and read later by popup, dialog and result handlers, so it must still
	 * point at the same row when they run.
	 */
	private int selectedPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_tag_list);
		ActivityUtils.setDialogSize(this, 800, 800);

		Button btAdd = (Button) findViewById(R.id.BookmarkTagList_btAdd);
		Button btSave = (Button) findViewById(R.id.BookmarkTagList_btSave);
		ListView lv = (ListView) findViewById(R.id.BookmarkTagList_lv);

		// load UI state

		Object retained = getLastNonConfigurationInstance();
		// No retained state means a fresh start, so the tags are reloaded from settings. After a
		// configuration change the same objects are reused, so unsaved edits survive.
		if (retained == null) {
			dataStore = new AppSettings();
			dataStore.loadBookmarkTags(this);
			// The list is copied so that reordering rows does not reorder the store's list; the
			// Tag objects inside are shared, not copied.
			tags = new ArrayList<Tag>(dataStore.bookmarkTags.tags);
			Collections.sort(tags, new Tag.ByOrderComparator());
		} else {
			RetainedState saved = (RetainedState) retained;
			dataStore = saved.dataStore;
			tags = saved.tags;
			selectedPosition = saved.selectedPosition;
		}

		// init list view

		adapter = new BookmarkTagListAdapter(this, tags);
		lv.setAdapter(adapter);

		// set up events

		btAdd.setOnClickListener(this);
		btSave.setOnClickListener(this);
		lv.setOnItemClickListener(this);

	}

	/**
	 * Carries the store, the working list and the selection across a configuration change, so
	 * pending actions still target the right row.
	 */
	public static class RetainedState {
		public AppSettings dataStore;
		public ArrayList<Tag> tags;
		public int selectedPosition;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		RetainedState result = new RetainedState();
		result.dataStore = dataStore;
		result.tags = tags;
		result.selectedPosition = selectedPosition;
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.BookmarkTagList_btAdd:
			addTag();
			break;
		case R.id.BookmarkTagList_btSave:
			saveAndFinish();
			break;
		}
	}

	// popup menu & handlers

	@Override
	public void onAction(int actionId, int itemId) {
		// Also handles the confirm dialog's positive button, which reports miDelete_OK; itemId is
		// not used.
		switch (actionId) {
		case R.id.BookmarkTagListActivity_miEdit:
			editTag();
			break;
		case R.id.BookmarkTagListActivity_miMoveUp:
			moveTagUp();
			break;
		case R.id.BookmarkTagListActivity_miMoveDown:
			moveTagDown();
			break;
		case R.id.BookmarkTagListActivity_miDelete:
			confirmDeleteTag();
			break;
		case R.id.BookmarkTagListActivity_miDelete_OK:
			deleteTag();
			break;
		}
	}

	// launch activity and get results

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code separates add results from edit results; any other code is ignored.
		switch (requestCode) {
		case TagAddRequest:
			onTagAdded(resultCode, data);
			break;
		case TagEditRequest:
			onTagEdited(resultCode, data);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row 0 is pinned: it can never move up or down, and no other row can move above it. A row
		// only swaps with a neighbour of the same grade kind.
		selectedPosition = position;
		Tag tag = tags.get(position);
		PopupMenuHelper popup = new PopupMenuHelper();
		popup.initPopup(this, view, this);
		popup.addItem(R.id.BookmarkTagListActivity_miEdit,
				getString(R.string.common_Edit), true, false, false);
		popup.addItem(R.id.BookmarkTagListActivity_miMoveUp,
				getString(R.string.common_MoveUp), position > 1
						&& tags.get(position - 1).isGrade == tag.isGrade,
				false, false);
		popup.addItem(R.id.BookmarkTagListActivity_miMoveDown,
				getString(R.string.common_MoveDown), position != 0
						&& position < tags.size() - 1
						&& tags.get(position + 1).isGrade == tag.isGrade,
				false, false);
		// Delete is offered only for tags with a non-empty code, and the adapter shows an empty
		// code as the unknown tag.
		popup.addItem(R.id.BookmarkTagListActivity_miDelete,
				getString(R.string.common_Delete), !tag.code.equals(""), false,
				false);
		popup.show();
	}

	// tag manipulation

	private static final int TagAddRequest = 10;

	private void addTag() {
		// This template only seeds the edit screen; the new tag's order and position are computed
		// in onTagAdded.
		Tag defaultTag = new Tag("SOME", "", false, -16181, 0, 34);
		BookmarkTagEditActivity.launch(this, TagAddRequest, dataStore.bookmarkTags,
				defaultTag, true);
	}

	private void onTagAdded(int resultCode, Intent data) {
		// If the user cancels, nothing changes.
		if (resultCode != RESULT_OK)
			return;
		Tag tag = new Tag();
		// A fresh Tag is filled from the returned data and is not yet in either list.
		BookmarkTagEditActivity.applyResult(data, tag, true);

		// ищем позицию, на которую станет
		int order = 0;
		int position = 0;
		// Starts at 1 to skip the pinned row and finds the same-kind row with the highest order.
		// Example: grades at orders 1 and 2 and bookmarks at 3 and 4; adding a grade gives order 2
		// at position 2.
		for (int i = 1; i < tags.size(); ++i) {
			Tag current = tags.get(i);
			if (tag.isGrade != current.isGrade)
				continue;
			if (current.order > order) {
				order = current.order;
				position = i;
			}
		}

		// передвигаем всё, что после неё
		for (Tag current : tags) {
			// Runs before the new tag is added, so the tag itself is not bumped. In the example,
			// the bookmarks become 4 and 5, leaving order 3 free.
			if (current.order > order)
				++current.order;
		}

		// If no same-kind row exists, order stays 0, so the tag gets order 1 and goes right after
		// the pinned row.
		tag.order = order + 1;
		tags.add(position + 1, tag);
		// The tag is added to the store too, because the working list is only a copy and
		// saveAndFinish persists the store.
		dataStore.bookmarkTags.add(tag);

		adapter.notifyDataSetChanged();
	}

	private static final int TagEditRequest = 20;

	private void editTag() {
		Tag tag = tags.get(selectedPosition);
		BookmarkTagEditActivity.launch(this, TagEditRequest, dataStore.bookmarkTags,
				tag, false);
	}

	private void onTagEdited(int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		// The shared Tag is edited in place, so the store sees the change without being touched
		// directly.
		BookmarkTagEditActivity.applyResult(data, tags.get(selectedPosition), false);
		adapter.notifyDataSetChanged();
	}

	private void moveTagUp() {
		Tag tag = tags.get(selectedPosition);
		Tag prevTag = tags.get(selectedPosition - 1);
		// Swapping by one each way assumes neighbours hold consecutive orders, which onTagAdded
		// and deleteTag keep by shifting the other tags.
		--tag.order;
		++prevTag.order;
		tags.set(selectedPosition - 1, tag);
		tags.set(selectedPosition, prevTag);
		adapter.notifyDataSetChanged();
	}

	private void moveTagDown() {
		Tag tag = tags.get(selectedPosition);
		Tag next = tags.get(selectedPosition + 1);
		++tag.order;
		--next.order;
		tags.set(selectedPosition + 1, tag);
		tags.set(selectedPosition, next);
		adapter.notifyDataSetChanged();
	}

	private void confirmDeleteTag() {
		Tag tag = tags.get(selectedPosition);

		String question = String.format(
				getString(R.string.BookmarkTagList_DoYouWantDelete), tag.code);

		ConfirmDialog confirm = new ConfirmDialog(this,
				R.string.common_Warning, question);
		confirm.setPositiveButton(
				R.id.BookmarkTagListActivity_miDelete_OK,
				R.string.common_Yes, this);
		confirm.setNegativeButton(0, R.string.common_Cancel, null);
		confirm.show();
	}

	private void deleteTag() {
		Tag tag = tags.get(selectedPosition);
		dataStore.bookmarkTags.remove(tag);
		tags.remove(tag);
		// Closes the gap left by the removed tag. Example: orders 0 to 4, deleting order 2, turns
		// 3 and 4 into 2 and 3.
		for (Tag current : tags) {
			if (current.order > tag.order)
				--current.order;
		}
		adapter.notifyDataSetChanged();
	}

	// finalization

	private void saveAndFinish() {
		// The store's list is re-sorted here because moves changed only the shared order fields,
		// not its element order.
		dataStore.bookmarkTags.sortTags();
		dataStore.saveBookmarkTags(this);
		Intent result = new Intent();
		setResult(RESULT_OK, result);
		finish();
	}

}
