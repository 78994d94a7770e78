package com.valvatra.WorkAudioBook.util;

import android.graphics.Canvas;

public interface CanvasRenderer {
    int getItemHeight();

    /**
     * Draws the item at index onto the given canvas.
     */
    void draw(Canvas surface, int index);
}
