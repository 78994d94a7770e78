/*
 * Starts each of the other screens from the player's toolbar menu, feeds a result back and checks
 * what the player then opens or applies. menu fires the menu item and checks which activity was
 * started for a result. answer returns a result to it and waits until the title shows a clock.
 * openedName reads back the file that the stored settings list first. Three MP3s in one book
 * folder are copied fresh for every test.
 */
package com.valvatra.WorkAudioBook.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.MainScreen;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.UI.DownloadActivity.DownloadActivity;
import com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity.OpenMediaFileActivity;
import com.valvatra.WorkAudioBook.UI.OpenRecentActivity.OpenRecentActivity;
import com.valvatra.WorkAudioBook.UI.PlaylistActivity.PlaylistActivity;
import com.valvatra.WorkAudioBook.UI.SettingsActivity.SettingsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Every other screen, started from the player screen's menu, and what it returns used. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File ch1, ch2, ch3;

    @Before public void setUp() throws Exception {
        ch1 = TestFiles.copyMp3(tmp.getRoot(), "book/ch1.mp3");
        ch2 = TestFiles.copyMp3(tmp.getRoot(), "book/ch2.mp3");
        ch3 = TestFiles.copyMp3(tmp.getRoot(), "book/ch3.mp3");
    }

    /**
     * Peeking leaves the started intent queued, so a later getNextStartedActivityForResult can
     * still take it.
     */
    private static Intent menu(MainScreen screen, int item, Class<? extends Activity> expected) {
        screen.menu(R.id.MainActivity_topToolbar, item);
        Intent started = shadowOf(screen.activity).peekNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void answer(MainScreen screen, Intent result) {
        screen.answer(result);
        // A title containing " / " shows the clock, which is taken as the sign that the new file
        // has loaded.
        Screens.waitFor(() -> screen.title().contains(" / "), screen::title);
    }

    private static String openedName(MainScreen screen) {
        // Entry 0 of openedFiles is read as the file the player now holds, and only its name is
        // compared.
        return new File(AppSettings.load(screen.activity, true).openedFiles.get(0).fileName).getName();
    }

    @Test public void aFileAndAFolderAreOpenedFromThePicker() {
        MainScreen screen = MainScreen.open(ch1);
        screen.click(R.id.MainActivity_btNext);
        Intent picker = menu(screen, R.id.MainActivity_miOpen, OpenMediaFileActivity.class);
        answer(screen, new Intent().putExtra("FileName", ch2.getPath()));
        // The screen is paused before the settings are read, and the stored list is checked as it
        // stands after that pause.
        screen.controller.pause();
        assertEquals("ch2.mp3", openedName(screen));

        picker = menu(screen, R.id.MainActivity_miOpenFolder, OpenMediaFileActivity.class);
        assertTrue(picker.getBooleanExtra("OpenFolder", false));
        answer(screen, new Intent().putExtra("FileName", ch3.getPath()));
        screen.controller.pause();
        // Answering the folder picker with ch3 still leaves ch2, the file last opened in that
        // folder, as the open file.
        assertEquals("the folder's file opened last", "ch2.mp3", openedName(screen));
    }

    @Test public void aRecentFileReopensAtItsPlace() {
        MainScreen screen = MainScreen.open(ch1);
        screen.click(R.id.MainActivity_btNext);
        double place = screen.waveform().getSelection().start;
        screen.controller.pause();
        // Moves to the next file, so reopening ch1 from the recent list is a real change.
        screen.menu(R.id.MainActivity_topToolbar, R.id.MainActivity_miNextFile);
        Screens.waitFor(() -> screen.title().contains(" / "), screen::title);

        menu(screen, R.id.MainActivity_miRecent, OpenRecentActivity.class);
        answer(screen, new Intent().putExtra("FileName", ch1.getPath()).putExtra("IsFolder", false));

        assertEquals(place, screen.waveform().getSelection().start, 1e-3);
    }

    @Test public void thePickedPlaylistItemOpensAndNextFileFollowsTheSavedOrder() throws Exception {
        // The playlist lists ch3, ch1, ch2 with blank lines between entries and CRLF endings. This
        // order differs from the names' sort order.
        TestFiles.write(tmp.getRoot(), "book/Playlist.txt", "ch3.mp3\r\n\r\nch1.mp3\r\n\r\nch2.mp3\r\n\r\n");
        MainScreen screen = MainScreen.open(ch1);
        Intent playlist = menu(screen, R.id.MainActivity_miPlaylist, PlaylistActivity.class);
        // ch1 is entry 1 of that order, so the playlist screen is started with it selected.
        assertEquals(1, playlist.getIntExtra("SelectedItem", -1));
        // The answer names ch1 but index 0, and ch3 opens, which shows that the index decides, not
        // the file name.
        answer(screen, new Intent().putExtra("FileName", ch1.getPath()).putExtra("SelectedItem", 0));
        screen.controller.pause();
        assertEquals("ch3.mp3", openedName(screen));

        // Next file follows the saved playlist order, so ch1 comes after ch3.
        screen.menu(R.id.MainActivity_topToolbar, R.id.MainActivity_miNextFile);
        Screens.waitFor(() -> screen.title().contains(" / "), screen::title);
        screen.controller.pause();
        assertEquals("ch1.mp3", openedName(screen));
    }

    @Test public void aDownloadedBookOpensAtItsFirstFile() throws Exception {
        MainScreen screen = MainScreen.open(ch2);
        menu(screen, R.id.MainActivity_miDownload, DownloadActivity.class);
        File other = TestFiles.copyMp3(tmp.getRoot(), "other/b1.mp3");
        TestFiles.copyMp3(tmp.getRoot(), "other/a1.mp3");
        // b1 is copied before a1 and only the folder is returned. a1 opening shows that the first
        // file is chosen by name, not by copy order.
        answer(screen, new Intent().putExtra("FolderName", other.getParent()));
        screen.controller.pause();
        assertEquals("a1.mp3", openedName(screen));
    }

    @Test public void changedSettingsAreAppliedOnReturn() {
        MainScreen screen = MainScreen.open(ch1);
        menu(screen, R.id.MainActivity_miSettings, SettingsActivity.class);
        // Takes the settings intent off the queue so that a result can be sent back to it.
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        screen.controller.pause();
        PreferenceManager.getDefaultSharedPreferences(screen.activity).edit().putString("SubsFontSize", "28").commit();
        // The settings screen answers RESULT_CANCELED with no data, yet the changed font size must
        // still apply on resume.
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        screen.controller.resume();

        TextView subs = screen.activity.findViewById(R.id.MainActivity_subs1);
        // getTextSize is in pixels, so dividing by the display density gives back 28.
        assertEquals(28, subs.getTextSize() / screen.activity.getResources().getDisplayMetrics().density, 0.01);
        screen.controller.pause();
        assertEquals("the new value is kept", 28, AppSettings.load(screen.activity, true).subsFontSize);
    }

    @Test public void helpIsShownAtStartOnlyWhileItsBoxIsChecked() {
        MainScreen first = MainScreen.start();
        Intent help = shadowOf(first.activity).getNextStartedActivity();
        assertEquals(HelpShortActivity.class.getName(), help.getComponent().getClassName());
        // Clears the help box before the first screen is destroyed. The second start must then
        // launch no activity at all.
        AppSettings.setShowHelpAtStartup(first.activity, false);
        first.controller.pause().stop().destroy();

        MainScreen second = MainScreen.start();
        assertNull(shadowOf(second.activity).getNextStartedActivity());
    }
}
