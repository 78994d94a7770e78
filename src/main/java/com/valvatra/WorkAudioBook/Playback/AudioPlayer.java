/*
 * Plays a span of an MP3 file, starting from the frame that contains the requested second, and
 * tracks the position itself from elapsed wall-clock time. The constructor copies the file path,
 * size, duration, frame period and frame byte offsets from the waveform, then creates the player,
 * the wake lock and the media-button registration. play() seeks by opening the file at that
 * frame's byte offset, starts playback, and posts run() on the handler. run() then reposts itself
 * every updateIntervalMs, reports position deltas, and at the phrase end either enters a silence
 * gap or reports the end. Both the silence clip's completion and the main player's completion come
 * back through onCompletion. stopPlayback, stopAtPositionEnd and dispose release focus, players
 * and the wake lock. Static tuning fields are shared by all instances.
 */
package com.valvatra.WorkAudioBook.Playback;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.mpeg.Mp3Waveform;
import com.valvatra.WorkAudioBook.util.ActivityUtils;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * Plays a phrase of an MP3 starting from a frame's byte offset and polls progress every
 * updateIntervalMs. In continuous mode it follows each phrase with a silence gap proportional to
 * the phrase length, filled by replaying a short silence clip.
 */
public final class AudioPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, Runnable {

    /**
     * Callbacks, in order: seconds advanced since the last report, silence seconds still left,
     * stopped (true when the file end or the frame table was reached), and the phrase plus any gap
     * finished.
     */
    public interface PlaybackListener {
        void onPlaybackProgress(double deltaSeconds);
        void onSilenceRemaining(double remainingSilence);
        void onStopped(boolean atPositionEnd);
        void onPlaybackEnded();
    }

    /**
     * Uses the no-argument Handler, so it must be created on a thread that has a Looper; every
     * polling callback later runs on that thread.
     */
    public AudioPlayer(Activity activity, PlaybackListener listener, Mp3Waveform waveform, int wakeLockType) {
        this.activity = activity;
        this.listener = listener;
        audioManager = ActivityUtils.getAudioManager(this.activity);
        path = waveform.getPath();
        fileLength = (int)waveform.getSize();
        durationSeconds = waveform.getDurationSeconds();
        framePeriodSec = waveform.getHeader().getDuration();
        framePositions = waveform.getPositions();
        this.wakeLockType = wakeLockType;
        createWakeLock();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        handler = new Handler();
        registerMediaButton();
    }

    /**
     * Each report method copies the listener into a local first, so a clearListener call between
     * the null check and the call cannot cause a null dereference.
     */
    private void reportPosition(double deltaSeconds) {
        PlaybackListener listener_ = listener;
        if (listener_ != null) listener_.onPlaybackProgress(deltaSeconds);
    }

    private void reportSilence(double remainingSilence) {
        PlaybackListener listener_ = listener;
        if (listener_ != null) listener_.onSilenceRemaining(remainingSilence);
    }

    private void reportEnd() {
        PlaybackListener listener_ = listener;
        if (listener_ != null) listener_.onPlaybackEnded();
    }

    private void reportStopped(boolean atPositionEnd) {
        PlaybackListener listener_ = listener;
        if (listener_ != null) listener_.onStopped(atPositionEnd);
    }

    public static void setMusicVolumeControl(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void registerMediaButton() {
        audioManager.registerMediaButtonEventReceiver(new ComponentName(activity, MediaButtonBroadcastReceiver.class.getName()));
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * Rebinds to a new activity and listener. The wake lock is rebuilt from the new activity, and
     * if the old lock was held, the new one is acquired again.
     */
    public void attach(Activity activity, PlaybackListener listener) {
        this.activity = activity;
        this.listener = listener;
        createWakeLock();
    }

    /**
     * After dispose the main player is null; run() returns early on that, and this instance is not
     * meant to be played again.
     */
    public void dispose() {
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(activity, MediaButtonBroadcastReceiver.class.getName()));
        audioManager.abandonAudioFocus(this);
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                logEvent("WakeLock-Release (Dispose)");
                wakeLock.release();
            }
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (silenceMediaPlayer != null) {
            silenceMediaPlayer.release();
            silenceMediaPlayer = null;
        }
        framePositions = null;
    }

