/*
 * Pairs a tag with a count and renders it as the tag's description, an en dash, then the count.
 */
package com.valvatra.WorkAudioBook.UI.Bookmarks;

import com.valvatra.WorkAudioBook.bookmark.Tag;

public final class BookmarkListItem {

	public Tag tag;
	public int count;

	public BookmarkListItem(Tag tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		return tag.describe() + " \u2013 " + count;
	}

}
