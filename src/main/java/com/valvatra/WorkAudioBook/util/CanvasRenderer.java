package com.valvatra.WorkAudioBook.util;

import android.graphics.Canvas;

public interface CanvasRenderer {
    int getScrollX();

    /**
     * Draws the content scrolled by scrollOffset pixels onto the given canvas.
     */
    void draw(Canvas canvas, int scrollOffset);
}
