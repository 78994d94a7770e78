/*
 * Manual runner written as a test. It opens the player screen on a given MP3, answers any
 * text-encoding requests, taps the subtitle pane, prints the title and saves a PNG of the whole
 * window. Native graphics mode and the fixed screen qualifiers make the drawing real pixels at a
 * phone's size.
 */
package com.valvatra.WorkAudioBook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.valvatra.WorkAudioBook.UI.TextEncodingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app here, with Robolectric as the host: starts the player screen on the MP3 named by
 * -Dmp3, lets it load, prints the title and duration it shows and draws the screen into -Dpng.
 * Run: mvn -B test -Dtest=RunApp -Dmp3=/path/book.mp3 [-Dpng=screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class RunApp {
    @Test public void run() throws Exception {
        MainScreen screen = MainScreen.open(new File(System.getProperty("mp3")));
        // The encoding question of subtitles found beside the MP3 is answered with its OK.
        ShadowActivity.IntentForResult asked;
        // Each pending start that targets TextEncodingActivity is built, confirmed with OK and fed
        // back to the player. The loop ends at the first start of any other screen, or when none
        // is left.
        while ((asked = Screens.shadow(screen.activity).getNextStartedActivityForResult()) != null
                && asked.intent.getComponent().getClassName().equals(TextEncodingActivity.class.getName())) {
            Activity encoding = Robolectric.buildActivity(TextEncodingActivity.class, asked.intent).setup().get();
            encoding.findViewById(R.id.TextEncoding_btOK).performClick();
            Screens.shadow(screen.activity).receiveResult(asked.intent, Activity.RESULT_OK, Screens.result(encoding));
        }
        // A tap on the subtitle pane shows the phrase's text.
        View subtitles = screen.activity.findViewById(R.id.MainActivity_subs1);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            subtitles.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        // Runs the work the tap posted before the title is read and the screen is drawn.
        ShadowLooper.idleMainLooper();
        System.out.println("Shown: " + screen.title());
        View root = screen.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
