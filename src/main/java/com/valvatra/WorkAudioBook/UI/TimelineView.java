/*
 * A horizontal time bar for an audio file. It draws the file length as a track colored before,
 * inside and after the play range, frames the visible time range with a bracket, and marks the
 * start of each subtitle line. Callers push state through the setters, optionally wrapped in
 * beginUpdate and endUpdate so that several changes redraw once. A touch and a drag are turned
 * into seconds: a time label with nearby subtitle text goes to the scrub listener, and a position
 * offset by half the visible span goes to the position listener. recalcPixels caches the bracket's
 * pixel bounds and refreshes them on size, duration or range changes.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvatra.WorkAudioBook.ResourceIds;
import com.valvatra.WorkAudioBook.layout.Caption;
import com.valvatra.WorkAudioBook.layout.LineList;
import com.valvatra.WorkAudioBook.layout.SubtitleFile;
import com.valvatra.WorkAudioBook.text.DoubleRange;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.text.TimeFormat;
import com.valvatra.WorkAudioBook.util.DisplayHelper;
import com.valvatra.WorkAudioBook.util.PaintUtils;

/**
 * Шкала времени.
 */
public final class TimelineView extends View {
    /* Интерфейсы */

    public interface PositionListener {
        /**
         * Вызывается при выборе позиции на шкале.
         * @param seconds Новое значение позиции внутри аудио-файла
         */
        public void onPositionChanged(double seconds);
    }

    /**
     * onScrubStart fires on touch down and onScrubEnd on up or cancel, with onLabelChanged called
     * in between while the finger is inside the bar. All three fire only when a duration is set.
     */
    public interface ScrubListener {
        public void onScrubStart();
        public void onLabelChanged(String text);
        public void onScrubEnd();
    }

    /* Данные состояния */

    // Слушатель, получающий новую позицию во время движения по шкале
    public PositionListener seekListener;

    // Слушатель, вызываемый на начало и конец движения по шкале
    public ScrubListener scrubListener;

    /**
     * The setters compare both ranges by reference. A caller must pass a new DoubleRange object
     * for a change to take effect.
     */
    private DoubleRange playRange = DoubleRange.zero();
    private DoubleRange  visibleRange = DoubleRange.zero(); // Видимый диапазон

    private SubtitleFile subtitles;

    // При значении > 0 изменения не вызывают перерисовку view
    private int updateLock;

    // Параметры состояния
    private double totalDuration; // Длительность файла
    /**
     * recalcPixels derives these two bounds from visibleRange and totalDuration, and onDraw reads
     * them.
     */
    private int highlightStart; // Начальный пиксель для прямоугольной области
    private int highlightEnd; // Конечный пиксель для прямоугольной области (включая)

    // Метрики
    private int inset;
    private int handleOverhang; // Выступ рамки видимого диапазона за пределы шкалы
    private int handleWidth;
    private int minSelectionWidth;
    private int minRangeWidth;
    private int hoverTolerance; // Допуск по X для показа текста субтитра
    private int markerWidth;
    private int markerHalfHeight;

    // Ползунок
    private Paint selectedPaint; // Часть шкалы до диапазона воспроизведения
    private Paint playedPaint; // Диапазон воспроизведения
    private Paint unplayedPaint; // Часть шкалы после диапазона воспроизведения
    private Paint handlePaint; // Рамка видимого диапазона
    private Paint markerPaint; // Маркер для начала субтитра
    private Paint bgEnabledPaint;
    private Paint bgDisabledPaint;
    private int barHeight;
    /* Public */

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setBackgroundDrawable(null); // Отключить фон
        setFocusable(true);
        setFocusableInTouchMode(true);

        // The context must be an Activity because of this cast. All metrics are converted from dp
        // to pixels once. Only barHeight can be overridden, by the rulerHeight attribute.
        DisplayHelper dp = new DisplayHelper((Activity)context);
        inset =          dp.dpToPx(1);
        handleOverhang = dp.dpToPx(6);
        handleWidth =    dp.dpToPx(4);
        minSelectionWidth = dp.dpToPx(2);
        minRangeWidth =  dp.dpToPx(5);
        hoverTolerance = dp.dpToPx(16);
        markerWidth =    dp.dpToPx(2);
        markerHalfHeight=dp.dpToPx(3);
        barHeight=       dp.dpToPx(4);

        bgEnabledPaint =    PaintUtils.createFillPaint(0xFF696969); // Фон
        bgDisabledPaint =    PaintUtils.createFillPaint(0xFFC0C0C0); // Фон

