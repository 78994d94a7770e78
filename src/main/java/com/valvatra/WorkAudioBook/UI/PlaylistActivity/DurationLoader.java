package com.valvatra.WorkAudioBook.UI.PlaylistActivity;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds mpeg audio under folder in the media store and matches it to items by its path relative to
 * folder. Each duration is stored into durationMs.
 */
public final class DurationLoader
{
	public static void loadDurations (
			Context context,
			String folder,
			ArrayList<PlaylistItem> items)
	{
		HashMap<String, PlaylistItem> hashMap =
			new HashMap<String, PlaylistItem>(items.size());

		for (PlaylistItem item: items)
			hashMap.put(item.fileName, item);

		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		final String what[] = new String[] {
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.DURATION
		};

		final String filter[] = new String[] {
			folder + "%"
		};

		Cursor cursor = context.getContentResolver().query(
				uri,
				what,
				MediaStore.Audio.Media.MIME_TYPE + " like 'audio/mpeg%' AND " + MediaStore.Audio.Media.DATA + " like ?",
				filter,
				null);

		// A failed query leaves every duration unchanged.
		if (cursor == null)
			// query failed
			return;

		while (cursor.moveToNext()) {
		   String path = cursor.getString(0);
		   long duration = cursor.getLong(1);
		   // A row no longer than folder has no relative name.
		   if (path.length() <= folder.length())
		   		continue;
		   PlaylistItem item =
		   	hashMap.get(path.substring(folder.length()));
		   if (item != null)
		   	item.durationMs = duration;
		}

		cursor.close();
	}
}
