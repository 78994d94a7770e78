/*
 * Keeps the ordered list of file names for a folder in its Playlist.txt, one name per line. open
 * loads that file. When loading raised no error and either a rescan is requested or no names were
 * found, open replaces the list with the folder's .mp3 files in natural order. The rebuilt text is
 * flagged modified but is only written by save.
 */
package com.valvatra.WorkAudioBook.model;

import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class PlaylistFile extends TextFile {
	public ArrayList<String> files;
	public int selectedIndex;

	public static PlaylistFile open(String path, boolean scanFolderNow) {
		PlaylistFile file = new PlaylistFile(path);
		file.load(FileUtils.getParentPath(path, true) + "Playlist.txt", true);

		if ((file.error == null) && (scanFolderNow || (file.files.size() == 0))) {
			file.scanFolder();
		}

		return file;
	}

	protected PlaylistFile(String path) {
		super(path);
		this.files = new ArrayList<>();
	}

	public void save() throws IOException {
		writeFile(true);
	}

	@Override protected void parse() {
		int i, pos = 0;
		String file;
		files.clear();
		// Each parse restarts the selection at the first entry; blank and whitespace-only lines
		// are skipped.
		selectedIndex = 0;

		while (true) {
			i = text.indexOf('\n', pos);
			if (i < 0) {
				file = text.substring(pos);
			} else {
				file = text.substring(pos, i);
			}
			file = file.trim();

			if (!file.equals("")) {
				files.add(file);
			}

			if (i < 0) {
				break;
			}
			pos = i + 1;
		}
	}

	public void scanFolder() {
		// reset before scanning
		if (files.size() > 0) {
			text = "";
			modified = true;
			files.clear();
			selectedIndex = 0;
		}

		// scan folder
		try {
			File[] folderFiles = new File(FileUtils.getParentPath(path, false)).listFiles();
			// listFiles returns null when the folder is missing or cannot be read, which leaves
			// files empty.
			if (folderFiles == null) {
				return;
			}

			for (File f : folderFiles) {
				if (f.isFile()) {
					final String name = f.getName();
					if (FileUtils.getExtension(name).toLowerCase(Locale.US).equals(".mp3")) {
						files.add(name);
					}
				}
			}

		} catch (Exception ex) {
			ExceptionLogger.logException(ex, path);
			error = ex.getMessage();
			return;
		}

		if (files.size() > 0) {
			// Natural order with extensions ignored puts '2.mp3' before '10.mp3'.
			Collections.sort(files, new NaturalOrderComparator(true));
			rebuildText();
		}
	}

	public void rebuildText() {
		StringBuilder sb = new StringBuilder(text.length());
		for (String str : files) {
			sb.append(str);
			sb.append('\n');
			// Each name is followed by an empty line; parse drops empty lines, so the written list
			// reads back unchanged.
			sb.append('\n');
		}
		text = sb.toString();
		modified = true;
	}
}
