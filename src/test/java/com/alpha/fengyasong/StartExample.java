package com.alpha.fengyasong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way its users do, with Robolectric as the host: launches MainActivity and
 * writes a PNG of the first screen. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity act = AppHost.launch();     // the stand-in server and media info, then the launcher
        ShadowLooper.idleMainLooper();
        View root = act.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/start-screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("First screen: " + out.getAbsolutePath());
    }
}
