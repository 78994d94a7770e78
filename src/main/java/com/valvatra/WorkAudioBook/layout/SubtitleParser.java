/*
 * Parses an HTML-like subtitle text in which an audio comment with start and end attributes opens
 * each timed block. A block ends at a /audio comment, at the next audio comment or at the end of
 * the range. parseRange walks the tags once and tracks bold, italic, underline, heading height and
 * the two break flags; it splits each block into parts where these flags change. Flags set before
 * a block carry into it. The cursor and comment bounds are fields shared by parseRange, readCue
 * and readAttribute, so overlapping calls on one instance would corrupt each other.
 */
package com.valvatra.WorkAudioBook.layout;

import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.text.Pair;
import com.valvatra.WorkAudioBook.text.TagScanner;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.util.HashMap;
import java.util.Locale;

/// Parses audio subtitle files.
public final class SubtitleParser {
	/**
	 * tagStart is the index of the current tag's < and position is the scan cursor. limit is the
	 * index of the current comment's closing -->, and it bounds readCue and readAttribute.
	 */
	private int tagStart;
	private int position;
	private int limit;

	/**
	 * Used as sets, with null values: line-break tags and block tags. SrtParser reads them too.
	 */
	public static HashMap<String, Object> breakTags = new HashMap<String, Object>();
	public static HashMap<String, Object> blockTags;

	static {
		breakTags.put("br", null);
		breakTags.put("td", null);
		breakTags.put("th", null);

		blockTags = new HashMap<String, Object>();
		blockTags.put("div", null);
		blockTags.put("hr", null);
		blockTags.put("li", null);
		blockTags.put("p", null);
		blockTags.put("address", null);
		blockTags.put("article", null);
		blockTags.put("aside", null);
		blockTags.put("audio", null);
		blockTags.put("blockquote", null);
		blockTags.put("canvas", null);
		blockTags.put("dd", null);
		blockTags.put("dt", null);
		blockTags.put("fieldset", null);
		blockTags.put("figcaption", null);
		blockTags.put("figure", null);
		blockTags.put("footer", null);
		blockTags.put("form", null);
		blockTags.put("header", null);
		blockTags.put("hgroup", null);
		blockTags.put("noscript", null);
		blockTags.put("output", null);
		blockTags.put("pre", null);
		blockTags.put("section", null);
		blockTags.put("video", null);
	}

	/// Parses Audio Subtitle file.
	public SubtitleFile parseSubtitle(String fileName, String charsetName) {
		SubtitleFile res = new SubtitleFile();
		res.fileName = fileName;
		try {
			// Unlike SrtParser, this keeps line endings exactly as read.
			res.text = FileUtils.readTextFile(fileName, charsetName, 0);
			parseRange(res, 0, res.text.length(), new WordFlags(), true);
			res.sortBlocks();
			res.textIndex = new LineList(res);
		} catch (Exception e) {
			ExceptionLogger.logException(e, fileName);
			res.error = e.getMessage();
		}
		return res;
	}

