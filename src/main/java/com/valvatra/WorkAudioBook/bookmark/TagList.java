/*
 * Holds tags both in a list kept in display order and in a map keyed by code, and add and remove
 * update both. findByCode falls back to the tag with the empty code, which createDefaults
 * registers as the default entry. createDefaults builds six tags with labels from string
 * resources, then sorts the list by topOffset. add does not sort, so callers that add tags must
 * call sortTags to restore the order.
 */
package com.valvatra.WorkAudioBook.bookmark;

import android.content.Context;

import com.valvatra.WorkAudioBook.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class TagList
{
    public ArrayList<Tag> tags;
    public HashMap<String, Tag> byCode;

    private static Tag.ByTopOffsetComparator topOffsetComparator = new Tag.ByTopOffsetComparator();

    public static TagList createDefaults(Context context)
    {
        TagList result = new TagList();

        // The empty-code tag is the fallback for unknown codes and is not a grade, so bookmarks
        // with unknown tags are left out of the enabled-tag counts and exports.
        result.add(new Tag(
                "",
                context.getString(R.string.BookmarkTag_Default),
                false,
                0xff8fbc8f,
                0,
                3 * 11 + 1));

        // HARD, MID and EASY are the only grade tags, and they share topOffset 3.
        result.add(new Tag(
                "HARD",
                context.getString(R.string.BookmarkTag_Hard),
                true,
                0xffff7f50,
                1,
                3));

        result.add(new Tag(
                "MID",
                context.getString(R.string.BookmarkTag_Mid),
                true,
                0xffffd700,
                2,
                3));

        result.add(new Tag(
                "EASY",
                context.getString(R.string.BookmarkTag_Easy),
                true,
                0xff9acd32,
                3,
                3));

        // GRAM and QUOT are not grades.
        result.add(new Tag(
                "GRAM",
                context.getString(R.string.BookmarkTag_Gram),
                false,
                0xffee82ee,
                4,
                2 * 11 + 2));

        result.add(new Tag(
                "QUOT",
                context.getString(R.string.BookmarkTag_Quot),
                false,
                0xffffa500,
                5,
                2 * 11 + 7));

        // The sorted order is EASY, HARD, MID (topOffset 3, tied and ordered by code), then GRAM
        // (24), QUOT (29), then the default (34).
        result.sortTags();

        return result;
    }

    public TagList()
    {
        tags = new ArrayList<Tag>();
        byCode = new HashMap<String, Tag>();
    }

    public void add(Tag tag)
    {
        tags.add(tag);
        // Adding a second tag with the same code replaces the first in byCode, while both stay in
        // tags.
        byCode.put(tag.code, tag);
    }

    public void sortTags()
    {
        Collections.sort(tags, topOffsetComparator);
    }

    public void remove(Tag tag)
    {
        // Tag does not override equals, so only this exact instance is removed from the list.
        tags.remove(tag);
        byCode.remove(tag.code);
    }

    public Tag findByCode(String code)
    {
        Tag result = byCode.get(code);
        // Returns null if no tag with the empty code has been added.
        return result != null ? result : byCode.get("");
    }

}
