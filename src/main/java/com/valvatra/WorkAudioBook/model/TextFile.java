/*
 * Base for the app's text files. load reads a path as UTF-8, flags files that cannot be written,
 * then calls the parse hook. Subclasses rebuild text and call writeFile, which relies on the path
 * set by load.
 */
package com.valvatra.WorkAudioBook.model;

import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.io.IOException;

public abstract class TextFile {
	public String name;
	public String path; // full path of this file.
	public String text;
	public boolean modified;
	public String error;
	public boolean isNew;

	public boolean isValid() {
		return (error == null) && !isNew;
	}

	protected TextFile(String fileName) {
		name = fileName;
	}

	protected void load(String filePath, boolean normalizeLineEnds) {
		path = filePath;
		try {
			if (FileUtils.fileExists(path)) {
				text = FileUtils.readTextFile(path, "UTF-8", 0);
				if (normalizeLineEnds) {
					text = text.replace("\r\n", "\n");
					text = text.replace('\r', '\n');
				}
				// isNew marks a read-only existing file or a missing file that cannot be created,
				// and isValid then reports false.
				isNew = FileUtils.isReadOnly(path);
			} else {
				text = "";
				isNew = !FileUtils.canCreateFile(path);
			}
			parse();
		} catch (Exception ex) {
			ExceptionLogger.logException(ex, path);
			error = ex.getMessage();
		}
	}

	protected void parse() {
		// by default does nothing
	}

	protected void writeFile(boolean crlf) throws IOException {
		String str;
		if (crlf) {
			str = text.replace("\n", "\r\n");
		} else {
			str = text;
		}

		FileUtils.writeTextFile(path, "UTF-8", str);
		// modified is cleared only after a successful write, since a failed write throws first.
		modified = false;
	}
}
