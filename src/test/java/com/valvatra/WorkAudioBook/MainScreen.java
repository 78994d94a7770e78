/*
 * Drives MainActivity in tests. The constructor prepares the Robolectric environment and builds
 * the screen from an intent, and open and start choose that intent. The other methods read views,
 * press them or answer a screen that was started for a result. open blocks until the title shows a
 * position or an error, so callers can assert right after it.
 */
package com.valvatra.WorkAudioBook;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.UI.MainActivity;
import com.valvatra.WorkAudioBook.UI.WaveformView.WaveformView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Starts the player screen on a device as the host gives it: storage granted and mounted, and a
 * media player that can play any source for a minute.
 */
public final class MainScreen {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private MainScreen(Intent intent) {
        // These are set before the activity is built, so its first storage checks already see the
        // permission granted and the volume mounted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a 60000 ms duration with no preparation delay, so any file
        // plays without a real decoder.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup runs create, start and resume and makes the window visible; the focus call then
        // gives the window focus as a shown screen has.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    /** Opens the given MP3 as a VIEW intent does and waits until the screen shows it. */
    public static MainScreen open(File mp3) {
        MainScreen screen = new MainScreen(new Intent(Intent.ACTION_VIEW, Uri.fromFile(mp3)));
        // Either text in the title ends the wait; on timeout, the title at that moment becomes the
        // failure message.
        Screens.waitFor(() -> screen.title().contains(" / ") || screen.title().contains("ERROR"), screen::title);
        return screen;
    }

    /** Starts the screen as the launcher does, with no file named. */
    public static MainScreen start() {
        return new MainScreen(new Intent(Intent.ACTION_MAIN));
    }

    public String title() {
        return ((TextView) activity.findViewById(R.id.MainActivity_tvTitle)).getText().toString();
    }

    public WaveformView waveform() {
        return activity.findViewById(R.id.MainActivity_waveform);
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Picks an item of a toolbar's overflow menu. */
    public void menu(int toolbar, int item) {
        ((com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarView) activity.findViewById(toolbar)).onAction(item, 0);
    }

    /** Answers the screen that this screen started last, as that screen would; returns its intent. */
    public Intent answer(Intent result) {
        // The pending start is taken from the shadow's record here, so each call answers a
        // different start.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // receiveResult matches the result to the pending request by its intent and calls the
        // activity's onActivityResult with RESULT_OK.
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_OK, result);
        return started;
    }
}
