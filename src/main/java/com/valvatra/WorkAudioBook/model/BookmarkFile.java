/*
 * Stores the bookmarks for one media file in a sibling file with the same base name and a
 * .bookmarks extension. Loading normalizes line ends to LF. parse then reads blocks of tag, time
 * range and optional note into the shared index and sorts it. save rebuilds the text from the
 * index and writes it with CRLF line ends, but only when the file is valid and marked modified.
 */
package com.valvatra.WorkAudioBook.model;

import com.valvatra.WorkAudioBook.bookmark.Bookmark;
import com.valvatra.WorkAudioBook.bookmark.BookmarkIndex;
import com.valvatra.WorkAudioBook.text.TimeFormat;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;

public final class BookmarkFile extends TextFile {

	/**
	 * Holds every parsed bookmark; rebuildText writes back each list held in byTag, in that map's
	 * order.
	 */
	public BookmarkIndex index;
	public Bookmark current;

	public static BookmarkFile open(String mediaFilePath) {
		BookmarkFile file = new BookmarkFile(mediaFilePath);
		String filePath = FileUtils.removeExtension(mediaFilePath) + ".bookmarks";
		file.load(filePath, true);
		return file;
	}

	protected BookmarkFile(String mediaFilePath) {
		super(mediaFilePath);
		index = new BookmarkIndex();
	}

	public void save() throws IOException {
		if (!isValid()) {
			return;
		}
		if (!modified) {
			return; // Nothing to write
		}
		// The text is regenerated from the index just before writing, so what reaches disk is the
		// index's current content.
		rebuildText();
		writeFile(true);
	}

	@Override protected void parse() {
		// reads lines from text and parses them into the index
		index.byTag.clear();
		int pos = 0;
		String line;
		int i;
		// action tracks the expected line of a block: 1 is the tag, 2 the time range, 3 an
		// optional note and 4 means a note was read. Any other case closes the block, adds it to
		// the index and starts again at 1.
		int action = 1;
		Bookmark bookmark = new Bookmark();
		double start, end;
		int lineNum = 0;

		while (true) {
			i = text.indexOf('\n', pos);
			if (i < 0) {
				line = text.substring(pos);
			} else {
				line = text.substring(pos, i);
			}

			if (action == 1) {
				bookmark = new Bookmark();
				bookmark.tag	= line;
				action++;
			} else if (action == 2) {
				// A time line this short ends parsing without setting error, so bookmarks already
				// indexed are kept.
				if (line.length() < 29) { // shorter than "00:00:00.000 --> 00:00:00.000"
					break;
				}
				start = BookmarkFile.parseTime(line, 0);
				end = BookmarkFile.parseTime(line, 17);
				// Both times must parse and the range must not be empty; for example '00:01:00.000
				// --> 00:00:30.000' sets error and stops parsing.
				if ((start >= 0) && (end >= 0) && (end > start)) {
					bookmark.start = start;
					bookmark.end = end;
				} else {
					error = "Error in format of time. File: '" + FileUtils.getFileName(path) + "', Line " + (lineNum + 1) + ".";
					break;
				}
				action++;
			} else if ((action == 3) && !line.equals("")) {
				bookmark.note = line;
				action++;
			} else {
				// Reached on the blank line after the times or the note, or on whatever line
				// follows a note, so that line is consumed as the separator.
				index.add(bookmark);
				action = 1;
			}

			if (i < 0) {
				break;
			}
			lineNum++;
			pos = i + 1;
		}
		index.sortAll();
	}

	/**
	 * Reads HH:MM:SS.mmm at pos, accepting '.' or ',' before the milliseconds, and returns
	 * seconds. It returns -1 when a separator is misplaced or a field fails to parse. Example:
	 * '01:02:03.450' gives (1*60+2)*60+3 + 0.45 = 3723.45.
	 */
	private static double parseTime(String line, int pos) { // 00:00:00.000 --> 00:00:00.000 (pos=0 or 17)

		if ((line.charAt(pos + 2) != ':') || (line.charAt(pos + 5) != ':')
				|| ((line.charAt(pos + 8) != '.') && (line.charAt(pos + 8) != ','))) {
			return -1;
		} else {
			int h, m, s, ms;
			try {
				h = Integer.parseInt(line.substring(pos, pos + 2));
				m = Integer.parseInt(line.substring(pos + 3, pos + 5));
				s = Integer.parseInt(line.substring(pos + 6, pos + 8));
				ms = Integer.parseInt(line.substring(pos + 9, pos + 12));
			} catch (Exception ex) {
				return -1;
			}
			return ((((h * 60) + m) * 60) + s) + (ms / 1000.0);
		}
	}

	private void rebuildText() {
		StringBuilder sb = new StringBuilder(text.length());
		for (ArrayList<Bookmark> tagList : index.byTag.values()) {
			for (Bookmark bookmark : tagList) {
				sb.append(bookmark.tag);
				sb.append('\n');
				sb.append(TimeFormat.formatSecondsHmsMillis(bookmark.start));
				sb.append(" --> ");
				sb.append(TimeFormat.formatSecondsHmsMillis(bookmark.end));
				sb.append('\n');
				if (!bookmark.note.equals("")) {
					// Line breaks inside a note become spaces because parse reads a note as
					// exactly one line.
					sb.append(bookmark.note.replace('\n', ' ').replace('\r', ' '));
					sb.append('\n');
				}
				sb.append('\n');
			}
		}
		text = sb.toString();
	}
}
