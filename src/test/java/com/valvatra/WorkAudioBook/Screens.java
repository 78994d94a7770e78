package com.valvatra.WorkAudioBook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts screens as the app does: from a host activity, through the screen's own start method. */
public final class Screens {

    public static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds, shows and focuses the activity that the host was last asked to start. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return (T) Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    /** Like open, but keeps the controller for pausing, recreating or finishing the screen. */
    public static <T extends Activity> ActivityController<T> controller(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }

    public static ShadowActivity shadow(Activity screen) {
        return shadowOf(screen);
    }
}
