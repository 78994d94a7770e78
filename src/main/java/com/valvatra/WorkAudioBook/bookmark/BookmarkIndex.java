/*
 * Indexes bookmarks by tag code, one list per tag. The binary searches rely on each list being in
 * ascending start order, which sortAll establishes after add and insertSorted maintains.
 * indexOfTime locates a time in a list. Range methods start from it and walk forward to count,
 * delete or clip, with the static tolerance narrowing the range at both ends. findNearest merges
 * per-tag results for navigation. exportToHtml merges the lists by time, then tag, and writes them
 * as an HTML fragment.
 */
package com.valvatra.WorkAudioBook.bookmark;

import com.valvatra.WorkAudioBook.text.DoubleRange;
import com.valvatra.WorkAudioBook.text.TimeFormat;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class BookmarkIndex
{
    public HashMap<String, ArrayList<Bookmark>> byTag = new HashMap<String, ArrayList<Bookmark>>();
    /**
     * Shared by every index; measured in the same units as start and end.
     */
    public static double tolerance = 0.1;

    private static Bookmark.ByTimeComparator timeComparator = new Bookmark.ByTimeComparator();
    /**
     * indexOfTime writes its search time into this shared object, so calls must not run on several
     * threads at once.
     */
    private static Bookmark probe = new Bookmark();

    public BookmarkIndex()
    {
    }

    /**
     * Appends without ordering; call sortAll before any method that searches the list.
     */
    public void add(Bookmark bm)
    {
        ArrayList<Bookmark> arr = byTag.get(bm.tag);
        if (arr == null)
        {
            arr = new ArrayList<Bookmark>();
            byTag.put(bm.tag, arr);
        }

        arr.add(bm);
    }

    public void sortAll()
    {
        for (ArrayList<Bookmark> list : byTag.values())
            Collections.sort(list, timeComparator);
    }

    public void insertSorted(Bookmark bm)
    {
        ArrayList<Bookmark> arr = byTag.get(bm.tag);
        if (arr == null)
        {
            arr = new ArrayList<Bookmark>();
            byTag.put(bm.tag, arr);
        }

        // Example: with starts 1, 5 and 9, inserting 7 makes binarySearch return -3, and ~(-3) = 2
        // places it before 9. An equal start throws instead.
        int idx = Collections.binarySearch(arr, bm, timeComparator);
        if (idx >= 0)
            throw new IllegalArgumentException("SortedByTime already has bookmark with this TimeStart.");

        arr.add(~idx, bm);
    }

    public void remove(Bookmark bm)
    {
        ArrayList<Bookmark> arr = byTag.get(bm.tag);
        if (arr == null)
            throw new IllegalArgumentException("SortedByTime doesn't have bookmark with this Tag.");

        // The match is by start only, so whichever bookmark in this tag has an equal start is
        // removed, even if it is not bm itself.
        int idx = Collections.binarySearch(arr, bm, timeComparator);

        if (idx < 0)
            throw new IllegalArgumentException("SortedByTime doesn't have bookmark with this TimeStart.");

        arr.remove(idx);
    }

    public ArrayList<Bookmark> getByTag(String tag)
    {
        return byTag.get(tag);
    }

    // Index of the bookmark starting at or covering the given time, else the insertion point.
    public int indexOfTime(ArrayList<Bookmark> arr, double time)
    {
        probe.start = time;
        int idx = Collections.binarySearch(arr, probe, timeComparator);

        if (idx < 0)
        {
            // Example: with spans 1-3 and 5-8, time 6 gives insertion point 2, and since 8 >= 6
            // the result is 1. Time 4 stays at 1 because 3 < 4.
            idx = ~idx;
            if (idx > 0 && arr.get(idx - 1).end >= time)
                idx--;
        }

        return idx;
    }

    // Closest bookmark after (forward) or before the given time over all tags included in
    // playback.
    public Bookmark findNearest(TagList tagList, double time, boolean forward, double totalTime)
    {
        Bookmark result = null;
        for (Tag tag : tagList.tags)
        {
            if (tag.includeInPlayback)
            {
                ArrayList<Bookmark> arr = byTag.get(tag.code);

                if (arr == null)
                    continue;

                int idx = indexOfTime(arr, time);
                Bookmark bm;

                if (forward)
                {
                    if (idx == arr.size())
                        continue;

                    bm = arr.get(idx);

                    // The candidate is skipped when time is more than tolerance past its start or
                    // within tolerance of its end. With tolerance 0.1 and span 5-8, time 5.05
                    // keeps it, while 5.5 moves to the next bookmark.
                    if (time > bm.start + tolerance || time > bm.end - tolerance)
                    {
                        idx++;
                        if (idx == arr.size())
                            continue;

                        bm = arr.get(idx);
                    }

                    // Forward jumps ignore bookmarks that start within 0.3 of the end of the
                    // audio.
                    if (bm.start > totalTime - 0.3)
                        continue;

                    // Going forward, the earliest start across all included tags wins.
                    if (result == null || bm.start < result.start)
                        result = bm;
                }
                else
                {
                    // A time past every start steps back to the last bookmark, and an empty list
                    // gives -1 here.
                    if (idx == arr.size())
                        idx--;

                    if (idx < 0)
                        continue;

                    bm = arr.get(idx);

                    // Skips to the previous bookmark when time is at or inside the candidate, so
                    // stepping back leaves the current span.
                    if (time < bm.start + tolerance || time < bm.end - tolerance)
                    {
                        idx--;
                        if (idx < 0)
                            continue;

                        bm = arr.get(idx);
                    }

                    // Going backward, the latest end across tags wins.
                    if (result == null || bm.end > result.end)
                        result = bm;
                }
            }
        }

        return result;
    }

    public int totalCount()
    {
        int result = 0;
        for (ArrayList<Bookmark> arr : byTag.values())
            result += arr.size();

        return result;
    }

    public int countInRange(DoubleRange range)
    {
        int result = 0;
        for (ArrayList<Bookmark> arr : byTag.values())
            result += countInRangeList(range, arr);

        return result;
    }

    public int countInRangeForTag(DoubleRange range, String tag)
    {
        ArrayList<Bookmark> arr = byTag.get(tag);
        if (arr != null)
            return countInRangeList(range, arr);

        return 0;
    }

    public int countInRangeList(DoubleRange range, ArrayList<Bookmark> arr)
    {
        if (arr.size() == 0)
            return 0;

        int result = 0;
        // Counting starts at range.start plus tolerance, so a bookmark covering that point counts.
        // It stops at the first start after range.end minus tolerance: for range 10-20, the starts
        // counted run up to 19.9.
        int i = indexOfTime(arr, range.start + tolerance);
        while (i < arr.size())
        {
            Bookmark bm = arr.get(i);
            if (bm.start > range.end - tolerance)
                break;
            result++;
            i++;
        }

        return result;
    }

    public int countInRangeForEnabledTags(DoubleRange range, TagList tagList)
    {
        int result = 0;
        for (Map.Entry<String, ArrayList<Bookmark>> entry : byTag.entrySet())
        {
            // Unknown codes are judged by the fallback tag's isGrade flag.
            if (tagList.findByCode(entry.getKey()).isGrade)
                result += countInRangeList(range, entry.getValue());
        }

        return result;
    }

    public void removeInRange(DoubleRange range)
    {
        for (ArrayList<Bookmark> arr : byTag.values())
            removeInRangeList(range, arr);
    }

    public void removeInRangeForTag(DoubleRange range, String tag)
    {
        ArrayList<Bookmark> arr = byTag.get(tag);
        if (arr != null)
            removeInRangeList(range, arr);
    }

    public void removeInRangeList(DoubleRange range, ArrayList<Bookmark> arr)
    {
        if (arr.size() == 0)
            return;

        int i = indexOfTime(arr, range.start + tolerance);
        while (i < arr.size())
        {
            Bookmark bm = arr.get(i);
            if (bm.start > range.end - tolerance)
                break;
            // The index is not advanced because the removal shifts the next bookmark into position
            // i.
            arr.remove(i);
        }
    }

    public void removeInRangeForEnabledTags(DoubleRange range, TagList tagList)
    {
        for (Map.Entry<String, ArrayList<Bookmark>> entry : byTag.entrySet())
            if (tagList.findByCode(entry.getKey()).isGrade)
                removeInRangeList(range, entry.getValue());
    }

    public void clipRangeForEnabledTags(DoubleRange range, TagList tagList)
    {
        for (Map.Entry<String, ArrayList<Bookmark>> entry : byTag.entrySet())
            if (tagList.findByCode(entry.getKey()).isGrade)
                clipRangeList(range, entry.getValue());
    }

    public void clipRangeList(DoubleRange range, ArrayList<Bookmark> arr)
    {
        if (arr.size() == 0)
            return;

        Bookmark bm;

        // Shrinks the range in place to the gap around its start. Example: spans 2-4 and 6-9 with
        // range 3-10 give i = 0, start becomes 4 and end becomes 6, so the range is 4-6.
        int i = indexOfTime(arr, range.start);
        // A start after every bookmark that no span covers leaves the range unchanged.
        if (i == arr.size())
            return;

        bm = arr.get(i);
        // True only when indexOfTime found a span starting at or covering range.start, not a bare
        // insertion point.
        if (bm.start <= range.start && bm.end >= range.start)
        {
            range.start = bm.end;
            // When the covering span is the last one, only the start moves.
            if (i == arr.size() - 1)
                return;
            bm = arr.get(i + 1);
        }

        if (bm.start < range.end)
            range.end = bm.start;
    }

    public void clipRangeForTag(DoubleRange range, String tag)
    {
        ArrayList<Bookmark> arr = byTag.get(tag);
        if (arr != null)
            clipRangeList(range, arr);
    }

    public static class ExportStats
    {
        public int added;
        public int blank;
        public int overlapped;
    }

    public ExportStats exportToHtml(String outputName, TagList tagList, String prolog, String epilog, boolean enabledTagsOnly, boolean skipEmptyBookmarks, boolean allowHtmlInNotes)
            throws IOException
    {
        ExportStats result = new ExportStats();

        ArrayList<Bookmark> all = new ArrayList<Bookmark>(totalCount());
        for (Map.Entry<String, ArrayList<Bookmark>> entry : byTag.entrySet())
        {
            Tag tag = tagList.findByCode(entry.getKey());
            // Unknown codes are judged by the fallback tag that findByCode returns.
            if (!enabledTagsOnly || tag.isGrade)
                all.addAll(entry.getValue());
        }

        // Sorting the merged list interleaves all tags in time order, so the overlap test below
        // compares neighbours across tags.
        Collections.sort(all, new Bookmark.ByTimeThenTagComparator());

        StringBuilder sb = new StringBuilder();

        sb.append(prolog);
        Bookmark prev = null;
        for (Bookmark bm : all)
        {
            String note = bm.note.trim();
            if (skipEmptyBookmarks && note.equals(""))
            {
                result.blank++;
                continue;
            }
            else if (prev != null && prev.end > bm.start)
            {
                result.overlapped++;
                continue;
            }

            sb.append("<!--audio start=\"").append(TimeFormat.formatSecondsHmsMillis(bm.start)).append("\" end=\"").append(TimeFormat.formatSecondsHmsMillis(bm.end)).append("\"-->");
            sb.append("<p>");
            if (note.equals(""))
                sb.append("-");
            else
            {
                if (!allowHtmlInNotes)
                    note = note.replace("&", "&amp;").replace("<", "&lt;");
                sb.append(note);
            }
            sb.append("<!--/audio-->");
            sb.append("\r\n");
            result.added++;
            prev = bm;
        }
        sb.append(epilog);

        // The whole document is built in memory and then written in one call as UTF-8.
        FileUtils.writeTextFile(outputName, "UTF-8", sb.toString());

        return result;
    }

}
