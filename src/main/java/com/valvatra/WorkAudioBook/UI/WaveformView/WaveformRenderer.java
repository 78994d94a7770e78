/*
 * Paints an audio waveform strip on an Android Canvas and converts between time in seconds and
 * horizontal pixels. Callers set the public fields, and set scale, zoom level, offset and samples
 * through the setters. setScale, setZoomLevel and setOffset recompute secondsPerPixel, the pixel
 * end of the sample data and the selection's pixel bounds, so those derived values follow the
 * fields they depend on. draw paints the clip area in scrolled coordinates: background, time grid
 * with labels, waveform bars, subtitle segment markers and tagged bookmark rows. drawOverlays then
 * paints the selection, highlight frames, cue points, window edges, side ranges, hover bands,
 * cursor and playback strip at unshifted timeToX positions, and findAnnotationsAt hit-tests the
 * same bookmark rows.
 */
package com.valvatra.WorkAudioBook.UI.WaveformView;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.Tag;
import com.valvatra.WorkAudioBook.bookmark.TagList;
import com.valvatra.WorkAudioBook.layout.SubtitleBlock;
import com.valvatra.WorkAudioBook.layout.SubtitleFile;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.text.DoubleRange;
import com.valvatra.WorkAudioBook.text.DoubleUtils;
import com.valvatra.WorkAudioBook.text.IntRange;
import com.valvatra.WorkAudioBook.text.TimeFormat;
import com.valvatra.WorkAudioBook.util.CanvasRenderer;
import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.PaintUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WaveformRenderer implements CanvasRenderer {
    public int width; // px
    public int height; // px
    public int timeAxisHeight; // px
    public int notchLength; // px

    /**
     * Height of the segment marker strip above the grid; it only takes space when segments is
     * non-null, otherwise the grid starts at y 0.
     */
    public int segmentsHeight; // px

    /**
     * When true, bars grow up from a baseline at the grid bottom instead of both ways from the
     * middle, and the playback strip sits just above that baseline.
     */
    public boolean halfWaveform;
    /**
     * Chooses which window edge is drawn 2 dp wide: the start edge normally, the end edge when
     * set.
     */
    public boolean swapHandles;

    /**
     * Times in seconds; each is drawn as a dotted vertical line only if its column falls inside
     * the clip.
     */
    public ArrayList<Double> cuePoints;
    /**
     * Seconds. Its edges, and the left and right ranges beside it, are drawn only when this range
     * is non-empty.
     */
    public DoubleRange window = DoubleRange.zero();
    public DoubleRange rightRange = DoubleRange.zero();
    public DoubleRange leftRange = DoubleRange.zero();

    public SubtitleFile segments;
    public BookmarkFile annotationStore;
    public TagList labelSet;
    public List<Bookmark> highlights;

    public boolean highlighted;
    public boolean rightToLeft;
    /**
     * Seconds; any negative value hides the cursor and makes getCursorRect return null.
     */
    public double cursorTime = -1;
    /**
     * Pixel column of the hover marker; a negative value hides it.
     */
    public int hoverX = -1;
    /**
     * Seconds; drawn as a green strip along the waveform centre line when non-empty.
     */
    public DoubleRange playbackRange = DoubleRange.zero();

    /**
     * Indexes zoomSteps and a column of gridSteps, so a value outside 0..5 throws on the next
     * updateScale or draw.
     */
    private int zoomLevel; // 0 - 5
    /**
     * Samples summarised by one waveform bar, and a bar is drawn every density pixels. Dividing by
     * density in updateScale gives samples per pixel: at density 2 and level 3 each pixel covers 2
     * samples.
     */
    private static final double[] zoomSteps = new double[] {0.5, 1, 2, 4, 8, 16};
    /**
     * Grid spacing in seconds. getGridStep picks the row from scale (below 0.03, below 0.04,
     * otherwise) and the column from zoomLevel.
     */
    private static final double[][] gridSteps = new double[][] {
        new double[] {0.5, 1d, 2d, 5d, 10d, 15d},
        new double[] {0.5, 2d, 5d, 10d, 15d, 30d},
        new double[] {1d, 2d, 5d, 10d, 15d, 30d},
    };

    /**
     * Seconds per sample: the width formula multiplies the sample count by it to get a time, and
     * draw divides offset by it to get a sample index.
     */
    private double scale;
    /**
     * Samples per pixel, zoomSteps[zoomLevel] / density.
     */
    private double tickStep;
    /**
     * scale * tickStep. When it is zero, timeToX and getScrollX return 0 instead of dividing by
     * it.
     */
    private double secondsPerPixel;
    private double offset; // s, left offset

    /**
     * draw scales these so that a value of 1000 reaches the full bar height maxAmp.
     */
    private short[] samples;

    /**
     * Column of the end of the sample data, measured from offset; draw colours columns up to it
     * differently from those past it.
     */
    private int waveformWidth; // px
    private DoubleRange selectedRange; // left, right, s
    /**
     * Pixel form of selectedRange; each setter of one recomputes the other.
     */
    private IntRange selectedBounds;

    /**
     * Scratch rects reused by every draw pass; getClipBounds and getTextBounds fill them in place.
     */
    private Rect clipRect = new Rect();
    private Rect textBounds = new Rect();

    /**
     * Fills the grid area covered by sample data; unplayedPaint fills the area past its end.
     */
    private final Paint playedPaint = PaintUtils.createFillPaint(0xFFEEEEEE);
    private final Paint unplayedPaint = PaintUtils.createFillPaint(0xFFA9A9A9); // 0xA9A9A9
    private final Paint bottomPaint = PaintUtils.createFillPaint(0xFFDDDDDD);

    private final Paint tickTextPaint;
    private final Paint labelTextPaint;

    private final Paint axisPaint = PaintUtils.createFillPaint(0xFF000000);
    private final Paint tickPaint = PaintUtils.createFillPaint(0xFF606060);
    /**
     * Translucent tint laid over the time axis strip when highlighted is set.
     */
    private final Paint highlightPaint = PaintUtils.createFilteredFillPaint(
            0xA070A0F0,
            new PorterDuffColorFilter(0x33FFFFFF, PorterDuff.Mode.MULTIPLY));
    private final Paint gridPaint = PaintUtils.createFillPaint(0xFFADD8E6);
    private final Paint barPaint = PaintUtils.createFillPaint(0xFF000000);

    private final Paint segmentPaint = PaintUtils.createFillPaint(0xFFA9A9A9);
    private final Paint selectedSegmentPaint = PaintUtils.createFillPaint(0xFF000000);

    private final Paint selectionPaint = PaintUtils.createFilteredFillPaint(
            0xA070A0F0,
            new PorterDuffColorFilter(0xBBFFFFFF, PorterDuff.Mode.MULTIPLY));
    private final Paint handlePaint = PaintUtils.createFillPaint(0xFF1E90FF);
    private final Paint windowEdgePaint = PaintUtils.createFillPaint(0xFFFF0000);

    /**
     * One base colour under three multiply filters of falling alpha, giving the hover marker three
     * bands that fade away from hoverX.
     */
    private final Paint hoverPaint = PaintUtils.createFilteredFillPaint(
            0xA070A0F0,
            new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY));
    private final Paint hoverMidPaint = PaintUtils.createFilteredFillPaint(
            0xA070A0F0,
            new PorterDuffColorFilter(0xAAFFFFFF, PorterDuff.Mode.MULTIPLY));
    private final Paint hoverEndPaint = PaintUtils.createFilteredFillPaint(
            0xA070A0F0,
            new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.MULTIPLY));

    /**
     * Dashed red stroke for the side range edges; cuePaint is an orange stroke dotted at 1 density
     * px for cue points.
     */
    private final Paint dashedPaint;
    private final Paint cuePaint;
    private final Paint cursorPaint = PaintUtils.createFillPaint(0xFF40C040);
    private final Paint playbackPaint = PaintUtils.createFillPaint(0xFF3FC638);
    /**
     * Height of the playback strip.
     */
    private final int playbackThickness; // px

    /**
     * Width of each of the three hover bands.
     */
    private final int markerWidth; // px
    private final int markerTop;
    private final int markerInset;
    private final int thinSegmentWidth;
    private final int thickSegmentWidth;
    /**
     * Segments at least this wide are drawn as brackets; narrower ones collapse to one bar.
     */
    private final int minSegmentWidth;
    /**
     * Bookmarks must be wider than this before their label text is measured.
     */
    private final int minLabelWidth;
    /**
     * Height of one annotation row; each row sits its tag's topOffset in dp below the grid top.
     */
    private final int annotationHeight;
    private final int labelBaseline;
    /**
     * Gap kept between the grid top and the tallest bar.
     */
    private final int envelopeMargin;
    /**
     * Negative, so tick labels start 3 dp left of their tick.
     */
    private final int timeLabelOffset;
    private final int timeLabelBaseline;

    private DisplayHelper display;

    /**
     * Text sizes scale by metrics.density while stroke widths and dash lengths use
     * display.density. Every pixel size is fixed in final fields here, so a density change needs a
     * new renderer.
     */
    public WaveformRenderer(DisplayHelper display) {
        // Both selection forms start empty so that updateWidth, run by the first setScale or
        // setZoomLevel, has a range to convert.
        selectedRange = DoubleRange.zero();
        selectedBounds = IntRange.zero();

        this.display = display;
        tickTextPaint = PaintUtils.createTextPaint(0xFF606060, Typeface.SANS_SERIF, 14 * this.display.metrics.density);
        labelTextPaint = PaintUtils.createTextPaint(0xFF000000, Typeface.SANS_SERIF, 14 * this.display.metrics.density);
        dashedPaint = PaintUtils.createStrokePaint(0xFFFF0000, this.display.density, new DashPathEffect(new float[] {6 * this.display.density, 6 * this.display.density}, 3 * this.display.density));
        cuePaint = PaintUtils.createStrokePaint(0xFFFF8C00, this.display.density, new DashPathEffect(new float[] {1 * this.display.density, 1 * this.display.density}, 0));

        markerTop = this.display.dpToPx(6);
        markerInset = this.display.dpToPx(4);

        thinSegmentWidth = this.display.dpToPx(2);
        thickSegmentWidth = this.display.dpToPx(4);
        minSegmentWidth = this.display.dpToPx(6);
        minLabelWidth = this.display.dpToPx(14);
        annotationHeight = this.display.dpToPx(18);
        labelBaseline = this.display.dpToPx(14);
        envelopeMargin = this.display.dpToPx(4);
        markerWidth = this.display.dpToPx(3);
        timeLabelOffset = this.display.dpToPx(-3);
        timeLabelBaseline = this.display.dpToPx(16);
        playbackThickness = this.display.dpToPx(4);
    }

    /**
     * Height above the time axis strip; gridBottom in draw and drawOverlays has the same value.
     */
    public int getWaveformHeight() {
        return height - timeAxisHeight;
    }

    public int getZoomLevel() {
        return this.zoomLevel;
    }

    /**
     * Also recomputes secondsPerPixel, the waveform width and the selection bounds through
     * updateScale.
     */
    public void setZoomLevel(int value) {
        this.zoomLevel = value;
        updateScale();
    }

    public double getScale() {
        return scale;
    }

    /**
     * Seconds per sample. Example: 1000 samples at scale 0.01 span 10 s; at density 1 and zoom
     * level 1, secondsPerPixel is 0.01 and waveformWidth with offset 0 is 1000 px.
     */
    public void setScale(double value) {
        scale = value;
        updateScale();
    }

    public short[] getSamples() {
        return samples;
    }

    /**
     * Recomputes only the width. selectedBounds is refreshed by the setters that call updateWidth.
     */
    public void setSamples(short[] samples) {
        // The width uses the current secondsPerPixel, so while scale is still zero it comes out 0
        // until setScale or setZoomLevel runs updateWidth.
        this.samples = samples;
        double sampleCount = (samples == null) ? 0 : (double)samples.length;
        waveformWidth = timeToX(sampleCount * this.scale);
    }

    public int getWaveformWidth() {
        return waveformWidth;
    }

    public double getOffset() {
        return offset;
    }

    /**
     * Shifting the offset keeps selectedRange in seconds and moves its pixel bounds.
     */
    public void setOffset(double value) {
        // Example: at 0.01 s per px, raising offset by 1 s moves waveformWidth and both selection
        // bounds 100 px left.
        offset = value;
        updateWidth();
    }

    public DoubleRange getSelectedRange() {
        return selectedRange;
    }

    /**
     * selectedRange and selectedBounds are kept in step. Converting to pixels truncates, so a
     * range-to-bounds-to-range round trip can lose up to one pixel's worth of time.
     */
    public void setSelectedRange(DoubleRange newValue) {
        selectedRange = newValue;
        selectedBounds = new IntRange(timeToX(selectedRange.start), timeToX(selectedRange.end));
    }

    public IntRange getSelectedBounds() {
        return selectedBounds;
    }

    /**
     * Bounds are in unscrolled timeToX columns, the same space drawOverlays uses, not the scrolled
     * columns of draw.
     */
    public void setSelectedBounds(IntRange newValue) {
        selectedBounds = newValue;
        selectedRange = new DoubleRange(xToTime(selectedBounds.start), xToTime(selectedBounds.end));
    }

    /**
     * Returns a new Rect for invalidating the cursor bar, or null when cursorTime is negative.
     */
    public Rect getCursorRect() {
        if (cursorTime >= 0) {
            int x = timeToX(cursorTime);
            // Width 1 + density, the same as the cursor bar in drawOverlays, so invalidating
            // this rect covers it.
            return new Rect(x, 0, x + 1 + display.density, getWaveformHeight());
        }

        return null;
    }

    public double getSecondsPerPixel() {
        return secondsPerPixel;
    }

    /**
     * True only once a positive scale and a sample array have both been set.
     */
    public boolean hasSamples() {
        return scale > 0.0d && samples != null;
    }

    /**
     * Example: zoom level 3 at density 2 gives tickStep 4 / 2 = 2 samples per pixel; with scale
     * 0.01 that is 0.02 s per pixel.
     */
    private void updateScale() {
        tickStep = zoomSteps[zoomLevel] / display.metrics.density;
        secondsPerPixel = scale * tickStep;

        updateWidth();
    }

    /**
     * Rebuilds the pixel selection from selectedRange, so the seconds form wins whenever scale,
     * zoom or offset change.
     */
    private void updateWidth() {
        double sampleCount = (samples == null) ? 0 : (double)samples.length;
        waveformWidth = timeToX(sampleCount * scale);
        selectedBounds = new IntRange(timeToX(selectedRange.start), timeToX(selectedRange.end));
    }

    /**
     * Indices before the start or past the end read as 0, so the bar loops need no bounds checks
     * of their own.
     */
    private int sampleAt(int i) {
        if (i >= 0 && i < samples.length) {
            return samples[i];
        } else {
            return 0;
        }
    }

    /**
     * The int cast truncates toward zero, so a time 0.5 px before offset maps to 0, the same as
     * one 0.5 px after it.
     */
    public int timeToX(double time) {
        if (secondsPerPixel == 0) {
            return 0;
        }

        return (int)((time - offset) / secondsPerPixel);
    }

    /**
     * No truncation here: at offset 2 s and 0.01 s per px, x 150 gives 3.5 s.
     */
    public double xToTime(int x) {
        return offset + (double)x * secondsPerPixel;
    }

    /**
     * Offset expressed in pixels at the current zoom and scale; 0 when secondsPerPixel is zero.
     */
    @Override
    public int getScrollX() {
        return secondsPerPixel == 0 ? 0 : (int)(offset / secondsPerPixel);
    }

    /**
     * Paints only the clip area. scrollOffset is added to clip columns to get times and subtracted
     * from timeToX results to get canvas columns, so this content is placed in scrolled
     * coordinates.
     */
    @Override
    public void draw(Canvas canvas, int scrollOffset) {
        canvas.getClipBounds(clipRect);

        // Without segments the grid starts at the top and the marker strip takes no space.
        int gridTop = (segments == null) ? 0 : segmentsHeight;
        int gridBottom = (height - timeAxisHeight);
        // Times at the clip's left and right edges; they start and stop the grid, segment and
        // annotation loops.
        double timeOffset = offset + (double)(clipRect.left + scrollOffset) * secondsPerPixel;
        double endTime = offset + (double)(clipRect.right + scrollOffset) * secondsPerPixel;

        if (segments != null) {
            PaintUtils.fillRect(canvas, playedPaint, clipRect.left, 0, clipRect.right, gridTop);
        }

        // Canvas column of the end of sample data. Columns up to and including it get playedPaint,
        // those from split + 1 on get unplayedPaint, both clamped to the clip.
        int split = waveformWidth - scrollOffset;
        if (split >= clipRect.left) {
            int endX = Math.min(clipRect.right, split);
            PaintUtils.fillRect(canvas, playedPaint, clipRect.left, gridTop, endX, gridBottom - 1);
        }

        if (split < clipRect.right) {
            int startX = Math.max(clipRect.left, split + 1);
            PaintUtils.fillRect(canvas, unplayedPaint, startX, gridTop, clipRect.right, gridBottom - 1);
        }

        // The axis line and the strip below gridBottom are painted only when the clip reaches into
        // them.
        if (clipRect.bottom > gridBottom) {
            PaintUtils.drawHorizontalBar(canvas, axisPaint, gridBottom, clipRect.left, clipRect.right, display.density);
            PaintUtils.fillRect(canvas, bottomPaint, clipRect.left, gridBottom + display.density, clipRect.right, height - 1);
        }

        // Time grid
        double gridStep = getGridStep();
        // Starts at a multiple of twice the step at or before the clip's left time, so ticks and
        // the every-other-tick labels keep the same phase however the view scrolls. Example: left
        // time 37 s and step 5 give 30 s.
        double tickStepTime = Math.floor(timeOffset / gridStep / 2) * gridStep * 2;

        while (true) {
            int tickX = timeToX(tickStepTime) - scrollOffset;
            // timeLabelOffset is negative, so the loop stops only once a tick's label, not just
            // the tick, starts right of the clip; a tick just past the edge still draws the left
            // part of its label.
            if (Math.min(tickX, tickX + timeLabelOffset) > clipRect.right) {
                break;
            }

            PaintUtils.drawVerticalBar(canvas, gridPaint, tickX, gridTop, gridBottom - 1, display.density);

            if (clipRect.bottom > gridBottom) {
                PaintUtils.drawVerticalBar(canvas, tickPaint, tickX, gridBottom + display.density, gridBottom + notchLength, display.density);

                // formatTime returns an empty string for ticks that get no label.
                String timeFormat = formatTime(gridStep, tickStepTime);
                if (!timeFormat.equals("")) {
                    canvas.drawText(timeFormat, tickX + timeLabelOffset, gridBottom + notchLength + timeLabelBaseline, tickTextPaint);
                }
            }

            tickStepTime += gridStep;
        }

        // Waveform
        int centerYPos = halfWaveform ? gridBottom - 1 : gridTop + (gridBottom - gridTop) / 2;
        // Full-scale bar half-height, which is the full height for a half waveform, less a margin.
        int maxAmp = centerYPos - gridTop - envelopeMargin;

        // The centre line only exists for the two-sided waveform.
        if (!halfWaveform) {
            PaintUtils.drawHorizontalBar(canvas, barPaint, centerYPos, clipRect.left, clipRect.right, display.density);
        }

        // Bars are drawn every density pixels and each covers samplesPerBar samples, which matches
        // tickStep samples per pixel. Example: density 2, zoom level 2: a bar every 2 px, 2
        // samples each.
        double pixelStep = display.metrics.density;
        // Fractional sample index under the clip's left edge: offset in samples plus scrolled
        // pixels times samples per pixel.
        double samplePosition = offset / scale + (double)(clipRect.left + scrollOffset) * tickStep;
        double samplesPerBar = zoomSteps[zoomLevel];
        int wholeSamplesPerBar = (int)samplesPerBar;

        double currentXPosition = clipRect.left;
        while (currentXPosition <= clipRect.right) {
            int sampleIndex = (int)samplePosition;
            // Stops at the end of the data; positions before the start read zeros through
            // sampleAt.
            if (sampleIndex >= samples.length) {
                break;
            }

            // single or mean
            int amp;
            // At level 0 a bar covers half a sample: in the first half of a sample its value is
            // used, in the second half the mean with the next one. Example: position 10.7 averages
            // samples 10 and 11.
            if (zoomLevel == 0) {
                if ((samplePosition - sampleIndex) < 0.5) {
                    amp = sampleAt(sampleIndex);
                }
                else {
                    amp = (sampleAt(sampleIndex) + sampleAt(sampleIndex + 1)) / 2;
                }
            } else {
                // amp max
                amp = sampleAt(sampleIndex);
                // At higher levels the bar takes the largest signed value among its whole samples;
                // at level 1 that is a single sample.
                for (int c = 1; c < wholeSamplesPerBar; c++) {
                    int sample = sampleAt(sampleIndex + c);
                    if (sample > amp) {
                        amp = sample;
                    }
                }
            }

            // Multiplying before dividing keeps integer precision. Example: maxAmp 80 and a sample
            // of 500 give 40 px above the centre and, for the full waveform, 40 px below it.
            int amplitude = maxAmp * amp / 1000;

            if (halfWaveform) {
                PaintUtils.drawVerticalBar(canvas, barPaint, (int)currentXPosition, centerYPos - amplitude, centerYPos, display.densityRounded);
            } else {
                PaintUtils.drawVerticalBar(canvas, barPaint, (int)currentXPosition, centerYPos - amplitude, centerYPos + amplitude, display.densityRounded);
            }

            samplePosition += samplesPerBar;
            currentXPosition += pixelStep;
        }

        // Segments
        if (segments != null) {
            // findBlockIndex gives the first block to consider for the left time; the loop ends at
            // the first block starting after the right time, so it relies on blocks being ordered
            // by start time.
            int index = segments.findBlockIndex(timeOffset);
            for (int i = index; i < segments.blocks.size(); i++) {
                SubtitleBlock block = segments.blocks.get(i);
                if (block.startTime > endTime) {
                    break;
                }

                int startX = timeToX(block.startTime) - scrollOffset;
                int endX = timeToX(block.endTime) - scrollOffset;
                boolean hasText = block.hasText();
                // Blocks with text use the black paint and the thicker width.
                Paint paint = hasText ? selectedSegmentPaint : segmentPaint;
                int width = hasText ? thickSegmentWidth : thinSegmentWidth;

                // Wide blocks become a bracket: bars at both ends plus a top bar, with the right
                // bar starting width - 1 px before endX.
                if (endX - startX >= minSegmentWidth) {
                    PaintUtils.drawVerticalBar(canvas, paint, startX, markerTop, segmentsHeight - markerInset, width);
                    PaintUtils.drawVerticalBar(canvas, paint, endX - width + 1, markerTop, segmentsHeight - markerInset, width);
                    PaintUtils.drawHorizontalBar(canvas, paint, markerTop, startX, endX, width);
                }
                else {
                    // Narrow blocks get one bar centred between their ends. Example: startX 10,
                    // endX 13 and width 4 give x (10 + 13 + 1 - 4) / 2 = 10.
                    PaintUtils.drawVerticalBar(canvas, paint, (startX + endX + 1 - width) / 2, markerTop, segmentsHeight - markerInset, width);
                }
            }
        }

        // Annotations
        if (annotationStore != null) {
            // Tags are visited in labelSet order, so later tags paint over earlier ones where
            // their rows overlap.
            for (int tagIndex = 0; tagIndex < labelSet.tags.size(); tagIndex++) {
                Tag tag = labelSet.tags.get(tagIndex);

                // A tag with an empty code acts as a catch-all: every non-empty bookmark list
                // whose code is missing from labelSet.byCode is drawn in that tag's row with its
                // paint.
                if (tag.code.equals("")) {
                    for (Map.Entry<String, ArrayList<Bookmark>> entry : annotationStore.index.byTag.entrySet()) {
                        ArrayList<Bookmark> bookmarks = entry.getValue();
                        if (bookmarks.size() == 0) {
                            continue;
                        }

                        // unused labels
                        if (labelSet.byCode.containsKey(entry.getKey()))
                            continue;

                        drawAnnotations(canvas, tag, bookmarks, timeOffset, endTime, gridTop, scrollOffset);
                    }
                }
                else {
                    ArrayList<Bookmark> bookmarks = annotationStore.index.getByTag(tag.code);
                    if (bookmarks == null || bookmarks.size() == 0) {
                        continue;
                    }

                    drawAnnotations(canvas, tag, bookmarks, timeOffset, endTime, gridTop, scrollOffset);
                }
            }
        }
    }

    /**
     * startTime and endTime are the clip's time bounds; the loop starts at the index indexOfTime
     * returns and stops at the first bookmark starting after endTime.
     */
    private void drawAnnotations(Canvas canvas, Tag tag, ArrayList<Bookmark> bookmarks, double startTime, double endTime, int gridTop, int scrollOffset) {
        // Each tag's row sits tag.topOffset dp below the grid top.
        int startY = gridTop + display.dpToPx(tag.topOffset);
        int endY = startY + annotationHeight;

        // The fill paint is created on first use and cached on the tag, so a later change to
        // tag.color has no effect while tag.paint is set.
        if (tag.paint == null) {
            tag.paint = PaintUtils.createFillPaint(tag.color);
        }

        for (int i = annotationStore.index.indexOfTime(bookmarks, startTime); i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (bookmark.start > endTime) {
                break;
            }

            int startX = timeToX(bookmark.start) - scrollOffset;
            int endX = timeToX(bookmark.end) - scrollOffset;

            PaintUtils.fillRect(canvas, tag.paint, startX, startY, endX, endY);

            // The cheap width check skips text measuring for tiny rects; the text then needs 3
            // density px of padding on each side. Example: density 2 and text 40 px wide need a
            // rect wider than 52 px.
            if (endX - startX > minLabelWidth) {
                labelTextPaint.getTextBounds(bookmark.tag, 0, bookmark.tag.length(), textBounds);
                if (endX - startX > textBounds.width() + 6 * display.density) {
                    canvas.drawText(bookmark.tag, startX + 3 * display.density, startY + labelBaseline, labelTextPaint);
                }
            }
        }
    }

    /**
     * Places everything at timeToX with no scroll offset, unlike draw, and checks each part
     * against the canvas clip. Parts are drawn in a fixed order, so the cursor and playback strip
     * paint over the selection.
     */
    public void drawOverlays(Canvas canvas) {
        canvas.getClipBounds(clipRect);

        int gridTop = 0 + ((segments == null) ? 0 : segmentsHeight);
        int gridBottom = height - timeAxisHeight;

        // Selected range
        if (!selectedBounds.isEmpty()) {
            // The fill leaves out the two handle columns, is clamped to the clip and is drawn only
            // if some of it overlaps the clip.
            if (selectedBounds.start + 1 <= clipRect.right && selectedBounds.end - 1 >= clipRect.left) {
                int startX = Math.max(clipRect.left, selectedBounds.start + 1);
                int endX = Math.min(clipRect.right, selectedBounds.end - 1);
                PaintUtils.fillRect(canvas, selectionPaint, startX, gridTop, endX, gridBottom - 1);
            }
            // Each handle is centred on its bound and drawn only when the bound's column lies in
            // the clip's [left, right).
            if (clipRect.left <= selectedBounds.start && selectedBounds.start < clipRect.right) {
                PaintUtils.drawVerticalBar(
                        canvas,
                        handlePaint,
                        selectedBounds.start - display.density / 2,
                        gridTop,
                        gridBottom - 1,
                        display.density);
            }
            if (clipRect.left <= selectedBounds.end && selectedBounds.end < clipRect.right) {
                PaintUtils.drawVerticalBar(
                        canvas,
                        handlePaint,
                        selectedBounds.end - display.density / 2,
                        gridTop,
                        gridBottom - 1,
                        display.density);
            }
        }

        // Highlighting
        if (annotationStore != null && labelSet != null && highlights != null && highlights.size() > 0) {
            // The frame is drawn outside the annotation rectangle, 2 * density px thick.
            int frameSize = 2 * display.density;
            // Each highlight gets a frame of four bars around its row rectangle: the top and left
            // bars start frameSize px outside it, the bottom and right bars start 1 px past endY
            // and endX.
            for (int i = 0; i < highlights.size(); i++) {
                Bookmark bookmark = highlights.get(i);
                Tag label = labelSet.findByCode(bookmark.tag);

                // The row comes from the tag that the bookmark's own code finds in labelSet.
                int startY = gridTop + display.dpToPx(label.topOffset);
                int endY = startY + annotationHeight;

                int startX = timeToX(bookmark.start);
                int endX = timeToX(bookmark.end);

                PaintUtils.drawHorizontalBar(canvas, handlePaint, startY - frameSize, startX - frameSize, endX + frameSize, frameSize);
                PaintUtils.drawHorizontalBar(canvas, handlePaint, endY + 1, startX - frameSize, endX + frameSize, frameSize);
                PaintUtils.drawVerticalBar(canvas, handlePaint, startX - frameSize, startY - frameSize, endY + frameSize, frameSize);
                PaintUtils.drawVerticalBar(canvas, handlePaint, endX + 1, startY - frameSize, endY + frameSize, frameSize);
            }
        }

        // Cue points
        if (cuePoints != null) {
            for (Double cuePoint : cuePoints) {
                int x = timeToX(cuePoint);
                if (clipRect.left <= x && x < clipRect.right) {
                    PaintUtils.drawVerticalLine(canvas, cuePaint, x, gridTop, gridBottom - 1);
                }
            }
        }

        // Window
        if (!window.isEmpty()) {
            // Edge tests allow 1 px of slack outside the clip, so a centred bar straddling the
            // clip edge is still painted.
            int windowStartX = timeToX(window.start);
            int windowEndX = timeToX(window.end);

            if (clipRect.left - 1 <= windowStartX && windowStartX <= clipRect.right) {
                // The start edge is 2 dp wide and the end edge 1 dp, swapped when swapHandles is
                // set; each is centred on its column.
                int dashBarWidth = display.dpToPx(swapHandles ? 1 : 2);
                PaintUtils.drawVerticalBar(canvas, windowEdgePaint, windowStartX - dashBarWidth / 2, gridTop, gridBottom - 1, dashBarWidth);
            }
            if (clipRect.left <= windowEndX && windowEndX <= clipRect.right + 1) {
                int dashBarWidth = display.dpToPx(swapHandles ? 2 : 1);
                PaintUtils.drawVerticalBar(canvas, windowEdgePaint, windowEndX - dashBarWidth / 2, gridTop, gridBottom - 1, dashBarWidth);
            }

            // Ranges beside the window, kept apart from its edges
            final int intervalSeparatorPx = display.dpToPx(2);

            // Right range
            if (!rightRange.isEmpty()) {
                // Drawn as two dashed lines at the adjusted edges, each only when its column lies
                // inside the clip.
                int startX = timeToX(rightRange.start);
                int endX = timeToX(rightRange.end);
                // Pushes the range at least separator + 1 px right of the window end and makes
                // it at least that wide. Example: end 100 and separator 4 give startX >= 105 and
                // endX >= 110.
                if (startX <= windowEndX + intervalSeparatorPx) { startX = windowEndX + intervalSeparatorPx + 1; }
                if (endX <= startX + intervalSeparatorPx) { endX = startX + intervalSeparatorPx + 1; }
                if (clipRect.left <= startX && startX <= clipRect.right) {
                    PaintUtils.drawVerticalLine(canvas, dashedPaint, startX, gridTop, gridBottom - 1);
                }
                if (clipRect.left <= endX && endX <= clipRect.right) {
                    PaintUtils.drawVerticalLine(canvas, dashedPaint, endX, gridTop, gridBottom - 1);
                }
            }

            // Left range
            if (!leftRange.isEmpty()) {
                int startX = timeToX(leftRange.start);
                int endX = timeToX(leftRange.end);
                // Mirror of the right range. Example: window start 100 and separator 4 give
                // endX <= 95 and startX <= 90.
                if (endX >= windowStartX - intervalSeparatorPx) { endX = windowStartX - intervalSeparatorPx - 1; }
                if (startX >= endX - intervalSeparatorPx) { startX = endX - intervalSeparatorPx - 1; }
                if (clipRect.left <= startX && startX <= clipRect.right) {
                    PaintUtils.drawVerticalLine(canvas, dashedPaint, startX, gridTop, gridBottom - 1);
                }
                if (clipRect.left <= endX && endX <= clipRect.right) {
                    PaintUtils.drawVerticalLine(canvas, dashedPaint, endX, gridTop, gridBottom - 1);
                }
            }
        }

        // Highlighted time axis
        if (highlighted) {
            // Covers the whole time axis strip whatever the clip is.
            PaintUtils.fillRect(canvas, highlightPaint, 0, gridBottom, width - 1, height - 1);
        }

        // Hover
        if (hoverX >= 0) {
            // Three bands of markerWidth trail hoverX with fading filters: to its right when
            // rightToLeft, else to its left. Example: markerWidth 3 and hoverX 50 give bands
            // 48-50, 45-47 and 42-44, fading outward.
            int hoverTop = gridTop;
            // Equal to gridBottom - 1.
            int hoverBottom = getWaveformHeight() - 1;
            if (rightToLeft) {
                PaintUtils.fillRect(canvas, hoverPaint, hoverX, hoverTop, hoverX + markerWidth - 1, hoverBottom);
                PaintUtils.fillRect(canvas, hoverMidPaint, hoverX + markerWidth, hoverTop, hoverX + markerWidth * 2 - 1, hoverBottom);
                PaintUtils.fillRect(canvas, hoverEndPaint, hoverX + markerWidth * 2, hoverTop, hoverX + markerWidth * 3 - 1, hoverBottom);
            }
            else {
                PaintUtils.fillRect(canvas, hoverPaint, hoverX - markerWidth + 1, hoverTop, hoverX, hoverBottom);
                PaintUtils.fillRect(canvas, hoverMidPaint, hoverX - markerWidth * 2 + 1, hoverTop, hoverX - markerWidth, hoverBottom);
                PaintUtils.fillRect(canvas, hoverEndPaint, hoverX - markerWidth * 3 + 1, hoverTop, hoverX - markerWidth * 2, hoverBottom);
            }
        }

        // Cursor
        if (cursorTime >= 0) {
            int x = timeToX(cursorTime);
            if (clipRect.left <= x && x < clipRect.right) {
                PaintUtils.drawVerticalBar(canvas, cursorPaint, x, gridTop, gridBottom - 1, display.density + 1);
            }
        }

        // Playback progress
        int centerYPos = halfWaveform ? gridBottom - 1 : gridTop + (gridBottom - gridTop) / 2;
        // The strip lies across the centre line, or entirely above the baseline for a half
        // waveform, and is drawn when any part of [startX, endX] meets the clip.
        if (!playbackRange.isEmpty()) {
            int startX = timeToX(playbackRange.start);
            int endX = timeToX(playbackRange.end);
            if (startX <= clipRect.right && endX >= clipRect.left) {
                if (halfWaveform) {
                    PaintUtils.fillRect(canvas, playbackPaint, startX, centerYPos - playbackThickness, endX, centerYPos);
                }
                else {
                    PaintUtils.fillRect(canvas, playbackPaint, startX, centerYPos - playbackThickness / 2, endX, centerYPos + playbackThickness / 2);
                }
            }
        }
    }

    /**
     * Hit-tests unscrolled x and y against each tag's row, widened by threshold px vertically
     * only; the time test gets no slack. Returns null, not an empty list, when nothing matches or
     * there is no store.
     */
    public ArrayList<Bookmark> findAnnotationsAt(int x, int y, int threshold) {
        if (annotationStore == null) {
            return null;
        }

        int gridTop = (segments == null) ? 0 : segmentsHeight;
        ArrayList<Bookmark> results = null;
        double time = xToTime(x);

        for (Map.Entry<String, ArrayList<Bookmark>> entry : annotationStore.index.byTag.entrySet()) {
            ArrayList<Bookmark> bookmarks = entry.getValue();
            if (bookmarks.size() == 0) {
                continue;
            }

            // The row is looked up from the tag code of each list.
            Tag label = labelSet.findByCode(entry.getKey());
            int startY = gridTop + display.dpToPx(label.topOffset);
            int endY = startY + annotationHeight;

            if (y < startY - threshold || y > endY + threshold) {
                continue;
            }

            // Only the bookmark at indexOfTime is checked, so each tag list yields at most one
            // result, and it must contain time with both ends inclusive.
            int i = annotationStore.index.indexOfTime(bookmarks, time);
            if (i == bookmarks.size()) {
                continue;
            }

            Bookmark bookmark = bookmarks.get(i);
            if (bookmark.start > time) {
                continue;
            }
            if (bookmark.end < time) {
                continue;
            }

            if (results == null) {
                results = new ArrayList<Bookmark>();
            }

            results.add(bookmark);
        }

        return results;
    }

    /**
     * Example: scale 0.035 and zoom level 3 pick row 1, column 3, a 10 s step.
     */
    private double getGridStep() {
        int scaleStep = 0;

        if (scale < 0.03) {
            scaleStep = 0;
        }
        else if (scale < 0.04) {
            scaleStep = 1;
        }
        else {
            scaleStep = 2;
        }

        return gridSteps[scaleStep][zoomLevel];
    }

    private String formatTime(double gridStep, double x) {
        // The 0.001 nudge absorbs rounding from adding gridStep repeatedly, so 29.9999 s formats
        // and tests as 30 s.
        x += 0.001;

        // Sub-second steps label only ticks whose fraction, per DoubleUtils.fraction, is under
        // 0.01.
        if (gridStep < 1) {
            if (DoubleUtils.fraction(x) < 0.01) {
                if (x < 60) { // ss
                    return Integer.toString((int)x);
                } else if (x < 60 * 60) { // mm:ss
                    return TimeFormat.formatSecondsMinSec(x);
                }
                else { // h:mm:ss
                    return TimeFormat.formatSecondsHms(x);
                }
            }
        }
        else {
            // Under a minute every tick is labelled in whole seconds; from a minute on, only ticks
            // on multiples of twice the step get a label. Example: with step 5, 70 s is labelled
            // and 75 s is left blank because 75.001 % 10 is about 5.
            if (x < 60) { // ss
                return Integer.toString((int)x);
            } else if (x < 60 * 60) { // mm:ss
                if (x % (gridStep * 2) < 0.01) {
                    return TimeFormat.formatSecondsMinSec(x);
                }
            }
            else { // h:mm:ss
                if (x % (gridStep * 2) < 0.01) {
                    return TimeFormat.formatSecondsHms(x);
                }
            }
        }

        return "";
    }
}
