/*
 * Describes one timed subtitle block as offsets into its file's text, plus parts that each begin
 * at an offset inside the block's text. A single part is kept in its own field; when a second part
 * arrives, both move into a list.
 */
package com.valvatra.WorkAudioBook.layout;

import java.util.ArrayList;
import java.util.Comparator;

public final class SubtitleBlock {
	/**
	 * startOffset is absolute in the file text. endOffset is a length from startOffset,
	 * prefixLength is the distance to the first text character, and textLength is the length of
	 * the text.
	 */
	public int startOffset, endOffset, prefixLength, textLength;
	public double startTime, endTime;

	private ArrayList<WordPosition> parts;
	private WordPosition singlePart; // [0 .. 1]

	public int getTextStart() {
		return startOffset + prefixLength;
	}

	public int getTextEnd() {
		// Inclusive index of the last text character; for empty text it is one less than
		// getTextStart.
		return (startOffset + prefixLength) + textLength - 1;
	}

	public int getPartCount() {
		if (parts != null)
			return parts.size();
		return singlePart != null ? 1 : 0;
	}

	public void addPart(WordPosition part) {
		if (parts != null)
			parts.add(part);
		else
			if (singlePart != null) {
				parts = new ArrayList<WordPosition>(2);
				parts.add(singlePart);
				parts.add(part);
				singlePart = null;
			} else
				singlePart = part;
	}

	public WordPosition getPart(int index) {
		if (parts != null && index >= 0 && index < parts.size())
			return parts.get(index);
		if (singlePart != null && index == 0)
			return singlePart;
		throw new IllegalArgumentException("Subtitle has " + getPartCount()
		    + " TextPart's, position " + index + " is out of range.");
	}

	/**
	 * True only when some part has a height above 0, which the parsers set from h1 to h6 tags.
	 */
	public boolean hasText() {
		if (parts != null) {
			for (WordPosition part : parts) {
				if (part.flags.getHeight() > 0)
					return true;
			}
		} else {
			if (singlePart != null && singlePart.flags.getHeight() > 0)
				return true;
		}
		return false;
	}

	public static class StartTimeComparator implements Comparator<SubtitleBlock> {
		@Override
		public int compare(SubtitleBlock o1, SubtitleBlock o2) {
			return compareStartTimes(o1, o2);
		}

		public int compareStartTimes(SubtitleBlock cue1, SubtitleBlock cue2) {
			return Double.compare(cue1.startTime, cue2.startTime);
		}
	}
}
