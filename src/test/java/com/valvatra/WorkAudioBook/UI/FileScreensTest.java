/*
 * Exercises the file-choosing screens in Robolectric: the media file browser over the file system,
 * over media-store rows and in subtitle mode, plus the recent-files list, the playlist editor and
 * the text encoding chooser. Each test writes files into a TemporaryFolder or installs media-store
 * rows, then starts a screen from a host activity with a request code. It drives the screen
 * through list clicks or buttons and reads the returned Intent through that screen's static
 * getters. List rows are addressed by the toString text of their adapter items.
 */
package com.valvatra.WorkAudioBook.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.UI.OpenMediaFileActivity.OpenMediaFileActivity;
import com.valvatra.WorkAudioBook.UI.OpenRecentActivity.OpenRecentActivity;
import com.valvatra.WorkAudioBook.UI.PlaylistActivity.PlaylistActivity;
import com.valvatra.WorkAudioBook.MediaStoreRows;
import com.valvatra.WorkAudioBook.model.PlaylistFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileScreensTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects the adapter items' toString values in row order; click uses them both to find a row
     * and in its failure message.
     */
    private static List<String> names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    private static void click(ListView list, String name) {
        int position = names(list).indexOf(name);
        // Fails with the full list of names when the row is absent, rather than clicking position
        // -1.
        assertTrue(name + " listed in " + names(list), position >= 0);
        // The view is null, so the listener gets only the position, with the id equal to it.
        list.performItemClick(null, position, position);
    }

    @Test public void anMp3IsPickedFromTheFileSystem() throws Exception {
        File mp3 = TestFiles.write(tmp.getRoot(), "books/b1/ch01.mp3", "x");
        TestFiles.write(tmp.getRoot(), "books/b1/cover.jpg", "x");
        Activity host = Screens.host();
        // Showing all files makes cover.jpg appear in the list at all; clicking it must leave the
        // screen open.
        AppSettings.setShowAllFiles(host, true);

        OpenMediaFileActivity.start(host, 1, mp3.getPath(), 0, false);
        OpenMediaFileActivity screen = Screens.open(host, OpenMediaFileActivity.class);
        ListView list = screen.findViewById(R.id.OpenMediaFile_lv);
        click(list, "cover.jpg");
        assertFalse("other files cannot be picked", screen.isFinishing());
        click(list, "ch01.mp3");

        assertEquals(mp3.getPath(), OpenMediaFileActivity.getFileName(Screens.result(screen)));
    }

    @Test public void anMp3IsPickedFromTheMediaStoreTree() {
        MediaStoreRows.install("/storage/emulated/0/Books/Alice/ch01.mp3", 61000L,
                "/storage/emulated/0/Books/Alice/ch02.mp3", 62000L,
                "/storage/emulated/0/Books/Bob/b.mp3", 5000L);
        Activity host = Screens.host();
        // With all-files off, the tree is built from the media-store rows, whose paths do not
        // exist on disk.
        AppSettings.setShowAllFiles(host, false);

        OpenMediaFileActivity.start(host, 1, null, 0, false);
        OpenMediaFileActivity screen = Screens.open(host, OpenMediaFileActivity.class);
        ListView list = screen.findViewById(R.id.OpenMediaFile_lv);
        // /storage/emulated/0 has a single child at each level down to Books, where Alice and Bob
        // split, so the screen opens there.
        assertEquals("single-child folders are skipped", "/storage/emulated/0/Books/",
                ((TextView) screen.findViewById(R.id.OpenMediaFile_tvFolder)).getText().toString());
        click(list, "Alice");
        click(list, "ch02.mp3");

        assertEquals("/storage/emulated/0/Books/Alice/ch02.mp3", OpenMediaFileActivity.getFileName(Screens.result(screen)));
    }

    @Test public void theSubtitlePickerListsSubtitleFiles() throws Exception {
        File srt = TestFiles.write(tmp.getRoot(), "ch01.srt", "x");
        TestFiles.write(tmp.getRoot(), "ch01.html", "x");
        Activity host = Screens.host();

        OpenMediaFileActivity.start(host, 1, srt.getPath(), 1, false);
        OpenMediaFileActivity screen = Screens.open(host, OpenMediaFileActivity.class);
        // In subtitle mode ch01.html is listed and can be picked, so HTML is accepted as a
        // subtitle file here.
        click(screen.findViewById(R.id.OpenMediaFile_lv), "ch01.html");

        assertEquals(tmp.getRoot() + "/ch01.html", OpenMediaFileActivity.getFileName(Screens.result(screen)));
    }

    @Test public void recentFilesAreListedAndOnePicked() throws Exception {
        Activity host = Screens.host();
        AppSettings settings = AppSettings.load(host, true);
        // a/one becomes the currently open file, b/two is an existing entry flagged as a folder,
        // and c/gone is never written, which leaves exactly one row.
        for (String name : new String[] {"a/one.mp3", "b/two.mp3", "c/gone.mp3"}) {
            AppSettings.OpenedFile f = new AppSettings.OpenedFile();
            f.fileName = new File(tmp.getRoot(), name).getPath();
            f.isFolder = name.startsWith("b");
            if (!name.startsWith("c")) TestFiles.write(tmp.getRoot(), name, "x");
            settings.addOpenedFile(f);
        }
        // Saved so that OpenRecentActivity reads these entries back from settings.
        settings.save(host, true);

        OpenRecentActivity.start(host, 2, new File(tmp.getRoot(), "a/one.mp3").getPath(), false);
        OpenRecentActivity screen = Screens.open(host, OpenRecentActivity.class);
        ListView list = screen.findViewById(R.id.OpenRecent_lv);
        assertEquals("the open file and missing files are left out", 1, list.getAdapter().getCount());

        View rate = screen.findViewById(R.id.OpenRecent_tvPleaseRate);
        assertEquals("the free version asks to rate it", View.VISIBLE, rate.getVisibility());
        // Makes startActivity fail when nothing resolves the intent, so the rate link falls back
        // to its failure toast.
        org.robolectric.Shadows.shadowOf(screen.getApplication()).checkActivities(true);
        rate.performClick();
        assertEquals(screen.getString(R.string.OpenRecent_PleaseRate_Failed), ShadowToast.getTextOfLatestToast());

        list.performItemClick(null, 0, 0);

        Intent result = Screens.result(screen);
        assertEquals(new File(tmp.getRoot(), "b/two.mp3").getPath(), OpenRecentActivity.getFileName(result));
        assertTrue(OpenRecentActivity.isFolder(result));
    }

    @Test public void thePlaylistIsReorderedSavedAndAnItemPicked() throws Exception {
        for (String name : new String[] {"ch1.mp3", "ch2.mp3", "ch3.mp3"})
            TestFiles.write(tmp.getRoot(), name, "x");
        String first = new File(tmp.getRoot(), "ch1.mp3").getPath();
        Activity host = Screens.host();

        PlaylistActivity.start(host, 3, first, 0, false);
        PlaylistActivity screen = Screens.open(host, PlaylistActivity.class);
        ListView list = screen.findViewById(R.id.PlaylistActivity_lv);
        View row = list.getAdapter().getView(2, null, list);
        // Ticks row 2 (ch3.mp3); two move-ups take it from index 2 to 0, giving ch3, ch1, ch2.
        row.findViewById(R.id.PlaylistActivity_lv_item_chk).performClick();
        screen.findViewById(R.id.PlaylistActivity_btMoveUp).performClick();
        screen.findViewById(R.id.PlaylistActivity_btMoveUp).performClick();
        list.performItemClick(null, 0, 0);

        Intent result = Screens.result(screen);
        // The result carries the file the playlist was opened with together with the picked row
        // index, not the picked row's own file.
        assertEquals(first, PlaylistActivity.getFileName(result));
        assertEquals(0, PlaylistActivity.getSelectedItem(result));
        // Reopening the playlist from disk proves that the new order was saved, not only shown.
        assertEquals(Arrays.asList("ch3.mp3", "ch1.mp3", "ch2.mp3"), PlaylistFile.open(first, false).files);
    }

    @Test public void theEncodingScreenPreviewsInTheChosenCharsetAndReturnsIt() throws Exception {
        File file = new File(tmp.getRoot(), "cp1251.srt");
        java.nio.file.Files.write(file.toPath(), "Привет".getBytes("windows-1251"));
        Activity host = Screens.host();

        // The screen starts in UTF-8 while the file holds windows-1251 bytes.
        TextEncodingActivity.launch(host, 4, file.getPath(), "UTF-8");
        TextEncodingActivity screen = Screens.open(host, TextEncodingActivity.class);
        Spinner spinner = screen.findViewById(R.id.TextEncoding_cbEncoding);
        // The spinner position is looked up in Charsets_EntryValues, assuming the spinner entries
        // follow that array's order.
        int cp1251 = Arrays.asList(screen.getResources().getStringArray(R.array.Charsets_EntryValues)).indexOf("windows-1251");
        spinner.setSelection(cp1251);
        // The preview is decoded again after the selection through the main looper, so it is idled
        // before reading.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("Привет", ((TextView) screen.findViewById(R.id.TextEncoding_tvPreview)).getText().toString());
        screen.findViewById(R.id.TextEncoding_btOK).performClick();

        Intent result = Screens.result(screen);
        assertEquals("windows-1251", TextEncodingActivity.getEncoding(result));
        assertEquals(file.getPath(), TextEncodingActivity.getFileName(result));
    }
}
