/*
 * An Android view that draws an audio waveform through a WaveformRenderer and a BitmapScrollCache,
 * and turns touches into scrolling, range selection, subtitle-snapped selection and bookmark
 * picking. Public setters hand values to the renderer and then call requestRedraw, which rebuilds
 * the cached bitmaps only when the drawn content changed. beginBatch and endBatch hold those
 * redraws back until the outermost batch ends. Touch handling stores a TouchMode on press; the
 * move, up and cancel handlers act on that mode, and finishSelection always returns it to Move. A
 * bookmark long press is timed by posting this view as a Runnable, and popup menu choices come
 * back through onAction, which maps item indexes into bookmarkCandidates.
 */
package com.valvatra.WorkAudioBook.UI.WaveformView;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.ResourceIds;
import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.TagList;
import com.valvatra.WorkAudioBook.layout.SubtitleBlock;
import com.valvatra.WorkAudioBook.layout.SubtitleFile;
import com.valvatra.WorkAudioBook.model.BookmarkFile;
import com.valvatra.WorkAudioBook.text.DoubleRange;
import com.valvatra.WorkAudioBook.text.IntRange;
import com.valvatra.WorkAudioBook.util.BitmapScrollCache;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.PaintUtils;
import com.valvatra.WorkAudioBook.util.PopupMenuHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements ChoiceCallback so popup menu picks arrive in onAction, and Runnable so the long-press
 * timer can post this view to the handler.
 */
public final class WaveformView extends View implements ChoiceCallback, Runnable {
    /**
     * Orders bookmarks before they are listed in a popup menu.
     */
    private static final Bookmark.ByTagComparator BOOKMARK_ORDER = new Bookmark.ByTagComparator();

    /**
     * Bundle keys under which the superclass state and the empty message are saved.
     */
    private final String baseStateKey = "(Base)";
    private final String noDataMessageKey = "NoDataMessage";
    private WaveformRenderer renderer;
    private BitmapScrollCache bitmapCache;
    private DisplayHelper dpScaler;
    private TextPaint textPaint;
    private String emptyMessage;
    /**
     * Passed to the BitmapScrollCache constructor.
     */
    public final int zoomStepCount = 6;
    /**
     * Move is the idle state; each gesture starts from it and finishSelection puts it back.
     */
    private TouchMode touchMode = TouchMode.Move;
    /**
     * Position of the press; while in SelectBookmark it follows the finger, so the long-press
     * timer and the menus use the latest point.
     */
    private int downX, downY;
    private DragMode dragMode;
    /**
     * Subtitle block found near the press in SelectSubs; null when no block lay within snapPx.
     */
    private SubtitleBlock activeSegment;
    /**
     * Selection pixel bounds at the moment of the press; drags are computed from it, and it is
     * restored when the final selection is too narrow.
     */
    private IntRange selectionBeforeDrag;
    private double scrollStartOffset;
    private boolean selectable = true;
    private int touchSlopPx, minSelectionPx, handleHitPx;
    private int rightMarginPx, leftMarginPx, edgeMarginPx, rightMarginWidePx;
    private int snapPx, bookmarkHitPx;
    /**
     * Nesting depth of beginBatch calls; redraws wait while it is above zero.
     */
    private int batchDepth;
    /**
     * Set when the cached bitmaps must be rebuilt at the next flush.
     */
    private boolean redrawPending;
    /**
     * Height of the bottom band that scrolls on drag, and of the top band that selects by subtitle
     * blocks.
     */
    private int scrollbarHeight, subsStripHeight;
    /**
     * Bookmarks behind the open menu; onAction reads the chosen item's index from this list.
     */
    private ArrayList<Bookmark> bookmarkCandidates;

    public WaveformView(Context context, AttributeSet attrs) { super(context, attrs); init(context, attrs); }

