/*
 * Reads an SRT file into a SubtitleFile in two passes. The first pass walks each block's number
 * line, time line and text, and records the block's offsets and times. The second pass scans each
 * block's text for newlines and formatting tags and splits it into parts, each carrying the flags
 * in force where it starts. The blocks are then sorted by start time and the text index is built.
 * A failure is logged and stored in the result's error field instead of being thrown.
 */
package com.valvatra.WorkAudioBook.layout;

import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.text.TagScanner;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.util.Locale;

/// Parses SRT file.
/// All methods are thread-safe.
public final class SrtParser {

	/**
	 * When collapseMarkup is true, only tags split parts; when false, every newline inside a
	 * block's text also starts a new part.
	 */
	public static SubtitleFile loadSubtitle(String fileName, String charsetName,
	    boolean collapseMarkup) {
		SubtitleFile res = new SubtitleFile();
		res.fileName = fileName;
		try {
			// CRLF and lone CR become LF, so the blank-line separator can be found as two LF
			// characters and the stored text matches the offsets.
			res.text = FileUtils.readTextFile(fileName, charsetName, 0)
			    .replace("\r\n", "\n").replace('\r', '\n');
			parseBlocks(res, collapseMarkup);
			res.sortBlocks();
			res.textIndex = new LineList(res);
		} catch (Exception e) {
			ExceptionLogger.logException(e, fileName);
			res.error = e.getMessage();
		}
		return res;
	}

	private static void parseBlocks(SubtitleFile subtitles, boolean collapseMarkup) {
		String str = subtitles.text;
		int p = 0;
		int positionOfTimes, positionOfFirstLineEnd, positionOfFirstLineBegin;

		// p is the start of a block's number line; the first LF ends that line and the second ends
		// the time line. A missing or unparsable time line stops the loop, so no block after it is
		// read.
		while (true) {
			positionOfTimes = TextUtils2.indexOfChar(str, '\n', p);
			if (positionOfTimes < 0)
				break;
			else
				positionOfFirstLineBegin = positionOfTimes + 1;

			positionOfFirstLineEnd = TextUtils2.indexOfChar(str, '\n',
			    positionOfFirstLineBegin);
			if (positionOfFirstLineEnd < 0)
				break;

			SubtitleBlock cue = parseTimeLine(str, positionOfFirstLineBegin,
			    positionOfFirstLineEnd);
			if (cue == null)
				break;
			// Now at the first text character. For "1\n00:00:01,000 --> 00:00:02,500\nHi\n\n" with
			// p = 0, text starts at 32, endTextPosition is 34, textLength is 2 and the next p is
			// 36.
			positionOfFirstLineEnd++;

			cue.startOffset = p;
			cue.prefixLength = (positionOfFirstLineEnd - p);

			int endTextPosition = TextUtils2.indexOfString(str, "\n\n",
			    positionOfFirstLineEnd);

			if (endTextPosition < 0)
				endTextPosition = str.length();

			// endOffset and textLength are lengths, measured from the block start and from the
			// text start. A last block with no trailing blank line runs to the end of the text.
			cue.endOffset = endTextPosition - p;
			cue.textLength = endTextPosition - positionOfFirstLineEnd;
			subtitles.addBlock(cue);

			if (endTextPosition == str.length())
				break;

			p = endTextPosition + 2;
		}

		// Every block begins with a part at text offset 0. limit is one past the last text
		// character, so all scans stay inside the block.
		for (SubtitleBlock block : subtitles.blocks) {
			block.addPart(new WordPosition(0, new WordFlags(true)));
			int scanPos = block.getTextStart();
			int limit = block.getTextEnd() + 1;
			WordFlags flags = new WordFlags();
			while (true) {
				int tagPos;
				if (collapseMarkup) {
					tagPos = TextUtils2.indexOfCharBounded(str, '<', scanPos, limit);
				} else {
					tagPos = TextUtils2.indexOfAnyCharBounded(str, breakChars, scanPos,
					    limit);
				}
				if (tagPos < 0)
					break;
				scanPos = tagPos + 1;
				// a line break always starts a new part
				if (str.charAt(tagPos) == '\n') {
					// The newline part starts at the newline itself and copies the current flags.
					block.addPart(new WordPosition(tagPos - block.getTextStart(),
					    new WordFlags(flags, true)));
					continue;
				}
				boolean closing = false;
				if (scanPos < limit && str.charAt(scanPos) == '/') {
					closing = true;
					scanPos++;
				}

				int nameEnd = TextUtils2.indexOfAnyCharOrSpaceBounded(str,
				    TagScanner.tagTerminators, scanPos, limit);

				if (nameEnd < 0)
					break;
				String tagName = str.substring(scanPos, nameEnd).toLowerCase(Locale.US);
				// scanPos moves past the end of the tag. An unterminated tag name or tag stops
				// scanning this block, but not the others.
				scanPos = TagScanner.findTagEnd(str, nameEnd, limit);
				if (scanPos < 0)
					break;
				boolean modified = false;
				// Bold, italic and underline count only when the tag really changes the state, so
				// a repeated opening tag or an unmatched closing tag adds no part.
				if (tagName.equals("b") || tagName.equals("strong")) {
					if (!closing && !flags.isBold()) {
						flags.setBold(true);
						modified = true;
					} else
						if (closing && flags.isBold()) {
							flags.setBold(false);
							modified = true;
						}
				} else
					if (tagName.equals("i") || tagName.equals("em")) {
						if (!closing && !flags.isItalic()) {
							flags.setItalic(true);
							modified = true;
						} else
							if (closing && flags.isItalic()) {
								flags.setItalic(false);
								modified = true;
							}
					} else
						if (tagName.equals("u")) {
							if (!closing && !flags.isUnderline()) {
								flags.setUnderline(true);
								modified = true;
							} else
								if (closing && flags.isUnderline()) {
									flags.setUnderline(false);
									modified = true;
								}
						} else
							if (tagName.length() == 2 && tagName.charAt(0) == 'h'
							    && tagName.charAt(1) >= '1' && tagName.charAt(1) <= '6') {
								// For h1 to h6, an opening tag sets the height to its digit and
								// any closing heading tag resets it to 0. A part with the
								// no-page-break flag is added even when the height stays the same.
								int height = tagName.charAt(1) - '0';
								if (!closing && flags.getHeight() != height)
									flags.setHeight(height);
								else
									if (closing && flags.getHeight() > 0)
										flags.setHeight(0);
								flags.setNoPageBreak(true);
								modified = true;
							} else
								if (SubtitleParser.breakTags.containsKey(tagName)) {
									flags.setNoLineBreak(true);
									modified = true;
								} else
									if (SubtitleParser.blockTags.containsKey(tagName)) {
										flags.setNoPageBreak(true);
										modified = true;
									}
				// A tag at text offset 0 merges into the latest part instead of adding an empty
				// one. In "Hi <b>there</b>", parts start at 0, at 3 with bold, and at 11 without
				// bold.
				if (modified) {
					int offset = tagPos - block.getTextStart();
					if (offset > 0)
						block.addPart(new WordPosition(offset, new WordFlags(flags)));
					else
						block.getPart(block.getPartCount() - 1).flags.mergeFrom(flags);
					// The two break flags belong only to the part the tag starts, so they are
					// cleared after use.
					flags.setNoLineBreak(false);
					flags.setNoPageBreak(false);
				}
			}
		}
	}