	/**
	 * With addToFile false, the method returns the first block only if a /audio comment closes it
	 * before another audio comment or the end of the range; otherwise it returns null. The limit
	 * parameter hides the field of the same name, which is why comment ends go to this.limit.
	 */
	public SubtitleBlock parseRange(SubtitleFile file, int offset, int limit,
	    WordFlags flags, boolean addToFile) {
		final String str = file.text;
		WordFlags curFlags = new WordFlags(flags);
		position = offset;
		SubtitleBlock cue = null;
		while (true) {
			position = TextUtils2.indexOfCharBounded(str, '<', position, limit);
			if (position < 0)
				break;
			tagStart = position;
			position++;
			// The first word after <!-- is the comment name. An unterminated comment stops the
			// scan.
			if (position + 3 <= limit
			    && str.substring(position, position + 3).equals("!--")) {
				position = position + 3;
				this.limit = TextUtils2.indexOfStringBounded(str, "-->", position, limit);
				if (this.limit < 0)
					break;
				int tagEnd = TextUtils2.indexOfSpaceBounded(str, position, this.limit);
				if (tagEnd < 0)
					tagEnd = this.limit;
				String commentName = str.substring(position, tagEnd).toLowerCase(Locale.US);
				position = tagEnd;
				if (commentName.equals("audio")) {
					// An audio comment closes any open block just before itself, so a block with
					// no /audio ends where the next one begins.
					if (cue != null) {
						cue.endOffset = tagStart - cue.startOffset;
						cue.textLength = cue.endOffset - cue.prefixLength;
						if (!addToFile)
							break;
						file.addBlock(cue);
					}
					cue = readCue(str);
					if (cue != null) {
						// The new block's first part takes the current flags, and then the
						// one-shot break flags are cleared.
						cue.addPart(new WordPosition(0, new WordFlags(curFlags)));
						curFlags.setNoLineBreak(false);
						curFlags.setNoPageBreak(false);
					}
				} else
					if (commentName.equals("/audio")) {
						if (cue != null) {
							// The closing comment counts in endOffset but not in textLength.
							cue.endOffset = this.limit + 3 - cue.startOffset;
							cue.textLength = tagStart - (cue.startOffset + cue.prefixLength);
							if (!addToFile)
								return cue;
							file.addBlock(cue);
							cue = null;
						}
					}
				// Moves past -->; comments with other names are skipped whole.
				position = this.limit + 3;
				continue;
			}
			boolean closing = false;
			if (position < limit && str.charAt(position) == '/') {
				closing = true;
				position++;
			}
			int tagEnd = TextUtils2.indexOfAnyCharOrSpaceBounded(str,
			    TagScanner.tagTerminators, position, limit);
			if (tagEnd < 0)
				break;
			String tagName = str.substring(position, tagEnd).toLowerCase(Locale.US);
			position = tagEnd;
			position = TagScanner.findTagEnd(str, position, limit);
			if (position < 0)
				break;
			boolean changed = false;
			// Formatting tags follow the same rules as in SrtParser. They update curFlags even
			// outside a block, but parts are added only while a block is open.
			if (tagName.equals("b") || tagName.equals("strong")) {
				if (!closing && !curFlags.isBold()) {
					curFlags.setBold(true);
					changed = true;
				} else
					if (closing && curFlags.isBold()) {
						curFlags.setBold(false);
						changed = true;
					}
			} else
				if (tagName.equals("i") || tagName.equals("em")) {
					if (!closing && !curFlags.isItalic()) {
						curFlags.setItalic(true);
						changed = true;
					} else
						if (closing && curFlags.isItalic()) {
							curFlags.setItalic(false);
							changed = true;
						}
				} else
					if (tagName.equals("u")) {
						if (!closing && !curFlags.isUnderline()) {
							curFlags.setUnderline(true);
							changed = true;
						} else
							if (closing && curFlags.isUnderline()) {
								curFlags.setUnderline(false);
								changed = true;
							}
					} else
						if (tagName.length() == 2 && tagName.charAt(0) == 'h'
						    && tagName.charAt(1) >= '1' && tagName.charAt(1) <= '6') {
							int height = tagName.charAt(1) - '0';
							if (!closing && curFlags.getHeight() != height)
								curFlags.setHeight(height);
							else
								if (closing && curFlags.getHeight() > 0)
									curFlags.setHeight(0);
							curFlags.setNoPageBreak(true);
							changed = true;
						} else
							if (breakTags.containsKey(tagName)) {
								curFlags.setNoLineBreak(true);
								changed = true;
							} else
								if (blockTags.containsKey(tagName)) {
									curFlags.setNoPageBreak(true);
									changed = true;
								} else
									if (tagName.equals("head") || tagName.equals("script")
									    || tagName.equals("style")) {
										if (!closing) {
											String closingTag = "</" + tagName + ">";
											position = TextUtils2.indexOfStringIgnoreCase(str,
											    closingTag, position, limit);
											if (position < 0)
												break;
											position = position + closingTag.length();
										}
									}
			if (cue != null && changed) {
				// A change at the very start of the text merges into the latest part instead of
				// adding an empty one.
				int partOffset = tagStart - cue.getTextStart();
				if (partOffset > 0)
					cue.addPart(new WordPosition(partOffset, new WordFlags(curFlags)));
				else
					cue.getPart(cue.getPartCount() - 1).flags.mergeFrom(curFlags);
				curFlags.setNoLineBreak(false);
				curFlags.setNoPageBreak(false);
			}
		}
		// A block still open when the range ends is closed at the range limit.
		if (cue != null && addToFile) {
			cue.endOffset = limit - cue.startOffset;
			cue.textLength = limit - (cue.startOffset + cue.prefixLength);
			file.addBlock(cue);
		}
		return null;
	}

