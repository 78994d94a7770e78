/*
 * A bookmark category: its code, label, color, drawing paint, list position and vertical offset,
 * plus the isGrade and includeInPlayback flags that bookmark filtering reads. Tags are ordered by
 * topOffset with ties broken by code, or by order alone.
 */
package com.valvatra.WorkAudioBook.bookmark;

import android.graphics.Paint;

import java.util.Comparator;

public final class Tag
{
    public String code, label;
    public boolean isGrade;
    public int color;
    public int order;
    public int topOffset;
    /**
     * Neither constructor sets paint, so it starts as null.
     */
    public Paint paint;
    /**
     * The full constructor leaves this false, so a new tag is excluded from findNearest until the
     * flag is set.
     */
    public boolean includeInPlayback;

    public String describe()
    {
        return code + " (" + label + ")";
    }

    public static class ByTopOffsetComparator implements Comparator<Tag>
    {
        public int compare(Tag o1, Tag o2)
        {
            // A null code throws only when two topOffsets are equal.
            return compareByTopOffsetThenCode(o1, o2);
        }

        private int compareByTopOffsetThenCode(Tag x, Tag y)
        {
            // Lower topOffset sorts first. Ties fall back to code, so distinct codes never compare
            // equal.
            if (x.topOffset == y.topOffset)
                return x.code.compareTo(y.code);
            else if (x.topOffset < y.topOffset)
                return -1;
            else
                return 1;
        }
    }

    public static class ByOrderComparator implements Comparator<Tag>
    {
        public int compare(Tag o1, Tag o2)
        {
            return compareByOrder(o1, o2);
        }

        private int compareByOrder(Tag x, Tag y)
        {
            // Equal orders compare as 0, and because Collections.sort is stable, such tags keep
            // their existing relative order.
            if (x.order < y.order)
                return -1;
            else if (x.order == y.order)
                return 0;
            else
                return 1;
        }
    }

    /**
     * All fields keep Java defaults: null strings, false flags and zero numbers.
     */
    public Tag() { }

    public Tag(String code, String label, boolean isGrade, int color, int order, int topOffset)
    {
        this.code = code;
        this.label = label;
        this.isGrade = isGrade;
        this.color = color;
        this.order = order;
        this.topOffset = topOffset;
    }

}
