/*
 * Builds and shows a read-only file message for notes or for bookmarks. The pairs of methods
 * differ only in the string naming the kind of file, and all of them share buildReadOnlyMessage.
 */
package com.valvatra.WorkAudioBook.UI;

import android.content.Context;
import android.os.Build;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.FileUtils;

import java.util.ArrayList;

public final class ReadOnlyMessages {
	public static void showNotesReadOnly(Context context) {
		ConfirmDialog.showMessage(context, R.string.ReadOnlyFile_Title, notesReadOnlyMessage(context));
	}

	public static void showBookmarksReadOnly(Context context) {
		ConfirmDialog.showMessage(context, R.string.ReadOnlyFile_Title, bookmarksReadOnlyMessage(context));
	}

	public static String notesReadOnlyMessage(Context context) {
		return buildReadOnlyMessage(context, context.getString(R.string.ReadOnlyFile_What_Notes));
	}

	public static String bookmarksReadOnlyMessage(Context context) {
		return buildReadOnlyMessage(context, context.getString(R.string.ReadOnlyFile_What_Bookmarks));
	}

	private static String buildReadOnlyMessage(Context context, String what) {
		ArrayList<?> storageDirs = FileUtils.getStorageDirsWithSubdir(context, "WorkAudioBook");
		String message = context.getString(R.string.ReadOnlyFile_Message_Main, what);
		// The sentence with the app media sub-path is added only when more than one storage
		// directory with the WorkAudioBook subdirectory is found and the device runs LOLLIPOP (API
		// 21) or later. A period closes the message in every case.
		if (storageDirs.size() > 1) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				message += " " + context.getString(R.string.ReadOnlyFile_Message_More, FileUtils.getAppMediaSubPath(context));
			}
		}
		message += ".";
		return message;
	}
}
