package com.alpha.fengyasong;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/** The host's part that Android does itself: running PoemService for bindService, and media info. */
public class AppHost {
    public static PoemService service;

    /** Runs the main looper until the app's worker threads have done what cond checks. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        if (!cond.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void prepare() throws java.io.IOException {
        PoemServer.start();
        PoemApplication app = (PoemApplication) RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PoemService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PoemService.class), service.onBind(new Intent(app, PoemService.class)));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }
}
