/*
 * Checks that notes are saved per MP3 or per folder and read back. It also checks that the
 * playlist lists a folder's MP3 files in natural order, saves a reordered list and can be
 * rescanned.
 */
package com.valvatra.WorkAudioBook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvatra.WorkAudioBook.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotesAndPlaylistFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void notesAreKeptPerFileAndPerFolder() throws Exception {
        String mp3 = new File(tmp.getRoot(), "ch01.mp3").getPath();
        // false opens the notes of this one file and true those of its folder. With nothing saved
        // yet, the file is valid and its text is empty.
        NotesFile fileNotes = NotesFile.open(mp3, false);
        assertTrue(fileNotes.isValid());
        assertEquals("", fileNotes.text);
        fileNotes.text = "file notes\r\nkept as written";
        fileNotes.save();
        NotesFile folderNotes = NotesFile.open(mp3, true);
        folderNotes.text = "folder notes";
        folderNotes.save();

        assertEquals("file notes\r\nkept as written", TestFiles.read(new File(tmp.getRoot(), "ch01.Notes.txt")));
        // Folder notes are read back through ch02.mp3, so they do not depend on which MP3 of the
        // folder opened them.
        assertEquals("folder notes", NotesFile.open(new File(tmp.getRoot(), "ch02.mp3").getPath(), true).text);
        assertEquals("file notes\r\nkept as written", NotesFile.open(mp3, false).text);
    }

    @Test public void playlistScansTheFolderInNaturalOrderAndKeepsItsOwnOrder() throws Exception {
        for (String name : new String[] {"ch10.mp3", "ch2.MP3", "ch1.mp3", "notes.txt"})
            TestFiles.write(tmp.getRoot(), name, "x");
        String any = new File(tmp.getRoot(), "ch1.mp3").getPath();

        // Only the three .mp3 names are kept, whatever their case, and ch2 sorts before ch10 by
        // the value of its number.
        PlaylistFile scanned = PlaylistFile.open(any, false);
        assertEquals(Arrays.asList("ch1.mp3", "ch2.MP3", "ch10.mp3"), scanned.files);

        scanned.files.add(0, scanned.files.remove(2));
        scanned.rebuildText();
        scanned.save();
        // The saved Playlist.txt puts a blank line after each name.
        assertEquals("ch10.mp3\r\n\r\nch1.mp3\r\n\r\nch2.MP3\r\n\r\n", TestFiles.read(new File(tmp.getRoot(), "Playlist.txt")));
        assertEquals(Arrays.asList("ch10.mp3", "ch1.mp3", "ch2.MP3"), PlaylistFile.open(any, false).files);
        assertEquals("a rescan restores the natural order",
                Arrays.asList("ch1.mp3", "ch2.MP3", "ch10.mp3"), PlaylistFile.open(any, true).files);
    }
}
