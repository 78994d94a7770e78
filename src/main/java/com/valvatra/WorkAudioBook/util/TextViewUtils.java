/*
 * Maps points in a TextView to character offsets, and scrolls so that a given offset's line is at
 * the top, both through the view's text Layout. Each method returns -1 or does nothing while the
 * layout has not been built.
 */
package com.valvatra.WorkAudioBook.util;

import android.text.Layout;
import android.widget.TextView;

public final class TextViewUtils {

    public static int getFirstVisibleCharOffset(TextView textView) {
        // Probes two thirds of a line below the top edge so the point falls inside the topmost
        // visible line, e.g. a 30 px line height probes y = 20.
        return getCharOffsetAt(
                textView, 0, textView.getLineHeight() * 2 / 3
        );
    }

    public static int getCharOffsetAt(TextView textView, int x, int y) {
        return getCharOffsetAtPoint(textView, x, y, textView.getScrollX(), textView.getScrollY());
    }

    public static int getCharOffsetAtPoint(TextView textView, int x, int y, int scrollX, int scrollY) {
        Layout layout = textView.getLayout();
        if (layout == null)
            return -1;
        int textLen = textView.getText().length();
        if (textLen == 0)
            return -1;
        // Converts view coordinates to layout coordinates by adding the scroll offset and
        // subtracting the padding; points inside the padding clamp to 0.
        x += scrollX - textView.getTotalPaddingLeft();
        if (x < 0)
            x = 0;
        y += scrollY - textView.getTotalPaddingTop();
        if (y < 0)
            y = 0;
        int line = layout.getLineForVertical(y);
        int tappedIndex = layout.getOffsetForHorizontal(line, x);
        // An offset at the very end of the text is pulled back to the last character, e.g. a
        // 10-character text gives at most 9.
        return tappedIndex < textLen ? tappedIndex : textLen - 1;
    }

    public static void scrollToLine(TextView textView, int charPos) {
        Layout layout = textView.getLayout();
        if (layout == null)
            return;
        int line = layout.getLineForOffset(charPos);
        // Scrolls vertically so that line's top is at the view's top, and resets horizontal scroll
        // to 0.
        textView.scrollTo(0, layout.getLineTop(line));
    }

}
