/*
 * Deletes a list of files in the background and shows a progress bar and a status line for it. The
 * caller passes the file paths and the folder through start. onCreate either takes back state
 * handed over across a configuration change or starts a new FileDeleteTask. The task reports
 * through the TaskCallback methods, and onTaskFinished marks the work finished so that a recreated
 * screen does not delete again. onDestroy detaches the task and cancels it unless the activity is
 * only being recreated.
 */
package com.valvatra.WorkAudioBook.UI.DownloadActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.TaskCallback;

public class DeleteProgressActivity extends Activity implements TaskCallback {

	private ProgressBar progressBar;
	private TextView progressText;
	private FileDeleteTask<DeleteProgressActivity> task;
	private boolean finished;

	/**
	 * Snapshot passed from the old instance to the new one across a configuration change; it
	 * carries the running task so the deletion continues instead of restarting.
	 */
	public static class DeleteProgressState {
		public boolean enabled;
		public int progress;
		public String text;
		public FileDeleteTask<DeleteProgressActivity> task;
		public boolean finished;
	}

	public static void start(Activity activity, int requestCode, String[] files,
			String folder) {
		Intent intent = new Intent(activity, DeleteProgressActivity.class);
		intent.putExtra("Files", files);
		intent.putExtra("Folder", folder);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_progress);
		ActivityUtils.setDialogSize(this, 700, 260);

		progressBar = (ProgressBar) findViewById(R.id.DeleteProgress_progressBar);
		progressText = (TextView) findViewById(R.id.DeleteProgress_tvProgress);

		String[] files = getIntent().getStringArrayExtra("Files");
		String folder = getIntent().getStringExtra("Folder");
		// The bar counts files, so 4 paths give a maximum of 4 and the task's progress count is
		// measured against it.
		progressBar.setMax(files.length);

		// Check if returning from screen orientation change and restore state
		Object retained = getLastNonConfigurationInstance();
		if (retained != null) {
			DeleteProgressState state = (DeleteProgressState) retained;
			progressBar.setEnabled(state.enabled);
			progressBar.setProgress(state.progress);
			progressText.setText(state.text);
			task = state.task;
			finished = state.finished;
		}

		// There are three cases: no retained state starts a new task; a retained live task is
		// reattached; a finished state with a null task only restores the views.
		if (!finished && task == null) {
			task = new FileDeleteTask<DeleteProgressActivity>(this, files,
					folder);
			task.execute(new Void[]{null});
		} else if (task != null) {
			task.listener = this;
			// The task may have completed while no listener was attached, which loses its
			// callback, so the callback is replayed here.
			if (task.finished)
				onTaskFinished(task);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		boolean screenRotated = isChangingConfigurations();

		if (task != null) {
			// Clearing the listener stops the task from calling into a destroyed activity; it is
			// only cancelled when the screen is really closing.
			task.listener = null;
			if (!screenRotated)
				task.cancel(true);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		DeleteProgressState state = new DeleteProgressState();
		state.enabled = progressBar.isEnabled();
		state.progress = progressBar.getProgress();
		state.text = progressText.getText().toString();
		state.task = task;
		state.finished = finished;
		return state;
	}

	@Override
	public void onTaskStarted(AsyncTask task) {
		// Progress and total come from the task field, not the parameter, and fill the status
		// format string.
		String text = String.format(getString(R.string.DeleteProgress_status_Progress),
				this.task.progress, this.task.totalCount);
		updateProgress(this.task.progress, text);
	}

	@Override
	public void onTaskFinished(AsyncTask task) {
		// Cancellation is checked before the error message, and success is reported only when
		// neither applies.
		if (this.task.cancelled)
			showError(getString(R.string.DeleteProgress_error_Canceled));
		else if (this.task.resultMessage != null)
			showError(this.task.resultMessage);
		else {
			String text = String.format(getString(R.string.DeleteProgress_status_Success),
					this.task.totalCount);
			updateProgress(progressBar.getMax(), text);
		}
		// A null task with finished set makes a later onCreate take neither branch, so no new task
		// starts.
		this.task = null;
		this.finished = true;
	}

	private void updateProgress(int progress, String text) {
		progressBar.setEnabled(true);
		progressBar.setProgress(progress);
		progressText.setText(text);
	}

	private void showError(String error) {
		// A disabled bar marks the error state; updateProgress enables it again.
		progressBar.setEnabled(false);
		progressText.setText(getString(R.string.common_Error_Capital) + ": " + error);
	}

}
