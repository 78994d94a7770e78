/*
 * Holds one playlist line with its original position, file name, display name, check state and
 * duration in milliseconds.
 */
package com.valvatra.WorkAudioBook.UI.PlaylistActivity;

public final class PlaylistItem
{
	public int index;
	public String fileName, displayName;
	public boolean selected;
	public long durationMs;

	public PlaylistItem (int index, String fileName)
	{
		this.index = index;
		this.fileName = fileName;

		// Only the text after the last dot is cut: "a.b.mp3" shows as "a.b", and a name with no
		// dot is shown whole.
		int lastDot = fileName.lastIndexOf('.');
		displayName =
			lastDot < 0
				? fileName
				: fileName.substring(0, lastDot);
	}

	@Override
	public String toString ()
	{
		return displayName;
	}
}
