/*
 * Loads and saves free-form notes, either as Notes.txt in the parent folder or as '<base
 * name>.Notes.txt' beside the given file, as chosen by isParentFolder.
 */
package com.valvatra.WorkAudioBook.model;

import com.valvatra.WorkAudioBook.util.FileUtils;

import java.io.IOException;

public final class NotesFile extends TextFile {
	public final boolean inParentFolder;

	public static NotesFile open(String path, boolean isParentFolder) {
		NotesFile file = new NotesFile(path, isParentFolder);
		if (isParentFolder) {
			file.load(FileUtils.getParentPath(path, true) + "Notes.txt", false);
		} else {
			file.load(FileUtils.removeExtension(path) + ".Notes.txt", false);
		}
		return file;
	}

	protected NotesFile(String name, boolean isParentFolder) {
		super(name);
		inParentFolder = isParentFolder;
	}

	public void save() throws IOException {
		// Line ends stay as loaded, since neither load nor this write converts them.
		writeFile(false);
	}
}
