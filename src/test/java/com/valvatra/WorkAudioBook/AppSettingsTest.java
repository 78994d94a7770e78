/*
 * Round-trips AppSettings through save and load. The test checks the first-launch defaults, then
 * changes a few values, adds recent files (including a repeated path and folder entries) and a new
 * bookmark tag, and saves. A fresh load must return the same values, the same visible and hidden
 * recent entries, and the tag.
 */
package com.valvatra.WorkAudioBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvatra.WorkAudioBook.bookmark.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * Every entry gets a 2.5 s selection starting at its offset, so only the name, the folder flag
     * and the offset differ between calls.
     */
    private static AppSettings.OpenedFile opened(String name, boolean folder, double offset) {
        AppSettings.OpenedFile f = new AppSettings.OpenedFile();
        f.fileName = name;
        f.isFolder = folder;
        f.offsetSec = offset;
        f.selectionBeginSec = offset;
        f.selectionEndSec = offset + 2.5;
        f.artist = "Jane Doe";
        return f;
    }

    @Test public void settingsRecentFilesAndTagsSurviveASaveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.load(context, true);
        assertTrue(settings.firstLaunch);
        assertEquals("windows-1252", settings.id3TagUserCharsetName);
        assertEquals(6, settings.bookmarkTags.tags.size());

        settings.zoom = 3;
        settings.speedIndex = 2;
        settings.playNonstopPauseBetweenPhrases = 0.29;
        // Five adds over three paths: ch1.mp3 is added as a file at 10 s, as a folder entry at 10
        // s, and again as a file at 40 s. The asserts below show the re-added file first in the
        // visible list at 40 s, with three visible and two hidden entries in all.
        settings.addOpenedFile(opened("/books/a/ch1.mp3", false, 10));
        settings.addOpenedFile(opened("/books/a/ch1.mp3", true, 10));
        settings.addOpenedFile(opened("/books/a/ch2.mp3", true, 20));
        settings.addOpenedFile(opened("/books/b/x.mp3", false, 30));
        settings.addOpenedFile(opened("/books/a/ch1.mp3", false, 40));
        // The defaults hold six tags, so this is a seventh, looked up again by its code after the
        // load.
        settings.bookmarkTags.add(new Tag("NEW", "New one", true, 0xff00ff00, 6, 50));
        settings.save(context, true);

        AppSettings loaded = AppSettings.load(context, true);
        assertFalse(loaded.firstLaunch);
        assertEquals(3, loaded.zoom);
        assertEquals(2, loaded.speedIndex);
        assertEquals(0.29, loaded.playNonstopPauseBetweenPhrases, 1e-9);
        assertEquals(3, loaded.openedFiles.size());
        assertEquals("/books/a/ch1.mp3", loaded.openedFiles.get(0).fileName);
        assertEquals(40, loaded.openedFiles.get(0).offsetSec, 1e-6);
        assertEquals("the folder entry follows the last file of the folder",
                "/books/a/ch2.mp3", loaded.findOpenedFile("/books/a/ch9.mp3").fileName);
        assertEquals("a hidden entry keeps a file's place in its folder",
                10, loaded.findOpenedFileMatching("/books/a/ch1.mp3", true).offsetSec, 1e-6);
        assertEquals(2, loaded.openedFilesHidden.size());
        assertEquals("Jane Doe", loaded.openedFiles.get(1).artist);
        assertEquals("New one", loaded.bookmarkTags.findByCode("NEW").label);
        assertEquals(0xff00ff00, loaded.bookmarkTags.findByCode("NEW").color);
    }
}
