/*
 * Fake media provider for tests. install stores path and duration pairs in a static list and
 * registers this class under the media authority. Every query then returns those rows in a cursor
 * with the columns asked for, so rows must match a two-column projection such as path and
 * duration.
 */
package com.valvatra.WorkAudioBook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/** Test media store: the audio rows a test adds, answered to any query of the "media" authority. */
public final class MediaStoreRows extends ContentProvider {
    private static final ArrayList<Object[]> rows = new ArrayList<>();

    /** Registers the provider with the given rows: path, duration in ms. */
    public static void install(Object... pathsAndDurations) {
        rows.clear();
        // Arguments come in pairs, path then duration; an odd count throws
        // ArrayIndexOutOfBoundsException on the last path.
        for (int i = 0; i < pathsAndDurations.length; i += 2)
            rows.add(new Object[] {pathsAndDurations[i], pathsAndDurations[i + 1]});
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows)
            if (args == null || ((String) row[0]).startsWith(args[0].replace("%", "")))
                cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
