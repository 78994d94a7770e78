/*
 * An immutable report on one download in the queue. The constructor sets each final field once and
 * nothing changes it afterwards, so a reader always sees one consistent report.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

/**
 * Progress of the file being downloaded: its index in the queue and its name, the bytes read so
 * far (negative: nothing read yet) and the part done (negative: the length is unknown).
 */
public final class DownloadProgress {
	public final int index;
	public final String name;
	public final long bytes;
	public final double fraction;

	public DownloadProgress(int index, String name, long bytes, double fraction) {
		this.index = index;
		this.name = name;
		this.bytes = bytes;
		this.fraction = fraction;
	}
}
