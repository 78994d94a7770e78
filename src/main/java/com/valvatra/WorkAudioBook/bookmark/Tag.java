package com.valvatra.WorkAudioBook.bookmark;

import android.graphics.Paint;

import java.util.Comparator;

public final class Tag
{
    public String code, label;
    public boolean exportable;
    public int color;
    public int order;
    public int priority;
    public Paint paint;
    public boolean searchable;

    public String describe()
    {
        // For example, code "HARD" with label "Hard" gives "HARD (Hard)".
        return code + " (" + label + ")";
    }

    public static class ByPriorityComparator implements Comparator<Tag>
    {
        public int compare(Tag o1, Tag o2)
        {
            return compareByPriorityThenCode(o1, o2);
        }

        private int compareByPriorityThenCode(Tag x, Tag y)
        {
            // Lower priority sorts first. Ties fall back to code, so distinct codes never compare
            // equal.
            if (x.priority == y.priority)
                return x.code.compareTo(y.code);
            else if (x.priority < y.priority)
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
            // Equal order compares as equal, and Collections.sort is stable, so such tags keep
            // their current relative order.
            if (x.order < y.order)
                return -1;
            else if (x.order == y.order)
                return 0;
            else
                return 1;
        }
    }

    /**
     * Leaves code null. The comparators and TagList.add need it set.
     */
    public Tag() { }

    public Tag(String code, String label, boolean exportable, int color, int order, int priority)
    {
        this.code = code;
        this.label = label;
        this.exportable = exportable;
        this.color = color;
        this.order = order;
        this.priority = priority;
    }

}
