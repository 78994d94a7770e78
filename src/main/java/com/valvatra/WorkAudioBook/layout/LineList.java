/*
 * Builds a list of Caption lines from a subtitle file's blocks. It groups consecutive parts that
 * share the same nonzero WordFlags height into one Caption, then sorts the list so findIndex can
 * binary-search it. rebuild walks every part of every block in order and joins each part's plain
 * text through appendWord, which merges the spaces between parts. After any add, sortLines must
 * run before findIndex is used, because binary search needs sorted input.
 */
package com.valvatra.WorkAudioBook.layout;

import com.valvatra.WorkAudioBook.text.TextUtils2;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Structure to hold list of visible text lines.
 */
public final class LineList
{
	private static final Caption.StartComparator comparator = new Caption.StartComparator();

	public LineList()
	{
		lines = new ArrayList<Caption>();
	}

	public LineList(SubtitleFile file)
	{
		this();
		rebuild(file);
	}

	public int size()
	{
		return lines.size();
	}

	public void add(Caption caption)
	{
		lines.add(caption);
	}

	public void sortLines()
	{
		Collections.sort(lines, comparator);
	}

	/**
	 * Searches for line with given start time using binary search.
	 *
	 * @return index of found line or index of the first line with larger start time.
	 */
	public int findIndex(double time)
	{
		int index = Collections.binarySearch(lines, new Caption(time, 0.0, 0, 0), comparator);
		if (index >= 0)
		{
			return index;
		}
		else
		{
			// Collections.binarySearch returns minus the insertion point minus one when there is
			// no exact match, and ~index turns that back into the insertion point, e.g. -3 becomes
			// 2.
			return ~index;
		}
	}

	/**
	 * Iterates through the blocks of the subtitle file and rebuilds line list.
	 */
	public void rebuild(SubtitleFile file)
	{
		lines.clear();
		Caption line = null;
		for (SubtitleBlock block : file.blocks)
		{
			int partCount = block.getPartCount();
			for (int p = 0; p < partCount; ++p)
			{
				WordFlags flags = block.getPart(p).flags;
				int level = flags.getHeight();
				// A change in height closes the open line, so parts of different heights never
				// share a Caption.
				if ((line != null) && (line.level != level))
				{
					add(line);
					line = null;
				}
				if (line == null)
				{
					// Parts with height 0 start no line and are left out of every Caption.
					if (level > 0)
					{
						line = new Caption(block.startTime, block.endTime, p, level);
					}
				}
				if (line != null)
				{
					appendWord(line.text, file.getPartPlainText(block, p, true), p, flags);
					// Each appended part moves the line's end to its block's end, so a line that
					// spans several blocks ends where its last block ends.
					line.endTime = block.endTime;
				}
			}
		}
		if (line != null)
		{
			add(line);
		}
		sortLines();
	}

	private static void appendWord(StringBuilder sb, String word, int partIndex, WordFlags flags)
	{
		// An empty builder counts as ending in a space, so no leading space is ever added.
		boolean currentEndsWithSpace = (sb.length() == 0 || sb.charAt(sb.length()-1) == ' ');                    
		if (flags.isNoLineBreak() || flags.isNoPageBreak())
		{
			if (!currentEndsWithSpace)
			{
				sb.append(' ');
				currentEndsWithSpace = true;
			}
		}
		// An empty word, or a lone space when the text already ends in a space, adds nothing; this
		// test also keeps charAt(0) below from failing on an empty word.
		if (word.length() == 0 || word.length() == 1 && TextUtils2.isSpace(word.charAt(0)) && currentEndsWithSpace)
		{
			return;
		}
		boolean wordStartsWithSpace = TextUtils2.isSpace(word.charAt(0));
		if (currentEndsWithSpace && wordStartsWithSpace)
		{
			// Drops the word's leading space so two spaces never meet at the join.
			sb.append(word, 1, word.length());
		}
		else
		{
			// Only part 0 of a block gets a separating space when neither side has one; later
			// parts of the same block join directly.
			if ((partIndex == 0) && !currentEndsWithSpace && !wordStartsWithSpace)
			{
				sb.append(' ');
			}
			sb.append(word);
		}
	}

	public ArrayList<Caption> lines;
}
