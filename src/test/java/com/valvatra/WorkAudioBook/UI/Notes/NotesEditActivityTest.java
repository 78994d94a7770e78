/*
 * Runs the notes editor on its own, hosted by a plain activity. edit starts it for a file path,
 * optionally replaces the text, presses Save and returns the result intent. The tests check which
 * file the text lands in and what the result reports.
 */
package com.valvatra.WorkAudioBook.UI.Notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NotesEditActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A null newText keeps the loaded text, so Save gets unchanged notes. Save must finish the
     * screen with RESULT_OK in either case.
     */
    private Intent edit(String mp3, boolean forFolder, String newText) {
        Activity host = Screens.host();
        NotesEditActivity.start(host, 7, mp3, forFolder, 18);
        NotesEditActivity screen = Screens.open(host, NotesEditActivity.class);
        EditText text = screen.findViewById(R.id.NotesEdit_tv);
        if (newText != null)
            text.setText(newText);
        screen.findViewById(R.id.NotesEdit_btSave).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, Screens.shadow(screen).getResultCode());
        return Screens.shadow(screen).getResultIntent();
    }

    @Test public void editsAndSavesTheNotesOfAFileAndOfItsFolder() throws Exception {
        String mp3 = new File(tmp.getRoot(), "ch01.mp3").getPath();
        TestFiles.write(tmp.getRoot(), "ch01.Notes.txt", "old");

        // File notes go to the MP3's base name plus .Notes.txt in the same folder.
        Intent result = edit(mp3, false, "new file notes");
        assertTrue(NotesEditActivity.isChanged(result));
        assertFalse(NotesEditActivity.isForFolder(result));
        assertEquals("new file notes", TestFiles.read(new File(tmp.getRoot(), "ch01.Notes.txt")));

        // Folder notes go to Notes.txt in that same folder.
        result = edit(mp3, true, "folder notes");
        assertTrue(NotesEditActivity.isForFolder(result));
        assertEquals("folder notes", TestFiles.read(new File(tmp.getRoot(), "Notes.txt")));

        // Saving the folder notes untouched must report no change.
        assertFalse("saving unchanged text changes nothing", NotesEditActivity.isChanged(edit(mp3, true, null)));
    }

    @Test public void unreadableNotesCannotBeSaved() throws Exception {
        // A plain file stands where the MP3's folder should be, so its notes cannot be read. The
        // editor then shows an error and keeps Save disabled.
        File folder = TestFiles.write(tmp.getRoot(), "not-a-folder", "x");
        Activity host = Screens.host();
        NotesEditActivity.start(host, 7, new File(folder, "a.mp3").getPath(), false, 18);
        NotesEditActivity screen = Screens.open(host, NotesEditActivity.class);

        assertTrue(((EditText) screen.findViewById(R.id.NotesEdit_tv)).getText().toString().startsWith("ERROR: "));
        assertFalse(screen.findViewById(R.id.NotesEdit_btSave).isEnabled());
    }
}
