/*
 * Holds one timed caption: start and end seconds, an index, a level and an initially empty text
 * buffer. toString prints them on one line, with both times formatted by TimeFormat. The nested
 * comparator orders captions by start time.
 */
package com.valvatra.WorkAudioBook.layout;

import com.valvatra.WorkAudioBook.text.TimeFormat;

import java.util.Comparator;

public final class Caption {
	public double startTime, endTime;
	public int index;
	public int level;
	public StringBuilder text;

	public Caption(double startTime, double endTime, int index, int level) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.index = index;
		this.level = level;
		this.text = new StringBuilder();
	}

	@Override
	public String toString() {
		return TimeFormat.formatSecondsHms(startTime) + "/" + index + " - "
		    + TimeFormat.formatSecondsHms(endTime) + " H" + level + ": " + text;
	}

	public static class StartComparator implements Comparator<Caption> {
		@Override
		public int compare(Caption o1, Caption o2) {
			return compareCues(o1, o2);
		}

		public int compareCues(Caption cue1, Caption cue2) {
			// When start times are equal, the index decides, so tied captions sort by ascending
			// index.
			if (cue1.startTime == cue2.startTime)
				return cue1.index - cue2.index;
			else
				return org.apache.commons.lang.math.NumberUtils.compare(cue1.startTime, cue2.startTime);
		}
	}
}
