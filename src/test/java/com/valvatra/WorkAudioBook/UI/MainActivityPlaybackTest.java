/*
 * Opens the player screen on an MP3 copied to a temporary folder and checks three things: the
 * title clock, the selected phrase on the waveform and the audio focus. Tests act through clicks
 * and dispatched touch events. They advance the Robolectric main looper by set amounts, so
 * playback time passes without real waiting. Selections are DoubleRange values in seconds, so the
 * bounds below are second counts with some slack.
 */
package com.valvatra.WorkAudioBook.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valvatra.WorkAudioBook.MainScreen;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.UI.WaveformView.WaveformView;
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


@RunWith(RobolectricTestRunner.class)
public class MainActivityPlaybackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void anMp3OpensWithItsWaveformAndDuration() throws Exception {
        MainScreen screen = MainScreen.open(TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3"));

        assertTrue(screen.title(), screen.title().startsWith("Chapter One  0:"));
        assertTrue(screen.title(), screen.title().endsWith(" / 0:05"));
        DoubleRange first = screen.waveform().getSelection();
        // The first phrase of the 5-second file must start in the first half second and end
        // between 1.9 and 2.9 s.
        assertTrue("the first phrase is selected: " + first, first.start < 0.5 && first.end > 1.9 && first.end < 2.9);
    }

    @Test public void nextPhraseSelectsTheNextSpokenPhraseAndPlayStopsAtItsEnd() throws Exception {
        MainScreen screen = MainScreen.open(TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3"));

        screen.click(R.id.MainActivity_btNext);
        DoubleRange second = screen.waveform().getSelection();
        assertTrue("the second phrase: " + second, second.start > 2.3 && second.start < 3.6 && second.end > 5.0);

        screen.click(R.id.MainActivity_btPlay);
        // Advancing the looper by 1000 ms lets one second play, so from a start near 3 s the clock
        // reads 0:04.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(screen.title(), screen.title().contains(" 0:04 / "));
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("stopped at the phrase end: back at its start", second, screen.waveform().getSelection());
        // The clock shows the truncated start: a start of 2.7 s gives (int) 2, so the title must
        // contain 0:02.
        assertTrue(screen.title(), screen.title().contains(" 0:0" + (int) second.start + " / "));

        screen.click(R.id.MainActivity_btPrevious);
        assertTrue(screen.waveform().getSelection().start < 0.5);
    }

    @Test public void nextOnALongFileBringsTheSelectionIntoView() throws Exception {
        File mp3 = TestFiles.copyMp3(tmp.getRoot(), "long.mp3");
        byte[] once = Files.readAllBytes(mp3.toPath());
        // Appends the bytes nine more times, so the file holds ten copies back to back and is far
        // longer than one screen of waveform.
        for (int i = 0; i < 9; i++) Files.write(mp3.toPath(), once, StandardOpenOption.APPEND);
        MainScreen screen = MainScreen.open(mp3);

        for (int i = 0; i < 6; i++) screen.click(R.id.MainActivity_btNext);
        WaveformView waveform = screen.waveform();
        DoubleRange selection = waveform.getSelection();
        // One second is 1 / getPixelScale pixels, so width times pixel scale is one screen in
        // seconds. After six Next clicks the selection must start beyond it.
        assertTrue("past the first screen: " + selection, selection.start > waveform.getWidth() * waveform.getPixelScale());
        // The whole selection must lie between the offset and one screen span later, which shows
        // the view scrolled to it.
        assertTrue(waveform.getOffset() + " " + selection, waveform.getOffset() <= selection.start
                && selection.end <= waveform.getOffset() + waveform.getWidth() * waveform.getPixelScale());
    }

    @Test public void aDragOnTheWaveformSelectsAlsoAfterACancelledTouch() throws Exception {
        MainScreen screen = MainScreen.open(TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3"));
        WaveformView waveform = screen.waveform();
        // y is the vertical middle of the view. oneSecond is the pixel width of one second, so 4 *
        // oneSecond is the x of the 4-second mark.
        float y = waveform.getHeight() / 2f, oneSecond = (float) (1 / waveform.getPixelScale());
        touch(waveform, MotionEvent.ACTION_DOWN, 4 * oneSecond, y);
        // A touch cancelled after going down must not spoil the drag that follows it.
        touch(waveform, MotionEvent.ACTION_CANCEL, 4 * oneSecond, y);

        touch(waveform, MotionEvent.ACTION_DOWN, oneSecond, y);
        touch(waveform, MotionEvent.ACTION_MOVE, 3 * oneSecond, y);
        touch(waveform, MotionEvent.ACTION_UP, 3 * oneSecond, y);
        DoubleRange selection = waveform.getSelection();
        assertEquals(1.0, selection.start, 0.05);
        assertEquals(3.0, selection.end, 0.05);
    }

    /**
     * Sends one touch event at x, y with down time and event time both set to now and no meta
     * state.
     */
    private static void touch(WaveformView waveform, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        waveform.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test public void closingTheScreenWhilePlayingGivesBackTheAudioFocus() throws Exception {
        MainScreen screen = MainScreen.open(TestFiles.copyMp3(tmp.getRoot(), "ch01.mp3"));
        screen.click(R.id.MainActivity_btPlay);
        org.robolectric.shadows.ShadowAudioManager audio = shadowOf(screen.activity.getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener player = audio.getLastAudioFocusRequest().listener;

        // Pause, stop and destroy run in that order while playing. The listener from the last
        // focus request must then be the one whose focus was abandoned.
        screen.controller.pause().stop().destroy();
        assertSame(player, audio.getLastAbandonedAudioFocusListener());
    }
}
