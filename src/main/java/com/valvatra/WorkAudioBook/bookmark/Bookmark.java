/*
 * A time span with a tag code and a one-line note, plus comparators that order spans by start, by
 * tag, or by start with ties broken by tag.
 */
package com.valvatra.WorkAudioBook.bookmark;

import java.util.Comparator;

public final class Bookmark
{
    public String note = "";
    /**
     * The note is trimmed and any line breaks become spaces, so it always stays on one line; a
     * null value throws.
     */
    public void setNote(String value) { note = value.trim().replace('\n', ' ').replace('\r', ' '); }

    public String tag;
    public double start, end;

    public static class ByTimeThenTagComparator implements Comparator<Bookmark>
    {
        public int compare(Bookmark x, Bookmark y)
        {
            // Equal starts fall back to tag order, so a null tag throws only when two starts
            // match.
            if (x.start != y.start)
                return org.apache.commons.lang.math.NumberUtils.compare(x.start, y.start);
            else
                return x.tag.compareTo(y.tag);
        }
    }

    public static class ByTimeComparator implements Comparator<Bookmark>
    {
        public int compare(Bookmark x, Bookmark y)
        {
            return org.apache.commons.lang.math.NumberUtils.compare(x.start, y.start);
        }
    }

    public static class ByTagComparator implements Comparator<Bookmark>
    {
        public int compare(Bookmark x, Bookmark y)
        {
            return x.tag.compareTo(y.tag);
        }
    }

}
