/*
 * Holds a parsed subtitle file: its whole text, the blocks found in it, and an error message when
 * loading failed. Blocks must be sorted with sortBlocks before findBlockIndex is used. The text
 * helpers cut one block part out of the text and turn parts into plain display text.
 */
package com.valvatra.WorkAudioBook.layout;

import com.valvatra.WorkAudioBook.text.TagScanner;
import com.valvatra.WorkAudioBook.text.TextUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class SubtitleFile {
	private static SubtitleBlock.StartTimeComparator timeComparator = new SubtitleBlock.StartTimeComparator();

	public String fileName;
	public String error;
	public String text;
	public ArrayList<SubtitleBlock> blocks = new ArrayList<SubtitleBlock>();
	public LineList textIndex;
	public String title;

	public int getBlockCount() {
		return blocks.size();
	}

	public void addBlock(SubtitleBlock block) {
		blocks.add(block);
	}

	public void sortBlocks() {
		// Collections.sort is stable, so blocks with equal start times keep their parse order.
		Collections.sort(blocks, timeComparator);
	}

	/**
	 * Binary search on start time. With no exact match, the block before the insertion point is
	 * chosen if it still covers the time, and otherwise the next block. With blocks at 0–2 s and
	 * 5–8 s, time 1 gives 0, time 3 gives 1, and time 10 gives 2, one past the end.
	 */
	public int findBlockIndex(double time) {
		SubtitleBlock blockToFind = new SubtitleBlock();
		blockToFind.startTime = time;
		int index = Collections.binarySearch(blocks, blockToFind, timeComparator);
		if (index < 0)
			index = ~index;
		else
			return index;
		if (index > 0) {
			SubtitleBlock block = blocks.get(index - 1);
			if (block.endTime >= time)
				index--;
		}
		return index;
	}

	public String getPartText(SubtitleBlock block, int index) {
		int start = block.getTextStart() + block.getPart(index).position;
		int end;
		// A part runs up to the next part's start; the last part runs to the end of the block's
		// text.
		if (block.getPartCount() > index + 1)
			end = block.getTextStart() + block.getPart(index + 1).position;
		else
			end = block.getTextStart() + block.textLength;
		return text.substring(start, end);
	}

	/**
	 * Drops tags, skips comments and turns img into one space; an unterminated comment or tag
	 * drops the rest of the part. Entities are decoded only when unescape is set, before runs of
	 * spaces are collapsed.
	 */
	public String getPartPlainText(SubtitleBlock block, int index, boolean unescape) {
		String part = getPartText(block, index);
		StringBuilder sb = new StringBuilder(part.length());
		int i = 0;
		int j;
		while (i < part.length()) {
			int n = TextUtils2.indexOfChar(part, '<', i);
			if (n >= 0) {
				if (n > i)
					sb.append(part, i, n);
				i = n + 1;
				if (i + 3 <= part.length()
				    && part.substring(i, i + 3).equals("!--")) {
					j = TextUtils2.indexOfString(part, "-->", i + 3);
					if (j >= 0) {
						i = j + 3;
						continue;
					} else
						break;
				}
				if (i < part.length() && part.charAt(i) == '/')
					i++;
				j = TextUtils2.indexOfAnyCharOrSpace(part, TagScanner.tagTerminators, i);
				if (j < 0)
					break;
				String tagName = part.substring(i, j).toLowerCase(Locale.US);
				i = j;
				j = TagScanner.findTagEnd(part, i, part.length());
				if (j < 0)
					break;
				i = j;
				if (tagName.equals("img"))
					sb.append(' ');
			} else {
				sb.append(part.substring(i));
				break;
			}
		}
		String res = sb.toString();
		if (unescape)
			res = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(res);
		res = TextUtils2.collapseSpaces(res, false);
		return res;
	}

	public String getBlockPlainText(SubtitleBlock block) {
		StringBuilder sbText = new StringBuilder();
		boolean spaceAdded = true;
		for (int i = 0; i < block.getPartCount(); i++) {
			String partText = getPartPlainText(block, i, true);
			WordFlags flags = block.getPart(i).flags;
			// A space goes before any part flagged no-line-break or no-page-break, unless the text
			// already ends in one; spaceAdded starts true, so no leading space is added.
			if (!spaceAdded && (flags.isNoLineBreak() || flags.isNoPageBreak())) {
				sbText.append(" ");
				spaceAdded = true;
			}
			if (partText.length() == 0
			    || (partText.length() == 1 && TextUtils2.isSpace(partText.charAt(0)) && spaceAdded))
				continue;
			if (spaceAdded && TextUtils2.isSpace(partText.charAt(0)))
				partText = partText.substring(1);
			sbText.append(partText);
			// Output is capped at 1000 characters: 997 are kept and three dots are appended.
			if (sbText.length() > 1000) {
				sbText.setLength(997);
				sbText.append("...");
				return sbText.toString();
			}
			spaceAdded = TextUtils2.isSpace(partText.charAt(partText.length() - 1));
		}
		return sbText.toString();
	}
}
