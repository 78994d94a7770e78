/*
 * Edits the fields of one tag in a dialog and returns them as extras. launch sends the tag's
 * values plus the codes of every tag in allTags. onCreate fills the controls and, when editing an
 * existing tag, disables the code and type controls. Text watchers keep OK enabled only while the
 * required fields are non-blank. submit trims the text, clamps the top offset, rejects a new code
 * that is already used, and returns extras that applyResult copies into the caller's Tag.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.UI.ColorSpinnerAdapter;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.bookmark.TagList;
import com.valvatra.WorkAudioBook.text.ByteMath;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.ViewUtils;

import java.util.ArrayList;

/**
 * Adds or edits a tag. The extras Name, Description, IsGrade, BackgroundColor and TopOffset carry
 * the tag's code, label, isGrade, color and topOffset.
 */
public final class BookmarkTagEditActivity extends Activity implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {


	/**
	 * tagsNames holds every code in allTags; submit checks it for duplicates only when isNew.
	 */
	public static void launch(Activity activity, int requestCode, TagList allTags, Tag tag, boolean isNew) {
		final ArrayList<String> tagsNames = new ArrayList<>(allTags.tags.size());
		for (Tag allTagsInfo: allTags.tags) {
			tagsNames.add(allTagsInfo.code);
		}

		Intent intent = new Intent(activity, BookmarkTagEditActivity.class);
		intent.putExtra("IsNew",   isNew);
		intent.putExtra("Name",    tag.code);
		intent.putExtra("Description", tag.label);
		intent.putExtra("IsGrade", tag.isGrade);
		intent.putExtra("BackgroundColor", tag.color);
		intent.putExtra("TopOffset", tag.topOffset);
		intent.putStringArrayListExtra("TagsNames", tagsNames);

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * For an existing tag, code and isGrade are left unchanged, matching the dialog, which
	 * disables those controls when not new.
	 */
	public static void applyResult(Intent intent, Tag tag, boolean isNew) {
		if (isNew) {
			tag.code = intent.getStringExtra("Name");
			tag.isGrade = intent.getBooleanExtra("IsGrade", false);
		}

		tag.label = intent.getStringExtra("Description");
		// The defaults apply only when an extra is missing; submit always sets every extra that is
		// read here.
		tag.color = intent.getIntExtra("BackgroundColor", Color.BLACK);
		tag.topOffset = intent.getIntExtra("TopOffset", 0);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_tag_edit);
		ActivityUtils.setDialogSize(this, 800, 400);


		// Controls

		TextView lbName = (TextView) findViewById(R.id.BookmarkTagEdit_lbName);
		tvName = (EditText) findViewById(R.id.BookmarkTagEdit_tvName);

		TextView lbDescription = (TextView) findViewById(R.id.BookmarkTagEdit_lbDescription);
		tvDescription = (EditText) findViewById(R.id.BookmarkTagEdit_tvDescription);

		TextView lbIsGrade = (TextView) findViewById(R.id.BookmarkTagEdit_lbIsGrade);
		cbIsGrade = (Spinner) findViewById(R.id.BookmarkTagEdit_cbIsGrade);
		lbIsGradeMore = (TextView) findViewById(R.id.BookmarkTagEdit_lbIsGradeMore);

		TextView lbColor = (TextView) findViewById(R.id.BookmarkTagEdit_lbColor);
		cbColor = (Spinner) findViewById(R.id.BookmarkTagEdit_cbColor);

		TextView lbTopOffset = (TextView) findViewById(R.id.BookmarkTagEdit_lbTopOffset);
		tvTopOffset = (EditText) findViewById(R.id.BookmarkTagEdit_tvTopOffset);

		btOK = (Button) findViewById(R.id.BookmarkTagEdit_btOK);

		// Properties

		isNew = getIntent().getBooleanExtra("IsNew", false);
		final String name = getIntent().getStringExtra("Name");
		final String description = getIntent().getStringExtra("Description");
		final boolean isGrade = getIntent().getBooleanExtra("IsGrade", false);
		// Used only to preselect a palette entry; launch always supplies this extra.
		final int backgroundColor = getIntent().getIntExtra("BackgroundColor", Color.RED);
		final int topOffset = getIntent().getIntExtra("TopOffset", 0);

		tagsNames = getIntent().getStringArrayListExtra("TagsNames");

		// Set text color

		final int maxTextColor = ByteMath.max(
				ViewUtils.getTextColor(lbName, true),
				ViewUtils.getTextColor(lbDescription, true),
				ViewUtils.getTextColor(lbIsGrade, true),
				ViewUtils.getTextColor(lbColor, true),
				ViewUtils.getTextColor(lbTopOffset, true));

		ViewUtils.setTextColor(tvName, maxTextColor);
		ViewUtils.setTextColor(tvDescription, maxTextColor);
		ViewUtils.setTextColor(cbIsGrade, maxTextColor);
		ViewUtils.setTextColor(lbIsGradeMore, maxTextColor);
		ViewUtils.setTextColor(cbColor, maxTextColor);
		ViewUtils.setTextColor(tvTopOffset, maxTextColor);

		// Set values

		setTitle(isNew ? R.string.BookmarkTagEdit_Title_Add : R.string.BookmarkTagEdit_Title_Edit);

		tvName.setText(name);
		// Places the cursor at the end of the prefilled text.
		tvName.setSelection(tvName.length());
		// The code cannot change for an existing tag; applyResult also ignores the Name extra
		// then.
		tvName.setEnabled(isNew);

		tvDescription.setText(description);
		tvDescription.setSelection(tvDescription.length());

		if (! isNew)
			tvDescription.requestFocus();

		// Grade checkbox

		final String[] tagTypeNames = new String[]{
				getString(R.string.BookmarkTagType_Bookmark),
				getString(R.string.BookmarkTagType_Grade)};

		ArrayAdapter<String> bookmarkTypesAdapter =
				new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tagTypeNames);
		bookmarkTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbIsGrade.setAdapter(bookmarkTypesAdapter);
		// Position 1 means grade and 0 means bookmark; submit and onItemSelected use the same
		// mapping.
		cbIsGrade.setSelection(isGrade ? 1 : 0);
		cbIsGrade.setEnabled(isNew);