    public void setWakeLockFlag(int wakeLockType) {
        this.wakeLockType = wakeLockType;
        createWakeLock();
    }

    public double getCurrentSec() {
        return currentSec;
    }

    public double getEndPhraseSec() {
        return endPhraseSec;
    }

    /**
     * The silence gap counts as busy even though neither player reports playing between clips,
     * because inSilence stays true until the gap ends.
     */
    public boolean isIdle() {
        return !player.isPlaying() && !inSilence;
    }

    /**
     * Seeks by frame rather than by time. For example, startSec 10.0 with a frame period of 0.026
     * s gives frame index 384. An index outside the frame table reports a stop at the end without
     * starting anything. The player's own clock starts at zero at the chosen frame, so run()
     * measures position from startSec plus elapsed time instead of asking the player.
     */
    public void play(double startSec, double beginPhraseSec, double endPhraseSec, boolean playContinuous, float speed) {
        this.startSec = startSec;
        this.beginPhraseSec = beginPhraseSec;
        this.endPhraseSec = endPhraseSec;
        this.speed = speed;
        logEvent("Play (startSec: " + startSec + ", beginPhraseSec: " + beginPhraseSec + ", endPhraseSec: " + endPhraseSec + ", playContinuous: " + playContinuous + ")");
        int frameIndex = (int)(startSec / framePeriodSec);
        if (frameIndex < 0 || frameIndex >= framePositions.length) {
            stopAtPositionEnd();
            return;
        }
        int frameOffset = framePositions[frameIndex];
        inSilence = false;
        // Silence follows the phrase only in continuous mode. For example, a 4 s phrase with factor
        // 0.05 gives 0.2 s. The factor starts at 0, so there are no gaps until it is assigned.
        silenceRemainingSeconds = playContinuous ? (endPhraseSec - beginPhraseSec) * silenceDurationFactor : 0;
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                // The player reads from the frame's byte offset to the end of the file. The file
                // is closed in finally even if setDataSource throws.
                player.setDataSource(file.getFD(), frameOffset, fileLength - frameOffset);
            } finally {
                file.close();
            }
            // PlaybackParams exists only from API 23. At speed 1 nothing is applied, so the
            // player's default rate is used.
            if (Build.VERSION.SDK_INT >= 23) {
                if (this.speed != 1.0f) {
                    applySpeed();
                }
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Order matters: the data source, speed and stream type are set before prepare, and
            // audio focus is requested only once prepare has succeeded.
            player.prepare();
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();

            // These are the baselines for run(). The first poll comes updateIntervalMs later, 50
            // ms by default.
            playStartNanos = System.nanoTime();
            handler.postDelayed(this, updateIntervalMs);
            currentSec = lastReportedSec = startSec;

            if (wakeLock != null && !wakeLock.isHeld()) {
                logEvent("WakeLock-Acquire (Play)");
                // The timeout in milliseconds covers the duration at this speed, plus the silence
                // allowance, plus the duration again. For example, 600 s at speed 2 with factor
                // 0.05 in continuous mode gives 300+30+600 = 930 s.
                wakeLock.acquire((long) (1000 * ((durationSeconds / this.speed + (playContinuous ? durationSeconds * silenceDurationFactor : 0) + durationSeconds))));
            }
        } catch (FileNotFoundException e) {
            // A missing file escapes unwrapped as the checked FileNotFoundException; every other
            // failure is wrapped in a RuntimeException.
            throw AudioPlayer.<RuntimeException>rethrowUnchecked(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Throws a checked exception without wrapping or declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private float speed = 1;

    @TargetApi(Build.VERSION_CODES.M)
    private void applySpeed() {
        PlaybackParams playbackParams = new PlaybackParams();
        playbackParams.setSpeed(speed);
        player.setPlaybackParams(playbackParams);
    }

    /**
     * During a silence gap, the new phrase starts right away from the old phrase end in continuous
     * mode. Otherwise the bounds change in place and the gap is recomputed, for example 2 s to 6 s
     * with factor 0.05 gives 0.2 s.
     */
    public void setPhrase(double beginPhraseSec, double endPhraseSec) {
        if (inSilence) {
            play(this.endPhraseSec, beginPhraseSec, endPhraseSec, true, speed);
        } else {
            this.beginPhraseSec = beginPhraseSec;
            this.endPhraseSec = endPhraseSec;
            silenceRemainingSeconds = silenceDurationFactor * (endPhraseSec - beginPhraseSec);
        }
    }

    /**
     * stop releases the wake lock; pause keeps it held.
     */
    public void stop() {
        stopPlayback(false, false);
    }

    public void pause() {
        stopPlayback(false, true);
    }

    public void releaseWakeLockIfIdle() {
        if (wakeLock != null) {
            if (isIdle()) {
                logEvent("WakeLock-Release (ReleaseWakeLockIfNotPlaying)");
                wakeLock.release();
            }
        }
    }

    private long playStartNanos;

    /**
     * Clearing inSilence and the remaining silence, and removing pending callbacks, keeps a queued
     * run() from continuing a gap after the stop. reset returns the player to a state where play()
     * can set a new data source. The silence player is released only while it is playing;
     * otherwise it is kept for reuse. The listener is notified before the wake lock is released.
     */
    private void stopPlayback(boolean atPositionEnd, boolean keepWakeLockIfPause) {
        inSilence = false;
        silenceRemainingSeconds = 0;
        handler.removeCallbacks(this);
        player.stop();
        player.reset();
        if (silenceMediaPlayer != null) {
            if (silenceMediaPlayer.isPlaying()) {
                silenceMediaPlayer.stop();
                silenceMediaPlayer.release();
                silenceMediaPlayer = null;
            }
        }
        audioManager.abandonAudioFocus(this);
        reportStopped(atPositionEnd);
        if (wakeLock != null) {
            if (player == null || !player.isPlaying()) {
                if (!keepWakeLockIfPause) {
                    logEvent("WakeLock-Release (Stop)");
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Used when the start frame lies outside the table. Nothing was started, so only the listener
     * and the wake lock need attention.
     */
    private void stopAtPositionEnd() {
        reportStopped(true);
        if (wakeLock != null) {
            if (player == null || !player.isPlaying()) {
                logEvent("WakeLock-Release (StopWhenOutOfFramePositions)");
                wakeLock.release();
            }
        }
    }

    private Activity activity;
    private AudioManager audioManager;
    private String path;
    private int fileLength;
    private double durationSeconds;
    private double framePeriodSec;
    private int[] framePositions;
    private PlaybackListener listener;
    private MediaPlayer player;
    private double startSec;
    private double beginPhraseSec, endPhraseSec, currentSec;

    private Handler handler;
    private boolean inSilence;
    private double silenceRemainingSeconds;
    private long silenceStartNanos, lastReportNanos;
    private MediaPlayer silenceMediaPlayer;
    private double lastReportedSec;
    private int wakeLockType;
    private PowerManager.WakeLock wakeLock;

    /**
     * A wakeLockType of 0 means no wake lock. The lock is not reference counted, so one release
     * frees it however many times it was acquired. A re-acquire here gets the duration at the
     * current speed plus 5 s, for example 600 s at speed 1.5 gives 405 s.
     */
    private void createWakeLock() {
        boolean oldWakeLockHeld = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                oldWakeLockHeld = true;
                logEvent("WakeLock-Release (CreateWakeLock)");
                wakeLock.release();
            }
        }
        if (wakeLockType == 0) {
            wakeLock = null;
        } else {
            wakeLock = ActivityUtils.getPowerManager(activity).newWakeLock(wakeLockType, "WorkAudioBook: Playback");
            wakeLock.setReferenceCounted(false);
            if (oldWakeLockHeld) {
                logEvent("WakeLock-Acquire (CreateWakeLock)");
                wakeLock.acquire((long) (1000 * (durationSeconds / speed + 5)));
            }
        }
    }

    /**
     * Position is startSec plus elapsed seconds times speed. For example, 2 s after starting at 10
     * s at speed 1.5 gives 13 s, and the listener receives the change since the last report.
     */
    @Override
    public void run() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            currentSec = startSec + (System.nanoTime() - playStartNanos) * speed / 1e9;
            if (currentSec < endPhraseSec) {
                reportPosition(currentSec - lastReportedSec);
                lastReportedSec = currentSec;
                handler.postDelayed(this, updateIntervalMs);
            } else {
                // Entering the gap stops the main player and records both the gap start and the
                // last-report time before the first silence clip plays.
                if (silenceRemainingSeconds > 0) {
                    inSilence = true;
                    player.stop();
                    player.reset();
                    silenceStartNanos = System.nanoTime();
                    lastReportNanos = silenceStartNanos;
                    reportSilence(silenceRemainingSeconds);
                    playSilence();
                } else {
                    reportEnd();
                    // The listener may dispose or restart playback inside reportEnd, so the player
                    // is checked again before polling continues.
                    if (player == null) return;
                    if (player.isPlaying()) {
                        handler.postDelayed(this, updateIntervalMs);
                    }
                }
            }
        } else {
            // Each tick subtracts the time since the previous tick. For example, 0.2 s left after
            // a 0.4 s clip drops to 0 and ends the gap; any positive remainder plays another whole
            // clip. Silence reports are sent at most every 0.75 s.
            if (inSilence) {
                long nowNanos = System.nanoTime();
                silenceRemainingSeconds = Math.max(0, silenceRemainingSeconds - Math.max(0, (double)(nowNanos - silenceStartNanos) / 1e9));
                if (silenceRemainingSeconds > 0) {
                    silenceStartNanos = nowNanos;
                    if ((double)(silenceStartNanos - lastReportNanos) / 1e9 > 0.75) {
                        lastReportNanos = silenceStartNanos;
                        reportSilence(silenceRemainingSeconds);
                    }
                    playSilence();
                } else {
                    reportEnd();
                }
            }
        }
    }

    /**
     * When the main player reaches the end of the file, playback stops with atPositionEnd true.
     * When a silence clip finishes, run() is called directly, so the gap advances once per clip
     * rather than through the handler.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            stopPlayback(true, false);
        } else {
            if (mediaPlayer == silenceMediaPlayer) {
                if (inSilence) {
                    run();
                }
            }
        }
    }

    /**
     * Both transient and permanent focus loss stop playback fully and release the wake lock; any
     * other focus change is ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                stopPlayback(false, false);
                break;
        }
    }

    /**
     * The silence player is created on first use and then restarted for each clip; stopPlayback
     * discards it only while it is playing.
     */
    private void playSilence() {
        if (silenceMediaPlayer == null) {
            silenceMediaPlayer = MediaPlayer.create(activity, R.raw.silence400ms);
            silenceMediaPlayer.setOnCompletionListener(this);
        }
        silenceMediaPlayer.start();
    }

    // Event logging is disabled
    private static void logEvent(String text) {
    }

    /**
     * These statics are shared by every player. silenceDurationFactor starts at 0, so there are no
     * gaps until it is assigned.
     */
    public static int updateIntervalMs = 50;
    public static double defaultSilenceDurationFactor = 0.05;
    public static double silenceDurationFactor;
}
