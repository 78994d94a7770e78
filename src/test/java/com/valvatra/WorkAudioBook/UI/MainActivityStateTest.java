/*
 * Checks the player's lasting state and its remote controls: the place saved in settings and
 * restored on a later start, a timeline tap on a file opened a second time, headset button
 * presses, continuous play and a missing file. Headset presses are sent as ordered media-button
 * broadcasts. The looper is idled so that delayed handling and playback time run without waiting.
 */
package com.valvatra.WorkAudioBook.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.MainScreen;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.text.DoubleRange;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends a down and an up key event for the headset hook. The up's event time is down plus
     * heldMs, so the press length lives in the timestamps and no real time passes. The looper is
     * idled after each broadcast so the receiver has handled it.
     */
    private static void pressHeadset(MainScreen screen, long heldMs) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(down, action == KeyEvent.ACTION_DOWN ? down : down + heldMs,
                    action, KeyEvent.KEYCODE_HEADSETHOOK, 0));
            screen.activity.sendOrderedBroadcast(intent, null);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test public void thePlaceIsSavedAndRestoredOnTheNextStart() throws Exception {
        File mp3 = TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3");
        MainScreen first = MainScreen.open(mp3);
        first.click(R.id.MainActivity_btNext);
        DoubleRange second = first.waveform().getSelection();
        // The saved place is read back only after the screen has been paused, stopped and
        // destroyed.
        first.controller.pause().stop().destroy();

        AppSettings saved = AppSettings.load(first.activity, true);
        assertEquals(mp3.getPath(), saved.openedFiles.get(0).fileName);
        assertEquals("Jane Doe", saved.openedFiles.get(0).artist);
        assertTrue(saved.findOpenedFile(mp3.getPath()).isFolder);

        // start passes no file, yet the selection must match the one saved above to within a
        // millisecond.
        MainScreen again = MainScreen.start();
        Screens.waitFor(() -> again.title().contains(" / "), again::title);
        assertEquals(second.start, again.waveform().getSelection().start, 1e-3);
        assertEquals(second.end, again.waveform().getSelection().end, 1e-3);
    }

    @Test public void aTapOnTheTimelineScrollsAFileOpenedFromTheCache() throws Exception {
        File mp3 = TestFiles.copyMp3(tmp.getRoot(), "long.mp3");
        byte[] once = Files.readAllBytes(mp3.toPath());
        for (int i = 0; i < 9; i++) Files.write(mp3.toPath(), once, StandardOpenOption.APPEND);
        // The long file is opened and closed once before the tested open, so the second open finds
        // what the first one kept.
        MainScreen.open(mp3).controller.pause().stop().destroy();

        MainScreen again = MainScreen.open(mp3);
        TimelineView timeline = again.activity.findViewById(R.id.MainActivity_timeline);
        long now = SystemClock.uptimeMillis();
        // Down and up two pixels from the right end of the timeline, at y 5, make a tap near the
        // file's end.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            timeline.dispatchTouchEvent(MotionEvent.obtain(now, now, action, timeline.getWidth() - 2, 5, 0));
        // The offset is in seconds, so a tap near the end must scroll past 30.
        assertTrue("scrolled near the end: " + again.waveform().getOffset(), again.waveform().getOffset() > 30);
    }

    @Test public void headsetPressesRunTheirActions() throws Exception {
        MainScreen screen = MainScreen.open(TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3"));
        DoubleRange first = screen.waveform().getSelection();

        pressHeadset(screen, 100);
        pressHeadset(screen, 100);
        // Idling 500 ms lets the two quick presses be handled as a pair before the selection is
        // read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue("two presses: the next phrase", screen.waveform().getSelection().start > first.end - 0.5);

        pressHeadset(screen, 2500);
        // A 2500 ms hold must go back to the first phrase, within 0.3 s of its start.
        assertEquals("a very long press: the previous phrase", first.start, screen.waveform().getSelection().start, 0.3);

        pressHeadset(screen, 100);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The first idle lets the single press be resolved and the second lets a second play, so
        // the clock has left 0:00.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse("one press plays the phrase", screen.title().endsWith(" 0:00 / 0:05"));
    }

    @Test public void playOnGoesFromPhraseToPhraseAndStopsAtTheEnd() throws Exception {
        MainScreen screen = MainScreen.open(TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3"));
        DoubleRange first = screen.waveform().getSelection();

        screen.click(R.id.MainActivity_btPlayOn);
        // Idles for the first phrase plus half a second: a phrase from 0.3 to 2.3 s gives 2.5 s,
        // or 2500 ms.
        ShadowLooper.idleMainLooper((long) ((first.end - first.start + 0.5) * 1000), TimeUnit.MILLISECONDS);
        assertTrue("on to the second phrase", screen.waveform().getSelection().start >= first.end - 0.5);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // After five more seconds the clock must read 0:02 or 0:03 of 0:05, not the end of the
        // file.
        assertTrue(screen.title(), screen.title().matches(".* 0:0[23] / 0:05"));
    }

    @Test public void aMissingFileShowsTheError() {
        MainScreen screen = MainScreen.open(new File(tmp.getRoot(), "gone.mp3"));

        // The title names the file, then an en dash and ERROR:.
        assertTrue(screen.title(), screen.title().startsWith("gone.mp3 \u2013 ERROR: "));
    }
}