        selectedPaint =    PaintUtils.createFillPaint(0xFFBEF4D1);
        playedPaint =    PaintUtils.createFillPaint(0xFF80C7DE);
        unplayedPaint =       PaintUtils.createFillPaint(0xFFF5F5F5);
        handlePaint =        PaintUtils.createFillPaint(0xFF696969); // Граница рамки
        markerPaint =       PaintUtils.createFillPaint(0xFF000000); // Маркер

        if (attrs != null){
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.TimelineView);
            barHeight = a.getDimensionPixelSize(ResourceIds.Styleable.TimelineView_rulerHeight, barHeight);
            a.recycle();
        }
    }

    /** Включает пакетный режим обновления: перерисовка откладывается до вызова {@link #endUpdate()}.
     */
    public void beginUpdate(){ updateLock++; }

    /** Выключает пакетный режим обновления и перерисовывает view, когда все блоки закрыты.
     */
    public void endUpdate(){
        // Each call must pair with a beginUpdate. Nested blocks defer the redraw, and invalidate
        // runs once when the outermost block closes.
        --updateLock;
        if (updateLock == 0) invalidate();
    }

    /** Устанавливает длительность аудио-файла, задающую масштаб шкалы.
     */
    public void setDuration(double duration){
        if (duration == totalDuration) return;
        this.totalDuration = duration;
        recalcPixels();
        if (updateLock == 0) invalidate();
    }

    /** Устанавливает диапазон воспроизведения.
     */
    public void setPlayRange(DoubleRange seconds){
        if (seconds == playRange) return;
        playRange = seconds;
        if (updateLock == 0) invalidate();
    }

    /** Устанавливает интервал времени для отображения на шкале времени.
     */
    public void setVisibleRange(DoubleRange range){
        if (range == visibleRange) return;
        int prevStart = highlightStart;
        int prevEnd = highlightEnd;
        visibleRange = range;
        recalcPixels();
        // The view redraws only if the bracket's pixel bounds moved. Range shifts that round to
        // the same pixels skip invalidate.
        if (updateLock == 0 && (highlightStart != prevStart || highlightEnd != prevEnd)) invalidate();
    }

    public void setSubtitles(SubtitleFile subtitles) {
        if (subtitles == this.subtitles) return;
        this.subtitles = subtitles;
        if (updateLock == 0) invalidate();
    }

    /**
     * Пересчитывает пиксельные границы видимого диапазона.
     */
    private void recalcPixels(){
        // Skipped while the duration is zero or the view has no usable width. onSizeChanged calls
        // it again once the size is known.
        if (totalDuration == 0) return;
        int innerWidth = getWidth() - 2; // Ширина визуальной области
        if (innerWidth <= 0) return;

        double start = visibleRange.start / totalDuration; // Начало подсвеченной области
        // Times map proportionally over width minus 2 pixels. For example, a 402-pixel view with a
        // 100 s duration and a visible range of 25–50 s gives innerWidth 400, highlightStart 100
        // and highlightEnd 200 + 2 = 202.
        highlightStart = (int)((double)innerWidth * start) + 1 - 1;
        double end = visibleRange.end / totalDuration; // Конец подсвеченной области
        highlightEnd = (int)((double)innerWidth * end) + 1 + 1;

        // Минимальная ширина рамки
        if (highlightEnd - highlightStart + 1 < minRangeWidth){
            // A bracket narrower than minRangeWidth is rebuilt around its midpoint at exactly that
            // width. The start is clamped at 0, so it never goes negative.
            highlightStart = Math.max(0, (highlightStart + highlightEnd) / 2 - minRangeWidth / 2);
            highlightEnd = highlightStart + minRangeWidth - 1;
        }
    }

    public void notifyPosition(double seconds){
        if (seekListener != null) seekListener.onPositionChanged(seconds);
    }

    public void notifyScrubStart(){
        if (scrubListener != null) scrubListener.onScrubStart();
    }

    public void notifyLabel(String text){
        if (scrubListener != null) scrubListener.onLabelChanged(text);
    }

    public void notifyScrubEnd(){
        if (scrubListener != null) scrubListener.onScrubEnd();
    }

    /* Android callbacks */

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Защита для нулевых размеров
        if (getWidth() <= 0 || getHeight() <= 0) return;
        recalcPixels();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // The parent is told not to intercept, so a horizontal drag inside a scrolling
            // container keeps reaching this view.
            case MotionEvent.ACTION_DOWN:
                // Запретить родителю перехватывать касания
                getParent().requestDisallowInterceptTouchEvent(true);
                onTouchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void onTouchDown(MotionEvent e){
        if (totalDuration == 0) return;
        notifyScrubStart();
        handlePixel((int) e.getX());
    }

    /**
     * Обрабатывает перетаскивание.
     */
    private void onTouchMove(MotionEvent e) {
        if (totalDuration == 0) return;
        // The update block defers any invalidate from setters called while the move is handled,
        // giving at most one redraw per move event.
        beginUpdate();
        int pixel = (int) e.getX();
        handlePixel(pixel);
        endUpdate();
    }

    private void onTouchUp(){
        if (totalDuration == 0) return;
        notifyScrubEnd();
    }

    private void handlePixel(int pixel){
        updateHoverLabel(pixel);
        seekToPixel(pixel);
    }

    private void updateHoverLabel(int pixel){
        // Touches on the outer border columns produce no label.
        if (pixel <= 0 || pixel >= getWidth() - 1) return;
        int innerWidth = getWidth() - 2; // Ширина визуальной области
        double seconds = totalDuration * pixel / (double)innerWidth;
        String timeText = TimeFormat.formatSecondsOptionalHours(seconds); // Время

        boolean hasSub = subtitles != null && subtitles.textIndex != null && subtitles.textIndex.size() > 0; // Есть ли субтитры
        if (hasSub){
            LineList textIndex = subtitles.textIndex;
            // findIndex is used as an insertion point for seconds: 0 takes the first line, size()
            // takes the last, and otherwise the closer of the two neighbouring start times wins.
            // For example, with neighbours at 10 s and 14 s and seconds 11, 1 < 3 picks the
            // earlier line.
            int index = textIndex.findIndex(seconds);

            // Ближайший к позиции субтитр
            Caption line;
            if (index == 0) {
                line = textIndex.lines.get(0);
            }
            else if (index == textIndex.size()) {
                line = textIndex.lines.get(index - 1);
            }
            else {
                Caption next = textIndex.lines.get(index);
                Caption prev = textIndex.lines.get(index - 1);
                line = seconds - prev.startTime < next.startTime - seconds ? prev : next;
            }

            double startX = line.startTime / totalDuration; // Начало субтитра
            startX = innerWidth * startX;
            // Subtitle text is appended only when the chosen line's start marker is within
            // hoverTolerance pixels of the touch. The line must also overlap the visible range
            // widened by 5% of its span on each side, so a 20 s visible range allows 1 s either
            // side.
            double tolerance = (visibleRange.end - visibleRange.start) * 0.05;
            if (Math.abs(pixel - ((int)startX + 1)) < hoverTolerance &&
                    line.endTime + tolerance > visibleRange.start && line.startTime - tolerance < visibleRange.end){
                timeText += "\n" + TextUtils2.ellipsize(line.text.toString(), 80, "..");
            }
        }
        notifyLabel(timeText);
    }

    private void seekToPixel(int pixel) {
        if (totalDuration == 0 || visibleRange.isEmpty() || pixel <= 0 || pixel >= getWidth() || !isEnabled()) return;
        // The pixel maps to seconds over the inner width, then half the visible span is
        // subtracted. For example, width 402, duration 100 s, pixel 201 and a 10 s span give 100 *
        // 200 / 400 = 50, minus 5 gives 45, with negative results clamped to 0.
        double seconds = totalDuration * (pixel - 1) / (double)(getWidth() - 2); // Позиция в секундах
        seconds -= (visibleRange.end - visibleRange.start) / 2; // Поставить курсор по центру
        if (seconds < 0) seconds = 0;
        notifyPosition(seconds);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The bar is centered vertically inside an inset frame, and width excludes the inset on
        // both sides.
        int top = (getHeight() - barHeight) / 2;
        int width = getWidth() - inset * 2; // Ширина визуальной области

        // Рисование окантовки
        PaintUtils.drawFrame(canvas, isEnabled() ? bgEnabledPaint : bgDisabledPaint, 0, top, getWidth() - 1, top + barHeight - 1, inset);

        int wholeX = inset; // Левый пиксель шкалы (инсет)
        int wholeXEnd = inset + width - 1; // Правый пиксель шкалы (инсет)
        int wholeY = top + inset; // Верхняя часть шкалы
        int wholeYEnd = top + barHeight - inset - 1; // Нижняя часть шкалы

        if (totalDuration == 0 || playRange.isEmpty()) {
            // Без диапазона воспроизведения вся шкала закрашивается одним цветом
            PaintUtils.fillRect(canvas, unplayedPaint, wholeX, wholeY, wholeXEnd, wholeYEnd);
        } else {
            int selectedWidth; // Ширина части шкалы до диапазона воспроизведения
            int donePixelsEnd; // Конечный пиксель диапазона воспроизведения
            // A play range starting at or past the end fills the whole track with the before-range
            // color.
            if (playRange.start >= totalDuration) {
                donePixelsEnd = selectedWidth = width; // Диапазон за концом файла
            } else {
                // Ограничить позиции длительностью до перевода в пиксели
                double start = Math.min(totalDuration - 0.1, playRange.start);
                // Clamping to totalDuration - 0.1 keeps each ratio below 1, so the computed pixels
                // stay below width.
                selectedWidth = (int)((double)width * (start / totalDuration));
                double done = Math.min(totalDuration - 0.1, playRange.end);
                donePixelsEnd = (int)((double)width * (done / totalDuration));
                // A play range narrower than minSelectionWidth pixels is stretched to that width
                // and shifted left if it would run past the end. For example, width 300,
                // minSelectionWidth 2 and selectedWidth 299 become 298..299.
                if (donePixelsEnd - selectedWidth + 1 < minSelectionWidth){
                    if (selectedWidth + minSelectionWidth > width){
                        selectedWidth = width - minSelectionWidth;
                        donePixelsEnd = width - 1;
                    }
                    else{
                        donePixelsEnd = selectedWidth + minSelectionWidth - 1;
                    }
                }
            }

            // The three fills cover pixels 0 to selectedWidth - 1, selectedWidth to donePixelsEnd,
            // and the rest. Each fill is skipped when its part is empty.
            if (selectedWidth > 0) PaintUtils.fillRect(canvas, selectedPaint, wholeX, wholeY, wholeX + selectedWidth - 1, wholeYEnd);
            if (donePixelsEnd > selectedWidth)
                PaintUtils.fillRect(canvas, playedPaint, wholeX + selectedWidth, wholeY, wholeX + donePixelsEnd, wholeYEnd);
            if (width > donePixelsEnd + 1) PaintUtils.fillRect(canvas, unplayedPaint, wholeX + donePixelsEnd + 1, wholeY, wholeXEnd, wholeYEnd);
        }

        if (totalDuration != 0 && !visibleRange.isEmpty()){
            // The bracket is drawn only if it starts inside the view. Its right-hand corner pieces
            // are skipped once highlightEnd is past the view, while the horizontal edges are
            // clipped to the view width.
            if (highlightStart < getWidth()){
                int top1 = top - handleOverhang;
                int bottom1 = top + barHeight + handleOverhang - 1;
                PaintUtils.drawVerticalBar(canvas, handlePaint, highlightStart, top1, top1 + handleWidth - 1, inset);
                PaintUtils.drawVerticalBar(canvas, handlePaint, highlightStart, bottom1 - handleWidth + 1, bottom1, inset);
                PaintUtils.drawHorizontalBar(canvas, handlePaint, top1, highlightStart, Math.min(getWidth(), highlightEnd), inset);
                PaintUtils.drawHorizontalBar(canvas, handlePaint, bottom1 - inset + 1, highlightStart, Math.min(getWidth(), highlightEnd), inset);

                if (highlightEnd < getWidth()) {
                    PaintUtils.drawVerticalBar(canvas, handlePaint, highlightEnd, top1, top1 + handleWidth - 1, inset);
                    PaintUtils.drawVerticalBar(canvas, handlePaint, highlightEnd, bottom1 - handleWidth + 1, bottom1, inset);
                }
            }

            // Рисование маркера для начала фразы
            boolean hasSub = subtitles != null && subtitles.textIndex != null && subtitles.textIndex.size() > 0; // Есть ли субтитры
            if (hasSub) {
                int top2 = top - markerHalfHeight;
                int bottom2 = top + markerHalfHeight + inset - 1;
                // The break at the first line starting past the file end stops the loop, so any
                // lines after it are never drawn. This relies on the lines being in start-time
                // order.
                for (Caption line : subtitles.textIndex.lines) {
                    if (line.startTime > totalDuration) break; // Фразы за концом файла
                    double startX = line.startTime / totalDuration; // Начало фразы
                    PaintUtils.drawVerticalBar(canvas, markerPaint, inset + (int) ((double)width * startX), top2, bottom2, markerWidth);
                }
            }
        }
    }
}
