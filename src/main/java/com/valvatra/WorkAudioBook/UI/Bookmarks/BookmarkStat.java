/*
 * Holds a tag's bookmark count and percentage share; the constructor sets only the tag, and
 * callers fill in the rest.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import com.valvatra.WorkAudioBook.bookmark.Tag;

public final class BookmarkStat {

	public Tag tag;
	public int count;
	public double percentage;

	public BookmarkStat(Tag tag) {
		this.tag = tag;
	}

}
