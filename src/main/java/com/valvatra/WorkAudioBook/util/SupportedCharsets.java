/*
 * Filters two parallel string array resources, charset names and their display labels, down to the
 * pairs whose name the runtime supports. The pairs keep their order and their index pairing.
 */
package com.valvatra.WorkAudioBook.util;

import android.content.Context;
import android.content.res.Resources;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.Pair;

import java.nio.charset.Charset;
import java.util.ArrayList;

public final class SupportedCharsets
{
	public static Pair<String[], String[]> getSupportedCharsets( Context context )
	{
		Resources resources = context.getResources();
		String[] allValues = resources.getStringArray( R.array.Charsets_EntryValues );
		// The entries array must be at least as long as the values array, because both are read
		// with the same index.
		String[] allEntries = resources.getStringArray( R.array.Charsets_Entries );
		ArrayList<String> supportedValues = new ArrayList<>( allValues.length );
		ArrayList<String> supportedEntries = new ArrayList<>( allEntries.length );
		for( int i = 0; i < allValues.length; i++ )
		{
			if( Charset.isSupported( allValues[i] ) )
			{
				supportedValues.add( allValues[i] );
				supportedEntries.add( allEntries[i] );
			}
		}
		String[] values = new String[supportedValues.size()];
		String[] entries = new String[supportedEntries.size()];
		values = supportedValues.toArray( values );
		entries = supportedEntries.toArray( entries );
		// The pair holds the charset names first and the labels second.
		return new Pair<>( values, entries );
	}
}
