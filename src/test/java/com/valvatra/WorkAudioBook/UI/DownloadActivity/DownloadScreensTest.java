/*
 * Drives the book download screens in Robolectric against a local BookServer that serves a
 * temporary folder holding two books: an English one with two chapters and a German one with one
 * chapter. setUp builds that catalogue and starts the server on the port taken from the app's
 * Const_BooksAPI string. It also points the DownloadFolder preference at a second temporary folder
 * and creates a host activity. Tests open DownloadActivity from the host, act on list rows through
 * its menu actions, follow the progress screens it starts, and compare files on both sides. The
 * failure tests either stop the server or bind a server that answers HTTP 500 on the same port.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.TestFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import bookserver.BookServer;

/** The download screens against the stand-in book server, at the address Const_BooksAPI names. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {
    /**
     * Gives each test fresh server and download folders, which are removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set to null by a test that stops the server itself, so that tearDown does not stop it a
     * second time.
     */
    private BookServer server;
    private File books, downloads;
    private Activity host;

    @Before public void setUp() throws Exception {
        books = tmp.newFolder("server");
        TestFiles.copyMp3(books, "alice/ch01.mp3");
        TestFiles.copyMp3(books, "alice/ch02.mp3");
        // Each chapter gets a subtitle file and a notes file beside its mp3, so a download has to
        // carry more than audio; the tests check that these arrive byte-identical.
        for (String chapter : new String[] {"alice/ch01", "alice/ch02"}) {
            TestFiles.write(books, chapter + ".srt", "1\n00:00:00,300 --> 00:00:02,330\nHello there, my friend.\n");
            TestFiles.write(books, chapter + ".Notes.txt", "notes");
        }
        // The book.txt keys drive the list: language decides which spinner entry shows the book,
        // and level gives its section header, which the first test expects as "Unabridged, easy".
        TestFiles.write(books, "alice/book.txt", "title=Alice\nauthor=L. Carroll\nlanguage=en\nlevel=ue\n");
        TestFiles.copyMp3(books, "emil/k1.mp3");
        TestFiles.write(books, "emil/book.txt", "title=Emil\nauthor=E. K\u00e4stner\nlanguage=de\nlevel=a2\n");
        // The server must listen on the port named in Const_BooksAPI, because the screen reaches
        // the catalogue through that string; only the port is taken from it.
        String api = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.Const_BooksAPI);
        server = BookServer.start(books, java.net.URI.create(api).getPort());
        downloads = tmp.newFolder("downloads");
        // The device: a mounted card with free space, and a media store.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Stats are registered for the folder of the alice book, which is where the download tests
        // write.
        org.robolectric.shadows.ShadowStatFs.registerStats(new File(downloads, "alice"), 100000, 100000, 100000);
        com.valvatra.WorkAudioBook.MediaStoreRows.install();
        host = Screens.host();
        // The preference is committed synchronously so that it is in place before any screen reads
        // it; downloads and deletes then land under downloads.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("DownloadFolder", downloads.getPath()).commit();
    }

    @After public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Starts the list with request code 1 and blocks until the adapter has at least one row, with
     * the empty view's text as the second supplier; callers can then index rows directly.
     */
    private DownloadActivity openList() {
        DownloadActivity.start(host, 1);
        DownloadActivity screen = Screens.open(host, DownloadActivity.class);
        ListView list = screen.findViewById(R.id.Download_lv);
        TextView empty = screen.findViewById(R.id.Download_tvEmptyView);
        Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, () -> empty.getText().toString());
        return screen;
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks a menu item for the book in the given row, as the row's popup menu does. */
    private static void choose(DownloadActivity screen, int row, int item) {
        ListView list = screen.findViewById(R.id.Download_lv);
        // The row is clicked before onAction so that this row is the book the action applies to,
        // as happens when the row's menu is opened.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        screen.onAction(item, 0);
    }

    private void download(DownloadActivity list, int count) {
        // Row 1 is the first book, because row 0 is the level section header; a count of 1 picks
        // download-one, and any other value picks download-all.
        choose(list, 1, count == 1 ? R.id.DownloadActivity_miDownload_1 : R.id.DownloadActivity_miDownload_All);
        // The started intent is peeked rather than consumed, so it can be handed back through
        // receiveResult once the progress screen reports completion.
        Intent started = Screens.shadow(list).peekNextStartedActivityForResult().intent;
        DownloadProgressActivity progress = Screens.open(list, DownloadProgressActivity.class);
        TextView status = progress.findViewById(R.id.DownloadProgress_tvProgress);
        Screens.waitFor(() -> status.getText().toString().endsWith("files downloaded."), () -> status.getText().toString());
        // Hands RESULT_CANCELED back to the list as if the progress screen had been closed, which
        // leaves the list ready for the next action.
        Screens.shadow(list).receiveResult(started, Activity.RESULT_CANCELED, null);
    }

    private void assertSameFile(String name) throws Exception {
        // Compares the whole byte content at the same relative path on the server side and the
        // download side.
        assertArrayEquals(name, Files.readAllBytes(new File(books, name).toPath()), Files.readAllBytes(new File(downloads, name).toPath()));
    }

    @Test public void theCatalogueIsListedByLanguage() {
        DownloadActivity screen = openList();
        ListView list = screen.findViewById(R.id.Download_lv);
        // English is listed first, so there are two rows: one section header and Alice.
        assertEquals("a level section and the English book", 2, list.getAdapter().getCount());
        assertEquals("Unabridged, easy", text(list.getAdapter().getView(0, null, list), R.id.Download_lv_Item_Section_tvTitle));
        android.view.View book = list.getAdapter().getView(1, null, list);
        assertEquals("Alice", text(book, R.id.Download_lv_Item_Book_tvTitle));
        assertEquals("L. Carroll", text(book, R.id.Download_lv_Item_Book_tvAuthor));

        Spinner languages = screen.findViewById(R.id.Download_cbLanguage);
        assertEquals(2, languages.getAdapter().getCount());
        languages.setSelection(1);
        // The list reloads after the spinner change through the main looper, so the looper is
        // idled before rows are read again.
        ShadowLooper.idleMainLooper();
        assertEquals("Emil", text(list.getAdapter().getView(1, null, list), R.id.Download_lv_Item_Book_tvTitle));
    }

    @Test public void oneChapterThenAllChaptersAreDownloadedAndTheFolderOpened() throws Exception {
        DownloadActivity screen = openList();

        // With count 1 only the first chapter and its subtitle arrive; the missing ch02.mp3 proves
        // that a single chapter was fetched.
        download(screen, 1);
        assertSameFile("alice/ch01.mp3");
        assertSameFile("alice/ch01.srt");
        assertFalse(new File(downloads, "alice/ch02.mp3").exists());

        // Download-all then brings the remaining chapter together with its notes file.
        download(screen, 2);
        assertSameFile("alice/ch02.mp3");
        assertSameFile("alice/ch02.Notes.txt");

        // Open finishes the list with RESULT_OK and the book's folder under the download folder as
        // the result.
        choose(screen, 1, R.id.DownloadActivity_miOpen);
        assertEquals(Activity.RESULT_OK, Screens.shadow(screen).getResultCode());
        assertEquals(new File(downloads, "alice").getPath(), DownloadActivity.getFolderName(Screens.shadow(screen).getResultIntent()));
    }

    @Test public void aDownloadedBookIsDeleted() throws Exception {
        // Files placed beforehand make alice a downloaded book, so delete has something to remove.
        TestFiles.copyMp3(downloads, "alice/ch01.mp3");
        TestFiles.write(downloads, "alice/ch01.srt", "x");
        DownloadActivity screen = openList();

        choose(screen, 1, R.id.DownloadActivity_miDelete);
        // Delete asks for confirmation first; the positive button confirms it, and the progress
        // screen starts once the looper is idled.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DeleteProgressActivity progress = Screens.open(screen, DeleteProgressActivity.class);
        TextView status = progress.findViewById(R.id.DeleteProgress_tvProgress);
        Screens.waitFor(() -> status.getText().toString().endsWith("files deleted."), () -> status.getText().toString());

        assertFalse(new File(downloads, "alice/ch01.mp3").exists());
        assertFalse(new File(downloads, "alice/ch01.srt").exists());
    }

    @Test public void anErrorIsShownWhenTheServerIsDown() {
        // The server is stopped before the screen opens, so the very first catalogue fetch fails;
        // the refresh button must stay enabled so the user can retry.
        server.stop();
        server = null;
        DownloadActivity.start(host, 1);
        DownloadActivity screen = Screens.open(host, DownloadActivity.class);
        TextView empty = screen.findViewById(R.id.Download_tvEmptyView);

        Screens.waitFor(() -> empty.getText().toString().startsWith("ERROR: "));
        assertTrue(screen.findViewById(R.id.Download_btRefresh).isEnabled());
    }

    @Test public void anotherLanguageIsPickedWhileTheListIsCleared() {
        DownloadActivity screen = openList();
        server.stop();
        server = null;
        // Refresh with the server down clears the list and shows the error; a language change
        // afterwards must leave the error text in place.
        screen.findViewById(R.id.Download_btRefresh).performClick();
        TextView empty = screen.findViewById(R.id.Download_tvEmptyView);
        Screens.waitFor(() -> empty.getText().toString().startsWith("ERROR: "));

        ((Spinner) screen.findViewById(R.id.Download_cbLanguage)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertTrue(empty.getText().toString().startsWith("ERROR: "));
    }

    /**
     * A 500 reply with an HTML body must surface as an error that names the status, not be parsed
     * as a catalogue.
     */
    @Test public void aServerErrorPageIsAnErrorAndNotTheCatalogue() throws Exception {
        int port = java.net.URI.create(host.getString(R.string.Const_BooksAPI)).getPort();
        server.stop();
        // The JDK HttpServer binds to the same localhost port the screen uses; a backlog of 0
        // means the system default.
        com.sun.net.httpserver.HttpServer failing = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", port), 0);
        // Every path answers 500 with a short HTML page, with the content length taken from the
        // page bytes.
        failing.createContext("/", exchange -> {
            byte[] page = "<html>Internal error</html>\n".getBytes();
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        failing.start();
        try {
            DownloadActivity.start(host, 1);
            DownloadActivity screen = Screens.open(host, DownloadActivity.class);
            TextView empty = screen.findViewById(R.id.Download_tvEmptyView);
            Screens.waitFor(() -> empty.getText().toString().startsWith("ERROR: "));
            assertTrue(empty.getText().toString(), empty.getText().toString().contains("HTTP Error 500"));
        } finally {
            // Stops at once inside finally, so the port is released even when an assertion fails.
            failing.stop(0);
        }
    }
}
