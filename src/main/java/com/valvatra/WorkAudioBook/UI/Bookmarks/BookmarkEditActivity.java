/*
 * Dialog for editing one bookmark's note. launch passes the tag text and the current note. OK
 * sends the edited note back in the Text extra, which the caller reads with getEditedText.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.UI.BorderView;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.bookmark.TagList;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ViewUtils;

public final class BookmarkEditActivity extends Activity implements View.OnClickListener {
	private EditText textEdit;

	public static void launch(Activity parentActivity, int code,
								TagList allTags, Bookmark bookmark) {
		Tag tag = allTags.byCode.get(bookmark.tag);
		// The tag is shown as its code, followed by the label in parentheses when allTags knows
		// the code; an unknown code is shown bare.
		String tagName = bookmark.tag + (tag != null ? " (" + tag.label + ")" : "");
		Intent intent = new Intent(parentActivity, BookmarkEditActivity.class);
		intent.putExtra("Tag", tagName);
		intent.putExtra("Text", bookmark.note);
		parentActivity.startActivityForResult(intent, code);
	}

	/**
	 * Returns the note exactly as typed, untrimmed, or null when the extra is absent.
	 */
	public static String getEditedText(Intent data) {
		return data.getStringExtra("Text");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bookmark_edit);
		ActivityUtils.setDialogSize(this, 800, 400);
		TextView lbTag = (TextView)this.findViewById(R.id.BookmarkEdit_lbTag);
		TextView tvTag = (TextView)this.findViewById(R.id.BookmarkEdit_tvTag);
		TextView lbText = (TextView)this.findViewById(R.id.BookmarkEdit_lbText);
		BorderView tvTextBorder = (BorderView)this.findViewById(R.id.BookmarkEdit_tvText_border);
		this.textEdit = (EditText)this.findViewById(R.id.BookmarkEdit_tvText);
		Button btOK = (Button)this.findViewById(R.id.BookmarkEdit_btOK);

		String tagName = this.getIntent().getStringExtra("Tag");
		String text = this.getIntent().getStringExtra("Text");
		tvTag.setText(tagName);

		this.textEdit.setText(text);
		this.textEdit.setSelection(textEdit.getText().length());

		// The tag field and the text border both get a minimum width equal to the wider of the two
		// labels' measured widths.
		int width1 = ViewUtils.measureWidth(lbTag, true);
		int width2 = ViewUtils.measureWidth(lbText, true);
		int labelWidth = Math.max(width1, width2);
		ViewUtils.setMinWidth(tvTag, labelWidth);
		ViewUtils.setMinWidth(tvTextBorder, labelWidth);

		btOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View button){
		int id = button.getId();
		if (id == R.id.BookmarkEdit_btOK) {
			this.returnEditedText();
		}
	}

	private void returnEditedText() {
		String note = this.textEdit.getText().toString();

		Intent intent = new Intent();
		intent.putExtra("Text", note);
		setResult(RESULT_OK, intent);
		finish();
	}
}
