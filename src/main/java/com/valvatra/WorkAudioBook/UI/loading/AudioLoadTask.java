/*
 * Loads an Mp3Waveform from a file on a background thread and reports its progress and outcome to
 * a LoadTaskListener. Mp3Waveform.open receives this task as its ValueFilter. Each value it passes
 * to accept is published as progress, and accept's result turns false once cancellation has been
 * requested. Progress, result, error and the done and cancelled flags are public fields set on the
 * UI thread before the listener's onProgress or onFinished runs, so the listener reads them from
 * the task. The wake lock is released here only on cancellation or when no listener is attached.
 */
package com.valvatra.WorkAudioBook.UI.loading;

import android.os.AsyncTask;
import android.os.PowerManager;

import com.valvatra.WorkAudioBook.mpeg.Mp3Waveform;
import com.valvatra.WorkAudioBook.text.ValueFilter;

public final class AudioLoadTask extends AsyncTask<String, Double, Mp3Waveform> implements ValueFilter
{
    public LoadTaskListener listener;
    public double progress;
    public boolean done;
    public boolean cancelled;
    public Mp3Waveform result;
    public Exception error;
    /**
     * Written on the background thread when open throws and copied into error only in
     * deliverResult, so error stays null until the task completes normally.
     */
    private Exception loadError;

    public PowerManager.WakeLock wakeLock;
    public boolean keepAwake;

    public AudioLoadTask(LoadTaskListener listener, PowerManager.WakeLock wakeLock, boolean keepAwake)
    {
        super();
        this.listener = listener;
        this.wakeLock = wakeLock;
        this.keepAwake = keepAwake;
    }

    @Override
    protected Mp3Waveform doInBackground(String... fileName)
    {
        try
        {
            // Only the first argument is used, and passing this makes open report through accept.
            return Mp3Waveform.open(fileName[0], true, this);
        }
        catch (Exception ex)
        {
            loadError = ex;
            return null;
        }
    }

    @Override
    public boolean accept(Object obj, double value)
    {
        publishProgress(value);

        // Becomes false as soon as cancel has been called, which is how a cancellation request
        // reaches the running open call.
        return !isCancelled();
    }

    @Override
    protected void onProgressUpdate(Double... values)
    {
        progress = values[0];
        if (listener != null)
            listener.onProgress();
    }

    @Override
    protected void onPostExecute(Mp3Waveform result)
    {
        deliverResult(result);
    }

    protected void deliverResult(Mp3Waveform result)
    {
        done = true;
        this.result = result;
        this.error = loadError;
        // With a listener attached, the wake lock is left as it is here and only onFinished is
        // called.
        if (listener == null)
            releaseWakeLock();
        else
            listener.onFinished();
    }

    @Override
    protected void onCancelled()
    {
        // AsyncTask calls this instead of onPostExecute after cancellation, so result and error
        // keep their earlier values.
        done = true;
        cancelled = true;
        releaseWakeLock();
        if (listener != null) listener.onFinished();
    }

    private void releaseWakeLock()
    {
        // The isHeld check avoids releasing a lock that is not held, which Android's WakeLock
        // rejects with an exception.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

}
