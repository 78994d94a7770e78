/*
 * A draggable handle that moves itself vertically by changing its top margin in the parent's
 * layout. Touch down starts a drag and fills the background; each move shifts the margin by the
 * finger's travel, kept within minMargin and maxMargin; up or cancel ends the drag. The view
 * always draws four thin bars across its centre as a grip.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.PaintUtils;
import com.valvatra.WorkAudioBook.util.ViewUtils;

public final class SliderView extends View {
  public SliderView (Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  private void initView (Context context) {
    setBackgroundDrawable(null);
    setFocusable(true);
    setFocusableInTouchMode(true);

    // The context must be an Activity, otherwise this cast throws.
    DisplayHelper displayHelper = new DisplayHelper((Activity) context);
    tickSpacing = displayHelper.dpToPx(1);

    trackPaint = PaintUtils.createFillPaint(0xFFDDDDF4);
    thumbPaint = PaintUtils.createFillPaint(0xFFFFFFFF);
    tickPaint = PaintUtils.createFillPaint(0xFF444444);
  }

  public void setMaxMargin (int maxMargin) {
    if (this.maxMargin == maxMargin) { return; }
    this.maxMargin = maxMargin;

    // Lowering the limit pulls a handle that already sits below it back up to the new limit.
    if (getTopMargin() > this.maxMargin) {
      setTopMargin(this.maxMargin);
    }
  }

  public int getTopMargin () {
    return ViewUtils.getTopMargin(this);
  }

  public void setTopMargin (int topMargin) {
    // The view must sit in a parent whose layout params are MarginLayoutParams.
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
    if (lp.topMargin == topMargin) { return; }
    lp.topMargin = topMargin;

    setLayoutParams(lp);
  }

  public boolean onTouchEvent (MotionEvent event) {
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      // Keeps the parent from taking over the gesture, for example for scrolling, while the handle
      // is dragged.
      getParent().requestDisallowInterceptTouchEvent(true);
      startDrag(event);
      return true;

    case MotionEvent.ACTION_MOVE:
      dragTo(event);
      return true;

    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_CANCEL:
      stopDrag();
      return true;
    }

    return super.onTouchEvent(event);
  }

  private void startDrag (MotionEvent event) {
    dragging = true;
    dragStartY = (int) event.getY();
    invalidate();
  }

  private void dragTo (MotionEvent event) {
    int y = (int) event.getY();
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
    int topMargin = lp.topMargin;

    // getY is relative to this view, which moves with the margin, so dragStartY stays the anchor:
    // from start 20 and finger at 35 the margin grows by 15 and the finger is again at 20 within
    // the moved view.
    topMargin += y - dragStartY;
    // The lower bound minMargin is left at its default of 0 in this class.
    if (topMargin < minMargin) { topMargin = minMargin; }
    else if (topMargin > maxMargin) { topMargin = maxMargin; }
    // Skips a relayout when clamping leaves the margin unchanged.
    if (lp.topMargin != topMargin) {
      lp.topMargin = topMargin;
      setLayoutParams(lp);
    }
  }

  private void stopDrag () {
    dragging = false;
    invalidate();
  }

  protected void onDraw (Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    int paddingLeft = getPaddingLeft();
    int paddingRight = getPaddingRight();

    int centerY = height / 2;

    if (dragging) {
      // Рисуем подложку
      PaintUtils.fillRect(canvas, trackPaint, 0, 0, width - 1, height - 1);
    }

    // Four bars, each one tickSpacing thick, start at two and one spacings above the centre and at
    // one and two below it, alternating the light and dark paints.
    PaintUtils.drawHorizontalBar(canvas, thumbPaint, centerY - 2 * tickSpacing, paddingLeft, width - paddingRight, tickSpacing);
    PaintUtils.drawHorizontalBar(canvas, tickPaint, centerY - tickSpacing, paddingLeft, width - paddingRight, tickSpacing);
    PaintUtils.drawHorizontalBar(canvas, thumbPaint, centerY + tickSpacing, paddingLeft, width - paddingRight, tickSpacing);
    PaintUtils.drawHorizontalBar(canvas, tickPaint, centerY + 2 * tickSpacing, paddingLeft, width - paddingRight, tickSpacing);
  }

  private int minMargin;
  private int maxMargin;
  private boolean dragging;
  private int dragStartY;
  private int tickSpacing;
  private Paint trackPaint;
  private Paint thumbPaint;
  private Paint tickPaint;
}
