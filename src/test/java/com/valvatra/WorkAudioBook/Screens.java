/*
 * Test helpers for screens that other screens start. A bare host activity collects start requests,
 * open and controller build the requested activity from the host's next intent, and waitFor polls
 * the main looper. The rest read results, find buttons and check layout. The usual order is host,
 * then the screen's own launch method, then open.
 */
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
        // A plain Activity with no layout, used only to record the intents that the launch methods
        // start from it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds, shows and focuses the activity that the host was last asked to start. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity host, Class<T> type) {
        // Takes the next intent the host started, so each open consumes one launch.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return (T) Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    /** Like open, but keeps the controller for pausing, recreating or finishing the screen. */
    public static <T extends Activity> ActivityController<T> controller(Activity host, Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }

    /** Runs the main looper until the condition holds, while background tasks do their work. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, () -> "timed out");
    }

    /** Like waitFor, failing with what state says when the time is up. */
    public static void waitFor(java.util.function.BooleanSupplier condition, java.util.function.Supplier<String> state) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(state.get());
            // Each pass runs the main thread's posted tasks, then sleeps 10 ms so background
            // threads can finish and post their results, until the 20 s deadline.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The result that a finished screen sets, which must be RESULT_OK. */
    public static android.content.Intent result(Activity screen) {
        // Fails the test unless the screen set RESULT_OK, so callers get an intent only from a
        // successful finish.
        org.junit.Assert.assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /** The button of a panel that shows the given caption. */
    public static android.widget.Button button(android.view.ViewGroup panel, String caption) {
        // Only direct children are searched, and the first button whose text matches exactly is
        // returned.
        for (int i = 0; i < panel.getChildCount(); i++) {
            android.view.View child = panel.getChildAt(i);
            if (child instanceof android.widget.Button && ((android.widget.Button) child).getText().toString().equals(caption))
                return (android.widget.Button) child;
        }
        throw new AssertionError("no button " + caption);
    }

    /** Fails unless the view is laid out with a height inside its window. */
    public static void assertInWindow(android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The bottom edge must not pass the root view's bottom. At y 700 with a 50 px height in a
        // 731 px root, 750 exceeds 731 and the check fails.
        org.junit.Assert.assertTrue("at y " + at[1] + ", " + view.getHeight() + " px high", view.getHeight() > 0
                && at[1] + view.getHeight() <= view.getRootView().getHeight());
    }

    public static ShadowActivity shadow(Activity screen) {
        return shadowOf(screen);
    }
}
