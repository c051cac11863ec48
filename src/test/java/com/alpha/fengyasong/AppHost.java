package com.alpha.fengyasong;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part that Android does itself: running PoemService for bindService, and media info. */
public class AppHost {
    public static PoemService service;

    public static void prepare() {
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
