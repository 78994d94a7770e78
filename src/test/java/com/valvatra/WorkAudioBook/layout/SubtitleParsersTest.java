/*
 * Writes small subtitle files to a temporary folder, runs them through the SRT and HTML parsers,
 * and checks the SubtitleFile: its error, block times in seconds, plain text and lookup by time.
 */
package com.valvatra.WorkAudioBook.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valvatra.WorkAudioBook.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParsersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void srtBlocksAreSortedWithTimesAndPlainText() throws Exception {
        // Block 2 comes before block 1 and the lines end in CRLF, so this covers sorting by start
        // time, an italic tag and an &amp; entity.
        String path = TestFiles.write(tmp.getRoot(), "a.srt",
                "2\r\n00:00:03,500 --> 00:00:05,000\r\nGood <i>morning</i>\r\nto you.\r\n\r\n"
                + "1\r\n00:00:00,300 --> 00:00:02,330\r\nHello &amp; welcome.\r\n").getPath();

        SubtitleFile file = SrtParser.loadSubtitle(path, "UTF-8", false);

        assertNull(file.error);
        assertEquals(2, file.getBlockCount());
        // The first sorted block is the one numbered 1: 00:00:00,300 reads as 0.3 s and
        // 00:00:02,330 as 2.33 s.
        assertEquals(0.3, file.blocks.get(0).startTime, 1e-9);
        assertEquals(2.33, file.blocks.get(0).endTime, 1e-9);
        assertEquals("Hello & welcome.", file.getBlockPlainText(file.blocks.get(0)).trim());
        assertEquals("Good morning to you.", file.getBlockPlainText(file.blocks.get(1)));
        // 4.0 s lies in the second block, 3.5 to 5.0 s, so index 1 is expected.
        assertEquals(1, file.findBlockIndex(4.0));
    }

    @Test public void srtScanStopsAtABadTimeLine() throws Exception {
        String path = TestFiles.write(tmp.getRoot(), "b.srt",
                "1\n00:00:01,000 --> 00:00:02,000\nOne\n\n2\nnot a time\nTwo\n").getPath();

        // The second block's time line is not a time, so only the first block is expected to
        // survive.
        SubtitleFile file = SrtParser.loadSubtitle(path, "UTF-8", false);

        assertEquals(1, file.getBlockCount());
    }

    @Test public void htmlCuesAreReadFromAudioComments() throws Exception {
        String path = TestFiles.write(tmp.getRoot(), "a.html",
                "<html><head><title>T</title></head><body>"
                + "<!--audio start=\"00:00:00.300\" end=\"00:00:02.330\"-->"
                + "<p>Hello&nbsp;<b>there</b> &quot;friend&quot;</p><!--/audio-->"
                + "<!--audio start=\"00:00:03.500\" end=\"00:00:03.000\"-->skipped<!--/audio-->"
                + "<!--audio start=\"00:00:03.530\" end=\"00:00:05.000\"-->Good<br>morning<!--/audio-->"
                + "</body></html>").getPath();

        // Only text between audio comments becomes a block. The middle cue ends at 3.0 s, before
        // its start at 3.5 s, and is expected to be dropped, which leaves two blocks with the
        // second starting at 3.53 s.
        SubtitleFile file = new SubtitleParser().parseSubtitle(path, "UTF-8");

        assertNull(file.error);
        assertEquals(2, file.getBlockCount());
        assertEquals(3.53, file.blocks.get(1).startTime, 1e-9);
        assertEquals("Hello there \"friend\"", file.getBlockPlainText(file.blocks.get(0)).trim());
        assertEquals("Good morning", file.getBlockPlainText(file.blocks.get(1)));
    }

    @Test public void aMissingFileGivesAnError() {
        assertNotNull(SrtParser.loadSubtitle(tmp.getRoot() + "/none.srt", "UTF-8", false).error);
        assertNotNull(new SubtitleParser().parseSubtitle(tmp.getRoot() + "/none.html", "UTF-8").error);
    }
}
