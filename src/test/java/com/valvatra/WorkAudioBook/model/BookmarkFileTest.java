/*
 * Covers the bookmark file kept beside an MP3 and the BookmarkIndex it fills: a save followed by a
 * fresh open, the rejection of a bad time line, and the index's lookups, counts, clipping and
 * removal over bookmarks at known times.
 */
package com.valvatra.WorkAudioBook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.BookmarkIndex;
import com.valvatra.WorkAudioBook.bookmark.TagList;
import com.valvatra.WorkAudioBook.text.DoubleRange;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookmarkFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Bookmark bookmark(String tag, double start, double end, String note) {
        Bookmark bm = new Bookmark();
        bm.tag = tag;
        bm.start = start;
        bm.end = end;
        bm.setNote(note);
        return bm;
    }

    @Test public void bookmarksAreWrittenAndReadBack() throws Exception {
        String mp3 = new File(tmp.getRoot(), "ch01.mp3").getPath();
        BookmarkFile file = BookmarkFile.open(mp3);
        assertTrue(file.isValid());
        file.index.insertSorted(bookmark("HARD", 12.5, 14.25, "second\nline"));
        file.index.insertSorted(bookmark("HARD", 1, 2, ""));
        file.index.insertSorted(bookmark("", 3723.5, 3725, "an hour in"));
        file.modified = true;
        file.save();

        String text = TestFiles.read(new File(tmp.getRoot(), "ch01.bookmarks"));
        // Each entry is written as a tag, a time line and a note, each ending in CRLF, with a
        // blank line after. The newline inside the note is expected to become a space.
        assertTrue(text.contains("HARD\r\n00:00:12.500 --> 00:00:14.250\r\nsecond line\r\n\r\n"));
        // 3723.5 s is 1 h, 2 min and 3.5 s, hence 01:02:03.500. The bookmark's empty tag leaves
        // only a CRLF before the time line.
        assertTrue(text.contains("\r\n01:02:03.500 --> 01:02:05.000\r\nan hour in\r\n"));

        BookmarkFile again = BookmarkFile.open(mp3);
        assertNull(again.error);
        assertEquals(3, again.index.totalCount());
        assertEquals(1.0, again.index.getByTag("HARD").get(0).start, 0);
        assertEquals("second line", again.index.getByTag("HARD").get(1).note);
    }

    @Test public void aBadTimeLineIsAnError() throws Exception {
        // The end, 4 s, comes before the start, 5 s. The file opened through bad.mp3 is expected
        // to report an error and be invalid.
        TestFiles.write(tmp.getRoot(), "bad.bookmarks", "HARD\n00:00:05.000 --> 00:00:04.000\n\n");

        BookmarkFile file = BookmarkFile.open(new File(tmp.getRoot(), "bad.mp3").getPath());

        assertNotNull(file.error);
        assertFalse(file.isValid());
    }

    @Test public void indexFindsCountsClipsAndRemovesInRanges() {
        TagList tags = TagList.createDefaults(RuntimeEnvironment.getApplication());
        tags.findByCode("HARD").includeInPlayback = true;
        BookmarkIndex index = new BookmarkIndex();
        Bookmark a = bookmark("HARD", 10, 15, "");
        Bookmark b = bookmark("HARD", 20, 25, "");
        index.insertSorted(b);
        index.insertSorted(a);
        index.insertSorted(bookmark("EASY", 30, 31, ""));

        // 12 s lies inside a, 10 to 15 s, which gives 0. 17 s falls in the gap before b, 20 to 25
        // s, which gives b's index, 1.
        assertEquals(0, index.indexOfTime(index.getByTag("HARD"), 12));
        assertEquals(1, index.indexOfTime(index.getByTag("HARD"), 17));
        // Going forward from 12 s the expected hit is b, not a, even though a holds 12 s. Going
        // back from 17 s the hit is a.
        assertSame(b, index.findNearest(tags, 12, true, 100));
        assertSame(a, index.findNearest(tags, 17, false, 100));
        assertNull("EASY is not included in playback", index.findNearest(tags, 26, true, 100));
        assertEquals(2, index.countInRange(new DoubleRange(9, 30)));

        DoubleRange clipped = new DoubleRange(12, 22);
        // Clipping 12 to 22 s against the HARD bookmarks moves the start out to a's end, 15, and
        // the end back to b's start, 20.
        index.clipRangeForTag(clipped, "HARD");
        assertEquals(15, clipped.start, 0);
        assertEquals(20, clipped.end, 0);

        index.removeInRangeForTag(new DoubleRange(0, 100), "HARD");
        assertEquals(1, index.totalCount());
        try {
            index.remove(a);
            throw new AssertionError("removing a missing bookmark must throw");
        } catch (IllegalArgumentException expected) {
        }
    }
}
