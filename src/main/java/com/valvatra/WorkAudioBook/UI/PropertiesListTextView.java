/*
 * Draws a two-column list of name and value rows, with names right-aligned against a shared column
 * edge and values left-aligned after it and cut to the remaining width. Items arrive through
 * setItems. layoutItems measures the widest name, computes the column position and builds one
 * single-line layout per text, caching them on each item; onDraw then only translates the canvas
 * and draws the cached layouts. Layout is redone whenever the list instance or the view size
 * changes.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.valvatra.WorkAudioBook.ResourceIds;
import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.PaintUtils;

import java.util.ArrayList;

/** Для каждого свойства рисуются два текста: название свойства выравнивается по правому краю своей колонки, а значение - по левому. */
public final class PropertiesListTextView extends View {
  public PropertiesListTextView (Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    loadAttributes(ctx, attrs);
  }

  private void loadAttributes (Context ctx, AttributeSet attrs) {
    setFocusable(false);

    int nameColor;
    int valueColor;

    {
      // The context must be an Activity, otherwise this cast throws.
      DisplayHelper displayHelper = new DisplayHelper((Activity) ctx);

      this.textSize = displayHelper.dpToPx(14);
      nameColor = Color.BLACK;
      valueColor = Color.BLACK;

      if (attrs != null) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, ResourceIds.Styleable.PropertiesListTextView);
        this.textSize = a.getDimensionPixelSize(ResourceIds.Styleable.PropertiesListTextView_textSize, this.textSize);
        nameColor = a.getColor(ResourceIds.Styleable.PropertiesListTextView_textColorNames, nameColor);
        valueColor = a.getColor(ResourceIds.Styleable.PropertiesListTextView_textColorValues, valueColor);
        a.recycle();
      }

      labelPaint = new TextPaint(PaintUtils.createTextPaint(nameColor, Typeface.SANS_SERIF, this.textSize));
      valuePaint = new TextPaint(PaintUtils.createTextPaint(valueColor, Typeface.SANS_SERIF, this.textSize));

      padding = displayHelper.dpToPx(1);
      // Gaps scale with text size, so at 42 px text the column gap is 14 px and the row gap 10 px.
      columnGap = this.textSize / 3;
      rowGap = this.textSize / 4;
    }
  }

  public void setItems (ArrayList<PropertyItem> items) {
    // Only a different list instance triggers relayout; passing the same list again after changing
    // its contents does nothing.
    if (this.items == items) { return; }
    this.items = items;
    layoutItems();
    invalidate();
  }

  public int getContentHeight () {
    if ((items == null) || (items.size() == 0)) {
      return 2 * rowGap;
    }

    // Gives the height needed for all rows, e.g. 3 items at 42 px text with a 10 px row gap: 20 +
    // 3 * 52 = 176.
    return 2 * rowGap + items.size() * (textSize + rowGap);
  }

  protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    layoutItems();
    invalidate();
  }

  private void layoutItems () {
    // Without items or before the view has a width there is nothing to measure, and onSizeChanged
    // repeats this once a size is known.
    if (items == null) { return; }
    if (getWidth() <= 0) { return; }

    float labelMaxWidth = 0;
    for (PropertyItem item : items) {
      float labelWidth = labelPaint.measureText(item.title);
      if (labelWidth > labelMaxWidth) {
        labelMaxWidth = labelWidth;
      }
    }

    // Adding one pixel before the truncating cast keeps the widest name from being clipped.
    int labelWidthInt = (int) (labelMaxWidth + 1);
    // Example: width 600, widest name 120.3 (121 after rounding), gap 14 and padding 3 give value
    // width 445 and valueColumnX 138, so values drawn from 152 end at 597, one padding short of
    // the right edge.
    int valueWidth = getWidth() - columnGap - columnGap - padding - padding - labelWidthInt;
    valueColumnX = columnGap + labelWidthInt + padding;

    for (PropertyItem item : items) {
      item.titleLayout = new BoringLayout(item.title, labelPaint, labelWidthInt, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, new BoringLayout.Metrics(), false);
      // The value layout ellipsizes at the item's position once the text exceeds valueWidth; the
      // name layout needs no ellipsis, as its width already fits the widest name.
      item.valueLayout = new BoringLayout(item.value, valuePaint, valueWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, new BoringLayout.Metrics(), false, item.ellipsize, valueWidth);
    }
  }




  public static final class PropertyItem {
    public String title;
    public String value;
    public TextUtils.TruncateAt ellipsize;

    private BoringLayout titleLayout;
    private BoringLayout valueLayout;

    public PropertyItem (String title, String value) {
      this.title = title;
      this.value = value;
      // Long values are cut at the end by default.
      ellipsize = TextUtils.TruncateAt.END;
    }

    public PropertyItem (String title, String value, TextUtils.TruncateAt ellipsize) {
      this.title = title;
      this.value = value;
      this.ellipsize = ellipsize;
    }
  }




  protected void onDraw (Canvas canvas) {
    if (items == null) { return; }
    // The same value serves as the row pitch and as the first row's offset.
    int y = rowGap + textSize;

    // Заголовки свойств
    {
      canvas.save();
      // Names end at valueColumnX minus the gap, 124 in the example above.
      canvas.translate(valueColumnX - columnGap, y);
        for (PropertyItem item : items) {
          float labelWidth = labelPaint.measureText(item.title);
          // Shifting left by the name's own width makes each name end at the same x, which
          // right-aligns it.
          canvas.translate(-labelWidth, 0);

          item.titleLayout.draw(canvas);

          // This undoes the left shift and moves down one row pitch.
          canvas.translate(labelWidth, y);
        }
      canvas.restore();
    }

    // Значения свойств
    {
      canvas.save();
      canvas.translate(valueColumnX + columnGap, y);

        for (PropertyItem item : items) {
          item.valueLayout.draw(canvas);
          // Values all start at one x, so only a vertical step is needed.
          canvas.translate(0, y);
        }

      canvas.restore();
    }
  }




  private ArrayList<PropertyItem> items;
  private int valueColumnX;

  private int padding;
  private int columnGap;
  private int rowGap;

  private int textSize;
  private TextPaint labelPaint;
  private TextPaint valuePaint;
}
