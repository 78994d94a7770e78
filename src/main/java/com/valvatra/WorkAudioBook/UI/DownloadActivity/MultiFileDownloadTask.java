/*
 * Downloads a list of URL-to-path pairs one after another on a background thread, following
 * redirects, writing each response body to its path and handing finished .mp3 files to the media
 * scanner. The constructor takes a partial wake lock and, when the active network is connected
 * WiFi, a WiFi lock; releaseLocks frees both and disconnects the scanner, and is reached from
 * onPostExecute, onCancelled or cancelDownload. Progress reaches the listener through lastProgress
 * and onTaskStarted, and completion through finished, result and onTaskFinished. doInBackground
 * returns null on success or an error message, and the first failure stops all remaining files.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.text.Pair;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.TaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

@SuppressWarnings({ "WeakerAccess", "unused" })
public final class MultiFileDownloadTask<ListenerActivity extends Activity & TaskCallback> extends AsyncTask<Void, DownloadProgress, String> {

	// Key is the URL and value the destination path; the constructor copies each pair into a new
	// list, so later changes to the caller's list do not affect the download.
	private ArrayList<Pair<String, String>> items;
	private MediaScannerConnection scanner;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock wakeLock;
	// Set only when doInBackground catches an exception; onPostExecute uses it to choose
	// logException over logError.
	private Exception error;

	@SuppressLint("StaticFieldLeak")
	public ListenerActivity listener;
	public boolean finished;
	public boolean cancelled;
	// Grows with each redirect hop, so the logged error shows the whole chain.
	private String currentUrl;
	private String currentFile;
	// Null after a successful run, otherwise the message that doInBackground returned.
	public String result;
	public int total;
	public DownloadProgress lastProgress;

	public MultiFileDownloadTask(final ListenerActivity listener, final ArrayList<Pair<String, String>> items) {
		this.listener = listener;
		total = items.size();
		this.items = new ArrayList<>(items.size());
		for (Pair<String, String> item : items) {
			this.items.add(new Pair<>(item.key, item.value));
		}
		// The scanner connects asynchronously, and scanFile is called only once isConnected is
		// true, so a file that finishes before the connection is up is not scanned.
		scanner = new MediaScannerConnection(listener, null);
		scanner.connect();
		wakeLock = ActivityUtils.getPowerManager(listener).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkAudioBook: DownloadHttpFiles CPU");
		// Without reference counting, a single release frees the lock however often it was
		// acquired; releaseLocks may run more than once, and its isHeld checks cover that.
		wakeLock.setReferenceCounted(false);
		final NetworkInfo networkInfo = ActivityUtils.getConnectivityManager(listener).getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
			wifiLock = ActivityUtils.getWifiManager(listener).createWifiLock(WifiManager.WIFI_MODE_FULL, "WorkAudioBook: DownloadHttpFiles WiFi");
			wifiLock.setReferenceCounted(false);
		}
		// 10 * 60 * 60 * 1000 = 36,000,000 ms, so the wake lock lapses on its own after ten hours.
		wakeLock.acquire(10 * 60 * 60 * 1000);
		if (wifiLock != null) {
			wifiLock.acquire();
		}
	}

	@Override
	protected String doInBackground(final Void... params) {
		HttpResponse response;
		StatusLine statusLine;
		int statusCode;
		String statusCodeStr;
		String reason;
		HttpEntity entity;
		InputStream is;
		// One 64 KiB buffer is reused for every chunk of every file.
		final int bufferSize = 65536;
		final byte[] buf = new byte[bufferSize];
		FileOutputStream os;
		long bytesTotal;
		long bytesRead;
		Header locationHeader;
		String location;
		String fileName;
		long timeFrom = System.nanoTime();
		long timeTo;
		String humanizedFileName;
		double progress;
		String logMessage;
		try {
			@SuppressWarnings("deprecation")
			final AndroidHttpClient httpClient =
					AndroidHttpClient.newInstance("Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");
			try {
				// A returned message or exception ends the whole run, so items after a failing one
				// are never requested.
				for (int i = 0; i < items.size(); i++) {
					Pair<String, String> item = items.get(i);
					currentUrl = item.key;
					currentFile = item.value;
					bytesRead = 0;
					// -1 means the length is unknown until the response gives one.
					bytesTotal = -1;

					// Holds the URL to request, and is replaced by the Location value on each
					// redirect.
					fileName = item.key;
					timeFrom = System.nanoTime();
					// Byte count and fraction of -1 signal that this file has started but no data
					// has arrived yet.
					publishProgress(new DownloadProgress(i, FileUtils.getFileName(item.value), -1, -1));

					// Up to 6 requests per file: the first one plus redirects
					for (int redirect = 0; redirect < 6; redirect++) {
						if (isCancelled()) throw new RuntimeException("Downloading is interrupted.");

						response = httpClient.execute(new HttpGet(fileName));
						statusLine = response.getStatusLine();
						if (statusLine == null) {
							logMessage = ("Status code is absent in response. URL: " + currentUrl);
							return (logMessage);
						}
						statusCode = statusLine.getStatusCode();
						reason = statusLine.getReasonPhrase();
						// For example "404 (Not Found)", or just "404" when the reason phrase is
						// empty.
						statusCodeStr = "" + statusCode + (TextUtils2.isNullOrEmpty(reason) ? "" : " (" + reason + ")");
						// Every code below 300 is treated as success and its body is saved.
						if (statusCode < 300) {
							entity = response.getEntity();
							if (entity == null) {
								logMessage = ("Response from server is empty for HTTP code " + statusCodeStr + ". URL: " + currentUrl);
								return (logMessage);
							}
							// -1 when the server sends no length, which turns progress into -1 and
							// skips the size check.
							bytesTotal = entity.getContentLength();
							is = entity.getContent();
							try {
								try {
									os = new FileOutputStream(item.value);
									try {
										while (true) {
											int read = is.read(buf);
											if (read > 0) {
												if (isCancelled()) {
													throw new RuntimeException("Downloading is interrupted.");
												}
												os.write(buf, 0, read);
												bytesRead += read;

												// Report progress once at least a second has passed
												timeTo = System.nanoTime();
												// Integer division makes 999 ms give 0 and no
												// update, and one second or more give an update.
												// With 3,000,000 of 12,000,000 bytes read, progress
												// is 0.25.
												if ((timeTo - timeFrom) / 1000000000 > 0) {
													humanizedFileName = FileUtils.getFileName(item.value);
													progress = (bytesTotal <= 0 ? -1 : (double)bytesRead / bytesTotal);
													publishProgress(new DownloadProgress(i, humanizedFileName, bytesRead, progress));
													timeFrom = timeTo;
												}
											}
											else break;
										}
									} finally {
										os.close();
									}
									// With 5,000,000 bytes declared and 4,800,000 on disk, this
									// throws, and the catch below deletes the file.
									if (bytesTotal > 0) {
										final File resultFile = new File(item.value);
										if (resultFile.exists() && resultFile.length() < bytesTotal) {
											throw new RuntimeException("Wrong file size. Start downloading again.");
										}
									}
									if (FileUtils.getExtension(item.value).toLowerCase().equals(".mp3") && scanner.isConnected()) {
										scanner.scanFile(item.value, null);
									}
								}
								catch (Exception ex) {
									// Any failure, cancellation and a size mismatch included,
									// removes the partly written file before the exception
									// propagates.
									new File(item.value).delete();
									throw ex;
								}
							} finally {
								is.close();
							}
							// Leaves the redirect loop so the next item starts.
							break;
						} else if (statusCode < 301 || statusCode >= 400) {
							logMessage = ("HTTP Error " + statusCodeStr + ". URL: " + currentUrl);
							return (logMessage);
						} else {
							locationHeader = response.getFirstHeader("Location");
							location = (locationHeader == null ? null : locationHeader.getValue());
							if (TextUtils2.isNullOrEmpty(location)) {
								logMessage = ("Redirect Location is absent for HTTP code " + statusCodeStr + ". URL: " + currentUrl);
								return (logMessage);
							}
							entity = response.getEntity();
							if (entity == null) {
								logMessage = ("Response from server is empty for HTTP code " + statusCodeStr + ". URL: " + currentUrl);
								return (logMessage);
							}
							entity.consumeContent();

							currentUrl += " REDIRECTED[" + statusCode + "]--> " + location;
							// redirect == 5 is the sixth response, so a sixth redirect in a row
							// ends the run with this message.
							if (redirect == 5) {
								logMessage = ("The number of possible attempts is exceeded. URL: " + currentUrl);
								return (logMessage);
							}

							fileName = location;
						}
					}
				}
			} finally {
				httpClient.close();
			}
		} catch (final Exception ex) {
			error = ex;
			// For example "java.io.IOException, " followed by the exception's message.
			return (ex.getClass().getName() + ", " + ex.getMessage());
		}
		return (null);
	}

	@Override
	protected void onProgressUpdate(final DownloadProgress... values) {
		// Each publishProgress call passes one value, so only the first is read.
		lastProgress = values[0];
		if (listener != null) {
			listener.onTaskStarted(this);
		}
	}

	@Override
	protected void onPostExecute(final String result) {
		try {
			finished = true;
			this.result = result;
			if (error != null || this.result != null) {
				String fileUrl = (currentUrl == null ? "" : currentUrl) + (currentFile == null ? "" : " -> " + currentFile);
				if (error != null) {
					ExceptionLogger.logException(error, fileUrl);
				}
				else {
					ExceptionLogger.logError(this.result, fileUrl);
				}
			}

			if (listener != null) {
				listener.onTaskFinished(this);
			}
		} finally {
			// In a finally block, so the locks are freed even when logging or the listener throws.
			releaseLocks();
		}
	}

	@Override
	protected void onCancelled() {
		try {
			finished = true;
			cancelled = true;
			if (listener != null) {
				listener.onTaskFinished(this);
			}
		} finally {
			releaseLocks();
		}
	}

	public void cancelDownload() {
		// cancel(true) interrupts the worker, and the locks are released right away instead of
		// waiting for onCancelled.
		cancel(true);
		releaseLocks();
	}

	private void releaseLocks() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		scanner.disconnect();
	}
}
