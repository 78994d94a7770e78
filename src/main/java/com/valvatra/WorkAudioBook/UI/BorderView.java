/*
 * Draws a one-colour border inside its own bounds, either a full frame or a single bar centred
 * across the view, chosen by an integer shape attribute. Colour, thickness and shape are read once
 * at construction, the fill paint is built from the colour, and onDraw picks the drawing call from
 * the stored shape.
 */
package com.valvatra.WorkAudioBook.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.valvatra.WorkAudioBook.ResourceIds;
import com.valvatra.WorkAudioBook.util.PaintUtils;

/** Рисует рамку или линию заданного цвета и толщины. */
public final class BorderView extends View {
  private int borderStyle;
  private int borderWidth;
  private int borderColor;
  private Paint borderPaint;

  public BorderView (Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    loadAttributes(ctx, attrs);
  }

  private void loadAttributes (Context ctx, AttributeSet attrs) {
    // Clearing the background leaves only the lines drawn in onDraw, and the view is skipped by
    // keyboard focus.
    setBackgroundDrawable(null);
    setFocusable(false);
    {
      // These defaults apply when no attributes are given or an attribute is absent: black, 1 px,
      // full frame.
      borderColor = Color.BLACK;
      borderWidth = 1;
      borderStyle = BORDER_STYLE_FRAME;
      if (attrs != null) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, ResourceIds.Styleable.BorderView);
        borderColor = a.getColor(ResourceIds.Styleable.BorderView_color, borderColor);
        // Thickness arrives already converted to pixels, so 2dp on a density-2 screen gives 4.
        borderWidth = a.getDimensionPixelSize(ResourceIds.Styleable.BorderView_thickness, borderWidth);
        borderStyle = a.getInteger(ResourceIds.Styleable.BorderView_shape, borderStyle);
        a.recycle();
      }
    }
    updatePaint();
  }

  private void updatePaint () {
    borderPaint = PaintUtils.createFillPaint(borderColor);
  }

  protected void onDraw (Canvas canvas) {
    // Any shape value other than 0, 1 or 2 draws nothing.
    if (borderStyle == BORDER_STYLE_FRAME) {
      PaintUtils.drawFrame(canvas, borderPaint, 0, 0, getWidth() - 1, getHeight() - 1, borderWidth);
    } else if (borderStyle == BORDER_STYLE_VERTICAL) {
      // The bar is centred, so in a 100 px tall view with 4 px thickness it starts at y 48.
      PaintUtils.drawHorizontalBar(canvas, borderPaint, (getHeight() - borderWidth) / 2, 0, getWidth() - 1, borderWidth);
    } else if (borderStyle == BORDER_STYLE_HORIZONTAL) {
      PaintUtils.drawVerticalBar(canvas, borderPaint, (getWidth() - borderWidth) / 2, 0, getHeight() - 1, borderWidth);
    }
  }



  private static final int BORDER_STYLE_FRAME = 0;
  private static final int BORDER_STYLE_VERTICAL = 1;
  private static final int BORDER_STYLE_HORIZONTAL = 2;
}
