/*
 * Exercises the bookmark screens end to end under Robolectric. Each test starts a screen from a
 * bare host through its static launch method, works its views, and passes its result to that
 * screen's static applyResult or parse method before checking the bookmark file or the settings.
 * setUp saves three bookmarks beside ch01.mp3 in a fresh temporary folder: HARD at 10–12 s, GRAM
 * at 11–13 s, and EASY at 30–32 s with no note.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.layout.SrtParser;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.text.DoubleRange;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookmarkScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity host;
    private AppSettings settings;
    private String mp3;
    private BookmarkFile bookmarks;

    @Before public void setUp() throws Exception {
        host = Screens.host();
        settings = AppSettings.load(host, true);
        // The MP3 itself is never written; the bookmark file is opened and saved by this path
        // alone.
        mp3 = new File(tmp.getRoot(), "ch01.mp3").getPath();
        bookmarks = BookmarkFile.open(mp3);
        add("HARD", 10, 12, "hard one");
        add("GRAM", 11, 13, "grammar");
        add("EASY", 30, 32, "");
        bookmarks.save();
    }

    private void add(String tag, double start, double end, String note) {
        Bookmark bm = new Bookmark();
        bm.tag = tag;
        bm.start = start;
        bm.end = end;
        bm.setNote(note);
        // The index keeps these in start order (HARD, GRAM, EASY), which the select test relies on
        // when it expects row 1 to read 0:11.
        bookmarks.index.insertSorted(bm);
        bookmarks.modified = true;
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work the click posted finish before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test public void addAGradeOverARangeReplacesTheGradesThere() throws Exception {
        // The range 9–20 s covers HARD at 10–12 and GRAM at 11–13, but not EASY at 30–32.
        DoubleRange range = new DoubleRange(9, 20);
        BookmarkAddActivity.launch(host, 1, settings.bookmarkTags, bookmarks.index, range, "  Hello there  ", false);
        BookmarkAddActivity screen = Screens.open(host, BookmarkAddActivity.class);
        // The passed text arrives trimmed of its surrounding spaces.
        assertEquals("Hello there", ((EditText) screen.findViewById(R.id.BookmarkAdd_tvText)).getText().toString());

        Screens.button(screen.findViewById(R.id.BookmarkAdd_panelTags_panel), "MID").performClick();

        // With the last launch argument false, the tap on MID finished the screen at once, with no
        // dialog to confirm.
        BookmarkAddActivity.applyResult(Screens.result(screen), settings.bookmarkTags, bookmarks, range);
        bookmarks.save();
        BookmarkFile saved = BookmarkFile.open(mp3);
        assertNull("HARD was replaced by the new grade", saved.index.getByTag("HARD"));
        assertEquals(9, saved.index.getByTag("MID").get(0).start, 0);
        assertEquals("Hello there", saved.index.getByTag("MID").get(0).note);
        assertEquals("other tags stay", 1, saved.index.getByTag("GRAM").size());
    }

    @Test public void addABookmarkTagAsksBeforeReplacingAndClearEmptiesTheRange() throws Exception {
        // The range 10.5–12.5 s overlaps GRAM at 11–13, so choosing GRAM with the last launch
        // argument true opens a dialog before the screen finishes.
        DoubleRange range = new DoubleRange(10.5, 12.5);
        BookmarkAddActivity.launch(host, 1, settings.bookmarkTags, bookmarks.index, range, "note", true);
        BookmarkAddActivity screen = Screens.open(host, BookmarkAddActivity.class);

        Screens.button(screen.findViewById(R.id.BookmarkAdd_panelTags_panel), "GRAM").performClick();
        assertFalse("asks first", screen.isFinishing());
        confirm();
        BookmarkAddActivity.applyResult(Screens.result(screen), settings.bookmarkTags, bookmarks, range);
        assertEquals("the old GRAM bookmark was replaced", 1, bookmarks.index.getByTag("GRAM").size());
        // The new GRAM starts at the range start, 10.5, and replaces the one that started at 11.
        assertEquals(10.5, bookmarks.index.getByTag("GRAM").get(0).start, 0);

        // A fresh host, so that Screens.open reads this launch and not an earlier start.
        host = Screens.host();
        range = new DoubleRange(0, 100);
        BookmarkAddActivity.launch(host, 1, settings.bookmarkTags, bookmarks.index, range, "", true);
        screen = Screens.open(host, BookmarkAddActivity.class);
        // Clear over 0–100 s, once confirmed, empties the whole range, so the saved file reopens
        // with no bookmarks at all.
        Screens.button(screen.findViewById(R.id.BookmarkAdd_panelTags_panel), "Clear").performClick();
        confirm();
        BookmarkAddActivity.applyResult(Screens.result(screen), settings.bookmarkTags, bookmarks, range);
        bookmarks.save();
        assertEquals(0, BookmarkFile.open(mp3).index.totalCount());
    }

    @Test public void editReturnsTheNewNote() {
        Bookmark hard = bookmarks.index.getByTag("HARD").get(0);
        BookmarkEditActivity.launch(host, 2, settings.bookmarkTags, hard);
        BookmarkEditActivity screen = Screens.open(host, BookmarkEditActivity.class);
        // The tag line shows the code followed by its label in parentheses.
        assertEquals("HARD (Hard)", ((TextView) screen.findViewById(R.id.BookmarkEdit_tvTag)).getText().toString());

        ((EditText) screen.findViewById(R.id.BookmarkEdit_tvText)).setText("changed");
        // Checks that the OK button is laid out inside the window, so it can be reached on a
        // screen of this size.
        Screens.assertInWindow(screen.findViewById(R.id.BookmarkEdit_btOK));
        screen.findViewById(R.id.BookmarkEdit_btOK).performClick();

        assertEquals("changed", BookmarkEditActivity.getEditedText(Screens.result(screen)));
    }

    @Test public void selectReturnsTheRangeOfThePickedBookmark() {
        BookmarkSelectActivity.launch(host, 3, mp3);
        BookmarkSelectActivity screen = Screens.open(host, BookmarkSelectActivity.class);
        ListView list = screen.findViewById(R.id.BookmarkSelect_lv);
        // The list holds all three bookmarks of the file named by the path, in start order; row 1
        // is GRAM, shown at 11 s as m:ss.
        assertEquals(3, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("0:11", ((android.widget.TextView) row.findViewById(R.id.BookmarkSelect_lv_item_tvStart)).getText().toString());

        // A click at position 1 (GRAM), with no row view passed.
        list.performItemClick(null, 1, 1);

        DoubleRange range = BookmarkSelectActivity.parseRange(Screens.result(screen));
        assertEquals(11, range.start, 0);
        assertEquals(13, range.end, 0);
    }

    @Test public void statsCountEachTagAndItsShare() {
        AppSettings.setBookmarkStatsShowAll(host, true);
        BookmarkStatsActivity.launch(host, settings, bookmarks.index);
        BookmarkStatsActivity screen = Screens.open(host, BookmarkStatsActivity.class);
        ListView list = screen.findViewById(R.id.BookmarkStats_lv);

        View hardRow = list.getAdapter().getView(0, null, list);
        assertEquals("HARD", ((TextView) hardRow.findViewById(R.id.BookmarkStats_lv_item_tvName)).getText().toString());
        assertEquals("1", ((TextView) hardRow.findViewById(R.id.BookmarkStats_lv_item_tvCount)).getText().toString());
        // HARD is 1 of 3 bookmarks, so 100 / 3.0 formats as 33.3 followed by %. Both sides format
        // in the default locale, so the decimal mark matches.
        assertEquals(String.format("%.1f", 100 / 3.0) + "%",
                ((TextView) hardRow.findViewById(R.id.BookmarkStats_lv_item_tvPercentage)).getText().toString());
    }

    @Test public void aTagIsAddedInTheTagListAndADuplicateCodeRefused() {
        BookmarkTagListActivity.start(host, 4);
        BookmarkTagListActivity list = Screens.open(host, BookmarkTagListActivity.class);
        list.findViewById(R.id.BookmarkTagList_btAdd).performClick();

        // The Add button starts the tag editor for a result. The editor is built from that
        // recorded intent, so its result can later be passed back to the list.
        Intent editIntent = Screens.shadow(list).getNextStartedActivityForResult().intent;
        BookmarkTagEditActivity edit = org.robolectric.Robolectric.buildActivity(BookmarkTagEditActivity.class, editIntent).setup().get();
        EditText name = edit.findViewById(R.id.BookmarkTagEdit_tvName);
        name.setText("HARD");
        // Lets work posted by the text change run before the layout check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Screens.assertInWindow(edit.findViewById(R.id.BookmarkTagEdit_btOK));
        edit.findViewById(R.id.BookmarkTagEdit_btOK).performClick();
        // HARD is already a code in the list, so OK leaves the editor open.
        assertFalse("a used code is refused", edit.isFinishing());

        name.setText("WORD");
        ((EditText) edit.findViewById(R.id.BookmarkTagEdit_tvDescription)).setText("New words");
        ((EditText) edit.findViewById(R.id.BookmarkTagEdit_tvTopOffset)).setText("250");
        edit.findViewById(R.id.BookmarkTagEdit_btOK).performClick();
        // The editor's result is handed back to the list by hand, as the platform would do when
        // the editor returns.
        Screens.shadow(list).receiveResult(editIntent, Activity.RESULT_OK, Screens.result(edit));
        // Save stores the tag list, which a new AppSettings then loads: the six default tags plus
        // WORD make seven, and the 250 typed as top offset reads back as 100.
        list.findViewById(R.id.BookmarkTagList_btSave).performClick();

        assertEquals(Activity.RESULT_OK, Screens.shadow(list).getResultCode());
        AppSettings reloaded = new AppSettings();
        reloaded.loadBookmarkTags(RuntimeEnvironment.getApplication());
        Tag word = reloaded.bookmarkTags.byCode.get("WORD");
        assertEquals("New words", word.label);
        assertEquals(100, word.topOffset);
        assertEquals(7, reloaded.bookmarkTags.tags.size());
    }

    @Test public void playbackTagsSaveTheCheckedTagsAsSearchable() {
        BookmarkPlaybackTagsActivity.launch(host, 5, settings, bookmarks.index);
        BookmarkPlaybackTagsActivity screen = Screens.open(host, BookmarkPlaybackTagsActivity.class);
        ListView list = screen.findViewById(R.id.BookmarkPlaybackTags_lv);
        Button tags = screen.findViewById(R.id.BookmarkPlaybackTags_btTags);
        // The Tags button stays disabled while no row is checked.
        assertFalse("nothing checked yet", tags.isEnabled());

        // Checks row 3, which the asserts below show to be GRAM; HARD stays unchecked.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertTrue(tags.isEnabled());
        tags.performClick();

        // applyResult changes the passed settings object itself, so the asserts read settings and
        // not a reload.
        BookmarkPlaybackTagsActivity.applyResult(Screens.result(screen), host, settings);
        assertTrue(settings.bookmarkPlayOnlyBookmarks);
        assertTrue(settings.bookmarkTags.byCode.get("GRAM").includeInPlayback);
        assertFalse(settings.bookmarkTags.byCode.get("HARD").includeInPlayback);
    }

    @Test public void exportWritesTheBookmarksAsHtmlSubtitles() throws Exception {
        // Exports the bookmarks of the file at mp3 into ch01.html in the same folder, which is
        // read below.
        BookmarkConvertToSubs.launch(host, 6, mp3, "Chapter 1");
        BookmarkConvertToSubs screen = Screens.open(host, BookmarkConvertToSubs.class);
        ((CheckBox) screen.findViewById(R.id.BookmarkConvertToSubs_chkOnlyGrades)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.BookmarkConvertToSubs_chkSkipEmpty)).setChecked(true);

        // Of the three bookmarks, EASY has no note and is skipped, and GRAM at 11–13 overlaps HARD
        // at 10–12 and is skipped. Only HARD is written, matching the toast's counts of 1, 1 and
        // 1.
        screen.findViewById(R.id.BookmarkConvertToSubs_btOK).performClick();

        // Called only for its RESULT_OK check.
        Screens.result(screen);
        assertEquals("Bookmarks saved: 1. Without text, skipped: 1. Overlapping, skipped: 1.", ShadowToast.getTextOfLatestToast());
        String html = TestFiles.read(new File(tmp.getRoot(), "ch01.html"));
        // The audio times are written as hh:mm:ss.mmm inside HTML comments placed before and after
        // the note's paragraph.
        assertTrue(html.contains("<!--audio start=\"00:00:10.000\" end=\"00:00:12.000\"--><p>hard one<!--/audio-->"));
        assertTrue("the export reads back as subtitles",
                new com.valvatra.WorkAudioBook.layout.SubtitleParser().parseSubtitle(tmp.getRoot() + "/ch01.html", "UTF-8").getBlockCount() == 1);
    }

    @Test public void subtitleBlocksBecomeBookmarksOfTheChosenGrade() throws Exception {
        // Two SRT blocks, at 1–2 s and 3–4.5 s; the first holds bold markup.
        File srt = TestFiles.write(tmp.getRoot(), "ch01.srt",
                "1\n00:00:01,000 --> 00:00:02,000\nFirst <b>line</b>\n\n2\n00:00:03,000 --> 00:00:04,500\nSecond\n");
        BookmarkAddForSubsActivity.launch(host, 7);
        BookmarkAddForSubsActivity screen = Screens.open(host, BookmarkAddForSubsActivity.class);

        // OK is pressed with no grade picked, so the first grade in order, HARD, is used.
        screen.findViewById(R.id.BookmarkAddForSubs_btOK).performClick();

        BookmarkAddForSubsActivity.applyResult(Screens.result(screen), settings.bookmarkTags, bookmarks,
                SrtParser.loadSubtitle(srt.getPath(), "UTF-8", false));
        bookmarks.save();
        BookmarkFile saved = BookmarkFile.open(mp3);
        // The two subtitle blocks became HARD bookmarks, while the old HARD at 10–12 and EASY were
        // removed; GRAM, not a grade here, keeps its one bookmark.
        assertEquals("the first grade in order", 2, saved.index.getByTag("HARD").size());
        // The markup is stripped from the note: "First <b>line</b>" becomes "First line".
        assertEquals("First line", saved.index.getByTag("HARD").get(0).note);
        assertNull("other grades are dropped", saved.index.getByTag("EASY"));
        assertEquals(1, saved.index.getByTag("GRAM").size());
    }
}
