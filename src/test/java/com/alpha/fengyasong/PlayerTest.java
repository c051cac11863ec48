/*
 * Tests poem playback under Robolectric: from the reader's play button, with swipes, through the
 * notification's broadcasts, and at the end of a track under each play mode.
 * AudioControl.playMode, isMpOK, isPause and playCnt, and PoemApplication's playIndex, mediaPlayer
 * and bgmPlayer are static. Their state carries across activities and tests, so launch resets the
 * play mode before each test. The helper play builds a PoemPlay from a BackendTest.play intent and
 * waits for it to be ready. switchTo sends the switch broadcast, and at builds move events for
 * onFling. Two further tests cover CipherDataSource ending a read when its stream ends short, and
 * LrcProcess keeping only the last chapter it read.
 */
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

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** A poem played from the reader, in front and from the notification. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private MainActivity main;
    private PoemApplication app;

    @Before
    public void launch() throws Exception {
        main = AppHost.launch();
        app = (PoemApplication) main.getApplication();
        // Play mode 0 plays a poem once. The static value would otherwise carry over from an
        // earlier test.
        AudioControl.playMode = 0;
    }

    private PoemPlay play(String cate, int uid, String title, String author) throws Exception {
        PoemPlay player = Robolectric.buildActivity(PoemPlay.class, BackendTest.play(main, cate, uid, title, author)).setup().get();
        // Ready means both that the player is prepared and that the static index is the requested
        // uid. Either one alone can still describe the previous poem.
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == uid);
        return player;
    }

    private static void switchTo(Context ctx, String next, String pre) {
        // A non-empty "NEXT" extra moves forward and a non-empty "PRE" extra moves back. The other
        // extra is passed as an empty string.
        ctx.sendBroadcast(new Intent("com.alpha.MUSIC_SWITCH").putExtra("NEXT", next).putExtra("PRE", pre));
    }

    private static MotionEvent at(float x) {
        // Only x differs between events: the fling direction comes from the velocity, and x marks
        // where the swipe started and ended.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 100, 0);
    }

    @Test
    public void thePlayButtonPlaysThePoemWithMovingLyricsAndBackgroundMusic() throws Exception {
        // uid 5 is read with array index 4, because uids count from 1.
        PoemRead read = PoemReadTest.open(new Intent(main, PoemRead.class).putExtra("cate", "sanbai")
                .putExtra("title", PoemConst.sanbai_title[4]).putExtra("author", PoemConst.sanbai_author[4]).putExtra("uid", 5));
        read.findViewById(R.id.readfab).performClick();
        Intent intent = Shadows.shadowOf(read).getNextStartedActivity();
        assertEquals(PoemPlay.class.getName(), intent.getComponent().getClassName());
        PoemPlay player = Robolectric.buildActivity(PoemPlay.class, intent).setup().get();
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 5);
        LrcView lrc = player.findViewById(R.id.LrcViewId);
        // At least three lyric lines must be loaded before line index 2 is read below.
        AppHost.waitFor(() -> lrc.mLrcList.size() > 2);
        assertTrue(PoemApplication.mediaPlayer.isPlaying());
        assertTrue(PoemApplication.bgmPlayer.isPlaying());

        // Moves the main looper's clock past the third line's time, with 500 ms to spare.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lrc.mLrcList.get(2).getLrcTime() + 500));
        AppHost.waitFor(() -> lrc.mIndex >= 2);     // PoemPlay's timer moves the lyrics on

        AudioControl control = player.findViewById(R.id.AudioControlId);
        control.getChildAt(0).performClick();          // its own pause also pauses the background music
        assertFalse(PoemApplication.mediaPlayer.isPlaying());
        assertFalse(PoemApplication.bgmPlayer.isPlaying());
        assertTrue(AudioControl.isPause);
        control.getChildAt(0).performClick();
        assertTrue(PoemApplication.mediaPlayer.isPlaying());
        // Before this click the play mode is 0, which setup set.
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
        // The player activity is destroyed here. The notification broadcasts below act with no
        // player screen in front.
        ctl.pause().stop().destroy();
        assertTrue(PoemApplication.mediaPlayer.isPlaying());       // leaving keeps the poem playing

        // The same broadcast first pauses and then plays again. Both states are checked on the
        // media player and on the static pause flag.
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
        // Only the first notification in the shadow manager's list is checked, for its
        // clock_notification layout.
        assertEquals(R.layout.clock_notification, Shadows.shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId());
    }

    @Test
    public void theEndOfAPoemFollowsThePlayMode() throws Exception {
        // uid 305 is the last Shijing poem, and this collection is played with an empty author.
        PoemPlay player = play("shijing", 305, PoemConst.shijing_title[304], "");
        MediaPlayer mp = PoemApplication.mediaPlayer;

        AudioControl.playMode = 2;                                 // repeat the poem
        // The shadow calls the completion listener as if the track had ended. Idling three seconds
        // then lets any delayed follow-up run.
        Shadows.shadowOf(mp).invokeCompletionListener();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(mp.isPlaying());
        assertEquals(305, PoemApplication.playIndex);

        AudioControl.playMode = 1;                                 // go on, wrapping to the first poem
        Shadows.shadowOf(mp).invokeCompletionListener();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 1);
        assertEquals(9, AudioControl.playCnt);

        // Setting the count to 1 makes this completion the last one counted. Playback must then
        // pause on poem 1 instead of moving on.
        AudioControl.playCnt = 1;                                  // the last of the count: pause
        Shadows.shadowOf(PoemApplication.mediaPlayer).invokeCompletionListener();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AudioControl.isPause);
        assertEquals(1, PoemApplication.playIndex);

        AudioControl.playMode = 0;                                 // play once
        // The background music is started by hand, so the next assert shows that a completion in
        // mode 0 stops it.
        PoemApplication.bgmPlayer.start();
        Shadows.shadowOf(PoemApplication.mediaPlayer).invokeCompletionListener();
        assertFalse(PoemApplication.bgmPlayer.isPlaying());
        // Going back from uid 1 wraps around to uid 305.
        switchTo(player, "", "PRE");                               // before the first poem: the last
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 305);
    }

    @Test
    public void aSecondSwipeBeforeTheFirstPoemIsReadyPlaysOnlyTheLastOne() throws Exception {
        PoemPlay player = play("sanbai", 5, PoemConst.sanbai_title[4], PoemConst.sanbai_author[4]);
        ShadowMediaPlayer mp = Shadows.shadowOf(PoemApplication.mediaPlayer);
        // With EMULATE, calls made in the wrong player state fail as on a device instead of being
        // ignored. The two flings follow each other with no wait, so the second starts before the
        // first poem is ready. SILENT is set again before the final asserts.
        mp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);   // as a device's player
        player.onFling(at(500), at(100), -1000, 0);
        player.onFling(at(500), at(100), -1000, 0);
        // Two forward swipes from 5 must end on 7.
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 7);
        // Gives any worker started by the first swipe time to finish and post its result before
        // the toast count is read.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        mp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        assertTrue(PoemApplication.mediaPlayer.isPlaying());
        assertEquals(0, ShadowToast.shownToastCount());          // no error from the first swipe's worker
    }

    @Test
    public void musicSwitchedOnAgainPlaysWithTheNextPoem() throws Exception {
        // The music is off when the first poem starts and is switched on before the swipe. It must
        // then start together with poem 6.
        app.bgm = 0;
        PoemPlay player = play("sanbai", 5, PoemConst.sanbai_title[4], PoemConst.sanbai_author[4]);
        app.bgm = 1;
        player.onFling(at(500), at(100), -1000, 0);
        AppHost.waitFor(() -> AudioControl.isMpOK && PoemApplication.playIndex == 6);
        assertTrue(PoemApplication.bgmPlayer.isPlaying());
    }

    @Test
    public void aDownloadThatEndsShortEndsTheReadWaitingPastIt() throws Exception {
        PipedOutputStream out = new PipedOutputStream();
        PipedInputStream in = new PipedInputStream(out);
        // Only 10 bytes are ever written, into a source whose length is given as 100.
        out.write(new byte[10]);
        CipherDataSource source = new CipherDataSource(in, 100, new byte[100], new byte[1][], new byte[1], 1, null, "", "");
        // readAt blocks, so it runs on its own thread through a FutureTask. Asking for bytes 50 to
        // 59 needs data that has not arrived.
        FutureTask<Integer> read = new FutureTask<>(() -> source.readAt(50, new byte[10], 0, 10));
        new Thread(read).start();
        Thread.sleep(200);                                         // the reader waits for byte 60
        // Closing the writer ends the stream. The blocked read must then return -1 rather than
        // wait on. The 5-second limit on get turns a hang into a TimeoutException.
        out.close();
        assertEquals(-1, (int) read.get(5, TimeUnit.SECONDS));
    }

    private static List<String> lines(LrcProcess lrc) {
        return lrc.getLrcList().stream().map(LrcContent::getLrcStr).collect(Collectors.toList());
    }

    @Test
    public void oneLyricsReaderHoldsOnlyTheLastChapterItRead() throws Exception {
        LrcView view = new LrcView(app, null);
        LrcProcess second = new LrcProcess();
        second.readLrc(app, app, "sanbai", 2, "et", app.client, view);
        LrcProcess reader = new LrcProcess();
        // The same reader reads chapter 1 and then chapter 2. Its list must equal that of a reader
        // that read only chapter 2, so none of chapter 1's lines remain.
        reader.readLrc(app, app, "sanbai", 1, "et", app.client, view);
        reader.readLrc(app, app, "sanbai", 2, "et", app.client, view);
        assertEquals(lines(second), lines(reader));
        // Reading chapter 2 again through readLocalLrcPos0 must leave the same list, not an added
        // copy.
        reader.readLocalLrcPos0(app, "sanbai", 2, "et");
        assertEquals(lines(second), lines(reader));
    }
}
