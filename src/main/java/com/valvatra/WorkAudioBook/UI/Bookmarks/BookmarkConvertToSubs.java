/*
 * Dialog that exports a bookmark file to an HTML file beside it and then finishes. The three check
 * boxes start from saved settings and write each change straight back; their current state is read
 * again at export time. OK goes through confirmReplace, which asks before overwriting an existing
 * HTML file; the direct path and the confirmation (via onAction) both end in convertToHtml. An
 * export error keeps the dialog open with a message, while success shows counts in a toast and
 * returns RESULT_OK.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.bookmark.BookmarkIndex;
import com.valvatra.WorkAudioBook.layout.HtmlExporter;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.FileUtils;

public class BookmarkConvertToSubs extends Activity
		implements View.OnClickListener, CheckBox.OnCheckedChangeListener, ChoiceCallback {
	private CheckBox onlyGradesBox;
	private CheckBox skipEmptyBox;
	private CheckBox hasHtmlTagsBox;

	/**
	 * Opened once in onCreate from the FileName extra; convertToHtml exports its index.
	 */
	private BookmarkFile bookmarkFile;
	private String soundDescription;
	/**
	 * The target path is the bookmark file name passed through removeExtension with ".html"
	 * appended. Users see only its file name.
	 */
	private String htmlFileName;

	public static void launch(
			Activity parentActivity, int code,
			String bookmarkFileName, String soundDescription) {
		Intent intent = new Intent(parentActivity, BookmarkConvertToSubs.class);
		intent.putExtra("FileName", bookmarkFileName);
		intent.putExtra("SoundFileDescription", soundDescription);
		parentActivity.startActivityForResult(intent, code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bookmark_convert_to_subs);
		ActivityUtils.setDialogSize(this, 800, 320);

		TextView lbFileName = (TextView)this.findViewById(R.id.BookmarkConvertToSubs_lbFileName);
		this.onlyGradesBox = (CheckBox)this.findViewById(R.id.BookmarkConvertToSubs_chkOnlyGrades);
		this.skipEmptyBox = (CheckBox)this.findViewById(R.id.BookmarkConvertToSubs_chkSkipEmpty);
		this.hasHtmlTagsBox = (CheckBox)this.findViewById(R.id.BookmarkConvertToSubs_chkHasHTMLTags);
		Button btOK = (Button)this.findViewById(R.id.BookmarkConvertToSubs_btOK);

		String bookmarkFileName = this.getIntent().getStringExtra("FileName");
		this.soundDescription = this.getIntent().getStringExtra("SoundFileDescription");
		this.bookmarkFile = BookmarkFile.open(bookmarkFileName);
		// Saved choices become the initial check states. The listeners are attached after
		// setChecked, so restoring the states does not write them back.
		boolean onlyGrades = AppSettings.isBookmarkConvertToSubsOnlyGrades(this);
		boolean skipEmpty = AppSettings.isBookmarkConvertToSubsSkipEmpty(this);
		boolean hasHtmlTags = AppSettings.isBookmarkConvertToSubsHasHtmlTags(this);

		this.htmlFileName = FileUtils.removeExtension(bookmarkFileName) + ".html";
		lbFileName.setText(String.format(this.getString(R.string.BookmarkConvertToSubs_lbFileName),
				FileUtils.getFileName(this.htmlFileName)));
		this.onlyGradesBox.setChecked(onlyGrades);
		this.skipEmptyBox.setChecked(skipEmpty);
		this.hasHtmlTagsBox.setChecked(hasHtmlTags);

		this.onlyGradesBox.setOnCheckedChangeListener(this);
		this.skipEmptyBox.setOnCheckedChangeListener(this);
		this.hasHtmlTagsBox.setOnCheckedChangeListener(this);
		btOK.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		if (checkBox == this.onlyGradesBox) {
			AppSettings.setBookmarkConvertToSubsOnlyGrades(this, isChecked);
		} else if (checkBox == this.skipEmptyBox) {
			AppSettings.setBookmarkConvertToSubsSkipEmpty(this, isChecked);
		} else if (checkBox == this.hasHtmlTagsBox) {
			AppSettings.setBookmarkConvertToSubsHasHtmlTags(this, isChecked);
		}
	}

	@Override
	public void onClick(View button){
		int id = button.getId();
		if (id == R.id.BookmarkConvertToSubs_btOK) {
			this.confirmReplace();
		}
	}

	@Override
	public void onAction(int actionId, int buttonIndex){
		if (actionId == R.id.BookmarkConvertToSubsActivity_btOK_OK) {
			this.convertToHtml();
		}
	}

	private void confirmReplace() {
		// An existing file needs Yes in the dialog, which reaches convertToHtml through onAction.
		// Otherwise the export starts at once.
		if (FileUtils.fileExists(this.htmlFileName)) {
			String message = String.format(this.getString(R.string.BookmarkConvertToSubs_SureToReplace),
					FileUtils.getFileName(this.htmlFileName));
			ConfirmDialog confirmDialog = new ConfirmDialog(this,
					R.string.common_Warning,
					message);
			confirmDialog.setPositiveButton(R.id.BookmarkConvertToSubsActivity_btOK_OK,
					R.string.common_Yes, this);
			confirmDialog.setNegativeButton(0, R.string.common_Cancel, null);
			confirmDialog.show();
		} else {
			this.convertToHtml();
		}
	}

	private void convertToHtml() {
		boolean onlyGrades = this.onlyGradesBox.isChecked();
		boolean skipEmpties = this.skipEmptyBox.isChecked();
		boolean hasHtmlTags = this.hasHtmlTagsBox.isChecked();

		// Tag definitions are loaded fresh from settings and passed to the exporter along with the
		// three options.
		AppSettings appSettings = new AppSettings();
		appSettings.loadBookmarkTags(this);

		String htmlHeader = HtmlExporter.buildDocument(this.soundDescription,
				this.bookmarkFile.name, this.htmlFileName);
		// Footer text that closes the body and html elements, with CRLF line ends.
		String htmlFooter = "\r\n</body>\r\n</html>\r\n";
		BookmarkIndex.ExportStats stats;
		try {
			stats = this.bookmarkFile.index.exportToHtml(this.htmlFileName, appSettings.bookmarkTags,
					htmlHeader, htmlFooter, onlyGrades, skipEmpties, hasHtmlTags);

			// The format arguments are stats.added, stats.blank and stats.overlapped, in that
			// order.
			Toast.makeText(this,
					String.format(this.getString(R.string.BookmarkConvertToSubs_BookmarksConverted),
						stats.added, stats.blank, stats.overlapped),
					Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			// Any exception shows its message and returns early, so the activity stays open and no
			// result is set.
			ConfirmDialog.showMessage(this, R.string.common_Error,
					this.getResources().getString(R.string.common_Error_Capital) + ": " + ex.getMessage());
			return;
		}

		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
}
