/*
 * Maps a content Uri to a file system path by its host and handles three hosts. It returns null
 * for any other host and whenever a path cannot be found.
 */
package com.valvatra.WorkAudioBook.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public final class FilePathResolver
{
	public static String getPathFromUri( Context context, Uri uri )
	{
		String authority = uri.getHost();
		if( authority == null )
			return null;
		if( authority.equals( "com.estrongs.files" ) )
		{
			// ES File Explorer
			return uri.getPath();
		}
		else if( authority.equals( "media" ) )
		{
			// media store: read the file path column
			ContentResolver resolver = context.getContentResolver();
			Cursor query = resolver.query( uri, new String[] { MediaStore.Files.FileColumns.DATA }, null, null, null );
			if( query != null )
			{
				String result;
				// Only the first row is read, an empty result gives null, and the cursor is closed
				// before returning.
				if( query.moveToFirst() )
					result = query.getString( 0 );
				else
					result = null;
				query.close();
				return result;
			}
			else
			{
				return null;
			}
		}
		else if( authority.equals( "com.android.externalstorage.documents" ) )
		{
			// path has the form /document/<volume>:<relative path>
			String path = uri.getPath();
			if( path == null )
				return null;
			String prefix = "/document/";
			if( !path.startsWith( prefix ) )
				return null;
			// The colon is searched for only after the prefix, and a path without one is rejected.
			int colon = path.indexOf( ':', prefix.length() );
			if( colon == -1 )
				return null;
			String storageType = path.substring( prefix.length(), colon );
			String relative = path.substring( colon + 1 );
			// Example: /document/primary:Music/a.mp3 becomes the external storage directory joined
			// with Music/a.mp3, while /document/ABCD-1234:Books/b.txt becomes
			// /storage/ABCD-1234/Books/b.txt.
			if( storageType.equals( "primary" ) )
				return FileUtils.combinePath( Environment.getExternalStorageDirectory().getAbsolutePath(), relative );
			else
				return "/storage/" + storageType + "/" + relative;
		}
		else
		{
			return null;
		}
	}
}
