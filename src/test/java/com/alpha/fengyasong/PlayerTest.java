package com.alpha.fengyasong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** J5 and J6: a poem played from the reader, in front and from the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private MainActivity main;
    private PoemApplication app;

    @Before
    public void launch() throws Exception {
        main = AppHost.launch();
        app = (PoemApplication) main.getApplication();
        AudioControl.playMode = 0;
    }

    private PoemPlay play(String cate, int uid, String title, String author) throws Exception {
        PoemPlay player = Robolectric.buildActivity(PoemPlay.class, BackendTest.play(main, cate, uid, title, author)).setup().get();
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == uid);
        return player;
    }

    private static void switchTo(Context ctx, String next, String pre) {
        ctx.sendBroadcast(new Intent("com.alpha.MUSIC_SWITCH").putExtra("NEXT", next).putExtra("PRE", pre));
    }

    private static MotionEvent at(float x) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 100, 0);
    }

    @Test
    public void thePlayButtonPlaysThePoemWithMovingLyricsAndBackgroundMusic() throws Exception {
        PoemRead read = PoemReadTest.open(new android.content.Intent(main, PoemRead.class).putExtra("cate", "sanbai")
                .putExtra("title", PoemConst.sanbai_title[4]).putExtra("author", PoemConst.sanbai_author[4]).putExtra("uid", 5));
        read.findViewById(R.id.readfab).performClick();
        Intent intent = Shadows.shadowOf(read).getNextStartedActivity();
        assertEquals(PoemPlay.class.getName(), intent.getComponent().getClassName());
        PoemPlay player = Robolectric.buildActivity(PoemPlay.class, intent).setup().get();
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 5);
        LrcView lrc = player.findViewById(R.id.LrcViewId);
        AppHost.waitFor(() -> lrc.mLrcList.size() > 2);
        assertTrue(PoemApplication.mediaPlayer.isPlaying());
        assertTrue(PoemApplication.bgmPlayer.isPlaying());

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lrc.mLrcList.get(2).getLrcTime() + 500));
        AppHost.waitFor(() -> lrc.mIndex >= 2);     // PoemPlay's timer moves the lyrics on

        AudioControl control = player.findViewById(R.id.AudioControlId);
        control.getChildAt(0).performClick();          // its own pause also pauses the background music
        assertFalse(PoemApplication.mediaPlayer.isPlaying());
        assertFalse(PoemApplication.bgmPlayer.isPlaying());
        assertTrue(AudioControl.isPause);
        control.getChildAt(0).performClick();
        assertTrue(PoemApplication.mediaPlayer.isPlaying());
        control.getChildAt(4).performClick();          // the play mode: on to the next poem
        assertEquals(1, AudioControl.playMode);

        player.onFling(at(500), at(100), -1000, 0);   // swipe left: the next poem
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 6);
        player.onFling(at(100), at(500), 1000, 0);    // swipe right: back again
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 5);
    }

    @Test
    public void theNotificationPlaysPausesSwitchesAndClosesOnceTheScreenIsLeft() throws Exception {
        ActivityController<PoemPlay> ctl = Robolectric.buildActivity(PoemPlay.class,
                BackendTest.play(main, "sanbai", 320, PoemConst.sanbai_title[319], PoemConst.sanbai_author[319])).setup();
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 320);
        ctl.pause().stop().destroy();
        assertTrue(PoemApplication.mediaPlayer.isPlaying());       // leaving keeps the poem playing

        main.sendBroadcast(new Intent("com.alpha.MUSICPLAY_BROADCAST"));
        AppHost.waitFor(() -> !PoemApplication.mediaPlayer.isPlaying() && AudioControl.isPause);
        main.sendBroadcast(new Intent("com.alpha.MUSICPLAY_BROADCAST"));
        AppHost.waitFor(() -> PoemApplication.mediaPlayer.isPlaying() && !AudioControl.isPause);

        switchTo(main, "NEXT", "");                                // past the last poem: the first
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 1 && PoemApplication.mediaPlayer.isPlaying());
        assertEquals(PoemConst.sanbai_title[0], PoemApplication.playTitle);
        switchTo(main, "", "PRE");
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 320);

        main.sendBroadcast(new Intent("com.alpha.MUSIC_SWITCH").putExtra("close", ""));
        AppHost.waitFor(() -> true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.layout.clock_notification, Shadows.shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId());
    }

    @Test
    public void theEndOfAPoemFollowsThePlayMode() throws Exception {
        PoemPlay player = play("shijing", 305, PoemConst.shijing_title[304], "");
        MediaPlayer mp = PoemApplication.mediaPlayer;

        AudioControl.playMode = 2;                                 // repeat the poem
        Shadows.shadowOf(mp).invokeCompletionListener();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(mp.isPlaying());
        assertEquals(305, PoemApplication.playIndex);

        AudioControl.playMode = 1;                                 // go on, wrapping to the first poem
        Shadows.shadowOf(mp).invokeCompletionListener();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 1);
        assertEquals(9, AudioControl.playCnt);

        AudioControl.playCnt = 1;                                  // the last of the count: pause
        Shadows.shadowOf(PoemApplication.mediaPlayer).invokeCompletionListener();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AudioControl.isPause);
        assertEquals(1, PoemApplication.playIndex);

        AudioControl.playMode = 0;                                 // play once
        PoemApplication.bgmPlayer.start();
        Shadows.shadowOf(PoemApplication.mediaPlayer).invokeCompletionListener();
        assertFalse(PoemApplication.bgmPlayer.isPlaying());
        switchTo(player, "", "PRE");                               // before the first poem: the last
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 305);
    }
}