		updateGradeHint(isGrade);

		// Colors

		final String[] colorNames = getResources().getStringArray(R.array.Colors_Entries);
		colors = new int[colorNames.length];

		final TypedArray colorValues = getResources().obtainTypedArray(R.array.Colors_EntryValues);

		// colors is indexed in parallel with colorNames, so spinner position i maps to colors[i].
		// An entry that cannot be read as a color becomes black.
		for (int i = 0; i < colors.length; i++) {
			colors[i] = colorValues.getColor(i, Color.BLACK);
		}

		colorValues.recycle();

		// adapter

		ColorSpinnerAdapter colorAdapter =
				new ColorSpinnerAdapter(this, colorNames, colors);
		cbColor.setAdapter(colorAdapter);

		// If the stored color matches no palette entry, no selection call is made, and submit
		// returns the color at whatever position the spinner holds.
		for (int i = 0; i < colors.length; i++) {
			if (backgroundColor == colors[i]) {
				cbColor.setSelection(i);
				break;
			}
		}

		// end

		tvTopOffset.setText(""+topOffset);
		tvTopOffset.setSelection(tvTopOffset.length());

		// Sets the initial state before the listeners are attached, since no text change has fired
		// yet.
		updateOkButton();

		// Listeners

		tvName.addTextChangedListener(this);
		tvDescription.addTextChangedListener(this);
		cbIsGrade.setOnItemSelectedListener(this);
		btOK.setOnClickListener(this);
	}

	private void updateGradeHint(boolean isGrade) {
		lbIsGradeMore.setText(
			getString(
				isGrade
					? R.string.BookmarkTagEdit_lbIsGradeMore_Grade
					: R.string.BookmarkTagEdit_lbIsGradeMore_Bookmark));
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable editable) {
		updateOkButton();
	}

	/**
	 * Example: editing an existing tag with a blank description disables OK. A blank name counts
	 * only for a new tag, since the name field is disabled otherwise.
	 */
	private void updateOkButton() {
		boolean enabled = true;

		if (isNew && tvName.getText().toString().trim().equals(""))
			enabled = false;

		if (tvDescription.getText().toString().trim().equals(""))
			enabled = false;

		btOK.setEnabled(enabled);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		updateGradeHint(i == 1);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.BookmarkTagEdit_btOK:
				submit();
				break;
		}
	}

	private void submit() {
		// Name

		final String name = tvName.getText().toString().trim();

		// Description

		final String description = tvDescription.getText().toString().trim();

		// Is grade

		final boolean isGrade = (cbIsGrade.getSelectedItemPosition() == 1);

		// Background color

		final int backgroundColor = colors[cbColor.getSelectedItemPosition()];

		// Top offset

		int topOffset = 0;

		// Empty or non-numeric text makes parseInt throw, which leaves the offset at 0. Example:
		// "150" becomes 100, and "-5" becomes 0.
		try {
			topOffset = Integer.parseInt(tvTopOffset.getText().toString());

			if (topOffset < 0)
				topOffset = 0;
			else if (topOffset > 100)
				topOffset = 100;
		} catch (Exception ignored) {}

		// Check duplicate

		if (isNew) {
			boolean duplicate = false;

			// Compares the trimmed name exactly and case-sensitively against the existing codes.
			for (String str : tagsNames) {
				if (str.equals(name)) {
					duplicate = true;
					break;
				}
			}

			// On a duplicate, the message is shown and the dialog stays open without returning a
			// result.
			if (duplicate) {
				ConfirmDialog.showMessage(this, R.string.common_Error,
					String.format(
						getString(R.string.BookmarkTagEdit_NameAlreadyUsed), name));
				return;
			}
		}

		// Return result

		Intent intent = new Intent();
		// Name and IsGrade are always sent, but applyResult reads them only for a new tag.
		intent.putExtra("Name", name);
		intent.putExtra("Description", description);
		intent.putExtra("IsGrade", isGrade);
		intent.putExtra("BackgroundColor", backgroundColor);
		intent.putExtra("TopOffset", topOffset);
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	private boolean isNew;
	/**
	 * Codes of all tags, taken from the launch intent and used only for the duplicate check in
	 * submit.
	 */
	private ArrayList<String> tagsNames;

	/**
	 * Palette values in the same order as the color spinner's entries.
	 */
	private int[] colors;

	private EditText tvName;
	private EditText tvDescription;
	private Spinner cbIsGrade;
	private TextView lbIsGradeMore;
	private Spinner cbColor;
	private EditText tvTopOffset;

	private Button btOK;
}
