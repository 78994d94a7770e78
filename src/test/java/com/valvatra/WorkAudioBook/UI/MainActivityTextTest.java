/*
 * Checks the text panes under the player: subtitles read from .srt files beside the MP3, their
 * layout in landscape, loading on a later start, a picked subtitle file in a chosen encoding, and
 * notes that are shown, edited and searched. setUp copies the MP3 and sets the shared preferences
 * the tests start from. text reads a pane's text with its outer whitespace trimmed.
 */
package com.valvatra.WorkAudioBook.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.MainScreen;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.UI.Notes.NotesEditActivity;
import com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity.OpenMediaFileActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTextTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File mp3;

    @Before public void setUp() throws Exception {
        mp3 = TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3");
        // SubsShowAlways is switched on and both EncodingAskForSubs keys are set to "0". Only the
        // encoding test sets the first key to "1".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SubsShowAlways", true).putString("EncodingAskForSubs", "0").putString("EncodingAskForSubs2", "0").commit();
    }

    private static String text(MainScreen screen, int id) {
        return ((TextView) screen.activity.findViewById(id)).getText().toString().trim();
    }

    @Test public void subtitlesBesideTheMp3ShowThePhraseText() throws Exception {
        // The cue times, 0.3 to 2.3 s and 3.5 to 5.0 s, fall on the two phrases, so each phrase
        // shows one cue.
        TestFiles.write(tmp.getRoot(), "ch01.srt", "1\n00:00:00,300 --> 00:00:02,300\nHello there, my friend.\n\n"
                + "2\n00:00:03,500 --> 00:00:05,000\nGood morning to you.\n");
        // The second file, with an extra name part before .srt, fills the second pane.
        TestFiles.write(tmp.getRoot(), "ch01.some.srt", "1\n00:00:00,300 --> 00:00:02,300\nHallo, mein Freund.\n\n"
                + "2\n00:00:03,500 --> 00:00:05,000\nGuten Morgen.\n");
        MainScreen screen = MainScreen.open(mp3);

        assertEquals("Hello there, my friend.", text(screen, R.id.MainActivity_subs1));
        // The first pane must be laid out with some height, not collapsed to zero.
        assertTrue("the pane has room", screen.activity.findViewById(R.id.MainActivity_subs1).getHeight() > 0);
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.MainActivity_subs2).getVisibility());
        assertEquals("Hallo, mein Freund.", text(screen, R.id.MainActivity_subs2));
        screen.click(R.id.MainActivity_btNext);
        assertEquals("Good morning to you.", text(screen, R.id.MainActivity_subs1));
        assertEquals("Guten Morgen.", text(screen, R.id.MainActivity_subs2));
    }

    /**
     * Native graphics measure lines with the real font, which the line-height check below depends
     * on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text lines of the real font
    @Config(qualifiers = "w731dp-h411dp-land")
    @Test public void inLandscapeTheSubtitleAndNotesPanesHaveRoom() throws Exception {
        TestFiles.write(tmp.getRoot(), "ch01.srt", "1\n00:00:00,300 --> 00:00:02,300\nHello there, my friend.\n");
        TestFiles.write(tmp.getRoot(), "ch01.Notes.txt", "friend: a person you like");
        MainScreen screen = MainScreen.open(mp3);

        for (int id : new int[] {R.id.MainActivity_subs1, R.id.MainActivity_notes}) {
            TextView pane = screen.activity.findViewById(id);
            // Each pane must be at least two of its own lines high and lie inside the window.
            assertTrue("two lines high: " + pane.getHeight(), pane.getHeight() >= 2 * pane.getLineHeight());
            Screens.assertInWindow(pane);
        }
    }

    @Test public void subtitlesPutBesideARecentFileLoadOnTheNextStart() throws Exception {
        MainScreen.open(mp3).controller.pause().stop().destroy();
        // The subtitle file appears only after the first session has closed, so it must be found
        // on the restart.
        TestFiles.write(tmp.getRoot(), "ch01.srt", "1\n00:00:00,300 --> 00:00:02,300\nHello there, my friend.\n");

        MainScreen again = MainScreen.start();
        Screens.waitFor(() -> again.title().contains(" / "), again::title);
        assertEquals("Hello there, my friend.", text(again, R.id.MainActivity_subs1));
    }

    /**
     * Sets the first EncodingAskForSubs key to "1", so opening subtitles also goes through the
     * encoding screen.
     */
    @Test public void aPickedSubtitleFileIsReadInTheChosenEncoding() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("EncodingAskForSubs", "1").commit();
        File srt = new File(tmp.getRoot(), "other/russian.srt");
        srt.getParentFile().mkdirs();
        // The line is stored as windows-1251 bytes, so only reading it in that charset gives back
        // the Cyrillic text.
        Files.write(srt.toPath(), "1\n00:00:00,300 --> 00:00:02,300\nПривет, друг.\n".getBytes("windows-1251"));
        MainScreen screen = MainScreen.open(mp3);

        screen.menu(R.id.MainActivity_topToolbar, R.id.MainActivity_miOpenSubs);
        // Each answer returns the intent of the screen it answered: first the file picker, then
        // the encoding screen, which gets the file and the chosen charset.
        Intent picker = screen.answer(new Intent().putExtra("FileName", srt.getPath()));
        assertEquals(OpenMediaFileActivity.class.getName(), picker.getComponent().getClassName());
        Intent encoding = screen.answer(new Intent().putExtra("FileName", srt.getPath()).putExtra("Encoding", "windows-1251"));
        assertEquals(TextEncodingActivity.class.getName(), encoding.getComponent().getClassName());

        assertEquals("Привет, друг.", text(screen, R.id.MainActivity_subs1));
    }

    @Test public void notesAreShownEditedAndSearched() throws Exception {
        TestFiles.write(tmp.getRoot(), "ch01.Notes.txt", "friend: a person you like");
        MainScreen screen = MainScreen.open(mp3);
        assertEquals("friend: a person you like", text(screen, R.id.MainActivity_notes));

        // The notes pane gets focus before Edit, so the edit applies to the notes.
        screen.activity.findViewById(R.id.MainActivity_notes).requestFocus();
        screen.click(R.id.MainActivity_btAction_Edit);
        // The file is rewritten before answering, as the editor would have saved it. IsChanged
        // true makes the player show the new text.
        TestFiles.write(tmp.getRoot(), "ch01.Notes.txt", "morning: the early part of the day");
        Intent editor = screen.answer(new Intent().putExtra("IsForFolder", false).putExtra("IsChanged", true));
        assertEquals(NotesEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(mp3.getPath(), editor.getStringExtra("FileName"));
        assertEquals("morning: the early part of the day", text(screen, R.id.MainActivity_notes));

        screen.click(R.id.MainActivity_btAction_Search);
        // Searching for early with FindFirst must select exactly that word in the notes pane.
        screen.answer(new Intent().putExtra("Text", "early").putExtra("FindFirst", true));
        TextView notes = screen.activity.findViewById(R.id.MainActivity_notes);
        assertEquals("early", notes.getText().toString().substring(notes.getSelectionStart(), notes.getSelectionEnd()));
    }
}
