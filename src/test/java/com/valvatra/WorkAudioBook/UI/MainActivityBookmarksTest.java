/*
 * Tests the bookmark actions of the player screen. Each test opens MainScreen on a copied mp3
 * whose bookmark file holds one HARD bookmark from 3.2 to 5.0 s, beside a two-block subtitle file.
 * The test triggers an action by button, bottom-toolbar menu or waveform long press. run then
 * builds the child activity from the intent the player started, the test works its controls, and
 * back delivers the child's result to the player. Checks read the bookmark file back from disk or
 * the waveform selection. run only peeks at the started intent and back consumes it, so they pair
 * once per child screen.
 */
package com.valvatra.WorkAudioBook.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.MainScreen;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkAddActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkAddForSubsActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkConvertToSubs;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkEditActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkPlaybackTagsActivity;
import com.valvatra.WorkAudioBook.UI.Bookmarks.BookmarkSelectActivity;
import com.valvatra.WorkAudioBook.UI.WaveformView.WaveformView;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.text.DoubleRange;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Each bookmark job runs from the player screen, through the screen it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBookmarksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File mp3;

    @Before public void setUp() throws Exception {
        mp3 = TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3");
        // The bookmark and subtitle files share the mp3's base name ch01, and saved finds the
        // bookmarks from the mp3 path.
        TestFiles.write(tmp.getRoot(), "ch01.bookmarks", "HARD\n00:00:03.200 --> 00:00:05.000\nmorning\n\n");
        TestFiles.write(tmp.getRoot(), "ch01.srt", "1\n00:00:00,300 --> 00:00:02,300\nHello there, my friend.\n\n"
                + "2\n00:00:03,500 --> 00:00:05,000\nGood morning to you.\n");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("EncodingAskForSubs", "0").commit();
    }

    /**
     * Reopens the file from disk on every call, so asserts see what was written rather than the
     * screen's memory.
     */
    private static BookmarkFile saved(File mp3) {
        return BookmarkFile.open(mp3.getPath());
    }

    /** Runs the screen that the player screen started last and hands its result back. */
    private static <T extends Activity> T run(MainScreen screen, Class<T> type) {
        Intent intent = shadowOf(screen.activity).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The child is built from the player's own intent, so it gets exactly the extras the
        // player sent, and is then given window focus.
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    private static void back(MainScreen screen, Activity child) {
        // Consumes the intent that run peeked and passes the child's result code and data to the
        // player, as its activity result.
        Intent started = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        shadowOf(screen.activity).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Long-presses the bookmark on the waveform and picks Edit (3) or Delete (4) from its menu. */
    private static void longPress(MainScreen screen, Bookmark bookmark, int verb) {
        WaveformView waveform = screen.waveform();
        // The tag's vertical offset comes from the saved tag settings, so the touch lands in that
        // tag's row.
        int topOffset = AppSettings.load(screen.activity, true).bookmarkTags.findByCode(bookmark.tag).topOffset;
        // The bookmark's midpoint in seconds, minus the waveform's scroll offset, divided by the
        // pixel scale; for HARD (3.2 to 5.0) with offset 0 and a scale of 0.01, x is 4.1 / 0.01 =
        // 410.
        float x = (float) (((bookmark.start + bookmark.end) / 2 - waveform.getOffset()) / waveform.getPixelScale());
        float y = 16 + topOffset + 9; // under the subtitle strip, in the tag's row
        long now = SystemClock.uptimeMillis();
        waveform.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling 600 ms with the finger still down lets the long-press delay pass and opens the
        // menu; no ACTION_UP is ever sent.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waveform.onAction(verb, 0);
    }

    @Test public void aBookmarkIsAddedOverTheSelection() {
        MainScreen screen = MainScreen.open(mp3);
        screen.click(R.id.MainActivity_btBookmark);
        BookmarkAddActivity add = run(screen, BookmarkAddActivity.class);
        Screens.button(add.findViewById(R.id.BookmarkAdd_panelTags_panel), "GRAM").performClick();
        back(screen, add);

        // The new bookmark starts at the waveform's selection and takes the first subtitle block's
        // text as its note.
        Bookmark gram = saved(mp3).index.getByTag("GRAM").get(0);
        assertEquals(screen.waveform().getSelection().start, gram.start, 1e-3);
        assertEquals("Hello there, my friend.", gram.note);
    }

    @Test public void aBookmarkIsEditedAndDeletedFromTheWaveform() {
        MainScreen screen = MainScreen.open(mp3);
        longPress(screen, saved(mp3).index.getByTag("HARD").get(0), 3);
        BookmarkEditActivity edit = run(screen, BookmarkEditActivity.class);
        ((android.widget.EditText) edit.findViewById(R.id.BookmarkEdit_tvText)).setText("good morning");
        edit.findViewById(R.id.BookmarkEdit_btOK).performClick();
        back(screen, edit);
        assertEquals("good morning", saved(mp3).index.getByTag("HARD").get(0).note);

        // Delete acts straight from the waveform menu with no child screen, so the file is empty
        // right after.
        longPress(screen, saved(mp3).index.getByTag("HARD").get(0), 4);
        assertEquals(0, saved(mp3).index.totalCount());
    }

    @Test public void aSelectedBookmarkBecomesTheSelection() {
        MainScreen screen = MainScreen.open(mp3);
        screen.menu(R.id.MainActivity_bottomToolbar, R.id.MainActivity_miBookmarkSelect);
        BookmarkSelectActivity select = run(screen, BookmarkSelectActivity.class);
        android.widget.ListView list = select.findViewById(R.id.BookmarkSelect_lv);
        // Row 0 is the only bookmark, HARD from 3.2 to 5.0, and becomes the selection once the
        // result is back.
        list.performItemClick(null, 0, 0);
        back(screen, select);

        assertEquals(new DoubleRange(3.2, 5.0), screen.waveform().getSelection());
    }

    @Test public void playOnPlaysOnlyTheBookmarksOfTheChosenTags() {
        MainScreen screen = MainScreen.open(mp3);
        screen.menu(R.id.MainActivity_bottomToolbar, R.id.MainActivity_miBookmarkPlayback);
        BookmarkPlaybackTagsActivity tags = run(screen, BookmarkPlaybackTagsActivity.class);
        android.widget.ListView list = tags.findViewById(R.id.BookmarkPlaybackTags_lv);
        // Ticking row 0 and confirming limits playback to that tag; Next then jumps to the HARD
        // bookmark instead of the next subtitle block, and Previous stays there because nothing
        // earlier carries a chosen tag.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        tags.findViewById(R.id.BookmarkPlaybackTags_btTags).performClick();
        back(screen, tags);

        screen.click(R.id.MainActivity_btNext);
        assertEquals("the HARD bookmark, not the next phrase", new DoubleRange(3.2, 5.0), screen.waveform().getSelection());
        screen.click(R.id.MainActivity_btPrevious);
        assertEquals("no bookmark before it", new DoubleRange(3.2, 5.0), screen.waveform().getSelection());
    }

    @Test public void bookmarksAreExportedAsHtmlSubtitles() throws Exception {
        MainScreen screen = MainScreen.open(mp3);
        screen.menu(R.id.MainActivity_bottomToolbar, R.id.MainActivity_miBookmarkExport);
        BookmarkConvertToSubs export = run(screen, BookmarkConvertToSubs.class);
        // The HTML file is written when OK is pressed, so no result needs to go back to the player
        // before reading it.
        export.findViewById(R.id.BookmarkConvertToSubs_btOK).performClick();

        String html = TestFiles.read(new File(tmp.getRoot(), "ch01.html"));
        // The audio comment carries the bookmark's start and end, and the paragraph carries its
        // note.
        assertTrue(html, html.contains("<title>Chapter One - Subtitles for"));
        assertTrue(html, html.contains("<!--audio start=\"00:00:03.200\" end=\"00:00:05.000\"--><p>morning<!--/audio-->"));
    }

    @Test public void subtitleBlocksBecomeBookmarks() {
        MainScreen screen = MainScreen.open(mp3);
        screen.menu(R.id.MainActivity_bottomToolbar, R.id.MainActivity_miBookmarkFromSubs);
        BookmarkAddForSubsActivity fromSubs = run(screen, BookmarkAddForSubsActivity.class);
        fromSubs.findViewById(R.id.BookmarkAddForSubs_btOK).performClick();
        back(screen, fromSubs);

        BookmarkFile file = saved(mp3);
        // Two HARD bookmarks result, and the second holds the second subtitle block's text.
        assertEquals(2, file.index.getByTag("HARD").size());
        assertEquals("Good morning to you.", file.index.getByTag("HARD").get(1).note);
    }
}
