/*
 * Dialog for adding a bookmark over a selected range, with static helpers that open it and apply
 * its answer. launch works out, from the caller's index, how many bookmarks the range holds: in
 * all, for enabled tags, and for each non-grade tag. It passes these counts and the selected text
 * as intent extras. The activity builds one button per tag, warns before replacing bookmarks or
 * saving an empty note, and returns a tag code with text, or a clear or keep choice. The caller
 * hands that result intent to applyResult, which edits the BookmarkFile's index and marks it
 * modified.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.BookmarkIndex;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.bookmark.TagList;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.text.DoubleRange;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.PaintUtils;
import com.valvatra.WorkAudioBook.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

public final class BookmarkAddActivity extends Activity implements View.OnClickListener, ChoiceCallback {
	private EditText textField;
	private AbsoluteLayout tagsPanel;
	/**
	 * The panel width, row and column form the grid cursor for the next button. initButtons resets
	 * them, and addTagButton advances them after each button.
	 */
	private int panelWidth;
	private int row;
	private int column;
	private int buttonWidth;
	private int buttonHeight;
	private int buttonMargin;
	private int buttonPadding;
	private int buttonTextSize;
	private int cornerRadius;
	/**
	 * A cell is one button plus one margin, so neighbouring buttons are spaced by buttonMargin.
	 */
	private int cellWidth;
	private int cellHeight;

	/**
	 * Keeps initButtons to a single run, although onWindowFocusChanged fires each time the window
	 * regains focus.
	 */
	private boolean initialized;

	private Tag selectedTag;

	/**
	 * These are parallel arrays from launch. tagCounts[i] is the number of bookmarks in the range
	 * with code tagNames[i], covering only non-grade tags with a non-empty code.
	 */
	private String[] tagNames;
	private int[] tagCounts;
	/**
	 * When true, the Clear and Don't change buttons are added after the tag buttons.
	 */
	private boolean isClear;
	/**
	 * countAll counts every bookmark in the range. countGrades is the count for tags enabled in
	 * the tag list, and it is used as the replace count when a grade tag is chosen.
	 */
	private int countAll;
	private int countGrades;

	/**
	 * Tags from the saved settings, sorted by order, with empty codes dropped; each gets one
	 * button.
	 */
	private ArrayList<Tag> tags;

	/**
	 * Only strings, ints and int arrays go into the intent, so all counting against the
	 * BookmarkIndex happens here before the activity starts.
	 */
	public static void launch(Activity parentActivity, int code,
			TagList allTags, BookmarkIndex bookmarks, DoubleRange range, String selectedText, boolean isClear){
		final int MAX_LENGTH = 1000;
		// Text longer than 1000 characters is cut before trimming. For example, 1500 characters
		// become the first 1000 followed by " ...".
		if (selectedText.length() > MAX_LENGTH) {
			selectedText = selectedText.substring(0, MAX_LENGTH) + " ...";
		}
		String text = selectedText.trim();
		int countAll = bookmarks.countInRange(range);
		int countGrades = bookmarks.countInRangeForEnabledTags(range, allTags);
		// There are two passes over allTags with the same filter. The first sizes the arrays and
		// the second fills them, so k ends equal to countBookmarkTags.
		int countBookmarkTags = 0;
		for (Tag tag : allTags.tags) {
			if (!tag.isGrade && !tag.code.equals("")) {
				countBookmarkTags++;
			}
		}
		String[] tagsNames = new String[countBookmarkTags];
		int[] tagsCounts = new int[countBookmarkTags];
		int k = 0;
		for (Tag tag : allTags.tags) {
			if (!tag.isGrade && !tag.code.equals("")) {
				tagsNames[k] = tag.code;
				tagsCounts[k] = bookmarks.countInRangeForTag(range, tag.code);
				k++;
			}
		}

		Intent intent = new Intent(parentActivity, BookmarkAddActivity.class);
		intent.putExtra("Text", text);
		intent.putExtra("Clear", isClear);
		intent.putExtra("CountAll", countAll);
		intent.putExtra("CountGrades", countGrades);
		intent.putExtra("TagsNames", tagsNames);
		intent.putExtra("TagsCounts", tagsCounts);

		parentActivity.startActivityForResult(intent, code);
	}

	/**
	 * Reads the intent built by returnTagResult, returnClearResult or returnKeepResult. A keep
	 * result has Clear false and no Tag, so it leaves at the null check with nothing changed. The
	 * same happens for a tag code that allTags no longer knows.
	 */
	public static void applyResult(Intent data, TagList allTags, BookmarkFile bookmarks, DoubleRange range) {
		String tagCode = data.getStringExtra("Tag");
		String text = data.getStringExtra("Text");
		boolean isClear = data.getBooleanExtra("Clear", false);
		if (!isClear) {
			if (tagCode == null || text == null) {
				return;
			}

			Tag tag = allTags.byCode.get(tagCode);
			if (tag == null) {
				return;
			}
			// The clip calls below receive this new object, not the caller's instance. Its start
			// and end after clipping become the new bookmark's bounds.
			range = new DoubleRange(range);
			// A grade tag replaces bookmarks of every enabled tag in the range; other tags
			// replace only their own code. Removal runs before clipping, so clipping sees only the
			// bookmarks that survived.
			if (tag.isGrade) {
				bookmarks.index.removeInRangeForEnabledTags(range, allTags);
				bookmarks.index.clipRangeForEnabledTags(range, allTags);
			} else {
				bookmarks.index.removeInRangeForTag(range, tag.code);
				bookmarks.index.clipRangeForTag(range, tag.code);
			}
			// The new bookmark takes the clipped bounds, the chosen tag code and the note text,
			// which returnTagResult has already trimmed.
			Bookmark bookmark = new Bookmark();
			bookmark.start = range.start;
			bookmark.end = range.end;
			bookmark.tag = tag.code;
			bookmark.setNote(text);
			bookmarks.index.insertSorted(bookmark);
			bookmarks.modified = true;
		}
		else {
			// Clear removes every bookmark in the range whatever its tag, and no bookmark is
			// added.
			bookmarks.index.removeInRange(range);
			bookmarks.modified = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bookmark_add);
		ActivityUtils.setDialogSize(this, 800, 450);
		this.textField = (EditText)this.findViewById(R.id.BookmarkAdd_tvText);
		this.tagsPanel = (AbsoluteLayout)this.findViewById(R.id.BookmarkAdd_panelTags_panel);

		String text = this.getIntent().getStringExtra("Text");
		this.isClear = this.getIntent().getBooleanExtra("Clear", false);
		this.countAll = this.getIntent().getIntExtra("CountAll", 0);
		this.countGrades = this.getIntent().getIntExtra("CountGrades", 0);
		this.tagNames = this.getIntent().getStringArrayExtra("TagsNames");
		this.tagCounts = this.getIntent().getIntArrayExtra("TagsCounts");

		// Buttons come from the saved settings, not from the allTags list launch counted. A button
		// whose code is absent from tagNames counts as 0 in onTagChosen.
		AppSettings appSettings = new AppSettings();
		appSettings.loadBookmarkTags(this);

		// The settings list itself is sorted, then copied without empty codes, matching the
		// empty-code filter in launch.
		Collections.sort(appSettings.bookmarkTags.tags, new Tag.ByOrderComparator());
		this.tags = new ArrayList<>(appSettings.bookmarkTags.tags.size());

		for (Tag tag : appSettings.bookmarkTags.tags) {
			if (!tag.code.equals(""))
				this.tags.add(tag);
		}

		this.textField.setText(text);
		// Places the cursor after the prefilled text.
		this.textField.setSelection(textField.getText().length());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !this.initialized) {
			this.initialized = true;
			this.initButtons();
		}
	}

	private void initButtons() {
		DisplayHelper displayHelper;
		// Large layouts get 88dp buttons, 8dp margins and text size 18; others get 66dp, 6dp and
		// 16.
		boolean bigScreen = getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);

		displayHelper = new DisplayHelper(this);
		this.buttonWidth = displayHelper.dpToPx(bigScreen ? 88 : 66);
		this.buttonHeight = displayHelper.dpToPx(bigScreen ? 88 : 66);
		this.buttonMargin = displayHelper.dpToPx(bigScreen ? 8 : 6);
		this.buttonPadding = displayHelper.dpToPx(2);
		this.cornerRadius = displayHelper.dpToPx(2);
		this.cellWidth = buttonWidth + buttonMargin;
		this.cellHeight = buttonHeight + buttonMargin;

		buttonTextSize = bigScreen ? 18 : 16;
		int buttonSidePadding = displayHelper.dpToPx(bigScreen ? 16 : 12);

		// The panel stays hidden while buttons are added and is shown once all are placed.
		this.tagsPanel.setVisibility(View.INVISIBLE);

		this.row = 0;
		this.column = 0;
		// Every wrap decision in addTagButton compares against this width, read when the buttons
		// are first built.
		this.panelWidth = ViewUtils.getWidth(this.tagsPanel);

		for (Tag tag : this.tags) {
			// Tag buttons get id 0 and are recognised in onClick by their view tag. Only
			// non-grade tags get side padding in their background.
			addTagButton(0, tag, tag.code, tag.color, tag.isGrade ? 0 : buttonSidePadding);
		}

		// Clear is disabled when the range holds no bookmarks, so confirmClear is only reached
		// with countAll of at least 1.
		if (this.isClear) {
			Button button;
			button = addTagButton(R.id.BookmarkAddActivity_btClear, null,
					this.getString(R.string.BookmarkAdd_btClear), 0xFFD3D3D3, 0);
			button.setEnabled(this.countAll > 0);
			button = addTagButton(R.id.BookmarkAddActivity_btDontChange, null,
					this.getString(R.string.BookmarkAdd_btDontChange), 0xFFD3D3D3, 0);
		}

		this.tagsPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Places the button at the current row and column of an absolute grid, then moves the cursor
	 * on. Take a 6px margin, 66px buttons (72px cells) and a 300px panel: columns sit at x 6, 78,
	 * 150 and 222. After the fourth, 6 + 5*72 = 366 > 300, so the next button starts row 1 at x 6.
	 * The test keeps room for a trailing margin after the next button, not only for its width.
	 */
	private Button addTagButton(int id, Tag tag, String caption, int color, int buttonSidePadding) {
		Button button = new Button(this);

		button.setId(id);
		button.setTag(tag);
		button.setText(caption);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		button.setBackgroundDrawable(createButtonBackground(color, cornerRadius, buttonSidePadding));
		int x = this.buttonMargin + this.column * this.cellWidth;
		int y = this.buttonMargin + this.row * this.cellHeight;
		button.setLayoutParams(new AbsoluteLayout.LayoutParams(this.buttonWidth, this.buttonHeight, x, y));
		button.setOnClickListener(this);

		this.tagsPanel.addView(button);

		// move to the next row when the next button would not fit into the panel
		this.column++;
		if (this.buttonMargin + (this.column + 1) * this.cellWidth > this.panelWidth) {
			this.column = 0;
			this.row++;
		}
		return button;
	}

	/**
	 * StateListDrawable uses the first entry whose states match, so the order matters. Pressed and
	 * focused get the corner radius and the 0xFF6666FF color, a plain enabled button gets zeros
	 * for both, and the empty state set catches what remains, such as a disabled button, drawn in
	 * 0xFFF0F0F0.
	 */
	private StateListDrawable createButtonBackground(int color, int cornerRadius, int buttonSidePadding) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed },
				PaintUtils.createRoundedDrawable(color, cornerRadius, 0xFF6666FF, buttonSidePadding));
		d.addState(new int[] { android.R.attr.state_focused },
				PaintUtils.createRoundedDrawable(color, cornerRadius, 0xFF6666FF, buttonSidePadding));
		d.addState(new int[] { android.R.attr.state_enabled },
				PaintUtils.createRoundedDrawable(color, 0, 0, buttonSidePadding));
		d.addState(new int[] { },
				PaintUtils.createRoundedDrawable(0xFFF0F0F0, 0, 0, buttonSidePadding));
		return d;
	}

	@Override
	public void onClick(View button){
		// Tag buttons carry their Tag as the view tag. The Clear and Don't change buttons carry
		// null and are told apart by id.
		Object tag = button.getTag();
		if (tag != null && tag instanceof Tag) {
			onTagChosen((Tag)tag);
		} else {
			int id = button.getId();
			if (id == R.id.BookmarkAddActivity_btClear) {
				confirmClear();
			} else if (id == R.id.BookmarkAddActivity_btDontChange) {
				returnKeepResult();
			}
		}
	}

	@Override
	public void onAction(int actionId, int buttonIndex){
		if (actionId == R.id.BookmarkAddActivity_btTag_Replace_OK) {
			this.validateTagText();
		} else if (actionId == R.id.BookmarkAddActivity_btTag_EmptyText_OK) {
			this.returnTagResult();
		} else if (actionId == R.id.BookmarkAddActivity_btClear_OK) {
			this.returnClearResult();
		}
	}

	private void onTagChosen(Tag tag) {
		this.selectedTag = tag;

		int count;
		// The count for a non-grade tag is looked up by code in the parallel arrays. The first
		// match wins, and an unknown code counts as 0.
		if (!tag.isGrade) {
			count = 0;
			for (int i = 0; i < this.tagNames.length; i++) {
				if (tag.code.equals(this.tagNames[i])) {
					count = this.tagCounts[i];
					break;
				}
			}
		} else {
			count = this.countGrades;
		}

		// A grade tag warns only when more than one bookmark would be replaced, and a single
		// one is replaced silently. So the "One" message appears only for other tags.
		boolean mayReplace = tag.isGrade ? (count > 1) : (count > 0);
		if (mayReplace) {
			String message;
			if (count == 1) {
				message = this.getString(R.string.BookmarkAdd_DoYouWantReplace_One);
			} else {
				message = String.format(this.getString(R.string.BookmarkAdd_DoYouWantReplace_Several), count);
			}
			ConfirmDialog confirmDialog = new ConfirmDialog(this,
					R.string.common_Warning,
					message);
			confirmDialog.setPositiveButton(R.id.BookmarkAddActivity_btTag_Replace_OK,
					R.string.common_Yes, this);
			confirmDialog.setNegativeButton(0, R.string.common_Cancel, null);
			confirmDialog.show();
		} else {
			this.validateTagText();
		}
	}

	/**
	 * A note that is empty after trimming, such as only spaces, needs confirmation first. Add on
	 * that dialog reaches returnTagResult through onAction.
	 */
	private void validateTagText() {
		String text = this.textField.getText().toString();
		text = text.trim();

		if (text.equals("")) {
			ConfirmDialog confirmDialog = new ConfirmDialog(this,
					R.string.common_Warning,
					R.string.BookmarkAdd_EmptyText);
			confirmDialog.setPositiveButton(R.id.BookmarkAddActivity_btTag_EmptyText_OK,
					R.string.common_Add, this);
			confirmDialog.setNegativeButton(0, R.string.common_Cancel, null);
			confirmDialog.show();
		} else {
			this.returnTagResult();
		}
	}

	/**
	 * The text is read and trimmed at return time. applyResult reads these three extras.
	 */
	private void returnTagResult() {
		String text = this.textField.getText().toString();
		text = text.trim();
		Intent intent = new Intent();
		intent.putExtra("Clear", false);
		intent.putExtra("Tag", this.selectedTag.code);
		intent.putExtra("Text", text);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void confirmClear() {
		// A single bookmark is cleared without asking; only two or more bring up the confirmation.
		if (this.countAll > 1) {
			String message = this.getString(R.string.BookmarkDelete_WarningMsg_Several);
			message = String.format(message, this.countAll);
			ConfirmDialog confirmDialog = new ConfirmDialog(this,
						R.string.common_Warning,
						message);
			confirmDialog.setPositiveButton(R.id.BookmarkAddActivity_btClear_OK,
						R.string.common_Yes, this);
			confirmDialog.setNegativeButton(0, R.string.common_Cancel, null);
			confirmDialog.show();
		} else {
			this.returnClearResult();
		}
	}

	private void returnClearResult() {
		Intent intent = new Intent();
		intent.putExtra("Clear", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Keep returns RESULT_OK with Clear false and no Tag, which applyResult treats as no change.
	 */
	private void returnKeepResult() {
		Intent intent = new Intent();
		intent.putExtra("Clear", false);
		setResult(RESULT_OK, intent);
		finish();
	}
}
