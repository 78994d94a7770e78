/*
 * Loads a test MP3 into Mp3Waveform and checks its frame gains, positions, duration and tags. It
 * then checks the round trip through a cache folder, whose validity also depends on the class-wide
 * charset. Two more cases cover an ID3v1-only file and a file with no frames.
 */
package com.valvatra.WorkAudioBook.mpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvatra.WorkAudioBook.TestFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Mp3WaveformTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void loadsFramesGainsAndTagsAndRoundTripsTheCache() throws Exception {
        File mp3 = TestFiles.copyMp3(tmp.getRoot(), "book/ch01.mp3");
        Mp3Waveform.setCharset("ISO-8859-1");

        Mp3Waveform wave = Mp3Waveform.open(mp3.getPath(), true, null);

        assertTrue(wave.isLoaded());
        assertEquals(5.26, wave.getDurationSeconds(), 0.15);
        assertEquals(wave.getGains().length, wave.getPositions().length);
        // The total duration equals the gain count times the header's frame duration, one gain per
        // frame.
        assertEquals(wave.getDurationSeconds(), wave.getGains().length * wave.getHeader().getDuration(), 1e-6);
        assertTrue(wave.getPositions()[1] > wave.getPositions()[0]);
        assertEquals("Chapter One", wave.getTitle());
        assertEquals("Jane Doe", wave.getArtist());
        assertEquals("The Book", wave.getAlbum());
        assertEquals("3", wave.getTrack());

        // The cache is invalid before saveCache. loadCache rebuilds the tags, gain count and
        // duration from the folder alone, without the MP3 path.
        String cache = tmp.newFolder("cache").getPath() + "/";
        assertFalse(Mp3Waveform.isCacheValid(cache, mp3.getPath()));
        wave.saveCache(cache);
        assertTrue(Mp3Waveform.isCacheValid(cache, mp3.getPath()));
        Mp3Waveform cached = Mp3Waveform.loadCache(cache);
        assertEquals("Chapter One", cached.getTitle());
        assertEquals("Jane Doe", cached.getArtist());
        assertEquals("The Book", cached.getAlbum());
        assertEquals("3", cached.getTrack());
        assertEquals(wave.getGains().length, cached.getGains().length);
        assertEquals(wave.getDurationSeconds(), cached.getDurationSeconds(), 1e-9);

        Mp3Waveform.setCharset("UTF-8");
        assertFalse("a cache of another charset is stale", Mp3Waveform.isCacheValid(cache, mp3.getPath()));
        Mp3Waveform.setCharset(null);
        wave.saveCache(cache);
        assertTrue("no charset named: the cache is still kept", Mp3Waveform.isCacheValid(cache, mp3.getPath()));
    }

    @Test public void id3v1TagIsReadWhenThereIsNoId3v2() throws Exception {
        File mp3 = TestFiles.copyMp3(tmp.getRoot(), "v1.mp3");
        byte[] all = java.nio.file.Files.readAllBytes(mp3.toPath());
        // The ID3v2 size is syncsafe, seven bits from each of bytes 6 to 9, plus the 10-byte
        // header. For example, bytes 00 00 02 01 give 2 << 7 | 1 = 257, so 267 bytes are cut. The
        // tags must then come from the ID3v1 tag at the end.
        int v2Length = 10 + ((all[6] & 0x7f) << 21 | (all[7] & 0x7f) << 14 | (all[8] & 0x7f) << 7 | (all[9] & 0x7f));
        java.nio.file.Files.write(mp3.toPath(), java.util.Arrays.copyOfRange(all, v2Length, all.length));
        Mp3Waveform.setCharset("ISO-8859-1");

        Mp3Waveform wave = Mp3Waveform.open(mp3.getPath(), true, null);

        assertTrue(wave.isLoaded());
        assertEquals("Chapter One", wave.getTitle());
        assertEquals("Jane Doe", wave.getArtist());
        assertEquals("The Book", wave.getAlbum());
        assertEquals("3", wave.getTrack());
    }

    @Test public void aFileWithoutFramesIsNotLoaded() throws Exception {
        File bad = TestFiles.write(tmp.getRoot(), "bad.mp3", "this is not audio at all\n");

        // Plain text has no frame sync, and open is expected to return an unloaded waveform rather
        // than throw.
        assertFalse(Mp3Waveform.open(bad.getPath(), true, null).isLoaded());
    }
}