    /**
     * Sets pixel thresholds from dp values, creates the renderer and its bitmap cache, and then
     * lets XML attributes override the defaults.
     */
    private void init(Context context, AttributeSet attrs) {
        setBackgroundDrawable(null);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // The cast requires the view to be inflated with an Activity context; any other Context
        // throws ClassCastException here.
        dpScaler = new DisplayHelper((Activity) context);
        touchSlopPx = dpScaler.dpToPx(6);
        minSelectionPx = dpScaler.dpToPx(12);
        handleHitPx = dpScaler.dpToPx(24);
        edgeMarginPx = dpScaler.dpToPx(10);
        snapPx = dpScaler.dpToPx(6);
        bookmarkHitPx = dpScaler.dpToPx(10);
        // Only a starting value; onSizeChanged replaces it once the width is known.
        rightMarginPx = dpScaler.dpToPx(100);
        leftMarginPx = dpScaler.dpToPx(20);
        rightMarginWidePx = dpScaler.dpToPx(40);
        textPaint = new TextPaint(PaintUtils.createTextPaint(Color.BLACK,
                Typeface.SANS_SERIF, dpScaler.metrics.density * 20.0f));
        emptyMessage = "";

        renderer = new WaveformRenderer(dpScaler);
        renderer.timeAxisHeight = dpScaler.dpToPx(45);
        renderer.notchLength = dpScaler.dpToPx(14);
        renderer.segmentsHeight = dpScaler.dpToPx(20);
        renderer.halfWaveform = false;
        renderer.setZoomLevel(1);
        bitmapCache = new BitmapScrollCache(renderer, zoomStepCount);
        // Without attributes, the touch bands take the same heights as the drawn ruler and
        // subtitle strip.
        scrollbarHeight = renderer.timeAxisHeight;
        subsStripHeight = renderer.segmentsHeight;

        if (attrs != null) {
            TypedArray styled = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.WaveformView);
            emptyMessage = styled.getString(ResourceIds.Styleable.WaveformView_noDataMessage);
            if (emptyMessage == null) emptyMessage = "";
            renderer.timeAxisHeight = styled.getDimensionPixelSize(ResourceIds.Styleable.WaveformView_rulerHeight, renderer.timeAxisHeight);
            renderer.notchLength = styled.getDimensionPixelSize(ResourceIds.Styleable.WaveformView_rulerNotchLength, renderer.notchLength);
            renderer.segmentsHeight = styled.getDimensionPixelSize(ResourceIds.Styleable.WaveformView_subtitlesHeight, renderer.segmentsHeight);
            renderer.halfWaveform = styled.getBoolean(ResourceIds.Styleable.WaveformView_showHalfWaveform, renderer.halfWaveform);
            renderer.setZoomLevel(styled.getInteger(ResourceIds.Styleable.WaveformView_zoom, renderer.getZoomLevel()));
            // Read after the ruler height has been updated, so a missing scrollAreaHeight falls
            // back to the ruler height from XML.
            scrollbarHeight = styled.getDimensionPixelSize(ResourceIds.Styleable.WaveformView_scrollAreaHeight, renderer.timeAxisHeight);
            subsStripHeight = styled.getDimensionPixelSize(ResourceIds.Styleable.WaveformView_subtitlesTouchAreaHeight, renderer.segmentsHeight);
            // A TypedArray must be recycled once read.
            styled.recycle();
        }
    }

    public void beginBatch() { batchDepth++; }

    /**
     * Only the call that brings the depth back to zero flushes, so each endBatch must match an
     * earlier beginBatch.
     */
    public void endBatch() {
        if (--batchDepth == 0) {
            if (redrawPending) { bitmapCache.invalidateAll(); redrawPending = false; }
            invalidate();
        }
    }

    /**
     * A request with samplesChanged sets the rebuild flag, which stays set through a batch, so any
     * number of content changes in one batch costs one cache rebuild. Overlay-only changes just
     * invalidate the view.
     */
    public void requestRedraw(boolean samplesChanged) {
        if (samplesChanged) redrawPending = true;
        if (batchDepth == 0) {
            if (redrawPending) { bitmapCache.invalidateAll(); redrawPending = false; }
            invalidate();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(baseStateKey, super.onSaveInstanceState());
        bundle.putString(noDataMessageKey, emptyMessage);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle produced by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(baseStateKey));
        emptyMessage = bundle.getString(noDataMessageKey);
        if (emptyMessage == null) emptyMessage = "";
    }

    /**
     * Keeps a point in time fixed on screen across a zoom change. When the new level is lower and
     * the selection overlaps the view, that point lies midway between the view's centre and the
     * selection's middle. For example, with width 800 and selection middle 600, the focus is 800/4
     * + 600/2 = 500 px from the left edge. Otherwise the view's centre is used. After the level
     * changes, the offset is set so that this time sits at the centre again, clamped at zero.
     */
    public void setZoomLevel(int newLevel) {
        if (this.renderer.getZoomLevel() == newLevel) return;
        int width = getWidth();
        double centerTime;
        if (this.renderer.hasSamples()) {
            IntRange bounds = this.renderer.getSelectedBounds();
            // The selection counts as visible when it starts before the right edge and ends after
            // the left edge.
            if (newLevel < this.renderer.getZoomLevel() && bounds.start < width && bounds.end > 0) {
                int focusX = Math.min(width, Math.max(0, bounds.middle()));
                centerTime = this.renderer.getOffset() + (width / 4.0 + focusX / 2.0) * this.renderer.getSecondsPerPixel();
            } else {
                centerTime = this.renderer.getOffset() + width * this.renderer.getSecondsPerPixel() / 2.0;
            }
        } else {
            // Without samples the offset is left as it is.
            centerTime = 0.0;
        }
        this.renderer.setZoomLevel(newLevel);
        if (this.renderer.hasSamples()) this.renderer.setOffset(Math.max(0.0, centerTime - width * this.renderer.getSecondsPerPixel() / 2.0));
        notifyScrollChanged();
        // True because the cached bitmaps were drawn at the old scale.
        requestRedraw(true);
    }

    /**
     * Each setter returns early when nothing changed. Arrays, lists and files are compared by
     * reference and ranges with sameAs, so passing the same list again after editing it does not
     * redraw. Samples, scale, segments, bookmarks and labels rebuild the cache; the other values
     * only redraw.
     */
    public void setScale(double scale) { if (renderer.getScale() == scale) return; renderer.setScale(scale); requestRedraw(true); }
    public void setSamples(short[] samples) { if (renderer.getSamples() == samples) return; renderer.setSamples(samples); requestRedraw(true); }
    public double getOffset() { return renderer.getOffset(); }
    public void setOffset(double seconds) { if (renderer.getOffset() == seconds) return; renderer.setOffset(seconds); notifyScrollChanged(); requestRedraw(false); }
    public DoubleRange getSelection() { return renderer.getSelectedRange(); }
    /**
     * Tells the listener onRangeCommitted only, not onSelectionChanged.
     */
    public void setSelection(DoubleRange seconds) { if (renderer.getSelectedRange().sameAs(seconds)) return; renderer.setSelectedRange(seconds); notifyChanged(false); requestRedraw(false); }
    public DoubleRange getSelectionWindow() { return renderer.window; }
    /**
     * Setting a new window also turns looping off.
     */
    public void setWindow(DoubleRange seconds) { if (renderer.window.sameAs(seconds)) return; renderer.window = seconds; renderer.swapHandles = false; requestRedraw(false); }
    public boolean isLooping() { return renderer.swapHandles; }
    public void setLooping(boolean looping) { if (renderer.swapHandles == looping) return; renderer.swapHandles = looping; requestRedraw(false); }
    public DoubleRange getLoopRange() { return renderer.rightRange; }
    public void setLoopRange(DoubleRange seconds) { if (renderer.rightRange.sameAs(seconds)) return; renderer.rightRange = seconds; requestRedraw(false); }
    public DoubleRange getHighlight() { return renderer.leftRange; }
    public void setHighlight(DoubleRange seconds) { if (renderer.leftRange.sameAs(seconds)) return; renderer.leftRange = seconds; requestRedraw(false); }
    public void setMarkers(ArrayList<Double> markers) { if (renderer.cuePoints == markers) return; renderer.cuePoints = markers; requestRedraw(false); }
    public void setMarkedRange(DoubleRange seconds) { if (renderer.playbackRange.sameAs(seconds)) return; renderer.playbackRange = seconds; requestRedraw(false); }
    public void setSegments(SubtitleFile subtitles) { if (renderer.segments == subtitles) return; renderer.segments = subtitles; requestRedraw(true); }
    public void setBookmarks(BookmarkFile bookmarks) { if (renderer.annotationStore == bookmarks) return; renderer.annotationStore = bookmarks; requestRedraw(true); }
    public void setLabelSet(TagList labels) { if (renderer.labelSet == labels) return; renderer.labelSet = labels; requestRedraw(true); }

    /**
     * Compares by equals, so setting the same text again does nothing.
     */
    public void setEmptyMessage(String message) {
        if (emptyMessage.equals(message)) return;
        emptyMessage = message;
        requestRedraw(false);
    }

    /**
     * Turning selection off ends any select or bookmark gesture in progress; a scroll drag keeps
     * going.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        if (!this.selectable && (touchMode == TouchMode.Select || touchMode == TouchMode.SelectSubs || touchMode == TouchMode.SelectBookmark)) {
            endTouch();
        }
    }

    /**
     * Brings the selection into view. When its start is left of leftMarginPx, the start is placed
     * leftMarginPx from the edge, with the offset clamped at zero. When its end runs into the
     * right margin, the view shifts so the end sits rightMarginWidePx from the right edge, without
     * pushing the start left of leftMarginPx. For example, with width 1000, margins 20 and 40, and
     * the selection at 900 to 1100, the target left is max(20, 1000 - 40 - 200) = 760, a shift of
     * 140 px.
     */
    public void scrollToSelection() {
        DoubleRange range = getSelection();
        int width = getWidth();
        if (range.isEmpty() || width <= 0) return;
        int startX = renderer.timeToX(range.start);
        int endX = renderer.timeToX(range.end);
        if (startX < leftMarginPx) {
            setOffset(Math.max(0.0, range.start - leftMarginPx * getPixelScale()));
            return;
        }
        if (endX + rightMarginWidePx > width && startX > leftMarginPx) {
            int targetLeft = Math.max(leftMarginPx, width - rightMarginWidePx - (endX - startX));
            setOffset(getOffset() + (startX - targetLeft) * getPixelScale());
        }
    }

    /**
     * A negative time hides the cursor. Inside a batch or before layout, only the time is stored.
     */
    public void setPlayhead(double seconds) {
        if (this.renderer.cursorTime == seconds) return;
        double previous = this.renderer.cursorTime;
        Rect oldRect = this.renderer.getCursorRect();
        this.renderer.cursorTime = seconds;
        Rect newRect = this.renderer.getCursorRect();
        if (batchDepth > 0 || getWidth() <= 0) return;
        // scroll so that the cursor stays inside the visible area
        if (seconds >= 0 && newRect != null && (newRect.left < 0 || newRect.right > getWidth() - rightMarginPx)) {
            if (newRect.left < 0) {
                // Shifts the view so the cursor's left edge lands at x = 0.
                renderer.setOffset(renderer.getOffset() + newRect.left * renderer.getSecondsPerPixel());
            } else {
                // Shifts the view so the cursor's right edge lands exactly at the start of the
                // right margin.
                renderer.setOffset(renderer.getOffset() + ((newRect.right - (getWidth() - rightMarginPx)) * renderer.getSecondsPerPixel()));
            }
            // The offset was changed on the renderer directly, so an active gesture, which works
            // from pixel positions taken at the press, is ended rather than continued.
            if (touchMode == TouchMode.Move) invalidate(); else endTouch();
            notifyScrollChanged();
        } else if (oldRect != newRect) {
            if (previous >= 0) this.invalidate(oldRect);
            if (seconds >= 0) this.invalidate(newRect);
        }
    }

    public double getPixelScale() { return renderer.getSecondsPerPixel(); }

    /**
     * May be null; every notify method checks for that first.
     */
    public WaveformListener listener;

    /**
     * With edge true the listener gets onSelectionChanged and then onRangeCommitted; with false,
     * only onRangeCommitted.
     */
    private void notifyChanged(boolean edge) {
        if (listener == null) return;
        if (edge) listener.onSelectionChanged();
        listener.onRangeCommitted();
    }

    private void notifyScrollChanged() { if (listener == null) return; listener.onScrollChanged(); }
    private void notifyEditRequested() { if (listener == null) return; listener.onEditRequested(); }
    private void notifyDeleteRequested() { if (listener == null) return; listener.onDeleteRequested(); }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w <= 0 || h <= 0 || (renderer.width == w && renderer.height == h)) return;
        renderer.width = w;
        renderer.height = h;
        bitmapCache.setViewport(w, h);
        // The playhead margin is a quarter of the width, but at least 100 dp; for example, a width
        // of 1600 px gives 400 px.
        rightMarginPx = Math.max(dpScaler.dpToPx(100), w / 4);
        // The visible span follows the width.
        notifyScrollChanged();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag after the press.
                getParent().requestDisallowInterceptTouchEvent(true);
                onTouchDown(event);
                // Returning true keeps the move, up and cancel events coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Commits only a select gesture whose drag actually started; scroll, bookmark and waiting
     * gestures end without telling the listener about the selection.
     */
    private void endTouch() {
        if (touchMode == TouchMode.Move) return;
        finishSelection((touchMode == TouchMode.Select || touchMode == TouchMode.SelectSubs) && dragMode != DragMode.SelectNew_Wait);
    }

    /**
     * Ends the current gesture: it reverts a too-narrow selection, cancels the long-press timer,
     * and clears the hover and highlight state. The listener is called inside a batch, so changes
     * it makes cause one redraw.
     */
    private void finishSelection(boolean committed) {
        if (touchMode == TouchMode.Move) return;
        // Because && binds tighter than ||, the width check runs for every Select gesture but for
        // SelectSubs only when the press missed a block.
        if (touchMode == TouchMode.Select || touchMode == TouchMode.SelectSubs && activeSegment == null) {
            IntRange selection = renderer.getSelectedBounds();
            // For example, at a density of 2 minSelectionPx is 24 px, so a 10 px drag brings back
            // the old selection.
            if (selection.end - selection.start < minSelectionPx) {
                renderer.setSelectedBounds(selectionBeforeDrag);
            }
        }
        touchMode = TouchMode.Move;
        handler.removeCallbacks(this);
        renderer.highlighted = false;
        renderer.hoverX = -1;
        renderer.highlights = null;
        beginBatch();
        if (committed) notifyChanged(true);
        requestRedraw(false);
        endBatch();
    }

    /**
     * Needs segments that are not null and hold at least one block. It returns the block whose
     * time span contains x. Otherwise it returns the nearer neighbouring block edge when that edge
     * is closer than snapPx, else null. An index equal to the block count is treated as a point
     * after the last block.
     */
    private SubtitleBlock findSegmentAt(int x) {
        SubtitleFile collection = renderer.segments;
        double seconds = renderer.xToTime(x);
        int index = collection.findBlockIndex(seconds);
        if (index == collection.getBlockCount()) {
            SubtitleBlock segment = collection.blocks.get(index - 1);
            return x - renderer.timeToX(segment.endTime) >= snapPx ? null : segment;
        }
        SubtitleBlock segment = collection.blocks.get(index);
        if (seconds >= segment.startTime && seconds <= segment.endTime) return segment;
        if (index == 0) {
            return renderer.timeToX(segment.startTime) - x >= snapPx ? null : segment;
        }
        SubtitleBlock previous = collection.blocks.get(index - 1);
        int nextGap = renderer.timeToX(segment.startTime) - x;
        int prevGap = x - renderer.timeToX(previous.endTime);
        // On equal gaps the following block wins. For example, with snapPx 12, x at 100, the next
        // start at 108 and the previous end at 90, the gaps are 8 and 10, so the next block is
        // returned.
        if (nextGap <= prevGap) {
            return nextGap >= snapPx ? null : segment;
        }
        return prevGap >= snapPx ? null : previous;
    }

    private void onTouchDown(MotionEvent event) {
        // A new press is ignored while an earlier gesture is still active.
        if (!renderer.hasSamples() || touchMode != TouchMode.Move) return;
        downX = (int) event.getX();
        downY = (int) event.getY();
        // A press in the bottom band scrolls no matter what lies under it.
        if (downY >= getHeight() - scrollbarHeight) {
            touchMode = TouchMode.Scroll;
            scrollStartOffset = renderer.getOffset();
            renderer.highlighted = true;
            invalidate();
            return;
        }
        // Leaves touchMode at Move, so the rest of the gesture is ignored.
        if (!selectable || downX >= renderer.getWaveformWidth()) return;
        ArrayList<Bookmark> marks = renderer.findAnnotationsAt(downX, downY, bookmarkHitPx);
        if (marks != null) {
            touchMode = TouchMode.SelectBookmark;
            renderer.highlights = marks;
            // Starts the long-press timer; run fires after 500 ms unless a move or the release
            // cancels it.
            handler.postDelayed(this, 500L);
        } else {
            selectionBeforeDrag = renderer.getSelectedBounds();
            SubtitleFile collection = renderer.segments;
            // The subtitle strip is used only when there are blocks to snap to.
            if (downY < subsStripHeight && collection != null && collection.getBlockCount() > 0) {
                touchMode = TouchMode.SelectSubs;
                activeSegment = findSegmentAt(downX);
                if (activeSegment == null) {
                    dragMode = DragMode.SelectNew_Wait;
                    renderer.hoverX = downX;
                    renderer.rightToLeft = true;
                } else {
                    // A press on a block selects the whole block at once and skips the wait for
                    // movement.
                    dragMode = DragMode.SelectNew;
                    renderer.setSelectedRange(new DoubleRange(activeSegment.startTime, activeSegment.endTime));
                }
            } else {
                touchMode = TouchMode.Select;
                // The middle test lets the end handle win when a narrow selection puts both
                // handles within reach and the press is right of centre.
                if (Math.abs(downX - selectionBeforeDrag.start) < handleHitPx && downX < selectionBeforeDrag.middle()) {
                    dragMode = DragMode.MoveLeft;
                } else if (Math.abs(downX - selectionBeforeDrag.end) < handleHitPx) {
                    dragMode = DragMode.MoveRight;
                } else {
                    dragMode = DragMode.SelectNew_Wait;
                }
                if (dragMode == DragMode.MoveLeft) {
                    renderer.hoverX = selectionBeforeDrag.start;
                } else if (dragMode == DragMode.MoveRight) {
                    renderer.hoverX = selectionBeforeDrag.end;
                } else {
                    renderer.hoverX = downX;
                }
                renderer.rightToLeft = dragMode == DragMode.MoveLeft || dragMode == DragMode.SelectNew_Wait;
            }
        }
        // Repaints only the waveform area.
        invalidate(0, 0, getWidth(), renderer.getWaveformHeight());
    }

    private void onTouchMove(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (touchMode == TouchMode.Scroll) {
            // Dragging right moves back in time: 50 px right shifts the offset back by 50 ×
            // seconds-per-pixel, clamped at zero.
            renderer.setOffset(Math.max(0.0, scrollStartOffset - (x - downX) * renderer.getSecondsPerPixel()));
            notifyScrollChanged();
            invalidate();
        } else if (touchMode == TouchMode.Select || touchMode == TouchMode.SelectSubs) {
            // A gesture that has not started is dropped once the finger leaves the waveform
            // vertically by more than edgeMarginPx.
            if (dragMode == DragMode.SelectNew_Wait && (y < -edgeMarginPx || y > renderer.getWaveformHeight() + edgeMarginPx)) {
                endTouch();
                return;
            }
            int maxX = Math.min(renderer.getWaveformWidth(), getWidth() - 1);
            int deltaX = x - downX;
            if (dragMode == DragMode.MoveLeft) {
                // Dragging a handle past the other one swaps their roles. For example, bounds 100
                // to 200 with the start dragged +150 give 200 to 250, and the hover moves to the
                // new end.
                if (deltaX <= selectionBeforeDrag.end - selectionBeforeDrag.start) {
                    renderer.setSelectedBounds(new IntRange(Math.max(0, selectionBeforeDrag.start + deltaX), selectionBeforeDrag.end));
                    renderer.rightToLeft = true;
                    renderer.hoverX = renderer.getSelectedBounds().start;
                } else {
                    renderer.setSelectedBounds(new IntRange(selectionBeforeDrag.end, Math.min(maxX, selectionBeforeDrag.start + deltaX)));
                    renderer.rightToLeft = false;
                    renderer.hoverX = renderer.getSelectedBounds().end;
                }
            } else if (dragMode == DragMode.MoveRight) {
                if (deltaX < -(selectionBeforeDrag.end - selectionBeforeDrag.start)) {
                    renderer.setSelectedBounds(new IntRange(Math.max(0, selectionBeforeDrag.end + deltaX), selectionBeforeDrag.start));
                    renderer.rightToLeft = true;
                    renderer.hoverX = renderer.getSelectedBounds().start;
                } else {
                    renderer.setSelectedBounds(new IntRange(selectionBeforeDrag.start, Math.min(maxX, selectionBeforeDrag.end + deltaX)));
                    renderer.rightToLeft = false;
                    renderer.hoverX = renderer.getSelectedBounds().end;
                }
            } else if (dragMode == DragMode.SelectNew_Wait && Math.abs(downX - x) > touchSlopPx
                    && Math.abs((downY - y) / (double) (downX - x)) < 2.5) {
                dragMode = DragMode.SelectNew;
            }
            if (dragMode == DragMode.SelectNew) {
                x = Math.max(0, Math.min(maxX, x));
                renderer.hoverX = x;
                if (touchMode == TouchMode.Select) {
                    if (x < downX) {
                        renderer.setSelectedBounds(new IntRange(x, downX));
                        renderer.rightToLeft = true;
                    } else {
                        renderer.setSelectedBounds(new IntRange(downX, x));
                        renderer.rightToLeft = false;
                    }
                } else if (touchMode == TouchMode.SelectSubs) {
                    SubtitleBlock segment = findSegmentAt(x);
                    int start;
                    int end;
                    if (x < downX) {
                        start = segment != null ? renderer.timeToX(segment.startTime) : x;
                        end = activeSegment == null ? downX : renderer.timeToX(activeSegment.endTime);
                        renderer.rightToLeft = true;
                    } else {
                        start = activeSegment != null ? renderer.timeToX(activeSegment.startTime) : downX;
                        end = segment != null ? renderer.timeToX(segment.endTime) : x;
                        renderer.rightToLeft = false;
                    }
                    // Only the upper bound is clamped here.
                    start = Math.min(renderer.getWaveformWidth(), start);
                    end = Math.min(renderer.getWaveformWidth(), end);
                    renderer.setSelectedBounds(new IntRange(start, end));
                }
            }
            if (dragMode != DragMode.SelectNew_Wait) invalidate(0, 0, getWidth(), renderer.getWaveformHeight());
        } else if (touchMode == TouchMode.SelectBookmark) {
            // Follows the finger so the release and the long-press timer look at the current
            // position.
            downX = x;
            downY = y;
            ArrayList<Bookmark> marks = renderer.findAnnotationsAt(downX, downY, bookmarkHitPx);
            // restart the long-press timer only when the bookmarks under the finger change
            boolean unchanged = true;
            if (marks != null || renderer.highlights != null) {
                // True when exactly one of the two lists is null; below that point both are
                // non-null.
                if ((marks == null) ^ (renderer.highlights == null)) {
                    unchanged = false;
                } else if (marks.size() == renderer.highlights.size()) {
                    for (int i = 0; i < marks.size(); i++) {
                        if (marks.get(i) != renderer.highlights.get(i)) {
                            unchanged = false;
                            break;
                        }
                    }
                } else {
                    unchanged = false;
                }
            }
            if (!unchanged) {
                handler.removeCallbacks(this);
                renderer.highlights = marks;
                invalidate(0, 0, getWidth(), renderer.getWaveformHeight());
                // When the finger leaves all bookmarks, the timer stays cancelled until it moves
                // onto one again.
                if (marks != null) handler.postDelayed(this, 500L);
            }
        }
    }

    private void onTouchUp(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // A release before the long press fires counts as a tap: a single bookmark is selected and
        // committed at once, while several open a menu whose items select.
        if (touchMode == TouchMode.SelectBookmark) {
            downX = x;
            downY = y;
            handler.removeCallbacks(this);
            ArrayList<Bookmark> marks = renderer.findAnnotationsAt(downX, downY, bookmarkHitPx);
            if (marks != null) {
                if (marks.size() == 1) {
                    Bookmark entry = marks.get(0);
                    renderer.setSelectedRange(new DoubleRange(entry.start, entry.end));
                    finishSelection(true);
                } else {
                    showBookmarkMenu(marks, false);
                }
            }
        }
        // Ends every other gesture; after finishSelection above the mode is already Move, so this
        // returns at once.
        endTouch();
    }

    /**
     * The no-argument Handler runs posted callbacks on the thread that created the view.
     */
    private final Handler handler = new Handler();

    // long press on bookmarks
    @Override
    public void run() {
        if (touchMode != TouchMode.SelectBookmark) return;
        ArrayList<Bookmark> marks = renderer.findAnnotationsAt(downX, downY, bookmarkHitPx);
        if (marks != null) {
            if (marks.size() == 1) {
                showSingleBookmarkMenu(marks.get(0));
            } else {
                showBookmarkMenu(marks, true);
            }
        }
        finishSelection(false);
    }

    /**
     * Sorts the given list in place; onAction indexes into it, so the sorted order must match the
     * order items are added. Long-press items use verb 1 and tap items verb 2.
     */
    private void showBookmarkMenu(ArrayList<Bookmark> marks, boolean longPress) {
        bookmarkCandidates = marks;
        Collections.sort(bookmarkCandidates, BOOKMARK_ORDER);
        PopupMenuHelper menu = new PopupMenuHelper();
        menu.showAt(getContext(), menuParent, menuAnchor, this, downX, downY, this);
        for (Bookmark mark : bookmarkCandidates) {
            menu.addItem(longPress ? 1 : 2, mark.tag, true, false, false);
        }
        menu.show();
    }

    private void showSingleBookmarkMenu(Bookmark mark) {
        // one entry per menu item, so every item resolves to the same bookmark
        bookmarkCandidates = new ArrayList<Bookmark>();
        bookmarkCandidates.add(mark);
        bookmarkCandidates.add(mark);
        bookmarkCandidates.add(mark);
        PopupMenuHelper menu = new PopupMenuHelper();
        menu.showAt(getContext(), menuParent, menuAnchor, this, downX, downY, this);
        // Verbs 2, 3 and 4 at item indexes 0 to 2 mean select, edit and delete.
        menu.addItem(2, this.getResources().getString(R.string.common_Select), true, false, false);
        menu.addItem(3, this.getResources().getString(R.string.common_Edit), true, false, false);
        menu.addItem(4, this.getResources().getString(R.string.common_Delete), true, false, false);
        menu.show();
    }

    public ViewGroup menuParent;
    public View menuAnchor;

    @Override
    public void onAction(int verb, int index) {
        Bookmark entry = bookmarkCandidates.get(index);
        renderer.annotationStore.current = entry;
        if (verb == 1) {
            showSingleBookmarkMenu(entry);
        } else if (verb == 2) {
            renderer.setSelectedRange(new DoubleRange(entry.start, entry.end));
            beginBatch();
            notifyChanged(true);
            requestRedraw(false);
            endBatch();
        } else if (verb == 3) {
            notifyEditRequested();
        } else if (verb == 4) {
            notifyDeleteRequested();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while the view is too small to hold the ruler plus a few pixels.
        if (getWidth() < 4 || getHeight() < renderer.timeAxisHeight + 4) return;
        if (!renderer.hasSamples()) {
            drawEmptyMessage(canvas);
            return;
        }
        // Cached waveform bitmaps go first, then the renderer's overlays on top.
        bitmapCache.draw(canvas);
        renderer.drawOverlays(canvas);
    }

    private final Paint backgroundPaint = PaintUtils.createFillPaint(Color.LTGRAY);

    /**
     * Fills the visible area with grey and draws the message centred, with 5 dp of padding on each
     * side and the block centred vertically.
     */
    private void drawEmptyMessage(Canvas canvas) {
        canvas.drawRect(canvas.getClipBounds(), backgroundPaint);
        StaticLayout layout = new StaticLayout(emptyMessage, textPaint,
                getWidth() - dpScaler.dpToPx(10), Layout.Alignment.ALIGN_CENTER,
                1.1f, 0.0f, false);
        canvas.save();
        canvas.translate(dpScaler.dpToPx(5), getHeight() / 2.0f - layout.getHeight() / 2.0f);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * Callbacks for selection, scroll and bookmark menu actions; each is optional because the
     * listener may be unset.
     */
    public interface WaveformListener {
        void onSelectionChanged();
        void onRangeCommitted();
        void onScrollChanged();
        void onEditRequested();
        void onDeleteRequested();
    }

    /**
     * Move is idle, Scroll drags the bottom band, and the three select modes cover the waveform,
     * the subtitle strip and bookmarks.
     */
    private enum TouchMode { Move, Scroll, Select, SelectSubs, SelectBookmark }
    /**
     * SelectNew_Wait is a press that has not yet moved far or flat enough to start a new
     * selection.
     */
    private enum DragMode { MoveLeft, MoveRight, SelectNew_Wait, SelectNew }
}
