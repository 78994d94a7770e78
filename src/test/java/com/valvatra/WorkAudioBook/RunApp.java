package com.valvatra.WorkAudioBook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        System.out.println("Shown: " + screen.title());
        View root = screen.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