	/**
	 * 29 is the length of "HH:MM:SS,mmm --> HH:MM:SS,mmm", and the end time starts 17 characters
	 * in. A block whose end is not after its start is rejected.
	 */
	private static SubtitleBlock parseTimeLine(String text, int begin, int end) {
		if (end - begin < 29)
			return null;
		double startTime = parseTime(text, begin);
		double endTime = parseTime(text, begin + 17);
		if (startTime < 0 || endTime < 0 || endTime <= startTime)
			return null;
		SubtitleBlock block = new SubtitleBlock();
		block.startTime = startTime;
		block.endTime = endTime;
		return block;
	}

	/**
	 * Reads HH:MM:SS, a comma or dot, then three millisecond digits at fixed offsets;
	 * "01:02:03,500" gives 3723.5. Wrong separators or unparsable fields return -1, which callers
	 * treat as invalid.
	 */
	private static double parseTime(String text, int begin) {
		if (text.charAt(begin + 2) != ':' || text.charAt(begin + 5) != ':'
		    || (text.charAt(begin + 8) != '.' && text.charAt(begin + 8) != ','))
			return -1;
		try {
			int hours, minutes, seconds, millis;
			hours = Integer.parseInt(text.substring(begin, begin + 2));
			minutes = Integer.parseInt(text.substring(begin + 3, begin + 5));
			seconds = Integer.parseInt(text.substring(begin + 6, begin + 8));
			millis = Integer.parseInt(text.substring(begin + 9, begin + 12));
			return ((hours * 60 + minutes) * 60 + seconds) + millis / 1000.0;
		} catch (Exception e) {
			return -1;
		}
	}

	private static final char[] breakChars = { '\n', '<' };
}
