/*
 * Runs BoundaryDetector over the per-frame gains and frame duration of a test MP3, and checks that
 * the quiet gap between two phrases is found searching both ways.
 */
package com.valvatra.WorkAudioBook.model;

import static org.junit.Assert.assertTrue;

import com.valvatra.WorkAudioBook.TestFiles;
import com.valvatra.WorkAudioBook.mpeg.Mp3Waveform;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoundaryDetectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void findsTheQuietGapBetweenTwoSpokenPhrases() throws Exception {
        Mp3Waveform wave = Mp3Waveform.open(TestFiles.copyMp3(tmp.getRoot(), "p.mp3").getPath(), true, null);
        BoundaryDetector detector = new BoundaryDetector(wave.getGains(), wave.getHeader().getDuration());

        // Searching forward from 0.3 s, the first region must be that gap: it starts between 1.7
        // and 2.5 s and ends between 3.3 and 3.8 s.
        DetectionResult forward = detector.findBoundary(0.3, true, null);
        Region best = forward.regions.get(0);
        assertTrue("gap starts after the first phrase: " + best, best.start > 1.7 && best.start < 2.5);
        assertTrue("gap ends before the second phrase: " + best, best.getEnd() > 3.3 && best.getEnd() < 3.8);

        boolean gapFoundBack = false;
        // Going back from the end, the gap need not come first, so any returned region within
        // those bounds passes.
        for (Region back : detector.findBoundary(wave.getDurationSeconds(), false, null).regions)
            gapFoundBack |= back.start > 1.7 && back.start < 2.5 && back.getEnd() > 3.3 && back.getEnd() < 3.8;
        assertTrue("the same gap going back", gapFoundBack);
    }
}
