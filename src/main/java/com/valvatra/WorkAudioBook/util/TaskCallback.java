/*
 * Receives notice when an AsyncTask starts and when it finishes.
 */
package com.valvatra.WorkAudioBook.util;

import android.os.AsyncTask;

public interface TaskCallback
{
	void onTaskStarted( AsyncTask task );

	void onTaskFinished( AsyncTask task );
}