	/**
	 * Reads the attributes between the comment name and -->; only start and end are used, and a
	 * later duplicate overrides an earlier one. prefixLength covers the whole comment, so the text
	 * begins right after -->; start="00:00:01.250" end="00:00:03.000" gives 1.25 to 3.0.
	 */
	private SubtitleBlock readCue(String str) {
		double startTime = -1;
		double endTime = -1;
		while (position < limit) {
			Pair<String, String> attr = readAttribute(str);
			if (attr == null)
				break;
			String attrName = attr.key.toLowerCase(Locale.US);
			if (attrName.equals("start")) {
				startTime = parseTimestamp(attr.value);
			} else
				if (attrName.equals("end")) {
					endTime = parseTimestamp(attr.value);
				}
		}
		if (startTime < 0 || endTime < 0 || endTime <= startTime)
			return null;
		SubtitleBlock cue = new SubtitleBlock();
		cue.startOffset = tagStart;
		cue.prefixLength = limit + 3 - cue.startOffset;
		cue.startTime = startTime;
		cue.endTime = endTime;
		return cue;
	}

	/**
	 * Needs exactly 12 characters; "00:01:05.020" gives 65.02, and anything else returns -1.
	 */
	private double parseTimestamp(String str) {
		if (str.length() == 12 && str.charAt(2) == ':' && str.charAt(5) == ':'
		    && (str.charAt(8) == '.' || str.charAt(8) == ',')) {
			try {
				int hours = Integer.parseInt(str.substring(0, 2));
				int minutes = Integer.parseInt(str.substring(3, 5));
				int seconds = Integer.parseInt(str.substring(6, 8));
				int millis = Integer.parseInt(str.substring(9, 12));
				return ((hours * 60 + minutes) * 60 + seconds) + millis / 1000.0;
			} catch (Exception e) {
			}
		}
		return -1;
	}

	/**
	 * Reads one name or name=value pair starting at position and stops at limit. A value may be
	 * double-quoted, single-quoted, or run to the next space; a missing closing quote takes
	 * everything up to limit. A name with no = gets an empty value and leaves position on the next
	 * name. Returns null only when nothing but spaces remains.
	 */
	private Pair<String, String> readAttribute(String str) {
		String key, value;
		position = TextUtils2.indexOfNonSpaceBounded(str, position, limit);
		if (position < 0) {
			position = limit;
			return null;
		}
		int p = TextUtils2.indexOfCharOrSpace(str, '=', position, limit);
		if (p < 0)
			p = limit;
		key = str.substring(position, p);
		position = p;
		if (position == limit)
			return new Pair<String, String>(key, "");
		if (str.charAt(position) != '=') {
			position = TextUtils2.indexOfNonSpaceBounded(str, position, limit);
			if (position < 0) {
				position = limit;
				return new Pair<String, String>(key, "");
			}
			if (str.charAt(position) != '=')
				return new Pair<String, String>(key, "");
		}
		position++;
		position = TextUtils2.indexOfNonSpaceBounded(str, position, limit);
		if (position < 0) {
			position = limit;
			return new Pair<String, String>(key, "");
		}
		char quote = str.charAt(position);
		if (quote == '\"' || quote == '\'')
			position++;
		if (quote == '\"' || quote == '\'') {
			p = TextUtils2.indexOfCharBounded(str, quote, position, limit);
		} else
			p = TextUtils2.indexOfSpaceBounded(str, position, limit);
		if (p < 0)
			p = limit;
		value = str.substring(position, p);
		position = p;
		if ((quote == '\"' || quote == '\'') && position < limit)
			position++;
		return new Pair<String, String>(key, value);
	}
}
