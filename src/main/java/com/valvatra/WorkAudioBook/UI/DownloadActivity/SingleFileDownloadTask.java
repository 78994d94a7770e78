/*
 * Downloads one URL into a given file on a background thread, sending a user agent that names the
 * app version and build type. It then calls the listener's onTaskFinished, with result null on
 * success or holding a message otherwise.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.valvatra.WorkAudioBook.AppVersion;
import com.valvatra.WorkAudioBook.BuildFlags;
import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.license.LicensePolicy;
import com.valvatra.WorkAudioBook.util.TaskCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public final class SingleFileDownloadTask extends AsyncTask<Void, Void, String> {
	public TaskCallback listener;

	private Exception error;
	private File file;
	private String userAgent;
	private String url;
	public String result;
	public boolean cancelled;
	public boolean done;

	public SingleFileDownloadTask(final TaskCallback listener, final String url, final File file) {
		this.listener = listener;
		this.url = url;
		this.file = file;
		// The listener is cast to Activity here, so a listener that is not an Activity fails with
		// ClassCastException. A free build with a full license and version name "1.2" gives
		// "WorkAudioBook Android App, version: 1.2.FreeFull".
		userAgent = "WorkAudioBook Android App, version: " + AppVersion.getVersionName((Activity) listener) + "." + (BuildFlags.isPaidBuild() ? "Paid" : LicensePolicy.isFullVersion ? "FreeFull" : "FreeTrial");
	}

	@Override
	protected String doInBackground(final Void... params) {
		AndroidHttpClient client;
		HttpResponse response;
		HttpEntity entity;
		try {
			client = AndroidHttpClient.newInstance(userAgent);
			try {
				// Only a success status has its body written; an error page leaves the file as it was.
				response = client.execute(new HttpGet(url));
				// Every final status of 300 or above ends the task with a message such as "HTTP
				// Error 404. URL: ..." before the file is opened.
				if (response.getStatusLine().getStatusCode() >= 300) {
					return ("HTTP Error " + response.getStatusLine().getStatusCode() + ". URL: " + url);
				}
				entity = response.getEntity();
				if (entity == null) {
					return ("Response from server is empty.");
				}
				// Opening the stream replaces any existing content of the file.
				final OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
				try {
					entity.writeTo(os);
				} finally {
					os.close();
				}
			}
			finally {
				client.close();
			}
		}
		catch (final Exception ex) {
			error = ex;
			// Exceptions set error, which onPostExecute logs together with the URL and path.
			return (ex.getClass().getName() + ", " + ex.getMessage());
		}
		return (null);
	}

	@Override
	protected void onPostExecute(final String result) {
		done = true;
		this.result = result;
		// Only exceptions are logged. The empty-response and HTTP error messages reach the listener
		// only through result.
		if (error != null) {
			ExceptionLogger.logException(error, url + " -> " + file.getPath());
		}
		if (listener != null) {
			listener.onTaskFinished(this);
		}
	}

	@Override
	protected void onCancelled() {
		done = true;
		// Both flags are set, so a listener can tell a cancelled task from one that finished with
		// result null.
		cancelled = true;
		if (listener != null) {
			listener.onTaskFinished(this);
		}
	}
}
